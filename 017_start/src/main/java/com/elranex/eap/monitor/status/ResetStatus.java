package com.elranex.eap.monitor.status;

/**
 * Whether the controller starts from a reset (empty) database: the isFirstStartup flag that the
 * metadata start-up task sets.
 */
public class ResetStatus {

    public static boolean isReset() {
        // False when the property is unset or holds anything other than "true" (case ignored).
        return Boolean.parseBoolean(System.getProperty("isFirstStartup"));
    }
}
