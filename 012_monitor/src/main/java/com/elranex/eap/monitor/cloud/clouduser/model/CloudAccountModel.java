/*
 * Carries two strings, an account name and a password, with no checks; either may be null.
 */
package com.elranex.eap.monitor.cloud.clouduser.model;

/**
 * The cloud account and password a bind request gives.
 */
public class CloudAccountModel {

    private String cloudUserName;
    /**
     * No toString override here, so logging the object prints only its class and hash, not this
     * value.
     */
    private String cloudPassword;

    public String getCloudUserName() {
        return cloudUserName;
    }

    public void setCloudUserName(String cloudUserName) {
        this.cloudUserName = cloudUserName;
    }

    public String getCloudPassword() {
        return cloudPassword;
    }

    public void setCloudPassword(String cloudPassword) {
        this.cloudPassword = cloudPassword;
    }
}
