package com.elranex.eap.startup;

import com.elranex.eap.feature.FeatureFlags;
import com.elranex.eap.server.ServerFactory;
import com.elranex.eap.net.server.manage.EapServer;
import com.elranex.eap.net.netty.server.BroadcastServer;

/**
 * Application startup entry point.
 */
public class AppInitializer {

    /**
     * Registers the event handlers and starts the default broadcast and EAP servers.
     */
    public void startServices() throws InterruptedException {
        // Register event handlers before starting servers
        ServerFactory.registerEventHandlers();

        BroadcastServer tcpServer = ServerFactory.createDefaultTcpServer();
        tcpServer.bindChannel();

        EapServer udpServer = ServerFactory.createDefaultUdpServer();
        udpServer.start();
    }

    public static void main(String[] args) {
        // Enabled before any handler is registered or server started.
        FeatureFlags.setEnabled(true);

        AppInitializer initializer = new AppInitializer();
        try {
            initializer.startServices();
        } catch (InterruptedException e) {
            System.err.println("Init failed: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
