/*
 * Counts the items of one restore run in static state. reset sets the total and clears everything.
 * addItem records a key as pending with its start time, and completeItem or failItem drops the key
 * and raises a counter. cancelAll closes the run and fails each key still pending, after which
 * getResult reports the closed form. Counters change under lock; the maps are concurrent and can
 * be replaced through their setters.
 */
package com.elranex.eap.util.restore;

import java.util.concurrent.ConcurrentHashMap;

public class RestoreStatistics {
    private static int total = 0;
    private static volatile int successCount = 0;
    private static volatile int failedCount = 0;
    private static volatile int removedCount = 0;
    private static volatile boolean closed = false;

    private static ConcurrentHashMap<String, Boolean> pendingMap = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, Long> timestampMap = new ConcurrentHashMap<>();

    private static Object lock = new Object();

    public static ConcurrentHashMap<String, Boolean> getPendingMap() {
        return pendingMap;
    }

    public static void setPendingMap(ConcurrentHashMap<String, Boolean> pendingMap) {
        RestoreStatistics.pendingMap = pendingMap;
    }

    public static ConcurrentHashMap<String, Long> getTimestampMap() {
        return timestampMap;
    }

    public static void setTimestampMap(ConcurrentHashMap<String, Long> timestampMap) {
        RestoreStatistics.timestampMap = timestampMap;
    }

    public static int getTotal() {
        return total;
    }

    public static void setTotal(int total) {
        RestoreStatistics.total = total;
    }

    /**
     * Must run before a new batch: it clears both maps and all counters, and reopens the run after
     * cancelAll.
     */
    public static void reset(int itemTotal) {
        pendingMap.clear();
        timestampMap.clear();

        total = itemTotal;
        successCount = 0;
        failedCount = 0;
        removedCount = 0;

        closed = false;
    }

    /**
     * Each added key raises successCount, so that counter counts items added, not items finished.
     */
    public static void addItem(String key) {
        pendingMap.put(key, true);
        timestampMap.put(key, System.currentTimeMillis());
        synchronized (lock) {
            successCount++;
        }
    }

    public static void completeItem(String key) {
        pendingMap.remove(key);
        timestampMap.remove(key);
        synchronized (lock) {
            failedCount++;
        }
    }

    public static void failItem(String key) {
        pendingMap.remove(key);
        timestampMap.remove(key);
        // This increment is under the lock, like the other counters.
        synchronized (lock) {
            removedCount++;
        }
    }

    public static void cancelAll() {
        // 标记为关闭，并移除所有等待中的item
        synchronized (lock) {
            closed = true;
        }
        // keys() is taken afresh on each pass and failItem removes the key it returns, so the loop
        // ends once the map is empty; each key pending at close adds one to removedCount.
        while (pendingMap.keys().hasMoreElements()) {
            failItem(pendingMap.keys().nextElement());
        }
    }

    public static boolean isClosed() {
        return closed;
    }

    public static boolean isPending(String key) {
        return pendingMap.get(key) != null;
    }

    /**
     * Example: total 3 with two completeItem calls and one failItem call gives 2 + 1 = 3, so the
     * result is true. With total 0 it is true before any item arrives.
     */
    public static boolean isAllDone() {
        return (failedCount + removedCount) == total;
    }

    public static RestoreResult getResult() {
        RestoreResult result;
        // Once closed, the result is forced to done and splits total into failedCount and the
        // rest: total 10 with failedCount 4 passes 10, 4, 6, 10.
        if (closed) {
            result = new RestoreResult(true,
                total,
                failedCount,
                total - failedCount,
                total);
        } else {
            result = new RestoreResult(isAllDone(),
                successCount,
                failedCount,
                removedCount,
                total);
        }
        return result;
    }
}
