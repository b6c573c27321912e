/*
 * Pairs each named outcome of a request with an integer code and a fixed English message, and
 * turns a code back into a named constant. Codes are 0 for success, -1 for a general failure, and
 * otherwise negative numbers grouped in blocks by the kind of operation the message describes.
 * Many constants share one code and one message, so several names stand for the same result. Each
 * constant keeps its code and message in two fields set by the constructor, and read back by
 * getters with more than one name. Two static lookups search the constants in declaration order:
 * fromErrCode keeps the first match and fromCode keeps the last, and both return GENERAL_ERROR
 * when nothing matches.
 */
package com.elranex.eap.multicontrol;

/**
 * Constants that share a code are still separate enum objects. OK, NO_ERROR and SUCCESS all return
 * 0 from getErrCode, but OK == SUCCESS is false and a switch treats them as different cases. Where
 * several names mean the same result, compare getErrCode values rather than the constants. The
 * declaration order below also decides which alias each lookup method returns.
 */
public enum ResErrorCode {
    /**
     * Only these three constants carry code 0, and every other constant here has a negative code,
     * so a code of 0 means success. fromErrCode(0) stops at OK because OK is declared first. All
     * three carry the same message, so getMsg gives the same text whichever of them a lookup
     * returns.
     */
    OK(0, "Success."),
    NO_ERROR(0, "Success."),
    SUCCESS(0, "Success."),
    /**
     * Code -1 has five names. GENERAL_ERROR is also the fallback for both lookups, so
     * fromErrCode(-1) and fromErrCode(-2022) both return GENERAL_ERROR, and the constant alone
     * cannot show whether the code was known. fromCode(-1) returns REQUEST_FAILED, the last of the
     * five, but fromCode on an unknown code still returns GENERAL_ERROR.
     */
    GENERAL_ERROR( -1, "General error."),
    FAILED( -1, "General error."),
    OPERATION_FAILED( -1, "General error."),
    UNKNOWN_ERROR( -1, "General error."),
    REQUEST_FAILED( -1, "General error."),
    /**
     * -1000 belongs to this one constant only, so fromErrCode and fromCode both return
     * INVALID_JSON_FORMAT for it.
     */
    INVALID_JSON_FORMAT(-1000, "Invalid json format."),
    /**
     * Fifteen constants share -1001, from INVALID_REQUEST_PARAMS here down to INVALID_ID.
     * fromErrCode(-1001) returns INVALID_REQUEST_PARAMS and fromCode(-1001) returns INVALID_ID.
     * Adding another -1001 constant above this line changes the first result, and adding one after
     * INVALID_ID changes the second, so new aliases should be placed with both lookups in mind.
     */
    INVALID_REQUEST_PARAMS(-1001, "Invalid request parameter."),
    INVALID_PARAMETER(-1001, "Invalid request parameter."),
    INVALID_PARAMETERS(-1001, "Invalid request parameter."),
    INVALID_PARAMS(-1001, "Invalid request parameter."),
    INVALID_PARAM(-1001, "Invalid request parameter."),
    INVALID_ARGUMENT(-1001, "Invalid request parameter."),
    PARAMETER_ERROR(-1001, "Invalid request parameter."),
    PARAM_ERROR(-1001, "Invalid request parameter."),
    PARAMS_ERROR(-1001, "Invalid request parameter."),
    ERROR_PARAMS_EXCEPTION(-1001, "Invalid request parameter."),
    PARAM_EMPTY(-1001, "Invalid request parameter."),
    INVALID_REQUEST(-1001, "Invalid request parameter."),
    REQUEST_VALIDATION_FAILED(-1001, "Invalid request parameter."),
    INVALID_ID(-1001, "Invalid request parameter."),
    /**
     * Two names share -1002. fromErrCode returns UNSUPPORTED_REQ_METHOD and fromCode returns
     * METHOD_NOT_SUPPORTED, and both carry the same message.
     */
    UNSUPPORTED_REQ_METHOD(-1002, "Unsupported request method."),
    METHOD_NOT_SUPPORTED(-1002, "Unsupported request method."),
    /**
     * Four names share -1003. The first is LOAD_CONFIG_ERROR and the last is CONFIG_NOT_FOUND, so
     * the lookups return those two for -1003.
     */
    LOAD_CONFIG_ERROR(-1003, "Load configuration failed."),
    CONFIG_LOAD_FAILED(-1003, "Load configuration failed."),
    READ_CONFIG_FAILED(-1003, "Load configuration failed."),
    CONFIG_NOT_FOUND(-1003, "Load configuration failed."),
    /**
     * -1004 has three names. The one each lookup returns depends only on order:
     * INVALID_REQUEST_TYPE first and CONTROL_TYPE_NOT_ALLOWED last.
     */
    INVALID_REQUEST_TYPE(-1004, "Invalid request type."),
    CONTROL_TYPE_NOT_SUPPORTED(-1004, "Invalid request type."),
    CONTROL_TYPE_NOT_ALLOWED(-1004, "Invalid request type."),
    /**
     * -1005 and -1006 have three names each. For -1006, fromErrCode gives NOT_SUPPORTED and
     * fromCode gives UNSUPPORTED_OPERATION.
     */
    INVALID_PERMISSION(-1005, "Not permitted operation."),
    PERMISSION_DENIED(-1005, "Not permitted operation."),
    OPERATION_NOT_ALLOWED(-1005, "Not permitted operation."),
    NOT_SUPPORTED(-1006, "Operation not supported."),
    OPERATION_NOT_SUPPORTED(-1006, "Operation not supported."),
    UNSUPPORTED_OPERATION(-1006, "Operation not supported."),
    /**
     * From -1007 to -1014 the codes rise one step at a time. Only -1008 and -1014 have a second
     * name, so fromErrCode and fromCode agree on every other code in this run.
     */
    INVALID_FUNCTION(-1007, "Invalid function."),
    MISSING_PARAM(-1008, "Missing request parameter."),
    NOT_ALL_NEEDED_PARAM(-1008, "Missing request parameter."),
    INCORRECT_PARAM_FORMAT(-1009, "Incorrect request parameter format."),
    OUT_OF_LIMIT_PARAM(-1010, "Request parameter out of limit."),
    HEADER_ERROR(-1011, "Invalid request header."),
    IO_ERROR(-1012, "I/O error."),
    FILE_NULL(-1013, "File is null."),
    SYSTEM_BUSY(-1014, "System is busy, please try again later."),
    CONTROLLER_BUSY(-1014, "System is busy, please try again later."),
    /**
     * No constant uses -1015 through -1099, so fromErrCode(-1050) falls back to GENERAL_ERROR,
     * whose getErrCode is -1, not -1050. The four names for -1100 resolve to DB_OPT_FAILED first
     * and SAVE_FAILED last.
     */
    DB_OPT_FAILED(-1100, "DB operation Failed."),
    DB_OPERATION_FAILED(-1100, "DB operation Failed."),
    DB_ERROR(-1100, "DB operation Failed."),
    SAVE_FAILED(-1100, "DB operation Failed."),
    /**
     * Four names share -1200. A caller that needs to know whether a session ended should compare
     * the code, because only one of these constants comes back from either lookup.
     */
    USER_NOT_LOGIN(-1200, "User not login or session timeout."),
    LOGIN_REQUIRED(-1200, "User not login or session timeout."),
    USER_NOT_LOGGED_IN(-1200, "User not login or session timeout."),
    USER_SESSION_EXPIRED(-1200, "User not login or session timeout."),
    /**
     * -1201 and -1300 have one constant each. Codes from -1202 to -1299 and from -1301 to -1499
     * have none and fall back to GENERAL_ERROR.
     */
    NOT_ADMINISTRATOR(-1201,"User is not administrator"),
    GET_SITE_FAILED(-1300,"Failed to get site info."),
    /**
     * The three -1500 constants do not all carry the same message: the first has different text
     * from INTERNAL_ERROR and SYSTEM_ERROR. fromErrCode(-1500) returns INTERNAL_SERVER_ERROR and
     * fromCode(-1500) returns SYSTEM_ERROR, so the message a caller shows for -1500 depends on
     * which lookup built the constant.
     */
    INTERNAL_SERVER_ERROR(-1500, "Omada server error"),
    INTERNAL_ERROR(-1500, "Controller server error"),
    SYSTEM_ERROR(-1500, "Controller server error"),
    /**
     * -1501 has a single constant. It ends the block of codes above -2000.
     */
    PLATFORM_SERVER_ERROR(-1501, "Platform server error"),

    /**
     * Codes from -2000 onward carry site, wireless-configuration, map, backup and adoption
     * results. The length range in this message is text only: nothing in this enum checks a site
     * name.
     */
    INVALID_SITE_NAME_LEN(-2000,"Site name must be 1-32 characters."),
    INVALID_SITE_NAME(-2000,"Site name must be 1-32 characters."),
    DUPLICATE_SITE_NAME(-2001,"Site name has been used."),
    SITE_NAME_EXISTS(-2001,"Site name has been used."),
    DUPLICATE_DEFAULT_SITE(-2002,"DefaultSite already exist."),
    DEFAULT_SITE_EXISTS(-2002,"DefaultSite already exist."),
    /**
     * Four names share -2003. This is a different code from SITE_NOT_EXIST at -2600, even though
     * the messages read alike, so code comparisons must not treat the two as one.
     */
    INVALID_SITE_KEY(-2003, "Site is not exist."),
    INVALID_SITE(-2003, "Site is not exist."),
    SITE_NOT_FOUND(-2003, "Site is not exist."),
    COPIED_SITE_NOT_EXIST(-2003, "Site is not exist."),
    /**
     * -2004 has three names. fromErrCode returns INVALID_DEVICE_ACCOUNT and fromCode returns
     * ACCOUNT_MISMATCH.
     */
    INVALID_DEVICE_ACCOUNT(-2004, "Old password/username is not corrected."),
    OLD_ACCOUNT_MISMATCH(-2004, "Old password/username is not corrected."),
    ACCOUNT_MISMATCH(-2004, "Old password/username is not corrected."),
    /**
     * -2005 is a separate code from -2003, although both messages say a site does not exist.
     */
    DELETE_SITE_NOT_EXIST(-2005, "Site to delete is not exist."),
    SITE_TO_DELETE_NOT_EXIST(-2005, "Site to delete is not exist."),
    /**
     * ALREADY_EXISTS has a general-sounding name, but it carries -2006 and the WLAN group message,
     * and fromCode(-2006) returns it because it is the last of the four.
     */
    DUPLICATE_WLAN_GROUP_NAME(-2006,"WLAN Group already created."),
    WLAN_GROUP_EXISTED(-2006,"WLAN Group already created."),
    WLAN_GROUP_EXISTS(-2006,"WLAN Group already created."),
    ALREADY_EXISTS(-2006,"WLAN Group already created."),
    /**
     * -2007, -2008 and -2009 each have two or three names. For -2009, fromErrCode gives
     * DEFAULT_WLAN_GROUP_CANNOT_DELETE and fromCode gives DEFAULT_WLAN_GROUP_NOT_DELETABLE.
     */
    WLAN_GROUP_NUM_EXCEEDED(-2007,"The number of WLAN groups for this band has reached the limit."),
    WLAN_GROUP_LIMIT_REACHED(-2007,"The number of WLAN groups for this band has reached the limit."),
    DEFAULT_WLAN_GROUP_CANNOT_MODIFY(-2008,"Default wlan group can't be edited."),
    DEFAULT_WLAN_GROUP_UNEDITABLE(-2008,"Default wlan group can't be edited."),
    DEFAULT_WLAN_GROUP_NOT_EDITABLE(-2008,"Default wlan group can't be edited."),
    DEFAULT_WLAN_GROUP_CANNOT_DELETE(-2009,"Default wlan group can't be deleted."),
    DEFAULT_WLAN_GROUP_UNDELETABLE(-2009,"Default wlan group can't be deleted."),
    DEFAULT_WLAN_GROUP_NOT_DELETABLE(-2009,"Default wlan group can't be deleted."),

