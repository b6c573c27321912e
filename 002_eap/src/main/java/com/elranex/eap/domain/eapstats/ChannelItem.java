package com.elranex.eap.domain.eapstats;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChannelItem {
    private String band;
    private List<ChannelDetail> channelList;
    private int radioId;

    public String getBand() {
        return band;
    }

    public void setBand(String band) {
        this.band = band;
    }

    public List<ChannelDetail> getChannelList() {
        return channelList;
    }

    public void setChannelList(List<ChannelDetail> channelList) {
        this.channelList = channelList;
    }

    public int getRadioId() {
        return radioId;
    }

    public void setRadioId(int radioId) {
        this.radioId = radioId;
    }
}
