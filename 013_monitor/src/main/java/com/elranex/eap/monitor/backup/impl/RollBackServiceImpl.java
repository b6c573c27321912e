/*
 * Copies controller, system, site, user, operator, privilege, global and schedule settings from
 * MongoDB into MiniConfig documents as JSON, and later rebuilds those settings from them. backup()
 * clears every MiniConfig first, then writes documents keyed by setting name, each holding one
 * object or a JSON array of all matching entries. restore() reads them back by key in a fixed
 * order, inserts or saves the decoded entities, re-registers schedules through the schedule
 * service, adds a default map per site and finally clears the snapshot, so one snapshot feeds one
 * restore.
 */
package com.elranex.eap.monitor.backup.impl;

import com.elranex.eap.domain.account.User;
import com.elranex.eap.domain.eap.Map;
import com.elranex.eap.domain.email.MailServer;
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
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.globalsetting.StationMacList;
import com.elranex.eap.domain.globalsetting.UserAccountSetting;
import com.elranex.eap.domain.globalsetting.Wireless;
import com.elranex.eap.domain.globalsetting.WlanGroup;
import com.elranex.eap.domain.hotspot.Operator;
import com.elranex.eap.domain.mesh.document.MeshSetting;
import com.elranex.eap.domain.restore.MiniConfig;
import com.elranex.eap.domain.roaming.document.RoamingSetting;
import com.elranex.eap.domain.scheduler.AutoBackupSchedule;
import com.elranex.eap.domain.scheduler.LogEmailSchedule;
import com.elranex.eap.domain.scheduler.RebootSchedule;
import com.elranex.eap.domain.site.Privilege;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.domain.system.CSSetting;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.monitor.backup.IRollBackService;
import com.elranex.eap.monitor.monitor.repo.MapRepository;
import com.elranex.eap.monitor.monitor.repo.MiniConfigRepository;
import com.elranex.eap.monitor.task.service.ScheduleServiceI;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.user.repo.UserRepository;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.CollectionUtils;

@KeepClass
public class RollBackServiceImpl implements IRollBackService {
    private static final Logger logger = LoggerFactory.getLogger(AutoBackupServiceImpl.class);

    /**
     * Set through setMongoTemplate, not autowired; nearly every backup and restore step reads or
     * writes through it, so it must be set before either runs.
     */
    private MongoTemplate mongoTemplate;
    /**
     * Also set by setter; only recoverScheduleConfig uses it, to register restored schedules.
     */
    private ScheduleServiceI scheduleService;

    @Autowired
    private MiniConfigRepository miniConfigRepo;
    @Autowired
    private SiteRepository siteRepo;
    @Autowired
    private MapRepository mapRepo;
    @Autowired
    private UserRepository userRepo;

    public void setMongoTemplate(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }

    public void setScheduleService(ScheduleServiceI scheduleService) {
        this.scheduleService = scheduleService;
    }

    //==========================common methods==============================
    @Override
    public void emptyCollection() {
        logger.debug("emptyCollection...");

        // Removes every MiniConfig document whatever its key; backup calls it first and restore
        // calls it last.
        miniConfigRepo.deleteAll();
    }

    //==========================backup==============================
    @Override
    public void backup() {
        logger.debug("backupMiniConfig...");

        /**
         * 0. delete all mini configs first
         * 1. backup all kinds
         */
        emptyCollection();

        // The collection was cleared just before: schedule backups add one document per schedule
        // under a shared key and restore reads most keys with findOne, so documents left from an
        // earlier snapshot could otherwise be read back.
        backupController();
        backupSystemConfig();
        backupSite();
        backupUser();
        backupOperator();
        backupPrivilege();
        backupGlobalConfig();
        backupScheduleConfig();

        logger.debug("backupMiniConfig end...");
    }

