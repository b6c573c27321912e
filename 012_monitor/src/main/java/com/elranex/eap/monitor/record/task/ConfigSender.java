/*
 * Runs configuration sends on a fixed-size thread pool, sized at class load from the
 * record.task.thread.num key of netty.properties. Each call creates a ConfigSendTask, which
 * resolves its services on the calling thread and then runs on a pool thread.
 */
package com.elranex.eap.monitor.record.task;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigSender {
    
    private static final Configuration nettyProperties = ConfigurationLoader.load("netty.properties");

	/**
	 * A missing or non-numeric value makes parseInt throw during class initialisation.
	 */
	private static final int recordTaskThreadNum = Integer
			.parseInt(nettyProperties.getProperty("record.task.thread.num"));

	private static final ExecutorService executor = Executors.newFixedThreadPool(recordTaskThreadNum);
	private static Logger logger = LoggerFactory.getLogger(ConfigSender.class);

	public static void sendConfiguration(String mac, String deviceModel) {
		logger.debug("start sending configuration for mac : " + mac);
		executor.execute(new ConfigSendTask(mac, deviceModel));
	}

}
