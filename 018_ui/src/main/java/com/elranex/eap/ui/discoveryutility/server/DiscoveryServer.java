/*
 * Starts and stops the application's three network servers as one process-wide unit whose state
 * lives in static fields. start() runs a fixed sequence. It checks that the discovery, adopt and
 * manage ports are free and initialises the RSA cipher. It then gets the three servers and a timer
 * from NettyServerFactory, registers the event listeners and the six device event handlers, and
 * finally runs the servers and the timer. stop() stops the servers in the order they were started
 * and expects start() to have assigned them first.
 */
package com.elranex.eap.ui.discoveryutility.server;

import com.elranex.eap.device.DeviceContext;
import com.elranex.eap.device.EventType;
import com.elranex.eap.net.commons.NettyServerFactory;
import com.elranex.eap.net.constants.TransportConfig;
import com.elranex.eap.net.context.NetTimer;
import com.elranex.eap.net.exception.EapNetException;
import com.elranex.eap.net.security.RsaCipher;
import com.elranex.eap.net.server.adopt.EapAdoptServer;
import com.elranex.eap.net.server.discovery.EapDiscoveryServer;
import com.elranex.eap.net.server.manage.EapManageServer;
import com.elranex.eap.ui.discoveryutility.server.handler.AdoptFailHandler;
import com.elranex.eap.ui.discoveryutility.server.handler.AdoptSuccessHandler;
import com.elranex.eap.ui.discoveryutility.server.handler.DiscoveryHandler;
import com.elranex.eap.ui.discoveryutility.server.handler.SettingPublishHandler;
import com.elranex.eap.ui.discoveryutility.server.handler.SettingReplyHandler;
import com.elranex.eap.ui.discoveryutility.server.handler.TimeoutHandler;
import com.elranex.eap.util.system.SystemUtil;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscoveryServer {

	private static final Logger				logger		= LoggerFactory.getLogger(DiscoveryServer.class);

	/**
	 * Server handles shared by start() and stop(); they stay null until initServers() assigns
	 * them.
	 */
	private static EapDiscoveryServer				tcpServer;
	private static EapAdoptServer				udpServer;
	private static EapManageServer				webServer;
	private static NetTimer				serverRunner;

	/**
	 * Ports are checked before any server object is obtained, so a busy port aborts startup before
	 * anything is created or run.
	 */
	public static void start() throws EapNetException {
		try {
			checkPorts();
			initModules();
			initServers();

			startNetty();
		} catch (Exception ex) {
			// Every failure, including the unchecked exceptions from the port check, reaches the
			// caller as one EapNetException.
			throw new EapNetException(ex);
		}
	}

	/**
	 * Stops discovery, then adopt, then manage; an exception from one stop skips the later ones
	 * and is rethrown as EapNetException.
	 */
	public static void stop() throws EapNetException {
		logger.debug("Stop Net server...");
		try {
			tcpServer.stop();
			udpServer.stop();
			webServer.stop();
		} catch (Exception ex) {
			throw new EapNetException(ex);
		}
	}

	/**
	 * Only obtains the server objects and creates a fresh NetTimer; nothing runs until
	 * startNetty().
	 */
	private static void initServers() {
		tcpServer = NettyServerFactory.getEapDiscoveryServer();
		webServer = NettyServerFactory.getEapManageServer();
		udpServer = NettyServerFactory.getEapAdoptServer();
		serverRunner = new NetTimer();
	}

	// Start failures are logged and rethrown, so start() reports that the servers did not start.
	private static void startNetty() throws EapNetException {
		try {
			// Listeners and handlers are registered before the first server runs, so they are
			// already in place when servers begin producing events.
			NettyServerFactory.eventListenerRegister();
			registerEvents();
			tcpServer.run();
			udpServer.run();
			webServer.run();
			// The timer is started last, after all three servers have run.
			serverRunner.start();
		} catch (Exception ex) {
			logger.debug("Failed to start netty server", ex);
			throw new EapNetException(ex);
		}
	}

	/**
	 * Binds each device event type to the handler class that processes it; DeviceContext is given
	 * the class, not an instance.
	 */
	private static void registerEvents() {
		DeviceContext.eventRegister(EventType.EVENT_DISCOVERY, DiscoveryHandler.class);
		DeviceContext.eventRegister(EventType.EVENT_TIMEOUT, TimeoutHandler.class);
		DeviceContext.eventRegister(EventType.EVENT_ADOPT_FAIL, AdoptFailHandler.class);
		DeviceContext.eventRegister(EventType.EVENT_ADOPT_SUCCESS, AdoptSuccessHandler.class);
		DeviceContext.eventRegister(EventType.EVENT_INFO, SettingPublishHandler.class);
		DeviceContext.eventRegister(EventType.EVENT_SETTING_REPLY, SettingReplyHandler.class);
	}

	private static void initModules() {
		RsaCipher.initilize();
	}

	/**
	 * Each port constant is converted to a string and checked separately; the first busy port
	 * throws and the later ports are not checked.
	 */
	private static void checkPorts() {
		checkPortsFree(String.valueOf(TransportConfig.EAP_DISCOVERY_PORT));
		checkPortsFree(String.valueOf(TransportConfig.EAP_ADOPT_PORT));
		checkPortsFree(String.valueOf(TransportConfig.EAP_MANAGE_PORT));
	}

	/**
	 * Throws EapNetException for the first port that SystemUtil reports as occupied. An
	 * IOException from the check becomes an EapNetException that keeps only its message.
	 */
	private static void checkPortsFree(final String... ports) {
		for (String port : ports) {
			try {
				if (SystemUtil.portOccupied(port)) {
					throw new EapNetException("port " + port + " is already in use.");
				}
			} catch (IOException ex) {
				throw new EapNetException(ex.getMessage());
			}
		}
	}

}
