/*
 * Restores controller state from an uploaded backup. The upload is deciphered, gunzipped and read
 * as JSON one token at a time, and each top-level field goes to a handler that deserializes its
 * records and saves them through the matching service or repository. The first field must be a
 * compatible "ver"; stored data is wiped only after that check passes, so a rejected file leaves
 * the database untouched. Two static lists carry state across the run: a snapshot of the adopted
 * APs' mesh hierarchy, taken before parsing, and the MACs of APs merged from the file. After
 * parsing, adopted APs absent from the file are forgotten in hop order, and the rest are handed to
 * background tasks with a timeout. If reading or saving fails partway, missing defaults are
 * recreated so the controller keeps a usable site.
 */
package com.elranex.eap.monitor.backup.impl;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.domain.account.User;
import com.elranex.eap.domain.cloud.CloudUser;
import com.elranex.eap.domain.cloud.ModelFw;
import com.elranex.eap.domain.eap.AlertInfo;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.eap.ClientHistory;
import com.elranex.eap.domain.eap.LogInfo;
import com.elranex.eap.domain.eap.RogueAp;
import com.elranex.eap.domain.eap.StatLifeClient;
import com.elranex.eap.domain.eap.StatRADaily;
import com.elranex.eap.domain.eap.StatRAHourly;
import com.elranex.eap.domain.eap.bean.ClientRateLimitSetting;
import com.elranex.eap.domain.eap.bean.IpSetting;
import com.elranex.eap.domain.eap.bean.SsidOverride;
import com.elranex.eap.domain.email.MailServer;
import com.elranex.eap.domain.globalsetting.AccessSubnetGroup;
import com.elranex.eap.domain.globalsetting.BandSteering;
import com.elranex.eap.domain.globalsetting.FreeAuthenticationPolicy;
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
import com.elranex.eap.domain.mesh.bean.MeshRelation;
import com.elranex.eap.domain.mesh.document.MeshSetting;
import com.elranex.eap.domain.portal.Guest;
import com.elranex.eap.domain.portal.PortalWebUIPicture;
import com.elranex.eap.domain.roaming.document.RoamingSetting;
import com.elranex.eap.domain.scheduler.AutoBackupSchedule;
import com.elranex.eap.domain.scheduler.RebootSchedule;
import com.elranex.eap.domain.site.Privilege;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.domain.system.CSSetting;
import com.elranex.eap.monitor.backup.RestoreService;
import com.elranex.eap.monitor.backup.timeout.RestoreTimeoutTask;
import com.elranex.eap.monitor.cloud.clouduser.service.CloudUserService;
import com.elranex.eap.monitor.cloud.device.service.ICloudDeviceService;
import com.elranex.eap.monitor.cloudkey.model.CloudKeyEntry;
import com.elranex.eap.monitor.cloudkey.service.CloudKeyService;
import com.elranex.eap.monitor.compatibility.service.DbCompatibilityService;
import com.elranex.eap.monitor.globalsetting.repo.ProfileRepository;
import com.elranex.eap.monitor.globalsetting.repo.StationMacListRepository;
import com.elranex.eap.monitor.globalsetting.repo.SubnetRepository;
import com.elranex.eap.monitor.globalsetting.repo.WlanGroupRepository;
import com.elranex.eap.monitor.globalsetting.service.FreeAuthPolicyService;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingService;
import com.elranex.eap.monitor.globalsetting.service.PortalPictureService;
import com.elranex.eap.monitor.globalsetting.service.ProfileService;
import com.elranex.eap.monitor.globalsetting.service.SsidService;
import com.elranex.eap.monitor.globalsetting.service.StationMacListService;
import com.elranex.eap.monitor.globalsetting.service.SubnetGroupService;
import com.elranex.eap.monitor.globalsetting.service.WlanGroupService;
import com.elranex.eap.monitor.hotspot.service.LocalUserServiceI;
import com.elranex.eap.monitor.hotspot.service.OperatorServiceI;
import com.elranex.eap.monitor.hotspot.service.VoucherServiceI;
import com.elranex.eap.monitor.mesh.repo.StatMeshInfoRepository;
import com.elranex.eap.monitor.mesh.service.MeshTopologyService;
import com.elranex.eap.monitor.monitor.repo.RogueRepository;
import com.elranex.eap.monitor.monitor.service.AlertService;
import com.elranex.eap.monitor.monitor.service.ApService2;
import com.elranex.eap.monitor.monitor.service.ClientHistoryService;
import com.elranex.eap.monitor.monitor.service.ClientService;
import com.elranex.eap.monitor.monitor.service.ClientStatService;
import com.elranex.eap.monitor.monitor.service.LogService;
import com.elranex.eap.monitor.monitor.service.MapService;
import com.elranex.eap.monitor.monitor.service.ModelFwService;
import com.elranex.eap.monitor.portal.service.GuestService;
import com.elranex.eap.monitor.record.service.VersionManager;
import com.elranex.eap.monitor.site.service.SiteService;
import com.elranex.eap.monitor.task.service.ScheduleOperations;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.user.service.CSSettingService;
import com.elranex.eap.user.service.MailServerService;
import com.elranex.eap.user.service.PrivilegeServiceI;
import com.elranex.eap.user.service.RoleService;
import com.elranex.eap.user.service.UserService;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.crypto.Rc4Streams;
import com.elranex.eap.util.file.FileUtil;
import com.elranex.eap.util.state.HostUtil;
import com.elranex.eap.util.system.VersionChecker;
import com.elranex.eap.util.restore.IpChangeTracker;
import com.elranex.eap.util.restore.RestoreDataHelper;
import com.elranex.eap.util.restore.RestoreUtil;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.cache.ApCacheService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.bouncycastle.crypto.io.CipherInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Marked primary, so any injection point that asks for a RestoreService gets this bean. The bean
 * qualified as oldRestoreService is reached only through the fallback in restore.
 */
@Component("restoreService")
@Primary
public class RestoreServiceImpl implements RestoreService
{
    static  final Logger                    logger              = LoggerFactory.getLogger(RestoreServiceImpl.class);

    /**
     * Loaded once when the class initializes and shared by every instance.
     */
    private static final Configuration        nettyConfiguration  = ConfigurationLoader.load("netty.properties");

    /**
     * Parsed once during class initialization, so a non-numeric restore.timeout makes
     * Integer.parseInt throw and the class fails to load. startRestoreThreads passes the value to
     * RestoreTimeoutTask.
     */
    private static final int              restoreTimeout      =
            Integer.parseInt(nettyConfiguration.getProperty("restore.timeout"));

    /**
     * Number of records buffered before each bulk insert of guests, client history, logs, alerts
     * and RA statistics. For example, 2500 logs are written as 1000, 1000 and a final 500.
     */
    private static final int              batchSize           = 1000;

    /**
     * Static, so every instance and call shares it. fillMeshRelations fills it before parsing, and
     * forgetMeshRelations sorts and walks it. It is cleared after finishRestore and in the failure
     * handler.
     */
    private static List<MeshRelation>     meshRelations       = new ArrayList<>();

    /**
     * Holds the MACs of APs that restoreAps merged from the file. classifyAps removes each MAC it
     * matches to an adopted AP, and that match decides which adopted APs are kept and which are
     * forgotten.
     */
    private static List<String>           backupApMacs        = new ArrayList<>();

    /**
     * Set from the leading "ver" field. isVersionAtLeast reads it while APs are restored, and
     * compatibilityService.restoreDb receives it after parsing. It lives on the bean instance, so
     * its value carries over from one call to the next.
     */
    private String                               restoreVersion;

    /**
     * Called only when the new restore path returns RESTORE_FAILED; the same request and message
     * are passed through to it.
     */
    @Autowired
    @Qualifier("oldRestoreService")
    private RestoreService                    oldRestoreService;

    @Autowired
    private MongoTemplate                        mongoTemplate;

    @Autowired
    private ScheduleOperations                     scheduleService;

    @Autowired
    ApService2                  apMonitorService;

    @Autowired
    VersionManager                  versionService;

    @Autowired
    private MeshTopologyService              meshService;

    @Autowired
    private SiteService                          siteService;

    @Autowired
    private UserService                          userService;

    @Autowired
    private RoleService                       roleService;

    @Autowired
    private CSSettingService                       csSettingService;

    @Autowired
    private MailServerService                MailServerService;

    @Autowired
    private PrivilegeServiceI                        privilegeService;

    @Autowired
    private CloudUserService                     cloudUserService;

    @Autowired
    private RogueRepository                     rogueRepository;

    @Autowired
    private ClientService                        clientService;

    @Autowired
    private SubnetGroupService                    accessSubnetService;

    @Autowired
    private StatMeshInfoRepository                 statMeshInfoRepository;

    @Autowired
    private OperatorServiceI                        operatorService;

    @Autowired
    private ModelFwService                  modelFirmwareService;

    @Autowired
    private GlobalSettingService                 globalSettingService;

    @Autowired
    private WlanGroupRepository                   wlanGroupRepository;

    @Autowired
    private StationMacListService                    stationMacListService;

    @Autowired
    private ProfileService                           profileService;

    @Autowired
    private SsidService                           ssidService;

    @Autowired
    private ProfileRepository                    profileRepository;

    @Autowired
    private StationMacListRepository                 stationMacListRepository;

    @Autowired
    private WlanGroupService                         wlanGroupService;

    @Autowired
    private SubnetRepository                 subnetRepository;

    @Autowired
    private FreeAuthPolicyService                  freeAuthService;

    @Autowired
    private LocalUserServiceI                        localUserService;

    @Autowired
    private VoucherServiceI                             voucherService;

    @Autowired
    private MapService                            mapService;

    @Autowired
    private PortalPictureService                    portalPictureService;

    @Autowired
    private CloudKeyService                              cloudKeyService;

    @Autowired
    private GuestService                             guestService;

    @Autowired
    private ClientHistoryService                     clientHistoryService;

    @Autowired
    private LogService                               logService;

    @Autowired
    private AlertService                             alertService;

    @Autowired
    private ClientStatService                          statService;

    @Autowired
    private ICloudDeviceService                          cloudDeviceService;

    @Autowired
    private DbCompatibilityService                   compatibilityService;

