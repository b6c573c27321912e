/*
 * Carries one configuration message as a Jackson-mapped bean. Each setting group has its own
 * field, bound to a fixed JSON key, and groups that differ by radio are split into a 2G and a 5G
 * half. Callers fill it through the setters, Jackson writes it out in the key order fixed on the
 * class, and reading JSON fills it through the same accessors. Null fields are left out of the
 * output, while most list fields start as empty lists and so appear as [] unless set to null. Keys
 * with no matching field are kept in a side map and written back out, and equality, hashing and
 * the text form are all derived by reflection over every field.
 */
package com.elranex.eap.domain.message.body;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.elranex.eap.domain.eapsetting.BindVlanConfig;
import com.elranex.eap.domain.eapsetting.BindVlansEntry;
import com.elranex.eap.domain.eapsetting.ClientConfig;
import com.elranex.eap.domain.eapsetting.ClientControl;
import com.elranex.eap.domain.eapsetting.ClientRateConfig;
import com.elranex.eap.domain.eapsetting.ControllerInfo;
import com.elranex.eap.domain.eapsetting.DaylightSaving;
import com.elranex.eap.domain.eapsetting.LanPortSettingsConfig;
import com.elranex.eap.domain.eapsetting.LanSetting;
import com.elranex.eap.domain.eapsetting.Led;
import com.elranex.eap.domain.eapsetting.LoadBalanceConfig;
import com.elranex.eap.domain.eapsetting.LogConfig;
import com.elranex.eap.domain.eapsetting.MacFilterAssocConfig;
import com.elranex.eap.domain.eapsetting.MacFilterConfig;
import com.elranex.eap.domain.eapsetting.MacFilterGlobal;
import com.elranex.eap.domain.eapsetting.ManagementVlanConfig;
import com.elranex.eap.domain.eapsetting.PortalConfig;
import com.elranex.eap.domain.eapsetting.PortalFreePolicyConfig;
import com.elranex.eap.domain.eapsetting.QosConfig;
import com.elranex.eap.domain.eapsetting.RadioRssi;
import com.elranex.eap.domain.eapsetting.RogueApConfig;
import com.elranex.eap.domain.eapsetting.RogueApGlobal;
import com.elranex.eap.domain.eapsetting.SchedulerAssocAp;
import com.elranex.eap.domain.eapsetting.SchedulerAssocConfig;
import com.elranex.eap.domain.eapsetting.SchedulerConfig;
import com.elranex.eap.domain.eapsetting.SchedulerGlobal;
import com.elranex.eap.domain.eapsetting.SshConfig;
import com.elranex.eap.domain.eapsetting.SsidConfig;
import com.elranex.eap.domain.eapsetting.SsidRateLimit;
import com.elranex.eap.domain.eapsetting.SystemConfig;
import com.elranex.eap.domain.eapsetting.TimeConfig;
import com.elranex.eap.domain.eapsetting.TrunkConfig;
import com.elranex.eap.domain.eapsetting.UserAccountConfig;
import com.elranex.eap.domain.eapsetting.WirelessAdvConfig;
import com.elranex.eap.domain.eapsetting.WirelessBasicConfig;
import com.elranex.eap.domain.eapsetting.upgrade.UpgradeFile;
import com.elranex.eap.domain.globalsetting.BandSteering;
import com.elranex.eap.domain.globalsetting.ControllerSetting;
import com.elranex.eap.domain.globalsetting.bean.AccessControlRule;
import com.elranex.eap.domain.mesh.pojo.Mesh;
import com.elranex.eap.domain.message.MessageBody;
import com.elranex.eap.domain.roaming.json.IssuedRoamingInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * With NON_NULL, a null field is skipped entirely, so a receiver sees a missing key rather than a
 * null value; an empty list is not null and is still written. The order list fixes the key
 * sequence of the output regardless of declaration order. For example, clientRateConfig is written
 * between trunkConfig and portalHttpPort even though its field is declared last. Extra keys
 * collected in the side map are written after the listed ones.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "lanSetting",
        "bindVlan",
        "bindVlans",
        "lanPortSettings",
        "wirelessBasic_2G",
        "wirelessBasic_5G",
        "wirelessAdv_2G",
        "wirelessAdv_5G",
        "loadBalance_2G",
        "loadBalance_5G",
        "bandSteering",
        "accessControlRules",
        "ssid_2G",
        "ssid_5G",
        "portalConfigList",
        "portalFreePolicyConfig",
        "macFilterGlobal",
        "macFilterList",
        "macFilterAssoc",
        "schedulerGlobal",
        "schedulerList",
        "schedulerAssoc",
        "schedulerAssocAp",
        "qosConfig_2G",
        "qosConfig_5G",
        "rogueApGlobal",
        "rogueApSetting",
        "logSetting",
        "led",
        "ssh",
        "managementVlan",
        "userAccount",
        "timeSetting",
        "daylightSaving",
        "system",
        "clientConfig",
        "upgradeFile",
        "sequenceId",
        "configVersion",
        "region",
        "limits_2G",
        "limits_5G",
        "rssi_2G",
        "rssi_5G",
        "clientOperation",
        "controllerInfo",
        "trunkConfig",
        "clientRateConfig",
        "portalHttpPort",
        "mesh",
        "roaming",
        "controllerSetting"
})

