/*
 * Builds the configuration objects pushed to access points, mapping the per-site settings held in
 * repositories into device-side message classes. Most builders read the site bound to the current
 * thread through SiteHolder, so that site must be set before they are called. Each builder returns
 * null when its record is missing or malformed, and callers store that null as is.
 * createEapConfigBody assembles nearly every builder into one body, caches it per site in
 * SiteHolder, and on reuse rebuilds only the two association parts that depend on the requesting
 * AP. fillEapConfigBody adds per-AP roaming data afterwards when StatusTracker holds targets for
 * that AP.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.builder.SettingObjectCoverter;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.eap.bean.ClientRateLimitSetting;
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
import com.elranex.eap.monitor.globalsetting.repo.StationMacListRepository;
import com.elranex.eap.monitor.globalsetting.repo.TimeSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.UserAccountSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.WirelessSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.impl.BandSteeringRepository;
import com.elranex.eap.monitor.globalsetting.service.RegionService;
import com.elranex.eap.monitor.globalsetting.service.EapConfigFactory;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingService;
import com.elranex.eap.monitor.globalsetting.service.SsidService;
import com.elranex.eap.monitor.mesh.service.MeshTopologyService;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.monitor.monitor.service.ApService2;
import com.elranex.eap.monitor.monitor.service.ClientService;
import com.elranex.eap.monitor.record.tracker.StatusTracker;
import com.elranex.eap.monitor.roaming.service.NeighborService;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.crypto.PasswordCodec;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

import sun.util.BuddhistCalendar;

/**
 * Spring bean registered under the name messageObjectBuilder and used through the EapConfigFactory
 * interface. Apart from the volatile flag below, it keeps no state between calls. The shared
 * per-site body lives in SiteHolder, which loadEapConfigBody fills and createEapConfigBody reads.
 */
@Component("messageObjectBuilder")
public class MessageObjectBuilder implements EapConfigFactory {

    /**
     * getClass is final, so super.getClass() returns the runtime class, and log lines are named
     * after the actual bean class.
     */
    private final Logger logger = LoggerFactory.getLogger(super.getClass());

    @Autowired
    private LogSettingRepository logSettingRepo;

    @Autowired
    private PortalSettingRepository portalSettingRepo;

    @Autowired
    private QosSettingRepository qosSettingRepo;

    @Autowired
    private TimeSettingRepository timeSettingRepo;

    @Autowired
    private UserAccountSettingRepository userAccountSettingRepo;

    @Autowired
    private WirelessSettingRepository wirelessSettingRepo;

    @Autowired
    private GlobalEnableRepository globalEnableRepo;

    @Autowired
    private SshSettingRepository sshSettingRepo;

    @Autowired
    private ManagementVlanSettingRepository managementVlanSettingRepo;

    @Autowired
    private FreeAuthenticationRepository freeAuthenticationRepo;

    @Autowired
    private ProfileRepository profileRepo;

    @Autowired
    private StationMacListRepository stationMacListRepo;

    @Autowired
    private ApRepository apRepo;

    @Autowired
    private MacAddressRepository macAddressRepo;

    @Autowired
    private ProfileTimeRepository profileTimeRepo;

    /**
     * Has the RegionService type despite its field name; none of the methods shown calls it.
     */
    @Autowired
    private RegionService ssidService;

    /**
     * Used only by createSsidConfigByIndex to list the SSIDs of one radio and WLAN group.
     */
    @Autowired
    private SsidService wlanService;

    @Autowired
    private BandSteeringRepository bandSteeringRepo;

    /**
     * Holds SSID records. Methods use it both with a site filter and without one (findAll), so
     * check which lookup a builder uses before changing its scope.
     */
    @Autowired
    public SsidRepository ssidRepo;

    /**
     * Resolves APs by MAC, both for their WLAN group ids in the association builders and for mesh
     * child credentials.
     */
    @Autowired
    public ApService2 apService;

    /**
     * Source of clients that carry a rate limit, read by createClientRateConfig.
     */
    @Autowired
    private ClientService rateLimitService;
    /**
     * Supplies the mesh and roaming settings and the per-site user account used as fallback
     * child-AP credentials.
     */
    @Autowired
    private GlobalSettingService settingService;
    /**
     * Provides the neighbor lists that fillEapConfigBody sends when the AP's tracked targets
     * include neighborList.
     */
    @Autowired
    private NeighborService neighborService;

    /**
     * Gives the hop count written onto each neighbor AP in fillEapConfigBody.
     */
    @Autowired
    private MeshTopologyService meshService;

    /**
     * Volatile so a write from flushPendingConfig on one thread is visible to readers on others.
     */
    private volatile boolean enabled = true;
    private static String siteName;

    /**
     * Only sets the flag back to true. It does not touch the per-site body cache in SiteHolder or
     * any repository.
     */
    @Override
    public void flushPendingConfig() {
        this.enabled = true;
    }

    /**
     * Builds the SSID block for one radio. It keeps only those SSIDs of the thread's site on that
     * radio whose id appears in ssidIdsList, each tagged with action. When nothing matches,
     * including a null or empty id list, it returns null instead of a config with an empty SSID
     * list.
     */
    @Override
    public SsidConfig createSsidConfig(int action, int radioId, List<String> ssidIdsList) {
        SsidConfig config = new SsidConfig();
        config.setRadioId(radioId);
        // collectSsidConfigs also returns null when a WEP SSID carries a key index outside 1 to 4.
        List ssidCList = this.collectSsidConfigs(action, radioId, ssidIdsList);
        if (ssidCList.size() > 0) {
            config.setSsid(ssidCList);
            return config;
        } else {
            return null;
        }
    }

    /**
     * Sends every SSID that wlanService lists for this radio and WLAN group, always with action 1.
     * An empty wlanId returns null before any lookup. A group with no SSIDs gives an empty id list
     * and so also returns null.
     */
    @Override
    public SsidConfig createSsidConfigByIndex(int radioId, String wlanId) {
        if (StringUtil.isEmpty(wlanId)) {
            return null;
        } else {
            SsidConfig config = new SsidConfig();
            config.setRadioId(radioId);
            // Only the ids are gathered here, because collectSsidConfigs reloads the SSIDs from
            // ssidRepo and filters that list by id.
            List ssids = this.wlanService.getSsidsByRadioIdAndWlanId(radioId, wlanId);
            List ssidIdsList = new ArrayList();
            if (!CollectionUtils.isEmpty(ssids)) {
                Iterator iterator = ssids.iterator();
                while (iterator.hasNext()) {
                    Ssid ssid = (Ssid) iterator.next();
                    ssidIdsList.add(ssid.getId());
                }
            }

            // The action is fixed at 1 for this path, whatever the caller intends.
            List ssidCList = this.collectSsidConfigs(1, radioId, ssidIdsList);
            if (!ssidCList.isEmpty()) {
                config.setSsid(ssidCList);
                return config;
            } else {
                return null;
            }
        }
    }

    /**
     * Only radio 0 (the 2g getters) and radio 1 (the 5g getters) produce a config. Any other id
     * returns null. radioId must be non-null, because the comparisons unbox it.
     */
    @Override
    public WirelessAdvConfig createWirelessAdvConfig(Integer radioId) {
        if (radioId == 0 || radioId == 1) {
            WirelessAdvConfig config = new WirelessAdvConfig();

            // A site with no wireless record logs at info level and returns null.
            // loadEapConfigBody then stores that null as the body's advanced part for that radio.
            Wireless wireless = this.wirelessSettingRepo.findByKeyAndSite("wireless", SiteHolder.getThreadSite());
            if (wireless == null) {
                this.logger.info("fail to get advanced setting for site : " + SiteHolder.getThreadSite());
                return null;
            }

            config.setRadioId(radioId);

            Integer rate = Integer.valueOf(0);
            Integer basicRate = Integer.valueOf(0);
            // rate masks are decoded bit by bit, lowest bit first
            switch (radioId.intValue()) {
                case 0:
                    config.setBeaconInterval(wireless.getBeaconInterval2g());
                    config.setDtimPeriod(wireless.getDtimPeriod2g());
                    config.setFragThreshold(wireless.getFragmentationThreshold2g());
                    config.setAirtimeFairness(wireless.getAirtimeFairness2g());
                    config.setMcsIndex(wireless.getMcsIndex2g());
                    config.setRtsThreshold(wireless.getRtsThreshold2g());

                    // Bit 0 goes to the 54 flag and bit 11 to the 1 flag. For a mask of 13 (binary
                    // 1101), BRate54 is 1; 13/2 is 6, so BRate48 is 0; 6/2 is 3, so BRate36 is 1;
                    // 3/2 is 1, so BRate24 is 1. The remaining flags get 0. Bits above the twelfth
                    // are ignored.
                    basicRate = wireless.getBasicRate2g();
                    rate = wireless.getSupportRate2g();
                    // A null mask leaves all twelve basic-rate flags unset rather than 0.
                    if (basicRate != null) {
                        config.setBRate54(Integer.valueOf(basicRate.intValue() % 2));
                        basicRate = Integer.valueOf(basicRate.intValue() / 2);
                        config.setBRate48(Integer.valueOf(basicRate.intValue() % 2));
                        basicRate = Integer.valueOf(basicRate.intValue() / 2);
                        config.setBRate36(Integer.valueOf(basicRate.intValue() % 2));
                        basicRate = Integer.valueOf(basicRate.intValue() / 2);
                        config.setBRate24(Integer.valueOf(basicRate.intValue() % 2));
                        basicRate = Integer.valueOf(basicRate.intValue() / 2);
                        config.setBRate18(Integer.valueOf(basicRate.intValue() % 2));
                        basicRate = Integer.valueOf(basicRate.intValue() / 2);
                        config.setBRate12(Integer.valueOf(basicRate.intValue() % 2));
                        basicRate = Integer.valueOf(basicRate.intValue() / 2);
                        config.setBRate11(Integer.valueOf(basicRate.intValue() % 2));
                        basicRate = Integer.valueOf(basicRate.intValue() / 2);
                        config.setBRate9(Integer.valueOf(basicRate.intValue() % 2));
                        basicRate = Integer.valueOf(basicRate.intValue() / 2);
                        config.setBRate6(Integer.valueOf(basicRate.intValue() % 2));
                        basicRate = Integer.valueOf(basicRate.intValue() / 2);
                        config.setBRate5(Integer.valueOf(basicRate.intValue() % 2));
                        basicRate = Integer.valueOf(basicRate.intValue() / 2);
                        config.setBRate2(Integer.valueOf(basicRate.intValue() % 2));
                        basicRate = Integer.valueOf(basicRate.intValue() / 2);
                        config.setBRate1(Integer.valueOf(basicRate.intValue() % 2));
                    }

                    // The supported-rate mask uses the same bit order as the basic-rate mask and
                    // is decoded independently of it. A null mask likewise leaves every
                    // supported-rate flag unset.
                    if (rate != null) {
                        config.setRate54(Integer.valueOf(rate.intValue() % 2));
                        rate = Integer.valueOf(rate.intValue() / 2);
                        config.setRate48(Integer.valueOf(rate.intValue() % 2));
                        rate = Integer.valueOf(rate.intValue() / 2);
                        config.setRate36(Integer.valueOf(rate.intValue() % 2));
                        rate = Integer.valueOf(rate.intValue() / 2);
                        config.setRate24(Integer.valueOf(rate.intValue() % 2));
                        rate = Integer.valueOf(rate.intValue() / 2);
                        config.setRate18(Integer.valueOf(rate.intValue() % 2));
                        rate = Integer.valueOf(rate.intValue() / 2);
                        config.setRate12(Integer.valueOf(rate.intValue() % 2));
                        rate = Integer.valueOf(rate.intValue() / 2);
                        config.setRate11(Integer.valueOf(rate.intValue() % 2));
                        rate = Integer.valueOf(rate.intValue() / 2);
                        config.setRate9(Integer.valueOf(rate.intValue() % 2));
                        rate = Integer.valueOf(rate.intValue() / 2);
                        config.setRate6(Integer.valueOf(rate.intValue() % 2));
                        rate = Integer.valueOf(rate.intValue() / 2);
                        config.setRate5(Integer.valueOf(rate.intValue() % 2));
                        rate = Integer.valueOf(rate.intValue() / 2);
                        config.setRate2(Integer.valueOf(rate.intValue() % 2));
                        rate = Integer.valueOf(rate.intValue() / 2);
                        config.setRate1(Integer.valueOf(rate.intValue() % 2));
                    }
                    break;
                // Same mapping and the same twelve flags in the same bit order, read from the 5g
                // fields of the wireless record.
                case 1:
                    config.setBeaconInterval(wireless.getBeaconInterval5g());
                    config.setDtimPeriod(wireless.getDtimPeriod5g());
                    config.setFragThreshold(wireless.getFragmentationThreshold5g());
                    config.setAirtimeFairness(wireless.getAirtimeFairness5g());
                    config.setMcsIndex(wireless.getMcsIndex5g());
                    config.setRtsThreshold(wireless.getRtsThreshold5g());

                    basicRate = wireless.getBasicRate5g();
                    rate = wireless.getSupportRate5g();
                    if (basicRate != null) {
                        config.setBRate54(Integer.valueOf(basicRate.intValue() % 2));
                        basicRate = Integer.valueOf(basicRate.intValue() / 2);
                        config.setBRate48(Integer.valueOf(basicRate.intValue() % 2));
                        basicRate = Integer.valueOf(basicRate.intValue() / 2);
                        config.setBRate36(Integer.valueOf(basicRate.intValue() % 2));
                        basicRate = Integer.valueOf(basicRate.intValue() / 2);
                        config.setBRate24(Integer.valueOf(basicRate.intValue() % 2));
                        basicRate = Integer.valueOf(basicRate.intValue() / 2);
                        config.setBRate18(Integer.valueOf(basicRate.intValue() % 2));
                        basicRate = Integer.valueOf(basicRate.intValue() / 2);
                        config.setBRate12(Integer.valueOf(basicRate.intValue() % 2));
                        basicRate = Integer.valueOf(basicRate.intValue() / 2);
                        config.setBRate11(Integer.valueOf(basicRate.intValue() % 2));
                        basicRate = Integer.valueOf(basicRate.intValue() / 2);
                        config.setBRate9(Integer.valueOf(basicRate.intValue() % 2));
                        basicRate = Integer.valueOf(basicRate.intValue() / 2);
                        config.setBRate6(Integer.valueOf(basicRate.intValue() % 2));
                        basicRate = Integer.valueOf(basicRate.intValue() / 2);
                        config.setBRate5(Integer.valueOf(basicRate.intValue() % 2));
                        basicRate = Integer.valueOf(basicRate.intValue() / 2);
                        config.setBRate2(Integer.valueOf(basicRate.intValue() % 2));
                        basicRate = Integer.valueOf(basicRate.intValue() / 2);
                        config.setBRate1(Integer.valueOf(basicRate.intValue() % 2));
                    }
                    if (rate != null) {
                        config.setRate54(Integer.valueOf(rate.intValue() % 2));
                        rate = Integer.valueOf(rate.intValue() / 2);
                        config.setRate48(Integer.valueOf(rate.intValue() % 2));
                        rate = Integer.valueOf(rate.intValue() / 2);
                        config.setRate36(Integer.valueOf(rate.intValue() % 2));
                        rate = Integer.valueOf(rate.intValue() / 2);
                        config.setRate24(Integer.valueOf(rate.intValue() % 2));
                        rate = Integer.valueOf(rate.intValue() / 2);
                        config.setRate18(Integer.valueOf(rate.intValue() % 2));
                        rate = Integer.valueOf(rate.intValue() / 2);
                        config.setRate12(Integer.valueOf(rate.intValue() % 2));
                        rate = Integer.valueOf(rate.intValue() / 2);
                        config.setRate11(Integer.valueOf(rate.intValue() % 2));
                        rate = Integer.valueOf(rate.intValue() / 2);
                        config.setRate9(Integer.valueOf(rate.intValue() % 2));
                        rate = Integer.valueOf(rate.intValue() / 2);
                        config.setRate6(Integer.valueOf(rate.intValue() % 2));
                        rate = Integer.valueOf(rate.intValue() / 2);
                        config.setRate5(Integer.valueOf(rate.intValue() % 2));
                        rate = Integer.valueOf(rate.intValue() / 2);
                        config.setRate2(Integer.valueOf(rate.intValue() % 2));
                        rate = Integer.valueOf(rate.intValue() / 2);
                        config.setRate1(Integer.valueOf(rate.intValue() % 2));
                    }
                    break;
            }
            return config;
        }
        return null;
    }

