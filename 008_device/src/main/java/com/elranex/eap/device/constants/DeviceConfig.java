/*
 * Loads device.properties once, when this class is first used, and exposes its values as
 * constants. The numeric settings go through Integer.parseInt, so a non-numeric value fails class
 * initialization.
 */
package com.elranex.eap.device.constants;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;

public final class DeviceConfig {
	private static final Configuration conf = ConfigurationLoader
			.load("device.properties");
	
	public static final String DEFAULT_USERNAME = conf.getProperty("default.username");
	
	public static final String DEFAULT_PASSWORD = conf.getProperty("default.password");
	
	public static final int RETRY_FREQUENCY = Integer.parseInt(conf.getProperty("retry.frequency"));
	
	public static final int MAX_RETRY_TIMES = Integer.parseInt(conf.getProperty("max.retry.times"));
	
	public static final int CLEAN_PENDING_DEVICE_FREQUENCY = Integer.parseInt(conf.getProperty("clean.pendingDevice.frequency"));
	
	public static final int CLEAN_PENDING_DEVICE_TIMEOUT = Integer.parseInt(conf.getProperty("clean.pendingDevice.timeout"));
	
	/**
	 * These version strings are fixed here rather than read from the properties file.
	 */
	public static final String OLD_VERSION_ONE = "1.0.0";
	
	public static final String OLD_VERSION_TWO = "2.0.0";
}
