/*
 * Runs the cloud key's requests through system tools and files. Settings are written with "uci
 * set" and "uci commit" and read back by parsing "uci show". Status comes from the sysinfo JSON
 * files, /proc and the LAN interface. Firmware follows one path: startDownload hands the newest
 * store record to a FirmwareDownloader on the shared executor, an upgrade-time call checks the
 * file through finishCheck, and cloudKeyUpgrade runs sysupgrade on the checked path. Every change
 * of upgradeState and of the download fields happens under stateLock, and each method that runs a
 * system command first tests CommonUtils.isSoftwareController.
 */
package com.elranex.eap.monitor.cloudkey.service.impl;

import com.elranex.eap.domain.cloud.ModelFw;
import com.elranex.eap.monitor.cloud.device.HardwareDeviceInfo;
import com.elranex.eap.monitor.cloudkey.model.CloudKeyEntry;
import com.elranex.eap.monitor.cloudkey.service.CloudKeyService;
import com.elranex.eap.monitor.firmware.FirmwareFileHelper;
import com.elranex.eap.monitor.kickout.DownloadListener;
import com.elranex.eap.monitor.kickout.FirmwareDownloader;
import com.elranex.eap.monitor.monitor.service.ModelFwService;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ParamKeys;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.file.FileUtil;
import com.elranex.eap.util.timezone.TimezoneUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The cloud key, the hardware form of the controller: its settings, firmware download and upgrade,
 * power actions, LED and storage for auto backups.
 * <p>
 * The cloud key keeps its settings in the uci configuration of its system ("system.settings",
 * factory values in "system.defaults"), reads its model and firmware from the system info files
 * and finds its newest firmware in the cloud key record of the model firmware store. On a software
 * controller there is no cloud key: the request operations answer NOT_SUPPORTED, the LED and NTP
 * calls do nothing, no removable paths exist and auto backups go to the saving path itself.
 * <p>
 * Download and upgrade go through upgradeState, guarded by stateLock: IDLE, DOWNLOADING, back to
 * IDLE, FIRMWARE_CHECKING while a firmware is checked, WAITING_UPGRADING when a checked firmware
 * waits for the upgrade call (UpgradeMaintenanceTask upgrades by itself after 10 s), UPGRADING.
 */
@Service("cloudKeyService")
public class CloudKeyServiceImpl implements CloudKeyService
{
    static final Logger LOG = LoggerFactory.getLogger(CloudKeyServiceImpl.class);

    /**
     * upgradeType of an upgrade-time request that upgrades to the downloaded online firmware; any
     * other value means a firmware file uploaded with the request.
     */
    private static final int UPGRADE_TYPE_ONLINE = 1;

    /**
     * Expected seconds of a firmware upgrade, of a reboot and of a factory reset.
     */
    private static final int UPGRADE_TIME_S = 240;

    /**
     * Answered by getCloudKeyRebootTime and, next to UPGRADE_TIME_S, by every passed upgrade
     * check; nothing here waits for this time.
     */
    private static final int REBOOT_TIME_S = 90;

    /**
     * Only reported by getCloudKeyResetTime; the factory reset itself does not wait on it.
     */
    private static final int RESET_TIME_S = 120;

    /**
     * Largest firmware file accepted, 256 MiB as the downloader allows.
     */
    private static final long MAX_FIRMWARE_BYTES = 268435456L;

    /**
     * Power actions wait this long so that their response is sent first.
     */
    private static final long ACTION_DELAY_MS = 2000L;

    /**
     * Bound for each runCommand: waitFor gives up after 60 s, and the output reader gets whatever
     * is left of the same 60 s deadline.
     */
    private static final long COMMAND_TIMEOUT_S = 60L;

    /**
     * Section read and written for the current settings; setCloudKeySetting commits the whole
     * "system" config after each single set.
     */
    private static final String UCI_SETTINGS = "system.settings";

    /**
     * Only read here, by getDefaultCloudKeyConfig; no method of this class writes it.
     */
    private static final String UCI_DEFAULTS = "system.defaults";

    /**
     * uci option of the device name, the one HardwareDeviceInfo reads as the default alias.
     */
    private static final String DEVICE_NAME_OPTION = "dev_name";

    /**
     * System info JSON files read through sysInfo; a missing or unparsable file yields null values
     * rather than an error.
     */
    private static final String DEVICE_INFO_FILE = "/tmp/sysinfo/device-info.json";

    /**
     * Source of the running firmware version, which isNewer compares the store's newest version
     * against.
     */
    private static final String FIRMWARE_INFO_FILE = "/tmp/sysinfo/firmware-info.json";

    /**
     * Holds the MAC that getCloudKeyStatus reports.
     */
    private static final String TDDP_INFO_FILE = "/tmp/sysinfo/tddp.json";

    /**
     * lanAddress reports the first IPv4 address of this interface that is neither loopback nor
     * link-local.
     */
    private static final String LAN_IFACE_NAME = "br-lan";

    /**
     * Each LED is a sysfs folder whose trigger, brightness and delay files writeLed writes as
     * plain text.
     */
    private static final String LED_HOME = "/sys/class/leds";

    /**
     * Each line reads "device mountpoint type options ...", with a space inside a path written as
     * \040.
     */
    private static final String MOUNTS_FILE = "/proc/mounts";

    /**
     * The first number on its first line is the uptime in seconds with a fraction; uptimeSeconds
     * truncates it.
     */
    private static final String UPTIME_FILE = "/proc/uptime";

    /**
     * Folder under a removable path that holds the auto backup files.
     */
    private static final String AUTO_BACKUP_FOLDER = "autobackup";

    /**
     * Resolved by firmwareHome against the eap.home property or the working directory; uploads and
     * downloads both land here.
     */
    private static final String FIRMWARE_FOLDER = "data" + File.separator + "firmware" + File.separator + "cloudkey";

    /**
     * Fixed name of an uploaded firmware, so each upload overwrites the last; downloadPath never
     * picks this name, which keeps downloads and uploads apart.
     */
    private static final String UPLOADED_FIRMWARE = "upload.bin";

    /**
     * Fallback download name when the URL ends in nothing usable, such as ".../" or ".../?x", or
     * in a dot file.
     */
    private static final String DOWNLOADED_FIRMWARE = "cloudkey.bin";

    /**
     * Names are letters, digits and underscores only, so the "system.settings.<name>=<value>"
     * argument gets no extra dot or '=' from the name.
     */
    private static final Pattern SETTING_NAME = Pattern.compile("[A-Za-z0-9_]+");

    private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    /**
     * The leading run of dotted numbers of a version, taken with lookingAt, so trailing text such
     * as " Build x" is ignored.
     */
    private static final Pattern VERSION_NUMBERS = Pattern.compile("\\d+(\\.\\d+)*");

    /**
     * Order in which setCloudKeyBasicConfig validates and applies the basic keys; the first
     * invalid key stops the request before any key is set.
     */
    private static final String[] BASIC_KEYS = {ParamKeys.DEVICE_NAME, ParamKeys.TIMEZONE, ParamKeys.NTP_SERVER_I,
            ParamKeys.NTP_SERVER_II, ParamKeys.RESET_BUTTON};

    /**
     * Keys of setCloudKeyNetworkConfig; uciOption maps each of them to a uci option of the same
     * name.
     */
    private static final String[] NETWORK_KEYS = {ParamKeys.IP, ParamKeys.MASK, ParamKeys.GATEWAY, ParamKeys.PRIMARY_DNS,
            ParamKeys.SECONDARY_DNS, ParamKeys.FALLBACK_IP, ParamKeys.FALLBACK_MASK};

