/*
 * Seeds the database when a controller starts for the first time. init first creates the default
 * site and puts its name in SiteHolder, which later steps read. It then loads the bundled init
 * data and adds a unique index on user name. Roles are imported before users, since each user is
 * linked to a stored role by name. Next it stores a JSON copy of the data as backup, applies each
 * global setting, and writes the database version and the default access subnet group. Last, it
 * marks the system stat as initialized, so needInit is false on later starts.
 */
package com.elranex.eap.start.service.impl;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.converter.ApDataConverter;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.account.Role;
import com.elranex.eap.domain.account.User;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.AccessSubnetGroup;
import com.elranex.eap.domain.globalsetting.GlobalEnable;
import com.elranex.eap.domain.globalsetting.LogSetting;
import com.elranex.eap.domain.globalsetting.ManagementVlanSetting;
import com.elranex.eap.domain.globalsetting.PortalSetting;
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
import com.elranex.eap.monitor.globalsetting.repo.impl.BandSteeringRepository;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingServiceI;
import com.elranex.eap.monitor.globalsetting.service.WlanGroupService;
import com.elranex.eap.monitor.mesh.service.MeshService;
import com.elranex.eap.monitor.site.service.SiteService;
import com.elranex.eap.monitor.system.service.SystemService;
import com.elranex.eap.start.service.DataInitService;
import com.elranex.eap.user.service.CSSettingService;
import com.elranex.eap.user.service.RoleService;
import com.elranex.eap.user.service.UserService;
import com.elranex.eap.user.service.impl.ControllerSettingServiceImpl;
import com.elranex.eap.util.DeploymentMode;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.file.FileUtil;
import com.elranex.eap.util.hash.HashUtils;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.index.Index;
import org.springframework.data.mongodb.core.query.Order;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("dataInitService")
public class DataInitServiceImpl implements DataInitService {

    @Autowired
    private UserService userService;

    @Autowired
    private SystemService systemService;

    @Autowired
    private RoleService roleService;

    @Autowired
    private GlobalSettingServiceI globalSettingService;

    @Autowired
    private CSSettingService csSettingService;

    @Autowired
    private DbVersionRepository dbVersionRepository;

    /**
     * Used directly only to add the unique index on user names.
     */
    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private SiteService siteService;

    @Autowired
    private WlanGroupService wlanGroupService;

    @Autowired
    private SubnetRepository subnetRepository;

    @Autowired
    private BandSteeringRepository bandSteeringRepository;
    @Autowired
    private MeshService meshService;

    @Autowired
    private ICloudDeviceService cloudDeviceService;

    /**
     * Reads and saves the controller info in initControllerInfo.
     */
    @Autowired
    private ControllerSettingServiceImpl controllerSettingService;

    private final static Logger logger = LoggerFactory.getLogger(DataInitServiceImpl.class);

    /**
     * A missing stat record counts as uninitialized, so a fresh database always needs init.
     * Otherwise the stored initialized flag decides.
     */
    @Override
    public boolean needInit() {
        Stat stat = systemService.getSystemStat();
        return null == stat ? true : !stat.isInitialized();
    }

    /**
     * Creates the stat record if there is none yet, sets the flag and saves it. It runs only as
     * the last step of init, so a run that returns -1 early leaves needInit true.
     */
    private void markInitialized() {
        Stat stat = systemService.getSystemStat();
        if (null == stat) {
            stat = new Stat();
        }
        stat.setInitialized(true);

        systemService.saveSystemStat(stat);
    }


    @Override
    public int init() {
        // The site must exist first, because saveDefaultAccessSubnetGroup later reads its name
        // from SiteHolder.
        OperationResult addSiteResp = addDefaultSite();
        if (!addSiteResp.success()) {
            logger.error("Failed to init site");
            return -1;
        }

        Data initData = FileUtil.loadInitData();
        // On this return the site added above stays and the initialized flag stays unset, so
        // needInit is still true on the next start.
        if (initData == null) {
            logger.error("Failed to load InitData");
            return -1;
        }

        // ensureIndex does nothing if the same index already exists, so running init again does
        // not fail here.
        mongoTemplate.indexOps("user").ensureIndex(new Index().unique().on("name", Order.ASCENDING));

        // Roles come before users, because importUser looks up each user's role by name and skips
        // users whose role is not stored.
        List<Role> roles = initData.getRoles();
        if (!CollectionUtils.isEmpty(roles)) {
            for (Role role : roles) {
                importRole(role);
            }
        }

        List<User> users = initData.getUsers();
        if (!CollectionUtils.isEmpty(users)) {
            for (User user : users) {
                importUser(user);
            }
        }
        // The whole init data, serialized to JSON, is handed to the global setting service as
        // backup data.
        String backUpData = JsonUtils.toJson(initData);
        initBackupData(backUpData);
        initGlobalEnable(initData.getGlobalEnable());
        initSsh(initData.getSshSetting());
        initManagementVlan(initData.getManagementVlanSetting());
        initLogSetting(initData.getLogSetting());
        initQosSetting(initData.getQosSetting());
        initWireless(initData.getWireless());
        // Runs before the CS setting and the rest, so the static controller info is set for the
        // steps that follow.
        initControllerInfo();
        initCsSetting(initData.getCsSetting());
        initMeshSetting();
        initRoamingSetting();
        initCloudAccessData();
        List<WlanGroup> wlanGroups = initData.getWlanGroups();
        if (!CollectionUtils.isEmpty(wlanGroups)) {
            for (WlanGroup group : wlanGroups) {
                saveWlanGroup(group);
            }
        }
        // saveDbVersion and saveDefaultAccessSubnetGroup create records directly, instead of
        // taking them from the init data.
        saveDbVersion();
        saveDefaultAccessSubnetGroup();
        initBandSteering();

        markInitialized();
        logger.debug("initData success");
        return 0;
    }

