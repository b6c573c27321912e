/*
 * Exposes the AP service's operations through the ApServiceI interface by handing each call to the
 * injected ApService2 bean. Most methods pass their arguments and results straight through. Calls
 * that return OperationResponse are turned into OperationResult by toResult, and toResult fills in
 * an error message when a failure has none. A few methods change the call on the way: autoAdoptAp,
 * both cacheAp overloads and refreshAp fill in the extra arguments the delegate needs, and
 * setBindVlan merges VLAN entries into the AP's LAN port settings before it saves the AP record
 * under a lock kept per MAC. The two upgrade methods return nothing and write their start result
 * to the given Writer through writeResult.
 */
package com.elranex.eap.monitor.monitor.service.impl;

import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.eap.LogInfo;
import com.elranex.eap.domain.eap.RogueAp;
import com.elranex.eap.domain.eap.StatCurrentAp;
import com.elranex.eap.domain.eap.StatCurrentSsid;
import com.elranex.eap.domain.eap.bean.ApMonitorInfo;
import com.elranex.eap.domain.eap.bean.BindVlan;
import com.elranex.eap.domain.eap.bean.IpSetting;
import com.elranex.eap.domain.eap.bean.LanPortSetting;
import com.elranex.eap.domain.eap.bean.LoadBalance;
import com.elranex.eap.domain.eap.bean.Location;
import com.elranex.eap.domain.eap.bean.Radio;
import com.elranex.eap.domain.eap.bean.RssiThreshold;
import com.elranex.eap.domain.eap.bean.SsidOverride;
import com.elranex.eap.domain.eap.bean.TrunkSetting;
import com.elranex.eap.domain.eapsetting.BindVlansEntry;
import com.elranex.eap.domain.eapstats.DeviceMisc;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatus;
import com.elranex.eap.monitor.monitor.service.ApService2;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.util.WriteUtil;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * ApServiceI, as the web controllers and the older services and listeners use it, handed on to
 * the AP service ("apService", ApService2). Its OperationResponse results are given as
 * OperationResult; upgrades write their start result to the page's writer as the upload frame
 * expects it ("upgradeResult" / "batchUpgradeResult"), the progress then being polled.
 */
@Service("apServiceIAdapter")
public class ApServiceIAdapter implements ApServiceI {

    /**
     * Only writeResult uses this logger, to report a result that could not be written.
     */
    private static final Logger logger = LoggerFactory.getLogger(ApServiceIAdapter.class);

    /**
     * The adopt state cacheAp hands on when the caller has none: no controller-id check was made.
     */
    private static final int ADOPT_STATE_UNCHECKED = -1;

    /**
     * Every operation in this class goes through this field. Spring injects it by field, so an
     * instance built outside the container has no delegate.
     */
    @Autowired
    @Qualifier("apService")
    private ApService2 apService;

    // ---------------------------------------------------------------- FilterServiceI

    @Override
    public List<Ap> getList(QueryPage queryPage) {
        // The list and count methods of FilterServiceI are handed on unchanged, so paging, sorting
        // and filter handling are all the delegate's, and so is whatever it returns.
        return apService.getList(queryPage);
    }

    @Override
    public List<Ap> getList(QueryPage queryPage, QuerySort sort) {
        return apService.getList(queryPage, sort);
    }

    @Override
    public List<Ap> getList(QueryPage queryPage, List<QueryFilter> andFilters, List<QueryFilter> orFilters) {
        return apService.getList(queryPage, andFilters, orFilters);
    }

    @Override
    public List<Ap> getList(QueryPage queryPage, QuerySort sort, List<QueryFilter> andFilters, List<QueryFilter> orFilters) {
        return apService.getList(queryPage, sort, andFilters, orFilters);
    }

    @Override
    public List<Ap> getList(Grid<?> grid) {
        return apService.getList(grid);
    }

    @Override
    public long count(List<QueryFilter> andFilters, List<QueryFilter> orFilters) {
        return apService.count(andFilters, orFilters);
    }

    @Override
    public long count(Grid<?> grid) {
        return apService.count(grid);
    }

    // ---------------------------------------------------------------- lookups

