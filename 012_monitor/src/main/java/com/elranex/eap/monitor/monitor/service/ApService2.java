/*
 * Declares the access-point service contract over Ap records, on top of FilterServiceI<Ap>.
 * Members come in two styles: direct methods taking MAC strings, settings beans and batch flags,
 * and handler methods taking a ControlType and a JSONObject request and returning
 * OperationResponse. Many operations exist in both styles or as overloads with different arguments
 * or result types. Monitoring data enters through the cacheAp and refreshAp overloads as
 * ApMonitorInfo, StatCurrentAp, per-SSID statistics, logs and a ClientConnection.
 */
package com.elranex.eap.monitor.monitor.service;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.eap.LogInfo;
import com.elranex.eap.domain.eap.RogueAp;
import com.elranex.eap.domain.eap.StatCurrentAp;
import com.elranex.eap.domain.eap.StatCurrentSsid;
import com.elranex.eap.domain.eap.bean.ApMonitorInfo;
import com.elranex.eap.domain.eap.bean.IpSetting;
import com.elranex.eap.domain.eap.bean.LanPortSetting;
import com.elranex.eap.domain.eap.bean.LoadBalance;
import com.elranex.eap.domain.eap.bean.Location;
import com.elranex.eap.domain.eap.bean.Radio;
import com.elranex.eap.domain.eap.bean.RssiThreshold;
import com.elranex.eap.domain.eap.bean.SsidOverride;
import com.elranex.eap.domain.eap.bean.TrunkSetting;
import com.elranex.eap.domain.eapstats.DeviceMisc;
import com.elranex.eap.domain.eapstats.MeshInfo;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.mesh.pojo.IsolatedAP;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.service.FilterServiceI;
import com.elranex.eap.monitor.monitor.cache.ClientConnection;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatus;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

public interface  ApService2 extends FilterServiceI<Ap> {
    /**
     * getApDetail is overloaded: this form takes a MAC and returns the Ap, while the
     * ControlType/JSONObject form wraps its answer in an OperationResponse.
     */
    public Ap getApDetail(String mac);

    /**
     * getAp and getApByMac share one signature, a MAC string in and an Ap out, so only the
     * implementation tells them apart.
     */
    public Ap getAp(String mac);

    public Ap getApByMac(String mac);

    public OperationResponse getApDetail(ControlType controlType, JSONObject request);

    public List<Ap> getAps();

    public List<Ap> getAdoptAps();

    /**
     * The site-scoped list getters take a site string where their counterparts, such as
     * getAdoptAps, take none.
     */
    List<Ap> getSiteAdoptedAps(String site);

    public OperationResponse forgetAp(String mac);

    /**
     * adoptAp and forgetAp each have a direct form and a ControlType/JSONObject form. This adoptAp
     * form passes the MAC, name, site and auth string as separate arguments.
     */
    public OperationResponse adoptAp(String mac, String name, String site, String auth);

    /**
     * cacheAp is overloaded: this short form takes monitor info plus an int status, while the long
     * form also takes current AP stats, active clients, SSID stats, rogue APs, logs and a long
     * uptime.
     */
    public boolean cacheAp(String mac,ApMonitorInfo monitorInfo, int realtimeStatus);

    public boolean cacheAp(String mac, ApMonitorInfo monitorInfo, StatCurrentAp statCurrentAp, List<Client> activeClients, List<StatCurrentSsid> ssidStats, List<RogueAp> rogueAps, List<LogInfo> logs,long uptime);

    boolean refreshAps();

    OperationResponse setName(String macAs, String name);

    /**
     * These setters each take one settings bean and an isBatch flag and return an
     * OperationResponse; setIpSetting adds an isGateway flag.
     */
    OperationResponse setRadio(Radio radio, boolean isBatch);

    OperationResponse setIpSetting(IpSetting ipSetting, boolean isGateway, boolean isBatch);

    public OperationResponse setLoadBalance(LoadBalance loadBalance, boolean isBatch);

    OperationResponse setSsidOverride(SsidOverride ssidOverride, boolean isBatch);

