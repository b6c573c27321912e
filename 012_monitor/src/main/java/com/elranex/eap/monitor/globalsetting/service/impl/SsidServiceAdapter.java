/*
 * Exposes the SSID features to two kinds of callers. Query and CRUD methods hand straight on to
 * ssidSettingService, with OperationResult results turned into OperationResponse by toResponse,
 * and the dispatcher's (ControlType, JSONObject) handlers read a "params" object and serve the
 * request here. Single-SSID reads, deletes and associations first check through isInCurrentSite
 * that the SSID belongs to the thread's current site. Adds and edits share saveFromRequest, which
 * parses and validates the SSID bean, checks the WLAN group, TKIP/WEP use and access control rule
 * with the repositories and AP service, and copies only the chosen security mode's fields. Saves
 * go through saveSsid with an oper code: 1 for basic info, 2 for the MAC filter and 3 for the
 * scheduler.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eapsetting.SsidRateLimit;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.AccessSubnetGroup;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.globalsetting.WlanGroup;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.monitor.globalsetting.model.MacFilterAssociationInfo;
import com.elranex.eap.monitor.globalsetting.model.SsidModel;
import com.elranex.eap.monitor.globalsetting.repo.SubnetRepository;
import com.elranex.eap.monitor.globalsetting.repo.WlanGroupRepository;
import com.elranex.eap.monitor.globalsetting.service.SsidService;
import com.elranex.eap.monitor.globalsetting.service.SsidSettingServiceI;
import com.elranex.eap.monitor.monitor.service.ApService2;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.validation.BeanValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.Validator;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * SsidService, as the backup, portal-auth and adopt code and the request dispatcher use it,
 * handed on to the SSID service ("ssidSettingService", SsidSettingServiceI). Its OperationResult
 * results are given as OperationResponse; the (ControlType, JSONObject) requests are served here
 * and save through that service, as the SSID web controller does.
 */
@Service("ssidServiceAdapter")
public class SsidServiceAdapter implements SsidService {

    /**
     * Written to when params are missing and when a new SSID's WLAN group is unknown or on another
     * radio.
     */
    private static final Logger logger = LoggerFactory.getLogger(SsidServiceAdapter.class);

    /**
     * The delegate behind every query and CRUD method here.
     */
    @Autowired
    private SsidSettingServiceI ssidSettingService;

    /**
     * Resolves an access control rule name to its subnet group in the current site.
     */
    @Autowired
    private SubnetRepository subnetRepository;

    /**
     * Gives the radio of a WLAN group, which a new SSID's band must match.
     */
    @Autowired
    private WlanGroupRepository wlanGroupRepository;

    /**
     * Runs the TKIP/WEP check against the APs before an SSID using either is saved.
     */
    @Autowired
    private ApService2 apService;

    /**
     * Checks the parsed SSID bean's constraints through BeanValidator.
     */
    @Autowired
    private Validator validator;

    // ---------------------------------------------------------------- FilterServiceI

    @Override
    public List<Ssid> getList(QueryPage queryPage) {
        // The FilterServiceI methods pass their arguments on unchanged, so paging, sorting and
        // filter handling are the delegate's.
        return ssidSettingService.getList(queryPage);
    }

    @Override
    public List<Ssid> getList(QueryPage queryPage, QuerySort sort) {
        return ssidSettingService.getList(queryPage, sort);
    }

    @Override
    public List<Ssid> getList(QueryPage queryPage, List<QueryFilter> andFilters, List<QueryFilter> orFilters) {
        return ssidSettingService.getList(queryPage, andFilters, orFilters);
    }

    @Override
    public List<Ssid> getList(QueryPage queryPage, QuerySort sort, List<QueryFilter> andFilters, List<QueryFilter> orFilters) {
        return ssidSettingService.getList(queryPage, sort, andFilters, orFilters);
    }

    @Override
    public List<Ssid> getList(Grid<?> grid) {
        return ssidSettingService.getList(grid);
    }

    @Override
    public long count(List<QueryFilter> andFilters, List<QueryFilter> orFilters) {
        return ssidSettingService.count(andFilters, orFilters);
    }

    @Override
    public long count(Grid<?> grid) {
        return ssidSettingService.count(grid);
    }

    // ---------------------------------------------------------------- SSIDs

    @Override
    public List<Ssid> getSsid2gList() {
        return ssidSettingService.getSsid2gList();
    }

    @Override
    public List<Ssid> getSsid5gList() {
        return ssidSettingService.getSsid5gList();
    }

    @Override
    public List<Ssid> getAll() {
        return ssidSettingService.getAll();
    }

