/*
 * Turns the stored settings of the calling thread's site into the message objects an access point
 * receives: SSIDs, radio tuning, portal, QoS, time, logging, schedulers, MAC filters, mesh,
 * roaming and rate limits. Settings are read from Spring repositories, with the site taken from
 * SiteHolder. createGlobalConfigBody returns a per-site cached body when one exists; otherwise
 * buildGlobalConfigBody runs most builders under the instance lock and stores the result through
 * SiteHolder. The two SSID association parts are rebuilt for each requesting AP.
 * createEapConfigBody adds mesh and roaming parts, and fillEapConfigBody adds neighbor data when
 * StatusTracker holds targets for the AP.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.builder.SettingObjectCoverter;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.eap.bean.ClientRateLimitSetting;
import com.elranex.eap.domain.eapsetting.DaylightSaving;
import com.elranex.eap.domain.eapsetting.ClientRateConfig;
import com.elranex.eap.domain.eapsetting.ClientRateLimit;
import com.elranex.eap.domain.eapsetting.Led;
import com.elranex.eap.domain.eapsetting.LogConfig;
import com.elranex.eap.domain.eapsetting.MacFilterAssocConfig;
import com.elranex.eap.domain.eapsetting.MacFilterAssocRule;
import com.elranex.eap.domain.eapsetting.MacFilterConfig;
import com.elranex.eap.domain.eapsetting.MacFilterGlobal;
import com.elranex.eap.domain.eapsetting.MacFilterRule;
import com.elranex.eap.domain.eapsetting.ManagementVlanConfig;
import com.elranex.eap.domain.eapsetting.PortalConfig;
import com.elranex.eap.domain.eapsetting.PortalFreePolicy;
import com.elranex.eap.domain.eapsetting.PortalFreePolicyConfig;
import com.elranex.eap.domain.eapsetting.QosConfig;
import com.elranex.eap.domain.eapsetting.SchedulerAssocAp;
import com.elranex.eap.domain.eapsetting.SchedulerAssocApRule;
import com.elranex.eap.domain.eapsetting.SchedulerAssocConfig;
import com.elranex.eap.domain.eapsetting.SchedulerAssocRule;
import com.elranex.eap.domain.eapsetting.SchedulerConfig;
import com.elranex.eap.domain.eapsetting.SchedulerGlobal;
import com.elranex.eap.domain.eapsetting.SchedulerRule;
import com.elranex.eap.domain.eapsetting.SshConfig;
import com.elranex.eap.domain.eapsetting.SsidC;
import com.elranex.eap.domain.eapsetting.SsidConfig;
import com.elranex.eap.domain.eapsetting.SsidRateLimit;
import com.elranex.eap.domain.eapsetting.TimeConfig;
import com.elranex.eap.domain.eapsetting.UserAccountConfig;
import com.elranex.eap.domain.eapsetting.WirelessAdvConfig;
import com.elranex.eap.domain.eapstats.DeviceMisc;
import com.elranex.eap.domain.globalsetting.BandSteering;
import com.elranex.eap.domain.globalsetting.FreeAuthenticationPolicy;
import com.elranex.eap.domain.globalsetting.GlobalEnable;
import com.elranex.eap.domain.globalsetting.LogSetting;
import com.elranex.eap.domain.globalsetting.MacAddress;
import com.elranex.eap.domain.globalsetting.ManagementVlanSetting;
import com.elranex.eap.domain.globalsetting.PortalSetting;
import com.elranex.eap.domain.globalsetting.Profile;
import com.elranex.eap.domain.globalsetting.ProfileTime;
import com.elranex.eap.domain.globalsetting.QosSetting;
import com.elranex.eap.domain.globalsetting.SshSetting;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.globalsetting.StationMacList;
import com.elranex.eap.domain.globalsetting.TimeSetting;
import com.elranex.eap.domain.globalsetting.UserAccountSetting;
import com.elranex.eap.domain.globalsetting.Wireless;
import com.elranex.eap.domain.globalsetting.bean.RateLimit;
import com.elranex.eap.domain.globalsetting.bean.RecurringTime;
import com.elranex.eap.domain.mesh.bean.MeshConf;
import com.elranex.eap.domain.mesh.document.MeshSetting;
import com.elranex.eap.domain.mesh.pojo.ConfigChildAP;
import com.elranex.eap.domain.mesh.pojo.ConfigMesh;
import com.elranex.eap.domain.mesh.pojo.ConfigTargetIP;
import com.elranex.eap.domain.mesh.pojo.Mesh;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.domain.roaming.bean.RoamingRelatedAp;
import com.elranex.eap.domain.roaming.document.ApNeighborList;
import com.elranex.eap.domain.roaming.document.RoamingSetting;
import com.elranex.eap.domain.roaming.json.IssuedRoamingInfo;
import com.elranex.eap.monitor.globalsetting.repo.FreeAuthenticationRepository;
import com.elranex.eap.monitor.globalsetting.repo.GlobalEnableRepository;
import com.elranex.eap.monitor.globalsetting.repo.LogSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.MacAddressRepository;
import com.elranex.eap.monitor.globalsetting.repo.ManagementVlanSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.PortalSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.ProfileRepository;
import com.elranex.eap.monitor.globalsetting.repo.ProfileTimeRepository;
import com.elranex.eap.monitor.globalsetting.repo.QosSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.SshSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepository;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepositoryCustom;
import com.elranex.eap.monitor.globalsetting.repo.StationMacListRepository;
import com.elranex.eap.monitor.globalsetting.repo.TimeSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.UserAccountSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.WirelessSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.impl.BandSteeringRepository;
import com.elranex.eap.monitor.globalsetting.service.EapConfigFactory;
import com.elranex.eap.monitor.globalsetting.service.MessageObjectBuilderI;
import com.elranex.eap.monitor.globalsetting.service.RegionServiceI;
import com.elranex.eap.monitor.globalsetting.service.SsidSettingServiceI;
import com.elranex.eap.monitor.mesh.repo.MeshSettingRepository;
import com.elranex.eap.monitor.mesh.service.MeshTopologyService;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.monitor.monitor.repo.ClientRepository;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.record.tracker.StatusTracker;
import com.elranex.eap.monitor.roaming.repo.IRoamingSettingRepository;
import com.elranex.eap.monitor.roaming.service.RoamingService;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.encrypt.MD5Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;


/**
 * Registered under the bean name "messageObjectBuilder" and implements both builder interfaces.
 * The EapConfigFactory methods near the end mostly delegate to the older create methods, so a
 * behaviour change made in an older method reaches both interfaces.
 */
@Component("messageObjectBuilder")
public class MessageObjectBuilder implements MessageObjectBuilderI, EapConfigFactory {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Most builders below look up one row by a fixed key ("wireless", "log", "qos" and so on)
     * together with SiteHolder.getThreadSite(). Their results therefore depend on the site bound
     * to the calling thread, and that site must be set before any builder runs.
     */
    @Autowired private LogSettingRepository logSettingRepository;
    @Autowired private PortalSettingRepository portalSettingRepository;
    @Autowired private QosSettingRepository qosSettingRepository;
    @Autowired private TimeSettingRepository timeSettingRepository;
    @Autowired private UserAccountSettingRepository userAccountSettingRepository;
    @Autowired private WirelessSettingRepository wirelessSettingRepository;
    @Autowired private GlobalEnableRepository globalEnableRepository;
    @Autowired private SshSettingRepository sshSettingRepository;
    @Autowired private ManagementVlanSettingRepository managementVlanSettingRepository;
    @Autowired private FreeAuthenticationRepository freeAuthenticationRepository;
    @Autowired private ProfileRepository profileRepository;
    @Autowired private StationMacListRepository stationMacListRepository;
    @Autowired private ApRepository apRepository;
    @Autowired private MacAddressRepository macAddressRepository;
    @Autowired private ProfileTimeRepository profileTimeRepository;
    @Autowired private RegionServiceI regionService;
    @Autowired private SsidSettingServiceI ssidSettingService;
    @Autowired private BandSteeringRepository bandSteeringRepository;
    /**
     * Unlike the other injected fields, ssidRepository and apService are public. The per-AP
     * association builders use them for the site's SSID lookups and for resolving an AP MAC to its
     * WLAN groups.
     */
    @Autowired public  SsidRepository ssidRepository;
    @Autowired public  ApServiceI apService;

    private volatile boolean needRefresh = true;

    @Override
    public void setNeedRefresh(){
        needRefresh = true;
    }

    private static String globalConfigBodyJson;

    @Override
    public SsidConfig createSsidConfig(int operType, int radioId, List<String> ids) {
        // Builds the SSID part for one radio from the site's SSIDs whose ids are in ids. When
        // nothing matches, including when ids is null, it returns null rather than a config with
        // an empty list.
        SsidConfig conf = new SsidConfig();
        conf.setRadioId(radioId);
        List<SsidC> ssidCList = createSsidList(operType, radioId, ids);
        if (ssidCList.size() > 0) {
            conf.setSsid(ssidCList);
            return conf;
        } else {
            return null;
        }
    }

    @Override
    public SsidConfig createSsidConfig(int radioId, String wlanId) {
        // A wlanId that StringUtil.isNull rejects means there is no WLAN group, so no SSID part is
        // produced.
        if(StringUtil.isNull(wlanId)) {
            return null;
        }

        SsidConfig conf = new SsidConfig();
        conf.setRadioId(radioId);
        // Resolves the group's SSIDs on this radio to their ids, then reuses createSsidList with
        // operation code 1. Only SSIDs that are both in the group and on this radio in the current
        // site are sent; if there are none, the method returns null.
        List<Ssid> defSsids = ssidSettingService.getSsidsByRadioIdAndWlanId(radioId, wlanId);
        List<String> defIds = new ArrayList<>();
        if (!CollectionUtils.isEmpty(defSsids)){
            for (Ssid ssid : defSsids) {
                defIds.add(ssid.getId());
            }
        }

        List<SsidC> ssidList = createSsidList(1, radioId, defIds);
        if (!ssidList.isEmpty()){
            conf.setSsid(ssidList);
            return conf;
        }
        return null;
    }

