/*
 * Reads device.properties once, when the class is first used, and exposes its values as public
 * constants, parsing the retry and pending-clean settings to int.
 */
package com.elranex.eap.device.config;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;

public final class DeviceConfig {
    /**
     * This field must stay above the constants, because static initializers run in textual order
     * and every constant below reads it.
     */
    private static final Configuration config = ConfigurationLoader.load("device.properties");

    public static final String defaultUsername = config.getProperty("default.username");
    public static final String defaultPassword = config.getProperty("default.password");
    /**
     * If a value here is not a valid integer, parseInt throws, class initialization fails and any
     * later use of DeviceConfig fails too.
     */
    public static final int    retryFrequency = Integer.parseInt(config.getProperty("retry.frequency"));
    public static final int    maxRetryTimes =  Integer.parseInt(config.getProperty("max.retry.times"));
    public static final int    pendingCleanFrequency = Integer.parseInt(config.getProperty("clean.pendingDevice.frequency"));
    public static final int    pendingCleanTimeout =  Integer.parseInt(config.getProperty("clean.pendingDevice.timeout"));

    public static final String version1 = "1.0.0";
    public static final String version2 = "2.0.0";
}
