/*
 * Keeps, per AP MAC, the epoch-millisecond time of its last refresh; getTime returns 0 for an AP
 * never refreshed.
 */
package com.elranex.eap.domain.mesh.bean;

import com.elranex.eap.util.ExpiryChecker;

import java.util.concurrent.ConcurrentHashMap;

public class MeshDiscoveryRecord {

    private static ConcurrentHashMap<String, Long> discoveryMap = new ConcurrentHashMap<String, Long>();

    public static void refresh(String apMac) {
        discoveryMap.put(apMac, System.currentTimeMillis());
    }

    public static long getTime(String apMac) {
        if (discoveryMap.containsKey(apMac)) {
            return discoveryMap.get(apMac);
        }
        return 0;
    }

    public static boolean isExit(String apMac) {
        if (discoveryMap.containsKey(apMac)) {
            // True only when a time is stored and ExpiryChecker.isWithin answers false for it with
            // a 60000 ms window.
            if (!(ExpiryChecker.isWithin(discoveryMap.get(apMac), 60000))) {
                return true;
            }
        }

        return false;
    }

}
