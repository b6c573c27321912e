/*
 * Contract for the single stored upgrade warning: read it, overwrite it, mark it ignored, or show
 * it again when an upgrade becomes needed.
 */
package com.elranex.eap.monitor.compatibility.service;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.system.UpgradeWarning;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;

import net.sf.json.JSONObject;

public interface UpgradeWarningServiceI {

    UpgradeWarning getUpgradeWarning();

    OperationResult refreshUpgradeWarning(UpgradeWarning upgradeWarning);

    OperationResponse ignoreUpgradeWarning();

    /**
     * Takes the previous and current need-to-upgrade flags; the previous one may be null.
     */
    void refreshUpgradeWarningIfNecessary(Boolean old, boolean newValue);

    OperationResponse ignoreUpgradeWarning(ControlType controlType, JSONObject reqObj);

}
