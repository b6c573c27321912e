/*
 * Builds the configuration objects the controller sends to access points. It reads stored settings
 * through Spring Data repositories and the injected services, then turns them into device-side
 * config types such as SsidConfig, QosConfig, SchedulerConfig and Mesh. Many builders find their
 * data through SiteHolder.getThreadSite(), so the caller must bind a site to the thread first; the
 * others work from their arguments plus repository lookups. buildSiteConfigBody runs most of the
 * single builders, packs the results into one EapConfigBody and caches it through SiteHolder, and
 * createSiteGlobalConfigBody reads that cache first and flattens it into a keyed map. Per-SSID
 * builders emit one entry per band (radio 0 for 2.4G, 1 for 5G), and the AP-specific variants
 * apply per-AP SSID name overrides and drop 5G rules for APs without 5G support.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.eap.bean.ClientRateLimitSetting;
import com.elranex.eap.domain.eap.bean.SsidOverride;
import com.elranex.eap.domain.eapsetting.ClientRateConfig;
import com.elranex.eap.domain.eapsetting.ClientRateLimit;
import com.elranex.eap.domain.eapsetting.DaylightSaving;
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
import com.elranex.eap.domain.eapsetting.URLPortalFreePolicy;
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
import com.elranex.eap.domain.roaming.document.RoamingSetting;
import com.elranex.eap.domain.roaming.json.issue.IssuedRoamingInfo;
import com.elranex.eap.context.SiteHolder;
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
import com.elranex.eap.monitor.globalsetting.repo.StationMacListRepository;
import com.elranex.eap.monitor.globalsetting.repo.TimeSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.WirelessSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.impl.BandSteeringRepository;
import com.elranex.eap.monitor.globalsetting.service.AccessControlServiceI;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingServiceI;
import com.elranex.eap.monitor.globalsetting.service.MessageObjectBuilderI;
import com.elranex.eap.monitor.globalsetting.service.SsidSettingServiceI;
import com.elranex.eap.monitor.mesh.service.StatMeshServiceI;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.monitor.service.ClientServiceI;
import com.elranex.eap.monitor.monitor.service.RogueServiceI;
import com.elranex.eap.monitor.roaming.service.IRoamingService;
import com.elranex.eap.monitor.session.cache.SessionCache;
import com.elranex.eap.monitor.record.tracker.RecordTracker;
import com.elranex.eap.builder.SettingObjectCoverter;
import com.elranex.eap.adapter.ConfigConverter;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.encode.IdEncoder;
import com.elranex.eap.util.band.BandUtil;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

import sun.util.BuddhistCalendar;

/**
 * A Spring component registered as messageObjectBuilder and shared by every caller under the
 * default singleton scope. Its fields are collaborators plus the needRefresh flag and a static
 * string, so per-call context comes only from the thread site and from method arguments.
 */
@KeepClass
@Component("messageObjectBuilder")
public class MessageObjectBuilder implements MessageObjectBuilderI{
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    @Autowired
    private LogSettingRepository logSettingRepository;
    @Autowired
    private PortalSettingRepository portalSettingRepository;
    @Autowired
    private QosSettingRepository qosSettingRepository;
    @Autowired
    private TimeSettingRepository timeSettingRepository;
    @Autowired
    private WirelessSettingRepository wirelessSettingRepository;
    @Autowired
    private GlobalEnableRepository globalEnableRepository;
    @Autowired
    private SshSettingRepository sshSettingRepository;
    @Autowired
    private ManagementVlanSettingRepository managementVlanSettingRepository;
    @Autowired
    private FreeAuthenticationRepository freeAuthenticationRepository;
    @Autowired
    private ProfileRepository profileRepository;
    @Autowired
    private StationMacListRepository stationMacListRepository;
    @Autowired
    private ApRepository apRepository;
    @Autowired
    private MacAddressRepository macAddressRepository;
    @Autowired
    private ProfileTimeRepository profileTimeRepository;

    private SsidSettingServiceI ssidSettingService;

    @Autowired
    private BandSteeringRepository bandSteeringRepository;

    /**
     * Autowired like the private repositories but public; it backs the portal SSID lookup, the
     * rate-limit builders and collectSsidConfigs.
     */
    @Autowired
    public SsidRepository ssidRepository;

    /**
     * Set only through setApService; the mesh builders use it to resolve parent and child APs by
     * MAC.
     */
    public ApServiceI apService;

    private ClientServiceI clientService;

    /**
     * Supplies the mesh setting, the roaming setting and the site user account, so createMesh,
     * createConfigChildAPList, createRoamingConfig and buildSiteConfigBody need it to be set.
     */
    private GlobalSettingServiceI globalService;

    /**
     * Used only by addDataConf to generate per-AP neighbor lists.
     */
    private IRoamingService roamingService;

    private StatMeshServiceI statMeshService;

    /**
     * Read only in buildSiteConfigBody, for the rogue AP trust list of the thread site.
     */
    private RogueServiceI rogueService;

    /**
     * Read only in buildSiteConfigBody, where its site subnets become the access control rules.
     */
    private AccessControlServiceI accessService;

    public void setLogSettingRepository(LogSettingRepository logSettingRepository) {
        this.logSettingRepository = logSettingRepository;
    }

    public void setPortalSettingRepository(PortalSettingRepository portalSettingRepository) {
        this.portalSettingRepository = portalSettingRepository;
    }

    public void setQosSettingRepository(QosSettingRepository qosSettingRepository) {
        this.qosSettingRepository = qosSettingRepository;
    }

    public void setTimeSettingRepository(TimeSettingRepository timeSettingRepository) {
        this.timeSettingRepository = timeSettingRepository;
    }

    public void setWirelessSettingRepository(WirelessSettingRepository wirelessSettingRepository) {
        this.wirelessSettingRepository = wirelessSettingRepository;
    }

    public void setGlobalEnableRepository(GlobalEnableRepository globalEnableRepository) {
        this.globalEnableRepository = globalEnableRepository;
    }

    public void setSshSettingRepository(SshSettingRepository sshSettingRepository) {
        this.sshSettingRepository = sshSettingRepository;
    }

    public void setManagementVlanSettingRepository(
            ManagementVlanSettingRepository managementVlanSettingRepository) {
        this.managementVlanSettingRepository = managementVlanSettingRepository;
    }

    public void setFreeAuthenticationRepository(
            FreeAuthenticationRepository freeAuthenticationRepository) {
        this.freeAuthenticationRepository = freeAuthenticationRepository;
    }

    public void setProfileRepository(ProfileRepository profileRepository) {
        this.profileRepository = profileRepository;
    }

    public void setStationMacListRepository(StationMacListRepository stationMacListRepository) {
        this.stationMacListRepository = stationMacListRepository;
    }

    public void setApRepository(ApRepository apRepository) {
        this.apRepository = apRepository;
    }

    public void setMacAddressRepository(MacAddressRepository macAddressRepository) {
        this.macAddressRepository = macAddressRepository;
    }

    public void setProfileTimeRepository(ProfileTimeRepository profileTimeRepository) {
        this.profileTimeRepository = profileTimeRepository;
    }

    public void setSsidSettingService(SsidSettingServiceI ssidSettingService) {
        this.ssidSettingService = ssidSettingService;
    }

    public void setBandSteeringRepository(BandSteeringRepository bandSteeringRepository) {
        this.bandSteeringRepository = bandSteeringRepository;
    }

    public void setSsidRepository(SsidRepository ssidRepository) {
        this.ssidRepository = ssidRepository;
    }

    public void setApService(ApServiceI apService) {
        this.apService = apService;
    }

    public void setClientService(ClientServiceI clientService) {
        this.clientService = clientService;
    }

    public void setGlobalService(GlobalSettingServiceI globalService) {
        this.globalService = globalService;
    }

    public void setRoamingService(IRoamingService roamingService) {
        this.roamingService = roamingService;
    }

    public void setStatMeshService(StatMeshServiceI statMeshService) {
        this.statMeshService = statMeshService;
    }

    public void setRogueService(RogueServiceI rogueService) {
        this.rogueService = rogueService;
    }

    public void setAccessService(AccessControlServiceI accessService) {
        this.accessService = accessService;
    }

    /**
     * Declared volatile so that a true written by setNeedRefresh on one thread is seen by readers
     * on other threads without extra locking; it starts as true.
     */
    private volatile boolean needRefresh = true; //by default need refresh
    private static String globalConfigBodyJson;

    /**
     * This method has to be called when relative attribute changed
     */
    @Override
    public void setNeedRefresh() {
        // A plain volatile write with no lock, so calling it repeatedly or from several threads
        // only leaves the flag true.
        this.needRefresh = true;
    }

    @Override
    public SsidConfig createSsidConfig(int operType, int radioId, Ssid ssid){
        // Wraps one SSID into a one-element list for the given radio. radioId is copied as given
        // and is not checked against the SSID's bands, unlike createSsidConfigList.
        List<SsidC> ssidCList = new ArrayList<>();
        ssidCList.add(toSsidC(operType,ssid));
        SsidConfig ssidConfig = new SsidConfig();
        ssidConfig.setRadioId(radioId);
        ssidConfig.setSsid(ssidCList);
        return ssidConfig;
    }

    @Override
    public List<SsidConfig> createSsidConfigList(Integer operType2G
                                               , Integer operType5G, List<Ssid> ssidList) {
        // At least one band needs an operation code; with both null there is no radio to build
        // for, so null is returned and the failure is logged.
        if(operType2G == null && operType5G == null){
            logger.error("Invalid empty input, operType2G and operType5G is null");
            return null;
        }
        // An empty or null SSID list returns null rather than an empty list, so callers must
        // null-check the result.
        if(CollectionUtils.isEmpty(ssidList)){
            logger.debug("ssid list is empty, no need to create ssid config");
            return null;
        }
        List<SsidConfig> ssidConfigList = new ArrayList<>();

        // A null per-band list marks that band as not requested; fillSsidConfigs skips a band
        // whose list or operation code is null.
        List<SsidC> ssidCList2g = null;//ssids for 2G
        if (operType2G != null) {
            ssidCList2g = new ArrayList<>();
        }

        List<SsidC> ssidCList5g = null;//ssids for 5G
        if (operType5G != null) {
            ssidCList5g = new ArrayList<>();
        }

        // Fills both band lists in one pass, so an SSID carrying both bands lands in both lists,
        // each copy with its own band's operation code.
        fillSsidConfigs(ssidList,operType2G,ssidCList2g,operType5G,ssidCList5g);
        // A radio whose list stayed empty is left out. For example, operType2G=1 and
        // operType5G=null with two 2.4G SSIDs gives one SsidConfig with radioId 0 and two entries.
        // If no SSID matches a requested band, the method returns an empty list, not null.
        if(!CollectionUtils.isEmpty(ssidCList2g)){
            SsidConfig ssidConfig2G = new SsidConfig();
            ssidConfig2G.setRadioId(0);
            ssidConfig2G.setSsid(ssidCList2g);
            ssidConfigList.add(ssidConfig2G);
        }

        if(!CollectionUtils.isEmpty(ssidCList5g)){
            SsidConfig ssidConfig5G = new SsidConfig();
            ssidConfig5G.setRadioId(1);
            ssidConfig5G.setSsid(ssidCList5g);
            ssidConfigList.add(ssidConfig5G);
        }
        return ssidConfigList;
    }

    @Override
    public List<SsidConfig> createSsidConfigList(Integer operType2G
            , Integer operType5G, Ssid ssid) {
        // Delegates to the list overload, so the null and empty checks there also apply; a null
        // ssid makes a one-element list holding null, which passes the emptiness check.
        List<Ssid> ssidList = new ArrayList<Ssid>();
        ssidList.add(ssid);
        return createSsidConfigList(operType2G, operType5G, ssidList);
    }

    @Override
    public List<SsidConfig> createSsidConfigs(String wlanId) {
        // A null or empty wlanId returns null before any lookup.
        if(StringUtil.isEmpty(wlanId)){
            return null;
        }
        List<Ssid> ssidList = ssidSettingService.getSsidsByWlanId(wlanId);
        // Operation code 1 is used for both bands, so every SSID of the WLAN is emitted for each
        // band it carries; the null results of the list overload pass straight through.
        return createSsidConfigList(1, 1, ssidList);
    }