    @Override
    public WirelessAdvConfig createWirelessAdvConfig(Integer radioId) {
        // Stored tuning exists only for radio 0 (the ...2g getters) and radio 1 (the ...5g
        // getters); any other id returns null. radioId must not be null, because comparing a null
        // Integer with 0 unboxes it.
        if (radioId != 0 && radioId != 1) {
            return null;
        }

        WirelessAdvConfig config = new WirelessAdvConfig();
        String id = "wireless";
        // One "wireless" row per site holds the values for both radios. Without that row nothing
        // is built and the site is logged at info level.
        Wireless wireless = wirelessSettingRepository.findByKeyAndSite(id, SiteHolder.getThreadSite());
        if (wireless == null) {
            logger.info("fail to get advanced setting for site : " + SiteHolder.getThreadSite());
            return null;
        }
        config.setRadioId(radioId);

        // bRate and rate hold the basic and supported rate bit masks. They are decoded from the
        // lowest bit upward in the branches below.
        Integer bRate = 0, rate = 0;
        switch (radioId) {
            case 0:
                config.setBeaconInterval(wireless.getBeaconInterval2g());
                config.setDtimPeriod(wireless.getDtimPeriod2g());
                config.setFragThreshold(wireless.getFragmentationThreshold2g());
                config.setAirtimeFairness(wireless.getAirtimeFairness2g());
                config.setMcsIndex(wireless.getMcsIndex2g());
                config.setRtsThreshold(wireless.getRtsThreshold2g());
                bRate = wireless.getBasicRate2g();
                rate = wireless.getSupportRate2g();

                // Decodes the basic-rate mask one bit at a time: each step takes the lowest bit
                // with % 2 and then shifts right with / 2. Bit 0 becomes the 54 flag, bit 1 the 48
                // flag, and so on down to bit 11 for the 1 flag. For example, 5 (binary 101) gives
                // BRate54=1, BRate48=0, BRate36=1 and 0 for every remaining rate. Bits above 11
                // are ignored, and a null mask leaves every flag unset.
                if (bRate != null) {
                    config.setBRate54(bRate % 2);
                    bRate = bRate / 2;
                    config.setBRate48(bRate % 2);
                    bRate = bRate / 2;
                    config.setBRate36(bRate % 2);
                    bRate = bRate / 2;
                    config.setBRate24(bRate % 2);
                    bRate = bRate / 2;
                    config.setBRate18(bRate % 2);
                    bRate = bRate / 2;
                    config.setBRate12(bRate % 2);
                    bRate = bRate / 2;
                    config.setBRate11(bRate % 2);
                    bRate = bRate / 2;
                    config.setBRate9(bRate % 2);
                    bRate = bRate / 2;
                    config.setBRate6(bRate % 2);
                    bRate = bRate / 2;
                    config.setBRate5(bRate % 2);
                    bRate = bRate / 2;
                    config.setBRate2(bRate % 2);
                    bRate = bRate / 2;
                    config.setBRate1(bRate % 2);
                }

                // The supported-rate mask uses the same bit order as the basic-rate mask, so a
                // given bit position names the same rate in both. For example, 3 (binary 11) sets
                // Rate54 and Rate48 and clears the other ten.
                if (rate != null) {
                    config.setRate54(rate % 2);
                    rate = rate / 2;
                    config.setRate48(rate % 2);
                    rate = rate / 2;
                    config.setRate36(rate % 2);
                    rate = rate / 2;
                    config.setRate24(rate % 2);
                    rate = rate / 2;
                    config.setRate18(rate % 2);
                    rate = rate / 2;
                    config.setRate12(rate % 2);
                    rate = rate / 2;
                    config.setRate11(rate % 2);
                    rate = rate / 2;
                    config.setRate9(rate % 2);
                    rate = rate / 2;
                    config.setRate6(rate % 2);
                    rate = rate / 2;
                    config.setRate5(rate % 2);
                    rate = rate / 2;
                    config.setRate2(rate % 2);
                    rate = rate / 2;
                    config.setRate1(rate % 2);
                }
                break;
            case 1:
                // Same layout as the radio 0 case but reads the ...5g fields. The two cases are
                // written out separately, so a field added to one must also be added to the other.
                config.setBeaconInterval(wireless.getBeaconInterval5g());
                config.setDtimPeriod(wireless.getDtimPeriod5g());
                config.setFragThreshold(wireless.getFragmentationThreshold5g());
                config.setAirtimeFairness(wireless.getAirtimeFairness5g());
                config.setMcsIndex(wireless.getMcsIndex5g());
                config.setRtsThreshold(wireless.getRtsThreshold5g());
                bRate = wireless.getBasicRate5g();
                rate = wireless.getSupportRate5g();

                // Same decoding as the 2.4G case: the lowest bit goes to the 54 flag and bit 11 to
                // the 1 flag, and a null mask leaves all flags unset.
                if (bRate != null) {
                    config.setBRate54(bRate % 2);
                    bRate = bRate / 2;
                    config.setBRate48(bRate % 2);
                    bRate = bRate / 2;
                    config.setBRate36(bRate % 2);
                    bRate = bRate / 2;
                    config.setBRate24(bRate % 2);
                    bRate = bRate / 2;
                    config.setBRate18(bRate % 2);
                    bRate = bRate / 2;
                    config.setBRate12(bRate % 2);
                    bRate = bRate / 2;
                    config.setBRate11(bRate % 2);
                    bRate = bRate / 2;
                    config.setBRate9(bRate % 2);
                    bRate = bRate / 2;
                    config.setBRate6(bRate % 2);
                    bRate = bRate / 2;
                    config.setBRate5(bRate % 2);
                    bRate = bRate / 2;
                    config.setBRate2(bRate % 2);
                    bRate = bRate / 2;
                    config.setBRate1(bRate % 2);
                }

                // The 5G supported-rate mask uses the same bit order, so identical masks on both
                // radios produce identical flags.
                if (rate != null) {
                    config.setRate54(rate % 2);
                    rate = rate / 2;
                    config.setRate48(rate % 2);
                    rate = rate / 2;
                    config.setRate36(rate % 2);
                    rate = rate / 2;
                    config.setRate24(rate % 2);
                    rate = rate / 2;
                    config.setRate18(rate % 2);
                    rate = rate / 2;
                    config.setRate12(rate % 2);
                    rate = rate / 2;
                    config.setRate11(rate % 2);
                    rate = rate / 2;
                    config.setRate9(rate % 2);
                    rate = rate / 2;
                    config.setRate6(rate % 2);
                    rate = rate / 2;
                    config.setRate5(rate % 2);
                    rate = rate / 2;
                    config.setRate2(rate % 2);
                    rate = rate / 2;
                    config.setRate1(rate % 2);
                }

                break;
        }

        return config;
    }

    @Override
    public List<PortalConfig> createPortalConfig() {
        // One PortalConfig is produced per stored "portal" row of the site.
        List<PortalConfig> configList = new ArrayList<>();

        List<PortalSetting> settingList = portalSettingRepository.findBySiteAndKey(SiteHolder.getThreadSite(), "portal");
        // Returns null, not an empty list, when the site has no portal rows; buildGlobalConfigBody
        // puts that null into the body as it is.
        if (settingList == null || settingList.isEmpty()) {
            return null;
        }

        for (PortalSetting setting : settingList) {
            PortalConfig config = new PortalConfig();
            // The numeric auth type comes from SettingObjectCoverter, while the switch below uses
            // the stored label to choose which credentials to copy. "No Authentication" copies
            // none. A label outside the four cases still gets its numeric type but no credentials.
            config.setAuthType(SettingObjectCoverter.getAuthType(setting.getAuthType()));
            switch (setting.getAuthType()) {
                case "No Authentication":
                    logger.debug("build portal config type:0");
                    break;
                case "Simple Password":
                    logger.debug("build portal config type:1");
                    config.setPassword(setting.getPassword());
                    break;
                case "External RADIUS Server":
                    logger.debug("build portal config type:2");
                    config.setRadiusServer(setting.getRadiusServerIp());
                    config.setRadiusPort(setting.getPort());
                    config.setRadiusPassword(setting.getRadiusPassword());
                    break;
                case "External Portal Server":
                    logger.debug("build portal config type:4");
                    config.setExternalPortalServer(setting.getExternalPortalServer());
                    break;
            }

            String portalId = setting.getId();
            //去除重复的ssid，比如2.4g,5g803.11n的ssid名称一致
            List<Ssid> ssidObjList = ssidRepository.findByPortalId(portalId);
            // A portal with no SSIDs gets an empty list. Because the names pass through a HashSet,
            // the list order is not tied to the order in which the repository returned the SSIDs.
            Set<String> ssidNameset = new HashSet<>();
            for (Ssid ssid : ssidObjList){
                ssidNameset.add(ssid.getName());
            }
            config.setSsidList(new ArrayList<>(ssidNameset));
            config.setAuthTimeout(setting.getAuthTimeout());

            // The day, hour and minute values are copied only when the timeout code is 4; for any
            // other code they stay unset and only the code is sent.
            if (setting.getAuthTimeout() == 4) {
                config.setPortalDay(setting.getPortalDay());
                config.setPortalHour(setting.getPortalHour());
                config.setPortalMin(setting.getPortalMin());
            }

            config.setRedirect(setting.getRedirectEnable());
            config.setRedirectUrl(setting.getRedirectUrl());

            // For an external RADIUS server, the customization flag picks the page. "0" sends the
            // built-in title, terms and accept text with server type 0; "1" sends the external
            // portal URL with server type 1; any other value leaves the server type and page
            // fields unset. Every other auth type always gets the built-in page fields with type
            // 0.
            if (setting.getAuthType().equals("External RADIUS Server")) {
                switch (setting.getCustomizatoion()) {
                    case "0":
                        config.setAuthServerType(0);
                        //portal customization
                        config.setPortalTitle(setting.getPortalTitle());
                        config.setPortalUseTerm(setting.getPortalUseTerm());
                        config.setPortalAccept(setting.getPortalAccept());
                        break;
                    case "1":
                        config.setAuthServerType(1);
                        config.setExtAuthServer(setting.getExternalPortalUrl());
                        break;
                }
            } else {
                config.setAuthServerType(0);
                //portal customization
                config.setPortalTitle(setting.getPortalTitle());
                config.setPortalUseTerm(setting.getPortalUseTerm());
                config.setPortalAccept(setting.getPortalAccept());
            }

            configList.add(config);
        }

        return configList;
    }

    @Override
    public LogConfig createLogConfig() {
        LogConfig config = new LogConfig();
        String id = "log";
        // A site without a "log" row gets no log part at all.
        LogSetting setting = logSettingRepository.findByKeyAndSite(id, SiteHolder.getThreadSite());
        if (setting == null) {
            return null;
        }


        config.setMailEnable(setting.getAutoMailEnable());
        // Mail fields are copied only when auto-mail is on; otherwise the config carries just the
        // disabled mail flag. The time mode label "Fixation Time" becomes mode 1 with a fixed hour
        // and minute. Any other label becomes mode 2 with a period in hours.
        if (setting.getAutoMailEnable()) {
            config.setMailFrom(setting.getFromAddress());
            config.setMailTo(setting.getToAddress());
            config.setSmtpServerIp(setting.getServer());
            config.setMailAuth(setting.getAuthEnable());
            config.setMailUsername(setting.getUserName());
            config.setMailPassword(setting.getPassword());

            if (setting.getTimeMode().equals("Fixation Time")) {
                config.setTimeMode(1);
                config.setFixationTimeHour(setting.getFixationTimeH());
                config.setFixationTimeMin(setting.getFixationTimeM());
            } else {
                config.setTimeMode(2);
                config.setPeriodTimeHour(setting.getPeriodTime());
            }
        }

        // The log server's enable flag, address and port are written only when the server is
        // enabled, so a disabled server leaves the enable field at its default instead of an
        // explicit false. The NVRAM flag is copied in every case.
        if (setting.getServerEnable()) {
            config.setLogServerEnable(setting.getServerEnable());
            config.setLogServerIp(setting.getLogServerIp());
            config.setLogServerPort(setting.getLogServerPort());
        }
        config.setNvramEnable(setting.getNvramEnable());

        return config;
    }

