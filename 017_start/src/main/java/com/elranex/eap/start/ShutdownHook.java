/*
 * JVM shutdown hook registered by EapLinuxMain: it marks the controller not running, then stops
 * mongo through the static bootstrap and waits for mongo to exit.
 */
package com.elranex.eap.start;

import com.elranex.eap.controller.ControllerManager;

final class ShutdownHook extends Thread {

    @Override
    public void run() {
        ControllerManager.setRunning(false);
        EapLinuxMain.bootstrap.stop();
        System.out.println("ShutdownHook: service stopped.");
    }
}