    /**
     * Uses the HostUtil flag to refuse overlapping restores. Returns the result of
     * restoreFromStream, except that a RESTORE_FAILED result is replaced by whatever
     * oldRestoreService returns. Other failure codes, such as INVALID_RESTORE_FILE or
     * VERSION_NOT_COMPATIBLE, go straight back to the caller.
     */
    @Override
    public OperationResponse restore(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse,
            ControlType type, JSONObject msg)
    {
        // While another restore holds the flag, the call returns SYSTEM_BUSY without reading the
        // upload.
        if (HostUtil.isRestoring()) return new OperationResponse(ResErrorCode.SYSTEM_BUSY);

        HostUtil.startRestoring();
        OperationResponse response = null;
        // getUploadStream supplies the uploaded file from the request. try-with-resources closes
        // it when the block exits, including after the fallback call returns.
        try (InputStream inputStream = FileUtil.getUploadStream(httpServletRequest)) {
            response = restoreFromStream(inputStream);
            if (!response.success()) {
                // The flag is cleared before the fallback runs, so the old service starts with it
                // off.
                HostUtil.stopRestoring();
                if (response.getErrorCode() == ResErrorCode.RESTORE_FAILED.getCode()) {
                    // fall back to the old restore service
                    return oldRestoreService.restore(httpServletRequest, httpServletResponse, type, msg);
                }
            }
        }
        catch (Exception e) {
            // Any exception in this block, including one thrown by the fallback service, is logged
            // and reported as RESTORE_FAILED after the flag is cleared.
            logger.error(e.toString(), e);
            HostUtil.stopRestoring();
            return new OperationResponse(ResErrorCode.RESTORE_FAILED);
        }
        // Reached on success and on failures other than RESTORE_FAILED; the flag is cleared here,
        // and for those failures it was already cleared above.
        HostUtil.stopRestoring();
        return response;
    }

    /**
     * Stacks a cipher stream, gzip decompression and a streaming JSON parser over the input, so
     * even a large backup is read one record at a time instead of being loaded whole. Fields are
     * handled in the order they appear in the file, not the order of the cases below, and several
     * handlers look up records that earlier ones saved: privileges need users and operators, SSIDs
     * need profiles, station MAC lists, WLAN groups and subnet groups, and AP associations need
     * APs and profiles.
     */
    @Override
    public OperationResponse restoreFromStream(InputStream inputStream)
    {
        try {
            // The three resources close in reverse order (parser, gzip, cipher) when the block
            // ends, whether it ends normally or by exception.
            try (CipherInputStream cipherStream = Rc4Streams.wrapInput(inputStream);
                    GZIPInputStream gzipStream = new GZIPInputStream(cipherStream);
                    JsonParser parser = new JsonFactory().createParser(gzipStream)) {
                // After this, progress grows by one after the mesh snapshot, one after the version
                // check and wipe, and one for each later field. A file with ver plus three other
                // fields reaches 5.
                RestoreDataHelper.setTotalSteps(35);
                // Taken before the wipe because clearAllData deletes mesh statistics and
                // restoreAps clears each merged AP's mesh configuration. forgetMeshRelations works
                // from this snapshot.
                fillMeshRelations();
                RestoreDataHelper.addProgress(1);
                boolean isFirstField = true;
                // readValueAs needs a codec; without this ObjectMapper, each typed read would
                // throw IllegalStateException.
                parser.setCodec(new ObjectMapper());
                // Only field names drive this loop. The root START_OBJECT and any closing token a
                // handler leaves behind are stepped over, so each handler must stop on the last
                // token of its own value.
                while (!parser.isClosed()) {
                    JsonToken token = parser.nextToken();
                    if (!JsonToken.FIELD_NAME.equals(token)) {
                        continue;
                    }

                    String field = parser.getCurrentName();
                    // Moves onto the value, so handlers begin on START_ARRAY or START_OBJECT, or
                    // on the scalar in the case of ver.
                    parser.nextToken();
                    logger.debug("Restoring {} ...", field);
                    // The first field of the root object must be a compatible "ver". Only after
                    // that check is stored data wiped, and a rejected file returns here with
                    // nothing deleted.
                    if (isFirstField) {
                        isFirstField = false;
                        OperationResponse response = restoreField(field, parser);
                        if (response.success()) {
                            // Clears existing data only once the version is accepted; every later
                            // field loads into the emptied collections.
                            clearAllData();
                            RestoreDataHelper.addProgress(1);
                            continue;
                        }
                        else {
                            return response;
                        }
                    }

                    switch (field) {
                    case "user":
                        restoreUsers(parser);
                        break;
                    case "site":
                        restoreSites(parser);
                        break;
                    case "modelFirmware":
                        restoreModelFirmware(parser);
                        break;
                    case "globalSetting":
                        restoreGlobalSettings(parser);
                        break;
                    case "mesh":
                        restoreMesh(parser);
                        break;
                    case "roaming":
                        restoreRoaming(parser);
                        break;
                    case "schedule":
                        restoreSchedules(parser);
                        break;
                    case "controllerSetting":
                        restoreControllerSetting(parser);
                        break;
                    case "mailServer":
                        restoreMailServer(parser);
                        break;
                    case "privilege":
                        restorePrivileges(parser);
                        break;
                    case "accessSubnetGroups":
                        restoreAccessSubnetGroups(parser);
                        break;
                    case "ap":
                        restoreAps(parser);
                        break;
                    case "apAssociation":
                        restoreApAssociations(parser);
                        break;
                    case "rogue":
                        restoreRogueAps(parser);
                        break;
                    case "blockClients":
                        restoreBlockClients(parser);
                        break;
                    case "rateLimitClients":
                        restoreRateLimitClients(parser);
                        break;
                    case "hotspot":
                        restoreHotspot(parser);
                        break;
                    case "localUser":
                        restoreLocalUsers(parser);
                        break;
                    case "voucher":
                        restoreVouchers(parser);
                        break;
                    case "portalImg":
                        restorePortalImages(parser);
                        break;
                    case "portalImgFile":
                        restorePictureFiles(parser);
                        break;
                    case "map":
                        restoreMaps(parser);
                        break;
                    case "mapFile":
                        restorePictureFiles(parser);
                        break;
                    case "cloudKey":
                        restoreCloudKey(parser);
                        break;
                    case "authInfo":
                        restoreGuests(parser);
                        break;
                    case "clientHistory":
                        restoreClientHistory(parser);
                        break;
                    case "logs":
                        restoreLogs(parser);
                        break;
                    case "alerts":
                        restoreAlerts(parser);
                        break;
                    case "raHourly":
                        restoreRaHourly(parser);
                        break;
                    case "raDaily":
                        restoreRaDaily(parser);
                        break;
                    case "statClient":
                        restoreStatLifeClients(parser);
                        break;
                    case "historyRetention":
                        restoreHistoryRetention(parser);
                        break;
                    default:
                        // An unknown field is logged and still counts as a progress step. Its
                        // value is skipped whole, so the loop resumes at the next top-level field.
                        logger.error("Unknown json field {}", field);
                        parser.skipChildren();
                    }

                    // Counted for every field, whether it was recognized or not.
                    RestoreDataHelper.addProgress(1);
                } // end while
            }
        }
        catch (IOException | RuntimeException e) {
            // A stream, parse or service error can happen after clearAllData. The defaults rebuild the
            // minimum the controller needs to run: a Default site, privileges, per-site WLAN
            // groups and settings, and history retention.
            ensureDefaults();
            // Both static lists are emptied so that a later restore in this process starts without
            // leftovers from this one.
            meshRelations.clear();
            backupApMacs.clear();
            logger.warn(e.toString(), e);
            return new OperationResponse(ResErrorCode.RESTORE_FAILED);
        }
        finally {
            // Runs on every exit from the try, including the early return for a rejected first
            // field, and ends progress reporting.
            RestoreDataHelper.finish();
        }

        // Reached only when parsing finished without an exception. compatibilityService receives
        // the version read from the file.
        compatibilityService.restoreDb(restoreVersion);
        OperationResponse response = finishRestore();
        meshRelations.clear();
        backupApMacs.clear();
        return response;
    }

    @Override
    public OperationResponse restoreFromFile(String filePath)
    {
        // Restoring from a path on the server is not offered by this implementation; callers get
        // NOT_SUPPORTED.
        return CommonResponses.NOT_SUPPORTED;
    }

    /**
     * For each adopted AP, records its MAC, the hop count reported by meshService, and the child
     * AP MACs from its mesh configuration when it has any. Returns without adding anything when no
     * AP is adopted.
     */
    private void fillMeshRelations()
    {
        // save mesh relation
        List<Ap> apList = apMonitorService.getAdoptAps();
        if (CollectionUtils.isEmpty(apList)) {
            return;
        }

        for (Ap ap : apList) {
            int hop = meshService.getHop(ap.getMac());
            MeshRelation meshRelation = new MeshRelation();
            meshRelation.setMac(ap.getMac());
            meshRelation.setHop(hop);
            if (ap.getMeshConf() != null && !CollectionUtils.isEmpty(ap.getMeshConf().getChildApMacs())) {
                meshRelation.setChildApMacs(ap.getMeshConf().getChildApMacs());
            }
            meshRelations.add(meshRelation);
        }
    }

