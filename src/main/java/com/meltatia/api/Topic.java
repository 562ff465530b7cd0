/*
 * Contract for a named topic that writes its defaults into ApplicationConfig; the constants supply
 * shared defaults, 300000 ms retention and 1048576 bytes, plus property key suffixes.
 */
package com.meltatia.api;

import com.meltatia.cfg.ApplicationConfig;

import io.netty.util.AsciiString;

import java.util.concurrent.TimeUnit;

public interface Topic {
    public static final long DEFAULT_RETENTION_MS = TimeUnit.MINUTES.toMillis(5);
    public static final long DEFAULT_MAX_MESSAGE_BYTES = 1 * 1024 * 1024;

    public static final String PARTITIONS = "partitions";
    public static final String REPLICATION_FACTOR = "replication.factor";

    AsciiString name();

    void configure(ApplicationConfig cfg);
}
