/*
 * Defines string constants used as configuration item names. Each value is a compile-time
 * constant, so code that uses it holds its own copy of the text, and changing a value requires
 * recompiling those callers.
 */
package com.elranex.eap.constants;

/**
 * 这里是各种配置项的名字
 * */
public class SettingKeys {
    /**
     * Most values repeat the field name exactly; for example, lanSetting holds "lanSetting".
     */
    public static final String lanSetting = "lanSetting";

    public static final String lanSettingIpChange = "lanSettingIpChange";

    /**
     * bindVlan and bindVlans differ only by a trailing s, so they name two separate keys.
     */
    public static final String bindVlan = "bindVlan";

    public static final String bindVlans = "bindVlans";

    public static final String lanPortSettings = "lanPortSettings";

    /**
     * Band-specific keys keep an underscore that the field name drops: wirelessBasic2G holds
     * "wirelessBasic_2G", so a key built from the field name would not match.
     */
    public static final String wirelessBasic2G = "wirelessBasic_2G";

    public static final String wirelessBasic5G = "wirelessBasic_5G";

    public static final String wirelessAdv2G = "wirelessAdv_2G";

    public static final String wirelessAdv5G = "wirelessAdv_5G";

    public static final String loadBalance2G = "loadBalance_2G";

    public static final String loadBalance5G = "loadBalance_5G";

    public static final String bandSteering = "bandSteering";

    public static final String accessControlRules = "accessControlRules";

    public static final String ssid2G = "ssid_2G";

    public static final String ssid5G = "ssid_5G";

    public static final String portalConfigList = "portalConfigList";

    public static final String portalFreePolicyConfig = "portalFreePolicyConfig";

    public static final String macFilterGlobal = "macFilterGlobal";

    public static final String macFilterList = "macFilterList";

    public static final String macFilterAssoc = "macFilterAssoc";

    public static final String schedulerGlobal = "schedulerGlobal";

    public static final String schedulerList = "schedulerList";

    /**
     * schedulerAssoc is a prefix of schedulerAssocAp, so any prefix match on these keys would
     * catch both.
     */
    public static final String schedulerAssoc = "schedulerAssoc";

    public static final String schedulerAssocAp = "schedulerAssocAp";

    public static final String qosConfig2G = "qosConfig_2G";

    public static final String qosConfig5G = "qosConfig_5G";

    public static final String rogueApGlobal = "rogueApGlobal";

    public static final String rogueApSetting = "rogueApSetting";

    public static final String logSetting = "logSetting";

    public static final String led = "led";

    public static final String ssh = "ssh";

    public static final String managementVlan = "managementVlan";

    public static final String userAccount = "userAccount";

    public static final String timeSetting = "timeSetting";

    public static final String sequenceId = "sequenceId";

    public static final String region = "region";

    /**
     * Same underscore rule as the other band pairs: limits2G holds "limits_2G".
     */
    public static final String limits2G = "limits_2G";

    public static final String limits5G = "limits_5G";

    public static final String rssi2G = "rssi_2G";

    public static final String rssi5G = "rssi_5G";

    public static final String clientOperation = "clientOperation";

    public static final String trunkConfig = "trunkConfig";

    public static final String clientRateConfig = "clientRateConfig";

    public static final String mesh = "mesh";

    /**
     * All values in this class are distinct, so no two fields name the same key.
     */
    public static final String roaming = "roaming";
}
