/*
 * Holds the stored state of one access point as a Spring Data MongoDB document: identity and
 * address, traffic and client counters, status flags, per-band radio and wireless settings, and
 * adoption, mesh and scheduling data. Most members are plain accessors, so each setter writes its
 * own field and nothing keeps related fields in step. The fields marked @Transient are never
 * written to the database and come back empty after a load. Two members add behaviour:
 * setModelModelVersion normalizes its argument before storing it, and getRegionModel works out a
 * region-specific model on first use and caches it in a transient field.
 */
package com.elranex.eap.domain.eap;

import com.elranex.eap.domain.eap.bean.AdoptInfo;
import com.elranex.eap.domain.eap.bean.BindVlan;
import com.elranex.eap.domain.eap.bean.IpSetting;
import com.elranex.eap.domain.eap.bean.LanPortSetting;
import com.elranex.eap.domain.eap.bean.LoadBalance;
import com.elranex.eap.domain.eap.bean.Location;
import com.elranex.eap.domain.eap.bean.Migrate;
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
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * With no collection name given, Spring Data takes the collection name from the class name. Every
 * non-transient field below becomes a key of the stored document under its field name.
 */
@Document
public class Ap {
	/**
	 * Maps to the Mongo _id key. On a new object it stays null until an insert, where the mapper
	 * generates an id for a null String id.
	 */
	@Id
	private String id;
	/**
	 * Indexed so that queries that filter on the hardware address use the index rather than
	 * scanning the collection.
	 */
	@Indexed
	private String mac;
	/**
	 * The text address and its numeric form longIp are separate fields with independent setters.
	 * Setting one never updates the other, so a caller that changes the address must set both.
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
	 * The total, 2g and 5g client counts are three separate stored numbers. None is computed from
	 * the others here, so they agree only if the writer keeps them in step.
	 */
	private int clientNum;
	private int clientNum2g;
	private int clientNum5g;
	private boolean adopted;
	/**
	 * Boxed, unlike the int fields, so null means the value was never set. Unboxing a null status
	 * into an int throws a NullPointerException. The same holds for statusWireless, needUpgrade,
	 * schedulerId, schedulerAction, wirelessLinked and ledStatus.
	 */
	private Integer status;
	private Integer statusWireless;
	private long lastSeen;
	private IpSetting ipSetting;
	/**
	 * Per-band settings come in pairs: an unsuffixed field and a 5g counterpart, each with its own
	 * accessors. A change meant for one band has to go to the matching field, because no accessor
	 * touches both.
	 */
	private LoadBalance loadBalance;
	private LoadBalance loadBalance5g;
	private Radio radio;
	private Radio radio5g;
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
	 * The initializer makes a new object start out not rogue, the same as the boolean default.
	 */
	private boolean rogueStatus = false;
	private int realtimeStatus;
	private Boolean needUpgrade;

	private String wlanGroupId2G;
	private String wlanGroupId5G;
	private DeviceMisc deviceMisc;
	/**
	 * Indexed so lookups by site use the index. A new Ap starts with the literal "PENDING-SITE"
	 * rather than null, so a record saved before setSite is called is stored, and found by site
	 * queries, under that value.
	 */
	@Indexed
	private String site = "PENDING-SITE";

	/**
	 * Both band WLAN names start as "Default" on a new object. They are stored, and their
	 * deprecated getters return that value until a setter changes it.
	 */
	private String wlan2g = "Default";
	private String wlan5g = "Default";
	private long tx;
	private long rx;
	private long tx2g;
	private long tx5g;
	/**
	 * Stored exactly as given, unlike modelModelVersion below, whose setter rewrites the value
	 * first.
	 */
	private String modelVersion;
	private String modelModelVersion;
	@Transient
	private String regionModel;
	private String specialModel;
	private String hwVersion;
	private int adoptStatus;
	@Transient
	private String radio2gConfig;
	@Transient
	private String radio5gConfig;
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
	 * Has no initializer, so it is null until a set is assigned. Callers must check for null
	 * before adding to it.
	 */
	private Set<String> wirelessPendingSite;

