/*
 * A plain carrier of one cloud user's account id and name, binding time, role name, a numeric type
 * and two site lists, with no behaviour beyond getters and setters.
 */
package com.elranex.eap.monitor.cloud.clouduser.model;

import java.util.List;

/**
 * A cloud user as the web pages add, modify and list it: the requests give the sites as keys,
 * the grid shows them as names.
 */
public class CloudUserModel {

    private String userAccountId;
    private String userAccount;
    /**
     * A primitive long that is 0 when never set.
     */
    private long bindingTime;
    private String roleName;
    /**
     * A plain int with no range check here; 0 when never set.
     */
    private int type;
    /**
     * Two separate fields: nothing here keeps siteKeys and siteNames the same length or order, and
     * both stay null until set.
     */
    private List<String> siteKeys;
    private List<String> siteNames;

    public String getUserAccountId() {
        return userAccountId;
    }

    public void setUserAccountId(String userAccountId) {
        this.userAccountId = userAccountId;
    }

    public String getUserAccount() {
        return userAccount;
    }

    public void setUserAccount(String userAccount) {
        this.userAccount = userAccount;
    }

    public long getBindingTime() {
        return bindingTime;
    }

    public void setBindingTime(long bindingTime) {
        this.bindingTime = bindingTime;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public List<String> getSiteKeys() {
        return siteKeys;
    }

    public void setSiteKeys(List<String> siteKeys) {
        // Stores the caller's list itself, not a copy, so later changes to that list show here.
        this.siteKeys = siteKeys;
    }

    public List<String> getSiteNames() {
        return siteNames;
    }

    public void setSiteNames(List<String> siteNames) {
        this.siteNames = siteNames;
    }
}
