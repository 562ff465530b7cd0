/*
 * Builds the application's layered configuration as a composite of named child configs registered
 * in a fixed order. The constructor maps environment variables to dotted property names, adds the
 * layers, creates a DynamicPropertyFactory over the whole composite and installs a decoder that
 * can also produce Pattern values. The setter methods write to three settable layers: local,
 * command line and default. getRawProperty tries an underscore form of each key first, and
 * loadLocalDevProperties reads optional per-user classpath overrides into the local layer.
 */
package com.meltatia.cfg;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Primitives;
import com.netflix.archaius.CustomDecoder;
import com.netflix.archaius.api.TypeConverter;
import com.netflix.archaius.api.config.SettableConfig;
import com.netflix.archaius.api.exceptions.ConfigException;
import com.netflix.archaius.config.DefaultCompositeConfig;
import com.netflix.archaius.config.DefaultSettableConfig;
import com.netflix.archaius.config.EmptyConfig;
import com.netflix.archaius.config.MapConfig;
import com.netflix.archaius.config.SystemConfig;
import com.netflix.archaius.exceptions.ParseException;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigSyntax;
import com.typesafe.config.ConfigValue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ResourceUtils;

public class ApplicationConfig extends DefaultCompositeConfig implements DynamicCompositeConfig {
    private static final Logger log = LoggerFactory.getLogger(ApplicationConfig.class);

    private final DynamicPropertyFactory factory;

    ApplicationConfig() {
        // Environment names starting with any of these prefixes are skipped; because of
        // startsWith, both UPS_DB and HOSTNAME_X are excluded.
        final List<String> ignorePattern = new LinkedList<>();
        ignorePattern.add("UPS_");
        ignorePattern.add("SPACE_NAME");
        ignorePattern.add("HOSTNAME");

        final Map<String, String> env = new HashMap<>(System.getenv());
        final Map<String, String> envProps = new HashMap<>();
        for (Map.Entry<String, String> it : env.entrySet()) {
            final String envName = it.getKey();
            // Lowercases and turns underscores into dots, so SERVER_PORT becomes server.port.
            final String propName = envName.toLowerCase().replace("_", ".");

            boolean allowed = true;
            for (String s : ignorePattern) {
                if (envName.startsWith(s)) {
                    allowed = false;
                    break;
                }
            }

            if (allowed) {
                log.trace("adding ENV prop {} {}={}", envName, propName, it.getValue());
                envProps.put(propName, it.getValue());
            }
        }

        // The composite consults children in the order added, so runtime values override local
        // ones, which override cloud, command line, environment, system properties and so on down
        // to defaults; the build metadata layer comes last.
        try {
            addConfig("core.RUNTIME_CFG", new DefaultSettableConfig());
            addConfig("core.LOCAL_APPLICATION_CFG", new DefaultSettableConfig());
            addConfig("core.CLOUD_CFG", new DefaultSettableConfig());
            addConfig("core.CMD_LINE_CFG", new DefaultSettableConfig());
            addConfig("core.ENV_PROPS_CFG", new MapConfig(envProps));
            addConfig("core.SYSTEM_PROPS_CFG", new SystemConfig());
            addConfig("core.CONFIG_CAT_CFG", new DefaultSettableConfig());
            addConfig("core.GIT_CFG", new DefaultCompositeConfig());
            addConfig("core.LEGACY_CFG", EmptyConfig.INSTANCE);
            addConfig("core.DEFAULT_APP_CFG", new DefaultSettableConfig());
            addBuildMetaConfig(new DefaultSettableConfig());
        }
        catch (ConfigException err) {
            // The checked exception is rethrown unchecked, so construction fails instead of
            // continuing with missing layers.
            ExceptionUtils.wrapAndThrow(err);
        }

        // Created only after every layer is registered, so properties it builds see the full
        // composite.
        factory = DynamicPropertyFactory.from(this);

        // Adds a converter for Pattern that compiles the string value; it returns empty for every
        // other type.
        setDecoder(CustomDecoder.create(Collections.<TypeConverter.Factory> singleton(new TypeConverter.Factory() {
            @Override
            public Optional<TypeConverter<?>> get(Type type, TypeConverter.Registry registry) {

                if (type.equals(Pattern.class))
                    return Optional.of((TypeConverter<Pattern>) Pattern::compile);

                return Optional.empty();
            }
        })));
    }

    @Override
    public DynamicPropertyFactory factory() {
        return factory;
    }

    @Override
    public void clearLocalProperty(String key) {
        // The cast holds because the constructor registered a DefaultSettableConfig under this
        // name; clearing removes only the local value, so lower layers show through again.
        final DefaultSettableConfig c = (DefaultSettableConfig) getConfig("core.LOCAL_APPLICATION_CFG");

        log.info("clearing local prop: {}", key);
        c.clearProperty(key);
    }

