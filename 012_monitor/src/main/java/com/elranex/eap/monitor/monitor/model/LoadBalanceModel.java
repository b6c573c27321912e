/*
 * Carries load-balance settings to and from JSON: a client limit with its switch, an RSSI
 * threshold with its switch, and the allowed range for each. The range fields have fixed defaults,
 * 1 to 99 clients and -95 to 0 for the threshold. convertFromLoadBalanceAndRssi fills only the
 * four setting fields, from a LoadBalance and an RssiThreshold, and either input may be null.
 */
package com.elranex.eap.monitor.monitor.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.elranex.eap.domain.eap.bean.LoadBalance;
import com.elranex.eap.domain.eap.bean.RssiThreshold;

/**
 * @Description 负载均衡配置
 */
public class LoadBalanceModel {
    @JsonProperty("maxClients")
    private int       maxClients;

    @JsonProperty("maxClientsEnabled")
    private boolean   maxClientsEnabled;

    /**
     * The JSON names use the upper-case "RSSIThreshold" form, while the Java properties are
     * rssiThreshold and rssiThresholdEnabled.
     */
    @JsonProperty("RSSIThreshold")
    private int       rssiThreshold;

    @JsonProperty("RSSIThresholdEnabled")
    private boolean   rssiThresholdEnabled;
    
    /**
     * These four bounds are never set by the converter, so they go out at their defaults unless a
     * setter is called.
     */
    @JsonProperty("maxClientsMin")
    private int       maxClientsMin         = 1;
    
    @JsonProperty("maxClientsMax")
    private int       maxClientsMax         = 99;
    
    @JsonProperty("RSSIThresholdMin")
    private int       rssiThresholdMin         = -95;
    
    @JsonProperty("RSSIThresholdMax")
    private int       rssiThresholdMax         = 0;

    public int getMaxClients() {
        return maxClients;
    }

    public void setMaxClients(int maxClients) {
        this.maxClients = maxClients;
    }

    public boolean isMaxClientsEnabled() {
        return maxClientsEnabled;
    }

    public void setMaxClientsEnabled(boolean maxClientsEnabled) {
        this.maxClientsEnabled = maxClientsEnabled;
    }

    public int getRssiThreshold() {
        return rssiThreshold;
    }

    public void setRssiThreshold(int rssiThreshold) {
        this.rssiThreshold = rssiThreshold;
    }

    public boolean isRssiThresholdEnabled() {
        return rssiThresholdEnabled;
    }

    public void setRssiThresholdEnabled(boolean rssiThresholdEnabled) {
        this.rssiThresholdEnabled = rssiThresholdEnabled;
    }

    public int getMaxClientsMin() {
        return maxClientsMin;
    }

    public void setMaxClientsMin(int maxClientsMin) {
        this.maxClientsMin = maxClientsMin;
    }

    public int getMaxClientsMax() {
        return maxClientsMax;
    }

    public void setMaxClientsMax(int maxClientsMax) {
        this.maxClientsMax = maxClientsMax;
    }
    
    public int getRssiThresholdMin() {
        return rssiThresholdMin;
    }

    public void setRssiThresholdMin(int rssiThresholdMin) {
        this.rssiThresholdMin = rssiThresholdMin;
    }

    public int getRssiThresholdMax() {
        return rssiThresholdMax;
    }

    public void setRssiThresholdMax(int rssiThresholdMax) {
        this.rssiThresholdMax = rssiThresholdMax;
    }

    public static LoadBalanceModel convertFromLoadBalanceAndRssi(LoadBalance lb, RssiThreshold rt) {
        LoadBalanceModel model = new LoadBalanceModel();
        // With no LoadBalance the limit is disabled and set to 1, the same value used when the
        // limit field is null, which is the lower end of the 1 to 99 range.
        if (lb == null) {
            model.setMaxClientsEnabled(false);
            model.setMaxClients(1);
        }else {
            model.setMaxClients(lb.getMaxClients() == null? 1: lb.getMaxClients());
            model.setMaxClientsEnabled(lb.isEnable());
        }
        // With no RssiThreshold the threshold is disabled at 0, which is the upper end of its -95
        // to 0 range.
        if (rt == null) {
            model.setRssiThreshold(0);
            model.setRssiThresholdEnabled(false);
        }else {
            model.setRssiThreshold(rt.getThreshold());
            model.setRssiThresholdEnabled(rt.isEnable());
        }
        return model;
    }


}
