/*
 * Carries a group of on/off and mode settings as a mutable bean: a keyType string, flags for MAC
 * filtering, the scheduler, the LED and two wireless radios, and an associationMode string. Every
 * field is boxed with no initializer, so each reads null until set, and the accessors pass values
 * through unchanged.
 */
package com.elranex.eap.web.monitor.globalsetting.pageinfo;

public class GlobalEnableInfo {

    private String keyType;
    private Boolean macFilteringEnable;
    private Boolean schedulerEnable;
    private String associationMode;
    private Boolean ledOn;
    /**
     * The 24 and 5 suffixes mark two independent radio flags; each has its own getter and setter,
     * and neither setter touches the other.
     */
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

    /**
     * The argument is stored unchanged in associationMode; no list of allowed values is checked,
     * so any string, including null, is accepted.
     */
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

    @Override
    public String toString() {
        // Strings are wrapped in single quotes and Booleans are not, so an unset keyType prints as
        // keyType='null' while an unset ledOn prints as ledOn=null.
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
