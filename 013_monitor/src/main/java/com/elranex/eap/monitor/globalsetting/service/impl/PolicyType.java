/*
 * Maps each policy kind to the integer code stored in a policy's type field and used in repository
 * queries.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

/**
 * 自动生成的策略或用户自建策略的类型
 */
public enum PolicyType {
    USER(0), // 表示用户自建设置的策略
    GENERAL_PORTAL(1), // 表示自动生成的策略
    FACEBOOK(2); // facebook策略

    private int type;

    PolicyType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