    /**
     * The status is a boxed Integer, so null can be passed. setStatus further down has the same
     * shape but is keyed by an AP id.
     */
    boolean setApStatus(String mac, Integer status);

    boolean setApRealtimeStatus(String mac, RealtimeStatus realtimeStatus);

    /**
     * locate, unLocate and lock are keyed by an id string rather than a MAC and return a plain
     * boolean.
     */
    boolean locate(String id, Location location);

    boolean unLocate(String id);

    boolean lock(String id, boolean b);

    List<Ap> getMapAps(String mapId);

    List<Ap> getUnLocatedAps();

    public List<Ap> getApsByModel(String model);

    public List<Ap> getConnectedApsByModel(String model);

    /**
     * Takes the model and model version as one combined string, as getUpgradeableAps does.
     */
    public List<Ap> getConnectedApsByModelModelVersion(String modelModelVersion);

    public List<Ap> getConnectedAps();

    List<Ap> getSiteConnectedAps(String currentSite);

    public List<Ap> getDisconnectedAps();

    List<Ap> getSiteDisconnectedAps(String site);

    boolean refreshApUpdateStatus();

    public OperationResponse reboot(String apMac);

    /**
     * This upgrade form receives the firmware as a byte array, along with a list of encoded MACs
     * and two version strings. The ControlType forms below take either servlet objects or a
     * localFile path with bytes.
     */
    public OperationResponse upgrade(List<String> macEncodes, byte[] file, String currentVersion, String modelVersion);

    OperationResponse setApRogueStatus(String mac, boolean enabled, boolean isBatch);

    boolean refreshApSsid(Ssid ssid, int op);

    OperationResponse saveAssociationAp(Ap ap, boolean isBatch) ;

    /**
     * final on an interface parameter does not carry over to implementations and has no effect on
     * callers or overriding methods.
     */
    void handleDisconnectedAp(String apMac, final boolean upgrade);

    /**
     * refreshAp is overloaded: this form takes fresh monitoring data, an online flag and a
     * ClientConnection, while the other takes a whole Ap.
     */
    boolean refreshAp(String apMac, ApMonitorInfo monitorInfo, StatCurrentAp statCurrentAp, List<StatCurrentSsid> ssidStats, List<LogInfo> logs, boolean online, ClientConnection clientConnection);

    boolean refreshAp(Ap ap);

    void deletePendingAp(String apMac);

    OperationResponse qosCheck(int ssidId);

    /**
     * Unlike qosCheck, which takes only an SSID id and returns OperationResponse, this check also
     * takes a site and an SSID name and returns OperationResult.
     */
    OperationResult tkipAndWepCheck(int ssidId,String site,String ssid);

    List<Ap> getPendingAps();

    OperationResponse batchAdopt(String site, String auth);

    /**
     * batchAdopt is overloaded: the two-argument form names only site and auth, while this form
     * also takes the list of Aps to adopt.
     */
    OperationResponse batchAdopt(List<Ap> aps, String site, String auth);

    void autoAdoptAp(String macAs, String site, String auth, String key, boolean flag);

    boolean clearStatistics(String apMac);

    public Ap generateConfigAp(String apMac);

    void generateApRadioConfig(Ap ap, DeviceMisc deviceMisc, String site);

    OperationResponse setRssi(RssiThreshold rssi, boolean isBatch);

    String getApIp(String apMac);

    boolean deleteAllSsidOverrides();

    String getSiteByApMac(String apMac);

    OperationResponse setWlanGroup(String apMac, int id, String site, boolean isBatch);

    List<Ap> getSiteAndWlanAdoptedAps(String site, String wlanId);

    void deleteApStats(String apMac, String site);

    Ap getWlanGroupIdByMac(String apMac);

    /**
     * Takes an isWatchdog flag where the other setters take isBatch.
     */
    OperationResponse setTrunkSetting(TrunkSetting trunkSetting, boolean isWatchdog);

    /**
     * setLanPortSettings is overloaded: this form takes the MAC and the settings list directly,
     * while the other form takes a ControlType and a JSON request.
     */
    OperationResponse setLanPortSettings(String apMac, List<LanPortSetting> settings);

