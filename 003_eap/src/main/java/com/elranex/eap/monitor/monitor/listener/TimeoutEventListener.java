/*
 * Reacts to timeout events for one AP, dispatching on the TimeoutType carried as message content.
 * An adopt timeout records an adopt failure and rolls back the AP's adopt state. A pending timeout
 * removes a pending AP. Any other type is treated as a missed inform heartbeat, which marks the AP
 * offline, clears its clients and statistics, and may raise a Disconnected alert. Events for APs
 * with no stored record are ignored.
 */
package com.elranex.eap.monitor.monitor.listener;

import com.elranex.eap.builder.SettingObjectCoverter;
import com.elranex.eap.concurrent.mongo.MongodbWriteLockHolder;
import com.elranex.eap.device.Event;
import com.elranex.eap.device.listener.AbstractListener;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.domain.message.TimeoutType;
import com.elranex.eap.monitor.monitor.cache.CacheTask;
import com.elranex.eap.monitor.monitor.eventer.EventerManager;
import com.elranex.eap.monitor.monitor.realtime.ApStatusStore;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatus;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.util.ApAdoptUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class TimeoutEventListener extends AbstractListener {
	private ApServiceI apService;
	private Logger logger = LoggerFactory.getLogger(getClass());
	
    public TimeoutEventListener() {}

	@Override
	public void perform(Event event) {
		// The service is looked up once and then kept; when the context is missing the event is
		// only logged and dropped.
		if (null == apService) {
			WebApplicationContext webApplicationContext = WebApplicationContextHolder
					.getWebApplicationContext();
			if (null != webApplicationContext) {
				this.apService = webApplicationContext
						.getBean(ApServiceI.class);
			}else{
				logger.info("web application context is null");
			}
		}

		if (null != apService) {
			Message msg = event.getIn();
			TimeoutType tt = (TimeoutType) msg.getMessageContent();

			String apMac = event.getDeviceId();
			Ap timeoutAp = apService.getApDetail(apMac);
			if(timeoutAp == null) {
				return;
			}
			
			logger.debug("timeout mac: " + event.getDeviceId() + "; timeout type : " + tt);

			// reset the adopt status after adopt timeout
			if (tt.equals(TimeoutType.ADOPT_TIMEOUT)) {
				
				logger.debug("adopt timeout for mac :" + event.getDeviceId());
				
				// After the failure is recorded, a stored status of 1 becomes 0 and a status of 2
				// gets adopt status 2; in both cases realtime status is reset to init. Any other
				// status leaves the record untouched. The cache entry is removed outside the lock.
				ApAdoptUtil.recordAdoptFail(event.getDeviceId());
				
				Object lock = MongodbWriteLockHolder.getLock(apMac);
				synchronized (lock) {
					Ap dbAp = apService.getApDetail(apMac);			
					if ((dbAp.getStatus()) == 1) {
						dbAp.setStatus(0);
						dbAp.setRealtimeStatus(RealtimeStatus.init.getValue());
						apService.refreshAp(dbAp);
					}
					else if ((dbAp.getStatus()) == 2) {
						dbAp.setAdoptStatus(2);
						dbAp.setRealtimeStatus(RealtimeStatus.init.getValue());
						apService.refreshAp(dbAp);
					}
				}
				
				CacheTask.cacheStore.deleteAp(event.getDeviceId());
			}
			else if (tt.equals(TimeoutType.PENDING_TIMEOUT)) {//delete pending ap
				// Both the cached entry and the pending AP record are removed, with no alert.
				CacheTask.cacheStore.deleteAp(apMac);
				
				apService.deletePendingAp(apMac);
			}
			
			else {//inform heart beat time triggered

				// The cache entry is dropped before the stored record goes offline with its
				// clients reset. Statistics are cleared after the lock is released.
				CacheTask.cacheStore.deleteAp(apMac);

				Object lock = MongodbWriteLockHolder.getLock(apMac);

				synchronized (lock) {
					Ap dbAp = apService.getApDetail(apMac);
					dbAp.setStatus(0);
					dbAp.setRealtimeStatus(RealtimeStatus.init.getValue());
					SettingObjectCoverter.resetApClients(dbAp);
					apService.refreshAp(dbAp);
				}
				apService.clearStatistics(apMac);
	
				// The Disconnected alert is skipped while the AP is upgrading, rebooting or
				// reboot-ok. The status store entry is deleted in every case, so those states do
				// not outlive this timeout.
				if (!ApStatusStore.isUpgrading(apMac)) {
					if (!ApStatusStore.isRebooting(apMac)
							&& !ApStatusStore.isRebootOk(apMac)) {
						//send ap disconnected event
						EventerManager.getAlerter().event("AP", "Disconnected", "AP " + apMac + " was disconnected", apMac);
					}
				}
				ApStatusStore.delete(apMac);
			}
		} else {
			logger.info("apService is null");
		}
	}

	@Override
	protected Message newResponsed() {
		return null;
	}
}
