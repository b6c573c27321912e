package com.elranex.eap.monitor.globalsetting.service;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.BandSteering;
import com.elranex.eap.domain.globalsetting.GlobalEnable;
import com.elranex.eap.domain.globalsetting.LogSetting;
import com.elranex.eap.domain.globalsetting.ManagementVlanSetting;
import com.elranex.eap.domain.globalsetting.PortalSetting;
import com.elranex.eap.domain.globalsetting.QosSetting;
import com.elranex.eap.domain.globalsetting.SshSetting;
import com.elranex.eap.domain.globalsetting.TimeSetting;
import com.elranex.eap.domain.globalsetting.UserAccountSetting;
import com.elranex.eap.domain.globalsetting.Wireless;
import com.elranex.eap.domain.mesh.document.MeshSetting;
import com.elranex.eap.domain.ui.Grid;

import java.util.List;

/**
 * Stored settings of the current site: log, portal, QoS, time, user account, SSH, management VLAN,
 * wireless, band steering and GlobalEnable. Most settings follow one pattern: a getter, a save
 * that returns OperationResult, and an init called at controller startup with the object to create
 * or restore. Each save method takes either a reset or a needRefresh flag, and the doc on each
 * method says which. Portal settings exist as a list. So getPortalSetting has an overload taking a
 * portal id, and getPortalSettingList has an overload taking a Grid. initBackupData and
 * getBackupDataById must be given the same backupId, which the docs describe as globally unique.
 */
public interface GlobalSettingServiceI {

    /**
     * @return get the stored current site's log settings object
     */
    LogSetting getLogSetting();

    /**
     * @return get the stored current site's portal settings object
     */
    PortalSetting getPortalSetting();

    /**
     * Get portal setting by target portal id
     * @param portalSettingId the portal id
     * @return the portal setting
     */
    PortalSetting getPortalSetting(String portalSettingId);

    /**
     * @return get portal setting list
     */
    List<PortalSetting> getPortalSettingList();

    /**
     * @param grid required grid parameters
     * @return portal setting list exclude query conditions
     */
    List<PortalSetting> getPortalSettingList(Grid<PortalSetting> grid);

    /**
     * @return get the stored current site's QoS setting object
     */
    QosSetting getQosSetting();

    /**
     * @return get the stored current site's time setting object
     */
    TimeSetting getTimeSetting();

    /**
     * @return get the stored current site's username and password setting
     */
    UserAccountSetting getUserAccountSetting();

    /**
     * @return get the stored current site's ssh setting object
     */
    SshSetting getSshSetting();

    /**
     * @return get the stored current site's management vlan setting object
     */
    ManagementVlanSetting getManagementVlanSetting();

    /**
     * @return Get the controller wireless
     */
    Wireless getWirelessSetting();

    /**
     * @return get the controller macFiltering flag
     */
    boolean getMacFiltering();

    /**
     * @return get the controller schedultering flag
     */
    boolean getSchedultering();

    /**
     * @return get the controller ledStatus flag
     */
    boolean getLedStatus();


    /**
     * save new the snapshot of the log settings, it saves the old one in a backup table by backup id,
     * <br>
     * then delay restore the old one in the backup table to local storage by the backup id if any error occurs
     * when send message.
     * <p/>
     * If the site is "default" which is special and only for controller, the log settings will effect all sites.
     *
     * @param logSetting  a snapshot of log configuration.
     * @param needRefresh need refresh config to device
     * @return an empty data object if success
     */
    OperationResult saveLogSetting(LogSetting logSetting, boolean needRefresh);

    /**
     * * save profile like homenetwork, guestnetwork
     *
     * @param portalSetting a snapshot of portal configuration.
     * @param reset a flag to start an asynchronous task whether clear some things of new portal settings.
     * @return an empty data object if success
     */
    OperationResult savePortalSetting(PortalSetting portalSetting, boolean reset);



    /**
     * Refresh the qos settings.
     * If the QoS of default site has been configured, set the QoS of default site as default settings for all sites
     * that has no qos settings except default.
     *
     * @param qosSetting a snapshot of qos configuration.
     * @return an empty data object if success
     */
    OperationResult saveQosSetting(QosSetting qosSetting, Integer qosType, boolean reset);

    /**
     * Refresh the schedulering setting for gource ap, to set the shedulering of anyway or disable
     * IT is store local and send message to the device right now.
     *
     * @param timeSetting a snapshot of time configuration.
     * @param type        the time config type to update. current not used for reserved.
     * @param reset       a flag to start an asynchronous task whether clear some things of new time settings.
     * @return an empty data object if success
     */
    OperationResult saveTimeSetting(TimeSetting timeSetting, int type, boolean reset);



