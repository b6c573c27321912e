/*
 * Adopts a site's pending APs over several rounds and fetches the list fresh from the service each
 * round. Each round drops APs with managed mark 2, adopt status 1 or an ongoing mesh connection,
 * puts wired APs first, runs the batch adopt, and waits until the chosen MACs stop processing.
 * Wireless APs are included only in round 1. The loop ends when no pending APs remain, when a
 * round selects none, or when the round limit is passed. Once the executor has been obtained,
 * every exit releases it and clears the adopt-started flag.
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

class PendingApAdoptTask implements Runnable {
    final ApService service;
    final String siteId;
    final int maxRounds;
    final String username;
    final String password;

    PendingApAdoptTask(ApService service, String siteId, int maxRounds, String username, String password) {
        this.service = service;
        this.siteId = siteId;
        this.maxRounds = maxRounds;
        this.username = username;
        this.password = password;
    }

    @Override
    public void run() {
        ExecutorService executorService = ExecutorManager.acquire();
        if (null == executorService) {
            AdoptInfoCache.setStarted(false);
            return;
        }

        try {
            SiteHolder.setThreadSite(this.siteId);
            int round = 0;
            // The round count goes up before use, so the body runs for rounds 1 to maxRounds + 1:
            // maxRounds 2 allows up to 3 rounds, 0 allows one, and -1 allows none.
            while (round <= maxRounds) {
                round++;
                List<Ap> pendingAps = service.getPendingAps();
                if (CollectionUtils.isEmpty(pendingAps)) {
                    ApService.log.debug("no pending aps need to be adopted");
                    break;
                }

                List<String> macList = new ArrayList<>();
                List<Ap> adoptList = new ArrayList<>();
                for (Ap ap : pendingAps) {
                    if (ap.getManagedMark() == 2) continue;
                    if (ap.getAdoptStatus() == 1 || MeshState.isConnecting(ap.getMac()))
                        continue;
                    SiteHolder.bindApAndSite(ap.getMac(), siteId);
                    // wired APs go first; wireless APs are only taken in the first round
                    if (!ap.getWirelessLinked()) {
                        adoptList.add(0, ap);
                        macList.add(ap.getMac());
                    } else {
                        if (round == 1) {
                            adoptList.add(ap);
                            macList.add(ap.getMac());
                        }
                    }
                }
                // From round 2 on, a pending list that holds only wireless APs yields an empty
                // macList, and that ends the loop.
                if (CollectionUtils.isEmpty(macList)) {
                    break;
                }
                ApService.log.debug("the {} times to batch adopt aps , remaining size is :{}", round, adoptList.size());
                ApService.doBatchAdopt(service, username, password, adoptList, executorService);
                ApService.log.debug("doBatchAdopt end");

                try {
                    // The wait matches the single batch: 2 s first, then 1 s polls. An interrupt
                    // only ends this wait, and the loop goes on to the next round.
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
