/*
 * Declares read, save and init operations for global settings: log, portal, QoS, time, user
 * account, history retention, SSH, management VLAN, wireless, global enable, band steering, mesh
 * and roaming. Most typed getters take no arguments, and most typed save methods carry a
 * doneSendEap flag. A second family of methods takes a ControlType and a JSONObject request and
 * returns an OperationResponse. Init methods either take the setting object or, for band steering,
 * mesh and roaming, take nothing. Return types vary between OperationResult, OperationResponse and
 * boolean, so each caller must check the type its method declares.
 */
package com.elranex.eap.monitor.globalsetting.service;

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
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;

import java.util.List;

import net.sf.json.JSONObject;

public interface GlobalSettingService {
    LogSetting getLogSetting();

    /**
     * This no-argument getPortalSetting is deprecated; the overload below selects a portal by id.
     */
    @Deprecated
    PortalSetting getPortalSetting();

    PortalSetting getPortalSetting(String portalId);

	/**
	 * Returns the list without paging; the overload below takes a Grid<PortalSetting> pager.
	 */
	List<PortalSetting> getPortalSettingList();
	
    List<PortalSetting> getPortalSettingList(Grid<PortalSetting> pager);

    QosSetting getQosSetting();

    TimeSetting getTimeSetting();

    UserAccountSetting getUserAccountSetting();

    HistoryRetentionSetting getHistoryRetentionSetting();

    SshSetting getSshSetting();

    ManagementVlanSetting getManagementVlanSetting();

    Wireless getWirelessSetting();

    boolean getMacFiltering();

    boolean getSchedultering();

    boolean getLedStatus();

    OperationResponse saveLogSetting(LogSetting logSetting, boolean doneSendEap);

    OperationResult savePortalSetting(PortalSetting portalSetting, boolean doneSendEap);

    /**
     * The QoS and wireless saves take an Integer siteIndex, which may be null, while
     * saveTimeSetting takes a primitive int, which cannot be.
     */
    OperationResponse saveQosSetting(QosSetting qosSetting, Integer siteIndex, boolean doneSendEap);

    OperationResult saveTimeSetting(TimeSetting timeSetting, int siteIndex, boolean doneSendEap);

    /**
     * setDeviceAccount is a request-driven method, yet it sits among the typed saves; its getter,
     * getDeviceAccount, sits with the request-driven group below.
     */
    OperationResponse setDeviceAccount(ControlType controlType, JSONObject requestJson);

    OperationResponse saveUserAccountSetting(UserAccountSetting userAccountSetting, boolean doneSendEap);

    OperationResponse saveWirelessSetting(Wireless wireless, Integer siteIndex, boolean doneSendEap);

    OperationResponse getAdvanceWirelessSetting(ControlType controlType, JSONObject requestJson);

    OperationResponse modifyAdvanceWirelessSetting(ControlType controlType, JSONObject requestJson);

    /**
     * Takes no doneSendEap flag, unlike the save methods around it.
     */
    OperationResult saveHistoryRetentionSetting(HistoryRetentionSetting historyRetentionSetting);

    OperationResult saveSshSetting(SshSetting sshSetting, boolean doneSendEap);

    OperationResult saveManagementVlanSetting(ManagementVlanSetting managementVlanSetting, boolean doneSendEap);

    GlobalEnable getGlobalEnbale();
    
    /**
     * The two saveGlobalEnable overloads differ: this one targets a siteId and returns an
     * OperationResponse, and the next takes doneSendEap and returns a boolean.
     */
    OperationResponse saveGlobalEnable(GlobalEnable globalEnable, String siteId);
    
    boolean saveGlobalEnable(GlobalEnable globalEnable, boolean doneSendEap);
    
    
    
    void initGlobalEnable(GlobalEnable globalEnable);
    void initSsh(SshSetting sshSetting);
    void initManagementVlan(ManagementVlanSetting managementVlanSetting);
    void initUserAccountSetting(UserAccountSetting userAccountSetting);

    
    void initWireless(Wireless wireless);
    void initPortalSetting(PortalSetting portalSetting);
    void initLogSetting(LogSetting logSetting);
    void initQosSetting(QosSetting qosSetting);
    void initTimeSetting(TimeSetting timeSetting);
    void initBandSteering();
    
