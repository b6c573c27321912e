/*
 * Holds the settings of one SSID as a Jackson data object. Every property is a boxed field that is
 * read and written through an annotated getter and setter pair, so null means "not set" and is
 * left out of the JSON on output. JSON keys that match no declared property are not dropped: the
 * any-setter stores them in a per-instance map, and the any-getter writes them back out beside the
 * declared keys, so a read-then-write round trip keeps them. Equality, hash code and the string
 * form are all built by reflection over the fields, so a field added later joins all three with no
 * further code.
 */
package com.elranex.eap.domain.eapsetting;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * NON_NULL skips each property whose value is null when writing, so a partly filled object
 * serializes to only the keys that were set, and this class cannot send an explicit JSON null. The
 * order list fixes the key order on output. authType and httpsRedirectEnable are not in it, so
 * Jackson writes them after the listed keys, and the entries of the any-getter map come after
 * those.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "id",
        "operation",
        "ssidName",
        "oldSsidName",
        "vlanId",
        "ssidBcast",
        "securityMode",
        "portal",
        "ssidIsolation",
        "wepMode",
        "wepKeyIndex",
        "wepKeyFormat1",
        "wepKeyFormat2",
        "wepKeyFormat3",
        "wepKeyFormat4",
        "wepKeyType1",
        "wepKeyType2",
        "wepKeyType3",
        "wepKeyType4",
        "wepKeyValue1",
        "wepKeyValue2",
        "wepKeyValue3",
        "wepKeyValue4",
        "wpaVer",
        "wpaCipher",
        "wpaServer",
        "wpaPort",
        "wpaKey",
        "wpaKeyUpdate",
        "pskVer",
        "pskCipher",
        "pskKey",
        "pskKeyUpdate",
        "accessCtrl",
        "accessControlRule",
        "accessControlRuleName",
        "override"
})
public class SsidC extends CommonCloneable {

    // Each field's JSON name equals its Java name and matches the name on its getter and setter.
    // Jackson names the property from these annotations, so keep all three equal when renaming
    // one.
    @JsonProperty("id")
    private Integer id;
    @JsonProperty("operation")
    private Integer operation;
    @JsonProperty("ssidName")
    private String ssidName;
    // Serialized like ssidName and set on its own; nothing in this class ties the two names
    // together or fills one from the other.
    @JsonProperty("oldSsidName")
    private String oldSsidName;
    @JsonProperty("vlanId")
    private Integer vlanId;
    // The Boolean flags here are boxed and start as null. Unboxing an unset one, for example with
    // if (getSsidBcast()), throws NullPointerException, so readers must test for null first.
    @JsonProperty("ssidBcast")
    private Boolean ssidBcast;
    @JsonProperty("securityMode")
    private Integer securityMode;
    @JsonProperty("portal")
    private Boolean portal;
    // Declared in this position but missing from the order list above, so it is written after the
    // listed keys rather than here. Its accessor pair sits near the end of the class.
    @JsonProperty("authType")
    private Integer authType;
    @JsonProperty("ssidIsolation")
    private Boolean ssidIsolation;
    @JsonProperty("wepMode")
    private Integer wepMode;
    // Stored as an Integer with no range check; nothing in this class links its value to the four
    // numbered key fields that follow.
    @JsonProperty("wepKeyIndex")
    private Integer wepKeyIndex;
    // wepKeyFormat, wepKeyType and wepKeyValue each come as four numbered fields, 1 to 4, with no
    // array or list behind them. Code that handles them by number must pick the field by name, and
    // adding a fifth means a new field, an accessor pair and an entry in the order list.
    @JsonProperty("wepKeyFormat1")
    private Integer wepKeyFormat1;
    @JsonProperty("wepKeyFormat2")
    private Integer wepKeyFormat2;
    @JsonProperty("wepKeyFormat3")
    private Integer wepKeyFormat3;
    @JsonProperty("wepKeyFormat4")
    private Integer wepKeyFormat4;
    @JsonProperty("wepKeyType1")
    private Integer wepKeyType1;
    @JsonProperty("wepKeyType2")
    private Integer wepKeyType2;
    @JsonProperty("wepKeyType3")
    private Integer wepKeyType3;
    @JsonProperty("wepKeyType4")
    private Integer wepKeyType4;
    @JsonProperty("wepKeyValue1")
    private String wepKeyValue1;
    @JsonProperty("wepKeyValue2")
    private String wepKeyValue2;
    @JsonProperty("wepKeyValue3")
    private String wepKeyValue3;
    @JsonProperty("wepKeyValue4")
    private String wepKeyValue4;
    @JsonProperty("wpaVer")
    private Integer wpaVer;
    @JsonProperty("wpaCipher")
    private Integer wpaCipher;
    @JsonProperty("wpaServer")
    private String wpaServer;
    // Stored exactly as given; this class makes no check that the value is a valid port number.
    @JsonProperty("wpaPort")
    private Integer wpaPort;
    @JsonProperty("wpaKey")
    private String wpaKey;
    @JsonProperty("wpaKeyUpdate")
    private Integer wpaKeyUpdate;
    @JsonProperty("pskVer")
    private Integer pskVer;
    @JsonProperty("pskCipher")
    private Integer pskCipher;
    @JsonProperty("pskKey")
    private String pskKey;
    @JsonProperty("pskKeyUpdate")
    private Integer pskKeyUpdate;
    @JsonProperty("accessCtrl")
    private Boolean accessCtrl;
    @JsonProperty("accessControlRule")
    private String accessControlRule;
    @JsonProperty("accessControlRuleName")
    private String accessControlRuleName;
    @JsonProperty("override")
    private Boolean override;
    // Like authType, absent from the order list, so it is written after the listed keys.
    @JsonProperty("httpsRedirectEnable")
    private Boolean httpsRedirectEnable;
    // Collects JSON keys that match no declared property; setAdditionalProperty fills it while
    // reading. JsonIgnore keeps the map from being written as a nested object, and the any-getter
    // writes its entries as top-level keys instead. It is created with each instance and never
    // replaced, so it is empty, not null, on a new object.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<>();

