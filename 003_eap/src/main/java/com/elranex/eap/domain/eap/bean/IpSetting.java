/*
 * Holds an access point's IP addressing choice: a mode string, a configured address, mask and
 * gateway, an optional fallback address set, and two DNS servers. Each of the three constructors
 * produces a consistent starting state for one case: dhcp with fallback on, static, or dhcp with a
 * caller-chosen fallback. Setters called afterwards can combine the fields freely. apId is
 * transient and is carried in memory only to name the target device.
 */
package com.elranex.eap.domain.eap.bean;

import org.springframework.data.annotation.Transient;

/**
 * This class is used for ip setting.
 */
public class IpSetting {
    private String mode;
    private String configIp;
    private String configMask;
    private String configGate;
    private boolean fallback;
    private String fallbackIp;
    private String fallbackMask;
    private String fallbackGate;

    /**
     * The DNS fields are set only through setters; no constructor assigns them, so they start
     * null.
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

    /**
     * Default is dhcp with fallback enabled, a fixed fallback address and mask, and an empty
     * fallback gateway. The configured address fields and the DNS fields stay null.
     */
    public IpSetting() {
        this.mode = "dhcp";
        this.fallback = true;
        this.fallbackIp = "192.168.0.254";
        this.fallbackMask = "255.255.255.0";
        this.fallbackGate = "";
    }

    /**
     * Static mode uses the given address and mask and sets the gateway to an empty string.
     * Fallback is turned off and all fallback fields are nulled.
     */
    public IpSetting(String configIp, String configMask) {
        this.mode = "static";
        this.configIp = configIp;
        this.configMask = configMask;
        this.configGate = "";
        this.fallback = false;
        this.fallbackIp = null;
        this.fallbackMask = null;
        this.fallbackGate = null;
    }

    /**
     * When fallback is false, the three fallback arguments are ignored and nulled. For example,
     * (false, a, m, g) yields the same fallback state as the static constructor. Mode is always
     * dhcp here, and the configured fields are cleared to null.
     */
    public IpSetting(boolean fallback, String fallbackIp, String fallbackMask, String fallbackGate) {

        this.fallback = fallback;
        if (fallback) {
            this.fallbackIp = fallbackIp;
            this.fallbackMask = fallbackMask;
            this.fallbackGate = fallbackGate;
        } else {
            this.fallbackIp = null;
            this.fallbackMask = null;
            this.fallbackGate = null;
        }

        this.mode = "dhcp";
        this.configIp = null;
        this.configMask = null;
        this.configGate = null;
    }

    /**
     * Omits both gateways and both DNS servers.
     */
    @Override
    public String toString() {
        return "IpSetting [mode=" + mode + ", configIp=" + configIp + ", configMask=" + configMask + ", fallback="
                + fallback + ", fallbackIp=" + fallbackIp + ", fallbackMask=" + fallbackMask + ", apId=" + apId + "]";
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
