package com.elranex.eap.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide outcome of the last adoption of each AP, keyed by MAC: set by the adopt success,
 * adopt fail and timeout handlers, and dropped when the AP's adoption state is reset.
 */
public class ApAdoptUtil {

    /**
     * Outcome of one adoption attempt.
     */
    public enum AdoptResult {
        SUCCESS, FAILED
    }

    /**
     * Shared by every thread of the process. ConcurrentHashMap throws on a null key, which is why
     * each method below ignores a null MAC.
     */
    private static ConcurrentHashMap<String, AdoptResult> results = new ConcurrentHashMap<>();

    /**
     * The device reported a successful adoption.
     */
    public static void recordAdoptSuccess(String mac) {
        if (mac != null) {
            // Only the last outcome is kept: a later success or failure replaces the earlier one.
            results.put(mac, AdoptResult.SUCCESS);
        }
    }

    /**
     * The device reported a failed adoption.
     */
    public static void recordAdoptFail(String mac) {
        if (mac != null) {
            results.put(mac, AdoptResult.FAILED);
        }
    }

    /**
     * The stored AP was moved back to pending after a failed adoption.
     */
    public static void markAdoptFailed(String mac) {
        if (mac != null) {
            results.put(mac, AdoptResult.FAILED);
        }
    }

    /**
     * The adoption timed out; no outcome is kept for this MAC.
     */
    public static void clearAdoptState(String mac) {
        if (mac != null) {
            // Removing a MAC that has no outcome does nothing, so this is safe to repeat.
            results.remove(mac);
        }
    }

    /**
     * Drops the outcome of a MAC whose adoption was abandoned.
     */
    public static void clearMacState(String mac) {
        if (mac != null) {
            results.remove(mac);
        }
    }

    /**
     * The AP lost its adoption (no adopt info or no site) and starts again from pending.
     */
    public static void resetAdopt(String mac) {
        if (mac != null) {
            results.remove(mac);
        }
    }
}
