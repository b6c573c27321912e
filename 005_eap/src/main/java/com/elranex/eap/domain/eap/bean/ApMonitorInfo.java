/*
 * Carries the running-state details of one access point: IP address, uptime, firmware, hardware
 * and model versions, per-band wireless parameters and miscellaneous device data. It is a plain
 * holder with no persistence mapping. The three constructors each fill a different subset;
 * lastSeen, deviceMisc, specialModel and headerVersion are never set by a constructor and must be
 * assigned afterwards through setters.
 */
package com.elranex.eap.domain.eap.bean;

import com.elranex.eap.domain.eapstats.DeviceMisc;

/**
 * 
 * @description 此类封装了ap运行状态中需要的字段
 */
public class ApMonitorInfo {
	/**
	 * ap ip地址
	 */
	private String ip;
	/**
	 * ap 运行时长
	 */
	private String uptime;
	/**
	 * ap 固件版本
	 */
	private String version;

	/**
	 * ap 硬件版本
	 */
	private String hwVersion;
	/**
	 * Primitive, so it reads as 0 until setLastSeen is called.
	 */
	private long lastSeen;
	/**
	 * ap 型号
	 */
	private String model;
	private String modelVersion;
	private String modelModelVersion;
	/**
	 * 2.4G 无线参数
	 */
	private WirelessParam wp2g;
	/**
	 * 5G 无线参数
	 */
	private WirelessParam wp5g;

	private DeviceMisc deviceMisc;

	/**
	 * Boxed, so it can stay null, which is what the eight-argument constructor leaves. Unboxing a
	 * null result of getWirelessLinked in a condition throws NullPointerException.
	 */
	private Boolean wirelessLinked;
	/**
	 * Neither specialModel nor headerVersion is taken by any constructor; only their setters
	 * assign them.
	 */
	private String specialModel;
	private String headerVersion;
	
	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getUptime() {
		return uptime;
	}

	public void setUptime(String uptime) {
		this.uptime = uptime;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public WirelessParam getWp2g() {
		return wp2g;
	}

	public void setWp2g(WirelessParam wp2g) {
		this.wp2g = wp2g;
	}

	public WirelessParam getWp5g() {
		return wp5g;
	}

	public void setWp5g(WirelessParam wp5g) {
		this.wp5g = wp5g;
	}

	public long getLastSeen() {
		return lastSeen;
	}

	public void setLastSeen(long lastSeen) {
		this.lastSeen = lastSeen;
	}

	public DeviceMisc getDeviceMisc() {
		return deviceMisc;
	}

	public void setDeviceMisc(DeviceMisc deviceMisc) {
		this.deviceMisc = deviceMisc;
	}

	public String getModelVersion() {
		return modelVersion;
	}

	public void setModelVersion(String modelVersion) {
		this.modelVersion = modelVersion;
	}

	public String getModelModelVersion() {
		return modelModelVersion;
	}

	public void setModelModelVersion(String modelModelVersion) {
		this.modelModelVersion = modelModelVersion;
	}

	public String getHwVersion() {
		return hwVersion;
	}

	public void setHwVersion(String hwVersion) {
		this.hwVersion = hwVersion;
	}

	public String getSpecialModel() {
		return specialModel;
	}

	public void setSpecialModel(String specialModel) {
		this.specialModel = specialModel;
	}

	public String getHeaderVersion() {
		return headerVersion;
	}

	public void setHeaderVersion(String headerVersion) {
		this.headerVersion = headerVersion;
	}

	/**
	 * Leaves out lastSeen, deviceMisc, wirelessLinked, specialModel and headerVersion.
	 */
	@Override
	public String toString() {
		return "ApMonitorInfo [ip=" + ip + ", uptime=" + uptime + ", version=" + version + ", model=" + model + ", wp2g=" + wp2g
				+ ", wp5g=" + wp5g + ", modelVersion=" + modelVersion + ", modelModelVersion=" + modelModelVersion
				+ ", hwVersion = " + hwVersion  + "]";
	}

	public ApMonitorInfo() {
	}

	/**
	 * The only constructor that sets ip; it fills no wireless parameters, so wp2g, wp5g and
	 * wirelessLinked stay null.
	 */
	public ApMonitorInfo(String ip, String uptime, String version, String model, String modelVersion,
						 String modelModelVersion, String hwVersion ) {
		super();
		this.ip = ip;
		this.uptime = uptime;
		this.version = version;
		this.model = model;
		this.modelVersion = modelVersion;
		this.modelModelVersion = modelModelVersion;
		this.hwVersion = hwVersion;
	}

	/**
	 * Sets the wireless fields but not ip, which stays null until setIp is called.
	 */
	public ApMonitorInfo(String uptime, String version, String model, String modelVersion,
						 String modelModelVersion, String hwVersion, Boolean wirelessLinked, WirelessParam wp2g, WirelessParam wp5g) {
		super();
		this.uptime = uptime;
		this.version = version;
		this.model = model;
		this.modelVersion = modelVersion;
		this.modelModelVersion = modelModelVersion;
		this.hwVersion = hwVersion;
		this.wp2g = wp2g;
		this.wp5g = wp5g;
		this.wirelessLinked = wirelessLinked;
	}

	/**
	 * Takes no ip and no wirelessLinked; both stay null until set.
	 */
	public ApMonitorInfo(String uptime, String version, String model, String modelVersion,
						 String modelModelVersion, String hwVersion, WirelessParam wp2g, WirelessParam wp5g) {
		// Delegating keeps all field assignments in the nine-argument constructor, so a field
		// added there applies here as well.
		this(uptime, version, model, modelVersion, modelModelVersion, hwVersion, null, wp2g, wp5g);
	}

	public Boolean getWirelessLinked() {
		return wirelessLinked;
	}

	public void setWirelessLinked(Boolean wirelessLinked) {
		this.wirelessLinked = wirelessLinked;
	}

}
