/*
 * Client load-balancing setting for one radio: an on/off flag and a client cap. apId and radioId
 * are transient, so they travel with the object in memory to address the target radio but are
 * skipped by Spring Data mapping.
 */
package com.elranex.eap.domain.eap.bean;

import org.springframework.data.annotation.Transient;

/**
 * This class is used for load balance.
 *
 */
public class LoadBalance {
    private boolean enable;
    private Integer maxClients;
    
    @Transient
    private String apId;
    
    @Transient
    private int radioId;
    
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
    public boolean isEnable() {
        return enable;
    }
    public void setEnable(boolean enable) {
        this.enable = enable;
    }
    public Integer getMaxClients() {
        return maxClients;
    }
    public void setMaxClients(Integer maxClients) {
        this.maxClients = maxClients;
    }
    
    /**
     * Default is disabled, with a cap of 1.
     */
    public LoadBalance() {
        this.enable = false;
        this.maxClients = 1;
    }
    
    /**
     * radioId stays at 0 here until setRadioId is called. The int cap is boxed into the Integer
     * field.
     */
    public LoadBalance(boolean enable, int maxClients) {
        this.enable = enable;
        this.maxClients = maxClients;
    }
    
    public LoadBalance(int radioId, boolean enable, int maxClients) {
        this.radioId = radioId;
        this.enable = enable;
        this.maxClients = maxClients;
    }
    
    @Override
    public String toString() {
        return "LoadBalance [enable=" + enable + ", maxClients=" + maxClients+ ", apId=" + apId + ", radioId=" + radioId+ "]";
    }
    
}
