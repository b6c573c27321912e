/*
 * Processes a device's reply to a configuration message by dispatching on the reply's sequence id
 * and error code. handleEvent takes the services from the web application context on every event,
 * unwraps the EapConfigRespBody and passes it with the device id to handleSettingReply.
 * handleSettingReply checks the sequence-id cases in a fixed order and returns after the first one
 * that matches. A reply that matches none of the special ids settles the mac's pending SENDING
 * record. Version and record changes for a mac run inside the LockRegistry lock for that mac, the
 * same lock TimeoutHandler takes.
 */
package com.elranex.eap.monitor.monitor.handler;

import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.device.Event;
import com.elranex.eap.device.EventType;
import com.elranex.eap.device.handler.AbstractEventHandler;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.AdoptInfo;
import com.elranex.eap.domain.globalsetting.UserAccountSetting;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.domain.message.body.EapConfigRespBody;
import com.elranex.eap.domain.record.SettingRecord;
import com.elranex.eap.domain.record.SettingRecord.SettingStatus;
import com.elranex.eap.monitor.events.MonitorEvents;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingService;
import com.elranex.eap.monitor.mesh.service.MeshTopologyService;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatus;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatusCache;
import com.elranex.eap.monitor.monitor.service.ApService2;
import com.elranex.eap.monitor.portal.cache.ClientControlCache;
import com.elranex.eap.monitor.record.service.RecordService;
import com.elranex.eap.monitor.record.service.VersionManager;
import com.elranex.eap.util.spring.WebApplicationContextHolder;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.upgrade.StatusTracker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class SettingReplyHandler extends AbstractEventHandler {

    /**
     * These services are replaced from the Spring context on every event; if the context is null
     * they keep whatever an earlier event set, or stay null.
     */
    private RecordService recordService;
    private VersionManager versionService;
    private ApService2 apService;
    private GlobalSettingService globalSettingService;
    private MeshTopologyService meshService;
    private static final Logger logger = LoggerFactory.getLogger(SettingReplyHandler.class);

    @Override
    protected void handleEvent(Event event) {

        WebApplicationContext context = WebApplicationContextHolder.getWebApplicationContext();
        if (null != context) {
            recordService = (RecordService) context.getBean("recordService");
            versionService = (VersionManager) context.getBean("versionService");
            apService = (ApService2) context.getBean("apService");
            globalSettingService = context.getBean(GlobalSettingService.class);
            meshService = (MeshTopologyService) context.getBean("statMeshService");
        } else {
            logger.info("web application context is null");
        }

        // The message content is cast to EapMessage and its body to EapConfigRespBody, so any
        // other content type fails the cast here.
        EapConfigRespBody body = (EapConfigRespBody) ((EapMessage) event.getIn().getMessageContent()).getBody();
        handleSettingReply(body, event.getDeviceId());
    }

    @Override
    protected Message createMessage() {
        return null;
    }

    private void handleSettingReply(EapConfigRespBody body, String mac) {

        // A missing body is treated like a failed setting: the pending record is deleted with the
        // true flag, the same call the error-code branch below uses.
        if (body == null) {
            logger.info("Unexepected null setting reply body for mac : " + mac);
            recordService.deleteRecord(mac, true);
            return;
        }

        // A successful reboot reply skips all status and record handling. With a nonzero error
        // code this id falls through instead, clears the realtime status and reaches the record
        // lookup.
        if (body.getSequenceId() == 0xffff && body.getErrcode() == 0) {
            logger.debug("get a reboot reply for mac : " + mac);
            // reboot reply received, mark the ap as rebooted
            StatusTracker.markResponded(Integer.valueOf(0xffff), mac);
            // The cached status becomes rebootok, which TimeoutHandler checks so that a later
            // disconnect timeout raises no Disconnected alert.
            RealtimeStatusCache.putStatus(mac, RealtimeStatus.rebootok);
            MonitorEvents.broadcastEvent(EventType.EVENT_CLEAR_AP, null, null, mac);
            return;
        }

        // These five ids always return here, whatever the error code; only 0x10002 and 0x10005
        // with error code 0 change anything in handleVersionReply.
        if (body.getSequenceId() == 0x10001 || body.getSequenceId() == 0x10002
                || body.getSequenceId() == 0x10003 || body.getSequenceId() == 0x10004
                || body.getSequenceId() == 0x10005) {
            handleVersionReply(body, mac);
            return;
        }

        // A successful 0x10006 reply leaves status and records untouched; with a nonzero error
        // code it falls through to the record path.
        if (body.getSequenceId() == 0x10006 && body.getErrcode() == 0) {
            logger.debug("get a data setting reply for mac : " + mac);
            return;
        }

        // Every reply that reaches this point clears both the cached and the stored realtime
        // status, including the id groups below that return without touching the setting record.
        RealtimeStatusCache.removeStatus(mac);
        // setting is all over so clear pending  status
        apService.setApRealtimeStatus(mac, RealtimeStatus.init);

        // These three ids never settle the SENDING record. Only 0xfffb and 0xfffa with error code
        // 0 decrease the current version, and 0xfffa also drops the cached clients, both under the
        // per-mac lock; for example, 0xfffb with error code 3 just clears status and returns.
        if (body.getSequenceId() == 0xfffc || body.getSequenceId() == 0xfffb || body.getSequenceId() == 0xfffa) {
            if (body.getSequenceId() == 0xfffb && body.getErrcode() == 0) {
                synchronized (LockRegistry.getLock(mac)) {
                    versionService.decreaseCurrVersion(mac);
                }
            }
            if (body.getSequenceId() == 0xfffa && body.getErrcode() == 0) {
                synchronized (LockRegistry.getLock(mac)) {
                    versionService.decreaseCurrVersion(mac);
                    // clear all client info
                    ClientControlCache.removeClients(mac);
                }
            }
            return;
        }

        // A successful 0xfffe reply stops here; a failed one goes on to the record path.
        if (body.getSequenceId() == 0xfffe && body.getErrcode() == 0) {
            logger.debug("get a time setting reply for mac : " + mac);
            return;
        }

        {
            // Only a record in SENDING state is settled; a reply with nothing in flight is logged
            // and ignored.
            SettingRecord record = recordService.getRecord(mac, SettingStatus.SENDING);
            if (record == null) {
                logger.warn("setting record for mac : " + mac + " is not exist");
                return;
            }

            Object lock = LockRegistry.getLock(mac);

            if (body.getErrcode() == 0) {
                logger.debug("delete finished record for mac :" + mac);

                // The broadcast is sent before the lock is taken, so listeners can see it before
                // the record is deleted.
                if (body.getSequenceId() == 0x10000 && body.getErrcode() == 0) {
                    // notify that the lan setting was applied
                    MonitorEvents.broadcastEvent(EventType.EVENT_LAN_SETTING_REPLY, null, null, mac);
                }

                // Deleting the record and resetting the version happen under one lock, so no other
                // holder of the per-mac lock sees one change without the other.
                synchronized (lock) {

                    // delete finished record
                    recordService.deleteRecord(mac, false);

                    versionService.resetVersion(mac);

                    // refresh adopt info
                    EapConfigBody configBody = JsonUtils.fromJson(record.getContent(), EapConfigBody.class);
                    // The record content is the JSON of the sent EapConfigBody; adopt info is
                    // refreshed only when that setting carried a user account.
                    if (configBody.getUserAccount() != null) {

                        logger.debug("refresh adopt info for mac : " + mac);

                        Ap ap = apService.getApDetail(mac);
                        if (ap != null) {
                            // Credentials are looked up by the AP's site, and a wireless-linked AP
                            // also gets refreshApCredential. When the site has no account, the AP
                            // is still saved with its old adopt info.
                            UserAccountSetting credential = globalSettingService.getUserAccountBySite(ap.getSite());
                            if (ap.getWirelessLinked()) {
                                apService.refreshApCredential(mac);
                            }
                            if (credential != null) {
                                ap.setAdoptInfo(new AdoptInfo(credential.getUserName(), credential.getPassword()));
                            }
                            apService.refreshAp(ap);
                        }
                    }
                }
            } else {
                // mark this record as failure
                synchronized (lock) {
                    // The true flag is the same call used for a null body.
                    recordService.deleteRecord(mac, true);
                }
            }
        }
    }

    private void handleVersionReply(EapConfigRespBody body, String mac) {
        // Only 0x10002 and 0x10005 with error code 0 act; 0x10001, 0x10003, 0x10004 and any
        // failure are dropped silently.
        if ((body.getSequenceId() == 0x10002 || body.getSequenceId() == 0x10005) && body.getErrcode() == 0) {
            if (body.getSequenceId() == 0x10002) {
                // 0x10002 is recorded in StatusTracker under that id, in the same way the reboot
                // reply above is recorded under 0xffff.
                StatusTracker.markResponded(Integer.valueOf(0x10002), mac);
            } else {
                synchronized (LockRegistry.getLock(mac)) {
                    // The version is reset only if a setting version exists. The check and the
                    // reset run under the same per-mac lock, so other holders of that lock cannot
                    // interleave between them.
                    if (versionService.getSettingVersion(mac) != null) {
                        versionService.resetVersion(mac);
                    }
                }
            }
        }
    }

}