    /// 2010~2013 for wlan ssid
    SSID_SECURITY_MODE_ERROR(-2010,"SSID security mode is illegal."),
    /**
     * The second name for -2010. fromCode(-2010) returns this constant and fromErrCode(-2010)
     * returns SSID_SECURITY_MODE_ERROR.
     */
    INVALID_SECURITY_MODE(-2010,"SSID security mode is illegal."),
    /**
     * Eight names share -2011, and some of them name a band or radio. They all carry the same code
     * and message, so once a result has been reduced to its code the band cannot be recovered:
     * fromErrCode(-2011) is SSID_NUM_EXCEEDED and fromCode(-2011) is SSID_LIMIT_RADIO_1.
     */
    SSID_NUM_EXCEEDED(-2011,"You have reached the maximum number of SSIDs."),
    SSID_LIMIT_EXCEEDED(-2011,"You have reached the maximum number of SSIDs."),
    BAND_2G_SSID_FULL(-2011,"You have reached the maximum number of SSIDs."),
    BAND_5G_SSID_FULL(-2011,"You have reached the maximum number of SSIDs."),
    DUAL_BAND_SSID_FULL(-2011,"You have reached the maximum number of SSIDs."),
    SSID_LIMIT_DUAL_BAND(-2011,"You have reached the maximum number of SSIDs."),
    SSID_LIMIT_RADIO_0(-2011,"You have reached the maximum number of SSIDs."),
    SSID_LIMIT_RADIO_1(-2011,"You have reached the maximum number of SSIDs."),
    /**
     * -2012 has six names, from DUPLICATE_SSID_NAME first to SSID_NAME_DUPLICATED last.
     */
    DUPLICATE_SSID_NAME(-2012,"SSID is already created."),
    SSID_NAME_EXIST(-2012,"SSID is already created."),
    SSID_NAME_EXISTS(-2012,"SSID is already created."),
    SSID_NAME_EXISTED(-2012,"SSID is already created."),
    SSID_ALREADY_EXISTS(-2012,"SSID is already created."),
    SSID_NAME_DUPLICATED(-2012,"SSID is already created."),
    /**
     * -2013 is not SSID_NOT_FOUND. That constant sits at -2518 with its own message, so a missing
     * SSID has two distinct codes depending on which constant the caller picked.
     */
    EDIT_SSID_NOT_EXIST(-2013,"SSID to edit doesn't exist."),
    SSID_NOT_EXIST(-2013,"SSID to edit doesn't exist."),

    /**
     * Five names share -2014. WEP_SSID_LIMIT is the one fromCode returns.
     */
    DUPLICATE_WEP(-2014, "Only one WEP security mode accepted."),
    WEP_SSID_EXIST(-2014, "Only one WEP security mode accepted."),
    WEP_SSID_EXISTS(-2014, "Only one WEP security mode accepted."),
    WEP_SSID_EXISTED(-2014, "Only one WEP security mode accepted."),
    WEP_SSID_LIMIT(-2014, "Only one WEP security mode accepted."),
    /**
     * -2015 and -2016 have two names each. Both lookups agree only when a code has a single
     * constant, which is not true of either.
     */
    UNKNOWN_OPERATION(-2015, "Unknown Operation Type."),
    INVALID_SSID_OPERATION(-2015, "Unknown Operation Type."),
    DELETE_SSID_NOT_EXIST(-2016, "SSID entry to be deleted does not exist."),
    SSID_TO_DELETE_NOT_FOUND(-2016, "SSID entry to be deleted does not exist."),

    //2017~2020 for band steering
    INVALID_CONNECTION_THRESHOLD(-2017, "Value of 'Connection Threshold' must be from 2 to 40"),
    /**
     * The numeric bounds in the -2017 to -2019 messages are message text. This enum does not
     * compare any value against them.
     */
    CONNECTION_THRESHOLD_INVALID(-2017, "Value of 'Connection Threshold' must be from 2 to 40"),
    INVALID_DIFFERENCE_THRESHOLD(-2018, "Value of 'Difference Threshold' must be from 1 to 8"),
    DIFFERENCE_THRESHOLD_INVALID(-2018, "Value of 'Difference Threshold' must be from 1 to 8"),
    /**
     * Three names share -2019. fromErrCode returns INVALID_MAX_FAILURE and fromCode returns
     * MAX_FAILURES_INVALID.
     */
    INVALID_MAX_FAILURE(-2019, "Value of 'Max Failure' must be from 0 to 100"),
    INVALID_MAX_FAILURES(-2019, "Value of 'Max Failure' must be from 0 to 100"),
    MAX_FAILURES_INVALID(-2019, "Value of 'Max Failure' must be from 0 to 100"),
    /**
     * -2020 has two names and closes the block that the comment above -2017 assigns to band
     * steering.
     */
    BAND_STEERING_NOT_EXIST(-2020, "Band Steering to edit is not exist."),
    BAND_STEERING_NOT_FOUND(-2020, "Band Steering to edit is not exist."),

    /**
     * No constant has -2022, so fromErrCode(-2022) returns GENERAL_ERROR with code -1. The
     * adoption codes go straight from -2021 to -2023.
     */
    ADOPT_AP_NOT_EXIST(-2021,"AP to be adopted doesn't exist."),
    AP_ALREADY_ADOPTING(-2023,"AP to be adopted is adopting."),
    SEND_ADOPT_COMMAND_TIMEOUT(-2024,"Send adopt command to AP timeout."),
    /**
     * Java joins the two literals at compile time into one constant string. The space ending the
     * first piece and the space starting the second leave two spaces in a row before "is" in the
     * final message.
     */
    ADOPT_NAME_OR_PASSWORD_INCORRECT(-2025,"Failed to adopt the EAP. The username or password " +
            " is incorrect."),
    /**
     * -2026 to -2032 each have one constant, one for each reason a reboot is refused, so both
     * lookups return the same constant for any of them.
     */
    REBOOT_AP_NOT_EXIST(-2026,"AP to reboot does not exist."),
    REBOOT_AP_DISCONNECTED(-2027,"AP is disconnected, can not reboot."),
    REBOOT_AP_UPGRADING(-2028,"AP is upgrading, can not reboot."),
    REBOOT_AP_REBOOTING(-2029,"AP is rebooting, can not reboot again."),
    REBOOT_AP_SYNCING_CONFIG(-2030,"AP is synchronizing configuration, can not reboot."),
    REBOOT_AP_PROVISIONING(-2031,"AP is provisioning, can not reboot."),
    SEND_REBOOT_COMMAND_TIMEOUT(-2032,"Send reboot command to AP timeout."),
    /**
     * -2033 to -2036 are single constants. -2035 refuses a forget while APs are upgrading, which
     * differs from FORGET_AP_UPGRADING at -2060 by code as well as by wording.
     */
    BATCH_ADOPT_RUNNING(-2033,"Already batch adopting."),
    BATCH_ADOPT_NO_PENDING_APS(-2034,"No pending APs need to be adopted."),
    UPGRADING_APS_CANNOT_FORGET(-2035,"Upgrading APs can not be forgot."),
    NO_AP_TO_FORGET(-2036,"No APs need to be forgot."),


    // 2037~2044 for ap
    AP_NAME_LENGTH_ERROR(-2037,"Length of ap name should be from 1 to 64"),
    /**
     * Two names share -2038. AP_NOT_EXIST is the one fromCode returns.
     */
    SET_AP_NOT_EXIST(-2038,"AP to set is not existed."),
    AP_NOT_EXIST(-2038,"AP to set is not existed."),
    /**
     * -2039 to -2044 have one constant each, and each names one address field, so the code alone
     * shows which field was rejected.
     */
    FALLBACK_IP_ILLEGAL(-2039,"Fallback Ip is illegal."),
    FALLBACK_MASK_ILLEGAL(-2040,"Fallback Mask is illegal."),
    FALLBACK_GATEWAY_ILLEGAL(-2041,"Fallback gateway is illegal."),
    IP_ADDRESS_ILLEGAL(-2042,"Ip address is illegal."),
    IP_MASK_ILLEGAL(-2043,"Ip mask is illegal."),
    DNS_ADDRESS_ILLEGAL(-2044,"DNS address is illegal."),

    // 2045~2053 for ssid
    TKIP_CANNOT_IN_11N_ONLY_MODE(-2045,"SSIDs TKIP encryption can't be in 11n only wireless mode."),
    /**
     * Each code from -2045 to -2053 has three names in the same order: a *_CANNOT_IN_* name, then
     * RADIO_MODEn_*, then RADIO_MODE_n_*. For -2049, fromErrCode returns
     * TKIP_CANNOT_IN_11AC_ONLY_MODE and fromCode returns RADIO_MODE_8_TKIP_CONFLICT.
     */
    RADIO_MODE2_TKIP_CONFLICT(-2045,"SSIDs TKIP encryption can't be in 11n only wireless mode."),
    RADIO_MODE_2_TKIP_CONFLICT(-2045,"SSIDs TKIP encryption can't be in 11n only wireless mode."),
    WEP_CANNOT_IN_11N_ONLY_MODE(-2046,"SSIDs WEP security can't be in 11n only wireless mode."),
    RADIO_MODE2_WEP_CONFLICT(-2046,"SSIDs WEP security can't be in 11n only wireless mode."),
    RADIO_MODE_2_WEP_CONFLICT(-2046,"SSIDs WEP security can't be in 11n only wireless mode."),
    QOS_WMM_DISABLE_CANNOT_IN_11N_ONLY_MODE(-2047,"QoS WMM disable can't be in 11n only wireless mode."),
    RADIO_MODE2_WMM_DISABLED(-2047,"QoS WMM disable can't be in 11n only wireless mode."),
    RADIO_MODE_2_WMM_CONFLICT(-2047,"QoS WMM disable can't be in 11n only wireless mode."),
    QOS_WMM_DISABLE_CANNOT_IN_11AC_ONLY_MODE(-2048,"QoS WMM disable can't be in 11ac only wireless mode."),
    RADIO_MODE8_WMM_DISABLED(-2048,"QoS WMM disable can't be in 11ac only wireless mode."),
    RADIO_MODE_8_WMM_CONFLICT(-2048,"QoS WMM disable can't be in 11ac only wireless mode."),
    TKIP_CANNOT_IN_11AC_ONLY_MODE(-2049,"SSIDs TKIP encryption can't be in 11ac only wireless mode."),
    RADIO_MODE8_TKIP_CONFLICT(-2049,"SSIDs TKIP encryption can't be in 11ac only wireless mode."),
    RADIO_MODE_8_TKIP_CONFLICT(-2049,"SSIDs TKIP encryption can't be in 11ac only wireless mode."),
    WEP_CANNOT_IN_11AC_ONLY_MODE(-2050,"SSIDs WEP security can't be in 11ac only wireless mode."),
    RADIO_MODE8_WEP_CONFLICT(-2050,"SSIDs WEP security can't be in 11ac only wireless mode."),
    RADIO_MODE_8_WEP_CONFLICT(-2050,"SSIDs WEP security can't be in 11ac only wireless mode."),
    QOS_WMM_DISABLE_CANNOT_IN_11NAC_MIX_MODE(-2051,"QoS WMM disable can't be in 11n/ac mixed wireless mode."),
    RADIO_MODE9_WMM_DISABLED(-2051,"QoS WMM disable can't be in 11n/ac mixed wireless mode."),
    RADIO_MODE_9_WMM_CONFLICT(-2051,"QoS WMM disable can't be in 11n/ac mixed wireless mode."),
    TKIP_CANNOT_IN_11NAC_MIX_MODE(-2052,"SSIDs TKIP encryption can't be in 11n/ac mixed wireless mode."),
    RADIO_MODE9_TKIP_CONFLICT(-2052,"SSIDs TKIP encryption can't be in 11n/ac mixed wireless mode."),
    RADIO_MODE_9_TKIP_CONFLICT(-2052,"SSIDs TKIP encryption can't be in 11n/ac mixed wireless mode."),
    WEP_CANNOT_IN_11NAC_MIX_MODE(-2053,"SSIDs WEP security can't be in 11n/ac mixed wireless mode."),
    RADIO_MODE9_WEP_CONFLICT(-2053,"SSIDs WEP security can't be in 11n/ac mixed wireless mode."),
    RADIO_MODE_9_WEP_CONFLICT(-2053,"SSIDs WEP security can't be in 11n/ac mixed wireless mode."),