    List<Ap> getApWithWlanGroup(String apMac, Integer ssidId);

    List<Ap> getApNeedToUpgrade();

    /**
     * Returns a boxed Boolean, so a caller that unboxes the result must allow for null.
     */
    Boolean checkIpChange(IpSetting ipSettingSource, IpSetting ipSettingDest);

    void doFailoverTask();

    void handleFailover(final String apID);

    void setApToIsolated(String apID);

    void createWirelessPendingAp(IsolatedAP apID, int id, String site);

    void refreshApCredential(String apMac);

    List<Ap> getSiteIsolatedAps(String site);

    void clearWirelessInfo(String apID, MeshInfo meshInfo, boolean isUpgrade);

    void updateWirelessPendingAp(IsolatedAP apID, int id, String site);

    void forgetApsByHop(List<String> hop);

    void disconnectChildAp(String apMac, boolean upgrade);

    void setApAdoptStatus(String apMac, int adoptStatus);

    boolean setStatus(String apId, Integer status);

    void setStatusWireless(String apMac, int status);

    boolean isAncestorUpgrading(Ap ap);

    boolean isOffspringUpgrading(Ap ap);

    void handleDiscovery(String apMac);

    void transManagedOther(String fromSite);

    long countMeshAp(List<QueryFilter> queryFilter, List<QueryFilter> meshFilter);

    /**
     * countMeshAp takes the same two filter lists as this method, but without the paging and
     * sorting arguments.
     */
    List<Ap> getMeshAp(QueryPage queryPage, QuerySort querySort, List<QueryFilter> queryFilter, List<QueryFilter> meshFilter);

    void handleMeshTask();

    void forgetWirelessPendingSite(String site);

    /**
     * item is typed Object, so the compiler checks nothing about what is passed.
     */
    void sendSettingImmediately(String site,String apMac,Object item);

    boolean getMeshChannelLimit(String site);

    OperationResponse getGridAps(ControlType controlType, JSONObject request);

    OperationResponse existApNeedToUpgrade(ControlType controlType, JSONObject request);

    OperationResponse getBatchAdoptState(ControlType controlType, JSONObject request);

    OperationResponse adoptFactoryAp(ControlType controlType, JSONObject request);

    OperationResponse adoptAp(ControlType controlType, JSONObject request);

    OperationResponse rebootAp(ControlType controlType, JSONObject request);

    OperationResponse checkBatchAdoptPermission(ControlType controlType, JSONObject request);

    OperationResponse batchAdoptAps(ControlType controlType, JSONObject request);

    OperationResponse forgetAll(ControlType controlType, JSONObject request);

    OperationResponse setApName(ControlType controlType, JSONObject request);

    OperationResponse setApIpSetting(ControlType controlType, JSONObject request);

    OperationResponse setApRadio(ControlType controlType, JSONObject request);

    OperationResponse setApLoadBalance(ControlType controlType, JSONObject request);

    OperationResponse setApWlanGroup(ControlType controlType, JSONObject request);

    OperationResponse setApSsidOverride(ControlType controlType, JSONObject request);

    OperationResponse setApRogueStatus(ControlType controlType, JSONObject request);

    OperationResponse setLinkAggregation(ControlType controlType, JSONObject request);

    OperationResponse forgetAp(ControlType controlType, JSONObject request);

    OperationResponse saveSchedulerAssociationAp(ControlType controlType, JSONObject request);

    OperationResponse setApLocation(ControlType controlType, JSONObject request);

    OperationResponse unlocateAp(ControlType controlType, JSONObject request);

    OperationResponse lockApPosition(ControlType controlType, JSONObject request);

    OperationResponse unlockApPosition(ControlType controlType, JSONObject request);

    OperationResponse getSingleUpgradeResult(ControlType controlType, JSONObject request);

    OperationResponse getSupportModel(ControlType controlType, JSONObject request);

    OperationResponse getUpgradingModel(ControlType controlType, JSONObject request);

