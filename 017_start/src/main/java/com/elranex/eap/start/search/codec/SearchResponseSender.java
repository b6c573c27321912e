/*
 * Sends a prepared discovery response as soon as its channel becomes active. The
 * EapControllerDiscoveryResponse given at construction is copied into a ControllerSearchResponse,
 * the type SearchResponseEncoder accepts.
 */
package com.elranex.eap.start.search.codec;

import com.elranex.eap.controller.search.ControllerSearchResponse;
import com.elranex.eap.start.search.domain.EapControllerDiscoveryResponse;

import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;

/**
 * Search response encoder and sender.
 * 
 */
public class SearchResponseSender extends ChannelInboundHandlerAdapter {
    private EapControllerDiscoveryResponse response;

    public SearchResponseSender(EapControllerDiscoveryResponse response) {
        this.response = response;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        ctx.writeAndFlush(toControllerResponse(response));
    }

    /**
     * Copies only the result, the type and both controller ports; the remote IP and connect port
     * are not carried over.
     */
    private ControllerSearchResponse toControllerResponse(EapControllerDiscoveryResponse response) {
        ControllerSearchResponse searchResp = new ControllerSearchResponse();
        searchResp.setRequestResult(response.isResult());
        searchResp.setRequestType(response.getType());
        searchResp.setControllerPort(response.getControllerPort());
        searchResp.setControllerPortHttps(response.getControllerPortHttps());

        return searchResp;
    }
}
