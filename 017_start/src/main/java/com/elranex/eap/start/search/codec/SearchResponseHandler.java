/*
 * Reads a decoded search response. When it reports success, records in the shared static
 * EapControllerInfo state that a controller exists, along with the peer's IP and controller port.
 * The channel is then closed, whatever was received.
 */
package com.elranex.eap.start.search.codec;

import com.elranex.eap.controller.search.ControllerSearchResponse;
import com.elranex.eap.net.util.ChannelUtil;
import com.elranex.eap.start.search.domain.EapControllerInfo;

import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;

/**
 * Search response handler
 * 
 */
public class SearchResponseHandler extends ChannelInboundHandlerAdapter {

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        if (null != msg) {
            if (msg instanceof ControllerSearchResponse) {
                ControllerSearchResponse searchResponse = (ControllerSearchResponse) msg;
                // A failed or unrecognised response leaves EapControllerInfo unchanged.
                if (searchResponse.getRequestResult()) {
                    EapControllerInfo.setExisted(true);
                    EapControllerInfo.setIp(ChannelUtil.getIpByContext(ctx));
                    EapControllerInfo.setPort(searchResponse.getControllerPort());
                }
            }
        }
        ctx.close();
    }
}
