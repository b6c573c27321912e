/*
 * A scheduled check that, when nothing is listening on the discovery port, stops the owner's
 * discovery server, builds a new one, clears the stored discovery context and runs it, replacing
 * the owner's field so later checks see the new instance.
 */
package com.elranex.eap.start.service2;

import com.elranex.eap.net.commons.NettyServerFactory;
import com.elranex.eap.net.constants.TransportConfig;
import com.elranex.eap.net.context.ApContextHolder;
import com.elranex.eap.util.system.SystemUtil;

class DiscoveryRestarter implements Runnable {

    final NettyServerLauncher owner;

    DiscoveryRestarter(NettyServerLauncher manager) {
        this.owner = manager;
    }

    @Override
    public void run() {

        // Catching everything keeps the fixed-rate schedule alive, because an exception escaping
        // run would cancel all further executions.
        try {
            if (!SystemUtil.portOccupied(String.valueOf(TransportConfig.EAP_DISCOVERY_PORT))) {
                owner.log.info("eap discovery server is shutdown, restart it.");
                owner.discoveryServer.stop();

                //重新实例化
                owner.discoveryServer = NettyServerFactory.getEapDiscoveryServer();

                ApContextHolder.setDiscoverCtx(null);
                owner.discoveryServer.run();

            }
        } catch (Exception e) {
            owner.log.warn("restart discovery exception : ", e );
        }

    }
}
