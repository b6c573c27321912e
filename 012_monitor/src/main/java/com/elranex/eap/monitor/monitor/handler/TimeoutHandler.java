/*
 * Reacts to timeout events for a device by updating the AP's stored state according to the
 * TimeoutType carried in the event. The ApService2 bean is looked up once and then kept; until the
 * context supplies it, every event is only logged. Events for a mac with no AP detail are ignored.
 * Adopt timeouts roll back the adopt state, pending timeouts remove the pending AP, and every
 * other type is handled as a disconnect, with AP changes made under the per-mac LockRegistry lock
 * shared with the reply handlers.
 */
package com.elranex.eap.monitor.monitor.handler;

import com.elranex.eap.converter.ApDataConverter;
import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.device.Event;
import com.elranex.eap.device.handler.AbstractEventHandler;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.domain.message.TimeoutType;
import com.elranex.eap.monitor.monitor.event.EventerFactory;
import com.elranex.eap.monitor.monitor.cache.CacheTask;
import com.elranex.eap.monitor.monitor.realtime.AdoptInfoCache;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatus;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatusCache;
import com.elranex.eap.monitor.monitor.service.ApService2;
import com.elranex.eap.util.ApAdoptUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class TimeoutHandler extends AbstractEventHandler {

    private ApService2 apService;
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    public void handleEvent(Event event) {
        if (null == apService) {
            WebApplicationContext context = WebApplicationContextHolder.getWebApplicationContext();
            if (null != context) {
                apService = (ApService2) context.getBean("apService");
            } else {
                logger.info("web application context is null");
            }
        }
        if (null != apService) {
            TimeoutType timeType = (TimeoutType) event.getIn().getMessageContent();
            String mac = event.getDeviceId();
            // An unknown mac ends handling before any cache, status or alert work.
            if (apService.getApDetail(mac) == null) {
                return;
            }
            logger.debug("timeout mac: " + event.getDeviceId() + "; timeout type : " + timeType);
            if (timeType.equals(TimeoutType.ADOPT_TIMEOUT)) {
                logger.debug("adopt timeout for mac :" + event.getDeviceId());
                ApAdoptUtil.clearAdoptState(event.getDeviceId());
                Ap detailAp;
                // set when a wireless-linked ap is reset, its child relationship is dropped afterwards
                boolean needRemove = false;
                // The AP is read again under the lock, so the status decision uses the latest
                // stored copy rather than the one from the existence check.
                synchronized (LockRegistry.getLock(mac)) {
                    detailAp = apService.getApDetail(mac);
                    if (detailAp != null) {
                        // Status 1 is set back to 0. Status 2 instead gets adopt status 2, with
                        // its adopt refresh and mac state cleared. Any other status value changes
                        // nothing here.
                        if (detailAp.getStatus() == 1) {
                            detailAp.setStatus(0);
                            detailAp.setRealtimeStatus(RealtimeStatus.init.getValue());
                            apService.refreshAp(detailAp);
                        }
                        else if (detailAp.getStatus() == 2) {
                            AdoptInfoCache.finishRefresh(mac);
                            ApAdoptUtil.clearMacState(detailAp.getMac());
                            detailAp.setAdoptStatus(2);
                            detailAp.setRealtimeStatus(RealtimeStatus.init.getValue());
                            // A wireless-linked AP also loses its ip and version and sets
                            // needRemove, so its child relationship is dropped after the lock is
                            // released.
                            if (detailAp.getWirelessLinked()) {
                                needRemove = true;
                                detailAp.setStatusWireless(1);
                                detailAp.setIp(null);
                                detailAp.setVersion(null);
                            }
                            apService.refreshAp(detailAp);
                        }
                    }

                }
                CacheTask.cacheStore.deleteAp(event.getDeviceId());
                if (needRemove) {
                    logger.debug("deleteRelationship");
                    // disconnectChildAp runs outside the per-mac lock and after the cache entry
                    // has been deleted.
                    apService.disconnectChildAp(mac, false);
                }
            } else if (timeType.equals(TimeoutType.PENDING_TIMEOUT)) {
                logger.debug("PENDING_TIMEOUT");
                CacheTask.cacheStore.deleteAp(mac);
                apService.deletePendingAp(mac);

            } else {
                // refresh the cache
                CacheTask.cacheStore.deleteAp(mac);
                // Any type not matched above sets status 0, or 1 for IPCHANGE_TIMEOUT, then resets
                // the client count and saves the AP.
                synchronized (LockRegistry.getLock(mac)) {
                    Ap ap = apService.getApDetail(mac);
                    // this is disconnect timeout
                    ap.setStatus(0);
                    if (timeType.equals(TimeoutType.IPCHANGE_TIMEOUT))
                    {
                        ap.setStatus(1);
                    }
                    ap.setRealtimeStatus(RealtimeStatus.init.getValue());
                    ApDataConverter.resetClientNum(ap);
                    apService.refreshAp(ap);
                }
                apService.clearStatistics(mac);

                // This check must run before removeStatus below, because removing the cached
                // status would make an upgrading or rebooting AP look like an ordinary disconnect.
                // For example, after a reboot reply has set rebootok, no Disconnected alert is
                // raised.
                if (!RealtimeStatusCache.isUpgrading(mac) && !RealtimeStatusCache.isRebooting(mac)
                        && !RealtimeStatusCache.isRebootOk(mac)) {
                    EventerFactory.getAlertEventer().debug("AP",
                            "Disconnected", "AP " + mac + " was disconnected", mac);
                }
                // remove the realtime status cache
                RealtimeStatusCache.removeStatus(mac);
            }
        } else {
            logger.info("apService is null");
        }
    }

    @Override
    protected Message createMessage() {
        return null;
    }

}
