/*
 * Answers controller discovery requests once they have been decoded into ControllerSearchRequest
 * objects. For a request of type 1 it takes the search port from netty.properties and the HTTP and
 * HTTPS ports from jetty.properties. It packs these with the requester's IP into an
 * EapControllerDiscoveryResponse and runs an EapControllerDiscoveryClient for that response on a
 * thread of its own.
 */
package com.elranex.eap.start.search.handler;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.controller.search.ControllerSearchRequest;
import com.elranex.eap.start.search.EapControllerDiscoveryClient;
import com.elranex.eap.start.search.domain.EapControllerDiscoveryResponse;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>EapControllerDiscoveryHandler is the dispatcher class of received request.
 */
public class EapControllerDiscoveryHandler extends SimpleChannelInboundHandler<ControllerSearchRequest> {
	private Logger logger = LoggerFactory.getLogger(getClass());
	@Override
	protected void messageReceived(ChannelHandlerContext ctx, ControllerSearchRequest msg) throws Exception {
		// A null message closes the channel. Requests of any type other than 1 are ignored and
		// leave the channel open.
		if (null == msg) {
			ctx.close();
			return;
		}

		if (msg.getRequestType().intValue() == 1) {
			Configuration nettyConf = ConfigurationLoader.load("netty.properties");
			Configuration jettyConf = ConfigurationLoader.load("jetty.properties");
			
			// The files are loaded again for every request. A missing or non-numeric value throws
			// NumberFormatException out of this method.
			int connectPort = Integer.valueOf(nettyConf.getProperty("controller.search.port"));
			int controllerPort = Integer.valueOf(jettyConf.getProperty("http.connector.port"));
			int controllerPortHttps = Integer.valueOf(jettyConf.getProperty("https.connector.port"));

			EapControllerDiscoveryResponse response = new EapControllerDiscoveryResponse();
			response.setConnectPort(connectPort);
			response.setRemoteIp(msg.getIp());
			response.setResult(true);
			response.setType(msg.getRequestType());
			response.setControllerPort(controllerPort);
			response.setControllerPortHttps(controllerPortHttps);
			logger.debug("[Generated search response]:"+response);
			EapControllerDiscoveryClient client = new EapControllerDiscoveryClient(response);
			// Calling shutdown() right after execute() still lets the submitted client run to the
			// end, and then the thread stops. The I/O thread never waits for the client.
			ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
			scheduler.execute(client);
			scheduler.shutdown();
		}

	}

}
