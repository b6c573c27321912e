/*
 * Declares three ways to restore a backup: from an uploaded web request with its response, from an
 * open input stream, or from a file path, each giving back an OperationResponse.
 */
package com.elranex.eap.monitor.backup;

import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

public interface RestoreService {
    /**
     * Restore from file from web
     */
    OperationResponse restore(HttpServletRequest request, HttpServletResponse response, ControlType pCtl, JSONObject jReq)
            throws Exception;


    /**
     * restore from inputstream
     */
    OperationResponse restoreFromStream(InputStream in);

    OperationResponse restoreFromFile(String path);
}