    // 2054~2057 for ap&ssid
    MAX_ASSOCIATED_CLIENTS_INVALID(-2054, "Max Associated Clients should be from 1 to 99."),
    /**
     * -2054 and -2055 carry ranges in their text only. The RSSI message gives a range from -95 to
     * 0, and that has nothing to do with the negative error code.
     */
    RSSI_THRESHOLD_INVALID(-2055, "RSSI Threshold should be from -95 to 0."),
    /**
     * -2056 allows VLAN id 0 in its message, while VLAN_ID_RANGE_ERROR at -5024 starts at 1. The
     * two are distinct codes, so the code a caller gets depends on which constant it chose.
     */
    VLAN_ID_INVALID(-2056,"Vlan id should be from 0 to 4094"),
    INVALID_VLAN_ID(-2056,"Vlan id should be from 0 to 4094"),
    SSID_LENGTH_INVALID(-2057,"Length of SSID should be from 1 to 32."),
    INVALID_SSID_NAME(-2057,"Length of SSID should be from 1 to 32."),
    /**
     * Two names share -2058. The length rule in the message is text only.
     */
    PSK_LENGTH_OR_CHAR_INVALID(-2058,"PSK should be 8-63 ASCII characters or 8-64 Hexadecimal characters"),
    INVALID_PSK(-2058,"PSK should be 8-63 ASCII characters or 8-64 Hexadecimal characters"),
    /**
     * -2059 and -2060 are single constants, so both lookups return the same constant for them.
     */
    DELETE_AP_NOT_EXIST(-2059,"AP to be deleted doesn't existed."),
    FORGET_AP_UPGRADING(-2060,"AP is upgrading, please forget it later."),

    //2061~2062 for SSIDOverride
    DUPLICATE_SSID_OVERRIDE_NAME(-2061, "SSID name is already exist."),
    /**
     * Three names share -2061, with SSID_NAME_EXIST_IN_OVERRIDE last. Its message is close to the
     * -2012 text, but the code is different.
     */
    SSID_OVERRIDE_NAME_DUPLICATED(-2061, "SSID name is already exist."),
    SSID_NAME_EXIST_IN_OVERRIDE(-2061, "SSID name is already exist."),
    /**
     * -2062 is about a weekly schedule. The monthly and yearly schedule checks use -2122 and
     * -2123, which sit much later in the list.
     */
    SCHEDULE_INVALID_WEEKLY(-2062, "Please select at least one day of the week."),
    NO_WEEKDAY_SELECTED(-2062, "Please select at least one day of the week."),

    //2063~2068 for Access Control
    ACCESS_CONTROL_RULE_NUM_EXCEED( -2063, "You have reached the maximum number of Access Control rules."),
    /**
     * The -2063 aliases mix access-rule and subnet-group names. All three carry the same message,
     * and fromCode returns ACCESS_RULE_LIMIT_REACHED.
     */
    SUBNET_GROUP_LIMIT_REACHED( -2063, "You have reached the maximum number of Access Control rules."),
    ACCESS_RULE_LIMIT_REACHED( -2063, "You have reached the maximum number of Access Control rules."),
    DUPLICATE_ACCESS_CONTROL_RULE_NAME( -2064, "Access Control rule is already exist."),
    SUBNET_GROUP_NAME_EXISTS( -2064, "Access Control rule is already exist."),
    ACCESS_RULE_NAME_EXISTS( -2064, "Access Control rule is already exist."),
    EDIT_ACCESS_CONTROL_RULE_NOT_EXIST( -2065, "Access Control rule to edit is not exist."),
    SUBNET_GROUP_NOT_FOUND( -2065, "Access Control rule to edit is not exist."),
    ACCESS_RULE_NOT_FOUND( -2065, "Access Control rule to edit is not exist."),
    /**
     * Three names share -2066, from IP_MASK_OF_SUBNET_FORMAT_ILLEGAL first to
     * ILLEGAL_SUBNET_FORMAT last.
     */
    IP_MASK_OF_SUBNET_FORMAT_ILLEGAL( -2066, "Subnet format is illegal."),
    SUBNET_FORMAT_ILLEGAL( -2066, "Subnet format is illegal."),
    ILLEGAL_SUBNET_FORMAT( -2066, "Subnet format is illegal."),
    DELETE_ACCESS_CONTROL_RULE_NOT_EXIST( -2067, "Access Control group to be deleted is not exist."),
    DELETED_SUBNET_GROUP_NOT_FOUND( -2067, "Access Control group to be deleted is not exist."),
    DELETE_RULE_NOT_FOUND( -2067, "Access Control group to be deleted is not exist."),
    /**
     * -2068 has three names. DEFAULT_RULE_NOT_DELETABLE is returned by fromCode.
     */
    DEFAULT_ACCESS_CONTROL_RULE_CANNOT_DELETE( -2068, "System default group can not be deleted."),
    DEFAULT_SUBNET_GROUP_NOT_DELETABLE( -2068, "System default group can not be deleted."),
    DEFAULT_RULE_NOT_DELETABLE( -2068, "System default group can not be deleted."),

    //2069~2070 for Free Authentication Policy
    FREE_AUTH_POLICY_NUM_EXCEED( -2069, "You have reached the maximum number of rules."),
    /**
     * -2069, -2071 and -2081 all carry the same text, "You have reached the maximum number of
     * rules." A message string therefore cannot be mapped back to a single code, and lookups must
     * go by code.
     */
    FREE_AUTH_POLICY_LIMIT_EXCEEDED( -2069, "You have reached the maximum number of rules."),
    POLICY_NUM_EXCEED_LIMIT( -2069, "You have reached the maximum number of rules."),
    POLICY_COUNT_EXCEEDED( -2069, "You have reached the maximum number of rules."),
    /**
     * Three names share -2070. NAME_ALREADY_EXISTS has a general-sounding name but belongs only to
     * this code.
     */
    DUPLICATE_FREE_AUTH_POLICY_NAME( -2070, "Policy is already existed."),
    NAME_ALREADY_EXISTS( -2070, "Policy is already existed."),
    POLICY_NAME_EXISTS( -2070, "Policy is already existed."),

    //2071~2080 for MAC Filter
    MAC_FILTER_GROUP_NUM_EXCEED ( -2071, "You have reached the maximum number of rules."),
    /**
     * Three names share -2071. fromErrCode returns MAC_FILTER_GROUP_NUM_EXCEED and fromCode
     * returns MAC_FILTER_LIMIT_EXCEEDED.
     */
    MAC_FILTER_NUM_LIMIT( -2071, "You have reached the maximum number of rules."),
    MAC_FILTER_LIMIT_EXCEEDED( -2071, "You have reached the maximum number of rules."),
    DUPLICATE_MAC_FILTER_GROUP_NAME ( -2072, "MAC List is already existed."),
    MAC_FILTER_NAME_EXIST( -2072, "MAC List is already existed."),
    MAC_FILTER_NAME_EXISTS( -2072, "MAC List is already existed."),
    /**
     * -2073 has four names. The last, MAC_LIST_NOT_EXIST, is what fromCode(-2073) returns.
     */
    MODIFY_MAC_FILTER_GROUP_NOT_EXIST ( -2073, "MAC Filter entry to edit is not existed."),
    MAC_FILTER_NOT_EXIST( -2073, "MAC Filter entry to edit is not existed."),
    MAC_FILTER_NOT_FOUND( -2073, "MAC Filter entry to edit is not existed."),
    MAC_LIST_NOT_EXIST( -2073, "MAC Filter entry to edit is not existed."),
    /**
     * -2074 and -2075 have two and three names. For -2075, the first is
     * DELETE_MAC_FILTER_GROUP_NOT_EXIST and the last is MAC_FILTER_DELETE_NOT_FOUND.
     */
    DUPLICATE_RENAME_MAC_FILTER_GROUP ( -2074, "MAC List is already existed, can not rename."),
    MAC_FILTER_RENAME_CONFLICT( -2074, "MAC List is already existed, can not rename."),
    DELETE_MAC_FILTER_GROUP_NOT_EXIST ( -2075, "MAC List to delete is not existed."),
    MAC_FILTER_DELETE_FAILED( -2075, "MAC List to delete is not existed."),
    MAC_FILTER_DELETE_NOT_FOUND( -2075, "MAC List to delete is not existed."),
    /**
     * -2076 has three names, all carrying the same message, with MAC_ADDRESS_LIMIT_EXCEEDED last.
     */
    MAC_FILTER_ADDRESS_NUM_EXCEED ( -2076, "You have reached the maximum of addresses."),
    MAC_ADDRESS_NUM_LIMIT( -2076, "You have reached the maximum of addresses."),
    MAC_ADDRESS_LIMIT_EXCEEDED( -2076, "You have reached the maximum of addresses."),
    /**
     * The -2077 message is the same text as the -2088 one, so the two codes cannot be told apart
     * by their message.
     */
    DUPLICATE_MAC_FILTER_ADDRESS ( -2077, "A same entry is already existed."),
    MAC_ADDRESS_EXIST( -2077, "A same entry is already existed."),
    MAC_ADDRESS_EXISTS( -2077, "A same entry is already existed."),
    /**
     * -2078 has two names. Codes -2079 and -2080 below have three each.
     */
    CREATE_MAC_FILTER_CONFIG_FAIL ( -2078, "Create MAC Filter Config Fail."),
    MAC_FILTER_CONFIG_FAILED( -2078, "Create MAC Filter Config Fail."),
    MODIFY_MAC_FILTER_ADDRESS_NOT_EXIST ( -2079, "Entry to edit is not existed."),
    MAC_ADDRESS_NOT_EXIST( -2079, "Entry to edit is not existed."),
    MAC_ADDRESS_NOT_FOUND( -2079, "Entry to edit is not existed."),
    DELETE_MAC_FILTER_ADDRESS_NOT_EXIST ( -2080, "MAC address entry to delete is not existed."),
    MAC_ADDRESS_DELETE_FAILED( -2080, "MAC address entry to delete is not existed."),
    MAC_ADDRESS_DELETE_NOT_FOUND( -2080, "MAC address entry to delete is not existed."),

    //2081~2084 for Scheduler
    SCHEDULER_PROFILE_NUM_EXCEED ( -2081, "You have reached the maximum number of rules."),
    /**
     * Five names share -2081. fromErrCode returns SCHEDULER_PROFILE_NUM_EXCEED and fromCode
     * returns PROFILE_NUM_EXCEEDED.
     */
    PROFILE_LIMIT_EXCEEDED( -2081, "You have reached the maximum number of rules."),
    PROFILE_COUNT_LIMIT( -2081, "You have reached the maximum number of rules."),
    PROFILE_COUNT_EXCEEDED( -2081, "You have reached the maximum number of rules."),
    PROFILE_NUM_EXCEEDED( -2081, "You have reached the maximum number of rules."),
    DUPLICATE_SCHEDULER_PROFILE_NAME ( -2082, "Profile is already existed"),
    PROFILE_ALREADY_EXISTS( -2082, "Profile is already existed"),
    PROFILE_NAME_EXISTS( -2082, "Profile is already existed"),
    /**
     * -2082, -2083 and -2084 separate creating, renaming and deleting a profile by code, even
     * though the first two messages start alike.
     */
    DUPLICATE_RENAME_SCHEDULER_PROFILE ( -2083, "Profile is already existed, can not rename."),
    PROFILE_NAME_CONFLICT( -2083, "Profile is already existed, can not rename."),
    DELETE_SCHEDULER_PROFILE_NOT_EXIST ( -2084, "Profile to delete is not existed."),
    PROFILE_TO_DELETE_NOT_FOUND( -2084, "Profile to delete is not existed."),

    //2085~2089 for Profile Time
    PROFILE_TIME_LOGIC_ERROR ( -2085, "End time should be later than start time."),
    /**
     * Two names share -2085. Nothing here compares times; only the message states the order that
     * is required.
     */
    INVALID_TIME_RANGE( -2085, "End time should be later than start time."),
    MODIFY_PROFILE_NOT_EXIST ( -2086, "Profile time entry to edit is not existed."),
    PROFILE_TIME_NOT_FOUND( -2086, "Profile time entry to edit is not existed."),
    /**
     * Five names share -2087, from PROFILE_TIME_NUM_EXCEED to PROFILE_TIME_NUM_EXCEEDED. They
     * follow the same naming pattern as the five -2081 names.
     */
    PROFILE_TIME_NUM_EXCEED ( -2087, "You have reached the maximum number of profile times."),
    PROFILE_TIME_LIMIT_EXCEEDED( -2087, "You have reached the maximum number of profile times."),
    PROFILE_TIME_COUNT_LIMIT( -2087, "You have reached the maximum number of profile times."),
    PROFILE_TIME_COUNT_EXCEEDED( -2087, "You have reached the maximum number of profile times."),
    PROFILE_TIME_NUM_EXCEEDED( -2087, "You have reached the maximum number of profile times."),
    /**
     * -2088 has four names. fromCode(-2088) returns PROFILE_TIME_ALREADY_EXISTS.
     */
    DUPLICATE_PROFILE_TIME ( -2088, "A same entry is already existed."),
    PROFILE_TIME_DUPLICATED( -2088, "A same entry is already existed."),
    PROFILE_TIME_EXISTS( -2088, "A same entry is already existed."),
    PROFILE_TIME_ALREADY_EXISTS( -2088, "A same entry is already existed."),
    /**
     * -2089 has one constant only, so both lookups return DELETE_PROFILE_TIME_NOT_EXIST.
     */
    DELETE_PROFILE_TIME_NOT_EXIST ( -2089, "Profile time entry to delete is not existed."),

