/*
 * Sets up a UDP broadcast listener. The constructor configures a datagram bootstrap with broadcast
 * and address reuse enabled and a fixed local address, bindChannel binds it, and shutdown stops
 * the event loop group that owns its threads.
 */
package com.elranex.eap.net.netty.server;

import com.elranex.eap.net.config.NettyConfig;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.net.InetSocketAddress;

public class BroadcastServer {
    
    private final EventLoopGroup group = new NioEventLoopGroup();
    private final Bootstrap bootstrap = new Bootstrap();
    
    public BroadcastServer(InetSocketAddress localAddress){
        bootstrap.group(group).channel(NioDatagramChannel.class)
        .option(ChannelOption.SO_BROADCAST, true)
        .option(ChannelOption.SO_REUSEADDR, true)
        .handler(new DatagramChannelInitializer())
        .localAddress(localAddress);
    }
    
    public Channel bindChannel() {
        // Blocks until the bind finishes; a failed bind is rethrown here rather than left on the
        // future.
        ChannelFuture channelFuture = bootstrap.bind().syncUninterruptibly();
        Channel channel = channelFuture.channel();
        return channel;
    }
    
    public void shutdown() {
        group.shutdownGracefully();
    }
    
    public static void main(String[] args)throws Exception {
        // Listens on the configured discovery port; shutdown is never called, so the group's
        // threads keep serving after main returns.
        BroadcastServer broadcastServer = new BroadcastServer(new InetSocketAddress(NettyConfig.discoveryPort));
        try {
            broadcastServer.bindChannel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }    
}
