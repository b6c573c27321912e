/*
 * Static helpers that read the peer IP text and port of a Netty channel, assuming the channel's
 * remote address is an InetSocketAddress.
 */
package com.elranex.eap.messaging;

import io.netty.channel.ChannelHandlerContext;

import java.net.InetSocketAddress;

public class AddressUtil {

    private AddressUtil() {}

    public static String remoteIp(ChannelHandlerContext ctx) {
        InetSocketAddress remoteAddress = (InetSocketAddress) ctx.channel().remoteAddress();
        if (null == remoteAddress) {
            return null;
        }
        // getAddress is null for an unresolved address, so this gives null rather than a host
        // name; a resolved address gives its numeric IP text.
        return null == remoteAddress.getAddress() ? null : remoteAddress.getAddress().getHostAddress();
    }

    public static int remotePort(ChannelHandlerContext ctx) {
        InetSocketAddress remoteAddress = (InetSocketAddress) ctx.channel().remoteAddress();
        // -1 marks a channel that has no remote address.
        return null == remoteAddress ? -1 : remoteAddress.getPort();
    }
}
