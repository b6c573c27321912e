/*
 * Carries one access control rule between the web page and the server as a plain bean: a group id
 * and name, a mode, two lists of subnets in text form and a systemDefault flag.
 */
package com.elranex.eap.domain.globalsetting.bean;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An access control rule as edited in the web page, its subnets written as text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SubnetGroupDetail {
    private String groupName;
    private String groupId;
    private String mode;
    /**
     * Both lists are null until set, and the four-argument constructor leaves them null, so
     * callers must test for null before iterating.
     */
    private List<StringSubnet> subnets;
    private List<StringSubnet> exceptSubnets;
    /**
     * A primitive boolean, false when the JSON omits it.
     */
    private boolean systemDefault;

    public SubnetGroupDetail() {
    }

    /**
     * Takes groupId before groupName, the reverse of the field order, and since both are String,
     * swapped arguments compile without error.
     */
    public SubnetGroupDetail(String groupId, String groupName, String mode, boolean systemDefault) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.mode = mode;
        this.systemDefault = systemDefault;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public List<StringSubnet> getSubnets() {
        return subnets;
    }

    public void setSubnets(List<StringSubnet> subnets) {
        this.subnets = subnets;
    }

    public List<StringSubnet> getExceptSubnets() {
        return exceptSubnets;
    }

    public void setExceptSubnets(List<StringSubnet> exceptSubnets) {
        this.exceptSubnets = exceptSubnets;
    }

    public boolean isSystemDefault() {
        return systemDefault;
    }

    public void setSystemDefault(boolean systemDefault) {
        this.systemDefault = systemDefault;
    }
}
