/*
 * Restores the controller's database from an uploaded backup stream. The stream is decrypted,
 * gunzipped and parsed as JSON tokens. The leading header fields (database version, software
 * version, platform, backup time, mode) are checked first. Then the existing configuration and
 * data are cleared, and each remaining top-level field is handed by table name to a
 * CompatibleRestorer. A rollback copy is taken just before clearing, and it is written back if
 * anything throws after that point. After a full pass, adopted APs are reconciled with the APs
 * named in the file, limits are enforced and default maps added; the values passed between these
 * steps live in static fields that are reset around each run.
 */
package com.elranex.eap.monitor.backup.impl;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.gridfs.GridFS;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.account.User;
import com.elranex.eap.domain.cloud.CloudUser;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.globalsetting.HistoryRetentionSetting;
import com.elranex.eap.domain.mesh.bean.MeshRelation;
import com.elranex.eap.domain.message.ForgetType;
import com.elranex.eap.domain.portal.PortalWebUIPicture;
import com.elranex.eap.domain.roaming.cache.RoamingApDTORecord;
import com.elranex.eap.domain.roaming.cache.RoamingClientDTORecord;
import com.elranex.eap.domain.site.Privilege;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.domain.system.ControllerInfo;
import com.elranex.eap.constants.ProductInfo;
import com.elranex.eap.log.AuthEventCodes;
import com.elranex.eap.log.EventLogger;
import com.elranex.eap.monitor.backup.IRestoreService;
import com.elranex.eap.monitor.backup.IRollBackService;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.CompatibleRestorer;
import com.elranex.eap.monitor.cloud.clouduser.repo.CloudUserRepository;
import com.elranex.eap.monitor.cloud.clouduser.util.CloudUserLogUtil;
import com.elranex.eap.monitor.compatibility.DbVersionChecker;
import com.elranex.eap.monitor.compatibility.service.DbCompatibleServiceI;
import com.elranex.eap.monitor.event.PublishEvent;
import com.elranex.eap.monitor.globalsetting.repo.FreeAuthenticationRepository;
import com.elranex.eap.monitor.globalsetting.repo.MacAddressRepository;
import com.elranex.eap.monitor.globalsetting.repo.ManagementVlanSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.ProfileRepository;
import com.elranex.eap.monitor.globalsetting.repo.ProfileTimeRepository;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepository;
import com.elranex.eap.monitor.globalsetting.repo.StationMacListRepository;
import com.elranex.eap.monitor.globalsetting.repo.SubnetRepository;
import com.elranex.eap.monitor.globalsetting.repo.WlanGroupRepository;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingServiceI;
import com.elranex.eap.monitor.hotspot.repo.LocalUserRepository;
import com.elranex.eap.monitor.hotspot.repo.OperatorRepository;
import com.elranex.eap.monitor.hotspot.repo.VoucherRepository;
import com.elranex.eap.monitor.hotspot.security.SessionFlags;
import com.elranex.eap.monitor.mesh.repo.StatMeshInfoRepository;
import com.elranex.eap.monitor.mesh.service.StatMeshServiceI;
import com.elranex.eap.monitor.monitor.cache.SiteStatsCache;
import com.elranex.eap.monitor.monitor.repo.ApChannelRepository;
import com.elranex.eap.monitor.monitor.repo.ApComponentRepository;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.monitor.monitor.repo.ClientHistoryRepository;
import com.elranex.eap.monitor.monitor.repo.ClientRepository;
import com.elranex.eap.monitor.monitor.repo.MapRepository;
import com.elranex.eap.monitor.monitor.repo.ModelFwRepository;
import com.elranex.eap.monitor.monitor.repo.OmadaLogRepository;
import com.elranex.eap.monitor.monitor.repo.RogueRepository;
import com.elranex.eap.monitor.monitor.repo.StatCurSsidRepository;
import com.elranex.eap.monitor.monitor.repo.StatLifeClientRepository;
import com.elranex.eap.monitor.monitor.repo.StatRAHourlyRepository;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.monitor.service.ClientHistoryServiceI;
import com.elranex.eap.monitor.monitor.service.ClientServiceI;
import com.elranex.eap.monitor.portal.repo.GuestRepository;
import com.elranex.eap.monitor.portal.repo.PortalWebUIPictureRepository;
import com.elranex.eap.monitor.portal.service.GuestServiceI;
import com.elranex.eap.monitor.portal.service.RadiusServiceI;
import com.elranex.eap.monitor.record.service.VersionServiceI;
import com.elranex.eap.monitor.task.service.ScheduleServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.omadac.ControllerStateUtil;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.user.repo.PrivilegeRepository;
import com.elranex.eap.user.repo.UserRepository;
import com.elranex.eap.user.session.SessionStore;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.crypto.CipherStreams;
import com.elranex.eap.util.restore.RestoreProgress;
import com.elranex.eap.util.web.MultipartRequestUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.crypto.io.CipherInputStream;
import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.MongoDbFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * Registered under the bean name restoreService and marked primary, so injection by the
 * IRestoreService type picks this class when several implementations exist.
 */
@Component("restoreService")
@Primary
@KeepClass
public class RestoreServiceImpl implements IRestoreService {

    private static final Logger logger = LoggerFactory.getLogger(RestoreServiceImpl.class);
    private static final int STATISTIC_PAGE_SIZE = 1000;
    /**
     * Hop and child-AP snapshot of every adopted AP, taken by backupMeshRelation before anything
     * is cleared. It is read by handleApAfterRestore after a success and by forgetResetByHop on
     * rollback, and emptied by resetRestoreState.
     */
    private static List<MeshRelation> meshRealtionList = new ArrayList<MeshRelation>();
    /**
     * MAC addresses of APs found in the backup's ap table, collected by the restorer through
     * restoreTableWithArgs. classifyAps consumes the list and removes each MAC it matches to an
     * adopted AP.
     */
    private static List<String> apsOfFile = new ArrayList<String>();
    /**
     * Value of the leading ver field. It is used for the compatibility check, to build the
     * CompatibleRestorer, and for the post-restore dbCompatibleService migration.
     */
    private String restoreDbVersion;
    /**
     * Value of the softVer field, or a copy of restoreDbVersion when the second field is not
     * softVer. Only when this is non-null can the CompatibleRestorer be built.
     */
    private String restoreSoftwareVersion;
    /**
     * Read right after the historyRetention table is restored to work out retention;
     * resetRestoreState sets it back to null.
     */
    public static HistoryRetentionSetting historyRetentionSetting = null;
    /**
     * Retention in days passed to the history tables. It is not reset between restores, so a
     * history table that appears before historyRetention in the file gets whatever value is left
     * over, initially 0.
     */
    private static Integer retention = 0;
    /**
     * Set to true once the first field of the stream has been parsed, which means decryption and
     * decompression worked. restore(HttpServletRequest, ...) reads it to decide whether a
     * RESTORE_FILE_INVALID result may fall back to the old restore service.
     */
    private static Boolean isJsonFile = false;
    /**
     * Cleared at the start of each restore; on hardware controllers its value is copied into a
     * successful response under the key autoBackupReset.
     */
    public static Boolean autoBackupReset = false;

