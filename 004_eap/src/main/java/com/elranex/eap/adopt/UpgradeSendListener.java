/*
 * Completion listener for the firmware write in UpgradeTask. When the write finishes, successful
 * or not, it marks the MAC finished in UpgradeState and fires an upgrade-timeout-start event. It
 * then returns the task's permit and clears the upgrade channel registry once every permit of the
 * shared cap is back.
 */
package com.elranex.eap.adopt;

import com.elranex.eap.device.EventType;
import com.elranex.eap.net.event.EventNotifier;
import com.elranex.eap.util.upgrade.UpgradeState;

import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

class UpgradeSendListener implements GenericFutureListener<Future<? super Void>>  {
    final String mac;
    final UpgradeTask task;

    UpgradeSendListener(UpgradeTask task, String mac) {
        this.task = task;
        this.mac = mac;
    }

    @Override
    public void operationComplete(Future<? super Void> future) throws Exception {
        UpgradeState.markFinished(mac);
        UpgradeManager.LOG.debug("finish sending upgrade file to mac : " + mac);
        EventNotifier.fireNetEvent(EventType.EVENT_UPGRADE_TIMEOUT_START, null, null, mac);
        //release permits
        task.semaphore.release();
        //reset upgrade server once all permits are returned.
        if (task.semaphore.availablePermits() == UpgradeManager.MAX_UPGRADE_NUM) {
            task.owner.resetUpgradeServer();
        }
    }
}
