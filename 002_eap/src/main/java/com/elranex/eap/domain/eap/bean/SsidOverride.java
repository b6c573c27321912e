/*
 * Holds a per-access-point override of one global SSID: its index, the global SSID name, an enable
 * flag, VLAN settings, and the SSID name and pre-shared key to use. apId, radioId and oldSsidName
 * are Spring Data @Transient, so they travel in memory but are not persisted. One constructor
 * copies defaults from a global Ssid; another takes every value explicitly.
 */
package com.elranex.eap.domain.eap.bean;

import com.elranex.eap.domain.globalsetting.Ssid;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.data.annotation.Transient;

public class SsidOverride {
    private int index;
    private String globalSsid;
    private boolean enable;
    private boolean vlanEnable;
    /**
     * Integer wrapper, so vlanId is null after the no-argument constructor; both other
     * constructors set it.
     */
    private Integer vlanId;

    private String ssid;

    private String psk;

    @Transient
    private String apId;

    @Transient
    private int radioId; //0-2.4G,1-5G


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
     * The int vlanId is autoboxed into the Integer field, and radioId is stored although that
     * field is transient.
     */
    public SsidOverride(int index, int radioId, String globalSsid, boolean enable,boolean vlanEnable,
            int vlanId, String ssid, String psk) {
        super();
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
     * Starts the override disabled, with VLAN off and id 0. It uses the global name as both
     * globalSsid and ssid and copies index, psk and radioId from the Ssid. A null Ssid throws
     * NullPointerException on the first call.
     */
    public SsidOverride(Ssid ssid) {
        this.globalSsid = ssid.getName();

        this.enable = false;
        this.index = ssid.getIdInt();
        this.psk = ssid.getWirelessPasswordPsk();
        this.radioId =ssid.getRadioId();

        this.vlanEnable = false;
        this.vlanId = 0;
        this.ssid =ssid.getName();
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
