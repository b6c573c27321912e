/*
 * Holds settings for one access-point radio: enable flag, mode, channel width, channel, transmit
 * power and level, and a channel-limit flag. apId, radioId and meshChannelLimit are Spring Data
 * @Transient, so they live on the object but not in the persisted form. The five-argument
 * constructor derives a default setup from capability flags and picks the mode string by radioId.
 */
package com.elranex.eap.domain.eap.bean;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.data.annotation.Transient;

public class Radio {

    private boolean radioEnable;

    private String radioMode;
    private String channelWidth;
    private String channel;
    private Integer txPower;
    private Integer txPowerLevel;

    private boolean channelLimitEnable;

    @Transient
    private String apId;

    @Transient
    private int radioId; // 0: radio2_5g, 1:radio 5g

    @Transient
    private boolean meshChannelLimit;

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

    public boolean isMeshChannelLimit() {
        return meshChannelLimit;
    }

    public void setMeshChannelLimit(boolean meshChannelLimit) {
        this.meshChannelLimit = meshChannelLimit;
    }

    /**
     * Leaves every field at its Java default: booleans false, strings and wrappers null, radioId
     * 0.
     */
    public Radio() {
    }

    /**
     * Builds an enabled radio with channel "0", the given txPower and txPowerLevel taken from
     * TxPowerLevel.HIGH.
     */
    public Radio(int radioId, int txPower, boolean support40,
            boolean wmmEnable, boolean supportAC) {
        super();
        this.radioEnable = true;

        this.channel = "0";
        // support40 true stores "4", false stores "2".
        this.channelWidth = support40 ? "4" : "2";

        this.txPower = txPower;
        this.txPowerLevel = TxPowerLevel.HIGH.getLevel();

        // The mode strings match RadioMode values: "3" and "4" are B_G and B_G_N, and "5", "7" and
        // "10" are A, A_N and A_N_AC.
        if (radioId == 0) {
            if (wmmEnable) {
                this.radioMode = "4"; // b/g/n
            } else {
                this.radioMode = "3"; // b/g
            }
        } else if (radioId == 1) {
            if (wmmEnable) {
                this.radioMode = "7"; // a/n
            } else {
                this.radioMode = "5"; // a
            }

            // supportAC overrides the wmmEnable choice: radioId 1 with wmmEnable true first gets
            // "7", then "10" when supportAC is true. For radioId 0, supportAC is ignored.
            if (supportAC) {
                this.radioMode = "10"; // a/n/ac
            }
        } else {
            // Any other radioId, such as 2, throws before the object is usable.
            throw new IllegalArgumentException("illegal radioId.");
        }
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

}
