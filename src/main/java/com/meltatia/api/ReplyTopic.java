/*
 * Read-only topic whose default configure sets 4 partitions, replication factor 2, Topic's 300000
 * ms retention and a 16777216-byte message limit under its name.
 */
package com.meltatia.api;

import com.meltatia.cfg.ApplicationConfig;

public interface ReplyTopic extends ReadOnlyTopic {
    @Override
    default void configure(ApplicationConfig cfg) {
        cfg.setDefaultProperty(name() + "." + Topic.PARTITIONS, 4);
        cfg.setDefaultProperty(name() + "." + Topic.REPLICATION_FACTOR, 2);
        cfg.setDefaultProperty(name() + ".retention.ms", Topic.DEFAULT_RETENTION_MS);
        cfg.setDefaultProperty(name() + ".max.message.bytes", 16777216L);
    }
}