    /**
     * Guards upgradeState and the download and upgrade fields below; UpgradeMaintenanceTask waits
     * on it.
     */
    final Object stateLock = new Object();

    /**
     * Read and written only inside synchronized (stateLock) blocks of this class, finishCheck
     * included, since its callers hold the lock.
     */
    UpgradeState upgradeState = UpgradeState.IDLE;

    /**
     * URL of the firmware being or last downloaded, set when its download starts.
     */
    String firmwareUrl;

    /**
     * md5 of the last downloaded firmware file, set when its download ends.
     */
    String firmwareMd5;

    /**
     * Result of the last download: SUCCESS while it runs or when it succeeded, else why it failed.
     */
    ResErrorCode downloadResult;

    /**
     * Firmware record of the last download.
     */
    private ModelFw downloadedFirmware;

    /**
     * Firmware file that passed the last upgrade-time check, used by the next upgrade.
     */
    private String checkedFirmwarePath;

    /**
     * Future of the running FirmwareDownloader; cancelDownloadCKFw interrupts it through
     * cancel(true).
     */
    private Future<?> downloadFuture;

    /**
     * Handed to each FirmwareDownloader and read without stateLock by getCKFwDownloadProgress;
     * startDownload does not reset it.
     */
    private final AtomicInteger downloadProgress = new AtomicInteger(0);

    /**
     * Unbounded pool shared by downloads, maintenance tasks, sysupgrade runs and delayed power
     * actions. A cached pool starts a new thread when none is idle, so a long sysupgrade does not
     * hold up a power action.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Source of the cloud key firmware records that latestFirmware picks from.
     */
    @Autowired
    private ModelFwService modelFwService;

    // ================================================================
    // settings
    // ================================================================

    @Override
    public OperationResponse getDefaultCloudKeyConfig(ControlType controlType, JSONObject jsonObject)
    {
        // The same guard opens every request below: a software controller has no uci system to
        // read.
        if (CommonUtils.isSoftwareController())
        {
            return new OperationResponse(ResErrorCode.NOT_SUPPORTED);
        }
        // readConfig maps the options to CloudKeyEntry fields; options missing from the defaults
        // stay null and are left out of the JSON, except resetButton, which falls back to true.
        return new OperationResponse(ResErrorCode.SUCCESS, readConfig(UCI_DEFAULTS));
    }

    @Override
    public OperationResponse getCloudKeyStatus(ControlType controlType, JSONObject jsonObject)
    {
        if (CommonUtils.isSoftwareController())
        {
            return new OperationResponse(ResErrorCode.NOT_SUPPORTED);
        }
        // Each value is read fresh on every call; a value its helper cannot read comes back null.
        JSONObject result = new JSONObject();
        result.put(ParamKeys.MAC, sysInfo(TDDP_INFO_FILE, HardwareDeviceInfo.MAC_KEY));
        result.put(ParamKeys.MODEL, sysInfo(DEVICE_INFO_FILE, HardwareDeviceInfo.PRODUCT_NAME_KEY));
        result.put(ParamKeys.FIRMWARE, sysInfo(FIRMWARE_INFO_FILE, HardwareDeviceInfo.FIRMWARE_VERSION_KEY));
        result.put(ParamKeys.IP, lanAddress());
        result.put(ParamKeys.SYSTEM_TIME, System.currentTimeMillis());
        // 0 when /proc/uptime cannot be read or parsed.
        result.put(ParamKeys.UPTIME, uptimeSeconds());
        return new OperationResponse(ResErrorCode.SUCCESS, result);
    }

    @Override
    public OperationResponse getCloudKeyConfig(ControlType controlType, JSONObject jsonObject)
    {
        if (CommonUtils.isSoftwareController())
        {
            return new OperationResponse(ResErrorCode.NOT_SUPPORTED);
        }
        return new OperationResponse(ResErrorCode.SUCCESS, readConfig(UCI_SETTINGS));
    }

