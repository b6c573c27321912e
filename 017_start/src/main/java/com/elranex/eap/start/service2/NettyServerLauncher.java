/*
 * Starts the discovery, manage, adopt and upgrade network servers as one service and keeps the
 * discovery server alive with a periodic check. init creates the servers, and checkPorts reads
 * their ports from netty.properties for verification. onStart calls NettyServerFactory.prepare,
 * runs the servers in that order with a launch report after each of the first three, then
 * schedules a DiscoveryRestarter every ten seconds. onStop cancels that schedule.
 */
package com.elranex.eap.start.service2;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.net.commons.NettyServerFactory;
import com.elranex.eap.net.upgrade.EapUpgradeServer;
import com.elranex.eap.net.server.adopt.EapAdoptServer;
import com.elranex.eap.net.server.discovery.EapDiscoveryServer;
import com.elranex.eap.net.server.manage.EapManageServer;
import com.elranex.eap.rmi.LaunchInfoBean;
import com.elranex.eap.start.exception.StartupException;
import com.elranex.eap.util.LaunchInfoReporter;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * netty 启动器
 * 
 */
public class NettyServerLauncher extends AbstractService {
    /**
     * Package-private, like discoveryServer, because DiscoveryRestarter logs through it and
     * replaces the discovery server in place.
     */
    Logger log  = LoggerFactory.getLogger(this.getClass());

    /**
     * discovery server
     */
    EapDiscoveryServer discoveryServer;

    /**
     * manage server
     */
    private EapManageServer manageServer;

    /**
     * adopt server
     */
    private EapAdoptServer adoptServer;

    /**
     * upgrade server
     */
    private EapUpgradeServer upgradeServer;

    /**
     * A single thread, so restart checks never overlap; onStart replaces it if an earlier onStop
     * shut it down.
     */
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    @Override
    protected void init() {
        discoveryServer = NettyServerFactory.getEapDiscoveryServer();
        manageServer = NettyServerFactory.getEapManageServer();
        adoptServer = NettyServerFactory.getEapAdoptServer();
        upgradeServer = new EapUpgradeServer();
    }

    /**
     * Port values are passed in the order discovery, adopt, upgrade, manage.
     */
    @Override
    protected void checkPorts() {
        Configuration netty = ConfigurationLoader.load("netty.properties");
        String discoveryPort = netty.getProperty("eap.discovery.port");
        String managePort =  netty.getProperty("eap.manage.port");
        String adoptPort =  netty.getProperty("eap.adopt.port");
        String upgradePort =  netty.getProperty("eap.upgrade.port");

        verifyPortsAvailable(discoveryPort, adoptPort, upgradePort, managePort);

    }

    @Override
    public void onStart() {

        // Any failure while starting is logged, reported as an ERROR launch message and rethrown
        // as StartupException.
        try {
            markStarted();

            discoveryServer.run();
            LaunchInfoReporter.report(LaunchInfoBean.InfoType.MSG,
                    "EAP discovery server started");

            manageServer.run();
            LaunchInfoReporter.report(LaunchInfoBean.InfoType.MSG,
                    "EAP manage server started");

            adoptServer.run();
            LaunchInfoReporter.report(LaunchInfoBean.InfoType.MSG,
                    "EAP adopt server started");

            upgradeServer.run();

            // periodically restarts the discovery server if it went down
            if (this.scheduler.isShutdown()) {
                // A shut-down executor rejects new tasks, so starting again after onStop needs a
                // fresh one.
                this.scheduler = Executors.newSingleThreadScheduledExecutor();
            }
            // The first check runs ten seconds after start, then every ten seconds measured from
            // each start time.
            this.scheduler.scheduleAtFixedRate(new DiscoveryRestarter(this),10,10, TimeUnit.SECONDS);

        } catch (Exception e) {
            log.error("fail to start up netty .", e);
            LaunchInfoReporter.report(LaunchInfoBean.InfoType.ERROR, "EAP netty server started error :"+e.getMessage());
            throw new StartupException(e);
        }
    }


    private void markStarted() {
        NettyServerFactory.prepare();
    }


    /**
     * shutdownNow cancels pending checks and interrupts one in progress; the next onStart builds a
     * new scheduler.
     */
    @Override
    public void onStop() {
        /** stop the discovery restart checks **/
        this.scheduler.shutdownNow();
    }

}
