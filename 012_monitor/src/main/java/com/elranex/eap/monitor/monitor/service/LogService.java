/*
 * Declares the log service contract over LogInfo records on FilterServiceI. It covers adding one
 * or many entries, refreshing the entries of one AP MAC, reading and clearing relative to a Date,
 * deleting per AP or all, and three ControlType/JSONObject handlers.
 */
package com.elranex.eap.monitor.monitor.service;

import com.elranex.eap.domain.eap.LogInfo;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.service.FilterServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;

import java.util.Date;
import java.util.List;

import net.sf.json.JSONObject;

public interface LogService extends FilterServiceI<LogInfo> {
 public List<LogInfo> getLogs();

 public boolean addLog(LogInfo logInfo);

 public boolean addLogs(List<LogInfo> logInfos);

 public boolean refreshLogs(String apMac,List<LogInfo> logInfos);

 /**
  * clearLogs is overloaded: the Date form returns an OperationResult, while the request form
  * returns an OperationResponse.
  */
 public OperationResult clearLogs(Date date);

    public List<LogInfo> getLogsAfterDate(Date date);

    public boolean deleteLogs(String apMac);

    public void deleteAllLogs();

 OperationResponse getGridLogs(ControlType controlType, JSONObject request);

 OperationResponse deleteLog(ControlType controlType, JSONObject request);

 OperationResponse clearLogs(ControlType controlType, JSONObject request);
}
