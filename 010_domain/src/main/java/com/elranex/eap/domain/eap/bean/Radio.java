/*
 * Describes one radio's settings as strings and boxed integers. The no-argument constructor leaves
 * every field at its default, while the five-argument constructor builds a full enabled
 * configuration from a radio index and capability flags. apId and radioId are marked @Transient,
 * so Spring Data does not persist them and callers must supply them separately.
 */
package com.elranex.eap.domain.eap.bean;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.data.annotation.Transient;

public class Radio {

    private boolean  radioEnable;

    private String radioMode;

    private String channelWidth;

    private String channel;

    private Integer txPower;

    private Integer txPowerLevel;

    public boolean isRadioEnable() {
        return radioEnable;
    }

    public void setRadioEnable(boolean radioEnable) {
        this.radioEnable = radioEnable;
    }
    public int getRadioId() {
        return radioId;
    }

    public void setRadioId(int radioId) {
        this.radioId = radioId;
    }
    @Transient
    private String apId;

    @Transient
    private int radioId;

    public String getApId() {
        return apId;
    }

    public void setApId(String apId) {
        this.apId = apId;
    }

    public String getRadioMode() {
        return radioMode;
    }

    public void setRadioMode(String radioMode) {
        this.radioMode = radioMode;
    }

    public String getChannelWidth() {
        return channelWidth;
    }

    public void setChannelWidth(String channelWidth) {
        this.channelWidth = channelWidth;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public Integer getTxPower() {
        return txPower;
    }

    public void setTxPower(Integer txPower) {
        this.txPower = txPower;
    }

    public Integer getTxPowerLevel() {
        return txPowerLevel;
    }

    public void setTxPowerLevel(Integer txPowerLevel) {
        this.txPowerLevel = txPowerLevel;
    }

    public Radio() {
    }

    /**
     * Accepts only radioId 0 or 1 and throws IllegalArgumentException for any other value. The
     * index only chooses the mode and is never stored, so setRadioId must still be called.
     */
    public Radio(int radioId, int txPower, boolean support40, boolean wmmEnable, boolean supportAC) {
        this.radioEnable = true;
        this.channel = "0";
        // support40 selects width "4" and otherwise "2". Channel "0" and the level from
        // TxPowerLevel.HIGH are the same for either radio.
        this.channelWidth = support40 ? "4" : "2";
        this.txPower = txPower;
        this.txPowerLevel = TxPowerLevel.HIGH.getLevel();
        if (radioId == 0) {
            if (wmmEnable) {
                this.radioMode = "4";
            } else {
                this.radioMode = "3";
            }
        } else if (radioId == 1) {
            if (wmmEnable) {
                this.radioMode = "7";
            } else {
                this.radioMode = "5";
            }
            // Runs after the WMM choice and overrides it. For example, radioId 1 with wmmEnable
            // true and supportAC true first gets "7" and then "10".
            if (supportAC) {
                this.radioMode = "10";
            }
        } else {
            throw new IllegalArgumentException("illegal radioId.");
        }
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
