/*
 * Moves every stored global setting into the system's default site by stamping that site's name on
 * each record and saving it back. init must run before execute, because it fills the repository
 * fields from the web application context by bean name, and they stay null until then. execute
 * finds the default site and stores its name in SiteHolder as the thread's site. It then handles
 * each setting type in turn: single records are loaded by a fixed key, and collections are loaded
 * whole and saved in one batch. SSIDs are also tied to a default WLAN group for their radio, which
 * is created if missing, and a band steering record with fixed defaults is written last.
 */
package com.elranex.eap.monitor.compatibility.defaults;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.BandSteering;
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
import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.compatibility.UpgradeTask;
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
import com.elranex.eap.monitor.globalsetting.repo.WlanGroupRepository;
import com.elranex.eap.monitor.globalsetting.repo.impl.BandSteeringRepository;
import com.elranex.eap.monitor.task.repo.ScheduleRepository;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.site.SiteUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

public class SiteDataMigration extends UpgradeTask {
    @Override
    protected void init() {
        // Each repository is fetched by bean name and cast to its type, so each name must match
        // the bean registered for that type; the region and schedule beans are looked up as
        // "regionRepo" and "scheduleRepo", without the Repository suffix.
        WebApplicationContext ctx = WebApplicationContextHolder.getWebApplicationContext();
        siteRepository =
            (SiteRepository) ctx.getBean("siteRepository");
        globalEnableRepository =
            (GlobalEnableRepository) ctx.getBean("globalEnableRepository");
        logSettingRepository =
            (LogSettingRepository) ctx.getBean("logSettingRepository");
        portalSettingRepository =
            (PortalSettingRepository) ctx.getBean("portalSettingRepository");
        profileRepository =
            (ProfileRepository) ctx.getBean("profileRepository");
        profileTimeRepository =
            (ProfileTimeRepository) ctx.getBean("profileTimeRepository");
        stationMacListRepository =
            (StationMacListRepository) ctx.getBean("stationMacListRepository");
        macAddressRepository =
            (MacAddressRepository) ctx.getBean("macAddressRepository");
        qosSettingRepository =
            (QosSettingRepository) ctx.getBean("qosSettingRepository");
        regionRepository =
            (RegionRepository) ctx.getBean("regionRepo");
        scheduleRepository =
            (ScheduleRepository) ctx.getBean("scheduleRepo");
        ssidRepository =
            (SsidRepository) ctx.getBean("ssidRepository");
        freeAuthenticationRepository =
            (FreeAuthenticationRepository) ctx.getBean("freeAuthenticationRepository");
        wlanGroupRepository =
            (WlanGroupRepository) ctx.getBean("wlanGroupRepository");
        wirelessSettingRepository =
            (WirelessSettingRepository) ctx.getBean("wirelessSettingRepository");
        userAccountSettingRepository =
            (UserAccountSettingRepository) ctx.getBean("userAccountSettingRepository");
        bandSteeringRepository =
            (BandSteeringRepository) ctx.getBean("bandSteeringRepository");
    }

    public SiteDataMigration(CompatContext context) {
        super(context);
    }

