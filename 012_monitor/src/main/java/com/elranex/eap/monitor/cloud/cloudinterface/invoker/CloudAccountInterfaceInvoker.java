/*
 * Implements the cloud account operations by turning each call into a JSON request posted through
 * the shared CloudHttpClient singleton, then mapping the cloud's JSON reply into an
 * OperationResponse. Most operations build a small params object and hand it to sendRequest, which
 * does the error mapping and the single retry. applySoftwareDeviceId instead reads eap.properties
 * and calls the client's applyDeviceId with a term id from generateTermId. After a successful
 * reply, binding a software device pushes state changes to the device service, the HTTP client and
 * the connection manager. Unbinding on a software controller notifies the connection manager.
 */
package com.elranex.eap.monitor.cloud.cloudinterface.invoker;

import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.monitor.cloud.cloudinterface.CloudAccountOperations;
import com.elranex.eap.monitor.cloud.device.service.ICloudDeviceService;
import com.elranex.eap.monitor.cloud.connection.CloudConnectionManager;
import com.elranex.eap.monitor.cloud.access.CloudHttpClient;
import com.elranex.eap.monitor.cloud.network.CloudHelper;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.state.HostUtil;
import com.tplink.eap.cloudsdk.client.ReconnectionEvent;

import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 云账号相关的操作
 */
@Component("cloudAccountInterface")
public class CloudAccountInterfaceInvoker implements CloudAccountOperations {
    private static final Logger LOGGER = LoggerFactory.getLogger(CloudAccountInterfaceInvoker.class);

    /**
     * Injected by Spring; only bindSoftwareDevice uses it, to record that the device id is now
     * bound.
     */
    @Autowired
    private ICloudDeviceService deviceService;

    @Override
    public OperationResponse getDeviceUserInfo(String deviceId) {
        JSONObject params = new JSONObject();
        params.put("deviceId", deviceId);
        // The third argument enables one retry in sendRequest; every operation in this class
        // passes true.
        return sendRequest("getDeviceUserInfo", params, true);
    }

    @Override
    public OperationResponse applySoftwareDeviceId(String appName, String softwareVer) {
        Map<String, String> requestParams = new HashMap<>();

        // Build apply ID params
        Configuration config = ConfigurationLoader.load("eap.properties");
        // Without eap.properties no request is sent and CONFIG_NOT_FOUND is returned.
        if (config == null) {
            return new OperationResponse(ResErrorCode.CONFIG_NOT_FOUND);
        }

        requestParams.put("appName", config.getProperty("cloud.software.appName"));
        requestParams.put("termID", generateTermId());
        requestParams.put("ospf", config.getProperty("cloud.software.ospf"));
        requestParams.put("appVer", config.getProperty("eap.version"));

        LOGGER.debug("Build applySoftwareDeviceId request, params: {}", requestParams.toString());

        LOGGER.debug("Applying new device ID...");

        JSONObject responseJson = null;
        // Starts as CLOUD_REQUEST_FAILED, so a thrown exception, a null reply or a reply without
        // error_code all return this failure code unchanged.
        OperationResponse res = new OperationResponse(ResErrorCode.CLOUD_REQUEST_FAILED);

        try {
            // 请求云端发放deviceId
            responseJson = CloudHttpClient.getInstance().applyDeviceId(requestParams, appName, softwareVer);
        } catch (Exception e) {
            LOGGER.debug("Failed to send apply device id request: {}", e.getMessage());
            return res;
        }

        if (null == responseJson) {
            return res;
        }

        // Only replies carrying error_code are mapped: CloudHelper.toErrorCode converts the
        // numeric code, and msg and result are copied, or cleared when absent.
        if (responseJson.has("error_code")) {
            res.setErrorCode(CloudHelper.toErrorCode(responseJson.getInt("error_code")));
            if (responseJson.has("msg")) {
                res.setMsg(responseJson.getString("msg"));
            } else {
                res.setMsg(null);
            }

            if (responseJson.has("result")) {
                res.setResult(responseJson.get("result"));
            } else {
                res.setResult(null);
            }

            LOGGER.debug("SEND HTTPS request to Cloud server: applySoftwareDeviceId, "
                            + "errorCode: {}, msg: {}",
                    res.getErrorCode(), res.getMsg());
        }

        return res;
    }

