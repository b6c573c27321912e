/*
 * Thread that, once started, waits the given delay and then asks the cloud key service to upgrade
 * with control type CLOUD. It does so only if the owning handler has upgradeScheduled set when the
 * thread begins running.
 */
package com.elranex.eap.monitor.cloud.cloudkey.handler;

import com.elranex.eap.multicontrol.ControlType;

class DelayedUpgradeThread extends Thread {

    final UpgradeCkHandler owner;

    final long delayMillis;

    DelayedUpgradeThread(UpgradeCkHandler owner, long delayInMillis)
    {
        this.owner = owner;
        this.delayMillis = delayInMillis;
    }
    @Override
    public void run() {

        // The flag is read once, before the sleep; an interrupted sleep is logged and the upgrade
        // still goes ahead.
        if (owner.upgradeScheduled) {
            super.run();
            ResponseCache.LOGGER.debug("Cloud key will upgrade after {}ms.", this.delayMillis);
            try {
                sleep(this.delayMillis);
            } catch (InterruptedException ex) {
                ResponseCache.LOGGER.info(ex.toString(), ex);
            }
            ResponseCache.LOGGER.debug("Ready to upgrade cloud key.");
            this.owner.monitor.cloudKeyService.cloudKeyUpgrade(ControlType.CLOUD, null);
        }
    }
}
