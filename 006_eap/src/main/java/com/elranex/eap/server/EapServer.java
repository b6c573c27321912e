/*
 * Sets up a Netty TCP server. The constructor configures a bootstrap with one event loop group
 * that accepts connections and another that does the I/O, plus a per-connection initializer. start
 * binds the port and blocks until the bind completes. stop shuts both loop groups down.
 */
package com.elranex.eap.server;

import com.elranex.eap.config.ServerConfig;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;

public class EapServer {
    private EventLoopGroup bossGroup = new NioEventLoopGroup();
    private EventLoopGroup workerGroup = new NioEventLoopGroup();

    private ServerBootstrap bootstrap = new ServerBootstrap();

    private int port;

    /**
     * One executor shared by every connection's EapServerHandler, so message handling runs off the
     * I/O threads; its thread count comes from ServerConfig.handlerThreadCount.
     */
    public static final EventExecutorGroup executorGroup = new DefaultEventExecutorGroup(ServerConfig.handlerThreadCount);

    public EapServer(int port) {
        this.port = port;

        bootstrap.group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .option(ChannelOption.SO_BACKLOG, 100)
                .option(ChannelOption.TCP_NODELAY, true)
                .childHandler(new ServerChannelInitializer());
    }

    public void start() throws InterruptedException {
        bootstrap.bind(port).sync();
    }

    public void stop() {
        bossGroup.shutdownGracefully();
        workerGroup.shutdownGracefully();
    }
}
