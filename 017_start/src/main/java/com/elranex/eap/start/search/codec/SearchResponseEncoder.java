/*
 * Serializes a controller search response to JSON, leaving out null and empty fields. It frames
 * the JSON as a 4-byte length followed by the UTF-8 bytes, the layout SearchResponseDecoder
 * expects.
 */
package com.elranex.eap.start.search.codec;

import com.fasterxml.jackson.annotation.JsonInclude.Include;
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
 * Search response encoder
 * 
 */
public class SearchResponseEncoder extends MessageToMessageEncoder<ControllerSearchResponse> {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    protected void encodeResponse(ChannelHandlerContext ctx, ControllerSearchResponse msg, List<Object> out)
            throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // NON_EMPTY leaves out null fields and empty strings or collections.
        mapper.setSerializationInclusion(Include.NON_EMPTY);
        ByteBuf buf = ctx.alloc().buffer();
        String searchResp = mapper.writeValueAsString(msg);
        logger.debug("[Send search response] :" + searchResp);
        byte[] jsonBytes = searchResp.getBytes(CharsetUtil.UTF_8);
        buf.writeInt(jsonBytes.length);
        buf.writeBytes(jsonBytes);
        // Emits a bare ByteBuf with no address, unlike SearchRequestEncoder, so the bytes go to
        // the channel's connected peer.
        out.add(buf);
    }

    @Override
	protected void encode(ChannelHandlerContext ctx, ControllerSearchResponse msg, List<Object> out)
			throws Exception {
		this.encodeResponse(ctx, msg, out);
	}
}