public class EapConfigBody implements MessageBody {
    @JsonProperty("lanSetting")
    private LanSetting lanSetting;
    @JsonProperty("bindVlan")
    private BindVlanConfig bindVlanConfig;

    // Unlike most list fields here, this one starts as null, so the bindVlans key is absent from
    // output until a list is set; an empty list set here is written as []. It sits alongside the
    // single bindVlan object, and both may be present at once.
    @JsonProperty("bindVlans")
    private List<BindVlansEntry> bindVlansEntries;

    // Also starts as null, so lanPortSettings is omitted unless a list has been set.
    @JsonProperty("lanPortSettings")
    private List<LanPortSettingsConfig> lanPortSettings;

    // Radio settings come as _2G/_5G pairs of the same type; each half is independent, so either
    // may be null and therefore omitted.
    @JsonProperty("wirelessBasic_2G")
    private WirelessBasicConfig wirelessBasic2G;
    @JsonProperty("wirelessBasic_5G")
    private WirelessBasicConfig wirelessBasic5G;

    @JsonProperty("wirelessAdv_2G")
    private WirelessAdvConfig wirelessAdv2G;
    @JsonProperty("wirelessAdv_5G")
    private WirelessAdvConfig wirelessAdv5G;

    @JsonProperty("loadBalance_2G")
    private LoadBalanceConfig loadBalance2G;
    @JsonProperty("loadBalance_5G")
    private LoadBalanceConfig loadBalance5G;

    @JsonProperty("bandSteering")
    private BandSteering bandSteering;

    // Starts as an empty list, so NON_NULL does not hide it: a body built without touching this
    // field still sends accessControlRules as [].
    @JsonProperty("accessControlRules")
    private List<AccessControlRule> accessControlRules = new ArrayList();

    @JsonProperty("ssid_2G")
    private SsidConfig ssid2G;
    @JsonProperty("ssid_5G")
    private SsidConfig ssid5G;

    // The Java name is singular but the JSON key is portalConfigList; the list holds zero or more
    // portal entries and is written as [] when nothing was added.
    @JsonProperty("portalConfigList")
    private List<PortalConfig> portalConfig = new ArrayList();

    @JsonProperty("portalFreePolicyConfig")
    private PortalFreePolicyConfig portalFreePolicyConfig;

    @JsonProperty("macFilterGlobal")
    private MacFilterGlobal macFilterGlobal;
    // Despite the List suffix in both the key and the field name, this holds a single
    // MacFilterConfig object, not a Java list.
    @JsonProperty("macFilterList")
    private MacFilterConfig macFilterList;
    @JsonProperty("macFilterAssoc")
    private MacFilterAssocConfig macFilterAssoc;

    @JsonProperty("schedulerGlobal")
    private SchedulerGlobal schedulerGlobal;
    // Like macFilterList, this is one SchedulerConfig object rather than a collection, even though
    // the key ends in List.
    @JsonProperty("schedulerList")
    private SchedulerConfig schedulerList;
    @JsonProperty("schedulerAssoc")
    private SchedulerAssocConfig schedulerAssoc;
    @JsonProperty("schedulerAssocAp")
    private SchedulerAssocAp schedulerAssocAp;

