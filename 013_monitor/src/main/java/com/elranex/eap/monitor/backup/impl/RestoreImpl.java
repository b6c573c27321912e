/*
 * Restores the controller's configuration from an uploaded backup. The text is decrypted and
 * parsed as XML whose root must be named backup; for files at version 3.0.0 or later, that root's
 * content attribute is Base64-decoded and decompressed into the real document. The parsed sections
 * are held in static fields. The current data is then handed to rollBackService.backup, the
 * database is cleared, and each collection is refilled in a fixed order, with sites first so later
 * steps can look sites up by name. An exception after the backup clears the data again, forgets
 * APs hop by hop and writes the backup back. After a successful load, adopted APs are compared
 * with the MACs collected from the file: missing ones are forgotten or disconnected, the rest go
 * to a background task, surplus APs are trimmed, and every site gets a selected map.
 */
package com.elranex.eap.monitor.backup.impl;

import com.mongodb.CommandResult;
import com.mongodb.DBCollection;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSInputFile;
import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.domain.account.Role;
import com.elranex.eap.domain.account.User;
import com.elranex.eap.domain.cloud.CloudUser;
import com.elranex.eap.domain.cloud.ModelFw;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.email.MailServer;
import com.elranex.eap.domain.globalsetting.AccessSubnet;
import com.elranex.eap.domain.globalsetting.AccessSubnetGroup;
import com.elranex.eap.domain.globalsetting.BandSteering;
import com.elranex.eap.domain.globalsetting.FreeAuthenticationPolicy;
import com.elranex.eap.domain.globalsetting.GlobalEnable;
import com.elranex.eap.domain.globalsetting.HistoryRetentionSetting;
import com.elranex.eap.domain.globalsetting.LogSetting;
import com.elranex.eap.domain.globalsetting.MacAddress;
import com.elranex.eap.domain.globalsetting.ManagementVlanSetting;
import com.elranex.eap.domain.globalsetting.PortalSetting;
import com.elranex.eap.domain.globalsetting.Profile;
import com.elranex.eap.domain.globalsetting.ProfileTime;
import com.elranex.eap.domain.globalsetting.QosSetting;
import com.elranex.eap.domain.globalsetting.SshSetting;
import com.elranex.eap.domain.globalsetting.StationMacList;
import com.elranex.eap.domain.globalsetting.UserAccountSetting;
import com.elranex.eap.domain.globalsetting.Wireless;
import com.elranex.eap.domain.hotspot.LocalUser;
import com.elranex.eap.domain.hotspot.Operator;
import com.elranex.eap.domain.hotspot.Voucher;
import com.elranex.eap.domain.mesh.bean.MeshRelation;
import com.elranex.eap.domain.mesh.document.MeshSetting;
import com.elranex.eap.domain.portal.PortalWebUIPicture;
import com.elranex.eap.domain.roaming.document.RoamingSetting;
import com.elranex.eap.domain.scheduler.AutoBackupSchedule;
import com.elranex.eap.domain.scheduler.RebootSchedule;
import com.elranex.eap.domain.scheduler.bean.TaskType;
import com.elranex.eap.domain.site.Privilege;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.domain.system.CSSetting;
import com.elranex.eap.monitor.backup.IRestoreService;
import com.elranex.eap.monitor.backup.IRollBackService;
import com.elranex.eap.monitor.backup.task.RestoreTimeoutTask;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.CompatibleRestorer;
import com.elranex.eap.monitor.cloud.clouduser.repo.CloudUserRepository;
import com.elranex.eap.monitor.compatibility.DbVersionChecker;
import com.elranex.eap.monitor.compatibility.service.DbCompatibleServiceI;
import com.elranex.eap.monitor.globalsetting.repo.FreeAuthenticationRepository;
import com.elranex.eap.monitor.globalsetting.repo.GlobalEnableRepository;
import com.elranex.eap.monitor.globalsetting.repo.HistoryRetentionSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.LogSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.MacAddressRepository;
import com.elranex.eap.monitor.globalsetting.repo.ManagementVlanSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.MongoSequenceRepository;
import com.elranex.eap.monitor.globalsetting.repo.OldSubnetRepository;
import com.elranex.eap.monitor.globalsetting.repo.PortalSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.ProfileRepository;
import com.elranex.eap.monitor.globalsetting.repo.ProfileTimeRepository;
import com.elranex.eap.monitor.globalsetting.repo.QosSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.SshSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepository;
import com.elranex.eap.monitor.globalsetting.repo.StationMacListRepository;
import com.elranex.eap.monitor.globalsetting.repo.SubnetRepository;
import com.elranex.eap.monitor.globalsetting.repo.UserAccountSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.WirelessSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.impl.BandSteeringRepository;
import com.elranex.eap.monitor.globalsetting.service.impl.FreeAuthenticationService;
import com.elranex.eap.monitor.hotspot.repo.LocalUserRepository;
import com.elranex.eap.monitor.hotspot.repo.OperatorRepository;
import com.elranex.eap.monitor.hotspot.repo.VoucherRepository;
import com.elranex.eap.monitor.mesh.repo.MeshSettingRepository;
import com.elranex.eap.monitor.mesh.repo.StatMeshInfoRepository;
import com.elranex.eap.monitor.mesh.service.StatMeshServiceI;
import com.elranex.eap.monitor.monitor.cache.SiteStatsCache;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.monitor.monitor.repo.MapRepository;
import com.elranex.eap.monitor.monitor.repo.ModelFwRepository;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.monitor.service.IModelFwService;
import com.elranex.eap.monitor.portal.repo.PortalWebUIPictureRepository;
import com.elranex.eap.monitor.record.service.VersionServiceI;
import com.elranex.eap.monitor.roaming.repo.IRoamingSettingRepository;
import com.elranex.eap.monitor.site.service.SiteServiceI;
import com.elranex.eap.monitor.task.service.ScheduleServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.user.repo.CSSettingRepository;
import com.elranex.eap.user.repo.MailServerRepository;
import com.elranex.eap.user.repo.PrivilegeRepository;
import com.elranex.eap.user.repo.RoleRepository;
import com.elranex.eap.user.repo.UserRepository;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.CompressionUtils;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.EmailUtils;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.crypto.CipherStreams;
import com.elranex.eap.util.crypto.DataCodec;
import com.elranex.eap.util.web.MultipartRequestUtil;
import com.elranex.eap.util.region.CountryCodes;
import com.elranex.eap.util.network.KeyProvider;
import com.elranex.eap.util.restore.RestoreManager;
import com.elranex.eap.util.restore.RestoreProgress;
import com.elranex.eap.constants.ProductInfo;
import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.context.SiteHolder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.bson.types.ObjectId;
import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.MongoDbFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.xml.sax.SAXException;

/**
 * Restore.
 */
@Component(value = "oldRestoreService")
@KeepClass
public class RestoreImpl implements IRestoreService {
    // file root
    private static Element root;
    // ap node
    private static Element aps;
    /**
     * Parsed child elements of the backup root, filled by parseRestoreXml and read by the restore
     * steps. Being static, they are shared by every instance of this component and persist between
     * calls until resetRestoreState nulls them.
     */
    private static Element hotspot;
    /**
     * Value of the outer root's ver attribute, read before the inner document replaces the root.
     * When it is null, the compatibility check, the pre-2.6.0 MAC conversion and decompression are
     * all skipped, because each of them tests for null first.
     */
    private static String restoreFileVersion;
    // global node
    private static Element global;
    // site node
    private static Element site;
    /**
     * Optional sections that may be null after parsing. Each step that reads one clears its
     * collection first and then falls back or returns: a null privilege section builds
     * Default-site privileges, while null localUser or voucher sections leave those collections
     * empty.
     */
    private static Element privilege;
    private static Element localUser;
    private static Element voucher;
    private static Element clientSettings;
    /**
     * Maps a site name to a country code, built from the global region elements, where a missing
     * site attribute counts as Default. It is passed to the ap restorer. A later region element
     * for the same site overwrites the earlier one.
     */
    private static Map<String, Integer> siteRegionMap = new HashMap<>();
    /**
     * MACs of the APs in the backup. Nothing in this class adds to the list, so it holds only what
     * the ap restorer puts there through the args array. classifyAps later removes each MAC it
     * matches.
     */
    private static List<String> apsOfFile = new ArrayList<>();
    /**
     * Snapshot of each adopted AP's mesh hop and child MACs, taken before the database is cleared.
     * It is read after a successful load to disconnect children and forget APs, and on failure to
     * forget APs before rollback. resetRestoreState sets it to null, and backupMeshRelation
     * replaces it with a fresh list.
     */
    private static List<MeshRelation> meshRealtionList = new ArrayList<>();

    /**
     * Set through its setter rather than autowired. restore calls this reference's
     * clearConfigAndData, both before loading and during rollback; the method of the same name in
     * this class only logs.
     */
    private IRestoreService restoreService;
    /**
     * Keeps the pre-restore data: backup is called before clearing, restore is called on failure,
     * and emptyCollection is called from the finally block whenever the load was attempted.
     */
    private IRollBackService rollBackService;
    ApServiceI apService;
    VersionServiceI versionService;
    private ScheduleServiceI scheduleService;
    private DbCompatibleServiceI compatibleService;
    private SiteServiceI siteService;
    private StatMeshServiceI statMeshService;
    private IModelFwService modelFwService;
    /**
     * Used only by checkApOverLimit, for a sorted, limited, projected query that the repositories
     * here do not offer.
     */
    private MongoTemplate mongoTemplate;

    @Autowired
    private OldSubnetRepository oldSubnetRepo;

    @Autowired
    private SiteRepository siteRepo;

    @Autowired
    private UserRepository userRepo;

    @Autowired
    private RoleRepository roleRepo;

    @Autowired
    private PrivilegeRepository privilegeRepo;

    @Autowired
    private CloudUserRepository cloudUserRepo;

    @Autowired
    private CSSettingRepository csSettingRepo;

    @Autowired
    private MailServerRepository mailServerRepo;

    @Autowired
    private HistoryRetentionSettingRepository historyRetentionRepo;

    @Autowired
    private GlobalEnableRepository globalEnableRepo;

    @Autowired
    private PortalSettingRepository portalSettingRepo;

    @Autowired
    private UserAccountSettingRepository userAccountRepo;

    @Autowired
    private SshSettingRepository sshSettingRepo;

    @Autowired
    ManagementVlanSettingRepository managementVlanRepo;

    @Autowired
    private QosSettingRepository qosSettingRepo;

    @Autowired
    private WirelessSettingRepository wirelessSettingRepo;

    @Autowired
    private BandSteeringRepository bandSteeringRepo;

    @Autowired
    private LogSettingRepository logSettingRepo;

    @Autowired
    private MeshSettingRepository meshSettingRepo;

    @Autowired
    private IRoamingSettingRepository roamingSettingRepo;

    @Autowired
    private SubnetRepository subnetRepo;

    @Autowired
    private MongoSequenceRepository mongoSequenceRepo;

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
    private ModelFwRepository modelFwRepo;

    /**
     * Raw database access, used for GridFS storage of portal pictures and for reading the
     * fs.chunks collection statistics.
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

    Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Loaded once when the class is initialized. netty.properties supplies restore.timeout here;
     * getRestoreThreshold reloads the same file for restore.threshold.
     */
    private static final Configuration CONF =
            ConfigurationLoader.load("netty.properties");

    /**
     * Parsed during class initialization, so a missing or non-numeric restore.timeout makes
     * Integer.parseInt throw and the class fails to load. The value is handed to
     * RestoreTimeoutTask when kept APs are restored in the background.
     */
    private static final int RESTORE_TIMEOUT =
            Integer.parseInt(CONF.getProperty("restore.timeout"));

    public void setApService(ApServiceI apService) {
        this.apService = apService;
    }

