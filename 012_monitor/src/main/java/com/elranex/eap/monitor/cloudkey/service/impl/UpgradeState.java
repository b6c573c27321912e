/*
 * Stages of the cloud key firmware lifecycle, each with a fixed integer code. fromValue maps a
 * code back to its stage.
 */
package com.elranex.eap.monitor.cloudkey.service.impl;

public enum UpgradeState
{
    IDLE(0), // 空闲，经历全部状态之后，最终回到该状态
    DOWNLOADING(1), // 下载固件中
    
    DOWNLOADED(2), // 下载固件完毕
    FIRMWARE_CHECKING(3), // 固件校验中
    WAITING_UPGRADING(4), // 等待升级状态
    
    UPGRADING(5); // 升级中

    private int value;

    private UpgradeState(int intValue)
    {
        this.value = intValue;
    }

    public int getValue()
    {
        return this.value;
    }

    /**
     * Scans all stages for a matching code; an unknown code such as 9 or -1 returns IDLE instead
     * of throwing.
     */
    public static UpgradeState fromValue(int status)
    {
        for (UpgradeState s : UpgradeState.values())
        {
            if (s.getValue() == status)
            {
                return (s);
            }
        }

        return (UpgradeState.IDLE);
    }
}
