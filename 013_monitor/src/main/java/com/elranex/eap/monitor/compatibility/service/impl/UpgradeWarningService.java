/*
 * Keeps one upgrade-warning document under a fixed id and changes its flags. refreshUpgradeWarning
 * is the one write path; ignoreUpgradeWarning and refreshUpgradeWarningIfNecessary each read the
 * document, create one if it is absent, change flags and write it back through it. Both of these
 * do that inside a block synchronized on LockRegistry.getLock().
 */
package com.elranex.eap.monitor.compatibility.service.impl;

import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.system.UpgradeWarning;
import com.elranex.eap.monitor.compatibility.repo.UpgradeWarningRepository;
import com.elranex.eap.monitor.compatibility.service.UpgradeWarningManager;
import com.elranex.eap.monitor.compatibility.service.UpgradeWarningServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.util.CommonResponses;

import net.sf.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@KeepClass
public class UpgradeWarningService implements UpgradeWarningServiceI, UpgradeWarningManager {

    private static final String UPGRADE_WARNING_ID = "upgrade-warning";

    /**
     * Set only through the setter; every method except the null check in refreshUpgradeWarning
     * dereferences it.
     */
    private UpgradeWarningRepository upgradeWarningRepository;

    private Logger logger = LoggerFactory.getLogger(getClass());

    public void setUpgradeWarningRepository(UpgradeWarningRepository upgradeWarningRepository) {
        this.upgradeWarningRepository = upgradeWarningRepository;
    }

    @Override
    public UpgradeWarning getUpgradeWarning() {
        return upgradeWarningRepository.findOne(UPGRADE_WARNING_ID);
    }

    @Override
    public OperationResult refreshUpgradeWarning(UpgradeWarning upgradeWarning) {
        if (upgradeWarning == null) {
            return CommonResponses.FAILURE_RESULT;
        }
        // The id is forced to the fixed value, so any object passed in replaces the single stored
        // warning instead of adding another.
        upgradeWarning.setId(UPGRADE_WARNING_ID);
        upgradeWarningRepository.save(upgradeWarning);
        return CommonResponses.OPERATION_SUCCESS;
    }

    @Override
    public OperationResponse ignoreUpgradeWarning() {
        synchronized (LockRegistry.getLock()) {
            UpgradeWarning upgradeWarning = this.getUpgradeWarning();
            if (upgradeWarning == null) {
                upgradeWarning = new UpgradeWarning();
            }
            upgradeWarning.setIgnored(true);
            this.refreshUpgradeWarning(upgradeWarning);
            return CommonResponses.RESPONSE_SUCCESS;
        }
    }

    @Override
    public void refreshUpgradeWarningIfNecessary(Boolean oldNeedUpgrade, boolean newNeedUpgrade) {
        // Acts only when an upgrade becomes needed: old null or false and new true. Example: old
        // null with new true shows the warning again; old true with new true, or any new false,
        // does nothing.
        if ((oldNeedUpgrade == null || !oldNeedUpgrade) && newNeedUpgrade) {
            synchronized (LockRegistry.getLock()) {
                logger.debug("new eap need to upgrade is managed by controller, show warning again");
                UpgradeWarning upgradeWarning = this.getUpgradeWarning();
                if (upgradeWarning == null) {
                    upgradeWarning = new UpgradeWarning();
                }
                upgradeWarning.setShowUpgradeIcon(true);
                upgradeWarning.setShowUpgradeWarning(true);
                // Clearing ignored brings back a warning the user had dismissed before.
                upgradeWarning.setIgnored(false);
                refreshUpgradeWarning(upgradeWarning);
            }
        }
    }

    @Override
    public OperationResponse ignoreUpgradeWarning(ControlType controlType, JSONObject reqObj) {
        // Both arguments are unused; the call behaves the same as the no-argument version.
        return ignoreUpgradeWarning();
    }
}
