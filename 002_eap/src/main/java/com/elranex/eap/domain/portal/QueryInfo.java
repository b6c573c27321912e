/*
 * Jackson-bound holder for one client in an AP's portal query. Keys the class does not declare are
 * skipped, and any declared key that is absent leaves its field null.
 */
package com.elranex.eap.domain.portal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A portal query from an AP: which client on which SSID and radio.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class QueryInfo {
    private String clientMac;
    private String ssid;
    /**
     * Integer rather than int, so a query without a radio id reads back as null, not 0.
     */
    private Integer radioId;

    public String getClientMac() {
        return clientMac;
    }

    public void setClientMac(String clientMac) {
        this.clientMac = clientMac;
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
}