    /**
     * @return The id
     */
    @JsonProperty("id")
    public Integer getId() {
        return id;
    }

    /**
     * @param id The id
     */
    @JsonProperty("id")
    public void setId(Integer id) {
        // Setters store the reference as passed, with no null check or validation. Passing null
        // clears the property, so it is left out of the next serialization.
        this.id = id;
    }

    /**
     * @return The operation
     */
    @JsonProperty("operation")
    public Integer getOperation() {
        return operation;
    }

    /**
     * @param operation The operation
     */
    @JsonProperty("operation")
    public void setOperation(Integer operation) {
        // Holds a raw Integer code; this class neither checks nor interprets its value.
        this.operation = operation;
    }

    /**
     * @return The ssidName
     */
    @JsonProperty("ssidName")
    public String getSsidName() {
        return ssidName;
    }

    /**
     * @param ssidName The ssidName
     */
    @JsonProperty("ssidName")
    public void setSsidName(String ssidName) {
        this.ssidName = ssidName;
    }

    /**
     * @return The oldSsidName
     */
    @JsonProperty("oldSsidName")
    public String getOldSsidName() {
        return oldSsidName;
    }

    /**
     * @param oldSsidName The oldSsidName
     */
    @JsonProperty("oldSsidName")
    public void setOldSsidName(String oldSsidName) {
        this.oldSsidName = oldSsidName;
    }

    /**
     * @return The vlanId
     */
    @JsonProperty("vlanId")
    public Integer getVlanId() {
        return vlanId;
    }

    /**
     * @param vlanId The vlanId
     */
    @JsonProperty("vlanId")
    public void setVlanId(Integer vlanId) {
        this.vlanId = vlanId;
    }

    /**
     * @return The ssidBcast
     */
    @JsonProperty("ssidBcast")
    public Boolean getSsidBcast() {
        return ssidBcast;
    }

    /**
     * @param ssidBcast The ssidBcast
     */
    @JsonProperty("ssidBcast")
    public void setSsidBcast(Boolean ssidBcast) {
        this.ssidBcast = ssidBcast;
    }

    /**
     * @return The securityMode
     */
    @JsonProperty("securityMode")
    public Integer getSecurityMode() {
        return securityMode;
    }

    /**
     * @param securityMode The securityMode
     */
    @JsonProperty("securityMode")
    public void setSecurityMode(Integer securityMode) {
        // Set independently of the wep, wpa and psk fields below; nothing here clears or checks
        // those fields when this code changes.
        this.securityMode = securityMode;
    }

    /**
     * @return The portal
     */
    @JsonProperty("portal")
    public Boolean getPortal() {
        return portal;
    }

    /**
     * @param portal The portal
     */
    @JsonProperty("portal")
    public void setPortal(Boolean portal) {
        this.portal = portal;
    }

