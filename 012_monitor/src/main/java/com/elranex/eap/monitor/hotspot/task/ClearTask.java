/*
 * Purges stale hotspot and mesh data on a timer by calling three services in a fixed order:
 * vouchers, then local users, then invalid mesh candidates.
 */
package com.elranex.eap.monitor.hotspot.task;

import com.elranex.eap.monitor.hotspot.service.LocalUserServiceI;
import com.elranex.eap.monitor.hotspot.service.VoucherServiceI;
import com.elranex.eap.monitor.mesh.service.MeshTopologyService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class ClearTask {
    private static final Logger logger = LoggerFactory.getLogger(ClearTask.class);

    @Autowired
    private VoucherServiceI voucherService;
    @Autowired
    private LocalUserServiceI localUserService;
    @Autowired
    private MeshTopologyService meshTopologyService;

    /**
     * fixedDelay is 6*60*60*1000 = 21,600,000 ms, so each run starts six hours after the previous
     * one ends; an exception from an earlier call skips the later ones until the next run.
     */
    @Scheduled(fixedDelay = 6 * 60 * 60 * 1000)
    public void clearExpiredData() {
        voucherService.clearVouchers(0L);
        localUserService.clearLocalUsers();
        meshTopologyService.clearInvalidCadidate();
    }
}
