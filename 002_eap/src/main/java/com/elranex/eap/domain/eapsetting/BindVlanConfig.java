/*
 * Carries an AP's local VLAN setting as JSON: fields left null are omitted when written, and
 * unknown properties are skipped when read.
 */
package com.elranex.eap.domain.eapsetting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class BindVlanConfig {
    private String localVlanEnable;
    /**
     * Boxed, so an unset ID stays null and is left out of the output rather than sent as 0.
     */
    private Integer localVlanId;

    public String getLocalVlanEnable() {
        return localVlanEnable;
    }

    public void setLocalVlanEnable(String localVlanEnable) {
        this.localVlanEnable = localVlanEnable;
    }

    public Integer getLocalVlanId() {
        return localVlanId;
    }

    public void setLocalVlanId(Integer localVlanId) {
        this.localVlanId = localVlanId;
    }
}
