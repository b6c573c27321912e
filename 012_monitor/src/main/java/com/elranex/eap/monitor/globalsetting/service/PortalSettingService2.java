/*
 * Declares portal setting operations in two forms: typed methods that refresh, delete or fetch a
 * PortalSetting and set its external free-auth policy, and request-driven add, modify, delete and
 * get methods that take a ControlType and a JSONObject.
 */
package com.elranex.eap.monitor.globalsetting.service;

import com.elranex.eap.domain.globalsetting.PortalSetting;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;

import net.sf.json.JSONObject;

public interface PortalSettingService2 {
	
	OperationResponse refreshPortalSetting(PortalSetting portalSetting);
	OperationResponse delPortalSetting(String portalSettingId);
	PortalSetting getPortalSetting(String portalId);
	void setExPortalFreeAuthPolicy(PortalSetting portalSetting);

    OperationResponse addPortalSetting(ControlType controlType, JSONObject requestJson);
    OperationResponse modifyPortalSetting(ControlType controlType, JSONObject requestJson);
    OperationResponse deletePortalSetting(ControlType controlType, JSONObject requestJson);
    OperationResponse getPortalSetting(ControlType controlType, JSONObject requestJson);
}
