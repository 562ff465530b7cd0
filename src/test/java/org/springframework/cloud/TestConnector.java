/*
 * Test connector that always claims the current cloud and reports only the services given to its
 * constructor.
 */
package org.springframework.cloud;

import java.util.List;

import org.springframework.cloud.app.ApplicationInstanceInfo;
import org.springframework.cloud.service.ServiceInfo;

/**
 * A connector that hands the cloud the services it is built with.
 */
public class TestConnector implements CloudConnector {
	private final List<ServiceInfo> services;
	
	public TestConnector(ServiceInfo... services) {
		// List.of yields an unmodifiable list and throws NullPointerException if any service is
		// null.
		this.services = List.of(services);
	}
	
	@Override
	public boolean isInMatchingCloud() {
		return true;
	}
	
	@Override
	public ApplicationInstanceInfo getApplicationInstanceInfo() {
		// No application instance info is supplied.
		return null;
	}
	
	@Override
	public List<ServiceInfo> getServiceInfos() {
		return services;
	}
}
