package com.elranex.eap.net.context;

import io.netty.channel.ChannelHandlerContext;

/**
 * Connection data of one AP: its address, the symmetric key agreed at adoption and its adopt and
 * manage channels. It has no locking of its own; ApContextHolder updates it under the device lock.
 */
public class ApContext {

    private String ip;

    /**
     * 0 until setPort is called.
     */
    private int port;

    /**
     * The array is stored and returned as given, not copied. Changing it changes this context's
     * key.
     */
    private byte[] key;

    private ChannelHandlerContext adoptCtx;

    private ChannelHandlerContext manageCtx;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public byte[] getKey() {
        return key;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public ChannelHandlerContext getAdoptCtx() {
        return adoptCtx;
    }

    public void setAdoptCtx(ChannelHandlerContext adoptCtx) {
        this.adoptCtx = adoptCtx;
    }

    public ChannelHandlerContext getManageCtx() {
        return manageCtx;
    }

    public void setManageCtx(ChannelHandlerContext manageCtx) {
        this.manageCtx = manageCtx;
    }
}
