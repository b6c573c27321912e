/*
 * Refreshes access point monitoring data on a schedule while the controller is running, and owns
 * the single static MonitorCache that other code reads through CacheTask.monitorCache. Each run
 * refreshes the APs, empties every map in the cache, drops timed-out roaming clients and then runs
 * the mesh task, in that order.
 */
package com.elranex.eap.monitor.monitor.cache;

import com.elranex.eap.controller.ControllerStatus;
import com.elranex.eap.monitor.monitor.service.MonitorService;
import com.elranex.eap.monitor.roaming.service.RoamingService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class CacheTask {

    public final static MonitorCache monitorCache = new MonitorCache();
    private final static Logger      logger       = LoggerFactory.getLogger(CacheTask.class);

    @Autowired
    private MonitorService   monitorService;
    @Autowired
    private RoamingService   roamingService;

    /**
     * 定时从控制器获取ap live 信息 注 此操作每隔30秒执行一次
     */
    @Scheduled(fixedDelay = 30000)
    public void refreshCache() {
        // If the controller is down the whole cycle is skipped; fixedDelay starts the 30000 ms
        // wait only after the previous run finishes.
        if (!ControllerStatus.isRunning()) {
            return;
        }
        logger.debug("start refresh data in cache.");
        monitorService.refreshAps();
        monitorCache.clearAll();
        roamingService.clearTimeoutRoamingClients();
        monitorService.handleMeshTask();
    }

}
