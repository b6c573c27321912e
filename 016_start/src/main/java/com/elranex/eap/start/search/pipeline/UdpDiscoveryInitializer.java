package com.elranex.eap.start.search.pipeline;

import com.elranex.eap.start.search.handler.SearchHandler;
import com.elranex.eap.start.search.handler.SearchRequestDecoder;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.DatagramChannel;

/**
 * Builds the pipeline for the UDP socket that receives search requests.
 */
public class UdpDiscoveryInitializer extends ChannelInitializer<DatagramChannel> {

    protected void configurePipeline(DatagramChannel ch) throws Exception {
        // Order matters: the decoder must run first so SearchHandler receives decoded requests,
        // not raw datagrams.
        ch.pipeline()
                .addLast(new SearchRequestDecoder())
                .addLast(new SearchHandler());
    }

    @Override
    protected void initChannel(Channel channel) throws Exception {
        configurePipeline((DatagramChannel) channel);
    }
}
