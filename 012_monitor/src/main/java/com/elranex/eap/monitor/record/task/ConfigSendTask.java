/*
 * Builds one device's configuration message on a worker thread and broadcasts it as a setting
 * event. Under the lock for the mac, the task checks that the device's realtime status is
 * initialised and the device is connected. It then loads the pending setting record, and when that
 * record has content it marks the device configuring, moves the record to SENDING and reads the
 * current setting version. Outside the lock the body is built from the record's JSON, or starts
 * empty. It gets a time-zone setting, a version, a sequence id and any tracked pending data, and
 * 5G fields are stripped for devices without 5G support.
 */
package com.elranex.eap.monitor.record.task;

import com.elranex.eap.device.DeviceContext;
import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.AdoptInfo;
import com.elranex.eap.domain.eapstats.DeviceMisc;
import com.elranex.eap.domain.globalsetting.UserAccountSetting;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.domain.record.SettingRecord;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.cache.VersionStore;
import com.elranex.eap.monitor.config.ConfigVersions;
import com.elranex.eap.monitor.events.MonitorEvents;
import com.elranex.eap.monitor.globalsetting.service.EapConfigFactory;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingService;
import com.elranex.eap.monitor.globalsetting.service.RegionService;
import com.elranex.eap.monitor.monitor.realtime.AdoptInfoCache;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatus;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatusCache;
import com.elranex.eap.monitor.monitor.service.ApService2;
import com.elranex.eap.monitor.record.tracker.StatusTracker;
import com.elranex.eap.monitor.record.service.RecordService;
import com.elranex.eap.monitor.record.service.VersionManager;
import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.spring.WebApplicationContextHolder;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class ConfigSendTask implements Runnable {
    private String mac;
    private String deviceModel;
    /**
     * Set from the AP detail inside run and read later by the 5G check and by fillEapConfigBody,
     * so it holds the value fetched by this task's run.
     */
    private DeviceMisc deviceMisc;
    private RecordService recordService; 
    private ApService2 apService;
    private EapConfigFactory messageBuilder;
    private VersionManager versionService;
    private GlobalSettingService globalSettingService;
    private RegionService regionService;
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Services are resolved when the task is created, not when it runs; if no web context exists,
     * every service field stays null and only a log line is written.
     */
    public ConfigSendTask(String mac, String deviceModel) {
        this.mac = mac;
        this.deviceModel = deviceModel;
        this.initServices();
    }

    private final void initServices() {
        WebApplicationContext ctx = WebApplicationContextHolder.getWebApplicationContext();
        if (null != ctx) {
            this.apService = (ApService2) ctx.getBean("apService");
            this.recordService = (RecordService) ctx.getBean("recordService");
            this.versionService = (VersionManager) ctx.getBean("versionService");
            // Every bean here is looked up by name except GlobalSettingService, which is looked up
            // by type.
            this.globalSettingService = ctx.getBean(GlobalSettingService.class);
            this.messageBuilder = (EapConfigFactory) ctx.getBean("messageObjectBuilder");
            this.regionService = (RegionService) ctx.getBean("regionService");
        } else {
            logger.info("web application context is null");
        }
    }

    @Override
    public void run() {
        // Both branches inside the lock overwrite this before use: the current version when the
        // record has content, or null when only tracked data is pending.
        Integer configVersion = 0;
        EapConfigBody body = null;
        // TimeSettingConfigTask takes the lock from LockRegistry for the same mac, so status
        // changes for one device are serialised between the two tasks.
        Object lock = LockRegistry.getLock(mac);

        SiteHolder.cloneApSiteToThreadSite(mac);

        SettingRecord record = null;
        synchronized (lock){
            logger.debug(" {} {} {}", mac, RealtimeStatusCache.isInit(mac), StatusTracker.hasTargets(mac));
            
            // Returns with nothing sent unless the realtime status is initialised and the device
            // is connected.
            if(RealtimeStatusCache.isInit(mac) && DeviceContext.getDevice(mac) != null) {
                record = recordService.getRecord(mac, SettingRecord.SettingStatus.PENDING);

                // 没有配置记录就退出
                if((record == null || StringUtil.isEmpty(record.getContent())) 
                    && !StatusTracker.hasTargets(mac)){
                    return;
                }
    
                Ap ap = apService.getApDetail(mac);
                if (ap == null) {
                    logger.error("AP is deleted while sending configuration for it.");
                    return;
                } else {
                    deviceMisc = ap.getDeviceMisc();
                    logger.debug("*********DevMisc Info:***********{}",deviceMisc);                    
                }

                // 更新状态
                if(record != null && !StringUtil.isEmpty(record.getContent())) {
                    RealtimeStatusCache.putStatus(mac, RealtimeStatus.configuring);
                    apService.setApRealtimeStatus(mac, RealtimeStatus.configuring);
                    recordService.setStatus(record.getId(), SettingRecord.SettingStatus.SENDING);
    
                    configVersion = versionService.getSettingVersion(mac).getCurrent();
                } else {
                    configVersion = null;
                }

                logger.debug("send configuration for mac : " + mac + ", config version : " + configVersion);
            }else{
                return;
            }
        }

        body = new EapConfigBody();// 新建一个body
        if(record != null && !StringUtil.isEmpty(record.getContent())) {
            // The record's JSON replaces the empty body, so any field absent from the JSON keeps
            // its default.
            body = JsonUtils.fromJson(record.getContent(), EapConfigBody.class);
        }
        // 时区配置
        body.setTimeSetting(messageBuilder.createTimeZoneConfig());

        // 设置配置版本, 和消息中的序列号
        body.setConfigVersion(configVersion);
        // A sequence id already in the record JSON is kept; otherwise it comes from the record id,
        // or is 0x10006 when there is no record (tracked data only).
        if (body.getSequenceId() == null) {
            if (record != null) {
                body.setSequenceId(CommonResponses.sequenceIdFor(record.getId()));
            } else {
                body.setSequenceId(0x10006);
            }
        }

        if (body.getUserAccount() != null) {
            // The backup adopt info is built from the global user account setting, not from the
            // account values inside the body.
            UserAccountSetting setting = globalSettingService.getUserAccountSetting();
            AdoptInfoCache.putBackupAdoptInfo(mac, new AdoptInfo(setting.getUserName(), setting.getPassword()));
        }
        
        // 当包含新的mesh设置时，用模板设置mesh
        if(body.getMesh() != null && body.getMesh().getIsNewConfig() == 1) {
        	body.setMesh(messageBuilder.createMeshFromTemplate(body.getMesh(),mac));
        }

        // 计算配置的版本, 并记录
        Integer versionMd5 = ConfigVersions.computeVersion(body);
        VersionStore.setVersion(mac, versionMd5);

        //不兼容设备删除这些设置的可能的内容
        if(!CommonResponses.supports5g(deviceMisc, deviceModel)) {
            body.setLoadBalance5G(null);
            body.setQosConfig5G(null);
            body.setSsid5G(null);
            body.setWirelessAdv5G(null);
            body.setWirelessBasic5G(null);
            body.setLimits5G(null);
            body.setRssi5G(null);
            body.setBandSteering(null);
        }

        // 如果有待发送的数据, 填充到配置中
        if (StatusTracker.hasTargets(mac)) {
            logger.debug("needSendData: {}", mac);
            // Tracked data is filled into the body first, then the targets are reset, so the next
            // task does not send the same data again.
            messageBuilder.fillEapConfigBody(body, mac, deviceMisc);
            // 重置数据状态
            StatusTracker.resetTargets(mac);
        }

        MonitorEvents.broadcastEvent(EventType.EVENT_SETTING, EapConfigBody.class, body, mac);
    }
}
