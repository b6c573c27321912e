/*
 * Reports cloud key upgrade status for getCKUpgradeStatus. Software controllers get NOT_SUPPORTED,
 * and a failed status lookup is passed through. While owner.upgrading is set, owner.upgradeResult
 * chooses between the full local status and its own stored error. Otherwise the local status is
 * returned, with early states collapsed to IDLE.
 */
package com.elranex.eap.monitor.cloud.cloudkey.handler;

import com.elranex.eap.monitor.cloudkey.service.impl.UpgradeState;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonUtils;

import org.json.JSONObject;

class UpgradeStatusHandler implements CloudKeyHandler {

    public static final String ACTION_GET_CK_UPGRADE_STATUS = "getCKUpgradeStatus";
    public static final String KEY_UPGRADE_STATUS = "upgradeStatus";

    final ScmpServer owner;
    UpgradeStatusHandler(ScmpServer s) {owner = s;}

    @Override
    public boolean isAsync() {
        return false;
    }

    @Override
    public void handle(JSONObject req, JSONObject res) {
        if (CommonUtils.isSoftwareController()) {
            res.put("errorCode", ResErrorCode.NOT_SUPPORTED.getCode());
            return;
        }

        OperationResponse localRes = owner.cloudKeyService.getCKUpgradeStatus(null, null);
        if (localRes.getErrorCode() != ResErrorCode.SUCCESS.getCode()) {
            res.put("errorCode", localRes.getErrorCode());
            res.put("msg", localRes.getMsg());

        } else if (owner.upgrading.get()) {
            // upgradeResult must hold a non-null code here, since equals is called on it.
            ResErrorCode errorCode = owner.upgradeResult.get();
            if (errorCode.equals(ResErrorCode.SUCCESS)) {
                res.put("errorCode", ResErrorCode.SUCCESS.getCode());
                JSONObject result = new JSONObject(String.valueOf(localRes.getResult()));
                res.put("result", result);
            } else {
                res.put("errorCode", errorCode.getCode());
                res.put("msg", errorCode.getMessage());
            }

        } else {
            res.put("errorCode", ResErrorCode.SUCCESS.getCode());
            JSONObject result = new JSONObject(String.valueOf(localRes.getResult()));
            // A result without an integer upgradeStatus makes getInt throw JSONException.
            int upStatus = result.getInt(KEY_UPGRADE_STATUS);
            // statuses below FIRMWARE_CHECKING are reported as IDLE
            if (upStatus < UpgradeState.FIRMWARE_CHECKING.getValue()) {
                // The replacement object holds only upgradeStatus, so any other fields of the
                // local result are dropped. Statuses at or above FIRMWARE_CHECKING are returned
                // unchanged.
                result = new JSONObject();
                result.put("upgradeStatus",
                        UpgradeState.IDLE.getValue());
            }
            res.put("result", result);
        }
    }
}
