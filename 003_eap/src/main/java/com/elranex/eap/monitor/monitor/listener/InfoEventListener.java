/*
 * Handles a status inform from an AP. Each event fetches the services from the Spring web context,
 * extends the AP's inform timeout unless the AP is configuring, and runs CPU and memory alarm
 * checks. It then converts the inform body into client, SSID, AP, rogue AP and log records. The
 * first inform after adopt configuring is written straight to the AP service under the per-device
 * Mongo write lock; later informs go to CacheTask.cacheStore. A null body instead marks the AP as
 * not online.
 */
package com.elranex.eap.monitor.monitor.listener;

import com.elranex.eap.builder.SettingObjectCoverter;
import com.elranex.eap.concurrent.mongo.MongodbWriteLockHolder;
import com.elranex.eap.constants.GlobalConfig;
import com.elranex.eap.context.ApTimeoutHolder;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.device.Event;
import com.elranex.eap.device.listener.AbstractListener;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.eap.LogInfo;
import com.elranex.eap.domain.eap.RogueAp;
import com.elranex.eap.domain.eap.StatCurrentAp;
import com.elranex.eap.domain.eap.StatCurrentSsid;
import com.elranex.eap.domain.eap.bean.ApMonitorInfo;
import com.elranex.eap.domain.eapstats.DeviceInfo;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.domain.message.body.EapInformBody;
import com.elranex.eap.domain.portal.AuthedUser;
import com.elranex.eap.monitor.monitor.cache.CacheTask;
import com.elranex.eap.monitor.monitor.eventer.filter.CpuMemoryAlarmFilter;
import com.elranex.eap.monitor.monitor.realtime.AdoptStatusStore;
import com.elranex.eap.monitor.monitor.realtime.ApStatusStore;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatus;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.monitor.service.ClientServiceI;
import com.elranex.eap.monitor.portal.service.GuestServiceI;
import com.elranex.eap.monitor.record.context.RecordSendHolder;
import com.elranex.eap.monitor.record.task.RecordTask;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

public class InfoEventListener extends AbstractListener {
	
	/**
	 * These three services are looked up again on every perform call; if the web context is null
	 * they keep their previous values, which are null before the first successful lookup.
	 */
	private ApServiceI apService;
	private ClientServiceI clientService;
	private GuestServiceI guestService;
	private Logger logger = LoggerFactory.getLogger(getClass()); 

	@Override
	public void perform(Event event) {
		WebApplicationContext webApplicationContext = WebApplicationContextHolder
				.getWebApplicationContext();
		if (null != webApplicationContext) {
			this.apService = webApplicationContext
					.getBean(ApServiceI.class);
			this.clientService = (ClientServiceI) webApplicationContext
					.getBean("clientService");
			this.guestService = (GuestServiceI) webApplicationContext.getBean("guestService");
		} else {
			logger.info("web application context is null");
		}
		
		String apMac = event.getDeviceId();
		
		EapInformBody eapInformBody = null;
		
		// The adopt-configuring status is read before anything is cleared, so this flag is what
		// later sends the inform down the direct-write path. Any backup adopt info for the AP is
		// dropped at this point.
		boolean isFirstInfom = false;
		if (ApStatusStore.isAdoptConfiguring(apMac)) {
			isFirstInfom = true;
			if (AdoptStatusStore.getBackupAdoptInfo(apMac) != null) {
				AdoptStatusStore.removeBackupAdoptInfo(apMac);
			}
		}
		
		// While the AP is in any configuring status the inform timeout is not extended by this
		// inform.
		if (!ApStatusStore.isConfiguring(apMac)) {
			ApTimeoutHolder.updateApTimeout(apMac, GlobalConfig.INFORM_CHANNEL_TIME_OUT);
			logger.debug("ApTimeoutHolder updateApTimeout:" + apMac + ":" + GlobalConfig.INFORM_CHANNEL_TIME_OUT);
		}
		
		Message message = event.getIn();
		EapMessage eapMessage = (EapMessage) message.getMessageContent();
		eapInformBody = (EapInformBody) eapMessage.getBody();
		
		logger.debug("*****************EapInformBody Info:******************{}",eapInformBody);
		
		// The alarm check runs before the body is resolved, and it returns early on its own when
		// there is no body or no device info.
		inspectDeviceStatus(event.getDeviceId(), eapInformBody);
		
		resolveInformBody(event.getDeviceId(), eapInformBody, isFirstInfom);
	}
	
	
	@Override
	protected Message newResponsed() {
		return null;
	}

