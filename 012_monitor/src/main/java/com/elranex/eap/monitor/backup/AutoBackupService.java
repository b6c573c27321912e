/*
 * Declares the auto-backup operations: one run that writes a scheduled backup, and restore,
 * export, delete and paged listing of saved backup files, each taking a control type and a JSON
 * request.
 */
package com.elranex.eap.monitor.backup;

import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;

import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

public interface AutoBackupService {
    void runAutoBackup();

    OperationResponse restoreAutoBackupFile(ControlType pCtl, JSONObject jReq);

    OperationResponse exportAutoBackupFile(HttpServletResponse response, ControlType pCtl, JSONObject jReq);

    OperationResponse deleteAutoBackupFile(ControlType pCtl, JSONObject jReq);

    OperationResponse getGridAutoBackupFiles(ControlType pCtl, JSONObject jReq);
}
