/*
 * Stamps the global settings with the system-default site. execute finds that site, sets its name
 * on SiteHolder, then tags each setting in turn: single records looked up by fixed ids such as
 * globalEnable, log, portal, qos, wireless and userAccount, and whole tables such as profiles, MAC
 * filters, regions, free-authentication policies, reboot schedules and SSIDs. SSIDs are also moved
 * into the default wlan group of their radio, and band steering is initialised last. init fills
 * the repository and service fields from the Spring web application context and must run before
 * execute.
 */
package com.elranex.eap.monitor.compatibility.upgrade.site;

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
import com.elranex.eap.monitor.compatibility.BaseMigration;
import com.elranex.eap.monitor.compatibility.RunMode;
import com.elranex.eap.monitor.globalsetting.repo.FreeAuthenticationRepository;
import com.elranex.eap.monitor.globalsetting.repo.GlobalEnableRepository;
import com.elranex.eap.monitor.globalsetting.repo.LogSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.MacAddressRepository;
import com.elranex.eap.monitor.globalsetting.repo.PortalSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.ProfileRepository;
import com.elranex.eap.monitor.globalsetting.repo.ProfileTimeRepository;
import com.elranex.eap.monitor.globalsetting.repo.QosSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.RegionRepository;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepository;
import com.elranex.eap.monitor.globalsetting.repo.StationMacListRepository;
import com.elranex.eap.monitor.globalsetting.repo.UserAccountSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.WirelessSettingRepository;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingService;
import com.elranex.eap.monitor.globalsetting.service.WlanGroupService;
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
 * 给site下面的数据打上site标签
 */
public class SiteDataCompatibility extends BaseMigration {

    /**
     * Reads the system-default site; each of the other repositories loads and saves one kind of
     * setting.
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

    /**
     * Supplies the per-radio default wlan groups used to place SSIDs.
     */
    private WlanGroupService wlanGroupService;

    private FreeAuthenticationRepository freeAuthenticationRepository;

    private WirelessSettingRepository wirelessSettingRepository;

    private UserAccountSettingRepository userAccountSettingRepository;

    /**
     * Used only for the band-steering initialisation at the end.
     */
    private GlobalSettingService globalSettingService;

    private Logger logger = LoggerFactory.getLogger(getClass());

    public SiteDataCompatibility(RunMode mode){
        super(mode);
    }

    @Override
    protected void init() {

        // Most beans are fetched by name, the region and schedule repositories under the names
        // regionRepo and scheduleRepo, while the two services are fetched by type.
        WebApplicationContext context = WebApplicationContextHolder.getWebApplicationContext();

        siteRepository = (SiteRepository) context.getBean("siteRepository");
        globalEnableRepository = (GlobalEnableRepository) context.getBean("globalEnableRepository");
        logSettingRepository = (LogSettingRepository) context.getBean("logSettingRepository");
        portalSettingRepository = (PortalSettingRepository) context.getBean("portalSettingRepository");
        profileRepository = (ProfileRepository) context.getBean("profileRepository");
        profileTimeRepository = (ProfileTimeRepository) context.getBean("profileTimeRepository");
        stationMacListRepository = (StationMacListRepository) context.getBean("stationMacListRepository");
        macAddressRepository = (MacAddressRepository) context.getBean("macAddressRepository");
        qosSettingRepository = (QosSettingRepository) context.getBean("qosSettingRepository");
        regionRepository = (RegionRepository) context.getBean("regionRepo");
        scheduleRepository = (ScheduleRepository) context.getBean("scheduleRepo");
        ssidRepository = (SsidRepository) context.getBean("ssidRepository");
        freeAuthenticationRepository = (FreeAuthenticationRepository) context.getBean("freeAuthenticationRepository");
        wlanGroupService = context.getBean(WlanGroupService.class);
        wirelessSettingRepository = (WirelessSettingRepository) context.getBean("wirelessSettingRepository");
        userAccountSettingRepository = (UserAccountSettingRepository) context.getBean("userAccountSettingRepository");
        globalSettingService = context.getBean(GlobalSettingService.class);
    }

