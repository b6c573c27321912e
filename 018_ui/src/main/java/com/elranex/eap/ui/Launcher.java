package com.elranex.eap.ui;

import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.controller.Controller;
import com.elranex.eap.i18n.Localizer;
import com.elranex.eap.ui.discoveryutility.DiscoveryApplication;
import com.elranex.eap.ui.discoveryutility.store.SessionHolder;
import com.elranex.eap.ui.discoveryutility.server.DiscoveryServer;
import com.elranex.eap.ui.discoveryutility.messaging.MessageProcessor;
import com.elranex.eap.util.port.PortChecker;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application entry point.
 */
public class Launcher {
    private static final Logger logger = LoggerFactory.getLogger(Launcher.class);

    public static void main(String[] args) {
        if (args.length != 1) {
            printUsage();
            return;
        }

        // eap.home defaults to the working directory, so the properties folder is looked up
        // relative to wherever the JVM was started.
        String home = System.getProperty("eap.home", ".");
        // Configuration is loaded before logging and language setup because both read settings
        // from it; a load failure is only logged and startup continues.
        loadConfiguration(home);
        initLogging(home);
        applyLanguage();

        // Created after applyLanguage so messages come out in the configured language.
        Localizer messages = Localizer.forClass(Launcher.class);

        // Any argument other than "ui" or "discover" falls through and the process exits without
        // output.
        switch (args[0]) {

            case "ui":
                logger.error("Not supported yet.");
                break;

            case "discover":
                try {
                    // If the server fails to start, discovery stays disabled and the error text is
                    // handed to the UI through SessionHolder instead of aborting.
                    DiscoveryServer.start();
                    setDiscoveryEnabled(true);
                } catch (Exception e) {
                    logger.error("Failed to start discovery utility.", e);
                    // Uses the cause's message when there is one, otherwise the exception's own.
                    Throwable reason = e.getCause() != null ? e.getCause() : e;
                    String error = messages.getMessage("g.error.launch") + reason.getMessage() + " "
                            + messages.getMessage("g.error.checkTip");
                    SessionHolder.setInitialValueOnce(error);
                } finally {
                    stopServices();
                    // Must run after stopServices, because it acquires a fresh context path from
                    // PortChecker that DiscoveryApplication.stop later releases.
                    initDiscoveryState();
                    new Thread(new MessageProcessor()).start();
                    // Blocks until the JavaFX application exits.
                    DiscoveryApplication.launchApp(); // UI loop
                }
                break;
        }
    }// main()

    /**
     * Load configuration.
     *
     * @param home EAP Home
     */
    private static void loadConfiguration(String home) {
        try {
            ConfigurationLoader.load(configFile(home));
        } catch (Exception e) {
            logger.error("Load configuration error :", e);
        }
    }// loadConfiguration()

    /**
     * Print user manual in command form.
     */
    private static void printUsage() {
        logger.info("Usage: javaw -jar xx.jar discover");
    }// printUsage()

    /**
     * Return configuration file.
     *
     * @param home EAP Home
     *
     * @return file
     */
    private static File configFile(String home) {
        // Resolves to the properties folder under home, the same folder initLogging reads
        // log4j2.properties from.
        return new File(home, "./properties");
    }// configFile()

    /**
     * Initialize application logging from log4j2.properties if it exists and
     * start watching it for changes.
     *
     * @param home EAP Home
     */
    private static void initLogging(String home) {

        String path = home + File.separator + "properties" + File.separator + "log4j2.properties";
        File cfg = new File(path);
        // Without the file, log4j keeps its default configuration, but the watcher still starts so
        // a file added later gets picked up.
        if (cfg.exists()) {
            ((LoggerContext) LogManager.getContext(false))
            .setConfigLocation(cfg.toURI());
        }
        new LogConfigWatcher().start();
    }// initLogging()

    /**
     * Apply language settings.
     */
    private static void applyLanguage() {
        // Loaded by name rather than from home, so it does not depend on the configFile path.
        Configuration config = ConfigurationLoader.load("eap.properties");
        String language = config.getProperty("eap.language");
        Localizer.setLanguageByName(language);
    }// applyLanguage()

    /**
     * Enable or disable the discovery controller.
     *
     * @param enabled
     */
    private static void setDiscoveryEnabled(boolean enabled) {
        Controller.setStarted(enabled);
    }// setDiscoveryEnabled()


    /**
     * Close port checker.
     */
    private static void stopServices() {
        // stop is called before close; the pair runs every time the discover branch finishes its
        // try block.
        PortChecker.stop();
        PortChecker.close();
    }// stopServices()

    /**
     * Store the context path for the discovery UI.
     */
    private static void initDiscoveryState() {
        SessionHolder.setContextPath(PortChecker.acquire());
    }// initDiscoveryState()
}// class Launcher
