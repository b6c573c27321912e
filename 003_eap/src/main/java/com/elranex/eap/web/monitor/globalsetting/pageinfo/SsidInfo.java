/*
 * Gathers the settings of one SSID into a mutable bean: identity and placement (id, name, band,
 * index), security mode, isolation, VLAN, broadcast and portal choices, two parallel credential
 * sets suffixed Ent and Psk, MAC filter and scheduler links, a RateLimit object and access control
 * fields. Every field is a reference type without an initializer, so each reads null until its
 * setter runs, and no accessor checks or converts a value. The class ties no field to another, so
 * both the Ent and Psk sets can hold values at once whatever securityMode holds.
 */
package com.elranex.eap.web.monitor.globalsetting.pageinfo;

import com.elranex.eap.domain.globalsetting.bean.RateLimit;

public class SsidInfo {

    private String id;
    private String name;
    private String band;
    private Integer index;
    /**
     * A bare Integer; nothing in this class maps its values to the Ent or Psk fields or checks its
     * range.
     */
    private Integer securityMode;
    /**
     * isolation and setting are free-form strings with no list of allowed values enforced.
     */
    private String isolation;
    private String setting;
    /**
     * Boxed Integer with no range check, so null here means unset.
     */
    private Integer vlanId;
    private Boolean broadcast;
    /**
     * portalEnable and portal are set separately, so portal can hold a value while portalEnable is
     * false or null.
     */
    private Boolean portalEnable;
    private String portal;
    /**
     * The Ent group (versionEnt, encryptionEnt, radiusServerIp, radiusPort, radiusPasswordEnt,
     * updatePeriodEnt) is stored exactly as given: radiusServerIp is a plain string with no
     * address format check and radiusPort has no range limit.
     */
    private Integer versionEnt;
    private Integer encryptionEnt;
    private String radiusServerIp;
    private Integer radiusPort;
    private String radiusPasswordEnt;
    private Integer updatePeriodEnt;

    /**
     * The Psk group mirrors the version, encryption and update period fields of the Ent group and
     * adds wirelessPasswordPsk; setting one group never clears the other.
     */
    private Integer versionPsk;
    private Integer encryptionPsk;
    private String wirelessPasswordPsk;
    private Integer updatePeriodPsk;

    /**
     * macListId with filteringAction, and profileId with schedulerAction, form independent pairs;
     * an id can be set while its flag stays null, and the reverse.
     */
    private Integer macListId;
    private Boolean filteringAction;
    private Integer profileId;
    private Boolean schedulerAction;

    /**
     * setRateLimit stores the caller's RateLimit object itself, so later changes made to it
     * through another reference show here too.
     */
    private RateLimit rateLimit;

