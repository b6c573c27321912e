/*
 * Reads and saves the system Stat record, and reports through a request-style call whether the
 * system is configured.
 */
package com.elranex.eap.monitor.system.service;

import com.elranex.eap.domain.system.Stat;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;

import net.sf.json.JSONObject;

public interface SystemService {

	Stat getSystemStat();

	void saveSystemStat(Stat systemStat);

	OperationResponse getSystemStat(ControlType controlType, JSONObject req);
}