    @Override
    public TimeConfig createTimeConfig() {
        TimeConfig config = new TimeConfig();
        String id = "time";
        // Looks up the row whose id is "time", with no site filter, and reads its fields at once,
        // so that row must exist when this method is called.
        TimeSetting setting = timeSettingRepository.findOne(id);
        // The sent time zone is the stored value plus 720, the same shift createPCTimeConfig adds
        // to the host offset.
        config.setTimeZone(setting.getTimeZone() + 720);
        SimpleDateFormat formatDate = new SimpleDateFormat("yyyy/MM/dd");
        SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm:ss");
        // The stored clock is advanced by the time elapsed since it was saved. The elapsed time is
        // now minus lastModifiedTime, in the milliseconds Date.getTime uses, and it is added to
        // the stored dateTime. For example, a clock saved as 10:00:00 ninety minutes ago is sent
        // as 11:30:00.
        Long timeOffset = new Date().getTime() - setting.getLastModifiedTime();
        Date date = new Date(setting.getDateTime().getTime() + timeOffset);
        config.setDate(formatDate.format(date));
        config.setTime(formatTime.format(date));
        config.setNtpServer1(setting.getNtpServerI());
        config.setNtpServer2(setting.getNtpServerII());

        return config;
    }

    @Override
    public PortalFreePolicyConfig createPortalFreePolicyConfig(Integer operType, List<String> ids, String oldName) {
        // Operation codes 0 to 3 are accepted and anything else returns null. Only code 3 also
        // fills oldName on the policies.
        if (operType < 0 || operType > 3){
            return null;
        }

        PortalFreePolicyConfig config = new PortalFreePolicyConfig();
        List<PortalFreePolicy> freePolicies = new ArrayList<>();

        List<FreeAuthenticationPolicy> policies = null;
        // A non-null ids list loads exactly those policies by id, with no site filter. A null list
        // loads every policy of the site ordered by id, which is how buildGlobalConfigBody calls
        // it.
        if (ids != null) {
            policies = CollectionUtil.toList(freeAuthenticationRepository.findAll(ids));
        } else {
            policies = CollectionUtil.toList(
                    freeAuthenticationRepository.findBySiteOrderByIdAsc(SiteHolder.getThreadSite()));
        }

        // No matching policy returns null rather than a config with an empty list.
        if (CollectionUtils.isEmpty(policies)){
            return null;
        }

        for (FreeAuthenticationPolicy policy : policies) {
            PortalFreePolicy freePolicy = new PortalFreePolicy();
            freePolicy.setOperation(operType);
            // Ranges are stored as address/prefix, so a value such as a.b.c.d/24 gives the address
            // part and mask 24. A non-empty value without exactly one slash returns null for the
            // whole config, dropping policies already built. A non-numeric prefix throws
            // NumberFormatException. An empty range sends an empty address and leaves the mask
            // unset.
            if (!policy.getDestinationIpRange().equals("")) {
                String[] dst = policy.getDestinationIpRange().split("/");
                if (dst.length != 2) {
                    return null;
                }
                freePolicy.setDstIp(dst[0]);
                freePolicy.setDstMask(Integer.parseInt(dst[1]));
            } else {
                freePolicy.setDstIp("");
            }

            // The source range follows the same rules as the destination range: it splits on one
            // slash, sends an empty address when blank, and returns null when malformed.
            if (!policy.getSourceIpRange().equals("")) {
                String[] src = policy.getSourceIpRange().split("/");
                if (src.length != 2) {
                    return null;
                }
                freePolicy.setSrcIp(src[0]);
                freePolicy.setSrcMask(Integer.parseInt(src[1]));
            } else {
                freePolicy.setSrcIp("");
            }

            // Port and source MAC are optional and stay unset when null, so the device receives
            // only the fields the policy defines.
            if (policy.getPort() != null) {
                freePolicy.setDstPort(policy.getPort());
            }

            if (policy.getSourceMac() != null) {
                freePolicy.setSrcMac(policy.getSourceMac());
            }
            freePolicy.setName(policy.getName());
            freePolicy.setEnable(policy.getEnable());
            // The policy's integer id is sent. For code 3 every policy in the list gets the same
            // oldName argument, so that code is meaningful only for a single-policy ids list.
            freePolicy.setId(policy.getIdInt());
            if (operType == 3) {
                freePolicy.setOldName(oldName);
            }

            freePolicies.add(freePolicy);
        }

        config.setPortalFreePolicy(freePolicies);
        return config;
    }

    @Override
    public QosConfig createQoSConfig(Integer radioId) {
        QosConfig config = new QosConfig();

        String id = "qos";
        QosSetting setting = qosSettingRepository.findByKeyAndSite(id, SiteHolder.getThreadSite());
        if (setting == null) {
            return null;
        }
        config.setRadioId(radioId);
        List<Integer> staParams = null;
        List<Integer> apParams = null;

        // Each EDCA list must hold exactly 16 values. They come as four access classes in the
        // order voice, video, best effort, background, with four values each: AIFS, CWmin, CWmax,
        // and TXOP limit (station) or max burst (AP). Any other size returns null, and so does a
        // missing QoS row. A missing radio throws.
        switch (radioId) {
            case 0:
                // Radio 0 reads the ...24 fields and radio 1 the ...5 fields. The three flags are
                // set before the list checks, but a failed check still returns null, so the partly
                // filled config is dropped.
                config.setNoAckEnable(setting.getNoAcknowledgement24());
                config.setWmmEnable(setting.getWmmEnable24());
                config.setUapsdEnable(setting.getDeliveryEnable24());
                staParams = setting.getStationEdcaParams24();
                if (staParams == null || staParams.size() != 16) {
                    return null;
                }

                apParams = setting.getApEdcaParams24();
                if (apParams == null || apParams.size() != 16) {
                    return null;
                }

                // Station values map one to one onto the setters. For example, index 9 is
                // best-effort CWmin and index 15 is the background TXOP limit.
                config.setStaVoAifs(staParams.get(0));
                config.setStaVoCwMin(staParams.get(1));
                config.setStaVoCwMax(staParams.get(2));
                config.setStaVoTxopLimit(staParams.get(3));
                config.setStaViAifs(staParams.get(4));
                config.setStaViCwMin(staParams.get(5));
                config.setStaViCwMax(staParams.get(6));
                config.setStaViTxopLimit(staParams.get(7));
                config.setStaBeAifs(staParams.get(8));
                config.setStaBeCwMin(staParams.get(9));
                config.setStaBeCwMax(staParams.get(10));
                config.setStaBeTxopLimit(staParams.get(11));
                config.setStaBkAifs(staParams.get(12));
                config.setStaBkCwMin(staParams.get(13));
                config.setStaBkCwMax(staParams.get(14));
                config.setStaBkTxopLimit(staParams.get(15));

                // AP values follow the same index layout, but the fourth value of each class goes
                // to MaxBurst instead of TxopLimit. Index 7 is therefore the video max burst.
                config.setApVoAifs(apParams.get(0));
                config.setApVoCwMin(apParams.get(1));
                config.setApVoCwMax(apParams.get(2));
                config.setApVoMaxBurst(apParams.get(3));
                config.setApViAifs(apParams.get(4));
                config.setApViCwMin(apParams.get(5));
                config.setApViCwMax(apParams.get(6));
                config.setApViMaxBurst(apParams.get(7));
                config.setApBeAifs(apParams.get(8));
                config.setApBeCwMin(apParams.get(9));
                config.setApBeCwMax(apParams.get(10));
                config.setApBeMaxBurst(apParams.get(11));
                config.setApBkAifs(apParams.get(12));
                config.setApBkCwMin(apParams.get(13));
                config.setApBkCwMax(apParams.get(14));
                config.setApBkMaxBurst(apParams.get(15));
                break;
            case 1:
                config.setNoAckEnable(setting.getNoAcknowledgement5());
                config.setWmmEnable(setting.getWmmEnable5());
                config.setUapsdEnable(setting.getDeliveryEnable5());
                staParams = setting.getStationEdcaParams5();
                if (staParams == null || staParams.size() != 16) {
                    return null;
                }
                apParams = setting.getApEdcaParams5();
                if (apParams == null || apParams.size() != 16) {
                    return null;
                }

                // Same station mapping as for radio 0, applied to the 5G list.
                config.setStaVoAifs(staParams.get(0));
                config.setStaVoCwMin(staParams.get(1));
                config.setStaVoCwMax(staParams.get(2));
                config.setStaVoTxopLimit(staParams.get(3));
                config.setStaViAifs(staParams.get(4));
                config.setStaViCwMin(staParams.get(5));
                config.setStaViCwMax(staParams.get(6));
                config.setStaViTxopLimit(staParams.get(7));
                config.setStaBeAifs(staParams.get(8));
                config.setStaBeCwMin(staParams.get(9));
                config.setStaBeCwMax(staParams.get(10));
                config.setStaBeTxopLimit(staParams.get(11));
                config.setStaBkAifs(staParams.get(12));
                config.setStaBkCwMin(staParams.get(13));
                config.setStaBkCwMax(staParams.get(14));
                config.setStaBkTxopLimit(staParams.get(15));

                // Same AP mapping as for radio 0, with the fourth value of each class going to
                // MaxBurst.
                config.setApVoAifs(apParams.get(0));
                config.setApVoCwMin(apParams.get(1));
                config.setApVoCwMax(apParams.get(2));
                config.setApVoMaxBurst(apParams.get(3));
                config.setApViAifs(apParams.get(4));
                config.setApViCwMin(apParams.get(5));
                config.setApViCwMax(apParams.get(6));
                config.setApViMaxBurst(apParams.get(7));
                config.setApBeAifs(apParams.get(8));
                config.setApBeCwMin(apParams.get(9));
                config.setApBeCwMax(apParams.get(10));
                config.setApBeMaxBurst(apParams.get(11));
                config.setApBkAifs(apParams.get(12));
                config.setApBkCwMin(apParams.get(13));
                config.setApBkCwMax(apParams.get(14));
                config.setApBkMaxBurst(apParams.get(15));
                break;
            default:
                return null;
        }

        return config;
    }

