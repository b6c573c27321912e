/*
 * Declares three module queries, for UI modules, app controller components and app AP components;
 * each takes a control type and a JSON request and returns an OperationResponse.
 */
package com.elranex.eap.monitor.cloud.service;

import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;

import net.sf.json.JSONObject;

public interface ModuleNegotiateService {

    OperationResponse getUIModules(ControlType controlType, JSONObject reqObj);

    OperationResponse getControllerComponentsInApp(ControlType controlType, JSONObject reqObj);

    OperationResponse getAPComponentsInApp(ControlType controlType, JSONObject reqObj);

}
