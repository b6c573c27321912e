/*
 * Copies one site's configuration into a new site, writes a site's configuration to an encrypted,
 * gzip-compressed JSON backup stream, and rebuilds a new site from such a stream. It also lists,
 * starts, forgets and cancels AP migrations to another controller URL. Copy and import both create
 * the site record first, then save each settings document with its id cleared and its site set to
 * the new name. References between records (WLAN group, MAC filter list, profile, subnet group,
 * portal) are resolved by name, because the new records get fresh ids. If a copy or import fails,
 * the half-built site and its data are deleted.
 */
package com.elranex.eap.monitor.migrate.impl;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.data.eap.ApChannel;
import com.elranex.eap.domain.data.eap.ApComponent;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.Map;
import com.elranex.eap.domain.eap.bean.SsidOverride;
import com.elranex.eap.domain.globalsetting.AccessSubnetGroup;
import com.elranex.eap.domain.globalsetting.BandSteering;
import com.elranex.eap.domain.globalsetting.FreeAuthenticationPolicy;
import com.elranex.eap.domain.globalsetting.GlobalEnable;
import com.elranex.eap.domain.globalsetting.LogSetting;
import com.elranex.eap.domain.globalsetting.MacAddress;
import com.elranex.eap.domain.globalsetting.ManagementVlanSetting;
import com.elranex.eap.domain.globalsetting.PortalSetting;
import com.elranex.eap.domain.globalsetting.Profile;
import com.elranex.eap.domain.globalsetting.ProfileTime;
import com.elranex.eap.domain.globalsetting.QosSetting;
import com.elranex.eap.domain.globalsetting.SshSetting;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.globalsetting.StationMacList;
import com.elranex.eap.domain.globalsetting.UserAccountSetting;
import com.elranex.eap.domain.globalsetting.Wireless;
import com.elranex.eap.domain.globalsetting.WlanGroup;
import com.elranex.eap.domain.hotspot.LocalUser;
import com.elranex.eap.domain.hotspot.Voucher;
import com.elranex.eap.domain.mesh.bean.CandidateParentApInfo;
import com.elranex.eap.domain.mesh.document.MeshSetting;
import com.elranex.eap.domain.mesh.document.StatMeshInfo;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.domain.portal.PortalWebUIPicture;
import com.elranex.eap.domain.record.SettingVersion;
import com.elranex.eap.domain.roaming.document.RoamingSetting;
import com.elranex.eap.domain.scheduler.LogEmailSchedule;
import com.elranex.eap.domain.scheduler.RebootSchedule;
import com.elranex.eap.domain.scheduler.Schedule;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.domain.system.ControllerInfo;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.monitor.backup.IBackupService;
import com.elranex.eap.monitor.globalsetting.model.ApInfo;
import com.elranex.eap.monitor.globalsetting.repo.MacAddressRepository;
import com.elranex.eap.monitor.globalsetting.repo.MongoSequenceRepository;
import com.elranex.eap.monitor.globalsetting.repo.PortalSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.ProfileRepository;
import com.elranex.eap.monitor.globalsetting.repo.ProfileTimeRepository;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepository;
import com.elranex.eap.monitor.globalsetting.repo.StationMacListRepository;
import com.elranex.eap.monitor.globalsetting.repo.SubnetRepository;
import com.elranex.eap.monitor.globalsetting.repo.WlanGroupRepository;
import com.elranex.eap.monitor.globalsetting.service.PortalWebUIElementServiceI;
import com.elranex.eap.monitor.globalsetting.service.ProfileServiceI;
import com.elranex.eap.monitor.globalsetting.service.WlanGroupServiceI;
import com.elranex.eap.monitor.hotspot.repo.LocalUserRepository;
import com.elranex.eap.monitor.hotspot.repo.VoucherRepository;
import com.elranex.eap.monitor.mesh.service.StatMeshServiceI;
import com.elranex.eap.monitor.monitor.cache.ApCache;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatus;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatusUtil;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.monitor.monitor.repo.MapRepository;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.monitor.service.MapServiceI;
import com.elranex.eap.monitor.portal.repo.PortalWebUIPictureRepository;
import com.elranex.eap.monitor.record.service.impl.VersionService;
import com.elranex.eap.monitor.site.service.SiteServiceI;
import com.elranex.eap.monitor.site.service.impl.SiteService;
import com.elranex.eap.monitor.task.service.ScheduleServiceI;
import com.elranex.eap.monitor.event.PublishEvent;
import com.elranex.eap.monitor.cloud.clouduser.util.CloudUserLogUtil;
import com.elranex.eap.monitor.migrate.MigrateService;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.omadac.ControllerStateUtil;
import com.elranex.eap.setting.defaults.DefaultSettingsHolder;
import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.constants.ProductInfo;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.user.service.ControllerSettingService;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.validation.IpValidator;
import com.elranex.eap.util.upload.MultipartRequestUtil;
import com.elranex.eap.util.crypto.CipherStreams;
import com.elranex.eap.util.random.RandomStringGenerator;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.restore.RestoreLock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.crypto.io.CipherInputStream;
import org.bouncycastle.crypto.io.CipherOutputStream;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * The only state is the injected collaborators, so one instance can serve concurrent requests; the
 * synchronization below uses LockRegistry and RestoreLock rather than instance fields.
 */
@KeepClass
public class MigrateServiceImpl implements MigrateService {
    private SiteServiceI siteService;
    private ApServiceI apService;
    private MapServiceI mapService;
    private WlanGroupServiceI wlanGroupService;
    private ProfileServiceI profileService;
    private ScheduleServiceI scheduleService;

    private MongoTemplate mongoTemplate;
    private PortalWebUIElementServiceI portalWebUIElementService;

    private IBackupService backupService;
    private ControllerSettingService controllerSettingService;

    private StatMeshServiceI statMeshService;
    private VersionService versionService;

    @Autowired
    private SiteRepository siteRepo;
    @Autowired
    private WlanGroupRepository wlanGroupRepo;
    @Autowired
    private MongoSequenceRepository mongoSequenceRepo;
    @Autowired
    private PortalWebUIPictureRepository portalWebUIPictureRepo;
    @Autowired
    private StationMacListRepository stationMacListRepo;
    @Autowired
    private ProfileRepository profileRepo;
    @Autowired
    private SubnetRepository subnetRepo;
    @Autowired
    private PortalSettingRepository portalSettingRepo;
    @Autowired
    private VoucherRepository voucherRepo;
    @Autowired
    private LocalUserRepository localUserRepo;
    @Autowired
    private SsidRepository ssidRepo;
    @Autowired
    ApRepository apRepo;
    @Autowired
    private MapRepository mapRepo;
    @Autowired
    private MacAddressRepository macAddressRepo;
    @Autowired
    private ProfileTimeRepository profileTimeRepo;
    /**
     * This holds the same repository type as portalWebUIPictureRepo. The export path uses this
     * field for lookups by file id, while the copy and import paths save new picture records
     * through the other field.
     */
    @Autowired
    private PortalWebUIPictureRepository portalWebUIPictureRepository;

    /**
     * This logger is created with SiteService as its category, so messages from this class appear
     * under that logger name.
     */
    final static Logger logger = LoggerFactory.getLogger(SiteService.class);

    public void setStatMeshService(StatMeshServiceI statMeshService) {
        this.statMeshService = statMeshService;
    }

    public void setVersionService(VersionService versionService) {
        this.versionService = versionService;
    }

    public void setSiteRepo(SiteRepository siteRepo) {
        this.siteRepo = siteRepo;
    }

    public void setSiteService(SiteServiceI siteService) {
        this.siteService = siteService;
    }

    public void setApService(ApServiceI apService) {
        this.apService = apService;
    }

    public void setWlanGroupService(WlanGroupServiceI wlanGroupService) {
        this.wlanGroupService = wlanGroupService;
    }

    public void setProfileService(ProfileServiceI profileService) {
        this.profileService = profileService;
    }

    public void setScheduleService(ScheduleServiceI scheduleService) {
        this.scheduleService = scheduleService;
    }

    public void setMapService(MapServiceI mapService) {
        this.mapService = mapService;
    }

    public void setWlanGroupRepo(WlanGroupRepository wlanGroupRepo) {
        this.wlanGroupRepo = wlanGroupRepo;
    }

    public void setMongoTemplate(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }

    public void setPortalWebUIElementService(PortalWebUIElementServiceI portalWebUIElementService) {
        this.portalWebUIElementService = portalWebUIElementService;
    }

    public void setBackupService(IBackupService backupService) {
        this.backupService = backupService;
    }

    public void setControllerSettingService(ControllerSettingService controllerSettingService) {
        this.controllerSettingService = controllerSettingService;
    }

    /**
     * Creates a new site named params.name and fills it with the settings of
     * params.copiedSiteName. It returns INVALID_PARAMS, INVALID_SITE_NAME, COPIED_SITE_NOT_EXIST,
     * the failed response from addSiteToDB, or the result of copySiteData.
     */
    @Override
    public OperationResponse copySite(ControlType controlType, JSONObject req) {
        JSONObject params = req.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }

        String siteName = params.optString("name");
        // The name must be 1 to 32 characters long. An empty name or a 33-character name is
        // rejected before any lock is taken.
        if (!IpValidator.checkLength(siteName, 1, 32)) {
            logger.warn("Invalid site name, Site name must be 1-32 characters.");
            return new OperationResponse(ResErrorCode.INVALID_SITE_NAME);
        }

