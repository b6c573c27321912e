/*
 * Manages this device's link to a cloud proxy server. While holding a shared lock, a connect call
 * chooses one of three paths: open a new connection, refresh the server key on the live
 * connection, or join a connect already in progress. It then sends the request through the proxy
 * HTTP client and polls for the outcome. Connection status and per-request results live in the
 * static ProxyStateManager: this class registers requests, sleeps in short steps until the manager
 * reports them finished, and then reads a copy of the shared server state. The token-based connect
 * overload and reconnect first fetch the device id and stored token, then feed the same paths.
 */
package com.elranex.eap.monitor.cloud.proxy.service.impl;

import com.elranex.eap.monitor.cloud.cloudinterface.ICloudDevInterface;
import com.elranex.eap.monitor.cloud.cloudinterface.model.DeviceTokenModel;
import com.elranex.eap.monitor.cloud.device.service.ICloudDeviceService;
import com.elranex.eap.monitor.cloud.proxy.constant.ConnectionStatus;
import com.elranex.eap.monitor.cloud.proxy.constant.ProxyRequestType;
import com.elranex.eap.monitor.cloud.proxy.proxyClient.IProxyHttpClient;
import com.elranex.eap.monitor.cloud.proxy.proxyClient.model.ProxyServer;
import com.elranex.eap.monitor.cloud.proxy.service.IProxyService;
import com.elranex.eap.monitor.cloud.proxy.state.ProxyStateManager;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.StringUtil;

import io.netty.channel.ChannelHandlerContext;

import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@KeepClass
public class ProxyServiceImpl implements IProxyService {

    private static final Logger logger = LoggerFactory.getLogger(ProxyServiceImpl.class);

    /**
     * Set through the setters below and never checked for null, so each must be set before any
     * method that uses it runs.
     */
    private IProxyHttpClient proxyHttpClient;
    private ICloudDeviceService cloudDeviceService;
    private ICloudDevInterface cloudDevInterface;

    public void setProxyHttpClient(IProxyHttpClient proxyHttpClient) {
        this.proxyHttpClient = proxyHttpClient;
    }

    public void setCloudDeviceService(ICloudDeviceService cloudDeviceService) {
        this.cloudDeviceService = cloudDeviceService;
    }

    public void setCloudDevInterface(ICloudDevInterface cloudDevInterface) {
        this.cloudDevInterface = cloudDevInterface;
    }


