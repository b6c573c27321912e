/*
 * Maps one radio's basic wireless settings to and from JSON with Jackson, carrying every value as
 * a nullable Integer or Boolean. Null fields are left out when writing, and the remaining keys
 * follow the fixed order in the annotation. Keys that match no declared property are not rejected:
 * the any-setter collects them into additionalProperties and the any-getter writes them back as
 * top-level keys, so unknown fields survive a read and write round trip. equals, hashCode and
 * toString work by reflection over all instance fields, the extra-property map included.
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

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "radioId",
    "radioEnable",
    "wirelessMode",
    "chanWidth",
    "channel",
    "txPower"
})
public class WirelessBasicConfig {

    @JsonProperty("radioId")
    private Integer radioId;
    @JsonProperty("radioEnable")
    private Boolean radioEnable;
    @JsonProperty("wirelessMode")
    private Integer wirelessMode;
    @JsonProperty("chanWidth")
    private Integer chanWidth;
    @JsonProperty("channel")
    private Integer channel;
    @JsonProperty("txPower")
    private Integer txPower;

    // Starts as an empty map and is returned by reference from getAdditionalProperties, so changes
    // a caller makes to the returned map change this object.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    @JsonProperty("radioId")
    public Integer getRadioId() {
        return radioId;
    }

    /**
     *
     * @param radioId
     * The radioId
     */
    @JsonProperty("radioId")
    public void setRadioId(Integer radioId) {
        this.radioId = radioId;
    }

    /**
     *
     * @return
     * The radioEnable
     */
    @JsonProperty("radioEnable")
    public Boolean getRadioEnable() {
        return radioEnable;
    }

    /**
     *
     * @param radioEnable
     * The radioEnable
     */
    @JsonProperty("radioEnable")
    public void setRadioEnable(Boolean radioEnable) {
        this.radioEnable = radioEnable;
    }

    /**
     *
     * @return
     * The wirelessMode
     */
    @JsonProperty("wirelessMode")
    public Integer getWirelessMode() {
        return wirelessMode;
    }

    /**
     *
     * @param wirelessMode
     * The wirelessMode
     */
    @JsonProperty("wirelessMode")
    public void setWirelessMode(Integer wirelessMode) {
        this.wirelessMode = wirelessMode;
    }

    /**
     *
     * @return
     * The chanWidth
     */
    @JsonProperty("chanWidth")
    public Integer getChanWidth() {
        return chanWidth;
    }

    /**
     *
     * @param chanWidth
     * The chanWidth
     */
    @JsonProperty("chanWidth")
    public void setChanWidth(Integer chanWidth) {
        this.chanWidth = chanWidth;
    }

    /**
     *
     * @return
     * The channel
     */
    @JsonProperty("channel")
    public Integer getChannel() {
        return channel;
    }

    /**
     *
     * @param channel
     * The channel
     */
    @JsonProperty("channel")
    public void setChannel(Integer channel) {
        this.channel = channel;
    }

    /**
     *
     * @return
     * The txPower
     */
    @JsonProperty("txPower")
    public Integer getTxPower() {
        return txPower;
    }

    /**
     *
     * @param txPower
     * The txPower
     */
    @JsonProperty("txPower")
    public void setTxPower(Integer txPower) {
        this.txPower = txPower;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so two configs that match field by field, extra
        // properties included, get the same hash. Changing any field after the object is placed in
        // a hash-based collection changes its hash.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(Object other) {
        return EqualsBuilder.reflectionEquals(this, other);
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        // A repeated key replaces the earlier value, so its last occurrence in the input wins.
        this.additionalProperties.put(name, value);
    }

}
