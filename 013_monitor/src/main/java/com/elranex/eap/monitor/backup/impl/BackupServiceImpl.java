/*
 * Writes a full controller backup as one JSON object, which is UTF-8 encoded, gzip-compressed and
 * then encrypted through CipherStreams, either to an HTTP download or to a stream the caller
 * supplies. The servlet entry point refuses to run during a site import or a restore, claims the
 * shared RestoreStatus, builds a timestamped attachment name and hands off to the stream overload.
 * That overload opens the stream chain and calls one section writer per kind of data in a fixed
 * order. Each writer appends top-level fields to the shared JsonGenerator, and RestoreStatus
 * progress advances one step after each. Large MongoDB collections are read in pages of
 * STATISTIC_PAGE_SIZE, and history sections run only for a non-negative retention, filtered by a
 * cutoff derived from it. Per-site settings are read after the thread's site is set in SiteHolder,
 * so global-setting getters that take no site argument act on that site.
 */
package com.elranex.eap.monitor.backup.impl;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elranex.eap.domain.account.User;
import com.elranex.eap.domain.cloud.ModelFw;
import com.elranex.eap.domain.data.eap.ApChannel;
import com.elranex.eap.domain.data.eap.ApComponent;
import com.elranex.eap.domain.data.log.OmadaLog;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.eap.ClientHistory;
import com.elranex.eap.domain.eap.Map;
import com.elranex.eap.domain.eap.RogueAp;
import com.elranex.eap.domain.eap.StatLifeClient;
import com.elranex.eap.domain.eap.StatRAHourly;
import com.elranex.eap.domain.eap.bean.LoadBalance;
import com.elranex.eap.domain.eap.bean.Radio;
import com.elranex.eap.domain.email.MailServer;
import com.elranex.eap.domain.globalsetting.BandSteering;
import com.elranex.eap.domain.globalsetting.GlobalEnable;
import com.elranex.eap.domain.globalsetting.HistoryRetentionSetting;
import com.elranex.eap.domain.globalsetting.LogSetting;
import com.elranex.eap.domain.globalsetting.ManagementVlanSetting;
import com.elranex.eap.domain.globalsetting.PortalSetting;
import com.elranex.eap.domain.globalsetting.Profile;
import com.elranex.eap.domain.globalsetting.QosSetting;
import com.elranex.eap.domain.globalsetting.SshSetting;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.globalsetting.StationMacList;
import com.elranex.eap.domain.globalsetting.UserAccountSetting;
import com.elranex.eap.domain.globalsetting.Wireless;
import com.elranex.eap.domain.globalsetting.WlanGroup;
import com.elranex.eap.domain.hotspot.LocalUser;
import com.elranex.eap.domain.hotspot.Operator;
import com.elranex.eap.domain.hotspot.Voucher;
import com.elranex.eap.domain.mesh.bean.CandidateParentApInfo;
import com.elranex.eap.domain.mesh.document.MeshSetting;
import com.elranex.eap.domain.mesh.document.StatMeshInfo;
import com.elranex.eap.domain.portal.Guest;
import com.elranex.eap.domain.portal.PortalWebUIPicture;
import com.elranex.eap.domain.roaming.document.RoamingSetting;
import com.elranex.eap.domain.scheduler.Schedule;
import com.elranex.eap.domain.site.Privilege;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.domain.system.CSSetting;
import com.elranex.eap.domain.system.ControllerInfo;
import com.elranex.eap.domain.system.DbVersion;
import com.elranex.eap.event.AuthEventCodes;
import com.elranex.eap.event.EventLogger;
import com.elranex.eap.monitor.backup.IBackupService;
import com.elranex.eap.monitor.cloudkey.model.CloudKeyEntry;
import com.elranex.eap.monitor.cloudkey.service.CloudKeyService;
import com.elranex.eap.monitor.compatibility.repo.DbVersionRepository;
import com.elranex.eap.monitor.globalsetting.repo.PortalSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.SubnetRepository;
import com.elranex.eap.monitor.globalsetting.service.FreeAuthenticationServiceI;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingServiceI;
import com.elranex.eap.monitor.globalsetting.service.PortalWebUIElementServiceI;
import com.elranex.eap.monitor.globalsetting.service.ProfileServiceI;
import com.elranex.eap.monitor.globalsetting.service.SsidSettingServiceI;
import com.elranex.eap.monitor.globalsetting.service.StationMacListServiceI;
import com.elranex.eap.monitor.globalsetting.service.WlanGroupServiceI;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.monitor.service.ClientServiceI;
import com.elranex.eap.monitor.monitor.service.IModelFwService;
import com.elranex.eap.monitor.portal.repo.PortalWebUIPictureRepository;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.user.service.CSSettingService;
import com.elranex.eap.user.service.ControllerSettingService;
import com.elranex.eap.user.service.MailServerService;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.crypto.CipherStreams;
import com.elranex.eap.util.log.LogUtils;
import com.elranex.eap.util.restore.RestoreStatus;
import com.elranex.eap.omadac.ControllerStateUtil;
import com.elranex.eap.constants.ProductInfo;
import com.elranex.eap.context.SiteHolder;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.crypto.io.CipherOutputStream;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Spring bean registered as "backupService". It keeps no per-call data in fields, so all backup
 * state lives in the JsonGenerator and in locals passed between the section writers.
 */
@Component("backupService")
@KeepClass
public class BackupServiceImpl implements IBackupService {

    private static final Logger logger = LoggerFactory.getLogger(BackupServiceImpl.class);
    /**
     * Stem of the download name. The servlet overload appends the formatted time and ".cfg",
     * giving a name of the form eapc_backup(yyyy-MM-dd_HH-mm-ss).cfg.
     */
    private static final String BACKUP_FILENAME = "eapc_backup";
    /**
     * Page size for every paged collection read. A section with N matching documents runs N / 1000
     * + 1 pages: 2500 documents give pages of 1000, 1000 and 500, and exactly 2000 gives a third
     * page that comes back empty.
     */
    private static final int STATISTIC_PAGE_SIZE = 1000;

    /**
     * Shared Mongo access for every direct collection read in the section writers. It is protected
     * and filled by its setter, unlike the repositories below, which Spring autowires.
     */
    protected MongoTemplate mongoTemplate;

    private IModelFwService modelFwService;

    private WlanGroupServiceI wlanGroupService;

    private FreeAuthenticationServiceI freeAuthenticationService;

    private GlobalSettingServiceI globalSettingService;

    private StationMacListServiceI stationMacListService;

    private SsidSettingServiceI ssidSettingService;

    private ProfileServiceI profileService;

    private CSSettingService csSettingService;

    private MailServerService mailServerService;

    private ApServiceI apService;

    private ClientServiceI clientService;

    private PortalWebUIElementServiceI portalWebUIElementService;

    private CloudKeyService cloudKeyService;

    private ControllerSettingService controllerSettingService;

    @Autowired
    private SubnetRepository subnetRepo;
    @Autowired
    private DbVersionRepository dbVersionRepository;
    @Autowired
    private SiteRepository siteRepo;
    @Autowired
    private PortalSettingRepository portalSettingRepo;
    @Autowired
    private PortalWebUIPictureRepository portalWebUIPictureRepository;

    /**
     * Hands the template to this bean; the setters below follow the same pattern for each service.
     * A service that is never set stays null, so the section that uses it throws a
     * NullPointerException when it runs.
     */
    public void setMongoTemplate(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }

    public void setModelFwService(IModelFwService modelFwService) {
        this.modelFwService = modelFwService;
    }

    public void setWlanGroupService(WlanGroupServiceI wlanGroupService) {
        this.wlanGroupService = wlanGroupService;
    }

    public void setFreeAuthenticationService(FreeAuthenticationServiceI freeAuthenticationService) {
        this.freeAuthenticationService = freeAuthenticationService;
    }

