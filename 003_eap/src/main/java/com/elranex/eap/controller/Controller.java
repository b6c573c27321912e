package com.elranex.eap.controller;

/**
 * the flag of whether the eap controller has been started.
 *
 */
public class Controller {

    /**
     * flag.
     */
    private static boolean started = false;

    /**
     * check has started or not.
     *
     * @return  flag, true means started.
     */
    public static boolean isStarted() {
        return started;
    }

    /**
     * set start status.
     *
     * @param isStarted if started.
     */
    public static void setStarted(final boolean isStarted) {
        // Defaults to false; isStarted returns the last value set here.
        started = isStarted;
    }
}
