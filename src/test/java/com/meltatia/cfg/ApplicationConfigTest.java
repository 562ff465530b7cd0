/*
 * Tests ApplicationConfig lookups over a mocked config. A local value wins over a command-line
 * one, which wins over a default, and clearing each layer in turn shows the next one down. Keys
 * written with underscores are found under dots and dashes. Some environment-derived keys stay out
 * of the config. Values decode into types such as Pattern, with a fallback when parsing fails.
 * Local dev properties load for a given user name, and a defaults file does not override a local
 * value.
 */
package com.meltatia.cfg;

import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class ApplicationConfigTest {
	@Test
	void layers() throws Exception {
		ApplicationConfig cfg = ApplicationConfig.mock();
		cfg.setDefaultProperty("k", "default");
		cfg.setCmdLineParams("k", "cmd");
		cfg.setLocalProperty("k", "local");
		Assertions.assertEquals("local", cfg.getString("k"));

		cfg.clearLocalProperty("k");
		Assertions.assertEquals("cmd", cfg.getString("k"));

		cfg.clearCmdLineParams("k");
		Assertions.assertEquals("default", cfg.getString("k"));

		// With the local and command-line values already cleared, dropping every default leaves
		// the key absent altogether.
		cfg.clearAllDefaultProperties();
		Assertions.assertFalse(cfg.containsKey("k"));
	}

	@Test
	void normalizedKey() {
		ApplicationConfig cfg = ApplicationConfig.mock();
		cfg.setLocalProperty("a_b_c", "normalized");

		// The dot and the dash in 'a.b-c' both match the underscores of the stored key.
		Assertions.assertEquals("normalized", cfg.getString("a.b-c"));
	}

	@Test
	void environmentVariables() {
		ApplicationConfig cfg = ApplicationConfig.mock();

		// set by surefire, see pom.xml
		Assertions.assertEquals("from-env", cfg.getString("meltatia.test.key"));
		Assertions.assertFalse(cfg.containsKey("ups.meltatia.test"));
		Assertions.assertFalse(cfg.containsKey("space.name.meltatia.test"));
		Assertions.assertFalse(cfg.containsKey("hostname.meltatia.test"));
	}

	@Test
	void decoding() {
		ApplicationConfig cfg = ApplicationConfig.mock();
		cfg.setLocalProperty("pattern", "a+b");
		cfg.setLocalProperty("number", "not-a-number");

		Assertions.assertTrue(cfg.get(Pattern.class, "pattern").matcher("aab").matches());
		// An unparsable int does not throw; the property falls back to its orElse default of 5.
		Assertions.assertEquals(5, cfg.factory().get("number", int.class).orElse(5).get());
	}

	@Test
	void localDevProperties() throws Exception {
		ApplicationConfig cfg = ApplicationConfig.mock().loadLocalDevProperties("tester");

		Assertions.assertEquals("tester", cfg.getString("dev.owner"));
		Assertions.assertEquals("kept", cfg.getString("dev.template-only"));
		// The same value reads as the raw string here and as a two-element list through
		// listOfStrings.
		Assertions.assertEquals("alpha,beta", cfg.getString("dev.hosts"));
		Assertions.assertEquals(List.of("alpha", "beta"), cfg.factory().listOfStrings("dev.hosts").get());
		Assertions.assertEquals(8, cfg.getInteger("dev.pool.max"));
	}

	@Test
	void defaultPropsFromResource() throws Exception {
		ApplicationConfig cfg = ApplicationConfig.mock();
		cfg.setLocalProperty("dev.owner", "local");
		cfg.loadDefaultPropsFromResource(getClass().getResource("/defaults.properties"));

		Assertions.assertEquals("PT5S", cfg.getString("dev.timeout"));
		Assertions.assertEquals("local", cfg.getString("dev.owner"));
	}
}
