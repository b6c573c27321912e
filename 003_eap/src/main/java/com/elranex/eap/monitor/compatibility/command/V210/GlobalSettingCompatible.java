/*
 * Moves the existing global settings onto the system default site. It finds the default site, sets
 * that site's name on the thread through SiteHolder, then loads each settings collection, sets
 * every document's site to that name and saves the documents back. Single settings are fetched by
 * fixed ids and skipped when absent. Multi-entry collections are read whole and saved as one
 * batch, and empty results are skipped. SSIDs also get the wlan id of the default group for their
 * radio, so the default wlan groups for radios 0 and 1 must already exist. init must run before
 * dbCompatible, because only init fills the repository and service fields.
 */
package com.elranex.eap.monitor.compatibility.command.V210;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.globalsetting.FreeAuthenticationPolicy;
import com.elranex.eap.domain.globalsetting.GlobalEnable;
import com.elranex.eap.domain.globalsetting.LogSetting;
import com.elranex.eap.domain.globalsetting.MacAddress;
import com.elranex.eap.domain.globalsetting.PortalSetting;
import com.elranex.eap.domain.globalsetting.Profile;
import com.elranex.eap.domain.globalsetting.ProfileTime;
import com.elranex.eap.domain.globalsetting.QosSetting;
import com.elranex.eap.domain.globalsetting.Region;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.globalsetting.StationMacList;
import com.elranex.eap.domain.globalsetting.UserAccountSetting;
import com.elranex.eap.domain.globalsetting.Wireless;
import com.elranex.eap.domain.globalsetting.WlanGroup;
import com.elranex.eap.domain.scheduler.Schedule;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.monitor.compatibility.AbstractDbCompatible;
import com.elranex.eap.monitor.compatibility.OperationType;
import com.elranex.eap.monitor.globalsetting.repo.FreeAuthenticationRepository;
import com.elranex.eap.monitor.globalsetting.repo.FreeAuthenticationRepositoryCustom;
import com.elranex.eap.monitor.globalsetting.repo.GlobalEnableRepository;
import com.elranex.eap.monitor.globalsetting.repo.LogSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.MacAddressRepository;
import com.elranex.eap.monitor.globalsetting.repo.PortalSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.ProfileRepository;
import com.elranex.eap.monitor.globalsetting.repo.ProfileRepositoryCustom;
import com.elranex.eap.monitor.globalsetting.repo.ProfileTimeRepository;
import com.elranex.eap.monitor.globalsetting.repo.QosSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.RegionRepository;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepository;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepositoryCustom;
import com.elranex.eap.monitor.globalsetting.repo.StationMacListRepository;
import com.elranex.eap.monitor.globalsetting.repo.StationMacListRepositoryCustom;
import com.elranex.eap.monitor.globalsetting.repo.UserAccountSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.WirelessSettingRepository;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingServiceI;
import com.elranex.eap.monitor.globalsetting.service.WlanGroupServiceI;
import com.elranex.eap.monitor.task.repo.ScheduleRepository;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

/**
 * 全局设置兼容性处理
 */
public class GlobalSettingCompatible extends AbstractDbCompatible {

    /**
     * The repository and service fields below are looked up by bean name in init rather than
     * injected, and they stay null until init has run.
     */
    private SiteRepository siteRepository;

    private GlobalEnableRepository globalEnableRepository;

    private LogSettingRepository logSettingRepository;

    private PortalSettingRepository portalSettingRepository;

    private ProfileRepository profileRepository;

    private ProfileTimeRepository profileTimeRepository;

    private StationMacListRepository stationMacListRepository;

    private MacAddressRepository macAddressRepository;

    private QosSettingRepository qosSettingRepository;

    private RegionRepository regionRepository;

    private ScheduleRepository scheduleRepository;

    private SsidRepository ssidRepository;

    private WlanGroupServiceI wlanGroupService;

    private FreeAuthenticationRepository freeAuthenticationRepository;

    private WirelessSettingRepository wirelessSettingRepository;

    private UserAccountSettingRepository userAccountSettingRepository;

    private GlobalSettingServiceI globalSettingService;

    private Logger logger = LoggerFactory.getLogger(getClass());

    public GlobalSettingCompatible(OperationType operationType) {
        super(operationType);
    }