    /**
     * The first -2090 constant has message text that differs from the two after it.
     * fromErrCode(-2090) therefore gives one text, and fromCode(-2090) gives RADIUS_SERVER_LIMIT's
     * text.
     */
    EXTERNAL_RADIUS_NUM_EXCEED( -2090,"Omada Controller supports up to 4 external RADIUS servers"),
    EXCEED_LIMIT( -2090,"The controller supports up to 4 external RADIUS servers"),
    RADIUS_SERVER_LIMIT( -2090,"The controller supports up to 4 external RADIUS servers"),

    //2091 for SSID
    QOS_WMM_DISABLE_CANNOT_IN_11N_11AC_OR_MIX_MODE(-2091,"QoS WMM disable can't be in 11n only, 11ac only or 11n/ac mixed wireless mode."),

    /**
     * -2092 and -2093 each have two names and separate updating a map from deleting one. The map
     * constants continue at -2099 to -2101, -2119 and -2128 to -2129.
     */
    MODIFY_MAP_NOT_EXIST ( -2092, "Map to update is not existed."),
    ERROR_MAP_NOT_FOUND( -2092, "Map to update is not existed."),
    DELETE_MAP_NOT_EXIST ( -2093, "Map to delete is not existed."),
    ERROR_MAP_NOT_EXIST( -2093, "Map to delete is not existed."),
    /**
     * -2094 and -2095 cover an empty upload and an upload whose processing failed, with two and
     * three names.
     */
    UPLOAD_FILTER_ADDRESS_FILE_EMPTY ( -2094, "File is empty!"),
    UPLOAD_FILE_EMPTY( -2094, "File is empty!"),
    PROCESS_FILTER_ADDRESS_FILE_FAIL ( -2095, "Proce upload file failed!"),
    UPLOAD_FILE_PROC_FAILED( -2095, "Proce upload file failed!"),
    UPLOAD_FILE_PROCESS_FAILED( -2095, "Proce upload file failed!"),
    /**
     * The -2096 text is the same as the message of UPLOAD_LOCAL_USER_ENTRIES_FAIL at -6018. The
     * text is shared, but the codes are not.
     */
    FILTER_ADDRESS_FILE_INCORRECT_CONTENT_FAIL ( -2096, "Some entries failed to be imported due to incorrect content or format."),
    UPLOAD_FILE_INVALID_MAC( -2096, "Some entries failed to be imported due to incorrect content or format."),
    UPLOAD_FILE_INVALID_CONTENT( -2096, "Some entries failed to be imported due to incorrect content or format."),
    /**
     * -2097 and -2098 have three names each. For -2098, fromCode returns UPLOAD_FILE_NO_ADDRESS.
     */
    IMPORT_MAC_ADDRESS_NUM_EXCEED ( -2097, "The number of macAddress has reached the limit."),
    UPLOAD_MAC_NUM_OVER_LIMIT( -2097, "The number of macAddress has reached the limit."),
    MAC_ADDRESS_IMPORT_OVER_LIMIT( -2097, "The number of macAddress has reached the limit."),
    IMPORT_NO_MAC_ADDRESS_ENTRY ( -2098, "No import any entries!"),
    UPLOAD_FILE_NO_MAC( -2098, "No import any entries!"),
    UPLOAD_FILE_NO_ADDRESS( -2098, "No import any entries!"),
    /**
     * -2099 has two names and -2100 has one. The 12M limit in the -2101 message is text only; no
     * size is checked here.
     */
    ADD_MAP_NAME_NULL ( -2099, "Map name can not be null."),
    MAP_NAME_EMPTY( -2099, "Map name can not be null."),
    ADD_MAP_SAVE_FAIL ( -2100, "Failed to save map file."),
    ADD_MAP_TOO_LARGE ( -2101, "Map file is too large, max size is 12M."),
    ERROR_MAP_FILE_TOO_LARGE( -2101, "Map file is too large, max size is 12M."),
    MAP_FILE_TOO_LARGE( -2101, "Map file is too large, max size is 12M."),
    /**
     * -2102 is about a clipped picture. RAW_PICTURE_TOO_LARGE at -2110 covers the picture before
     * clipping.
     */
    UPLOAD_PORTAL_PIC_TOO_LARGE( -2102, "The clipped picture is too large. Please choose a smaller region of the picture and try again."),
    CONVERTED_PICTURE_TOO_LARGE( -2102, "The clipped picture is too large. Please choose a smaller region of the picture and try again."),
    /**
     * Three names share -2103. Five share -2104 below, from RESTORE_FILE_ILLEGAL to
     * RESTORE_FILE_MISMATCH.
     */
    RESTORE_FILE_NULL ( -2103, "restore file content is null."),
    EMPTY_BACKUP_FILE( -2103, "restore file content is null."),
    RESTORE_CONTENT_EMPTY( -2103, "restore file content is null."),
    RESTORE_FILE_ILLEGAL ( -2104, "Restore file is illegal."),
    RESTORE_FILE_INVALID( -2104, "Restore file is illegal."),
    INVALID_BACKUP_FILE( -2104, "Restore file is illegal."),
    INVALID_RESTORE_FILE( -2104, "Restore file is illegal."),
    RESTORE_FILE_MISMATCH( -2104, "Restore file is illegal."),
    /**
     * The first -2105 constant carries a different message from the three after it.
     * fromErrCode(-2105) gives RESTORE_FILE_NOT_COMPATIBLE and fromCode(-2105) gives
     * RESTORE_VERSION_INCOMPATIBLE.
     */
    RESTORE_FILE_NOT_COMPATIBLE ( -2105, "Restore file is not compatible with Omada Controller"),
    INCOMPATIBLE_VERSION( -2105, "Restore file is not compatible with this controller"),
    VERSION_NOT_COMPATIBLE( -2105, "Restore file is not compatible with this controller"),
    RESTORE_VERSION_INCOMPATIBLE( -2105, "Restore file is not compatible with this controller"),
    /**
     * Two names share -2106. RESTORE_FAILED is the one fromCode returns.
     */
    RESTORE_ERROR ( -2106, "Unexpected error occurred while restoring, please restore again later."),
    RESTORE_FAILED( -2106, "Unexpected error occurred while restoring, please restore again later."),
    /**
     * The -2107 message matches UPGRADE_NO_AP_READY at -5022 word for word, but the codes differ.
     */
    BATCH_UPGRADE_NO_AP_READY ( -2107, "No AP is ready to be upgraded, can not upgrade."),
    BATCH_UPGRADE_MODEL_MODEL_VERSION ( -2108, "AP of model & ModelVersion is upgrading, can not upgrade again."),
    ALERT_MESSAGE_NOT_EXIST ( -2109, "The alert message is not existent."),
    ALERT_NOT_FOUND( -2109, "The alert message is not existent."),
    RAW_PICTURE_TOO_LARGE ( -2110, "The picture is too large. Please limit it to 2MB!"),
    PICTURE_TOO_LARGE( -2110, "The picture is too large. Please limit it to 2MB!"),
    /**
     * -2111 to -2114 have one constant each, and -2112 and -2113 both carry the one-word message
     * "Failed". Only the code tells them apart.
     */
    FB_NULL_GATEWAY_ID ( -2111, "Null Gateway Id"),
    FB_GET_GW_CONFIG_FAIL ( -2112, "Failed"),
    FB_CONFIG_FAIL ( -2113, "Failed"),
    FB_UNAUTH_FAILED ( -2114, "Failed to unauthorize facebook."),
    BATCH_UPGRADE_AP_UPGRADING ( -2115, "Some AP is upgrading, please retry later."),

    /**
     * -2116 has one name. -2117 has two, and BACKUP_FILE_PATH_EMPTY is returned by fromCode.
     */
    AUTO_BACKUP_SCHEDULE_NOT_EXIST( -2116,"Auto backup schedule not exist."),
    AUTO_BACKUP_FILE_NOT_EXIST( -2117,"Auto backup file not exist."),
    BACKUP_FILE_PATH_EMPTY( -2117,"Auto backup file not exist."),
    /**
     * Two names share -2118. fromErrCode returns EXPORT_ERROR.
     */
    EXPORT_ERROR( -2118,"Export auto backup file failed."),
    BACKUP_FILE_READ_FAILED( -2118,"Export auto backup file failed."),

    /**
     * -2119 has three names, MAP_NUM_LIMIT_REACHED last. -2120 has one and -2121 has two.
     */
    REACHED_MAX_MAP_NUM( -2119, "You have reached maximum number of maps"),
    ERROR_MAP_LIMITED( -2119, "You have reached maximum number of maps"),
    MAP_NUM_LIMIT_REACHED( -2119, "You have reached maximum number of maps"),
    REACHED_MAX_USER_NUM( -2120, "You have reached maximum number of users"),
    REACHED_MAX_SITE_NUM( -2121, "You have reached maximum number of sites"),
    SITE_LIMIT_REACHED( -2121, "You have reached maximum number of sites"),
    /**
     * -2122 and -2123 have two names each and follow on from the weekly case at -2062.
     */
    SCHEDULE_INVALID_MONTHLY( -2122, "Please select day of month"),
    INVALID_DAY_OF_MONTH( -2122, "Please select day of month"),
    SCHEDULE_INVALID_YEARLY( -2123, "Please select month of year and day of month"),
    INVALID_DATE_OF_YEAR( -2123, "Please select month of year and day of month"),
    /**
     * Three names share -2124, with INVALID_MAX_NO_OF_FILES last.
     */
    ILLEGAL_AUTO_BACKUP_FILE_NUM( -2124, "Please specify num of files"),
    INVALID_MAX_FILE_COUNT( -2124, "Please specify num of files"),
    INVALID_MAX_NO_OF_FILES( -2124, "Please specify num of files"),
    /**
     * Four names share -2125. fromErrCode returns REACHED_MAX_IMG_SIZE.
     */
    REACHED_MAX_IMG_SIZE( -2125, "You have reached maximum size of image files"),
    GRIDFS_REACH_MAX_SIZE( -2125, "You have reached maximum size of image files"),
    GRIDFS_FULL( -2125, "You have reached maximum size of image files"),
    ERROR_GRIDFS_IS_FULL( -2125, "You have reached maximum size of image files"),
    /**
     * Two names share -2126. fromCode returns INVALID_PHONE_NUMBER.
     */
    EXTERNAL_SMS_PHONE_ERROR( -2126, "Invalid phone number."),
    INVALID_PHONE_NUMBER( -2126, "Invalid phone number."),
    /**
     * Four names share -2127, with PROFILE_TO_EDIT_NOT_FOUND last. The code is separate from -2084
     * and -2086.
     */
    PROFILE_NOT_EXIST( -2127, "Profile is not existed."),
    PROFILE_NOT_FOUND( -2127, "Profile is not existed."),
    TIME_PROFILE_NOT_FOUND( -2127, "Profile is not existed."),
    PROFILE_TO_EDIT_NOT_FOUND( -2127, "Profile is not existed."),
    /**
     * -2128 has two names and -2129 has one.
     */
    INVALID_MAP_FILE( -2128, "Map file is not a legal picture."),
    ERROR_ILLEGAL_IMAGE_FILE( -2128, "Map file is not a legal picture."),
    ERROR_EXCEED_MAX_MAP_NAME_LENGTH( -2129, "Map name is too long."),
    /**
     * -2130 to -2135 are single constants except -2131, which has two. For -2131, fromCode returns
     * CONTROLLER_IMPORTING_SITE.
     */
    RESTORE_NOT_READY( -2130, "Restore is not ready, please try again later."),
    SITE_IMPORTING( -2131, "Site import is in progress."),
    CONTROLLER_IMPORTING_SITE( -2131, "Site import is in progress."),
    IMPORT_SITE_FAILED( -2132, "Failed to import site."),
    COPY_SITE_FAILED( -2133, "Failed to copy site."),
    INVALID_SAVING_PATH( -2134, "Path to save auto backup files is invalid."),
    AP_ALREADY_ADOPTED( -2135, "AP has already been adopted."),

