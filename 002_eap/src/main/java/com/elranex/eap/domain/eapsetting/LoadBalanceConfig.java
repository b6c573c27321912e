/*
 * Per-radio load-balancing setting sent as JSON. Enable and radioId are primitives, so they are
 * always written and read as false and 0 when absent, while a null client cap is omitted.
 */
package com.elranex.eap.domain.eapsetting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoadBalanceConfig {
    private boolean enable;
    private Integer maxAssocClient;
    private int radioId;

    public boolean isEnable() {
        return enable;
    }

    /**
     * Returns the same field as isEnable, so whichever accessor a caller or serializer uses sees
     * one value.
     */
    public boolean getEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public Integer getMaxAssocClient() {
        return maxAssocClient;
    }

    public void setMaxAssocClient(Integer maxAssocClient) {
        this.maxAssocClient = maxAssocClient;
    }

    public int getRadioId() {
        return radioId;
    }

    public void setRadioId(int radioId) {
        this.radioId = radioId;
    }
}
