/*
 * Holds one access point's local VLAN setting together with a list of binding entries. apId is
 * carried in memory to name the target device and is marked transient, so Spring Data mapping
 * skips it.
 */
package com.elranex.eap.domain.eap.bean;

import com.elranex.eap.domain.eapsetting.BindVlansEntry;

import java.util.List;

import org.springframework.data.annotation.Transient;

/**
 * This class is used for bind vlan.
 */
public class BindVlan {
    private boolean localVlanEnable;
    private Integer localVlanId;
    /**
     * Starts null, not empty, so readers must check it before iterating.
     */
    private List<BindVlansEntry> bindVlansEntries = null;

    @Transient
    private String apId;

    public String getApId() {
        return apId;
    }

    public void setApId(String apId) {
        this.apId = apId;
    }

    public boolean isLocalVlanEnable() {
        return localVlanEnable;
    }

    public void setLocalVlanEnable(boolean localVlanEnable) {
        this.localVlanEnable = localVlanEnable;
    }

    public Integer getLocalVlanId() {
        return localVlanId;
    }

    public void setLocalVlanId(Integer localVlanId) {
        this.localVlanId = localVlanId;
    }

    /**
     * Defaults are local VLAN off, with id 1.
     */
    public BindVlan() {
        this.localVlanEnable = false;
        this.localVlanId = 1;
    }

    /**
     * Prints only apId; the VLAN flag, the id and the entry list do not appear.
     */
    @Override
    public String toString() {
        return "BindVlan" +
                "[apId='" + apId + '\'' +
                ']';
    }

    public List<BindVlansEntry> getBindVlansEntries() {
        return bindVlansEntries;
    }

    public void setBindVlansEntries(List<BindVlansEntry> bindVlansEntries) {
        this.bindVlansEntries = bindVlansEntries;
    }
}