    @JsonProperty("qosConfig_2G")
    private QosConfig qosConfig2G;
    @JsonProperty("qosConfig_5G")
    private QosConfig qosConfig5G;

    @JsonProperty("rogueApGlobal")
    private RogueApGlobal rogueApGlobal;
    // Empty by default, so rogueApSetting is always written, as [] when no entries were added,
    // unless set to null.
    @JsonProperty("rogueApSetting")
    private List<RogueApConfig> rogueApSetting = new ArrayList();

    @JsonProperty("logSetting")
    private LogConfig logSetting;
    @JsonProperty("led")
    private Led led;
    @JsonProperty("ssh")
    private SshConfig ssh;
    @JsonProperty("managementVlan")
    private ManagementVlanConfig managementVlan;
    @JsonProperty("userAccount")
    private UserAccountConfig userAccount;
    @JsonProperty("timeSetting")
    private TimeConfig timeSetting;
    @JsonProperty("daylightSaving")
    private DaylightSaving daylightSaving;
    @JsonProperty("system")
    private SystemConfig system;

    // Defaults to an empty list and is written as [] when unused.
    @JsonProperty("clientConfig")
    private List<ClientConfig> clientConfig = new ArrayList();


    @JsonProperty("upgradeFile")
    private UpgradeFile upgradeFile;

    // sequenceId, configVersion and region are boxed Integers, so an unset value stays null and is
    // left out of the JSON instead of being sent as 0.
    @JsonProperty("sequenceId")
    private Integer sequenceId;
    @JsonProperty("configVersion")
    private Integer configVersion;
    @JsonProperty("region")
    private Integer region;

    // Both limit lists start empty, so limits_2G and limits_5G are written as [] even when no rate
    // limits were set for that radio.
    @JsonProperty("limits_2G")
    private List<SsidRateLimit> limits2G = new ArrayList();
    @JsonProperty("limits_5G")
    private List<SsidRateLimit> limits5G = new ArrayList();

    @JsonProperty("rssi_2G")
    private RadioRssi rssi2G;

    @JsonProperty("rssi_5G")
    private RadioRssi rssi5G;

    // Empty by default; entries added through the returned list are written under clientOperation.
    @JsonProperty("clientOperation")
    private List<ClientControl> clientOperation = new ArrayList();

    @JsonProperty("controllerInfo")
    private ControllerInfo controllerInfo;

    @JsonProperty("trunkConfig")
    private TrunkConfig trunkConfig;

    // Boxed so that an unset port is omitted rather than written as 0. Its accessors carry no
    // annotation, so this field annotation supplies the portalHttpPort key.
    @JsonProperty("portalHttpPort")
    private Integer portalHttpPort;

    @JsonProperty("mesh")
    private Mesh mesh;

    // The JSON key is roaming while the Java property is issuedRoamingInfo. Its accessors carry no
    // annotation, so this field annotation is what ties the roaming key to them; without it the
    // key would become issuedRoamingInfo.
    @JsonProperty("roaming")
    private IssuedRoamingInfo issuedRoamingInfo;
    @JsonProperty("controllerSetting")
    private ControllerSetting controllerSetting;

    // @JsonIgnore stops the map itself from being written as a nested additionalProperties key;
    // its entries reach JSON only through the any-getter, flattened to the top level. It starts
    // empty, and no setter in this class replaces it, so it is never null here.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap();

    // Declared after the side map, but its position in the output comes from the order list on the
    // class.
    @JsonProperty("clientRateConfig")
    private ClientRateConfig clientRateConfig;

    @JsonProperty("lanSetting")
    public LanSetting getLanSetting() {
        return lanSetting;
    }

    @JsonProperty("lanSetting")
    public void setLanSetting(LanSetting lanSetting) {
        this.lanSetting = lanSetting;
    }

    @JsonProperty("bindVlan")
    public BindVlanConfig getBindVlanConfig() {
        return bindVlanConfig;
    }