    /**
     * @return The ssidIsolation
     */
    @JsonProperty("ssidIsolation")
    public Boolean getSsidIsolation() {
        return ssidIsolation;
    }

    /**
     * @param ssidIsolation The ssidIsolation
     */
    @JsonProperty("ssidIsolation")
    public void setSsidIsolation(Boolean ssidIsolation) {
        this.ssidIsolation = ssidIsolation;
    }

    /**
     * @return The wepMode
     */
    @JsonProperty("wepMode")
    public Integer getWepMode() {
        return wepMode;
    }

    /**
     * @param wepMode The wepMode
     */
    @JsonProperty("wepMode")
    public void setWepMode(Integer wepMode) {
        this.wepMode = wepMode;
    }

    /**
     * @return The wepKeyIndex
     */
    @JsonProperty("wepKeyIndex")
    public Integer getWepKeyIndex() {
        return wepKeyIndex;
    }

    /**
     * @param wepKeyIndex The wepKeyIndex
     */
    @JsonProperty("wepKeyIndex")
    public void setWepKeyIndex(Integer wepKeyIndex) {
        this.wepKeyIndex = wepKeyIndex;
    }

    /**
     * @return The wepKeyFormat1
     */
    @JsonProperty("wepKeyFormat1")
    public Integer getWepKeyFormat1() {
        return wepKeyFormat1;
    }

    /**
     * @param wepKeyFormat1 The wepKeyFormat1
     */
    @JsonProperty("wepKeyFormat1")
    public void setWepKeyFormat1(Integer wepKeyFormat1) {
        this.wepKeyFormat1 = wepKeyFormat1;
    }

    /**
     * @return The wepKeyFormat2
     */
    @JsonProperty("wepKeyFormat2")
    public Integer getWepKeyFormat2() {
        return wepKeyFormat2;
    }

    /**
     * @param wepKeyFormat2 The wepKeyFormat2
     */
    @JsonProperty("wepKeyFormat2")
    public void setWepKeyFormat2(Integer wepKeyFormat2) {
        this.wepKeyFormat2 = wepKeyFormat2;
    }

    /**
     * @return The wepKeyFormat3
     */
    @JsonProperty("wepKeyFormat3")
    public Integer getWepKeyFormat3() {
        return wepKeyFormat3;
    }

    /**
     * @param wepKeyFormat3 The wepKeyFormat3
     */
    @JsonProperty("wepKeyFormat3")
    public void setWepKeyFormat3(Integer wepKeyFormat3) {
        this.wepKeyFormat3 = wepKeyFormat3;
    }

    /**
     * @return The wepKeyFormat4
     */
    @JsonProperty("wepKeyFormat4")
    public Integer getWepKeyFormat4() {
        return wepKeyFormat4;
    }

    /**
     * @param wepKeyFormat4 The wepKeyFormat4
     */
    @JsonProperty("wepKeyFormat4")
    public void setWepKeyFormat4(Integer wepKeyFormat4) {
        this.wepKeyFormat4 = wepKeyFormat4;
    }

    /**
     * @return The wepKeyType1
     */
    @JsonProperty("wepKeyType1")
    public Integer getWepKeyType1() {
        return wepKeyType1;
    }

    /**
     * @param wepKeyType1 The wepKeyType1
     */
    @JsonProperty("wepKeyType1")
    public void setWepKeyType1(Integer wepKeyType1) {
        this.wepKeyType1 = wepKeyType1;
    }

    /**
     * @return The wepKeyType2
     */
    @JsonProperty("wepKeyType2")
    public Integer getWepKeyType2() {
        return wepKeyType2;
    }

    /**
     * @param wepKeyType2 The wepKeyType2
     */
    @JsonProperty("wepKeyType2")
    public void setWepKeyType2(Integer wepKeyType2) {
        this.wepKeyType2 = wepKeyType2;
    }

    /**
     * @return The wepKeyType3
     */
    @JsonProperty("wepKeyType3")
    public Integer getWepKeyType3() {
        return wepKeyType3;
    }

    /**
     * @param wepKeyType3 The wepKeyType3
     */
    @JsonProperty("wepKeyType3")
    public void setWepKeyType3(Integer wepKeyType3) {
        this.wepKeyType3 = wepKeyType3;
    }

    /**
     * @return The wepKeyType4
     */
    @JsonProperty("wepKeyType4")
    public Integer getWepKeyType4() {
        return wepKeyType4;
    }

