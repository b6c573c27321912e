/*
 * Manages SSIDs per site. It turns JSON requests into Ssid beans, saves them through the SSID
 * repository under a per-site lock, and writes each change as configuration records for the
 * adopted access points of the same WLAN. Add and modify requests pass through validateAndSave,
 * which copies only the fields of the chosen security mode onto a new or stored Ssid and then
 * calls saveSsid. saveSsid checks limits and name clashes, saves, classifies the change and
 * rebuilds the matching records: SSID, scheduler association, MAC-filter association and rate
 * limit. Rate limits are merged per AP into pending or backup setting records under a per-AP lock.
 * The current site comes from the thread-bound SiteHolder, so callers must bind it first.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.SsidOverride;
import com.elranex.eap.domain.eapsetting.MacFilterAssocConfig;
import com.elranex.eap.domain.eapsetting.SchedulerAssocConfig;
import com.elranex.eap.domain.eapsetting.SsidC;
import com.elranex.eap.domain.eapsetting.SsidConfig;
import com.elranex.eap.domain.eapsetting.SsidRateLimit;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.globalsetting.WlanGroup;
import com.elranex.eap.domain.globalsetting.bean.RateLimit;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.domain.record.SettingRecord;
import com.elranex.eap.domain.record.SettingRecord.SettingStatus;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.monitor.globalsetting.model.MacFilterAssociationInfo;
import com.elranex.eap.monitor.globalsetting.model.SchedulerAssociationInfo;
import com.elranex.eap.monitor.globalsetting.model.SsidModel;
import com.elranex.eap.monitor.globalsetting.repo.MongoSequenceRepository;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepository;
import com.elranex.eap.monitor.globalsetting.repo.SubnetRepository;
import com.elranex.eap.monitor.globalsetting.repo.WlanGroupRepository;
import com.elranex.eap.monitor.globalsetting.service.EapConfigFactory;
import com.elranex.eap.monitor.globalsetting.service.SsidService;
import com.elranex.eap.monitor.globalsetting.service.WlanGroupService;
import com.elranex.eap.monitor.monitor.service.ApService2;
import com.elranex.eap.monitor.portal.service.GuestService;
import com.elranex.eap.monitor.record.service.RecordService;
import com.elranex.eap.monitor.site.service.SiteService;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.validation.BeanValidator;
import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.service.impl.AbstractFilterService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.Validator;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * This class includes common operations supported for Ssid
 */


@Component("ssidSettingService")
public class SsidSettingService extends AbstractFilterService<Ssid> implements SsidService {

    /**
     * Persistent store of Ssid documents, queried mostly by site, band or radio id, and WLAN id.
     */
    @Autowired
    private SsidRepository ssidRepository;
    /**
     * Issues the integer index stored through setIdInt on a new SSID, drawn from the sequence
     * named "Ssid".
     */
    @Autowired
    private MongoSequenceRepository sequenceRepository;
    /**
     * Resolves an access-control rule name to the subnet group whose id is stored on the SSID as
     * its rule.
     */
    @Autowired
    private SubnetRepository subnetRepository;
    /**
     * Builds the SSID, scheduler-association, MAC-filter-association and rate-limit payloads that
     * are written into records.
     */
    @Autowired
    private EapConfigFactory configAssocService;
    /**
     * Supplies the adopted APs of a site and WLAN, applies SSID add, modify and delete to AP data
     * through refreshApSsid, and runs the TKIP/WEP compatibility check.
     */
    @Autowired
    private ApService2 apMonitorService;
    /**
     * Persists the built payloads as setting records, either under a config key such as "ssid_2G"
     * or per AP MAC with a status.
     */
    @Autowired
    private RecordService recordService;
    /**
     * Deletes the portal guests of an SSID name on a WLAN and radio when its portal binding
     * changes or it is renamed.
     */
    @Autowired
    private GuestService portalService;
    /**
     * Looks up the default WLAN group of a radio for getDefSsidsByRadioId.
     */
    @Autowired
    private WlanGroupService defaultWlanService;
    /**
     * Checks that a new SSID's WLAN group exists and that its radio matches the SSID's band.
     */
    @Autowired
    private WlanGroupRepository wlanGroupRepository;
    /**
     * Reports whether QoS WMM is disabled for a radio, which checkApRadioMode treats as a
     * conflict.
     */
    @Autowired
    private GlobalSettingService globalSettingService;
    /**
     * Confirms, once the site lock is held, that the thread's site still exists.
     */
    @Autowired
    private SiteService siteService;
    /**
     * Runs bean validation on the request-built Ssid before any field is copied.
     */
    @Autowired
    private Validator validator;

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    public List<Ssid> getSsid2gList() {
        // Reads the 2.4GHz SSIDs of the site bound to the current thread and converts the result
        // to a List.
        return CollectionUtil.toList(ssidRepository.findByBandAndSite("2.4GHz", SiteHolder.getThreadSite()));
    }

    @Override
    public List<Ssid> getSsid5gList() {
        // Same as the 2.4GHz list, for the 5GHz band of the thread's site.
        return CollectionUtil.toList(ssidRepository.findByBandAndSite("5GHz", SiteHolder.getThreadSite()));
    }

    @Override
    public List<Ssid> getAll() {
        // Unlike the band lists, this reads SSIDs of every site, with no site filter.
        return CollectionUtil.toList(ssidRepository.findAll());
    }

