/*
 * Manages per-AP overrides of global SSIDs. Each AP record holds a list of SsidOverride entries,
 * matched to a global SSID by its int id (index) and by the globalSsid name. A controller request
 * is validated and then goes to updateSsidOverride, which reloads the AP under a per-MAC lock,
 * checks for change and name conflicts, replaces the matching entry and saves, then refreshes the
 * SSID setting record, guests and roaming data outside the lock. When a global SSID is added,
 * edited or deleted, refreshOverrideSsid walks the APs of that wlan group and appends, syncs or
 * removes their entry under the same lock.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.SsidOverride;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.monitor.globalsetting.ecsp.ISsidEcspApi;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepository;
import com.elranex.eap.monitor.globalsetting.service.ISsidOverrideService;
import com.elranex.eap.monitor.globalsetting.service.SsidSettingServiceI;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.monitor.portal.service.GuestServiceI;
import com.elranex.eap.monitor.roaming.service.IRoamingService;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.validation.IpValidator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

@KeepClass
public class SsidOverrideServiceImpl implements ISsidOverrideService {

    private static final Logger logger = LoggerFactory.getLogger(SsidOverrideServiceImpl.class);

    @Autowired
    private ApRepository apRepo;

    @Autowired
    private SsidRepository ssidRepository;

    /**
     * The four collaborators below are set through setters, not autowired, so they stay null until
     * that wiring runs; every refresh path uses at least one of them.
     */
    private ISsidEcspApi ssidEcspApi;

    private SsidSettingServiceI ssidSettingService;

    private IRoamingService roamingService;

    private GuestServiceI guestService;

    public void setSsidEcspApi(ISsidEcspApi ssidEcspApi) {
        this.ssidEcspApi = ssidEcspApi;
    }

    public void setSsidSettingService(SsidSettingServiceI ssidSettingService) {
        this.ssidSettingService = ssidSettingService;
    }

    public void setRoamingService(IRoamingService roamingService) {
        this.roamingService = roamingService;
    }

    public void setGuestService(GuestServiceI guestService) {
        this.guestService = guestService;
    }

    @Override
    public OperationResponse setApSsidOverride(ControlType controlType, JSONObject reqObj) {
        // optJSONObject returns null both when "params" is missing and when it is not a JSON
        // object, so both cases end as INVALID_PARAMS.
        JSONObject params = reqObj.optJSONObject("params");
        if (null == params) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }

        SsidOverride ssid = JsonUtils.fromJson(params.toString(), SsidOverride.class);
        if (null == ssid) {
            return CommonResponses.INVALID_PARAMS;
        }

        // 两端空格先trim
        if (null != ssid.getSsid()) {
            // Trimming comes before validation and change detection, so a name that differs from
            // the stored one only by padding counts as unchanged.
            ssid.setSsid(ssid.getSsid().trim());
        }

        // Fields are only validated for an enabled override, because a disabled one has its name
        // and PSK replaced from the global SSID in updateSsidOverride.
        if (ssid.isEnable()) {
            // ssid名称,密码,Vlan ID合法性校验
            if (ssid.isVlanEnable() &&
                    !IpValidator.isInRange(ssid.getVlanId(), 1, 4094)) {
                return new OperationResponse(ResErrorCode.INVALID_VLAN_ID);
            }
            if (!CommonUtils.isValidSsid(ssid.getSsid())) {
                return new OperationResponse(ResErrorCode.INVALID_SSID_NAME);
            }
            // An empty PSK passes without checking; only a non-empty PSK must pass isValidPsk.
            if (!StringUtil.isEmpty(ssid.getPsk())
                    && !IpValidator.isValidPsk(ssid.getPsk())) {
                logger.warn("PSK should be 8-63 ASCII characters or 8-64 Hexadecimal characters");
                return new OperationResponse(ResErrorCode.INVALID_PSK);
            }
        }

        // Passing false for skipRefresh makes a real change also refresh the setting record,
        // guests and roaming info.
        return updateSsidOverride(ssid, false);
    }

    @Override
    public Ssid getSsidObjectWithOverride(String apMac, String ssidName) {
        // The global SSID of the AP's wlan group is tried first by name. Only when none matches
        // does the lookup fall back to an enabled override whose custom name equals ssidName. An
        // unknown MAC or no match gives null.
        Ap ap = apRepo.findByMac(apMac);
        if (null == ap) {
            logger.info("Failed to find ap for {}", apMac);
            return null;
        }
        String wlanId = ap.getWlanId();
        Ssid ssid = ssidRepository.findByNameAndWlanId(ssidName, wlanId);
        if (null != ssid) {
            return ssid;
        }
        logger.debug("Cann't find ssid {} for ap {}, going to check override", ssidName, apMac);
        return findSsidByOverride(ap, ssidName);
    }

    @Override
    public Ssid getSsid(boolean overrideEnable, String ssidName, Ap ap) {
        // The caller decides which namespace to search: with overrides enabled, only enabled
        // override names are matched and global names are not; ap must not be null.
        if (overrideEnable) {
            return findSsidByOverride(ap, ssidName);
        } else {
            return ssidRepository.findByNameAndWlanId(ssidName, ap.getWlanId());
        }
    }

    @Override
    public SsidOverride generateSsidOverride(Ssid ssid) {
        // Builds a disabled default entry that mirrors the global SSID. Both name fields hold the
        // SSID name, the PSK is copied, and VLAN is off with id 0. The index is the SSID's int id,
        // the key later used by fillBandToOverrides, syncOverrideWithSsid and removeSsidOverride.
        SsidOverride override = new SsidOverride();
        override.setIndex(ssid.getIdInt());
        override.setEnable(false);
        override.setGlobalSsid(ssid.getName());
        override.setBandInfo(ssid.getBandInfo());
        override.setSsid(ssid.getName());
        override.setPsk(ssid.getWirelessPasswordPsk());
        override.setVlanEnable(false);
        override.setVlanId(0);
        return override;
    }

    @Override
    public List<SsidOverride> generateSsidOverrideList(List<Ssid> ssidList) {
        List<SsidOverride> list = new ArrayList<>();
        // A null or empty input yields an empty mutable list, never null.
        if (!CollectionUtils.isEmpty(ssidList)) {
            for (Ssid ssid : ssidList) {
                list.add(generateSsidOverride(ssid));
            }
        }

        return list;
    }

    @Override
    public void fillBandToOverrides(List<SsidOverride> overrides) {
        if (CollectionUtils.isEmpty(overrides)) {
            return;
        }

        // An explicit iterator lets entries be removed during the walk; the caller's list is
        // changed in place, so it must be modifiable. Band info is copied from the current global
        // SSID, and entries whose source SSID no longer exists are dropped.
        Iterator<SsidOverride> itr = overrides.iterator();
        while (itr.hasNext()) {
            SsidOverride override = itr.next();
            Ssid ssid = ssidRepository.findByIdInt(override.getIndex());
            if (null == ssid) {
                logger.error("Invalid SsidOverride {} which src ssid {} not exist",
                        override.getSsid(), override.getIndex());
                itr.remove();
                continue;
            }
            override.setBandInfo(ssid.getBandInfo());
        }
    }

    @Override
    public boolean refreshOverrideSsid(Ssid ssid, int changeType, String siteId) {
        if (null == ssid) {
            return false;
        }
        // The queried APs are only used for their MACs; each AP is reloaded inside the lock so
        // that a concurrent updateSsidOverride is not overwritten by a stale copy.
        List<Ap> apList = apRepo.findByWlanIdAndSite(ssid.getWlanId(), siteId);
        if (CollectionUtils.isEmpty(apList)) {
            return true;
        }

        for (int i = 0; i < apList.size(); i++) {
            String apMac = apList.get(i).getMac();
            // updateSsidOverride synchronizes on the same LockRegistry.getLock(mac) call, and each
            // read-modify-save for one AP happens inside this block.
            synchronized (LockRegistry.getLock(apMac)) {
                Ap ap = apRepo.findByMac(apMac);
                // 1: add, 3: edit, 2: delete
                if (changeType == 3) {
                    syncOverrideWithSsid(ssid, ap);
                } else if (changeType == 2) {
                    removeSsidOverride(ssid, ap);
                } else if (changeType == 1) {
                    // The new global SSID gets a disabled default entry, appended to the AP's list
                    // or starting a new list when the AP has none.
                    SsidOverride override = generateSsidOverride(ssid);
                    if (CollectionUtils.isEmpty(ap.getSsidOverrides())) {
                        List<SsidOverride> overrideList = new ArrayList<>();
                        overrideList.add(override);
                        ap.setSsidOverrides(overrideList);
                    } else {
                        ap.getSsidOverrides().add(override);
                    }
                    apRepo.save(ap);
                } else {
                    // An unknown changeType is caught on the first AP before anything is saved.
                    // Returning here leaves all APs unchanged and skips the roaming clear.
                    logger.warn("fail to sync ssid override info with ssid : " + ssid);
                    return false;
                }
            }
        }

        if (!CollectionUtils.isEmpty(apList)) {
            // Roaming info for every AP of the group is cleared in one call, after all their
            // entries are updated.
            List<String> apMacList = new ArrayList<>();
            for (Ap ap : apList) {
                apMacList.add(ap.getMac());
            }
            roamingService.clearApListRoamingInfo(apMacList, siteId, true);
        }

        return true;
    }

    @Override
    public boolean ssidNameIsDuplicatedWithOverride(String ssidName, String wlanId) {
        // Null input is reported as no duplicate.
        if (null == ssidName || null == wlanId) {
            logger.error("Invalid input, ssidName is {}, wlanId is {}", ssidName, wlanId);
            return false;
        }
        // Only APs of the current thread's site are checked, and only enabled overrides count,
        // since a disabled entry just carries the global name. Example: if an AP renames "Guest"
        // to "Lobby", checking "Lobby" for that group returns true.
        List<Ap> apList = apRepo.findByWlanIdAndSite(wlanId, SiteHolder.getThreadSite());
        if (CollectionUtils.isEmpty(apList)) {
            return false;
        }
        for (Ap ap : apList) {
            List<SsidOverride> overrides = ap.getSsidOverrides();
            if (CollectionUtils.isEmpty(overrides)) {
                logger.debug("no ssid was find for ap {}", ap.getMac());
                continue;
            }
            for (SsidOverride override : overrides) {
                if (override.isEnable() && ssidName.equals(override.getSsid())) {
                    logger.warn("ssid {} is duplicated with ssidOverride {} of ap {}",
                            ssidName, override.getGlobalSsid(), ap.getMac());
                    return true;
                }
            }
        }

        return false;
    }

    private OperationResponse updateSsidOverride(SsidOverride override, boolean skipRefresh) {
        // The request must carry the AP id. The AP is loaded by id only to get its MAC, then
        // reloaded by MAC inside the lock.
        if (null == override || null == override.getApId()) {
            return CommonResponses.INVALID_PARAMS;
        }
        Ap tmpAp = apRepo.findOne(override.getApId());
        if (null == tmpAp) {
            return new OperationResponse(ResErrorCode.AP_NOT_EXIST);
        }
        String mac = tmpAp.getMac();
        // index stays -1 until an entry with the same globalSsid is found.
        int index = -1;
        Ap ap;
        synchronized (LockRegistry.getLock(mac)) {
            ap = apRepo.findByMac(mac);
            if (null == ap) {
                return new OperationResponse(ResErrorCode.AP_NOT_EXIST);
            }
            List<SsidOverride> overrides = ap.getSsidOverrides();
            if (CollectionUtils.isEmpty(overrides)) {
                logger.warn("Failed to getSsidOverrides for ap {}, maybe ssid be deleted", ap.getMac());
                return new OperationResponse(ResErrorCode.SSID_NOT_EXIST);
            }

            // isSsidOverrideChanged also returns false when no stored entry carries this
            // globalSsid, so such a request ends here with SUCCESS and nothing is saved or
            // refreshed.
            if (!isSsidOverrideChanged(override, overrides)) {
                logger.debug("override info is not changed, no need to save to db.");
                return CommonResponses.SUCCESS;
            }

            //check name confilct
            if(override.isEnable()) {
                // Only an enabled override brings in a new name, so only then can it clash with
                // other entries.
                ResErrorCode errCode = checkSsidNameConflict(override.getGlobalSsid(), override.getSsid(), overrides);
                if (!ResErrorCode.SUCCESS.equals(errCode)) {
                    logger.warn("Duplicated ssid name {}, err is {}", override.getSsid(), errCode.getMessage());
                    return new OperationResponse(errCode);
                }
            }
            int i = 0;
            for (; i < overrides.size(); ++i) {
                SsidOverride tmp = overrides.get(i);
                // The stored entry is found by global name, and its index overwrites the
                // request's, so a client-sent index has no effect.
                if (tmp.getGlobalSsid() != null && tmp.getGlobalSsid().equals(override.getGlobalSsid())) {
                    index = tmp.getIndex();
                    override.setIndex(index);
                    // oldSsidName keeps the name that was in use before this update: the custom
                    // name if the old entry was enabled, otherwise the global name.
                    if (tmp.isEnable()) {
                        override.setOldSsidName(tmp.getSsid());
                    } else {
                        override.setOldSsidName(tmp.getGlobalSsid());
                    }
                    //if the override is disabled, the ssid name and psk use the global setting
                    if (!override.isEnable()) {
                        // A disabled override falls back to the global SSID name. The PSK is
                        // replaced only for security mode 3; otherwise the request's PSK is kept.
                        Ssid ssid = ssidSettingService.getSsid(index);
                        override.setSsid(ssid.getName());
                        if (ssid.getSecurityMode() == 3) {
                            override.setPsk(ssid.getWirelessPasswordPsk());
                        }
                    }
                    // The request object replaces the stored entry in the AP's own list, so the
                    // save below persists it.
                    overrides.set(i, override);
                    break;
                }
            }
            // i reaching the list size means no entry matched; either condition rejects the
            // request before saving.
            if (i >= overrides.size() || -1 == index) {
                logger.warn("Invalid GlobalSsid {} of override", override.getGlobalSsid());
                return CommonResponses.INVALID_PARAMS;
            }

            apRepo.save(ap);
        }

        // These follow-up calls run after the lock is released. They push the updated record,
        // delete guests tied to this override's SSID, and clear this AP's roaming info.
        if (!skipRefresh) {
            refreshSsidSettingRecord(override, index, ap.getMac());
            guestService.delAllGuestByOverrideSsid(ap.getMac(), override.getIndex());
            roamingService.clearApRoamingInfo(ap.getMac(), true);
        }

        return CommonResponses.SUCCESS;
    }

    /**
     * Only enabled entries match, by their custom name. The global Ssid is then loaded by the
     * entry's index, so the returned object carries the global name, not the override name.
     */
    private Ssid findSsidByOverride(Ap ap, String ssidName) {
        List<SsidOverride> overrides = ap.getSsidOverrides();
        if (null == overrides) {
            logger.warn("Failed to find any SsidOverride object for ap {}", ap.getMac());
            return null;
        }
        for (SsidOverride override : overrides) {
            if(override.isEnable() && ssidName.equals(override.getSsid())){
                return ssidRepository.findByIdInt(override.getIndex());
            }
        }
        return null;
    }

    private ResErrorCode checkSsidNameConflict(String globalName, String newName,
                                               List<SsidOverride> overrides) {

        // An empty list or a null new name returns INVALID_PARAMS, which the caller sends back as
        // the error.
        if (CollectionUtils.isEmpty(overrides) || (null == newName)) {
            logger.error("overrides or checkName is empty");
            return ResErrorCode.INVALID_PARAMS;
        }

        // Example with entries Guest (enabled, named "Lobby") and Staff, renaming Staff: "Guest"
        // gives SSID_NAME_DUPLICATED, "Lobby" gives SSID_OVERRIDE_NAME_DUPLICATED, and "Staff"
        // also gives SSID_NAME_DUPLICATED because the entry's own global name is checked. The
        // entry's own current custom name is never compared, so keeping it passes.
        for (SsidOverride ssid : overrides) {
            if (ssid.getGlobalSsid().equals(globalName)) {
                if (newName.equals(ssid.getGlobalSsid())) {
                    return ResErrorCode.SSID_NAME_DUPLICATED;
                }
                continue;
            }
            if (newName.equals(ssid.getGlobalSsid())) {
                return ResErrorCode.SSID_NAME_DUPLICATED;
            }
            if (newName.equals(ssid.getSsid())) {
                return ResErrorCode.SSID_OVERRIDE_NAME_DUPLICATED;
            }

        }
        return ResErrorCode.SUCCESS;
    }

    /**
     * A change in the enable flag always counts. Two disabled states count as equal whatever else
     * differs. For an enabled entry, a null name, PSK or VLAN id in the request means that field
     * is not compared. For example, a null PSK against a stored one is no change.
     */
    private boolean isSsidOverrideChanged(SsidOverride override, List<SsidOverride> orgList) {
        for (SsidOverride org : orgList) {
            if (null != override.getGlobalSsid() &&org.getGlobalSsid().equals(override.getGlobalSsid())) {
                if (override.isEnable() != org.isEnable()) {
                    return true;
                } else if (override.isEnable()) {
                    if (null != override.getSsid() && !override.getSsid().equals(org.getSsid())) {
                        return true;
                    }
                    if (null != override.getPsk() && !override.getPsk().equals(org.getPsk())) {
                        return true;
                    }
                    if (override.isVlanEnable() != org.isVlanEnable()) {
                        return true;
                    }
                    if (override.isVlanEnable() && null != override.getVlanId()
                            && !override.getVlanId().equals(org.getVlanId())) {
                        return true;
                    }
                }
                return false;
            }
        }

        logger.error("failed to get override info for ssid : " + override.getGlobalSsid());
        return false;
    }

    private void disableSsidOverride(String oldSsidName, Ap ap) {
        List<SsidOverride> overrides = ap.getSsidOverrides();
        if (CollectionUtils.isEmpty(overrides)) {
            logger.debug("no ssid was find for ap {}", ap.getMac());
            return;
        }
        for (int i = 0; i < overrides.size(); ++i) {
            SsidOverride override = overrides.get(i);
            if (!oldSsidName.equals(override.getSsid()) || !override.isEnable()) {
                continue;
            }
            override.setOldSsidName(override.getSsid());
            Ssid ssid = ssidSettingService.getSsid(override.getIndex());
            if (null != ssid) {
                override.setSsid(ssid.getName());
                if (ssid.getSecurityMode() == 3) {
                    override.setPsk(ssid.getWirelessPasswordPsk());
                } else {
                    override.setPsk(null);
                }
            } else {
                logger.error("Failed to find ssid {} for {}",
                        override.getIndex(), override.getGlobalSsid());
                override.setSsid("");
            }
            override.setEnable(false);
            apRepo.save(ap);
            refreshSsidSettingRecord(override, override.getIndex(), ap.getMac());
            guestService.delAllGuestByOverrideSsid(ap.getMac(), override.getIndex());
            break;
        }
    }

    /**
     * The entry is matched by index. A renamed global SSID updates globalSsid. A disabled entry
     * also takes the global name and PSK, with the PSK cleared unless the security mode is 3,
     * while an enabled entry keeps its custom name and PSK. The AP is saved only when something
     * changed, and only the first match is handled.
     */
    private void syncOverrideWithSsid(Ssid ssid, Ap ap) {
        List<SsidOverride> overrides = ap.getSsidOverrides();
        if (CollectionUtils.isEmpty(overrides)) {
            logger.debug("no ssid was find for ap {}", ap.getMac());
            return;
        }
        for (SsidOverride override : overrides) {
            if (override.getIndex() == ssid.getIdInt()) {
                //sync the override with the global ssid
                boolean change = false;
                if (!override.getGlobalSsid().equals(ssid.getName())) {
                    override.setGlobalSsid(ssid.getName());
                    change = true;
                }
                if (!override.isEnable()) {
                    override.setSsid(ssid.getName());
                    if (ssid.getSecurityMode() == 3) {
                        override.setPsk(ssid.getWirelessPasswordPsk());
                    } else {
                        override.setPsk(null);
                    }
                    change = true;
                }
                if (change) {
                    apRepo.save(ap);
                }
                return;
            }
        }
        logger.warn("Failed to find ssidOverride of ap {} for ssid {}", ap.getMac(), ssid.getIdInt());
    }

    /**
     * Removes only the first entry whose index equals the SSID id, saving right away; an AP
     * without one is just logged.
     */
    private void removeSsidOverride(Ssid ssid, Ap ap) {
        List<SsidOverride> overrides = ap.getSsidOverrides();
        if (CollectionUtils.isEmpty(overrides)) {
            logger.debug("no ssid was find for ap {}", ap.getMac());
            return;
        }
        Iterator<SsidOverride> it = overrides.iterator();
        while (it.hasNext()) {
            SsidOverride override = it.next();
            if (override.getIndex() == ssid.getIdInt()) {
                it.remove();
                apRepo.save(ap);
                return;
            }
        }
        logger.warn("Failed to find ssidOverride of ap {} for ssid {}", ap.getMac(), ssid.getIdInt());
    }

    /**
     * The record is pushed only when the global SSID for ssidId still exists; otherwise the
     * refresh is skipped and only a warning is logged.
     */
    private void refreshSsidSettingRecord(SsidOverride updatedOverride, int ssidId, String apMac) {
        Ssid ssid = ssidSettingService.getSsid(ssidId);
        if (null == ssid) {
            logger.warn("Failed to get ssid {}", ssidId);
            return;
        }
        ssidEcspApi.refreshSsidSettingRecordWithOverride(updatedOverride, ssid, apMac);
    }
}