    /**
     * accessControl and accessControlRuleName have accessors like the other fields but are left
     * out of toString.
     */
    private Boolean accessControl;
    private String accessControlRuleName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }


    public String getSetting() {
        return setting;
    }

    public void setSetting(String setting) {
        this.setting = setting;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBand() {
        return band;
    }

    public void setBand(String band) {
        this.band = band;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public Integer getSecurityMode() {
        return securityMode;
    }

    public void setSecurityMode(Integer securityMode) {
        this.securityMode = securityMode;
    }

    public String getIsolation() {
        return isolation;
    }

    public void setIsolation(String isolation) {
        this.isolation = isolation;
    }

    public String getPortal() {
        return portal;
    }

    public void setPortal(String portal) {
        this.portal = portal;
    }

    public Integer getVlanId() {
        return vlanId;
    }

    public void setVlanId(Integer vlanId) {
        this.vlanId = vlanId;
    }

    public Boolean getBroadcast() {
        return broadcast;
    }

    public void setBroadcast(Boolean broadcast) {
        this.broadcast = broadcast;
    }


    public Boolean getPortalEnable() {
        return portalEnable;
    }

    public void setPortalEnable(Boolean portalEnable) {
        this.portalEnable = portalEnable;
    }

    public Integer getVersionEnt() {
        return versionEnt;
    }

    public void setVersionEnt(Integer versionEnt) {
        this.versionEnt = versionEnt;
    }

    public Integer getEncryptionEnt() {
        return encryptionEnt;
    }

    public void setEncryptionEnt(Integer encryptionEnt) {
        this.encryptionEnt = encryptionEnt;
    }

    public String getRadiusServerIp() {
        return radiusServerIp;
    }

    public void setRadiusServerIp(String radiusServerIp) {
        this.radiusServerIp = radiusServerIp;
    }

    public Integer getRadiusPort() {
        return radiusPort;
    }

    public void setRadiusPort(Integer radiusPort) {
        this.radiusPort = radiusPort;
    }

    public String getRadiusPasswordEnt() {
        return radiusPasswordEnt;
    }

    public void setRadiusPasswordEnt(String radiusPasswordEnt) {
        this.radiusPasswordEnt = radiusPasswordEnt;
    }

    public Integer getUpdatePeriodEnt() {
        return updatePeriodEnt;
    }

    public void setUpdatePeriodEnt(Integer updatePeriodEnt) {
        this.updatePeriodEnt = updatePeriodEnt;
    }

    public Integer getVersionPsk() {
        return versionPsk;
    }

    public void setVersionPsk(Integer versionPsk) {
        this.versionPsk = versionPsk;
    }

    public Integer getEncryptionPsk() {
        return encryptionPsk;
    }

    public void setEncryptionPsk(Integer encryptionPsk) {
        this.encryptionPsk = encryptionPsk;
    }

    public String getWirelessPasswordPsk() {
        return wirelessPasswordPsk;
    }

    public void setWirelessPasswordPsk(String wirelessPasswordPsk) {
        this.wirelessPasswordPsk = wirelessPasswordPsk;
    }

    public Integer getUpdatePeriodPsk() {
        return updatePeriodPsk;
    }

    public void setUpdatePeriodPsk(Integer updatePeriodPsk) {
        this.updatePeriodPsk = updatePeriodPsk;
    }

    public Integer getMacListId() {
        return macListId;
    }

    public void setMacListId(Integer macListId) {
        this.macListId = macListId;
    }

    public Boolean getFilteringAction() {
        return filteringAction;
    }

    public void setFilteringAction(Boolean filteringAction) {
        this.filteringAction = filteringAction;
    }

    public Integer getProfileId() {
        return profileId;
    }

    public void setProfileId(Integer profileId) {
        this.profileId = profileId;
    }

    public Boolean getSchedulerAction() {
        return schedulerAction;
    }

    public void setSchedulerAction(Boolean schedulerAction) {
        this.schedulerAction = schedulerAction;
    }

    public RateLimit getRateLimit() {
        return rateLimit;
    }

    public void setRateLimit(RateLimit rateLimit) {
        this.rateLimit = rateLimit;
    }

    public Boolean getAccessControl() {
        return accessControl;
    }

    public void setAccessControl(Boolean accessControl) {
        this.accessControl = accessControl;
    }

    public String getAccessControlRuleName() {
        return accessControlRuleName;
    }

    public void setAccessControlRuleName(String accessControlRuleName) {
        this.accessControlRuleName = accessControlRuleName;
    }

    @Override
    public String toString() {
        // Strings print in single quotes while numbers and Booleans print bare, so a fresh
        // instance begins SsidInfo{id='null', name='null', band='null', index=null; rateLimit
        // prints through its own toString, or as null when unset.
        return "SsidInfo{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", band='" + band + '\'' +
                ", index=" + index +
                ", securityMode=" + securityMode +
                ", isolation='" + isolation + '\'' +
                ", setting='" + setting + '\'' +
                ", vlanId=" + vlanId +
                ", broadcast=" + broadcast +
                ", portalEnable=" + portalEnable +
                ", portal='" + portal + '\'' +
                ", versionEnt=" + versionEnt +
                ", encryptionEnt=" + encryptionEnt +
                ", radiusServerIp='" + radiusServerIp + '\'' +
                ", radiusPort=" + radiusPort +
                ", radiusPasswordEnt='" + radiusPasswordEnt + '\'' +
                ", updatePeriodEnt=" + updatePeriodEnt +
                ", versionPsk=" + versionPsk +
                ", encryptionPsk=" + encryptionPsk +
                ", wirelessPasswordPsk='" + wirelessPasswordPsk + '\'' +
                ", updatePeriodPsk=" + updatePeriodPsk +
                ", macListId=" + macListId +
                ", filteringAction=" + filteringAction +
                ", profileId=" + profileId +
                ", schedulerAction=" + schedulerAction +
                ", rateLimit=" + rateLimit +
                '}';
    }
}
