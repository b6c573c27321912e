/*
 * Gives each accepted connection a pipeline holding only a ProtocolDetectHandler, which later
 * installs the real codec chain.
 */
package com.elranex.eap.server;

import com.elranex.eap.server.handler.ProtocolDetectHandler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;

public class ServerChannelInitializer extends ChannelInitializer<SocketChannel> {
    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        initPipeline(ch);
    }

    /**
     * initChannel only delegates here, so a subclass can override this to change the starting
     * pipeline.
     */
    protected void initPipeline(SocketChannel ch) throws Exception {
        ch.pipeline().addLast(
                new ProtocolDetectHandler());
    }
}