    /**
     * @param wepKeyType4 The wepKeyType4
     */
    @JsonProperty("wepKeyType4")
    public void setWepKeyType4(Integer wepKeyType4) {
        this.wepKeyType4 = wepKeyType4;
    }

    /**
     * @return The wepKeyValue1
     */
    @JsonProperty("wepKeyValue1")
    public String getWepKeyValue1() {
        return wepKeyValue1;
    }

    /**
     * @param wepKeyValue1 The wepKeyValue1
     */
    @JsonProperty("wepKeyValue1")
    public void setWepKeyValue1(String wepKeyValue1) {
        this.wepKeyValue1 = wepKeyValue1;
    }

    /**
     * @return The wepKeyValue2
     */
    @JsonProperty("wepKeyValue2")
    public String getWepKeyValue2() {
        return wepKeyValue2;
    }

    /**
     * @param wepKeyValue2 The wepKeyValue2
     */
    @JsonProperty("wepKeyValue2")
    public void setWepKeyValue2(String wepKeyValue2) {
        this.wepKeyValue2 = wepKeyValue2;
    }

    /**
     * @return The wepKeyValue3
     */
    @JsonProperty("wepKeyValue3")
    public String getWepKeyValue3() {
        return wepKeyValue3;
    }

    /**
     * @param wepKeyValue3 The wepKeyValue3
     */
    @JsonProperty("wepKeyValue3")
    public void setWepKeyValue3(String wepKeyValue3) {
        this.wepKeyValue3 = wepKeyValue3;
    }

    /**
     * @return The wepKeyValue4
     */
    @JsonProperty("wepKeyValue4")
    public String getWepKeyValue4() {
        return wepKeyValue4;
    }

    /**
     * @param wepKeyValue4 The wepKeyValue4
     */
    @JsonProperty("wepKeyValue4")
    public void setWepKeyValue4(String wepKeyValue4) {
        this.wepKeyValue4 = wepKeyValue4;
    }

    /**
     * @return The wpaVer
     */
    @JsonProperty("wpaVer")
    public Integer getWpaVer() {
        return wpaVer;
    }

    /**
     * @param wpaVer The wpaVer
     */
    @JsonProperty("wpaVer")
    public void setWpaVer(Integer wpaVer) {
        this.wpaVer = wpaVer;
    }

    /**
     * @return The wpaCipher
     */
    @JsonProperty("wpaCipher")
    public Integer getWpaCipher() {
        return wpaCipher;
    }

    /**
     * @param wpaCipher The wpaCipher
     */
    @JsonProperty("wpaCipher")
    public void setWpaCipher(Integer wpaCipher) {
        this.wpaCipher = wpaCipher;
    }

    /**
     * @return The wpaServer
     */
    @JsonProperty("wpaServer")
    public String getWpaServer() {
        return wpaServer;
    }

    /**
     * @param wpaServer The wpaServer
     */
    @JsonProperty("wpaServer")
    public void setWpaServer(String wpaServer) {
        this.wpaServer = wpaServer;
    }

    /**
     * @return The wpaPort
     */
    @JsonProperty("wpaPort")
    public Integer getWpaPort() {
        return wpaPort;
    }

    /**
     * @param wpaPort The wpaPort
     */
    @JsonProperty("wpaPort")
    public void setWpaPort(Integer wpaPort) {
        this.wpaPort = wpaPort;
    }

    /**
     * @return The wpaKey
     */
    @JsonProperty("wpaKey")
    public String getWpaKey() {
        return wpaKey;
    }

    /**
     * @param wpaKey The wpaKey
     */
    @JsonProperty("wpaKey")
    public void setWpaKey(String wpaKey) {
        this.wpaKey = wpaKey;
    }

    /**
     * @return The wpaKeyUpdate
     */
    @JsonProperty("wpaKeyUpdate")
    public Integer getWpaKeyUpdate() {
        return wpaKeyUpdate;
    }

    /**
     * @param wpaKeyUpdate The wpaKeyUpdate
     */
    @JsonProperty("wpaKeyUpdate")
    public void setWpaKeyUpdate(Integer wpaKeyUpdate) {
        this.wpaKeyUpdate = wpaKeyUpdate;
    }

    /**
     * @return The pskVer
     */
    @JsonProperty("pskVer")
    public Integer getPskVer() {
        return pskVer;
    }

    /**
     * @param pskVer The pskVer
     */
    @JsonProperty("pskVer")
    public void setPskVer(Integer pskVer) {
        this.pskVer = pskVer;
    }

