/*
 * Management VLAN ID and enable value for an AP; the inherited shallow clone gives an independent
 * copy since both fields are immutable, and null fields are left out of the JSON.
 */
package com.elranex.eap.domain.eapsetting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ManagementVlanConfig extends CommonCloneable {
    /**
     * Boxed, so a message can carry the enable value without an ID, the unset ID being omitted.
     */
    private Integer managementVlanId;
    private String managementVlanEnable;

    public Integer getManagementVlanId() {
        return managementVlanId;
    }

    public void setManagementVlanId(Integer managementVlanId) {
        this.managementVlanId = managementVlanId;
    }

    public String getManagementVlanEnable() {
        return managementVlanEnable;
    }

    public void setManagementVlanEnable(String managementVlanEnable) {
        this.managementVlanEnable = managementVlanEnable;
    }
}
