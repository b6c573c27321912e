package com.elranex.eap.controller;

/**
 * Whether the controller is running: set when it starts, cleared when it stops, so that the
 * bootstrap's checks do not restart mongod while the controller shuts down.
 */
public class ControllerManager {

    /**
     * volatile, so a value set on one thread is seen by checks running on another.
     */
    private static volatile boolean running = false;

    public static boolean isRunning() {
        return running;
    }

    public static void setRunning(boolean running) {
        ControllerManager.running = running;
    }
}
