/*
 * Sets up each accepted TCP channel with an encoder followed by a sender. Every channel's sender
 * is built with the single discovery response object passed to the constructor.
 */
package com.elranex.eap.start.search.initializer;

import com.elranex.eap.start.search.codec.SearchResponseEncoder;
import com.elranex.eap.start.search.codec.SearchResponseSender;
import com.elranex.eap.start.search.domain.EapControllerDiscoveryResponse;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;

public class TcpDiscoveryInitializer extends ChannelInitializer<SocketChannel> {

    private EapControllerDiscoveryResponse response;

    public TcpDiscoveryInitializer(EapControllerDiscoveryResponse response) {
        this.response = response;
    }

    protected void configurePipeline(SocketChannel ch) throws Exception {
        // The encoder sits nearer the head of the pipeline, so objects the sender writes pass
        // through it on their way out.
        ch.pipeline()
                .addLast(new SearchResponseEncoder())
                .addLast(new SearchResponseSender(response));
    }

    @Override
    protected void initChannel(SocketChannel channel) throws Exception {
        configurePipeline(channel);
    }
}
