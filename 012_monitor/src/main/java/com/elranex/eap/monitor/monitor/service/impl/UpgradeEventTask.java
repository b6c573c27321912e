/*
 * Runnable that broadcasts one prepared upgrade message as an upgrade event, to the same fixed
 * target that the hop-by-hop upgrade uses.
 */
package com.elranex.eap.monitor.monitor.service.impl;

import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.message.UpgradeMsg;
import com.elranex.eap.monitor.events.MonitorEvents;

class UpgradeEventTask implements Runnable {
    final ApService service;
    final UpgradeMsg upgradeMsg;

    UpgradeEventTask(ApService service, UpgradeMsg upgradeMsg) {
        this.service = service;
        this.upgradeMsg = upgradeMsg;
    }

    @Override
    public void run() {
        MonitorEvents.broadcastEvent(EventType.EVENT_UPGRADE, UpgradeMsg.class, upgradeMsg, "00:00:00:00:00:00");
    }
}
