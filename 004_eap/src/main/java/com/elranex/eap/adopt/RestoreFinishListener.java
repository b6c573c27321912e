/*
 * Write-completion listener that UpgradeManager.sendMessage attaches to configuration writes. When
 * the write completes, it ends the MAC's restore in RestoreManager, but only if a restore is in
 * progress, DeviceContext still returns the device, and the stored sequence id equals 65533.
 */
package com.elranex.eap.adopt;

import com.elranex.eap.device.DeviceContext;
import com.elranex.eap.util.restore.RestoreManager;

import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

class RestoreFinishListener implements GenericFutureListener<Future<? super Void>> {
    final String mac;
    final int sequenceId;
    final UpgradeManager owner;
    RestoreFinishListener(UpgradeManager owner, String mac, int sequenceId) {
        this.owner = owner;
        this.mac = mac;
        this.sequenceId = sequenceId;
    }

    @Override
    public void operationComplete(Future<? super Void> future) throws Exception {
        if (RestoreManager.isRestoring(mac)) {
            if (DeviceContext.getDevice(mac) !=null && sequenceId == 65533) {
                UpgradeManager.LOG.debug("finished restore for mac : " + mac);
                RestoreManager.finishRestore(mac);
            }
        }
    }
}
