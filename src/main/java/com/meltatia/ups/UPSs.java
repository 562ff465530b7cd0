/*
 * Finds Spring Cloud service infos by id, trying ids with scope and environment-stage prefixes
 * before the bare name. It also compares and hashes service infos by content. Each static lookup
 * falls back from the most specific id to the plain name. Each step first tries the stage prefix
 * that EnvUtil gives. The required variants call get() and throw NoSuchElementException when
 * nothing matches.
 */
package com.meltatia.ups;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.common.EnvUtil;

import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.springframework.cloud.Cloud;
import org.springframework.cloud.DynamicCloud;
import org.springframework.cloud.service.BaseServiceInfo;
import org.springframework.cloud.service.ServiceInfo;
import org.springframework.cloud.service.UriBasedServiceInfo;

import reactor.core.publisher.Flux;

public interface UPSs {
	
	String CFG = "cfg";
	String SENTRY = "sentry";
	String ELASTIC_SEARCH = "elastic-search";
	String INFLUX = "influx";
	String JAEGER = "jaeger";
	String ZOOKEEPER = "zookeeper";
	String TEMPORAL = "temporal";
	String MAXMIND = "maxmind";
	String CONFIG_CAT = "config-cat";
	String TURNSTILE = "turnstile";
	String RECAPTCHA = "recaptcha";
	String INVISIBLE_RECAPTCHA = "invisible-recaptcha";
	String REDIS = "redis";
	String DOCUMENTATION = "documentation";
	String KAFKA = "kafka";
	String QUARTZ_APP = "quartz-app";
	String UPS_GCV = "google-application-credentials";
	String POSTGRES_OWNER = "postgres-owner";
	String POSTGRES_APP = "postgres-app";
	String H2_OWNER = "h2-owner";
	String H2_APP = "h2-app";
	String PUBSUB = "pubsub";
	
	<T extends ServiceInfo> Flux<ServiceInfo> serviceInfoByName(String name);
	
	<T extends ServiceInfo> Flux<ServiceInfo> scopedServiceInfoByName(String scope, String name);
	
	/**
	 * With stage "prod" and name "redis", it tries "prod-redis" and then "redis". With no stage,
	 * it tries only "redis".
	 */
	static <T extends ServiceInfo> Optional<T> findServiceInfoByName(DynamicCloud cloud, String name) {
		Optional<String> env = EnvUtil.envStage();
		if (env.isPresent()) { // if 'env' was specified - try to find upsi by it
			String scoped = String.format("%s-%s", env.get(), name);
			return UPSs.<T>findServiceInfo(cloud, scoped).or(() -> UPSs.findServiceInfo(cloud, name));
		} // otherwise simply look by identifier
		return UPSs.findServiceInfo(cloud, name);
	}
	
	/**
	 * Empty trailing scopes are dropped one by one, but empty middle ones stay. Then the longest
	 * prefix comes first. Scopes ["EU","West"] with name "redis" try "eu-west-redis", then
	 * "eu-redis", then "redis". Only the joined scopes are lowercased, not the name.
	 */
	static <T extends ServiceInfo> Optional<T> findScopedServiceInfoByName(DynamicCloud cloud, String name, String... scopes) {
		if (scopes.length > 0 && StringUtils.isEmpty(scopes[scopes.length - 1]))
			return findScopedServiceInfoByName(cloud, name, Arrays.copyOfRange(scopes, 0, scopes.length - 1));
		
		for (int i = scopes.length; i > 0; i--) {
			String joined = Joiner.on("-").join(Arrays.copyOfRange(scopes, 0, i));
			Optional<T> serviceMaybe = UPSs.findServiceInfoByName(cloud, String.format("%s-%s", joined.toLowerCase(), name));
			if (serviceMaybe.isPresent())
				return serviceMaybe;
		}
		return UPSs.findServiceInfoByName(cloud, name);
	}
	
	static <T extends ServiceInfo> T findRequiredScopedServiceInfoByName(DynamicCloud cloud, String name, String... scopes) {
		return (T) findScopedServiceInfoByName(cloud, name, scopes).get();
	}
	
	static <T extends ServiceInfo> T findRequiredServiceInfoByName(DynamicCloud cloud, String name) {
		return (T) UPSs.findServiceInfoByName(cloud, name).get();
	}
	
