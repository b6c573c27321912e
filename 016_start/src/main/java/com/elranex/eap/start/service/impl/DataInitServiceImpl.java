/*
 * Seeds the database on a first start and fills runtime collections through initRunTimeData.
 * initData creates the default site, loads the bundled init Data, and stores roles, users, a JSON
 * backup of that Data, global settings, controller identity, mesh, roaming and cloud access
 * defaults, the default wlan group, the schema version and band steering. Only then does it mark
 * the system initialized. isFirstStartUp reads the same system Stat that markInitialized writes,
 * so a run that returns -1 early leaves the flag unset and the next start counts as first again.
 * Collaborators arrive through the setters at the end of the class.
 */
package com.elranex.eap.start.service.impl;

import com.elranex.eap.util.file.FileUtil;
import com.elranex.eap.product.ProductInfo;
import com.elranex.eap.domain.account.Role;
import com.elranex.eap.domain.account.User;
import com.elranex.eap.domain.globalsetting.AccessSubnetGroup;
import com.elranex.eap.domain.globalsetting.GlobalEnable;
import com.elranex.eap.domain.globalsetting.LogSetting;
import com.elranex.eap.domain.globalsetting.ManagementVlanSetting;
import com.elranex.eap.domain.globalsetting.QosSetting;
import com.elranex.eap.domain.globalsetting.SshSetting;
import com.elranex.eap.domain.globalsetting.TimeSetting;
import com.elranex.eap.domain.globalsetting.UserAccountSetting;
import com.elranex.eap.domain.globalsetting.Wireless;
import com.elranex.eap.domain.globalsetting.WlanGroup;
import com.elranex.eap.domain.meta.Data;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.domain.system.CSSetting;
import com.elranex.eap.domain.system.ControllerInfo;
import com.elranex.eap.domain.system.DbVersion;
import com.elranex.eap.domain.system.Stat;
import com.elranex.eap.monitor.cloud.device.service.ICloudDeviceService;
import com.elranex.eap.monitor.compatibility.repo.DbVersionRepository;
import com.elranex.eap.monitor.globalsetting.repo.SubnetRepository;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingServiceI;
import com.elranex.eap.monitor.globalsetting.service.WlanGroupServiceI;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.monitor.service.ClientServiceI;
import com.elranex.eap.monitor.monitor.service.StatServiceI;
import com.elranex.eap.monitor.site.service.SiteServiceI;
import com.elranex.eap.monitor.system.service.ISystemService;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.start.service.StartupService;
import com.elranex.eap.user.service.CSSettingService;
import com.elranex.eap.user.service.RoleService;
import com.elranex.eap.user.service.UserService;
import com.elranex.eap.user.service.impl.ControllerSettingServiceImpl;
import com.elranex.eap.util.PlatformUtil;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.encode.IdEncoder;
import com.elranex.eap.util.id.IdGenerator;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.subnet.SubnetProvider;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.index.Index;
import org.springframework.data.mongodb.core.query.Order;
import org.springframework.util.CollectionUtils;

@KeepClass
public class DataInitServiceImpl implements StartupService {
    /**
     * Service collaborators are set through the setters below and are not null-checked, so each
     * one a method uses must be set before that method runs.
     */
    private UserService userService;
    private ISystemService systemService;
    private RoleService roleService;
    private GlobalSettingServiceI globalSettingService;
    private CSSettingService csSettingService;
    /**
     * Autowired on the field, and also replaceable through setDbVersionRepo like the
     * setter-injected fields.
     */
    @Autowired
    private DbVersionRepository dbVersionRepo;
    private MongoTemplate mongoTemplate;
    private SiteServiceI siteService;
    private WlanGroupServiceI wlanGroupService;
    @Autowired
    private SubnetRepository subnetRepo;
    private ICloudDeviceService cloudDeviceService;
    private ControllerSettingServiceImpl controllerSettingService;
    private ClientServiceI clientService;
    private ApServiceI apService;
    private StatServiceI statService;

    private static final Logger logger = LoggerFactory.getLogger(DataInitServiceImpl.class);

    @Override
    public boolean isFirstStartUp() {
        Stat stat = systemService.getSystemStat();
        // A missing Stat record counts as a first start, the same as a Stat whose initialized flag
        // is false.
        if (stat == null) {
            return true;
        }
        return !stat.isInitialized();
    }

    /**
     * Reuses the stored Stat when there is one, so its other fields survive, and creates a fresh
     * Stat only when none exists; the record is then saved with initialized set.
     */
    private void markInitialized() {
        Stat stat = systemService.getSystemStat();
        if (null == stat) {
            stat = new Stat();
        }
        stat.setInitialized(true);
        systemService.saveSystemStat(stat);
    }

