/*
 * Turns each inbound buffer into an EapMessage: all readable bytes are read as UTF-8 JSON and
 * handed to ParseUtil, and the result is passed on only when a message comes back.
 */
package com.elranex.eap.net.commons.codec;

import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.net.constants.TransportConfig;
import com.elranex.eap.net.util.ParseUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Eap Message解码器，包含读取数据、编码和集成到EapMessage中
 */
public class EapMessageDecoder extends MessageToMessageDecoder<ByteBuf> {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) throws Exception {

		int len = msg.readableBytes();

		// A buffer with fewer readable bytes than PACKET_LENGTH_FIELD_LEN produces nothing, and
		// its bytes stay unread.
		if (len < TransportConfig.PACKET_LENGTH_FIELD_LEN) {
			return;
		}

		byte[] output = new byte[len];
		msg.readBytes(output);
		
		String json = new String(output, "UTF-8");
		
		logger.debug("Packet In: " + json);
		
		EapMessage eapMessage = ParseUtil.parseEapMessage(json);

		// A null parse result drops the packet with only the debug log, because its bytes are
		// already consumed.
		if (eapMessage != null) {
			out.add(eapMessage);
		}

	}
}
