/*
 * Plain holder for one AP radio's load-balance state: a client limit and an RSSI threshold, each
 * with its own enable flag. It has no logic beyond its accessors.
 */
package com.elranex.eap.monitor.monitor.model;

public class LoadBalanceWithRssi {
    /**
     * apId and radioId together identify which radio the other four fields apply to.
     */
    private String  apId;
    private int     radioId;
    private boolean lbEnable;
    private int     maxClients;
    private boolean rssiEnable;
    private int     threshold;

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

    public void setMaxClients(int maxClients) {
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

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

}
