/*
 * Sets up the pipeline for each accepted upgrade connection. Inbound bytes are cut into frames
 * using a length prefix, the prefix is dropped, and each frame is decoded into a message for the
 * upgrade handler. The frame decoder must come before the message decoder, so that the message
 * decoder only ever sees whole frames.
 */
package com.elranex.eap.net.upgrade;

import com.elranex.eap.net.commons.codec.EapMessageDecoder;
import com.elranex.eap.net.constants.TransportConfig;
import com.elranex.eap.server.handler.ByteArrayEncoder;
import com.elranex.eap.net.upgrade.handler.EapUpgradeServerHandler;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

public class EapUpgradeServerInitializer extends ChannelInitializer<SocketChannel> {

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        ChannelPipeline pipeline = ch.pipeline();
        pipeline.addLast(new ByteArrayEncoder());
        //按包头长度域拆包,并去掉长度域
        pipeline.addLast(new LengthFieldBasedFrameDecoder(TransportConfig.MAX_ADOPT_FRAME_LENGTH
                , 0, TransportConfig.PACKET_LENGTH_FIELD_LEN, 0, TransportConfig.PACKET_LENGTH_FIELD_LEN));
        pipeline.addLast(new EapMessageDecoder());
        // A new handler is created for each channel because it keeps per-connection fields.
        pipeline.addLast(new EapUpgradeServerHandler());
    }
}