    /**
     * Returns 0 on success and -1 when the default site cannot be added, the init Data cannot be
     * loaded or the wlan group list is invalid; the other steps return no status here.
     */
    @Override
    public int initData() {
        // The site must come first: addDefaultSite stores the site name in SiteHolder, and
        // initWlanGroup reads it further down.
        OperationResponse r = addDefaultSite();
        if (!r.success()) {
            logger.error("Failed to init site");
            return -1;
        }

        // A null result aborts with -1, but the default site added just before stays stored.
        Data d = FileUtil.loadInitData();
        if (d == null) {
            logger.error("Failed to load InitData");
            return -1;
        }
        // The unique index on user name is created before any user is inserted, so the database
        // rejects duplicate names in addition to the name check in initUser.
        mongoTemplate.indexOps("user").ensureIndex(new Index().unique().on("name", Order.ASCENDING));
        // Roles are stored before users because initUser looks up each user's role by name in the
        // database; a role that is not there causes that user to be skipped.
        List<Role> roles = d.getRoles();
        if (!CollectionUtils.isEmpty(roles)) {
            for (Role role : roles) {
                initRole(role);
            }
        }
        List<User> users = d.getUsers();
        if (!CollectionUtils.isEmpty(users)) {
            for (User user : users) {
                initUser(user);
            }
        }

        // Backup data is stored as the json string of Data.
        String jsonStr = JsonUtils.toJson(d);
        initBackupData(jsonStr);

        //init global setting
        initGlobalEnable(d.getGlobalEnable());
        initSsh(d.getSshSetting());
        initManagementVlan(d.getManagementVlanSetting());
        initLog(d.getLogSetting());
        initQos(d.getQosSetting());
        initWireless(d.getWireless());

        initControllerInfo();

        // Init csSetting
        initCsSetting(d.getCsSetting());

        initMeshSettings();
        initRoamingSettings();

        // init cloud access data
        initCloudAccess();

        // SiteHolder.getDefaultSite() returns the site name captured in addDefaultSite. A wlan
        // group list that is null, empty or longer than one ends the whole run here, after the
        // earlier steps have already been saved and before markInitialized.
        if (initWlanGroup(d.getWlanGroups(), SiteHolder.getDefaultSite()) < 0) {
            logger.error("Failed to init default wlan group");
            return -1;
        }

        initDbVersion();

        initBandSteeringSetting();

        // Runs last so the initialized flag is set only after every step above has returned.
        markInitialized();

        logger.debug("initData success");
        return 0;
    }

    @Override
    public void initRunTimeData() {
        // Delegates to the stat, AP and client services in that order; nothing here checks the
        // initialized flag, and no status is returned.
        statService.initStatRunTimeDataInDb();
        apService.initApRunTimeDataInDb();
        clientService.initClientRunTimeDataInDb();
    }

    private void initCsSetting(CSSetting csSetting) {
        logger.debug(csSetting.toString());
        // The controller name from the init file is replaced by the service's default name before
        // the setting is saved.
        csSetting.setControllerName(csSettingService.getDefaultControllerName());
        csSettingService.setCSSetting(csSetting);
    }

    private void initWireless(Wireless wireless) {
        globalSettingService.initWireless(wireless);
    }

    private void initUserAccount(UserAccountSetting userSetting) {
        globalSettingService.initUserAccountSetting(userSetting);
    }

    private void initTimeSetting(TimeSetting time) {
        Calendar c = Calendar.getInstance();
        time.setDateTime(c.getTime());
        time.setLastModifiedTime(c.getTimeInMillis());
        globalSettingService.initTimeSetting(time);
    }

    private void initQos(QosSetting qos) {
        globalSettingService.initQosSetting(qos);
    }

    private void initLog(LogSetting l) {
        globalSettingService.initLogSetting(l);
    }

    private void initGlobalEnable(GlobalEnable g) {
        globalSettingService.initGlobalEnable(g);
    }

    private void initSsh(SshSetting s) {
        globalSettingService.initSsh(s);
    }

    private void initManagementVlan(ManagementVlanSetting s) {
        globalSettingService.initManagementVlan(s);
    }

    private void initUser(User user) {
        String name = user.getName();
        // A user with the same name that already exists is left untouched, so this step can run
        // over existing data without adding duplicates.
        if (null != userService.getUserByName(name)) {
            return;
        }
        Role r = user.getRole();
        //We use init data name to find role in database.
        Role role = roleService.getRoleByName(r.getName());
        // When the named role is not in the database, the user is skipped with only an info log,
        // and initData still succeeds without that user.
        if (null == role) {
            logger.info("role doesn't exit");
            return;
        }
        //Should set role from database back to init user.
        user.setRole(role);
        userService.addUser(user);
    }

    private void initRole(Role role) {
        String name = role.getName();
        // Roles are matched by name only; an existing role keeps its stored fields and the copy
        // from the init data is discarded.
        if (null != roleService.getRoleByName(name)) {
            return;
        }
        roleService.addRole(role);
    }

    /**
     * @param backData json string of Data.
     */
    private void initBackupData(String backData) {
        globalSettingService.initBackupData(backData);
    }

    private void initDbVersion() {
        DbVersion version = new DbVersion();
        version.setDbVersion(ProductInfo.DB_VERSION);
        // A fixed id means save replaces the single version record instead of adding a new one
        // each time it runs; the stored value is ProductInfo.DB_VERSION.
        version.setId("dbversion");

        dbVersionRepo.save(version);
    }

