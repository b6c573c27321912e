/*
 * The inherited shallow clone copies radioId but shares the ssid list object, so adding to or
 * removing from one copy's list changes the other. RadioId is a primitive and so is always
 * serialized.
 */
package com.elranex.eap.domain.eapsetting;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The SSIDs of one radio as sent to the APs.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SsidConfig extends CommonCloneable {
    private List<SsidC> ssid;
    private int radioId;

    public List<SsidC> getSsid() {
        return ssid;
    }

    public void setSsid(List<SsidC> ssid) {
        this.ssid = ssid;
    }

    public int getRadioId() {
        return radioId;
    }

    public void setRadioId(int radioId) {
        this.radioId = radioId;
    }
}
