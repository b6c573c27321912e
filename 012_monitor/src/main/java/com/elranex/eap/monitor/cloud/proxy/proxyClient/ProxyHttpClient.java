/*
 * Contract for sending HTTP requests to the proxy server, each returning a ResErrorCode. The JSON
 * and text variants take an address and port, while writeStreamRequest writes onto a channel
 * context the caller already holds.
 */
package com.elranex.eap.monitor.cloud.proxy.proxyClient;

import com.elranex.eap.multicontrol.ResErrorCode;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.net.URI;

import net.sf.json.JSONObject;

public interface ProxyHttpClient {

	
	public abstract ResErrorCode sendJsonRequest(String address, int port, URI uri, String requestId, JSONObject jsonObject) throws Exception;


	public abstract ResErrorCode sendTextRequest(String address, int port, URI uri, String requestId, String text) throws Exception;
	
	/**
	 * Writes a POST request on the given channel.
	 */
	public abstract ResErrorCode writeStreamRequest(ChannelHandlerContext ctx, URI uri, ByteBuf msg, String requestId);


}
