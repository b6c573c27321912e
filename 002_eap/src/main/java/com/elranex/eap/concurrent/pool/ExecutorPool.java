/*
 * Hands one shared fixed thread pool to a single holder at a time. Access is guarded by a
 * ReentrantLock, and the holding thread is recorded in owner. Each acquire or acquireWithTimeout
 * must be paired with a release on the same thread.
 */
package com.elranex.eap.concurrent.pool;

import com.elranex.eap.exception.EapException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 用处：分配线程
 * 
 *
 */
public class ExecutorPool {

	private static final ExecutorService pool;

	private static final ReentrantLock lock;

	private static Thread owner;

	private static final Logger logger = LoggerFactory.getLogger(ExecutorPool.class);

	static {

		// Pool size is twice the processor count minus one, so 4 processors give 7 threads and 1
		// processor gives 1.
		pool = Executors.newFixedThreadPool(2 * Runtime.getRuntime().availableProcessors() - 1);
		lock = new ReentrantLock();
	}

	/**
	 * 获取线程池，已被占用时返回null
	 */
	public static ExecutorService acquire() {

		// Does not wait. A thread already holding the lock succeeds again and raises the hold
		// count, so it then needs one release per acquire.
		if (lock.tryLock()) {

			owner = Thread.currentThread();
			return pool;
		} else {

			return null;
		}
	}

	/**
	 * 释放池，必须与acquire-release配对使用
	 */
	public static void release() {

		if (lock.isLocked()) {

			if (Thread.currentThread() != owner) {

				logger.warn("can't release pool by another thread.");
				throw new EapException("invalid method call.");
			}

			lock.unlock();
		}
	}

	/**
	 * 获取线程池，超时等待
	 */
	public static ExecutorService acquireWithTimeout(long timeout, TimeUnit tu) throws InterruptedException {

		if (lock.tryLock(timeout, tu)) {
			owner = Thread.currentThread();
			return pool;
		} else {
			return null;
		}
	}

}
