/*
 * Manages sites: creating them with default configuration, renaming them, deleting them, listing
 * them with live counts, switching a user's current site and moving an access point between sites.
 * Requests arrive as a ControlType plus a JSON body and are split into a local path, which uses
 * the Shiro principal and the HTTP session, and a cloud path, which resolves a cloud user from a
 * session id. Record changes run while holding LockRegistry.globalLock; deletion also holds the
 * per-site lock, always taken after the global one. Many calls depend on SiteHolder's thread site,
 * so several methods set it before calling the collaborator services. Bulk removal of a deleted
 * site's configuration and statistics runs later on a shared thread pool.
 */
package com.elranex.eap.monitor.site.service.impl;

import com.elranex.eap.apcache.ApCacheUpdater;
import com.elranex.eap.bootstrap.settings.DefaultSettingsHolder;
import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.constant.EapConstants;
import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.account.User;
import com.elranex.eap.domain.cloud.CloudUser;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.Location;
import com.elranex.eap.domain.global.OperationResult;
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
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.monitor.event.PublishEvent;
import com.elranex.eap.monitor.cloud.clouduser.util.CloudUserLogUtil;
import com.elranex.eap.monitor.cloud.clouduser.repo.CloudUserRepository;
import com.elranex.eap.monitor.cloud.clouduser.service.CloudUserService;
import com.elranex.eap.monitor.cloud.network.CloudHelper;
import com.elranex.eap.monitor.globalsetting.model.SiteInfoModel;
import com.elranex.eap.monitor.globalsetting.repo.WlanGroupRepository;
import com.elranex.eap.monitor.globalsetting.service.AccessControlServiceI;
import com.elranex.eap.monitor.globalsetting.service.FacebookServiceI;
import com.elranex.eap.monitor.globalsetting.service.FreeAuthenticationServiceI;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingServiceI;
import com.elranex.eap.monitor.globalsetting.service.IRegionService;
import com.elranex.eap.monitor.globalsetting.service.ISsidOverrideService;
import com.elranex.eap.monitor.globalsetting.service.ProfileServiceI;
import com.elranex.eap.monitor.globalsetting.service.SsidSettingServiceI;
import com.elranex.eap.monitor.globalsetting.service.StationMacListServiceI;
import com.elranex.eap.monitor.globalsetting.service.WlanGroupServiceI;
import com.elranex.eap.monitor.hotspot.repo.OperatorRepository;
import com.elranex.eap.monitor.hotspot.security.SessionFlags;
import com.elranex.eap.monitor.hotspot.service.LocalUserServiceI;
import com.elranex.eap.monitor.hotspot.service.OperatorServiceI;
import com.elranex.eap.monitor.hotspot.service.VoucherServiceI;
import com.elranex.eap.monitor.kickout.SiteDataCleaner;
import com.elranex.eap.monitor.mesh.service.StatMeshServiceI;
import com.elranex.eap.monitor.monitor.cache.ApCache;
import com.elranex.eap.monitor.monitor.cache.SiteStatsCache;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStats;
import com.elranex.eap.monitor.monitor.service.ApChannelServiceI;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.monitor.service.ClientHistoryServiceI;
import com.elranex.eap.monitor.monitor.service.ClientServiceI;
import com.elranex.eap.monitor.monitor.service.IOmadaLogService;
import com.elranex.eap.monitor.monitor.service.MapServiceI;
import com.elranex.eap.monitor.monitor.service.StatServiceI;
import com.elranex.eap.monitor.monitor.upgrade.UpgradeTasks;
import com.elranex.eap.monitor.portal.service.GuestServiceI;
import com.elranex.eap.monitor.portal.service.RadiusServiceI;
import com.elranex.eap.monitor.record.service.impl.VersionService;
import com.elranex.eap.monitor.roaming.service.IRoamingService;
import com.elranex.eap.monitor.site.service.SiteServiceI;
import com.elranex.eap.monitor.task.service.ScheduleServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.user.repo.UserRepository;
import com.elranex.eap.user.service.PrivilegeServiceI;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.site.SiteUtil;
import com.elranex.eap.util.validation.IpValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.shiro.SecurityUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.util.CollectionUtils;

@KeepClass
public class SiteService extends AbstractFilterService<Site> implements SiteServiceI {
    @Autowired
    private SiteRepository siteRepo;
    @Autowired
    private UserRepository userRepo;
    @Autowired
    private OperatorRepository operatorRepository;
    @Autowired
    private WlanGroupRepository wlanGroupRepo;

    /**
     * Injected request object, used only to read the current HTTP session id when a site is bound
     * to the session.
     */
    @Autowired
    private HttpServletRequest request;

    private PrivilegeServiceI privilegeService;

    private GlobalSettingServiceI globalSettingService;

    private IRegionService regionService;

    ApServiceI apService;

    private VersionService versionService;

    private WlanGroupServiceI wlanGroupService;

    private SsidSettingServiceI ssidSettingService;

    private ISsidOverrideService ssidOverrideService;

    private ClientServiceI clientService;

    private AccessControlServiceI accessControlService;

    private ProfileServiceI profileService;

    private StationMacListServiceI stationMacListService;

    private FreeAuthenticationServiceI freeAuthenticationService;

    private StatServiceI statService;

    private ClientHistoryServiceI chService;

    private ScheduleServiceI scheduleService;

    private GuestServiceI guestService;

    private MapServiceI mapService;

    private StatMeshServiceI statMeshService;

    private OperatorServiceI operatorService;

    private IRoamingService roamingService;

    private CloudUserService cloudUserService;

    @Autowired
    private CloudUserRepository cloudUserRepository;

    private IOmadaLogService omadaLogService;

    private RadiusServiceI radiusService;

    private ApChannelServiceI apChannelService;
    
    private FacebookServiceI facebookService;

    private LocalUserServiceI localUserService;

    private VoucherServiceI voucherService;

    /**
     * Static logger shared by every instance of this service.
     */
    static final Logger logger = LoggerFactory.getLogger(SiteService.class);

    public void setSiteRepo(SiteRepository siteRepo) {
        this.siteRepo = siteRepo;
    }

    public void setPrivilegeService(PrivilegeServiceI privilegeService) {
        this.privilegeService = privilegeService;
    }

    public void setUserRepo(UserRepository userRepo) {
        this.userRepo = userRepo;
    }

    public void setGlobalSettingService(GlobalSettingServiceI globalSettingService) {
        this.globalSettingService = globalSettingService;
    }

    public void setRegionService(IRegionService regionService) {
        this.regionService = regionService;
    }

    public void setApService(ApServiceI apService) {
        this.apService = apService;
    }

    public void setVersionService(VersionService versionService) {
        this.versionService = versionService;
    }

    public void setWlanGroupService(WlanGroupServiceI wlanGroupService) {
        this.wlanGroupService = wlanGroupService;
    }

    public void setOperatorRepository(OperatorRepository operatorRepository) {
        this.operatorRepository = operatorRepository;
    }

    public void setSsidSettingService(SsidSettingServiceI ssidSettingService) {
        this.ssidSettingService = ssidSettingService;
    }

    public void setSsidOverrideService(ISsidOverrideService ssidOverrideService) {
        this.ssidOverrideService = ssidOverrideService;
    }

    public void setClientService(ClientServiceI clientService) {
        this.clientService = clientService;
    }

    public void setAccessControlService(AccessControlServiceI accessControlService) {
        this.accessControlService = accessControlService;
    }

    public void setProfileService(ProfileServiceI profileService) {
        this.profileService = profileService;
    }

    public void setStationMacListService(StationMacListServiceI stationMacListService) {
        this.stationMacListService = stationMacListService;
    }

    public void setFreeAuthenticationService(FreeAuthenticationServiceI freeAuthenticationService) {
        this.freeAuthenticationService = freeAuthenticationService;
    }

    public void setStatService(StatServiceI statService) {
        this.statService = statService;
    }

    public void setChService(ClientHistoryServiceI chService) {
        this.chService = chService;
    }

    public void setScheduleService(ScheduleServiceI scheduleService) { this.scheduleService = scheduleService; }

    public void setGuestService(GuestServiceI guestService) {
        this.guestService = guestService;
    }

    public void setMapService(MapServiceI mapService) {
        this.mapService = mapService;
    }

