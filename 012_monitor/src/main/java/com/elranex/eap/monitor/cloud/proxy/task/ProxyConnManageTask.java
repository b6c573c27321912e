/*
 * Runs a scheduled check that keeps the single cloud proxy connection alive. When cloud access is
 * enabled, it reads a copy of the connection held by ProxyServerHolder and acts by its status: it
 * drops a link that has timed out, sends a heartbeat, forgets an expired server key, or starts a
 * reconnect. Each change is made on the copy under ProxyServerHolder.lock and then stored back
 * with setServer. A reconnect is started inside the lock, but its result is awaited outside it.
 * The lock is then taken again to record success or count the failure on a fresh copy.
 */
package com.elranex.eap.monitor.cloud.proxy.task;

import com.elranex.eap.monitor.cloud.device.service.ICloudDeviceService;
import com.elranex.eap.monitor.cloud.proxy.holder.ProxyServerHolder;
import com.elranex.eap.monitor.cloud.proxy.constant.ConnectionStatus;
import com.elranex.eap.monitor.cloud.proxy.constant.ProxyRequestType;
import com.elranex.eap.monitor.cloud.proxy.proxyClient.model.ProxyServer;
import com.elranex.eap.monitor.cloud.proxy.service.ProxyService;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * @Description poll the proxy management client periodically and manage the connection
 */