    /**
     * Shared save path for validateAndSave and the association setters. It checks limits and
     * uniqueness, then saves under the site lock. When pushToDb is true it rebuilds the records
     * that oper selects: 0 for basic info plus both associations, 1 for basic info, 2 for the
     * MAC-filter association, 3 for the scheduler association. A non-null oldSsidName forces a
     * basic-info push and is sent as the previous name. On success the saved id is returned in a
     * map under "id".
     */
    @Override
    public OperationResponse saveSsid(Ssid ssid, int oper, boolean pushToDb,
                                      String oldSsidName) {

        // Change class: 0 means no SSID record push, 1 an association change, 2 basic settings, 3
        // a rename. Any value above 0 triggers the record refresh after the lock is released.
        int refreshBasicInfo = 0;
        // Set for every new SSID, and for an existing one when getRateLimit differs, as
        // isRateLimitChanged judges it. It drives the rate-limit push that follows the switch.
        boolean needRefreshRateLimitRecord = false;
        // Previous name written into the SSID config entry, so the entry being changed can be
        // matched by its old name. It stays empty for a new SSID.
        String oldName = "";
        // 1: add, 2: delete, 3: modify
        Integer mode = 3;
        // Radio index derived from the band: 0 for 2.4GHz, 1 for 5GHz. Any other band string is
        // rejected before a lock is taken.
        Integer eapRadioId = 0;
        if (ssid == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        // The band compare ignores case, so "5ghz" also maps to radio 1 here.
        if ("2.4GHz".equalsIgnoreCase(ssid.getBand())) {
            eapRadioId = 0;
        } else if ("5GHz".equalsIgnoreCase(ssid.getBand())) {
            eapRadioId = 1;
        } else {
            return CommonResponses.INVALID_PARAMS;
        }
        ssid.setRadioId(eapRadioId);

        OperationResponse response = null;
		/*
		 * Lock this site during the process of this request
		 */
        String sitName = SiteHolder.getThreadSite();
        // The site is read once from the thread and reused for every lookup inside the lock. An
        // unbound site aborts before any locking.
        if (StringUtil.isEmpty(sitName)) {
            logger.error("Failed to find curent site to saveSsid");
            return new OperationResponse(ResErrorCode.INVALID_SITE);
        }

        // Serialises SSID writes for one site, so the count, name and WEP checks and the save that
        // follows see one consistent state. delSsid takes the same per-site lock.
        synchronized (LockRegistry.getSiteLock(sitName)) {
            // Binds the name to the thread again, because code after the synchronized block reads
            // SiteHolder rather than sitName.
            SiteHolder.setThreadSite(sitName);
            // The site may have been removed while this call waited for the lock. In that case its
            // lock entry is removed from the registry and the save is refused.
            if (!this.siteService.siteNameAlreadyExist(sitName)) {
                logger.warn("Invalid sitName.");
                LockRegistry.removeSiteLock(sitName);
                return new OperationResponse(ResErrorCode.INVALID_SITE);
            }

            // A null id means a new SSID. The code enforces the SSID limit per radio and WLAN,
            // rejects a duplicate name on the same band and WLAN, and assigns the next integer
            // index. When the count already equals MAX_SSID_NUM, SSID_NUM_EXCEEDED is returned.
            if (ssid.getId() == null) {
                long max = ssidRepository.countBySiteAndRadioIdAndWlanId(sitName, eapRadioId, ssid.getWlanId());
                if (max >= CommonResponses.MAX_SSID_NUM.intValue()) {
                    response = new OperationResponse(ResErrorCode.SSID_NUM_EXCEEDED);
                    return response;
                }

                Ssid exSsid = ssidRepository.findByBandAndNameAndSiteAndWlanId(eapRadioId == 0 ? "2.4GHz" : "5GHz",
                        ssid.getName(), sitName, ssid.getWlanId());
                if (exSsid != null) {
                    response = new OperationResponse(ResErrorCode.SSID_NAME_EXISTED);
                    response.setMsg(String.format("SSID with name %s is already existed, can not create.", ssid.getName()));
                    return response;
                }
                // Switches to add mode, so refreshApSsid and buildSsidConfig handle the SSID as
                // new.
                mode = 1;
                Integer id = sequenceRepository.getSequenceStartNumber("Ssid");
                ssid.setIdInt(id);
                // A new SSID is treated as a basic-settings change and gets a rate-limit push.
                refreshBasicInfo = 2;
                needRefreshRateLimitRecord = true;
            } else {
                /* validate if has exist a same ssid name and not include it self */
                Ssid exSsid = ssidRepository.findByBandAndNameAndSiteAndWlanId(eapRadioId == 0 ? "2.4GHz" : "5GHz",
                        ssid.getName(), sitName, ssid.getWlanId());
                // A match with the same id is the SSID itself keeping its name, which is allowed.
                if (exSsid != null && !ssid.getId().equals(exSsid.getId())) {
                    response = new OperationResponse(ResErrorCode.SSID_NAME_EXISTED);
                    response.setMsg(String.format("SSID with name %s is already existed, can not rename.", ssid.getName()));
                    return response;
                }

                // Fetches the stored version to diff against the incoming one. If it no longer
                // exists, the save is refused.
                Ssid oldSsid = ssidRepository.findOne(ssid.getId());

                if (oldSsid == null) {
                    return new OperationResponse(ResErrorCode.SSID_NOT_FOUND);
                }
                // Keeps the stored id and integer index, so the save updates the existing document
                // and the rate-limit payload keeps the same index.
                ssid.setId(oldSsid.getId());
                ssid.setIdInt(oldSsid.getIdInt());
                // An explicit old name skips the diff and forces a basic-settings push.
                if (oldSsidName != null) {
                    refreshBasicInfo = 2;
                    oldName = oldSsidName;
                } else {
                    // Otherwise the diff decides. A result of 0 skips the SSID record push, and 3
                    // also deletes portal guests after the push.
                    refreshBasicInfo = getSsidChangeType(oldSsid, ssid, oper);
                    oldName = oldSsid.getName();
                }
                logger.debug("SSID RefreshBasicInfo: {}", refreshBasicInfo);
                // Compared separately from the change type, because a limit-only edit yields
                // change type 0 but must still reach the APs.
                needRefreshRateLimitRecord = isRateLimitChanged(
                        oldSsid.getRateLimit(), ssid.getRateLimit());
            }

            /* only one WEP ssid is allowed per radio and wlan */
            if (ssid.getSecurityMode() == 1) {
                // Mode 1 is the WEP case. The lookup by radio, mode 1, site and WLAN finds an
                // existing WEP SSID. A hit with another id blocks the save, while the SSID's own
                // record passes.
                Ssid exSsid = ssidRepository
                        .findByRadioIdAndSecurityModeAndSiteAndWlanId(
                                eapRadioId,
                                1,
                                sitName,
                                ssid.getWlanId());
                if (exSsid != null && !exSsid.getId().equals(ssid.getId())) {
                    response = new OperationResponse(ResErrorCode.WEP_SSID_EXISTED);
                    return response;
                }
            }

            // The name lookup covers the whole site across bands and WLANs, so this SSID adopts
            // the portal of the SSID found under its name. When the portal differs, the guests of
            // that name on this WLAN and radio are deleted.
            Ssid sameNameSsid = findSsidByName(ssid);
            if (sameNameSsid != null
                    && !StringUtil.isEqual(ssid.getPortalId(), sameNameSsid.getPortalId())) {
                ssid.setPortalId(sameNameSsid.getPortalId());
                portalService.delAllGuestBySsid(ssid.getName(), ssid.getWlanId(), eapRadioId); // delete all guests
            }

            // The site is stamped just before saving. The instance the repository returns replaces
            // ssid, so a newly created document's id is available to the push below.
            ssid.setSite(sitName);
            ssid = ssidRepository.save(ssid);
            // Applies the add or modify to AP-side SSID data while the site lock is still held.
            apMonitorService.refreshApSsid(ssid, mode);
        }

        // Record building runs after the lock is released and only when the caller asks for a
        // push.
        if (pushToDb) {// push config to eap
            List<String> ssidIdLst = null;
            if (refreshBasicInfo > 0) {
                // Each builder takes a list of SSID ids; here the list holds only the saved SSID.
                ssidIdLst = Collections.singletonList(ssid.getId());
                // Only APs adopted in this site and WLAN receive the SSID records.
                List<Ap> apLst = apMonitorService.getSiteAndWlanAdoptedAps(SiteHolder.getThreadSite(), ssid.getWlanId());
                // oper selects which records are rebuilt. An oper outside 0 to 3 is reported as
                // INVALID_SSID_OPERATION, and that check is reached only here, after the save.
                switch (oper) {
                    case 0: // basic info and associations
                        SsidConfig ssidConfig = configAssocService.buildSsidConfig(mode,
                                eapRadioId, ssidIdLst);
                        // Index 0 is taken as this SSID's entry, since only its id was passed to
                        // the builder. The old name is attached to it.
                        ssidConfig.getSsid().get(0).setOldSsidName(oldName);
                        SchedulerAssocConfig schedAssocConfig = configAssocService
                                .buildSchedulerAssocConfig(ssidIdLst);
                        MacFilterAssocConfig macFilterAssocConfig = configAssocService
                                .buildMacFilterAssocConfig(ssidIdLst);
                        // The two association records are refreshed without an AP list, unlike the
                        // per-band SSID record below.
                        recordService.refreshRecord("schedulerAssoc", schedAssocConfig);
                        recordService.refreshRecord("macFilterAssoc", macFilterAssocConfig);
                        // SSID records are kept per band, under "ssid_2G" for radio 0 and
                        // "ssid_5G" for radio 1.
                        if (eapRadioId == 0) {
                            recordService.refreshRecord(
                                    "ssid_2G", ssidConfig, apLst);
                        } else {
                            recordService.refreshRecord(
                                    "ssid_5G", ssidConfig, apLst);
                        }
                        // Change type 3, a rename or a forced name push, deletes portal guests.
                        // They are looked up by the current name.
                        if (refreshBasicInfo == 3) {
                            // delete portal guests
                            portalService.delAllGuestBySsid(ssid.getName(), ssid.getWlanId(), eapRadioId);
                        }
                        break;
                    case 1: // basic info
                        // Same basic-info push as oper 0, without rebuilding the scheduler and
                        // MAC-filter association records.
                        ssidConfig = configAssocService.buildSsidConfig(mode, eapRadioId,
                                ssidIdLst);
                        ssidConfig.getSsid().get(0).setOldSsidName(oldName);
                        if (eapRadioId == 0) {
                            recordService.refreshRecord(
                                    "ssid_2G", ssidConfig, apLst);
                        } else {
                            recordService.refreshRecord(
                                    "ssid_5G", ssidConfig, apLst);
                        }
                        if (refreshBasicInfo == 3) {
                            portalService.delAllGuestBySsid(ssid.getName(), ssid.getWlanId(), eapRadioId);
                        }
                        break;
                    case 2: // mac filter association
                        // Only the MAC-filter association record is rebuilt, here with the AP list
                        // of the site and WLAN.
                        macFilterAssocConfig = configAssocService
                                .buildMacFilterAssocConfig(ssidIdLst);
                        recordService.refreshRecord("macFilterAssoc", macFilterAssocConfig, apLst);
                        break;
                    case 3: // scheduler association
                        // Only the scheduler association record is rebuilt, for the same AP list.
                        schedAssocConfig = configAssocService.buildSchedulerAssocConfig(ssidIdLst);
                        recordService.refreshRecord("schedulerAssoc", schedAssocConfig, apLst);
                        break;
                    default:
                        return new OperationResponse(ResErrorCode.INVALID_SSID_OPERATION);
                }
            } else {
                logger.debug("no need to refresh ssid record.");
            }

            // Runs whether or not the SSID record was pushed, so a rate-limit change still reaches
            // every adopted AP of the WLAN.
            if (needRefreshRateLimitRecord) {
                // The payload carries the SSID's integer index, limits, name and radio.
                // refreshRateLimitRecords then merges it into each AP's record.
                SsidRateLimit sRateLimit = configAssocService.buildSsidRateLimit(ssid.getIdInt(),
                        ssid.getRateLimit(), ssid.getName(),
                        ssid.getRadioId());
                refreshRateLimitRecords(sRateLimit, eapRadioId, SiteHolder.getThreadSite(), ssid.getWlanId());
            } else {
                logger.debug("no need to refresh rate limit record.");
            }
        }

        // A success response carries only the SSID id under "id".
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("id", ssid.getId());
        response = new OperationResponse(ResErrorCode.SUCCESS, result);
        return response;
    }

    /**
     * Looks up one SSID by the string id in params. An SSID of another site is hidden by returning
     * success with a null result, not an error.
     */
    @Override
    public OperationResponse getSsid(ControlType type, JSONObject request) {
        JSONObject param = request.optJSONObject("params");
        if (param == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        String strId = param.optString("id");
        if (StringUtil.isEmpty(strId)) {
            return CommonResponses.INVALID_PARAMS;
        }
        // A missing SSID and one of another site give the same null result.
        Ssid ssid = this.getSsid(strId);
        if (!isInCurrentSite(ssid)) {
            ssid = null;
        }
        OperationResponse ret = new OperationResponse(ResErrorCode.SUCCESS);
        ret.setResult(ssid);
        return ret;
    }

    /**
     * Same as getSsid, but keyed by the integer index in params.ssidIndex.
     */
    @Override
    public OperationResponse getSsidByIndex(ControlType type, JSONObject request) {
        JSONObject param = request.optJSONObject("params");
        if (param == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        // optInt returns 0 when ssidIndex is absent, so that lookup uses index 0.
        Integer index = param.optInt("ssidIndex");
        if (index == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        Ssid ssid = this.getSsid(index);
        if (!isInCurrentSite(ssid)) {
            ssid = null;
        }
        OperationResponse ret = new OperationResponse(ResErrorCode.SUCCESS);
        ret.setResult(ssid);
        return ret;
    }

    /**
     * True only when the SSID exists and its site equals the thread's site. The request handlers
     * use it before reads, deletes and association updates.
     */
    private boolean isInCurrentSite(Ssid ssid) {
        return ssid != null && StringUtil.isEqual(ssid.getSite(), SiteHolder.getThreadSite());
    }

    /**
     * Turns a request-built Ssid into the object to save. It trims and validates the name,
     * resolves a new or stored target, runs the TKIP or WEP check for the radio and WLAN, and
     * resolves the access-control rule. It then copies only the fields of the chosen security mode
     * and calls saveSsid with oper 1.
     */
    private OperationResponse validateAndSave(Ssid ssid) {
        // Trimming before validation means " office " is checked and stored as "office". A null
        // name throws here.
        ssid.setName(ssid.getName().trim());
        OperationResponse validateResponse = BeanValidator.validate(validator, ssid);
        if (!validateResponse.success()) return validateResponse;
        if (!CommonUtils.isValidSsidName(ssid.getName())) {
            return new OperationResponse(ResErrorCode.INVALID_SSID_NAME);
        }
        // A WLAN id is required for both add and modify, because every later lookup and the target
        // group are keyed by it.
        if (StringUtil.isEmpty(ssid.getWlanId())) {
            logger.warn("Invalid empty wlanId");
            return CommonResponses.INVALID_PARAMS;
        }
        Ssid toSet = null;
        // No id means a new SSID: start from a blank Ssid, then check that the WLAN group exists
        // and that its radio matches the band. For example, a 5GHz SSID (radio 1) on a group with
        // radio 0 is rejected.
        if (StringUtil.isEmpty(ssid.getId())) {
            toSet = new Ssid();
            toSet.setBand(ssid.getBand());
            // Any band other than 5GHz, in any case, maps to radio 0 here; saveSsid later rejects
            // bands that are neither.
            if (ssid.getBand().equalsIgnoreCase("5GHz")) {
                toSet.setRadioId(1);
            } else {
                toSet.setRadioId(0);
            }
            WlanGroup group = wlanGroupRepository.findByWlanId(ssid.getWlanId());
            if (group == null || group.getRadioId().intValue() != toSet.getRadioId()) {
                logger.warn("Invalid wlanId, {}", group == null ? "wlanId is not exist" : "radio miss match");
                return CommonResponses.INVALID_PARAMS;
            }
        } else {
            // For an existing SSID, edits are applied to the stored object. Fields not copied
            // below, such as portal and association settings, keep their stored values.
            toSet = getSsid(ssid.getId());
            if (!isInCurrentSite(toSet)) {
                return new OperationResponse(ResErrorCode.SSID_NOT_FOUND);
            }
        }
        // The radio comes from the target, not the request, so for an existing SSID the stored
        // radio decides which band is checked.
        int radioId = toSet.getRadioId();
        String checkType = "";
        // Java groups each && pair before ||. Mode 3 with PSK encryption 2, or mode 2 with
        // enterprise encryption 2, is checked as "tkip", and mode 1 as "wep".
        if (ssid.getSecurityMode() == 3
                && ssid.getEncryptionPsk() == 2
                || ssid.getSecurityMode() == 2
                && ssid.getEncryptionEnt() == 2) {
            checkType = "tkip";
        } else if (ssid.getSecurityMode() == 1) {
            checkType = "wep";
        }
        if (!checkType.equals("")) {
            // The AP service decides whether that cipher is allowed on this radio and WLAN. Its
            // message becomes the error text when it refuses.
            OperationResult checkResult = apMonitorService.tkipAndWepCheck(radioId, checkType, ssid.getWlanId());
            if (!checkResult.isSuccess()) {
                OperationResponse response = new OperationResponse(ResErrorCode.REQUEST_FAILED);
                response.setMsg(checkResult.getMessage());
                return response;
            }
        }
        toSet.setName(ssid.getName());
        String bindRule = ssid.getAccessControlRuleName();
        logger.debug("bind rule: {}", bindRule);
        toSet.setAccessControlRuleName(bindRule);
        // The rule name is copied before the null check, but a null rule returns before anything
        // is saved.
        if (bindRule == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        // The literal "None" turns access control off. Any other name must match a subnet group of
        // the current site, whose id is stored as the rule.
        if (bindRule.equals("None")) {
            toSet.setAccessControlRule("None");
            toSet.setAccessControl(false);
        } else {
            if (subnetRepository.findByGroupNameAndSite(bindRule, SiteHolder.getThreadSite()) == null) {
                return CommonResponses.INVALID_PARAMS;
            }
            // The same lookup is repeated to read the group id once it is known to exist.
            toSet.setAccessControlRule(subnetRepository.findByGroupNameAndSite(bindRule, SiteHolder.getThreadSite()).getId());
            toSet.setAccessControl(true);
        }
        // Broadcast, isolation, VLAN and WLAN are copied for every security mode.
        toSet.setBroadcast(ssid.getBroadcast());
        toSet.setIsolation(ssid.getIsolation());
        toSet.setVlanId(ssid.getVlanId());

        toSet.setWlanId(ssid.getWlanId());
        Integer securityMode = ssid.getSecurityMode();
        toSet.setSecurityMode(securityMode);
        // Only modes 0 to 3 are accepted. Mode 0 copies no security fields, and any other value
        // returns INVALID_SECURITY_MODE. Unboxing a null securityMode throws before the switch.
        switch (securityMode) {
            case 0:
                break;

            case 1:
                toSet.setWepMode(ssid.getWepMode());
                toSet.setWepKeyIndex(ssid.getWepKeyIndex());

                // Only the fields of the selected WEP key slot are copied, and each case saves
                // directly. A key index outside 1 to 4 returns INVALID_PARAMS without saving.
                switch (ssid.getWepKeyIndex()) {
                    case 1:
                        toSet.setWepKeyFormat1(ssid.getWepKeyFormat1());
                        toSet.setWepKeyType1(ssid.getWepKeyType1());
                        toSet.setWepKeyValue1(ssid.getWepKeyValue1());
                        // The rate limit is copied in each WEP branch, because these branches
                        // return before the shared copy at the end.
                        toSet.setRateLimit(ssid.getRateLimit());
                        return saveSsid(toSet, 1, true, null);
                    case 2:
                        toSet.setWepKeyFormat2(ssid.getWepKeyFormat2());
                        toSet.setWepKeyType2(ssid.getWepKeyType2());
                        toSet.setWepKeyValue2(ssid.getWepKeyValue2());
                        toSet.setRateLimit(ssid.getRateLimit());
                        return saveSsid(toSet, 1, true, null);
                    case 3:
                        toSet.setWepKeyFormat3(ssid.getWepKeyFormat3());
                        toSet.setWepKeyType3(ssid.getWepKeyType3());
                        toSet.setWepKeyValue3(ssid.getWepKeyValue3());
                        toSet.setRateLimit(ssid.getRateLimit());
                        return saveSsid(toSet, 1, true, null);
                    case 4:
                        toSet.setWepKeyFormat4(ssid.getWepKeyFormat4());
                        toSet.setWepKeyType4(ssid.getWepKeyType4());
                        toSet.setWepKeyValue4(ssid.getWepKeyValue4());
                        toSet.setRateLimit(ssid.getRateLimit());
                        return saveSsid(toSet, 1, true, null);
                }
                return CommonResponses.INVALID_PARAMS;

            case 2:
                // Enterprise mode copies its version, encryption, RADIUS password, port and
                // server, and update period.
                toSet.setVersionEnt(ssid.getVersionEnt());
                toSet.setEncryptionEnt(ssid.getEncryptionEnt());
                toSet.setRadiusPasswordEnt(ssid.getRadiusPasswordEnt());
                toSet.setRadiusPort(ssid.getRadiusPort());
                toSet.setRadiusServerIp(ssid.getRadiusServerIp());
                toSet.setUpdatePeriodEnt(ssid.getUpdatePeriodEnt());
                break;

            case 3:
                // PSK mode copies its version, encryption, passphrase and update period.
                toSet.setVersionPsk(ssid.getVersionPsk());
                toSet.setEncryptionPsk(ssid.getEncryptionPsk());
                toSet.setWirelessPasswordPsk(ssid.getWirelessPasswordPsk());
                toSet.setUpdatePeriodPsk(ssid.getUpdatePeriodPsk());
                break;
            default:
                return new OperationResponse(ResErrorCode.INVALID_SECURITY_MODE);
        }
        // Shared tail for modes 0, 2 and 3: copy the rate limit and save as a basic-info change.
        toSet.setRateLimit(ssid.getRateLimit());
        return saveSsid(toSet, 1, true, null);
    }

    /**
     * Add and modify share validateAndSave. Whether it creates or updates depends only on whether
     * params carries an id.
     */
    @Override
    public OperationResponse addSsid(ControlType type, JSONObject request) {
        JSONObject param = request.optJSONObject("params");
        if (param == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        // json-lib maps params onto an Ssid by property name.
        Ssid ssid = (Ssid) JSONObject.toBean(param, Ssid.class);
        return validateAndSave(ssid);
    }

    /**
     * Identical to addSsid: an id in params makes validateAndSave update that SSID after checking
     * its site.
     */
    @Override
    public OperationResponse modifySsid(ControlType type, JSONObject request) {
        JSONObject param = request.optJSONObject("params");
        if (param == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        Ssid ssid = (Ssid) JSONObject.toBean(param, Ssid.class);
        return validateAndSave(ssid);
    }

    /**
     * @param ssid
     * @return the ssid with the same name in the current site, or null
     */
    private Ssid findSsidByName(Ssid ssid) {
        // Matches by name across all bands and WLANs of the current site. saveSsid uses the result
        // to align portal bindings.
        return ssidRepository.findByNameAndSite(ssid.getName(), SiteHolder.getThreadSite());
    }

    /**
     * Each getList overload passes its page, sort and filters to getByFilters, leaving the rest
     * null, and turns an empty or missing result into null.
     */
    public List<Ssid> getList(QueryPage queryPage) {
        List<Ssid> list = ssidRepository.getByFilters(queryPage, null, null, null);
        if (list == null || list.isEmpty())
            return null;
        return list;
    }

    /**
     * Same as the page-only overload, with an added sort.
     */
    public List<Ssid> getList(QueryPage queryPage, QuerySort querySort) {
        List<Ssid> list = ssidRepository.getByFilters(queryPage, querySort, null, null);
        if (list == null || list.isEmpty())
            return null;
        return list;
    }

    /**
     * Paged query with exact and fuzzy filters and no sort.
     */
    public List<Ssid> getList(QueryPage queryPage, List<QueryFilter> filters, List<QueryFilter> fuzzyFilters) {
        List<Ssid> list = ssidRepository.getByFilters(queryPage, null, filters, fuzzyFilters);
        if (list == null || list.isEmpty())
            return null;
        return list;
    }

    /**
     * Full form, with page, sort, exact filters and fuzzy filters.
     */
    public List<Ssid> getList(QueryPage queryPage, QuerySort querySort, List<QueryFilter> filters, List<QueryFilter> fuzzyFilters) {
        List<Ssid> list = ssidRepository.getByFilters(queryPage, querySort, filters, fuzzyFilters);
        if (list == null || list.isEmpty())
            return null;
        return list;
    }

    /**
     * Serves a paged table. It builds a Grid from params and defaults the sort to id. It searches
     * name, securityMode and band, counts matches for the total, and maps each Ssid of the page to
     * a SsidModel with display strings.
     */
    @Override
    public OperationResponse getGridSsid(ControlType controlType, JSONObject request) {
        JSONObject param = request.optJSONObject("params");
        if (param == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }
        QueryData queryData = (QueryData) JSONObject.toBean(param, QueryData.class);
        Grid grid = new Grid(queryData);
        if (queryData == null) {
            return CommonResponses.INVALID_PARAMS;
        }

        // An absent or empty sort name falls back to "id", so paging has a stable order.
        if (queryData.getSortName() == null || queryData.getSortName().equals(""))
            queryData.setSortName("id");

        // The search key is matched against the name, securityMode and band fields; initFilters
        // adds the column filters from params.
        grid.initSearch(queryData.getSearchKey(), new String[]{"name", "securityMode", "band"});
        grid.initFilters(queryData.getFilters());
        // The total comes from count, which loads every match of both filter lists and takes the
        // list size.
        long number = count(grid.getFilters(), grid.getSearchFilters());
        grid.setTotalRows(number);
        // An empty page returns the grid with its total but no data rows.
        List<Ssid> lstSsid = getList(grid);
        if (lstSsid == null || lstSsid.isEmpty()) {
            OperationResponse repsonse = new OperationResponse(ResErrorCode.SUCCESS);
            repsonse.setResult(grid);
            return repsonse;
        }
        List<SsidModel> displayData = new ArrayList<SsidModel>();
        // Row numbers continue across pages: page 3 with page size 10 starts at 20, so its rows
        // are numbered 21, 22 and so on.
        int start = (queryData.getCurrentPage() - 1) * queryData.getCurrentPageSize();
        int i = 1;
        for (Ssid ssid2 : lstSsid) {
            SsidModel ssid = new SsidModel();
            // copyProperties fills matching properties first. The setters that follow cover
            // renamed or reformatted ones, such as macListId from the MAC filter id and profileId
            // from the scheduler id.
            BeanUtils.copyProperties(ssid2, ssid);

            ssid.setIndex(start+ i++);
            ssid.setId(ssid2.getId());
            ssid.setName(ssid2.getName());
            ssid.setSecurityMode(ssid2.getSecurityMode());
            ssid.setBand(ssid2.getBand());
            ssid.setMacListId(ssid2.getMacFilterId());
            ssid.setFilteringAction(ssid2.getFilteringAction());
            ssid.setProfileId(ssid2.getSchedulerId());
            ssid.setSchedulerAction(ssid2.getSchedulerAction());
            ssid.setSetting("config&delete");

            // Isolation and portal presence become "enable" or "disable" strings for the table.
            if (ssid2.getIsolation()) {
                ssid.setIsolation("enable");
            } else {
                ssid.setIsolation("disable");
            }
            if (ssid2.portalIdExist()) {
                ssid.setPortal("enable");
            } else {
                ssid.setPortal("disable");
            }
            ssid.setRateLimit(ssid2.getRateLimit());
            ssid.setAccessControl(ssid2.getAccessControl());
            ssid.setAccessControlRuleName(ssid2.getAccessControlRuleName());
            ssid.setWlanId(ssid2.getWlanId());
            displayData.add(ssid);
        }
        grid.setData(displayData);
        OperationResponse respons = new OperationResponse(ResErrorCode.SUCCESS);
        respons.setResult(grid);
        return respons;
    }

    @Override
    public long count(List<QueryFilter> filters, List<QueryFilter> fuzzyFilters) {
        // Counts by fetching every matching SSID with no page or sort and returning the size of
        // that list.
        List<Ssid> list = ssidRepository.getByFilters(null, null, filters, fuzzyFilters);
        return list.size();
    }

    /**
     * Deletes one SSID by id under the site lock. With pushToDb, a delete-mode SSID config goes
     * into the band's record for the adopted APs of its WLAN before the document is removed.
     * refreshApSsid then applies the delete to AP data.
     */
    @Override
    public OperationResponse delSsid(String id, boolean pushToDb) {
        if (id == null) {
            return CommonResponses.INVALID_PARAMS;
        }

        // Called before the site checks and the lookup, so it runs even when the deletion is later
        // refused.
        configAssocService.prepareSsidDelete();

        // Mode 2 marks a delete for buildSsidConfig and refreshApSsid.
        Integer mode = 2;
        Integer eapRadioId = 0;
        String sitName = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(sitName)) {
            return new OperationResponse(ResErrorCode.INVALID_SITE);
        }

        // Same per-site lock as saveSsid, so a delete cannot interleave with a save on the same
        // site.
        synchronized (LockRegistry.getSiteLock(sitName)) {
            if (!this.siteService.siteNameAlreadyExist(sitName)) {
                logger.warn("Invalid sitName.");
                LockRegistry.removeSiteLock(sitName);
                return new OperationResponse(ResErrorCode.INVALID_SITE);
            }

            Ssid ssid = ssidRepository.findOne(id);
            if (ssid == null) {
                return new OperationResponse(ResErrorCode.SSID_TO_DELETE_NOT_FOUND);
            }
            // This band compare is exact, so only "5GHz" selects radio 1.
            if ("5GHz".equals(ssid.getBand())) {
                eapRadioId = 1;
            }

            if (pushToDb) {
                List<String> ssidIdLst = new ArrayList<String>();
                ssidIdLst.add(id);
                List<Ap> apLst = apMonitorService.getSiteAndWlanAdoptedAps(SiteHolder.getThreadSite(), ssid.getWlanId());
                // The delete config is built and recorded before the document is removed from the
                // repository.
                SsidConfig ssidConfig = configAssocService.buildSsidConfig(mode, eapRadioId,
                        ssidIdLst);
                if (eapRadioId == 0) {
                    recordService.refreshRecord("ssid_2G",
                            ssidConfig, apLst);
                } else {
                    recordService.refreshRecord("ssid_5G",
                            ssidConfig, apLst);

                }
            }
            // Removed inside the lock, after the optional push; refreshApSsid still receives the
            // loaded object.
            ssidRepository.delete(id);
            apMonitorService.refreshApSsid(ssid, mode);

        }
        return CommonResponses.SUCCESS;
    }

    /**
     * Entry point for delete requests. An empty id, or an SSID outside the current site, reports
     * SSID_TO_DELETE_NOT_FOUND. Otherwise the deletion is pushed to devices.
     */
    @Override
    public OperationResponse deleteSsid(ControlType type, JSONObject request) {
        JSONObject param = request.optJSONObject("params");
        if (param == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        String id = param.optString("id");
        if (StringUtil.isEmpty(id) || !isInCurrentSite(getSsid(id))) {
            return new OperationResponse(ResErrorCode.SSID_TO_DELETE_NOT_FOUND);
        }
        return delSsid(id, true);
    }

    @Override
    public Ssid getSsid(String id) {
        // Plain lookup by id with no site check; the request handlers apply isInCurrentSite
        // themselves.
        return ssidRepository.findOne(id);
    }

    @Override
    public boolean deleteAll(boolean pushToDb) {
        // Wipes SSIDs of every site, reads back and deletes any leftovers once more, clears all AP
        // SSID overrides, and returns true in every case.
        ssidRepository.deleteAll();
        List<Ssid> ssids = CollectionUtil.toList(ssidRepository.findAll());
        logger.debug("after restore delete all : " + ssids);
        if (!CollectionUtils.isEmpty(ssids)) {
            logger.info("failed to delete some ssid entries, delete again");
            ssidRepository.delete(ssids);
        }
        apMonitorService.deleteAllSsidOverrides();

        return true;
    }

    @Override
    public Ssid getSsid(Integer index) {
        // Lookup by the integer index assigned at creation, with no site filter.
        return ssidRepository.findByIdInt(index);
    }

    @Override
    public Ssid getSsidByName(String ssidName, String wlanId, Integer radioId) {

        // Radio 0 maps to 2.4GHz and any other value to 5GHz. A null radioId throws on unboxing.
        return ssidRepository.findByBandAndNameAndSiteAndWlanId(
                radioId == 0 ? "2.4GHz" : "5GHz", ssidName,
                SiteHolder.getThreadSite(), wlanId);
    }

    @Override
    public boolean isTkipConfigured(int radioId, String wlanId) {
        // True if any SSID on the radio and WLAN uses encryption 2 under mode 3 or mode 2, the
        // same test validateAndSave labels "tkip". No SSIDs, or a null wlanId, gives false.
        List<Ssid> ssidList = getSsidsByRadioIdAndWlanId(radioId, wlanId);
        if (CollectionUtils.isEmpty(ssidList))
            return false;
        for (Ssid ssid : ssidList) {
            if (ssid.getSecurityMode() == 3
                    && ssid.getEncryptionPsk() == 2
                    || ssid.getSecurityMode() == 2
                    && ssid.getEncryptionEnt() == 2)
                return true;
        }
        return false;
    }

    @Override
    public boolean isWepConfigured(int radioId, String wlanId) {
        // True if any SSID on the radio and WLAN is in mode 1, the WEP mode; an empty or null list
        // gives false.
        List<Ssid> ssidList = getSsidsByRadioIdAndWlanId(radioId, wlanId);
        if (CollectionUtils.isEmpty(ssidList))
            return false;
        for (Ssid ssid : ssidList) {
            if (ssid.getSecurityMode() == 1)
                return true;
        }
        return false;
    }

    @Override
    public void deleteBySite() {
        // Removes every SSID of the thread's site directly in the repository, with no record push
        // and no AP refresh.
        ssidRepository.deleteBySite(SiteHolder.getThreadSite());
    }

    @Override
    public void deleteBySiteAndWlan(String wlanId) {
        // A null wlanId does nothing. Otherwise each SSID of the WLAN goes through delSsid without
        // a record push, so AP-side SSID data is still refreshed per SSID. delSsid needs the
        // thread's site to be bound.
        if (null == wlanId) {
            return;
        }
        List<Ssid> ssids = ssidRepository.findByWlanId(wlanId);
        if (!CollectionUtils.isEmpty(ssids)) {
            for (Ssid ssid : ssids) {
                delSsid(ssid.getId(), false);
            }
        }
    }

    @Override
    public List<Ssid> getDefSsidsByRadioId(Integer radioId) {
        WlanGroup defWlanGroup = null;
        // Radio 0 uses the default WLAN of radio 0, and any other value that of radio 1. The
        // result is null when no default group exists.
        if (radioId == 0) {
            defWlanGroup = defaultWlanService.getDefWlanByRadioId(0);
        } else {
            defWlanGroup = defaultWlanService.getDefWlanByRadioId(1);
        }
        if (defWlanGroup != null)
            return ssidRepository.findByWlanId(defWlanGroup.getWlanId());
        else
            return null;
    }

    @Override
    public List<Ssid> getSsidsByRadioIdAndWlanId(Integer radioId,
                                                 String wlanId) {
        // A null radio or WLAN gives null rather than an empty list; callers such as
        // isTkipConfigured treat both the same.
        if (radioId == null || wlanId == null) {
            return null;
        }
        return ssidRepository.findByRadioIdAndWlanId(radioId, wlanId);
    }

    @Override
    public List<Ssid> getAllBySite(String site) {
        // All SSIDs of the given site, ordered by ascending id.
        return ssidRepository.findBySiteOrderByIdAsc(site);
    }

    /**
     * Reports a change when either side is null or when enable, down limit or up limit differs.
     * For example, old up limit 512 and new up limit 256 give true. It returns false when all
     * three match.
     */
    private boolean isRateLimitChanged(RateLimit oldRateLimit,
                                       RateLimit newRateLimit) {
        boolean needRefreshRateLimitRecord = false;
        if (oldRateLimit == null || newRateLimit == null) {
            return true;
        }
        if (oldRateLimit.isEnable() != newRateLimit.isEnable()) {
            return true;
        }
        if (oldRateLimit.getDownLimit() != newRateLimit.getDownLimit()) {
            return true;
        }
        if (oldRateLimit.getUpLimit() != newRateLimit.getUpLimit()) {
            return true;
        }
        return needRefreshRateLimitRecord;
    }

    /**
     * @return 0: no change, 1: associations changed, 2: basic settings changed,
     * 3: name changed or no old ssid
     */
    private Integer getSsidChangeType(Ssid oldSsid, Ssid newSsid, int oper) {
        // Checks run in rising order and later ones overwrite earlier ones, so the result is the
        // strongest change found. Any basic field difference outranks an association change, and a
        // rename yields 3.
        Integer refreshBasicInfo;
        if (oldSsid == null) {
            return 3;
        }

        refreshBasicInfo = 0;
        // A different access-control rule name counts as an association-level change (1).
        if (!newSsid.getAccessControlRuleName().equals(
                oldSsid.getAccessControlRuleName())) {
            refreshBasicInfo = 1;
        }
        // Null new values are skipped in these comparisons. Clearing a scheduler or filter is
        // caught only by the oper check below.
        if (newSsid.getSchedulerId() != null
                && !newSsid.getSchedulerId().equals(oldSsid.getSchedulerId())) {
            refreshBasicInfo = 1;
        }
        if (newSsid.getSchedulerAction() != null
                && !newSsid.getSchedulerAction().equals(
                oldSsid.getSchedulerAction())) {
            refreshBasicInfo = 1;
        }
        if (newSsid.getMacFilterId() != null
                && !newSsid.getMacFilterId().equals(oldSsid.getMacFilterId())) {
            refreshBasicInfo = 1;
        }
        if (newSsid.getFilteringAction() != null
                && !newSsid.getFilteringAction().equals(
                oldSsid.getFilteringAction())) {
            refreshBasicInfo = 1;
        }
        // For any oper except 1, a missing scheduler or MAC-filter id forces at least 1.
        if (oper != 1) {
            if (newSsid.getSchedulerId() == null
                    || newSsid.getMacFilterId() == null) {
                refreshBasicInfo = 1;
            }
        }

        // A difference in broadcast, isolation, VLAN or security mode raises the result to 2.
        if (!newSsid.getBroadcast().equals(oldSsid.getBroadcast())
                || !newSsid.getIsolation().equals(oldSsid.getIsolation())
                || newSsid.getVlanId().intValue() != oldSsid.getVlanId().intValue()
                || newSsid.getSecurityMode().intValue() != oldSsid.getSecurityMode().intValue()) {
            refreshBasicInfo = 2;
        }
        // Security fields are compared only for the new mode. For WEP, only the key slot named by
        // the new key index is compared.
        switch (newSsid.getSecurityMode()) {
            case 0:
                break;

            case 1:
                if (newSsid.getWepMode().intValue() != oldSsid.getWepMode().intValue()
                        || newSsid.getWepKeyIndex().intValue() != oldSsid.getWepKeyIndex().intValue()) {
                    refreshBasicInfo = 2;
                }
                switch (newSsid.getWepKeyIndex()) {
                    case 1:
                        if (newSsid.getWepKeyFormat1().intValue() != oldSsid
                                .getWepKeyFormat1().intValue()
                                || newSsid.getWepKeyType1().intValue() != oldSsid
                                .getWepKeyType1().intValue()
                                || !newSsid.getWepKeyValue1().equals(
                                oldSsid.getWepKeyValue1())) {
                            refreshBasicInfo = 2;
                        }
                        break;
                    case 2:
                        if (newSsid.getWepKeyFormat2().intValue() != oldSsid
                                .getWepKeyFormat2().intValue()
                                || newSsid.getWepKeyType2().intValue() != oldSsid
                                .getWepKeyType2().intValue()
                                || !newSsid.getWepKeyValue2().equals(
                                oldSsid.getWepKeyValue2())) {
                            refreshBasicInfo = 2;
                        }
                        break;
                    case 3:
                        if (newSsid.getWepKeyFormat3().intValue() != oldSsid
                                .getWepKeyFormat3().intValue()
                                || newSsid.getWepKeyType3().intValue() != oldSsid
                                .getWepKeyType3().intValue()
                                || !newSsid.getWepKeyValue3().equals(
                                oldSsid.getWepKeyValue3())) {
                            refreshBasicInfo = 2;
                        }
                        break;
                    case 4:
                        if (newSsid.getWepKeyFormat4().intValue() != oldSsid
                                .getWepKeyFormat4().intValue()
                                || newSsid.getWepKeyType4().intValue() != oldSsid
                                .getWepKeyType4().intValue()
                                || !newSsid.getWepKeyValue4().equals(
                                oldSsid.getWepKeyValue4())) {
                            refreshBasicInfo = 2;
                        }
                        break;
                    default:
                        break;
                }
                break;

            case 2:
                // Any difference in the enterprise version, encryption, RADIUS password, port,
                // server or update period counts as a basic change.
                if (newSsid.getVersionEnt().intValue() != oldSsid.getVersionEnt().intValue()
                        || newSsid.getEncryptionEnt().intValue() != oldSsid
                        .getEncryptionEnt().intValue()
                        || !newSsid.getRadiusPasswordEnt().equals(
                        oldSsid.getRadiusPasswordEnt())
                        || newSsid.getRadiusPort().intValue() != oldSsid.getRadiusPort().intValue()
                        || !newSsid.getRadiusServerIp().equals(
                        oldSsid.getRadiusServerIp())
                        || newSsid.getUpdatePeriodEnt().intValue() != oldSsid
                        .getUpdatePeriodEnt().intValue()) {
                    refreshBasicInfo = 2;
                }
                break;

            case 3:
                // Any difference in the PSK version, encryption, passphrase or update period
                // counts as a basic change.
                if (newSsid.getVersionPsk().intValue() != oldSsid.getVersionPsk().intValue()
                        || newSsid.getEncryptionPsk().intValue() != oldSsid
                        .getEncryptionPsk().intValue()
                        || !newSsid.getWirelessPasswordPsk().equals(
                        oldSsid.getWirelessPasswordPsk())
                        || newSsid.getUpdatePeriodPsk().intValue() != oldSsid
                        .getUpdatePeriodPsk().intValue()) {
                    refreshBasicInfo = 2;
                }
                break;
            default:
                break;
        }
        // Checked last, so a rename yields 3 whatever else changed; saveSsid uses 3 to delete
        // portal guests.
        if (!newSsid.getName().equals(oldSsid.getName())) {
            refreshBasicInfo = 3;
        }
        return refreshBasicInfo;
    }

    /**
     * Writes one SSID's rate limit into an AP's setting record under the per-AP lock. It prefers
     * the PENDING record, falls back to BACKUP, and creates a new PENDING record when neither
     * exists. In the stored EapConfigBody, the list for the band is replaced when empty or merged
     * by id otherwise.
     */
    @Override
    public void refreshRateLimitRecordByAp(Ap ap, SsidRateLimit sRateLimitC,
                                           int eapRadioId) {
        String mac = ap.getMac();
        // Radio 1 limits are skipped for APs whose device info and model do not support 5GHz.
        if (eapRadioId == 1
                && !CommonResponses.supports5G(ap.getDeviceMisc(), ap.getModel())) {
            return;
        }
        // Built outside the lock. It carries the AP's override SSID name instead of the site-wide
        // name when an enabled override matches.
        SsidRateLimit apLimit = buildApRateLimit(sRateLimitC, eapRadioId, ap);
        synchronized (LockRegistry.getApLock(mac)) {
            // A pending record is updated in place, so its unsent content is kept. Only when none
            // exists is the backup record read and updated instead.
            SettingRecord settingRecord = recordService.getRecord(mac,
                    SettingStatus.PENDING);
            if (settingRecord == null) {
                settingRecord = recordService.getRecord(mac, SettingStatus.BACKUP);
            }
            EapConfigBody eapConfigBody = new EapConfigBody();
            // With no record at all, a new PENDING record holds only this limit for the band.
            if (settingRecord == null) {
                if (eapRadioId == 0) {
                    eapConfigBody.setLimits2G(Collections
                            .singletonList(apLimit));
                } else {
                    eapConfigBody.setLimits5G(Collections
                            .singletonList(apLimit));
                }
                settingRecord = new SettingRecord(mac,
                        JsonUtils.toJson(eapConfigBody), SettingStatus.PENDING);
                recordService.refreshRecord(settingRecord);
            } else {
                // Existing content is parsed into an EapConfigBody. If parsing yields null, a
                // fresh PENDING record holding only the given limit for this band is written.
                eapConfigBody = JsonUtils.fromJson(settingRecord.getContent(),
                        EapConfigBody.class);
                if (eapConfigBody == null) {
                    eapConfigBody = new EapConfigBody();
                    if (eapRadioId == 0) {
                        eapConfigBody.setLimits2G(Collections
                                .singletonList(sRateLimitC));
                    } else {
                        eapConfigBody.setLimits5G(Collections
                                .singletonList(sRateLimitC));
                    }
                    settingRecord = new SettingRecord(mac,
                            JsonUtils.toJson(eapConfigBody),
                            SettingStatus.PENDING);
                    recordService.refreshRecord(settingRecord);
                } else {
                    List<SsidRateLimit> sRateLimitCs = null;
                    if (eapRadioId == 0) {
                        sRateLimitCs = eapConfigBody.getLimits2G();
                    } else {
                        sRateLimitCs = eapConfigBody.getLimits5G();

                    }
                    // An empty or missing list for this band is replaced by a one-element list and
                    // saved. The return skips the merge path.
                    if (CollectionUtils.isEmpty(sRateLimitCs)) {
                        if (eapRadioId == 0) {
                            eapConfigBody.setLimits2G(Collections
                                    .singletonList(apLimit));
                        } else {
                            eapConfigBody.setLimits5G(Collections
                                    .singletonList(apLimit));
                        }
                        settingRecord.setContent(JsonUtils
                                .toJson(eapConfigBody));
                        recordService.refreshRecord(settingRecord);
                        return;
                    }
                    // Otherwise the entry with the same id is updated or the limit is appended,
                    // leaving the limits of other SSIDs in place.
                    List<SsidRateLimit> newRatelimits = mergeRateLimit(
                            sRateLimitCs, apLimit);
                    if (eapRadioId == 0) {
                        eapConfigBody.setLimits2G(newRatelimits);
                    } else {
                        eapConfigBody.setLimits5G(newRatelimits);
                    }
                    settingRecord.setContent(JsonUtils
                            .toJson(eapConfigBody));
                    recordService.refreshRecord(settingRecord);
                }
            }
        }
    }

    @Override
    public List<String> getSsidNameByPortalIdWithNull(String id) {
        // Delegates directly to the repository query for the given portal id.
        List<String> names = ssidRepository.findSsidNameByPortalIdWithNull(id);
        return names;
    }

    private void refreshRateLimitRecords(SsidRateLimit sRateLimit,
                                         int eapRatioId, String site, String wlanId) {
        // Fans a rate limit out to every adopted AP of the site and WLAN; no APs means nothing is
        // written.
        List<Ap> apList = apMonitorService.getSiteAndWlanAdoptedAps(site, wlanId);
        if (CollectionUtils.isEmpty(apList)) {
            return;
        }
        for (Ap ap : apList) {
            refreshRateLimitRecordByAp(ap, sRateLimit, eapRatioId);
        }
    }

    /**
     * Copies the list, then updates the first entry whose id matches raC or appends raC. For
     * example, ids [3, 5] with raC id 5 give [3, 5] with entry 5 updated, while raC id 7 gives [3,
     * 5, 7].
     */
    private List<SsidRateLimit> mergeRateLimit(List<SsidRateLimit> apRaList,
                                               SsidRateLimit raC) {
        boolean foundExist = false;
        List<SsidRateLimit> ret = new ArrayList<SsidRateLimit>(apRaList);
        for (int i = 0; i < ret.size(); i++) {
            SsidRateLimit ra = ret.get(i);
            if (ra.getId().equals(raC.getId())) {
                foundExist = true;
                ra.setEnable(raC.getEnable());
                ra.setDownLimit(raC.getDownLimit());
                ra.setUpLimit(raC.getUpLimit());
                ra.setSsidName(raC.getSsidName());
                ra.setRadioId(raC.getRadioId());
                break;
            }
        }
        if (!foundExist) {
            ret.add(raC);
        }
        return ret;
    }

    private SsidRateLimit buildApRateLimit(SsidRateLimit sRateLimit,
                                           int eapRadioId, Ap ap) {
        // Copies the site-wide limit into a new object, so setting an AP-specific name does not
        // alter sRateLimit.
        SsidRateLimit toSetRateLimit = new SsidRateLimit();
        toSetRateLimit.setDownLimit(sRateLimit.getDownLimit());
        toSetRateLimit.setUpLimit(sRateLimit.getUpLimit());
        toSetRateLimit.setEnable(sRateLimit.getEnable());
        int id = sRateLimit.getId();
        toSetRateLimit.setId(id);
        toSetRateLimit.setRadioId(sRateLimit.getRadioId());
        toSetRateLimit.setSsidName(sRateLimit.getSsidName());
        List<SsidOverride> overrides = null;
        // Radio 0 reads the 2.4GHz override list and any other radio the 5GHz list.
        if (eapRadioId == 0) {
            overrides = ap.getSsidOverrides();
        } else {
            overrides = ap.getSsidOverrides5g();
        }
        if (CollectionUtils.isEmpty(overrides)) {
            return toSetRateLimit;
        }
        // The first enabled override whose index equals the limit id supplies the SSID name;
        // disabled overrides are ignored.
        for (SsidOverride ssidOverride : overrides) {
            if (ssidOverride.getIndex() == id && ssidOverride.isEnable()) {
                logger.debug("refresh rate limit with override info.");
                toSetRateLimit.setSsidName(ssidOverride.getSsid());
                break;
            }
        }
        return toSetRateLimit;
    }

    @Override
    public OperationResponse checkApRadioMode(int apRadioMode, int radioId,
                                              String wlanId) {

        // Modes 2, 8 and 9 conflict with TKIP or WEP SSIDs on the radio and WLAN, or with WMM
        // disabled. Mode 2 checks TKIP and WEP before WMM, while modes 8 and 9 check WMM first.
        // The first conflict found is returned, and any other mode succeeds.
        if (apRadioMode == 2) {
            if (isTkipConfigured(radioId, wlanId)) {
                return new OperationResponse(ResErrorCode.RADIO_MODE2_TKIP_CONFLICT);
            }
            if (isWepConfigured(radioId, wlanId)) {
                return new OperationResponse(ResErrorCode.RADIO_MODE2_WEP_CONFLICT);
            }
            if (globalSettingService.isQoSWmmDisabled(radioId)) {
                return new OperationResponse(ResErrorCode.RADIO_MODE2_WMM_DISABLED);
            }
        }

        if (apRadioMode == 8) {
            if (globalSettingService.isQoSWmmDisabled(radioId)) {
                return new OperationResponse(ResErrorCode.RADIO_MODE8_WMM_DISABLED);
            }
            if (isTkipConfigured(radioId, wlanId)) {
                return new OperationResponse(ResErrorCode.RADIO_MODE8_TKIP_CONFLICT);
            }
            if (isWepConfigured(radioId, wlanId)) {
                return new OperationResponse(ResErrorCode.RADIO_MODE8_WEP_CONFLICT);
            }

        }

        if (apRadioMode == 9) {
            if (globalSettingService.isQoSWmmDisabled(radioId)) {
                return new OperationResponse(ResErrorCode.RADIO_MODE9_WMM_DISABLED);
            }
            if (isTkipConfigured(radioId, wlanId)) {
                return new OperationResponse(ResErrorCode.RADIO_MODE9_TKIP_CONFLICT);
            }
            if (isWepConfigured(radioId, wlanId)) {
                return new OperationResponse(ResErrorCode.RADIO_MODE9_WEP_CONFLICT);
            }

        }
        return CommonResponses.SUCCESS;
    }

    /**
     * Updates only the MAC-filter list id and action on the stored SSID, then saves with oper 2.
     * With oper 2, only the MAC-filter association record is rebuilt when the change type is above
     * 0.
     */
    @Override
    public OperationResponse saveMacFilterAssociation(ControlType type, JSONObject request) {
        JSONObject param = request.optJSONObject("params");
        if (param == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        MacFilterAssociationInfo assoc = (MacFilterAssociationInfo) JSONObject.toBean(param, MacFilterAssociationInfo.class);

        // A missing action fails the request, while a null list id is passed through unchecked.
        if (assoc.getFilterAction() == null) {
            return new OperationResponse(ResErrorCode.REQUEST_FAILED);
        }

        // The SSID must exist in the current site; otherwise a generic REQUEST_FAILED is returned.
        Ssid ssid = getSsid(assoc.getId());
        if (!isInCurrentSite(ssid)) {
            return new OperationResponse(ResErrorCode.REQUEST_FAILED);
        }

        ssid.setMacFilterId(assoc.getMacListId());
        ssid.setFilteringAction(assoc.getFilterAction());
        return saveSsid(ssid, 2, true, null);
    }

    /**
     * Scheduler counterpart of saveMacFilterAssociation: it sets the profile id and action on the
     * stored SSID and saves with oper 3.
     */
    @Override
    public OperationResponse saveSchedulerAssociation(ControlType type, JSONObject request) {
        JSONObject param = request.optJSONObject("params");
        if (param == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        SchedulerAssociationInfo assoc = (SchedulerAssociationInfo) JSONObject.toBean(param, SchedulerAssociationInfo.class);
        if (assoc.getSchedulerAction() == null) {
            return new OperationResponse(ResErrorCode.REQUEST_FAILED);
        }

        Ssid ssid = getSsid(assoc.getId());
        if (!isInCurrentSite(ssid)) {
            return new OperationResponse(ResErrorCode.REQUEST_FAILED);
        }

        ssid.setSchedulerId(assoc.getProfileId());
        ssid.setSchedulerAction(assoc.getSchedulerAction());
        return saveSsid(ssid, 3, true, null);
    }

    /**
     * Returns, under "data", the SSID names the repository matches for params.portalId. A missing
     * portalId is sent as an empty string, because optString defaults to "".
     */
    @Override
    public OperationResponse getSsidNameList(ControlType type, JSONObject request) {
        JSONObject param = request.optJSONObject("params");
        if (param == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        List<String> ssidNameList = this.getSsidNameByPortalIdWithNull(param.optString("portalId"));
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("data", ssidNameList);
        return new OperationResponse(ResErrorCode.SUCCESS, map);
    }
}
