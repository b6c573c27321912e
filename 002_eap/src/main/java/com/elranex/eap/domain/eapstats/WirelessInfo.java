/*
 * Binds one radio's settings from a report to JSON. Values are stored as sent, nulls are dropped
 * on output and unknown keys are ignored on input.
 */
package com.elranex.eap.domain.eapstats;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One radio's state as an AP reports it.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class WirelessInfo {
    /**
     * Channel, rates, power and bandwidth arrive as strings, so numeric comparisons need parsing
     * first. This class does no conversion.
     */
    private String channel;
    private String txRate;
    private String txPower;
    private String bandWidth;
    private String rdMode;
    /**
     * The only numeric field here, boxed so it stays null when absent and is then omitted on
     * output.
     */
    private Integer region;

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getTxRate() {
        return txRate;
    }

    public void setTxRate(String txRate) {
        this.txRate = txRate;
    }

    public String getTxPower() {
        return txPower;
    }

    public void setTxPower(String txPower) {
        this.txPower = txPower;
    }

    public String getBandWidth() {
        return bandWidth;
    }

    public void setBandWidth(String bandWidth) {
        this.bandWidth = bandWidth;
    }

    public String getRdMode() {
        return rdMode;
    }

    public void setRdMode(String rdMode) {
        this.rdMode = rdMode;
    }

    public Integer getRegion() {
        return region;
    }

    public void setRegion(Integer region) {
        this.region = region;
    }
}
