/*
 * A central set of typed configuration properties. The constructor binds each public Property
 * field to a key in the supplied DynamicPropertyFactory, giving it a default; most durations also
 * get a closed range passed to rangeValue. The other methods read these fields when they are
 * called. externalIp prefers the configured address and otherwise runs a cached HTTP lookup that
 * uses the TCP timeout properties. retry builds a Reactor exponential backoff from the three
 * backoff properties. The lookup reads fields assigned in the constructor, so it must not run
 * before construction ends.
 */
package com.meltatia.cfg;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Range;
import com.netflix.archaius.api.Property;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.exception.ExceptionUtils;

import reactor.core.scheduler.Scheduler;
import reactor.util.retry.Retry;

public abstract class AbstractApplicationProperties implements TypedPropertyFactory {
    /**
     * These are the defaults for the three cloud.application port properties bound in the
     * constructor.
     */
    public static final int PRIMARY_PORT = 8089;
    public static final int SECONDARY_PORT = 8091;
    public static final int TERTIARY_PORT = 8093;

    /**
     * The factory that every property is read from. It is protected so subclasses can bind more
     * keys, and factory() returns it.
     */
    protected final DynamicPropertyFactory pf;
    // resolves the public IP once, falling back to the local host address
    protected final Supplier<String> ipSupplier = Suppliers.memoize(new Supplier<String>() {

        @Override
        public String get() {
            // Every pass through the body returns or throws, so the loop never repeats: it returns
            // the lookup result or the local host address, or else wrapAndThrow rethrows the
            // UnknownHostException wrapped in an unchecked exception.
            while (true) {
                try {
                    // The service replies with the caller's public address as plain text, and that
                    // text is returned as the IP.
                    URI uri = new URI("https://checkip.amazonaws.com");
                    HttpURLConnection con = (HttpURLConnection) uri.toURL().openConnection();
                    con.setRequestMethod("GET");
                    // Both timeouts come from the TCP properties and are truncated to int
                    // milliseconds; with the defaults that is 15000 ms to connect and 60000 ms to
                    // read. A zero connect timeout, which tcp.connection.timeout's range includes,
                    // makes HttpURLConnection wait without limit.
                    con.setConnectTimeout((int) TCP_CONNECTION_TIMEOUT.get().toMillis());
                    con.setReadTimeout((int) TCP_SOCKET_TIMEOUT.get().toMillis());

                    StringBuilder b = new StringBuilder();
                    // Lines are joined with no separator, which drops the reply's trailing
                    // newline; try-with-resources closes the stream even when a read fails.
                    try (InputStream io = con.getInputStream(); BufferedReader br = new BufferedReader(new InputStreamReader(io))) {
                        String output;
                        while ((output = br.readLine()) != null) {
                            b.append(output);
                        }
                    }
                    return b.toString();
                } catch (Exception err) {
                    try {
                        return InetAddress.getLocalHost().getHostAddress();
                    } catch (UnknownHostException nested) {
                        ExceptionUtils.wrapAndThrow(nested);
                    }
                }
            }
        }
    });