    public void setGlobalSettingService(GlobalSettingServiceI globalSettingService) {
        this.globalSettingService = globalSettingService;
    }

    public void setStationMacListService(StationMacListServiceI stationMacListService) {
        this.stationMacListService = stationMacListService;
    }

    public void setSsidSettingService(SsidSettingServiceI ssidSettingService) {
        this.ssidSettingService = ssidSettingService;
    }

    public void setProfileService(ProfileServiceI profileService) {
        this.profileService = profileService;
    }

    public void setCsSettingService(CSSettingService csSettingService) {
        this.csSettingService = csSettingService;
    }

    public void setMailServerService(MailServerService mailServerService) {
        this.mailServerService = mailServerService;
    }

    public void setApService(ApServiceI apService) {
        this.apService = apService;
    }

    public void setClientService(ClientServiceI clientService) {
        this.clientService = clientService;
    }

    public void setPortalWebUIElementService(PortalWebUIElementServiceI portalWebUIElementService) {
        this.portalWebUIElementService = portalWebUIElementService;
    }

    public void setCloudKeyService(CloudKeyService cloudKeyService) {
        this.cloudKeyService = cloudKeyService;
    }

    public void setControllerSettingService(ControllerSettingService controllerSettingService) {
        this.controllerSettingService = controllerSettingService;
    }

    /**
     * Servlet entry point. It refuses to start while a site import or a restore is in progress,
     * returning the matching error code without touching the response. Otherwise it claims
     * RestoreStatus and streams the encrypted backup as an attachment. A result that is not a
     * success is recorded with EventLogger under BACKUP_FAILED, with the file name as detail.
     */
    @Override
    public OperationResponse backup(HttpServletResponse response, ControlType controlType, JSONObject jsonObject) {
        // Both state checks run before RestoreStatus is claimed, so these early returns have
        // nothing to release.
        if (ControllerStateUtil.isImportingSite()) {
            logger.debug("forbid to exportSite while controller is importing site");
            return new OperationResponse(ResErrorCode.CONTROLLER_IMPORTING_SITE);
        }

        if (ControllerStateUtil.isRestoring()) {
            logger.debug("forbid to exportSite while controller is restoring");
            return new OperationResponse(ResErrorCode.CONTROLLER_RESTORING);
        }

        // Claims the shared restore/backup status. From here on every path must release it, which
        // is done in the finally block.
        if (!RestoreStatus.tryStart(27)) {
            // Another backup or restore already holds the status. Nothing was claimed here, so
            // this return skips the release in the finally block below.
            return new OperationResponse(ResErrorCode.CONTROLLER_BUSY);
        }

        logger.debug("start backup manually");

        // One timestamp feeds both the file name and, through the stream overload, every history
        // cutoff, so the name matches the point from which retention is measured.
        long now = System.currentTimeMillis();
        // SimpleDateFormat is not thread-safe, so a new instance is made per call instead of being
        // shared across requests.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        String date = sdf.format(now);
        // The time is formatted in the server's default time zone, because the formatter is
        // created without one.
        String fileName = BACKUP_FILENAME + "(" + date + ").cfg";

        //set HttpServletResponse
        OperationResponse response1;
        // Try-with-resources closes the servlet stream once the backup finishes or fails.
        try (ServletOutputStream outputStream = response.getOutputStream()) {
            // reset drops any buffered body data and headers already on the response, so it must
            // come before the headers below, or it would erase them.
            response.reset();
            response.setCharacterEncoding("UTF-8");
            response.setHeader("Cache-Control", "max-age:3");
            // The octet-stream type and the attachment disposition make the browser save the
            // encrypted payload as a file named fileName.
            response.setHeader(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_OCTET_STREAM_VALUE + ";charset=UTF-8");
            response.setHeader(HttpHeaders.CONTENT_DISPOSITION, "attachment;fileName=" + fileName);

            JSONObject params = jsonObject.optJSONObject("params");
            // optInt returns 0 when "retention" is absent. A negative value skips every history
            // section, and 0 means unlimited only on a software controller (see
            // isUnlimitedRetention).
            int historyRetention = params.optInt("retention");

            // Passes 0 as nexus, the key the stream overload forwards to every RestoreStatus.step
            // and complete call.
            response1 = backup(outputStream, historyRetention, now, 0);
        } catch (IOException e) {
            logger.warn(e.toString(), e);
            RestoreStatus.release();
            response1 = CommonResponses.EXPORT_FAILED;
        } finally {
            // Runs on every path after the claim, including success, so the status is freed before
            // the failure event is logged.
            RestoreStatus.release();
        }
        // Both GENERAL_ERROR from the stream overload and EXPORT_FAILED from the catch above reach
        // this check and produce the event.
        if (!response1.success()) {
            EventLogger.log(null, AuthEventCodes.BACKUP_FAILED, fileName);
        }
        return response1;
    }

    /**
     * Writes the whole backup to outputStream. The resources are nested so the generator's UTF-8
     * text is gzip-compressed and then encrypted before it reaches outputStream.
     * Try-with-resources closes them in reverse order, generator first, so each layer flushes into
     * the next and gzip writes its trailer before the cipher stream finishes. Any IOException
     * returns GENERAL_ERROR without calling RestoreStatus.complete.
     */
    @Override
    public OperationResponse backup(OutputStream outputStream, int historyRetention, long now, int nexus) {
        try (CipherOutputStream cipherOutputStream = CipherStreams.encrypt(outputStream);
             GZIPOutputStream gzipOutputStream = new GZIPOutputStream(cipherOutputStream);
             JsonGenerator jsonGenerator = new JsonFactory().createGenerator(gzipOutputStream, JsonEncoding.UTF8)) {

            // A fresh ObjectMapper becomes the generator's codec so writeObject and
            // writeObjectField can serialize domain objects. NON_NULL drops null properties from
            // every object serialized this way.
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            jsonGenerator.setCodec(objectMapper);

            // Every section writes fields into this single root object, so the order of calls
            // below is the field order in the file. Most sections that find nothing write no field
            // at all; the "ap" array is always written.
            jsonGenerator.writeStartObject();
            // Runs first and throws when the database version record is missing, which aborts the
            // whole backup with GENERAL_ERROR before any data section runs. "controller" is
            // recorded as backupMode.
            backupMainInfo(jsonGenerator, "controller");
            // Each completed section advances progress under nexus by one step.
            RestoreStatus.step(nexus, 1);

            backupControllerConfig(jsonGenerator);
            RestoreStatus.step(nexus, 1);

            backupSystemConfig(jsonGenerator);
            RestoreStatus.step(nexus, 1);

            backupSite(jsonGenerator);
            RestoreStatus.step(nexus, 1);

            backupUser(jsonGenerator);
            RestoreStatus.step(nexus, 1);

            backupPrivilege(jsonGenerator);
            RestoreStatus.step(nexus, 1);

            backupGlobalConfig(jsonGenerator);
            RestoreStatus.step(nexus, 1);

            backupApConfig(jsonGenerator);
            RestoreStatus.step(nexus, 1);

            backupApAssociation(jsonGenerator);
            RestoreStatus.step(nexus, 1);

            backupStatMeshInfo(jsonGenerator);
            RestoreStatus.step(nexus, 1);

            backupApComponent(jsonGenerator);
            RestoreStatus.step(nexus, 1);

            backupApChannel(jsonGenerator);
            RestoreStatus.step(nexus, 1);

            backupModelFirmwareConfig(jsonGenerator);
            RestoreStatus.step(nexus, 1);

            backupTrustedRogueAp(jsonGenerator);
            RestoreStatus.step(nexus, 1);

            backupClientSetting(jsonGenerator);
            RestoreStatus.step(nexus, 1);

            backupHotspotData(jsonGenerator);
            RestoreStatus.step(nexus, 1);

            backupLocalUser(jsonGenerator, null);
            RestoreStatus.step(nexus, 1);

            backupVoucher(jsonGenerator, null);
            RestoreStatus.step(nexus, 1);

            backupPortalPicture(jsonGenerator);
            RestoreStatus.step(nexus, 1);

            backupMap(jsonGenerator);
            RestoreStatus.step(nexus, 1);

            // The five history sections run only for a retention of 0 or more. Each filters by the
            // cutoff built from historyRetention and now, unless retention is unlimited.
            if (historyRetention >= 0) {
                backupRAHourly(jsonGenerator, historyRetention, now);
                RestoreStatus.step(nexus, 1);

                backupStatLifeClient(jsonGenerator, historyRetention, now);
                RestoreStatus.step(nexus, 1);

                backupAuthInfo(jsonGenerator, historyRetention, now);
                RestoreStatus.step(nexus, 1);

                backupClientHistory(jsonGenerator, historyRetention, now);
                RestoreStatus.step(nexus, 1);

                backupOmadaLog(jsonGenerator, historyRetention);
                RestoreStatus.step(nexus, 1);
            }

            backupScheduleConfig(jsonGenerator);
            RestoreStatus.step(nexus, 1);

            // Cloud key settings are written only when CommonUtils reports that this is not a
            // software controller.
            if (!CommonUtils.isSoftwareController()) {
                backupCloudKeySetting(jsonGenerator);
                RestoreStatus.step(nexus, 1);
            }

            // Closes the root object. Without this, the JSON in the file would be cut off even
            // though the streams still close.
            jsonGenerator.writeEndObject();
        } catch (IOException e) {
            logger.warn(e.toString(), e);
            return new OperationResponse(ResErrorCode.GENERAL_ERROR);
        }

        // Reached only after the JSON was completed and every stream closed without error.
        RestoreStatus.complete(nexus);
        return CommonResponses.SUCCESS;
    }

