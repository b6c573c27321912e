/*
 * Netty TCP client that connects back to the host and port named in a discovery response. It hands
 * that response to the channel initializer, which builds the pipeline. The event loop group is
 * created per instance, and run shuts it down in its finally block. Each instance therefore makes
 * one connection and cannot be run again.
 */
package com.elranex.eap.start.search;

import com.elranex.eap.start.search.domain.EapControllerDiscoveryResponse;
import com.elranex.eap.start.search.initialzer.EapControllerDiscoveryClientInitializer;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EapControllerDiscoveryClient implements Runnable {

	private final EventLoopGroup group = new NioEventLoopGroup();
	private final Bootstrap bootstrap = new Bootstrap();
	private static final Logger logger = LoggerFactory.getLogger(EapControllerDiscoveryClient.class);

	/**
	 * Only configures the bootstrap; no connection is attempted until run.
	 */
	public EapControllerDiscoveryClient(EapControllerDiscoveryResponse response) {
		this.bootstrap.group(group).channel(NioSocketChannel.class)
				.remoteAddress(response.getRemoteIp(), response.getConnectPort())
				.option(ChannelOption.TCP_NODELAY, true)
				.handler(new EapControllerDiscoveryClientInitializer(response));

	}

	@Override
	public void run() {
		try {
			// Blocks until the connection succeeds, then blocks again until the channel closes.
			ChannelFuture future = bootstrap.connect().sync();
			future.channel().closeFuture().sync();
		} catch (InterruptedException e) {
			logger.warn("failed to start eap controller discovery client .", e);
		} finally {
			// Runs on every exit path, including interruption, so the loop threads are always
			// released.
			stop();
		}
	}

	public void stop() {
		group.shutdownGracefully();
	}
}
