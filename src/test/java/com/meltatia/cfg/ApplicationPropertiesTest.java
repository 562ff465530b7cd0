/*
 * Tests ApplicationProperties over a mocked config: built-in defaults, and range-checked durations
 * that fall back or are capped. It also covers comma-separated list properties, the dev-mode
 * switch and a retry spec that gives up. Further cases are the external IP lookup with its
 * override, reading every property into a map, checking a properties file against the known keys,
 * and the defaults of a bare AbstractApplicationProperties subclass. JUnit creates a new instance
 * for each test method by default, so every test gets a fresh config and local values do not leak
 * between tests.
 */
package com.meltatia.cfg;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import reactor.core.Exceptions;
import reactor.core.publisher.Mono;
import reactor.test.scheduler.VirtualTimeScheduler;

class ApplicationPropertiesTest {
	private final ApplicationConfig cfg = ApplicationConfig.mock();
	private final ApplicationProperties props = new ApplicationProperties(cfg.factory());

	@Test
	void defaultsAndRanges() {
		Assertions.assertEquals(8089, props.CLOUD_APP_PORT.get());
		Assertions.assertEquals(Duration.ofSeconds(1), props.APP_BACKOFF_RETRY_FIRST.get());

		// Thirty seconds lies inside the allowed range, so the configured value is returned.
		cfg.setLocalProperty("app.backoff-retry.first", "PT30S");
		Assertions.assertEquals(Duration.ofSeconds(30), props.APP_BACKOFF_RETRY_FIRST.get());

		// Two minutes lies outside the range, so the one-second default comes back; the unparsable
		// 'soon' below gives the same default.
		cfg.setLocalProperty("app.backoff-retry.first", "PT2M");
		Assertions.assertEquals(Duration.ofSeconds(1), props.APP_BACKOFF_RETRY_FIRST.get());

		cfg.setLocalProperty("app.backoff-retry.first", "soon");
		Assertions.assertEquals(Duration.ofSeconds(1), props.APP_BACKOFF_RETRY_FIRST.get());
	}

	@Test
	void lists() {
		// With nothing set, this list is null rather than empty, while the two lists below have
		// non-null defaults.
		Assertions.assertNull(props.CORS_ALLOWED_ORIGINS.get());
		Assertions.assertEquals(List.of("Authorization", "X-Api-Key"), props.HTTP_HEADERS_TO_MASK.get());
		Assertions.assertEquals(List.of(), props.SENTRY_ALERTS_LOGGERS_TO_IGNORE.get());

		cfg.setLocalProperty("cors.allowed-origins", "a.com,b.com");
		cfg.setLocalProperty("http.metrics.inbound-path-mask", "/users/\\d+,/health");
		// The '~' acts as the separator for this key, so 'a,b~c' splits into 'a,b' and 'c'.
		cfg.setLocalProperty("sentry.alerts.loggers.to.ignore", "a,b~c");

		Assertions.assertEquals(List.of("a.com", "b.com"), props.CORS_ALLOWED_ORIGINS.get());
		List<Pattern> masks = props.HTTP_METRICS_INBOUND_PATH_MASK.get();
		Assertions.assertEquals(2, masks.size());
		Assertions.assertTrue(masks.get(0).matcher("/users/42").matches());
		Assertions.assertEquals(List.of("a,b", "c"), props.SENTRY_ALERTS_LOGGERS_TO_IGNORE.get());
	}

	@Test
	void devMode() {
		Assertions.assertTrue(props.isDevMode());

		cfg.setLocalProperty("app.dev.mode", false);
		Assertions.assertFalse(props.isDevMode());
		Assertions.assertTrue(props.isProdMode());
	}

	@Test
	void retryGivesUp() {
		// With two retries allowed, the failing source is subscribed three times: the first
		// attempt plus two retries.
		cfg.setLocalProperty("app.backoff-retry.num", 2);
		VirtualTimeScheduler scheduler = VirtualTimeScheduler.create();
		AtomicInteger attempts = new AtomicInteger();
		Throwable[] failure = new Throwable[1];

		Mono.error(new IllegalStateException("down"))
			.doOnSubscribe(s -> attempts.incrementAndGet())
			.retryWhen(props.retry(scheduler))
			.subscribe(v -> {}, err -> failure[0] = err);
		// Virtual time runs all the backoff delays at once, so the test does not wait in real
		// time.
		scheduler.advanceTimeBy(Duration.ofMinutes(5));

		Assertions.assertEquals(3, attempts.get());
		// Once the retries run out, the error is wrapped as retry-exhausted instead of passing the
		// original exception through.
		Assertions.assertTrue(Exceptions.isRetryExhausted(failure[0]));
	}

	@Test
	void externalIp() throws Exception {
		int closedPort;
		// Binding port 0 picks a free port, and closing the socket at once leaves nothing
		// listening there.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// the lookup goes through a proxy that is not there, so nothing leaves this machine
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(closedPort));
		try {
			// With the lookup blocked and no override set, the local host's address is expected.
			Assertions.assertEquals(InetAddress.getLocalHost().getHostAddress(), props.externalIp());

			// A configured app.external.ip is returned in place of any lookup.
			cfg.setLocalProperty("app.external.ip", "203.0.113.7");
			Assertions.assertEquals("203.0.113.7", props.externalIp());
		}
		finally {
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
	}

	@Test
	void fieldsAndAnalyze(@TempDir Path dir) throws Exception {
		cfg.setLocalProperty("app.dev.mode", false);
		Map<String, Object> map = props.readFieldAsMap();
		Assertions.assertEquals(8089, map.get("cloud.application.port"));
		Assertions.assertEquals(false, map.get("app.dev.mode"));
		Assertions.assertTrue(map.containsKey("cors.allowed-origins"));

		// The file holds one unknown key, one key equal to its default, and tcp.no-delay=false,
		// which is expected to produce no output at all.
		Path file = Files.writeString(dir.resolve("app.properties"), "no.such.key=1\ncloud.application.port=8089\ntcp.no-delay=false\n");
		ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
		PrintStream stdout = System.out, stderr = System.err;
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
		try {
			props.analyze(file.toUri().toURL());
		}
		finally {
			System.setOut(stdout);
			System.setErr(stderr);
		}
		// A key that only repeats its default is printed to stdout as removable, and an unknown
		// key to stderr.
		Assertions.assertEquals("toRemove: cloud.application.port", out.toString().trim());
		Assertions.assertEquals("unknown: no.such.key", err.toString().trim());
	}

	@Test
	void abstractProperties() {
		AbstractApplicationProperties custom = new AbstractApplicationProperties(cfg.factory()) {
		};
		// A subclass with an empty body still gets these defaults, so
		// AbstractApplicationProperties defines them itself.
		Assertions.assertEquals(AbstractApplicationProperties.PRIMARY_PORT, custom.CLOUD_APP_PORT.get());
		Assertions.assertTrue(custom.APP_DEV_MODE.get());
		Assertions.assertEquals(List.of(), custom.DYNAMIC_PROPERTY_KEYS.get());

		cfg.setLocalProperty("tcp.socket.timeout", "PT10S");
		Assertions.assertEquals(Duration.ofSeconds(10), custom.TCP_SOCKET_TIMEOUT.get());
		cfg.setLocalProperty("tcp.socket.timeout", "PT2M");
		// Two minutes is capped to sixty seconds rather than reset to a default, unlike the
		// backoff property above.
		Assertions.assertEquals(Duration.ofSeconds(60), custom.TCP_SOCKET_TIMEOUT.get());
	}
}
