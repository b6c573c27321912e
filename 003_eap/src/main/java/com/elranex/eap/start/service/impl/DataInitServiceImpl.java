/*
 * Seeds the database on first launch from a JSON file of defaults. isFirstStartUp reads the system
 * status through SystemService. initData creates the default site, binds it to the current thread
 * and loads the JSON into a Data object. It then inserts roles, users, global settings, WLAN
 * groups, the database version, a default subnet group and band steering. Roles go in before users
 * because each user is linked to a stored role found by name. The status is marked initialized
 * only as the last step, so a run that stops partway still counts as a first start-up next time.
 */
package com.elranex.eap.start.service.impl;

import com.elranex.eap.builder.SettingObjectCoverter;
import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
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
import com.elranex.eap.domain.system.DbVersion;
import com.elranex.eap.domain.system.Stat;
import com.elranex.eap.monitor.compatibility.repo.DbVersionRepository;
import com.elranex.eap.monitor.globalsetting.repo.SubnetRepository;
import com.elranex.eap.monitor.globalsetting.repo.impl.BandSteeringRepository;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingServiceI;
import com.elranex.eap.monitor.globalsetting.service.WlanGroupServiceI;
import com.elranex.eap.monitor.site.service.SiteServiceI;
import com.elranex.eap.start.service.DataInitService;
import com.elranex.eap.start.service.SystemService;
import com.elranex.eap.user.service.CSSettingService;
import com.elranex.eap.user.service.RoleService;
import com.elranex.eap.user.service.UserService;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.index.Index;
import org.springframework.data.mongodb.core.query.Order;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 数据初始化服务
 *
 */
@Service("dataInitService")
public class DataInitServiceImpl implements DataInitService {

    /**
     * Relative to the working directory; used by the no-argument initData.
     */
    private static final String DEFALUT_INIT_JSON_PATH = "./json/InitData.json";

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
    private DbVersionRepository dbVersionRepo;
    @Autowired
    private MongoTemplate mongoTemplate;
    @Autowired
    private SiteServiceI siteService;
    @Autowired
    private WlanGroupServiceI wlanGroupService;
    @Autowired
    private SubnetRepository subnetRepo;
    @Autowired
    private BandSteeringRepository bandSteeringRepository;

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public boolean isFirstStartUp() {
        Stat stat = systemService.getSystemStat();
        // A missing status record also counts as a first start-up.
        return stat == null ? true : !stat.isInitialized();
    }

    @Override
    public void initData() {
        initData(DEFALUT_INIT_JSON_PATH);
    }

    /**
     * Reuses the existing status or creates one, then marks it initialized; SystemService assigns
     * the fixed record id on save.
     */
    private void finishInitialize() {
        Stat stat = systemService.getSystemStat();
        if (null == stat) {
            stat = new Stat();
        }
        stat.setInitialized(true);
        systemService.saveSystemStat(stat);
    }

    @Override
    public void initData(String filePath) {
        // A blank path or a missing file returns without touching the database, so the status
        // stays uninitialized.
        if (StringUtil.isNull(filePath)) {
            return;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            return;
        }

        // first initialise site and threadLocal site
        initSite();

        // Site setup runs before parsing, so the thread site is already set when initSubnetGroup
        // reads it at the end.
        Data data = JsonUtils.readFile(file, Data.class);

        // Adds a unique index on name in the user collection, created before any user is inserted.
        mongoTemplate.indexOps("user").ensureIndex(
                new Index().unique().on("name", Order.ASCENDING));
        // update role
        List<Role> roles = data.getRoles();
        if (!CollectionUtils.isEmpty(roles)) {
            // Each role is added only if no role with that name exists yet, so a rerun skips roles
            // already stored.
            for (Role role : roles) {
                initRole(role);
            }
        }
        // update user
        List<User> users = data.getUsers();
        if (!CollectionUtils.isEmpty(users)) {
            // Users whose name already exists, or whose role name has no stored match, are
            // skipped.
            for (User user : users) {
                initUser(user);
            }
        }
        // 数据初始化
        initBackupData(JsonUtils.toJson(data));

        // globalEnable
        initGlobalEnable(data.getGlobalEnable());
        // ssh
        initSshSetting(data.getSshSetting());
        // management vlan
        initManagementVlanSetting(data.getManagementVlanSetting());
        // log
        initLogSetting(data.getLogSetting());
        // qosSetting
        initQosSetting(data.getQosSetting());
        // wireless
        initWireless(data.getWireless());
        // csSetting
        initCSSetting(data.getCsSetting());

        // wlanGroup
        List<WlanGroup> wlanGroups = data.getWlanGroups();
        // WLAN groups are saved as given, with no existence check in this class.
        if (!CollectionUtils.isEmpty(wlanGroups)) {
            for (WlanGroup wg : wlanGroups) {
                initWlanGroup(wg);
            }
        }

        // These steps do not read the JSON data: the version and subnet group are built in this
        // class, and band steering is left to the setting service.
        initDbVersion();
        initSubnetGroup();
        initBandSteering();
        // Runs last; if any earlier step throws, the status stays uninitialized.
        finishInitialize();
    }