    @Override
    public DaylightSaving createDaylightSaving() {
        DaylightSaving daylight = new DaylightSaving();

        String id = "time";
        // Reads the same "time" row as createTimeConfig, but here a missing row returns null.
        TimeSetting setting = timeSettingRepository.findOne(id);
        if (setting == null) {
            return null;
        }

        // With daylight saving off, only the disabled flag is sent. Mode "predefined" sends 0 plus
        // the country, "recurring" sends 1 plus weekly rules, and "date" sends 2 plus absolute
        // start and end dates. Any other mode leaves the mode unset.
        daylight.setDstEnable(setting.getDayLightSavingEnable());
        if (setting.getDayLightSavingEnable()) {
            switch (setting.getMode()) {
                case "predefined":
                    daylight.setDstMode(0);
                    daylight.setModeCountry(setting.getPredefineCountry());
                    break;
                case "recurring":
                    daylight.setDstMode(1);
                    daylight.setRecurringTimeOffset(setting.getTimeOffsetRec());
                    RecurringTime rcrTimeS = setting.getRecurringStart();
                    RecurringTime rcrTimeE = setting.getRecurringEnd();
                    daylight.setStartCount(rcrTimeS.getWeekNum().ordinal() + 1);//setstartcount要从1开始，传1-5到ap
                    // Unlike the count, the weekday is the raw 0-based ordinal, so the enum's
                    // first weekday constant goes out as 0. The month adds 1, so the first month
                    // constant goes out as 1 and the seventh as 7.
                    daylight.setStartWeekday(rcrTimeS.getWeekDay().ordinal());
                    daylight.setStartMonth(rcrTimeS.getMonth().ordinal() + 1);
                    daylight.setStartHour(rcrTimeS.getHour());
                    daylight.setStartMin(rcrTimeS.getMin());

                    daylight.setEndCount(rcrTimeE.getWeekNum().ordinal() + 1);//setendcount要从1开始，传1-5到ap
                    daylight.setEndWeekday(rcrTimeE.getWeekDay().ordinal());
                    daylight.setEndMonth(rcrTimeE.getMonth().ordinal() + 1);
                    daylight.setEndHour(rcrTimeE.getHour());
                    daylight.setEndMin(rcrTimeE.getMin());
                    break;
                case "date":
                    daylight.setDstMode(2);
                    daylight.setDateTimeOffset(setting.getTimeOffsetDate());
                    // Each date is formatted in the JVM's default time zone as
                    // year/month/day/hour/minute and split on "/" into five fields, which parseInt
                    // turns into numbers. For example, 14:05 on day 3 of month 7 gives month 7,
                    // day 3, hour 14 and minute 5, because the leading zeros drop. Start and end
                    // must be non-null.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd/HH/mm");
                    String[] start = format.format(setting.getStart()).split("/");
                    String[] end = format.format(setting.getEnd()).split("/");
                    if (start.length != 5 || end.length != 5) {
                        return null;
                    }

                    daylight.setStartDateYear(Integer.parseInt(start[0]));
                    daylight.setStartDateMonth(Integer.parseInt(start[1]));
                    daylight.setStartDateDay(Integer.parseInt(start[2]));
                    daylight.setStartDateHour(Integer.parseInt(start[3]));
                    daylight.setStartDateMin(Integer.parseInt(start[4]));

                    daylight.setEndDateYear(Integer.parseInt(end[0]));
                    daylight.setEndDateMonth(Integer.parseInt(end[1]));
                    daylight.setEndDateDay(Integer.parseInt(end[2]));
                    daylight.setEndDateHour(Integer.parseInt(end[3]));
                    daylight.setEndDateMin(Integer.parseInt(end[4]));
                    break;
            }
        }

        return daylight;
    }

    @Override
    public UserAccountConfig createUserAccountConfig(UserAccountSetting setting) {
        UserAccountConfig config = new UserAccountConfig();

        // Both passwords are hashed with MD5Util.md5 before sending. The current credentials come
        // from the setting's old name and old password, so the setting must be non-null and carry
        // both the new and the previous account.
        config.setNewUsername(setting.getUserName());
        config.setNewPassword(MD5Util.md5(setting.getPassword()));
        config.setCurUsername(setting.getOldName());
        config.setCurPassword(MD5Util.md5(setting.getOldPassword()));


        return config;
    }

    @Override
    public SshConfig createSSHConfig(SshSetting sshSetting) {
        if (null == sshSetting) {
            return null;
        }

        SshConfig config = new SshConfig();
        config.setSshserverPort(sshSetting.getSshserverPort());
        // The enable flag is sent as the string "on" or "off", not as a boolean; the port is
        // copied unchanged.
        config.setSshenable(sshSetting.getSshenable() ? "on" : "off");
        return config;
    }

    @Override
    public ManagementVlanConfig createManagementVlanConfig(ManagementVlanSetting managementVlanSetting) {
        ManagementVlanConfig config = new ManagementVlanConfig();

        // Uses the same "on"/"off" form. The setting must not be null, since its fields are read
        // directly.
        config.setManagementVlanEnable(managementVlanSetting.getManagementVlanEnable() ? "on" : "off");
        config.setManagementVlanId(managementVlanSetting.getManagementVlanId());

        return config;
    }

    @Override
    public SchedulerConfig createSchedulerConfig(Integer operType, Integer profileId, List<Integer> timeIds,
                                                 Object oldItem) {

        // Only operation codes 1 to 3 are accepted. Which arguments are null selects the output:
        // no profileId sends every profile of the site, a profileId without timeIds sends one
        // profile rule, and both send the listed time rules of that profile.
        if (operType < 1 || operType > 3) {
            return null;
        }

        SchedulerConfig config = new SchedulerConfig();
        List<SchedulerRule> rules = new ArrayList<>();

        // Full dump, in profile id order. Each profile adds a profile-level rule with only
        // operation, name and id, followed by one rule per time entry tagged with that profile's
        // id and name. For example, two profiles with two and one time entries give five rules. A
        // site with no profiles returns null.
        if (profileId == null) {
            List<Profile> profiles = CollectionUtil.toList(
                    profileRepository.findBySiteOrderByIdAsc(SiteHolder.getThreadSite()));
            if (profiles == null || profiles.size() == 0) {
                return null;
            } else {
                for (Profile profile : profiles) {
                    SchedulerRule proRule = new SchedulerRule();
                    proRule.setOperation(operType);
                    proRule.setProfileName(profile.getName());
                    proRule.setProfileId(profile.getId());
                    rules.add(proRule);

                    List<ProfileTime> times = profile.getTimeList();
                    if (times != null && times.size() != 0) {
                        for (ProfileTime time : times) {
                            SchedulerRule rule = createSchedulerRule(time);
                            rule.setOperation(operType);
                            rule.setProfileId(profile.getId());
                            rule.setProfileName(profile.getName());
                            rules.add(rule);
                        }
                    }
                }

                config.setRule(rules);
                return config;
            }
        }

        Profile profile = profileRepository.findOne(profileId);
        if (profile == null) {
            return null;
        }
        // Profile-level change. The cast of oldItem runs for every code, so oldItem must be null
        // or a Profile. With code 3 it must be the previous Profile, because its name becomes
        // oldProfileName.
        if (timeIds == null) {
            Profile oldScheduler = (Profile) oldItem;
            SchedulerRule rule = new SchedulerRule();
            rule.setOperation(operType);
            rule.setProfileName(profile.getName());
            rule.setProfileId(profile.getId());
            if (operType == 3) {
                rule.setOldProfileName(oldScheduler.getName());
            }

            rules.add(rule);
            config.setRule(rules);
            return config;
        }
        // The single-id assumption is checked only when JVM assertions are enabled. The loop
        // itself handles any count, and with code 3 every rule copies the same old values from
        // oldItem.
        assert (timeIds.size() == 1);

        ProfileTime oldTime = null;
        oldTime = (ProfileTime) oldItem;

        profile.getTimeList();
        SchedulerRule rule = null;
        for (Integer tId : timeIds) {
            ProfileTime time = profileTimeRepository.findOne(tId);
            // Each time id must exist and belong to this profile. One bad id returns null for the
            // whole config and drops any rules already built.
            if (time == null || time.getProfileId().intValue() != profileId.intValue()) {
                logger.debug(String.format("ERROR: time id %d is not existed in scheduler %s", tId, profile.getName()));
                return null;
            } else {
                rule = createSchedulerRule(time);
                rule.setOperation(operType);
                rule.setProfileId(profile.getId());
                rule.setProfileName(profile.getName());

                if (operType == 3) {
                    // For code 3, oldItem must be the previous ProfileTime. It goes through
                    // createSchedulerRule so the old day flags and times use the same 0/1 encoding
                    // as the new ones before being copied into the Old... fields.
                    SchedulerRule tmpRule = createSchedulerRule(oldTime);
                    rule.setOldAllTime(tmpRule.getAllTime());
                    rule.setOldDayOpt(tmpRule.getDayOpt());
                    rule.setOldDayFri(tmpRule.getDayFri());
                    rule.setOldDayMon(tmpRule.getDayMon());
                    rule.setOldDaySat(tmpRule.getDaySat());
                    rule.setOldDaySun(tmpRule.getDaySun());
                    rule.setOldDayThu(tmpRule.getDayThu());
                    rule.setOldDayTue(tmpRule.getDayTue());
                    rule.setOldDayWed(tmpRule.getDayWed());
                    rule.setOldEndHour(tmpRule.getEndHour());
                    rule.setOldEndMin(tmpRule.getEndMin());
                    rule.setOldStartHour(tmpRule.getStartHour());
                    rule.setOldStartMin(tmpRule.getStartMin());
                }

                rules.add(rule);
            }
        }

        config.setRule(rules);
        return config;
    }

    @Override
    public MacFilterConfig createMacFilterConfig(Integer operType, Integer filterId, List<Integer> addressIds,
                                                 Object oldItem) {
        // Follows the same pattern as createSchedulerConfig. Codes 1 to 3 are accepted, and which
        // of filterId and addressIds are null selects a full dump, a list-level rule or
        // address-level rules.
        if (operType < 1 || operType > 3) {
            logger.debug("ERROR: operType %d invalid, " + operType);
            return null;
        }

        MacFilterConfig config = new MacFilterConfig();
        List<MacFilterRule> rules = new ArrayList<>();

        // Full dump. Each list adds a rule with no rule id and a null MAC, followed by one rule
        // per address carrying its id and MAC, all tagged with the list's id and name. A site with
        // no lists returns null.
        if (filterId == null) {
            List<StationMacList> filters = CollectionUtil.toList(
                    stationMacListRepository.findBySiteOrderByIdAsc(SiteHolder.getThreadSite()));
            if (filters == null || filters.size() == 0) {
                return null;
            } else {
                for (StationMacList filter : filters) {
                    MacFilterRule filterRule = new MacFilterRule();
                    filterRule.setOperation(operType);
                    filterRule.setListName(filter.getName());
                    filterRule.setListId(filter.getId());
                    filterRule.setMac(null);

                    rules.add(filterRule);

                    List<MacAddress> addressList = filter.getAddresseList();
                    if (addressList != null && addressList.size() != 0) {
                        for (MacAddress address : addressList) {
                            MacFilterRule rule = new MacFilterRule();
                            rule.setOperation(operType);
                            rule.setRuleId(address.getId());
                            rule.setMac(address.getAddress());
                            rule.setListId(filter.getId());
                            rule.setListName(filter.getName());

                            rules.add(rule);
                        }
                    }
                }

                config.setRule(rules);
                return config;
            }
        }

        StationMacList filter = stationMacListRepository.findOne(filterId);
        if (filter == null) {
            logger.debug("ERROR: filter is not found with id," + filterId);
            return null;
        }
        // List-level change. The cast requires oldItem to be null or a StationMacList. For code 3
        // only the old list name is sent, and the old MAC stays null.
        if (addressIds == null) {
            StationMacList oldMacFilter = (StationMacList) oldItem;
            MacFilterRule rule = new MacFilterRule();
            rule.setOperation(operType);
            rule.setListName(filter.getName());
            rule.setListId(filter.getId());
            rule.setMac(null);
            if (operType == 3) {
                rule.setOldListName(oldMacFilter.getName());
                rule.setOldMac(null);
            }
            rules.add(rule);
            config.setRule(rules);
            return config;
        }
        assert (addressIds.size() == 1);

        // The cast runs for every code, so oldItem must be null or a MacAddress. With code 3 its
        // address becomes oldMac on each rule.
        MacAddress oldAddress = (MacAddress) oldItem;

        MacFilterRule rule = null;
        for (Integer aId : addressIds) {
            MacAddress address = macAddressRepository.findOne(aId);
            // Each address must exist and belong to filterId; a single miss returns null for the
            // whole config.
            if (address == null || address.getFilterId().intValue() != filterId.intValue()) {
                logger.debug(String.format("ERROR: address id %d is not existed in filter %s", aId, filter.getName()));
                return null;
            } else {
                rule = new MacFilterRule();
                rule.setOperation(operType);
                rule.setRuleId(address.getId());
                rule.setMac(address.getAddress());
                rule.setListId(filter.getId());
                rule.setListName(filter.getName());
                if (operType == 3) {
                    rule.setOldMac(oldAddress.getAddress());
                }
                rules.add(rule);
            }
        }

        config.setRule(rules);
        return config;
    }

