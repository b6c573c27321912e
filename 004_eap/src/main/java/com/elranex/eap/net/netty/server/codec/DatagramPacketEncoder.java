/*
 * Wraps each outgoing ByteBuf in a DatagramPacket addressed to the one recipient fixed at
 * construction. Everything written through a pipeline holding this encoder therefore goes to that
 * same address.
 */
package com.elranex.eap.net.netty.server.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.net.InetSocketAddress;
import java.util.List;

public class DatagramPacketEncoder extends MessageToMessageEncoder<ByteBuf> {

    private final InetSocketAddress recipient;

    public DatagramPacketEncoder(InetSocketAddress recipient) {
        this.recipient = recipient;
    }

    protected void encodeToPacket(ChannelHandlerContext ctx, ByteBuf ba, List<Object> out)
            throws Exception {
        // The bytes are copied into a fresh buffer from the channel's allocator.
        // MessageToMessageEncoder releases the incoming buffer after encode returns, so that
        // buffer cannot be handed on as it is.
        ByteBuf buf = ctx.alloc().buffer();
        buf.writeBytes(ba);
        out.add(new DatagramPacket(buf, recipient));
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> list) throws Exception {
        encodeToPacket(ctx, msg, list);
    }
}
