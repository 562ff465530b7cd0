/*
 * Binds every configuration key the application reads to a typed, dynamic Property handle, created
 * once in the constructor from the injected DynamicPropertyFactory and exposed as a public field.
 * Each binding pairs a key with a default through orElse, with a default and a closed Guava Range
 * through rangeValue, with a list parser, or with no default at all. The interface methods read
 * these handles on demand: isDevMode reads the dev-mode flag, retry builds a Reactor backoff spec
 * from three backoff properties, and externalIp prefers a configured address over a memoized
 * network lookup. That lookup takes its connect and read timeouts from two TCP properties, so
 * those handles are shared between configuration consumers and this class's own code.
 */
package com.meltatia.cfg;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.netflix.archaius.api.Property;
import com.meltatia.boot.DevMode;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.scheduler.Scheduler;
import reactor.util.retry.Retry;

/**
 * Implements the typed-property and dev-mode interfaces on top of one factory, and the class-wide
 * unchecked suppression silences unchecked generic warnings anywhere in the class, not only in the
 * constructor. Property fields are read-only handles, and callers should call get() at the point
 * of use so that dynamic updates are picked up, rather than copying a value once at startup.
 */
@SuppressWarnings("unchecked")
public class ApplicationProperties implements TypedPropertyFactory, DevMode {
    /**
     * Used only by parsePatterns and splitString to report input they fail to parse; neither of
     * them rethrows.
     */
    private static final Logger log = LoggerFactory.getLogger( ApplicationProperties.class );
    /**
     * Set once in the constructor and never null afterwards; every property field below is created
     * from it, and factory() hands out this same instance.
     */
    private final DynamicPropertyFactory pf;

    /**
     * Identity fields without orElse, such as the name and space name, carry no default;
     * externalIp shows how this class handles such a key, by wrapping get() in
     * Optional.ofNullable.
     */
    public final Property<String> CLOUD_APP_ID;
    public final Property<String> CLOUD_APP_SPACE_NAME;
    public final Property<String> CLOUD_APP_NAME;
    public final Property<String> CLOUD_APP_INSTANCE_INDEX;
    public final Property<String> CLOUD_APP_HOST;
    /**
     * The three ports fall back to PRIMARY_PORT, SECONDARY_PORT and TERTIARY_PORT, constants this
     * class inherits through its interfaces rather than declares.
     */
    public final Property<Integer> CLOUD_APP_PORT;
    public final Property<Integer> CLOUD_APP_SECONDARY_PORT;
    public final Property<Integer> CLOUD_APP_TERTIARY_PORT;

    /**
     * Defaults to true, so an instance started with no app.dev.mode key reports dev mode from
     * isDevMode; turning dev mode off requires setting the key to false.
     */
    public final Property<Boolean> APP_DEV_MODE;
    public final Property<Boolean> APP_BLOCKHOUND_ENABLED;
    public final Property<String> APP_DNS_QUERY;
    /**
     * Read together with the retry cap and count by retry on each call; the first delay is bound
     * to 1 second through 1 minute, and with the defaults the first delay of 1 second sits well
     * below the 1 minute cap.
     */
    public final Property<Duration> APP_BACKOFF_RETRY_FIRST;
    public final Property<Duration> APP_BACKOFF_RETRY_MAX;
    /**
     * A plain int with no range; retry passes it to Reactor as the maximum number of retry
     * attempts, so a value of 0 yields a spec that lets the first error through without retrying.
     */
    public final Property<Integer> APP_BACKOFF_RETRY_NUM;
    public final Property<Boolean> APP_SENTRY_ENABLED;
    public final Property<Boolean> APP_USE_SELF_SIGNED_CERTIFICATE;
    public final Property<String> APP_LOGGING_RESET_TO;
    public final Property<Boolean> APP_LOGGING_DRY_RUN;
    public final Property<Boolean> APP_METRICS_DRY_RUN;
    public final Property<Boolean> APP_METRICS_ELK_REPORTER_ENABLED;
    public final Property<Boolean> APP_METRICS_INFLUX_REPORTER_ENABLED;
    public final Property<Boolean> APP_METRICS_PROMETHEUS_REPORTER_ENABLED;
    public final Property<Boolean> APP_ALERTS_DRY_RUN;

    /**
     * No default. externalIp treats a null value as unset and only then performs the network
     * lookup; a configured value is returned as is.
     */
    public final Property<String> APP_EXTERNAL_IP;
    public final Property<String> APP_JMX_DOMAIN;
    public final Property<Boolean> APP_DB_MIGRATION_ENABLED;
    public final Property<String> APP_DB_MIGRATION_BASELINE_VERSION;
    public final Property<Boolean> APP_DB_MIGRATION_BASELINE;
    public final Property<String> APP_DB_MIGRATION_PATH;
    /**
     * Min and max are bound independently, with defaults 0 and 1024; keeping min at or below max
     * is left to the configuration.
     */
    public final Property<Integer> APP_PLATFORM_MIN_SIZE;
    public final Property<Integer> APP_PLATFORM_MAX_SIZE;
    /**
     * Bound to 1 second through 1 hour, with the default of 1 second on the lower bound, so it can
     * only be raised.
     */
    public final Property<Duration> APP_PLATFORM_MAX_IDLE;
    public Property<Duration> APP_PLATFORM_GRACEFUL_SHUTDOWN_TIMEOUT;
    /**
     * The default of 1 minute equals the upper end of its range, so only shorter intervals can be
     * configured.
     */
    public final Property<Duration> APP_TIMER_INTERVAL;
    public final Property<Integer> APP_METRICS_BULK_SIZE;
    public final Property<Boolean> APP_HEAP_DUMP_ON_OOM_ENABLED;
    public final Property<String> APP_HEAP_DUMP_DIR;
    public final Property<Boolean> APP_DATA_START_CLEAN;

    /**
     * Off by default. With the default interval of 1 second and the default timeout of 60 seconds,
     * a wait covers up to 60 intervals; the interval range is 1 second to 1 minute and the timeout
     * range 15 seconds to 5 minutes.
     */
    public final Property<Duration> APP_WAIT_FOR_HEALTHCHECKS_INTERVAL;
    public final Property<Boolean> APP_WAIT_FOR_HEALTHCHECKS_ENABLED;
    public final Property<Duration> APP_WAIT_FOR_HEALTHCHECKS_TIMEOUT;
    public final Property<Boolean> APP_SHUTDOWN_HOOK_ENABLED;
    public final Property<Boolean> APP_CLEAR_CONFIG_AT_SHUTDOWN_ENABLED;
    public final Property<Boolean> APP_CFG_DYNAMIC_POLLING_ENABLED;
    /**
     * Defaults to List.of(), an immutable empty list, so callers can iterate it without a null
     * check but cannot add to it.
     */
    public final Property<List<String>> DYNAMIC_PROPERTY_KEYS;

    /**
     * Outgoing rate-limit defaults: 3000 calls per 30 seconds, that is 100 per second on average,
     * with a 2 second timeout; these use plain get, so no range applies.
     */
    public final Property<Duration> API_RATE_LIMIT_OUTGOING_DEFAULT_PERIOD;
    public final Property<Integer> API_RATE_LIMIT_OUTGOING_DEFAULT_COUNT;
    public final Property<Duration> API_RATE_LIMIT_OUTGOING_DEFAULT_TIMEOUT;

    // TCP
    public final Property<Boolean> TCP_REUSE_ADDRESS;
    public final Property<Boolean> TCP_NO_DELAY;
    public final Property<Boolean> TCP_KEEP_ALIVE;
    /**
     * Keep-alive, connection, validate-after-inactivity and evict-idle timeouts all allow zero in
     * their ranges, and the last two default to zero.
     */
    public final Property<Duration> TCP_KEEP_ALIVE_TIMEOUT;
    /**
     * Also the connect timeout of the external-IP lookup; for HttpURLConnection a timeout of zero
     * means wait indefinitely, and this key's range allows zero.
     */
    public final Property<Duration> TCP_CONNECTION_TIMEOUT;
    public final Property<Duration> TCP_CONNECTION_VALIDATE_AFTER_INACTIVITY_TIMEOUT;
    public final Property<Duration> TCP_CONNECTION_EVICT_IDLE_TIMEOUT;
    public final Property<Boolean> TCP_CONNECTION_CLOSE_IDLE_IMMEDIATELY;
    /**
     * Also the read timeout of the external-IP lookup. Its default of 60 seconds equals the upper
     * end of its range, 1 minute, so it can only be lowered.
     */
    public final Property<Duration> TCP_SOCKET_TIMEOUT;
    public final Property<Integer> TCP_SOCKET_BACKLOG;

