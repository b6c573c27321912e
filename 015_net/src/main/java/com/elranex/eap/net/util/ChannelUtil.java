/*
 * Reads the remote IP address and port of a connection's channel, assuming the channel's remote
 * address is an InetSocketAddress.
 */
package com.elranex.eap.net.util;

import io.netty.channel.ChannelHandlerContext;

import java.net.InetSocketAddress;

public class ChannelUtil {

    private ChannelUtil() {
    }

    /**
     * 获取目标IP地址
     */
    public static String getIpByContext(ChannelHandlerContext ctx) {

        InetSocketAddress address = (InetSocketAddress) ctx.channel().remoteAddress();

        // Returns null if the channel has no remote address, or if that address has no resolved
        // InetAddress.
        return null == address ? null : null == address.getAddress() ? null : address.getAddress().getHostAddress();
    }

    /**
     * 获取目标端口
     */
    public static int getPortByContext(ChannelHandlerContext ctx) {

        InetSocketAddress address = (InetSocketAddress) ctx.channel().remoteAddress();

        // Returns -1 if the channel has no remote address.
        return null == address ? -1 : address.getPort();
    }
}
