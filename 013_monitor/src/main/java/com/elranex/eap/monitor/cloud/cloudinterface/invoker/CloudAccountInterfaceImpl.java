/*
 * Sends cloud account requests for the controller and turns each JSON reply into an
 * OperationResponse. Every public call except applySoftwareDeviceId builds a JSONObject of
 * parameters and goes through sendRequest. sendRequest starts from a CLOUD_REQUEST_FAILED
 * response, retries two cloud codes once, and copies msg and result when error_code is present.
 * applySoftwareDeviceId instead reads eap.properties, builds a terminal id from a MAC address or
 * random bits, and handles its reply itself without retry. A successful software bind, and an
 * unbind on a software controller, also raise an event on CloudConnectionManager.
 */
package com.elranex.eap.monitor.cloud.cloudinterface.invoker;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.constants.ProductInfo;
import com.elranex.eap.monitor.cloud.client.CloudApiClient;
import com.elranex.eap.monitor.cloud.connection.CloudConnectionManager;
import com.elranex.eap.monitor.cloud.cloudinterface.ICloudAccountInterface;
import com.elranex.eap.monitor.cloud.device.service.ICloudDeviceService;
import com.elranex.eap.monitor.cloud.network.CloudHelper;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.network.KeyProvider;
import com.tplink.eap.cloudsdk.client.ReconnectionEvent;

import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls the cloud API through the CloudApiClient singleton and maps cloud error codes with
 * CloudHelper.toErrorCode. cloudDeviceService must be set before bindSoftwareDevice succeeds.
 */
@KeepClass
public class CloudAccountInterfaceImpl implements ICloudAccountInterface {
    private static final Logger logger = LoggerFactory.getLogger(CloudAccountInterfaceImpl.class);
    /**
     * These are the keys read from each cloud JSON reply; a reply without error_code is treated as
     * a failed request.
     */
    private static final String KEY_RESULT = "result";
    private static final String KEY_ERROR_CODE = "error_code";
    private static final String KEY_MSG = "msg";
    /**
     * Read only by bindSoftwareDevice, and only after the cloud reports success.
     */
    private ICloudDeviceService cloudDeviceService;

    public void setCloudDeviceService(ICloudDeviceService cloudDeviceService) {
        this.cloudDeviceService = cloudDeviceService;
    }

    /**
     * Requests a new device id. A missing eap.properties gives CONFIG_NOT_FOUND, and a thrown
     * call, a null reply or a reply without error_code gives APPLY_DEVICE_ID_FAILED. Unlike
     * sendRequest there is no retry and no special case for -10000; any error_code, 0 included, is
     * mapped by CloudHelper.toErrorCode.
     */
    @Override
    public OperationResponse applySoftwareDeviceId(String cloudUserName, String cloudPassword) {
        Map<String, String> params = new HashMap<>();
        Configuration properties = ConfigurationLoader.load("eap.properties");
        if (null == properties) {
            return new OperationResponse(ResErrorCode.CONFIG_NOT_FOUND);
        }
        // appName and ospf come from eap.properties, while termID is built anew on every call from
        // a MAC plus the clock, or from random bits.
        params.put("appName", properties.getProperty("cloud.software.appName"));
        params.put("termID", buildTermId());
        params.put("ospf", properties.getProperty("cloud.software.ospf"));
        params.put("appVer", ProductInfo.version);
        logger.debug("Build applySoftwareDeviceId request, params: {}", params.toString());

        logger.debug("Applying new device ID...");
        // This is the default result for every early return below; its error code is replaced only
        // once the reply carries error_code.
        OperationResponse response = new OperationResponse(ResErrorCode.APPLY_DEVICE_ID_FAILED);
        JSONObject applyRes;
        try {
            applyRes = CloudApiClient.getInstance().applyDeviceId(params, cloudUserName, cloudPassword);
        } catch (Exception e) {
            logger.warn("Failed to send apply device id request");
            logger.warn(e.toString(), e);
            return response;
        }
        if (null == applyRes) {
            logger.warn("applyRes is null");
            return response;
        }
        if (JsonUtils.hasKey(applyRes, KEY_ERROR_CODE)) {
            int errorCode = applyRes.getInt(KEY_ERROR_CODE);
            if (errorCode != 0) {
                logger.warn("Request: {}, errorCode: {}, msg: {}",
                        "applySoftwareDeviceId", errorCode, applyRes.get(KEY_MSG));
            }

            response.setErrorCode(CloudHelper.toErrorCode(errorCode));
            if (JsonUtils.hasKey(applyRes, KEY_MSG)) {
                response.setMsg(applyRes.getString(KEY_MSG));
            } else {
                response.setMsg(null);
            }
            if (JsonUtils.hasKey(applyRes, KEY_RESULT)) {
                response.setResult(applyRes.get(KEY_RESULT));
            } else {
                response.setResult(null);
            }
            logger.debug("SEND HTTPS request to Cloud server: applySoftwareDeviceId, " +
                    "errorCode: {}, msg: {}", response.getErrorCode(), response.getMsg());
        } else {
            return response;
        }
        return response;
    }

