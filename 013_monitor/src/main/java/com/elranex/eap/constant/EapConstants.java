package com.elranex.eap.constant;

/**
 * Controller-wide constants of the AP monitor.
 */
public final class EapConstants {

    /**
     * Seconds after its last report from which a disconnected AP (status 0) counts as gone for
     * good: a mesh parent no longer lists it as a child and may give its downlink to another AP.
     */
    public static final int AP_DISCONNECT_TIMEOUT = 300;

    /**
     * Holds constants only; no instances. 300 seconds is five minutes.
     */
    private EapConstants() {
    }
}
