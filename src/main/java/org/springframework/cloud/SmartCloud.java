package org.springframework.cloud;

import org.springframework.cloud.service.ServiceInfo;

/**
 * Cloud whose user-provided services can be added and removed at runtime.
 */
public interface SmartCloud {

	void addUps(ServiceInfo info);
	
	boolean removeUps(String id);
	
	boolean removeUps(ServiceInfo info);
}
