/*
 * Describes an access point's IP configuration: a mode string of static or dhcp, a static address,
 * mask and gateway, a fallback address set that the constructors fill only in dhcp mode, and two
 * DNS servers. The three constructors build consistent starting states: a dhcp default with
 * fallback on, a static setup with fallback off, and a dhcp setup with optional fallback. Setters
 * can change any field afterward without these pairings being checked.
 */
package com.elranex.eap.domain.eap.bean;

import org.springframework.data.annotation.Transient;

public class IpSetting {
    // "static" or "dhcp"
    private String mode;
    private String configIp;
    private String configMask;
    private String configGate;

    private boolean fallback;
    private String fallbackIp;
    private String fallbackMask;
    private String fallbackGate;

    /**
     * No constructor touches the DNS fields; they stay null unless their setters are called.
     */
    private String preferredDNS;
    private String alternateDNS;

    @Transient
    private String apId;

    public String getApId() {
        return apId;
    }

    public void setApId(String apId) {
        this.apId = apId;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getConfigIp() {
        return configIp;
    }

    public void setConfigIp(String configIp) {
        this.configIp = configIp;
    }

    public String getConfigMask() {
        return configMask;
    }

    public void setConfigMask(String configMask) {
        this.configMask = configMask;
    }

    public boolean isFallback() {
        return fallback;
    }

    public void setFallback(boolean fallback) {
        this.fallback = fallback;
    }

    public String getFallbackIp() {
        return fallbackIp;
    }

    public void setFallbackIp(String fallbackIp) {
        this.fallbackIp = fallbackIp;
    }

    public String getFallbackMask() {
        return fallbackMask;
    }

    public void setFallbackMask(String fallbackMask) {
        this.fallbackMask = fallbackMask;
    }

    public String getConfigGate() {
        return configGate;
    }

    public void setConfigGate(String configGate) {
        this.configGate = configGate;
    }

    public String getFallbackGate() {
        return fallbackGate;
    }

    public void setFallbackGate(String fallbackGate) {
        this.fallbackGate = fallbackGate;
    }

    public IpSetting() {
        this.mode = "dhcp";
        this.fallback = true;
        this.fallbackIp = "192.168.0.254";
        this.fallbackMask = "255.255.255.0";
        this.fallbackGate = "";
    }

    // 静态ip
    public IpSetting(String configIp, String configMask) {
        // Static mode sets the gateway to an empty string rather than null, turns fallback off and
        // nulls every fallback field.
        this.mode = "static";

        this.configIp = configIp;
        this.configMask = configMask;
        this.configGate = "";


        this.fallback = false;

        this.fallbackIp = null;
        this.fallbackMask =null;
        this.fallbackGate =null;
    }

    // DHCP ，回退IP设置
    public IpSetting(boolean fallback, String fallbackIp, String fallbackMask,
            String fallbackGate) {
        super();
        this.fallback = fallback;
        if(fallback) {
            this.fallbackIp = fallbackIp;
            this.fallbackMask = fallbackMask;
            this.fallbackGate = fallbackGate;
        } else {
            this.fallbackIp = null;
            this.fallbackMask = null;
            this.fallbackGate = null;
        }
        this.mode = "dhcp";

        // Nulls the static-mode fields, so a dhcp object built here carries no static address.
        this.configIp = null;
        this.configMask = null;
        this.configGate = null;
    }

    @Override
    public String toString() {
        return "IpSetting [mode=" + mode + ", configIp=" + configIp
                + ", configMask=" + configMask + ", configGate=" + configGate
                + ", fallback=" + fallback + ", fallbackIp=" + fallbackIp
                + ", fallbackIp=" + fallbackIp + "]" + ", fallbackMask="
                + fallbackMask + ", preferredDNS=" + preferredDNS + "]"
                + ", alternateDNS=" + alternateDNS + "]";
    }

    public String getAlternateDNS() {
        return alternateDNS;
    }

    public void setAlternateDNS(String alternateDNS) {
        this.alternateDNS = alternateDNS;
    }

    public String getPreferredDNS() {
        return preferredDNS;
    }

    public void setPreferredDNS(String preferredDNS) {
        this.preferredDNS = preferredDNS;
    }

}