    /**
     * This method only create one radio configuration at one time
     * @param radioId  0 or 1
     * @return  null when error
     */
    @Override
    public WirelessAdvConfig createWirelessAdvConfig(Integer radioId) {
        // radioId is unboxed here, so a null argument throws NullPointerException instead of
        // returning null. Only 0 (2.4G) and 1 (5G) are accepted.
        if(radioId != 0 && radioId != 1){
            return null;
        }
        WirelessAdvConfig wirelessConfig = new WirelessAdvConfig();
        // The setting is the one stored under the key "wireless" for the thread site; with no
        // thread site the lookup runs with a null site.
        String threadSite = SiteHolder.getThreadSite();
        Wireless wirelessSetting = wirelessSettingRepository.findByKeyAndSite("wireless", threadSite);

        // A site with no wireless document returns null, and buildSiteConfigBody then stores null
        // for that radio.
        if(wirelessSetting == null){
            logger.info("fail to get advanced setting for site : " + threadSite);
            return null;
        }
        wirelessConfig.setRadioId(radioId);
        // Both rate masks start at 0 and are overwritten from the setting; a null mask from the
        // setting leaves every matching rate field unset.
        Integer basicRate = 0;
        Integer supportRate = 0;
        switch (radioId){
            case 0:
                wirelessConfig.setBeaconInterval(wirelessSetting.getBeaconInterval2g());
                wirelessConfig.setDtimPeriod(wirelessSetting.getDtimPeriod2g());
                wirelessConfig.setFragThreshold(wirelessSetting.getFragmentationThreshold2g());
                wirelessConfig.setAirtimeFairness(wirelessSetting.getAirtimeFairness2g());
                wirelessConfig.setMcsIndex(wirelessSetting.getMcsIndex2g());
                wirelessConfig.setRtsThreshold(wirelessSetting.getRtsThreshold2g());

                // The basic-rate mask is read one bit at a time from the lowest bit: bit 0 goes to
                // the 54 field, then 48, 36, 24, 18, 12, 11, 9, 6, 5, 2, and bit 11 goes to the 1
                // field. For example, 5 (binary 101) sets BRate54=1, BRate48=0, BRate36=1 and all
                // the rest 0. Bits above bit 11 are dropped.
                basicRate = wirelessSetting.getBasicRate2g();
                supportRate = wirelessSetting.getSupportRate2g();
                if(basicRate != null) {
                    wirelessConfig.setBRate54(basicRate % 2); basicRate /= 2;
                    wirelessConfig.setBRate48(basicRate % 2); basicRate /= 2;
                    wirelessConfig.setBRate36(basicRate % 2); basicRate /= 2;
                    wirelessConfig.setBRate24(basicRate % 2); basicRate /= 2;
                    wirelessConfig.setBRate18(basicRate % 2); basicRate /= 2;
                    wirelessConfig.setBRate12(basicRate % 2); basicRate /= 2;
                    wirelessConfig.setBRate11(basicRate % 2); basicRate /= 2;
                    wirelessConfig.setBRate9(basicRate % 2); basicRate /= 2;
                    wirelessConfig.setBRate6(basicRate % 2); basicRate /= 2;
                    wirelessConfig.setBRate5(basicRate % 2); basicRate /= 2;
                    wirelessConfig.setBRate2(basicRate % 2); basicRate /= 2;
                    wirelessConfig.setBRate1(basicRate % 2);
                }
                // The supported-rate mask uses the same bit order as the basic-rate mask, so 2049
                // (bits 0 and 11) enables only Rate54 and Rate1.
                if(supportRate != null) {
                    wirelessConfig.setRate54(supportRate % 2); supportRate /= 2;
                    wirelessConfig.setRate48(supportRate % 2); supportRate /= 2;
                    wirelessConfig.setRate36(supportRate % 2); supportRate /= 2;
                    wirelessConfig.setRate24(supportRate % 2); supportRate /= 2;
                    wirelessConfig.setRate18(supportRate % 2); supportRate /= 2;
                    wirelessConfig.setRate12(supportRate % 2); supportRate /= 2;
                    wirelessConfig.setRate11(supportRate % 2); supportRate /= 2;
                    wirelessConfig.setRate9(supportRate % 2); supportRate /= 2;
                    wirelessConfig.setRate6(supportRate % 2); supportRate /= 2;
                    wirelessConfig.setRate5(supportRate % 2); supportRate /= 2;
                    wirelessConfig.setRate2(supportRate % 2); supportRate /= 2;
                    wirelessConfig.setRate1(supportRate % 2);
                }
                break;
            case 1:
                // Same field mapping and bit layout as the 2.4G case, read from the 5G getters;
                // the wording of the two branches has to stay in step when a rate is added.
                wirelessConfig.setBeaconInterval(wirelessSetting.getBeaconInterval5g());
                wirelessConfig.setDtimPeriod(wirelessSetting.getDtimPeriod5g());
                wirelessConfig.setFragThreshold(wirelessSetting.getFragmentationThreshold5g());
                wirelessConfig.setAirtimeFairness(wirelessSetting.getAirtimeFairness5g());
                wirelessConfig.setMcsIndex(wirelessSetting.getMcsIndex5g());
                wirelessConfig.setRtsThreshold(wirelessSetting.getRtsThreshold5g());

                basicRate = wirelessSetting.getBasicRate5g();
                supportRate = wirelessSetting.getSupportRate5g();
                if(basicRate != null) {
                    wirelessConfig.setBRate54(basicRate % 2); basicRate /= 2;
                    wirelessConfig.setBRate48(basicRate % 2); basicRate /= 2;
                    wirelessConfig.setBRate36(basicRate % 2); basicRate /= 2;
                    wirelessConfig.setBRate24(basicRate % 2); basicRate /= 2;
                    wirelessConfig.setBRate18(basicRate % 2); basicRate /= 2;
                    wirelessConfig.setBRate12(basicRate % 2); basicRate /= 2;
                    wirelessConfig.setBRate11(basicRate % 2); basicRate /= 2;
                    wirelessConfig.setBRate9(basicRate % 2); basicRate /= 2;
                    wirelessConfig.setBRate6(basicRate % 2); basicRate /= 2;
                    wirelessConfig.setBRate5(basicRate % 2); basicRate /= 2;
                    wirelessConfig.setBRate2(basicRate % 2); basicRate /= 2;
                    wirelessConfig.setBRate1(basicRate % 2);
                }
                if(supportRate != null) {
                    wirelessConfig.setRate54(supportRate % 2); supportRate /= 2;
                    wirelessConfig.setRate48(supportRate % 2); supportRate /= 2;
                    wirelessConfig.setRate36(supportRate % 2); supportRate /= 2;
                    wirelessConfig.setRate24(supportRate % 2); supportRate /= 2;
                    wirelessConfig.setRate18(supportRate % 2); supportRate /= 2;
                    wirelessConfig.setRate12(supportRate % 2); supportRate /= 2;
                    wirelessConfig.setRate11(supportRate % 2); supportRate /= 2;
                    wirelessConfig.setRate9(supportRate % 2); supportRate /= 2;
                    wirelessConfig.setRate6(supportRate % 2); supportRate /= 2;
                    wirelessConfig.setRate5(supportRate % 2); supportRate /= 2;
                    wirelessConfig.setRate2(supportRate % 2); supportRate /= 2;
                    wirelessConfig.setRate1(supportRate % 2);
                }
                break;
        }

        return wirelessConfig;
    }

    /**
     * create a list of portalConfig from the portal settings of the thread site
     * @return null when the site has no portal setting
     */
    @Override
    public List<PortalConfig> createPortalConfig() {
        // The result list is created before the lookup but returned only when at least one portal
        // exists.
        List<PortalConfig> portalConfigList = new ArrayList<>();
        String site = SiteHolder.getThreadSite();
        List<PortalSetting> portalSettings = portalSettingRepository.findBySiteAndKey(site, "portal");
        // No portal for the site gives null, not an empty list, and buildSiteConfigBody keeps that
        // null.
        if(portalSettings == null || portalSettings.isEmpty()) return null;

        for(PortalSetting portal : portalSettings){
            PortalConfig portalConfig = new PortalConfig();

            //set auth type
            Integer authType = SettingObjectCoverter.getAuthType(portal.getAuthType());
            // The code comes from SettingObjectCoverter. The switch that follows uses the same
            // string, so a null auth type throws NullPointerException there. A type matching no
            // case, like "Voucher", gets only this code and no credential fields.
            portalConfig.setAuthType(authType);

            //set password
            switch (portal.getAuthType()) {
                case "No Authentication":
                    logger.debug("build portal config type:0");
                    //does not need to set password
                    break;
                case "Simple Password":
                    logger.debug("build portal config type:1");
                    portalConfig.setPassword(portal.getPassword());
                    break;
                case "External RADIUS Server":
                    logger.debug("build portal config type:2");
                    portalConfig.setRadiusServer(portal.getRadiusServerIp());
                    portalConfig.setRadiusPort(portal.getPort());
                    String pwd = portal.getRadiusPassword();
                    // The RADIUS shared secret is cut to its first 31 characters; a 40-character
                    // secret is sent as characters 0 to 30, and shorter or empty values pass
                    // unchanged.
                    if (!StringUtils.isEmpty(pwd) && pwd.length() > 31) {
                        pwd = pwd.substring(0, 31);
                    }
                    portalConfig.setRadiusPassword(pwd);
                    break;
                case "Voucher":
                    break;
                case "External Portal Server":
                    logger.debug("build portal config type:4");
                    portalConfig.setExternalPortalServer(portal.getExternalPortalServer());
                    break;
            }

            //set ssid name list
            String portalId = portal.getId();
            // SSID names are collected through a HashSet, so two SSIDs with the same name that use
            // this portal appear once, and the list order follows the hash set, not the repository
            // order.
            List<Ssid> ssids = ssidRepository.findByPortalId(portalId);
            Set<String> ssidIds = new HashSet<>();
            for (Ssid ssid : ssids) {
                ssidIds.add(ssid.getName());
            }
            List<String> list = new ArrayList<>(ssidIds);
            portalConfig.setSsidList(list);

            portalConfig.setAuthTimeout(portal.getAuthTimeout());

            // authTimeout is unboxed here, so it must be non-null. Day, hour and minute are copied
            // only when it equals 4; any other value leaves them unset.
            if(portal.getAuthTimeout() == 4){
                portalConfig.setPortalDay(portal.getPortalDay());
                portalConfig.setPortalHour(portal.getPortalHour());
                portalConfig.setPortalMin(portal.getPortalMin());
            }

            // These three redirect fields are copied for every auth type, whatever the switch
            // above did.
            portalConfig.setHttpsRedirectEnable(portal.getHttpsRedirectEnable());
            portalConfig.setRedirect(portal.getRedirectEnable());//"redirect" refers to "redirectEnable"
            portalConfig.setRedirectUrl(portal.getRedirectUrl());

            // Only RADIUS portals honour the customization string: "0" copies the built-in page
            // texts with server type 0, "1" sends the external URL with server type 1, and any
            // other value leaves both unset. Every other auth type always gets the built-in page
            // texts with type 0.
            if(portal.getAuthType().equals("External RADIUS Server")) {
                String customization = portal.getCustomizatoion();
                switch (customization){
                    case "0":
                        portalConfig.setAuthServerType(0);
                        portalConfig.setPortalTitle(portal.getPortalTitle());
                        portalConfig.setPortalUseTerm(portal.getPortalUseTerm());
                        portalConfig.setPortalAccept(portal.getPortalAccept());
                        break;
                    case "1":
                        portalConfig.setAuthServerType(1);
                        portalConfig.setExtAuthServer(portal.getExternalPortalUrl());
                        break;
                    default:break;
                }
            }else {
                portalConfig.setAuthServerType(0);
                portalConfig.setPortalTitle(portal.getPortalTitle());
                portalConfig.setPortalUseTerm(portal.getPortalUseTerm());
                portalConfig.setPortalAccept(portal.getPortalAccept());
            }

            // One PortalConfig is added per stored portal setting, in repository order.
            portalConfigList.add(portalConfig);
        }
        return portalConfigList;
    }

    @Override
    public LogConfig createLogConfig() {
        // The LogConfig is built first but discarded when the site has no "log" setting.
        LogConfig logConfig = new LogConfig();
        String threadSite = SiteHolder.getThreadSite();
        LogSetting logSetting = logSettingRepository.findByKeyAndSite("log", threadSite);
        // A site without a log document returns null rather than a config with defaults.
        if(logSetting == null){
            return null;
        }

        //always set 'mailEnable' to false
        logConfig.setMailEnable(false);

        //logServer
        logConfig.setLogServerEnable(false);

        // Server details, and the enable flag, are copied only when both serverEnable and
        // logClientDetailLS are TRUE, and null counts as false.
        if(!Boolean.TRUE.equals(logSetting.getServerEnable()) || !Boolean.TRUE.equals(logSetting.getLogClientDetailLS())){
            return logConfig;
        }

        // This line is reached only when both flags are TRUE, so logServerEnable and
        // logClientDetailLS are always sent as true here.
        logConfig.setLogServerEnable(logSetting.getServerEnable());
        logConfig.setLogClientDetailLS(logSetting.getLogClientDetailLS());
        logConfig.setLogServerIp(logSetting.getLogServerIp());
        logConfig.setLogServerPort(logSetting.getLogServerPort());


        return logConfig;
    }

