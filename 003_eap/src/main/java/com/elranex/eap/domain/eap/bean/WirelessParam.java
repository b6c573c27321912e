/*
 * Reading of one band's radio state: the actual channel string, the maximum transmit rate and the
 * transmit power. ApMonitorInfo holds one of these for each of its two bands.
 */
package com.elranex.eap.domain.eap.bean;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * This class is used for wireless param.
 */
public class WirelessParam {
    private String actualChannel;

    private int maxTxRate;

    private int txPower;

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

    /**
     * Leaves the channel null and both ints at 0.
     */
    public WirelessParam() {
    }

    public WirelessParam(String actualChannel, int maxTxRate, int txPower) {
        this.actualChannel = actualChannel;
        this.maxTxRate = maxTxRate;
        this.txPower = txPower;
    }

    /**
     * Built by reflection over the fields, and this output also appears nested inside
     * ApMonitorInfo's toString.
     */
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
