/*
 * Handles getCKUpgradeStatus by combining the cloud key service's upgrade status with the
 * upgrading flag and stored result held in ResponseCache. A software controller gets
 * NOT_SUPPORTED, and a failed status query passes its code and msg through.
 */
package com.elranex.eap.monitor.cloud.cloudkey.handler;

import com.elranex.eap.monitor.cloudkey.service.impl.UpgradeState;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonUtils;

import net.sf.json.JSONObject;

class UpgradeStatusHandler implements RequestHandler {

    public static final String ACTION_GET_CK_UPGRADE_STATUS = "getCKUpgradeStatus";
    public static final String UPGRADE_STATUS = "upgradeStatus";

    final ResponseCache monitor;

    UpgradeStatusHandler(ResponseCache monitor) {
        this.monitor = monitor;
    }

    @Override
    public boolean isAsync() {
        return false;
    }

    @Override
    public void handle(JSONObject reqJsonObj, JSONObject resData) {

        if (CommonUtils.isSoftwareController())
        {
            resData.put("errorCode", ResErrorCode.NOT_SUPPORTED.getCode());
            return ;
        }

        OperationResponse res = this.monitor.cloudKeyService.getCKUpgradeStatus(null, null);
        if (res.getErrorCode() != ResErrorCode.SUCCESS.getCode())
        {
            resData.put("errorCode", res.getErrorCode());
            resData.put("msg", res.getMsg());
            return;
        }

        // While the upgrading flag is set, the stored upgradeResult decides the reply: SUCCESS
        // returns the service result unchanged, and any other code returns that code and its msg.
        if (this.monitor.upgrading.get())
        {
            ResErrorCode resErr = this.monitor.upgradeResult.get();
            if (resErr.equals(ResErrorCode.SUCCESS))
            {
                resData.put("errorCode", ResErrorCode.SUCCESS.getCode());
                resData.put("result", (net.sf.json.JSONObject)res.getResult());
            }
            else
            {
                resData.put("errorCode", resErr.getCode());
                resData.put("msg", resErr.getMsg());
            }
        }
        else
        {
            resData.put("errorCode", ResErrorCode.SUCCESS.getCode());
            net.sf.json.JSONObject result = (net.sf.json.JSONObject)res.getResult();
            // Outside an upgrade, a status below FIRMWARE_CHECKING is replaced by a fresh object
            // holding only IDLE, so other fields of the service result are dropped; higher
            // statuses are returned as given.
            if (result.getInt(UPGRADE_STATUS) < UpgradeState.FIRMWARE_CHECKING.getValue())
            {
                result = new net.sf.json.JSONObject();
                result.put(UPGRADE_STATUS, UpgradeState.IDLE.getValue());
            }
            resData.put("result", result);
        }
    }
}
