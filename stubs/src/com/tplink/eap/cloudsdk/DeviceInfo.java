// Stand-in for the vendor's cloud SDK, which cannot be had: only the members this project calls.
package com.tplink.eap.cloudsdk;

/**
 * The description of this device that the SDK would report to the cloud. Plain fields only.
 */
public class DeviceInfo {

    private String alias;
    private String cloudUserName;
    private String deviceHwVer;
    private String deviceId;
    private String deviceMac;
    private String deviceModel;
    private String deviceName;
    private String deviceType;
    private String fwId;
    private String fwVer;
    private String hwId;
    private String ip;
    private String mask;
    private String oemId;
    private String controllerVersion;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setCloudUserName(String cloudUserName) {
        this.cloudUserName = cloudUserName;
    }

    public void setDeviceHwVer(String deviceHwVer) {
        this.deviceHwVer = deviceHwVer;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setFwId(String fwId) {
        this.fwId = fwId;
    }

    public void setFwVer(String fwVer) {
        this.fwVer = fwVer;
    }

    public void setHwId(String hwId) {
        this.hwId = hwId;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public void setOemId(String oemId) {
        this.oemId = oemId;
    }

    public String getControllerVersion() {
        return controllerVersion;
    }

    public void setControllerVersion(String controllerVersion) {
        this.controllerVersion = controllerVersion;
    }
}
