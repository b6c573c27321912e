/*
 * Tracks each AP's realtime status and firmware compatibility in two static concurrent maps keyed
 * by AP MAC. add and delete write the status. Each is* query reads it and compares it with one
 * RealtimeStatus constant, so each returns true for just that state. An AP with no entry counts as
 * init and as compatible, but not as upgrading, rebooting, configuring, adoptConfiguring or
 * rebootok. reset clears statuses only, so compatibility flags carry over.
 */
package com.elranex.eap.monitor.monitor.realtime;

import java.util.concurrent.ConcurrentHashMap;

public class ApStatusStore {

    private static ConcurrentHashMap<String, RealtimeStatus> apStatusMap = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, Boolean> firmwareCompatibleMap = new ConcurrentHashMap<>();

    public static ConcurrentHashMap<String, RealtimeStatus> getApStatusMap() {
        return apStatusMap;
    }

    public static void setApStatusMap(ConcurrentHashMap<String, RealtimeStatus> apStatusMap) {
        ApStatusStore.apStatusMap = apStatusMap;
    }

    public static ConcurrentHashMap<String, Boolean> getFirmwareCompatibleMap() {
        return firmwareCompatibleMap;
    }

    public static void setFirmwareCompatibleMap(ConcurrentHashMap<String, Boolean> firmwareCompatibleMap) {
        ApStatusStore.firmwareCompatibleMap = firmwareCompatibleMap;
    }

    /**
     * Only apStatusMap is cleared; firmwareCompatibleMap keeps its entries, so compatible()
     * answers as before.
     */
    public static void reset() {
        apStatusMap.clear();
    }

    public static void add(String apMac, RealtimeStatus status) {
        apStatusMap.put(apMac, status);
    }

    public static void delete(String apMac) {
        apStatusMap.remove(apMac);
    }

    /**
     * A missing entry yields true, so an AP that was never added, or was deleted, is treated as
     * initialising.
     */
    public static boolean isInit(String apMac) {
        RealtimeStatus status = apStatusMap.get(apMac);
        return status == null ? true : status.equals(RealtimeStatus.init);
    }

    public static boolean isUpgrading(String apMac) {
        RealtimeStatus status = apStatusMap.get(apMac);
        // A missing entry yields false here and in the other is* checks below; only isInit
        // defaults to true.
        return status == null ? false : status.equals(RealtimeStatus.upgrading);
    }

    public static boolean isRebooting(String apMac) {
        RealtimeStatus status = apStatusMap.get(apMac);
        return status == null ? false : status.equals(RealtimeStatus.rebooting);
    }

    public static boolean isConfiguring(String apMac) {
        RealtimeStatus status = apStatusMap.get(apMac);
        return status == null ? false : status.equals(RealtimeStatus.configuring);
    }

    public static boolean isAdoptConfiguring(String apMac) {
        RealtimeStatus status = apStatusMap.get(apMac);
        return status == null ? false : status.equals(RealtimeStatus.adoptConfiguring);
    }

    public static boolean isRebootOk(String apMac) {
        RealtimeStatus status = apStatusMap.get(apMac);
        return status == null ? false : status.equals(RealtimeStatus.rebootok);
    }

    public static void initFirmwareCompatible(String apMac, boolean compatible) {
        firmwareCompatibleMap.put(apMac, compatible);
    }

    /**
     * Unboxes the stored flag. An absent MAC defaults to true, so only an explicit
     * initFirmwareCompatible(mac, false) makes this return false.
     */
    public static boolean compatible(String apMac) {
        Boolean compatible = firmwareCompatibleMap.get(apMac);
        return compatible == null ? true : compatible;
    }
}
