package com.elranex.eap.domain.roaming.bean;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.elranex.eap.domain.eapsetting.CommonCloneable;

import java.util.HashMap;
import java.util.Map;

/**
 * One neighbor AP in an ApNeighborList (as reported by an AP: BSSID and channel) or in a
 * roaming client's AP list. The AP's MAC and the time it was seen (seconds) are kept by the
 * controller and are not part of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RoamingRelatedAp extends CommonCloneable {
    @JsonIgnore
    private String mac;
    /**
     * With NON_NULL, a null bssid, channel or hop is left out of the JSON rather than written as
     * null.
     */
    private String bssid;
    private Integer channel;
    @JsonIgnore
    private Long recvTime;
    /**
     * Filled by the any-setter with JSON fields this class does not name, and written back out by
     * the any-getter, so those fields survive a read-and-write.
     */
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<>();

    public RoamingRelatedAp() {
    }

    /**
     * An AP seen now (receive time in seconds).
     */
    public RoamingRelatedAp(String mac, String bssid, int channel) {
        this.mac = mac;
        this.bssid = bssid;
        this.channel = channel;
        // Whole seconds, truncated: 12,999 ms gives 12.
        this.recvTime = System.currentTimeMillis() / 1000;
    }

    /**
     * The AP mac that heard the probing client now, on the client's BSSID and channel.
     */
    public RoamingRelatedAp(String mac, ProbeClient probeClient) {
        this.mac = mac;
        this.bssid = probeClient.getBssid();
        this.channel = probeClient.getChannel();
        this.recvTime = System.currentTimeMillis() / 1000;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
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

    public Long getRecvTime() {
        return recvTime;
    }

    public void setRecvTime(Long recvTime) {
        this.recvTime = recvTime;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperties(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    /**
     * The copy gets its own map of additional properties.
     */
    @Override
    public Object clone() {
        // The map is copied so that puts on the clone do not reach the original. The values inside
        // the map are still shared.
        RoamingRelatedAp clone = (RoamingRelatedAp) super.clone();
        clone.additionalProperties = new HashMap<>(this.additionalProperties);
        return clone;
    }

    /**
     * Mesh hops of this neighbor from its wired root, filled in when its neighbor list is sent
     * to an AP.
     */
    private Integer hop;

    public Integer getHop() {
        return hop;
    }

    public void setHop(Integer hop) {
        this.hop = hop;
    }
}
