/*
 * Linux entry point, usable as a plain main or as a commons-daemon Daemon. main and start() both
 * run startBootstrap after an OS check, while init() only runs StartupInitializer.init().
 * startBootstrap keeps the EapBootstrap in a static field so stop() and ShutdownHook can reach it,
 * registers the hook, exits with status 1 if bootstrap fails, and then runs the startup tasks.
 */
package com.elranex.eap.start;

import com.elranex.eap.controller.ControllerManager;
import com.elranex.eap.start.facade.config.EapProperties;
import com.elranex.eap.util.system.SystemUtil;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonInitException;

public class EapLinuxMain implements Daemon {

    /**
     * Assigned only by startBootstrap; stop() and ShutdownHook dereference it, so start must run
     * first.
     */
    static EapBootstrap bootstrap;

    public static void main(final String[] paramArgs) throws Exception {
        StartupInitializer.init();
        if (SystemUtil.isLinuxOS()) {
            startBootstrap();
        } else
            System.err.println("Error: system is not linux, should not call this founction");
    }

    @Override
    public void init(DaemonContext context) throws DaemonInitException, Exception {
        System.out.println("Going to init controller!");
        StartupInitializer.init();
    }

    @Override
    public void start() throws Exception {
        System.out.println("Going to start controller!");
        if (SystemUtil.isLinuxOS()) {
            startBootstrap();
        } else
            System.err.println("Error: system is not linux, should not call this founction");
    }

    @Override
    public void stop() throws Exception {
        System.out.println("execute stop method!");
        // The controller is marked not running before mongo stops, so the tasks' restart checks,
        // which need ControllerManager.isRunning(), do not start mongo again.
        ControllerManager.setRunning(false);
        bootstrap.stop();
    }

    @Override
    public void destroy() {
        System.out.println("execute destroy method!");
    }

    private static void startBootstrap() throws Exception {
        EapProperties.preload();
        bootstrap = new EapBootstrap();
        Runtime.getRuntime().addShutdownHook(new ShutdownHook());
        if (bootstrap.bootstrap() != 0) {
            System.err.println("Bootstrap prepare failed, going to exit.");
            System.exit(1);
        }
        bootstrap.runStartupTasks();
    }

}