    @JsonProperty("bindVlan")
    public void setBindVlanConfig(BindVlanConfig bindVlanConfig) {
        this.bindVlanConfig = bindVlanConfig;
    }

    @JsonProperty("bindVlans")
    public List<BindVlansEntry> getBindVlansEntries() {
        return bindVlansEntries;
    }

    @JsonProperty("bindVlans")
    public void setBindVlansEntries(List<BindVlansEntry> bindVlansEntries) {
        this.bindVlansEntries = bindVlansEntries;
    }

    // No annotation here; Jackson still binds these accessors to the lanPortSettings key through
    // the field annotation, matching by property name.
    public List<LanPortSettingsConfig> getLanPortSettings() {
        return lanPortSettings;
    }

    public void setLanPortSettings(List<LanPortSettingsConfig> lanPortSettings) {
        this.lanPortSettings = lanPortSettings;
    }

    @JsonProperty("wirelessBasic_2G")
    public WirelessBasicConfig getWirelessBasic2G() {
        return wirelessBasic2G;
    }
    @JsonProperty("wirelessBasic_2G")
    public void setWirelessBasic2G(WirelessBasicConfig wirelessBasic2G) {
        this.wirelessBasic2G = wirelessBasic2G;
    }

    @JsonProperty("wirelessBasic_5G")
    public WirelessBasicConfig getWirelessBasic5G() {
        return wirelessBasic5G;
    }

    @JsonProperty("wirelessBasic_5G")
    public void setWirelessBasic5G(WirelessBasicConfig wirelessBasic5G) {
        this.wirelessBasic5G = wirelessBasic5G;
    }

    @JsonProperty("wirelessAdv_2G")
    public WirelessAdvConfig getWirelessAdv2G() {
        return wirelessAdv2G;
    }

    @JsonProperty("wirelessAdv_2G")
    public void setWirelessAdv2G(WirelessAdvConfig wirelessAdv2G) {
        this.wirelessAdv2G = wirelessAdv2G;
    }

    @JsonProperty("wirelessAdv_5G")
    public WirelessAdvConfig getWirelessAdv5G() {
        return wirelessAdv5G;
    }

    @JsonProperty("wirelessAdv_5G")
    public void setWirelessAdv5G(WirelessAdvConfig wirelessAdv5G) {
        this.wirelessAdv5G = wirelessAdv5G;
    }

    @JsonProperty("loadBalance_2G")
    public LoadBalanceConfig getLoadBalance2G() {
        return loadBalance2G;
    }

    @JsonProperty("loadBalance_2G")
    public void setLoadBalance2G(LoadBalanceConfig loadBalance2G) {
        this.loadBalance2G = loadBalance2G;
    }

    @JsonProperty("loadBalance_5G")
    public LoadBalanceConfig getLoadBalance5G() {
        return loadBalance5G;
    }

    @JsonProperty("loadBalance_5G")
    public void setLoadBalance5G(LoadBalanceConfig loadBalance5G) {
        this.loadBalance5G = loadBalance5G;
    }

    @JsonProperty("bandSteering")
    public BandSteering getBandSteering() {
        return bandSteering;
    }

    @JsonProperty("bandSteering")
    public void setBandSteering(BandSteering bandSteering) {
        this.bandSteering = bandSteering;
    }

    @JsonProperty("accessControlRules")
    public List<AccessControlRule> getAccessControlRules() {
        // Returns the live list, not a copy, so adding to it changes what this body serializes.
        return accessControlRules;
    }

    @JsonProperty("accessControlRules")
    public void setAccessControlRules(List<AccessControlRule> accessControlRules) {
        // Stores the caller's list by reference. Passing null replaces the empty default and
        // removes accessControlRules from the output.
        this.accessControlRules = accessControlRules;
    }

    @JsonProperty("ssid_2G")
    public SsidConfig getSsid2G() {
        return ssid2G;
    }

    @JsonProperty("ssid_2G")
    public void setSsid2G(SsidConfig ssid2G) {
        this.ssid2G = ssid2G;
    }

    @JsonProperty("ssid_5G")
    public SsidConfig getSsid5G() {
        return ssid5G;
    }

