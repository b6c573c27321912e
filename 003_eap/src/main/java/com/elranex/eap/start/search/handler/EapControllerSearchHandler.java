/*
 * Consumes one decoded ControllerSearchResponse per channel. A positive result records in the
 * static EapControllerInfo that a controller exists, together with the channel peer's IP and its
 * HTTP port.
 */
package com.elranex.eap.start.search.handler;

import com.elranex.eap.controller.search.ControllerSearchResponse;
import com.elranex.eap.net.util.ChannelUtil;
import com.elranex.eap.start.search.domain.EapControllerInfo;

import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;

/**
 * <p>EapControllerSearchHandler is the dispatcher class of received response.
 */
public class EapControllerSearchHandler extends ChannelHandlerAdapter {
	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) {
		if (null != msg && msg instanceof ControllerSearchResponse) {
			ControllerSearchResponse response = (ControllerSearchResponse) msg;
			if (response.getRequestResult()) {
				EapControllerInfo.setExisted(true);
				EapControllerInfo.setIp(ChannelUtil.getIpByContext(ctx));
				EapControllerInfo.setPort(response.getControllerPort());
			}
		}
		// The channel is closed after any read, whether or not the message was a successful
		// response.
		ctx.close();
	}

}