	private String wlanId;
	/**
	 * The numbers line up with LedStatus.val, so LedStatus.getByVal can turn a stored value back
	 * into a constant. That call yields null for any other number. A null field cannot be passed
	 * to it directly, because unboxing null into its int parameter throws.
	 */
	private Integer ledStatus;//0 Off 1 On 2 Site
	@Transient
	private Map<String,Integer> components;

	private Migrate migrate;
	@Transient
	private String wlanName;

	public String getSite() {
		return site;
	}

	public void setSite(String site) {
		this.site = site;
	}


	@Deprecated
	public String getWlanGroupId2G() {
		return wlanGroupId2G;
	}
	@Deprecated
	public void setWlanGroupId2G(String wlanGroupId2G) {
		this.wlanGroupId2G = wlanGroupId2G;
	}
	@Deprecated
	public String getWlanGroupId5G() {
		return wlanGroupId5G;
	}
	@Deprecated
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

	/**
	 * Deprecated like the wlanGroupId accessors, but the field is still stored and read. Callers
	 * using these methods keep working.
	 */
	@Deprecated
	public List<SsidOverride> getSsidOverrides5g() {
		return ssidOverrides5g;
	}
	@Deprecated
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

	/**
	 * Still returns the "Default" initial value on a new object even when nothing has been set.
	 */
	@Deprecated
	public String getWlan2g() {
		return wlan2g;
	}
	@Deprecated
	public void setWlan2g(String wlan2g) {
		this.wlan2g = wlan2g;
	}
	@Deprecated
	public String getWlan5g() {
		return wlan5g;
	}
	@Deprecated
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
	 * The argument is passed through ModelVersionAdjustment.adjustModelModelVersion before being
	 * stored. The getter can therefore return a different string from the one passed in, so
	 * compare against the getter's value, not the raw input.
	 */
	public void setModelModelVersion(final String modelModelVersion) {
		this.modelModelVersion = ModelVersionAdjustment.adjustModelModelVersion(modelModelVersion);
	}

	/**
	 * Getter with a side effect: the first call with a blank cache writes regionModel. With
	 * deviceMisc present, the value comes from the model plus its customize region. Otherwise it
	 * is the plain model, so with model "M1" and no deviceMisc the call returns "M1" and caches
	 * it. The cache is not refreshed when model or deviceMisc change later. A null model with no
	 * deviceMisc leaves the cache blank, so the next call recomputes.
	 */
	public String getRegionModel() {
		if(StringUtils.isBlank(regionModel)) {
			if (deviceMisc != null) {
				regionModel = ModelModelVersionGenerator.generateRegionModel(this.model, deviceMisc.getCustomizeRegion());
			} else {
				regionModel = this.model;
			}
		}
		return regionModel;
	}

	public String getSpecialModel() {
		return specialModel;
	}

	public void setSpecialModel(String specialModel) {
		this.specialModel = specialModel;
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

	public Integer getStatusWireless() {
		return statusWireless;
	}

	public void setStatusWireless(Integer statusWireless) {
		this.statusWireless = statusWireless;
	}

    public MeshConf getMeshConf() {
        return meshConf;
    }

    public void setMeshConf(MeshConf meshConf) {
        this.meshConf = meshConf;
    }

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

	public String getWlanId() {
		return wlanId;
	}

	public void setWlanId(String wlanId) {
		this.wlanId = wlanId;
	}

	public Integer getLedStatus() {
		return ledStatus;
	}

	public void setLedStatus(Integer ledStatus) {
		this.ledStatus = ledStatus;
	}

	public Map<String, Integer> getComponents() {
		return components;
	}

	public void setComponents(Map<String, Integer> components) {
		this.components = components;
	}

	public String getWlanName() {
		return wlanName;
	}

	public void setWlanName(String wlanName) {
		this.wlanName = wlanName;
	}

	public Migrate getMigrate() {
		return migrate;
	}

	public void setMigrate(Migrate migrate) {
		this.migrate = migrate;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
}
