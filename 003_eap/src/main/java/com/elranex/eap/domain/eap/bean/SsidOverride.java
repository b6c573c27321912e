/*
 * Per-device override of one global SSID entry. It records which global SSID it shadows, by index
 * and name, plus whether the override is on, an optional VLAN, and a replacement SSID name and
 * key. apId, radioId and oldSsidName are transient, so Spring Data mapping skips them, and they
 * are kept in memory only.
 */
package com.elranex.eap.domain.eap.bean;

import com.elranex.eap.domain.globalsetting.Ssid;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.data.annotation.Transient;

/**
 * This class is used for ssid override.
 *
 */
public class SsidOverride {
    private int index;
    private String globalSsid;
    private boolean enable;
    /*vlan id*/
    private boolean vlanEnable;
    /**
     * Boxed, so vlanId is null after the no-argument constructor; both other constructors assign
     * it.
     */
    private Integer vlanId;
    /*ssid name*/
    private String ssid;
    /*password*/
    private String psk;

    @Transient
    private String apId;
    /** 0-2.4G 1-5G*/
    @Transient
    private int radioId;
    @Transient
    private String oldSsidName;

    public int getRadioId() {
        return radioId;
    }

    public void setRadioId(int radioId) {
        this.radioId = radioId;
    }

    public String getApId() {
        return apId;
    }

    public void setApId(String apId) {
        this.apId = apId;
    }

    public String getGlobalSsid() {
        return globalSsid;
    }

    public void setGlobalSsid(String globalSsid) {
        this.globalSsid = globalSsid;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isVlanEnable() {
        return vlanEnable;
    }

    public void setVlanEnable(boolean vlanEnable) {
        this.vlanEnable = vlanEnable;
    }

    public Integer getVlanId() {
        return vlanId;
    }

    public void setVlanId(Integer vlanId) {
        this.vlanId = vlanId;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPsk() {
        return psk;
    }

    public void setPsk(String psk) {
        this.psk = psk;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getOldSsidName() {
        return oldSsidName;
    }

    public void setOldSsidName(String oldSsidName) {
        this.oldSsidName = oldSsidName;
    }

    public SsidOverride() {
    }

    /**
     * Copies every argument, and the int vlanId is boxed into the Integer field. apId and
     * oldSsidName remain null.
     */
    public SsidOverride(int index, int radioId, String globalSsid, boolean enable, boolean vlanEnable, int vlanId, 
            String ssid, String psk) {
        this.index = index;
        this.radioId = radioId;
        this.globalSsid = globalSsid;
        this.enable = enable;
        this.vlanEnable = vlanEnable;
        this.vlanId = vlanId;
        this.ssid = ssid;
        this.psk = psk;
    }
    
    /**
     * Builds a disabled override from a global SSID by copying its name, its index from getIdInt
     * and its radio id. VLAN is off with id 0, and the replacement SSID and key are empty strings
     * rather than null. A null argument throws NullPointerException at the first call on it.
     */
    public SsidOverride(Ssid ssid) {
        this.globalSsid = ssid.getName();
        this.enable = false;
        this.index = ssid.getIdInt();
        this.psk = "";
        this.radioId = ssid.getRadioId();
        this.vlanEnable = false;
        this.vlanId = 0;
        this.ssid = "";
    }

    /**
     * The reflective output lists every instance field, including those marked with the Spring
     * Transient annotation.
     */
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
