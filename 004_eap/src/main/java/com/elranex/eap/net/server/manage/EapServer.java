/*
 * Runs the management TCP server. A boss group accepts connections, a worker group handles their
 * I/O, and ServerChannelInitializer sets up each accepted socket. start binds the port and stop
 * shuts both groups down gracefully.
 */
package com.elranex.eap.net.server.manage;

import com.elranex.eap.core.ServerConfig;
import com.elranex.eap.net.config.NettyConfig;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;

public class EapServer {

    private EventLoopGroup bossGroup;

    private EventLoopGroup workerGroup;

    private ServerBootstrap bootstrap;

    private int port;

    public EapServer(int port) {
        this.bossGroup = new NioEventLoopGroup();
        this.workerGroup = new NioEventLoopGroup();
        this.bootstrap = new ServerBootstrap();
        this.port = port;
        bootstrap.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class).option(ChannelOption.SO_BACKLOG,
                                                                                             100)
                 .option(ChannelOption.TCP_NODELAY, true).childHandler(new ServerChannelInitializer());
    }

    public void start() throws InterruptedException {
        // sync blocks until binding finishes and rethrows a bind failure. It does not wait for the
        // channel to close, so main returns while the event loop threads go on serving.
        this.bootstrap.bind(this.port).sync();
    }

    public void stop() {
        this.bossGroup.shutdownGracefully();
        this.workerGroup.shutdownGracefully();
    }

    /**
     * Shared by all connections. Pipelines register ManageServerHandler on it so that message
     * handling runs outside the I/O threads; its thread count comes from
     * ServerConfig.businessThreadNum at class load.
     */
    public static final EventExecutorGroup businessExecutor
            = new DefaultEventExecutorGroup(ServerConfig.businessThreadNum);

    public static void main(String[] args) {
        EapServer server = new EapServer(NettyConfig.managePort);
        try {
            System.err.println("EAP server running...");
            server.start();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
