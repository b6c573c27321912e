/*
 * Describes a per-access-point override of one SSID: whether it is on, its VLAN, name and key,
 * together with its index and the global SSID name. apId, oldSsidName and bandInfo are @Transient
 * and exist only in memory, while radioId is stored with the rest.
 */
package com.elranex.eap.domain.eap.bean;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.data.annotation.Transient;

public class SsidOverride {
    /**
     * 服务集合序号
     */
    private int index;
    private String globalSsid;
    /**
     * SSID是否在该AP上开启
     */
    private boolean enable;
    private boolean vlanEnable;
    /**
     * Boxed for the setter and the stored form, but the eight-argument constructor takes an int,
     * so an instance built that way never has a null vlanId.
     */
    private Integer vlanId;
    private String ssid;
    private String psk;
    /**
     * 该SSID配置所属的EapRecord的记录id
     */
    @Transient
    private String apId;
    /**
     * 在用户修改该ssid的名称时，oldSsidName才有值，否则为null
     */
    @Transient
    private String oldSsidName;
    /**
     * 0 2,4G 1 5G 2 2,4,5G
     */
    @Transient
    private Integer bandInfo;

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


    public Integer getBandInfo() {
        return bandInfo;
    }

    public void setBandInfo(Integer bandInfo) {
        this.bandInfo = bandInfo;
    }

    public SsidOverride() {}

    /**
     * Does not set radioId, apId or oldSsidName; radioId then defaults to 0.
     */
    public SsidOverride(int index, Integer bandInfo, String globalSsid, boolean enable, boolean vlanEnable, int vlanId, String ssid, String psk) {
        this.index = index;
        this.bandInfo = bandInfo;
        this.globalSsid = globalSsid;
        this.enable = enable;
        this.vlanEnable = vlanEnable;
        this.vlanId = vlanId;
        this.ssid = ssid;
        this.psk = psk;
    }

    @Override
    public String toString() {
        // reflectionToString lists every field, including those marked @Transient, because that
        // annotation only affects persistence and is not the Java transient keyword.
        return ToStringBuilder.reflectionToString(this);
    }

    /**
     * The radio the override applies to: 0 for 2.4 GHz, 1 for 5 GHz.
     */
    private int radioId;

    public int getRadioId() {
        return radioId;
    }

    public void setRadioId(int radioId) {
        this.radioId = radioId;
    }
}
