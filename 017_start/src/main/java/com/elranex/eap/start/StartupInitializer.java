package com.elranex.eap.start;

import com.elranex.eap.controller.ControllerManager;

import java.io.File;

/**
 * First step of both starts (main and daemon init): marks the controller running and starts the
 * watcher of the logging configuration in the home folder.
 */
final class StartupInitializer {

    private StartupInitializer() {
    }

    static void init() {
        // Set first, so the controller counts as running before any service starts.
        ControllerManager.setRunning(true);
        File properties = new File(System.getProperty("eap.home", "."), "properties");
        LogConfigWatcher watcher = new LogConfigWatcher(new File(properties, "log4j2.properties"),
                new File(properties, "log4j2-default.properties"));
        // A daemon thread, so the watcher never keeps the JVM alive on its own.
        watcher.setDaemon(true);
        watcher.start();
    }
}
