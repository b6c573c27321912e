/*
 * Checks, before a software controller starts, whether another controller is already running on
 * the LAN. It starts a DiscoveryServer to catch replies and broadcasts a discovery request from
 * each local address. It then polls EapControllerInfo for a found controller before stopping the
 * server. Returns 1 when none is found or on hardware, and 0 when one answers or the wait is
 * interrupted.
 */
package com.elranex.eap.start.task;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.start.search.DiscoveryRequester;
import com.elranex.eap.start.search.DiscoveryServer;
import com.elranex.eap.start.search.domain.EapControllerInfo;
import com.elranex.eap.start.server.StartableServer;
import com.elranex.eap.task.TaskContext;
import com.elranex.eap.util.PlatformUtil;

import java.net.InetSocketAddress;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class EapSearchControllerTask extends com.elranex.eap.task.AbstractTask {

//    在Controller启动前发送广播，以查询是否已经存在正在运行的controller

    private static final Logger log = LoggerFactory.getLogger(EapSearchControllerTask.class);
    /**
     * Together with MAX_RETRIES this bounds the wait for replies to about 10 × 200 ms = 2 seconds.
     */
    private static final int RETRY_INTERVAL_MS = 200;
    private static final int MAX_RETRIES = 10;

    @Override
    public int execute(TaskContext taskContext) {
        log.debug("Time of start EapSearchControllerTask is {}.", System.currentTimeMillis());

        // Hardware devices skip discovery and always pass.
        if (!PlatformUtil.isSoftwareController()) {
            log.info("Current device is hardware device, so don't care whether other controller already exists.");
            return 1;
        }

        StartableServer discoveryServer = new DiscoveryServer();
        // The receiver has to be up before the broadcast is sent, or early replies would be
        // missed.
        discoveryServer.start();//启动接受包的服务
        sendDiscoveryBroadcast();  //发送广播包

        int i = 0;
        while (!EapControllerInfo.isExisted()) {
            if (i >= MAX_RETRIES) {
                break;
            }
            i++;
            try {
                Thread.sleep(RETRY_INTERVAL_MS);
            } catch (InterruptedException e) {
                // An interrupted wait counts as a failure.
                return 0;
            }
        }
        discoveryServer.stop();

        if (!EapControllerInfo.isExisted()) {
            log.debug("Time of end EapSearchControllerTask is {}.", System.currentTimeMillis());

            return 1;
        }
        log.warn("Found other Omada Controller started at host {}, going to stop", EapControllerInfo.getIp());
        return 0;
    }

    private void sendDiscoveryBroadcast() {
        Configuration config = ConfigurationLoader.load("netty.properties");
        String address = config.getProperty("broadcast.addr");
        // Integer.valueOf throws NumberFormatException if the port property is missing or not
        // numeric.
        Integer port = Integer.valueOf(config.getProperty("controller.discovery.port"));

        List<String> addresses = com.elranex.eap.util.system.SystemUtil.getAllLocalIps();
        // With no local addresses nothing is sent, and the poll just waits out its retries.
        if (!CollectionUtils.isEmpty(addresses)) {
            for (String localAddress : addresses) {
                // Each local address gets its own requester, shut down in finally whether or not
                // sending worked. Send errors are ignored so one bad interface does not stop the
                // rest.
                DiscoveryRequester requester = new DiscoveryRequester(new InetSocketAddress(address, port), localAddress);
                try {
                    requester.send();
                } catch (Exception e) {
                    // ignore
                } finally {
                    requester.shutdown();
                }
            }
        }
    }

}
