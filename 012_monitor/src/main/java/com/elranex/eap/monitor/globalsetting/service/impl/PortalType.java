/*
 * Maps each portal kind to an integer code: user 0, default portal 1, Facebook 2. setCode changes
 * the shared enum constant itself.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

/**
 * Portal类型
 * 0-user |1-default portal| 2- Facebook
 */
public enum PortalType {
    USER(0),
    GENERAL_PORTAL(1),
    FACEBOOK(2);

    private int code;

    PortalType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
