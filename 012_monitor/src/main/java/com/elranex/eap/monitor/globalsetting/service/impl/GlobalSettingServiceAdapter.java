/*
 * Serves the controller's global settings in three layers. Plain getters, savers and init calls go
 * straight to the injected GlobalSettingServiceI, and their boolean or OperationResult outcomes
 * become OperationResponse through toResponse or a SUCCESS/SAVE_FAILED mapping. History retention,
 * mesh and roaming are read and written here through their repositories. The request handlers,
 * taking a ControlType and a JSONObject, unpack "params", check them and call the layers above.
 * Most site writes take the site's lock from LockRegistry, recheck the site inside it, then save
 * and push changes to devices while SiteHolder is flagged to refresh its cached global settings.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.GlobalStatInfo;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.BandSteering;
import com.elranex.eap.domain.globalsetting.GlobalEnable;
import com.elranex.eap.domain.globalsetting.HistoryRetentionSetting;
import com.elranex.eap.domain.globalsetting.LogSetting;
import com.elranex.eap.domain.globalsetting.ManagementVlanSetting;
import com.elranex.eap.domain.globalsetting.PortalSetting;
import com.elranex.eap.domain.globalsetting.QosSetting;
import com.elranex.eap.domain.globalsetting.SshSetting;
import com.elranex.eap.domain.globalsetting.TimeSetting;
import com.elranex.eap.domain.globalsetting.UserAccountSetting;
import com.elranex.eap.domain.globalsetting.Wireless;
import com.elranex.eap.domain.mesh.document.MeshSetting;
import com.elranex.eap.domain.roaming.document.RoamingSetting;
import com.elranex.eap.domain.roaming.json.IssuedRoamingInfo;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.monitor.globalsetting.model.GlobalEnableInfo;
import com.elranex.eap.monitor.globalsetting.model.MoreSettingsInfo;
import com.elranex.eap.monitor.globalsetting.model.QosSettingInfo;
import com.elranex.eap.monitor.globalsetting.model.WirelessSettingModel;
import com.elranex.eap.monitor.globalsetting.repo.HistoryRetentionSettingRepository;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingService;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingServiceI;
import com.elranex.eap.monitor.mesh.repo.MeshSettingRepository;
import com.elranex.eap.monitor.mesh.service.MeshParentService;
import com.elranex.eap.monitor.monitor.service.AlertService;
import com.elranex.eap.monitor.monitor.service.ApService2;
import com.elranex.eap.monitor.monitor.service.ClientServiceI;
import com.elranex.eap.monitor.record.service.RecordService;
import com.elranex.eap.monitor.roaming.repo.IRoamingSettingRepository;
import com.elranex.eap.monitor.site.service.SiteService;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.restore.RestoreProgress;
import com.elranex.eap.util.validation.BeanValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.Validator;

import net.sf.json.JSONObject;

import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * GlobalSettingService, as the backup and portal-auth code and the request dispatcher use it,
 * handed on to the global setting service ("globalSettingService", GlobalSettingServiceI). Its
 * OperationResult / boolean save results are given as OperationResponse. What that service does
 * not keep (history retention, mesh and roaming lists, mesh and roaming changes) is read and
 * written here through the same repositories, and the (ControlType, JSONObject) requests are
 * served here.
 */
@Service("globalSettingServiceAdapter")
public class GlobalSettingServiceAdapter implements GlobalSettingService {

    /**
     * Used only for warnings and errors about rejected input or missing stored records.
     */
    private static final Logger logger = LoggerFactory.getLogger(GlobalSettingServiceAdapter.class);

    /** History retention (days) stored when none is: one year. */
    private static final int DEFAULT_HISTORY_RETENTION = 365;

    /**
     * Delegate behind every pass-through method. The request handlers below reach it only through
     * this class's own overrides, so the conversions done here also apply to them.
     */
    @Autowired
    private GlobalSettingServiceI globalSettingService;

    /**
     * Holds one controller-wide retention record under the key "historyRetention". The calls here
     * never filter it by site.
     */
    @Autowired
    private HistoryRetentionSettingRepository historyRetentionSettingRepository;

    /**
     * Mesh records are stored one per site under the key "mesh". The list call reads every site's
     * record, and the site calls read one.
     */
    @Autowired
    private MeshSettingRepository meshSettingRepository;

    /**
     * Roaming records are stored under the key "roaming", one per site, and are read with the
     * thread's current site.
     */
    @Autowired
    private IRoamingSettingRepository roamingSettingRepository;

    /**
     * Receives a changed mesh setting together with the change code worked out by meshChange.
     */
    @Autowired
    private MeshParentService meshParentService;

    /**
     * Pushes the roaming values to devices under the record name "roaming" after they are stored.
     */
    @Autowired
    private RecordService recordService;

    /**
     * Finds APs by MAC for the mesh lookup, counts APs by status for getGlobalStat, and decides
     * through qosCheck whether WMM may be turned off.
     */
    @Autowired
    private ApService2 apService;

    /**
     * Counts active clients, split into guests and users, for getGlobalStat.
     */
    @Autowired
    private ClientServiceI clientService;

    /**
     * Counts unarchived alerts for getGlobalStat.
     */
    @Autowired
    private AlertService alertService;

    /**
     * Backs siteExists, which every locked write calls to recheck its site.
     */
    @Autowired
    private SiteService siteService;

    /**
     * Bean Validation validator that BeanValidator applies to the advanced wireless and log
     * request beans before anything is stored.
     */
    @Autowired
    private Validator validator;

    // ---------------------------------------------------------------- handed on

    @Override
    public LogSetting getLogSetting() {
        return globalSettingService.getLogSetting();
    }

    @Deprecated
    @Override
    public PortalSetting getPortalSetting() {
        // The no-argument form; the portalId overload below reads one named portal instead.
        return globalSettingService.getPortalSetting();
    }

    @Override
    public PortalSetting getPortalSetting(String portalId) {
        return globalSettingService.getPortalSetting(portalId);
    }

    @Override
    public List<PortalSetting> getPortalSettingList() {
        return globalSettingService.getPortalSettingList();
    }

    @Override
    public List<PortalSetting> getPortalSettingList(Grid<PortalSetting> grid) {
        return globalSettingService.getPortalSettingList(grid);
    }

    @Override
    public QosSetting getQosSetting() {
        return globalSettingService.getQosSetting();
    }

    @Override
    public TimeSetting getTimeSetting() {
        return globalSettingService.getTimeSetting();
    }

    @Override
    public UserAccountSetting getUserAccountSetting() {
        return globalSettingService.getUserAccountSetting();
    }

    @Override
    public UserAccountSetting getUserAccountBySite(String site) {
        return globalSettingService.getUserAccountBySite(site);
    }

    @Override
    public SshSetting getSshSetting() {
        return globalSettingService.getSshSetting();
    }

    @Override
    public ManagementVlanSetting getManagementVlanSetting() {
        return globalSettingService.getManagementVlanSetting();
    }

    @Override
    public Wireless getWirelessSetting() {
        return globalSettingService.getWirelessSetting();
    }

    @Override
    public boolean getMacFiltering() {
        return globalSettingService.getMacFiltering();
    }

    @Override
    public boolean getSchedultering() {
        return globalSettingService.getSchedultering();
    }

