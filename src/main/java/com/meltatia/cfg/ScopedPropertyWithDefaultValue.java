/*
 * Resolves a typed property through DynamicPropertyFactory, caching one Property per key in the
 * inherited properties map under the inherited read lock. The unscoped key is bound to the factory
 * property with the constructor's default. A scoped lookup binds "scope.key" to the scoped entry
 * if the config has it, else to the unscoped entry, else to the scoped entry with the default.
 * get(scope) falls back to get() when isNullOrEmpty holds for the scoped value.
 */
package com.meltatia.cfg;

import com.netflix.archaius.api.Config;
import com.netflix.archaius.api.Property;

import java.lang.reflect.Type;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.function.Function;

@SuppressWarnings("null")
final class ScopedPropertyWithDefaultValue<T> extends AbstractScopedProperty<T> {

  private final DynamicPropertyFactory factory;
  private final Config config;
  private final T defaultValue;

  /**
   * Exactly one of type and paramType is set, depending on the constructor, and getProperty checks
   * paramType first.
   */
  private Class<T> type;
  private Type paramType;

  public ScopedPropertyWithDefaultValue(String key, DynamicPropertyFactory factory, Class<T> type, Config config, T defaultValue) {
    super(key, config);
    this.factory = Objects.requireNonNull(factory);
    this.type = Objects.requireNonNull(type);
    this.config = Objects.requireNonNull(config);
    this.defaultValue = Objects.requireNonNull(defaultValue);
  }

  public ScopedPropertyWithDefaultValue(String key, DynamicPropertyFactory factory, Type type, Config config, T defaultValue) {
    super(key, config);
    this.factory = Objects.requireNonNull(factory);
    this.paramType = Objects.requireNonNull(type);
    this.config = Objects.requireNonNull(config);
    this.defaultValue = Objects.requireNonNull(defaultValue);
  }

  @Override
  public T get() {
    Lock l = lock.readLock();
    l.lock();
    try {
      Property<T> prop = properties.computeIfAbsent(getKey(), new Function<String, Property<T>>() {

        @Override
        public Property<T> apply(String t) {
          return getProperty(t).orElse(defaultValue);
        }
      });
      return prop.get();
    }
    finally {
      l.unlock();
    }
  }

  @Override
  public T get(String scope) {
    Lock l = lock.readLock();
    l.lock();
    try {
      Property<T> prop = getScopedProperty(scope + "." + getKey());
      T scoped = prop.get();
      return isNullOrEmpty(scoped) ? get() : scoped;
    }
    finally {
      l.unlock();
    }
  }

  private Property<T> getScopedProperty(String key) {
    Lock l = lock.readLock();
    l.lock();

    try {
      return properties.computeIfAbsent(key, new Function<String, Property<T>>() {

        @Override
        public Property<T> apply(String t) {
          if (config.containsKey(t)) {
            return getProperty(t);
          }
          else if (config.containsKey(getKey())) {
            return getProperty(getKey());
          }
          else {
            // Only this branch attaches the default; the first two return the plain factory
            // property, so an empty value there is left to the get() fallback in get(scope).
            return getProperty(t).orElse(defaultValue);
          }
        }
      });
    }
    finally {
      l.unlock();
    }
  }

  private Property<T> getProperty(String key) {
    Property<T> property = null;
    if (paramType != null) {
      property = factory.get(key, paramType);
    }
    else {
      property = factory.get(key, type);
    }
    return property;
  }
}
