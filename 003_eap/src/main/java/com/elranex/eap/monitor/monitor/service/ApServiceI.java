/*
 * Declares the AP management service on top of generic Ap filtering: lookups by MAC, site, map,
 * model or connection state, plus adoption, forgetting, and adopting in bulk. It also caches and
 * refreshes the monitoring data reported by APs, and sets per-AP radio, IP, load-balance,
 * SSID-override, trunk, VLAN, RSSI and WLAN-group settings. Further operations cover reboot,
 * firmware upgrade, map location and locking, and statistics cleanup. Setting changes return an
 * OperationResult, while cache and status updates return a boolean.
 */
package com.elranex.eap.monitor.monitor.service;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.eap.LogInfo;
import com.elranex.eap.domain.eap.RogueAp;
import com.elranex.eap.domain.eap.StatCurrentAp;
import com.elranex.eap.domain.eap.StatCurrentSsid;
import com.elranex.eap.domain.eap.bean.ApMonitorInfo;
import com.elranex.eap.domain.eap.bean.BindVlan;
import com.elranex.eap.domain.eap.bean.IpSetting;
import com.elranex.eap.domain.eap.bean.LoadBalance;
import com.elranex.eap.domain.eap.bean.Location;
import com.elranex.eap.domain.eap.bean.Radio;
import com.elranex.eap.domain.eap.bean.RssiThreshold;
import com.elranex.eap.domain.eap.bean.SsidOverride;
import com.elranex.eap.domain.eap.bean.TrunkSetting;
import com.elranex.eap.domain.eapstats.DeviceMisc;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatus;
import com.elranex.eap.service.FilterServiceI;

import java.io.Writer;
import java.util.List;

public interface ApServiceI extends FilterServiceI<Ap> {

    Ap getApDetail(String mac);

    Ap getAp(String mac);

    List<Ap> getAps();

    List<Ap> getAdoptAps();

    List<Ap> getSiteAdoptedAps(String site);

    OperationResult forgetAp(String mac);

    OperationResult adoptAp(String mac, String password, String site);

    /**
     * The short overload stores basic status only; the longer one also takes topology, clients,
     * SSIDs, rogue APs and logs in a single call.
     */
    boolean cacheAp(String mac, ApMonitorInfo basicStatus);

    boolean cacheAp(String mac, ApMonitorInfo basicStatus, StatCurrentAp topology, List<Client> clients, List<StatCurrentSsid> ssids, List<RogueAp> rogueAps, List<LogInfo> logs);

    boolean refreshAps();

    OperationResult setName(String mac, String newName);

    /**
     * The syncSiteToAp flag recurs on each setting setter that takes one, and is passed alongside
     * the setting object itself.
     */
    OperationResult setRadio(Radio radio, boolean syncSiteToAp);

    OperationResult setIpSetting(IpSetting ipSetting, boolean syncSiteToAp);

    OperationResult setLoadBalance(LoadBalance loadBalance, boolean syncSiteToAp);

    OperationResult setSsidOverride(SsidOverride ssidOverride, boolean syncSiteToAp);

    boolean setApStatus(String mac, Integer status);

    boolean setApRealtimeStatus(String mac, RealtimeStatus realtimeStatus);

    boolean locate(String mac, Location location);

    boolean unLocate(String mac);

    boolean lock(String mac, boolean locked);

    List<Ap> getMapAps(String mapId);

    List<Ap> getUnLocatedAps();

    List<Ap> getApsByModel(String model);

    List<Ap> getConnectedApsByModel(String model);

    List<Ap> getConnectedApsByModelModelVersion(String modelModelVersion);

    List<Ap> getConnectedAps();

    List<Ap> getSiteConnectedAps(String site);

    List<Ap> getDisconnectedAps();

    List<Ap> getSiteDisconnectedAps(String site);

    boolean refreshApUpdateStatus();

    OperationResult reboot(String mac);

    /**
     * The firmware arrives as raw bytes together with the target model and a Writer, and no result
     * is returned from this method.
     */
    void upgrade(List<String> macs, byte[] content, String model, Writer writer);

    /**
     * Targets are chosen by combined model/version strings rather than by MAC, and the firmware
     * file name is passed alongside the bytes.
     */
    void upgradeByModelModelVersion(List<String> modelModelVersions, byte[] firmware, String firmwareFile, Writer writer);

    OperationResult setApRogueStatus(String mac, boolean scaned, boolean trusted);

    boolean refreshApSsid(Ssid ssid, int ssid_v);

    OperationResult saveAssociationAp(Ap ap, boolean associated);

    /**
     * One overload rebuilds an AP from reported monitor, LED, SSID and log data; the other takes a
     * complete Ap.
     */
    boolean refreshAp(String mac, ApMonitorInfo monitorInfo, StatCurrentAp ledRemote, List<StatCurrentSsid> ssids, List<LogInfo> logs, boolean ipcolonupdate);

    boolean refreshAp(Ap ap);

    void deletePendingAp(String mac);

    OperationResult qosCheck(int wlanGroupId);

    OperationResult tkipAndWepCheck(int tkip, String cipher, String ssid);

    List<Ap> getPendingAps();

    /**
     * One batchAdopt overload names only a site and password; the other also takes an explicit
     * list of APs to adopt.
     */
    OperationResult batchAdopt(String site, String password);

    OperationResult batchAdopt(List<Ap> aps, String site, String password);

    /**
     * Adoption here also carries a user and an AP name in addition to the site and password used
     * by adoptAp.
     */
    void autoAdoptAp(String site, String password, String user, String apName);

    boolean clearStatistics(String ap6Macs);

    Ap generateConfigAp(String apDbId);

    void generateApRadioConfig(Ap apDbId, DeviceMisc deviceMisc, String site);

    /**
     * The boolean selects whether radio settings are also set for the affected managed APs, as the
     * parameter name states.
     */
    OperationResult setRssi(RssiThreshold rssiThreshold, boolean setRadioForSpecManagedAps);

    String getApIp(String apId);

    boolean deleteAllSsidOverrides();

    String getSiteByApMac(String apId);

    OperationResult setWlanGroup(String apId, int wlanGroupId, String wlanGroupName, boolean syncSiteToAp);

    List<Ap> getSiteAndWlanAdoptedAps(String site, String wlanGroup);

    /**
     * The MAC list is passed as a single String together with the site whose AP statistics are
     * removed.
     */
    void deleteApStats(String site, String macList);

    Ap getWlanGroupIdByMac(String mac);

    OperationResult setTrunkSetting(TrunkSetting trunkSetting, boolean syncSiteToAp);
    /**
     * Follows the same syncSiteToAp convention as the other per-AP setting setters above.
     */
    OperationResult setBindVlan(BindVlan bindVlan, boolean syncSiteToAp);

    /**
     * Looks up APs of a site by numeric WLAN group id; the id is a boxed Integer, so it may be
     * null.
     */
    List<Ap> getApWithWlanGroup(String site, Integer wlanGroupId);
    List<Ap> getApNeedToUpgrade();
}
