/*
 * Starts and stops the discovery utility's discovery, adopt and manage servers. init() runs in a
 * fixed order: it checks that the three ports are free, initialises the RSA cipher, obtains the
 * servers from NettyServerFactory, and then registers listeners and runs the servers and the
 * NetTimer. Any exception along the way is wrapped in EapNetException. The servers are kept in
 * static fields set by configure(), so stop() acts on whatever init() set up.
 */
package com.elranex.eap.ui.discoveryutility.net;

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
import com.elranex.eap.ui.discoveryutility.net.listener.UtilityAdoptFailEventListener;
import com.elranex.eap.ui.discoveryutility.net.listener.UtilityAdoptSuccessEventListener;
import com.elranex.eap.ui.discoveryutility.net.listener.UtilityDiscoveryEventListener;
import com.elranex.eap.ui.discoveryutility.net.listener.UtilityInformEventListener;
import com.elranex.eap.ui.discoveryutility.net.listener.UtilitySettingReplyEventListener;
import com.elranex.eap.ui.discoveryutility.net.listener.UtilityTimeoutEventListener;
import com.elranex.eap.util.system.SystemUtil;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetFactory {
    private static final Logger logger = LoggerFactory.getLogger(NetFactory.class);


    /**
     * Assigned by configure() and used by start() and stop().
     */
    private static EapDiscoveryServer eapDiscoveryServer;

    private static EapAdoptServer eapAdoptServer;

    private static EapManageServer eapManageServer;
    
    private static NetTimer netTimer;

    public static void init() throws EapNetException {
        try {
            // Ports are checked first, so a busy port fails init before any key or server is set
            // up.
            checkEnv();
            initNettyPrivateKey();
            configure();
            start();
        } catch (Exception e) {
            throw new EapNetException(e);
        }
    }

    public static void stop() throws EapNetException {
        logger.debug("Stop Net server...");
        try {
            // Servers stop in discovery, adopt, manage order. An exception from one skips the rest
            // and is wrapped.
            eapDiscoveryServer.stop();
            eapAdoptServer.stop();
            eapManageServer.stop();
        } catch (Exception e) {
            throw new EapNetException(e);
        }
    }

    private static void configure() {
        eapDiscoveryServer =  NettyServerFactory.getEapDiscoveryServer();
        eapManageServer = NettyServerFactory.getEapManageServer();
        eapAdoptServer = NettyServerFactory.getEapAdoptServer();
        netTimer = new NetTimer();
    }

    /**
     * 开启discovery server, adopt server和manage server
     * 
     * @throws EapNetException
     */
    private static void start() throws EapNetException {
        try {
            // Common listeners, then the utility's own, are registered before any server runs, so
            // events arriving at startup find a handler.
            NettyServerFactory.eventListenerRegister();
            registerUtilityListener();
            eapDiscoveryServer.run();
            eapAdoptServer.run();
            eapManageServer.run();
            // The timer is started only after all three servers run without error.
            netTimer.start();
        } catch (Exception e) {
            // A failure here is logged and rethrown, so init() reports that the servers did not start.
            logger.debug("Failed to start netty server", e);
            throw new EapNetException(e);
        }
    }

    private static void registerUtilityListener() {
        DeviceContext.eventRegister(EventType.EVENT_DISCOVERY, UtilityDiscoveryEventListener.class);
        DeviceContext.eventRegister(EventType.EVENT_TIMEOUT, UtilityTimeoutEventListener.class);
        DeviceContext.eventRegister(EventType.EVENT_ADOPT_FAIL, UtilityAdoptFailEventListener.class);
        DeviceContext.eventRegister(EventType.EVENT_ADOPT_SUCCESS, UtilityAdoptSuccessEventListener.class);
        DeviceContext.eventRegister(EventType.EVENT_INFO, UtilityInformEventListener.class);
        DeviceContext.eventRegister(EventType.EVENT_SETTING_REPLY, UtilitySettingReplyEventListener.class);
    }

    private static void initNettyPrivateKey() {
        RsaCipher.initilize();
    }

    /**
     * 检查当前环境
     * 
     * @throws EapNetException
     *             当端口占用时
     * 
     */

    private static void checkEnv() {
        // Each port is checked on its own, and the first one in use aborts the check with its
        // number in the message.
        checkPort(String.valueOf(TransportConfig.EAP_DISCOVERY_PORT));

        checkPort(String.valueOf(TransportConfig.EAP_ADOPT_PORT));

        checkPort(String.valueOf(TransportConfig.EAP_MANAGE_PORT));
    }

    /**
     * 检查端口
     * 
     * @param ports
     * @throws EapNetException
     */
    private static void checkPort(String... ports) {
        for (String port : ports) {
            try {
                boolean portOccupied = SystemUtil.portOccupied(port);
                if (portOccupied) {
                    // EapNetException must be unchecked here, since checkPort declares nothing. It
                    // is not an IOException, so it passes the catch below untouched.
                    throw new EapNetException("port " + port + " is already in use.");
                }
            } catch (IOException e) {
                // Only the message of the IOException is kept.
                throw new EapNetException(e.getMessage());
            }
        }
    }


}
