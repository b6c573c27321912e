/*
 * Guards one shared fixed thread pool with a lock so only one thread holds it at a time.
 * acquirePool and tryAcquirePool return the pool or null, and releasePool frees it.
 */
package com.elranex.eap.pool;

import com.elranex.eap.exception.InvalidCallException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExclusiveThreadPool {

    /**
     * The thread count is twice the processor count minus one, so 4 cores give 7 threads and 1
     * core gives 1.
     */
    private  final static ExecutorService pool = Executors.newFixedThreadPool((Runtime.getRuntime().availableProcessors() * 2) - 1);

    private final static ReentrantLock poolLock = new ReentrantLock();

    private static Thread owner;

    private static final Logger log = LoggerFactory.getLogger(ExclusiveThreadPool.class);

    public static ExecutorService acquirePool(){
        if(poolLock.tryLock()){
            owner = Thread.currentThread();
            return pool;
        }else{
            return null;
        }
    }

    /**
     * Does nothing when unlocked, and throws InvalidCallException for a thread other than the last
     * acquirer. The lock is reentrant, so each successful acquire needs its own release.
     */
    public static void releasePool(){
        if(poolLock.isLocked()){
            if(Thread.currentThread() != owner){
                log.warn("can't release pool by another thread.");
                throw new InvalidCallException("invalid method call.");
            }else {
                poolLock.unlock();
            }
        }
    }

    public static ExecutorService tryAcquirePool(long timeout, TimeUnit tu) throws InterruptedException {
        if(poolLock.tryLock(timeout, tu)){
            owner = Thread.currentThread();
            return pool;
        }else{
            return null;
        }
    }
}
