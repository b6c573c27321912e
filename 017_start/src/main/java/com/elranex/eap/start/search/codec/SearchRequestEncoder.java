/*
 * Encodes a controller search request as a UDP datagram sent to the address given at construction.
 * The request is written as JSON with null and empty fields left out. It is framed as a 4-byte
 * length followed by the UTF-8 bytes, which is the layout SearchRequestDecoder reads back.
 */
package com.elranex.eap.start.search.codec;

import com.fasterxml.jackson.annotation.JsonInclude.Include;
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
 * Search request encoder
 * 
 */
public class SearchRequestEncoder extends MessageToMessageEncoder<ControllerSearchRequest> {

    private final InetSocketAddress address;
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    public SearchRequestEncoder(InetSocketAddress address) {
        this.address = address;
    }

    protected void encodeRequest(ChannelHandlerContext ctx, ControllerSearchRequest msg, List<Object> out)
            throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(Include.NON_EMPTY);
        ByteBuf buf = ctx.alloc().buffer();
        String value = mapper.writeValueAsString(msg);
        logger.debug("[Send search request] :" + value);
        // The length prefix counts encoded bytes, not characters; for example, 10 characters
        // including one two-byte character give a prefix of 11.
        byte[] jsonBytes = value.getBytes(CharsetUtil.UTF_8);
        buf.writeInt(jsonBytes.length);
        buf.writeBytes(jsonBytes);
        out.add(new DatagramPacket(buf, address));
    }

    @Override
	protected void encode(ChannelHandlerContext ctx, ControllerSearchRequest msg, List<Object> out)
			throws Exception {
    	this.encodeRequest(ctx, msg, out);
	}
}
