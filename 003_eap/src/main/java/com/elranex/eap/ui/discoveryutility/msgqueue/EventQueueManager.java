/*
 * Holds the one bounded queue that the listeners write AP events into and EventProcessService
 * reads from, with its capacity taken from NettyConfig.msgQueueSize.
 */
package com.elranex.eap.ui.discoveryutility.msgqueue;

import com.elranex.eap.ui.discoveryutility.config.NettyConfig;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class EventQueueManager {
	
	private static final int QUEUE_MAX_SIZE = NettyConfig.msgQueueSize;
	/**
	 * Milliseconds, used by both offer and poll.
	 */
	private static final int timeout = 500;
	
	private static BlockingQueue<MsgEvent> msgQueue = new LinkedBlockingQueue<MsgEvent>(QUEUE_MAX_SIZE);

	public static boolean offerMsg(MsgEvent msg) throws InterruptedException {
		// Returns false if the queue is still full after the wait, and the event is then dropped.
		return msgQueue.offer(msg, timeout, TimeUnit.MILLISECONDS);
	}

	public static MsgEvent pollMsg() throws InterruptedException {
		return msgQueue.poll(timeout, TimeUnit.MILLISECONDS);
	}

    private EventQueueManager() {}
}
