/*
 * Holds the local VLAN binding of one access point: a flag that starts false and a VLAN id that
 * starts at 1. apId is marked @Transient, so Spring Data does not persist it and it must be set
 * again after loading.
 */
package com.elranex.eap.domain.eap.bean;

import org.springframework.data.annotation.Transient;

public class BindVlan {

    private boolean localVlanEnable = false;

    private Integer localVlanId = 1;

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

    @Override
    public String toString() {
        // The label reads LocalVlanId with a capital L, which differs from the property name.
        return "BindVlan[" +
                "localVlanEnable=" + localVlanEnable +
                ", LocalVlanId=" + localVlanId +
                ", apId='" + apId + '\'' +
                ']';
    }
}