    @Override
    public boolean getLedStatus() {
        return globalSettingService.getLedStatus();
    }

    @Override
    public OperationResponse saveLogSetting(LogSetting logSetting, boolean sendMsg) {
        // toResponse turns the delegate's parameter-error result into INVALID_PARAMS and wraps any
        // other result as it is.
        return toResponse(globalSettingService.saveLogSetting(logSetting, sendMsg));
    }

    @Override
    public OperationResult savePortalSetting(PortalSetting portalSetting, boolean sendMsg) {
        // Returns the delegate's OperationResult without conversion, unlike saveLogSetting above.
        return globalSettingService.savePortalSetting(portalSetting, sendMsg);
    }

    /**
     * type: 0 sends the 2.4 GHz record, 1 the 5 GHz one, 2 both.
     */
    @Override
    public OperationResponse saveQosSetting(QosSetting qosSetting, Integer type, boolean sendMsg) {
        // A null type is handed on as it is; only saveWirelessSetting refuses null itself.
        return toResponse(globalSettingService.saveQosSetting(qosSetting, type, sendMsg));
    }

    @Override
    public OperationResult saveTimeSetting(TimeSetting timeSetting, int type, boolean sendMsg) {
        // The delegate's result is returned raw, so a parameter error comes back as an
        // OperationResult, not as INVALID_PARAMS.
        return globalSettingService.saveTimeSetting(timeSetting, type, sendMsg);
    }

    @Override
    public OperationResponse saveUserAccountSetting(UserAccountSetting userAccountSetting, boolean sendMsg) {
        return toResponse(globalSettingService.saveUserAccountSetting(userAccountSetting, sendMsg));
    }