    /**
     * @return The pskCipher
     */
    @JsonProperty("pskCipher")
    public Integer getPskCipher() {
        return pskCipher;
    }

    /**
     * @param pskCipher The pskCipher
     */
    @JsonProperty("pskCipher")
    public void setPskCipher(Integer pskCipher) {
        this.pskCipher = pskCipher;
    }

    /**
     * @return The pskKey
     */
    @JsonProperty("pskKey")
    public String getPskKey() {
        return pskKey;
    }

    /**
     * @param pskKey The pskKey
     */
    @JsonProperty("pskKey")
    public void setPskKey(String pskKey) {
        this.pskKey = pskKey;
    }

    /**
     * @return The pskKeyUpdate
     */
    @JsonProperty("pskKeyUpdate")
    public Integer getPskKeyUpdate() {
        return pskKeyUpdate;
    }

    /**
     * @param pskKeyUpdate The pskKeyUpdate
     */
    @JsonProperty("pskKeyUpdate")
    public void setPskKeyUpdate(Integer pskKeyUpdate) {
        this.pskKeyUpdate = pskKeyUpdate;
    }

    /**
     * @return The accessCtrl
     */
    @JsonProperty("accessCtrl")
    public Boolean getAccessCtrl() {
        return accessCtrl;
    }

    /**
     * @param accessCtrl The accessCtrl
     */
    @JsonProperty("accessCtrl")
    public void setAccessCtrl(Boolean accessCtrl) {
        this.accessCtrl = accessCtrl;
    }

    /**
     * @return The accessControlRule
     */
    @JsonProperty("accessControlRule")
    public String getAccessControlRule() {
        return accessControlRule;
    }

    /**
     * @param accessControlRule The accessControlRule
     */
    @JsonProperty("accessControlRule")
    public void setAccessControlRule(String accessControlRule) {
        this.accessControlRule = accessControlRule;
    }

    /**
     * @return The accessControlRuleName
     */
    @JsonProperty("accessControlRuleName")
    public String getAccessControlRuleName() {
        return accessControlRuleName;
    }

    /**
     * @param accessControlRuleName The accessControlRuleName
     */
    @JsonProperty("accessControlRuleName")
    public void setAccessControlRuleName(String accessControlRuleName) {
        this.accessControlRuleName = accessControlRuleName;
    }

    /**
     * @return The override
     */
    @JsonProperty("override")
    public Boolean getOverride() {
        return override;
    }

    /**
     * @param override The override
     */
    @JsonProperty("override")
    public void setOverride(Boolean override) {
        this.override = override;
    }

    // Unlike the other pairs, authType's accessors come setter first. Source order does not matter
    // to Jackson, which pairs them by the shared JsonProperty name.
    @JsonProperty("authType")
    public void setAuthType(Integer authType) {
        this.authType = authType;
    }

    @JsonProperty("authType")
    public Integer getAuthType() {
        return authType;
    }

    // Mapped the same way as the other flags: null means unset and is omitted on output, so a
    // caller that unboxes it must check for null first.
    @JsonProperty("httpsRedirectEnable")
    public void setHttpsRedirectEnable(Boolean httpsRedirectEnable) { this.httpsRedirectEnable = httpsRedirectEnable; }

    @JsonProperty("httpsRedirectEnable")
    public Boolean getHttpsRedirectEnable() { return httpsRedirectEnable; }


    // ToStringBuilder's reflection form lists every field, additionalProperties included, in its
    // default style: class name, identity hash, then name=value pairs in brackets.
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    // Hashes every non-static, non-transient field by reflection. The value therefore changes
    // whenever a setter runs or an extra property is added, so an instance used as a HashMap key
    // or HashSet member must not be changed while stored there, or lookups miss it.
    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    // Compares field by field through reflection, so two objects are equal only when every
    // declared field and the additionalProperties map match. A null or unrelated-class argument
    // gives false. It stays consistent with hashCode because both walk the same fields.
    @Override
    public boolean equals(Object other) {
        return EqualsBuilder.reflectionEquals(this, other);
    }

    // Returns the live map, not a copy, so a caller's put or remove changes what this object
    // serializes and how it compares. Jackson calls it when writing and emits each entry as a
    // top-level key.
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // Jackson calls this once for each unrecognized key while reading. A repeated key replaces the
    // earlier value, and each value is whatever Jackson built for untyped content, such as a map,
    // list, string, number, boolean or null.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

}
