package com.elranex.eap.net.upgrade;

import com.elranex.eap.net.constants.TransportConfig;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

/**
 * TCP server the APs connect to for firmware files. The upgrade port can be bound once per
 * process: the controller starts it at startup and the manage service starts it on its first
 * upgrade, so a run() after the port is bound by any instance returns without binding again.
 */
public class EapUpgradeServer {

    /**
     * Static, so every instance shares one lock and one bound channel. The lock makes the check
     * and the bind one step, so two callers cannot both bind the port.
     */
    private static final Object BIND_LOCK = new Object();

    private static Channel boundChannel;

    private final EventLoopGroup bossGroup = new NioEventLoopGroup();

    private final EventLoopGroup workerGroup = new NioEventLoopGroup();

    private final ServerBootstrap bootstrap = new ServerBootstrap();

    private final int port;

    public EapUpgradeServer() {
        this.port = TransportConfig.EAP_UPGRADE_PORT;
        bootstrap.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
                .option(ChannelOption.SO_BACKLOG, 100)
                .childOption(ChannelOption.TCP_NODELAY, true)
                .childHandler(new EapUpgradeServerInitializer());
    }

    public void run() throws InterruptedException {
        synchronized (BIND_LOCK) {
            // A channel that has since closed does not count, so a later run() binds again.
            if (boundChannel != null && boundChannel.isOpen()) {
                return;
            }
            boundChannel = bootstrap.bind(port).sync().channel();
        }
    }
}