    @Override
    public void setLocalProperty(String key, Object value) {
        final DefaultSettableConfig c = (DefaultSettableConfig) getConfig("core.LOCAL_APPLICATION_CFG");

        log.info("setting local prop: {} -> {}", key, value);
        c.setProperty(key, value);
    }

    @Override
    public void setLocalProperties(Properties props) {
        final DefaultSettableConfig c = (DefaultSettableConfig) getConfig("core.LOCAL_APPLICATION_CFG");

        log.info("setting local props: {}", props);
        c.setProperties(props);
    }

    @Override
    public void clearCmdLineParams(String key) {
        // Touches only the command-line layer, which ranks below the runtime, local and cloud
        // layers.
        final DefaultSettableConfig c = (DefaultSettableConfig) getConfig("core.CMD_LINE_CFG");

        log.info("clearing command line prop: {}", key);
        c.clearProperty(key);
    }

    @Override
    public void setCmdLineParams(String key, Object value) {
        final DefaultSettableConfig c = (DefaultSettableConfig) getConfig("core.CMD_LINE_CFG");

        log.info("setting command line prop: {} -> {}", key, value);
        c.setProperty(key, value);
    }

    @Override
    public void setCmdLineParams(Properties props) {
        final DefaultSettableConfig c = (DefaultSettableConfig) getConfig("core.CMD_LINE_CFG");

        log.info("setting command line props: {}", props);
        c.setProperties(props);
    }

    @Override
    public void clearDefaultProperty(String key) {
        final DefaultSettableConfig c = (DefaultSettableConfig) getConfig("core.DEFAULT_APP_CFG");

        log.info("clearing default prop: {}", key);
        c.clearProperty(key);
    }

    @Override
    public void setDefaultProperty(String key, Object value) {
        // Topics' configure methods write here, so any higher layer overrides these values.
        final SettableConfig c = (SettableConfig) getConfig("core.DEFAULT_APP_CFG");

        log.info("setting default prop: {} -> {}", key, value);
        c.setProperty(key, value);
    }

    @Override
    public void setDefaultProperties(Properties props) {
        final DefaultSettableConfig c = (DefaultSettableConfig) getConfig("core.DEFAULT_APP_CFG");

        log.info("setting default props: {}", props);
        c.setProperties(props);
    }

    @Override
    public void clearAllDefaultProperties() throws Exception {
        log.info("clearing default cfg: {}", ImmutableList.copyOf(getConfig("core.DEFAULT_APP_CFG").keys()));
        // Swaps in an empty layer in one step; the keys are logged just before because the swap
        // discards them.
        replaceConfig("core.DEFAULT_APP_CFG", new DefaultSettableConfig());
    }

    @Override
    public Object getRawProperty(String key) {
        // Tries the underscore form first, e.g. notify.retention.ms becomes notify_retention_ms;
        // only a null result there leads to the original key.
        final Object normalized = super.getRawProperty(normalizePropertyKey(key));
        return Objects.nonNull(normalized) ? normalized : super.getRawProperty(key);// normalized first!
    }

