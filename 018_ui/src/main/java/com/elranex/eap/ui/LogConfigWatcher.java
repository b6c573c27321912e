package com.elranex.eap.ui;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;

/**
 * Reloads the log4j2 configuration every minute when log4j2.properties has
 * changed.
 */
final class LogConfigWatcher extends Thread {

    /**
     * A daemon, so the watcher does not keep the JVM alive once main returns.
     */
    LogConfigWatcher() {
        setDaemon(true);
    }// LogConfigWatcher()

    /**
     * Polls every 60 seconds; a change is noticed up to a minute late.
     */
    @Override
    public void run() {
        // Zero means no timestamp seen yet, so the first sighting only records the time and does
        // not trigger a reload.
        long last = 0;

        while (true) {
            // Read again on every pass, so a change to eap.home at runtime moves the watched file.
            String home = System.getProperty("eap.home", ".");
            String path = home + File.separator + "properties" + File.separator + "log4j2.properties";

            File cfg = new File(path);
            if (cfg.exists()) {
                last = last == 0 ? cfg.lastModified() : last;

                if (last != cfg.lastModified()) {
                    last = cfg.lastModified();

                    ((LoggerContext) LogManager.getContext(false))
                    .setConfigLocation(cfg.toURI());
                }
            }

            // An interrupt is printed and ignored, so the loop never ends.
            try{ Thread.sleep(60 * 1000); } catch(InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }// run()
}// class LogConfigWatcher
