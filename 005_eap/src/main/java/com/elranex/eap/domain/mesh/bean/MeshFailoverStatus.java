/*
 * Holds the failover state of each AP MAC, either IDLE or DOING, in a static concurrent map shared
 * by all callers. The state can be set per AP, set to DOING in bulk from a list (a null or empty
 * list does nothing), or set from an ordinal int.
 */
package com.elranex.eap.domain.mesh.bean;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.util.CollectionUtils;

public class MeshFailoverStatus {

    private static ConcurrentHashMap<String, Status> statusMap = new ConcurrentHashMap<>();

    /**
     * An AP with no entry is not idle here, even though getStatus reports IDLE's ordinal for it.
     */
    public static boolean isIdle(String apMac){
        return statusMap.get(apMac) == Status.IDLE;
    }

    public static boolean isDoing(String apMac){
        return statusMap.get(apMac) == Status.DOING;
    }

    public static void putDoingAps(List<String> apMacs) {
        if (!CollectionUtils.isEmpty(apMacs)) {
            for (String apMac : apMacs) {
                statusMap.put(apMac, Status.DOING);
            }
        }
    }

    public static void refreshIDLE(String apMac) {
        statusMap.put(apMac, Status.IDLE);
    }

    public static void refreshDoing(String apMac){
        statusMap.put(apMac, Status.DOING);
    }

    /**
     * status must be 0 for IDLE or 1 for DOING; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void refreshStatus(String apMac, int status) {
        statusMap.put(apMac, Status.values()[status]);
    }

    public static int getStatus(String apMac){
        if (statusMap.containsKey(apMac)){
            return statusMap.get(apMac).ordinal();
        }
        return Status.IDLE.ordinal();
    }

    public enum Status {
        IDLE,
        DOING,
    }
}