    public void setRestoreService(IRestoreService restoreService) {
        this.restoreService = restoreService;
    }

    public void setRollBackService(IRollBackService rollBackService) {
        this.rollBackService = rollBackService;
    }

    public void setVersionService(VersionServiceI versionService) {
        this.versionService = versionService;
    }

    public void setScheduleService(ScheduleServiceI scheduleService) {
        this.scheduleService = scheduleService;
    }

    public void setCompatibleService(DbCompatibleServiceI compatibleService) {
        this.compatibleService = compatibleService;
    }

    public void setSiteService(SiteServiceI siteService) {
        this.siteService = siteService;
    }

    public void setStatMeshService(StatMeshServiceI statMeshService) {
        this.statMeshService = statMeshService;
    }

    public void setModelFwService(IModelFwService modelFwService) {
        this.modelFwService = modelFwService;
    }

    public void setMongoTemplate(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }

    /**
     * Not implemented by this restorer: it logs an error and returns the shared UNSUPPORTED
     * response, whatever the control type or request.
     */
    @Override
    public OperationResponse prepareRestore(ControlType controlType,
                                            JSONObject restoreReq) {
        logger.error("unsupported method");
        return CommonResponses.UNSUPPORTED;
    }

    /**
     * Restore from string type.
     */
    @Override
    public OperationResponse restore(String restoreXml) {
        // Null or empty input is rejected with RESTORE_CONTENT_EMPTY before any static state or
        // database content is touched.
        if (restoreXml == null || restoreXml.equals("")) {
            return new OperationResponse(ResErrorCode.RESTORE_CONTENT_EMPTY);
        }

        // Clears static parse state left over from an earlier run, so that sections missing from
        // this file are not taken from a previous backup.
        resetRestoreState();
        // decrypt
        String xml = null;
        // The payload is decrypted with the default key and the plaintext is parsed. A failed
        // parse returns here, before the mesh snapshot or any database change, so a bad file
        // leaves the controller untouched.
        OperationResponse resp = parseRestoreXml(CipherStreams
                .decrypt(restoreXml, CipherStreams.getDefaultKey()));
        if (!resp.success()) {
            return resp;
        }
        // Becomes true only after rollBackService.backup returns. If backupMeshRelation or the
        // backup itself throws, the catch block skips the rollback, and nothing has been cleared
        // by then.
        boolean backedUp = false;
        try {
            // The compatibility restorer receives the file version for both arguments. Sections
            // whose format depends on the version go through it: wlan groups, SSIDs, APs, blocked
            // clients and rate-limited clients.
            CompatibleRestorer restorer =
                    new CompatibleRestorer(restoreFileVersion, restoreFileVersion);
            // There are 22 progress units: 21 steps inside this try (the mesh snapshot plus the
            // twenty numbered stages) and one more after AP classification below.
            RestoreProgress.start(22);
            //备份mesh关系
            backupMeshRelation();
            // The mesh snapshot is taken before clearConfigAndData, so it describes the adopted
            // APs present before the restore. Both the rollback branch and sendBatchDisconnect
            // rely on it.
            RestoreProgress.step(1);
            /*-------------------
                1.         备份backup表数据
            -------------------*/
            rollBackService.backup();
            backedUp = true;
            RestoreProgress.step(1);
            /*-------------------
                2.         清空数据库
            -------------------*/
            restoreService.clearConfigAndData();
            RestoreProgress.step(1);
            /*-------------------
                3.         修正mac地址
            -------------------*/
            formatMacAddresses();
            RestoreProgress.step(1);
            /*-------------------
                4.         还原site表数据
            -------------------*/
            restoreSites(site);
            // Sites are restored before the steps that call siteRepo.findBySiteName, namely
            // free-authentication policies, profiles, profile times and user last sites. Moving
            // those steps ahead of this one would make them reject their records with
            // SITE_NOT_EXIST.
            RestoreProgress.step(1);
            /*-------------------
                5.         还原subnets表数据
            -------------------*/
            restoreAccessSubnets(root);
            RestoreProgress.step(1);
            /*-------------------
                6.         还原global表数据
            -------------------*/
            restoreGlobalSettings(global, restorer);
            RestoreProgress.step(1);
            /*-------------------
                7.         还原model firmware表数据
            -------------------*/
            restoreModelFw(root);
            RestoreProgress.step(1);
            /*-------------------
                8.         还原portal图片
            -------------------*/
            restorePictureFiles(root);
            // restoreGlobalSettings has already filled siteRegionMap, and the AP step below
            // receives that map, so global settings must stay ahead of APs.
            RestoreProgress.step(1);
            /*-------------------
                9.         还原ap表数据
            -------------------*/
            restoreApSettings(aps, restorer);
            RestoreProgress.step(1);
            /*-------------------
                10.         还原user、cs、mailsetting表数据
            -------------------*/
            restoreAdminSettings(root);
            // Users are restored before privileges because restorePrivilege copies each
            // privilege's role from the matching user and, when there is no privilege section,
            // builds privileges from the user list.
            RestoreProgress.step(1);
            /*-------------------
                11.         还原privilege表数据
            -------------------*/
            restorePrivilege(privilege);
            RestoreProgress.step(1);
            /*-------------------
                12.         还原operator表数据
            -------------------*/
            restoreHotspotData(hotspot);
            RestoreProgress.step(1);
            /*-------------------
                13.         还原scheduleConfig_table数据
            -------------------*/
            restoreSchedules(root);
            RestoreProgress.step(1);
            /*-------------------
                14.         还原blockedclients表数据
            -------------------*/
            restoreBlockClients(root, restorer);
            RestoreProgress.step(1);
            /*-------------------
                15.         还原localuser表数据
            -------------------*/
            restoreLocalUsers(localUser);
            RestoreProgress.step(1);
            /*-------------------
                16.         还原voucher表数据
            -------------------*/
            restoreVouchers(voucher);
            RestoreProgress.step(1);
            /*-------------------
                17.         还原rateLimitClients表数据
            -------------------*/
            restoreRateLimitClients(clientSettings, restorer);
            RestoreProgress.step(1);
            /*-------------------
                18.         清空statsmeshinfo表
            -------------------*/
            clearStatMeshInfo();
            // Mesh statistics are emptied after the load, so hop data gathered before the restore
            // does not remain alongside the restored APs.
            RestoreProgress.step(1);
            /*-------------------
                19.         向上兼容
            -------------------*/
            compatibleService.restoreCompatible(restoreFileVersion);
            // Compatibility fix-ups run after every collection has been refilled, so they can see
            // the complete restored data for the file's version.
            RestoreProgress.step(1);
            /*-------------------
                20.         刷新key
            -------------------*/
            KeyProvider.refreshKeys();
            RestoreProgress.step(1);
        } catch (Exception e) {
            // Any exception reaches this block, including runtime ones such as the
            // IllegalArgumentException thrown for a roaming setting without a site.
            logger.warn(e.toString(), e);
            // Rollback happens only once a backup exists. The partial load is cleared, the APs in
            // the mesh snapshot are forgotten hop by hop, all AP records are deleted, and then the
            // backed-up data is written back.
            if (backedUp) {
                logger.info("try to rollBack handle");
                /*-------------------
                    21.         发生异常，首先清空数据
                -------------------*/
                restoreService.clearConfigAndData();
                /*-------------------
                    22.         恢复数据
                -------------------*/
                forgetApsResetByHops();
                apRepo.deleteAll();
                rollBackService.restore();
            }
            // The progress is marked failed and the static state reset before RESTORE_FAILED is
            // returned, so a later attempt starts from nothing.
            RestoreProgress.fail();
            // reset all restorer info
            resetRestoreState();
            return new OperationResponse(ResErrorCode.RESTORE_FAILED);
        } finally {
            // Runs on success and on failure whenever the try was entered, discarding the
            // backed-up copy once it has been restored or is no longer needed.
            rollBackService.emptyCollection();
        }
        // refresh site
        SiteHolder.clearSiteGlobalSettings();
        // Cached per-site settings and statistics are dropped so that readers load the restored
        // documents instead of values cached before the restore.
        SiteStatsCache.clear();
        // send batch disconnect
        List<Ap> apsToKeep = new ArrayList<>();
        List<String> apsToForget = new ArrayList<>();
        // 查找无需恢复的AP
        classifyAps(apsToKeep, apsToForget);
        // 批量隔离级联AP
        sendBatchDisconnect(apsToForget);
        // 重置无需恢复的AP
        forgetApsWithoutReset(apsToKeep);
        // The 22nd progress unit, reported after the APs have been split, disconnected and handed
        // to the background task.
        RestoreProgress.step(1);
        // 添加默认地图
        checkApOverLimit();
        // Runs after checkApOverLimit, so the AP location cleanup inside addDefaultMaps sees only
        // the APs that remain adopted.
        addDefaultMaps();
        // Finish is reported as soon as the ApRestoreTask has been queued; that task may still be
        // running on its own executor.
        RestoreProgress.finish();
        // State is reset on success too, so the parsed document and the MAC list do not stay
        // referenced from static fields after the call.
        resetRestoreState();
        logger.debug("restoreImpl end");
        return CommonResponses.SUCCESS;
    }

    /**
     * Only this overload takes the RestoreProgress gate. A second request while one is running
     * gets RESTORE_IN_PROGRESS, and endRestore in the finally block releases the gate even when
     * reading the body or restoring throws. The control type and the JSON request are not used.
     */
    @Override
    public OperationResponse restore(HttpServletRequest request,
                                     HttpServletResponse response,
                                     ControlType controlType,
                                     JSONObject restoreReq) throws Exception {
        if (!RestoreProgress.beginRestore()) {
            return new OperationResponse(ResErrorCode.RESTORE_IN_PROGRESS);
        }
        logger.debug("**************request:***************{}", request);
        try {
            // The bytes from MultipartRequestUtil.readBytes are decoded as UTF-8 and passed to
            // restore(String), which handles the empty check, decryption and the whole load.
            OperationResponse resp = restore(
                    new String(MultipartRequestUtil
                            .readBytes(request), "UTF-8"));
            return resp;
        } finally {
            RestoreProgress.endRestore();
        }
    }

    /**
     * Stream input is not supported by this restorer, which works only on the full decrypted text.
     */
    @Override
    public OperationResponse restore(InputStream in) {
        return CommonResponses.UNSUPPORTED;
    }

    /**
     * Only logs. The actual clearing during a restore goes through the injected restoreService
     * reference.
     */
    @Override
    public void clearConfigAndData() {
        logger.debug("General error.");
    }

    /**
     * Only logs; no session state is touched here.
     */
    @Override
    public void refreshSession(String username) {
        logger.debug("General error.");
    }

