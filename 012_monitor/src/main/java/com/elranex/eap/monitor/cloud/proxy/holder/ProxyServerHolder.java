/*
 * Process-wide holder for the current ProxyServer connection state and a map of per-request status
 * codes. State changes follow one pattern under the public lock: clone the current ProxyServer,
 * change the copy, then publish it with setServer. requestStatuses is a ConcurrentHashMap keyed by
 * request id and is used without the lock. writeAndFlush takes the same lock, so channel writes do
 * not interleave with state updates.
 */
package com.elranex.eap.monitor.cloud.proxy.holder;

import com.elranex.eap.monitor.cloud.proxy.constant.ConnectionStatus;
import com.elranex.eap.monitor.cloud.proxy.proxyClient.model.ProxyServer;
import com.elranex.eap.util.CommonUtils;

import io.netty.channel.ChannelHandlerContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyServerHolder {

	private final static Logger logger = LoggerFactory.getLogger(ProxyServerHolder.class);
	//the current proxy server info
	private static ProxyServer server = new ProxyServer();
	
	/**
	 * Public so other classes, such as ProxyHttpClientImpl.closeConnection, can run the same
	 * copy-and-publish sequence; a copy and publish done outside this lock can lose a concurrent
	 * update.
	 */
	public static final Object lock = new Object();
	
	private final static Map<String, Integer> requestStatuses = new ConcurrentHashMap<>();

	public static ProxyServer getServer() {
		return server;
	}
	
	/**
	 * Logs the error and returns null when clone throws CloneNotSupportedException.
	 */
	public static ProxyServer getServerCopy() {
		try {
			return (ProxyServer) server.clone();
		} catch (CloneNotSupportedException e) {
			logger.error(e.toString(), e);
			return null;
		} 
	}

	/**
	 * Swaps the reference without taking the lock; callers that copy first should hold the lock
	 * across the copy and this call.
	 */
	public static void setServer(ProxyServer server) {
		ProxyServerHolder.server = server;
	}
	
	public static void updateConnectionStatus(ConnectionStatus status) {
		synchronized(lock) {
			ProxyServer tmpServer = getServerCopy();
			tmpServer.setConnectionStatus(status);
			setServer(tmpServer);
		}
	}

	/**
	 * A null requestId throws NullPointerException, because ConcurrentHashMap rejects null keys.
	 */
	public static void putRequestStatus(String requestId, int requestStatus) {
		requestStatuses.put(requestId, requestStatus);
	}

	/**
	 * Returns -1 when no status is stored for requestId, so -1 cannot also serve as a real status.
	 */
	public static int getRequestStatus(String requestId) {
		Integer reqStatus = requestStatuses.get(requestId);
		if (reqStatus == null) {
			logger.debug("Failed to find reqStatus for {}", requestId);
			return -1;
		}
		return reqStatus;
	}
	
	public static void removeRequestStatus(String requestId) {
		requestStatuses.remove(requestId);
	}
	
	/**
	 * Both updateTime and lastRecvTime get the same millisecond timestamp.
	 */
	public static void updateReceiveTime() {
		synchronized(lock) {
			ProxyServer tmpServer = getServerCopy();
			long currentTime = System.currentTimeMillis();
			tmpServer.setUpdateTime(currentTime);
			tmpServer.setLastRecvTime(currentTime);
			setServer(tmpServer);
		}
	}
	
	//closes the proxy channel and clears the current connection info
	public static void resetConnection() {
		synchronized(lock) {
			ProxyServer tmpServer = getServerCopy();
			// Errors from closing the channel are logged and ignored, so the fields below are
			// still cleared.
			try {
				if (tmpServer.getCtx() != null && tmpServer.getCtx().channel() != null && tmpServer.getCtx().channel().isOpen()) {
					logger.info("close proxy channel");
					tmpServer.getCtx().channel().close();
				}
			} catch (Exception e) {
				logger.info(e.toString());
			}
			logger.info("clear proxy connection info");
			tmpServer.setCtx(null);
			tmpServer.setServerKey(null);
			tmpServer.setServerUrl(null);
			tmpServer.setConnectionStatus(ConnectionStatus.DISCONNECTED);
			tmpServer.setExpiresIn(0);
			tmpServer.setUpdateTime(0L);
			tmpServer.setLastRecvTime(0L);
			tmpServer.setLastHelloTime(0L);
			setServer(tmpServer);
		}
	}

	/**
	 * Unlike resetConnection, this only closes the channel and marks DISCONNECTED; ctx, serverKey,
	 * serverUrl and the timestamps are kept.
	 */
	public static void disconnect() {
		synchronized(lock) {
			ProxyServer tmpServer = getServerCopy();
			try {
				if (tmpServer.getCtx() != null && tmpServer.getCtx().channel() != null && tmpServer.getCtx().channel().isOpen()) {
					logger.info("close proxy channel");
					tmpServer.getCtx().channel().close();
				}
			} catch (Exception e) {
				logger.info(e.toString());
			}
			tmpServer.setConnectionStatus(ConnectionStatus.DISCONNECTED);
			setServer(tmpServer);
		}
	}

	/**
	 * Holding the lock keeps this write from interleaving with state updates; Netty's
	 * writeAndFlush returns without waiting for the write to finish.
	 */
	public static void writeAndFlush(ChannelHandlerContext ctx, Object msg) {
		synchronized (lock) {
			ctx.writeAndFlush(msg);
		}
	}
}
