/*
 * Holds six boxed settings, led by radioId, as a Jackson data object that leaves null fields out
 * of its output. Unknown JSON keys are kept in a map by the any-setter and written back by the
 * any-getter. Equality, hash code and the string form come from reflection over all fields. Unlike
 * SsidC, it extends no class.
 */
package com.elranex.eap.domain.eapsetting;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Every declared property appears in the order list, so output follows it exactly, with any extra
 * keys written after it.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "radioId",
        "enable",
        "beaconInterval",
        "dtimPeriod",
        "rtsThreshold",
        "fragmentationThreshold"
})
public class SsidConfigGlobal {

    @JsonProperty("radioId")
    private Integer radioId;
    @JsonProperty("enable")
    private Boolean enable;
    @JsonProperty("beaconInterval")
    private Integer beaconInterval;
    @JsonProperty("dtimPeriod")
    private Integer dtimPeriod;
    @JsonProperty("rtsThreshold")
    private Integer rtsThreshold;
    @JsonProperty("fragmentationThreshold")
    private Integer fragmentationThreshold;
    // Plays the same role as in SsidC: unknown keys land here when reading and go back out as
    // top-level keys. It is never null.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     * @return The radioId
     */
    @JsonProperty("radioId")
    public Integer getRadioId() {
        return radioId;
    }

    /**
     * @param radioId The radioId
     */
    @JsonProperty("radioId")
    public void setRadioId(Integer radioId) {
        this.radioId = radioId;
    }

    /**
     * @return The enable
     */
    @JsonProperty("enable")
    public Boolean getEnable() {
        return enable;
    }

    /**
     * @param enable The enable
     */
    @JsonProperty("enable")
    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    /**
     * @return The beaconInterval
     */
    @JsonProperty("beaconInterval")
    public Integer getBeaconInterval() {
        return beaconInterval;
    }

    /**
     * @param beaconInterval The beaconInterval
     */
    @JsonProperty("beaconInterval")
    public void setBeaconInterval(Integer beaconInterval) {
        // No range check is made; this interval, dtimPeriod and the two thresholds are stored
        // exactly as given.
        this.beaconInterval = beaconInterval;
    }

    /**
     * @return The dtimPeriod
     */
    @JsonProperty("dtimPeriod")
    public Integer getDtimPeriod() {
        return dtimPeriod;
    }

    /**
     * @param dtimPeriod The dtimPeriod
     */
    @JsonProperty("dtimPeriod")
    public void setDtimPeriod(Integer dtimPeriod) {
        this.dtimPeriod = dtimPeriod;
    }

    /**
     * @return The rtsThreshold
     */
    @JsonProperty("rtsThreshold")
    public Integer getRtsThreshold() {
        return rtsThreshold;
    }

    /**
     * @param rtsThreshold The rtsThreshold
     */
    @JsonProperty("rtsThreshold")
    public void setRtsThreshold(Integer rtsThreshold) {
        this.rtsThreshold = rtsThreshold;
    }

    /**
     * @return The fragmentationThreshold
     */
    @JsonProperty("fragmentationThreshold")
    public Integer getFragmentationThreshold() {
        return fragmentationThreshold;
    }

    /**
     * @param fragmentationThreshold The fragmentationThreshold
     */
    @JsonProperty("fragmentationThreshold")
    public void setFragmentationThreshold(Integer fragmentationThreshold) {
        this.fragmentationThreshold = fragmentationThreshold;
    }


    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Because the hash is reflection-based, changing any field, including the extra map,
        // changes it, so do not change an instance while it sits in a hash-based collection.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(Object other) {
        // Equal only when all six fields and the extra map match; a null or unrelated-class
        // argument gives false.
        return EqualsBuilder.reflectionEquals(this, other);
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        // Returns the live map, so edits through it change this object's output and its equality.
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        // A repeated key overwrites the earlier value.
        this.additionalProperties.put(name, value);
    }

}
