/*
 * Holds a set of wireless values: actual channel, maximum transmit rate, transmit power, region,
 * bandWidth and rdMode. The three-argument constructor fills channel, maxTxRate and txPower, and
 * the rest come from setters.
 */
package com.elranex.eap.domain.eap.bean;

import org.apache.commons.lang.builder.ToStringBuilder;

public class WirelessParam {

    private String actualChannel;
    /**
     * maxTxRate and txPower are primitive ints that read 0 when unset, while region is an Integer
     * that stays null.
     */
    private int maxTxRate;
    private int txPower;
    private Integer region;
    private String bandWidth;
    private String rdMode;

    public String getActualChannel() {
        return actualChannel;
    }

    public void setActualChannel(String actualChannel) {
        this.actualChannel = actualChannel;
    }

    public int getMaxTxRate() {
        return maxTxRate;
    }

    public void setMaxTxRate(int maxTxRate) {
        this.maxTxRate = maxTxRate;
    }

    public int getTxPower() {
        return txPower;
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }


    public Integer getRegion() {
        return region;
    }

    public String getBandWidth() {
        return bandWidth;
    }

    public String getRdMode() {
        return rdMode;
    }

    public void setRegion(Integer region) {
        this.region = region;
    }

    public void setBandWidth(String bandWidth) {
        this.bandWidth = bandWidth;
    }

    public void setRdMode(String rdMode) {
        this.rdMode = rdMode;
    }

    public WirelessParam() {

    }

    /**
     * Leaves region, bandWidth and rdMode null until their setters are called.
     */
    public WirelessParam(String actualChannel, int maxTxRate, int txPower) {
        super();
        this.actualChannel = actualChannel;
        this.maxTxRate = maxTxRate;
        this.txPower = txPower;
    }


    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
