/*
 * Records, per AP MAC, the millisecond time of its last refresh in a static concurrent map shared
 * by all callers. isExit counts an AP as present only while that time is within the 60000 ms
 * timeout of CommonUtils.isTimeoutExpired.
 */
package com.elranex.eap.domain.mesh.bean;

import com.elranex.eap.util.CommonUtils;

import java.util.concurrent.ConcurrentHashMap;

public class MeshDiscoveryRecord {

    private static ConcurrentHashMap<String, Long> discoveryMap = new ConcurrentHashMap<>();

    public static void refresh(String apMac) {
        discoveryMap.put(apMac, System.currentTimeMillis());
    }

    public static long getTime(String apMac) {
        if (discoveryMap.containsKey(apMac)) {
            return discoveryMap.get(apMac);
        }

        // An unknown MAC yields 0 rather than null.
        return 0;
    }

    public static boolean isExit(String apMac) {
        if (discoveryMap.containsKey(apMac)) {
            if (!CommonUtils.isTimeoutExpired(discoveryMap.get(apMac), 60000L)) {
                return true;
            }
        }
            return false;
    }

}
