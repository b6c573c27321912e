/*
 * Contract for the single stored upgrade warning: read it, replace it, mark it ignored, and show
 * it again when an upgrade becomes needed. The overload taking a ControlType and a JSONObject is a
 * second entry point for ignoring the warning.
 */
package com.elranex.eap.monitor.compatibility.service;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.system.UpgradeWarning;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;

import net.sf.json.JSONObject;

public interface UpgradeWarningManager {
    UpgradeWarning getUpgradeWarning();

    OperationResult refreshUpgradeWarning(UpgradeWarning upgradeWarning);

    /**
     * 将升级告警标记为已忽略
     */
    OperationResponse ignoreUpgradeWarning();

    /**
     * 出现新的需要升级的EAP时重新显示升级告警
     */
    void refreshUpgradeWarningIfNecessary(Boolean oldNeedUpgrade, boolean newNeedUpgrade);

    OperationResponse ignoreUpgradeWarning(ControlType remote, JSONObject jsonObject);
}
