/*
 * Holds one full set of configuration sections (roles, users, SSH, management VLAN, wireless,
 * portal, logging, QoS, time, mesh, roaming, band steering and others) as a plain bean that
 * Jackson maps to and from a single JSON object. Each section is a field whose JSON key comes from
 * its @JsonProperty annotation. The class-level annotations leave null sections out of the output
 * and fix the key order. Keys that match no field are kept in a side map when read and written
 * back out when serialized, so unknown content survives a round trip. Equality, hashing and
 * toString all work by reflection over every field.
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
import com.elranex.eap.domain.globalsetting.BandSteering;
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
import com.elranex.eap.domain.mesh.document.MeshSetting;
import com.elranex.eap.domain.roaming.document.RoamingSetting;
import com.elranex.eap.domain.system.CSSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Sections left null are not written at all. Roles and users start as empty lists, so they appear
 * as [] unless a caller sets them to null. wlanGroups starts null and is omitted until it is set.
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
        "meshSetting",
        "roamingSetting",
        "bandSteering"
})
public class Data {
    // Both lists start empty rather than null, so entries can be added to a freshly built Data
    // without a null check.
    @JsonProperty("roles")
    private List<Role> roles = new ArrayList<Role>();
    @JsonProperty("users")
    private List<User> users = new ArrayList<User>();

    @JsonProperty("global_enable")
    private GlobalEnable globalEnable;

    @JsonProperty("user_account_setting")
    private UserAccountSetting userAccountSetting;

    // The JSON key "ssh" differs from the Java name; it is repeated on the getter and on one of
    // the two setters.
    @JsonProperty("ssh")
    private SshSetting sshSetting;

    // The annotated fields from here on whose accessors carry no annotation still get their JSON
    // key from the field, because Jackson joins a field with the getter and setter of the same
    // property name. For example, getManagementVlanSetting is read and written under
    // "managementVlan".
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

    @JsonProperty("wlan_groups")
    private List<WlanGroup> wlanGroups;

    @JsonProperty("meshSetting")
    private MeshSetting meshSetting;

    @JsonProperty("roamingSetting")
    private RoamingSetting roamingSetting;

    @JsonProperty("bandSteering")
    private BandSteering bandSteering;
    
    // The map is ignored as a property in its own right; its entries are handled by the any-getter
    // and any-setter below.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    public Data() {
    }

    @JsonProperty("roles")
    public List<Role> getRoles() {
        return roles;
    }

    // Stores the caller's list reference as given; passing null removes the "roles" key from
    // output because of NON_NULL.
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

    public void setSshSetting(SshSetting sshSetting) {
        this.sshSetting = sshSetting;
    }

    // This setter and setSshSetting write the same field; this one carries the explicit "ssh"
    // name.
    @JsonProperty("ssh")
    public void setSshSettng(SshSetting sshSetting) {
        this.sshSetting = sshSetting;
    }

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

    public MeshSetting getMeshSetting() {
        return meshSetting;
    }

    public void setMeshSetting(MeshSetting meshSetting) {
        this.meshSetting = meshSetting;
    }

    public RoamingSetting getRoamingSetting() {
        return roamingSetting;
    }

    public void setRoamingSetting(RoamingSetting roamingSetting) {
        this.roamingSetting = roamingSetting;
    }

    public BandSteering getBandSteering() {
        return bandSteering;
    }

    public void setBandSteering(BandSteering bandSteering) {
        this.bandSteering = bandSteering;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    // Hashes every instance field by reflection, including additionalProperties, matching equals
    // below. A Data changed after being put in a HashSet or used as a map key will therefore no
    // longer be found there.
    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(Object other) {
        // Two objects are equal only when every field, including the extra-key map, is equal; a
        // null list and an empty list count as different.
        return EqualsBuilder.reflectionEquals(this, other);
    }

    // Each entry is written as a top-level key next to the named sections, not nested under a
    // wrapper key.
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // Jackson calls this for each input key with no matching property. For example, reading
    // {"ssh":{},"foo":1} sets sshSetting and stores "foo"→1 here, which is later written back out.
    // A repeated key overwrites the earlier value.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

}
