/*
 * Resolves a property per scope, caching one Property per key in the inherited properties map via
 * the supplied fetcher. It falls back to the unscoped key whenever isNullOrEmpty holds for the
 * scoped value.
 */
package com.meltatia.cfg;

import com.netflix.archaius.api.Config;
import com.netflix.archaius.api.Property;

import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.function.Function;

@SuppressWarnings("null")
@Deprecated
final class ScopedComputedProperty<T> extends AbstractScopedProperty<T> {

  private final Function<String, Property<T>> fetcher;

  public ScopedComputedProperty(String key, Config config, Function<String, Property<T>> fetcher) {
    super(key, config);
    this.fetcher = Objects.requireNonNull(fetcher);
  }

  @Override
  public T get() {
    Lock l = lock.readLock();
    l.lock();
    try {
      return properties.computeIfAbsent(getKey(), fetcher).get();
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
      // The scoped key is scope + "." + key, e.g. scope "eu" and key "timeout" read "eu.timeout".
      T scoped = properties.computeIfAbsent(scope + "." + getKey(), fetcher).get();
      return isNullOrEmpty(scoped) ? get() : scoped;
    }
    finally {
      l.unlock();
    }
  }
}