    /**
     * initBackupData takes a setting name, and getBackupDataById returns a plain Object, so
     * callers must cast the result to the class they expect.
     */
    void initBackupData(String settingName);
    Object getBackupDataById(String id);
    /**
     * siteIndex is a primitive int here, so a null site index cannot be passed.
     */
    boolean isQoSWmmDisabled(int siteIndex);
    /**
     * Takes no site id, so the caller does not name the site it acts on.
     */
    void deleteBySite();

    /**
     * Band steering has a typed getter, a request-driven getter, a refresh that takes a
     * BandSteering object, and a request-driven modify.
     */
    BandSteering getBandSteering();
    OperationResponse getBandSteering(ControlType controlType, JSONObject requestJson);
    OperationResponse refreshBandSteering(BandSteering bandSteering);
    OperationResponse modifyBandSteering(ControlType controlType, JSONObject requestJson);
    
    
    void initMeshSetting();
    MeshSetting getMeshSetting();

    /**
     * A typed save with doneSendEap; an overload further down takes a ControlType and a request
     * instead.
     */
    OperationResponse saveMeshSetting(MeshSetting meshSetting, boolean doneSendEap);

    OperationResponse getGlobalStat(ControlType controlType, JSONObject requestJson);

    /**
     * Mesh settings can be read as a single object, as a list, or looked up by MAC.
     */
    List<MeshSetting> getMeshSettingList();

    MeshSetting getMeshSettingByMac(String mac);

    RoamingSetting getRoamingSetting();

    /**
     * A typed modify that takes a RoamingSetting; a request-driven overload of the same name
     * follows.
     */
    OperationResponse modifyRoamingSetting(RoamingSetting roamingSetting);

    /**
     * The user account setting is also reachable per site, besides the argument-free
     * getUserAccountSetting.
     */
    UserAccountSetting getUserAccountBySite(String siteId);
    
    
    
    void initRoamingSetting();
    List<RoamingSetting> getRoamingSettingList();
    
    

    OperationResponse getLogSetting(ControlType controlType, JSONObject requestJson);

    OperationResponse modifyLogSetting(ControlType controlType, JSONObject requestJson);

    OperationResponse getDeviceAccount(ControlType controlType, JSONObject requestJson);

    OperationResponse getMoreSettings(ControlType controlType, JSONObject requestJson);

    /**
     * Deprecated, while its getter getMoreSettings is not.
     */
    @Deprecated
    OperationResponse modifyMoreSettings(ControlType controlType, JSONObject requestJson);

    OperationResponse getGlobalEnableSetting(ControlType controlType, JSONObject requestJson);

    OperationResponse modifyGlobalEnableSetting(ControlType controlType, JSONObject requestJson);

    OperationResponse getAboutInfo(ControlType controlType, JSONObject requestJson);

    OperationResponse getGridPortalSettings(ControlType controlType, JSONObject requestJson);

    OperationResponse getQosSetting(ControlType controlType, JSONObject requestJson);

    OperationResponse getInitQosSetting(ControlType controlType, JSONObject requestJson);

    OperationResponse modifyQosSetting(ControlType controlType, JSONObject requestJson);

    OperationResponse getRestoreResult(ControlType controlType, JSONObject requestJson);

    OperationResponse getRoamingSetting(ControlType controlType, JSONObject requestJson);


    OperationResponse modifyRoamingSetting(ControlType controlType, JSONObject requestJson);

    OperationResponse getMeshSetting(ControlType controlType, JSONObject requestJson);

    OperationResponse saveMeshSetting(ControlType controlType, JSONObject requestJson);

    OperationResponse getHistoryRetention(ControlType controlType, JSONObject requestJson);

    OperationResponse getLedStatus(ControlType controlType, JSONObject requestJson);

    OperationResponse getSSHInfo(ControlType controlType, JSONObject requestJson);

    OperationResponse getVlanInfo(ControlType controlType, JSONObject requestJson);

    OperationResponse setHistoryRetention(ControlType controlType, JSONObject requestJson);

    OperationResponse setLedStatus(ControlType controlType, JSONObject requestJson);

    OperationResponse setSSHInfo(ControlType controlType, JSONObject requestJson);

    OperationResponse setVlanInfo(ControlType controlType, JSONObject requestJson);
}