    /**
     * Neither getSsid overload checks the site; request handlers add isInCurrentSite themselves.
     */
    @Override
    public Ssid getSsid(String id) {
        return ssidSettingService.getSsid(id);
    }

    @Override
    public Ssid getSsid(Integer index) {
        return ssidSettingService.getSsid(index);
    }

    @Override
    public Ssid getSsidByName(String ssidName, String wlanId, Integer radioId) {
        return ssidSettingService.getSsidByName(ssidName, wlanId, radioId);
    }

    /**
     * oper: 0 basic info and associations, 1 basic info, 2 MAC filter, 3 scheduler.
     */
    @Override
    public OperationResponse saveSsid(Ssid ssid, int oper, boolean sendMessage, String oldSsidName) {
        // toResponse turns the delegate's parameter-error result into INVALID_PARAMS; other
        // results are wrapped.
        return toResponse(ssidSettingService.saveSsid(ssid, oper, sendMessage, oldSsidName));
    }

    @Override
    public OperationResponse delSsid(String id, boolean sendMessage) {
        return toResponse(ssidSettingService.delSsid(id, sendMessage));
    }

    @Override
    public boolean deleteAll(boolean sendMessage) {
        // Returns the delegate's boolean without conversion.
        return ssidSettingService.deleteAll(sendMessage);
    }

    @Override
    public boolean isTkipConfigured(int radioId, String wlanId) {
        return ssidSettingService.isTkipConfigured(radioId, wlanId);
    }

    @Override
    public boolean isWepConfigured(int radioId, String wlanId) {
        return ssidSettingService.isWepConfigured(radioId, wlanId);
    }

    @Override
    public List<Ssid> getAllBySite(String site) {
        return ssidSettingService.getAllBySite(site);
    }

    @Override
    public void deleteBySite() {
        ssidSettingService.deleteBySite();
    }

    @Override
    public void deleteBySiteAndWlan(String wlanId) {
        ssidSettingService.deleteBySiteAndWlan(wlanId);
    }

    @Override
    public List<Ssid> getDefSsidsByRadioId(Integer radioId) {
        return ssidSettingService.getDefSsidsByRadioId(radioId);
    }

    @Override
    public List<Ssid> getSsidsByRadioIdAndWlanId(Integer radioId, String wlanId) {
        return ssidSettingService.getSsidsByRadioIdAndWlanId(radioId, wlanId);
    }

    @Override
    public OperationResponse checkApRadioMode(int radioMode, int radioId, String wlanId) {
        // The result goes through toResponse, so the parameter-error result becomes
        // INVALID_PARAMS.
        return toResponse(ssidSettingService.checkApRadioMode(radioMode, radioId, wlanId));
    }

    @Override
    public void refreshRateLimitRecordByAp(Ap ap, SsidRateLimit ssidRateLimit, int radioId) {
        ssidSettingService.refreshRateLimitRecordByAp(ap, ssidRateLimit, radioId);
    }

    @Override
    public List<String> getSsidNameByPortalIdWithNull(String portalId) {
        return ssidSettingService.getSsidNameByPortalIdWithNull(portalId);
    }

    // ---------------------------------------------------------------- requests

    /**
     * One page of the SSID grid, rows numbered across pages.
     */
    @Override
    public OperationResponse getGridSsid(ControlType type, JSONObject request) {
        // In this class, requests without "params" are rejected as INVALID_PARAMS before any
        // parsing.
        JSONObject params = request.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }
        QueryData queryData = (QueryData) JSONObject.toBean(params, QueryData.class);
        if (queryData == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        // Without a sort column from the client, rows are ordered by id.
        if (StringUtil.isEmpty(queryData.getSortName())) {
            queryData.setSortName("id");
        }
        Grid<SsidModel> grid = new Grid<SsidModel>(queryData);
        // The search key is matched against name, security mode and band.
        grid.initSearch(queryData.getSearchKey(), "name", "securityMode", "band");
        grid.initFilters(queryData.getFilters());
        // Counted with the same filters before the page is fetched, so the total covers every
        // match, not just this page.
        grid.setTotalRows(count(grid.getFilters(), grid.getSearchFilters()));
        List<Ssid> ssids = getList(grid);
        // An empty page still answers success, carrying the total but no rows.
        if (ssids == null || ssids.isEmpty()) {
            return new OperationResponse(ResErrorCode.SUCCESS, grid);
        }
        List<SsidModel> rows = new ArrayList<SsidModel>();
        // Row numbers continue across pages: page 2 with page size 10 starts at 10, so the first
        // row is numbered 11.
        int index = (queryData.getCurrentPage() - 1) * queryData.getCurrentPageSize();
        for (Ssid ssid : ssids) {
            SsidModel row = new SsidModel();
            // BeanUtils.copyProperties copies each property that Ssid can read and SsidModel can
            // write under the same name; the lines after set the ones named differently or shown
            // as text.
            BeanUtils.copyProperties(ssid, row);
            row.setIndex(++index);
            // Ssid's MAC filter and scheduler ids appear in the row as macListId and profileId.
            row.setMacListId(ssid.getMacFilterId());
            row.setProfileId(ssid.getSchedulerId());
            row.setSetting("config&delete");
            // Boolean.TRUE.equals counts a null isolation flag as "disable".
            row.setIsolation(Boolean.TRUE.equals(ssid.getIsolation()) ? "enable" : "disable");
            row.setPortal(Boolean.TRUE.equals(ssid.portalIdExist()) ? "enable" : "disable");
            rows.add(row);
        }
        grid.setData(rows);
        return new OperationResponse(ResErrorCode.SUCCESS, grid);
    }