	/**
	 * resolve informbody
	 */
	private void resolveInformBody(String deviceId,
			EapInformBody eapInformBody, boolean isFirstInform) {
		// The lock is fetched per device before the null checks because both the offline branch
		// and the first-inform branch need it, and the other listeners lock the same AP with it.
		Object lock = MongodbWriteLockHolder.getLock(deviceId);
		
		// If the body is present but the ID is null, the inform is ignored. If the body is null,
		// the AP is removed from ApStatusStore and its stored record is reset to init status. Any
		// pending adopt info is moved from AdoptStatusStore onto that record before it is saved.
		if (StringUtil.isNull(deviceId) || null == eapInformBody) {
			if (null != eapInformBody) {
				return;
			}
			
			//否则为lostheartbeat,置AP状态为不在线
			synchronized (lock) {	
				ApStatusStore.delete(deviceId);
				Ap dbAp = apService.getApDetail(deviceId);
				if (dbAp != null) {
					dbAp.setRealtimeStatus(RealtimeStatus.init.getValue());
					if (AdoptStatusStore.getAdoptInfo(deviceId) != null) {
						dbAp.setAdoptInfo(AdoptStatusStore.getAdoptInfo(deviceId));
						AdoptStatusStore.removeAdoptInfo(deviceId);
					}
				}
				
				apService.refreshAp(dbAp);
			}	
			
			return;
		}
		
		List<AuthedUser> authedUsers = eapInformBody.getAuthedUsers();
		// Authed users are merged only when the AP's site is known; the thread site is set first
		// so the guest merge runs for that site.
		if (!CollectionUtils.isEmpty(authedUsers)) {
			logger.debug("Upload Authed Users Info:");
			for (AuthedUser u : authedUsers) {
				logger.debug(u.toString());
			}
			String site = SiteHolder.getApSite (deviceId);
			if (site != null) {
				SiteHolder.setThreadSite (site);
				guestService.mergeAuth (authedUsers, deviceId);
			}
		}
	
		
		
		List<Client> apClients = SettingObjectCoverter
				.covertInformBodyToApClients(deviceId, eapInformBody);

		List<StatCurrentSsid> scss = SettingObjectCoverter
				.covertInformBodyToStatCurrentSsid(deviceId, eapInformBody);
		// The client count passed for AP stats is 0 when the client converter returns null, for
		// example 0 rather than 5 for a body with no client list.
		StatCurrentAp sca = SettingObjectCoverter
				.covertInformBodyToStatCurrentAp(deviceId, eapInformBody,
						apClients == null ? 0 : apClients.size(), scss);
		List<RogueAp> rogueAps = SettingObjectCoverter
				.covertInformBodyToRogueAp(deviceId, eapInformBody);
		
		List<LogInfo> logs = SettingObjectCoverter.covertInformBodyToLogInfo(deviceId, eapInformBody);
		
		ApMonitorInfo ami = SettingObjectCoverter.covertInformBodyToAp(deviceId, eapInformBody);
	
		// On the first inform the configuring status is cleared and the AP, stats and logs are
		// refreshed directly with the final flag true. Clients are only cached, and rogue APs are
		// not stored on this path. Every later inform hands all seven results to the cache store
		// instead.
		if (isFirstInform == true) {
			synchronized (lock) {
				logger.debug("clear adopt configuring status for mac :" + deviceId);
				
				ApStatusStore.delete(deviceId);
				
				apService.refreshAp(deviceId, ami, sca, scss, logs, true);
				
				if (!CollectionUtils.isEmpty(apClients)) {
					CacheTask.cacheStore.cacheClient(deviceId, apClients);
				}
			}
		} else {
			CacheTask.cacheStore.cache(deviceId, ami, sca, apClients, scss, rogueAps, logs);	
		}
		
		// A pending setting record is sent using the model taken from the converted AP info.
		if (RecordSendHolder.needSend(deviceId)) {
			RecordTask.sendRecord(deviceId, ami.getModel());
		}
		
		
	}

	/**
	 * CPU utilisation is filtered before memory utilisation, both keyed by the AP's MAC; a missing
	 * body or device info skips both checks.
	 */
	private void inspectDeviceStatus(String apMac,
			EapInformBody informBody) {
		if(null == informBody || null == informBody.getDeviceInfo()){
			return;
		}
		DeviceInfo deviceInfo = informBody.getDeviceInfo();
		CpuMemoryAlarmFilter.filterCpuStatus(apMac, deviceInfo.getCpuUti());
		CpuMemoryAlarmFilter.filterMemoryStatus(apMac, deviceInfo.getMemUti());
		return;
	}

}