    // ------------------------------setter------------------------------------------------------//

    private IRestoreService oldRestoreService;
    private MongoTemplate mongoTemplate;
    private ScheduleServiceI scheduleService;
    private ApServiceI apService;
    private VersionServiceI versionService;
    private StatMeshServiceI statMeshService;
    private GlobalSettingServiceI globalSettingService;
    private DbCompatibleServiceI dbCompatibleService;
    private RadiusServiceI radiusService;
    private ClientServiceI clientService;
    private ClientHistoryServiceI clientHistoryService;
    private GuestServiceI guestService;
    private IRollBackService rollBackService;

    /**
     * Fallback service for uploads that do not parse as this JSON stream format. It is called with
     * the same request, response, control type and JSON arguments that this service received.
     */
    public void setOldRestoreService(IRestoreService oldRestoreService) {
        this.oldRestoreService = oldRestoreService;
    }

    /**
     * Used only by checkApOverLimit, for the sorted and limited query over adopted APs.
     */
    public void setMongoTemplate(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }

    public void setScheduleService(ScheduleServiceI scheduleService) {
        this.scheduleService = scheduleService;
    }

    public void setApService(ApServiceI apService) {
        this.apService = apService;
    }

    public void setVersionService(VersionServiceI versionService) {
        this.versionService = versionService;
    }

    /**
     * Supplies the hop of each adopted AP when the mesh snapshot is taken.
     */
    public void setStatMeshService(StatMeshServiceI statMeshService) {
        this.statMeshService = statMeshService;
    }

    public void setGlobalSettingService(GlobalSettingServiceI globalSettingService) {
        this.globalSettingService = globalSettingService;
    }

    public void setDbCompatibleService(DbCompatibleServiceI dbCompatibleService) {
        this.dbCompatibleService = dbCompatibleService;
    }

    public void setRadiusService(RadiusServiceI radiusService) {
        this.radiusService = radiusService;
    }

    public void setClientService(ClientServiceI clientService) {
        this.clientService = clientService;
    }

    public void setClientHistoryService(ClientHistoryServiceI clientHistoryService) {
        this.clientHistoryService = clientHistoryService;
    }

    public void setGuestService(GuestServiceI guestService) {
        this.guestService = guestService;
    }

    /**
     * Takes a copy of the current data before clearing. It writes that copy back when a restore
     * fails after clearing, and empties it in the finally block of every stream restore.
     */
    public void setRollBackService(IRollBackService rollBackService) {
        this.rollBackService = rollBackService;
    }
    // --------------------------------repository----------------------------------------------------//

    @Autowired
    private SiteRepository siteRepo;

    @Autowired
    private UserRepository userRepo;

    @Autowired
    private PrivilegeRepository privilegeRepo;

    @Autowired
    ManagementVlanSettingRepository managementVlanRepo;

    @Autowired
    private SubnetRepository subnetRepo;

    @Autowired
    private WlanGroupRepository wlanGroupRepo;

    @Autowired
    private StationMacListRepository stationMacListRepo;

    @Autowired
    private MacAddressRepository macAddressRepo;

    @Autowired
    private ProfileRepository profileRepo;

    @Autowired
    private ProfileTimeRepository profileTimeRepo;

    @Autowired
    private FreeAuthenticationRepository freeAuthenticationRepo;

    @Autowired
    private SsidRepository ssidRepo;

    @Autowired
    private ApRepository apRepo;

    @Autowired
    private StatMeshInfoRepository statMeshRepo;

    @Autowired
    private ApComponentRepository apComponentRepo;

    @Autowired
    private ApChannelRepository apChannelRepo;
    @Autowired
    private RogueRepository rogueRepo;
    @Autowired
    private ModelFwRepository modelFwRepo;
    /**
     * Source of the database handle used for GridFS, where the files behind portal pictures and
     * map images are removed.
     */
    @Autowired
    private MongoDbFactory mongoDbFactory;
    @Autowired
    private PortalWebUIPictureRepository portalWebUIPictureRepo;
    @Autowired
    private MapRepository mapRepo;
    @Autowired
    private OperatorRepository operatorRepo;
    @Autowired
    private VoucherRepository voucherRepo;
    @Autowired
    private LocalUserRepository localUserRepo;
    @Autowired
    private StatRAHourlyRepository statRAHourlyRepo;
    @Autowired
    private StatLifeClientRepository statLifeClientRepo;
    @Autowired
    private ClientRepository clientRepo;
    @Autowired
    private GuestRepository guestRepo;
    @Autowired
    private ClientHistoryRepository chRepo;
    @Autowired
    private OmadaLogRepository omadaLogRepo;
    @Autowired
    private CloudUserRepository cloudUserRepo;
    @Autowired
    private StatCurSsidRepository statCurSsidRepo;

    // -----------------------------prepareRestore-----------------------------------------------------//
    @Override
    public OperationResponse prepareRestore(ControlType ct, JSONObject jo) {

        // Reports SUCCESS only when RestoreProgress says it is ready; the control type and JSON
        // arguments are not used.
        if (RestoreProgress.isReady()) {
            return CommonResponses.SUCCESS;
        }
        return new OperationResponse(ResErrorCode.RESTORE_NOT_READY);
    }

    /**
     * Restores from the uploaded backup file; a file that is not a JSON backup
     * is handed to the old restore service.
     */
    // -----------------------------restore-----------------------------------------------------//
    @Override
    public OperationResponse restore(HttpServletRequest request, HttpServletResponse response, ControlType ct,
            JSONObject jo) {

        // Refused while a site import is running, before any progress state is touched or the
        // upload is read.
        if (ControllerStateUtil.isImporting()) {
            logger.debug("forbid to restore while controller is importing site");
            return new OperationResponse(ResErrorCode.SITE_IMPORTING);
        }

        String fileName = null;
        // When RestoreProgress refuses to start, the method returns before the upload is opened,
        // so no restore event is logged.
        if (!RestoreProgress.canStart()) {
            return new OperationResponse(ResErrorCode.RESTORE_NOT_READY);
        }

        // Both flags are static and shared, so they are cleared here before the stream restore
        // sets them again.
        isJsonFile = false;
        autoBackupReset = false;
        OperationResponse res = null;
        MultipartFile file;
        // The uploaded part is taken from the multipart request. Its stream is closed by
        // try-with-resources, even when the old restore service runs as a fallback inside this
        // block.
        try (InputStream in = (file = MultipartRequestUtil.getFile(request)).getInputStream();) {
            fileName = file.getOriginalFilename();
            logger.info("try to handle the restore file in Restore");
            // Delegates to the stream restore, which decrypts, decompresses and parses the content
            // and sets isJsonFile as it goes.
            res = restore(in);
            if (!res.success()) {
                // Ends the progress of the failed attempt before any fallback runs.
                RestoreProgress.finish();
                // Falls back only when the stream was never read as a JSON backup and the error is
                // RESTORE_FILE_INVALID. A version mismatch or incompatibility from a real JSON
                // file is returned as it is. Example: content that fails to gunzip throws before
                // any field is read, so isJsonFile stays false and the old service gets a turn.
                if ((!isJsonFile) && res.getErrorCode() == ResErrorCode.RESTORE_FILE_INVALID.getCode()) {
                    logger.info("try to handle the restore file in old Restore");
                    res = oldRestoreService.restore(request, response, ct, jo);
                }
            }
        } catch (Exception e) {
            logger.debug("InputStream exception");
            logger.error(e.toString(), e);
            // An exception reaching this point, such as one from obtaining the upload or from the
            // old service, ends and resets progress. It logs a failed-restore event when a file
            // name is known and reports the file as invalid.
            RestoreProgress.finish();
            RestoreProgress.reset();
            notifyRestoreEvent(AuthEventCodes.RESTORE_FAILED, fileName);
            return new OperationResponse(ResErrorCode.RESTORE_FILE_INVALID);
        }
        // Every path finishes progress, but only a failed result is also reset.
        RestoreProgress.finish();
        if (!res.success()) {
            RestoreProgress.reset();
        }
        notifyRestoreResult(res, fileName);

        // getSession() creates a session when there is none, so an id is always passed.
        // refreshSession then re-binds that session to a restored user or drops it.
        refreshSession(request.getSession().getId());
        logger.info("restore end");
        return res;

    }

