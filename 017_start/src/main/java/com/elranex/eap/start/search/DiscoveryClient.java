/*
 * Sends a discovery search request over UDP with broadcast enabled, using Netty. The constructor
 * sets up a bootstrap whose pipeline comes from UdpSearchRequestInitializer for the given address.
 * send binds a datagram channel and writes a type 1 request carrying the target IP. shutdown
 * releases the event loop threads, so call it after the last send.
 */
package com.elranex.eap.start.search;

import com.elranex.eap.controller.search.ControllerSearchRequest;
import com.elranex.eap.start.search.initializer.UdpSearchRequestInitializer;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.net.InetSocketAddress;

public class DiscoveryClient {
    private final EventLoopGroup eventLoopGroup = new NioEventLoopGroup();
    private final Bootstrap bootstrap = new Bootstrap();
    private String targetIp;

    public DiscoveryClient(InetSocketAddress bindAddress, String targetIp) {
        this.targetIp = targetIp;
        bootstrap.group(eventLoopGroup).channel(NioDatagramChannel.class)
                .option(ChannelOption.SO_BROADCAST, true).handler(
                        new UdpSearchRequestInitializer(bindAddress));
    }

    public void send() {
        // Binds locally on targetIp with port 0, so the system picks a free port, and blocks until
        // the bind completes.
        bootstrap.bind(targetIp, 0).syncUninterruptibly()
                .channel().writeAndFlush(buildSearchRequest());
    }

    private ControllerSearchRequest buildSearchRequest() {
        ControllerSearchRequest search = new ControllerSearchRequest();
        search.setRequestType(1);
        search.setIp(targetIp);

        return search;
    }

    public void shutdown() {
        eventLoopGroup.shutdownGracefully();
    }
}
