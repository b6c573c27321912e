package com.elranex.eap.net.netty.server.preadopt;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.DatagramChannel;

/**
 * Channel initializer for datagram channel.
 */
public class DatagramChannelInitializer extends ChannelInitializer<DatagramChannel> {
    /**
     * Adds no handlers itself. Used directly, as PreAdoptSender does, it leaves the pipeline empty
     * once the initializer removes itself.
     */
    @Override
    protected void initChannel(DatagramChannel channel) throws Exception {
        initDatagramChannel(channel);
    }

    /**
     * Hook for subclasses to add channel handlers; empty by default.
     * @param channel {@link DatagramChannel} instance.
     */
    protected void initDatagramChannel(DatagramChannel channel) throws Exception {

    }
}
