package com.elranex.eap.net.server.manage;

import com.elranex.eap.net.server.manage.handler.L3DecisionHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

/**
 * TCP server for the manage connections of adopted APs. Each new connection starts with an
 * L3DecisionHandler, which sets up the rest of the pipeline.
 */
public class EapManageServer {

    /**
     * The boss group only accepts connections and the worker group runs their I/O; stop() shuts
     * both down.
     */
    private final EventLoopGroup bossGroup = new NioEventLoopGroup();

    private final EventLoopGroup workerGroup = new NioEventLoopGroup();

    private final ServerBootstrap bootstrap = new ServerBootstrap();

    private final int port;

    private Channel channel;

    public EapManageServer(int port) {
        this.port = port;
        // SO_BACKLOG 100 bounds the queue of connections not yet accepted. TCP_NODELAY sends small
        // manage frames at once rather than holding them back to batch.
        bootstrap.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
                .option(ChannelOption.SO_BACKLOG, 100)
                .childOption(ChannelOption.TCP_NODELAY, true)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) throws Exception {
                        // A new L3DecisionHandler is created for each connection, so no handler
                        // instance is shared between APs.
                        ch.pipeline().addLast(new L3DecisionHandler());
                    }
                });
    }

    /**
     * Binds the manage port and returns once it is bound.
     */
    public void run() throws InterruptedException {
        // sync() waits for the bind, so a port already in use fails here, in the caller's thread.
        channel = bootstrap.bind(port).sync().channel();
    }

    public void stop() {
        // channel is still null when run() was never called or its bind failed.
        if (channel != null) {
            channel.close();
        }
        bossGroup.shutdownGracefully();
        workerGroup.shutdownGracefully();
    }
}
