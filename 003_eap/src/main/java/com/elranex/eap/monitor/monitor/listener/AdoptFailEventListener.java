/*
 * Handles a failed adoption report for one device, identified by MAC. If a backup credential pair
 * is stored for that MAC and the AP record still exists, it promotes the backup to the active
 * adopt info and retries adoption with it. Otherwise it drops the AP's site binding and both
 * stored credential entries. It then takes the per-MAC write lock, resets the stored AP to an
 * unadopted state on the pending site, and clears its statistics and cached entry. The AP service
 * is fetched from the web application context on every event.
 */
package com.elranex.eap.monitor.monitor.listener;

import com.elranex.eap.builder.SettingObjectCoverter;
import com.elranex.eap.concurrent.mongo.MongodbWriteLockHolder;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.device.Event;
import com.elranex.eap.device.listener.AbstractListener;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.AdoptInfo;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.monitor.monitor.cache.CacheTask;
import com.elranex.eap.monitor.monitor.realtime.AdoptStatusStore;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.util.ApAdoptUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class AdoptFailEventListener extends AbstractListener {
    /**
     * Reassigned on every perform call; if the context is null it keeps whatever value it already
     * had.
     */
    private ApServiceI apService;
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    public void perform(Event event) {
        String mac = event.getDeviceId();
        // The failure is recorded before any lookup, so it is counted even when no AP record is
        // found.
        ApAdoptUtil.recordAdoptFail(event.getDeviceId());
        WebApplicationContext webApplicationContext = WebApplicationContextHolder.getWebApplicationContext();
        if (null != webApplicationContext) {
            apService = webApplicationContext.getBean(ApServiceI.class);
        } else {
            logger.info("web application context is null");
        }

        Ap adoptAp = apService.getApDetail(mac);
        AdoptInfo backupAdoptInfo = AdoptStatusStore.getBackupAdoptInfo(mac);
        // Both are needed for a retry: the backup supplies the username and password, and the AP
        // record supplies the IP.
        if (backupAdoptInfo != null && adoptAp != null) {
            AdoptStatusStore.saveAdoptInfo(mac, backupAdoptInfo);
            // The backup is removed once promoted, so unless a backup is saved again in between,
            // the next failure for this MAC takes the reset branch.
            AdoptStatusStore.removeBackupAdoptInfo(mac);
            logger.debug("auto adopt info for mac : " + mac + " , username : " + backupAdoptInfo.getUsername());
            apService.autoAdoptAp(mac, adoptAp.getIp(), backupAdoptInfo.getUsername(), backupAdoptInfo.getPassword());
        } else {
            SiteHolder.unbindApSite(mac);
            AdoptStatusStore.removeAdoptInfo(mac);
            AdoptStatusStore.removeBackupAdoptInfo(mac);

            // The MAC's write lock keeps this read-modify-write of the AP record from interleaving
            // with other listeners that take the same lock.
            Object lock = MongodbWriteLockHolder.getLock(mac);
            synchronized (lock) {
                // The record is re-read inside the lock because the earlier read was unlocked and
                // the record may since have changed or been removed.
                adoptAp = apService.getApDetail(mac);
                if (adoptAp != null) {
                    adoptAp.setSite("PENDING-SITE");
                    adoptAp.setAdopted(false);
                    adoptAp.setAdoptStatus(2);
                    adoptAp.setStatus(2);
                    adoptAp.setAdoptInfo(null);
                    SettingObjectCoverter.resetApClients(adoptAp);
                    apService.refreshAp(adoptAp);
                    apService.clearStatistics(event.getDeviceId());
                    CacheTask.cacheStore.deleteAp(event.getDeviceId());
                }
            }
        }
    }


    /**
     * This event produces no response message.
     */
    @Override
    protected Message newResponsed() {
        return null;
    }
}
