/*
 * Ssid is a MongoDB document holding the settings of one SSID: name, VLAN, security mode, and the
 * enterprise, PSK and WEP credential groups. It also holds the MAC filter, scheduler, rate limit,
 * access control, portal and RADIUS options. Bean Validation constraints sit on the fields and on
 * two getters, and nested beans are validated by cascade. The RADIUS server IP and RADIUS password
 * are encrypted by their setters and decrypted by their getters, so the stored fields always hold
 * cipher text. Several display names are transient: they are never stored and must be filled in
 * after loading.
 */
package com.elranex.eap.domain.globalsetting;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.elranex.eap.domain.globalsetting.bean.RadiusAccounting;
import com.elranex.eap.domain.globalsetting.bean.RadiusMacAuth;
import com.elranex.eap.domain.globalsetting.bean.RateLimit;
import com.elranex.eap.util.ReversibleStringCipher;

import javax.validation.Valid;
import javax.validation.constraints.Pattern;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.Range;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * No collection name is given, so Spring Data MongoDB derives it from the class name. Spring Data
 * reads and writes the fields directly, not through the accessors, so documents hold the raw field
 * contents, including the encrypted RADIUS values.
 */
@Document
public class Ssid {
    /**
     * Mapped to the MongoDB _id. idInt is a separate integer with no mapping annotation.
     */
    @Id
    private String id;

    private Integer idInt;

    /**
     * This is a primitive int, so an unset value reads as 0, never null. It is reachable only
     * through the deprecated accessors.
     */
    private int radioId;
    @Length(min = 1, max = 32, message = "Length of SSID name is from 1 to 32.")
    private String name;
    private String band;

    /**
     * The inclusive range is 0 to 4094, and a null value passes the check.
     */
    @Range(min = 0, max = 4094, message = "Value of Vlan ID is from 0 to 4094.")
    private Integer vlanId;
    private Boolean broadcast;

    @Range(min = 0, max = 3, message = "Value of Security Mode is from 0 to 3.")
    private Integer securityMode;

    private String portalId;

    private Boolean isolation;

    /**
     * Both enterprise values default to 0, which lies inside the accepted 0 to 3 range, so a new
     * object passes validation without setting them.
     */
    @Range(min = 0, max = 3, message = "Value of Version is from 1 to 3.")
    private Integer versionEnt = 0;
    @Range(min = 0, max = 3, message = "Value of Encryption is from 1 to 3")
    private Integer encryptionEnt = 0;
    /**
     * This field holds the output of ReversibleStringCipher.encrypt. Read it through
     * getRadiusServerIp to get the decrypted form.
     */
    private String radiusServerIp;
    /**
     * The port is checked against the inclusive range 0 to 65535.
     */
    @Range(min = 0, max = 65535, message = "Value of Radius Port is form 0 to 65535.")
    private Integer radiusPort;
    /**
     * Like radiusServerIp, this field holds cipher text written by its setter.
     */
    private String radiusPasswordEnt;
    private Integer updatePeriodEnt;

    /**
     * The PSK pair has the same 0 defaults and 0 to 3 ranges as the enterprise pair.
     */
    @Range(min = 0, max = 3, message = "Value of Version is from 1 to 3.")
    private Integer versionPsk = 0;
    @Range(min = 0, max = 3, message = "Value of Encryption is from 1 to 3")
    private Integer encryptionPsk = 0;
    /**
     * A value matches one of two branches. The first is 8 to 63 characters of letters, digits,
     * ASCII punctuation or space. The second is 8 to 64 hex digits. A 64-digit hex string matches
     * only the second branch, and any 7-character value fails both. Unlike the RADIUS password,
     * this field is stored and returned unchanged.
     */
    @Pattern(regexp = "^([A-Za-z0-9\\p{Punct} ]{8,63}|[0-9a-fA-F]{8,64})$", message="Not support '+#&=|<>^\\' in this field.")
    private String wirelessPasswordPsk;
    private Integer updatePeriodPsk;

