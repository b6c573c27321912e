/*
 * Processes an AP's reply to a configuration message, choosing the case by sequence ID and error
 * code. A successful 0xFFFF reply marks the AP rebootok and publishes a clear-AP event. Every
 * other reply first drops the AP to init status, both in ApStatusStore and in the service. IDs
 * 0xFFFC, 0xFFFB and 0xFFFA adjust the setting version, and a successful 0xFFFE reply is only
 * logged. Any other reply settles the setting record in SENDING status: success deletes it and
 * resets the version, and failure deletes it with the flag true. Services are fetched from the web
 * context on each event.
 */
package com.elranex.eap.monitor.monitor.listener;

import com.elranex.eap.concurrent.mongo.MongodbWriteLockHolder;
import com.elranex.eap.device.Event;
import com.elranex.eap.device.EventType;
import com.elranex.eap.device.listener.AbstractListener;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.AdoptInfo;
import com.elranex.eap.domain.globalsetting.UserAccountSetting;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.domain.message.body.EapConfigRespBody;
import com.elranex.eap.domain.record.SettingRecord;
import com.elranex.eap.domain.record.SettingVersion;
import com.elranex.eap.monitor.event.PublishEvent;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingServiceI;
import com.elranex.eap.monitor.monitor.realtime.ApStatusStore;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatus;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.portal.cache.ClientControlCache;
import com.elranex.eap.monitor.record.service.RecordServiceI;
import com.elranex.eap.monitor.record.service.VersionServiceI;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class SettingReplyEventListener extends AbstractListener {

	private RecordServiceI recordService;
	private VersionServiceI versionService;
	private ApServiceI apService;
	private GlobalSettingServiceI globalSettingService;
	
	private Logger logger = LoggerFactory.getLogger(getClass());

	@Override
	protected void perform(Event event) {
		WebApplicationContext webApplicationContext = WebApplicationContextHolder
				.getWebApplicationContext();
		if (null != webApplicationContext) {
			recordService = (RecordServiceI) webApplicationContext.getBean("recordService");
			versionService = (VersionServiceI) webApplicationContext.getBean("versionService");
			apService = webApplicationContext.getBean(ApServiceI.class);
			globalSettingService = (GlobalSettingServiceI) webApplicationContext.getBean("globalSettingService");
		} else {
			logger.info("web application context is null");
		}

		Message msg = event.getIn();
		EapMessage em = (EapMessage) msg.getMessageContent();
		EapConfigRespBody ecrb = (EapConfigRespBody) em.getBody();

		handleResponse(ecrb, event.getDeviceId());
	}

	@Override
	protected Message newResponsed() {
		return null;
	}

	/**
	 * A missing reply body is treated like a failed reply: the record is deleted with the flag
	 * true, the same call used on the error branch below.
	 */
	private void handleResponse(EapConfigRespBody ecrb, String apMac) {
		if (ecrb == null) {
			logger.info("Unexepected null setting reply body for mac : "
					+ apMac);
			// reset setting record
			recordService.deleteRecord(apMac, true);
			return;
		}

		// A 0xFFFF reply with a nonzero error code is not treated as a reboot. It takes the else
		// branch and then falls through to the setting record handling.
		if (ecrb.getSequenceId() == 0xFFFF && ecrb.getErrcode() == 0) {
			logger.debug("get a reboot reply for mac : " + apMac);
			ApStatusStore.add(apMac, RealtimeStatus.rebootok);
			// clear ap status
			PublishEvent.publishEvent(EventType.EVENT_CLEAR_AP, null, null, apMac);
			return;
		} else {
			ApStatusStore.delete(apMac);
			apService.setApRealtimeStatus(apMac, RealtimeStatus.init);
		}

		// These three IDs always return here. 0xFFFC never changes anything. 0xFFFB and 0xFFFA
		// lower the current setting version by one only when the error code is 0, and 0xFFFA also
		// drops the AP's cached portal clients. With a nonzero error code nothing is done.
		if ((ecrb.getSequenceId() == 0xFFFC) || ecrb.getSequenceId() == 0xFFFB || ecrb.getSequenceId() == 0xFFFA) {
			if ((ecrb.getSequenceId() == 0xFFFB) &&(ecrb.getErrcode() == 0)) {
				Object lock = MongodbWriteLockHolder.getLock(apMac);
				synchronized (lock) {
					SettingVersion sv = versionService.getSettingVersion(apMac);
					if (sv != null) {
						sv.setCurrent(sv.getCurrent() - 1);
						versionService.refreshVersion(sv);
					}
				}
			}
			
			if ((ecrb.getSequenceId() == 0xFFFA)
					&& ecrb.getErrcode() == 0) {
				Object lock = MongodbWriteLockHolder.getLock(apMac);
				synchronized (lock) {
					SettingVersion sv = versionService.getSettingVersion(apMac);
					if (sv != null) {
						sv.setCurrent(sv.getCurrent() - 1);
						versionService.refreshVersion(sv);
						//reset portalpages
						ClientControlCache.removeClients(apMac);
					}
				}
			}
			
			return;
		}
		
		// A 0xFFFE reply with a nonzero error code is not caught here and goes on to the setting
		// record lookup.
		if (ecrb.getSequenceId() == 0xFFFE && ecrb.getErrcode() == 0) {
			logger.debug("get a time setting reply for mac : " + apMac);
			return; // 65534 time setting response
		}

		// get setting record from db
		SettingRecord sr = recordService.getRecord(apMac, SettingRecord.SettingStatus.SENDING);
		if (sr == null) {
			logger.warn("setting record for mac : " + apMac + " is not exist");
			return;
		}

		Object lock = MongodbWriteLockHolder.getLock(apMac);
		if (ecrb.getErrcode() == 0) {
			logger.debug("delete finished record for mac :" + apMac);
			// The lock spans the record delete, the version reset and the adopt info update, so
			// another writer on the same AP sees either none or all of them.
			synchronized (lock) {
				recordService.deleteRecord(apMac, false);
				versionService.resetVersion(apMac);
				
				// The sent record's JSON content is parsed back into a config body. If that config
				// carried a user account, the AP's adopt info is replaced with the current global
				// account name and password.
				EapConfigBody ecb = JsonUtils.fromJson(
						sr.getContent(), EapConfigBody.class);
				if (ecb.getUserAccount() != null) {
					logger.debug("refresh adopt info for mac : " + apMac);
					Ap ap = apService.getApDetail(apMac);
					UserAccountSetting userAccountSetting = globalSettingService.getUserAccountSetting();
					if (ap != null) {
						ap.setAdoptInfo(new AdoptInfo (userAccountSetting.getUserName(), userAccountSetting.getPassword()));
						apService.refreshAp(ap);
					}
				}
			}	
			
		} else {
			// A failed reply deletes the record with the flag true.
			synchronized (lock) {
				recordService.deleteRecord(apMac, true);
			}
		}
	}
}
