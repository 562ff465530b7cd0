/*
 * Tests a flag built on a boolean property: values pushed with tryEmitNext are what get() returns
 * and what subscribers receive, while later changes to the config default do not reach the flag.
 */
package com.meltatia.cfg;

import com.netflix.archaius.api.Property;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SupersetFlagTest {
	private static final Logger log = LoggerFactory.getLogger(SupersetFlagTest.class);

	@Test
	void withDefaultValue() {
		ApplicationConfig cfg = ApplicationConfig.mock();
		ApplicationProperties props = new ApplicationProperties(cfg.factory());

		// orElse supplies true when the key has no value in the config.
		Property<Boolean> prop = props.factory().get("key", boolean.class).orElse(true);
		SupersetFlag emitable = new SupersetFlag(prop);
		emitable.tryEmitNext(true);
		Assertions.assertTrue(emitable.get());

		emitable.tryEmitNext(false);
		Assertions.assertFalse(emitable.get());
	}

	@Test
	void subscribe() {
		ApplicationConfig cfg = ApplicationConfig.mock();
		ApplicationProperties props = new ApplicationProperties(cfg.factory());

		Property<Boolean> prop = props.factory().get("key", boolean.class).orElse(false);
		SupersetFlag emitable = new SupersetFlag(prop);

		AtomicReference<Boolean> bool = new AtomicReference<>();
		emitable.subscribe(new Consumer<Boolean>() {
			@Override
			public void accept(Boolean t) {
				bool.set(t);
				log.debug("new value: {}", t);
			}
		});

		// Subscribing delivers the current value at once, so the consumer has already seen false.
		Assertions.assertFalse(bool.get());
		bool.set(null);

		// Emitting the value the flag already holds does not call the subscriber again, so bool
		// stays null.
		emitable.tryEmitNext(false);
		Assertions.assertFalse(emitable.get());
		Assertions.assertNull(bool.get());

		// Changing the config default after the flag is built leaves both get() and the subscriber
		// unchanged.
		cfg.setDefaultProperty("key", true);
		Assertions.assertFalse(emitable.get());
		Assertions.assertNull(bool.get());

		cfg.setDefaultProperty("key", true);
		emitable.tryEmitNext(true);

		Assertions.assertTrue(emitable.get());
		Assertions.assertTrue(bool.get());
	}
}