    // 2136~2144 for ssid and radio modes 11 (and 14), 12 and 15
    RADIO_MODE_11_WMM_CONFLICT( -2136, "QoS WMM disable can't be in this wireless mode."),
    /**
     * Unlike the -2045 to -2053 block, every code from -2136 to -2144 has one constant, so each
     * radio mode and conflict has its own code and both lookups agree.
     */
    RADIO_MODE_11_TKIP_CONFLICT( -2137, "SSIDs TKIP encryption can't be in this wireless mode."),
    RADIO_MODE_11_WEP_CONFLICT( -2138, "SSIDs WEP security can't be in this wireless mode."),
    RADIO_MODE_12_WMM_CONFLICT( -2139, "QoS WMM disable can't be in this wireless mode."),
    RADIO_MODE_12_TKIP_CONFLICT( -2140, "SSIDs TKIP encryption can't be in this wireless mode."),
    RADIO_MODE_12_WEP_CONFLICT( -2141, "SSIDs WEP security can't be in this wireless mode."),
    RADIO_MODE_15_WMM_CONFLICT( -2142, "QoS WMM disable can't be in this wireless mode."),
    RADIO_MODE_15_TKIP_CONFLICT( -2143, "SSIDs TKIP encryption can't be in this wireless mode."),
    RADIO_MODE_15_WEP_CONFLICT( -2144, "SSIDs WEP security can't be in this wireless mode."),

    /**
     * Codes from -2500 carry captive-portal style authentication results. -2500 has one constant.
     */
    INVALID_AUTH_TYPE(-2500,"Invalid Auth Type."),
    /**
     * Four names share -2501. fromErrCode returns AUTH_FAILED and fromCode returns
     * SMS_AUTH_FAILED.
     */
    AUTH_FAILED(-2501,"Failed to auth"),
    AUTH_ERROR(-2501,"Failed to auth"),
    RADIUS_AUTH_FAILED(-2501,"Failed to auth"),
    SMS_AUTH_FAILED(-2501,"Failed to auth"),
    /**
     * -2502 has two names and -2503 has one. -2504 has three, from VOUCHER_TRAFFIC_EXCEEDED to
     * VOUCHER_QUOTA_EXCEEDED.
     */
    INVALID_VOUCHER_CODE(-2502,"Voucher code is not correct."),
    VOUCHER_CODE_INCORRECT(-2502,"Voucher code is not correct."),
    VOUCHER_EXPIRED(-2503,"Voucher is expired."),
    VOUCHER_TRAFFIC_EXCEEDED(-2504, "Voucher Traffic Limit exceeded"),
    VOUCHER_TRAFFIC_LIMIT_EXCEEDED(-2504, "Voucher Traffic Limit exceeded"),
    VOUCHER_QUOTA_EXCEEDED(-2504, "Voucher Traffic Limit exceeded"),
    /**
     * -2505 includes NO_GUEST_TO_KICKOUT, and fromCode(-2505) returns it. The message is the same
     * as at -2516 and -2521.
     */
    VOUCHER_USERS_EXCEEDED(-2505, "Reach the limit of users"),
    VOUCHER_USER_LIMIT_REACHED(-2505, "Reach the limit of users"),
    NO_GUEST_TO_KICKOUT(-2505, "Reach the limit of users"),
    /**
     * Two names share -2506, and RESOURCE_NOT_FOUND has a general-sounding name but carries only
     * this code.
     */
    INVALID_AUTH_INFO(-2506,"Invalid Authorization Information."),
    RESOURCE_NOT_FOUND(-2506,"Invalid Authorization Information."),
    /**
     * -2507 has two names. The time in the message is fixed text and is not computed.
     */
    DAILY_LIMIT(-2507,"Your access time has run out for today. You can log in again after 00:00:00 tomorrow."),
    DAILY_LIMIT_REACHED(-2507,"Your access time has run out for today. You can log in again after 00:00:00 tomorrow."),
    LOCAL_USER_TRAFFIC_EXCEEDED(-2508, "Local User Traffic Limit exceeded"),
    /**
     * -2509 has two names. -2510 to -2516 are single constants.
     */
    AUTH_INFO_EXISTED(-2509,"Authorization already existed."),
    AUTHORIZATION_EXISTED(-2509,"Authorization already existed."),
    INVALID_LOCAL_USER_NAME(-2510,"UserName is not correct."),
    INVALID_LOCAL_USER_PWD(-2511,"Password is not correct."),
    LOCAL_USER_EXPIRED(-2512,"Local User is expired."),
    LOCAL_USER_DISABLED(-2513,"Local User is disabled."),
    LOCAL_USER_INVALID_MAC_ADDR(-2514, "MacAddress is not correct."),
    LOCAL_USER_QUOTA_EXCEEDED(-2515,"Local User Quota exceeded."),
    LOCAL_USER_USERS_EXCEEDED(-2516,"Reach the limit of users"),
    /**
     * -2517 has three names, and its message is the same text as at -2511. WRONG_PASSWORD is
     * returned by fromCode.
     */
    INVALID_SIMPLE_PWD_PWD(-2517,"Password is not correct."),
    INVALID_SIMPLE_PASSWORD(-2517,"Password is not correct."),
    WRONG_PASSWORD(-2517,"Password is not correct."),

    /**
     * Two names share -2518. SSID_NOT_FOUND here is a different code from SSID_NOT_EXIST at -2013.
     */
    SMS_SSID_NON_EXIST(-2518,"SSID not found"),
    SSID_NOT_FOUND(-2518,"SSID not found"),
    /**
     * -2519 to -2523 cover the code-based login flow. -2519, -2521 and -2523 have two names each.
     */
    SMS_INVALID_CODE(-2519,"Invalid code."),
    INVALID_SMS_CODE(-2519,"Invalid code."),
    SMS_CODE_EXPIRED(-2520,"Code expired."),
    SMS_USERS_EXCEEDED(-2521, "Reach the limit of users"),
    SMS_USER_LIMIT_REACHED(-2521, "Reach the limit of users"),
    SMS_VALIDATE_CODE_FAILED(-2522, "Failed to validate code"),
    SMS_SEND_CODE_FAILED(-2523, "Failed to send authorization code."),
    SMS_SEND_FAILED(-2523, "Failed to send authorization code."),

    /**
     * -2524 has two names and -2525 has three, with CONTROLLER_RESTORING last.
     */
    BACKUP_RUNNING ( -2524, "Backup is in progress"),
    BACKUP_IN_PROGRESS( -2524, "Backup is in progress"),
    RESTORE_RUNNING ( -2525, "Restore is in progress"),
    RESTORE_IN_PROGRESS( -2525, "Restore is in progress"),
    CONTROLLER_RESTORING( -2525, "Restore is in progress"),
    /**
     * -2526 and -2527 are single constants for RADIUS results.
     */
    RADIUS_INVALID_CREDENTIALS( -2526, "Invalid username or password."),
    RADIUS_TIMEOUT( -2527, "Connect to RADIUS server timeout."),

    /**
     * -2600 has one constant. Its message is close to -2003's, but the code is separate.
     */
    SITE_NOT_EXIST( -2600, "Current site doesn't exist."),
    /**
     * Two names share -3000. The same message text appears again at -7107 with a different code.
     */
    EMPTY_SELECT_SITE_LIST( -3000, "Please select at least one site."),
    NO_SITE_SELECTED( -3000, "Please select at least one site."),

    /**
     * -3001 and -3002 have two names each. fromCode returns USER_NAME_EXISTS_IN_HOTSPOT and
     * USER_ROLE_NOT_FOUND.
     */
    DUPLICATE_USER_NAME_WITH_HOSPOT( -3001, "Username already registered in Hotspot."),
    USER_NAME_EXISTS_IN_HOTSPOT( -3001, "Username already registered in Hotspot."),

    ROLE_NOT_EXIST( -3002, "Role not exists."),
    USER_ROLE_NOT_FOUND( -3002, "Role not exists."),

    /**
     * -3003 to -3005 are single constants. The -3004 message is the same text as at -6004.
     */
    INVALID_EMAIL( -3003, "Invalid email address."),

    INVALID_USER_NAME( -3004, "Invalid user name."),
    INVALID_PASSWORD( -3005, "Invalid password."),

    /**
     * -3006 and -3008 have two names each. -3007 has one.
     */
    DUPLICATE_USER_NAME( -3006, "Username already registered."),
    ALREADY_EXIST_USERNAME( -3006, "Username already registered."),
    DUPLICATE_EMAIL( -3007, "Email already registered."),
    USER_NAME_NOT_EXIST( -3008, "User name not exists."),
    USER_NOT_EXIST( -3008, "User name not exists."),
    /**
     * -3009 and -3010 have one constant each. -3011 has two, the second spelled
     * EMAIL_NOT_REGISTERED.
     */
    LOG_IN_FAILED( -3009, "Sign in authentication failed."),
    USER_NO_SITE( -3010, "You do not have any site permissions, Log in failed."),
    EAMIL_NOT_REGISTERED( -3011, "Email has not been registered."),
    EMAIL_NOT_REGISTERED( -3011, "Email has not been registered."),
    /**
     * -3012 to -3015 are single constants, each for a different reason a user deletion is refused.
     */
    DELETE_USER_NOT_EXIST( -3012, "User not exists."),
    DELETE_DEFAULT_USER_ERROR( -3013, "Default user can not be deleted."),
    DELETE_USER_ERROR( -3014, "Error occurred while deleting user."),
    DELETE_CURRENT_USER_ERROR( -3015, "Currently logged-in user can not be deleted."),
    /**
     * -3016 and -3017 have two names each. fromCode returns RESET_PASSWORD_FAILED and
     * VERIFY_CODE_INVALID.
     */
    RESET_PASSWORD_FAIL( -3016, "Reset password failed."),
    RESET_PASSWORD_FAILED( -3016, "Reset password failed."),
    RESET_PASSWORD_VERIFY_FAILED( -3017, "Verify failed"),
    VERIFY_CODE_INVALID( -3017, "Verify failed"),

    /**
     * Codes from -4000 describe controller and mail-server setup. -4000 has two names.
     */
    CONTROLLER_ALREADY_CONFIGURED( -4000, "Controller already configured."),
    ALREADY_CONFIGURED( -4000, "Controller already configured."),
    CONTROLLER_NOT_CONFIGURED( -4001, "Controller is not configured."),
    EMAIL_SERVER_NOT_CONFIGURED( -4002, "Email server not set. Please check your settings and try again."),
    MAIL_SERVER_NOT_SET( -4002, "Email server not set. Please check your settings and try again."),
    EMAIL_SEND_FAILED( -4003, "Failed to send email to the specified recipient."),
    MAILSERVER_CONFIGURE_FAILED( -4004, "Failed to save mail server configuration."),
    CONTROLLER_CONFIGURE_FAILED( -4005, "Failed to save controller configuration."),
    GET_MAILSERVER_FAILED(-4006, "getMailServer Failed"),
    /**
     * Four names share -4007. ENTRY_NOT_FOUND and USER_ACCOUNT_ERROR carry the same "getSetting
     * Failed" message, and fromCode(-4007) returns USER_ACCOUNT_ERROR.
     */
    GET_SETTING_FAILED( -4007, "getSetting Failed"),
    SETTING_NOT_FOUND( -4007, "getSetting Failed"),
    ENTRY_NOT_FOUND( -4007, "getSetting Failed"),
    USER_ACCOUNT_ERROR( -4007, "getSetting Failed"),
    GET_CONTROLLER_NAME_FAILED( -4008, "Fail to get controller name."),

