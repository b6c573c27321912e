/*
 * RSSI threshold setting for one radio: an on/off flag and an integer threshold. apId and radioId
 * are transient and identify the target radio only in memory.
 */
package com.elranex.eap.domain.eap.bean;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.data.annotation.Transient;

/**
 * This class is used for rssi threshhold.
 */
public class RssiThreshold {
    private boolean enable;
    private int threshold;

    @Transient
    private String apId;
    @Transient
    private int radioId;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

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

    /**
     * Leaves enable false and threshold at 0.
     */
    public RssiThreshold() {
    }

    /**
     * radioId stays 0 and apId stays null until their setters are called.
     */
    public RssiThreshold(boolean enable, int threshold) {
        this.enable = enable;
        this.threshold = threshold;
    }

    /**
     * The reflective output includes apId and radioId, because the Spring Transient annotation
     * does not make them Java transient fields.
     */
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