    /**
     * Replaces the controller name from the init data with the service's default name before
     * saving. The argument must not be null, because toString is called on it first.
     */
    private void initCsSetting(CSSetting initCsSetting) {
        logger.debug(initCsSetting.toString());
        initCsSetting.setControllerName(csSettingService.getDefaultControllerName());
        csSettingService.setCSSetting(initCsSetting);
    }

    private void initWireless(Wireless wireless) {
        globalSettingService.initWireless(wireless);
    }

    private void initUserAccountSetting(UserAccountSetting setting) {
        globalSettingService.initUserAccountSetting(setting);
    }

    /**
     * Both time fields come from one Calendar, so the Date and the epoch millis describe the same
     * instant.
     */
    private void initTimeSetting(TimeSetting setting) {
        Calendar calendar = Calendar.getInstance();
        setting.setDateTime(calendar.getTime());
        setting.setLastModifiedTime(calendar.getTimeInMillis());

        globalSettingService.initTimeSetting(setting);
    }

    private void initQosSetting(QosSetting setting) {
        globalSettingService.initQosSetting(setting);
    }

    private void initPortalSetting(PortalSetting setting) {
        globalSettingService.initPortalSetting(setting);
    }

    private void initLogSetting(LogSetting setting) {
        globalSettingService.initLogSetting(setting);
    }

    private void initGlobalEnable(GlobalEnable globalEnable) {
        globalSettingService.initGlobalEnable(globalEnable);
    }

    private void initSsh(SshSetting setting) {
        globalSettingService.initSsh(setting);
    }

    private void initManagementVlan(ManagementVlanSetting setting) {
        globalSettingService.initManagementVlan(setting);
    }

    /**
     * Adds a user only if no user has that name yet and the user's role name matches a stored
     * role. Existing users are never overwritten, so init can run again without changing them.
     */
    private void importUser(User user) {
        String name = user.getName();
        User realUser = userService.getUserByName(name);
        if (null != realUser) {
            return;
        }

        // The incoming user must carry a role, because its name is the lookup key.
        Role role = user.getRole();
        // 判断是否已存在该角色
        Role realRole = roleService.getRoleByName(role.getName());
        if (null == realRole) {
            logger.info("role doesn't exit");
            return;
        }

        // Swaps in the stored Role object, so the saved user refers to the persisted role rather
        // than the one read from the init data.
        user.setRole(realRole);
        userService.addUser(user);
    }

    private void importRole(Role role) {
        // 如果已经有同名的role则直接返回，不覆盖之前的角色
        String name = role.getName();
        Role realRole = roleService.getRoleByName(name);
        if (null != realRole) {
            return;
        }

        roleService.addRole(role);
    }


    private void initBackupData(String backUpData) {
        globalSettingService.initBackupData(backUpData);
    }


    /**
     * Records the version from eap.properties as the database version under the fixed id
     * dbversion. Saving again replaces that one record instead of adding another.
     */
    private void saveDbVersion() {
        Configuration properties = ConfigurationLoader.load("eap.properties");
        String dbVersion = properties.getProperty("eap.version");

        DbVersion dbVersionEntity = new DbVersion();
        dbVersionEntity.setDbVersion(dbVersion);
        dbVersionEntity.setId("dbversion");

        dbVersionRepository.save(dbVersionEntity);
    }

    /**
     * On success the result value is the site's internal name (siteName), which becomes the default
     * site for the rest of init.
     */
    private OperationResult addDefaultSite() {
        Site site = new Site("Default", true);


        OperationResult addDefaultSiteResp = siteService.addSite(site);
        if (addDefaultSiteResp.success()) {
            // Set only on success. On failure SiteHolder keeps whatever it held before, and init
            // stops.
            SiteHolder.setDefaultSite((String) addDefaultSiteResp.getValue());
        }

        return addDefaultSiteResp;
    }


    private void saveWlanGroup(WlanGroup wlanGroup) {
        wlanGroupService.saveWlanGroup(wlanGroup, false);
    }

    /**
     * Builds a group named Default that holds the converter's default subnets and is tied to the
     * default site set earlier by addDefaultSite.
     */
    private void saveDefaultAccessSubnetGroup() {
        AccessSubnetGroup defaultSubnet = new AccessSubnetGroup("Default", "block", true);
        defaultSubnet.setSubnets(ApDataConverter.defaultSubnets());
        defaultSubnet.setSite(SiteHolder.getDefaultSite());

        subnetRepository.save(defaultSubnet);
    }

    private void initBandSteering() {
        globalSettingService.initBandSteering();
    }

    private void initMeshSetting() {
        globalSettingService.initMeshSetting();
    }

    private void initRoamingSetting() {
        globalSettingService.initRoamingSetting();
    }

    private void initCloudAccessData() {
        cloudDeviceService.initCloudAccessData();
    }

    /**
     * Reuses stored controller info if there is any. Otherwise it creates info whose id is the
     * lower-cased hash of the device id and saves it. Either way, the info is published in the
     * static systemControllerInfo.
     */
    private void initControllerInfo() {
        ControllerInfo selfKnowInfo = controllerSettingService.getSetting();
        // first controller's startup
        if (selfKnowInfo == null) {
            selfKnowInfo = new ControllerInfo();
            selfKnowInfo.setControllerId(HashUtils.hash(DeploymentMode.getDeviceId()).toLowerCase(Locale.ROOT));
            controllerSettingService.setSetting(selfKnowInfo);
        }

        ControllerSettingServiceImpl.systemControllerInfo = selfKnowInfo;
    }
}
