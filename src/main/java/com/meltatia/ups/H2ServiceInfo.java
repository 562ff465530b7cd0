/*
 * Builds an H2 JDBC URL by putting "jdbc:h2:" in front of the stored payload.
 */
package com.meltatia.ups;

import java.io.IOException;

public class H2ServiceInfo extends RawServiceInfo {
	
	public H2ServiceInfo(String id, String payload) {
		super(id, payload.getBytes());
	}
	
	public String getJdbcUrl() throws IOException {
		return "jdbc:h2:" + read();
	}
}
