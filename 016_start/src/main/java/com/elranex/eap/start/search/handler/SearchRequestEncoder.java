/*
 * Encodes an outgoing controller discovery request as a 4-byte length followed by UTF-8 JSON. The
 * result is wrapped in a datagram addressed to the fixed remote address given at construction.
 */
package com.elranex.eap.start.search.handler;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elranex.eap.controller.search.ControllerSearchRequest;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.util.CharsetUtil;

import java.net.InetSocketAddress;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchRequestEncoder extends MessageToMessageEncoder<ControllerSearchRequest> {
	private final InetSocketAddress remoteAddress;
	private Logger log = LoggerFactory.getLogger(this.getClass());

	public SearchRequestEncoder(InetSocketAddress remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	@Override
	protected void encode(ChannelHandlerContext context, ControllerSearchRequest request, List<Object> out) throws Exception {
		ObjectMapper objectMapper = new ObjectMapper();
		// NON_EMPTY leaves null and empty fields out of the JSON entirely.
		objectMapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
		ByteBuf buf = context.alloc().buffer();
		String jsonStr = objectMapper.writeValueAsString(request);
		log.debug("[Send search request] :" + jsonStr);
		byte[] jsonBytes = jsonStr.getBytes(CharsetUtil.UTF_8);
		// The prefix counts bytes, not characters, which is the unit the receiving decoders read.
		// For example, a 40-character ASCII JSON string is written as 40 followed by 40 bytes.
		buf.writeInt(jsonBytes.length);
		buf.writeBytes(jsonBytes);
		out.add(new DatagramPacket(buf, remoteAddress));
	}

}
