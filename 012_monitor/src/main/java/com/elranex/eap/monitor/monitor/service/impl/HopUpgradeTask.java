package com.elranex.eap.monitor.monitor.service.impl;

import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.message.UpgradeMsg;
import com.elranex.eap.monitor.events.MonitorEvents;
import com.elranex.eap.monitor.monitor.upgrade.FileCheckRegistry;
import com.elranex.eap.monitor.monitor.upgrade.UpgradeTimeoutTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.util.CollectionUtils;

/**
 * Sends the firmware to one hop group at a time, from hop 3 down to hop 0. The next hop starts
 * once every MAC in the current hop has a file-check status, or at the latest once the upgrade
 * timeout has passed since the current hop was sent.
 */
class HopUpgradeTask implements Runnable {
    final ApService service;
    final Map macsByHop;
    final byte[] firmwareBytes;

    HopUpgradeTask(ApService service, Map macsByHop, byte[] firmwareBytes) {
        this.service = service;
        this.macsByHop = macsByHop;
        this.firmwareBytes = firmwareBytes;
    }

    @Override
    public void run() {
        List<String> currentHopList = new ArrayList<>();
        boolean nextOk = true;
        long hopSentAt = 0L;

        // upgrades hop by hop from the farthest, waiting until the previous hop has reported back
        // or timed out
        for (int currentHops = 3; currentHops >= 0; ) {
            if (nextOk) {
                // The map is keyed by Integer hop counts 0 to 3. Keys outside that range are never
                // sent.
                Set hopMacs = (Set) macsByHop.get(currentHops);
                // An empty or missing hop is skipped, and the task moves straight to the next hop.
                if (!CollectionUtils.isEmpty(hopMacs)) {
                    ApService.log.debug("currentHops " + hopMacs.toString());
                    nextOk = false;
                    currentHopList = new ArrayList<>();
                    currentHopList.addAll(hopMacs);
                    UpgradeMsg upgradeMsg = new UpgradeMsg();
                    upgradeMsg.setFileContent(firmwareBytes);
                    upgradeMsg.setMacList(currentHopList);
                    MonitorEvents.broadcastEvent(EventType.EVENT_UPGRADE, UpgradeMsg.class, upgradeMsg, "00:00:00:00:00:00");
                    hopSentAt = System.currentTimeMillis();
                }
                currentHops--;
            } else {
                try {
                    // The task polls every 5 s. A MAC that never reports (e.g. gone offline) holds
                    // the next hop back only until the upgrade timeout has passed.
                    TimeUnit.MILLISECONDS.sleep(5000L);
                } catch (InterruptedException e) {
                    ApService.log.warn(e.toString(), e);
                }
                boolean hasStatuses = FileCheckRegistry.hasAllStatuses(currentHopList);
                if (hasStatuses || System.currentTimeMillis() - hopSentAt > UpgradeTimeoutTask.getTimeoutMillis()) {
                    nextOk = true;
                }
                ApService.log.debug("nextOk: " + nextOk);
            }
        }
    }
}
