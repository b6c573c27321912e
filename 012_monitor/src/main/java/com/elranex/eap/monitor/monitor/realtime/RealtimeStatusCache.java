/*
 * Tracks one realtime status and one boolean flag per MAC in two static concurrent maps. Each isX
 * check reads the status once and compares it with one constant. A MAC with no entry counts as
 * init and as no other state, while isFlagSet treats a missing flag as set. The getters hand out
 * the live maps, and the setters replace them outright.
 */
package com.elranex.eap.monitor.monitor.realtime;

import java.util.concurrent.ConcurrentHashMap;

public class RealtimeStatusCache {

    private static ConcurrentHashMap<String, RealtimeStatus> statusMap = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, Boolean> flagMap = new ConcurrentHashMap<>();

    public static ConcurrentHashMap<String, RealtimeStatus> getStatusMap() {
        return statusMap;
    }

    public static void setStatusMap(ConcurrentHashMap<String, RealtimeStatus> statusMap) {
        RealtimeStatusCache.statusMap = statusMap;
    }

    public static ConcurrentHashMap<String, Boolean> getFlagMap() {
        return flagMap;
    }

    public static void setFlagMap(ConcurrentHashMap<String, Boolean> flagMap) {
        RealtimeStatusCache.flagMap = flagMap;
    }

    /**
     * Empties only the statuses; flags stored through setFlag remain.
     */
    public static void clearStatuses() {
        statusMap.clear();
    }

    public static void putStatus(String mac, RealtimeStatus status) {
        statusMap.put(mac, status);
    }

    public static void removeStatus(String mac) {
        statusMap.remove(mac);
    }

    public static boolean hasStatus(String mac) {
        return statusMap.containsKey(mac);
    }

    /**
     * A missing entry returns true, so a MAC never seen and one put to init look the same. For
     * example, after removeStatus(mac), isInit(mac) is true and isRebooting(mac) is false.
     */
    public static boolean isInit(String mac) {
        RealtimeStatus status = statusMap.get(mac);
        return status==null?true:status.equals(RealtimeStatus.init);
    }

    public static boolean isUpgrading(String mac) {
        RealtimeStatus status = statusMap.get(mac);
        return status==null?false:status.equals(RealtimeStatus.upgrading);
    }

    public static boolean isRebooting(String mac) {
        RealtimeStatus status = statusMap.get(mac);
        return status==null?false:status.equals(RealtimeStatus.rebooting);
    }

    public static boolean isConfiguring(String mac) {
        RealtimeStatus status = statusMap.get(mac);
        return status==null?false:status.equals(RealtimeStatus.configuring);
    }

    public static boolean isAdoptConfiguring(String mac) {
        RealtimeStatus status = statusMap.get(mac);
        return status==null?false:status.equals(RealtimeStatus.adoptConfiguring);
    }

    public static boolean isRebootOk(String mac) {
        RealtimeStatus status = statusMap.get(mac);
        return status==null?false:status.equals(RealtimeStatus.rebootok);
    }

    public static void setFlag(String mac, boolean setOk) {
        flagMap.put(mac, setOk);
    }

    /**
     * Defaults to true when no flag was stored, so only an explicit setFlag(mac, false) makes this
     * return false.
     */
    public static boolean isFlagSet(String mac) {
        Boolean flag = flagMap.get(mac);
        return flag == null?true:flag.booleanValue();
    }
}
