/*
 * Keeps static, process-wide adoption state keyed by MAC: adoption info, a backup copy of it, the
 * set of MACs being refreshed, and one started flag. Primary and backup entries share one map. The
 * started flag is read and changed under the class lock, and tryStart lets only one caller move it
 * from false to true until setStarted(false) or reset clears it.
 */
package com.elranex.eap.monitor.monitor.realtime;

import com.elranex.eap.domain.eap.bean.AdoptInfo;
import com.elranex.eap.domain.mesh.bean.MeshState;

import java.util.concurrent.ConcurrentHashMap;

public class AdoptInfoCache {

    /**
     * Prepended to a MAC to form the key of its backup entry in adoptInfos.
     */
    private static final String backupPrefix= "backup";


    private static volatile boolean started = false;
    private static ConcurrentHashMap<String, Boolean> refreshing = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, AdoptInfo> adoptInfos = new ConcurrentHashMap<>();

    public static void putAdoptInfo(String mac, AdoptInfo info) {
        adoptInfos.put(mac, info);
    }

    public static AdoptInfo getAdoptInfo(String mac) {
        return adoptInfos.get(mac);
    }

    public static void removeAdoptInfo(String mac) {
        adoptInfos.remove(mac);
    }

    public static void putBackupAdoptInfo(String mac, AdoptInfo info) {
        adoptInfos.put(backupPrefix+mac, info);
    }

    public static AdoptInfo getBackupAdoptInfo(String mac) {
        return adoptInfos.get(backupPrefix+mac);
    }

    public static void removeBackupAdoptInfo(String mac) {
        adoptInfos.remove(backupPrefix+mac);
    }

    /**
     * Drops both the adoption info and its backup entry for this MAC.
     */
    public static void clearAdoptInfo(String mac) {
        adoptInfos.remove(mac);
        adoptInfos.remove(backupPrefix+mac);
    }

    /**
     * Drops the in-progress refresh mark for this MAC; adoption info is left in place.
     */
    public static void clearCachedState(String mac) {
        refreshing.remove(mac);
    }

    public synchronized static boolean isStarted() {
        return started;
    }

    public synchronized static void setStarted(boolean started) {
        AdoptInfoCache.started = started;
    }

    /**
     * The check and the set happen under one lock, so of several concurrent callers only the first
     * gets true.
     */
    public synchronized static boolean tryStart() {
        if (!started) {
            started = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the live map, not a copy. After setRefreshing swaps the map, every other method here
     * works on the new one.
     */
    public static ConcurrentHashMap<String, Boolean> getRefreshing() {
        return refreshing;
    }

    public static void setRefreshing(ConcurrentHashMap<String, Boolean> refreshing) {
        AdoptInfoCache.refreshing = refreshing;
    }

    public static boolean isRefreshingEmpty() {
        return refreshing.isEmpty();
    }

    public static void markRefreshing(String mac) {
        refreshing.put(mac, true);
    }

    /**
     * Clearing the mark also tells MeshState that this MAC's refresh is complete, but only when
     * MeshState reports that the MAC exists.
     */
    public static void finishRefresh(String mac) {
        refreshing.remove(mac);
        if (MeshState.isExist(mac)) {
            MeshState.refreshComplete(mac);
        }
    }

    public static boolean isRefreshing(String mac) {
        return refreshing.containsKey(mac);
    }

    /**
     * Clears the started flag and every refresh mark, but leaves all adoption info and backups in
     * place.
     */
    public synchronized static void reset() {
        started = false;
        refreshing.clear();
    }
}
