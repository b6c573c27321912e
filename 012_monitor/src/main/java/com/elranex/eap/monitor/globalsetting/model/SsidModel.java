/*
 * Holds the full configuration of one SSID as a mutable bean. It groups identity and radio fields,
 * enterprise RADIUS fields, PSK fields, MAC filtering, scheduler, rate limit and access control.
 * Every field is a wrapper or reference type with no initializer, so any setting not supplied
 * stays null. Both security groups can be filled at once and are stored independently; nothing
 * here picks one by securityMode. toString gives a one-line form in which both passwords are
 * masked.
 */
package com.elranex.eap.monitor.globalsetting.model;

import com.elranex.eap.domain.globalsetting.bean.RateLimit;

public class SsidModel {
    /**
     * id is a String and index an Integer; they are separate values and nothing in this class ties
     * them together.
     */
    private String id;
    private String name;
    private String band;
    private Integer index;
    /**
     * Stored as a raw Integer; this class applies no range and no mapping to named modes.
     */
    private Integer securityMode;
    private String isolation;
    private String setting;
    private Integer vlanId;
    /**
     * Being a Boolean wrapper, this flag and the other flags below can be true, false or null, and
     * null means no choice was supplied.
     */
    private Boolean broadcast;
    private Boolean portalEnable;
    private String portal;
    // Enterprise: RADIUS authentication
    private Integer versionEnt;
    private Integer encryptionEnt;
    /**
     * Stored as given; no address format or port range is checked here or on radiusPort.
     */
    private String radiusServerIp;
    private Integer radiusPort;
    /**
     * The getter returns this value unmasked; only toString hides it.
     */
    private String radiusPasswordEnt;
    private Integer updatePeriodEnt;
    // PSK
    private Integer versionPsk;
    private Integer encryptionPsk;
    /**
     * As with the RADIUS password, the getter returns the value as set, and only toString replaces
     * it.
     */
    private String wirelessPasswordPsk;
    private Integer updatePeriodPsk;

    //macFilter -->Mac filtering
    private Integer macListId;
    /**
     * Set independently of macListId, so either one can be present without the other.
     */
    private Boolean filteringAction;
    // scheduler
    private Integer profileId;
    private Boolean schedulerAction;

    //rateLimit
    private RateLimit rateLimit;
    //AC
    private Boolean accessControl;
    private String accessControlRuleName;
    /**
     * A String, separate from id. The same field name appears on WlanGroupModel, next to name and
     * band.
     */
    private String wlanId;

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

    /**
     * Returns the held RateLimit reference, so changes made through it show up in this model.
     */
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

    public String getWlanId() {
        return wlanId;
    }

    public void setWlanId(String wlanId) {
        this.wlanId = wlanId;
    }

    @Override
    public String toString() {
        // Builds the line in field order. Strings are single-quoted, numbers and flags are printed
        // bare, and a null string prints as 'null'; for example, an unset id gives id='null'. Each
        // password prints as null when unset and as '****' for any other value, so the secret
        // itself never reaches the output. rateLimit is printed with RateLimit's own toString.
        return "SsidModel{" +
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
                ", radiusPasswordEnt=" + (radiusPasswordEnt == null ? "null" : "'****'") +
                ", updatePeriodEnt=" + updatePeriodEnt +
                ", versionPsk=" + versionPsk +
                ", encryptionPsk=" + encryptionPsk +
                ", wirelessPasswordPsk=" + (wirelessPasswordPsk == null ? "null" : "'****'") +
                ", updatePeriodPsk=" + updatePeriodPsk +
                ", macListId=" + macListId +
                ", filteringAction=" + filteringAction +
                ", profileId=" + profileId +
                ", schedulerAction=" + schedulerAction +
                ", rateLimit=" + rateLimit +
                ", wlanId=" + wlanId +
                '}';
    }


}