    /**
     * Chooses the action from the current connection status while holding ProxyStateManager.lock.
     * The slow send and the wait run after the lock is released, so other callers can still read
     * and change the state meanwhile. DISCONNECTED starts a new connect, CONNECTED resumes the
     * server key over the existing channel, and CONNECTING or RECONNECTING waits on the request
     * already in flight instead of opening a second connection.
     */
    @Override
    public OperationResponse handleConnectRequset(String serverUrl, String deviceId, String deviceToken, int timeOutS,
            String requestId, JSONObject additionalParams) {
        URL url = null;
        ProxyRequestType devReqType = ProxyRequestType.INVALID_REQUEST;
        String lastConnectingReqId = null;
        ProxyServer proxyServer = null;
        synchronized (ProxyStateManager.lock) {
            // get current connection state
            proxyServer = ProxyStateManager.copyServer();
            // A null status on the copy is treated as DISCONNECTED, because a switch on a null
            // enum would throw NullPointerException.
            if (proxyServer.getConnectionStatus() == null) {
                logger.error("current connectionStatus is null, use a default one");
                proxyServer.setConnectionStatus(ConnectionStatus.DISCONNECTED);
            } else {
                logger.debug("receive connect request, current connectionStatus is {}",
                        proxyServer.getConnectionStatus());
            }
            // calculate out the request type for this new request
            switch (proxyServer.getConnectionStatus()) {
                case DISCONNECTED:
                    logger.debug("Going to connect to server");
                    devReqType = ProxyRequestType.CONNECT;
                    // The URL is parsed before any state change, so a bad URL returns with the
                    // status still DISCONNECTED and no request registered.
                    url = parseServerUrl(serverUrl);
                    if (url == null) {
                        logger.error("Failed to parse proxy server url: {}", serverUrl);
                        return new OperationResponse(ResErrorCode.PROXY_SERVER_URL_INVALID.getCode(), "Invalid serviceUrl " + serverUrl);
                    }
                    proxyServer.setHost(url.getHost());
                    // Storing CONNECTING while still under the lock makes any concurrent caller
                    // take the WAIT_CONNECT branch instead of starting a second connect. The
                    // request is then registered so the wait loop can find its result by
                    // requestId.
                    proxyServer.setConnectionStatus(ConnectionStatus.CONNECTING);
                    ProxyStateManager.setServer(proxyServer);
                    ProxyStateManager.registerRequest(requestId, ProxyRequestType.CONNECT);
                    break;
                case CONNECTED:
                    logger.debug("Already CONNECTED, just resume server key");
                    devReqType = ProxyRequestType.RESUME_SERVER_KEY;
                    // No status change here; the request is only registered under requestId so the
                    // wait below can poll it.
                    ProxyStateManager.registerRequest(requestId, ProxyRequestType.RESUME_SERVER_KEY);
                    break;
                case CONNECTING:
                case RECONNECTING:
                    //record the last connect request id of this device
                    devReqType = ProxyRequestType.WAIT_CONNECT;
                    lastConnectingReqId = ProxyStateManager.getActiveConnectingId();
                    // Without the id of the connect in flight there is nothing to wait on, so the
                    // call fails at once with the status ordinal in the message.
                    if (StringUtil.isEmpty(lastConnectingReqId)) {
                        logger.error("Failed to find last connecting info while connection status is {}",
                                proxyServer.getConnectionStatus().ordinal());
                        return new OperationResponse(ResErrorCode.FAILED.getCode(),
                                "Failed to find last connecting info while connection status is: ".concat(
                                        String.valueOf(proxyServer.getConnectionStatus().ordinal())));
                    }
                    //wait and get previous connection result
                    logger.debug("Already CONNECTING/RECONNECTING, just wait {} result", lastConnectingReqId);
                    // From here on requestId names the earlier connect, so the wait polls that
                    // request's result and releaseRequest below is called with that same id, not
                    // the caller's.
                    requestId = lastConnectingReqId;
                    break;

                default:
                    // Any status not handled above ends the call with FAILED and the enum ordinal
                    // in the message.
                    logger.error("Invalid connectionStatus: {}", proxyServer.getConnectionStatus().ordinal());
                    return new OperationResponse(ResErrorCode.FAILED.getCode(),
                            "Invalid connectionStatus ".concat(String.valueOf(proxyServer.getConnectionStatus().ordinal())));
            }
        }
        // handle new requests
        OperationResponse response;
        // Runs outside the lock. Each branch calls releaseRequest once its wait returns, whether
        // it succeeded or failed.
        switch (devReqType) {
            case CONNECT:
                response = connectAndWait(url, deviceId, deviceToken, timeOutS, requestId, additionalParams);
                ProxyStateManager.releaseRequest(requestId);
                break;
            case RESUME_SERVER_KEY:
                // Uses the channel context from the copy taken under the lock, not a fresh read of
                // the shared state.
                response = resumeServerKeyAndWait(proxyServer.getCtx(), deviceId, timeOutS, requestId);
                ProxyStateManager.releaseRequest(requestId);
                break;
            case WAIT_CONNECT:
                response = waitForPreviousConnectResult(timeOutS, requestId);
                ProxyStateManager.releaseRequest(requestId);
                break;
            default:
                logger.error("Invalid devReqType: {}", devReqType.ordinal());
                response = new OperationResponse(ResErrorCode.FAILED.getCode(), "Invalid devReqType ".concat(String.valueOf(devReqType.ordinal())));
        }
        return response;
    }

