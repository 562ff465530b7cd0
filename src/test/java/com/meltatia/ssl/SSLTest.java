/*
 * Tests the SSL helper against a local TLS server. Before all tests, keytool creates a CA and a
 * server key in one PKCS12 keystore and signs the server's request with the CA. It then imports
 * the signed reply, deletes the CA entry, and exports the server certificate into a separate
 * truststore. A daemon thread accepts connections on a loopback port and runs each server-side
 * handshake, ignoring any failure. The tests cover collecting the chain from the live server and
 * trusting only the host's own certificate. They also cover trust read from a truststore file, the
 * factory's refusal once a keystore is loaded, and writing a trust store to a file.
 */
package com.meltatia.ssl;

import com.google.common.net.HostAndPort;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SSLTest {
	@TempDir
	static Path dir;
	static File keyStore, trustStore;
	static X509Certificate serverCert, caCert;
	static SSLServerSocket server;
	static HostAndPort address;

	/**
	 * Runs keytool from the running JDK's java.home and fails the test, showing the tool's
	 * combined output, whenever the exit code is not zero.
	 */
	private static void keytool(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// The output is read to the end before waitFor, so a full pipe buffer cannot stall the
		// tool.
		String output = new String(process.getInputStream().readAllBytes());
		Assertions.assertEquals(0, process.waitFor(), output);
	}

	@BeforeAll
	static void startServer() throws Exception {
		keyStore = dir.resolve("server.p12").toFile();
		trustStore = dir.resolve("trust.p12").toFile();
		File cert = dir.resolve("server.crt").toFile();
		File request = dir.resolve("server.csr").toFile(), signed = dir.resolve("signed.crt").toFile();
		// the server presents its certificate with the CA that signed it
		keytool("-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-dname", "CN=Test CA", "-ext", "bc:c", "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", "secret");
		// Added to the same keystore as the CA, so the next steps can sign and replace its
		// certificate.
		keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-keystore", keyStore.getPath(), "-storepass", "secret");
		keytool("-certreq", "-alias", "server", "-keystore", keyStore.getPath(), "-storepass", "secret", "-file", request.getPath());
		// The CA signs the request, and importing the reply gives the server entry the chain of
		// server certificate followed by CA certificate.
		keytool("-gencert", "-alias", "ca", "-keystore", keyStore.getPath(), "-storepass", "secret", "-infile", request.getPath(), "-outfile", signed.getPath());
		keytool("-importcert", "-alias", "server", "-keystore", keyStore.getPath(), "-storepass", "secret", "-file", signed.getPath());
		// The CA key is dropped, but its certificate remains as the second element of the server
		// entry's chain.
		keytool("-delete", "-alias", "ca", "-keystore", keyStore.getPath(), "-storepass", "secret");
		keytool("-exportcert", "-alias", "server", "-keystore", keyStore.getPath(), "-storepass", "secret", "-file", cert.getPath());
		// certificates unencrypted, since the truststore is read without a password
		keytool("-J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE", "-importcert", "-noprompt", "-alias", "server", "-file", cert.getPath(), "-storetype", "PKCS12", "-keystore", trustStore.getPath(), "-storepass", "secret");

		SSL ssl = new SSL();
		ssl.loadKeyStore(keyStore, "secret");
		// Port 0 picks a free port, the backlog is 50, and the socket listens on the loopback
		// interface only.
		server = (SSLServerSocket) ssl.build().getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
		address = HostAndPort.fromParts("127.0.0.1", server.getLocalPort());
		// Running the handshake on the server side lets clients see a real success or failure;
		// once stopServer closes the socket, accept throws and the loop ends.
		Thread acceptor = new Thread(() -> {
			while (!server.isClosed()) {
				try (SSLSocket socket = (SSLSocket) server.accept()) {
					socket.startHandshake();
				}
				catch (Exception err) {
					// a refused handshake or the closed server
				}
			}
		});
		// As a daemon thread it cannot keep the JVM running after the tests finish.
		acceptor.setDaemon(true);
		acceptor.start();

		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, "secret".toCharArray());
		}
		serverCert = (X509Certificate) ks.getCertificate("server");
		// Index 1 of the server chain is the CA certificate brought in with the signed reply.
		caCert = (X509Certificate) ks.getCertificateChain("server")[1];
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.close();
	}

	private static void handshake(SSLContext context) throws Exception {
		// Creating the socket does not run the handshake; startHandshake forces it, so trust
		// failures surface inside this call.
		try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(address.getHost(), address.getPort())) {
			socket.startHandshake();
		}
	}

	@Test
	void collectChain() throws Exception {
		Assertions.assertArrayEquals(new X509Certificate[] { serverCert, caCert }, SSL.collectChain(address));
	}

	@Test
	void untrustedCertificates() throws Exception {
		// A context built with nothing added rejects the server's certificate.
		Assertions.assertThrows(SSLHandshakeException.class, () -> handshake(new SSL().build()));

		SSL ssl = new SSL().addUntrustedCertificates(address);
		handshake(ssl.build());
		// only the host's own certificate is trusted, not the CA it presented
		X509TrustManager trustManager = (X509TrustManager) ssl.trustManagers.iterator().next();
		Assertions.assertThrows(CertificateException.class, () -> trustManager.checkServerTrusted(new X509Certificate[] { caCert }, "RSA"));
	}

	@Test
	void certificatesFromFiles() throws Exception {
		SSL ssl = new SSL();
		ssl.addUntrustedCertificatesFromFiles(List.of(trustStore));

		handshake(ssl.build());
	}

	@Test
	void sslFactory() throws Exception {
		SSL ssl = new SSL().addUntrustedCertificates(address);
		Assertions.assertNotNull(ssl.buildSSLFactory().getValue());

		ssl.loadKeyStore(keyStore, "secret");
		// buildSSLFactory refuses a setup in which a keystore is loaded as well.
		Assertions.assertThrows(IllegalStateException.class, ssl::buildSSLFactory);
	}

	@Test
	void dumpTrustStore() throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		SSL.addCertificates(store, List.<Certificate> of(serverCert));
		File file = SSL.dumpTrustStore(store, "dumped");

		KeyStore loaded = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			loaded.load(in, "dumped".toCharArray());
		}
		// The one certificate added is stored under alias-0, and the file opens with the password
		// given to dumpTrustStore.
		Assertions.assertEquals(serverCert, loaded.getCertificate("alias-0"));
	}
}
