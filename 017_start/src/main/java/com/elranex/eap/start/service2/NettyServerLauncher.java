package com.elranex.eap.start.service2;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.netty.factory.ServiceFactory;
import com.elranex.eap.netty.support.UpgradeServer;
import com.elranex.eap.netty.server.adopt.AdoptServer;
import com.elranex.eap.netty.server.discovery.DiscoveryServer;
import com.elranex.eap.netty.server.manage.ManageServer;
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
     * Package-visible so DiscoveryRestarter can log through this launcher.
     */
    Logger log2  = LoggerFactory.getLogger(this.getClass());

    /**
     * discovery server
     */
    DiscoveryServer discoveryServer;

    /**
     * manage server
     */
    private ManageServer manageServer;

    /**
     * adopt server
     */
    private AdoptServer adoptServer;

    /**
     * upgrade server
     */
    private UpgradeServer upgradeServer;

    /**
     * A single thread, so restart checks never overlap each other.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    @Override
    protected void init() {
        discoveryServer = ServiceFactory.createDiscoveryServer();
        manageServer = ServiceFactory.createManageServer();
        adoptServer = ServiceFactory.createAdoptServer();
        upgradeServer = new UpgradeServer();
    }

    @Override
    protected void checkPorts() {
        Configuration netty = ConfigurationLoader.load("netty.properties");
        String discoveryPort = netty.getProperty("eap.discovery.port");
        String managePort =  netty.getProperty("eap.manage.port");
        String adoptPort =  netty.getProperty("eap.adopt.port");
        String upgradePort =  netty.getProperty("eap.upgrade.port");

        // Runs before onStart so a taken port is reported before any server tries to bind.
        verifyPortsAvailable(discoveryPort, adoptPort, upgradePort, managePort);

    }

    @Override
    public void onStart() {

        try {
            // ServiceFactory.prepare runs before any server is created or started.
            markStarted();

            // Servers start in this fixed order; if one throws, those after it are not started and
            // the ones before it keep running.
            discoveryServer.start();
            LaunchInfoReporter.report(LaunchInfoBean.InfoType.MSG,
                    "EAP discovery server started");

            manageServer.start();
            LaunchInfoReporter.report(LaunchInfoBean.InfoType.MSG,
                    "EAP manage server started");

            adoptServer.start();
            LaunchInfoReporter.report(LaunchInfoBean.InfoType.MSG,
                    "EAP adopt server started");

            // The upgrade server reports no launch message, unlike the three before it.
            upgradeServer.start();

            // periodically restarts the discovery server if it went down
            this.scheduler.scheduleAtFixedRate(new DiscoveryRestarter(this),10,10, TimeUnit.SECONDS);

        } catch (Exception e) {
            log2.error("fail to start up netty .", e);
            LaunchInfoReporter.report(LaunchInfoBean.InfoType.ERROR, "EAP netty server started error :"+e.getMessage());
            // Wraps every failure so callers only see StartupException.
            throw new StartupException(e);
        }
    }


    private void markStarted() {
        ServiceFactory.prepare();
    }


    @Override
    public void onStop() {
        /** do nothing **/
    }

}
