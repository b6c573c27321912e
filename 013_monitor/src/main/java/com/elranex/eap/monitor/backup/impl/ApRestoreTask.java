/*
 * Restores the first limit APs of apList one at a time when run as a Runnable. For each AP it
 * refreshes the config version, marks the MAC as restoring in RestoreManager and publishes a
 * forget event without reset. Wireless-linked APs are also removed from ApCache, handled as
 * disconnected and marked finished at once. The loop stops before the next AP once RestoreManager
 * reports an abort. It pauses one minute after every restoreThreshold APs.
 */
package com.elranex.eap.monitor.backup.impl;

import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.message.ForgetType;
import com.elranex.eap.monitor.event.PublishEvent;
import com.elranex.eap.monitor.monitor.cache.ApCache;
import com.elranex.eap.util.restore.RestoreManager;

import java.util.List;

import org.springframework.util.CollectionUtils;

class ApRestoreTask implements Runnable {

    final RestoreImpl restoreImpl;

    final List apList;

    /**
     * Count of leading apList entries to process; the loop indexes apList directly from 0 up to
     * this value.
     */
    final int limit;

    ApRestoreTask(RestoreImpl restoreImpl, List apList, int limit) {
        this.restoreImpl = restoreImpl;
        this.apList = apList;
        this.limit = limit;
    }

    @Override
    public void run() {
        int restoreThreshold = restoreImpl.getRestoreThreshold();
        restoreImpl.logger.debug("restore threshold : " + restoreThreshold);
        if (!CollectionUtils.isEmpty(apList)) {
            for (int i = 0; i < limit; i++) {
                if (RestoreManager.isAborted()) {
                    return;
                }
                String mac = ((Ap) apList.get(i)).getMac();
                try {
                    restoreImpl.versionService.refreshVersion(mac);
                } catch (Exception e) {
                    // A failed version refresh is only logged, so the AP is still marked and
                    // restored.
                    restoreImpl.logger.info("failed to refresh config version for mac : " + mac);
                }
                RestoreManager.markRestoring(mac);

                restoreImpl.logger.debug("start to restore mac : " + mac);
                PublishEvent.publishEvent(EventType.EVENT_FORGET, ForgetType.class, ForgetType.FORGET_NO_RESET, mac);
                // wireless-linked APs are treated as disconnected right away
                if (((Ap) apList.get(i)).getWirelessLinked()) {
                    ApCache.remove(((Ap) apList.get(i)).getMac());
                    restoreImpl.apService.handleDisconnectedAp(((Ap) apList.get(i)).getMac(), false);
                    // Only wireless-linked APs are marked finished here; the others stay marked
                    // restoring when this loop moves on.
                    RestoreManager.markFinished(mac);
                }
                // pause for a minute after each batch of threshold APs
                if ((i + 1) % restoreThreshold == 0) {
                    restoreImpl.logger.debug("restore aps reach the threshold, start sleeping");
                    // The check uses i + 1, so with a threshold of 5 the sleep runs after the 5th,
                    // 10th and later APs; an interrupt is logged and the loop goes on.
                    try {
                        Thread.sleep(1000 * 60);
                    } catch (InterruptedException e) {
                        restoreImpl.logger.warn(e.toString(), e);
                    }
                }
            }
        }
    }
}
