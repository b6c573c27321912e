/*
 * Restores the controller's whole configuration from an RC4-encrypted XML backup and then brings
 * the adopted access points in line with it. `restore(String)` decrypts the text.
 * `checkRestoreXml` parses it and keeps the top-level elements in static fields. A fixed chain of
 * `restore*` steps then reads those fields, and each step deletes one data area and rewrites it
 * from the file: sites, access subnets, global settings, portal pictures, AP settings, hotspot
 * operators, privileges, admin settings, schedules, blocked clients and local users.
 * `restoreGlobalSettings` fills `siteRegionMap` for `restoreApPrivateSetting`, and
 * `restoreApSettings` fills `apsOfFile` for the AP loop in `restore`. That loop forgets adopted
 * APs absent from the file and hands the rest to a background thread, which sends them forget
 * events in throttled batches. The request, stream and file entry points only turn their input
 * into a string and delegate to `restore(String)`.
 */
package com.elranex.eap.monitor.backup.impl;

import com.elranex.eap.builder.SettingObjectCoverter;
import com.elranex.eap.concurrent.mongo.MongodbWriteLockHolder;
import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.account.Role;
import com.elranex.eap.domain.account.User;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.eap.StatLifeClient;
import com.elranex.eap.domain.eap.bean.BindVlan;
import com.elranex.eap.domain.eap.bean.IpSetting;
import com.elranex.eap.domain.eap.bean.LoadBalance;
import com.elranex.eap.domain.eap.bean.Radio;
import com.elranex.eap.domain.eap.bean.RssiThreshold;
import com.elranex.eap.domain.eap.bean.SsidOverride;
import com.elranex.eap.domain.eap.bean.TrunkSetting;
import com.elranex.eap.domain.email.MailServer;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.AccessSubnet;
import com.elranex.eap.domain.globalsetting.AccessSubnetGroup;
import com.elranex.eap.domain.globalsetting.BandSteering;
import com.elranex.eap.domain.globalsetting.FreeAuthenticationPolicy;
import com.elranex.eap.domain.globalsetting.GlobalEnable;
import com.elranex.eap.domain.globalsetting.LogSetting;
import com.elranex.eap.domain.globalsetting.ManagementVlanSetting;
import com.elranex.eap.domain.globalsetting.PortalSetting;
import com.elranex.eap.domain.globalsetting.Profile;
import com.elranex.eap.domain.globalsetting.QosSetting;
import com.elranex.eap.domain.globalsetting.SshSetting;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.globalsetting.StationMacList;
import com.elranex.eap.domain.globalsetting.UserAccountSetting;
import com.elranex.eap.domain.globalsetting.Wireless;
import com.elranex.eap.domain.globalsetting.WlanGroup;
import com.elranex.eap.domain.hotspot.LocalUser;
import com.elranex.eap.domain.hotspot.Operator;
import com.elranex.eap.domain.message.ForgetType;
import com.elranex.eap.domain.portal.PortalWebUIPicture;
import com.elranex.eap.domain.scheduler.RebootSchedule;
import com.elranex.eap.domain.scheduler.bean.TaskType;
import com.elranex.eap.domain.site.Privilege;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.domain.system.CSSetting;
import com.elranex.eap.monitor.backup.Restore;
import com.elranex.eap.monitor.backup.RestoreService;
import com.elranex.eap.monitor.backup.task.RestoreTimeoutTask;
import com.elranex.eap.monitor.compatibility.service.DbCompatibleServiceI;
import com.elranex.eap.monitor.event.PublishEvent;
import com.elranex.eap.monitor.globalsetting.repo.OldSubnetRepository;
import com.elranex.eap.monitor.globalsetting.repo.ProfileRepository;
import com.elranex.eap.monitor.globalsetting.repo.StationMacListRepository;
import com.elranex.eap.monitor.globalsetting.repo.SubnetRepository;
import com.elranex.eap.monitor.globalsetting.repo.WlanGroupRepository;
import com.elranex.eap.monitor.globalsetting.repo.impl.BandSteeringRepository;
import com.elranex.eap.monitor.globalsetting.service.AccessControlServiceI;
import com.elranex.eap.monitor.globalsetting.service.FreeAuthenticationServiceI;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingServiceI;
import com.elranex.eap.monitor.globalsetting.service.PortalWebUIElementServiceI;
import com.elranex.eap.monitor.globalsetting.service.ProfileServiceI;
import com.elranex.eap.monitor.globalsetting.service.RegionServiceI;
import com.elranex.eap.monitor.globalsetting.service.SsidSettingServiceI;
import com.elranex.eap.monitor.globalsetting.service.StationMacListServiceI;
import com.elranex.eap.monitor.globalsetting.service.WlanGroupServiceI;
import com.elranex.eap.monitor.hotspot.repo.OperatorRepository;
import com.elranex.eap.monitor.hotspot.service.LocalUserServiceI;
import com.elranex.eap.monitor.hotspot.service.OperatorServiceI;
import com.elranex.eap.monitor.monitor.repo.ClientRepository;
import com.elranex.eap.monitor.monitor.repo.StatLifeClientRepository;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.monitor.service.ClientServiceI;
import com.elranex.eap.monitor.record.service.VersionServiceI;
import com.elranex.eap.monitor.site.service.SiteServiceI;
import com.elranex.eap.monitor.task.service.ScheduleServiceI;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.user.service.CSSettingService;
import com.elranex.eap.user.service.MailServerService;
import com.elranex.eap.user.service.PrivilegeServiceI;
import com.elranex.eap.user.service.RoleService;
import com.elranex.eap.user.service.UserService;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.crypto.Rc4Streams;
import com.elranex.eap.util.region.CountryCode;
import com.elranex.eap.util.region.RegionUtil;
import com.elranex.eap.util.restore.RestoreProgress;
import com.elranex.eap.util.system.CompatibleUtil;
import com.elranex.eap.util.system.SystemUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.xml.sax.SAXException;

/**
 * Registered as the Spring bean "restoreService" and implements both `Restore` and
 * `RestoreService`, so the string, request, stream and file entry points all end in the same
 * synchronized `restore(String)`.
 */
@Component("restoreService")
public class RestoreImpl implements Restore, RestoreService {
    /**
     * Parsed `backup` root element, set by `checkRestoreXml`. It is read by the steps that look up
     * their own child nodes: access subnets, pictures, admin settings, schedules and blocked
     * clients.
     */
    private static Element root;
    /**
     * The `aps`, `hotspot`, `global`, `site`, `privilege` and `localUser` fields cache child
     * elements of the root so that `restore` can hand each one to its step; the optional ones stay
     * null when the file lacks them.
     */
    private static Element aps;
    private static Element hotspot;
    /**
     * Value of the root's `ver` attribute, or null when absent; a null version skips the
     * compatibility check but is still passed to `compatibleService.restoreCompatible`.
     */
    private static String restoreFileVersion;
    private static Element global;
    private static Element site;
    private static Element privilege;
    private static Element localUser;
    /**
     * Site name to country code, built from the global `region` elements and looked up by an AP's
     * site in `restoreApPrivateSetting`. It is filled only when global settings run before AP
     * settings, as `restore` orders them.
     */
    private static Map<String, Integer> siteRegionMap = new HashMap<String, Integer>();
    /**
     * MACs of adopted APs that `restoreApSettings` found in the file; `restore` removes each
     * matched MAC and `restoreClear` empties the list, so it must be consumed before clearing.
     */
    private static List<String> apsOfFile = new ArrayList<String>();

