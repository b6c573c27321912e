/*
 * Runs a UDP discovery server as a service. init reads controller.discovery.port from
 * netty.properties and prepares a broadcast-enabled datagram bootstrap on that port. checkPorts
 * verifies the port, onStart binds it, and onStop releases the single event loop group. init must
 * run first, because it creates everything the other methods use.
 */
package com.elranex.eap.start.search;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.start.search.initializer.UdpSearchChannelInitializer;
import com.elranex.eap.start.service2.AbstractService;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.net.InetSocketAddress;

/**
 * Udp based discovery server
 * 
 */
public class UdpDiscoveryServer extends AbstractService {

    private EventLoopGroup eventLoopGroup;

    private Bootstrap bootstrap;
    
    private String port;

    private void markStarted() {
        Configuration configure = ConfigurationLoader.load("netty.properties");
        port = configure.getProperty("controller.discovery.port");
        
        this.eventLoopGroup = new NioEventLoopGroup();
        this.bootstrap = new Bootstrap();
        
        // An address built from only a port uses the wildcard address, so datagrams arriving on
        // any local interface are received.
        InetSocketAddress bindAddr = new InetSocketAddress(Integer.valueOf(port));
        bootstrap.group(eventLoopGroup).channel(NioDatagramChannel.class).option(ChannelOption.SO_BROADCAST, true).handler(
                new UdpSearchChannelInitializer()).localAddress(bindAddr);
    }

    @Override
    public void onStart() {
        // Binds to the local address set in markStarted and blocks until the bind is done.
        bootstrap.bind().syncUninterruptibly();
    }

    @Override
    public void onStop() {
        eventLoopGroup.shutdownGracefully();
    }

    @Override
    protected void init() {
        markStarted();
    }

	@Override
	protected void checkPorts() {
		verifyPortsAvailable(port);
		
	}

}
