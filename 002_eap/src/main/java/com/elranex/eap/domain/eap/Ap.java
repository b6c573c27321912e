/*
 * Describes one access point as a MongoDB document mapped by Spring Data, with indexes on mac and
 * site. It holds the device's network identity, traffic and client counters, per-band radio, WLAN
 * and RSSI settings, and adoption, scheduler and mesh state. Fields marked @Transient are kept
 * only on the in-memory object and are never persisted. Most accessors are plain, with two
 * exceptions: setModelModelVersion normalizes its argument before storing it, and getRegionModel
 * derives regionModel lazily and caches it. A new instance starts in site "PENDING-SITE" with both
 * WLAN names set to "Default".
 */
package com.elranex.eap.domain.eap;

import com.elranex.eap.domain.eap.bean.AdoptInfo;
import com.elranex.eap.domain.eap.bean.BindVlan;
import com.elranex.eap.domain.eap.bean.IpSetting;
import com.elranex.eap.domain.eap.bean.LanPortSetting;
import com.elranex.eap.domain.eap.bean.LoadBalance;
import com.elranex.eap.domain.eap.bean.Location;
import com.elranex.eap.domain.eap.bean.Radio;
import com.elranex.eap.domain.eap.bean.RssiThreshold;
import com.elranex.eap.domain.eap.bean.SsidOverride;
import com.elranex.eap.domain.eap.bean.TrunkSetting;
import com.elranex.eap.domain.eap.bean.WirelessParam;
import com.elranex.eap.domain.eapstats.DevCap;
import com.elranex.eap.domain.eapstats.DeviceMisc;
import com.elranex.eap.domain.globalsetting.ControllerSetting;
import com.elranex.eap.domain.mesh.bean.MeshConf;
import com.elranex.eap.util.model.ModelModelVersionGenerator;
import com.elranex.eap.util.model.ModelVersionAdjustment;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 包含了基础的网络信息，EAP状态，IP地址，配置信息。
 * 
 */
@Document
public class Ap {

    /**
     * Spring Data maps this field to the document's primary key. It is null on a new object until
     * the caller sets it or the store assigns one on insert.
     */
    @Id
    private String id;
    /**
     * The index is not unique, so lookups by MAC use it, but two documents can still hold the same
     * MAC.
     */
    @Indexed
    private String mac;
    /**
     * ip and longIp are stored independently. No setter here derives one from the other, so a
     * caller changing the address must set both to keep them in step.
     */
    private String ip;
    private long longIp;
    private String name;
    private String model;
    private String version;
    private String uptime;
    private long systemTime;
    private int coverage;
    private long download;
    private long upload;
    /**
     * clientNum, clientNum2g and clientNum5g are separate fields. Nothing here sums the per-band
     * counts into clientNum.
     */
    private int clientNum;
    private int clientNum2g;
    private int clientNum5g;

    private boolean adopted;
    /**
     * Boxed Integers, so null is a possible value distinct from zero, and unboxing an unset status
     * throws a NullPointerException.
     */
    private Integer status;
    private Integer statusWireless;

    private long lastSeen;
    private IpSetting ipSetting;

    // 2.4G
    private LoadBalance loadBalance;
    // 5G
    private LoadBalance loadBalance5g;

    // 2.4G
    private Radio radio;
    // 5G
    private Radio radio5g;

    /**
     * The 2.4G and 5G override lists are stored exactly as the setters receive them, with no copy
     * and no empty default, so either may be null.
     */
    private List<SsidOverride> ssidOverrides;
    private List<SsidOverride> ssidOverrides5g;
    private TrunkSetting trunkSetting;
    private BindVlan bindVlan;
    private List<LanPortSetting> lanPortSettings;

    private Location location;

    private WirelessParam wp2g;
    private WirelessParam wp5g;
    private RssiThreshold rssi;
    private RssiThreshold rssi5g;

    private AdoptInfo adoptInfo;
    /**
     * Starts false explicitly. The other primitive flags and counters start at Java defaults
     * (false or zero).
     */
    private boolean rogueStatus = false;

    private int realtimeStatus;
    /**
     * A Boolean rather than a boolean, so unset (null), true and false are three distinct states.
     */
    private Boolean needUpgrade;

    private String wlanGroupId2G;
    private String wlanGroupId5G;

    private DeviceMisc deviceMisc;

    /**
     * Indexed for lookups by site. An object built in code carries "PENDING-SITE" until setSite
     * assigns a real site id.
     */
    @Indexed
    private String site = "PENDING-SITE";

