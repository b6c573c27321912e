/*
 * Holds one scanned AP entry from a report for JSON binding. All fields are boxed or String, so
 * absent keys stay null and are omitted on output.
 */
package com.elranex.eap.domain.eapstats;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One rogue AP as an AP reports it.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RogueApStats {
    /**
     * Boxed so that a missing channel can be told apart from channel 0. The beaconInterval and
     * signal fields behave the same way.
     */
    private Integer channel;
    private String mac;
    /**
     * Kept as the raw integer the AP sends. This class gives it no meaning and no range check.
     */
    private Integer securityMode;
    private String ssid;
    private Integer beaconInterval;
    private Integer signal;

    public Integer getChannel() {
        return channel;
    }

    public void setChannel(Integer channel) {
        this.channel = channel;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public Integer getSecurityMode() {
        return securityMode;
    }

    public void setSecurityMode(Integer securityMode) {
        this.securityMode = securityMode;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public Integer getBeaconInterval() {
        return beaconInterval;
    }

    public void setBeaconInterval(Integer beaconInterval) {
        this.beaconInterval = beaconInterval;
    }

    public Integer getSignal() {
        return signal;
    }

    public void setSignal(Integer signal) {
        this.signal = signal;
    }
}
