/*
 * Holds one configuration snapshot as a Jackson-mapped bean: the role and user lists, a set of
 * global setting objects, a CS setting and the WLAN groups, each bound to a fixed JSON key. When
 * writing, null members are left out and the named keys come out in the listed order. Keys that
 * match no member are not dropped. The any-setter collects them into a map, and the any-getter
 * writes them back at the top level, so reading and then writing keeps them. Printing, hashing and
 * equality all work by reflection over every field, and that includes the map of extra keys.
 */
package com.elranex.eap.domain.meta;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.elranex.eap.domain.account.Role;
import com.elranex.eap.domain.account.User;
import com.elranex.eap.domain.globalsetting.GlobalEnable;
import com.elranex.eap.domain.globalsetting.LogSetting;
import com.elranex.eap.domain.globalsetting.ManagementVlanSetting;
import com.elranex.eap.domain.globalsetting.PortalSetting;
import com.elranex.eap.domain.globalsetting.QosSetting;
import com.elranex.eap.domain.globalsetting.SshSetting;
import com.elranex.eap.domain.globalsetting.TimeSetting;
import com.elranex.eap.domain.globalsetting.UserAccountSetting;
import com.elranex.eap.domain.globalsetting.Wireless;
import com.elranex.eap.domain.globalsetting.WlanGroup;
import com.elranex.eap.domain.system.CSSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * NON_NULL drops a member from the output only while it is null, so the order list below fixes the
 * position of each key that is present.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder(value={"roles","users","ssh","managementVlan","global_enable","user_account_setting"
        ,"wireless","portal_setting","log_setting","qos_setting","time_setting","cs_setting","wlan_groups"})
public class Data {

    // Roles and users start as empty lists, so they are written as empty arrays rather than
    // omitted, and their getters return null only if a setter was given null.
    @JsonProperty("roles")
    private List<Role> roles = new ArrayList<>();
    @JsonProperty("users")
    private List<User> users = new ArrayList<>();
    @JsonProperty("global_enable")
    private GlobalEnable globalEnable;
    @JsonProperty("user_account_setting")
    private UserAccountSetting userAccountSetting;
	@JsonProperty("ssh")
	private SshSetting sshSetting;
    @JsonProperty("managementVlan")
    private ManagementVlanSetting managementVlanSetting;
    @JsonProperty("wireless")
    private Wireless wireless;
    @JsonProperty("portal_setting")
    private PortalSetting portalSetting;
    @JsonProperty("log_setting")
    private LogSetting logSetting;
    @JsonProperty("qos_setting")
    private QosSetting qosSetting;
    @JsonProperty("time_setting")
    private TimeSetting timeSetting;
    @JsonProperty("cs_setting")
    private CSSetting csSetting;
    // No initializer here, so wlan_groups stays null and is left out of the output until a list is
    // set.
    @JsonProperty("wlan_groups")
    private List<WlanGroup> wlanGroups;
    // JsonIgnore stops the map from appearing as a key of its own; its entries travel only through
    // the any-getter and any-setter below.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<>();

    // Returns the stored list itself, so adding to it changes this object, and also its hash code
    // and equality, without a setter call.
    @JsonProperty("roles")
    public List<Role> getRoles() {
        return roles;
    }

    @JsonProperty("roles")
    public void setRoles(List<Role> roles) {
        this.roles = roles;
    }

    @JsonProperty("users")
    public List<User> getUsers() {
        return users;
    }

    @JsonProperty("users")
    public void setUsers(List<User> users) {
        this.users = users;
    }

    @JsonProperty("global_enable")
    public GlobalEnable getGlobalEnable() {
        return globalEnable;
    }

    @JsonProperty("global_enable")
    public void setGlobalEnable(GlobalEnable globalEnable) {
    	this.globalEnable = globalEnable;
    }

    @JsonProperty("ssh")
	public SshSetting getSshSetting() {
		return sshSetting;
	}
    
    // The JsonProperty annotation binds this setter to the "ssh" key, so the method's own name
    // plays no part in the JSON mapping.
    @JsonProperty("ssh")
	public void setSshSettng(SshSetting sshSetting) {
		this.sshSetting = sshSetting;
	}

    // These accessors carry no annotation. Jackson links them to the field through the bean name
    // managementVlanSetting, and the field's annotation then names the key "managementVlan".
    public ManagementVlanSetting getManagementVlanSetting() {
        return managementVlanSetting;
    }

    public void setManagementVlanSetting(ManagementVlanSetting managementVlanSetting) {
        this.managementVlanSetting = managementVlanSetting;
    }

    @JsonProperty("user_account_setting")
    public UserAccountSetting getUserAccountSetting() {
        return userAccountSetting;
    }

    @JsonProperty("user_account_setting")
    public void setUserAccountSetting(UserAccountSetting userAccountSetting) {
        this.userAccountSetting = userAccountSetting;
    }

    @JsonProperty("wireless")
    public Wireless getWireless() {
        return wireless;
    }

    @JsonProperty("wireless")
    public void setWireless(Wireless wireless) {
        this.wireless = wireless;
    }

    @JsonProperty("portal_setting")
    public PortalSetting getPortalSetting() {
        return portalSetting;
    }

    @JsonProperty("portal_setting")
    public void setPortalSetting(PortalSetting portalSetting) {
        this.portalSetting = portalSetting;
    }

    @JsonProperty("log_setting")
    public LogSetting getLogSetting() {
        return logSetting;
    }

    @JsonProperty("log_setting")
    public void setLogSetting(LogSetting logSetting) {
        this.logSetting = logSetting;
    }

    @JsonProperty("qos_setting")
    public QosSetting getQosSetting() {
        return qosSetting;
    }

    @JsonProperty("qos_setting")
    public void setQosSetting(QosSetting qosSetting) {
        this.qosSetting = qosSetting;
    }

    @JsonProperty("time_setting")
    public TimeSetting getTimeSetting() {
        return timeSetting;
    }

    @JsonProperty("time_setting")
    public void setTimeSetting(TimeSetting timeSetting) {
        this.timeSetting = timeSetting;
    }

    @JsonProperty("cs_setting")
    public CSSetting getCsSetting() {
        return csSetting;
    }

    @JsonProperty("cs_setting")
    public void setCsSetting(CSSetting csSetting) {
        this.csSetting = csSetting;
    }

    @JsonProperty("wlan_groups")
    public List<WlanGroup> getWlanGroups() {
        return wlanGroups;
    }

    @JsonProperty("wlan_groups")
    public void setWlanGroups(List<WlanGroup> wlanGroups) {
        this.wlanGroups = wlanGroups;
    }

    // Reflection prints every field, so large role or user lists make the string long.
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    // The hash covers every field, including the mutable lists and the extra-key map, so changing
    // any of them changes the hash of an instance already held in a hash-based collection.
    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    // Compares field by field through reflection, so two snapshots that differ only in an unknown
    // key are not equal.
    @Override
    public boolean equals(Object other) {
        return EqualsBuilder.reflectionEquals(this, other);
    }

    // Returns the live map, and Jackson writes each entry as a top-level key next to the named
    // ones.
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // Called once for each unmatched key during reading. A key seen twice keeps only its last
    // value, because the map's put replaces the earlier one.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }
}
