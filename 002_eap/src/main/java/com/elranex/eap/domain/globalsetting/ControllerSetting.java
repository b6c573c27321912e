/*
 * Carries a controller id through JSON and skips unknown keys. Unlike the stats types, this class
 * sets no NON_NULL rule.
 */
package com.elranex.eap.domain.globalsetting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ControllerSetting {
    private String controllerId;

    public String getControllerId() {
        return controllerId;
    }

    public void setControllerId(String controllerId) {
        this.controllerId = controllerId;
    }
}
