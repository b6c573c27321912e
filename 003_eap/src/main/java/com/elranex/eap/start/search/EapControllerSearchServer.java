/*
 * TCP server for controller search requests, listening on controller.search.port from
 * netty.properties. It uses a boss group to accept connections and a worker group for their I/O.
 * Each accepted channel is set up by EapControllerSearchServerInitializer. configure must run
 * before checkEnv and doStart, because it sets the port and bootstrap.
 */
package com.elranex.eap.start.search;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.start.search.initialzer.EapControllerSearchServerInitializer;
import com.elranex.eap.start.server.EapAbstractServer;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

public class EapControllerSearchServer extends EapAbstractServer {

	private EventLoopGroup bossGroup;
	private EventLoopGroup workerGroup;
	private ServerBootstrap bootstrap;
	private String port;

	@Override
	public void doStart() {
		// This blocks until the socket is bound and rethrows any bind failure. A missing or
		// non-numeric port throws NumberFormatException here.
		bootstrap.bind(Integer.valueOf(port)).syncUninterruptibly();
	}

	@Override
	public void doStop() {
		// Both groups must be shut down to release all of the server's threads.
		bossGroup.shutdownGracefully();
		workerGroup.shutdownGracefully();
	}

	@Override
	protected void configure() {
		setParams();
	}

	@Override
	protected void checkEnv() {
		checkPort(this.port);
	}

	private void setParams() {
		Configuration conf = ConfigurationLoader.load("netty.properties");
		this.bossGroup = new NioEventLoopGroup();
		this.workerGroup = new NioEventLoopGroup();
		this.bootstrap = new ServerBootstrap();
		this.port = conf.getProperty("controller.search.port");
		// SO_BACKLOG 100 limits how many pending connections the listening socket queues before
		// they are accepted.
		bootstrap.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
				.option(ChannelOption.SO_BACKLOG, 100).childHandler(new EapControllerSearchServerInitializer());
	}

}
