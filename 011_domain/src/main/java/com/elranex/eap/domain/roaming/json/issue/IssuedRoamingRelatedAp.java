package com.elranex.eap.domain.roaming.json.issue;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.elranex.eap.domain.eapsetting.CommonCloneable;

/**
 * One neighbor in an issued AP neighbor list: its BSSID, channel and mesh hop count. Null
 * values are omitted on output.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"bssid", "channel", "hop"})
public class IssuedRoamingRelatedAp extends CommonCloneable {

    private String bssid;
    // Integer rather than int, so an unset channel or hop stays null and is left out of the JSON
    // instead of being written as 0.
    private Integer channel;
    private Integer hop;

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

    public Integer getHop() {
        return hop;
    }

    public void setHop(Integer hop) {
        this.hop = hop;
    }
}
