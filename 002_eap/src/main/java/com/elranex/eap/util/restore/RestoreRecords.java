/*
 * Keeps a process-wide map of restored MAC strings; getRestoreValue reports 1 for a marked key and
 * -1 otherwise, and a null key throws from the ConcurrentHashMap.
 */
package com.elranex.eap.util.restore;

import java.util.concurrent.ConcurrentHashMap;

public class RestoreRecords {
    private static ConcurrentHashMap<String, Integer> restoreFlags = new ConcurrentHashMap<>();

    public static void markRestored(String mac) {
        restoreFlags.put(mac, 1);
    }

    public static void unmarkRestored(String mac) {
        restoreFlags.remove(mac);
    }

    public static Integer getRestoreValue(String mac) {
        return restoreFlags.containsKey(mac) ? restoreFlags.get(mac) : -1;
    }
}
