/*
 * Restores a batch of access points one by one for RestoreImpl: for each of the first count
 * entries of aps it refreshes the config version, marks the MAC as restoring, broadcasts a
 * forget-without-reset event and, for wirelessly linked APs, drops it from the monitor cache and
 * handles it as disconnected. After every restoreThreshold APs it pauses 60 seconds, and it
 * returns early once RestoreUtil reports the restore stopped.
 */
package com.elranex.eap.monitor.backup.impl;

import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.message.ForgetType;
import com.elranex.eap.monitor.events.MonitorEvents;
import com.elranex.eap.monitor.monitor.cache.CacheTask;
import com.elranex.eap.util.restore.RestoreUtil;

import java.util.List;

import org.springframework.util.CollectionUtils;

class RestoreImplApTask implements Runnable {

    /**
     * Entries are cast to Ap; count bounds the loop, so it must not exceed the list's size.
     */
    final List aps;
    final int count;
    final RestoreImpl restoreImpl;

    RestoreImplApTask(RestoreImpl restoreimpl, List list, int i) {
        this.restoreImpl = restoreimpl;
        this.aps = list;
        this.count = i;
    }

    public void run() {
        int restoreThreshold = restoreImpl.restoreThreshold();
        restoreImpl.log.debug("restore threshold : " + restoreThreshold);
        if (!CollectionUtils.isEmpty(aps)) {
            for (int index = 0; index < count; index++) {
                // The stop flag is read before each AP, so a stop takes effect at the next AP or
                // after the current pause.
                if (RestoreUtil.isRestoreStopped()) {
                    return;
                }
                String mac = ((Ap) aps.get(index)).getMac();
                // refresh config version
                try {
                    restoreImpl.recordService.refreshVersion(mac);
                } catch (Exception e) {
                    // A failed version refresh is only logged; the AP is still restored.
                    restoreImpl.log.info("failed to refresh config version for mac : " + mac);
                }
                RestoreUtil.startRestore(mac);
                restoreImpl.log.debug("start to restore mac : " + mac);
                // 发布ForgetType.FORGET_NO_RESET事件
                MonitorEvents.broadcastEvent(EventType.EVENT_FORGET, ForgetType.class, ForgetType.FORGET_NO_RESET, mac);
                // wirelessly linked aps are handled as disconnected
                if (((Ap) aps.get(index)).getWirelessLinked()) {
                    CacheTask.monitorCache.removeAp(((Ap) aps.get(index)).getMac());
                    restoreImpl.apService.handleDisconnectedAp(((Ap) aps.get(index)).getMac(), false);
                    RestoreUtil.markWirelessApHandled(mac);
                }
                // 每处理restoreThreshold个ap，线程休眠60秒
                if ((index + 1) % restoreThreshold == 0) {
                    restoreImpl.log.debug("restore aps reach the threshold, start sleeping");
                    try {
                        Thread.sleep(1000 * 60);
                    } catch (InterruptedException e) {
                        restoreImpl.log.warn(e.toString(), e);
                    }
                }
            }
        }
    }
}
