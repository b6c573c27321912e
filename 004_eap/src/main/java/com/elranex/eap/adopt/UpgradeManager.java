/*
 * Singleton MessageSender that writes messages to device out channels and drives firmware
 * upgrades. sendBytes starts the shared upgrade server once, builds one request per MAC carrying
 * the file length and upgrade port, and runs each request as an UpgradeTask on a new cached pool.
 * The tasks share one static semaphore sized by max.upgrade.eap.num. Whichever task or listener
 * returns the last permit clears ChannelRegistry, and stop shuts down the latest pool and closes
 * every upgrade channel.
 */
package com.elranex.eap.adopt;

import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.domain.message.body.EapUpgradeBody;
import com.elranex.eap.callback.MessageSender;
import com.elranex.eap.net.config.NettyConfig;
import com.elranex.eap.net.event.EventNotifier;
import com.elranex.eap.messaging.MessageFactory;
import com.elranex.eap.net.session.SessionRegistry;
import com.elranex.eap.server2.EapServer;
import com.elranex.eap.server.cache.ChannelRegistry;
import com.elranex.eap.util.upgrade.UpgradeState;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class UpgradeManager implements MessageSender {
    private static final UpgradeManager INSTANCE = new UpgradeManager();

    static final Logger LOG = LoggerFactory.getLogger(UpgradeManager.class);

    /**
     * Loaded during class initialization. A missing or non-numeric max.upgrade.eap.num or
     * upgrade.channel.timeout makes Integer.valueOf throw, which fails class initialization.
     */
    private static final Configuration CONFIG = ConfigurationLoader.load("netty.properties");

    //max upgrade num at the same time
    static final int MAX_UPGRADE_NUM = Integer.valueOf(CONFIG.getProperty("max.upgrade.eap.num"));
    //upgrade channel build timeout
    private static final int UPGRADE_CHANNEL_TIMEOUT = Integer.valueOf(CONFIG.getProperty("upgrade.channel.timeout"));


    private static final EapServer upgradeServer  = new EapServer();

    /**
     * Declared volatile so that the unlocked first check in sendBytes sees a start completed by
     * another thread. The second check, made under lock, stops the server from being started
     * twice.
     */
    private volatile boolean running = false;

    private Object lock = new Object();
    // One semaphore for all calls, so the concurrency cap applies across overlapping calls.
    private static final Semaphore semaphore = new Semaphore(MAX_UPGRADE_NUM);
    private static ExecutorService executor;

    private UpgradeManager() {
    }

    public static UpgradeManager getInstance() {
        return INSTANCE;
    }

    @Override
    public void sendMessage(String mac,  EapMessage msg) {
        if (mac == null || msg == null) {
            return;
        }
        ChannelHandlerContext ctx = SessionRegistry.getOutChannel(mac);
        if (ctx == null) {
            LOG.debug("manage ctx is null for mac :" + mac);
            return;
        }
        // A config body gets a RestoreFinishListener carrying its sequence id, so a pending
        // restore can be finished once the write completes. Other messages are written with no
        // listener.
        ChannelFuture future = ctx.writeAndFlush(msg);
        if (msg.getBody() instanceof EapConfigBody) {
            int configId = ((EapConfigBody) msg.getBody()).getSequenceId();
            future.addListener(new RestoreFinishListener(this, mac, configId));
        }
    }

    /**
     * firmware upgrade.
     *
     * @param macs    mac list to be upgraded
     * @param content upgrade file
     */
    @Override
    public void sendBytes(List<String> macs, byte[] content) {
        if (CollectionUtils.isEmpty(macs) || content == null) {
            LOG.warn("EAP to upgrade is null or upgrade file is null.");
            return;
        }
        // If start is interrupted, running stays false and nothing is sent, so the next call tries
        // the start again.
        if (!running) {
            synchronized (lock) {
                if (!running) {
                    try {
                        upgradeServer.start();
                        running = true;
                        LOG.debug("upgrade server running...");
                    } catch (InterruptedException ex) {
                        LOG.warn("upgrade service exception: " + ex);
                        return;
                    }
                }
            }
        }
        List<EapMessage> upgradeMsgList = buildUpgradeMessages(macs, content.length, NettyConfig.upgradePort);
        if (!CollectionUtils.isEmpty(upgradeMsgList)) {
            // Each call with messages creates a new pool and stores it in the static field, and
            // stop acts only on the pool stored there.
            executor = Executors.newCachedThreadPool();
            // State is reset before any task runs, and only while no upgrade holds a permit, so
            // markUpgrading and markFinished start from a clean slate without losing a running
            // batch's marks.
            if (semaphore.availablePermits() == MAX_UPGRADE_NUM) {
                UpgradeState.reset();
            }
            for (EapMessage req : upgradeMsgList) {
                //build upgrade context which can write upgrade request.
                UpgradeTask task = new UpgradeTask(this, req, semaphore, content);
                // Tasks start at once but block in acquire while every permit is held, so a large
                // batch runs in waves. For example, a cap of 2 with 5 MACs allows at most 2 tasks
                // between acquire and transfer end at one time.
                executor.execute(task);
            }
        }
    }

    private List<EapMessage> buildUpgradeMessages(List<String> macs, int length, int port) {
        List<EapMessage> msgs = new ArrayList<>();
        for (String mac : macs) {
            EapUpgradeBody body = new EapUpgradeBody();
            body.setLength(length);
            body.setPort(port);
            msgs.add(MessageFactory.buildUpgradeRequest(mac, body));
        }
        return msgs;
    }

    /**
     * to judge if timeout to build upgrade channel.
     *
     * @param passedTimeTosBuild time which has passed to build upgrade channel
     *
     * @return true if the configured channel timeout is exceeded
     */
    boolean isTimeout(long passedTimeTosBuild) {
        // UpgradeTask passes elapsed milliseconds here, and the comparison is strict. With a
        // timeout of 30000, an elapsed time of 30000 still counts as in time, and 30001 counts as
        // timed out.
        if (passedTimeTosBuild > UPGRADE_CHANNEL_TIMEOUT) {
            return true;
        }
        return false;
    }

    /**
     * Called only by whichever task or listener finds all permits available again.
     */
    final void resetUpgradeServer() {
        //reset upgrade server channel.
        ChannelRegistry.clear();
    }

    void notifyDisconnected(String mac) {
        LOG.debug("device " + mac + " is already disconnected, can not upgrade.");
        // Reports the failure as an upgrade-reply event with null payloads for this mac.
        EventNotifier.fireNetEvent(EventType.EVENT_UPGRADE_REPLY, null, null, mac);
    }

    @Override
    public void broadcastMessage(String mac, EapMessage msg) {
        ChannelHandlerContext ctx = SessionRegistry.getOutChannel(mac);
        if (ctx == null) {
            LOG.warn("manage ctx is null for mac :" + mac);
            return;
        }
        // No completion listener is attached here, so no restore bookkeeping follows this write.
        ctx.writeAndFlush(msg);
    }

    @Override
    public void stop() {
        // Takes the same lock as the first server start in sendBytes, so stopping cannot
        // interleave with that start.
        synchronized (lock) {
            LOG.debug("stop upgrading process...");
            if (executor != null && !executor.isTerminated()) {
                executor.shutdownNow();
            }
            ChannelRegistry.closeAll();
        }
    }

}
