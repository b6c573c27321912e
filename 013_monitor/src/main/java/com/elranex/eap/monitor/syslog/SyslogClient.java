package com.elranex.eap.monitor.syslog;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;

/**
 * UDP client that sends syslog datagrams from one local port chosen by the system. Replies are
 * ignored.
 */
public class SyslogClient {

    private EventLoopGroup group;
    private Channel channel;

    /**
     * Binds the local UDP channel; returns this client for chaining.
     */
    public SyslogClient start() throws InterruptedException {
        // One thread is enough for the single channel.
        group = new NioEventLoopGroup(1);
        try {
            Bootstrap bootstrap = new Bootstrap();
            bootstrap.group(group).channel(NioDatagramChannel.class)
                    .handler(new SimpleChannelInboundHandler<DatagramPacket>() {
                        @Override
                        protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket msg) {
                        }
                    });
            // Port 0 lets the system pick a free port; sync waits until the bind is done.
            channel = bootstrap.bind(0).sync().channel();
        } catch (InterruptedException e) {
            // Shut down so an interrupted start does not leave the loop thread running.
            group.shutdownGracefully();
            throw e;
        }
        return this;
    }

    /**
     * Sends one datagram; the packet carries its own recipient.
     */
    public void send(DatagramPacket packet) {
        // start() must have run first. The write is asynchronous: this returns before the datagram
        // is sent, and send failures are not reported here.
        channel.writeAndFlush(packet);
    }
}
