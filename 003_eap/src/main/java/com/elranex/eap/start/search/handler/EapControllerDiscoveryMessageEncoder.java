/*
 * Serializes a ControllerSearchResponse to JSON with Jackson and frames it as a 4-byte length
 * followed by the UTF-8 bytes. This is the layout the search-side decoder reads.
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

/**
 * <p>An sub-class of MessageToMessageEncoder which translate ControllerSearchResponse
 * to ByteBuf.
 */
public class EapControllerDiscoveryMessageEncoder extends MessageToMessageEncoder<ControllerSearchResponse>{
	private Logger logger = LoggerFactory.getLogger(getClass());
	@Override
	protected void encode(ChannelHandlerContext ctx, ControllerSearchResponse msg, List<Object> out) throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		// NON_EMPTY leaves out null and empty fields, so a receiver sees absent keys instead.
		mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
		ByteBuf buf = ctx.alloc().buffer();
		String output = mapper.writeValueAsString(msg);
		logger.debug("[Send search response] :"+output);
		byte[] jsonBytes = output.getBytes(CharsetUtil.UTF_8);
		// The prefix counts encoded bytes, not characters, so a 30-byte JSON string gives a
		// 34-byte buffer.
		buf.writeInt(jsonBytes.length);
		buf.writeBytes(jsonBytes);
		out.add(buf);
	}

}
