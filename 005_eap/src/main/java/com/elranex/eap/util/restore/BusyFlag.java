package com.elranex.eap.util.restore;

/**
 * Process-wide busy flag; only tryAcquire sets it, and release clears it without checking who set
 * it.
 */
public class BusyFlag {

    private static final int STATE_IDLE = 0;
    private static final int STATE_BUSY = 1;

    private static volatile Integer busyFlag = STATE_IDLE;
    private static Object flagLock = new Object();

    /**
     * Return busy flag.
     *
     * @return true if system is busy, else return false
     */
    public static boolean isBusy() {
        synchronized (flagLock) {
            // Compares a boxed Integer by reference; this works only because values 0 and 1 come
            // from the Integer cache.
            return busyFlag != STATE_IDLE;
        }
    }

    /**
     * Acquire busy flag resource, if the flag is 0, it is set to be 1 and true
     * is returned. Otherwise, if the flag is 1, false is returned.
     *
     * @return true if access the busyFlag is successful, else return false
     */
    public static boolean tryAcquire() {
        synchronized (flagLock) {
            if (busyFlag == STATE_IDLE) {
                busyFlag = STATE_BUSY;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Releasing when not held has no effect other than leaving the flag idle.
     */
    public static void release() {
        synchronized (flagLock) {
            busyFlag = STATE_IDLE;
        }

    }
}
