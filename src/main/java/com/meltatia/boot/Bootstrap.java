/*
 * Application bootstrap contract combining cloud service lookup, user-provided service handling
 * and the dev-mode flag with accessors for ports, registries, the tracer, the key store and the
 * start and shutdown lifecycle. Its default methods route every UPS change and service-info lookup
 * to the DynamicCloud returned by cloud(), so an implementer supplies cloud() once and gets those
 * operations for free.
 */
package com.meltatia.boot;

import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.meltatia.ups.UPSs;

import io.github.resilience4j.circuitbreaker.CircuitBreakerRegistry;
import io.github.resilience4j.ratelimiter.RateLimiterRegistry;
import io.github.resilience4j.retry.RetryRegistry;
import io.github.resilience4j.timelimiter.TimeLimiterRegistry;
import io.micrometer.core.instrument.composite.CompositeMeterRegistry;
import io.opentracing.Tracer;

import java.security.KeyStore;

import org.springframework.cloud.DynamicCloud;
import org.springframework.cloud.SmartCloud;
import org.springframework.cloud.service.ServiceInfo;
import org.springframework.context.ConfigurableApplicationContext;

import reactor.core.publisher.Flux;

public interface Bootstrap extends SmartCloud, UPSs, DevMode {
    ConfigurableApplicationContext run(String...args);

    void shutdown() throws Exception;

    String spaceName();

    String appId();

    String release();

    void squashLogging() throws Exception;

    int port();

    int secondaryPort();

    int tertiaryPort();

    void registerHealthCheck(String name, HealthCheck healthCheck);

    /**
     * Target of every default UPS and service-info method below; it is called afresh on each of
     * them.
     */
    DynamicCloud cloud();

    KeyStore keyStore();

    Tracer tracer();

    CompositeMeterRegistry meterRegistry();

    HealthCheckRegistry healthCheckRegistry();

    RetryRegistry retryRegistry();

    RateLimiterRegistry rateLimiterRegistry();

    TimeLimiterRegistry timeLimiterRegistry();

    CircuitBreakerRegistry circuitBreakerRegistry();

    /**
     * Each UPS method delegates straight to cloud(), so cloud() must return a usable instance
     * before any of them runs, or the call fails with a NullPointerException.
     */
    @Override
    default void addUps(final ServiceInfo info) {
        cloud().addUps(info);
    }

    @Override
    default boolean removeUps(final String id) {
        return cloud().removeUps(id);
    }

    @Override
    default boolean removeUps(final ServiceInfo si) {
        return cloud().removeUps(si);
    }

    /**
     * T is unused; the delegate's Flux is typed as ServiceInfo.
     */
    @Override
    default <T extends ServiceInfo> Flux<ServiceInfo> serviceInfoByName(final String ups) {
        return cloud().serviceInfoByName(ups);
    }

    @Override
    default <T extends ServiceInfo> Flux<ServiceInfo> scopedServiceInfoByName(final String scope, final String name) {
        return cloud().scopedServiceInfoByName(scope, name);
    }
}
