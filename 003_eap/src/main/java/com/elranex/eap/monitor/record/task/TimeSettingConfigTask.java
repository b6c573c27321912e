/*
 * Periodically pushes a time-only setting to every adopted AP. APs that are restoring or flagged
 * as needing an upgrade are skipped. For each remaining AP, under the same per-MAC lock that
 * SendRecordJob uses, the AP must have status 1, be initialised and be connected; it is then
 * marked as configuring in the status store and the stored AP. The message holds only the time
 * setting, the AP's base version and a fixed sequence id, and is published as a setting event.
 */
package com.elranex.eap.monitor.record.task;

import com.elranex.eap.concurrent.mongo.MongodbWriteLockHolder;
import com.elranex.eap.device.DeviceContext;
import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.monitor.event.PublishEvent;
import com.elranex.eap.monitor.globalsetting.service.MessageObjectBuilderI;
import com.elranex.eap.monitor.monitor.realtime.ApStatusStore;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatus;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.record.service.VersionServiceI;
import com.elranex.eap.util.restore.RestoreProgress;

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
	private MessageObjectBuilderI messageBuilder;
	
	@Autowired
	private ApServiceI apService;
	
	@Autowired
	private VersionServiceI versionService;
	
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * 5 * 63 * 1000 ms is 315 seconds, counted from the end of one run to the start of the next.
	 */
	@Scheduled(fixedDelay = 5 * 63 * 1000L)
	public void sendTimeSettingConfig() {
		List<Ap> apList = apService.getAdoptAps();
		if(!CollectionUtils.isEmpty(apList)){
			logger.debug(apList.size() + "APs need to sync time setting.");
			for(Ap ap : apList){
				String apMac = ap.getMac();
				if(RestoreProgress.isRestoring(apMac)){
					logger.debug(apMac + " is restoring, no need to send time setting.");
					continue;
				}
				// A null upgrade flag counts as not needing an upgrade.
				if(ap.getNeedUpgrade()!=null && ap.getNeedUpgrade()){
					logger.debug(apMac + " is not compatible with controller, do not send time setting");
					continue;
				}
				
				Object lock = MongodbWriteLockHolder.getLock(apMac);
				synchronized (lock) {
					// An AP that fails any of these checks is skipped without any status change.
					if(ap.getStatus() == 1&& ApStatusStore.isInit(apMac)&& DeviceContext.getDevice(apMac)!=null){
						ApStatusStore.add(apMac, RealtimeStatus.configuring);
						apService.setApRealtimeStatus(apMac, RealtimeStatus.configuring);
					}else{
						continue ;
					}
				}
				
				EapConfigBody timeEcb = new EapConfigBody();
				timeEcb.setTimeSetting(messageBuilder.createPCTimeConfig());
				// Uses base, where SendRecordJob sends current.
				timeEcb.setConfigVersion(versionService.getSettingVersion(apMac).getBase());
				// Every time-only message uses this same fixed sequence id, unlike the
				// record-derived ids in SendRecordJob.
				timeEcb.setSequenceId(0xfffe);
				logger.debug("send time setting for mac : " + apMac);
				PublishEvent.publishEvent(EventType.EVENT_SETTING, EapConfigBody.class, timeEcb, apMac);
			}
		}
	}
	
}