    // cache manager
    public final Property<Boolean> CACHE_ENABLED;
    /**
     * Cache defaults of 5 minutes TTL, 1 minute idle and 16384 entries come from plain get calls
     * with no range.
     */
    public final Property<Duration> CACHE_DEFAULT_MAX_TTL;
    public final Property<Duration> CACHE_DEFAULT_MAX_IDLE;
    public final Property<Integer> CACHE_DEFAULT_MAX_SIZE;
    public final Property<Integer> CACHE_PLATFORM_POOL_SIZE;
    /**
     * Defaults to availableProcessors() evaluated once at construction, so a later change in the
     * processors visible to the JVM does not change the default.
     */
    public final Property<Integer> CACHE_BROADCAST_WORKERS;
    public final Property<Integer> CACHE_RING_BUFFER_SIZE;
    public final Property<Duration> CACHE_METRICS_REPORT_INTERVAL;

    // netty
    public final Property<Integer> NETTY_ACCEPTOR_POOL_SIZE;
    public final Property<Integer> NETTY_WORKER_POOL_SIZE;
    public final Property<Boolean> NETTY_VERSION_SEND_HTTP_HEADER;
    public final Property<String> NETTY_VERSION_HTTP_HEADER_NAME;

    // jetty
    public final Property<Integer> JETTY_POOL_MAX_SIZE;
    public final Property<Integer> JETTY_POOL_MIN_SIZE;
    public final Property<Integer> JETTY_POOL_QUEUE_MAX_SIZE;
    public final Property<Duration> JETTY_POOL_MAX_IDLE;
    public final Property<Boolean> JETTY_HTTP_SEND_DATE_HEADER;
    public final Property<Boolean> JETTY_GZIP_ENABLED;

    //CORS
    public final Property<List<String>> CORS_ALLOWED_ORIGINS;
    /**
     * With the default, 15 lowercase header names are allowed.
     */
    public final Property<List<String>> CORS_ALLOWED_HEADERS;
    public final Property<List<String>> CORS_ALLOWED_METHODS;
    /**
     * The default is a one-element list whose single string holds five comma-separated header
     * names, not five elements; code that needs the names individually has to split that string.
     */
    public final Property<List<String>> CORS_EXPOSED_HEADERS;
    public final Property<Boolean> CORS_ALLOW_CREDENTIALS;
    /**
     * Bound to 15 seconds through 1 day, defaulting to 1 minute.
     */
    public final Property<Duration> CORS_MAX_AGE;
    public final Property<Boolean> CORS_MATCH_ORIGINS_BY_PATTERN;

    // DB
    public final Property<Boolean> JDBC_DEFAULT_INSTANCE_REGISTER;
    public final Property<Integer> JDBC_PERSIST_BATCH_SIZE;
    public final Property<Integer> JDBC_QUERY_BATCH_SIZE;
    public final Property<Integer> JDBC_LAZY_BATCH_SIZE;
    public final Property<Integer> JDBC_LAZY_SEQUENCE_BATCH_SIZE;
    /**
     * Read-write pool defaults to 1 through 10 connections and the read-only pool to 1 through 5;
     * each bound is a separate, unranged int.
     */
    public final Property<Integer> JDBC_POOL_MIN_SIZE;
    public final Property<Integer> JDBC_POOL_MAX_SIZE;
    public final Property<Integer> JDBC_READ_ONLY_POOL_MIN_SIZE;
    public final Property<Integer> JDBC_READ_ONLY_POOL_MAX_SIZE;
    /**
     * Bound to 15 seconds through 1 minute with a default of 30 seconds; the leak detection
     * timeout below allows zero and defaults to 5 seconds.
     */
    public final Property<Duration> JDBC_CONNECTION_TIMEOUT;
    public final Property<Duration> JDBC_LEAK_DETECTION_TIMEOUT;
    public final Property<Boolean> JDBC_SLOW_QUERY_LOGGER_ENABLE;
    /**
     * Defaults to 1000 milliseconds; only relevant when the slow query logger flag above is true,
     * which it is not by default.
     */
    public final Property<Integer> JDBC_SLOW_QUERY_LOGGER_MILLIS;
    // Zookeeper
    public final Property<Duration> ZOOKEEPER_SESSION_TIMEOUT;
    // Kafka producer
    public final Property<Duration> KAFKA_MAX_BLOCK;
    public final Property<Boolean> KAFKA_IDEMPOTENCE_ENABLE;
    /**
     * Acks and compression type are free strings defaulting to "all" and "none"; any string is
     * accepted at this layer.
     */
    public final Property<String> KAFKA_ACKS;
    public final Property<String> KAFKA_COMPRESSION_TYPE;
    public final Property<Integer> KAFKA_RECORD_MAX_REQUEST_SIZE;
    // Kafka consumer
    public final Property<String> KAFKA_AUTO_OFFSET_RESET;
    /**
     * Heartbeat ranges over 1 to 15 seconds and the session timeout over 15 seconds to 1 minute;
     * with the defaults of 5 and 30 seconds the heartbeat is one sixth of the session timeout.
     */
    public final Property<Duration> KAFKA_HEARTBEAT_INTERVAL;
    public final Property<Duration> KAFKA_SESSION_TIMEOUT;
    public final Property<Duration> KAFKA_POLL_MAX_INTERVAL;
    public final Property<Integer> KAFKA_POLL_MAX_RECORDS;
    /**
     * Defaults to 0 minimum and 256 maximum workers, with a poll concurrency of 2.
     */
    public final Property<Integer> KAFKA_MIN_WORKERS;
    public final Property<Integer> KAFKA_MAX_WORKERS;
    public final Property<Integer> KAFKA_MAX_POLL_CONCURRENCY;
    /**
     * On a full queue the defaults exit the process rather than nack: exit on queue full is true,
     * nack on queue full is false, the exit code defaults to -1 and the exit delay to 5 seconds
     * within 1 second to 1 minute.
     */
    public final Property<Boolean> KAFKA_SYSTEM_EXIT_ON_QUEUE_FULL;
    public final Property<Boolean> KAFKA_NACK_ON_QUEUE_FULL;
    public final Property<Integer> KAFKA_SYSTEM_EXIT_CODE;
    public final Property<Duration> KAFKA_SYSTEM_EXIT_DELAY;
    /**
     * Bound to 30 seconds through 5 minutes, defaulting to 2 minutes.
     */
    public final Property<Duration> BATCH_COMPLETION_TIMEOUT;
    public final Property<Boolean> KAFKA_SPRING_BACK_OFF_ENABLED;
    public final Property<Duration> KAFKA_NACK_POLL_INTERVAL;
    public final Property<Boolean> KAFKA_MIGRATION_ENABLED;
    /**
     * Unlike the rest, obtained through getScoped with a boolean default of true, and typed as
     * ScopedProperty rather than Property.
     */
    public final ScopedProperty<Boolean> KAFKA_SINK_DEAD_LETTER_ENABLED;

