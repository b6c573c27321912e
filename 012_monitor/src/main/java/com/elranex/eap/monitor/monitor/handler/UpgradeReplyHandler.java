/*
 * Turns a device's answer to an upgrade file transfer into a file-check status, a realtime status,
 * a per-mac operation result and alerts. A null message content means the file could not be sent;
 * otherwise only an EapUpgradeRespBody is handled, and any other body type is ignored. Each
 * handled path removes the mac's upgrade start time, which UpgradeTimeoutHandler records, and sets
 * a FileCheckRegistry state. Results are written to SingleUpgradeResult only when an entry for the
 * mac already exists there.
 */
package com.elranex.eap.monitor.monitor.handler;

import com.elranex.eap.device.Event;
import com.elranex.eap.device.EventType;
import com.elranex.eap.device.handler.AbstractEventHandler;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.domain.message.body.EapUpgradeRespBody;
import com.elranex.eap.monitor.events.MonitorEvents;
import com.elranex.eap.monitor.monitor.event.EventerFactory;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatus;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatusCache;
import com.elranex.eap.monitor.monitor.service.ApService2;
import com.elranex.eap.monitor.monitor.upgrade.FileCheckRegistry;
import com.elranex.eap.monitor.monitor.upgrade.FileCheckState;
import com.elranex.eap.monitor.monitor.upgrade.SingleUpgradeResult;
import com.elranex.eap.monitor.monitor.upgrade.UpgradeStartTimes;
import com.elranex.eap.monitor.record.service.VersionManager;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.spring.WebApplicationContextHolder;
import com.elranex.eap.util.upgrade.UpgradeMessages;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class UpgradeReplyHandler extends AbstractEventHandler {

    private Logger logger = LoggerFactory.getLogger(this.getClass());
    private ApService2 apService;
    private VersionManager versionService;

    @Override
    protected void handleEvent(Event event) {
        // Both services are looked up together on the first event where the context is available
        // and are then kept; only a null apService triggers the lookup.
        if (null == apService) {
            WebApplicationContext context = WebApplicationContextHolder.getWebApplicationContext();
            if (null != context) {
                apService = (ApService2) context.getBean("apService");
                versionService = (VersionManager) context.getBean("versionService");
            } else {
                logger.info("web application context is null");
            }
        }

        Message msg = event.getIn();
        String mac = event.getDeviceId();

        // Null content signals a send failure: the file status becomes FILE_SEND_FAIL, the stored
        // realtime status goes back to init, and a network alert is raised.
        if (msg.getMessageContent() == null) {
            // upgrade failure, clear up the upgrade flag
            logger.debug("get a null msg of upgrade for mac : " + event.getDeviceId());
            FileCheckRegistry.setFileStatus(mac, FileCheckState.FILE_SEND_FAIL);
            apService.setApRealtimeStatus(mac, RealtimeStatus.init);
            // remove start time
            UpgradeStartTimes.removeStart(mac);
            // The cached status is removed only while it says upgrading, so a reboot or other
            // status set elsewhere survives.
            if (RealtimeStatusCache.isUpgrading(mac)) {
                RealtimeStatusCache.removeStatus(mac);
            }
            // hasResult gates the write, so a result is filled in only for a mac that already has
            // an entry.
            if (SingleUpgradeResult.hasResult(mac)) {
                SingleUpgradeResult.putResult(mac,
                        new OperationResult(false, "Fail to send upgrade file to " + mac, ResErrorCode.UPGRADE_FILE_SEND_FAIL));
            }
            EventerFactory.getAlertEventer().debug("AP",
                    "UpgradeFail",
                    String.format("AP %s upgrade failed : failed to send file, please check network.", mac), mac);

            return;
        }

        EapMessage respMsg = (EapMessage) msg.getMessageContent();
        if (respMsg.getBody() instanceof EapUpgradeRespBody) {
            EapUpgradeRespBody body = (EapUpgradeRespBody) respMsg.getBody();

            if (body == null) {
                logger.info("Unexpected null upgrade reply body for mac : " + mac);
                // remove start time
                UpgradeStartTimes.removeStart(mac);

                // mark the file send as failed
                FileCheckRegistry.setFileStatus(mac, FileCheckState.FILE_SEND_FAIL);
                if (SingleUpgradeResult.hasResult(mac)) {
                    SingleUpgradeResult.putResult(mac,
                            new OperationResult(false, "Fail to send upgrade file to " + mac, ResErrorCode.UPGRADE_FILE_SEND_FAIL));
                }

                return;
            }

            // remove start time
            UpgradeStartTimes.removeStart(mac);

            // The start time is cleared before the error code is read, so success and failure both
            // end the timeout count for this mac.
            int errcode = body.getErrcode();
            logger.debug("upgrade error code for mac " + mac + " is : " + errcode);

            // Error code 0 means the device accepted the file: the status becomes FILE_CHECK_OK, a
            // success result is written, and an EVENT_CLEAR_AP broadcast is sent.
            if (errcode == 0) {
                // file check passed
                FileCheckRegistry.setFileStatus(mac, FileCheckState.FILE_CHECK_OK);
                // The version is refreshed only when RealtimeStatusCache has no flag set for the
                // mac.
                if (!RealtimeStatusCache.isFlagSet(event.getDeviceId())) {
                    versionService.refreshVersion(event.getDeviceId());
                }
                if (SingleUpgradeResult.hasResult(mac)) {
                    String message = UpgradeMessages.getUpgradeMessage(errcode, false, mac);
                    SingleUpgradeResult.putResult(mac, new OperationResult(true, message, ResErrorCode.SUCCESS));
                }
                MonitorEvents.broadcastEvent(EventType.EVENT_CLEAR_AP, null, null, mac);
            } else {
                // Any nonzero code resets the realtime status in both the cache and the AP
                // service.
                RealtimeStatusCache.putStatus(event.getDeviceId(), RealtimeStatus.init);
                apService.setApRealtimeStatus(event.getDeviceId(), RealtimeStatus.init);
                // 50002 maps to FILE_SAME_VERSION; every other nonzero code, for example 1, maps
                // to FILE_CHECK_FAIL.
                if (errcode == 50002) { // same version
                    FileCheckRegistry.setFileStatus(event.getDeviceId(), FileCheckState.FILE_SAME_VERSION);
                } else {
                    FileCheckRegistry.setFileStatus(event.getDeviceId(), FileCheckState.FILE_CHECK_FAIL);
                }

                // The same message text serves both the result and the alert; the result's error
                // code comes from getUpgradeErrorCode rather than a fixed value.
                String errMsg = UpgradeMessages.getUpgradeMessage(errcode, false, mac);
                if (SingleUpgradeResult.hasResult(mac)) {
                    SingleUpgradeResult.putResult(mac, new OperationResult(false, errMsg, UpgradeMessages.getUpgradeErrorCode(errcode, false)));
                }

                EventerFactory.getAlertEventer().debug("AP",
                        "UpgradeFail",
                        errMsg,
                        mac);
            }
        }
    }

    @Override
    protected Message createMessage() {
        return null;
    }
}
