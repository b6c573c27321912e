/*
 * Maps a LAN addressing configuration to and from JSON: an Integer connType, address, mask and
 * gateway strings, a fallback set and two DNS strings. Declared keys are written in the listed
 * order with nulls skipped. Keys the class does not declare are captured in additionalProperties
 * and written back after them, so a read-write round trip keeps them. equals, hashCode and
 * toString work by reflection over every field, the map included.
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
 * With only connType and ipAddr set, the output holds just those two keys, followed by any
 * captured extra keys.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "connType",
        "ipAddr",
        "netMask",
        "gateway",
        "useFallBack",
        "fallBackIp",
        "fallBackMask",
        "fallbackGateway",
        "preferredDNS",
        "alternateDNS"
})
public class LanSetting {
    // Stored as given; nothing in this class ties its value to whether the ipAddr or fallback
    // fields are filled.
    @JsonProperty("connType")
    private Integer connType;
    // Addresses and masks are kept as raw strings, and no parsing or format check happens here, so
    // any text passes through unchanged.
    @JsonProperty("ipAddr")
    private String ipAddr;
    @JsonProperty("netMask")
    private String netMask;
    @JsonProperty("gateway")
    private String gateway;
    // Boolean wrapper, so a missing key stays null rather than becoming false, while an explicit
    // false is still written out.
    @JsonProperty("useFallBack")
    private Boolean useFallBack;
    @JsonProperty("fallBackIp")
    private String fallBackIp;
    @JsonProperty("fallBackMask")
    private String fallBackMask;
    // The JSON key is fallbackGateway with a lower-case b, unlike fallBackIp and fallBackMask.
    // Incoming JSON must use exactly this spelling, or the value lands in additionalProperties
    // instead.
    @JsonProperty("fallbackGateway")
    private String fallbackGateway;
    @JsonProperty("preferredDNS")
    private String preferredDNS;
    @JsonProperty("alternateDNS")
    private String alternateDNS;
    // JsonIgnore keeps the map from being written under its own name. No method replaces it, so it
    // is never null.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();
    /**
     *
     * @return
     *     The connType
     */
    @JsonProperty("connType")
    public Integer getConnType() {
        // Null when the key was absent, and unboxing into an int without a check throws
        // NullPointerException.
        return connType;
    }

    /**
     *
     * @param connType
     *     The connType
     */
    @JsonProperty("connType")
    public void setConnType(Integer connType) {
        this.connType = connType;
    }

    /**
     *
     * @return
     *     The ipAddr
     */
    @JsonProperty("ipAddr")
    public String getIpAddr() {
        return ipAddr;
    }

    /**
     *
     * @param ipAddr
     *     The ipAddr
     */
    @JsonProperty("ipAddr")
    public void setIpAddr(String ipAddr) {
        this.ipAddr = ipAddr;
    }

    /**
     *
     * @return
     *     The netMask
     */
    @JsonProperty("netMask")
    public String getNetMask() {
        return netMask;
    }

    /**
     *
     * @param netMask
     *     The netMask
     */
    @JsonProperty("netMask")
    public void setNetMask(String netMask) {
        this.netMask = netMask;
    }

    /**
     *
     * @return
     *     The gateway
     */
    @JsonProperty("gateway")
    public String getGateway() {
        return gateway;
    }

    /**
     *
     * @param gateway
     *     The gateway
     */
    @JsonProperty("gateway")
    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    /**
     *
     * @return
     *     The useFallBack
     */
    @JsonProperty("useFallBack")
    public Boolean getUseFallBack() {
        return useFallBack;
    }

    /**
     *
     * @param useFallBack
     *     The useFallBack
     */
    @JsonProperty("useFallBack")
    public void setUseFallBack(Boolean useFallBack) {
        this.useFallBack = useFallBack;
    }

    /**
     *
     * @return
     *     The fallBackIp
     */
    @JsonProperty("fallBackIp")
    public String getFallBackIp() {
        return fallBackIp;
    }

    /**
     *
     * @param fallBackIp
     *     The fallBackIp
     */
    @JsonProperty("fallBackIp")
    public void setFallBackIp(String fallBackIp) {
        this.fallBackIp = fallBackIp;
    }

    /**
     *
     * @return
     *     The fallBackMask
     */
    @JsonProperty("fallBackMask")
    public String getFallBackMask() {
        return fallBackMask;
    }

    /**
     *
     * @param fallBackMask
     *     The fallBackMask
     */
    @JsonProperty("fallBackMask")
    public void setFallBackMask(String fallBackMask) {
        this.fallBackMask = fallBackMask;
    }

    /**
     *
     * @return
     *     The fallbackGateway
     */
    @JsonProperty("fallbackGateway")
    public String getFallbackGateway() {
        return fallbackGateway;
    }

    /**
     *
     * @param fallbackGateway
     *     The fallbackGateway
     */
    @JsonProperty("fallbackGateway")
    public void setFallbackGateway(String fallbackGateway) {
        this.fallbackGateway = fallbackGateway;
    }

    /**
     *
     * @return
     *     The preferredDNS
     */
    @JsonProperty("preferredDNS")
    public String getPreferredDNS() {
        return preferredDNS;
    }

    /**
     *
     * @param preferredDNS
     *     The preferredDNS
     */
    @JsonProperty("preferredDNS")
    public void setPreferredDNS(String preferredDNS) {
        this.preferredDNS = preferredDNS;
    }

    /**
     *
     * @return
     *     The alternateDNS
     */
    @JsonProperty("alternateDNS")
    public String getAlternateDNS() {
        return alternateDNS;
    }

    /**
     *
     * @param alternateDNS
     *     The alternateDNS
     */
    @JsonProperty("alternateDNS")
    public void setAlternateDNS(String alternateDNS) {
        this.alternateDNS = alternateDNS;
    }

    @Override
    public String toString() {
        // Prints every field by reflection, including the map, so captured unknown keys are
        // visible in the output.
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Covers all fields and the map, so the hash shifts after any setter or
        // setAdditionalProperty call. Avoid changing an instance while it sits in a hash-based
        // collection.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(Object other) {
        // Equal only when every field and the map match, so two parses differing just in an
        // unknown key are not equal.
        return EqualsBuilder.reflectionEquals(this, other);
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        // Returns the live map, not a copy. Jackson writes each entry as a top-level key after the
        // declared properties.
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        // Receives each JSON key with no declared property; a repeated key keeps only its last
        // value.
        this.additionalProperties.put(name, value);
    }

}