    OperationResponse getModelAPCount(ControlType controlType, JSONObject request);

    OperationResponse getUpgradeResult(ControlType controlType, JSONObject request);

    /**
     * Upload operations come in pairs: the servlet form receives the HTTP request and response,
     * while the other form receives a localFile path and the file bytes with the JSON request.
     */
    OperationResponse upgrade(HttpServletRequest request, HttpServletResponse response, ControlType controlType, JSONObject requestJSON);

    OperationResponse upgrade(ControlType controlType, JSONObject requestJSON, String localFile, byte[] file);

    OperationResponse batchUpgrade(HttpServletRequest request, HttpServletResponse response, ControlType controlType, JSONObject requestJSON);

    OperationResponse batchUpgrade(ControlType controlType, JSONObject requestJSON, String localFile, byte[] file);

    OperationResponse getUpgradingInfo(ControlType controlType, JSONObject request);

    OperationResponse setLanPortSettings(ControlType controlType, JSONObject requestJSON);

    OperationResponse checkApBandWidthSupport(ControlType controlType, JSONObject request);

    OperationResponse getEAPFwInfo(ControlType controlType, JSONObject request);

    OperationResponse onlineCheckEAPLastFw(ControlType controlType, JSONObject request);

    OperationResponse downloadEAPFw(ControlType controlType, JSONObject request);

    OperationResponse getEAPFwDownloadProgress(ControlType controlType, JSONObject request);

    /**
     * This onlineCheckEAPLastFw overload returns a ResErrorCode instead of an OperationResponse
     * and takes an isDownload flag and a site.
     */
    ResErrorCode onlineCheckEAPLastFw(boolean isDownload, String site);

    OperationResponse onlineCheckSingleAPLastFw(ControlType controlType, JSONObject request);

    OperationResponse getAPFirmwareInfo(ControlType controlType, JSONObject request);

    OperationResponse getAPUpgradeFirmwareInfo(ControlType controlType, JSONObject request);

    OperationResponse onlineUpgradeAP(ControlType controlType, JSONObject request);

    OperationResponse cancelOnlineUpgradeAP(ControlType controlType, JSONObject request);

    OperationResponse getApOnlineUpgradeInfo(ControlType controlType, JSONObject request);

    OperationResponse onlineBatchUpgrade(ControlType controlType, JSONObject request);

    OperationResponse getOnlineBatchUpgradeInfo(ControlType controlType, JSONObject request);

    /**
     * getSupportModel is overloaded: this form takes a single string argument and returns a list
     * of strings rather than an OperationResponse.
     */
    List<String> getSupportModel(String longPass);

    List<String> getUpgradeableAps(String modelModelVersion, String site);

    OperationResponse getApRadio(ControlType controlType, JSONObject request);

    OperationResponse getApLoadBalance(ControlType controlType, JSONObject request);

    OperationResponse getGridApsAnon(ControlType controlType, JSONObject request);

    OperationResponse getGridSimpleModelApsAnon(ControlType controlType, JSONObject request);

    OperationResponse getApIPSetting(ControlType controlType, JSONObject request);

    OperationResponse getApWlanGroup(ControlType controlType, JSONObject request);

    OperationResponse getBriefApDetail(ControlType controlType, JSONObject request);

    OperationResponse getGridApsBriefInfo(ControlType controlType, JSONObject request);

    OperationResponse setApLocatingStatus(ControlType controlType, JSONObject request);

    /**
     * The locating and LED operations each pair a request form with a direct form keyed by apId;
     * locating status is a boolean and LED status an int.
     */
    OperationResponse setApLocatingStatus(String apId, boolean status);

    OperationResponse getApLocatingStatus(ControlType controlType, JSONObject request);

    OperationResponse getApLocatingStatus(String apId);

    OperationResponse setApLedStatus(ControlType controlType, JSONObject request);

    OperationResponse setApLedStatus(String apId, int ledStatus);

    OperationResponse getApLedStatus(ControlType controlType, JSONObject request);

    OperationResponse getApLedStatus(String apId);
}
