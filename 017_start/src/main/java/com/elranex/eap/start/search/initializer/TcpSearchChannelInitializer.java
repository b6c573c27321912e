/*
 * Sets up each TCP channel of a search so that incoming bytes are decoded into search responses
 * before the handler sees them.
 */
package com.elranex.eap.start.search.initializer;

import com.elranex.eap.start.search.codec.SearchResponseDecoder;
import com.elranex.eap.start.search.codec.SearchResponseHandler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;

public class TcpSearchChannelInitializer extends ChannelInitializer<SocketChannel> {

    protected void configurePipeline(SocketChannel ch) throws Exception {
        ch.pipeline()
                .addLast(new SearchResponseDecoder())
                .addLast(new SearchResponseHandler());
    }

    @Override
    protected void initChannel(SocketChannel channel) throws Exception {
        // Netty calls initChannel once per channel as it is registered. configurePipeline is
        // protected, so a subclass may override it to change the handlers.
        configurePipeline(channel);
    }
}
