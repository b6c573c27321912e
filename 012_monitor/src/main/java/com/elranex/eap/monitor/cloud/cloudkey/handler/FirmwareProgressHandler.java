/*
 * Handles getCKFwDownloadProgress by asking the cloud key service for firmware download progress
 * and writing it into resData. A software controller gets NOT_SUPPORTED, and a failed service call
 * passes its error code and msg through.
 */
package com.elranex.eap.monitor.cloud.cloudkey.handler;

import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonUtils;

import net.sf.json.JSONObject;

@Deprecated
class FirmwareProgressHandler implements RequestHandler {

    public static final String ACTION_GET_CK_FW_DOWNLOAD_PROGRESS = "getCKFwDownloadProgress";
    public static final String PROGRESS = "progress";
    final ResponseCache monitor;

    FirmwareProgressHandler(ResponseCache monitor)
    {
        this.monitor = monitor;
    }

    @Override
    public boolean isAsync() {
        return true;
    }

    @Override
    public void handle(JSONObject reqJsonObj, JSONObject resData) {

        if (CommonUtils.isSoftwareController())
        {
            resData.put("errorCode", ResErrorCode.NOT_SUPPORTED.getCode());
            return ;
        }

        OperationResponse res = this.monitor.cloudKeyService.getCKFwDownloadProgress(null, null);
        int fwDownloadProgress;
        JSONObject result = new JSONObject();
        // On success only the integer progress is copied into a new result object, so any other
        // fields of the service result are dropped.
        if (res.getErrorCode() == ResErrorCode.SUCCESS.getCode())
        {
            resData.put("errorCode", ResErrorCode.SUCCESS.getCode());
            fwDownloadProgress = ((net.sf.json.JSONObject)res.getResult()).getInt(PROGRESS);
            result.put(PROGRESS, fwDownloadProgress);
            resData.put("result", result);
        }
        else
        {
            resData.put("errorCode", res.getErrorCode());
            resData.put("msg", res.getMsg());
        }


    }
}