    @Override
    public SchedulerAssocConfig createSchedulerAssocConfig(List<String> ids) {
        SchedulerAssocConfig config = new SchedulerAssocConfig();
        List<SchedulerAssocRule> rules = new ArrayList<>();

        // Loads every SSID through the custom repository, with no site filter, and matches them by
        // id. Output follows the order of ids: an id with no SSID adds nothing, and a repeated id
        // adds its rule again.
        List<Ssid> ssids = CollectionUtil.toList(((SsidRepositoryCustom) ssidRepository).findAll());

        for (String id : ids) {
            for (Ssid ssid : ssids) {
                if (ssid.getId().equals(id)) {
                    SchedulerAssocRule rule = new SchedulerAssocRule();
                    rule.setSsid(ssid.getName());
                    rule.setBand(ssid.getRadioId());
                    // A scheduler action of TRUE sends 1; false or null sends 0.
                    if (ssid.getSchedulerAction() != null && ssid.getSchedulerAction()) {
                        rule.setAction(1);
                    } else {
                        rule.setAction(0);
                    }

                    // Only a positive scheduler id that resolves to a profile sends a profile id
                    // and name. A null, zero or dangling id sends a null profile id and no name.
                    if (ssid.getSchedulerId() != null && ssid.getSchedulerId() > 0) {
                        Profile profile = profileRepository.findOne(ssid.getSchedulerId());
                        if (profile != null) {
                            rule.setProfileId(profile.getId());
                            rule.setProfileName(profile.getName());
                        } else {
                            rule.setProfileId(null);
                        }
                    } else {
                        rule.setProfileId(null);
                    }

                    rules.add(rule);
                }
            }
        }

        config.setRule(rules);
        return config;
    }

    /**
     * Per-AP variant used by the config body. It takes the site's SSIDs in id order and keeps only
     * those in the requesting AP's WLAN groups. It returns null when the site has no SSIDs or when
     * apService cannot resolve the MAC.
     */
    private SchedulerAssocConfig createSchedulerAssocConfig(String apMac) {
        SchedulerAssocConfig config = new SchedulerAssocConfig();
        List<SchedulerAssocRule> rules = new ArrayList<>();

        List<Ssid> ssids = CollectionUtil.toList(
                ssidRepository.findBySiteOrderByIdAsc(SiteHolder.getThreadSite()));

        if (CollectionUtils.isEmpty(ssids)) {
            return null;
        }

        Ap wlanAp = apService.getWlanGroupIdByMac(apMac);
        if (wlanAp == null) {
            logger.debug("[Create MACFilterAssocConfig] fail: AP not found with " + apMac);
            return null;
        }

        String wlanId2g = wlanAp.getWlanGroupId2G();
        String wlanId5g = wlanAp.getWlanGroupId5G();

        for (Ssid ssid : ssids) {
            // Radio 0 SSIDs must belong to the AP's 2.4G group, and every other radio id is
            // checked against the 5G group. For example, an AP in groups g1 and g2 gets the
            // radio-0 SSIDs of g1 and the radio-1 SSIDs of g2 only. Each SSID's wlanId must be
            // non-null for the equals call.
            if (ssid.getRadioId() == 0) {
                if (!ssid.getWlanId().equals(wlanId2g)) {
                    continue;
                }
            } else {
                if (!ssid.getWlanId().equals(wlanId5g)) {
                    continue;
                }
            }

            SchedulerAssocRule rule = new SchedulerAssocRule();
            rule.setSsid(ssid.getName());
            rule.setBand(ssid.getRadioId());
            // Action and profile are encoded the same way as in the id-based variant.
            if (ssid.getSchedulerAction() != null && ssid.getSchedulerAction()) {
                rule.setAction(1);
            } else {
                rule.setAction(0);
            }

            if (ssid.getSchedulerId() != null && ssid.getSchedulerId() > 0) {
                Profile profile = profileRepository.findOne(ssid.getSchedulerId());
                if (profile != null) {
                    rule.setProfileId(profile.getId());
                    rule.setProfileName(profile.getName());
                } else {
                    rule.setProfileId(null);
                }
            } else {
                rule.setProfileId(null);
            }

            rules.add(rule);
        }

        config.setRule(rules);
        return config;
    }

    @Override
    public SchedulerAssocAp createSchedulerAssocConfigAp(List<String> ids) {
        SchedulerAssocAp schedulerAssocAp = new SchedulerAssocAp();
        List<SchedulerAssocApRule> rules = new ArrayList<>();

        // Matches ids against every AP in the repository, regardless of site, and returns null
        // when the repository is empty. Unlike the no-argument variant, it also sends each AP's
        // name.
        List<Ap> aps = CollectionUtil.toList(apRepository.findAll());

        if (null == aps || aps.size() == 0) {
            return null;
        }

        // Output follows the order of ids, so a repeated id repeats its rule and an unknown id
        // adds nothing.
        for (String id : ids) {
            for (Ap ap : aps) {
                if (ap.getId().equals(id)) {
                    SchedulerAssocApRule rule = new SchedulerAssocApRule();
                    rule.setMac(ap.getMac());
                    rule.setApName(ap.getName());
                    if (ap.getSchedulerAction() != null && ap.getSchedulerAction()) {
                        rule.setAction(1);
                    } else {
                        rule.setAction(0);
                    }

                    if (ap.getSchedulerId() != null && ap.getSchedulerId() > 0) {
                        Profile profile = profileRepository.findOne(ap.getSchedulerId());
                        if (profile != null) {
                            rule.setProfileId(profile.getId());
                            rule.setProfileName(profile.getName());
                        } else {
                            rule.setProfileId(null);
                        }
                    } else {
                        rule.setProfileId(null);
                    }

                    rules.add(rule);
                }
            }
        }

        schedulerAssocAp.setRule(rules);
        return schedulerAssocAp;
    }

    @Override
    public SchedulerAssocAp createSchedulerAssocConfigAp() {
        SchedulerAssocAp schedulerAssocAp = new SchedulerAssocAp();
        List<SchedulerAssocApRule> rules = new ArrayList<>();

        // Only the site's adopted APs get rules, one each with MAC, action and profile; returns
        // null when the site has none.
        List<Ap> aps = apRepository.findBySiteAndAdopted(SiteHolder.getThreadSite(), true);
        if (CollectionUtils.isEmpty(aps)) {
            return null;
        }

        for (Ap ap : aps) {
            SchedulerAssocApRule rule = new SchedulerAssocApRule();
            rule.setMac(ap.getMac());
            if (ap.getSchedulerAction() != null && ap.getSchedulerAction()) {
                rule.setAction(1);
            } else {
                rule.setAction(0);
            }

            if (ap.getSchedulerId() != null && ap.getSchedulerId() > 0) {
                Profile profile = profileRepository.findOne(ap.getSchedulerId());
                if (profile != null) {
                    rule.setProfileId(profile.getId());
                    rule.setProfileName(profile.getName());
                } else {
                    rule.setProfileId(null);
                }
            } else {
                rule.setProfileId(null);
            }

            rules.add(rule);
        }

        if (CollectionUtils.isEmpty(rules)) {
            return null;
        }
        schedulerAssocAp.setRule(rules);
        return schedulerAssocAp;
    }

    @Override
    public MacFilterAssocConfig createMacFilterAssocConfig(List<String> ids) {
        MacFilterAssocConfig config = new MacFilterAssocConfig();
        List<MacFilterAssocRule> rules = new ArrayList<>();

        // Uses the same lookup as createSchedulerAssocConfig(List): all SSIDs, matched by id and
        // ordered by ids. The filtering action and MAC filter id take the place of the scheduler
        // action and profile.
        List<Ssid> ssids = CollectionUtil.toList(((SsidRepositoryCustom) ssidRepository).findAll());

        for (String id : ids) {
            for (Ssid ssid : ssids) {
                if (ssid.getId().equals(id)) {
                    MacFilterAssocRule rule = new MacFilterAssocRule();
                    rule.setSsid(ssid.getName());
                    rule.setBand(ssid.getRadioId());
                    if (ssid.getFilteringAction() != null && ssid.getFilteringAction()) {
                        rule.setAction(1);
                    } else {
                        rule.setAction(0);
                    }

                    Integer macFilterId = ssid.getMacFilterId();
                    // A positive MAC filter id that resolves sends the list id and name; a null,
                    // zero or dangling id sends a null list id.
                    if (macFilterId != null && macFilterId > 0) {
                        StationMacList macFilter = stationMacListRepository.findOne(macFilterId);
                        if (macFilter != null) {
                            rule.setListId(macFilter.getId());
                            rule.setListName(macFilter.getName());
                        } else {
                            rule.setListId(null);
                        }
                    } else {
                        rule.setListId(null);
                    }

                    rules.add(rule);
                }
            }
        }

        config.setRule(rules);
        return config;
    }

    /**
     * Per-AP variant that feeds the config body. It uses the same null returns and the same WLAN
     * group filter as the per-AP scheduler builder.
     */
    private MacFilterAssocConfig createMacFilterAssocConfig(String apMac) {
        MacFilterAssocConfig config = new MacFilterAssocConfig();
        List<MacFilterAssocRule> rules = new ArrayList<>();

        List<Ssid> ssids = CollectionUtil.toList(
                ssidRepository.findBySiteOrderByIdAsc(SiteHolder.getThreadSite()));

        if (CollectionUtils.isEmpty(ssids)) {
            return null;
        }

        Ap wlanAp = apService.getWlanGroupIdByMac(apMac);
        if (wlanAp == null) {
            logger.debug("[Create MACFilterAssocConfig] fail: AP not found with " + apMac);
            return null;
        }

        String wlanId2g = wlanAp.getWlanGroupId2G();
        String wlanId5g = wlanAp.getWlanGroupId5G();

        for (Ssid ssid : ssids) {
            if (ssid.getRadioId() == 0) {
                if (!ssid.getWlanId().equals(wlanId2g)) {
                    continue;
                }
            } else {
                if (!ssid.getWlanId().equals(wlanId5g)) {
                    continue;
                }
            }

            MacFilterAssocRule rule = new MacFilterAssocRule();
            rule.setSsid(ssid.getName());
            rule.setBand(ssid.getRadioId());
            if (ssid.getFilteringAction() != null && ssid.getFilteringAction()) {
                rule.setAction(1);
            } else {
                rule.setAction(0);
            }

            Integer macFilterId = ssid.getMacFilterId();
            // A positive filter id that resolves sends the list id and name. A positive id that no
            // longer resolves sets neither, and a null or zero id sets the list id to null.
            if (macFilterId != null && macFilterId > 0) {
                StationMacList macList = stationMacListRepository.findOne(macFilterId);
                if (macList != null) {
                    rule.setListId(macList.getId());
                    rule.setListName(macList.getName());
                }
            } else {
                rule.setListId(null);
            }

            rules.add(rule);
        }

        config.setRule(rules);
        return config;
    }

