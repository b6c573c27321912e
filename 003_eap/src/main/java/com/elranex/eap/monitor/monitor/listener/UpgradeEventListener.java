/*
 * Handles the result of sending a firmware upgrade to an AP. Null message content means the file
 * could not be sent: the upgrade status becomes FILE_SEND_FAIL, realtime status is reset, the
 * upgrade timeout and upgrading flag are cleared, and an UpgradeFail alert is raised. An
 * EapUpgradeRespBody reply clears the timeout and then branches on its error code. ERR_NO_ERROR
 * sets FILE_CHECK_OK and publishes a clear-AP event; any other code resets the AP to init, records
 * a check failure and raises an alert. Bodies of other types are ignored.
 */
package com.elranex.eap.monitor.monitor.listener;

import com.elranex.eap.device.Event;
import com.elranex.eap.device.EventType;
import com.elranex.eap.device.listener.AbstractListener;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.domain.message.body.EapUpgradeRespBody;
import com.elranex.eap.monitor.event.PublishEvent;
import com.elranex.eap.monitor.monitor.eventer.EventerManager;
import com.elranex.eap.monitor.monitor.realtime.ApStatusStore;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatus;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.monitor.upgrade.SingleUpgradeResult;
import com.elranex.eap.monitor.monitor.upgrade.UpgradeStatus;
import com.elranex.eap.monitor.monitor.upgrade.UpgradeTimeoutStore;
import com.elranex.eap.monitor.record.service.VersionServiceI;
import com.elranex.eap.util.spring.WebApplicationContextHolder;
import com.elranex.eap.util.upgrade.UpgradeErrorCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class UpgradeEventListener extends AbstractListener {
	private Logger logger = LoggerFactory.getLogger(getClass());

	private ApServiceI apService;
	private VersionServiceI versionService;
	public UpgradeEventListener() {
	}

	@Override
	protected void perform(Event event) {
		// Both services are fetched together, once, and kept across events.
		if (null == apService) {
			WebApplicationContext webApplicationContext = WebApplicationContextHolder.getWebApplicationContext();
			if (null != webApplicationContext) {
				this.apService = webApplicationContext.getBean(ApServiceI.class);
				this.versionService = (VersionServiceI) webApplicationContext.getBean("versionService");
			}else{
				logger.info("web application context is null");
			}
		}

		Message msg = event.getIn();

		String apMac = event.getDeviceId();
		// no message content: the upgrade file could not be sent
		if (msg.getMessageContent() == null) {
			logger.debug("get a null msg of upgrade for mac : " + event.getDeviceId());
			UpgradeStatus.setStatus(apMac,UpgradeStatus.Status.FILE_SEND_FAIL);
			apService.setApRealtimeStatus(apMac, RealtimeStatus.init);
			//clear upgrade timeout cache
			UpgradeTimeoutStore.delete(apMac);
			//clear upgrade status
			if (ApStatusStore.isUpgrading(apMac)) {
				ApStatusStore.delete(apMac);
			}
			
			//update single upgrade result
			if (SingleUpgradeResult.hasResult(apMac)) {
				// A single upgrade result is only overwritten when one is already held for this
				// AP; every branch below follows the same rule.
				SingleUpgradeResult.putResult(apMac, new OperationResult(false, "Fail to send upgrade file to "+apMac));
			}
			
			//send upgrade failed event
			EventerManager
					.getAlerter()
					.event("AP",
							"UpgradeFail",
							String.format("AP %s upgrade failed : failed to send file, please check network.",
									apMac),
							apMac);
			return;
		}
		
		EapMessage em = (EapMessage) msg.getMessageContent();
		// A reply whose body is not an upgrade response passes through without any state change.
		if (em.getBody() instanceof EapUpgradeRespBody) {
			EapUpgradeRespBody eurb = (EapUpgradeRespBody) em.getBody();

			if (eurb == null) {
				logger.info("Unexpected null upgrade reply body for mac : "
						+ apMac);
				//clear upgrade timeout cache
				UpgradeTimeoutStore.delete(apMac);
				//reset upgrade status
				UpgradeStatus.setStatus(apMac, UpgradeStatus.Status.FILE_SEND_FAIL);
				//update single upgrade status
				if (SingleUpgradeResult.hasResult(apMac)) {
					SingleUpgradeResult.putResult(apMac, new OperationResult(false, "Fail to send upgrade file to "+apMac));
				}
			} else {
				//clear upgrade timeout cache
				UpgradeTimeoutStore.delete(apMac);

				int errorCode = eurb.getErrcode();

				logger.debug("upgrade error code for mac " + apMac + " is : "
						+ errorCode);

				// upgrade file check ok
				if (errorCode == UpgradeErrorCode.ERR_NO_ERROR) {
					UpgradeStatus.setStatus(apMac, UpgradeStatus.Status.FILE_CHECK_OK);
					// The setting version is refreshed only when ApStatusStore does not report the
					// AP as compatible.
					if (!ApStatusStore.compatible(event.getDeviceId())) {
						versionService.refreshVersion(event.getDeviceId());
					}
					
					//update single upgrade status
					if (SingleUpgradeResult.hasResult(apMac)) {
						// The result message is built from the error code even on success, with a
						// true outcome.
						String errorMsg = UpgradeErrorCode.errorMessage(errorCode, false, apMac);
						SingleUpgradeResult.putResult(apMac, new OperationResult(true, errorMsg));
					}
					
					//clear ap realtime status
					PublishEvent.publishEvent(EventType.EVENT_CLEAR_AP, null,null, apMac);
				} else {
					
					// On any failure code the AP is set to init in both the status store and the
					// service before the upgrade status is chosen.
					ApStatusStore.add(event.getDeviceId(), RealtimeStatus.init);
					apService.setApRealtimeStatus(event.getDeviceId(), RealtimeStatus.init);
					
					// ERR_UNSUPPORT_VER is recorded as FILE_SAME_VERSION; every other nonzero code
					// is recorded as FILE_CHECK_FAIL.
					if (errorCode == UpgradeErrorCode.ERR_UNSUPPORT_VER) {
						UpgradeStatus.setStatus(event.getDeviceId(), UpgradeStatus.Status.FILE_SAME_VERSION);
					} else {
						UpgradeStatus.setStatus(event.getDeviceId(), UpgradeStatus.Status.FILE_CHECK_FAIL);
					}
		
					String errorMsg = UpgradeErrorCode.errorMessage(errorCode, false, apMac);
					
					//update single upgrade status
					if (SingleUpgradeResult.hasResult(apMac)) {
						SingleUpgradeResult.putResult(apMac, new OperationResult(false, errorMsg));
					}
					EventerManager
							.getAlerter()
							.event("AP",
									"UpgradeFail",
									errorMsg,
									apMac);	
				}
			}
		}
	}

	@Override
	protected Message newResponsed() {
		return null;
	}
	
}