    /**
     * Adds the autoBackupReset flag to a successful response on hardware controllers. An existing
     * result map is reused; otherwise a new map is created and set as the result.
     */
    private void putAutoBackupResetResult(OperationResponse response) {

        if (!response.success() || CommonUtils.isSoftwareController()) {
            return;
        }

        Map<Object, Object> result = new HashMap<Object, Object>();
        if (response.getResult() != null) {
            result = (Map<Object, Object>) response.getResult();
        }

        logger.debug("autoBackupReset: {}", autoBackupReset);
        result.put("autoBackupReset", autoBackupReset);

        response.setResult(result);
    }

    /**
     * Writes the restore outcome to the event log together with the file name; nothing is logged
     * when no file name was obtained.
     */
    private void notifyRestoreResult(OperationResponse res, String fileName) {
        if (StringUtil.isEmpty(fileName)) {
            return;
        }

        if (!res.success()) {
            logger.warn("restore {} failed {}", fileName, res.getMsg());
            EventLogger.log(null, AuthEventCodes.RESTORE_FAILED, new Object[]{fileName});
        } else {
            EventLogger.log(null, AuthEventCodes.RESTORE_SUCCEEDED, new Object[]{fileName});
        }
    }

    /**
     * Used on the exception path, where no response exists yet; it logs the given event only when
     * a file name is known.
     */
    private void notifyRestoreEvent(AuthEventCodes event, String fileName) {
        if (!StringUtil.isEmpty(fileName)) {
            EventLogger.log(null, event, new Object[]{fileName});
        }
    }

