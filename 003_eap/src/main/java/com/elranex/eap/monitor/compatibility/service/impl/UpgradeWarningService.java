/*
 * Stores one UpgradeWarning document under the fixed id "upgrade-warning". refreshUpgradeWarning
 * stamps that id on whatever object it is given, so each save overwrites the single record.
 * ignoreUpgradeWarning and refreshUpgradeWarningIfNecessary each read, modify and save the record
 * while holding the shared upgrade-warning lock. Holding that lock means two such updates cannot
 * interleave and drop each other's flag changes.
 */
package com.elranex.eap.monitor.compatibility.service.impl;

import com.elranex.eap.concurrent.mongo.MongodbWriteLockHolder;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.system.UpgradeWarning;
import com.elranex.eap.monitor.compatibility.repo.UpgradeWarningRepository;
import com.elranex.eap.monitor.compatibility.service.UpgradeWarningServiceI;
import com.elranex.eap.util.ConstVar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("upgradeWarningService")
public class UpgradeWarningService implements UpgradeWarningServiceI {

    private final String UPGRADE_WARNING_ID = "upgrade-warning";

    @Autowired
    private UpgradeWarningRepository upgradeWarningRepository;

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public UpgradeWarning getUpgradeWarning() {
        return upgradeWarningRepository.findOne(UPGRADE_WARNING_ID);
    }

    @Override
    public OperationResult refreshUpgradeWarning(UpgradeWarning upgradeWarning) {
        if (upgradeWarning == null) {
            // A null argument saves nothing and returns the default fail result.
            return ConstVar.DEFAULT_FAIL_OR;
        }
        upgradeWarning.setId(UPGRADE_WARNING_ID);
        upgradeWarningRepository.save(upgradeWarning);
        return ConstVar.SUCCESS_OR;
    }

    @Override
    public OperationResult ignoreUpgradeWarning() {
        synchronized (MongodbWriteLockHolder.getUpgradeWarningLock()) {
            UpgradeWarning upgradeWarning = getUpgradeWarning();
            // If no record exists yet, a new one is created so that the ignored flag can still be
            // stored.
            if (upgradeWarning == null) {
                upgradeWarning = new UpgradeWarning();
            }
            upgradeWarning.setIgnored(true);
            refreshUpgradeWarning(upgradeWarning);
            return ConstVar.SUCCESS_OR;
        }
    }

    @Override
    public void refreshUpgradeWarningIfNecessary(Boolean oldNeedUpgrade, boolean newNeedUpgrade) {
        // Acts only when the flag goes from null or false to true; null is checked first, so the
        // unboxing in the second test cannot throw. For example, old null and new true shows the
        // warning, while old true and new true does nothing.
        if (oldNeedUpgrade == null || oldNeedUpgrade == false) {
            if (newNeedUpgrade) {
                synchronized (MongodbWriteLockHolder.getUpgradeWarningLock()) {
                    logger.debug("new eap need to upgrade is managed by controller, show warning again");
                    UpgradeWarning oldUpgrade = getUpgradeWarning();
                    if (oldUpgrade == null) {
                        oldUpgrade = new UpgradeWarning();
                    }
                    // Both show flags are turned on and ignored is cleared, which undoes an
                    // earlier ignoreUpgradeWarning.
                    oldUpgrade.setShowUpgradeIcon(true);
                    oldUpgrade.setShowUpgradeWarning(true);
                    oldUpgrade.setIgnored(false);
                    refreshUpgradeWarning(oldUpgrade);
                }
            }
        }
    }
}
