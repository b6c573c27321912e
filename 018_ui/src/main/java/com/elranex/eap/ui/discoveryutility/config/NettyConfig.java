/*
 * Holds settings for the message layer. The queue size and processing thread count are read from
 * netty.properties once, on first use of the class, and a missing or non-numeric entry makes class
 * initialization fail; buffer sizes are fixed.
 */
package com.elranex.eap.ui.discoveryutility.config;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;

/**
 * Netty Configuration.
 */
public class NettyConfig {

    private static final Configuration properties = ConfigurationLoader.load("netty.properties");
    public static final int msgQueueSize = Integer.parseInt(properties.getProperty("msg.queue.size"));
    public static final int processThreadNum = Integer.parseInt(properties.getProperty("process.thread.num"));

    public static final int inputBufferSize = 1024;
    public static final int outputBufferSize = 1024;

    public static final String END_MARKER = "end";
    public static final String EMPTY = "";
}// class NettyConfig