    /**
     * Sets the keys of BASIC_KEYS that the params carry; other keys are ignored. A new time zone
     * or NTP server restarts the NTP client.
     */
    @Override
    public OperationResponse setCloudKeyBasicConfig(ControlType controlType, JSONObject jsonObject)
    {
        if (CommonUtils.isSoftwareController())
        {
            return new OperationResponse(ResErrorCode.NOT_SUPPORTED);
        }
        // params is the request's "params" object; a request without one is rejected before
        // anything is read.
        JSONObject params = params(jsonObject);
        if (params == null)
        {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        Map<String, String> settings = new LinkedHashMap<>();
        // Keys absent from params stay unchanged, so a request that carries only ntpServerI
        // rewrites only that option.
        for (String key : BASIC_KEYS)
        {
            if (!params.has(key))
            {
                continue;
            }
            String value;
            if (ParamKeys.TIMEZONE.equals(key))
            {
                // A missing or non-numeric index becomes -1. Whatever name TimezoneUtils returns,
                // an empty one is rejected below. The uci option stores the zone's name, not its
                // index.
                value = TimezoneUtils.getTimezoneName(params.optInt(key, -1));
            }
            else if (ParamKeys.RESET_BUTTON.equals(key))
            {
                // Stored as "1" or "0", which toBoolean reads back; optBoolean turns a value that
                // is not a boolean into false.
                value = params.optBoolean(key) ? "1" : "0";
            }
            else
            {
                // Trimmed, so "  ck  " is stored as "ck"; NTP servers get no other validation and
                // may be empty.
                value = params.optString(key, "").trim();
            }
            // The length is counted after trimming: an empty name or one of 33 chars fails and 32
            // passes. The check comes before applySettings, so nothing has been written yet.
            if (ParamKeys.DEVICE_NAME.equals(key) && (value.isEmpty() || value.length() > 32))
            {
                return new OperationResponse(ResErrorCode.INVALID_CONTROLLER_NAME);
            }
            // StringUtils.isEmpty also rejects a null name.
            if (ParamKeys.TIMEZONE.equals(key) && StringUtils.isEmpty(value))
            {
                return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
            }
            // The LinkedHashMap keeps BASIC_KEYS order, which is the order applySettings writes
            // in.
            settings.put(key, value);
        }
        // Settings are written one at a time, each with its own commit; a failure partway leaves
        // the earlier keys written and returns that failure.
        OperationResponse res = applySettings(settings);
        // The NTP client restarts only after every write succeeded, and only when the request
        // carried a key the client uses; an empty request writes nothing and restarts nothing.
        if (res.success() && (settings.containsKey(ParamKeys.TIMEZONE) || settings.containsKey(ParamKeys.NTP_SERVER_I)
                || settings.containsKey(ParamKeys.NTP_SERVER_II)))
        {
            restartNtpClient();
        }
        return res;
    }

    /**
     * Sets the keys of NETWORK_KEYS that the params carry, each an IPv4 address or empty, then
     * reloads the network.
     */
    @Override
    public OperationResponse setCloudKeyNetworkConfig(ControlType controlType, JSONObject jsonObject)
    {
        if (CommonUtils.isSoftwareController())
        {
            return new OperationResponse(ResErrorCode.NOT_SUPPORTED);
        }
        JSONObject params = params(jsonObject);
        if (params == null)
        {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        Map<String, String> settings = new LinkedHashMap<>();
        for (String key : NETWORK_KEYS)
        {
            if (!params.has(key))
            {
                continue;
            }
            // An empty value is allowed and is written as an empty option, for example to clear
            // secondaryDns.
            String value = params.optString(key, "").trim();
            if (!value.isEmpty() && !IPV4.matcher(value).matches())
            {
                return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
            }
            settings.put(key, value);
        }
        OperationResponse res = applySettings(settings);
        // The network reloads once, after all keys are committed, and only when at least one key
        // was given. A failed reload answers COMMAND_ERROR while the settings stay committed.
        if (res.success() && !settings.isEmpty() && runCommand("/etc/init.d/network", "reload") == null)
        {
            return new OperationResponse(ResErrorCode.COMMAND_ERROR);
        }
        return res;
    }

    @Override
    public OperationResponse getCloudKeyTimeZone(ControlType controlType, JSONObject jsonObject)
    {
        if (CommonUtils.isSoftwareController())
        {
            return new OperationResponse(ResErrorCode.NOT_SUPPORTED);
        }
        JSONObject result = new JSONObject();
        // The uci option holds the zone name; the answer is its index, null when the option is
        // unset or TimezoneUtils does not know the name.
        result.put(ParamKeys.TIMEZONE, timezoneIndex(getCloudKeySetting(ParamKeys.TIMEZONE)));
        return new OperationResponse(ResErrorCode.SUCCESS, result);
    }

    @Override
    public OperationResponse setCloudKeyTimeZone(ControlType controlType, JSONObject jsonObject)
    {
        if (CommonUtils.isSoftwareController())
        {
            return new OperationResponse(ResErrorCode.NOT_SUPPORTED);
        }
        JSONObject params = params(jsonObject);
        if (params == null || !params.has(ParamKeys.TIMEZONE))
        {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        // The same mapping as in setCloudKeyBasicConfig: an index comes in and a name is stored.
        String timezone = TimezoneUtils.getTimezoneName(params.optInt(ParamKeys.TIMEZONE, -1));
        if (StringUtils.isEmpty(timezone))
        {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        OperationResponse res = setCloudKeySetting(ParamKeys.TIMEZONE, timezone);
        if (res.success())
        {
            // Runs only after both the uci set and the commit succeeded.
            restartNtpClient();
        }
        return res;
    }

    @Override
    public OperationResponse getResetButtonStatus(ControlType controlType, JSONObject jsonObject)
    {
        if (CommonUtils.isSoftwareController())
        {
            return new OperationResponse(ResErrorCode.NOT_SUPPORTED);
        }
        JSONObject result = new JSONObject();
        // An unset option reports the reset button as enabled.
        result.put(ParamKeys.RESET_BUTTON, toBoolean(getCloudKeySetting(ParamKeys.RESET_BUTTON), true));
        return new OperationResponse(ResErrorCode.SUCCESS, result);
    }

    @Override
    public OperationResponse setResetButtonStatus(ControlType controlType, JSONObject jsonObject)
    {
        if (CommonUtils.isSoftwareController())
        {
            return new OperationResponse(ResErrorCode.NOT_SUPPORTED);
        }
        JSONObject params = params(jsonObject);
        if (params == null || !params.has(ParamKeys.RESET_BUTTON))
        {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        // Any value that is not a boolean is stored as "0".
        return setCloudKeySetting(ParamKeys.RESET_BUTTON, params.optBoolean(ParamKeys.RESET_BUTTON) ? "1" : "0");
    }

    /**
     * The value of one setting of "system.settings", null when it is unset, unreadable or on a
     * software controller.
     */
    @Override
    public String getCloudKeySetting(String settingName)
    {
        // A null or malformed name returns null rather than an error, the same as an unset option.
        if (CommonUtils.isSoftwareController() || settingName == null || !SETTING_NAME.matcher(settingName).matches())
        {
            return null;
        }
        // Each call runs "uci show" on the whole section and keeps one option; deviceName is
        // looked up as dev_name.
        return readSection(UCI_SETTINGS).get(uciOption(settingName));
    }

    @Override
    public OperationResponse setCloudKeySetting(String settingName, String settingValue)
    {
        if (CommonUtils.isSoftwareController())
        {
            return new OperationResponse(ResErrorCode.NOT_SUPPORTED);
        }
        // Line breaks are refused because readSection splits the "uci show" output on '\n', one
        // option per line.
        if (settingName == null || !SETTING_NAME.matcher(settingName).matches() || settingValue == null
                || settingValue.indexOf('\n') >= 0 || settingValue.indexOf('\r') >= 0)
        {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        // The value goes as one argument with no shell, so spaces and quotes need no escaping.
        // Because of the short-circuit ||, commit runs only when the set succeeded.
        if (runCommand("uci", "set", UCI_SETTINGS + "." + uciOption(settingName) + "=" + settingValue) == null
                || runCommand("uci", "commit", "system") == null)
        {
            LOG.warn("Failed to set cloud key setting {}.", settingName);
            return new OperationResponse(ResErrorCode.COMMAND_ERROR);
        }
        return new OperationResponse(ResErrorCode.SUCCESS);
    }

    @Override
    public void restartNtpClient()
    {
        if (CommonUtils.isSoftwareController())
        {
            return;
        }
        // A failure is only logged, so the setters that call this still answer their uci result.
        if (runCommand("/etc/init.d/sysntpd", "restart") == null)
        {
            LOG.warn("Failed to restart NTP client.");
        }
    }

    // ================================================================
    // power
    // ================================================================

    @Override
    public OperationResponse getCloudKeyRebootTime(ControlType controlType, JSONObject jsonObject)
    {
        if (CommonUtils.isSoftwareController())
        {
            return new OperationResponse(ResErrorCode.NOT_SUPPORTED);
        }
        JSONObject result = new JSONObject();
        // A fixed estimate, not a measurement.
        result.put(ParamKeys.REBOOT_TIME, REBOOT_TIME_S);
        return new OperationResponse(ResErrorCode.SUCCESS, result);
    }

    @Override
    public OperationResponse cloudKeyReboot(ControlType controlType, JSONObject jsonObject)
    {
        // The reboot runs on the executor after ACTION_DELAY_MS, so SUCCESS only means it was
        // scheduled.
        return runPowerAction(new String[]{"reboot"});
    }

    @Override
    public OperationResponse cloudKeyPowerOff(ControlType controlType, JSONObject jsonObject)
    {
        return runPowerAction(new String[]{"poweroff"});
    }

    @Override
    public OperationResponse getCloudKeyResetTime(ControlType controlType, JSONObject jsonObject)
    {
        if (CommonUtils.isSoftwareController())
        {
            return new OperationResponse(ResErrorCode.NOT_SUPPORTED);
        }
        JSONObject result = new JSONObject();
        result.put(ParamKeys.RESET_TIME, RESET_TIME_S);
        return new OperationResponse(ResErrorCode.SUCCESS, result);
    }

    @Override
    public OperationResponse cloudKeyFactoryReset(ControlType controlType, JSONObject jsonObject)
    {
        // The commands run in order and a failure stops the rest: if "firstboot -y" fails, no
        // reboot follows.
        return runPowerAction(new String[]{"firstboot", "-y"}, new String[]{"reboot"});
    }

    // ================================================================
    // firmware
    // ================================================================

    /**
     * The model and running firmware, and as lastFirmwareVersion the newest known firmware when it
     * is newer than the running one.
     */
    @Override
    public OperationResponse getCloudKeyFirmware(ControlType controlType, JSONObject jsonObject)
    {
        if (CommonUtils.isSoftwareController())
        {
            return new OperationResponse(ResErrorCode.NOT_SUPPORTED);
        }
        // Fields left null, such as lastFirmwareVersion when there is no newer firmware, are left
        // out of the JSON.
        CloudKeyEntry entry = new CloudKeyEntry();
        entry.setModel(sysInfo(DEVICE_INFO_FILE, HardwareDeviceInfo.PRODUCT_NAME_KEY));
        entry.setFirmware(currentFirmwareVersion());
        // Read from the store on each call; no download or network request happens here.
        ModelFw latest = latestFirmware();
        // isNewer compares dotted numbers: a store version "1.2.10" beats a running "1.2.9", and
        // with no running version known, any version with numbers counts as newer.
        if (isNewer(latest))
        {
            entry.setLastFirmwareVersion(latest.getLastFwVer());
        }
        return new OperationResponse(ResErrorCode.SUCCESS, entry);
    }

    /**
     * Checks whether a firmware newer than the running one is known; with isAutoDownload it is
     * also downloaded.
     */
    @Override
    public ResErrorCode onlineCheckCKLastFw(boolean isAutoDownload)
    {
        if (CommonUtils.isSoftwareController())
        {
            return ResErrorCode.NOT_SUPPORTED;
        }
        ModelFw latest = latestFirmware();
        // A null record, a blank version or one no higher than the running version all end with
        // SUCCESS, the same code as when an update exists but is not downloaded.
        if (!isNewer(latest))
        {
            LOG.debug("No newer firmware of cloud key.");
            return ResErrorCode.SUCCESS;
        }
        LOG.info("Newer firmware {} of cloud key is available.", latest.getLastFwVer());
        if (isAutoDownload)
        {
            // The result is passed on as is: SUCCESS only means the download started.
            return startDownload(latest, new NoopCallback(this));
        }
        return ResErrorCode.SUCCESS;
    }

    @Override
    public OperationResponse onlineCheckCKLastFw(ControlType controlType, JSONObject jsonObject)
    {
        // Always passes false, so this request never starts a download.
        return new OperationResponse(onlineCheckCKLastFw(false));
    }

    /**
     * Checks for newer firmware and answers as getCloudKeyFirmware.
     */
    @Override
    public OperationResponse checkCKCloudFw(ControlType controlType, JSONObject jsonObject)
    {
        // The check with false returns only SUCCESS or NOT_SUPPORTED, so an error here means a
        // software controller.
        ResErrorCode checked = onlineCheckCKLastFw(false);
        if (checked != ResErrorCode.SUCCESS)
        {
            return new OperationResponse(checked);
        }
        return getCloudKeyFirmware(controlType, jsonObject);
    }

    @Override
    public OperationResponse downloadCKFw(ControlType controlType, JSONObject jsonObject)
    {
        if (CommonUtils.isSoftwareController())
        {
            return new OperationResponse(ResErrorCode.NOT_SUPPORTED);
        }
        // A null record is answered by startDownload with CLOUD_KEY_FW_DOWNLOAD_FAILED; isNewer is
        // not checked, so the store's version is downloaded even when it is not newer.
        return new OperationResponse(startDownload(latestFirmware(), new NoopCallback(this)));
    }

    /**
     * Downloads the newest firmware and upgrades to it once it is downloaded and checked.
     */
    @Override
    public OperationResponse downloadAndUpgradeCK(ControlType controlType, JSONObject jsonObject)
    {
        if (CommonUtils.isSoftwareController())
        {
            return new OperationResponse(ResErrorCode.NOT_SUPPORTED);
        }
        // The only difference from downloadCKFw is the follow-up listener handed to startDownload.
        return new OperationResponse(startDownload(latestFirmware(), new AutoUpgradeCallback(this)));
    }

    /**
     * Stops a running download; the download then ends as failed.
     */
    @Override
    public OperationResponse cancelDownloadCKFw(ControlType controlType, JSONObject jsonObject)
    {
        if (CommonUtils.isSoftwareController())
        {
            return new OperationResponse(ResErrorCode.NOT_SUPPORTED);
        }
        // Only a running download is cancelled, and the state is not changed here; in any other
        // state the call still answers SUCCESS.
        synchronized (stateLock)
        {
            if (upgradeState == UpgradeState.DOWNLOADING && downloadFuture != null)
            {
                LOG.info("Cancel download of cloud key firmware.");
                // cancel(true) interrupts the thread that runs the downloader.
                downloadFuture.cancel(true);
            }
        }
        return new OperationResponse(ResErrorCode.SUCCESS);
    }

    /**
     * {"progress": percent} of the current or last download, or the error it failed with.
     */
    @Override
    public OperationResponse getCKFwDownloadProgress(ControlType controlType, JSONObject jsonObject)
    {
        if (CommonUtils.isSoftwareController())
        {
            return new OperationResponse(ResErrorCode.NOT_SUPPORTED);
        }
        synchronized (stateLock)
        {
            // A failed last download is reported instead of its progress until the next
            // startDownload resets downloadResult to SUCCESS.
            if (downloadResult != null && downloadResult != ResErrorCode.SUCCESS)
            {
                return new OperationResponse(downloadResult);
            }
        }
        JSONObject result = new JSONObject();
        // Read outside stateLock; the AtomicInteger gives the latest value stored in it.
        result.put("progress", downloadProgress.get());
        return new OperationResponse(ResErrorCode.SUCCESS, result);
    }

    /**
     * {"upgradeStatus": value of the UpgradeState}.
     */
    @Override
    public OperationResponse getCKUpgradeStatus(ControlType controlType, JSONObject jsonObject)
    {
        if (CommonUtils.isSoftwareController())
        {
            return new OperationResponse(ResErrorCode.NOT_SUPPORTED);
        }
        JSONObject result = new JSONObject();
        synchronized (stateLock)
        {
            // Read under the lock, so the value comes from a finished transition.
            result.put("upgradeStatus", upgradeState.getValue());
        }
        return new OperationResponse(ResErrorCode.SUCCESS, result);
    }

    /**
     * Checks the downloaded firmware for an upgrade and answers the upgrade and reboot times.
     * isStatus puts the checked firmware in WAITING_UPGRADING, where cloudKeyUpgrade(false) or,
     * after 10 s, UpgradeMaintenanceTask upgrades; without it the state returns to IDLE and the
     * caller upgrades with cloudKeyUpgrade(true). isCheckExtendFw also requires the firmware to be
     * of this cloud key's model and newer than the running firmware.
     */
    @Override
    public OperationResponse getCloudKeyUpgradeTime(boolean isStatus, boolean isCheckExtendFw)
    {
        if (CommonUtils.isSoftwareController())
        {
            return new OperationResponse(ResErrorCode.NOT_SUPPORTED);
        }
        synchronized (stateLock)
        {
            // Any state but IDLE refuses, DOWNLOADING included, so a file that is still being
            // written is not checked.
            if (upgradeState != UpgradeState.IDLE)
            {
                return new OperationResponse(ResErrorCode.CLOUD_KEY_UPGRADE_IN_PROGRESS);
            }
            // firmwareUrl is the only link to the downloaded file here; the path below is rebuilt
            // from it.
            if (StringUtils.isBlank(firmwareUrl))
            {
                return new OperationResponse(ResErrorCode.UPGRADE_FILE_EMPTY);
            }
            // downloadPath is the same mapping that startDownload used to choose its download
            // target.
            String path = downloadPath(firmwareUrl);
            // The whole check, md5 pass and "sysupgrade -T" included, runs while holding
            // stateLock, so other state calls wait for it up to the command timeout.
            upgradeState = UpgradeState.FIRMWARE_CHECKING;
            // finishCheck moves the state on from FIRMWARE_CHECKING before the lock is released.
            return finishCheck(path, checkDownloadedFirmware(path, isCheckExtendFw), isStatus);
        }
    }

    /**
     * upgradeType 1 in the params checks the downloaded online firmware; otherwise the firmware
     * file uploaded with the request is checked.
     */
    @Override
    public OperationResponse getCloudKeyUpgradeTime(HttpServletRequest request, HttpServletResponse response, ControlType controlType,
            JSONObject jsonObject)
    {
        if (CommonUtils.isSoftwareController())
        {
            return new OperationResponse(ResErrorCode.NOT_SUPPORTED);
        }
        JSONObject params = params(jsonObject);
        // Only upgradeType 1 selects the online firmware, and it always checks model and version
        // too; a missing or different value falls through to the upload.
        if (params != null && params.optInt("upgradeType", 0) == UPGRADE_TYPE_ONLINE)
        {
            return getCloudKeyUpgradeTime(true, true);
        }
        // Without a request there are no bytes, and the overload below answers UPGRADE_FILE_EMPTY.
        byte[] firmwareBuff = request == null ? null : FileUtil.getUploadBytes(request);
        // The file name is only used in log lines.
        String fileName = params == null ? null : params.optString(ParamKeys.FILE_NAME, null);
        return getCloudKeyUpgradeTime(controlType, jsonObject, fileName, firmwareBuff);
    }

    /**
     * Stores and checks an uploaded firmware file, then waits for the upgrade as
     * getCloudKeyUpgradeTime(true, ...) does.
     */
    @Override
    public OperationResponse getCloudKeyUpgradeTime(ControlType controlType, JSONObject jsonObject, String fileName, byte[] firmwareBuff)
    {
        if (CommonUtils.isSoftwareController())
        {
            return new OperationResponse(ResErrorCode.NOT_SUPPORTED);
        }
        // The size checks come before the lock, so an empty or oversized upload, such as one of
        // 268435457 bytes, is refused without touching the state.
        if (firmwareBuff == null || firmwareBuff.length == 0)
        {
            return new OperationResponse(ResErrorCode.UPGRADE_FILE_EMPTY);
        }
        if (firmwareBuff.length > MAX_FIRMWARE_BYTES)
        {
            return new OperationResponse(ResErrorCode.UPGRADE_FILE_TOO_LARGE);
        }
        synchronized (stateLock)
        {
            if (upgradeState != UpgradeState.IDLE)
            {
                return new OperationResponse(ResErrorCode.CLOUD_KEY_UPGRADE_IN_PROGRESS);
            }
            upgradeState = UpgradeState.FIRMWARE_CHECKING;
            // Every upload is written to the same upload.bin.
            String path = firmwareHome() + File.separator + UPLOADED_FIRMWARE;
            try
            {
                // Creates the firmware folder on first use; when it cannot be made, Files.write
                // throws and the state returns to IDLE.
                new File(path).getParentFile().mkdirs();
                Files.write(new File(path).toPath(), firmwareBuff);
            }
            catch (IOException e)
            {
                LOG.warn("Failed to save uploaded cloud key firmware {}: {}", fileName, e.toString());
                upgradeState = UpgradeState.IDLE;
                return new OperationResponse(ResErrorCode.UPLOAD_FILE_FAILED);
            }
            LOG.info("Uploaded cloud key firmware {} is saved.", fileName);
            // An upload skips the md5, model and version tests of a download and is only tested
            // with "sysupgrade -T"; once it passes, it always waits for the upgrade.
            return finishCheck(path, verifyImage(path), true);
        }
    }

    /**
     * Upgrades to the firmware that passed the last upgrade-time check. isAutoDownload marks an
     * upgrade that follows a download and a check without waiting state (the check left the state
     * IDLE); otherwise the checked firmware must be WAITING_UPGRADING.
     */
    @Override
    public OperationResponse cloudKeyUpgrade(boolean isAutoDownload)
    {
        if (CommonUtils.isSoftwareController())
        {
            return new OperationResponse(ResErrorCode.NOT_SUPPORTED);
        }
        final String path;
        synchronized (stateLock)
        {
            // An auto upgrade expects the IDLE left by a check without waiting; a manual one
            // expects WAITING_UPGRADING.
            UpgradeState expected = isAutoDownload ? UpgradeState.IDLE : UpgradeState.WAITING_UPGRADING;
            if (upgradeState == UpgradeState.UPGRADING)
            {
                return new OperationResponse(ResErrorCode.CLOUD_KEY_UPGRADE_IN_PROGRESS);
            }
            // checkedFirmwarePath shows that a check passed. Each new download clears it and an
            // upgrade takes it, so one passed check allows only one upgrade.
            if (upgradeState != expected || checkedFirmwarePath == null)
            {
                LOG.warn("No checked cloud key firmware to upgrade, upgrade status is {}.", upgradeState);
                return new OperationResponse(ResErrorCode.UPGRADE_FAILED);
            }
            path = checkedFirmwarePath;
            checkedFirmwarePath = null;
            // Set before the lock is released, so a power action or a second upgrade arriving now
            // is refused.
            upgradeState = UpgradeState.UPGRADING;
            // wakes UpgradeMaintenanceTask, which then finds the upgrade started
            stateLock.notifyAll();
        }
        LOG.info("Start to upgrade cloud key with {}.", path);
        // sysupgrade runs off the request thread, so this call returns at once.
        executor.submit(new Runnable()
        {
            @Override
            public void run()
            {
                // sysupgrade flashes and reboots; it only returns when the upgrade failed
                if (runCommand("sysupgrade", path) == null)
                {
                    LOG.error("Failed to upgrade cloud key with {}.", path);
                    synchronized (stateLock)
                    {
                        // A failed sysupgrade returns the state to IDLE; the checked path is
                        // already cleared, so a new check must pass before the next try.
                        upgradeState = UpgradeState.IDLE;
                    }
                }
            }
        });
        // SUCCESS only means the upgrade was started.
        return new OperationResponse(ResErrorCode.SUCCESS);
    }

    @Override
    public OperationResponse cloudKeyUpgrade(ControlType controlType, JSONObject jsonObject)
    {
        // A request only upgrades a firmware that waits in WAITING_UPGRADING.
        return cloudKeyUpgrade(false);
    }

    // ================================================================
    // storage and LED
    // ================================================================

    /**
     * Mount points of removable storage (USB disks and SD cards under /media or /mnt).
     */
    @Override
    public List<String> getAvailablePaths()
    {
        List<String> paths = new ArrayList<>();
        if (CommonUtils.isSoftwareController())
        {
            return paths;
        }
        try
        {
            // Lines look like "/dev/sda1 /media/usb vfat rw 0 0"; only the first two fields are
            // used.
            for (String line : Files.readAllLines(new File(MOUNTS_FILE).toPath(), StandardCharsets.UTF_8))
            {
                String[] fields = line.split(" ");
                if (fields.length < 2)
                {
                    continue;
                }
                // The kernel writes a space in a mount point as \040; other escapes stay as
                // written.
                String mountPoint = fields[1].replace("\\040", " ");
                // Both a disk or SD card device and a mount under /media/ or /mnt/ are required,
                // so "/" and tmpfs mounts do not qualify.
                if ((fields[0].startsWith("/dev/sd") || fields[0].startsWith("/dev/mmcblk"))
                        && (mountPoint.startsWith("/media/") || mountPoint.startsWith("/mnt/")))
                {
                    paths.add(mountPoint);
                }
            }
        }
        catch (IOException e)
        {
            // readAllLines fails before any line is used, so a read failure returns an empty list.
            LOG.warn("Failed to read {}: {}", MOUNTS_FILE, e.toString());
        }
        return paths;
    }

    @Override
    public OperationResponse createDirectory(String dir)
    {
        if (StringUtils.isBlank(dir))
        {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        File folder = new File(dir);
        // An existing folder succeeds unchanged and mkdirs also creates missing parents; a plain
        // file at dir fails both tests.
        if (folder.isDirectory() || folder.mkdirs())
        {
            return new OperationResponse(ResErrorCode.SUCCESS);
        }
        LOG.warn("Failed to create directory {}.", dir);
        return new OperationResponse(ResErrorCode.GENERAL_ERROR);
    }

    /**
     * Folder of the auto backup files for a saving path: the path itself on a software controller,
     * its AUTO_BACKUP_FOLDER on a cloud key; null for a blank path.
     */
    @Override
    public String getAutoBackupFileSavingPath(String fileName)
    {
        if (StringUtils.isBlank(fileName))
        {
            return null;
        }
        if (CommonUtils.isSoftwareController())
        {
            return fileName;
        }
        // For example "/media/usb" gives "/media/usb/autobackup"; this method does not create the
        // folder.
        return fileName + File.separator + AUTO_BACKUP_FOLDER;
    }

    @Override
    public void cloudLedOn()
    {
        File led = cloudLed();
        if (led != null)
        {
            // Full brightness is the LED's max_brightness, or "1" when that file cannot be read.
            String max = readFirstLine(new File(led, "max_brightness"));
            // The trigger is cleared first, so a running timer trigger no longer drives the
            // brightness written next.
            writeLed(led, "trigger", "none");
            writeLed(led, "brightness", StringUtils.isBlank(max) ? "1" : max);
        }
    }

    @Override
    public void cloudLedOff()
    {
        File led = cloudLed();
        if (led != null)
        {
            writeLed(led, "trigger", "none");
            writeLed(led, "brightness", "0");
        }
    }

    @Override
    public void cloudLedBlink(long period)
    {
        File led = cloudLed();
        if (led != null)
        {
            // The period is split evenly: 1000 gives 500 on and 500 off. Periods under 4, zero and
            // negative ones give 1 each.
            String half = String.valueOf(Math.max(1L, period / 2));
            // Setting the "timer" trigger makes the kernel create the delay_on and delay_off files
            // that the next two writes set.
            writeLed(led, "trigger", "timer");
            writeLed(led, "delay_on", half);
            writeLed(led, "delay_off", half);
        }
    }

    // ================================================================
    // helpers
    // ================================================================

    private static JSONObject params(JSONObject request)
    {
        // optJSONObject gives null when "params" is missing or not an object; callers treat that
        // as INVALID_PARAMETER or, for an upgrade-time request, as an upload.
        return request == null ? null : request.optJSONObject(ParamKeys.PARAMS);
    }

    private static String uciOption(String settingName)
    {
        // Only deviceName has a different uci name; every other key is used as its own option
        // name.
        return ParamKeys.DEVICE_NAME.equals(settingName) ? DEVICE_NAME_OPTION : settingName;
    }

    /**
     * The options of a uci section as "uci show" prints them, unquoted.
     */
    private static Map<String, String> readSection(String section)
    {
        Map<String, String> options = new HashMap<>();
        // With -q a missing section only fails the exit code, which runCommand turns into null and
        // this method into an empty map.
        String shown = runCommand("uci", "-q", "show", section);
        if (shown == null)
        {
            return options;
        }
        for (String line : shown.split("\n"))
        {
            int eq = line.indexOf('=');
            // Lines read "section.option=value"; the section's own "system.settings=type" line has
            // no dot after the section name and is skipped.
            if (!line.startsWith(section + ".") || eq < 0)
            {
                continue;
            }
            // uci wraps values in single quotes and writes an embedded quote as '\'', so
            // "'a'\''b'" becomes a'b.
            String value = line.substring(eq + 1).trim();
            if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'"))
            {
                value = value.substring(1, value.length() - 1).replace("'\\''", "'");
            }
            // The option name is the text between "section." and the first '='.
            options.put(line.substring(section.length() + 1, eq), value);
        }
        return options;
    }

    private static CloudKeyEntry readConfig(String section)
    {
        // Each missing option stays null in the entry; only resetButton gets a default, true.
        Map<String, String> options = readSection(section);
        CloudKeyEntry entry = new CloudKeyEntry();
        entry.setDeviceName(options.get(DEVICE_NAME_OPTION));
        entry.setTimezone(timezoneIndex(options.get(ParamKeys.TIMEZONE)));
        entry.setNtpServerI(options.get(ParamKeys.NTP_SERVER_I));
        entry.setNtpServerII(options.get(ParamKeys.NTP_SERVER_II));
        entry.setResetButton(toBoolean(options.get(ParamKeys.RESET_BUTTON), true));
        entry.setIp(options.get(ParamKeys.IP));
        entry.setMask(options.get(ParamKeys.MASK));
        entry.setGateway(options.get(ParamKeys.GATEWAY));
        entry.setPrimaryDns(options.get(ParamKeys.PRIMARY_DNS));
        entry.setSecondaryDns(options.get(ParamKeys.SECONDARY_DNS));
        entry.setFallbackIp(options.get(ParamKeys.FALLBACK_IP));
        entry.setFallbackMask(options.get(ParamKeys.FALLBACK_MASK));
        return entry;
    }

    private OperationResponse applySettings(Map<String, String> settings)
    {
        // Stops at the first failing setting and returns its response; an empty map succeeds
        // without running any command.
        for (Map.Entry<String, String> setting : settings.entrySet())
        {
            OperationResponse res = setCloudKeySetting(setting.getKey(), setting.getValue());
            if (!res.success())
            {
                return res;
            }
        }
        return new OperationResponse(ResErrorCode.SUCCESS);
    }

    /**
     * Index of a time zone name, null when it is unset or unknown.
     */
    private static Integer timezoneIndex(String name)
    {
        if (StringUtils.isBlank(name))
        {
            return null;
        }
        Integer index = TimezoneUtils.getTimezoneIndex(name);
        // A negative index from TimezoneUtils means the name is unknown, answered as null.
        return index < 0 ? null : index;
    }

    /**
     * unset answers a blank or missing value. Only "1", "true" or "on" (case ignored) read as
     * true, so "0" and "yes" are false.
     */
    private static Boolean toBoolean(String value, boolean unset)
    {
        if (StringUtils.isBlank(value))
        {
            return unset;
        }
        return "1".equals(value) || "true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value);
    }

    /**
     * Each array is one command; the commands run in sequence on an executor thread.
     */
    private OperationResponse runPowerAction(final String[]... commands)
    {
        if (CommonUtils.isSoftwareController())
        {
            return new OperationResponse(ResErrorCode.NOT_SUPPORTED);
        }
        synchronized (stateLock)
        {
            // Only UPGRADING blocks a power action; a reboot during DOWNLOADING or
            // WAITING_UPGRADING is accepted.
            if (upgradeState == UpgradeState.UPGRADING)
            {
                return new OperationResponse(ResErrorCode.CLOUD_KEY_UPGRADE_IN_PROGRESS);
            }
        }
        executor.submit(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The delay lets this request's SUCCESS response go out before the system goes
                    // down.
                    Thread.sleep(ACTION_DELAY_MS);
                }
                catch (InterruptedException e)
                {
                    // An interrupt during the wait cancels the action and restores the interrupt
                    // flag.
                    Thread.currentThread().interrupt();
                    return;
                }
                for (String[] command : commands)
                {
                    if (runCommand(command) == null)
                    {
                        LOG.error("Failed to run {}.", Arrays.toString(command));
                        return;
                    }
                }
            }
        });
        return new OperationResponse(ResErrorCode.SUCCESS);
    }

    /**
     * Runs a command without a shell and returns its output, or null when it cannot run, times out
     * or exits with an error.
     */
    private static String runCommand(String... command)
    {
        Process process = null;
        try
        {
            // No shell is involved: each array element is one argument. stderr is merged into
            // stdout, so error text appears in the output and one pipe is enough to drain.
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // Deadline shared by waitFor and the final join, so the whole call stays close to
            // COMMAND_TIMEOUT_S.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(COMMAND_TIMEOUT_S);
            String output;
            try (InputStream in = process.getInputStream())
            {
                final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                // The output is drained on its own thread, since a process that fills an unread
                // pipe would block and never exit.
                Thread reader = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        byte[] chunk = new byte[4096];
                        int read;
                        try
                        {
                            while ((read = in.read(chunk)) >= 0)
                            {
                                buffer.write(chunk, 0, read);
                            }
                        }
                        catch (IOException e)
                        {
                            LOG.debug("Stopped reading output of {}: {}", command[0], e.toString());
                        }
                    }
                });
                // A daemon thread, so a reader stuck on a stream that never closes does not keep
                // the JVM alive.
                reader.setDaemon(true);
                reader.start();
                // On a timeout the finally block kills the process, which ends the reader's
                // stream.
                if (!process.waitFor(COMMAND_TIMEOUT_S, TimeUnit.SECONDS))
                {
                    LOG.warn("Command {} timed out.", command[0]);
                    return null;
                }
                // Waits for the reader to reach end of stream, at least 1 ms even past the
                // deadline, so output written just before exit is collected.
                reader.join(Math.max(1L, TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())));
                // Decoded as UTF-8 once the reader has finished or its wait ran out.
                output = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            }
            // Any non-zero exit returns null, so callers treat null as failure and never see the
            // output of a failing command.
            if (process.exitValue() != 0)
            {
                LOG.debug("Command {} exited with {}: {}", command[0], process.exitValue(), output.trim());
                return null;
            }
            // Trimmed, so callers such as readSection get no trailing newline.
            return output.trim();
        }
        catch (IOException e)
        {
            LOG.debug("Failed to run {}: {}", command[0], e.toString());
            return null;
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            return null;
        }
        finally
        {
            // Only a process still running after a timeout, an interrupt or an error is killed.
            if (process != null && process.isAlive())
            {
                process.destroyForcibly();
            }
        }
    }

