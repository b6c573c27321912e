/*
 * Holds the status report that a device sends as a message body, and binds it to JSON through
 * Jackson. It carries device info, client and portal-client lists, rogue and trusted AP lists,
 * per-band and LAN traffic, the system log, per-band SSID stats and wireless settings, authorized
 * users, mesh and roaming data. Each declared property is tied to its JSON key by @JsonProperty.
 * Any key with no declared property goes into additionalProperties through the any-setter, and the
 * any-getter writes it back out, so unknown keys survive a read-then-write cycle. equals, hashCode
 * and toString all work by reflection over every field, the extra-key map included.
 */
package com.elranex.eap.domain.message.body;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.elranex.eap.domain.eapstats.ClientStats;
import com.elranex.eap.domain.eapstats.DeviceInfo;
import com.elranex.eap.domain.eapstats.LanInfo;
import com.elranex.eap.domain.eapstats.MeshInfo;
import com.elranex.eap.domain.eapstats.RogueApStats;
import com.elranex.eap.domain.eapstats.SsidStats;
import com.elranex.eap.domain.eapstats.SyslogStats;
import com.elranex.eap.domain.eapstats.TrafficStats;
import com.elranex.eap.domain.eapstats.WirelessInfo;
import com.elranex.eap.domain.message.MessageBody;
import com.elranex.eap.domain.portal.AuthedUser;
import com.elranex.eap.domain.roaming.json.ReportedRoamingInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * NON_NULL leaves out null properties when writing but keeps empty lists, so the list fields below
 * come out as [] unless a setter has put null in them.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "deviceInfo",
        "clients",
        "portalAuthClients",
        "rogueApList",
        "trustApList",
        "radioTraffic_2G",
        "radioTraffic_5G",
        "lanTraffic",
        "lanInfo",
        "systemLog",
        "ssidStats_2G",
        "ssidStats_5G",
        "wSettings_2G",
        "wSettings_5G",
        "authedUsers",
        "mesh",
        "roaming"
})
public class EapInformBody implements MessageBody {

    @JsonProperty("deviceInfo")
    private DeviceInfo deviceInfo;
    @JsonProperty("clients")
    private List<ClientStats> clients = new ArrayList<ClientStats>();
    @JsonProperty("portalAuthClients")
    private List<ClientStats> portalAuthClients = new ArrayList<ClientStats>();
    @JsonProperty("rogueApList")
    private List<RogueApStats> rogueApList = new ArrayList<RogueApStats>();
    // Uses the same element type as rogueApList, so trusted and rogue entries share one shape.
    @JsonProperty("trustApList")
    private List<RogueApStats> trustApList = new ArrayList<RogueApStats>();
    // The JSON key has an underscore before the band suffix and the Java name does not, so this
    // annotation is needed for the two to match.
    @JsonProperty("radioTraffic_2G")
    private TrafficStats radioTraffic2G;
    @JsonProperty("radioTraffic_5G")
    private TrafficStats radioTraffic5G;
    @JsonProperty("lanTraffic")
    private TrafficStats lanTraffic;
    @JsonProperty("lanInfo")
    private LanInfo lanInfo;
    @JsonProperty("systemLog")
    private List<SyslogStats> systemLog = new ArrayList<SyslogStats>();
    @JsonProperty("ssidStats_2G")
    private List<SsidStats> ssidStats2G = new ArrayList<SsidStats>();
    @JsonProperty("ssidStats_5G")
    private List<SsidStats> ssidStats5G = new ArrayList<SsidStats>();
    // The explicit key keeps the getter and setter bound to "wSettings_2G". Without it, the name
    // Jackson would derive from the method names getWSettings2G and setWSettings2G might not
    // match.
    @JsonProperty("wSettings_2G")
    private WirelessInfo wSettings2G;
    @JsonProperty("wSettings_5G")
    private WirelessInfo wSettings5G;
    @JsonProperty("authedUsers")
    private List<AuthedUser> authedUsers = new ArrayList<AuthedUser>();
    @JsonProperty("mesh")
    private MeshInfo meshInfo;
    // The JSON key "roaming" comes only from this field annotation. The unannotated accessors
    // below are joined to the field through its implicit name, reportedRoamingInfo.
    @JsonProperty("roaming")
    private ReportedRoamingInfo reportedRoamingInfo;
    // @JsonIgnore stops the map from being written as its own "additionalProperties" key. Its
    // entries are written flat by the any-getter instead. It is a HashMap, so the order of extra
    // keys is not kept.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    @JsonProperty("deviceInfo")
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    @JsonProperty("deviceInfo")
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    @JsonProperty("clients")
    public List<ClientStats> getClients() {
        // Returns the live list, so any change made through it changes this body's equals and
        // hashCode results.
        return clients;
    }

    @JsonProperty("clients")
    public void setClients(List<ClientStats> clients) {
        this.clients = clients;
    }

    @JsonProperty("portalAuthClients")
    public List<ClientStats> getPortalAuthClients() {
        return portalAuthClients;
    }