    /**
     * wepMode accepts 1 to 3 and wepKeyIndex accepts 1 to 4, matching the four numbered key sets
     * below. Both default to 1.
     */
    @Range(min = 1, max = 3, message = "Value of WEP Type is from 1 to 3.")
    private Integer wepMode = 1;
    @Range(min = 1, max = 4, message = "Value of Key Select is from 1 to 4.")
    private Integer wepKeyIndex = 1;
    /**
     * Each of the four key formats is limited to 1 or 2 and defaults to 1.
     */
    @Range(min = 1, max = 2, message = "Value of WEP Key Format is from 1 to 2.")
    private Integer wepKeyFormat1 = 1;
    @Range(min = 1, max = 2, message = "Value of WEP Key Format is from 1 to 2.")
    private Integer wepKeyFormat2 = 1;
    @Range(min = 1, max = 2, message = "Value of WEP Key Format is from 1 to 2.")
    private Integer wepKeyFormat3 = 1;
    @Range(min = 1, max = 2, message = "Value of WEP Key Format is from 1 to 2.")
    private Integer wepKeyFormat4 = 1;
    /**
     * The key types default to 5 and, unlike the formats, have no validation constraint. The key
     * values below are unconstrained too.
     */
    private Integer wepKeyType1 = 5;
    private Integer wepKeyType2 = 5;
    private Integer wepKeyType3 = 5;
    private Integer wepKeyType4 = 5;
    private String wepKeyValue1;
    private String wepKeyValue2;
    private String wepKeyValue3;
    private String wepKeyValue4;

    private Integer macFilterId;
    @Transient
    private String filterName;
    private Boolean filteringAction;

    private Integer schedulerId;
    /**
     * This field is transient like filterName, so it is not persisted and must be filled in after
     * loading.
     */
    @Transient
    private String schedulerName;
    private Boolean schedulerAction;

    @Valid
    private RateLimit rateLimit;

    private Boolean accessControl;
    /**
     * Marked for a single-field MongoDB index so lookups by rule stay indexed.
     */
    @Indexed
    private String accessControlRule;
    private String accessControlRuleName;

    /**
     * Indexed like accessControlRule, so lookups by site can use the index.
     */
    @Indexed
    private String site;
    private String wlanId;
    /**
     * wlanName and portalName are transient and are not stored alongside wlanId and portalId.
     */
    @Transient
    private String wlanName;
    @Transient
    private String portalName;
    private Boolean portalEnable;
    /**
     * Both RADIUS beans are validated by cascade. A null bean is skipped.
     */
    @Valid
    private RadiusAccounting radiusAccounting;
    @Valid
    private RadiusMacAuth radiusMacAuth;
    private Boolean vlanEnable;

    private Integer bandInfo;

    public Boolean getPortalEnable() {
        return portalEnable;
    }

    public void setPortalEnable(Boolean portalEnable) {
        this.portalEnable = portalEnable;
    }

    public String getWlanId() {
        return wlanId;
    }

