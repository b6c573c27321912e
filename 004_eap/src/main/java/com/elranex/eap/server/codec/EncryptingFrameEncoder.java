package com.elranex.eap.server.codec;

import com.elranex.eap.util.convert.ByteConverter;
import com.elranex.eap.util.crypto.Rc4Streams;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.util.List;

/**
 * An encoder which prepends the length of the message.  The length value is
 * prepended as a binary form.  Both the length field and the message are
 * encrypted with the given key.
 */
public class EncryptingFrameEncoder extends MessageToMessageEncoder<ByteBuf> {

    private int lengthFieldLength;
    private byte[] encryptKey;

    /**
     * @param lengthFieldLength the length of the length field: 1, 2 or 4
     * @param encryptKey        the key used to encrypt the length field and the message
     */
    public EncryptingFrameEncoder(int lengthFieldLength, byte[] encryptKey) {
        // DecryptingFrameDecoder reads only 4-byte fields, so a peer using it needs 4 here.
        if (lengthFieldLength != 1 && lengthFieldLength != 2 &&
                lengthFieldLength != 4) {
            throw new IllegalArgumentException(
                    "lengthFieldLength must be either 1, 2, or 4 : " + lengthFieldLength);
        }

        if (encryptKey == null) {
            throw new NullPointerException("encryptKey");
        }

        this.lengthFieldLength = lengthFieldLength;
        // Copied so that later changes to the caller's array don't alter the key.
        this.encryptKey = encryptKey.clone();
    }

    /**
     * Emits two buffers, the encrypted length field and then the encrypted body, each encrypted in
     * a separate call and written in that order.
     */
    protected void encodeFrame(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) throws Exception {
        int length = msg.readableBytes();
        if (length < 0) {
            throw new IllegalArgumentException("frame length (" + length + ") is less than zero");
        }
        // add the encrypted frame length
        switch (lengthFieldLength) {
            case 1:
                // Example: a 300-byte message fails with a 1-byte field but fits a 2-byte one.
                if (length >= 256) {
                    throw new IllegalArgumentException("length does not fit into a byte: " + length);
                }
                byte[] lengthData0 = Rc4Streams.rc4Crypt(ByteConverter.fromByte((byte) length), encryptKey);
                out.add(ctx.alloc().buffer(1).writeBytes(lengthData0));
                break;
            case 2:
                if (length >= 65536) {
                    throw new IllegalArgumentException("length does not fit into a short integer: " + length);
                }
                byte[] lengthData1 = Rc4Streams.rc4Crypt(ByteConverter.fromShort((short) length), encryptKey);
                out.add(ctx.alloc().buffer(2).writeBytes(lengthData1));
                break;
            case 4:
                // Every int length fits, so there is no range check.
                byte[] lengthData2 = Rc4Streams.rc4Crypt(ByteConverter.fromInt(length), encryptKey);
                out.add(ctx.alloc().buffer(4).writeBytes(lengthData2));
                break;
            default:
                // Unreachable: the constructor allows only 1, 2 or 4.
                throw new Error("should not reach here");
        }
        byte[] data = new byte[length];
        // Reading consumes msg's readable bytes.
        msg.readBytes(data);
        byte[] encryptData = Rc4Streams.rc4Crypt(data, encryptKey);

        out.add(ctx.alloc().buffer().writeBytes(encryptData));
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) throws Exception {
        encodeFrame(ctx, msg, out);
    }

}
