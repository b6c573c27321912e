/*
 * Holds one client entry that Jackson maps from an AP's report and back to JSON. The getters and
 * setters only copy fields. Null fields are left out of the output, and unknown keys in the input
 * are skipped.
 */
package com.elranex.eap.domain.eapstats;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One client as an AP reports it.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientStats {
    /**
     * Boxed, so a missing value stays null and is omitted on output instead of turning into 0. The
     * snr, radioId and rssi fields work the same way.
     */
    private Integer ccq;
    /**
     * Primitive, unlike the Integer fields. A report without this key leaves 0, and the value is
     * always written out because NON_NULL only drops nulls. The up field below behaves the same
     * way.
     */
    private long down;
    private long up;
    /**
     * Kept as the reported text, and nothing here parses it. The same goes for rate and duration.
     */
    private String activeTime;
    private String mac;
    private String rate;
    private Integer snr;
    private String ssid;
    private Integer radioId;
    private String deviceName;
    private String ip;
    private String duration;
    private Integer rssi;

    public Integer getCcq() {
        return ccq;
    }

    public void setCcq(Integer ccq) {
        this.ccq = ccq;
    }

    public long getDown() {
        return down;
    }

    public void setDown(long down) {
        this.down = down;
    }

    public long getUp() {
        return up;
    }

    public void setUp(long up) {
        this.up = up;
    }

    public String getActiveTime() {
        return activeTime;
    }

    public void setActiveTime(String activeTime) {
        this.activeTime = activeTime;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getRate() {
        return rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public Integer getSnr() {
        return snr;
    }

    public void setSnr(Integer snr) {
        this.snr = snr;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public Integer getRadioId() {
        return radioId;
    }

    public void setRadioId(Integer radioId) {
        this.radioId = radioId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public Integer getRssi() {
        return rssi;
    }

    public void setRssi(Integer rssi) {
        this.rssi = rssi;
    }
}