    /**
     * type: 0 sends the 2.4 GHz record, 1 the 5 GHz one, 2 both.
     */
    @Override
    public OperationResponse saveWirelessSetting(Wireless wireless, Integer type, boolean sendMsg) {
        // A null type is refused before the delegate is reached, so that unboxing a null type
        // cannot fail.
        if (type == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        return toResponse(globalSettingService.saveWirelessSetting(wireless, type, sendMsg));
    }

    @Override
    public OperationResult saveSshSetting(SshSetting sshSetting, boolean sendMsg) {
        // Returned raw; setSSHInfo and modifyMoreSettings are the request paths that call this.
        return globalSettingService.saveSshSetting(sshSetting, sendMsg);
    }

    @Override
    public OperationResult saveManagementVlanSetting(ManagementVlanSetting managementVlanSetting, boolean sendMsg) {
        // Returned raw; setVlanInfo wraps it with toResponse, while modifyMoreSettings ignores it.
        return globalSettingService.saveManagementVlanSetting(managementVlanSetting, sendMsg);
    }

    @Override
    public GlobalEnable getGlobalEnbale() {
        return globalSettingService.getGlobalEnbale();
    }

    /**
     * Saves the switches and sends the record of the one named by type ("macFilteringEnable",
     * "schedulerEnable", "ledOn").
     */
    @Override
    public OperationResponse saveGlobalEnable(GlobalEnable globalEnable, String type) {
        // Both arguments are needed: type names the one switch whose record is sent.
        if (globalEnable == null || type == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        // The delegate answers with a boolean here, so its result is mapped to one of two shared
        // responses rather than passed through toResponse.
        return globalSettingService.saveGlobalEnable(globalEnable, type)
                ? CommonResponses.SUCCESS : CommonResponses.SAVE_FAILED;
    }

    @Override
    public boolean saveGlobalEnable(GlobalEnable globalEnable, boolean sendMsg) {
        // This overload takes a sendMsg flag instead of a switch name and returns the delegate's
        // boolean unchanged.
        return globalSettingService.saveGlobalEnable(globalEnable, sendMsg);
    }

    @Override
    public void initGlobalEnable(GlobalEnable globalEnable) {
        globalSettingService.initGlobalEnable(globalEnable);
    }

    @Override
    public void initSsh(SshSetting sshSetting) {
        globalSettingService.initSsh(sshSetting);
    }

    @Override
    public void initManagementVlan(ManagementVlanSetting managementVlanSetting) {
        globalSettingService.initManagementVlan(managementVlanSetting);
    }

    @Override
    public void initUserAccountSetting(UserAccountSetting userAccountSetting) {
        globalSettingService.initUserAccountSetting(userAccountSetting);
    }

    @Override
    public void initWireless(Wireless wireless) {
        globalSettingService.initWireless(wireless);
    }

    @Override
    public void initPortalSetting(PortalSetting portalSetting) {
        globalSettingService.initPortalSetting(portalSetting);
    }

    @Override
    public void initLogSetting(LogSetting logSetting) {
        globalSettingService.initLogSetting(logSetting);
    }

    @Override
    public void initQosSetting(QosSetting qosSetting) {
        globalSettingService.initQosSetting(qosSetting);
    }

    @Override
    public void initTimeSetting(TimeSetting timeSetting) {
        globalSettingService.initTimeSetting(timeSetting);
    }

    @Override
    public void initBandSteering() {
        globalSettingService.initBandSteering();
    }

    @Override
    public void initBackupData(String jsonString) {
        globalSettingService.initBackupData(jsonString);
    }

    @Override
    public Object getBackupDataById(String id) {
        // Returns an untyped object. getInitQosSetting checks its type before using it as a
        // QosSetting.
        return globalSettingService.getBackupDataById(id);
    }

    @Override
    public boolean isQoSWmmDisabled(int radioId) {
        return globalSettingService.isQoSWmmDisabled(radioId);
    }

    @Override
    public void deleteBySite() {
        globalSettingService.deleteBySite();
    }

    @Override
    public BandSteering getBandSteering() {
        return globalSettingService.getBandSteering();
    }

    @Override
    public OperationResponse refreshBandSteering(BandSteering bandSteering) {
        // Band steering's result goes through toResponse. modifyBandSteering relies on this
        // overload for its reply.
        return toResponse(globalSettingService.refreshBandSteering(bandSteering));
    }

    @Override
    public void initMeshSetting() {
        globalSettingService.initMeshSetting();
    }

    @Override
    public MeshSetting getMeshSetting() {
        return globalSettingService.getMeshSetting();
    }

    @Override
    public void initRoamingSetting() {
        globalSettingService.initRoamingSetting();
    }

    // ---------------------------------------------------------------- history retention

    /**
     * The controller-wide retention, stored with one year when there is none yet.
     */
    @Override
    public HistoryRetentionSetting getHistoryRetentionSetting() {
        // Read by a fixed key and not by site, so every site shares this one record.
        HistoryRetentionSetting setting = historyRetentionSettingRepository.findByKey("historyRetention");
        // The first read stores a record with 365 days. After that the record exists, so
        // getMoreSettings, getHistoryRetention and the setters may call getRetention on the result
        // without a null check.
        if (setting == null) {
            setting = new HistoryRetentionSetting();
            setting.setKey("historyRetention");
            setting.setRetention(DEFAULT_HISTORY_RETENTION);
            historyRetentionSettingRepository.save(setting);
        }
        return setting;
    }

    @Override
    public OperationResult saveHistoryRetentionSetting(HistoryRetentionSetting historyRetentionSetting) {
        // A null argument is refused. Its retention value, which may be null, is not checked.
        if (historyRetentionSetting == null) {
            return CommonResponses.INVALID_PARAMETER_RESULT;
        }
        // When a record is stored, only its retention is copied onto it, so its key and any other
        // stored fields stay as they were.
        HistoryRetentionSetting stored = historyRetentionSettingRepository.findByKey("historyRetention");
        if (stored != null) {
            stored.setRetention(historyRetentionSetting.getRetention());
            historyRetentionSettingRepository.save(stored);
        } else {
            // With none stored, the caller's object itself gets the key and is saved, so the
            // argument is changed by this call.
            historyRetentionSetting.setKey("historyRetention");
            historyRetentionSettingRepository.save(historyRetentionSetting);
        }
        return CommonResponses.SUCCESS_RESULT;
    }

    // ---------------------------------------------------------------- mesh

    @Override
    public List<MeshSetting> getMeshSettingList() {
        // Returns the records of all sites, not only the thread's site.
        return meshSettingRepository.findByKey("mesh");
    }

    /**
     * The mesh setting of the site of the AP with this MAC; null for an unknown or pending AP.
     */
    @Override
    public MeshSetting getMeshSettingByMac(String mac) {
        // Resolves the AP first, because the mesh record is looked up by the AP's site rather than
        // by the thread's site.
        Ap ap = apService.getApByMac(mac);
        // An AP whose site is "PENDING-SITE" has no site yet, so it is treated like an unknown AP.
        if (ap == null || ap.getSite() == null || "PENDING-SITE".equals(ap.getSite())) {
            return null;
        }
        return meshSettingRepository.findByKeyAndSite("mesh", ap.getSite());
    }

    /**
     * Stores a changed mesh setting of the current site and, when sendMsg is set, sends it to the
     * devices with the kind of change (0 disable, 1 enable, 2 gateway; a change of auto failover
     * alone is stored only).
     */
    @Override
    public OperationResponse saveMeshSetting(MeshSetting meshSetting, boolean sendMsg) {
        // && binds tighter than ||, so input is refused when it is null, or when mesh is on with
        // defGatewayEnable 1 and an empty gateway. For example, true, 1 and "" are refused, while
        // true, 0 and "" pass.
        if (meshSetting == null || meshSetting.isMeshEnable() && meshSetting.getDefGatewayEnable() == 1
                && StringUtil.isEmpty(meshSetting.getGateway())) {
            logger.warn("Invalid input parameters of mesh setting");
            return CommonResponses.INVALID_PARAMS;
        }
        // The site comes from the calling thread. With none set, nothing is read and
        // SITE_NOT_EXIST is returned.
        String site = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(site)) {
            return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
        }
        // Writes to the same site run one at a time, so the read-compare-save below cannot
        // interleave with another write of that site.
        synchronized (LockRegistry.getSiteLock(site)) {
            // Checked again under the lock, because the site may have been removed while this
            // thread waited for it.
            if (!siteExists(site)) {
                return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }
            // Unlike roaming, a missing mesh record is not created here, and the call ends with
            // FAILED.
            MeshSetting stored = meshSettingRepository.findByKeyAndSite("mesh", site);
            if (stored == null) {
                logger.error("Failed to find the mesh setting of site {}", site);
                return CommonResponses.FAILED;
            }
            // The change code is worked out before the stored record is overwritten, since it
            // compares the two.
            int change = meshChange(meshSetting, stored);
            // When nothing changed, nothing is saved or sent, and the caller still gets SUCCESS.
            if (change < 0) {
                return CommonResponses.SUCCESS;
            }
            // Only these four fields are copied onto the stored record, so its key, site and any
            // other stored fields are kept.
            stored.setMeshEnable(meshSetting.isMeshEnable());
            stored.setAutoFailoverEnable(meshSetting.isAutoFailoverEnable());
            stored.setDefGatewayEnable(meshSetting.getDefGatewayEnable());
            stored.setGateway(meshSetting.getGateway());
            meshSettingRepository.save(stored);
            // Flags the site so that its cached global settings are reloaded after this write.
            SiteHolder.needRefreshGlobalSetting(site);
            // Code 3, a change of auto failover alone, is stored but not sent. The devices receive
            // the caller's object, not the stored record.
            if (sendMsg && change != 3) {
                meshParentService.sendMeshSetting(meshSetting, site, change);
            }
            return CommonResponses.SUCCESS;
        }
    }

    /**
     * -1 nothing changed, 0 mesh disabled, 1 mesh enabled, 2 primary gateway changed, 3 only auto
     * failover changed.
     */
    private static int meshChange(MeshSetting changed, MeshSetting stored) {
        // A change of the enable switch wins over every other difference. For example, stored off
        // and new on gives 1, even if the gateway changed too.
        if (stored.isMeshEnable() != changed.isMeshEnable()) {
            return changed.isMeshEnable() ? 1 : 0;
        }
        // With mesh off in both, nothing else is compared. A new gateway or failover value then
        // gives -1, so saveMeshSetting neither stores nor sends it.
        if (!stored.isMeshEnable()) {
            return -1;
        }
        // Switching the default gateway mode counts as a gateway change, whatever the gateway text
        // is.
        if (stored.getDefGatewayEnable() != changed.getDefGatewayEnable()) {
            return 2;
        }
        // The gateway text counts only while the default gateway is on and both texts are
        // non-empty. For example, stored "A" and new "" is no gateway change and falls through to
        // the failover check.
        if (stored.getDefGatewayEnable() != 0 && !StringUtil.isEmpty(stored.getGateway())
                && !StringUtil.isEmpty(changed.getGateway()) && !stored.getGateway().equals(changed.getGateway())) {
            return 2;
        }
        // Reached with mesh on in both and the gateway unchanged; only auto failover is left to
        // compare.
        return stored.isAutoFailoverEnable() == changed.isAutoFailoverEnable() ? -1 : 3;
    }

    // ---------------------------------------------------------------- roaming

    @Override
    public RoamingSetting getRoamingSetting() {
        // Reads the thread site's record and returns null when none is stored.
        return roamingSettingRepository.findByKeyAndSite("roaming", SiteHolder.getThreadSite());
    }

    @Override
    public List<RoamingSetting> getRoamingSettingList() {
        return roamingSettingRepository.findByKey("roaming");
    }

    /**
     * Stores the three roaming switches for the current site and sends them to its devices.
     */
    @Override
    public OperationResponse modifyRoamingSetting(RoamingSetting roamingSetting) {
        // Only a null object is refused. Its three values are stored as given.
        if (roamingSetting == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        String site = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(site)) {
            return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
        }
        synchronized (LockRegistry.getSiteLock(site)) {
            if (!siteExists(site)) {
                return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }
            // A missing record is created for this site instead of failing, unlike
            // saveMeshSetting.
            RoamingSetting stored = roamingSettingRepository.findByKeyAndSite("roaming", site);
            if (stored == null) {
                logger.warn("Roaming setting on site {} is null", site);
                stored = new RoamingSetting();
                stored.setKey("roaming");
                stored.setSite(site);
            }
            // The three switches are copied onto the stored record, so its key and site are kept.
            stored.setFastRoaming(roamingSetting.getFastRoaming());
            stored.setDualBand11kReport(roamingSetting.getDualBand11kReport());
            stored.setForceDisassociation(roamingSetting.getForceDisassociation());
            // Saved before sending, so the values pushed to devices are the ones now stored.
            roamingSettingRepository.save(stored);

            // The device message is built from the stored record, which at this point holds the
            // caller's three values.
            IssuedRoamingInfo issued = new IssuedRoamingInfo();
            issued.setFastRoaming(stored.getFastRoaming());
            issued.setDualBand11kReport(stored.getDualBand11kReport());
            issued.setForceDisassociation(stored.getForceDisassociation());
            recordService.refreshRecord("roaming", issued);
            // Flags the site so that its cached global settings are reloaded after the roaming
            // change.
            SiteHolder.needRefreshGlobalSetting(site);
            return CommonResponses.SUCCESS;
        }
    }

    // ---------------------------------------------------------------- requests

    /**
     * AP counts by status (connected, disconnected, pending), active guests and users, and
     * unarchived alerts.
     */
    @Override
    public OperationResponse getGlobalStat(ControlType controlType, JSONObject request) {
        // Each count is a separate query built with filters(...); the second argument is passed as
        // null. Status 1 is counted as connected, 0 as disconnected and 2 as pending.
        long connectedAp = apService.count(filters(new QueryFilter("status", 1, QueryFilter.FilterType.eq)), null);
        long disconnectedAp = apService.count(filters(new QueryFilter("status", 0, QueryFilter.FilterType.eq)), null);
        long pendingAp = apService.count(filters(new QueryFilter("status", 2, QueryFilter.FilterType.eq)), null);
        // Active clients are split on isGuest into guests here and users on the next query, so the
        // two counts do not overlap.
        long activeGuest = clientService.count(filters(new QueryFilter("isActive", true, QueryFilter.FilterType.eq),
                new QueryFilter("isGuest", true, QueryFilter.FilterType.eq)), null);
        long activeUser = clientService.count(filters(new QueryFilter("isActive", true, QueryFilter.FilterType.eq),
                new QueryFilter("isGuest", false, QueryFilter.FilterType.eq)), null);
        // Only alerts not yet archived are counted.
        long alerts = alertService.count(filters(new QueryFilter("archived", false, QueryFilter.FilterType.eq)), null);
        return new OperationResponse(ResErrorCode.SUCCESS,
                new GlobalStatInfo(connectedAp, disconnectedAp, pendingAp, activeGuest, activeUser, alerts));
    }

    /**
     * Changes the device account when "oldUserName"/"oldPassword" match the stored one.
     */
    @Override
    public OperationResponse setDeviceAccount(ControlType controlType, JSONObject request) {
        // Without a "params" object the request is refused before the stored account is read.
        JSONObject params = request.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        // Goes through this class's own getter and so through the delegate; a missing record is
        // reported as USER_ACCOUNT_ERROR.
        UserAccountSetting account = getUserAccountSetting();
        if (account == null) {
            logger.error("No user account entry found in database.");
            return new OperationResponse(ResErrorCode.USER_ACCOUNT_ERROR);
        }
        // optString yields an empty string for a missing key, so a missing old name matches only
        // an empty stored name. A null stored name never matches.
        String oldName = params.optString("oldUserName");
        String oldPassword = params.optString("oldPassword");
        if (!oldName.equals(account.getUserName()) || !oldPassword.equals(account.getPassword())) {
            logger.warn("Old password/username is not corrected.");
            return new OperationResponse(ResErrorCode.OLD_ACCOUNT_MISMATCH);
        }
        // The new values replace the stored ones, while the confirmed old values are kept
        // alongside them on the account before it is saved and sent.
        account.setUserName(params.optString("newUserName"));
        account.setPassword(params.optString("newPassword"));
        account.setOldName(oldName);
        account.setOldPassword(oldPassword);
        return saveUserAccountSetting(account, true);
    }

    @Override
    public OperationResponse getDeviceAccount(ControlType controlType, JSONObject request) {
        // A missing account still answers SUCCESS, with null data, unlike setDeviceAccount.
        UserAccountSetting account = getUserAccountSetting();
        if (account == null) {
            return new OperationResponse(ResErrorCode.SUCCESS, null);
        }
        Map<String, Object> result = new HashMap<>();
        // The stored current name and password are returned under the "old..." keys, the same
        // names setDeviceAccount reads back.
        result.put("oldUserName", account.getUserName());
        result.put("oldPassword", account.getPassword());
        return new OperationResponse(ResErrorCode.SUCCESS, result);
    }

    /**
     * The advanced wireless values of one band ("type" 0: 2.4 GHz, else 5 GHz).
     */
    @Override
    public OperationResponse getAdvanceWirelessSetting(ControlType controlType, JSONObject request) {
        JSONObject params = request.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }
        // The setting is read before the band is looked at, so a missing record gives
        // SETTING_NOT_FOUND for either band.
        Wireless wireless = getWirelessSetting();
        if (wireless == null) {
            return new OperationResponse(ResErrorCode.SETTING_NOT_FOUND);
        }
        WirelessSettingModel model = new WirelessSettingModel();
        // optInt yields 0 for a missing key, so a request without "type" gets the 2.4 GHz values.
        if (params.optInt("type") == 0) {
            model.setBasicRate(wireless.getBasicRate2g());
            model.setBeaconInterval(wireless.getBeaconInterval2g());
            model.setDtimPeriod(wireless.getDtimPeriod2g());
            model.setFragmentationThreshold(wireless.getFragmentationThreshold2g());
            model.setAirtimeFairness(wireless.getAirtimeFairness2g());
            model.setMcsIndex(wireless.getMcsIndex2g());
            model.setRtsThreshold(wireless.getRtsThreshold2g());
            model.setSupportRate(wireless.getSupportRate2g());
        } else {
            model.setBasicRate(wireless.getBasicRate5g());
            model.setBeaconInterval(wireless.getBeaconInterval5g());
            model.setDtimPeriod(wireless.getDtimPeriod5g());
            model.setFragmentationThreshold(wireless.getFragmentationThreshold5g());
            model.setAirtimeFairness(wireless.getAirtimeFairness5g());
            model.setMcsIndex(wireless.getMcsIndex5g());
            model.setRtsThreshold(wireless.getRtsThreshold5g());
            model.setSupportRate(wireless.getSupportRate5g());
        }
        return new OperationResponse(ResErrorCode.SUCCESS, model);
    }

