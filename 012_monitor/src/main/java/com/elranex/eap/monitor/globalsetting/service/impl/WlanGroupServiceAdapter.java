/*
 * Answers the WLAN group requests of the dispatcher and adds the per-band limit to saving. Reads
 * and deletes go straight to wlanGroupService, while the limit check counts the groups of a radio
 * in wlanGroupRepository before a create. Add and modify requests share saveFromRequest: the
 * params are bound to a WlanGroupModel, checked with the injected Validator, turned into a
 * WlanGroup whose radio comes from the band text, and saved with the limit on. Failed saves and
 * deletes go through toResponse, which maps the shared parameter-error result to INVALID_PARAMS.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.WlanGroup;
import com.elranex.eap.monitor.globalsetting.model.WlanGroupModel;
import com.elranex.eap.monitor.globalsetting.repo.WlanGroupRepository;
import com.elranex.eap.monitor.globalsetting.service.WlanGroupService;
import com.elranex.eap.monitor.globalsetting.service.WlanGroupServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.validation.BeanValidator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.Validator;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * WlanGroupService, as the backup, data-init and upgrade code and the request dispatcher use it,
 * handed on to the WLAN group service ("wlanGroupService", WlanGroupServiceI). Its
 * OperationResult results are given as OperationResponse; the per-band limit and the
 * (ControlType, JSONObject) requests are served here.
 */
@Service("wlanGroupServiceAdapter")
public class WlanGroupServiceAdapter implements WlanGroupService {

    private static final Logger log = LoggerFactory.getLogger(WlanGroupServiceAdapter.class);

    /**
     * The most WLAN groups of one band, counted over all sites.
     */
    private static final long MAX_WLAN_GROUPS = 500L;

    @Autowired
    private WlanGroupServiceI wlanGroupService;

    /**
     * The limit check on create and the over-limit request read their counts from this repository
     * directly, not through the WLAN group service.
     */
    @Autowired
    private WlanGroupRepository wlanGroupRepository;

    /**
     * Passed to BeanValidator to check the WlanGroupModel of add and modify requests against its
     * constraints.
     */
    @Autowired
    private Validator validator;

    @Override
    public List<WlanGroup> getAll() {
        return wlanGroupService.getAll();
    }

    @Override
    public List<WlanGroup> getBySiteAndRadioId(Integer radioId) {
        return wlanGroupService.getBySiteAndRadioId(radioId);
    }

    @Override
    public WlanGroup getWlanGroup(String wlanId) {
        return wlanGroupService.getWlanGroup(wlanId);
    }

    @Override
    public WlanGroup getDefWlanByRadioId(Integer radioId) {
        return wlanGroupService.getDefWlanByRadioId(radioId);
    }

