/*
 * Sets up each new datagram channel's pipeline in a fixed order: DiscoveryEncoder, then
 * EapMessageDecoder, then DiscoveryHandler. Netty calls initChannel once per channel when it is
 * registered, and that call only delegates to initPipeline.
 */
package com.elranex.eap.net.netty.server;

import com.elranex.eap.net.config.NettyConfig;
import com.elranex.eap.net.netty.server.codec.EapMessageDecoder;
import com.elranex.eap.discovery.handler.DiscoveryEncoder;
import com.elranex.eap.discovery.handler.DiscoveryHandler;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.DatagramChannel;

public class DatagramChannelInitializer extends ChannelInitializer<DatagramChannel> {

    protected void initPipeline(DatagramChannel ch) throws Exception {
        ChannelPipeline pipeline = ch.pipeline();
        // Added first, nearest the socket, and given the same length-field size that
        // EapMessageDecoder checks incoming packets against.
        pipeline.addLast(new DiscoveryEncoder(NettyConfig.packetLengthFieldLength));
        // Must come before DiscoveryHandler so that the handler receives parsed EapMessage objects
        // instead of raw packets.
        pipeline.addLast(new EapMessageDecoder());
        pipeline.addLast(new DiscoveryHandler());
    }

    @Override
    protected void initChannel(DatagramChannel ch) throws Exception {
        initPipeline(ch);
    }

}
