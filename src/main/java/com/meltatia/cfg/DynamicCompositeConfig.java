/*
 * Declares a composite config with three layers that can each be changed at runtime: local,
 * command-line and default. Each layer can be set or cleared one key at a time or filled from a
 * Properties object. The load methods return the config itself so calls can be chained, and
 * factory exposes the property factory over it.
 */
package com.meltatia.cfg;

import com.netflix.archaius.api.config.CompositeConfig;

import java.io.IOException;
import java.net.URL;
import java.util.Properties;

/**
 * Composite config with settable local, command-line and default layers.
 */
public interface DynamicCompositeConfig extends CompositeConfig {
    DynamicPropertyFactory factory();

    void clearLocalProperty(String key);

    void setLocalProperty(String key, Object value);

    void setLocalProperties(Properties props);

    void clearCmdLineParams(String key);

    void setCmdLineParams(String key, Object value);

    void setCmdLineParams(Properties props);

    void clearDefaultProperty(String key);

    void setDefaultProperty(String key, Object value);

    void setDefaultProperties(Properties props);

    void clearAllDefaultProperties() throws Exception;

    DynamicCompositeConfig loadLocalDevProperties(String username) throws Exception;

    DynamicCompositeConfig loadLocalDevProperties() throws Exception;

    DynamicCompositeConfig loadDefaultPropsFromResource(URL resource) throws IOException;
}