    private void backupController() {
        logger.debug("backupControllerConfig...");

        // The controller setting is the CSSetting whose id is "cs"; it is stored as one JSON
        // object under controllerSetting, the key recoverController looks up.
        Query query = new Query().addCriteria(Criteria.where("id").is("cs"));
        CSSetting csSetting = mongoTemplate.findOne(query, CSSetting.class);
        if (null != csSetting) {
            mongoTemplate.save(new MiniConfig("controllerSetting", JsonUtils.toJson(csSetting)));
        }
    }

    private void backupSystemConfig() {
        logger.debug("backupSystemConfig...");

        //historyRetention
        Query query = new Query().addCriteria(Criteria.where("key").is("historyRetention"));
        HistoryRetentionSetting retentionSetting = mongoTemplate.findOne(query, HistoryRetentionSetting.class);
        if (null != retentionSetting) {
            mongoTemplate.save(new MiniConfig("historyRetention", JsonUtils.toJson(retentionSetting)));
        }
        //mail server
        MailServer mailServer = mongoTemplate.findOne(new Query(), MailServer.class);
        // The empty query lets findOne return any single MailServer document, so one mail server
        // at most is kept.
        if (null != mailServer) {
            mongoTemplate.save(new MiniConfig("mailServer", JsonUtils.toJson(mailServer)));
        }
    }

    private void backupSite() {
        logger.debug("backupSite...");

        // Stored as one array under site; recoverSite inserts the entries back.
        backupCollection("site", Site.class, Site.class);
    }

    private void backupUser() {
        logger.debug("backupUser...");

        backupCollection("user", User.class, User.class);
    }

    private void backupOperator() {
        logger.debug("backupOperator...");

        backupCollection("operator", Operator.class, Operator.class);
    }

    private void backupPrivilege() {
        logger.debug("backupPrivilege...");

        backupCollection("privilege", Privilege.class, Privilege.class);
    }

    private void backupGlobalConfig() {
        logger.debug("backupGloablConfig...");

        //userAccount
        backupByKey("userAccount", UserAccountSetting.class, UserAccountSetting.class);
        //ssh
        backupByKey("ssh", SshSetting.class, SshSetting.class);
        //management vlan
        backupByKey("managementVlan", ManagementVlanSetting.class, ManagementVlanSetting.class);
        //qos
        backupByKey("qos", QosSetting.class, QosSetting.class);
        //portal
        Query query = new Query().addCriteria(Criteria.where("key").is("portal"));
        // All portal settings with key portal are gathered into a single JSON array.
        List<PortalSetting> portalSettings = mongoTemplate.find(query, PortalSetting.class);
        if (!CollectionUtils.isEmpty(portalSettings)) {
            logger.debug(portalSettings.toString());
            for(PortalSetting portalSetting : portalSettings) {
                // These fields are cleared on the loaded objects only; just the MiniConfig is
                // saved, so the live portal documents keep their pictures while a restored portal
                // comes back without them.
                portalSetting.setBackgroundPictureId(null);
                portalSetting.setLogoPictureId(null);
                portalSetting.setAdPictureIdList(null);
                portalSetting.setAdEnable(false);
            }
            // Stored under portal, which recoverByKey decodes as a list of PortalSetting.
            mongoTemplate.save(new MiniConfig("portal", JsonUtils.toJson(portalSettings)));
        }

        backupByKey("globalEnable", GlobalEnable.class, GlobalEnable.class);
        backupByKey("wireless", Wireless.class, Wireless.class);
        backupByKey("log", LogSetting.class, LogSetting.class);
        backupByKey("bandSteering", BandSteering.class, BandSteering.class);
        backupByKey("mesh", MeshSetting.class, MeshSetting.class);
        backupByKey("roaming", RoamingSetting.class, RoamingSetting.class);

        // These collections are copied whole rather than filtered by key; each MiniConfig is still
        // named by its colName so restore can find it.
        backupCollection("accessSubnetGroups", AccessSubnetGroup.class, AccessSubnetGroup.class);
        backupCollection("wlanGroup", WlanGroup.class, WlanGroup.class);
        backupCollection("fap", FreeAuthenticationPolicy.class, FreeAuthenticationPolicy.class);
        backupCollection("station", StationMacList.class, StationMacList.class);
        backupCollection("macAddress", MacAddress.class, MacAddress.class);
        backupCollection("profile", Profile.class, Profile.class);
        backupCollection("profileTime", ProfileTime.class, ProfileTime.class);
        backupCollection("ssid", Ssid.class, Ssid.class);
    }