    /**
     * Builds a terminal id from the hardware address of the first listed interface, starting at
     * byte index 3, as two uppercase hex digits per byte. It then appends month, day, hour, minute
     * and second as two digits each. For a six-byte MAC ending 1A:2B:3C at 14:07:09 on 5 March,
     * the result is 1A2B3C0305140709.
     */
    public static String generateTermId() {
        StringBuilder mac = new StringBuilder();
        List<InterfaceAddress> list = HostUtil.getInterfaceAddresses();

        // With no interfaces, no hardware address or a MAC error the id is only the ten time
        // digits.
        if (list != null && list.size() > 0) {
            try {
                // NOTE: use mac of first interface
                NetworkInterface ni = NetworkInterface.getByInetAddress(list.get(0).getAddress());
                // Either lookup can yield null when the address has no interface or the interface
                // has no hardware address; both leave the MAC part empty.
                byte[] macAddr = ni == null ? null : ni.getHardwareAddress();
                // A hardware address of four bytes or fewer contributes nothing, because copying
                // starts at index 3.
                for (int i = 3; macAddr != null && i < macAddr.length; i++) {
                    mac.append(String.format("%02X", macAddr[i]));
                }
            } catch (SocketException e) {
                LOGGER.error("Get MAC address error.");
            }
        }

        Calendar c = Calendar.getInstance();

        // Calendar.MONTH is zero-based, hence the plus one; Calendar.getInstance uses the JVM's
        // default time zone.
        mac.append(String.format("%02d%02d%02d%02d%02d",
                c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE),
                c.get(Calendar.SECOND)));
        return mac.toString();
    }

    @Override
    public OperationResponse bindDevice(String deviceId, String accountId, String password) {
        JSONObject params = new JSONObject();
        params.put("deviceId", deviceId);
        params.put("cloudUserName", accountId);
        params.put("cloudPassword", password);
        return sendRequest("bindDevice", params, true);
    }

    @Override
    public OperationResponse bindSoftwareDevice(String deviceId, String accountId, String password) {
        JSONObject params = new JSONObject();
        params.put("deviceId", deviceId);
        params.put("cloudUserName", accountId);
        params.put("cloudPassword", password);
        // Only on success are the follow-up steps taken: the device service marks the id as bound,
        // the HTTP client is told, and the connection manager receives DEVICE_BINDED, in that
        // order.
        OperationResponse res = sendRequest("bindSoftwareDevice", params, true);
        if (res.success()) {
            deviceService.setDeviceIdBound();
            CloudHttpClient.getInstance().onDeviceBound();
            CloudConnectionManager.getInstance().notifyEvent(ReconnectionEvent.DEVICE_BINDED);
        }
        return res;
    }

    @Override
    public OperationResponse checkDeviceBindStatus(String deviceId, String accountId) {
        JSONObject params = new JSONObject();
        params.put("deviceId", deviceId);
        params.put("accountId", accountId);
        return sendRequest("checkDeviceBindStatus", params, true);
    }

    @Override
    public OperationResponse checkDeviceBindStatusWithEmail(String deviceId, String accountId,
                                                            boolean emailNeeded) {
        JSONObject params = new JSONObject();
        params.put("deviceId", deviceId);
        params.put("accountId", accountId);
        // 是否返回邮箱
        params.put("emailNeeded", emailNeeded);
        // Uses the same cloud action as checkDeviceBindStatus; only the added emailNeeded flag
        // differs.
        return sendRequest("checkDeviceBindStatus", params, true);
    }

    @Override
    public OperationResponse unbindDevice(String deviceId, String accountId) {
        JSONObject params = new JSONObject();
        params.put("deviceId", deviceId);
        params.put("accountId", accountId);
        // Uses the account-id variant of the unbind action; DEVICE_UNBOUND is raised only for a
        // software controller and only after a successful reply.
        OperationResponse res = sendRequest("unbindDeviceWithAccountId", params, true);
        if (res.success() && CommonUtils.isSoftwareController()) {
            CloudConnectionManager.getInstance().notifyEvent(ReconnectionEvent.DEVICE_UNBOUND);
        }
        return res;
    }

    @Override
    public OperationResponse addDeviceUser(String deviceId, String userId, String deviceUser) {
        JSONObject params = new JSONObject();
        params.put("deviceId", deviceId);
        // The keys ownerAccount and userAccount differ from those of removeDeviceUser, which posts
        // ownerAccountId and userAccountId to its own action.
        params.put("ownerAccount", userId);
        params.put("userAccount", deviceUser);
        return sendRequest("addDeviceUser", params, true);
    }

    @Override
    public OperationResponse removeDeviceUser(String deviceId, String userId, String deviceUser) {
        JSONObject params = new JSONObject();
        params.put("deviceId", deviceId);
        params.put("ownerAccountId", userId);
        params.put("userAccountId", deviceUser);
        return sendRequest("removeDeviceUserWithAccountId", params, true);
    }

    @Override
    public OperationResponse updateAlias(String deviceId, String aliasName) {
        JSONObject params = new JSONObject();
        params.put("deviceId", deviceId);
        params.put("alias", aliasName);
        return sendRequest("updateAlias", params, true);
    }

    /**
     * Posts action with params and converts the reply. A thrown exception, a null reply or a reply
     * without error_code returns CLOUD_ACCOUNT_REQUEST_FAILED, and error code -10000 returns the
     * same without reading msg or result. For -25001 or -25002 with isRetry true, the same request
     * is sent once more with isRetry false, and the outcome of that second call is returned as it
     * is.
     */
    private OperationResponse sendRequest(String action, JSONObject params, boolean isRetry) {
        CloudHttpClient client = CloudHttpClient.getInstance();
        JSONObject responseJson = null;
        OperationResponse res = new OperationResponse(ResErrorCode.CLOUD_ACCOUNT_REQUEST_FAILED);
        try {
            responseJson = client.post(action, params);
        } catch (Exception e) {
            LOGGER.debug("Failed to send HTTPS : {}", e.getMessage());
            return res;
        }

        if (null == responseJson) {
            return res;
        }

        if (responseJson.has("error_code")) {
            int errorCode = responseJson.getInt("error_code");
            if (errorCode == -10000) {
                return res;
            }
            //遇到这两个错误码时重新请求一次
            if (errorCode == -25001 || errorCode == -25002) {
                if (isRetry) {
                    return sendRequest(action, params, false);
                }
            }
            // Every other code is mapped by CloudHelper.toErrorCode and returned with msg and
            // result copied when present; this includes the retry codes when they come back on the
            // second attempt.
            res.setErrorCode(CloudHelper.toErrorCode(errorCode));
            if (responseJson.has("msg")) {
                res.setMsg(responseJson.getString("msg"));
            } else {
                res.setMsg(null);
            }

            if (responseJson.has("result")) {
                res.setResult(responseJson.get("result"));
            } else {
                res.setResult(null);
            }

            LOGGER.debug("SEND HTTPS request to Cloud server: {}, errorCode: {}, msg: {}",
                    action, res.getErrorCode(), res.getMsg());
        }

        return res;
    }

}
