/*
 * Declares WLAN group operations without extending FilterServiceI. Typed lookups by wlan id,
 * wlanModle and site id sit beside request-style ControlType and JSONObject calls that return
 * OperationResponse.
 */
package com.elranex.eap.monitor.globalsetting.service;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.WlanGroup;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;

import java.util.List;

import net.sf.json.JSONObject;

public interface WlanGroupService {
    List<WlanGroup> getAll();

    List<WlanGroup> getBySiteAndRadioId(Integer wlanModle);

    OperationResponse getWlanGroupList(ControlType type, JSONObject control);

    /**
     * Overloaded with the request-style getWlanGroup below, which returns an OperationResponse
     * instead of a WlanGroup.
     */
    WlanGroup getWlanGroup(String wlanId);

    WlanGroup getDefWlanByRadioId(Integer wlanModle);

    OperationResponse saveWlanGroup(WlanGroup wlanGroup, boolean wland);

    OperationResponse addWlanGroup(ControlType type, JSONObject control);

    OperationResponse modifyWlanGroup(ControlType type, JSONObject control);

    /**
     * Overloaded with the request-style deleteWlanGroup below, and both forms return
     * OperationResponse.
     */
    OperationResponse deleteWlanGroup(String wlanId, boolean def);

    OperationResponse deleteWlanGroup(ControlType type, JSONObject control);

    /**
     * Returns OperationResult, unlike the two deleteWlanGroup forms.
     */
    OperationResult deleteBySite();

    List<WlanGroup> getAllBySite();

    WlanGroup getByWlanId(String wlanId);

    WlanGroup getBySiteAndRadioIdAndName(String siteId, Integer wlanModle, String wlanName);

    OperationResponse getWlanGroup(ControlType type, JSONObject control);

    OperationResponse checkWlanGroupOverLimit(ControlType type, JSONObject control);

}
