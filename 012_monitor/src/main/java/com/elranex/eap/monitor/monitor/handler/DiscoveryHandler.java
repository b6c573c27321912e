/*
 * Handles a device discovery message by classifying it, then dropping it, re-adopting or
 * forgetting an already known device, or passing the converted data to apService.cacheAp. The
 * service fields start empty and are filled from the web application context on the first event
 * that finds one; until then every event is dropped. resolveAdoptState decides whether the message
 * is ignored and which adopt result goes to cacheAp. For a device already stored, the path checks
 * for a still-live connection and for a consistent mesh uplink. It then rewrites the stored Ap
 * under the per-MAC lock from LockRegistry, and either auto-adopts it or returns it to
 * PENDING-SITE.
 */
package com.elranex.eap.monitor.monitor.handler;

import com.elranex.eap.converter.ApDataConverter;
import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.device.DeviceContext;
import com.elranex.eap.device.Event;
import com.elranex.eap.device.handler.AbstractEventHandler;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.AdoptInfo;
import com.elranex.eap.domain.eap.bean.ApMonitorInfo;
import com.elranex.eap.domain.globalsetting.UserAccountSetting;
import com.elranex.eap.domain.mesh.bean.MeshDfsRecord;
import com.elranex.eap.domain.mesh.bean.MeshDiscoveryRecord;
import com.elranex.eap.domain.mesh.bean.WiredLinkCount;
import com.elranex.eap.domain.mesh.document.MeshSetting;
import com.elranex.eap.domain.mesh.document.StatMeshInfo;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.domain.message.body.DiscoveryBody;
import com.elranex.eap.monitor.compatibility.service.UpgradeWarningManager;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingService;
import com.elranex.eap.monitor.globalsetting.service.RegionService;
import com.elranex.eap.monitor.mesh.repo.MeshSettingRepository;
import com.elranex.eap.monitor.mesh.service.MeshTopologyService;
import com.elranex.eap.monitor.monitor.realtime.AdoptInfoCache;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatus;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatusCache;
import com.elranex.eap.monitor.monitor.service.ApService2;
import com.elranex.eap.monitor.record.tracker.StatusTracker;
import com.elranex.eap.monitor.record.service.RecordService;
import com.elranex.eap.monitor.record.service.VersionManager;
import com.elranex.eap.monitor.site.service.SiteService;
import com.elranex.eap.user.service.impl.ControllerSettingServiceImpl;
import com.elranex.eap.util.ApAdoptUtil;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.region.RegionUtil;
import com.elranex.eap.util.region.CountryCode;
import com.elranex.eap.util.spring.WebApplicationContextHolder;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.model.ModelCache;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class DiscoveryHandler extends AbstractEventHandler {

    // ~ Fields --------------------------------------------------------------

    private ApService2 apService;

    private RecordService recordService;

    private SiteService siteService;

    private GlobalSettingService globalSettingService;

    private VersionManager versionService;

    private RegionService regionService;

    private UpgradeWarningManager upgradeWarningService;

    private MeshSettingRepository meshSettingRepository;

    private MeshTopologyService statMeshService;

    private ControllerSettingServiceImpl controllerSettingService;

    private static final Logger LOGGER = LoggerFactory.getLogger(DiscoveryHandler.class);

    /**
     * Thirty seconds, compared by isConnectionTimedOut against the stored Ap's last-seen time.
     */
    private static final int CONNECTION_TIMEOUT_MS = 30 * 1000;

    // ~ Inherited Method --------------------------------------------------------------

    @Override
    protected Message createMessage() {
        return null;
    }

    // ~ Assistant Method --------------------------------------------------------------


    public void handleEvent(final Event event) {
        // Beans are looked up only while apService is still null, and all of them are assigned in
        // the same branch. A non-null apService therefore means the other fields were looked up in
        // the same pass.
        if (null == apService) {
            WebApplicationContext context = WebApplicationContextHolder.getWebApplicationContext();
            if (null != context) {
                apService = (ApService2) context.getBean("apService");
                recordService = (RecordService) context
                        .getBean("recordService");
                globalSettingService = context
                        .getBean(GlobalSettingService.class);
                siteService = (SiteService) context.getBean("siteService");
                versionService = (VersionManager) context.getBean("versionService");
                regionService = (RegionService) context.getBean("regionService");
                upgradeWarningService = (UpgradeWarningManager) context.getBean("upgradeWarningService");
                meshSettingRepository = (MeshSettingRepository) context.getBean("meshSettingRepository");
                statMeshService = (MeshTopologyService) context.getBean("statMeshService");
                controllerSettingService = (ControllerSettingServiceImpl) context.getBean("controllerSettingService");
            } else {
                LOGGER.info("web application context is null");
            }
        }
        // With no context the event is dropped, not retried.
        if (null == apService) {
            LOGGER.info("apService is null");
            return;
        }
        EapMessage discoveryRequest = (EapMessage) event.getIn().getMessageContent();
        DiscoveryBody reqBody = (DiscoveryBody) discoveryRequest.getBody();
        if (reqBody == null) {
            return;
        }
        // newAp is built from the event's device id, while deviceId is the header MAC. All later
        // lookups, locks and caches use the header MAC.
        ApMonitorInfo newAp = ApDataConverter.fromDiscovery(event.getDeviceId(), reqBody);
        String deviceId = discoveryRequest.getHeader().getMac();

        //WIFI-MESH
        if (CommonUtils.supportsMesh(reqBody.getDeviceMisc())) {
            // The mesh discovery record is refreshed before classification, so it happens even
            // when the message is then ignored.
            MeshDiscoveryRecord.refresh(deviceId);
        }
        // resolveAdoptState can already have forgotten an Ap, deleted mesh data or transferred
        // management, even when it returns -2.
        int adoptResult = resolveAdoptState(reqBody, deviceId);
        LOGGER.debug("mac : {}, controllerIdResult: {}", deviceId, adoptResult);
        // -2 means this discovery message is ignored
        if (adoptResult == -2) {
            return;
        }
        Ap oldAp = apService.getApDetail(deviceId);
        if (oldAp != null) {
            LOGGER.debug("old ap is not null, mac is {}", deviceId);
            // True means a status-1 Ap is either still inside its 30-second window or still has an
            // expired connection open, which is then handed to handleDiscovery. Either way this
            // discovery is dropped and a later one is processed.
            if (isConnectionTimedOut(oldAp)) {
                LOGGER.debug("old connection is not timeout");
                return;
            }

            // A wirelessly linked device continues only if its site is PENDING-SITE or has mesh
            // enabled. Its stored parent AP MAC must also match the uplink MAC in the mesh
            // statistics; a missing config, missing stats or a mismatch drops the message.
            if (reqBody.getDeviceInfo().getWirelessLinked()) {
                String site = oldAp.getSite();
                if (!site.equals("PENDING-SITE")) {
                    MeshSetting setting = meshSettingRepository.findByKeyAndSite("mesh", site);
                    if (setting == null || !setting.isMeshEnable()) {
                        return;
                    }
                }
                if (oldAp.getMeshConf() == null || StringUtil.isEmpty(oldAp.getMeshConf().getParentApMac())) {
                    LOGGER.debug("no meshConf no handle {}", oldAp.getMac());
                    return;
                } else {
                    StatMeshInfo statMeshInfo = statMeshService.getStatMeshByMac(oldAp.getMac());
                    if (statMeshInfo == null || statMeshInfo.getUplinkInfo() == null) {
                        LOGGER.debug("no match uplink", oldAp.getMac());
                        return;
                    }
                    if (!statMeshInfo.getUplinkInfo().getMac().equals(oldAp.getMeshConf().getParentApMac())) {
                        LOGGER.debug("no match uplink", oldAp.getMac());
                        return;
                    }
                    // For status 2, when the mesh stats have a try time that isTimeoutExpired
                    // reports past 400000, the device's adopt info is cleared. Its adopt status is
                    // set to 2 and wireless status to 1, and its child APs are disconnected before
                    // returning.
                    if(oldAp.getStatus().intValue() == 2){
                        if(statMeshInfo == null || (statMeshInfo.getTryTime()!=null&&CommonUtils.isTimeoutExpired(statMeshInfo.getTryTime().getTime(),400000L))){
                            LOGGER.debug("pending mesh not work", oldAp.getMac());
                            AdoptInfoCache.clearAdoptInfo(deviceId);
                            apService.setApAdoptStatus(deviceId, 2);
                            apService.setStatusWireless(deviceId, 1);
                            LOGGER.debug("deleteRelationship");
                            apService.disconnectChildAp(oldAp.getMac(), false);
                            return;
                        }
                    }
                }
            }

            // The realtime status is reset to init before any branch below: re-adoption,
            // forgetting or caching.
            RealtimeStatusCache.removeStatus(oldAp.getMac());
            apService.setApRealtimeStatus(oldAp.getMac(), RealtimeStatus.init);
            if (oldAp.isAdopted()) {
                // For an adopted device, the old record and the StatusTracker flag and targets are
                // cleared, so tracking starts fresh for this connection.
                recordService.deleteRecord(deviceId, true);
                StatusTracker.clearFlag(deviceId);
                StatusTracker.resetTargets(deviceId);

                // This runs outside the lock and compares the region stored in oldAp, read before
                // the lock, with the newly reported one.
                adjustRadioConfig(oldAp, newAp);
                boolean failed = false;
                LOGGER.debug("start to auto adotp ap: {}", deviceId); // start
                synchronized (LockRegistry.getLock(deviceId)) {
                    // The Ap is read again inside the lock, so the update works on the latest
                    // stored copy rather than on oldAp.
                    Ap ap = apService.getApDetail(deviceId);
                    ap.setWirelessLinked(reqBody.getDeviceInfo().getWirelessLinked());
                    ap.setIp(reqBody.getDeviceInfo().getIp());
                    ap.setLongIp(StringUtil.ipToLong(reqBody.getDeviceInfo().getIp()));
                    ap.setDeviceMisc(newAp.getDeviceMisc());
                    // The compatibility result feeds the upgrade warning refresh (previous flag,
                    // new flag), the Ap's needUpgrade flag and the realtime cache flag.
                    boolean isFirmwareCompatible = ModelCache.firmwareCompatible(newAp);
                    LOGGER.debug("firmware compatible {} for mac {}", isFirmwareCompatible, deviceId);
                    upgradeWarningService.refreshUpgradeWarningIfNecessary(ap.getNeedUpgrade(), !isFirmwareCompatible);
                    ap.setNeedUpgrade(!isFirmwareCompatible);
                    RealtimeStatusCache.setFlag(deviceId, isFirmwareCompatible);
                    ap.setLastSeen(System.currentTimeMillis());
                    ap.setDeviceMisc(newAp.getDeviceMisc());
                    // Two cases send the Ap back to pending: no adopt info, or a site name that
                    // SiteService no longer finds. Both reset adoption, set status 2 and
                    // PENDING-SITE, and mark failed; the second also drops the adopt info.
                    if (ap.getAdoptInfo() == null) {
                        LOGGER.debug("adopt info is null for mac: {}, should change state to pending", deviceId);
                        ap.setAdopted(false);
                        ap.setAdoptStatus(2);
                        AdoptInfoCache.clearAdoptInfo(ap.getMac());
                        ApAdoptUtil.resetAdopt(ap.getMac());
                        ap.setStatus(2);
                        ap.setSite("PENDING-SITE");
                        failed = true;
                    } else if (siteService.getSiteBySiteName(ap.getSite()) == null) {
                        LOGGER.debug("site info is wrong for mac: {}, should change state to pending", deviceId);
                        ap.setAdopted(false);
                        ap.setAdoptStatus(2);
                        AdoptInfoCache.clearAdoptInfo(ap.getMac());
                        ApAdoptUtil.resetAdopt(ap.getMac());
                        ap.setStatus(2);
                        ap.setSite("PENDING-SITE");
                        ap.setAdoptInfo(null);
                        failed = true;
                    } else {
                        // On success the AP is bound to its site and the thread site is set before
                        // autoAdoptAp gets the stored credentials and the newly reported IP.
                        SiteHolder.bindApAndSite(deviceId, ap.getSite());
                        SiteHolder.setThreadSite(ap.getSite());

                        apService.autoAdoptAp(ap.getMac(), reqBody.getDeviceInfo().getIp(),
                                ap.getAdoptInfo().getUsername(), ap.getAdoptInfo().getPassword(), reqBody.getDeviceInfo().getWirelessLinked());
                    }
                    // A failed Ap has its IP and version cleared and wireless status set to 1
                    // before it is saved.
                    if (failed) {
                        ap.setIp(null);
                        ap.setVersion(null);
                        ap.setStatusWireless(1);
                    }
                    apService.refreshAp(ap);
                }
                // Mesh config is deleted after the lock is released, using a fresh lookup by MAC.
                if (failed) {
                    LOGGER.debug("adoptFailedHandle deleteMeshConf");
                    statMeshService.deleteMeshConf(apService.getApByMac(deviceId));
                }
                return;
            } else {
                // Known but not adopted: any status other than 2 forgets the Ap without caching
                // it; status 2 falls through to cacheAp.
                if (oldAp.getStatus().intValue() != 2) {
                    LOGGER.debug("adopted false {} ", deviceId);
                    apService.forgetAp(oldAp.getId());//如果device没有adopted了则忘记该ap设备
                    return;
                }
            }
        }

        LOGGER.debug("discovery one device: " + discoveryRequest.getHeader().getMac());
        // Reached for unknown devices and for known, unadopted ones with status 2; adoptResult
        // here is -1, 1 or 2.
        apService.cacheAp(event.getDeviceId(), newAp, adoptResult);//cache ap
    }

    /**
     * Acts only when the new report carries a customize region that RegionUtil says differs from
     * the stored one. Both codes are mapped to countries, the AP's channels are adjusted from the
     * old region to the new one within its site, and its config version is refreshed. A new code
     * with no country stops here; a missing stored code uses the country CountryCode returns for
     * 841.
     */
    private void adjustRadioConfig(Ap ap, ApMonitorInfo newAp) {
        if (newAp != null && newAp.getDeviceMisc() != null && newAp.getDeviceMisc().getCustomizeRegion() != null) {
            if (!RegionUtil.isSameCustomizeRegion(ap.getDeviceMisc().getCustomizeRegion(), newAp.getDeviceMisc().getCustomizeRegion())) {
                String customizeRegion = CountryCode.getCountry(newAp.getDeviceMisc().getCustomizeRegion());
                if (customizeRegion == null) {
                    return;
                }
                SiteHolder.setThreadSite(ap.getSite());
                String oldRegion;
                if (ap.getDeviceMisc().getCustomizeRegion() == null) {
                    oldRegion = CountryCode.getCountry(841);
                } else {
                    oldRegion = CountryCode.getCountry(ap.getDeviceMisc().getCustomizeRegion());
                }
                regionService.adjustApChannel(oldRegion, customizeRegion, Collections.singletonList(ap));
                LOGGER.debug("refresh config version after adjust radio config.");
                versionService.refreshVersion(ap.getMac());
            }
        }
    }

    /**
     * Only status 1 can give true. If isTimeoutExpired reports the 30-second window still open,
     * the result is true at once. If the window has expired but DeviceContext still shows the
     * device connected, the old connection is handed to handleDiscovery and the result is true.
     * Otherwise it is false.
     */
    private boolean isConnectionTimedOut(Ap ap) {
        if (ap.getStatus().equals(1)) {
            if (CommonUtils.isTimeoutExpired(ap.getLastSeen(), CONNECTION_TIMEOUT_MS)) {
                if (DeviceContext.isDeviceConnected(ap.getMac())) {
                    LOGGER.debug("Received discover msg, so remove old timeout connection for {} and wait next discover msg", ap.getMac());
                    apService.handleDiscovery(ap.getMac());
                    return true;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns -2 to drop the discovery; otherwise -1, 1, or 2 from releaseManagedAp, which is
     * passed to cacheAp. Checks run in this order: DFS in progress, a wireless report from an
     * unknown device, then a switch from wireless to wired that WiredLinkCount does not yet allow.
     */
    private int resolveAdoptState(DiscoveryBody reqBody, String deviceId) {
        if (MeshDfsRecord.isDfsDoing(deviceId)) {
            return -2;
        }

        Ap ap = apService.getApByMac(deviceId);
        if (reqBody.getDeviceInfo().getWirelessLinked() && ap == null) {
            LOGGER.debug("illegal wireless ap");
            return -2;
        }

        if (ap != null && ap.getWirelessLinked() && !reqBody.getDeviceInfo().getWirelessLinked() ) {
            LOGGER.debug("WiredLinkCount: {}", deviceId);
            if (!WiredLinkCount.isOk(deviceId)) {
                return -2;
            }
        }
        // Mesh config and stats are removed when the stored device supported mesh but the new
        // report does not; this step never decides the result.
        if (ap != null && CommonUtils.supportsMesh(ap.getDeviceMisc()) && !CommonUtils.supportsMesh(reqBody.getDeviceMisc())) {
            statMeshService.deleteMeshConf(ap);
            statMeshService.deleteStatMeshInfo(deviceId);
        }

        // A wireless discovery that got this far always gets -1 and skips the controller-id
        // checks.
        if (reqBody.getDeviceInfo().getWirelessLinked()) {
            return -1;
        }

        Boolean factory = reqBody.getDeviceInfo().getFactory();
        String controllerStrFromAp = null;
        if (reqBody.getControllerSetting() != null && !StringUtil.isEmpty(reqBody.getControllerSetting().getControllerId())) {
            controllerStrFromAp = reqBody.getControllerSetting().getControllerId();
        }
        // The controller-id logic applies only when the report has a non-empty controller id and a
        // factory flag; otherwise the result is -1.
        if (!StringUtil.isEmpty(controllerStrFromAp) && factory != null) {

            String lastManageControllerId = null;
            if (ap != null && ap.getControllerSetting() != null) {
                lastManageControllerId = ap.getControllerSetting().getControllerId();
            }


            // A known factory device is forgotten and the message dropped if its status is not 2
            // or its managed mark is nonzero; otherwise -1.
            if (factory) {
                if (ap != null && ap.getStatus().intValue() != 2) {
                    LOGGER.debug("Factory-forgetAp");
                    apService.forgetAp(ap.getId());
                    return -2;
                }
                if (ap != null && ap.getManagedMark() != 0) {
                    LOGGER.debug("Factory-forgetAp");
                    apService.forgetAp(ap.getId());
                    return -2;
                }
                return -1;
            }

            // Two fixed ids are compared case-insensitively before this controller's own id. The
            // first gives 1 unless a known Ap has a status other than 2. The second gives -1 for
            // an adopted Ap and otherwise goes through releaseManagedAp.
            if (controllerStrFromAp.equalsIgnoreCase("c21f969b5f03d33d43e04f8f136e7682")) {
                if (ap != null && ap.getStatus().intValue() != 2) {
                    return -1;
                }
                return 1;
            }
            if (controllerStrFromAp.equalsIgnoreCase("984c6138187e74c88a7bef0a2ad8b31a")) {
                if (ap != null && ap.isAdopted()) {
                    return -1;
                }
                return releaseManagedAp(ap);
            }
            // With no id for this controller the result is -1. A match with its id gives 1, unless
            // the Ap is known with a status other than 2. A match with the last managing
            // controller stored on the Ap gives -1. Any other id goes through releaseManagedAp.
            String controllerIdFromService = controllerSettingService.getControllerId();
            if (StringUtil.isEmpty(controllerIdFromService)) {
                return -1;
            }
            // 和当前controller一致
            if (controllerStrFromAp.equalsIgnoreCase(controllerIdFromService)) {
                if (ap != null && ap.getStatus().intValue() != 2) {
                    return -1;
                }
                return 1;
            }
            // 最后一次管理该ap的controller
            if (!StringUtil.isEmpty(lastManageControllerId) && controllerStrFromAp.equalsIgnoreCase(lastManageControllerId)) {
                return -1;
            }
            return releaseManagedAp(ap);
        }
        return -1;
    }

    /**
     * An unknown device gives 2. A known device with status 2 and managed mark 2 gives -1 and
     * nothing changes. Any other known device has its mesh config deleted and is passed to
     * transManagedOther, and still gives -1.
     */
    private int releaseManagedAp(Ap ap) {
        if (ap == null) {
            return 2;
        } else {
            if (ap.getStatus().intValue() == 2 && ap.getManagedMark() == 2) {
                return -1;
            } else {
                statMeshService.deleteMeshConf(ap);
                apService.transManagedOther(ap.getMac());
                return -1;
            }
        }
    }

}
