/*
 * Gives each accepted management socket a new PipelineSelectorHandler, one per channel, because
 * that handler keeps per-connection state and removes itself.
 */
package com.elranex.eap.net.server.manage;

import com.elranex.eap.net.server.manage.handler.PipelineSelectorHandler;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;

public class ServerChannelInitializer extends ChannelInitializer<SocketChannel> {

    protected void addHandlers(SocketChannel channel) throws Exception {
        channel.pipeline().addLast(new PipelineSelectorHandler());
    }

    @Override
    protected void initChannel(SocketChannel channel) throws Exception {
        addHandlers(channel);
    }

}
