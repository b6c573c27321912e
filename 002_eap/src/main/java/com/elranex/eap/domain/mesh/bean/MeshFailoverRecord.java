/*
 * Keeps three per-AP timestamp maps in static ConcurrentHashMaps shared across the process: when
 * an AP was marked isolated, and when it last got a parent or a child record. The idle checks
 * treat an AP with no record as idle; otherwise they return ExpiryChecker.isWithin on the stored
 * time, with a 15000 ms window for parents and 30000 ms for children.
 */
package com.elranex.eap.domain.mesh.bean;

import com.elranex.eap.util.ExpiryChecker;

import java.util.concurrent.ConcurrentHashMap;

public class MeshFailoverRecord {

    // time each AP was recorded as isolated
    private static ConcurrentHashMap<String, Long> isolatedMap = new ConcurrentHashMap<String, Long>();

    // time of the last record for each parent AP
    private static ConcurrentHashMap<String, Long> parentMap = new ConcurrentHashMap<String, Long>();

    // time of the last record for each child AP
    private static ConcurrentHashMap<String, Long> childMap = new ConcurrentHashMap<String, Long>();

    public static void addParentRecord(String apMac) {
        // Overwrites any earlier record, so idleness is measured from the latest call.
        parentMap.put(apMac, System.currentTimeMillis());
    }

    public static boolean isParentIdle(String apMac) {
        if (!(parentMap.containsKey(apMac))) {
            return true;
        } else if (ExpiryChecker.isWithin(parentMap.get(apMac), 15000)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * After removal isParentIdle returns true for this AP straight away.
     */
    public static void removeParentRecord(String apMac) {
        parentMap.remove(apMac);
    }

    public static void addChildRecord(String apMac) {
        childMap.put(apMac, System.currentTimeMillis());
    }

    public static void removeChildRecord(String apMac) {
        childMap.remove(apMac);
    }

    public static boolean isChildIdle(String apMac) {
        if (!(childMap.containsKey(apMac))) {
            return true;
        } else if (ExpiryChecker.isWithin(childMap.get(apMac), 30000)) {
            return true;
        } else {
            return false;
        }
    }

    public static void addIsolated(String apMac) {
        isolatedMap.put(apMac, System.currentTimeMillis());
    }

    /**
     * Returns 0 when the AP was never marked isolated; no method here clears an entry.
     */
    public static long getIsolated(String apMac) {
        if (isolatedMap.containsKey(apMac)) {
            return isolatedMap.get(apMac);
        }
        return 0;

    }
}