    @Override
    public void execute() {

        // A system-default site must exist, since its name is read straight away and used for
        // every record below.
        Site defaultSite = siteRepository.findBySystemDefault(true);
        logger.debug("default site : " + defaultSite);
        String siteName = defaultSite.getSiteName();
        // The site is set on SiteHolder before any repository or service call, including the
        // wlan-group lookups and band steering further down.
        SiteHolder.setThreadSite(siteName);

        logger.debug("global enable compatible...");
        // Singleton settings are fetched by a fixed id; when nothing is stored under that id the
        // step is skipped and no record is created.
        GlobalEnable globalEnable = globalEnableRepository.findOne("globalEnable");
        if (globalEnable != null){
            globalEnable.setSite(siteName);
            globalEnableRepository.save(globalEnable);
        }

        logger.debug("log setting compatible...");
        LogSetting logSetting = logSettingRepository.findOne("log");
        if (logSetting != null){
            logSetting.setSite(siteName);
            logSettingRepository.save(logSetting);
        }

        logger.debug("portal setting compatible...");
        PortalSetting portalSetting = portalSettingRepository.findOne("portal");
        if (portalSetting != null){
            portalSetting.setSite(siteName);
            portalSettingRepository.save(portalSetting);
        }

        logger.debug("profile compatible...");
        // List settings load the whole table, set the site on each entry in memory and save them
        // back in one batch; an empty table skips the save.
        List<Profile> profiles = CollectionUtil.toList(profileRepository.findAll());
        if (!CollectionUtils.isEmpty(profiles)){
            for (Profile profile : profiles){
                profile.setSite(siteName);
            }
            profileRepository.save(profiles);
        }

        logger.debug("profile time compatible...");
        List<ProfileTime> profileTimeList = CollectionUtil.toList(profileTimeRepository.findAll());
        if(!CollectionUtils.isEmpty(profileTimeList)){
            for (ProfileTime profileTime : profileTimeList){
                profileTime.setSite(siteName);
            }
            profileTimeRepository.save(profileTimeList);

        }

        logger.debug("mac filter rule compatible...");
        // MAC filter rule lists and the addresses in them are tagged as two separate tables, rules
        // first.
        List<StationMacList> stationMacLists = CollectionUtil.toList(stationMacListRepository.findAll());
        if(!CollectionUtils.isEmpty(stationMacLists)){
            for (StationMacList stationMacList : stationMacLists){
                stationMacList.setSite(siteName);
            }
            stationMacListRepository.save(stationMacLists);
        }

        logger.debug("mac filter address compatible...");
        List<MacAddress> macAddresses = CollectionUtil.toList(macAddressRepository.findAll());
        if(!CollectionUtils.isEmpty(macAddresses)){
            for (MacAddress macAddress : macAddresses){
                macAddress.setSite(siteName);
            }
            macAddressRepository.save(macAddresses);
        }

        logger.debug("qos setting compatible...");
        QosSetting qosSetting = qosSettingRepository.findOne("qos");
        if (qosSetting != null){
            qosSetting.setSite(siteName);
            qosSettingRepository.save(qosSetting);
        }

        logger.debug("region compatible");
        // Regions and free-authentication policies follow the same whole-table pattern.
        List<Region> regions = CollectionUtil.toList(regionRepository.findAll());
        if (!CollectionUtils.isEmpty(regions)){
            for (Region region : regions){
                region.setSite(siteName);
            }
            regionRepository.save(regions);
        }

        logger.debug("free authentication compatible...");
        List<FreeAuthenticationPolicy> policies = CollectionUtil.toList(freeAuthenticationRepository.findAll());
        if (!CollectionUtils.isEmpty(policies)){
            for (FreeAuthenticationPolicy policy : policies){
                policy.setSite(siteName);
            }
            freeAuthenticationRepository.save(policies);
        }

        logger.debug("reboot schedule compatible...");
        // No filter on schedule type is applied, so every stored schedule gets the site.
        List<Schedule> schedules = CollectionUtil.toList(scheduleRepository.findAll());
        if (!CollectionUtils.isEmpty(schedules)) {
            for (Schedule schedule : schedules) {
                schedule.setSite(siteName);
            }
            scheduleRepository.save(schedules);
        }

        logger.debug("ssid compatible...");
        List<Ssid> ssids = CollectionUtil.toList(ssidRepository.findAll());
        if (!CollectionUtils.isEmpty(ssids)){
            // The default groups for radios 0 and 1 are fetched once, and only when at least one
            // SSID exists; both must be found, since each SSID reads the wlan id of one of them.
            WlanGroup defaultG0 = wlanGroupService.getDefWlanByRadioId(0);
            WlanGroup defaultG1 = wlanGroupService.getDefWlanByRadioId(1);

            for (Ssid ssid : ssids){
                ssid.setSite(siteName);
                // Radio 0 maps to the radio 0 default group and any other radio id to the radio 1
                // group, so an SSID with radio id 1, or any id other than 0, gets defaultG1's wlan
                // id.
                if (ssid.getRadioId() == 0){
                    ssid.setWlanId(defaultG0.getWlanId());
                }else {
                    ssid.setWlanId(defaultG1.getWlanId());
                }

            }
            // The site tag and the new wlan id are written together in one batch save of all
            // SSIDs.
            ssidRepository.save(ssids);
        }

        logger.debug("wireless compatible...");
        // Wireless and user account settings are singletons again, under the ids wireless and
        // userAccount.
        Wireless wireless = wirelessSettingRepository.findOne("wireless");
        if(wireless != null){
            wireless.setSite(siteName);
            wirelessSettingRepository.save(wireless);
        }

        logger.debug("user account compatible...");
        UserAccountSetting userAccountSetting = userAccountSettingRepository.findOne("userAccount");
        if(userAccountSetting != null){
            userAccountSetting.setSite(siteName);
            userAccountSettingRepository.save(userAccountSetting);
        }

        logger.debug("band steering compatible...");
        // Band steering is initialised only after every setting above has been tagged with the
        // site.
        globalSettingService.initBandSteering();
    }
}
