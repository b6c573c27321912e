/*
 * Stages of a restore run, which RestoreManager switches between under its lock.
 */
package com.elranex.eap.util.restore;

public enum RestoreStage {
    /**
     * 初始环节
     */
    INIT_STAGE,

    /**
     * 正在执行恢复第一阶段
     */
    RESTORING_FIRST_STAGE

}