    /**
     * Builds one PortalConfig for each portal record of the thread's site. When the site has none,
     * it returns null rather than an empty list. Each config gets the auth type converted by
     * SettingObjectCoverter.getAuthType, the fields for that type, the names of the SSIDs that use
     * the portal, and the page or external-server settings.
     */
    @Override
    public List<PortalConfig> createPortalConfigs() {
        List portalConfigs = new ArrayList();
        List portals = this.portalSettingRepo.findBySiteAndKey(SiteHolder.getThreadSite(), "portal");
        if (portals != null && !portals.isEmpty()) {
            Iterator iterator = portals.iterator();
            while (iterator.hasNext()) {
                PortalSetting ps = (PortalSetting) iterator.next();
                PortalConfig config = new PortalConfig();
                config.setAuthType(SettingObjectCoverter.getAuthType(ps.getAuthType()));
                // Switching on a String throws if the auth type is null. Only the matching branch
                // copies credentials or a server. No Authentication and Voucher add nothing.
                // External Portal Server falls through into the Voucher case, which only breaks.
                switch (ps.getAuthType()) {
                    case "No Authentication":
                        this.logger.debug("build portal config type:0");
                        break;
                    case "Simple Password":
                        this.logger.debug("build portal config type:1");
                        config.setPassword(ps.getPassword());
                        break;
                    case "External RADIUS Server":
                        this.logger.debug("build portal config type:2");
                        config.setRadiusServer(ps.getRadiusServerIp());
                        config.setRadiusPort(ps.getPort());
                        config.setRadiusPassword(ps.getRadiusPassword());
                        break;
                    case "External Portal Server":
                        this.logger.debug("build portal config type:4");
                        config.setExternalPortalServer(ps.getExternalPortalServer());
                    case "Voucher":
                        break;
                    default:
                        break;
                }
                String portalId = ps.getId();
                // The result is iterated without a null check, so the repository must return a
                // list, empty when no SSID uses the portal.
                List ssids = this.ssidRepo.findByPortalId(portalId);
                // A Set keeps each SSID name once even when several SSIDs share it, for example
                // one per radio. HashSet order is unspecified, so the list order can differ
                // between builds.
                Set ssidsBySelected = new HashSet();
                Iterator ite = ssids.iterator();
                while (ite.hasNext()) {
                    Ssid ssid = (Ssid) ite.next();
                    ssidsBySelected.add(ssid.getName());
                }
                List ssidList = new ArrayList(ssidsBySelected);
                config.setSsidList(ssidList);
                config.setAuthTimeout(ps.getAuthTimeout());
                // Only timeout code 4 sends the day, hour and minute fields. Any other code sends
                // just the code. A null timeout throws on unboxing.
                if (ps.getAuthTimeout().intValue() == 4) {
                    config.setPortalDay(ps.getPortalDay());
                    config.setPortalHour(ps.getPortalHour());
                    config.setPortalMin(ps.getPortalMin());
                }

                config.setHttpsRedirectEnable(ps.getHttpsRedirectEnable());
                config.setRedirect(ps.getRedirectEnable());
                config.setRedirectUrl(ps.getRedirectUrl());
                // RADIUS portals pick their page source from the customization value. With "0" the
                // portal's own title and terms are sent as type 0. With "1" only the external URL
                // is sent as type 1. Any other value leaves the server type and page fields unset.
                // Every other auth type always sends type 0 with the portal's own page texts.
                if (ps.getAuthType().equals("External RADIUS Server")) {
                    switch (ps.getCustomizatoion()) {
                        case "0":
                            config.setAuthServerType(0);
                            config.setPortalTitle(ps.getPortalTitle());
                            config.setPortalUseTerm(ps.getPortalUseTerm());
                            config.setPortalAccept(ps.getPortalAccept());
                            break;
                        case "1":
                            config.setAuthServerType(1);
                            config.setExtAuthServer(ps.getExternalPortalUrl());
                            break;
                    }
                } else {
                    config.setAuthServerType(0);
                    config.setPortalTitle(ps.getPortalTitle());
                    config.setPortalUseTerm(ps.getPortalUseTerm());
                    config.setPortalAccept(ps.getPortalAccept());
                }

                portalConfigs.add(config);
            }
            return portalConfigs;
        } else {
            return null;
        }
    }

    /**
     * Maps the site's log record to the device log config, or returns null when the record is
     * missing. Both enable flags are unboxed, so a null flag throws.
     */
    @Override
    public LogConfig createLogConfig() {
        LogConfig config = new LogConfig();
        LogSetting setting = this.logSettingRepo.findByKeyAndSite("log", SiteHolder.getThreadSite());
        if (setting == null) {
            return null;
        } else {
            config.setMailEnable(setting.getAutoMailEnable());
            // Mail fields are filled only when automatic mail is on. With it off, only the
            // mail-enable flag itself is sent.
            if (setting.getAutoMailEnable().booleanValue()) {
                config.setMailFrom(setting.getFromAddress());
                config.setMailTo(setting.getToAddress());
                config.setSmtpServerIp(setting.getServer());
                config.setMailAuth(setting.getAuthEnable());
                config.setMailUsername(setting.getUserName());
                config.setMailPassword(setting.getPassword());
                // "Fixation Time" selects mode 1 with a fixed hour and minute. Any other string,
                // including an unexpected one, selects mode 2 with a period in hours.
                if (setting.getTimeMode().equals("Fixation Time")) {
                    config.setTimeMode(1);
                    config.setFixationTimeHour(setting.getFixationTimeH());
                    config.setFixationTimeMin(setting.getFixationTimeM());
                } else {
                    config.setTimeMode(2);
                    config.setPeriodTimeHour(setting.getPeriodTime());
                }

                config.setLogClientDetailAMF(setting.getLogClientDetailAMF());
            }
            // Server fields are sent only when the server is enabled. When it is disabled,
            // logServerEnable stays unset instead of being sent as false.
            if (setting.getServerEnable().booleanValue()) {
                config.setLogServerEnable(setting.getServerEnable());
                config.setLogServerIp(setting.getLogServerIp());
                config.setLogServerPort(setting.getLogServerPort());
                config.setLogClientDetailLS(setting.getLogClientDetailLS());
            }

            // Every config from this builder has NVRAM logging switched off.
            config.setNvramEnable(Boolean.valueOf(false));
            return config;
        }
    }

    /**
     * Reports the site clock rather than the server's own clock. It loads the record with id
     * "time", without a site filter and without a null check, so that record must exist. Both
     * formatters use the JVM default time zone.
     */
    @Override
    public TimeConfig createTimeConfig() {
        TimeConfig config = new TimeConfig();
        TimeSetting time = this.timeSettingRepo.findOne("time");
        // The stored zone value is added to a base of 720, the same base createTimeZoneConfig
        // uses.
        config.setTimeZone(Integer.valueOf(720 + time.getTimeZone().intValue()));
        SimpleDateFormat dateString = new SimpleDateFormat("yyyy/MM/dd");
        SimpleDateFormat timeString = new SimpleDateFormat("HH:mm:ss");
        Long currentTime = Long.valueOf((new Date()).getTime());
        // The stored clock is advanced by the time elapsed since the setting was last saved. If
        // the record holds 08:00:00 and was modified 90 seconds ago, the config reports 08:01:30.
        Long timeDiff = Long.valueOf(currentTime.longValue() - time.getLastModifiedTime());
        Date realTime = new Date(time.getDateTime().getTime() + timeDiff.longValue());
        config.setDate(dateString.format(realTime));
        config.setTime(timeString.format(realTime));
        config.setNtpServer1(time.getNtpServerI());
        config.setNtpServer2(time.getNtpServerII());
        return config;
    }

