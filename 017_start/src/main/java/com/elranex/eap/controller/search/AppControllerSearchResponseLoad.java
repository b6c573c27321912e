/*
 * A Jackson bean that serializes to a JSON object with the eight keys named in its annotations.
 * Every field is a boxed type and the class uses NON_NULL, so any field left unset is left out of
 * the JSON rather than written as null or zero.
 */
package com.elranex.eap.controller.search;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * What a controller tells an app about itself: id, address and https port on the app's subnet,
 * type (0 local, 1 cloud), name, version, model and whether it is configured.
 */
@JsonInclude(Include.NON_NULL)
public class AppControllerSearchResponseLoad {

    @JsonProperty("id")
    private String id;
    @JsonProperty("ip")
    private String ip;
    /**
     * The JSON key is https_port, not the Java name, on the field, getter and setter alike.
     */
    @JsonProperty("https_port")
    private Integer httpsPort;
    @JsonProperty("type")
    private Integer type;
    @JsonProperty("name")
    private String name;
    /**
     * A string here, unlike the Integer version of the search request and response objects.
     */
    @JsonProperty("version")
    private String version;
    @JsonProperty("model")
    private String model;
    /**
     * A Boolean so that, when not set, the key is omitted rather than sent as false.
     */
    @JsonProperty("configured")
    private Boolean configured;

    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("id")
    public void setId(String id) {
        this.id = id;
    }

    @JsonProperty("ip")
    public String getIp() {
        return ip;
    }

    @JsonProperty("ip")
    public void setIp(String ip) {
        this.ip = ip;
    }

    @JsonProperty("https_port")
    public Integer getHttpsPort() {
        return httpsPort;
    }

    @JsonProperty("https_port")
    public void setHttpsPort(Integer httpsPort) {
        this.httpsPort = httpsPort;
    }

    @JsonProperty("type")
    public Integer getType() {
        return type;
    }

    @JsonProperty("type")
    public void setType(Integer type) {
        this.type = type;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("version")
    public String getVersion() {
        return version;
    }

    @JsonProperty("version")
    public void setVersion(String version) {
        this.version = version;
    }

    @JsonProperty("model")
    public String getModel() {
        return model;
    }

    @JsonProperty("model")
    public void setModel(String model) {
        this.model = model;
    }

    @JsonProperty("configured")
    public Boolean getConfigured() {
        return configured;
    }

    @JsonProperty("configured")
    public void setConfigured(Boolean configured) {
        this.configured = configured;
    }

    @Override
    public String toString() {
        // Lists every field by reflection, nulls included, though the JSON leaves them out.
        return ToStringBuilder.reflectionToString(this);
    }
}