    @Autowired
    private ApServiceI apService;
    @Autowired
    private FreeAuthenticationServiceI faService;
    @Autowired
    private GlobalSettingServiceI gsService;
    @Autowired
    private ProfileServiceI profileService;
    @Autowired
    private SsidSettingServiceI ssidService;
    @Autowired
    private StationMacListServiceI stationService;
    /**
     * Same service type as `gsService`; this reference is used only to read the current user
     * account setting during the `useraccount` restore.
     */
    @Autowired
    private GlobalSettingServiceI globalService;
    @Autowired
    private RegionServiceI regionService;
    @Autowired
    private VersionServiceI versionService;
    @Autowired
    private UserService userService;
    @Autowired
    private RoleService roleService;
    @Autowired
    private CSSettingService csService;
    @Autowired
    private MailServerService mailService;
    @Autowired
    private ScheduleServiceI scheduleService;
    @Autowired
    private ClientServiceI clientService;
    @Autowired
    private ClientRepository clientRepo;
    @Autowired
    private LocalUserServiceI localUserService;
    @Autowired
    private StatLifeClientRepository slcRepo;
    @Autowired
    private ProfileRepository profileRepository;
    @Autowired
    private StationMacListRepository stationMacListRepository;
    @Autowired
    private DbCompatibleServiceI compatibleService;
    @Autowired
    private AccessControlServiceI accessControlService;
    @Autowired
    private OperatorServiceI operatorService;
    @Autowired
    private OperatorRepository operatorRepository;
    @Autowired
    private SiteServiceI siteService;
    @Autowired
    private SiteRepository siteRepo;
    @Autowired
    private PrivilegeServiceI privilegeService;
    @Autowired
    private WlanGroupServiceI wlanGroupService;
    @Autowired
    private WlanGroupRepository wlanGroupRepository;
    @Autowired
    private SiteRepository siteRepository;

    @Autowired
    private OldSubnetRepository oldSubnetRepo;
    @Autowired
    private SubnetRepository subnetRepository;
    @Autowired
    private BandSteeringRepository bandSteeringRepository;
    
    @Autowired
    private PortalWebUIElementServiceI portalWebUIElementService;

    private Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Loaded once when the class initializes; `getRestoreThreshold` loads the same file again on
     * every run instead of using this copy.
     */
    private static final Configuration CONF = ConfigurationLoader.load("netty.properties");
    /**
     * Parsed at class initialization, so a value that is not an integer makes `parseInt` throw and
     * the class fails to load; the number is handed unchanged to `RestoreTimeoutTask`.
     */
    private static final int RESTORE_TIMEOUT = Integer.parseInt(CONF.getProperty("restore.timeout"));

