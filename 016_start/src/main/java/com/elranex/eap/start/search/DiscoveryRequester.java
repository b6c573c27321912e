/*
 * Sends one controller discovery request over UDP. The request goes through the
 * UdpTargetInitializer pipeline toward the remote address given to the constructor. Each send
 * binds a fresh datagram channel on the given local IP. shutdown releases the event loop shared by
 * all those channels.
 */
package com.elranex.eap.start.search;

import com.elranex.eap.controller.search.ControllerSearchRequest;
import com.elranex.eap.start.search.pipeline.UdpTargetInitializer;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.net.InetSocketAddress;

/**
 * the requester to initiate the controller discovery request. it
 * broadcasts by UDP.
 */
public class DiscoveryRequester {
	private final EventLoopGroup eventLoopGroup = new NioEventLoopGroup();
	private final Bootstrap bootstrap = new Bootstrap();
	private String localIp;
	
	public DiscoveryRequester(InetSocketAddress remoteAddress, String localIp) {
		this.localIp = localIp;
		bootstrap.group(eventLoopGroup).channel(NioDatagramChannel.class).option(ChannelOption.SO_BROADCAST, true)
				.handler(new UdpTargetInitializer(remoteAddress));
	}

	public void send() {
		// Port 0 lets the operating system choose a free source port, and only the local IP is
		// fixed.
		bootstrap.bind(localIp, 0).syncUninterruptibly().channel()
				.writeAndFlush(buildRequest());
	}

	private ControllerSearchRequest buildRequest() {
		ControllerSearchRequest request = new ControllerSearchRequest();
		// Type 1 is the value SearchRequestDecoder routes to controller discovery. That decoder
		// drops the request unless this ip equals the packet's source address, so localIp must be
		// the address the datagram actually leaves from.
		request.setRequestType(1);
		request.setIp(this.localIp);
		return request;
	}
	
	public void shutdown() {
		eventLoopGroup.shutdownGracefully();
	}
}
