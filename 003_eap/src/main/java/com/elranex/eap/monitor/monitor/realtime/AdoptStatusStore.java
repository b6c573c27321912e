/*
 * Holds adoption state for the whole process in static fields: a batch-adopt flag, a map of AP
 * MACs currently being adopted, and AdoptInfo records keyed by MAC. Each MAC can also keep a
 * second, backup AdoptInfo in the same map under a prefixed key. addAdoptingAp marks an AP and
 * removeAdoptedAp clears it. reset clears the flag and the adopting map but leaves every AdoptInfo
 * record, primary and backup, in place.
 */
package com.elranex.eap.monitor.monitor.realtime;

import com.elranex.eap.domain.eap.bean.AdoptInfo;

import java.util.concurrent.ConcurrentHashMap;

public class AdoptStatusStore {
    /**
     * Prefix that keeps backup entries apart from primary ones in adoptInfoMap; for MAC "aa" the
     * backup key is "backupaa".
     */
    private final static String backupKey = "backup";

    /**
     * Declared volatile so a flag set on one thread is visible to readers on other threads without
     * locking.
     */
    private static volatile boolean batchAdopt = false;
    /**
     * addAdoptingAp only stores true, so callers test whether a key is present with
     * existAdoptingAp.
     */
    private static ConcurrentHashMap<String, Boolean> adoptingMap = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, AdoptInfo> adoptInfoMap = new ConcurrentHashMap<>();

    public static void saveAdoptInfo(String mac, AdoptInfo adoptInfo) {
        adoptInfoMap.put(mac, adoptInfo);
    }

    public static AdoptInfo getAdoptInfo(String mac) {
        return adoptInfoMap.get(mac);
    }

    public static void removeAdoptInfo(String mac) {
        adoptInfoMap.remove(mac);
    }

    public static void saveBackupAdoptInfo(String mac, AdoptInfo adoptInfo) {
        adoptInfoMap.put(backupKey + mac, adoptInfo);
    }

    public static AdoptInfo getBackupAdoptInfo(String mac) {
        return adoptInfoMap.get(backupKey + mac);
    }

    public static void removeBackupAdoptInfo(String mac) {
        adoptInfoMap.remove(backupKey + mac);
    }

    public static boolean isBatchAdopting() {
        return batchAdopt;
    }

    public static void setBatchAdopting(boolean flag) {
        batchAdopt = flag;
    }

    public static ConcurrentHashMap<String, Boolean> getAdoptingMap() {
        return adoptingMap;
    }

    /**
     * Swaps in a whole new map; any reference a caller got earlier from getAdoptingMap still
     * points at the old instance.
     */
    public static void setAdoptingMap(ConcurrentHashMap<String, Boolean> adoptingMap) {
        AdoptStatusStore.adoptingMap = adoptingMap;
    }

    public static boolean isAdoptingMapEmpty() {
        return adoptingMap.isEmpty();
    }

    public static void addAdoptingAp(String mac) {
        adoptingMap.put(mac, true);
    }

    public static void removeAdoptedAp(String mac) {
        adoptingMap.remove(mac);
    }

    public static boolean existAdoptingAp(String mac) {
        return adoptingMap.containsKey(mac);
    }


    public static void reset() {
        setBatchAdopting(false);
        adoptingMap.clear();
    }
}