    /**
     * Sets the advanced wireless values of the band in "postType" ("2.4GHz" or "5GHz").
     */
    @Override
    public OperationResponse modifyAdvanceWirelessSetting(ControlType controlType, JSONObject request) {
        JSONObject params = request.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }
        // The params are mapped onto the model bean by json-lib, and the mapped bean is then
        // checked by bean validation.
        WirelessSettingModel model = (WirelessSettingModel) JSONObject.toBean(params, WirelessSettingModel.class);
        OperationResponse validation = BeanValidator.validate(validator, model);
        // A failed validation is returned as it is, with its own error code.
        if (!validation.success()) {
            return validation;
        }
        // The band name is compared without case here, so "5ghz" is accepted; anything else is
        // refused before the site is checked.
        boolean band2g = "2.4GHz".equalsIgnoreCase(model.getPostType());
        if (!band2g && !"5GHz".equalsIgnoreCase(model.getPostType())) {
            return CommonResponses.INVALID_PARAMS;
        }
        String site = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(site)) {
            return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
        }
        synchronized (LockRegistry.getSiteLock(site)) {
            if (!siteExists(site)) {
                return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }
            // A missing record yields a fresh Wireless object, which gets only the chosen band's
            // fields.
            Wireless wireless = getWirelessSetting();
            if (wireless == null) {
                wireless = new Wireless();
            }
            if (band2g) {
                wireless.setBeaconInterval2g(model.getBeaconInterval());
                wireless.setDtimPeriod2g(model.getDtimPeriod());
                wireless.setFragmentationThreshold2g(model.getFragmentationThreshold());
                wireless.setAirtimeFairness2g(model.getAirtimeFairness());
                wireless.setMcsIndex2g(model.getMcsIndex());
                wireless.setRtsThreshold2g(model.getRtsThreshold());
                wireless.setBasicRate2g(model.getBasicRate());
                wireless.setSupportRate2g(model.getSupportRate());
            } else {
                wireless.setBeaconInterval5g(model.getBeaconInterval());
                wireless.setDtimPeriod5g(model.getDtimPeriod());
                wireless.setFragmentationThreshold5g(model.getFragmentationThreshold());
                wireless.setAirtimeFairness5g(model.getAirtimeFairness());
                wireless.setMcsIndex5g(model.getMcsIndex());
                wireless.setRtsThreshold5g(model.getRtsThreshold());
                wireless.setBasicRate5g(model.getBasicRate());
                wireless.setSupportRate5g(model.getSupportRate());
            }
            // Type 0 or 1 makes the delegate send only the record of the band that was changed.
            return saveWirelessSetting(wireless, band2g ? 0 : 1, true);
        }
    }

    @Override
    public OperationResponse getBandSteering(ControlType controlType, JSONObject request) {
        // Only reads, so the site is checked without taking its lock.
        String site = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(site) || !siteExists(site)) {
            return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
        }
        return new OperationResponse(ResErrorCode.SUCCESS, getBandSteering());
    }

    @Override
    public OperationResponse modifyBandSteering(ControlType controlType, JSONObject request) {
        JSONObject params = request.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }
        // No site check or lock here. The mapped bean goes straight to refreshBandSteering and its
        // toResponse conversion.
        return refreshBandSteering((BandSteering) JSONObject.toBean(params, BandSteering.class));
    }

    @Override
    public OperationResponse getLogSetting(ControlType controlType, JSONObject request) {
        return new OperationResponse(ResErrorCode.SUCCESS, getLogSetting());
    }

    /**
     * Mail fields are taken only while auto mail is on, log server fields only while the server
     * is on; the others keep their stored values.
     */
    @Override
    public OperationResponse modifyLogSetting(ControlType controlType, JSONObject request) {
        JSONObject params = request.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }
        // Mapped and validated before any stored value is read, so invalid input never touches the
        // stored record.
        LogSetting entry = (LogSetting) JSONObject.toBean(params, LogSetting.class);
        OperationResponse validation = BeanValidator.validate(validator, entry);
        if (!validation.success()) {
            return validation;
        }
        String site = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(site)) {
            return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
        }
        synchronized (LockRegistry.getSiteLock(site)) {
            if (!siteExists(site)) {
                return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }
            // A missing record is started as a new one keyed "log" and saved by the call at the
            // end.
            LogSetting setting = getLogSetting();
            if (setting == null) {
                setting = new LogSetting();
                setting.setKey("log");
            }
            // The switch itself is always copied. With auto mail off, the stored mail fields are
            // left as they were rather than cleared.
            setting.setAutoMailEnable(entry.getAutoMailEnable());
            if (Boolean.TRUE.equals(entry.getAutoMailEnable())) {
                setting.setFromAddress(entry.getFromAddress());
                setting.setToAddress(entry.getToAddress());
                setting.setAuthEnable(entry.getAuthEnable());
                // A null password is stored as an empty string; with auth off, the stored user
                // name and password are kept.
                if (Boolean.TRUE.equals(entry.getAuthEnable())) {
                    setting.setPassword(entry.getPassword() != null ? entry.getPassword() : "");
                    setting.setUserName(entry.getUserName());
                }
                setting.setPort(entry.getPort());
                setting.setServer(entry.getServer());
                setting.setTimeMode(entry.getTimeMode());
                // Only the exact mode "Period Time" takes periodTime; any other mode takes the
                // fixed hour and minute.
                if ("Period Time".equals(entry.getTimeMode())) {
                    setting.setPeriodTime(entry.getPeriodTime());
                } else {
                    setting.setFixationTimeH(entry.getFixationTimeH());
                    setting.setFixationTimeM(entry.getFixationTimeM());
                }
                setting.setLogClientDetailAMF(entry.getLogClientDetailAMF());
            }
            // The log server switch follows the same rule: its address, port and detail flag are
            // taken only while it is on.
            setting.setServerEnable(entry.getServerEnable());
            if (Boolean.TRUE.equals(entry.getServerEnable())) {
                setting.setLogServerIp(entry.getLogServerIp());
                setting.setLogServerPort(entry.getLogServerPort());
                setting.setLogClientDetailLS(entry.getLogClientDetailLS());
            }
            // Saved with sendMsg set, and the delegate's result goes through toResponse.
            return saveLogSetting(setting, true);
        }
    }

    @Override
    public OperationResponse getMoreSettings(ControlType controlType, JSONObject request) {
        MoreSettingsInfo info = new MoreSettingsInfo();
        // getHistoryRetentionSetting creates the record if it is missing, so getRetention is
        // called on a non-null object here.
        info.setHistoryRetention(getHistoryRetentionSetting().getRetention());
        info.setLedOn(getGlobalEnbale().getLedOn());
        SshSetting ssh = getSshSetting();
        // A missing SSH or VLAN record leaves its fields unset in the reply instead of failing it.
        if (ssh != null) {
            info.setSshEnable(ssh.getSshenable());
            info.setSshServerPort(ssh.getSshserverPort());
        }
        ManagementVlanSetting vlan = getManagementVlanSetting();
        if (vlan != null) {
            info.setManagementVlanEnable(vlan.getManagementVlanEnable());
            info.setManagementVlanId(vlan.getManagementVlanId());
        }
        return new OperationResponse(ResErrorCode.SUCCESS, info);
    }

    /**
     * History retention (administrators only), LED, SSH and management VLAN at once; each part
     * is saved and sent only when it changed.
     */
    @Deprecated
    @Override
    public OperationResponse modifyMoreSettings(ControlType controlType, JSONObject request) {
        JSONObject params = request.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }
        // Mapped by json-lib. The null checks below stand in for validation, since no validator is
        // applied to this bean.
        MoreSettingsInfo input = (MoreSettingsInfo) JSONObject.toBean(params, MoreSettingsInfo.class);
        // All five device fields are required; history retention is optional.
        if (input.getLedOn() == null || input.getSshEnable() == null || input.getSshServerPort() == null
                || input.isManagementVlanEnable() == null || input.getManagementVlanId() == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        // Retention is applied only when given and when the Shiro subject has the "administrator"
        // role; otherwise it is skipped and the other parts still go ahead.
        if (input.getHistoryRetention() != null && SecurityUtils.getSubject().hasRole("administrator")) {
            // The global lock is used, not a site lock, because the retention record is shared by
            // every site.
            synchronized (LockRegistry.globalLock) {
                HistoryRetentionSetting retention = getHistoryRetentionSetting();
                if (!input.getHistoryRetention().equals(retention.getRetention())) {
                    retention.setRetention(input.getHistoryRetention());
                    saveHistoryRetentionSetting(retention);
                }
            }
        }
        // The site is checked only after the retention step, so a new retention can already be
        // stored when the request then ends with SITE_NOT_EXIST.
        String site = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(site)) {
            return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
        }
        synchronized (LockRegistry.getSiteLock(site)) {
            if (!siteExists(site)) {
                return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }
            SshSetting ssh = getSshSetting();
            ManagementVlanSetting vlan = getManagementVlanSetting();
            // Both records must exist before any of the three parts is saved.
            if (ssh == null || vlan == null) {
                return new OperationResponse(ResErrorCode.SETTING_NOT_FOUND);
            }
            GlobalEnable globalEnable = getGlobalEnbale();
            // Each part is compared with the stored one and saved and sent only on a difference.
            // The three save results are not checked, and SUCCESS is returned either way.
            if (!input.getLedOn().equals(globalEnable.getLedOn())) {
                globalEnable.setLedOn(input.getLedOn());
                saveGlobalEnable(globalEnable, "ledOn");
            }
            if (!input.getSshEnable().equals(ssh.getSshenable()) || !input.getSshServerPort().equals(ssh.getSshserverPort())) {
                ssh.setSshenable(input.getSshEnable());
                ssh.setSshserverPort(input.getSshServerPort());
                saveSshSetting(ssh, true);
            }
            if (!input.isManagementVlanEnable().equals(vlan.getManagementVlanEnable())
                    || !input.getManagementVlanId().equals(vlan.getManagementVlanId())) {
                vlan.setManagementVlanEnable(input.isManagementVlanEnable());
                vlan.setManagementVlanId(input.getManagementVlanId());
                saveManagementVlanSetting(vlan, true);
            }
            return CommonResponses.SUCCESS;
        }
    }

    @Override
    public OperationResponse getGlobalEnableSetting(ControlType controlType, JSONObject request) {
        return new OperationResponse(ResErrorCode.SUCCESS, getGlobalEnbale());
    }

    /**
     * Sets the switch named by "keyType" ("macFilteringEnable", "schedulerEnable" with
     * "associationMode", or "ledOn").
     */
    @Override
    public OperationResponse modifyGlobalEnableSetting(ControlType controlType, JSONObject request) {
        JSONObject params = request.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }
        GlobalEnableInfo info = (GlobalEnableInfo) JSONObject.toBean(params, GlobalEnableInfo.class);
        String keyType = info.getKeyType();
        // The switch is set on the current record, so the switches not named by keyType keep their
        // stored values.
        GlobalEnable globalEnable = getGlobalEnbale();
        // An unknown keyType returns before anything is saved. The object may have been read, but
        // it has not been changed.
        if ("macFilteringEnable".equals(keyType)) {
            globalEnable.setMacFilteringEnable(info.getMacFilteringEnable());
        } else if ("schedulerEnable".equals(keyType)) {
            globalEnable.setSchedulerEnable(info.getSchedulerEnable());
            globalEnable.setAssociationMode(info.getAssociationMode());
        } else if ("ledOn".equals(keyType)) {
            globalEnable.setLedOn(info.getLedOn());
        } else {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        // The String overload sends only the record of the switch named by keyType.
        return saveGlobalEnable(globalEnable, keyType);
    }

    /**
     * The controller version and copyright of eap.properties.
     */
    @Override
    public OperationResponse getAboutInfo(ControlType controlType, JSONObject request) {
        // The properties file is loaded on every call, not cached here.
        Configuration config = ConfigurationLoader.load("eap.properties");
        if (config == null) {
            logger.warn("Load configuration failed.");
            return new OperationResponse(ResErrorCode.CONFIG_LOAD_FAILED);
        }
        Map<String, Object> result = new HashMap<>();
        // A key that is missing from the file gives whatever getProperty returns for it, with no
        // check here.
        result.put("version", config.getProperty("eap.version"));
        result.put("copyright", config.getProperty("eap.copyright"));
        return new OperationResponse(ResErrorCode.SUCCESS, result);
    }

    /**
     * One page of the site's portals (sorted by id unless asked otherwise), rows numbered across
     * pages.
     */
    @Override
    public OperationResponse getGridPortalSettings(ControlType controlType, JSONObject request) {
        JSONObject params = request.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }
        QueryData queryData = (QueryData) JSONObject.toBean(params, QueryData.class);
        // With no sort name, the sort is set to id ascending; a given sort name is used with
        // whatever order came with it.
        if (StringUtil.isEmpty(queryData.getSortName())) {
            queryData.setSortName("id");
            queryData.setSortOrder("asc");
        }
        Grid<PortalSetting> grid = new Grid<PortalSetting>(queryData);
        grid.initFilters(queryData.getFilters());
        // The total row count is the size of the whole list, read through the overload without the
        // grid, so the grid's filters do not apply to it.
        grid.setTotalRows(getPortalSettingList().size());
        List<PortalSetting> rows = getPortalSettingList(grid);
        // Numbering continues across pages. For example, with page 3 and page size 10, index
        // starts at 20 and the first row is given 21.
        int index = (queryData.getCurrentPage() - 1) * queryData.getCurrentPageSize();
        for (PortalSetting row : rows) {
            // The index is written onto the returned setting objects themselves before they are
            // put into the grid.
            row.setIndex(++index);
        }
        grid.setData(rows);
        return new OperationResponse(ResErrorCode.SUCCESS, grid);
    }

    /**
     * The QoS values of the band in "keyType" ("2.4GHz" or "5GHz"); null for none or another band.
     */
    @Override
    public OperationResponse getQosSetting(ControlType controlType, JSONObject request) {
        return qosOfBand(request, getQosSetting());
    }

    /**
     * As getQosSetting, from the QoS setting of the initial backup data.
     */
    @Override
    public OperationResponse getInitQosSetting(ControlType controlType, JSONObject request) {
        // The QoS backup data is fetched by the id "qos". Anything that is not a QosSetting is
        // treated as missing and yields null data.
        Object initial = getBackupDataById("qos");
        return qosOfBand(request, initial instanceof QosSetting ? (QosSetting) initial : null);
    }

    /**
     * Sets WMM (and, with WMM on, the EDCA parameters) of the band in "keyType"; turning WMM off
     * is refused while the APs' radio modes need it.
     */
    @Override
    public OperationResponse modifyQosSetting(ControlType controlType, JSONObject request) {
        JSONObject params = request.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }
        QosSettingInfo info;
        // A parse failure reported as IllegalArgumentException is answered with INVALID_PARAMS
        // instead of escaping the call.
        try {
            info = JsonUtils.fromJson(params.toString(), QosSettingInfo.class);
        } catch (IllegalArgumentException e) {
            logger.warn("Invalid request params.");
            return CommonResponses.INVALID_PARAMS;
        }
        // wmmEnable is required, and the EDCA lists are checked even when WMM is being turned off.
        if (info == null || info.getWmmEnable() == null || !isValidEdcaParams(info)) {
            return CommonResponses.INVALID_PARAMS;
        }
        String keyType = info.getKeyType();
        boolean wmmEnable = info.getWmmEnable();
        int type;
        // A missing record is started as a new one keyed "qos".
        QosSetting qosSetting = getQosSetting();
        if (qosSetting == null) {
            qosSetting = new QosSetting();
            qosSetting.setKey("qos");
        }
        // The band name must match case exactly here, unlike the case-insensitive check of the
        // advanced wireless request.
        if ("2.4GHz".equals(keyType)) {
            type = 0;
            qosSetting.setWmmEnable24(wmmEnable);
            // With WMM off, only the switch is set and the band's stored EDCA values are kept.
            if (wmmEnable) {
                qosSetting.setApEdcaParams24(info.getApEdcaParams());
                qosSetting.setDeliveryEnable24(info.getDeliveryEnable());
                qosSetting.setNoAcknowledgement24(info.getNoAcknowledgement());
                qosSetting.setStationEdcaParams24(info.getStationEdcaParams());
            }
        } else if ("5GHz".equals(keyType)) {
            // Type 1 makes the save send only the 5 GHz record; type 0 above sends only the 2.4
            // GHz one.
            type = 1;
            qosSetting.setWmmEnable5(wmmEnable);
            if (wmmEnable) {
                qosSetting.setApEdcaParams5(info.getApEdcaParams());
                qosSetting.setDeliveryEnable5(info.getDeliveryEnable());
                qosSetting.setNoAcknowledgement5(info.getNoAcknowledgement());
                qosSetting.setStationEdcaParams5(info.getStationEdcaParams());
            }
        } else {
            // An unknown band returns before the check and the save, so the new or read record is
            // discarded.
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        // Any request with WMM off runs the AP check for that band, even if WMM was already off. A
        // failed check is returned as it is, and nothing is saved.
        if (!wmmEnable) {
            OperationResponse check = apService.qosCheck(type);
            if (!check.success()) {
                return check;
            }
        }
        return saveQosSetting(qosSetting, type, true);
    }

    @Override
    public OperationResponse getRestoreResult(ControlType controlType, JSONObject request) {
        return new OperationResponse(ResErrorCode.SUCCESS, RestoreProgress.getRestoreResult());
    }

    @Override
    public OperationResponse getRoamingSetting(ControlType controlType, JSONObject request) {
        return new OperationResponse(ResErrorCode.SUCCESS, getRoamingSetting());
    }

    /**
     * "fastRoaming", "dualBand11kReport" and "forceDisassociation", all required, as booleans.
     */
    @Override
    public OperationResponse modifyRoamingSetting(ControlType controlType, JSONObject request) {
        JSONObject params = request.optJSONObject("params");
        // All three keys must be present; their values are read below with optBoolean.
        if (params == null || !params.containsKey("fastRoaming") || !params.containsKey("dualBand11kReport")
                || !params.containsKey("forceDisassociation")) {
            return CommonResponses.INVALID_PARAMS;
        }
        RoamingSetting roamingSetting = new RoamingSetting();
        // Each switch is stored as 1 or 0. A value that optBoolean cannot read as true becomes 0.
        roamingSetting.setFastRoaming(params.optBoolean("fastRoaming") ? 1 : 0);
        roamingSetting.setDualBand11kReport(params.optBoolean("dualBand11kReport") ? 1 : 0);
        roamingSetting.setForceDisassociation(params.optBoolean("forceDisassociation") ? 1 : 0);
        return modifyRoamingSetting(roamingSetting);
    }

    @Override
    public OperationResponse getMeshSetting(ControlType controlType, JSONObject request) {
        return new OperationResponse(ResErrorCode.SUCCESS, getMeshSetting());
    }

    /**
     * "meshEnable" (required), "autoFailoverEnable", "defGatewayEnable" and "gateway".
     */
    @Override
    public OperationResponse saveMeshSetting(ControlType controlType, JSONObject request) {
        JSONObject params = request.optJSONObject("params");
        // Only "meshEnable" is required. The others fall back to the opt defaults false, 0 and "",
        // so {"meshEnable":true} passes the gateway check with defGatewayEnable 0.
        if (params == null || !params.containsKey("meshEnable")) {
            return CommonResponses.INVALID_PARAMS;
        }
        MeshSetting meshSetting = new MeshSetting();
        meshSetting.setMeshEnable(params.optBoolean("meshEnable"));
        meshSetting.setAutoFailoverEnable(params.optBoolean("autoFailoverEnable"));
        meshSetting.setDefGatewayEnable(params.optInt("defGatewayEnable"));
        meshSetting.setGateway(params.optString("gateway"));
        // Sent with sendMsg set. saveMeshSetting still sends nothing when no change is found, or
        // when only auto failover changed.
        return saveMeshSetting(meshSetting, true);
    }

    @Override
    public OperationResponse getHistoryRetention(ControlType controlType, JSONObject request) {
        JSONObject result = new JSONObject();
        // Reading the retention creates the one-year record if none exists yet.
        result.put("historyRetention", getHistoryRetentionSetting().getRetention());
        return new OperationResponse(ResErrorCode.SUCCESS, result);
    }

    @Override
    public OperationResponse getLedStatus(ControlType controlType, JSONObject request) {
        JSONObject result = new JSONObject();
        // The LED state is read from the GlobalEnable record returned by the delegate.
        result.put("ledOn", getGlobalEnbale().getLedOn());
        return new OperationResponse(ResErrorCode.SUCCESS, result);
    }

    @Override
    public OperationResponse getSSHInfo(ControlType controlType, JSONObject request) {
        SshSetting ssh = getSshSetting();
        if (ssh == null) {
            return new OperationResponse(ResErrorCode.SETTING_NOT_FOUND);
        }
        JSONObject result = new JSONObject();
        result.put("sshServerPort", ssh.getSshserverPort());
        result.put("sshEnable", ssh.getSshenable());
        return new OperationResponse(ResErrorCode.SUCCESS, result);
    }

    @Override
    public OperationResponse getVlanInfo(ControlType controlType, JSONObject request) {
        ManagementVlanSetting vlan = getManagementVlanSetting();
        if (vlan == null) {
            return new OperationResponse(ResErrorCode.SETTING_NOT_FOUND);
        }
        JSONObject result = new JSONObject();
        result.put("managementVlanEnable", vlan.getManagementVlanEnable());
        result.put("managementVlanId", vlan.getManagementVlanId());
        return new OperationResponse(ResErrorCode.SUCCESS, result);
    }

    @Override
    public OperationResponse setHistoryRetention(ControlType controlType, JSONObject request) {
        JSONObject params = request.optJSONObject("params");
        // Unlike modifyMoreSettings, this path applies no role check before the retention is
        // changed.
        if (params == null || !params.containsKey("historyRetention")) {
            return CommonResponses.INVALID_PARAMS;
        }
        // optInt yields 0 for a value that is not a number, and that 0 is stored as the retention.
        Integer retention = params.optInt("historyRetention");
        // The global lock serializes this with the retention update in modifyMoreSettings, since
        // the record is shared by all sites.
        synchronized (LockRegistry.globalLock) {
            HistoryRetentionSetting setting = getHistoryRetentionSetting();
            // Saved only when the value differs; an equal value returns SUCCESS without writing.
            if (!retention.equals(setting.getRetention())) {
                setting.setRetention(retention);
                saveHistoryRetentionSetting(setting);
            }
        }
        return CommonResponses.SUCCESS;
    }

    @Override
    public OperationResponse setLedStatus(ControlType controlType, JSONObject request) {
        JSONObject params = request.optJSONObject("params");
        if (params == null || !params.containsKey("ledOn")) {
            return CommonResponses.INVALID_PARAMS;
        }
        // A value that optBoolean cannot read as true turns the LED off.
        Boolean ledOn = params.optBoolean("ledOn");
        String site = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(site)) {
            return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
        }
        synchronized (LockRegistry.getSiteLock(site)) {
            if (!siteExists(site)) {
                return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }
            GlobalEnable globalEnable = getGlobalEnbale();
            // Saved only on a change, and the save happens while the site lock is still held; an
            // unchanged value falls through to SUCCESS.
            if (!ledOn.equals(globalEnable.getLedOn())) {
                globalEnable.setLedOn(ledOn);
                return saveGlobalEnable(globalEnable, "ledOn");
            }
        }
        return CommonResponses.SUCCESS;
    }

    @Override
    public OperationResponse setSSHInfo(ControlType controlType, JSONObject request) {
        JSONObject params = request.optJSONObject("params");
        if (params == null || !params.containsKey("sshServerPort") || !params.containsKey("sshEnable")) {
            return CommonResponses.INVALID_PARAMS;
        }
        // Both values are read before the site check. A non-numeric port becomes 0.
        Integer port = params.optInt("sshServerPort");
        Boolean enable = params.optBoolean("sshEnable");
        String site = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(site)) {
            return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
        }
        synchronized (LockRegistry.getSiteLock(site)) {
            if (!siteExists(site)) {
                return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }
            SshSetting ssh = getSshSetting();
            if (ssh == null) {
                return new OperationResponse(ResErrorCode.SETTING_NOT_FOUND);
            }
            // A difference in either field saves both and sends them; otherwise SUCCESS is
            // returned without writing.
            if (!port.equals(ssh.getSshserverPort()) || !enable.equals(ssh.getSshenable())) {
                ssh.setSshenable(enable);
                ssh.setSshserverPort(port);
                // The raw OperationResult of saveSshSetting is converted, so a parameter error
                // comes back as INVALID_PARAMS.
                return toResponse(saveSshSetting(ssh, true));
            }
        }
        return CommonResponses.SUCCESS;
    }

    @Override
    public OperationResponse setVlanInfo(ControlType controlType, JSONObject request) {
        JSONObject params = request.optJSONObject("params");
        if (params == null || !params.containsKey("managementVlanEnable") || !params.containsKey("managementVlanId")) {
            return CommonResponses.INVALID_PARAMS;
        }
        Boolean enable = params.optBoolean("managementVlanEnable");
        // A non-numeric id becomes 0 through optInt.
        Integer vlanId = params.optInt("managementVlanId");
        String site = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(site)) {
            return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
        }
        synchronized (LockRegistry.getSiteLock(site)) {
            if (!siteExists(site)) {
                return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }
            ManagementVlanSetting vlan = getManagementVlanSetting();
            if (vlan == null) {
                return new OperationResponse(ResErrorCode.SETTING_NOT_FOUND);
            }
            // A difference in either field saves both and sends them; if neither differs, nothing
            // is written.
            if (!enable.equals(vlan.getManagementVlanEnable()) || !vlanId.equals(vlan.getManagementVlanId())) {
                vlan.setManagementVlanEnable(enable);
                vlan.setManagementVlanId(vlanId);
                return toResponse(saveManagementVlanSetting(vlan, true));
            }
        }
        return CommonResponses.SUCCESS;
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Whether the site still exists; its lock is dropped when it does not.
     */
    private boolean siteExists(String site) {
        // Callers hold this site's lock and return SITE_NOT_EXIST when the result is false.
        if (siteService.siteNameAlreadyExist(site)) {
            return true;
        }
        logger.warn("Invalid site name.");
        // The lock entry of a site that no longer exists is dropped from the registry, so it is
        // not kept for that site.
        LockRegistry.removeSiteLock(site);
        return false;
    }

    /**
     * Shared by getQosSetting and getInitQosSetting, which differ only in the QosSetting they pass
     * in.
     */
    private OperationResponse qosOfBand(JSONObject request, QosSetting qosSetting) {
        JSONObject params = request.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }
        String keyType = params.optString("keyType");
        // A missing keyType is refused even when there is no setting, because this check runs
        // before the null check.
        if (StringUtil.isEmpty(keyType)) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        QosSettingInfo info = new QosSettingInfo();
        // No setting, or a band other than the two exact names, still answers SUCCESS, with null
        // data.
        if (qosSetting == null) {
            info = null;
        } else if (keyType.equals("2.4GHz")) {
            info.setApEdcaParams(qosSetting.getApEdcaParams24());
            info.setStationEdcaParams(qosSetting.getStationEdcaParams24());
            info.setDeliveryEnable(qosSetting.getDeliveryEnable24());
            info.setNoAcknowledgement(qosSetting.getNoAcknowledgement24());
            info.setWmmEnable(qosSetting.getWmmEnable24());
        } else if (keyType.equals("5GHz")) {
            info.setApEdcaParams(qosSetting.getApEdcaParams5());
            info.setStationEdcaParams(qosSetting.getStationEdcaParams5());
            info.setDeliveryEnable(qosSetting.getDeliveryEnable5());
            info.setNoAcknowledgement(qosSetting.getNoAcknowledgement5());
            info.setWmmEnable(qosSetting.getWmmEnable5());
        } else {
            info = null;
        }
        return new OperationResponse(ResErrorCode.SUCCESS, info);
    }

    /**
     * Four access categories of four values each, for the AP and the stations: the first value
     * (CWmin) from 0 to 15, the fourth (TXOP) from 0 to 8192 in steps of 32.
     */
    private static boolean isValidEdcaParams(QosSettingInfo info) {
        List<Integer> ap = info.getApEdcaParams();
        List<Integer> station = info.getStationEdcaParams();
        // At least 16 entries are required in each list. Entries beyond the 16th are not checked.
        if (ap == null || station == null || ap.size() < 16 || station.size() < 16) {
            return false;
        }
        // idx takes the values 0, 4, 8 and 12, one per access category. Only the first and fourth
        // values of each group are checked; the middle two pass unchecked.
        for (int idx = 0; idx < 16; idx += 4) {
            for (List<Integer> params : new List[] {ap, station}) {
                Integer cwMin = params.get(idx);
                Integer txop = params.get(idx + 3);
                // For example, a TXOP of 96 passes, while 94 fails because 94 % 32 is 30. A CWmin
                // of 16 fails the 0 to 15 range.
                if (cwMin == null || cwMin < 0 || cwMin > 15 || txop == null || txop < 0 || txop > 8192
                        || txop % 32 != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Gathers the given filters into a new list that the count calls take.
     */
    private static List<QueryFilter> filters(QueryFilter... filters) {
        List<QueryFilter> list = new ArrayList<>();
        for (QueryFilter filter : filters) {
            list.add(filter);
        }
        return list;
    }

    private static OperationResponse toResponse(OperationResult result) {
        // Compared by reference with the shared constant, so only that exact object becomes
        // INVALID_PARAMS; any other result is wrapped as it is.
        if (result == ConstVar.PARAM_ERROR_OR) {
            return CommonResponses.INVALID_PARAMS;
        }
        return new OperationResponse(result);
    }
}
