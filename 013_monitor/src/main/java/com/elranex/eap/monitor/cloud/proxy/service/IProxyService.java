package com.elranex.eap.monitor.cloud.proxy.service;

import com.elranex.eap.multicontrol.OperationResponse;

import io.netty.channel.ChannelHandlerContext;

import org.json.JSONObject;

/**
 * The tunnel through which the cloud proxies requests to this controller: opening it on the
 * cloud's request, keeping it alive and reopening it.
 */
public interface IProxyService {

    /**
     * Opens a tunnel to the given proxy server with the device token, waiting up to timeOutS
     * seconds.
     */
    OperationResponse handleConnectRequset(String serverUrl, String deviceId, String deviceToken, int timeOutS,
            String requestId, JSONObject additionalParams);

    /**
     * Opens a tunnel to the cloud's proxy service, finding the server and token itself.
     */
    OperationResponse handleConnectRequset(int timeOutS, JSONObject additionalParams);

    /**
     * Sends over the caller's channel context rather than one the service finds itself.
     */
    OperationResponse sendHeartBeat(ChannelHandlerContext ctx, String deviceId, String requestId);

    /**
     * Unlike handleConnectRequset, takes no timeout.
     */
    OperationResponse reconnect(String requestId, String severKey);
}
