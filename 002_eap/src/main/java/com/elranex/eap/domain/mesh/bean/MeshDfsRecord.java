/*
 * Keeps, per AP MAC, an end time in epoch milliseconds set by refresh; isDfsDoing reports true
 * while the clock is before that time. Entries stay in the map until remove is called.
 */
package com.elranex.eap.domain.mesh.bean;

import java.util.concurrent.ConcurrentHashMap;

public class MeshDfsRecord {

    private static ConcurrentHashMap<String, Long> meshDfsMap = new ConcurrentHashMap<String, Long>();

    public static void refresh(String apMac, long futureTime) {
        meshDfsMap.put(apMac, futureTime);
    }

    public static boolean isDfsDoing(String apMac) {
        if (meshDfsMap.containsKey(apMac)) {
            // Example: with the end time 300000 ms ahead both checks pass; at 500000 ms ahead, or
            // once the time has passed, it returns false.
            if (System.currentTimeMillis() < meshDfsMap.get(apMac)) {
                // end times more than 400 s ahead are ignored
                if (Math.abs(meshDfsMap.get(apMac) - System.currentTimeMillis()) < 400000) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void remove(String apMac) {
        meshDfsMap.remove(apMac);
    }
}