    /**
     * Shared by both createSsidConfig overloads. Builds one SsidC per selected SSID of the radio
     * in the current site, tagged with the given operation code.
     */
    private List<SsidC> createSsidList(int operType, int radioId, List<String> ids) {
        List<SsidC> ssidCs = new ArrayList<>();

        // The site's SSIDs on this radio come back sorted by id, so the output follows SSID id
        // order whatever the order of ids.
        List<Ssid> ssids = ssidRepository.findByRadioIdAndSiteAndSortedById(radioId, SiteHolder.getThreadSite());
        for (Ssid ssid : ssids) {
            // The empty branch keeps the SSID, and any SSID not in ids is skipped; a null ids list
            // skips every SSID.
            if (ids != null && ids.contains(ssid.getId())) {}else{
                continue;
            }

            SsidC ssidC = new SsidC();


            // Unlike createSsidcBySsid, this path copies only the access-control rule and its
            // name, not the access-control enable flag.
            ssidC.setAccessControlRule(ssid.getAccessControlRule());
            ssidC.setAccessControlRuleName(ssid.getAccessControlRuleName());

            ssidC.setId(ssid.getIdInt());
            ssidC.setOperation(operType);

            ssidC.setSsidName(ssid.getName());
            ssidC.setVlanId(ssid.getVlanId());
            ssidC.setSsidBcast(ssid.getBroadcast());
            // Both values come from the SSID's portal id: the portal flag is whether the id
            // exists, and the auth type is looked up from that portal's setting.
            ssidC.setPortal(ssid.portalIdExist());
            ssidC.setAuthType(getSsidAutyType(ssid));
            ssidC.setSsidIsolation(ssid.getIsolation());
            ssidC.setSecurityMode(ssid.getSecurityMode());
            // Security mode 1 copies the WEP mode and only the key slot the key index selects.
            // Mode 2 copies the enterprise WPA fields, including the RADIUS server. Mode 3 copies
            // the PSK fields. Any other mode sends no security fields.
            switch(ssid.getSecurityMode()) {
                case 1://wep
                    ssidC.setWepMode(ssid.getWepMode());
                    ssidC.setWepKeyIndex(ssid.getWepKeyIndex());
                    // Only the active WEP key slot is sent. A key index outside 1 to 4 ends the
                    // method with null, so every SSID already built in this call is lost, not just
                    // this one.
                    switch(ssid.getWepKeyIndex()) {
                        case 1:
                            ssidC.setWepKeyFormat1(ssid.getWepKeyFormat1());
                            ssidC.setWepKeyType1(ssid.getWepKeyType1());
                            ssidC.setWepKeyValue1(ssid.getWepKeyValue1());
                            break;
                        case 2:
                            ssidC.setWepKeyFormat2(ssid.getWepKeyFormat2());
                            ssidC.setWepKeyType2(ssid.getWepKeyType2());
                            ssidC.setWepKeyValue2(ssid.getWepKeyValue2());
                            break;
                        case 3:
                            ssidC.setWepKeyFormat3(ssid.getWepKeyFormat3());
                            ssidC.setWepKeyType3(ssid.getWepKeyType3());
                            ssidC.setWepKeyValue3(ssid.getWepKeyValue3());
                            break;
                        case 4:
                            ssidC.setWepKeyFormat4(ssid.getWepKeyFormat4());
                            ssidC.setWepKeyType4(ssid.getWepKeyType4());
                            ssidC.setWepKeyValue4(ssid.getWepKeyValue4());
                            break;
                        default:
                            return null;
                    }
                    break;
                case 2://wpa
                    ssidC.setWpaVer(ssid.getVersionEnt());
                    ssidC.setWpaCipher(ssid.getEncryptionEnt());
                    ssidC.setWpaServer(ssid.getRadiusServerIp());
                    ssidC.setWpaPort(ssid.getRadiusPort());
                    ssidC.setWpaKey(ssid.getRadiusPasswordEnt());
                    ssidC.setWpaKeyUpdate(ssid.getUpdatePeriodEnt());
                    break;
                case 3://psk
                    ssidC.setPskVer(ssid.getVersionPsk());
                    ssidC.setPskCipher(ssid.getEncryptionPsk());
                    ssidC.setPskKey(ssid.getWirelessPasswordPsk());
                    ssidC.setPskKeyUpdate(ssid.getUpdatePeriodPsk());
                    break;
            }

            ssidCs.add(ssidC);
        }

        return ssidCs;
    }

    //authType用于ap显示此ssid的认证方式
    private Integer getSsidAutyType(Ssid ssid) {
        // Returns null when the SSID has no portal or its portal id no longer resolves. Otherwise
        // it returns the portal's stored auth label mapped through SettingObjectCoverter, the same
        // mapping createPortalConfig uses.
        if (!ssid.portalIdExist()) {
            return null;
        }

        String portalId = ssid.getPortalId();
        PortalSetting ps = portalSettingRepository.findOne(portalId);
        if (ps == null) {
            return null;
        }

        return SettingObjectCoverter.getAuthType(ps.getAuthType());
    }

    private SchedulerRule createSchedulerRule(ProfileTime time) {
        // A null time entry returns null; callers must pass an existing entry.
        if (time == null) {
            return null;
        }

        SchedulerRule rule = new SchedulerRule();
        // allTime is 1 for an all-day entry and 0 otherwise. The start and end hours and minutes
        // are copied in both cases.
        int allTime = time.getAllDay() ? 1 : 0;
        rule.setDayOpt(time.getDayType());

        // index 0 = Monday ... 6 = Sunday
        int[] weekdays = new int[7];
        // The day type label becomes seven 0/1 flags. "Select Days" copies each stored day,
        // "Everyday" sets all seven, "Weekend" sets indices 5 and 6 (Saturday and Sunday), and
        // "Weekday" sets 0 to 4. An unknown label leaves all seven at 0, but the label itself is
        // still sent as dayOpt.
        switch (time.getDayType()) {
            case "Select Days":
                weekdays[4] = time.getDayFri() ? 1 : 0;
                weekdays[0] = time.getDayMon() ? 1 : 0;
                weekdays[5] = time.getDaySat() ? 1 : 0;
                weekdays[6] = time.getDaySun() ? 1 : 0;
                weekdays[3] = time.getDayThu() ? 1 : 0;
                weekdays[1] = time.getDayTue() ? 1 : 0;
                weekdays[2] = time.getDayWed() ? 1 : 0;
                break;
            case "Everyday":
                for (int i = 0; i < 7; i++) {
                    weekdays[i] = 1;
                }
                break;
            case "Weekend":
                for (int i = 0; i < 7; i++) {
                    weekdays[i] = i > 4 ? 1 : 0;
                }
                break;
            case "Weekday":
                for (int i = 0; i < 7; i++) {
                    weekdays[i] = i < 5 ? 1 : 0;
                }
                break;
        }

        rule.setDayMon(weekdays[0]);
        rule.setDayTue(weekdays[1]);
        rule.setDayWed(weekdays[2]);
        rule.setDayThu(weekdays[3]);
        rule.setDayFri(weekdays[4]);
        rule.setDaySat(weekdays[5]);
        rule.setDaySun(weekdays[6]);
        rule.setAllTime(allTime);
        rule.setStartHour(time.getStartTimeH());
        rule.setStartMin(time.getStartTimeM());
        rule.setEndHour(time.getEndTimeH());
        rule.setEndMin(time.getEndTimeM());
        // The time entry's id becomes the rule id, which separates time rules from the
        // profile-level rules that carry none.
        rule.setRuleId(time.getId());

        return rule;
    }

    @Override
    public MacFilterGlobal createMacFilterGlobal(boolean enable) {
        MacFilterGlobal config = new MacFilterGlobal();
        config.setEnable(enable);
        return config;
    }

    @Override
    public SchedulerGlobal createSchedulerGlobal(boolean enable, String mode) {
        SchedulerGlobal config = new SchedulerGlobal();
        config.setEnable(enable);

        // Only the exact string "SSID" maps to 0; any other mode, including a different letter
        // case, maps to 1. mode must not be null.
        Integer modeInt = mode.equals("SSID") ? 0 : 1;
        config.setMode(modeInt);
        return config;
    }

    @Override
    public Led creatLed(boolean enable) {
        Led led = new Led();
        // Sent as "on" or "off", the same form as the SSH and management VLAN switches.
        led.setEnable(enable ? "on" : "off");
        return led;
    }

    @Override
    public EapConfigBody createGlobalConfigBody(String apMac) {
        EapConfigBody configBody = null;
        try {
            // Current site.
            String site = SiteHolder.getThreadSite();
            // Lock-free fast path. If the site has a cached body and SiteHolder does not flag it
            // as refreshed, that body is returned with this AP's associations rebuilt.
            if (!SiteHolder.isGlobalSettingRefreshed(site) && SiteHolder.getSiteGlobalSetting(site) != null) {
                EapConfigBody body = SiteHolder.getSiteGlobalSetting(site);
                if (null != body) {
                    return withApAssoc(body, apMac);
                }
            }
        } catch (Exception ex) {
            // Logs the exception, the stack depth and each frame on its own line, then falls
            // through to the locked build path instead of rethrowing.
            logger.error(ex.toString());
            logger.error("length = " + ex.getStackTrace().length);
            StackTraceElement[] stes = ex.getStackTrace();
            for (StackTraceElement ste : stes) {
                logger.error(ste.toString());
            }
        }

        // Need to build EapConfig.
        configBody = buildGlobalConfigBody(apMac);
        return configBody;
    }