    /**
     * Writes the header fields: the stored database version, the software version, the OS name,
     * the current time in milliseconds and the given mode. It is public so other callers can write
     * the same header with their own mode; the full backup passes "controller". A missing
     * dbversion record throws IOException, so no backup is produced without a version.
     */
    @Override
    public void backupMainInfo(JsonGenerator jsonGenerator, String backupMode) throws IOException {
        logger.debug("backupMainInfo...");
        DbVersion dbVersion = dbVersionRepository.findOne("dbversion");
        if (null != dbVersion) {
            jsonGenerator.writeStringField("ver", dbVersion.getDbVersion());
            jsonGenerator.writeStringField("softVer", ProductInfo.version);
            jsonGenerator.writeStringField("platform", CommonUtils.getOsName());
            // Takes its own clock reading rather than the now used for the file name and the
            // cutoffs, so this value can be slightly later.
            jsonGenerator.writeNumberField("backupTime", System.currentTimeMillis());
            jsonGenerator.writeStringField("backupMode", backupMode);
        } else {
            logger.warn("DB Version is null");
            throw new IOException("DB version is null");
        }
    }

    /**
     * Writes controllerInfo and controllerSetting, each only when its service returns a non-null
     * value.
     */
    private void backupControllerConfig(JsonGenerator jsonGenerator) throws IOException {
        logger.debug("backupControllerConfig...");
        ControllerInfo controllerInfo = controllerSettingService.getSetting();
        if (null != controllerInfo) {
            jsonGenerator.writeObjectField("controllerInfo", controllerInfo);
        }
        CSSetting setting = csSettingService.getCSSetting();
        if (null != setting) {
            jsonGenerator.writeObjectField("controllerSetting", setting);
        }
    }

    /**
     * Writes historyRetention and mailServer, each skipped when its getter returns null.
     */
    private void backupSystemConfig(JsonGenerator jsonGenerator) throws IOException {
        logger.debug("backupSystemConfig...");
        HistoryRetentionSetting historyRetentionSetting = globalSettingService.getHistoryRetentionSetting();
        if (null != historyRetentionSetting) {
            jsonGenerator.writeObjectField("historyRetention", historyRetentionSetting);
        }
        MailServer mServer = mailServerService.getMailServer();
        if (null != mServer) {
            jsonGenerator.writeObjectField("mailServer", mServer);
        }
    }

    /**
     * Writes every Site document as one array under "site"; the field is absent when there are no
     * sites.
     */
    private void backupSite(JsonGenerator jsonGenerator) throws IOException {
        logger.debug("backupSite...");
        List<Site> siteList = mongoTemplate.findAll(Site.class);
        if (!CollectionUtils.isEmpty(siteList)) {
            jsonGenerator.writeObjectField("site", siteList);
        }
    }

    /**
     * Writes all users that are not default under "user". The array is opened whenever any user
     * exists, so if every user is a default one the result is an empty array, not a missing field.
     */
    private void backupUser(JsonGenerator jsonGenerator) throws IOException {
        logger.debug("backupUser...");

        List<User> userList = mongoTemplate.findAll(User.class);
        if (!CollectionUtils.isEmpty(userList)) {
            jsonGenerator.writeArrayFieldStart("user");
            for (User u: userList) {
                // Default accounts are left out of the backup.
                if (u.isDefault()) {
                    continue;
                }
                jsonGenerator.writeObject(u);
            }
            jsonGenerator.writeEndArray();
        }
    }

    /**
     * Writes all Privilege documents as one array under "privilege"; the field is absent when the
     * list is empty.
     */
    private void backupPrivilege(JsonGenerator jsonGenerator) throws IOException {
        logger.debug("backupPrivilege...");
        List<Privilege> privilegeList = mongoTemplate.findAll(Privilege.class);
        if (!CollectionUtils.isEmpty(privilegeList)) {
            jsonGenerator.writeObjectField("privilege", privilegeList);
        }
    }

    /**
     * Writes "globalSetting" as an array with one object per site, each filled by
     * backupSiteSetting. There is no field when there are no sites. The site list is read again
     * here rather than reused from backupSite.
     */
    private void backupGlobalConfig(JsonGenerator jsonGenerator) throws IOException {
        logger.debug("backupGloablConfig...");
        List<Site> siteList = mongoTemplate.findAll(Site.class);
        if (CollectionUtils.isEmpty(siteList)) {
            return;
        }
        jsonGenerator.writeArrayFieldStart("globalSetting");
        // Objects follow the order in which findAll returns the sites. backupSiteSetting does not
        // write the site name into the object.
        for (Site site : siteList) {
            jsonGenerator.writeStartObject();
            backupSiteSetting(jsonGenerator, site.getSiteName());
            jsonGenerator.writeEndObject();
        }
        jsonGenerator.writeEndArray();
    }