    @Override
    public void execute() {
        // The default site is found by its systemDefault flag and must exist before this task
        // runs, since every later step uses its name.
        Site defaultSite = siteRepository.findBySystemDefault(true);
        logger.debug("default site : " + defaultSite);

        String defaultSiteName = defaultSite.getSiteName();
        // getOrCreateDefaultWlanGroup, saveWlanGroup and initBandSteering read the site through
        // SiteHolder.getThreadSite() instead of taking a parameter, so this must be set before the
        // SSID and band steering steps.
        SiteHolder.setThreadSite(defaultSiteName);

        logger.debug("global enable compatible...");
        // Single records like this one are loaded by a fixed key ("globalEnable", "log", "portal",
        // "qos", "wireless", "userAccount"); when the key has no record, the step is skipped, so
        // this task never creates these settings.
        GlobalEnable globalEnable = globalEnableRepository.findOne("globalEnable");
        if (globalEnable != null) {
            globalEnable.setSite(defaultSiteName);
            globalEnableRepository.save(globalEnable);
        }

        logger.debug("log setting compatible...");
        LogSetting logSetting = logSettingRepository.findOne("log");
        if (logSetting != null) {
            logSetting.setSite(defaultSiteName);
            logSettingRepository.save(logSetting);
        }

        logger.debug("portal setting compatible...");
        PortalSetting portalSetting = portalSettingRepository.findOne("portal");
        if (portalSetting != null) {
            portalSetting.setSite(defaultSiteName);
            portalSettingRepository.save(portalSetting);
        }

        logger.debug("profile compatible...");
        // Collection steps turn findAll's result into a List and skip a null or empty list, so
        // save is not called with nothing; otherwise they stamp every element and save the whole
        // list in one call. The profile time, MAC filter, region, free authentication and schedule
        // steps below follow the same pattern.
        List<Profile> profiles = CollectionUtil.toList(profileRepository.findAll());
        if (!CollectionUtils.isEmpty(profiles)) {
            for (Profile profile : profiles) {
                profile.setSite(defaultSiteName);
            }
            profileRepository.save(profiles);
        }

        logger.debug("profile time compatible...");
        List<ProfileTime> profileTimes = CollectionUtil.toList(profileTimeRepository.findAll());
        if (!CollectionUtils.isEmpty(profileTimes)) {
            for (ProfileTime profileTime : profileTimes) {
                profileTime.setSite(defaultSiteName);
            }
            profileTimeRepository.save(profileTimes);
        }

        logger.debug("mac filter rule compatible...");
        List<StationMacList> macLists = CollectionUtil.toList(stationMacListRepository.findAll());
        if (!CollectionUtils.isEmpty(macLists)) {
            for (StationMacList macList : macLists) {
                macList.setSite(defaultSiteName);
            }
            stationMacListRepository.save(macLists);
        }

        logger.debug("mac filter address compatible...");
        List<MacAddress> macAddresses = CollectionUtil.toList(macAddressRepository.findAll());
        if (!CollectionUtils.isEmpty(macAddresses)) {
            for (MacAddress macAddress : macAddresses) {
                macAddress.setSite(defaultSiteName);
            }
            macAddressRepository.save(macAddresses);
        }

        logger.debug("qos setting compatible...");
        QosSetting qosSetting = qosSettingRepository.findOne("qos");
        if (qosSetting != null) {
            qosSetting.setSite(defaultSiteName);
            qosSettingRepository.save(qosSetting);
        }

        logger.debug("region compatible");
        List<Region> regions = CollectionUtil.toList(regionRepository.findAll());
        if (!CollectionUtils.isEmpty(regions)) {
            for (Region region : regions) {
                region.setSite(defaultSiteName);
            }
            regionRepository.save(regions);
        }

        logger.debug("free authentication compatible...");
        List<FreeAuthenticationPolicy> policies =
            CollectionUtil.toList(freeAuthenticationRepository.findAll());
        if (!CollectionUtils.isEmpty(policies)) {
            for (FreeAuthenticationPolicy policy : policies) {
                policy.setSite(defaultSiteName);
            }
            freeAuthenticationRepository.save(policies);
        }

        logger.debug("reboot schedule compatible...");
        List<Schedule> schedules = CollectionUtil.toList(scheduleRepository.findAll());
        if (!CollectionUtils.isEmpty(schedules)) {
            for (Schedule schedule : schedules) {
                schedule.setSite(defaultSiteName);
            }
            scheduleRepository.save(schedules);
        }

        logger.debug("ssid compatible...");
        List<Ssid> ssids = CollectionUtil.toList(ssidRepository.findAll());
        if (!CollectionUtils.isEmpty(ssids)) {
            // Default groups are looked up or created only when at least one SSID exists, so an
            // install with no SSIDs gets no groups from this task; radio 0 and radio 1 each get
            // their own group.
            WlanGroup defaultGroup24 = getOrCreateDefaultWlanGroup(0);
            WlanGroup defaultGroup5 = getOrCreateDefaultWlanGroup(1);

            for (Ssid ssid : ssids) {
                ssid.setSite(defaultSiteName);

                // Only radio 0 maps to the first group; every other radioId, for example 1 or 2,
                // takes the wlanId of the radio-1 group.
                if (ssid.getRadioId() == 0) {
                    ssid.setWlanId(defaultGroup24.getWlanId());
                } else {
                    ssid.setWlanId(defaultGroup5.getWlanId());
                }
            }
            ssidRepository.save(ssids);
        }

        logger.debug("wireless compatible...");
        Wireless wireless = wirelessSettingRepository.findOne("wireless");
        if (wireless != null) {
            wireless.setSite(defaultSiteName);
            wirelessSettingRepository.save(wireless);
        }

        logger.debug("user account compatible...");
        UserAccountSetting accountSetting = userAccountSettingRepository.findOne("userAccount");
        if (accountSetting != null) {
            accountSetting.setSite(defaultSiteName);
            userAccountSettingRepository.save(accountSetting);
        }

        logger.debug("band steering compatible...");
        // Band steering runs last and reads the thread site set at the start, so its record also
        // lands in the default site.
        initBandSteering();
    }

