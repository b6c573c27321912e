/*
 * Manages sites: creating, renaming, switching the caller's current site, deleting sites, moving
 * APs from one site to another, and listing sites with paging and filters. Request-facing methods
 * take a ControlType and a JSON object whose "params" member they check, then pass the values to
 * private or overloaded worker methods. Many steps depend on the per-thread site key in
 * SiteHolder, and several methods set that key so that site-scoped services act on the intended
 * site. Most site changes run under LockRegistry.globalLock, and deletion also holds the per-site
 * lock. Deletion removes the record, privileges and user references at once, then queues AP
 * cleanup on a background thread pool.
 */
package com.elranex.eap.monitor.site.service.impl;

import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.account.User;
import com.elranex.eap.domain.cloud.CloudUser;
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
import com.elranex.eap.monitor.session.SessionUtil;
import com.elranex.eap.monitor.cloud.clouduser.session.CloudUserSessionUtil;
import com.elranex.eap.monitor.cloud.clouduser.repo.CloudUserRepository;
import com.elranex.eap.monitor.cloud.clouduser.service.CloudUserService;
import com.elranex.eap.monitor.cloud.network.CloudHelper;
import com.elranex.eap.monitor.events.MonitorEvents;
import com.elranex.eap.monitor.globalsetting.repo.SubnetRepository;
import com.elranex.eap.monitor.globalsetting.repo.WlanGroupRepository;
import com.elranex.eap.monitor.globalsetting.repo.impl.BandSteeringRepository;
import com.elranex.eap.monitor.globalsetting.service.FreeAuthPolicyService;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingService;
import com.elranex.eap.monitor.globalsetting.service.RegionService;
import com.elranex.eap.monitor.globalsetting.service.ProfileService;
import com.elranex.eap.monitor.globalsetting.service.SsidService;
import com.elranex.eap.monitor.globalsetting.service.StationMacListService;
import com.elranex.eap.monitor.globalsetting.service.WlanGroupService;
import com.elranex.eap.monitor.globalsetting.service.SubnetGroupService;
import com.elranex.eap.monitor.hotspot.repo.OperatorRepository;
import com.elranex.eap.monitor.hotspot.security.SessionPermissionRegistry;
import com.elranex.eap.monitor.hotspot.service.OperatorServiceI;
import com.elranex.eap.monitor.monitor.cache.CacheTask;
import com.elranex.eap.monitor.monitor.service.ApService2;
import com.elranex.eap.monitor.monitor.service.MapService;
import com.elranex.eap.monitor.monitor.service.ClientService;
import com.elranex.eap.monitor.monitor.service.ClientStatService;
import com.elranex.eap.monitor.monitor.service.ClientHistoryService;
import com.elranex.eap.monitor.monitor.service.AlertService;
import com.elranex.eap.monitor.monitor.upgrade.UpgradeFlow;
import com.elranex.eap.monitor.portal.service.GuestService;
import com.elranex.eap.monitor.record.service.impl.VersionService;
import com.elranex.eap.monitor.mesh.service.MeshTopologyService;
import com.elranex.eap.monitor.roaming.service.RoamingService;
import com.elranex.eap.monitor.site.service.SiteServiceI;
import com.elranex.eap.monitor.task.service.ScheduleOperations;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.user.repo.UserRepository;
import com.elranex.eap.user.service.PrivilegeServiceI;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.file.FileUtil;
import com.elranex.eap.util.key.RandomKeyGenerator;
import com.elranex.eap.util.validation.IpValidator;
import com.elranex.eap.common.CommonConstants;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.ap.ApHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

import static com.elranex.eap.util.CommonResponses.INIT_DATA_FAILED;
import static com.elranex.eap.util.CommonResponses.INVALID_PARAMS;
import static com.elranex.eap.util.CommonResponses.INVALID_SESSION;
import static com.elranex.eap.util.CommonResponses.LOCAL_CONTROL_ONLY;
import static com.elranex.eap.util.CommonResponses.OK_RESPONSE;
import static com.elranex.eap.util.CommonResponses.OK_RESULT;

/**
 * Registered as the Spring bean "siteService". getGridSites calls count(grid) and getList(grid),
 * which take a Grid rather than the QueryPage overloads declared here.
 */
@Component("siteService")
public class SiteService extends AbstractFilterService<Site> implements SiteServiceI {

    @Autowired
    private SiteRepository siteRepository;

    @Autowired
    private PrivilegeServiceI privilegeService;

    @Autowired
    private UserRepository userRepository;
    /**
     * A GlobalSettingService, despite the field name. It seeds a new site's settings, deletes them
     * in deleteConfigBySite, and answers the QoS WMM check in adjustRadioModes.
     */
    @Autowired
    private GlobalSettingService globalSettingInitializer;
    /**
     * A RegionService; here it only takes part in deleteConfigBySite.
     */
    @Autowired
    private RegionService configCleanupService;
    @Autowired
    ApService2 apService;
    @Autowired
    private VersionService versionService;
    @Autowired
    private WlanGroupService wlanGroupService;
    @Autowired
    private OperatorRepository operatorRepository;
    /**
     * An SsidService. It supplies the SSID lists for AP moves and the TKIP and WEP checks in
     * adjustRadioModes.
     */
    @Autowired
    private SsidService wirelessSecurityService;


    /**
     * This field and the other "Cleaner" fields below are the site-scoped services that
     * deleteConfigBySite and deleteStatsBySite call without a site argument, so they depend on the
     * thread site those methods set.
     */
    @Autowired
    private ClientService monitorStatsCleaner;
    @Autowired
    private SubnetGroupService globalSettingAccessService;
    @Autowired
    private ProfileService qosSettingService;
    @Autowired
    private StationMacListService logSettingService;
    @Autowired
    private FreeAuthPolicyService globalSettingCleaner;
    @Autowired
    private ClientStatService apStatsCleaner;
    @Autowired
    private ClientHistoryService clientStatsCleaner;
    @Autowired
    private AlertService alarmStatsCleaner;
    @Autowired
    private ScheduleOperations taskService;
    @Autowired
    private SubnetRepository subnetRepository;
    @Autowired
    private GuestService portalService;

    @Autowired
    private MapService siteStatsService;
    @Autowired
    private WlanGroupRepository wlanGroupRepository;
    @Autowired
    private BandSteeringRepository bandSteeringRepository;

