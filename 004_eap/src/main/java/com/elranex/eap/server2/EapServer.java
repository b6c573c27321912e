/*
 * A Netty TCP server for EAP connections. The constructor wires a boss group that accepts
 * connections and a worker group that runs the EapChannelInitializer pipeline. start binds the
 * port and stop shuts both groups down.
 */
package com.elranex.eap.server2;

import com.elranex.eap.net.config.NettyConfig;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

public class EapServer {

    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private ServerBootstrap bootstrap;
    private int port;

    public EapServer() {
        // Defaults to the configured upgrade port.
        this(NettyConfig.upgradePort);
    }

    public EapServer(int port) {
        this.bossGroup = new NioEventLoopGroup();
        this.workerGroup = new NioEventLoopGroup();
        this.bootstrap = new ServerBootstrap();
        this.port = port;
        bootstrap.group(bossGroup, workerGroup) // 设置两个线程组
                .channel(NioServerSocketChannel.class)
                .option(ChannelOption.SO_BACKLOG, 100) // 设置线程队列中等待连接的个数
                .option(ChannelOption.TCP_NODELAY, true)
                .childHandler(new EapChannelInitializer());
    }

    public void start() throws InterruptedException {
        // Waits only until the bind completes, not until the channel closes, so start returns
        // while the server keeps running on its event loop threads.
        bootstrap.bind(port).sync();
    }

    public void stop() {
        bossGroup.shutdownGracefully();
        workerGroup.shutdownGracefully();
    }

    public static void main(String[] args) {
        // main never calls stop, so the server's non-daemon event loop threads keep the process
        // alive.
        EapServer server = new EapServer();
        try {
            server.start();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }
}