    /**
     * Entry point driven by the stored token: it checks that cloud access is on and that a device
     * id exists, then connects and retries at most once for the error codes listed below. Example:
     * a first reply of DEVICE_TOKEN_EXPIRED removes the cached token entry, and the second attempt
     * looks the token up again. Whatever the second attempt returns is the final answer.
     */
    @Override
    public OperationResponse handleConnectRequset(int timeOutS, JSONObject additionalParams) {
        if (!cloudDeviceService.checkCloudAccessEnable()) {
            logger.warn("Cloud Access is not enable");
            return new OperationResponse(ResErrorCode.FAILED.getCode(), "Cloud Access is not enable.");
        }
        String deviceId = cloudDeviceService.getDeviceId();
        if (StringUtil.isEmpty(deviceId)) {
            logger.warn("deviceId is null, cannot connect to proxy server");
            return new OperationResponse(ResErrorCode.FAILED.getCode(), "Failed to get deviceId.");
        }
        OperationResponse operationResponse = connectWithDeviceToken(deviceId, timeOutS, additionalParams);
        // if fail, try again
        if (operationResponse.getErrorCode() == ResErrorCode.DEVICE_TOKEN_INVALID.getCode()) {
            logger.debug("Failed to connect to proxy server, err is {}, try again", operationResponse.getMsg());
            cloudDevInterface.removeDeviceToken("nbu.omada.api");
            operationResponse = connectWithDeviceToken(deviceId, timeOutS, additionalParams);
        } else if (operationResponse.getErrorCode() == ResErrorCode.DEVICE_TOKEN_EXPIRED.getCode()
                || operationResponse.getErrorCode() == ResErrorCode.DEVICE_TOKEN_MISMATCH.getCode()
                || operationResponse.getErrorCode() == ResErrorCode.PROXY_SERVER_URL_INVALID.getCode()) {
            logger.debug("Failed to connect to proxy server, err is {}, try again", operationResponse.getMsg());
            cloudDevInterface.removeDeviceToken("nbu.omada.api");
            operationResponse = connectWithDeviceToken(deviceId, timeOutS, additionalParams);
        } else if (operationResponse.getErrorCode() == ResErrorCode.PROXY_CONNECTION_CLOSED.getCode()
                || operationResponse.getErrorCode() == ResErrorCode.PROXY_SERVER_BUSY.getCode()) {
            // A closed connection or a busy server is retried with the token left in place.
            operationResponse = connectWithDeviceToken(deviceId, timeOutS, additionalParams);
        }
        return operationResponse;
    }

    /**
     * Posts a hello on the existing channel and returns SUCCESS as soon as sendPostRequest
     * returns; it does not wait for a reply. A device id with characters a URI does not allow
     * makes new URI throw, which the catch turns into FAILED.
     */
    @Override
    public OperationResponse sendHeartBeat(ChannelHandlerContext ctx, String deviceId, String requestId) {
        try {
            String path = String.format("/proxy/v1/hello?deviceId=%s", deviceId);
            URI uri = new URI(path);
            proxyHttpClient.sendPostRequest(ctx, uri, null, requestId);
        } catch (Exception ex) {
            logger.warn(ex.toString(), ex);
            return new OperationResponse(ResErrorCode.FAILED);
        }
        return CommonResponses.SUCCESS;
    }

    /**
     * Reconnects using a freshly fetched token and always waits 60 seconds for the outcome. This
     * method never registers requestId; it only replaces or finishes that entry in
     * ProxyStateManager.
     */
    @Override
    public OperationResponse reconnect(String requestId, String severKey) {
        logger.debug("going to reconnect to cloud");
        String deviceId = cloudDeviceService.getDeviceId();
        if (StringUtil.isEmpty(deviceId)) {
            logger.warn("deviceId is null, cannot connect to proxy server");
            // FAILED is written into the entry for anyone polling it, while the caller gets the
            // different DEVICE_ID_MISSING response.
            ProxyStateManager.replaceRequest(requestId, ResErrorCode.FAILED.getCode(), "Failed to get deviceId");
            return CommonResponses.DEVICE_ID_MISSING;
        }
        OperationResponse response = reconnectToServer(deviceId, severKey, requestId);
        if (!response.success()) {
            // A failed send finishes the request with the send's own error and passes the client
            // to finishRequestAndStop before returning.
            ProxyStateManager.finishRequestAndStop(requestId, response.getErrorCode(), response.getMsg(),
                    proxyHttpClient);
            return response;
        }
        // 500 × 60 = 30000 checks of 2 ms each, about 60 seconds of sleep.
        return waitForReconnectResult(60, requestId);
    }

