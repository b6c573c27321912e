/*
 * Fetches and caches the cloud device token for one service id and offers it under two interfaces.
 * getDeviceToken first serves a cached, unexpired token. Otherwise it resolves a device id and
 * asks requestServiceToken to post getDeviceTokenWithServices. From a successful reply it builds a
 * DeviceTokenModel with an absolute expiry and the service URL, then caches it. The cache is a
 * static map keyed by service id, so removeDeviceToken with that id, or clearDeviceTokens, forces
 * the next call to request a new token.
 */
package com.elranex.eap.monitor.cloud.cloudinterface.invoker;

import com.elranex.eap.monitor.cloud.access.CloudHttpClient;
import com.elranex.eap.monitor.cloud.cloudinterface.CloudDevInterface;
import com.elranex.eap.monitor.cloud.cloudinterface.ICloudDevInterface;
import com.elranex.eap.monitor.cloud.cloudinterface.model.DeviceTokenModel;
import com.elranex.eap.monitor.cloud.device.service.ICloudDeviceService;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.common.StringUtil;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 获取设备token相关的操作
 */
@Component("cloudDevInterface")
class CloudDevInterfaceImpl implements CloudDevInterface, ICloudDevInterface {
    private static final Logger LOGGER = LoggerFactory.getLogger(CloudDevInterfaceImpl.class);

    @Autowired
    private ICloudDeviceService deviceService;

    /**
     * Static, so every instance shares it; ConcurrentHashMap allows concurrent lookups and updates
     * without external locking. Only the nbu.omada.api key is ever written in this class.
     */
    private static final Map<String, DeviceTokenModel> tokenCache = new ConcurrentHashMap<>();
    public static final String ACTION_GET_DEVICE_TOKEN_WITH_SERVICES = "getDeviceTokenWithServices";

    @Override
    public DeviceTokenModel getDeviceToken(String deviceId) {
        // The cache is looked up by service id alone, so a cached token is returned whatever
        // deviceId is passed.
        DeviceTokenModel deviceToken = tokenCache.get("nbu.omada.api");
        // expiresIn holds an absolute time in milliseconds
        if (deviceToken != null && deviceToken.getExpiresIn() > System.currentTimeMillis()) {
            LOGGER.debug("deviceToken already exist");
            return deviceToken;
        }

        // A null or empty argument falls back to the id held by the device service; if that is
        // empty too, null is returned and no request is sent.
        if (StringUtil.isEmpty(deviceId)) {
            deviceId = deviceService.getDeviceId();
        }
        if (StringUtil.isEmpty(deviceId)) {
            LOGGER.error("No deviceId found");
            return null;
        }

        OperationResponse res = requestServiceToken(deviceId, "nbu.omada.api");
        if (!res.success()) {
            return null;
        }

        try {
            JSONObject resultData = (JSONObject) res.getResult();
            deviceToken = new DeviceTokenModel();
            deviceToken.setDeviceToken(resultData.getString("deviceToken"));
            // The reply gives seconds, and multiplying by 1000L keeps the product in long. For
            // expiresIn 3600, the token expires 3,600,000 ms after now.
            deviceToken.setExpiresIn(System.currentTimeMillis() + resultData.getInt("expiresIn") * 1000L);
            JSONObject serviceUrls = resultData.getJSONObject("serviceUrls");
            String url = serviceUrls.optString("nbu.omada.api");
            // A reply without a URL for the service yields null, and nothing is cached.
            if (StringUtil.isEmpty(url)) {
                LOGGER.warn("Find no serviceUrl with {}", "nbu.omada.api");
                return null;
            }
            deviceToken.setServiceUrl(url);
            tokenCache.put("nbu.omada.api", deviceToken);
            return deviceToken;
        } catch (Exception e) {
            LOGGER.warn(e.toString(), e);
        }

        return null;
    }

    /**
     * Posts the device id with a one-element serviceIds array. An IOException or a null reply
     * gives CLOUD_REQUEST_FAILED, and error_code 0 gives SUCCESS carrying the result object. Any
     * other code, a reply without error_code or a missing result gives
     * CommonResponses.REQUEST_FAILED.
     */
    private OperationResponse requestServiceToken(String deviceId, String service) {
        JSONObject params = new JSONObject();
        params.put("deviceId", deviceId);
        JSONArray serviceIds = new JSONArray();
        serviceIds.add(service);
        params.put("serviceIds", serviceIds);
        CloudHttpClient client = CloudHttpClient.getInstance();
        JSONObject responseJson = null;
        try {
            responseJson = client.post(ACTION_GET_DEVICE_TOKEN_WITH_SERVICES, params);
        } catch (IOException e) {
            LOGGER.info("Exception occurs when sending request('{}'): {}", ACTION_GET_DEVICE_TOKEN_WITH_SERVICES,
                    e.toString());
            LOGGER.debug(e.toString(), e);
            return new OperationResponse(ResErrorCode.CLOUD_REQUEST_FAILED);
        }

        if (null == responseJson) {
            return new OperationResponse(ResErrorCode.CLOUD_REQUEST_FAILED);
        }
        try {
            switch (responseJson.getInt("error_code")) {
                case 0:
                    return new OperationResponse(ResErrorCode.SUCCESS,
                            responseJson.getJSONObject("result"));
                default:
                    LOGGER.warn("getDeviceTokenWithServices failed, err is {}", responseJson.getString("msg"));
                    break;
            }
        } catch (Exception e) {
            LOGGER.warn(e.toString(), e);
        }

        return CommonResponses.REQUEST_FAILED;
    }

    @Override
    public void removeDeviceToken(String service) {
        tokenCache.remove(service);
    }

    @Override
    public void clearDeviceTokens() {
        tokenCache.clear();
    }

    /**
     * The same token as {@link #getDeviceToken}, under the name the cloud device and proxy
     * services call.
     */
    @Override
    public DeviceTokenModel getOmadaCloudDeviceToken(String deviceId) {
        return getDeviceToken(deviceId);
    }

    /**
     * Same as {@link #clearDeviceTokens}.
     */
    @Override
    public void removeAllDeviceToken() {
        clearDeviceTokens();
    }

}
