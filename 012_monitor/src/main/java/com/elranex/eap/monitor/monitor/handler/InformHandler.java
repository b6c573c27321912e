/*
 * Handles a periodic inform report from a device. It refreshes service beans, notes whether this
 * is the first inform after adopt configuring, renews the device timeout and records CPU and
 * memory use. It then converts the report into clients, SSID stats, device stats, rogue APs and
 * log info. A first inform writes these straight into the Ap under the per-MAC lock; later ones go
 * to CacheTask's store and have their mesh info handled. Roaming info is processed next, and
 * configuration is sent while StatusTracker has a flag or targets for the MAC.
 */
package com.elranex.eap.monitor.monitor.handler;

import com.elranex.eap.converter.ApDataConverter;
import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.constants.GlobalConfig;
import com.elranex.eap.context.ApTimeoutHolder;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.device.Event;
import com.elranex.eap.device.handler.AbstractEventHandler;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.StatCurrentAp;
import com.elranex.eap.domain.eap.bean.ApMonitorInfo;
import com.elranex.eap.domain.eapstats.DeviceInfo;
import com.elranex.eap.domain.eapstats.MeshInfo;
import com.elranex.eap.domain.mesh.bean.FirstInfomRecord;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.domain.message.body.EapInformBody;
import com.elranex.eap.domain.portal.AuthedUser;
import com.elranex.eap.domain.roaming.json.ReportedRoamingInfo;
import com.elranex.eap.monitor.monitor.event.threshold.UsageThreshold;
import com.elranex.eap.monitor.monitor.cache.CacheTask;
import com.elranex.eap.monitor.monitor.realtime.AdoptInfoCache;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatus;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatusCache;
import com.elranex.eap.monitor.monitor.service.ApService2;
import com.elranex.eap.monitor.monitor.service.ClientService;
import com.elranex.eap.monitor.portal.service.GuestService;
import com.elranex.eap.monitor.record.tracker.StatusTracker;
import com.elranex.eap.monitor.record.task.ConfigSender;
import com.elranex.eap.monitor.mesh.service.MeshTopologyService;
import com.elranex.eap.monitor.roaming.service.RoamingService;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

public class InformHandler extends AbstractEventHandler {

    private ApService2 apService;

    private ClientService clientService;

    private GuestService guestService;

    private MeshTopologyService statMeshService;

    private RoamingService roamingService;

    private Logger LOGGER = LoggerFactory.getLogger(getClass());

    // ~ Inherited Methods
    // --------------------------------------------------------------------------

    @Override
    protected Message createMessage() {
        return null;
    }

    // ~ Assistant Method --------------------------------------------------------------

    public void handleEvent(Event event) {
        // Beans are fetched again on every event; if there is no context, the fields keep whatever
        // they held before.
        WebApplicationContext context = WebApplicationContextHolder.getWebApplicationContext();
        if (null != context) {
            apService = (ApService2) context.getBean("apService");
            clientService = context.getBean(ClientService.class);
            guestService = context.getBean(GuestService.class);
            statMeshService = (MeshTopologyService) context.getBean("statMeshService");
            roamingService = (RoamingService) context.getBean("roamingService");
        } else {
            LOGGER.info("web application context is null");
        }
        String eapMac = event.getDeviceId();
        boolean firstInform = false;
        // firstInform is true only while the realtime cache reports adopt configuring. In that
        // case the MAC is kept in FirstInfomRecord and any backup adopt info is discarded;
        // otherwise the MAC is removed from the record.
        if (RealtimeStatusCache.isAdoptConfiguring(eapMac)) {
            firstInform = true;
            FirstInfomRecord.add(eapMac);
            if (AdoptInfoCache.getBackupAdoptInfo(eapMac) != null) {
                AdoptInfoCache.removeBackupAdoptInfo(eapMac);
            }
        } else {
            FirstInfomRecord.remove(eapMac);
        }
        // 初始化或刷新超时时间
        if (!RealtimeStatusCache.isConfiguring(eapMac)) {
            ApTimeoutHolder.updateApTimeout(eapMac, GlobalConfig.INFORM_CHANNEL_TIME_OUT);
            LOGGER.debug("ApTimeoutHolder updateApTimeout:" + eapMac + ":" + GlobalConfig.INFORM_CHANNEL_TIME_OUT);
        }
        EapInformBody reqBody = (EapInformBody) ((EapMessage) event.getIn().getMessageContent()).getBody();
        // updateApLoad skips a null body or one without device info; processInform handles the
        // null body itself.
        updateApLoad(event.getDeviceId(), reqBody);
        processInform(event.getDeviceId(), reqBody, firstInform);
    }