    /**
     * An empty wlanId creates the group (refused at the band's limit when checkLimit is set), any
     * other renames it. The result carries the group's wlanId.
     */
    @Override
    public OperationResponse saveWlanGroup(WlanGroup wlanGroup, boolean checkLimit) {
        // A null group is refused before the limit is counted or the service is called.
        if (wlanGroup == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        // An empty-string wlanId counts as no id as well; it is set to null so that "" is never
        // handed on as an id.
        if (StringUtil.isEmpty(wlanGroup.getWlanId())) {
            // The WLAN group service creates a group when its wlanId is null.
            wlanGroup.setWlanId(null);
            // The count comes before the save. Example: with 500 groups on radio 0 stored, a new
            // 2.4 GHz group is refused; at 499 it goes through. A rename (non-empty wlanId) and
            // any call with checkLimit false skip the count.
            if (checkLimit && wlanGroupRepository.countByRadioId(wlanGroup.getRadioId()) >= MAX_WLAN_GROUPS) {
                log.warn("The number of WLAN groups for this band has reached the limit.");
                return new OperationResponse(ResErrorCode.WLAN_GROUP_LIMIT_REACHED);
            }
        }
        // The wlanId put into the answer is read from wlanGroup after this call, so for a create
        // it is whatever the service set on that same object.
        OperationResult result = wlanGroupService.saveWlanGroup(wlanGroup);
        // A failed save is answered through toResponse, which keeps the result's own code except
        // for the shared parameter error.
        if (!result.isSuccess()) {
            return toResponse(result);
        }
        Map<String, Object> respData = new HashMap<>();
        respData.put("wlanId", wlanGroup.getWlanId());
        // The success response carries the service's message and the group's id under "wlanId".
        return new OperationResponse(ResErrorCode.SUCCESS, result.getMessage(), respData);
    }

    @Override
    public OperationResponse deleteWlanGroup(String wlanId, boolean sendMessage) {
        // sendMessage is passed on unchanged; the delete request handler below passes true.
        return toResponse(wlanGroupService.deleteWlanGroup(wlanId, sendMessage));
    }

    @Override
    public OperationResult deleteBySite() {
        return wlanGroupService.deleteBySite();
    }

    @Override
    public List<WlanGroup> getAllBySite() {
        return wlanGroupService.getAllBySite();
    }

    @Override
    public WlanGroup getByWlanId(String wlanId) {
        return wlanGroupService.getByWlanId(wlanId);
    }

    @Override
    public WlanGroup getBySiteAndRadioIdAndName(String site, Integer radioId, String name) {
        return wlanGroupService.getBySiteAndRadioIdAndName(site, radioId, name);
    }

    // ---------------------------------------------------------------- requests

    /**
     * The site's groups, of one band when "band" is given ("2.4GHz", else 5 GHz).
     */
    @Override
    public OperationResponse getWlanGroupList(ControlType controlType, JSONObject request) {
        JSONObject params = request.optJSONObject("params");
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        // optString gives "" for a missing band, and an empty band lists all of the site's groups.
        String band = params.optString("band");
        Map<String, Object> respData = new HashMap<>();
        // Any non-empty band other than "2.4GHz" maps to radio 1, so an unknown band text lists
        // the 5 GHz groups.
        respData.put("data", StringUtil.isEmpty(band) ? getAllBySite() : getBySiteAndRadioId(radioIdOf(band)));
        // The fixed limit of 500 goes out with every list answer.
        respData.put("maxWlanGroups", MAX_WLAN_GROUPS);
        return new OperationResponse(ResErrorCode.SUCCESS, respData);
    }

    @Override
    public OperationResponse addWlanGroup(ControlType controlType, JSONObject request) {
        OperationResponse resp = saveFromRequest(request);
        // The same path runs as for modify: whether a group is created or renamed depends only on
        // whether wlanId is empty, not on which request came in. Only a successful save gets its
        // message replaced.
        if (resp.success()) {
            resp.setMsg("Add WLAN Group successfully.");
        }
        return resp;
    }

    @Override
    public OperationResponse modifyWlanGroup(ControlType controlType, JSONObject request) {
        // Failures keep the message of the code that failed them; only success is given this text.
        OperationResponse resp = saveFromRequest(request);
        if (resp.success()) {
            resp.setMsg("Modify WLAN Group successfully.");
        }
        return resp;
    }

    @Override
    public OperationResponse deleteWlanGroup(ControlType controlType, JSONObject request) {
        JSONObject params = request.optJSONObject("params");
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        String wlanId = params.optString("wlanId");
        // A missing or empty wlanId is refused; deletes from this request always pass sendMessage
        // true.
        if (StringUtil.isEmpty(wlanId)) {
            return CommonResponses.INVALID_PARAMS;
        }
        return deleteWlanGroup(wlanId, true);
    }

    @Override
    public OperationResponse getWlanGroup(ControlType controlType, JSONObject request) {
        JSONObject params = request.optJSONObject("params");
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        // Here a missing wlanId gives null rather than "", so an empty-string id is passed on to
        // the lookup, unlike in delete.
        String wlanId = params.optString("wlanId", null);
        if (wlanId == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        // A lookup that finds nothing still answers SUCCESS, with null as data.
        return new OperationResponse(ResErrorCode.SUCCESS, getWlanGroup(wlanId));
    }

    /**
     * Whether the band of "radioId" (0 when missing) is at its limit, counted over all sites.
     */
    @Override
    public OperationResponse checkWlanGroupOverLimit(ControlType controlType, JSONObject request) {
        JSONObject params = request.optJSONObject("params");
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        Map<String, Object> respData = new HashMap<>();
        // optInt gives 0 for a missing or non-numeric radioId, so such a request checks the 2.4
        // GHz band. data turns true once the count reaches 500.
        respData.put("data", wlanGroupRepository.countByRadioId(params.optInt("radioId")) >= MAX_WLAN_GROUPS);
        return new OperationResponse(ResErrorCode.SUCCESS, respData);
    }

    /**
     * Creates or renames the group of the request's params (wlanId, name, band).
     */
    private OperationResponse saveFromRequest(JSONObject request) {
        JSONObject params = request.optJSONObject("params");
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        // json-lib binds the params onto WlanGroupModel by property name; the bean's constraints
        // are checked right after.
        WlanGroupModel model = (WlanGroupModel) JSONObject.toBean(params, WlanGroupModel.class);
        // A failed validation answer is returned as BeanValidator built it, with nothing saved.
        OperationResponse resp = BeanValidator.validate(validator, model);
        if (!resp.success()) {
            return resp;
        }
        // Without this check a null band would reach radioIdOf and become radio 1.
        if (model.getBand() == null) {
            log.warn("Invalid request, band is null");
            return CommonResponses.INVALID_PARAMS;
        }
        // Only id, radio and name are set on the new WlanGroup before it goes to saveWlanGroup.
        WlanGroup wlanGroup = new WlanGroup();
        wlanGroup.setWlanId(model.getWlanId());
        wlanGroup.setRadioId(radioIdOf(model.getBand()));
        wlanGroup.setName(model.getName());
        // The limit is always asked for here, but saveWlanGroup applies it only when wlanId is
        // empty.
        return saveWlanGroup(wlanGroup, true);
    }

    /**
     * Radio 0 for "2.4GHz" (any case), radio 1 for any other band.
     */
    private static Integer radioIdOf(String band) {
        // Example: "2.4ghz" gives 0; "5GHz", "" and null give 1.
        return "2.4GHz".equalsIgnoreCase(band) ? 0 : 1;
    }

    private static OperationResponse toResponse(OperationResult result) {
        // Compared by identity: only the shared PARAM_ERROR_OR instance maps to INVALID_PARAMS,
        // and any other result, even an equal one, is converted as it is.
        if (result == ConstVar.PARAM_ERROR_OR) {
            return CommonResponses.INVALID_PARAMS;
        }
        // Success and every other failure become a response built from the result itself.
        return new OperationResponse(result);
    }
}
