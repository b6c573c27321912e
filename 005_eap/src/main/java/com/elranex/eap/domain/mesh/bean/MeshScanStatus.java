/*
 * Tracks each AP MAC's mesh scan state, together with the time it was last set, in two static
 * concurrent maps that every refresh method writes together. getStatus returns the state as an
 * enum ordinal and resets stale states back to INIT, as judged by CommonUtils.isTimeoutExpired:
 * SCANNING or HAlF after 120000 ms, and FAIL after 300000 ms. Reading the state can therefore
 * change what is stored.
 */
package com.elranex.eap.domain.mesh.bean;

import com.elranex.eap.util.CommonUtils;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

public class MeshScanStatus {

    private static ConcurrentHashMap<String, Date> dateMap = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, Status> scannStatusMap = new ConcurrentHashMap<>();

    public static void refreshInit(String apMac){
        scannStatusMap.put(apMac, Status.INIT);
        dateMap.put(apMac, new Date());
    }

    public static void refreshScanning(String apMac){
        scannStatusMap.put(apMac, Status.SCANNING);
        dateMap.put(apMac, new Date());
    }

    public static void refreshFail(String apMac){
        scannStatusMap.put(apMac, Status.FAIL);
        dateMap.put(apMac, new Date());
    }

    public static void refreshHalf(String apMac){
        scannStatusMap.put(apMac, Status.HAlF);
        dateMap.put(apMac, new Date());
    }

    public static void refreshComplete(String apMac) {
        scannStatusMap.put(apMac, Status.COMPLETE);
        dateMap.put(apMac, new Date());
    }

    /**
     * status is an ordinal of Status from 0 to 4; a value outside that range throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void refreshStatus(String apMac, int status) {
        scannStatusMap.put(apMac, Status.values()[status]);
        dateMap.put(apMac, new Date());
    }

    /**
     * Like the other is-methods, this returns false for an AP with no entry, while getStatus
     * reports INIT for it.
     */
    public static boolean isInit(String apMac){
        return scannStatusMap.get(apMac) == Status.INIT;
    }

    public static boolean isScanning(String apMac){
        return scannStatusMap.get(apMac) == Status.SCANNING;
    }

    public static boolean isHalf(String apMac){
        return scannStatusMap.get(apMac) == Status.HAlF;
    }

    public static boolean isFail(String apMac){
        return scannStatusMap.get(apMac) == Status.FAIL;
    }

    public static boolean isComplete(String apMac) {
        return scannStatusMap.get(apMac) == Status.COMPLETE;
    }

    public static int getStatus(String apMac){
        // An unknown MAC reports INIT (0) without storing any entry.
        if (scannStatusMap.get(apMac) == null){
            return Status.INIT.ordinal();
        } else {
            if (scannStatusMap.get(apMac) == Status.HAlF
                    || scannStatusMap.get(apMac) == Status.SCANNING){
                if (dateMap.containsKey(apMac)){
                    if (CommonUtils.isTimeoutExpired(dateMap.get(apMac).getTime(), 120000L))
                    {
                        // The reset stores INIT with a fresh time. An AP left in SCANNING reads 1
                        // until its 120000 ms timeout passes, and reads 0 from then on.
                        refreshInit(apMac);
                        return Status.INIT.ordinal();
                    }
                }
            } else if (scannStatusMap.get(apMac) == Status.FAIL) {
                if (dateMap.containsKey(apMac)){
                    if (CommonUtils.isTimeoutExpired(dateMap.get(apMac).getTime(), 300000L))
                    {
                        refreshInit(apMac);
                        return Status.INIT.ordinal();
                    }
                }
            }
        }
        return scannStatusMap.get(apMac).ordinal();
    }

    /**
     * Ordinals travel as ints through getStatus and refreshStatus, so reordering these constants
     * changes what callers receive: INIT 0, SCANNING 1, HAlF 2, FAIL 3, COMPLETE 4.
     */
    public enum Status {
        INIT,
        SCANNING,
        HAlF,
        FAIL,
        COMPLETE,
    }
}