    /**
     * Refresh the username and password for login.
     *
     * @param userAccountSetting a new setting for username and password
     * @param needRefresh a flag to decide whether refresh to device
     * @return an empty data object if success
     */
    OperationResult saveUserAccountSetting(UserAccountSetting userAccountSetting, boolean needRefresh);

    /**
     * save the setting data of the class Wireless, and it is store local and send message to the device right now.
     *
     * @param wireless a snapshot of settings to refresh.
     * @param macFilter flag to macfitler(anyway or disable)
     * @param reset a flag to start an asynchronous task whether clear some things of new settings.
     * @return an empty data object if success
     */
    OperationResult saveWirelessSetting(Wireless wireless, Integer macFilter, boolean reset);

    /**
     * Refresh the ssh settings.
     *
     * @param sshSetting a new snapshot of ssh setting for refresh.
     * @return an empty data object if success
     */
    OperationResult saveSshSetting(SshSetting sshSetting, boolean reset);

    /**
     * Refresh the management vlan.
     *
     * @param managementVlanSetting a new snapshot of management vlan setting to refresh.
     * @return an empty data object if success
     */
    OperationResult saveManagementVlanSetting(ManagementVlanSetting managementVlanSetting, boolean reset);

    /**
     * @return get the controller GlobalEnable object
     */
    GlobalEnable getGlobalEnbale();

    /**
     * set the controller GlobalEnable object
     *
     * @param globalEnable the GlobalEnable object
     * @param pwd          the admin pwd used to verify
     * @return return ture if set GlobalEnable object success
     */
    boolean saveGlobalEnable(GlobalEnable globalEnable, String pwd);

    /**
     * Takes no admin password, unlike the overload above. needRefresh decides whether the change
     * is sent to devices, as in the other save methods.
     */
    boolean saveGlobalEnable(GlobalEnable globalEnable, boolean needRefresh);

    /**
     * Creates a default setting of GlobalEnable object or should be restore from the db backup table for the controler startup.
     */
    void initGlobalEnable(GlobalEnable globalEnable);

    /**
     * Creates a default setting of SshSetting object for the controler startup.
     */
    void initSsh(SshSetting globalEnable);

    /**
     * Creates a default setting of ManagementVlanSetting object for the controler startup.
     */
    void initManagementVlan(ManagementVlanSetting globalEnable);

    /**
     * Creates a default setting of UserAccountSetting object for the controler startup.
     */
    void initUserAccountSetting(UserAccountSetting globalEnable);

    /**
     * Creates a default setting of Wireless object for the controler startup.
     */
    void initWireless(Wireless globalEnable);

    /**
     * Creates a default setting of portal_setting object for the controler startup.
     */
    void initPortalSetting(PortalSetting portalSetting);

    /**
     * Creates a default setting of log_setting object or restore from the db  backup  table for the controler startup.
     */
    void initLogSetting(LogSetting logSetting);

    /**
     * Creates a default setting of qosSetting or restore from the db backup table for the controler startup.
     */
    void initQosSetting(QosSetting qosSetting);

    /**
     * Creates a default setting of time_setting object or restore from the db backup table for the controler startup.
     */
    void initTimeSetting(TimeSetting timeSetting);

    /**
     * Unlike the other init methods, this takes no argument, so the caller cannot supply the band
     * steering object to create or restore.
     */
    void initBandSteering();

    /**
     * save current global config data to backup table
     *
     * @param backupId the backup id to save and it is global unique.
     */
    void initBackupData(String backupId);


    /**
     * get the global config data from backup table on the group site of eap and then you know
     * which module to save and restore.
     *
     * @param backupId the backup id to get data record.
     * @return return DbContainerObject object
     */
    Object getBackupDataById(String backupId);

    /**
     * get the qos wmm info
     *
     * @param radioId the ssid radio id
     */
    boolean isQoSWmmDisabled(int radioId);

    /**
     * delete all data of current site.
     */
    void deleteBySite();

    /**
     * Band steering has its own getter and refresh pair instead of a save method with a reset or
     * needRefresh flag.
     */
    BandSteering getBandSteering();

    /**
     * There is no flag parameter, so a caller cannot ask this refresh to skip devices the way the
     * save methods allow.
     */
    OperationResult refreshBandSteering(BandSteering bandSteering);

    /**
     * Creates the default mesh setting of the current site (controller startup, new site).
     */
    void initMeshSetting();

    MeshSetting getMeshSetting();

    /**
     * Creates the default roaming setting of the current site (controller startup, new site).
     */
    void initRoamingSetting();

    /**
     * @return the stored username and password setting of the given site
     */
    UserAccountSetting getUserAccountBySite(String site);
}
