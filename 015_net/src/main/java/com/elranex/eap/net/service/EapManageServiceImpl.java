package com.elranex.eap.net.service;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.device.DeviceContext;
import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.domain.message.body.EapUpgradeBody;
import com.elranex.eap.net.api.EapManageService;
import com.elranex.eap.net.constants.TransportConfig;
import com.elranex.eap.net.context.ApContextHolder;
import com.elranex.eap.net.event.NetEventUtil;
import com.elranex.eap.net.upgrade.EapUpgradeServer;
import com.elranex.eap.net.upgrade.context.UpgradeContextHolder;
import com.elranex.eap.messaging.MessageFactory;
import com.elranex.eap.util.restore.RestoreProgress;
import com.elranex.eap.util.upgrade.ApSendingFileStore;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Singleton that writes settings and inform replies over manage channels and runs firmware
 * upgrades through a separate upgrade server.
 */
public class EapManageServiceImpl implements EapManageService {
    private static final EapManageServiceImpl instance = new EapManageServiceImpl();
    
    private static final Logger logger = LoggerFactory.getLogger(EapManageServiceImpl.class);
    
    /**
     * Read at class initialisation. A missing or non-numeric property makes Integer.valueOf throw
     * NumberFormatException, so the class fails to load.
     */
    private static final Configuration CONF = ConfigurationLoader.load("netty.properties");
    
    /**
     * Max limit of eap to upgrade.
     */
    private static final int MAX_UPGRADE_EAP = Integer.valueOf(CONF.getProperty("max.upgrade.eap.num"));
    
    /**
     * Channel active timeout for upgrade TCP.
     */
    private static final int UPGRADE_CHANNEL_ACTIVE_TIMEOUT = Integer
            .valueOf(CONF.getProperty("upgrade.channel.timeout"));
    
    /**
     * Single instance of {@link EapUpgradeServer}.
     */
    private static final EapUpgradeServer upgradeServer = new EapUpgradeServer();
    
    /**
     * Whether started the upgrade server.
     */
    private volatile boolean upgradeServerStart = false;
    
    /**
     * Object to be synchronized when start upgrade server.
     */
    private Object lock = new Object();
    
    /**
     * One semaphore for all calls, so MAX_UPGRADE_EAP limits the upgrades of overlapping calls
     * together. When all permits are back, no task of any call is waiting or sending, and the
     * contexts are destroyed.
     */
    private static final Semaphore semaphore = new Semaphore(MAX_UPGRADE_EAP);
    
    /**
     * Executor service for device upgrade.
     */
    private static ExecutorService upgradeExecutor;
    
    private EapManageServiceImpl() {
        
    }
    
    public static EapManageServiceImpl getInstance() {
        return instance;
    }
    
    @Override
    public void set(final String mac, EapMessage message) {
        if (mac == null || message == null) {
            return;
        }
        final ChannelHandlerContext ctx = ApContextHolder.getManageContext(mac);
        if (ctx == null) {
            logger.warn("manage ctx is null for mac :" + mac);
            return;
        }
        ChannelFuture future = ctx.writeAndFlush(message);
        // Only config bodies get a listener. A restore is marked complete when the message with
        // sequence id 65533 finishes writing while the mac is restoring and the device is still
        // known.
        if (message.getBody() instanceof EapConfigBody) {
            EapConfigBody ecb = (EapConfigBody) message.getBody();
            final int sendSequenceId = ecb.getSequenceId();
            future.addListener(new GenericFutureListener<Future<? super Void>>() {
                @Override
                public void operationComplete(Future<? super Void> future) throws Exception {
                    if (RestoreProgress.isRestoring(mac) && DeviceContext.getDevice(mac) != null
                            && sendSequenceId == 65533) {
                        logger.debug("finished restore for mac : " + mac);
                        RestoreProgress.completeRestore(mac);
                    }
                }
            });
        }
    }
    