    /**
     * The SSID of "id", null when it is not in the current site.
     */
    @Override
    public OperationResponse getSsid(ControlType type, JSONObject request) {
        JSONObject params = request.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        // The id must be present and non-empty.
        String id = params.optString("id");
        if (StringUtil.isEmpty(id)) {
            return CommonResponses.INVALID_PARAMS;
        }
        Ssid ssid = getSsid(id);
        // An SSID of another site answers like a missing one: success with null data.
        return new OperationResponse(ResErrorCode.SUCCESS, isInCurrentSite(ssid) ? ssid : null);
    }

    /**
     * The SSID of "ssidIndex", null when it is not in the current site.
     */
    @Override
    public OperationResponse getSsidByIndex(ControlType type, JSONObject request) {
        JSONObject params = request.optJSONObject("params");
        // The key must be present because optInt returns a default for a missing key and could not
        // tell it from a real index.
        if (params == null || !params.containsKey("ssidIndex")) {
            logger.warn("Invalid request, params or ssidIndex is null");
            return CommonResponses.INVALID_PARAMS;
        }
        Ssid ssid = getSsid(Integer.valueOf(params.optInt("ssidIndex")));
        return new OperationResponse(ResErrorCode.SUCCESS, isInCurrentSite(ssid) ? ssid : null);
    }

    @Override
    public OperationResponse addSsid(ControlType type, JSONObject request) {
        // Adding and editing share one path; whether an SSID is created or changed depends only on
        // whether params carries an id.
        return saveFromRequest(request);
    }

    @Override
    public OperationResponse modifySsid(ControlType type, JSONObject request) {
        return saveFromRequest(request);
    }

    @Override
    public OperationResponse deleteSsid(ControlType type, JSONObject request) {
        JSONObject params = request.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        String id = params.optString("id");
        // A missing id and an SSID of another site both give SSID_TO_DELETE_NOT_FOUND.
        if (StringUtil.isEmpty(id) || !isInCurrentSite(getSsid(id))) {
            return new OperationResponse(ResErrorCode.SSID_TO_DELETE_NOT_FOUND);
        }
        // Deletes from requests always pass sendMessage as true.
        return delSsid(id, true);
    }

    /**
     * Binds a MAC filter ("macListId", "filterAction") to the SSID of "id".
     */
    @Override
    public OperationResponse saveMacFilterAssociation(ControlType type, JSONObject request) {
        JSONObject params = request.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        MacFilterAssociationInfo assoc = (MacFilterAssociationInfo) JSONObject.toBean(params, MacFilterAssociationInfo.class);
        // Only filterAction is required; macListId is copied as given, null included.
        if (assoc.getFilterAction() == null) {
            return new OperationResponse(ResErrorCode.REQUEST_FAILED);
        }
        Ssid ssid = getSsid(assoc.getId());
        // An unknown id and an SSID of another site both fail the request.
        if (!isInCurrentSite(ssid)) {
            return new OperationResponse(ResErrorCode.REQUEST_FAILED);
        }
        ssid.setMacFilterId(assoc.getMacListId());
        ssid.setFilteringAction(assoc.getFilterAction());
        // The changed SSID goes back through saveSsid with sendMessage true and no old name.
        return saveSsid(ssid, 2, true, null);
    }

