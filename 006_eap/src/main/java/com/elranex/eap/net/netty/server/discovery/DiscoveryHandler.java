/*
 * Receives decoded discovery messages on the channel's I/O thread, registers the channel context
 * with the session registry, and hands each message with its mac to a fixed worker pool, which
 * publishes the discovery event off the I/O thread. Pending tasks are capped by a bounded queue.
 * Once the queue is full the message is dropped and released here, because the task that would
 * have released it never runs.
 */
package com.elranex.eap.net.netty.server.discovery;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.core.session.SessionRegistry;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.util.ReferenceCountUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for discovery messages; each message is handed to a worker pool
 * which publishes a discovery event for it.
 *
 */
public class DiscoveryHandler extends SimpleChannelInboundHandler<EapMessage> {

    // Maximum number of queued discovery tasks.
    private static final int MAX_QUEUE_SIZE = 10000;

    private static final Configuration config = ConfigurationLoader.load("netty.properties");

    /**
     * Read once when the class loads; a non-numeric value fails initialization of the handler
     * class.
     */
    private static final int processNum = Integer.parseInt(
            config.getProperty("discovery.process.num"));

    /**
     * Core and maximum sizes are equal, so the pool stays at processNum threads; with the default
     * abort policy a full queue makes execute throw RejectedExecutionException.
     */
    private static final ExecutorService executor = new ThreadPoolExecutor(processNum, processNum,
            0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(MAX_QUEUE_SIZE));

    static final Logger logger = LoggerFactory.getLogger(DiscoveryHandler.class);

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        logger.warn("Discovery handler exception caught :", cause.getMessage(), cause);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, EapMessage msg)
            throws Exception {
        handleMessage(ctx,msg);
    }

    protected void handleMessage(ChannelHandlerContext ctx, EapMessage msg) throws Exception {
        if (msg == null) {
            logger.error("Discovery message is null.");
            ctx.close();
            return;
        }
        SessionRegistry.register(ctx);
        // The mac is read here, before handoff, so the task carries it both for logging and as the
        // event key.
        String mac = msg.getHeader().getMac();
        try {
            executor.execute(new DiscoveryEventTask(msg, mac));
        } catch (RejectedExecutionException ex) {
            // Drop the message.
            logger.warn("Ignores this discovery message({}) as there are many too tasks waiting "
                    + "to be handled.", mac);
            ReferenceCountUtil.release(msg);
        }
    }
}