    /**
     * Codes from -5001 cover client actions, rogue APs, firmware upgrades and mesh. -5001 and
     * -5002 have three names each.
     */
    CLIENT_RECONNECT_FAILED( -5001, "Client to reconnect is not exist."),
    RECONNECT_CLIENT_NOT_EXIST( -5001, "Client to reconnect is not exist."),
    RECONNECT_CLIENT_NOT_FOUND( -5001, "Client to reconnect is not exist."),
    CLIENT_BLOCK_FAILED( -5002, "Client to block is not exist."),
    BLOCK_CLIENT_NOT_EXIST( -5002, "Client to block is not exist."),
    BLOCK_CLIENT_NOT_FOUND( -5002, "Client to block is not exist."),
    /**
     * -5003 and -5004 have three names each. For -5003, fromErrCode returns
     * REACHED_THE_MAXIUM_NUMBER_OF_BLOCK_CLIENTS.
     */
    REACHED_THE_MAXIUM_NUMBER_OF_BLOCK_CLIENTS( -5003, "You have reached the maximum number of Block clients."),
    BLOCK_CLIENT_LIMIT_EXCEEDED( -5003, "You have reached the maximum number of Block clients."),
    BLOCK_LIMIT_EXCEEDED( -5003, "You have reached the maximum number of Block clients."),
    CLIENT_UNBLOCK_FAILED( -5004, "Client to unblock is not exist."),
    UNBLOCK_CLIENT_NOT_EXIST( -5004, "Client to unblock is not exist."),
    UNBLOCK_CLIENT_NOT_FOUND( -5004, "Client to unblock is not exist."),
    /**
     * -5005 and -5006 have two names each. UNAUTH_BY_CLIENTID_FAILED and CLIENT_NOT_FOUND share
     * -5006.
     */
    NO_AUTHORIZATION_INFORMATION( -5005, "Authorization information not found."),
    AUTHORIZATION_NOT_FOUND( -5005, "Authorization information not found."),
    UNAUTH_BY_CLIENTID_FAILED( -5006, "Client not found."),
    CLIENT_NOT_FOUND( -5006, "Client not found."),
    MOVE_AP_NOT_EXIST( -5007, "AP to move is not exist."),
    /**
     * -5008 to -5013 alternate between limits and missing entries. -5011 and -5012 have three
     * names each.
     */
    REACHED_THE_MAXIUM_NUMBER_OF_TRUSTED_APS( -5008, "You have reached the maximum number of Trusted Aps"),
    ROGUE_TRUST_LIMIT_REACHED( -5008, "You have reached the maximum number of Trusted Aps"),
    TRUST_FAILED( -5009, "Rogue Entry to be trusted is not existed."),
    ROGUE_TO_TRUST_NOT_FOUND( -5009, "Rogue Entry to be trusted is not existed."),
    DELETE_ROGUEAP_FAILED ( -5010, "Entry to be deleted is not existed"),
    ROGUE_TO_DELETE_NOT_FOUND( -5010, "Entry to be deleted is not existed"),
    SAVE_CLIENT_RATE_LIMIT_FAILED ( -5011, "No this client"),
    RATE_LIMIT_CLIENT_NOT_EXIST( -5011, "No this client"),
    RATE_LIMIT_CLIENT_NOT_FOUND( -5011, "No this client"),
    REACHED_THE_MAXIUM_NUMBER_OF_CLIENT_RATE_LIMIT ( -5012, "Exceeding the maximum limit of client-rate-control"),
    RATE_LIMIT_CLIENT_LIMIT_EXCEEDED( -5012, "Exceeding the maximum limit of client-rate-control"),
    RATE_LIMIT_EXCEEDED( -5012, "Exceeding the maximum limit of client-rate-control"),
    UNTRUST_FAILED( -5013, "Rogue Entry to be untrusted is not existed."),
    ROGUE_TO_UNTRUST_NOT_FOUND( -5013, "Rogue Entry to be untrusted is not existed."),
    /**
     * -5014 has two names. -5015 to -5022 are single constants, one for each state that blocks an
     * upgrade.
     */
    UPGRADE_FILE_IS_NULL( -5014, "Upgrade File is null."),
    UPGRADE_FILE_EMPTY( -5014, "Upgrade File is null."),
    UPGRADE_FILE_TOO_LARGE( -5015, "File size is too large."),
    UPGRADE_AP_REBOOTING( -5016, "AP is rebooting, can not upgrade."),
    UPGRADE_AP_UPGRADING( -5017, "AP is upgrading, can not upgrade again."),
    UPGRADE_AP_CONFIGURING( -5018, "AP is synchronizing configuration, can not upgrade."),
    UPGRADE_AP_PROVISIONING( -5019, "AP is provisioning, can not upgrade."),
    UPGRADE_AP_BATCH_UPGRADING( -5020, "AP of model is upgrading, can not upgrade again."),
    UPGRADE_AP_NOT_READY( -5021, "AP is not ready to be upgraded, can not upgrade."),
    UPGRADE_NO_AP_READY( -5022, "No AP is ready to be upgraded, can not upgrade."),
    IMPORT_ROGUE_FORMAT_ERROR( -5023,"Format of upload file is incorrect, please click Export to get a template file."),
    ROGUE_TRUST_FILE_INVALID( -5023,"Format of upload file is incorrect, please click Export to get a template file."),
    /**
     * No constant uses -5025 to -5028, so those codes fall back to GENERAL_ERROR. The list goes on
     * at -5029.
     */
    VLAN_ID_RANGE_ERROR( -5024, "Vlan Id should be from 1 to 4094."),
    REACHED_MAX_AP_NUM_ON_CLOUD_KEY( -5029, "Adopted AP num has reached maximum number, please forget some AP not used"),
    /**
     * -5030 and -5032 have two names each. After -5034, no constant uses -5035 to -5039.
     */
    UPGRADE_SEND_FILE_ERROR( -5030, "Fail to send upgrade file to AP."),
    UPGRADE_FILE_SEND_FAIL( -5030, "Fail to send upgrade file to AP."),
    UPGRADE_SEND_FILE_NETWORK_ERROR( -5031, "AP upgrade failed : failed to send file, please check network."),
    UPGRADE_FAIL_TO_GET_RESULT( -5032, "AP upgrade failed : failed to get upgrade result from AP, please check firmware version."),
    UPGRADE_NO_RESULT( -5032, "AP upgrade failed : failed to get upgrade result from AP, please check firmware version."),
    UPGRADE_UNSUPPORT_VER_ERROR( -5033,"AP upgrade failed : The current version is the same with the upgrade file."),
    UPGRADE_INCORRECT_FIRMWARE( -5034,"AP upgrade failed : file check failed, please select a correct file."),
    /**
     * -5040 and -5041 are single constants. -5042 has two names, with DOWNLOAD_FAILED last.
     */
    INCOMPATIBLE_SPECIAL_MODEL( -5040, "Incompatible special model is forbidden to upgrade online."),
    MODEL_FIRMWARE_DOWNLOADING( -5041, "Firmware of model is already downloading, can not download again."),
    DOWNLOAD_AP_FIRMWARE_ERROR( -5042, "Failed to download model firmware of AP."),
    DOWNLOAD_FAILED( -5042, "Failed to download model firmware of AP."),
    /**
     * -5043 and -5044 are single constants. -5045 has three names, and NOT_EXIST among them
     * belongs only to this WLAN group code.
     */
    UPGRADE_ALL_APS_RUNNING( -5043, "Online upgrading all APs is already running, can't be executed util last operation is finished."),
    BATCH_UPGRADE_FAIL( -5044, "Batch upgrade fail."),
    AP_SET_WLAN_GROUP_NOT_EXIST( -5045,"WLAN group doesn't exist."),
    NOT_EXIST( -5045,"WLAN group doesn't exist."),
    WLAN_GROUP_NOT_EXIST( -5045,"WLAN group doesn't exist."),
    AP_SET_WLAN_GROUP_NOT_IN_SAME_SITE(-5046,"Invalid WLAN group, site is different with AP."),

    /** mesh 5100~5121 */
    MESH_PARAMETER_ERROR( -5100, "Invalid value."),
    /**
     * The mesh block runs from -5100 to -5123. Most codes have two names, and the second one is
     * what fromCode returns.
     */
    MESH_INVALID_MAC( -5100, "Invalid value."),
    MESH_RESTORING( -5101, "Restoring...Please wait."),
    MESH_LINKING( -5102, "Linking...Please wait."),
    MESH_CHANGE_IN_PROGRESS( -5102, "Linking...Please wait."),
    MESH_NO_CHILDAP( -5103, "This downlink AP does not exist. Please refresh the page and choose another one."),
    MESH_CHILD_NOT_FOUND( -5103, "This downlink AP does not exist. Please refresh the page and choose another one."),
    MESH_DUPLICATE( -5104, "The candidate uplink AP should not be itself."),
    MESH_PARENT_IS_SELF( -5104, "The candidate uplink AP should not be itself."),
    /**
     * -5105, -5109 and -5117 carry almost the same text about a busy AP, but they are three
     * separate codes.
     */
    MESH_CHILD_UNSUITABLE( -5105, "This downlink AP is in provisioning, rebooting or upgrading. Please wait for a few minutes and try again."),
    MESH_CHILD_INVALID_STATE( -5105, "This downlink AP is in provisioning, rebooting or upgrading. Please wait for a few minutes and try again."),
    MESH_NO_PARENTAP( -5106, "The candidate uplink AP does not exist. Please refresh the page and choose another one."),
    MESH_PARENT_NOT_FOUND( -5106, "The candidate uplink AP does not exist. Please refresh the page and choose another one."),
    MESH_OFFSPRING( -5107, "The candidate uplink AP is linked to this AP currently. Please refresh the page and choose another uplink AP."),
    MESH_PARENT_IS_OFFSPRING( -5107, "The candidate uplink AP is linked to this AP currently. Please refresh the page and choose another uplink AP."),
    MESH_PARENT_OFFLINE( -5108, "The candidate uplink AP is offline."),
    MESH_PARENT_NOT_CONNECTED( -5108, "The candidate uplink AP is offline."),
    MESH_PARENT_UNSUITABLE( -5109, "This uplink AP is in provisioning, rebooting or upgrading. Please wait for a few minutes and try again."),
    MESH_PARENT_BUSY( -5109, "This uplink AP is in provisioning, rebooting or upgrading. Please wait for a few minutes and try again."),
    MESH_PARENT_FIRSTLY_CONFIGURING( -5110, "The candidate uplink AP is in initialization. Please wait for a few minutes and try again."),
    MESH_PARENT_FIRST_INFORM( -5110, "The candidate uplink AP is in initialization. Please wait for a few minutes and try again."),
    MESH_EXCEED_CHILDNUM( -5111, "The downlink AP number of the uplink AP has reached the limit."),
    MESH_PARENT_DOWNLINK_FULL( -5111, "The downlink AP number of the uplink AP has reached the limit."),
    /**
     * -5112 and -5113 are separate codes. Only the -5113 message warns about losing child
     * configuration.
     */
    MESH_EXCEED_HOP( -5112, "The total hop exceed the limit."),
    MESH_HOP_LIMIT_EXCEEDED( -5112, "The total hop exceed the limit."),
    MESH_EXCEED_HOP_ALLOWABLE( -5113, "The total hop exceed the limit. If you still handle, the child configuration of this ap will be lost."),
    MESH_HOP_OVERFLOW( -5113, "The total hop exceed the limit. If you still handle, the child configuration of this ap will be lost."),
    MESH_LINK_FAIL( -5114, "Failed to link to the uplink AP."),
    MESH_ADD_CHILD_NO_RESPONSE( -5114, "Failed to link to the uplink AP."),
    MESH_DISCONNETC_FAIL( -5115, "Failed to disconnect the old uplink AP."),
    MESH_DISCONNECT_FAILED( -5115, "Failed to disconnect the old uplink AP."),
    MESH_SCAN_SCANNING( -5116, "Scanning...Please wait."),
    MESH_SCAN_IN_PROGRESS( -5116, "Scanning...Please wait."),
    MESH_SCAN_UNSUITABLE( -5117, "This AP is in provisioning, rebooting or upgrading. Please wait for a few minutes and try again."),
    MESH_SCAN_AP_NOT_READY( -5117, "This AP is in provisioning, rebooting or upgrading. Please wait for a few minutes and try again."),
    /**
     * -5118 and -5119 carry the same message, so a scan failure and a scan timeout differ only by
     * code.
     */
    MESH_SCAN_FAIL( -5118, "Failed to search candidate uplink APs."),
    MESH_SCAN_FAILED( -5118, "Failed to search candidate uplink APs."),
    MESH_SCAN_TIMEOUT( -5119, "Failed to search candidate uplink APs."),
    /**
     * -5120 to -5123 are single constants, and -5122 is about adoption rather than mesh.
     */
    MESH_NO_AVAILABLE_PARENT( -5120, "No available uplink APs."),
    MESH_NOT_VALID_PARENT( -5121, "Failed to link to a uplink AP."),
    ADOPT_NOT_PENDING( -5122, "Failed to adopt this AP. The state of the AP to be adopted should be Pending."),
    FORGET_ALL_DOING(-5123,"The Forget All operation is in progress."),

    /**
     * Codes from -6001 cover operators, guests, vouchers and local users. -6001 to -6003 have two
     * names each.
     */
    DUPLICATE_OPERATOR( -6001, "Operator already existed."),
    OPERATOR_ALREADY_EXISTS( -6001, "Operator already existed."),
    DUPLICATE_OPERATOR_NAME( -6002, "Name already existed."),
    USER_NAME_ALREADY_EXISTS( -6002, "Name already existed."),
    DELETE_OPERATOR_NOT_EXIST( -6003, "Observer not exist."),
    OPERATOR_NOT_EXISTS( -6003, "Observer not exist."),