    @Override
    public ApplicationConfig loadLocalDevProperties(final String username) throws Exception {
        // Template files load before the user's own files, so user values written afterwards
        // replace template values in the local layer.
        for (String pattern : new String[] { "template", username }) {
            final String userOverrideProps = String.format("classpath:local-dev-%s.properties", pattern);
            final String userOverrideCfg = String.format("classpath:local-dev-%s.conf", pattern);
            URL propsURL = null, cfgURL = null;

            try {
                // A missing resource throws FileNotFoundException, which is only traced, so the
                // URL stays null and that file is skipped.
                propsURL = ResourceUtils.getURL(userOverrideProps);
            }
            catch (FileNotFoundException err) {
                // that's ok
                log.trace(err.getMessage(), err);
            }

            try {
                cfgURL = ResourceUtils.getURL(userOverrideCfg);
            }
            catch (FileNotFoundException err) {
                // that's ok
                log.trace(err.getMessage(), err);
            }

            if (propsURL != null) {
                try (InputStream io = propsURL.openStream()) {
                    Properties tmp = new Properties();
                    tmp.load(io);
                    setLocalProperties(tmp);
                }
            }

            if (cfgURL != null) {
                // Needs the resource to be a plain file on disk; a resource inside a jar makes the
                // File constructor throw.
                File file = new File(cfgURL.toURI());
                ConfigParseOptions parseOptions = ConfigParseOptions.defaults() //
                        .setAllowMissing(false) //
                        .setSyntax(ConfigSyntax.CONF);
                // Parsed as HOCON, with a missing file rejected and substitutions resolved before
                // any value is read.
                Config typesafeConfig = ConfigFactory.parseFile(file, parseOptions).resolve();

                // entrySet yields dotted paths to leaf values, so nested objects become keys such
                // as a.b.c.
                for (Map.Entry<String, ConfigValue> entry : typesafeConfig.entrySet()) {
                    final String key = entry.getKey();
                    final Object value = entry.getValue().unwrapped();

                    // A null leaf clears the key in the local layer; lists and sets are joined
                    // with the list delimiter, e.g. [a, b] gives a,b with a comma delimiter.
                    if (Objects.isNull(value))
                        clearLocalProperty(key);
                    else if (value instanceof List<?> list)
                        setLocalProperty(key, Joiner.on(getListDelimiter()).join(list));
                    else if (value instanceof Set<?> set)
                        setLocalProperty(key, Joiner.on(getListDelimiter()).join(set));
                    else if (value instanceof Map<?, ?> map) {
                        // Map entries become key=value pairs joined by the delimiter with none
                        // after the last, e.g. {x=1, y=2} gives x=1,y=2; the StringBuilder itself
                        // is stored as the value.
                        StringBuilder builder = new StringBuilder();

                        final Iterator<?> it = map.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<?, ?> next = (Map.Entry<?, ?>) it.next();

                            builder.append(next.getKey()).append("=").append(next.getValue());
                            if (it.hasNext())
                                builder.append(getListDelimiter());
                        }

                        setLocalProperty(key, builder);
                    }
                    else if (Primitives.allWrapperTypes().contains(value.getClass()))
                        setLocalProperty(key, value);
                    else
                        setLocalProperty(key, value);
                }
            }
        }

        return this;
    }

    @Override
    public ApplicationConfig loadDefaultPropsFromResource(URL resource) throws IOException {
        // Loaded values land in the default layer, so every other layer overrides them; the stream
        // is closed even if parsing fails.
        try (InputStream io = resource.openStream()) {
            Properties props = new Properties();
            props.load(io);
            setDefaultProperties(props);
        }

        return this;
    }

    @Override
    public ApplicationConfig loadLocalDevProperties() throws Exception {
        // Uses the JVM's user.name, so each OS account picks its own local-dev files.
        String username = System.getProperty("user.name");
        loadLocalDevProperties(username);
        return this;
    }

    @Override
    public <T> T getValueWithDefault(Type type, String key, T defaultValue) {
        // A value that fails to parse is logged and the default is returned instead of the
        // exception propagating.
        try {
            return super.getValueWithDefault(type, key, defaultValue);
        }
        catch (ParseException e) {
            log.error("Error when parsing property: {}", key, e);
            return defaultValue;
        }
    }

    private void addBuildMetaConfig(DefaultSettableConfig cfg) throws ConfigException {
        // The layer is added only when git.properties is on the classpath; a read error after
        // adding is logged, which leaves the layer present but empty.
        try (InputStream is = getClass().getClassLoader().getResourceAsStream("git.properties")) {
            if (is != null) {
                addConfig("core.BUILD_META_CFG", cfg);
                Properties props = new Properties();
                props.load(is);
                cfg.setProperties(props);
            }
        }
        catch (IOException e) {
            log.error("Can't load git build properties", e);
        }
    }

    /**
     * Same as mock() plus cloud.application.port in the local layer.
     */
    public static ApplicationConfig mock(int port) {
        ApplicationConfig cfg = mock();
        cfg.setLocalProperty("cloud.application.port", port);
        return cfg;
    }

    public static ApplicationConfig mock() {
        // Random suffixes make id collisions across calls unlikely; the name joins group, app and
        // Java version with colons, e.g. groupId-X1:artifactId-Q2w3:17.
        final String group = "groupId-" + RandomStringUtils.randomAlphanumeric(2);
        final String app = "artifactId-" + RandomStringUtils.randomAlphanumeric(4);
        final String vendor = System.getProperty("java.vendor");
        final String version = System.getProperty("java.version");

        // Runs the full constructor, so the result includes the real environment and system
        // properties.
        final ApplicationConfig cfg = new ApplicationConfig();
        cfg.setLocalProperty("cloud.application.space_name", vendor);
        cfg.setLocalProperty("cloud.application.app-id", app);
        cfg.setLocalProperty("cloud.application.name", String.format("%s:%s:%s", group, app, version));
        return cfg;
    }

    private static String normalizePropertyKey(String key) {
        // Replaces every dot and dash, so cloud.application.app-id becomes
        // cloud_application_app_id.
        return key.replaceAll("[.-]", "_");
    }
}