    @JsonProperty("ssid_5G")
    public void setSsid5G(SsidConfig ssid5G) {
        this.ssid5G = ssid5G;
    }

    @JsonProperty("portalConfigList")
    public List<PortalConfig> getPortalConfig() {
        // Returns the live list, so callers may append portal entries directly instead of building
        // a new list.
        return portalConfig;
    }

    @JsonProperty("portalConfigList")
    public void setPortalConfig(List<PortalConfig> portalConfig) {
        // Keeps the caller's list by reference; later changes by the caller are visible here, and
        // null drops the portalConfigList key.
        this.portalConfig = portalConfig;
    }

    @JsonProperty("portalFreePolicyConfig")
    public PortalFreePolicyConfig getPortalFreePolicyConfig() {
        return portalFreePolicyConfig;
    }

    @JsonProperty("portalFreePolicyConfig")
    public void setPortalFreePolicyConfig(PortalFreePolicyConfig portalFreePolicyConfig) {
        this.portalFreePolicyConfig = portalFreePolicyConfig;
    }

    @JsonProperty("macFilterGlobal")
    public MacFilterGlobal getMacFilterGlobal() {
        return macFilterGlobal;
    }

    @JsonProperty("macFilterGlobal")
    public void setMacFilterGlobal(MacFilterGlobal macFilterGlobal) {
        this.macFilterGlobal = macFilterGlobal;
    }

    @JsonProperty("macFilterList")
    public MacFilterConfig getMacFilterList() {
        return macFilterList;
    }

    @JsonProperty("macFilterList")
    public void setMacFilterList(MacFilterConfig macFilterList) {
        this.macFilterList = macFilterList;
    }

    @JsonProperty("macFilterAssoc")
    public MacFilterAssocConfig getMacFilterAssoc() {
        return macFilterAssoc;
    }

    @JsonProperty("macFilterAssoc")
    public void setMacFilterAssoc(MacFilterAssocConfig macFilterAssoc) {
        this.macFilterAssoc = macFilterAssoc;
    }

    @JsonProperty("schedulerGlobal")
    public SchedulerGlobal getSchedulerGlobal() {
        return schedulerGlobal;
    }

    @JsonProperty("schedulerGlobal")
    public void setSchedulerGlobal(SchedulerGlobal schedulerGlobal) {
        this.schedulerGlobal = schedulerGlobal;
    }

    @JsonProperty("schedulerList")
    public SchedulerConfig getSchedulerList() {
        return schedulerList;
    }

    @JsonProperty("schedulerList")
    public void setSchedulerList(SchedulerConfig schedulerList) {
        this.schedulerList = schedulerList;
    }

    @JsonProperty("schedulerAssoc")
    public SchedulerAssocConfig getSchedulerAssoc() {
        return schedulerAssoc;
    }

    @JsonProperty("schedulerAssoc")
    public void setSchedulerAssoc(SchedulerAssocConfig schedulerAssoc) {
        this.schedulerAssoc = schedulerAssoc;
    }

    @JsonProperty("schedulerAssocAp")
    public SchedulerAssocAp getSchedulerAssocAp() {
        return schedulerAssocAp;
    }

    @JsonProperty("schedulerAssocAp")
    public void setSchedulerAssocAp(SchedulerAssocAp schedulerAssocAp) {
        this.schedulerAssocAp = schedulerAssocAp;
    }

    @JsonProperty("qosConfig_2G")
    public QosConfig getQosConfig2G() {
        return qosConfig2G;
    }

    @JsonProperty("qosConfig_2G")
    public void setQosConfig2G(QosConfig qosConfig2G) {
        this.qosConfig2G = qosConfig2G;
    }

    @JsonProperty("qosConfig_5G")
    public QosConfig getQosConfig5G() {
        return qosConfig5G;
    }

    @JsonProperty("qosConfig_5G")
    public void setQosConfig5G(QosConfig qosConfig5G) {
        this.qosConfig5G = qosConfig5G;
    }

    @JsonProperty("rogueApGlobal")
    public RogueApGlobal getRogueApGlobal() {
        return rogueApGlobal;
    }