    /**
     * Defaults to 1 minimum and 1024 maximum workers.
     */
    public final Property<Integer> GRPC_MIN_WORKERS;
    public final Property<Integer> GRPC_MAX_WORKERS;
    // Quartz
    public final Property<String> QUARTZ_SCHEDULER_ID;
    /**
     * Quartz defaults: 10 worker threads, table prefix "qrtz_", connection pool of 1 to 5, not
     * clustered, scheduler id "AUTO".
     */
    public final Property<Integer> QUARTZ_WORKER_POOL_COUNT;
    public final Property<String> QUARTZ_JOBSTORE_TABLE_PREFIX;
    public final Property<Boolean> QUARTZ_JOBSTORE_USE_PROPS;
    public final Property<Boolean> QUARTZ_JOBSTORE_ACQUIRE_TRIGGERS_WITHIN_LOCK;
    public final Property<Integer> QUARTZ_CONNECTION_POOL_MIN;
    public final Property<Integer> QUARTZ_CONNECTION_POOL_MAX;
    public final Property<Boolean> QUARTZ_JOBSTORE_IS_CLUSTERED;
    /**
     * Has no default, as does the shutdown wait flag on the next line.
     */
    public final Property<String> QUARTZ_INSTANCE_ID;
    public final Property<Boolean> QUARTZ_SHUTDOWN_WAIT_FOR_JOBS_COMPLETION;
    public final Property<Boolean> QUARTZ_ENFORCE_DISABLED_JOBS_ENABLED;
    public final Property<Boolean> QUARTZ_AUTO_REMOVE_JOBS_WITH_MISSING_CLASSES_ENABLED;
    // HTTP
    public final Property<List<Pattern>> HTTP_METRICS_INBOUND_PATH_MASK;
    /**
     * Both path-mask lists and the two proxy pattern lists come from the factory's listOfPatterns
     * with no default.
     */
    public final Property<List<Pattern>> HTTP_METRICS_OUTBOUND_PATH_MASK;
    public final Property<String> HTTP_METRICS_LATENCY_KEY;
    public final Property<String> HTTP_RATE_BARRIER_ACCEPTED_KEY;
    public final Property<String> HTTP_RATE_BARRIER_DEBOUNCED_KEY;
    /**
     * Request retry is off by default; when enabled, the count defaults to 3 and requests already
     * sent are not retried unless the next flag is set.
     */
    public final Property<Boolean> HTTP_RETRY_REQUEST_ENABLED;
    public final Property<Integer> HTTP_RETRY_REQUEST_COUNT;
    public final Property<Boolean> HTTP_RETRY_ALREADY_SENT_REQUEST_ENABLED;
    public final Property<String> HTTP_PROXY;
    public final Property<Integer> HTTP_POOL_MAX_PER_ROUTE;
    public final Property<List<Pattern>> HTTP_REQUEST_TO_PROXY_PATTERNS;
    public final Property<Boolean> HTTP_REQUEST_ENCRYPTION_ENABLED;
    public final Property<String> MOCK_HTTP_PROXY;
    public final Property<List<Pattern>> MOCK_HTTP_REQUEST_TO_PROXY_PATTERNS;
    /**
     * Headers masked by default are Authorization and X-Api-Key, and the query parameter masked by
     * default is password; cookies have no default list.
     */
    public final Property<List<String>> HTTP_HEADERS_TO_MASK;
    public final Property<List<String>> HTTP_QUERY_PARAMS_TO_MASK;
    public final Property<List<String>> HTTP_COOKIES_TO_MASK;
    /**
     * Size limits default to 131072 for a request, 4096 for the initial line, and 8192 each for
     * headers and chunks.
     */
    public final Property<Integer> HTTP_REQUEST_MAX_SIZE;
    public final Property<Integer> HTTP_INITIAL_LINE_MAX_SIZE;
    public final Property<Integer> HTTP_HEADER_MAX_SIZE;
    public final Property<Integer> HTTP_CHUNK_MAX_SIZE;
    public final Property<Integer> HTTP_POOL_MAX_SIZE;

    public final Property<Boolean> SKIP_PAYLOAD_CHECKSUM_CHECK;

    // Spanner
    public final Property<String> SPANNER_INSTANCE_NAME;
    /**
     * Spanner instance, database, project and port are bound with no defaults.
     */
    public final Property<String> SPANNER_DATABASE_NAME;
    public final Property<String> SPANNER_PROJECT_ID;
    public final Property<Integer> SPANNER_DATABASE_PORT;
    public final Property<Boolean> FLYWAY_MIGRATION_RUN_ON_START;
    public final Property<Boolean> FLYWAY_MIGRATION_USE_AUTOCONFIG_EMULATOR;

    // Pubsub
    public final Property<Boolean> PUBSUB_MESSAGE_ORDERING_ENABLED;
    /**
     * Pubsub defaults: ordering on, exactly-once off, acked messages not retained, 30 minute
     * message retention.
     */
    public final Property<Boolean> PUBSUB_SUBSCRIPTION_RETAIN_ACKED_MESSAGES;
    public final Property<Duration> PUBSUB_NETWORK_TRIP_ALERT_THRESHOLD;
    public final Property<Boolean> PUBSUB_SUBSCRIPTION_EXACTLY_ONCE_DELIVERY_ENABLED;
    public final Property<Duration> PUBSUB_SUBSCRIPTION_MESSAGE_RETENTION_DURATION;
    /**
     * Both backoff bounds share the range 0 to 600 seconds; the minimum defaults to 10 seconds and
     * the maximum to 600 seconds, its upper bound.
     */
    public final Property<Duration> PUBSUB_SUBSCRIPTION_RETRY_BACKOFF_MIN;
    public final Property<Duration> PUBSUB_SUBSCRIPTION_RETRY_BACKOFF_MAX;
    /**
     * Defaults to 5 delivery attempts.
     */
    public final Property<Integer> PUBSUB_DEADLETTER_DELIVERY_ATTEMPT_MAX;

    /**
     * With the defaults, 15 requests per 1 minute are allowed per IP and the cooldown lasts 30
     * minutes; the whitelist is one unparsed string with no default.
     */
    public final Property<Boolean> IP_RATE_LIMITER_ENABLED;
    public final Property<Duration> IP_RATE_LIMITER_PERIOD;
    public final Property<Duration> IP_RATE_LIMITER_COOLDOWN_PERIOD;
    public final Property<String> IP_RATE_LIMITER_WHITELIST;
    public final Property<Integer> IP_RATE_LIMITER_COUNT;

    /**
     * With the defaults, 6000 requests per minute, that is 100 per second, are allowed, and the
     * timeout is Duration.ZERO.
     */
    public final Property<Boolean> API_RATE_LIMIT_ENABLED;
    public final Property<Duration> API_RATE_LIMIT_PERIOD;
    public final Property<Integer> API_RATE_LIMIT_COUNT;
    public final Property<Duration> API_RATE_LIMIT_TIMEOUT;

    /**
     * Off by default; the parameter name defaults to "bypass-recaptcha".
     */
    public final Property<Boolean> API_RECAPTCHA_BYPASS_ENABLED;
    public final Property<String> API_RECAPTCHA_BYPASS_PARAM;

    // Connection
    public final Property<String> CONNECTION_PUBLIC_DOMAINS;
    /**
     * Both whitelists are bound as single strings with no default and no list parsing here.
     */
    public final Property<String> CONNECTION_USER_AGENT_WHITELIST;
    public final Property<String> CONNECTION_CLIENT_CERT_SHA256_WHITELIST;
    // Site Verification
    public final Property<Boolean> CONNECTION_SITE_VERIFICATION_REPORT_TO_SENTRY;
    /**
     * Defaults are a header length of 4096, 2 unique IPs and 60 unique requests per path.
     */
    public final Property<Integer> CONNECTION_SITE_VERIFICATION_HEADER_MAX_LENGTH;
    public final Property<Integer> CONNECTION_SITE_VERIFICATION_UNIQUE_IPS_MAX;
    public final Property<Integer> CONNECTION_SITE_VERIFICATION_UNIQUE_REQUESTS_PER_PATH_MAX;
    public final Property<Boolean> CONNECTION_SITE_VERIFICATION_PROPAGATE_IO_EXCEPTIONS;
    // Connection Challenge
    public final Property<Boolean> CONNECTION_CHALLENGE_ENABLED;
    /**
     * Empty challenges are accepted by default; the timestamp difference ranges over 30 seconds to
     * 30 minutes with a default of 5, and the lock wait over 1 to 30 seconds with a default of 5.
     */
    public final Property<Boolean> CONNECTION_CHALLENGE_ACCEPT_EMPTY;
    public final Property<Duration> CONNECTION_CHALLENGE_MAX_TIMESTAMP_DIFF;
    public final Property<Duration> CONNECTION_CHALLENGE_MAX_LOCK_WAIT;

