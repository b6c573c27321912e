/*
 * Runs as a background watchdog for upgrade sends. Once a second it marks any AP whose start time
 * is more than 30 seconds old as FILE_SEND_FAIL and removes that start time. For each expired AP
 * it also clears the upgrading realtime status, replaces a registered single-upgrade result with
 * an UPGRADE_NO_RESULT failure, and raises an alert event. It stops when every key in upgradeFiles
 * has a status in FileCheckRegistry; the failure marks it writes count toward that.
 */
package com.elranex.eap.monitor.monitor.upgrade;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.monitor.monitor.event.EventerFactory;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatusCache;
import com.elranex.eap.multicontrol.ResErrorCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeTimeoutTask implements Runnable {
    private static final int TIMEOUT_MILLIS = 1000 * 30;

    private static final Logger logger = LoggerFactory.getLogger(UpgradeTimeoutTask.class);

    /**
     * Holds the keys checked in FileCheckRegistry; an empty list ends run on the first check.
     */
    private List<String> upgradeFiles = new ArrayList<>();

    public List<String> getUpgradeFiles() {
        return upgradeFiles;
    }

    public void setUpgradeFiles(List<String> upgradeFiles) {
        this.upgradeFiles = upgradeFiles;
    }

    public static int getTimeoutMillis() {
        return TIMEOUT_MILLIS;
    }

    @Override
    public void run() {
        while (true) {
            if (FileCheckRegistry.hasAllStatuses(upgradeFiles)) {
                break;
            }

            logger.debug("upgrade timeout task is running...");
            for (Map.Entry<String, Long> item : UpgradeStartTimes.getStartTimes().entrySet()) {
                // Removing entries from a ConcurrentHashMap while iterating its entry set is
                // allowed. An entry is expired once more than 30,000 ms have passed since its
                // start time.
                if (System.currentTimeMillis() - item.getValue() > TIMEOUT_MILLIS) {
                    logger.debug("upgrade timeout: " + item.getKey());
                    FileCheckRegistry.setFileStatus(item.getKey(), FileCheckState.FILE_SEND_FAIL);
                    UpgradeStartTimes.removeStart(item.getKey());
                    // 未收到数据
                    if(RealtimeStatusCache.isUpgrading(item.getKey())) {
                        RealtimeStatusCache.removeStatus(item.getKey());
                    }
                    // Only keys already registered in SingleUpgradeResult get the failure result,
                    // which turns a pending entry into a finished one.
                    if(SingleUpgradeResult.hasResult(item.getKey())){
                        // 未收到设备升级返回结果
                        SingleUpgradeResult.putResult(item.getKey(),
                                new OperationResult(false, String.format("AP %s upgrade failed : failed to get upgrade result from AP, please check firmware version.", item.getKey()), ResErrorCode.UPGRADE_NO_RESULT));
                    }
                    // 告警信息中，未收到升级返回结果
                    EventerFactory.getAlertEventer().debug("AP", "UpgradeFail", String.format("AP %s upgrade failed : failed to get upgrade result from AP, please check firmware version.", item.getKey()), item.getKey());

                }
            }

            // An interrupt is logged and the loop keeps running; only complete statuses end it.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.warn("exception .", e);
            }
        }

        logger.debug("upgrade timeout task finished.");
    }
}
