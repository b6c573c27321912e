/*
 * Wireless configuration for one radio: enable flag, mode, channel width, channel, transmit power
 * and power level, and a channel limit flag. apId and radioId are transient and only name the
 * target radio in memory. The five-argument constructor builds a starting configuration from the
 * radio index and the capability flags.
 */
package com.elranex.eap.domain.eap.bean;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.data.annotation.Transient;

/**
 * This class is used for radio.
 *
 */
public class Radio {
    private boolean radioEnable;
    private String radioMode;
    
    private String channelWidth;
    
    private String channel;
    /**
     * Boxed Integer, so txPower and txPowerLevel stay null after the no-argument constructor.
     */
    private Integer txPower;
    
    private Integer txPowerLevel;
    
    private boolean channelLimitEnable;
    
    @Transient
    private String apId;
    @Transient
    private int radioId;
    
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
    
    public boolean isChannelLimitEnable() {
        return channelLimitEnable;
    }
    public void setChannelLimitEnable(boolean channelLimitEnable) {
        this.channelLimitEnable = channelLimitEnable;
    }
    
    public Radio() {
    }
    
    /**
     * Only radioId 0 and 1 are accepted, and any other value throws IllegalArgumentException. The
     * radioId argument is used only to choose the mode and is not stored, so the field stays 0
     * unless set.
     */
    public Radio(int radioId, int txPower, boolean support40, boolean wmmEnable, boolean supportAC) {
        this.radioEnable = true;
        this.channel = "0";
        // support40 true gives width "4", and false gives "2".
        this.channelWidth = support40 ? "4" : "2";
        this.txPower = txPower;
        this.txPowerLevel = TxPowerLevel.HIGH.getLevel();
        if(radioId == 0) {
            // Radio 0 picks mode "4" with wmmEnable and "3" without; supportAC has no effect on
            // this radio.
            if(wmmEnable) {
                this.radioMode = "4";
            } else {
                this.radioMode = "3";
            }
        } else if(radioId == 1) {
            if(wmmEnable) {
                this.radioMode = "7";
            } else {
                this.radioMode = "5";
            }
            // Checked after the wmm choice, so supportAC overrides it. For example, radio 1 with
            // wmmEnable true and supportAC true ends with "10", not "7".
            if(supportAC) {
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
