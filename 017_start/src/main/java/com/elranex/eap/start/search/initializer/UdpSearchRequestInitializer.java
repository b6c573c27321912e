/*
 * Sets up the datagram channel that sends search requests. Its only handler is an encoder, given
 * the address this initializer was built with.
 */
package com.elranex.eap.start.search.initializer;

import com.elranex.eap.start.search.codec.SearchRequestEncoder;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.DatagramChannel;

import java.net.InetSocketAddress;

public class UdpSearchRequestInitializer extends ChannelInitializer<DatagramChannel> {

    /**
     * The same address goes to the encoder of every channel this initializer sets up.
     */
    private final InetSocketAddress address;

    public UdpSearchRequestInitializer(InetSocketAddress address) {
        this.address = address;
    }

    protected void configurePipeline(DatagramChannel ch) throws Exception {
        ch.pipeline()
                .addLast(new SearchRequestEncoder(address));
    }

    @Override
    protected void initChannel(DatagramChannel channel) throws Exception {
        configurePipeline(channel);
    }
}
