package com.elranex.eap.device;

/** 事件类型 */
public enum EventType {

    EVENT_NONE(0x00),

    EVENT_DISCOVERY(1), // 设备发现

    EVENT_ADOPT(1 << 4), // 设备连接请求

    EVENT_ADOPT_SUCCESS(2 << 4), // 设备连接成功

    EVENT_ADOPT_FAIL(3 << 4), // 连接失败

    EVENT_INFO(1 << 8), // 请求设备信息

    EVENT_INFO_REPLY(2 << 8), // 关于请求设备信息的回复

    EVENT_SETTING((long) 1 << 12), // 发送设置信息给设备

    EVENT_SETTING_REPLY((long) 1 << 13), // 发送设置信息给设备的回复

    EVENT_FORGET((long) 1 << 14), // 设备断开连接请求

    EVENT_INIT((long) 1 << 16), // 发包之前, 设备初始化

    EVENT_TIMEOUT((long) 1 << 17), // 超时

    EVENT_REBOOT_TIMEOUT((long) 1 << 19), // 重启超时

    EVENT_UPGRADE((long) 1 << 20), // 下发升级

    EVENT_UPGRADE_REPLY((long) 1 << 21), // 升级请求回复

    /**
     * Values overlap. 3 << 20 is 0x300000, the bits of EVENT_UPGRADE and EVENT_UPGRADE_REPLY
     * together, and 7 << 20 adds bit 22. EVENT_ADOPT_FAIL, 3 << 4 = 48, equals ADOPT |
     * ADOPT_SUCCESS.
     */
    EVENT_UPGRADE_TIMEOUT_START((long) 3 << 20), // 开始计算升级超时

    EVENT_CLEAR_AP((long) 7 << 20), // clear the AP from eap

    EVENT_INITIAL_SETTING_SYNC((long) 1 << 23), // synchronize settings of a newly adopted AP

    EVENT_PORTAL_QUERY((long)1 << 6),//发送portal 状态查询给AP

    EVENT_PORTAL_AUTH((long)1 << 7),//发送portal认证信息给AP
    ;

    private long type;

    EventType(long type) {
        this.type = type;
    }

    public long value() {
        return this.type;
    }

}