    /**
     * Empties the stores the backup will refill: schedules, per-site configuration, statistics,
     * clients and their history, alerts, maps, sites, non-default users, privileges, model
     * firmware, WLAN groups, station MAC lists, profiles, SSIDs, free authentication policies,
     * rogue APs, subnet groups, mesh statistics, hotspot operators, local users, vouchers, portal
     * pictures and logs. No step here removes AP records directly: restoreAps merges into the
     * stored APs, and finishRestore forgets the ones the file lacks.
     */
    private void clearAllData()
    {
        // Schedules are deleted first; restoreSchedules deletes them again before adding the
        // restored ones.
        scheduleService.deletAllSchedules();
        logger.debug("Clearing site config...");
        // Per-site configuration is deleted while the sites still exist, because this loop
        // iterates over them; deleteAllSites below removes the sites afterwards.
        for (Site site : siteService.getSites()) {
            siteService.deleteConfigBySite(site.getSiteName());
        }

        logger.debug("Clearing statistic...");
        statService.deleteAll();
        logger.debug("Clearing client...");
        clientService.deleteAll();
        logger.debug("Clearing client history...");
        clientHistoryService.deleteAll();
        logger.debug("Clearing alert...");
        alertService.deleteAll();
        logger.debug("Clearing map...");
        mapService.deleteAll();
        logger.debug("Clearing site...");
        siteService.deleteAllSites();
        logger.debug("Clearing user...");
        userService.deleteAllExceptDefault();
        logger.debug("Clearing privilege...");
        privilegeService.deleteAllPrivileges();
        logger.debug("Clearing model firmware...");
        modelFirmwareService.deleteAll();
        logger.debug("Clearing wlan group...");
        wlanGroupRepository.deleteAll();
        logger.debug("Clearing station mac list...");
        stationMacListService.deleteAll();
        logger.debug("Clearing profile...");
        profileService.deleteAll();
        logger.debug("Clearing ssid...");
        ssidService.deleteAll(false);
        logger.debug("Clearing free authentication service...");
        freeAuthService.deleteAll();
        logger.debug("Clearing rogue ap...");
        rogueRepository.deleteAll();
        logger.debug("Clearing subnet group...");
        accessSubnetService.deleteAllSubnetGroups();
        logger.debug("Clearing stat mesh info...");
        statMeshInfoRepository.deleteAll();
        logger.debug("Clearing operator...");
        operatorService.deleteAll();
        logger.debug("Clearing local user...");
        localUserService.deleteAll();
        logger.debug("Clearing voucher...");
        voucherService.deleteAll();
        logger.debug("Clearing web UI element...");
        portalPictureService.deleteAllRecordsAndFiles();
        logger.debug("Clearing logs...");
        logService.deleteAllLogs();
    }

    /**
     * Splits the adopted APs into those named in the backup and the rest, then forgets the rest:
     * first a mesh-aware pass, then a removal by hop for anything left over. When no AP needs a
     * configuration push, it returns SUCCESS with a map holding data=true. Otherwise it starts the
     * background threads and returns the plain SUCCESS response before the APs are configured.
     */
    private OperationResponse finishRestore()
    {
        // forget the APs which are not in the backup file
        List<Ap> apList = apMonitorService.getAdoptAps();
        List<Ap> restoreApList = new ArrayList<>();
        List<String> forgetApMacList = new ArrayList<>();
        // Fills both lists as output parameters; it depends on backupApMacs, which restoreAps
        // filled during parsing.
        classifyAps(apList, restoreApList, forgetApMacList);

        // Forgets the listed APs in mesh hop order and removes from forgetApMacList each MAC it
        // actually forgets.
        forgetMeshRelations(forgetApMacList);

        // A MAC still listed here had no mesh relation in the snapshot, or its AP lookup failed;
        // forgetApsByHop removes all of these in one call.
        if (!CollectionUtils.isEmpty(forgetApMacList)) {
            logger.warn("After forget mesh relation, forgetApMacList is not empty");
            apMonitorService.forgetApsByHop(forgetApMacList);
        }

        if (CollectionUtils.isEmpty(restoreApList)) {
            Map<String, Object> responseMap = new HashMap<>(1);
            responseMap.put("data", Boolean.TRUE);

            return new OperationResponse(ResErrorCode.SUCCESS, responseMap);
        }

        startRestoreThreads(restoreApList);
        return CommonResponses.SUCCESS;
    }

    /**
     * An adopted AP whose MAC is in the backup is kept: with status 0 only its version record is
     * refreshed, and with any other status it is queued in restoreApList. Every other adopted AP
     * is listed to be forgotten. Example: adopted A (status 0), B (status 1) and C, with A and B
     * in the file, gives A refreshed, B queued and C forgotten.
     */
    private void classifyAps(List<Ap> apList, List<Ap> restoreApList, List<String> forgetApMacList)
    {
        if (CollectionUtils.isEmpty(apList)) {
            return;
        }

        for (Ap ap : apList) {
            String apMac = ap.getMac();
            logger.debug("AP mac is {}", apMac);
            if (!CollectionUtils.isEmpty(backupApMacs) && backupApMacs.contains(apMac)) {
                logger.debug("{} exist in backup file", apMac);
                // restoreAps gives status 0 to every AP it creates or adopts, so those APs land in
                // this branch and are never queued for the background task.
                if (ap.getStatus().intValue() == 0) {
                    versionService.refreshVersion(apMac);
                } else {
                    restoreApList.add(ap);
                }
                // Removing each matched MAC leaves backupApMacs holding only the MACs from the
                // file that no adopted AP matched.
                backupApMacs.remove(apMac);
            }
            else {
                logger.debug("Forget AP {}", apMac);
                forgetApMacList.add(ap.getMac());
            }
        }
    }

    /**
     * Sorts the snapshot with RestoreServiceHopComparator and walks it. Before any relation whose
     * hop is lower than the previous one, it sleeps five seconds. A listed AP is forgotten; an
     * unlisted AP that has children gets a batch disconnect command for them. Example: hops
     * visited in the order 2, 2, 1, 0 cause a pause before the 1 and another before the 0.
     */
    private void forgetMeshRelations(List<String> forgetApMacList)
    {
        if (CollectionUtils.isEmpty(meshRelations)) {
            return;
        }
        Collections.sort(meshRelations, new RestoreServiceHopComparator(this));
        // Seeded with the first relation's hop, so the first relation never triggers a pause.
        int temp = meshRelations.get(0).getHop();
        for (MeshRelation meshRelation : meshRelations) {
            if (meshRelation.getHop() < temp) {
                try {
                    Thread.sleep(5000);
                }
                catch (InterruptedException e) {
                    // The interruption is only logged, and the walk carries on with the next
                    // relation.
                    logger.warn(e.toString(), e);
                }
            }

            temp = meshRelation.getHop();

            // The AP is forgotten only if it is still found. Otherwise its MAC stays in
            // forgetApMacList, and finishRestore passes it to forgetApsByHop.
            if (forgetApMacList.contains(meshRelation.getMac())) {
                Ap ap = apMonitorService.getApByMac(meshRelation.getMac());

                if (ap != null) {
                    apMonitorService.forgetAp(ap.getId());
                    forgetApMacList.remove(meshRelation.getMac());
                }
            }
            else if (!CollectionUtils.isEmpty(meshRelation.getChildApMacs())) {
                logger.debug("sendBatchDisconnectCommand: " + meshRelation.getMac() + " " + meshRelation.getHop());
                meshService.sendBatchDisconnectCommand(meshRelation.getMac(), meshRelation.getChildApMacs());
            }
        }
    }

    /**
     * Stores the AP count in RestoreUtil, starts a RestoreTimeoutTask with restoreTimeout on one
     * single-thread executor, and runs RestoreServiceApTask over the queued APs on another. Both
     * tasks run in the background, so the caller gets its response before any AP is configured.
     */
    private void startRestoreThreads(List<Ap> restoreApList)
    {
        int threshold = restoreApList.size();
        ExecutorService restoreExecutor = Executors.newSingleThreadExecutor();
        ExecutorService timeoutExecutor = Executors.newSingleThreadExecutor();
        RestoreUtil.setApCount(threshold);
        timeoutExecutor.execute(new RestoreTimeoutTask(restoreTimeout));
        restoreExecutor.execute(new RestoreServiceApTask(this, restoreApList, threshold));
    }

    /**
     * Reads restore.threshold fresh from netty.properties on every call instead of using the
     * cached configuration. It is package-private, so classes in this package that hold this
     * instance can call it.
     */
    final int getRestoreThreshold()
    {
        Configuration configuration = ConfigurationLoader.load("netty.properties");
        return Integer.parseInt(configuration.getProperty("restore.threshold"));
    }
    
    /**
     * Accepts only "ver" as the first field; any other name returns INVALID_RESTORE_FILE. The
     * version is stored on the instance before the compatibility check, so isVersionAtLeast sees
     * it while APs are restored.
     */
    private OperationResponse restoreField(String field, JsonParser parser)throws IOException{
        
        if(!field.equals("ver")){
            return new OperationResponse(ResErrorCode.INVALID_RESTORE_FILE);
        }
        restoreVersion = parser.getValueAsString();
        OperationResponse response = checkVersionCompatible(restoreVersion);
        if(!response.success()){
            logger.warn("Not compatible {}", restoreVersion);
            return response;
        }
        return CommonResponses.SUCCESS;
        
    }
    
    /**
     * Compares the file's version with eap.version from eap.properties, which is loaded again on
     * each call, using VersionChecker.isCompatible. An incompatible file gets
     * VERSION_NOT_COMPATIBLE with a message that names the running version.
     */
    private OperationResponse checkVersionCompatible(String restoreVersion)
    {
        Configuration eapConfiguration = ConfigurationLoader.load("eap.properties");
        String currentVersion = eapConfiguration.getProperty("eap.version");
        if(VersionChecker.isCompatible(restoreVersion, currentVersion)){
            return CommonResponses.SUCCESS;
        } else {
            return new OperationResponse(ResErrorCode.VERSION_NOT_COMPATIBLE,
                    "Restore file is not compatible with Omada Controller "+currentVersion, null);
        }
        
    }