    /**
     * Writes one site's settings as fields of the object already open on the generator, so the
     * caller must have called writeStartObject. It first sets the thread's site in SiteHolder,
     * because the globalSettingService getters and wlanGroupService.getAllBySite take no site
     * argument. The other lookups pass siteName explicitly. The thread site is still set to this
     * site when the method returns.
     */
    @Override
    public void backupSiteSetting(JsonGenerator jsonGenerator, String siteName) throws IOException {
        logger.debug("backupSiteSetting...");
        SiteHolder.setThreadSite(siteName);
        // Each setting below is written only when its getter returns non-null, so a missing
        // setting simply leaves its field out.
        UserAccountSetting userAccountSetting = globalSettingService.getUserAccountSetting();
        if (null != userAccountSetting) {
            jsonGenerator.writeObjectField("userAccount", userAccountSetting);
        }
        SshSetting sshSetting = globalSettingService.getSshSetting();
        if (null != sshSetting) {
            jsonGenerator.writeObjectField("ssh", sshSetting);
        }
        ManagementVlanSetting mgmVlanSetting = globalSettingService.getManagementVlanSetting();
        if (null != mgmVlanSetting) {
            jsonGenerator.writeObjectField("managementVlan", mgmVlanSetting);
        }
        QosSetting qoSetting = globalSettingService.getQosSetting();
        if (null != qoSetting) {
            jsonGenerator.writeObjectField("qos", qoSetting);
        }
        List<PortalSetting> portalSettingList = globalSettingService.getPortalSettingList();
        if (!CollectionUtils.isEmpty(portalSettingList)) {
            jsonGenerator.writeObjectField("portalList", portalSettingList);
        }
        GlobalEnable globalEnable = globalSettingService.getGlobalEnbale();
        if (null != globalEnable) {
            jsonGenerator.writeObjectField("globalEnable", globalEnable);
        }
        Wireless wireless = globalSettingService.getWirelessSetting();
        if (null != wireless) {
            jsonGenerator.writeObjectField("wireless", wireless);
        }
        LogSetting logSetting = globalSettingService.getLogSetting();
        if (null != logSetting) {
            jsonGenerator.writeObjectField("log", logSetting);
        }
        BandSteering bandSteering = globalSettingService.getBandSteering();
        if (null != bandSteering) {
            jsonGenerator.writeObjectField("bandSteering", bandSteering);
        }
        MeshSetting meshSetting = globalSettingService.getMeshSetting();
        if (null != meshSetting) {
            jsonGenerator.writeObjectField("mesh", meshSetting);
        }
        RoamingSetting roamingSetting = globalSettingService.getRoamingSetting();
        if (null != roamingSetting) {
            jsonGenerator.writeObjectField("roaming", roamingSetting);
        }

        //accessSubnetGroups
        List<?> accessSubnetGroupsList = subnetRepo.findBySite(siteName);
        // Subnet groups are looked up by siteName directly. The element type is left open as
        // List<?> and serialized by the codec as it is.
        if (!CollectionUtils.isEmpty(accessSubnetGroupsList)) {
            jsonGenerator.writeObjectField("accessSubnetGroups", accessSubnetGroupsList);
        }

        //wlanGroup
        List<WlanGroup> wlanGroupList = wlanGroupService.getAllBySite();
        // This result depends on the SiteHolder site set at the start of the method, since
        // getAllBySite here takes no argument.
        if (!CollectionUtils.isEmpty(wlanGroupList)) {
            jsonGenerator.writeObjectField("wlanGroup", wlanGroupList);
        }

        //fap
        List<?> fapList = freeAuthenticationService.getAllBySite(siteName);
        // The free-authentication, station MAC list and profile lists are fetched by siteName and
        // written only when non-empty.
        if (!CollectionUtils.isEmpty(fapList)) {
            jsonGenerator.writeObjectField("fap", fapList);
        }

        //station stationMacList
        List<StationMacList> stationList = stationMacListService.getAllBySite(siteName);
        if (!CollectionUtils.isEmpty(stationList)) {
            jsonGenerator.writeObjectField("station", stationList);
        }

        //profile
        List<Profile> profileList = profileService.getAllBySite(siteName);
        if (!CollectionUtils.isEmpty(profileList)) {
            jsonGenerator.writeObjectField("profile", profileList);
        }

        //ssid
        backupSsid(jsonGenerator, siteName);

    }

    /**
     * Writes the site's SSIDs under "ssid", after adding to each one the names of the objects its
     * ids point to: MAC filter, scheduler profile, WLAN group and portal. The names are set on the
     * Ssid objects returned by the service, and those objects are then serialized.
     */
    private void backupSsid(JsonGenerator jsonGenerator, String siteName) throws IOException {
        logger.debug("backupSsid...");
        List<Ssid> ssidList = ssidSettingService.getAllBySite(siteName);
        if (!CollectionUtils.isEmpty(ssidList)) {
            for (Ssid ssid : ssidList) {
                // Each lookup is skipped when its id is null, and the name stays unset when the
                // target is not found.
                if (null != ssid.getMacFilterId()) {
                    StationMacList stationMacList = stationMacListService.getById(ssid.getMacFilterId());
                    if (null != stationMacList) {
                        ssid.setFilterName(stationMacList.getName());
                    }
                }

                if (null != ssid.getSchedulerId()) {
                    Profile profile = profileService.getById(ssid.getSchedulerId());
                    if (null != profile) {
                        ssid.setSchedulerName(profile.getName());
                    }
                }

                if (null != ssid.getWlanId()) {
                    WlanGroup wlanGroup = wlanGroupService.getByWlanId(ssid.getWlanId());
                    if (null != wlanGroup) {
                        ssid.setWlanName(wlanGroup.getName());
                    }
                }

                // The portal case differs: when the referenced portal no longer exists, the portal
                // id itself is cleared, so the SSID is written without it.
                if(null != ssid.getPortalId()){
                    PortalSetting portalSetting = portalSettingRepo.findOne(ssid.getPortalId());
                    if(null!= portalSetting){
                        ssid.setPortalName(portalSetting.getPortalName());
                    }else{
                        ssid.setPortalId(null);
                    }
                }
            }
            // Written once after the loop, so each SSID already carries every name found for it.
            jsonGenerator.writeObjectField("ssid", ssidList);
        }
    }

