/*
 * Serializes a ControllerSearchRequest to JSON with Jackson, leaving out null and empty fields. It
 * frames the JSON as a 4-byte length plus UTF-8 bytes and wraps the buffer in a DatagramPacket,
 * the form the discovery decoder reads.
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

/**
 * <p>An sub-class of MessageToMessageEncoder which translate ControllerSearchRequest
 * to DatagramPacket.
 */
public class EapControllerSearchMessageEncoder extends MessageToMessageEncoder<ControllerSearchRequest> {
	/**
	 * Set once at construction, so every request this encoder produces goes to the same address.
	 */
	private final InetSocketAddress remoteAddress;

	public EapControllerSearchMessageEncoder(InetSocketAddress remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	private Logger logger = LoggerFactory.getLogger(getClass());

	@Override
	protected void encode(ChannelHandlerContext ctx, ControllerSearchRequest msg, List<Object> out) throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
		ByteBuf buf = ctx.alloc().buffer();
		String output = mapper.writeValueAsString(msg);
		logger.debug("[Send search request] :" + output);
		byte[] jsonBytes = output.getBytes(CharsetUtil.UTF_8);
		// The length counts encoded bytes, so a 25-byte JSON string gives a 29-byte datagram
		// payload.
		buf.writeInt(jsonBytes.length);
		buf.writeBytes(jsonBytes);
		out.add(new DatagramPacket(buf, remoteAddress));
	}

}
