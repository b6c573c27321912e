/*
 * Takes decoded discovery messages on the Netty thread and queues each one as a
 * DiscoveryPublishTask on a fixed thread pool, so publishing runs off the I/O thread. The pool
 * size is read from netty.properties when the class loads, and the pool is shared by every handler
 * instance. When MacUtil.isEnabled() is false, messages are dropped once the pool backlog reaches
 * queueLimit.
 */
package com.elranex.eap.discovery.handler;

import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.net.exception.DiscoveryException;
import com.elranex.eap.net.session.SessionRegistry;
import com.elranex.eap.util.MacUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscoveryHandler extends SimpleChannelInboundHandler<EapMessage> {

    /**
     * Example: with the flag off and 10000 tasks already queued, 10000 < 10000 is false, so the
     * message is only logged.
     */
    private int queueLimit = 10000;

    private final static Configuration configuration = ConfigurationLoader.load("netty.properties");
    /**
     * Parsed once at class load. A value that is not an integer makes class initialization fail.
     */
    private static final int discoveryProcessNum = Integer.parseInt(configuration.getProperty("discovery.process.num"));
    private static final ExecutorService executor = Executors.newFixedThreadPool(discoveryProcessNum);

    final static Logger logger = LoggerFactory.getLogger(DiscoveryHandler.class);

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Only DiscoveryException is logged, but every cause closes the channel.
        if (cause instanceof DiscoveryException) {
            DiscoveryException discoveryException = (DiscoveryException) cause;
            logger.warn("Discovery handler exception caught :", discoveryException);
        }
        ctx.close();
    }

    protected void handleMessage(ChannelHandlerContext context, EapMessage message) throws Exception {
        if (message == null) {
            logger.error("Discovery message is null.");
            context.close();
            return;
        }
        // The cast holds because newFixedThreadPool returns a ThreadPoolExecutor, whose queue size
        // is the backlog checked below.
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
        if (MacUtil.isEnabled() || pool.getQueue().size() < queueLimit) {
            // Only accepted messages update the broadcast context. A dropped message leaves the
            // previous context in place.
            SessionRegistry.setBroadcastContext(context);
            String mac = message.getHeader().getMac();
            executor.execute(new DiscoveryPublishTask(message, mac));
        } else {
            logger.debug("Ignores this discovery message as there are many too tasks waiting to be handled.");
        }
        logger.debug("Size of work queue is {}.", pool.getQueue().size());
    }

    @Override
    protected void channelRead0(final ChannelHandlerContext ctx, final EapMessage msg) throws Exception {
        handleMessage(ctx, msg);
    }

}