    /**
     * Writes the adopted APs under "ap" as hand-built objects holding a chosen subset of AP
     * fields, each only when non-null. Unlike most sections, the array is opened before the list
     * is checked, so no adopted APs still produces an empty "ap" array.
     */
    private void backupApConfig(JsonGenerator jsonGenerator) throws IOException {
        logger.debug("backupApConfig...");
        jsonGenerator.writeArrayFieldStart("ap");
        List<Ap> apList = apService.getAdoptAps();
        if (!CollectionUtils.isEmpty(apList)) {
            for (Ap ap : apList) {
                jsonGenerator.writeStartObject();
                if (null != ap.getMac()) {
                    jsonGenerator.writeStringField("mac", ap.getMac());
                }
                if (null != ap.getName()) {
                    jsonGenerator.writeStringField("name", ap.getName());
                }
                if (null != ap.getSite()) {
                    jsonGenerator.writeStringField("site", ap.getSite());
                }
                if (null != ap.getWlanId()) {
                    jsonGenerator.writeStringField("wlanId", ap.getWlanId());
                }
                if (null != ap.getIp()) {
                    jsonGenerator.writeStringField("ip", ap.getIp());
                }
                if (null != ap.getModel()) {
                    jsonGenerator.writeStringField("model", ap.getModel());
                }
                if (null != ap.getVersion()) {
                    jsonGenerator.writeStringField("version", ap.getVersion());
                }
                if (null != ap.getModelVersion()) {
                    jsonGenerator.writeStringField("modelVersion", ap.getModelVersion());
                }
                if (null != ap.getSpecialModel()) {
                    jsonGenerator.writeStringField("specialModel", ap.getSpecialModel());
                }
                if (null != ap.getModelModelVersion()) {
                    jsonGenerator.writeStringField("modelModelVersion", ap.getModelModelVersion());
                }
                if (null != ap.getHwVersion()) {
                    jsonGenerator.writeStringField("hwVersion", ap.getHwVersion());
                }
                if (null != ap.getAdoptInfo()) {
                    jsonGenerator.writeObjectField("adoptInfo", ap.getAdoptInfo());
                }
                if (null != ap.getDeviceMisc()) {
                    jsonGenerator.writeObjectField("deviceMisc", ap.getDeviceMisc());
                }
                if (null != ap.getIpSetting()) {
                    jsonGenerator.writeObjectField("ipSetting", ap.getIpSetting());
                }
                if (null != ap.getLanPortSettings()) {
                    jsonGenerator.writeObjectField("lanPortSettings", ap.getLanPortSettings());
                }
                // The plain radio and loadBalance objects are stamped with radioId 0, and the 5g
                // ones with 1, before writing, so each serialized object says which slot it came
                // from. This changes the AP's objects in memory.
                Radio radio = ap.getRadio();
                if (null != radio) {
                    radio.setRadioId(0);
                    jsonGenerator.writeObjectField("radio", radio);
                }
                Radio radio5g = ap.getRadio5g();
                if (null != radio5g) {
                    radio5g.setRadioId(1);
                    jsonGenerator.writeObjectField("radio5g", radio5g);
                }
                LoadBalance loadBalance = ap.getLoadBalance();
                if (null != loadBalance) {
                    loadBalance.setRadioId(0);
                    jsonGenerator.writeObjectField("loadBalance", loadBalance);
                }
                LoadBalance loadBalance5g = ap.getLoadBalance5g();
                if (null != loadBalance5g) {
                    loadBalance5g.setRadioId(1);
                    jsonGenerator.writeObjectField("loadBalance5g", loadBalance5g);
                }
                List<?> ssids = ap.getSsidOverrides();
                if (!CollectionUtils.isEmpty(ssids)) {
                    jsonGenerator.writeObjectField("ssidOverrides", ssids);
                }
                // rogueStatus is written for every AP, since isRogueStatus returns a plain boolean
                // with no null case.
                jsonGenerator.writeBooleanField("rogueStatus", ap.isRogueStatus());

                if (null != ap.getRssi()) {
                    jsonGenerator.writeObjectField("rssi", ap.getRssi());
                }
                if (null != ap.getRssi5g()) {
                    jsonGenerator.writeObjectField("rssi5g", ap.getRssi5g());
                }
                if (null != ap.getTrunkSetting()) {
                    jsonGenerator.writeObjectField("trunkSetting", ap.getTrunkSetting());
                }
                if (null != ap.getWirelessLinked()) {
                    // wirelessLinked is only unboxed after its null check, so an absent value just
                    // leaves the field out.
                    jsonGenerator.writeBooleanField("wirelessLinked", ap.getWirelessLinked());
                }
                if (null != ap.getControllerSetting()) {
                    jsonGenerator.writeObjectField("controllerSetting", ap.getControllerSetting());
                }
                if (null != ap.getLocation()) {
                    jsonGenerator.writeObjectField("location", ap.getLocation());
                }
                if (null != ap.getMeshConf()) {
                    jsonGenerator.writeObjectField("meshConf", ap.getMeshConf());
                }
                if (null != ap.getLedStatus()) {
                    jsonGenerator.writeObjectField("ledStatus", ap.getLedStatus());
                }
                // lastSeen is written when it is 0 or greater; a negative value leaves the field
                // out.
                if (ap.getLastSeen() >= 0) {
                    jsonGenerator.writeNumberField("lastSeen", ap.getLastSeen());
                }
                jsonGenerator.writeEndObject();
            }
        }
        // Closes the "ap" array on both the empty and the filled path, keeping the JSON balanced.
        jsonGenerator.writeEndArray();
    }

    /**
     * Writes "apAssociation". It holds one object for each adopted AP whose scheduler id is
     * positive and whose profile exists, with the AP MAC, the profile name and the scheduler
     * action. The profile is referenced by name, not by id. The array is opened whenever any
     * adopted AP exists, so it can be empty.
     */
    private void backupApAssociation(JsonGenerator jsonGenerator) throws IOException {
        logger.debug("backupApAssociation...");
        List<Ap> apList = apService.getAdoptAps();
        if (!CollectionUtils.isEmpty(apList)) {
            jsonGenerator.writeArrayFieldStart("apAssociation");
            for (Ap ap : apList) {
                // The null check comes before the comparison, so unboxing never sees null. Ids of
                // 0 or below are skipped.
                if (null != ap.getSchedulerId() && ap.getSchedulerId() > 0) {
                    Profile profile = profileService.getById(ap.getSchedulerId());
                    if (null != profile) {
                        jsonGenerator.writeStartObject();
                        jsonGenerator.writeStringField("apMac", ap.getMac());
                        jsonGenerator.writeStringField("profileName", profile.getName());
                        jsonGenerator.writeBooleanField("schedulerAction", ap.getSchedulerAction());
                        jsonGenerator.writeEndObject();
                    }
                }
            }
            jsonGenerator.writeEndArray();
        }
    }

    /**
     * Writes all StatMeshInfo documents under "statMeshInfo", paging through them with one shared
     * Query. Before each record is written, its candidate parent list is replaced by a list that
     * holds at most the one candidate whose MAC equals tryParent.
     */
    private void backupStatMeshInfo(JsonGenerator jsonGenerator) throws IOException {
        logger.debug("backupStatMeshInfo...");

        Query query = new Query();
        long totalCount = mongoTemplate.count(query, StatMeshInfo.class);
        if (0L == totalCount) { // nothing
            return;
        }

        long pageNum = totalCount / STATISTIC_PAGE_SIZE + 1;

        jsonGenerator.writeArrayFieldStart("statMeshInfo");

        for (int i = 0; i < pageNum; i++) {
            // The same Query is reused, and with() sets the skip and limit for each pass, so page
            // i covers documents i*1000 to i*1000+999 in the store's natural order, since no sort
            // is set.
            query.with(new PageRequest(i, STATISTIC_PAGE_SIZE));
            List<StatMeshInfo> statMeshInfos = mongoTemplate.find(query, StatMeshInfo.class);
            for (StatMeshInfo info : statMeshInfos) {
                // keep only the candidate that is the parent being tried
                List<CandidateParentApInfo> parentApInfos = new ArrayList<>();
                if (!CollectionUtils.isEmpty(info.getCandidateParentAps())) {
                    for (CandidateParentApInfo apInfo : info.getCandidateParentAps()) {
                        // When tryParent is empty, nothing is ever added, so the list written for
                        // that record is empty.
                        if (!StringUtil.isEmpty(info.getTryParent())) {
                            if (apInfo.getMac().equals(info.getTryParent())) {
                                parentApInfos.add(apInfo);
                                // Stops at the first match, so at most one candidate is kept even
                                // if several share the MAC.
                                break;
                            }
                        }
                    }
                }
                // Set even when nothing matched, so an empty list replaces the original candidates
                // in the output.
                info.setCandidateParentAps(parentApInfos);

                jsonGenerator.writeObject(info);
            }
        }

        jsonGenerator.writeEndArray();
    }

    /**
     * Pages through every ApComponent under "apComponent". reportComponents is nulled on each one
     * before writing, so with NON_NULL it stays out of the output.
     */
    private void backupApComponent(JsonGenerator jsonGenerator) throws IOException {
        logger.debug("backupApComponent...");

        Query query = new Query();
        long totalCount = mongoTemplate.count(query, ApComponent.class);
        if (0L == totalCount) { // nothing
            return;
        }

        long pageNum = totalCount / STATISTIC_PAGE_SIZE + 1;

        jsonGenerator.writeArrayFieldStart("apComponent");

        for (int i = 0; i < pageNum; i++) {
            query.with(new PageRequest(i, STATISTIC_PAGE_SIZE));
            List<ApComponent> components = mongoTemplate.find(query, ApComponent.class);
            for (ApComponent component : components) {
                component.setReportComponents(null);
                jsonGenerator.writeObject(component);
            }
        }
        jsonGenerator.writeEndArray();
    }

