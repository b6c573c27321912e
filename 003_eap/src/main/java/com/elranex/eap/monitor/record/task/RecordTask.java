/*
 * Hands setting-record sends off the caller's thread by queueing a SendRecordJob on a shared
 * fixed-size pool. The pool size comes from record.task.thread.num in netty.properties and is read
 * once when the class loads.
 */
package com.elranex.eap.monitor.record.task;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordTask {

	private static final Configuration CONF = ConfigurationLoader.load("netty.properties");
	/**
	 * A missing or non-numeric property makes parseInt throw during class initialisation.
	 */
	private static final int THREAD_NUM = Integer.parseInt(CONF
			.getProperty("record.task.thread.num"));
	private static final ExecutorService POOL = Executors
			.newFixedThreadPool(THREAD_NUM);

	private static Logger logger = LoggerFactory.getLogger(RecordTask.class);

	public static void sendRecord(String apMac,String model) {
		logger.debug("start sending configuration for mac : " + apMac);
		POOL.execute(new SendRecordJob(apMac, model));
	}
}
