/*
 * Declares the alert service contract over AlertInfo records on top of FilterServiceI. Plain
 * methods take typed arguments such as an AlertInfo, a Date, or an AP MAC and site. The
 * deleteAlert, archiveAlert and grid methods instead take a ControlType and a JSONObject request
 * and answer with an OperationResponse.
 */
package com.elranex.eap.monitor.monitor.service;

import com.elranex.eap.domain.eap.AlertInfo;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.service.FilterServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;

import java.util.Date;
import java.util.List;

import net.sf.json.JSONObject;

public interface AlertService extends FilterServiceI<AlertInfo> {
    public List<AlertInfo> getAll();

 public boolean addAlert(AlertInfo alertInfo);

 public boolean addAlerts(List<AlertInfo> alertInfos);

    /**
     * clearAlerts reports through an OperationResult, unlike the JSON-driven methods below, which
     * return OperationResponse.
     */
    public OperationResult clearAlerts(Date date);

    public List<AlertInfo> getAlertsAfterDate(Date date);

    public void deleteBySite();

    public void deleteByApAndSite(String apMac, String site);

    OperationResponse deleteAlert(ControlType controlType, JSONObject request);

    OperationResponse archiveAlert(ControlType controlType, JSONObject request);

    OperationResponse deleteAllArchivedAlert(ControlType controlType, JSONObject request);

    OperationResponse archiveAllAlert(ControlType controlType, JSONObject request);

    OperationResponse getGridAlerts(ControlType controlType, JSONObject request);

    void deleteAll();
}
