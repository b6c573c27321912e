/*
 * Reads a ControllerSearchResponse from a ByteBuf framed as a 4-byte length plus UTF-8 JSON, the
 * layout the discovery encoder writes. It emits the response only when parsing succeeds.
 */
package com.elranex.eap.start.search.handler;

import com.elranex.eap.controller.search.ControllerSearchResponse;
import com.elranex.eap.net.util.ChannelUtil;
import com.elranex.eap.net.util.ParseUtil;
import com.elranex.eap.util.common.StringUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>An sub-class of MessageToMessageDecoder which translate ByteBuf to
 * ControllerSearchResponse.
 */
public class EapControllerSearchMessageDecoder extends MessageToMessageDecoder<ByteBuf> {
	private Logger logger = LoggerFactory.getLogger(getClass());
	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) throws Exception {
		// With fewer than four readable bytes, readInt throws. A negative length, or one beyond
		// the readable bytes, drops the message, so a frame split across reads is lost rather than
		// reassembled.
		int len = msg.readInt();
		if (len < 0 || len > msg.readableBytes()) {
			logger.debug("[Discarded search response] invalid length:" + len);
			return;
		}
		byte[] msgArray = new byte[len];
		// The peer address is used only in the debug log.
		String ipAdr = ChannelUtil.getIpByContext(ctx);
		msg.readBytes(msgArray);
		String json = new String(msgArray, "UTF-8");
		if (!StringUtil.isNull(json)) {
			ControllerSearchResponse response = ParseUtil.parseSearchResponse(json);
			logger.debug("[Received search response] : "+response+ " from remote ip:"+ipAdr);
			if (null != response) {
				out.add(response);
			}
		}
	}

}
