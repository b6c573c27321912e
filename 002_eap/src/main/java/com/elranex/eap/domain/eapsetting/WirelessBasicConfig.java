/*
 * Binds a small JSON object of seven keys to typed fields, with Jackson calling the getters and
 * setters. Keys it does not declare are kept in a side map and written back as top-level keys, so
 * they survive a round trip. Null fields are left out of the output. equals, hashCode and toString
 * compare or print every field by reflection, the side map included.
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
    "txPower",
    "channelLimit"
})
public class WirelessBasicConfig {

    // All fields are boxed, so a key that is absent stays null and is told apart from 0 or false.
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
    // The getter and setter carry no @JsonProperty, but the field's annotation and the standard
    // bean names both give "channelLimit", so Jackson still reads and writes that key.
    @JsonProperty("channelLimit")
    private Boolean channelLimit;
    // Starts empty rather than null. @JsonIgnore stops the map itself from being written as a key
    // of its own.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     * 
     * @return
     *     The radioId
     */
    @JsonProperty("radioId")
    public Integer getRadioId() {
        return radioId;
    }

    /**
     * 
     * @param radioId
     *     The radioId
     */
    @JsonProperty("radioId")
    public void setRadioId(Integer radioId) {
        this.radioId = radioId;
    }

    /**
     * 
     * @return
     *     The radioEnable
     */
    @JsonProperty("radioEnable")
    public Boolean getRadioEnable() {
        return radioEnable;
    }

    /**
     * 
     * @param radioEnable
     *     The radioEnable
     */
    @JsonProperty("radioEnable")
    public void setRadioEnable(Boolean radioEnable) {
        this.radioEnable = radioEnable;
    }

    /**
     * 
     * @return
     *     The wirelessMode
     */
    @JsonProperty("wirelessMode")
    public Integer getWirelessMode() {
        return wirelessMode;
    }

    /**
     * 
     * @param wirelessMode
     *     The wirelessMode
     */
    @JsonProperty("wirelessMode")
    public void setWirelessMode(Integer wirelessMode) {
        this.wirelessMode = wirelessMode;
    }

    /**
     * 
     * @return
     *     The chanWidth
     */
    @JsonProperty("chanWidth")
    public Integer getChanWidth() {
        return chanWidth;
    }

    /**
     * 
     * @param chanWidth
     *     The chanWidth
     */
    @JsonProperty("chanWidth")
    public void setChanWidth(Integer chanWidth) {
        this.chanWidth = chanWidth;
    }

    /**
     * 
     * @return
     *     The channel
     */
    @JsonProperty("channel")
    public Integer getChannel() {
        return channel;
    }

    /**
     * 
     * @param channel
     *     The channel
     */
    @JsonProperty("channel")
    public void setChannel(Integer channel) {
        this.channel = channel;
    }

    /**
     * 
     * @return
     *     The txPower
     */
    @JsonProperty("txPower")
    public Integer getTxPower() {
        return txPower;
    }

    /**
     * 
     * @param txPower
     *     The txPower
     */
    @JsonProperty("txPower")
    public void setTxPower(Integer txPower) {
        this.txPower = txPower;
    }

    /**
     * 
     * @return
     *     The channelLimit
     */
    public Boolean getChannelLimit() {
        return channelLimit;
    }

    /**
     * 
     * @param channelLimit
     *     The channelLimit
     */
    public void setChannelLimit(Boolean channelLimit) {
        this.channelLimit = channelLimit;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Reflects over the same fields that equals compares, the side map included. Changing a
        // field after the object is used as a hash key changes its hash.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(Object other) {
        // Returns false for a null argument. 0 and null count as different, and any extra key in
        // the side map makes two configs unequal.
        return EqualsBuilder.reflectionEquals(this, other);
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        // Returns the live map, so changes a caller makes through it show up in the output and in
        // equals.
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        // Filled by Jackson for each unknown key. When a name repeats, the last value wins.
        this.additionalProperties.put(name, value);
    }

}
