/*
 * Moves a mesh child AP to a newly elected parent. The election service picks a parent from ap and
 * its site, and an empty result ends the task. The change runs only when MeshFailoverRecord
 * reports that parent idle, and the parent is recorded before changeParentAp is called.
 */
package com.elranex.eap.monitor.monitor.service.impl;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.mesh.bean.MeshFailoverRecord;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.util.common.StringUtil;

class ParentFailoverTask implements Runnable {
    final ApService service;
    final Ap ap;
    final String childMac;
    final String siteId;

    ParentFailoverTask(ApService service, Ap ap, String childMac, String siteId) {
        this.service = service;
        this.ap = ap;
        this.childMac = childMac;
        this.siteId = siteId;
    }

    @Override
    public void run() {
        String parentAP = service.meshElectionService.autoElectParentAp(ap, ap.getSite());
        if (StringUtil.isEmpty(parentAP)) {
            return;
        }

        if (MeshFailoverRecord.isParentIdle(parentAP)) {
            MeshFailoverRecord.addParentRecord(parentAP);
            long begin = System.currentTimeMillis();
            ApService.log.debug("handleFailover {} startTime {}", childMac, System.currentTimeMillis());

            // The site is bound only now, just before changeParentAp; the election above runs
            // before the binding.
            SiteHolder.setThreadSite(siteId);
            OperationResponse response = service.meshOperationService.changeParentAp(childMac, parentAP, null, null);

            ApService.log.debug("handleFailover  {} endTime: {}", childMac, System.currentTimeMillis());
            ApService.log.debug("Time(s): {}", (System.currentTimeMillis() - begin) / 1000);
            // On failure the parent record is removed and the child is recorded instead; on
            // success the parent record stays in place.
            if (!response.success()) {
                MeshFailoverRecord.removeParentRecord(parentAP);
                MeshFailoverRecord.addChildRecord(childMac);
                ApService.log.debug("Failover failed for {}, message: {}", ap.getMac(), response.getMsg());
            }
        } else {
            ApService.log.debug("the parent is handling other wireless ap's failover");
        }
    }
}
