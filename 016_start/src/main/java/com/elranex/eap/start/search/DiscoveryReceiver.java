/*
 * Listens on a UDP port for discovery broadcasts and passes each datagram to the
 * UdpDiscoveryInitializer pipeline. init reads the port from netty.properties and builds the
 * bootstrap. listen checks that port, start binds it, and stop shuts the event loop down. start
 * depends on init having run first, because the bootstrap only exists once configure has built it.
 */
package com.elranex.eap.start.search;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.start.service.AbstractService;
import com.elranex.eap.start.search.pipeline.UdpDiscoveryInitializer;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.net.InetSocketAddress;

/**
 * the receiver to receive search request of App and Controller. it listens a
 * UDP port
 */
public class DiscoveryReceiver extends AbstractService {
	private EventLoopGroup eventLoopGroup;
	private Bootstrap bootstrap;
	private String port;

	@Override
	public void start() {
		// Blocks the calling thread until the bind completes, and interrupts do not cut the wait
		// short.
		bootstrap.bind().syncUninterruptibly();
	}

	@Override
	public void stop() {
		eventLoopGroup.shutdownGracefully();
	}

	@Override
	protected void init() {
		configure();
	}

	@Override
	protected void listen() {
		checkPort(port);
	}

	private void configure() {
		Configuration config = ConfigurationLoader.load("netty.properties");
		port = config.getProperty("controller.discovery.port");

		eventLoopGroup = new NioEventLoopGroup();
		bootstrap = new Bootstrap();
		// Integer.parseInt throws NumberFormatException when the property is absent or not
		// numeric. The address only carries a port, so the socket binds on every local interface.
		InetSocketAddress address = new InetSocketAddress(Integer.parseInt(port));
		bootstrap.group(eventLoopGroup).channel(NioDatagramChannel.class).option(ChannelOption.SO_BROADCAST, true)
				.handler(new UdpDiscoveryInitializer())
				.localAddress(address);
	}
}
