/*
 * Declares a cloud connector that is configured through load, publishes maps of ServiceInfo values
 * as a reactive Flux, and can be disposed like any Reactor Disposable.
 */
package org.springframework.cloud;

import com.meltatia.cfg.ApplicationProperties;

import io.github.resilience4j.retry.RetryRegistry;

import java.security.KeyStore;
import java.util.Map;

import org.springframework.cloud.service.ServiceInfo;

import reactor.core.Disposable;
import reactor.core.publisher.Flux;

public interface SmartCloudConnector extends CloudConnector, Disposable  {

	/**
	 * Load takes the application properties, a trust store and a Resilience4j retry registry, and
	 * may throw any checked exception.
	 */
	void load(ApplicationProperties appProperties, KeyStore trustStore, RetryRegistry registry) throws Exception;
	
	Flux<Map<String, ServiceInfo>> asFlux();

}