    /**
     * Operations outside 0 to 3 return null. Given policy ids select those records. A null id list
     * selects every policy of the thread's site in ascending id order. No matching policies
     * returns null. Policies with match mode 0 become IP-based entries and all others become URL
     * entries, split into two lists.
     */
    @Override
    public PortalFreePolicyConfig createPortalFreePolicyConfig(Integer operation, List<String> policyIds, String oldName) {
        if (operation.intValue() >= 0 && operation.intValue() <= 3) {
            PortalFreePolicyConfig config = new PortalFreePolicyConfig();
            List list = new ArrayList();
            List url = new ArrayList();
            List policies = null;
            if (policyIds != null) {
                policies = CollectionUtil.toList(this.freeAuthenticationRepo.findAll(policyIds));
            } else {
                policies = CollectionUtil.toList(this.freeAuthenticationRepo.findBySiteOrderByIdAsc(SiteHolder.getThreadSite()));
            }

            if (CollectionUtils.isEmpty(policies)) {
                return null;
            } else {
                Iterator iterator = policies.iterator();

                while (iterator.hasNext()) {
                    FreeAuthenticationPolicy afap = (FreeAuthenticationPolicy) iterator.next();
                    // A null match mode throws on unboxing. Every non-zero mode, not only 1, takes
                    // the URL branch.
                    if (afap.getMatchMode().intValue() == 0) {
                        PortalFreePolicy portalFreePolicy1 = new PortalFreePolicy();
                        portalFreePolicy1.setOperation(operation);
                        String cidr;
                        String ip;
                        String mask;

                        if (!StringUtil.isEmpty(afap.getDestinationIpRange())) {
                            cidr = afap.getDestinationIpRange();
                            // A value of the form a.b.c.d/24 gives the IP part and a mask of 24. A
                            // value with no slash or with two slashes does not split into two
                            // parts. That returns null for the whole config, not just this policy.
                            // A non-numeric mask throws NumberFormatException.
                            String[] ipAndMask = cidr.split("/");
                            if (ipAndMask.length != 2) {
                                return null;
                            }

                            ip = ipAndMask[0];
                            mask = ipAndMask[1];
                            portalFreePolicy1.setDstIp(ip);
                            portalFreePolicy1.setDstMask(Integer.parseInt(mask));
                        } else {
                            // An empty destination range is sent as an empty IP with the mask left
                            // unset. The source range below follows the same rule.
                            portalFreePolicy1.setDstIp("");
                        }

                        if (!StringUtil.isEmpty(afap.getSourceIpRange())) {
                            cidr = afap.getSourceIpRange();
                            String[] ipAndMask = cidr.split("/");
                            if (ipAndMask.length != 2) {
                                return null;
                            }

                            ip = ipAndMask[0];
                            mask = ipAndMask[1];
                            portalFreePolicy1.setSrcIp(ip);
                            portalFreePolicy1.setSrcMask(Integer.parseInt(mask));
                        } else {
                            portalFreePolicy1.setSrcIp("");
                        }

                        // The port and source MAC are copied only when present, so an absent value
                        // is left unset rather than sent as null.
                        if (afap.getPort() != null) {
                            portalFreePolicy1.setDstPort(afap.getPort());
                        }

                        if (afap.getSourceMac() != null) {
                            portalFreePolicy1.setSrcMac(afap.getSourceMac());
                        }

                        portalFreePolicy1.setName(afap.getName());
                        portalFreePolicy1.setEnable(afap.getEnable());
                        portalFreePolicy1.setId(afap.getIdInt());
                        // Only operation 3 sends the previous name. The same oldName is applied to
                        // every policy in the batch.
                        if (operation.intValue() == 3) {
                            portalFreePolicy1.setOldName(oldName);
                        }

                        portalFreePolicy1.setType(afap.getType());
                        list.add(portalFreePolicy1);
                    } else {
                        URLPortalFreePolicy urlPortalFreePolicy1 = new URLPortalFreePolicy();
                        urlPortalFreePolicy1.setOperation(operation);
                        urlPortalFreePolicy1.setUrl(afap.getUrl());
                        urlPortalFreePolicy1.setName(afap.getName());
                        urlPortalFreePolicy1.setEnable(afap.getEnable());
                        urlPortalFreePolicy1.setId(afap.getIdInt());
                        if (operation.intValue() == 3) {
                            urlPortalFreePolicy1.setOldName(oldName);
                        }

                        urlPortalFreePolicy1.setType(afap.getType());
                        url.add(urlPortalFreePolicy1);
                    }
                }

                // A list is set only when it has entries, so a kind with no policies stays null.
                // loadEapConfigBody replaces a null IP list with an empty one.
                if (list.size() > 0) {
                    config.setPortalFreePolicy(list);
                }

                if (url.size() > 0) {
                    config.setURLPortalFreePolicy(url);
                }

                return config;
            }
        } else {
            return null;
        }
    }

