package com.elranex.eap.concurrent.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared thread pool for batch work (batch adoption), held by one task at a time: acquire
 * returns null while another holder has it, and release shuts the pool down after its tasks end.
 */
public class ExecutorManager {

    private static final int POOL_SIZE = 10;

    private static ExecutorService executor;

    private ExecutorManager() {
    }

    /**
     * A new pool for the caller, or null when the pool is already held.
     */
    public static synchronized ExecutorService acquire() {
        // A second caller gets null, not the shared pool, so callers must check for null and try
        // again later.
        if (executor != null) {
            return null;
        }
        executor = Executors.newFixedThreadPool(POOL_SIZE);
        return executor;
    }

    /**
     * Lets the pool finish its submitted tasks and frees it for the next acquire.
     */
    public static synchronized void release() {
        if (executor != null) {
            // shutdown does not wait. Submitted tasks keep running, and a new acquire may start a
            // second pool while they finish.
            executor.shutdown();
            executor = null;
        }
    }
}
