/*
 * Process-wide state for one restore run: reset clears per-key flags and timestamps and sets the
 * expected total. recordSuccess, recordFailure and recordSkip then update the per-key entries and
 * counters, and getResult turns those counters into a RestoreResult. The maps can be swapped
 * through the setters, so every method acts on whichever map is currently installed. Counters are
 * bumped under a shared lock, while the maps rely on their own concurrency.
 */
package com.elranex.eap.util.restore;

import java.util.concurrent.ConcurrentHashMap;

public class RestoreTracker {

    private static int totalCount = 0;// NOSONAR

    private static volatile int successCount = 0;// NOSONAR
    private static volatile int failCount = 0;// NOSONAR
    private static volatile int skipCount = 0;// NOSONAR

    private static volatile boolean finished = false;// NOSONAR
    private static ConcurrentHashMap<String, Boolean> restoreFlags = new ConcurrentHashMap<>();// NOSONAR
    private static ConcurrentHashMap<String, Long> restoreTimes = new ConcurrentHashMap<>();// NOSONAR
    private static Object lock = new Object();// NOSONAR

    public static ConcurrentHashMap<String, Boolean> getRestoreFlags() {
        return restoreFlags;
    }

    public static void setRestoreFlags(ConcurrentHashMap<String, Boolean> flags) {
        restoreFlags = flags;
    }

    public static ConcurrentHashMap<String, Long> getRestoreTimes() {
        return restoreTimes;
    }

    public static void setRestoreTimes(ConcurrentHashMap<String, Long> times) {
        restoreTimes = times;
    }

    public static int getTotalCount() {
        return totalCount;
    }

    public static void setTotalCount(int total) {
        totalCount = total;
    }

    /**
     * Call before a run; it clears the installed maps in place rather than replacing them, so maps
     * handed to the setters are emptied too.
     */
    public static void reset(int total) {
        restoreFlags.clear();
        restoreTimes.clear();
        totalCount = total;
        successCount = 0;
        failCount = 0;
        skipCount = 0;
        finished = false;
    }

    /**
     * A success is the only outcome that leaves a flag and a millisecond timestamp for the key,
     * which hasRestored later detects.
     */
    public static void recordSuccess(String key) {
        restoreFlags.put(key, true);
        restoreTimes.put(key, System.currentTimeMillis());
        synchronized(lock) {
            ++successCount;
        }
    }

    public static void recordFailure(String key) {
        // Failure and skip both drop any entry an earlier success left for the key; only the
        // counter they bump differs.
        restoreFlags.remove(key);
        restoreTimes.remove(key);
        synchronized(lock) {
            ++failCount;
        }
    }

    public static void recordSkip(String key) {
        restoreFlags.remove(key);
        restoreTimes.remove(key);
        synchronized(lock) {
            ++skipCount;
        }
    }

    public static void cancelAll() {
        synchronized(lock) {
            finished = true;
        }

        // The key enumeration is re-read on each pass, and recordSkip removes that key, so the
        // loop ends once the map is empty, adding one skip per flagged key.
        while(restoreFlags.keys().hasMoreElements()) {
            String key = restoreFlags.keys().nextElement();
            recordSkip(key);
        }

    }

    public static boolean isFinished() {
        return finished;
    }

    public static boolean hasRestored(String key) {
        return restoreFlags.get(key) != null;
    }

    public static boolean isComplete() {
        return failCount + skipCount == totalCount;
    }

    public static RestoreResult getResult() {
        RestoreResult result = null;
        // After cancelAll, the result is built from the total and the failure count alone, and the
        // success and skip counters are ignored.
        if (finished) {
            result = new RestoreResult(true, totalCount, failCount, totalCount - failCount, totalCount);
        } else {
            result = new RestoreResult(isComplete(), successCount, failCount, skipCount, totalCount);
        }

        return result;
    }
}