	/**
	 * Unlike the varargs form, the scope is neither lowercased nor split, and there is one
	 * fallback to the bare name.
	 */
	static <T extends ServiceInfo> Optional<T> findScopedServiceInfoByName(String scope, DynamicCloud cloud, String name) {
		Optional<T> opt = UPSs.findServiceInfoByName(cloud, String.format("%s-%s", scope, name));
		if (opt.isPresent())
			return opt;

		return UPSs.findServiceInfoByName(cloud, name);
	}
	
	static <T extends ServiceInfo> T findScopedRequiredServiceInfoByName(String scope, DynamicCloud cloud, String name) {
		Optional<ServiceInfo> opt = UPSs.findServiceInfoByName(cloud, String.format("%s-%s", scope, name));
		if (opt.isPresent())
			return (T) opt.get();

		opt = UPSs.findServiceInfoByName(cloud, name);
		return (T) opt.get();
	}
	
	static void x(ApplicationConfig cfg) {}
	
	/**
	 * If several infos share the id, findAny may return any one of them.
	 */
	private static <T extends ServiceInfo> Optional<T> findServiceInfo(Cloud cloud, String name) {
		List<ServiceInfo> serviceInfos = cloud.getServiceInfos();
		return (Optional<T>) (Optional) serviceInfos.stream().filter(input -> input.getId().equals(name)).findAny();
	}
	
	/**
	 * Infos of different classes are never equal. The URI and raw checks come before
	 * BaseServiceInfo because UriBasedServiceInfo is itself a BaseServiceInfo and would otherwise
	 * be compared by id alone. Any other class throws UnsupportedOperationException.
	 */
	static boolean isEquals(ServiceInfo t, ServiceInfo u) throws IOException {
		if (t.getClass().equals(u.getClass())) {
			if (t instanceof UriBasedServiceInfo tUri && u instanceof UriBasedServiceInfo uUri)
				return new EqualsBuilder().append(tUri.getId(), uUri.getId()).append(tUri.getUri(), uUri.getUri()).isEquals();

			if (t instanceof RawServiceInfo tRaw && u instanceof RawServiceInfo uRaw)
				return new EqualsBuilder().append(tRaw.getId(), uRaw.getId()).append(tRaw.read(), uRaw.read()).isEquals();

			if (t instanceof BaseServiceInfo tBase && u instanceof BaseServiceInfo uBase)
				return Objects.equals(tBase.getId(), uBase.getId());

			throw new UnsupportedOperationException("don't know how to compare " + t.getClass().getSimpleName());
		}
		return false;
	}
	
	/**
	 * Uses the same fields as isEquals for each kind: id plus URI, id plus raw bytes, or id alone.
	 */
	static int hashCode(ServiceInfo si) throws IOException {
		if (si instanceof UriBasedServiceInfo usi)
			return Objects.hash(usi.getId(), usi.getUri());

		if (si instanceof RawServiceInfo rsi)
			return Objects.hash(rsi.getId(), Arrays.hashCode(rsi.toByteSource().read()));

		if (si instanceof BaseServiceInfo bsi)
			return Objects.hash(bsi.getId());

		throw new UnsupportedOperationException("don't know how to calculate hashcode " + si.getClass().getSimpleName());
	}
	
	/**
	 * The whole query is decoded as parameters, with no path part. A missing key or empty query
	 * gives empty. A key repeated as "a=1&a=2" makes getOnlyElement throw
	 * IllegalArgumentException.
	 */
	static Optional<String> getQueryParam(String key, PlainServiceInfo info) {
		if (StringUtils.isNotEmpty(info.getQuery())) {
			QueryStringDecoder decoder = new QueryStringDecoder(info.getQuery(), false);
			for (Map.Entry<String, List<String>> entry : decoder.parameters().entrySet())
				if (entry.getKey().equals(key)) {
					return Optional.of(Iterables.getOnlyElement(entry.getValue()));
				}
		}
		return Optional.empty();
	}
	
	/**
	 * A missing parameter fails with IllegalArgumentException naming the key.
	 */
	static String getRequiredQueryParam(String key, PlainServiceInfo info) throws Exception {
		Optional<String> opt = getQueryParam(key, info);
		Preconditions.checkArgument(opt.isPresent(), "param '%s' is not found or miss-configured", key);
		return opt.get();
	}
}
