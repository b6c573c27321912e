/*
 * Sends this controller's answer back over TCP to the IP and port that a discovery response names.
 * run connects, blocks until the channel closes, and then shuts down the event loop group that
 * each instance owns.
 */
package com.elranex.eap.start.search;

import com.elranex.eap.start.search.initializer.TcpDiscoveryInitializer;
import com.elranex.eap.start.search.domain.EapControllerDiscoveryResponse;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchResponder implements Runnable {
	private final EventLoopGroup eventLoopGroup = new NioEventLoopGroup();
	private final Bootstrap bootstrap = new Bootstrap();
	private static final Logger log = LoggerFactory.getLogger(SearchResponder.class);

	public SearchResponder(EapControllerDiscoveryResponse discoveryResponse) {
		// TCP_NODELAY sends each small write at once. The whole response goes to
		// TcpDiscoveryInitializer, which builds the pipeline.
		bootstrap.group(eventLoopGroup).channel(NioSocketChannel.class)
				.remoteAddress(discoveryResponse.getRemoteIp(), discoveryResponse.getConnectPort())
				.option(ChannelOption.TCP_NODELAY, true)
				.handler(new TcpDiscoveryInitializer(discoveryResponse));
	}

	@Override
	public void run() {
		try {
			// Blocks the calling thread for the whole exchange. A failed connect is rethrown by
			// sync and leaves run, but the finally block still shuts the group down.
			bootstrap.connect().sync().channel().closeFuture().sync();
		} catch (final InterruptedException e) {
			log.warn("failed to start Omada Controller discovery client .", e);
		} finally {
			shutdown();
		}
	}
	
	public void shutdown() {
		eventLoopGroup.shutdownGracefully();
	}
}
