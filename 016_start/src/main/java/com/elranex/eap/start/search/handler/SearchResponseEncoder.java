/*
 * Encodes a ControllerSearchResponse as a 4-byte length followed by UTF-8 JSON. It emits a plain
 * buffer for a stream channel, which is the framing SearchResponseDecoder reads back.
 */
package com.elranex.eap.start.search.handler;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elranex.eap.controller.search.ControllerSearchResponse;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.util.CharsetUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchResponseEncoder extends MessageToMessageEncoder<ControllerSearchResponse> {
	private Logger log = LoggerFactory.getLogger(this.getClass());

	@Override
	protected void encode(ChannelHandlerContext context, ControllerSearchResponse msg, List<Object> out)
			throws Exception {
		ObjectMapper objectMapper = new ObjectMapper();
		// Null and empty fields are omitted, so the receiver must tolerate missing keys.
		objectMapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
		ByteBuf buf = context.alloc().buffer();
		String jsonStr = objectMapper.writeValueAsString(msg);
		log.debug("[Send search response] :" + jsonStr);
		byte[] jsonBytes = jsonStr.getBytes(CharsetUtil.UTF_8);
		// The length counts encoded bytes, not characters.
		buf.writeInt(jsonBytes.length);
		buf.writeBytes(jsonBytes);
		out.add(buf);
	}
}
