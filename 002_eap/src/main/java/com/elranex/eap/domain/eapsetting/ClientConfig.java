/*
 * Names one client by MAC along with an unauth flag, bound to JSON with nulls omitted and unknown
 * properties ignored.
 */
package com.elranex.eap.domain.eapsetting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientConfig {
    /**
     * Primitive, so it reads as false when absent and is always written, unlike the MAC.
     */
    private boolean unauth;
    private String clientMac;

    public boolean isUnauth() {
        return unauth;
    }

    public void setUnauth(boolean unauth) {
        this.unauth = unauth;
    }

    public String getClientMac() {
        return clientMac;
    }

    public void setClientMac(String clientMac) {
        this.clientMac = clientMac;
    }
}
