/*
 * Records a successful discovery response in the static EapControllerInfo: the peer's IP and the
 * HTTP controller port. The connection is then closed after the first message read.
 */
package com.elranex.eap.start.search.handler;

import com.elranex.eap.network.netty.NetUtil;
import com.elranex.eap.controller.search.ControllerSearchResponse;
import com.elranex.eap.start.search.domain.EapControllerInfo;

import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.ReferenceCountUtil;

public class SearchResponseHandler extends ChannelHandlerAdapter {

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) {
		try {
			if (null != msg && (msg instanceof ControllerSearchResponse)) {
				ControllerSearchResponse controllerSearchResponse = (ControllerSearchResponse) msg;
				// A failed result leaves EapControllerInfo exactly as it was before.
				if (controllerSearchResponse.getRequestResult()) {
					EapControllerInfo.setExisted(true);
					EapControllerInfo.setIp(NetUtil.getRemoteIp(ctx));
					EapControllerInfo.setPort(controllerSearchResponse.getControllerPort());
				}
			}
		} finally {
			ReferenceCountUtil.release(msg);
		}

		// The channel closes after any read, whether or not the message matched, so each
		// connection carries one response.
		ctx.close();
	}
}
