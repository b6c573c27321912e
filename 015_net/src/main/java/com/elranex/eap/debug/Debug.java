package com.elranex.eap.debug;

/**
 * Process-wide debug switch. In debug mode the AP connections use plain length framing instead of
 * the encrypted codecs.
 */
public class Debug {

    /**
     * volatile, so a change is seen by all threads without locking.
     */
    private static volatile boolean debug = false;

    private Debug() {
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean debug) {
        Debug.debug = debug;
    }
}