    @Override
    public Ap getApDetail(String mac) {
        // The lookups return the delegate's value as it is, including any null, with no conversion
        // or caching here.
        return apService.getApDetail(mac);
    }

    @Override
    public Ap getAp(String mac) {
        return apService.getAp(mac);
    }

    @Override
    public List<Ap> getAps() {
        return apService.getAps();
    }

    @Override
    public List<Ap> getAdoptAps() {
        return apService.getAdoptAps();
    }

    @Override
    public List<Ap> getSiteAdoptedAps(String site) {
        return apService.getSiteAdoptedAps(site);
    }

    @Override
    public List<Ap> getMapAps(String mapId) {
        return apService.getMapAps(mapId);
    }

    @Override
    public List<Ap> getUnLocatedAps() {
        return apService.getUnLocatedAps();
    }

    @Override
    public List<Ap> getApsByModel(String model) {
        return apService.getApsByModel(model);
    }

    @Override
    public List<Ap> getConnectedApsByModel(String model) {
        return apService.getConnectedApsByModel(model);
    }

    @Override
    public List<Ap> getConnectedApsByModelModelVersion(String modelModelVersion) {
        return apService.getConnectedApsByModelModelVersion(modelModelVersion);
    }

    @Override
    public List<Ap> getConnectedAps() {
        return apService.getConnectedAps();
    }

    @Override
    public List<Ap> getSiteConnectedAps(String site) {
        return apService.getSiteConnectedAps(site);
    }

    @Override
    public List<Ap> getDisconnectedAps() {
        return apService.getDisconnectedAps();
    }

    @Override
    public List<Ap> getSiteDisconnectedAps(String site) {
        return apService.getSiteDisconnectedAps(site);
    }

    @Override
    public List<Ap> getPendingAps() {
        return apService.getPendingAps();
    }

    @Override
    public String getApIp(String apId) {
        return apService.getApIp(apId);
    }

    @Override
    public String getSiteByApMac(String apId) {
        return apService.getSiteByApMac(apId);
    }

    @Override
    public List<Ap> getSiteAndWlanAdoptedAps(String site, String wlanGroup) {
        return apService.getSiteAndWlanAdoptedAps(site, wlanGroup);
    }

    @Override
    public Ap getWlanGroupIdByMac(String mac) {
        return apService.getWlanGroupIdByMac(mac);
    }

    @Override
    public List<Ap> getApWithWlanGroup(String site, Integer wlanGroupId) {
        return apService.getApWithWlanGroup(site, wlanGroupId);
    }

    @Override
    public List<Ap> getApNeedToUpgrade() {
        return apService.getApNeedToUpgrade();
    }

    // ---------------------------------------------------------------- adoption and state

    @Override
    public OperationResult forgetAp(String mac) {
        // A null response from the delegate becomes a failed result carrying the general error
        // message (see toResult), so callers can read isSuccess without a null check.
        return toResult(apService.forgetAp(mac));
    }

    /**
     * The web passes the AP, then the device account's user name and password; a wired adoption
     * has no uplink AP.
     */
    @Override
    public OperationResult adoptAp(String mac, String password, String site) {
        // The fourth argument is the uplink AP, and it is always null from this path.
        return toResult(apService.adoptAp(mac, password, site, null));
    }

    @Override
    public OperationResult batchAdopt(String site, String password) {
        return toResult(apService.batchAdopt(site, password));
    }

    @Override
    public OperationResult batchAdopt(List<Ap> aps, String site, String password) {
        return toResult(apService.batchAdopt(aps, site, password));
    }

    /**
     * The callers pass the AP's MAC, its IP, then the device account's user name and password;
     * whether the AP is linked wirelessly is taken from its stored record.
     */
    @Override
    public void autoAdoptAp(String site, String password, String user, String apName) {
        // The record is looked up by the first argument. wirelessLinked is true only when a record
        // exists and its flag is Boolean.TRUE, so a missing record or a null flag both count as
        // wired.
        Ap ap = apService.getApDetail(site);
        boolean wirelessLinked = ap != null && Boolean.TRUE.equals(ap.getWirelessLinked());
        apService.autoAdoptAp(site, password, user, apName, wirelessLinked);
    }

    @Override
    public void deletePendingAp(String mac) {
        apService.deletePendingAp(mac);
    }

