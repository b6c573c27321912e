/*
 * Builds a table of access levels for service-bean methods. registerAll takes the Spring
 * WebApplicationContext once and calls one private helper per service bean in a fixed sequence.
 * Each helper fetches one bean, either by bean name with a cast or by type. It then hands each
 * method-name string to the static ServiceRegistry.register, together with an AccessLevel and, in
 * the four-argument form, a UserAccessLevel. The helpers share no state except the context passed
 * to them and the registry they all call. One try block wraps the whole sequence, so the first
 * exception ends the run and every helper after it is skipped.
 */
package com.elranex.eap.monitor.dispatch;

import com.elranex.eap.monitor.backup.AutoBackupService;
import com.elranex.eap.monitor.backup.BackupWriter;
import com.elranex.eap.monitor.backup.RestoreService;
import com.elranex.eap.monitor.cloud.clouduser.service.CloudUserService;
import com.elranex.eap.monitor.cloud.device.service.ICloudDeviceService;
import com.elranex.eap.monitor.cloud.service.ModuleNegotiateService;
import com.elranex.eap.monitor.cloudkey.service.CloudKeyService;
import com.elranex.eap.monitor.compatibility.service.UpgradeWarningServiceI;
import com.elranex.eap.monitor.globalsetting.service.FacebookAuthService;
import com.elranex.eap.monitor.globalsetting.service.FreeAuthPolicyService;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingService;
import com.elranex.eap.monitor.globalsetting.service.PortalPictureService;
import com.elranex.eap.monitor.globalsetting.service.PortalSettingService2;
import com.elranex.eap.monitor.globalsetting.service.ProfileService;
import com.elranex.eap.monitor.globalsetting.service.RegionService;
import com.elranex.eap.monitor.globalsetting.service.SsidService;
import com.elranex.eap.monitor.globalsetting.service.StationMacListService;
import com.elranex.eap.monitor.globalsetting.service.SubnetGroupService;
import com.elranex.eap.monitor.globalsetting.service.WlanGroupService;
import com.elranex.eap.monitor.hotspot.service.LocalUserServiceI;
import com.elranex.eap.monitor.hotspot.service.OperatorServiceI;
import com.elranex.eap.monitor.hotspot.service.VoucherServiceI;
import com.elranex.eap.monitor.mesh.service.MeshTopologyService;
import com.elranex.eap.monitor.monitor.service.AlertService;
import com.elranex.eap.monitor.monitor.service.ApService2;
import com.elranex.eap.monitor.monitor.service.ClientHistoryService;
import com.elranex.eap.monitor.monitor.service.ClientService;
import com.elranex.eap.monitor.monitor.service.ClientStatService;
import com.elranex.eap.monitor.monitor.service.LogService;
import com.elranex.eap.monitor.monitor.service.MapService;
import com.elranex.eap.monitor.monitor.service.RogueApService;
import com.elranex.eap.monitor.portal.service.GuestService;
import com.elranex.eap.monitor.portal.service.PortalAuthService;
import com.elranex.eap.monitor.site.service.SiteService;
import com.elranex.eap.monitor.system.service.SystemService;
import com.elranex.eap.monitor.system.service.UserAccountService;
import com.elranex.eap.monitor.system.service.WizardService;
import com.elranex.eap.monitor.task.service.ScheduleOperations;
import com.elranex.eap.multicontrol.AccessLevel;
import com.elranex.eap.user.permission.UserAccessLevel;
import com.elranex.eap.user.service.CSSettingService;
import com.elranex.eap.user.service.MailServerService;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

/**
 * 为各服务bean的方法统一注册访问级别与用户权限级别。
 */
public class PermissionRegistrar {

    /**
     * Used only by registerAll, for the missing-context case and for the caught exception; none of
     * the helpers logs on its own, so a failed lookup shows up once, through the catch block.
     */
    private static final Logger logger = LoggerFactory.getLogger(PermissionRegistrar.class);

    /**
     * 从Web应用上下文取得各服务bean并注册其方法的权限条目；上下文不可用时仅记录错误。
     */
    public void registerAll() {
        // Fetched once and passed to every helper, so all forty bean lookups run against the same
        // context instance.
        WebApplicationContext context = WebApplicationContextHolder.getWebApplicationContext();
        // Without a context no bean can be looked up, so the method logs and returns without
        // registering anything. It neither throws nor returns a status, so a caller cannot tell
        // from the call itself whether any entries were registered.
        if (context == null) {
            logger.error("Failed to get webApplicationContext");
            return;
        }
        // One try covers every helper. getBean throws a BeansException such as
        // NoSuchBeanDefinitionException for an unknown name or type, and the casts after name
        // lookups can throw ClassCastException. Either one lands in the catch below. Entries
        // already registered by earlier helpers stay as they are, because nothing here undoes
        // them.
        try {
            // The order of these forty calls matters only when one of them throws. A failure in
            // registerSiteServices leaves all thirty-nine later groups unregistered, while a
            // failure in registerModuleNegotiateServices loses only its own three entries.
            registerSiteServices(context);
            registerGlobalSettingServices(context);
            registerUserServices(context);
            registerWizardServices(context);
            registerApServices(context);
            registerMapServices(context);
            registerWlanGroupServices(context);
            registerClientServices(context);
            registerStatServices(context);
            registerSystemServices(context);
            registerMailServerServices(context);
            registerCsSettingServices(context);
            registerSsidServices(context);
            registerRegionServices(context);
            registerClientHistoryServices(context);
            registerAccessServices(context);
            registerScheduleServices(context);
            registerFreeAuthServices(context);
            registerStationMacListServices(context);
            registerProfileServices(context);
            registerPortalSettingServices(context);
            registerRogueServices(context);
            registerOperatorServices(context);
            registerGuestServices(context);
            registerAuthServices(context);
            registerVoucherServices(context);
            registerLocalUserServices(context);
            registerUpgradeWarningServices(context);
            registerLogServices(context);
            registerAlertServices(context);
            registerPortalWebUiServices(context);
            registerBackupServices(context);
            registerRestoreServices(context);
            registerAutoBackupServices(context);
            registerFacebookServices(context);
            registerCloudUserServices(context);
            registerCloudDeviceServices(context);
            registerCloudKeyServices(context);
            registerMeshServices(context);
            // Each helper runs only because it is listed here. A helper that is declared but not
            // added to this sequence never runs, since nothing discovers the helpers
            // automatically.
            registerModuleNegotiateServices(context);

        } catch (Exception e) {
            // The exception is logged with its stack trace and not rethrown, so registerAll
            // returns normally even when only part of the table was built.
            logger.error(e.toString(), e);
        }
    }

