package com.elranex.eap.monitor.backup;

import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;

import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

/**
 * Produces a controller backup, either as a web download or onto a caller-supplied stream.
 */
public interface BackupWriter {
    /**
     * do backup
     */
    OperationResponse backup(HttpServletResponse response, ControlType pCtl, JSONObject jReq);

    /**
     * write backup to output stream
     *
     * @param out
     * @param restoreTime retention of the backup
     * @param backupTimestamp backup timestamp, in milliseconds
     */
    OperationResponse writeBackup(OutputStream out, int restoreTime, long backupTimestamp);
}
