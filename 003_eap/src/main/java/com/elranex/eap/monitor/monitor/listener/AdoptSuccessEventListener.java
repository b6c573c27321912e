/*
 * Completes adoption of a device after it reports success. On first use it lazily creates a worker
 * pool and fetches its services from the web application context, using double-checked locking. It
 * compares the AP's reported base config version with the stored setting version. Under the
 * per-MAC write lock it marks the AP as configuring and regenerates and stores its configuration.
 * It then publishes an initial-setting event. The event is empty when the versions already match
 * or the AP is not compatible. Otherwise it is a minimal event with time, user account and
 * version, followed by record initialization on the pool or inline. A first adoption also
 * refreshes the upgrade warning.
 */
package com.elranex.eap.monitor.monitor.listener;

import com.elranex.eap.concurrent.mongo.MongodbWriteLockHolder;
import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.device.Event;
import com.elranex.eap.device.EventType;
import com.elranex.eap.device.listener.AbstractListener;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.AdoptInfo;
import com.elranex.eap.domain.globalsetting.UserAccountSetting;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.domain.message.body.AdoptRespBody;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.domain.record.SettingVersion;
import com.elranex.eap.monitor.compatibility.service.UpgradeWarningServiceI;
import com.elranex.eap.monitor.event.PublishEvent;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingServiceI;
import com.elranex.eap.monitor.globalsetting.service.MessageObjectBuilderI;
import com.elranex.eap.monitor.globalsetting.service.SsidSettingServiceI;
import com.elranex.eap.monitor.monitor.cache.CacheTask;
import com.elranex.eap.monitor.monitor.realtime.AdoptStatusStore;
import com.elranex.eap.monitor.monitor.realtime.ApStatusStore;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatus;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.record.context.RecordSendHolder;
import com.elranex.eap.monitor.record.service.RecordServiceI;
import com.elranex.eap.monitor.record.service.VersionServiceI;
import com.elranex.eap.util.ApAdoptUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class AdoptSuccessEventListener extends AbstractListener {
    private VersionServiceI versionService;
    private ApServiceI apService;
    private SsidSettingServiceI ssidService;
    private RecordServiceI recordService;
    private MessageObjectBuilderI messageObjectBuilder;
    private GlobalSettingServiceI globalSettingService;
    private UpgradeWarningServiceI upgradeWarningService;
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Read without locking on every event; volatile makes the true written inside the lock visible
     * to other threads, so they skip setup.
     */
    private static volatile boolean initialized = false;
    private Object _lock = new Object();

    private ExecutorService pool;

    @Override
    public void perform(Event event) {

        String mac = event.getDeviceId();
        ApAdoptUtil.recordAdoptSuccess(mac);
        WebApplicationContext webApplicationContext = WebApplicationContextHolder.getWebApplicationContext();
        if (!initialized) {
            synchronized (_lock) {
                if (!initialized) {
                    // A thread count of 0 or less leaves pool null, and record initialization then
                    // runs on the event thread.
                    if (null == pool && getThreadNum() > 0) {
                        pool = Executors.newFixedThreadPool(getThreadNum());
                    }
                    if (null != webApplicationContext) {
                        apService = webApplicationContext.getBean(ApServiceI.class);

                        versionService = (VersionServiceI) webApplicationContext.getBean("versionService");

                        ssidService = (SsidSettingServiceI) webApplicationContext.getBean("ssidSettingService");

                        recordService = (RecordServiceI) webApplicationContext.getBean("recordService");

                        messageObjectBuilder = (MessageObjectBuilderI) webApplicationContext.getBean("messageObjectBuilder");

                        globalSettingService = (GlobalSettingServiceI) webApplicationContext.getBean("globalSettingService");

                        upgradeWarningService = (UpgradeWarningServiceI) webApplicationContext.getBean("upgradeWarningService");

                        // Set only after every bean has been fetched; if the context is null the
                        // flag stays false and the next event tries again.
                        initialized = true;
                    } else {
                        logger.info("web application context is null");
                    }
                }
            }
        }
        // A success event's body is expected to be an AdoptRespBody; any other body type makes
        // this cast throw ClassCastException.
        AdoptRespBody arb = (AdoptRespBody) ((EapMessage) event.getIn().getMessageContent()).getBody();
        Integer baseConfigVersion = arb.getConfigVersion();
        logger.debug("adopt successful for mac : " + mac + ", base version : " + baseConfigVersion);


        SettingVersion sv = versionService.getSettingVersion(mac);
        // Computed before initVersion runs, so the comparison sees the stored version as it was
        // before that call.
        boolean sendEmptyConfig = sendEmptyConfig(sv, baseConfigVersion);
        versionService.initVersion(sv, mac, baseConfigVersion);
        boolean isFirstAdopt = false;
        Ap configuredAp = null;

        Object lock = MongodbWriteLockHolder.getLock(mac);
        synchronized (lock) {
            Ap oldAp = apService.getApDetail(mac);

            // Returning here skips the configuration event, record initialization and
            // upgrade-warning refresh.
            if (null == oldAp) {
                //when adopt, ap is forgotten;
                logger.debug("AP " + mac + " is forgot, clear state for it.");
                PublishEvent.publishEvent(EventType.EVENT_FORGET, null, null, mac);
                return;
            }

            // An AP not yet marked adopted in storage means this is its first adoption, which
            // triggers the upgrade-warning refresh at the end.
            if (!oldAp.isAdopted()) {
                isFirstAdopt = true;
            }
            logger.debug("init record status for mac : " + mac);
            RecordSendHolder.noRecord(mac);

            CacheTask.cacheStore.deleteAp(mac);
            ApStatusStore.add(mac, RealtimeStatus.adoptConfiguring);

            configuredAp = apService.generateConfigAp(mac);
            apService.refreshAp(configuredAp);

            // refresh again if the stored ap is still unadopted or pending
            Ap dbAp = apService.getApDetail(mac);
            // Status 2 is the value the fail and discovery listeners write when they move an AP to
            // the pending site.
            if (dbAp.isAdopted() == false || dbAp.getStatus().intValue() == 2) {
                apService.refreshAp(configuredAp);
            }
        }

        // Example: a stored current version of 7 and an AP base version of 7 make sendEmptyConfig
        // true, so only an empty sync is published and record initialization is skipped.
        if (sendEmptyConfig || !ApStatusStore.compatible(mac)) {
            publishEmptySettingEvent(mac);
        } else {
            publishMiniSettingEvent(mac, baseConfigVersion);

            //init record
            final Ap finalConfiguredAp = configuredAp;
            if (null == pool) {
                recordService.initApRecord(finalConfiguredAp);
            } else {
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        recordService.initApRecord(finalConfiguredAp);
                    }
                });
            }
        }
        if (isFirstAdopt) {
            // isFirstAdopt is true only when the locked block went on to generateConfigAp, so
            // configuredAp has been assigned by this point.
            upgradeWarningService.refreshUpgradeWarningIfNecessary(false, configuredAp.getNeedUpgrade());
        }
    }

    /**
     * Loads netty.properties and parses init.ap.record.thread.num on every call; initialization
     * calls it twice.
     */
    private int getThreadNum() {
        Configuration configuration = ConfigurationLoader.load("netty.properties");
        return Integer.valueOf(configuration.getProperty("init.ap.record.thread.num"));
    }

    /**
     * Builds the minimal sync payload: PC time, the AP's reported config version, a fixed sequence
     * id of 65534 and the global user account. The AP's site is copied to the thread site before
     * the builders run.
     */
    private void publishMiniSettingEvent(String apMac, Integer configVersion) {
        EapConfigBody miniEcb = new EapConfigBody();
        SiteHolder.cloneApSiteToThreadSite(apMac);
        miniEcb.setTimeSetting(messageObjectBuilder.createPCTimeConfig());
        miniEcb.setConfigVersion(configVersion);
        miniEcb.setSequenceId(65534);

        UserAccountSetting userAccount = globalSettingService.getUserAccountSetting();
        // Fixed old name and password are set on the fetched account object before it is converted
        // into the account config.
        userAccount.setOldName("admin");
        userAccount.setOldPassword("admin");
        miniEcb.setUserAccount(messageObjectBuilder.createUserAccountConfig(userAccount));

        AdoptInfo refreshAdoptInfo = new AdoptInfo(userAccount.getUserName(), userAccount.getPassword());
        // The same new credentials are stored as both the active and the backup adopt info; the
        // fail listener promotes the backup when it retries adoption.
        AdoptStatusStore.saveAdoptInfo(apMac, refreshAdoptInfo);
        AdoptStatusStore.saveBackupAdoptInfo(apMac, refreshAdoptInfo);

        PublishEvent.publishEvent(EventType.EVENT_INITIAL_SETTING_SYNC, EapConfigBody.class, miniEcb, apMac);
    }

    private void publishEmptySettingEvent(String apMac) {
        EapConfigBody ecb = new EapConfigBody();
        // Unlike the minimal event, no version, user account or sequence id is set, and the time
        // setting is added only when the AP is compatible.
        ecb.setConfigVersion(null);
        if (ApStatusStore.compatible(apMac)) {
            ecb.setTimeSetting(messageObjectBuilder.createPCTimeConfig());
        }
        PublishEvent.publishEvent(EventType.EVENT_INITIAL_SETTING_SYNC, EapConfigBody.class, ecb, apMac);
    }

    private boolean sendEmptyConfig(SettingVersion sv, Integer apBaseVersion) {
        // True only when a stored version exists and its current value equals the AP's base
        // version; a null sv gives false.
        if (null != sv && sv.getCurrent() == apBaseVersion.intValue()) {
            return true;
        }
        return false;
    }

    @Override
    protected Message newResponsed() {
        return null;
    }
}