        // The global lock is held from the existence check through site creation and the whole
        // copy, so no other global-locked operation can add or remove sites in between.
        synchronized (LockRegistry.globalLock) {
            String copiedSiteName = params.optString("copiedSiteName");
            // check if the site which is copied exists.
            if (siteRepo.findBySiteName(copiedSiteName) == null) {
                logger.warn("The copied site is not exist.");
                return new OperationResponse(ResErrorCode.COPIED_SITE_NOT_EXIST);
            }

            Site oneSite = new Site(siteName, false);
            OperationResponse info = siteService.addSiteToDB(oneSite);
            if (!info.success()) {
                return info;
            }

            // All later work keys on the siteName held by the Site returned from addSiteToDB, not
            // on the requested name.
            siteName = ((Site) info.getResult()).getSiteName();
            // The locks nest as global, then the new site, then the copied site. Other paths that
            // take the global lock before a site lock follow the same outer order.
            synchronized (LockRegistry.getSiteLock(siteName)) {
                synchronized (LockRegistry.getSiteLock(copiedSiteName)) {
                    return copySiteData(siteName, copiedSiteName);
                }
            }
        }
    }

    /**
     * Runs the four copy stages, then grants privileges. Any exception from any stage deletes the
     * new site's record, configuration and stats and returns COPY_SITE_FAILED. On success it
     * returns SUCCESS with {"siteName": site}.
     */
    private OperationResponse copySiteData(String site, String copiedSite) {
        logger.info("Try to copy siteName {}  to new site {}", copiedSite, site);

        try {
            // The order matters. copySettingCollection copies portal settings, and
            // copyOtherSetting copies WLAN groups, MAC lists, profiles and subnet groups before
            // copySsid runs last inside it, so copySsid can find the new records by name.
            copySettingCollection(site, copiedSite);
            copyOtherSetting(site, copiedSite);
            copySchedule(site, copiedSite);
            // The new site always gets a default map. Maps of the copied site are not copied.
            mapService.addDefaultMap(site);
        } catch (Exception e) {
            logger.warn("Unexpected error occurred while copy site.");
            // Although the site data isn't exist, but we delete it for safe.
            if (!StringUtil.isEmpty(site)) {
                logger.debug("delete siteName {} .", site);
                siteRepo.deleteBySiteName(site);
                siteService.deleteSiteConfigAndStats(site);
            }
            return new OperationResponse(ResErrorCode.COPY_SITE_FAILED);
        }

        // add privilege
        if (siteRepo.findBySiteName(site) != null) {
            siteService.addPrivilege(site);
        }

        logger.info("It is ok to create new site with siteName {}", site);

        JSONObject rspData = new JSONObject();
        rspData.put("siteName", site);
        return new OperationResponse(ResErrorCode.SUCCESS, rspData);
    }

    /**
     * Each single-document setting is looked up by its "key" value in the source site. When a
     * document is absent, findOne returns null and the matching import helper saves the default
     * setting instead, so the new site ends up with all of these settings.
     */
    private void copySettingCollection(String site, String copiedSite) {
        logger.debug("copySettingCollection...");
        Query query;
        query = new Query(Criteria.where("site").is(copiedSite).and("key").is("userAccount"));
        UserAccountSetting userAccountSetting = mongoTemplate.findOne(query, UserAccountSetting.class);
        importUserAccount(userAccountSetting, site);

        query = new Query(Criteria.where("site").is(copiedSite).and("key").is("ssh"));
        SshSetting sshSetting = mongoTemplate.findOne(query, SshSetting.class);
        importSsh(sshSetting, site);

        query = new Query(Criteria.where("site").is(copiedSite).and("key").is("managementVlan"));
        ManagementVlanSetting managementVlan = mongoTemplate.findOne(query, ManagementVlanSetting.class);
        importManagementVlan(managementVlan, site);

        query = new Query(Criteria.where("site").is(copiedSite).and("key").is("qos"));
        QosSetting qosSetting = mongoTemplate.findOne(query, QosSetting.class);
        importQos(qosSetting, site);

        // Portal settings must exist in the new site before copySsid runs, because SSID portal ids
        // are remapped by portal name.
        copyPortalSettings(site, copiedSite);

        query = new Query(Criteria.where("site").is(copiedSite).and("key").is("globalEnable"));
        GlobalEnable globalEnable = mongoTemplate.findOne(query, GlobalEnable.class);
        importGlobalEnable(globalEnable, site);

        query = new Query(Criteria.where("site").is(copiedSite).and("key").is("wireless"));
        Wireless wirelessSetting = mongoTemplate.findOne(query, Wireless.class);
        importWireless(wirelessSetting, site);

        query = new Query(Criteria.where("site").is(copiedSite).and("key").is("log"));
        LogSetting logSetting = mongoTemplate.findOne(query, LogSetting.class);
        importLogSetting(logSetting, site);

        query = new Query(Criteria.where("site").is(copiedSite).and("key").is("bandSteering"));
        BandSteering bandSteering = mongoTemplate.findOne(query, BandSteering.class);
        importBandSteering(bandSteering, site);

        query = new Query(Criteria.where("site").is(copiedSite).and("key").is("mesh"));
        MeshSetting meshSetting = mongoTemplate.findOne(query, MeshSetting.class);
        importMeshSetting(meshSetting, site);

        query = new Query(Criteria.where("site").is(copiedSite).and("key").is("roaming"));
        RoamingSetting roamingSetting = mongoTemplate.findOne(query, RoamingSetting.class);
        importRoamingSetting(roamingSetting, site);
    }

    /**
     * Copies the list-type records of the source site. Each list helper gives every record a new
     * id, and WLAN groups also get a new random wlanId, so copySsid must run after all of them to
     * remap references by name.
     */
    private void copyOtherSetting(String site, String copiedSite) {
        logger.debug("copyOtherSetting...");
        Query query;
        query = new Query(Criteria.where("site").is(copiedSite));
        List<AccessSubnetGroup> accessSubnetGroupList = mongoTemplate.find(query, AccessSubnetGroup.class);
        importAccessSubnetGroupList(accessSubnetGroupList, site);

        query = new Query(Criteria.where("site").is(copiedSite));
        List<WlanGroup> wlanGroupList = mongoTemplate.find(query, WlanGroup.class);
        importWlanGroupList(wlanGroupList, site);

        query = new Query(Criteria.where("site").is(copiedSite));
        List<FreeAuthenticationPolicy> freeAuthenticationList = mongoTemplate.find(query, FreeAuthenticationPolicy.class);
        importFreeAuthenticationList(freeAuthenticationList, site);

        query = new Query(Criteria.where("site").is(copiedSite));
        List<StationMacList> stationList = mongoTemplate.find(query, StationMacList.class);
        importStationList(stationList, site);

        query = new Query(Criteria.where("site").is(copiedSite));
        List<Profile> profileList = mongoTemplate.find(query, Profile.class);
        importProfileList(profileList, site);

        copySsid(site, copiedSite);
    }

    /**
     * Copies every portal setting of the source site, duplicating its logo, background and ad
     * pictures in GridFS. A picture that cannot be duplicated leaves its reference empty.
     */
    private void copyPortalSettings(String site, String copiedSite) {
        logger.debug("copyPortal...");
        Query query;
        query = new Query(Criteria.where("site").is(copiedSite).and("key").is("portal"));
        List<PortalSetting> portalSettings = mongoTemplate.find(query, PortalSetting.class);
        if (CollectionUtils.isEmpty(portalSettings))
            return;

        for (PortalSetting portalSetting : portalSettings) {
            // copyPortalPicture returns null when the id is empty, when GridFS has reached its
            // size limit, or when saving fails. In each case the new portal has no logo or
            // background.
            portalSetting.setLogoPictureId(copyPortalPicture(portalSetting.getLogoPictureId()));
            portalSetting.setBackgroundPictureId(copyPortalPicture(portalSetting.getBackgroundPictureId()));
            List<String> adPictureIdList = new ArrayList<>();
            if (!CollectionUtils.isEmpty(portalSetting.getAdPictureIdList())) {
                for (String oneAdPictureId : portalSetting.getAdPictureIdList()) {
                    String fieldId = copyPortalPicture(oneAdPictureId);
                    if (!StringUtil.isEmpty(fieldId)) {
                        adPictureIdList.add(fieldId);
                    }
                }
            }
            portalSetting.setAdPictureIdList(adPictureIdList);
            // If no ad picture could be copied, the ad list is set to null and ads are disabled.
            // For example, two ads that both fail leave adEnable false rather than pointing at
            // missing pictures.
            if (CollectionUtils.isEmpty(adPictureIdList)) {
                portalSetting.setAdPictureIdList(null);
                portalSetting.setAdEnable(false);
            }
            // With the id cleared, save inserts a new document instead of overwriting the source
            // site's portal.
            portalSetting.setId(null);
            portalSetting.setSite(site);
            mongoTemplate.save(portalSetting);
        }
    }

    /**
     * Duplicates one GridFS picture by reading its base64 content and saving it as a new file. It
     * returns the new file id, or null if the source id is empty or GridFS has reached its size
     * limit.
     */
    private String copyPortalPicture(String fileId) {
        if (StringUtil.isEmpty(fileId) || portalWebUIElementService.checkGridFsReachMaxSize())
            return null;

        String fileData = portalWebUIElementService.getPictureBase64FileFromGridfs(fileId);
        String newFileId = portalWebUIElementService.savePictureBase64FileToGridfs(fileData);
        if (!StringUtil.isEmpty(newFileId)) {
            // A PortalWebUIPicture record marks the new file as non-temporary. Its expiredTime is
            // set to the current time.
            PortalWebUIPicture picture = new PortalWebUIPicture();
            picture.setId(null);
            picture.setFileId(newFileId);
            picture.setTemp(false);
            picture.setExpiredTime(System.currentTimeMillis());
            portalWebUIPictureRepo.save(picture);
        }
        logger.debug("copyPortalPicture fileId {} and result is {}", fileId, newFileId);
        return newFileId;
    }

    /**
     * Copies each SSID of the source site into the new site. Every id it references is translated
     * to the record of the same name in the new site, found through the original record's name.
     */
    private void copySsid(String site, String copiedSite) {
        logger.debug("copySsid...");
        Query query;
        query = new Query(Criteria.where("site").is(copiedSite));
        List<Ssid> ssidList = mongoTemplate.find(query, Ssid.class);
        if (CollectionUtils.isEmpty(ssidList))
            return;

        for (Ssid ssid : ssidList) {
            ssid.setId(null);
            ssid.setSite(site);

            // The WLAN group is matched by the name of the SSID's original group. If the new site
            // has no group of that name, the SSID is skipped and not saved.
            WlanGroup orgiGroup = wlanGroupRepo.findByWlanId(ssid.getWlanId());
            WlanGroup newGroup = wlanGroupRepo.findBySiteAndName(site, orgiGroup.getName());
            if (null == newGroup) {
                logger.warn("Failed to find WlanGroup {} for ssid {} in site {}"
                        , orgiGroup.getName(), ssid.getName(), site);
                continue;
            }
            ssid.setWlanId(newGroup.getWlanId());
            // Each copied SSID takes a fresh number from the "Ssid" sequence, so its idInt differs
            // from the source SSID's.
            ssid.setIdInt(mongoSequenceRepo.getSequenceStartNumber("Ssid"));

            // The MAC filter list is matched by name. If no list of that name exists in the new
            // site, the filter is cleared and the SSID is still saved.
            if (null != ssid.getMacFilterId()) {
                StationMacList originList = stationMacListRepo.findOne(ssid.getMacFilterId());
                StationMacList newList = stationMacListRepo.findByNameAndSite(originList.getName(), site);
                if (null != newList) {
                    ssid.setMacFilterId(newList.getId());
                } else {
                    ssid.setMacFilterId(null);
                    logger.warn("Failed to find StationMacList {} for ssid {} in site {}"
                            , originList.getName(), ssid.getName(), site);
                }
            }

            // The scheduler profile is matched by name. If it is not found, the SSID keeps no
            // schedule.
            if (null != ssid.getSchedulerId()) {
                Profile originProfile = profileRepo.findOne(ssid.getSchedulerId());
                Profile newProfile = profileRepo.findByNameAndSite(originProfile.getName(), site);
                if (null != newProfile) {
                    ssid.setSchedulerId(newProfile.getId());
                } else {
                    ssid.setSchedulerId(null);
                    logger.warn("Failed to find Profile {} for ssid {} in site {}"
                            , originProfile.getName(), ssid.getName(), site);
                }
            }

            // Access control is only remapped when it is enabled. If the subnet group is not found
            // by name, the rule is set to "None" and access control is turned off.
            if (ssid.getAccessControl() != null && ssid.getAccessControl()) {
                AccessSubnetGroup originGroup = subnetRepo.findOne(ssid.getAccessControlRule());
                AccessSubnetGroup newGroup2 = subnetRepo.findByGroupNameAndSite(originGroup.getGroupName(), site);
                if (null != newGroup2) {
                    ssid.setAccessControlRule(newGroup2.getId());
                } else {
                    logger.warn("Failed to find AccessSubnetGroup {} for ssid {} in site {}, set accessControl false"
                            , ssid.getAccessControlRuleName(), ssid.getName(), site);
                    ssid.setAccessControlRule("None");
                    ssid.setAccessControlRuleName("None");
                    ssid.setAccessControl(false);
                }
            }

            // The portal is matched by portal name among the new site's "portal" settings. If it
            // is not found, portalId becomes null.
            if (!StringUtil.isEmpty(ssid.getPortalId())) {
                PortalSetting originSetting = portalSettingRepo.findOne(ssid.getPortalId());
                PortalSetting newSetting = portalSettingRepo.findByKeyAndSiteAndPortalName(
                        "portal", site, originSetting.getPortalName());
                if (null != newSetting) {
                    ssid.setPortalId(newSetting.getId());
                } else {
                    ssid.setPortalId(null);
                    logger.warn("Failed to find portal name {} in site {}", originSetting.getPortalName(), site);
                }
            }
            ssidRepo.save(ssid);
        }
    }

    /**
     * Copies only Reboot and LogEmail schedules, through scheduleService.addSchedule rather than a
     * direct save.
     */
    private void copySchedule(String site, String copiedSite) {
        logger.debug("copySchedule...");
        Query query;
        String[] scheduleTypes = {"Reboot", "LogEmail"};
        query = new Query(Criteria.where("site").is(copiedSite).and("scheduleType").in(scheduleTypes));
        List<Schedule> scheduleList = mongoTemplate.find(query, Schedule.class);
        if (CollectionUtils.isEmpty(scheduleList))
            return;

        for (Schedule schedule : scheduleList) {
            // A null scheduleId together with the thread's site set to the new site makes
            // addSchedule register the schedule under the new site.
            schedule.setScheduleId(null);
            schedule.setSite(site);
            SiteHolder.setThreadSite(site);
            scheduleService.addSchedule(schedule);
        }
    }

    /**
     * Streams a backup of params.siteName as a file download. The site must exist, and no site
     * import or controller restore may be in progress.
     */
    @Override
    public OperationResponse exportSite(HttpServletResponse resp, ControlType controlType, JSONObject req) {
        JSONObject params = req.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }

        String siteName = params.optString("siteName");
        Site site = siteRepo.findBySiteName(siteName);
        // siteRepo is queried before the emptiness check. An empty or unknown name gives
        // SITE_NOT_EXIST either way.
        if (StringUtil.isEmpty(siteName) || null == site) {
            logger.warn("Invalid site name.");
            return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
        }

        if (ControllerStateUtil.isImportingSite()) {
            logger.debug("forbid to exportSite while controller is importing site");
            return new OperationResponse(ResErrorCode.SITE_IMPORTING);
        }

        if (ControllerStateUtil.isRestoring()) {
            logger.debug("forbid to exportSite while controller is restoring");
            return new OperationResponse(ResErrorCode.CONTROLLER_RESTORING);
        }

        long t = System.currentTimeMillis();
        // The download name is the site's display name, then "_sitebackup(", then the local time
        // formatted as yyyy-MM-dd_HH-mm-ss, then ").cfg". For example, a site named Lab yields
        // Lab_sitebackup(<date>_<time>).cfg.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        String dateTime = sdf.format(t);
        String fileName = site.getName() + "_sitebackup(" + dateTime + ").cfg";

        // The response stream is closed by this try block after the backup is written. An
        // IOException from the headers or from getting the stream returns IO_ERROR.
        try (OutputStream os = resp.getOutputStream()) {
            resp.reset();
            resp.setCharacterEncoding("UTF-8");
            resp.setHeader("Cache-Control", "max-age:3");
            resp.setHeader("Content-Type", "application/octet-stream;charset=UTF-8");
            resp.setHeader("Content-Disposition", "attachment;fileName=" + fileName);

            // The global lock and then the site lock are held while the whole backup is written,
            // so site data cannot change mid-export.
            synchronized (LockRegistry.globalLock) {
                synchronized (LockRegistry.getSiteLock(siteName)) {
                    return exportSite(os, t, siteName);
                }
            }
        } catch (IOException e) {
            logger.warn(e.toString(), e);
            return CommonResponses.IO_ERROR;
        }
    }

    /**
     * Writes the site backup to os as a single JSON object, encrypted and gzip-compressed. It
     * returns SYSTEM_ERROR on any IOException, and SUCCESS otherwise.
     */
    public OperationResponse exportSite(OutputStream os, long timestamp, String siteName) {

        // To encode outputstream then compressed output stream
        try (CipherOutputStream cos = CipherStreams.encryptStream(os);
             GZIPOutputStream gos = new GZIPOutputStream(cos);
             JsonGenerator generator = new JsonFactory().createGenerator(gos, JsonEncoding.UTF8)) {

            // Skip null fields when serializing objects
            ObjectMapper mapper = new ObjectMapper();
            // With NON_NULL inclusion, null properties are left out of the file. On import they
            // keep whatever default the target class gives them.
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            generator.setCodec(mapper);

            // importSiteData counts top-level fields from the start of this object. The five
            // header fields written by backupMainInfo must come first.
            generator.writeStartObject();

            // Add main info
            backupService.backupMainInfo(generator, "site");

            // Record ap list
            backupApList(generator, siteName);

            // Record controller info
            ControllerInfo controllerInfo = controllerSettingService.getSetting();
            if (null != controllerInfo) {
                // The importer parses controllerInfo but does not store it.
                generator.writeObjectField("controllerInfo", controllerInfo);
            }

            // Add site settings
            backupService.backupSiteSetting(generator, siteName);

            // Add ap data
            backupApConfig(generator, siteName);

            // Add portal picture
            backupPortalPicture(generator, siteName);

            // Add localUser
            backupService.backupLocalUser(generator, siteName);

            // Add voucher
            backupService.backupVoucher(generator, siteName);

            // Add map data
            backupMap(generator, siteName);

            // Add schedule
            backupScheduleConfig(generator, siteName);

            generator.writeEndObject();
        } catch (IOException e) {
            logger.warn(e.toString(), e);
            return new OperationResponse(ResErrorCode.SYSTEM_ERROR);
        }
        return CommonResponses.SUCCESS;
    }

    /**
     * Writes "apList" as a JSON array of the MAC addresses of the site's adopted APs. Only the mac
     * field is projected from Mongo. The array is empty when there are none.
     */
    private void backupApList(JsonGenerator generator, String site) throws IOException {
        logger.debug("backupApList...");
        Query query = new Query(Criteria.where("adopted").is(true).and("site").is(site));
        query.fields().include("mac");
        List<Ap> apList = mongoTemplate.find(query, Ap.class);
        List<String> backupList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(apList)) {
            for (Ap ap : apList) {
                backupList.add(ap.getMac());
            }
        }

        generator.writeObjectField("apList", backupList);
    }

    /**
     * Writes "apData" as an array with one object per adopted AP. Each object holds "ap", plus
     * "statMeshInfo", "apComponent" and "apChannel" when they exist. "ap" is always first, because
     * importApData uses its result to decide whether to keep the others.
     */
    private void backupApConfig(JsonGenerator generator, String site) throws IOException {
        logger.debug("backupApConfig...");
        generator.writeArrayFieldStart("apData");
        List<Ap> apList = apService.getSiteAdoptedAps(site);
        if (!CollectionUtils.isEmpty(apList)) {
            for (Ap oneAp : apList) {
                generator.writeStartObject();
                WlanGroup group = wlanGroupService.getWlanGroup(oneAp.getWlanId());
                // The WLAN group and profile names are added to the AP, because importAp resolves
                // them by name in the target site rather than by id.
                if (!StringUtil.isEmpty(group.getName())) {
                    oneAp.setWlanName(group.getName());
                }
                Integer scheduleId = oneAp.getSchedulerId();
                if (null != scheduleId) {
                    Profile profile = profileService.getById(scheduleId);
                    oneAp.setSchedulerName(profile.getName());
                }
                generator.writeObjectField("ap", oneAp);

                StatMeshInfo statMeshInfo = mongoTemplate.findOne(new
                        Query(Criteria.where("apMac").is(oneAp.getMac())), StatMeshInfo.class);
                if (statMeshInfo != null) {
                    // Keep only the candidate parent ap that is being tried
                    List<CandidateParentApInfo> tryCandidateParentApInfo = new ArrayList<>();
                    if (!CollectionUtils.isEmpty(statMeshInfo.getCandidateParentAps())) {
                        for (CandidateParentApInfo info : statMeshInfo.getCandidateParentAps()) {
                            if (!StringUtil.isEmpty(statMeshInfo.getTryParent())
                                    && info.getMac().equals(statMeshInfo.getTryParent())) {
                                tryCandidateParentApInfo.add(info);
                                break;
                            }
                        }
                    }

                    statMeshInfo.setCandidateParentAps(tryCandidateParentApInfo);

                    generator.writeObjectField("statMeshInfo", statMeshInfo);
                }

                // The component and channel documents are looked up by the AP's MAC and written
                // only when present.
                ApComponent apComponent = mongoTemplate.findOne(new Query(Criteria.where("mac").is(oneAp.getMac())), ApComponent.class);
                if (apComponent != null) {
                    generator.writeObjectField("apComponent", apComponent);
                }

                ApChannel apChannel = mongoTemplate.findOne(new Query(Criteria.where("mac").is(oneAp.getMac())), ApChannel.class);
                if (apChannel != null) {
                    generator.writeObjectField("apChannel", apChannel);
                }

                generator.writeEndObject();
            }
        }

        generator.writeEndArray();
    }

    /**
     * Writes the site's Reboot and LogEmail schedules under "schedule". The field is left out
     * entirely when there are none.
     */
    private void backupScheduleConfig(JsonGenerator generator, String site) throws IOException {
        logger.debug("backupScheduleConfig...");
        Query query;
        String[] scheduleTypes = {"Reboot", "LogEmail"};
        query = new Query(Criteria.where("site").is(site).and("scheduleType").in(scheduleTypes));
        List<Schedule> scheduleList = mongoTemplate.find(query, Schedule.class);
        if (!CollectionUtils.isEmpty(scheduleList)) {
            generator.writeObjectField("schedule", scheduleList);
        }
    }

    /**
     * Writes "portalPictrue", spelled as importSiteData's case label expects. It holds one object
     * per logo, background or ad picture of the site's portal settings. Nothing is written when
     * the site has no portal settings.
     */
    private void backupPortalPicture(JsonGenerator generator, String site) throws IOException {
        logger.debug("backupPortalPicture...");
        Query query = new Query(Criteria.where("site").is(site));
        List<PortalSetting> portalSettings = mongoTemplate.find(query, PortalSetting.class);
        if (CollectionUtils.isEmpty(portalSettings))
            return;

        // The portal name and picture type are written with each picture, so importPortalPictures
        // can find the new portal and the field to rewrite.
        generator.writeArrayFieldStart("portalPictrue");
        for (PortalSetting portalSetting : portalSettings) {
            if (!StringUtil.isEmpty(portalSetting.getLogoPictureId())) {
                writePortalPicture(generator, portalSetting.getPortalName(), "logo", portalSetting.getLogoPictureId());
            }
            if (!StringUtil.isEmpty(portalSetting.getBackgroundPictureId())) {
                writePortalPicture(generator, portalSetting.getPortalName(), "background", portalSetting.getBackgroundPictureId());
            }
            if (!CollectionUtils.isEmpty(portalSetting.getAdPictureIdList())) {
                for (String oneAdPictureId : portalSetting.getAdPictureIdList()) {
                    writePortalPicture(generator, portalSetting.getPortalName(), "ad", oneAdPictureId);
                }
            }
        }
        generator.writeEndArray();
    }

    /**
     * Writes portalName, type, fileId and the base64 fileData for one picture. Nothing is written
     * when no PortalWebUIPicture record exists for the file id.
     */
    private void writePortalPicture(JsonGenerator generator, String portalName, String pictureType, String fileId) throws IOException {
        PortalWebUIPicture picture = portalWebUIPictureRepository.findByFileId(fileId);
        if (picture != null) {
            generator.writeStartObject();
            generator.writeStringField("portalName", portalName);
            generator.writeStringField("type", pictureType);
            generator.writeStringField("fileId", fileId);
            String data = portalWebUIElementService.getPictureBase64FileFromGridfs(fileId);
            generator.writeStringField("fileData", data);
            generator.writeEndObject();
        }
    }

    /**
     * Writes "mapData" with one object per map of the site. The object holds the map document and,
     * when it has a file, the file id and base64 image data. Nothing is written when the site has
     * no maps.
     */
    private void backupMap(JsonGenerator generator, String site) throws IOException {
        logger.debug("backupMap...");
        Query query = new Query(Criteria.where("site").is(site));
        List<Map> mapList = mongoTemplate.find(query, Map.class);
        if (CollectionUtils.isEmpty(mapList))
            return;

        generator.writeArrayFieldStart("mapData");
        for (Map oneMap : mapList) {
            generator.writeStartObject();
            generator.writeObjectField("map", oneMap);
            String fileId = oneMap.getFileId();
            if (!StringUtil.isEmpty(fileId)) {
                generator.writeStringField("fileId", fileId);
                String data = portalWebUIElementService.getPictureBase64FileFromGridfs(fileId);
                generator.writeStringField("fileData", data);
            }
            generator.writeEndObject();
        }
        generator.writeEndArray();
    }

    /**
     * Creates a site named params.name from an uploaded backup file. Only one import or restore
     * can run at a time: RestoreLock is tried without waiting, and a busy lock returns
     * SITE_IMPORTING.
     */
    @Override
    public OperationResponse importSite(HttpServletRequest req, HttpServletResponse resp, ControlType controlType, JSONObject reqObj) {
        logger.debug("importSite start");
        JSONObject params = reqObj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }

        String siteName = params.optString("name");
        if (!IpValidator.checkLength(siteName, 1, 32)) {
            logger.warn("Invalid site name, Site name must be 1-32 characters.");
            return new OperationResponse(ResErrorCode.INVALID_SITE_NAME);
        }

        // At most 100 sites may exist. The count is taken before the new site is added, so with 99
        // sites the import proceeds and with 100 it is refused.
        if (siteRepo.count() >= 100L) {
            logger.debug("site size {} has reached maximum", siteRepo.count());
            return new OperationResponse(ResErrorCode.SITE_LIMIT_REACHED);
        }

        if (ControllerStateUtil.isRestoring()) {
            logger.debug("forbid to import site while controller is restoring");
            return new OperationResponse(ResErrorCode.CONTROLLER_RESTORING);
        }

        // RestoreLock is released in the finally block below on every path after this point,
        // including the early returns inside the locks.
        if (!RestoreLock.tryLock()) {
            return new OperationResponse(ResErrorCode.SITE_IMPORTING);
        }

        // Get inputstream
        OperationResponse result;
        try {
            MultipartFile multipartFile = MultipartRequestUtil.getFile(req);
            try (InputStream is = multipartFile.getInputStream()) {
                String filename = multipartFile.getOriginalFilename();
                logger.info("try to import file {} for site.", filename);

                synchronized (LockRegistry.globalLock) {
                    Site oneSite = new Site(siteName, false);
                    OperationResponse info = siteService.addSiteToDB(oneSite);
                    if (!info.success()) {
                        return info;
                    }

                    // The site name stored by addSiteToDB becomes the key for the lock, the
                    // imported data and the response.
                    siteName = ((Site) info.getResult()).getSiteName();
                    synchronized (LockRegistry.getSiteLock(siteName)) {
                        // Add file info to mongodb
                        result = importSiteData(is, siteName);
                        if (result.success()) {
                            // add privilege
                            if (siteRepo.findBySiteName(siteName) != null) {
                                siteService.addPrivilege(siteName);
                            }

                            logger.info("import site {} success.", siteName);
                            JSONObject rspData = new JSONObject();
                            rspData.put("siteName", siteName);
                            return new OperationResponse(ResErrorCode.SUCCESS, rspData);
                        }

                        // A failed import deletes the site record and everything saved for it so
                        // far. The failed response from importSiteData is then returned through
                        // result.
                        logger.warn("Unexpected error occurred while copy site. Delete error site.");
                        // Although the site data isn't exist, but we delete it for safe.
                        siteRepo.deleteBySiteName(siteName);
                        siteService.deleteSiteConfigAndStats(siteName);
                    }
                }
            }
        } catch (Exception e) {
            logger.debug("InputStream exception");
            logger.error(e.toString(), e);
            return new OperationResponse(ResErrorCode.IMPORT_SITE_FAILED);
        } finally {
            RestoreLock.unlock();
        }
        logger.info("import site end");
        return result;
    }

    /**
     * Parses the decrypted, decompressed backup one top-level field at a time and saves each
     * section into siteNew. The first five fields form a fixed header.
     */
    private OperationResponse importSiteData(InputStream is, String siteNew) {
        // Before parsing, every AP document with status 2 is removed, across all sites.
        deletePendingAps();
        // To decrypt inputstream then decompress inputsream.
        try (CipherInputStream cis = CipherStreams.decryptStream(is);
             GZIPInputStream gis = new GZIPInputStream(cis);
             JsonParser parser = new JsonFactory().createParser(gis)) {
            ObjectMapper mapper = new ObjectMapper();
            // Unknown properties are ignored, so a backup whose objects carry extra fields still
            // deserializes.
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            parser.setCodec(mapper);
            // index counts top-level fields, including nested field names only until the helpers
            // below consume their values. Each helper leaves the parser at the end of its value,
            // so nested names never reach this loop.
            int index = 0;
            while (!parser.isClosed()) {
                JsonToken jsonToken = parser.nextToken();
                if (JsonToken.FIELD_NAME.equals(jsonToken)) {
                    String fieldName = parser.getCurrentName();
                    parser.nextToken();
                    logger.debug("For site impoting {} ...", fieldName);
                    String ver = "ver";
                    String softVer = "softVer";
                    String platform = "platform";
                    String backupTime = "backupTime";
                    String backupMode = "backupMode";
                    index += 1;
                    // The first field must be "ver" and must equal ProductInfo.version exactly.
                    // Any other version is rejected as INVALID_BACKUP_FILE.
                    if (index == 1) {
                        if (!fieldName.equals(ver)) {
                            return new OperationResponse(ResErrorCode.INVALID_BACKUP_FILE);
                        }
                        String reVer = parser.getValueAsString();
                        if (!ProductInfo.version.equals(reVer)) {
                            // version must be equal now!
                            logger.debug("checkVersion failed");
                            return new OperationResponse(ResErrorCode.INVALID_BACKUP_FILE);
                        }
                        continue;
                    } else if (index == 2) {
                        if (fieldName.equals(softVer)) {
                            parser.getValueAsString();
                            continue;
                        }
                    } else if (index == 3) {
                        if (fieldName.equals(platform)) {
                            String value = parser.getValueAsString();
                            logger.debug("the backup file is from platfrom {}", value);
                            continue;
                        }
                    } else if (index == 4) {
                        if (fieldName.equals(backupTime)) {
                            long time = parser.getValueAsLong();
                            logger.debug("the backup file's created time is {}", time);
                            continue;
                        }
                    } else if (index == 5) {
                        // The fifth field must be backupMode with the value "site". This rejects
                        // backups made in any other mode.
                        if (!backupMode.equals(fieldName)) {
                            return new OperationResponse(ResErrorCode.INVALID_BACKUP_FILE);
                        } else if (!"site".equals(parser.getValueAsString())) {
                            return new OperationResponse(ResErrorCode.INVALID_BACKUP_FILE);
                        }
                        continue;
                    }

                    // After the header, each field name selects a reader. List-type sections are
                    // handed the parser positioned on their opening array token.
                    switch (fieldName) {
                        case "controllerInfo":
                            // The value is read only to advance the parser past it.
                            ControllerInfo info = parser.readValueAs(ControllerInfo.class);
                            break;
                        case "userAccount":
                            UserAccountSetting userAccountSetting = parser.readValueAs(UserAccountSetting.class);
                            importUserAccount(userAccountSetting, siteNew);
                            break;
                        case "ssh":
                            SshSetting ssh = parser.readValueAs(SshSetting.class);
                            importSsh(ssh, siteNew);
                            break;
                        case "managementVlan":
                            ManagementVlanSetting managementVlan = parser.readValueAs(ManagementVlanSetting.class);
                            importManagementVlan(managementVlan, siteNew);
                            break;
                        case "qos":
                            QosSetting qos = parser.readValueAs(QosSetting.class);
                            importQos(qos, siteNew);
                            break;
                        case "portalList":
                            importPortals(parser, siteNew);
                            break;
                        case "globalEnable":
                            GlobalEnable globalEnable = parser.readValueAs(GlobalEnable.class);
                            importGlobalEnable(globalEnable, siteNew);
                            break;
                        case "wireless":
                            Wireless wireless = parser.readValueAs(Wireless.class);
                            importWireless(wireless, siteNew);
                            break;
                        case "log":
                            LogSetting log = parser.readValueAs(LogSetting.class);
                            importLogSetting(log, siteNew);
                            break;
                        case "bandSteering":
                            BandSteering bandSteering = parser.readValueAs(BandSteering.class);
                            importBandSteering(bandSteering, siteNew);
                            break;
                        case "mesh":
                            MeshSetting meshSetting = parser.readValueAs(MeshSetting.class);
                            importMeshSetting(meshSetting, siteNew);
                            break;
                        case "roaming":
                            RoamingSetting roamingSetting = parser.readValueAs(RoamingSetting.class);
                            importRoamingSetting(roamingSetting, siteNew);
                            break;
                        case "accessSubnetGroups":
                            importAccessSubnetGroups(parser, siteNew);
                            break;
                        case "wlanGroup":
                            importWlanGroups(parser, siteNew);
                            break;
                        case "fap":
                            importFreeAuthentications(parser, siteNew);
                            break;
                        case "station":
                            importStations(parser, siteNew);
                            break;
                        case "profile":
                            importProfiles(parser, siteNew);
                            break;
                        case "ssid":
                            importSsids(parser, siteNew);
                            break;
                        case "apList":
                            // If any MAC in the list belongs to an adopted AP in any site, the
                            // import stops with AP_ALREADY_ADOPTED, and importSite then deletes
                            // the new site.
                            if (hasRepeatedAp(parser)) {
                                return new OperationResponse(ResErrorCode.AP_ALREADY_ADOPTED);
                            }
                            break;
                        case "schedule":
                            importSchedules(parser, siteNew);
                            break;
                        case "apData":
                            importApData(parser, siteNew);
                            break;
                        case "portalPictrue":
                            importPortalPictures(parser, siteNew);
                            break;
                        case "localUser":
                            importLocalUsers(parser, siteNew);
                            break;
                        case "voucher":
                            importVouchers(parser, siteNew);
                            break;
                        case "mapData":
                            importMapData(parser, siteNew);
                            break;
                        default:
                            // Unknown fields are read as a generic object so the parser moves past
                            // their whole value before continuing.
                            parser.readValueAs(Object.class);
                            logger.error("Unknown json field {}", fieldName);
                    }
                }
            }
        } catch (Exception e) {
            logger.warn(e.toString(), e);
            return new OperationResponse(ResErrorCode.IMPORT_SITE_FAILED);
        }
        // add the default map for the site when it has no map.
        checkSiteMap(siteNew);
        return CommonResponses.SUCCESS;
    }

    /**
     * Deletes every AP document whose status is 2, with no site filter. For each one it also
     * removes the AP from ApCache and from realtime status.
     */
    private void deletePendingAps() {
        logger.debug("deletePendingAps...");
        Query query = new Query();
        query.addCriteria(Criteria.where("status").is(2));
        List<Ap> apList = mongoTemplate.find(query, Ap.class);
        if (!CollectionUtils.isEmpty(apList)) {
            for (Ap ap : apList) {
                ApCache.remove(ap.getMac());

                if (RealtimeStatusUtil.contains(ap.getMac())) {
                    RealtimeStatusUtil.remove(ap.getMac());
                }

                // A wirelessly linked AP with a parent MAC in its mesh configuration is first
                // disconnected through apService, then deleted.
                if (ap.getWirelessLinked() && ap.getMeshConf() != null
                        && !StringUtil.isEmpty(ap.getMeshConf().getParentApMac())) {
                    apService.disconnectChildAp(ap.getMac(), false);
                }
                apRepo.delete(ap);
            }
        }
    }

    /**
     * Reads the apList array up to its END_ARRAY token and reports true as soon as one MAC matches
     * an adopted AP in any site. Empty entries are ignored, and an empty array returns false.
     */
    private boolean hasRepeatedAp(JsonParser parser) throws IOException {
        logger.debug("hasRepeatedAp...");
        while (!(parser.nextToken() == JsonToken.END_ARRAY)) {
            String mac = parser.readValueAs(String.class);
            if (!StringUtil.isEmpty(mac)) {
                Query query = new Query(Criteria.where("mac").is(mac).and("adopted").is(true));
                if (mongoTemplate.findOne(query, Ap.class) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The single-setting import helpers all follow this pattern. A null setting is replaced by the
     * default settings object, or by a new empty instance when no defaults are held. The id is
     * then cleared so save inserts a new document, and the site is set.
     */
    private void importUserAccount(UserAccountSetting userAccount, String site) {
        if (userAccount == null) {
            logger.error("importUserAccount null");
            userAccount = DefaultSettingsHolder.getDefaultSetting() != null ?
                    DefaultSettingsHolder.getDefaultSetting().getUserAccountSetting() : new UserAccountSetting();
        }
        userAccount.setId(null);
        userAccount.setSite(site);
        mongoTemplate.save(userAccount);
    }

    private void importSsh(SshSetting ssh, String site) {
        if (ssh == null) {
            logger.error("importSsh null");
            ssh = DefaultSettingsHolder.getDefaultSetting() != null ?
                    DefaultSettingsHolder.getDefaultSetting().getSshSetting() : new SshSetting();
        }
        ssh.setId(null);
        ssh.setSite(site);
        mongoTemplate.save(ssh);
    }

    private void importManagementVlan(ManagementVlanSetting managementVlan, String site) {
        if (managementVlan == null) {
            logger.error("managementVlan null");
            managementVlan = DefaultSettingsHolder.getDefaultSetting() != null ?
                    DefaultSettingsHolder.getDefaultSetting().getManagementVlanSetting() : new ManagementVlanSetting();
        }
        managementVlan.setId(null);
        managementVlan.setSite(site);
        mongoTemplate.save(managementVlan);
    }

    private void importQos(QosSetting qosSetting, String site) {
        if (qosSetting == null) {
            logger.error("importQos null");
            qosSetting = DefaultSettingsHolder.getDefaultSetting() != null ?
                    DefaultSettingsHolder.getDefaultSetting().getQosSetting() : new QosSetting();
        }
        qosSetting.setId(null);
        qosSetting.setSite(site);
        mongoTemplate.save(qosSetting);
    }

    /**
     * Saves each portal setting from the array as a new document in the site. Picture ids stay as
     * in the backup until importPortalPictures rewrites them.
     */
    private void importPortals(JsonParser parser, String site) throws IOException {
        // The array readers share this loop. nextToken moves onto the next element's START_OBJECT,
        // readValueAs consumes that element, and the loop stops at END_ARRAY. An empty array ends
        // it at once.
        while (!(parser.nextToken() == JsonToken.END_ARRAY)) {
            PortalSetting portalSetting = parser.readValueAs(PortalSetting.class);
            portalSetting.setId(null);
            portalSetting.setSite(site);
            mongoTemplate.save(portalSetting);
        }
    }

    private void importGlobalEnable(GlobalEnable globalEnable, String site) {
        if (globalEnable == null) {
            logger.error("importGlobalEnable null");
            globalEnable = DefaultSettingsHolder.getDefaultSetting() != null ?
                    DefaultSettingsHolder.getDefaultSetting().getGlobalEnable() : new GlobalEnable();
        }
        globalEnable.setId(null);
        globalEnable.setSite(site);
        mongoTemplate.save(globalEnable);
    }

    private void importWireless(Wireless wirelessSetting, String site) {
        if (wirelessSetting == null) {
            logger.error("importWireless null");
            wirelessSetting = DefaultSettingsHolder.getDefaultSetting() != null ?
                    DefaultSettingsHolder.getDefaultSetting().getWireless() : new Wireless();
        }
        wirelessSetting.setId(null);
        wirelessSetting.setSite(site);
        mongoTemplate.save(wirelessSetting);
    }

    private void importLogSetting(LogSetting logSetting, String site) {
        if (logSetting == null) {
            logger.error("importLogSetting null");
            logSetting = DefaultSettingsHolder.getDefaultSetting() != null ?
                    DefaultSettingsHolder.getDefaultSetting().getLogSetting() : new LogSetting();
        }
        logSetting.setId(null);
        logSetting.setSite(site);
        mongoTemplate.save(logSetting);
    }

    private void importBandSteering(BandSteering bandSteering, String site) {
        if (bandSteering == null) {
            logger.error("importBandSteering null");
            bandSteering = DefaultSettingsHolder.getDefaultSetting() != null ?
                    DefaultSettingsHolder.getDefaultSetting().getBandSteering() : new BandSteering();
        }

        bandSteering.setId(null);
        bandSteering.setSite(site);
        mongoTemplate.save(bandSteering);
    }

    private void importMeshSetting(MeshSetting meshSetting, String site) {
        if (meshSetting == null) {
            logger.error("importMeshSetting null");
            meshSetting = DefaultSettingsHolder.getDefaultSetting() != null ?
                    DefaultSettingsHolder.getDefaultSetting().getMeshSetting() : new MeshSetting();
        }
        meshSetting.setId(null);
        meshSetting.setSite(site);
        mongoTemplate.save(meshSetting);
    }

    private void importRoamingSetting(RoamingSetting roamingSetting, String site) {
        if (roamingSetting == null) {
            logger.error("importRoamingSetting null");
            roamingSetting = DefaultSettingsHolder.getDefaultSetting() != null ?
                    DefaultSettingsHolder.getDefaultSetting().getRoamingSetting() : new RoamingSetting();
        }
        roamingSetting.setId(null);
        roamingSetting.setSite(site);
        mongoTemplate.save(roamingSetting);
    }

    private void importAccessSubnetGroups(JsonParser parser, String site) throws IOException {
        List<AccessSubnetGroup> accessSubnetGroupList = new ArrayList<>();
        while (!(parser.nextToken() == JsonToken.END_ARRAY)) {
            AccessSubnetGroup group = parser.readValueAs(AccessSubnetGroup.class);
            accessSubnetGroupList.add(group);
        }
        importAccessSubnetGroupList(accessSubnetGroupList, site);
    }

    /**
     * Imported subnet groups are never marked as system defaults, and each is saved as a new
     * document.
     */
    private void importAccessSubnetGroupList(List<AccessSubnetGroup> accessSubnetGroupList, String site) {
        logger.debug("importAccessSubnetGroup");
        if (CollectionUtils.isEmpty(accessSubnetGroupList))
            return;

        for (AccessSubnetGroup group : accessSubnetGroupList) {
            group.setId(null);
            group.setSite(site);
            group.setSystemDefault(false);
            mongoTemplate.save(group);
        }
    }

    private void importWlanGroups(JsonParser parser, String site) throws IOException {
        List<WlanGroup> wlanGroups = new ArrayList<>();
        while (!(parser.nextToken() == JsonToken.END_ARRAY)) {
            WlanGroup group = parser.readValueAs(WlanGroup.class);
            wlanGroups.add(group);
        }
        importWlanGroupList(wlanGroups, site);
    }

    /**
     * Saves each WLAN group under a new random wlanId that no existing group uses. This is why
     * SSIDs and APs must later find their group by name.
     */
    private void importWlanGroupList(List<WlanGroup> wlanGroups, String site) {
        logger.debug("importWlanGroup");
        if (CollectionUtils.isEmpty(wlanGroups))
            return;

        for (WlanGroup wlanGroup : wlanGroups) {
            // The limit applies only to groups whose isDefault is exactly false. When 500 or more
            // groups exist across the controller, those groups are skipped. Groups with isDefault
            // true or null are always imported.
            if (Boolean.FALSE.equals(wlanGroup.getIsDefault())) {
                // exclude default wlan group
                if (wlanGroupRepo.count() >= 500L) {
                    logger.warn("The number of WLAN groups has reached the limit.");
                    continue;
                }
            }

            // generate a unique random wlanId
            String NewWlanId = null;
            // A new random id is drawn again until no WLAN group in the repository already has it.
            do {
                NewWlanId = RandomStringGenerator.generate();
            } while (wlanGroupRepo.findByWlanId(NewWlanId) != null);

            wlanGroup.setWlanId(NewWlanId);
            wlanGroup.setId(null);
            wlanGroup.setSite(site);
            mongoTemplate.save(wlanGroup);
        }
    }

    private void importFreeAuthentications(JsonParser parser, String site) throws IOException {
        List<FreeAuthenticationPolicy> freeAuthentications = new ArrayList<>();
        while (!(parser.nextToken() == JsonToken.END_ARRAY)) {
            FreeAuthenticationPolicy group = parser.readValueAs(FreeAuthenticationPolicy.class);
            freeAuthentications.add(group);
        }
        importFreeAuthenticationList(freeAuthentications, site);
    }

    /**
     * Each policy receives the next number of the "freeAuthenticationPolicy" sequence as idInt,
     * then is saved as a new document.
     */
    private void importFreeAuthenticationList(List<FreeAuthenticationPolicy> freeAuthentications, String site) {
        logger.debug("importFreeAuthentication");
        if (CollectionUtils.isEmpty(freeAuthentications))
            return;

        for (FreeAuthenticationPolicy freeAuthentication : freeAuthentications) {
            freeAuthentication.setIdInt(mongoSequenceRepo.getSequenceStartNumber(
                    "freeAuthenticationPolicy"));
            freeAuthentication.setId(null);
            freeAuthentication.setSite(site);
            mongoTemplate.save(freeAuthentication);
        }
    }

    private void importStations(JsonParser parser, String site) throws IOException {
        List<StationMacList> stationMacLists = new ArrayList<>();
        while (!(parser.nextToken() == JsonToken.END_ARRAY)) {
            StationMacList stationMacList = parser.readValueAs(StationMacList.class);
            stationMacLists.add(stationMacList);
        }
        importStationList(stationMacLists, site);
    }

    /**
     * Each MAC list gets a new id from the "stationmaclist" sequence. Each of its addresses is
     * saved separately with a new id from the "macAddress" sequence and a filterId pointing at
     * that list id. The list then keeps the saved addresses.
     */
    private void importStationList(List<StationMacList> stationMacLists, String site) {
        logger.debug("importStation");
        if (CollectionUtils.isEmpty(stationMacLists))
            return;

        for (StationMacList oneStation : stationMacLists) {
            oneStation.setName(oneStation.getName());
            Integer integer = mongoSequenceRepo.getSequenceStartNumber("stationmaclist");
            oneStation.setId(integer);
            oneStation.setSite(site);

            List<MacAddress> addresses = oneStation.getAddresseList();
            List<MacAddress> saveresult = new ArrayList<>();
            if (!CollectionUtils.isEmpty(addresses)) {
                for (MacAddress mac : addresses) {
                    Integer id = mongoSequenceRepo.getSequenceStartNumber("macAddress");
                    mac.setId(id);
                    mac.setFilterId(integer);
                    mac.setSite(site);
                    MacAddress afterSaveAddress = macAddressRepo.save(mac);
                    saveresult.add(afterSaveAddress);
                }
            }
            oneStation.setAddresseList(saveresult);
            mongoTemplate.save(oneStation);
        }
    }

    private void importProfiles(JsonParser parser, String site) throws IOException {
        List<Profile> profiles = new ArrayList<>();
        while (!(parser.nextToken() == JsonToken.END_ARRAY)) {
            Profile profile = parser.readValueAs(Profile.class);
            profiles.add(profile);
        }
        importProfileList(profiles, site);
    }

    /**
     * Mirrors the MAC-list import. Each profile takes a "profile" sequence id, and each of its
     * time entries is saved with a "profileTime" sequence id and profileId set to the new profile
     * id.
     */
    private void importProfileList(List<Profile> profiles, String site) {
        logger.debug("importProfile");
        if (CollectionUtils.isEmpty(profiles))
            return;

        for (Profile oneProfile : profiles) {
            Integer integer = mongoSequenceRepo.getSequenceStartNumber("profile");
            oneProfile.setId(integer);
            oneProfile.setSite(site);

            List<ProfileTime> times = oneProfile.getTimeList();
            List<ProfileTime> savetimes = new ArrayList<>();
            if (!CollectionUtils.isEmpty(times)) {
                for (ProfileTime time : times) {
                    Integer id = mongoSequenceRepo.getSequenceStartNumber("profileTime");
                    time.setId(id);
                    time.setProfileId(integer);
                    time.setSite(site);
                    ProfileTime afterSaveTime = profileTimeRepo.save(time);
                    savetimes.add(afterSaveTime);
                }
            }
            oneProfile.setTimeList(savetimes);
            mongoTemplate.save(oneProfile);
        }
    }

    private void importSsids(JsonParser parser, String site) throws IOException {
        List<Ssid> ssids = new ArrayList<>();
        while (!(parser.nextToken() == JsonToken.END_ARRAY)) {
            Ssid one = parser.readValueAs(Ssid.class);
            ssids.add(one);
        }
        importSsidList(ssids, site);
    }

    /**
     * Saves each SSID into the site, resolving by name against records already imported into this
     * site. It skips SSIDs with no wlanName and SSIDs whose WLAN group is absent from the site.
     */
    private void importSsidList(List<Ssid> ssids, String site) {
        logger.debug("importSsid");
        if (CollectionUtils.isEmpty(ssids))
            return;

        for (Ssid ssid : ssids) {
            if (StringUtil.isEmpty(ssid.getWlanName())) {
                continue;
            }
            WlanGroup group = wlanGroupRepo.findBySiteAndName(site, ssid.getWlanName());
            if (null == group) {
                logger.warn("Failed to find wlanGroup {} for ssid {} in site {}"
                        , ssid.getWlanName(), ssid.getName(), site);
                continue;
            }

            ssid.setId(null);
            ssid.setSite(site);
            ssid.setIdInt(mongoSequenceRepo.getSequenceStartNumber("Ssid"));
            ssid.setWlanId(group.getWlanId());

            // filterName and schedulerName, when present, are looked up in the site. If a name is
            // not found, the matching id is cleared and the SSID is still saved.
            if (null != ssid.getFilterName()) {
                StationMacList newStationList = stationMacListRepo.findByNameAndSite(ssid.getFilterName(), site);
                if (null != newStationList) {
                    ssid.setMacFilterId(newStationList.getId());
                } else {
                    ssid.setMacFilterId(null);
                    logger.warn("Failed to find StationMacList {} for ssid {} in site {}"
                            , ssid.getFilterName(), ssid.getName(), site);
                }
            }

            if (null != ssid.getSchedulerName()) {
                Profile newProfile = profileRepo.findByNameAndSite(ssid.getSchedulerName(), site);
                if (null != newProfile) {
                    ssid.setSchedulerId(newProfile.getId());
                } else {
                    ssid.setSchedulerId(null);
                    logger.warn("Failed to find Profile {} for ssid {} in site {}"
                            , ssid.getSchedulerName(), ssid.getName(), site);
                }
            }

            // An enabled access control whose rule name has no subnet group in the site falls back
            // to rule "None" with access control off.
            if (ssid.getAccessControl() != null && ssid.getAccessControl()) {
                AccessSubnetGroup newGroup2 = subnetRepo.findByGroupNameAndSite(ssid.getAccessControlRuleName(), site);
                if (null != newGroup2) {
                    ssid.setAccessControlRule(newGroup2.getId());
                } else {
                    logger.warn("Failed to find AccessSubnetGroup {} for ssid {}, set accessControl false"
                            , ssid.getAccessControlRuleName(), ssid.getName());
                    ssid.setAccessControlRule("None");
                    ssid.setAccessControlRuleName("None");
                    ssid.setAccessControl(false);
                }
            }

            // The portal id from the backup is always dropped. It is set again only if a portal
            // with the SSID's portalName exists in the site.
            ssid.setPortalId(null);
            if (!StringUtil.isEmpty(ssid.getPortalName())) {
                PortalSetting newSetting = portalSettingRepo.findByKeyAndSiteAndPortalName(
                        "portal", site, ssid.getPortalName());
                if (null != newSetting) {
                    ssid.setPortalId(newSetting.getId());
                }
            }
            ssidRepo.save(ssid);
        }
    }

    /**
     * Reads each schedule as a plain map to branch on scheduleType, then converts it to the
     * concrete class. Types other than Reboot and LogEmail are logged and skipped. A missing
     * scheduleType makes the switch throw, which fails the import.
     */
    private void importSchedules(JsonParser parser, String site) throws IOException {
        while (!(parser.nextToken() == JsonToken.END_ARRAY)) {
            java.util.Map map = parser.readValueAs(java.util.Map.class);
            String scheduleType = (String) map.get("scheduleType");
            switch (scheduleType) {
                case "Reboot":
                    RebootSchedule rebootSchedule = JsonUtils.convertValue(map, RebootSchedule.class);
                    rebootSchedule.setScheduleId(null);
                    rebootSchedule.setSite(site);
                    if (null != rebootSchedule) {
                        // The thread's site is set to the target site before addSchedule, as in
                        // copySchedule, and the cleared scheduleId makes the schedule a new one.
                        SiteHolder.setThreadSite(site);
                        scheduleService.addSchedule(rebootSchedule);
                    }
                    break;
                case "LogEmail":
                    LogEmailSchedule logEmailSchedule = (LogEmailSchedule) JsonUtils.convertValue(map, LogEmailSchedule.class);
                    logEmailSchedule.setScheduleId(null);
                    logEmailSchedule.setSite(site);
                    if (null != logEmailSchedule) {
                        SiteHolder.setThreadSite(site);
                        scheduleService.addSchedule(logEmailSchedule);
                    }
                    break;
                default:
                    logger.warn("Restoring schedule, unknown type {}", scheduleType);
            }
        }
    }

    /**
     * Collects vouchers and saves them in one batch. A voucher is skipped while 50000 or more are
     * stored, or when its code already exists in any site.
     */
    private void importVouchers(JsonParser parser, String site) throws IOException {
        List<Voucher> voucherList = new ArrayList<>();
        while (!(parser.nextToken() == JsonToken.END_ARRAY)) {
            Voucher voucher = parser.readValueAs(Voucher.class);
            if (voucherRepo.count() >= 50000L)
                continue;

            if (voucherRepo.findByCode(voucher.getCode()) != null)
                continue;

            voucher.setCode(voucher.getCode());
            voucher.setSite(site);
            voucher.setId(null);
            voucherList.add(voucher);
        }

        voucherRepo.save(voucherList);
    }

    /**
     * Collects local users and saves them in one batch. A user is skipped while 50000 or more
     * local users are stored.
     */
    private void importLocalUsers(JsonParser parser, String site) throws IOException {
        List<LocalUser> localUserList = new ArrayList<>();
        while (!(parser.nextToken() == JsonToken.END_ARRAY)) {
            LocalUser localUser = parser.readValueAs(LocalUser.class);
            if (localUserRepo.count() >= 50000L) {
                continue;
            }
            localUser.setId(null);
            localUser.setSite(site);
            localUserList.add(localUser);
        }

        localUserRepo.save(localUserList);
    }

    /**
     * Handles each apData element. The "ap" field decides, through importAp, whether the element's
     * statMeshInfo, apComponent and apChannel are saved. Those fields are always read, so the
     * parser advances even when they are dropped.
     */
    private void importApData(JsonParser parser, String site) throws IOException {
        logger.debug("importApData");
        while (!(parser.nextToken() == JsonToken.END_ARRAY)) {
            boolean shouldImportInfo = false;
            JsonToken jsonToken;
            // shouldImportInfo is reset for each element. Its sub-records are kept only if "ap"
            // came earlier in the same object, as backupApConfig writes it.
            while ((jsonToken = parser.nextToken()) != JsonToken.END_OBJECT) {
                if (JsonToken.FIELD_NAME.equals(jsonToken)) {
                    String fieldName = parser.getCurrentName();
                    parser.nextToken();
                    switch (fieldName) {
                        case "ap":
                            shouldImportInfo = importAp(parser, site);
                            break;
                        case "statMeshInfo":
                            StatMeshInfo statMeshInfo = parser.readValueAs(StatMeshInfo.class);
                            if (shouldImportInfo) {
                                statMeshInfo.setId(null);
                                // An existing document for the same MAC gives its id to the
                                // imported one, so save replaces that document. Otherwise a new
                                // document is inserted.
                                StatMeshInfo statMeshInfo1 = mongoTemplate.findOne(new Query(Criteria.where("apMac").is(statMeshInfo.getMac())), StatMeshInfo.class);
                                if (statMeshInfo1 != null) {
                                    statMeshInfo.setId(statMeshInfo1.getId());
                                }
                                mongoTemplate.save(statMeshInfo);
                            }
                            break;
                        case "apComponent":
                            ApComponent apComponent = parser.readValueAs(ApComponent.class);
                            if (shouldImportInfo) {
                                apComponent.setId(null);
                                ApComponent apComponent1 = mongoTemplate.findOne(new Query(Criteria.where("mac").is(apComponent.getMac())), ApComponent.class);
                                if (apComponent1 != null) {
                                    apComponent.setId(apComponent1.getId());
                                }
                                mongoTemplate.save(apComponent);
                            }
                            break;
                        case "apChannel":
                            ApChannel apChannel = parser.readValueAs(ApChannel.class);
                            if (shouldImportInfo) {
                                apChannel.setId(null);
                                ApChannel apChannel1 = mongoTemplate.findOne(new Query(Criteria.where("mac").is(apChannel.getMac())), ApChannel.class);
                                if (apChannel1 != null) {
                                    apChannel.setId(apChannel1.getId());
                                }
                                mongoTemplate.save(apChannel);
                            }
                            break;
                        default:
                            parser.readValueAs(Object.class);
                            logger.error("Unknown json field {}", fieldName);
                    }
                }
            }
        }
    }

    /**
     * Saves one AP into the site. It returns true only when the AP was saved; a false result makes
     * importApData drop the AP's mesh, component and channel records.
     */
    private boolean importAp(JsonParser parser, String site) throws IOException {
        logger.debug("importAp...");
        Ap oneAp = parser.readValueAs(Ap.class);
        if (null == oneAp || StringUtil.isEmpty(oneAp.getWlanName())) {
            logger.warn("wlanName is null");
            return false;
        }

        // An existing AP with the same MAC is replaced only if its status is 2 and its adoptStatus
        // is not 1. In every other case this backup entry is skipped.
        Ap originAp = apRepo.findByMac(oneAp.getMac());
        if (originAp != null) {
            // only a pending ap that is not being adopted can be replaced
            if (originAp.getStatus().intValue() != 2
                    || originAp.getAdoptStatus() == 1) {
                logger.warn("three is already adopting ap {} , so it won't import", oneAp.getMac());
                return false;
            }
            apRepo.delete(originAp);
        }

        // Outside the software controller, the import stops adding APs once 100 AP documents exist
        // across the controller.
        if (!CommonUtils.isSoftwareController() && apRepo.count() >= 100L) {
            return false;
        }

        // The WLAN group, and the scheduler profile when one is named, must exist in the site
        // under the same name. Otherwise the AP is not imported.
        WlanGroup groupName = wlanGroupRepo.findBySiteAndName(site, oneAp.getWlanName());
        if (groupName == null) {
            logger.warn("WlanGroup {} not exist in site-siteName {}", oneAp.getWlanName(), site);
            return false;
        }

        oneAp.setWlanId(groupName.getWlanId());
        if (!StringUtil.isEmpty(oneAp.getSchedulerName())) {
            Profile profile = profileRepo.findByNameAndSite(oneAp.getSchedulerName(), site);
            if (null == profile) {
                logger.debug("Profile {} not exist in site {}", oneAp.getSchedulerName(), site);
                return false;
            }
            oneAp.setSchedulerId(profile.getId());
        }

        // Each SSID override's index is set to the idInt of the group's SSID with the same name as
        // the override's global SSID. If the new group has no SSIDs, all overrides are dropped.
        if (!CollectionUtils.isEmpty(oneAp.getSsidOverrides())) {
            List<Ssid> findByWlanId = ssidRepo.findByWlanId(oneAp.getWlanId());
            if (!CollectionUtils.isEmpty(findByWlanId)) {
                for (SsidOverride override : oneAp.getSsidOverrides()) {
                    String globalSsid = override.getGlobalSsid();
                    for (Ssid ssid : findByWlanId) {
                        if (ssid.getName().equals(globalSsid)) {
                            override.setIndex(ssid.getIdInt());
                        }
                    }
                }
            } else {
                oneAp.setSsidOverrides(null);
            }
        }

        // Runtime state from the backup is reset: the id is cleared, status and counters are
        // zeroed, lastSeen becomes 0, realtime status starts at init, and any migration mark is
        // removed.
        oneAp.setId(null);
        oneAp.setStatus(0);
        oneAp.setRealtimeStatus(RealtimeStatus.init.ordinal());
        oneAp.setSite(site);
        oneAp.setLastSeen(0L);
        oneAp.setClientNum(0);
        oneAp.setClientNum2g(0);
        oneAp.setClientNum5g(0);
        oneAp.setDownload(0L);
        oneAp.setUpload(0L);
        oneAp.setTx(0L);
        oneAp.setRx(0L);
        oneAp.setTx2g(0L);
        oneAp.setTx5g(0L);
        oneAp.setMigrate(null);
        apRepo.save(oneAp);
        return true;
    }

    /**
     * Restores each picture from portalPictrue into GridFS and points its portal setting at the
     * new file id. The portal must already exist in the site from portalList.
     */
    private void importPortalPictures(JsonParser parser, String site) throws IOException {
        logger.debug("importPortalPicture...");
        while (!(parser.nextToken() == JsonToken.END_ARRAY)) {
            String originFileId = null, fileData = null;
            String portalName = null;
            String pictureType = null;
            JsonToken jsonToken;
            // Field order within each picture object does not matter. All four values are
            // collected before any is used.
            while ((jsonToken = parser.nextToken()) != JsonToken.END_OBJECT) {
                if (JsonToken.FIELD_NAME.equals(jsonToken)) {
                    String fieldName = parser.getCurrentName();
                    parser.nextToken();
                    switch (fieldName) {
                        case "portalName":
                            portalName = parser.getValueAsString();
                            break;
                        case "type":
                            pictureType = parser.getValueAsString();
                            break;
                        case "fileId":
                            originFileId = parser.getValueAsString();
                            break;
                        case "fileData":
                            fileData = parser.getValueAsString();
                            break;
                        default:
                            logger.warn("Restoring picture file, unrecognized filed {}", parser.getCurrentName());
                    }
                }
            }

            PortalSetting portalSetting = portalSettingRepo.findByKeyAndSiteAndPortalName("portal", site, portalName);
            if (null == portalSetting)
                continue;

            // When GridFS has reached its size limit, the portal's reference to this picture is
            // removed rather than left pointing at a file that does not exist.
            if (!StringUtil.isEmpty(originFileId) && portalWebUIElementService.checkGridFsReachMaxSize()) {
                invalidatePortalFileId(portalSetting, pictureType, originFileId);
                continue;
            }
            // A failed save also removes the reference. Otherwise a PortalWebUIPicture record is
            // created and the portal field is switched to the new id.
            String newFieldId = portalWebUIElementService.savePictureBase64FileToGridfs(fileData);
            if (StringUtil.isEmpty(newFieldId)) {
                invalidatePortalFileId(portalSetting, pictureType, originFileId);
                continue;
            }

            PortalWebUIPicture pic = new PortalWebUIPicture();
            pic.setId(null);
            pic.setFileId(newFieldId);

            pic.setTemp(false);
            pic.setExpiredTime(System.currentTimeMillis());
            portalWebUIPictureRepo.save(pic);
            updatePortalFileId(portalSetting, pictureType, newFieldId, originFileId);
        }
    }

    /**
     * Sets the logo or background id to the new file id. For an ad, it replaces the first list
     * entry equal to the backup's id. For example, ads [f1, f2] with f2 restored as g9 become [f1,
     * g9]. The setting is saved in all cases.
     */
    private void updatePortalFileId(PortalSetting portalSetting, String pictureType, String fileId, String orgiFileId) {
        logger.debug("updatePortalFileId...");
        if ("logo".equals(pictureType)) {
            portalSetting.setLogoPictureId(fileId);
        } else if ("background".equals(pictureType)) {
            portalSetting.setBackgroundPictureId(fileId);
        } else if ("ad".equals(pictureType)) {
            if (!CollectionUtils.isEmpty(portalSetting.getAdPictureIdList())) {
                for (int i = 0; i < portalSetting.getAdPictureIdList().size(); i++) {
                    if (orgiFileId.equals(portalSetting.getAdPictureIdList().get(i))) {
                        portalSetting.getAdPictureIdList().set(i, fileId);
                        break;
                    }
                }
            }
        }
        portalSettingRepo.save(portalSetting);
    }

    /**
     * Clears the logo or background id, or removes the first ad entry equal to the backup's id.
     * When no ads remain, the list is set to null and ads are disabled. The setting is saved in
     * all cases.
     */
    private void invalidatePortalFileId(PortalSetting portalSetting, String pictureType, String orgiFileId) {
        logger.debug("invalidPortalFileId...");
        if ("logo".equals(pictureType)) {
            portalSetting.setLogoPictureId(null);
        } else if ("background".equals(pictureType)) {
            portalSetting.setBackgroundPictureId(null);
        } else if ("ad".equals(pictureType)) {
            if (!CollectionUtils.isEmpty(portalSetting.getAdPictureIdList())) {
                for (String oneId : portalSetting.getAdPictureIdList()) {
                    if (StringUtil.isEmpty(oneId))
                        continue;
                    if (orgiFileId.equals(oneId)) {
                        portalSetting.getAdPictureIdList().remove(oneId);
                        break;
                    }
                }

            }
            if (CollectionUtils.isEmpty(portalSetting.getAdPictureIdList())) {
                portalSetting.setAdPictureIdList(null);
                portalSetting.setAdEnable(false);
            }
        }
        portalSettingRepo.save(portalSetting);
    }

    /**
     * Saves each map of mapData into the site, restoring its image first. It then rewrites the map
     * ids on the site's adopted APs from the backup's ids to the new ones.
     */
    private void importMapData(JsonParser parser, String site) throws IOException {
        logger.debug("importMapData...");
        java.util.Map<String, String> idMap = new HashMap<>();
        while (!(parser.nextToken() == JsonToken.END_ARRAY)) {
            String originFileId = null, fileData = null;
            Map oneMap = null;
            JsonToken jsonToken;
            while ((jsonToken = parser.nextToken()) != JsonToken.END_OBJECT) {
                if (JsonToken.FIELD_NAME.equals(jsonToken)) {
                    String fieldName = parser.getCurrentName();
                    parser.nextToken();
                    switch (fieldName) {
                        case "map":
                            oneMap = parser.readValueAs(Map.class);
                            break;
                        case "fileId":
                            originFileId = parser.getValueAsString();
                            break;
                        case "fileData":
                            fileData = parser.getValueAsString();
                            break;
                        default:
                            logger.warn("Restoring picture file, unrecognized filed {}", parser.getCurrentName());
                    }
                }
            }

            // save file data;
            String newFieldId = null;
            // A map with an image is skipped entirely, and not saved, when GridFS is full or the
            // image cannot be saved. Maps without an image are always saved.
            if (!StringUtil.isEmpty(originFileId)) {
                if (portalWebUIElementService.checkGridFsReachMaxSize()) {
                    continue;
                }
                newFieldId = portalWebUIElementService.savePictureBase64FileToGridfs(fileData);
                if (StringUtil.isEmpty(newFieldId)) {
                    continue;
                }
                oneMap.setFileId(newFieldId);
            }

            // save map data;
            String originId = String.valueOf(oneMap.getId());
            oneMap.setId(null);
            oneMap.setSite(site);
            Map savedMap = mapRepo.save(oneMap);
            if (!StringUtil.isEmpty(originId) && savedMap != null && !StringUtil.isEmpty(savedMap.getId())) {
                idMap.put(originId, savedMap.getId());
            }
        }
        logger.debug(idMap.toString());
        // Find all adopteap which has map mark. If the old map id disappeared, reset the mark
        List<Ap> apList = apRepo.findBySiteAndAdopted(site, true);
        if (!CollectionUtils.isEmpty(apList)) {
            for (Ap ap : apList) {
                if (ap.getLocation() != null && !StringUtil.isEmpty(ap.getLocation().getMapId())) {
                    if (idMap.containsKey(ap.getLocation().getMapId())) {
                        // Old mapid had mapped to a new mapid
                        ap.getLocation().setMapId(idMap.get(ap.getLocation().getMapId()));
                    } else {
                        ap.getLocation().setLocated(false);
                        ap.getLocation().setMapId(null);
                        ap.getLocation().setLocked(false);
                    }
                    apRepo.save(ap);
                }
            }
        }
    }

    /**
     * Adds a default map when the site has none. On controllers other than the software
     * controller, it also makes sure one map is selected and that no adopted AP points at a map id
     * that no longer exists.
     */
    private void checkSiteMap(String site) {
        logger.debug("checkSiteMap");
        if (mapRepo.countBySite(site) == 0) {
            mapService.addDefaultMap(site);
        }

        if (CommonUtils.isSoftwareController()) {
            return;
        }

        // When no map is selected, the first map returned for the site becomes the selected one.
        if (mapRepo.countByIsSelectedAndSite(true, site) == 0) {
            // A site may have multiple maps, but only one map can be selected.
            List<Map> mapList = mapRepo.findBySite(site);
            if (!CollectionUtils.isEmpty(mapList)) {
                Map oneMap = mapList.get(0);
                oneMap.setSelected(true);
                mapRepo.save(oneMap);
            }
        }

        // Old map id may not exist but the adopted ap which has the mark of map is still there, so reset these aps
        List<Ap> apList = apRepo.findBySiteAndAdopted(site, true);
        if (!CollectionUtils.isEmpty(apList)) {
            for (Ap ap : apList) {
                if (ap.getLocation() != null && !StringUtil.isEmpty(ap.getLocation().getMapId())) {
                    if (mapRepo.findById(ap.getLocation().getMapId()) == null) {
                        ap.getLocation().setLocated(false);
                        ap.getLocation().setMapId(null);
                        ap.getLocation().setLocked(false);
                        apRepo.save(ap);
                    }
                }
            }
        }
    }

    /**
     * Returns a page of adopted APs for the migration view, along with the count of APs that
     * cannot migrate.
     */
    @Override
    public OperationResponse getGridApsForMigrate(ControlType controlType, JSONObject reqObj) {
        JSONObject params = reqObj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }

        QueryData queryData = JsonUtils.fromJson(params.toString(), QueryData.class);
        boolean sortDesc = false;
        // With no sort given, results sort by id ascending. "siteDesc" is sorted on the site field
        // and restored in the response, so the client sees the name it sent.
        if (StringUtil.isEmpty(queryData.getSortName())) {
            queryData.setSortName("id");
            queryData.setSortOrder("asc");
        } else if (queryData.getSortName().equals("siteDesc")) {
            queryData.setSortName("site");
            sortDesc = true;
        }

        Grid grid = new Grid(queryData);

        grid.initSearch(queryData.getSearchKey(), new String[]{"name", "model"});
        grid.initFilters("adopted", true, QueryFilter.FilterType.eq);

        // A status other than "all" is translated by CommonResponses.parseApStatus into the
        // numeric status used in the filter.
        String status = (String) queryData.getFilters().get("status");
        if (status != null && !status.equalsIgnoreCase("all")) {
            int apStatus = CommonResponses.parseApStatus(status);
            grid.initFilters("status", apStatus, QueryFilter.FilterType.eq);
        }

        String site = null;
        // A scope of "controller" adds no site filter and so lists APs of all sites. Any other
        // scope restricts the list to that site.
        if (queryData.getFilters() != null && queryData.getFilters().get("scope") != null) {
            site = (String) queryData.getFilters().get("scope");
            if (!"controller".equals(site)) {
                grid.initFilters("site", site, QueryFilter.FilterType.eq);
            }
        }

        if (queryData.getFilters() != null && queryData.getFilters().get("migrateUrl") != null) {
            grid.initFilters("migrate.migrateUrl", (String) queryData.getFilters().get("migrateUrl"), QueryFilter.FilterType.eq);
        }

        String migrateId = null;
        if (queryData.getFilters() != null && queryData.getFilters().get("migrateId") != null) {
            migrateId = (String) queryData.getFilters().get("migrateId");
        }

        // Without a migrateId, the grid lists only APs that have no migrate field. With one, it
        // lists the APs of that migration batch.
        if (StringUtil.isEmpty(migrateId)) {
            grid.initFilters("migrate", false, QueryFilter.FilterType.exists);
        } else {
            grid.initFilters("migrate.migrateId", migrateId, QueryFilter.FilterType.eq);
        }

        long total = apService.count(grid);
        grid.setTotalRows(total);
        List<Ap> apList = this.apService.getList(grid);
        long incapableNum = 0;
        // incapableNum is computed only when listing APs that are not yet migrating, and is 0
        // otherwise.
        if (StringUtil.isEmpty(migrateId)) {
            incapableNum = apRepo.getIncapableNum(site, queryData.getSearchKey());
        }

        List<ApInfo> apInfoList = buildApInfoList(apList, site);

        Grid gridResponse = new Grid(queryData);
        gridResponse.setTotalRows(total);
        gridResponse.setData(apInfoList);
        if (sortDesc) {
            gridResponse.getQueryData().setSortName("siteDesc");
        }

        java.util.Map<String, Object> info = new HashMap<>();
        info.put("grid", gridResponse);
        info.put("incapableNum", incapableNum);
        return new OperationResponse(ResErrorCode.SUCCESS, info);
    }

    /**
     * Converts APs to ApInfo and sets siteDesc to the site display name. For a single-site scope
     * the name is looked up once; for "controller" it is looked up per AP from the AP's own site.
     * A null list returns null.
     */
    private List<ApInfo> buildApInfoList(List<Ap> apList, String sitename){
        List<ApInfo> apInfoList = null;
        if (apList != null) {
            apInfoList = new ArrayList<>();
            String scopeName = null;
            if (!StringUtil.isEmpty(sitename) && !"controller".equals(sitename)) {
                // sitename is set and not controller, view aps in a site
                Site curSite = siteRepo.findBySiteName(sitename);
                if (curSite != null)
                    scopeName = curSite.getName();
            }
            ApInfo one = null;
            for (Ap ap : apList) {
                one = ApInfo.convertFromAp(ap, null);
                if (!StringUtil.isEmpty(sitename) && "controller".equals(sitename)) {
                    Site site1 = siteRepo.findBySiteName(ap.getSite());
                    if (site1 != null) {
                        scopeName = site1.getName();
                    }
                }
                one.setSiteDesc(scopeName);
                apInfoList.add(one);
            }
        }

        return apInfoList;
    }


    /**
     * Marks the selected APs for migration to params.migrateUrl and starts a background
     * MigrateApTask for them. It returns the URL and the new migrateId without waiting for the
     * task.
     */
    @Override
    public OperationResponse batchMigrateAp(ControlType controlType, JSONObject req) {
        JSONObject params = req.optJSONObject("params");

        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }

        String site = params.optString("scope");
        String migrateUrl = params.optString("migrateUrl");
        String searchKey = params.optString("searchKey");

        if (StringUtil.isEmpty(migrateUrl) || StringUtil.isEmpty(site)) {
            return CommonResponses.INVALID_PARAMS;
        }

        String selectType = params.optString("selectType");
        // Unlike optString, getString throws a JSONException when apList is absent, so the key
        // must be sent even when selectType is "all".
        String apMacs = params.getString("apList");
        if (!"all".equals(selectType) && StringUtil.isEmpty(apMacs)) {
            return CommonResponses.INVALID_PARAMS;
        }
        String siteName = "";
        // For the "controller" scope siteName stays empty. Any other scope must name an existing
        // site, whose display name is passed to the task.
        if ("controller".equals(site)) {
        }else{
            Site siteinstance = siteRepo.findBySiteName(site);
            if ( siteinstance == null){
                return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }

            siteName = siteinstance.getName();
        }


        // The MAC list is comma-separated. For example, "aa,bb" becomes two entries, while an
        // empty string becomes one empty entry.
        String[] apMacArr = apMacs.split(",");
        String migrateId = apRepo.migrateAps(site, selectType, apMacArr, searchKey, migrateUrl);

        logger.info("migrateUrl {} migrateId {}", migrateUrl, migrateId);
        String cloudId = CloudUserLogUtil.getCloudId();
        // The pool has one thread and a queue of one. It runs only this task, and shutdown lets
        // the task finish while refusing new work.
        ExecutorService executorService = new ThreadPoolExecutor(1, 1, 0,
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(1));

        executorService.execute(new MigrateApTask(this, site, migrateId, searchKey, migrateUrl, siteName, cloudId));

        executorService.shutdown();

        JSONObject rsp = new JSONObject();
        rsp.put("migrateUrl", migrateUrl);
        rsp.put("migrateId", migrateId);

        return new OperationResponse(ResErrorCode.SUCCESS, rsp);
    }

    /**
     * Sends the migration URL as the controller address to each AP. It works by mesh hop level
     * from 3 down to 0, so deeper APs get the message before the APs they connect through.
     */
    private void sendMigrateUrlByHop(List<String> aps, String migrateUrl) {
        logger.debug("sendMigrateUrlByHop");
        if (!CollectionUtils.isEmpty(aps)) {
            java.util.Map<Integer, Set<String>> all = statMeshService.getHopMap(aps);
            if (all != null) {
                logger.debug("all: " + all.toString());
                // Send from the deepest hop up to the root aps
                for (int i = 3; i >= 0; i--) {
                    Set<String> now = all.get(i);
                    if (CollectionUtils.isEmpty(now))
                        continue;

                    logger.debug("now: " + now.toString());
                    for (String acMac : now) {
                        com.elranex.eap.domain.eapsetting.ControllerInfo data = new com.elranex.eap.domain.eapsetting.ControllerInfo();
                        data.setIp(migrateUrl);

                        EapConfigBody eapConfigBody = new EapConfigBody();
                        eapConfigBody.setControllerInfo(data);
                        int sequenceId = 65545;
                        eapConfigBody.setSequenceId(sequenceId);
                        SettingVersion version = versionService.getSettingVersion(acMac);
                        if (version != null) {
                            eapConfigBody.setConfigVersion(version.getBase());
                        }
                        logger.debug("send migrateUrl to {}", acMac);

                        // The AP's setting version is refreshed after the current base is put into
                        // the body and before the event is published.
                        versionService.refreshVersion(acMac);
                        PublishEvent.publishEvent(EventType.EVENT_SETTING, EapConfigBody.class, eapConfigBody, acMac);
                    }
                    // A three-second pause follows each non-empty level except level 0. For
                    // example, with APs only at hops 3 and 0, there is one pause, because empty
                    // levels are skipped before reaching the pause. An interrupt is logged and
                    // sending continues.
                    if (i > 0) {
                        try {
                            Thread.sleep(3000L);
                        } catch (InterruptedException e) {
                            logger.warn(e.toString(), e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Forgets the APs of a migration that can still be cancelled, selected by scope, selectType,
     * MAC list, searchKey and migrateId. It returns SUCCESS even when none match.
     */
    @Override
    public OperationResponse forgetMigratedAp(ControlType controlType, JSONObject req) {
        JSONObject params = req.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }

        String site = params.optString("scope");
        // migrateId and apList are read with getString, which throws when either key is absent.
        String migrateId = params.getString("migrateId");

        String searchKey = params.optString("searchKey");

        if (StringUtil.isEmpty(site)) {
            return CommonResponses.INVALID_PARAMS;
        }

        String selectType = params.optString("selectType");
        String apMacs = params.getString("apList");
        if (!"all".equals(selectType) && StringUtil.isEmpty(apMacs)) {
            return CommonResponses.INVALID_PARAMS;
        }
        String[] apMacArr = apMacs.split(",");

        logger.debug("forgetMigratedAp ExecutorService scope: {} migrateId: {}", site, migrateId);

        List<Ap> aps = apRepo.getCancellableMigrateAps(site, selectType, apMacArr, searchKey, migrateId);

        if (!CollectionUtils.isEmpty(aps)) {
            List<String> sta = new ArrayList<>();
            for (Ap ap : aps) {
                sta.add(ap.getMac());
            }
            // The matching MACs are forgotten together through forgetApsByHop, with false as its
            // second argument.
            apService.forgetApsByHop(sta, false);
        }
        return CommonResponses.SUCCESS;
    }

    /**
     * Removes the migration mark from one AP given by params.apMac. It returns INVALID_PARAMS
     * unless apMac is present and is a string, and AP_NOT_EXIST when no AP has that MAC.
     */
    @Override
    public OperationResponse cancelApMigration(ControlType controlType, JSONObject obj) {
        JSONObject params = obj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }

        if (!JsonUtils.hasKey(params, "apMac")
                || !(params.get("apMac") instanceof String)) {
            return CommonResponses.INVALID_PARAMS;
        }

        String mac = params.getString("apMac");
        if (mac == null) {
            logger.warn("Set ap led status failed. apMac is null.");
            return CommonResponses.INVALID_PARAMS;
        }

        // The read and save run under the AP's own lock, so other code locking the same AP cannot
        // change it between the lookup and the save.
        synchronized (LockRegistry.getApLock(mac)) {
            Ap ap = apService.getApByMac(mac);
            if (ap == null) {
                return new OperationResponse(ResErrorCode.AP_NOT_EXIST);
            } else {
                ap.setMigrate(null);
                apRepo.save(ap);
            }
        }

        return CommonResponses.SUCCESS;
    }
}
