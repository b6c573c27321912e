/*
 * Runs a TCP search server as a service. init reads the port from netty.properties and prepares a
 * server bootstrap with separate accept and worker event loop groups. checkPorts verifies that
 * port, onStart binds it, and onStop shuts both groups down. init must run before the other three,
 * because it creates the objects they use.
 */
package com.elranex.eap.start.search;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.start.search.initializer.TcpSearchChannelInitializer;
import com.elranex.eap.start.service2.AbstractService;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

/**
 * Tcp based search request / response server
 * 
 * 
 */
public class TcpSearchServer extends AbstractService {
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private ServerBootstrap serverBootstrap;
    private String port;

    @Override
    public void onStart() {
        // Blocks until the bind completes; a non-numeric port property makes Integer.valueOf
        // throw.
        serverBootstrap.bind(Integer.valueOf(port)).syncUninterruptibly();
    }

    @Override
    public void onStop() {
        bossGroup.shutdownGracefully();
        workerGroup.shutdownGracefully();
    }

    @Override
    protected void init() {
        markStarted();
    }

    @Override
    protected void checkPorts() {
        verifyPortsAvailable(port);
    }

    private void markStarted() {
        Configuration configure = ConfigurationLoader.load("netty.properties");
        this.bossGroup = new NioEventLoopGroup();
        this.workerGroup = new NioEventLoopGroup();
        this.serverBootstrap = new ServerBootstrap();
        this.port = configure.getProperty("controller.search.port");

        // Allows a backlog of 100 pending connections; each accepted connection gets its pipeline
        // from TcpSearchChannelInitializer.
        serverBootstrap.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
                .option(ChannelOption.SO_BACKLOG, 100).childHandler(new TcpSearchChannelInitializer());
    }
}
