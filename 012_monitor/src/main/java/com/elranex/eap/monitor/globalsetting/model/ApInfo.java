/*
 * Builds a flat view of one access point from an Ap domain object, copying its identity,
 * addresses, client counts, traffic rates, radio and wireless settings and link data into fields
 * of its own. The static factory convertFromAp does the copying, and convertFromApSimpleModel
 * reuses it but swaps the model field. Two nested classes, LocationInfo and DeviceMiscInfo, hold
 * the few location and device settings that are carried over. Each is built through setters that
 * return the instance, so construction and setting fit in one expression. Apart from the
 * factories, the class is plain getters and setters with no shared state.
 */
package com.elranex.eap.monitor.globalsetting.model;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.Radio;
import com.elranex.eap.domain.eap.bean.WirelessParam;

public class ApInfo {
    private String id;           //设备标识
    private String name;         //设备名称
    private String mac;          //设备MAC
    private long longIp;          //IP地址（整数形式）
    private Integer status;        //设备在线状态
    private String model;        //设备型号
    private String modelVersion; //型号版本
    private String version;      //版本
    private int clientNum;      //客户端数量
    private int clientNum2g;    //2.4G客户端
    private int clientNum5g;    //5G客户端
    private long download;       //下载速度
    private long upload;         //上传速度
    /**
     * Both WLAN labels start as "Default", but convertFromAp always overwrites them with whatever
     * the Ap returns, null included. The default therefore only survives on instances built with
     * new and never given a value.
     */
    private String wlan2g = "Default";
    private String wlan5g = "Default";
    private long tx;            //tx总速率
    private long rx;            //rx总速率
    private long tx2g;             //2.4G发送速率
    private long tx5g;             //5G发送速率
    private String radio2gConfig;//2.4G信号配置
    private String radio5gConfig;//5G信号配置
    private Boolean needUpgrade;    //是否可升级
    private String ip;           //IP地址
    private int realtimeStatus;        //设备实时状态
    /**
     * Kept beside adoptStatus: convertFromAp fills this boolean from ap.isAdopted() and the int
     * from ap.getAdoptStatus(). The two are read independently, and nothing here keeps them in
     * step.
     */
    private boolean adopted;

    private DeviceMiscInfo deviceMisc;//和设备有关的配置。
    private Radio radio;              //2.4G频段的射频配置信息。
    private Radio radio5g;            //5G频段的射频配置信息。
    private LocationInfo location;    //位置信息（地图ID）
    private int adoptStatus;     //设备准入状态
    private WirelessParam wp2g;   //2.4G无线配置
    private WirelessParam wp5g;   //5G无线配置

    private Boolean wirelessLinked;   //是否无线连接

    private int managedMark;

    private int hop;
    private String channel5G;      //5G信道
    private String uplink;              //上联设备
    private int downlink;               //下联设备数


    /**
     * Returns null for a null ap. Otherwise it makes a new ApInfo and fills every field from the
     * matching Ap getter. Scalars and strings are assigned directly, while the device and location
     * data are rebuilt as the smaller nested types below.
     */
    public static ApInfo convertFromAp(Ap ap) {
        if(ap == null) {
            return null;
        }
        ApInfo apInfo = new ApInfo();
        apInfo.setId(ap.getId());
        apInfo.setName(ap.getName());
        apInfo.setMac(ap.getMac());
        apInfo.setLongIp(ap.getLongIp());
        apInfo.setStatus(ap.getStatus());
        // The model stored here is the region model, not ap.getModel(); convertFromApSimpleModel
        // relies on this and replaces it afterwards.
        apInfo.setModel(ap.getRegionModel());
        apInfo.setModelVersion(ap.getModelVersion());
        apInfo.setVersion(ap.getVersion());
        apInfo.setClientNum(ap.getClientNum());
        apInfo.setClientNum2g(ap.getClientNum2g());
        apInfo.setClientNum5g(ap.getClientNum5g());
        apInfo.setDownload(ap.getDownload());
        apInfo.setUpload(ap.getUpload());
        apInfo.setWlan2g(ap.getWlan2g());
        apInfo.setWlan5g(ap.getWlan5g());
        apInfo.setTx(ap.getTx());
        apInfo.setRx(ap.getRx());
        apInfo.setTx2g(ap.getTx2g());
        apInfo.setTx5g(ap.getTx5g());
        apInfo.setRadio2gConfig(ap.getRadio2gConfig());
        apInfo.setRadio5gConfig(ap.getRadio5gConfig());
        apInfo.setNeedUpgrade(ap.getNeedUpgrade());
        apInfo.setIp(ap.getIp());
        apInfo.setRealtimeStatus(ap.getRealtimeStatus());
        apInfo.setAdopted(ap.isAdopted());
        // Only the customize region and the 5G support flag are taken from the device misc data.
        // When ap has none, deviceMisc stays null instead of holding an empty object.
        if(ap.getDeviceMisc() != null) {
            apInfo.setDeviceMisc(new DeviceMiscInfo()
                    .setCustomizeRegion(ap.getDeviceMisc().getCustomizeRegion())
                    .setSupport_5g(ap.getDeviceMisc().getSupport5g()));
        }
        // Radio and WirelessParam values are stored exactly as ap returns them. No new objects are
        // made here, so callers of the getters see whatever ap handed back.
        apInfo.setRadio(ap.getRadio());
        apInfo.setRadio5g(ap.getRadio5g());
        // Only the map ID is carried over; a null location on ap leaves location null.
        if(ap.getLocation() != null) {
            apInfo.setLocation(new LocationInfo().setMapId(ap.getLocation().getMapId()));
        }
        apInfo.setAdoptStatus(ap.getAdoptStatus());
        apInfo.setWp2g(ap.getWp2g());
        apInfo.setWp5g(ap.getWp5g());

        apInfo.setHop(ap.getHop());
        apInfo.setUplink(ap.getUplink());
        apInfo.setDownlink(ap.getDownlink());

        apInfo.setChannel5G(ap.getChannel5G());
        apInfo.setWirelessLinked(ap.getWirelessLinked());

        apInfo.setManagedMark(ap.getManagedMark());

        return apInfo;
    }