    /**
     * Builds the full config body under the instance lock, then re-checks the per-site cache
     * first. Callers that waited on the lock return the body the first caller stored, so the
     * repositories are not read again apart from the AP's associations. Only a refreshed flag or
     * an empty cache for the site forces a rebuild. Any exception from a builder step goes to the
     * caller, and nothing is cached.
     */
    private synchronized EapConfigBody buildGlobalConfigBody(String apMac) {
            String site = SiteHolder.getThreadSite();
            if (!SiteHolder.isGlobalSettingRefreshed(site) && SiteHolder.getSiteGlobalSetting(site) != null) {
                EapConfigBody body = SiteHolder.getSiteGlobalSetting(site);
                if (null != body) {
                    return withApAssoc(body, apMac);
                }
            }
            EapConfigBody ecb = new EapConfigBody();
            // The global enable, SSH and management VLAN rows are read once here. The global
            // enable row supplies the MAC filter switch, the scheduler switch, the association
            // mode and the LED state used below.
            GlobalEnable globalEnable = globalEnableRepository.findByKeyAndSite("globalEnable", site);
            SshSetting sshSetting = sshSettingRepository.findByKeyAndSite("ssh", site);
            ManagementVlanSetting managementVlanSetting = managementVlanSettingRepository.findByKeyAndSite("managementVlan", site);
            if (globalEnable == null) {
                logger.info("fail to get global enable config for site :" + site);
            }

            // Each radio's advanced part can be null when the site's wireless row is missing or
            // the radio id is out of range; the body takes that null as it is.
            WirelessAdvConfig wirelessAdv2G = createWirelessAdvConfig(0);
            WirelessAdvConfig wirelessAdv5G = createWirelessAdvConfig(1);
            ecb.setWirelessAdv2G(wirelessAdv2G);
            ecb.setWirelessAdv5G(wirelessAdv5G);

            List<PortalConfig> portalConfigList = createPortalConfig();
            ecb.setPortalConfig(portalConfigList);

            // Code 1 with null ids sends every free-authentication policy of the site in id order.
            PortalFreePolicyConfig portalFreePolicyConfig = createPortalFreePolicyConfig(1, null, null);
            ecb.setPortalFreePolicyConfig(portalFreePolicyConfig);

            MacFilterGlobal macFilterGlobal = createMacFilterGlobal(globalEnable.getMacFilteringEnable());
            ecb.setMacFilterGlobal(macFilterGlobal);

            // Code 1 with no filter id takes the full-dump path and sends every list of the site
            // with all its addresses.
            MacFilterConfig macFilterList = createMacFilterConfig(1, null, null, null);
            ecb.setMacFilterList(macFilterList);

            // The association builders for this body take the AP MAC, so only SSIDs in that AP's
            // 2.4G and 5G WLAN groups are sent. The cached body is keyed by site only, so these
            // associations are rebuilt for the requesting AP whenever the cached body is returned.
            MacFilterAssocConfig macFilterAssocConfig = createMacFilterAssocConfig(apMac);
            ecb.setMacFilterAssoc(macFilterAssocConfig);

            // The scheduler switch and the association mode both come from the global enable row;
            // a mode of "SSID" becomes 0 and anything else 1.
            SchedulerGlobal schedulerGlobal = createSchedulerGlobal(globalEnable.getSchedulerEnable(), globalEnable.getAssociationMode());
            ecb.setSchedulerGlobal(schedulerGlobal);

            // Same full dump for schedulers: every profile of the site followed by its time
            // entries.
            SchedulerConfig schedulerConfig = createSchedulerConfig(1, null, null, null);
            ecb.setSchedulerList(schedulerConfig);

            SchedulerAssocConfig schedulerAssocConfig = createSchedulerAssocConfig(apMac);
            ecb.setSchedulerAssoc(schedulerAssocConfig);

            // This part covers all adopted APs of the site, does not depend on apMac and is not
            // rebuilt by withApAssoc.
            SchedulerAssocAp schedulerAssocAp = createSchedulerAssocConfigAp();
            ecb.setSchedulerAssocAp(schedulerAssocAp);

            // Either radio's QoS part is null when the QoS row is missing or its EDCA lists are
            // not 16 long.
            QosConfig qosConfig2G = createQoSConfig(0);
            QosConfig qosConfig5G = createQoSConfig(1);
            ecb.setQosConfig2G(qosConfig2G);
            ecb.setQosConfig5G(qosConfig5G);

            LogConfig logConfig = createLogConfig();
            ecb.setLogSetting(logConfig);

            Led led = creatLed(globalEnable.getLedOn());
            ecb.setLed(led);

            // The SSH part is null when the site has no "ssh" row.
            SshConfig ssh = createSSHConfig(sshSetting);
            ecb.setSsh(ssh);

            ManagementVlanConfig managementVlan = createManagementVlanConfig(managementVlanSetting);
            ecb.setManagementVlan(managementVlan);

            // Clears id, site and key on the entity before it is embedded in the body, so those
            // fields are not sent to the device. A missing band-steering row leaves the part unset.
            BandSteering bs = bandSteeringRepository.findByKeyAndSite("bandSteering", site);
            if (bs != null) {
                bs.setId(null);
                bs.setSite(null);
                bs.setKey(null);
                ecb.setBandSteering(bs);
            } else {
                logger.warn("Missing bandSteering of site {}.", site);
            }

            // Stores the finished body for the site through SiteHolder; the cache checks above and
            // in createGlobalConfigBody read it back on later calls.
            SiteHolder.refreshSiteGlobalSetting(site, ecb);
            return ecb;
    }

    /**
     * Replaces the two SSID association parts of the given body with ones built for apMac and
     * leaves every other part unchanged. Each cache hit goes through here, so these two parts
     * always match the requesting AP. Either part can be null when the site has no SSIDs or the
     * MAC does not resolve.
     */
    private EapConfigBody withApAssoc(EapConfigBody body, String apMac) {
        body.setMacFilterAssoc(createMacFilterAssocConfig(apMac));
        body.setSchedulerAssoc(createSchedulerAssocConfig(apMac));
        return body;
    }

    @Override
    public SsidC createSsidcBySsid(Ssid ssid, int operType) {
        // Single-SSID form of the loop body in createSsidList, with the access-control enable flag
        // added. Security fields follow the same rules, and a WEP key index outside 1 to 4 returns
        // null.
        SsidC ssidC = new SsidC();
        ssidC.setAccessCtrl(ssid.getAccessControl());
        ssidC.setAccessControlRule(ssid.getAccessControlRule());
        ssidC.setAccessControlRuleName(ssid.getAccessControlRuleName());
        ssidC.setId(ssid.getIdInt());
        ssidC.setOperation(operType);
        ssidC.setSsidName(ssid.getName());
        ssidC.setVlanId(ssid.getVlanId());
        ssidC.setSsidBcast(ssid.getBroadcast());
        ssidC.setPortal(ssid.portalIdExist());
        ssidC.setAuthType(getSsidAutyType(ssid));
        ssidC.setSsidIsolation(ssid.getIsolation());
        ssidC.setSecurityMode(ssid.getSecurityMode());

        switch(ssid.getSecurityMode()) {
            case 1://wep
                ssidC.setWepMode(ssid.getWepMode());
                ssidC.setWepKeyIndex(ssid.getWepKeyIndex());
                switch(ssid.getWepKeyIndex()) {
                    case 1:
                        ssidC.setWepKeyFormat1(ssid.getWepKeyFormat1());
                        ssidC.setWepKeyType1(ssid.getWepKeyType1());
                        ssidC.setWepKeyValue1(ssid.getWepKeyValue1());
                        break;
                    case 2:
                        ssidC.setWepKeyFormat2(ssid.getWepKeyFormat2());
                        ssidC.setWepKeyType2(ssid.getWepKeyType2());
                        ssidC.setWepKeyValue2(ssid.getWepKeyValue2());
                        break;
                    case 3:
                        ssidC.setWepKeyFormat3(ssid.getWepKeyFormat3());
                        ssidC.setWepKeyType3(ssid.getWepKeyType3());
                        ssidC.setWepKeyValue3(ssid.getWepKeyValue3());
                        break;
                    case 4:
                        ssidC.setWepKeyFormat4(ssid.getWepKeyFormat4());
                        ssidC.setWepKeyType4(ssid.getWepKeyType4());
                        ssidC.setWepKeyValue4(ssid.getWepKeyValue4());
                        break;
                    default:
                        return null;
                }
                break;
            case 2://wpa
                ssidC.setWpaVer(ssid.getVersionEnt());
                ssidC.setWpaCipher(ssid.getEncryptionEnt());
                ssidC.setWpaServer(ssid.getRadiusServerIp());
                ssidC.setWpaPort(ssid.getRadiusPort());
                ssidC.setWpaKey(ssid.getRadiusPasswordEnt());
                ssidC.setWpaKeyUpdate(ssid.getUpdatePeriodEnt());
                break;
            case 3://psk
                ssidC.setPskVer(ssid.getVersionPsk());
                ssidC.setPskCipher(ssid.getEncryptionPsk());
                ssidC.setPskKey(ssid.getWirelessPasswordPsk());
                ssidC.setPskKeyUpdate(ssid.getUpdatePeriodPsk());
                break;
        }
        return ssidC;
    }

    //获取PC的系统时间，发送给AP
    @Override
    public TimeConfig createPCTimeConfig() {
        TimeConfig config = new TimeConfig();
        Date pcTime = new Date();
        // Date.getTimezoneOffset gives UTC minus local time in minutes, so 720 minus it is the
        // local offset plus 720. A host at UTC+8 gets -480 and sends 1200; a host at UTC-5 gets
        // 300 and sends 420.
        config.setTimeZone(720 - pcTime.getTimezoneOffset());
        SimpleDateFormat formatDate = new SimpleDateFormat("yyyy/MM/dd");
        SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm:ss");
        config.setDate(formatDate.format(pcTime));
        config.setTime(formatTime.format(pcTime));
        // Both formats use the default locale's calendar. When that is the Buddhist calendar, the
        // year field is reduced by 543 and the month and day strings are kept as formatted, so the
        // device receives a Gregorian year.
        if("buddhist".equals(formatDate.getCalendar().getCalendarType())){
            logger.debug("buddhist calendar, adjust year...");
            String oldDate = config.getDate();
            String[] oldDates = oldDate.split("/");
            int newYear = Integer.valueOf(oldDates[0]) - 543;
            config.setDate( newYear + "/" + oldDates[1] + "/" + oldDates[2]);
        }
        return config;
    }

    @Override
    public SsidRateLimit createSsidRateLimit(int ssid, RateLimit rateLimit, String ssidName, int radioId) {
        // A negative SSID index or a missing rate limit returns null; otherwise the enable flag
        // and both limits are copied from rateLimit unchanged.
        if (ssid < 0 || rateLimit == null) {
            return null;
        }
        SsidRateLimit ssidRateLimit = new SsidRateLimit();
        ssidRateLimit.setEnable(rateLimit.isEnable());
        ssidRateLimit.setDownLimit(rateLimit.getDownLimit());
        ssidRateLimit.setUpLimit(rateLimit.getUpLimit());
        ssidRateLimit.setId(ssid);
        ssidRateLimit.setSsidName(ssidName);
        ssidRateLimit.setRadioId(radioId);
        return ssidRateLimit;
    }

    @Override
    public List<SsidRateLimit> createSsidRateLimits(int radioId, String wlanId) {
        // Returns null, not an empty list, when no SSID of the site matches the radio and WLAN
        // group. Each matching SSID must have a rate limit object, since its fields are read
        // directly.
        List<Ssid> ssids = ssidRepository.findByRadioIdAndSiteAndWlanId(radioId, SiteHolder.getThreadSite(), wlanId);
        if (CollectionUtils.isEmpty(ssids)) {
            return null;
        }
        List<SsidRateLimit> limits = new ArrayList<>();
        for (Ssid ssid : ssids) {
            SsidRateLimit srl = new SsidRateLimit();
            srl.setId(ssid.getIdInt());
            srl.setEnable(ssid.getRateLimit().isEnable());
            srl.setDownLimit(ssid.getRateLimit().getDownLimit());
            srl.setUpLimit(ssid.getRateLimit().getUpLimit());
            srl.setSsidName(ssid.getName());
            // The radio id is taken from the SSID itself, which equals the radioId argument
            // because the query filters on it.
            srl.setRadioId(ssid.getRadioId());
            limits.add(srl);
        }
        return limits;
    }

    // ---- EapConfigFactory: the builder as the 012 monitor services see it ----

    @Autowired private MeshSettingRepository meshSettingRepository;
    @Autowired private IRoamingSettingRepository roamingSettingRepository;
    @Autowired private ClientRepository clientRepository;
    @Autowired private RoamingService roamingService;
    @Autowired private MeshTopologyService meshService;

    /**
     * Marks the cached config as stale, as setNeedRefresh does.
     */
    @Override
    public void flushPendingConfig() {
        setNeedRefresh();
    }

    @Override
    public SsidConfig createSsidConfigByIndex(int radioId, String wlanId) {
        // Delegates to createSsidConfig(radioId, wlanId), so a blank wlanId or a group with no
        // SSIDs gives null.
        return createSsidConfig(radioId, wlanId);
    }

    @Override
    public List<PortalConfig> createPortalConfigs() {
        return createPortalConfig();
    }

