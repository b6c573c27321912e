/*
 * Spring component that sends HTTP/1.1 requests to the proxy over Netty with TLS. sendJsonRequest
 * and sendTextRequest build a full request, and connect then opens a new NIO event loop and SSL
 * channel, passes the request to ProxyChannelInitializer, and blocks until the channel closes.
 * closeConnection then marks the shared ProxyServer DISCONNECTED, clears its ctx and shuts the
 * loop down. writeStreamRequest instead writes a POST onto an existing context through
 * ProxyServerHolder's lock. eventLoopGroup and channelFuture are instance fields shared by every
 * call on this bean.
 */
package com.elranex.eap.monitor.cloud.proxy.proxyClient.impl;

import static com.elranex.eap.monitor.cloud.proxy.constant.ProxyConstants.REQUEST_ID_HEADER;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elranex.eap.monitor.cloud.proxy.constant.ConnectionStatus;
import com.elranex.eap.monitor.cloud.proxy.holder.ProxyServerHolder;
import com.elranex.eap.monitor.cloud.proxy.proxyClient.ProxyHttpClient;
import com.elranex.eap.monitor.cloud.proxy.proxyClient.model.ProxyServer;
import com.elranex.eap.multicontrol.ResErrorCode;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import java.net.InetAddress;
import java.net.URI;

import javax.net.ssl.SSLEngine;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.stereotype.Component;

@Component("proxyHttpClient")
public class ProxyHttpClientImpl implements ProxyHttpClient {

	private final static Logger logger = LoggerFactory.getLogger(ProxyHttpClientImpl.class);
	
	/**
	 * Set by connect and nulled by closeConnection, so it holds the group of the latest connect
	 * call.
	 */
	EventLoopGroup eventLoopGroup;
	
	ChannelFuture channelFuture;
	
	ObjectMapper objectMapper;
	
	/**
	 * Reuses the ObjectMapper configured on the injected Jackson converter.
	 */
	@Autowired
	public ProxyHttpClientImpl(MappingJackson2HttpMessageConverter jackson2Converter) {
		objectMapper = jackson2Converter.getObjectMapper();
	}
	
	
	/* (non-Javadoc)
	 * @see com.elranex.eap.monitor.cloud.proxy.proxyClient.ProxyHttpClient#sendJsonRequest(java.lang.String, int, java.net.URI, java.lang.String, net.sf.json.JSONObject)
	 */
	@Override
	public ResErrorCode sendJsonRequest(String address, int port, URI uri, String requestId, JSONObject jsonObject) throws Exception {
		DefaultFullHttpRequest httpRequest = buildJsonRequest(address, uri, requestId, jsonObject);
		
		// Blocks until the channel closes; SUCCESS is returned only when connect throws nothing.
		connect(address, port, httpRequest);
		
		return ResErrorCode.SUCCESS;
	}

	/* (non-Javadoc)
	 * @see com.elranex.eap.monitor.cloud.proxy.proxyClient.ProxyHttpClient#sendTextRequest(java.lang.String, int, java.net.URI, java.lang.String, java.lang.String)
	 */
	@Override
	public ResErrorCode sendTextRequest(String address, int port, URI uri, String requestId, String text) throws Exception {
		DefaultFullHttpRequest httpRequest = buildTextRequest(address, uri, requestId, text);
		
		connect(address, port, httpRequest);
		
		return ResErrorCode.SUCCESS;
	}
	
