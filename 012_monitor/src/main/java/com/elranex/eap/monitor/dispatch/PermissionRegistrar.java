package com.elranex.eap.monitor.dispatch;

import com.elranex.eap.monitor.backup.AutoBackupService;
import com.elranex.eap.monitor.backup.BackupWriter;
import com.elranex.eap.monitor.backup.RestoreService;
import com.elranex.eap.monitor.cloud.clouduser.service.CloudUserService;
import com.elranex.eap.monitor.cloud.device.service.CloudDeviceService;
import com.elranex.eap.monitor.cloud.service.ModuleNegotiateService;
import com.elranex.eap.monitor.cloudkey.service.CloudKeyService;
import com.elranex.eap.monitor.compatibility.service.UpgradeWarningManager;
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
import com.elranex.eap.monitor.system.service.UserService2;
import com.elranex.eap.monitor.system.service.WizardService;
import com.elranex.eap.monitor.task.service.ScheduleOperations;
import com.elranex.eap.multicontrol.AccessLevel;
import com.elranex.eap.user.access.UserAccessLevel;
import com.elranex.eap.user.service.CSSettingService;
import com.elranex.eap.user.service.MailServerService;
import com.elranex.eap.util.spring.ContextHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

/**
 * 为各服务bean的方法统一注册访问级别与用户权限级别。
 */
public class PermissionRegistrar {

    /**
     * Only registerAll reports failures here, so one logger serves the whole class.
     */
    private static final Logger logger = LoggerFactory.getLogger(PermissionRegistrar.class);

    /**
     * 从Web应用上下文取得各服务bean并注册其方法的权限条目；上下文不可用时仅记录错误。
     */
    public void registerAll() {
        // With no web context no bean can be looked up, so every entry is skipped and only an
        // error is logged. Callers get no exception and no return value to tell a null context
        // from a successful run.
        WebApplicationContext context = ContextHolder.getWebApplicationContext();
        if (context == null) {
            logger.error("Failed to get webApplicationContext");
            return;
        }
        // All steps share one try block, so order matters. If any lookup throws (for example an
        // unknown bean name or a failed cast), every step after it is skipped. The entries
        // registered before the failure stay in place.
        try {
            // Each step looks up one bean by its Spring name and records its method names with an
            // AccessLevel. Some entries add a UserAccessLevel as well. Method names are plain
            // strings, so renaming a service method is not caught by the compiler; the string here
            // must be changed by hand.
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
            // A new service goes at the end of this list if earlier registrations should not
            // depend on it succeeding. Placed earlier, a failure in it would also drop every step
            // that follows.
            registerModuleNegotiateServices(context);

        } catch (Exception e) {
            // The exception is logged but not rethrown. Startup continues with a partly filled
            // table when a step fails.
            logger.error(e.toString(), e);
        }
    }