    @Override
    protected void init() {
        // Each bean is fetched from the Spring context by name and cast to the field's type. A
        // name missing from the context makes getBean throw, and a bean of another type fails at
        // the cast.
        WebApplicationContext webApplicationContext = WebApplicationContextHolder.getWebApplicationContext();
        this.siteRepository = (SiteRepository) webApplicationContext.getBean("siteRepository");
        this.globalEnableRepository = (GlobalEnableRepository) webApplicationContext.getBean("globalEnableRepository");
        this.logSettingRepository = (LogSettingRepository) webApplicationContext.getBean("logSettingRepository");
        this.portalSettingRepository = (PortalSettingRepository) webApplicationContext.getBean("portalSettingRepository");
        this.profileRepository = (ProfileRepository) webApplicationContext.getBean("profileRepository");
        this.profileTimeRepository = (ProfileTimeRepository) webApplicationContext.getBean("profileTimeRepository");
        this.stationMacListRepository = (StationMacListRepository) webApplicationContext.getBean("stationMacListRepository");
        this.macAddressRepository = (MacAddressRepository) webApplicationContext.getBean("macAddressRepository");
        this.qosSettingRepository = (QosSettingRepository) webApplicationContext.getBean("qosSettingRepository");
        // The region and schedule beans are registered as regionRepo and scheduleRepo, unlike the
        // other beans here, whose names match their field names.
        this.regionRepository = (RegionRepository) webApplicationContext.getBean("regionRepo");
        this.scheduleRepository = (ScheduleRepository) webApplicationContext.getBean("scheduleRepo");
        this.ssidRepository = (SsidRepository) webApplicationContext.getBean("ssidRepository");
        this.freeAuthenticationRepository = (FreeAuthenticationRepository) webApplicationContext.getBean("freeAuthenticationRepository");
        this.wlanGroupService = (WlanGroupServiceI) webApplicationContext.getBean("wlanGroupService");
        this.wirelessSettingRepository = (WirelessSettingRepository) webApplicationContext.getBean("wirelessSettingRepository");
        this.userAccountSettingRepository = (UserAccountSettingRepository) webApplicationContext.getBean("userAccountSettingRepository");
        this.globalSettingService = (GlobalSettingServiceI) webApplicationContext.getBean("globalSettingService");
    }

