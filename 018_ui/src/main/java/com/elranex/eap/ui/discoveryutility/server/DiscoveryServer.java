package com.elranex.eap.ui.discoveryutility.server;

import com.elranex.eap.device.DeviceContext;
import com.elranex.eap.device.EventType;
import com.elranex.eap.net.config.NetConfig;
import com.elranex.eap.net.exception.NetServerException;
import com.elranex.eap.net.factory.ServerFactory;
import com.elranex.eap.net.init.ModuleInitializer;
import com.elranex.eap.net.runner.ServerRunner;
import com.elranex.eap.net.server.tcp.TcpServer;
import com.elranex.eap.net.server.udp.UdpServer;
import com.elranex.eap.net.server.web.WebServer;
import com.elranex.eap.ui.discoveryutility.server.handler.AdoptFailHandler;
import com.elranex.eap.ui.discoveryutility.server.handler.AdoptSuccessHandler;
import com.elranex.eap.ui.discoveryutility.server.handler.DiscoveryHandler;
import com.elranex.eap.ui.discoveryutility.server.handler.SettingPublishHandler;
import com.elranex.eap.ui.discoveryutility.server.handler.SettingReplyHandler;
import com.elranex.eap.ui.discoveryutility.server.handler.TimeoutHandler;
import com.elranex.eap.util.net.PortUtil;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts and stops the discovery utility's TCP, UDP and web servers as process-wide static state;
 * start must succeed before stop is called.
 */
public class DiscoveryServer {

	private static final Logger				logger		= LoggerFactory.getLogger(DiscoveryServer.class);

	private static TcpServer				tcpServer;
	private static UdpServer				udpServer;
	private static WebServer				webServer;
	private static ServerRunner				serverRunner;

	public static void start() throws NetServerException {
		try {
			// Ports are checked before any module or server is created, so a busy port aborts
			// start with nothing bound.
			checkPorts();
			initModules();
			initServers();

			startNetty();
		} catch (Exception ex) {
			// Every failure, including the unchecked exceptions from the port check, reaches the
			// caller as one NetServerException.
			throw new NetServerException(ex);
		}
	}

	public static void stop() throws NetServerException {
		logger.debug("Stop Net server...");
		try {
			// The servers are stopped in order and the first exception aborts the rest, so a
			// failing TCP stop leaves UDP and web running.
			tcpServer.stop();
			udpServer.stop();
			webServer.stop();
		} catch (Exception ex) {
			throw new NetServerException(ex);
		}
	}

	private static void initServers() {
		tcpServer = ServerFactory.createTcpServer();
		webServer = ServerFactory.createWebServer();
		udpServer = ServerFactory.createUdpServer();
		serverRunner = new ServerRunner();
	}

	// Start failures are only logged, not rethrown.
	private static void startNetty() throws NetServerException {
		try {
			ServerFactory.initNetty();
			// Handlers are registered before the servers start so that no incoming event arrives
			// without a handler.
			registerEvents();
			tcpServer.start();
			udpServer.start();
			webServer.start();
			serverRunner.start();
		} catch (Exception ex) {
			logger.debug("Failed to start netty server", ex);
		}
	}

	private static void registerEvents() {
		DeviceContext.eventRegister(EventType.EVENT_DISCOVERY, DiscoveryHandler.class);
		DeviceContext.eventRegister(EventType.EVENT_TIMEOUT, TimeoutHandler.class);
		DeviceContext.eventRegister(EventType.EVENT_ADOPT_FAIL, AdoptFailHandler.class);
		DeviceContext.eventRegister(EventType.EVENT_ADOPT_SUCCESS, AdoptSuccessHandler.class);
		DeviceContext.eventRegister(EventType.EVENT_INFO, SettingPublishHandler.class);
		DeviceContext.eventRegister(EventType.EVENT_SETTING_REPLY, SettingReplyHandler.class);
	}

	private static void initModules() {
		ModuleInitializer.run();
	}

	private static void checkPorts() {
		checkPortsFree(String.valueOf(NetConfig.TCP_PORT));
		checkPortsFree(String.valueOf(NetConfig.UDP_PORT));
		checkPortsFree(String.valueOf(NetConfig.WEB_PORT));
	}

	/**
	 * Each port is checked on its own call, so an exception names the single port that failed.
	 */
	private static void checkPortsFree(final String... ports) {
		for (String port : ports) {
			try {
				if (PortUtil.isPortInUse(port)) {
					throw new NetServerException("port " + port + " is already in use.");
				}
			} catch (IOException ex) {
				// Only the message of the IOException is kept; its stack trace is dropped.
				throw new NetServerException(ex.getMessage());
			}
		}
	}

}