    @Override
    public boolean cacheAp(String mac, ApMonitorInfo basicStatus) {
        // This overload has no adopt state to pass, so it sends ADOPT_STATE_UNCHECKED (-1).
        return apService.cacheAp(mac, basicStatus, ADOPT_STATE_UNCHECKED);
    }

    /**
     * The uptime handed on is the one the monitor info reports, in seconds (0 when it gives none
     * in digits).
     */
    @Override
    public boolean cacheAp(String mac, ApMonitorInfo basicStatus, StatCurrentAp topology, List<Client> clients, List<StatCurrentSsid> ssids, List<RogueAp> rogueAps, List<LogInfo> logs) {
        // Uptime defaults to 0 when basicStatus is null, when it reports null, or when the value
        // is not plain digits.
        long uptime = 0L;
        String reported = basicStatus == null ? null : basicStatus.getUptime();
        // At most 18 digits are accepted, so parseLong can never overflow a long, whose limit has
        // 19 digits. For example, " 3600 " trims to 3600, while "3600s", "-5" and a 19-digit
        // string all stay 0.
        if (reported != null && reported.trim().matches("\\d{1,18}")) {
            uptime = Long.parseLong(reported.trim());
        }
        // basicStatus is handed on even when it is null; only the uptime is derived here.
        return apService.cacheAp(mac, basicStatus, topology, clients, ssids, rogueAps, logs, uptime);
    }

    @Override
    public boolean refreshAps() {
        return apService.refreshAps();
    }

    @Override
    public boolean setApStatus(String mac, Integer status) {
        return apService.setApStatus(mac, status);
    }

    @Override
    public boolean setApRealtimeStatus(String mac, RealtimeStatus realtimeStatus) {
        return apService.setApRealtimeStatus(mac, realtimeStatus);
    }

    @Override
    public boolean refreshApUpdateStatus() {
        return apService.refreshApUpdateStatus();
    }

    /**
     * The last flag tells whether the AP is refreshed as reachable; no client connection is
     * handed on.
     */
    @Override
    public boolean refreshAp(String mac, ApMonitorInfo monitorInfo, StatCurrentAp ledRemote, List<StatCurrentSsid> ssids, List<LogInfo> logs, boolean ipcolonupdate) {
        // The delegate's last argument, the client connection, is always null from this path.
        return apService.refreshAp(mac, monitorInfo, ledRemote, ssids, logs, ipcolonupdate, null);
    }

    @Override
    public boolean refreshAp(Ap ap) {
        return apService.refreshAp(ap);
    }

    @Override
    public boolean refreshApSsid(Ssid ssid, int ssid_v) {
        return apService.refreshApSsid(ssid, ssid_v);
    }

    @Override
    public boolean clearStatistics(String ap6Macs) {
        return apService.clearStatistics(ap6Macs);
    }

    @Override
    public Ap generateConfigAp(String apDbId) {
        return apService.generateConfigAp(apDbId);
    }

    @Override
    public void generateApRadioConfig(Ap apDbId, DeviceMisc deviceMisc, String site) {
        apService.generateApRadioConfig(apDbId, deviceMisc, site);
    }

    @Override
    public boolean deleteAllSsidOverrides() {
        return apService.deleteAllSsidOverrides();
    }

    @Override
    public void deleteApStats(String site, String macList) {
        apService.deleteApStats(site, macList);
    }

    // ---------------------------------------------------------------- settings

    @Override
    public OperationResult setName(String mac, String newName) {
        return toResult(apService.setName(mac, newName));
    }

    @Override
    public OperationResult setRadio(Radio radio, boolean syncSiteToAp) {
        return toResult(apService.setRadio(radio, syncSiteToAp));
    }

    @Override
    public OperationResult setIpSetting(IpSetting ipSetting, boolean syncSiteToAp) {
        // The delegate's second argument is fixed at false here, whatever the caller asks; only
        // syncSiteToAp comes from the caller.
        return toResult(apService.setIpSetting(ipSetting, false, syncSiteToAp));
    }

    @Override
    public OperationResult setLoadBalance(LoadBalance loadBalance, boolean syncSiteToAp) {
        return toResult(apService.setLoadBalance(loadBalance, syncSiteToAp));
    }

