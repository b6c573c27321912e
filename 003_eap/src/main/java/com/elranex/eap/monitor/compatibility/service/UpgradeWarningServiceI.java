/*
 * Contract for reading, saving and ignoring the single upgrade-warning record, and for showing it
 * again when the need-upgrade flag changes from unset or false to true.
 */
package com.elranex.eap.monitor.compatibility.service;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.system.UpgradeWarning;

public interface UpgradeWarningServiceI {

    public UpgradeWarning getUpgradeWarning();

    public OperationResult refreshUpgradeWarning(UpgradeWarning upgradeWarning);

    public OperationResult ignoreUpgradeWarning();

    public void refreshUpgradeWarningIfNecessary(Boolean oldNeedUpgrade, boolean newNeedUpgrade);
}
