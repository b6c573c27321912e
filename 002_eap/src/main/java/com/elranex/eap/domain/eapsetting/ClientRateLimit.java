/*
 * Holds upload and download limits for one client MAC, serialized with null fields omitted and
 * unknown fields ignored on read.
 */
package com.elranex.eap.domain.eapsetting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientRateLimit {
    private String mac;
    /**
     * Long wrappers let either direction be unset: a null limit is left out of the JSON instead of
     * being written as 0.
     */
    private Long up;
    private Long down;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public Long getUp() {
        return up;
    }

    public void setUp(Long up) {
        this.up = up;
    }

    public Long getDown() {
        return down;
    }

    public void setDown(Long down) {
        this.down = down;
    }
}
