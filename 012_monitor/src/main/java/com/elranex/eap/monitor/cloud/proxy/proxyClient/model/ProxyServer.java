/*
 * Mutable state for one proxy server connection: its key, host and URL, the last channel context
 * tied to it, its connection status, and timing values for expiry, hello messages, receive time
 * and reconnect failures. The class only stores these values and leaves their updating to callers.
 */
package com.elranex.eap.monitor.cloud.proxy.proxyClient.model;

import com.elranex.eap.monitor.cloud.proxy.constant.ConnectionStatus;

import io.netty.channel.ChannelHandlerContext;

/**
 * Cloneable lets the public clone below use Object.clone without throwing
 * CloneNotSupportedException.
 */
public class ProxyServer implements Cloneable {

    //代理服务器key
    private String serverKey;

    //代理服务器host
    private String host;

    //最后关联一次ctx
    private ChannelHandlerContext ctx;

    //过期时间
    private int expiresIn;

    //最后更新时间
    private long updateTime;

    //最后一次发送hello
    private long lastHelloTime;

    //hello间隔
    private int helloInterval;

    private long connectedTimeout;

    //上次接收hello
    private long lastRecvTime;

    //当前状态
    private ConnectionStatus connectionStatus;

    //当前的serverUrl
    private String serverUrl;

    //重连失败次数
    private int reconnFailedCnt = 0;

    /**
     * Only this constructor sets a status; it starts at DISCONNECTED.
     */
    public ProxyServer() {
        this.connectionStatus = ConnectionStatus.DISCONNECTED;
    }

    /**
     * This constructor leaves connectionStatus null and every timing field at zero until the
     * setters are called.
     */
    public ProxyServer(String serverKey, ChannelHandlerContext ctx, int expiresIn) {
        this.serverKey = serverKey;
        this.ctx = ctx;
        this.expiresIn = expiresIn;
    }

    public String getServerKey() {
        return serverKey;
    }

    public void setServerKey(String serverKey) {
        this.serverKey = serverKey;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public ChannelHandlerContext getCtx() {
        return ctx;
    }

    public void setCtx(ChannelHandlerContext ctx) {
        this.ctx = ctx;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(int expiresIn) {
        this.expiresIn = expiresIn;
    }

    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    public void setConnectionStatus(ConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public long getLastHelloTime() {
        return lastHelloTime;
    }

    public void setLastHelloTime(long lastHelloTime) {
        this.lastHelloTime = lastHelloTime;
    }

    public int getHelloInterval() {
        return helloInterval;
    }

    public void setHelloInterval(int helloInterval) {
        this.helloInterval = helloInterval;
    }

    public long getConnectedTimeout() {
        return connectedTimeout;
    }

    public void setConnectedTimeout(long connectedTimeout) {
        this.connectedTimeout = connectedTimeout;
    }

    public long getLastRecvTime() {
        return lastRecvTime;
    }

    public void setLastRecvTime(long lastRecvTime) {
        this.lastRecvTime = lastRecvTime;
    }

    public int getReconnFailedCnt() {
        return reconnFailedCnt;
    }

    public void setReconnFailedCnt(int reconnFailedCnt) {
        this.reconnFailedCnt = reconnFailedCnt;
    }

    /**
     * Object.clone makes a shallow copy, so the copy shares the same ChannelHandlerContext and
     * ConnectionStatus references as the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