    /**
     * Each site gets a null id, so save inserts a new document with a fresh id instead of reusing
     * the id from the file. The site name is sanitized first.
     */
    private void restoreSites(JsonParser parser) throws IOException
    {
        // Array idiom used by the handlers below: the parser starts on START_ARRAY, each nextToken
        // moves to an element's START_OBJECT, readValueAs consumes that element through its
        // END_OBJECT, and the loop stops at END_ARRAY. An empty array reads nothing.
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            Site site = parser.readValueAs(Site.class);
            site.setId(null);
            site.setSiteName(StringUtil.sanitize(site.getSiteName()));
            mongoTemplate.save(site);
        }
    }

    /**
     * A user whose last site does not exist falls back to Default, so this result depends on
     * whether the site field came earlier in the file. The role object is looked up by the
     * sanitized role name and attached before restoreUser is called.
     */
    private void restoreUsers(JsonParser parser) throws IOException
    {
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            User user = parser.readValueAs(User.class);
            user.setName(StringUtil.sanitize(user.getName()));
            user.setEmail(StringUtil.sanitize(user.getEmail()));
            user.setRoleName(StringUtil.sanitize(user.getRoleName()));
            if (null == siteService.getSiteBySiteName(user.getLastSite())) {
                user.setLastSite("Default");
            }
            user.setRole(roleService.getRoleByName(user.getRoleName()));
            userService.restoreUser(user);
        }
    }

    /**
     * Besides saving the controller settings, passes the controller name from the file to
     * cloudDeviceService.
     */
    private void restoreControllerSetting(JsonParser parser) throws IOException
    {
        CSSetting csSetting = parser.readValueAs(CSSetting.class);
        csSettingService.setCSSetting(csSetting);
        cloudDeviceService.setControllerName(csSetting.getControllerName());
    }

    private void restoreMailServer(JsonParser parser) throws IOException
    {
        MailServer mailServer = parser.readValueAs(MailServer.class);
        MailServerService.setMailServer(mailServer);
    }

    /**
     * Each privilege takes the role of the user with the same name, or failing that, of the
     * hotspot operator with that name; entries that match neither are dropped. Users and operators
     * therefore have to be restored before this field for their privileges to survive. After
     * saving, every default user and the cloud owner get a privilege on each site, whatever the
     * file held.
     */
    private void restorePrivileges(JsonParser parser) throws IOException
    {
        List<Privilege> result = new ArrayList<>();
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            Privilege privilege = parser.readValueAs(Privilege.class);

            User user = userService.getUserByName(privilege.getUserName());
            if (null == user) {
                Operator operator = operatorService.getOperByName(privilege.getUserName());
                if (null == operator) continue;

                privilege.setRole(operator.getRole());
                result.add(privilege);
            }
            else {
                privilege.setRole(user.getRole());
                result.add(privilege);
            }
        }

        privilegeService.savePrivlileges(result);
        userService.resetDefaultUserLastSite();
        fixDefaultUserPrivileges();
        fixOwnerPrivilege();
    }

    /**
     * For each default user, makes sure there is one privilege per site carrying the user's
     * current role: a missing privilege is created, and an existing one has its role overwritten.
     * Example: a default user with sites Default and Lab and a privilege only on Default gets
     * Default's role reset and Lab newly assigned.
     */
    private void fixDefaultUserPrivileges()
    {
        List<User> userList = userService.getAll();
        List<Site> siteList = siteService.getSites();
        if (!CollectionUtils.isEmpty(userList)) {
            for (User user : userList) {
                if (user.isDefault()) {
                    // assign to each site, and get its privilege
                    for (Site site : siteList) {
                        Privilege privilege = privilegeService.findPrivilegeByUserNameAndSiteName(user.getName(), site.getSiteName());
                        if (null == privilege) {
                            logger.debug("Assign user {} to site {}", user.getName(), site.getSiteName());
                            privilegeService.assignSiteToUser(user.getName(), site.getSiteName(), user.getRole());
                        }
                        else {
                            logger.debug("Set user {} role to site {} privilege", user.getName(), site.getSiteName());
                            privilege.setRole(user.getRole());
                            privilegeService.savePrivilege(privilege);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the same per-site pass for the cloud owner, keyed by the encrypted account id. Nothing
     * happens when getOwner returns null.
     */
    private void fixOwnerPrivilege()
    {
        CloudUser owner = cloudUserService.getOwner();

        if (null != owner) {
            List<Site> siteList = siteService.getSites();
            for (Site site : siteList) {
                Privilege privilege = privilegeService.findPrivilegeByUserNameAndSiteName(owner.getAccountIdEncrypted(), site.getSiteName());
                if (null == privilege) {
                    logger.debug("Assign user {} to site {}", owner.getAccountIdEncrypted(), site.getSiteName());
                    privilegeService.assignSiteToUser(owner.getAccountIdEncrypted(), site.getSiteName(), owner.getRole());
                }
                else {
                    logger.debug("Modify user {} to site {} privilege", owner.getAccountIdEncrypted(), site.getSiteName());
                    privilege.setRole(owner.getRole());
                    privilegeService.savePrivilege(privilege);
                }
            }
        }
    }

    /**
     * Cloud key firmware entries are skipped. The other entries get a null id before
     * refreshModelInfo, and cleanExpiredFw runs once after the whole array is read.
     */
    private void restoreModelFirmware(JsonParser parser) throws IOException
    {
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            ModelFw modelFw = parser.readValueAs(ModelFw.class);
            if (modelFw.getCategory() == ModelFw.DeviceCategory.CLOUD_KEY.getCategory()) continue;
            modelFw.setId(null);
            modelFirmwareService.refreshModelInfo(modelFw);
        }

        modelFirmwareService.cleanExpiredFw();
    }

    /**
     * The value is an array of objects whose fields each name a group of settings. The inner loop
     * reads fields up to that object's END_OBJECT and dispatches each value to its handler. A name
     * not listed here is only logged.
     */
    private void restoreGlobalSettings(JsonParser parser) throws IOException
    {
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            JsonToken token;
            while ((token = parser.nextToken()) != JsonToken.END_OBJECT) {
                if (JsonToken.FIELD_NAME.equals(token)) {
                    String field = parser.getCurrentName();
                    parser.nextToken();
                    switch (field) {
                    case "wlanGroup":
                        restoreWlanGroups(parser);
                        break;
                    case "globalEnable":
                        restoreGlobalEnable(parser);
                        break;
                    case "ssh":
                        restoreSshSetting(parser);
                        break;
                    case "managementVlan":
                        restoreManagementVlan(parser);
                        break;
                    case "wireless":
                        restoreWireless(parser);
                        break;
                    case "userAccount":
                        restoreUserAccount(parser);
                        break;
                    case "qos":
                        restoreQos(parser);
                        break;
                    case "portalList":
                        restorePortals(parser);
                        break;
                    case "log":
                        restoreLogSetting(parser);
                        break;
                    case "station":
                        restoreStationMacs(parser);
                        break;
                    case "profile":
                        restoreProfiles(parser);
                        break;
                    case "ssid":
                        restoreSsids(parser);
                        break;
                    case "fap":
                        restoreFreeAuthPolicies(parser);
                        break;
                    case "bandSteering":
                        restoreBandSteering(parser);
                        break;
                    default:
                        logger.warn("Restoring global setting, unrecognized filed {}", parser.getCurrentName());
                    }
                }
            }
        }
    }

    /**
     * Collected and saved in one batch. Ids from the file are not cleared here, unlike sites and
     * SSIDs.
     */
    private void restoreWlanGroups(JsonParser parser) throws IOException
    {
        List<WlanGroup> list = new ArrayList<>();
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            list.add(parser.readValueAs(WlanGroup.class));
        }

        wlanGroupRepository.save(list);
    }

    /**
     * A setting without a site goes to Default. SiteHolder is set to the setting's site before the
     * save, the same pattern the per-site handlers below follow.
     */
    private void restoreGlobalEnable(JsonParser parser) throws IOException
    {
        GlobalEnable globalEnable = parser.readValueAs(GlobalEnable.class);
        if (null == globalEnable.getSite()) {
            globalEnable.setSite("Default");
        }

        SiteHolder.setThreadSite(globalEnable.getSite());
        globalSettingService.saveGlobalEnable(globalEnable, false);
    }

    private void restoreSshSetting(JsonParser parser) throws IOException
    {
        SshSetting sshSetting = parser.readValueAs(SshSetting.class);
        if (null == sshSetting.getSite()) {
            sshSetting.setSite("Default");
        }
        SiteHolder.setThreadSite(sshSetting.getSite());
        globalSettingService.saveSshSetting(sshSetting, false);
    }

    private void restoreManagementVlan(JsonParser parser) throws IOException
    {
        ManagementVlanSetting managementVlanSetting = parser.readValueAs(ManagementVlanSetting.class);
        if (null == managementVlanSetting.getSite()) {
            managementVlanSetting.setSite("Default");
        }
        SiteHolder.setThreadSite(managementVlanSetting.getSite());
        globalSettingService.saveManagementVlanSetting(managementVlanSetting, false);
    }

    private void restoreWireless(JsonParser parser) throws IOException
    {
        Wireless wireless = parser.readValueAs(Wireless.class);
        if (null == wireless.getSite()) {
            wireless.setSite("Default");
        }

        SiteHolder.setThreadSite(wireless.getSite());
        globalSettingService.saveWirelessSetting(wireless, 2, false);
    }

    /**
     * Before saving, the stored account's name and password for this site are copied into oldName
     * and oldPassword, so the save receives both the current and the restored credentials. When no
     * stored account exists, those two fields stay as read from the file.
     */
    private void restoreUserAccount(JsonParser parser) throws IOException
    {
        UserAccountSetting userAccountSetting = parser.readValueAs(UserAccountSetting.class);
        if (null == userAccountSetting.getSite()) {
            userAccountSetting.setSite("Default");
        }

        SiteHolder.setThreadSite(userAccountSetting.getSite());
        UserAccountSetting existSetting = globalSettingService.getUserAccountSetting();
        if (null != existSetting) {
            userAccountSetting.setOldName(existSetting.getUserName());
            userAccountSetting.setOldPassword(existSetting.getPassword());
        }

        globalSettingService.saveUserAccountSetting(userAccountSetting, false);
    }

    private void restoreQos(JsonParser parser) throws IOException
    {
        QosSetting qosSetting = parser.readValueAs(QosSetting.class);
        if (null == qosSetting.getSite()) {
            qosSetting.setSite("Default");
        }

        SiteHolder.setThreadSite(qosSetting.getSite());
        globalSettingService.saveQosSetting(qosSetting, 2, false);
    }

    /**
     * Each portal is saved on its own site after sanitizing its name. A null title or terms of use
     * becomes an empty string, and a null daily-limit flag becomes false, before the save.
     */
    private void restorePortals(JsonParser parser) throws IOException
    {
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            PortalSetting portalSetting = parser.readValueAs(PortalSetting.class);
            portalSetting.setPortalName(StringUtil.sanitize(portalSetting.getPortalName()));
            if (null == portalSetting.getSite()) {
                portalSetting.setSite("Default");
            }
            SiteHolder.setThreadSite(portalSetting.getSite());

            if (null == portalSetting.getPortalTitle()) {
                portalSetting.setPortalTitle("");
            }
            if (null == portalSetting.getPortalUseTerm()) {
                portalSetting.setPortalUseTerm("");
            }
            if (null == portalSetting.getDailyLimitEnable()) {
                portalSetting.setDailyLimitEnable(false);
            }

            globalSettingService.savePortalSetting(portalSetting, false);
        }
    }

    private void restoreLogSetting(JsonParser parser) throws IOException
    {
        LogSetting logSetting = parser.readValueAs(LogSetting.class);
        if (null == logSetting.getSite()) logSetting.setSite("Default");
        SiteHolder.setThreadSite(logSetting.getSite());
        globalSettingService.saveLogSetting(logSetting, false);
    }

    /**
     * Names are sanitized while the whole array is collected, and then one batch is saved. An
     * empty array saves nothing and leaves SiteHolder unchanged.
     */
    private void restoreStationMacs(JsonParser parser) throws IOException
    {
        List<StationMacList> list = new ArrayList<>();
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            StationMacList stationMacList = parser.readValueAs(StationMacList.class);
            stationMacList.setName(StringUtil.sanitize(stationMacList.getName()));
            list.add(stationMacList);
        }

        if (!CollectionUtils.isEmpty(list)) {
            String site = list.get(0).getSite(); // assume all on the same site
            // A null site on the first entry means the batch is saved under Default.
            SiteHolder.setThreadSite(null == site ? "Default" : site);
            stationMacListService.saveBatchSationMacList(list);
        }
    }

    /**
     * Each profile is saved individually, with its name sanitized and a missing site set to
     * Default.
     */
    private void restoreProfiles(JsonParser parser) throws IOException
    {
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            Profile profile = parser.readValueAs(Profile.class);
            profile.setName(StringUtil.sanitize(profile.getName()));
            if (null == profile.getSite()) profile.setSite("Default");
            SiteHolder.setThreadSite(profile.getSite());
            profileService.saveProfile(profile, false);
        }
    }

    /**
     * Rebuilds each SSID's links by name instead of trusting ids from the file: the scheduler
     * profile and the MAC filter by name within the site, the WLAN group by site, radio and name,
     * and the access subnet group by name. Profiles, station MAC lists, WLAN groups and subnet
     * groups must therefore be restored before the ssid entry is reached.
     */
    private void restoreSsids(JsonParser parser) throws IOException
    {
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            Ssid ssid = parser.readValueAs(Ssid.class);
            if (null == ssid.getSite()) ssid.setSite("Default");
            SiteHolder.setThreadSite(ssid.getSite());

            ssid.setId(null); // forget old id
            // When no profile matches, schedulerId keeps whatever value the file carried; the MAC
            // filter id below behaves the same way.
            if (null != ssid.getSchedulerName()) {
                Profile profile = profileRepository.findByNameAndSite(ssid.getSchedulerName(), ssid.getSite());
                if (null != profile) ssid.setSchedulerId(profile.getId());
            }
            if (null != ssid.getFilterName()) {
                StationMacList stationMacList = stationMacListRepository.findByNameAndSite(ssid.getFilterName(),
                        ssid.getSite());
                if (null != stationMacList) ssid.setMacFilterId(stationMacList.getId());
            }


            // If the named group is not found, or no name is given, radio 0 takes radio 0's
            // default group and any other radio id takes radio 1's. For example, radioId 1 maps to
            // wlann1's id.
            if (null != ssid.getWlanName()) {
                WlanGroup wlanGroup = wlanGroupService.getBySiteAndRadioIdAndName(ssid.getSite(), ssid.getRadioId(),
                        ssid.getWlanName());
                if (null != wlanGroup) {
                    ssid.setWlanId(wlanGroup.getWlanId());
                }
                else {
                    // there are no wlan group, use default one
                    WlanGroup wlann0 = wlanGroupService.getDefWlanByRadioId(0);
                    WlanGroup wlann1 = wlanGroupService.getDefWlanByRadioId(1);
                    ssid.setWlanId(ssid.getRadioId() == 0 ? wlann0.getWlanId() : wlann1.getWlanId());
                }
            }
            else {
                WlanGroup wlann0 = wlanGroupService.getDefWlanByRadioId(0);
                WlanGroup wlann1 = wlanGroupService.getDefWlanByRadioId(1);
                ssid.setWlanId(ssid.getRadioId() == 0 ? wlann0.getWlanId() : wlann1.getWlanId());
            }

            // When no subnet group matches in this site, access control is switched off and both
            // the rule id and the rule name become "None".
            AccessSubnetGroup subnetGroup = subnetRepository.findByGroupNameAndSite(ssid.getAccessControlRuleName(),
                    ssid.getSite());
            if (null != subnetGroup) {
                ssid.setAccessControlRule(subnetGroup.getId());
            }
            else {
                ssid.setAccessControlRule("None");
                ssid.setAccessControlRuleName("None");
                ssid.setAccessControl(false);
            }

            ssidService.saveSsid(ssid, 0, false, null);
        }
    }

    /**
     * Name, URL, both IP ranges and the source MAC are sanitized, and a missing site becomes
     * Default, before each policy is saved.
     */
    private void restoreFreeAuthPolicies(JsonParser parser) throws IOException
    {
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            FreeAuthenticationPolicy freeAuthenticationPolicy = parser.readValueAs(FreeAuthenticationPolicy.class);
            freeAuthenticationPolicy.setName(StringUtil.sanitize(freeAuthenticationPolicy.getName()));
            freeAuthenticationPolicy.setUrl(StringUtil.sanitize(freeAuthenticationPolicy.getUrl()));
            freeAuthenticationPolicy.setSourceIpRange(StringUtil.sanitize(freeAuthenticationPolicy.getSourceIpRange()));
            freeAuthenticationPolicy
                    .setDestinationIpRange(StringUtil.sanitize(freeAuthenticationPolicy.getDestinationIpRange()));
            freeAuthenticationPolicy.setSourceMac(StringUtil.sanitize(freeAuthenticationPolicy.getSourceMac()));
            if (null == freeAuthenticationPolicy.getSite()) {
                freeAuthenticationPolicy.setSite("Default");
            }

            SiteHolder.setThreadSite(freeAuthenticationPolicy.getSite());
            freeAuthService.saveFreeAuthenticationPolicy(freeAuthenticationPolicy, false);
        }
    }

    /**
     * Saved straight through mongoTemplate with a null id, so a new document is inserted; the site
     * field is left as read from the file.
     */
    private void restoreBandSteering(JsonParser parser) throws IOException
    {
        BandSteering bandSteering = parser.readValueAs(BandSteering.class);
        bandSteering.setId(null);
        mongoTemplate.save(bandSteering);
    }

    /**
     * No site defaulting is applied here; if a failure leaves no setting at all,
     * ensureHistoryRetention creates one.
     */
    private void restoreHistoryRetention(JsonParser parser) throws IOException
    {
        HistoryRetentionSetting retentionSetting = parser.readValueAs(HistoryRetentionSetting.class);
        globalSettingService.saveHistoryRetentionSetting(retentionSetting);
    }

    /**
     * Saved directly, keeping any id from the file, so save replaces a document with that id or
     * inserts one. A setting with no site is logged and moved to Default.
     */
    private void restoreMesh(JsonParser parser) throws IOException
    {
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            MeshSetting meshSetting = parser.readValueAs(MeshSetting.class);
            if (null == meshSetting.getSite()) {
                logger.warn("Restoring mesh setting, and its site is null");
                meshSetting.setSite("Default");
            }

            mongoTemplate.save(meshSetting);
        }
    }

    /**
     * Same handling as mesh settings: saved directly, with a null site replaced by Default.
     */
    private void restoreRoaming(JsonParser parser) throws IOException
    {
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            RoamingSetting roamingSetting = parser.readValueAs(RoamingSetting.class);
            if (null == roamingSetting.getSite()) {
                logger.warn("Restoring roaming setting, and its site is null");
                roamingSetting.setSite("Default");
            }

            mongoTemplate.save(roamingSetting);
        }
    }

    /**
     * Deletes schedules again before adding, so the file's schedules replace whatever is stored.
     * Each entry is read as a generic JSON object first so that its scheduleType can choose the
     * bean class. Reboot schedules use their own site, AutoBackup schedules always go to Default,
     * and any other type is logged and dropped.
     */
    private void restoreSchedules(JsonParser parser) throws IOException
    {
        scheduleService.deletAllSchedules();

        while (parser.nextToken() != JsonToken.END_ARRAY) {

            JSONObject scheduleJson = parser.readValueAs(JSONObject.class);
            String scheduleType = scheduleJson.optString("scheduleType");
            switch (scheduleType) {
            case "Reboot":
                RebootSchedule rebootSchedule = JsonUtils.toBean(scheduleJson, RebootSchedule.class);
                SiteHolder.setThreadSite(rebootSchedule.getSite());
                scheduleService.addSchedule(rebootSchedule);
                break;
            case "AutoBackup":
                AutoBackupSchedule backupSchedule = JsonUtils.toBean(scheduleJson,
                        AutoBackupSchedule.class);
                SiteHolder.setThreadSite("Default");
                scheduleService.addSchedule(backupSchedule);
                break;
            default:
                logger.warn("Restoring schedule, unknown type {}", scheduleType);
            }
        }
    }

    /**
     * Merges each AP from the file into the stored record with the same MAC while holding that
     * MAC's lock. For files of version 2.7.0 or later, a missing AP is created adopted and an
     * unadopted one is adopted, both with status 0; older files skip such APs. Every AP kept is
     * added to backupApMacs, which decides what finishRestore forgets.
     */
    private void restoreAps(JsonParser parser) throws IOException
    {
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            Ap ap = parser.readValueAs(Ap.class);
            String apMac = ap.getMac();
            // Entries without a MAC cannot be matched to a stored AP and are skipped.
            if (null == apMac) {
                continue;
            }
            // The per-MAC lock keeps this read, merge and write from interleaving with other code
            // that locks the same MAC.
            synchronized (LockRegistry.getApLock(apMac)) {
                Ap existAp = apMonitorService.getApDetail(apMac);
                if (null == existAp) {
                    if (isVersionAtLeast("2.7.0")) {
                        // ap in backup file is missing here, create it as adopted
                        existAp = new Ap();
                        existAp.setMac(apMac);
                        existAp.setAdopted(true);
                        existAp.setStatus(0);
                    } else {
                        // before 2.7.0, we cannot adopt ap
                        continue;
                    }
                }
                
                if (!existAp.isAdopted()) {
                    if (isVersionAtLeast("2.7.0")) {
                        // adopt this ap
                        existAp.setAdopted(true);
                        existAp.setStatus(0);
                    }
                    else {
                        // before 2.7.0, we cannot adopt ap
                        continue;
                    }
                }
                
                // Added only after the adoption checks pass, so an AP skipped for an old file
                // version counts as missing from the backup and is forgotten if it is adopted.
                backupApMacs.add(apMac);
   
                mergeApSite(existAp, ap);
                mergeApDetails(existAp, ap);                     
                // The mesh configuration is cleared before the save, whatever the stored record
                // held.
                existAp.setMeshConf(null);
                apMonitorService.refreshAp(existAp);
  
                // Binds the MAC in SiteHolder to the AP's site after the merge, which may have
                // changed that site.
                SiteHolder.bindApAndSite(apMac, existAp.getSite());
            }
        }
    }

    /**
     * When the file names a site, statistics under a different old site are deleted, the cached AP
     * is evicted and the new site is set; WLAN group names and ids are copied per band only when
     * both are present. With no site, the AP moves to Default and takes Default's default WLAN
     * groups for radio 0 and radio 1 where they exist.
     */
    private void mergeApSite(Ap exist, Ap restore)
    {
        String apMac = exist.getMac();
        String site = restore.getSite();
        
        if(null!=site){
            if(null != exist.getSite() && !exist.getSite().equals(site)) {
                apMonitorService.deleteApStats(apMac, exist.getSite());
            }
            ApCacheService.evictAp(exist);
            exist.setSite(site);
            
            if(null!=restore.getWlan2g() && null!=restore.getWlanGroupId2G()){
                exist.setWlan2g(StringUtil.sanitize(restore.getWlan2g()));
                exist.setWlanGroupId2G(restore.getWlanGroupId2G());
            }
            if(null!=restore.getWlan5g() && null!=restore.getWlanGroupId5G()){
                exist.setWlan5g(StringUtil.sanitize(restore.getWlan5g()));
                exist.setWlanGroupId5G(restore.getWlanGroupId5G());
            }
        }else {
            site = "Default";
            SiteHolder.setThreadSite(site);
            exist.setSite(site);
            WlanGroup wlann0 = wlanGroupService.getDefWlanByRadioId(0);
            if(null!=wlann0){
                exist.setWlanGroupId2G(wlann0.getWlanId());
                exist.setWlan2g(wlann0.getName());
            }
            WlanGroup wlann1 = wlanGroupService.getDefWlanByRadioId(1);
            if(null!=wlann1){
                exist.setWlanGroupId5G(wlann1.getWlanId());
                exist.setWlan5g(wlann1.getName());
            }
        }
    }
    
    /**
     * Copies each non-null field from the file over the stored AP, so stored values survive
     * wherever the file is silent. Bind VLAN and LAN port settings are the exception: they are
     * cleared first and end up null unless the file supplies them. Radio settings are taken only
     * when the file's deviceMisc has a non-empty customize region.
     */
    private void mergeApDetails(Ap exist, Ap restore)
    {
        if (null != restore.getName()) exist.setName(CommonUtils.formatName(restore.getName()));
        if (null != restore.getIp()) exist.setIp(restore.getIp());
        if(null != restore.getModel()) exist.setModel(restore.getModel());
        if (null != restore.getVersion()) exist.setVersion(restore.getVersion());
        if (null != restore.getModelVersion()) exist.setModelVersion(restore.getModelVersion());
        if (null != restore.getModelModelVersion()) exist.setModelModelVersion(restore.getModelModelVersion());
        if (null != restore.getHwVersion()) exist.setHwVersion(restore.getHwVersion());
        
        if (null != restore.getAdoptInfo()) exist.setAdoptInfo(restore.getAdoptInfo());
        if (null != restore.getDeviceMisc()) exist.setDeviceMisc(restore.getDeviceMisc());
        
        if (null != restore.getIpSetting()) {
            // Compared against the stored setting before it is overwritten, so a changed IP
            // configuration can be flagged in IpChangeTracker.
            checkIpSettingChange(exist, restore.getIpSetting());
            exist.setIpSetting(restore.getIpSetting());
        }
        exist.setBindVlan(null);
        exist.setLanPortSettings(null);
        if (null != restore.getBindVlan()) exist.setBindVlan(restore.getBindVlan());
        if (null != restore.getLanPortSettings()) exist.setLanPortSettings(restore.getLanPortSettings());

        // Copied unconditionally, unlike the fields around it.
        exist.setRogueStatus(restore.isRogueStatus());
        if (null != restore.getDeviceMisc() && !StringUtils.isEmpty(restore.getDeviceMisc().getCustomizeRegion())) {
            logger.debug("new restore file checked, override radio config with file...");
            if (null != restore.getRadio()) {
                exist.setRadio(restore.getRadio());
            }
            if (null != restore.getRadio5g()) {
                exist.setRadio5g(restore.getRadio5g());
            }
        }
        if (null != restore.getLoadBalance()) exist.setLoadBalance(restore.getLoadBalance());
        if (null != restore.getLoadBalance5g()) exist.setLoadBalance5g(restore.getLoadBalance5g());
        if (null != restore.getRssi()) exist.setRssi(restore.getRssi());
        if (null != restore.getRssi5g()) exist.setRssi5g(restore.getRssi5g());
        if (null != restore.getTrunkSetting()) exist.setTrunkSetting(restore.getTrunkSetting());
        // Runs after mergeApSite, so the WLAN group ids used to resolve indexes are the restored
        // ones.
        mergeSsidOverrides(exist, 0, restore.getSsidOverrides());
        mergeSsidOverrides(exist, 1, restore.getSsidOverrides5g());
        if (null != restore.getWirelessLinked()) exist.setWirelessLinked(restore.getWirelessLinked());
        if (null != restore.getControllerSetting()) exist.setControllerSetting(restore.getControllerSetting());
        if (null != restore.getLocation()) exist.setLocation(restore.getLocation());
    }
    
    /**
     * Recomputes each override's index from the SSID with the same name in the AP's WLAN group for
     * that radio: radio 0 uses the 2G group, any other radio the 5G group. If the group has no
     * SSIDs, or the file had no overrides, that radio's overrides are set to null. An override
     * whose name matches no SSID keeps the index from the file.
     */
    private void mergeSsidOverrides(Ap exist, Integer radioId, List<SsidOverride> overrides)
    {
        if (!CollectionUtils.isEmpty(overrides)) {
            if (radioId.intValue() == 0) {
                List<Ssid> ssidList = ssidService.getSsidsByRadioIdAndWlanId(radioId, exist.getWlanGroupId2G());
                if (!CollectionUtils.isEmpty(ssidList)) {
                    for (SsidOverride override : overrides) {
                        String globalSsid = override.getGlobalSsid();
                        for (Ssid ssid : ssidList) {
                            // When two SSIDs share a name, the last one in the list sets the
                            // index. Example: an override for "Guest" with SSIDs Guest (idInt 3)
                            // and Office (idInt 1) gets index 3.
                            if (ssid.getName().equals(globalSsid)) {
                                override.setIndex(ssid.getIdInt());
                            }
                        }
                    }
                }
                else {
                    overrides = null;
                }
            }
            else {
                List<Ssid> ssidList = ssidService.getSsidsByRadioIdAndWlanId(radioId, exist.getWlanGroupId5G());
                if (!CollectionUtils.isEmpty(ssidList)) {
                    for (SsidOverride override : overrides) {
                        String globalSsid = override.getGlobalSsid();
                        for (Ssid ssid : ssidList) {
                            if (ssid.getName().equals(globalSsid)) {
                                override.setIndex(ssid.getIdInt());
                            }
                        }
                    }
                }
                else {
                    overrides = null;
                }
            }
        }
        else {
            overrides = null;
        }
        
        if(radioId.intValue() == 0){
            exist.setSsidOverrides(overrides);
        }else{
            exist.setSsidOverrides5g(overrides);
        }
    }

    /**
     * Each entry links a stored AP to a scheduler profile looked up by name in the AP's site,
     * which depends on the AP and profile fields having been restored earlier. The field loop
     * collects the entry's values, and any other field name is only logged.
     */
    private void restoreApAssociations(JsonParser parser) throws IOException
    {
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            String apMac = null;
            String profileName = null;
            Boolean schedulerAction = null;

            JsonToken token;
            while ((token = parser.nextToken()) != JsonToken.END_OBJECT) {
                if (JsonToken.FIELD_NAME.equals(token)) {
                    String field = parser.getCurrentName();
                    parser.nextToken();
                    switch (field) {
                    case "apMac":
                        apMac = parser.getValueAsString();
                        break;
                    case "profileName":
                        profileName = parser.getValueAsString();
                        break;
                    case "schedulerAction":
                        // A value that is not a JSON boolean makes getBooleanValue throw a parse
                        // exception, which aborts the whole restore through the IOException
                        // handler in restoreFromStream.
                        schedulerAction = parser.getBooleanValue();
                        break;
                    default:
                        logger.warn("Restoring ap association, unrecognized filed {}", parser.getCurrentName());
                    }
                }
            }

            // An entry missing any of the three values is skipped without logging.
            if (StringUtils.isEmpty(apMac) || StringUtils.isEmpty(profileName) || null == schedulerAction) {
                continue;
            }

            Ap ap = apMonitorService.getApByMac(apMac);
            if (null == ap) {
                logger.debug("AP {} not exit", apMac);
                continue;
            }
            
            String site = ap.getSite();
            if (null == site) {
            	logger.debug("AP site is empty");
            	site = "Default";
            } 
            
            Profile profile = profileRepository.findByNameAndSite(profileName, site);
            if (null == profile) {
                logger.debug("Profile {} not exist in site {}", profileName, site);
                continue;
            }

            ap.setSchedulerAction(schedulerAction);
            ap.setSchedulerId(profile.getId());
            apMonitorService.refreshAp(ap);
        }
    }
    
    /**
     * With no stored IP setting there is nothing to compare, so no change is flagged.
     */
    private void checkIpSettingChange(Ap exist, IpSetting restore)
    {
        IpSetting dbIpSetting = exist.getIpSetting();
        if(null==dbIpSetting){
            return;
        }
        if(apMonitorService.checkIpChange(dbIpSetting, restore)){
            IpChangeTracker.markChanged(exist.getMac());
        }
    }

    /**
     * Each rogue AP is saved as read from the file, including any id it carries.
     */
    private void restoreRogueAps(JsonParser parser) throws IOException
    {
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            RogueAp rogueAp = parser.readValueAs(RogueAp.class);
            rogueRepository.save(rogueAp);
        }
    }

    /**
     * First unblocks every currently blocked client, so the file's list replaces the old one. Each
     * entry is then matched by MAC and site: an active client is blocked through
     * clientService.block, an inactive one just has its flag set, and an unknown MAC is stored as
     * an offline blocked client.
     */
    private void restoreBlockClients(JsonParser parser) throws IOException
    {
        List<Client> blockClients = clientService.getAllBlockClients();
        if (!CollectionUtils.isEmpty(blockClients)) {
            for (Client client : blockClients) {
                synchronized (LockRegistry.getLock(client.getMac())) {
                    client.setBlock(false);
                    clientService.refreshClient(client);
                }
            }
        }

        while (parser.nextToken() != JsonToken.END_ARRAY) {
            Client client = parser.readValueAs(Client.class);
            // An entry whose sanitized MAC is null is skipped.
            String macAddr = StringUtil.sanitize(client.getMac());
            if (null == macAddr) {
                continue;
            }
            
            client.setMac(macAddr);
            String site = client.getSite();
            if (null == site) {
                site = "Default";
                client.setSite(site);
            }

            SiteHolder.setThreadSite(site);
            List<Client> blockClientList = clientService.getSiteBlockClients(site);
            // Each entry is checked against the clients currently stored as blocked for its site;
            // once a site has 500, later entries for that site are skipped.
            if (null != blockClientList && blockClientList.size() >= 500) {
                continue;
            }

            Client existingClient = clientService.getClient(macAddr, site);
            if (null != existingClient) {
                if (existingClient.isActive()) {
                    // need to send client block command, do it in another call
                    clientService.block(macAddr);
                }
                else {
                    synchronized (LockRegistry.getLock(macAddr)) {
                        // no need to send command, just set the mac in block list
                        existingClient.setBlock(true);
                        clientService.refreshClient(existingClient);
                    }
                }
            }
            else {
                // create offline client
                client.setActive(false);
                client.setBlock(true);
                // The new offline client's first-seen time is taken from the last-seen time in the
                // file.
                client.setFirstSeen(client.getLastSeen());
                synchronized (LockRegistry.getLock(macAddr)) {
                    clientService.refreshClient(client);
                }
            }
        }
    }

    /**
     * Clears every existing client rate limit, and the matching statistics entry, before applying
     * the file's entries. An entry needs a setting with both rates present and non-negative, and a
     * site accepts no more entries once it holds 3000 limited clients. A known client gets the
     * setting applied; an unknown MAC is stored as a new client only if at least one rate is
     * positive.
     */
    private void restoreRateLimitClients(JsonParser parser) throws IOException
    {
        List<Client> rateLimitClientList = clientService.getClients();
        if (!CollectionUtils.isEmpty(rateLimitClientList)) {
            for (Client client : rateLimitClientList) {
                if (null == client.getClientRateLimitSetting()) continue;

                synchronized (LockRegistry.getLock(client.getMac())) {
                    client.setClientRateLimitSetting(null);
                    clientService.refreshClient(client);
                    statService.refreshRateLimit(client);
                }
            }
        }

        while (parser.nextToken() != JsonToken.END_ARRAY) {
            Client client = parser.readValueAs(Client.class);
            String macAddr = StringUtil.sanitize(client.getMac());
            if (null == macAddr) {
                continue;
            }
            
            client.setMac(macAddr);
            String site = client.getSite();
            if (null == site) {
                site = "Default";
                client.setSite(site);
            }

            // max entry on rate limit list is 3000
            ClientRateLimitSetting clientRateLimitSetting = client.getClientRateLimitSetting();
            // Example: download 0 and upload 0 pass this check, so a known client gets them
            // applied while an unknown MAC is then skipped below; a rate of -1 is rejected here.
            if (null == clientRateLimitSetting || null == clientRateLimitSetting.getDownloadRateLimit()
                    || null == clientRateLimitSetting.getUploadRateLimit() || clientRateLimitSetting.getDownloadRateLimit() < 0
                    || clientRateLimitSetting.getUploadRateLimit() < 0) {
                continue;
            }

            // The count is read again for every entry, so clients limited earlier in this loop
            // count toward the 3000.
            if (clientService.getClientRateLimitCount(site) >= 3000) {
                continue;
            }

            Client existingClient = clientService.getClient(macAddr, site);
            if (null != existingClient) {
                synchronized (LockRegistry.getLock(macAddr)) {
                    existingClient.setClientRateLimitSetting(clientRateLimitSetting);
                    clientService.refreshClient(existingClient);
                    statService.refreshRateLimit(existingClient);
                }
            }
            else {
                if (clientRateLimitSetting.getDownloadRateLimit() <= 0
                        && clientRateLimitSetting.getUploadRateLimit() <= 0) {
                    continue;
                }
                
                client.setFirstSeen(client.getLastSeen());
                synchronized (LockRegistry.getLock(macAddr)) {
                    clientService.refreshClient(client);
                }
            }
        }
    }

    /**
     * Group names are sanitized and the whole array is added in one call. restoreSsids later looks
     * these groups up by name.
     */
    private void restoreAccessSubnetGroups(JsonParser parser) throws IOException
    {
        List<AccessSubnetGroup> asgList = new ArrayList<>();
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            AccessSubnetGroup subnetGroup = parser.readValueAs(AccessSubnetGroup.class);
            subnetGroup.setGroupName(StringUtil.sanitize(subnetGroup.getGroupName()));
            asgList.add(subnetGroup);
        }
        accessSubnetService.addSubnetGroups(asgList);
    }

    /**
     * Reads an object whose "operator" array is saved straight through mongoTemplate after the
     * name and password are sanitized. Operators must be saved before the privilege field for
     * their privileges to be kept.
     */
    private void restoreHotspot(JsonParser parser) throws IOException
    {
        JsonToken token;
        while ((token = parser.nextToken()) != JsonToken.END_OBJECT) {
            if (JsonToken.FIELD_NAME.equals(token)) {
                String field = parser.getCurrentName();
                parser.nextToken();
                switch (field) {
                case "operator":
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        Operator operator = parser.readValueAs(Operator.class);
                        operator.setName(StringUtil.sanitize(operator.getName()));
                        operator.setPassword(StringUtil.sanitize(operator.getPassword()));
                        mongoTemplate.save(operator);
                    }
                    break;
                default:
                    logger.warn("Restoring Hotspot data, unrecognized filed {}", parser.getCurrentName());
                }
            }
        }
    }

    /**
     * The MAC address and expiration time are sanitized before each update.
     */
    private void restoreLocalUsers(JsonParser parser) throws IOException
    {
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            LocalUser localUser = parser.readValueAs(LocalUser.class);
            localUser.setMacAddress(StringUtil.sanitize(localUser.getMacAddress()));
            localUser.setExpirationTime(StringUtil.sanitize(localUser.getExpirationTime()));
            localUserService.updateUser(localUser);
        }
    }

    /**
     * Each voucher code is sanitized before the voucher is updated.
     */
    private void restoreVouchers(JsonParser parser) throws IOException
    {
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            Voucher voucher = parser.readValueAs(Voucher.class);
            voucher.setCode(StringUtil.sanitize(voucher.getCode()));
            voucherService.updateVoucher(voucher);
        }
    }

    /**
     * Only the picture records are saved here; their file contents arrive in the portalImgFile
     * field and are handled by restorePictureFiles.
     */
    private void restorePortalImages(JsonParser parser) throws IOException
    {
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            PortalWebUIPicture picture = parser.readValueAs(PortalWebUIPicture.class);
            portalPictureService.savePictureRecord(picture);
        }
    }

    /**
     * Uses the fully qualified domain class because java.util.Map is already imported. The maps
     * are collected and added in one call.
     */
    private void restoreMaps(JsonParser parser) throws IOException
    {
        List<com.elranex.eap.domain.eap.Map> list = new ArrayList<>();
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            list.add(parser.readValueAs(com.elranex.eap.domain.eap.Map.class));
        }
        mapService.addMaps(list);
    }

    /**
     * Serves both portalImgFile and mapFile. Each entry pairs a fileId with base64 data. An entry
     * without an id is ignored. When GridFS has reached its size limit or the data is empty, the
     * record with that id is deleted instead of storing a file, so that record does not remain
     * without its file.
     */
    private void restorePictureFiles(JsonParser parser) throws IOException
    {
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            String fileId = null;
            String fileData = null;
            JsonToken token;
            while ((token = parser.nextToken()) != JsonToken.END_OBJECT) {
                if (JsonToken.FIELD_NAME.equals(token)) {
                    String field = parser.getCurrentName();
                    parser.nextToken();
                    switch (field) {
                    case "fileId":
                        fileId = parser.getValueAsString();
                        break;
                    case "fileData":
                        fileData = parser.getValueAsString();
                        break;
                    default:
                        logger.warn("Restoring picture file, unrecognized filed {}", parser.getCurrentName());
                    }
                }
            }

            if (StringUtils.isEmpty(fileId)) continue;
            if (portalPictureService.checkGridFsReachMaxSize() || StringUtils.isEmpty(fileData)) {
                portalPictureService.delPictureRecordByFileId(fileId);
            }
            else {
                portalPictureService.savePictureBase64FileToGridfs(fileId, fileData);
            }
        }
    }

    private void restoreCloudKey(JsonParser parser) throws IOException
    {
        // When no cloud key is available, the value is skipped whole and the method returns.
        if (CommonUtils.isCloudKeyUnavailable()) {
            parser.skipChildren();
            return;
        }
        // The same params object is passed to both the basic and the network config setters, with
        // null as their first argument.
        CloudKeyEntry cloudKey = parser.readValueAs(CloudKeyEntry.class);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("params", JsonUtils.toJson(cloudKey));
        cloudKeyService.setCloudKeyBasicConfig(null, jsonObject);
        cloudKeyService.setCloudKeyNetworkConfig(null, jsonObject);
    }

    /**
     * A guest is kept only if it has a site and its SSID can be found by name, WLAN id and radio
     * id within that site; the found SSID's integer id replaces the one from the file. Kept guests
     * are written in batches of batchSize, and the final call after the loop runs even when the
     * list is empty.
     */
    private void restoreGuests(JsonParser parser) throws IOException
    {
        List<Guest> guestList = new ArrayList<>();
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            Guest guest = parser.readValueAs(Guest.class);

            if (StringUtils.isEmpty(guest.getSite())) {
                logger.debug("Guest site is empty");
                continue;
            }
            SiteHolder.setThreadSite(guest.getSite());

            if (!StringUtils.isEmpty(guest.getSsidName()) && !StringUtils.isEmpty(guest.getWlanId()) && null != guest.getRadioId()) {
                Ssid searchSsid = ssidService.getSsidByName(guest.getSsidName(), guest.getWlanId(), guest.getRadioId());
                if (null != searchSsid) {
                    guest.setSsidId(searchSsid.getIdInt());
                    guestList.add(guest);

                    if (guestList.size() >= batchSize) {
                        guestService.addGuests(guestList);
                        guestList.clear();
                    }
                }
                else {
                    logger.debug("Cannot find ssid by name {}, wlanId {} and radioId {}",
                            guest.getSsidName(), guest.getWlanId(), guest.getRadioId());
                }
            }
            else {
                logger.debug("Guest ssidName {}, wlanId {}, radioId {} illegal.",
                        guest.getSsidName(), guest.getWlanId(), guest.getRadioId());
            }
        }

        guestService.addGuests(guestList);
    }

    /**
     * Batched insert: each time batchSize records accumulate they are written and the buffer is
     * cleared, and whatever remains is written after the loop. The logs, alerts and RA statistics
     * handlers below follow the same pattern.
     */
    private void restoreClientHistory(JsonParser parser) throws IOException
    {
        List<ClientHistory> list = new ArrayList<>();
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            list.add(parser.readValueAs(ClientHistory.class));
            if (list.size() >= batchSize) {
                clientHistoryService.addHistories(list);
                list.clear();
            }
        }
        clientHistoryService.addHistories(list);
    }

    private void restoreLogs(JsonParser parser) throws IOException
    {
        List<LogInfo> list = new ArrayList<>();
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            list.add(parser.readValueAs(LogInfo.class));
            if (list.size() >= batchSize) {
                logService.addLogs(list);
                list.clear();
            }
        }
        logService.addLogs(list);
    }

    private void restoreAlerts(JsonParser parser) throws IOException
    {
        List<AlertInfo> list = new ArrayList<>();
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            list.add(parser.readValueAs(AlertInfo.class));
            if (list.size() >= batchSize) {
                alertService.addAlerts(list);
                list.clear();
            }
        }
        alertService.addAlerts(list);
    }

    private void restoreRaHourly(JsonParser parser) throws IOException
    {
        List<StatRAHourly> list = new ArrayList<>();
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            list.add(parser.readValueAs(StatRAHourly.class));
            if (list.size() >= batchSize) {
                statService.addStatRaHourly(list);
                list.clear();
            }
        }
        statService.addStatRaHourly(list);
    }

    private void restoreRaDaily(JsonParser parser) throws IOException
    {
        List<StatRADaily> list = new ArrayList<>();
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            list.add(parser.readValueAs(StatRADaily.class));
            if (list.size() >= batchSize) {
                statService.addStatRaDaily(list);
                list.clear();
            }
        }
        statService.addStatRaDaily(list);
    }

    /**
     * Unlike the handlers above, each lifetime statistic is added one at a time without batching.
     */
    private void restoreStatLifeClients(JsonParser parser) throws IOException
    {
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            StatLifeClient client = parser.readValueAs(StatLifeClient.class);
            statService.addStatLifeClient(client);
        }
    }

    /**
     * Runs only from the failure handler in restoreFromStream. Creates a Default site and
     * privileges when none exist, then fills in any missing WLAN groups, SSH, management VLAN,
     * band steering and user account settings for each site, and finally the history retention
     * setting. Each step checks before it creates, so data restored before the failure is kept.
     */
    private void ensureDefaults()
    {
        ensureDefaultSite();
        ensureDefaultPrivileges();

        // Iterates the sites that exist after ensureDefaultSite, so a Default site created just
        // above is covered too.
        for (Site site : siteService.getSites()) {
            ensureWlanGroups(site);
            ensureSshSetting(site);
            ensureManagementVlan(site);
            ensureBandSteering(site);
            ensureUserAccount(site);
        }
        
        ensureHistoryRetention();
    }

    /**
     * Adds a system-default site named Default only when no site exists at all.
     */
    private void ensureDefaultSite()
    {
        if (CollectionUtils.isEmpty(siteService.getSites())) {
            logger.warn("After restore, site is empty");

            Site site = new Site();
            site.setSystemDefault(true);
            site.setSiteName("Default");
            site.setName("Default");
            siteService.addSite(site);
        }
    }

    /**
     * Only when no privilege exists at all: gives every user a privilege on Default with that
     * user's own role, then repeats the default-user and owner fixes used after restorePrivileges.
     */
    private void ensureDefaultPrivileges()
    {
        List<Privilege> privilegeList = privilegeService.getAll();
        if (CollectionUtils.isEmpty(privilegeList)) {
            logger.warn("After restore, privilege is empty");

            List<Privilege> defaultPrivileges = new ArrayList<>();
            for (User user : userService.getAll()) {
                Privilege privilege = new Privilege();
                privilege.setUserName(user.getName());
                privilege.setSiteName("Default");
                privilege.setRole(user.getRole());
                defaultPrivileges.add(privilege);
            }
            privilegeService.savePrivlileges(defaultPrivileges);

            userService.resetDefaultUserLastSite();
            fixDefaultUserPrivileges();
            fixOwnerPrivilege();
        }
    }

    /**
     * When the site has no WLAN group, creates two default groups named Default, one for radio 0
     * and one for radio 1, each limited to DEFAULT_MAX_SSIDS.
     */
    private void ensureWlanGroups(Site site)
    {
        SiteHolder.setThreadSite(site.getSiteName());
        if (CollectionUtils.isEmpty(wlanGroupService.getAllBySite())) {
            logger.warn("After restore, wlan group is empty on site {}", site.getSiteName());

            WlanGroup wlanGroup0 = new WlanGroup();
            wlanGroup0.setIsDefault(true);
            wlanGroup0.setSite(site.getSiteName());
            wlanGroup0.setMaxSsids(CommonResponses.DEFAULT_MAX_SSIDS);
            wlanGroup0.setName("Default");
            wlanGroup0.setRadioId(0);
            wlanGroupService.saveWlanGroup(wlanGroup0, false);

            WlanGroup wlanGroup1 = new WlanGroup();
            wlanGroup1.setIsDefault(true);
            wlanGroup1.setSite(site.getSiteName());
            wlanGroup1.setMaxSsids(CommonResponses.DEFAULT_MAX_SSIDS);
            wlanGroup1.setName("Default");
            wlanGroup1.setRadioId(1);
            wlanGroupService.saveWlanGroup(wlanGroup1, false);
        }
    }

    /**
     * When the site has no SSH setting, creates one with SSH disabled on port 22.
     */
    private void ensureSshSetting(Site site)
    {
        SiteHolder.setThreadSite(site.getSiteName());
        if (null == globalSettingService.getSshSetting()) {
            logger.warn("After restore, ssh setting is null on site {}", site.getSiteName());

            SshSetting sshSetting = new SshSetting();
            sshSetting.setSite(site.getSiteName());
            sshSetting.setSshenable(false);
            sshSetting.setSshserverPort(22);
            SiteHolder.setThreadSite(sshSetting.getSite());
            globalSettingService.saveSshSetting(sshSetting, false);
        }
    }

    /**
     * When the site has no management VLAN setting, creates one that is disabled with VLAN id 1.
     */
    private void ensureManagementVlan(Site site)
    {
        SiteHolder.setThreadSite(site.getSiteName());
        if (null == globalSettingService.getManagementVlanSetting()) {
            logger.warn("After restore, management vlan setting is null on site {}", site.getSiteName());

            ManagementVlanSetting managementVlanSetting = new ManagementVlanSetting();
            managementVlanSetting.setSite(site.getSiteName());
            managementVlanSetting.setManagementVlanEnable(false);
            managementVlanSetting.setManagementVlanId(1);
            SiteHolder.setThreadSite(managementVlanSetting.getSite());
            globalSettingService.saveManagementVlanSetting(managementVlanSetting, false);
        }
    }

    /**
     * When the site has no band steering setting, initBandSteering creates it.
     */
    private void ensureBandSteering(Site site)
    {
        SiteHolder.setThreadSite(site.getSiteName());
        if (null == globalSettingService.getBandSteering()) {
            logger.warn("After restore, band steering is null on site {}", site.getSiteName());
            globalSettingService.initBandSteering();
        }
    }

    /**
     * When the site has no user account setting, one is created through initUserAccountSetting. No
     * site is set on the object itself; only SiteHolder carries the site here.
     */
    private void ensureUserAccount(Site site)
    {
        SiteHolder.setThreadSite(site.getSiteName());
        if (null == globalSettingService.getUserAccountSetting()) {
            logger.warn("After restore, user account is null on site {}", site.getSiteName());

            UserAccountSetting accountSetting = new UserAccountSetting();
            accountSetting.setOldName("admin");
            accountSetting.setOldPassword("admin");
            accountSetting.setUserName("admin");
            accountSetting.setPassword("admin");
            globalSettingService.initUserAccountSetting(accountSetting);
        }
    }

    /**
     * When no history retention setting exists, a new HistoryRetentionSetting with its constructor
     * defaults is saved.
     */
    private void ensureHistoryRetention()
    {
        if (null == globalSettingService.getHistoryRetentionSetting()) {
            logger.warn("After restore, history retention setting is null");
            
            HistoryRetentionSetting setting = new HistoryRetentionSetting();
            globalSettingService.saveHistoryRetentionSetting(setting);
        }
    }

    /**
     * Compares versions numerically through CommonUtils.parseVersion. A missing or unparseable
     * version counts as older, so restoreAps then skips APs that are missing or unadopted.
     */
    private boolean isVersionAtLeast(String atLeastVersion)
    {
        if(null==restoreVersion) return false;
        
        try{
            return CommonUtils.parseVersion(restoreVersion) >= CommonUtils.parseVersion(atLeastVersion);
        }
        catch(Exception e){
            logger.warn("Parse Version wrong, restoreFileVersion is {}, and target version is {}", restoreVersion, atLeastVersion);
            return false;
        }
    }

}
