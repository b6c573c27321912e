/*
 * Binds a JSON object holding a list of probe clients and a neighbor list of ApNeighborList
 * entries. Null fields are left out when written. Any other keys go into a map that is written
 * back out as top-level keys.
 */
package com.elranex.eap.domain.roaming.json;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.elranex.eap.domain.roaming.bean.ProbeClient;
import com.elranex.eap.domain.roaming.document.ApNeighborList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Omits null fields and writes probeClients before neighborList.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "probeClients",
    "neighborList"
})
public class ReportedRoamingInfo {

    // Bound to the JSON key "probeClients" rather than the field name.
    @JsonProperty("probeClients")
    private List<ProbeClient> probeClientList;
    // Uses the same "neighborList" key and element type as IssuedRoamingInfo, so both classes
    // carry neighbor entries in one JSON form.
    @JsonProperty("neighborList")
    private List<ApNeighborList> apNeighborTable;
    // Kept out of the output under its own name; its entries are written by the any-getter
    // instead.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    public List<ProbeClient> getProbeClientList() {
        return probeClientList;
    }

    public void setProbeClientList(List<ProbeClient> probeClientList) {
        this.probeClientList = probeClientList;
    }

    public List<ApNeighborList> getApNeighborTable() {
        return apNeighborTable;
    }

    public void setApNeighborListTable(List<ApNeighborList> apNeighborTable) {
        this.apNeighborTable = apNeighborTable;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        // Returns the live map, not a copy.
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperties(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

}
