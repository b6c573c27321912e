/*
 * Carries roaming options and AP neighbor lists as JSON through Jackson. Java names differ from
 * the JSON keys; for example, dualBand11kReport reads and writes "dualBand" and requestNeighbor
 * reads and writes "getNeighbor". Keys with no matching field are kept in additionalProperties on
 * input and written back as top-level keys on output, so they survive a read-then-write pass.
 */
package com.elranex.eap.domain.roaming.json;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.elranex.eap.domain.roaming.document.ApNeighborList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Null fields are omitted and the rest follow this key order. With only fastRoaming=1 and
 * requestNeighbor=0 set, the output is {"fastRoaming":1,"getNeighbor":0}.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "fastRoaming",
    "dualBand",
    "forceDisassoc",
    "getNeighbor",
    "neighborList"
})
public class IssuedRoamingInfo {

    @JsonProperty("fastRoaming")
    private Integer fastRoaming;
    @JsonProperty("dualBand")
    private Integer dualBand11kReport;
    @JsonProperty("forceDisassoc")
    private Integer forceDisassociation;
    @JsonProperty("getNeighbor")
    private Integer requestNeighbor;
    @JsonProperty("neighborList")
    private List<ApNeighborList> apNeighborLists;
    // Ignored as a property so the map is never written under its own name; the any-getter and
    // any-setter below handle its entries.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    public void setFastRoaming(Integer fastRoaming) {
        this.fastRoaming = fastRoaming;
    }

    public Integer getFastRoaming() {
        return fastRoaming;
    }

    public Integer getDualBand11kReport() {
        return dualBand11kReport;
    }

    public void setDualBand11kReport(Integer dualBand11kReport) {
        this.dualBand11kReport = dualBand11kReport;
    }

    public Integer getForceDisassociation() {
        return forceDisassociation;
    }

    public void setForceDisassociation(Integer forceDisassociation) {
        this.forceDisassociation = forceDisassociation;
    }

    public Integer getRequestNeighbor() {
        return requestNeighbor;
    }

    public void setRequestNeighbor(Integer requestNeighbor) {
        this.requestNeighbor = requestNeighbor;
    }

    public List<ApNeighborList> getApNeighborLists() {
        return apNeighborLists;
    }

    public void setApNeighborLists(List<ApNeighborList> apNeighborLists) {
        this.apNeighborLists = apNeighborLists;
    }

    @Override
    public String toString() {
        // Prints every field by reflection, including the additionalProperties map.
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Computed by reflection from all fields, the extra-property map included, so changing any
        // field after putting the object in a hash-based collection changes its hash.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(Object other) {
        // Reflective field-by-field comparison, consistent with hashCode. List elements compare
        // with ApNeighborList.equals.
        return EqualsBuilder.reflectionEquals(this, other);
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

}
