/*
 * Service contract for a cloud key device: configuration, time zone, reset button, power actions,
 * firmware download and upgrade, the cloud LED, and storage paths. Most operations take a
 * ControlType plus a JSON payload and return an OperationResponse. A few overloads take plain
 * flags instead and are used internally. The flag-based firmware calls are the ones that the
 * scheduled tasks and download callbacks in this module invoke. CheckFwTask starts a daily online
 * check, AutoUpgradeCallback chains an upgrade-time check into cloudKeyUpgrade(true), and
 * UpgradeMaintenanceTask calls cloudKeyUpgrade(false). CheckCloudStatusTask drives the three LED
 * methods.
 */
package com.elranex.eap.monitor.cloudkey.service;

import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

public interface CloudKeyService
{
    public OperationResponse getDefaultCloudKeyConfig(ControlType controlType, JSONObject jsonObject);
    
    public OperationResponse getCloudKeyStatus(ControlType controlType, JSONObject jsonObject);
    
    public OperationResponse getCloudKeyConfig(ControlType controlType, JSONObject jsonObject);
    
    public OperationResponse setCloudKeyBasicConfig(ControlType controlType, JSONObject jsonObject);

    public OperationResponse setCloudKeyNetworkConfig(ControlType controlType, JSONObject jsonObject);
    
    public OperationResponse getCloudKeyFirmware(ControlType controlType, JSONObject jsonObject);
    
    public OperationResponse getCloudKeyRebootTime(ControlType controlType, JSONObject jsonObject);
    
    public OperationResponse cloudKeyReboot(ControlType controlType, JSONObject jsonObject);
    
    public OperationResponse cloudKeyPowerOff(ControlType controlType, JSONObject jsonObject);
    
    public OperationResponse getCloudKeyResetTime(ControlType controlType, JSONObject jsonObject);
    
    public OperationResponse cloudKeyFactoryReset(ControlType controlType, JSONObject jsonObject);
    
    /**
     * AutoUpgradeCallback calls this overload with both flags false after a download succeeds. It
     * starts cloudKeyUpgrade(true) only when the returned error code equals SUCCESS.
     */
    public OperationResponse getCloudKeyUpgradeTime(boolean isStatus, boolean isCheckExtendFw);
    
    public OperationResponse getCloudKeyUpgradeTime(HttpServletRequest request, HttpServletResponse response, ControlType controlType, JSONObject jsonObject);
    
    /**
     * This variant receives the firmware as a file name plus its raw bytes.
     */
    public OperationResponse getCloudKeyUpgradeTime(ControlType controlType, JSONObject jsonObject, String fileName, byte[] firmwareBuff);

    /**
     * 升级CloudKey
     */
    public OperationResponse cloudKeyUpgrade(boolean isAutoDownload);
    
    /**
     * Payload-driven upgrade, separate from the boolean overload used by the download callbacks
     * and the maintenance task.
     */
    public OperationResponse cloudKeyUpgrade(ControlType controlType, JSONObject jsonObject);
    
    /**
     * Returns a ResErrorCode directly rather than an OperationResponse. CheckFwTask calls it daily
     * with false and only logs a non-SUCCESS code.
     */
    public ResErrorCode onlineCheckCKLastFw(boolean isAutoDownload);
    
    public OperationResponse onlineCheckCKLastFw(ControlType controlType, JSONObject jsonObject);
    
    /**
     * Download, cancel, progress and status calls form the manual firmware flow.
     * downloadAndUpgradeCK combines download with upgrade.
     */
    public OperationResponse downloadCKFw(ControlType controlType, JSONObject jsonObject);
    
    public OperationResponse cancelDownloadCKFw(ControlType controlType, JSONObject jsonObject);
    
    public OperationResponse getCKFwDownloadProgress(ControlType controlType, JSONObject jsonObject);
    
    public OperationResponse getCKUpgradeStatus(ControlType controlType, JSONObject jsonObject);
    
    public OperationResponse downloadAndUpgradeCK(ControlType controlType, JSONObject jsonObject);
    
    public OperationResponse checkCKCloudFw(ControlType controlType, JSONObject jsonObject);
    
    public OperationResponse getCloudKeyTimeZone(ControlType controlType, JSONObject jsonObject);
    
    public OperationResponse setCloudKeyTimeZone(ControlType controlType, JSONObject jsonObject);
    
    public OperationResponse getResetButtonStatus(ControlType controlType, JSONObject jsonObject);
    
    public OperationResponse setResetButtonStatus(ControlType controlType, JSONObject jsonObject);
    
    /**
     * Reads a named setting as a String, while the matching setter reports its outcome as an
     * OperationResponse.
     */
    public String getCloudKeySetting(String settingName);
    
    public OperationResponse setCloudKeySetting(String settingName, String settingValue);
    
    public List<String> getAvailablePaths();
    
    public OperationResponse createDirectory(String dir);
    
    /**
     * 设置云灯常亮
     */
    public void cloudLedOn();
    
    /**
     * 设置云灯关闭
     */
    public void cloudLedOff();
    
    /**
     * 设置云灯闪烁
     * @param period 设置云灯闪烁间隔，单位为ms
     */
    public void cloudLedBlink(long period);
    
    public void restartNtpClient();
    
    public String getAutoBackupFileSavingPath(String fileName);
}
