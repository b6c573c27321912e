/*
 * Runs the TCP server that accepts connections on the controller.search.port port and builds each
 * accepted channel with TcpSearchInitializer. init reads the config and prepares the bootstrap,
 * listen checks the port, start binds it, and stop shuts both event loop groups down.
 * SearchHandler reads the same property and announces it as the connect port in its discovery
 * responses.
 */
package com.elranex.eap.start.search;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.start.service.AbstractService;
import com.elranex.eap.start.search.pipeline.TcpSearchInitializer;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

public class DiscoveryServer extends AbstractService {

	private EventLoopGroup bossGroup;
	private EventLoopGroup workerGroup;
	private ServerBootstrap serverBootstrap;
	private String port;

	@Override
	public void start() {
		// The port string is parsed only here, so a bad value surfaces at start rather than during
		// init.
		serverBootstrap.bind(Integer.parseInt(port)).syncUninterruptibly();
	}

	@Override
	public void stop(){
		bossGroup.shutdownGracefully();
		workerGroup.shutdownGracefully();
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
		bossGroup = new NioEventLoopGroup();
		workerGroup = new NioEventLoopGroup();
		serverBootstrap = new ServerBootstrap();
		port = config.getProperty("controller.search.port");

		// The boss group accepts connections and hands them to the worker group. Up to 100 pending
		// connections may queue before the accept.
		serverBootstrap.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
				.option(ChannelOption.SO_BACKLOG, 100)
				.childHandler(new TcpSearchInitializer());
	}
}
