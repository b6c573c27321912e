/*
 * Tracks a scan state per AP MAC in one static map and the time of the last state change in a
 * second; every refresh method writes both, so the two stay paired. The is methods read the raw
 * state, while getStatus may first reset an aged SCANNING, HAlF or FAIL state to INIT through
 * refreshInit, which also restamps the time.
 */
package com.elranex.eap.domain.mesh.bean;

import com.elranex.eap.util.ExpiryChecker;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

public class MeshScanStatus {

    private static ConcurrentHashMap<String, Date> dateMap = new ConcurrentHashMap<String, Date>();
    private static ConcurrentHashMap<String, Status> scannStatusMap = new ConcurrentHashMap<String, Status>();

    public static void refreshInit(String apMac) {
        scannStatusMap.put(apMac, Status.INIT);
        dateMap.put(apMac, new Date());
    }

    public static void refreshScanning(String apMac) {
        scannStatusMap.put(apMac, Status.SCANNING);
        dateMap.put(apMac, new Date());
    }

    public static void refreshFail(String apMac) {
        scannStatusMap.put(apMac, Status.FAIL);
        dateMap.put(apMac, new Date());
    }

    public static void refreshHalf(String apMac) {
        scannStatusMap.put(apMac, Status.HAlF);
        dateMap.put(apMac, new Date());
    }

    public static void refreshComplete(String apMac) {
        scannStatusMap.put(apMac, Status.COMPLETE);
        dateMap.put(apMac, new Date());
    }

    /**
     * The int is an ordinal: 0 INIT, 1 SCANNING, 2 FAIL, 3 HAlF, 4 COMPLETE; other values throw
     * ArrayIndexOutOfBoundsException.
     */
    public static void refreshStatus(String apMac, int status) {
        scannStatusMap.put(apMac, Status.values()[status]);
        dateMap.put(apMac, new Date());
    }

    public static boolean isInit(String apMac) {
        return scannStatusMap.get(apMac) == Status.INIT;
    }

    public static boolean isScanning(String apMac) {
        return scannStatusMap.get(apMac) == Status.SCANNING;
    }

    public static boolean isHalf(String apMac) {
        return scannStatusMap.get(apMac) == Status.HAlF;
    }

    public static boolean isFail(String apMac) {
        return scannStatusMap.get(apMac) == Status.FAIL;
    }

    public static boolean isComplete(String apMac) {
        return scannStatusMap.get(apMac) == Status.COMPLETE;
    }

    /**
     * Unlike the is methods, this call can change state, so isScanning may answer differently
     * after it than before it.
     */
    public static int getStatus(String apMac) {

        // An AP with no entry reports INIT without anything being stored.
        if (scannStatusMap.get(apMac) != null) {
            if (scannStatusMap.get(apMac) == Status.HAlF
                    || scannStatusMap.get(apMac) == Status.SCANNING) {
                if (dateMap.containsKey(apMac)) {
                    // a half/scanning state is reset to "init" after 2 min
                    if (ExpiryChecker.isWithin(dateMap.get(apMac).getTime(), 120000)) {
                        refreshInit(apMac);
                        return Status.INIT.ordinal();
                    }
                }

            } else if (scannStatusMap.get(apMac) == Status.FAIL && dateMap.containsKey(apMac)) {
                // a fail state is reset to "init" after 5 min
                if (ExpiryChecker.isWithin(dateMap.get(apMac).getTime(), 300000)) {
                    refreshInit(apMac);
                    return Status.INIT.ordinal();
                }
            }
            // Reached for INIT and COMPLETE, which never age out, and for the other states when
            // the ExpiryChecker test fails.
            return scannStatusMap.get(apMac).ordinal();
        } else {
            return Status.INIT.ordinal();
        }

    }

    public enum Status {
        /**
         * getStatus and refreshStatus pass these ordinals as ints, so inserting or reordering
         * constants changes the meaning of stored values.
         */
        INIT, SCANNING, FAIL, HAlF, COMPLETE;
    }
}
