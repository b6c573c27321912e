/*
 * Holds one row of per-channel wireless data for a region, read and written as JSON with unknown
 * keys ignored. The class only stores values and checks none of them.
 */
package com.elranex.eap.domain.globalsetting.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Wireless parameters of one channel in a region: frequency, power limit and channel flags.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RegionWireParam {
    private Integer fr;
    private int lm;
    /**
     * The accessors keep the field's lowercase first letter (getcFlag, setdFlag). Renaming them to
     * the getCFlag style would change the property name Jackson derives to "cflag".
     */
    private int cFlag;
    private int dFlag;
    private String channelName;
    /**
     * Boxed, so it may be null when absent. By contrast, support40 and value are primitives that
     * default to false and 0.
     */
    private Integer maxTxPower;
    private boolean support40;
    private int value;

    public Integer getFr() {
        return fr;
    }

    public void setFr(Integer fr) {
        this.fr = fr;
    }

    public int getLm() {
        return lm;
    }

    public void setLm(int lm) {
        this.lm = lm;
    }

    public int getcFlag() {
        return cFlag;
    }

    public void setcFlag(int cFlag) {
        this.cFlag = cFlag;
    }

    public int getdFlag() {
        return dFlag;
    }

    public void setdFlag(int dFlag) {
        this.dFlag = dFlag;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public Integer getMaxTxPower() {
        return maxTxPower;
    }

    public void setMaxTxPower(Integer maxTxPower) {
        this.maxTxPower = maxTxPower;
    }

    public boolean isSupport40() {
        return support40;
    }

    public void setSupport40(boolean support40) {
        this.support40 = support40;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
