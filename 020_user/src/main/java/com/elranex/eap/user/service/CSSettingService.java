/*
 * Declares access to the single controller setting and to its hostname and controller name; the
 * calls taking a control type and JSON request answer with an OperationResponse carrying data or
 * an error code.
 */
package com.elranex.eap.user.service;

import com.elranex.eap.domain.system.CSSetting;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;

import net.sf.json.JSONObject;

public interface CSSettingService {

    CSSetting getCSSetting();

    OperationResponse getControllerHostname(ControlType type, JSONObject reqObj);

    OperationResponse setCSSetting(CSSetting csSetting);

    OperationResponse setControllerHostname(ControlType type, JSONObject reqObj);

    OperationResponse getControllerName(ControlType type, JSONObject reqObj);

    String getDefaultControllerName();

}