    /**
     * Needs the site's QoS record, and for radio 0 or 1 both EDCA parameter lists with exactly 16
     * entries each. Any other radio, a list of another size, or a null list returns null, so a
     * partial table is never sent. radioId must be non-null.
     */
    @Override
    public QosConfig createQosConfig(Integer radioId) {
        QosConfig qos = new QosConfig();
        // A site without a QoS record gets no QoS config.
        QosSetting setting = this.qosSettingRepo.findByKeyAndSite("qos", SiteHolder.getThreadSite());
        if (setting == null) {
            return null;
        }
        qos.setRadioId(radioId);
        List<Integer> stationEdcaParams = null;
        List<Integer> apEdcaParams = null;
        switch (radioId.intValue()) {
            case 0:
                qos.setNoAckEnable(setting.getNoAcknowledgement24());
                qos.setWmmEnable(setting.getWmmEnable24());
                qos.setUapsdEnable(setting.getDeliveryEnable24());
                // Both lists hold four access categories in the order VO, VI, BE, BK. Each
                // category has four values: AIFS, CwMin, CwMax, then the TXOP limit on the station
                // side or the max burst on the AP side. For example, index 9 is the BE CwMin and
                // index 15 is the BK fourth value.
                stationEdcaParams = setting.getStationEdcaParams24();
                if (stationEdcaParams != null && stationEdcaParams.size() == 16) {
                    apEdcaParams = setting.getApEdcaParams24();
                    if (apEdcaParams != null && apEdcaParams.size() == 16) {
                        qos.setStaVoAifs(stationEdcaParams.get(0));
                        qos.setStaVoCwMin(stationEdcaParams.get(1));
                        qos.setStaVoCwMax(stationEdcaParams.get(2));
                        qos.setStaVoTxopLimit(stationEdcaParams.get(3));
                        qos.setStaViAifs(stationEdcaParams.get(4));
                        qos.setStaViCwMin(stationEdcaParams.get(5));
                        qos.setStaViCwMax(stationEdcaParams.get(6));
                        qos.setStaViTxopLimit(stationEdcaParams.get(7));
                        qos.setStaBeAifs(stationEdcaParams.get(8));
                        qos.setStaBeCwMin(stationEdcaParams.get(9));
                        qos.setStaBeCwMax(stationEdcaParams.get(10));
                        qos.setStaBeTxopLimit(stationEdcaParams.get(11));
                        qos.setStaBkAifs(stationEdcaParams.get(12));
                        qos.setStaBkCwMin(stationEdcaParams.get(13));
                        qos.setStaBkCwMax(stationEdcaParams.get(14));
                        qos.setStaBkTxopLimit(stationEdcaParams.get(15));
                        qos.setApVoAifs(apEdcaParams.get(0));
                        qos.setApVoCwMin(apEdcaParams.get(1));
                        qos.setApVoCwMax(apEdcaParams.get(2));
                        qos.setApVoMaxBurst(apEdcaParams.get(3));
                        qos.setApViAifs(apEdcaParams.get(4));
                        qos.setApViCwMin(apEdcaParams.get(5));
                        qos.setApViCwMax(apEdcaParams.get(6));
                        qos.setApViMaxBurst(apEdcaParams.get(7));
                        qos.setApBeAifs(apEdcaParams.get(8));
                        qos.setApBeCwMin(apEdcaParams.get(9));
                        qos.setApBeCwMax(apEdcaParams.get(10));
                        qos.setApBeMaxBurst(apEdcaParams.get(11));
                        qos.setApBkAifs(apEdcaParams.get(12));
                        qos.setApBkCwMin(apEdcaParams.get(13));
                        qos.setApBkCwMax(apEdcaParams.get(14));
                        qos.setApBkMaxBurst(apEdcaParams.get(15));
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
                break;
            case 1:
                // Same 16-entry layout and checks as radio 0, read from the 5 fields of the QoS
                // record.
                qos.setNoAckEnable(setting.getNoAcknowledgement5());
                qos.setWmmEnable(setting.getWmmEnable5());
                qos.setUapsdEnable(setting.getDeliveryEnable5());
                stationEdcaParams = setting.getStationEdcaParams5();
                if (stationEdcaParams != null && stationEdcaParams.size() == 16) {
                    apEdcaParams = setting.getApEdcaParams5();
                    if (apEdcaParams != null && apEdcaParams.size() == 16) {
                        qos.setStaVoAifs(stationEdcaParams.get(0));
                        qos.setStaVoCwMin(stationEdcaParams.get(1));
                        qos.setStaVoCwMax(stationEdcaParams.get(2));
                        qos.setStaVoTxopLimit(stationEdcaParams.get(3));
                        qos.setStaViAifs(stationEdcaParams.get(4));
                        qos.setStaViCwMin(stationEdcaParams.get(5));
                        qos.setStaViCwMax(stationEdcaParams.get(6));
                        qos.setStaViTxopLimit(stationEdcaParams.get(7));
                        qos.setStaBeAifs(stationEdcaParams.get(8));
                        qos.setStaBeCwMin(stationEdcaParams.get(9));
                        qos.setStaBeCwMax(stationEdcaParams.get(10));
                        qos.setStaBeTxopLimit(stationEdcaParams.get(11));
                        qos.setStaBkAifs(stationEdcaParams.get(12));
                        qos.setStaBkCwMin(stationEdcaParams.get(13));
                        qos.setStaBkCwMax(stationEdcaParams.get(14));
                        qos.setStaBkTxopLimit(stationEdcaParams.get(15));
                        qos.setApVoAifs(apEdcaParams.get(0));
                        qos.setApVoCwMin(apEdcaParams.get(1));
                        qos.setApVoCwMax(apEdcaParams.get(2));
                        qos.setApVoMaxBurst(apEdcaParams.get(3));
                        qos.setApViAifs(apEdcaParams.get(4));
                        qos.setApViCwMin(apEdcaParams.get(5));
                        qos.setApViCwMax(apEdcaParams.get(6));
                        qos.setApViMaxBurst(apEdcaParams.get(7));
                        qos.setApBeAifs(apEdcaParams.get(8));
                        qos.setApBeCwMin(apEdcaParams.get(9));
                        qos.setApBeCwMax(apEdcaParams.get(10));
                        qos.setApBeMaxBurst(apEdcaParams.get(11));
                        qos.setApBkAifs(apEdcaParams.get(12));
                        qos.setApBkCwMin(apEdcaParams.get(13));
                        qos.setApBkCwMax(apEdcaParams.get(14));
                        qos.setApBkMaxBurst(apEdcaParams.get(15));
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
                break;
            default:
                return null;
        }

        return qos;
    }

    /**
     * Reads the record with id "time" and returns null when it is missing. When DST is off, only
     * the disabled flag is sent. When it is on, the mode string picks the fields. A mode other
     * than the three handled leaves dstMode and every date field unset, but the config is still
     * returned.
     */
    @Override
    public DaylightSaving createDaylightSavingConfig() {
        DaylightSaving config = new DaylightSaving();
        TimeSetting time = this.timeSettingRepo.findOne("time");
        if (time == null) {
            return null;
        } else {
            config.setDstEnable(time.getDayLightSavingEnable());
            if (time.getDayLightSavingEnable().booleanValue()) {
                switch (time.getMode()) {
                    case "recurring":
                        config.setDstMode(1);
                        config.setRecurringTimeOffset(time.getTimeOffsetRec());
                        RecurringTime recurringStart = time.getRecurringStart();
                        RecurringTime recurringEnd = time.getRecurringEnd();
                        // Week number and month are sent 1-based by adding 1 to the enum ordinal,
                        // so a first constant becomes 1. The weekday is sent as its raw 0-based
                        // ordinal.
                        config.setStartCount(recurringStart.getWeekNum().ordinal() + 1);
                        config.setStartWeekday(recurringStart.getWeekDay().ordinal());
                        config.setStartMonth(recurringStart.getMonth().ordinal() + 1);
                        config.setStartHour(recurringStart.getHour());
                        config.setStartMin(recurringStart.getMin());
                        config.setEndCount(recurringEnd.getWeekNum().ordinal() + 1);
                        config.setEndWeekday(recurringEnd.getWeekDay().ordinal());
                        config.setEndMonth(recurringEnd.getMonth().ordinal() + 1);
                        config.setEndHour(recurringEnd.getHour());
                        config.setEndMin(recurringEnd.getMin());
                        break;

                    case "date":
                        config.setDstMode(2);
                        config.setDateTimeOffset(time.getTimeOffsetDate());
                        // Start and end are formatted in the JVM default time zone, and the
                        // pattern gives five slash-separated fields. parseInt drops leading zeros,
                        // so a month field "03" is sent as 3. If either split does not give five
                        // parts, the whole DST config becomes null.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd/HH/mm");
                        String s = dateFormat.format(time.getStart());
                        String start[] = s.split("/");
                        s = dateFormat.format(time.getEnd());
                        String end[] = s.split("/");
                        if (start.length == 5 && end.length == 5) {
                            config.setStartDateYear(Integer.parseInt(start[0]));
                            config.setStartDateMonth(Integer.parseInt(start[1]));
                            config.setStartDateDay(Integer.parseInt(start[2]));
                            config.setStartDateHour(Integer.parseInt(start[3]));
                            config.setStartDateMin(Integer.parseInt(start[4]));
                            config.setEndDateYear(Integer.parseInt(end[0]));
                            config.setEndDateMonth(Integer.parseInt(end[1]));
                            config.setEndDateDay(Integer.parseInt(end[2]));
                            config.setEndDateHour(Integer.parseInt(end[3]));
                            config.setEndDateMin(Integer.parseInt(end[4]));
                        } else {
                            return null;
                        }
                        break;

                    case "predefined":
                        // Predefined mode sends only a country code and no offsets or dates.
                        config.setDstMode(0);
                        config.setModeCountry(time.getPredefineCountry());
                        break;
                }

            }
            return config;
        }
    }

    /**
     * Copies the new and current credentials, passing both passwords through PasswordCodec.encode.
     * The setting must be non-null, and its passwords must be in whatever form encode accepts.
     */
    @Override
    public UserAccountConfig createUserAccountConfig(UserAccountSetting userAccountSetting) {
        UserAccountConfig config = new UserAccountConfig();
        config.setNewUsername(userAccountSetting.getUserName());
        config.setNewPassword(PasswordCodec.encode(userAccountSetting.getPassword()));
        config.setCurUsername(userAccountSetting.getOldName());
        config.setCurPassword(PasswordCodec.encode(userAccountSetting.getOldPassword()));
        return config;
    }

    /**
     * A null setting logs a warning and returns null. Otherwise the enable flag becomes the text
     * "on" or "off", and a null flag throws on unboxing.
     */
    @Override
    public SshConfig createSshConfig(SshSetting sshSetting) {
        if (null == sshSetting) {
            this.logger.warn("Invalid inpurt, sshSetting is null");
            return null;
        }

        SshConfig sshConfig = new SshConfig();
        sshConfig.setSshserverPort(sshSetting.getSshserverPort());
        sshConfig.setSshenable(sshSetting.getSshenable().booleanValue() ? "on" : "off");
        return sshConfig;
    }

    /**
     * Same pattern as the SSH builder: null input gives null, and the enable flag becomes "on" or
     * "off".
     */
    @Override
    public ManagementVlanConfig createManagementVlanConfig(ManagementVlanSetting managementVlanSetting) {
        if (null == managementVlanSetting) {
            this.logger.warn("Invalid inpurt, managementVlanSetting is null");
            return null;
        }

        ManagementVlanConfig managementVlanConfig = new ManagementVlanConfig();
        managementVlanConfig.setManagementVlanEnable(managementVlanSetting.getManagementVlanEnable().booleanValue() ? "on" : "off");
        managementVlanConfig.setManagementVlanId(managementVlanSetting.getManagementVlanId());
        return managementVlanConfig;
    }

    /**
     * operType must be 1 to 3, otherwise null. Null arguments pick one of three shapes. With no
     * profileId, every profile of the site is sent with all its times. With a profile but no
     * timeIds, one profile rule is sent. With both, one rule per time id is sent. The param object
     * is the previous Profile or ProfileTime and is read only for operType 3.
     */
    @Override
    public SchedulerConfig createSchedulerConfig(Integer operType, Integer profileId, List<Integer> timeIds, Object param) {
        if (operType.intValue() >= 1 && operType.intValue() <= 3) {
            SchedulerConfig schedulerConfig = new SchedulerConfig();
            List rules = new ArrayList();
            // Each profile adds a header rule without time fields, followed by one rule per time,
            // in the repository's order. A profile with two times and one with none give four
            // rules: A header, A time, A time, B header. A site with no profiles returns null.
            if (profileId == null) {
                List profiles = CollectionUtil.toList(this.profileRepo.findBySiteOrderByIdAsc(SiteHolder.getThreadSite()));
                if (profiles != null && profiles.size() != 0) {
                    Iterator profileIterator = profiles.iterator();

                    // The outer loop runs once. It returns as soon as the profile iterator is
                    // exhausted.
                    while (true) {
                        while (profileIterator.hasNext()) {
                            Profile profile = (Profile) profileIterator.next();
                            SchedulerRule profileRule = new SchedulerRule();
                            profileRule.setOperation(operType);
                            profileRule.setProfileName(profile.getName());
                            profileRule.setProfileId(profile.getId());
                            rules.add(profileRule);
                            List profileTimes = profile.getTimeList();
                            if (profileTimes != null && profileTimes.size() != 0) {
                                Iterator iterator = profileTimes.iterator();

                                while (iterator.hasNext()) {
                                    ProfileTime profileTime = (ProfileTime) iterator.next();
                                    SchedulerRule rule = this.buildSchedulerRule(profileTime);
                                    rule.setOperation(operType);
                                    rule.setProfileId(profile.getId());
                                    rule.setProfileName(profile.getName());
                                    rules.add(rule);
                                }
                            }
                        }

                        schedulerConfig.setRule(rules);
                        return schedulerConfig;
                    }
                } else {
                    return null;
                }
            } else {
                // The profile must exist, or the result is null.
                SchedulerRule timeRule;
                Profile profile = this.profileRepo.findOne(profileId);
                if (profile == null) {
                    return null;
                } else if (timeIds == null) {
                    // param is cast to Profile here, so with operType 3 it must be the profile as
                    // it was before the change. Otherwise the cast or getName fails.
                    Profile oldProfile = (Profile) param;
                    SchedulerRule profileRule = new SchedulerRule();
                    profileRule.setOperation(operType);
                    profileRule.setProfileName(profile.getName());
                    profileRule.setProfileId(profile.getId());
                    if (operType.intValue() == 3) {
                        profileRule.setOldProfileName(oldProfile.getName());
                    }

                    rules.add(profileRule);
                    schedulerConfig.setRule(rules);
                    return schedulerConfig;
                } else {
                    // The assertion runs only when JVM assertions are enabled. Without them every
                    // id in the list is processed, and each is paired with the same previous time
                    // from param.
                    assert timeIds.size() == 1;

                    ProfileTime oldTime = (ProfileTime) param;
                    Iterator i = timeIds.iterator();

                    while (i.hasNext()) {
                        Integer timeId = (Integer) i.next();
                        ProfileTime time = this.profileTimeRepo.findOne(timeId);
                        // A time that does not exist or belongs to another profile makes the whole
                        // config null, even when earlier ids in the list were valid.
                        if (time == null || time.getProfileId().intValue() != profileId.intValue()) {
                            this.logger.debug(String.format("ERROR: time id %d is not existed in scheduler %s", new Object[] { timeId, profile.getName() }));
                            return null;
                        }

                        timeRule = this.buildSchedulerRule(time);
                        timeRule.setOperation(operType);
                        timeRule.setProfileId(profile.getId());
                        timeRule.setProfileName(profile.getName());
                        // For operType 3, the previous time is expanded by buildSchedulerRule and
                        // its day flags, all-time flag and hours are copied into the Old fields,
                        // so the rule carries both the new and the old schedule. param must be
                        // non-null here, or the expansion returns null and the reads fail.
                        if (operType.intValue() == 3) {
                            SchedulerRule oldSchedulerRule = this.buildSchedulerRule(oldTime);
                            timeRule.setOldAllTime(oldSchedulerRule.getAllTime());
                            timeRule.setOldDayOpt(oldSchedulerRule.getDayOpt());
                            timeRule.setOldDayFri(oldSchedulerRule.getDayFri());
                            timeRule.setOldDayMon(oldSchedulerRule.getDayMon());
                            timeRule.setOldDaySat(oldSchedulerRule.getDaySat());
                            timeRule.setOldDaySun(oldSchedulerRule.getDaySun());
                            timeRule.setOldDayThu(oldSchedulerRule.getDayThu());
                            timeRule.setOldDayTue(oldSchedulerRule.getDayTue());
                            timeRule.setOldDayWed(oldSchedulerRule.getDayWed());
                            timeRule.setOldEndHour(oldSchedulerRule.getEndHour());
                            timeRule.setOldEndMin(oldSchedulerRule.getEndMin());
                            timeRule.setOldStartHour(oldSchedulerRule.getStartHour());
                            timeRule.setOldStartMin(oldSchedulerRule.getStartMin());
                        }

                        rules.add(timeRule);
                    }

                    schedulerConfig.setRule(rules);
                    return schedulerConfig;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Mirrors createSchedulerConfig for station MAC lists. operType must be 1 to 3. No filterId
     * sends every list with all its addresses. A filter without address ids sends one list rule. A
     * filter with address ids sends one rule per address. For operType 3, param holds the previous
     * StationMacList or MacAddress.
     */
    @Override
    public MacFilterConfig createMacFilterConfig(Integer operType, Integer filterId, List<Integer> macAddrIds, Object param) {
        if (operType.intValue() >= 1 && operType.intValue() <= 3) {
            MacFilterConfig config = new MacFilterConfig();
            List rules = new ArrayList();
            // Each list adds a header rule with a null MAC, followed by one rule per address that
            // carries the address id and MAC. A list with three addresses yields four rules. A
            // site with no lists returns null.
            if (filterId == null) {
                List macLists = CollectionUtil.toList(this.stationMacListRepo.findBySiteOrderByIdAsc(SiteHolder.getThreadSite()));
                if (macLists != null && macLists.size() != 0) {
                    Iterator i = macLists.iterator();

                    while (true) {
                        while (i.hasNext()) {
                            StationMacList macList = (StationMacList) i.next();
                            MacFilterRule rule = new MacFilterRule();
                            rule.setOperation(operType);
                            rule.setListName(macList.getName());
                            rule.setListId(macList.getId());
                            rule.setMac(null);
                            rules.add(rule);
                            List addressList = macList.getAddresseList();
                            if (addressList != null && addressList.size() != 0) {
                                Iterator it = addressList.iterator();

                                while (it.hasNext()) {
                                    MacAddress macAddress = (MacAddress) it.next();
                                    MacFilterRule macRule = new MacFilterRule();
                                    macRule.setOperation(operType);
                                    macRule.setRuleId(macAddress.getId());
                                    macRule.setMac(macAddress.getAddress());
                                    macRule.setListId(macList.getId());
                                    macRule.setListName(macList.getName());
                                    rules.add(macRule);
                                }
                            }
                        }

                        config.setRule(rules);
                        return config;
                    }
                } else {
                    return null;
                }
            } else {
                StationMacList macList = this.stationMacListRepo.findOne(filterId);
                if (macList == null) {
                    this.logger.debug("ERROR: filter is not found with id," + filterId);
                    return null;
                } else if (macAddrIds == null) {
                    StationMacList oldMacList = (StationMacList) param;
                    MacFilterRule filter = new MacFilterRule();
                    filter.setOperation(operType);
                    filter.setListName(macList.getName());
                    filter.setListId(macList.getId());
                    filter.setMac(null);
                    if (operType.intValue() == 3) {
                        filter.setOldListName(oldMacList.getName());
                        filter.setOldMac(null);
                    }

                    rules.add(filter);
                    config.setRule(rules);
                    return config;
                } else {
                    // Checked only with assertions enabled. Otherwise every address id is
                    // processed against the same previous address.
                    assert macAddrIds.size() == 1;

                    MacAddress oldAddress = (MacAddress) param;
                    Iterator addressIdIterator = macAddrIds.iterator();

                    while (addressIdIterator.hasNext()) {
                        Integer addressId = (Integer) addressIdIterator.next();
                        MacAddress address = this.macAddressRepo.findOne(addressId);
                        // The address must exist and belong to this filter. If not, the whole
                        // config is null rather than a partial list.
                        if (address == null || address.getFilterId().intValue() != filterId.intValue()) {
                            this.logger.debug(String.format("ERROR: address id %d is not existed in filter %s", new Object[] { addressId, macList.getName() }));
                            return null;
                        }

                        MacFilterRule filterRule = new MacFilterRule();
                        filterRule.setOperation(operType);
                        filterRule.setRuleId(address.getId());
                        filterRule.setMac(address.getAddress());
                        filterRule.setListId(macList.getId());
                        filterRule.setListName(macList.getName());
                        // For operType 3 the rule also carries the previous MAC taken from param,
                        // which must then be a non-null MacAddress.
                        if (operType.intValue() == 3) {
                            filterRule.setOldMac(oldAddress.getAddress());
                        }

                        rules.add(filterRule);
                    }

                    config.setRule(rules);
                    return config;
                }
            }
        } else {
            this.logger.debug("ERROR: operType %d invalid, " + operType);
            return null;
        }
    }

    /**
     * Emits one rule for each id in ssidIds, in the given order. It searches every SSID returned
     * by findAll, with no site filter. Unknown ids add nothing, and a repeated id adds a repeated
     * rule. ssidIds must be non-null. The result is never null and may have an empty rule list.
     */
    @Override
    public SchedulerAssocConfig createSchedulerAssocConfig(List<String> ssidIds) {
        SchedulerAssocConfig schedulerAssocConfig = new SchedulerAssocConfig();
        List allRules = new ArrayList();
        List allSsids = CollectionUtil.toList(this.ssidRepo.findAll());
        Iterator idIterator = ssidIds.iterator();

        while (idIterator.hasNext()) {
            String ssidId = (String) idIterator.next();
            Iterator ssidIterator = allSsids.iterator();

            while (ssidIterator.hasNext()) {
                Ssid ssid = (Ssid) ssidIterator.next();
                if (ssid.getId().equals(ssidId)) {
                    SchedulerAssocRule rule = new SchedulerAssocRule();
                    rule.setSsid(ssid.getName());
                    rule.setBand(ssid.getRadioId());
                    // A null scheduler action counts as false, giving action 0.
                    if (ssid.getSchedulerAction() != null && ssid.getSchedulerAction().booleanValue()) {
                        rule.setAction(1);
                    } else {
                        rule.setAction(0);
                    }

                    // A profile is linked only for a positive id that still resolves to a profile.
                    // A zero, null or dangling id leaves profileId null and the profile name
                    // unset.
                    if (ssid.getSchedulerId() != null && ssid.getSchedulerId().intValue() > 0) {
                        Profile profile = this.profileRepo.findOne(ssid.getSchedulerId());
                        if (profile != null) {
                            rule.setProfileId(profile.getId());
                            rule.setProfileName(profile.getName());
                        } else {
                            rule.setProfileId(null);
                        }
                    } else {
                        rule.setProfileId(null);
                    }

                    allRules.add(rule);
                }
            }
        }

        schedulerAssocConfig.setRule(allRules);
        return schedulerAssocConfig;
    }

    /**
     * Builds the scheduler associations for one AP. It keeps only the site's SSIDs that belong to
     * the WLAN group the AP uses on each SSID's band. It returns null when the site has no SSIDs
     * or the MAC resolves to no AP. It returns an empty rule list when no SSID matches.
     */
    private SchedulerAssocConfig buildSchedulerAssocConfigByMac(String mac) {
        SchedulerAssocConfig schedulerAssocConfig = new SchedulerAssocConfig();
        List allRules = new ArrayList();
        List allSsids = CollectionUtil.toList(this.ssidRepo.findBySiteOrderByIdAsc(SiteHolder.getThreadSite()));
        if (CollectionUtils.isEmpty(allSsids)) {
            return null;
        } else {
            Ap ap = this.apService.getWlanGroupIdByMac(mac);
            if (ap == null) {
                this.logger.debug("[Create MACFilterAssocConfig] fail: AP not found with " + mac);
                return null;
            } else {
                String wlanGroupId2G = ap.getWlanGroupId2G();
                String wlanGroupId5G = ap.getWlanGroupId5G();
                Iterator ssidIterator = allSsids.iterator();

                // Runs once, returning after the first full pass over the SSIDs.
                while (true) {
                    while (ssidIterator.hasNext()) {
                        Ssid ssid = (Ssid) ssidIterator.next();
                        // only SSIDs of the AP's WLAN group for the SSID's band
                        if (ssid.getRadioId() == 0 ? !ssid.getWlanId().equals(wlanGroupId2G)
                                : !ssid.getWlanId().equals(wlanGroupId5G)) {
                            continue;
                        }

                        SchedulerAssocRule rule = new SchedulerAssocRule();
                        rule.setSsid(ssid.getName());
                        rule.setBand(ssid.getRadioId());
                        if (ssid.getSchedulerAction() != null && ssid.getSchedulerAction().booleanValue()) {
                            rule.setAction(1);
                        } else {
                            rule.setAction(0);
                        }

                        if (ssid.getSchedulerId() != null && ssid.getSchedulerId().intValue() > 0) {
                            Profile profile = this.profileRepo.findOne(ssid.getSchedulerId());
                            if (profile != null) {
                                rule.setProfileId(profile.getId());
                                rule.setProfileName(profile.getName());
                            } else {
                                rule.setProfileId(null);
                            }
                        } else {
                            rule.setProfileId(null);
                        }

                        allRules.add(rule);
                    }

                    schedulerAssocConfig.setRule(allRules);
                    return schedulerAssocConfig;
                }
            }
        }
    }

    /**
     * One rule for each id in apIds, matched against every AP from findAll with no site filter.
     * Each rule carries the AP's MAC, name, action and profile. Returns null only when the
     * repository holds no APs. Unknown ids add nothing.
     */
    @Override
    public SchedulerAssocAp createSchedulerAssocAp(List<String> apIds) {
        SchedulerAssocAp schedulerAssocAp = new SchedulerAssocAp();
        List allRules = new ArrayList();
        List allAps = CollectionUtil.toList(this.apRepo.findAll());
        if (allAps != null && allAps.size() != 0) {
            Iterator idIterator = apIds.iterator();

            while (idIterator.hasNext()) {
                String apId = (String) idIterator.next();
                Iterator apIterator = allAps.iterator();

                while (apIterator.hasNext()) {
                    Ap ap = (Ap) apIterator.next();
                    if (ap.getId().equals(apId)) {
                        SchedulerAssocApRule rule = new SchedulerAssocApRule();
                        rule.setMac(ap.getMac());
                        rule.setApName(ap.getName());
                        if (ap.getSchedulerAction() != null && ap.getSchedulerAction().booleanValue()) {
                            rule.setAction(1);
                        } else {
                            rule.setAction(0);
                        }

                        if (ap.getSchedulerId() != null && ap.getSchedulerId().intValue() > 0) {
                            Profile profile = this.profileRepo.findOne(ap.getSchedulerId());
                            if (profile != null) {
                                rule.setProfileId(profile.getId());
                                rule.setProfileName(profile.getName());
                            } else {
                                rule.setProfileId(null);
                            }
                        } else {
                            rule.setProfileId(null);
                        }

                        allRules.add(rule);
                    }
                }
            }

            schedulerAssocAp.setRule(allRules);
            return schedulerAssocAp;
        } else {
            return null;
        }
    }

    /**
     * Covers every adopted AP of the thread's site, not a chosen subset. Unlike
     * createSchedulerAssocAp, it leaves the AP name unset. Returns null when the site has no
     * adopted APs.
     */
    @Override
    public SchedulerAssocAp createEmptySchedulerAssocAp() {
        SchedulerAssocAp schedulerAssocAp = new SchedulerAssocAp();
        List allRules = new ArrayList();
        List allAps = this.apRepo.findBySiteAndAdopted(SiteHolder.getThreadSite(), true);
        if (CollectionUtils.isEmpty(allAps)) {
            return null;
        } else {
            Iterator apIterator = allAps.iterator();

            while (apIterator.hasNext()) {
                Ap ap = (Ap) apIterator.next();
                SchedulerAssocApRule rule = new SchedulerAssocApRule();
                rule.setMac(ap.getMac());
                if (ap.getSchedulerAction() != null && ap.getSchedulerAction().booleanValue()) {
                    rule.setAction(1);
                } else {
                    rule.setAction(0);
                }

                // APs without a valid profile still get a rule, with a null profile id and their
                // action flag.
                if (ap.getSchedulerId() != null && ap.getSchedulerId().intValue() > 0) {
                    Profile profile = this.profileRepo.findOne(ap.getSchedulerId());
                    if (profile != null) {
                        rule.setProfileId(profile.getId());
                        rule.setProfileName(profile.getName());
                    } else {
                        rule.setProfileId(null);
                    }
                } else {
                    rule.setProfileId(null);
                }

                allRules.add(rule);
            }

            if (CollectionUtils.isEmpty(allRules)) {
                return null;
            } else {
                schedulerAssocAp.setRule(allRules);
                return schedulerAssocAp;
            }
        }
    }

    /**
     * Same matching as createSchedulerAssocConfig but for MAC filtering. It uses the filtering
     * action and the SSID's MAC filter list id, and searches every SSID from findAll in the order
     * of ssidIds.
     */
    @Override
    public MacFilterAssocConfig createMacFilterAssocConfig(List<String> ssidIds) {
        MacFilterAssocConfig macFilterAssocConfig = new MacFilterAssocConfig();
        List allRules = new ArrayList();
        List allSsids = CollectionUtil.toList(this.ssidRepo.findAll());
        Iterator idIterator = ssidIds.iterator();

        while (idIterator.hasNext()) {
            String ssidId = (String) idIterator.next();
            Iterator ssidIterator = allSsids.iterator();

            while (ssidIterator.hasNext()) {
                Ssid ssid = (Ssid) ssidIterator.next();
                if (ssid.getId().equals(ssidId)) {
                    MacFilterAssocRule rule = new MacFilterAssocRule();
                    rule.setSsid(ssid.getName());
                    rule.setBand(ssid.getRadioId());
                    if (ssid.getFilteringAction() != null && ssid.getFilteringAction().booleanValue()) {
                        rule.setAction(1);
                    } else {
                        rule.setAction(0);
                    }

                    Integer stationMacListId = ssid.getMacFilterId();
                    // A list is linked only for a positive id that resolves to a stored list.
                    // Otherwise listId is null and no name is sent.
                    if (stationMacListId != null && stationMacListId.intValue() > 0) {
                        StationMacList stationMacList = this.stationMacListRepo.findOne(stationMacListId);
                        if (stationMacList != null) {
                            rule.setListId(stationMacList.getId());
                            rule.setListName(stationMacList.getName());
                        } else {
                            rule.setListId(null);
                        }
                    } else {
                        rule.setListId(null);
                    }

                    allRules.add(rule);
                }
            }
        }

        macFilterAssocConfig.setRule(allRules);
        return macFilterAssocConfig;
    }

    /**
     * The MAC-filter counterpart of buildSchedulerAssocConfigByMac. It uses the same WLAN-group
     * filtering and the same null results when there are no SSIDs or no AP for the MAC.
     */
    private MacFilterAssocConfig buildMacFilterAssocConfigByMac(String mac) {
        MacFilterAssocConfig macFilterAssocConfig = new MacFilterAssocConfig();
        List allRules = new ArrayList();
        List allSsids = CollectionUtil.toList(this.ssidRepo.findBySiteOrderByIdAsc(SiteHolder.getThreadSite()));
        if (CollectionUtils.isEmpty(allSsids)) {
            return null;
        } else {
            Ap ap = this.apService.getWlanGroupIdByMac(mac);
            if (ap == null) {
                this.logger.debug("[Create MACFilterAssocConfig] fail: AP not found with " + mac);
                return null;
            } else {
                String wlanGroupId2G = ap.getWlanGroupId2G();
                String wlanGroupId5G = ap.getWlanGroupId5G();
                Iterator ssidId = allSsids.iterator();

                // Runs once and returns after the SSID iterator is exhausted.
                while (true) {
                    while (ssidId.hasNext()) {
                        Ssid ssid = (Ssid) ssidId.next();
                        // only SSIDs of the AP's WLAN group for the SSID's band
                        if (ssid.getRadioId() == 0 ? !ssid.getWlanId().equals(wlanGroupId2G)
                                : !ssid.getWlanId().equals(wlanGroupId5G)) {
                            continue;
                        }

                        MacFilterAssocRule rule = new MacFilterAssocRule();
                        rule.setSsid(ssid.getName());
                        rule.setBand(ssid.getRadioId());
                        if (ssid.getFilteringAction() != null && ssid.getFilteringAction().booleanValue()) {
                            rule.setAction(1);
                        } else {
                            rule.setAction(0);
                        }

                        // A positive list id is looked up and linked when found. A null or
                        // non-positive id sends a null list id.
                        Integer stationMacListId = ssid.getMacFilterId();
                        if (stationMacListId != null && stationMacListId.intValue() > 0) {
                            StationMacList stationMacList = this.stationMacListRepo.findOne(stationMacListId);
                            if (stationMacList != null) {
                                rule.setListId(stationMacList.getId());
                                rule.setListName(stationMacList.getName());
                            }
                        } else {
                            rule.setListId(null);
                        }

                        allRules.add(rule);
                    }

                    macFilterAssocConfig.setRule(allRules);
                    return macFilterAssocConfig;
                }
            }
        }
    }

    /**
     * Turns the site's SSIDs on one radio into SsidC entries. It keeps only those whose id is in
     * ssidIdsList, in the order the repository returns them, so a null id list yields an empty
     * result. Each entry does two portal lookups, one for the auth type and one for the HTTPS
     * redirect. Unlike createSsidC, it does not set the access-control flag.
     */
    private List<SsidC> collectSsidConfigs(int action, int radioId, List<String> ssidIdsList) {
        ArrayList ssidConfigs = new ArrayList();
        List ssids = this.ssidRepo.findByRadioIdAndSiteAndSortedById(radioId, SiteHolder.getThreadSite());
        Iterator ssidIterator = ssids.iterator();

        while (ssidIterator.hasNext()) {
            Ssid ssid = (Ssid) ssidIterator.next();
            if (ssidIdsList == null || !ssidIdsList.contains(ssid.getId())) {
                continue;
            }

            SsidC ssidC = new SsidC();
            ssidC.setAccessControlRule(ssid.getAccessControlRule());
            ssidC.setAccessControlRuleName(ssid.getAccessControlRuleName());
            ssidC.setId(ssid.getIdInt());
            ssidC.setOperation(action);
            ssidC.setSsidName(ssid.getName());
            ssidC.setVlanId(ssid.getVlanId());
            ssidC.setSsidBcast(ssid.getBroadcast());
            ssidC.setPortal(ssid.portalIdExist());
            ssidC.setAuthType(this.resolveAuthType(ssid));
            ssidC.setHttpsRedirectEnable(this.resolveHttpsRedirect(ssid));
            ssidC.setSsidIsolation(ssid.getIsolation());
            ssidC.setSecurityMode(ssid.getSecurityMode());
            // Modes 1, 2 and 3 copy the WEP, enterprise or PSK fields. Any other mode sends only
            // the common fields. A null mode throws on unboxing.
            switch (ssid.getSecurityMode()) {
                case 1:
                    ssidC.setWepMode(ssid.getWepMode());
                    ssidC.setWepKeyIndex(ssid.getWepKeyIndex());
                    // Only the key slot named by the index is copied. Index 2 fills only the
                    // format, type and value of key 2. An index outside 1 to 4 returns null for
                    // the whole list, discarding the SSIDs already built.
                    switch (ssid.getWepKeyIndex()) {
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
                case 2:
                    ssidC.setWpaVer(ssid.getVersionEnt());
                    ssidC.setWpaCipher(ssid.getEncryptionEnt());
                    ssidC.setWpaServer(ssid.getRadiusServerIp());
                    ssidC.setWpaPort(ssid.getRadiusPort());
                    ssidC.setWpaKey(ssid.getRadiusPasswordEnt());
                    ssidC.setWpaKeyUpdate(ssid.getUpdatePeriodEnt());
                    break;
                case 3:
                    ssidC.setPskVer(ssid.getVersionPsk());
                    ssidC.setPskCipher(ssid.getEncryptionPsk());
                    ssidC.setPskKey(ssid.getWirelessPasswordPsk());
                    ssidC.setPskKeyUpdate(ssid.getUpdatePeriodPsk());
            }

            ssidConfigs.add(ssidC);
        }
        return ssidConfigs;
    }

    /**
     * Returns null when the SSID has no portal or its portal record is gone. Otherwise it returns
     * the portal's auth type converted by SettingObjectCoverter.getAuthType.
     */
    private Integer resolveAuthType(Ssid ssid) {
        if (!ssid.portalIdExist()) {
            return null;
        } else {
            String portalId = ssid.getPortalId();
            PortalSetting portal = this.portalSettingRepo.findOne(portalId);
            if (portal == null) {
                return null;
            } else {
                return SettingObjectCoverter.getAuthType(portal.getAuthType());
            }
        }
    }

    /**
     * Same lookup as resolveAuthType, but returns the portal's HTTPS redirect flag, or null under
     * the same conditions.
     */
    private Boolean resolveHttpsRedirect(Ssid ssid) {
        if (!ssid.portalIdExist()) {
            return null;
        } else {
            String portalId = ssid.getPortalId();
            PortalSetting portal = this.portalSettingRepo.findOne(portalId);
            if (portal == null) {
                return null;
            } else {
                return portal.getHttpsRedirectEnable();
            }
        }
    }

    /**
     * Expands a stored schedule time into a rule with seven 0/1 day flags, the all-day flag, the
     * start and end time, and the time's id as rule id. A null time returns null. Operation and
     * profile fields are left for the caller to set.
     */
    private SchedulerRule buildSchedulerRule(ProfileTime profileTime) {
        if (profileTime == null) {
            return null;
        } else {
            SchedulerRule rule = new SchedulerRule();
            int allDay = profileTime.getAllDay().booleanValue() ? 1 : 0;
            rule.setDayOpt(profileTime.getDayType());
            // index 0 is Monday, 6 is Sunday
            int[] days = new int[7];
            // Select Days needs all seven day Booleans to be non-null, because each is unboxed. A
            // day type other than the four handled leaves every day at 0.
            switch (profileTime.getDayType()) {
                case "Select Days":
                    days[4] = profileTime.getDayFri().booleanValue() ? 1 : 0;
                    days[0] = profileTime.getDayMon().booleanValue() ? 1 : 0;
                    days[5] = profileTime.getDaySat().booleanValue() ? 1 : 0;
                    days[6] = profileTime.getDaySun().booleanValue() ? 1 : 0;
                    days[3] = profileTime.getDayThu().booleanValue() ? 1 : 0;
                    days[1] = profileTime.getDayTue().booleanValue() ? 1 : 0;
                    days[2] = profileTime.getDayWed().booleanValue() ? 1 : 0;
                    break;
                case "Everyday":
                    for (int weekend = 0; weekend < 7; ++weekend) {
                        days[weekend] = 1;
                    }
                    break;
                case "Weekend":
                    // Weekend sets only indices 5 and 6. Index 4 stays 0, since 4 > 4 is false.
                    for (int weekday = 0; weekday < 7; ++weekday) {
                        days[weekday] = weekday > 4 ? 1 : 0;
                    }
                    break;
                case "Weekday":
                    // Weekday sets indices 0 to 4, Monday to Friday, and leaves the weekend at 0.
                    for (int i = 0; i < 7; ++i) {
                        days[i] = i < 5 ? 1 : 0;
                    }
                    break;
                default:
                    break;
            }

            rule.setDayMon(days[0]);
            rule.setDayTue(days[1]);
            rule.setDayWed(days[2]);
            rule.setDayThu(days[3]);
            rule.setDayFri(days[4]);
            rule.setDaySat(days[5]);
            rule.setDaySun(days[6]);
            rule.setAllTime(allDay);
            rule.setStartHour(profileTime.getStartTimeH());
            rule.setStartMin(profileTime.getStartTimeM());
            rule.setEndHour(profileTime.getEndTimeH());
            rule.setEndMin(profileTime.getEndTimeM());
            rule.setRuleId(profileTime.getId());
            return rule;
        }
    }

    @Override
    public MacFilterGlobal createMacFilterGlobal(boolean enable) {
        MacFilterGlobal config = new MacFilterGlobal();
        config.setEnable(enable);
        return config;
    }

    /**
     * Only the exact, case-sensitive text "SSID" gives mode 0. Every other value gives 1, and a
     * null associateMode throws.
     */
    @Override
    public SchedulerGlobal createSchedulerGlobal(boolean enable, String associateMode) {
        SchedulerGlobal config = new SchedulerGlobal();
        config.setEnable(enable);
        config.setMode(associateMode.equals("SSID") ? 0 : 1);
        return config;
    }

    @Override
    public Led createLedConfig(boolean ledOn) {
        Led led = new Led();
        led.setEnable(ledOn ? "on" : "off");
        return led;
    }

    /**
     * Returns the site-wide body for the thread's site, with the MAC filter and scheduler
     * associations set for apMac. It goes to loadEapConfigBody when the cache is marked refreshed,
     * is empty, or when the fast path throws. The object returned on the fast path is the cached
     * instance, so its association parts keep the values of the last AP it was built for.
     */
    @Override
    public EapConfigBody createEapConfigBody(String apMac) {
        EapConfigBody cacheObj = null;

        try {
            String site = SiteHolder.getThreadSite();
            // Fast path without the lock. A clean cache entry is returned with its MAC filter and
            // scheduler associations rebuilt for this AP, until the site is marked dirty. Any
            // exception here is logged and the full rebuild below runs instead.
            if (!SiteHolder.isGlobalSettingRefreshed(site) && SiteHolder.getSiteGlobalSetting(site) != null) {
                cacheObj = SiteHolder.getSiteGlobalSetting(site);
                if (null != cacheObj) {
                    cacheObj.setMacFilterAssoc(this.buildMacFilterAssocConfigByMac(apMac));
                    cacheObj.setSchedulerAssoc(this.buildSchedulerAssocConfigByMac(apMac));
                    return cacheObj;
                }
            }
        } catch (Exception ex) {
            this.logger.error(ex.toString(), ex);
        }

        return this.loadEapConfigBody(apMac);
    }

    /**
     * Synchronized on this bean, so only one thread rebuilds a body at a time. The cache is
     * checked again after the lock is taken, so a thread that waited while another rebuilt reuses
     * that body instead of building a second one.
     */
    private synchronized EapConfigBody loadEapConfigBody(String apMac) {
        String siteName = SiteHolder.getThreadSite();
        EapConfigBody cacheObj;
        if (!SiteHolder.isGlobalSettingRefreshed(siteName) && SiteHolder.getSiteGlobalSetting(siteName) != null) {
            cacheObj = SiteHolder.getSiteGlobalSetting(siteName);
            if (null != cacheObj) {
                cacheObj.setMacFilterAssoc(this.buildMacFilterAssocConfigByMac(apMac));
                cacheObj.setSchedulerAssoc(this.buildSchedulerAssocConfigByMac(apMac));
                return cacheObj;
            }
        }

        // Without the global-enable record the method returns null and caches nothing, so the next
        // request tries the full rebuild again.
        GlobalEnable globalEnable = this.globalEnableRepo.findByKeyAndSite("globalEnable", siteName);
        if (globalEnable == null) {
            this.logger.error("fail to get global enable config for site {}", siteName);
            return null;
        } else {
            SshSetting sshSetting = this.sshSettingRepo.findByKeyAndSite("ssh", siteName);
            ManagementVlanSetting managementVlanSetting = this.managementVlanSettingRepo.findByKeyAndSite("managementVlan", siteName);
            // Each builder can return null when its record is missing or malformed, and the null
            // is stored in the body as is.
            WirelessAdvConfig wirelessAdv2G = this.createWirelessAdvConfig(Integer.valueOf(0));
            WirelessAdvConfig wirelessAdv5G = this.createWirelessAdvConfig(Integer.valueOf(1));
            EapConfigBody body = new EapConfigBody();
            body.setWirelessAdv2G(wirelessAdv2G);
            body.setWirelessAdv5G(wirelessAdv5G);
            body.setPortalConfig(this.createPortalConfigs());
            // Requests every policy of the site with operation 1.
            PortalFreePolicyConfig portalFreePolicyConfig = this.createPortalFreePolicyConfig(Integer.valueOf(1), null, null);
            // When only URL policies exist, the IP list would be null, so it is replaced by an
            // empty list. When there are no policies at all, the whole free-policy config is null
            // and nothing is patched.
            if (portalFreePolicyConfig != null && portalFreePolicyConfig.getPortalFreePolicy() == null) {
                portalFreePolicyConfig.setPortalFreePolicy(new ArrayList());
            }

            body.setPortalFreePolicyConfig(portalFreePolicyConfig);
            body.setMacFilterGlobal(this.createMacFilterGlobal(globalEnable.getMacFilteringEnable().booleanValue()));
            // The full MAC filter and scheduler lists, built with operation 1 and no ids, cover
            // every list and profile of the site.
            body.setMacFilterList(this.createMacFilterConfig(Integer.valueOf(1), null, null, null));
            // The MAC filter and scheduler associations are built for the requesting AP's WLAN
            // groups. The rest of the body is site-wide, and these two are rebuilt for each AP
            // whenever the cached body is reused.
            body.setMacFilterAssoc(this.buildMacFilterAssocConfigByMac(apMac));
            body.setSchedulerGlobal(this.createSchedulerGlobal(globalEnable.getSchedulerEnable().booleanValue(), globalEnable.getAssociationMode()));
            body.setSchedulerList(this.createSchedulerConfig(Integer.valueOf(1), null, null, null));
            body.setSchedulerAssoc(this.buildSchedulerAssocConfigByMac(apMac));
            // Lists every adopted AP of the site with its scheduler profile.
            body.setSchedulerAssocAp(this.createEmptySchedulerAssocAp());
            // Null when the QoS record is missing or its parameter lists are not exactly 16
            // entries long.
            QosConfig qosConfig2G = this.createQosConfig(Integer.valueOf(0));
            QosConfig qosConfig5G = this.createQosConfig(Integer.valueOf(1));
            body.setQosConfig2G(qosConfig2G);
            body.setQosConfig5G(qosConfig5G);
            body.setLogSetting(this.createLogConfig());
            body.setLed(this.createLedConfig(globalEnable.getLedOn().booleanValue()));
            SshConfig sshConfig;
            ManagementVlanConfig managementVlanConfig;
            if (null != sshSetting) {
                sshConfig = this.createSshConfig(sshSetting);
                if (null != sshConfig) {
                    body.setSsh(sshConfig);
                }
            } else {
                this.logger.warn("Missing sshSetting of site {}.", siteName);
            }

            if (null != managementVlanSetting) {
                managementVlanConfig = this.createManagementVlanConfig(managementVlanSetting);
                if (null != managementVlanConfig) {
                    body.setManagementVlan(managementVlanConfig);
                }
            } else {
                this.logger.warn("Missing managementVlanSetting of site {}.", siteName);
            }

            BandSteering bandSteering = this.bandSteeringRepo.findByKeyAndSite("bandSteering", siteName);
            // The id, site and key are cleared on the object the repository returned, so these
            // storage fields are left out of the body. A missing record leaves the part unset.
            if (null != bandSteering) {
                bandSteering.setId(null);
                bandSteering.setSite(null);
                bandSteering.setKey(null);
                body.setBandSteering(bandSteering);
            } else {
                this.logger.warn("Missing bandSteering of site {}.", siteName);
            }
            MeshSetting meshSetting = this.settingService.getMeshSetting();
            if (meshSetting != null) {
                body.setMesh(this.createMeshFromSetting(meshSetting));
            } else {
                this.logger.error("Missing meshSetting of site {}.", siteName);
            }

            // Reads the roaming setting without a null check, so a missing setting throws here and
            // no body is cached.
            body.setIssuedRoamingInfo(this.createIssuedRoamingInfo());
            // Hands the body to SiteHolder as the site's cached setting. Later calls reuse it
            // while isGlobalSettingRefreshed reports false.
            SiteHolder.refreshSiteGlobalSetting(siteName, body);
            return body;
        }
    }

    /**
     * Maps a single SSID the same way collectSsidConfigs does, and also sets the access-control
     * flag. A WEP SSID returns straight after its one key slot is copied. A key index outside 1 to
     * 4 returns null. A security mode other than 1, 2 or 3 sends only the common fields.
     */
    @Override
    public SsidC createSsidC(Ssid ssid, int action) {
        SsidC ssidC = new SsidC();
        ssidC.setAccessCtrl(ssid.getAccessControl());
        ssidC.setAccessControlRule(ssid.getAccessControlRule());
        ssidC.setAccessControlRuleName(ssid.getAccessControlRuleName());
        ssidC.setId(ssid.getIdInt());
        ssidC.setOperation(action);
        ssidC.setSsidName(ssid.getName());
        ssidC.setVlanId(ssid.getVlanId());
        ssidC.setSsidBcast(ssid.getBroadcast());
        ssidC.setPortal(ssid.portalIdExist());
        ssidC.setAuthType(this.resolveAuthType(ssid));
        ssidC.setHttpsRedirectEnable(this.resolveHttpsRedirect(ssid));
        ssidC.setSsidIsolation(ssid.getIsolation());
        ssidC.setSecurityMode(ssid.getSecurityMode());
        switch (ssid.getSecurityMode()) {
            case 1:
                ssidC.setWepMode(ssid.getWepMode());
                ssidC.setWepKeyIndex(ssid.getWepKeyIndex());
                switch (ssid.getWepKeyIndex()) {
                    case 1:
                        ssidC.setWepKeyFormat1(ssid.getWepKeyFormat1());
                        ssidC.setWepKeyType1(ssid.getWepKeyType1());
                        ssidC.setWepKeyValue1(ssid.getWepKeyValue1());
                        return ssidC;

                    case 2:
                        ssidC.setWepKeyFormat2(ssid.getWepKeyFormat2());
                        ssidC.setWepKeyType2(ssid.getWepKeyType2());
                        ssidC.setWepKeyValue2(ssid.getWepKeyValue2());
                        return ssidC;

                    case 3:
                        ssidC.setWepKeyFormat3(ssid.getWepKeyFormat3());
                        ssidC.setWepKeyType3(ssid.getWepKeyType3());
                        ssidC.setWepKeyValue3(ssid.getWepKeyValue3());
                        return ssidC;

                    case 4:
                        ssidC.setWepKeyFormat4(ssid.getWepKeyFormat4());
                        ssidC.setWepKeyType4(ssid.getWepKeyType4());
                        ssidC.setWepKeyValue4(ssid.getWepKeyValue4());
                        return ssidC;

                    default:
                        return null;
                }

            case 2:
                ssidC.setWpaVer(ssid.getVersionEnt());
                ssidC.setWpaCipher(ssid.getEncryptionEnt());
                ssidC.setWpaServer(ssid.getRadiusServerIp());
                ssidC.setWpaPort(ssid.getRadiusPort());
                ssidC.setWpaKey(ssid.getRadiusPasswordEnt());
                ssidC.setWpaKeyUpdate(ssid.getUpdatePeriodEnt());
                break;

            case 3:
                ssidC.setPskVer(ssid.getVersionPsk());
                ssidC.setPskCipher(ssid.getEncryptionPsk());
                ssidC.setPskKey(ssid.getWirelessPasswordPsk());
                ssidC.setPskKeyUpdate(ssid.getUpdatePeriodPsk());
                break;

            default:
                break;
        }

        return ssidC;
    }

    /**
     * Uses the server's own clock and JVM default time zone, unlike createTimeConfig, which uses
     * the stored site clock. getTimezoneOffset returns minutes with the sign reversed, so a zone 8
     * hours east gives -480 and a time zone of 1200. A zone 5 hours west gives 300 and 1020.
     */
    @Override
    public TimeConfig createTimeZoneConfig() {
        TimeConfig config = new TimeConfig();
        Date current = new Date();
        config.setTimeZone(720 - current.getTimezoneOffset());
        SimpleDateFormat dateString = new SimpleDateFormat("yyyy/MM/dd");
        SimpleDateFormat timeString = new SimpleDateFormat("HH:mm:ss");
        config.setDate(dateString.format(current));
        config.setTime(timeString.format(current));
        // the Buddhist calendar counts years 543 ahead of the Gregorian one
        if (dateString.getCalendar() instanceof BuddhistCalendar) {
            this.logger.debug("buddhist calendar, adjust year...");
            // Only the year field changes. The month and day strings are reused as formatted,
            // keeping their leading zeros.
            String[] formattedDate = config.getDate().split("/");
            int year = Integer.valueOf(formattedDate[0]).intValue() - 543;
            config.setDate(year + "/" + formattedDate[1] + "/" + formattedDate[2]);
        }
        return config;
    }

    /**
     * A negative operation or a null limit returns null. The operation value is written into the
     * id field, and the enable, down and up limits are copied.
     */
    @Override
    public SsidRateLimit createSsidRateLimit(int operation, RateLimit ssidRateLimit, String ssidName, int radioId) {
        if (operation < 0) {
            return null;
        } else if (ssidRateLimit == null) {
            return null;
        } else {
            SsidRateLimit ssidRateLimitConfig = new SsidRateLimit();
            ssidRateLimitConfig.setEnable(Boolean.valueOf(ssidRateLimit.isEnable()));
            ssidRateLimitConfig.setDownLimit(ssidRateLimit.getDownLimit());
            ssidRateLimitConfig.setUpLimit(ssidRateLimit.getUpLimit());
            ssidRateLimitConfig.setId(operation);
            ssidRateLimitConfig.setSsidName(ssidName);
            ssidRateLimitConfig.setRadioId(radioId);
            return ssidRateLimitConfig;
        }
    }

    /**
     * One entry per SSID of the thread's site on this radio and WLAN group, each keyed by the
     * SSID's integer id. Returns null when there are none. Every SSID must carry a non-null rate
     * limit.
     */
    @Override
    public List<SsidRateLimit> createSsidRateLimitList(int radioId, String wlanId) {
        List allSsid = this.ssidRepo.findByRadioIdAndSiteAndWlanId(radioId, SiteHolder.getThreadSite(), wlanId);
        if (CollectionUtils.isEmpty(allSsid)) {
            return null;
        } else {
            ArrayList list = new ArrayList();
            Iterator iterator = allSsid.iterator();

            while (iterator.hasNext()) {
                Ssid ssid = (Ssid) iterator.next();
                SsidRateLimit ssidRateLimit = new SsidRateLimit();
                ssidRateLimit.setId(ssid.getIdInt());
                ssidRateLimit.setEnable(Boolean.valueOf(ssid.getRateLimit().isEnable()));
                ssidRateLimit.setDownLimit(ssid.getRateLimit().getDownLimit());
                ssidRateLimit.setUpLimit(ssid.getRateLimit().getUpLimit());
                ssidRateLimit.setSsidName(ssid.getName());
                ssidRateLimit.setRadioId(ssid.getRadioId());
                list.add(ssidRateLimit);
            }

            return list;
        }
    }

    /**
     * A null setting returns null. Otherwise it returns the given MAC with the download and upload
     * limits. The name argument is not copied.
     */
    @Override
    public ClientRateLimit createClientRateLimit(String mac, String name, ClientRateLimitSetting clientRateLimitSetting) {
        if (clientRateLimitSetting == null) {
            return null;
        } else {
            ClientRateLimit clientRateLimit = new ClientRateLimit();
            clientRateLimit.setMac(mac);
            clientRateLimit.setDown(clientRateLimitSetting.getDownloadRateLimit());
            clientRateLimit.setUp(clientRateLimitSetting.getUploadRateLimit());
            return clientRateLimit;
        }
    }

    /**
     * A null site falls back to "Default". The action is always 1. The client list is never null
     * and is empty when no client has a rate limit. Each returned client must carry a non-null
     * rate-limit setting.
     */
    @Override
    public ClientRateConfig createClientRateConfig(String site) {
        if (site == null) {
            site = "Default";
        }

        List clients = this.rateLimitService.getRateLimitClientsBySite(site);
        ClientRateConfig clientRateConfig = new ClientRateConfig();
        clientRateConfig.setAction(Integer.valueOf(1));
        ArrayList clientRateLimitList = new ArrayList();
        if (!CollectionUtils.isEmpty(clients)) {
            Iterator iterator = clients.iterator();

            while (iterator.hasNext()) {
                Client client = (Client) iterator.next();
                ClientRateLimit clientRateLimit = new ClientRateLimit();
                clientRateLimit.setMac(client.getMac());
                clientRateLimit.setDown(client.getClientRateLimitSetting().getDownloadRateLimit());
                clientRateLimit.setUp(client.getClientRateLimitSetting().getUploadRateLimit());
                clientRateLimitList.add(clientRateLimit);
            }
        }

        clientRateConfig.setClientRateLimit(clientRateLimitList);
        return clientRateConfig;
    }

    /**
     * Always returns a mesh marked as a new config. The mesh-enable and gateway parts are added
     * only when a mesh setting exists. The child-AP list is added only when the MAC resolves to an
     * AP, using that AP's own site.
     */
    @Override
    public Mesh createMeshConfig(String mac) {
        Mesh mesh = new Mesh();
        mesh.setIsNewConfig(Integer.valueOf(1));
        MeshSetting meshSetting = this.settingService.getMeshSetting();
        if (meshSetting != null) {
            ConfigMesh configMesh = new ConfigMesh();
            // The enable flag becomes 1 or 0.
            configMesh.setEnable(meshSetting.isMeshEnable() ? Integer.valueOf(1) : 0);
            mesh.setConfigMesh(configMesh);
            ConfigTargetIP configTargetIP = new ConfigTargetIP();
            configTargetIP.setEnable(meshSetting.getDefGatewayEnable());
            configTargetIP.setTargetIP(meshSetting.getGateway());
            mesh.setConfigTargetIP(configTargetIP);
        }

        Ap ap = this.apService.getApByMac(mac);
        if (ap != null) {
            mesh.setConfigChildAPList(this.createChildApConfigs(ap.getMeshConf(), ap.getSite()));
        }

        return mesh;
    }

    /**
     * Builds an entry with action 1 for each child MAC in the mesh config. It returns an empty
     * list, never null, when there is no mesh config or no children. A null or "PENDING-SITE" site
     * falls back to the thread's site.
     */
    @Override
    public List<ConfigChildAP> createChildApConfigs(MeshConf meshConf, String site) {
        if (site == null || site.equals("PENDING-SITE")) {
            site = SiteHolder.getThreadSite();
        }

        ArrayList configChildAPList = new ArrayList();
        if (meshConf != null) {
            Set childApMacs = meshConf.getChildApMacs();
            if (!CollectionUtils.isEmpty(childApMacs)) {
                // The site account is fetched once before the loop and must exist whenever there
                // are children, even if every child has its own adopt credentials.
                UserAccountSetting userAccountSetting = this.settingService.getUserAccountBySite(site);
                String userName = userAccountSetting.getUserName();
                String password = userAccountSetting.getPassword();
                Iterator iterator = childApMacs.iterator();

                while (iterator.hasNext()) {
                    String mac = (String) iterator.next();
                    ConfigChildAP configChildAP = new ConfigChildAP();
                    configChildAP.setMac(mac);
                    configChildAP.setAction(Integer.valueOf(1));
                    Ap ap = this.apService.getApByMac(mac);
                    // A child's own adopt credentials take priority. Otherwise the site account is
                    // used. Either password is passed through PasswordCodec.encode.
                    if (ap != null && ap.getAdoptInfo() != null) {
                        configChildAP.setUsername(ap.getAdoptInfo().getUsername());
                        configChildAP.setPassword(PasswordCodec.encode(ap.getAdoptInfo().getPassword()));
                    } else {
                        configChildAP.setUsername(userName);
                        configChildAP.setPassword(PasswordCodec.encode(password));
                    }

                    configChildAPList.add(configChildAP);
                }
            }
        }

        return configChildAPList;
    }

    /**
     * Changes and returns the mesh passed in, not a copy. The child list is rebuilt for the new
     * AP. A wirelessly linked AP gets a fresh mesh block with enable 1, replacing the template's.
     * An unknown MAC returns the template unchanged, and a null template returns null.
     */
    @Override
    public Mesh createMeshFromTemplate(Mesh mesh, String newApMac) {
        if (mesh == null) {
            this.logger.error("missing mesh setting");
            return null;
        } else {
            Ap newAp = this.apService.getApByMac(newApMac);
            if (newAp != null) {
                mesh.setConfigChildAPList(this.createChildApConfigs(newAp.getMeshConf(), newAp.getSite()));
                // getWirelessLinked is unboxed, so it must be non-null for any AP found.
                if (newAp.getWirelessLinked().booleanValue()) {
                    ConfigMesh configMesh = new ConfigMesh();
                    configMesh.setEnable(Integer.valueOf(1));
                    mesh.setConfigMesh(configMesh);
                }
            }

            return mesh;
        }
    }

    /**
     * The same mesh-enable and gateway mapping as createMeshConfig, without child APs. meshSetting
     * must be non-null.
     */
    @Override
    public Mesh createMeshFromSetting(MeshSetting meshSetting) {
        Mesh mesh = new Mesh();
        mesh.setIsNewConfig(Integer.valueOf(1));
        ConfigMesh configMesh = new ConfigMesh();
        configMesh.setEnable(meshSetting.isMeshEnable() ? Integer.valueOf(1) : 0);
        mesh.setConfigMesh(configMesh);
        ConfigTargetIP configTargetIP = new ConfigTargetIP();
        configTargetIP.setEnable(meshSetting.getDefGatewayEnable());
        configTargetIP.setTargetIP(meshSetting.getGateway());
        mesh.setConfigTargetIP(configTargetIP);
        return mesh;
    }

    /**
     * Copies only the three roaming flags. Neighbor lists and the neighbor request are added per
     * AP in fillEapConfigBody.
     */
    @Override
    public IssuedRoamingInfo createIssuedRoamingInfo() {
        RoamingSetting roamingSetting = this.settingService.getRoamingSetting();
        IssuedRoamingInfo issuedRoamingInfo = new IssuedRoamingInfo();
        issuedRoamingInfo.setFastRoaming(roamingSetting.getFastRoaming());
        issuedRoamingInfo.setDualBand11kReport(roamingSetting.getDualBand11kReport());
        issuedRoamingInfo.setForceDisassociation(roamingSetting.getForceDisassociation());
        return issuedRoamingInfo;
    }

    /**
     * Adds per-AP roaming data according to the targets StatusTracker holds for apMac. It does
     * nothing when there are no targets or when CommonUtils.supportsRoaming rejects misc. Both
     * targets can apply in one call. When the body is the cached instance from
     * createEapConfigBody, these changes stay on that shared object.
     */
    @Override
    public void fillEapConfigBody(EapConfigBody eapConfigBody, String apMac, DeviceMisc misc) {
        Set targets = StatusTracker.getTargets(apMac);
        if (!CollectionUtils.isEmpty(targets)) {
            if (CommonUtils.supportsRoaming(misc)) {
                if (targets.contains("neighborList")) {
                    List apNeighborLists = this.neighborService.getApNeighborListsByMac(apMac);
                    ArrayList updatedList = new ArrayList();
                    // With no neighbor lists for the AP, the body's roaming info is left as it was
                    // for this target.
                    if (!CollectionUtils.isEmpty(apNeighborLists)) {
                        Iterator issuedRoamingInfo = apNeighborLists.iterator();

                        while (issuedRoamingInfo.hasNext()) {
                            ApNeighborList neighborList = (ApNeighborList) issuedRoamingInfo.next();
                            // Null entries are skipped. Other entries are kept even when their AP
                            // list is empty.
                            if (neighborList != null) {
                                List list = neighborList.getApList();
                                if (!CollectionUtils.isEmpty(list)) {
                                    Iterator iterator = list.iterator();

                                    while (iterator.hasNext()) {
                                        RoamingRelatedAp ap = (RoamingRelatedAp) iterator.next();
                                        // The hop count from meshService is written into the
                                        // neighbor objects returned by neighborService, changing
                                        // them in place.
                                        ap.setHop(this.meshService.getHop(ap.getMac()));
                                    }
                                }

                                updatedList.add(neighborList);
                            }
                        }

                        // The existing roaming info is reused so its flags survive. A new one is
                        // created only when the body has none.
                        IssuedRoamingInfo issuedRoamingInfo1 = eapConfigBody.getIssuedRoamingInfo();
                        if (issuedRoamingInfo1 == null) {
                            issuedRoamingInfo1 = new IssuedRoamingInfo();
                        }

                        issuedRoamingInfo1.setApNeighborLists(updatedList);
                        eapConfigBody.setIssuedRoamingInfo(issuedRoamingInfo1);
                    }
                }

                // The getNeighbor target sets requestNeighbor to 1 on the same roaming info,
                // creating it when the body has none.
                if (targets.contains("getNeighbor")) {
                    IssuedRoamingInfo issuedRoamingInfo2 = eapConfigBody.getIssuedRoamingInfo();
                    if (issuedRoamingInfo2 == null) {
                        issuedRoamingInfo2 = new IssuedRoamingInfo();
                    }

                    issuedRoamingInfo2.setRequestNeighbor(Integer.valueOf(1));
                    eapConfigBody.setIssuedRoamingInfo(issuedRoamingInfo2);
                }
            }

        }
    }
}