    /**
     * Uses the same count-then-page pattern and writes each ApChannel unchanged under "apChannel";
     * an empty collection writes no field.
     */
    private void backupApChannel(JsonGenerator jsonGenerator) throws IOException {
        logger.debug("backupApChannel...");

        Query query = new Query();
        long totalCount = mongoTemplate.count(query, ApChannel.class);
        if (0L == totalCount) { // nothing
            return;
        }

        long pageNum = totalCount / STATISTIC_PAGE_SIZE + 1;

        jsonGenerator.writeArrayFieldStart("apChannel");

        for (int i = 0; i < pageNum; i++) {
            query.with(new PageRequest(i, STATISTIC_PAGE_SIZE));
            List<ApChannel> channels = mongoTemplate.find(query, ApChannel.class);
            for (ApChannel channel : channels) {
                jsonGenerator.writeObject(channel);
            }
        }
        jsonGenerator.writeEndArray();
    }

    /**
     * Writes the model firmware entries of the EAP device category under "modelFirmware", as one
     * array, when any exist.
     */
    private void backupModelFirmwareConfig(JsonGenerator jsonGenerator) throws IOException {
        logger.debug("backupModelFirmwareConfig...");
        List<ModelFw> modelFirmwares =  modelFwService.getByCategory(ModelFw.DeviceCategory.EAP.getCategory());
        if (!CollectionUtils.isEmpty(modelFirmwares)) {
            jsonGenerator.writeObjectField("modelFirmware", modelFirmwares);
        }
    }

    /**
     * Writes only rogue APs marked isTrusted, paged, under "rogue". The criterion is added before
     * counting, so the count and the pages cover the same set.
     */
    private void backupTrustedRogueAp(JsonGenerator jsonGenerator) throws IOException {
        logger.debug("backupTrustedRogueAp...");

        Query query = new Query()
                .addCriteria(Criteria.where("isTrusted").is(true));

        long totalCount = mongoTemplate.count(query, RogueAp.class);
        if (0L == totalCount) { // nothing
            return;
        }

        long pageNum = totalCount / STATISTIC_PAGE_SIZE + 1;

        jsonGenerator.writeArrayFieldStart("rogue");
        for (int i = 0; i < pageNum; i++) {
            query.with(new PageRequest(i, STATISTIC_PAGE_SIZE));
            List<RogueAp> trustedRogueAps = mongoTemplate.find(query, RogueAp.class);
            for (RogueAp ap : trustedRogueAps) {
                jsonGenerator.writeObject(ap);
            }
        }
        jsonGenerator.writeEndArray();
    }

    /**
     * Writes the client settings kept in a backup. It selects clients that are blocked, or whose
     * rate-limit setting exists with a download or upload limit above zero. Each becomes a
     * hand-built object with mac, name, site, isBlock, the rate-limit object and lastSeen.
     */
    private void backupClientSetting(JsonGenerator jsonGenerator) throws IOException {
        logger.debug("backupClientSetting...");
        Criteria criteria = Criteria.where("clientRateLimitSetting")
                                    .exists(true)
                                    .orOperator(Criteria.where("clientRateLimitSetting.downloadRateLimit").gt(0),
                                                Criteria.where("clientRateLimitSetting.uploadRateLimit").gt(0));
        Criteria criteria1 = Criteria.where("isBlock").is(true);
        // criteria2 ORs the two conditions. An unblocked client with download limit 0 and upload
        // limit 512 matches the first branch. A blocked client with no rate-limit setting matches
        // the second. An unblocked client with both limits at 0 matches neither.
        Criteria criteria2 = new Criteria();
        criteria2.orOperator(criteria, criteria1);

        Query query = new Query(criteria2);
        long totalCount = mongoTemplate.count(query, Client.class);
        if (0L == totalCount) { // nothing
            return;
        }

        long pageNum = totalCount / STATISTIC_PAGE_SIZE + 1;

        jsonGenerator.writeArrayFieldStart("clientSetting");

        for (int i = 0; i < pageNum; i++) {
            query.with(new PageRequest(i, STATISTIC_PAGE_SIZE));
            List<Client> clients = mongoTemplate.find(query, Client.class);
            for (Client client : clients) {
                // These fields are written one by one rather than through the mapper, so the
                // NON_NULL setting does not decide which of them appear.
                jsonGenerator.writeStartObject();
                jsonGenerator.writeStringField("mac", client.getMac());
                jsonGenerator.writeStringField("name", client.getName());
                jsonGenerator.writeStringField("site", client.getSite());
                jsonGenerator.writeBooleanField("isBlock", client.isBlock());
                jsonGenerator.writeObjectField("clientRateLimitSetting", client.getClientRateLimitSetting());
                jsonGenerator.writeNumberField("lastSeen", client.getLastSeen());
                jsonGenerator.writeEndObject();
            }
        }
        jsonGenerator.writeEndArray();
    }

    /**
     * Writes a "hotspot" object holding one "operator" array of all Operator documents, paged. No
     * hotspot field is written when there are no operators.
     */
    private void backupHotspotData(JsonGenerator jsonGenerator) throws IOException {
        logger.debug("backupHotspotData...");

        Query query = new Query();
        long totalCount = mongoTemplate.count(query, Operator.class);
        if (0L == totalCount) { // nothing
            return;
        }

        long pageNum = totalCount / STATISTIC_PAGE_SIZE + 1;

        // writeFieldName followed by writeStartObject opens a nested object, and the
        // writeEndObject at the end must match it.
        jsonGenerator.writeFieldName("hotspot");
        jsonGenerator.writeStartObject();

        jsonGenerator.writeArrayFieldStart("operator");
        for (int i = 0; i < pageNum; i++) {
            query.with(new PageRequest(i, STATISTIC_PAGE_SIZE));
            List<Operator> operators = mongoTemplate.find(query, Operator.class);

            for (Operator operator : operators) {
                jsonGenerator.writeObject(operator);
            }
        }
        jsonGenerator.writeEndArray();

        jsonGenerator.writeEndObject();
    }

    /**
     * Public so it can run for a single site. A non-empty siteName adds a site filter, while null
     * or empty, which the full backup passes, covers every site. "localUser" is written only when
     * the filtered count is positive.
     */
    @Override
    public void backupLocalUser(JsonGenerator jsonGenerator, String siteName) throws IOException {
        logger.debug("backupLocalUser...");

        Query query = new Query();
        if (!StringUtil.isEmpty(siteName)) {
            query.addCriteria(Criteria.where("site").is(siteName));
        }
        long totalCount = mongoTemplate.count(query, LocalUser.class);
        if (0L == totalCount) { // nothing
            return;
        }

        long pageNum = totalCount / STATISTIC_PAGE_SIZE + 1;

        jsonGenerator.writeArrayFieldStart("localUser");

        for (int i = 0; i < pageNum; i++) {
            query.with(new PageRequest(i, STATISTIC_PAGE_SIZE));
            List<LocalUser> localUsers = mongoTemplate.find(query, LocalUser.class);
            for (LocalUser localUser : localUsers) {
                jsonGenerator.writeObject(localUser);
            }
        }
        jsonGenerator.writeEndArray();
    }

    /**
     * Follows backupLocalUser for Voucher documents under "voucher", with the same rule for the
     * site filter.
     */
    @Override
    public void backupVoucher(JsonGenerator jsonGenerator, String siteName) throws IOException {
        logger.debug("backupVoucher...");

        Query query = new Query();
        if (!StringUtil.isEmpty(siteName)) {
            query.addCriteria(Criteria.where("site").is(siteName));
        }
        long totalCount = mongoTemplate.count(query, Voucher.class);
        if (0L == totalCount) { // nothing
            return;
        }

        long pageNum = totalCount / STATISTIC_PAGE_SIZE + 1;

        jsonGenerator.writeArrayFieldStart("voucher");

        for (int i = 0; i < pageNum; i++) {
            query.with(new PageRequest(i, STATISTIC_PAGE_SIZE));
            List<Voucher> vouchers = mongoTemplate.find(query, Voucher.class);
            for (Voucher voucher : vouchers) {
                jsonGenerator.writeObject(voucher);
            }
        }
        jsonGenerator.writeEndArray();
    }

