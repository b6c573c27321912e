/*
 * Adopts one AP for a site on a worker thread, after checking the adopted-AP cap when not running
 * as a software controller. A wireless-linked AP with wireless status 1 is first adopted by MAC,
 * but only if its stored adopt status is not 1 and no mesh connection is in progress for it. If
 * that fails, adopt status 2 is written back, both refresh markers are finished, and the task
 * stops. Adoption by IP then runs: always for a wired AP, and for a wireless one only when the
 * stored record shows status 2 and wireless status 2.
 */
package com.elranex.eap.monitor.monitor.service.impl;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.mesh.bean.MeshState;
import com.elranex.eap.monitor.monitor.realtime.AdoptInfoCache;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatus;
import com.elranex.eap.util.CommonUtils;

class AdoptApTask implements Runnable {
    final ApService service;
    final String siteId;
    final Ap ap;
    final String username;
    final String password;

    AdoptApTask(ApService service, String siteId, Ap ap, String username, String password) {
        this.service = service;
        this.siteId = siteId;
        this.ap = ap;
        this.username = username;
        this.password = password;
    }

    @Override
    public void run() {
        // A cap of 100 adopted APs applies on a cloud key.
        if (!CommonUtils.isSoftwareController() && service.apRepository.countByAdopted(true) >= 100L) {
            ApService.log.warn("Adopted AP num {} has reached max AP num on cloud key, batch adopt failed");
            return;
        }

        // The site is bound here, before the repository lookups and adopt calls below; the cap
        // count above runs before the binding.
        SiteHolder.setThreadSite(this.siteId);
        if (ap.getWirelessLinked() && null != ap.getStatusWireless() && ap.getStatusWireless() == 1) {
            Ap dbAp = service.apRepository.findByMac(ap.getMac());
            if ((dbAp.getAdoptStatus() != 1) && (!MeshState.isConnecting(dbAp.getMac()))) {
                ApService.log.debug("add mac to adopt store for mac: {}", ap.getMac());

                // The MAC is marked refreshing and given adopt status 1 before the adopt by MAC;
                // the failure branch undoes this by setting status 2, finishing the refresh and
                // completing the mesh refresh.
                AdoptInfoCache.markRefreshing(ap.getMac());
                service.setApAdoptStatus(ap.getMac(), 1);
                if (!ApService.adoptByMac(service, ap.getMac(), username, password, null).success()) {
                    service.setApAdoptStatus(ap.getMac(), 2);
                    AdoptInfoCache.finishRefresh(ap.getMac());
                    MeshState.refreshComplete(ap.getMac());
                    return;
                }
                // On success the realtime status is reset to init, and control falls through to
                // the IP-based adopt below.
                service.setApRealtimeStatus(ap.getMac(), RealtimeStatus.init);
            }
        }
        ApService.log.debug("try to adopt mac: {}", ap.getMac());
        if (ap.getWirelessLinked()) {
            // The record is read again from the repository, so the checks use stored values rather
            // than the passed-in AP's fields.
            Ap dbAp = service.apRepository.findByMac(ap.getMac());
            if (null != dbAp && dbAp.getStatus() == 2 && dbAp.getStatusWireless() == 2) {
                ApService.log.debug("start to adopt mac: {}", ap.getMac());
                ApService.adoptByIp(service, ap.getMac(), ap.getIp(), username, password, ap.getWirelessLinked());
            }
        } else {
            ApService.log.debug("start to adopt mac: {}", ap.getMac());
            ApService.adoptByIp(service, ap.getMac(), ap.getIp(), username, password, ap.getWirelessLinked());
        }
    }
}
