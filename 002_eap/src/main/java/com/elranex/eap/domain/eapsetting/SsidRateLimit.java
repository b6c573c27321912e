/*
 * Rate limit for one SSID, copied through a copy constructor instead of clone. Every field is a
 * primitive, a boxed number or a String, so the copy is independent of its source.
 */
package com.elranex.eap.domain.eapsetting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The rate limit of one SSID as sent to the APs.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SsidRateLimit {
    /**
     * Enable, downLimit and upLimit are primitives: they read as false and 0 when absent and are
     * always written, unlike the nullable id, ssidName and radioId.
     */
    private boolean enable;
    private long downLimit;
    private long upLimit;
    private Integer id;
    private String ssidName;
    private Integer radioId;

    public SsidRateLimit() {
    }

    /** Copies every field of the given limit. */
    public SsidRateLimit(SsidRateLimit other) {
        // Reads other's fields directly, so a null argument throws NullPointerException here.
        this.enable = other.enable;
        this.downLimit = other.downLimit;
        this.upLimit = other.upLimit;
        this.id = other.id;
        this.ssidName = other.ssidName;
        this.radioId = other.radioId;
    }

    public boolean isEnable() {
        return enable;
    }

    /**
     * Same field as isEnable.
     */
    public boolean getEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public long getDownLimit() {
        return downLimit;
    }

    public void setDownLimit(long downLimit) {
        this.downLimit = downLimit;
    }

    public long getUpLimit() {
        return upLimit;
    }

    public void setUpLimit(long upLimit) {
        this.upLimit = upLimit;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getSsidName() {
        return ssidName;
    }

    public void setSsidName(String ssidName) {
        this.ssidName = ssidName;
    }

    public Integer getRadioId() {
        return radioId;
    }

    public void setRadioId(Integer radioId) {
        this.radioId = radioId;
    }
}