    // ================================================================
    // SiteService
    // ================================================================
    private void registerSiteServices(WebApplicationContext context) {
        // Site create, modify and delete need CONTROLLER_ADMIN, but moving a site needs only
        // ADMIN. Site reads and switching carry no user level here. The three Hotspot-level
        // entries share this bean under the HOTSPOT access level.
        SiteService service = (SiteService) context.getBean("siteService");
        PermissionTable.register("addSite",                  service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        PermissionTable.register("modifySite",               service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        PermissionTable.register("deleteSite",               service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        PermissionTable.register("switchSite",               service, AccessLevel.CONTROLLER);
        PermissionTable.register("getGridSites",             service, AccessLevel.CONTROLLER);
        PermissionTable.register("getConfigurableSites",     service, AccessLevel.CONTROLLER);
        PermissionTable.register("moveSite",                 service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("checkSiteOverLimit",       service, AccessLevel.CONTROLLER);
        PermissionTable.register("switchSiteHs",             service, AccessLevel.HOTSPOT);
        PermissionTable.register("getCurrentSite",           service, AccessLevel.HOTSPOT);
        PermissionTable.register("getOperatorSites",         service, AccessLevel.HOTSPOT);
    }

    // ================================================================
    // GlobalSettingService
    // ================================================================
    private void registerGlobalSettingServices(WebApplicationContext context) {
        // Getters are registered without a user level, while every matching setter or modify
        // method adds ADMIN. Keep new get/set pairs split the same way.
        GlobalSettingService service = (GlobalSettingService) context.getBean("globalSettingService");
        PermissionTable.register("getGlobalStat",              service, AccessLevel.CONTROLLER);
        PermissionTable.register("setDeviceAccount",           service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("getAdvanceWirelessSetting",  service, AccessLevel.CONTROLLER);
        PermissionTable.register("modifyAdvanceWirelessSetting", service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("getBandSteering",            service, AccessLevel.CONTROLLER);
        PermissionTable.register("modifyBandSteering",         service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("getLogSetting",              service, AccessLevel.CONTROLLER);
        PermissionTable.register("modifyLogSetting",           service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("getDeviceAccount",           service, AccessLevel.CONTROLLER);
        PermissionTable.register("getGlobalEnableSetting",     service, AccessLevel.CONTROLLER);
        PermissionTable.register("modifyGlobalEnableSetting",  service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("getAboutInfo",               service, AccessLevel.CONTROLLER);
        PermissionTable.register("getGridPortalSettings",      service, AccessLevel.CONTROLLER);
        PermissionTable.register("getQosSetting",              service, AccessLevel.CONTROLLER);
        PermissionTable.register("getInitQosSetting",          service, AccessLevel.CONTROLLER);
        PermissionTable.register("modifyQosSetting",           service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("getRestoreResult",           service, AccessLevel.CONTROLLER);
        PermissionTable.register("getHistoryRetention",        service, AccessLevel.CONTROLLER);
        PermissionTable.register("getLedStatus",               service, AccessLevel.CONTROLLER);
        PermissionTable.register("getSSHInfo",                 service, AccessLevel.CONTROLLER);
        PermissionTable.register("getVlanInfo",                service, AccessLevel.CONTROLLER);
        PermissionTable.register("setHistoryRetention",        service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("setLedStatus",               service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("setSSHInfo",                 service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("setVlanInfo",                service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("getRoamingSetting",          service, AccessLevel.CONTROLLER);
        PermissionTable.register("modifyRoamingSetting",       service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("getMeshSetting",             service, AccessLevel.CONTROLLER);
        PermissionTable.register("saveMeshSetting",            service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
    }

    // ================================================================
    // UserService2
    // ================================================================
    private void registerUserServices(WebApplicationContext context) {
        // The bean name "userSettingService" differs from the type name UserService2. The lookup
        // uses the string, so the bean must stay registered under that name.
        UserService2 service = (UserService2) context.getBean("userSettingService");
        PermissionTable.register("addUser",              service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        PermissionTable.register("editUser",             service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        // Editing one's own account needs no user level, while editing or deleting other users
        // needs CONTROLLER_ADMIN.
        PermissionTable.register("editCurrentUser",      service, AccessLevel.CONTROLLER);
        PermissionTable.register("getUserSites",         service, AccessLevel.CONTROLLER);
        // 匿名可访问的密码重置相关方法
        PermissionTable.register("sendResetPwdMail",     service, AccessLevel.ANONYMOUS);
        // The three password-reset entries are ANONYMOUS, so they are reachable before login. They
        // are the only ANONYMOUS entries on this bean.
        PermissionTable.register("resetPassword",        service, AccessLevel.ANONYMOUS);
        PermissionTable.register("getSetNewPasswdInfo",  service, AccessLevel.ANONYMOUS);
        PermissionTable.register("logout",               service, AccessLevel.CONTROLLER);
        PermissionTable.register("getLoginState",        service, AccessLevel.CONTROLLER);
        // Listing all users is limited to CONTROLLER_ADMIN. getGridUsersWithSites below carries no
        // user level.
        PermissionTable.register("getGridUsers",         service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        PermissionTable.register("getCurrentUserInfo",   service, AccessLevel.CONTROLLER);
        PermissionTable.register("getRoleList",          service, AccessLevel.CONTROLLER);
        PermissionTable.register("deleteUser",           service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        PermissionTable.register("getGridUsersWithSites",  service, AccessLevel.CONTROLLER);
        PermissionTable.register("getCurrentUserWithSites", service, AccessLevel.CONTROLLER);
        PermissionTable.register("checkUserOverLimit",   service, AccessLevel.CONTROLLER);
    }

    // ================================================================
    // WizardService
    // ================================================================
    private void registerWizardServices(WebApplicationContext context) {
        WizardService service = (WizardService) context.getBean("wizardService");
        // The wizard entry is ANONYMOUS, so it is reachable without a session.
        PermissionTable.register("wizardConfigure", service, AccessLevel.ANONYMOUS);
    }

    // ================================================================
    // ApService2
    // ================================================================
    private void registerApServices(WebApplicationContext context) {
        // The "Anon" entries are ANONYMOUS, while their non-Anon counterparts stay at CONTROLLER.
        ApService2 service = (ApService2) context.getBean("apService");
        PermissionTable.register("getGridAps",                 service, AccessLevel.CONTROLLER);
        PermissionTable.register("getGridApsAnon",             service, AccessLevel.ANONYMOUS);
        PermissionTable.register("getGridSimpleModelApsAnon",  service, AccessLevel.ANONYMOUS);
        PermissionTable.register("existApNeedToUpgrade",       service, AccessLevel.CONTROLLER);
        PermissionTable.register("getBatchAdoptState",         service, AccessLevel.CONTROLLER);
        PermissionTable.register("checkBatchAdoptPermission",  service, AccessLevel.CONTROLLER);
        // Every entry that changes AP state (adopt, reboot, forget, settings, upgrade, download)
        // adds ADMIN. Pure reads carry no user level. Exceptions to the read rule are
        // getAPUpgradeFirmwareInfo and getApOnlineUpgradeInfo, which are registered with ADMIN.
        PermissionTable.register("adoptFactoryAp",             service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("adoptAp",                    service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("batchAdoptAps",             service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("rebootAp",                   service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("forgetAll",                  service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("getApDetail",               service, AccessLevel.CONTROLLER);
        PermissionTable.register("setApName",                  service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("setApIpSetting",             service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("setLinkAggregation",         service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("setApRadio",                service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("setApWlanGroup",            service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("setApLoadBalance",           service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("setApSsidOverride",          service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("forgetAp",                  service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("setApRogueStatus",          service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("saveSchedulerAssociationAp", service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("setApLocation",             service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("unlocateAp",               service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("lockApPosition",            service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("unlockApPosition",          service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("getSingleUpgradeResult",    service, AccessLevel.CONTROLLER);
        PermissionTable.register("getSupportModel",          service, AccessLevel.CONTROLLER);
        PermissionTable.register("getUpgradingModel",        service, AccessLevel.CONTROLLER);
        PermissionTable.register("getModelAPCount",          service, AccessLevel.CONTROLLER);
        PermissionTable.register("getUpgradeResult",         service, AccessLevel.CONTROLLER);
        PermissionTable.register("getUpgradingInfo",         service, AccessLevel.CONTROLLER);
        PermissionTable.register("upgrade",                  service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("batchUpgrade",             service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("setLanPortSettings",       service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("checkApBandWidthSupport",  service, AccessLevel.CONTROLLER);
        PermissionTable.register("onlineCheckEAPLastFw",     service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("getEAPFwInfo",              service, AccessLevel.CONTROLLER);
        PermissionTable.register("downloadEAPFw",            service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("getEAPFwDownloadProgress",  service, AccessLevel.CONTROLLER);
        PermissionTable.register("onlineCheckSingleAPLastFw", service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("getAPFirmwareInfo",         service, AccessLevel.CONTROLLER);
        PermissionTable.register("getAPUpgradeFirmwareInfo",  service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("onlineUpgradeAP",           service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("cancelOnlineUpgradeAP",     service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("getApOnlineUpgradeInfo",    service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("onlineBatchUpgrade",        service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("getOnlineBatchUpgradeInfo", service, AccessLevel.CONTROLLER);
        PermissionTable.register("getApRadio",               service, AccessLevel.CONTROLLER);
        PermissionTable.register("getApLoadBalance",          service, AccessLevel.CONTROLLER);
        PermissionTable.register("getApIPSetting",            service, AccessLevel.CONTROLLER);
        PermissionTable.register("getApWlanGroup",            service, AccessLevel.CONTROLLER);
        PermissionTable.register("getBriefApDetail",          service, AccessLevel.CONTROLLER);
        PermissionTable.register("getGridApsBriefInfo",       service, AccessLevel.CONTROLLER);
        PermissionTable.register("getApLocatingStatus",       service, AccessLevel.CONTROLLER);
        PermissionTable.register("setApLocatingStatus",       service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("getApLedStatus",            service, AccessLevel.CONTROLLER);
        PermissionTable.register("setApLedStatus",            service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
    }

    // ================================================================
    // MapService
    // ================================================================
    private void registerMapServices(WebApplicationContext context) {
        // Map reads and selectMap carry no user level. Add, modify, delete and the ppm setter need
        // ADMIN.
        MapService service = (MapService) context.getBean("mapService");
        PermissionTable.register("getMapList",    service, AccessLevel.CONTROLLER);
        PermissionTable.register("getMapApList",  service, AccessLevel.CONTROLLER);
        PermissionTable.register("modifyMap",     service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("deleteMap",     service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("setMapPpm",     service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("selectMap",     service, AccessLevel.CONTROLLER);
        PermissionTable.register("getMapFile",    service, AccessLevel.CONTROLLER);
        PermissionTable.register("addMap",        service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("getSelectedMap", service, AccessLevel.CONTROLLER);
        PermissionTable.register("checkMapOverLimit", service, AccessLevel.CONTROLLER);
    }

    // ================================================================
    // WlanGroupService
    // ================================================================
    private void registerWlanGroupServices(WebApplicationContext context) {
        // checkWlanGroupOverLimit is registered with ADMIN, unlike the over-limit checks on sites
        // and maps, which carry no user level.
        WlanGroupService service = (WlanGroupService) context.getBean("wlanGroupService");
        PermissionTable.register("getWlanGroupList",   service, AccessLevel.CONTROLLER);
        PermissionTable.register("addWlanGroup",       service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("modifyWlanGroup",    service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("deleteWlanGroup",    service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("getWlanGroup",       service, AccessLevel.CONTROLLER);
        PermissionTable.register("checkWlanGroupOverLimit", service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
    }

    // ================================================================
    // ClientService
    // ================================================================
    private void registerClientServices(WebApplicationContext context) {
        // Client actions that disconnect, block, unblock, unauthorize or rate-limit a client need
        // ADMIN. The listing and info reads do not.
        ClientService service = (ClientService) context.getBean("clientService");
        PermissionTable.register("getGridActiveClients",  service, AccessLevel.CONTROLLER);
        PermissionTable.register("clientReconnect",       service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("clientBlock",           service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("clientUnblock",         service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("unauthorize",           service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("getClientRateLimit",    service, AccessLevel.CONTROLLER);
        PermissionTable.register("saveClientRateLimit",   service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("getApClientList",       service, AccessLevel.CONTROLLER);
        PermissionTable.register("getClientInfo",         service, AccessLevel.CONTROLLER);
    }

    // ================================================================
    // ClientStatService
    // ================================================================
    private void registerStatServices(WebApplicationContext context) {
        // The bean name "statService" is used for the ClientStatService type. All entries here are
        // read-only and carry no user level.
        ClientStatService service = (ClientStatService) context.getBean("statService");
        PermissionTable.register("getSsidStats",                    service, AccessLevel.CONTROLLER);
        PermissionTable.register("getMostActiveAp",                 service, AccessLevel.CONTROLLER);
        PermissionTable.register("getTopUsage",                     service, AccessLevel.CONTROLLER);
        PermissionTable.register("getRecentActivityStatistics",     service, AccessLevel.CONTROLLER);
        PermissionTable.register("getGridClientStats",              service, AccessLevel.CONTROLLER);
        PermissionTable.register("getStatisticsCalendar",           service, AccessLevel.CONTROLLER);
    }

    // ================================================================
    // SystemService
    // ================================================================
    private void registerSystemServices(WebApplicationContext context) {
        // getSystemStat is ANONYMOUS and is this bean's only entry.
        SystemService service = (SystemService) context.getBean("systemService");
        PermissionTable.register("getSystemStat", service, AccessLevel.ANONYMOUS);
    }

    // ================================================================
    // MailServerService
    // ================================================================
    private void registerMailServerServices(WebApplicationContext context) {
        // Setting the mail server needs CONTROLLER_ADMIN, the controller-wide tier, rather than
        // ADMIN.
        MailServerService service = (MailServerService) context.getBean("mailServerService");
        PermissionTable.register("setMailServer", service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        PermissionTable.register("getMailServer", service, AccessLevel.CONTROLLER);
    }

    // ================================================================
    // CSSettingService
    // ================================================================
    private void registerCsSettingServices(WebApplicationContext context) {
        // The hostname setter needs CONTROLLER_ADMIN. The getter carries no user level.
        CSSettingService service = (CSSettingService) context.getBean("csSettingService");
        PermissionTable.register("setControllerHostname",  service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        PermissionTable.register("getControllerHostname",  service, AccessLevel.CONTROLLER);
        // getControllerName 注册为匿名可访问
        PermissionTable.register("getControllerName",      service, AccessLevel.ANONYMOUS);
    }

    // ================================================================
    // SsidService
    // ================================================================
    private void registerSsidServices(WebApplicationContext context) {
        // The bean name "ssidSettingService" differs from SsidService. Only getGridSsid carries no
        // user level; the other SSID reads are registered with ADMIN.
        SsidService service = (SsidService) context.getBean("ssidSettingService");
        PermissionTable.register("addSsid",                 service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("modifySsid",              service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("deleteSsid",              service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("getGridSsid",             service, AccessLevel.CONTROLLER);
        PermissionTable.register("getSsid",                 service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("saveMacFilterAssociation", service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("saveSchedulerAssociation", service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("getSsidNameList",          service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("getSsidByIndex",           service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
    }

    // ================================================================
    // RegionService
    // ================================================================
    private void registerRegionServices(WebApplicationContext context) {
        // All region entries are reads with no user level.
        RegionService service = (RegionService) context.getBean("regionService");
        PermissionTable.register("getCustomizeRegionParam", service, AccessLevel.CONTROLLER);
        PermissionTable.register("getRegionParam",          service, AccessLevel.CONTROLLER);
        PermissionTable.register("getRegionForLimit",       service, AccessLevel.CONTROLLER);
    }

    // ================================================================
    // ClientHistoryService
    // ================================================================
    private void registerClientHistoryServices(WebApplicationContext context) {
        // The single history read carries no user level.
        ClientHistoryService service = (ClientHistoryService) context.getBean("clientHistoryService");
        PermissionTable.register("getClientHistory", service, AccessLevel.CONTROLLER);
    }

    // ================================================================
    // SubnetGroupService
    // ================================================================
    private void registerAccessServices(WebApplicationContext context) {
        // This method is named for "access" and looks up "accessService", but it casts to
        // SubnetGroupService. The cast fails, and the remaining steps are skipped, if that bean is
        // of another type. Only getGridSubnetGroups carries no user level.
        SubnetGroupService service = (SubnetGroupService) context.getBean("accessService");
        PermissionTable.register("getSubnetGroupList",      service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("getGridSubnetGroups",     service, AccessLevel.CONTROLLER);
        PermissionTable.register("getSubnetGroupDetail",    service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("addSubnetGroupDetail",    service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("modifySubnetGroupDetail", service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("deleteSubnetGroup",       service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
    }

    // ================================================================
    // ScheduleOperations
    // ================================================================
    private void registerScheduleServices(WebApplicationContext context) {
        // The two auto-backup schedule entries need CONTROLLER_ADMIN, matching backup and restore
        // below. The reboot schedule setter needs only ADMIN.
        ScheduleOperations service = (ScheduleOperations) context.getBean("scheduleService");
        PermissionTable.register("getRebootSchedule",      service, AccessLevel.CONTROLLER);
        PermissionTable.register("modifyRebootSchedule",   service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("getAutoBackupSetting",    service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        PermissionTable.register("modifyAutoBackupSchedule", service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        PermissionTable.register("getScheduleTypeList",     service, AccessLevel.CONTROLLER);
    }

    // ================================================================
    // FreeAuthPolicyService
    // ================================================================
    private void registerFreeAuthServices(WebApplicationContext context) {
        // The bean name "freeAuthenticationService" is used for FreeAuthPolicyService. Only the
        // grid listing carries no user level.
        FreeAuthPolicyService service = (FreeAuthPolicyService) context.getBean("freeAuthenticationService");
        PermissionTable.register("getGridPolicy",    service, AccessLevel.CONTROLLER);
        PermissionTable.register("getPolicy",        service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("addPolicy",        service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("modifyPolicy",     service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("deletePolicy",     service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
    }

    // ================================================================
    // StationMacListService
    // ================================================================
    private void registerStationMacListServices(WebApplicationContext context) {
        // This bean name starts with a capital letter, unlike the others. The lookup is
        // case-sensitive, so it must match exactly.
        StationMacListService service = (StationMacListService) context.getBean("StationMacListService");
        PermissionTable.register("getGridMacFilterGroups",    service, AccessLevel.CONTROLLER);
        PermissionTable.register("addMacFilterGroup",         service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("modifyMacFilterGroup",      service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("deleteMacFilterGroup",      service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("getGridMacFilterAddresses",  service, AccessLevel.CONTROLLER);
        PermissionTable.register("addMacFilterAddress",        service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("modifyMacFilterAddress",     service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("deleteMacFilterAddress",     service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("getMacFilterGroupList",      service, AccessLevel.CONTROLLER);
        PermissionTable.register("uploadFilterAddressFile",    service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("downloadFilterAddressFile",  service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        // File upload and download and the over-limit check are registered with ADMIN, alongside
        // the mutating entries.
        PermissionTable.register("checkMacFilterOverLimit",    service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
    }

    // ================================================================
    // ProfileService
    // ================================================================
    private void registerProfileServices(WebApplicationContext context) {
        // Profile and time-slot reads carry no user level; add, modify and delete need ADMIN.
        ProfileService service = (ProfileService) context.getBean("profileService");
        PermissionTable.register("getGridSchedulerProfiles",   service, AccessLevel.CONTROLLER);
        PermissionTable.register("addSchedulerProfile",        service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("modifySchedulerProfile",     service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("deleteSchedulerProfile",     service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("getGridProfileTime",         service, AccessLevel.CONTROLLER);
        PermissionTable.register("getProfileTime",             service, AccessLevel.CONTROLLER);
        PermissionTable.register("addProfileTime",             service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("modifyProfileTime",          service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("deleteProfileTime",          service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("getSchedulerProfileList",    service, AccessLevel.CONTROLLER);
        PermissionTable.register("getGridSchedulerApInfo",     service, AccessLevel.CONTROLLER);
    }

    // ================================================================
    // PortalSettingService2
    // ================================================================
    private void registerPortalSettingServices(WebApplicationContext context) {
        // Every portal setting entry, including the getter, needs ADMIN.
        PortalSettingService2 service = (PortalSettingService2) context.getBean("portalSettingService");
        PermissionTable.register("addPortalSetting",     service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("modifyPortalSetting",  service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("deletePortalSetting",  service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("getPortalSetting",     service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
    }

    // ================================================================
    // RogueApService
    // ================================================================
    private void registerRogueServices(WebApplicationContext context) {
        // Only the grid listing carries no user level. Import and export are registered with
        // ADMIN, like the state changes.
        RogueApService service = (RogueApService) context.getBean("rogueService");
        PermissionTable.register("getGridRogues",   service, AccessLevel.CONTROLLER);
        PermissionTable.register("rogueClear",      service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("untrust",         service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("trust",           service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("rogueDelete",     service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("rogueExport",     service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("rogueImport",     service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
    }

    // ================================================================
    // OperatorServiceI
    // ================================================================
    private void registerOperatorServices(WebApplicationContext context) {
        // Operator entries use the HOTSPOT access level and need CONTROLLER_ADMIN. The exception
        // is getHotspotLoginState, which carries no user level.
        OperatorServiceI service = (OperatorServiceI) context.getBean("operatorService");
        PermissionTable.register("getHotspotLoginState",       service, AccessLevel.HOTSPOT);
        PermissionTable.register("getGridOperators",           service, AccessLevel.HOTSPOT, UserAccessLevel.CONTROLLER_ADMIN);
        PermissionTable.register("getOperator",                service, AccessLevel.HOTSPOT, UserAccessLevel.CONTROLLER_ADMIN);
        PermissionTable.register("saveOperator",               service, AccessLevel.HOTSPOT, UserAccessLevel.CONTROLLER_ADMIN);
        PermissionTable.register("deleteOperator",             service, AccessLevel.HOTSPOT, UserAccessLevel.CONTROLLER_ADMIN);
        PermissionTable.register("checkOperatorOverLimit",     service, AccessLevel.HOTSPOT, UserAccessLevel.CONTROLLER_ADMIN);
    }

    // ================================================================
    // GuestService
    // ================================================================
    private void registerGuestServices(WebApplicationContext context) {
        // Guest listings carry no user level at HOTSPOT; extending or deleting a guest needs
        // ADMIN.
        GuestService service = (GuestService) context.getBean("guestService");
        PermissionTable.register("getGridGuestList",    service, AccessLevel.HOTSPOT);
        PermissionTable.register("getGridHotSpotGuests", service, AccessLevel.HOTSPOT);
        PermissionTable.register("extendAuthDuration",  service, AccessLevel.HOTSPOT, UserAccessLevel.ADMIN);
        PermissionTable.register("deleteGuest",         service, AccessLevel.HOTSPOT, UserAccessLevel.ADMIN);
    }

    // ================================================================
    // PortalAuthService
    // ================================================================
    private void registerAuthServices(WebApplicationContext context) {
        // The bean name "authService" is used for PortalAuthService.
        PortalAuthService service = (PortalAuthService) context.getBean("authService");
        PermissionTable.register("disconnectHotSpotGuest", service, AccessLevel.HOTSPOT, UserAccessLevel.ADMIN);
    }

    // ================================================================
    // VoucherServiceI
    // ================================================================
    private void registerVoucherServices(WebApplicationContext context) {
        // Every voucher entry, including the reads, needs ADMIN at the HOTSPOT level.
        VoucherServiceI service = (VoucherServiceI) context.getBean("voucherService");
        PermissionTable.register("getGridVouchers",           service, AccessLevel.HOTSPOT, UserAccessLevel.ADMIN);
        PermissionTable.register("addVoucher",                service, AccessLevel.HOTSPOT, UserAccessLevel.ADMIN);
        PermissionTable.register("deleteVoucher",             service, AccessLevel.HOTSPOT, UserAccessLevel.ADMIN);
        PermissionTable.register("deleteVoucherById",         service, AccessLevel.HOTSPOT, UserAccessLevel.ADMIN);
        PermissionTable.register("printVoucher",              service, AccessLevel.HOTSPOT, UserAccessLevel.ADMIN);
        PermissionTable.register("printVoucherByCode",        service, AccessLevel.HOTSPOT, UserAccessLevel.ADMIN);
        PermissionTable.register("printVoucherById",          service, AccessLevel.HOTSPOT, UserAccessLevel.ADMIN);
        PermissionTable.register("checkVoucherOverLimit",     service, AccessLevel.HOTSPOT, UserAccessLevel.ADMIN);
    }

    // ================================================================
    // LocalUserServiceI
    // ================================================================
    private void registerLocalUserServices(WebApplicationContext context) {
        // Every local-user entry, including the reads and exports, needs ADMIN at the HOTSPOT
        // level.
        LocalUserServiceI service = (LocalUserServiceI) context.getBean("localUserService");
        PermissionTable.register("getGridLocalUsers",          service, AccessLevel.HOTSPOT, UserAccessLevel.ADMIN);
        PermissionTable.register("saveLocalUser",              service, AccessLevel.HOTSPOT, UserAccessLevel.ADMIN);
        PermissionTable.register("deleteLocalUser",            service, AccessLevel.HOTSPOT, UserAccessLevel.ADMIN);
        PermissionTable.register("changeStatus",               service, AccessLevel.HOTSPOT, UserAccessLevel.ADMIN);
        PermissionTable.register("clearDynamicMac",            service, AccessLevel.HOTSPOT, UserAccessLevel.ADMIN);
        PermissionTable.register("downloadLocalUserExcel",     service, AccessLevel.HOTSPOT, UserAccessLevel.ADMIN);
        PermissionTable.register("downloadLocalUserCSV",       service, AccessLevel.HOTSPOT, UserAccessLevel.ADMIN);
        PermissionTable.register("uploadLocalUserFile",        service, AccessLevel.HOTSPOT, UserAccessLevel.ADMIN);
        PermissionTable.register("checkLocalUserOverLimit",    service, AccessLevel.HOTSPOT, UserAccessLevel.ADMIN);
        PermissionTable.register("getLocalUser",               service, AccessLevel.HOTSPOT, UserAccessLevel.ADMIN);
    }

    // ================================================================
    // UpgradeWarningManager
    // ================================================================
    private void registerUpgradeWarningServices(WebApplicationContext context) {
        // The bean name "upgradeWarningService" is used for the UpgradeWarningManager type.
        UpgradeWarningManager service = (UpgradeWarningManager) context.getBean("upgradeWarningService");
        PermissionTable.register("ignoreUpgradeWarning", service, AccessLevel.CONTROLLER);
    }

    // ================================================================
    // LogService
    // ================================================================
    private void registerLogServices(WebApplicationContext context) {
        // Reading logs carries no user level. Deleting one log or clearing all needs ADMIN.
        LogService service = (LogService) context.getBean("logService");
        PermissionTable.register("getGridLogs",  service, AccessLevel.CONTROLLER);
        PermissionTable.register("deleteLog",    service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("clearLogs",    service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
    }

    // ================================================================
    // AlertService
    // ================================================================
    private void registerAlertServices(WebApplicationContext context) {
        // Every alert change needs ADMIN; only the grid read carries no user level.
        AlertService service = (AlertService) context.getBean("alertService");
        PermissionTable.register("deleteAlert",            service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("archiveAlert",           service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("deleteAllArchivedAlert", service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("archiveAllAlert",        service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("getGridAlerts",          service, AccessLevel.CONTROLLER);
    }

    // ================================================================
    // PortalPictureService
    // ================================================================
    private void registerPortalWebUiServices(WebApplicationContext context) {
        // The bean name "portalWebUIElementService" is used for PortalPictureService. Every entry,
        // including portalPictureLoad, needs ADMIN.
        PortalPictureService service = (PortalPictureService) context.getBean("portalWebUIElementService");
        PermissionTable.register("portalPictureLoad",                   service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("portalWebUIConvertedRawPictureUpload", service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("portalRawPictureUpload",              service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("deletePortalPictureList",             service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("deletePortalPicture",                 service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
    }

    // ================================================================
    // BackupWriter
    // ================================================================
    private void registerBackupServices(WebApplicationContext context) {
        // The bean "backupService" is cast to BackupWriter. Backup needs CONTROLLER_ADMIN.
        BackupWriter service = (BackupWriter) context.getBean("backupService");
        PermissionTable.register("backup", service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
    }

    // ================================================================
    // RestoreService
    // ================================================================
    private void registerRestoreServices(WebApplicationContext context) {
        // Restore needs CONTROLLER_ADMIN, the same tier as backup.
        RestoreService service = (RestoreService) context.getBean("restoreService");
        PermissionTable.register("restore", service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
    }

    // ================================================================
    // AutoBackupService
    // ================================================================
    private void registerAutoBackupServices(WebApplicationContext context) {
        // Every auto-backup file entry, including the grid listing, needs CONTROLLER_ADMIN.
        AutoBackupService service = (AutoBackupService) context.getBean("autoBackupService");
        PermissionTable.register("restoreAutoBackupFile", service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        PermissionTable.register("exportAutoBackupFile",  service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        PermissionTable.register("deleteAutoBackupFile",   service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        PermissionTable.register("getGridAutoBackupFiles", service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
    }

    // ================================================================
    // FacebookAuthService
    // ================================================================
    private void registerFacebookServices(WebApplicationContext context) {
        // The Facebook Wi-Fi getter and setter both need ADMIN.
        FacebookAuthService service = (FacebookAuthService) context.getBean("facebookService");
        PermissionTable.register("getFacebookWiFiConfig", service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("facebookWiFiConfig",    service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
    }

    // ================================================================
    // CloudUserService
    // ================================================================
    private void registerCloudUserServices(WebApplicationContext context) {
        // The three "Anon" entries are ANONYMOUS. Their non-Anon counterparts need
        // CONTROLLER_ADMIN. getCloudUserInfo carries no user level.
        CloudUserService service = (CloudUserService) context.getBean("cloudUserService");
        PermissionTable.register("bindDeviceOwnerAnon",    service, AccessLevel.ANONYMOUS);
        PermissionTable.register("unbindDeviceOwnerAnon",  service, AccessLevel.ANONYMOUS);
        PermissionTable.register("getBindingStatusAnon",   service, AccessLevel.ANONYMOUS);
        PermissionTable.register("bindDeviceOwner",        service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        PermissionTable.register("unbindDeviceOwner",      service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        PermissionTable.register("addCloudUser",           service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        PermissionTable.register("deleteCloudUser",        service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        PermissionTable.register("getGridCloudUsers",      service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        PermissionTable.register("getBindingStatus",       service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        PermissionTable.register("modifyCloudUser",        service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        PermissionTable.register("getCloudUserInfo",       service, AccessLevel.CONTROLLER);
    }

    // ================================================================
    // CloudDeviceService
    // ================================================================
    private void registerCloudDeviceServices(WebApplicationContext context) {
        // The "Anon" entries, getControllerType and checkLocalWebAccessible are ANONYMOUS. The
        // same cloud-access operations without the suffix need CONTROLLER_ADMIN.
        CloudDeviceService service = (CloudDeviceService) context.getBean("cloudDeviceService");
        PermissionTable.register("changeCloudAccessEnableAnon",  service, AccessLevel.ANONYMOUS);
        PermissionTable.register("checkCloudAccessEnableAnon",   service, AccessLevel.ANONYMOUS);
        PermissionTable.register("getControllerInfo",            service, AccessLevel.CONTROLLER);
        PermissionTable.register("changeCloudAccessEnable",      service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        PermissionTable.register("checkCloudAccessEnable",       service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        PermissionTable.register("getControllerType",            service, AccessLevel.ANONYMOUS);
        PermissionTable.register("checkLocalWebAccessible",      service, AccessLevel.ANONYMOUS);
        PermissionTable.register("getOnlineStatus",              service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        PermissionTable.register("setControllerName",            service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
    }

    // ================================================================
    // CloudKeyService
    // ================================================================
    private void registerCloudKeyServices(WebApplicationContext context) {
        // getDefaultCloudKeyConfig is the only ANONYMOUS entry here. Reboot, power off, factory
        // reset and firmware actions need CONTROLLER_ADMIN. The time zone and reset-button setters
        // need only ADMIN.
        CloudKeyService service = (CloudKeyService) context.getBean("cloudKeyService");
        PermissionTable.register("getDefaultCloudKeyConfig",     service, AccessLevel.ANONYMOUS);
        PermissionTable.register("getCloudKeyStatus",            service, AccessLevel.CONTROLLER);
        PermissionTable.register("getCloudKeyConfig",            service, AccessLevel.CONTROLLER);
        PermissionTable.register("setCloudKeyBasicConfig",       service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        PermissionTable.register("setCloudKeyNetworkConfig",     service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        PermissionTable.register("getCloudKeyFirmware",          service, AccessLevel.CONTROLLER);
        PermissionTable.register("getCloudKeyRebootTime",        service, AccessLevel.CONTROLLER);
        PermissionTable.register("cloudKeyReboot",               service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        PermissionTable.register("cloudKeyPowerOff",             service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        PermissionTable.register("getCloudKeyResetTime",         service, AccessLevel.CONTROLLER);
        PermissionTable.register("cloudKeyFactoryReset",         service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        // This read is registered with CONTROLLER_ADMIN, unlike the neighbouring reboot and reset
        // time reads, which carry no user level.
        PermissionTable.register("getCloudKeyUpgradeTime",       service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        PermissionTable.register("cloudKeyUpgrade",              service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        PermissionTable.register("onlineCheckCKLastFw",          service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        PermissionTable.register("downloadCKFw",                 service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        PermissionTable.register("getCKFwDownloadProgress",      service, AccessLevel.CONTROLLER);
        PermissionTable.register("cancelDownloadCKFw",           service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        PermissionTable.register("getCKUpgradeStatus",           service, AccessLevel.CONTROLLER);
        PermissionTable.register("downloadAndUpgradeCK",         service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        PermissionTable.register("checkCKCloudFw",               service, AccessLevel.CONTROLLER, UserAccessLevel.CONTROLLER_ADMIN);
        PermissionTable.register("getCloudKeyTimeZone",          service, AccessLevel.CONTROLLER);
        PermissionTable.register("setCloudKeyTimeZone",          service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("getResetButtonStatus",         service, AccessLevel.CONTROLLER);
        PermissionTable.register("setResetButtonStatus",         service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
    }

    // ================================================================
    // MeshTopologyService
    // ================================================================
    private void registerMeshServices(WebApplicationContext context) {
        // The bean name "statMeshService" is used for MeshTopologyService. The method string
        // "getMeshStastic" is spelled as shown and must match the service method exactly.
        // isValidParentAp needs ADMIN even though it is a check.
        MeshTopologyService service = (MeshTopologyService) context.getBean("statMeshService");
        PermissionTable.register("getMeshStastic",            service, AccessLevel.CONTROLLER);
        PermissionTable.register("getCandidateParents",       service, AccessLevel.CONTROLLER);
        PermissionTable.register("getChildAps",               service, AccessLevel.CONTROLLER);
        PermissionTable.register("changeParentAp",            service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("isValidParentAp",           service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("refreshCandidateParents",   service, AccessLevel.CONTROLLER, UserAccessLevel.ADMIN);
        PermissionTable.register("getApUplink",               service, AccessLevel.CONTROLLER);
        PermissionTable.register("getApDownlink",             service, AccessLevel.CONTROLLER);
    }

    // ================================================================
    // ModuleNegotiateService
    // ================================================================
    private void registerModuleNegotiateServices(WebApplicationContext context) {
        // All module negotiation entries are reads with no user level.
        ModuleNegotiateService service = (ModuleNegotiateService) context.getBean("moduleNegotiateService");
        PermissionTable.register("getUIModules",                  service, AccessLevel.CONTROLLER);
        PermissionTable.register("getControllerComponentsInApp",  service, AccessLevel.CONTROLLER);
        PermissionTable.register("getAPComponentsInApp",          service, AccessLevel.CONTROLLER);
    }
}
