/*
 * Tracks controller setup through an empty marker file in the eap.home data directory; the file's
 * existence is the only state, so it survives restarts.
 */
package com.elranex.eap.monitor.kickout;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControllerSetupFlag {
	private static final Logger logger = LoggerFactory.getLogger(ControllerSetupFlag.class);
	private static final String flagPath =
		System.getProperty("eap.home") + File.separatorChar + "data" + File.separatorChar + "controller_is_configured";

	public static boolean isControllerUnconfigured() {
		File configuredFlag = new File(flagPath);
		if (configuredFlag.exists()) {
			return false;
		}
		return true;
	}

	public static void markControllerConfigured() {
		File configuredFlag = new File(flagPath);
		if (!configuredFlag.exists()) {
			try {
				// A creation failure is only logged, so the controller still reads as unconfigured
				// afterwards.
				configuredFlag.createNewFile();
			} catch (IOException e) {
				logger.info("Failed to create file({}).",flagPath);
			}
		}
	}
}