    @Override
    public void upgrade(final List<String> macList, final byte[] content) {
        if (CollectionUtils.isEmpty(macList) || content == null) {
            logger.warn("EAP to upgrade is null or upgrade file is null.");
            return;
        }
        // Double-checked start under lock, so only one caller runs upgradeServer.run. The flag is
        // set only after run returns, so after an interruption the next call retries.
        if (!upgradeServerStart) {
            synchronized (lock) {
                if (!upgradeServerStart) {
                    // start upgrade netty server
                    try {
                        upgradeServer.run();
                        upgradeServerStart = true;
                        logger.debug("upgrade server running...");
                    } catch (InterruptedException e) {
                        logger.warn("upgrade service exception: " + e);
                        return;
                    }
                }
            }
        }
        List<EapMessage> upgradeMsgList = generateUpgradeMsgList(macList, content.length,
                TransportConfig.EAP_UPGRADE_PORT);
        if (CollectionUtils.isEmpty(upgradeMsgList)) {
            return;
        }
        // A new pool for each call replaces the static field, so stopUpgrade reaches only the
        // executor of the latest call.
        upgradeExecutor = Executors.newCachedThreadPool();
        // Cleared only while no upgrade holds a permit, so a running call keeps its sending marks.
        if (semaphore.availablePermits() == MAX_UPGRADE_EAP) {
            ApSendingFileStore.clear();
        }
        for (final EapMessage msg : upgradeMsgList) {
            // get mac and upgrade request for each eap
            Runnable runnable = new Runnable() {
                
                @Override
                public void run() {
                    String mac = msg.getHeader().getMac();
                    // A disconnected device gets a failure reply without taking a permit.
                    if (!DeviceContext.isDeviceConnected(mac)) {
                        finishUpgradeForDisconnectedAp(mac);
                        return;
                    }
                    ChannelHandlerContext ctx;
                    boolean acquired = false;
                    try {
                        logger.debug("Upgrade mac: " + mac);
                        ctx = ApContextHolder.getManageContext(mac);
                        if (ctx == null) {
                            logger.warn("ctx of " + mac + " is null.");
                            // publish upgrade failed event to eap
                            NetEventUtil.publish(EventType.EVENT_UPGRADE_REPLY, null, null, mac);
                            return;
                        }
                        // acquire an upgrade max limit from semaphore.
                        semaphore.acquire();
                        acquired = true;
                        // send upgrade request
                        ctx.writeAndFlush(msg);
                        // This local shadows the field and holds the start time in milliseconds.
                        // The loop polls every 500 ms until the upgrade channel is active or the
                        // timeout passes. For example, a timeout of 30000 gives about 60 polls.
                        long upgradeServerStart = System.currentTimeMillis();
                        long buildTime = System.currentTimeMillis() - upgradeServerStart;
                        while (true) {
                            // Waiting until timeout or upgrade sever channel has been
                            // opened.
                            if (isUpgradeChannelTimeout(buildTime) || UpgradeContextHolder.isChannelActive(mac)) {
                                break;
                            } else {
                                TimeUnit.MILLISECONDS.sleep(500);
                                buildTime = System.currentTimeMillis() - upgradeServerStart;
                            }
                            // Checked only after a sleep. A device that drops releases its permit
                            // and gets a failure reply.
                            if (!DeviceContext.isDeviceConnected(mac)) {
                                finishUpgradeForDisconnectedAp(mac);
                                // release one semaphore
                                semaphore.release();
                                return;
                            }
                        }
                        // check whether timeout for upgrade channel
                        if (isUpgradeChannelTimeout(buildTime)) {
                            logger.debug("build upgrade file channel timeout for mac : " + mac);
                            // publish upgrade failed event to eap
                            NetEventUtil.publish(EventType.EVENT_UPGRADE_REPLY, null, null, mac);
                            // release one semaphore
                            semaphore.release();
                        
                            int permits = semaphore.availablePermits();
                            // destroy upgrade server if upgrade is finished.
                            if (permits == MAX_UPGRADE_EAP) {
                                destroyUpgradeServer();
                            }
                            return;
                        }
                        // context of the upgrade file channel
                        ChannelHandlerContext uctx = UpgradeContextHolder.getContext(mac);
                        
                        // The channel was reported active but no context was stored for this mac;
                        // this is handled like a timeout.
                        if (uctx == null) {
                            logger.warn("ctx of upgrade file is null.");
                            // publish upgrade failed event to eap
                            NetEventUtil.publish(EventType.EVENT_UPGRADE_REPLY, null, null, mac);
                            // release one semaphore
                            semaphore.release();
                            int permits = semaphore.availablePermits();
                            // destroy upgrade server if upgrade is finished.
                            if (permits == MAX_UPGRADE_EAP) {
                                destroyUpgradeServer();
                            }
                            return;
                        }
                        // The mac is marked as sending before the write and unmarked in the
                        // listener once the write completes, whether it succeeded or failed.
                        ApSendingFileStore.startSendingFile(mac);
                        // send upgrade file to eap after upgrade server has
                        // been started.
                        logger.debug("start sending upgrade file to mac : " + mac);
                        ChannelFuture sendFuture = uctx.writeAndFlush(content);
                        // The permit is held for the whole file transfer, which is what limits
                        // concurrent transfers to MAX_UPGRADE_EAP.
                        sendFuture.addListener(new GenericFutureListener<Future<? super Void>>() {
                            // release resources when sending upgrade file ends.
                            @Override
                            public void operationComplete(Future<? super Void> arg0) throws Exception {
                                ApSendingFileStore.stopSendingFile(mac);
                                logger.debug("finish sending upgrade file to mac : " + mac);
                                // publish upgrade timeout start event
                                NetEventUtil.publish(EventType.EVENT_UPGRADE_TIMEOUT_START, null, null, mac);
                                // release upgrade server semaphore
                                semaphore.release();
                                int permits = semaphore.availablePermits();
                                // destroy upgrade server if upgrade is
                                // finished.
                                if (permits == MAX_UPGRADE_EAP) {
                                    destroyUpgradeServer();
                                }
                            }
                        });
                    } catch (Exception e) {
                        // release upgrade server semaphore, if this task took one
                        if (acquired) {
                            semaphore.release();
                        }
                        // Interruptions from stopUpgrade's shutdownNow also end here, through
                        // acquire or sleep. The upgrade channel for this mac is destroyed and a
                        // failure reply is published.
                        int permits = semaphore.availablePermits();
                        // destroy upgrade server if upgrade is finished.
                        if (permits == MAX_UPGRADE_EAP) {
                            destroyUpgradeServer();
                        }
                        UpgradeContextHolder.destroyChannel(mac);
                        logger.warn("upgrade exception for mac: " + mac, e);
                        // publish upgrade failed event to eap
                        NetEventUtil.publish(EventType.EVENT_UPGRADE_REPLY, null, null, mac);
                    }
                    
                }
            };
            
            upgradeExecutor.execute(runnable);
        }
        
    }
    