    @Override
    public OperationResponse restore(InputStream inputStream) {
        OperationResponse operationResponse = null;
        isJsonFile = false;
        autoBackupReset = false;
        long start = System.currentTimeMillis();
        // Records whether the rollback copy was taken. The catch block rolls back only when this
        // is true, because clearing happens only after the copy.
        boolean backedUp = false;
        logger.info("restore inputStream start");
        // The input is decrypted, then gunzipped, then parsed as one JSON token stream, and all
        // three are closed in reverse order. Content that is not encrypted and compressed as
        // expected throws before the first field, and the catch then reports it as
        // RESTORE_FILE_INVALID with isJsonFile still false.
        try (CipherInputStream cipherInputStream = CipherStreams.decrypt(inputStream);
                GZIPInputStream gzis = new GZIPInputStream(cipherInputStream);
                JsonParser jsonParser = new JsonFactory().createParser(gzis);) {

            // Per-run state is cleared before parsing so that values from an earlier restore do
            // not reach the version checks or AP reconciliation.
            restoreDbVersion = null;
            restoreSoftwareVersion = null;
            resetRestoreState();

            // Progress jumps to step 70. It then advances by one for each clearing phase, each
            // handled table and each post-restore phase.
            RestoreProgress.setStep(70);
            ObjectMapper mapper = new ObjectMapper();
            // Unknown properties are ignored, so objects read through readValueAs tolerate fields
            // their classes do not declare.
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            jsonParser.setCodec(mapper);

            boolean hasClearedDatas = false;
            CompatibleRestorer restoreCommandFactory = null;
            int fieldCountOfJsonFile = 0;

            // Walks top-level tokens only. Each handler below must consume the whole value of its
            // field; otherwise the field names of nested objects would be taken as top-level table
            // names.
            while (!jsonParser.isClosed()) {
                JsonToken jsonToken = jsonParser.nextToken();

                if (JsonToken.FIELD_NAME.equals(jsonToken)) {
                    String tableName = jsonParser.getCurrentName();
                    jsonParser.nextToken();

                    logger.debug("Restoring {} ...", tableName);
                    // Header fields are recognised by position. Example stream: ver (1), softVer
                    // (2), platform (3), backupTime (4), backupMode (5), then the tables. A header
                    // field that is missing from its slot is not skipped; whatever field occupies
                    // that slot falls through and is handled as a table.
                    fieldCountOfJsonFile++;
                    // check the db version first
                    if (fieldCountOfJsonFile == 1) {
                        // The first field must be ver with a compatible version. isJsonFile is set
                        // even when the check fails, so a mismatch or incompatibility is returned
                        // without falling back to the old service.
                        operationResponse = checkVersion(tableName, jsonParser);
                        isJsonFile = true;
                        if (!operationResponse.success()) {
                            logger.debug("checkVersion failed");
                            return operationResponse;
                        }
                        continue;
                    } else if (fieldCountOfJsonFile == 2) {
                        // Without a softVer field, the database version also serves as the
                        // software version, and this second field is restored as a table.
                        if (!tableName.equals("softVer")) {
                            restoreSoftwareVersion = restoreDbVersion;
                        } else {
                            readSoftwareVersion(jsonParser);
                            continue;
                        }
                    } else if (fieldCountOfJsonFile == 3) {
                        // platform and backupTime are only logged, and they are skipped only when
                        // they sit in slots 3 and 4.
                        if (tableName.equals("platform")) {
                            logger.debug("the backup file is from platfrom {}", jsonParser.getValueAsString());
                            continue;
                        }
                    } else if (fieldCountOfJsonFile == 4) {
                        if (tableName.equals("backupTime")) {
                            logger.debug("the backup file's created time is {}", jsonParser.getValueAsLong());
                            continue;
                        }
                    }

                    // A backupMode field in slot 5 must have the value controller; any other value
                    // rejects the file.
                    if (fieldCountOfJsonFile == 5 && "backupMode".equals(tableName)) {
                        if (!"controller".equals(jsonParser.getValueAsString())) {
                            return new OperationResponse(ResErrorCode.RESTORE_FILE_MISMATCH);
                        } else {
                            continue;
                        }
                    }

                    // Clearing waits until the first real table, so a file rejected by its header
                    // leaves the current data untouched. Mesh relations are captured while the
                    // current adopted APs and mesh statistics still exist. The rollback copy is
                    // taken before clearing so that the catch block can put the old data back.
                    if (!hasClearedDatas) {
                        backupMeshRelation();
                        RestoreProgress.advanceStep(1);
                        rollBackService.backup();
                        backedUp = true;
                        RestoreProgress.advanceStep(1);
                        clearConfigAndData();
                        RestoreProgress.advanceStep(1);
                        hasClearedDatas = true;
                    }

                    // The restorer is built once, from the file's database and software versions,
                    // when the first table is reached. A failure to build it is logged and
                    // rethrown into the catch, which then rolls back.
                    if ((restoreSoftwareVersion != null) && (restoreCommandFactory == null)) {
                        try {
                            restoreCommandFactory = new CompatibleRestorer(restoreDbVersion, restoreSoftwareVersion);
                        } catch (Exception e) {
                            logger.error(e.toString(), e);
                            throw e;
                        }
                    }

                    // Reached only when no software version was obtained, for example when softVer
                    // held a non-scalar value and getValueAsString gave null.
                    if (restoreCommandFactory == null) {
                        logger.error("Invalid backup file\uff0cfailed to create restoreCommandFactory");
                        return new OperationResponse(ResErrorCode.RESTORE_FILE_INVALID);
                    }

                    // restore datas to tables
                    switch (tableName) {
                        // Most table names are passed to the restorer unchanged. controllerSetting
                        // goes to the controllerInfo key, and both portalImgFile and mapFile go to
                        // pictureFile with their own name as the argument.
                        case "controllerInfo":
                            // controllerInfo is read only to move the parser past its value;
                            // nothing from it is stored.
                            readControllerInfo(jsonParser);
                            break;
                        case "controllerSetting":
                            restoreCommandFactory.restoreTable("controllerInfo", jsonParser);
                            break;
                        case "historyRetention":
                            restoreCommandFactory.restoreTable("historyRetention", jsonParser);
                            logger.debug("historyRetentionSetting: {}", historyRetentionSetting);
                            // Retention is worked out right after historyRetention, so the history
                            // tables later in the file (raHourly, statClient, authInfo,
                            // clientHistory and the log table) receive it as an argument.
                            retention = getRetentionDays();
                            logger.debug("retention: {}", retention);
                            break;
                        case "mailServer":
                            restoreCommandFactory.restoreTable("mailServer", jsonParser);
                            break;
                        case "site":
                            restoreCommandFactory.restoreTable("site", jsonParser);
                            break;
                        case "user":
                            restoreCommandFactory.restoreTable("user", jsonParser);
                            break;
                        case "privilege":
                            restoreCommandFactory.restoreTable("privilege", jsonParser);
                            break;
                        case "globalSetting":
                            restoreGlobalSetting(jsonParser, restoreCommandFactory);
                            break;
                        case "ap":
                            // The restorer gets apsOfFile so it can collect the MACs of the APs in
                            // the file. After the restore, that list decides which adopted APs are
                            // forgotten.
                            restoreCommandFactory.restoreTableWithArgs("ap", jsonParser, new Object[]{apsOfFile});
                            logger.debug("apsOfFile: {}", apsOfFile.toString());
                            break;
                        case "apAssociation":
                            restoreCommandFactory.restoreTable("apAssociation", jsonParser);
                            break;
                        case "statMeshInfo":
                            restoreCommandFactory.restoreTable("statMeshInfo", jsonParser);
                            break;
                        case "apComponent":
                            restoreCommandFactory.restoreTable("apComponent", jsonParser);
                            break;
                        case "apChannel":
                            restoreCommandFactory.restoreTable("apChannel", jsonParser);
                            break;
                        case "modelFirmware":
                            restoreCommandFactory.restoreTable("modelFirmware", jsonParser);
                            break;
                        case "rogue":
                            restoreCommandFactory.restoreTable("rogue", jsonParser);
                            break;
                        case "clientSetting":
                            restoreCommandFactory.restoreTable("clientSetting", jsonParser);
                            break;
                        case "hotspot":
                            restoreCommandFactory.restoreTable("hotspot", jsonParser);
                            break;
                        case "localUser":
                            restoreCommandFactory.restoreTable("localUser", jsonParser);
                            break;
                        case "voucher":
                            restoreCommandFactory.restoreTable("voucher", jsonParser);
                            break;
                        case "portalImg":
                            restoreCommandFactory.restoreTable("portalImg", jsonParser);
                            break;
                        case "portalImgFile":
                            restoreCommandFactory.restoreTableWithArgs("pictureFile", jsonParser,
                                    new Object[]{"portalImgFile"});
                            break;
                        case "map":
                            restoreCommandFactory.restoreTable("map", jsonParser);
                            break;
                        case "mapFile":
                            restoreCommandFactory.restoreTableWithArgs("pictureFile", jsonParser,
                                    new Object[]{"mapFile"});
                            break;
                        case "raHourly":
                            restoreCommandFactory.restoreTableWithArgs("raHourly", jsonParser, new Object[]{retention});
                            break;
                        case "statClient":
                            restoreCommandFactory.restoreTableWithArgs("statClient", jsonParser, new Object[]{retention});
                            break;
                        case "authInfo":
                            restoreCommandFactory.restoreTableWithArgs("authInfo", jsonParser, new Object[]{retention});
                            break;
                        case "clientHistory":
                            restoreCommandFactory.restoreTableWithArgs("clientHistory", jsonParser,
                                    new Object[]{retention});
                            break;
                        case "omadaLogs":
                            restoreCommandFactory.restoreTableWithArgs("omadaLogs", jsonParser, new Object[]{retention});
                            break;
                        case "schedule":
                            restoreCommandFactory.restoreTable("schedule", jsonParser);
                            break;
                        case "cloudKey":
                            restoreCommandFactory.restoreTable("cloudKey", jsonParser);
                            break;
                        case "mesh":
                            restoreCommandFactory.restoreTable("mesh", jsonParser);
                            break;
                        case "roaming":
                            restoreCommandFactory.restoreTable("roaming", jsonParser);
                            break;
                        case "blockClients":
                            restoreCommandFactory.restoreTable("blockClients", jsonParser);
                            break;
                        case "rateLimitClients":
                            restoreCommandFactory.restoreTable("rateLimitClients", jsonParser);
                            break;
                        case "accessSubnetGroups":
                            restoreCommandFactory.restoreTable("accessSubnetGroups", jsonParser);
                            break;
                        case "logs":
                            // logs, alerts and raDaily are stepped over without being stored.
                            skipLogs(jsonParser);
                            break;
                        case "alerts":
                            skipAlerts(jsonParser);
                            break;
                        case "raDaily":
                            skipRaDaily(jsonParser);
                            break;
                        default:
                            // An unknown field's value is read and dropped so the top-level token
                            // stream stays aligned.
                            jsonParser.readValueAs(Object.class);
                            logger.error("Unknown json field {}", tableName);
                            break;
                    }
                    RestoreProgress.advanceStep(1);
                }
            }
            // Once the whole stream has been read, privileges whose user no longer exists are
            // pruned.
            removeOrphanPrivileges();
        } catch (Exception e) {

            // A failure before the first field was parsed means the content is not in this JSON
            // backup format, and the caller may then try the old restore service.
            if (!isJsonFile) {
                logger.debug("It is not a json restore file");
                return new OperationResponse(ResErrorCode.RESTORE_FILE_INVALID);
            }

            // Without a rollback copy nothing has been cleared, so the existing data stays as is.
            if (!backedUp) {
                logger.warn(e.toString(), e);
                return new OperationResponse(ResErrorCode.RESTORE_FILE_INVALID);
            }

            logger.warn(e.toString(), e);
            logger.info("try to rollBack");

            // Rollback: the partly restored data is cleared and the APs in the pre-restore mesh
            // snapshot are forgotten with reset. All AP records are then deleted and the rollback
            // copy is written back, before progress and per-run state are reset.
            clearConfigAndData();
            forgetResetByHop();
            apRepo.deleteAll();
            rollBackService.restore();
            RestoreProgress.reset();
            resetRestoreState();
            return new OperationResponse(ResErrorCode.RESTORE_FILE_INVALID);
        } finally {
            // Runs on every exit from the try, including early returns after a failed header
            // check, so the rollback copy never outlives the restore.
            rollBackService.emptyCollection();
        }

        // Reached only after the whole stream succeeded. Migrations for the file's database
        // version run first. Cached site settings and stats are then dropped, so entries cached
        // before or during the restore are not used.
        dbCompatibleService.restoreCompatible(restoreDbVersion);
        RestoreProgress.advanceStep(1);
        SiteHolder.clearSiteGlobalSettings();
        SiteStatsCache.clear();
        // AP reconciliation needs apsOfFile and meshRealtionList as they were filled during the
        // stream pass, so it must run before resetRestoreState.
        handleApAfterRestore();
        checkClientOverLimit();
        checkClientHistoryOverLimit();
        checkGuestLimit();
        RestoreProgress.advanceStep(1);
        // Runs after AP handling and also unplaces any adopted AP whose map was not restored.
        addDefaultMaps();

        RestoreProgress.complete();
        resetRestoreState();
        logger.info("restore inputStream end");
        logger.debug("Restore time : {} ms", System.currentTimeMillis() - start);
        operationResponse = CommonResponses.SUCCESS;

        putAutoBackupResetResult(operationResponse);

        return operationResponse;
    }

