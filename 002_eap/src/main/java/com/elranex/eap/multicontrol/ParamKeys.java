/*
 * Gathers, as public string constants, the key names of parameter fields, in blank-line-separated
 * groups by topic; the class has no behavior. Several constants hold identical text, such as the
 * four NAME variants and the five ID variants, so any of them matches the same key. Keys that
 * differ only in letter case, like USER_NAME and USERNAME or TIME_STAMP and TIMESTAMP, are
 * distinct because string comparison is case-sensitive.
 */
package com.elranex.eap.multicontrol;

public class ParamKeys {

    /**
     * The first group: the operation name and its arguments, then session, site, user, email,
     * role, token, controller kind, password and site-selection keys.
     */
    public static final String METHOD = "method";
    public static final String PARAMS = "params";
    public static final String CLOUD_USER_SESSION_ID = "cloudUserSessionId";
    public static final String SITE_NAME = "siteName";
    /**
     * Holds "name"; NAME_2, NAME_3 and NAME_4 further down hold the same text and can be used in
     * its place.
     */
    public static final String NAME = "name";
    /**
     * Camel-cased "userName", which USER_NAME_2 repeats; it differs from USERNAME ("username")
     * further down, so a value stored under one is not found under the other.
     */
    public static final String USER_NAME = "userName";
    public static final String OLD_USER_NAME = "oldUserName";
    public static final String NEW_USER_NAME = "newUserName";
    public static final String EMAIL = "email";
    public static final String ROLE_ID = "roleId";
    public static final String ROLE_NAME = "roleName";
    public static final String TOKEN = "token";
    public static final String IS_SOFT_CONTROLLER = "isSoftController";
    /**
     * PASSWORD_2 further down holds the same "password" text.
     */
    public static final String PASSWORD = "password";
    public static final String OLD_PASSWORD = "oldPassword";
    public static final String NEW_PASSWORD = "newPassword";
    public static final String SELECT_SITE_LIST = "selectSiteList";
    public static final String SESSION_REMOVED = "sessionRemoved";

    /**
     * Keys for an SSID's name, password, list and index.
     */
    public static final String SSID_NAME = "ssidName";
    public static final String SSID_PASSWORD = "ssidPassword";
    public static final String SSID_LIST = "ssidList";
    public static final String SSID_INDEX = "ssidIndex";

    /**
     * Selection type, lists of APs, sites and maps, band, time, calendar, mode and region.
     */
    public static final String SELECT_TYPE = "selectType";
    public static final String AP_LIST = "apList";
    public static final String SITE_LIST = "siteList";
    public static final String MAP_LIST = "mapList";
    public static final String BAND = "band";
    /**
     * "timeStamp" with a capital S, distinct from TIMESTAMP ("timestamp") near the end.
     */
    public static final String TIME_STAMP = "timeStamp";
    public static final String CALENDAR = "calendar";
    public static final String MODE = "mode";
    public static final String REGION = "region";

    /**
     * Client identity and per-client upload and download rate limits, plus log, alert and
     * verification-code keys.
     */
    public static final String CLIENT_MAC = "clientMac";
    public static final String CLIENT_ID = "clientId";
    public static final String DOWNLOAD_RATE_LIMIT = "downloadRateLimit";
    public static final String UPLOAD_RATE_LIMIT = "uploadRateLimit";
    public static final String LOG_ID = "logId";
    public static final String ALERT_ID = "alertId";
    public static final String VERIFY_CODE = "verifyCode";

    /**
     * Controller-wide settings: name, hostname, history retention, LED, SSH port and switch,
     * management VLAN and the configured flag.
     */
    public static final String CONTROLLER_NAME = "controllerName";
    public static final String HOSTNAME = "hostname";
    public static final String HISTORY_RETENTION = "historyRetention";
    public static final String LED_ON = "ledOn";
    public static final String SSH_SERVER_PORT = "sshServerPort";
    public static final String SSH_ENABLE = "sshEnable";
    public static final String MANAGEMENT_VLAN_ENABLE = "managementVlanEnable";
    public static final String MANAGEMENT_VLAN_ID = "managementVlanId";
    public static final String CONFIGURED = "configured";

    /**
     * WLAN and AP identity keys; NAME_2, USER_NAME_2 and PASSWORD_2 here repeat the text of NAME,
     * USER_NAME and PASSWORD.
     */
    public static final String WLAN_ID = "wlanId";
    public static final String TYPE = "type";
    public static final String DATA = "data";
    /**
     * Holds "id"; ID_2 to ID_5 later in the class hold the same text.
     */
    public static final String ID = "id";
    public static final String NAME_2 = "name";
    public static final String AP_ID = "apId";
    public static final String AP_NAME = "apName";
    public static final String AP_MAC = "apMac";
    public static final String USER_NAME_2 = "userName";
    public static final String PASSWORD_2 = "password";
    public static final String RUNNING = "running";
    public static final String ALLOW = "allow";
    public static final String STATUS = "status";

    /**
     * Radio, rogue status and the ids of groups, policies, profiles, time ranges, filters and
     * portals, plus key type and login.
     */
    public static final String RADIO_ID = "radioId";
    public static final String ROGUE_STATUS = "rogueStatus";
    public static final String GROUP_ID = "groupId";
    public static final String POLICY_ID = "policyId";
    public static final String NAME_3 = "name";
    public static final String ID_2 = "id";
    public static final String PROFILE_ID = "profileId";
    public static final String TIME_ID = "timeId";
    public static final String FILTER_ID = "filterId";
    public static final String PORTAL_ID = "portalId";
    public static final String KEY_TYPE = "keyType";
    public static final String LOGIN = "login";

