package com.elranex.eap.util;

import com.elranex.eap.domain.eapstats.DeviceMisc;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;

/**
 * Responses and limits the services share, under the names their callers use.
 * <p>
 * The responses are shared instances, like those of ConstVar: anything that changes one changes
 * it for every caller, so callers return them as they are. OperationResponse constants carry a
 * ResErrorCode (and its default message); OperationResult constants are the ones the older web
 * controllers return. Several names stand for the same response.
 */
public final class CommonResponses {

    private CommonResponses() {
    }

    // ---- OperationResponse: success ----

    public static final OperationResponse SUCCESS = new OperationResponse(ResErrorCode.OK);
    /**
     * An alias is the same instance, so == holds between aliases. Each alias must stay below the
     * constant it names, since static fields are initialized in text order.
     */
    public static final OperationResponse SUCCESS_RESPONSE = SUCCESS;
    public static final OperationResponse RESPONSE_SUCCESS = SUCCESS;
    public static final OperationResponse OK_RESPONSE = SUCCESS;
    public static final OperationResponse LOGIN_OK = SUCCESS;
    public static final OperationResponse LOGGED_OUT = SUCCESS;
    /** Answers the page's check that the local web server can be reached. */
    public static final OperationResponse LOCAL_WEB_ACCESSIBLE = SUCCESS;

    // ---- OperationResponse: invalid request ----

    public static final OperationResponse INVALID_PARAMS =
            new OperationResponse(ResErrorCode.INVALID_REQUEST_PARAMS);
    /**
     * Seven names share one response, so the response alone cannot tell an empty input from a
     * missing device id.
     */
    public static final OperationResponse INVALID_PARAMS_RESPONSE = INVALID_PARAMS;
    public static final OperationResponse INVALID_PARAMETER = INVALID_PARAMS;
    public static final OperationResponse INVALID_REQUEST = INVALID_PARAMS;
    public static final OperationResponse INVALID_REQUEST_RESPONSE = INVALID_PARAMS;
    public static final OperationResponse EMPTY_INPUT = INVALID_PARAMS;
    public static final OperationResponse DEVICE_ID_MISSING = INVALID_PARAMS;

    /** The request came through a kind of control the operation does not serve. */
    public static final OperationResponse UNSUPPORTED_CONTROL_TYPE =
            new OperationResponse(ResErrorCode.INVALID_REQUEST_TYPE);

    // ---- OperationResponse: session ----

    public static final OperationResponse MISSING_SESSION =
            new OperationResponse(ResErrorCode.USER_NOT_LOGIN);
    /**
     * Missing, broken and expired sessions all answer USER_NOT_LOGIN.
     */
    public static final OperationResponse SESSION_ERROR = MISSING_SESSION;
    public static final OperationResponse INVALID_SESSION = MISSING_SESSION;
    public static final OperationResponse SESSION_EXPIRED = MISSING_SESSION;

    // ---- OperationResponse: not found ----

    public static final OperationResponse SITE_ERROR = new OperationResponse(ResErrorCode.GET_SITE_FAILED);
    public static final OperationResponse ACCOUNT_NOT_FOUND =
            new OperationResponse(ResErrorCode.ACCOUNT_NOT_EXIST);

    // ---- OperationResponse: failure ----

    public static final OperationResponse GENERAL_ERROR = new OperationResponse(ResErrorCode.GENERAL_ERROR);
    /**
     * Every failure name from here to LOAD and SAVE is GENERAL_ERROR. Only SYSTEM_ERROR and its
     * aliases carry INTERNAL_SERVER_ERROR.
     */
    public static final OperationResponse FAILURE = GENERAL_ERROR;
    public static final OperationResponse FAILED = GENERAL_ERROR;
    public static final OperationResponse OPERATION_FAILED = GENERAL_ERROR;
    public static final OperationResponse REQUEST_FAILED = GENERAL_ERROR;
    public static final OperationResponse REQUEST_ERROR = GENERAL_ERROR;
    public static final OperationResponse LOAD_FAILED = GENERAL_ERROR;
    public static final OperationResponse LOAD_FILE_FAILED = GENERAL_ERROR;
    public static final OperationResponse SAVE_FAILED = GENERAL_ERROR;
    public static final OperationResponse SAVE_FILE_FAILED = GENERAL_ERROR;
    public static final OperationResponse TRANSFER_STREAM_ERROR = GENERAL_ERROR;
    public static final OperationResponse SYSTEM_ERROR =
            new OperationResponse(ResErrorCode.INTERNAL_SERVER_ERROR);
    /**
     * SERVICE_ERROR at the end of the class is this same instance too.
     */
    public static final OperationResponse INTERNAL_ERROR = SYSTEM_ERROR;

