/*
 * Runs an upgrade flow for a list of MACs and cleans up afterwards. UpgradeFlow.runUpgrade
 * receives the model name, the MACs, the firmware bytes and whether a group ID was given; any
 * exception is logged and the cleanup still follows. Each MAC whose file check is not OK loses its
 * cached realtime status, and its AP is reset to init and refreshed under that MAC's lock. Finally
 * the file-check statuses for all the MACs are dropped, the timeout task's upgrade file list is
 * emptied, and the group status is removed if a group ID was given.
 */
package com.elranex.eap.monitor.monitor.service.impl;

import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatus;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatusCache;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatusRegistry;
import com.elranex.eap.monitor.monitor.upgrade.FileCheckRegistry;
import com.elranex.eap.monitor.monitor.upgrade.UpgradeFlow;
import com.elranex.eap.monitor.monitor.upgrade.UpgradeTimeoutTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class UpgradeCompletionTask implements Runnable {
    final ApService service;
    final String eapName;
    final List macs;
    final byte[] firmwareBytes;
    final String groupId;
    final UpgradeTimeoutTask callback;

    UpgradeCompletionTask(ApService service, String eapName, List macs, byte[] firmwareBytes, String groupId, UpgradeTimeoutTask callback) {
        this.service = service;
        this.eapName = eapName;
        this.macs = macs;
        this.firmwareBytes = firmwareBytes;
        this.groupId = groupId;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            UpgradeFlow.runUpgrade(this.eapName, macs, firmwareBytes, groupId != null);
        } catch (Exception e) {
            ApService.log.warn("upgrade progressbar exception :", e);
        }
        Iterator upgradingMacIterator = macs.iterator();
        while (upgradingMacIterator.hasNext()) {
            String mac = (String) upgradingMacIterator.next();
            if (!FileCheckRegistry.isFileCheckOk(mac)) {
                // Holding the per-MAC lock keeps the read, the status reset and the refresh of
                // this AP from interleaving with other code that holds the same lock.
                synchronized (LockRegistry.getLock(mac)) {
                    Ap ap = service.getApDetail(mac);
                    if (ap != null) {
                        RealtimeStatusCache.removeStatus(mac);
                        ap.setRealtimeStatus(RealtimeStatus.init.getValue());
                        ApService.log.debug("clear upgrading status for upgrading fail mac : " + mac);
                        service.refreshAp(ap);;
                    }
                }
            }
        }

        // This runs after the loop, because the loop still reads these statuses.
        FileCheckRegistry.removeFileStatuses(macs);
        this.callback.setUpgradeFiles(new ArrayList());
        if (groupId != null) {
            RealtimeStatusRegistry.removeStatus(eapName, groupId);
        }
    }
}
