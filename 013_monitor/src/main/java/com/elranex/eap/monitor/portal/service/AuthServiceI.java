/*
 * Portal authorization operations on clients and hotspot guests, each reported through an
 * OperationResponse. They authorize and unauthorize, disconnect or kick out, record auth info with
 * an end time, and unauthorize from FacebookAuthingData.
 */
package com.elranex.eap.monitor.portal.service;

import com.elranex.eap.domain.portal.AuthInfo;
import com.elranex.eap.domain.portal.FacebookAuthingData;
import com.elranex.eap.domain.portal.Guest;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;

import net.sf.json.JSONObject;

public interface AuthServiceI {
    OperationResponse auth(AuthInfo authInfo);
    OperationResponse unAuth(String mac);
    OperationResponse disconnect(String clientMac);
    OperationResponse kickoutHotspotGuest(Guest guest);
    OperationResponse addAuthInfo(AuthInfo authInfo, Long endTime);
    OperationResponse unAuthNonExistClient(FacebookAuthingData facebookAuthingData);
    OperationResponse disconnectHotSpotGuest(ControlType controlType, JSONObject param);
}
