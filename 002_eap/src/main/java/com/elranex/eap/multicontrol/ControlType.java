package com.elranex.eap.multicontrol;

/**
 * 控制方式分类
 */
public enum ControlType {

    /**
     * 本地单点
     */
    LOCAL_WEB(0),

    /**
     * 广域网代理单点
     */
    REMOTE_PROXY_WEB(1),

    /**
     * 本地APP
     */
    LOCAL_APP(2),

    /**
     * 广域网代理APP
     */
    REMOTE_PROXY_APP(3),

    /**
     * 本地 (local web or app, not through a proxy)
     */
    LOCAL(4),

    /**
     * 本地API
     */
    LOCAL_API(5),

    /**
     * 本地客户端 (portal client on the local network)
     */
    LOCAL_CLIENT(6),

    /**
     * 广域网远程
     */
    REMOTE(7),

    /**
     * 广域网远程APP
     */
    REMOTE_APP(8),

    /**
     * 广域网远程API
     */
    REMOTE_API(9),

    /**
     * 云端
     */
    CLOUD(10),

    /**
     * 云端API
     */
    CLOUD_API(11),

    /**
     * 云端用户 (request relayed by the cloud proxy)
     */
    CLOUD_USER(12),

    /**
     * 云端WEB
     */
    CLOUD_WEB(13),

    /**
     * 云端APP
     */
    CLOUD_APP(14),

    /**
     * 控制器内部调用
     */
    INTERNAL(15);


    private int value;

    public int getValue() {
        return value;
    }

    /**
     * This changes the shared enum constant for every user of it.
     */
    public void setValue(int value) {
        this.value = value;
    }

    /**
     * The value is the integer code for each control method: 0 through 15, in declaration order.
     */
    ControlType(int val) {
        this.value = val;
    }
}
