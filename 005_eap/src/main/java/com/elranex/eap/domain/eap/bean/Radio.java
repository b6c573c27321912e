/*
 * Holds one radio's settings for an access point: enable flag, mode, channel width, channel,
 * transmit power and power level, and a channel-limit flag. apId and radioId are @Transient, so
 * they travel with the object in memory but are not stored. The six-argument constructor builds
 * defaults for radio 0 or 1 from the device's capabilities.
 */
package com.elranex.eap.domain.eap.bean;

import com.elranex.eap.util.ApiResponses;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.data.annotation.Transient;

public class Radio {
	private boolean radioEnable;
	private String radioMode;
	private String channelWidth;
	private String channel;
	/**
	 * Boxed, so a stored document without a power value reads as null; the constructor always sets
	 * it from an int.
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
	 * All common fields are assigned before the radioId branch, so the early returns skip only the
	 * later mode choices. The mode is chosen in priority order: first a true result from
	 * ApiResponses.isRadioModeSupported for this radio, then AC support (radio 1 only), then
	 * wmmEnable. For example, radioId 1 with the first check false and supportAC true yields mode
	 * "10" and ignores wmmEnable. Any radioId other than 0 or 1 throws IllegalArgumentException.
	 */
	public Radio(int radioId, int txPower, boolean support40, boolean wmmEnable, boolean supportAC, int supportRadioMode) {
		this.radioEnable = true;
		this.channel = "0";
		this.channelWidth = support40 ? "4" : "2";
		this.txPower = txPower;
		// Defaults to HIGH, whose code is 2.
		this.txPowerLevel = TxPowerLevel.HIGH.getLevel();
		if (radioId == 0) {
			if (ApiResponses.isRadioModeSupported(0, supportRadioMode)) {
				this.radioMode = "13";
				return;
			}
			if (wmmEnable) {
				this.radioMode = "4";
			} else {
				this.radioMode = "3";
			}
		} else if (radioId == 1) {
			if (ApiResponses.isRadioModeSupported(1, supportRadioMode)) {
				this.radioMode = "16";
				return;
			}
			if (supportAC) {
                this.radioMode = "10";
				return;
			}
			if (wmmEnable) {
				this.radioMode = "7";
			} else {
				this.radioMode = "5";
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