    @Override
    public TimeConfig createTimeConfig() {
        // Unlike most builders, this reads the single "time" document without a site filter. A
        // missing document makes the getTimeZone call below throw NullPointerException.
        TimeConfig timeConfig = new TimeConfig();
        TimeSetting timeSetting = timeSettingRepository.findOne("time");
        // The stored zone is shifted by 720 before sending, the same shift createPCTimeConfig
        // applies; a stored 480 is sent as 1200.
        timeConfig.setTimeZone(timeSetting.getTimeZone() + 720);//real time zone

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        // The configured clock keeps running from the moment it was saved: the time elapsed since
        // lastModifiedTime is added to the stored dateTime. A time saved as 10:00:00 five minutes
        // ago is sent as 10:05:00.
        Long duration = new Date().getTime() - timeSetting.getLastModifiedTime();
        Date currentDate = new Date(timeSetting.getDateTime().getTime() + duration);

        // Both formatters use the JVM default time zone and calendar, so the text follows the
        // controller host's zone settings.
        timeConfig.setDate(dateFormat.format(currentDate));
        timeConfig.setTime(timeFormat.format(currentDate));

        timeConfig.setNtpServer1(timeSetting.getNtpServerI());
        timeConfig.setNtpServer2(timeSetting.getNtpServerII());

        return  timeConfig;
    }

    @Override
    public PortalFreePolicyConfig createPortalFreePolicyConfig(Integer operType
                                              , List<String> ids, String oldName){
        // operType is unboxed, so null throws NullPointerException; values outside 0 to 3 return
        // null. Only 3 uses oldName.
        if(operType < 0 || operType > 3){
            return null;
        }
        PortalFreePolicyConfig portalFreePolicyConfig = new PortalFreePolicyConfig();
        List<PortalFreePolicy> portalFreePolicyList = new ArrayList<>();
        List<URLPortalFreePolicy> urlPortalFreePolicyList = new ArrayList<>();
        List<FreeAuthenticationPolicy> freeAuthenticationPolicyList = null;

        // Non-null ids fetch exactly those policies; null ids fetch every policy of the thread
        // site ordered by id. An empty ids list fetches nothing and so returns null.
        if(ids!=null)
            freeAuthenticationPolicyList =CollectionUtil.toList(freeAuthenticationRepository.findAll(ids));
        else
            freeAuthenticationPolicyList = CollectionUtil.toList(freeAuthenticationRepository.findBySiteOrderByIdAsc(SiteHolder.getThreadSite()));


        // No matching policies gives null, which buildSiteConfigBody then stores as is.
        if(CollectionUtils.isEmpty(freeAuthenticationPolicyList)){
            return null;
        }
        else {
            for (FreeAuthenticationPolicy freeAuthenticationPolicy : freeAuthenticationPolicyList) {
                // Match mode 0 builds an IP-based rule; every other mode, including 1, builds a
                // URL rule. getMatchMode is unboxed here, so it must be non-null.
                if ((freeAuthenticationPolicy.getMatchMode() == 0)) {//ip based policy
                    PortalFreePolicy portalFreePolicy = new PortalFreePolicy();
                    portalFreePolicy.setOperation(operType);
                    if (!StringUtil.isEmpty(freeAuthenticationPolicy.getDestinationIpRange())) {
                        String[] destinationIp = freeAuthenticationPolicy.getDestinationIpRange().split("/");
                        if (destinationIp.length != 2) return null;
                        portalFreePolicy.setDstIp(destinationIp[0]);
                        portalFreePolicy.setDstMask(Integer.parseInt(destinationIp[1]));
                    } else {
                        // A missing range is sent as an empty address with no mask set; the source
                        // range below follows the same rule.
                        portalFreePolicy.setDstIp("");
                    }
                    if (!StringUtil.isEmpty(freeAuthenticationPolicy.getSourceIpRange())) {
                        String[] sourceIp = freeAuthenticationPolicy.getSourceIpRange().split("/");
                        if (sourceIp.length != 2) return null;
                        portalFreePolicy.setSrcIp(sourceIp[0]);
                        portalFreePolicy.setSrcMask(Integer.parseInt(sourceIp[1]));
                    } else {
                        portalFreePolicy.setSrcIp("");
                    }
                    // Port and source MAC are copied only when present, so absent values stay
                    // unset.
                    if (freeAuthenticationPolicy.getPort() != null) {
                        portalFreePolicy.setDstPort(freeAuthenticationPolicy.getPort());
                    }
                    if (freeAuthenticationPolicy.getSourceMac() != null) {
                        portalFreePolicy.setSrcMac(freeAuthenticationPolicy.getSourceMac());
                    }
                    portalFreePolicy.setName(freeAuthenticationPolicy.getName());
                    portalFreePolicy.setEnable(freeAuthenticationPolicy.getEnable());
                    portalFreePolicy.setId(freeAuthenticationPolicy.getIdInt());
                    // The previous name is attached only for operation 3, where a rule must be
                    // found under its old name.
                    if(operType==3){
                        portalFreePolicy.setOldName(oldName);
                    }
                    portalFreePolicy.setType(freeAuthenticationPolicy.getType());
                    portalFreePolicyList.add(portalFreePolicy);
                } else {
                    URLPortalFreePolicy urlPortalFreePolicy = new URLPortalFreePolicy();
                    urlPortalFreePolicy.setOperation(operType);
                    urlPortalFreePolicy.setUrl(freeAuthenticationPolicy.getUrl());
                    urlPortalFreePolicy.setName(freeAuthenticationPolicy.getName());
                    urlPortalFreePolicy.setEnable(freeAuthenticationPolicy.getEnable());
                    urlPortalFreePolicy.setId(freeAuthenticationPolicy.getIdInt());
                    if(operType==3){
                        urlPortalFreePolicy.setOldName(oldName);
                    }
                    urlPortalFreePolicy.setType(freeAuthenticationPolicy.getType());
                    urlPortalFreePolicyList.add(urlPortalFreePolicy);
                }
            }
            // A list that stayed empty is left unset on the config instead of being sent as an
            // empty array; buildSiteConfigBody puts back an empty IP list.
            if(portalFreePolicyList.size()>0)
                portalFreePolicyConfig.setPortalFreePolicy(portalFreePolicyList);
            if(urlPortalFreePolicyList.size()>0)
                portalFreePolicyConfig.setURLPortalFreePolicy(urlPortalFreePolicyList);
        }
        return portalFreePolicyConfig;
    }

    @Override
    public QosConfig createQoSConfig(Integer radioId) {
        QosConfig qosConfig = new QosConfig();
        String threadSite = SiteHolder.getThreadSite();
        // The setting is looked up under the key "qos" for the thread site, and a missing document
        // returns null for either radio.
        QosSetting qosSetting = qosSettingRepository.findByKeyAndSite("qos", threadSite);
        if(qosSetting == null){
            return null;
        }

        qosConfig.setRadioId(radioId);
        List<Integer> stationEdcaParams24 = null;
        List<Integer> stationEdcaParams5 = null;
        List<Integer> apEdcaParams24 = null;
        List<Integer> apEdcaParams5 = null;
        // radioId is unboxed, so null throws NullPointerException; 0 reads the 2.4G fields, 1
        // reads the 5G fields, and anything else returns null.
        switch (radioId){
            case 0: //2.4G
                qosConfig.setNoAckEnable(qosSetting.getNoAcknowledgement24());
                qosConfig.setWmmEnable(qosSetting.getWmmEnable24());
                qosConfig.setUapsdEnable(qosSetting.getDeliveryEnable24());

                // Each EDCA list must hold exactly 16 values; a null or shorter or longer station
                // or AP list returns null and no partial config is sent.
                stationEdcaParams24 = qosSetting.getStationEdcaParams24();
                if(stationEdcaParams24 == null || stationEdcaParams24.size() != 16){
                    return null;
                }
                apEdcaParams24 = qosSetting.getApEdcaParams24();
                if(apEdcaParams24 == null || apEdcaParams24.size() != 16){
                    return null;
                }
                // The 16 values are four blocks of four, in the order voice, video, best effort,
                // background, and each block is AIFS, CWmin, CWmax, then TXOP limit (station) or
                // max burst (AP). Index 9 is station best-effort CWmin, and index 15 is background
                // TXOP or burst.
                qosConfig.setStaVoAifs(stationEdcaParams24.get(0));
                qosConfig.setStaVoCwMin(stationEdcaParams24.get(1));
                qosConfig.setStaVoCwMax(stationEdcaParams24.get(2));
                qosConfig.setStaVoTxopLimit(stationEdcaParams24.get(3));

                qosConfig.setStaViAifs(stationEdcaParams24.get(4));
                qosConfig.setStaViCwMin(stationEdcaParams24.get(5));
                qosConfig.setStaViCwMax(stationEdcaParams24.get(6));
                qosConfig.setStaViTxopLimit(stationEdcaParams24.get(7));

                qosConfig.setStaBeAifs(stationEdcaParams24.get(8));
                qosConfig.setStaBeCwMin(stationEdcaParams24.get(9));
                qosConfig.setStaBeCwMax(stationEdcaParams24.get(10));
                qosConfig.setStaBeTxopLimit(stationEdcaParams24.get(11));

                qosConfig.setStaBkAifs(stationEdcaParams24.get(12));
                qosConfig.setStaBkCwMin(stationEdcaParams24.get(13));
                qosConfig.setStaBkCwMax(stationEdcaParams24.get(14));
                qosConfig.setStaBkTxopLimit(stationEdcaParams24.get(15));

                qosConfig.setApVoAifs(apEdcaParams24.get(0));
                qosConfig.setApVoCwMin(apEdcaParams24.get(1));
                qosConfig.setApVoCwMax(apEdcaParams24.get(2));
                qosConfig.setApVoMaxBurst(apEdcaParams24.get(3));

                qosConfig.setApViAifs(apEdcaParams24.get(4));
                qosConfig.setApViCwMin(apEdcaParams24.get(5));
                qosConfig.setApViCwMax(apEdcaParams24.get(6));
                qosConfig.setApViMaxBurst(apEdcaParams24.get(7));

                qosConfig.setApBeAifs(apEdcaParams24.get(8));
                qosConfig.setApBeCwMin(apEdcaParams24.get(9));
                qosConfig.setApBeCwMax(apEdcaParams24.get(10));
                qosConfig.setApBeMaxBurst(apEdcaParams24.get(11));

                qosConfig.setApBkAifs(apEdcaParams24.get(12));
                qosConfig.setApBkCwMin(apEdcaParams24.get(13));
                qosConfig.setApBkCwMax(apEdcaParams24.get(14));
                qosConfig.setApBkMaxBurst(apEdcaParams24.get(15));
                break;
            case 1:
                // Same 16-value layout as the 2.4G branch, read from the 5G lists.
                qosConfig.setNoAckEnable(qosSetting.getNoAcknowledgement5());
                qosConfig.setWmmEnable(qosSetting.getWmmEnable5());
                qosConfig.setUapsdEnable(qosSetting.getDeliveryEnable5());

                stationEdcaParams5 = qosSetting.getStationEdcaParams5();
                if(stationEdcaParams5 == null || stationEdcaParams5.size() != 16){
                    return null;
                }
                apEdcaParams5 = qosSetting.getApEdcaParams5();
                if(apEdcaParams5 == null || apEdcaParams5.size() != 16){
                    return null;
                }
                qosConfig.setStaVoAifs(stationEdcaParams5.get(0));
                qosConfig.setStaVoCwMin(stationEdcaParams5.get(1));
                qosConfig.setStaVoCwMax(stationEdcaParams5.get(2));
                qosConfig.setStaVoTxopLimit(stationEdcaParams5.get(3));

                qosConfig.setStaViAifs(stationEdcaParams5.get(4));
                qosConfig.setStaViCwMin(stationEdcaParams5.get(5));
                qosConfig.setStaViCwMax(stationEdcaParams5.get(6));
                qosConfig.setStaViTxopLimit(stationEdcaParams5.get(7));

                qosConfig.setStaBeAifs(stationEdcaParams5.get(8));
                qosConfig.setStaBeCwMin(stationEdcaParams5.get(9));
                qosConfig.setStaBeCwMax(stationEdcaParams5.get(10));
                qosConfig.setStaBeTxopLimit(stationEdcaParams5.get(11));

                qosConfig.setStaBkAifs(stationEdcaParams5.get(12));
                qosConfig.setStaBkCwMin(stationEdcaParams5.get(13));
                qosConfig.setStaBkCwMax(stationEdcaParams5.get(14));
                qosConfig.setStaBkTxopLimit(stationEdcaParams5.get(15));

                qosConfig.setApVoAifs(apEdcaParams5.get(0));
                qosConfig.setApVoCwMin(apEdcaParams5.get(1));
                qosConfig.setApVoCwMax(apEdcaParams5.get(2));
                qosConfig.setApVoMaxBurst(apEdcaParams5.get(3));

                qosConfig.setApViAifs(apEdcaParams5.get(4));
                qosConfig.setApViCwMin(apEdcaParams5.get(5));
                qosConfig.setApViCwMax(apEdcaParams5.get(6));
                qosConfig.setApViMaxBurst(apEdcaParams5.get(7));

                qosConfig.setApBeAifs(apEdcaParams5.get(8));
                qosConfig.setApBeCwMin(apEdcaParams5.get(9));
                qosConfig.setApBeCwMax(apEdcaParams5.get(10));
                qosConfig.setApBeMaxBurst(apEdcaParams5.get(11));

                qosConfig.setApBkAifs(apEdcaParams5.get(12));
                qosConfig.setApBkCwMin(apEdcaParams5.get(13));
                qosConfig.setApBkCwMax(apEdcaParams5.get(14));
                qosConfig.setApBkMaxBurst(apEdcaParams5.get(15));
                break;
            // Any radio id other than 0 or 1 is rejected after the setting lookup, so the
            // repository is still queried.
            default:
                return null;
        }

        return qosConfig;
    }