    @JsonProperty("rogueApGlobal")
    public void setRogueApGlobal(RogueApGlobal rogueApGlobal) {
        this.rogueApGlobal = rogueApGlobal;
    }

    @JsonProperty("rogueApSetting")
    public List<RogueApConfig> getRogueApSetting() {
        return rogueApSetting;
    }

    @JsonProperty("rogueApSetting")
    public void setRogueApSetting(List<RogueApConfig> rogueApSetting) {
        this.rogueApSetting = rogueApSetting;
    }

    @JsonProperty("logSetting")
    public LogConfig getLogSetting() {
        return logSetting;
    }

    @JsonProperty("logSetting")
    public void setLogSetting(LogConfig logSetting) {
        this.logSetting = logSetting;
    }

    @JsonProperty("led")
    public Led getLed() {
        return led;
    }

    @JsonProperty("led")
    public void setLed(Led led) {
        this.led = led;
    }

    @JsonProperty("ssh")
    public SshConfig getSsh() {
        return ssh;
    }

    @JsonProperty("ssh")
    public void setSsh(SshConfig ssh) {
        this.ssh = ssh;
    }

    @JsonProperty("managementVlan")
    public ManagementVlanConfig getManagementVlan() {
        return managementVlan;
    }

    @JsonProperty("managementVlan")
    public void setManagementVlan(ManagementVlanConfig managementVlan) {
        this.managementVlan = managementVlan;
    }

    @JsonProperty("userAccount")
    public UserAccountConfig getUserAccount() {
        return userAccount;
    }

    @JsonProperty("userAccount")
    public void setUserAccount(UserAccountConfig userAccount) {
        this.userAccount = userAccount;
    }

    @JsonProperty("timeSetting")
    public TimeConfig getTimeSetting() {
        return timeSetting;
    }

    @JsonProperty("timeSetting")
    public void setTimeSetting(TimeConfig timeSetting) {
        this.timeSetting = timeSetting;
    }

    @JsonProperty("daylightSaving")
    public DaylightSaving getDaylightSaving() {
        return daylightSaving;
    }

    @JsonProperty("daylightSaving")
    public void setDaylightSaving(DaylightSaving daylightSaving) {
        this.daylightSaving = daylightSaving;
    }

    @JsonProperty("system")
    public SystemConfig getSystem() {
        return system;
    }

    @JsonProperty("system")
    public void setSystem(SystemConfig system) {
        this.system = system;
    }

    @JsonProperty("clientConfig")
    public List<ClientConfig> getClientConfig() {
        // Returns the live list that Jackson writes under clientConfig.
        return clientConfig;
    }

    @JsonProperty("clientConfig")
    public void setClientConfig(List<ClientConfig> clientConfig) {
        // Replaces the list by reference; null removes clientConfig from the output, while an
        // empty list still writes [].
        this.clientConfig = clientConfig;
    }

    @JsonProperty("upgradeFile")
    public UpgradeFile getUpgradeFile() {
        return upgradeFile;
    }

    @JsonProperty("upgradeFile")
    public void setUpgradeFile(UpgradeFile upgradeFile) {
        this.upgradeFile = upgradeFile;
    }

    @JsonProperty("sequenceId")
    public Integer getSequenceId() {
        return sequenceId;
    }

    @JsonProperty("sequenceId")
    public void setSequenceId(Integer sequenceId) {
        this.sequenceId = sequenceId;
    }

    @JsonProperty("configVersion")
    public Integer getConfigVersion() {
        return configVersion;
    }

    @JsonProperty("configVersion")
    public void setConfigVersion(Integer configVersion) {
        this.configVersion = configVersion;
    }

    @JsonProperty("region")
    public Integer getRegion() {
        return region;
    }

    @JsonProperty("region")
    public void setRegion(Integer region) {
        this.region = region;
    }

    @JsonProperty("limits_2G")
    public List<SsidRateLimit> getLimits2G() {
        // Returns the live list; entries added here are written under limits_2G.
        return limits2G;
    }

    @JsonProperty("limits_2G")
    public void setLimits2G(List<SsidRateLimit> limits2G) {
        // Stores the list by reference; null drops limits_2G from the output.
        this.limits2G = limits2G;
    }

