/*
 * Handles upgradeCK and arranges the delayed upgrade. handle checks the controller type and
 * validates the request, then asks the cloud key service for upgrade and reboot times. On success
 * it sets upgradeScheduled and returns both times. scheduleUpgrade starts a DelayedUpgradeThread
 * that upgrades only if that flag is set, so the request and the thread share this flag, and
 * handle must succeed before scheduleUpgrade for an upgrade to run.
 */
package com.elranex.eap.monitor.cloud.cloudkey.handler;

import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonUtils;

import net.sf.json.JSONObject;

@Deprecated
class UpgradeCkHandler implements UpgradeScheduler, RequestHandler {
    public static final String ACTION_UPGRADE_CK = "upgradeCK";
    public static final String UPGRADE_TIME = "upgradeTime";
    public static final String REBOOT_TIME = "rebootTime";

    final ResponseCache monitor;

    boolean upgradeScheduled;

    UpgradeCkHandler(ResponseCache monitor)
    {
        this.monitor = monitor;
        upgradeScheduled = false;
    }

    @Override
    public boolean isAsync() {
        return false;
    }

    @Override
    public void handle(JSONObject reqJsonObj, JSONObject resData) {

        // Cleared first, so any rejected or failed request leaves no upgrade pending for a later
        // scheduleUpgrade.
        upgradeScheduled = false;
        if (CommonUtils.isSoftwareController())
        {
            resData.put("errorCode", ResErrorCode.NOT_SUPPORTED.getCode());
            return ;
        }

        if (!this.monitor.validateRequest(reqJsonObj)) {
            resData.put("errorCode", ResErrorCode.REQUEST_VALIDATION_FAILED.getCode());
            resData.put("msg", ResErrorCode.REQUEST_VALIDATION_FAILED.getMsg());
            return;
        }

        OperationResponse res = this.monitor.cloudKeyService.getCloudKeyUpgradeTime(null, null, ControlType.CLOUD, this.monitor.getCloudKeyId());
        if (res.getErrorCode() == ResErrorCode.SUCCESS.getCode())
        {
            upgradeScheduled = true;
            resData.put("errorCode", ResErrorCode.SUCCESS.getCode());

            net.sf.json.JSONObject result = (net.sf.json.JSONObject)res.getResult();

            int upgradeTime = result.getInt(UPGRADE_TIME);
            int rebootTime = result.getInt(REBOOT_TIME);
            net.sf.json.JSONObject rData = new  net.sf.json.JSONObject();
            rData.put(UPGRADE_TIME, upgradeTime);
            rData.put(REBOOT_TIME, rebootTime);
            resData.put("result", rData);
        }
        else {
            resData.put("errorCode", res.getErrorCode());
            resData.put("msg", res.getMsg());
        }
    }

    @Override
    public void scheduleUpgrade() {

        // The 5000 ms delay runs after the thread's flag check, so clearing the flag during that
        // wait does not stop the upgrade.
        new DelayedUpgradeThread(this, 5000L).start();
    }
}