    @Override
    public OperationResult setSsidOverride(SsidOverride ssidOverride, boolean syncSiteToAp) {
        return toResult(apService.setSsidOverride(ssidOverride, syncSiteToAp));
    }

    @Override
    public OperationResult setRssi(RssiThreshold rssiThreshold, boolean setRadioForSpecManagedAps) {
        return toResult(apService.setRssi(rssiThreshold, setRadioForSpecManagedAps));
    }

    @Override
    public OperationResult setWlanGroup(String apId, int wlanGroupId, String wlanGroupName, boolean syncSiteToAp) {
        return toResult(apService.setWlanGroup(apId, wlanGroupId, wlanGroupName, syncSiteToAp));
    }

    @Override
    public OperationResult setTrunkSetting(TrunkSetting trunkSetting, boolean syncSiteToAp) {
        return toResult(apService.setTrunkSetting(trunkSetting, syncSiteToAp));
    }

    @Override
    public OperationResult setApRogueStatus(String mac, boolean scaned, boolean trusted) {
        return toResult(apService.setApRogueStatus(mac, scaned, trusted));
    }

    @Override
    public OperationResult saveAssociationAp(Ap ap, boolean associated) {
        return toResult(apService.saveAssociationAp(ap, associated));
    }

    @Override
    public OperationResult qosCheck(int wlanGroupId) {
        return toResult(apService.qosCheck(wlanGroupId));
    }

    @Override
    public OperationResult tkipAndWepCheck(int tkip, String cipher, String ssid) {
        // Unlike the other OperationResult methods, this one returns the delegate's result
        // directly without going through toResult, so no message is filled in.
        return apService.tkipAndWepCheck(tkip, cipher, ssid);
    }

    /**
     * The local VLAN of each LAN port: the entries are sent as the AP's LAN port settings (ports
     * not named keep theirs, PoE included), then kept on the AP's record as its bind-VLAN
     * setting. The AP is named by its id (or its MAC).
     */
    @Override
    public OperationResult setBindVlan(BindVlan bindVlan, boolean syncSiteToAp) {
        // A missing request or AP id is rejected before any lookup, with INVALID_PARAMS.
        if (bindVlan == null || bindVlan.getApId() == null) {
            return toResult(new OperationResponse(ResErrorCode.INVALID_PARAMS));
        }
        // The id is tried first with getAp and then with getApDetail, so the request may name the
        // AP either way. Only when both find nothing is the result AP_NOT_EXIST.
        Ap ap = apService.getAp(bindVlan.getApId());
        if (ap == null) {
            ap = apService.getApDetail(bindVlan.getApId());
        }
        if (ap == null) {
            return toResult(new OperationResponse(ResErrorCode.AP_NOT_EXIST));
        }
        // From here on, the MAC from the record keys both the settings call and the lock,
        // whichever form of id the request used.
        String mac = ap.getMac();

        // A new list gathers the settings, so ports added below do not go into the record's own
        // list. Existing setting objects are reused, so a matched port is changed on that object
        // itself.
        List<LanPortSetting> settings = new ArrayList<>();
        if (ap.getLanPortSettings() != null) {
            settings.addAll(ap.getLanPortSettings());
        }
        if (bindVlan.getBindVlansEntries() != null) {
            // Each entry updates the first setting whose port equals its own, or else appends a
            // new port with VLAN support on. For example, with existing ports 1 and 2, entries (2,
            // VLAN 10) and (3, VLAN 20) change port 2, add port 3 and leave port 1 as it was. A
            // later entry for the same port overwrites an earlier one. An entry with a null port
            // never matches and is appended.
            for (BindVlansEntry entry : bindVlan.getBindVlansEntries()) {
                LanPortSetting setting = null;
                for (LanPortSetting existing : settings) {
                    if (existing.getLanPort() != null && existing.getLanPort().equals(entry.getLanPort())) {
                        setting = existing;
                        break;
                    }
                }
                if (setting == null) {
                    setting = new LanPortSetting();
                    setting.setLanPort(entry.getLanPort());
                    setting.setSupportVlan(true);
                    settings.add(setting);
                }
                setting.setLocalVlanEnable(entry.getLocalVlanEnable());
                setting.setLocalVlanId(entry.getLocalVlanId());
            }
        }
        // The merged settings go to the AP before anything is stored. If that call fails, or
        // returns null (which toResult maps to a general error), the method returns before the
        // record is changed.
        OperationResponse response = apService.setLanPortSettings(mac, settings);
        if (response == null || !response.success()) {
            return toResult(response);
        }

        // The record is read again inside the per-MAC lock, so bindVlan is set on the current
        // copy, and the save does not interleave with other code that holds the same lock.
        synchronized (LockRegistry.getLock(mac)) {
            Ap stored = apService.getApDetail(mac);
            if (stored == null) {
                return toResult(new OperationResponse(ResErrorCode.AP_NOT_EXIST));
            }
            stored.setBindVlan(bindVlan);
            // If the save fails the result is DB_OPT_FAILED, even though the LAN port settings
            // have already been sent to the AP.
            if (!apService.refreshAp(stored)) {
                return toResult(new OperationResponse(ResErrorCode.DB_OPT_FAILED));
            }
        }
        // On success the caller gets the response of the LAN port call.
        return toResult(response);
    }