    /**
     * Each property is bound once in the constructor, and callers read its current value through
     * get().
     */
    public final Property<String> CLOUD_APP_ID;
    public final Property<String> CLOUD_APP_SPACE_NAME;
    public final Property<String> CLOUD_APP_NAME;
    public final Property<String> CLOUD_APP_INSTANCE_INDEX;
    public final Property<String> CLOUD_APP_HOST;
    public final Property<Integer> CLOUD_APP_PORT;
    public final Property<Integer> CLOUD_APP_SECONDARY_PORT;
    public final Property<Integer> CLOUD_APP_TERTIARY_PORT;
    public final Property<Boolean> APP_DEV_MODE;
    public final Property<Boolean> APP_BLOCKHOUND_ENABLED;
    public final Property<String> APP_DNS_QUERY;
    public final Property<Duration> APP_BACKOFF_RETRY_FIRST;
    public final Property<Duration> APP_BACKOFF_RETRY_MAX;
    public final Property<Integer> APP_BACKOFF_RETRY_NUM;
    public final Property<Boolean> APP_SENTRY_ENABLED;
    public final Property<Boolean> APP_USE_SELF_SIGNED_CERTIFICATE;
    public final Property<String> APP_LOGGING_RESET_TO;
    public final Property<Boolean> APP_LOGGING_DRY_RUN;
    public final Property<Boolean> APP_SPRING_INTEGRATIONS_LOGGING_ENABLED;
    public final Property<Boolean> APP_METRICS_DRY_RUN;
    public final Property<Boolean> APP_METRICS_ELK_REPORTER_ENABLED;
    public final Property<Boolean> APP_METRICS_INFLUX_REPORTER_ENABLED;
    public final Property<Boolean> APP_METRICS_PROMETHEUS_REPORTER_ENABLED;
    public final Property<Boolean> APP_ALERTS_DRY_RUN;
    public final Property<String> APP_EXTERNAL_IP;
    public final Property<String> APP_JMX_DOMAIN;
    public final Property<Boolean> APP_DB_MIGRATION_ENABLED;
    public final Property<String> APP_DB_MIGRATION_BASELINE_VERSION;
    public final Property<Boolean> APP_DB_MIGRATION_BASELINE;
    public final Property<String> APP_DB_MIGRATION_PATH;
    public final Property<Integer> APP_PLATFORM_POOL_SIZE;
    public final Property<Integer> APP_DYNAMIC_PLATFORM_DEFAULT_MAX_SIZE;
    public final Property<Duration> APP_PLATFORM_MAX_IDLE;
    /**
     * Unlike the other properties, this field is not final and can be reassigned after
     * construction.
     */
    public Property<Duration> APP_PLATFORM_GRACEFUL_SHUTDOWN_TIMEOUT;
    public final Property<Duration> APP_TIMER_INTERVAL;
    public final Property<Integer> APP_METRICS_BULK_SIZE;
    public final Property<Boolean> APP_HEAP_DUMP_ON_OOM_ENABLED;
    public final Property<String> APP_HEAP_DUMP_DIR;
    public final Property<Boolean> APP_DATA_START_CLEAN;
    public final Property<Duration> APP_WAIT_FOR_HEALTHCHECKS_INTERVAL;
    public final Property<Boolean> APP_WAIT_FOR_HEALTHCHECKS_ENABLED;
    public final Property<Duration> APP_WAIT_FOR_HEALTHCHECKS_TIMEOUT;
    public final Property<Boolean> APP_SHUTDOWN_HOOK_ENABLED;
    public final Property<Boolean> APP_CLEAR_CONFIG_AT_SHUTDOWN_ENABLED;
    public final Property<Boolean> APP_CFG_DYNAMIC_POLLING_ENABLED;
    public final Property<List<String>> DYNAMIC_PROPERTY_KEYS;
    public final Property<Duration> API_RATE_LIMIT_OUTGOING_DEFAULT_PERIOD;
    public final Property<Integer> API_RATE_LIMIT_OUTGOING_DEFAULT_COUNT;
    public final Property<Duration> API_RATE_LIMIT_OUTGOING_DEFAULT_TIMEOUT;
    public final Property<Boolean> TCP_REUSE_ADDRESS;
    public final Property<Boolean> TCP_NO_DELAY;
    public final Property<Boolean> TCP_KEEP_ALIVE;
    public final Property<Duration> TCP_KEEP_ALIVE_TIMEOUT;
    public final Property<Duration> TCP_CONNECTION_TIMEOUT;
    public final Property<Duration> TCP_CONNECTION_VALIDATE_AFTER_INACTIVITY_TIMEOUT;
    public final Property<Duration> TCP_CONNECTION_EVICT_IDLE_TIMEOUT;
    public final Property<Boolean> TCP_CONNECTION_CLOSE_IDLE_IMMEDIATELY;
    public final Property<Duration> TCP_SOCKET_TIMEOUT;
    public final Property<Integer> TCP_SOCKET_BACKLOG;