    /**
     * Polls for the result only if the send succeeded. A failed send finishes the request at once
     * with its own error code and passes the HTTP client to finishRequestAndStop. Any caller in
     * WAIT_CONNECT on this id then finds the request finished instead of waiting out its timeout.
     */
    private OperationResponse connectAndWait(URL url, String deviceId, String deviceToken, int timeOut,
            String requestId, JSONObject omadaCloudUserInfo) {
        // URL.getPort returns -1 when the server URL has no explicit port, and that -1 is passed
        // on unchanged; no default port is filled in here.
        OperationResponse operationResponse = sendConnectRequest(url.getHost(), url.getPort(), deviceId, deviceToken,
                requestId, omadaCloudUserInfo);
        if (!operationResponse.success()) {
            logger.warn("Failed to connect {}:{}, err is {}:{}", url.getHost(), url.getPort(),
                    operationResponse.getErrorCode(), operationResponse.getMsg());
            ProxyStateManager.finishRequestAndStop(requestId, operationResponse.getErrorCode(),
                    operationResponse.getMsg(), proxyHttpClient);
            return operationResponse;
        }

        OperationResponse response = waitForConnectResult(timeOut, requestId);
        return response;
    }

    /**
     * Unlike connectAndWait, a failed send returns without finishing the request or stopping the
     * client. The caller's releaseRequest is the only cleanup, and the existing connection is left
     * as it is.
     */
    private OperationResponse resumeServerKeyAndWait(ChannelHandlerContext ctx, String deviceId, int timeOut,
            String requestId) {
        OperationResponse operationResponse = sendResumeServerKey(ctx, deviceId, timeOut, requestId);
        if (!operationResponse.success()) {
            logger.warn("Failed to ResumeServerKey, err is {}:{}", operationResponse.getErrorCode(),
                    operationResponse.getMsg());
            return operationResponse;
        }

        OperationResponse response = waitForResumeServerKeyResult(timeOut, requestId);
        if (!response.success()) {
            logger.warn("Failed to ResumeServerKey, err is {}:{}", response.getErrorCode(),
                    response.getMsg());
        }
        return response;
    }


    /**
     * Returns null instead of throwing on any parse failure, since every exception is caught.
     * Callers check for null and map it to PROXY_SERVER_URL_INVALID.
     */
    private URL parseServerUrl(String serverUrl) {
        URL url = null;
        try {
            url = new URL(serverUrl);
            logger.debug("host={}, port={}", url.getHost(), url.getPort());
        } catch (Exception e) {
            logger.warn(e.toString(), e);
        }

        return url;
    }

