/*
 * Installs nothing on a new datagram channel: initChannel forwards to initPipeline, whose body is
 * empty, so the pipeline is left unchanged.
 */
package com.elranex.eap.net.netty.server.adopt;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.DatagramChannel;

public class NoOpChannelInitializer extends ChannelInitializer<DatagramChannel> {

    protected void initPipeline(DatagramChannel ch) throws Exception {
    	
    }

    @Override
    protected void initChannel(DatagramChannel ch) throws Exception {
        initPipeline(ch);
    }
}
