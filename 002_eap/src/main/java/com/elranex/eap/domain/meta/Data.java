/*
 * Holds a configuration data set (roles, users, SSH, management VLAN, global enables, account,
 * wireless, portal, log, QoS, time, cs and WLAN-group settings) and binds it to JSON through
 * Jackson. Each property is mapped to its snake_case or camelCase key by @JsonProperty. Undeclared
 * keys are collected in additionalProperties and written back out, so they survive a
 * read-then-write cycle. equals, hashCode and toString work by reflection over all fields.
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
 * NON_NULL omits unset object properties. The trailing comma in the order array is legal Java
 * array-initializer syntax.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "roles",
        "users",
        "ssh",
        "managementVlan",
        "global_enable",
        "user_account_setting",
        "wireless",
        "portal_setting",
        "log_setting",
        "qos_setting",
        "time_setting",
        "cs_setting",
        "wlan_groups",
})
public class Data {

    @JsonProperty("roles")
    private List<Role> roles = new ArrayList<Role>();

    @JsonProperty("roles")
    public List<Role> getRoles() {
        return roles;
    }

    @JsonProperty("roles")
    public void setRoles(List<Role> roles) {
        this.roles = roles;
    }

    @JsonProperty("users")
    private List<User> users = new ArrayList<User>();

    @JsonProperty("users")
    public List<User> getUsers() {
        return users;
    }

    // Declared between the users getter and setter. Jackson does not depend on field placement, so
    // this ordering has no effect on mapping.
    @JsonProperty("global_enable")
    private GlobalEnable globalEnable;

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

    @JsonProperty("user_account_setting")
    private UserAccountSetting userAccountSetting;

    @JsonProperty("ssh")
    private SshSetting sshSetting;

    @JsonProperty("ssh")
    public SshSetting getSshSetting() {
        return sshSetting;
    }

    // The annotation is what pairs this setter, setSshSettng, with the "ssh" property. Without it,
    // Jackson would derive a separate property from the method name, and "ssh" would have no
    // setter.
    @JsonProperty("ssh")
    public void setSshSettng(SshSetting sshSetting) {
        this.sshSetting = sshSetting;
    }

    // The unannotated accessors below are joined to this field by its implicit name,
    // managementVlanSetting, and this annotation renames the shared property to "managementVlan".
    @JsonProperty("managementVlan")
    private ManagementVlanSetting managementVlanSetting;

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
    private Wireless wireless;

    @JsonProperty("wireless")
    public Wireless getWireless() {
        return wireless;
    }

    @JsonProperty("wireless")
    public void setWireless(Wireless wireless) {
        this.wireless = wireless;
    }

    @JsonProperty("portal_setting")
    private PortalSetting portalSetting;

    @JsonProperty("portal_setting")
    public PortalSetting getPortalSetting() {
        return portalSetting;
    }

    @JsonProperty("portal_setting")
    public void setPortalSetting(PortalSetting portalSetting) {
        this.portalSetting = portalSetting;
    }

    @JsonProperty("log_setting")
    private LogSetting logSetting;

    @JsonProperty("log_setting")
    public LogSetting getLogSetting() {
        return logSetting;
    }

    @JsonProperty("log_setting")
    public void setLogSetting(LogSetting logSetting) {
        this.logSetting = logSetting;
    }

    @JsonProperty("qos_setting")
    private QosSetting qosSetting;

    @JsonProperty("qos_setting")
    public QosSetting getQosSetting() {
        return qosSetting;
    }

    @JsonProperty("qos_setting")
    public void setQosSetting(QosSetting qosSetting) {
        this.qosSetting = qosSetting;
    }

    @JsonProperty("time_setting")
    private TimeSetting timeSetting;

    @JsonProperty("time_setting")
    public TimeSetting getTimeSetting() {
        return timeSetting;
    }

    @JsonProperty("time_setting")
    public void setTimeSetting(TimeSetting timeSetting) {
        this.timeSetting = timeSetting;
    }

    @JsonProperty("cs_setting")
    private CSSetting csSetting;

    @JsonProperty("cs_setting")
    public CSSetting getCsSetting() {
        return csSetting;
    }

    @JsonProperty("cs_setting")
    public void setCsSetting(CSSetting csSetting) {
        this.csSetting = csSetting;
    }

    @JsonProperty("wlan_groups")
    private List<WlanGroup> wlanGroups;

    @JsonProperty("wlan_groups")
    public List<WlanGroup> getWlanGroups() {
        return wlanGroups;
    }

    @JsonProperty("wlan_groups")
    public void setWlanGroups(List<WlanGroup> wlanGroups) {
        this.wlanGroups = wlanGroups;
    }

    // Kept out of JSON as a named property. Its entries are written flat by the any-getter below.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Because every field feeds the hash, replacing any setting or changing the lists or the
        // map changes the result.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(Object other) {
        // Compares every field reflectively, extra keys included, so two data sets that differ
        // only in an unknown key are not equal.
        return EqualsBuilder.reflectionEquals(this, other);
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        // Called by Jackson once per undeclared JSON key. A repeated key replaces the earlier
        // value in the map.
        this.additionalProperties.put(name, value);
    }
}
