package com.elranex.eap.util.restore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks one backup at a time with static state; the logger is registered under RestoreManager's
 * name.
 */
public class BackupManager {
    private static final Logger log = LoggerFactory.getLogger(RestoreManager.class);

    // backup types
    public static final int TYPE_PRIMARY = 0;
    public static final int TYPE_SECONDARY = 1;

    // status of backup, marks whether a backup operation is ongoing (0: idle, 1: active)
    private static volatile int backupStatus = 0;

    // sum of total item of the ongoing backup operation
    private static int itemTotal = 2 * 12;

    // item finished number of ongoing backup operation, set to zero when
    // start a backup operation
    private static volatile int finishedNum = 0;

    private static Object backupLock = new Object();

    /**
     * when one trys to start a backup operation, initialization is required
     * first, this function checks the current backup status, if no backup
     * operation is ongoing, both the backup status and total item sum are
     * updated, and then backupStatus if set to be 'active', this function
     * always return true even itemNum is not valid(less than or equal to zero).
     * if another backup oepration is ongoing, false is returned.
     *
     * @param itemNum
     *            total item size of this backup operation
     * @return true if no backup operation is ongoing and this backup operation
     *         can be started, else return false
     */
    public static boolean startBackup(int itemNum) {
        // itemNum is expected to be larger than zero
        if (itemNum <= 0) {
            log.error("Invalid itemNum {}", itemNum);
        }

        synchronized (backupLock) {
            if (backupStatus == 0) {
                finishedNum = 0;
                backupStatus = 1;
                // A zero or negative itemNum is logged but still stored; zero makes
                // getBackupResult report progress 0.
                itemTotal = itemNum;
                log.debug("startBackup backupStatus: {}",backupStatus);
                return true;
            } else {
                return false;
            }
        }
    }

    public static void stopBackup() {
        synchronized (backupLock) {
            backupStatus = 0;
        }
        log.debug("stopBackup backupStatus: {}",backupStatus);
    }

    /**
     * called when one or group of backup items are finished. only primary
     * backups are counted, and finishedNum is capped at itemTotal - 1, so it
     * only reaches itemTotal through finishAll.
     *
     * @param backupType
     *            type of backup
     * @param count
     *            count of finished item
     */
    public static void addFinished(int backupType, int count) {
        // Secondary backups never move progress; capping at itemTotal - 1 keeps progress below 100
        // until finishAll.
        if (backupType == TYPE_PRIMARY) {
            if (finishedNum + count >= itemTotal) {
                finishedNum = itemTotal - 1;
            } else {
                finishedNum = finishedNum + count;
            }
            log.debug("finishedNum: {}",finishedNum);
        }
    }

    public static void finishAll(int backupType) {
        if (backupType == TYPE_PRIMARY) {
            finishedNum = itemTotal;
            log.debug("finishedNum: {}",finishedNum);
        }
    }

    /**
     * Progress is a floor percentage, e.g. 7 of 24 finished gives 29.
     */
    public static BackupResult getBackupResult() {
        int progress = 0;
        if (itemTotal != 0)
            progress = (int) Math.floor((double) (100 * finishedNum) / itemTotal);
        BackupResult result = new BackupResult(backupStatus, progress);
        return result;
    }

}