    /**
     * XORs the high 64 bits of one random UUID with the low 64 bits of another, giving a 64-bit
     * fallback terminal id.
     */
    private long createRandomId() {
        UUID uuid1 = UUID.randomUUID();
        UUID uuid2 = UUID.randomUUID();
        return uuid1.getMostSignificantBits() ^ uuid2.getLeastSignificantBits();
    }

    // last three MAC bytes plus the current date and time, or a random id if no MAC is found
    private String buildTermId() {
        // Example: MAC 00:11:22:AA:BB:CC read on 3 March at 14:05:09 gives AABBCC plus 0303140509,
        // that is AABBCC0303140509. The %016X fallback also yields 16 hex digits, so both paths
        // give 16 characters.
        StringBuilder termId = new StringBuilder();

        List<InterfaceAddress> localAddresses = KeyProvider.getLocalAddresses();

        // Addresses are tried in order. A null MAC, or an exception such as the one thrown when
        // getByInetAddress finds no interface and returns null, moves on to the next address. The
        // first non-null MAC ends the search even if its length is wrong.
        if (localAddresses != null && localAddresses.size() > 0) {
            for (InterfaceAddress localAddress : localAddresses) {
                try {
                    NetworkInterface networkInterface = NetworkInterface.getByInetAddress(localAddress.getAddress());
                    byte[] mac = networkInterface.getHardwareAddress();

                    if (mac == null) {
                        logger.warn("{}: MAC address is null.", localAddress.getAddress().getHostAddress());
                        continue;
                    }

                    // Skips the first three bytes, so a 6-byte MAC contributes its last 3 bytes as
                    // 6 hex digits. Any other hardware address length gives another digit count
                    // and falls to the random id below.
                    for (int i = 3; i < mac.length; i++) {
                        termId.append(String.format("%02X", mac[i]));
                    }

                    break;
                } catch (Exception ex) {
                    logger.error("Get MAC address of {} error.", localAddress.getAddress().getHostAddress(), ex);
                }
            }
        }

        // Exactly 6 hex digits are needed, and only a 6-byte MAC produces them.
        if (termId.length() != 6) {
            logger.info("Use mac address to create termId failed, trying to use uuid instead.");
            return String.format("%016X", createRandomId());
        }

        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1. Each field is at most two digits and is
        // zero-padded, so the suffix is always 10 characters.
        termId.append(String.format("%02d%02d%02d%02d%02d",
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND)
        ));
        return termId.toString();
    }

    @Override
    public OperationResponse bindDevice(String deviceId, String cloudUserName, String cloudPassword) {
        JSONObject params = new JSONObject();
        params.put("deviceId", deviceId);
        params.put("cloudUserName", cloudUserName);
        params.put("cloudPassword", cloudPassword);
        return sendRequest("bindDevice", params, true);
    }

    /**
     * On success, marks the device id as bound through cloudDeviceService, then refreshes the
     * CloudApiClient, then raises DEVICE_BINDED, in that order. A failed reply changes no local
     * state. bindDevice sends the same parameters but does none of this.
     */
    @Override
    public OperationResponse bindSoftwareDevice(String deviceId, String cloudUserName, String cloudPassword) {
        JSONObject params = new JSONObject();
        params.put("deviceId", deviceId);
        params.put("cloudUserName", cloudUserName);
        params.put("cloudPassword", cloudPassword);
        OperationResponse res = sendRequest("bindSoftwareDevice", params, true);
        if (res.success()) {
            this.cloudDeviceService.setDeviceIdBound();
            CloudApiClient.getInstance().refresh();
            CloudConnectionManager.getInstance().notifyEvent(ReconnectionEvent.DEVICE_BINDED);
        }
        return res;
    }

    @Override
    public OperationResponse getDeviceUserInfo(String deviceId) {
        JSONObject params = new JSONObject();
        params.put("deviceId", deviceId);
        return sendRequest("getDeviceUserInfo", params, true);
    }

    @Override
    public OperationResponse checkDeviceBindStatus(String deviceId, String ownerAccountId) {
        JSONObject params = new JSONObject();
        params.put("deviceId", deviceId);
        params.put("accountId", ownerAccountId);
        return sendRequest("checkDeviceBindStatus", params, true);
    }

    /**
     * Sends the same checkDeviceBindStatus method as the two-argument overload, with emailNeeded
     * added to the parameters.
     */
    @Override
    public OperationResponse checkDeviceBindStatus(String deviceId, String ownerAccountId, boolean emailNeeded) {
        JSONObject params = new JSONObject();
        params.put("deviceId", deviceId);
        params.put("accountId", ownerAccountId);
        params.put("emailNeeded", emailNeeded);
        return sendRequest("checkDeviceBindStatus", params, true);
    }

    /**
     * DEVICE_UNBOUND is raised only when the cloud reports success and the controller is a
     * software controller.
     */
    @Override
    public OperationResponse unbindDeviceWithAccountId(String deviceId, String ownerAccountId) {
        JSONObject params = new JSONObject();
        params.put("deviceId", deviceId);
        params.put("accountId", ownerAccountId);
        OperationResponse res = sendRequest("unbindDeviceWithAccountId", params, true);
        if (res.success() && CommonUtils.isSoftwareController()) {
            CloudConnectionManager.getInstance().notifyEvent(ReconnectionEvent.DEVICE_UNBOUND);
        }
        return res;
    }

    /**
     * The parameter keys here are ownerAccount and userAccount, whereas
     * removeDeviceUserWithAccountId sends ownerAccountId and userAccountId.
     */
    @Override
    public OperationResponse addDeviceUser(String deviceId, String ownerAccount, String userAccount) {
        JSONObject params = new JSONObject();
        params.put("deviceId", deviceId);
        params.put("ownerAccount", ownerAccount);
        params.put("userAccount", userAccount);
        return sendRequest("addDeviceUser", params, true);
    }

    @Override
    public OperationResponse removeDeviceUserWithAccountId(String deviceId, String ownerAccountId, String userAccountId) {
        JSONObject params = new JSONObject();
        params.put("deviceId", deviceId);
        params.put("ownerAccountId", ownerAccountId);
        params.put("userAccountId", userAccountId);
        return sendRequest("removeDeviceUserWithAccountId", params, true);
    }

    @Override
    public OperationResponse updateAlias(String deviceId, String alias) {
        JSONObject params = new JSONObject();
        params.put("deviceId", deviceId);
        params.put("alias", alias);
        return sendRequest("updateAlias", params, true);
    }

    /**
     * Sends one cloud method and maps its reply. Public callers pass retry true and the nested
     * call passes false, so a request is sent at most twice. A thrown call, a null reply, a reply
     * without error_code, or error_code -10000 each return CLOUD_REQUEST_FAILED unmapped.
     */
    private OperationResponse sendRequest(String method, JSONObject params, boolean retry) {
        CloudApiClient cloudApiClient = CloudApiClient.getInstance();
        JSONObject res;
        OperationResponse response = new OperationResponse(ResErrorCode.CLOUD_REQUEST_FAILED);
        try {
            res = cloudApiClient.sendRequest(method, params);
        } catch (Exception e) {
            logger.debug("Failed to send HTTPS : {}", e.getMessage());
            return response;
        }
        if (null == res) {
            return response;
        }
        if (JsonUtils.hasKey(res, KEY_ERROR_CODE)) {
            int errorCode = res.getInt(KEY_ERROR_CODE);
            if (errorCode != 0) {
                logger.warn("Request: {}, cloud errorCode: {}, msg: {}",
                        method, errorCode, res.get(KEY_MSG));
            }
            if (errorCode == -10000) {
                return response;
            }
            // these cloud errors are retried once
            if (errorCode == -25001 || errorCode == -25002) {
                if (retry) {
                    return sendRequest(method, params, false);
                }
            }
            // Any other code, 0 included, is translated by CloudHelper.toErrorCode, and msg and
            // result are copied when present or set to null otherwise.
            response.setErrorCode(CloudHelper.toErrorCode(errorCode));
            if (JsonUtils.hasKey(res, KEY_MSG)) {
                response.setMsg(res.getString(KEY_MSG));
            } else {
                response.setMsg(null);
            }
            if (JsonUtils.hasKey(res, KEY_RESULT)) {
                response.setResult(JsonUtils.hasKey(res, KEY_RESULT) ? res.get(KEY_RESULT) : null);
            } else {
                response.setResult(null);
            }
            logger.debug("SEND HTTPS request to Cloud server: {}, " +
                    "errorCode: {}, msg: {}", method, response.getErrorCode(), response.getMsg());

        } else {
            return response;
        }
        return response;
    }
}
