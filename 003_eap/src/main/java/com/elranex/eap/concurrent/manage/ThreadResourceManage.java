package com.elranex.eap.concurrent.manage;

import com.elranex.eap.exception.EapException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * By defined here, in fact, we apply for 2 *n - 1 thread(n is the processors the jvm can
 * use at present),which will effect the jvm to get the processors resource. When you use these
 * resources to run your task, please check the "isLocked", you must free the pool when
 * you finished your task, or this thread resource will be lost, so, in your task, you should
 * use "try ,catch and finally" phrase to make sure the invoking for release.<br>
 * Do not forget, it's call by reference.
 *
 */
public class ThreadResourceManage {

	/**
	 * thread pool.
	 */
    private static final ExecutorService threadPool
            = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2 - 1);
    /**
     * lock.
     */
    private static final ReentrantLock _lock = new ReentrantLock();

    /**
     * heldLockThread.
     */
    private static Thread heldLockThread;
    /**
     * logger.
     */
    private static final Logger logger
            = LoggerFactory.getLogger(ThreadResourceManage.class);

    /**
     * let the invoking Thread try to get the thread pool. <br>
     * If can get the thread resource pool, we will return
     * the instance of that,if not, just return null.
     *
     * @return the thread pool, or null if it is held by another thread.
     */
    public static ExecutorService tryGetThreadPool() {
        // Does not block: returns null at once when another thread holds the pool. The holding
        // thread may acquire again, and each success needs its own release.
        boolean tryLock = _lock.tryLock();
        if (tryLock) {
            // Records the owner so releaseThreadPool can reject calls from other threads.
            heldLockThread = Thread.currentThread();
            // A fixed pool of availableProcessors * 2 - 1 threads, e.g. 7 on 4 processors, shared
            // by every holder in turn.
            return threadPool;
        } else {
            return null;
        }
    }

    /**
     * release the thread pool, must be called by the same thread with "tryGetThreadPool()"
     * method.
     */
    public static void releaseThreadPool() {
        // When nobody holds the lock, release does nothing, so an extra call has no effect.
        if (_lock.isLocked()) {
            Thread currentThread = Thread.currentThread();
            // Only the thread recorded by the last successful get may unlock; any other caller
            // gets EapException.
            if (currentThread != heldLockThread) {
                logger.warn("can't release pool by another thread.");
                throw new EapException("invalid method call.");
            } else {
                _lock.unlock();
            }
        }
    }

    /**
     * try to get the lock within the given timeout.
     *
     * @param timeout   time out.
     * @param unit      TimeUnit.
     * @return          ExecutorService, or null.
     * @throws InterruptedException InterruptedException.
     */
    public static ExecutorService tryGetThreadPool(final long timeout,final TimeUnit unit)
            throws InterruptedException {
        // Same as the no-argument form but waits up to the timeout; an interrupt while waiting is
        // thrown as InterruptedException.
        boolean tryLock = _lock.tryLock(timeout, unit);
        if (tryLock) {
            heldLockThread = Thread.currentThread();
            return threadPool;
        } else {
            return null;
        }
    }
}