    /**
     * One value of a system info JSON file, null when missing.
     */
    private static String sysInfo(String file, String key)
    {
        String content = JsonUtils.readFile(new File(file));
        if (StringUtils.isBlank(content))
        {
            return null;
        }
        try
        {
            // A missing key gives null; text that is not a JSON object throws and is answered with
            // null below.
            return JSONObject.fromObject(content).optString(key, null);
        }
        catch (RuntimeException e)
        {
            LOG.debug("Invalid system info file {}.", file);
            return null;
        }
    }

    private static String currentFirmwareVersion()
    {
        return sysInfo(FIRMWARE_INFO_FILE, HardwareDeviceInfo.FIRMWARE_VERSION_KEY);
    }

    private static String lanAddress()
    {
        try
        {
            // getByName gives null when there is no br-lan interface, which ends in a null
            // address.
            NetworkInterface lan = NetworkInterface.getByName(LAN_IFACE_NAME);
            if (lan != null)
            {
                for (InterfaceAddress ia : lan.getInterfaceAddresses())
                {
                    InetAddress address = ia.getAddress();
                    // IPv6 and 169.254.x.x link-local addresses are skipped; the first remaining
                    // address is returned.
                    if (address instanceof Inet4Address && !address.isLoopbackAddress() && !address.isLinkLocalAddress())
                    {
                        return address.getHostAddress();
                    }
                }
            }
        }
        catch (IOException e)
        {
            LOG.debug(e.toString(), e);
        }
        return null;
    }

