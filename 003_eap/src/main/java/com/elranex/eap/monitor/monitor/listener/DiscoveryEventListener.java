/*
 * Handles a discovery report from a device. Services are fetched lazily from the web application
 * context until the AP service is obtained. For a known AP, under the per-MAC write lock, it
 * resets the realtime status. If the AP was adopted, it also deletes its records and adjusts radio
 * channels when the reported region differs. It then refreshes IP, firmware compatibility and
 * last-seen, and either re-adopts automatically with stored credentials or moves the AP to the
 * pending site, then saves the record and returns. Unknown devices and known but unadopted ones
 * fall through to caching the discovery info.
 */
package com.elranex.eap.monitor.monitor.listener;

import com.elranex.eap.builder.SettingObjectCoverter;
import com.elranex.eap.concurrent.mongo.MongodbWriteLockHolder;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.device.Event;
import com.elranex.eap.device.listener.AbstractListener;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.AdoptInfo;
import com.elranex.eap.domain.eap.bean.ApMonitorInfo;
import com.elranex.eap.domain.globalsetting.UserAccountSetting;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.domain.message.body.DiscoveryBody;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.monitor.compatibility.service.UpgradeWarningServiceI;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingServiceI;
import com.elranex.eap.monitor.globalsetting.service.RegionServiceI;
import com.elranex.eap.monitor.monitor.realtime.AdoptStatusStore;
import com.elranex.eap.monitor.monitor.realtime.ApStatusStore;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatus;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.record.service.RecordServiceI;
import com.elranex.eap.monitor.record.service.VersionServiceI;
import com.elranex.eap.monitor.site.service.SiteServiceI;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.region.CountryCode;
import com.elranex.eap.util.region.RegionUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class DiscoveryEventListener extends AbstractListener {
    private ApServiceI apService;
    private GlobalSettingServiceI globalSettingService;
    private RecordServiceI recordService;
    private SiteServiceI siteService;
    private VersionServiceI versionService;
    private RegionServiceI regionService;
    private UpgradeWarningServiceI upgradeWarningService;
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    public void perform(Event event) {
        // Initialization is keyed on apService alone, so the lookup repeats on every event until
        // the context becomes available.
        if (null == apService) {
            WebApplicationContext webApplicationContext = WebApplicationContextHolder.getWebApplicationContext();
            if (null != webApplicationContext) {
                apService = webApplicationContext.getBean(ApServiceI.class);

                recordService = (RecordServiceI) webApplicationContext.getBean("recordService");

                globalSettingService = (GlobalSettingServiceI) webApplicationContext.getBean("globalSettingService");

                siteService = (SiteServiceI) webApplicationContext.getBean("siteService");

                versionService = (VersionServiceI) webApplicationContext.getBean("versionService");

                regionService = (RegionServiceI) webApplicationContext.getBean("regionService");

                upgradeWarningService = (UpgradeWarningServiceI) webApplicationContext.getBean("upgradeWarningService");
            } else {
                logger.info("web application context is null");
            }
        }
        if (null != apService) {
            Message message = event.getIn();
            EapMessage eapMessage = (EapMessage) message.getMessageContent();
            DiscoveryBody discoveryBody = (DiscoveryBody) eapMessage.getBody();
            // Converted before the lock is taken; the result supplies device misc and region on
            // the adopted path and is what gets cached on the others.
            ApMonitorInfo ami = SettingObjectCoverter.covertDiscoveryBodyToAp(event.getDeviceId(), discoveryBody);

            // The lock and record lookups use the MAC from the message header, while the cache
            // call at the end uses the event's device id.
            String apMac = eapMessage.getHeader().getMac();
            Object lock = MongodbWriteLockHolder.getLock(apMac);
            synchronized (lock) {
                Ap oldAp = apService.getApDetail(apMac);
                if (oldAp != null) {
                    logger.debug("old ap is not null, mac is : " + apMac);
                    // Any known AP, adopted or not, has its realtime status cleared and set to
                    // init before the branch below.
                    ApStatusStore.delete(oldAp.getMac());
                    apService.setApRealtimeStatus(oldAp.getMac(), RealtimeStatus.init);
                    if (oldAp.isAdopted()) {
                        recordService.deleteRecord(apMac, true);
                        // Compares against the region stored on oldAp; the AP is re-read
                        // afterwards into adoptAp.
                        refreshRadioConfigIfNecessary(oldAp, ami);

                        logger.debug("start to auto adotp ap : " + apMac);

                        // The write lock is still held, so no other writer taking the same lock
                        // can change the record between this read and refreshAp.
                        Ap adoptAp = apService.getApDetail(apMac);
                        adoptAp.setIp(discoveryBody.getDeviceInfo().getIp());
                        adoptAp.setLongIp(StringUtil.ipToLong(discoveryBody.getDeviceInfo().getIp()));
                        adoptAp.setDeviceMisc(ami.getDeviceMisc());
                        // Order matters: the old needUpgrade value goes to the warning service
                        // before setNeedUpgrade overwrites it with the negated compatibility.
                        boolean compatible = ConstVar.firmwareCompatible(ami);
                        upgradeWarningService.refreshUpgradeWarningIfNecessary(adoptAp.getNeedUpgrade(), !compatible);
                        adoptAp.setNeedUpgrade(!compatible);
                        ApStatusStore.initFirmwareCompatible(apMac, compatible);
                        adoptAp.setLastSeen(System.currentTimeMillis());
                        adoptAp.setDeviceMisc(ami.getDeviceMisc());

                        // Without adopt info there are no credentials to re-adopt with, so the AP
                        // is set unadopted on the pending site with adopt status and status 2.
                        if (adoptAp.getAdoptInfo() == null) {
                            logger.debug("adopt info is null for mac :" + apMac + "; should change state to pending");
                            adoptAp.setAdopted(false);
                            adoptAp.setAdoptStatus(2);
                            adoptAp.setStatus(2);
                            adoptAp.setSite("PENDING-SITE");
                        } else {
                            //check site exist
                            Site site = siteService.getSiteBySiteName(adoptAp.getSite());
                            if (site == null) {
                                logger.debug("site info is wrong for mac :" + apMac + "; should change state to pending");
                                adoptAp.setAdopted(false);
                                adoptAp.setAdoptStatus(2);
                                adoptAp.setStatus(2);
                                adoptAp.setSite("PENDING-SITE");
                                adoptAp.setAdoptInfo(null);
                            } else {
                                SiteHolder.bindApAndSite(apMac, adoptAp.getSite());
                                SiteHolder.setThreadSite(adoptAp.getSite());

                                // A backup built from the current global user account is stored
                                // only if none exists, so a backup saved earlier, for example on
                                // adoption success, is kept for the fail listener's retry.
                                if (AdoptStatusStore.getBackupAdoptInfo(apMac) == null) {
                                    UserAccountSetting userAccount = globalSettingService.getUserAccountSetting();
                                    if (null != userAccount) {
                                        AdoptStatusStore.saveBackupAdoptInfo(apMac, new AdoptInfo(userAccount.getUserName(), userAccount.getPassword()));
                                    }
                                }

                                // Re-adoption uses the IP from this discovery and the credentials
                                // stored on the AP record, not the backup.
                                apService.autoAdoptAp(adoptAp.getMac(), discoveryBody.getDeviceInfo().getIp(),
                                        adoptAp.getAdoptInfo().getUsername(), adoptAp.getAdoptInfo().getPassword());
                            }
                        }
                        // Saved on both adopted outcomes, pending or re-adopting; the return then
                        // skips caching.
                        apService.refreshAp(adoptAp);
                        return;
                    }
                }
            }
            logger.debug("discovery one device: " + eapMessage.getHeader().getMac());
            // Reached for unknown APs and for known APs that were not adopted.
            apService.cacheAp(event.getDeviceId(), ami);
        } else {
            logger.info("apService is null");
        }
    }


    @Override
    protected Message newResponsed() {
        return null;
    }

    /**
     * Channels are adjusted only when the discovery carries a customize region that differs from
     * the stored one and maps to a country; afterwards the AP's config version is refreshed.
     */
    private void refreshRadioConfigIfNecessary(Ap adoptAp, ApMonitorInfo ami) {
        if (ami != null && ami.getDeviceMisc() != null && ami.getDeviceMisc().getCustomizeRegion() != null) {
            if (!RegionUtil.isSameCustomizeRegion(adoptAp.getDeviceMisc().getCustomizeRegion(), ami.getDeviceMisc().getCustomizeRegion())) {
                String country = CountryCode.getCountry(ami.getDeviceMisc().getCustomizeRegion());
                // An unknown region code leaves the configuration untouched.
                if (country == null) {
                    return;
                }
                SiteHolder.setThreadSite(adoptAp.getSite());
                String oldRegion;
                // With no region code stored on the AP, the old country comes from its site's
                // region setting, falling back to the country for code 841.
                if (adoptAp.getDeviceMisc().getCustomizeRegion() == null) {
                    oldRegion = regionService.getCountry(adoptAp.getSite());
                    if (oldRegion == null) {
                        oldRegion = CountryCode.getCountry(841);
                    }
                } else {
                    oldRegion = CountryCode.getCountry(adoptAp.getDeviceMisc().getCustomizeRegion());
                }
                // Only this single AP is adjusted, from oldRegion to the newly reported country.
                regionService.adjustApChannel(oldRegion, country, Collections.singletonList(adoptAp));
                logger.debug("refresh config version after adjust radio config.");
                versionService.refreshVersion(adoptAp.getMac());
            }
        }
    }
}
