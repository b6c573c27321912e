package com.elranex.eap.controller;

/**
 * Whether the controller has finished its start-up tasks.
 */
public class ControllerState {

    private static volatile boolean started = false;

    public static void setStarted(boolean started) {
        ControllerState.started = started;
    }
}
