/*
 * A UriBasedServiceInfo whose constructors also take a host and port from a Guava HostAndPort.
 */
package com.meltatia.ups;

import com.google.common.net.HostAndPort;

import org.springframework.cloud.service.UriBasedServiceInfo;

public class PlainServiceInfo extends UriBasedServiceInfo {
	public static final String HTTP_SCHEME = "http";
	public static final String HTTPS_SCHEME = "https";
	public static final String DNS_SCHEME = "dns";
	
	public PlainServiceInfo(String id, String uri) {
		super(id, uri);
	}
	
	public PlainServiceInfo(String id, String scheme, String host, int port, String username, String password, String path) {
		super(id, scheme, host, port, username, password, path);
	}
	
	/**
	 * HostAndPort.getPort throws IllegalStateException when no port was given, so both HostAndPort
	 * constructors need a port.
	 */
	public PlainServiceInfo(String id, String scheme, HostAndPort hostAndPort, String username, String password, String path) {
		super(id, scheme, hostAndPort.getHost(), hostAndPort.getPort(), username, password, path);
	}
	
	public PlainServiceInfo(String id, String scheme, HostAndPort hostAndPort) {
		super(id, scheme, hostAndPort.getHost(), hostAndPort.getPort(), null, null, null);
	}
}