    /**
     * Does the same copy as convertFromAp, then overwrites model with ap.getModel(), so callers
     * get the plain model instead of the region model. A null ap yields null, and the null check
     * keeps setModel from being called on a null result.
     */
    public static ApInfo convertFromApSimpleModel(Ap ap) {
        ApInfo apInfo = convertFromAp(ap);
        if(apInfo != null) {
            apInfo.setModel(ap.getModel());
        }
        return apInfo;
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

    public long getLongIp() { return longIp; }

    public void setLongIp(long longIp) { this.longIp = longIp; }

    /**
     * status is boxed and can be null, unlike the int realtimeStatus, which reads 0 until it is
     * set.
     */
    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getModelVersion() {
        return modelVersion;
    }

    public void setModelVersion(String modelVersion) { this.modelVersion = modelVersion; }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getClientNum() {
        return clientNum;
    }

    public void setClientNum(int clientNum) {
        this.clientNum = clientNum;
    }

    public int getClientNum2g() {
        return clientNum2g;
    }

    public void setClientNum2g(int clientNum2g) {
        this.clientNum2g = clientNum2g;
    }

    public int getClientNum5g() {
        return clientNum5g;
    }

    public void setClientNum5g(int clientNum5g) {
        this.clientNum5g = clientNum5g;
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

    public Boolean getNeedUpgrade() {
        return needUpgrade;
    }

    public void setNeedUpgrade(Boolean needUpgrade) {
        this.needUpgrade = needUpgrade;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getRealtimeStatus() {
        return realtimeStatus;
    }

    public void setRealtimeStatus(int realtimeStatus) {
        this.realtimeStatus = realtimeStatus;
    }

    /**
     * Bean-style is-getter for the primitive adopted flag. needUpgrade and wirelessLinked use
     * boxed Boolean getters instead and can return null.
     */
    public boolean isAdopted() {
        return adopted;
    }

    public void setAdopted(boolean adopted) {
        this.adopted = adopted;
    }

    public DeviceMiscInfo getDeviceMisc() {
        return deviceMisc;
    }

    public void setDeviceMisc(DeviceMiscInfo deviceMiscInfo) {
        this.deviceMisc = deviceMiscInfo;
    }

    public Radio getRadio() {
        return radio;
    }

    public void setRadio(Radio radio) {
        this.radio = radio;
    }

    public Radio getRadio5g() {
        return radio5g;
    }

    public void setRadio5g(Radio radio5g) {
        this.radio5g = radio5g;
    }

    public LocationInfo getLocation() {
        return location;
    }

    public void setLocation(LocationInfo locationInfo) {
        this.location = locationInfo;
    }

    public int getAdoptStatus() {
        return adoptStatus;
    }

    public void setAdoptStatus(int adoptStatus) {
        this.adoptStatus = adoptStatus;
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

    public Boolean getWirelessLinked() {
        return wirelessLinked;
    }

    public void setWirelessLinked(Boolean wirelessLinked) {
        this.wirelessLinked = wirelessLinked;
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

    /**
     * Holds only the map ID of an AP's location. It is static and package-private, so it can be
     * built without an ApInfo instance, as convertFromAp does.
     */
    static class LocationInfo {
        private String mapId;

        public String getMapId() {
            return mapId;
        }

        /**
         * Returns this so construction and setting fit in one expression.
         */
        public LocationInfo setMapId(String mapId) {
            this.mapId = mapId;
            return this;
        }
    }

    /**
     * Holds the two device settings copied from the Ap's device misc data. Both fields are boxed
     * and stay null when the source returns null.
     */
    static class DeviceMiscInfo {
        private Boolean support_5g;           //是否支持5G
        private Integer customizeRegion;        //设备的区域

        public Integer getCustomizeRegion() {
            return customizeRegion;
        }

        /**
         * Returns this so it can chain with setSupport_5g in convertFromAp.
         */
        public DeviceMiscInfo setCustomizeRegion(Integer customizeRegion) {
            this.customizeRegion = customizeRegion;
            return this;
        }

        public Boolean getSupport_5g() {
            return support_5g;
        }

        /**
         * The underscore name is what the getter and setter expose; convertFromAp fills it from
         * getSupport5g on the source.
         */
        public DeviceMiscInfo setSupport_5g(Boolean support_5g) {
            this.support_5g = support_5g;
            return this;
        }
    }
}
