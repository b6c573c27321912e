/*
 * Manages controller sites: it creates them with a generated key and a default configuration,
 * renames them, switches the current user's or hotspot operator's site, deletes a site with all
 * its per-site configuration and statistics, and moves an AP between sites. Many of the services
 * it calls take no site argument and act on the site SiteHolder holds for the current thread, so
 * initSiteBasicConfig, deleteConfigBySite, deleteStatsBySite and adjustRadioConfig set the thread
 * site before calling them. The methods taking a ControlType and a JSONObject read its "params"
 * object, check it, and wrap the result of the matching core method in an OperationResponse. A
 * site's siteName is the key used by privileges, users and APs, while name is only its display
 * name.
 */
package com.elranex.eap.monitor.site.service.impl;

import com.elranex.eap.builder.SettingObjectCoverter;
import com.elranex.eap.concurrent.mongo.MongodbWriteLockHolder;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.account.User;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.Location;
import com.elranex.eap.domain.eap.bean.Radio;
import com.elranex.eap.domain.eap.bean.SsidOverride;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.AccessSubnetGroup;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.globalsetting.WlanGroup;
import com.elranex.eap.domain.hotspot.Operator;
import com.elranex.eap.domain.message.ForgetType;
import com.elranex.eap.domain.meta.Data;
import com.elranex.eap.domain.site.Privilege;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.monitor.event.PublishEvent;
import com.elranex.eap.monitor.globalsetting.repo.SubnetRepository;
import com.elranex.eap.monitor.globalsetting.repo.WlanGroupRepository;
import com.elranex.eap.monitor.globalsetting.repo.impl.BandSteeringRepository;
import com.elranex.eap.monitor.globalsetting.service.AccessControlServiceI;
import com.elranex.eap.monitor.globalsetting.service.FreeAuthenticationServiceI;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingServiceI;
import com.elranex.eap.monitor.globalsetting.service.ProfileServiceI;
import com.elranex.eap.monitor.globalsetting.service.RegionServiceI;
import com.elranex.eap.monitor.globalsetting.service.SsidSettingServiceI;
import com.elranex.eap.monitor.globalsetting.service.StationMacListServiceI;
import com.elranex.eap.monitor.globalsetting.service.WlanGroupServiceI;
import com.elranex.eap.monitor.hotspot.repo.OperatorRepository;
import com.elranex.eap.monitor.hotspot.security.HotspotSessionManager;
import com.elranex.eap.monitor.monitor.cache.CacheTask;
import com.elranex.eap.monitor.monitor.service.AlertServiceI;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.monitor.service.ClientHistoryServiceI;
import com.elranex.eap.monitor.monitor.service.ClientServiceI;
import com.elranex.eap.monitor.monitor.service.MapServiceI;
import com.elranex.eap.monitor.monitor.service.StatServiceI;
import com.elranex.eap.monitor.portal.service.GuestServiceI;
import com.elranex.eap.monitor.record.service.impl.VersionService;
import com.elranex.eap.monitor.site.service.SiteServiceI;
import com.elranex.eap.monitor.task.service.ScheduleServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.user.repo.UserRepository;
import com.elranex.eap.user.service.PrivilegeServiceI;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.site.SiteUtil;
import com.elranex.eap.util.validator.Validator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component("siteService")
public class SiteService extends AbstractFilterService<Site> implements SiteServiceI,
        com.elranex.eap.monitor.site.service.SiteService {

    @Autowired
    private SiteRepository siteRepo;
    @Autowired
    private PrivilegeServiceI privilegeService;
    @Autowired
    private UserRepository userRepo;
    @Autowired
    private GlobalSettingServiceI globalSettingService;
    @Autowired
    private RegionServiceI regionService;
    @Autowired
    private ApServiceI apService;
    @Autowired
    private VersionService versionService;
    @Autowired
    private WlanGroupServiceI wlanGroupService;
    @Autowired
    private OperatorRepository operatorRepository;
    @Autowired
    private SsidSettingServiceI ssidSettingService;
    @Autowired
    private ClientServiceI clientService;
    @Autowired
    private AccessControlServiceI accessControlService;
    @Autowired
    private ProfileServiceI profileService;
    @Autowired
    private StationMacListServiceI stationMacListService;
    @Autowired
    private FreeAuthenticationServiceI freeAuthenticationService;
    @Autowired
    private StatServiceI statService;
    @Autowired
    private ClientHistoryServiceI chService;
    @Autowired
    private AlertServiceI alertService;
    @Autowired
    private ScheduleServiceI scheduleService;
    @Autowired
    private SubnetRepository subnetRepo;
    @Autowired
    private GuestServiceI guestService;
    @Autowired
    private MapServiceI mapService;
    @Autowired
    private WlanGroupRepository wlanGroupRepo;
    @Autowired
    private BandSteeringRepository bandSteeringRepository;
    /**
     * Request injected into this component, read only for the current session id when binding a
     * switched site and when flagging a hotspot refresh.
     */
    @Autowired
    private HttpServletRequest request;

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public List<Site> getSites() {
        // Sorted by id ascending, the same default order getGridSites falls back to when no sort
        // column is given.
        return CollectionUtil.toList(siteRepo.findAll(new Sort(Sort.Direction.ASC, "id")));
    }

    @Override
    public List<Site> getUserSites(String userName) {
        if (null == userName) {
            return null;
        }

        // One lookup per privilege, so the result keeps the privilege order and has as many
        // entries as the user has privileges.
        List<Privilege> privileges = privilegeService.getUserPrivileges(userName);
        List<Site> sites = new ArrayList<>();
        for (Privilege p : privileges) {
            sites.add(siteRepo.findBySiteName(p.getSiteName()));
        }
        return sites;
    }

    @Override
    public OperationResult addSite(Site addSite) {
        if (addSite == null ||
                StringUtil.isNull(addSite.getName())) {
            return ConstVar.PARAM_ERROR_OR;
        }

        // Only one system default site may exist, and it always gets the fixed key and display
        // name "Default". Every other site gets a freshly generated key, regenerated until no
        // stored site uses it.
        if (!addSite.isSystemDefault()) {
            String siteName = SiteUtil.generateSiteName();
            while (siteNameAlreadyExist(siteName)) {
                siteName = SiteUtil.generateSiteName();
            }
            addSite.setSiteName(siteName);
        } else {
            Site defaultSite = siteRepo.findBySystemDefault(true);
            if (defaultSite != null) {
                return ConstVar.PARAM_ERROR_OR;
            }
            addSite.setName("Default");
            addSite.setSiteName("Default");
        }

        Site dbSite = siteRepo.save(addSite);
        if (dbSite == null) {
            return ConstVar.DB_ERROR_OR;
        }

        // Administrators are given the site right after it is stored, before any configuration
        // exists for it.
        privilegeService.assignSiteToAdministrators(dbSite.getSiteName());

        if (!dbSite.isSystemDefault()) {
            // The system default site is stored without the basic configuration that
            // initSiteBasicConfig creates, such as the default WLAN groups.
            initSiteBasicConfig(dbSite.getSiteName());
        }

        // On success the value is the new site's key, not its display name, so callers can switch
        // to or address the site right away.
        return new OperationResult(true, null, dbSite.getSiteName());
    }

    @Override
    public OperationResult setSiteName(String siteName, String newName) {
        if (StringUtil.isNull(siteName) ||
                StringUtil.isNull(newName)) {
            return ConstVar.PARAM_ERROR_OR;
        }

        // Only the display name changes, so the key and every record that refers to the site stay
        // valid.
        Site dbSite = siteRepo.findBySiteName(siteName);
        if (dbSite == null) {
            return new OperationResult(false, "Site to edit is not exist.");
        }
        dbSite.setName(newName);

        siteRepo.save(dbSite);

        return ConstVar.SUCCESS_OR;
    }

    @Override
    public OperationResult switchSite(String id, String updateSite) {
        // The old site is read only to require that a site is already bound to this thread.
        // Without one the switch is refused before the user is looked up.
        String oldSite = SiteHolder.getThreadSite();
        if (oldSite == null) {
            logger.debug("fail to get old site info while switch site.");
            return ConstVar.PARAM_ERROR_OR;
        }

        User dbUser = userRepo.findByName(id);
        if (dbUser == null) {
            return ConstVar.PARAM_ERROR_OR;
        }
        // check site privilege
        if(privilegeService.getUserSitePrivilege(id, updateSite) == null) {
            return ConstVar.PARAM_ERROR_OR;
        }
        dbUser.setLastSite(updateSite);

        // The user's last site is saved first and the session is rebound afterwards. The stored
        // choice outlives this session, while the binding affects this session's later requests.
        userRepo.save(dbUser);
        SiteHolder.bindSessionSite(request.getSession().getId(), updateSite);

        return new OperationResult(true, null, updateSite);
    }

    /**
     *
     * for Hotspot
     */
    @Override
    public OperationResult switchSiteHs(String id, String updateSite) {
        String oldSite = SiteHolder.getThreadSite();
        if (oldSite == null) {
            logger.debug("fail to get old site info while switch site.");
            return ConstVar.PARAM_ERROR_OR;
        }

        // Same steps as switchSite, but the account is looked up and saved as a hotspot Operator
        // rather than a User.
        Operator operator = operatorRepository.findByName(id);
        if (operator == null) {
            return ConstVar.PARAM_ERROR_OR;
        }
        // check site privilege
        if(privilegeService.getUserSitePrivilege(id, updateSite) == null) {
            return ConstVar.PARAM_ERROR_OR;
        }
        operator.setLastSite(updateSite);
        operatorRepository.save(operator);
        SiteHolder.bindSessionSite(request.getSession().getId(), updateSite);

        return new OperationResult(true, null, updateSite);
    }

    @Override
    public OperationResult deleteSite(String userName, String delSite) {
        if (StringUtil.isNull(delSite)) {
            return ConstVar.PARAM_ERROR_OR;
        }

        Site site = siteRepo.findBySiteName(delSite);
        if (site == null) {
            return new OperationResult(false, "Site to delete is not exist.");
        }

        // The site record and its privileges are removed first. Only then are users moved off it
        // and its data deleted, so the other lookups no longer see the site.
        siteRepo.delete(site);
        privilegeService.unassignSitePrivileges(delSite);

        // If the requesting user was on the deleted site, they go back to the system default site.
        // That goes through switchSite, which also rebinds this session and needs a privilege on
        // the default site.
        if (delSite.equals(userRepo.findByName(userName).getLastSite())) {
            switchSite(userName, siteRepo.findBySystemDefault(true).getSiteName());
        }

        // Any other user whose last site was the deleted one is moved to another of their sites,
        // or to none.
        switchSites(delSite);

        deleteSiteConfigAndStats(delSite);

        return ConstVar.SUCCESS_OR;
    }

    @Override
    public OperationResult deleteAllSites() {
        siteRepo.deleteAll();
        return ConstVar.SUCCESS_OR;
    }

    @Override
    public OperationResult addSites(List<Site> sites) {
        // Always returns null, with no list processing.
        return null;
    }

    @Override
    public Site getSiteBySiteName(String siteName) {
        return siteRepo.findBySiteName(siteName);
    }

    @Override
    public OperationResult moveSite(String apMac, String moveSite) {
        // Moving to the site the thread already holds returns success at once, without checking
        // that the AP exists.
        if (moveSite.equals(SiteHolder.getThreadSite())) {
            return ConstVar.SUCCESS_OR;
        }
        if (siteRepo.findBySiteName(moveSite) == null) {
            return new OperationResult(false, "Site to move to is not exist.");
        }

        // The lock is per AP MAC address, so moves of different APs don't block each other.
        // Everything from reading the AP to refreshing it runs under this lock.
        Object lock = MongodbWriteLockHolder.getLock(apMac);

        synchronized (lock) {
            Ap moveAp = apService.getApDetail(apMac);
            if (moveAp == null) {
                return new OperationResult(false, "AP to move is not exist.");
            }

            // The AP is dropped from the cache and from its site binding before it is changed, so
            // neither keeps pointing it at the old site.
            CacheTask.cacheStore.deleteAp(apMac);
            SiteHolder.unbindApSite(apMac);

            moveAp.setSite(moveSite);
            // Map placement belongs to the old site, so the AP gets a fresh location with zero
            // coordinates.
            moveAp.setLocation(new Location(false, false, null, 0.0, 0.0));
            // Radio 0 is the 2.4 GHz side and radio 1 the 5 GHz side. Both rely on the default
            // WLAN groups that initSiteBasicConfig creates for each non-default site.
            WlanGroup wg = wlanGroupRepo.findBySiteAndRadioIdAndIsDefault(moveSite, 0, true);
            logger.debug("default wg 2g in new site : " + wg);
            moveAp.setWlanGroupId2G(wg.getWlanId());
            moveAp.setWlan2g(wg.getName());
            List<Ssid> newSiteSsids = ssidSettingService.getSsidsByRadioIdAndWlanId(0, wg.getWlanId());
            // SSID overrides are rebuilt from the new site's default-group SSIDs, since the old
            // overrides referred to the old site's SSIDs.
            moveAp.setSsidOverrides(generateSsidOverride(newSiteSsids));

            wg = wlanGroupRepo.findBySiteAndRadioIdAndIsDefault(moveSite, 1, true);
            logger.debug("default wg 5g in new site : " + wg);
            moveAp.setWlanGroupId5G(wg.getWlanId());
            moveAp.setWlan5g(wg.getName());
            newSiteSsids = ssidSettingService.getSsidsByRadioIdAndWlanId(1, wg.getWlanId());
            moveAp.setSsidOverrides5g(generateSsidOverride(newSiteSsids));

            SettingObjectCoverter.resetApClients(moveAp);
            // Runs after the new WLAN groups are set, because the checks it makes read the AP's
            // new group ids under the new site.
            adjustRadioConfig(moveAp);

            apService.refreshAp(moveAp);

            // The version refresh comes last, after the AP record has been rewritten for its new
            // site.
            versionService.refreshVersion(apMac);
        }

        // The forget event and the stats deletion run outside the lock. The stats are removed
        // under the thread's site, which is the site the AP left, because adjustRadioConfig
        // restores the thread site it changed.
        PublishEvent.publishEvent(EventType.EVENT_FORGET, ForgetType.class, ForgetType.FORGET_NO_RESET, apMac);
        apService.deleteApStats(apMac, SiteHolder.getThreadSite());

        return ConstVar.SUCCESS_OR;
    }

    /**
     * Every overload fills the missing sort or filter arguments with null and ends in the
     * four-argument form, which queries the repository.
     */
    public List<Site> getList(QueryPage queryPage) {
        return getList(queryPage, null);
    }

    public List<Site> getList(QueryPage queryPage, QuerySort querySort) {
        return getList(queryPage, querySort, null, null);
    }

    public List<Site> getList(QueryPage queryPage, List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        return getList(queryPage, null, filters, searchFilters);
    }

    public List<Site> getList(QueryPage queryPage, QuerySort querySort, List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        return siteRepo.getByFilters(queryPage, querySort, filters, searchFilters);
    }

    public long count(List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        return siteRepo.countByFilters(filters, searchFilters);
    }

    // private
    @Override
    public boolean siteNameAlreadyExist(String siteName) {
        // Public and declared as an override even though marked private here. addSite uses it to
        // reject generated keys that are already taken.
        return siteRepo.findBySiteName(siteName) != null;
    }

    private OperationResult initSiteBasicConfig(String site) {
        // The init and save calls below receive no site, so the thread site set here decides which
        // site they configure.
        SiteHolder.setThreadSite(site);

        // get init default config data
        String eapHome = System.getProperty("eap.home");
        // The default data comes from json/InitData.json under the directory in the "eap.home"
        // system property.
        String jsonFileName = eapHome + File.separator + "json" + File.separator + "InitData.json";
        File jsonFile = new File(jsonFileName);
        Data data = JsonUtils.readFile(jsonFile, Data.class);

        globalSettingService.initGlobalEnable(data.getGlobalEnable());
        globalSettingService.initLogSetting(data.getLogSetting());
        globalSettingService.initQosSetting(data.getQosSetting());
        globalSettingService.initWireless(data.getWireless());
        globalSettingService.initBandSteering();
        globalSettingService.initSsh(data.getSshSetting());
        globalSettingService.initManagementVlan(data.getManagementVlanSetting());
        // The site-key generator is reused to produce this site's user-account password instead of
        // the value read from the file.
        String randomPassword = SiteUtil.generateSiteName();
        data.getUserAccountSetting().setPassword(randomPassword);
        globalSettingService.initUserAccountSetting(data.getUserAccountSetting());

        // Each site gets two default WLAN groups holding up to 8 SSIDs: one for radio 0 and one
        // for radio 1. moveSite looks these up by site, radio id and default flag.
        WlanGroup defaultWg = new WlanGroup();
        defaultWg.setIsDefault(true);
        defaultWg.setMaxSsids(8);
        defaultWg.setName("Default");
        defaultWg.setRadioId(0);
        wlanGroupService.saveWlanGroup(defaultWg);

        defaultWg.setRadioId(1);
        // The same object is saved twice, so the first save's ids are cleared to keep the second
        // save from reusing the radio-0 group's identifiers.
        defaultWg.setWlanId(null);
        defaultWg.setId(null);
        wlanGroupService.saveWlanGroup(defaultWg);

        // Unlike the calls above, the default subnet group is given its site explicitly before
        // saving.
        AccessSubnetGroup subnetGroup = new AccessSubnetGroup("Default", "block", true);
        subnetGroup.setSite(site);
        subnetRepo.save(subnetGroup);

        return ConstVar.SUCCESS_OR;
    }

    private void deleteSiteConfigAndStats(String delSite) {
        // Adopted APs are forgotten one by one before the site's configuration and statistics are
        // cleared.
        List<Ap> siteAps = apService.getSiteAdoptedAps(delSite);
        if (!CollectionUtils.isEmpty(siteAps)) {
            for (Ap ap : siteAps) {
                apService.forgetAp(ap.getId());
            }
        }

        // clear the t_xx config data in this site
        deleteConfigBySite(delSite);

        // clear the t_xx stats data in this site
        deleteStatsBySite(delSite);
    }

    @Override
    public OperationResult deleteConfigBySite(String delSite) {
        // The thread site is set so that every deleteBySite call, none of which takes a site,
        // clears this site. The privilege call is the only one given the site by argument.
        SiteHolder.setThreadSite(delSite);

        globalSettingService.deleteBySite();
        privilegeService.deleteSitePrivilege(delSite);
        wlanGroupService.deleteBySite();
        regionService.deleteBySite();
        ssidSettingService.deleteBySite();
        accessControlService.deleteBySite();
        profileService.deleteBySite();
        stationMacListService.deleteBySite();
        freeAuthenticationService.deleteBySite();
        scheduleService.deleteBySite();
        guestService.deleteBySite();

        return ConstVar.SUCCESS_OR;
    }

    @Override
    public OperationResult deleteStatsBySite(String delSite) {
        // Also switches the thread site, for the same reason as deleteConfigBySite. After return
        // the thread stays on the deleted site.
        SiteHolder.setThreadSite(delSite);

        statService.deleteBySite();
        clientService.deleteBySite();
        chService.deleteBySite();
        alertService.deleteBySite();
        mapService.deleteBySite();

        return ConstVar.SUCCESS_OR;
    }

    private void switchSites(String oldSite) {
        // Each affected user gets the site of their first remaining privilege. A user with
        // privileges on sites A and B gets A, and a user with none gets null.
        List<User> users = userRepo.findByLastSite(oldSite);
        if (!CollectionUtils.isEmpty(users)) {
            for (User user : users) {
                List<Privilege> userPrivileges = privilegeService.getUserPrivileges(user.getName());
                if (CollectionUtils.isEmpty(userPrivileges)) {
                    user.setLastSite(null);
                } else {
                    user.setLastSite(userPrivileges.get(0).getSiteName());
                }
                userRepo.save(user);
            }
        }
    }

    /**
     * Builds one disabled override per SSID, indexed by the SSID's numeric id, with empty SSID and
     * PSK and VLAN off. Two SSIDs give two overrides. A null or empty list gives null, not an
     * empty list.
     */
    private List<SsidOverride> generateSsidOverride(List<Ssid> ssids) {
        if (CollectionUtils.isEmpty(ssids)) {
            return null;
        }

        List<SsidOverride> soList = new ArrayList<>();
        for (Ssid ssid : ssids) {
            SsidOverride so = new SsidOverride();
            so.setIndex(ssid.getIdInt());
            so.setEnable(false);
            so.setGlobalSsid(ssid.getName());
            so.setRadioId(ssid.getRadioId());
            so.setSsid("");
            so.setPsk("");
            so.setVlanEnable(false);
            so.setVlanId(0);

            soList.add(so);
        }

        return soList;
    }

    // downgrade the radio mode when TKIP, WEP or disabled WMM is configured in the ap's site
    private void adjustRadioConfig(Ap ap) {
        // The thread site is switched to the AP's site because the TKIP, WEP and WMM checks take
        // no site. It is put back at the end so callers such as moveSite keep their own site.
        String oldSite = SiteHolder.getThreadSite();
        SiteHolder.setThreadSite(ap.getSite());

        Radio radio = ap.getRadio();
        if (radio != null) {
            // On 2.4 GHz only mode "2" is changed, to "4", when any SSID in the AP's 2.4 GHz group
            // uses TKIP or WEP or when WMM is off for radio 0.
            if (radio.getRadioMode().equals("2")) {
                if (ssidSettingService.isTkipConfigured(0, ap.getWlanGroupId2G())
                        || ssidSettingService.isWepConfigured(0, ap.getWlanGroupId2G())
                        || globalSettingService.isQoSWmmDisabled(0)) {
                    radio.setRadioMode("4");
                }
            }
        }

        radio = ap.getRadio5g();
        if (radio != null) {
            // The 5 GHz rule depends on the model. For models supportAC accepts, mode "8" or "9"
            // becomes "10". For other models, mode "2" becomes "7". The conditions are the same as
            // for 2.4 GHz but on radio 1.
            if (ConstVar.supportAC(ap.getDeviceMisc(), ap.getModel())) {
                if (radio.getRadioMode().equals("8") || radio.getRadioMode().equals("9")) {
                    if (ssidSettingService.isTkipConfigured(1, ap.getWlanGroupId5G())
                            || ssidSettingService.isWepConfigured(1, ap.getWlanGroupId5G())
                            || globalSettingService.isQoSWmmDisabled(1)) {
                        radio.setRadioMode("10");
                    }
                }
            } else {
                if (radio.getRadioMode().equals("2")) {
                    if (ssidSettingService.isTkipConfigured(1, ap.getWlanGroupId5G())
                            || ssidSettingService.isWepConfigured(1, ap.getWlanGroupId5G())
                            || globalSettingService.isQoSWmmDisabled(1)) {
                        radio.setRadioMode("7");
                    }
                }
            }
        }

        SiteHolder.setThreadSite(oldSite);
    }

    /**
     * The sites' grid of the multi-control API ({method, params}), as the site page's grid.
     */
    public OperationResponse getGridSites(ControlType controlType, JSONObject request) {
        JSONObject params = request.optJSONObject("params");
        if (params == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        QueryData queryData = (QueryData) JSONObject.toBean(params, QueryData.class);
        // Without a sort column, the grid sorts by id ascending. The total row count and the page
        // data both come from the same grid query.
        if (StringUtil.isNull(queryData.getSortName())) {
            queryData.setSortName("id");
            queryData.setSortOrder("asc");
        }
        Grid<Site> grid = new Grid<Site>(queryData);
        grid.setTotalRows(count(grid));
        grid.setData(getList(grid));
        return new OperationResponse(ResErrorCode.SUCCESS, grid);
    }

    /**
     * A new site named by params.name (1-32 characters) through the multi-control API.
     */
    public OperationResponse addSite(ControlType controlType, JSONObject request) {
        JSONObject params = request.optJSONObject("params");
        if (params == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        // The display name must be 1 to 32 characters. The core addSite then generates the site's
        // key.
        if (!Validator.validatorStr(params.optString("name"), 1, 32)) {
            return new OperationResponse(ResErrorCode.INVALID_SITE_NAME);
        }
        return new OperationResponse(addSite(new Site(params.optString("name"), false)));
    }

    /**
     * Web call (params: "siteName", the site's key, and its new "name", 1-32 characters).
     */
    public OperationResponse modifySite(ControlType controlType, JSONObject jsonObj) {
        JSONObject params = jsonObj.optJSONObject("params");
        if (params == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        if (!Validator.validatorStr(params.optString("name"), 1, 32)) {
            return new OperationResponse(ResErrorCode.INVALID_SITE_NAME);
        }
        // The site key is not checked here, because setSiteName rejects a null or empty key and
        // reports a site that doesn't exist.
        return new OperationResponse(setSiteName(params.optString("siteName"), params.optString("name")));
    }

    /**
     * Web call (params: "userName", "siteName"): deletes the site; the default site stays.
     */
    public OperationResponse deleteSite(ControlType controlType, JSONObject jsonObj) {
        JSONObject params = jsonObj.optJSONObject("params");
        if (params == null || StringUtil.isNull(params.optString("userName"))) {
            return CommonResponses.INVALID_PARAMS;
        }
        Site site = getSiteBySiteName(params.optString("siteName"));
        // The system default site cannot be deleted. An unknown siteName is passed on, and
        // deleteSite reports that the site doesn't exist.
        if (site != null && site.isSystemDefault()) {
            return CommonResponses.INVALID_PARAMS;
        }
        return new OperationResponse(deleteSite(params.optString("userName"), params.optString("siteName")));
    }

    /**
     * Web call (params: "siteName"): the logged-in user's session and last site become this site.
     */
    public OperationResponse switchSite(ControlType controlType, JSONObject jsonObj) {
        JSONObject params = jsonObj.optJSONObject("params");
        if (params == null || StringUtil.isNull(params.optString("siteName"))) {
            return CommonResponses.INVALID_PARAMS;
        }
        // The switching user is the logged-in principal, not a value from params.
        OperationResult result = switchSite((String) SecurityUtils.getSubject().getPrincipal(),
                params.optString("siteName"));
        if (!result.isSuccess()) {
            return new OperationResponse(result);
        }
        // Only this user variant flags the session for a hotspot refresh. switchSiteHs does not.
        HotspotSessionManager.setNeedRefresh(request.getSession().getId(), true);
        return new OperationResponse(ResErrorCode.SUCCESS, Collections.singletonMap("siteName", result.getValue()));
    }

    /**
     * Web call (params: "userName"): the logged-in user's sites, those of userName selected.
     */
    public OperationResponse getConfigurableSites(ControlType controlType, JSONObject jsonObj) {
        JSONObject params = jsonObj.optJSONObject("params");
        if (params == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        // The sites listed are the logged-in user's, while the selection comes from
        // params.userName. If the logged-in user has A, B and C and userName has only B, all three
        // are returned with only B selected.
        List<Site> sites = getUserSites((String) SecurityUtils.getSubject().getPrincipal());
        List<Privilege> privileges = privilegeService.getUserPrivileges(params.optString("userName"));
        if (!CollectionUtils.isEmpty(sites) && !CollectionUtils.isEmpty(privileges)) {
            for (Site site : sites) {
                for (Privilege privilege : privileges) {
                    if (site.getSiteName().equals(privilege.getSiteName())) {
                        site.setSelected(true);
                    }
                }
            }
        }
        return new OperationResponse(ResErrorCode.SUCCESS, Collections.singletonMap("data", sites));
    }

    /**
     * Web call (params: "apMac", "siteName"): moves the AP to the site.
     */
    public OperationResponse moveSite(ControlType controlType, JSONObject jsonObj) {
        JSONObject params = jsonObj.optJSONObject("params");
        if (params == null || StringUtil.isNull(params.optString("apMac"))
                || StringUtil.isNull(params.optString("siteName"))) {
            return CommonResponses.INVALID_PARAMS;
        }
        return new OperationResponse(moveSite(params.optString("apMac"), params.optString("siteName")));
    }

    /**
     * Web call: whether 100 sites, the most there may be, are stored.
     */
    public OperationResponse checkSiteOverLimit(ControlType controlType, JSONObject jsonObj) {
        return new OperationResponse(ResErrorCode.SUCCESS, Collections.singletonMap("data", siteRepo.count() >= 100L));
    }

    /**
     * Hotspot call (params: "siteName"): the logged-in operator's session and last site become
     * this site.
     */
    public OperationResponse switchSiteHs(ControlType controlType, JSONObject jsonObj) {
        JSONObject params = jsonObj.optJSONObject("params");
        if (params == null || StringUtil.isNull(params.optString("siteName"))) {
            return CommonResponses.INVALID_PARAMS;
        }
        OperationResult result = switchSiteHs((String) SecurityUtils.getSubject().getPrincipal(),
                params.optString("siteName"));
        if (!result.isSuccess()) {
            return new OperationResponse(result);
        }
        return new OperationResponse(ResErrorCode.SUCCESS, Collections.singletonMap("siteName", result.getValue()));
    }

    /**
     * Hotspot call: the site of the current session.
     */
    public OperationResponse getCurrentSite(ControlType controlType, JSONObject jsonObj) {
        return new OperationResponse(ResErrorCode.SUCCESS, getSiteBySiteName(SiteHolder.getThreadSite()));
    }

    /**
     * Hotspot call: the logged-in operator's sites, the last visited one marked.
     */
    public OperationResponse getOperatorSites(ControlType controlType, JSONObject jsonObj) {
        String operName = (String) SecurityUtils.getSubject().getPrincipal();
        List<Privilege> privileges = privilegeService.getUserPrivileges(operName);
        // An operator without privileges gets NO_SITE_PRIVILEGE before their operator record is
        // checked.
        if (CollectionUtils.isEmpty(privileges)) {
            return new OperationResponse(ResErrorCode.NO_SITE_PRIVILEGE);
        }
        Operator operator = operatorRepository.findByName(operName);
        if (operator == null) {
            return new OperationResponse(ResErrorCode.SUCCESS, "Current user is not operator.", null);
        }
        List<Site> sites = new ArrayList<Site>();
        for (Privilege privilege : privileges) {
            Site site = getSiteBySiteName(privilege.getSiteName());
            // Only the site equal to the operator's stored last site is marked, so at most one
            // site is marked last visited.
            if (site.getSiteName().equals(operator.getLastSite())) {
                site.setLastVisited(true);
            }
            sites.add(site);
        }
        return new OperationResponse(ResErrorCode.SUCCESS, Collections.singletonMap("data", sites));
    }
}