@Component("proxyConnManageTask")
public class ProxyConnManageTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProxyConnManageTask.class);

    @Autowired
    private ICloudDeviceService deviceService;

    @Autowired
    private ProxyService proxyService;

    /**
     * the maximum reconnection failures allowed
     */
    public static final int MAX_RECONNECT_FAILURES = 3;

    /**
     * fixedDelay starts each run ten seconds after the previous one finishes, so a run that is
     * blocked waiting for a reconnect result delays the next check instead of overlapping it.
     */
    @Scheduled(fixedDelay = 10000)
    public void manageProxyConnection() {
        LOGGER.debug("proxyConnManageJob");
        if (!deviceService.checkCloudAccessEnable()) {
            return;
        }
        ProxyServer server;
        ProxyRequestType requestType = ProxyRequestType.INVALID_REQUEST;
        // if check and modify the connection, we need lock before going on to make sure other threads are not reading or
        // writing it, then unlock this connection after handling it.
        String requestKey = null;
        synchronized (ProxyServerHolder.lock) {
            // get the deep copy content of the connection
            server = ProxyServerHolder.getServerCopy();

            // An empty server key means there is nothing to manage. The DISCONNECTED branch below
            // clears the key once it expires, and from then on every run stops here until the held
            // server has a key again.
            if (StringUtil.isEmpty(server.getServerKey())) {
                LOGGER.debug("no need to manage this empty connection");
                return;
            }

            switch (server.getConnectionStatus()) {
                case CONNECTED:
                    // If nothing has been received within the connected timeout, the link counts
                    // as dead. Setting DISCONNECTED makes the next run take the reconnect path.
                    if (CommonUtils.isTimeoutExpired(server.getLastRecvTime(), server.getConnectedTimeout())) {
                        LOGGER.info("connection read timeout");
                        // close the old one
                        server.setConnectionStatus(ConnectionStatus.DISCONNECTED);
                        try {
                            if ((server.getCtx() != null) && (server.getCtx().channel() != null) && (server.getCtx()
                                    .channel().isOpen())) {
                                LOGGER.debug("going to close old channel");
                                server.getCtx().channel().close();
                            }
                        } finally {
                            // Because the context is cleared in finally, the stored copy never
                            // keeps the old channel, even if close throws.
                            server.setCtx(null);
                        }

                        ProxyServerHolder.setServer(server);
                        return;
                    }

                    if (CommonUtils.isTimeoutExpired(server.getLastHelloTime(), server.getHelloInterval())) {
                        // already connected, periodically send heartbeat
                        String deviceId = deviceService.getDeviceId();
                        if (StringUtil.isEmpty(deviceId)) {
                            // we need the deviceId when connect, so just pass connecting
                            LOGGER.warn("deviceId is null, cannot connect to proxy server");
                            return;
                        }
                        LOGGER.debug("going to send heartBeat");
                        proxyService.sendHeartBeat(server.getCtx(), deviceId, null);
                        // The hello time is stored in epoch seconds. The next heartbeat waits
                        // until isTimeoutExpired reports that the hello interval has passed since
                        // this time.
                        server.setLastHelloTime(System.currentTimeMillis() / 1000);
                        ProxyServerHolder.setServer(server);
                    }
                    return;
                // no break
                case DISCONNECTED:
                    // A connection left disconnected past its expiry is given up. Clearing the key
                    // and the expiry makes the next run return at the empty-key check.
                    if (CommonUtils.isTimeoutExpired(server.getUpdateTime(), server.getExpiresIn())) {
                        LOGGER.info("no need to keep this timeout connection");
                        server.setExpiresIn(0);
                        server.setServerKey(null);
                        ProxyServerHolder.setServer(server);
                        return;
                    }
                    // The count is compared with >, so attempts continue at counts 0 to 3. If
                    // every attempt fails, the fourth failure raises the count to 4 and
                    // reconnecting stops.
                    if (server.getReconnFailedCnt() > MAX_RECONNECT_FAILURES) {
                        LOGGER.info("reconnect to cloud failed {} times, stop reconnecting", server.getReconnFailedCnt());
                        return;
                    }
                    LOGGER.debug("going to reconnect to cloud");
                    String deviceId = deviceService.getDeviceId();
                    if (StringUtil.isEmpty(deviceId)) {
                        // we need the deviceId when connect, so just pass connecting
                        LOGGER.warn("deviceId is null, cannot connect to proxy server");
                        return;
                    }
                    // go on reconnecting
                    server.setConnectionStatus(ConnectionStatus.RECONNECTING);
                    ProxyServerHolder.setServer(server);
                    // save the information into the client map
                    requestKey = CommonUtils.generateRandomKey();
                    ProxyServerHolder.putRequestStatus(requestKey, 2);
                    proxyService.doReconnect(deviceId, server.getServerKey(), requestKey);
                    requestType = ProxyRequestType.RECONNECT;
                    break;
                // CONNECTING leaves requestType at INVALID_REQUEST, so after the lock the second
                // switch takes its default branch.
                case CONNECTING:
                    // stop and don't doConnect continuously
                    break;
                default:
                    LOGGER.error("Invalid connection status of proxy: {}", server.getConnectionStatus());
                    return;
            }
        }

        switch (requestType) {
            case RECONNECT:
                // The wait runs outside the lock, so other users of ProxyServerHolder are not
                // blocked during it. The value 60 is passed as the wait limit.
                ResErrorCode code = proxyService.waitAndGetReconnectResult(60, requestKey);

                synchronized (ProxyServerHolder.lock) {
                    // A new copy is read because the held connection may have changed during the
                    // wait.
                    server = ProxyServerHolder.getServerCopy();

                    // if reconnect failed, count the failure, unless the error means reconnecting should stop
                    if (!code.equals(ResErrorCode.SUCCESS)) {
                        LOGGER.warn("reconnect to proxy server failed, err is {}", code.getCode());
                        // An invalid key or a denied reconnect stops retrying instead of counting
                        // a failure. The key, expiry and failure count are cleared only if the
                        // status is DISCONNECTED at this point; in any other state the key is left
                        // alone.
                        if (code.equals(ResErrorCode.PROXY_SERVER_KEY_INVALID) || code.equals(ResErrorCode.PROXY_RECONNECT_DENIED)) {
                            LOGGER.debug("stop reconnecting");
                            // clean the key and the reconnection times
                            if (ConnectionStatus.DISCONNECTED.equals(server.getConnectionStatus())) {
                                server.setServerKey(null);
                                server.setExpiresIn(0);
                                server.setReconnFailedCnt(0);
                            }
                        } else {
                            // Any other error adds one failure, and later runs compare that count
                            // against MAX_RECONNECT_FAILURES.
                            server.setReconnFailedCnt(server.getReconnFailedCnt() + 1);
                        }
                    } else {
                        // A successful reconnect resets the count, so a later drop gets the full
                        // number of attempts again.
                        server.setReconnFailedCnt(0);
                    }

                    ProxyServerHolder.setServer(server);
                }
                return;

            default:
                LOGGER.error("Invalid proxyRequestType: {}", requestType.ordinal());
                return;
        }
    }

}