    /**
     * Short duration ranges over 30 seconds to 30 minutes with a default of 1 minute; the default
     * duration ranges over 1 minute to 1 day with a default of 30 minutes.
     */
    public final Property<Duration> BROWSER_CACHE_SHORT_DURATION;
    public final Property<Duration> BROWSER_CACHE_DEFAULT_DURATION;

    public final Property<Boolean> SENTRY_REQUEST_REPLY_TIMEOUT_REPORT;
    /**
     * Both ignore lists are split from one raw string on "~" by splitString and default to an
     * empty list.
     */
    public final Property<List<String>> SENTRY_ALERTS_LOG_MESSAGES_TO_IGNORE;
    public final Property<List<String>> SENTRY_ALERTS_LOGGERS_TO_IGNORE;

    /**
     * Binds every field in one pass without calling get() on any handle; arguments passed to
     * orElse are evaluated now, once, including the system properties and processor counts used
     * below.
     */
    public ApplicationProperties(DynamicPropertyFactory pf) {
        // Rejects a null factory with NullPointerException before any binding, so every later pf
        // call can assume a factory.
        this.pf = Objects.requireNonNull( pf );

        // The fallback is the JVM's user.name system property as it stands at construction; a
        // later change to that system property is not seen.
        CLOUD_APP_ID = pf.get( "cloud.application.app-id", String.class ).orElse( System.getProperty( "user.name" ) );
        CLOUD_APP_INSTANCE_INDEX = pf.get( "cloud.application.instance_index", String.class ).orElse( "0" );
        CLOUD_APP_NAME = pf.get( "cloud.application.name", String.class );
        CLOUD_APP_SPACE_NAME = pf.get( "cloud.application.space_name", String.class );
        CLOUD_APP_HOST = pf.get( "cloud.application.host", String.class ).orElse( "localhost" );
        CLOUD_APP_PORT = pf.get( "cloud.application.port", int.class ).orElse( PRIMARY_PORT );
        CLOUD_APP_SECONDARY_PORT = pf.get( "cloud.application.secondary-port", int.class ).orElse( SECONDARY_PORT );
        CLOUD_APP_TERTIARY_PORT = pf.get( "cloud.application.tertiary-port", int.class ).orElse( TERTIARY_PORT );
        APP_DEV_MODE = pf.get( "app.dev.mode", boolean.class ).orElse( true );

        APP_BLOCKHOUND_ENABLED = pf.get( "app.blockhound.enabled", boolean.class ).orElse( false );
        APP_DNS_QUERY = pf.get( "app.dns.query", String.class );
        // rangeValue takes the key, a default and a closed Guava Range; here the default of 1
        // second sits on the lower bound.
        APP_BACKOFF_RETRY_FIRST = pf.rangeValue( "app.backoff-retry.first", Duration.ofSeconds( 1 ), Range.closed( Duration.ofSeconds( 1 ), Duration.ofMinutes( 1 ) ) );
        APP_BACKOFF_RETRY_MAX = pf.rangeValue( "app.backoff-retry.max", Duration.ofMinutes( 1 ), Range.closed( Duration.ofSeconds( 15 ), Duration.ofMinutes( 15 ) ) );
        APP_BACKOFF_RETRY_NUM = pf.get( "app.backoff-retry.num", int.class ).orElse( 10 );
        APP_SENTRY_ENABLED = pf.get( "app.sentry.enabled", boolean.class ).orElse( true );
        APP_USE_SELF_SIGNED_CERTIFICATE = pf.get( "app.use.self-signed-certificate", boolean.class ).orElse( false );
        APP_LOGGING_RESET_TO = pf.get( "app.logging.reset-to", String.class );
        APP_LOGGING_DRY_RUN = pf.get( "app.logging.dry-run", boolean.class ).orElse( false );
        APP_METRICS_DRY_RUN = pf.get( "app.metrics.dry-run", boolean.class ).orElse( false );
        APP_METRICS_ELK_REPORTER_ENABLED = pf.get( "app.metrics.elk-reporter.enabled", boolean.class ).orElse( false );
        APP_METRICS_INFLUX_REPORTER_ENABLED = pf.get( "app.metrics.influx-reporter.enabled", boolean.class ).orElse( true );
        APP_METRICS_PROMETHEUS_REPORTER_ENABLED = pf.get( "app.metrics.prometheus-reporter.enabled", boolean.class ).orElse( true );
        APP_ALERTS_DRY_RUN = pf.get( "app.alerts.dry-run", boolean.class ).orElse( false );

        APP_EXTERNAL_IP = pf.get( "app.external.ip", String.class );
        APP_JMX_DOMAIN = pf.get( "app.jmx.domain", String.class ).orElse( "metrics" );
        APP_DB_MIGRATION_ENABLED = pf.get( "app.db-migration.enabled", boolean.class ).orElse( true );
        APP_DB_MIGRATION_BASELINE_VERSION = pf.get( "app.db-migration.baseline-version", String.class );
        APP_DB_MIGRATION_BASELINE = pf.get( "app.db-migration.baseline", boolean.class ).orElse( false );
        APP_DB_MIGRATION_PATH = pf.get( "app.db-migration.path", String.class ).orElse( "db/sql-migration" );
        APP_PLATFORM_MIN_SIZE = pf.get( "app.platform.min-size", int.class ).orElse( 0 );
        APP_PLATFORM_MAX_SIZE = pf.get( "app.platform.max-size", int.class ).orElse( 1024 );
        APP_PLATFORM_MAX_IDLE = pf.rangeValue( "app.platform.max-idle", Duration.ofSeconds( 1 ), Range.closed( Duration.ofSeconds( 1 ), Duration.ofHours( 1 ) ) );
        // Defaults to 30 seconds within 1 second to 2 minutes.
        APP_PLATFORM_GRACEFUL_SHUTDOWN_TIMEOUT = pf.rangeValue(
                "app.platform.graceful-shutdown-timeout",
                Duration.ofSeconds( 30 ),
                Range.closed( Duration.ofSeconds( 1 ), Duration.ofMinutes( 2 ) ) );
        APP_TIMER_INTERVAL = pf.rangeValue(
                "app.timer.interval",
                Duration.ofMinutes( 1 ),
                Range.closed( Duration.ofSeconds( 1 ), Duration.ofMinutes( 1 ) ) );
        APP_METRICS_BULK_SIZE = pf.get( "app.metrics.bulk-size", int.class ).orElse( 1024 );
        APP_HEAP_DUMP_ON_OOM_ENABLED = pf.get( "app.heap-dump-on-oom.enabled", boolean.class ).orElse( true );
        // The fallback directory is the java.io.tmpdir system property captured at construction.
        APP_HEAP_DUMP_DIR = pf.get( "app.heap-dump.dir", String.class ).orElse( System.getProperty( "java.io.tmpdir" ) );
        APP_WAIT_FOR_HEALTHCHECKS_INTERVAL = pf.rangeValue(
                "app.wait-for-healthchecks.interval",
                Duration.ofSeconds( 1 ),
                Range.closed( Duration.ofSeconds( 1 ), Duration.ofMinutes( 1 ) ) );
        APP_WAIT_FOR_HEALTHCHECKS_ENABLED = pf.get( "app.wait-for-healthchecks.enabled", boolean.class ).orElse( false );
        APP_WAIT_FOR_HEALTHCHECKS_TIMEOUT = pf.rangeValue(
                "app.wait-for-healthchecks.timeout",
                Duration.ofSeconds( 60 ),
                Range.closed( Duration.ofSeconds( 15 ), Duration.ofMinutes( 5 ) ) );
        APP_DATA_START_CLEAN = pf.get( "app.data.start-clean", boolean.class ).orElse( false );
        APP_SHUTDOWN_HOOK_ENABLED = pf.get( "app.shutdown-hook.enabled", boolean.class ).orElse( true );
        APP_CLEAR_CONFIG_AT_SHUTDOWN_ENABLED = pf.get( "app.clear-config-at-shutdown.enabled", boolean.class ).orElse( false );
        APP_CFG_DYNAMIC_POLLING_ENABLED = pf.get( "app.cfg-dynamic-polling.enabled", boolean.class ).orElse( true );
        DYNAMIC_PROPERTY_KEYS = pf.listOfStrings( "dynamic-property-keys" ).orElse( List.of() );

        API_RATE_LIMIT_OUTGOING_DEFAULT_PERIOD = pf.get( "api.rate.limit.outgoing-default.period", Duration.class ).orElse( Duration.ofSeconds( 30 ) );
        API_RATE_LIMIT_OUTGOING_DEFAULT_COUNT = pf.get( "api.rate.limit.outgoing-default.count", int.class ).orElse( 3000 );
        API_RATE_LIMIT_OUTGOING_DEFAULT_TIMEOUT = pf.get( "api.rate.limit.outgoing-default.timeout", Duration.class ).orElse( Duration.ofSeconds( 2 ) );

        // Tcp
        TCP_REUSE_ADDRESS = pf.get( "tcp.reuse-address", boolean.class ).orElse( true );
        TCP_NO_DELAY = pf.get( "tcp.no-delay", boolean.class ).orElse( true );
        TCP_KEEP_ALIVE = pf.get( "tcp.keep-alive", boolean.class ).orElse( true );
        // Ranges over 0 to 15 minutes with a default of 1 minute.
        TCP_KEEP_ALIVE_TIMEOUT = pf.rangeValue( "tcp.keep-alive.timeout", Duration.ofMinutes( 1 ), Range.closed( Duration.ofSeconds( 0 ), Duration.ofMinutes( 15 ) ) );
        TCP_CONNECTION_TIMEOUT = pf.rangeValue( "tcp.connection.timeout", Duration.ofSeconds( 15 ), Range.closed( Duration.ofSeconds( 0 ), Duration.ofMinutes( 1 ) ) );
        TCP_CONNECTION_VALIDATE_AFTER_INACTIVITY_TIMEOUT = pf.rangeValue(
                "tcp.connection.validate-after-inactivity.timeout",
                Duration.ofSeconds( 0 ),
                Range.closed( Duration.ofSeconds( 0 ), Duration.ofMinutes( 1 ) ) );
        TCP_CONNECTION_EVICT_IDLE_TIMEOUT = pf.rangeValue( "tcp.connection.evict-idle.timeout", Duration.ofSeconds( 0 ), Range.closed( Duration.ofSeconds( 0 ), Duration.ofMinutes( 1 ) ) );

        TCP_CONNECTION_CLOSE_IDLE_IMMEDIATELY = pf.get( "tcp.connection.close-idle-immediately", boolean.class ).orElse( false );
        TCP_SOCKET_TIMEOUT = pf.rangeValue( "tcp.socket.timeout", Duration.ofSeconds( 60 ), Range.closed( Duration.ofSeconds( 1 ), Duration.ofMinutes( 1 ) ) );
        TCP_SOCKET_BACKLOG = pf.get( "tcp.socket.backlog", int.class ).orElse( 1024 );

        CACHE_ENABLED = pf.get( "cache.enabled", boolean.class ).orElse( true );
        CACHE_METRICS_REPORT_INTERVAL = pf.get( "cache.metrics.report-interval", Duration.class ).orElse( Duration.ofMinutes( 1 ) );
        CACHE_RING_BUFFER_SIZE = pf.get( "cache.ring-buffer.size", Integer.class ).orElse( 4096 );
        CACHE_BROADCAST_WORKERS = pf.get( "cache.broadcast.workers", Integer.class ).orElse( Runtime.getRuntime().availableProcessors() );
        CACHE_DEFAULT_MAX_TTL = pf.get( "cache.default.max-ttl", Duration.class ).orElse( Duration.ofMinutes( 5 ) );
        CACHE_DEFAULT_MAX_IDLE = pf.get( "cache.default.max-idle", Duration.class ).orElse( Duration.ofMinutes( 1 ) );
        CACHE_DEFAULT_MAX_SIZE = pf.get( "cache.default.max-size", int.class ).orElse( 16384 );
        CACHE_PLATFORM_POOL_SIZE = pf.get( "cache.platform.pool-size", int.class ).orElse( 32 );
        NETTY_ACCEPTOR_POOL_SIZE = pf.get( "netty.acceptor-pool.size", int.class ).orElse( Runtime.getRuntime().availableProcessors() );
        NETTY_WORKER_POOL_SIZE = pf.get( "netty.worker-pool.size", int.class ).orElse( 64 );
        NETTY_VERSION_SEND_HTTP_HEADER = pf.get( "netty.version.send-http-header", boolean.class ).orElse( false );
        NETTY_VERSION_HTTP_HEADER_NAME = pf.get( "netty.version.http-header-name", String.class ).orElse( "X-Netty-Version" );

        JETTY_POOL_MIN_SIZE = pf.get( "jetty.pool.min-size", int.class ).orElse( 32 );
        JETTY_POOL_MAX_SIZE = pf.get( "jetty.pool.max-size", int.class ).orElse( 64 );
        JETTY_POOL_QUEUE_MAX_SIZE = pf.get( "jetty.pool.queue-max-size", int.class ).orElse( 16384 );
        JETTY_POOL_MAX_IDLE = pf.get( "jetty.pool.max-idle", Duration.class ).orElse( Duration.ofMinutes( 1 ) );
        JETTY_HTTP_SEND_DATE_HEADER = pf.get( "jetty.http.send-date-header", boolean.class ).orElse( true );
        JETTY_GZIP_ENABLED = pf.get( "jetty.gzip.enabled", boolean.class ).orElse( true );

        CORS_ALLOWED_ORIGINS = pf.listOfStrings( "cors.allowed-origins" );
        // The default is a new mutable ArrayList created for each instance, as are the other
        // Lists.newArrayList defaults.
        CORS_ALLOWED_HEADERS = pf.listOfStrings( "cors.allowed-headers" ).orElse(
                Lists.newArrayList(
                        "access-control-allow-origin",
                        "content-type",
                        "sentry-trace",
                        "x-user-agent",
                        "x-platform",
                        "x-trace-id",
                        "x-message-id",
                        "x-chk",
                        "x-timestamp",
                        "x-site-verify",
                        "x-site-ot-verify",
                        "x-nonce",
                        "x-cf-chk",
                        "x-payload-var",
                        "x-visitor-info" ) );
        CORS_ALLOWED_METHODS = pf.listOfStrings( "cors.allowed-methods" ).orElse( Lists.newArrayList( "GET", "POST", "DELETE", "PUT", "PATCH" ) );
        CORS_EXPOSED_HEADERS = pf.listOfStrings( "cors.exposed-headers" ).orElse( Lists.newArrayList( "X-Reason,X-Status,X-Status-Text,X-Trace-Id,X-Payload-Var" ) );
        CORS_ALLOW_CREDENTIALS = pf.get( "cors.allow-credentials", boolean.class ).orElse( true );
        CORS_MAX_AGE = pf.rangeValue( "cors.max-age", Duration.ofMinutes( 1 ), Range.closed( Duration.ofSeconds( 15 ), Duration.ofDays( 1 ) ) );
        CORS_MATCH_ORIGINS_BY_PATTERN = pf.get( "cors.match-origins-by-pattern", boolean.class ).orElse( false );

        JDBC_DEFAULT_INSTANCE_REGISTER = pf.get( "jdbc.default-instance.register", boolean.class ).orElse( false );
        JDBC_PERSIST_BATCH_SIZE = pf.get( "jdbc.persist-batch.size", int.class ).orElse( 100 );
        JDBC_QUERY_BATCH_SIZE = pf.get( "jdbc.query-batch.size", int.class ).orElse( 250 );
        JDBC_LAZY_BATCH_SIZE = pf.get( "jdbc.lazy-batch.size", int.class ).orElse( 100 );
        JDBC_LAZY_SEQUENCE_BATCH_SIZE = pf.get( "jdbc.lazy-sequence-batch.size", int.class ).orElse( 100 );
        JDBC_POOL_MIN_SIZE = pf.get( "jdbc.pool.min-size", int.class ).orElse( 1 );
        JDBC_POOL_MAX_SIZE = pf.get( "jdbc.pool.max-size", int.class ).orElse( 10 );
        JDBC_READ_ONLY_POOL_MIN_SIZE = pf.get( "jdbc.read-only-pool.min-size", int.class ).orElse( 1 );
        JDBC_READ_ONLY_POOL_MAX_SIZE = pf.get( "jdbc.read-only-pool.max-size", int.class ).orElse( 5 );
        JDBC_CONNECTION_TIMEOUT = pf.rangeValue( "jdbc.connection.timeout", Duration.ofSeconds( 30 ), Range.closed( Duration.ofSeconds( 15 ), Duration.ofMinutes( 1 ) ) );
        // Duration.ZERO is the lower bound of this range, so zero is an accepted value.
        JDBC_LEAK_DETECTION_TIMEOUT = pf.rangeValue( "jdbc.leak-detection.timeout", Duration.ofSeconds( 5 ), Range.closed( Duration.ZERO, Duration.ofMinutes( 30 ) ) );
        JDBC_SLOW_QUERY_LOGGER_ENABLE = pf.get( "jdbc.slow-query-logger.enable", Boolean.class ).orElse( false );
        JDBC_SLOW_QUERY_LOGGER_MILLIS = pf.get( "jdbc.slow-query-logger.millis", Integer.class ).orElse( 1000 );

        ZOOKEEPER_SESSION_TIMEOUT = pf.rangeValue( "zookeeper.session.timeout", Duration.ofSeconds( 30 ), Range.closed( Duration.ofSeconds( 10 ), Duration.ofMinutes( 1 ) ) );

        KAFKA_MAX_BLOCK = pf.rangeValue( "kafka.max-block", Duration.ofSeconds( 30 ), Range.closed( Duration.ofSeconds( 15 ), Duration.ofMinutes( 1 ) ) );
        KAFKA_IDEMPOTENCE_ENABLE = pf.get( "kafka.idempotence.enable", boolean.class ).orElse( true );
        KAFKA_ACKS = pf.get( "kafka.acks", String.class ).orElse( "all" );
        KAFKA_COMPRESSION_TYPE = pf.get( "kafka.compression.type", String.class ).orElse( "none" );
        KAFKA_RECORD_MAX_REQUEST_SIZE = pf.get( "kafka.record.max-request-size", int.class ).orElse( 4194304 );

        KAFKA_AUTO_OFFSET_RESET = pf.get( "kafka.auto.offset.reset", String.class );
        KAFKA_HEARTBEAT_INTERVAL = pf.rangeValue( "kafka.heartbeat.interval", Duration.ofSeconds( 5 ), Range.closed( Duration.ofSeconds( 1 ), Duration.ofSeconds( 15 ) ) );
        KAFKA_SESSION_TIMEOUT = pf.rangeValue( "kafka.session.timeout", Duration.ofSeconds( 30 ), Range.closed( Duration.ofSeconds( 15 ), Duration.ofMinutes( 1 ) ) );
        KAFKA_POLL_MAX_INTERVAL = pf.rangeValue( "kafka.poll.max-interval", Duration.ofMinutes( 10 ), Range.closed( Duration.ofSeconds( 15 ), Duration.ofMinutes( 30 ) ) );
        KAFKA_POLL_MAX_RECORDS = pf.get( "kafka.poll.max-records", int.class ).orElse( 256 );
        KAFKA_MIN_WORKERS = pf.get( "kafka.min-workers", int.class ).orElse( 0 );
        KAFKA_MAX_WORKERS = pf.get( "kafka.max-workers", int.class ).orElse( 256 );
        KAFKA_MAX_POLL_CONCURRENCY = pf.get( "kafka.max-poll-concurrency", int.class ).orElse( 2 );
        KAFKA_NACK_ON_QUEUE_FULL = pf.get( "kafka.nack.on-queue-full", boolean.class ).orElse( false );
        KAFKA_SYSTEM_EXIT_ON_QUEUE_FULL = pf.get( "kafka.system-exit.on-queue-full", boolean.class ).orElse( true );
        KAFKA_SYSTEM_EXIT_CODE = pf.get( "kafka.system-exit.code", int.class ).orElse( -1 );
        KAFKA_SYSTEM_EXIT_DELAY = pf.rangeValue( "kafka.system-exit.delay", Duration.ofSeconds( 5 ), Range.closed( Duration.ofSeconds( 1 ), Duration.ofMinutes( 1 ) ) );
        BATCH_COMPLETION_TIMEOUT = pf.rangeValue( "batch.completion.timeout", Duration.ofMinutes( 2 ), Range.closed( Duration.ofSeconds( 30 ), Duration.ofMinutes( 5 ) ) );
        KAFKA_SPRING_BACK_OFF_ENABLED = pf.get( "kafka.spring-back-off.enabled", boolean.class ).orElse( false );
        KAFKA_NACK_POLL_INTERVAL = pf.get( "kafka.nack-poll-interval", Duration.class ).orElse( Duration.ofMinutes( 10 ) );
        KAFKA_MIGRATION_ENABLED = pf.get( "kafka.migration.enabled", boolean.class ).orElse( true );
        KAFKA_SINK_DEAD_LETTER_ENABLED = pf.getScoped( "kafka.sink-dead-letter.enabled", boolean.class, true );

        GRPC_MIN_WORKERS = pf.get( "grpc.min-workers", int.class ).orElse( 1 );
        GRPC_MAX_WORKERS = pf.get( "grpc.max-workers", int.class ).orElse( 1024 );

        QUARTZ_SCHEDULER_ID = pf.get( "quartz.scheduler.id", String.class ).orElse( "AUTO" );
        QUARTZ_WORKER_POOL_COUNT = pf.get( "quartz.worker-pool.count", Integer.class ).orElse( 10 );
        QUARTZ_JOBSTORE_TABLE_PREFIX = pf.get( "quartz.jobstore.table-prefix", String.class ).orElse( "qrtz_" );
        QUARTZ_JOBSTORE_USE_PROPS = pf.get( "quartz.jobstore.use-props", Boolean.class ).orElse( false );
        QUARTZ_JOBSTORE_ACQUIRE_TRIGGERS_WITHIN_LOCK = pf.get( "quartz.jobstore.acquire-triggers-within-lock", Boolean.class ).orElse( false );
        QUARTZ_JOBSTORE_IS_CLUSTERED = pf.get( "quartz.jobstore.is-clustered", Boolean.class ).orElse( false );
        QUARTZ_CONNECTION_POOL_MIN = pf.get( "quartz.connection-pool.min", Integer.class ).orElse( 1 );
        QUARTZ_CONNECTION_POOL_MAX = pf.get( "quartz.connection-pool.max", Integer.class ).orElse( 5 );
        QUARTZ_INSTANCE_ID = pf.get( "quartz.instance.id", String.class );
        // Bound without orElse, so this boolean has no default here, unlike the surrounding Quartz
        // flags.
        QUARTZ_SHUTDOWN_WAIT_FOR_JOBS_COMPLETION = pf.get( "quartz.shutdown.wait-for-jobs-completion", boolean.class );
        QUARTZ_ENFORCE_DISABLED_JOBS_ENABLED = pf.get( "quartz.enforce-disabled-jobs.enabled", boolean.class ).orElse( true );
        QUARTZ_AUTO_REMOVE_JOBS_WITH_MISSING_CLASSES_ENABLED = pf.get( "quartz.auto-remove-jobs-with-missing-classes.enabled", boolean.class ).orElse( false );

        IP_RATE_LIMITER_ENABLED = pf.get( "ip.rate-limiter.enabled", boolean.class ).orElse( true );
        IP_RATE_LIMITER_WHITELIST = pf.get( "ip.rate-limiter.whitelist", String.class );
        IP_RATE_LIMITER_PERIOD = pf.get( "ip.rate-limiter.period", Duration.class ).orElse( Duration.ofMinutes( 1 ) );
        IP_RATE_LIMITER_COOLDOWN_PERIOD = pf.get( "ip.rate-limiter.cooldown-period", Duration.class ).orElse( Duration.ofMinutes( 30 ) );
        IP_RATE_LIMITER_COUNT = pf.get( "ip.rate-limiter.count", int.class ).orElse( 15 );

        API_RATE_LIMIT_ENABLED = pf.get( "api.rate.limit.enabled", boolean.class ).orElse( true );
        API_RATE_LIMIT_PERIOD = pf.get( "api.rate.limit.period", Duration.class ).orElse( Duration.ofMinutes( 1 ) );
        API_RATE_LIMIT_COUNT = pf.get( "api.rate.limit.count", int.class ).orElse( 6000 );
        API_RATE_LIMIT_TIMEOUT = pf.get( "api.rate.limit.timeout", Duration.class ).orElse( Duration.ZERO );

        API_RECAPTCHA_BYPASS_ENABLED = pf.get( "api.recaptcha.bypass.enabled", boolean.class ).orElse( false );
        API_RECAPTCHA_BYPASS_PARAM = pf.get( "api.recaptcha.bypass.param", String.class ).orElse( "bypass-recaptcha" );

        CONNECTION_PUBLIC_DOMAINS = pf.get( "connection.public.domains", String.class );
        CONNECTION_SITE_VERIFICATION_REPORT_TO_SENTRY = pf.get( "connection.site-verification.report-to-sentry", boolean.class ).orElse( false );
        CONNECTION_SITE_VERIFICATION_HEADER_MAX_LENGTH = pf.get( "connection.site-verification-header.max-length", int.class ).orElse( 4096 );
        CONNECTION_SITE_VERIFICATION_UNIQUE_IPS_MAX = pf.get( "connection.site-verification.unique-ips-max", int.class ).orElse( 2 );
        CONNECTION_SITE_VERIFICATION_UNIQUE_REQUESTS_PER_PATH_MAX = pf.get( "connection.site-verification.unique-requests-per-path-max", int.class ).orElse( 60 );
        CONNECTION_SITE_VERIFICATION_PROPAGATE_IO_EXCEPTIONS = pf.get( "connection.site-verification.propagate-io-exceptions", boolean.class ).orElse( false );
        CONNECTION_USER_AGENT_WHITELIST = pf.get( "connection.user-agent.whitelist", String.class );
        CONNECTION_CLIENT_CERT_SHA256_WHITELIST = pf.get( "connection.client-cert.sha256-whitelist", String.class );
        CONNECTION_CHALLENGE_ENABLED = pf.get( "connection.challenge.enabled", boolean.class ).orElse( true );
        CONNECTION_CHALLENGE_ACCEPT_EMPTY = pf.get( "connection.challenge.accept-empty", boolean.class ).orElse( true );
        CONNECTION_CHALLENGE_MAX_TIMESTAMP_DIFF = pf.rangeValue( "connection.challenge.max-timestamp-diff", Duration.ofMinutes( 5 ), Range.closed( Duration.ofSeconds( 30 ), Duration.ofMinutes( 30 ) ) );
        CONNECTION_CHALLENGE_MAX_LOCK_WAIT = pf.rangeValue( "connection.challenge.max-lock-wait", Duration.ofSeconds( 5 ), Range.closed( Duration.ofSeconds( 1 ), Duration.ofSeconds( 30 ) ) );

        HTTP_POOL_MAX_PER_ROUTE = pf.get( "http.pool.max-per-route", int.class ).orElse( 32 );
        HTTP_POOL_MAX_SIZE = pf.get( "http.pool.max-size", int.class ).orElse( 256 );
        HTTP_METRICS_LATENCY_KEY = pf.get( "http.metrics.latency-key", String.class ).orElse( "server-latency" );
        HTTP_RATE_BARRIER_ACCEPTED_KEY = pf.get( "http.rate-barrier.accepted-key", String.class ).orElse( "http.rate-barrier.accepted" );
        HTTP_RATE_BARRIER_DEBOUNCED_KEY = pf.get( "http.rate-barrier.debounced-key", String.class ).orElse( "http.rate-barrier.debounced" );
        HTTP_RETRY_REQUEST_ENABLED = pf.get( "http.retry-request.enabled", boolean.class ).orElse( false );
        HTTP_RETRY_REQUEST_COUNT = pf.get( "http.retry-request.count", int.class ).orElse( 3 );
        HTTP_RETRY_ALREADY_SENT_REQUEST_ENABLED = pf.get( "http.retry-already-sent-request.enabled", boolean.class ).orElse( false );
        HTTP_HEADERS_TO_MASK = pf.listOfStrings( "http.headers.to-mask" ).orElse( Lists.newArrayList( "Authorization", "X-Api-Key" ) );
        HTTP_COOKIES_TO_MASK = pf.listOfStrings( "http.cookies.to-mask" );
        HTTP_QUERY_PARAMS_TO_MASK = pf.listOfStrings( "http.query-params.to-mask" ).orElse( Lists.newArrayList( "password" ) );
        HTTP_METRICS_INBOUND_PATH_MASK = pf.listOfPatterns( "http.metrics.inbound-path-mask" );
        HTTP_METRICS_OUTBOUND_PATH_MASK = pf.listOfPatterns( "http.metrics.outbound-path-mask" );
        HTTP_PROXY = pf.get( "http.proxy", String.class );
        HTTP_REQUEST_TO_PROXY_PATTERNS = pf.listOfPatterns( "http.request-to-proxy.patterns" );

        HTTP_REQUEST_ENCRYPTION_ENABLED = pf.get( "http.request-encryption.enabled", boolean.class ).orElse( true );
        HTTP_INITIAL_LINE_MAX_SIZE = pf.get( "http.initial-line.max-size", int.class ).orElse( 4096 );
        HTTP_REQUEST_MAX_SIZE = pf.get( "http.request.max-size", int.class ).orElse( 131072 );
        HTTP_CHUNK_MAX_SIZE = pf.get( "http.chunk.max-size", int.class ).orElse( 8192 );
        HTTP_HEADER_MAX_SIZE = pf.get( "http.header.max-size", int.class ).orElse( 8192 );

        MOCK_HTTP_PROXY = pf.get( "mock.http.proxy", String.class );
        MOCK_HTTP_REQUEST_TO_PROXY_PATTERNS = pf.listOfPatterns( "mock.http.request-to-proxy.patterns" );

        SKIP_PAYLOAD_CHECKSUM_CHECK = pf.get( "skip-payload-checksum-check", boolean.class ).orElse( false );

        SPANNER_INSTANCE_NAME = pf.get( "spanner.instance.name", String.class );
        SPANNER_DATABASE_NAME = pf.get( "spanner.database.name", String.class );
        SPANNER_PROJECT_ID = pf.get( "spanner.project.id", String.class );
        SPANNER_DATABASE_PORT = pf.get( "spanner.database.port", Integer.class );
        FLYWAY_MIGRATION_RUN_ON_START = pf.get( "flyway.migration.run-on-start", boolean.class ).orElse( false );
        FLYWAY_MIGRATION_USE_AUTOCONFIG_EMULATOR = pf.get( "flyway.migration.use-autoconfig-emulator", boolean.class ).orElse( false );

        PUBSUB_MESSAGE_ORDERING_ENABLED = pf.get( "pubsub.message-ordering.enabled", boolean.class ).orElse( true );
        PUBSUB_SUBSCRIPTION_EXACTLY_ONCE_DELIVERY_ENABLED = pf.get( "pubsub.subscription.exactly-once-delivery.enabled", boolean.class ).orElse( false );
        PUBSUB_SUBSCRIPTION_RETAIN_ACKED_MESSAGES = pf.get( "pubsub.subscription.retain-acked-messages", boolean.class ).orElse( false );
        PUBSUB_NETWORK_TRIP_ALERT_THRESHOLD = pf.get( "pubsub.network-trip.alert.threshold", Duration.class ).orElse( Duration.ofSeconds( 1 ) );

        PUBSUB_SUBSCRIPTION_MESSAGE_RETENTION_DURATION = pf.get( "pubsub.subscription.message-retention-duration", Duration.class ).orElse( Duration.ofMinutes( 30 ) );
        PUBSUB_DEADLETTER_DELIVERY_ATTEMPT_MAX = pf.get( "pubsub.deadletter.delivery-attempt-max", int.class ).orElse( 5 );
        PUBSUB_SUBSCRIPTION_RETRY_BACKOFF_MIN = pf.rangeValue( "pubsub.subscription.retry-backoff-min", Duration.ofSeconds( 10 ), Range.closed( Duration.ofSeconds( 0 ), Duration.ofSeconds( 600 ) ) );
        PUBSUB_SUBSCRIPTION_RETRY_BACKOFF_MAX = pf.rangeValue( "pubsub.subscription.retry-backoff-max", Duration.ofSeconds( 600 ), Range.closed( Duration.ofSeconds( 0 ), Duration.ofSeconds( 600 ) ) );

        SENTRY_REQUEST_REPLY_TIMEOUT_REPORT = pf.get( "sentry.request-reply-timeout.report", boolean.class ).orElse( true );
        // asType converts the raw string with splitString using "~" as separator, and its default
        // "" becomes an empty list; for example "a~b" becomes [a, b].
        SENTRY_ALERTS_LOG_MESSAGES_TO_IGNORE = pf.getProperty( "sentry.alerts.log.messages.to.ignore" ).asType( s -> splitString( s, "~" ), "" );
        SENTRY_ALERTS_LOGGERS_TO_IGNORE = pf.getProperty( "sentry.alerts.loggers.to.ignore" ).asType( s -> splitString( s, "~" ), "" );

        BROWSER_CACHE_SHORT_DURATION = pf.rangeValue( "browser.cache.short-duration", Duration.ofMinutes( 1 ), Range.closed( Duration.ofSeconds( 30 ), Duration.ofMinutes( 30 ) ) );
        BROWSER_CACHE_DEFAULT_DURATION = pf.rangeValue( "browser.cache.default-duration", Duration.ofMinutes( 30 ), Range.closed( Duration.ofMinutes( 1 ), Duration.ofDays( 1 ) ) );
    }