    /**
     * Looks up the device token again to get the server URL, then asks the HTTP client to
     * reconnect to that host and port, passing the expiry value through as a string. A failed
     * token lookup, a bad URL and any exception each map to their own error code. The token itself
     * is not sent on this path.
     */
    private OperationResponse reconnectToServer(String deviceId, String serverKeyExpiredSeconds, String requestId) {
        try {

            DeviceTokenModel token = cloudDevInterface.getOmadaCloudDeviceToken(deviceId);
            if (token == null) {
                logger.warn("Failed to getOmadaCloudDeviceToken");
                return new OperationResponse(ResErrorCode.GET_DEVICE_TOKEN_FAILED);
            }

            URL proxyServerUrl = parseServerUrl(token.getServiceUrl());
            if (proxyServerUrl == null) {
                logger.warn("Failed to parse proxy server url: {}", token.getServiceUrl());
                return new OperationResponse(ResErrorCode.PROXY_SERVER_URL_INVALID.getCode(), "Invalid serverUrl "
                        + token.getServiceUrl());
            }

            // Only the device id goes in the reconnect path; host and port come from the token's
            // service URL.
            String path = String.format("/proxy/v1/reconnect?deviceId=%s", deviceId);
            URI uri = new URI(path);
            OperationResponse operationResponse = proxyHttpClient.reconnect(proxyServerUrl.getHost(),
                    proxyServerUrl.getPort(), uri, requestId, serverKeyExpiredSeconds);

            if (!operationResponse.success()) {
                logger.warn("Failed to reconnect to server, err is {}:{}", operationResponse.getErrorCode(),
                        operationResponse.getMsg());
            }
            return operationResponse;
        } catch (Exception ex) {
            logger.warn(ex.toString(), ex);
            logger.warn("Failed to reconnect to proxy server");
            return new OperationResponse(ResErrorCode.RECONNECT_FAILED.getCode(), "Reconnect failed: " + ex.toString());
        }
    }

    /**
     * Places deviceId and deviceToken into the query string by plain formatting, with no URL
     * encoding. A value containing characters the URI constructor rejects therefore ends in
     * CONNECT_FAILED from the catch below.
     */
    private OperationResponse sendConnectRequest(String serverHost, int serverPort, String deviceId,
            String deviceToken, String requestId, JSONObject omadaCloudUserInfo) {
        try {
            String path = String.format("/proxy/v1/connect?deviceId=%s&deviceToken=%s",
                    deviceId, deviceToken);
            URI uri = new URI(path);
            // The extra JSON parameters go to the client unchanged; this method does not read
            // them.
            OperationResponse operationResponse = proxyHttpClient.connect(serverHost, serverPort, uri, requestId,
                    omadaCloudUserInfo);

            if (!operationResponse.success()) {
                logger.warn("Failed to connect, err is {}:{}", operationResponse.getErrorCode(),
                        operationResponse.getMsg());
            }
            return operationResponse;
        } catch (Exception ex) {
            logger.warn(ex.toString(), ex);
            logger.warn("Failed to connect to proxy server");
            return new OperationResponse(ResErrorCode.CONNECT_FAILED.getCode(), "Connect failed: " + ex.toString());
        }
    }

    /**
     * Same send-only POST as the heartbeat. timeOut is not used here; waitForResumeServerKeyResult
     * does the waiting.
     */
    private OperationResponse sendResumeServerKey(ChannelHandlerContext ctx, String deviceId, int timeOut,
            String requestId) {
        String path = String.format("/proxy/v1/resumeServerKey?deviceId=%s", deviceId);
        try {
            URI uri = new URI(path);
            proxyHttpClient.sendPostRequest(ctx, uri, null, requestId);
        } catch (Exception ex) {
            logger.warn(ex.toString(), ex);
            return new OperationResponse(ResErrorCode.FAILED.getCode(), "resumeServerKey failed: " + ex.toString());
        }
        return CommonResponses.SUCCESS;
    }