    public void setWlanGroupRepo(WlanGroupRepository wlanGroupRepo) {
        this.wlanGroupRepo = wlanGroupRepo;
    }

    public void setStatMeshService(StatMeshServiceI statMeshService) {
        this.statMeshService = statMeshService;
    }

    public void setOperatorService(OperatorServiceI operatorService) {
        this.operatorService = operatorService;
    }

    public void setRoamingService(IRoamingService roamingService) {
        this.roamingService = roamingService;
    }

    public void setCloudUserService(CloudUserService cloudUserService) {
        this.cloudUserService = cloudUserService;
    }

    public void setCloudUserRepository(CloudUserRepository cloudUserRepository) {
        this.cloudUserRepository = cloudUserRepository;
    }

    public void setOmadaLogService(IOmadaLogService omadaLogService) {
        this.omadaLogService = omadaLogService;
    }

    public void setRadiusService(RadiusServiceI radiusService) {
        this.radiusService = radiusService;
    }

    public void setApChannelService(ApChannelServiceI apChannelService) {
        this.apChannelService = apChannelService;
    }

    public void setFacebookService(FacebookServiceI facebookService) {
        this.facebookService = facebookService;
    }

    public void setVoucherService(VoucherServiceI voucherService) {
        this.voucherService = voucherService;
    }

    public void setLocalUserService(LocalUserServiceI localUserService) {
        this.localUserService = localUserService;
    }

    /**
     * Returns every site record, sorted by id in ascending order through a Spring Data Sort, then
     * copied into a List with CollectionUtil.
     */
    @Override
    public List<Site> getSites() {
        return CollectionUtil.toList(siteRepo.findAll(new Sort(Sort.Direction.ASC, "id")));
    }

    /**
     * Collects the sites a user holds a privilege for. A privilege whose site no longer exists is
     * skipped, and the result is ordered with the system default site first and the rest by
     * display name.
     */
    @Override
    public List<Site> getUserSites(String userName) {
        // A null user name returns null rather than an empty list, so callers must check for null
        // as well as for an empty list.
        if (null == userName) {
            return null;
        } else {
            // The user name is used as the privilege key. Cloud callers pass an encoded account id
            // here instead of a local login name.
            List<Privilege> privileges = privilegeService.getUserPrivileges(userName);
            List<Site> configurableSites = new ArrayList<>();
            for (Privilege privilege : privileges) {
                Site site = siteRepo.findBySiteName(privilege.getSiteName());
                if (site != null) {
                    configurableSites.add(site);
                }
            }

            // Sorting is skipped for an empty list; for a list of one element it has no effect.
            if (!CollectionUtils.isEmpty(configurableSites)) {
                Collections.sort(configurableSites, new Comparator<Site>() {
                    @Override
                    public int compare(Site site1, Site site2) {
                        // Whenever the default site is one of the two operands it is ranked first.
                        // For example, sites "Default", "Beta" and "Alpha" come out as Default,
                        // Alpha, Beta.
                        if (site1.isSystemDefault()) {
                            return -1;
                        }

                        if (site2.isSystemDefault()) {
                            return 1;
                        }

                        // ObjectUtils.compare puts a null name before any non-null name, so sites
                        // without a display name sort ahead of named ones.
                        return ObjectUtils.compare(site1.getName(), site2.getName());
                    }
                });
            }

            return configurableSites;
        }
    }

    /**
     * Creates a site in four steps: store the record, grant privileges, write the initial
     * configuration, and on failure roll the record back. The whole sequence runs under the global
     * lock, so two concurrent additions cannot both pass the count and name checks.
     */
    @Override
    public OperationResponse addSite(Site siteToAdd) {
        // The lock is reentrant, so the inner calls in this block may take globalLock again
        // without blocking.
        synchronized (LockRegistry.globalLock) {
            OperationResponse response = addSiteToDB(siteToAdd);
            if (!response.success()) {
                return response;
            }

            // addSiteToDB returns the saved entity as its result. From here on the saved copy is
            // used, because it carries the generated siteName.
            siteToAdd = (Site) response.getResult();

            // Privileges are granted before the initial configuration is written, so they exist
            // even while initialisation is still running.
            addPrivilege(siteToAdd.getSiteName());

            // The system default site skips initSiteBasicConfig. For every other site a failed
            // initialisation removes the new record and schedules removal of whatever
            // configuration had already been written.
            if (!siteToAdd.isSystemDefault()
                    && !initSiteBasicConfig(siteToAdd.getSiteName()).equals(CommonResponses.SUCCESS)) {
                logger.warn("Failed to initSiteBasicConfig");

                // The config and stats cleanup runs asynchronously, so the FAILED response can
                // come back before the cleanup has finished.
                if (!StringUtil.isEmpty(siteToAdd.getSiteName())) {
                    logger.debug("delete siteName {} .", siteToAdd.getSiteName());
                    siteRepo.deleteBySiteName(siteToAdd.getSiteName());
                    deleteSiteConfigAndStats(siteToAdd.getSiteName());
                }

                // Privileges granted by addPrivilege are not revoked on this path; they are only
                // removed with the site's configuration by deleteConfigBySite.
                return new OperationResponse(ResErrorCode.FAILED);
            }

            // On success the response carries only the generated internal siteName, not the whole
            // Site.
            JSONObject ret = new JSONObject();
            ret.put("siteName", siteToAdd.getSiteName());
            return new OperationResponse(ResErrorCode.SUCCESS, ret);
        }

    }

    /**
     * Validates the site and saves it, enforcing a limit of 100 sites and unique display names.
     * Non-default sites get a random internal siteName; the default site is always named "Default"
     * for both its display name and its siteName. A null or empty display name returns
     * INVALID_PARAMS before any database access.
     */
    @Override
    public OperationResponse addSiteToDB(Site siteToAdd) {
        if (siteToAdd == null || StringUtil.isEmpty(siteToAdd.getName())) {
            logger.warn("site or site name is null");
            return CommonResponses.INVALID_PARAMS;
        }

        //check size
        if (siteRepo.count() >= 100L) {
            // The limit is reached once 100 sites are stored: with 99 sites the add goes ahead,
            // with 100 it fails. checkSiteOverLimit uses the same threshold.
            logger.debug("site size {} has reached maximum", siteRepo.count());
            return new OperationResponse(ResErrorCode.SITE_LIMIT_REACHED);
        }

        //check for name conflict
        Site siteWithName = siteRepo.findByName(siteToAdd.getName());
        // The display-name conflict check runs before the default-site branch, so a pre-existing
        // site named "Default" also blocks creation of the system default site.
        if (siteWithName != null) {
            logger.warn("Site {} to create is already existed.", siteToAdd.getName());
            return new OperationResponse(ResErrorCode.SITE_NAME_EXISTS);
        }

        // SiteUtil.generateSiteName is called again until it returns a value that no stored site
        // uses yet. The loop has no retry limit.
        if (!siteToAdd.isSystemDefault()) {
            String siteName = SiteUtil.generateSiteName();
            while (siteNameAlreadyExist(siteName)) {
                siteName = SiteUtil.generateSiteName();
            }
            siteToAdd.setSiteName(siteName);
        } else {
            //check for default site
            Site defaultSite = siteRepo.findBySystemDefault(true);
            // Only one system default site may exist; a second attempt returns
            // DEFAULT_SITE_EXISTS, and the given name is not changed.
            if (defaultSite != null) {
                logger.warn("DefaultSite already exist.");
                return new OperationResponse(ResErrorCode.DEFAULT_SITE_EXISTS);
            }
            siteToAdd.setName("Default");
            siteToAdd.setSiteName("Default");

        }
        //save DB
        Site site = siteRepo.save(siteToAdd);
        // A null result from save is treated as a database failure and returned as
        // DB_OPERATION_FAILED.
        if (site == null) {
            logger.warn("DB operation Failed.");
            return new OperationResponse(ResErrorCode.DB_OPERATION_FAILED);
        }

        return new OperationResponse(ResErrorCode.SUCCESS, site);
    }

    /**
     * Renames a site. It expects params.name as the new display name (1 to 32 characters) and
     * params.siteName as the internal id of the site to change.
     */
    @Override
    public OperationResponse modifySite(ControlType type, JSONObject reqJson) {
        JSONObject params = reqJson.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }

