/*
 * Pairs a BSSID string with a list of related-AP entries as one JSON object and keeps any
 * unrecognised keys in a side map. Its clone() builds a new list holding a clone of each entry, so
 * the copy's list can be changed without affecting the original's.
 */
package com.elranex.eap.domain.roaming.json.issue;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.elranex.eap.domain.eapsetting.CommonCloneable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"bssid", "apList"})
public class IssuedApNeighborList extends CommonCloneable {

    // Neither field has @JsonProperty, so the JSON keys "bssid" and "apList" come from the getter
    // and setter names.
    private String bssid;
    private List<IssuedRoamingRelatedAp> apList;

    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<>();

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public List<IssuedRoamingRelatedAp> getApList() {
        return apList;
    }

    public void setApList(List<IssuedRoamingRelatedAp> apList) {
        this.apList = apList;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperties(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    @Override
    public Object clone() {
        Object clone = super.clone();
        List<IssuedRoamingRelatedAp> srcApList = ((IssuedApNeighborList) clone).getApList();
        // A null list stays null in the clone; an empty list becomes a new empty list.
        if (srcApList != null) {
            // The new list is presized to the source size because exactly one clone is added per
            // element. It then replaces the list taken from the super copy.
            List<IssuedRoamingRelatedAp> destApList = new ArrayList<>(srcApList.size());
            for (IssuedRoamingRelatedAp srcAp : srcApList) {
                destApList.add((IssuedRoamingRelatedAp) srcAp.clone());
            }
            ((IssuedApNeighborList) clone).setApList(destApList);
        }

        return clone;
    }
}
