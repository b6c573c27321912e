/*
 * Maps a device's capability data to and from JSON with Jackson: three support flags, a region
 * value and two pairs of minimum and maximum power values. The @JsonProperty annotations sit on
 * the fields and give the underscored wire names support_5g, support_11ac and support_lag, which
 * Jackson joins to the camel-case getters and setters. Null fields are omitted on output and
 * unknown keys are kept in additionalProperties and written back. equals, hashCode and toString
 * use reflection over all fields.
 */
package com.elranex.eap.domain.eapstats;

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

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "support_5g",
    "support_11ac",
    "support_lag",
    "customizeRegion",
    "minPower2G",
    "maxPower2G",
    "minPower5G",
    "maxPower5G"
})
public class DeviceMisc {

    // The wire name differs from the field name. If either name changes so they no longer match,
    // incoming JSON for this key is no longer bound to the field and is captured by the any-setter
    // instead.
    @JsonProperty("support_5g")
    private Boolean support5g;
    @JsonProperty("support_11ac")
    private Boolean support11ac;
    @JsonProperty("support_lag")
    private Boolean supportLag;
    @JsonProperty("customizeRegion")
    private Integer customizeRegion;
    // Each bound stays null when the JSON lacks its key, and nothing here relates a minimum to its
    // maximum, so callers must check both for null before comparing them.
    @JsonProperty("minPower2G")
    private Integer minPower2G;
    @JsonProperty("maxPower2G")
    private Integer maxPower2G;
    @JsonProperty("minPower5G")
    private Integer minPower5G;
    @JsonProperty("maxPower5G")
    private Integer maxPower5G;
    // Initialized to an empty HashMap and returned by reference, so edits made through the getter
    // reach this object.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     * 
     * @return
     *     The support5g
     */
    public Boolean getSupport5g() {
        return support5g;
    }

    /**
     * 
     * @param support5g
     *     The support_5g
     */
    public void setSupport5g(Boolean support5g) {
        this.support5g = support5g;
    }

    /**
     * 
     * @return
     *     The support11ac
     */
    public Boolean getSupport11ac() {
        return support11ac;
    }

    /**
     * 
     * @param support11ac
     *     The support_11ac
     */
    public void setSupport11ac(Boolean support11ac) {
        this.support11ac = support11ac;
    }

    /**
     * 
     * @return
     *     The supportLag
     */
    public Boolean getSupportLag() {
        return supportLag;
    }

    /**
     * 
     * @param supportLag
     *     The support_lag
     */
    public void setSupportLag(Boolean supportLag) {
        this.supportLag = supportLag;
    }

    /**
     * 
     * @return
     *     The customizeRegion
     */
    public Integer getCustomizeRegion() {
        return customizeRegion;
    }

    public Integer getMinPower2G() {
        return minPower2G;
    }

    public void setMinPower2G(Integer minPower2G) {
        this.minPower2G = minPower2G;
    }

    public Integer getMaxPower2G() {
        return maxPower2G;
    }

    public void setMaxPower2G(Integer maxPower2G) {
        this.maxPower2G = maxPower2G;
    }

    public Integer getMinPower5G() {
        return minPower5G;
    }

    public void setMinPower5G(Integer minPower5G) {
        this.minPower5G = minPower5G;
    }

    public Integer getMaxPower5G() {
        return maxPower5G;
    }

    public void setMaxPower5G(Integer maxPower5G) {
        this.maxPower5G = maxPower5G;
    }

    /**
     * 
     * @param customizeRegion
     *     The customizeRegion
     */
    public void setCustomizeRegion(Integer customizeRegion) {
        this.customizeRegion = customizeRegion;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(Object other) {
        // reflectionEquals also compares the additionalProperties map, so two devices with
        // identical known fields but different extra keys are not equal.
        return EqualsBuilder.reflectionEquals(this, other);
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        // Jackson calls this once for each unknown key, and a duplicate key overwrites the earlier
        // value.
        this.additionalProperties.put(name, value);
    }

}
