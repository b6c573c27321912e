/*
 * Buffers messages in one static bounded queue shared by producers and the processor thread;
 * enqueue adds and dequeue takes, each waiting at most 500 ms.
 */
package com.elranex.eap.ui.discoveryutility.messaging;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.elranex.eap.ui.discoveryutility.config.NettyConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bounded queue of messages waiting to be processed.
 *
 */
public class MessageQueue {

    private static final int queueCapacity;

    static {
        // Read once at class load, so later changes to the setting do not resize the queue.
        queueCapacity = NettyConfig.msgQueueSize;
    }

    private static final int pollTimeoutMillis = 500;

    private static final Logger logger = LoggerFactory.getLogger(MessageQueue.class);

    private static BlockingQueue<QueuedMessage> queue = new LinkedBlockingQueue<QueuedMessage>(queueCapacity);

    private MessageQueue() {
    }

    /**
     * Returns false, dropping the message, when the queue stays full for the whole wait.
     */
    public static boolean enqueue(QueuedMessage message) throws InterruptedException {
        logger.debug("Offer message for mac: " + message.getMac() + ", type: " + message.getType().name() + ", msg: " + message.getModel().getStatus());
        // it will block if there is no room till the room generated in milliseconds
        return queue.offer(message, pollTimeoutMillis, TimeUnit.MILLISECONDS);

    }

    /**
     * Returns null after 500 ms with nothing queued, so callers loop or check.
     */
    public static QueuedMessage dequeue() throws InterruptedException {
        return queue.poll(pollTimeoutMillis, TimeUnit.MILLISECONDS);
    }
}
