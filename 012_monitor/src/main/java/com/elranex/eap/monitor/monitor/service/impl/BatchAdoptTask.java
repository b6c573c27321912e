/*
 * Adopts a given list of APs for one site in a single pass, using an executor obtained from
 * ExecutorManager. APs with managed mark 2, adopt status 1 or an ongoing mesh connection are
 * skipped. The rest are bound to the site, with wired APs placed at the front of the adopt list
 * and wireless ones at the end. After the service's batch adopt receives the list, the task waits
 * until none of the chosen MACs is still processing, then releases the executor and clears the
 * adopt-started flag.
 */
package com.elranex.eap.monitor.monitor.service.impl;

import com.elranex.eap.concurrent.executor.ExecutorManager;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.mesh.bean.MeshState;
import com.elranex.eap.monitor.monitor.realtime.AdoptInfoCache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.springframework.util.CollectionUtils;

class BatchAdoptTask implements Runnable {
    final ApService service;
    final List aps;
    final String siteId;
    final String username;
    final String password;

    BatchAdoptTask(ApService service, List aps, String siteId, String username, String password) {
        this.service = service;
        this.aps = aps;
        this.siteId = siteId;
        this.username = username;
        this.password = password;
    }

    @Override
    public void run() {
        ExecutorService executorService = ExecutorManager.acquire();
        // With no executor nothing is adopted, but the started flag is still cleared, just as the
        // finally block does on the other paths.
        if (null == executorService) {
            AdoptInfoCache.setStarted(false);
            return;
        }

        try {
            // Returning here still releases the acquired executor and clears the started flag.
            if (CollectionUtils.isEmpty(aps)) {
                ApService.log.debug("no pending aps need to be adopted");
                return;
            }

            SiteHolder.setThreadSite(this.siteId);
            List<String> macList = new ArrayList<>();
            List<Ap> adoptList = new ArrayList<>();
            for (Ap ap : (List<Ap>) aps) {
                if (ap.getManagedMark() == 2) continue;
                if (ap.getAdoptStatus() == 1 || MeshState.isConnecting(ap.getMac())) continue;
                SiteHolder.bindApAndSite(ap.getMac(), siteId);
                macList.add(ap.getMac());
                if (!ap.getWirelessLinked()) {
                    // Inserting at index 0 puts every wired AP ahead of all wireless ones:
                    // wireless A, then wired B, then wired C gives the order C, B, A.
                    adoptList.add(0, ap);
                } else {
                    adoptList.add(ap);
                }
            }
            if (!CollectionUtils.isEmpty(macList)) {
                ApService.log.debug("the batch adopt aps size is :{}", adoptList.size());
                ApService.doBatchAdopt(service, username, password, adoptList, executorService);
                ApService.log.debug("doBatchAdopt end");

                try {
                    // The task waits 2 s before the first check, then polls every 1 s until
                    // isAdoptProcessing reports none of macList in progress; an interrupt ends the
                    // wait and goes on to the finally block.
                    Thread.sleep(2000);
                    while (ApService.isAdoptProcessing(service, macList)) {
                        ApService.log.debug("processing , please waiting...");
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                    ApService.log.warn("exception .", e);
                }
            }
        } finally {
            ExecutorManager.release();
            AdoptInfoCache.setStarted(false);
        }
    }
}