    @Override
    public boolean isDevMode() {
        // Reads the current value on each call, so it follows dynamic updates, and with no key set
        // the orElse(true) binding makes it return true.
        return APP_DEV_MODE.get();
    }

    @Override
    public DynamicPropertyFactory factory() {
        // Returns the same factory passed to the constructor, not a copy.
        return pf;
    }

    @Override
    public ApplicationConfig cfg() {
        // Narrows the interface default's result to ApplicationConfig; if that default returns
        // another implementation, the cast throws ClassCastException at this call.
        return (ApplicationConfig) TypedPropertyFactory.super.cfg();
    }

    /**
     * The configured value is read on every call, so setting app.external.ip later takes effect at
     * once; if the key is cleared after the lookup has run, the cached lookup result is returned.
     */
    @Override
    public String externalIp() {
        // A configured value takes precedence, and the memoized network lookup runs only when
        // app.external.ip is not set.
        return Optional.ofNullable( APP_EXTERNAL_IP.get() ).orElseGet( ipSupplier );
    }

    /**
     * Builds a fresh Reactor Retry spec from the three backoff properties as they stand at this
     * call; specs already handed out keep the values they were built with. Delays grow
     * exponentially from the first backoff, are capped at the max and get Reactor's default
     * jitter; with defaults of 10 retries, 1 second and 1 minute, the delays before jitter are 1,
     * 2, 4, 8, 16 and 32 seconds, then 60 seconds for the last four.
     */
    @Override
    public Retry retry(Scheduler scheduler) {
        int numRetries = APP_BACKOFF_RETRY_NUM.get();
        Duration firstBackoff = APP_BACKOFF_RETRY_FIRST.get();
        Duration maxBackoff = APP_BACKOFF_RETRY_MAX.get();
        // Delays are timed on the caller's scheduler rather than a default one.
        return Retry.backoff( numRetries, firstBackoff ).maxBackoff( maxBackoff ).scheduler( scheduler );
    }