    /**
     * Clears the static per-run collections and the retention setting. retention itself and the
     * two flags are left as they are.
     */
    private void resetRestoreState() {
        meshRealtionList.clear();
        apsOfFile.clear();
        historyRetentionSetting = null;
    }

    /**
     * XML backups are not handled here; the call always returns UNSUPPORTED.
     */
    @Override
    public OperationResponse restore(String xml) {
        // do nothing
        return CommonResponses.UNSUPPORTED;
    }

    /**
     * Records, for each adopted AP, its MAC, the hop reported by statMeshService and any child AP
     * MACs from its mesh configuration. The list is only appended to, so resetRestoreState must
     * have emptied it first.
     */
    private void backupMeshRelation() {
        logger.debug("backupMeshRelation...");
        List<Ap> apList = apRepo.findByAdopted(true);
        if (!CollectionUtils.isEmpty(apList)) {
            for (Ap ap : apList) {
                int hop = statMeshService.getHop(ap.getMac());
                MeshRelation meshRealtion = new MeshRelation();
                meshRealtion.setMac(ap.getMac());
                meshRealtion.setHop(hop);

                if (ap.getMeshConf() != null && !CollectionUtils.isEmpty(ap.getMeshConf().getChildApMacs())) {
                    meshRealtion.setChildApMacs(ap.getMeshConf().getChildApMacs());
                }
                meshRealtionList.add(meshRealtion);
            }
        }
    }

    /**
     * Empties configuration and data so that per-site work happens before the site collection is
     * emptied. The site list is read once and used to stop RADIUS accounting per site. The same
     * list is used again to drop each site's cached global setting after siteRepo has been
     * emptied. AP records are not deleted here, and users marked as default are kept.
     */
    @Override
    public void clearConfigAndData() {
        // clear roaming records
        RoamingClientDTORecord.removeAll();
        RoamingApDTORecord.removeAll();

        logger.debug("deletAllSchedules...");

        // clear all schedules
        scheduleService.deletAllSchedules();

        logger.debug("stopAccountingBySite...");

        // Sites are read sorted by id, and the list is kept for the per-site clearing that happens
        // after the site collection is emptied.
        List<Site> sites = CollectionUtil.toList(siteRepo.findAll(new Sort(Sort.Direction.ASC, "id")));
        if (!CollectionUtils.isEmpty(sites)) {
            for (Site site : sites) {
                radiusService.stopAccountingBySite(site.getSiteName());
            }
        }

        logger.debug("Clearing OmadaLog...");
        omadaLogRepo.deleteAll();

        // clear picture files statistic for all sites
        clearPictureStatistics();
        // clear hotspot statistic for all sites
        clearHotspotStatistic();
        // clear client statistic for all sites
        clearClientStatistic();
        // clear common statistic for all sites
        clearCommonStatistic();
        // clear statMesh-related statistic for all sites
        clearMeshStatistic();

        // clear config
        clearSiteSettings();

        logger.debug("Clearing site config of datatable<setting> ...");
        if (!CollectionUtils.isEmpty(sites)) {
            for (Site site : sites) {
                SiteHolder.removeSiteGlobalSetting(site.getSiteName());
                globalSettingService.deleteBySite();
            }
        }

        // Privileges and sites are dropped entirely; users are handled separately so that default
        // users survive.
        privilegeRepo.deleteAll();
        siteRepo.deleteAll();

        deleteAllExceptDefault();

        statCurSsidRepo.deleteAll();

        logger.debug("clearConfigAndData end");
    }

    /**
     * Deletes each user whose isDefault is false; default users remain. An empty user collection
     * leaves nothing to do.
     */
    public void deleteAllExceptDefault() {

        List<User> users = CollectionUtil.toList(userRepo.findAll());
        if (!CollectionUtils.isEmpty(users)) {
            for (int i = 0; i < users.size(); i++) {
                User user = users.get(i);
                if (!user.isDefault()) {
                    userRepo.delete(user);
                }
            }
        }
    }

