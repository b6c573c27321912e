/*
 * Sends one search response as soon as its channel becomes active. The
 * EapControllerDiscoveryResponse given at construction is reduced to a ControllerSearchResponse
 * and written out, passing through the outbound encoder for that type.
 */
package com.elranex.eap.start.search.handler;

import com.elranex.eap.controller.search.ControllerSearchResponse;
import com.elranex.eap.start.search.domain.EapControllerDiscoveryResponse;

import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;

/**
 * <p>EapControllerDiscoveryResponseWrapper invokes after the channel is active,
 * then build a ControllerSearchResponse and write to channel.
 */
public class EapControllerDiscoveryResponseWrapper extends ChannelHandlerAdapter{
	private EapControllerDiscoveryResponse response;
	
	public EapControllerDiscoveryResponseWrapper(EapControllerDiscoveryResponse response){
		this.response = response;
	}
	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		ControllerSearchResponse csr = buildResponse(response);
		ctx.writeAndFlush(csr);
	}
	
	/**
	 * Copies only the result flag, the request type and the two controller ports. The connect port
	 * and the remote IP are not put into the message.
	 */
	private ControllerSearchResponse buildResponse(EapControllerDiscoveryResponse resp) {
		ControllerSearchResponse res = new ControllerSearchResponse();
		res.setRequestResult(resp.isResult());
		res.setRequestType(resp.getType());
		res.setControllerPort(resp.getControllerPort());
		res.setControllerPortHttps(resp.getControllerPortHttps());
		return res;
	}

}