    /**
     * Polls every 2 ms, for up to 500 × timeoutSeconds checks, and stops early once the request is
     * finished. A zero or negative timeout skips the loop and checks only once, and so does a
     * timeout large enough that 500 × timeoutSeconds overflows int.
     */
    private OperationResponse waitForReconnectResult(int timeoutSeconds, String requestId) {
        logger.debug("waitAndGetReConnectResult");

        int sleepMillis = 2;
        int times = 500 * timeoutSeconds;
        for (int count = 0; !ProxyStateManager.isRequestFinished(requestId) && count < times; count++) {
            try {
                Thread.sleep(sleepMillis);
            } catch (InterruptedException e) {
                // An interrupt is only logged and the loop keeps polling; Thread.sleep clears the
                // interrupt flag when it throws, so the interrupt is not seen afterwards.
                logger.warn("get an exception while waiting reconnect result", e.toString());
            }
        }
        // Checked again to tell a finished request from a loop that ran out of checks.
        if (ProxyStateManager.isRequestFinished(requestId)) {
            OperationResponse response = ProxyStateManager.getRequestResponse(requestId);
            if (response == null) {
                logger.error("Failed to find DevReqInfo for {}", requestId);
                // A finished request with no stored response gets FAILED written into its entry,
                // so any other caller polling the same id reads a response instead of null.
                ProxyStateManager.replaceRequest(requestId, ResErrorCode.FAILED.getCode(),
                        "Reconnecting failed, missing DevReqInfo.");
                return new OperationResponse(ResErrorCode.FAILED.getCode(),
                        "Reconnecting failed, missing DevReqInfo.");
            }
            if (response.success()) {
                // A successful reply alone is not enough: the shared server state is read under
                // the lock and must be CONNECTED before the key, expiry and URL are returned in
                // the data map.
                synchronized (ProxyStateManager.lock) {
                    ProxyServer newServer = ProxyStateManager.copyServer();
                    if (ConnectionStatus.CONNECTED.equals(newServer.getConnectionStatus())) {
                        logger.debug("Connected success!");
                        Map<String, Object> data = new HashMap<>();
                        data.put("serverKey", newServer.getServerKey());
                        data.put("expiresIn", newServer.getExpiresIn());
                        data.put("serverUrl", newServer.getServerUrl());
                        return new OperationResponse(ResErrorCode.SUCCESS, null, data);
                    } else {
                        logger.error("Reconnect success, but Status is {}",
                                newServer.getConnectionStatus());
                        return new OperationResponse(ResErrorCode.FAILED.getCode(),
                                newServer.getConnectionStatus() == null ? "Reconnect status error: null"
                                        : "Reconnect status error: ".concat(String.valueOf(newServer.getConnectionStatus())));
                    }
                }
            }
            // Reached only for a failed response, because the success branch always returns.
            logger.warn("Failed to reconnect, err is {}:{}", response.getErrorCode(),
                    response.getMsg());
            return response;
        }
        logger.warn("Failed to connect to proxy server, timeout");
        // On timeout the entry is finished with RECONNECT_TIMEOUT and the client is passed to
        // finishRequestAndStop, so the entry records the timeout for anyone else polling it.
        ProxyStateManager.finishRequestAndStop(requestId, ResErrorCode.RECONNECT_TIMEOUT.getCode(),
                ResErrorCode.RECONNECT_TIMEOUT.getMsg(), proxyHttpClient);
        return new OperationResponse(ResErrorCode.RECONNECT_TIMEOUT);
    }

