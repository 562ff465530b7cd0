/*
 * Collects trust managers and optional key managers, then turns them into an SSLContext or a
 * socket factory. Trust material comes from a keystore file, certificate files, explicit
 * certificates, or certificates fetched from live hosts by collectChain, which records whatever a
 * server presents even when validation fails. Instance state is the ordered trustManagers set plus
 * keyManagers. Every load or add call must come before build or buildSSLFactory, because each
 * build copies the state at that moment into a new context. The static helpers work on
 * caller-owned KeyStore objects and leave instance state alone.
 */
package com.meltatia.ssl;

import com.google.common.collect.ImmutableList;
import com.google.common.net.HostAndPort;
import com.meltatia.ups.PlainServiceInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class SSL {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(SSL.class);
	
	/**
	 * Insertion-ordered, so the array given to SSLContext.init keeps the order of adding.
	 * buildSSLFactory needs this set to hold exactly one entry. keyManagers stays null until
	 * loadKeyStore sets it.
	 */
	protected final Set<TrustManager> trustManagers = new LinkedHashSet<>();
	protected KeyManager[]            keyManagers;
	
	/**
	 * One keystore serves as both trust store and key store, and the same password unlocks the
	 * file and the private keys. Only the first trust manager is kept. A later call replaces
	 * keyManagers but adds another trust manager. A missing file makes Assert throw
	 * IllegalArgumentException.
	 */
	public void loadKeyStore(File file, String password) throws Exception {
		Assert.isTrue(file.exists(), "keystore does not exist");
		
		try (FileInputStream is = new FileInputStream(file)) {
			KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
			keystore.load(is, password.toCharArray());
			
			if (LOGGER.isTraceEnabled()) {
				PKIXParameters params = new PKIXParameters(keystore);
				for (TrustAnchor ta : params.getTrustAnchors()) {
					X509Certificate cert = ta.getTrustedCert();
					LOGGER.trace(cert.toString());
				}
			}
			
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory
					.getDefaultAlgorithm());
			trustManagerFactory.init(keystore);
			X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
			trustManagers.add(trustManager);
			
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keystore, password.toCharArray());
			keyManagers = kmf.getKeyManagers();
		}
	}
	
	/**
	 * A service whose port is not positive is probed on 443. A URI without a port reports -1 from
	 * UriBasedServiceInfo, so it ends up on 443.
	 */
	public SSL addUntrustedCertificates(PlainServiceInfo... infos) {
		return addUntrustedCertificates(Arrays
				.stream(infos)
				.map(info -> {
					if (info.getPort() > 0)
						return HostAndPort.fromParts(info.getHost(), info.getPort());

					return HostAndPort.fromParts(info.getHost(), 443);
				})
				.collect(Collectors.toList()));
	}
	
	public SSL addUntrustedCertificates(HostAndPort... hostAndPorts) {
		return addUntrustedCertificates(ImmutableList.copyOf(hostAndPorts));
	}
	
	/**
	 * Connects to each host in turn and puts the first certificates into one new store; the
	 * HashSet keeps a certificate served by two hosts once. Any failure is rethrown unchecked
	 * before anything is added. This covers an unreachable host, and an empty chain, which makes
	 * subList throw.
	 */
	public SSL addUntrustedCertificates(Collection<HostAndPort> hostAndPorts) {
		try {
			Set<X509Certificate> untrustedCertificates = new HashSet<>();
			for (HostAndPort hap : hostAndPorts) {
				// the presented chain is not validated, so only the host's own certificate is
				// trusted; a CA in it would vouch for any host
				List<X509Certificate> asList = Arrays.asList(collectChain(hap)).subList(0, 1);
				untrustedCertificates.addAll(asList);
			}
			addUntrustedCertificatesFromChain(untrustedCertificates);
		}
		catch (Exception err) {
			ExceptionUtils.wrapAndThrow(err);
		}
		return this;
	}
	
	public SSLContext build() {
		return build("TLS");
	}
	
	/**
	 * The null SecureRandom lets the provider pick its default. wrapAndThrow always throws,
	 * wrapping checked exceptions in UndeclaredThrowableException. The endless loop only gives the
	 * method a path that needs no return after the catch.
	 */
	public SSLContext build(String protocol) {
		for (;;) {
			try {
				SSLContext sslcontext = SSLContext.getInstance(protocol);
				sslcontext.init(keyManagers, trustManagers.toArray(new TrustManager[trustManagers.size()]), null);
				return sslcontext;
			}
			catch (Exception err) {
				ExceptionUtils.wrapAndThrow(err);
			}
		}
	}
	
	/**
	 * Pairs a TLS socket factory with its single X509TrustManager and uses no key managers. A
	 * second trust manager raises IllegalStateException. An empty set makes it.next() throw
	 * NoSuchElementException. Both are rethrown through wrapAndThrow.
	 */
	public Map.Entry<SSLSocketFactory, X509TrustManager> buildSSLFactory() {
		for (;;) {
			try {
				SSLContext sslcontext = SSLContext.getInstance("TLS");
				TrustManager[] tmanagers = trustManagers.toArray(new TrustManager[trustManagers.size()]);
				sslcontext.init(null, tmanagers, null);
				
				Iterator<TrustManager> it = trustManagers.iterator();
				X509TrustManager trustManager = (X509TrustManager) it.next();
				if (it.hasNext())
					throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(tmanagers));
				
				return new AbstractMap.SimpleEntry<>(sslcontext.getSocketFactory(), trustManager);
			}
			catch (Exception err) {
				ExceptionUtils.wrapAndThrow(err);
			}
		}
	}
	
	/**
	 * Stores the certificates in one in-memory keystore under aliases 0, 1, 2 and so on; three
	 * certificates get aliases 0 to 2. It then appends the managers the factory builds from that
	 * store. Each certificate becomes a trust anchor of its own. An empty collection adds nothing.
	 */
	public void addUntrustedCertificatesFromChain(Collection<X509Certificate> chain) throws Exception {
		TrustManagerFactory tmfactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		if (false == chain.isEmpty()) {
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			ks.load(null, null);
			int count = 0;
			for (X509Certificate cert : chain) {
				LOGGER.trace("adding trusted material {}", cert);
				String alias = String.valueOf(count++);
				ks.setCertificateEntry(alias, cert);
			}
			
			tmfactory.init(ks);
			trustManagers.addAll(Arrays.asList(tmfactory.getTrustManagers()));
		}
	}
	
	/**
	 * Each file is read as a keystore of the platform default type with no password. The same
	 * factory is re-initialised for each file, and its managers are appended, so every file adds
	 * its own managers and earlier ones remain.
	 */
	public void addUntrustedCertificatesFromFiles(Collection<File> files) throws Exception {
		TrustManagerFactory tmfactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		for (File f : files) {
			LOGGER.trace("adding trusted material from {}", f);
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			byte[] payload = Files.readAllBytes(f.toPath());
			ks.load(new ByteArrayInputStream(payload), null);
			tmfactory.init(ks);
			trustManagers.addAll(Arrays.asList(tmfactory.getTrustManagers()));
		}
	}
	
	/**
	 * The temporary file is deleted when the JVM exits.
	 */
	public static File dumpTrustStore(KeyStore keyStore, String password) throws Exception {
		File f = File.createTempFile("truststore", null);
		try (FileOutputStream out = new FileOutputStream(f)) {
			f.deleteOnExit();
			keyStore.store(out, password.toCharArray());
			return f;
		}
	}
	
	/**
	 * Resets the store to empty and copies in the default trust manager's accepted issuers as 0,
	 * 1, and so on. It then adds the chain as alias-0, alias-1, and so on, so the two alias sets
	 * cannot clash. A null or empty chain leaves the store untouched, not even loaded.
	 */
	public static void addCertificates(KeyStore trustStore, Collection<Certificate> chain) throws Exception {
		if (Objects.nonNull(chain) && BooleanUtils.isFalse(chain.isEmpty())) {
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory
					.getDefaultAlgorithm());
			trustManagerFactory.init((KeyStore) null);
			
			X509TrustManager defaultTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
			X509Certificate[] cacerts = defaultTrustManager.getAcceptedIssuers();
			trustStore.load(null);
			int counter = 0;
			for (X509Certificate cert : cacerts) {
				trustStore.setCertificateEntry(String.valueOf(counter++), cert);
			}
			
			counter = 0;
			for (Certificate cert : chain) {
				String alias = "alias-" + (counter++);
				LOGGER.debug("adding additional cert={} alias = {}", cert, alias);
				trustStore.setCertificateEntry(alias, cert);
			}
		}
	}
	
	/**
	 * Handshakes with the host, on port 443 when none is given. It returns the certificates in the
	 * order the callbacks received them. The default trust manager still validates, but its
	 * rejections are only logged.
	 */
	public static X509Certificate[] collectChain(HostAndPort hostAndPort) throws Exception {
		LOGGER.debug("collecting certificate chain to {}", hostAndPort);
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory
				.getDefaultAlgorithm());
		trustManagerFactory.init((KeyStore) null);
		
		final X509TrustManager defaultTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
		SSLContext context = SSLContext.getInstance("TLS");
		final List<X509Certificate> chain = new LinkedList<>();
		// records every presented chain, even when default validation rejects it
		X509TrustManager collector = new X509TrustManager() {
			
			@Override
			public synchronized X509Certificate[] getAcceptedIssuers() {
				return defaultTrustManager.getAcceptedIssuers();
			}
			
			@Override
			public synchronized void checkClientTrusted(X509Certificate[] certChain, String authType) {
				try {
					chain.addAll(Arrays.asList(certChain));
					defaultTrustManager.checkClientTrusted(certChain, authType);
				}
				catch (CertificateException err) {
					LOGGER.trace(err.getMessage(), err);
				}
			}
			
			// synchronized guards the shared LinkedList that both callbacks append to.
			@Override
			public synchronized void checkServerTrusted(X509Certificate[] certChain, String authType) {
				try {
					chain.addAll(Arrays.asList(certChain));
					defaultTrustManager.checkServerTrusted(certChain, authType);
				}
				catch (CertificateException err) {
					LOGGER.trace(err.getMessage(), err);
				}
			}
		};
		
		context.init(null, new TrustManager[] { collector }, null);
		SSLSocketFactory factory = context.getSocketFactory();
		
		// The handshake runs checkServerTrusted. The socket closes right after, and any connect or
		// handshake error becomes a RuntimeException.
		try (SSLSocket socket = (SSLSocket) factory.createSocket(hostAndPort.getHost(), hostAndPort.getPortOrDefault(443))) {
			socket.startHandshake();
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		return chain.toArray(new X509Certificate[chain.size()]);
	}
}