    public void setWlanId(String wlanId) {
        this.wlanId = wlanId;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getIdInt() {
        return idInt;
    }

    public void setIdInt(Integer idInt) {
        this.idInt = idInt;
    }

    /**
     * Deprecated along with band. Because the field is primitive, the getter never returns null.
     */
    @Deprecated
    public int getRadioId() {
        return radioId;
    }

    @Deprecated
    public void setRadioId(int radioId) {
        this.radioId = radioId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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


    /**
     * The name has no get or is prefix, so bean tools and Jackson do not treat this as a property.
     * It returns true whenever portalId is non-null.
     */
    public Boolean portalIdExist() {
        return portalId != null;
    }

    public Boolean getIsolation() {
        return isolation;
    }

    public void setIsolation(Boolean isolation) {
        this.isolation = isolation;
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

    @Pattern(regexp="^$|\\b((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\b",
            message="Value of Radius Server Ip should be correct ip address.")
    public String getRadiusServerIp() {
        // Jackson serializes through this getter, so JSON output carries the decrypted value.
        return ReversibleStringCipher.decrypt(radiusServerIp);
    }

    public void setRadiusServerIp(String radiusServerIp) {
        // Every set encrypts its input. Spring Data loads the field directly and skips this
        // setter, so stored values are not encrypted twice. Passing getPlainRadiusServerIp output
        // into this setter would encrypt the value twice.
        this.radiusServerIp = ReversibleStringCipher.encrypt(radiusServerIp);
    }

    @JsonIgnore
    public String getPlainRadiusServerIp() {
        return radiusServerIp;
    }

    public Integer getRadiusPort() {
        return radiusPort;
    }

    public void setRadiusPort(Integer radiusPort) {
        this.radiusPort = radiusPort;
    }

    /**
     * The password must be 1 to 128 characters in the range '!' (octal 041) to '~' (octal 176), so
     * spaces are rejected. The check runs on the decrypted value returned below.
     */
    @Pattern(regexp = "^[\\041-\\0176]{1,128}$", message = "RADIUS password should be 1~128 visible ASCII characters")
    public String getRadiusPasswordEnt() {
        return ReversibleStringCipher.decrypt(radiusPasswordEnt);
    }

    public void setRadiusPasswordEnt(String radiusPasswordEnt) {
        // The password is encrypted on every set. Pair this setter with getRadiusPasswordEnt, not
        // with getPlainRadiusPasswordEnt, to copy the value without encrypting it twice.
        this.radiusPasswordEnt = ReversibleStringCipher.encrypt(radiusPasswordEnt);
    }

    /**
     * Returns the cipher text as stored, and is hidden from JSON.
     */
    @JsonIgnore
    public String getPlainRadiusPasswordEnt() {
        return radiusPasswordEnt;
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

    public Integer getSecurityMode() {
        return securityMode;
    }

    public void setSecurityMode(Integer securityMode) {
        this.securityMode = securityMode;
    }

    @Deprecated
    public String getBand() {
        return band;
    }

    @Deprecated
    public void setBand(String band) {
        this.band = band;
    }

    public Integer getMacFilterId() {
        return macFilterId;
    }

    public void setMacFilterId(Integer macFilterId) {
        this.macFilterId = macFilterId;
    }

    public Boolean getFilteringAction() {
        return filteringAction;
    }

    public void setFilteringAction(Boolean filteringAction) {
        this.filteringAction = filteringAction;
    }

    public Integer getSchedulerId() {
        return schedulerId;
    }

    public void setSchedulerId(Integer schedulerId) {
        this.schedulerId = schedulerId;
    }

    public Boolean getSchedulerAction() {
        return schedulerAction;
    }

    public void setSchedulerAction(Boolean schedulerAction) {
        this.schedulerAction = schedulerAction;
    }

    public Integer getWepMode() {
        return wepMode;
    }

    public void setWepMode(Integer wepMode) {
        this.wepMode = wepMode;
    }

    public Integer getWepKeyIndex() {
        return wepKeyIndex;
    }

    public void setWepKeyIndex(Integer wepKeyIndex) {
        this.wepKeyIndex = wepKeyIndex;
    }

    public Integer getWepKeyFormat1() {
        return wepKeyFormat1;
    }

    public void setWepKeyFormat1(Integer wepKeyFormat1) {
        this.wepKeyFormat1 = wepKeyFormat1;
    }

    public Integer getWepKeyFormat2() {
        return wepKeyFormat2;
    }

    public void setWepKeyFormat2(Integer wepKeyFormat2) {
        this.wepKeyFormat2 = wepKeyFormat2;
    }

    public Integer getWepKeyFormat3() {
        return wepKeyFormat3;
    }

    public void setWepKeyFormat3(Integer wepKeyFormat3) {
        this.wepKeyFormat3 = wepKeyFormat3;
    }

    public Integer getWepKeyFormat4() {
        return wepKeyFormat4;
    }

    public void setWepKeyFormat4(Integer wepKeyFormat4) {
        this.wepKeyFormat4 = wepKeyFormat4;
    }

    public Integer getWepKeyType1() {
        return wepKeyType1;
    }

    public void setWepKeyType1(Integer wepKeyType1) {
        this.wepKeyType1 = wepKeyType1;
    }

    public Integer getWepKeyType2() {
        return wepKeyType2;
    }

    public void setWepKeyType2(Integer wepKeyType2) {
        this.wepKeyType2 = wepKeyType2;
    }

    public Integer getWepKeyType3() {
        return wepKeyType3;
    }

    public void setWepKeyType3(Integer wepKeyType3) {
        this.wepKeyType3 = wepKeyType3;
    }

    public Integer getWepKeyType4() {
        return wepKeyType4;
    }

    public void setWepKeyType4(Integer wepKeyType4) {
        this.wepKeyType4 = wepKeyType4;
    }

    public String getWepKeyValue1() {
        return wepKeyValue1;
    }

    public void setWepKeyValue1(String wepKeyValue1) {
        this.wepKeyValue1 = wepKeyValue1;
    }

    public String getWepKeyValue2() {
        return wepKeyValue2;
    }

    public void setWepKeyValue2(String wepKeyValue2) {
        this.wepKeyValue2 = wepKeyValue2;
    }

    public String getWepKeyValue3() {
        return wepKeyValue3;
    }

    public void setWepKeyValue3(String wepKeyValue3) {
        this.wepKeyValue3 = wepKeyValue3;
    }

    public String getWepKeyValue4() {
        return wepKeyValue4;
    }

    public void setWepKeyValue4(String wepKeyValue4) {
        this.wepKeyValue4 = wepKeyValue4;
    }

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public String getSchedulerName() {
        return schedulerName;
    }

    public void setSchedulerName(String schedulerName) {
        this.schedulerName = schedulerName;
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

    public String getAccessControlRule() {
        return accessControlRule;
    }

    public void setAccessControlRule(String accessControlRule) {
        this.accessControlRule = accessControlRule;
    }

    public String getAccessControlRuleName() {
        return accessControlRuleName;
    }

    public void setAccessControlRuleName(String accessControlRuleName) {
        this.accessControlRuleName = accessControlRuleName;
    }

    public String getWlanName() {
        return wlanName;
    }

    public void setWlanName(String wlanName) {
        this.wlanName = wlanName;
    }

    /**
     * Reflection reads the fields directly, so the two RADIUS values print in their stored
     * encrypted form and the transient names print whatever was last set.
     */
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    public String getPortalId() {
        return portalId;
    }

    public void setPortalId(String portalId) {
        this.portalId = portalId;
    }

    public RadiusAccounting getRadiusAccounting() {
        return radiusAccounting;
    }

    public void setRadiusAccounting(RadiusAccounting radiusAccounting) {
        this.radiusAccounting = radiusAccounting;
    }

    public RadiusMacAuth getRadiusMacAuth() {
        return radiusMacAuth;
    }

    public void setRadiusMacAuth(RadiusMacAuth radiusMacAuth) {
        this.radiusMacAuth = radiusMacAuth;
    }

    public Boolean getVlanEnable() {
        return vlanEnable;
    }

    public void setVlanEnable(Boolean vlanEnable) {
        this.vlanEnable = vlanEnable;
    }

    public Integer getBandInfo() {
        return bandInfo;
    }

    public void setBandInfo(Integer bandInfo) {
        this.bandInfo = bandInfo;
    }

    public String getPortalName() {
        return portalName;
    }

    public void setPortalName(String portalName) {
        this.portalName = portalName;
    }
}