    private void backupScheduleConfig() {
        logger.debug("backupScheduleConfig...");

        backupBySchedule("AutoBackup", AutoBackupSchedule.class, AutoBackupSchedule.class);
        backupBySchedule("Reboot", RebootSchedule.class, RebootSchedule.class);
        backupBySchedule("LogEmail", LogEmailSchedule.class, LogEmailSchedule.class);
    }

    /**
     * Saves every document of clazz as one JSON array under colName, through miniConfigRepo rather
     * than mongoTemplate; an empty collection writes nothing, so restore later skips that key.
     */
    private <T> void backupCollection(String colName, Class<T> clazz, Class<?> backupClass) {
        List<?> entrys = mongoTemplate.findAll(clazz);
        if (!CollectionUtils.isEmpty(entrys)) {
            logger.debug(entrys.toString());
            miniConfigRepo.save(new MiniConfig(colName, JsonUtils.toJson(entrys)));
        }
    }

    /**
     * Like backupCollection but keeps only documents whose key field equals key, e.g. every
     * SshSetting with key "ssh" becomes one array stored under "ssh".
     */
    private <T> void backupByKey(String key, Class<T> clazz, Class<?> backupClass) {
        Query query = new Query().addCriteria(Criteria.where("key").is(key));
        List<?> entrys = mongoTemplate.find(query, clazz);
        if (!CollectionUtils.isEmpty(entrys)) {
            logger.debug(entrys.toString());
            mongoTemplate.save(new MiniConfig(key, JsonUtils.toJson(entrys)));
        }
    }

    /**
     * Writes one MiniConfig per matching schedule, each holding a single JSON object rather than
     * an array; two Reboot schedules give two documents keyed "Reboot", which
     * recoverScheduleConfig decodes one by one.
     */
    private <T> void backupBySchedule(String scheduleType, Class<T> clazz, Class<?> backupClass) {
        Criteria criteria = Criteria.where("scheduleType").is(scheduleType);
        Query query = new Query().addCriteria(criteria);
        List<?> entrys = mongoTemplate.find(query, clazz);
        if (!CollectionUtils.isEmpty(entrys)) {
            for (Object entry : entrys) {
                mongoTemplate.save(new MiniConfig(scheduleType, JsonUtils.toJson(entry)));
                logger.debug(entry.toString());
            }
        }
    }

    //============================recover===================================
    @Override
    public void restore() {
        logger.debug("restoreMiniConfig...");

        /**
         * 0. restore according to rank
         * 1. add default maps
         * 2. delete all
         */
        recoverController();
        recoverSystemConfig();
        recoverUser();
        recoverOperator();
        // Sites are restored after users and operators and before privileges, an order that
        // differs from the one backup uses.
        recoverSite();
        recoverPrivilege();
        recoverGlobalConfig();
        recoverScheduleConfig();
        // Runs after recoverSite, so sites restored above each get a map.
        addDefaultMaps();
        // The snapshot is removed once applied, so the same MiniConfig documents cannot be
        // restored twice.
        emptyCollection();

        logger.debug("restoreMiniConfig end...");
    }

    private void recoverController() {
        logger.debug("recoverControllerConfig...");

        Query query = new Query();
        query.addCriteria(Criteria.where("key").is("controllerSetting"));
        // Decoded as a single CSSetting, matching the one object backupController stored; save
        // writes it by id, replacing a stored document with the same id.
        MiniConfig miniConfig = mongoTemplate.findOne(query, MiniConfig.class);
        if (null != miniConfig) {
            CSSetting csSetting = JsonUtils.fromJson(miniConfig.getJson(), CSSetting.class);
            if (null != csSetting) {
                logger.debug(csSetting.toString());
                mongoTemplate.save(csSetting);
            }
        }
    }

