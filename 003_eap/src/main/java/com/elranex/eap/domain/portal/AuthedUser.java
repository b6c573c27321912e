/*
 * Plain data holder with a getter and setter for each field and no checks.
 * @JsonIgnoreProperties(ignoreUnknown = true) lets Jackson read JSON that carries extra keys
 * without failing, and any field missing from the JSON keeps its Java default.
 */
package com.elranex.eap.domain.portal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A client that passed the portal, with its session times and rate limits, as told to the AP.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthedUser {
    private String clientMac;
    /**
     * authedResult is a primitive int, so it reads as 0 until it is set.
     */
    private int authedResult;
    private String ssid;
    /**
     * radioId, startTime and endTime are boxed, so they stay null when not given, unlike the
     * primitive fields below.
     */
    private Integer radioId;
    private Long startTime;
    private Long endTime;
    /**
     * The three limits are primitive longs, so an unset limit reads as 0, the same as an explicit
     * 0.
     */
    private long upLimit;
    private long downLimit;
    private long dataUsageLimit;

    public String getClientMac() {
        return clientMac;
    }

    public void setClientMac(String clientMac) {
        this.clientMac = clientMac;
    }

    public int getAuthedResult() {
        return authedResult;
    }

    public void setAuthedResult(int authedResult) {
        this.authedResult = authedResult;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public Integer getRadioId() {
        return radioId;
    }

    public void setRadioId(Integer radioId) {
        this.radioId = radioId;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public long getUpLimit() {
        return upLimit;
    }

    public void setUpLimit(long upLimit) {
        this.upLimit = upLimit;
    }

    public long getDownLimit() {
        return downLimit;
    }

    public void setDownLimit(long downLimit) {
        this.downLimit = downLimit;
    }

    public long getDataUsageLimit() {
        return dataUsageLimit;
    }

    public void setDataUsageLimit(long dataUsageLimit) {
        this.dataUsageLimit = dataUsageLimit;
    }
}