    /**
     * Process Inform Request. If there are authed users, merge them,
     * then cache the informed clients and stats.
     */
    private void processInform(String eapMac, EapInformBody eapInformBody, boolean firstInform) {
        // The lock comes from LockRegistry by MAC, the same call DiscoveryHandler makes before
        // rewriting an Ap.
        Object locker = LockRegistry.getLock(eapMac);
        // For a null body, the realtime status is cleared and the Ap reset to init. Any cached
        // adopt info is moved back onto the Ap before it is saved. An empty MAC with a body just
        // returns.
        if (StringUtil.isEmpty(eapMac) || null == eapInformBody) {
            if (eapInformBody == null) {
                synchronized (locker) {
                    RealtimeStatusCache.removeStatus(eapMac);
                    Ap ap = apService.getApByMac(eapMac);
                    if (ap != null) {
                        ap.setRealtimeStatus(RealtimeStatus.init.getValue());
                        if (AdoptInfoCache.getAdoptInfo(eapMac) != null) {
                            ap.setAdoptInfo(AdoptInfoCache.getAdoptInfo(eapMac));
                            AdoptInfoCache.removeAdoptInfo(eapMac);
                        }
                    }
                    apService.refreshAp(ap);
                }
            }
            return;
        }
        List<AuthedUser> newAuthedUsers = eapInformBody.getAuthedUsers();
        if (!CollectionUtils.isEmpty(newAuthedUsers)) {
            LOGGER.debug("Upload Authed Users Info:");
            for (AuthedUser authedUser : newAuthedUsers) {
                LOGGER.debug(authedUser.toString());
            }
            // Authed users are merged only when SiteHolder knows the AP's site, and the thread
            // site is set first.
            String siteName = SiteHolder.getApSite(eapMac);
            if (siteName != null) {
                SiteHolder.setThreadSite(siteName);
                guestService.mergeAuth(newAuthedUsers, eapMac);
            }
        }

        long informTime = System.currentTimeMillis();

        // A single timestamp is shared by all clients converted from this report.
        List emulateClients = ApDataConverter.toClients(eapMac, eapInformBody, informTime);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("ap {} informed {} clients", eapMac,
                    emulateClients.size());
        }


        List apDeviceStats = ApDataConverter.toCurrentSsids(eapMac, eapInformBody);
        StatCurrentAp currentStat = ApDataConverter.toCurrentAp(eapMac, eapInformBody,
                emulateClients == null ? 0 : emulateClients.size(), apDeviceStats);
        List clientStats = ApDataConverter.toRogueAps(eapMac, eapInformBody);
        List vapStats = ApDataConverter.toLogInfos(eapMac, eapInformBody);
        ApMonitorInfo apInfo = ApDataConverter.fromInform(eapMac, eapInformBody);
        LOGGER.debug("isFirstInform {} {}", eapMac, firstInform);
        // On the first inform the configuring status is cleared and the data is written into the
        // Ap directly. Later informs go to the cache store, and only they pass mesh info on.
        if (firstInform) {
            synchronized (locker) {
                LOGGER.debug("clear adopt configuring status for mac :" + eapMac);
                RealtimeStatusCache.removeStatus(eapMac);
                apService.refreshAp(eapMac, apInfo, currentStat, apDeviceStats, vapStats, true, null);
            }
        } else {
            CacheTask.cacheStore.cache(eapMac, apInfo, currentStat, emulateClients, apDeviceStats, clientStats, vapStats);


            handleMeshInfo(eapMac, eapInformBody);
        }
        handleRoamingInfo(eapMac, eapInformBody);

        // Configuration is sent using the model reported in this inform.
        if (StatusTracker.isFlagged(eapMac) || StatusTracker.hasTargets(eapMac)) {
            ConfigSender.sendConfiguration(eapMac, apInfo.getModel());
        }
    }

    private void updateApLoad(String mac, EapInformBody eapInformBody) {
        if (null != eapInformBody && null != eapInformBody.getDeviceInfo()) {
            DeviceInfo statApStatInfo = eapInformBody.getDeviceInfo();
            UsageThreshold.recordCpu(mac, statApStatInfo.getCpuUti());
            UsageThreshold.recordMemory(mac, statApStatInfo.getMemUti());
        }
    }

    /**
     * Runs only for a stored Ap whose device misc supports roaming and whose report includes
     * roaming info. Exceptions are logged and swallowed, so the configuration send after it still
     * runs.
     */
    private void handleRoamingInfo(String mac, EapInformBody eapInformBody) {
        Ap ap = apService.getApDetail(mac);
        if (ap != null && CommonUtils.supportsRoaming(ap.getDeviceMisc())) {
            ReportedRoamingInfo newRoamingInfo = eapInformBody.getReportedRoamingInfo();
            if (null != newRoamingInfo) {
                try {
                    roamingService.handleReportedRoamingInfo(mac, newRoamingInfo);
                } catch (Exception e) {
                    LOGGER.warn(e.getMessage(), e);
                    e.printStackTrace();
                }
            }
        }
    }

    private void handleMeshInfo(String mac, EapInformBody eapInformBody) {
        MeshInfo meshInfo = eapInformBody.getMeshInfo();
        if (meshInfo != null) {//WIFI-MESH
            // The wireless-linked flag comes from the report's device info and goes with the mesh
            // info.
            statMeshService.handleMeshInfo(mac, meshInfo, eapInformBody.getDeviceInfo().getWirelessLinked());
        }
    }


}