    /**
     * Map keys: id, name, ppm and dimension.
     */
    public static final String MAP_ID = "mapId";
    public static final String NAME_4 = "name";
    public static final String PPM = "ppm";
    public static final String DIMENSION = "dimension";

    /**
     * Site and operator selection, guests, vouchers, user names, model, file upload and import
     * settings.
     */
    public static final String SELECTED_SITES = "selectedSites";
    public static final String OPER_NAME = "operName";
    public static final String OPER_NAMES = "operNames";
    public static final String SELECTED_SITE = "selectedSite";
    public static final String GUEST_ID = "guestId";
    public static final String SELECTED_VOUCHERS = "selectedVouchers";
    public static final String ID_3 = "id";
    public static final String USER_NAMES = "userNames";
    public static final String EAP_MODEL = "eapModel";
    /**
     * Same text as DATA.
     */
    public static final String DATA_2 = "data";
    public static final String FILE = "file";
    public static final String FILE_ID = "fileId";
    public static final String TIMES = "times";
    public static final String VOUCHER_CODE = "voucherCode";
    public static final String ID_4 = "id";
    public static final String ID_5 = "id";
    public static final String SECRET = "secret";
    /**
     * Same text as TYPE.
     */
    public static final String TYPE_2 = "type";
    public static final String IMPORT_MODE = "importMode";
    public static final String FILE_ID_ARRAY = "fileIdArray";
    public static final String LAN_PORT_SETTINGS = "lanPortSettings";
    public static final String SUPPORT_80 = "support80";

    /**
     * Enable switch, device and account ids, roaming options, owner, cloud user name, binding,
     * mesh, failover and gateway settings.
     */
    public static final String ENABLE = "enable";
    public static final String DEVICE_ID = "deviceId";
    public static final String ACCOUNT_ID = "accountId";
    public static final String USER_ACCOUNT_ID = "userAccountId";
    public static final String FAST_ROAMING = "fastRoaming";
    public static final String DUAL_BAND_11K_REPORT = "dualBand11kReport";
    public static final String FORCE_DISASSOCIATION = "forceDisassociation";
    public static final String OWNER = "owner";
    public static final String CLOUD_USER_NAME = "cloudUserName";
    public static final String BINDING = "binding";
    public static final String MESH_ENABLE = "meshEnable";
    public static final String AUTO_FAILOVER_ENABLE = "autoFailoverEnable";
    public static final String DEF_GATEWAY_ENABLE = "defGatewayEnable";
    public static final String GATEWAY = "gateway";

    /**
     * Per-device information and network settings: MAC, name, time zone, two NTP servers, reset
     * button, IP, mask, DNS, fallback addressing, system time, uptime, model, firmware and reboot,
     * reset and upgrade times.
     */
    public static final String MAC = "mac";
    public static final String DEVICE_NAME = "deviceName";
    public static final String TIMEZONE = "timezone";
    public static final String NTP_SERVER_I = "ntpServerI";
    public static final String NTP_SERVER_II = "ntpServerII";
    public static final String RESET_BUTTON = "resetButton";
    public static final String IP = "ip";
    public static final String MASK = "mask";
    public static final String PRIMARY_DNS = "primaryDns";
    public static final String SECONDARY_DNS = "secondaryDns";
    public static final String FALLBACK_IP = "fallbackIp";
    public static final String FALLBACK_MASK = "fallbackMask";
    public static final String SYSTEM_TIME = "systemTime";
    public static final String UPTIME = "uptime";
    public static final String MODEL = "model";
    public static final String FIRMWARE = "firmware";
    public static final String REBOOT_TIME = "rebootTime";
    public static final String FIRMWARE_DEGRADE = "firmwareDegrade";
    public static final String RESET_TIME = "resetTime";
    public static final String UPGRADE_TIME = "upgradeTime";
    public static final String FILE_NAME = "fileName";

    /**
     * Saving path and retention keys.
     */
    public static final String SAVING_PATH = "savingPath";
    public static final String RETENTION = "retention";

    /**
     * Reset, time, last-seen and daytime keys, plus the child MAC and new parent MAC keys.
     */
    public static final String RESET = "reset";
    public static final String TIME = "time";
    public static final String LAST_SEEN = "lastSeen";
    public static final String DAYTIME = "daytime";
    public static final String CHILD_MAC = "childMac";
    /**
     * All lower case, unlike USER_NAME ("userName").
     */
    public static final String USERNAME = "username";
    public static final String NEW_PARENT_MAC = "newParentMac";

    public static final String MODULES = "modules";

    public static final String END = "end";

    /**
     * Per-band radio and load-balance keys, the maximum number of WLAN groups and the WLAN group
     * id for each band.
     */
    public static final String RADIO = "radio";
    public static final String RADIO_5G = "radio5g";
    public static final String LOAD_BALANCE_2_4G = "loadBalance2_4g";
    public static final String LOAD_BALANCE_5G = "loadBalance5g";
    public static final String MAX_WLAN_GROUPS = "maxWlanGroups";
    public static final String WLAN_GROUP_ID_2G = "wlanGroupId2G";
    public static final String WLAN_GROUP_ID_5G = "wlanGroupId5G";

    /**
     * Online status, component list, role info, device misc, locating flag, timestamp and LED
     * status.
     */
    public static final String IS_ONLINE = "isOnline";
    public static final String COMPONENT_LIST = "componentList";
    public static final String ROLE_INFO = "roleInfo";
    public static final String DEVICE_MISC = "deviceMisc";
    public static final String IS_LOCATING = "isLocating";
    /**
     * All lower case, unlike TIME_STAMP ("timeStamp").
     */
    public static final String TIMESTAMP = "timestamp";
    public static final String LED_STATUS = "ledStatus";



}