    @Override
    public DaylightSaving createDaylightSaving() {
        DaylightSaving daylightSaving = new DaylightSaving();
        // Reads the same unscoped "time" document as createTimeConfig, but here a missing document
        // returns null.
        TimeSetting timeSetting = timeSettingRepository.findOne("time");
        if(timeSetting == null){
            return null;
        }
        daylightSaving.setDstEnable(timeSetting.getDayLightSavingEnable());
        // getDayLightSavingEnable is unboxed, so it must be non-null. When it is false only
        // dstEnable is sent and the mode fields stay unset.
        if(timeSetting.getDayLightSavingEnable()) {
            switch (timeSetting.getMode()) {
                case "predefined":
                    // Mode strings map to codes: "predefined" 0, "recurring" 1, "date" 2. An
                    // unknown mode leaves dstMode unset but still returns the object.
                    daylightSaving.setDstMode(0);
                    daylightSaving.setModeCountry(timeSetting.getPredefineCountry());
                    break;
                case "recurring":
                    daylightSaving.setDstMode(1);
                    daylightSaving.setRecurringTimeOffset(timeSetting.getTimeOffsetRec());
                    RecurringTime start = timeSetting.getRecurringStart();
                    RecurringTime end = timeSetting.getRecurringEnd();
                    // Week number and month go out 1-based by adding 1 to their enum ordinal,
                    // while weekday is the raw ordinal. A month constant with ordinal 2 is sent as
                    // 3.
                    daylightSaving.setStartCount(start.getWeekNum().ordinal()+1);
                    daylightSaving.setStartWeekday(start.getWeekDay().ordinal());
                    daylightSaving.setStartMonth(start.getMonth().ordinal()+1);
                    daylightSaving.setStartHour(start.getHour());
                    daylightSaving.setStartMin(start.getMin());
                    daylightSaving.setEndCount(end.getWeekNum().ordinal()+1);
                    daylightSaving.setEndWeekday(end.getWeekDay().ordinal());
                    daylightSaving.setEndMonth(end.getMonth().ordinal()+1);
                    daylightSaving.setEndHour(end.getHour());
                    daylightSaving.setEndMin(end.getMin());
                    break;
                case "date":
                    daylightSaving.setDstMode(2);
                    daylightSaving.setDateTimeOffset(timeSetting.getTimeOffsetDate());
                    // Dates go through a "yyyy/MM/dd/HH/mm" string that is split on "/" to get
                    // five integer parts. The formatter uses the JVM default zone and calendar.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd/HH/mm");
                    String startDate = format.format(timeSetting.getStart());
                    String endDate = format.format(timeSetting.getEnd());
                    String[] start1 = startDate.split("/");
                    String[] end1 = endDate.split("/");
                    // The pattern always yields five parts, so this guard returns null only when
                    // the formatted text is not in the expected form.
                    if(start1.length != 5 || end1.length != 5){
                        return null;
                    }
                    daylightSaving.setStartDateYear(Integer.parseInt(start1[0]));
                    daylightSaving.setStartDateMonth(Integer.parseInt(start1[1]));
                    daylightSaving.setStartDateDay(Integer.parseInt(start1[2]));
                    daylightSaving.setStartDateHour(Integer.parseInt(start1[3]));
                    daylightSaving.setStartDateMin(Integer.parseInt(start1[4]));
                    daylightSaving.setEndDateYear(Integer.parseInt(end1[0]));
                    daylightSaving.setEndDateMonth(Integer.parseInt(end1[1]));
                    daylightSaving.setEndDateDay(Integer.parseInt(end1[2]));
                    daylightSaving.setEndDateHour(Integer.parseInt(end1[3]));
                    daylightSaving.setEndDateMin(Integer.parseInt(end1[4]));
                    break;
                // Unknown modes fall through with dstEnable true and no mode data set.
                default:
                    break;
            }
        }

        return  daylightSaving;
    }

    @Override
    public UserAccountConfig createUserAccountConfig(UserAccountSetting userAccountSetting) {
        // Copies the new and current credentials from the given setting; userAccountSetting must
        // be non-null.
        UserAccountConfig userAccountConfig = new UserAccountConfig();

        userAccountConfig.setNewUsername(userAccountSetting.getUserName());
        // Both the new and the current password are passed through IdEncoder.encode before being
        // sent.
        userAccountConfig.setNewPassword(IdEncoder.encode(userAccountSetting.getPassword()));

        userAccountConfig.setCurUsername(userAccountSetting.getOldName());
        userAccountConfig.setCurPassword(IdEncoder.encode(userAccountSetting.getOldPassword()));

        return userAccountConfig;
    }

    @Override
    public SshConfig createSSHConfig(SshSetting sshSetting) {
        if (null == sshSetting) {
            logger.warn("Invalid inpurt, sshSetting is null");
            return null;
        }

        SshConfig config = new SshConfig();
        // A null setting returns null with a warning; the enable flag is unboxed, so it must be
        // non-null as well.
        config.setSshserverPort(sshSetting.getSshserverPort());
        // The boolean enable flag is sent as the strings "on" or "off".
        config.setSshenable(sshSetting.getSshenable() ? "on" : "off");
        config.setLayer3Access(sshSetting.getLayer3Access());
        return config;
    }

    @Override
    public ManagementVlanConfig createManagementVlanConfig(ManagementVlanSetting managementVlanSetting) {
        if (null == managementVlanSetting) {
            logger.warn("Invalid inpurt, managementVlanSetting is null");
            return null;
        }

        ManagementVlanConfig config = new ManagementVlanConfig();
        // The enable flag is unboxed into "on" or "off", so a setting with a null flag throws
        // NullPointerException.
        config.setManagementVlanEnable(managementVlanSetting.getManagementVlanEnable() ? "on" : "off");
        config.setManagementVlanId(managementVlanSetting.getManagementVlanId());
        return config;
    }

    /**
     * @param opType Operation Type.To identify the operation of the target rule
     * @param profileId profileId specified by the controller,need to send all profiles and their rules if it's null
     * @param timeIds timeIds specified by the controller,only the profile rule is sent if it's null
     * @param oldItem old profile or old time, used when opType is modify (3)
     * @return SchedulerConfig
     */
    @Override
    public SchedulerConfig createSchedulerConfig(Integer opType,
                                                 Integer profileId,
                                                 List<Integer> timeIds,
                                                 Object oldItem) {
        // opType is unboxed, so null throws NullPointerException. Only codes 1 to 3 are accepted;
        // 3 is the modify code that uses oldItem.
        if(opType < 1 || opType > 3){ //illegal opType
            return null;
        }

        SchedulerConfig schedulerConfig = new SchedulerConfig();
        List<SchedulerRule> schedulerRuleList = new ArrayList<>();

        // With no profileId, every profile of the thread site is sent. Each profile's own rule
        // comes first and is followed by one rule per time entry, and timeIds and oldItem are
        // ignored.
        if(profileId == null){//set all profiles (ignore timeIds, oldItem)
            List<Profile> profileList
                    = CollectionUtil.toList(profileRepository.findBySiteOrderByIdAsc(SiteHolder.getThreadSite()));
            if(profileList == null || profileList.size() == 0){
                return null;
            }
            for(Profile profile: profileList){
                SchedulerRule profileRule = new SchedulerRule();
                profileRule.setOperation(opType);
                profileRule.setProfileName(profile.getName());
                profileRule.setProfileId(profile.getId());
                schedulerRuleList.add(profileRule);

                // A profile with no time entries still contributes its profile rule.
                List<ProfileTime> profileTimeList = profile.getTimeList();
                if(profileTimeList == null || profileTimeList.size() == 0){//if there is no rule in profile
                    continue;
                }
                for(ProfileTime profileTime : profileTimeList){
                    SchedulerRule singleRule = toSchedulerRule(profileTime);
                    singleRule.setOperation(opType);
                    singleRule.setProfileId(profile.getId());
                    singleRule.setProfileName(profile.getName());
                    schedulerRuleList.add(singleRule);
                }
            }
            schedulerConfig.setRule(schedulerRuleList);
            return schedulerConfig;
        } else {
            // The profile is loaded by id alone, without a site filter; an unknown id returns
            // null.
            Profile p = profileRepository.findOne(profileId);
            if(p == null){
                return null;
            }

            // With no timeIds, only the profile's own rule is sent; for opType 3 a non-null
            // oldItem must be the previous Profile, or the cast throws ClassCastException.
            if(timeIds == null){//set the profile rule
                //oldItem is the old profile for modify operation type
                Profile oldProfile = (Profile) oldItem;

                //add the profile rule
                SchedulerRule profileRule = new SchedulerRule();
                profileRule.setOperation(opType);
                profileRule.setProfileName(p.getName());
                profileRule.setProfileId(p.getId());
                // The old name is attached only for modify, and only when an old profile was
                // supplied.
                if(opType == 3 && oldProfile != null){
                    profileRule.setOldProfileName(oldProfile.getName());
                }
                schedulerRuleList.add(profileRule);


            }else{ //set one time rule, oldItem is the old time for modify operation type
                // Exactly one time id is expected here; the assert only runs when the JVM has
                // assertions enabled, and otherwise every listed id is processed.
                assert timeIds.size() == 1;
                ProfileTime oldTime = (ProfileTime) oldItem;
                for (Integer timeId : timeIds) {
                    ProfileTime time = profileTimeRepository.findOne(timeId);
                    // A time id that does not exist, or that belongs to another profile, aborts
                    // the whole build with null; getProfileId must be non-null for the comparison.
                    if (time == null || time.getProfileId().intValue() != profileId.intValue()) {//wrong timeId input
                        logger.debug(String.format("ERROR: time id %d is not existed in scheduler %s",
                                timeId, p.getName()));
                        return null;
                    }
                    SchedulerRule timeRule = toSchedulerRule(time);
                    timeRule.setOperation(opType);
                    timeRule.setProfileId(p.getId());
                    timeRule.setProfileName(p.getName());
                    // For modify, the previous ProfileTime in oldItem is converted the same way,
                    // and its day flags and start/end times are copied into the old fields so the
                    // device can match the rule it already holds.
                    if(opType == 3){//use oldData to build the oldField
                        SchedulerRule oldRule = toSchedulerRule(oldTime);
                        //dayOpt
                        timeRule.setOldAllTime(oldRule.getAllTime());
                        timeRule.setOldDayOpt(oldRule.getDayOpt());

                        timeRule.setOldDayFri(oldRule.getDayFri());
                        timeRule.setOldDayMon(oldRule.getDayMon());
                        timeRule.setOldDaySat(oldRule.getDaySat());
                        timeRule.setOldDaySun(oldRule.getDaySun());
                        timeRule.setOldDayThu(oldRule.getDayThu());
                        timeRule.setOldDayTue(oldRule.getDayTue());
                        timeRule.setOldDayWed(oldRule.getDayWed());
                        //time
                        timeRule.setOldEndHour(oldRule.getEndHour());
                        timeRule.setOldEndMin(oldRule.getEndMin());
                        timeRule.setOldStartHour(oldRule.getStartHour());
                        timeRule.setOldStartMin(oldRule.getStartMin());
                    }
                    schedulerRuleList.add(timeRule);
                }
            }
            schedulerConfig.setRule(schedulerRuleList);
            return schedulerConfig;
        }
    }


