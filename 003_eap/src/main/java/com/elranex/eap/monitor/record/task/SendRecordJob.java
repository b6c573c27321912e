/*
 * Builds and publishes the pending configuration for one AP. Under the AP's per-MAC write lock, it
 * checks that the AP is initialised and connected, takes the PENDING record, marks the AP as
 * configuring, moves the record to SENDING and reads the current config version. Outside the lock,
 * it decodes the record content, stamps the time setting, version and sequence id, drops the 5 GHz
 * parts that the device or region cannot use, and publishes a setting event. The services are
 * looked up from the web application context when the job is built.
 */
package com.elranex.eap.monitor.record.task;

import com.elranex.eap.concurrent.mongo.MongodbWriteLockHolder;
import com.elranex.eap.context.ApTimeoutHolder;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.device.DeviceContext;
import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.AdoptInfo;
import com.elranex.eap.domain.eapstats.DeviceMisc;
import com.elranex.eap.domain.globalsetting.UserAccountSetting;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.domain.record.SettingRecord;
import com.elranex.eap.monitor.event.PublishEvent;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingServiceI;
import com.elranex.eap.monitor.globalsetting.service.MessageObjectBuilderI;
import com.elranex.eap.monitor.globalsetting.service.RegionServiceI;
import com.elranex.eap.monitor.monitor.realtime.AdoptStatusStore;
import com.elranex.eap.monitor.monitor.realtime.ApStatusStore;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatus;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.record.service.RecordServiceI;
import com.elranex.eap.monitor.record.service.VersionServiceI;
import com.elranex.eap.monitor.util.TimeoutUtil;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.region.RegionUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class SendRecordJob implements Runnable {

	private String apMac;
	
	private String model;

	private DeviceMisc deviceMisc;

	private RecordServiceI recordService;

	private ApServiceI apService;

	private MessageObjectBuilderI messageBuilder;

	private VersionServiceI versionService;

	private GlobalSettingServiceI globalSettingService;
	
	private RegionServiceI regionService;

	private Logger logger = LoggerFactory.getLogger(getClass());

	public SendRecordJob(String apMac,String model) {
		this.apMac = apMac;
		this.model = model;
		init();
	}

	/**
	 * When no context is available, only a log line is written and every service field stays null.
	 */
	private final void init() {
		WebApplicationContext webApplicationContext = WebApplicationContextHolder.getWebApplicationContext();
		if (null != webApplicationContext) {
			apService = webApplicationContext
					.getBean(ApServiceI.class);
			recordService = (RecordServiceI) webApplicationContext
					.getBean("recordService");
			versionService = (VersionServiceI) webApplicationContext
					.getBean("versionService");
			globalSettingService = (GlobalSettingServiceI) webApplicationContext
					.getBean("globalSettingService");
			messageBuilder = (MessageObjectBuilderI) webApplicationContext
					.getBean("messageObjectBuilder");
			regionService = (RegionServiceI) webApplicationContext
					.getBean("regionService");
		}else{
			logger.info("web application context is null");
		}
	}

	@Override
	public void run() {
		int configVersion = 0;
		SettingRecord sr =null ;

		Object lock = MongodbWriteLockHolder.getLock(apMac);
		SiteHolder.cloneApSiteToThreadSite(apMac);
		// This is the same per-MAC lock that TimeSettingConfigTask takes, so the readiness check
		// and the switch to configuring for one AP do not interleave with the time sync.
		synchronized (lock) {
		if(ApStatusStore.isInit(apMac)&&DeviceContext.getDevice(apMac)!=null){
			 sr = recordService.getRecord(apMac,
					SettingRecord.SettingStatus.PENDING);
			// With no pending record, or content that StringUtil.isNull rejects, the job ends
			// before any status is changed.
			if (sr == null || StringUtil.isNull(sr.getContent()))
				return;
			ApStatusStore.add(apMac, RealtimeStatus.configuring);
			Ap configAp = apService.getApDetail(apMac);
			if(configAp == null){
				logger.error("AP is deleted while sending configuration for it.");
				return ;
			}
			deviceMisc = configAp.getDeviceMisc();
			logger.debug("*********DevMisc Info:***********{}", deviceMisc);
			configAp.setRealtimeStatus(RealtimeStatus.configuring.getValue());
			apService.refreshAp(configAp);

			// Moving the record out of PENDING while still holding the lock keeps it from being
			// the record that a later job requests as PENDING.
			recordService
					.setStatus(sr.getId(), SettingRecord.SettingStatus.SENDING);

			// A full configuration carries the current version, whereas the time-only task sends
			// base.
			configVersion = versionService.getSettingVersion(apMac).getCurrent();
			logger.debug("send configuration for mac : " + apMac
					+ ", config version : " + configVersion);
		}else {
			return ;
		}
		}

		// This point is reached only when the locked block did not return, so sr holds the record
		// that was just marked SENDING.
		EapConfigBody ecb = JsonUtils.fromJson(
				sr.getContent(), EapConfigBody.class);
		ecb.setTimeSetting(messageBuilder.createPCTimeConfig());
		ecb.setConfigVersion(configVersion);
		// A sequence id already present in the content is kept; otherwise one is derived from the
		// record id.
		if(ecb.getSequenceId() == null){
			ecb.setSequenceId(ConstVar.generateSettingSequece(sr.getId()));
		}
		
		// When the body contains a user account, the global account's name and password are stored
		// as the AP's backup adopt info.
		if(ecb.getUserAccount()!=null){
			UserAccountSetting uas = globalSettingService.getUserAccountSetting();
			AdoptStatusStore.saveBackupAdoptInfo(apMac, new AdoptInfo(uas.getUserName(), uas.getPassword()));
		}

		// The timeout is computed from the full body, before the 5 GHz parts are cleared below.
		Integer timeout = TimeoutUtil.getTimeout(ecb);
		ApTimeoutHolder.updateApTimeout(apMac,timeout);

		// For a device without 5 GHz support, every 5 GHz section and band steering are set to
		// null before the event is published.
		if (!ConstVar.support5g(deviceMisc, model)) {
			ecb.setLoadBalance5G(null);
			ecb.setQosConfig5G(null);
			ecb.setSsid5G(null);
			ecb.setWirelessAdv5G(null);
			ecb.setWirelessBasic5G(null);
			ecb.setLimits5G(null);
			ecb.setRssi5G(null);
			ecb.setBandSteering(null);
		}
		// Even on a 5 GHz-capable device, an unsupported region country clears only the basic 5
		// GHz wireless setting.
		if(!RegionUtil.support(regionService.getRegion().getCountry(), false)) {
			ecb.setWirelessBasic5G(null);
		}
		logger.debug("configuration for mac " + apMac + " : "
				+ JsonUtils.toJson(ecb));
		PublishEvent.publishEvent(EventType.EVENT_SETTING, EapConfigBody.class, ecb, apMac);
	}
}