    /**
     * The factory must not be null. orElse supplies the value used when a key is absent, and
     * rangeValue takes the key, a default and a closed range of durations.
     */
    protected AbstractApplicationProperties(DynamicPropertyFactory pf) {
        this.pf = Objects.requireNonNull(pf);

        // The default comes from the user.name system property, read once at this point, so later
        // changes to that property do not alter it.
        CLOUD_APP_ID = pf.get("cloud.application.app-id", String.class).orElse(System.getProperty("user.name"));
        CLOUD_APP_INSTANCE_INDEX = pf.get("cloud.application.instance_index", String.class).orElse("0");
        CLOUD_APP_NAME = pf.get("cloud.application.name", String.class);
        CLOUD_APP_SPACE_NAME = pf.get("cloud.application.space_name", String.class);
        CLOUD_APP_HOST = pf.get("cloud.application.host", String.class).orElse("localhost");
        // Ports are read with int.class into Property<Integer> and fall back to 8089, 8091 and
        // 8093.
        CLOUD_APP_PORT = pf.get("cloud.application.port", int.class).orElse(AbstractApplicationProperties.PRIMARY_PORT);
        CLOUD_APP_SECONDARY_PORT = pf.get("cloud.application.secondary-port", int.class).orElse(AbstractApplicationProperties.SECONDARY_PORT);
        CLOUD_APP_TERTIARY_PORT = pf.get("cloud.application.tertiary-port", int.class).orElse(AbstractApplicationProperties.TERTIARY_PORT);

        // Dev mode is on unless app.dev.mode is set to false, so deployments have to turn it off
        // explicitly.
        APP_DEV_MODE = pf.get("app.dev.mode", boolean.class).orElse(true);
        APP_BLOCKHOUND_ENABLED = pf.get("app.blockhound.enabled", boolean.class).orElse(false);
        APP_DNS_QUERY = pf.get("app.dns.query", String.class);
        // The first backoff defaults to 1 s, the bottom of its [1 s, 1 min] range, and the max
        // backoff defaults to 1 min inside [15 s, 15 min]; retry() reads both.
        APP_BACKOFF_RETRY_FIRST = pf.rangeValue(
                "app.backoff-retry.first",
                Duration.ofSeconds(1),
                Range.closed(Duration.ofSeconds(1), Duration.ofMinutes(1)));
        APP_BACKOFF_RETRY_MAX = pf.rangeValue(
                "app.backoff-retry.max",
                Duration.ofMinutes(1),
                Range.closed(Duration.ofSeconds(15), Duration.ofMinutes(15)));
        APP_BACKOFF_RETRY_NUM = pf.get("app.backoff-retry.num", int.class).orElse(10);
        APP_SENTRY_ENABLED = pf.get("app.sentry.enabled", boolean.class).orElse(true);
        APP_USE_SELF_SIGNED_CERTIFICATE = pf.get("app.use.self-signed-certificate", boolean.class).orElse(false);
        APP_LOGGING_RESET_TO = pf.get("app.logging.reset-to", String.class);
        APP_LOGGING_DRY_RUN = pf.get("app.logging.dry-run", boolean.class).orElse(false);
        APP_SPRING_INTEGRATIONS_LOGGING_ENABLED = pf
                .get("app.spring-integrations.logging.enabled", boolean.class)
                .orElse(false);
        APP_METRICS_DRY_RUN = pf.get("app.metrics.dry-run", boolean.class).orElse(false);
        APP_METRICS_ELK_REPORTER_ENABLED = pf.get("app.metrics.elk-reporter.enabled", boolean.class).orElse(false);
        APP_METRICS_INFLUX_REPORTER_ENABLED = pf.get("app.metrics.influx-reporter.enabled", boolean.class).orElse(true);
        APP_METRICS_PROMETHEUS_REPORTER_ENABLED = pf
                .get("app.metrics.prometheus-reporter.enabled", boolean.class)
                .orElse(true);
        APP_ALERTS_DRY_RUN = pf.get("app.alerts.dry-run", boolean.class).orElse(false);
        APP_EXTERNAL_IP = pf.get("app.external.ip", String.class);
        APP_JMX_DOMAIN = pf.get("app.jmx.domain", String.class).orElse("metrics");
        APP_DB_MIGRATION_ENABLED = pf.get("app.db-migration.enabled", boolean.class).orElse(true);
        APP_DB_MIGRATION_BASELINE_VERSION = pf.get("app.db-migration.baseline-version", String.class);
        APP_DB_MIGRATION_BASELINE = pf.get("app.db-migration.baseline", boolean.class).orElse(false);
        APP_DB_MIGRATION_PATH = pf.get("app.db-migration.path", String.class).orElse("db/sql-migration");
        // The pool sizes and the metrics bulk size are plain ints with no range, defaulting to 32,
        // 1024 and 1024.
        APP_PLATFORM_POOL_SIZE = pf.get("app.platform.pool-size", int.class).orElse(32);
        APP_DYNAMIC_PLATFORM_DEFAULT_MAX_SIZE = pf.get("app.dynamic-platform.default-max-size", int.class).orElse(1024);
        // Max idle defaults to 1 s, the bottom of its [1 s, 1 h] range.
        APP_PLATFORM_MAX_IDLE = pf.rangeValue(
                "app.platform.max-idle",
                Duration.ofSeconds(1),
                Range.closed(Duration.ofSeconds(1), Duration.ofHours(1)));
        APP_PLATFORM_GRACEFUL_SHUTDOWN_TIMEOUT = pf.rangeValue(
                "app.platform.graceful-shutdown-timeout",
                Duration.ofSeconds(30),
                Range.closed(Duration.ofSeconds(1), Duration.ofMinutes(2)));
        // The timer interval defaults to 1 min, the top of its [1 s, 1 min] range.
        APP_TIMER_INTERVAL = pf.rangeValue(
                "app.timer.interval",
                Duration.ofMinutes(1),
                Range.closed(Duration.ofSeconds(1), Duration.ofMinutes(1)));
        APP_METRICS_BULK_SIZE = pf.get("app.metrics.bulk-size", int.class).orElse(1024);
        APP_HEAP_DUMP_ON_OOM_ENABLED = pf.get("app.heap-dump-on-oom.enabled", boolean.class).orElse(true);
        // The heap dump directory defaults to the JVM temp directory, read once here.
        APP_HEAP_DUMP_DIR = pf.get("app.heap-dump.dir", String.class).orElse(System.getProperty("java.io.tmpdir"));
        APP_WAIT_FOR_HEALTHCHECKS_INTERVAL = pf.rangeValue(
                "app.wait-for-healthchecks.interval",
                Duration.ofSeconds(1),
                Range.closed(Duration.ofSeconds(1), Duration.ofMinutes(1)));
        // Waiting for health checks is off by default; its timeout defaults to 60 s within [15 s,
        // 5 min], and its interval to 1 s.
        APP_WAIT_FOR_HEALTHCHECKS_ENABLED = pf.get("app.wait-for-healthchecks.enabled", boolean.class).orElse(false);
        APP_WAIT_FOR_HEALTHCHECKS_TIMEOUT = pf.rangeValue(
                "app.wait-for-healthchecks.timeout",
                Duration.ofSeconds(60),
                Range.closed(Duration.ofSeconds(15), Duration.ofMinutes(5)));
        APP_DATA_START_CLEAN = pf.get("app.data.start-clean", boolean.class).orElse(false);
        APP_SHUTDOWN_HOOK_ENABLED = pf.get("app.shutdown-hook.enabled", boolean.class).orElse(true);
        APP_CLEAR_CONFIG_AT_SHUTDOWN_ENABLED = pf.get("app.clear-config-at-shutdown.enabled", boolean.class).orElse(false);
        APP_CFG_DYNAMIC_POLLING_ENABLED = pf.get("app.cfg-dynamic-polling.enabled", boolean.class).orElse(true);
        // listOfStrings reads a list-valued key, and an absent key gives an immutable empty list.
        DYNAMIC_PROPERTY_KEYS = pf.listOfStrings("dynamic-property-keys").orElse(List.of());

        // The outgoing rate-limit values use plain get with no range: a period of 30 s, a count of
        // 3000 and a timeout of 2 s.
        API_RATE_LIMIT_OUTGOING_DEFAULT_PERIOD = pf
                .get("api.rate.limit.outgoing-default.period", Duration.class)
                .orElse(Duration.ofSeconds(30));
        API_RATE_LIMIT_OUTGOING_DEFAULT_COUNT = pf.get("api.rate.limit.outgoing-default.count", int.class).orElse(3000);
        API_RATE_LIMIT_OUTGOING_DEFAULT_TIMEOUT = pf
                .get("api.rate.limit.outgoing-default.timeout", Duration.class)
                .orElse(Duration.ofSeconds(2));
        TCP_REUSE_ADDRESS = pf.get("tcp.reuse-address", boolean.class).orElse(true);
        TCP_NO_DELAY = pf.get("tcp.no-delay", boolean.class).orElse(true);
        TCP_KEEP_ALIVE = pf.get("tcp.keep-alive", boolean.class).orElse(true);
        // The TCP duration ranges start at zero, except the socket timeout, whose range starts at
        // 1 s; validate-after-inactivity and evict-idle default to zero.
        TCP_KEEP_ALIVE_TIMEOUT = pf.rangeValue(
                "tcp.keep-alive.timeout",
                Duration.ofMinutes(1),
                Range.closed(Duration.ZERO, Duration.ofMinutes(15)));
        TCP_CONNECTION_TIMEOUT = pf.rangeValue(
                "tcp.connection.timeout",
                Duration.ofSeconds(15),
                Range.closed(Duration.ZERO, Duration.ofMinutes(1)));
        TCP_CONNECTION_VALIDATE_AFTER_INACTIVITY_TIMEOUT = pf.rangeValue(
                "tcp.connection.validate-after-inactivity.timeout",
                Duration.ZERO,
                Range.closed(Duration.ZERO, Duration.ofMinutes(1)));
        TCP_CONNECTION_EVICT_IDLE_TIMEOUT = pf.rangeValue(
                "tcp.connection.evict-idle.timeout",
                Duration.ZERO,
                Range.closed(Duration.ZERO, Duration.ofMinutes(1)));
        TCP_CONNECTION_CLOSE_IDLE_IMMEDIATELY = pf.get("tcp.connection.close-idle-immediately", boolean.class).orElse(false);
        // The socket timeout is also the read timeout of the external IP lookup; it defaults to 60
        // s, the top of its range.
        TCP_SOCKET_TIMEOUT = pf.rangeValue(
                "tcp.socket.timeout",
                Duration.ofSeconds(60),
                Range.closed(Duration.ofSeconds(1), Duration.ofMinutes(1)));
        TCP_SOCKET_BACKLOG = pf.get("tcp.socket.backlog", int.class).orElse(1024);
    }

    @Override
    public DynamicPropertyFactory factory() {
        return pf;
    }

    @Override
    public String externalIp() {
        // The HTTP lookup runs only when app.external.ip is not set. memoize keeps it to one
        // lookup per instance, but that call can block for up to the connect plus read timeouts.
        return Optional.ofNullable(APP_EXTERNAL_IP.get()).orElseGet(ipSupplier);
    }

    /**
     * The three backoff properties are read on every call, so each new Retry uses the current
     * values. Reactor doubles the delay on each attempt, adds jitter and caps it at maxBackoff.
     * With the defaults, the base delays run 1, 2, 4, 8, 16 and 32 s, then 60 s for the last four
     * of ten retries. The given scheduler runs the delay timers.
     */
    @Override
    public Retry retry(Scheduler scheduler) {
        int numRetries = APP_BACKOFF_RETRY_NUM.get();
        Duration firstBackoff = APP_BACKOFF_RETRY_FIRST.get();
        Duration maxBackoff = APP_BACKOFF_RETRY_MAX.get();

        return Retry
                .backoff(numRetries, firstBackoff)
                .maxBackoff(maxBackoff)
                .scheduler(scheduler);
    }
}
