/*
 * Manages WLAN groups, the per-site containers that SSIDs and APs are assigned to, taking the site
 * of every operation from the thread-bound value in SiteHolder. Request handlers read the params
 * object of a JSON message, validate or extract its fields and delegate to doAddWlanGroup,
 * doModifyWlanGroup or doDeleteWlanGroup. Those three hold the monitor LockRegistry returns for
 * the site name while they confirm the site exists, check name uniqueness within it and write.
 * Deletion moves the group's APs into the site's default group, which getDefWlanGroupOfCurrentSite
 * creates on demand, then removes SSIDs, guests and the group itself.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.WlanGroup;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.monitor.globalsetting.model.WlanGroupModel;
import com.elranex.eap.monitor.globalsetting.repo.WlanGroupRepository;
import com.elranex.eap.monitor.globalsetting.service.SsidSettingServiceI;
import com.elranex.eap.monitor.globalsetting.service.WlanGroupServiceI;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.portal.repo.GuestRepository;
import com.elranex.eap.monitor.portal.service.RadiusServiceI;
import com.elranex.eap.monitor.portal.service.impl.GuestService;
import com.elranex.eap.monitor.roaming.service.IRoamingService;
import com.elranex.eap.monitor.site.service.SiteServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.site.SiteUtil;
import com.elranex.eap.util.validation.BeanValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.validation.Validator;

import org.apache.shiro.util.CollectionUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@KeepClass
public class WlanGroupService implements WlanGroupServiceI {
    private static final Logger logger = LoggerFactory.getLogger(WlanGroupService.class);
    /**
     * Field-injected, like guestRepository; the remaining collaborators are supplied through
     * setters, and a setter also exists for this repository.
     */
    @Autowired
    private WlanGroupRepository wlanGroupRepository;
    @Autowired
    private GuestRepository guestRepository;
    /**
     * Null until its setter runs; siteService and validator are needed by add and modify, while
     * the others are used only by deletion.
     */
    private SsidSettingServiceI ssidService;
    private ApServiceI apService;
    private SiteServiceI siteService;
    private Validator validator;
    private IRoamingService roamingService;
    private RadiusServiceI radiusService;
    private GuestService guestService;

    public void setWlanGroupRepository(WlanGroupRepository wlanGroupRepository) {
        this.wlanGroupRepository = wlanGroupRepository;
    }

    public void setSsidService(SsidSettingServiceI ssidService) {
        this.ssidService = ssidService;
    }

    public void setApService(ApServiceI apService) {
        this.apService = apService;
    }

    public void setSiteService(SiteServiceI siteService) {
        this.siteService = siteService;
    }

    public void setValidator(Validator validator) {
        this.validator = validator;
    }

    public void setRoamingService(IRoamingService roamingService) {
        this.roamingService = roamingService;
    }

    public void setRadiusService(RadiusServiceI radiusService) {
        this.radiusService = radiusService;
    }

    public void setGuestService(GuestService guestService) {
        this.guestService = guestService;
    }

    @Override
    public List<WlanGroup> getAll() {
        // Returns groups of every site, unlike getAllBySite, which filters by the thread's site.
        return CollectionUtil.toList(wlanGroupRepository.findAll());
    }

    @Override
    public OperationResponse getWlanGroupList(ControlType controlType, JSONObject params) {
        Map<String, Object> result = new HashMap();
        List<WlanGroupModel> groupList = new ArrayList<>();
        // Only groups of the thread's site are listed, in ascending id order; a null or empty
        // result still yields an empty data list.
        List<WlanGroup> wg = getAllBySite();
        if (!CollectionUtils.isEmpty(wg)) {
            for (WlanGroup wlanGroup : wg) {
                groupList.add(new WlanGroupModel(wlanGroup));

            }
        }
        result.put("data", groupList);
        // Ceiling reported to the client; doAddWlanGroup enforces the same 500 when its needLimit
        // flag is true.
        result.put("maxWlanGroups", 500);
        return new OperationResponse(ResErrorCode.SUCCESS, result);
    }

    @Override
    public WlanGroup getWlanGroup(String wlanId) {
        // A null id returns null without a repository query; no site check is made, so callers
        // that need one compare getSite themselves.
        if (null != wlanId) {
            return wlanGroupRepository.findByWlanId(wlanId);
        }
        return null;
    }

    @Override
    public String getWlanGroupName(String wlanId) {
        WlanGroup wlan = getWlanGroup(wlanId);
        return wlan == null ? null : wlan.getName();
    }

    @Override
    public WlanGroup getDefWlanGroupOfCurrentSite() {
        String site = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(site)) {
            logger.error("Can't get default wlan group of site null");
            return null;
        }
        // At most one default group per site is expected here, identified by the isDefault flag.
        WlanGroup defWlanGroup = wlanGroupRepository.findBySiteAndIsDefault(site, true);
        if (defWlanGroup == null) {
            logger.error("Failed to get default wlan group for site {}, create one", site);
            // A missing default is built and saved through doAddWlanGroup with needLimit false, so
            // the 500 ceiling never blocks it; that call fills in the wlanId and site on this same
            // object, which is then returned. Null comes back if the site is unknown to
            // siteService or a group already named Default exists in the site.
            defWlanGroup = new WlanGroup();
            defWlanGroup.setIsDefault(true);
            defWlanGroup.setSite(site);
            defWlanGroup.setName("Default");
            if (!doAddWlanGroup(defWlanGroup, false).success()) {
                logger.error("Failed to auto create default wlanGroup for site {}", site);
                return null;
            }
        }
        return defWlanGroup;
    }

    @Override
    public boolean isWlanIdExist(String wlanId) {
        if (wlanId == null) {
            return false;
        }
        // The lookup ignores site, so an id used by any site counts as taken.
        WlanGroup group = wlanGroupRepository.findByWlanId(wlanId);
        return group != null;
    }

    @Override
    public void saveWlanGroup2Db(WlanGroup wlanGroup) {
        // Saves as given, without site checks, locking or id generation.
        wlanGroupRepository.save(wlanGroup);
    }

    @Override
    public OperationResponse addWlanGroup(ControlType controlType, JSONObject requestMessage) {
        JSONObject params = requestMessage.optJSONObject("params");
        if (null == params) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        WlanGroupModel wlanGroupModel = JsonUtils.fromJson(params.toString(), WlanGroupModel.class);
        OperationResponse validateResponse = BeanValidator.validate(validator, wlanGroupModel);
        if (!validateResponse.success()) {
            return validateResponse;
        }
        // Only the validated name is copied; id, site and default flag are set by doAddWlanGroup,
        // so a client cannot choose an id or create a default group.
        WlanGroup wlanGroup = new WlanGroup();
        wlanGroup.setName(wlanGroupModel.getName());
        return doAddWlanGroup(wlanGroup, true);
    }

    @Override
    public OperationResponse modifyWlanGroup(ControlType controlType, JSONObject requestMessage) {
        JSONObject params = requestMessage.optJSONObject("params");
        if (null == params) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        WlanGroupModel wlanGroupModel = JsonUtils.fromJson(params.toString(), WlanGroupModel.class);
        OperationResponse validateResponse = BeanValidator.validate(validator, wlanGroupModel);
        if (!validateResponse.success()) {
            return validateResponse;
        }
        // Only id and name are carried over, and doModifyWlanGroup copies just the name onto the
        // stored entity.
        WlanGroup wlanGroup = new WlanGroup();
        wlanGroup.setWlanId(wlanGroupModel.getWlanId());
        wlanGroup.setName(wlanGroupModel.getName());
        return doModifyWlanGroup(wlanGroup);
    }

    @Override
    public OperationResponse doAddWlanGroup(WlanGroup wlanGroup, boolean needLimit) {
        if (null == wlanGroup) {
            logger.warn("Invalid request parameter.");
            return CommonResponses.INVALID_PARAMS;
        }
        String siteName = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(siteName)) {
            return new OperationResponse(ResErrorCode.INVALID_SITE);
        }
        // The site check, name check, id generation and save all run while this site's monitor is
        // held, shared with the modify and delete paths.
        synchronized (LockRegistry.getLock(siteName)) {
            if (!siteService.siteNameAlreadyExist(siteName)) {
                logger.warn("Invalid sitName.");
                // On an unknown site the registry entry for that name is dropped before returning.
                LockRegistry.removeLock(siteName);
                return new OperationResponse(ResErrorCode.INVALID_SITE);
            }
            // Names are unique per site only; the same name may exist in another site.
            WlanGroup wg = wlanGroupRepository.findBySiteAndName(siteName, wlanGroup.getName());
            if (null != wg) {
                logger.warn("WLAN Group {} already existed.", wlanGroup.getName());
                OperationResponse response = new OperationResponse(ResErrorCode.WLAN_GROUP_EXISTS);
                response.setMsg(String.format("WLAN Group %S already existed.", wlanGroup.getName()));
                return response;
            }

            if (needLimit) {
                // Compared against the same 500 shown as maxWlanGroups: a count of 499 lets the
                // add proceed, while 500 returns WLAN_GROUP_LIMIT_REACHED.
                long curWlanGroupCount = wlanGroupRepository.count();
                if (curWlanGroupCount >= 500L) {
                    logger.warn("The number of WLAN groups has reached the limit.");
                    return new OperationResponse(ResErrorCode.WLAN_GROUP_LIMIT_REACHED);
                }
            }
            String wlanId = null;
            // Generate ids until one is not yet in use
            do {
                // Candidates come from the generator also used for site names; each is tested with
                // isWlanIdExist, which checks ids across all sites.
                wlanId = SiteUtil.generateSiteName();
            } while (isWlanIdExist(wlanId));

            wlanGroup.setWlanId(wlanId);
            wlanGroup.setSite(SiteHolder.getThreadSite());
            wlanGroupRepository.save(wlanGroup);
        }
        // The generated id is returned under wlanId so the caller can refer to the new group.
        HashMap<String, String> rst = new HashMap<>();
        rst.put("wlanId", wlanGroup.getWlanId());
        return new OperationResponse(ResErrorCode.SUCCESS, rst);
    }

    @Override
    public OperationResponse doModifyWlanGroup(WlanGroup wlanGroup) {
        if (null == wlanGroup) {
            logger.warn("Invalid request parameter.");
            return CommonResponses.INVALID_PARAMS;
        }
        String siteName = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(siteName)) {
            return new OperationResponse(ResErrorCode.INVALID_SITE);
        }
        synchronized (LockRegistry.getLock(siteName)) {
            if (!siteService.siteNameAlreadyExist(siteName)) {
                logger.warn("Invalid sitName.");
                LockRegistry.removeLock(siteName);
                return new OperationResponse(ResErrorCode.INVALID_SITE);
            }
            WlanGroup wg = wlanGroupRepository.findBySiteAndName(siteName, wlanGroup.getName());
            // A group holding the requested name blocks the rename only when it is a different
            // group, so renaming a group to its current name passes.
            if (null != wg && !wg.getWlanId().equals(wlanGroup.getWlanId())) {
                logger.warn("WLAN Group {} already existed.", wlanGroup.getName());
                return new OperationResponse(ResErrorCode.WLAN_GROUP_EXISTS);
            }
            // Lookup is by id across all sites, so the following check refuses a group that
            // belongs to another site with INVALID_PARAMS.
            WlanGroup old = wlanGroupRepository.findByWlanId(wlanGroup.getWlanId());
            if (null == old) {
                logger.warn("Failed to find wlanGroup of {}.", wlanGroup.getWlanId());
                return CommonResponses.INVALID_PARAMS;
            }
            if (!Objects.equals(siteName, old.getSite())) {
                logger.warn("Failed to modify wlangroup while user site {} is not in wlangroup site {}!", siteName,
                        old.getSite());
                return CommonResponses.INVALID_PARAMS;
            }
            // A null isDefault counts as not default, so such a group can be renamed.
            if (old.getIsDefault() != null && old.getIsDefault()) {
                logger.warn("Default wlan group can't be edited.");
                return new OperationResponse(ResErrorCode.DEFAULT_WLAN_GROUP_NOT_EDITABLE);
            }
            old.setName(wlanGroup.getName());
            wlanGroupRepository.save(old);
            // Guest records also hold the group name, so they are updated in the same locked step
            // to show the new name.
            updateGuestWlanGroupName(old.getWlanId(), old.getName());
        }
        return CommonResponses.SUCCESS_RESPONSE;
    }

    private void updateGuestWlanGroupName(String wlanId, String wlanName) {
        guestRepository.updateWlanGroupName(wlanId, wlanName);
    }

    /**
     * clearOfflineAp is only passed through to apService for each moved AP; its effect lies in
     * that service.
     */
    private OperationResponse doDeleteWlanGroup(String wlanId, boolean clearOfflineAp) {
        if (null == wlanId) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        String siteName = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(siteName)) {
            return new OperationResponse(ResErrorCode.INVALID_SITE);
        }
        synchronized (LockRegistry.getLock(siteName)) {
            if (!siteService.siteNameAlreadyExist(siteName)) {
                logger.warn("Invalid site name.");
                LockRegistry.removeLock(siteName);
                return new OperationResponse(ResErrorCode.INVALID_SITE);
            }
            WlanGroup wlanGroup = wlanGroupRepository.findByWlanId(wlanId);
            if (null == wlanGroup) {
                logger.warn("Failed to find wlangroup with {}", wlanId);
                return CommonResponses.INVALID_PARAMS;
            }
            // A null isDefault counts as not default; this check runs before the site match below.
            if (wlanGroup.getIsDefault() != null && wlanGroup.getIsDefault()) {
                logger.warn("Default wlan group can't be deleted.");
                return new OperationResponse(ResErrorCode.DEFAULT_WLAN_GROUP_NOT_DELETABLE);
            }
            // Groups of another site are refused with INVALID_PARAMS before anything is changed.
            if (!wlanGroup.getSite().equals(SiteHolder.getThreadSite())) {
                logger.warn("Failed to delete wlangroup while user site {} is not in wlangroup site {}!", SiteHolder.getThreadSite(),
                        wlanGroup.getSite());
                return CommonResponses.INVALID_PARAMS;
            }
            // Resolved before any change, so failing to find or create the default group aborts
            // with INTERNAL_ERROR and leaves the data as it was. A Java monitor already held by
            // this thread can be re-entered, so doAddWlanGroup's own synchronized block does not
            // block it if the registry returns the same object.
            WlanGroup defWlanGroupOfCurrentSite = getDefWlanGroupOfCurrentSite();
            if (defWlanGroupOfCurrentSite == null) {
                logger.error("Failed to delete wlan {}, getDefWlanGroupOfCurrentSite of {} error", wlanGroup.getName(),
                        siteName);
                return CommonResponses.INTERNAL_ERROR;
            }
            // Accounting is stopped for the group's SSIDs while they still exist; the list is
            // handed over wrapped as read-only.
            List ssids = ssidService.getSsidsByWlanId(wlanGroup.getWlanId());
            radiusService.stopAccountingBySsid(Collections.unmodifiableList(ssids));
            List<Ap> aps = apService.getApsBySiteAndWlanId(SiteHolder.getThreadSite(), wlanId);
            List<String> macs = new ArrayList<>();
            if (!CollectionUtils.isEmpty(aps)) {
                // Move the APs of the deleted group into the site's default group
                for (Ap ap : aps) {
                    logger.debug("Move ap {} from wlangroup {} to default wlangroup {}",
                            ap.getMac(), wlanGroup.getName(), defWlanGroupOfCurrentSite.getWlanId());
                    // Each AP gets the default group's id together with the old group's SSID list,
                    // and its MAC is collected for roaming cleanup.
                    apService.setApWlanGroupByForce(ap, defWlanGroupOfCurrentSite.getWlanId(), ssids, clearOfflineAp);
                    macs.add(ap.getMac());
                }
            }
            // Called even with an empty MAC list when the group had no APs.
            roamingService.clearApListRoamingInfo(macs, SiteHolder.getThreadSite(), true);
            // SSIDs and guests tied to the id are removed before the group row itself, which is
            // deleted last.
            ssidService.deleteSsidsFromDbByWlanId(wlanId);
            guestService.invalidGuestsByWlan(wlanId);
            wlanGroupRepository.delete(wlanGroup);
        }
        return new OperationResponse(ResErrorCode.SUCCESS);
    }

    @Override
    public OperationResponse deleteWlanGroup(ControlType controlType, JSONObject requestMessage) {
        JSONObject params = requestMessage.optJSONObject("params");
        if (null == params) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        // org.json's optString without a default yields an empty string for a missing key, which
        // is why emptiness rather than null is checked.
        String wlanId = params.optString("wlanId");
        if (StringUtil.isEmpty(wlanId)) {
            logger.warn("Invalid request, wlanId is null");
            return CommonResponses.INVALID_PARAMS;
        }
        // Client-requested deletes always pass true for clearOfflineAp.
        return doDeleteWlanGroup(wlanId, true);
    }

    @Override
    public OperationResult deleteBySite() {
        String siteName = SiteHolder.getThreadSite();
        // No lock or site-existence check is done here; every group of the thread's site is
        // removed, and success is returned unless the repository throws.
        wlanGroupRepository.deleteBySite(siteName);
        return CommonResponses.SUCCESS_RESULT;
    }

    @Override
    public List<WlanGroup> getAllBySite() {
        return wlanGroupRepository.findBySiteOrderByIdAsc(SiteHolder.getThreadSite());
    }

    @Override
    public WlanGroup getByWlanId(String wlanId) {
        // Unlike getWlanGroup(String), a null id goes straight to the repository.
        return wlanGroupRepository.findByWlanId(wlanId);
    }

    @Override
    public OperationResponse getWlanGroup(ControlType controlType, JSONObject jsonObject) {
        JSONObject params = jsonObject.optJSONObject("params");
        if (null == params) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        // The null default makes a missing key return null; an empty string passes this check and
        // simply finds no group.
        String wlanId = params.optString("wlanId", null);
        if (null == wlanId) {
            return CommonResponses.INVALID_PARAMS;
        }
        WlanGroup wlanGroup = getWlanGroup(wlanId);
        // A group of another site gets the same WLAN_GROUP_NOT_EXIST answer as a missing one, so
        // its existence is not revealed.
        if (wlanGroup == null || !Objects.equals(SiteHolder.getThreadSite(), wlanGroup.getSite())) {
            logger.warn("wanGroup {} not exist", wlanId);
            return new OperationResponse(ResErrorCode.WLAN_GROUP_NOT_EXIST);
        }
        return new OperationResponse(ResErrorCode.SUCCESS, new WlanGroupModel(wlanGroup));
    }

    @Override
    public OperationResponse checkWlanGroupOverLimit(ControlType controlType, JSONObject jsonObject) {
        JSONObject params = jsonObject.optJSONObject("params");
        if (null == params) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        // optInt returns 0 when the key is missing or not numeric, so such requests count radio 0.
        int radioId = params.optInt("radioId");
        Map<String, Object> result = new HashMap();
        // The flag is true once the count for this radio reaches 500: 499 gives false, 500 or more
        // gives true.
        result.put("data", wlanGroupRepository.countByRadioId(radioId) >= 500L);
        return new OperationResponse(ResErrorCode.SUCCESS, result);

    }
}
