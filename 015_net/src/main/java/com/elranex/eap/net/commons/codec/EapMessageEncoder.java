/*
 * Serializes an outgoing EapMessage to JSON and writes it as UTF-8 bytes into a new buffer from
 * the channel allocator. No length prefix or encryption is added here.
 */
package com.elranex.eap.net.commons.codec;

import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.EapMessageType;
import com.elranex.eap.util.common.JsonUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.util.CharsetUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Eap Message message编码器
 */
public class EapMessageEncoder extends MessageToMessageEncoder<EapMessage> {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Override
	protected void encode(ChannelHandlerContext ctx, EapMessage msg, List<Object> out) throws Exception {

		// The type lookup only feeds the log line. The message must carry a header, since both the
		// type and the MAC are read from it.
		EapMessageType type = EapMessageType.getEapMessageTypeByIntValue(msg.getHeader().getType());
		String mac = msg.getHeader().getMac();
		
		logger.debug("send " + type + " message for mac :" + mac);

		ByteBuf buf = ctx.alloc().buffer();

		String output = JsonUtils.toJson(msg);

		logger.debug("Packet output: " + output);

		buf.writeBytes(output.getBytes(CharsetUtil.UTF_8));
		out.add(buf);
	}

}
