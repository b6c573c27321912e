/*
 * Encrypts each outbound frame for a Netty pipeline by emitting two buffers per message: a length
 * header in a buffer sized for 4 bytes, then the body, each passed through RC4 with the same key.
 * The constructor fixes the header width and copies the key, and encode simply delegates to
 * encryptFrame.
 */
package com.elranex.eap.net.netty.crypto;

import com.elranex.eap.util.convert.ByteConverter;
import com.elranex.eap.util.crypto.Rc4Streams;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.util.List;

public class EncryptionEncoder extends MessageToMessageEncoder<ByteBuf> {
	
	private int lengthFieldLength;

	private byte[] encryptKey;
	
	public EncryptionEncoder(int lengthFieldLength,byte[] encryptKey){
		if (lengthFieldLength != 1 && lengthFieldLength != 2 &&
	            lengthFieldLength != 4) {
            throw new IllegalArgumentException(
                    "lengthFieldLength must be either 1, 2, or 4 : " +
                    lengthFieldLength);
        }
		
		if(encryptKey == null)
			throw new NullPointerException("encryptKey");
		
		this.lengthFieldLength = lengthFieldLength;
		
		// The key is cloned so later changes to the caller's array cannot alter what this encoder
		// encrypts with.
		this.encryptKey = encryptKey.clone();
	}
	
	protected void encryptFrame(
            ChannelHandlerContext ctx, ByteBuf msg, List<Object> out)
            throws Exception 
    {
		int length = msg.readableBytes();
		if (length < 0){
			throw new IllegalArgumentException(
                    "frame length (" + length + ") is less than zero");
		}
		
		// only a 4-byte length field is handled; the length and the body are encrypted separately
	        switch (lengthFieldLength) {
            case 4:
            	// The plaintext readable byte count is converted to bytes and encrypted; for a
            	// 10-byte message the first buffer carries the encrypted form of the length 10.
            	byte[] headLen = Rc4Streams.rc4Crypt(ByteConverter.fromInt(length), encryptKey);
                out.add(ctx.alloc().buffer(4).writeBytes(headLen));
                
                byte[] baList = new byte[length];
        		// Reading the body advances the message's reader index, so no readable bytes
        		// remain once both buffers are added.
        		msg.readBytes(baList);
        		
        		byte[] out_ = Rc4Streams.rc4Crypt(baList, encryptKey);
        		out.add(ctx.alloc().buffer().writeBytes(out_));
                break;
            default:
                throw new Error("should not reach here");
        }
    }
	
	@Override
	@SuppressWarnings("unchecked")
	protected void encode(ChannelHandlerContext ctx, ByteBuf msg,
            List<Object> out) throws Exception 
    {
		encryptFrame(ctx, msg, out);
    }

}