    /**
     * Both band WLAN names start as "Default". A value set later, by a setter or by mapping from a
     * stored document, replaces that start value.
     */
    private String wlan2g = "Default";
    private String wlan5g = "Default";

    /**
     * tx and rx are stored on their own. Nothing here computes tx from tx2g and tx5g.
     */
    private long tx;
    private long rx;
    private long tx2g;
    private long tx5g;

    private String modelVersion;
    private String modelModelVersion;
    /**
     * Not persisted. getRegionModel fills it on first read, so each object loaded from the store
     * derives it again.
     */
    @Transient
    private String regionModel;

    private String hwVersion;
    
    private int adoptStatus;

    /**
     * Transient like radio5gConfig, schedulerName and sca: held only in memory and never written
     * to the document.
     */
    @Transient
    private String radio2gConfig;
    @Transient
    private String radio5gConfig;

    /**
     * schedulerId and schedulerAction are persisted but schedulerName is transient, so the name
     * must be filled in again after every load.
     */
    private Integer schedulerId;
    @Transient
    private String schedulerName;
    private Boolean schedulerAction;

    @Transient
    private StatCurrentAp sca;

    private DevCap devCap;

    private MeshConf meshConf;

    private Boolean wirelessLinked;
    private ControllerSetting controllerSetting;

    private int managedMark;
    
    private int hop;

    private String channel5G;
    
    private String uplink;
    
    private int downlink;
    
    /**
     * Held as a Set, so a site id added twice appears once. The field is null until the setter is
     * called.
     */
    private Set<String> wirelessPendingSite;

    public String getSite() {
        return site;
    }

    /**
     * Overwrites the "PENDING-SITE" start value. No check is made on the argument, so a null id is
     * stored as given.
     */
    public void setSite(String site) {
        this.site = site;
    }

    public String getWlanGroupId2G() {
        return wlanGroupId2G;
    }

    public void setWlanGroupId2G(String wlanGroupId2G) {
        this.wlanGroupId2G = wlanGroupId2G;
    }

    public String getWlanGroupId5G() {
        return wlanGroupId5G;
    }

