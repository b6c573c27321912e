/*
 * Windows entry point: after StartupInitializer.init() and an OS check it runs a local
 * EapBootstrap, exits with status 1 when bootstrap returns non-zero, then runs the startup tasks;
 * no shutdown hook is registered.
 */
package com.elranex.eap.start;

import com.elranex.eap.util.system.SystemUtil;

public class EapMain {

    public static void main(final String[] paramArgs) throws Exception {
        StartupInitializer.init();
        if (SystemUtil.isWindowsOS()) {
            startBootstrap();
        } else
            System.err.println("Error: system is not windows, should not call this founction");
    }

    /**
     * start the bootstrap .
     * 
     * @throws Exception
     */
    private static void startBootstrap() throws Exception {
        EapBootstrap bootstrap = new EapBootstrap();
        if (bootstrap.bootstrap() != 0)
            System.exit(1);
        bootstrap.runStartupTasks();
    }

}
