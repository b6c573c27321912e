/*
 * Pairs an int enable value with a target IP string for JSON. The enable value is always written
 * and defaults to 0. A null targetIP is omitted, and no address format is checked.
 */
package com.elranex.eap.domain.mesh.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigTargetIP {
    private int enable;
    private String targetIP;

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public String getTargetIP() {
        return targetIP;
    }

    public void setTargetIP(String targetIP) {
        this.targetIP = targetIP;
    }
}
