package com.elranex.eap.adopt;

import com.elranex.eap.device.DeviceContext;
import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.net.event.EventNotifier;
import com.elranex.eap.net.session.SessionRegistry;
import com.elranex.eap.server.cache.ChannelRegistry;
import com.elranex.eap.util.upgrade.UpgradeState;

import io.netty.channel.ChannelHandlerContext;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Sends one upgrade request, waits for the device to open a file channel, then streams the
 * firmware; holds one permit of the shared cap from acquire until success or failure.
 */
class UpgradeTask implements Runnable {
    final EapMessage msg;
    final Semaphore semaphore;
    final byte[] content;
    final UpgradeManager owner;

    UpgradeTask(UpgradeManager owner, EapMessage msg, Semaphore semaphore, byte[] content) {
        this.owner = owner;
        this.msg = msg;
        this.semaphore = semaphore;
        this.content = content;
    }

    @Override
    public void run() {

        String mac = msg.getHeader().getMac();
        // Checked before taking a permit, so a disconnected device never occupies an upgrade slot.
        if (!DeviceContext.isDeviceConnected(mac)) {
            owner.notifyDisconnected(mac);
            return;
        }
        boolean acquired = false;
        try {
            UpgradeManager.LOG.debug("Upgrade mac: " + mac);

            //get channel to send upgrade request.
            ChannelHandlerContext manageCtx = SessionRegistry.getOutChannel(mac);
            if (manageCtx == null) {
                UpgradeManager.LOG.warn("ctx of " + mac + " is null.");
                EventNotifier.fireNetEvent(EventType.EVENT_UPGRADE_REPLY, null, null, mac);
                return;
            }
            //blocks until a permit is available
            semaphore.acquire();
            acquired = true;

            //send upgrade request to eap.

            manageCtx.writeAndFlush(msg);

            // Elapsed time starts near zero, so the loop runs at least one check before a timeout
            // can trigger.
            long start = System.currentTimeMillis();
            long passedTimeTosBuild = System.currentTimeMillis() - start;

            //build upgrade channel from upgrade fileServer to upgrade eap device.
            while (!owner.isTimeout(passedTimeTosBuild) && 
                    !ChannelRegistry.isChannelActive(mac)) {
                // Polls every 500 ms; for example, a 10000 ms timeout allows about 20 polls.
                TimeUnit.MILLISECONDS.sleep(500);
                //timeout
                passedTimeTosBuild = System.currentTimeMillis() - start;
                //device disconnected during waiting for building upgrade channel
                if (!DeviceContext.isDeviceConnected(mac)) {
                    owner.notifyDisconnected(mac);
                    // Unlike the other failure paths, this release does not check whether the
                    // upgrade server should be reset.
                    semaphore.release();
                    return;
                }
            }
            //timeout to build upgrade channel
            if (owner.isTimeout(passedTimeTosBuild)) {
                UpgradeManager.LOG.debug("build upgrade file channel timeout for mac : " + mac);
                EventNotifier.fireNetEvent(EventType.EVENT_UPGRADE_REPLY, null, null, mac);
                //release permits
                semaphore.release();
                //reset upgrade server once all permits are returned.
                if (semaphore.availablePermits() == UpgradeManager.MAX_UPGRADE_NUM) {
                    owner.resetUpgradeServer();
                }
                return;
            }

            ChannelHandlerContext ctx = ChannelRegistry.getContext(mac);
            if (ctx == null) {
                UpgradeManager.LOG.warn("ctx of upgrade file is null.");
                EventNotifier.fireNetEvent(EventType.EVENT_UPGRADE_REPLY, null, null, mac);
                //release permits
                semaphore.release();
                //reset upgrade server once all permits are returned.
                if (semaphore.availablePermits() == UpgradeManager.MAX_UPGRADE_NUM) {
                    owner.resetUpgradeServer();
                }
                return;
            }

            UpgradeState.markUpgrading(mac);
            UpgradeManager.LOG.debug("start sending upgrade file to mac : " + mac);

            ctx.writeAndFlush(content).addListener(new UpgradeSendListener(this, mac));

        } catch (Exception ex) {
            // Also reached if an interrupt arrives while waiting in acquire, before any permit was
            // taken; then there is no permit to release.
            if (acquired) {
                semaphore.release();
            }
            //reset upgrade server once all permits are returned.
            if (semaphore.availablePermits() == UpgradeManager.MAX_UPGRADE_NUM) {
                owner.resetUpgradeServer();
            }
            //close channel once failed.
            ChannelRegistry.close(mac);
            UpgradeManager.LOG.warn("upgrade exception for mac: " + mac, ex);
            EventNotifier.fireNetEvent(EventType.EVENT_UPGRADE_REPLY, null, null, mac);
        }
    }
    
}
