/*
 * Handles the cloud's createProxyChannel request. It checks the account and session IDs in the
 * request params, asks the proxy service to connect using the optional additional params, then
 * logs the cloud user in through the proxy, and writes the outcome into the response JSON. Because
 * isAsync returns false, ScmpServer queues this request for its background request thread, so the
 * proxy connect may block without holding the server lock. Each failure path writes an error code
 * and a message; success writes the error code and the proxy service's result.
 */
package com.elranex.eap.monitor.cloud.cloudkey.handler;

import com.elranex.eap.monitor.cloud.clouduser.service.CloudUserService;
import com.elranex.eap.monitor.cloud.proxy.service.IProxyService;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.spring.WebApplicationContextHolder;
import com.elranex.eap.util.common.StringUtil;

import org.json.JSONObject;
import org.springframework.web.context.WebApplicationContext;

class CreateProxyChannelHandler implements CloudKeyHandler {
    public static final String METHOD_NAME = "createProxyChannel";
    final ScmpServer server;

    CreateProxyChannelHandler(ScmpServer server) {
        this.server = server;
    }

    @Override
    public boolean isAsync() {
        return false;
    }

    @Override
    public void handle(JSONObject jsonPacket, JSONObject responsePacket) {
        // The ResErrorCode returned by createProxyChannel is dropped here; only what it writes
        // into responsePacket reaches the cloud.
        createProxyChannel(jsonPacket, responsePacket);
    }

    private ResErrorCode createProxyChannel(JSONObject jsonPacket, JSONObject responsePacket) {
        ScmpServer.log.debug("Start to CreateProxyChannel.");
        String accountId;
        String sessionId;
        JSONObject additionalParams;

        try {
            // getJSONObject and getString throw JSONException when params or either ID is absent,
            // and the outer catch turns that into GENERAL_ERROR. The check below covers IDs that
            // are present but empty.
            JSONObject params = jsonPacket.getJSONObject(ScmpPacket.PARAMS_KEY);
            accountId = params.getString(ScmpServer.ACCOUNT_ID_KEY);
            sessionId = params.getString(ScmpServer.SESSION_ID_KEY);

            if (StringUtil.isEmpty(accountId) || StringUtil.isEmpty(sessionId)) {
                ScmpServer.log.warn("Invalid CreateProxyChannelReq, accountId or sesseionId is null");
                responsePacket.put(ScmpPacket.ERROR_CODE_KEY, ResErrorCode.INVALID_PARAMETERS.getCode());
                responsePacket.put(ScmpPacket.MSG_KEY, ResErrorCode.INVALID_PARAMETERS.getMsg());
                return ResErrorCode.INVALID_PARAMETERS;
            }

            // optJSONObject yields null when additional is absent, and that null is passed on to
            // the proxy service as is.
            additionalParams = params.optJSONObject(ScmpServer.ADDITIONAL_KEY);
            ScmpServer.log.debug("additionalParams is {}",
                    additionalParams == null ? "null" : "not null");

            // 1.Create proxy channel
            WebApplicationContext webApplicationContext = WebApplicationContextHolder.getWebApplicationContext();
            // Beans are fetched from the web application context on every call, so the context
            // must be initialised before this request is handled.
            IProxyService proxyService =
                    (IProxyService) webApplicationContext.getBean("proxyService");
            CloudUserService cloudUserService =
                    (CloudUserService) webApplicationContext.getBean("cloudUserService");
            OperationResponse createResponse =
                    proxyService.handleConnectRequset(60,
                            additionalParams);

            // On connect failure the proxy service's own error code and message go to the cloud,
            // while the method returns PROXY_CONNECT_FAILED. The user login below is attempted
            // only after a successful connect.
            if (!createResponse.success()) {
                ScmpServer.log.warn("Connect to proxy cloud failed, err is {}",
                        createResponse.getMsg());
                responsePacket.put(ScmpPacket.ERROR_CODE_KEY, createResponse.getErrorCode());
                responsePacket.put(ScmpPacket.MSG_KEY, createResponse.getMsg());
                return ResErrorCode.PROXY_CONNECT_FAILED;
            }

            // 2.Login cloud user
            ResErrorCode resErrorCode = cloudUserService.cloudUserProxyLogin(sessionId, accountId);
            if (!resErrorCode.equals(ResErrorCode.SUCCESS)) {
                ScmpServer.log.warn("Cloud user login failed, err is {}", resErrorCode.getMsg());
                responsePacket.put(ScmpPacket.ERROR_CODE_KEY, resErrorCode.getCode());
                responsePacket.put(ScmpPacket.MSG_KEY, resErrorCode.getMsg());
                return resErrorCode;
            }

            // 3.Build response
            responsePacket.put(ScmpPacket.ERROR_CODE_KEY, resErrorCode.getCode());
            responsePacket.put(ScmpPacket.RESULT_KEY, createResponse.getResult());
            return resErrorCode;
        } catch (Exception e) {
            ScmpServer.log.warn(e.toString(), e);
            ScmpServer.log.warn("Failed to handleCreateProxyChannelReq");
            responsePacket.put(ScmpPacket.ERROR_CODE_KEY, ResErrorCode.GENERAL_ERROR.getCode());
            responsePacket.put(ScmpPacket.MSG_KEY, ResErrorCode.GENERAL_ERROR.getMsg());
            return ResErrorCode.GENERAL_ERROR;
        }
    }
}