    /**
     * Restore from xml, parse xml doc to element.
     *
     * @param restoreXml restore xml content.
     * @return Parse result.
     */
    private OperationResponse parseRestoreXml(String restoreXml) {
        // Parsing happens twice for 3.0.0 and later files: first the outer element, then the
        // decompressed inner document that replaces root. Section fields are read from whichever
        // root is final.
        try {
            root = parseXmlRoot(restoreXml);
            // The outer root must be named backup; any other document is rejected before its
            // version or content is read.
            if (!root.getName().equals("backup")) {
                return new OperationResponse(ResErrorCode.RESTORE_FILE_INVALID);
            }
            // The version is read from the outer element before decompression replaces it, so
            // newer files carry it on the wrapper.
            restoreFileVersion = root.attributeValue("ver");

            // An IllegalArgumentException thrown here for a null decompression result is not one
            // of the exceptions caught below, so it propagates out of restore(String) rather than
            // becoming RESTORE_FILE_INVALID.
            root = decompressRootElement(root);

            // check restore file has compatible relationship with current version
            if (null != restoreFileVersion) {
                logger.debug("restoreFileVersion: {}", restoreFileVersion);
                OperationResponse resp = checkRestoreVersion(restoreFileVersion);
                if (!resp.success()) {
                    return resp;
                }
            }

            // The aps, users, cs and mail sections must exist in the final document; a file
            // missing any of them is reported as invalid.
            if (root.elements("global") == null
                    || root.element("aps") == null
                    || root.element("users") == null
                    || root.element("cs") == null
                    || root.element("mail") == null) {
                return new OperationResponse(ResErrorCode.RESTORE_FILE_INVALID);
            }
            // The remaining sections are optional and may be null here; each restore step checks
            // its own element.
            site = root.element("site");
            privilege = root.element("privilege");
            localUser = root.element("localUser");
            voucher = root.element("voucher");
            clientSettings = root.element("clientSettings");
            global = root.element("global");
            aps = root.element("aps");
            hotspot = root.element("hotspot");
        } catch (DocumentException e) {
            logger.warn("exception .", e);
            return new OperationResponse(ResErrorCode.RESTORE_FILE_INVALID);
        } catch (IOException e) {
            logger.warn("exception .", e);
            return new OperationResponse(ResErrorCode.RESTORE_FILE_INVALID);
        }
        return CommonResponses.SUCCESS;
    }

    /**
     * Delegates the decision to DbVersionChecker. An incompatible file yields
     * RESTORE_VERSION_INCOMPATIBLE with a message that names the running ProductInfo.version.
     */
    private OperationResponse checkRestoreVersion(String restoreVersion) {
        if (DbVersionChecker.isCompatible(restoreVersion)) {
            return CommonResponses.SUCCESS;
        }
        return new OperationResponse(ResErrorCode.RESTORE_VERSION_INCOMPATIBLE,
                "Restore file is not compatible with Omada Controller "
                        + ProductInfo.version, null);
    }

    /**
     * Example: for a ver of 2.7.0, which ranks below 3.0.0, the element is returned unchanged. For
     * 3.1.0, the content attribute is Base64-decoded, decompressed, decoded as UTF-8 and parsed
     * again, and the new document's root is returned.
     */
    private Element decompressRootElement(Element rootElem) throws
            DocumentException, IOException {
        if (isRestoreVersionAtLeast("3.0.0")) {
            String compressedString = rootElem.attributeValue("content");
            byte[] compressedBytes = Base64
                    .decodeBase64(compressedString);
            byte[] uncompressedBytes =
                    CompressionUtils.decompress(compressedBytes);
            if (null == uncompressedBytes) {
                logger.error("Decompress content is null");
                throw new IllegalArgumentException();
            }
            String xmlContent = new String(uncompressedBytes,
                    "UTF-8");
            rootElem = parseXmlRoot(xmlContent);
        }
        return rootElem;
    }

