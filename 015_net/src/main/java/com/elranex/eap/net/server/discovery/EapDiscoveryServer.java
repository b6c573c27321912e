package com.elranex.eap.net.server.discovery;

import com.elranex.eap.net.constants.TransportConfig;
import com.elranex.eap.net.server.discovery.codec.DiscoveryMsgDecoder;
import com.elranex.eap.net.server.discovery.handler.DiscoveryHandler;
import com.elranex.eap.net.server.discovery.handler.PreAdoptEncoder;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramChannel;
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.net.InetSocketAddress;

/**
 * UDP server that receives the APs' discovery packets. The same channel sends the pre-adopt
 * requests back, through the PreAdoptEncoder.
 */
public class EapDiscoveryServer {

    /**
     * One group is enough: UDP has no connections to accept.
     */
    private final EventLoopGroup group = new NioEventLoopGroup();

    private final Bootstrap bootstrap = new Bootstrap();

    private Channel channel;

    public EapDiscoveryServer(InetSocketAddress localAddress) {
        // SO_BROADCAST allows broadcast packets; SO_REUSEADDR lets another socket bind the same
        // address.
        bootstrap.group(group).channel(NioDatagramChannel.class)
                .option(ChannelOption.SO_BROADCAST, true)
                .option(ChannelOption.SO_REUSEADDR, true)
                .localAddress(localAddress)
                .handler(new ChannelInitializer<DatagramChannel>() {
                    @Override
                    protected void initChannel(DatagramChannel ch) throws Exception {
                        // The encoder sits before DiscoveryHandler, so the pre-adopt requests that
                        // handler writes, through ctx or the channel, pass through it.
                        ch.pipeline().addLast(new PreAdoptEncoder(TransportConfig.PACKET_LENGTH_FIELD_LEN));
                        ch.pipeline().addLast(new DiscoveryMsgDecoder());
                        ch.pipeline().addLast(new DiscoveryHandler());
                    }
                });
    }

    /**
     * Binds the discovery port and returns once it is bound; the channel keeps running on the
     * event loop.
     */
    public void run() throws InterruptedException {
        // Binds the localAddress given to the constructor.
        channel = bootstrap.bind().sync().channel();
    }

    /**
     * Closes the channel, if bound, and releases the event loop threads.
     */
    public void stop() {
        if (channel != null) {
            channel.close();
        }
        // shutdownGracefully returns without waiting for the threads to end.
        group.shutdownGracefully();
    }
}
