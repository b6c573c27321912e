/*
 * Broadcasts one controller search request over UDP from a chosen local address. The target
 * address goes to the channel initializer. run binds to localIp, builds a request tagged with type
 * 1 and the local IP, and writes it. Replies are left to the initializer's pipeline. stop releases
 * the per-instance event loop group.
 */
package com.elranex.eap.start.search;

import com.elranex.eap.controller.search.ControllerSearchRequest;
import com.elranex.eap.start.search.initialzer.EapControllerSearchClientInitializer;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.net.InetSocketAddress;

public class EapControllerSearchClient {
	private final EventLoopGroup group = new NioEventLoopGroup();
	private final Bootstrap bootstrap = new Bootstrap();
	private String localIp;

	public EapControllerSearchClient(InetSocketAddress address, String localIp) {
		this.localIp = localIp;
		this.bootstrap.group(group).channel(NioDatagramChannel.class).option(ChannelOption.SO_BROADCAST, true)
				.handler(new EapControllerSearchClientInitializer(address));
	}

	public void run() {
		// Port 0 lets the system pick any free source port on the given local interface.
		Channel ch = bootstrap.bind(localIp, 0).syncUninterruptibly().channel();
		ControllerSearchRequest msg = initControllerSearchRequest();
		// The write is asynchronous, and run returns without waiting for it to finish or for any
		// reply.
		ch.writeAndFlush(msg);
	}

	private ControllerSearchRequest initControllerSearchRequest() {
		ControllerSearchRequest request = new ControllerSearchRequest();
		request.setRequestType(1);
		request.setIp(localIp);
		return request;
	}

	public void stop() {
		group.shutdownGracefully();
	}

}
