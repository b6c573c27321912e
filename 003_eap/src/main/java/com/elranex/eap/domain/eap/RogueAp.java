/*
 * Records one access point seen at a site that the managed APs report, stored as a document in the
 * rogueAp collection. It keeps the AP's MAC, SSID, channel, band, security, signal, beacon and
 * last-seen values, plus whether it is marked trusted. There is only data and accessors, no logic,
 * and Jackson skips unknown properties when reading it.
 */
package com.elranex.eap.domain.eap;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * An access point seen by the managed APs that does not belong to the controller.
 * Stored in the "rogueAp" collection.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Document(collection = "rogueAp")
public class RogueAp {
    private String mac;
    /**
     * A primitive boolean with setter setTrusted and getter isTrusted, so a document that lacks it
     * reads as not trusted.
     */
    private boolean isTrusted;
    private String site;
    /**
     * lastSeen is a primitive long here, 0 when absent, unlike the boxed Long lastSeen of
     * ClientHistory, which can be null.
     */
    private long lastSeen;
    /**
     * beacon, signal, channel and band are boxed Integers, so an unknown value stays null;
     * unboxing a null one into an int throws NullPointerException.
     */
    private Integer beacon;
    private Integer signal;
    private String ssid;
    private Integer channel;
    @Id
    private String id;
    private Integer band;
    private String security;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public boolean isTrusted() {
        return isTrusted;
    }

    public void setTrusted(boolean isTrusted) {
        this.isTrusted = isTrusted;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public Integer getBeacon() {
        return beacon;
    }

    public void setBeacon(Integer beacon) {
        this.beacon = beacon;
    }

    public Integer getSignal() {
        return signal;
    }

    public void setSignal(Integer signal) {
        this.signal = signal;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public Integer getChannel() {
        return channel;
    }

    public void setChannel(Integer channel) {
        this.channel = channel;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getBand() {
        return band;
    }

    public void setBand(Integer band) {
        this.band = band;
    }

    public String getSecurity() {
        return security;
    }

    public void setSecurity(String security) {
        this.security = security;
    }
}
