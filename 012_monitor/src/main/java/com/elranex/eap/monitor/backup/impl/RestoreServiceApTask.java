/*
 * Works through a batch of access points for RestoreServiceImpl in order: each of the first count
 * entries of aps gets a config version refresh, is marked as restoring in RestoreUtil and gets a
 * forget-without-reset broadcast; wirelessly linked ones are also removed from the monitor cache
 * and handled as disconnected. The thread pauses 60 seconds after every restoreThreshold APs and
 * returns as soon as RestoreUtil reports the restore stopped.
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

class RestoreServiceApTask implements Runnable {

    /**
     * Holds Ap objects; the loop runs over the first count entries, so count must be at most the
     * list size.
     */
    final List aps;
    final int count;
    final RestoreServiceImpl restoreServiceImpl;

    RestoreServiceApTask(RestoreServiceImpl restoreserviceimpl, List list, int i) {
        this.restoreServiceImpl = restoreserviceimpl;
        this.aps = list;
        this.count = i;
    }

    public void run() {
        int restoreThreshold = restoreServiceImpl.getRestoreThreshold();
        RestoreServiceImpl.logger.debug("restore threshold : " + restoreThreshold);
        if (!CollectionUtils.isEmpty(aps)) {
            for (int index = 0; index < count; index++) {
                // Checked before each AP, so a stop request is honoured at the next AP or right
                // after a pause.
                if (RestoreUtil.isRestoreStopped()) {
                    return;
                }
                String mac = ((Ap) aps.get(index)).getMac();
                // refresh config version
                try {
                    restoreServiceImpl.versionService.refreshVersion(mac);
                } catch (Exception e) {
                    // Refresh failures are logged and ignored; restoring that AP continues.
                    RestoreServiceImpl.logger.info("failed to refresh config version for mac : " + mac);
                }
                RestoreUtil.startRestore(mac);
                RestoreServiceImpl.logger.debug("start to restore mac : " + mac);
                // 发布ForgetType.FORGET_NO_RESET事件
                MonitorEvents.broadcastEvent(EventType.EVENT_FORGET, ForgetType.class, ForgetType.FORGET_NO_RESET, mac);
                // wirelessly linked aps are handled as disconnected
                if (((Ap) aps.get(index)).getWirelessLinked()) {
                    CacheTask.monitorCache.removeAp(((Ap) aps.get(index)).getMac());
                    restoreServiceImpl.apMonitorService.handleDisconnectedAp(((Ap) aps.get(index)).getMac(), false);
                    RestoreUtil.markWirelessApHandled(mac);
                }
                // 每处理restoreThreshold个ap，线程休眠60秒
                if ((index + 1) % restoreThreshold == 0) {
                    RestoreServiceImpl.logger.debug("restore aps reach the threshold, start sleeping");
                    try {
                        Thread.sleep(1000 * 60);
                    } catch (InterruptedException e) {
                        RestoreServiceImpl.logger.warn(e.toString(), e);
                    }
                }
            }
        }
    }
}
