/*
 * Thread that checks the log configuration every 60 seconds. It picks the default file in embedded
 * mode or when the main file is absent, otherwise the main file. When the chosen file exists and
 * its modification time differs from the one last applied, it points the log4j2 LoggerContext at
 * that file so logging is reconfigured.
 */
package com.elranex.eap.start;

import com.elranex.eap.util.DeploymentMode;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;

final class LogConfigWatcher extends Thread {

    final File configFile, defaultConfigFile;

    LogConfigWatcher(final File configFile, final File defaultConfigFile) {
        super();
        this.configFile = configFile;
        this.defaultConfigFile = defaultConfigFile;
    }

    @Override
    public void run() {
        File logConfig;
        // Starting at 0 makes the first existing file apply on the first pass; a switch between
        // the two files reapplies whenever their times differ.
        long lastModified = 0;
        while (true) {
            if (DeploymentMode.isEmbedded() || !(this.configFile.exists()))
                logConfig = this.defaultConfigFile;
            else
                logConfig = this.configFile;

            if (logConfig.exists() && lastModified != logConfig.lastModified()) {
                lastModified = logConfig.lastModified();
                LoggerContext context = (LoggerContext)LogManager.getContext(false);
                context.setConfigLocation(logConfig.toURI());
            }
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

}
