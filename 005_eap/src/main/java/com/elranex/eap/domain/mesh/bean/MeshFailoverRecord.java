/*
 * Tracks per-AP-MAC timestamps for mesh failover in three static concurrent maps: parent records,
 * child records and isolated times. The add methods stamp System.currentTimeMillis() and the
 * remove methods drop the entry. The idle checks report an AP as idle when it has no entry, or
 * when CommonUtils.isTimeoutExpired finds its stamp past 15000 ms for parents or 30000 ms for
 * children.
 */
package com.elranex.eap.domain.mesh.bean;

import com.elranex.eap.util.CommonUtils;

import java.util.concurrent.ConcurrentHashMap;

public class MeshFailoverRecord {

    private static ConcurrentHashMap<String, Long> isolatedMap = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, Long> parentMap = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, Long> childMap = new ConcurrentHashMap<>();

    public static void addParentRecord(String apMac){
        parentMap.put(apMac, System.currentTimeMillis());
    }
    /**
     * Reports idle unless a parent record exists and is still within 15000 ms. removeParentRecord
     * makes the AP idle at once, without waiting out the timeout.
     */
    public static boolean isParentIdle(String apMac){
        if (parentMap.containsKey(apMac)){
            if (CommonUtils.isTimeoutExpired(parentMap.get(apMac), 15000L)){
                return true;
            }
        } else {
            return true;
        }
        return false;
    }
    public static void removeParentRecord(String apMac){
        parentMap.remove(apMac);
    }

    public static void addChildRecord(String apMac){
        childMap.put(apMac, System.currentTimeMillis());
    }
    public static void removeChildRecord(String apMac){
        childMap.remove(apMac);
    }
    public static boolean isChildIdle(String apMac){
        if (childMap.containsKey(apMac)){
            if (CommonUtils.isTimeoutExpired(childMap.get(apMac), 30000L)){
                return true;
            }
        } else {
            return true;
        }
        return false;
    }
    public static void addIsolated(String apMac){
        isolatedMap.put(apMac, System.currentTimeMillis());
    }
    /**
     * Returns 0 when no isolated time was ever recorded for the MAC.
     */
    public static long getIsolated(String apMac){
        if (isolatedMap.containsKey(apMac)){
            return isolatedMap.get(apMac);
        }

        return 0;
    }
}