    @Override
    public MacFilterConfig createMacFilterConfig(Integer opType,
                                                 Integer listId,
                                                 List<Integer> addressIds,
                                                 Object oldItem) {
        // opType is unboxed, so null throws NullPointerException; codes outside 1 to 3 return
        // null.
        if(opType < 1 || opType > 3){
            logger.debug("ERROR: operType %d invalid, " + opType);
            return null;
        }

        MacFilterConfig macFilterConfig = new MacFilterConfig();
        List<MacFilterRule> ruleList = new ArrayList<>();

        // With no listId, every MAC filter list of the thread site is sent: each list rule is
        // followed by one rule per address in that list.
        if(listId == null){//request the full filter list
            List<StationMacList> filterList
                    = CollectionUtil.toList(stationMacListRepository.findBySiteOrderByIdAsc(SiteHolder.getThreadSite()));
            if(filterList == null || filterList.size() == 0){
                return null;
            }
            for(StationMacList filter : filterList){
                //build the 'list' rule
                MacFilterRule listRule = new MacFilterRule();
                listRule.setOperation(opType);
                listRule.setListName(filter.getName());
                listRule.setListId(filter.getId());
                // A list rule carries a null MAC; address rules below always carry a MAC and their
                // rule id.
                listRule.setMac(null);
                ruleList.add(listRule);

                //build the 'mac' rule under the 'list' rule
                List<MacAddress> macAddressList = filter.getAddresseList();
                // A list with no addresses still contributes its list rule.
                if(macAddressList == null || macAddressList.size() == 0){
                    //if the list does not have any mac address
                    continue;
                }
                for(MacAddress address : macAddressList){
                    MacFilterRule macRule = new MacFilterRule();
                    macRule.setOperation(opType);
                    macRule.setRuleId(address.getId());
                    macRule.setMac(address.getAddress());
                    macRule.setListId(filter.getId());
                    macRule.setListName(filter.getName());
                    ruleList.add(macRule);
                }
            }
            macFilterConfig.setRule(ruleList);
            return macFilterConfig;

        } else {
            // The list is loaded by id without a site filter; an unknown id returns null.
            StationMacList filter = stationMacListRepository.findOne(listId);
            if(filter == null){
                logger.debug("ERROR: filter is not found with id," + listId);
                return null;
            }
            if(addressIds == null){
                //oldItem is the old listItem for modify operation type
                StationMacList oldFilter = (StationMacList) oldItem;

                //make the list rule (station mac filter list rule)
                MacFilterRule listRule = new MacFilterRule();
                listRule.setOperation(opType);
                listRule.setListName(filter.getName());
                listRule.setListId(filter.getId());
                listRule.setMac(null);
                // For modify, oldItem must be the previous StationMacList and must be non-null,
                // since its name is read without a null check.
                if(opType == 3){
                    listRule.setOldListName(oldFilter.getName());
                    listRule.setOldMac(null);
                }
                ruleList.add(listRule);
            } else {
                // One address id is expected; the assert only fires with assertions enabled, and
                // otherwise each id becomes one rule.
                assert addressIds.size() == 1;
                MacAddress oldMacAddress = (MacAddress) oldItem;
                for (Integer addressId : addressIds) {
                    MacAddress address = macAddressRepository.findOne(addressId);
                    // An address that does not exist or belongs to another list aborts with null;
                    // getFilterId must be non-null.
                    if (address == null || address.getFilterId().intValue() != listId.intValue()) {
                        logger.debug(String.format("ERROR: address id %d is not existed in filter %s",
                                addressId, filter.getName()));
                        return null;
                    }
                    //make the mac rule
                    MacFilterRule macRule = new MacFilterRule();
                    macRule.setOperation(opType);
                    macRule.setRuleId(address.getId());
                    macRule.setMac(address.getAddress());
                    macRule.setListId(filter.getId());
                    macRule.setListName(filter.getName());
                    // For modify, the previous MacAddress in oldItem supplies the old MAC, so it
                    // must be non-null.
                    if(opType == 3){
                        macRule.setOldMac(oldMacAddress.getAddress());
                    }
                    ruleList.add(macRule);
                }
            }
            macFilterConfig.setRule(ruleList);
            return macFilterConfig;
        }
    }

    @Override
    public SchedulerAssocConfig createSchedulerAssocConfig(Ssid ssid) {
        // Produces one rule per band the SSID carries, using the SSID's own name; the result is
        // never null, but its rule list can be empty when the SSID has no band.
        List<SchedulerAssocRule> ruleList = new ArrayList<SchedulerAssocRule>();
        addSchedulerAssocRules(ssid, ruleList, null);
        SchedulerAssocConfig schedulerAssocConfig = new SchedulerAssocConfig();
        schedulerAssocConfig.setRule(ruleList);
        return schedulerAssocConfig;
    }

    @Override
    public SchedulerAssocConfig createSchedulerAssocConfigWithOverride(Ap ap,
                                                                       List<Ssid> ssidList) {
        // An empty or null SSID list returns null; ap must be non-null, since its overrides are
        // read for every SSID.
        if (CollectionUtils.isEmpty(ssidList)) {
            return null;
        }
        List<SchedulerAssocRule> ruleList = new ArrayList<SchedulerAssocRule>();
        for (Ssid ssid : ssidList) {
            // An override for the SSID's integer id on this AP replaces the broadcast name in the
            // rules; the band and profile still come from the SSID.
            SsidOverride ssidOverride = BandUtil.findSsidOverride(ap.getSsidOverrides(), ssid.getIdInt());
            if (ssidOverride != null) { // exist override
                addSchedulerAssocRules(ssid, ruleList, ssidOverride.getSsid());
            } else {               // no override
                addSchedulerAssocRules(ssid, ruleList, null);
            }
        }
        // For APs without 5G support, every band 1 rule is removed after all rules are built. For
        // example, two dual-band SSIDs give four rules, and two remain.
        if (!CommonResponses.supports5g(ap.getDeviceMisc(), ap.getModel())) {
            Iterator<SchedulerAssocRule> iterator = ruleList.iterator();
            while (iterator.hasNext()) {
                SchedulerAssocRule rule = iterator.next();
                if (rule.getBand() == 1) { // remove 5g schedule
                    iterator.remove();
                }
            }
            // If removing 5G rules leaves nothing, the whole config is null rather than an empty
            // rule list.
            if (CollectionUtils.isEmpty(ruleList)) {
                logger.debug("No schedulerAssoc rule left after remove 5g rule for {}", ap.getMac());
                return null;
            }
        }
        SchedulerAssocConfig schedulerAssocConfig = new SchedulerAssocConfig();
        schedulerAssocConfig.setRule(ruleList);
        return schedulerAssocConfig;
    }

    @Override
    public SchedulerAssocConfig createSchedulerAssocConfig(Ssid ssid, int radioId) {
        // Builds exactly one rule for the given radio without checking that the SSID carries that
        // band; radioId is not range-checked here.
        SchedulerAssocConfig schedulerAssocConfig = new SchedulerAssocConfig();
        List<SchedulerAssocRule> ruleList = new ArrayList<SchedulerAssocRule>();
        Profile profile = null;
        if (ssid.getSchedulerId() != null && ssid.getSchedulerId() > 0) {
            profile = profileRepository.findOne(ssid.getSchedulerId());
            if (profile == null) {
                logger.warn("invalid profileId {}", ssid.getSchedulerId());
            }
        }
        // An unknown or missing scheduler id gives a rule with a null profile id, which is sent
        // rather than skipped.
        SchedulerAssocRule rule = toSchedulerAssocRule(ssid, radioId, profile, null);
        ruleList.add(rule);
        schedulerAssocConfig.setRule(ruleList);
        return schedulerAssocConfig;
    }

    @Override
    public SchedulerAssocAp createSchedulerAssocConfigAp(Ap ap) {
        if (ap == null) {
            logger.error("Failed createSchedulerAssocConfigAp, ap is null");
            return null;
        }
        // One AP-level rule keyed by MAC and name, separate from the per-SSID association rules.
        SchedulerAssocApRule rule = new SchedulerAssocApRule();
        rule.setMac(ap.getMac());
        rule.setApName(ap.getName());

        // Only Boolean.TRUE gives action 1; false and null both give 0.
        if (Boolean.TRUE.equals(ap.getSchedulerAction())) {
            rule.setAction(1);
        } else {
            rule.setAction(0);
        }
        // A null, zero or negative scheduler id, or an id with no profile, sends a null profile id
        // and no profile name.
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
        List<SchedulerAssocApRule> ruleList = new ArrayList<SchedulerAssocApRule>();
        ruleList.add(rule);
        SchedulerAssocAp schedulerAssocAp = new SchedulerAssocAp();
        schedulerAssocAp.setRule(ruleList);
        return schedulerAssocAp;
    }

    @Override
    public MacFilterAssocConfig createMacFilterAssocConfig(Ssid ssid) {
        // Mirrors createSchedulerAssocConfig: one rule per band the SSID carries, never a null
        // result.
        List<MacFilterAssocRule> ruleList = new ArrayList<MacFilterAssocRule>();
        addMacFilterAssocRules(ssid, ruleList, null);
        MacFilterAssocConfig macFilterAssocConfig = new MacFilterAssocConfig();
        macFilterAssocConfig.setRule(ruleList);
        return macFilterAssocConfig;
    }

    @Override
    public MacFilterAssocConfig createMacFilterAssocConfigWithOverride(Ap ap,
                                                                       List<Ssid> ssidList) {
        // An empty or null SSID list returns null; ap must be non-null.
        if (CollectionUtils.isEmpty(ssidList)) {
            return null;
        }
        List<MacFilterAssocRule> ruleList = new ArrayList<MacFilterAssocRule>();
        for (Ssid ssid : ssidList) {
            // An AP-specific override replaces the SSID name in the MAC filter rules, as in the
            // scheduler variant.
            SsidOverride ssidOverride = BandUtil.findSsidOverride(ap.getSsidOverrides(), ssid.getIdInt());
            if (ssidOverride != null) { // exist override
                addMacFilterAssocRules(ssid, ruleList, ssidOverride.getSsid());
            } else {               // no override
                addMacFilterAssocRules(ssid, ruleList, null);
            }
        }
        // Band 1 rules are removed for APs without 5G support, and if none remain the result is
        // null.
        if (!CommonResponses.supports5g(ap.getDeviceMisc(), ap.getModel())) {
            Iterator<MacFilterAssocRule> iterator = ruleList.iterator();
            while (iterator.hasNext()) {
                MacFilterAssocRule rule = iterator.next();
                if (rule.getBand() == 1) { // remove 5g mac_filter_assoc
                    iterator.remove();
                }
            }
            if (CollectionUtils.isEmpty(ruleList)) {
                logger.debug("No macFilterAssoc rule left after remove 5g rule for {}", ap.getMac());
                return null;
            }
        }
        MacFilterAssocConfig macFilterAssocConfig = new MacFilterAssocConfig();
        macFilterAssocConfig.setRule(ruleList);
        return macFilterAssocConfig;
    }

    @Override
    public MacFilterAssocConfig createMacFilterAssocConfig(Ssid ssid, int radioId) {
        // Unlike the scheduler single-radio variant, this one rejects radio ids other than 0 and 1
        // with null.
        if (radioId != 0 && radioId != 1) {
            logger.warn("Invalid radioId {}", radioId);
            return null;
        }
        MacFilterAssocConfig macFilterAssocConfig = new MacFilterAssocConfig();
        List<MacFilterAssocRule> ruleList = new ArrayList<MacFilterAssocRule>();
        StationMacList macFilter = null;
        Integer macFilterId = ssid.getMacFilterId();
        if (macFilterId != null && macFilterId > 0) {
            macFilter = stationMacListRepository.findOne(macFilterId);
            if (macFilter == null) {
                logger.warn("invalid macFilterId {}", macFilterId);
            }
        }
        // A missing or unknown MAC filter id still yields one rule with a null list id.
        MacFilterAssocRule rule = toMacFilterAssocRule(ssid, radioId, macFilter, null);
        ruleList.add(rule);
        macFilterAssocConfig.setRule(ruleList);
        return macFilterAssocConfig;
    }

    /**
     * Builds SsidC entries for the thread site's SSIDs on one radio, in id order, keeping only
     * those whose string id is in ssidIdList.
     */
    private List<SsidC> collectSsidConfigs(int operType, int radioId, List<String> ssidIdList) {
        List<SsidC> ssidCList = new ArrayList<>();
        List<Ssid> ssidList = ssidRepository.findByRadioIdAndSiteAndSortedById(radioId, SiteHolder.getThreadSite());
        for(Ssid ssid : ssidList){
            // A null selection stops at the first SSID, so the result is an empty list; an empty
            // selection skips every SSID and gives the same result.
            if (ssidIdList == null) { // nothing selected, nothing to add
                break;
            } else if (!ssidIdList.contains(ssid.getId())) {// do nothing
                continue;
            }
            SsidC ssidC = new SsidC();
            ssidC.setAccessControlRule(ssid.getAccessControlRule());
            ssidC.setAccessControlRuleName(ssid.getAccessControlRuleName());
            ssidC.setId(ssid.getIdInt());
            ssidC.setOperation(operType);
            ssidC.setSsidName(ssid.getName());
            if (ssid.getVlanEnable()) {
                ssidC.setVlanId(ssid.getVlanId());
            } else {//boolean inactive Enable is phrased as the vlanID = 0.
                ssidC.setVlanId(0);
            }
            ssidC.setSsidBcast(ssid.getBroadcast());
            ssidC.setPortal(ssid.portalIdExist());
            ssidC.setAuthType(getPortalAuthType(ssid));
            ssidC.setHttpsRedirectEnable(getPortalHttpsRedirect(ssid));
            ssidC.setSsidIsolation(ssid.getIsolation());
            ssidC.setSecurityMode(ssid.getSecurityMode());
            // Unlike toSsidC, no MAC-auth data is attached for open or WEP SSIDs here.
            switch (ssid.getSecurityMode()){
                case 0:// no security
                    break;
                case 1://wep
                    ssidC.setWepMode(ssid.getWepMode());
                    ssidC.setWepKeyIndex(ssid.getWepKeyIndex());
                    switch (ssid.getWepKeyIndex()){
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
                        // A WEP key index outside 1 to 4 discards everything collected so far and
                        // returns null for the whole radio.
                        default:
                            return null;
                    }
                    break;
                case 2:
                    ssidC.setWpaVer(ssid.getVersionEnt());
                    ssidC.setWpaCipher(ssid.getEncryptionEnt());
                    ssidC.setWpaServer(ssid.getRadiusServerIp());
                    ssidC.setWpaPort(ssid.getRadiusPort());
                    ssidC.setWpaKey(ssid.getRadiusPasswordEnt());
                    ssidC.setWpaKeyUpdate(ssid.getUpdatePeriodEnt());
                    ssidC.setRadiusAccounting(ssid.getRadiusAccounting() == null ? null: ssid.getRadiusAccounting().toRadiusAccountingC());
                    break;
                case 3:
                    ssidC.setPskVer(ssid.getVersionPsk());
                    ssidC.setPskCipher(ssid.getEncryptionPsk());
                    ssidC.setPskKey(ssid.getWirelessPasswordPsk());
                    ssidC.setPskKeyUpdate(ssid.getUpdatePeriodPsk());
                    break;
            }
            ssidCList.add(ssidC);
        }
        return ssidCList;
    }