    @Override
    public TimeConfig createTimeZoneConfig() {
        // Uses the host clock and zone through createPCTimeConfig, not the stored "time" row that
        // createTimeConfig reads.
        return createPCTimeConfig();
    }

    @Override
    public QosConfig createQosConfig(Integer radioId) {
        // Same null rules as createQoSConfig: a missing row, a wrong EDCA list size or a radio
        // other than 0 or 1 gives null.
        return createQoSConfig(radioId);
    }

    @Override
    public DaylightSaving createDaylightSavingConfig() {
        return createDaylightSaving();
    }

    @Override
    public SshConfig createSshConfig(SshSetting sshSetting) {
        return createSSHConfig(sshSetting);
    }

    @Override
    public SchedulerAssocAp createSchedulerAssocAp(List<String> ids) {
        return createSchedulerAssocConfigAp(ids);
    }

    @Override
    public SchedulerAssocAp createEmptySchedulerAssocAp() {
        // Returns the adopted-AP rules from createSchedulerAssocConfigAp(), or null when the site
        // has no adopted AP.
        return createSchedulerAssocConfigAp();
    }

    @Override
    public Led createLedConfig(boolean ledOn) {
        return creatLed(ledOn);
    }

    @Override
    public SsidC createSsidC(Ssid ssid, int operType) {
        // Delegates to createSsidcBySsid, so a WEP SSID with a key index outside 1 to 4 gives
        // null.
        return createSsidcBySsid(ssid, operType);
    }

    @Override
    public List<SsidRateLimit> createSsidRateLimitList(int radioId, String wlanId) {
        return createSsidRateLimits(radioId, wlanId);
    }

    /**
     * The site's global body with its mesh part (from the site's mesh setting) and roaming info.
     * The body is the one cached for the site, so these parts are refreshed on every call.
     */
    @Override
    public EapConfigBody createEapConfigBody(String apMac) {
        // Goes through the cached path, so the mesh and roaming parts set below land on the body
        // that createGlobalConfigBody returned.
        EapConfigBody body = createGlobalConfigBody(apMac);
        if (body == null) {
            return null;
        }
        String site = SiteHolder.getThreadSite();
        // A missing mesh setting is logged and leaves the body's mesh part as it was.
        MeshSetting meshSetting = meshSettingRepository.findByKeyAndSite("mesh", site);
        if (meshSetting != null) {
            body.setMesh(createMeshFromSetting(meshSetting));
        } else {
            logger.error("Missing meshSetting of site {}.", site);
        }
        // Replaces whatever roaming info the body held with a fresh one built from the site's
        // roaming switches.
        body.setIssuedRoamingInfo(createIssuedRoamingInfo());
        return body;
    }

    /**
     * Null when the client has no rate-limit setting.
     */
    @Override
    public ClientRateLimit createClientRateLimit(String mac, String site, ClientRateLimitSetting setting) {
        if (setting == null) {
            return null;
        }
        ClientRateLimit clientRateLimit = new ClientRateLimit();
        // Copies the MAC and the download and upload limits as given; no limit is checked here.
        clientRateLimit.setMac(mac);
        clientRateLimit.setDown(setting.getDownloadRateLimit());
        clientRateLimit.setUp(setting.getUploadRateLimit());
        return clientRateLimit;
    }

    /**
     * Action 1 with the limits of every client of the site that has an up or down limit (a null
     * site is "Default"); the list is sent even when empty.
     */
    @Override
    public ClientRateConfig createClientRateConfig(String site) {
        if (site == null) {
            site = "Default";
        }
        ClientRateConfig clientRateConfig = new ClientRateConfig();
        clientRateConfig.setAction(1);
        List<ClientRateLimit> limits = new ArrayList<>();
        List<Client> clients = clientRepository.findBySite(site);
        if (!CollectionUtils.isEmpty(clients)) {
            for (Client client : clients) {
                ClientRateLimitSetting setting = client.getClientRateLimitSetting();
                // A client is included when either limit is above zero. For example, down 0 and up
                // 512 is included, while both at 0 or no setting at all is left out.
                if (setting != null && (setting.getDownloadRateLimit() > 0 || setting.getUploadRateLimit() > 0)) {
                    limits.add(createClientRateLimit(client.getMac(), site, setting));
                }
            }
        }
        clientRateConfig.setClientRateLimit(limits);
        return clientRateConfig;
    }

    /**
     * The site's mesh setting (when there is one) and the child APs of this AP.
     */
    @Override
    public Mesh createMeshConfig(String mac) {
        MeshSetting meshSetting = meshSettingRepository.findByKeyAndSite("mesh", SiteHolder.getThreadSite());
        Mesh mesh;
        if (meshSetting != null) {
            mesh = createMeshFromSetting(meshSetting);
        } else {
            // Without a mesh setting, a bare mesh with only the new-config marker is sent, so the
            // child list is its only content.
            mesh = new Mesh();
            mesh.setIsNewConfig(1);
        }
        // Children come from the AP's own mesh configuration and its site; an unknown MAC leaves
        // the child list unset.
        Ap ap = apRepository.findByMac(mac);
        if (ap != null) {
            mesh.setConfigChildAPList(createChildApConfigs(ap.getMeshConf(), ap.getSite()));
        }
        return mesh;
    }

    /**
     * One add entry (action 1) per child AP, with the child's own adopt credentials or else the
     * site's user account; the password is encoded. A pending AP uses the thread's site.
     */
    @Override
    public List<ConfigChildAP> createChildApConfigs(MeshConf meshConf, String site) {
        if (site == null || site.equals("PENDING-SITE")) {
            site = SiteHolder.getThreadSite();
        }
        List<ConfigChildAP> configChildAPs = new ArrayList<>();
        if (meshConf == null || CollectionUtils.isEmpty(meshConf.getChildApMacs())) {
            return configChildAPs;
        }
        // The site's "userAccount" row is loaded once before the loop and serves as fallback
        // credentials for every child.
        UserAccountSetting account = userAccountSettingRepository.findByKeyAndSite("userAccount", site);
        for (String childMac : meshConf.getChildApMacs()) {
            ConfigChildAP configChildAP = new ConfigChildAP();
            configChildAP.setMac(childMac);
            configChildAP.setAction(1);
            Ap child = apRepository.findByMac(childMac);
            // A child with neither stored adopt info nor a site account gets an entry with only
            // its MAC and action, and no credentials.
            if (child != null && child.getAdoptInfo() != null) {
                configChildAP.setUsername(child.getAdoptInfo().getUsername());
                configChildAP.setPassword(MD5Util.md5(child.getAdoptInfo().getPassword()));
            } else if (account != null) {
                configChildAP.setUsername(account.getUserName());
                configChildAP.setPassword(MD5Util.md5(account.getPassword()));
            }
            configChildAPs.add(configChildAP);
        }
        return configChildAPs;
    }

    /**
     * Fills the template (changed in place) with the new AP's children; an AP linked wirelessly
     * always gets mesh enabled. Null without a template.
     */
    @Override
    public Mesh createMeshFromTemplate(Mesh mesh, String newApMac) {
        if (mesh == null) {
            logger.error("missing mesh setting");
            return null;
        }
        // An unknown new AP leaves the template unchanged. A known AP replaces the child list and,
        // when wirelessly linked, the whole ConfigMesh with one that sets only enable 1.
        Ap newAp = apRepository.findByMac(newApMac);
        if (newAp != null) {
            mesh.setConfigChildAPList(createChildApConfigs(newAp.getMeshConf(), newAp.getSite()));
            if (Boolean.TRUE.equals(newAp.getWirelessLinked())) {
                ConfigMesh configMesh = new ConfigMesh();
                configMesh.setEnable(1);
                mesh.setConfigMesh(configMesh);
            }
        }
        return mesh;
    }

    @Override
    public Mesh createMeshFromSetting(MeshSetting meshSetting) {
        Mesh mesh = new Mesh();
        mesh.setIsNewConfig(1);
        ConfigMesh configMesh = new ConfigMesh();
        // Mesh on and off map to 1 and 0. The default gateway flag and address go into the target
        // IP part as stored.
        configMesh.setEnable(meshSetting.isMeshEnable() ? 1 : 0);
        mesh.setConfigMesh(configMesh);
        ConfigTargetIP configTargetIP = new ConfigTargetIP();
        configTargetIP.setEnable(meshSetting.getDefGatewayEnable());
        configTargetIP.setTargetIP(meshSetting.getGateway());
        mesh.setConfigTargetIP(configTargetIP);
        return mesh;
    }

    /**
     * The roaming switches of the thread's site; the site must have a roaming setting.
     */
    @Override
    public IssuedRoamingInfo createIssuedRoamingInfo() {
        RoamingSetting roamingSetting = roamingSettingRepository.findByKeyAndSite("roaming", SiteHolder.getThreadSite());
        IssuedRoamingInfo info = new IssuedRoamingInfo();
        // Only the three switches are set here; neighbor lists and the neighbor request are added
        // later by fillEapConfigBody.
        info.setFastRoaming(roamingSetting.getFastRoaming());
        info.setDualBand11kReport(roamingSetting.getDualBand11kReport());
        info.setForceDisassociation(roamingSetting.getForceDisassociation());
        return info;
    }

    /**
     * For a roaming-capable AP with pending targets: "neighborList" puts its neighbor lists (each
     * neighbor with its mesh hop) into the roaming info, "getNeighbor" asks the AP to report its
     * neighbors.
     */
    @Override
    public void fillEapConfigBody(EapConfigBody eapConfigBody, String apMac, DeviceMisc misc) {
        // Targets are the pending items StatusTracker holds for this MAC. With none, or when
        // CommonUtils.supportsRoaming rejects the device data, the body is left untouched.
        Set<String> targets = StatusTracker.getTargets(apMac);
        if (CollectionUtils.isEmpty(targets) || !CommonUtils.supportsRoaming(misc)) {
            return;
        }
        if (targets.contains("neighborList")) {
            // Null lists are skipped. Each neighbor's hop is written in place on the fetched
            // objects from MeshTopologyService. The lists go into the body's existing roaming
            // info, or into a new one, and an empty fetch changes nothing.
            List<ApNeighborList> neighborLists = roamingService.getApNeighborListsByMac(apMac);
            if (!CollectionUtils.isEmpty(neighborLists)) {
                List<ApNeighborList> updated = new ArrayList<>();
                for (ApNeighborList neighborList : neighborLists) {
                    if (neighborList == null) {
                        continue;
                    }
                    if (!CollectionUtils.isEmpty(neighborList.getApList())) {
                        for (RoamingRelatedAp neighbor : neighborList.getApList()) {
                            neighbor.setHop(meshService.getHop(neighbor.getMac()));
                        }
                    }
                    updated.add(neighborList);
                }
                IssuedRoamingInfo info = eapConfigBody.getIssuedRoamingInfo();
                if (info == null) {
                    info = new IssuedRoamingInfo();
                }
                info.setApNeighborLists(updated);
                eapConfigBody.setIssuedRoamingInfo(info);
            }
        }
        // Independent of "neighborList": when both targets are present, the request flag is added
        // to the same roaming info that now holds the lists.
        if (targets.contains("getNeighbor")) {
            IssuedRoamingInfo info = eapConfigBody.getIssuedRoamingInfo();
            if (info == null) {
                info = new IssuedRoamingInfo();
            }
            info.setRequestNeighbor(1);
            eapConfigBody.setIssuedRoamingInfo(info);
        }
    }
}
