/*
 * MigrationPlanner picks which tasks to build by this value.
 */
package com.elranex.eap.monitor.compatibility;

/**
 * 表数据初始化、迁移时的运行模式
 */
public enum RunMode {
    Install,
    Restore
}