    @Override
    public void dbCompatible() {
        // A site flagged as system default must already be stored: getSiteName is called straight
        // on this lookup result, before any settings are touched.
        Site defaultSite = siteRepository.findBySystemDefault(true);
        logger.debug("default site : " + defaultSite);
        String compatibleSite = defaultSite.getSiteName();
        // The site name is set for the thread before any other repository or service call in this
        // method, and every document below is stamped with this same string.
        SiteHolder.setThreadSite(compatibleSite);

        logger.debug("global enable compatible...");
        // The singleton settings are found by fixed ids: globalEnable, log, portal, qos, wireless
        // and userAccount. A missing document is left absent rather than created with a site.
        GlobalEnable ge = globalEnableRepository.findOne("globalEnable");
        if(ge != null){
            ge.setSite(compatibleSite);
            globalEnableRepository.save(ge);
        }

        logger.debug("log setting compatible...");
        LogSetting logSetting = logSettingRepository.findOne("log");
        if(logSetting != null){
            logSetting.setSite(compatibleSite);
            logSettingRepository.save(logSetting);
        }

        logger.debug("portal setting compatible...");
        PortalSetting portalSetting = portalSettingRepository.findOne("portal");
        if(portalSetting != null){
            portalSetting.setSite(compatibleSite);
            portalSettingRepository.save(portalSetting);
        }

        logger.debug("profile compatible...");
        // Profiles are read through the custom repository interface's findAll. The whole list goes
        // back in a single save after every entry has its site set. CollectionUtils.isEmpty treats
        // both null and an empty list as nothing to do.
        List<Profile> profiles = CollectionUtil.toList(((ProfileRepositoryCustom) profileRepository).findAll());
        if(!CollectionUtils.isEmpty(profiles)){
            for(Profile p : profiles){
                p.setSite(compatibleSite);
            }
            // The save is called on the repository itself, even though the read went through the
            // custom interface.
            profileRepository.save(profiles);
        }

        logger.debug("profile time compatible...");
        List<ProfileTime> profileTimes = CollectionUtil.toList(profileTimeRepository.findAll());
        if(!CollectionUtils.isEmpty(profileTimes)){
            for(ProfileTime pt : profileTimes){
                pt.setSite(compatibleSite);
            }
            profileTimeRepository.save(profileTimes);
        }

        logger.debug("mac filter rule compatible...");
        // The MAC filter rules and, further down, the free authentication policies and SSIDs are
        // also read through their custom interfaces. The pattern stays the same: read all, set the
        // site on each, save the batch.
        List<StationMacList> stationMacLists = CollectionUtil.toList(((StationMacListRepositoryCustom) stationMacListRepository).findAll());
        if(!CollectionUtils.isEmpty(stationMacLists)){
            for(StationMacList sml : stationMacLists){
                sml.setSite(compatibleSite);
            }
            stationMacListRepository.save(stationMacLists);
        }

        logger.debug("mac filter address compatible...");
        List<MacAddress> macAddresses = CollectionUtil.toList(macAddressRepository.findAll());
        if(!CollectionUtils.isEmpty(macAddresses)){
            for(MacAddress macAddress : macAddresses){
                macAddress.setSite(compatibleSite);
            }
            macAddressRepository.save(macAddresses);
        }

        logger.debug("qos setting compatible...");
        QosSetting qosSetting = qosSettingRepository.findOne("qos");
        if(qosSetting != null){
            qosSetting.setSite(compatibleSite);
            qosSettingRepository.save(qosSetting);
        }

        logger.debug("region compatible");
        // Every stored region is given the default site, not only the region in use, since findAll
        // is called with no filter.
        List<Region> regions = CollectionUtil.toList(regionRepository.findAll());
        if(!CollectionUtils.isEmpty(regions)){
            for(Region region : regions){
                region.setSite(compatibleSite);
            }
            regionRepository.save(regions);
        }

        logger.debug("free authentication compatible...");
        List<FreeAuthenticationPolicy> freeAuthenticationPolicies = CollectionUtil.toList(((FreeAuthenticationRepositoryCustom) freeAuthenticationRepository).findAll());
        if(!CollectionUtils.isEmpty(freeAuthenticationPolicies)){
            for(FreeAuthenticationPolicy freeAuthenticationPolicy : freeAuthenticationPolicies){
                freeAuthenticationPolicy.setSite(compatibleSite);
            }
            freeAuthenticationRepository.save(freeAuthenticationPolicies);
        }

        // All stored schedules are moved, whatever their kind, because the repository's findAll is
        // used unfiltered, even though the log message names reboot schedules.
        logger.debug("reboot schedule compatible...");
        List<Schedule> schedules = CollectionUtil.toList(scheduleRepository.findAll());
        if(!CollectionUtils.isEmpty(schedules)){
            for(Schedule schedule : schedules){
                schedule.setSite(compatibleSite);
            }
            scheduleRepository.save(schedules);
        }

        logger.debug("ssid compatible...");
        // SSIDs take two updates, the site and the wlan group id, so that each SSID ends up in a
        // group of the default site.
        List<Ssid> ssids = CollectionUtil.toList(((SsidRepositoryCustom) ssidRepository).findAll());
        if(!CollectionUtils.isEmpty(ssids)){
            // Both default groups are fetched only when at least one SSID exists, and both must be
            // present, because the loop reads getWlanId from them directly.
            WlanGroup defalut2gGroup = wlanGroupService.getDefWlanByRadioId(0);
            WlanGroup default5gGroup = wlanGroupService.getDefWlanByRadioId(1);
            for(Ssid ssid : ssids){
                ssid.setSite(compatibleSite);
                // Radio id 0 selects the radio 0 group, and any other value falls to the radio 1
                // group. For example, radioId 0 gets defalut2gGroup's wlan id, and radioId 1 (or
                // 2) gets default5gGroup's.
                if(ssid.getRadioId() == 0){
                    ssid.setWlanId(defalut2gGroup.getWlanId());
                }else{
                    ssid.setWlanId(default5gGroup.getWlanId());
                }
            }
            // The batch is saved only after both fields are set on every SSID, so no SSID is
            // written with the new site but its old wlan id.
            ssidRepository.save(ssids);
        }

        logger.debug("wireless compatible...");
        Wireless wireless = wirelessSettingRepository.findOne("wireless");
        if(wireless != null){
            wireless.setSite(compatibleSite);
            wirelessSettingRepository.save(wireless);
        }

        logger.debug("user account compatible...");
        UserAccountSetting userAccountSetting = userAccountSettingRepository.findOne("userAccount");
        if(userAccountSetting != null){
            userAccountSetting.setSite(compatibleSite);
            userAccountSettingRepository.save(userAccountSetting);
        }

        logger.debug("band steering compatible...");
        // Band steering is initialised last and unconditionally, so it runs even when every
        // collection above was empty, and after the thread site has been set.
        globalSettingService.initBandSteering();

    }
}