    // ---------------------------------------------------------------- map

    @Override
    public boolean locate(String mac, Location location) {
        // The map methods pass the delegate's boolean back without conversion.
        return apService.locate(mac, location);
    }

    @Override
    public boolean unLocate(String mac) {
        return apService.unLocate(mac);
    }

    @Override
    public boolean lock(String mac, boolean locked) {
        return apService.lock(mac, locked);
    }

    // ---------------------------------------------------------------- reboot and upgrade

    @Override
    public OperationResult reboot(String mac) {
        // Reboot results go through toResult like the other OperationResponse calls.
        return toResult(apService.reboot(mac));
    }

    /**
     * Starts the upgrade of the APs and writes whether it started to the page ("upgradeResult");
     * the page then polls the upgrade's progress.
     */
    @Override
    public void upgrade(List<String> macs, byte[] content, String model, Writer writer) {
        // The delegate's third argument is null here. The start result is written rather than
        // returned, so a null writer leaves the caller with no result at all.
        OperationResult result = toResult(apService.upgrade(macs, content, null, model));
        writeResult(writer, result, "upgradeResult");
    }

    /**
     * Starts the batch upgrade of the listed APs of one model (firmwareFile names the model and
     * version) and writes whether it started to the page ("batchUpgradeResult").
     */
    @Override
    public void upgradeByModelModelVersion(List<String> modelModelVersions, byte[] firmware, String firmwareFile, Writer writer) {
        // The model-version strings go in the first position of the same upgrade call that upgrade
        // uses, and firmwareFile goes where upgrade passes the model.
        OperationResult result = toResult(apService.upgrade(modelModelVersions, firmware, null, firmwareFile));
        writeResult(writer, result, "batchUpgradeResult");
    }

    // ---------------------------------------------------------------- helpers

    /**
     * The OperationResult of a response; a missing response is a failure.
     */
    private static OperationResult toResult(OperationResponse response) {
        // A null response can carry no code, so it becomes a failure with the general error
        // message.
        if (response == null) {
            return new OperationResult(false, ResErrorCode.GENERAL_ERROR.getErrMsg());
        }
        OperationResult result = new OperationResult(response);
        // A failure that has no message gets the text mapped from its error code. Successes, and
        // failures that already have a message, are left as they are.
        if (!result.isSuccess() && result.getMessage() == null) {
            result.setMessage(ResErrorCode.fromErrCode(response.getErrorCode()).getErrMsg());
        }
        return result;
    }

    private static void writeResult(Writer writer, OperationResult result, String functionName) {
        // With no writer, nothing is written and the result is dropped silently.
        if (writer == null) {
            return;
        }
        try {
            // The text built by WriteUtil under functionName is flushed at once, so a buffered
            // writer passes it on before the method returns.
            writer.write(WriteUtil.writeResult(result, functionName));
            writer.flush();
        } catch (IOException e) {
            // A write failure is logged at warn level and swallowed, so the caller gets no sign
            // that the page never received the result.
            logger.warn("Failed to write {}: {}", functionName, e.toString());
        }
    }
}
