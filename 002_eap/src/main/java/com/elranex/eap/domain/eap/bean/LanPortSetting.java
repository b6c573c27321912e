/*
 * Describes one LAN port: its name, whether it supports VLAN and PoE, whether local VLAN and PoE
 * output are enabled, and a local VLAN id. Every flag is a Boolean wrapper, so each may be null,
 * which differs from false. Objects are filled by the all-arguments constructor or by setters, and
 * toString reflects over every field.
 */
package com.elranex.eap.domain.eap.bean;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Lan port setting
 */
public class LanPortSetting {
    // Lan port
    private String lanPort;
    // Support vlan or not
    private Boolean supportVlan;
    // Whether local vlan is Enable
    private Boolean localVlanEnable;
    // Local vlan id
    private Integer localVlanId;
    // Support poe or not
    private Boolean supportPoe;
    // Poe out enable
    private Boolean poeOutEnable;

    public LanPortSetting() {
        super();
    }

    /**
     * Stores each argument unchanged; supportVlan against localVlanEnable and supportPoe against
     * poeOutEnable are not compared here.
     */
    public LanPortSetting(String lanPort, Boolean supportVlan,
            Boolean localVlanEnable, Integer localVlanId, Boolean supportPoe,
            Boolean poeOutEnable) {
        super();
        this.lanPort = lanPort;
        this.supportVlan = supportVlan;
        this.localVlanEnable = localVlanEnable;
        this.localVlanId = localVlanId;
        this.supportPoe = supportPoe;
        this.poeOutEnable = poeOutEnable;
    }

    public String getLanPort() {
        return lanPort;
    }

    public void setLanPort(String lanPort) {
        this.lanPort = lanPort;
    }

    public Boolean getSupportVlan() {
        return supportVlan;
    }

    public void setSupportVlan(Boolean supportVlan) {
        this.supportVlan = supportVlan;
    }

    public Boolean getLocalVlanEnable() {
        return localVlanEnable;
    }

    public void setLocalVlanEnable(Boolean localVlanEnable) {
        this.localVlanEnable = localVlanEnable;
    }

    /**
     * May return null; unboxing that into int throws NullPointerException.
     */
    public Integer getLocalVlanId() {
        return localVlanId;
    }

    public void setLocalVlanId(Integer localVlanId) {
        this.localVlanId = localVlanId;
    }

    public Boolean getSupportPoe() {
        return supportPoe;
    }

    public void setSupportPoe(Boolean supportPoe) {
        this.supportPoe = supportPoe;
    }

    public Boolean getPoeOutEnable() {
        return poeOutEnable;
    }

    public void setPoeOutEnable(Boolean poeOutEnable) {
        this.poeOutEnable = poeOutEnable;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

}
