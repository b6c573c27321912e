/*
 * Keeps an IDLE or DOING flag per AP MAC in a static map; the setters overwrite, and nothing here
 * removes entries.
 */
package com.elranex.eap.domain.mesh.bean;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.util.CollectionUtils;

public class MeshFailoverStatus {

    private static ConcurrentHashMap<String, Status> statusMap = new ConcurrentHashMap<String, MeshFailoverStatus.Status>();

    /**
     * An AP with no entry is not idle here, because get returns null, yet getStatus reports IDLE
     * for it; pick the method that matches the case at hand.
     */
    public static boolean isIdle(String apMac) {
        return statusMap.get(apMac) == Status.IDLE ? true : false;
    }

    public static boolean isDoing(String apMac) {
        return statusMap.get(apMac) == Status.DOING ? true : false;
    }

    public static void putDoingAps(List<String> apMacs) {
        if (!(CollectionUtils.isEmpty(apMacs))) {
            for (String apMac : apMacs) {
                statusMap.put(apMac, Status.DOING);
            }
        }
    }

    public static void refreshIDLE(String apMac) {
        statusMap.put(apMac, Status.IDLE);
    }

    public static void refreshDoing(String apMac) {
        statusMap.put(apMac, Status.DOING);
    }

    public static void refreshStatus(String apMac, int status) {
        // The int is an ordinal, 0 for IDLE and 1 for DOING, as returned by getStatus; any other
        // value throws ArrayIndexOutOfBoundsException, and reordering the enum changes what stored
        // ints mean.
        statusMap.put(apMac, Status.values()[status]);
    }

    public static int getStatus(String apMac) {
        if (statusMap.containsKey(apMac)) {
            return statusMap.get(apMac).ordinal();
        } else {
            return Status.IDLE.ordinal();
        }
    }

    public enum Status {
        IDLE, DOING;
    }
}
