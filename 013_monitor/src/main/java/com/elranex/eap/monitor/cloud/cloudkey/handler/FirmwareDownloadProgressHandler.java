/*
 * Answers getCKFwDownloadProgress. Software controllers get NOT_SUPPORTED. Otherwise the progress
 * result from cloudKeyService is parsed from its string form and only its progress field is
 * returned, so a result of {progress: 42, ...} becomes {progress: 42}. A failed lookup passes its
 * error code and msg through.
 */
package com.elranex.eap.monitor.cloud.cloudkey.handler;

import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonUtils;

import org.json.JSONObject;

@Deprecated
class FirmwareDownloadProgressHandler implements CloudKeyHandler {
    public static final String ACTION_GET_CK_FW_DOWNLOAD_PROGRESS = "getCKFwDownloadProgress";
    public static final String KEY_PROGRESS = "progress";

    final ScmpServer owner;
    FirmwareDownloadProgressHandler(ScmpServer s) {owner = s;}
    @Override
    public boolean isAsync() {
        return true;
    }

    @Override
    public void handle(JSONObject req, JSONObject res) {
        if (CommonUtils.isSoftwareController()) {
            res.put("errorCode", ResErrorCode.NOT_SUPPORTED.getCode());
            return;
        }
        OperationResponse lanResponse = owner.cloudKeyService.getCKFwDownloadProgress(null, null);
        if (lanResponse.getErrorCode() == ResErrorCode.SUCCESS.getCode()) {
            res.put("errorCode", ResErrorCode.SUCCESS.getCode());
            JSONObject result = new JSONObject(String.valueOf(lanResponse.getResult()));
            // A result without an integer progress field makes getInt throw JSONException.
            int progress = result.getInt(KEY_PROGRESS);
            JSONObject downloadResult = new JSONObject();
            downloadResult.put("progress", progress);
            res.put("result", downloadResult);
        } else {
            res.put("errorCode", lanResponse.getErrorCode());
            res.put("msg", lanResponse.getMsg());
        }

    }
}
