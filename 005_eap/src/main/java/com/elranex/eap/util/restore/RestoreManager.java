/*
 * Tracks one restore run in static state that callers poll: a stage guarded by stageLock, plus a
 * status, counters and a timestamp that feed getRestoreResult. beginRestore and enterFirstStage
 * succeed only while the stage is INIT_STAGE. enterFirstStage also moves the stage to
 * RESTORING_FIRST_STAGE, which refuses both until resetStage or setStage returns it to INIT_STAGE.
 * Progress runs through initRestore, increaseProgress and then finishRestore. markCompleted closes
 * the run, and a later getRestoreResult call clears it once a minute has passed.
 */
package com.elranex.eap.util.restore;

import com.elranex.eap.util.CommonUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestoreManager {
    private static final Logger log = LoggerFactory.getLogger(RestoreManager.class);

    // restoreStatus 取值；STATUS_CLOSED 一分钟后由 getRestoreResult 重置为 STATUS_IDLE
    private static final int STATUS_IDLE = 0;
    private static final int STATUS_ACTIVE = 1;
    private static final int STATUS_FINISHED = 2;
    private static final int STATUS_CLOSED = 3;


    /**
     * Item count of the run, set by initRestore; increaseProgress keeps restoredCount below it
     * until finishRestore makes the two equal.
     */
    private static int restoreTotal = 0;
    private static volatile int restoredCount = 0;
    private static volatile int restoreStatus = STATUS_IDLE;
    /**
     * Time in ms of the last finishRestore or markCompleted call; only the CLOSED timeout check in
     * getRestoreResult reads it.
     */
    private static volatile long statusTimestamp = 0;

    // 两个阶段
    // INIT_STAGE->RESTORING_FIRST_STAGE->INIT_STAGE
    private static boolean stageFlag = false;
    private static volatile RestoreStage stage = RestoreStage.INIT_STAGE;
    private static Object stageLock = new Object();

    /**
     * Succeeds only in INIT_STAGE, where it zeroes restoredCount and marks the run active. It
     * leaves the stage unchanged, so two calls both succeed unless enterFirstStage or setStage
     * runs between them.
     */
    public static boolean beginRestore() {
        synchronized (stageLock) {
            if (stage.equals(RestoreStage.INIT_STAGE)) {
                restoredCount = 0;
                stageFlag = true;
                restoreStatus = STATUS_ACTIVE;
            } else {
                return false;
            }
            return true;
        }
    }

    /**
     * 恢复开始时初始化
     * @param sum 需要恢复的数量
     */
    public static void initRestore(int sum) {
        // A non-positive sum is only logged; it is still stored as restoreTotal and the run is
        // still marked active.
        if (sum <= 0) {
            log.error("Invalid restoreNum {}", sum);
        }
        restoreTotal = sum;
        restoredCount = 0;
        stageFlag = false;
        restoreStatus = STATUS_ACTIVE;
    }

    /**
     * Example: restoreTotal 10, restoredCount 8 and num 5 give 13 >= 10, so restoredCount stops at
     * 9; only finishRestore sets it to 10.
     */
    public static void increaseProgress(int num) {
        // 在 finishRestore 之前进度最多为 restoreTotal - 1
        if (restoredCount + num >= restoreTotal) {
            restoredCount = restoreTotal - 1;
        } else {
            restoredCount = restoredCount + num;
        }
    }

    /**
     * 恢复完成
     */
    public static void finishRestore() {
        // 不需要重置stage
        restoredCount=restoreTotal;
        // Finishing sets the status to IDLE rather than CLOSED, so getRestoreResult reports the
        // run stable at once and never applies the one-minute reset to it.
        restoreStatus = STATUS_IDLE;
        statusTimestamp = System.currentTimeMillis();
    }

    // 标记恢复关闭，一分钟后由getRestoreResult重置
    public static void markCompleted(){
        restoreStatus = STATUS_CLOSED;
        statusTimestamp = System.currentTimeMillis();
    }

    public static RestoreResult getRestoreResult() {
        boolean restoreStable = false;
        synchronized (stageLock) {
            // Only a CLOSED status expires. Once CommonUtils.isTimeoutExpired returns true for 60
            // 000 ms since statusTimestamp, status, count and total all reset, so a report of 10
            // of 10 becomes 0 of 0.
            if (restoreStatus == STATUS_CLOSED) {
                // 如果已经过了1分钟，重置状态
                if (CommonUtils.isTimeoutExpired(statusTimestamp, 60 * 1000L)) {
                    restoreStatus = STATUS_IDLE;
                    restoredCount = 0;
                    restoreTotal = 0;
                }
            }
        }
        // Stable means IDLE or CLOSED; an ACTIVE run reports false.
        if (restoreStatus == STATUS_IDLE
                ||restoreStatus==STATUS_CLOSED) {
            restoreStable=true;
        }

        RestoreResult result = new RestoreResult(restoreStatus, restoredCount, restoreTotal, restoreStable);
        return result;
    }


    /**
     * Test and set happen in one locked step, so of two concurrent callers only one sees
     * INIT_STAGE and gets true.
     */
    public static boolean enterFirstStage() {
        synchronized (stageLock) {
            if (stage.equals(RestoreStage.INIT_STAGE)) {
                stage = RestoreStage.RESTORING_FIRST_STAGE;
                return true;
            }
            return false;
        }
    }

    /**
     * Sets any stage unconditionally, without the INIT_STAGE check that enterFirstStage makes.
     */
    public static void setStage(RestoreStage stage) {
        synchronized (stageLock) {
            RestoreManager.stage = stage;
        }
    }

    public static void resetStage(){
        synchronized (stageLock) {
            stage = RestoreStage.INIT_STAGE;
        }
    }


    /**
     * true表示已离开初始阶段，不然false
     *
     */
    public static boolean isStageStarted() {
        synchronized (stageLock) {
            if (stage.equals(RestoreStage.INIT_STAGE)) {
                return false;
            } else {
                return true;
            }
        }
    }

    public static boolean isInFirstStage(){
        synchronized (stageLock) {
            if (stage.equals(RestoreStage.RESTORING_FIRST_STAGE)) {
                return true;
            } else {
                return false;
            }
        }
    }

    private static boolean isProgressComplete() {
        return restoredCount == restoreTotal;
    }
}
