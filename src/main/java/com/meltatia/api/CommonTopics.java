/*
 * Defines two built-in topics and iterates over them in a fixed order, NOTIFY then
 * EVENT_STREAMING. Each topic's configure writes defaults keyed by its own name into the default
 * layer of ApplicationConfig, so any higher config layer still overrides them.
 */
package com.meltatia.api;

import com.google.common.collect.ImmutableList;
import com.meltatia.cfg.ApplicationConfig;

import io.netty.util.AsciiString;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class CommonTopics implements Iterable<Topic> {
    /**
     * Read-only topic kept short: 16 partitions, replication factor 2, retention of 600000 ms and
     * a 1048576-byte message limit, written under keys such as notify.partitions.
     */
    public static final Topic NOTIFY = new ReadOnlyTopic() {
        @Override
        public AsciiString name() {
            return AsciiString.cached("notify");
        }

        @Override
        public void configure(ApplicationConfig cfg) {
            cfg.setDefaultProperty(name() + "." + Topic.PARTITIONS, 16);
            cfg.setDefaultProperty(name() + "." + Topic.REPLICATION_FACTOR, 2);
            cfg.setDefaultProperty(name() + ".retention.ms", TimeUnit.MINUTES.toMillis(10));
            cfg.setDefaultProperty(name() + ".max.message.bytes", Topic.DEFAULT_MAX_MESSAGE_BYTES);
        }
    };

    /**
     * Plain Topic with 8 partitions, replication factor 3 and retention of 86400000 ms, one day.
     */
    public static final Topic EVENT_STREAMING = new Topic() {
        @Override
        public AsciiString name() {
            return AsciiString.cached("events");
        }

        @Override
        public void configure(ApplicationConfig cfg) {
            cfg.setDefaultProperty(name() + "." + Topic.PARTITIONS, 8);
            cfg.setDefaultProperty(name() + "." + Topic.REPLICATION_FACTOR, 3);
            cfg.setDefaultProperty(name() + ".retention.ms", TimeUnit.DAYS.toMillis(1));
            cfg.setDefaultProperty(name() + ".max.message.bytes", Topic.DEFAULT_MAX_MESSAGE_BYTES);
        }
    };

    @Override
    public Iterator<Topic> iterator() {
        // Builds a new immutable list on each call, so separate iterators share no state.
        return ImmutableList.of( //
                NOTIFY, //
                EVENT_STREAMING //
        ).iterator();
    }
}
