/*
 * Tests that a scoped property resolves each lookup by checking the key prefixed with the
 * namespace and a dot, then the bare key, then the default given at creation. Values are written
 * through setLocalProperty on a mock config after the property exists, so the assertions also
 * check that one property object sees later changes. Lists, maps and empty strings are covered
 * too.
 */
package com.meltatia.cfg;

import com.google.common.reflect.TypeToken;

import java.util.List;
import java.util.Map;

import nl.altindag.log.LogCaptor;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class ScopedPropertyTest {
	@Test
	void bools() {
		ApplicationConfig cfg = ApplicationConfig.mock();
		// With no entries set, get() and every namespace lookup return the default true.
		ScopedProperty<Boolean> scoped = cfg.factory().getScoped("k1", boolean.class, true);

		Assertions.assertTrue(scoped.get());
		Assertions.assertTrue(scoped.get("namespace1"));
		Assertions.assertTrue(scoped.get("namespace2"));

		// Setting only the bare key changes the result for all namespaces, since none has its own
		// entry yet.
		cfg.setLocalProperty("k1", false);

		Assertions.assertFalse(scoped.get());
		Assertions.assertFalse(scoped.get("namespace1"));
		Assertions.assertFalse(scoped.get("namespace2"));

		// Namespace entries now win over the bare key, while get() with no namespace still reads
		// the bare key and stays false.
		cfg.setLocalProperty("namespace1.k1", true);
		cfg.setLocalProperty("namespace2.k1", false);

		Assertions.assertFalse(scoped.get());
		Assertions.assertTrue(scoped.get("namespace1"));
		Assertions.assertFalse(scoped.get("namespace2"));
	}

	@Test
	void ints() {
		ApplicationConfig cfg = ApplicationConfig.mock();
		ScopedProperty<Integer> scoped = cfg.factory().getScoped("k2", int.class, 17);

		Assertions.assertEquals(17, scoped.get());
		Assertions.assertEquals(17, scoped.get("namespace1"));
		Assertions.assertEquals(17, scoped.get("namespace2"));

		cfg.setLocalProperty("k2", 12);
		// namespace2 has no entry of its own, so it falls back to the bare value 12 rather than
		// the default 17.
		cfg.setLocalProperty("namespace1.k2", 13);

		Assertions.assertEquals(12, scoped.get());
		Assertions.assertEquals(13, scoped.get("namespace1"));
		Assertions.assertEquals(12, scoped.get("namespace2"));

		cfg.setLocalProperty("namespace1.k2", 13);
		cfg.setLocalProperty("namespace2.k2", 15);

		Assertions.assertEquals(12, scoped.get());
		Assertions.assertEquals(13, scoped.get("namespace1"));
		Assertions.assertEquals(15, scoped.get("namespace2"));
	}

	@Test
	void testHappyPathListOfString() {
		ApplicationConfig cfg = ApplicationConfig.mock();
		// The TypeToken carries the generic List<String> type so the string value can be parsed
		// into a list.
		ScopedProperty<List<String>> scoped = cfg.factory().getScoped("scoped", new TypeToken<List<String>>() {}, List.of("FOO"));

		Assertions.assertEquals(List.of("FOO"), scoped.get());
		Assertions.assertEquals(List.of("FOO"), scoped.get("namespace1"));
		Assertions.assertEquals(List.of("FOO"), scoped.get("namespace2"));

		// A plain string with no separators parses into a one-element list, so "US" becomes
		// List.of("US").
		cfg.setLocalProperty("scoped", "US");

		Assertions.assertEquals(List.of("US"), scoped.get());
		Assertions.assertEquals(List.of("US"), scoped.get("namespace1"));
		Assertions.assertEquals(List.of("US"), scoped.get("namespace2"));

		cfg.setLocalProperty("namespace1.scoped", "AU");

		Assertions.assertEquals(List.of("US"), scoped.get());
		Assertions.assertEquals(List.of("AU"), scoped.get("namespace1"));
		Assertions.assertEquals(List.of("US"), scoped.get("namespace2"));
	}

	@Test
	void testHappyPathListOfInts() {
		ApplicationConfig cfg = ApplicationConfig.mock();
		ScopedProperty<List<Integer>> scoped = cfg.factory().getScoped("scoped", new TypeToken<List<Integer>>() {}, List.of(42));

		Assertions.assertEquals(List.of(42), scoped.get());
		Assertions.assertEquals(List.of(42), scoped.get("namespace1"));
		Assertions.assertEquals(List.of(42), scoped.get("namespace2"));

		// The string "43" is parsed into the integer element 43, giving List.of(43).
		cfg.setLocalProperty("scoped", "43");

		Assertions.assertEquals(List.of(43), scoped.get());
		Assertions.assertEquals(List.of(43), scoped.get("namespace1"));
		Assertions.assertEquals(List.of(43), scoped.get("namespace2"));
	}

	@Test
	void testMapParseException() {
		ApplicationConfig cfg = ApplicationConfig.mock();
		ScopedProperty<Map<String, String>> map = cfg.factory().getScoped("map", new TypeToken<Map<String, String>>() {}, Map.of("key", "val"));
		// The second entry has no equals sign, so parsing fails; the expected result is the
		// default map plus one error log from ApplicationConfig.
		cfg.setLocalProperty("map", "key=val,key2");

		// The expected error log is captured inside this block, so it comes from the get() call
		// below.
		try (LogCaptor logCaptor = LogCaptor.forClass(ApplicationConfig.class);) {
			Assertions.assertEquals(Map.of("key", "val"), map.get());
			Assertions.assertEquals("Error when parsing property: map", logCaptor.getErrorLogs().get(0));
		}

	}

	@SuppressWarnings("deprecation")
	@Test
	void withoutDefault() {
		ApplicationConfig cfg = ApplicationConfig.mock();
		// Created without a default through a deprecated overload, so values come only from config
		// entries.
		ScopedProperty<Integer> ints = cfg.factory().getScoped("computed-int", Integer.class);
		cfg.setLocalProperty("computed-int", 3);

		Assertions.assertEquals(3, ints.get("namespace1"));

		cfg.setLocalProperty("namespace1.computed-int", 4);
		Assertions.assertEquals(4, ints.get("namespace1"));
		Assertions.assertEquals(3, ints.get("namespace2"));

		// An empty namespace value is expected to count as unset, so namespace2 falls back to the
		// bare value 3.
		cfg.setLocalProperty("namespace2.computed-int", "");
		Assertions.assertEquals(3, ints.get("namespace2"));
	}
}
