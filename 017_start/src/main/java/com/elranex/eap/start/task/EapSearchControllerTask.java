/*
 * For software deployments, looks for another controller already running on the LAN. It starts a
 * TcpSearchServer to receive replies and sends a search packet from every local address. It then
 * waits up to 10 × 200 ms, about 2 seconds, for EapControllerInfo to record a found controller,
 * and stops the server afterwards. It returns 1 when no controller was found and 0 when one was.
 * Hardware deployments skip the search and return 1.
 */
package com.elranex.eap.start.task;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.start.search.DiscoveryClient;
import com.elranex.eap.start.search.TcpSearchServer;
import com.elranex.eap.start.search.domain.EapControllerInfo;
import com.elranex.eap.start.service2.ManagedService;
import com.elranex.eap.task.AbstractTask;
import com.elranex.eap.task.TaskContext;
import com.elranex.eap.util.DeploymentMode;
import com.elranex.eap.util.system.SystemUtil;

import java.net.InetSocketAddress;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class EapSearchControllerTask extends AbstractTask {
    private static final Logger logger = LoggerFactory.getLogger(EapSearchControllerTask.class);
    private static final int RETRY_DELAY_MS = 200;
    private static final int MAX_RETRIES = 10;

    @Override
    public int execute(TaskContext context) {
        logger.debug("Time of start EapSearchControllerTask is {}.", System.currentTimeMillis());
        if (!DeploymentMode.isSoftware()) {
            logger.info("Current device is hardware device, so don't care whether other controller already exists.");
            return 1;
        }

        ManagedService discoveryServerLauncher = new TcpSearchServer();
        // The server is started before any packets go out, so it is already listening when replies
        // arrive.
        discoveryServerLauncher.start();
        sendSearchPackets();

        int retries = 0;
        // The wait ends as soon as a found controller is recorded.
        while (!EapControllerInfo.isExisted() && retries < MAX_RETRIES) {
            retries++;
            try {
                Thread.sleep(RETRY_DELAY_MS);
            } catch (InterruptedException e) {
                // An interrupt returns 0 at once, before the stop call below.
                return 0;
            }
        }
        discoveryServerLauncher.stop();

        if (!EapControllerInfo.isExisted()) {
            logger.debug("Time of end EapSearchControllerTask is {}.", System.currentTimeMillis());
            return 1;
        } else {
            logger.warn("Found other Omada Controller started at host {}, going to stop", EapControllerInfo.getIp());
            return 0;
        }
    }

    /**
     * Sends one packet per local IP to the broadcast address and controller discovery port from
     * netty.properties, passing the local IP to each DiscoveryClient. Send errors are ignored, and
     * each client is shut down either way. A missing or non-numeric port throws
     * NumberFormatException before anything is sent.
     */
    private void sendSearchPackets() {
        Configuration config = ConfigurationLoader.load("netty.properties");
        String broadcastAddr = config.getProperty("broadcast.addr");
        Integer port = Integer.valueOf(config.getProperty("controller.discovery.port"));


        List<String> iplist = SystemUtil.getAllLocalIps();
        if (!CollectionUtils.isEmpty(iplist)) {
            for (String ip : iplist) {
                DiscoveryClient client = new DiscoveryClient(
                        new InetSocketAddress(broadcastAddr, port),
                        ip
                );
                try {
                    client.send();
                } catch (Exception e1) {
                } finally {
                    client.shutdown();
                }
            }
        }

    }
}
