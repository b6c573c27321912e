package com.elranex.eap.start.search.pipeline;

import com.elranex.eap.start.search.handler.SearchResponseDecoder;
import com.elranex.eap.start.search.handler.SearchResponseHandler;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;

/**
 * Builds the pipeline for TCP connections that read search responses.
 */
public class TcpSearchInitializer extends ChannelInitializer<SocketChannel> {

    protected void configurePipeline(SocketChannel ch) throws Exception {
        // The decoder must come before the handler so SearchResponseHandler sees decoded
        // responses.
        ch.pipeline()
                .addLast(new SearchResponseDecoder())
                .addLast(new SearchResponseHandler());
    }

    @Override
    protected void initChannel(Channel channel) throws Exception {
        configurePipeline((SocketChannel) channel);
    }
}
