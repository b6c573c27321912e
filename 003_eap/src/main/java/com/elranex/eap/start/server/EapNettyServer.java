/*
 * Launches the discovery, manage and adopt Netty servers plus a network timer, and keeps the
 * discovery server alive. configure takes server instances from NettyServerFactory, and checkEnv
 * checks the four ports named in netty.properties. doStart registers event listeners, runs each
 * server in turn with a launch message, starts the timer and schedules a watchdog. The watchdog
 * replaces eapDiscoveryServer whenever its port is free, so that field can change after startup.
 */
package com.elranex.eap.start.server;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.net.commons.NettyServerFactory;
import com.elranex.eap.net.constants.TransportConfig;
import com.elranex.eap.net.context.ApContextHolder;
import com.elranex.eap.net.context.NetTimer;
import com.elranex.eap.net.server.adopt.EapAdoptServer;
import com.elranex.eap.net.server.discovery.EapDiscoveryServer;
import com.elranex.eap.net.server.manage.EapManageServer;
import com.elranex.eap.rmi.LaunchInfoBean;
import com.elranex.eap.start.exception.EapStartException;
import com.elranex.eap.util.FacadeUtil;
import com.elranex.eap.util.system.SystemUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EapNettyServer extends EapAbstractServer {

    private Logger logger = LoggerFactory.getLogger(getClass());

    private EapDiscoveryServer eapDiscoveryServer;

    private EapManageServer eapManageServer;

    private EapAdoptServer eapAdoptServer;

    private NetTimer netTimer;

    /**
     * Single thread that runs the discovery watchdog every ten seconds after a ten-second initial
     * delay.
     */
    private final ScheduledExecutorService scheduledExecutor =
            Executors.newSingleThreadScheduledExecutor();

    @Override
    protected void configure() {
        eapDiscoveryServer = NettyServerFactory.getEapDiscoveryServer();
        eapManageServer = NettyServerFactory.getEapManageServer();
        eapAdoptServer = NettyServerFactory.getEapAdoptServer();
        netTimer = new NetTimer();
    }

    @Override
    protected void checkEnv() {
        Configuration conf =
                ConfigurationLoader.load("netty.properties");
        String discoveryPort = conf.getProperty("eap.discovery.port");
        String managePort = conf.getProperty("eap.manage.port");
        String adoptPort = conf.getProperty("eap.adopt.port");
        String upgradePort = conf.getProperty("eap.upgrade.port");

        checkPort(discoveryPort, adoptPort, upgradePort, managePort);
    }

    @Override
    public void doStart() {
        try {
            // Listeners are registered before any server runs; a failure in any step is sent as an
            // error message and rethrown as EapStartException.
            eventListenerRegister();
            eapDiscoveryServer.run();
            FacadeUtil.sendCommand(LaunchInfoBean.InfoType.MSG,
                    "EAP discovery server started");
            eapManageServer.run();
            FacadeUtil.sendCommand(LaunchInfoBean.InfoType.MSG, "EAP manage server started");
            eapAdoptServer.run();
            FacadeUtil.sendCommand(LaunchInfoBean.InfoType.MSG, "EAP adopt server started");
            netTimer.start();
            scheduledExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Checks the TransportConfig discovery port constant, and a free port is
                        // taken to mean the discovery server has gone down.
                        boolean occupied =
                                SystemUtil
                                        .portOccupied(String
                                                .valueOf(TransportConfig.EAP_DISCOVERY_PORT));
                        if (!occupied) {
                            logger.info("eap discovery server is shutdown, restart it.");
                            // Stops the old instance, takes a new one from the factory and clears
                            // the stored discovery context before running it.
                            eapDiscoveryServer.stop();
                            eapDiscoveryServer = NettyServerFactory.getEapDiscoveryServer();
                            ApContextHolder.setDiscoverCtx(null);
                            eapDiscoveryServer.run();
                        }
                    } catch (Exception e) {
                        logger.warn("restart discovery exception : ", e);
                    }

                }
            }, 10, 10, TimeUnit.SECONDS);
        } catch (Exception e) {
            logger.error("fail to start up netty .", e);
            FacadeUtil.sendCommand(LaunchInfoBean.InfoType.ERROR,
                    "EAP netty server started error :" + e.getMessage());
            throw new EapStartException(e);
        }
    }

    private void eventListenerRegister() {
        NettyServerFactory.eventListenerRegister();
    }

    @Override
    public void doStop() {
    }

}
