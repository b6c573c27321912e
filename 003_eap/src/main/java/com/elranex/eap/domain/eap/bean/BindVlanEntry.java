/*
 * Holds one local VLAN flag and id tied to a LAN port name.
 */
package com.elranex.eap.domain.eap.bean;

/**
 * This class is used for bind vlan set.
 *
 */
public class BindVlanEntry {
    /**
     * Boxed Boolean and Integer, so each field stays null until set, unlike BindVlan, whose
     * constructor gives its flag and id defaults.
     */
    private Boolean localVlanEnable;
    private Integer localVlanId;
    private String lanPort;

    public Boolean getLocalVlanEnable() {
        return localVlanEnable;
    }

    public void setLocalVlanEnable(Boolean localVlanEnable) {
        this.localVlanEnable = localVlanEnable;
    }

    public Integer getLocalVlanId() {
        return localVlanId;
    }

    public void setLocalVlanId(Integer localVlanId) {
        this.localVlanId = localVlanId;
    }

    public String getLanPort() {
        return lanPort;
    }

    public void setLanPort(String lanPort) {
        this.lanPort = lanPort;
    }
}
