/*
 * An outbound encoder that turns each written byte array into a ByteBuf for the socket.
 */
package com.elranex.eap.server.handler;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.util.List;

public class ByteArrayEncoder extends MessageToMessageEncoder<byte[]> {

    protected void encodeBytes(ChannelHandlerContext ctx, byte[] msg, List<Object> out) throws Exception {
        // wrappedBuffer shares the array rather than copying it, so the array must not change
        // after the write.
        out.add(Unpooled.wrappedBuffer(msg));
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, byte[] msg, List<Object> out) throws Exception {
        encodeBytes(ctx, msg, out);
    }
}