    private void initCSSetting(CSSetting cssetting) {
        csSettingService.setSetting(cssetting);
    }

    private void initWireless(Wireless wireless) {
        globalSettingService.initWireless(wireless);
    }

    private void initUserAccountSetting(UserAccountSetting userAccountSetting) {
        globalSettingService.initUserAccountSetting(userAccountSetting);
    }

    private void initTimeSetting(TimeSetting timeSetting) {
        Calendar calendar = Calendar.getInstance();
        timeSetting.setDateTime(calendar.getTime());
        timeSetting.setLastModifiedTime(calendar.getTimeInMillis());
        globalSettingService.initTimeSetting(timeSetting);
    }

    private void initQosSetting(QosSetting qosSetting) {
        globalSettingService.initQosSetting(qosSetting);
    }

    private void initPortalSetting(PortalSetting portalSetting) {
        globalSettingService.initPortalSetting(portalSetting);
    }

    private void initLogSetting(LogSetting logSetting) {
        globalSettingService.initLogSetting(logSetting);
    }

    private void initGlobalEnable(GlobalEnable globalEnable) {
        globalSettingService.initGlobalEnable(globalEnable);
    }

    private void initSshSetting(SshSetting sshSetting) {
        globalSettingService.initSsh(sshSetting);
    }

    private void initManagementVlanSetting(ManagementVlanSetting managementVlanSetting) {
        globalSettingService.initManagementVlan(managementVlanSetting);
    }

    /**
     * The role from the JSON is swapped for the stored role with the same name before saving, so
     * the user refers to the persisted role.
     */
    private void initUser(User user) {
        String userName = user.getName();
        User duser = userService.getUserByName(userName);
        if (null != duser) {
            // already exit
            return;
        }
        Role role = user.getRole();
        Role drole = roleService.getRoleByName(role.getName());
        if (null == drole) {
            // role doesn't exit
            logger.info("role doesn't exit");
            return;
        }
        user.setRole(drole);
        userService.addUser(user);
    }

    /**
     * Name is the uniqueness key, and an existing role with that name is left unchanged.
     */
    private void initRole(Role role) {
        String roleName = role.getName();
        Role drole = roleService.getRoleByName(roleName);
        if (null != drole) {
            return;
        }
        roleService.addRole(role);
    }

    /**
     * Receives the whole parsed data set serialized back to JSON, not the raw file text.
     */
    private void initBackupData(String jsonData) {
        globalSettingService.initBackupData(jsonData);
    }

    /**
     * Saves the eap.version property under the fixed id dbversion, so each call overwrites the one
     * version record.
     */
    private void initDbVersion() {
        Configuration conf =
                ConfigurationLoader.load("eap.properties");
        String softVersion = conf.getProperty("eap.version");
        DbVersion dbVersion = new DbVersion();
        dbVersion.setDbVersion(softVersion);
        dbVersion.setId("dbversion");
        dbVersionRepo.save(dbVersion);
    }

    /**
     * Adds a site named Default; the returned value, cast to String, is bound to the current
     * thread as its site only when the add succeeds.
     */
    private void initSite() {
        Site defaultSite = new Site("Default", true);
        OperationResult or = siteService.addSite(defaultSite);
        if (or.isSuccess()) {
            // set current thread site here
            SiteHolder.setThreadSite((String) or.getValue());
        }
    }

    private void initWlanGroup(WlanGroup wlanGroup) {
        wlanGroupService.saveWlanGroup(wlanGroup);
    }

    /**
     * Builds a Default group with the action block and the default subnet list, tied to whatever
     * site the current thread holds.
     */
    private void initSubnetGroup() {
        AccessSubnetGroup subnetGroup =
                new AccessSubnetGroup("Default", "block", true);
        subnetGroup.setSubnets(SettingObjectCoverter.createDefaultSubnets());
        subnetGroup.setSite(SiteHolder.getThreadSite());
        subnetRepo.save(subnetGroup);
    }

    private void initBandSteering() {
        globalSettingService.initBandSteering();
    }
}
