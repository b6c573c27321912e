/*
 * Holds one radio's load-balance and RSSI settings, keyed by AP id and radio id, as plain getters
 * and setters.
 */
package com.elranex.eap.web.monitor.monitor.bean;

public class LoadBalanceWithRssi {
	private String apId;

	private int radioId;

	private boolean lbEnable;

	private int maxClients;

	private boolean rssiEnable;

	private int threshold;

	public String getApId() {
		return apId;
	}

	public void setApId(String apId) {
		this.apId = apId;
	}

	public int getRadioId() {
		return radioId;
	}

	public void setRadioId(int radioId) {
		this.radioId = radioId;
	}

	public boolean isLbEnable() {
		return lbEnable;
	}

	public void setLbEnable(boolean lbEnable) {
		this.lbEnable = lbEnable;
	}

	public int getMaxClients() {
		return maxClients;
	}

	/**
	 * The Integer argument is unboxed into an int field, so passing null throws
	 * NullPointerException; setThreshold behaves the same way.
	 */
	public void setMaxClients(Integer maxClients) {
		this.maxClients = maxClients;
	}

	public boolean isRssiEnable() {
		return rssiEnable;
	}

	public void setRssiEnable(boolean rssiEnable) {
		this.rssiEnable = rssiEnable;
	}

	public int getThreshold() {
		return threshold;
	}

	public void setThreshold(Integer threshold) {
		this.threshold = threshold;
	}
	
}
