/*
 * Models the mesh section exchanged as JSON with an EAP device. Jackson writes its properties in a
 * fixed order and leaves out null ones. It keeps any unknown keys in additionalProperties so they
 * are written back out. Equality, hashing and toString are reflection-based over every field, that
 * map included.
 */
package com.elranex.eap.domain.mesh.pojo;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * eap的mesh信息
 */
@JsonInclude(Include.NON_NULL)
@JsonPropertyOrder({
    "isNewConfig",
    "configMesh",
    "configTargetIP",
    "getCandidateParents",
    "configChildAPList",
    "scanParent"
})
public class Mesh {

    // Primitive int, so it is never null and NON_NULL never omits it; an unset value is written as
    // 0, and the same holds for scanParent.
    @JsonProperty("isNewConfig")
    private int isNewConfig;
    @JsonProperty("configMesh")
    private ConfigMesh configMesh;
    @JsonProperty("configTargetIP")
    private ConfigTargetIP configTargetIP;
    @JsonProperty("getCandidateParents")
    private GetCandidateParents getCandidateParents;
    // NON_ABSENT omits a null list but still writes an empty one as [].
    @JsonProperty("configChildAPList")
    @JsonInclude(Include.NON_ABSENT)
    private List<ConfigChildAP> configChildAPList;
    
    @JsonProperty("scanParent")
    private int scanParent;
    
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    @JsonProperty("isNewConfig")
    public int getIsNewConfig() {
        return isNewConfig;
    }

    @JsonProperty("isNewConfig")
    public void setIsNewConfig(int isNewConfig) {
        this.isNewConfig = isNewConfig;
    }

    @JsonProperty("configMesh")
    public ConfigMesh getConfigMesh() {
        return configMesh;
    }

    @JsonProperty("configMesh")
    public void setConfigMesh(ConfigMesh configMesh) {
        this.configMesh = configMesh;
    }

    @JsonProperty("configTargetIP")
    public ConfigTargetIP getConfigTargetIP() {
        return configTargetIP;
    }

    @JsonProperty("configTargetIP")
    public void setConfigTargetIP(ConfigTargetIP configTargetIP) {
        this.configTargetIP = configTargetIP;
    }

    @JsonProperty("getCandidateParents")
    public GetCandidateParents getGetCandidateParents() {
        return getCandidateParents;
    }

    @JsonProperty("getCandidateParents")
    public void setGetCandidateParents(GetCandidateParents getCandidateParents) {
        this.getCandidateParents = getCandidateParents;
    }

    @JsonProperty("configChildAPList")
    public List<ConfigChildAP> getConfigChildAPList() {
        return configChildAPList;
    }

    @JsonProperty("configChildAPList")
    public void setConfigChildAPList(List<ConfigChildAP> configChildAPList) {
        this.configChildAPList = configChildAPList;
    }

    // Has no @JsonProperty of its own, so Jackson joins it to the annotated scanParent field by
    // the shared property name.
    public int getScanParent() {
        return scanParent;
    }

    public void setScanParent(int scanParent) {
        this.scanParent = scanParent;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    // The hash covers all non-transient fields, so changing any of them, or adding an extra
    // property, after the object is placed in a hash-based collection changes its hash.
    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    // Two objects are equal only when every non-transient field matches, extra properties
    // included.
    @Override
    public boolean equals(Object other) {
        return EqualsBuilder.reflectionEquals(this, other);
    }

    // Each entry is written as a top-level JSON property alongside the declared ones.
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // Jackson calls this for every JSON key with no matching property; a repeated name replaces
    // the earlier value.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }
    
}
