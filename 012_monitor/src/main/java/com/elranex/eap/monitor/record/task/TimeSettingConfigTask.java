/*
 * Pushes the time-zone setting to adopted APs on a fixed delay. APs that are restoring or flagged
 * as needing an upgrade are skipped. Under the lock for each mac, an AP is marked configuring only
 * when its status is 1, its realtime status is initialised and its device is connected; otherwise
 * it is skipped. Each message carries just the time setting, the base setting version and sequence
 * id 0xfffe, and is broadcast as the same setting event ConfigSendTask uses.
 */
package com.elranex.eap.monitor.record.task;

import com.elranex.eap.device.DeviceContext;
import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.monitor.events.MonitorEvents;
import com.elranex.eap.monitor.globalsetting.service.EapConfigFactory;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatus;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatusCache;
import com.elranex.eap.monitor.monitor.service.ApService2;
import com.elranex.eap.monitor.record.service.VersionManager;
import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.util.restore.RestoreUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class TimeSettingConfigTask {
    @Autowired
    private EapConfigFactory timeSettingService;
    @Autowired
    private ApService2 apService;
    @Autowired
    private VersionManager versionService;

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * 315000 ms is 5.25 minutes, counted from the end of one run to the start of the next.
     */
    @Scheduled(fixedDelay = 315000)
    public void syncTimeSettings() {
        List<Ap> aps = apService.getAdoptAps();
        if (CollectionUtils.isEmpty(aps)) {
            return;
        }

        logger.debug(aps.size() + "APs need to sync time setting.");
        for (Ap ap : aps) {
        	String mac = ap.getMac();
            if (RestoreUtil.isRestoring(mac)) {
                logger.debug(mac + " is restoring, no need to send time setting.");
                continue;
            }
        	// A null needUpgrade counts as compatible, so the AP still gets the time setting.
        	if(ap.getNeedUpgrade() != null && ap.getNeedUpgrade()) {
        		logger.debug(mac + " is not compatible with controller, do not send time setting");
        		continue;
        	}
            // The lock only covers the status check and update; the message is built and broadcast
            // after the lock is released.
            synchronized (LockRegistry.getLock(mac)) {
                if (ap.getStatus() == 1 && RealtimeStatusCache.isInit(mac) && DeviceContext.getDevice(mac) != null) {
                    RealtimeStatusCache.putStatus(mac, RealtimeStatus.configuring);
                    apService.setApRealtimeStatus(mac, RealtimeStatus.configuring);
                } else {
                    continue;
                }
            }
            EapConfigBody body = new EapConfigBody();
            body.setTimeSetting(timeSettingService.createTimeZoneConfig());
            // Uses the base version, whereas ConfigSendTask sends the current version.
            body.setConfigVersion(versionService.getSettingVersion(mac).getBase());
            // A fixed id, distinct from the 0x10006 that ConfigSendTask uses when it has no
            // record.
            body.setSequenceId(0xfffe);
            logger.debug("send time setting for mac : " + mac);
            MonitorEvents.broadcastEvent(EventType.EVENT_SETTING, EapConfigBody.class, body, mac);
        }
    }
}
