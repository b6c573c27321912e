/*
 * Binds one isolated AP entry from a mesh report to JSON: its identity (mac, controller id,
 * model), a factory flag and radio readings. Every field is a String or boxed, so absent keys stay
 * null and are dropped on output.
 */
package com.elranex.eap.domain.mesh.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class IsolatedAP {
    private String mac;
    /**
     * Null when the entry names no controller. Nothing here compares it with any other id.
     */
    private String controllerId;
    /**
     * Three-state: null when the report leaves it out, so compare it with Boolean.TRUE instead of
     * unboxing.
     */
    private Boolean factory;
    private String model;
    private String modelVersion;
    /**
     * Channel, rssi and snr are stored as sent, with no range check.
     */
    private Integer channel;
    private Integer rssi;
    private Integer snr;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getControllerId() {
        return controllerId;
    }

    public void setControllerId(String controllerId) {
        this.controllerId = controllerId;
    }

    public Boolean getFactory() {
        return factory;
    }

    public void setFactory(Boolean factory) {
        this.factory = factory;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getModelVersion() {
        return modelVersion;
    }

    public void setModelVersion(String modelVersion) {
        this.modelVersion = modelVersion;
    }

    public Integer getChannel() {
        return channel;
    }

    public void setChannel(Integer channel) {
        this.channel = channel;
    }

    public Integer getRssi() {
        return rssi;
    }

    public void setRssi(Integer rssi) {
        this.rssi = rssi;
    }

    public Integer getSnr() {
        return snr;
    }

    public void setSnr(Integer snr) {
        this.snr = snr;
    }
}
