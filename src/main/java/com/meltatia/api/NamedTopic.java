/*
 * A topic identified only by its name string, which drives its equality, hashing and string form,
 * and prefixes its default config keys.
 */
package com.meltatia.api;

import com.google.common.base.Objects;
import com.meltatia.cfg.ApplicationConfig;

import io.netty.util.AsciiString;

public class NamedTopic implements Topic {
    private final String name;

    @Override
    public AsciiString name() {
        return AsciiString.cached( name );
    }

    @Override
    public void configure(ApplicationConfig cfg) {
        // Keys are built from the topic name, so a topic named "orders" gets "orders.retention.ms"
        // and "orders.max.message.bytes".
        cfg.setDefaultProperty( name() + ".retention.ms", Topic.DEFAULT_RETENTION_MS );
        cfg.setDefaultProperty( name() + ".max.message.bytes", Topic.DEFAULT_MAX_MESSAGE_BYTES );
    }

    @Override
    public int hashCode() {
        return Objects.hashCode( name );
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false.
        if ( !( obj instanceof NamedTopic ) ) {
            return false;
        }
        NamedTopic other = (NamedTopic) obj;
        return Objects.equal( name, other.name );
    }

    @Override
    public String toString() {
        return name;
    }

    public NamedTopic(String name) {
        this.name = name;
    }
}