	/* (non-Javadoc)
	 * @see com.elranex.eap.monitor.cloud.proxy.proxyClient.ProxyHttpClient#writeStreamRequest(io.netty.channel.ChannelHandlerContext, java.net.URI, io.netty.buffer.ByteBuf, java.lang.String)
	 */
	@Override
	public ResErrorCode writeStreamRequest(ChannelHandlerContext ctx, URI uri, ByteBuf content, String requestId) {
		DefaultFullHttpRequest httpRequest;
		// A null content gives an empty body, so Content-Length below becomes 0.
		if (content == null) {
			httpRequest = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, uri.toASCIIString());
		} else {
			httpRequest = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, uri.toASCIIString(), content);
		}
		httpRequest.headers().set(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.KEEP_ALIVE);		
		// The request id header is optional here, while both builders below always set it.
		if (requestId != null) {
			httpRequest.headers().set(REQUEST_ID_HEADER, requestId);
		}
		// Content-Length is the body's readable byte count, e.g. a 12-byte buffer gives 12.
		httpRequest.headers().set(HttpHeaders.Names.CONTENT_LENGTH,
				httpRequest.content().readableBytes());
		
		// Sent on the caller's existing context instead of a new connection, and no response is
		// awaited here.
		ProxyServerHolder.writeAndFlush(ctx, httpRequest);
		
		return ResErrorCode.SUCCESS;
	}
	

	private void connect(String address, int port, DefaultFullHttpRequest httpRequest) throws Exception{
		// A fresh group is made on each call; closeConnection in the finally block shuts it down
		// even when connecting fails.
		eventLoopGroup = new NioEventLoopGroup();
		try {
		    // Client mode makes this engine start the TLS handshake as the connecting side.
		    SSLEngine sslEngine = SslContextProvider.getSslContext().createSSLEngine();
		    sslEngine.setUseClientMode(true);
		    
			Bootstrap bootstrap = new Bootstrap();
			bootstrap.group(eventLoopGroup);
			bootstrap.channel(NioSocketChannel.class);
			bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
			// The prepared request goes to ProxyChannelInitializer and is not written in this
			// method.
			bootstrap.handler(new ProxyChannelInitializer(this, sslEngine, httpRequest));
			// The argument is evaluated even when debug logging is off, so an unresolvable name
			// throws UnknownHostException here, before any connect.
			logger.debug("connect to host {}", InetAddress.getByName(address).toString());
			
			// The first sync waits for the TCP connect and rethrows its failure; the second blocks
			// this thread until either side closes the channel.
			channelFuture = bootstrap.connect(address, port).sync();
			channelFuture.channel().closeFuture().sync();
		} catch (Exception e) {
			// Failures are logged and rethrown, so callers do not get SUCCESS.
			logger.warn(e.toString());
			throw e;
		} finally {
			closeConnection();
		}
	}
	
	private void closeConnection() {
		logger.info("ProxyHttpClient close connect");
		// Uses the holder's copy-and-publish under its lock; it clears ctx and marks DISCONNECTED
		// but keeps serverKey and serverUrl.
		synchronized (ProxyServerHolder.lock) {
			ProxyServer tmpServer = ProxyServerHolder.getServerCopy();
			tmpServer.setConnectionStatus(ConnectionStatus.DISCONNECTED);
			tmpServer.setCtx(null);
			ProxyServerHolder.setServer(tmpServer);
		}
		
		// The null check makes a repeated call harmless; shutdownGracefully does not wait for the
		// group to terminate.
		if (eventLoopGroup != null) {
			eventLoopGroup.shutdownGracefully();
			eventLoopGroup = null;
		}
	}

	private DefaultFullHttpRequest buildJsonRequest(String address, URI uri, String requestId, JSONObject jsonObject) throws Exception {
		DefaultFullHttpRequest httpRequest;
		// A non-null JSON object becomes a UTF-8 body on a GET, while a null one gives an empty
		// POST; e.g. {"a":1} yields a 7-byte body and Content-Length 7.
		if (jsonObject  != null) {
			httpRequest = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1,
					HttpMethod.GET, uri.toASCIIString(), Unpooled.wrappedBuffer(jsonObject.toString().getBytes("UTF-8")));
		} else {
			httpRequest = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1,
					HttpMethod.POST, uri.toASCIIString());
		}
		// Host carries only the address, without the port.
		httpRequest.headers().set(HttpHeaders.Names.HOST, address);
		httpRequest.headers().set(HttpHeaders.Names.CONNECTION,
				HttpHeaders.Values.KEEP_ALIVE);
		httpRequest.headers().set(HttpHeaders.Names.ACCEPT, "application/json");
		httpRequest.headers().set(REQUEST_ID_HEADER, requestId);
		httpRequest.headers().set(HttpHeaders.Names.CONTENT_LENGTH,
				httpRequest.content().readableBytes());
		return httpRequest;
	}

	private DefaultFullHttpRequest buildTextRequest(String address, URI uri, String requestId, String data) {
		DefaultFullHttpRequest httpRequest = new DefaultFullHttpRequest(
				HttpVersion.HTTP_1_1, HttpMethod.POST, uri.toASCIIString());
		httpRequest.headers().set(HttpHeaders.Names.HOST, address);
		httpRequest.headers().set(HttpHeaders.Names.CONNECTION,
				HttpHeaders.Values.KEEP_ALIVE);
		httpRequest.headers().set(HttpHeaders.Names.ACCEPT, "application/json");
		// The text argument is not a body: it becomes the DT-Token cookie value, and the POST body
		// stays empty, so Content-Length is 0.
		httpRequest.headers().set(HttpHeaders.Names.COOKIE, "DT-Token="+data);
		httpRequest.headers().set(REQUEST_ID_HEADER, requestId);
		httpRequest.headers().set(HttpHeaders.Names.CONTENT_LENGTH,
				httpRequest.content().readableBytes());
		return httpRequest;
	}

}