    /**
     * Generate upgrade request messages for given EAPs.
     * 
     * @param macList
     *            Mac address list of EAPs.
     * @param length
     *            Length of upgrade file.
     * @param port
     *            Listen port to be used to connect upgrade server.
     * @return Created upgrade request messages.
     */
    private List<EapMessage> generateUpgradeMsgList(List<String> macList, int length, int port) {
        // One message per mac, all with the same length and port. A mac listed twice gets two
        // messages.
        List<EapMessage> upgradeMsgList = new ArrayList<EapMessage>();
        for (String mac : macList) {
            EapUpgradeBody eub = new EapUpgradeBody();
            eub.setLength(length);
            eub.setPort(port);
            upgradeMsgList.add(MessageFactory.buildUpgradeRequest(mac, eub));
        }
        return upgradeMsgList;
    }
    
    /**
     * Check whether build connection for upgrade is timeout.
     * 
     * @param buildTime
     *            Time passed.
     * @return True if is timeout else false.
     */
    private boolean isUpgradeChannelTimeout(long buildTime) {
        // Strictly greater, so elapsed time equal to the timeout does not count as timed out.
        return buildTime > UPGRADE_CHANNEL_ACTIVE_TIMEOUT;
    }
    
    /**
     * Destroy upgrade server if current upgrade is finished or exception happened.
     */
    private void destroyUpgradeServer() {
        // Only clears upgrade contexts. upgradeServerStart stays true, so later calls do not run
        // the server again.
        UpgradeContextHolder.destroyAllContext();
    }
    
    /**
     * Process when the EAP associated with an upgrade request disconnected before dispatching upgrade request.
     * 
     * @param mac
     *            Mac address of EAP.
     */
    private void finishUpgradeForDisconnectedAp(String mac) {
        logger.debug("device " + mac + " is already disconnected, can not upgrade.");
        // publish upgrade failed event to eap
        NetEventUtil.publish(EventType.EVENT_UPGRADE_REPLY, null, null, mac);
    }
    
    @Override
    public void informReply(String mac, EapMessage message) {
        // The message is written as given. A missing manage channel is only logged.
        ChannelHandlerContext ctx = ApContextHolder.getManageContext(mac);
        if (ctx == null) {
            logger.warn("manage ctx is null for mac :" + mac);
            return;
        }
        ctx.writeAndFlush(message);
    }
    
    @Override
    public void stopUpgrade() {
        // Takes the same lock as the server start. Running tasks are interrupted and all upgrade
        // channels are destroyed.
        synchronized (lock) {
            logger.debug("stop upgrading process...");
            // shutdown executor service for stop upgrade
            if (upgradeExecutor != null && !upgradeExecutor.isTerminated()) {
                upgradeExecutor.shutdownNow();
            }
            UpgradeContextHolder.destroyAllChannel();
        }
    }
}
