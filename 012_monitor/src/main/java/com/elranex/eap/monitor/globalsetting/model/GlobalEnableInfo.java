/*
 * Groups the global switches for MAC filtering, scheduling, the LED and the two radio bands into
 * one object. Each flag is a boxed Boolean, and the key type and association mode are strings.
 * Getters and setters access the fields directly, so a null flag means no value was given rather
 * than off.
 */
package com.elranex.eap.monitor.globalsetting.model;

public class GlobalEnableInfo {
    //MAC 地址过滤的字段信息
    private String  keyType;
    /**
     * A boxed flag, so the filter's state has three values: true, false and unset.
     */
    private Boolean macFilteringEnable;

    //定时与关联模式的字段信息
    private Boolean schedulerEnable;
    private String  associationMode;

    //WiFi LED 指示字段信息
    private Boolean ledOn;

    //无线开关字段信息
    private Boolean wirelessRadioEnable24;
    private Boolean wirelessRadioEnable5;

    public String getKeyType() {
        return keyType;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public Boolean getMacFilteringEnable() {
        return macFilteringEnable;
    }

    public void setMacFilteringEnable(Boolean macFilteringEnable) {
        this.macFilteringEnable = macFilteringEnable;
    }

    public Boolean getSchedulerEnable() {
        return schedulerEnable;
    }

    public void setSchedulerEnable(Boolean schedulerEnable) {
        this.schedulerEnable = schedulerEnable;
    }

    public String getAssociationMode() {
        return associationMode;
    }

    public void setAssociationMode(String associtionMode) {
        this.associationMode = associtionMode;
    }

    public Boolean getLedOn() {
        return ledOn;
    }

    public void setLedOn(Boolean ledOn) {
        this.ledOn = ledOn;
    }

    public Boolean getWirelessRadioEnable24() {
        return wirelessRadioEnable24;
    }

    public void setWirelessRadioEnable24(Boolean wirelessRadioEnable24) {
        this.wirelessRadioEnable24 = wirelessRadioEnable24;
    }

    public Boolean getWirelessRadioEnable5() {
        return wirelessRadioEnable5;
    }

    public void setWirelessRadioEnable5(Boolean wirelessRadioEnable5) {
        this.wirelessRadioEnable5 = wirelessRadioEnable5;
    }

    /**
     * Wraps keyType and associationMode in single quotes, so a null string prints as 'null' in
     * quotes while null flags print bare.
     */
    @Override
    public String toString() {
        return "GlobalEnableInfo[" +
                "keyType='" + keyType + '\'' +
                ", macFilteringEnable=" + macFilteringEnable +
                ", schedulerEnable=" + schedulerEnable +
                ", associationMode='" + associationMode + '\'' +
                ", ledOn=" + ledOn +
                ", wirelessRadioEnable24=" + wirelessRadioEnable24 +
                ", wirelessRadioEnable5=" + wirelessRadioEnable5 +
                ']';
    }
}
