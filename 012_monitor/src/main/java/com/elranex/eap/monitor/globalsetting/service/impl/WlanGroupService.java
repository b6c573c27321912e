/*
 * Manages WLAN groups per site and radio (0 for 2.4 GHz, 1 otherwise), stored in MongoDB through
 * WlanGroupRepository and MongoTemplate. Request handlers take a JSONObject, pull "params", check
 * it, and hand off to saveWlanGroup, deleteWlanGroup or the lookup methods. The site always comes
 * from SiteHolder's thread site, so callers must set it first. Saves and deletes run under a
 * per-site lock from LockRegistry, and their effects spread. A rename updates Guest records and AP
 * wlan names. A delete moves adopted APs to the site's default group for that radio, refreshes
 * SSID records and removes the group's SSIDs.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eapsetting.SsidC;
import com.elranex.eap.domain.eapsetting.SsidConfig;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.globalsetting.WlanGroup;
import com.elranex.eap.domain.portal.Guest;
import com.elranex.eap.monitor.globalsetting.model.WlanGroupModel;
import com.elranex.eap.monitor.globalsetting.repo.WlanGroupRepository;
import com.elranex.eap.monitor.globalsetting.service.EapConfigFactory;
import com.elranex.eap.monitor.globalsetting.service.SsidService;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.random.RandomKeyGenerator;
import com.elranex.eap.util.validation.BeanValidator;
import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.monitor.monitor.service.ApService2;
import com.elranex.eap.monitor.record.service.RecordService;
import com.elranex.eap.monitor.site.service.SiteService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.Validator;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component("wlanGroupService")
public class WlanGroupService implements com.elranex.eap.monitor.globalsetting.service.WlanGroupService {

    private static final Logger log = LoggerFactory.getLogger(WlanGroupService.class);

    @Autowired
    private WlanGroupRepository wlanGroupRepository;

    @Autowired
    private SsidService ssidService;

    /**
     * Supplies the APs whose wlan names and group assignments follow changes to a group.
     */
    @Autowired
    private ApService2 apService;

    /**
     * Builds the SsidConfig objects that refreshSsidRecords pushes into AP records.
     */
    @Autowired
    private EapConfigFactory ssidConfigService;

    @Autowired
    private RecordService recordService;

    /**
     * Used directly for the site-scoped lookups and for the bulk Guest update.
     */
    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private SiteService siteService;

    @Autowired
    private Validator validator;

    @Override
    public List<WlanGroup> getAll() {
        return CollectionUtil.toList(wlanGroupRepository.findAll());
    }

    /**
     * Returns null, not an empty list, when radioId is null or no thread site is set. Otherwise it
     * returns that site's groups for the radio in ascending id order.
     */
    @Override
    public List<WlanGroup> getBySiteAndRadioId(Integer radioId) {
        if (null == radioId) {
            return null;
        }

        String site = SiteHolder.getThreadSite();
        if (null == site) {
            return null;
        }

        return wlanGroupRepository.findBySiteAndRadioIdOrderByIdAsc(site, radioId);
    }

    @Override
    public OperationResponse getWlanGroupList(ControlType controlType, JSONObject data) {
        JSONObject params = data.optJSONObject("params");
        if (null == params)
        {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }

        // optString yields an empty string when "band" is absent, so a missing band lists every
        // group of the site.
        String band = params.optString("band");
        Map respData = new HashMap();
        if (StringUtil.isEmpty(band)) {
            respData.put("data", getAllBySite());
        } else {
            // Case-insensitive "2.4GHZ" selects radio 0. Any other non-empty text, such as "5GHz"
            // or "abc", selects radio 1.
            Integer radioId = band.equalsIgnoreCase("2.4GHZ") ? 0 : 1;
            respData.put("data", getBySiteAndRadioId(radioId));
        }
        // Fixed cap reported to the client. It matches the 500 limit checked in saveWlanGroup and
        // checkWlanGroupOverLimit.
        respData.put("maxWlanGroups", 500);

        return new OperationResponse(ResErrorCode.SUCCESS, respData);
    }

    @Override
    public WlanGroup getWlanGroup(String wlanId) {
        if (null == wlanId) {
            return null;
        }

        return wlanGroupRepository.findByWlanId(wlanId);
    }

    /**
     * Finds the site's default group for a radio, creating and saving one if none exists. The save
     * passes checkLimit false so the 500 cap never blocks it. saveWlanGroup assigns the wlanId and
     * resets maxSsids to 8, overwriting the value set here. If that save is refused, for example
     * for an unknown site, the group is still returned but without a wlanId, and deleteWlanGroup
     * checks for that.
     */
    @Override
    public WlanGroup getDefWlanByRadioId(Integer radioId) {
        Query query = new Query();
        query.addCriteria(Criteria.where("site").is(SiteHolder.getThreadSite()));
        query.addCriteria(Criteria.where("radioId").is(radioId));
        query.addCriteria(Criteria.where("isDefault").is(true));
        WlanGroup group = this.mongoTemplate.findOne(query, WlanGroup.class);
        if (group == null) {
            log.info("Failed to get default wlan group for site : " + SiteHolder.getThreadSite());
            group = new WlanGroup();
            group.setIsDefault(true);
            group.setSite(SiteHolder.getThreadSite());
            group.setMaxSsids(CommonResponses.DEFAULT_MAX_SSIDS);
            group.setName("Default");
            group.setRadioId(radioId);

            saveWlanGroup(group, false);
        }

        return group;
    }

    /**
     * Unlike getWlanGroup, this restricts the lookup to one site, so a wlanId from another site
     * counts as not found.
     */
    private WlanGroup findWlanGroupInSite(String site, String wlanId) {
        Query query = new Query();
        query.addCriteria(Criteria.where("site").is(site));
        query.addCriteria(Criteria.where("wlanId").is(wlanId));
        return this.mongoTemplate.findOne(query, WlanGroup.class);
    }

    /**
     * Global uniqueness check used by the wlanId generation loop; a null id counts as free.
     */
    private boolean wlanIdExists(String wlanId)
    {
        if (wlanId == null)
        {
            return false;
        }
        return wlanGroupRepository.findByWlanId(wlanId) != null;
    }

    /**
     * Creates a group when it has no wlanId and otherwise renames the stored one. The response
     * data carries the wlanId. The thread site must be set and must exist.
     */
    @Override
    public OperationResponse saveWlanGroup(WlanGroup wlanGroup, boolean checkLimit) {
        if (null == wlanGroup) {
            log.warn("Invalid request parameter.");
            return CommonResponses.INVALID_PARAMS;
        }

        String siteName = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(siteName)) {
            return new OperationResponse(ResErrorCode.INVALID_SITE);
        }

        // All checks and writes for one site run under the same lock, so concurrent saves and
        // deletes can't both pass the name or limit checks. An unknown site's lock is dropped from
        // the registry before returning.
        synchronized (LockRegistry.getSiteLock(siteName)) {
            if (!siteService.siteNameAlreadyExist(siteName)) {
                log.warn("Invalid sitName.");
                LockRegistry.removeSiteLock(siteName);
                return new OperationResponse(ResErrorCode.INVALID_SITE);
            }

            // check wlan group name
            String name = wlanGroup.getName();
            // Names must be unique per site and radio. A match is a conflict unless it is the
            // group being edited. For a new group the incoming wlanId is null, so any match
            // conflicts.
            WlanGroup wlanGroup1 = wlanGroupRepository.findBySiteAndRadioIdAndName(SiteHolder.getThreadSite(), wlanGroup.getRadioId(), name);
            if (null != wlanGroup1 && !wlanGroup1.getWlanId().equals(wlanGroup.getWlanId())) {
                log.warn("WLAN Group already existed.");
                OperationResponse operationResponse = new OperationResponse(ResErrorCode.WLAN_GROUP_EXISTED);
                operationResponse.setMsg(String.format("WLAN Group %S already existed.", wlanGroup.getName()));
                return operationResponse;
            }

            if (StringUtil.isEmpty(wlanGroup.getWlanId())) {
                // Compares the repository count for this radio id with 500. For example, 499
                // existing groups allows one more and 500 refuses. getDefWlanByRadioId passes
                // false to skip this check.
                if (checkLimit && wlanGroupRepository.countByRadioId(wlanGroup.getRadioId()) >= 500L) {
                    log.warn("The number of WLAN groups for this band has reached the limit.");
                    return new OperationResponse(ResErrorCode.WLAN_GROUP_LIMIT_REACHED);
                }

                wlanGroup.setSite(SiteHolder.getThreadSite());
                // New groups always get 8 SSID slots, whatever value the caller set.
                wlanGroup.setMaxSsids(8);

                String wlanId = null;
                // Draws random keys until one is not used by any existing group.
                do {
                    wlanId = RandomKeyGenerator.generate();
                } while (wlanIdExists(wlanId));
                wlanGroup.setWlanId(wlanId);
                wlanGroupRepository.save(wlanGroup);
            } else {
                // Edit path: the stored record is loaded and only its name is copied, so other
                // incoming fields are ignored. Default groups are rejected as read-only.
                WlanGroup dbWlanGroup = findWlanGroupInSite(siteName, wlanGroup.getWlanId());
                if (null == dbWlanGroup) {
                    log.warn("Invalid request parameter.");
                    return CommonResponses.INVALID_PARAMS;
                } else if (dbWlanGroup.getIsDefault() != null && dbWlanGroup.getIsDefault()) {
                    log.warn("Default wlan group can't be edited.");
                    return new OperationResponse(ResErrorCode.DEFAULT_WLAN_GROUP_UNEDITABLE);
                }

                dbWlanGroup.setName(wlanGroup.getName());
                wlanGroupRepository.save(dbWlanGroup);

                // Propagates the new name to guests and adopted APs, after the group itself has
                // been saved.
                updateGuestWlanName(dbWlanGroup.getWlanId(), dbWlanGroup.getName());
                refreshApWlanNames(dbWlanGroup.getWlanId(), dbWlanGroup.getName(), dbWlanGroup.getRadioId());
            }
        }

        Map respData = new HashMap();
        // For edits this is the incoming wlanId, which matched the stored group.
        respData.put("wlanId", wlanGroup.getWlanId());
        return new OperationResponse(ResErrorCode.SUCCESS, "Save wlan group successfully.", respData);
    }

    @Override
    public OperationResponse addWlanGroup(ControlType controlType, JSONObject data) {
        JSONObject params = data.optJSONObject("params");
        if (null == params)
        {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }

        WlanGroupModel model = (WlanGroupModel) JSONObject.toBean(params, WlanGroupModel.class);
        // Add and modify share validateAndSave. Whether a group is created or renamed depends only
        // on whether params carry a wlanId, not on which handler ran.
        OperationResponse resp = validateAndSave(model);

        if (resp.success()) {
            resp.setMsg("Add WLAN Group successfully.");
        }
        return resp;
    }

    @Override
    public OperationResponse modifyWlanGroup(ControlType controlType, JSONObject data) {
        JSONObject params = data.optJSONObject("params");
        if (null == params)
        {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }

        WlanGroupModel model = (WlanGroupModel) JSONObject.toBean(params, WlanGroupModel.class);
        OperationResponse resp = validateAndSave(model);

        if (resp.success()) {
            resp.setMsg("Modify WLAN Group successfully.");
        }
        return resp;
    }

    /**
     * Runs bean validation and requires a band. It converts the band to a radio id the same way as
     * getWlanGroupList, then saves with the 500-group limit enforced.
     */
    private OperationResponse validateAndSave(WlanGroupModel model) {
        OperationResponse resp = BeanValidator.validate(validator, model);
        if (!resp.success()) {
            return resp;
        }

        WlanGroup wlanGroup = new WlanGroup();
        String band = model.getBand();
        if (band == null)
        {
            log.warn("Invalid request, band is null");
            return CommonResponses.INVALID_PARAMS;
        }
        wlanGroup.setWlanId(model.getWlanId());
        wlanGroup.setRadioId(band.equalsIgnoreCase("2.4GHz") ? 0 : 1);
        wlanGroup.setName(model.getName());

        return saveWlanGroup(wlanGroup, true);
    }

    /**
     * Bulk-updates wlanName on every Guest with this wlanId, holding the global "guestglobal"
     * lock.
     */
    private void updateGuestWlanName(String wlanId, String wlanName) {
        Query query = new Query();
        query.addCriteria(Criteria.where("wlanId").is(wlanId));
        Update update = new Update();
        update.set("wlanName", wlanName);

        synchronized (LockRegistry.getLock("guestglobal")) {
            mongoTemplate.updateMulti(query, update, Guest.class);
        }
    }

    /**
     * Rewrites the stored wlan name on each AP tied to this group. Each AP is reloaded by id
     * inside its MAC lock so the change applies to the current record. APs that no longer exist
     * are skipped.
     */
    private void refreshApWlanNames(String wlanId, String wlanName, Integer radioId) {
        // refresh ap
        List<Ap> aps = apService.getApWithWlanGroup(wlanId, radioId);
        if (!CollectionUtils.isEmpty(aps)) {
            for (Ap ap : aps) {
                synchronized (LockRegistry.getApLock(ap.getMac())) {
                    Ap dbAp = apService.getAp(ap.getId());
                    if (null == dbAp) {
                        continue;
                    }

                    // The switch unboxes radioId, so it must not be null. A value of 0 updates the
                    // 2.4 GHz name, 1 updates the 5 GHz name, and any other value skips refreshAp.
                    switch (radioId) {
                        case 0:
                            dbAp.setWlan2g(wlanName);
                            break;
                        case 1:
                            dbAp.setWlan5g(wlanName);
                            break;
                        default:
                            continue;
                    }

                    apService.refreshAp(dbAp);
                }
            }
        }
    }

    /**
     * Deletes a non-default group of the thread site after moving its APs to the default group for
     * the same radio. When sendMessage is true, the SSID ids of both groups are gathered first and
     * the APs' SSID records are refreshed.
     */
    @Override
    public OperationResponse deleteWlanGroup(String wlanId, boolean sendMessage) {
        if (null == wlanId) {
            return new OperationResponse(ResErrorCode.NOT_EXIST);
        }

        String siteName = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(siteName)) {
            return new OperationResponse(ResErrorCode.INVALID_SITE);
        }

        synchronized (LockRegistry.getSiteLock(siteName)) {
            if (!this.siteService.siteNameAlreadyExist(siteName)) {
                log.warn("Invalid site name.");
                LockRegistry.removeSiteLock(siteName);
                return new OperationResponse(ResErrorCode.INVALID_SITE);
            }

            WlanGroup group = findWlanGroupInSite(siteName, wlanId);
            if (null == group) {
                return new OperationResponse(ResErrorCode.NOT_EXIST);
            }

            if (group.getIsDefault() != null && group.getIsDefault()) {
                log.warn("Default wlan group can't be deleted.");
                return new OperationResponse(ResErrorCode.DEFAULT_WLAN_GROUP_UNDELETABLE);
            }

            // Collected here because deleteBySiteAndWlan below removes these SSIDs.
            List<String> oldSsidIds = new ArrayList();
            if (sendMessage) {
                List<Ssid> ssids = ssidService.getSsidsByRadioIdAndWlanId(group.getRadioId(), group.getWlanId());
                if (!CollectionUtils.isEmpty(ssids)) {
                    for (Ssid ssid : ssids) {
                        oldSsidIds.add(ssid.getId());
                    }
                }
            }

            // move the aps that related to this wlan group to default wlan group
            WlanGroup defWlanGroup = getDefWlanByRadioId(group.getRadioId());
            // getDefWlanByRadioId may create the default group at this point. A missing wlanId
            // means that creation did not persist, so the delete stops before changing anything.
            if (null == defWlanGroup || StringUtil.isEmpty(defWlanGroup.getWlanId())) {
                log.warn("Default wlan group is unavailable for site : " + siteName);
                OperationResponse operationResponse = new OperationResponse(ResErrorCode.NOT_EXIST);
                operationResponse.setMsg("Default wlan group is unavailable.");
                return operationResponse;
            }

            List<String> newSsidIds = new ArrayList();
            if (sendMessage) {
                List<Ssid> ssids = ssidService.getSsidsByRadioIdAndWlanId(defWlanGroup.getRadioId(), defWlanGroup.getWlanId());
                if (!CollectionUtils.isEmpty(ssids)) {
                    for (Ssid ssid : ssids) {
                        newSsidIds.add(ssid.getId());
                    }
                }
            }

            // APs are fetched before reassignment, because setWlanGroup below moves them off this
            // wlanId.
            List<Ap> aps = apService.getSiteAndWlanAdoptedAps(SiteHolder.getThreadSite(), wlanId);
            if (sendMessage) {
                refreshSsidRecords(aps, group.getRadioId(), oldSsidIds, newSsidIds);
            }

            for (Ap ap : aps) {
                // Each AP is pointed at the default group before the SSIDs and the group are
                // removed, so no AP is left referencing a deleted wlanId.
                apService.setWlanGroup(ap.getId(), group.getRadioId(), defWlanGroup.getWlanId(), false);
            }

            ssidService.deleteBySiteAndWlan(wlanId);

            // delete group
            wlanGroupRepository.delete(group);
        }

        OperationResponse response = new OperationResponse(ResErrorCode.SUCCESS);
        response.setMsg("Delete wlan group successfully.");
        return response;
    }

    @Override
    public OperationResponse deleteWlanGroup(ControlType controlType, JSONObject data) {
        JSONObject params = data.optJSONObject("params");
        if (null == params) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }

        // optString returns an empty string when wlanId is absent, which isEmpty catches.
        // Request-driven deletes always refresh SSID records.
        String wlanId = params.optString("wlanId");
        if (StringUtil.isEmpty(wlanId)) {
            log.warn("Invalid request, wlanId is null");
            return CommonResponses.INVALID_PARAMS;
        }

        return deleteWlanGroup(wlanId, true);
    }

    /**
     * Pushes SSID config records to the given APs, one record per SSID. It first handles each SSID
     * built from oldSsidIds with type 2, then each built from newSsidIds with type 1. The record
     * key depends only on radioId: 0 gives "ssid_2G" and anything else gives "ssid_5G".
     */
    private void refreshSsidRecords(List<Ap> aps, Integer radioId, List<String> oldSsidIds, List<String> newSsidIds) {
        if (CollectionUtils.isEmpty(aps) || radioId == null) {
            return;
        }

        SsidConfig old2gConfig = ssidConfigService.buildSsidConfig(2, radioId, oldSsidIds);
        SsidConfig old5gConfig = ssidConfigService.buildSsidConfig(1, radioId, newSsidIds);
        if (old2gConfig != null) {
            List<SsidC> ssids = old2gConfig.getSsid();

            if (!CollectionUtils.isEmpty(ssids)) {
                for (SsidC ssid : ssids) {
                    List<SsidC> oneSsids = new ArrayList();
                    oneSsids.add(ssid);

                    // A fresh config is built for each SSID and its list replaced with that single
                    // SSID. The loop still walks the list from the first build, which this
                    // reassignment does not touch.
                    old2gConfig = ssidConfigService.buildSsidConfig(2, radioId, oldSsidIds);
                    old2gConfig.setSsid(oneSsids);
                    recordService.refreshRecord(radioId == 0 ? "ssid_2G" : "ssid_5G", old2gConfig, aps);
                }
            }
        }

        if (old5gConfig != null) {
            List<SsidC> ssids = old5gConfig.getSsid();
            if (!CollectionUtils.isEmpty(ssids)) {
                for (SsidC ssid : ssids) {
                    List<SsidC> oneSsids = new ArrayList();
                    oneSsids.add(ssid);

                    old5gConfig = ssidConfigService.buildSsidConfig(1, radioId, newSsidIds);
                    old5gConfig.setSsid(oneSsids);
                    recordService.refreshRecord(radioId == 0 ? "ssid_2G" : "ssid_5G", old5gConfig, aps);
                }
            }
        }
    }

    @Override
    public OperationResult deleteBySite() {
        String site = SiteHolder.getThreadSite();
        List<WlanGroup> group2gs = wlanGroupRepository.findBySiteAndRadioIdOrderByIdAsc(site, 0);
        if (!CollectionUtils.isEmpty(group2gs)) {
            wlanGroupRepository.delete(group2gs);
        }

        List<WlanGroup> group5gs = wlanGroupRepository.findBySiteAndRadioIdOrderByIdAsc(site, 1);
        if (!CollectionUtils.isEmpty(group5gs)) {
            wlanGroupRepository.delete(group5gs);
        }

        return CommonResponses.SUCCESS_RESULT;
    }

    @Override
    public List<WlanGroup> getAllBySite() {
        return wlanGroupRepository.findBySiteOrderByIdAsc(SiteHolder.getThreadSite());
    }

    @Override
    public WlanGroup getByWlanId(String id) {
        return wlanGroupRepository.findByWlanId(id);
    }

    @Override
    public WlanGroup getBySiteAndRadioIdAndName(String site, Integer radioId, String name) {
        return wlanGroupRepository.findBySiteAndRadioIdAndName(site, radioId, name);
    }

    @Override
    public OperationResponse getWlanGroup(ControlType controlType, JSONObject data) {
        JSONObject params = data.optJSONObject("params");
        if (null == params) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }

        // Using null as the default makes an absent wlanId detectable. A lookup that finds nothing
        // still returns SUCCESS with null data.
        String wlanId = params.optString("wlanId", null);
        if (null == wlanId) {
            return CommonResponses.INVALID_PARAMS;
        }

        return new OperationResponse(ResErrorCode.SUCCESS, getWlanGroup(wlanId));
    }

    @Override
    public OperationResponse checkWlanGroupOverLimit(ControlType controlType, JSONObject data) {
        JSONObject params = data.optJSONObject("params");
        if (null == params) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }

        // optInt gives 0 when radioId is absent, so the 2.4 GHz count is checked. The result is
        // true once the count reaches 500.
        int radioId = params.optInt("radioId");
        Map respData = new HashMap();
        respData.put("data", wlanGroupRepository.countByRadioId(radioId) >= 500L);

        return new OperationResponse(ResErrorCode.SUCCESS, respData);
    }
}
