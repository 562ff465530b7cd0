package org.springframework.cloud;

import com.google.common.collect.ImmutableList;
import com.meltatia.ups.UPSs;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.cloud.service.ServiceInfo;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Sinks;

/**
 * Starts from the connector's services; user-provided services added or removed later are seen by
 * getServiceInfos and by every UPSs finder. Lives in this package for Cloud's constructor.
 */
public class DynamicCloud extends Cloud implements SmartCloud {
	
	private final Map<String, ServiceInfo> services = new LinkedHashMap<>();
	// replays the latest snapshot, so a new subscriber looks up at once
	private final Sinks.Many<List<ServiceInfo>> changes;
	
	public DynamicCloud(CloudConnector connector) {
		super(connector, Collections.emptyList());
		for (ServiceInfo info : super.getServiceInfos())
			services.put(info.getId(), info);
		changes = Sinks.many().replay().latestOrDefault(getServiceInfos());
	}
	
	@Override
	public synchronized List<ServiceInfo> getServiceInfos() {
		return ImmutableList.copyOf(services.values());
	}
	
	@Override
	public synchronized void addUps(ServiceInfo info) {
		services.put(info.getId(), info);
		changes.tryEmitNext(getServiceInfos());
	}
	
	@Override
	public synchronized boolean removeUps(String id) {
		if (services.remove(id) == null)
			return false;
		
		changes.tryEmitNext(getServiceInfos());
		return true;
	}
	
	@Override
	public synchronized boolean removeUps(ServiceInfo info) {
		ServiceInfo current = services.get(info.getId());
		try {
			return current != null && UPSs.isEquals(current, info) && removeUps(info.getId());
		}
		catch (Exception err) {
			return ExceptionUtils.rethrow(err);
		}
	}
	
	public <T extends ServiceInfo> Flux<T> serviceInfoByName(String name) {
		return lookup(() -> UPSs.findServiceInfoByName(this, name));
	}
	
	public <T extends ServiceInfo> Flux<T> scopedServiceInfoByName(String scope, String name) {
		return lookup(() -> UPSs.findScopedServiceInfoByName(this, name, scope));
	}
	
	// looks up at subscription and after each change, emitting only a newly found instance
	private <T extends ServiceInfo> Flux<T> lookup(Supplier<Optional<T>> finder) {
		return changes.asFlux().mapNotNull(snapshot -> finder.get().orElse(null)).distinctUntilChanged(Function.identity(), (a, b) -> a == b);
	}
}
