/*
 * Binds one SSID's client count and byte counters to JSON.
 */
package com.elranex.eap.domain.eapstats;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One SSID's traffic as an AP reports it.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SsidStats {
    /**
     * Primitive, so it reads 0 when missing and is always written. The byte counters below are
     * Long, so they stay null, and are omitted, when not reported.
     */
    private int clientNum;
    /**
     * Long rather than Integer, so totals above 2,147,483,647 bytes still fit.
     */
    private Long downBytes;
    private Long upBytes;
    private String ssidName;

    public int getClientNum() {
        return clientNum;
    }

    public void setClientNum(int clientNum) {
        this.clientNum = clientNum;
    }

    public Long getDownBytes() {
        return downBytes;
    }

    public void setDownBytes(Long downBytes) {
        this.downBytes = downBytes;
    }

    public Long getUpBytes() {
        return upBytes;
    }

    public void setUpBytes(Long upBytes) {
        this.upBytes = upBytes;
    }

    public String getSsidName() {
        return ssidName;
    }

    public void setSsidName(String ssidName) {
        this.ssidName = ssidName;
    }
}
