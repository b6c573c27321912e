/*
 * Mutable holder for one access point's monitoring snapshot: address, uptime, firmware and
 * hardware version strings, last-seen time, per-band wireless readings and miscellaneous device
 * data. Callers fill it through either constructor or through the setters, then read it back
 * through the getters. No method checks or derives any value.
 */
package com.elranex.eap.domain.eap.bean;

import com.elranex.eap.domain.eapstats.DeviceMisc;

/**
 * This class used for ap monitor info.
 *
 */
public class ApMonitorInfo {
    private String ip;
    private String uptime;
    private String version;
    private String hwVersion;
    /**
     * Primitive long, so it reads 0 until set, because neither constructor assigns it.
     */
    private long lastSeen;
    /**
     * Per-band wireless readings. Both stay null unless set by the setters or by the
     * eight-argument constructor.
     */
    private WirelessParam wp2g;

    private WirelessParam wp5g;

    /**
     * Assigned only through its setter, since no constructor touches it.
     */
    private DeviceMisc deviceMisc;

    private String model;

    private String modelVersion;

    private String modelModelVersion;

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

    /**
     * Lists nine fields and leaves out lastSeen and deviceMisc. wp2g and wp5g print through
     * WirelessParam's reflective toString.
     */
    @Override
    public String toString() {
        return "ApMonitorInfo [ip=" + ip + ", uptime=" + uptime + ", version=" + version + ", model=" + model + ", wp2g="
                + wp2g + ", wp5g=" + wp5g + ", modelVersion=" + modelVersion + ", modelModelVersion=" + modelModelVersion
                + ", hwVersion = " + hwVersion + "]";
    }

    /**
     * Leaves every reference null and lastSeen at 0, for code that fills fields through setters.
     */
    public ApMonitorInfo() {
    }

    /**
     * Sets the identity and version strings, including ip, but leaves both WirelessParam fields
     * null.
     */
    public ApMonitorInfo(String ip, String uptime, String version, String model, String modelVersion,
            String modelModelVersion, String hwVersion) {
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
     * Takes the same version strings plus both band readings. ip is not a parameter here, so it
     * stays null until setIp is called.
     */
    public ApMonitorInfo(String uptime, String version, String model, String modelVersion, String modelModelVersion,
            String hwVersion, WirelessParam wp2g, WirelessParam wp5g) {
        super();
        this.uptime = uptime;
        this.version = version;
        this.model = model;
        this.modelVersion = modelVersion;
        this.modelModelVersion = modelModelVersion;
        this.hwVersion = hwVersion;
        this.wp2g = wp2g;
        this.wp5g = wp5g;
    }
}
