/*
 * Checks whether another controller is already running on the local network. It starts a search
 * server to receive replies, broadcasts a search from each local IP, then polls the shared
 * EapControllerInfo state for a found controller before stopping the server. Returns 1 when none
 * was found, and 0 when one was found or the wait was interrupted.
 */
package com.elranex.eap.start.task;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.start.search.EapControllerSearchClient;
import com.elranex.eap.start.search.EapControllerSearchServer;
import com.elranex.eap.start.search.domain.EapControllerInfo;
import com.elranex.eap.start.server.EapServer;
import com.elranex.eap.task.EapAbstractTask;
import com.elranex.eap.task.TaskContext;
import com.elranex.eap.util.system.SystemUtil;

import java.net.InetSocketAddress;
import java.util.List;

import org.springframework.util.CollectionUtils;

public class EapSearchControllerTask extends EapAbstractTask{
    
    /**
     * Together with the count below, this bounds the wait for replies to 10 × 200 ms, about 2
     * seconds.
     */
    private static final int CONTROLLER_WAIT_SLEEP_TIME = 200;
    private static final int CONTROLLER_WAIT_SLEEP_COUNT = 10;

    @Override
    public int execute(TaskContext taskContext) {
        
        EapServer searchServer = new EapControllerSearchServer();
        searchServer.start();

        startSearchClient();
        
        int sleepCount = 0;
        while (!EapControllerInfo.isExisted()
                && sleepCount < CONTROLLER_WAIT_SLEEP_COUNT) {
            sleepCount++;
            try {
                Thread.sleep(CONTROLLER_WAIT_SLEEP_TIME);
            } catch (InterruptedException e) {
                return 0;
            }
        }
        
        // Listening ends here; the result is read from EapControllerInfo afterwards.
        searchServer.stop();

        if(!EapControllerInfo.isExisted()){
            return 1;
        } else{
            return 0;
        }
    }

    private void startSearchClient(){
        Configuration conf = ConfigurationLoader.load("netty.properties");
        String broadcastAddress = conf.getProperty("broadcast.addr");
        // The port property must be a valid integer, or valueOf throws NumberFormatException.
        Integer port = Integer.valueOf(conf.getProperty("controller.discovery.port"));
        List<String> ipList = SystemUtil.getAllLocalIps();
        if(!CollectionUtils.isEmpty(ipList)) {
            for(String str: ipList) {
                EapControllerSearchClient client = new EapControllerSearchClient(new InetSocketAddress(broadcastAddress, port), str);
                // A failure on one address is ignored and the client is always stopped, so the
                // remaining addresses are still tried.
                try {
                    client.run();
                } catch (Exception e) {
                }finally {
                    client.stop();
                }
            }
        }
    }
}