    /**
     * Turns off external general and parameter entities and external DTD loading, so parsing reads
     * only the given string. A failure to set a feature is rethrown as DocumentException, which
     * the caller maps to an invalid file.
     */
    private static Element parseXmlRoot(String xml) throws DocumentException {
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            throw new DocumentException(e);
        }
        return reader.read(new StringReader(xml)).getRootElement();
    }

    /**
     * Reloads netty.properties on every call. A missing or non-numeric restore.threshold makes
     * Integer.parseInt throw NumberFormatException.
     */
    final int getRestoreThreshold() {
        return Integer.parseInt(ConfigurationLoader.load("netty" +
                ".properties").getProperty("restore.threshold"));
    }

    /**
     * Reset all static variables of this class to default value.
     */
    private void resetRestoreState() {
        // parse file
        site = null;

        // Nulls the parsed elements and the file version. It empties the static MAC list and
        // region map in place and drops the mesh snapshot reference.
        privilege = null;

        global = null;

        aps = null;

        root = null;

        hotspot = null;

        localUser = null;
        hotspot = null;

        restoreFileVersion = null;

        clientSettings = null;

        apsOfFile.clear();

        // The snapshot becomes null rather than empty. Its readers test it with
        // CollectionUtils.isEmpty, which treats null as empty, and backupMeshRelation creates a
        // new list.
        meshRealtionList = null;

        siteRegionMap.clear();
    }


    /**
     * Converts AP MACs only for backups older than 2.6.0. A null version returns at once, and
     * 2.6.0 or later returns after the comparison. Example: a ver of 2.5.1 ranks below 2.6.0, so
     * each ap element's mac attribute is rewritten with CommonUtils.toDashMac before the APs are
     * restored.
     */
    private void formatMacAddresses() {
        if (this.restoreFileVersion == null) {
            return;
        }

        try {
            if (CommonUtils.parseThreePartVersion(this.restoreFileVersion)
                    >= CommonUtils.parseThreePartVersion("2.6.0")) {
                return;
            }
        } catch (Exception ex) {
            logger.warn(ex.toString(), ex);
        }

        // since version 2.6.0, controller use new mac format convention.
        logger.debug("formatMac for restoreFileVersion: {}",
                this.restoreFileVersion);
        // aps cannot be null here because parseRestoreXml rejects files without an aps section.
        List<Element> list = aps.elements("ap");
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            Element apElm = list.get(i);

            Attribute macAttr = apElm.attribute("mac");
            if (macAttr != null) {
                String oldMac = macAttr.getValue();
                macAttr.setValue(CommonUtils.toDashMac(oldMac));

                // reformat the alias name too when it still equals the old mac.
                Element name = apElm.element("name");
                String nameText = name.getText();
                if (oldMac.equals(nameText)) {
                    name.setText(CommonUtils.toDashMac(nameText));
                }
            }
        }
    }

    /**
     * Backup mesh relationship for preserving.
     */
    private void backupMeshRelation() {
        // For each adopted AP it records the MAC and the current hop from statMeshService, plus
        // the mesh child MACs when the AP has a mesh configuration with children. Otherwise
        // childApMacs is left unset.
        logger.debug("backupMeshRelation");
        meshRealtionList = new ArrayList<MeshRelation>();
        List<Ap> apList = apRepo.findByAdopted(true);
        if (!CollectionUtils.isEmpty(apList)) {
            for (Ap ap : apList) {
                int hop = statMeshService.getHop(ap.getMac());
                MeshRelation meshRelation = new MeshRelation();
                meshRelation.setMac(ap.getMac());
                meshRelation.setHop(hop);
                if (ap.getMeshConf() != null && !CollectionUtils
                        .isEmpty(ap.getMeshConf().getChildApMacs())) {
                    meshRelation
                            .setChildApMacs(ap.getMeshConf().getChildApMacs());
                }
                meshRealtionList.add(meshRelation);
            }
        }

    }

    /**
     * Restore sites, save all sites. If no site elements in restore file, generate `Default` site as default.
     *
     * @param nd site noe in restore file/xml.
     */
    private void restoreSites(Element nd) {
        // The config and stats of every existing site are deleted by site name before the
        // collection itself is wiped, so nothing tied to a pre-restore site name survives.
        logger.debug("restoreSite...");

        /**
         * Delete all sites.
         */
        List<Site> sites = CollectionUtil.toList(siteRepo.findAll(new Sort(Sort.Direction.ASC, "id")));
        if (!CollectionUtils.isEmpty(sites)) {
            for (Site site : sites) {
                siteService.deleteConfigBySite(site.getSiteName());
                siteService.deleteStatsBySite(site.getSiteName());
            }
        }
        siteRepo.deleteAll();

        // clear all sites context
        SiteHolder.clearSiteGlobalSettings();
        SiteStatsCache.clear();

        // A missing or blank site section yields a single system-default site named Default. A
        // non-blank section replaces it, and if its JSON parses to null, no site is saved at all.
        if (nd != null && !StringUtils.isEmpty(nd.getText())) {
            List<Site> sitelist = JsonUtils.toList(nd.getText(), Site.class);
            if (sitelist != null) {
                for (Site site : sitelist) {
                    // Ids are cleared so that each site gets a new id on save. Site names pass
                    // through StringUtil.sanitize before saving.
                    site.setId(null);
                    site.setName(site.getName());
                    String siteName = site.getSiteName();
                    site.setSiteName(StringUtil.sanitize(siteName));
                    siteRepo.save(site);
                }
            }
        } else {
            Site site = new Site();
            // set `Default` site as system default site
            site.setSystemDefault(true);
            site.setSiteName("Default");
            site.setName("Default");
            siteRepo.save(site);
        }
    }

    /**
     * Access subnet groups are wiped and reloaded with sanitized names and cleared ids. The legacy
     * subnets section, when present, goes unchanged into oldSubnetRepo, which this method does not
     * empty.
     */
    private void restoreAccessSubnets(Element root) {
        logger.debug("restoreAccessSubnets...");
        subnetRepo.deleteAll();
        Element subnetGroups = root.element("accessSubnetGroups");
        if (subnetGroups != null) {
            List<Element> list = subnetGroups.elements("accessSubnetGroup");
            if (!CollectionUtils.isEmpty(list)) {
                List<AccessSubnetGroup> accessSubnetGroups
                        = new ArrayList<>();
                for (Element sub : list) {
                    AccessSubnetGroup accessSubnetGroup = JsonUtils
                            .fromJson(sub.getText(), AccessSubnetGroup.class);
                    accessSubnetGroup.setGroupName(
                            StringUtil.sanitize(accessSubnetGroup.getGroupName()));
                    accessSubnetGroup.setId(null);
                    accessSubnetGroups.add(accessSubnetGroup);
                }
                subnetRepo.save(accessSubnetGroups);
            }
        }
        Element e = root.element("subnets");
        if (e != null) {
            List<Element> list = e.elements("subnet");
            if (!CollectionUtils.isEmpty(list)) {
                List<AccessSubnet> accessSubnets = new ArrayList<>();
                for (Element ele : list) {
                    AccessSubnet accessSubnet = JsonUtils
                            .fromJson(ele.getText(), AccessSubnet.class);
                    accessSubnets.add(accessSubnet);
                }
                oldSubnetRepo.save(accessSubnets);
            }
        }
    }

    /**
     * Most sections follow one pattern: parse each element's JSON, skip null results, default a
     * missing site to Default and a missing key to the section's key, then save. dom4j's
     * elements(name) returns an empty list for an absent tag, so the size()==0 branches below
     * create default records whenever the backup lacks that section.
     */
    private void restoreGlobalSettings(Element nd, CompatibleRestorer restorer)
            throws IOException {
        if (nd == null) {
            logger.warn("restore global setting node is not existed.");
            return;
        }
        logger.debug("restoreGlobalSettings");

        // restore wlan group.
        restorer.restore("wlanGroup", nd.elements("wlangroup"));

        // restore GlobalEnable.
        List<Element> gEnableList = nd.elements("enable");
        if (gEnableList != null) {
            for (Element element : gEnableList) {
                GlobalEnable gEnable = JsonUtils
                        .fromJson(element.getText(), GlobalEnable.class);
                if (gEnable == null) {
                    continue;
                }
                if (gEnable.getSite() == null) {
                    gEnable.setSite("Default");
                }
                if (gEnable.getKey() == null) {
                    gEnable.setKey("globalEnable");
                }
                globalEnableRepo.save(gEnable);
            }
        }

        // restore ssh setting.
        List<Element> sshsettingList = nd.elements("ssh");
        if (sshsettingList != null) {
            // With no ssh element, one default record is saved for the Default site with SSH
            // disabled and the server port set to 22.
            if (sshsettingList.size() == 0) {
                SshSetting sshSettings = new SshSetting();
                // init ssh setting
                sshSettings.setSite("Default");
                sshSettings.setKey("ssh");
                sshSettings.setSshenable(false);
                sshSettings.setSshserverPort(22);
                sshSettingRepo.save(sshSettings);
            }
            for (Element element : sshsettingList) {
                SshSetting sshSettings = JsonUtils
                        .fromJson(element.getText(), SshSetting.class);
                if (sshSettings == null) {
                    continue;
                }
                if (sshSettings.getSite() == null) {
                    sshSettings.setSite("Default");
                }
                if (sshSettings.getKey() == null) {
                    sshSettings.setKey("ssh");
                }
                sshSettingRepo.save(sshSettings);
            }
        }
        // restore management vlan setting.
        List<Element> managementvlansettingList
                = nd.elements("managementVlan");
        if (managementvlansettingList != null) {
            // With no managementVlan element, a Default-site record is saved with the management
            // VLAN disabled and the VLAN id set to 1.
            if (managementvlansettingList.size() == 0) {
                // init managementVlan
                ManagementVlanSetting managementVlanSetting = new
                        ManagementVlanSetting();
                managementVlanSetting.setSite("Default");
                managementVlanSetting.setManagementVlanEnable(false);
                managementVlanSetting.setManagementVlanId(1);
                managementVlanSetting.setKey("managementVlan");
                managementVlanRepo.save(managementVlanSetting);
            }
            for (Element element : managementvlansettingList) {
                ManagementVlanSetting managementVlanSetting = JsonUtils
                        .fromJson(element.getText(), ManagementVlanSetting.class);
                if (managementVlanSetting == null) {
                    continue;
                }
                if (managementVlanSetting.getSite() == null) {
                    managementVlanSetting.setSite("Default");
                }
                if (managementVlanSetting.getKey() == null) {
                    managementVlanSetting.setKey("managementVlan");
                }
                managementVlanRepo.save(managementVlanSetting);
            }
        }

        // restore history retention
        List<Element> eList = nd.elements("historyRetention");
        if (eList != null) {
            // With no historyRetention element, an existing record keeps its identity but takes
            // the retention of a freshly constructed HistoryRetentionSetting. If no record exists,
            // that fresh object is saved.
            if (eList.size() == 0) {
                HistoryRetentionSetting defaultHistoryRetentionSetting
                        = new HistoryRetentionSetting();
                // init history retention
                HistoryRetentionSetting historyRetentionSetting =
                        historyRetentionRepo
                                .findByKey("historyRetention");
                if (historyRetentionSetting != null) {
                    historyRetentionSetting.setRetention(
                            defaultHistoryRetentionSetting.getRetention());
                    historyRetentionRepo.save(historyRetentionSetting);
                } else {
                    historyRetentionRepo.save(defaultHistoryRetentionSetting);
                }
            }
            for (Element element : eList) {
                HistoryRetentionSetting historyRetentionSetting
                        = JsonUtils
                        .fromJson(element.getText(),
                                HistoryRetentionSetting.class);
                if (historyRetentionSetting == null) {
                    continue;
                }
                // Only one record keyed historyRetention is maintained: each element copies its
                // retention into it. With two elements holding retentions 7 and 30, the stored
                // value ends as 30.
                HistoryRetentionSetting historyRetensionSettings
                        = historyRetentionRepo.findByKey("historyRetention");
                if (historyRetensionSettings != null) {
                    historyRetensionSettings
                            .setRetention(historyRetentionSetting
                                    .getRetention());
                    historyRetentionRepo.save(historyRetensionSettings);
                } else {
                    historyRetentionRepo.save(historyRetentionSetting);
                }
            }
        }
        // restore wireless setting.
        List<Element> wirelessList = nd.elements("wireless");
        if (wirelessList != null) {
            for (Element element : wirelessList) {
                Wireless wireless = JsonUtils
                        .fromJson(element.getText(), Wireless.class);
                if (wireless == null) {
                    continue;
                }
                if (wireless.getSite() == null) {
                    wireless.setSite("Default");
                }
                if (wireless.getKey() == null) {
                    wireless.setKey("wireless");
                }
                wirelessSettingRepo.save(wireless);
            }
        }

        // restore user account setting.
        List<Element> useraccountList = nd.elements("useraccount");
        if (useraccountList != null) {
            for (Element element : useraccountList) {
                UserAccountSetting userAccountSetting = JsonUtils
                        .fromJson(element.getText(), UserAccountSetting.class);
                if (userAccountSetting == null) {
                    continue;
                }
                if (userAccountSetting.getSite() == null) {
                    userAccountSetting.setSite("Default");
                }
                // The account currently stored for the same site is read before saving, so its
                // user name and password are carried on the restored record as oldName and
                // oldPassword.
                UserAccountSetting oldSetting
                        = userAccountRepo.findByKeyAndSite("userAccount",
                        userAccountSetting.getSite());
                if (oldSetting != null) {
                    userAccountSetting.setOldName(oldSetting.getUserName());
                    userAccountSetting.setOldPassword(oldSetting.getPassword());
                }
                if (userAccountSetting.getKey() == null) {
                    userAccountSetting.setKey("userAccount");
                }
                userAccountRepo.save(userAccountSetting);
            }
        }

        // restore qos setting
        List<Element> qoslist = nd.elements("qos");
        if (qoslist != null) {
            for (Element element : qoslist) {
                QosSetting qosSetting = JsonUtils
                        .fromJson(element.getText(), QosSetting.class);
                if (qosSetting == null) {
                    continue;
                }
                if (qosSetting.getSite() == null) {
                    qosSetting.setSite("Default");
                }
                qosSettingRepo.save(qosSetting);
            }
        }
        // restore portal list
        List<Element> portallist = nd.elements("portallist");
        if (portallist != null) {
            logger.debug("restore portallist");
            // Each portallist element holds a JSON array, so each one can add several portal
            // settings.
            List<PortalSetting> portalList = null;
            for (Element element : portallist) {
                portalList = JsonUtils.toList(element.getText(), PortalSetting.class);
                if (null == portalList) {
                    continue;
                }
                for (PortalSetting portalSetting : portalList) {
                    if (portalSetting == null) {
                        continue;
                    }
                    portalSetting.setPortalName(StringUtil.sanitize(
                            portalSetting.getPortalName()));
                    if (portalSetting.getSite() == null) {
                        portalSetting.setSite("Default");
                    }
                    // Missing title and terms become empty strings and a missing daily-limit flag
                    // becomes false, so restored portals never carry nulls in these fields.
                    if (portalSetting.getPortalTitle() == null) {
                        portalSetting.setPortalTitle("");
                    }
                    if (portalSetting.getPortalUseTerm() == null) {
                        portalSetting.setPortalUseTerm("");
                    }
                    if (portalSetting.getDailyLimitEnable() == null) {
                        portalSetting.setDailyLimitEnable(false);
                    }
                    portalSettingRepo.save(portalSetting);
                }
            }
        } else {
            logger.debug("portallist is null");
        }
        // restore log setting
        List<Element> logList = nd.elements("log");
        if (logList != null) {
            for (Element element : logList) {
                LogSetting logSetting = JsonUtils
                        .fromJson(element.getText(), LogSetting.class);
                if (logSetting == null) {
                    continue;
                }
                if (logSetting.getSite() == null) {
                    logSetting.setSite("Default");
                }
                // Only the site of each log element is used: saveDefaultLogSetting writes a fresh
                // default log record for that site.
                saveDefaultLogSetting(logSetting);
            }
        }
        // restore stationMacList
        List<Element> stationList = nd.elements("station");
        // Both MAC filter collections are emptied even when the backup has no station section, so
        // old filters never survive a restore.
        stationMacListRepo.deleteAll();
        macAddressRepo.deleteAll();
        if (stationList != null) {
            for (Element element : stationList) {
                List<StationMacList> stationMacLists =
                        JsonUtils.toList(element.getText(), StationMacList.class);
                if (stationMacLists == null || stationMacLists.size() <= 0) {
                    continue;
                }
                // The first entry's site, or Default if it is null, becomes the thread's current
                // site before the list is saved. Each entry still keeps its own site field.
                String site = stationMacLists.get(0).getSite();
                SiteHolder
                        .setThreadSite(site == null ? "Default" : site);
                for (StationMacList stationMacList : stationMacLists) {
                    stationMacList
                            .setName(StringUtil.sanitize(stationMacList.getName()));
                }
                saveStationMacLists(stationMacLists);
            }
        }
        // restore profile
        List<Element> profileList = nd.elements("profile");
        // Profiles and their time ranges are wiped before the backup's profiles are recreated
        // through saveProfile.
        profileRepo.deleteAll();
        profileTimeRepo.deleteAll();
        if (profileList != null) {
            for (Element element : profileList) {
                List<Profile> profiles =
                        JsonUtils.toList(element.getText(), Profile.class);
                if (profiles == null || profiles.size() <= 0) {
                    continue;
                }
                for (int i = 0; i < profiles.size(); i++) {
                    Profile profile = profiles.get(i);
                    profile.setName(StringUtil.sanitize(profile.getName()));
                    if (profile.getSite() == null) {
                        profile.setSite("Default");
                    }
                    saveProfile(profile);
                }
            }
        }
        // restore ssid
        List<Element> ssidlist = nd.elements("ssid");
        // SSIDs and per-AP SSID overrides are cleared before the version-aware restorer writes the
        // backup's SSIDs, so no override can point at a pre-restore SSID.
        ssidRepo.deleteAll();
        apService.deleteAllSsidOverrides();
        restorer.restore("ssid", ssidlist);
        // restore fap
        List<Element> faplist = nd.elements("fap");
        freeAuthenticationRepo.deleteAll();
        if (faplist != null) {
            for (Element element : faplist) {
                List<FreeAuthenticationPolicy> policies
                        = JsonUtils.toList(element.getText(),
                        FreeAuthenticationPolicy.class);
                logger.debug("e.getText() is {}.", element.getText());
                if (policies == null || policies.size() <= 0) {
                    continue;
                }
                for (int i = 0; i < policies.size(); i++) {
                    FreeAuthenticationPolicy policy = policies.get(i);
                    // idInt is taken from the freeAuthenticationPolicy sequence here.
                    // saveFreeAuthenticationPolicy takes another number when the policy has no id,
                    // so such a policy consumes two sequence numbers and keeps the second.
                    policy.setIdInt(mongoSequenceRepo
                            .getSequenceStartNumber("freeAuthenticationPolicy"));
                    policy.setName(StringUtil.sanitize(policy.getName()));
                    policy.setUrl(StringUtil.sanitize(policy.getUrl()));
                    policy.setSourceIpRange(
                            StringUtil.sanitize(policy.getSourceIpRange()));
                    policy.setDestinationIpRange(
                            StringUtil.sanitize(policy.getDestinationIpRange()));
                    policy.setSourceMac(StringUtil.sanitize(policy.getSourceMac()));
                    if (policy.getSite() == null) {
                        policy.setSite("Default");
                    }
                    // The response is not checked, so a policy rejected for a missing site, the
                    // USER policy limit or a duplicate USER name is simply not saved.
                    saveFreeAuthenticationPolicy(policy);
                }
            }
        }
        // get site region
        List<Element> regionList = nd.elements("region");
        if (regionList != null) {
            for (Element ele : regionList) {
                String code = ele.getText();
                String site = ele.attributeValue("site");
                if (site == null) {
                    site = "Default";
                }
                // Region codes are only collected here. They reach the database through the ap
                // restorer, which receives siteRegionMap.
                siteRegionMap.put(site, CountryCodes.toCode(code));
            }
        }
        // restore band steering setting.
        List<Element> bandSteeringElements = nd.elements("bandSteering");
        // Stored band-steering entries are saved with cleared ids. Without any, a Default-site
        // record is created: difference threshold 4, connection threshold 20, at most 10 failures,
        // disabled.
        if (!CollectionUtils.isEmpty(bandSteeringElements)) {
            for (Element element : bandSteeringElements) {
                List<BandSteering> steeringSettings = JsonUtils
                        .toList(element.getText(), BandSteering.class);
                if (!CollectionUtils.isEmpty(steeringSettings)) {
                    for (BandSteering setting : steeringSettings) {
                        setting.setId(null);
                        bandSteeringRepo.save(setting);
                    }
                }
            }
        } else {
            logger.debug("add default band steering.");
            // add default band steering for the Default site
            BandSteering defaultSetting = new BandSteering();
            defaultSetting.setSite("Default");
            defaultSetting.setKey("bandSteering");
            defaultSetting.setDifferenceThreshold(4);
            defaultSetting.setConnectionThreshold(20);
            defaultSetting.setMaxFailures(10);
            defaultSetting.setEnable(false);
            bandSteeringRepo.save(defaultSetting);
        }

        //restore mesh setting
        List<Element> meshSettingElements = nd.elements("meshSetting");
        if (meshSettingElements != null) {
            for (Element element : meshSettingElements) {
                List<MeshSetting> meshSettings = JsonUtils
                        .toList(element.getText(), MeshSetting.class);
                if (!CollectionUtils.isEmpty(meshSettings)) {
                    for (int i = 0; i < meshSettings.size(); i++) {
                        MeshSetting meshSetting = meshSettings.get(i);
                        // Mesh settings without a site are assigned to Default; no default record
                        // is created when the section is absent.
                        if (meshSetting.getSite() == null) {
                            meshSetting.setSite("Default");
                        }
                        meshSettingRepo.save(meshSetting);
                    }
                }
            }

        }

        List<Element> roamingSettingElements
                = nd.elements("roamingSetting");
        if (null != roamingSettingElements) {
            for (Element element : roamingSettingElements) {
                List<RoamingSetting> roamingSettings = JsonUtils
                        .toList(element.getText(), RoamingSetting.class);
                if (!CollectionUtils.isEmpty(roamingSettings)) {
                    for (RoamingSetting roamingSetting : roamingSettings) {
                        // Unlike the other sections, a roaming setting without a site throws. The
                        // exception aborts the whole restore, and restore then rolls back to the
                        // backed-up data.
                        if (null == roamingSetting.getSite()) {
                            logger.error("Roaming site is null");
                            throw new IllegalArgumentException("Roaming site "
                                    + "is null");
                        }
                        roamingSettingRepo.save(roamingSetting);
                    }
                }
            }
        }

    }

    private OperationResponse saveDefaultLogSetting(LogSetting config) {
        OperationResponse resp;
        String key = "log";
        LogSetting setting = new LogSetting();
        setting.setKey(key);
        setting.setSite(config.getSite());
        setting.setPort(25);
        setting.setAutoMailEnable(false);
        setting.setServerEnable(false);
        setting.setLogServerIp("0.0.0.0");
        setting.setLogServerPort(514);
        logSettingRepo.save(setting);
        resp = new OperationResponse(ResErrorCode.SUCCESS, setting);
        return resp;
    }

    /**
     * Validates the policy and saves it under the per-site lock: the site must exist, a new USER
     * policy must stay within MAX_USER_POLICIES for the site, and a USER policy name must not
     * belong to a different policy of a non-Facebook type. Success is judged by reading the policy
     * back by id.
     */
    public OperationResponse saveFreeAuthenticationPolicy(FreeAuthenticationPolicy
                                                                  freeAuthenticationPolicy) {
        if (freeAuthenticationPolicy == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }

        String site = freeAuthenticationPolicy.getSite();
        if (StringUtil.isNull(site)) {
            logger.warn("Invalid site.");
            return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
        }
        FreeAuthenticationPolicy originalPolicy = null;
        // The lock object from LockRegistry is per site name, so saves for the same site are
        // serialized in this process while other sites proceed.
        synchronized (LockRegistry.getLock(site)) {
            Site siteTemp = siteRepo.findBySiteName(site);
            if (siteTemp == null) {
                logger.warn("Site {} doesn't exist.", site);
                // When the site does not exist, its lock entry is removed from the registry before
                // returning.
                LockRegistry.removeLock(site);
                return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }
            // The count limit applies only to new USER policies. Example: if the site already
            // holds MAX_USER_POLICIES USER policies, the next new one gets POLICY_COUNT_EXCEEDED
            // and nothing is saved.
            if (freeAuthenticationPolicy.getId() == null &&
                    freeAuthenticationPolicy.getType().equals(
                            FreeAuthenticationService.PolicyType.USER
                                    .getType())) {
                if (freeAuthenticationRepo
                        .countByTypeAndSite(FreeAuthenticationService.PolicyType.USER
                                .getType(), site) >= CommonResponses.MAX_USER_POLICIES.intValue()) {
                    return new OperationResponse(ResErrorCode.POLICY_COUNT_EXCEEDED);
                }

            }
            // The lookup ignores Facebook-type policies. A match counts as a clash only when its
            // id differs from this policy's id and this policy is of USER type.
            FreeAuthenticationPolicy policy = freeAuthenticationRepo
                    .findByNameAndSiteAndTypeNot(freeAuthenticationPolicy
                            .getName(), site, FreeAuthenticationService.PolicyType.FACEBOOK.getType());
            if (policy != null && !policy.getId()
                    .equals(freeAuthenticationPolicy.getId())
                    && freeAuthenticationPolicy.getType()
                    .equals(FreeAuthenticationService.PolicyType.USER.getType())) {
                return new OperationResponse(ResErrorCode.POLICY_NAME_EXISTS,
                        String.format("Policy with name '%s' is already existed.",
                                policy.getName()), null);
            }
            // A new policy is bound to the checked site and given an idInt from the sequence. An
            // existing policy's stored copy is loaded into originalPolicy before the save.
            if (freeAuthenticationPolicy.getId() == null) {
                freeAuthenticationPolicy.setSite(site);
                freeAuthenticationPolicy.setIdInt(mongoSequenceRepo
                        .getSequenceStartNumber("freeAuthenticationPolicy"));
            } else {
                originalPolicy = freeAuthenticationRepo
                        .findOne(freeAuthenticationPolicy.getId());
            }

            freeAuthenticationRepo.save(freeAuthenticationPolicy);
        }
        // Check fap execution result.
        FreeAuthenticationPolicy fp = freeAuthenticationRepo
                .findOne(freeAuthenticationPolicy.getId());
        // The read-back runs after the lock is released; a missing document means the save did not
        // persist.
        if (fp == null) {
            return new OperationResponse(ResErrorCode.SAVE_FAILED);
        } else {
            return CommonResponses.SUCCESS;
        }
    }

    /**
     * Each parsed filter is copied into a new StationMacList with an id from the stationmaclist
     * sequence. Its addresses are saved one by one with their own sequence ids and linked to the
     * filter through filterId and site.
     */
    private void saveStationMacLists(List<StationMacList> stationMacLists) {
        if (CollectionUtils.isEmpty(stationMacLists)) {
            return;
        }

        // Exceeding MAX_MAC_FILTERS only produces a debug message here.
        if (stationMacLists.size() > CommonResponses.MAX_MAC_FILTERS) {
            logger.debug(String.format("Number of MAC filters is out of range "
                            + "%d. Others will be skipped.",
                    CommonResponses.MAX_MAC_FILTERS));
        }

        StationMacList stationMacList = null;
        for (StationMacList station : stationMacLists) {
            if (station.getSite() == null) {
                station.setSite("Default");
            }
            stationMacList = new StationMacList();
            Integer filterId = mongoSequenceRepo
                    .getSequenceStartNumber("stationmaclist");
            stationMacList.setName(station.getName());
            stationMacList.setId(filterId);
            stationMacList.setSite(station.getSite());
            List<MacAddress> stationAddresses = new ArrayList<>();
            List<MacAddress> addresses = station.getAddresseList();

            // A filter with no address list is saved with an empty list rather than null.
            if (addresses == null) {
                stationMacList.setAddresseList(stationAddresses);
                stationMacListRepo.save(stationMacList);
            } else {
                if (addresses.size() > CommonResponses.MAX_MAC_ADDRESSES) {
                    logger.debug(String.format("Number of MAC address of MAC "
                                    + "filter %s is out of range %d. Others " +
                                    "will be skipped.",
                            station.getName(),
                            CommonResponses.MAX_MAC_ADDRESSES));
                }
                // Every address is renumbered from the macAddress sequence and stamped with the
                // new filter id and the filter's site, then embedded in the saved filter.
                for (MacAddress address : addresses) {
                    address.setId(mongoSequenceRepo
                            .getSequenceStartNumber("macAddress"));
                    address.setFilterId(filterId);
                    address.setSite(station.getSite());
                    macAddressRepo.save(address);
                    stationAddresses.add(address);
                }
                stationMacList.setAddresseList(stationAddresses);
                stationMacListRepo.save(stationMacList);
            }
        }

    }

    /**
     * Creates the profile through createProfile and then adds its time ranges. Any rejection, such
     * as a missing site, too many profiles or a duplicate name, makes the result something other
     * than a Map holding an Integer profileId, and the method returns without adding times.
     */
    public void saveProfile(Profile profile) {
        if (profile == null) {
            return;
        }
        Object profileCreateRes = createProfile(profile.getName(), profile.getSite())
                .getResult();
        if (profileCreateRes == null || !(profileCreateRes instanceof Map)) {
            return;
        }
        Object profileId = ((Map) profileCreateRes).get("profileId");
        if (profileId == null || !(profileId instanceof Integer)) {
            return;
        }
        int id = (Integer) profileId;
        List<ProfileTime> times = profile.getTimeList();
        if (CollectionUtils.isEmpty(times)) {
            return;
        }
        for (ProfileTime time : times) {
            // Ids are cleared so saveProfileTime takes its add branch for each time, with the
            // count limit and duplicate check applied.
            time.setId(null);
            saveProfileTime(id, time, profile.getSite());
        }
    }

    /**
     * Creates an empty profile with an id from the profile sequence after checking that the site
     * exists, the site's profile count and the name. On success the result is a Map whose
     * profileId key holds the stored id, read back by name after the lock is released.
     */
    private OperationResponse createProfile(String name, String site) {
        // Check site value.
        if (StringUtil.isNull(site)) {
            logger.warn("Invalid site.");
            return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
        }
        synchronized (LockRegistry.getLock(site)) {
            Site siteTemp = siteRepo.findBySiteName(site);
            if (siteTemp == null) {
                logger.warn("Site {} doesn't exist.", site);
                LockRegistry.removeLock(site);
                return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }
            Profile profileByName =
                    profileRepo.findByNameAndSite(name, site);
            // The count is compared with CommonResponses.MAX_MAC_FILTERS before the name check, so
            // a full site reports PROFILE_COUNT_EXCEEDED even for a name that already exists.
            if (profileRepo.countBySite(site) >= CommonResponses.MAX_MAC_FILTERS) {
                return new OperationResponse(ResErrorCode.PROFILE_COUNT_EXCEEDED);
            }
            if (profileByName != null) {
                return new OperationResponse(ResErrorCode.PROFILE_NAME_EXISTS,
                        String.format("Profile %s is already existed", name), null);
            }

            Profile profile = new Profile();
            profile.setName(name);
            profile.setSite(site);
            profile.setId(mongoSequenceRepo
                    .getSequenceStartNumber("profile"));
            profileRepo.save(profile);
        }
        Profile createdProfile = profileRepo.findByNameAndSite(name, site);
        if (createdProfile == null) {
            return new OperationResponse(ResErrorCode.SAVE_FAILED);
        }
        Map result = new HashMap();
        result.put("profileId", createdProfile.getId());
        return new OperationResponse(ResErrorCode.SUCCESS, result);
    }

    /**
     * Adds or updates one time range of a profile under the site lock. A time without an id is
     * added after the limit and duplicate checks; a time with an id is updated after checking that
     * no other stored range has the same content.
     */
    private OperationResponse saveProfileTime(Integer profileId, ProfileTime profileTime, String site) {
        if (profileId == null || profileTime == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        // Check site value.
        if (StringUtil.isNull(site)) {
            logger.warn("Invalid site.");
            return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
        }
        synchronized (LockRegistry.getLock(site)) {
            Site siteTemp = siteRepo.findBySiteName(site);
            if (siteTemp == null) {
                logger.warn("Site {} doesn't exist.");
                LockRegistry.removeLock(site);
                return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }
            Profile profile = profileRepo.findOne(profileId);
            if (profile == null) {
                return new OperationResponse(ResErrorCode.PROFILE_NOT_EXIST);
            }
            // The list to append to comes from a second load of the profile, so adding to it does
            // not alter the timeList that the duplicate check walks.
            Profile profile1 = profileRepo.findOne(profileId);
            List<ProfileTime> profileTimeList = profile1.getTimeList();
            if (profileTimeList == null) {
                profileTimeList = new ArrayList<>();
            }
            //Add new
            if (profileTime.getId() == null) {
                // Example: if the profile already has MAX_PROFILE_TIMES stored times,
                // PROFILE_TIME_COUNT_EXCEEDED is returned before anything is saved.
                long count = profileTimeRepo.countByProfileId(profileId);
                if (count >= CommonResponses.MAX_PROFILE_TIMES) {
                    return new OperationResponse(ResErrorCode.PROFILE_TIME_COUNT_EXCEEDED);
                }
                // check profileTime whether is duplicate.
                List<ProfileTime> timeList = profile.getTimeList();
                // Each stored time's id is nulled so that equals compares content with the new,
                // id-less time, and then the id is put back. A stored time with the same fields
                // yields PROFILE_TIME_EXISTS.
                if (timeList != null) {
                    for (ProfileTime time : timeList) {
                        Integer tempId = time.getId();
                        time.setId(null);
                        if (time.equals(profileTime)) {
                            return new OperationResponse(ResErrorCode.PROFILE_TIME_EXISTS);
                        }
                        time.setId(tempId);
                    }
                }
                // The new time gets a profileTime sequence id, the site and the owning profile id.
                // It is saved in its own collection and also embedded in the profile's time list.
                profileTime.setId(mongoSequenceRepo
                        .getSequenceStartNumber("profileTime"));
                profileTime.setSite(site);
                profileTime.setProfileId(profile.getId());
                profileTimeRepo.save(profileTime);
                profileTimeList.add(profileTime);
                profile.setTimeList(profileTimeList);
                profileRepo.save(profile);

            } else {
                // check if profileTime is same
                Profile updateProfile = profileRepo.findOne(profileId);
                // Reached only for a time that already has an id, which the restore path never
                // produces. An identical toString means nothing changed. A match after copying the
                // new id onto another stored time means that entry already has this content.
                if (updateProfile != null) {
                    List<ProfileTime> list = updateProfile.getTimeList();
                    if (!CollectionUtils.isEmpty(list)) {
                        for (ProfileTime time : list) {
                            if (time.toString().equals(profileTime.toString())) {
                                logger.debug("profiletime no change");
                                break;
                            }
                            Integer tempId = time.getId();
                            time.setId(profileTime.getId());
                            if (time.toString().equals(profileTime.toString())) {
                                return new OperationResponse(ResErrorCode.PROFILE_TIME_EXISTS);
                            }
                            time.setId(tempId);
                        }
                    }
                }

                profileTimeRepo.save(profileTime);
            }
        }
        return CommonResponses.SUCCESS;
    }

    /**
     * Firmware records are wiped and rebuilt through modelFwService.refreshModelInfo, with ids
     * cleared and cloud-key entries skipped. cleanExpiredFw runs afterwards even when the section
     * is missing or empty.
     */
    private void restoreModelFw(Element root) {
        logger.debug("restoreModelFw");
        modelFwRepo.deleteAll();
        Element element = root.element("modelFw");
        if (element != null && !StringUtils.isEmpty(element.getText())) {
            List<ModelFw> modelFwList = JsonUtils
                    .toList(element.getText(), ModelFw.class);
            if (modelFwList != null) {
                for (ModelFw modelFw : modelFwList) {
                    // Cloud-key category entries from the backup are not restored.
                    if (modelFw.getCategory() == ModelFw.DeviceCategory
                            .CLOUD_KEY.getCategory()) {
                        continue;
                    }
                    modelFw.setId(null);
                    modelFwService.refreshModelInfo(modelFw);
                }
            }
        }
        // clear expired firmwares
        modelFwService.cleanExpiredFw();
    }

    /**
     * Picture records are saved as they are in the backup. Each picture file is then written to
     * GridFS under its original id, or dropped together with its record. Portal settings that
     * pointed at a dropped picture are cleaned up at the end.
     */
    private void restorePictureFiles(Element root) {
        logger.debug("restorePictureFiles....");
        Element element = root.element("picturerecords");
        if (element != null && false == StringUtil.isNull(element.getText())) {
            List<PortalWebUIPicture> records
                    = JsonUtils.toList(element.getText(), PortalWebUIPicture.class);
            if (false == CollectionUtils.isEmpty(records)) {
                for (PortalWebUIPicture picture : records) {
                    logger.debug("savePictureRecord...." + picture);
                    portalWebUIPictureRepo.save(picture);
                }
            }
        }
        logger.debug("picturefiles....");
        Element fileRootElm = root.element("picturefiles");
        List<Element> elements = null;
        String fileId = null;
        String fileData = null;
        if (null != fileRootElm) {
            elements = fileRootElm.elements("file");
            if (!CollectionUtils.isEmpty(elements)) {
                List<String> needDeletePictures = new ArrayList<>();
                for (Element fileElm : elements) {
                    Element idElm = fileElm.element("fileId");
                    Element dataElm = fileElm.element("fileData");
                    if (null == idElm) {
                        continue;
                    }
                    // Storage size is checked again for every file. Once stored chunks reach the
                    // threshold partway through, the remaining files are dropped along with their
                    // records.
                    fileId = idElm.getText();
                    // stored picture data is too large, or the file carries no data.
                    if (isGridFsOverThreshold() || null == dataElm) {
                        deletePictureByFileId(fileId);
                        needDeletePictures.add(fileId);
                    } else {
                        fileData = dataElm.getText();
                        // A false result from saveRestoredFile is not acted on, so that picture's
                        // record and any portal references to it remain.
                        saveRestoredFile(fileId, fileData);
                    }
                }
                // Dropped ids are gathered first and cleared from the portal settings in one pass.
                if (!CollectionUtils.isEmpty(needDeletePictures)) {
                    clearDeletedPictureRefs(needDeletePictures);
                }
            }
        }
    }

    /**
     * Software controllers never hit the limit. Otherwise the size reported in the fs.chunks
     * collection statistics is compared with the threshold. A missing collection or missing size
     * field counts as under it, and any exception counts as over it, so pictures are dropped when
     * the size cannot be read.
     */
    private boolean isGridFsOverThreshold() {
        if (CommonUtils.isSoftwareController()) {
            return false;
        }
        try {
            if (!mongoDbFactory.getDb().collectionExists("fs.chunks")) {
                return false;
            }
            DBCollection collection =
                    mongoDbFactory.getDb().getCollection("fs.chunks");
            if (null == collection) {
                return false;
            }
            CommandResult detail = collection.getStats();
            if (!detail.containsField("size")) {
                return false;
            }
            int dbSize = detail.getInt("size");
            logger.debug("Now size is {}", dbSize);
            // 128 MB
            return dbSize >= 134217728L;
        } catch (Exception e) {
            logger.warn(e.toString(), e);
            // size unknown, treat it as over the threshold
            return true;
        }
    }

    /**
     * Decodes the stored text with DataCodec and writes it to GridFS. A null id or null data, and
     * any decoding or storage exception, give false instead of propagating.
     */
    private boolean saveRestoredFile(String id, String picData) {
        if (null == id || null == picData) {
            return false;
        }
        try {
            byte[] fileData = DataCodec.decode(picData);
            createGridFsFile(new ByteArrayInputStream(fileData), id);
            return true;
        } catch (Exception ex) {
            logger.error("save file failed!");
            return false;
        }
    }

    /**
     * Uses the database's default fs GridFS bucket, the same one whose chunks
     * isGridFsOverThreshold measures. The file keeps the backup's id, so references to that id
     * resolve again. new ObjectId throws IllegalArgumentException for a string that is not a valid
     * ObjectId, and saveRestoredFile catches it.
     */
    private GridFSInputFile createGridFsFile(InputStream inputStream,
                                             String id) {
        GridFS gfs = new GridFS(mongoDbFactory.getDb());
        GridFSInputFile gfsFile = gfs.createFile(inputStream);
        gfsFile.setId(new ObjectId(id));
        gfsFile.save();
        return gfsFile;
    }

    /**
     * Removes the metadata record for a dropped picture when one exists; an unknown id is ignored.
     */
    private void deletePictureByFileId(String fileId) {
        PortalWebUIPicture record = portalWebUIPictureRepo.findByFileId(fileId);
        if (null != record) {
            portalWebUIPictureRepo.delete(record);
        }
    }

    /**
     * For every portal setting with key portal, it clears a background or logo id that is in the
     * dropped list and removes dropped ids from the ad list, skipping blank entries.
     */
    private void clearDeletedPictureRefs(List<String> needDeletePictures) {
        if (CollectionUtils.isEmpty(needDeletePictures)) {
            return;
        }
        List<PortalSetting> portalSettings =
                portalSettingRepo.findByKey("portal");
        if (!CollectionUtils.isEmpty(portalSettings)) {
            for (PortalSetting portalSetting : portalSettings) {
                if (null != portalSetting.getBackgroundPictureId() &&
                        needDeletePictures.contains(
                                portalSetting.getBackgroundPictureId())) {
                    portalSetting.setBackgroundPictureId(null);
                }
                if (null != portalSetting.getLogoPictureId() &&
                        needDeletePictures.contains(
                                portalSetting.getLogoPictureId())) {
                    portalSetting.setLogoPictureId(null);
                }
                if (!CollectionUtils
                        .isEmpty(portalSetting.getAdPictureIdList())) {
                    Iterator<String> iter =
                            portalSetting.getAdPictureIdList().iterator();
                    while (iter.hasNext()) {
                        String pictureId = iter.next();
                        if (StringUtil.isNull(pictureId)) {
                            continue;
                        }
                        if (needDeletePictures.contains(pictureId)) {
                            iter.remove();
                        }
                    }
                }
                // A portal whose ad list is empty after removal, or was already empty or null,
                // ends with a null list and ads disabled.
                if (CollectionUtils
                        .isEmpty(portalSetting.getAdPictureIdList())) {
                    portalSetting.setAdPictureIdList(null);
                    portalSetting.setAdEnable(false);
                }
                portalSettingRepo.save(portalSetting);
            }
        }
    }

    /**
     * AP records are written by the version-aware restorer, which receives the shared MAC list,
     * the file version and the region map.
     */
    private void restoreApSettings(Element e, CompatibleRestorer restorer)
            throws IOException {
        logger.debug("restoreApSettings...");
        if (e == null) {
            logger.debug("restore ap setting node is not existed.");
            return;
        }

        List<Element> apList = e.elements("ap");
        if (apList == null) {
            return;
        }
        // The array passes the static objects themselves, so whatever the restorer adds to
        // apsOfFile is what classifyAps sees after the load.
        Object[] args = {apsOfFile, restoreFileVersion, siteRegionMap};
        restorer.restoreWithArgs("ap", apList, args);
    }

    /**
     * Restores users, then the cs and mail singletons. Non-default users are deleted only when a
     * users section exists. cs and mail are saved under fixed ids, so each replaces the single
     * stored document.
     */
    private void restoreAdminSettings(Element e) {
        logger.debug("restoreAdminSetting...");
        Element users = e.element("users");
        if (users != null) {
            // Default users survive, so a backup user with the same name or email as a kept
            // default user is skipped by restoreUser.
            deleteAllExceptDefault();
            List<Element> list = users.elements("user");
            if (!CollectionUtils.isEmpty(list)) {
                for (int i = 0; i < list.size(); i++) {
                    User user = JsonUtils
                            .fromJson(list.get(i).getText(), User.class);
                    if (user == null) {
                        continue;
                    }
                    user.setName(StringUtil.sanitize(user.getName()));
                    user.setEmail(StringUtil.sanitize(user.getEmail()));
                    user.setRoleName(StringUtil.sanitize(user.getRoleName()));
                    // A last site that no restored site matches falls back to Default, which keeps
                    // the user's landing site valid.
                    if (siteRepo.findBySiteName(user.getLastSite()) == null) {
                        user.setLastSite("Default");
                    }
                    user.setRole(roleRepo.findByName(user.getRoleName()));
                    restoreUser(user);
                }
            }
        }

        Element cs = e.element("cs");
        if (cs != null) {
            CSSetting setting = JsonUtils.fromJson(cs.getText(), CSSetting.class);
            setting.setId("cs");
            csSettingRepo.save(setting);
        }

        Element mail = e.element("mail");
        if (mail != null) {
            MailServer mailserver = JsonUtils.fromJson(mail.getText(), MailServer
                    .class);
            if (mailserver != null) {
                // The mail server is saved under the fixed id mail_server with the product name as
                // sender and marked initialized, whatever the backup held for those fields.
                mailserver.setId("mail_server");
                mailserver.setSenderName(ProductInfo.productName);
                mailserver.setInitialized(true);
                mailServerRepo.save(mailserver);
            }
        }
    }

    /**
     * Deletes users one at a time, keeping every user flagged as default.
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
     * Returns without saving for a blank name, a name already stored, or an email already stored
     * after EmailUtils.normalize. Saved users get the current time as creation time and a roleName
     * copied from the role that restoreAdminSettings looked up.
     */
    private void restoreUser(User user) {
        if (StringUtil.isNull(user.getName())) {
            return;
        }
        logger.debug("restore user: {}", user.getName());
        if (null != userRepo.findByName(user.getName())) {
            logger.debug("UserName is Exists");
            return;
        }
        if (!StringUtil.isNull(user.getEmail())) {
            if (null != userRepo.findByEmail(EmailUtils.normalize(user.getEmail()))) {
                logger.debug("Email is Exists");
                return;
            }
        }
        user.setCreatedTime(Calendar.getInstance().getTime());
        user.setDefault(user.isDefault());
        user.setRoleName(user.getRole().getName());
        userRepo.save(user);
    }

    /**
     * Privileges are wiped, then either loaded from the backup with roles taken from the matching
     * user (or the operator role for unknown user names) or, with no section, built as one
     * Default-site privilege per user.
     */
    private void restorePrivilege(Element e) {
        logger.debug("restorePrivilege...");
        privilegeRepo.deleteAll();
        if (e != null && !StringUtils.isEmpty(e.getText())) {
            List<Privilege> privileges = JsonUtils
                    .toList(e.getText(), Privilege.class);
            if (privileges != null) {
                Role role = roleRepo.findByName("operator");
                for (int i = 0; i < privileges.size(); i++) {
                    Privilege privilege = privileges.get(i);
                    User user = userRepo.findByName(privilege.getUserName());
                    if (user == null) {
                        privilege.setRole(role);
                    } else {
                        privilege.setRole(user.getRole());
                    }
                }
                privilegeRepo.save(privileges);
            }
        } else {
            List<User> users = CollectionUtil.toList(userRepo.findAll());
            List<Privilege> privileges = new ArrayList<>();
            if (!CollectionUtils.isEmpty(users)) {
                for (User user : users) {
                    Privilege privilege = new Privilege();
                    privilege.setUserName(user.getName());
                    privilege.setSiteName("Default");
                    privilege.setRole(user.getRole());
                    privileges.add(privilege);
                }
                privilegeRepo.save(privileges);
            }
        }
        // These follow-ups run in both branches and in this order: the default user's last site,
        // the default users on all sites, cloud users' last sites, then the type-0 cloud user on
        // all sites. Later steps overwrite roles set by earlier ones for the same user and site.
        resetDefaultUserLastSite();
        // 向上兼容，如果存在默认用户，为默认用户增加所有站点权限
        assignDefaultUserPrivileges();
        restoreCloudUsers();
        assignCloudUserPrivileges();
    }

    /**
     * Only the first default user found is handled because of the break. Its last site becomes
     * Default, and its Default-site privilege is created or given the user's role.
     */
    public void resetDefaultUserLastSite() {
        List<User> users = CollectionUtil.toList(userRepo.findAll());
        if (!CollectionUtils.isEmpty(users)) {
            for (int i = 0; i < users.size(); i++) {
                User user = users.get(i);
                if (user.isDefault()) {
                    user.setLastSite("Default");
                    userRepo.save(user);

                    Privilege lastSitePrivilege = privilegeRepo
                            .findByUserNameAndSiteName(user.getName(),
                                    user.getLastSite());
                    if (null == lastSitePrivilege) {
                        Privilege newPrivilege =
                                new Privilege(user.getName(), user.getLastSite(),
                                        user.getRole());
                        privilegeRepo.save(newPrivilege);
                    } else {
                        // modify last site privilege to same to default user
                        lastSitePrivilege.setRole(user.getRole());
                        privilegeRepo.save(lastSitePrivilege);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Gives every default user a privilege on every site with the user's own role, creating
     * missing privileges and overwriting the role of existing ones.
     */
    private void assignDefaultUserPrivileges() {
        List<User> users = CollectionUtil.toList(userRepo.findAll());
        List<Site> sites = CollectionUtil
                .toList(siteRepo.findAll(new Sort(Sort.Direction.ASC, "id")));
        if (!CollectionUtils.isEmpty(users)) {
            for (User user : users) {
                if (user.isDefault() && !CollectionUtils.isEmpty(sites)) {
                    for (Site site : sites) {
                        Privilege privilege
                                = privilegeRepo
                                .findByUserNameAndSiteName(user.getName(),
                                        site.getSiteName());
                        if (null == privilege) {
                            logger.debug("Assign user {} to site {}",
                                    user.getName(), site.getSiteName());
                            Privilege newPrivilege =
                                    new Privilege(user.getName(),
                                            site.getSiteName(), user.getRole());
                            privilegeRepo.save(newPrivilege);
                        } else {
                            logger.debug("Set user {} role to site {} "
                                            + "privilege",
                                    user.getName(), site.getSiteName());
                            privilege.setRole(user.getRole());
                            privilegeRepo.save(privilege);
                        }
                    }
                }
            }
        }
    }

    /**
     * Cloud users of type 0 land on Default, and every other cloud user's last site is cleared.
     */
    private void restoreCloudUsers() {
        List<CloudUser> cloudUsers = CollectionUtil
                .toList(cloudUserRepo.findAll());
        if (!CollectionUtils.isEmpty(cloudUsers)) {
            for (CloudUser cloudUser : cloudUsers) {
                if (cloudUser.getType().equals(0)) {
                    cloudUser.setLastSite("Default");
                } else {
                    cloudUser.setLastSite(null);
                }
                cloudUserRepo.save(cloudUser);
            }
        }
    }

    /**
     * Privileges for the type-0 cloud user are keyed by its encrypted account id, not a plain user
     * name, with one privilege per site carrying the cloud user's role.
     */
    private void assignCloudUserPrivileges() {
        CloudUser cloudUser = cloudUserRepo.findByType(0);
        if (null != cloudUser) {
            List<Site> sites = CollectionUtil
                    .toList(siteRepo.findAll(new Sort(Sort.Direction.ASC, "id")));
            if (!CollectionUtils.isEmpty(sites)) {
                for (Site site : sites) {
                    Privilege privilege
                            = privilegeRepo
                            .findByUserNameAndSiteName(cloudUser.getAccountIdEncrypted(),
                                    site.getSiteName());
                    if (null == privilege) {
                        logger.debug("Assign user {} to site {}",
                                cloudUser.getAccountIdEncrypted(),
                                site.getSiteName());
                        Privilege newPrivilege =
                                new Privilege(cloudUser.getAccountIdEncrypted(),
                                        site.getSiteName(),
                                        cloudUser.getRole());
                        privilegeRepo.save(newPrivilege);
                    } else {
                        logger.debug("Modify user {} to site {} privilege",
                                cloudUser.getAccountIdEncrypted(),
                                site.getSiteName());
                        privilege.setRole(cloudUser.getRole());
                        privilegeRepo.save(privilege);
                    }
                }
            }
        }
    }

    /**
     * Operators are wiped even when the hotspot section is missing. Restored operators all get the
     * operator role and sanitized names and passwords.
     */
    private void restoreHotspotData(Element hotspot) {
        logger.debug("restoreHotspotData...");
        operatorRepo.deleteAll();
        if (hotspot == null) {
            return;
        }
        Element operatorsElm = hotspot.element("operators");
        if (null != operatorsElm) {
            List<Operator> operatorLits
                    = JsonUtils.toList(operatorsElm.getText(), Operator.class);
            if (!CollectionUtils.isEmpty(operatorLits)) {
                Role role = roleRepo.findByName("operator");
                for (Operator operator : operatorLits) {
                    operator.setRole(role);
                    operator.setName(StringUtil.sanitize(operator.getName()));
                    operator.setPassword(StringUtil.sanitize(operator.getPassword()));
                }
                operatorRepo.save(operatorLits);
            }
        }
    }

    /**
     * Schedules are deleted first, then the backup's Reboot and AutoBackup schedules are re-added
     * through scheduleService. Elements without a type or with another type are skipped.
     */
    private void restoreSchedules(Element e) {
        scheduleService.deletAllSchedules();
        logger.debug("restoreScheduleConfig...");
        RebootSchedule reboot;
        Element schedulesRoot = e.element("schedules");
        if (schedulesRoot != null) {
            String type;
            List<Element> list = schedulesRoot.elements("schedule");
            if (!CollectionUtils.isEmpty(list)) {
                for (Element element : list) {
                    type = element.attributeValue("type");
                    if (type == null) {
                        continue;
                    }
                    if (type.equals(TaskType.Reboot.name())) {
                        reboot = JsonUtils
                                .fromJson(element.getText(),
                                        RebootSchedule.class);
                        if (reboot.getSite() == null) {
                            reboot.setSite("Default");
                        }
                        // The thread site is set only for reboot schedules. An AutoBackup schedule
                        // is added with whatever thread site an earlier step left.
                        SiteHolder.setThreadSite(reboot.getSite());
                        scheduleService.addSchedule(reboot);
                    } else if (type.equals(TaskType.AutoBackup.name())) {
                        AutoBackupSchedule backup = JsonUtils
                                .fromJson(element.getText(),
                                        AutoBackupSchedule.class);
                        scheduleService.addSchedule(backup);
                    }
                }
            }
        }
    }

    /**
     * Blocked clients go through the version-aware restorer; with no blockClients section nothing
     * is written.
     */
    private void restoreBlockClients(Element e, CompatibleRestorer restorer)
            throws IOException {
        logger.debug("restoreBlockClients...");
        Element blocks = e.element("blockClients");
        if (blocks != null) {
            restorer.restore("blockClients", blocks.elements("client"));
        }
    }

    /**
     * Local users are wiped and reloaded with sanitized MAC and expiration fields. The total
     * stored count caps the load.
     */
    private void restoreLocalUsers(Element e) {
        logger.debug("restoreLocalUsers...");
        localUserRepo.deleteAll();
        if (e == null) {
            return;
        }
        List<LocalUser> localUserList = JsonUtils
                .toList(e.getText(), LocalUser.class);
        if (localUserList == null) {
            return;
        }
        for (LocalUser localUser : localUserList) {
            localUser.setMacAddress(StringUtil.sanitize(localUser.getMacAddress()));
            localUser.setExpirationTime(StringUtil
                    .sanitize(localUser.getExpirationTime()));
            localUserRepo.findByUserNameAndSite(localUser.getUserName(),
                    localUser.getSite());

            // The count is queried again before each save. Example: with 50,010 users in the file,
            // the first 50,000 are saved and the last 10 are skipped.
            if (localUserRepo.count() >= 50000L) {
                continue;
            }
            localUserRepo.save(localUser);
        }
    }

    /**
     * Vouchers are wiped and reloaded with sanitized codes, capped in the same way as local users.
     */
    private void restoreVouchers(Element e) {
        logger.debug("restoreVouchers...");
        voucherRepo.deleteAll();
        if (e == null) {
            return;
        }
        List<Voucher> voucherList = JsonUtils
                .toList(e.getText(), Voucher.class);
        if (voucherList == null) {
            return;
        }
        for (Voucher voucher : voucherList) {
            voucher.setCode(StringUtil.sanitize(voucher.getCode()));
            voucherRepo.findByCodeAndSite(voucher.getCode(), voucher.getSite());
            // Example: with the repository already at 50,000 vouchers, every remaining voucher in
            // the file is skipped.
            if (voucherRepo.count() >= 50000L) {
                continue;
            }
            voucherRepo.save(voucher);
        }
    }

    /**
     * Rate-limited clients go through the version-aware restorer; with no clientSettings section
     * nothing is written.
     */
    private void restoreRateLimitClients(Element clientSettings,
                                         CompatibleRestorer restorer)
            throws IOException {
        if (clientSettings != null) {
            restorer.restore("rateLimitClients", clientSettings
                    .elements("client"));
        }
    }

    private void clearStatMeshInfo() {
        statMeshRepo.deleteAll();
    }

    /**
     * False for a null version or one that parseThreePartVersion cannot parse, so such files are
     * treated as older than any compared version.
     */
    private boolean isRestoreVersionAtLeast(String cmpVer) {
        if (null == restoreFileVersion) {
            return false;
        }

        try {
            return CommonUtils.parseThreePartVersion(restoreFileVersion) >=
                    CommonUtils.parseThreePartVersion(cmpVer);
        } catch (Exception ex) {
            logger.warn("Parse Version wrong, restoreFileVersion is {}, and "
                            + "target version is {}",
                    restoreFileVersion,
                    cmpVer);
            return false;
        }
    }

    /**
     * Sorts the adopted APs present after the load. APs in the file with status 0 only get their
     * version refreshed, other APs in the file are kept for the background task, and APs missing
     * from the file are marked to be forgotten.
     */
    private void classifyAps(List<Ap> needKeepAps, List<String> needForgetAps) {
        logger.debug("classifyAps");
        List<Ap> apList = apRepo.findByAdopted(true);
        if (!CollectionUtils.isEmpty(apList)) {
            for (Ap ap : apList) {
                String mac = ap.getMac();
                logger.debug("AP mac is {}", mac);
                // The matched MAC is removed from apsOfFile so that later lookups scan a shorter
                // list.
                if (containsMac(mac, apsOfFile)) {
                    logger.debug("{} exist in backup file", mac);
                    if (ap.getStatus() == 0) {
                        versionService.refreshVersion(mac);
                    } else {
                        //反向搜索mac匹配
                        needKeepAps.add(ap);
                    }

                    // shorten list
                    apsOfFile.remove(mac);
                } else {
                    logger.debug("Forget AP {}", mac);
                    //反向搜索不能匹配
                    needForgetAps.add(ap.getMac());
                }
            }
        }
    }

    /**
     * A null or empty list never matches; otherwise this is a plain equals match on the MAC
     * string.
     */
    private static boolean containsMac(String mac, List<String> targetList) {
        if (CollectionUtils.isEmpty(targetList)) {
            return false;
        }
        return targetList.contains(mac);
    }

    // Walk the saved mesh relations hop by hop: forget APs missing from the backup, disconnect the children of the rest.
    private void sendBatchDisconnect(List<String> needForgetAps) {
        // The snapshot is ordered with MeshHopComparator before walking, and needForgetAps is
        // shrunk as APs are forgotten here.
        logger.debug("sendBatchDisconnect");
        if (!CollectionUtils.isEmpty(meshRealtionList)) {
            Collections.sort(meshRealtionList,
                    new MeshHopComparator(this));
            int currentHop = meshRealtionList.get(0).getHop();
            for (MeshRelation meshRelation : meshRealtionList) {
                // The five-second pause happens only when the hop drops below the previous
                // relation's hop. Example: hops 3, 3, 2, 1 pause twice, before the 2 and before
                // the 1.
                if (meshRelation.getHop() < currentHop) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        logger.warn(e.toString(), e);
                    }
                }
                currentHop = meshRelation.getHop();
                // An AP marked for forgetting is forgotten on its own only if it still exists, and
                // its MAC then leaves the list, so it is not forgotten a second time below.
                if (needForgetAps.contains(meshRelation.getMac())) {
                    Ap ap = apRepo.findByMac(meshRelation.getMac());
                    if (ap != null) {
                        apService.forgetAp(ap.getId(), true);
                        needForgetAps.remove(meshRelation.getMac());
                    }
                } else {
                    // Kept APs without mesh children need no command. Otherwise a batch disconnect
                    // is sent to the parent for all of its child MACs.
                    if (CollectionUtils
                            .isEmpty(meshRelation.getChildApMacs())) {
                        continue;
                    }
                    logger.debug("sendBatchDisconnectCommand: " +
                            meshRelation.getMac() + " " +
                            meshRelation.getHop());
                    statMeshService.sendBatchDisconnectCommand(meshRelation
                            .getMac(), meshRelation.getChildApMacs());
                }
            }
        }
        // Forget-marked APs that were not in the mesh snapshot, or whose records were not found,
        // are forgotten together by forgetApsByHop.
        if (!CollectionUtils.isEmpty(needForgetAps)) {
            apService.forgetApsByHop(needForgetAps, true);
        }
    }

    // 异步方式重置
    private void forgetApsWithoutReset(List<Ap> needKeepAps) {
        // Two single-thread executors are created per call: one runs RestoreTimeoutTask with
        // RESTORE_TIMEOUT, the other runs ApRestoreTask over the kept APs. The method returns
        // without waiting for either.
        logger.debug("forgetNoReset");
        if (CollectionUtils.isEmpty(needKeepAps)) {
            return;
        }
        ExecutorService restoreThread =
                Executors.newSingleThreadExecutor();
        ExecutorService monitorThread =
                Executors.newSingleThreadExecutor();
        // The AP total is registered with RestoreManager before the tasks start, so progress
        // reporting knows the size up front.
        final int apSize = needKeepAps.size();
        RestoreManager.setApTotal(apSize);
        monitorThread.execute(new RestoreTimeoutTask(RESTORE_TIMEOUT));
        restoreThread.execute(new ApRestoreTask(this, needKeepAps, apSize));
    }

    /**
     * Used during rollback. Every AP in the mesh snapshot whose record still exists is forgotten,
     * ordered by RestoreHopComparator, with the same five-second pause whenever the hop drops.
     */
    private void forgetApsResetByHops() {
        logger.debug("forgetResetByHops...");
        if (!CollectionUtils.isEmpty(meshRealtionList)) {
            Collections.sort(meshRealtionList,
                    new RestoreHopComparator(this));
            int currentHop = meshRealtionList.get(0).getHop();
            for (MeshRelation meshRelation : meshRealtionList) {
                if (meshRelation.getHop() < currentHop) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        logger.warn(e.toString(), e);
                    }
                }
                currentHop = meshRelation.getHop();
                Ap ap = apRepo.findByMac(meshRelation.getMac());
                if (ap != null) {
                    apService.forgetAp(ap.getId(), true);
                }
            }
        }
    }

    /**
     * Hardware controllers keep at most 100 adopted APs. Example: with 105 adopted, the query
     * returns the 5 with the smallest lastseen, projected to id and mac, and each is forgotten.
     * Software controllers skip the check.
     */
    private void checkApOverLimit() {
        if (CommonUtils.isSoftwareController()) {
            return;
        }
        logger.debug("checkApOverLimit");
        long apNum = apRepo.countByAdopted(true);
        if (apNum > 100L) {
            long forgetApNum = apNum - 100L;
            Query query = new Query(Criteria.where("adopted").is(true));
            query.with(new Sort(Sort.Direction.ASC, "lastseen"));
            query.limit((int) forgetApNum);
            query.fields().include("id");
            query.fields().include("mac");
            List<Ap> forgetApList = mongoTemplate.find(query, Ap.class);
            if (!CollectionUtils.isEmpty(forgetApList)) {
                for (Ap ap : forgetApList) {
                    logger.debug("checkApOverLimit- forget ap {}", ap.getMac());
                    apService.forgetAp(ap.getId(), true);
                }
            }
        }
    }

    /**
     * Every site gets at least one map and exactly one selected map is ensured where none is
     * selected. Adopted APs whose location refers to a map that no longer exists lose their
     * placement.
     */
    private void addDefaultMaps() {
        logger.debug("addDefaultMaps");
        List<Site> sites = siteRepo.findAll();
        if (!CollectionUtils.isEmpty(sites)) {
            for (Site site : sites) {
                long mapNum = mapRepo.countBySite(site.getSiteName());
                if (mapNum == 0) {
                    // Add default map for current site for backward
                    // compatibility.
                    com.elranex.eap.domain.eap.Map defaultMap =
                            new com.elranex.eap.domain.eap.Map();
                    // The default map uses the bundled demo image, 0.0 pixels per metre, metres as
                    // its unit and is marked selected, so a new site immediately has a selected
                    // map.
                    defaultMap.setFile("./theme/img/map-demo.png");
                    defaultMap.setFilePath("");
                    defaultMap.setName("Default");
                    defaultMap.setPpm(0.0);
                    defaultMap.setDimension("m");
                    defaultMap.setSelected(true);
                    defaultMap.setSite(site.getSiteName());
                    mapRepo.save(defaultMap);
                }
                long selectedMapCount =
                        mapRepo.countByIsSelectedAndSite(true, site.getSiteName());
                // If a site has maps but none selected, the first map returned by findBySite is
                // marked selected.
                if (selectedMapCount == 0) {
                    List<com.elranex.eap.domain.eap.Map> maps =
                            mapRepo.findBySite(site.getSiteName());
                    if (!CollectionUtils.isEmpty(maps)) {
                        com.elranex.eap.domain.eap.Map map = maps.get(0);
                        map.setSelected(true);
                        mapRepo.save(map);
                    }
                }
            }
        }
        List<Ap> aps = apRepo.findByAdopted(true);
        if (!CollectionUtils.isEmpty(aps)) {
            for (Ap ap : aps) {
                if (ap.getLocation() != null &&
                        !StringUtil.isNull(ap.getLocation().getMapId())) {
                    com.elranex.eap.domain.eap.Map map =
                            mapRepo.findById(ap.getLocation().getMapId());
                    // The AP is unplaced and unlocked and its map id cleared, so it does not
                    // reference a map missing from the restored data.
                    if (map == null) {
                        ap.getLocation().setLocated(false);
                        ap.getLocation().setMapId(null);
                        ap.getLocation().setLocked(false);
                        apRepo.save(ap);
                    }
                }
            }
        }
    }

}