    private void recoverSystemConfig() {
        logger.debug("recoverSystemConfig...");

        //history retension
        Query query = new Query();
        query.addCriteria(Criteria.where("key").is("historyRetention"));
        MiniConfig miniConfig = mongoTemplate.findOne(query, MiniConfig.class);
        if (null != miniConfig) {
            HistoryRetentionSetting retentionSetting =
                    JsonUtils.fromJson(miniConfig.getJson(), HistoryRetentionSetting.class);
            if (null != retentionSetting) {
                logger.debug(retentionSetting.toString());
                mongoTemplate.save(retentionSetting);
            }
        }

        //mail server
        Query query2 = new Query();
        query2.addCriteria(Criteria.where("key").is("mailServer"));
        // Looked up by mailServer, the key backupSystemConfig gave it, and saved the same way as
        // the history retention setting.
        miniConfig = mongoTemplate.findOne(query2, MiniConfig.class);
        if (null != miniConfig) {
            MailServer mailServer = JsonUtils.fromJson(miniConfig.getJson(), MailServer.class);
            if (null != mailServer) {
                logger.debug(mailServer.toString());
                mongoTemplate.save(mailServer);
            }
        }
    }

    private void recoverSite() {
        logger.debug("recoverSite...");

        recoverByKey("site", Site.class, Site.class);
    }

    private void recoverUser() {
        logger.debug("recoverUser...");

        recoverByKey("user", User.class, User.class);
    }

    private void recoverOperator() {
        logger.debug("recoverOperator...");

        recoverByKey("operator", Operator.class, Operator.class);
    }

    private void recoverPrivilege() {
        logger.debug("recoverPrivilege...");

        recoverByKey("privilege", Privilege.class, Privilege.class);
    }

    private void recoverGlobalConfig() {
        logger.debug("recoverGloablConfig...");

        //user account
        recoverByKey("userAccount", UserAccountSetting.class, UserAccountSetting.class);
        //ssh
        recoverByKey("ssh", SshSetting.class, SshSetting.class);
        //management Vlan
        recoverByKey("managementVlan", ManagementVlanSetting.class, ManagementVlanSetting.class);
        //qos
        recoverByKey("qos", QosSetting.class, QosSetting.class);
        //portal
        recoverByKey("portal", PortalSetting.class, PortalSetting.class);
        //globalEnable
        recoverByKey("globalEnable", GlobalEnable.class, GlobalEnable.class);
        //wireless
        recoverByKey("wireless", Wireless.class, Wireless.class);
        //log
        recoverByKey("log", LogSetting.class, LogSetting.class);
        //band steering
        recoverByKey("bandSteering", BandSteering.class, BandSteering.class);
        //mesh
        recoverByKey("mesh", MeshSetting.class, MeshSetting.class);
        //roaming
        recoverByKey("roaming", RoamingSetting.class, RoamingSetting.class);

        // These keys equal the colName values used by backupCollection; recoverByKey reads every
        // array the same way whether it was written by key or by collection.
        recoverByKey("accessSubnetGroups", AccessSubnetGroup.class, AccessSubnetGroup.class);
        recoverByKey("wlanGroup", WlanGroup.class, WlanGroup.class);
        recoverByKey("fap", FreeAuthenticationPolicy.class, FreeAuthenticationPolicy.class);
        recoverByKey("station", StationMacList.class, StationMacList.class);
        recoverByKey("macAddress", MacAddress.class, MacAddress.class);
        recoverByKey("profile", Profile.class, Profile.class);
        recoverByKey("profileTime", ProfileTime.class, ProfileTime.class);
        recoverByKey("ssid", Ssid.class, Ssid.class);
    }

