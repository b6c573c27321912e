/*
 * Process-wide static state for the proxy connection: one ProxyServer snapshot and a map of
 * pending requests keyed by id. Server changes are copy-on-write under lock: clone the current
 * snapshot, change the clone, then publish it with setServer. Each request is registered with one
 * reference, gains more through getActiveConnectingId, loses them through releaseRequest, and is
 * dropped at zero; finishRequest writes its result once. The id of the latest CONNECT or RECONNECT
 * is kept so that ending that request can reset a connecting status to DISCONNECTED.
 */
package com.elranex.eap.monitor.cloud.proxy.state;

import com.elranex.eap.monitor.cloud.proxy.constant.ConnectionStatus;
import com.elranex.eap.monitor.cloud.proxy.constant.ProxyRequestType;
import com.elranex.eap.monitor.cloud.proxy.proxyClient.IProxyHttpClient;
import com.elranex.eap.monitor.cloud.proxy.proxyClient.model.ProxyServer;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.util.CommonUtils;

import io.netty.channel.ChannelHandlerContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyStateManager
{
    private static final Logger logger =
            LoggerFactory.getLogger(ProxyStateManager.class.getName());
    private static ProxyServer server = new ProxyServer();
    /**
     * Guards lastConnectingId, server replacement and reference counts. Java monitors are
     * reentrant, so methods that hold it may call the other locked methods here.
     */
    public static final Object lock = new Object();
    private final static Map<String, RequestInfo> requestInfos =
            new ConcurrentHashMap<>();
    private static String lastConnectingId = null;

    /**
     * Returns the live object, so changes made to it are seen by every holder without a new
     * setServer.
     */
    public static ProxyServer getServer() { return server; }

    /**
     * Returns null if cloning fails, after logging the error.
     */
    public static ProxyServer copyServer()
    {
        try {
            return (ProxyServer) server.clone();
        } catch (CloneNotSupportedException e) {
            logger.error(e.toString(), e);
            return null;
        }
    }

    public static void setServer(ProxyServer server)
    {
        ProxyStateManager.server = server;
    }

    public static String getLastConnectingId()
    {
        synchronized (lock) {
            return lastConnectingId;
        }
    }

    public static void setLastConnectingId(String lastConnectingId)
    {
        synchronized (lock) {
            ProxyStateManager.lastConnectingId = lastConnectingId;
        }
    }

    public static void updateConnectionStatus(ConnectionStatus status)
    {
        synchronized (lock) {
            ProxyServer newServer = copyServer();
            newServer.setConnectionStatus(status);
            setServer(newServer);
        }
    }

    /**
     * Registering an id again replaces its entry, which resets its count to 1 and clears any
     * result.
     */
    public static void registerRequest(final String id,
            ProxyRequestType type)
    {
        requestInfos.put(id, new RequestInfo(type));
        if (ProxyRequestType.CONNECT.equals(type)
                || ProxyRequestType.RECONNECT.equals(type)) {
            setLastConnectingId(id);
        }
    }

    public static ProxyRequestType getRequestType(String id)
    {
        synchronized (lock) {
            RequestInfo info = requestInfos.get(id);
            return info != null ? info.getType() : null;
        }
    }

    // Increments the reference count and returns the new value
    public static int getRefCount(String id)
    {
        synchronized (lock) {
            RequestInfo info = requestInfos.get(id);
            return info != null ? info.incrementRefCount() : 0;
        }
    }

    /**
     * Returns the last connecting id only if its entry still exists, and adds a reference to it.
     * Example: a registered entry has count 1, this call makes it 2, releaseRequest brings it back
     * to 1, and a second release removes it. A removed entry gives count 0, so the result is null.
     */
    public static String getActiveConnectingId()
    {
        String id = getLastConnectingId();
        if (id == null) {
            logger.warn("Failed to getLastConnectingId");
            return null;
        }
        int ref = getRefCount(id);
        if (ref > 0) {
            return id;
        }
        logger.warn("Failed refereProxyReqInfo to {}", id);
        return null;
    }

    /**
     * Unknown ids are ignored, and an entry is removed once its count drops to 0 or below.
     */
    public static void releaseRequest(String id)
    {
        synchronized (lock) {
            RequestInfo info = requestInfos.get(id);
            if (info != null) {
                int newRef = info.decrementRefCount();
                if (newRef <= 0) {
                    logger.debug("referCnt is {}, delete {}", newRef, id);
                    requestInfos.remove(id);
                } else {
                    logger.debug("referCnt is {}, not delete {}", newRef, id);
                }
            }
        }
    }

    /**
     * First result wins: if the entry is already finished, or the id is unknown, nothing changes
     * and false is returned.
     */
    public static boolean finishRequest(String id, int code, String message)
    {
        RequestInfo info = requestInfos.get(id);
        if (info == null || info.isFinished()) {
            logger.debug("ReqInfo for {} is {}", id,
                    info != null ? "finished" : "null");
            return false;
        }
        info.setResultCode(code);
        info.setMessage(message);
        info.setFinished(true);
        return true;
    }

    /**
     * An unknown id, whether never registered or already removed, is reported as finished.
     */
    public static boolean isRequestFinished(String id)
    {
        RequestInfo info = requestInfos.get(id);
        if (info == null) {
            return true;
        }
        return info.isFinished();
    }

    /**
     * Before finishRequest runs, the response carries code 0 and a null message from RequestInfo's
     * constructor; the result is null only for an unknown id.
     */
    public static OperationResponse getRequestResponse(String id)
    {
        synchronized (lock) {
            RequestInfo info = requestInfos.get(id);
            return info == null ? null :
                    new OperationResponse(info.getResultCode(),
                            info.getMessage());
        }
    }

    public static void refreshTimestamps()
    {
        synchronized (lock) {
            ProxyServer newServer = copyServer();
            long now = CommonUtils.currentSeconds();
            newServer.setUpdateTime(now);
            newServer.setLastRecvTime(now);
            setServer(newServer);
        }
    }

    /**
     * Resets a connecting status first, then records the result; ProxyTunnelClient calls this when
     * a tunnel ends.
     */
    public static void replaceRequest(String id, int code, String message)
    {
        synchronized (lock) {
            resetIfConnecting(id);
            finishRequest(id, code, message);
        }
    }

    /**
     * Same as replaceRequest, but it also stops the client when the status was reset.
     */
    public static boolean finishRequestAndStop(String id, int code,
            String message,
            IProxyHttpClient client)
    {
        synchronized (lock) {
            if (resetIfConnecting(id)) {
                client.stop();
            }
            finishRequest(id, code, message);
        }
        return false;
    }

    /**
     * Closes any open channel, then wipes the key, URL, expiry, times and context and marks the
     * server DISCONNECTED. An exception from closing is logged, and the reset still happens.
     */
    public static void clearConnection()
    {
        synchronized (lock) {
            ProxyServer newServer = copyServer();
            try {
                if (newServer.getCtx() != null &&
                        newServer.getCtx().channel() != null &&
                        newServer.getCtx().channel().isOpen()) {
                    logger.info("close proxy channel");
                    newServer.getCtx().channel().close();
                }
            } catch (Exception e) {
                logger.info(e.toString());
            }
            logger.info("clear proxy connection info");
            newServer.setCtx(null);
            newServer.setServerKey(null);
            newServer.setServerUrl(null);
            newServer.setConnectionStatus(ConnectionStatus.DISCONNECTED);
            newServer.setExpiresIn(0);
            newServer.setUpdateTime(0l);
            newServer.setLastRecvTime(0l);
            newServer.setLastHelloTime(0l);
            setServer(newServer);
        }
    }

    /**
     * Like clearConnection, but every other field, including the context, key, URL and times, is
     * kept; only the channel and status change.
     */
    public static void disconnectChannel()
    {
        synchronized (lock) {
            ProxyServer newServer = copyServer();
            try {
                if (newServer.getCtx() != null &&
                        newServer.getCtx().channel() != null &&
                        newServer.getCtx().channel().isOpen()) {
                    logger.info("close proxy channel");
                    newServer.getCtx().channel().close();
                }
            } catch (Exception e) {
                logger.info(e.toString());
            }
            newServer.setConnectionStatus(ConnectionStatus.DISCONNECTED);
            setServer(newServer);
        }
    }

    public static void sendToContext(ChannelHandlerContext ctx, Object reqObj)
    {
        ctx.writeAndFlush(reqObj);
    }

    /**
     * Returns false unless id is the last connecting id and the status is CONNECTING or
     * RECONNECTING, since && binds tighter than ||. Example: with A last connecting and status
     * RECONNECTING, id A gives DISCONNECTED and true; A with CONNECTED, or id B, gives false. Both
     * callers hold lock.
     */
    private static boolean resetIfConnecting(String id)
    {
        ProxyServer newServer = copyServer();
        if (!id.equals(getLastConnectingId()) || !ConnectionStatus.CONNECTING
                .equals(newServer.getConnectionStatus()) &&
                !ConnectionStatus.RECONNECTING
                        .equals(newServer.getConnectionStatus())) {
            return false;
        } else {
            newServer.setConnectionStatus(ConnectionStatus.DISCONNECTED);
            setServer(newServer);
            return true;
        }
    }
}
