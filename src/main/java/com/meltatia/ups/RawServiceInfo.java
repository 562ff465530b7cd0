/*
 * Pairs a service id with a raw byte payload, which callers read either as a Guava ByteSource or
 * as the whole payload decoded as UTF-8 text.
 */
package com.meltatia.ups;

import com.google.common.io.ByteSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.springframework.cloud.service.BaseServiceInfo;

public class RawServiceInfo extends BaseServiceInfo {
	private final byte[] payload;
	
	public RawServiceInfo(String id, byte[] payload) {
		super(id);
		this.payload = payload;
	}
	
	public ByteSource toByteSource() {
		return ByteSource.wrap(payload);
	}
	
	public String read() throws IOException {
		return toByteSource().asCharSource(StandardCharsets.UTF_8).read();
	}
}
