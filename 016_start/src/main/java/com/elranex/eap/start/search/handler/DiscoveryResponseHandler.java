/*
 * As soon as its channel becomes active, pushes a single ControllerSearchResponse built from the
 * discovery response it was constructed with. It does not wait for any inbound data first.
 */
package com.elranex.eap.start.search.handler;

import com.elranex.eap.controller.search.ControllerSearchResponse;
import com.elranex.eap.start.search.domain.EapControllerDiscoveryResponse;

import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;

public class DiscoveryResponseHandler extends ChannelHandlerAdapter {

	private EapControllerDiscoveryResponse discoveryResponse;

	public DiscoveryResponseHandler(EapControllerDiscoveryResponse discoveryResponse) {
		this.discoveryResponse = discoveryResponse;
	}


	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		ctx.writeAndFlush(toControllerResponse(discoveryResponse));
	}

	/**
	 * Copies only the result flag, request type, HTTP port and HTTPS port. The remote IP and
	 * connect port held in the source object are not carried into the wire message.
	 */
	private ControllerSearchResponse toControllerResponse(EapControllerDiscoveryResponse eapControllerDiscoveryResponse) {
		ControllerSearchResponse controllerSearchResponse = new ControllerSearchResponse();
		controllerSearchResponse.setRequestResult(eapControllerDiscoveryResponse.isResult());
		controllerSearchResponse.setRequestType(eapControllerDiscoveryResponse.getType());
		controllerSearchResponse.setControllerPort(eapControllerDiscoveryResponse.getControllerPort());
		controllerSearchResponse.setControllerPortHttps(eapControllerDiscoveryResponse.getControllerPortHttps());
		return controllerSearchResponse;
	}
}
