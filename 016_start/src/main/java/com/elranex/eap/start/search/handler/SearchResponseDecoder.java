/*
 * Decodes a stream buffer holding a 4-byte length and that many UTF-8 JSON bytes into a
 * ControllerSearchResponse. SearchMessageParser does the parsing, and a null result emits nothing.
 */
package com.elranex.eap.start.search.handler;

import com.elranex.eap.controller.search.ControllerSearchResponse;
import com.elranex.eap.network.netty.NetUtil;
import com.elranex.eap.network.netty.SearchMessageParser;
import com.elranex.eap.util.common.StringUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchResponseDecoder extends MessageToMessageDecoder<ByteBuf> {
	private Logger log = LoggerFactory.getLogger(this.getClass());

	@Override
	protected void decode(ChannelHandlerContext context, ByteBuf content, List<Object> out) throws Exception {
		// Only the declared length is consumed, so any bytes after it in this buffer are not
		// decoded here.
		int length = content.readInt();
		byte[] data = new byte[length];
		// The remote IP is used only in the debug log.
		String remoteIp = NetUtil.getRemoteIp(context);
		content.readBytes(data);
		String jsonStr = new String(data, "UTF-8");
		if (!StringUtil.isEmpty(jsonStr)) {

			ControllerSearchResponse searchResponse = SearchMessageParser.parseResponse(jsonStr);
			log.debug("[Received search response] : " + searchResponse + " from remote ip:" + remoteIp);
			if (null != searchResponse) {
				out.add(searchResponse);
			}
		}
	}

}
