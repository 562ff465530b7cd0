/*
 * Tests DynamicCloud. Services added later follow the connector's in insertion order, and removing
 * by id reports whether anything was removed. Removing by info only takes out an entry equal to
 * the stored one. The name-lookup stream emits each new instance it finds while subscribed.
 */
package org.springframework.cloud;

import com.meltatia.ups.PlainServiceInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.springframework.cloud.service.ServiceInfo;

import reactor.core.Disposable;

class DynamicCloudTest {
	@Test
	void addAndRemove() {
		DynamicCloud cloud = new DynamicCloud(new TestConnector(new PlainServiceInfo("redis", "redis://127.0.0.1:6379")));
		PlainServiceInfo kafka = new PlainServiceInfo("kafka", "kafka://127.0.0.1:9092");
		cloud.addUps(kafka);

		Assertions.assertEquals(List.of("redis", "kafka"), cloud.getServiceInfos().stream().map(ServiceInfo::getId).toList());
		Assertions.assertSame(kafka, cloud.getServiceInfo("kafka"));

		Assertions.assertTrue(cloud.removeUps("redis"));
		// The id is already gone, so the second removal returns false.
		Assertions.assertFalse(cloud.removeUps("redis"));
		Assertions.assertEquals(List.of(kafka), cloud.getServiceInfos());
	}

	@Test
	void removeOnlyEqual() {
		DynamicCloud cloud = new DynamicCloud(new TestConnector(new PlainServiceInfo("kafka", "kafka://127.0.0.1:9092")));

		// Same id but a different port is not equal to the stored entry, so nothing is removed.
		Assertions.assertFalse(cloud.removeUps(new PlainServiceInfo("kafka", "kafka://127.0.0.1:9093")));
		Assertions.assertEquals(1, cloud.getServiceInfos().size());
		Assertions.assertTrue(cloud.removeUps(new PlainServiceInfo("kafka", "kafka://127.0.0.1:9092")));
		Assertions.assertTrue(cloud.getServiceInfos().isEmpty());
	}

	@Test
	void serviceInfoByName() {
		DynamicCloud cloud = new DynamicCloud(new TestConnector());
		List<ServiceInfo> seen = new ArrayList<>();
		Disposable subscription = cloud.serviceInfoByName("kafka").subscribe(seen::add);
		// The empty cloud finds nothing at subscription, and empty results are not emitted.
		Assertions.assertTrue(seen.isEmpty());

		PlainServiceInfo first = new PlainServiceInfo("kafka", "kafka://127.0.0.1:9092");
		PlainServiceInfo second = new PlainServiceInfo("kafka", "kafka://127.0.0.1:9093");
		cloud.addUps(first);
		// Adding redis reruns the lookup, which finds first again; the identity check suppresses
		// the repeat.
		cloud.addUps(new PlainServiceInfo("redis", "redis://127.0.0.1:6379"));
		// The same id replaces first in the map, so the lookup now finds a different instance and
		// emits it.
		cloud.addUps(second);
		subscription.dispose();

		Assertions.assertEquals(List.of(first, second), seen);
	}
}