    /**
     * -6004 to -6006 have two or three names. For -6005, fromCode returns NO_SITE_PRIVILEGE.
     */
    HOT_SPOT_INVALID_USER_NAME( -6004, "Invalid user name."),
    INVALID_OPERATOR_NAME( -6004, "Invalid user name."),
    HOT_SPOT_NO_PRIVILEGE( -6005, "Current user has no privilege to visit any site."),
    OPERATOR_NO_PRIVILEGE( -6005, "Current user has no privilege to visit any site."),
    NO_SITE_PRIVILEGE( -6005, "Current user has no privilege to visit any site."),
    HOT_SPOT_LOGIN_AUTH_FAIL( -6006, "Login authentication failed."),
    OPERATOR_LOGIN_FAILED( -6006, "Login authentication failed."),
    /**
     * -6007 to -6009 have two names each, for the three ways extending a guest can fail.
     */
    EXTEND_GUEST_NOT_EXIST( -6007, "Extend Guest Fail: Guest Not Found."),
    EXTEND_GUEST_NOT_FOUND( -6007, "Extend Guest Fail: Guest Not Found."),
    EXTEND_OTHER_GUEST( -6008, "Extend Guest Fail: existed other valid guest."),
    VALID_GUEST_EXISTED( -6008, "Extend Guest Fail: existed other valid guest."),
    EXTEND_FAIL( -6009, "Extend Guest Fail."),
    EXTEND_GUEST_FAILED( -6009, "Extend Guest Fail."),
    /**
     * -6010 to -6013 are single constants. -6014 has two names.
     */
    VOUCHER_NUM_EXCEED(-6010,"The number of vouchers has reached the limit. New vouchers cannot be created."),
    DELETE_VOUCHER_NOT_EXIST(-6011,"Voucher not exists."),
    LOCAL_USER_NUM_EXCEED(-6012,"The number of local users has reached the limit. New local user cannot be created."),
    DUPLICATE_LOCAL_USER_NAME(-6013, "LocalUser is already existed."),
    DELETE_GUEST_NOT_EXIST( -6014, "Delete Guest Fail: Guest Not Found."),
    DELETE_GUEST_NOT_FOUND( -6014, "Delete Guest Fail: Guest Not Found."),
    /**
     * -6015 has one name and -6016 has two. -6017 to -6021 are single constants.
     */
    OPERATOR_HAS_NO_PRIVILEGE( -6015, "Current operator has no privilege."),
    NOT_HOTSPOT_OPERATOR( -6016, "Current user is not operator."),
    NOT_OPERATOR( -6016, "Current user is not operator."),
    UPLOAD_LOCAL_USER_FILE_NOT_EXIST( -6017, "The file is not existed!"),
    UPLOAD_LOCAL_USER_ENTRIES_FAIL( -6018, "Some entries failed to be imported due to incorrect content or format."),
    UPLOAD_LOCAL_USER_NUM_EXCEED( -6019, "The number of user has reached the limit."),
    OPERATOR_OVER_LIMIT( -6020, "The number of operators has reached the limit."),
    VOUCHER_OPERATION_FAILED( -6021, "Voucher operation failed."),

    /**
     * Codes from -7000 describe proxy connections. Four names share -7000, and fromCode(-7000)
     * returns CONNECT_CLOUD_ERROR.
     */
    CLOUD_PROXY_CONN_FAILED( -7000, "Failed to connect to server"),
    CONNECT_FAILED( -7000, "Failed to connect to server"),
    PROXY_CONNECT_FAILED( -7000, "Failed to connect to server"),
    CONNECT_CLOUD_ERROR( -7000, "Failed to connect to server"),
    /**
     * -7001 to -7004 have two names each. -7005 to -7010 are single constants.
     */
    CLOUD_PROXY_CONN_TIMEOUT( -7001, "Connected to server timeout"),
    CONNECT_TIMEOUT( -7001, "Connected to server timeout"),
    CLOUD_PROXY_RESUME_SERVER_KEY_FAILED( -7002, "Failed to resume server key"),
    RESUME_SERVER_KEY_FAILED( -7002, "Failed to resume server key"),
    CLOUD_PROXY_RESUME_SERVER_KEY_TIMEOUT( -7003, "Failed to resume server key, timeout"),
    RESUME_SERVER_KEY_TIMEOUT( -7003, "Failed to resume server key, timeout"),
    CLOUD_PROXY_RECONN_FAILED( -7004, "Failed to reconnect to proxy server"),
    RECONNECT_FAILED( -7004, "Failed to reconnect to proxy server"),
    RECONNECT_TIMEOUT( -7005, "Reconnect to proxy server timeout"),
    PROXY_CONNECTION_CLOSED( -7006, "Connection to proxy server closed"),
    INVALID_HELLO_INTERVAL( -7007, "Invalid hello interval from proxy server"),
    CONNECT_RESPONSE_ERROR( -7008, "Invalid connect response from proxy server"),
    RECONNECT_RESPONSE_ERROR( -7009, "Invalid reconnect response from proxy server"),
    RESUME_RESPONSE_ERROR( -7010, "Invalid resume response from proxy server"),

    /**
     * Codes from -7101 describe cloud binding and cloud users. No constant uses -7011 to -7100.
     */
    CLOUD_ACCESS_NOT_ENABLE( -7101, "Cloud access is not enabled."),
    CLOUD_ACCESS_DISABLED( -7101, "Cloud access is not enabled."),
    /**
     * -7102 has one constant. -7103 has three, with CLOUD_DEVICE_ID_MISSING last.
     */
    CLOUD_ACCOUNT_NOT_BOUND( -7102, "Controller not bind to this account."),
    CLOUD_DEVICE_HAS_NO_ID( -7103, "Device doesn't have an ID."),
    DEVICE_ID_NOT_EXIST( -7103, "Device doesn't have an ID."),
    CLOUD_DEVICE_ID_MISSING( -7103, "Device doesn't have an ID."),
    /**
     * -7104 has one name. -7105 has three, including CLOUD_OWNER_SYNCHRONIZED, which fromCode
     * returns.
     */
    CLOUD_BIND_NEW_OWNER_IS_NULL( -7104, "Device doesn't have new owner."),
    CLOUD_DEVICE_BOUND_ANOTHER_ACCOUNT( -7105, "This controller has been bound with another account."),
    DEVICE_BOUND_TO_OTHER_ACCOUNT( -7105, "This controller has been bound with another account."),
    CLOUD_OWNER_SYNCHRONIZED( -7105, "This controller has been bound with another account."),
    /**
     * The first -7106 constant carries different text from the two after it, so the lookups return
     * different messages for -7106.
     */
    CLOUD_DEVICE_NEED_BIND_OWNER( -7106, "Need bind TP-Link ID first."),
    DEVICE_NOT_BOUND( -7106, "Need bind cloud ID first."),
    CLOUD_OWNER_NOT_EXIST( -7106, "Need bind cloud ID first."),
    /**
     * -7107 has two names. -7108 has one.
     */
    CLOUD_SELECTED_SITE_EMPTY( -7107, "Please select at least one site."),
    SITE_LIST_EMPTY( -7107, "Please select at least one site."),
    CLOUD_SELECTED_SITE_NOT_EXIST( -7108, "One of selected sites doesn't exist."),
    /**
     * As with -7106, the first -7109 constant's message differs from its two aliases.
     * fromCode(-7109) returns CLOUD_USER_SITE_MISSING.
     */
    CLOUD_FIND_NO_SITE_FROM_DB( -7109, "Can't find any site to assign to your TP-Link ID."),
    NO_SITE_AVAILABLE( -7109, "Can't find any site to assign to your cloud ID."),
    CLOUD_USER_SITE_MISSING( -7109, "Can't find any site to assign to your cloud ID."),
    /**
     * -7110 to -7116 each have three names except -7111, which also has three. In each group the
     * last name, prefixed CLOUD_, is what fromCode returns.
     */
    CLOUD_REMOVE_USER_NOT_EXIST( -7110, "Cloud user to remove doesn't exist."),
    USER_TO_DELETE_NOT_FOUND( -7110, "Cloud user to remove doesn't exist."),
    CLOUD_USER_TO_DELETE_NOT_FOUND( -7110, "Cloud user to remove doesn't exist."),
    CLOUD_HTTPS_API_FAILED( -7111, "Cannot get response from server."),
    CLOUD_REQUEST_FAILED( -7111, "Cannot get response from server."),
    CLOUD_ACCOUNT_REQUEST_FAILED( -7111, "Cannot get response from server."),
    CLOUD_USER_CANNOT_BE_ADMIN( -7112, "Cloud user can't be an administrator."),
    ADMIN_ROLE_NOT_ALLOWED( -7112, "Cloud user can't be an administrator."),
    CLOUD_USER_ADMIN_ROLE_NOT_ALLOWED( -7112, "Cloud user can't be an administrator."),
    CLOUD_DUPLICATE_CLOUD_USER( -7113, "Cloud user is controller owner."),
    USER_IS_OWNER( -7113, "Cloud user is controller owner."),
    CLOUD_USER_IS_OWNER( -7113, "Cloud user is controller owner."),
    CLOUD_CONTROLLER_ALREADY_BOUND( -7114, "Controller already bound."),
    ALREADY_BOUND( -7114, "Controller already bound."),
    CLOUD_ALREADY_BOUND( -7114, "Controller already bound."),
    CLOUD_MODIFY_USER_NOT_EXIST(-7115, "Cloud user to modify not exist."),
    USER_TO_MODIFY_NOT_FOUND(-7115, "Cloud user to modify not exist."),
    CLOUD_USER_TO_MODIFY_NOT_FOUND(-7115, "Cloud user to modify not exist."),
    CLOUD_MODIFY_USER_CANNOT_BE_OWNER( -7116, "Not allowed to modify owner."),
    OWNER_NOT_MODIFIABLE( -7116, "Not allowed to modify owner."),
    CLOUD_OWNER_NOT_MODIFIABLE( -7116, "Not allowed to modify owner."),
    /**
     * -7117, -7118 and -7119 have two names each. -7120 has three.
     */
    CLOUD_REQUEST_TIMEOUT( -7117, "Request timeout."),
    UNBIND_TIMEOUT( -7117, "Request timeout."),
    CLOUD_ALIAS_LENGTH_INVALID( -7118, "Controller name should be 1 to 32 characters."),
    INVALID_CONTROLLER_NAME( -7118, "Controller name should be 1 to 32 characters."),
    CLOUD_NETWORK_CONNECTION_ERROR( -7119, "Operation failed. Network connection error."),
    NETWORK_ERROR( -7119, "Operation failed. Network connection error."),
    CLOUD_USER_ALREADY_EXIST( -7120, "This cloud user already exists."),
    CLOUD_USER_ALREADY_ADDED( -7120, "This cloud user already exists."),
    CLOUD_USER_EXISTS( -7120, "This cloud user already exists."),
    /**
     * -7121 has two names. -7122 to -7124 are single constants.
     */
    CLOUD_USER_NOT_FOUND( -7121, "Cloud user doesn't exist."),
    USER_NOT_FOUND( -7121, "Cloud user doesn't exist."),
    CLOUD_UNBIND_FAILED( -7122, "Failed to unbind the controller."),
    APPLY_DEVICE_ID_FAILED( -7123, "Failed to apply device ID."),
    CLOUD_ADD_USER_FAILED( -7124, "Failed to add cloud user."),

    /**
     * Codes from -9001 cover controller firmware and command execution. -9003 has three names,
     * with COMMAND_ERROR last.
     */
    CONTROLLER_UPGRADING( -9001, "Controller is upgrading."),
    CLOUD_KEY_UPGRADE_IN_PROGRESS( -9001, "Controller is upgrading."),
    UPLOAD_FILE_FAILED( -9002, "Upload firmware file failed."),
    RUN_COMMAND_ERROR( -9003, "Run command error."),
    EXECUTE_FAILED( -9003, "Run command error."),
    COMMAND_ERROR( -9003, "Run command error."),
    /**
     * Two names share -9004. -9100 to -9105 below each have one constant.
     */
    NO_AUTO_BACKUP_PATH_ERROR(-9004, "There is no removable devices to store auto backup files."),
    NO_AVAILABLE_SAVING_PATH(-9004, "There is no removable devices to store auto backup files."),
    UPGRADE_FAILED( -9100, "Upgrade failed."),
    UPGRADE_ILLEGAL( -9101, "Firmware file is illegal."),
    UPGRADE_MD5_FAIL( -9102, "Check MD5 failed."),
    UPGRADE_RSA_FAIL( -9103, "Check RSA failed."),
    UPGRADE_INCOMPATIBLE( -9104, "Firmware is incompatible."),
    UPGRADE_INVALID( -9105, "Unrecognized upgrade result."),
    /**
     * -9200 has one constant, -9201 has two and -9202 has one.
     */
    CONTROLLER_FIRMWARE_IS_DOWNLOADING( -9200, "Firmware of cloud controller is already downloading, can not download again."),
    DOWNLOAD_CONTROLLER_FIRMWARE_ERROR( -9201, "Failed to download firmware of cloud controller."),
    CLOUD_KEY_FW_DOWNLOAD_FAILED( -9201, "Failed to download firmware of cloud controller."),
    CLOUD_KEY_FW_DOWNLOAD_NETWORK_ERROR( -9202, "Failed to download firmware of cloud controller, please check network."),

