package com.elranex.eap.net.netty.server.receive;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.net.InetSocketAddress;
import java.util.List;

/**
 * Encoder for {@link ByteBuf} message. It will convert the {@link ByteBuf} content into {@link DatagramPacket} and forward
 * it into pipeline.
 */
public class DatagramPacketEncoder extends MessageToMessageEncoder<ByteBuf> {

    private final InetSocketAddress recipient;

    /**
     * DatagramPacketEncoder Construction
     *
     * @param recipient the client socket address
     */
    public DatagramPacketEncoder(InetSocketAddress recipient) {
        this.recipient = recipient;
    }

    /**
     * Copies the bytes into a new buffer because MessageToMessageEncoder releases msg once encode
     * returns. Every packet goes to the one recipient fixed when this encoder was built.
     */
    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf msg,
            List<Object> out) throws Exception {
        final ByteBuf buf = ctx.alloc().buffer();
        buf.writeBytes(msg);
        out.add(new DatagramPacket(buf, recipient));
    }
}
