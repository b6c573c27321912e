/*
 * Holds a device's capability and radio-limit fields as Jackson binds them from and to JSON. Each
 * declared key maps to one field, and every key with no matching property is collected into
 * additionalProperties by the any-setter and written back out at top level by the any-getter.
 * Getters and setters only read and write the fields, with no checks or conversion. toString,
 * hashCode and equals use Commons Lang reflection, so they cover every instance field,
 * additionalProperties included.
 */
package com.elranex.eap.domain.eapstats;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * NON_NULL drops null fields when writing, so a key never received from the input is not written
 * out as null; JsonPropertyOrder fixes the order of the listed keys in the output.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "support_5g",
    "support_11ac",
    "support_lag",
    "supportMesh",
    "customizeRegion",
    "minPower2G",
    "maxPower2G",
    "minPower5G",
    "maxPower5G",
    "lanPortsNum",
    "lanVlanPorts",
    "lanPoePorts",
    "support_channelLimit",
    "channelLimit_mode",
    "supportDfs",
    "supportRoaming"
})
public class DeviceMisc {

    // Several JSON keys use underscores (support_5g, support_11ac, support_lag,
    // support_channelLimit, channelLimit_mode) while the Java names do not; the annotation on the
    // field renames the whole property, so the plain getters and setters below work under these
    // keys too.
    @JsonProperty("support_5g")
    private Boolean support5g;
    @JsonProperty("support_11ac")
    private Boolean support11ac;
    @JsonProperty("support_lag")
    private Boolean supportLag;
    // supportMesh, customizeRegion, supportDfs and supportRoaming are Integers, not Booleans like
    // the other support flags, so callers compare them as numbers; any numeric field is null when
    // its key was absent.
    @JsonProperty("supportMesh")
    private Integer supportMesh;
    @JsonProperty("customizeRegion")
    private Integer customizeRegion;
    @JsonProperty("minPower2G")
    private Integer minPower2G;
    @JsonProperty("maxPower2G")
    private Integer maxPower2G;
    @JsonProperty("minPower5G")
    private Integer minPower5G;
    @JsonProperty("maxPower5G")
    private Integer maxPower5G;
    @JsonProperty("support_channelLimit")
    private Boolean supportChannelLimit;
    @JsonProperty("channelLimit_mode")
    private Integer channelLimitMode;
    @JsonProperty("supportDfs")
    private Integer supportDfs;
    @JsonProperty("lanPortsNum")
    private Integer lanPortsNum;
    // The port lists are kept as the exact List instances passed to the setters or built by
    // Jackson, so changing a returned list changes this object.
    @JsonProperty("lanVlanPorts")
    private List<String> lanVlanPorts;
    @JsonProperty("lanPoePorts")
    private List<String> lanPoePorts;
    @JsonProperty("supportRoaming")
    private Integer supportRoaming;
    // Catch-all for JSON keys that match no declared property; JsonIgnore keeps the map itself
    // from being written as a key of its own. It is created empty, so the any-setter never finds
    // it null.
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
     *     The supportMesh
     */
    public Integer getSupportMesh() {
        return supportMesh;
    }

    /**
     *
     * @param supportMesh
     *     The supportMesh
     */
    public void setSupportMesh(Integer supportMesh) {
        this.supportMesh = supportMesh;
    }

    /**
     *
     * @return
     *     The customizeRegion
     */
    public Integer getCustomizeRegion() {
        return customizeRegion;
    }

    /**
     *
     * @return
     *     The minPower2G
     */
    public Integer getMinPower2G() {
        return minPower2G;
    }

    /**
     *
     * @param minPower2G
     *     The minPower2G
     */
    public void setMinPower2G(Integer minPower2G) {
        this.minPower2G = minPower2G;
    }

    /**
     *
     * @return
     *     The maxPower2G
     */
    public Integer getMaxPower2G() {
        return maxPower2G;
    }

    /**
     *
     * @param maxPower2G
     *     The maxPower2G
     */
    public void setMaxPower2G(Integer maxPower2G) {
        this.maxPower2G = maxPower2G;
    }

    /**
     *
     * @return
     *     The minPower5G
     */
    public Integer getMinPower5G() {
        return minPower5G;
    }

    /**
     *
     * @param minPower5G
     *     The minPower5G
     */
    public void setMinPower5G(Integer minPower5G) {
        this.minPower5G = minPower5G;
    }

    /**
     *
     * @return
     *     The maxPower5G
     */
    public Integer getMaxPower5G() {
        return maxPower5G;
    }

    /**
     *
     * @param maxPower5G
     *     The maxPower5G
     */
    public void setMaxPower5G(Integer maxPower5G) {
        this.maxPower5G = maxPower5G;
    }

    public Boolean getSupportChannelLimit() {
        return supportChannelLimit;
    }

    public void setSupportChannelLimit(Boolean supportChannelLimit) {
        this.supportChannelLimit = supportChannelLimit;
    }

    public Integer getChannelLimitMode() {
        return channelLimitMode;
    }

    public void setChannelLimitMode(Integer channelLimitMode) {
        this.channelLimitMode = channelLimitMode;
    }

    public Integer getSupportDfs() { return supportDfs; }

    public void setSupportDfs(Integer supportDfs) { this.supportDfs = supportDfs; }

    public Integer getLanPortsNum() {
        return lanPortsNum;
    }

    public void setLanPortsNum(Integer lanPortsNum) {
        this.lanPortsNum = lanPortsNum;
    }

    public List<String> getLanVlanPorts() {
        return lanVlanPorts;
    }

    public void setLanVlanPorts(List<String> lanVlanPorts) {
        this.lanVlanPorts = lanVlanPorts;
    }

    public List<String> getLanPoePorts() {
        return lanPoePorts;
    }

    public void setLanPoePorts(List<String> lanPoePorts) {
        this.lanPoePorts = lanPoePorts;
    }

    public void setCustomizeRegion(Integer customizeRegion) {
        this.customizeRegion = customizeRegion;
    }

    public Integer getSupportRoaming() {
        return supportRoaming;
    }

    public void setSupportRoaming(Integer supportRoaming) {
        this.supportRoaming = supportRoaming;
    }

    @Override
    public String toString() {
        // The output lists every field by reflection, additionalProperties included.
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Walks the same fields as equals, so two objects built from the same JSON hash alike.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(Object other) {
        // False for null or an unrelated class; otherwise every field is compared, so two devices
        // differing only in one unknown extra key are not equal.
        return EqualsBuilder.reflectionEquals(this, other);
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        // Returns the live map, not a copy: entries a caller adds here are written as extra
        // top-level keys and change equality.
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        // Jackson calls this once per unrecognised key; a repeated key replaces the earlier value,
        // since put overwrites.
        this.additionalProperties.put(name, value);
    }

}
