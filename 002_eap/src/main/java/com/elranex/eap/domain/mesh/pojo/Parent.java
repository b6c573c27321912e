/*
 * Binds one candidate parent entry, its mac and its channel, rssi and snr readings, to JSON. The
 * numbers are boxed, so an unreported reading stays null and is left out on output. Null-check a
 * reading before doing arithmetic with it.
 */
package com.elranex.eap.domain.mesh.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Parent {
    private String mac;
    private Integer channel;
    private Integer rssi;
    private Integer snr;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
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