    @JsonProperty("limits_5G")
    public List<SsidRateLimit> getLimits5G() {
        return limits5G;
    }

    @JsonProperty("limits_5G")
    public void setLimits5G(List<SsidRateLimit> limits5G) {
        this.limits5G = limits5G;
    }

    @JsonProperty("rssi_2G")
    public RadioRssi getRssi2G() {
        return rssi2G;
    }

    @JsonProperty("rssi_2G")
    public void setRssi2G(RadioRssi rssi2G) {
        this.rssi2G = rssi2G;
    }

    @JsonProperty("rssi_5G")
    public RadioRssi getRssi5G() {
        return rssi5G;
    }

    @JsonProperty("rssi_5G")
    public void setRssi5G(RadioRssi rssi5G) {
        this.rssi5G = rssi5G;
    }

    @JsonProperty("clientOperation")
    public List<ClientControl> getClientOperation() {
        return clientOperation;
    }

    @JsonProperty("clientOperation")
    public void setClientOperation(List<ClientControl> clientOperation) {
        this.clientOperation = clientOperation;
    }

    @JsonProperty("controllerInfo")
    public ControllerInfo getControllerInfo() {
        return controllerInfo;
    }

    @JsonProperty("controllerInfo")
    public void setControllerInfo(ControllerInfo controllerInfo) {
        this.controllerInfo = controllerInfo;
    }

    @JsonProperty("trunkConfig")
    public TrunkConfig getTrunkConfig() {
        return trunkConfig;
    }

    @JsonProperty("trunkConfig")
    public void setTrunkConfig(TrunkConfig trunkConfig) {
        this.trunkConfig = trunkConfig;
    }

    @JsonProperty("clientRateConfig")
    public ClientRateConfig getClientRateConfig() {
        return clientRateConfig;
    }

    @JsonProperty("clientRateConfig")
    public void setClientRateConfig(ClientRateConfig clientRateConfig) {
        this.clientRateConfig = clientRateConfig;
    }

    // Unannotated getter; the key comes from the field annotation, and a null value is omitted.
    public Integer getPortalHttpPort() {
        return portalHttpPort;
    }

    public void setPortalHttpPort(Integer portalHttpPort) {
        this.portalHttpPort = portalHttpPort;
    }

    @JsonProperty("mesh")
    public Mesh getMesh() {
        return mesh;
    }

    @JsonProperty("mesh")
    public void setMesh(Mesh mesh) {
        this.mesh = mesh;
    }

    // Unannotated; Jackson reads and writes this property under the roaming key set on the field.
    public IssuedRoamingInfo getIssuedRoamingInfo() {
        return issuedRoamingInfo;
    }

    public void setIssuedRoamingInfo(IssuedRoamingInfo issuedRoamingInfo) {
        this.issuedRoamingInfo = issuedRoamingInfo;
    }

    // Unannotated; the field annotation supplies the controllerSetting key, which matches the
    // property name anyway.
    public ControllerSetting getControllerSetting() {
        return controllerSetting;
    }

    public void setControllerSetting(ControllerSetting controllerSetting) {
        this.controllerSetting = controllerSetting;
    }

    @Override
    public String toString() {
        // Reflects over every declared field, the side map included, and calls each value's own
        // toString, so the text grows with the amount of configuration carried.
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Computed by reflection from all non-transient fields, so it changes whenever any setting
        // or extra property changes; a body used as a hash key must not be modified afterwards. It
        // stays consistent with equals because both walk the same fields.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(Object other) {
        // Two bodies are equal only if every field, including the lists and the side map, is equal
        // by its own equals. An empty default list and a null list differ, so a body whose list
        // was set to null does not equal a freshly built one.
        return EqualsBuilder.reflectionEquals(this, other);
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        // Jackson calls this when writing and emits each map entry as a top-level key after the
        // declared properties. It returns the live map, so callers may add entries that will then
        // be written.
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        // Jackson calls this for each incoming key that matches no declared property, so unknown
        // keys are kept and later written back. A repeated key overwrites the earlier value.
        // Values are whatever Jackson builds for untyped content, such as maps, lists, strings and
        // numbers.
        this.additionalProperties.put(name, value);
    }


}
