/*
 * Mutable per-device session record holding the device's IP, MAC, port and symmetric key, plus the
 * Netty contexts of its inbound and outbound channels. SessionRegistry stores one per MAC and
 * updates the channels and port in place.
 */
package com.elranex.eap.net.session;

import io.netty.channel.ChannelHandlerContext;

import java.util.Arrays;

public class DeviceConnection {

    private String ip;
    private String mac;
    private int port;
    private byte[] symmetricKey;
    private ChannelHandlerContext inChannel;
    private ChannelHandlerContext outChannel;


    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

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

    /**
     * Returns a clone so callers cannot change the stored key; if no key was ever set, the clone
     * call throws NullPointerException.
     */
    public byte[] getSymmetricKey() {
        return symmetricKey.clone();
    }

    /**
     * Keeps a private copy of the caller's array; a null argument throws NullPointerException.
     */
    public void setSymmetricKey(byte[] symmetricKey) {
        this.symmetricKey = Arrays.copyOf(symmetricKey, symmetricKey.length);
    }

    public ChannelHandlerContext getInChannel() {
        return inChannel;
    }

    public void setInChannel(ChannelHandlerContext inChannel) {
        this.inChannel = inChannel;
    }

    public ChannelHandlerContext getOutChannel() {
        return outChannel;
    }

    public void setOutChannel(ChannelHandlerContext callbackChannel) {
        this.outChannel = callbackChannel;
    }
}