    /**
     * Spring injects a proxy that resolves to the current request, so the session id it yields
     * belongs to the caller of the method that is running.
     */
    @Autowired
    private HttpServletRequest request;

    @Autowired
    private MeshTopologyService meshService;

    @Autowired
    private OperatorServiceI operatorService;

    @Autowired
    private RoamingService roamingService;

    @Autowired
    private CloudUserService cloudUserService;

    @Autowired
    private CloudUserRepository cloudUserRepository;

    private final static Logger logger = LoggerFactory.getLogger(SiteService.class);

    /**
     * Returns every site ordered by id ascending, copied into a List.
     */
    @Override
    public List<Site> getSites() {

        return CollectionUtil.toList(siteRepository.findAll(new Sort(Sort.Direction.ASC, "id")));
    }

    /**
     * Builds the sites a user or operator key can see, in the order of that key's privileges.
     */
    @Override
    public List<Site> getUserSites(String userKey) {
        // A null key returns null rather than an empty list, so callers that test with
        // CollectionUtils.isEmpty treat both cases alike.
        if (null == userKey) {
            return null;
        }
        List<Privilege> privileges = privilegeService.getUserPrivileges(userKey);
        List<Site> sites = new ArrayList<>();
        for (Privilege privilege : privileges) {
            // One lookup per privilege. When no site has the privilege's key, null is added as the
            // list entry.
            sites.add(siteRepository.findBySiteName(privilege.getSiteName()));
        }

        return sites;
    }

    /**
     * Creates a site and returns its generated key under "siteName". The steps are: cap check,
     * input check, then, under the global lock, a duplicate check, key assignment, save, privilege
     * grants and initial configuration.
     */
    @Override
    public OperationResponse addSite(final Site site) {
        // The cap check runs before the null and length checks. With 100 sites stored, even a null
        // site gets SITE_LIMIT_REACHED.
        if (siteRepository.count() >= 100L) {
            logger.debug("site size {} has reached maximum", siteRepository.count());
            return new OperationResponse(ResErrorCode.SITE_LIMIT_REACHED);
        }
        // The display name must be non-empty and at most 32 characters. A 33-character name
        // returns INVALID_PARAMS.
        if (site == null || StringUtil.isEmpty(site.getName()) || site.getName().length() > 32) {
            logger.warn("site or site name is null");
            return INVALID_PARAMS;
        }

        final Site out;

        // The global lock makes the name-uniqueness check and the save atomic with respect to
        // editSite, the switches and the deletions, which take the same lock.
        synchronized (LockRegistry.globalLock) {
            Site existedSite = siteRepository.findByName(site.getName());
            if (existedSite != null) {
                logger.warn("Site {} to create is already existed.", site.getName());
                return new OperationResponse(ResErrorCode.SITE_NAME_EXISTS);
            }

            String siteKey;
            // A normal site gets a random key, regenerated until siteNameAlreadyExist finds no
            // site with it. The system default site always gets "Default" as both name and key,
            // and only one may exist.
            if (!site.isSystemDefault()) {
                siteKey = RandomKeyGenerator.generate();
                while (siteNameAlreadyExist(siteKey)) {
                    siteKey = RandomKeyGenerator.generate();
                }
                site.setSiteName(siteKey);
            } else {
                Site defaultSite = siteRepository.findBySystemDefault(true);
                if (defaultSite != null) {
                    logger.warn("DefaultSite already exist.");
                    return new OperationResponse(ResErrorCode.DEFAULT_SITE_EXISTS);
                }
                site.setName("Default");
                site.setSiteName("Default");
            }
            out = siteRepository.save(site);
            // A null result from save is treated as a database failure before any privileges are
            // granted.
            if (out == null) {
                logger.warn("DB operation Failed.");
                return new OperationResponse(ResErrorCode.DB_OPERATION_FAILED);
            }

            // Administrators get the new key first. Then, if a cloud owner exists, the owner gets
            // it too, keyed by the encrypted account id and with the owner's role.
            privilegeService.assignSiteToAdministrators(out.getSiteName());

            //assign site to cloud owner
            CloudUser cloudUser = cloudUserService.getOwner();
            if (cloudUser != null) {
                privilegeService.assignSiteToUser(cloudUser.getAccountIdEncrypted(),
                        out.getSiteName(), cloudUser.getRole());
            }

            // Only non-default sites are seeded. initSiteBasicConfig leaves the thread site set to
            // the new key.
            if (!out.isSystemDefault()) {
                OperationResult result = initSiteBasicConfig(out.getSiteName());
                // On failure the saved site and its privileges stay in place, and only the
                // response reports OPERATION_FAILED.
                if (!result.equals(OK_RESULT)) {
                    logger.warn("Failed to initSiteBasicConfig");
                    return new OperationResponse(ResErrorCode.OPERATION_FAILED);
                }
            }
        }

        JSONObject res = new JSONObject();
        res.put("siteName", out.getSiteName());

        return new OperationResponse(ResErrorCode.SUCCESS, res);
    }

    @Override
    public OperationResponse modifySite(ControlType controlType, JSONObject jsonObj) {
        // Renames a site. params.name is the new display name and params.siteName is the key of
        // the site to change.
        JSONObject params = jsonObj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return INVALID_PARAMS;
        }

        String name = params.optString("name");
        if (StringUtil.isEmpty(name)) {
            logger.warn("Invalid request, missing name");
            return INVALID_PARAMS;
        }
        // The same 1-32 character rule as addSite, but it returns INVALID_SITE_NAME instead of
        // INVALID_PARAMS.
        boolean isValid = IpValidator.isValidLength(name, 1, 32);
        if (!isValid) {
            logger.warn("Invalid site name, Site name must be 1-32 characters.");
            return new OperationResponse(ResErrorCode.INVALID_SITE_NAME);
        }

        String key = params.optString("siteName");
        // An empty key is reported as SITE_NOT_EXIST rather than as a parameter error.
        if (StringUtil.isEmpty(key)) {
            logger.warn("Site {} to edit is not exist.", key);
            return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
        }

