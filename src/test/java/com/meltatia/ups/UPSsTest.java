/*
 * Tests the UPSs helpers over a DynamicCloud fed by a test connector. Name lookups prefer the
 * entry prefixed with the stage from the 'env' system property and otherwise use the bare name.
 * Scoped lookups join the scopes into a prefix, ignore case and drop trailing scopes until an
 * entry matches, ending at the bare name. Required variants throw NoSuchElementException when
 * nothing matches. Further tests cover query parameters read from the service URI, content-based
 * equality and hashing, and the H2 JDBC URL.
 */
package com.meltatia.ups;

import java.nio.charset.StandardCharsets;
import java.util.NoSuchElementException;
import java.util.Optional;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.springframework.cloud.DynamicCloud;
import org.springframework.cloud.TestConnector;
import org.springframework.cloud.service.ServiceInfo;

class UPSsTest {
	private static PlainServiceInfo ups(String id) {
		// Every helper entry carries the query parameters k and flag, which queryParams reads.
		return new PlainServiceInfo(id, "http://127.0.0.1:8080/" + id + "?k=v&flag=on");
	}

	private static String idOf(Optional<ServiceInfo> info) {
		return info.map(ServiceInfo::getId).orElse(null);
	}

	@Test
	void byName() {
		DynamicCloud cloud = new DynamicCloud(new TestConnector(ups("redis"), ups("qa-redis"), ups("kafka")));

		// With no stage set, 'redis' finds the bare entry, not 'qa-redis'.
		Assertions.assertEquals("redis", idOf(UPSs.findServiceInfoByName(cloud, "redis")));
		Assertions.assertEquals(Optional.empty(), UPSs.findServiceInfoByName(cloud, "pubsub"));

		// With the stage qa, the qa-prefixed entry wins; 'kafka' has no qa entry and falls back to
		// the bare name.
		System.setProperty("env", "qa");
		try {
			Assertions.assertEquals("qa-redis", idOf(UPSs.findServiceInfoByName(cloud, "redis")));
			Assertions.assertEquals("kafka", idOf(UPSs.findServiceInfoByName(cloud, "kafka")));
		}
		finally {
			// Cleared in finally so the stage cannot leak into other tests running in the same
			// JVM.
			System.clearProperty("env");
		}
	}

	@Test
	void byScope() {
		DynamicCloud cloud = new DynamicCloud(new TestConnector(ups("eu-west-kafka"), ups("eu-kafka"), ups("kafka"), ups("orders-redis")));

		// Case is ignored and the empty scope is skipped, so EU and west select 'eu-west-kafka'.
		Assertions.assertEquals("eu-west-kafka", idOf(UPSs.findScopedServiceInfoByName(cloud, "kafka", "EU", "west", "")));
		// 'eu-east-kafka' is absent, so the last scope is dropped and 'eu-kafka' matches; in the
		// next assertion 'us-kafka' is absent and the bare 'kafka' is returned.
		Assertions.assertEquals("eu-kafka", idOf(UPSs.findScopedServiceInfoByName(cloud, "kafka", "eu", "east")));
		Assertions.assertEquals("kafka", idOf(UPSs.findScopedServiceInfoByName(cloud, "kafka", "us")));
		// This overload takes the scope as its first argument.
		Assertions.assertEquals("orders-redis", idOf(UPSs.findScopedServiceInfoByName("orders", cloud, "redis")));
		Assertions.assertEquals("kafka", idOf(UPSs.findScopedServiceInfoByName("orders", cloud, "kafka")));

		// There is no bare 'redis', only 'orders-redis', so unscoped and 'eu' required lookups
		// both throw.
		Assertions.assertThrows(NoSuchElementException.class, () -> UPSs.findRequiredServiceInfoByName(cloud, "redis"));
		Assertions.assertThrows(NoSuchElementException.class, () -> UPSs.findRequiredScopedServiceInfoByName(cloud, "redis", "eu"));
		Assertions.assertThrows(NoSuchElementException.class, () -> UPSs.findScopedRequiredServiceInfoByName("eu", cloud, "redis"));
		Assertions.assertEquals("orders-redis", UPSs.<ServiceInfo> findScopedRequiredServiceInfoByName("orders", cloud, "redis").getId());
	}

	@Test
	void queryParams() throws Exception {
		PlainServiceInfo info = ups("redis");

		Assertions.assertEquals(Optional.of("on"), UPSs.getQueryParam("flag", info));
		Assertions.assertEquals(Optional.empty(), UPSs.getQueryParam("none", info));
		// A URI without a query yields an empty result, not an error.
		Assertions.assertEquals(Optional.empty(), UPSs.getQueryParam("k", new PlainServiceInfo("plain", "http://127.0.0.1:8080/")));
		IllegalArgumentException err = Assertions.assertThrows(IllegalArgumentException.class, () -> UPSs.getRequiredQueryParam("none", info));
		Assertions.assertEquals("param 'none' is not found or miss-configured", err.getMessage());
	}

	@Test
	void equality() throws Exception {
		RawServiceInfo raw = new RawServiceInfo("h2", "mem:a".getBytes(StandardCharsets.UTF_8));

		Assertions.assertTrue(UPSs.isEquals(ups("redis"), ups("redis")));
		Assertions.assertEquals(UPSs.hashCode(ups("redis")), UPSs.hashCode(ups("redis")));
		// Same id with a different port is unequal, so the comparison covers the URI and not only
		// the id.
		Assertions.assertFalse(UPSs.isEquals(ups("redis"), new PlainServiceInfo("redis", "http://127.0.0.1:8081/")));

		// Raw infos compare by payload content: two separate arrays with equal bytes are equal and
		// hash alike.
		Assertions.assertTrue(UPSs.isEquals(raw, new RawServiceInfo("h2", "mem:a".getBytes(StandardCharsets.UTF_8))));
		Assertions.assertEquals(UPSs.hashCode(raw), UPSs.hashCode(new RawServiceInfo("h2", "mem:a".getBytes(StandardCharsets.UTF_8))));
		Assertions.assertFalse(UPSs.isEquals(raw, new RawServiceInfo("h2", "mem:b".getBytes(StandardCharsets.UTF_8))));
		// The same id and text in a different class are not equal.
		Assertions.assertFalse(UPSs.isEquals(raw, new H2ServiceInfo("h2", "mem:a")));
	}

	@Test
	void h2JdbcUrl() throws Exception {
		// The given text follows 'jdbc:h2:' unchanged, options included.
		Assertions.assertEquals("jdbc:h2:mem:test;DB_CLOSE_DELAY=-1", new H2ServiceInfo("h2-app", "mem:test;DB_CLOSE_DELAY=-1").getJdbcUrl());
	}
}