    /**
     * Add default site
     */
    private OperationResponse addDefaultSite() {
        Site site = new Site("Default", true);
        OperationResponse r = siteService.addSite(site);
        if (r.success()) {
            // On success the result is cast to a JSONObject and its siteName entry, not the
            // literal Default, is what SiteHolder keeps for the later steps.
            String siteName = (String) ((JSONObject) r.getResult()).get("siteName");
            SiteHolder.setDefaultSite(siteName);
        }
        return r;
    }

    /**
     * Add default wlan group
     *
     * @return 0: succeed, -1: failed
     */
    private int initWlanGroup(List<WlanGroup> wlanGroups, String siteId) {
        // Exactly one group is accepted: a list of two groups returns -1, just as a null or empty
        // list does.
        if (CollectionUtils.isEmpty(wlanGroups)
                || wlanGroups.size() != 1) {
            logger.error("Invalid wlan_groups in InitData.json");
            return -1;
        }

        WlanGroup defaultGroup = wlanGroups.get(0);

        // This will inject the site relationship into wlan group.
        defaultGroup.setSite(siteId);

        // generate wlan id
        String wlanId;
        // Draws IDs until one is not already used by a stored wlan group, so the saved group gets
        // a unique wlanId; the loop has no attempt limit.
        do {
            wlanId = IdGenerator.generate();
        } while (wlanGroupService.isWlanIdExist(wlanId));
        defaultGroup.setWlanId(wlanId);

        wlanGroupService.saveWlanGroup2Db(defaultGroup);

        return 0;
    }

    private void initDefaultSubnetGroup() {
        AccessSubnetGroup defaultGroup = new AccessSubnetGroup("Default", "block", true);
        defaultGroup.setSubnets(SubnetProvider.getDefaultSubnets());
        defaultGroup.setSite(SiteHolder.getDefaultSite());

        subnetRepo.save(defaultGroup);
    }

    private void initBandSteeringSetting() {
        globalSettingService.initBandSteering();
    }
    
    /**
     * Initialize default mesh settings.
     * 
     * */
    private void initMeshSettings() {
    	globalSettingService.initMeshSetting();
    }
    
    /**
     * Initialize default roaming settings.
     * */
    private void initRoamingSettings() {
    	globalSettingService.initRoamingSetting();
    }

    private void initCloudAccess() {
        cloudDeviceService.initCloudAccessData();
    }

    /**
     * Initialize Controller ID on startup.
     * Firstly check whether ControllerInfo has existed in DB.
     * Secondly if ControllerInfo doesn't exist in DB, add a ControllerInfo to DB.
     * At last assign the ControllerInfo to ControllerSettingServiceImpl.
     */
    private void initControllerInfo() {
        ControllerInfo info = controllerSettingService.getSetting();
        if (info == null) {
            info = new ControllerInfo();
            // The ID is the machine ID passed through IdEncoder and lower-cased with Locale.ROOT,
            // so the result does not depend on the default locale. It is stored only when no
            // ControllerInfo existed, so later runs keep the first ID.
            info.setControllerId(IdEncoder.encode(PlatformUtil.getMachineId()).toLowerCase(Locale.ROOT));
            controllerSettingService.setSetting(info);
        }
        // The static field is assigned in both branches, so code that reads systemControllerInfo
        // sees the stored or newly created record after this call.
        ControllerSettingServiceImpl.systemControllerInfo = info;
    }

    /**
     * Each setter below replaces its field; they are the injection points for every collaborator,
     * including the two fields that are also autowired.
     */
    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public void setSystemService(ISystemService systemService) {
        this.systemService = systemService;
    }

    public void setRoleService(RoleService roleService) {
        this.roleService = roleService;
    }

    public void setGlobalSettingService(GlobalSettingServiceI globalSettingService) {
        this.globalSettingService = globalSettingService;
    }

    public void setCsSettingService(CSSettingService csSettingService) {
        this.csSettingService = csSettingService;
    }

    public void setDbVersionRepo(DbVersionRepository dbVersionRepo) {
        this.dbVersionRepo = dbVersionRepo;
    }

    public void setMongoTemplate(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }

    public void setSiteService(SiteServiceI siteService) {
        this.siteService = siteService;
    }

    public void setWlanGroupService(WlanGroupServiceI wlanGroupService) {
        this.wlanGroupService = wlanGroupService;
    }

    public void setSubnetRepo(SubnetRepository subnetRepo) {
        this.subnetRepo = subnetRepo;
    }

    public void setCloudDeviceService(ICloudDeviceService cloudDeviceService) {
        this.cloudDeviceService = cloudDeviceService;
    }

    public void setControllerSettingService(ControllerSettingServiceImpl controllerSettingService) {
        this.controllerSettingService = controllerSettingService;
    }

    public void setClientService(ClientServiceI clientService) {
        this.clientService = clientService;
    }

    public void setApService(ApServiceI apService) {
        this.apService = apService;
    }

    public void setStatService(StatServiceI statService) {
        this.statService = statService;
    }
}
