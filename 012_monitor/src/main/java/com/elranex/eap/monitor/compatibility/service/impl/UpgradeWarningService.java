/*
 * Keeps one UpgradeWarning record under the fixed id "upgrade-warning", holding the ignored flag
 * and the icon and warning display flags. The ignore and re-show methods read, change and write
 * that record while holding the lock from LockRegistry.getLock(), creating a fresh record when
 * none is stored. Both write through refreshUpgradeWarning, which forces the fixed id before
 * saving.
 */
package com.elranex.eap.monitor.compatibility.service.impl;

import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.system.UpgradeWarning;
import com.elranex.eap.monitor.compatibility.repo.UpgradeWarningRepository;
import com.elranex.eap.monitor.compatibility.service.UpgradeWarningManager;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.util.CommonResponses;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component(value = "upgradeWarningService")
public class UpgradeWarningService implements UpgradeWarningManager {

    private final String upgradeWarningId = "upgrade-warning";
    @Autowired
    private UpgradeWarningRepository upgradeWarningRepository;
    private Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public UpgradeWarning getUpgradeWarning() {
        return upgradeWarningRepository.findOne(upgradeWarningId);
    }

    @Override
    public OperationResult refreshUpgradeWarning(UpgradeWarning upgradeWarning) {
        if (upgradeWarning == null) {
            return CommonResponses.PARAM_ERROR;
        }
        // Whatever id the caller set is replaced, so every save overwrites the single stored
        // record.
        upgradeWarning.setId(upgradeWarningId);
        upgradeWarningRepository.save(upgradeWarning);
        return CommonResponses.SUCCESS;
    }

    /**
     * 将升级告警标记为已忽略
     */
    @Override
    public OperationResponse ignoreUpgradeWarning() {
        OperationResponse response;
        synchronized (LockRegistry.getLock()){
        UpgradeWarning upgradeWarning = getUpgradeWarning();
        if (upgradeWarning == null) {
            upgradeWarning = new UpgradeWarning();
        }
        upgradeWarning.setIgnored(true);
        // The argument is never null here, so the result is always SUCCESS and goes unchecked; the
        // caller gets IGNORE_SUCCESS.
        refreshUpgradeWarning(upgradeWarning);
            response = CommonResponses.IGNORE_SUCCESS;

        }
        return response;
    }

    /**
     * 出现新的需要升级的EAP时重新显示升级告警
     */
    @Override
    public void refreshUpgradeWarningIfNecessary(Boolean oldNeedUpgrade, boolean newNeedUpgrade) {
        // The warning is shown again only on a change from not needed to needed: old null or false
        // with new true re-shows it, while old true with new true does nothing, so a warning the
        // user ignored stays ignored. The null test comes first, so a null Boolean is never
        // unboxed.
        if ((oldNeedUpgrade == null || oldNeedUpgrade == false) && newNeedUpgrade == true) {
            synchronized (LockRegistry.getLock()) {
                logger.debug("new eap need to upgrade is managed by controller, show warning again");
                UpgradeWarning upgradeWarning = getUpgradeWarning();
                if (upgradeWarning == null) {
                    upgradeWarning = new UpgradeWarning();
                }
                upgradeWarning.setShowUpgradeIcon(true);
                upgradeWarning.setShowUpgradeWarning(true);
                //重新显示告警
                upgradeWarning.setIgnored(false);
                refreshUpgradeWarning(upgradeWarning);
            }
        }
    }

    @Override
    public OperationResponse ignoreUpgradeWarning(ControlType controlType, JSONObject jsonObject) {
        // Both arguments are unused; this delegates to the no-argument form.
        return ignoreUpgradeWarning();
    }
}