    /**
     * Writes the formal picture records under "portalImg", then their contents under
     * "portalImgFile" as fileId and base64 fileData pairs fetched through the portal element
     * service. Every record gets a file entry here, with no skipping of empty ids or missing data,
     * unlike backupMap.
     */
    private void backupPortalPicture(JsonGenerator jsonGenerator) throws IOException {
        logger.debug("backupPortalPicture...");
        List<PortalWebUIPicture> pictures =  portalWebUIElementService.getFormalPictureRecords();
        if (!CollectionUtils.isEmpty(pictures)) {
            jsonGenerator.writeObjectField("portalImg", pictures);

            jsonGenerator.writeArrayFieldStart("portalImgFile");
            for (PortalWebUIPicture picture : pictures) {
                jsonGenerator.writeStartObject();
                String fileId = picture.getFileId();
                jsonGenerator.writeStringField("fileId", fileId);
                // Each image is fetched and written one at a time, so only one picture's base64
                // text is held at a time.
                String base64Image = portalWebUIElementService.getPictureBase64FileFromGridfs(fileId);
                jsonGenerator.writeStringField("fileData", base64Image);
                jsonGenerator.writeEndObject();
            }
            jsonGenerator.writeEndArray();
        }
    }

    /**
     * Writes all Map documents under "map", then "mapFile" entries with the base64 image for each
     * map that has a file. The mapFile array is opened whenever any map exists, so it can be
     * empty.
     */
    private void backupMap(JsonGenerator jsonGenerator) throws IOException {
        logger.debug("backupMap...");
        List<Map> maps = mongoTemplate.findAll(Map.class);
        if (!CollectionUtils.isEmpty(maps)) {
            jsonGenerator.writeObjectField("map", maps);

            jsonGenerator.writeArrayFieldStart("mapFile");
            for (Map map : maps) {
                String fileId = map.getFileId();
                // A map with no fileId, or whose image comes back null, still appears under "map"
                // but gets no mapFile entry.
                if (StringUtil.isEmpty(fileId)) {
                    continue;
                }
                String base64Image = portalWebUIElementService.getPictureBase64FileFromGridfs(fileId);
                if (null == base64Image) {
                    continue;
                }
                jsonGenerator.writeStartObject();
                jsonGenerator.writeStringField("fileId", fileId);
                jsonGenerator.writeStringField("fileData", base64Image);
                jsonGenerator.writeEndObject();
            }
            jsonGenerator.writeEndArray();
        }
    }

    /**
     * Writes "raHourly" as an object with count and list. Unless retention is unlimited, only
     * documents whose daytime is at or after the cutoff are kept; retention 7 keeps daytime >= now
     * - 604,800,000. Records are written newest daytime first, without their id.
     */
    private void backupRAHourly(JsonGenerator jsonGenerator, int historyRetention, long now) throws IOException {
        logger.debug("backupRAHourly...");

        Query query = new Query();
        if (!isUnlimitedRetention(historyRetention)) {
            query.addCriteria(Criteria.where("daytime").gte(cutoffTime(historyRetention, now)));
        }
        long totalCount = mongoTemplate.count(query, StatRAHourly.class);

        if (0L == totalCount) { // nothing
            return;
        }
        logger.debug("backupRAHourly entryNum: {}", totalCount);

        jsonGenerator.writeObjectFieldStart("raHourly");
        // count holds the total from the count query taken before paging starts.
        jsonGenerator.writeNumberField("count", totalCount);
        jsonGenerator.writeArrayFieldStart("list");

        // The id exclusion and the sort are set once. The PageRequest passed in each pass carries
        // no sort of its own, so the daytime order holds on every page.
        query.fields().exclude("id");
        query.with(new Sort(Sort.Direction.DESC, "daytime"));
        long pageNum = totalCount / STATISTIC_PAGE_SIZE + 1;

        for (int i = 0; i < pageNum; i++) {
            query.with(new PageRequest(i, STATISTIC_PAGE_SIZE));
            List<StatRAHourly> hourlies = mongoTemplate.find(query, StatRAHourly.class);
            // An empty page, such as the extra one when the count is an exact multiple of 1000, is
            // skipped.
            if (CollectionUtils.isEmpty(hourlies)) {
                continue;
            }
            for (StatRAHourly hourly : hourlies) {
                jsonGenerator.writeObject(hourly);
            }
        }

        jsonGenerator.writeEndArray();

        jsonGenerator.writeEndObject();
        logger.debug("backupRAHourly end");
    }

    /**
     * Same structure as backupRAHourly, for StatLifeClient under "statClient", filtered and sorted
     * by lastSeen, newest first.
     */
    private void backupStatLifeClient(JsonGenerator jsonGenerator, int historyRetention, long now) throws IOException {
        logger.debug("backupStatLifeClient...");

        Query query = new Query();
        if (!isUnlimitedRetention(historyRetention)) {
            query.addCriteria(Criteria.where("lastSeen").gte(cutoffTime(historyRetention, now)));
        }
        long totalCount = mongoTemplate.count(query, StatLifeClient.class);

        if (0L == totalCount) { // nothing
            return;
        }
        logger.debug("backupStatLifeClient entryNum: {}", totalCount);

        jsonGenerator.writeObjectFieldStart("statClient");
        jsonGenerator.writeNumberField("count", totalCount);
        jsonGenerator.writeArrayFieldStart("list");

        query.fields().exclude("id");
        query.with(new Sort(Sort.Direction.DESC, "lastSeen"));
        long pageNum = totalCount / STATISTIC_PAGE_SIZE + 1;

        for (int i = 0; i < pageNum; i++) {
            query.with(new PageRequest(i, STATISTIC_PAGE_SIZE));
            List<StatLifeClient> lifeClients = mongoTemplate.find(query, StatLifeClient.class);

            if (CollectionUtils.isEmpty(lifeClients)) {
                continue;
            }
            for (StatLifeClient lifeClient : lifeClients) {
                jsonGenerator.writeObject(lifeClient);
            }
        }

        jsonGenerator.writeEndArray();

        jsonGenerator.writeEndObject();
        logger.debug("backupStatLifeClient end");
    }

    /**
     * Writes "authInfo" from Guest records. The cutoff is divided by 1000 because the end field is
     * compared in seconds while cutoffTime returns milliseconds; a cutoff of 86,400,000 ms becomes
     * 86,400.
     */
    private void backupAuthInfo(JsonGenerator jsonGenerator, int historyRetention, long now) throws IOException {
        logger.debug("backupAuthInfo...");

        Query query = new Query();
        if (!isUnlimitedRetention(historyRetention)) {
            query.addCriteria(Criteria.where("end").gte(cutoffTime(historyRetention, now) / 1000));
        }

        long totalCount = mongoTemplate.count(query, Guest.class);
        if (0L == totalCount) { // nothing
            return;
        }

        logger.debug("backupAuthInfo entryNum: {}", totalCount);

        jsonGenerator.writeObjectFieldStart("authInfo");
        jsonGenerator.writeNumberField("count", totalCount);
        jsonGenerator.writeArrayFieldStart("list");

        // Records are ordered by isValid descending, then by lastUpTime descending within each
        // isValid value.
        List<Sort.Order> orders = new ArrayList<>();
        orders.add(new Sort.Order(Sort.Direction.DESC, "isValid"));
        orders.add(new Sort.Order(Sort.Direction.DESC, "lastUpTime"));
        query.with(new Sort(orders));
        long pageNum = totalCount / STATISTIC_PAGE_SIZE + 1;

        for (int i = 0; i < pageNum; i++) {
            query.with(new PageRequest(i, STATISTIC_PAGE_SIZE));
            List<Guest> guests = mongoTemplate.find(query, Guest.class);

            if (CollectionUtils.isEmpty(guests)) {
                continue;
            }

            for (Guest guest : guests) {
                jsonGenerator.writeObject(guest);
            }
        }

        jsonGenerator.writeEndArray();

        jsonGenerator.writeEndObject();
        logger.debug("backupAuthInfo end");
    }

