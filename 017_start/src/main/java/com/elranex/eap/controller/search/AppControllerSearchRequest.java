package com.elranex.eap.controller.search;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Search request of a mobile app (request_type 2): the protocol versions it offers. Other JSON
 * keys, and values the receiver adds such as the "sender" address, are kept in the additional
 * properties.
 */
@JsonInclude(Include.NON_NULL)
public class AppControllerSearchRequest {

    /**
     * Starts as an empty list, so a request without "params" reads as empty rather than null.
     */
    @JsonProperty("params")
    private List<AppControllerSearchRequestParam> params = new ArrayList<AppControllerSearchRequestParam>();
    /**
     * JsonIgnore keeps the map from being written as its own property. Its entries are written as
     * top-level keys through the any-getter.
     */
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    @JsonProperty("params")
    public List<AppControllerSearchRequestParam> getParams() {
        return params;
    }

    @JsonProperty("params")
    public void setParams(List<AppControllerSearchRequestParam> params) {
        this.params = params;
    }

    /**
     * This returns the live map, so entries a caller adds, such as "sender", are written with the
     * request.
     */
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    /**
     * Every JSON key with no field of its own lands here, and a repeated key keeps only its last
     * value.
     */
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
