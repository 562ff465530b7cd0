/*
 * Base for scoped properties that cache one Property instance per scope in a map keyed by string.
 * Any config add, update or removal reported to the listener empties that cache under the write
 * lock, so the next lookup rebuilds values from the current config. Subclasses share the logger,
 * the lock and the map.
 */
package com.meltatia.cfg;

import com.netflix.archaius.AbstractProperty;
import com.netflix.archaius.api.Config;
import com.netflix.archaius.api.ConfigListener;
import com.netflix.archaius.api.Property;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jctools.maps.NonBlockingHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractScopedProperty<T> extends AbstractProperty<T> implements ScopedProperty<T> {
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    protected final ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Non-blocking concurrent map; clear() empties it while holding the write lock, so a subclass
     * that reads under the read lock never sees a clear in progress.
     */
    protected final Map<String, Property<T>> properties = new NonBlockingHashMap<>();

    public AbstractScopedProperty(String key, Config config) {
        super(key);
        // Listener registered in the constructor and never removed here; errors are ignored and
        // leave the cache as it was.
        config.addListener(new ConfigListener() {
            @Override
            public void onError(Throwable error, Config cfg) {
            }

            @Override
            public void onConfigUpdated(Config cfg) {
                logger.trace("({}) cfg: {} has been updated", getKey(), cfg.getName());
                // Every change drops all cached scopes, not only those whose keys changed.
                clear();
            }

            @Override
            public void onConfigRemoved(Config cfg) {
                logger.trace("({}) cfg: {} has been removed", getKey(), cfg.getName());
                clear();
            }

            @Override
            public void onConfigAdded(Config cfg) {
                logger.trace("({}) cfg: {} has been added", getKey(), cfg.getName());
                clear();
            }
        });
    }

    /**
     * Empty collections and maps count as missing, like null: an empty List returns true, while
     * any non-null String, even an empty one, returns false.
     */
    protected boolean isNullOrEmpty(T value) {
        if (value instanceof Collection<?> c)
            return c.isEmpty();
        else if (value instanceof Map<?, ?> m)
            return m.isEmpty();
        else
            return Objects.isNull(value);
    }

    protected void clear() {
        Lock l = lock.writeLock();
        l.lock();
        try {
            properties.clear();
        }
        finally {
            l.unlock();
        }
    }
}
