/*
 * Sets up the datagram channel that receives search requests. Each datagram is decoded into a
 * request and then passed to the handler that acts on it.
 */
package com.elranex.eap.start.search.initializer;

import com.elranex.eap.start.search.codec.SearchRequestDecoder;
import com.elranex.eap.start.search.codec.SearchRequestHandler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.DatagramChannel;

public class UdpSearchChannelInitializer extends ChannelInitializer<DatagramChannel> {

    protected void configurePipeline(DatagramChannel ch) throws Exception {
        // Order matters: the decoder must run first so SearchRequestHandler receives decoded requests,
        // not raw datagrams.
        ch.pipeline()
                .addLast(new SearchRequestDecoder())
                .addLast(new SearchRequestHandler());
    }

    @Override
    protected void initChannel(DatagramChannel channel) throws Exception {
        // Netty calls this once, when the channel is registered, and then removes the initializer
        // itself from the pipeline.
        configurePipeline(channel);
    }
}