    private static long uptimeSeconds()
    {
        String line = readFirstLine(new File(UPTIME_FILE));
        if (StringUtils.isBlank(line))
        {
            return 0L;
        }
        try
        {
            // For a line such as "3600.52 7000.10" the first number truncates to 3600.
            return (long) Double.parseDouble(line.split(" ")[0]);
        }
        catch (NumberFormatException e)
        {
            return 0L;
        }
    }

    private static String readFirstLine(File file)
    {
        try
        {
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            // Trimmed first line; null for an empty or unreadable file.
            return lines.isEmpty() ? null : lines.get(0).trim();
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * The LED whose name has "cloud" in it, null on a software controller or when there is none.
     */
    private static File cloudLed()
    {
        if (CommonUtils.isSoftwareController())
        {
            return null;
        }
        // listFiles gives null when LED_HOME is missing, which ends in no LED.
        File[] leds = new File(LED_HOME).listFiles();
        if (leds != null)
        {
            for (File led : leds)
            {
                // The match ignores case, and the first match in listing order wins.
                if (led.getName().toLowerCase().contains("cloud"))
                {
                    return led;
                }
            }
        }
        LOG.debug("No cloud LED found under {}.", LED_HOME);
        return null;
    }

    private static void writeLed(File led, String attribute, String value)
    {
        try
        {
            // A failed write is logged and the caller's other writes still go ahead.
            Files.write(new File(led, attribute).toPath(), value.getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            LOG.warn("Failed to write {} of LED {}: {}", attribute, led.getName(), e.toString());
        }
    }

    /**
     * The cloud key firmware record of the model firmware store: the one of this cloud key's model
     * when there are several.
     */
    private ModelFw latestFirmware()
    {
        // Every call reads the store; an empty category gives null, which callers treat as no
        // firmware.
        List<ModelFw> firmwares = modelFwService.getByCategory(ModelFw.DeviceCategory.CLOUD_KEY.getCategory());
        if (firmwares == null || firmwares.isEmpty())
        {
            return null;
        }
        String model = sysInfo(DEVICE_INFO_FILE, HardwareDeviceInfo.PRODUCT_NAME_KEY);
        for (ModelFw firmware : firmwares)
        {
            // A prefix match on the product name; without a known model or a match, the first
            // record is used.
            if (model != null && firmware.getModelModelVersion() != null && firmware.getModelModelVersion().startsWith(model))
            {
                return firmware;
            }
        }
        return firmwares.get(0);
    }

    private static boolean isNewer(ModelFw firmware)
    {
        // Newer means strictly greater by compareVersions, so an equal version gives false.
        return firmware != null && !StringUtils.isBlank(firmware.getLastFwVer())
                && compareVersions(firmware.getLastFwVer(), currentFirmwareVersion()) > 0;
    }

    /**
     * Compares the leading dotted numbers of two versions ("1.2.3 Build ..." gives 1, 2, 3); an
     * unknown second version counts as older.
     */
    private static int compareVersions(String version, String other)
    {
        int[] a = versionNumbers(version);
        int[] b = versionNumbers(other);
        // With no running version known, any version that has numbers counts as newer:
        // compareVersions("1.0", null) is 1.
        if (b.length == 0)
        {
            return a.length == 0 ? 0 : 1;
        }
        // Missing parts count as 0, so "1.2" equals "1.2.0" and "1.2.1" beats "1.2".
        for (int i = 0; i < Math.max(a.length, b.length); i++)
        {
            int x = i < a.length ? a[i] : 0;
            int y = i < b.length ? b[i] : 0;
            if (x != y)
            {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static int[] versionNumbers(String version)
    {
        if (version == null)
        {
            return new int[0];
        }
        java.util.regex.Matcher matcher = VERSION_NUMBERS.matcher(version.trim());
        // lookingAt anchors at the start: "v1.2" has no leading digits and gives an empty array.
        if (!matcher.lookingAt())
        {
            return new int[0];
        }
        String[] parts = matcher.group().split("\\.");
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++)
        {
            try
            {
                numbers[i] = Integer.parseInt(parts[i]);
            }
            catch (NumberFormatException e)
            {
                // A run of digits too long for an int, such as "99999999999", counts as the
                // largest number instead of failing.
                numbers[i] = Integer.MAX_VALUE;
            }
        }
        return numbers;
    }

    private static String firmwareHome()
    {
        // Without eap.home the folder is relative to the working directory.
        return System.getProperty("eap.home", ".") + File.separator + FIRMWARE_FOLDER;
    }

    /**
     * Local file of a downloaded firmware: the last part of its URL in the cloud key firmware
     * folder.
     */
    private static String downloadPath(String url)
    {
        // For ".../fw/ck_v1.bin?sig=1" the name is "ck_v1.bin"; with no '/' in the URL,
        // lastIndexOf gives -1 and the whole URL becomes the name.
        String name = url.substring(url.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0)
        {
            name = name.substring(0, query);
        }
        // A name starting with '.', ".." included, or equal to upload.bin is replaced, so a
        // download never targets a dot file or the uploaded firmware.
        if (name.isEmpty() || name.startsWith(".") || UPLOADED_FIRMWARE.equals(name))
        {
            name = DOWNLOADED_FIRMWARE;
        }
        return firmwareHome() + File.separator + name;
    }

    private ResErrorCode startDownload(ModelFw firmware, DownloadListener followUp)
    {
        // Checked before the lock: no record or no URL answers CLOUD_KEY_FW_DOWNLOAD_FAILED
        // without changing the state.
        if (firmware == null || StringUtils.isBlank(firmware.getFwUrl()))
        {
            LOG.info("No firmware of cloud key to download.");
            return ResErrorCode.CLOUD_KEY_FW_DOWNLOAD_FAILED;
        }
        synchronized (stateLock)
        {
            // A request while a download runs gets its own code, different from the one for the
            // other busy states.
            if (upgradeState == UpgradeState.DOWNLOADING)
            {
                return ResErrorCode.CONTROLLER_FIRMWARE_IS_DOWNLOADING;
            }
            if (upgradeState != UpgradeState.IDLE)
            {
                return ResErrorCode.CLOUD_KEY_UPGRADE_IN_PROGRESS;
            }
            String path = downloadPath(firmware.getFwUrl());
            // a fresh download; the downloader would otherwise resume from the old file
            FirmwareFileHelper.deleteFile(path);
            upgradeState = UpgradeState.DOWNLOADING;
            // SUCCESS marks the download as running, so getCKFwDownloadProgress shows progress
            // again.
            downloadResult = ResErrorCode.SUCCESS;
            // Cleared, so a later check computes the md5 from the file unless the new value is set
            // when the download ends.
            firmwareMd5 = null;
            downloadedFirmware = firmware;
            // A firmware checked before this download can no longer be upgraded.
            checkedFirmwarePath = null;
            LOG.info("Start to download cloud key firmware {}.", firmware.getLastFwVer());
            // The follow-up listener travels inside FirmwareDownloadCallback with the record; the
            // Future is kept for cancellation.
            downloadFuture = executor.submit(new FirmwareDownloader(firmware.getFwUrl(), path, downloadProgress,
                    new FirmwareDownloadCallback(this, firmware, followUp)));
        }
        return ResErrorCode.SUCCESS;
    }

    /**
     * A downloaded firmware must exist, match the md5 of its record and pass the image check.
     */
    private ResErrorCode checkDownloadedFirmware(String path, boolean isCheckExtendFw)
    {
        File file = new File(path);
        // A missing or zero-length file fails before any md5 work.
        if (!file.isFile() || file.length() == 0)
        {
            return ResErrorCode.UPGRADE_FILE_EMPTY;
        }
        ModelFw firmware = downloadedFirmware;
        String expectedMd5 = firmware == null ? null : firmware.getFwMD5();
        // When the record has no md5, the md5 test is skipped and only the remaining tests apply.
        if (!StringUtils.isBlank(expectedMd5))
        {
            // firmwareMd5, when set, saves reading the file again. The expected value is trimmed
            // and compared ignoring case, and a null md5 from a read failure counts as a mismatch.
            String md5 = firmwareMd5 != null ? firmwareMd5 : md5Of(file);
            if (!expectedMd5.trim().equalsIgnoreCase(md5))
            {
                LOG.warn("md5 {} of cloud key firmware does not match {}.", md5, expectedMd5);
                return ResErrorCode.UPGRADE_MD5_FAIL;
            }
        }
        if (isCheckExtendFw && firmware != null)
        {
            String model = sysInfo(DEVICE_INFO_FILE, HardwareDeviceInfo.PRODUCT_NAME_KEY);
            // An unknown model skips the model test; a record whose model does not start with this
            // product name answers UPGRADE_INCOMPATIBLE.
            if (model != null && firmware.getModelModelVersion() != null && !firmware.getModelModelVersion().startsWith(model))
            {
                return ResErrorCode.UPGRADE_INCOMPATIBLE;
            }
            // A version equal to the running one is refused as well, so this path does not
            // reinstall the same firmware.
            if (!isNewer(firmware))
            {
                return ResErrorCode.UPGRADE_INCOMPATIBLE;
            }
        }
        // All record tests passed; the image itself is tested last.
        return verifyImage(path);
    }

    /**
     * Lets the system's upgrade tool test the image without flashing it.
     */
    private static ResErrorCode verifyImage(String path)
    {
        // -T only tests the image. A non-zero exit, a timeout or a missing tool all answer
        // UPGRADE_ILLEGAL.
        if (runCommand("sysupgrade", "-T", path) == null)
        {
            LOG.warn("Cloud key firmware {} is illegal.", path);
            return ResErrorCode.UPGRADE_ILLEGAL;
        }
        return ResErrorCode.SUCCESS;
    }

    private static String md5Of(File file)
    {
        try (InputStream in = new FileInputStream(file))
        {
            // MD5 is an algorithm every Java platform must provide, so getInstance is expected to
            // succeed.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] chunk = new byte[8192];
            int read;
            while ((read = in.read(chunk)) >= 0)
            {
                digest.update(chunk, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest())
            {
                // Two lowercase hex digits per byte give 32 characters, which the caller compares
                // ignoring case.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        }
        catch (Exception e)
        {
            LOG.warn("Failed to compute md5 of {}: {}", file, e.toString());
            return null;
        }
    }

    /**
     * Ends a firmware check (called under stateLock in FIRMWARE_CHECKING): a failed check goes back
     * to IDLE; a passed one keeps the file for the upgrade and, with waiting, enters
     * WAITING_UPGRADING and starts the maintenance task.
     */
    private OperationResponse finishCheck(String path, ResErrorCode check, boolean waiting)
    {
        if (check != ResErrorCode.SUCCESS)
        {
            // A failed check leaves the state IDLE and answers with the check's error.
            upgradeState = UpgradeState.IDLE;
            return new OperationResponse(check);
        }
        // Kept for cloudKeyUpgrade, which takes it and clears it.
        checkedFirmwarePath = path;
        if (waiting)
        {
            upgradeState = UpgradeState.WAITING_UPGRADING;
            // One task is started for each passed waiting check; it waits on stateLock, which
            // cloudKeyUpgrade notifies.
            executor.submit(new UpgradeMaintenanceTask(this));
        }
        else
        {
            // Without waiting, the file is kept and the state is IDLE, which is what
            // cloudKeyUpgrade(true) expects.
            upgradeState = UpgradeState.IDLE;
        }
        JSONObject result = new JSONObject();
        // Both times are the fixed estimates, the same for every firmware.
        result.put(ParamKeys.UPGRADE_TIME, UPGRADE_TIME_S);
        result.put(ParamKeys.REBOOT_TIME, REBOOT_TIME_S);
        return new OperationResponse(ResErrorCode.SUCCESS, result);
    }
}
