/*
 * Turns a UDP datagram into a ControllerSearchRequest. The payload is a 4-byte length followed by
 * that many bytes of UTF-8 JSON, which ParseUtil parses. Bad frames and text that does not parse
 * give no output.
 */
package com.elranex.eap.start.search.handler;

import com.elranex.eap.controller.search.ControllerSearchRequest;
import com.elranex.eap.net.util.ParseUtil;
import com.elranex.eap.util.common.StringUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>An sub-class of MessageToMessageDecoder which translate DatagramPacket
 * to ControllerSearchRequest.
 */
public class EapControllerDiscoveryMessageDecoder extends MessageToMessageDecoder<DatagramPacket> {
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	@Override
	protected void decode(ChannelHandlerContext ctx, DatagramPacket msg, List<Object> out) throws Exception {
		// The content is copied into a buffer from the channel's allocator. The finally block
		// releases that buffer on every path, early return included.
		ByteBuf buf = ctx.alloc().buffer();
		try {
			buf.writeBytes(msg.content());
			int len = buf.readInt();
			// A negative length, or one larger than the bytes left, drops the datagram. For
			// example, a prefix of 40 with only 30 bytes behind it is discarded, and bytes past
			// the declared length are ignored.
			if (len < 0 || len > buf.readableBytes()) {
				logger.debug("[Discarded search request] invalid length:" + len);
				return;
			}
			byte[] msgArray = new byte[len];
			buf.readBytes(msgArray);

			String json = new String(msgArray, "UTF-8");
			if (!StringUtil.isNull(json)) {
				ControllerSearchRequest request = ParseUtil.parseSearchRequest(json);
				logger.debug("[Received search request] :"+request);
				if (null != request) {
					out.add(request);
				}
			}
		} finally {
			buf.release();
		}
	}

}