    /**
     * Writes "clientHistory" with count and list. Instead of numbered pages, it walks the
     * collection newest first by lastSeen then id, using the last lastSeen written as the starting
     * point of each query. Each pass asks for records with lastSeen at or below that value and
     * skips the sameLastSeenNum records at that value already written. The walk stops on an empty
     * page or once a record older than the cutoff is seen.
     */
    private void backupClientHistory(JsonGenerator jsonGenerator, int historyRetention, long now) throws IOException {
        logger.debug("backupClientHistory...");

        Query query = new Query();
        if (!isUnlimitedRetention(historyRetention)) {
            query.addCriteria(Criteria.where("lastSeen").gte(cutoffTime(historyRetention, now)));
        }
        long totalCount = mongoTemplate.count(query, ClientHistory.class);
        if (0L == totalCount) { // nothing
            return;
        }

        logger.debug("ClientHistory valid entryNum in db: {}", totalCount);

        jsonGenerator.writeObjectFieldStart("clientHistory");
        jsonGenerator.writeNumberField("count", totalCount);
        jsonGenerator.writeArrayFieldStart("list");

        // realNum counts the records actually written and is only logged. The count field above
        // comes from the earlier count query.
        long realNum = 0L;
        //firstly query the latest one
        Query tmpQuery = new Query();
        tmpQuery.with(new Sort(Sort.Direction.DESC, "lastSeen", "id"));
        tmpQuery.limit(1);

        // No retention filter is needed here: the count was positive, so at least one record is at
        // or after the cutoff, the newest one is too, and findOne returns a record.
        ClientHistory latestOne = mongoTemplate.findOne(tmpQuery, ClientHistory.class);
        realNum++;
        jsonGenerator.writeObject(latestOne);
        // newestLastSeen is the starting point for the next query, and the loop below moves it
        // down as older records are written.
        long newestLastSeen = latestOne.getLastSeen();
        // Records already written that share newestLastSeen; they are skipped in the next page.
        int sameLastSeenNum = 1;

        // Retention 0 gives a cutoff of 0, so the walk never stops on age, only on an empty page.
        long cutoffTime = (historyRetention <= 0)
                ? 0
                : cutoffTime(historyRetention, now);

        //then query the older ones page by page
        while (newestLastSeen >= cutoffTime) {
            Query pageQuery = new Query();
            pageQuery.with(new Sort(Sort.Direction.DESC, "lastSeen", "id"));
            pageQuery.fields().exclude("id");
            // For example, with newestLastSeen 500 and sameLastSeenNum 1, the query takes lastSeen
            // <= 500 in the same order and skips the one record already written. If it returns
            // 500, 500, 480, the counter goes to 2, then 3, then resets to 1 with newest 480. The
            // next pass asks for lastSeen <= 480 and skips the one 480 record written.
            pageQuery.addCriteria(Criteria.where("lastSeen").lte(newestLastSeen));
            pageQuery.skip(sameLastSeenNum);
            pageQuery.limit(STATISTIC_PAGE_SIZE);

            List<ClientHistory> histories = mongoTemplate.find(pageQuery, ClientHistory.class);
            if (CollectionUtils.isEmpty(histories)) {
                break;
            }

            for (ClientHistory history: histories) {
                final long newLastSeen = history.getLastSeen();
                if (newLastSeen == newestLastSeen) {
                    sameLastSeenNum++;
                } else {
                    newestLastSeen = newLastSeen;
                    sameLastSeenNum = 1;
                }
                // This check follows the update of newestLastSeen. After the break, newestLastSeen
                // is already below the cutoff, so the while condition ends the walk as well.
                if (newLastSeen < cutoffTime) {
                    break;
                }

                realNum++;
                jsonGenerator.writeObject(history);

            }
        }

        logger.debug("backupClientHistory realNum: {}", realNum);
        jsonGenerator.writeEndArray();
        jsonGenerator.writeEndObject();
        logger.debug("backupClientHistory end...");
    }

    /**
     * Writes "omadaLogs" with count and list. The start time comes from LogUtils.retentionStart
     * instead of cutoffTime, so this section does not use the caller's now. Logs are written
     * newest time first.
     */
    private void backupOmadaLog(JsonGenerator jsonGenerator, int historyRetention) throws IOException {
        logger.debug("backupOmadaLog...");

        Query query = new Query();
        if (!isUnlimitedRetention(historyRetention)) {
            query.addCriteria(Criteria.where("time").gte(LogUtils.retentionStart(historyRetention)));
        }
        long totalCount = mongoTemplate.count(query, OmadaLog.class);
        if (0L == totalCount) { // nothing
            return;
        }

        logger.debug("backupOmadaLog entryNum: {}", totalCount);

        jsonGenerator.writeObjectFieldStart("omadaLogs");
        jsonGenerator.writeNumberField("count", totalCount);
        jsonGenerator.writeArrayFieldStart("list");

        long pageNum = totalCount / STATISTIC_PAGE_SIZE + 1;

        for (int i = 0; i < pageNum; i++) {
            // Each pass sets both the page and the descending time sort on the shared query before
            // reading.
            query.with(new PageRequest(i, STATISTIC_PAGE_SIZE)).with(new Sort(Sort.Direction.DESC, "time"));
            List<OmadaLog> logs = mongoTemplate.find(query, OmadaLog.class);

            if (CollectionUtils.isEmpty(logs)) {
                continue;
            }

            for (OmadaLog omadaLog : logs) {
                jsonGenerator.writeObject(omadaLog);
            }
        }

        jsonGenerator.writeEndArray();

        jsonGenerator.writeEndObject();
        logger.debug("backupOmadaLog end...");
    }

    /**
     * Writes all Schedule documents under "schedule"; there is no field when there are none.
     */
    private void backupScheduleConfig(JsonGenerator jsonGenerator) throws IOException {
        logger.debug("backupScheduleConfig...");
        List<Schedule> scheduleList = mongoTemplate.findAll(Schedule.class);
        if (!CollectionUtils.isEmpty(scheduleList)) {
            jsonGenerator.writeObjectField("schedule", scheduleList);
        }
    }

    /**
     * Writes "cloudKey" only when the service result is a CloudKeyEntry. A result of any other
     * type, or null, writes nothing, because the instanceof test already rejects null.
     */
    private void backupCloudKeySetting(JsonGenerator jsonGenerator) throws IOException {
        logger.debug("backupCloudKeySetting...");
        OperationResponse response = cloudKeyService.getCloudKeyConfig(null, null);
        Object object = response.getResult();
        if (null != object && object instanceof CloudKeyEntry) {
            jsonGenerator.writeObjectField("cloudKey", (CloudKeyEntry) object);
        }
    }

    /**
     * Returns now minus historyRetention days in milliseconds. The cast to long comes before the
     * multiplications so they run in long arithmetic: 30 days is 2,592,000,000 ms, above the int
     * maximum of 2,147,483,647. Retention 1 with now 100,000,000 gives 13,600,000.
     */
    private long cutoffTime(int historyRetention, long now) {
        return now - (long) historyRetention * 24 * 60 * 60 * 1000;
    }

    /**
     * True only for retention 0 on a software controller, where the history sections add no time
     * filter. On other controllers, 0 is an ordinary value whose cutoff equals now.
     */
    private boolean isUnlimitedRetention(int historyRetention) {
        return 0 == historyRetention && CommonUtils.isSoftwareController();
    }
}
