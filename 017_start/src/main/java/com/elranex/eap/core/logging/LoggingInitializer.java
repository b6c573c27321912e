package com.elranex.eap.core.logging;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;

/**
 * Points log4j at properties/log4j2.properties of the home folder, when that file exists.
 */
public class LoggingInitializer {

    public static void init() {
        // When eap.home is unset, the file is looked up under the working directory.
        File config = new File(System.getProperty("eap.home", "."),
                "properties" + File.separator + "log4j2.properties");
        // Without the file, log4j keeps its current configuration. The cast needs log4j-core as
        // the log4j implementation.
        if (config.exists()) {
            ((LoggerContext) LogManager.getContext(false)).setConfigLocation(config.toURI());
        }
    }
}