    /**
     * Binds a scheduler profile ("profileId", "schedulerAction") to the SSID of "id".
     */
    @Override
    public OperationResponse saveSchedulerAssociation(ControlType type, JSONObject request) {
        JSONObject params = request.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        // The key must be present; its value is then read with optBoolean.
        if (!params.containsKey("schedulerAction")) {
            return new OperationResponse(ResErrorCode.REQUEST_FAILED);
        }
        Ssid ssid = getSsid(params.optString("id"));
        if (!isInCurrentSite(ssid)) {
            return new OperationResponse(ResErrorCode.REQUEST_FAILED);
        }
        Object profileId = params.opt("profileId");
        // Only a JSON number sets the profile; a numeric string, a missing key or null set the
        // scheduler id to null, so 5 gives 5 but "5" gives null.
        ssid.setSchedulerId(profileId instanceof Number ? Integer.valueOf(((Number) profileId).intValue()) : null);
        ssid.setSchedulerAction(params.optBoolean("schedulerAction"));
        // Saved with oper 3 and sendMessage true.
        return saveSsid(ssid, 3, true, null);
    }

    @Override
    public OperationResponse getSsidNameList(ControlType type, JSONObject request) {
        JSONObject params = request.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        Map<String, Object> respData = new HashMap<String, Object>();
        // The names come straight from the delegate for the given portal id.
        respData.put("data", getSsidNameByPortalIdWithNull(params.optString("portalId")));
        return new OperationResponse(ResErrorCode.SUCCESS, respData);
    }

