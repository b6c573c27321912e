/*
 * Describes an operation on one client, optionally narrowed by SSID and radio. Every field is
 * boxed or a String, so any left null is dropped from the JSON, and unknown incoming properties
 * are ignored.
 */
package com.elranex.eap.domain.eapsetting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientControl {
    private String clientMac;
    private Integer operation;
    private String ssid;
    /**
     * Null leaves the radio out of the message entirely rather than sending radio 0.
     */
    private Integer radioId;

    public String getClientMac() {
        return clientMac;
    }

    public void setClientMac(String clientMac) {
        this.clientMac = clientMac;
    }

    public Integer getOperation() {
        return operation;
    }

    public void setOperation(Integer operation) {
        this.operation = operation;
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