    /**
     * Same polling and result checks as waitForReconnectResult, but ends with CONNECT_TIMEOUT.
     * This method waits on the connect its own caller started, so on timeout it also finishes the
     * request and stops the client.
     */
    private OperationResponse waitForConnectResult(int timeoutSeconds, String requestId) {
        logger.debug("waitAndGetConnectResult");

        int sleepMillis = 2;
        // For a 30-second timeout that is 500 × 30 = 15000 checks sleeping 2 ms each, about 30
        // seconds of sleep plus the cost of each check.
        int times = 500 * timeoutSeconds;
        for (int count = 0; !ProxyStateManager.isRequestFinished(requestId) && count < times; count++) {
            try {
                Thread.sleep(sleepMillis);
            } catch (InterruptedException e) {
                logger.warn("get an exception while waiting connect result", e.toString());
            }
        }
        if (ProxyStateManager.isRequestFinished(requestId)) {
            OperationResponse response = ProxyStateManager.getRequestResponse(requestId);
            if (response == null) {
                logger.error("Failed to find DevReqInfo for {}", requestId);
                ProxyStateManager.replaceRequest(requestId, ResErrorCode.FAILED.getCode(),
                        "Failed to find DevReqInfo.");
                return new OperationResponse(ResErrorCode.FAILED.getCode(),
                        "Failed to find DevReqInfo.");
            }

            if (response.success()) {
                synchronized (ProxyStateManager.lock) {
                    ProxyServer newServer = ProxyStateManager.copyServer();
                    if (ConnectionStatus.CONNECTED.equals(newServer.getConnectionStatus())) {
                        logger.debug("Connected success!");
                        Map<String, Object> data = new HashMap<>();
                        data.put("serverKey", newServer.getServerKey());
                        data.put("expiresIn", newServer.getExpiresIn());
                        data.put("serverUrl", newServer.getServerUrl());
                        return new OperationResponse(ResErrorCode.SUCCESS, null, data);
                    } else {
                        logger.error("Connected success, but conectionStatus is {}",
                                newServer.getConnectionStatus());
                        return new OperationResponse(ResErrorCode.FAILED.getCode(),
                                newServer.getConnectionStatus() == null ? "ConnectionStatus error: null"
                                        : "ConnectionStatus error: ".concat(String.valueOf(newServer.getConnectionStatus())));
                    }
                }
            } else {
                logger.warn("Failed to connect to proxy server, err is {}:{}", response.getErrorCode(),
                        response.getMsg());
                return response;
            }
        }
        logger.warn("Failed to connect to proxy server, timeout");
        ProxyStateManager.finishRequestAndStop(requestId, ResErrorCode.CONNECT_TIMEOUT.getCode(),
                ResErrorCode.CONNECT_TIMEOUT.getMsg(), proxyHttpClient);
        return new OperationResponse(ResErrorCode.CONNECT_TIMEOUT);
    }

    /**
     * Waits on a connect started by another caller and never writes to that request's entry. A
     * missing response is not replaced, and a timeout neither finishes the request nor stops the
     * client; that is left to the caller that started the connect.
     */
    private OperationResponse waitForPreviousConnectResult(int timeoutSeconds, String requestId) {
        logger.debug("waitAndGetWaitConnectResult");

        int sleepMillis = 2;
        int times = 500 * timeoutSeconds;
        for (int count = 0; !ProxyStateManager.isRequestFinished(requestId) && count < times; count++) {
            try {
                Thread.sleep(sleepMillis);
            } catch (InterruptedException e) {
                logger.warn("get an exception {} while waiting connect result", e.toString());
            }
        }
        if (ProxyStateManager.isRequestFinished(requestId)) {
            OperationResponse response = ProxyStateManager.getRequestResponse(requestId);
            if (response == null) {
                logger.error("Failed to find DevReqInfo for {}", requestId);
                return new OperationResponse(ResErrorCode.FAILED.getCode(),
                        "Failed to find DevReqInfo.");
            }

            if (response.success()) {
                synchronized (ProxyStateManager.lock) {
                    ProxyServer newServer = ProxyStateManager.copyServer();
                    if (ConnectionStatus.CONNECTED.equals(newServer.getConnectionStatus())) {
                        logger.debug("Connected success!");
                        Map<String, Object> data = new HashMap<>();
                        data.put("serverKey", newServer.getServerKey());
                        data.put("expiresIn", newServer.getExpiresIn());
                        data.put("serverUrl", newServer.getServerUrl());
                        return new OperationResponse(ResErrorCode.SUCCESS, null, data);
                    } else {
                        logger.error("Connected success, but conectionStatus is {}",
                                newServer.getConnectionStatus());
                        return new OperationResponse(ResErrorCode.FAILED.getCode(),
                                newServer.getConnectionStatus() == null ? "ConnectionStatus error: null"
                                        : "ConnectionStatus error: ".concat(String.valueOf(newServer.getConnectionStatus())));
                    }
                }
            } else {
                logger.warn("Failed to connect to proxy server, err is {}:{}", response.getErrorCode(),
                        response.getMsg());
                return response;
            }
        }
        // Uses the CONNECT_TIMEOUT code with its own message; only waitForConnectResult uses that
        // code's default message.
        logger.warn("Failed to connect to proxy server, wait the previous connect result timeout");
        return new OperationResponse(ResErrorCode.CONNECT_TIMEOUT.getCode(),
                "Wait the previous connect result timeout.");
    }