    private void recoverScheduleConfig() {
        logger.debug("recoverScheduleConfig...");

        // Only these three schedule keys are read; each matching document holds one schedule, not
        // a list.
        Object[] scheduleTypes = {"Reboot", "AutoBackup", "LogEmail"};
        Criteria criteria = Criteria.where("key").in(scheduleTypes);
        Query query = new Query(criteria);
        List<MiniConfig> miniConfigs = mongoTemplate.find(query, MiniConfig.class);
        if (!CollectionUtils.isEmpty(miniConfigs)) {
            for (MiniConfig config : miniConfigs) {
                switch (config.getKey()) {
                    case "Reboot":
                        RebootSchedule rebootSchedule =
                                JsonUtils.fromJson(config.getJson(), RebootSchedule.class);
                        if (null != rebootSchedule) {
                            logger.debug(rebootSchedule.toString());
                            // The thread site is set before each addSchedule call: reboot and log
                            // email schedules use their own site, auto backup always uses
                            // "Default"; the last value stays on the thread after this method
                            // returns.
                            SiteHolder.setThreadSite(rebootSchedule.getSite());
                            scheduleService.addSchedule(rebootSchedule);
                        }
                        break;

                    case "AutoBackup":
                        AutoBackupSchedule backupSchedule =
                                JsonUtils.fromJson(config.getJson(), AutoBackupSchedule.class);
                        if (null != backupSchedule) {
                            logger.debug(backupSchedule.toString());
                            SiteHolder.setThreadSite("Default");
                            scheduleService.addSchedule(backupSchedule);
                        }
                        break;

                    case "LogEmail":
                        LogEmailSchedule logEmailSchedule =
                                (LogEmailSchedule) JsonUtils.fromJson(config.getJson(), LogEmailSchedule.class);
                        if (null != logEmailSchedule) {
                            logger.debug(logEmailSchedule.toString());
                            SiteHolder.setThreadSite(logEmailSchedule.getSite());
                            scheduleService.addSchedule(logEmailSchedule);
                        }
                        break;

                    default:
                        logger.warn("Restoring schedule, unknown type {}", config.getKey());
                        break;
                }
            }
        }
    }

    private void addDefaultMaps() {
        logger.debug("addDefaultMaps");

        // One map is added for every site in the repository, restored or not; each is a new
        // selected map named Default with the demo image, an empty file path, a ppm of 0.0 and
        // dimension "m".
        List<Site> siteList = siteRepo.findAll();
        if (!CollectionUtils.isEmpty(siteList)) {
            for (Site site : siteList) {
                Map map = new Map();
                map.setFile("./theme/img/map-demo.png");
                map.setFilePath("");
                map.setName("Default");
                map.setPpm(0.0);
                map.setDimension("m");
                map.setSelected(true);
                map.setSite(site.getSiteName());
                mapRepo.save(map);
            }
        }
    }

    private <T> void recoverByKey(String key, Class<T> clazz, Class<?> backupClass) {
        // An empty key returns without touching the database.
        if (StringUtil.isEmpty(key)) {
            return;
        }

        Query query = new Query();
        query.addCriteria(Criteria.where("key").is(key));
        MiniConfig miniConfig = mongoTemplate.findOne(query, MiniConfig.class);
        if (null != miniConfig) {
            // The JSON is read as a list of clazz, so it must be an array, as backupCollection and
            // backupByKey write; a null or empty list writes nothing.
            List entrys = JsonUtils.toList(miniConfig.getJson(), clazz);
            if (!CollectionUtils.isEmpty(entrys)) {
                logger.debug(entrys.toString());
                // Users are parsed again and written through userRepo.save, which writes each
                // entry by id, while every other key uses mongoTemplate.insert, which adds new
                // documents and throws when an id is already present.
                if (key.equals("user")) {
                    List backupUsers =
                        JsonUtils.toList(miniConfig.getJson(), clazz);

                    userRepo.save(backupUsers);
                } else {
                    mongoTemplate.insert(entrys, clazz);
                }
            }
        }
    }
}