    private void fillSsidConfigs(List<Ssid> ssidList, Integer operType2G
                    , List<SsidC> ssidCList2g,Integer operType5G
                    , List<SsidC> ssidCList5g){

        // ssidList must be non-null; createSsidConfigList has already checked that it is not
        // empty.
        for(Ssid ssid : ssidList){
            // An SSID is added to a band only when that band was requested and BandUtil reports
            // the SSID carries it.
            if(operType2G!=null&&ssidCList2g!=null&&BandUtil.hasBand2g(ssid)) {  //2.4G
                ssidCList2g.add(toSsidC(operType2G, ssid));
            }

            if(operType5G!=null&&ssidCList5g!=null&&BandUtil.hasBand5g(ssid)) {//5G
                ssidCList5g.add(toSsidC(operType5G, ssid));
            }
        }
    }

    /**
     * Copies the common fields, then the fields of the security mode: 0 open, 1 WEP, 2 WPA
     * enterprise with RADIUS, 3 WPA PSK. A mode outside these keeps only the common fields.
     */
    private SsidC toSsidC(int operType, Ssid ssid){
        SsidC ssidC = new SsidC();
        ssidC.setAccessControlRule(ssid.getAccessControlRule());
        ssidC.setAccessControlRuleName(ssid.getAccessControlRuleName());
        ssidC.setId(ssid.getIdInt());
        ssidC.setOperation(operType);
        ssidC.setSsidName(ssid.getName());
        // getVlanEnable is unboxed, so it must be non-null. A disabled VLAN is sent as VLAN id 0.
        if(ssid.getVlanEnable()) {
            ssidC.setVlanId(ssid.getVlanId());
        }
        else{//boolean inactive Enable is phrased as the vlanID = 0.
            ssidC.setVlanId(0);
        }
        ssidC.setSsidBcast(ssid.getBroadcast());
        // The portal flag and the two portal lookups below each go to portalSettingRepository, so
        // a portal SSID costs two reads.
        ssidC.setPortal(ssid.portalIdExist());
        ssidC.setAuthType(getPortalAuthType(ssid));
        ssidC.setHttpsRedirectEnable(getPortalHttpsRedirect(ssid));
        ssidC.setSsidIsolation(ssid.getIsolation());
        ssidC.setSecurityMode(ssid.getSecurityMode());

        // getSecurityMode is unboxed for the switch, so it must be non-null.
        switch (ssid.getSecurityMode()){
            case 0:// no security
                // Open SSIDs carry the RADIUS MAC-auth data when present; a null source gives a
                // null MAC-auth field.
                ssidC.setMacAuth(ssid.getRadiusMacAuth() == null ? null : ssid.getRadiusMacAuth().toRadiusMacAuthC());
                break;
            case 1://wep
                ssidC.setWepMode(ssid.getWepMode());
                ssidC.setWepKeyIndex(ssid.getWepKeyIndex());
                switch (ssid.getWepKeyIndex()){
                    case 1:
                        ssidC.setWepKeyFormat1(ssid.getWepKeyFormat1());
                        ssidC.setWepKeyType1(ssid.getWepKeyType1());
                        ssidC.setWepKeyValue1(ssid.getWepKeyValue1());
                        ssidC.setMacAuth(ssid.getRadiusMacAuth() == null ? null : ssid.getRadiusMacAuth().toRadiusMacAuthC());
                        break;
                    case 2:
                        ssidC.setWepKeyFormat2(ssid.getWepKeyFormat2());
                        ssidC.setWepKeyType2(ssid.getWepKeyType2());
                        ssidC.setWepKeyValue2(ssid.getWepKeyValue2());
                        ssidC.setMacAuth(ssid.getRadiusMacAuth() == null ? null : ssid.getRadiusMacAuth().toRadiusMacAuthC());
                        break;
                    case 3:
                        ssidC.setWepKeyFormat3(ssid.getWepKeyFormat3());
                        ssidC.setWepKeyType3(ssid.getWepKeyType3());
                        ssidC.setWepKeyValue3(ssid.getWepKeyValue3());
                        ssidC.setMacAuth(ssid.getRadiusMacAuth() == null ? null : ssid.getRadiusMacAuth().toRadiusMacAuthC());
                        break;
                    case 4:
                        ssidC.setWepKeyFormat4(ssid.getWepKeyFormat4());
                        ssidC.setWepKeyType4(ssid.getWepKeyType4());
                        ssidC.setWepKeyValue4(ssid.getWepKeyValue4());
                        ssidC.setMacAuth(ssid.getRadiusMacAuth() == null ? null : ssid.getRadiusMacAuth().toRadiusMacAuthC());
                        break;
                    // A WEP key index outside 1 to 4 is logged and the whole SsidC becomes null.
                    default:
                        logger.error("Invalid wepKeyIndex {} for ssid {}",
                                ssid.getWepKeyIndex(), ssid.getName());
                        return null;
                }
                break;
            // WPA enterprise sends the RADIUS server, port, secret and key update period;
            // accounting is converted only when present.
            case 2:
                ssidC.setWpaVer(ssid.getVersionEnt());
                ssidC.setWpaCipher(ssid.getEncryptionEnt());
                ssidC.setWpaServer(ssid.getRadiusServerIp());
                ssidC.setWpaPort(ssid.getRadiusPort());
                ssidC.setWpaKey(ssid.getRadiusPasswordEnt());
                ssidC.setWpaKeyUpdate(ssid.getUpdatePeriodEnt());
                ssidC.setRadiusAccounting(ssid.getRadiusAccounting() == null ? null: ssid.getRadiusAccounting().toRadiusAccountingC());
                break;
            // PSK SSIDs get version, cipher, key and update period, and no MAC-auth data.
            case 3:
                ssidC.setPskVer(ssid.getVersionPsk());
                ssidC.setPskCipher(ssid.getEncryptionPsk());
                ssidC.setPskKey(ssid.getWirelessPasswordPsk());
                ssidC.setPskKeyUpdate(ssid.getUpdatePeriodPsk());
                break;
        }
        return ssidC;
    }

    /**
     * Returns null both when the SSID has no portal and when its portal id points at no stored
     * portal.
     */
    private Integer getPortalAuthType(Ssid ssid){
        if(!ssid.portalIdExist()){
            return null;
        }
        String portalId = ssid.getPortalId();
        PortalSetting portalSetting = portalSettingRepository.findOne(portalId);
        if(portalSetting == null){
            return null;
        }
        return SettingObjectCoverter.getAuthType(portalSetting.getAuthType());
    }

    /**
     * Same lookup as getPortalAuthType, returning the portal's HTTPS redirect flag instead.
     */
    private Boolean getPortalHttpsRedirect(Ssid ssid) {
        if (!ssid.portalIdExist()) {
            return null;
        }
        String portalId = ssid.getPortalId();
        PortalSetting portalSetting = portalSettingRepository.findOne(portalId);
        if (portalSetting == null) {
            return null;
        }
        return portalSetting.getHttpsRedirectEnable();
    }

    /**
     * Turns a stored time entry into a rule with seven Monday-first day flags, all-day flag, start
     * and end time and rule id; a null entry gives null.
     */
    private SchedulerRule toSchedulerRule(ProfileTime profileTime){
        if(profileTime == null){
            return null;
        }
        SchedulerRule rule = new SchedulerRule();
        boolean allDay = profileTime.getAllDay();
        String dayType = profileTime.getDayType();
        int[] weekDay = new int[7];
        // getAllDay is unboxed above, and dayType must be non-null for this switch.
        switch (dayType){
            case "Weekday":
                for(int i = 0;i<7;i++) {
                    // Index 0 is Monday and 6 is Sunday, so "Weekday" sets indexes 0 to 4 and
                    // "Weekend" sets 5 and 6; for "Weekday" the flags come out 1,1,1,1,1,0,0.
                    weekDay[i] = i<5?1:0;
                }
                break;
            case "Weekend":
                for(int i = 0;i<7;i++) {
                    weekDay[i] = i>4?1:0;
                }
                break;
            case "Everyday":
                for(int i = 0;i<7;i++) {
                    weekDay[i] = 1;
                }
                break;
            // Each day getter is unboxed, so all seven must be non-null for "Select Days".
            case "Select Days"://mon,tue,wed,thu,fri,sat,sun
                weekDay[4] = profileTime.getDayFri()?1:0;
                weekDay[0] = profileTime.getDayMon()?1:0;
                weekDay[5] = profileTime.getDaySat()?1:0;
                weekDay[6] = profileTime.getDaySun()?1:0;
                weekDay[3] = profileTime.getDayThu()?1:0;
                weekDay[1] = profileTime.getDayTue()?1:0;
                weekDay[2] = profileTime.getDayWed()?1:0;
                break;
            // An unknown day type leaves all seven flags 0, while the type string itself is still
            // copied into dayOpt.
            default:
        }
        rule.setDayOpt(dayType);
        rule.setDayMon(weekDay[0]);
        rule.setDayTue(weekDay[1]);
        rule.setDayWed(weekDay[2]);
        rule.setDayThu(weekDay[3]);
        rule.setDayFri(weekDay[4]);
        rule.setDaySat(weekDay[5]);
        rule.setDaySun(weekDay[6]);
        // true is sent as 1 and false as 0.
        rule.setAllTime(allDay?1:0);
        rule.setStartHour(profileTime.getStartTimeH());
        rule.setStartMin(profileTime.getStartTimeM());
        rule.setEndHour(profileTime.getEndTimeH());
        rule.setEndMin(profileTime.getEndTimeM());
        rule.setRuleId(profileTime.getId());
        return rule;
    }

    @Override
    public MacFilterGlobal createMacFilterGlobal(boolean macFilterGlobalEnable){
        MacFilterGlobal macFilterGlobal = new MacFilterGlobal();
        // A direct wrapper; the boolean becomes the global MAC filtering switch.
        macFilterGlobal.setEnable(macFilterGlobalEnable);
        return macFilterGlobal;
    }

    @Override
    public SchedulerGlobal createSchedulerGlobal(boolean schedulerGlobalEnable, String associationMode){

        SchedulerGlobal schedulerGlobal = new SchedulerGlobal();
        schedulerGlobal.setEnable(schedulerGlobalEnable);
        // "SSID" gives mode 0 and any other string gives 1; a null associationMode throws
        // NullPointerException.
        schedulerGlobal.setMode(associationMode.equals("SSID")?0:1);
        return schedulerGlobal;
    }

    @Override
    public Led creatLed(boolean ledOn,Boolean locate) {
        Led led = new Led();
        // The LED switch is sent as "on" or "off" while locate is passed through as is, including
        // null.
        led.setEnable(ledOn?"on":"off");
        led.setLocate(locate);
        return led;
    }

