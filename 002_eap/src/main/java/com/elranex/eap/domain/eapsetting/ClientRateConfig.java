/*
 * Carries an int action and a list of ClientRateLimit entries for JSON, written action first and
 * the list second.
 */
package com.elranex.eap.domain.eapsetting;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "action",
        "clientRateLimit"
})
public class ClientRateConfig {
    // This is a primitive int, so the class-level NON_NULL rule never drops it, and an unset
    // action is written as 0.
    @JsonProperty("action")
    private int action;
    @JsonProperty("action")
    public int getAction() {
        return action;
    }
    @JsonProperty("action")
    public void setAction(int action) {
        this.action = action;
    }

    // The list starts empty, and NON_ABSENT still writes an empty list as []. The key disappears
    // only after setClientRateLimit(null).
    @JsonProperty("clientRateLimit")
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    private List<ClientRateLimit> clientRateLimit = new ArrayList<ClientRateLimit>();

    @JsonProperty("clientRateLimit")
    public List<ClientRateLimit> getClientRateLimit() {
        // Returns the stored list itself, so callers can add entries in place.
        return clientRateLimit;
    }

    @JsonProperty("clientRateLimit")
    public void setClientRateLimit(List<ClientRateLimit> clientRateLimit) {
        this.clientRateLimit = clientRateLimit;
    }
}