    /**
     * Deletes the GridFS file behind every portal picture and map that has a file id, then the
     * records themselves. Picture records are deleted one by one, while map records go in one call
     * after all their files. A file id that is not a valid ObjectId string makes new ObjectId
     * throw, which stops the clearing.
     */
    private void clearPictureStatistics() {
        logger.debug("Clearing file-picture statistic...");

        List<PortalWebUIPicture> portalWebUIPictureList = CollectionUtil
                .toList(portalWebUIPictureRepo.findAll());
        if (!CollectionUtils.isEmpty(portalWebUIPictureList)) {
            for (PortalWebUIPicture portalWebUIPicture : portalWebUIPictureList) {
                if (null != portalWebUIPicture.getFileId()) {
                    deleteGridFile(new ObjectId(portalWebUIPicture.getFileId()));
                }
                portalWebUIPictureRepo.delete(portalWebUIPicture);
            }

        }

        List<com.elranex.eap.domain.eap.Map> maps = CollectionUtil.toList(mapRepo.findAll());
        if (!CollectionUtils.isEmpty(maps)) {
            for (com.elranex.eap.domain.eap.Map map : maps) {
                String fileId = map.getFileId();
                if (null != fileId) {
                    deleteGridFile(new ObjectId(fileId));
                }
            }
        }

        mapRepo.deleteAll();
    }

    /**
     * A GridFS handle is created on the factory's database for each removal.
     */
    private void deleteGridFile(ObjectId fileId) {
        logger.debug("delete: fileId=" + fileId);
        GridFS gridFs = new GridFS(mongoDbFactory.getDb());
        gridFs.remove(fileId);
    }

    private void clearHotspotStatistic() {
        logger.debug("Clearing hotspot statistic...");

        operatorRepo.deleteAll();
        localUserRepo.deleteAll();
        voucherRepo.deleteAll();
    }

    private void clearCommonStatistic() {
        logger.debug("Clearing common statistic...");

        rogueRepo.deleteAll();
        modelFwRepo.deleteAll();
    }

    private void clearClientStatistic() {
        logger.debug("Clearing client and related statistic...");

        clientRepo.deleteAll();
        guestRepo.deleteAll();
        statLifeClientRepo.deleteAll();
        chRepo.deleteAll();
    }

    private void clearMeshStatistic() {
        logger.debug("Clearing related statistic...");

        statMeshRepo.deleteAll();
        apComponentRepo.deleteAll();
        apChannelRepo.deleteAll();
        statRAHourlyRepo.deleteAll();
    }

    private void clearSiteSettings() {
        logger.debug("Clearing site config of other datatable ...");

        ssidRepo.deleteAll();
        // SSID overrides on APs are removed through apService as well as the SSID collection
        // itself. Cached site settings and stats are dropped after the collections they come from.
        apService.deleteAllSsidOverrides();
        profileRepo.deleteAll();
        profileTimeRepo.deleteAll();
        stationMacListRepo.deleteAll();
        macAddressRepo.deleteAll();
        freeAuthenticationRepo.deleteAll();
        wlanGroupRepo.deleteAll();
        subnetRepo.deleteAll();

        SiteHolder.clearSiteGlobalSettings();
        SiteStatsCache.clear();
    }

    /**
     * Accepts only when the first field is named ver. Its string value becomes restoreDbVersion
     * and must pass DbVersionChecker. Example: a first field named softVer gives
     * RESTORE_FILE_MISMATCH without reading any version.
     */
    private OperationResponse checkVersion(String field, JsonParser jsonParser) throws IOException {
        logger.debug("checkVersion...");

        if (!(field.equals("ver"))) {
            return new OperationResponse(ResErrorCode.RESTORE_FILE_MISMATCH);
        }
        restoreDbVersion = jsonParser.getValueAsString();
        logger.info("restoreDbVersion is {}", restoreDbVersion);
        OperationResponse operationResponse = checkCompatible(restoreDbVersion);
        if (!operationResponse.success()) {
            logger.warn("Not compatible {}", restoreDbVersion);
            return operationResponse;
        }
        return CommonResponses.SUCCESS;
    }

    private OperationResponse checkCompatible(String backupDbVersion) {

        // The incompatibility response puts the running product version in its message.
        if (DbVersionChecker.isCompatible(backupDbVersion)) {
            return CommonResponses.SUCCESS;
        } else {
            return new OperationResponse(ResErrorCode.RESTORE_VERSION_INCOMPATIBLE,
                    "Restore file is not compatible with Omada Controller " + ProductInfo.version, null);
        }
    }

    private void readSoftwareVersion(JsonParser jsonParser) throws IOException {
        restoreSoftwareVersion = jsonParser.getValueAsString();
    }

    private void readControllerInfo(JsonParser jsonParser) throws IOException {
        logger.debug("getControllerInfo...");
        ControllerInfo ci = jsonParser.readValueAs(ControllerInfo.class);
    }

    /**
     * Uses the restored retention setting when one is present. Otherwise a hardware controller
     * gets 365 days and a software controller 0. The local variable hides the static field of the
     * same name.
     */
    private Integer getRetentionDays() {
        int retention = 0;
        if (historyRetentionSetting != null) {
            retention = historyRetentionSetting.getRetention();
        } else if (!CommonUtils.isSoftwareController()) {
            retention = 365;
        }

        logger.debug("historyRetentionSetting - retention: {}", retention);
        return retention;
    }

    /**
     * Expects an array of objects whose fields name setting tables. The outer nextToken steps onto
     * each element's START_OBJECT, or stops at END_ARRAY. The inner loop reads that object's
     * fields until END_OBJECT and hands each value to the restorer under the same key. Example: an
     * element with ssh and then qos restores ssh first, then qos. Each restoreTable call must
     * consume its whole value, or a nested END_OBJECT would end the element early.
     */
    private void restoreGlobalSetting(JsonParser jsonParser, CompatibleRestorer trc) throws IOException {
        logger.debug("restoreGlobalConfig start...");

        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {

            // skip start field
            JsonToken jsonToken = JsonToken.NOT_AVAILABLE;
            while ((jsonToken = jsonParser.nextToken()) != JsonToken.END_OBJECT) {

                if (JsonToken.FIELD_NAME.equals(jsonToken)) {
                    String tableName = jsonParser.getCurrentName();
                    jsonParser.nextToken();
                    switch (tableName) {
                        case "userAccount":
                            trc.restoreTable("userAccount", jsonParser);
                            break;
                        case "ssh":
                            trc.restoreTable("ssh", jsonParser);
                            break;
                        case "managementVlan":
                            trc.restoreTable("managementVlan", jsonParser);
                            break;
                        case "qos":
                            trc.restoreTable("qos", jsonParser);
                            break;
                        case "portalList":
                            trc.restoreTable("portalList", jsonParser);
                            break;
                        case "globalEnable":
                            trc.restoreTable("globalEnable", jsonParser);
                            break;
                        case "wireless":
                            trc.restoreTable("wireless", jsonParser);
                            break;
                        case "log":
                            trc.restoreTable("log", jsonParser);
                            break;
                        case "bandSteering":
                            trc.restoreTable("bandSteering", jsonParser);
                            break;
                        case "mesh":
                            trc.restoreTable("mesh", jsonParser);
                            break;
                        case "roaming":
                            trc.restoreTable("roaming", jsonParser);
                            break;
                        case "accessSubnetGroups":
                            trc.restoreTable("accessSubnetGroups", jsonParser);
                            break;
                        case "wlanGroup":
                            trc.restoreTable("wlanGroup", jsonParser);
                            break;
                        case "fap":
                            trc.restoreTable("fap", jsonParser);
                            break;
                        case "station":
                            trc.restoreTable("station", jsonParser);
                            break;
                        case "profile":
                            trc.restoreTable("profile", jsonParser);
                            break;
                        case "ssid":
                            trc.restoreTable("ssid", jsonParser);
                            break;
                        default:
                            // Unrecognised keys have their value read and dropped, which keeps the
                            // parser aligned on the next field.
                            jsonParser.readValueAs(Object.class);
                            logger.warn("Restoring global setting, unrecognized filed {}", jsonParser.getCurrentName());
                            break;
                    }
                }
            }
        }
        logger.debug("restoreGlobalConfig end...");
    }

