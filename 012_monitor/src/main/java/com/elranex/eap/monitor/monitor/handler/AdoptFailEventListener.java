/*
 * Handles an adoption-failure event for one device, keyed by its MAC. Each call records the
 * failure and fetches apService and meshService from the web application context. If
 * AdoptInfoCache still holds credentials for the MAC and the AP is stored, adoption is retried
 * with them and handling stops. Otherwise the device is torn down: its site binding and cached
 * adopt state are dropped, and under the per-MAC lock the stored AP is reset to an unadopted
 * pending-site record, its statistics and cache entry are cleared, and its mesh configuration is
 * deleted.
 */
package com.elranex.eap.monitor.monitor.handler;

import com.elranex.eap.converter.ApDataConverter;
import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.device.Event;
import com.elranex.eap.device.handler.AbstractEventHandler;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.AdoptInfo;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.monitor.monitor.cache.CacheTask;
import com.elranex.eap.monitor.monitor.realtime.AdoptInfoCache;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.util.ApAdoptUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class AdoptFailEventListener extends AbstractEventHandler {

    private Logger log = LoggerFactory.getLogger(getClass());

    private com.elranex.eap.monitor.monitor.service.ApService2 apService;
    private com.elranex.eap.monitor.mesh.service.MeshTopologyService meshService;


    @Override
    public void handleEvent(Event event) {
        String mac = event.getDeviceId();

        ApAdoptUtil.recordAdoptFail(event.getDeviceId());
        WebApplicationContext applicationContext = WebApplicationContextHolder.getWebApplicationContext();
        if(null != applicationContext){
            // The beans are looked up on every event and overwrite the fields each time; when the
            // context is null the fields keep whatever an earlier event set.
            apService = (com.elranex.eap.monitor.monitor.service.ApService2) applicationContext.getBean("apService");
            meshService = (com.elranex.eap.monitor.mesh.service.MeshTopologyService) applicationContext.getBean("statMeshService");
        }else{
            log.info("web application context is null");
        }

        Ap ap = apService.getApDetail(mac);

        // AdoptSuccessEventListener fills this entry, and its backup, in sendInitialSettingSync.
        AdoptInfo adoptinfo = AdoptInfoCache.getAdoptInfo(mac);
        // retry the adoption with the cached credentials
        if (adoptinfo != null && ap != null){
            AdoptInfoCache.putAdoptInfo(mac,adoptinfo);
            AdoptInfoCache.removeBackupAdoptInfo(mac);
            // ap is known here; a device no longer stored takes the reset path below instead.
            apService.autoAdoptAp(mac,
                                    ap.getIp(),
                                    adoptinfo.getUsername(),
                                    adoptinfo.getPassword(),
                                    ap.getWirelessLinked());
            return;
        }

        // Teardown path: the site binding and all three AdoptInfoCache entries are cleared before
        // the lock is taken.
        SiteHolder.unbindApSite(mac);
        AdoptInfoCache.clearCachedState(mac);
        AdoptInfoCache.removeAdoptInfo(mac);
        AdoptInfoCache.removeBackupAdoptInfo(mac);

        Object siteLock = LockRegistry.getLock(mac);
        synchronized (siteLock){
            // The AP is read again inside the lock because the success listener synchronizes on
            // LockRegistry.getLock(mac) too and may have changed the record since the first read.
            ap = apService.getApDetail(mac);
            if( ap != null ) {
                ap.setSite("PENDING-SITE");
                ap.setAdopted(false);
                ap.setAdoptStatus(2);
                ApAdoptUtil.markAdoptFailed(mac);
                ap.setStatus(2);
                ap.setAdoptInfo(null);
                ApDataConverter.resetClientNum(ap);
                // Wireless-linked APs also lose their IP and version, and their wireless status is
                // set to 1.
                if (ap.getWirelessLinked()) {
                    ap.setIp(null);
                    ap.setVersion(null);
                    ap.setStatusWireless(1);
                }
                apService.refreshAp(ap);
                apService.clearStatistics(event.getDeviceId());
                CacheTask.cacheStore.deleteAp(event.getDeviceId());
            }

            log.debug("AdoptFailEventListener deleteMeshConf {}", mac);
            // Runs whether or not an AP was found, and stays inside the lock.
            meshService.deleteMeshConf(ap);

        }

    }

    @Override
    protected Message createMessage() {
        return null;
    }
}
