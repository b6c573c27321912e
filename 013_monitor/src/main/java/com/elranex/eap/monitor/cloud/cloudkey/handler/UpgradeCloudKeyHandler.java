/*
 * Schedules a cloud key firmware upgrade requested through the cloud. handle answers with the
 * expected upgrade and reboot times, and sets upgradeScheduled only when that lookup succeeds.
 * onResponseSent then starts a DelayedUpgradeThread that waits 5000 ms and upgrades only if the
 * flag is still set. Software controllers get NOT_SUPPORTED and non-administrators get
 * PERMISSION_DENIED.
 */
package com.elranex.eap.monitor.cloud.cloudkey.handler;

import com.elranex.eap.monitor.cloud.clouduser.util.CloudUserLogUtil;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonUtils;

import org.json.JSONObject;

@Deprecated
class UpgradeCloudKeyHandler implements ResponseListener, CloudKeyHandler {
    public static final String ACTION_UPGRADE_CK = "upgradeCK";
    public static final String KEY_UPGRADE_TIME = "upgradeTime";
    public static final String KEY_REBOOT_TIME = "rebootTime";

    final ScmpServer owner;
    /**
     * Shared with DelayedUpgradeThread, which reads it when it starts. handle clears it first, so
     * a rejected or failed request never leaves an earlier schedule in place.
     */
    boolean upgradeScheduled;

    UpgradeCloudKeyHandler(ScmpServer s) {
        owner = s;
        upgradeScheduled = false;
    }
    @Override
    public boolean isAsync() {
        return false;
    }

    @Override
    public void handle(JSONObject req, JSONObject res) {
        CloudUserLogUtil.logOperation(owner.getAccountName(req));
        upgradeScheduled = false;

        if (CommonUtils.isSoftwareController()) {
            res.put("errorCode", ResErrorCode.NOT_SUPPORTED.getCode());

        } else if (!owner.isAdminRequest(req)) {
            res.put("errorCode", ResErrorCode.PERMISSION_DENIED.getCode());
            res.put("msg", ResErrorCode.PERMISSION_DENIED.getMessage());

        } else {
            JSONObject jsonReq = owner.buildUpgradeTimeRequest();
            // The request is built as an org.json object and converted to net.sf.json through its
            // string form for getCloudKeyUpgradeTime.
            OperationResponse localResponse = owner.cloudKeyService.getCloudKeyUpgradeTime(
                    null, null, ControlType.CLOUD, net.sf.json.JSONObject.fromObject(jsonReq.toString()));
            if (localResponse.getErrorCode() == ResErrorCode.SUCCESS.getCode()) {
                upgradeScheduled = true;
                res.put("errorCode", ResErrorCode.SUCCESS.getCode());
                // Only upgradeTime and rebootTime are copied into the answer; a missing one makes
                // getInt throw JSONException.
                JSONObject result = new JSONObject(String.valueOf(localResponse.getResult()));
                int upgradeTime = result.getInt(KEY_UPGRADE_TIME);
                int rebootTime = result.getInt(KEY_REBOOT_TIME);
                JSONObject jsonResult = new JSONObject();
                jsonResult.put(KEY_UPGRADE_TIME, upgradeTime);
                jsonResult.put(KEY_REBOOT_TIME, rebootTime);
                res.put("result", jsonResult);
            } else {
                res.put("errorCode", localResponse.getErrorCode());
                res.put("msg", localResponse.getMsg());
            }

        }
    }

    @Override
    public void onResponseSent() {
        new DelayedUpgradeThread(this, 5000).start();
    }
}
