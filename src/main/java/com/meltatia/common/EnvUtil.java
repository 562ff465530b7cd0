package com.meltatia.common;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public final class EnvUtil {
	
	private EnvUtil() {
	}
	
	/**
	 * The stage named by the system property 'env', else by the environment variable 'ENV'.
	 */
	public static Optional<String> envStage() {
		return Optional.ofNullable(StringUtils.firstNonBlank(System.getProperty("env"), System.getenv("ENV")));
	}
}