    /**
     * Adds (empty id) or edits the SSID of the request's params: the band and WLAN group of a new
     * SSID must agree, TKIP/WEP must be allowed on the APs, and only the chosen security mode's
     * fields are taken. Saved as basic info (oper 1), sent to the devices.
     */
    private OperationResponse saveFromRequest(JSONObject request) {
        JSONObject params = request.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        // The whole params object is mapped onto an Ssid bean; name, security mode, WLAN id and
        // access control rule name must all be present.
        Ssid entry = (Ssid) JSONObject.toBean(params, Ssid.class);
        if (entry.getName() == null || entry.getSecurityMode() == null || StringUtil.isEmpty(entry.getWlanId())
                || entry.getAccessControlRuleName() == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        // The name is trimmed before validation, so surrounding spaces never reach the constraints
        // or the stored SSID.
        entry.setName(entry.getName().trim());
        OperationResponse validation = BeanValidator.validate(validator, entry);
        if (!validation.success()) {
            return validation;
        }

        Ssid ssid;
        // An empty id means a new SSID, which then needs a band.
        if (StringUtil.isEmpty(entry.getId())) {
            if (entry.getBand() == null) {
                return CommonResponses.INVALID_PARAMS;
            }
            ssid = new Ssid();
            ssid.setBand(entry.getBand());
            // "5GHz" in any letter case gives radio 1; any other band, such as "2.4GHz", gives
            // radio 0.
            ssid.setRadioId("5GHz".equalsIgnoreCase(entry.getBand()) ? 1 : 0);
            WlanGroup group = wlanGroupRepository.findByWlanId(entry.getWlanId());
            // The WLAN group must exist and be on the same radio: band "5GHz" with a group on
            // radio 0 is rejected.
            if (group == null || group.getRadioId() == null || group.getRadioId().intValue() != ssid.getRadioId()) {
                logger.warn("Invalid wlanId, {}", group == null ? "wlanId is not exist" : "radio miss match");
                return CommonResponses.INVALID_PARAMS;
            }
        } else {
            // For an edit, band and radio come from the stored SSID; the request's band is not
            // used.
            ssid = getSsid(entry.getId());
            if (!isInCurrentSite(ssid)) {
                return new OperationResponse(ResErrorCode.SSID_NOT_FOUND);
            }
        }

        int securityMode = entry.getSecurityMode();
        String checkType = "";
        // && binds tighter than ||, so TKIP is checked for mode 3 with PSK encryption 2 or mode 2
        // with enterprise encryption 2, WEP for mode 1, and no check runs otherwise.
        if (securityMode == 3 && Integer.valueOf(2).equals(entry.getEncryptionPsk())
                || securityMode == 2 && Integer.valueOf(2).equals(entry.getEncryptionEnt())) {
            checkType = "tkip";
        } else if (securityMode == 1) {
            checkType = "wep";
        }
        if (!checkType.isEmpty()) {
            // The radio comes from the SSID being saved, so edits are checked on their stored
            // radio; a failed check passes its message on.
            OperationResult check = apService.tkipAndWepCheck(ssid.getRadioId(), checkType, entry.getWlanId());
            if (!check.isSuccess()) {
                return new OperationResponse(ResErrorCode.REQUEST_FAILED, check.getMessage(), null);
            }
        }

        ssid.setName(entry.getName());
        String ruleName = entry.getAccessControlRuleName();
        ssid.setAccessControlRuleName(ruleName);
        // The rule name "None" turns access control off; any other name must match a subnet group
        // in the current site, whose id is then stored.
        if (ruleName.equals("None")) {
            ssid.setAccessControlRule("None");
            ssid.setAccessControl(false);
        } else {
            AccessSubnetGroup rule = subnetRepository.findByGroupNameAndSite(ruleName, SiteHolder.getThreadSite());
            if (rule == null) {
                return CommonResponses.INVALID_PARAMS;
            }
            ssid.setAccessControlRule(rule.getId());
            ssid.setAccessControl(true);
        }
        // These common fields are copied for every security mode, null values included.
        ssid.setBroadcast(entry.getBroadcast());
        ssid.setIsolation(entry.getIsolation());
        ssid.setVlanId(entry.getVlanId());
        ssid.setWlanId(entry.getWlanId());
        ssid.setSecurityMode(securityMode);
        switch (securityMode) {
            // Mode 0 copies no security fields, so those already on a stored SSID are kept.
            case 0:
                break;
            case 1:
                // Only the key slot chosen by the key index is taken; the others keep their values.
                ssid.setWepMode(entry.getWepMode());
                ssid.setWepKeyIndex(entry.getWepKeyIndex());
                // A missing key index counts as 0 and falls to the default, so the index must be 1
                // to 4.
                int keyIndex = entry.getWepKeyIndex() == null ? 0 : entry.getWepKeyIndex();
                switch (keyIndex) {
                    case 1:
                        ssid.setWepKeyFormat1(entry.getWepKeyFormat1());
                        ssid.setWepKeyType1(entry.getWepKeyType1());
                        ssid.setWepKeyValue1(entry.getWepKeyValue1());
                        break;
                    case 2:
                        ssid.setWepKeyFormat2(entry.getWepKeyFormat2());
                        ssid.setWepKeyType2(entry.getWepKeyType2());
                        ssid.setWepKeyValue2(entry.getWepKeyValue2());
                        break;
                    case 3:
                        ssid.setWepKeyFormat3(entry.getWepKeyFormat3());
                        ssid.setWepKeyType3(entry.getWepKeyType3());
                        ssid.setWepKeyValue3(entry.getWepKeyValue3());
                        break;
                    case 4:
                        ssid.setWepKeyFormat4(entry.getWepKeyFormat4());
                        ssid.setWepKeyType4(entry.getWepKeyType4());
                        ssid.setWepKeyValue4(entry.getWepKeyValue4());
                        break;
                    default:
                        // Returning here leaves the SSID partly updated but not saved.
                        return CommonResponses.INVALID_PARAMS;
                }
                break;
            case 2:
                // Mode 2 takes the enterprise version, encryption, RADIUS server settings and
                // update period.
                ssid.setVersionEnt(entry.getVersionEnt());
                ssid.setEncryptionEnt(entry.getEncryptionEnt());
                ssid.setRadiusPasswordEnt(entry.getRadiusPasswordEnt());
                ssid.setRadiusPort(entry.getRadiusPort());
                ssid.setRadiusServerIp(entry.getRadiusServerIp());
                ssid.setUpdatePeriodEnt(entry.getUpdatePeriodEnt());
                break;
            case 3:
                // Mode 3 takes the PSK version, encryption, password and update period.
                ssid.setVersionPsk(entry.getVersionPsk());
                ssid.setEncryptionPsk(entry.getEncryptionPsk());
                ssid.setWirelessPasswordPsk(entry.getWirelessPasswordPsk());
                ssid.setUpdatePeriodPsk(entry.getUpdatePeriodPsk());
                break;
            default:
                // Any other mode is rejected before saving.
                return new OperationResponse(ResErrorCode.INVALID_SECURITY_MODE);
        }
        // The rate limit is copied last, for every accepted mode.
        ssid.setRateLimit(entry.getRateLimit());
        return saveSsid(ssid, 1, true, null);
    }

    /**
     * A null SSID is not in the current site.
     */
    private static boolean isInCurrentSite(Ssid ssid) {
        // Sites are compared with StringUtil.isEqual against the thread's current site from
        // SiteHolder.
        return ssid != null && StringUtil.isEqual(ssid.getSite(), SiteHolder.getThreadSite());
    }

    private static OperationResponse toResponse(OperationResult result) {
        // The delegate's parameter-error result is recognised by identity with the
        // ConstVar.PARAM_ERROR_OR constant, not by its content.
        if (result == ConstVar.PARAM_ERROR_OR) {
            return CommonResponses.INVALID_PARAMS;
        }
        // Every other result, success or failure, is wrapped as it is.
        return new OperationResponse(result);
    }
}
