/*
 * Tests the topic helpers. Configuring the common topics is expected to write their settings as
 * defaults only, so a local value set earlier still wins. A named topic gets the default retention
 * and maximum message size and equals any other topic of the same name. The registry finds topics
 * by name across both its lists and rejects unknown names.
 */
package com.meltatia.api;

import com.meltatia.cfg.ApplicationConfig;

import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class TopicsTest {
	@Test
	void commonTopicsWriteDefaultsOnly() {
		ApplicationConfig cfg = ApplicationConfig.mock();
		// Set before configure, so the first assertion shows that configure leaves a local value
		// in place.
		cfg.setLocalProperty("notify.partitions", 32);
		new CommonTopics().forEach(topic -> topic.configure(cfg));

		Assertions.assertEquals(32, cfg.getInteger("notify.partitions"));
		Assertions.assertEquals(8, cfg.getInteger("events.partitions"));
		Assertions.assertEquals(86400000L, cfg.getLong("events.retention.ms"));

		// Removing the local value exposes the default that configure wrote, 16 for notify.
		cfg.clearLocalProperty("notify.partitions");
		Assertions.assertEquals(16, cfg.getInteger("notify.partitions"));
	}

	@Test
	void namedTopic() {
		ApplicationConfig cfg = ApplicationConfig.mock();
		NamedTopic topic = new NamedTopic("orders");
		topic.configure(cfg);

		Assertions.assertEquals(topic, new NamedTopic("orders"));
		Assertions.assertEquals(topic.hashCode(), new NamedTopic("orders").hashCode());
		Assertions.assertNotEquals(topic, new NamedTopic("payments"));
		Assertions.assertEquals(Topic.DEFAULT_RETENTION_MS, cfg.getLong("orders.retention.ms"));
		Assertions.assertEquals(Topic.DEFAULT_MAX_MESSAGE_BYTES, cfg.getLong("orders.max.message.bytes"));
	}

	@Test
	void registry() {
		Topic orders = new NamedTopic("orders");
		List<Topic> own = List.of(orders, CommonTopics.NOTIFY);

		// assertSame, because the registry is expected to return the very constant it was given.
		Assertions.assertSame(CommonTopics.EVENT_STREAMING, new AcceptorsTopicRegistry(new CommonTopics()).forName("events"));

		TopicRegistry both = new AcceptorsTopicRegistry(new CommonTopics(), own);
		Assertions.assertSame(orders, both.forName("orders"));
		Assertions.assertSame(CommonTopics.NOTIFY, both.forName("notify"));
		Assertions.assertSame(CommonTopics.EVENT_STREAMING, both.forName("events"));

		// The error message names the unknown topic.
		IllegalArgumentException err = Assertions.assertThrows(IllegalArgumentException.class, () -> both.forName("x"));
		Assertions.assertEquals("unknown topic: x", err.getMessage());
	}
}