    // ---- OperationResult (web controllers) ----

    public static final OperationResult SUCCESS_RESULT = new OperationResult(true, null);
    /**
     * All four names are one result with no message.
     */
    public static final OperationResult RESULT_SUCCESS = SUCCESS_RESULT;
    public static final OperationResult OPERATION_SUCCESS = SUCCESS_RESULT;
    public static final OperationResult OK_RESULT = SUCCESS_RESULT;

    /**
     * The text belongs to the shared instance and is the same for every invalid parameter.
     */
    public static final OperationResult INVALID_PARAMETER_RESULT = new OperationResult(false, "Param error.");
    public static final OperationResult INVALID_PARAMS_RESULT = INVALID_PARAMETER_RESULT;
    public static final OperationResult NULL_PARAMETER = INVALID_PARAMETER_RESULT;

    public static final OperationResult FAILURE_RESULT = new OperationResult(false, null);
    /**
     * A missing item and a general failure give the same result with no message.
     */
    public static final OperationResult NOT_FOUND = FAILURE_RESULT;

    public static final OperationResult SAVE_FAILED_RESULT = new OperationResult(false, "DB operation Failed.");

    // ---- Limits (from ConstVar) ----

    /** MAC addresses in one MAC filter list. */
    public static final Integer MAX_MAC_ADDRESS_NUM = ConstVar.MAX_MACADDRESS_NUM;
    /** Scheduler profiles of a site, and time ranges of one profile. */
    public static final Integer MAX_PROFILE_NUM = ConstVar.MAX_SCHEDULER_NUM;
    /**
     * Like every limit here, read from ConstVar once when this class is initialized. These are
     * Integers, so compare them with equals or unbox them, not with ==.
     */
    public static final Integer MAX_PROFILE_TIME_NUM = ConstVar.MAX_PROFILETIME_NUM;
    /** SSIDs of one WLAN group and band. */
    public static final Integer MAX_SSID_NUM = ConstVar.MAX_SSID_NUM;
    /**
     * Both names are the same Integer as MAX_SSID_NUM.
     */
    public static final Integer MAX_SSIDS = MAX_SSID_NUM;
    public static final Integer DEFAULT_MAX_SSIDS = MAX_SSID_NUM;
    /** Free authentication (portal) policies of a site. */
    public static final Integer MAX_FREE_AUTH_POLICY_COUNT = ConstVar.MAX_POLICY_NUM;

    // ---- Helpers (as in ConstVar) ----

    /** The stored status code of an access point status name, see ConstVar.statusTrans. */
    public static Integer parseApStatus(String status) {
        // Delegates only; the mapping and how it treats unknown names are ConstVar's.
        return ConstVar.statusTrans(status);
    }

    /** Traffic as the statistics charts show it, see ConstVar.transferTraffic. */
    public static double formatTraffic(long traffic) {
        return ConstVar.transferTraffic(traffic);
    }

    /** The message sequence id of a setting record, see ConstVar.generateSettingSequece. */
    public static Integer sequenceIdFor(String recordId) {
        return ConstVar.generateSettingSequece(recordId);
    }

    /** Whether the device has a 5 GHz radio, see ConstVar.support5g. */
    public static boolean supports5g(DeviceMisc deviceMisc, String model) {
        return ConstVar.support5g(deviceMisc, model);
    }

    /** Whether the device supports 802.11ac, see ConstVar.supportAC. */
    public static boolean supportsAcMode(DeviceMisc deviceMisc, String model) {
        return ConstVar.supportAC(deviceMisc, model);
    }

    /** No service is registered for the requested method (ServiceDispatcher). */
    public static final OperationResponse SERVICE_NOT_FOUND =
            new OperationResponse(ResErrorCode.METHOD_NOT_SUPPORTED);
    /** The service registered for the method failed (ServiceDispatcher). */
    public static final OperationResponse SERVICE_ERROR = SYSTEM_ERROR;
}
