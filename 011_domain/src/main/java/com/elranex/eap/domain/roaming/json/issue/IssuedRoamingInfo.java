/*
 * Groups the roaming flags and the per-BSSID neighbour lists into one JSON object, with Java field
 * names that differ from several of the JSON keys. Null values are left out on write, unknown keys
 * are kept in a side map, and equality, hashing and toString use reflection over all fields.
 * clone() rebuilds the list of neighbour lists and clones each entry. Each entry's own clone() in
 * turn rebuilds its AP list, so a cloned instance holds new lists at both levels.
 */
package com.elranex.eap.domain.roaming.json.issue;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.elranex.eap.domain.eapsetting.CommonCloneable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"fastRoaming", "dualBand", "forceDisassoc", "getNeighbor", "neighborList"})
public class IssuedRoamingInfo extends CommonCloneable{
    // The flags are boxed Integers, so an unset flag stays null and is omitted from output, which
    // is distinct from an explicit value such as 0.
    @JsonProperty("fastRoaming")
    private Integer fastRoaming;
    // Serialized as "dualBand", not under the Java name. The unannotated accessors pick up this
    // key through the field, and the same holds for "forceDisassoc" and "getNeighbor" below.
    @JsonProperty("dualBand")
    private Integer dualBand11kReport;
    @JsonProperty("forceDisassoc")
    private Integer forceDisassociation;
    @JsonProperty("getNeighbor")
    private Integer requestNeighbor;
    // Each element carries a BSSID and its AP list, and the whole list appears under the
    // "neighborList" key.
    @JsonProperty("neighborList")
    private List<IssuedApNeighborList> apNeighborLists;

    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<>();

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

    public List<IssuedApNeighborList> getApNeighborLists() {
        return apNeighborLists;
    }

    public void setApNeighborLists(List<IssuedApNeighborList> apNeighborLists) {
        this.apNeighborLists = apNeighborLists;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // The hash covers additionalProperties and the neighbour lists too, so it changes whenever
        // any of them is modified.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(Object other) {
        // Equal only when every field matches through its own equals; for the neighbour lists this
        // depends on how the element type compares.
        return EqualsBuilder.reflectionEquals(this, other);
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // For example, reading {"fastRoaming":1,"extra":"x"} sets fastRoaming to 1 and stores
    // "extra"→"x" here, which is written back out on serialization.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    @Override
    public Object clone() {
        Object clone = super.clone();
        List<IssuedApNeighborList> srcApNeighborLists = ((IssuedRoamingInfo) clone).getApNeighborLists();
        // A null list is left null in the clone. Otherwise a new list of the same size is filled
        // with one clone per element and replaces the list from the super copy.
        if (srcApNeighborLists != null) {
            List<IssuedApNeighborList> destApNeighborLists = new ArrayList<>(srcApNeighborLists.size());
            for (IssuedApNeighborList srcApNeighText : srcApNeighborLists) {
                destApNeighborLists.add((IssuedApNeighborList) srcApNeighText.clone());
            }
            ((IssuedRoamingInfo) clone).setApNeighborLists(destApNeighborLists);
        }
        return clone;
    }
}