    /**
     * Reconciles adopted APs with the file. Adopted APs whose MAC is in apsOfFile are either
     * refreshed or collected in forgetApMacList, and those not in the file go to targetApList. The
     * mesh pass handles the APs in the pre-restore snapshot in hop order, and forgetRemainingAps
     * handles any that are left. Both static lists are then emptied and the AP limit is enforced.
     */
    private void handleApAfterRestore() {
        logger.debug("handleApAfterRestore...");
        // adopted APs on the current controller that are not in the backup file
        List<String> targetApList = new ArrayList<>();
        // adopted APs on the current controller that exist in the backup file
        List<String> forgetApMacList = new ArrayList<>();

        classifyAps(forgetApMacList, targetApList);

        // APs missing from the backup file are forgotten with reset
        forgetApsByMeshRelation(targetApList, forgetApMacList);

        forgetRemainingAps(targetApList, forgetApMacList);

        meshRealtionList.clear();
        apsOfFile.clear();

        checkApOverLimit();
    }

    /**
     * These three wrappers delegate the over-limit checks for clients, client history and guests
     * to their services.
     */
    private void checkClientOverLimit() {
        clientService.clearClientOverLimit();
    }

    private void checkClientHistoryOverLimit() {
        clientHistoryService.clearClientHistoryOverLimit();
    }

    private void checkGuestLimit() {
        guestService.checkGuestOverLimit();
    }

    /**
     * For each adopted AP: a MAC present in apsOfFile is removed from that list and is either
     * refreshed (status 0) or added to forgetApMacList; any other MAC is added to targetApList.
     * Example: A (status 0) and B (status 1) are in the file and C is not, so A is refreshed,
     * forgetApMacList is [B] and targetApList is [C].
     */
    private void classifyAps(List<String> forgetApMacList, List<String> targetApList) {

        List<Ap> adoptedApList = apRepo.findByAdopted(true);
        if (!CollectionUtils.isEmpty(adoptedApList)) {
            logger.debug("confirmApNotInFile");
            for (Ap ap : adoptedApList) {
                String mac = ap.getMac();
                logger.debug("Ap mac is {}", mac);
                if (!CollectionUtils.isEmpty(apsOfFile) && apsOfFile.contains(mac)) {
                    logger.debug("{} exist in backup file", mac);

                    if (ap.getStatus() == 0) {
                        versionService.refreshVersion(mac);
                    } else {// adopted and exist in the backup file
                        forgetApMacList.add(ap.getMac());
                    }

                    // Removing matched MACs leaves apsOfFile holding only MACs from the file that
                    // no adopted AP has.
                    apsOfFile.remove(mac);
                } else {
                    logger.debug("{} does not exist in backup file and should be forgot reset", mac);
                    targetApList.add(ap.getMac());
                }
            }
        }
    }

