/*
 * Static counters track a restore run: start sets the expected total and clears progress,
 * increment adds finished items under a lock, and completion means the done count exactly equals
 * that total.
 */
package com.elranex.eap.util.restore;

public class RestoreProgress {
    private static int baseCount = 0;
    private static volatile int doneCount = 0;

    public static void start(int total) {
        baseCount = total;
        doneCount = 0;
    }

    public static synchronized void increment(int count) {
        doneCount += count;
    }

    public static void markComplete() {
        doneCount = baseCount;
    }

    public static boolean isComplete() {
        return doneCount == baseCount;
    }

    public static RestoreResult getResult() {
        return new RestoreResult(isComplete(), 0, doneCount, 0, baseCount);
    }
}
