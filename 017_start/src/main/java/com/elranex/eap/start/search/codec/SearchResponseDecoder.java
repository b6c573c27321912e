/*
 * Decodes a length-prefixed search response read from a TCP channel into a
 * ControllerSearchResponse and logs it with the peer's IP. It reverses the framing written by
 * SearchResponseEncoder.
 */
package com.elranex.eap.start.search.codec;

import com.elranex.eap.controller.search.ControllerSearchResponse;
import com.elranex.eap.net.util.ChannelUtil;
import com.elranex.eap.util.common.JsonUtils;
import org.apache.commons.lang.StringUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Search response decoder
 * 
 */
public class SearchResponseDecoder extends MessageToMessageDecoder<ByteBuf> {

    private Logger logger = LoggerFactory.getLogger(this.getClass());


    protected void decodeResponse(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out)
            throws Exception {
        int size = msg.readInt();
        // A negative length, or a length beyond the readable bytes, is logged and produces no
        // output; for example, a prefix of 200 with 150 bytes available yields nothing.
        if (size < 0 || size > msg.readableBytes()) {
            logger.warn("Invalid search response length: " + size);
            return;
        }
        byte[] bytes = new byte[size];
        String remoteIp = ChannelUtil.getIpByContext(ctx);
        msg.readBytes(bytes);
        String jsonString = new String(bytes, "UTF-8");

        if (!StringUtils.isEmpty(jsonString)) {
            ControllerSearchResponse response = JsonUtils.fromJson(jsonString, ControllerSearchResponse.class);

            logger.debug("[Received search response] : " + response + " from remote ip:" + remoteIp);
            // Only a non-empty payload that parses to a non-null response is passed on to the next
            // handler.
            if (null != response) {
                out.add(response);
            }
        }
    }

    @Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out)
			throws Exception {
		this.decodeResponse(ctx, msg, out);
	}

}