    /**
     * Polls every 1 ms, for up to 1000 × timeoutSeconds checks: the same nominal time as the 2 ms
     * loops, in finer steps. For 10 seconds that is 10000 checks. A timeout only returns
     * RESUME_SERVER_KEY_TIMEOUT and leaves the request entry and the live connection untouched.
     */
    private OperationResponse waitForResumeServerKeyResult(int timeoutSeconds, String requestId) {
        logger.debug("waitAndGetResumeServerKeyResult");

        int sleepMillis = 1;
        int times = 1000 * timeoutSeconds;
        for (int count = 0; !ProxyStateManager.isRequestFinished(requestId) && count < times; count++) {
            try {
                Thread.sleep(sleepMillis);
            } catch (InterruptedException e) {
                logger.warn("get an exception while waiting connect result", e.toString());
            }
        }
        if (ProxyStateManager.isRequestFinished(requestId)) {
            OperationResponse response = ProxyStateManager.getRequestResponse(requestId);
            if (response == null) {
                logger.error("Failed to find DevReqInfo for {}", requestId);
                return new OperationResponse(ResErrorCode.FAILED.getCode(),
                        "ResumeServerKey error\uff1amissing DevReqInfo.");
            }
            if (response.success()) {
                synchronized (ProxyStateManager.lock) {
                    ProxyServer newServer = ProxyStateManager.copyServer();
                    if (ConnectionStatus.CONNECTED.equals(newServer.getConnectionStatus())) {
                        logger.debug("RESUME_SERVER_KEY success!");
                        Map<String, Object> data = new HashMap<>();
                        data.put("serverKey", newServer.getServerKey());
                        data.put("expiresIn", newServer.getExpiresIn());
                        data.put("serverUrl", newServer.getServerUrl());
                        return new OperationResponse(ResErrorCode.SUCCESS, null, data);
                    } else {
                        logger.error("ResumeServerKey success, but conectionStatus is {}",
                                newServer.getConnectionStatus());
                        // A successful reply with a status other than CONNECTED is reported as
                        // RESUME_SERVER_KEY_FAILED, not the generic FAILED the connect waits use.
                        return new OperationResponse(ResErrorCode.RESUME_SERVER_KEY_FAILED.getCode(),
                                newServer.getConnectionStatus() == null ? "ConnectionStatus of ResumeServerKey error: "
                                        + "null" : "ConnectionStatus of ResumeServerKey error: ".concat(String.valueOf(newServer.getConnectionStatus())));
                    }
                }
            } else {
                logger.warn("Failed to resumeServerKey, err is {}:{}", response.getErrorCode(),
                        response.getMsg());
                return response;
            }
        }
        logger.warn("Failed to resumeServerKey, timeout");
        return new OperationResponse(ResErrorCode.RESUME_SERVER_KEY_TIMEOUT);
    }

    /**
     * Fetches the device token on every call, so a retry sees the token looked up after the cached
     * entry was removed. It also generates a new UUID request id for each attempt, so a retry
     * registers its own entry instead of reusing the first attempt's.
     */
    private OperationResponse connectWithDeviceToken(String deviceId, int timeOut, JSONObject omadaCloudUserInfo) {
        DeviceTokenModel token = cloudDevInterface.getOmadaCloudDeviceToken(deviceId);
        if (token == null) {
            logger.warn("Failed to getOmadaCloudDeviceToken");
            return new OperationResponse(ResErrorCode.GET_DEVICE_TOKEN_FAILED);
        }
        logger.debug("handleConnectRequset to {}", token.getServiceUrl());
        String requestId = CommonUtils.generateUuid();
        OperationResponse operationResponse = handleConnectRequset(token.getServiceUrl(),
                deviceId, token.getDeviceToken(), timeOut,
                requestId, omadaCloudUserInfo);
        return operationResponse;
    }

}
