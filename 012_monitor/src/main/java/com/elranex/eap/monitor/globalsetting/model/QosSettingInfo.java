/*
 * Carries a QoS configuration: a key type, three required on/off flags, and two integer lists of
 * EDCA parameters, one for the access point and one for stations. Both lists start empty, so
 * reading them before any setter runs gives an empty list rather than null.
 */
package com.elranex.eap.monitor.globalsetting.model;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

public class QosSettingInfo {
    private String keyType;
    @NotNull
	private Boolean wmmEnable;
    @NotNull
    private Boolean noAcknowledgement;
    @NotNull
    private Boolean deliveryEnable;
    
    private List<Integer> apEdcaParams = new ArrayList<Integer>();
    
    private List<Integer> stationEdcaParams = new ArrayList<Integer>();

	public String getKeyType() {
		return keyType;
	}

	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}

	public Boolean getWmmEnable() {
		return wmmEnable;
	}

	public void setWmmEnable(Boolean wmmEnable) {
		this.wmmEnable = wmmEnable;
	}

	public Boolean getNoAcknowledgement() {
		return noAcknowledgement;
	}

	public void setNoAcknowledgement(Boolean noAcknowledgement) {
		this.noAcknowledgement = noAcknowledgement;
	}

	public Boolean getDeliveryEnable() {
		return deliveryEnable;
	}

	public void setDeliveryEnable(Boolean deliveryEnable) {
		this.deliveryEnable = deliveryEnable;
	}

	/**
	 * Returns the stored list itself, so adding to it changes this object.
	 */
	public List<Integer> getApEdcaParams() {
		return apEdcaParams;
	}

	/**
	 * Keeps the reference the caller passes in. Passing null replaces the empty default, and later
	 * reads then return null.
	 */
	public void setApEdcaParams(List<Integer> apEdcaParams) {
		this.apEdcaParams = apEdcaParams;
	}

	public List<Integer> getStationEdcaParams() {
		return stationEdcaParams;
	}

	public void setStationEdcaParams(List<Integer> stationEdcaParams) {
		this.stationEdcaParams = stationEdcaParams;
	}

	@Override
	public String toString() {
		return "QosSettingInfo [keyType=" + keyType + ", wmmEnable=" + wmmEnable + ", noAcknowledgement="
				+ noAcknowledgement + ", deliveryEnable=" + deliveryEnable + ", apEdcaParams=" + apEdcaParams
				+ ", stationEdcaParams=" + stationEdcaParams + "]";
	}
    
}
