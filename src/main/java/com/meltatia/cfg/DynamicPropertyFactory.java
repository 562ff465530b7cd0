package com.meltatia.cfg;

import com.google.common.collect.Range;
import com.google.common.reflect.TypeToken;
import com.netflix.archaius.DefaultPropertyFactory;
import com.netflix.archaius.api.Property;
import com.netflix.archaius.api.config.CompositeConfig;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Property factory over a composite config. Every property it hands out follows later changes of
 * that config.
 */
public class DynamicPropertyFactory extends DefaultPropertyFactory {
    private final CompositeConfig config;

    private DynamicPropertyFactory(CompositeConfig config) {
        super(config);
        this.config = config;
    }

    public static DynamicPropertyFactory from(CompositeConfig config) {
        return new DynamicPropertyFactory(config);
    }

    @Override
    public CompositeConfig getConfig() {
        return config;
    }

    /**
     * The configured value while it lies in the closed range; the default when the key is absent,
     * unparsable or out of range.
     */
    @SuppressWarnings("unchecked")
    public <T extends Comparable<?>> Property<T> rangeValue(String key, T defaultValue, Range<T> range) {
        return get(key, (Class<T>) defaultValue.getClass()).map(value -> range.contains(value) ? value : defaultValue).orElse(defaultValue);
    }

    /**
     * A comma-separated value as a list; null while the key is absent.
     */
    public Property<List<String>> listOfStrings(String key) {
        return getList(key, String.class);
    }

    /**
     * A comma-separated value as compiled patterns; null while the key is absent.
     */
    public Property<List<Pattern>> listOfPatterns(String key) {
        return getList(key, Pattern.class);
    }

    public <T> ScopedProperty<T> getScoped(String key, Class<T> type, T defaultValue) {
        return new ScopedPropertyWithDefaultValue<>(key, this, type, config, defaultValue);
    }

    public <T> ScopedProperty<T> getScoped(String key, TypeToken<T> type, T defaultValue) {
        return new ScopedPropertyWithDefaultValue<>(key, this, type.getType(), config, defaultValue);
    }

    /**
     * Without a default: a scope whose value is absent or empty falls back to the plain key.
     */
    @Deprecated
    public <T> ScopedProperty<T> getScoped(String key, Class<T> type) {
        return new ScopedComputedProperty<>(key, config, k -> get(k, type));
    }
}