    /**
     * Splits on commas and compiles each piece as a regular expression. An empty string gives an
     * empty list, and if any piece fails to compile the whole result is an empty list, so one bad
     * pattern discards the valid ones too. Pieces are not trimmed, so "a, b" compiles " b" with
     * its leading space. A null argument throws NullPointerException inside the try and is handled
     * the same way.
     */
    protected List<Pattern> parsePatterns(String patterns) {
        try {
            // The empty case returns the immutable Collections.emptyList, while Collectors.toList
            // gives no guarantee about mutability.
            return patterns.isEmpty() ? Collections.emptyList() : Arrays.stream( patterns.split( "," ) )
                .map( Pattern::compile )
                .collect( Collectors.toList() );
        }
        catch (Exception e) {
            // Passing e after the single placeholder makes SLF4J log its stack trace along with
            // the input.
            log.error( "Error on patter init {}", patterns, e );
            return Collections.emptyList();
        }
    }

    /**
     * Splits value on separator, which String.split treats as a regular expression, so a separator
     * such as "." or "|" would need escaping, while "~" has no special meaning. Empty or
     * whitespace-only input gives an empty list; trimming is used only for that test, so elements
     * keep their surrounding spaces, and split drops trailing empty pieces, so "a~b~" gives [a,
     * b].
     */
    protected List<String> splitString(String value, String separator) {
        try {
            // Arrays.asList returns a fixed-size list backed by the split array, so adding to it
            // throws UnsupportedOperationException.
            return value.trim().isEmpty() ? Collections.emptyList() : Arrays.asList( value.split( separator ) );
        }
        catch (Exception e) {
            // Unlike parsePatterns, the exception is not passed to the logger, so only the message
            // and input are logged; a null value ends up here through the NullPointerException
            // from trim().
            log.error( "Error on string list parse {}", value );
            return Collections.emptyList();
        }
    }

