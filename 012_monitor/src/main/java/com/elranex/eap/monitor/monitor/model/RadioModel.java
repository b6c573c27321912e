/*
 * Holds the settings and live counters of one radio as a plain bean with getters and setters and
 * no logic of its own. Jackson maps it to and from JSON through the accessor names. The two
 * channel lists hold RegionParamModel entries, each of which adds a numeric channelValue to the
 * inherited channel data.
 */
package com.elranex.eap.monitor.monitor.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class RadioModel {
    // true if enable else false
    private boolean radioEnable;
    /**
     * Numeric mode code. radioModeList carries a list of codes beside it, and nothing here checks
     * that radioMode is one of them.
     */
    private int radioMode;
    private int channelWidth;
    private int channel;
    /**
     * Kept as text, unlike the int channel field, so it can hold a value other than a single
     * channel number.
     */
    private String actualChannel;
    private int userNum;
    private int guestNum;
    /**
     * The traffic counters are long, so large byte totals do not overflow the int range.
     */
    private long download;
    private long upload;

    private boolean channelLimitEnable;
    /**
     * The annotation pins the JSON name, and both isSupportChannelLimit and getSupportChannelLimit
     * read this same field.
     */
    @JsonProperty("supportChannelLimit")
    private boolean supportChannelLimit;
    /**
     * These two are boxed Integer values, so they stay null when unset, whereas the int fields
     * default to zero.
     */
    private Integer txPower;
    private Integer txPowerLevel;
    private List<Integer> radioModeList;
    private List<RegionParamModel> channelLimitList;
    private List<RegionParamModel> channelList;

    public boolean isRadioEnable() {
        return radioEnable;
    }

    public void setRadioEnable(boolean radioEnable) {
        this.radioEnable = radioEnable;
    }

    public int getRadioMode() {
        return radioMode;
    }

    public void setRadioMode(int radioMode) {
        this.radioMode = radioMode;
    }

    public int getChannelWidth() {
        return channelWidth;
    }

    public void setChannelWidth(int channelWidth) {
        this.channelWidth = channelWidth;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public String getActualChannel() {
        return actualChannel;
    }

    public void setActualChannel(String actualChannel) {
        this.actualChannel = actualChannel;
    }

    public boolean isSupportChannelLimit() {
        return supportChannelLimit;
    }

    public int getUserNum() {
        return userNum;
    }

    public void setUserNum(int userNum) {
        this.userNum = userNum;
    }

    public int getGuestNum() {
        return guestNum;
    }

    public void setGuestNum(int guestNum) {
        this.guestNum = guestNum;
    }

    public long getDownload() {
        return download;
    }

    public void setDownload(long download) {
        this.download = download;
    }

    public long getUpload() {
        return upload;
    }

    public void setUpload(long upload) {
        this.upload = upload;
    }

    public boolean isChannelLimitEnable() {
        return channelLimitEnable;
    }

    public void setChannelLimitEnable(boolean channelLimitEnable) {
        this.channelLimitEnable = channelLimitEnable;
    }

    /**
     * Returns the same field as isSupportChannelLimit, so either accessor name gives the same
     * value.
     */
    public boolean getSupportChannelLimit() {
        return supportChannelLimit;
    }

    public void setSupportChannelLimit(boolean supportChannelLimit) {
        this.supportChannelLimit = supportChannelLimit;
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

    /**
     * Returns the stored list itself, so changes a caller makes to it are seen through this model.
     */
    public List<RegionParamModel> getChannelLimitList() {
        return channelLimitList;
    }

    public void setChannelLimitList(List<RegionParamModel> channelLimitList) {
        this.channelLimitList = channelLimitList;
    }

    public List<RegionParamModel> getChannelList() {
        return channelList;
    }

    public void setChannelList(List<RegionParamModel> channelList) {
        this.channelList = channelList;
    }

    public List<Integer> getRadioModeList() {
        return radioModeList;
    }

    public void setRadioModeList(List<Integer> radioModeList) {
        this.radioModeList = radioModeList;
    }
}
