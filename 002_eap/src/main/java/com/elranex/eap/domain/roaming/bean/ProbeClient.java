package com.elranex.eap.domain.roaming.bean;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashMap;
import java.util.Map;

/**
 * A client that an AP reports as probing: its MAC, the SSID it probed, and the BSSID and
 * channel it was heard on. Unknown JSON keys are kept.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProbeClient {
    private String mac;
    private String ssid;
    private String bssid;
    private Integer channel;
    /**
     * JsonIgnore keeps the map from being written as a field named additionalProperties; its
     * entries go out through the any-getter, flattened beside mac, ssid, bssid and channel.
     */
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<>();

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public Integer getChannel() {
        return channel;
    }

    public void setChannel(Integer channel) {
        this.channel = channel;
    }

    /**
     * Returns the live map, so what a caller puts in it is written on the next serialization.
     */
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperties(String name, Object value) {
        // Jackson calls this for every key without its own setter, so an unknown key is kept, not
        // an error; a repeated key keeps its last value.
        this.additionalProperties.put(name, value);
    }
}
