/*
 * UDP listener for controller discovery with broadcast enabled. It binds the port named by
 * controller.discovery.port in netty.properties. The pipeline comes from
 * EapControllerDiscoveryServerInitialzer.
 */
package com.elranex.eap.start.search;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.start.search.initialzer.EapControllerDiscoveryServerInitialzer;
import com.elranex.eap.start.server.EapAbstractServer;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.net.InetSocketAddress;

public class EapControllerDiscoveryServer extends EapAbstractServer {

	private EventLoopGroup group;
	private Bootstrap bootstrap;
	private String port;

	/**
	 * Creates the group and bootstrap and reads the port. Integer.valueOf throws
	 * NumberFormatException if the property is missing or not numeric.
	 */
	private void setParams() {
		Configuration conf = ConfigurationLoader.load("netty.properties");
		this.port = conf.getProperty("controller.discovery.port");
		this.group = new NioEventLoopGroup();
		bootstrap = new Bootstrap();
		InetSocketAddress listenAddress = new InetSocketAddress(Integer.valueOf(port));
		bootstrap.group(group).channel(NioDatagramChannel.class).option(ChannelOption.SO_BROADCAST, true)
				.handler(new EapControllerDiscoveryServerInitialzer()).localAddress(listenAddress);
	}

	@Override
	public void doStart() {
		// Binding a datagram channel is enough to start receiving. This blocks until the bind
		// finishes and rethrows a bind failure, such as a port already in use.
		bootstrap.bind().syncUninterruptibly();
	}

	@Override
	public void doStop() {
		group.shutdownGracefully();
	}

	@Override
	protected void configure() {
		setParams();
	}

	@Override
	protected void checkEnv() {
		checkPort(this.port);
	}

}