    /**
     * Builds the config message map for the site configuration of the thread site.
     * @return the config message for site related configuration, null when it cannot be built
     */
    @Override
    public Map<String, Object> createSiteGlobalConfigBody() {
        // A missing or empty thread site stops the build with null and a warning.
        String site = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(site)) {
            logger.warn("Failed to get thread site, stop create site config");
            return null;
        }
        // The cached body for the site is used when present; otherwise a fresh one is built and
        // cached, so the two calls can differ in cost by many repository reads.
        EapConfigBody body = loadSiteConfigBody(site);
        if (body == null) {
            logger.error("Failed to getSiteGlobalConfigBody");
            return null;
        }
        // Keys are fixed strings that callers look up, so renaming one changes the message; every
        // value, including null ones, is stored as fetched from the body.
        Map<String, Object> configMap = SessionCache.newMap();
        configMap.put("wirelessAdv_2G", body.getWirelessAdv2G());
        configMap.put("wirelessAdv_5G", body.getWirelessAdv5G());
        configMap.put("portalConfigList", body.getPortalConfig());
        configMap.put("portalFreePolicyConfig", body.getPortalFreePolicyConfig());
        configMap.put("macFilterGlobal", body.getMacFilterGlobal());
        configMap.put("macFilterList", body.getMacFilterList());
        configMap.put("schedulerGlobal", body.getSchedulerGlobal());
        configMap.put("schedulerList", body.getSchedulerList());
        configMap.put("qosConfig_2G", body.getQosConfig2G());
        configMap.put("qosConfig_5G", body.getQosConfig5G());
        configMap.put("logSetting", body.getLogSetting());
        configMap.put("led", body.getLed());
        configMap.put("ssh", body.getSsh());
        configMap.put("managementVlan", body.getManagementVlan());
        configMap.put("bandSteering", body.getBandSteering());
        configMap.put("mesh", body.getMesh());
        configMap.put("roaming", body.getIssuedRoamingInfo());
        configMap.put("rogueApSetting", body.getRogueApSetting());
        configMap.put("clientOperation", body.getClientOperation());
        configMap.put("accessControlRules", body.getAccessControlRules());
        configMap.put("clientRateConfig", body.getClientRateConfig());
        return configMap;
    }

    /**
     * Cache-first lookup: any exception from reading the cache is logged and treated like a miss,
     * so the body is rebuilt instead of failing.
     */
    private EapConfigBody loadSiteConfigBody(String site) {
        EapConfigBody value = null;
        try {
            value = SiteHolder.getSiteGlobalSetting(site);
            if (null != value) {
                return value;
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
        logger.debug("build SiteSetting for {}", site);
        return buildSiteConfigBody();
    }

    /**
     * Reads the thread site again instead of taking the caller's value; loadSiteConfigBody and
     * this method must run on the same thread with the same site bound.
     */
    private EapConfigBody buildSiteConfigBody() {
        String site = SiteHolder.getThreadSite();
        if (site == null) {
            logger.error("Failed to get thread site");
            return null;
        }
        // The "globalEnable" document is mandatory. It drives the MAC filter, scheduler and LED
        // parts, so without it nothing is built and nothing is cached.
        GlobalEnable globalEnable = globalEnableRepository.findByKeyAndSite("globalEnable", site);
        if (globalEnable == null) {
            logger.error("fail to get global enable config for site {}", site);
            return null;
        }
        // Each of the following builders may return null, and the body keeps that null rather than
        // failing, so a partially configured site still produces a body.
        WirelessAdvConfig wirelesss2G = createWirelessAdvConfig(0);
        WirelessAdvConfig wirelesss5G = createWirelessAdvConfig(1);

        EapConfigBody eapConfigBody = new EapConfigBody();
        eapConfigBody.setWirelessAdv2G(wirelesss2G);
        eapConfigBody.setWirelessAdv5G(wirelesss5G);

        List<PortalConfig> portalConfigList = createPortalConfig();
        eapConfigBody.setPortalConfig(portalConfigList);

        // Operation 1 with null ids covers all free-auth policies of the site; null comes back
        // when the site has none.
        PortalFreePolicyConfig portalFreePolicyConfig = createPortalFreePolicyConfig(
                1, null, null);
        // make config an empty array instead of null
        if (portalFreePolicyConfig != null && portalFreePolicyConfig.getPortalFreePolicy() == null) {
            portalFreePolicyConfig.setPortalFreePolicy(new ArrayList<PortalFreePolicy>());
        }
        eapConfigBody.setPortalFreePolicyConfig(portalFreePolicyConfig);

        // getMacFilteringEnable and getSchedulerEnable are unboxed into the boolean parameters, so
        // they must be non-null.
        eapConfigBody.setMacFilterGlobal(createMacFilterGlobal(globalEnable.getMacFilteringEnable()));
        // Full MAC filter and scheduler lists are sent with operation 1, and null comes back when
        // the site has no lists or profiles.
        eapConfigBody.setMacFilterList(createMacFilterConfig(1, null, null, null));
        eapConfigBody.setSchedulerGlobal(createSchedulerGlobal(globalEnable.getSchedulerEnable(),globalEnable.getAssociationMode()));
        eapConfigBody.setSchedulerList(createSchedulerConfig(1, null, null, null));
        QosConfig qos2G = createQoSConfig(0);
        QosConfig qos5G = createQoSConfig(1);
        eapConfigBody.setQosConfig2G(qos2G);
        eapConfigBody.setQosConfig5G(qos5G);

        LogConfig logConfig = createLogConfig();
        eapConfigBody.setLogSetting(logConfig);

        //led
        Led led = creatLed(globalEnable.getLedOn(),false);
        // getLedOn is unboxed; locate is always false in the site body.
        eapConfigBody.setLed(led);

        // ssh
        SshSetting sshSetting = sshSettingRepository.findByKeyAndSite("ssh", site);
        // A missing SSH document is logged and leaves the SSH part unset; otherwise
        // createSSHConfig converts it.
        if (null != sshSetting) {
            SshConfig sshConfig = createSSHConfig(sshSetting);
            if (null != sshConfig) {
                eapConfigBody.setSsh(sshConfig);
            }
        } else {
            logger.warn("Missing sshSetting of site {}.", site);
        }

        // managementVlan
        ManagementVlanSetting managementVlanSetting = managementVlanSettingRepository
                .findByKeyAndSite("managementVlan", site);
        // Missing management VLAN settings are only logged, so the body goes out without that
        // part.
        if (null != managementVlanSetting) {
            ManagementVlanConfig managementVlanConfig = createManagementVlanConfig(managementVlanSetting);
            if (null != managementVlanConfig) {
                eapConfigBody.setManagementVlan(managementVlanConfig);
            }
        } else {
            logger.warn("Missing managementVlanSetting of site {}.", site);
        }

        BandSteering bandSteering = bandSteeringRepository.findByKeyAndSite("bandSteering", site);
        if (null != bandSteering) {
            // clear the stored document fields before sending
            bandSteering.setId(null);
            // These setters change the object returned by the repository, not a copy made here.
            bandSteering.setSite(null);
            bandSteering.setKey(null);
            eapConfigBody.setBandSteering(bandSteering);
        } else {
            logger.warn("Missing bandSteering of site {}.", site);
        }

        // Mesh global setting
        MeshSetting meshSetting = globalService.getMeshSetting();
        // A null mesh setting only logs an error and leaves mesh unset; the other parts are still
        // built.
        if (meshSetting != null) {
            eapConfigBody.setMesh(buildGlobalMeshSetting(meshSetting));
        } else {
            logger.error("Missing meshSetting of site {}.", site);
        }

        // Roaming
        eapConfigBody.setIssuedRoamingInfo(this.createRoamingConfig());

        // add rogue ap trust list, clientOperation etc..
        eapConfigBody.setRogueApSetting(ConfigConverter.toRogueApSetting(rogueService.getThreadSiteTrustList()));
        // Rogue trust list, blocked clients and access-control subnets are converted by
        // ConfigConverter from the services' site data.
        eapConfigBody.setClientOperation(ConfigConverter.toClientOperation(clientService.getSiteBlockClients(site)));

        // access control
        eapConfigBody.setAccessControlRules(ConfigConverter.toAccessControlRules(accessService.getSiteSubnets()));
        // The client rate config is never null here, since the site was checked above; its limit
        // list may be empty.
        eapConfigBody.setClientRateConfig(this.createClientRateConfig(site));
        // The finished body replaces the cached one for the site, which is what later
        // loadSiteConfigBody calls read.
        SiteHolder.refreshSiteGlobalSetting(site, eapConfigBody);

        return eapConfigBody;
    }

    /**
     * Builds a time config from the controller's local clock.
     *
     * @return the time config
     */
    @Override
    public TimeConfig createPCTimeConfig() {
        // Uses the controller host's clock and zone. Date.getTimezoneOffset returns minutes to add
        // to local time to reach UTC, so a UTC+8 host gives -480 and the sent zone is
        // 720+480=1200, the same shift createTimeConfig applies.
        TimeConfig timeConfig = new TimeConfig();
        Date now = new Date();
        // getTimezoneOffset is in minutes
        timeConfig.setTimeZone(720 - now.getTimezoneOffset());//real time zone

        // Formatting uses the default locale, which is why a Buddhist calendar can appear below.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

        timeConfig.setDate(dateFormat.format(now));
        timeConfig.setTime(timeFormat.format(now));

        // Under a Buddhist calendar the formatted year is 543 higher than the Gregorian one, so it
        // is reduced by 543 and the month and day parts are kept; year Y+543 goes out as Y.
        if (dateFormat.getCalendar() instanceof BuddhistCalendar) {
            logger.debug("buddhist calendar, adjust year...");
            String date = timeConfig.getDate();
            String[] splits = date.split("/");
            int year = Integer.parseInt(splits[0]) - 543;
            timeConfig.setDate(year + "/" + splits[1] + "/" + splits[2]);
        }

        return timeConfig;
    }


    @Override
    public List<SsidRateLimit> createSsidRateLimitWithBandInfo(int ssidId, RateLimit rateLimit,
                                                               String ssidName, Integer ssidBandInfo) {
        // A negative id or a null rate limit returns null rather than an empty list.
        if (ssidId < 0 || rateLimit == null) {
            return null;
        }
        List<SsidRateLimit> rateLimitList = new ArrayList<>();
        // One entry per band in ssidBandInfo, 2.4G as radio 0 and 5G as radio 1, each with the
        // same limits; a value for both bands gives two entries and one for neither gives an empty
        // list.
        if (BandUtil.isBand2g(ssidBandInfo)) {
            SsidRateLimit ssidRateLimit = new SsidRateLimit();
            ssidRateLimit.setEnable(rateLimit.isEnable());
            ssidRateLimit.setDownLimit(rateLimit.getDownLimit());
            ssidRateLimit.setUpLimit(rateLimit.getUpLimit());
            ssidRateLimit.setId(ssidId);
            ssidRateLimit.setSsidName(ssidName);
            ssidRateLimit.setRadioId(0);
            rateLimitList.add(ssidRateLimit);
        }
        if (BandUtil.isBand5g(ssidBandInfo)) {
            SsidRateLimit ssidRateLimit = new SsidRateLimit();
            ssidRateLimit.setEnable(rateLimit.isEnable());
            ssidRateLimit.setDownLimit(rateLimit.getDownLimit());
            ssidRateLimit.setUpLimit(rateLimit.getUpLimit());
            ssidRateLimit.setId(ssidId);
            ssidRateLimit.setSsidName(ssidName);
            ssidRateLimit.setRadioId(1);
            rateLimitList.add(ssidRateLimit);
        }
        return rateLimitList;
    }

    @Override
    public List<SsidRateLimit> createSsidRateLimits(int radioId, String wlanId) {
        // No SSIDs for the WLAN gives null, passed through from the list overload.
        List<Ssid> ssids = ssidRepository.findByWlanId(wlanId);
        if (CollectionUtils.isEmpty(ssids)) {
            return null;
        }
        return createSsidRateLimits(radioId, ssids);
    }

    @Override
    public List<SsidRateLimit> createSsidRateLimits(int radioId, List<Ssid> ssids) {
        // Only SSIDs carrying the requested band are kept; the list may come back empty but not
        // null.
        if (CollectionUtils.isEmpty(ssids)) {
            return null;
        }
        List<SsidRateLimit> rateLimits = new ArrayList<>();
        for (Ssid ssid : ssids) {
            // Radio 0 skips SSIDs without 2.4G and radio 1 skips those without 5G; any other radio
            // id skips nothing and is copied onto every entry.
            if ((!BandUtil.hasBand2g(ssid) && radioId == 0) || (!BandUtil.hasBand5g(ssid) && radioId == 1)) {
                continue;
            }
            SsidRateLimit limit = new SsidRateLimit();
            limit.setId(ssid.getIdInt());
            // Each SSID must have a non-null rate limit, since it is read without a check.
            limit.setEnable(ssid.getRateLimit().isEnable());
            limit.setDownLimit(ssid.getRateLimit().getDownLimit());
            limit.setUpLimit(ssid.getRateLimit().getUpLimit());
            limit.setSsidName(ssid.getName());
            limit.setRadioId(radioId);
            rateLimits.add(limit);
        }
        return rateLimits;
    }

    @Override
    public List<SsidRateLimit> createSsidRateLimitsWithOverride(int radioId, Ap ap,
                                                                List<Ssid> ssids) {
        if (CollectionUtils.isEmpty(ssids)) {
            return null;
        }
        List<SsidRateLimit> rateLimits = new ArrayList<>();
        for (Ssid ssid : ssids) {
            if ((!BandUtil.hasBand2g(ssid) && radioId == 0) || (!BandUtil.hasBand5g(ssid) && radioId == 1)) {
                continue;
            }
            SsidRateLimit limit = new SsidRateLimit();
            limit.setId(ssid.getIdInt());
            limit.setEnable(ssid.getRateLimit().isEnable());
            limit.setDownLimit(ssid.getRateLimit().getDownLimit());
            limit.setUpLimit(ssid.getRateLimit().getUpLimit());
            limit.setRadioId(radioId);
            // The name sent is the AP override name when one exists for the SSID's id, otherwise
            // the SSID's own name; ap must be non-null.
            SsidOverride ssidOverride = BandUtil.findSsidOverride(ap.getSsidOverrides(), ssid.getIdInt());
            if(ssidOverride == null) {  // no override
                limit.setSsidName(ssid.getName());
            } else {
                limit.setSsidName(ssidOverride.getSsid());
            }
            rateLimits.add(limit);
        }
        return rateLimits;
    }

    @Override
    public ClientRateLimit createClientRateLimit(String clientMac, String site,
                                                 ClientRateLimitSetting setting) {
        // A null setting returns null; site is not read.
        if (setting == null) {
            return null;
        }
        ClientRateLimit limit = new ClientRateLimit();
        limit.setMac(clientMac);
        limit.setDown(setting.getDownloadRateLimit());
        limit.setUp(setting.getUploadRateLimit());
        return limit;
    }

    @Override
    public ClientRateConfig createClientRateConfig(String site) {
        if (site == null) {
            logger.error("Failed to createClientRateConfig, site is null");
            return null;
        }
        List<Client> clientList = clientService.getRateLimitClientsBySite(site);
        ClientRateConfig config = new ClientRateConfig();
        // Action 1 with the full list sends every rate-limited client of the site, and an empty
        // list is still sent when there are none.
        config.setAction(1); // update
        List<ClientRateLimit> limits = new ArrayList<>();
        if (!CollectionUtils.isEmpty(clientList)) {
            for (Client client : clientList) {
                ClientRateLimit limit = new ClientRateLimit();
                limit.setMac(client.getMac());
                // Each client from the service must have a non-null rate limit setting.
                limit.setDown(client.getClientRateLimitSetting().getDownloadRateLimit());
                limit.setUp(client.getClientRateLimitSetting().getUploadRateLimit());
                limits.add(limit);
            }
        }
        config.setClientRateLimit(limits);
        return config;
    }

    @Override
    public Mesh createMesh(String mac) {
        Mesh mesh = new Mesh();
        // The new-config marker is set even when no mesh setting exists, in which case only the
        // child list may be filled.
        mesh.setIsNewConfig(1);
        MeshSetting meshSetting = globalService.getMeshSetting();
        // Without a mesh setting, both the enable flag and the gateway target are left unset.
        if (meshSetting != null) {
            ConfigMesh configMesh = new ConfigMesh();
            configMesh.setEnable(meshSetting.isMeshEnable() ? 1 : 0);
            mesh.setConfigMesh(configMesh);

            ConfigTargetIP configTargetIP = new ConfigTargetIP();
            configTargetIP.setEnable(meshSetting.getDefGatewayEnable());
            configTargetIP.setTargetIP(meshSetting.getGateway());
            mesh.setConfigTargetIP(configTargetIP);
        }

        // The child list comes from the parent AP's mesh configuration; an unknown MAC leaves it
        // unset.
        Ap parentAp = apService.getApByMac(mac);
        if(parentAp != null ){
            mesh.setConfigChildAPList(createConfigChildAPList(parentAp.getMeshConf(), parentAp.getSite()));
        }
        return mesh;
    }

    /**
     * Builds the child AP list of a mesh parent.
     *
     * @param meshConf mesh configuration of the parent AP
     * @param site, for sites may be NULL or PENDING, last choice set as THREAD-SITE
     * @return the child AP list, empty when there is no child
     */
    @Override
    public List<ConfigChildAP> createConfigChildAPList(MeshConf meshConf, String site) {
        // Both null and "PENDING-SITE" fall back to the thread site before the account lookup.
        if (site == null || site.equals("PENDING-SITE")) {
            site = SiteHolder.getThreadSite();
        }
        List<ConfigChildAP> configChildAPList = new ArrayList<>();
        if (meshConf != null) {
            Set<String> childMacs = meshConf.getChildApMacs();
            if (!CollectionUtils.isEmpty(childMacs)) {
                // The site account is loaded only when there are children, and it must be non-null
                // then.
                UserAccountSetting accountSetting = globalService.getUserAccountBySite(site);
                String controllerUsername = accountSetting.getUserName();
                String controllerPassword = accountSetting.getPassword();
                for (String childMac : childMacs) {
                    ConfigChildAP configChildAP = new ConfigChildAP();
                    configChildAP.setMac(childMac);
                    configChildAP.setAction(1); // update
                    Ap childAp = apService.getApByMac(childMac);
                    // A child AP with its own adopt credentials uses them; otherwise it gets the
                    // site account. Either password is passed through IdEncoder.encode.
                    if (childAp != null && childAp.getAdoptInfo() != null ) {
                        configChildAP.setUsername(childAp.getAdoptInfo().getUsername());
                        configChildAP.setPassword(IdEncoder.encode(childAp.getAdoptInfo().getPassword()));
                    } else {
                        // fall back to the site's account
                        configChildAP.setUsername(controllerUsername);
                        configChildAP.setPassword(IdEncoder.encode(controllerPassword));
                    }
                    configChildAPList.add(configChildAP);
                }
            }
        }
        return configChildAPList;
    }

    @Override
    public Mesh addPrivateMeshSetting(Mesh mesh, String apMac) {
        // A null mesh returns null with an error, and the given object is changed in place and
        // returned.
        if (mesh == null) {
            logger.error("missing mesh setting");
            return null;
        }
        Ap ap = apService.getApByMac(apMac);
        if(ap != null ){
            mesh.setConfigChildAPList(createConfigChildAPList(ap.getMeshConf(), ap.getSite()));
            // mesh is enabled for a wirelessly linked AP
            if(ap.getWirelessLinked()){
                // A fresh ConfigMesh replaces the existing one, so any other values it held are
                // dropped; the target IP part is kept. getWirelessLinked is unboxed, so it must be
                // non-null.
                ConfigMesh configMesh = new ConfigMesh();
                configMesh.setEnable(1);
                mesh.setConfigMesh(configMesh);
            }
        }
        return mesh;
    }

    @Override
    public Mesh buildGlobalMeshSetting(MeshSetting meshSetting) {
        // Same enable and gateway mapping as createMesh plus fullSector, but with no child list;
        // meshSetting must be non-null.
        Mesh mesh = new Mesh();
        mesh.setIsNewConfig(1);
        ConfigMesh configMesh = new ConfigMesh();
        configMesh.setEnable(meshSetting.isMeshEnable() ? 1 : 0);
        mesh.setConfigMesh(configMesh);

        ConfigTargetIP configTargetIP = new ConfigTargetIP();
        configTargetIP.setEnable(meshSetting.getDefGatewayEnable());
        configTargetIP.setTargetIP(meshSetting.getGateway());
        mesh.setConfigTargetIP(configTargetIP);
        // fullSector is copied only here, not in createMesh.
        mesh.setFullSector(meshSetting.getFullSector());
        return mesh;
    }

    @Override
    public IssuedRoamingInfo createRoamingConfig() {
        // The roaming setting must be non-null; its three flags are copied and no neighbor data is
        // set, which addDataConf adds later per AP.
        RoamingSetting roamingSetting = globalService.getRoamingSetting();
        IssuedRoamingInfo issuedRoamingInfo = new IssuedRoamingInfo();
        issuedRoamingInfo.setFastRoaming(roamingSetting.getFastRoaming());
        issuedRoamingInfo.setDualBand11kReport(roamingSetting.getDualBand11kReport());
        issuedRoamingInfo.setForceDisassociation(roamingSetting.getForceDisassociation());
        return issuedRoamingInfo;
    }


    @Override
    public void addDataConf(EapConfigBody ecb, String apMac, DeviceMisc deviceMisc) {
        // Change markers recorded for the AP decide what is added; no markers means the body is
        // left as is.
        Set<String> changes = RecordTracker.getEntries(apMac);
        logger.debug("addDataConf {}", changes);
        if (CollectionUtils.isEmpty(changes)) {
            return;
        }
        // Only devices that support roaming receive neighbor data, whatever markers are recorded.
        if (CommonUtils.supportsRoaming(deviceMisc)) {
            // A "neighborList" marker attaches the generated neighbor lists, but only when the
            // list is non-empty.
            boolean hasChange = changes.contains("neighborList");
            if (hasChange) {
                logger.debug("addDataConf NEIGHBORLIST");
                List list = roamingService.generateIssuedApNeighborLists(apMac);
                // Reuses the body's roaming info when present so the site-level flags are kept,
                // and creates an empty one otherwise.
                if (!CollectionUtils.isEmpty(list)) {
                    IssuedRoamingInfo issuedRoamingInfo = ecb.getIssuedRoamingInfo();
                    if (issuedRoamingInfo == null) {
                        issuedRoamingInfo = new IssuedRoamingInfo();
                    }
                    issuedRoamingInfo.setApNeighborLists(list);
                    ecb.setIssuedRoamingInfo(issuedRoamingInfo);
                }
            }
            // A "getNeighbor" marker asks the AP to report its neighbors by setting
            // requestNeighbor to 1; both markers can apply in the same call.
            hasChange = changes.contains("getNeighbor");
            if (hasChange) {
                logger.debug("addDataConf GETNEIGHBOR");
                IssuedRoamingInfo issuedRoamingInfo = ecb.getIssuedRoamingInfo();
                if (issuedRoamingInfo == null) {
                    issuedRoamingInfo = new IssuedRoamingInfo();
                }
                issuedRoamingInfo.setRequestNeighbor(1);
                ecb.setIssuedRoamingInfo(issuedRoamingInfo);
            }
        }
    }

    /**
     * Create MacFilterAssocRule by ssid and band.
     */
    private MacFilterAssocRule toMacFilterAssocRule(Ssid ssid, int band, StationMacList macFilter,
                                                    String ssidOverride) {
        // ssidOverride, when non-null, replaces the SSID name, and band is copied as given.
        MacFilterAssocRule rule = new MacFilterAssocRule();
        if (ssidOverride != null) {
            rule.setSsid(ssidOverride);
        } else {
            rule.setSsid(ssid.getName());
        }
        rule.setBand(band);
        // Only a TRUE filtering action gives action 1; false and null give 0.
        if (ssid.getFilteringAction() != null && ssid.getFilteringAction()) {
            rule.setAction(1);
        } else {
            rule.setAction(0);
        }
        // With no filter list the rule still goes out with a null list id and no list name.
        if (macFilter != null) {
            rule.setListId(macFilter.getId());
            rule.setListName(macFilter.getName());
        } else {
            rule.setListId(null);
        }
        return rule;
    }

    /**
     * add macFilterAssoc rules according band info
     */
    private void addMacFilterAssocRules(Ssid ssid, List<MacFilterAssocRule> ruleList,
                                        String ssidOverride) {
        // The filter list is looked up once and shared by the 2.4G and 5G rules; an unknown id is
        // only warned about.
        StationMacList macFilter = null;
        Integer macFilterId = ssid.getMacFilterId();
        if (macFilterId != null && macFilterId > 0) {
            macFilter = stationMacListRepository.findOne(macFilterId);
            if (macFilter == null) {
                logger.warn("invalid macFilterId {}", macFilterId);
            }
        }
        // One rule per band the SSID carries, 2.4G first; an SSID with no band adds nothing.
        if (BandUtil.hasBand2g(ssid)) {  // 2g
            ruleList.add(toMacFilterAssocRule(ssid, 0, macFilter, ssidOverride));
        }
        if (BandUtil.hasBand5g(ssid)) {  // 5g
            ruleList.add(toMacFilterAssocRule(ssid, 1, macFilter, ssidOverride));
        }
    }

    private SchedulerAssocRule toSchedulerAssocRule(Ssid ssid, int band,
                                                    Profile profile, String ssidOverride) {
        // Same shape as toMacFilterAssocRule, with the scheduler action and profile in place of
        // the filter fields.
        SchedulerAssocRule rule = new SchedulerAssocRule();
        if (ssidOverride != null) {
            rule.setSsid(ssidOverride);
        } else {
            rule.setSsid(ssid.getName());
        }
        rule.setBand(band);
        if (ssid.getSchedulerAction() != null && ssid.getSchedulerAction()) {
            rule.setAction(1);
        } else {
            rule.setAction(0);
        }
        if (profile != null) {
            rule.setProfileId(profile.getId());
            rule.setProfileName(profile.getName());
        } else {
            rule.setProfileId(null);
        }
        return rule;
    }

    private void addSchedulerAssocRules(Ssid ssid, List<SchedulerAssocRule> ruleList,
                                        String ssidOverride) {
        Profile profile = null;
        // Null, zero or negative scheduler ids skip the lookup; an unknown id leaves the profile
        // null and only warns.
        if (ssid.getSchedulerId() != null && ssid.getSchedulerId() > 0) {
            profile = profileRepository.findOne(ssid.getSchedulerId());
            if (profile == null) {
                logger.warn("invalid profileId {}", ssid.getSchedulerId());
            }
        }
        // One rule for each band the SSID carries, 2.4G before 5G, both pointing at the same
        // profile.
        if (BandUtil.hasBand2g(ssid)) {
            ruleList.add(toSchedulerAssocRule(ssid, 0, profile, ssidOverride));
        }
        if (BandUtil.hasBand5g(ssid)) {
            ruleList.add(toSchedulerAssocRule(ssid, 1, profile, ssidOverride));
        }
    }

}
