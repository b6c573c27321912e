/*
 * Binds the device section of a report to JSON. Every field is a String or a boxed type, so any
 * key the device leaves out stays null here and is dropped again when the object is written. Keys
 * not listed are ignored on input, and the class only stores and returns values.
 */
package com.elranex.eap.domain.eapstats;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The device part of an AP's discovery or inform report.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceInfo {
    private String hardwareVersion;
    private String firmwareVersion;
    private String modelVersion;
    private String model;
    private String upTime;
    private String ip;
    /**
     * Utilization values are stored as sent. Nothing here checks a range or combines cpuUti with
     * cpuUti0 and cpuUti1.
     */
    private Integer cpuUti;
    private Integer memUti;
    private Integer cpuUti0;
    private Integer cpuUti1;
    /**
     * Three-state: true, false, or null when the report has no such key.
     */
    private Boolean wirelessLinked;
    /**
     * Held as the string received. This class neither decodes nor checks it, and the same goes for
     * encryptedOemId.
     */
    private String encryptedHwId;
    private String encryptedOemId;
    /**
     * Null when unreported, so test it against Boolean.TRUE rather than unboxing.
     */
    private Boolean factory;

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getModelVersion() {
        return modelVersion;
    }

    public void setModelVersion(String modelVersion) {
        this.modelVersion = modelVersion;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getUpTime() {
        return upTime;
    }

    public void setUpTime(String upTime) {
        this.upTime = upTime;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Integer getCpuUti() {
        return cpuUti;
    }

    public void setCpuUti(Integer cpuUti) {
        this.cpuUti = cpuUti;
    }

    public Integer getMemUti() {
        return memUti;
    }

    public void setMemUti(Integer memUti) {
        this.memUti = memUti;
    }

    public Integer getCpuUti0() {
        return cpuUti0;
    }

    public void setCpuUti0(Integer cpuUti0) {
        this.cpuUti0 = cpuUti0;
    }

    public Integer getCpuUti1() {
        return cpuUti1;
    }

    public void setCpuUti1(Integer cpuUti1) {
        this.cpuUti1 = cpuUti1;
    }

    /**
     * Returns the same field as getWirelessLinked below, so either name gives null when the value
     * is unreported. Callers must check for null before unboxing.
     */
    public Boolean isWirelessLinked() {
        return wirelessLinked;
    }

    public Boolean getWirelessLinked() {
        return wirelessLinked;
    }

    public void setWirelessLinked(Boolean wirelessLinked) {
        this.wirelessLinked = wirelessLinked;
    }

    public String getEncryptedHwId() {
        return encryptedHwId;
    }

    public void setEncryptedHwId(String encryptedHwId) {
        this.encryptedHwId = encryptedHwId;
    }

    public String getEncryptedOemId() {
        return encryptedOemId;
    }

    public void setEncryptedOemId(String encryptedOemId) {
        this.encryptedOemId = encryptedOemId;
    }

    public Boolean getFactory() {
        return factory;
    }

    public void setFactory(Boolean factory) {
        this.factory = factory;
    }
}
