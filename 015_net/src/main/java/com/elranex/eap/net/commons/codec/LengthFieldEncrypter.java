/*
 * Frames and encrypts outbound buffers. For each buffer it emits a 1-, 2- or 4-byte prefix holding
 * the readable byte count, RC4-encrypted with the configured key, and then the body, encrypted
 * with the same key. The two go into out as separate buffers, prefix first, so the prefix precedes
 * the body. The length and the body are passed to rc4Crypt in two separate calls.
 */
package com.elranex.eap.net.commons.codec;

import com.elranex.eap.util.common.PrimitiveUtil;
import com.elranex.eap.util.crypto.Rc4Streams;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.util.List;

/**
 * Netty内置的LengthFieldBasedFrameDecoder的反操作，用于加密数据包长度字段
 *
 * @see LengthFieldBasedFrameDecoder
 * 
 */
public class LengthFieldEncrypter extends MessageToMessageEncoder<ByteBuf> {

	private int lengthFieldLength;
	private byte[] encryptKey;

	public LengthFieldEncrypter(int lengthFieldLength, byte[] encryptKey) {
		if (lengthFieldLength != 1 && lengthFieldLength != 2 && lengthFieldLength != 4) {
			throw new IllegalArgumentException(
					"lengthFieldLength must be either 1, 2, or 4 : " + lengthFieldLength);
		}

		if (encryptKey == null) {
			throw new NullPointerException("encryptKey");
		}

		this.lengthFieldLength = lengthFieldLength;
		// A copy of the key is kept, so later changes to the caller's array do not alter
		// encryption.
		this.encryptKey = encryptKey.clone();
	}

	@Override
	protected void encode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) throws Exception {
		int length = msg.readableBytes();

		if (length < 0) {
			throw new IllegalArgumentException("frame length (" + length + ") is less than zero");
		}

		// Example: a 300-byte body with a 1-byte field throws because 300 >= 256, while a 2-byte
		// field writes it as short 300. The 4-byte case needs no check because any readable count
		// fits an int.
		switch (lengthFieldLength) {
		case 1:
			if (length >= 256) {
				throw new IllegalArgumentException("length does not fit into a byte: " + length);
			}
			byte[] lengthBytes = PrimitiveUtil.byteToByteArray((byte) length);
			byte[] encryptedLength = Rc4Streams.rc4Crypt(lengthBytes, encryptKey);
			out.add(ctx.alloc().buffer(1).writeBytes(encryptedLength));
			break;
		case 2:
			if (length >= 65536) {
				throw new IllegalArgumentException("length does not fit into a short integer: " + length);
			}
			lengthBytes = PrimitiveUtil.shortToByteArray((short) length);
			encryptedLength = Rc4Streams.rc4Crypt(lengthBytes, encryptKey);
			out.add(ctx.alloc().buffer(2).writeBytes(encryptedLength));
			break;
		case 4:
			lengthBytes = PrimitiveUtil.intToByteArray(length);
			encryptedLength = Rc4Streams.rc4Crypt(lengthBytes, encryptKey);
			out.add(ctx.alloc().buffer(4).writeBytes(encryptedLength));
			break;
		default:
			// Not reached, because the constructor accepts only 1, 2 or 4.
			throw new Error("should not reach here");
		}

		// 加密报文内容
		byte[] msgBytes = new byte[length];
		msg.readBytes(msgBytes);
		byte[] encryptedMsg = Rc4Streams.rc4Crypt(msgBytes, encryptKey);
		out.add(ctx.alloc().buffer().writeBytes(encryptedMsg));
	}

}
