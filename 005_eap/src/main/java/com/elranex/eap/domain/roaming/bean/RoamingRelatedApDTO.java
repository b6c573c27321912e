package com.elranex.eap.domain.roaming.bean;

import com.elranex.eap.domain.eapsetting.CommonCloneable;

/**
 * One AP related to a center AP or to a probing client, as held in the roaming caches: the AP's
 * MAC (null until known), the BSSID it was seen on, its channel, and when it was last seen
 * (seconds).
 */
public class RoamingRelatedApDTO extends CommonCloneable {
    private String mac;
    private String bssid;
    private Integer channel;
    private Long recvTime;

    /**
     * Leaves every field null, recvTime included. All fields are immutable types, so a
     * field-by-field copy shares no mutable state.
     */
    public RoamingRelatedApDTO() {
    }

    /**
     * An AP seen now (receive time in seconds).
     */
    public RoamingRelatedApDTO(String mac, String bssid, int channel) {
        this.mac = mac;
        this.bssid = bssid;
        this.channel = channel;
        // Whole seconds, truncated: 12,999 ms gives 12.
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
}
