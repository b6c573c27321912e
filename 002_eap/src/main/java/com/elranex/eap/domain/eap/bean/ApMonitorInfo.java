/*
 * Carries monitoring data for one access point: address, uptime, firmware and hardware versions,
 * several model strings, a last-seen time, two WirelessParam values (wp2g and wp5g), device extras
 * and a wireless-link flag. It is a plain mutable holder. Each constructor fills a different
 * subset of fields, and everything else comes through setters.
 */
package com.elranex.eap.domain.eap.bean;

import com.elranex.eap.domain.eapstats.DeviceMisc;

public class ApMonitorInfo {

    private String ip;
    private String uptime;
    private String version;
    private String hwVersion;
    /**
     * lastSeen is a primitive long, so it reads 0 until set, never null.
     */
    private long lastSeen;
    private WirelessParam wp2g;
    private WirelessParam wp5g;
    private DeviceMisc deviceMisc;
    private String model;
    private String modelVersion;
    private String modelModelVersion;
    /**
     * Boolean wrapper: null means never set and differs from false, and unboxing a null into
     * boolean throws NullPointerException.
     */
    private Boolean wirelessLinked;
    private String specialModel;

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

    @Override
    public String toString() {
        // Lists only ip, uptime, version, model, the two WirelessParam values, modelVersion,
        // modelModelVersion and hwVersion; lastSeen, deviceMisc, wirelessLinked and specialModel
        // do not appear in the output.
        return "ApMonitorInfo [ip=" + ip + ", uptime=" + uptime + ", version="
                + version + ", model=" + model + ", wp2g=" + wp2g + ", wp5g="
                + wp5g + ", modelVersion=" + modelVersion
                + ", modelModelVersion=" + modelModelVersion + ", hwVersion = "+hwVersion+"]";
    }

    public ApMonitorInfo() {
    }

    /**
     * Fills address, uptime and the version and model fields; wp2g, wp5g, deviceMisc,
     * wirelessLinked and specialModel stay null and lastSeen stays 0.
     */
    public ApMonitorInfo(String ip, String uptime, String version,
            String model, String modelVersion, String modelModelVersion, String hwVersion) {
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
     * Takes no ip, so ip stays null until setIp is called; unlike the other constructor it fills
     * wirelessLinked and both WirelessParam values, while deviceMisc and specialModel stay null.
     */
    public ApMonitorInfo(String uptime, String version,
            String model, String modelVersion, String modelModelVersion, String hwVersion, Boolean wirelessLinked, WirelessParam wp2g, WirelessParam wp5g) {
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

    public Boolean getWirelessLinked() {
        return wirelessLinked;
    }

    public void setWirelessLinked(Boolean wirelessLinked) {
        this.wirelessLinked = wirelessLinked;
    }
}