    /**
     * Synchronized on this instance so that two restores never interleave on the shared static
     * fields. It returns after the data steps and the AP forget pass; the per-AP forget events run
     * later on a background thread.
     */
    @Override
    public synchronized OperationResult restore(String restoreXml) {

        // Null or empty content is rejected before any decryption or parsing work.
        if (restoreXml == null || restoreXml.equals("")) {
            return new OperationResult(false, "restore file content is null.");
        }

        String decryptedRestoreXml = null;
        // RC4 is a stream cipher, so the same call that encrypts the backup also decrypts it,
        // given the seed returned by `Rc4Streams.decodeSeed()`.
        decryptedRestoreXml = Rc4Streams.rc4CryptString(restoreXml, Rc4Streams.decodeSeed());
        // Only the length is logged, so the decrypted configuration never reaches the log.
        logger.debug("********decrypt result length:**********{}",
                decryptedRestoreXml == null ? 0 : decryptedRestoreXml.length());

        // Must run first: it validates the document and sets `root`, `site`, `global`, `aps` and
        // the other static fields that every step below reads.
        OperationResult or = checkRestoreXml(decryptedRestoreXml);
        if (!or.isSuccess()) {
            return or;
        }
        //first restore data
        try {
            // The order matters. Access subnet groups and profiles exist before SSIDs look them up
            // by name, and wlan groups and `siteRegionMap` exist before AP settings use them.
            // Operators are saved before `restorePrivilege` falls back to them, and sites are
            // rebuilt before anything refers to a site name.
            restoreSite(site);
            restoreAccessSubnets(root);
            restoreGlobalSettings(global);
            restorePictureFiles(root);
            restoreApSettings(aps);
            restoreHotspotData(hotspot);
            restorePrivilege(privilege);
            restoreAdminSetting(root);
            restoreScheduleConfig(root);
            restoreBlockClients(root);
            restoreLocalUsers(localUser);
            // Runs last among the data steps so that it sees the freshly restored data; the
            // version may be null for files without a `ver` attribute.
            compatibleService.restoreCompatible(restoreFileVersion);
            SystemUtil.systemGc();
        } catch (Exception e1) {
            restoreClear();
            return new OperationResult(false,
                    "Unexpected error occurred while restoring, please restore again later.");
        }

        //then restart aps
        List<Ap> adoptAps = apService.getAdoptAps();
        List<Ap> targetAps = new ArrayList<Ap>();
        // Each adopted AP is matched against the MACs collected from the file. A match stays
        // managed, and any AP not in the file is forgotten.
        if (!CollectionUtils.isEmpty(adoptAps)) {
            for (Ap ap : adoptAps) {
                String mac = ap.getMac();
                if (isApExistInBackupFile(mac, apsOfFile)) {
                	// An AP with status 0 only has its config version refreshed here; every other
                	// matched AP is queued for the background re-provisioning pass.
                	if(ap.getStatus()==0) {
                		versionService.refreshVersion(mac);
                	}
                	else {
                		targetAps.add(ap);
                	}
                    
                    // Removes the MAC so that the shared list shrinks as APs are matched;
                    // `restoreClear` empties whatever remains.
                    apsOfFile.remove(mac);
                    continue;
                }
                //forget logic
                apService.forgetAp(ap.getId());
            }
        }
        // Static parse state is cleared before the background task starts; the task uses only the
        // local `restoreAps` copy, so it is unaffected by the next restore's fields.
        restoreClear();
        final List<Ap> restoreAps = targetAps;
        // With no online AP to re-provision, the method reports success at once and starts no
        // threads.
        if (CollectionUtils.isEmpty(restoreAps)) {
            return new OperationResult(true, null, true);
        }

        // One executor runs the timeout watchdog and the other runs the forget events strictly one
        // AP at a time in list order.
        ExecutorService forgetExecutor = Executors.newSingleThreadExecutor();
        ExecutorService timeoutExecutor = Executors.newSingleThreadExecutor();

        final int totalNum = restoreAps.size();
        // Progress is initialized with the AP count before either task starts, so both the
        // watchdog and the loop see a ready `RestoreProgress`.
        RestoreProgress.init(totalNum);
        timeoutExecutor.execute(new RestoreTimeoutTask(RESTORE_TIMEOUT));
        forgetExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Read from `netty.properties` at the start of each background run; it sets how
                // many APs are sent forget events between each 60-second pause.
                int restoreThreshold = getRestoreThreshold();
                logger.debug("restore threshold : " + restoreThreshold);
                if (!CollectionUtils.isEmpty(restoreAps)) {
                    for (int i = 0; i < totalNum; i++) {
                        // Checked before every AP, so a database crash reported through
                        // `RestoreProgress` stops the remaining APs from being sent forget events.
                        if (RestoreProgress.isMongoCrash()) {
                            return;
                        }
                        String apMac = restoreAps.get(i).getMac();
                        try {
							// A failed version refresh is only logged; the AP still gets its
							// forget event.
							versionService.refreshVersion(apMac);
						} catch (Exception e) {
							logger.info("failed to refresh config version for mac : " + apMac);
						}
                        RestoreProgress.startRestore(apMac);
                        logger.debug("start to restore mac : " + apMac);
                        // Forgets the AP without a reset (`FORGET_NO_RESET`), which makes it
                        // re-provision from the restored configuration.
                        PublishEvent.publishEvent(EventType.EVENT_FORGET, ForgetType.class, ForgetType.FORGET_NO_RESET, apMac);
                        // Pauses after every full batch. For example, with threshold 10 and 25 APs
                        // it sleeps after i = 9 and i = 19 (the 10th and 20th APs) and not after
                        // the last 5. A threshold of 0 makes the modulo throw
                        // `ArithmeticException` and ends the task.
                        if ((i + 1) % restoreThreshold == 0) {
                            logger.debug("restore aps reach the threshold, start sleeping");
                            try {
                                Thread.sleep(60 * 1000);
                            } catch (InterruptedException e) {
                                // Interruption is only printed, and the loop goes on with the next
                                // AP.
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
        // Success here only means the data restore finished; AP re-provisioning is still running
        // in the background.
        return ConstVar.SUCCESS_OR;
    }

    /**
     * Reads `restore.threshold` freshly from `netty.properties`; `Integer.valueOf` throws
     * `NumberFormatException` when the value is not an integer.
     */
    private int getRestoreThreshold() {
        Configuration configuration = ConfigurationLoader.load("netty.properties");
        return Integer.valueOf(configuration.getProperty("restore.threshold"));

    }

    /**
     * Resets the parse state and empties the two shared collections. It runs both on failure and
     * before the background task, so the next restore starts from empty `apsOfFile` and
     * `siteRegionMap`.
     */
    private void restoreClear() {
        site = null;
        privilege = null;
        global = null;
        aps = null;
        root = null;
        hotspot = null;
        restoreFileVersion = null;
        apsOfFile.clear();
        siteRegionMap.clear();
    }

    /**
     * Wipes the config of every existing site and all site records, then recreates the sites from
     * the file, or a single system-default "Default" site when the file has no `site` node.
     * Afterwards it deletes the statistics of sites that existed before but are not in the file.
     */
    private void restoreSite(Element site) {
        List<Site> ss = siteService.getSites();
        List<Site> siteExistOnlyInDb = new ArrayList<Site>();
        for (Site s : ss) {
            siteService.deleteConfigBySite(s.getSiteName());
        }
        siteService.deleteAllSites();
        if (site != null) {
            // The `site` node holds a JSON array of `Site` objects.
            List<Site> sites = (List<Site>) JsonUtils.toList(site.getText(), Site.class);
            if (sites != null) {
                // Computed against the pre-deletion list `ss`, because the database no longer
                // holds those sites at this point.
                siteExistOnlyInDb = getSiteOnlyInDb(ss, sites);
                for (Site s : sites) {
                    // Clearing the id makes the repository store each site as a new record instead
                    // of reusing ids from the backup.
                    s.setId(null);
                    siteRepository.save(s);
                }
            }
        } else {
            // With no site list from the file, every existing site except "Default" counts as
            // dropped.
            siteExistOnlyInDb = getSiteOnlyInDb(ss, null);
            Site s = new Site();
            s.setSystemDefault(true);
            s.setSiteName("Default");
            s.setName("Default");
            siteRepository.save(s);
        }

        // For example, with "Default", "A" and "B" in the database and "Default" and "A" in the
        // file, only the stats of "B" are deleted; "Default" is never in this list.
        if (!CollectionUtils.isEmpty(siteExistOnlyInDb)) {
            for (Site delSite : siteExistOnlyInDb) {
                logger.debug("delete stats in site : " + delSite.getSiteName());
                siteService.deleteStatsBySite(delSite.getSiteName());
            }
        }
    }

    /**
     * Rebuilds the non-default users from `users/user` JSON entries and then replaces the CS and
     * mail server settings. The default user's last site is reset even when the file has no
     * `users` node.
     */
    private void restoreAdminSetting(Element root) {
        Element users = root.element("users");
        userService.resetDefaultUserLastSite();
        if (users != null) {
            // Users other than the default user are removed only when the file carries a `users`
            // node, so an absent node keeps existing users.
            userService.deleteAllExceptDefault();
            List<Element> userList = users.elements("user");
            if (!CollectionUtils.isEmpty(userList)) {
                for (int i = 0; i < userList.size(); i++) {
                    Element ue = userList.get(i);
                    User user = (User) JsonUtils.fromJson(ue.getText(), User.class);
                    if (user != null) {
                        // A last site that no longer exists after `restoreSite` is replaced by
                        // "Default", so the user never points to a deleted site.
                        Site s = siteService.getSiteBySiteName(user.getLastSite());
                        if (s == null) {
                            user.setLastSite("Default");
                        }
                        // The role is resolved by name against the current roles, not taken from
                        // the file, and is attached before `restoreUser` saves the user.
                        Role role = roleService.getRoleByName(user.getRoleName());
                        user.setRole(role);
                        userService.restoreUser(user);
                    }
                }
            }
        }

        Element cs = root.element("cs");
        if (cs != null) {
            // Both `cs` and `mail` are required by `checkRestoreXml`, so in a validated file these
            // branches always run.
            CSSetting csSetting = (CSSetting) JsonUtils.fromJson(cs.getText(), CSSetting.class);
            csService.setCSSetting(csSetting);
        }

        Element mail = root.element("mail");
        if (mail != null) {
            MailServer mailServer = (MailServer) JsonUtils.fromJson(mail.getText(), MailServer.class);
            mailService.setMailServer(mailServer);
        }
    }

    /**
     * Deletes all privileges, then re-saves the file's list with roles filled in. Each entry takes
     * its role from a user with that name, otherwise from an operator with that name; an entry
     * matching neither is dropped.
     */
    private void restorePrivilege(Element privilege) {
        privilegeService.deleteAllPrivileges();
        if (privilege != null) {
            List<Privilege> privileges = (List<Privilege>) JsonUtils.toList(privilege.getText(), Privilege.class);
            if (privileges != null) {
                for (int i = 0; i < privileges.size(); i++) {
                    Privilege p = privileges.get(i);
                    // Users are looked up as they exist at this point, because
                    // `restoreAdminSetting` runs after this step in `restore`.
                    User u  = userService.getUserByName(p.getUserName());
                    if (u == null) {
                        Operator operator = operatorService.getOperByName(p.getUserName());
                        if (operator == null) {
                            // Removing the entry and stepping `i` back keeps the next entry from
                            // being skipped. For example, with [a, b, c] and b unmatched, i goes
                            // from 1 to 0 and the loop increment lands on c.
                            privileges.remove(p);
                            i--;
                        } else {
                            p.setRole(operator.getRole());
                        }
                    } else {
                        p.setRole(u.getRole());
                    }
                }
                privilegeService.savePrivlileges(privileges);
            }
        } else {
            // no privilege node: grant every user the Default site
            List<User> ues = userService.getAll();
            List<Privilege> ps = new ArrayList<Privilege>();
            // Each user gets one privilege for "Default" carrying that user's current role.
            for (User u : ues) {
                Privilege p = new Privilege();
                p.setUserName(u.getName());
                p.setSiteName("Default");
                p.setRole(u.getRole());
                ps.add(p);
            }
            privilegeService.savePrivlileges(ps);
        }
    }

    /**
     * Replaces each global setting area from the `global` node. Every item gets "Default" when its
     * site is missing, and its site is made the thread site before its save call. Wlan groups,
     * station lists, profiles, SSIDs and free-authentication policies are deleted first and
     * rebuilt; the other areas are saved over what exists.
     */
    private void restoreGlobalSettings(Element global) {
        if (global == null) {
            logger.warn("restore global setting node is not existed.");
            return;
        }

        //delete
        List<Element> es = global.elements("wlangroup");
        // Wlan groups are deleted unconditionally; dom4j's `elements` returns an empty list when
        // none exist, which leads to the defaults below.
        wlanGroupRepository.deleteAll();

        // Without wlan groups in the file, two default groups named "Default" are created for site
        // "Default", one for radio 0 and one for radio 1, each allowing `MAX_SSID_NUM` SSIDs.
        if (es == null || es.isEmpty()) {
            SiteHolder.setThreadSite("Default");
            WlanGroup wg2g = new WlanGroup();
            wg2g.setIsDefault(true);
            wg2g.setSite("Default");
            wg2g.setMaxSsids(ConstVar.MAX_SSID_NUM);
            wg2g.setName("Default");
            wg2g.setRadioId(0);
            wlanGroupService.saveWlanGroup(wg2g);

            WlanGroup wg5g = new WlanGroup();
            wg5g.setIsDefault(true);
            wg5g.setSite("Default");
            wg5g.setMaxSsids(ConstVar.MAX_SSID_NUM);
            wg5g.setName("Default");
            wg5g.setRadioId(1);
            wlanGroupService.saveWlanGroup(wg5g);
        } else {
            for (Element e : es) {
                List<WlanGroup> wgList = JsonUtils.toList(e.getText(), WlanGroup.class);
                if (!CollectionUtils.isEmpty(wgList)) {
                    for (WlanGroup wg : wgList) {
                        // Ids are cleared so the groups are stored as new records; SSIDs and APs
                        // later find them by site, radio and name.
                        wg.setId(null);
                    }
                    wlanGroupRepository.save(wgList);
                }
            }
        }

        //global enable
        es = global.elements("enable");
        if (es != null) {
            for (Element e : es) {
                GlobalEnable restoreGe = (GlobalEnable) JsonUtils.fromJson(e.getText(),
                        GlobalEnable.class);
                if (restoreGe != null) {
                    if (restoreGe.getSite() == null) {
                        restoreGe.setSite("Default");
                    }
                    SiteHolder.setThreadSite(restoreGe.getSite());
                    gsService.saveGlobalEnable(restoreGe, false);
                }
            }
        }

        //ssh
        es = global.elements("ssh");
        if (es != null) {
            // Without any `ssh` element, site "Default" gets SSH disabled on port 22; the loop
            // below then has nothing to iterate.
            if (es.size() == 0) {
                // default value
                SshSetting ssh = new SshSetting();
                ssh.setSite("Default");
                ssh.setSshenable(false);
                ssh.setSshserverPort(22);
                SiteHolder.setThreadSite(ssh.getSite());
                gsService.saveSshSetting(ssh, false);
            }
            for (Element e : es) {
                SshSetting ssh = (SshSetting) JsonUtils.fromJson(e.getText(),
                        SshSetting.class);
                if (ssh != null) {
                    if (ssh.getSite() == null) {
                        ssh.setSite("Default");
                    }
                    SiteHolder.setThreadSite(ssh.getSite());
                    gsService.saveSshSetting(ssh, false);
                }
            }
        }

        //managementVlan
        es = global.elements("managementVlan");
        if (es != null) {
            // Without any `managementVlan` element, site "Default" gets the management VLAN
            // disabled with VLAN id 1.
            if (es.size() == 0) {
                // default value
            	ManagementVlanSetting managementVlanSetting = new ManagementVlanSetting();
            	managementVlanSetting.setSite("Default");
            	managementVlanSetting.setManagementVlanEnable(false);
            	managementVlanSetting.setManagementVlanId(1);
                SiteHolder.setThreadSite(managementVlanSetting.getSite());
                gsService.saveManagementVlanSetting(managementVlanSetting, false);
            }
            for (Element e : es) {
            	ManagementVlanSetting managementVlanSetting = (ManagementVlanSetting) JsonUtils.fromJson(e.getText(),
            			ManagementVlanSetting.class);
                if (managementVlanSetting != null) {
                    if (managementVlanSetting.getSite() == null) {
                    	managementVlanSetting.setSite("Default");
                    }
                    SiteHolder.setThreadSite(managementVlanSetting.getSite());
                    gsService.saveManagementVlanSetting(managementVlanSetting, false);
                }
            }
        }

        es = global.elements("wireless");
        if (es != null) {
            for (Element e : es) {
                Wireless wire = (Wireless) JsonUtils.fromJson(e.getText(),
                        Wireless.class);
                if (wire != null) {
                    if (wire.getSite() == null) {
                        wire.setSite("Default");
                    }
                    SiteHolder.setThreadSite(wire.getSite());
                    gsService.saveWirelessSetting(wire, 2, false);
                }
            }
        }

        es = global.elements("useraccount");
        if (es != null) {
            for (Element e : es) {
                UserAccountSetting account = (UserAccountSetting) JsonUtils.fromJson(e.getText(),
                        UserAccountSetting.class);
                if (account != null) {
                    if (account.getSite() == null) {
                        account.setSite("Default");
                    }
                    SiteHolder.setThreadSite(account.getSite());
                    // The current account of the thread's site is read before saving, and its user
                    // name and password are passed as the old values to `saveUserAccountSetting`.
                    UserAccountSetting setting = globalService.getUserAccountSetting();
                    if (setting != null) {
                        account.setOldName(setting.getUserName());
                        account.setOldPassword(setting.getPassword());
                    }
                    gsService.saveUserAccountSetting(account, false);
                }
            }
        }

        es = global.elements("qos");
        if (es != null) {
            for (Element e : es) {
                QosSetting qos = (QosSetting) JsonUtils.fromJson(e.getText(),
                        QosSetting.class);
                if (qos != null) {
                    if (qos.getSite() == null) {
                        qos.setSite("Default");
                    }
                    SiteHolder.setThreadSite(qos.getSite());
                    gsService.saveQosSetting(qos, 2, false);
                }
            }
        }

        //portal
        es = global.elements("portallist");
        // Each `portallist` element holds a JSON array; all arrays are merged into one list before
        // anything is saved.
        if (es != null) {
        	List<PortalSetting> psList = new ArrayList<PortalSetting>();
            for (Element e : es) {
            	List<PortalSetting> part = JsonUtils.toList(e.getText(), PortalSetting.class);
            	if (part != null) {
            		psList.addAll(part);
            	}
            }
            if (null != psList) {
            	for (PortalSetting portal : psList) {
            		if (portal != null) {
            			if (portal.getSite() == null) {
            				portal.setSite("Default");
            			}
                    	SiteHolder.setThreadSite(portal.getSite());
                    	// missing title and terms are saved as empty strings
                    	if (portal.getPortalTitle() == null) {
                    		portal.setPortalTitle("");
                    	}
                    	if (portal.getPortalUseTerm() == null) {
                    		portal.setPortalUseTerm("");
                    	}
                    	
                        gsService.savePortalSetting(portal, false);
                    }
                 }
             }
       }
        

        es = global.elements("log");
        if (es != null) {
            for (Element e : es) {
                LogSetting log = (LogSetting) JsonUtils.fromJson(e.getText(),
                        LogSetting.class);
                if (log != null) {
                    if (log.getSite() == null) {
                        log.setSite("Default");
                    }
                    SiteHolder.setThreadSite(log.getSite());
                    gsService.saveLogSetting(log, false);
                }
            }
        }

        es = global.elements("station");
        // Station MAC lists are deleted before the restore. Each `station` element is saved as a
        // batch whose thread site is taken from its first entry only, with "Default" when that
        // entry has none.
        stationService.deleteAll();
        if (es != null) {
            for (Element e : es) {
                List<StationMacList> stationMacLists = (List<StationMacList>) JsonUtils.toList(e.getText(),
                        StationMacList.class);
                if (stationMacLists != null && stationMacLists.size() > 0) {
                    String siteName = stationMacLists.get(0).getSite();
                    siteName = siteName == null ? "Default" : siteName;
                    SiteHolder.setThreadSite(siteName);
                    stationService.saveBatchSationMacList(stationMacLists);
                }
            }
        }

        es = global.elements("profile");
        // Profiles are deleted and re-saved one by one; they must exist before the SSID step below
        // looks up schedulers by name.
        profileService.deleteAll();
        if (es != null) {
            for (Element e : es) {
                List<Profile> profiles = (List<Profile>) JsonUtils.toList(e.getText(),
                        Profile.class);
                if (profiles != null && profiles.size() > 0) {
                    for (int i = 0; i < profiles.size(); i++) {
                        Profile p = profiles.get(i);
                        if (p.getSite() == null) {
                            p.setSite("Default");
                        }
                        SiteHolder.setThreadSite(p.getSite());
                        profileService.saveProfile(p, false);
                    }
                }
            }
        }

        es = global.elements("ssid");
        // SSIDs are deleted and re-saved with ids cleared. Their scheduler, MAC filter, wlan group
        // and access control references are resolved by name within the SSID's site, because ids
        // from the backup do not match the newly stored records.
        ssidService.deleteAll(false);
        if (es != null) {
            for (Element e : es) {

                List<Ssid> ssidList = (List<Ssid>) JsonUtils.toList(e.getText(),
                        Ssid.class);
                if (ssidList != null && ssidList.size() > 0) {
                    for (int i = 0; i < ssidList.size(); i++) {
                        Ssid ssid = ssidList.get(i);
                        if (ssid.getSite() == null) {
                            ssid.setSite("Default");
                        }
                        SiteHolder.setThreadSite(ssid.getSite());
                        ssid.setId(null);
                        if (ssid.getSchedulerName() != null) {
                            Profile profile = profileRepository.findByNameAndSite(ssid.getSchedulerName(), ssid.getSite());
                            if (profile != null) {
                                ssid.setSchedulerId(profile.getId());
                            }
                        }
                        if (ssid.getFilterName() != null) {
                            StationMacList filter = stationMacListRepository.findByNameAndSite(ssid.getFilterName(), ssid.getSite());
                            if (filter != null) {
                                ssid.setMacFilterId(filter.getId());
                            }
                        }
                        if (ssid.getWlanName() != null) {
                            // An SSID whose wlan name is not found, or missing, is bound to a
                            // default group: radio 0 takes the radio-0 default, and any other
                            // radio id takes the radio-1 default.
                            WlanGroup wg = wlanGroupService.getBySiteAndRadioIdAndName(ssid.getSite(), ssid.getRadioId(), ssid.getWlanName());
                            if (wg != null) {
                                ssid.setWlanId(wg.getWlanId());
                            } else {
                                WlanGroup defaultWg2g = wlanGroupService.getDefWlanByRadioId(0);
                                WlanGroup defaultWg5g = wlanGroupService.getDefWlanByRadioId(1);
                                ssid.setWlanId(ssid.getRadioId() == 0 ? defaultWg2g.getWlanId() : defaultWg5g.getWlanId());
                            }
                        } else {
                            WlanGroup defaultWg2g = wlanGroupService.getDefWlanByRadioId(0);
                            WlanGroup defaultWg5g = wlanGroupService.getDefWlanByRadioId(1);
                            ssid.setWlanId(ssid.getRadioId() == 0 ? defaultWg2g.getWlanId() : defaultWg5g.getWlanId());
                        }
                        // resolve the access control rule id from the stored group name
                        AccessSubnetGroup bindAccessGroup = subnetRepository.findByGroupNameAndSite(ssid.getAccessControlRuleName(),
                                ssid.getSite());
                        // When no access group matches the stored name, including a null name,
                        // access control is turned off and both the rule id and the name become
                        // "None".
                        if (bindAccessGroup != null) {
                            ssid.setAccessControlRule(bindAccessGroup.getId());
                        } else {
                            ssid.setAccessControlRule("None");
                            ssid.setAccessControlRuleName("None");
                            ssid.setAccessControl(false);
                        }
                        ssidService.saveSsid(ssid, 0, false, null);
                    }
                }
            }
        }

        es = global.elements("fap");
        // Policies are deleted, then re-saved with cleared ids and "Default" as the fallback site.
        faService.deleteAll();
        if (es != null) {
            for (Element e : es) {
                List<FreeAuthenticationPolicy> fapList = (List<FreeAuthenticationPolicy>) JsonUtils.toList(e.getText(),
                        FreeAuthenticationPolicy.class);
                if (fapList != null && fapList.size() > 0) {
                    for (int i = 0; i < fapList.size(); i++) {
                        FreeAuthenticationPolicy fap = fapList.get(i);
                        fap.setId(null);
                        if (fap.getSite() == null) {
                            fap.setSite("Default");
                        }
                        SiteHolder.setThreadSite(fap.getSite());
                        faService.saveFreeAuthenticationPolicy(fap, false);
                    }
                }
            }
        }

        // Each `region` element's text is turned into a country code with `CountryCode` and keyed
        // by its `site` attribute, or "Default" when that is missing; later entries for the same
        // site overwrite earlier ones.
        es = global.elements("region");
        if (es != null) {
            for (Element e : es) {
                String region = e.getText();
                String regionSite = e.attributeValue("site");
                if (regionSite == null) {
                    regionSite = "Default";
                }
                siteRegionMap.put(regionSite, CountryCode.getCountryCode(region));
            }
        }

        es = global.elements("bandSteering");
        // Band steering entries are saved as new records with cleared ids; when the file has none,
        // `initBandSteering` creates the default for "Default".
        if (!CollectionUtils.isEmpty(es)) {
            for (Element e : es) {
                List<BandSteering> bsList = JsonUtils.toList(e.getText(), BandSteering.class);
                if (!CollectionUtils.isEmpty(bsList)) {
                    for (BandSteering bs : bsList) {
                        bs.setId(null);
                    }
                    bandSteeringRepository.save(bsList);
                }
            }

        } else {
            // no band steering in the file: create the default one
            logger.debug("add default band steering.");
            SiteHolder.setThreadSite("Default");
            gsService.initBandSteering();
        }
    }

    /**
     * For each `ap` element that has a `mac` attribute, the stored AP is loaded under that MAC's
     * write lock; only an AP that exists and is adopted is restored. Site info is applied first
     * because the radio region check and the SSID overrides depend on the AP's new site and wlan
     * group ids.
     */
    private void restoreApSettings(Element aps) {

        if (aps == null) {
            logger.warn("restore ap setting node is not existed.");
            return;
        }

        List<Element> apElements = aps.elements("ap");
        if (apElements == null) {
            return;
        }

        for (int i = 0; i < apElements.size(); i++) {
            Element apElement = apElements.get(i);
            Attribute attribute = apElement.attribute("mac");
            if (attribute != null) {
                String mac = attribute.getValue();

                // The per-MAC lock from `MongodbWriteLockHolder` keeps the read, modify and
                // `refreshAp` write of this AP from interleaving with other writers that take the
                // same lock.
                Object lock = MongodbWriteLockHolder.getLock(mac);
                synchronized (lock) {
                    Ap restoreAp = apService.getApDetail(mac);
                    if (restoreAp != null && restoreAp.isAdopted()) {
                        // Recorded before the sub-steps run, so an AP whose restore partly fails
                        // still counts as present in the file and is not forgotten.
                        apsOfFile.add(mac);
                        try {
                            restoreApSiteInfo(restoreAp, apElement);
                            restoreApPrivateSetting(restoreAp, apElement);
                            restoreApAssociation(restoreAp, apElement);
                        } catch (Exception e) {
                            // An exception in any sub-step is only logged; `refreshAp` still saves
                            // whatever changes were applied before it.
                            logger.warn("exception occured while restore ap setting : ", e);
                        }
                        apService.refreshAp(restoreAp);
                        // Binds the MAC to the AP's possibly changed site after the save.
                        SiteHolder.bindApAndSite(mac, restoreAp.getSite());
                    }
                }
            }
        }
    }

    /**
     * Deletes all schedules, then re-adds only `schedule` elements whose `type` attribute equals
     * `TaskType.Reboot.name()`; elements of any other type, or without a type, are ignored.
     */
    private void restoreScheduleConfig(Element root) {
        scheduleService.deletAllSchedules();
        Element s = root.element("schedules");
        if (s != null) {
            List<Element> elements = s.elements("schedule");
            if (!CollectionUtils.isEmpty(elements)) {
                for (Element e : elements) {
                    String scheduleType = e.attributeValue("type");
                    if (scheduleType != null && scheduleType.equals(TaskType.Reboot.name())) {
                        RebootSchedule rs = (RebootSchedule) JsonUtils.fromJson(e.getText(), RebootSchedule.class);
                        if (rs.getSite() == null) {
                            rs.setSite("Default");
                        }
                        // The schedule's site, or "Default", is set as the thread site before
                        // `addSchedule`.
                        SiteHolder.setThreadSite(rs.getSite());
                        scheduleService.addSchedule(rs);
                    }
                }
            }
        }
    }

    /**
     * First unblocks every currently blocked client, then applies the file's block list. A client
     * already known in the same site is blocked in place, and an unknown MAC gets a new inactive,
     * blocked client plus an empty lifetime stats record.
     */
    private void restoreBlockClients(Element root) {
        // clear old data
        List<Client> clients = clientService.getClients();
        if (!CollectionUtils.isEmpty(clients)) {
            for (Client c : clients) {
                if (c.isBlock()) {
                    Object clientLock = MongodbWriteLockHolder.getClientLock(c.getMac());
                    synchronized (clientLock) {
                        // The client is reloaded inside its lock, so the saved copy is the latest
                        // stored state with only the block flag changed.
                        c = clientService.getClient(c.getMac(), c.getSite());
                        c.setBlock(false);
                        clientRepo.save(c);
                    }
                }
            }
        }

        Element s = root.element("blockClients");
        if (s != null) {
            List<Element> elements = s.elements("client");
            if (!CollectionUtils.isEmpty(elements)) {
                // add new data
                for (Element e : elements) {
                    boolean isHandle = false;
                    String clientMac = e.attributeValue("mac");
                    // Entries without a `mac` attribute are skipped; a missing `site` attribute
                    // means "Default".
                    if (clientMac == null) {
                        continue;
                    }
                    String site = e.attributeValue("site");
                    if (site == null) {
                        site = "Default";
                    }
                    SiteHolder.setThreadSite(site);

                    // When the entry's site already holds exactly 500 blocked clients, the whole
                    // method returns, and no later entry is handled, whatever its site.
                    List<Client> blockClients = clientRepo.findByIsBlockAndSite(true, site);
                    if (blockClients != null && blockClients.size() == 500) {
                        return;
                    }

                    if (!CollectionUtils.isEmpty(clients)) {
                        for (int i = 0; i < clients.size(); i++) {
                            Client c = clients.get(i);
                            // Matches on both MAC and site against the client list loaded at the
                            // start. The matched entry is removed from that list, so a repeated
                            // entry for the same MAC and site falls through to the new-client
                            // path.
                            if (c.getMac().equals(clientMac) && c.getSite().equals(site)) {
                                isHandle = true;
                                // An active client is blocked through `clientService.block`; an
                                // inactive one only has its stored block flag set under the client
                                // lock.
                                if (c.isActive()) {
                                    clientService.block(clientMac);
                                } else {
                                    Object clientLock = MongodbWriteLockHolder.getClientLock(clientMac);
                                    synchronized (clientLock) {
                                        c = clientService.getClient(clientMac, c.getSite());
                                        c.setBlock(true);
                                        c.setSite(site);
                                        clientRepo.save(c);
                                    }
                                }
                                clients.remove(i);
                                break;
                            }
                        }
                    }

                    if (!isHandle) {
                        Client blockClient = new Client();
                        blockClient.setActive(false);
                        blockClient.setBlock(true);
                        blockClient.setMac(clientMac);
                        // First and last seen both come from the `lastSeen` attribute;
                        // `Long.valueOf` throws `NumberFormatException` when it is missing or not
                        // a number, which fails the whole restore.
                        blockClient.setLastSeen(Long.valueOf(e.attributeValue("lastSeen")));
                        blockClient.setFirstSeen(blockClient.getLastSeen());
                        blockClient.setSite(site);

                        Object clientLock = MongodbWriteLockHolder.getClientLock(clientMac);
                        synchronized (clientLock) {
                            clientRepo.save(blockClient);

                            // A lifetime stats record with zero download, upload, duration and
                            // traffic is saved alongside the new client, under the same lock and
                            // with the same MAC and site.
                            StatLifeClient slc = new StatLifeClient();
                            slc.setMac(clientMac);
                            slc.setLastSeen(blockClient.getLastSeen());

                            slc.setDownload(0l);
                            slc.setUpload(0l);
                            slc.setDuration(0l);
                            slc.setTotalTraffic(0l);
                            slc.setSite(site);
                            slcRepo.save(slc);
                        }
                    }

                }
            }
        }
    }

    /**
     * Deletes all local users, then writes each user from the `localUser` JSON array through
     * `updateUser`; with no node, the local user store simply stays empty.
     */
    private void restoreLocalUsers(Element localUser) {
        localUserService.deleteAll();
        if (localUser != null) {
            List<LocalUser> localUsers = (List<LocalUser>) JsonUtils.toList(localUser.getText(), LocalUser.class);
            if (localUsers != null) {
                for (int i = 0; i < localUsers.size(); i++) {
                    LocalUser user = localUsers.get(i);
                    localUserService.updateUser(user);
                }
            }
        }
    }

    /**
     * Replaces the access subnet groups and then saves the plain `subnet` entries through
     * `oldSubnetRepo`. It runs before global settings so that SSIDs can find their access control
     * group by name.
     */
    private void restoreAccessSubnets(Element root) {
        accessControlService.deleteAllSubnetGroups();
        Element subnetRoot;
        List<Element> subnetElements;
        subnetRoot = root.element("accessSubnetGroups");
        if (subnetRoot != null) {
            subnetElements = subnetRoot.elements("accessSubnetGroup");
            if (!CollectionUtils.isEmpty(subnetElements)) {
                List<AccessSubnetGroup> asList = new ArrayList<>();
                for (Element e : subnetElements) {
                    // Each `accessSubnetGroup` element holds one JSON object, and all of them are
                    // added in a single `addSubnetGroups` call.
                    asList.add((AccessSubnetGroup) JsonUtils.fromJson(e.getText(), AccessSubnetGroup.class));
                }
                accessControlService.addSubnetGroups(asList);
            }
        }

        subnetRoot = root.element("subnets");
        if (subnetRoot != null) {
            subnetElements = subnetRoot.elements("subnet");
            if (!CollectionUtils.isEmpty(subnetElements)) {
                List<AccessSubnet> asList = new ArrayList<>();
                for (Element e : subnetElements) {
                	asList.add((AccessSubnet) JsonUtils.fromJson(e.getText(), AccessSubnet.class));
                }
                oldSubnetRepo.save(asList);
            }
        }
    }
    
    /**
     * restore picture records and picture files
     * @param root
     */
    private void restorePictureFiles(Element root) {
    	logger.error("restorePictureFiles....");
    	List<PortalWebUIPicture> prs;
    	logger.error("deleteAllRecordsAndFiles....");
    	// Existing picture records and files are removed before anything from the file is written,
    	// so pictures absent from the backup do not survive.
    	portalWebUIElementService.deleteAllRecordsAndFiles();
    	
    	Element picturerecords;
    	picturerecords = root.element("picturerecords");
    	if (null != picturerecords) {
    		String strPictureRecordsFile = picturerecords.getText();
    		// Records are restored only when the `picturerecords` text is not null according to
    		// `StringUtil.isNull`.
    		if(false == StringUtil.isNull(strPictureRecordsFile)) {
    			prs = JsonUtils.toList(picturerecords.getText(), PortalWebUIPicture.class);
    			if (false == CollectionUtils.isEmpty(prs)) {
    				for (PortalWebUIPicture portalWebUIPicture : prs) {
    					logger.error("savePictureRecord...." + portalWebUIPicture);
    					portalWebUIElementService.savePictureRecord(portalWebUIPicture);
    				}
    			}
    		}
    	}
    	
    	logger.error("picturefiles....");
    	Element picturefiles;
    	picturefiles = root.element("picturefiles");
    	List<Element> pictureList = null;
    	if(null != picturefiles) {
    		pictureList = picturefiles.elements("file");
    		if(false == CollectionUtils.isEmpty(pictureList)) {
    			// A `file` entry without `fileId` is skipped. One with an id but no `fileData`
    			// deletes the record just restored for that id, so no record is left without
    			// content. Otherwise the base64 data is stored under that id.
    			for (Element picture : pictureList) {
    				Element fileId = picture.element("fileId");
					Element fileData = picture.element("fileData");
					
					if (null == fileId) {
						continue;
					}
					String strFileId = fileId.getText();
					if (null == fileData) {
						portalWebUIElementService.delPictureRecordByFileId(strFileId);
						continue;
					}
					String strFileData = fileData.getText();
					portalWebUIElementService.savePictureBase64FileToGridfs(strFileId, strFileData);
				}
    		}
    	}
    	
    }

    /**
     * Operators are deleted even when the file has no `hotspot` node; the `operators` JSON array
     * is then saved as given, without clearing ids.
     */
    private void restoreHotspotData(Element hotspot) {
        operatorService.deleteAll();

        if (hotspot == null) {
            return;
        }

        Element e = hotspot.element("operators");
        if (e != null) {
            List<Operator> operatorList = (List<Operator>) JsonUtils.toList(e.getText(), Operator.class);
            if (!CollectionUtils.isEmpty(operatorList)) {
                operatorRepository.save(operatorList);
            }
        }
    }

    /**
     * Parses the decrypted text with the reader from `createRestoreReader`. The root must be named
     * "backup", a present `ver` must be compatible, and `aps`, `users`, `cs` and `mail` must
     * exist. Only then are the element fields set for the steps. Parse errors and failed checks
     * both report "Restore file is illegal.".
     */
    private OperationResult checkRestoreXml(String restoreXml) {
        try {
            Document document = createRestoreReader().read(new StringReader(restoreXml));
            // `root` is assigned before validation, so the root-name and version checks read it
            // through the static field.
            root = document.getRootElement();
            if (!root.getName().equals("backup")) {
                return new OperationResult(false, "Restore file is illegal.");
            } else {
                restoreFileVersion = root.attributeValue("ver");
                if (restoreFileVersion != null) {
                    OperationResult or = backupFileCompatible(restoreFileVersion);
                    if (!or.isSuccess()) {
                        return or;
                    }
                }

            }

            if (root.elements("global") == null) {
                return new OperationResult(false, "Restore file is illegal.");
            }

            if (root.element("aps") == null) {
                return new OperationResult(false, "Restore file is illegal.");
            }

            if (root.element("users") == null) {
                return new OperationResult(false, "Restore file is illegal.");
            }

            if (root.element("cs") == null) {
                return new OperationResult(false, "Restore file is illegal.");
            }
            if (root.element("mail") == null) {
                return new OperationResult(false, "Restore file is illegal.");
            }
            
            
            // `site`, `privilege`, `localUser` and `hotspot` are optional and stay null when
            // absent; each matching step has its own null branch.
            site = root.element("site");
            privilege = root.element("privilege");
            localUser = root.element("localUser");
            global = root.element("global");
            aps = root.element("aps");
            hotspot = root.element("hotspot");

            return ConstVar.SUCCESS_OR;
        } catch (DocumentException e) {
            logger.warn("exception .", e);
            return new OperationResult(false, "Restore file is illegal.");
        }
    }

    /**
     * Turns off external general entities, external parameter entities and external DTD loading
     * before parsing. A parser that rejects one of these features raises `SAXException`, which is
     * rethrown as `DocumentException` so that `checkRestoreXml` reports an illegal file.
     */
    private static SAXReader createRestoreReader() throws DocumentException {
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            throw new DocumentException(e);
        }
        return reader;
    }

    /**
     * Compares the file version with `eap.version` from `eap.properties` using
     * `CompatibleUtil.isCompatible`; on mismatch the message includes the software version.
     */
    private OperationResult backupFileCompatible(String fileVersion) {
        Configuration conf = ConfigurationLoader.load("eap.properties");
        String softVer = conf.getProperty("eap.version");
        boolean compatible = CompatibleUtil.isCompatible(fileVersion, softVer);
        if (compatible) {
            return ConstVar.SUCCESS_OR;
        } else {
            return new OperationResult(false, "Restore file is not compatible with EAP Controller " + softVer);
        }
    }

    /**
     * Stand-alone check of a major and minor version rule. The software version passes when its
     * major is higher, or the majors are equal and its minor is at least the file's. For software
     * "1.2.3" and file "1.3.2", the majors are equal and 2 < 3, so it prints FAIL; a version
     * without a dot throws `ArrayIndexOutOfBoundsException` at index 1.
     */
    public static void main(String[] args) {
        String softVersion = "1.2.3";
        String fileVersion = "1.3.2";
        String[] subVers = fileVersion.split("\\.");
        String[] subSoftVers = softVersion.split("\\.");
        if (subVers[1] != null && subSoftVers[1] != null) {
            int softHighVer = Integer.valueOf(subSoftVers[0]);
            int softMidVer = Integer.valueOf(subSoftVers[1]);
            int fileHightVer = Integer.valueOf(subVers[0]);
            int fileMidVer = Integer.valueOf(subVers[1]);
            if (softHighVer > fileHightVer || (softHighVer == fileHightVer && softMidVer >= fileMidVer)) {
                System.err.println("OK");
                return;
            }
        }
        System.err.println("FAIL");
    }

    /**
     * 根据mac判断ap是否存在于备份文件中
     *
     * @param apMac
     */
    private static boolean isApExistInBackupFile(String apMac, List<String> fileApMacs) {
        // A null or empty list means no AP counts as present; otherwise the match is an exact,
        // case-sensitive string comparison.
        if (CollectionUtils.isEmpty(fileApMacs)) {
            return false;
        }

        return fileApMacs.contains(apMac);
    }

    /**
     * Returns the database sites absent from the file's list. "Default" is always excluded, so its
     * stats are never deleted, and a null file list marks every other site.
     */
    private List<Site> getSiteOnlyInDb(List<Site> dbSites, List<Site> fileSites) {
        List<Site> onlyInDbSites = new ArrayList<Site>();
        if (!CollectionUtils.isEmpty(dbSites)) {
            for (Site dbSite : dbSites) {
                if (dbSite.getSiteName().equals("Default")) {
                    continue;
                }
                if (!isSiteExistInBackupFile(dbSite.getSiteName(), fileSites)) {
                    onlyInDbSites.add(dbSite);
                }
            }
        }

        return onlyInDbSites;
    }

    /**
     * Compares site names exactly; a null or empty file list gives false for every name.
     */
    private boolean isSiteExistInBackupFile(String siteName, List<Site> fileSites) {
        if (CollectionUtils.isEmpty(fileSites)) {
            return false;
        }

        for (Site fileSite : fileSites) {
            if (fileSite.getSiteName().equals(siteName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * With a `site` element, deletes the AP's stats for its old site if the site changes, resets
     * its clients and takes the site and both wlan group ids and names from the file. The element
     * text is the group id and the `wlanName` attribute is the name. Without one, the AP moves to
     * "Default" with that site's default groups for radios 0 and 1.
     */
    private void restoreApSiteInfo(Ap restoreAp, Element apElement) {
        String mac = restoreAp.getMac();
        Element e = apElement.element("site");
        if (e != null) {
            String site = e.getText();
            if (!restoreAp.getSite().equals(site)) {
                apService.deleteApStats(mac, restoreAp.getSite());
            }
            // Clients are reset whenever the file gives a site, even when that site is unchanged.
            SettingObjectCoverter.resetApClients(restoreAp);
            restoreAp.setSite(site);

            e = apElement.element("wlanGroup2g");
            if (e != null) {
                restoreAp.setWlan2g(e.attributeValue("wlanName"));
                restoreAp.setWlanGroupId2G(e.getText());
            }
            e = apElement.element("wlanGroup5g");
            if (e != null) {
                restoreAp.setWlan5g(e.attributeValue("wlanName"));
                restoreAp.setWlanGroupId5G(e.getText());
            }
        } else {
            String site = "Default";
            // The thread site is set to "Default" before the default wlan lookups, which take only
            // a radio id.
            SiteHolder.setThreadSite(site);
            restoreAp.setSite(site);
            WlanGroup wg = wlanGroupService.getDefWlanByRadioId(0);
            if (wg != null) {
                restoreAp.setWlanGroupId2G(wg.getWlanId());
                restoreAp.setWlan2g(wg.getName());
            }
            wg = wlanGroupService.getDefWlanByRadioId(1);
            if (wg != null) {
                restoreAp.setWlanGroupId5G(wg.getWlanId());
                restoreAp.setWlan5g(wg.getName());
            }
        }
    }

    /**
     * Each private setting is overwritten only when its element exists and its JSON parses to a
     * non-null value; otherwise the AP keeps its current value. Radios depend on the region rule
     * below, and SSID overrides are matched against the wlan groups set by `restoreApSiteInfo`.
     */
    private void restoreApPrivateSetting(Ap restoreAp, Element apElement) {
        Element e = apElement.element("name");
        if (e != null) {
            restoreAp.setName(e.getText());
        }

        e = apElement.element("ipsetting");
        if (e != null) {
            IpSetting ipSetting = (IpSetting) JsonUtils.fromJson(e.getText(), IpSetting.class);
            if (ipSetting != null) {
                restoreAp.setIpSetting(ipSetting);
            }
        }
        e = apElement.element("bindVlan");
        if (e != null) {
            BindVlan bindVlan = (BindVlan) JsonUtils.fromJson(e.getText(), BindVlan.class);
            if (bindVlan != null) {
                restoreAp.setBindVlan(bindVlan);
            }
        }

        e = apElement.element("rogueStatus");
        if (e != null) {
            // `Boolean.valueOf` yields true only for "true" in any letter case; any other text
            // sets the rogue status to false.
            boolean status = Boolean.valueOf(e.getText());
            restoreAp.setRogueStatus(status);
        }
        //country之间的ap备份文件配置还原
        String customizeRegion = apElement.attributeValue("customizeRegion");
        if (StringUtil.isNull(customizeRegion)) { //老版本的备份文件,无customizeRegion属性
            // When `StringUtil.isNull` is true for `customizeRegion`, radios are restored only if
            // the AP's region matches the country code recorded for its site in `siteRegionMap`.
            // When the attribute is set, radios are always restored.
            if (!RegionUtil.isSameCustomizeRegion(restoreAp.getDeviceMisc().getCustomizeRegion(),
                    siteRegionMap.get(restoreAp.getSite()))) {
                logger.debug("old restore file checked and country is different, do not change radio config...");
            } else {
                logger.debug("old restore file checked and country is same, override radio config with file...");
                restoreApRadio(restoreAp, apElement);
            }

        } else {
            logger.debug("new restore file checked, override radio config with file...");
            restoreApRadio(restoreAp, apElement);
        }

        e = apElement.element("loadbalance2g");
        if (e != null) {
            LoadBalance lb2g = (LoadBalance) JsonUtils.fromJson(e.getText(), LoadBalance.class);
            if (lb2g != null) {
                restoreAp.setLoadBalance(lb2g);
            }
        }
        e = apElement.element("loadbalance5g");
        if (e != null) {
            LoadBalance lb5g = (LoadBalance) JsonUtils.fromJson(e.getText(), LoadBalance.class);
            if (lb5g != null) {
                restoreAp.setLoadBalance5g(lb5g);
            }
        }
        e = apElement.element("rssi2g");
        if (e != null) {
            RssiThreshold rt = (RssiThreshold) JsonUtils.fromJson(e.getText(), RssiThreshold.class);
            if (rt != null) {
                restoreAp.setRssi(rt);
            }
        }
        e = apElement.element("rssi5g");
        if (e != null) {
            RssiThreshold rt = (RssiThreshold) JsonUtils.fromJson(e.getText(), RssiThreshold.class);
            if (rt != null) {
                restoreAp.setRssi5g(rt);
            }
        }

        e = apElement.element("trunk");
        if (e != null) {
            TrunkSetting ts = (TrunkSetting) JsonUtils.fromJson(e.getText(), TrunkSetting.class);
            if (ts != null) {
                restoreAp.setTrunkSetting(ts);
            }
        }

        // overrides are matched to the global ssids by name
        e = apElement.element("ssidoverrides2g");
        // Radio 0 selects the 2G override list and radio 1 the 5G list; a missing element leaves
        // that list untouched.
        restoreApSsidOverride(restoreAp, 0, e);

        e = apElement.element("ssidoverrides5g");
        restoreApSsidOverride(restoreAp, 1, e);
    }

    /**
     * Applies the 2G and 5G radio settings independently; a missing element or one that parses to
     * null keeps the AP's current radio.
     */
    private void restoreApRadio(Ap restoreAp, Element apElement) {
        Element e;
        e = apElement.element("radio2g");
        if (e != null) {
            Radio radio2g = (Radio) JsonUtils.fromJson(e.getText(), Radio.class);
            if (radio2g != null) {
                restoreAp.setRadio(radio2g);
            }
        }
        e = apElement.element("radio5g");
        if (e != null) {
            Radio radio5g = (Radio) JsonUtils.fromJson(e.getText(), Radio.class);
            if (radio5g != null) {
                restoreAp.setRadio5g(radio5g);
            }
        }
    }

    /**
     * The `apassociation` JSON string has the form "scheduler#action". For example, "Night#true"
     * looks up profile "Night" in the AP's site (or "Default") and sets scheduler action true with
     * that profile's id. Any other part count, or an unknown profile, leaves the AP unchanged.
     */
    private void restoreApAssociation(Ap restoreAp, Element apElement) {
        Element e = apElement.element("apassociation");
        if (e != null) {
            String association = (String) JsonUtils.fromJson(e.getText(), String.class);
            String[] params = association.split("#");
            if (params != null && params.length == 2) {
                String site = restoreAp.getSite();
                if (site == null) {
                    site = "Default";
                }
                String schedulerName = params[0];
                Boolean action = Boolean.parseBoolean(params[1]);
                Profile profile = profileRepository.findByNameAndSite(schedulerName, site);
                if (profile == null) {
                    return;
                }

                restoreAp.setSchedulerAction(action);
                restoreAp.setSchedulerId(profile.getId());
            }
        }
    }

    /**
     * Matches each override to an SSID on the same radio and in the AP's wlan group by SSID name
     * and sets its index to that SSID's integer id; if several SSIDs share the name, the last one
     * wins. An unmatched override keeps its file index. When the file list is empty or the group
     * has no SSIDs, the AP's list for that radio is set to null.
     */
    private void restoreApSsidOverride(Ap restoreAp, Integer radio, Element override) {
        if (override != null) {
            List<SsidOverride> fileOverrides = JsonUtils.toList(override.getText(), SsidOverride.class);
            if (!CollectionUtils.isEmpty(fileOverrides)) {
                List<Ssid> ssids =
                        ssidService.getSsidsByRadioIdAndWlanId(radio, radio == 0 ? restoreAp.getWlanGroupId2G() : restoreAp.getWlanGroupId5G());
                if (!CollectionUtils.isEmpty(ssids)) {
                    for (SsidOverride so : fileOverrides) {
                        String overrideName = so.getGlobalSsid();
                        for (Ssid ssid : ssids) {
                            if (ssid.getName().equals(overrideName)) {
                                so.setIndex(ssid.getIdInt());
                            }
                        }
                    }
                } else {
                    fileOverrides = null;
                }
            } else {
                fileOverrides = null;
            }
            if (radio == 0) {
                restoreAp.setSsidOverrides(fileOverrides);
            } else {
                restoreAp.setSsidOverrides5g(fileOverrides);
            }
        }
    }

    /**
     * The uploaded backup file of the request, restored as the web page's restore does.
     */
    @Override
    public com.elranex.eap.multicontrol.OperationResponse restore(javax.servlet.http.HttpServletRequest request,
            javax.servlet.http.HttpServletResponse response, com.elranex.eap.multicontrol.ControlType pCtl,
            net.sf.json.JSONObject jReq) throws Exception {
        // The uploaded bytes are decoded as UTF-8 and restored through the same synchronized path;
        // the result is wrapped in an `OperationResponse`.
        return new com.elranex.eap.multicontrol.OperationResponse(
                restore(new String(com.elranex.eap.web.monitor.util.FileUtil.upload(request), StandardCharsets.UTF_8)));
    }

    @Override
    public com.elranex.eap.multicontrol.OperationResponse restoreFromStream(InputStream in) {
        try {
            // Reads the whole stream into memory. The stream is not closed here, and an I/O
            // failure is reported with the same message as empty content.
            byte[] content = in.readAllBytes();
            return new com.elranex.eap.multicontrol.OperationResponse(restore(new String(content, StandardCharsets.UTF_8)));
        } catch (IOException e) {
            logger.warn("fail to read the restore stream.", e);
            return new com.elranex.eap.multicontrol.OperationResponse(new OperationResult(false, "restore file content is null."));
        }
    }

    @Override
    public com.elranex.eap.multicontrol.OperationResponse restoreFromFile(String path) {
        // Try-with-resources closes the file after `restoreFromStream` returns; a failure to open
        // it gives the same failure result as an unreadable stream.
        try (InputStream in = Files.newInputStream(Paths.get(path))) {
            return restoreFromStream(in);
        } catch (IOException e) {
            logger.warn("fail to open the restore file " + path, e);
            return new com.elranex.eap.multicontrol.OperationResponse(new OperationResult(false, "restore file content is null."));
        }
    }
}
