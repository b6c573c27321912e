/*
 * Records, per AP key, the wall-clock time in milliseconds when an upgrade send started, in a
 * shared static map that UpgradeTimeoutTask scans and prunes on expiry.
 */
package com.elranex.eap.monitor.monitor.upgrade;

import java.util.concurrent.ConcurrentHashMap;

public class UpgradeStartTimes {

    private static ConcurrentHashMap<String, Long> startTimes = new ConcurrentHashMap<>();

    public static ConcurrentHashMap<String, Long> getStartTimes() {
        return startTimes;
    }

    public static void setStartTimes(ConcurrentHashMap<String, Long> startTimes) {
        UpgradeStartTimes.startTimes = startTimes;
    }

    public static void markStart(String mac) {
        startTimes.put(mac, System.currentTimeMillis());
    }

    public static void removeStart(String mac) {
        startTimes.remove(mac);
    }
}