        return editSite(key, name);
    }

    /**
     * Applies the rename under the global lock so that the uniqueness check and the save cannot
     * interleave with addSite.
     */
    private OperationResponse editSite(String key, String name) {
        synchronized (LockRegistry.globalLock) {
            Site existedSite = siteRepository.findBySiteName(key);
            if (existedSite == null) {
                logger.warn("Site {} to edit is not exist.", key);
                return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }

            Site site = siteRepository.findByName(name);

            // A name held by the same key is accepted. For example, if key k1 is named "A",
            // renaming k1 to "A" finds k1 itself and saves. If key k2 is named "A", the rename is
            // refused with SITE_NAME_EXISTS.
            if (site != null && site.getSiteName() != null && !site.getSiteName().equals(key)) {
                logger.warn("Site name {} is already existed.", name);
                return new OperationResponse(ResErrorCode.SITE_NAME_EXISTS);
            }

            existedSite.setName(name);
            siteRepository.save(existedSite);
        }

        return OK_RESPONSE;
    }

    /**
     * Moves the caller to another site. Any control type other than LOCAL or LOCAL_ALT takes the
     * cloud path.
     */
    @Override
    public OperationResponse switchSite(ControlType controlType, JSONObject jsonObj) {
        JSONObject params = jsonObj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return INVALID_PARAMS;
        }

        String siteName = params.optString("siteName");
        if (StringUtil.isEmpty(siteName)) {
            logger.warn("Invalid request, missing site");
            return INVALID_PARAMS;
        }

        if (!controlType.equals(ControlType.LOCAL) && !controlType.equals(ControlType.LOCAL_ALT)) {
            // cloud control: resolve the user from the cloud session
            String sessionId = jsonObj.optString("cloudUserSessionId");
            if (StringUtil.isEmpty(sessionId)) {
                logger.warn("Failed to find sessionId in getCurrentCloudUserInfo");
                return INVALID_SESSION;
            }

            // The cloud path resolves the session id to an account id, loads the CloudUser and
            // checks the privilege with the encrypted account id before switching.
            String accountId = CloudUserSessionUtil.getAccountId(sessionId);
            if (StringUtil.isEmpty(accountId)) {
                logger.warn("Failed to find accountId for session {}", sessionId);
                return INVALID_SESSION;
            }

            CloudUser cloudUser = cloudUserService.getCloudUserByAccountId(accountId);
            if (cloudUser == null) {
                logger.warn("Cloud user {} not exists.", CloudHelper.encodeSecret(accountId));
                return new OperationResponse(ResErrorCode.USER_NOT_EXIST);
            }

            if (privilegeService.getUserSitePrivilege(cloudUser.getAccountIdEncrypted(), siteName) == null) {
                logger.warn("Cloud user has no privilege on site {}.", siteName);
                return new OperationResponse(ResErrorCode.NO_SITE_PRIVILEGE);
            }

            // The cloud switch stores the new site on the cloud session, not on the HTTP session.
            return switchCloudUserSite(sessionId, cloudUser, siteName);
        }

        String userName = params.optString("userName");
        if (StringUtil.isEmpty(userName)) {
            logger.warn("Invalid request, missing name");
            return INVALID_PARAMS;
        }

        // Locally, the claimed userName must equal the logged-in Shiro principal and hold a
        // privilege on the site. Otherwise NO_SITE_PRIVILEGE is returned, so one user cannot
        // switch another user's site.
        String currentUser = (String) SecurityUtils.getSubject().getPrincipal();
        if (!userName.equals(currentUser) || privilegeService.getUserSitePrivilege(userName, siteName) == null) {
            logger.warn("User {} has no privilege on site {}.", userName, siteName);
            return new OperationResponse(ResErrorCode.NO_SITE_PRIVILEGE);
        }

        OperationResponse response = switchSite(userName, siteName);
        if (response.success()) {
            // The worker has already bound the session. This binding repeats it with the same id
            // and also sets the session's user flag in SessionPermissionRegistry, only on success.
            String sessionId = request.getSession().getId();
            SiteHolder.bindSessionSite(sessionId, siteName);
            SessionPermissionRegistry.setUserFlag(sessionId, true);
        }

        return response;
    }

    /**
     * Worker for a local user switch. It runs no privilege check of its own, and deleteSiteByUser
     * calls it directly to fall back to the default site.
     */
    @Override
    public OperationResponse switchSite(String userName, String newSiteKey) {
        synchronized (LockRegistry.globalLock) {
            String oldSiteKey = SiteHolder.getThreadSite();
            // A thread site must be present even though its value is not used afterwards. Without
            // one the switch fails with OPERATION_FAILED.
            if (oldSiteKey == null) {
                logger.error("fail to get old site info while switch site.");
                return new OperationResponse(ResErrorCode.OPERATION_FAILED);
            }
            User user = userRepository.findByName(userName);
            if (user == null) {
                logger.warn("User name {} not exists.", userName);
                return new OperationResponse(ResErrorCode.USER_NOT_EXIST);
            }

            Site site = siteRepository.findBySiteName(newSiteKey);
            if (site == null) {
                logger.warn("Site {} not exists.", newSiteKey);
                return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }

            // Persists the choice as the user's last site, then binds the current HTTP session to
            // the new key so later requests run in that site.
            user.setLastSite(newSiteKey);
            userRepository.save(user);
            String oldSessionId = request.getSession().getId();
            SiteHolder.bindSessionSite(oldSessionId, newSiteKey);

            JSONObject res = new JSONObject();
            res.put("siteName", site.getSiteName());

            return new OperationResponse(ResErrorCode.SUCCESS, res);
        }

    }

    /**
     * Switches a hotspot operator's site. Every failure (no thread site, unknown operator, no
     * privilege) returns the same INVALID_REQUEST. This method does not take the global lock.
     */
    @Override
    public OperationResponse switchSiteHs(String operName, String newSite) {
        String oldSite = SiteHolder.getThreadSite();
        if (oldSite == null) {
            logger.debug("fail to get old site info while switch site.");
            return new OperationResponse(ResErrorCode.INVALID_REQUEST);
        }

        Operator oper = operatorRepository.findByName(operName);
        if (oper == null) {
            return new OperationResponse(ResErrorCode.INVALID_REQUEST);
        }

        if (privilegeService.getUserSitePrivilege(operName, newSite) == null) {
            return new OperationResponse(ResErrorCode.INVALID_REQUEST);
        }

        // The operator's last site is saved before the session binding, the same order as in the
        // user switch.
        oper.setLastSite(newSite);
        operatorRepository.save(oper);
        String oldSessionId = request.getSession().getId();
        SiteHolder.bindSessionSite(oldSessionId, newSite);

        Map<String, Object> data = new HashMap<>();
        data.put("siteName", newSite);

        // The map travels as the response result. The JSON-facing switchSiteHs casts
        // response.getResult() to a map and reads "siteName" from it.
        return new OperationResponse(ResErrorCode.SUCCESS, null, data);
    }

    @Override
    public OperationResponse deleteSite(ControlType controlType, JSONObject jsonObj) {
        // Deletes the site whose key is params.siteName. It uses the same local and cloud routing
        // as switchSite.
        JSONObject params = jsonObj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return INVALID_PARAMS;
        }

        String key = params.optString("siteName");
        if (StringUtil.isEmpty(key)) {
            logger.warn("Invalid request, missing site");
            return INVALID_PARAMS;
        }

        if (!controlType.equals(ControlType.LOCAL) && !controlType.equals(ControlType.LOCAL_ALT)) {
            // cloud control: resolve the user from the cloud session
            String sessionId = jsonObj.optString("cloudUserSessionId");
            if (StringUtil.isEmpty(sessionId)) {
                logger.warn("Failed to find sessionId in getCurrentCloudUserInfo");
                return INVALID_SESSION;
            }

            String accountId = CloudUserSessionUtil.getAccountId(sessionId);
            if (StringUtil.isEmpty(accountId)) {
                logger.warn("Failed to find accountId for session {}", sessionId);
                return INVALID_SESSION;
            }

            // The cloud path passes the raw account id. deleteSiteByCloudUser looks up the cloud
            // user itself and continues even if none is found.
            return deleteSiteByCloudUser(sessionId, accountId, key);
        }

        String userName = params.optString("userName");
        if (StringUtil.isEmpty(userName)) {
            logger.warn("Invalid request, missing name");
            return INVALID_PARAMS;
        }

        return deleteSiteByUser(userName, key);
    }

    /**
     * Lock order is global lock, then the site's own lock, the same order deleteSiteByCloudUser
     * uses. Keeping both paths in this order stops them from deadlocking against each other.
     */
    private OperationResponse deleteSiteByUser(String userName, String key) {
        if (userName == null || key == null) {
            return new OperationResponse(ResErrorCode.INVALID_REQUEST);
        }

        synchronized (LockRegistry.globalLock) {
            synchronized (LockRegistry.getSiteLock(key)) {
                Site site = siteRepository.findBySiteName(key);
                if (site == null) {
                    logger.warn("Site to delete is not exist.");
                    // The per-site lock entry is dropped both when the site is already gone and
                    // right after the delete, so the registry does not keep locks for removed
                    // keys.
                    LockRegistry.removeSiteLock(key);
                    return new OperationResponse(ResErrorCode.SITE_TO_DELETE_NOT_EXIST);
                }

                // The system default site can never be deleted and is refused as INVALID_PARAMS.
                if (site.isSystemDefault()) {
                    return INVALID_PARAMS;
                }

                siteRepository.delete(site);
                LockRegistry.removeSiteLock(key);

                // Privileges are removed before the fallback and cleanupUserReferences. As a
                // result, the deleted key no longer appears in any user's privilege list when a
                // new last site is chosen.
                privilegeService.unassignSitePrivileges(key);

                // The thread site is the caller's current site. If it is empty, the user's stored
                // last site stands in for it.
                String currentSite = SiteHolder.getThreadSite();
                if (StringUtil.isEmpty(currentSite)) {
                    //this should not happen
                    logger.warn("Failed to get currentSite");
                    User user = userRepository.findByName(userName);
                    currentSite = user.getLastSite();
                }
                // For example, deleting "k1" while the caller is in "k1" switches the caller to
                // the default site's key. Deleting any other site leaves the caller where they
                // are.
                if (key.equals(currentSite)) {
                    // current site was deleted, fall back to the default site
                    Site defaultSite = siteRepository.findBySystemDefault(true);
                    // switchSite locks globalLock again. Java monitors are re-entrant, so calling
                    // it while holding the lock does not block.
                    switchSite(userName, defaultSite.getSiteName());
                }

                cleanupUserReferences(key);
            }
        }

        // AP cleanup is queued after both locks are released. scheduleApCleanup still looks up the
        // APs adopted under the deleted key, then resets upgrade state for that key.
        scheduleApCleanup(key);
        UpgradeFlow.resetUpgrade(key, null);

        return OK_RESPONSE;
    }

    @Override
    public OperationResult deleteAllSites() {

        siteRepository.deleteAll();

        return OK_RESULT;
    }

    @Override
    public OperationResult addSites(List<Site> sites) {
        return null;
    }

    @Override
    public Site getSiteBySiteName(String siteName) {
        return siteRepository.findBySiteName(siteName);
    }

    /**
     * Moves one AP to another site and resets its site-specific configuration. The AP-level steps
     * run under the AP's lock; the mesh, version, event and statistics steps run after it.
     */
    private OperationResponse moveApToSite(String apMac, String siteName) {
        String sessionSite = SiteHolder.getThreadSite();
        // The target is compared with the request's thread site, not the AP's own site. If the
        // request is in "k1" and the target is "k1", OK is returned without reading the AP.
        if (siteName.equals(sessionSite)) {
            return OK_RESPONSE;
        }

        if (siteRepository.findBySiteName(siteName) == null) {
            logger.warn("Site {} not exists.", siteName);
            return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
        }

        synchronized (LockRegistry.getApLock(apMac)) {
            Ap ap = apService.getApDetail(apMac);
            if (ap == null) {
                logger.warn("AP {} to move is not exist.", apMac);
                return new OperationResponse(ResErrorCode.AP_NOT_EXIST);
            }

            // The cache is refreshed and the old AP-to-site binding removed before the AP record
            // is changed.
            CacheTask.monitorCache.refreshCache(apMac);
            SiteHolder.unbindApSite(apMac);
            ap.setSite(siteName);
            // Placement from the old site does not carry over. The AP gets a new Location built
            // with zero coordinates.
            ap.setLocation(new Location(false, false, null, 0.0, 0.0));

            // Radio id 0 is the 2.4G default group and radio id 1 the 5G one, the same two
            // defaults initSiteBasicConfig creates for each new site.
            WlanGroup wlanGroup2g = wlanGroupRepository.findBySiteAndRadioIdAndIsDefault(siteName, 0, true);
            logger.debug("default wg 2g in new site: {}", wlanGroup2g);
            ap.setWlanGroupId2G(wlanGroup2g.getWlanId());
            ap.setWlan2g(wlanGroup2g.getName());
            List<Ssid> ssids2g = wirelessSecurityService.getSsidsByRadioIdAndWlanId(0, wlanGroup2g.getWlanId());
            // Each SSID of the new default group becomes a disabled override. A group with no
            // SSIDs gives null overrides.
            ap.setSsidOverrides(toSsidOverrides(ssids2g));

            WlanGroup wlanGroup5g = wlanGroupRepository.findBySiteAndRadioIdAndIsDefault(siteName, 1, true);
            logger.debug("default wg 5g in new site: {}", wlanGroup5g);
            ap.setWlanGroupId5G(wlanGroup5g.getWlanId());
            ap.setWlan5g(wlanGroup5g.getName());
            List<Ssid> ssids5g = wirelessSecurityService.getSsidsByRadioIdAndWlanId(1, wlanGroup5g.getWlanId());
            ap.setSsidOverrides5g(toSsidOverrides(ssids5g));

            ApHelper.prepare(ap);
            // This runs after setSite, so the TKIP, WEP and WMM checks read the target site's
            // settings.
            adjustRadioModes(ap);

            // The reworked AP is saved before roaming info is cleared and before the lock is
            // released.
            apService.refreshAp(ap);

            //if AP is changing site, its roaming records should be cleared
            roamingService.clearApRoamingInfo(apMac, true);
        }

        // unlink from parent AP
        Ap ap = apService.getApByMac(apMac);
        // A wirelessly linked AP with a known mesh parent is told to disconnect from that parent.
        // Mesh config and uplink are then removed in every case.
        if (ap.getWirelessLinked() && ap.getMeshConf() != null && !StringUtil.isEmpty(ap.getMeshConf().getParentApMac())) {
            meshService.sendDisconnectCommand(ap.getMeshConf().getParentApMac(), apMac);
        }
        meshService.deleteMeshConf(ap);
        meshService.removeUplink(ap.getMac());

        versionService.refreshVersion(apMac);

        // force forget AP
        MonitorEvents.broadcastEvent(EventType.EVENT_FORGET, ForgetType.class, ForgetType.FORGET_NO_RESET, apMac);

        // clear history data
        apService.deleteApStats(apMac, SiteHolder.getThreadSite());

        // A wirelessly linked AP has its status set to 0 after the move.
        if (ap.getWirelessLinked()) {
            apService.setApStatus(ap.getId(), 0);
        }

        return OK_RESPONSE;
    }

    @Override
    public OperationResponse moveSite(ControlType controlType, JSONObject jsonObj) {
        // Both params.apMac and params.siteName must be non-empty before the move is attempted.
        JSONObject params = jsonObj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return INVALID_PARAMS;
        }

        String siteName = params.optString("siteName");
        String apMac = params.optString("apMac");
        if (StringUtil.isEmpty(apMac) || StringUtil.isEmpty(siteName)) {
            logger.warn("Invalid request, missing name");
            return INVALID_PARAMS;
        }

        return moveApToSite(apMac, siteName);
    }


    /**
     * This overload and the next two fill the missing sort and filter arguments with null and end
     * in the four-argument form.
     */
    public List<Site> getList(QueryPage page) {
        return getList(page, null);
    }

    public List<Site> getList(QueryPage page, QuerySort sort) {
        return getList(page, sort, null, null);
    }

    public List<Site> getList(QueryPage pagination, List<QueryFilter> quickQueryFilters,
                              List<QueryFilter> advancedQueryFilters) {
        return getList(pagination, null, quickQueryFilters, advancedQueryFilters);
    }

    public List<Site> getList(QueryPage pagination,
                              QuerySort sort,
                              List<QueryFilter> quickQueryFilters,
                              List<QueryFilter> advancedQueryFilters) {
        // Paging, sorting and both filter lists go straight to the repository query.
        return siteRepository.getByFilters(pagination, sort, quickQueryFilters, advancedQueryFilters);
    }

    @Override
    public long count(List<QueryFilter> quickQueryFilters, List<QueryFilter> advancedQueryFilters) {
        // Counts with the same quick and advanced filters that getList applies, so a grid total
        // matches its pages.
        return siteRepository.countByFilters(quickQueryFilters, advancedQueryFilters);
    }

    @Override
    public boolean siteNameAlreadyExist(String key) {
        Site site = siteRepository.findBySiteName(key);
        return site != null;
    }

    @Override
    public OperationResponse getGridSites(ControlType controlType, JSONObject jsonObj) {
        JSONObject params = jsonObj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return INVALID_PARAMS;
        }

        // json-lib copies params into a QueryData bean by property name.
        QueryData queryData = (QueryData) JSONObject.toBean(params, QueryData.class);
        // Without a sort name the grid is sorted by id ascending, the same order getSites uses.
        if (StringUtil.isEmpty(queryData.getSortName())) {
            queryData.setSortName("id");
            queryData.setSortOrder("asc");
        }
        Grid<Site> grid = new Grid<>(queryData);
        // The total row count is set before the page is fetched. Both use the grid's filters.
        grid.setTotalRows(count(grid));
        List<Site> list = getList(grid);
        grid.setData(list);

        return new OperationResponse(ResErrorCode.SUCCESS, grid);
    }

    /**
     * Seeds a new site with its basic configuration. The thread site is set first because the
     * initializer and wlanGroupService calls take no site argument and act on the current thread
     * site.
     */
    private OperationResult initSiteBasicConfig(String siteName) {
        SiteHolder.setThreadSite(siteName);

        // All defaults come from the loaded init data. If it cannot be loaded, nothing is seeded
        // and INIT_DATA_FAILED is returned.
        Data initData = FileUtil.loadInitData();
        if (initData == null) {
            logger.error("Failed to load InitData.json, initSiteBasicConfig failed");
            return INIT_DATA_FAILED;
        }

        globalSettingInitializer.initGlobalEnable(initData.getGlobalEnable());
        globalSettingInitializer.initLogSetting(initData.getLogSetting());
        globalSettingInitializer.initQosSetting(initData.getQosSetting());
        globalSettingInitializer.initWireless(initData.getWireless());
        globalSettingInitializer.initBandSteering();
        globalSettingInitializer.initSsh(initData.getSshSetting());

        globalSettingInitializer.initManagementVlan(initData.getManagementVlanSetting());

        globalSettingInitializer.initMeshSetting();

        globalSettingInitializer.initRoamingSetting();

        // Generate random password for user account
        String generatedPassword = RandomKeyGenerator.generate();
        // The password from the init data is replaced with a random one, so each site's user
        // account gets its own value.
        initData.getUserAccountSetting().setPassword(generatedPassword);
        globalSettingInitializer.initUserAccountSetting(initData.getUserAccountSetting());

        // wlan group: the same object is saved for 2.4G and then for 5G
        WlanGroup wlanGroup = new WlanGroup();
        wlanGroup.setIsDefault(true);
        wlanGroup.setMaxSsids(8);
        wlanGroup.setName("Default");
        wlanGroup.setRadioId(0);
        // The first save stores the 2.4G default group, with radio id 0 and at most 8 SSIDs.
        wlanGroupService.saveWlanGroup(wlanGroup, false);

        wlanGroup.setRadioId(1);
        wlanGroup.setWlanId(null); // new wlanId would be generated
        // Clearing the id as well as the wlanId makes the second save store a separate 5G group
        // instead of updating the record just saved for radio 0.
        wlanGroup.setId(null);
        wlanGroupService.saveWlanGroup(wlanGroup, false);

        // Default subnet group
        AccessSubnetGroup defaultGroup = new AccessSubnetGroup("Default", "block", true);
        // The subnet group is saved through the repository directly, so its site is set explicitly
        // rather than taken from the thread site.
        defaultGroup.setSite(siteName);
        subnetRepository.save(defaultGroup);

        return OK_RESULT;
    }

    /**
     * A fixed-size pool of CommonConstants.THREAD_POOL_SIZE threads, created with the bean and
     * shared by every site deletion.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(CommonConstants.THREAD_POOL_SIZE);

    /**
     * Reads the site's adopted APs on the calling thread. It then hands this service, that list
     * and the site key to a SiteCleanupTask on the pool, so the deletion request returns without
     * waiting.
     */
    private void scheduleApCleanup(String siteName) {
        List<Ap> removedApList = apService.getSiteAdoptedAps(siteName);
        executorService.execute(new SiteCleanupTask(this, removedApList, siteName));
    }


    /**
     * Deletes a site's configuration. The thread site is set first because most deleteBySite calls
     * take no argument; only the privilege deletion gets the key explicitly. The thread site stays
     * set afterwards.
     */
    @Override
    public OperationResult deleteConfigBySite(String siteName) {
        SiteHolder.setThreadSite(siteName);

        globalSettingInitializer.deleteBySite();
        privilegeService.deleteSitePrivilege(siteName);
        wlanGroupService.deleteBySite();
        configCleanupService.deleteBySite();

        wirelessSecurityService.deleteBySite();
        globalSettingAccessService.deleteBySite();
        qosSettingService.deleteBySite();
        logSettingService.deleteBySite();
        globalSettingCleaner.deleteBySite();
        taskService.deleteBySite();
        portalService.deleteBySite();

        return OK_RESULT;
    }

    /**
     * Deletes the site's AP, client, history, alert and map data the same way, through the thread
     * site set first.
     */
    @Override
    public OperationResult deleteStatsBySite(String siteName) {
        SiteHolder.setThreadSite(siteName);

        apStatsCleaner.deleteBySite();
        monitorStatsCleaner.deleteBySite();
        clientStatsCleaner.deleteBySite();
        alarmStatsCleaner.deleteBySite();
        siteStatsService.deleteBySite();

        return OK_RESULT;

    }

    /**
     * Repoints references to a deleted site. Each local or cloud user whose last site is that key
     * gets the site of their first remaining privilege, or null if none remain. For example, a
     * user left with privileges on k2 and k3 gets k2.
     */
    private void cleanupUserReferences(String siteName) {
        // clean up user's reference to site
        List<User> users = userRepository.findByLastSite(siteName);
        if (!CollectionUtils.isEmpty(users)) {
            for (User user : users) {
                List<Privilege> privileges = privilegeService.getUserPrivileges(user.getName());
                if (CollectionUtils.isEmpty(privileges)) {
                    user.setLastSite(null);
                } else {
                    user.setLastSite(privileges.get(0).getSiteName());
                }

                userRepository.save(user);
            }
        }

        // remove cached sessions
        SessionUtil.clearSessions(siteName);

        // clear user's reference to site
        List<CloudUser> cloudUsers = cloudUserService.findByLastSite(siteName);
        if (!CollectionUtils.isEmpty(cloudUsers)) {
            for (CloudUser cloudUser : cloudUsers) {
                // Cloud users' privileges are keyed by the encrypted account id, not by a user
                // name.
                List<Privilege> privileges = privilegeService.getUserPrivileges(cloudUser.getAccountIdEncrypted());
                if (CollectionUtils.isEmpty(privileges)) {
                    cloudUser.setLastSite(null);
                } else {
                    cloudUser.setLastSite(privileges.get(0).getSiteName());
                }

                cloudUserRepository.save(cloudUser);
            }
        }

        // clear session registered to deleting site
        CloudUserSessionUtil.clearSiteBindings(siteName);
    }

    /**
     * Turns a wlan group's SSIDs into per-AP overrides. Each one starts disabled, keeps the global
     * SSID name and PSK, and has VLAN off with id 0. Null or empty input returns null rather than
     * an empty list.
     */
    private List<SsidOverride> toSsidOverrides(List<Ssid> ssids) {
        if (CollectionUtils.isEmpty(ssids)) {
            return null;
        }

        List<SsidOverride> overrides = new ArrayList<>();
        for (Ssid ssid : ssids) {
            SsidOverride override = new SsidOverride();
            // The override index is the SSID's numeric id, which links the override back to its
            // global SSID.
            override.setIndex(ssid.getIdInt());
            override.setEnable(false);
            override.setGlobalSsid(ssid.getName());
            override.setRadioId(ssid.getRadioId());
            override.setSsid(ssid.getName());
            override.setPsk(ssid.getWirelessPasswordPsk());
            override.setVlanEnable(false);
            override.setVlanId(0);

            overrides.add(override);
        }

        return overrides;
    }

    /**
     * Lowers radio modes that the AP's new site settings do not allow. The thread site is switched
     * to the AP's site for the checks, then set back to the caller's site at the end.
     */
    private void adjustRadioModes(Ap ap) {
        String oldSite = SiteHolder.getThreadSite();
        SiteHolder.setThreadSite(ap.getSite());

        Radio radio2g = ap.getRadio();
        // On 2.4G, mode "2" becomes "4" if the radio 0 group has TKIP or WEP configured, or if QoS
        // WMM is disabled for radio 0. Other modes are left as they are.
        if (radio2g != null && radio2g.getRadioMode().equals("2")) {
            if (wirelessSecurityService.isTkipConfigured(0, ap.getWlanGroupId2G())
                    || wirelessSecurityService.isWepConfigured(0, ap.getWlanGroupId2G())
                    || globalSettingInitializer.isQoSWmmDisabled(0)) {
                radio2g.setRadioMode("4");
            }
        }

        Radio radio5g = ap.getRadio5g();
        if (radio5g != null) {
            // 5G rules depend on the model. For models CommonResponses.isSpecialModel matches, "8"
            // or "9" becomes "10". For the rest, "2" becomes "7". Both use the same TKIP, WEP and
            // WMM conditions on radio 1.
            if (CommonResponses.isSpecialModel(ap.getDeviceMisc(), ap.getModel())) {
                if (radio5g.getRadioMode().equals("8") || radio5g.getRadioMode().equals("9")) {
                    if (wirelessSecurityService.isTkipConfigured(1, ap.getWlanGroupId5G())
                            || wirelessSecurityService.isWepConfigured(1, ap.getWlanGroupId5G())
                            || globalSettingInitializer.isQoSWmmDisabled(1)) {
                        radio5g.setRadioMode("10");
                    }
                }
            } else {
                if (radio5g.getRadioMode().equals("2")) {
                    if (wirelessSecurityService.isTkipConfigured(1, ap.getWlanGroupId5G())
                            || wirelessSecurityService.isWepConfigured(1, ap.getWlanGroupId5G())
                            || globalSettingInitializer.isQoSWmmDisabled(1)) {
                        radio5g.setRadioMode("7");
                    }
                }
            }
        }

        // The caller's site is restored so that moveApToSite's later steps still see the request's
        // site.
        SiteHolder.setThreadSite(oldSite);
    }

    // begin of APIs for site management

    @Override
    public OperationResponse addSite(ControlType controlType, JSONObject jsonObj) {
        // Creates a site from params.name. The name is checked for 1-32 characters here, then a
        // non-default Site goes through addSite, which applies the site cap and the duplicate-name
        // check.
        JSONObject params = jsonObj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return INVALID_PARAMS;
        }

        String siteName = params.optString("name");
        boolean valid = IpValidator.isValidLength(siteName, 1, 32);
        if (!valid) {
            logger.warn("Invalid site name, Site name must be 1-32 characters.");
            return new OperationResponse(ResErrorCode.INVALID_SITE_NAME);
        }

        return addSite(new Site(siteName, false));
    }

    @Override
    public OperationResponse getConfigurableSites(ControlType controlType, JSONObject jsonObj) {
        // Lists the sites the caller can see and marks those the user in params.userName holds
        // privileges on. This feeds a site-assignment selection for that user.
        JSONObject params = jsonObj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return INVALID_PARAMS;
        }

        String userName = null;
        List<Site> selectedSites = null;

        // Only CLOUD and CLOUD_ALT take the session path here, while switchSite and deleteSite
        // treat every non-local type as cloud.
        if (controlType.equals(ControlType.CLOUD) || controlType.equals(ControlType.CLOUD_ALT)) {
            String sessionId = jsonObj.optString("cloudUserSessionId");
            if (StringUtil.isEmpty(sessionId)) {
                logger.warn("Failed to find sessionId in getCurrentCloudUserInfo");
                return INVALID_SESSION;
            }

            String accountId = CloudUserSessionUtil.getAccountId(sessionId);
            if (StringUtil.isEmpty(accountId)) {
                logger.warn("Failed to find accountId for session {}", sessionId);
                return INVALID_SESSION;
            }

            userName = params.optString("userName");
            // use accountIdEncrypted instead of userName as key for site mapping
            selectedSites = getUserSites(CloudHelper.encodeSecret(accountId));
        } else {
            userName = params.optString("userName");
            // Locally, the visible sites are those of the logged-in Shiro principal, not of the
            // user being edited.
            String operName = (String) SecurityUtils.getSubject().getPrincipal();
            selectedSites = getUserSites(operName);
        }

        // For example, if the caller sees k1 and k2 and the user holds a privilege on k2, only k2
        // is marked selected. Privileges on sites the caller cannot see are ignored.
        if (!CollectionUtils.isEmpty(selectedSites)) {
            List<Privilege> privileges = privilegeService.getUserPrivileges(userName);
            if (!CollectionUtils.isEmpty(privileges)) {
                for (Privilege privilege : privileges) {
                    int index = indexOfSite(privilege, selectedSites);
                    if (index > -1) {
                        selectedSites.get(index).setSelected(true);
                    }
                }
            }
        }

        Map<String, Object> data = new HashMap<>();
        data.put("data", selectedSites);
        return new OperationResponse(ResErrorCode.SUCCESS, data);
    }

    @Override
    public OperationResponse switchSiteHs(ControlType controlType, JSONObject jsonObj) {
        // Only local control may switch an operator's site. Other types get LOCAL_CONTROL_ONLY.
        if (!controlType.equals(ControlType.LOCAL_ALT) && !controlType.equals(ControlType.LOCAL)) {
            logger.warn("switchSiteHs only support local control");
            return LOCAL_CONTROL_ONLY;
        }

        JSONObject params = jsonObj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return INVALID_PARAMS;
        }

        // The default of null means a missing siteName is rejected by the isEmpty check.
        String siteName = params.optString("siteName", null);
        if (StringUtil.isEmpty(siteName)) {
            return INVALID_PARAMS;
        }

        // The operator is always the logged-in principal, so an operator can only switch their own
        // site.
        String operator = (String) SecurityUtils.getSubject().getPrincipal();

        OperationResponse response = switchSiteHs(operator, siteName);
        if (!response.success()) {
            return response;
        }

        // The unchecked cast relies on the worker putting a map holding "siteName" as the result.
        Map<String, String> data = (Map<String, String>) response.getResult();
        String newSiteName = data.get("siteName");

        String sessionId = request.getSession().getId();
        SiteHolder.bindSessionSite(sessionId, newSiteName);

        return response;
    }

    @Override
    public OperationResponse getCurrentSite(ControlType controlType, JSONObject jsonObj) {
        // Returns the site record for the thread's current key, which may be null if no site has
        // that key.
        String siteName = SiteHolder.getThreadSite();
        Site site = getSiteBySiteName(siteName);

        return new OperationResponse(ResErrorCode.SUCCESS, site);
    }


    @Override
    public OperationResponse getOperatorSites(ControlType controlType, JSONObject jsonObj) {
        // For non-local control and for principals that are not operators, the response is SUCCESS
        // with a message and no data, not an error.
        if (!controlType.equals(ControlType.LOCAL_ALT) && !controlType.equals(ControlType.LOCAL)) {
            return new OperationResponse(ResErrorCode.SUCCESS, "Current user is not operator.", null);
        }

        String operId = (String) SecurityUtils.getSubject().getPrincipal();
        // Privileges are checked before the operator lookup, so a principal with none gets
        // NO_SITE_PRIVILEGE even if it is not an operator.
        List<Privilege> privileges = privilegeService.getUserPrivileges(operId);
        if (CollectionUtils.isEmpty(privileges)) {
            return new OperationResponse(ResErrorCode.NO_SITE_PRIVILEGE);
        }

        Operator oper = operatorService.getOperByName(operId);
        if (oper == null) {
            return new OperationResponse(ResErrorCode.SUCCESS, "Current user is not operator.", null);
        }

        // The thread site marks the last-visited entry, with the operator's stored last site as a
        // fallback.
        String lastVisitedSite = SiteHolder.getThreadSite();
        if (lastVisitedSite == null) {
            //this should not happen
            logger.warn("ThreadSite is null, use last site");
            lastVisitedSite = oper.getLastSite();
        }

        List<Site> sites = new ArrayList<>();
        for (Privilege privilege : privileges) {
            Site site = getSiteBySiteName(privilege.getSiteName());
            if (site.getSiteName().equals(lastVisitedSite)) {
                site.setLastVisited(true);
            }

            sites.add(site);
        }

        Map<String, Object> data = new HashMap<>();
        data.put("data", sites);
        return new OperationResponse(ResErrorCode.SUCCESS, data);
    }


    @Override
    public OperationResponse checkSiteOverLimit(ControlType controlType, JSONObject jsonObj) {
        // The same 100-site cap addSite enforces. With 100 sites stored this reports true, and
        // addSite would refuse a new one.
        boolean overLimit = siteRepository.count() >= 100L;
        Map<String, Object> data = new HashMap<>();
        data.put("data", overLimit);
        return new OperationResponse(ResErrorCode.SUCCESS, data);
    }



    // end of APIs for site management
    
    private int indexOfSite(Privilege privilege, List<Site> sites) {
        // Linear search by site key. It returns the first matching index or -1, which
        // getConfigurableSites uses to skip privileges outside the caller's list.
        int index = -1;
        for (int i = 0; i < sites.size(); i++) {
            if (sites.get(i).getSiteName().equals(privilege.getSiteName())) {
                return i;
            }
        }
        return index;
    }

    /**
     * Cloud version of the site switch. It stores the last site through the cloud user service and
     * binds the cloud session, leaving the HTTP session alone. Like the local worker, it needs a
     * thread site and checks no privilege.
     */
    private OperationResponse switchCloudUserSite(String sessionId, CloudUser cloudUser, String newSiteKey) {
        synchronized (LockRegistry.globalLock) {
            String oldSiteKey = SiteHolder.getThreadSite();
            if (oldSiteKey == null) {
                logger.error("fail to get old site info while switch site.");
                return new OperationResponse(ResErrorCode.OPERATION_FAILED);
            }

            Site site = siteRepository.findBySiteName(newSiteKey);
            if (site == null) {
                logger.warn("Site {} not exists.", newSiteKey);
                return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }

            cloudUser.setLastSite(newSiteKey);
            cloudUserService.saveCloudUser(cloudUser);

            CloudUserSessionUtil.bindSite(sessionId, newSiteKey);

            JSONObject res = new JSONObject();
            res.put("siteName", site.getSiteName());

            return new OperationResponse(ResErrorCode.SUCCESS, res);
        }
    }

    /**
     * Cloud version of deleteSiteByUser, with the same locks, default-site refusal and privilege
     * removal. The fallback to the default site goes through the cloud user and cloud session
     * instead of the local user.
     */
    private OperationResponse deleteSiteByCloudUser(String sessionId, String accountId, String key) {
        if (accountId == null || key == null) {
            return new OperationResponse(ResErrorCode.INVALID_REQUEST);
        }

        synchronized (LockRegistry.globalLock) {
            synchronized (LockRegistry.getSiteLock(key)) {
                Site site = siteRepository.findBySiteName(key);
                if (site == null) {
                    logger.warn("Site to delete is not exist.");
                    LockRegistry.removeSiteLock(key);
                    return new OperationResponse(ResErrorCode.SITE_TO_DELETE_NOT_EXIST);
                }

                if (site.isSystemDefault()) {
                    return INVALID_PARAMS;
                }

                siteRepository.delete(site);
                LockRegistry.removeSiteLock(key);

                // clear user privileges for this site
                privilegeService.unassignSitePrivileges(key);

                // The cloud user is looked up by raw account id. If none is found, no switch
                // happens, but the site stays deleted and cleanup continues.
                CloudUser cloudUser = cloudUserService.getCloudUserByAccountId(accountId);
                if (cloudUser != null) {
                    String currentSite = SiteHolder.getThreadSite();
                    if (StringUtil.isEmpty(currentSite)) {
                        //this should not happen
                        logger.warn("Failed to get currentSite for deleteSiteByCloudUser");
                        currentSite = cloudUser.getLastSite();
                    }
                    if (key.equals(currentSite)) {
                        // current site was deleted, fall back to the default site
                        Site defaultSite = siteRepository.findBySystemDefault(true);
                        switchCloudUserSite(sessionId, cloudUser, defaultSite.getSiteName());
                    }
                } else {
                    // Only the encoded form of the account id is logged.
                    logger.error("Failed to find cloudUer for accountIdEncrypted {}",
                            CloudHelper.encodeSecret(accountId));
                }

                cleanupUserReferences(key);
            }
        }

        // AP cleanup is queued outside the locks as in the local path. No upgrade reset follows
        // here.
        scheduleApCleanup(key);

        return OK_RESPONSE;
    }
}