    /**
     * Looks up the current site's default group for the radio. If none exists, it builds one named
     * "Default" and passes it to saveWlanGroup, which stamps the wlanId on this same object before
     * it is returned; if the site already has a group of that name, that group is returned.
     */
    private WlanGroup getOrCreateDefaultWlanGroup(Integer radioId) {
        // Only a group flagged as default for this site and radio is found here; a non-default
        // group with the same name is not, and is dealt with after the save attempt below.
        WlanGroup group = wlanGroupRepository.findBySiteAndRadioIdAndIsDefault(
            SiteHolder.getThreadSite(), radioId, true);
        if (group == null) {
            logger.info("Failed to get default wlan group for site {}, going to create one", SiteHolder.getThreadSite());
            // The new group has no wlanId, which is what makes saveWlanGroup's same-name check
            // reject it when a stored group already uses that name.
            group = new WlanGroup();
            group.setIsDefault(true);
            group.setSite(SiteHolder.getThreadSite());
            // This value is not what gets stored: saveWlanGroup overwrites maxSsids with 8 before
            // saving.
            group.setMaxSsids(CommonResponses.MAX_SSIDS);
            group.setName("Default");
            group.setRadioId(radioId);
            // A group named "Default" that is not the default one makes the save fail; that
            // stored group is then used, so the SSIDs get a wlanId that exists.
            if (!saveWlanGroup(group).isSuccess()) {
                group = wlanGroupRepository.findBySiteAndRadioIdAndName(SiteHolder.getThreadSite(),
                    radioId, "Default");
            }
        }

        return group;
    }

    /**
     * Rejects a name already used by another group on the same site and radio. Otherwise it stamps
     * the thread site, fixes maxSsids at 8, gives the group a fresh wlanId and saves it. A null
     * group returns CommonResponses.NULL_PARAMETER without touching storage.
     */
    private OperationResult saveWlanGroup(WlanGroup group) {
        if (null == group) {
            return CommonResponses.NULL_PARAMETER;
        }

        WlanGroup groupInDb = wlanGroupRepository.findBySiteAndRadioIdAndName(SiteHolder.getThreadSite(),
            group.getRadioId(), group.getName());

        // Same-name groups are told apart by wlanId: a group carrying the stored group's wlanId
        // counts as that group and may be saved again, while a new group with a null wlanId never
        // matches and gets a failed result.
        if (groupInDb != null && !groupInDb.getWlanId().equals(group.getWlanId())) {
            return new OperationResult(false,
                String.format("Wlan group %s is already exist.", group.getName()));
        }

        // Site and maximum are overwritten whatever the caller set, so the thread site decides
        // where the group is stored.
        group.setSite(SiteHolder.getThreadSite());
        group.setMaxSsids(8);

        // set wlanId
        String wlanId;
        // Candidates from SiteUtil.generateSiteName are redrawn while any stored group already
        // holds one. A group saved again through this method also gets a new wlanId, replacing the
        // one it had.
        do {
            wlanId = SiteUtil.generateSiteName();
        } while (wlanIdExists(wlanId));
        group.setWlanId(wlanId);

        wlanGroupRepository.save(group);
        return new OperationResult(true, "Save wlan group successfully.");
    }

    /**
     * A null candidate counts as free, which ends the generation loop; otherwise the id is taken
     * if findByWlanId, which is given no site, returns any group.
     */
    private boolean wlanIdExists(String wlanId) {
        if (wlanId == null) {
            return false;
        }

        WlanGroup group = wlanGroupRepository.findByWlanId(wlanId);
        return group != null;
    }

    /**
     * A new record is built instead of loading the stored one, so no earlier band steering values
     * are read or carried into what is saved.
     */
    private void initBandSteering() {
        BandSteering configInDb = new BandSteering();
        configInDb.setSite(SiteHolder.getThreadSite());
        configInDb.setKey("bandSteering");
        configInDb.setDifferenceThreshold(4);
        configInDb.setConnectionThreshold(20);
        configInDb.setMaxFailures(10);
        configInDb.setEnable(false);

        bandSteeringRepository.save(configInDb);
    }

    /**
     * Set only by init; each stays null if init has not run.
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
    private WlanGroupRepository wlanGroupRepository;
    private FreeAuthenticationRepository freeAuthenticationRepository;
    private WirelessSettingRepository wirelessSettingRepository;
    private UserAccountSettingRepository userAccountSettingRepository;
    private BandSteeringRepository bandSteeringRepository;
    /**
     * getClass() gives the runtime class, so the logger is named after the concrete task.
     */
    private Logger logger = LoggerFactory.getLogger(getClass());
}