    /**
     * Walks the mesh snapshot in the order given by RestoreServiceHopComparator. A MAC in the
     * first list is looked up, forgotten with reset and removed from that list. Failing that, a
     * MAC in the second list gets a version refresh and a forget-without-reset event, then is
     * removed. handleApAfterRestore passes targetApList first, so the APs missing from the file
     * are the ones reset. Snapshot entries in neither list are passed over.
     */
    private void forgetApsByMeshRelation(List<String> forgetApMacList, List<String> targetApList) {

        if (!CollectionUtils.isEmpty(meshRealtionList)) {
            logger.debug("forgetByMeshRelation...");
            Collections.sort(meshRealtionList, new RestoreServiceHopComparator(this));

            // currentHop starts at the first entry's hop, so the first entry never waits. Example:
            // hops 2, 2, 1, 0 pause before the 1 and before the 0, 10 seconds in all; a rise in
            // hop never pauses.
            int currentHop = meshRealtionList.get(0).getHop();

            for (MeshRelation meshRealtion : meshRealtionList) {
                // hop has changed, wait 5 seconds,then continue to forget the
                // other Ap with the same hop
                if (meshRealtion.getHop() < currentHop) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        logger.warn(e.toString(), e);
                    }
                }
                currentHop = meshRealtion.getHop();

                // forget
                if (!CollectionUtils.isEmpty(forgetApMacList) && forgetApMacList.contains(meshRealtion.getMac())) {
                    logger.debug("start to forget reset - ap mac : {}", meshRealtion.getMac());
                    Ap ap = apRepo.findByMac(meshRealtion.getMac());
                    // An AP whose record is already gone is skipped and stays in the list, so
                    // forgetRemainingAps handles it again.
                    if (ap != null) {
                        apService.forgetAp(ap.getId(), true);
                        forgetApMacList.remove(meshRealtion.getMac());
                    }

                } else if (targetApList.contains(meshRealtion.getMac())) {
                    logger.debug("start to forget no reset - ap mac : {}", meshRealtion.getMac());

                    versionService.refreshVersion(meshRealtion.getMac());

                    PublishEvent.publishEvent(EventType.EVENT_FORGET, ForgetType.class, ForgetType.FORGET_NO_RESET,
                            meshRealtion.getMac());

                    targetApList.remove(meshRealtion.getMac());
                }

            }
        }
    }

    /**
     * Handles the MACs the mesh pass did not reach. The first list is forgotten with reset in one
     * forgetApsByHop call, and each MAC in the second list gets a version refresh and a
     * forget-without-reset event. It is called with targetApList first, matching the mesh pass.
     */
    private void forgetRemainingAps(List<String> forgetApMacList, List<String> targetApList) {
        if (!CollectionUtils.isEmpty(forgetApMacList)) {
            logger.warn("After forgetByMeshRelation, forgetApMacList is not empty");
            apService.forgetApsByHop(forgetApMacList, true);
        }

        if (!CollectionUtils.isEmpty(targetApList)) {
            logger.warn("After forgetByMeshRelation, targetApList is not empty");

            for (String mac : targetApList) {
                versionService.refreshVersion(mac);
                PublishEvent.publishEvent(EventType.EVENT_FORGET, ForgetType.class, ForgetType.FORGET_NO_RESET, mac);
            }
        }
    }

    /**
     * On hardware controllers at most 100 adopted APs are kept, and the excess ones with the
     * earliest lastseen are forgotten with reset. Example: 130 adopted gives over = 30, so the 30
     * least recently seen APs are forgotten. Only id and mac are loaded, since nothing else is
     * used.
     */
    private void checkApOverLimit() {
        if (CommonUtils.isSoftwareController()) {
            return;
        }

        logger.debug("checkApOverLimit");

        long adoptedTotal = apRepo.countByAdopted(true);
        if (adoptedTotal > 100) {
            long over = adoptedTotal - 100;
            Query query = new Query(Criteria.where("adopted").is(true));
            query.with(new Sort(Sort.Direction.ASC, "lastseen"));
            query.limit((int) over);
            query.fields().include("id").include("mac");
            List<Ap> overApList = mongoTemplate.find(query, Ap.class);
            if (!CollectionUtils.isEmpty(overApList)) {
                for (Ap ap : overApList) {
                    logger.debug("checkApOverLimit- forget ap {}", ap.getMac());
                    apService.forgetAp(ap.getId(), true);
                }
            }
        }
    }

    // -----------------------------skip
    // modules-----------------------------------------------------//
    private void skipRaDaily(JsonParser jsonParser) throws IOException {
        // Advances to the first END_ARRAY token, which ends the field's value as long as its array
        // holds no nested arrays. skipLogs and skipAlerts follow the same rule and differ only in
        // the shape of their loop.
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
        }
    }

    private void skipLogs(JsonParser jsonParser) throws IOException {
        JsonToken jsonToken = jsonParser.nextToken();
        while (jsonToken != JsonToken.END_ARRAY) {
            jsonToken = jsonParser.nextToken();
        }
    }

    private void skipAlerts(JsonParser jsonParser) throws IOException {
        JsonToken jsonToken = jsonParser.nextToken();
        while (jsonToken != JsonToken.END_ARRAY) {
            jsonToken = jsonParser.nextToken();
        }
    }

    /**
     * Rollback-only counterpart of the mesh pass: every AP in the pre-restore snapshot that still
     * has a record is forgotten with reset. It follows the order of
     * RestoreServiceRelationComparator, with the same 5-second pause whenever the hop drops. It
     * must run before apRepo.deleteAll in the catch block, since it looks APs up by MAC.
     */
    private void forgetResetByHop() {
        logger.debug("forgetResetByHop...");
        if (!CollectionUtils.isEmpty(meshRealtionList)) {
            Collections.sort(meshRealtionList, new RestoreServiceRelationComparator(this));
            int currentHop = meshRealtionList.get(0).getHop();

            for (MeshRelation meshRealtion : meshRealtionList) {
                // hop has changed, wait 5 seconds,then continue to forget the
                // other Ap with the same hop
                if (meshRealtion.getHop() < currentHop) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        logger.warn(e.toString(), e);
                    }
                }
                currentHop = meshRealtion.getHop();

                // forget
                Ap ap = apRepo.findByMac(meshRealtion.getMac());
                if (ap != null) {
                    apService.forgetAp(ap.getId(), true);
                }
            }
        }
    }

    /**
     * For each restored site, a Default map using the bundled demo image is added when the site
     * has no maps. When none of a site's maps is selected, the first one returned by findBySite is
     * selected. Adopted APs whose location points to a map id that no longer exists are then
     * unplaced: located and locked are cleared and the map id is removed.
     */
    private void addDefaultMaps() {
        logger.debug("addDefaultMaps");
        List<Site> sites = siteRepo.findAll();
        if (!CollectionUtils.isEmpty(sites)) {
            for (Site site : sites) {
                // A site with no maps gets a new map that is already selected, so the selection
                // check below finds it.
                if (mapRepo.countBySite(site.getSiteName()) == 0) {
                    com.elranex.eap.domain.eap.Map newMap = new com.elranex.eap.domain.eap.Map();
                    newMap.setFile("./theme/img/map-demo.png");
                    newMap.setFilePath("");
                    newMap.setName("Default");
                    newMap.setPpm(0.0);
                    newMap.setDimension("m");
                    newMap.setSelected(true);
                    newMap.setSite(site.getSiteName());
                    mapRepo.save(newMap);
                }
                if (mapRepo.countByIsSelectedAndSite(true, site.getSiteName()) == 0) {
                    List<com.elranex.eap.domain.eap.Map> maps = mapRepo.findBySite(site.getSiteName());
                    if (!CollectionUtils.isEmpty(maps)) {
                        com.elranex.eap.domain.eap.Map map = maps.get(0);
                        map.setSelected(true);
                        mapRepo.save(map);
                    }
                }
            }
        }
        List<Ap> adoptedApList = apRepo.findByAdopted(true);
        if (!CollectionUtils.isEmpty(adoptedApList)) {
            for (Ap ap : adoptedApList) {
                if (ap.getLocation() != null && !StringUtil.isEmpty(ap.getLocation().getMapId())
                        && mapRepo.findById(ap.getLocation().getMapId()) == null) {
                    ap.getLocation().setLocated(false);
                    ap.getLocation().setMapId(null);
                    ap.getLocation().setLocked(false);
                    apRepo.save(ap);
                }
            }
        }

    }

    /**
     * in SessionStore, userName is stored with the sessionId
     */
    @Override
    public void refreshSession(String sessionId) {

        // An empty id does nothing. Otherwise cloud-log and session-flag state is cleared for all
        // sessions. This session is kept only when its user name maps to a restored user: it is
        // detached from the name and bound to that user's last site. In every other case,
        // including a session without a user name, the session, its flags and its site binding are
        // removed.
        if (StringUtil.isEmpty(sessionId)) {
            return;
        }
        CloudUserLogUtil.reset();
        SessionFlags.clearAll();
        String userName = SessionStore.getSessionUser(sessionId);
        if (userName != null) {
            SessionStore.detachSessionUser(sessionId);
            User user = userRepo.findByName(userName);
            if (user != null) {
                SiteHolder.bindSessionSite(sessionId, user.getLastSite());
                return;
            }
        }
        SessionStore.removeSession(sessionId);
        SessionFlags.clear(sessionId);
        SiteHolder.removeBySessionId(sessionId);
    }

    /*
     * remove privileges which have no matched user
     */
    private void removeOrphanPrivileges() {

        List<Privilege> privilegeList = CollectionUtil.toList(privilegeRepo.findAll());
        // Only the cloud user of type 0 is considered. When there is none, the condition below is
        // false for every privilege and nothing is deleted.
        CloudUser cloudUser = cloudUserRepo.findByType(0);
        if (!CollectionUtils.isEmpty(privilegeList)) {
            for (Privilege privilege : privilegeList) {
                // A privilege is deleted only when its user name matches no local user, no
                // operator and not the cloud user's encrypted account id. Example: a privilege for
                // a removed operator is deleted, while one keyed by the cloud account id is kept.
                if (null == userRepo.findByName(privilege.getUserName())
                        && null == operatorRepo.findByName(privilege.getUserName())
                        && cloudUser != null && !(cloudUser.getAccountIdEncrypted().equals(privilege.getUserName()))) {
                    privilegeRepo.delete(privilege);
                }
            }
        }
    }
}
