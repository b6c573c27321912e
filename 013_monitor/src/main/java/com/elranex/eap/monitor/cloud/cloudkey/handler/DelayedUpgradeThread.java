/*
 * Runs one deferred cloud key upgrade. If the owning handler's upgradeScheduled is true when the
 * thread starts, it sleeps delayMs and then calls cloudKeyUpgrade with ControlType.CLOUD. An
 * interrupt during the sleep is only logged, and the upgrade still runs.
 */
package com.elranex.eap.monitor.cloud.cloudkey.handler;

import com.elranex.eap.multicontrol.ControlType;

class DelayedUpgradeThread extends Thread {

    final UpgradeCloudKeyHandler owner;
    final long delayMs;

    DelayedUpgradeThread(UpgradeCloudKeyHandler owner, long delayMs) {
        super();
        this.owner = owner;
        this.delayMs = delayMs;
    }

    @Override
    public void run() {
        if (owner.upgradeScheduled) {
            super.run();
            ScmpServer.log.debug("Cloud key will upgrade after {}ms.", delayMs);
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                ScmpServer.log.info(e.toString(), e);
            }
            ScmpServer.log.debug("Ready to upgrade cloud key.");
            owner.owner.cloudKeyService.cloudKeyUpgrade(ControlType.CLOUD, null);
        }
    }
}
