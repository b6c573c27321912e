/*
 * Single request-style call that applies the setup wizard's configuration.
 */
package com.elranex.eap.monitor.system.service;

import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;

import net.sf.json.JSONObject;

public interface WizardService {
	OperationResponse wizardConfigure(ControlType controlType, JSONObject req);
}
