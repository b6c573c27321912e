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
    REMOTE_PROXY_APP(3);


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
     * The value is the integer code for each control method: 0 through 3, in declaration order.
     */
    ControlType(int val) {
        this.value = val;
    }
}
