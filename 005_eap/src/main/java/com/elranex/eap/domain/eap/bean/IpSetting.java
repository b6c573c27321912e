/*
 * Describes an access point's IP addressing: either a static address with mask, gateway and two
 * DNS servers, or DHCP with an optional fallback address, mask and gateway. Each constructor sets
 * the mode and nulls the fields that belong to the other mode, so an instance built through them
 * holds one consistent set. The setters check nothing, so later calls can mix both sets. apId is
 * marked @Transient and is never written to MongoDB.
 */
package com.elranex.eap.domain.eap.bean;

import org.springframework.data.annotation.Transient;

public class IpSetting {
	/**
	 * static(静态)或dhcp(动态)
	 */
	private String mode;
	/**
	 * Used in static mode; the DHCP constructor sets these to null.
	 */
	private String configIp;
	private String configMask;
	private String configGate;
	private String preferredDNS;
	private String alternateDNS;
	/**
	 * 标识后备IP是否开启
	 */
	private boolean fallback;
	private String fallbackIp;
	/**
	 * 后备ip子网掩码
	 */
	private String fallbackMask;
	private String fallbackGate;
	/**
	 * 该ap所属EapRecord的记录id
	 */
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

	/**
	 * The default is DHCP with fallback on and a fixed fallback address and mask. The fallback
	 * gateway is an empty string rather than null, and all static and DNS fields stay null.
	 */
	public IpSetting() {
		this.mode = "dhcp";
		this.fallback = true;
		this.fallbackIp = "192.168.0.254";
		this.fallbackMask = "255.255.255.0";
		this.fallbackGate = "";
	}

	/**
	 * Static mode turns fallback off and clears its three fields, whatever the caller intended for
	 * them.
	 */
	public IpSetting(String configIp, String configMask, String configGate, String preferredDNS, String alternateDNS) {
		this.mode = "static";
		this.configIp = configIp;
		this.configMask = configMask;
		this.configGate = configGate;
		this.preferredDNS = preferredDNS;
		this.alternateDNS = alternateDNS;
		this.fallback = false;
		this.fallbackIp = null;
		this.fallbackMask = null;
		this.fallbackGate = null;
	}

	/**
	 * The fallback values are kept only when fallback is true. For example, IpSetting(false, ip,
	 * mask, gate) stores null for all three, so disabled fallback values cannot be carried along.
	 */
	public IpSetting(boolean fallback, String fallbackIp, String fallbackMask, String fallbackGate) {
		this.mode = "dhcp";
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
		// Static address and DNS fields do not apply in DHCP mode and are left null.
		this.configIp = null;
		this.configMask = null;
		this.configGate = null;
		this.preferredDNS = null;
		this.alternateDNS = null;
	}

	@Override
	public String toString() {
		return "IpSetting [mode=" + mode + ", configIp=" + configIp + ", configMask=" + configMask + ", configGate="
				+ configGate + ", fallback=" + fallback + ", fallbackIp=" + fallbackIp + ", fallbackIp=" + fallbackIp + "], fallbackMask="
				+ fallbackMask + ", preferredDNS="+preferredDNS+"], alternateDNS="+alternateDNS+"]";
	}
}