        String name = params.optString("name");
        if (StringUtil.isEmpty(name)) {
            logger.warn("Invalid request, missing name");
            return CommonResponses.INVALID_PARAMS;
        }

        // The 1-32 rule is checked after the emptiness check, so an empty name returns
        // INVALID_PARAMS rather than INVALID_SITE_NAME.
        if (!IpValidator.isValidLength(name, 1, 32)) {
            logger.warn("Invalid site name, Site name must be 1-32 characters.");
            return new OperationResponse(ResErrorCode.INVALID_SITE_NAME);
        }

        // An empty siteName is reported as SITE_NOT_EXIST, not as INVALID_PARAMS.
        String siteName = params.optString("siteName");
        if (StringUtil.isEmpty(siteName)) {
            logger.warn("Site {} to edit is not exist.", siteName);
            return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
        }

        // The actual lookup and save happen in updateSiteName, under the global lock.
        return updateSiteName(siteName, name);
    }

    /**
     * Looks up the site by siteName and saves it with the new display name, rejecting a name that
     * another site already uses. Only the display name changes; siteName and everything keyed by
     * it stay as they are.
     */
    private OperationResponse updateSiteName(String siteName, String name) {
        // Existence check, conflict check and save share one lock, so two renames cannot both
        // claim the same free name.
        synchronized (LockRegistry.globalLock) {
            Site siteToUpdate = siteRepo.findBySiteName(siteName);
            if (siteToUpdate == null) {
                logger.warn("Site {} to edit is not exist.", siteName);
                return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }
            // A site found by the new name counts as a conflict only if its siteName differs. For
            // example, renaming site "abc" from "Office" to "Office" finds site "abc" itself and
            // is allowed.
            Site siteWithName = siteRepo.findByName(name);
            if (siteWithName != null && siteWithName.getSiteName() != null && !siteWithName.getSiteName().equals(siteName)) {
                logger.warn("Site name {} is already existed.", name);
                return new OperationResponse(ResErrorCode.SITE_NAME_EXISTS);
            }

            //change site name
            siteToUpdate.setName(name);
            // The return value of save is not checked here, unlike in addSiteToDB.
            siteRepo.save(siteToUpdate);
        }

        return CommonResponses.OK;
    }

    /**
     * Switches the caller's current site after checking that the caller holds a privilege for it.
     * Local callers are identified by the Shiro principal and have their HTTP session rebound;
     * cloud callers are identified through cloudUserSessionId, and their last site is stored on
     * the cloud user and in the session log.
     */
    @Override
    public OperationResponse switchSite(ControlType type, JSONObject reqJson) {
        JSONObject params = reqJson.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }

        String siteName = params.optString("siteName");
        if (StringUtil.isEmpty(siteName)) {
            logger.warn("Invalid request, missing site");
            return CommonResponses.INVALID_PARAMS;
        }

        // LOCAL_WEB and LOCAL_APP take the local path; every other ControlType, including both
        // cloud types, takes the cloud path.
        if (type.equals(ControlType.LOCAL_WEB) || type.equals(ControlType.LOCAL_APP)) {
            // The principal is cast to String, so the local path requires a Shiro subject whose
            // principal is the login name.
            String userName = (String) SecurityUtils.getSubject().getPrincipal();
            if (StringUtil.isEmpty(userName)) {
                logger.warn("Invalid request, missing name");
                return CommonResponses.INVALID_PARAMS;
            }

            // A missing privilege is reported as INVALID_ARGUMENT, not as a permission error.
            if (privilegeService.getUserSitePrivilege(userName, siteName) == null) {
                logger.warn("User {} has no privilege for site {}.", userName, siteName);
                return new OperationResponse(ResErrorCode.INVALID_ARGUMENT);
            }

            // switchSite(userName, siteName) already binds the session to the site; this branch
            // additionally sets SessionFlags for the same session id.
            OperationResponse ret = switchSite(userName, siteName);
            if (ret.success()) {
                // The bind and the flag are applied only when the switch succeeded, so a failed
                // switch leaves the session unchanged.
                String id = request.getSession().getId();
                SiteHolder.bindSessionSite(id, siteName);
                SessionFlags.setFlag(id, true);
            }
            return ret;
        } else {
            // The cloud path reads cloudUserSessionId from the top level of reqJson, not from
            // params.
            String cloudUserSessionId = reqJson.optString("cloudUserSessionId");
            if (StringUtil.isEmpty(cloudUserSessionId)) {
                logger.warn("Failed to find sessionId in getCurrentCloudUserInfo");
                return CommonResponses.MISSING_SESSION;
            }

            // The session id maps to an encrypted account id; an unknown session returns
            // MISSING_SESSION, the same code as a missing id.
            String accountIdEncrypted = CloudUserLogUtil.getAccountIdBySession(cloudUserSessionId);
            if (StringUtil.isEmpty(accountIdEncrypted)) {
                logger.warn("Failed to find accountId for session {}", cloudUserSessionId);
                return CommonResponses.MISSING_SESSION;
            }

            // The account id is written to the log only after CloudHelper.encodeSecret has been
            // applied to it.
            CloudUser cloudUser = cloudUserService.getCloudUserByAccountId(accountIdEncrypted);
            if (cloudUser == null) {
                logger.warn("Cloud user {} not exists.", CloudHelper.encodeSecret(accountIdEncrypted));
                return new OperationResponse(ResErrorCode.USER_NOT_EXIST);
            }

            // Cloud privileges are keyed by the cloud user's encrypted account id rather than by a
            // login name.
            if (privilegeService.getUserSitePrivilege(cloudUser.getAccountIdEncrypted(), siteName) == null) {
                logger.warn("Cloud user has no privilege for site {}.", siteName);
                return new OperationResponse(ResErrorCode.INVALID_ARGUMENT);
            }

            return switchSiteByCloudUser(cloudUserSessionId, cloudUser, siteName);
        }

    }

    /**
     * Stores siteName as the user's last site and binds the current HTTP session to it, all under
     * the global lock. It requires a thread site to be set already; without one it returns FAILED
     * before touching the user.
     */
    @Override
    public OperationResponse switchSite(String userName, String siteName) {
        synchronized (LockRegistry.globalLock) {
            // The old site name serves only as a precondition check and is not used afterwards.
            String oldSiteName = SiteHolder.getThreadSite();
            if (oldSiteName == null) {
                logger.error("fail to get old site info while switch site.");
                return new OperationResponse(ResErrorCode.FAILED);
            }

            User user = userRepo.findByName(userName);
            if (user == null) {
                logger.warn("User name {} not exists.", userName);
                return new OperationResponse(ResErrorCode.USER_NOT_EXIST);
            }
            Site siteToSwitch = siteRepo.findBySiteName(siteName);
            if (siteToSwitch == null) {
                logger.warn("Site {} not exists.", siteName);
                return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }

            // The user record is saved before the session is rebound. If the bind throws, the
            // saved last site remains changed.
            user.setLastSite(siteName);
            userRepo.save(user);

            // The session is bound through the injected request, so this method must run inside an
            // HTTP request.
            SiteHolder.bindSessionSite(request.getSession().getId(), siteName);

            JSONObject data = new JSONObject();
            data.put("siteName", siteToSwitch.getSiteName());
            return new OperationResponse(ResErrorCode.SUCCESS, data);
        }
    }

    /**
     * Switch for hotspot operators: records the site as the operator's last site and binds the
     * session to it. Unlike switchSite it takes no lock and does not check that the site record
     * exists, only that the operator holds a privilege for it.
     */
    @Override
    public OperationResponse switchSiteHs(String userName, String siteName) {
        // A missing thread site, an unknown operator and a missing privilege all return the same
        // INVALID_ARGUMENT code.
        String oldsite = SiteHolder.getThreadSite();
        if (oldsite == null) {
            logger.debug("fail to get old site info while switch site.");
            return new OperationResponse(ResErrorCode.INVALID_ARGUMENT);
        }

        Operator operator = operatorRepository.findByName(userName);
        if (operator == null) {
            return new OperationResponse(ResErrorCode.INVALID_ARGUMENT);
        }

        if (privilegeService.getUserSitePrivilege(userName, siteName) == null) {
            return new OperationResponse(ResErrorCode.INVALID_ARGUMENT);
        }
        operator.setLastSite(siteName);
        operatorRepository.save(operator);
        // The session is bound here, and switchSiteHs(ControlType, JSONObject) binds it again with
        // the siteName taken from the result map.
        SiteHolder.bindSessionSite(request.getSession().getId(), siteName);
        Map<String, Object> result = new HashMap<>();
        result.put("siteName", siteName);
        // The result is a Map with a "siteName" key, not a JSONObject, because the caller casts
        // getResult() to a Map.
        return new OperationResponse(ResErrorCode.SUCCESS, null, result);
    }

    /**
     * Entry point for deleting a site. It validates params.siteName and then hands over to the
     * local or the cloud deletion routine.
     */
    @Override
    public OperationResponse deleteSite(ControlType type, JSONObject reqJson) {
        JSONObject params = reqJson.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }

        String siteNameToDelete = params.optString("siteName");
        if (StringUtil.isEmpty(siteNameToDelete)) {
            logger.warn("Invalid request, missing site");
            return CommonResponses.INVALID_PARAMS;
        }

        logger.info("Try to deleteSite {}", siteNameToDelete);

        // Any ControlType other than LOCAL_WEB or LOCAL_APP is treated as a cloud request.
        if (type.equals(ControlType.LOCAL_WEB) || type.equals(ControlType.LOCAL_APP)) {
            // On the local path the acting user name comes from params.userName, not from the
            // Shiro principal.
            String userName = params.optString("userName");
            if (StringUtil.isEmpty(userName)) {
                logger.warn("Invalid request, missing name");
                return CommonResponses.INVALID_PARAMS;
            }

            return deleteSiteInternal(userName, siteNameToDelete);
        } else {
            // The cloud session id is read from the top level of reqJson, as in switchSite.
            String cloudUserSessionId = reqJson.optString("cloudUserSessionId");
            if (StringUtil.isEmpty(cloudUserSessionId)) {
                logger.warn("Failed to find sessionId in getCurrentCloudUserInfo");
                return CommonResponses.MISSING_SESSION;
            }

            String accountIdEncrypted = CloudUserLogUtil.getAccountIdBySession(cloudUserSessionId);
            if (StringUtil.isEmpty(accountIdEncrypted)) {
                logger.warn("Failed to find accountId for session {}", cloudUserSessionId);
                return CommonResponses.MISSING_SESSION;
            }

            // The cloud routine receives the encrypted account id, and it looks up the cloud user
            // itself.
            return deleteSiteByCloudUser(cloudUserSessionId, accountIdEncrypted, siteNameToDelete);
        }
    }

    /**
     * Deletes a non-default site for a local user. Under the locks it removes the record, its
     * privileges, the site lock, the users' last-site pointers and the cached settings and stats.
     * After releasing the locks it schedules the bulk data cleanup and clears upgrade tasks and
     * realtime stats.
     */
    private OperationResponse deleteSiteInternal(String userName, String siteName) {
        if (userName == null || siteName == null) {
            return new OperationResponse(ResErrorCode.INVALID_ARGUMENT);
        }

        // Locks are taken in the order global lock, then site lock, the same order as in
        // deleteSiteByCloudUser. Reversing it in either method could let the two deadlock.
        synchronized (LockRegistry.globalLock) {
            // The site lock object is obtained before the site's existence is checked, so even an
            // unknown siteName creates a lock entry, which is removed again right after.
            synchronized (LockRegistry.getSiteLock(siteName)) {
                Site siteToDelete = siteRepo.findBySiteName(siteName);
                // Deleting a site that is already gone removes its lock entry and returns
                // SITE_TO_DELETE_NOT_EXIST.
                if (siteToDelete == null) {
                    logger.warn("Site to delete is not exist.");
                    // The site lock entry is removed while its monitor is still held. Threads
                    // already waiting on the old object carry on with it, and later callers
                    // receive a new lock.
                    LockRegistry.removeSiteLock(siteName);
                    return new OperationResponse(ResErrorCode.SITE_TO_DELETE_NOT_EXIST);
                }

                //you cannot delete the default site.
                if (siteToDelete.isSystemDefault()) {
                    return CommonResponses.INVALID_PARAMS;
                }

                // The record is deleted before privileges are unassigned and users are cleaned up,
                // so the lookups that follow no longer find this site.
                siteRepo.delete(siteToDelete);
                // The lock entry is removed right after the record is deleted, while the monitor
                // is still held.
                LockRegistry.removeSiteLock(siteName);

                //unassign it from all users
                privilegeService.unassignSitePrivileges(siteName);

                //if the site to delete is the current site, switch to the default site
                String currentSite = SiteHolder.getThreadSite();
                // If the thread site is empty, the acting user's stored last site is used as the
                // current site instead.
                if (StringUtil.isEmpty(currentSite)) {
                    logger.warn("Failed to get currentSite");
                    User user = userRepo.findByName(userName);
                    currentSite = user.getLastSite();
                }

                // When the deleted site was the current one, the caller is switched to the default
                // site. switchSite takes globalLock again, which works because the lock is
                // reentrant.
                if (siteName.equals(currentSite)) {
                    Site defaultSite = siteRepo.findBySystemDefault(true);
                    // This depends on a system default site existing, because the default site's
                    // siteName is read without a null check.
                    switchSite(userName, defaultSite.getSiteName());
                }

                //reset the last visited site of users and cloud users whose last site is the site to delete
                cleanupUserLastSites(siteName);

                // Cached global settings and the stats cache entry for the site are cleared while
                // the locks are still held, so other lock holders cannot read stale entries for
                // the deleted site.
                SiteHolder.removeSiteGlobalSetting(siteName);
                SiteStatsCache.removeSite(siteName);
            }
        }


        // From here on the work runs outside both locks. The config and stats deletion is queued
        // on the executor and may still be running when OK is returned.
        deleteSiteConfigAndStats(siteName);

        // Pending upgrade tasks for the site are cancelled; passing null as the second argument
        // applies the cancel site-wide rather than to a single target.
        UpgradeTasks.cancel(siteName, null);

        RealtimeStats.removeSite(siteName);

        RealtimeStats.resetSite(siteName);

        return CommonResponses.OK;
    }

    /**
     * Removes every site record and clears the site global-setting and stats caches. It does not
     * touch per-site configuration, statistics, privileges or locks, and it takes no lock.
     */
    @Override
    public OperationResult deleteAllSites() {
        siteRepo.deleteAll();
        SiteHolder.clearSiteGlobalSettings();
        SiteStatsCache.clearAll();
        return CommonResponses.SUCCESS;
    }

    @Override
    public OperationResult addSites(List<Site> sites) {
        return null;
    }

    /**
     * Plain lookup by internal siteName; returns null when no such site exists.
     */
    @Override
    public Site getSiteBySiteName(String siteName) {
        return siteRepo.findBySiteName(siteName);
    }

    /**
     * Moves an access point from the current thread site to dstSite. The AP record, its cache
     * entry and its radio settings are updated under the AP's lock; afterwards its mesh links are
     * broken, a forget event is published and the AP's stats in the old site are deleted. A move
     * to the current site returns OK at once.
     */
    private OperationResponse moveApToSite(String apMac, String dstSite) {
        // The move counts as a no-op only when dstSite matches the thread site, which is taken
        // here to be the AP's present site; the AP record itself is not checked.
        if (dstSite.equals(SiteHolder.getThreadSite())) {
            return CommonResponses.OK;
        }
        // The destination is checked before the AP lock is taken, so an unknown site returns
        // without locking.
        if (siteRepo.findBySiteName(dstSite) == null) {
            logger.warn("Site {} not exists.", dstSite);
            return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
        }

        // Only this AP's lock is held; the global and site locks are not taken for a move.
        synchronized (LockRegistry.getApLock(apMac)) {
            //move ap to specified site
            Ap apToUpdate = apService.getApDetail(apMac);
            // An AP without details returns AP_NOT_EXIST before any cache or binding is changed.
            if (apToUpdate == null) {
                logger.warn("AP {} to move is not exist.", apMac);
                return new OperationResponse(ResErrorCode.AP_NOT_EXIST);
            }

            // The cache entry and the AP-to-site binding are removed before the record is
            // rewritten, and the cache entry is added again further down by ApCacheUpdater.update.
            ApCache.remove(apMac);

            SiteHolder.unbindApSite(apMac);

            apToUpdate.setSite(dstSite);
            // The AP's position is reset, because map placement from the old site does not carry
            // over.
            apToUpdate.setLocation(new Location(false, false, null, 0D, 0D));
            // The AP joins the destination site's default WLAN group. Every site other than the
            // system default gets one in initSiteBasicConfig; if none is found, the getWlanId call
            // below throws.
            WlanGroup defaultWlanGroup = wlanGroupRepo.findBySiteAndIsDefault(dstSite, true);
            apToUpdate.setWlanId(defaultWlanGroup.getWlanId());
            List ssidList = ssidSettingService.getSsidsByWlanId(defaultWlanGroup.getWlanId());
            // SSID overrides are rebuilt from the default group's SSID list, replacing any
            // overrides the AP had in its old site.
            apToUpdate.setSsidOverrides(ssidOverrideService.generateSsidOverrideList(ssidList));

            // The cache is refreshed only after the site, WLAN group and overrides are set, so
            // readers of the cache see the finished record.
            ApCacheUpdater.update(apToUpdate);

            // Radio settings are adjusted while the old site is still the thread site;
            // adjustApRadioChannel relies on this to compare the two sites' channel limits.
            adjustApRadioChannel(apToUpdate);

            // refreshAp runs after the cache update and the channel adjustment, so it works with
            // the final record.
            apService.refreshAp(apToUpdate);

            // Roaming information for the AP is cleared, which completes the work done under the
            // lock.
            roamingService.clearApRoamingInfo(apMac, true);
        }

        //forget ap
        Ap ap = apService.getApByMac(apMac);

        // If the AP is wirelessly linked and has a parent in its mesh configuration, the parent is
        // told to disconnect it before the mesh configuration is deleted.
        if (ap.getWirelessLinked() && ap.getMeshConf() != null && (!StringUtil.isEmpty(ap.getMeshConf().getParentApMac()))) {
            statMeshService.sendDisconnectCommand(ap.getMeshConf().getParentApMac(), apMac);
        }

        statMeshService.deleteMeshConf(ap);
        statMeshService.removeUplink(ap.getMac());

        versionService.refreshVersion(apMac);


        // Publishes EVENT_FORGET with FORGET_NO_RESET for the AP's MAC. Its stats are then deleted
        // under the thread site, which is still the old site because adjustApRadioChannel restores
        // it.
        PublishEvent.publishEvent(EventType.EVENT_FORGET, ForgetType.class, ForgetType.FORGET_NO_RESET, apMac);

        //delete ap stats from that site
        apService.deleteApStats(apMac, SiteHolder.getThreadSite());

        //change ap status to disconnected
        if (ap.getWirelessLinked()) {
            // Only wirelessly linked APs are set to status 0, which feeds the disconnected count
            // in getGridSiteData.
            apService.setApStatus(ap.getId(), 0);
        }

        return CommonResponses.OK;
    }

    /**
     * Validates params.siteName (the destination) and params.apMac and then calls moveApToSite.
     * The ControlType is not used.
     */
    @Override
    public OperationResponse moveSite(ControlType type, JSONObject reqJson) {
        JSONObject params = reqJson.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }

        String siteName = params.optString("siteName");
        String apMac = params.optString("apMac");
        // If either value is missing, the request fails with INVALID_PARAMS.
        if (StringUtil.isEmpty(apMac) || StringUtil.isEmpty(siteName)) {
            logger.warn("Invalid request, missing name");
            return CommonResponses.INVALID_PARAMS;
        }

        return moveApToSite(apMac, siteName);
    }

    /**
     * Paging-only overload. It passes null for sort, filters and searches, and the repository
     * treats nulls as "not set".
     */
    public List<Site> getList(QueryPage queryPage) {
        return getList(queryPage, null);
    }

    public List<Site> getList(QueryPage queryPage, QuerySort querySort) {
        return getList(queryPage, querySort, null, null);
    }

    public List<Site> getList(QueryPage queryPage, List<QueryFilter> filters, List<QueryFilter> searches) {
        return getList(queryPage, null, filters, searches);
    }

    /**
     * Every getList overload ends here, and each leaves the filtering, sorting and paging to
     * siteRepo.getByFilters.
     */
    public List<Site> getList(QueryPage queryPage, QuerySort querySort, List<QueryFilter> filters, List<QueryFilter> searches) {
        return siteRepo.getByFilters(queryPage, querySort, filters, searches);
    }

    /**
     * Counts with the same filters and searches as getList, so the totals match the rows for
     * paging.
     */
    @Override
    public long count(List<QueryFilter> filters, List<QueryFilter> searches) {
        return siteRepo.countByFilters(filters, searches);
    }

    /**
     * True when any stored site already uses this internal siteName. addSiteToDB uses it while
     * generating a new one.
     */
    @Override
    public boolean siteNameAlreadyExist(String siteName) {
        Site site = siteRepo.findBySiteName(siteName);
        return site != null;
    }

    /**
     * Builds the grid for the site list, with per-site counts of alert logs, APs by status and
     * active users and guests. Sorting by name is done by the repository. Any other sort field is
     * applied in memory after fetching up to 100 sites, followed by paging by hand.
     */
    @Override
    public OperationResponse getGridSiteData(ControlType type, JSONObject reqJson) {
        //-------------------------------------request params--------------------------------------------

        JSONObject params = reqJson.optJSONObject("params");
        // Missing params returns INVALID_PARAMS; otherwise params is turned into a QueryData
        // through JSON.
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }

        QueryData queryData = JsonUtils.fromJson(params.toString(), QueryData.class);


        //-------------------------------------get site infos--------------------------------------------

        int currentPage = queryData.getCurrentPage();
        // The page and page size the client asked for are saved here, because queryData may be
        // changed to page 1 with 100 rows below.
        int currentPageSize = queryData.getCurrentPageSize();

        // The local sortName keeps the client's value even after queryData is given the default
        // sort, so an empty sort name is later handled like "name".
        String sortName = queryData.getSortName();
        // Without a sort field the grid is sorted by name in ascending order.
        if (StringUtil.isEmpty(sortName)) {
            queryData.setSortName("name");
            queryData.setSortOrder("asc");
        }

        long count = 0;

        Grid grid = new Grid(queryData);

        // For a sort field other than name, queryData is reset to the first page with 100 rows,
        // which matches the limit in addSiteToDB, so all sites can be sorted in memory.
        if (!StringUtil.isEmpty(sortName) && !sortName.equals("name")) {
            queryData.setCurrentPage(1);
            queryData.setCurrentPageSize(100);
        }

        // The search key is matched only against the name field.
        grid.initSearch(queryData.getSearchKey(), new String[]{"name"});
        // count and getList(grid) are inherited helpers; the total is taken before paging.
        count = count(grid);
        grid.setTotalRows(count);

        List<Site> sites = getList(grid);
        List<SiteInfoModel> siteInfos = new ArrayList<>();
        if (!CollectionUtils.isEmpty(sites)) {
            for (Site site : sites) {
                SiteInfoModel siteInfo = new SiteInfoModel();
                siteInfo.setName(site.getName());
                siteInfo.setSiteName(site.getSiteName());
                siteInfo.setSystemDefault(site.isSystemDefault());
                // Per site: the "Alert" log count, then AP counts for status 1, 4 and 0 in the
                // connected, isolated and disconnected fields, then active non-guest clients as
                // users and active guest clients as guests.
                siteInfo.setAlterNum(omadaLogService.countBySiteAndLevel(site.getSiteName(), "Alert"));
                siteInfo.setConnectedNum(apService.countBySiteAndStatus(site.getSiteName(), 1));
                siteInfo.setIsolatedNum(apService.countBySiteAndStatus(site.getSiteName(), 4));
                siteInfo.setDisconnectedNum(apService.countBySiteAndStatus(site.getSiteName(), 0));
                siteInfo.setUserNum(clientService.countBySiteAndIsActiveAndIsGuest(site.getSiteName(), true, false));
                siteInfo.setGuestNum(clientService.countBySiteAndIsActiveAndIsGuest(site.getSiteName(), true, true));

                siteInfos.add(siteInfo);
            }
        }

        // In-memory sorting and paging run only when there are rows and the sort field is
        // something other than name.
        if (!CollectionUtils.isEmpty(siteInfos) && !StringUtil.isEmpty(sortName) && !sortName.equals("name")) {
            CollectionUtil.sortByField(siteInfos, sortName, queryData.getSortOrder());

            //manually page
            int fromIndex = (currentPage - 1) * currentPageSize;
            // Example: page 2 with size 10 and 25 sites gives indexes 10 to 20; with 15 sites the
            // end index is cut to 15, so rows 10 to 14 are returned.
            int toIndex = fromIndex + currentPageSize;
            if (toIndex > count) {
                toIndex = (int) count;
            }

            // When the requested page starts past the last row, the method falls back to the first
            // page and reports page 1.
            if (fromIndex >= toIndex) {
                fromIndex = 0;

                toIndex = (int) count > currentPageSize ? currentPageSize - 1 : (int) count;
                currentPage = 1;
            }

            // subList returns a view backed by the sorted list, and only that page becomes the
            // grid data.
            siteInfos = siteInfos.subList(fromIndex, toIndex);
        }

        //-------------------------------------construct response--------------------------------------------
        queryData.setCurrentPage(currentPage);
        // The response grid shows the client's own page size and the page that was actually
        // served, not the 100-row fetch used internally.
        queryData.setCurrentPageSize(currentPageSize);
        Grid ret = new Grid(queryData);
        ret.setTotalRows(count);
        ret.setData(siteInfos);

        return new OperationResponse(ResErrorCode.SUCCESS, ret);
    }

    /**
     * Writes the initial configuration of a newly added site from the defaults in the init data:
     * global switches, logging, QoS, wireless, band steering, SSH, management VLAN, mesh, roaming,
     * the user account, a default WLAN group and a default map. It returns INIT_FAILED if the init
     * data cannot be loaded.
     */
    private OperationResult initSiteBasicConfig(String siteName) {
        // The thread site is set to the new site first, and none of the init calls below take a
        // site argument. It is not restored afterwards, so the thread site stays on the new site
        // when addSite returns.
        SiteHolder.setThreadSite(siteName);

        Data initData = DefaultSettingsHolder.loadInitData();
        // A failed load stops before any setting is written, so addSite has no partial
        // configuration to roll back.
        if (initData == null) {
            logger.error("Failed to load InitData.json, initSiteBasicConfig failed");
            return CommonResponses.INIT_FAILED;
        }

        //init globalEnable
        globalSettingService.initGlobalEnable(initData.getGlobalEnable());

        //init log setting
        globalSettingService.initLogSetting(initData.getLogSetting());

        //init Qos setting
        globalSettingService.initQosSetting(initData.getQosSetting());

        //init Wireless
        globalSettingService.initWireless(initData.getWireless());

        //init BandSteering
        globalSettingService.initBandSteering();

        //init SSH
        globalSettingService.initSsh(initData.getSshSetting());

        //init ManagementVlan
        globalSettingService.initManagementVlan(initData.getManagementVlanSetting());

        //init Mesh
        globalSettingService.initMeshSetting();

        //init Roaming
        globalSettingService.initRoamingSetting();


        //init UserAccount
        String password = SiteUtil.generateSiteName();
        // The user-account password is a fresh value from SiteUtil.generateSiteName, so each site
        // gets its own value in place of the one in the init data.
        initData.getUserAccountSetting().setPassword(password);
        globalSettingService.initUserAccountSetting(initData.getUserAccountSetting());

        //add default WlanGroup
        WlanGroup defaultWlanGroup = new WlanGroup();
        // The group is flagged as the default with the name "Default". moveApToSite later finds it
        // through findBySiteAndIsDefault.
        defaultWlanGroup.setIsDefault(true);
        defaultWlanGroup.setName("Default");
        // The second argument to doAddWlanGroup is false, and the default map is added next for
        // the same thread site.
        wlanGroupService.doAddWlanGroup(defaultWlanGroup, false);

        //init default map
        mapService.addDefaultMap(SiteHolder.getThreadSite());

        // SUCCESS is returned whenever the init data loaded, because the init calls' results are
        // not checked.
        return CommonResponses.SUCCESS;
    }

    /**
     * Fixed-size pool shared by every instance of the class. Cleanup jobs from many site deletions
     * queue here and run in parallel up to EapConstants.THREAD_POOL_SIZE.
     */
    private static final ExecutorService executor =
            Executors.newFixedThreadPool(EapConstants.THREAD_POOL_SIZE);

    /**
     * Schedules removal of all data belonging to delSite: version records, operators and their
     * auth details, configuration, statistics and AP site data. Only the list of adopted APs is
     * read on the calling thread; everything else runs on the executor, so it finishes after this
     * method returns, and its errors never reach the caller.
     */
    @Override
    public void deleteSiteConfigAndStats(String delSite) {
        // The adopted AP list is read before the task is queued, so the task works with the APs
        // that belonged to the site at the moment of deletion.
        List<Ap> apList = apService.getSiteAdoptedAps(delSite);

        // The task runs on a pool thread, where deleteConfigBySite and deleteStatsBySite set that
        // thread's site for themselves.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A null AP list skips the per-AP version cleanup, and the site-wide cleanup still
                // runs.
                if (apList != null) {
                    for (Ap ap : apList) {
                        versionService.deleteBySite(ap.getMac(), delSite);
                    }
                }

                // A null MAC removes the site's version records that do not belong to a single AP.
                versionService.deleteBySite(null, delSite);
                localUserService.deleteAuthDetailOfOperatorBySite(delSite);
                operatorService.deleteOperatorsBySite(delSite);
                // Configuration is removed before statistics, and AP site data is removed last.
                deleteConfigBySite(delSite);
                deleteStatsBySite(delSite);
                apService.clearSiteConfigAndStats(delSite);
                apService.deleteDetailBySiteMac(delSite, null);

            }
        });
    }

    /**
     * Stops RADIUS accounting for the site and then removes its configuration from each config
     * service, including privileges, WLAN groups, SSIDs, portal data, local users and vouchers.
     */
    @Override
    public OperationResult deleteConfigBySite(String delSite) {
        //Config repositories
        radiusService.stopAccountingBySite(delSite);
        // The thread site is set before the deleteBySite calls, which receive no site argument of
        // their own; keep this call ahead of them.
        SiteHolder.setThreadSite(delSite);

        // The thread site is not restored when this method finishes, so it stays on delSite for
        // the rest of the calling task.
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
        facebookService.deleteAuthingDatasBySite(delSite);
        localUserService.deleteBySite(delSite);
        voucherService.deleteBySite(delSite);

        return CommonResponses.SUCCESS;
    }

    /**
     * Removes the site's statistics, client records, client history, logs and maps. Like
     * deleteConfigBySite, it first sets the thread site for the calls that take no site argument.
     */
    @Override
    public OperationResult deleteStatsBySite(String delSite) {
        // Setting the thread site here again keeps the method correct even when it is called
        // without deleteConfigBySite having run first.
        SiteHolder.setThreadSite(delSite);

        //Stats repositories
        statService.deleteBySite();
        clientService.deleteBySite();
        chService.deleteBySite();
        omadaLogService.deleteLogsBySite();
        mapService.deleteBySite(delSite);

        return CommonResponses.SUCCESS;
    }


    /**
     * Moves every local user and cloud user whose last site is the deleted site to another site,
     * and clears the site's session and log records. It must run after unassignSitePrivileges, so
     * the deleted site no longer appears among the remaining privileges.
     */
    private void cleanupUserLastSites(String siteName) {
        // Local users are handled first, then SiteDataCleaner, then cloud users, and finally the
        // cloud session records.
        List<User> users = userRepo.findByLastSite(siteName);
        if (!CollectionUtils.isEmpty(users)) {
            for (User user : users) {
                // Local users are looked up by login name when their remaining privileges are
                // read.
                List<Privilege> privileges = privilegeService.getUserPrivileges(user.getName());
                if (CollectionUtils.isEmpty(privileges)) {
                    user.setLastSite(null);
                } else {
                    // The new last site is the first remaining privilege, in the order the
                    // privilege service returns them; a user with no privileges left gets a null
                    // last site.
                    user.setLastSite(privileges.get(0).getSiteName());
                }

                userRepo.save(user);
            }
        }
        // SiteDataCleaner.clean runs between the local and the cloud user cleanup, after the local
        // users are saved.
        SiteDataCleaner.clean(siteName);

        //cleanup cloudUser

        List<CloudUser> cloudUsers = cloudUserService.findByLastSite(siteName);
        // An empty or null list of cloud users skips the loop; the session records are still
        // removed.
        if (!CollectionUtils.isEmpty(cloudUsers)) {
            for (CloudUser cloudUser : cloudUsers) {
                // Cloud users' privileges are keyed by the encrypted account id, the same key used
                // by switchSite.
                List<Privilege> privileges = privilegeService.getUserPrivileges(cloudUser.getAccountIdEncrypted());
                if (CollectionUtils.isEmpty(privileges)) {
                    cloudUser.setLastSite(null);
                } else {
                    cloudUser.setLastSite(privileges.get(0).getSiteName());
                }

                cloudUserRepository.save(cloudUser);
            }
        }

        // Site entries in the cloud user session records are dropped last.
        CloudUserLogUtil.removeSiteRecords(siteName);
    }

    /**
     * Adjusts a moved AP's radio settings for its new site. If the old site (the current thread
     * site) has no channel limit but the new site has one, a 5 GHz channel in the range 36 to 64
     * is set to "0". The thread site is switched to the AP's site for the adjustment and restored
     * at the end.
     */
    private void adjustApRadioChannel(Ap ap) {
        if (ap == null) {
            return;
        }

        // The current thread site is the site the AP is leaving, because moveApToSite calls this
        // before restoring anything.
        String currentSite = SiteHolder.getThreadSite();
        // The AP's site is now the destination, so the SSID adjustment below runs with the
        // destination as thread site.
        SiteHolder.setThreadSite(ap.getSite());

        // The radio config is adjusted against the AP's new WLAN group with false as the last
        // argument.
        ssidSettingService.adjustApRadioConfig(ap, ap.getWlanId(), false);
        // Both channel-limit flags are read with the site passed in explicitly, so they do not
        // depend on the thread site set above.
        Boolean channelLimit = globalSettingService.getChannelLimitInWireless(currentSite);
        Boolean limited = globalSettingService.getChannelLimitInWireless(ap.getSite());
        if (ap.getRadio5g() != null) {
            // The change applies only when the old site is explicitly unlimited and the new one
            // explicitly limited; a null flag on either side leaves the channel alone.
            if (Boolean.FALSE.equals(channelLimit) && Boolean.TRUE.equals(limited)) {
                // The channel is parsed from the 5 GHz radio's string value and mapped through
                // getChannelByIndex with radio index 1.
                Integer currentChannel = apChannelService.getChannelByIndex(ap, 1, Integer.parseInt(ap.getRadio5g().getChannel()));
                // Example: a mapped channel of 52 lies within 36 to 64, so the radio is set to
                // "0"; a mapped channel of 100 is left unchanged.
                if (currentChannel >= 36 && currentChannel <= 64) {
                    ap.getRadio5g().setChannel("0");
                }
            }
        }

        // The old site is restored, so later steps in moveApToSite still run against the site the
        // AP is leaving.
        SiteHolder.setThreadSite(currentSite);
    }

    /**
     * Request wrapper for adding a site: it validates params.name (1 to 32 characters) and builds
     * the Site with false as its second constructor argument before calling addSite.
     */
    @Override
    public OperationResponse addSite(ControlType type, JSONObject reqJson) {
        JSONObject params = reqJson.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }

        String name = params.optString("name");
        // A missing name is read as an empty string and fails this length check with
        // INVALID_SITE_NAME.
        if (!IpValidator.isValidLength(name, 1, 32)) {
            logger.warn("Invalid site name, Site name must be 1-32 characters.");
            return new OperationResponse(ResErrorCode.INVALID_SITE_NAME);
        }

        // The internal siteName is generated later, in addSiteToDB.
        return addSite(new Site(name, false));
    }

    /**
     * Lists the sites the calling user can see and marks as selected those that the user named in
     * params.userName holds a privilege for. For example, a caller who sees A, B and C and asks
     * about a user with a privilege for B gets all three sites back, with only B selected.
     */
    @Override
    public OperationResponse getConfigurableSites(ControlType type, JSONObject reqJson) {
        JSONObject params = reqJson.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }


        // userSites stays null if the caller has no user name, so the response may then carry null
        // data.
        List<Site> userSites = null;
        String userName = null;
        // Cloud callers are identified by their session; every other type uses the Shiro
        // principal.
        if (type.equals(ControlType.CLOUD_WEB) || type.equals(ControlType.CLOUD_APP)) {
            String cloudUserSessionId = reqJson.optString("cloudUserSessionId");
            if (StringUtil.isEmpty(cloudUserSessionId)) {
                logger.warn("Failed to find sessionId in getCurrentCloudUserInfo");
                return CommonResponses.MISSING_SESSION;
            }

            String accountIdEncrypted = CloudUserLogUtil.getAccountIdBySession(cloudUserSessionId);
            if (StringUtil.isEmpty(accountIdEncrypted)) {
                logger.warn("Failed to find accountId for session {}", cloudUserSessionId);
                return CommonResponses.MISSING_SESSION;
            }

            userName = params.optString("userName");
            // For cloud callers the user key passed to getUserSites is CloudHelper.encodeSecret
            // applied to the encrypted account id.
            String currentUserName = CloudHelper.encodeSecret(accountIdEncrypted);
            userSites = getUserSites(currentUserName);
        } else {
            // The target user comes from params on both paths and can differ from the caller.
            userName = params.optString("userName");
            String currentUserName = (String) SecurityUtils.getSubject().getPrincipal();
            userSites = getUserSites(currentUserName);
        }

        // Marking is skipped when the caller sees no sites.
        if (!CollectionUtils.isEmpty(userSites)) {
            //mark configurable
            List<Privilege> privileges = privilegeService.getUserPrivileges(userName);
            // The target user's privileges are matched by siteName against the caller's list, and
            // only those sites are marked.
            if (!CollectionUtils.isEmpty(privileges)) {
                for (Privilege privilege : privileges) {
                    // Privileges for sites the caller cannot see return -1 and are ignored.
                    int index = indexOfSiteForPrivilege(privilege, userSites);
                    if (index > -1) {
                        Site site = userSites.get(index);
                        site.setSelected(true);
                    }
                }
            }
        }

        Map<String, Object> data = new HashMap<>();
        data.put("data", userSites);

        return new OperationResponse(ResErrorCode.SUCCESS, data);
    }

    /**
     * Operator site switch for local requests only. It takes the operator name from the Shiro
     * principal and, on success, binds the session to the siteName returned in the result.
     */
    @Override
    public OperationResponse switchSiteHs(ControlType type, JSONObject reqJson) {
        // Cloud types are refused with LOCAL_CONTROL_ONLY before the params are read.
        if (!type.equals(ControlType.LOCAL_APP) && !type.equals(ControlType.LOCAL_WEB)) {
            logger.warn("switchSiteHs only support local control");
            return CommonResponses.LOCAL_CONTROL_ONLY;
        }

        JSONObject params = reqJson.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }

        // Passing null as the default makes a missing siteName come back as null rather than an
        // empty string, and both fail the emptiness check.
        String siteName = params.optString("siteName", null);
        if (StringUtil.isEmpty(siteName)) {
            return CommonResponses.INVALID_PARAMS;
        }

        // The principal is used directly, without an emptiness check; switchSiteHs(String, String)
        // then rejects an unknown operator.
        String userName = (String) SecurityUtils.getSubject().getPrincipal();
        OperationResponse ret = switchSiteHs(userName, siteName);
        if (ret.success()) {
            // The unchecked cast relies on switchSiteHs(String, String) putting a Map with a
            // "siteName" key into the result.
            Map<String, Object> resultData = (Map<String, Object>) ret.getResult();
            siteName = (String) resultData.get("siteName");

            // This second bind uses the same site id as the bind already made inside
            // switchSiteHs(String, String).
            SiteHolder.bindSessionSite(request.getSession().getId(), siteName);
        }
        return ret;
    }

    /**
     * Returns the Site record for the current thread site. If there is no thread site, or the site
     * does not exist, the response is still SUCCESS, with a null result.
     */
    @Override
    public OperationResponse getCurrentSite(ControlType type, JSONObject reqJson) {
        String currentSiteName = SiteHolder.getThreadSite();
        Site site = getSiteBySiteName(currentSiteName);
        return new OperationResponse(ResErrorCode.SUCCESS, site);
    }

    /**
     * Lists the sites a local operator holds privileges for and marks the one visited last.
     * Non-local requests and callers that are not operators both receive SUCCESS with a message
     * and no data.
     */
    @Override
    public OperationResponse getOperatorSites(ControlType type, JSONObject reqJson) {
        // Cloud requests are not refused; they receive SUCCESS with the message "Current user is
        // not operator." and no data.
        if (!type.equals(ControlType.LOCAL_APP) && !type.equals(ControlType.LOCAL_WEB)) {
            return new OperationResponse(ResErrorCode.SUCCESS, "Current user is not operator.", null);
        }

        String userName = (String) SecurityUtils.getSubject().getPrincipal();
        List<Privilege> privileges = privilegeService.getUserPrivileges(userName);
        // The privilege check comes before the operator lookup, so a user with no privileges gets
        // NOT_OPERATOR, while a user with privileges but no operator record gets SUCCESS with no
        // data.
        if (CollectionUtils.isEmpty(privileges)) {
            return new OperationResponse(ResErrorCode.NOT_OPERATOR);
        }

        Operator operator = operatorService.getOperByName(userName);
        if (operator == null) {
            return new OperationResponse(ResErrorCode.SUCCESS, "Current user is not operator.", null);
        }

        // The thread site counts as the last visited site; only when it is null is the operator's
        // stored last site used.
        String lastVisitedSite = SiteHolder.getThreadSite();
        if (lastVisitedSite == null) {
            logger.warn("ThreadSite is null, use last site");
            lastVisitedSite = operator.getLastSite();
        }

        List<Site> sites = new ArrayList<>();
        // Sites are returned in privilege order, and privileges whose site no longer exists are
        // skipped.
        for (Privilege privilege : privileges) {
            Site site = getSiteBySiteName(privilege.getSiteName());
            // At most one site is marked, since each siteName is unique.
            if (site != null && site.getSiteName().equals(lastVisitedSite)) {
                site.setLastVisited(true);
            }

            if (site != null) {
                sites.add(site);
            }
        }

        Map<String, Object> respObj = new HashMap<>();
        respObj.put("data", sites);

        return new OperationResponse(ResErrorCode.SUCCESS, respObj);
    }

    /**
     * Reports whether the site limit is reached. It uses the same threshold of 100 as addSiteToDB.
     */
    @Override
    public OperationResponse checkSiteOverLimit(ControlType type, JSONObject reqJson) {
        Map<String, Object> data = new HashMap<>();
        // Example: with 99 stored sites the flag is false and one more site can be added; with 100
        // it is true.
        data.put("data", siteRepo.count() >= 100L);
        return new OperationResponse(ResErrorCode.SUCCESS, data);
    }

    /**
     * Returns the index of the first site whose siteName equals the privilege's siteName, or -1 if
     * there is none. The search is linear over the list.
     */
    private int indexOfSiteForPrivilege(Privilege privilege, List<Site> sites) {
        int ret = -1;
        for (int index = 0; index < sites.size(); index++) {
            if (sites.get(index).getSiteName().equals(privilege.getSiteName())) {
                return index;
            }
        }

        return ret;
    }

    /**
     * Stores newSiteName as the cloud user's last site and updates the session log record, under
     * the global lock. Like switchSite it requires a thread site to be set, but it does not bind
     * an HTTP session.
     */
    private OperationResponse switchSiteByCloudUser(String cloudUserSessionId, CloudUser cloudUser, String newSiteName) {
        synchronized (LockRegistry.globalLock) {
            // The old site only has to be present; its value is not used afterwards.
            String oldSiteName = SiteHolder.getThreadSite();
            if (oldSiteName == null) {
                logger.error("fail to get old site info while switch site.");
                return new OperationResponse(ResErrorCode.FAILED);
            }

            Site siteToSwitch = siteRepo.findBySiteName(newSiteName);
            if (siteToSwitch == null) {
                logger.warn("Site {} not exists.", newSiteName);
                return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }

            // The cloud user is saved through the service before the session record is updated, so
            // both point to the new site when this returns.
            cloudUser.setLastSite(newSiteName);
            cloudUserService.saveCloudUser(cloudUser);

            // The session record is updated by session id, so other sessions of the same cloud
            // user keep their own last site.
            CloudUserLogUtil.updateLastSite(cloudUserSessionId, newSiteName);

            JSONObject data = new JSONObject();
            data.put("siteName", siteToSwitch.getSiteName());
            return new OperationResponse(ResErrorCode.SUCCESS, data);
        }
    }

    /**
     * Deletes a non-default site for a cloud user. It follows deleteSiteInternal under the same
     * two locks but moves the acting cloud user to the default site instead. After the locks only
     * deleteSiteConfigAndStats is called; upgrade tasks and realtime stats are left alone.
     */
    private OperationResponse deleteSiteByCloudUser(String cloudUserSessionId, String accountIdEncrypted, String siteNameToDelete) {
        if (accountIdEncrypted == null || siteNameToDelete == null) {
            return new OperationResponse(ResErrorCode.INVALID_ARGUMENT);
        }

        // Same lock order as deleteSiteInternal: global lock, then site lock.
        synchronized (LockRegistry.globalLock) {
            synchronized (LockRegistry.getSiteLock(siteNameToDelete)) {
                Site siteToDelete = siteRepo.findBySiteName(siteNameToDelete);
                if (siteToDelete == null) {
                    logger.warn("Site to delete is not exist.");
                    LockRegistry.removeSiteLock(siteNameToDelete);
                    return new OperationResponse(ResErrorCode.SITE_TO_DELETE_NOT_EXIST);
                }

                //you cannot delete the default site.
                if (siteToDelete.isSystemDefault()) {
                    return CommonResponses.INVALID_PARAMS;
                }

                siteRepo.delete(siteToDelete);
                LockRegistry.removeSiteLock(siteNameToDelete);

                //unassign it from all users
                privilegeService.unassignSitePrivileges(siteNameToDelete);

                //if the site to delete is the current site, switch to the default site
                CloudUser cloudUser = cloudUserService.getCloudUserByAccountId(accountIdEncrypted);
                // If the cloud user cannot be found, the switch is skipped and only logged, and
                // the deletion continues.
                if (cloudUser != null) {
                    String currentSite = SiteHolder.getThreadSite();
                    if (StringUtil.isEmpty(currentSite)) {
                        logger.warn("Failed to get currentSite for deleteSiteByCloudUser");
                        currentSite = cloudUser.getLastSite();
                    }

                    if (siteNameToDelete.equals(currentSite)) {
                        Site defaultSite = siteRepo.findBySystemDefault(true);
                        // switchSiteByCloudUser takes globalLock again, which the reentrant lock
                        // allows; it again depends on a system default site existing.
                        switchSiteByCloudUser(cloudUserSessionId, cloudUser, defaultSite.getSiteName());
                    }
                } else {
                    logger.error("Failed to find cloudUer for accountIdEncrypted {}", CloudHelper.encodeSecret(accountIdEncrypted));
                }

                // Cleanup runs after the privileges are unassigned, so users are moved to one of
                // their remaining sites.
                cleanupUserLastSites(siteNameToDelete);

                SiteHolder.removeSiteGlobalSetting(siteNameToDelete);
                SiteStatsCache.removeSite(siteNameToDelete);
            }
        }


        // Bulk cleanup is queued after the locks are released, and OK is returned without waiting
        // for it.
        deleteSiteConfigAndStats(siteNameToDelete);
        return CommonResponses.OK;
    }

    /**
     * Grants a site to every administrator and, if an owner cloud user exists, to the owner with
     * the owner's role. addSite calls it right after storing a new site.
     */
    @Override
    public void addPrivilege(String siteName) {
        logger.debug("addPrivilege");

        //assign it to all administrators
        privilegeService.assignSiteToAdministrators(siteName);

        //assign it to owner
        CloudUser owner = cloudUserService.getOwner();
        // Without an owner only the administrators receive the site.
        if (owner != null) {
            privilegeService.assignSiteToUser(owner.getAccountIdEncrypted(), siteName, owner.getRole());
        }
    }

}