    public void setWlanGroupId5G(String wlanGroupId5G) {
        this.wlanGroupId5G = wlanGroupId5G;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public long getLongIp() {
        return longIp;
    }

    public void setLongIp(long longIp) {
        this.longIp = longIp;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getUptime() {
        return uptime;
    }

    public void setUptime(String uptime) {
        this.uptime = uptime;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public IpSetting getIpSetting() {
        return ipSetting;
    }

    public void setIpSetting(IpSetting ipSetting) {
        this.ipSetting = ipSetting;
    }

    public LoadBalance getLoadBalance() {
        return loadBalance;
    }

    public void setLoadBalance(LoadBalance loadBalance) {
        this.loadBalance = loadBalance;
    }

    public Radio getRadio() {
        return radio;
    }

    public void setRadio(Radio radio) {
        this.radio = radio;
    }

    public List<SsidOverride> getSsidOverrides() {
        return ssidOverrides;
    }

    public void setSsidOverrides(List<SsidOverride> ssidOverrides) {
        this.ssidOverrides = ssidOverrides;
    }

    public TrunkSetting getTrunkSetting() {
        return trunkSetting;
    }

    public void setTrunkSetting(TrunkSetting trunkSetting) {
        this.trunkSetting = trunkSetting;
    }

    public BindVlan getBindVlan() {
        return bindVlan;
    }

    public void setBindVlan(BindVlan bindVlan) {
        this.bindVlan = bindVlan;
    }

    public List<LanPortSetting> getLanPortSettings() {
        return lanPortSettings;
    }

    public void setLanPortSettings(List<LanPortSetting> lanPortSettings) {
        this.lanPortSettings = lanPortSettings;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * adopted and adoptStatus are separate fields, and neither setter updates the other.
     */
    public boolean isAdopted() {
        return adopted;
    }

    public void setAdopted(boolean adopted) {
        this.adopted = adopted;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public long getSystemTime() {
        return systemTime;
    }

    public void setSystemTime(long systemTime) {
        this.systemTime = systemTime;
    }

    /**
     * sca is transient, so a value set here does not survive a save and reload.
     */
    public StatCurrentAp getSca() {
        return sca;
    }

    public void setSca(StatCurrentAp sca) {
        this.sca = sca;
    }

    public long getDownload() {
        return download;
    }

    public void setDownload(long download) {
        this.download = download;
    }

    public long getUpload() {
        return upload;
    }

    public void setUpload(long upload) {
        this.upload = upload;
    }

    public int getClientNum() {
        return clientNum;
    }

    public void setClientNum(int clientNum) {
        this.clientNum = clientNum;
    }

    public AdoptInfo getAdoptInfo() {
        return adoptInfo;
    }

    public void setAdoptInfo(AdoptInfo adoptInfo) {
        this.adoptInfo = adoptInfo;
    }

    public LoadBalance getLoadBalance5g() {
        return loadBalance5g;
    }

    public void setLoadBalance5g(LoadBalance loadBalance5g) {
        this.loadBalance5g = loadBalance5g;
    }

    public Radio getRadio5g() {
        return radio5g;
    }

    public void setRadio5g(Radio radio5g) {
        this.radio5g = radio5g;
    }

    public List<SsidOverride> getSsidOverrides5g() {
        return ssidOverrides5g;
    }

    public void setSsidOverrides5g(List<SsidOverride> ssidOverrides5g) {
        this.ssidOverrides5g = ssidOverrides5g;
    }

    public WirelessParam getWp2g() {
        return wp2g;
    }

    public void setWp2g(WirelessParam wp2g) {
        this.wp2g = wp2g;
    }

    public WirelessParam getWp5g() {
        return wp5g;
    }

    public void setWp5g(WirelessParam wp5g) {
        this.wp5g = wp5g;
    }

    public boolean isRogueStatus() {
        return rogueStatus;
    }

    public void setRogueStatus(boolean rogueStatus) {
        this.rogueStatus = rogueStatus;
    }

    public int getRealtimeStatus() {
        return realtimeStatus;
    }

    public void setRealtimeStatus(int realtimeStatus) {
        this.realtimeStatus = realtimeStatus;
    }

    public int getCoverage() {
        return coverage;
    }

    public void setCoverage(int coverage) {
        this.coverage = coverage;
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

    public String getSchedulerName() {
        return schedulerName;
    }

    public void setSchedulerName(String schedulerName) {
        this.schedulerName = schedulerName;
    }

    public RssiThreshold getRssi() {
        return rssi;
    }

    public void setRssi(RssiThreshold rssi) {
        this.rssi = rssi;
    }

    public RssiThreshold getRssi5g() {
        return rssi5g;
    }

    public void setRssi5g(RssiThreshold rssi5g) {
        this.rssi5g = rssi5g;
    }

    public int getClientNum2g() {
        return clientNum2g;
    }

    public void setClientNum2g(int clientNum2g) {
        this.clientNum2g = clientNum2g;
    }

    /**
     * Can return null, so using the result directly in a boolean condition throws a
     * NullPointerException when it is unset.
     */
    public Boolean getNeedUpgrade() {
        return needUpgrade;
    }

    public void setNeedUpgrade(Boolean needUpgrade) {
        this.needUpgrade = needUpgrade;
    }

    public int getClientNum5g() {
        return clientNum5g;
    }

    public void setClientNum5g(int clientNum5g) {
        this.clientNum5g = clientNum5g;
    }

    public String getWlan2g() {
        return wlan2g;
    }

    public void setWlan2g(String wlan2g) {
        this.wlan2g = wlan2g;
    }

    public String getWlan5g() {
        return wlan5g;
    }

    public void setWlan5g(String wlan5g) {
        this.wlan5g = wlan5g;
    }

    public long getTx() {
        return tx;
    }

    public void setTx(long tx) {
        this.tx = tx;
    }

    public long getRx() {
        return rx;
    }

    public void setRx(long rx) {
        this.rx = rx;
    }

    public long getTx2g() {
        return tx2g;
    }

    public void setTx2g(long tx2g) {
        this.tx2g = tx2g;
    }

    public long getTx5g() {
        return tx5g;
    }

    public void setTx5g(long tx5g) {
        this.tx5g = tx5g;
    }

    public String getRadio2gConfig() {
        return radio2gConfig;
    }

    public void setRadio2gConfig(String radio2gConfig) {
        this.radio2gConfig = radio2gConfig;
    }

    public String getRadio5gConfig() {
        return radio5gConfig;
    }

    public void setRadio5gConfig(String radio5gConfig) {
        this.radio5gConfig = radio5gConfig;
    }

    public DeviceMisc getDeviceMisc() {
        return deviceMisc;
    }

    public void setDeviceMisc(DeviceMisc deviceMisc) {
        this.deviceMisc = deviceMisc;
    }

    public String getModelVersion() {
        return modelVersion;
    }

    public void setModelVersion(String modelVersion) {
        this.modelVersion = modelVersion;
    }

    public String getModelModelVersion() {
        return modelModelVersion;
    }

    /**
     * Stores the result of ModelVersionAdjustment.adjustModelModelVersion instead of the raw
     * argument, so getModelModelVersion can return a different string from the one passed in.
     */
    public void setModelModelVersion(String modelModelVersion) {
        this.modelModelVersion = ModelVersionAdjustment.adjustModelModelVersion(modelModelVersion);
    }

    /**
     * This getter writes regionModel. The first read fills the field, and later reads return that
     * cached value even if model or deviceMisc change afterwards.
     */
    public String getRegionModel() {
        // isBlank treats null, empty and whitespace-only values the same way, so any of them
        // triggers a new derivation.
        if (StringUtils.isBlank(regionModel)) {
            // When device details are present, the region model comes from generateRegionModel,
            // given this object's model and the device's customize region.
            if (deviceMisc != null) {
                regionModel = ModelModelVersionGenerator.generateRegionModel(this.model, deviceMisc.getCustomizeRegion());
            } else {
                // Without deviceMisc the plain model is used as it is; for example model "X" with
                // no deviceMisc gives regionModel "X".
                this.regionModel = this.model;
            }
        }
        // If the derived value is blank, for example when model is null and deviceMisc is absent,
        // nothing is cached and the next call derives it again.
        return regionModel;
    }

    public String getHwVersion() {
        return hwVersion;
    }

    public void setHwVersion(String hwVersion) {
        this.hwVersion = hwVersion;
    }

    public int getAdoptStatus() {
        return adoptStatus;
    }

    public void setAdoptStatus(int adoptStatus) {
        this.adoptStatus = adoptStatus;
    }

    public DevCap getDevCap() {
        return devCap;
    }

    public void setDevCap(DevCap devCap) {
        this.devCap = devCap;
    }

    /**
     * getter method
     * 
     * @see Ap#statusWireless
     * @return the statusWireless
     */
    public Integer getStatusWireless() {
        // Kept independently of status; setting one never changes the other.
        return statusWireless;
    }

    /**
     * setter method
     * 
     * @see Ap#statusWireless
     * @param statusWireless the statusWireless to set
     */
    public void setStatusWireless(Integer statusWireless) {
        this.statusWireless = statusWireless;
    }

    /**
     * getter method
     * 
     * @see Ap#meshConf
     * @return the meshConf
     */
    public MeshConf getMeshConf() {
        return meshConf;
    }

    /**
     * setter method
     * 
     * @see Ap#meshConf
     * @param meshConf the meshConf to set
     */
    public void setMeshConf(MeshConf meshConf) {
        this.meshConf = meshConf;
    }

    /**
     * Null until set, which is distinct from false.
     */
    public Boolean getWirelessLinked() {
        return wirelessLinked;
    }

    public void setWirelessLinked(Boolean wirelessLinked) {
        this.wirelessLinked = wirelessLinked;
    }

    public ControllerSetting getControllerSetting() {
        return controllerSetting;
    }

    public void setControllerSetting(ControllerSetting controllerSetting) {
        this.controllerSetting = controllerSetting;
    }

    public int getManagedMark() {
        return managedMark;
    }

    public void setManagedMark(int managedMark) {
        this.managedMark = managedMark;
    }

    
    
    public int getHop() {
        return hop;
    }

    
    public void setHop(int hop) {
        this.hop = hop;
    }

    
    public String getChannel5G() {
        return channel5G;
    }

    
    public void setChannel5G(String channel5G) {
        this.channel5G = channel5G;
    }

    
    public String getUplink() {
        return uplink;
    }

    
    public void setUplink(String uplink) {
        this.uplink = uplink;
    }

    
    public int getDownlink() {
        return downlink;
    }

    
    public void setDownlink(int downlink) {
        this.downlink = downlink;
    }

    
    public Set<String> getWirelessPendingSite() {
        return wirelessPendingSite;
    }

    
    public void setWirelessPendingSite(Set<String> wirelessPendingSite) {
        this.wirelessPendingSite = wirelessPendingSite;
    }
    
    @Override
    public String toString() {
        // Builds the text by reflection over every field of this class, transient ones included,
        // and uses each nested bean's own toString, so the output can be long.
        return ToStringBuilder.reflectionToString(this);
    }

}
