/*
 * Handles an adoption-success event: it resolves the monitor services once, compares the
 * configuration version the AP reports with the stored one, rebuilds and saves the AP record under
 * the per-MAC lock, then pushes a configuration sync and starts record initialization. A version
 * mismatch, a non-zero managed mark or a different controller id in the response, together with a
 * set RealtimeStatusCache flag, select the full initial sync, which also stores fresh credentials
 * in AdoptInfoCache for AdoptFailEventListener to retry with; otherwise a lighter sync goes out.
 * Record initialization runs on a fixed thread pool when one is configured, through
 * ApRecordInitTask or SameVersionRecordTask, and on the event thread otherwise.
 */
package com.elranex.eap.monitor.monitor.handler;

import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.util.crypto.ByteDecoder;
import com.elranex.eap.net.context.ApContextHolder;
import com.elranex.eap.device.Event;
import com.elranex.eap.device.EventType;
import com.elranex.eap.device.handler.AbstractEventHandler;
import com.elranex.eap.domain.cloud.ModelFw;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.AdoptInfo;
import com.elranex.eap.domain.eapstats.DeviceInfo;
import com.elranex.eap.domain.globalsetting.ControllerSetting;
import com.elranex.eap.domain.globalsetting.UserAccountSetting;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.domain.message.body.AdoptRespBody;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.domain.record.SettingVersion;
import com.elranex.eap.domain.system.ControllerInfo;
import com.elranex.eap.monitor.cloud.network.CloudHelper;
import com.elranex.eap.monitor.events.MonitorEvents;
import com.elranex.eap.monitor.globalsetting.service.SsidService;
import com.elranex.eap.monitor.monitor.cache.CacheTask;
import com.elranex.eap.monitor.monitor.realtime.AdoptInfoCache;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatus;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatusCache;
import com.elranex.eap.monitor.record.tracker.StatusTracker;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.user.service.impl.ControllerSettingServiceImpl;
import com.elranex.eap.util.ApAdoptUtil;
import com.elranex.eap.util.crypto.Rc4Streams;
import com.elranex.eap.util.spring.WebApplicationContextHolder;
import com.elranex.eap.util.common.StringUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class AdoptSuccessEventListener extends AbstractEventHandler {

    private com.elranex.eap.monitor.record.service.VersionManager versionService;
    private com.elranex.eap.monitor.monitor.service.ApService2 apService;
    private SsidService ssidSettingService;
    /**
     * Package-private so ApRecordInitTask and SameVersionRecordTask can call it from pool threads.
     */
    com.elranex.eap.monitor.record.service.RecordService recordService;
    private com.elranex.eap.monitor.globalsetting.service.EapConfigFactory messageObjectBuilder;
    private com.elranex.eap.monitor.globalsetting.service.GlobalSettingService globalSettingService;
    private com.elranex.eap.monitor.compatibility.service.UpgradeWarningManager upgradeWarningService;
    private ControllerSettingServiceImpl controllerSettingService;
    private com.elranex.eap.monitor.monitor.service.ModelFwService modelFwService;
    private com.elranex.eap.monitor.globalsetting.service.RegionService regionService;

    private Logger log = LoggerFactory.getLogger(this.getClass());


    /**
     * Static and volatile, while initLock and initExecutor belong to each instance; it is read
     * without the lock first and rechecked under initLock.
     */
    private static volatile boolean initialized = false;
    private Object initLock = new Object();
    private ExecutorService initExecutor; // 处理 init AP 的线程池

    @Override
    public void handleEvent(Event event) {
        String mac = event.getDeviceId();
        ApAdoptUtil.recordAdoptSuccess(mac);

        WebApplicationContext applicationContext = WebApplicationContextHolder.getWebApplicationContext();

        if(!initialized) {
            synchronized (initLock) {
                if(!initialized) {
                    // The null check keeps a retry after a missing context from creating a second
                    // pool; a thread count of 0 or less leaves initExecutor null, so record
                    // initialization runs inline.
                    if (initExecutor == null && getInitThreadNum() > 0) {
                        initExecutor = Executors.newFixedThreadPool(getInitThreadNum());
                    }

                    if (null != applicationContext) {
                        apService = (com.elranex.eap.monitor.monitor.service.ApService2) applicationContext.getBean("apService");
                        versionService = (com.elranex.eap.monitor.record.service.VersionManager) applicationContext.getBean("versionService");
                        ssidSettingService = applicationContext.getBean(SsidService.class);
                        recordService = (com.elranex.eap.monitor.record.service.RecordService) applicationContext.getBean("recordService");
                        messageObjectBuilder = (com.elranex.eap.monitor.globalsetting.service.EapConfigFactory) applicationContext.getBean("messageObjectBuilder");
                        globalSettingService = applicationContext.getBean(com.elranex.eap.monitor.globalsetting.service.GlobalSettingService.class);
                        upgradeWarningService = (com.elranex.eap.monitor.compatibility.service.UpgradeWarningManager) applicationContext.getBean("upgradeWarningService");
                        controllerSettingService = (ControllerSettingServiceImpl) applicationContext.getBean("controllerSettingService");
                        modelFwService = (com.elranex.eap.monitor.monitor.service.ModelFwService) applicationContext.getBean("modelFwService");
                        regionService = (com.elranex.eap.monitor.globalsetting.service.RegionService) applicationContext.getBean("regionService");
                        initialized = true;
                    } else {
                        log.info("web application context is null");
                    }
                    // The flag is set only when the context is available, so later events retry
                    // the bean lookup.
                }
            }
        }

        // The event's incoming message must carry an AdoptRespBody; its config version is the one
        // the AP reports on adoption.
        AdoptRespBody body = (AdoptRespBody)((EapMessage)event.getIn().getMessageContent()).getBody();
        Integer newVersion = body.getConfigVersion();
        log.debug("adopt successful for mac: {}, base version: {}", mac, newVersion);

        SettingVersion version = versionService.getSettingVersion(mac);

        // Computed before initVersion runs, so it compares against the version stored before this
        // adoption. Example: stored current 7 and reported 7 gives true; reported 8, or no stored
        // version, gives false.
        boolean sameVersion = isSameVersion(version, newVersion);
        versionService.initVersion(version, mac, newVersion);
        boolean isUnAdopted = false;
        Ap nonInit = null;

        // Both adoption listeners synchronize on LockRegistry.getLock(mac), so this rebuild does
        // not interleave with failure teardown for the same MAC.
        Object siteLock = LockRegistry.getLock(mac);
        synchronized (siteLock) {
            Ap ap = apService.getApDetail(mac);
            // A missing AP record is treated as forgotten: a forget event is broadcast and no sync
            // or record work follows.
            if(ap == null ) {
                log.debug("AP {} is forgot, clear state for it.", mac);
                MonitorEvents.broadcastEvent(EventType.EVENT_FORGET, null,null,mac);
                return;
            } else if (!ap.isAdopted()){
                // Remembered so the upgrade warning can be refreshed after the sync, outside the
                // lock.
                isUnAdopted = true;
            }
            log.debug("init record status for mac: {}", mac);

            // Tracked status and cached data for the AP are reset and it is marked as configuring
            // before the new record is generated.
            StatusTracker.clearFlag(mac);
            StatusTracker.resetTargets(mac);
            CacheTask.cacheStore.deleteAp(mac);
            RealtimeStatusCache.putStatus(mac, RealtimeStatus.adoptConfiguring);

            // nonInit is the record rebuilt for this adoption; it is modified below, saved, and
            // later handed to record initialization.
            nonInit = apService.generateConfigAp(mac);

            if(body.getDevCap() != null){
                nonInit.setDevCap(body.getDevCap());
            }

            //a non-zero managed mark forces a full configuration resync
            if(nonInit != null &&  nonInit.getManagedMark() != 0){
                sameVersion = false;
            }
            nonInit.setManagedMark(0);//clear the managed mark on adopt success

            //check if the eap controller id is same with ap's controller id in ap
            ControllerInfo controllerInfo = controllerSettingService.getSetting();
            if (controllerInfo != null){
                if (body.getControllerSetting() != null && !StringUtil.isEmpty(body.getControllerSetting().getControllerId())
                        &&!body.getControllerSetting().getControllerId().equals(controllerInfo.getControllerId())){
                    // The AP reports a non-empty controller id that differs from this
                    // controller's, which forces a full resync.
                    sameVersion = false;
                }
                // The rebuilt record is stamped with this controller's id whenever controller info
                // exists, whatever the comparison found.
                ControllerSetting controllerSetting = new ControllerSetting();
                controllerSetting.setControllerId(controllerInfo.getControllerId());
                nonInit.setControllerSetting(controllerSetting);
            }

            //save model info
            try {
                // Model info is built from the rebuilt AP and saved on its own; any exception in
                // this block is logged and the AP is still saved below.
                ModelFw modelInfo = new ModelFw();
                modelInfo.setModelModelVersion(nonInit.getModelModelVersion());
                modelInfo.setCategory(ModelFw.DeviceCategory.EAP.getCategory());
                modelInfo.setLocale("en_US");

                DeviceInfo deviceInfo = body.getDeviceInfo();
                if(null != deviceInfo){
                    String charSet = "UTF-8";

                    // Hardware and OEM ids are stored only when ApContextHolder holds a key for
                    // this MAC and the field is not blank; each is decoded by ByteDecoder, passed
                    // through Rc4Streams.rc4Crypt with that key, read as UTF-8 and re-encoded with
                    // CloudHelper.encodeSecret.
                    byte[] cryptionKey = ApContextHolder.getKey(mac);
                    if(null != cryptionKey){
                        if(!StringUtils.isBlank(deviceInfo.getEncryptedHwId())){
                            byte[] encryptedHWIDBytes = ByteDecoder.decode(deviceInfo.getEncryptedHwId());
                            byte[] hwId = Rc4Streams.rc4Crypt(encryptedHWIDBytes, cryptionKey);
                            modelInfo.setEncryptedHwId(CloudHelper.encodeSecret(new String(hwId, charSet)));
                        }

                        if(!StringUtils.isBlank(deviceInfo.getEncryptedOemId())){
                            byte[] encryptedOEMIDBytes = ByteDecoder.decode(deviceInfo.getEncryptedOemId());
                            byte[] oemId = Rc4Streams.rc4Crypt(encryptedOEMIDBytes, cryptionKey);
                            modelInfo.setEncryptedOemId(CloudHelper.encodeSecret(new String(oemId, charSet)));
                        }
                    }
                }

                modelFwService.refreshModelInfo(modelInfo);
            } catch (Exception e) {
                log.warn("Failed to save model information of EAP.");
                log.warn(e.toString(), e);
            }

            //save ap
            apService.refreshAp(nonInit);
            // The stored record is read back; if it is still not adopted or has status 2, nonInit
            // is written a second time.
            Ap apDetail = apService.getApDetail(mac);
            if(!apDetail.isAdopted() || apDetail.getStatus() == 2){
                apService.refreshAp(nonInit);
            }




        }//synchronized


        // Runs outside the lock. The full initial sync needs both a version difference and the
        // RealtimeStatusCache flag for the MAC; without the flag even a changed version takes the
        // lighter path. Both paths broadcast EVENT_INITIAL_SETTING_SYNC.
        if( !sameVersion && RealtimeStatusCache.isFlagSet(mac)) {
            sendInitialSettingSync(mac,newVersion);
            apService.refreshApCredential(mac);
            // With no pool, record initialization runs on the calling thread before handleEvent
            // returns.
            if (null == initExecutor) {
                recordService.initApRecord(nonInit);
            } else {
                initExecutor.execute(new ApRecordInitTask(this, nonInit));
            }
        } else {
            sendSettingSync(mac);

            if(null == initExecutor) {
                recordService.initRecordForSameVersion(nonInit);
            } else {
                initExecutor.execute(new SameVersionRecordTask(this, nonInit));
            }
        }
        // Only an AP that was not adopted before this event triggers the upgrade-warning refresh,
        // using the rebuilt record's need-upgrade value.
        if(isUnAdopted){
            upgradeWarningService.refreshUpgradeWarningIfNecessary(false, nonInit.getNeedUpgrade());
        }
    }

    /**
     * Reads init.ap.record.thread.num from netty.properties on every call; the value must parse as
     * an integer, otherwise Integer.valueOf throws NumberFormatException.
     */
    private int getInitThreadNum() {
        String threadNum = ConfigurationLoader.load("netty.properties").getProperty("init.ap.record.thread.num");
        return Integer.valueOf(threadNum);
    }

    /**
     * Builds the full configuration from time zone, the AP's reported version, sequence id 65534,
     * user account, portal HTTP port and controller id, then broadcasts it.
     */
    private void sendInitialSettingSync(String mac, Integer newVersion) {
        EapConfigBody allConfig = new EapConfigBody();

        // Copies the AP's site onto the current thread before the setting lookups below.
        SiteHolder.cloneApSiteToThreadSite(mac);

        allConfig.setTimeSetting(messageObjectBuilder.createTimeZoneConfig());
        allConfig.setConfigVersion(newVersion);
        allConfig.setSequenceId(65534);
        UserAccountSetting oldUserAccount = globalSettingService.getUserAccountSetting();
        // The account setting gets fixed old credentials before the user-account config is built
        // from it.
        oldUserAccount.setOldName("admin");
        oldUserAccount.setOldPassword("admin");
        allConfig.setUserAccount(messageObjectBuilder.createUserAccountConfig(oldUserAccount));
        allConfig.setPortalHttpPort(Integer.valueOf(ConfigurationLoader.load("jetty.properties").getProperty("http.connector.port")));
        //set controller's id in ap setting
        ControllerInfo controllerInfo = controllerSettingService.getSetting();
        if (controllerInfo != null){
            ControllerSetting controllerSetting = new ControllerSetting();
            controllerSetting.setControllerId(controllerInfo.getControllerId());
            allConfig.setControllerSetting(controllerSetting);
        }

        // The account's user name and password become the AP's adopt credentials, stored as both
        // primary and backup in AdoptInfoCache; AdoptFailEventListener reads the primary entry to
        // retry adoption.
        AdoptInfo adoptInfo = new AdoptInfo(oldUserAccount.getUserName(),oldUserAccount.getPassword());

        AdoptInfoCache.putAdoptInfo(mac,adoptInfo);
        AdoptInfoCache.putBackupAdoptInfo(mac,adoptInfo);
        MonitorEvents.broadcastEvent(EventType.EVENT_INITIAL_SETTING_SYNC, EapConfigBody.class, allConfig, mac);
    }

    /**
     * Lighter sync: no config version, time zone and portal port only when the RealtimeStatusCache
     * flag is set, and the controller id when controller info exists.
     */
    private void sendSettingSync(String mac) {
        EapConfigBody setting = new EapConfigBody();

        setting.setConfigVersion(null);

        if(RealtimeStatusCache.isFlagSet(mac)) {
            setting.setTimeSetting(messageObjectBuilder.createTimeZoneConfig());
            setting.setPortalHttpPort(Integer.valueOf(ConfigurationLoader.load("jetty.properties").getProperty("http.connector.port")));
        }

        //set controller's id in ap setting
        ControllerInfo controllerInfo = controllerSettingService.getSetting();
        if (controllerInfo != null){
            ControllerSetting controllerSetting = new ControllerSetting();
            controllerSetting.setControllerId(controllerInfo.getControllerId());
            setting.setControllerSetting(controllerSetting);
        }
        MonitorEvents.broadcastEvent(EventType.EVENT_INITIAL_SETTING_SYNC, EapConfigBody.class, setting, mac);
    }

    /**
     * True only when a stored version exists and its current value equals newVersion.
     */
    private boolean isSameVersion(SettingVersion version, Integer newVersion) {
        if(null == version || version.getCurrent() != newVersion.intValue()) {
            return false;
        }
        return true;
    }

    /**
     * This handler builds no message of its own; it sends through MonitorEvents.broadcastEvent
     * instead.
     */
    @Override
    protected Message createMessage() {
        return null;
    }

}
