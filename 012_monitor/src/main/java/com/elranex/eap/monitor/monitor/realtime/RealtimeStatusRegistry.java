/*
 * Stores statuses under a two-level key, where an outer key maps to a map from inner key to
 * status. Plain HashMaps are used, and each method that touches them is synchronized on the class,
 * so all access is serialized through these methods.
 */
package com.elranex.eap.monitor.monitor.realtime;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealtimeStatusRegistry {

    private static final Logger LOGGER = LoggerFactory.getLogger(RealtimeStatusRegistry.class);

    private static Map<String, Map<String, RealtimeStatus>> statusByKey = new HashMap<>();

    /**
     * Creates the inner map on the first use of an outer key. For example, putStatus("a", "b",
     * rebooting) on an empty registry leaves {a={b=rebooting}}.
     */
    public synchronized static void putStatus(String outKey, String innerKey, RealtimeStatus status) {
        Map<String, RealtimeStatus> registry = statusByKey.get(outKey);
        if (registry == null) {
            registry = new HashMap<>();
            statusByKey.put(outKey, registry);
        }
        registry.put(innerKey, status);
    }

    /**
     * Drops the outer key once its last inner entry is gone, so no empty inner maps are left
     * behind.
     */
    public synchronized static void removeStatus(String outKey, String innerKey) {
        Map<String, RealtimeStatus> registry = statusByKey.get(outKey);
        if (registry != null) {
            registry.remove(innerKey);
            if (registry.isEmpty()) {
                statusByKey.remove(outKey);
            }
        }
    }

    /**
     * True only when a non-null status is stored. A null stored by putStatus counts as absent
     * here.
     */
    public synchronized static boolean hasStatus(String outKey, String innerKey) {
        Map<String, RealtimeStatus> registry = statusByKey.get(outKey);
        if (registry != null) {
            RealtimeStatus status = registry.get(innerKey);
            return status != null;
        } else {
            return false;
        }
    }

    public synchronized static RealtimeStatus getStatus(String outKey, String innerKey) {
        Map<String, RealtimeStatus> registry = statusByKey.get(outKey);
        if (registry != null) {
            RealtimeStatus status = registry.get(innerKey);
            return status;
        } else {
            return null;
        }
    }
}