    // ================================================================
    // SiteService
    // ================================================================
    private void registerSiteServices(WebApplicationContext context) {
        // Looked up by the bean name "siteService" and then cast. A missing name throws
        // NoSuchBeanDefinitionException and a bean of another type throws ClassCastException, both
        // handled in registerAll. The method names are plain string literals, so a typo or a
        // renamed service method is not caught by the compiler.
        SiteService service = (SiteService) context.getBean("siteService");
        // Of the eleven site entries, addSite, modifySite and deleteSite pass CONTROLLER_ADMIN,
        // moveSite passes ADMIN, and the other seven pass no user level. Creating and removing
        // sites therefore sits at a different user level from moving one.
        ServiceRegistry.register("addSite",                  service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        ServiceRegistry.register("modifySite",               service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        ServiceRegistry.register("deleteSite",               service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        ServiceRegistry.register("switchSite",               service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getGridSites",             service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getConfigurableSites",     service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("moveSite",                 service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("checkSiteOverLimit",       service, AccessLevel.CONTROLLER);
        // These three entries are registered under AccessLevel.HOTSPOT on the same SiteService
        // bean. This shows that one bean's methods can be split across access levels. switchSiteHs
        // is its own entry, separate from switchSite, not a second level on the same name.
        ServiceRegistry.register("switchSiteHs",             service, AccessLevel.HOTSPOT);
        ServiceRegistry.register("getCurrentSite",           service, AccessLevel.HOTSPOT);
        ServiceRegistry.register("getOperatorSites",         service, AccessLevel.HOTSPOT);
    }

    // ================================================================
    // GlobalSettingService
    // ================================================================
    private void registerGlobalSettingServices(WebApplicationContext context) {
        // Looked up by type, so no bean name is involved. Spring throws
        // NoUniqueBeanDefinitionException if the context holds more than one GlobalSettingService
        // candidate and none is primary, and NoSuchBeanDefinitionException if it holds none.
        GlobalSettingService service = context.getBean(GlobalSettingService.class);
        // All 29 entries here use AccessLevel.CONTROLLER. The 17 names starting with get pass no
        // user level, and the 12 starting with set, modify or save pass ADMIN. A new entry in this
        // helper has to pick its side of that split explicitly through the argument count.
        ServiceRegistry.register("getGlobalStat",              service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("setDeviceAccount",           service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("getAdvanceWirelessSetting",  service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("modifyAdvanceWirelessSetting", service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("getBandSteering",            service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("modifyBandSteering",         service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("getLogSetting",              service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("modifyLogSetting",           service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("getDeviceAccount",           service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getGlobalEnableSetting",     service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("modifyGlobalEnableSetting",  service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("getAboutInfo",               service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getGridPortalSettings",      service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getQosSetting",              service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getInitQosSetting",          service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("modifyQosSetting",           service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        // getRestoreResult is registered on GlobalSettingService, while restore itself is
        // registered on the RestoreService bean much later in registerAll. If the run stops
        // between the two helpers, the result query is registered without the restore it belongs
        // to.
        ServiceRegistry.register("getRestoreResult",           service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getHistoryRetention",        service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getLedStatus",               service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getSSHInfo",                 service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getVlanInfo",                service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("setHistoryRetention",        service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("setLedStatus",               service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("setSSHInfo",                 service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("setVlanInfo",                service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("getRoamingSetting",          service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("modifyRoamingSetting",       service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        // Mesh settings are registered here, on the global settings bean. The mesh topology
        // entries come from the bean named "statMeshService" in registerMeshServices, near the end
        // of the run.
        ServiceRegistry.register("getMeshSetting",             service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("saveMeshSetting",            service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
    }

    // ================================================================
    // UserAccountService
    // ================================================================
    private void registerUserServices(WebApplicationContext context) {
        // The bean name "userSettingService" differs from the type name UserAccountService. The lookup
        // uses the string, so the bean must stay registered under that name.
        UserAccountService service = (UserAccountService) context.getBean("userSettingService");
        // Four of these sixteen entries need CONTROLLER_ADMIN: addUser, editUser, getGridUsers and
        // deleteUser. editCurrentUser and the reads about the current user pass no user level.
        ServiceRegistry.register("addUser",              service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        ServiceRegistry.register("editUser",             service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        ServiceRegistry.register("editCurrentUser",      service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getUserSites",         service, AccessLevel.CONTROLLER);
        // 匿名可访问的密码重置相关方法
        ServiceRegistry.register("sendResetPwdMail",     service, AccessLevel.ANON);
        // resetPassword and getSetNewPasswdInfo, together with sendResetPwdMail just above, are
        // the only ANON entries on this bean. Like every ANON entry in this file, they use the
        // three-argument form and carry no UserAccessLevel.
        ServiceRegistry.register("resetPassword",        service, AccessLevel.ANON);
        ServiceRegistry.register("getSetNewPasswdInfo",  service, AccessLevel.ANON);
        ServiceRegistry.register("logout",               service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getLoginState",        service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getGridUsers",         service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        ServiceRegistry.register("getCurrentUserInfo",   service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getRoleList",          service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("deleteUser",           service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        ServiceRegistry.register("getGridUsersWithSites",  service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getCurrentUserWithSites", service, AccessLevel.CONTROLLER);
        // Over-limit checks do not share one level. checkUserOverLimit, checkSiteOverLimit and
        // checkMapOverLimit pass no user level, checkWlanGroupOverLimit and
        // checkMacFilterOverLimit pass ADMIN, and the hotspot checks pass ADMIN or
        // CONTROLLER_ADMIN.
        ServiceRegistry.register("checkUserOverLimit",   service, AccessLevel.CONTROLLER);
    }

    // ================================================================
    // WizardService
    // ================================================================
    private void registerWizardServices(WebApplicationContext context) {
        // Like registerSystemServices, this helper registers a single ANON method. A failed lookup
        // of "wizardService" still aborts every helper after it in registerAll, even though only
        // one entry is at stake.
        WizardService service = (WizardService) context.getBean("wizardService");
        ServiceRegistry.register("wizardConfigure", service, AccessLevel.ANON);
    }

    // ================================================================
    // ApService2
    // ================================================================
    private void registerApServices(WebApplicationContext context) {
        // The bean name "apService" is looked up and cast to ApService2. A bean under that name
        // with another type fails with ClassCastException and stops the rest of registerAll.
        ApService2 service = (ApService2) context.getBean("apService");
        ServiceRegistry.register("getGridAps",                 service, AccessLevel.CONTROLLER);
        // The Anon suffix in a name does not choose the level; the third argument does. getGridAps
        // and getGridApsAnon are separate entries at CONTROLLER and ANON. Other ANON entries in
        // this file, such as getSystemStat and getControllerType, carry no such suffix.
        ServiceRegistry.register("getGridApsAnon",             service, AccessLevel.ANON);
        ServiceRegistry.register("getGridSimpleModelApsAnon",  service, AccessLevel.ANON);
        ServiceRegistry.register("existApNeedToUpgrade",       service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getBatchAdoptState",         service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("checkBatchAdoptPermission",  service, AccessLevel.CONTROLLER);
        // Adoption, reboot, forget and every setAp... setter in this helper pass ADMIN. The AP
        // group never uses CONTROLLER_ADMIN.
        ServiceRegistry.register("adoptFactoryAp",             service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("adoptAp",                    service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("batchAdoptAps",             service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("rebootAp",                   service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("forgetAll",                  service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("getApDetail",               service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("setApName",                  service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("setApIpSetting",             service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("setLinkAggregation",         service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("setApRadio",                service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("setApWlanGroup",            service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("setApLoadBalance",           service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("setApSsidOverride",          service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("forgetAp",                  service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("setApRogueStatus",          service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("saveSchedulerAssociationAp", service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("setApLocation",             service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("unlocateAp",               service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("lockApPosition",            service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("unlockApPosition",          service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("getSingleUpgradeResult",    service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getSupportModel",          service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getUpgradingModel",        service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getModelAPCount",          service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getUpgradeResult",         service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getUpgradingInfo",         service, AccessLevel.CONTROLLER);
        // upgrade and batchUpgrade pass ADMIN, while the progress reads around them, such as
        // getUpgradeResult and getUpgradingInfo, pass none. Starting an upgrade and polling its
        // state therefore sit at different user levels.
        ServiceRegistry.register("upgrade",                  service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("batchUpgrade",             service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("setLanPortSettings",       service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("checkApBandWidthSupport",  service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("onlineCheckEAPLastFw",     service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("getEAPFwInfo",              service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("downloadEAPFw",            service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("getEAPFwDownloadProgress",  service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("onlineCheckSingleAPLastFw", service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("getAPFirmwareInfo",         service, AccessLevel.CONTROLLER);
        // getAPUpgradeFirmwareInfo and getApOnlineUpgradeInfo are reads that still pass ADMIN,
        // while getAPFirmwareInfo and getOnlineBatchUpgradeInfo pass none. In this group the level
        // cannot be inferred from the get prefix and has to be read line by line.
        ServiceRegistry.register("getAPUpgradeFirmwareInfo",  service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("onlineUpgradeAP",           service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("cancelOnlineUpgradeAP",     service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("getApOnlineUpgradeInfo",    service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("onlineBatchUpgrade",        service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("getOnlineBatchUpgradeInfo", service, AccessLevel.CONTROLLER);
        // Getters such as getApRadio, getApLoadBalance and getApLedStatus pass no user level,
        // while their matching setters in this helper pass ADMIN.
        ServiceRegistry.register("getApRadio",               service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getApLoadBalance",          service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getApIPSetting",            service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getApWlanGroup",            service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getBriefApDetail",          service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getGridApsBriefInfo",       service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getApLocatingStatus",       service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("setApLocatingStatus",       service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("getApLedStatus",            service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("setApLedStatus",            service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
    }

    // ================================================================
    // MapService
    // ================================================================
    private void registerMapServices(WebApplicationContext context) {
        // Four of the ten map entries pass ADMIN: modifyMap, deleteMap, setMapPpm and addMap.
        // selectMap, getMapFile and the list and limit reads pass none.
        MapService service = (MapService) context.getBean("mapService");
        ServiceRegistry.register("getMapList",    service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getMapApList",  service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("modifyMap",     service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("deleteMap",     service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("setMapPpm",     service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("selectMap",     service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getMapFile",    service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("addMap",        service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("getSelectedMap", service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("checkMapOverLimit", service, AccessLevel.CONTROLLER);
    }

    // ================================================================
    // WlanGroupService
    // ================================================================
    private void registerWlanGroupServices(WebApplicationContext context) {
        // Looked up by type. Of its six entries, add, modify, delete and checkWlanGroupOverLimit
        // pass ADMIN, leaving only getWlanGroupList and getWlanGroup without a user level.
        WlanGroupService service = context.getBean(WlanGroupService.class);
        ServiceRegistry.register("getWlanGroupList",   service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("addWlanGroup",       service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("modifyWlanGroup",    service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("deleteWlanGroup",    service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("getWlanGroup",       service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("checkWlanGroupOverLimit", service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
    }

    // ================================================================
    // ClientService
    // ================================================================
    private void registerClientServices(WebApplicationContext context) {
        // Looked up by type. The five entries that act on a client or save its rate limit pass
        // ADMIN. The four reads (active clients, rate limit, per-AP client list and client info)
        // pass none.
        ClientService service = context.getBean(ClientService.class);
        ServiceRegistry.register("getGridActiveClients",  service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("clientReconnect",       service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("clientBlock",           service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("clientUnblock",         service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("unauthorize",           service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("getClientRateLimit",    service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("saveClientRateLimit",   service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("getApClientList",       service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getClientInfo",         service, AccessLevel.CONTROLLER);
    }

    // ================================================================
    // ClientStatService
    // ================================================================
    private void registerStatServices(WebApplicationContext context) {
        // The bean name "statService" is cast to ClientStatService. All six statistics reads are
        // CONTROLLER with no user level, so this helper never uses the four-argument form.
        ClientStatService service = (ClientStatService) context.getBean("statService");
        ServiceRegistry.register("getSsidStats",                    service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getMostActiveAp",                 service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getTopUsage",                     service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getRecentActivityStatistics",     service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getGridClientStats",              service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getStatisticsCalendar",           service, AccessLevel.CONTROLLER);
    }

    // ================================================================
    // SystemService
    // ================================================================
    private void registerSystemServices(WebApplicationContext context) {
        // One of sixteen ANON entries in the file. Like getControllerName and getControllerType,
        // it is registered at ANON without the Anon suffix that the AP and cloud entries use.
        SystemService service = (SystemService) context.getBean("systemService");
        ServiceRegistry.register("getSystemStat", service, AccessLevel.ANON);
    }

    // ================================================================
    // MailServerService
    // ================================================================
    private void registerMailServerServices(WebApplicationContext context) {
        // setMailServer uses CONTROLLER_ADMIN rather than ADMIN, the same user level as
        // setControllerHostname below; getMailServer passes none.
        MailServerService service = (MailServerService) context.getBean("mailServerService");
        ServiceRegistry.register("setMailServer", service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        ServiceRegistry.register("getMailServer", service, AccessLevel.CONTROLLER);
    }

    // ================================================================
    // CSSettingService
    // ================================================================
    private void registerCsSettingServices(WebApplicationContext context) {
        // Looked up by the bean name "csSettingService". The hostname setter passes
        // CONTROLLER_ADMIN and the matching getter passes no user level.
        CSSettingService service = (CSSettingService) context.getBean("csSettingService");
        ServiceRegistry.register("setControllerHostname",  service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        // getControllerHostname is CONTROLLER, while getControllerName, registered next, is ANON.
        // setControllerName is not on this bean; it is registered on the cloud device bean with
        // CONTROLLER_ADMIN.
        ServiceRegistry.register("getControllerHostname",  service, AccessLevel.CONTROLLER);
        // getControllerName 注册为匿名可访问
        ServiceRegistry.register("getControllerName",      service, AccessLevel.ANON);
    }

    // ================================================================
    // SsidService
    // ================================================================
    private void registerSsidServices(WebApplicationContext context) {
        // Looked up by type. Eight of the nine entries pass ADMIN, including the reads getSsid,
        // getSsidNameList and getSsidByIndex; only getGridSsid passes no user level.
        SsidService service = context.getBean(SsidService.class);
        ServiceRegistry.register("addSsid",                 service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("modifySsid",              service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("deleteSsid",              service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("getGridSsid",             service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getSsid",                 service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("saveMacFilterAssociation", service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        // saveSchedulerAssociation belongs to the SSID bean, while the similarly named
        // saveSchedulerAssociationAp belongs to the AP bean. The two are separate strings, and
        // both pass ADMIN.
        ServiceRegistry.register("saveSchedulerAssociation", service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("getSsidNameList",          service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("getSsidByIndex",           service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
    }

    // ================================================================
    // RegionService
    // ================================================================
    private void registerRegionServices(WebApplicationContext context) {
        // All three region entries are reads at CONTROLLER with no user level; this helper
        // registers no write.
        RegionService service = (RegionService) context.getBean("regionService");
        ServiceRegistry.register("getCustomizeRegionParam", service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getRegionParam",          service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getRegionForLimit",       service, AccessLevel.CONTROLLER);
    }

    // ================================================================
    // ClientHistoryService
    // ================================================================
    private void registerClientHistoryServices(WebApplicationContext context) {
        // A single read at CONTROLLER with no user level. The lookup still has to succeed by name
        // and cast, or every later helper in registerAll is skipped.
        ClientHistoryService service = (ClientHistoryService) context.getBean("clientHistoryService");
        ServiceRegistry.register("getClientHistory", service, AccessLevel.CONTROLLER);
    }

    // ================================================================
    // SubnetGroupService
    // ================================================================
    private void registerAccessServices(WebApplicationContext context) {
        // This helper registers SubnetGroupService, fetched by type. Five of its six entries pass
        // ADMIN, including getSubnetGroupList and getSubnetGroupDetail; only getGridSubnetGroups
        // passes none.
        SubnetGroupService service = context.getBean(SubnetGroupService.class);
        ServiceRegistry.register("getSubnetGroupList",      service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("getGridSubnetGroups",     service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getSubnetGroupDetail",    service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("addSubnetGroupDetail",    service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("modifySubnetGroupDetail", service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("deleteSubnetGroup",       service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
    }

    // ================================================================
    // ScheduleOperations
    // ================================================================
    private void registerScheduleServices(WebApplicationContext context) {
        // Looked up by type. modifyRebootSchedule passes ADMIN, but both auto-backup entries pass
        // CONTROLLER_ADMIN, like backup, restore and the AutoBackupService entries later on.
        // getRebootSchedule and getScheduleTypeList pass none.
        ScheduleOperations service = context.getBean(ScheduleOperations.class);
        ServiceRegistry.register("getRebootSchedule",      service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("modifyRebootSchedule",   service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("getAutoBackupSetting",    service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        ServiceRegistry.register("modifyAutoBackupSchedule", service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        ServiceRegistry.register("getScheduleTypeList",     service, AccessLevel.CONTROLLER);
    }

    // ================================================================
    // FreeAuthPolicyService
    // ================================================================
    private void registerFreeAuthServices(WebApplicationContext context) {
        // Only getGridPolicy passes no user level. getPolicy, a single-item read, passes ADMIN
        // along with add, modify and delete.
        FreeAuthPolicyService service = context.getBean(FreeAuthPolicyService.class);
        ServiceRegistry.register("getGridPolicy",    service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getPolicy",        service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("addPolicy",        service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("modifyPolicy",     service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("deletePolicy",     service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
    }

    // ================================================================
    // StationMacListService
    // ================================================================
    private void registerStationMacListServices(WebApplicationContext context) {
        // Twelve entries. The three list reads (getGridMacFilterGroups, getGridMacFilterAddresses
        // and getMacFilterGroupList) pass no user level. The other nine, including file upload,
        // file download and checkMacFilterOverLimit, pass ADMIN.
        StationMacListService service = context.getBean(StationMacListService.class);
        ServiceRegistry.register("getGridMacFilterGroups",    service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("addMacFilterGroup",         service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("modifyMacFilterGroup",      service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("deleteMacFilterGroup",      service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("getGridMacFilterAddresses",  service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("addMacFilterAddress",        service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("modifyMacFilterAddress",     service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("deleteMacFilterAddress",     service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("getMacFilterGroupList",      service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("uploadFilterAddressFile",    service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("downloadFilterAddressFile",  service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("checkMacFilterOverLimit",    service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
    }

    // ================================================================
    // ProfileService
    // ================================================================
    private void registerProfileServices(WebApplicationContext context) {
        // The six writes (add, modify and delete, for both scheduler profiles and profile times)
        // pass ADMIN. The five reads, including the single-item getProfileTime, pass none.
        ProfileService service = context.getBean(ProfileService.class);
        ServiceRegistry.register("getGridSchedulerProfiles",   service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("addSchedulerProfile",        service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("modifySchedulerProfile",     service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("deleteSchedulerProfile",     service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("getGridProfileTime",         service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getProfileTime",             service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("addProfileTime",             service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("modifyProfileTime",          service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("deleteProfileTime",          service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("getSchedulerProfileList",    service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getGridSchedulerApInfo",     service, AccessLevel.CONTROLLER);
    }

    // ================================================================
    // PortalSettingService2
    // ================================================================
    private void registerPortalSettingServices(WebApplicationContext context) {
        // All four entries pass ADMIN, including the read getPortalSetting. The related list read
        // getGridPortalSettings is registered on GlobalSettingService with no user level.
        PortalSettingService2 service = context.getBean(PortalSettingService2.class);
        ServiceRegistry.register("addPortalSetting",     service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("modifyPortalSetting",  service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("deletePortalSetting",  service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("getPortalSetting",     service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
    }

    // ================================================================
    // RogueApService
    // ================================================================
    private void registerRogueServices(WebApplicationContext context) {
        // Apart from getGridRogues, every rogue entry passes ADMIN, covering trust changes,
        // deletion, and both export and import.
        RogueApService service = context.getBean(RogueApService.class);
        ServiceRegistry.register("getGridRogues",   service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("rogueClear",      service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("untrust",         service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("trust",           service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("rogueDelete",     service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("rogueExport",     service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("rogueImport",     service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
    }

    // ================================================================
    // OperatorServiceI
    // ================================================================
    private void registerOperatorServices(WebApplicationContext context) {
        // Every entry on the operator bean uses AccessLevel.HOTSPOT. getHotspotLoginState passes
        // no user level. The other five pass CONTROLLER_ADMIN, and they are the only HOTSPOT
        // entries in the file that do.
        OperatorServiceI service = (OperatorServiceI) context.getBean("operatorService");
        ServiceRegistry.register("getHotspotLoginState",       service, AccessLevel.HOTSPOT);
        ServiceRegistry.register("getGridOperators",           service, AccessLevel.HOTSPOT, UserAccessLevel.CONTROLLER_ADMIN);
        ServiceRegistry.register("getOperator",                service, AccessLevel.HOTSPOT, UserAccessLevel.CONTROLLER_ADMIN);
        ServiceRegistry.register("saveOperator",               service, AccessLevel.HOTSPOT, UserAccessLevel.CONTROLLER_ADMIN);
        ServiceRegistry.register("deleteOperator",             service, AccessLevel.HOTSPOT, UserAccessLevel.CONTROLLER_ADMIN);
        ServiceRegistry.register("checkOperatorOverLimit",     service, AccessLevel.HOTSPOT, UserAccessLevel.CONTROLLER_ADMIN);
    }

    // ================================================================
    // GuestService
    // ================================================================
    private void registerGuestServices(WebApplicationContext context) {
        // Looked up by type, at HOTSPOT level. The two guest lists pass no user level, while
        // extendAuthDuration and deleteGuest pass ADMIN.
        GuestService service = context.getBean(GuestService.class);
        ServiceRegistry.register("getGridGuestList",    service, AccessLevel.HOTSPOT);
        ServiceRegistry.register("getGridHotSpotGuests", service, AccessLevel.HOTSPOT);
        ServiceRegistry.register("extendAuthDuration",  service, AccessLevel.HOTSPOT, UserAccessLevel.ADMIN);
        ServiceRegistry.register("deleteGuest",         service, AccessLevel.HOTSPOT, UserAccessLevel.ADMIN);
    }

    // ================================================================
    // PortalAuthService
    // ================================================================
    private void registerAuthServices(WebApplicationContext context) {
        // The bean name "authService" is cast to PortalAuthService. Disconnecting a hotspot guest
        // is registered here rather than with the guest entries above, at the same HOTSPOT and
        // ADMIN levels as deleteGuest.
        PortalAuthService service = (PortalAuthService) context.getBean("authService");
        ServiceRegistry.register("disconnectHotSpotGuest", service, AccessLevel.HOTSPOT, UserAccessLevel.ADMIN);
    }

    // ================================================================
    // VoucherServiceI
    // ================================================================
    private void registerVoucherServices(WebApplicationContext context) {
        // All eight voucher entries, the list read included, use HOTSPOT with ADMIN. Unlike the
        // guest group, no entry here goes without a user level.
        VoucherServiceI service = (VoucherServiceI) context.getBean("voucherService");
        ServiceRegistry.register("getGridVouchers",           service, AccessLevel.HOTSPOT, UserAccessLevel.ADMIN);
        ServiceRegistry.register("addVoucher",                service, AccessLevel.HOTSPOT, UserAccessLevel.ADMIN);
        ServiceRegistry.register("deleteVoucher",             service, AccessLevel.HOTSPOT, UserAccessLevel.ADMIN);
        ServiceRegistry.register("deleteVoucherById",         service, AccessLevel.HOTSPOT, UserAccessLevel.ADMIN);
        ServiceRegistry.register("printVoucher",              service, AccessLevel.HOTSPOT, UserAccessLevel.ADMIN);
        ServiceRegistry.register("printVoucherByCode",        service, AccessLevel.HOTSPOT, UserAccessLevel.ADMIN);
        ServiceRegistry.register("printVoucherById",          service, AccessLevel.HOTSPOT, UserAccessLevel.ADMIN);
        ServiceRegistry.register("checkVoucherOverLimit",     service, AccessLevel.HOTSPOT, UserAccessLevel.ADMIN);
    }

    // ================================================================
    // LocalUserServiceI
    // ================================================================
    private void registerLocalUserServices(WebApplicationContext context) {
        // All ten local-user entries use HOTSPOT with ADMIN, including getGridLocalUsers,
        // getLocalUser and the Excel and CSV downloads.
        LocalUserServiceI service = (LocalUserServiceI) context.getBean("localUserService");
        ServiceRegistry.register("getGridLocalUsers",          service, AccessLevel.HOTSPOT, UserAccessLevel.ADMIN);
        ServiceRegistry.register("saveLocalUser",              service, AccessLevel.HOTSPOT, UserAccessLevel.ADMIN);
        ServiceRegistry.register("deleteLocalUser",            service, AccessLevel.HOTSPOT, UserAccessLevel.ADMIN);
        ServiceRegistry.register("changeStatus",               service, AccessLevel.HOTSPOT, UserAccessLevel.ADMIN);
        ServiceRegistry.register("clearDynamicMac",            service, AccessLevel.HOTSPOT, UserAccessLevel.ADMIN);
        ServiceRegistry.register("downloadLocalUserExcel",     service, AccessLevel.HOTSPOT, UserAccessLevel.ADMIN);
        ServiceRegistry.register("downloadLocalUserCSV",       service, AccessLevel.HOTSPOT, UserAccessLevel.ADMIN);
        ServiceRegistry.register("uploadLocalUserFile",        service, AccessLevel.HOTSPOT, UserAccessLevel.ADMIN);
        ServiceRegistry.register("checkLocalUserOverLimit",    service, AccessLevel.HOTSPOT, UserAccessLevel.ADMIN);
        ServiceRegistry.register("getLocalUser",               service, AccessLevel.HOTSPOT, UserAccessLevel.ADMIN);
    }

    // ================================================================
    // UpgradeWarningManager
    // ================================================================
    private void registerUpgradeWarningServices(WebApplicationContext context) {
        // The bean "upgradeWarningService" is cast to UpgradeWarningServiceI. Its single entry
        // uses the three-argument form, so only AccessLevel.CONTROLLER is attached.
        UpgradeWarningServiceI service = (UpgradeWarningServiceI) context.getBean("upgradeWarningService");
        ServiceRegistry.register("ignoreUpgradeWarning", service, AccessLevel.CONTROLLER);
    }

    // ================================================================
    // LogService
    // ================================================================
    private void registerLogServices(WebApplicationContext context) {
        // getGridLogs passes no user level, while deleteLog and clearLogs pass ADMIN.
        LogService service = (LogService) context.getBean("logService");
        ServiceRegistry.register("getGridLogs",  service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("deleteLog",    service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("clearLogs",    service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
    }

    // ================================================================
    // AlertService
    // ================================================================
    private void registerAlertServices(WebApplicationContext context) {
        // The four alert actions (delete, archive and their all-at-once forms) pass ADMIN;
        // getGridAlerts, registered last, passes none.
        AlertService service = (AlertService) context.getBean("alertService");
        ServiceRegistry.register("deleteAlert",            service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("archiveAlert",           service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("deleteAllArchivedAlert", service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("archiveAllAlert",        service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("getGridAlerts",          service, AccessLevel.CONTROLLER);
    }

    // ================================================================
    // PortalPictureService
    // ================================================================
    private void registerPortalWebUiServices(WebApplicationContext context) {
        // Looked up under "portalWebUIElementService" and cast to PortalPictureService. If that
        // bean name changes, getBean throws NoSuchBeanDefinitionException here rather than the
        // type lookup finding the bean. All five picture entries pass ADMIN, including
        // portalPictureLoad.
        PortalPictureService service = (PortalPictureService) context.getBean("portalWebUIElementService");
        ServiceRegistry.register("portalPictureLoad",                   service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("portalWebUIConvertedRawPictureUpload", service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("portalRawPictureUpload",              service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("deletePortalPictureList",             service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("deletePortalPicture",                 service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
    }

    // ================================================================
    // BackupWriter
    // ================================================================
    private void registerBackupServices(WebApplicationContext context) {
        // The name "backupService" resolves to a BackupWriter. backup passes CONTROLLER_ADMIN, the
        // same user level as restore and the auto-backup entries.
        BackupWriter service = (BackupWriter) context.getBean("backupService");
        ServiceRegistry.register("backup", service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
    }

    // ================================================================
    // RestoreService
    // ================================================================
    private void registerRestoreServices(WebApplicationContext context) {
        // Runs in its own helper after registerBackupServices. If the backup lookup throws,
        // restore is never registered, because registerAll stops at the first exception.
        RestoreService service = (RestoreService) context.getBean("restoreService");
        ServiceRegistry.register("restore", service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
    }

    // ================================================================
    // AutoBackupService
    // ================================================================
    private void registerAutoBackupServices(WebApplicationContext context) {
        // All four auto-backup entries pass CONTROLLER_ADMIN, including the read
        // getGridAutoBackupFiles.
        AutoBackupService service = (AutoBackupService) context.getBean("autoBackupService");
        ServiceRegistry.register("restoreAutoBackupFile", service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        ServiceRegistry.register("exportAutoBackupFile",  service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        ServiceRegistry.register("deleteAutoBackupFile",   service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        ServiceRegistry.register("getGridAutoBackupFiles", service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
    }

    // ================================================================
    // FacebookAuthService
    // ================================================================
    private void registerFacebookServices(WebApplicationContext context) {
        // The bean name "facebookService" is cast to FacebookAuthService. Both entries, the read
        // and the write of the WiFi config, pass ADMIN.
        FacebookAuthService service = (FacebookAuthService) context.getBean("facebookService");
        ServiceRegistry.register("getFacebookWiFiConfig", service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("facebookWiFiConfig",    service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
    }

    // ================================================================
    // CloudUserService
    // ================================================================
    private void registerCloudUserServices(WebApplicationContext context) {
        // The three names with the Anon suffix are ANON. Their counterparts without the suffix
        // (bindDeviceOwner, unbindDeviceOwner and getBindingStatus) pass CONTROLLER_ADMIN. Of the
        // eleven entries, only getCloudUserInfo is CONTROLLER with no user level.
        CloudUserService service = (CloudUserService) context.getBean("cloudUserService");
        ServiceRegistry.register("bindDeviceOwnerAnon",    service, AccessLevel.ANON);
        ServiceRegistry.register("unbindDeviceOwnerAnon",  service, AccessLevel.ANON);
        ServiceRegistry.register("getBindingStatusAnon",   service, AccessLevel.ANON);
        ServiceRegistry.register("bindDeviceOwner",        service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        ServiceRegistry.register("unbindDeviceOwner",      service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        ServiceRegistry.register("addCloudUser",           service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        ServiceRegistry.register("deleteCloudUser",        service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        ServiceRegistry.register("getGridCloudUsers",      service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        ServiceRegistry.register("getBindingStatus",       service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        ServiceRegistry.register("modifyCloudUser",        service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        ServiceRegistry.register("getCloudUserInfo",       service, AccessLevel.CONTROLLER);
    }

    // ================================================================
    // CloudDeviceService
    // ================================================================
    private void registerCloudDeviceServices(WebApplicationContext context) {
        // Nine entries in three bands. Four are ANON: the two Anon-suffixed cloud access names,
        // getControllerType and checkLocalWebAccessible. getControllerInfo is CONTROLLER alone,
        // and four are CONTROLLER with CONTROLLER_ADMIN.
        ICloudDeviceService service = (ICloudDeviceService) context.getBean("cloudDeviceService");
        ServiceRegistry.register("changeCloudAccessEnableAnon",  service, AccessLevel.ANON);
        ServiceRegistry.register("checkCloudAccessEnableAnon",   service, AccessLevel.ANON);
        ServiceRegistry.register("getControllerInfo",            service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("changeCloudAccessEnable",      service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        ServiceRegistry.register("checkCloudAccessEnable",       service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        ServiceRegistry.register("getControllerType",            service, AccessLevel.ANON);
        ServiceRegistry.register("checkLocalWebAccessible",      service, AccessLevel.ANON);
        ServiceRegistry.register("getOnlineStatus",              service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        ServiceRegistry.register("setControllerName",            service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
    }

    // ================================================================
    // CloudKeyService
    // ================================================================
    private void registerCloudKeyServices(WebApplicationContext context) {
        // Twenty-four entries. getDefaultCloudKeyConfig is ANON, nine reads pass no user level,
        // twelve entries pass CONTROLLER_ADMIN, and setCloudKeyTimeZone and setResetButtonStatus
        // pass ADMIN.
        CloudKeyService service = (CloudKeyService) context.getBean("cloudKeyService");
        ServiceRegistry.register("getDefaultCloudKeyConfig",     service, AccessLevel.ANON);
        ServiceRegistry.register("getCloudKeyStatus",            service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getCloudKeyConfig",            service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("setCloudKeyBasicConfig",       service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        ServiceRegistry.register("setCloudKeyNetworkConfig",     service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        ServiceRegistry.register("getCloudKeyFirmware",          service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getCloudKeyRebootTime",        service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("cloudKeyReboot",               service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        ServiceRegistry.register("cloudKeyPowerOff",             service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        ServiceRegistry.register("getCloudKeyResetTime",         service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("cloudKeyFactoryReset",         service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        // getCloudKeyUpgradeTime passes CONTROLLER_ADMIN, while getCloudKeyRebootTime and
        // getCloudKeyResetTime above pass none. The time reads in this helper do not share one
        // level.
        ServiceRegistry.register("getCloudKeyUpgradeTime",       service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        ServiceRegistry.register("cloudKeyUpgrade",              service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        ServiceRegistry.register("onlineCheckCKLastFw",          service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        ServiceRegistry.register("downloadCKFw",                 service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        ServiceRegistry.register("getCKFwDownloadProgress",      service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("cancelDownloadCKFw",           service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        ServiceRegistry.register("getCKUpgradeStatus",           service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("downloadAndUpgradeCK",         service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        ServiceRegistry.register("checkCKCloudFw",               service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        ServiceRegistry.register("getCloudKeyTimeZone",          service, AccessLevel.CONTROLLER);
        // The time zone and reset button setters use ADMIN, not the CONTROLLER_ADMIN level of the
        // other writes in this helper.
        ServiceRegistry.register("setCloudKeyTimeZone",          service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("getResetButtonStatus",         service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("setResetButtonStatus",         service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
    }

    // ================================================================
    // MeshTopologyService
    // ================================================================
    private void registerMeshServices(WebApplicationContext context) {
        // The name "statMeshService" resolves to MeshTopologyService. changeParentAp,
        // isValidParentAp and refreshCandidateParents pass ADMIN, and the five topology reads pass
        // none.
        MeshTopologyService service = (MeshTopologyService) context.getBean("statMeshService");
        ServiceRegistry.register("getMeshStastic",            service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getCandidateParents",       service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getChildAps",               service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("changeParentAp",            service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("isValidParentAp",           service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("refreshCandidateParents",   service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        ServiceRegistry.register("getApUplink",               service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getApDownlink",             service, AccessLevel.CONTROLLER);
    }

    // ================================================================
    // ModuleNegotiateService
    // ================================================================
    private void registerModuleNegotiateServices(WebApplicationContext context) {
        // This is the last helper in registerAll, so any earlier exception leaves these three
        // CONTROLLER entries unregistered. None of them carries a user level.
        ModuleNegotiateService service = (ModuleNegotiateService) context.getBean("moduleNegotiateService");
        ServiceRegistry.register("getUIModules",                  service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getControllerComponentsInApp",  service, AccessLevel.CONTROLLER);
        ServiceRegistry.register("getAPComponentsInApp",          service, AccessLevel.CONTROLLER);
    }
}