    /**
     * Codes from -20001 to -20024 carry cloud account results. Most have one or two names.
     */
    CLOUD_ERROR_MAIL_FORMAT_ERROR(-20001, "E-mail format error"),
    CLOUD_ERROR_USERNAME_FORMAT_ERROR(-20002, "Username format error"),
    CLOUD_ERROR_DEVICE_ID_NOT_FOUND(-20003, "Device id not found"),
    CLOUD_DEVICE_NOT_FOUND(-20003, "Device id not found"),
    CLOUD_ERROR_DEVICE_HAS_BIND_OTHER_ACCOUNT(-20004, "Device has bind other account"),
    CLOUD_DEVICE_BOUND_TO_OTHER_ACCOUNT(-20004, "Device has bind other account"),
    CLOUD_ERROR_DEVICE_HAS_UNBIND(-20005, "Device has unbinded"),
    CLOUD_DEVICE_NOT_BOUND(-20005, "Device has unbinded"),
    CLOUD_ERROR_USER_NUM_OUT_OF_RANGE(-20006, "user number out of range"),
    MAX_USER_NUM(-20006, "user number out of range"),
    CLOUD_ERROR_ACCOUNT_PERMISSION_DENIED(-20007, "Account permission denied"),
    CLOUD_OWNER_MISMATCH(-20007, "Account permission denied"),
    CLOUD_ERROR_DEVICE_ALIAS_FORMAT_ERROR(-20008, "Device alias format error"),
    CLOUD_ERROR_REMOVE_OWNER_USER(-20009, "Remove owner as user"),
    CLOUD_REMOVE_USER_FAILED(-20009, "Remove owner as user"),
    CLOUD_ERROR_ACCOUNT_NOT_FOUND(-20010, "Account not found"),
    NOT_EXISTED_USERNAME(-20010, "Account not found"),
    CLOUD_ERROR_PASSWORD_INCORRECT(-20011, "Password incorrect"),
    /**
     * Four names share -20012, including CLOUD_ADD_USER_DEVICE_INVALID, which fromCode(-20012)
     * returns.
     */
    CLOUD_ERROR_OWNER_NOT_EXIST(-20012, "owner not exist"),
    CLOUD_OWNER_NOT_FOUND(-20012, "owner not exist"),
    CLOUD_OWNER_NOT_FOUND_ON_CLOUD(-20012, "owner not exist"),
    CLOUD_ADD_USER_DEVICE_INVALID(-20012, "owner not exist"),
    CLOUD_ERROR_USER_NOT_EXIST(-20013, "user not exist"),
    CLOUD_ERROR_ACCOUNT_LOCKED(-20014, "Account locked"),
    CLOUD_ERROR_APPLY_SOFTWARE_DEVICE_ID_LIMITED(-20015, "Apply software deviceId request too frequently"),
    CLOUD_ERROR_DEVICE_NOT_CLOUD_KEY(-20016,"device illegal (not cloud key)"),
    CLOUD_ERROR_SOFTWARE_DEVICE_ID_ILLEGAL(-20017, "software deviceId illegal"),
    CLOUD_DEVICE_ID_NOT_EXIST(-20017, "software deviceId illegal"),
    /**
     * -20018 to -20024 are single constants, so each of these codes resolves to one constant.
     */
    CLOUD_ERROR_ACCOUNT_BIND_SOFTWARE_DEVICE_LIMIT(-20018, "The number of binding software controllers of this account has reached the limit."),
    CLOUD_ERROR_ACCOUNT_INACTIVE(-20019, "Your TP-Link ID needs to be activated."),
    INVALID_LEN(-20020, "Invalid length"),
    ACCOUNT_BE_DISABLE(-20021, "Account disabled"),
    INVALID_USERNAME_OR_PASSWORD(-20022, "Invalid username or password"),
    CIPHER_ERROR(-20023, "Cipher error"),
    INCOMPLETE_RESPONSE(-20024, "Incomplete response"),

    /**
     * Codes from -51000 describe launch and proxy sessions. No constant uses -51009, so it falls
     * back to GENERAL_ERROR.
     */
    LAUNCH_FAILED( -51000, "Failed to launch"),
    LAUNCH_CONNECTING( -51001, "Is connecting now, please wait."),
    PROXY_DISCONNECTED_AND_RECONNECTING( -51002, "Disconnected with controller, going to reconnect"),
    PROXY_DISCONNECTED_AND_RECONNECT_FAILED( -51003, "Disconnected with controller, and reconnect failed"),
    LAUNCH_TIMEOUT( -51004, "Connect to controller timeout"),
    LAUNCH_FAILED_NETWORK_TIMEOUT( -51005, "Network Timeout"),
    LAUNCH_FAILED_CHECK_DEVICE( -51006, "Failed to check device legality"),
    PROXY_DISCONNECTED_NEED_RECONNECT( -51007, "Disconnected with controller, need reconnect"),
    PROXY_SERVER_BUSY( -51008, "Proxy server is busy"),
    PROXY_CONNECTED_OTHER_REGION( -51010, "Controller not connected to the region"),
    INVALID_OMADA_CLOUD_URL( -51020, "Invalid omada cloud url"),
    /**
     * The two -51020 constants carry different messages. fromErrCode gives the one above, and
     * fromCode gives this one.
     */
    PROXY_SERVER_URL_INVALID( -51020, "Invalid cloud url"),

    /**
     * -51100 and -51101 are single constants. -51102 follows after a blank line.
     */
    PROXY_TRANSFER_STREAM_FAILED( -51100, "Failed to transfer stream."),
    PROXY_TRANSFER_STREAM_TIMEOUT( -51101, "Failed to transfer stream, timeout."),

    PROXY_TRANSFER_STREAM_DISCONNECTED( -51102, "Failed to transfer stream, controller disconnected"),
    LOGIN_OTHER_REGION_FAILED( -51103, "Failed to login to other region"),
    /**
     * -51104 has two names, with PROXY_SERVER_KEY_INVALID last. -51103 and -51105 are single
     * constants.
     */
    INVALID_SERVER_KEY( -51104, "Invalid serverKey."),
    PROXY_SERVER_KEY_INVALID( -51104, "Invalid serverKey."),
    PROXY_RECONNECT_DENIED( -51105, "Reconnect request denied."),

    /**
     * Two names share -51200. -51300 has one.
     */
    FILE_TOO_LARGE( -51200, "File is too large."),
    FILE_SIZE_TOO_LARGE( -51200, "File is too large."),

    CLOUD_DEVICE_OFFLINE( -51300, "Omada Controller is offline."),

    /**
     * -51401 to -51405 cover device tokens, and only -51403 has two names. -51410 and -51451 stand
     * alone.
     */
    CHECK_DEVICE_TOKEN_FAILED( -51401, "Failed to check device token."),
    DEVICE_TOKEN_EXPIRED( -51402, "deviceToken expired or not exist."),
    INVALID_DEVICE_TOKEN( -51403, "Invalid device token"),
    DEVICE_TOKEN_INVALID( -51403, "Invalid device token"),
    DEVICE_TOKEN_MISMATCH( -51404, "Device token mismatch"),
    GET_DEVICE_TOKEN_FAILED( -51405, "Failed to get device token."),
    MISSING_SERVER_KEY( -51410, "Missing server key in reconnect request"),
    DEVICE_ID_NOT_FOUND( -51451, "DeviceId not found"),

    /**
     * -52000 to -52009 are single constants, so both lookups agree on every code in this run.
     */
    INVALID_TOKEN( -52000, "Invalid access token"),
    ACCOUNT_NOT_EXIST( -52001, "Account not exist"),
    PWD_FAILED( -52002, "Password is wrong."),
    LOGIN_MAX_ATTEMPTS( -52003, "Has reached max attempt times."),
    ACCOUNT_NOT_ACTIVE( -52004, "Account is not activated."),
    INVALID_ACCOUNT_FORM( -52005, "Account id is invalid."),
    INVALID_PWD_FORM( -52006, "Password is invalid."),
    EMAIL_CONFLICT( -52007, "Email conflict with existing account."),
    ACCOUNT_ALREADY_ACTIVE( -52008, "Account is already activated."),
    LOGIN_AUTH_FAILED( -52009, "Log in authentication Failed."),

    /**
     * -52200 to -52206 are single constants, and they are the last codes in the list.
     */
    DEVICE_NOT_EXIST( -52200, "Device not exit."),
    DEVICE_OFFLINE( -52201, "Device is offline."),
    DEVICE_ALREADY_BOUNDED( -52202, "Device is already bounded."),
    DEVICE_ALREADY_UNBOUNDED( -52203, "Device is already unbounded."),
    CAPTCHA_FAILED( -52204, "Captcha code you input is wrong."),
    CAPTCHA_EXPIRED( -52205, "Captcha code you input is expired."),
    REQUEST_TOO_FREQUENT( -52206, "Request is too frequent"),
    /**
     * The semicolon closes the constant list. Java accepts the trailing comma before it, so a new
     * constant can be added above this line without editing the one before.
     */
    ;

    /**
     * errCode and errMsg are assigned only in the constructor, and no method here changes them, so
     * each constant keeps the code and message it was declared with.
     */
    private int errCode;
    private String errMsg;

    /**
     * Enum constructors are implicitly private, so the only instances are the constants listed
     * above, each built once when the enum class is initialised.
     */
    ResErrorCode(int errCode, String errMsg){
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    /**
     * Returns 0 for OK, NO_ERROR and SUCCESS and a negative number for every other constant, so a
     * caller can test getErrCode() < 0 for failure.
     */
    public int getErrCode(){
        return this.errCode;
    }

    /**
     * Same as getErrCode().
     */
    public int getCode() {
        return this.errCode;
    }

    /**
     * The message belongs to the constant, not to the code. For -1500 or -2105 the text depends on
     * which alias was used.
     */
    public String getErrMsg() {
        return this.errMsg;
    }

    /**
     * Same as getErrMsg().
     */
    public String getMsg() {
        return this.errMsg;
    }

    /**
     * Same as getErrMsg().
     */
    public String getMessage() {
        // getErrMsg, getMsg and getMessage all read the same field, so choosing one over another
        // never changes the text returned.
        return this.errMsg;
    }

    // Falls back to GENERAL_ERROR for unknown codes
    public static ResErrorCode fromErrCode(int i){
        // values() returns a fresh array in declaration order on each call, so every lookup copies
        // and scans the whole list, one comparison per constant.
        for(ResErrorCode code : ResErrorCode.values()){
            if(code.getErrCode() == i){
                // Returning on the first match gives the alias declared earliest. For example,
                // fromErrCode(-1001) stops at INVALID_REQUEST_PARAMS, and fromErrCode(-2049) at
                // TKIP_CANNOT_IN_11AC_ONLY_MODE.
                return code;
            }
        }

        // The returned constant carries -1, not the requested code.
        // fromErrCode(-2022).getErrCode() is -1, so the original number is lost unless the caller
        // keeps it.
        return GENERAL_ERROR;
    }

    /**
     * Like fromErrCode, but where several constants share the code it returns the one declared
     * last, so fromCode(0) gives SUCCESS and a switch on the result can name the later aliases.
     */
    public static ResErrorCode fromCode(int i) {
        // Starting from the fallback means an unknown code, such as -5025, returns GENERAL_ERROR
        // when no constant matches.
        ResErrorCode found = GENERAL_ERROR;
        // There is no early exit. Each later match overwrites found, so the last declared alias
        // wins: -1001 ends at INVALID_ID and -1 ends at REQUEST_FAILED.
        for (ResErrorCode code : ResErrorCode.values()) {
            if (code.getErrCode() == i) {
                found = code;
            }
        }
        // For a code with a single constant, such as -2089, the first and last match are the same,
        // so fromCode and fromErrCode return the same constant.
        return found;
    }
}