    // resolves the public IP once, falling back to the local host address
    protected final Supplier<String> ipSupplier = Suppliers.memoize( new Supplier<>() {
        // Guava's memoize is thread-safe and caches only a value that get() returns; if get()
        // throws, nothing is cached and the next externalIp call runs it again. The field
        // initializer runs before the constructor body, but the TCP timeout fields are
        // dereferenced only here, on the first get(), which the constructor never triggers.
        @Override
        public String get() {
            while (true) {
                try {
                    // Queries a public IP-echo endpoint over HTTPS, whose plain-text body is taken
                    // as this host's public address.
                    URI uri = new URI( "https://checkip.amazonaws.com" );
                    HttpURLConnection con = (HttpURLConnection)uri.toURL().openConnection();
                    con.setRequestMethod( "GET" );
                    // Connect timeout in milliseconds; the declared range tops out at 1 minute,
                    // 60000 ms, far below the int limit the cast needs.
                    con.setConnectTimeout( (int)TCP_CONNECTION_TIMEOUT.get().toMillis() );
                    // Read timeout in milliseconds, 60000 with the default.
                    con.setReadTimeout( (int)TCP_SOCKET_TIMEOUT.get().toMillis() );

                    final StringBuilder b = new StringBuilder();
                    // try-with-resources closes the reader and stream on both success and failure.
                    try (InputStream io = con.getInputStream(); BufferedReader br = new BufferedReader( new InputStreamReader( io ) )) {
                        String output;
                        // readLine strips line terminators and the builder appends lines with no
                        // separator, so a body of one line plus a trailing newline yields that
                        // line alone.
                        while ((output = br.readLine()) != null) {
                            b.append( output );
                        }
                    }

                    // The body is returned as read, without parsing or validation, and becomes the
                    // memoized value.
                    return b.toString();
                }
                catch (Exception err) {
                    // Any failure of the lookup, whether in the URI, connection, timeout or read,
                    // falls back to the local host's address, which is then memoized like a
                    // successful lookup, so the network is not queried again.
                    try {
                        return InetAddress.getLocalHost().getHostAddress();
                    }
                    catch (UnknownHostException nested) {
                        // wrapAndThrow rethrows the checked UnknownHostException wrapped in an
                        // UndeclaredThrowableException, so get() ends with an unchecked exception
                        // and memoize caches nothing.
                        ExceptionUtils.wrapAndThrow( nested );
                    }
                }
            }
        }
    } );
}