    @JsonProperty("portalAuthClients")
    public void setPortalAuthClients(List<ClientStats> portalAuthClients) {
        this.portalAuthClients = portalAuthClients;
    }

    @JsonProperty("rogueApList")
    public List<RogueApStats> getRogueApList() {
        return rogueApList;
    }

    @JsonProperty("rogueApList")
    public void setRogueApList(List<RogueApStats> rogueApList) {
        this.rogueApList = rogueApList;
    }

    @JsonProperty("trustApList")
    public List<RogueApStats> getTrustApList() {
        return trustApList;
    }


    @JsonProperty("trustApList")
    public void setTrustApList(List<RogueApStats> trustApList) {
        this.trustApList = trustApList;
    }

    @JsonProperty("radioTraffic_2G")
    public TrafficStats getRadioTraffic2G() {
        return radioTraffic2G;
    }

    @JsonProperty("radioTraffic_2G")
    public void setRadioTraffic2G(TrafficStats radioTraffic2G) {
        this.radioTraffic2G = radioTraffic2G;
    }

    @JsonProperty("radioTraffic_5G")
    public TrafficStats getRadioTraffic5G() {
        return radioTraffic5G;
    }

    @JsonProperty("radioTraffic_5G")
    public void setRadioTraffic5G(TrafficStats radioTraffic5G) {
        this.radioTraffic5G = radioTraffic5G;
    }

    @JsonProperty("lanTraffic")
    public TrafficStats getLanTraffic() {
        return lanTraffic;
    }

    @JsonProperty("lanTraffic")
    public void setLanTraffic(TrafficStats lanTraffic) {
        this.lanTraffic = lanTraffic;
    }

    @JsonProperty("lanInfo")
    public LanInfo getLanInfo() {
        return lanInfo;
    }

    @JsonProperty("lanInfo")
    public void setLanInfo(LanInfo lanInfo) {
        this.lanInfo = lanInfo;
    }

    @JsonProperty("systemLog")
    public List<SyslogStats> getSystemLog() {
        return systemLog;
    }

    @JsonProperty("systemLog")
    public void setSystemLog(List<SyslogStats> systemLog) {
        this.systemLog = systemLog;
    }

    @JsonProperty("ssidStats_2G")
    public List<SsidStats> getSsidStats2G() {
        return ssidStats2G;
    }

    @JsonProperty("ssidStats_2G")
    public void setSsidStats2G(List<SsidStats> ssidStats2G) {
        this.ssidStats2G = ssidStats2G;
    }

    @JsonProperty("ssidStats_5G")
    public List<SsidStats> getSsidStats5G() {
        return ssidStats5G;
    }

    @JsonProperty("ssidStats_5G")
    public void setSsidStats5G(List<SsidStats> ssidStats5G) {
        this.ssidStats5G = ssidStats5G;
    }

    @JsonProperty("wSettings_2G")
    public WirelessInfo getWSettings2G() {
        return wSettings2G;
    }

    @JsonProperty("wSettings_2G")
    public void setWSettings2G(WirelessInfo wSettings2G) {
        this.wSettings2G = wSettings2G;
    }

    @JsonProperty("wSettings_5G")
    public WirelessInfo getWSettings5G() {
        return wSettings5G;
    }

    @JsonProperty("wSettings_5G")
    public void setWSettings5G(WirelessInfo wSettings5G) {
        this.wSettings5G = wSettings5G;
    }

    @JsonProperty("authedUsers")
    public List<AuthedUser> getAuthedUsers() {
        return authedUsers;
    }

    @JsonProperty("authedUsers")
    public void setAuthedUsers(List<AuthedUser> authedUsers) {
        this.authedUsers = authedUsers;
    }

    @JsonProperty("mesh")
    public MeshInfo getMeshInfo() {
        return meshInfo;
    }

    @JsonProperty("mesh")
    public void setMeshInfo(MeshInfo meshInfo) {
        this.meshInfo = meshInfo;
    }

    public ReportedRoamingInfo getReportedRoamingInfo() {
        return reportedRoamingInfo;
    }

    public void setReportedRoamingInfo(ReportedRoamingInfo reportedRoamingInfo) {
        this.reportedRoamingInfo = reportedRoamingInfo;
    }

    @Override
    public String toString() {
        // The reflective output lists every field, including the extra-key map, so a body with
        // large lists produces a long string.
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Hashes every field by reflection. Because the lists and the map are mutable, changing
        // their contents after the body is placed in a hashed collection changes its hash.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(Object other) {
        // Compares field by field over the same fields that hashCode uses, which keeps the two
        // consistent. Two bodies are equal when every reported value and every extra key match.
        return EqualsBuilder.reflectionEquals(this, other);
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        // Jackson writes each entry of this live map as a top-level key next to the declared
        // properties.
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        // Jackson calls this for each JSON key that has no declared property. A key that appears
        // twice overwrites the earlier value. The value is stored in Jackson's untyped form, such
        // as a Map, List, String, Number, Boolean or null.
        this.additionalProperties.put(name, value);
    }
}
