/*
 * Builds the handler pipeline for each accepted socket. Inbound bytes are framed by a length
 * prefix, decoded to messages, watched for idleness and handled by EapServerHandler, while
 * outbound byte arrays go through ByteArrayEncoder.
 */
package com.elranex.eap.server2;

import com.elranex.eap.net.config.NettyConfig;
import com.elranex.eap.server.codec.EapMessageDecoder;
import com.elranex.eap.server.handler.ByteArrayEncoder;
import com.elranex.eap.server.handler.EapServerHandler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.timeout.IdleStateHandler;

public class EapChannelInitializer extends ChannelInitializer<SocketChannel> {

    protected void initPipeline(SocketChannel ch) throws Exception {
        ChannelPipeline pipeline = ch.pipeline();
        pipeline.addLast(new ByteArrayEncoder());
        // The length field starts at offset 0, counts only the payload and is stripped. A field
        // holding L makes the decoder wait for the field size plus L bytes, then pass on the L
        // payload bytes.
        pipeline.addLast(new LengthFieldBasedFrameDecoder(NettyConfig.maxAdoptFrameLength, 0,
                NettyConfig.packetLengthFieldLength, 0, NettyConfig.packetLengthFieldLength));
        pipeline.addLast(new EapMessageDecoder());
        // Fires an all-idle event after 120 seconds with no read or write.
        pipeline.addLast(new IdleStateHandler(0, 0, 120));
        pipeline.addLast(new EapServerHandler());
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        initPipeline(ch);
    }
}
