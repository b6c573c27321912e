/*
 * Builds one XML document from the stored configuration, where most sections hold JSON made by
 * JsonUtils, then RC4-encrypts the document's text and writes it to the caller's stream. backup
 * fixes the section order: sites, privileges, per-site global settings, portal pictures, adopted
 * APs, admins with controller and mail settings, schedules, blocked clients, local users, access
 * subnet groups and hotspot operators. Each generate method reads from injected services and
 * appends under the shared root element. The JsonUtils mapper inclusion setting and the
 * thread-bound site set while walking sites are the only other state they touch.
 */
package com.elranex.eap.monitor.backup.impl;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.account.User;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.eap.bean.BindVlan;
import com.elranex.eap.domain.eap.bean.IpSetting;
import com.elranex.eap.domain.eap.bean.LoadBalance;
import com.elranex.eap.domain.eap.bean.Radio;
import com.elranex.eap.domain.eap.bean.SsidOverride;
import com.elranex.eap.domain.email.MailServer;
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
import com.elranex.eap.domain.portal.PortalWebUIPicture;
import com.elranex.eap.domain.scheduler.Schedule;
import com.elranex.eap.domain.site.Privilege;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.domain.system.CSSetting;
import com.elranex.eap.monitor.backup.Backup;
import com.elranex.eap.monitor.globalsetting.repo.StationMacListRepository;
import com.elranex.eap.monitor.globalsetting.service.AccessControlServiceI;
import com.elranex.eap.monitor.globalsetting.service.FreeAuthenticationServiceI;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingServiceI;
import com.elranex.eap.monitor.globalsetting.service.PortalWebUIElementServiceI;
import com.elranex.eap.monitor.globalsetting.service.ProfileServiceI;
import com.elranex.eap.monitor.globalsetting.service.RegionServiceI;
import com.elranex.eap.monitor.globalsetting.service.SsidSettingServiceI;
import com.elranex.eap.monitor.globalsetting.service.StationMacListServiceI;
import com.elranex.eap.monitor.globalsetting.service.WlanGroupServiceI;
import com.elranex.eap.monitor.hotspot.service.LocalUserServiceI;
import com.elranex.eap.monitor.hotspot.service.OperatorServiceI;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.monitor.service.ClientServiceI;
import com.elranex.eap.monitor.site.service.SiteServiceI;
import com.elranex.eap.monitor.task.service.ScheduleServiceI;
import com.elranex.eap.user.service.CSSettingService;
import com.elranex.eap.user.service.MailServerService;
import com.elranex.eap.user.service.PrivilegeServiceI;
import com.elranex.eap.user.service.UserService;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.XmlUtil;
import com.elranex.eap.util.crypto.Rc4Streams;
import com.elranex.eap.util.system.SystemUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Registered as the Spring bean named "backup". Every collaborator is field-injected, so a working
 * instance must come from the container.
 */
@Component(value = "backup")
public class BackupImpl implements Backup {
    /**
     * Each generate method below uses its own subset of these injected services and repositories.
     */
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

    @Autowired
    private UserService userService;
    @Autowired
    private CSSettingService csService;
    @Autowired
    private MailServerService mailService;
    @Autowired
    private RegionServiceI regionService;
    @Autowired
    private ScheduleServiceI scheduleService;
    @Autowired
    private ClientServiceI clientService;
    @Autowired
    private LocalUserServiceI localUserService;
    @Autowired
    private AccessControlServiceI accessControlService;
    @Autowired
    private StationMacListRepository stationMacListRepository;
    @Autowired
    private OperatorServiceI operatorService;
    @Autowired
    private SiteServiceI siteService;
    @Autowired
    private PortalWebUIElementServiceI portalWebUIElementService;
    @Autowired
    private PrivilegeServiceI privilegeService;
    @Autowired
    private WlanGroupServiceI wlanGroupService;

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    public boolean backup(OutputStream os) {
        // The root element is named "backup". Each section is appended in call order, and that
        // order is the order of elements in the written document.
        Element root = XmlUtil.createXml("backup");
        Configuration conf = ConfigurationLoader.load("eap.properties");
        // The version read from eap.properties is written as the "ver" attribute on the root,
        // recording which release produced the file.
        String version = conf.getProperty("eap.version");
        root.addAttribute("ver", version);
        // While the tree is built, only null properties are dropped, so empty strings and
        // collections are still serialized. The mapper is switched to NON_EMPTY after the last
        // generate call.
        JsonUtils.getMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);
        generateSites(root);
        logger.debug("Backup sites");

        generatePrivilege(root);
        logger.debug("Backup privilege");

        generateGlobalConfig(root);
        logger.debug("Backup gs");

        generatePictureFiles(root);
        logger.debug("Backup PictureFiles");

        generateApConfig(root);
        logger.debug("Backup aps");

        generateAdminConfig(root);
        logger.debug("Backup admins");

        generateScheduleConfig(root);
        logger.debug("Backup sc");

        generateBlockClients(root);
        logger.debug("Backup blockclients");

        generateLocalUsers(root);
        logger.debug("Backup localUsers");

        generateAccessSubnets(root);
        logger.debug("Backup as");

        generateHotspotData(root);
        logger.debug("Backup hotspot");

        JsonUtils.getMapper().setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
        try {
            // The whole XML text is encrypted in memory with the seed from Rc4Streams.decodeSeed.
            // The result is written as UTF-8 bytes in one write, so nothing reaches the stream
            // until the full document exists.
            os.write(Rc4Streams.rc4CryptString(root.asXML(), Rc4Streams.decodeSeed()).getBytes("UTF-8"));
            // The stream is flushed but not closed; closing it remains the caller's job.
            os.flush();
            // Garbage collection is requested only after a successful write and flush.
            SystemUtil.systemGc();
        } catch (IOException e) {
            // A write or flush failure is logged and reported as false. Exceptions thrown by the
            // generate steps are not caught here and propagate to the caller.
            logger.warn("backup exception : " + e);
            return false;
        }
        return true;
    }

    /**
     * Always adds a "site" element. It stays empty when there are no sites; otherwise it holds the
     * whole site list as one JSON array.
     */
    private void generateSites(Element root) {
        List<Site> sites = siteService.getSites();
        // With assertions disabled, which is the JVM default, a null list falls through to the
        // explicit check below instead of failing here.
        assert null != sites;

        Element s = root.addElement("site");
        if (sites == null || sites.isEmpty()) {
            return;
        }

        s.addText(JsonUtils.toJson(sites));
    }

    /**
     * Same shape as the site section: an always-present "privilege" element whose text is all
     * privileges as one JSON array, left empty when none exist.
     */
    private void generatePrivilege(Element root) {
        List<Privilege> privileges = privilegeService.getAll();
        Element p = root.addElement("privilege");
        if (privileges == null || privileges.isEmpty()) {
            return;
        }

        p.addText(JsonUtils.toJson(privileges));
    }

    /**
     * Writes two sections from the same list of formal picture records. "picturerecords" holds the
     * records as one JSON array, and "picturefiles" holds one file entry per record whose data is
     * found in GridFS.
     */
    private void generatePictureFiles(Element root) {
        Element picturerecord = root.addElement("picturerecords");
        List<PortalWebUIPicture> portalWebUIPictures = portalWebUIElementService.getFormalPictureRecords();
        if (null != portalWebUIPictures && false == portalWebUIPictures.isEmpty()) {
            picturerecord.addText(JsonUtils.toJson(portalWebUIPictures));
        }

        Element picturefiles = root.addElement("picturefiles");
        // A null list leaves "picturefiles" empty, and an empty list does the same because the
        // loop never runs.
        if (null == portalWebUIPictures) {
            return;
        }
        for (PortalWebUIPicture portalWebUIPicture : portalWebUIPictures) {
            String base64Data = portalWebUIElementService.getPictureBase64FileFromGridfs(portalWebUIPicture.getFileId());
            // Records whose base64 data is missing are logged and skipped, so "picturefiles" can
            // have fewer entries than "picturerecords" lists. For example, three records with one
            // missing file give two file entries.
            if (null == base64Data) {
                logger.error("Not found the file by fileId = " + portalWebUIPicture.getFileId());
                continue;
            }
            // Each entry pairs the fileId with its base64 data as two child elements, which links
            // file data back to its record.
            Element file = picturefiles.addElement("file");
            Element fileId = file.addElement("fileId");
            Element fileData = file.addElement("fileData");
            fileId.addText(portalWebUIPicture.getFileId());
            fileData.addText(base64Data);
        }
    }

    /**
     * Emits per-site settings as a flat run of child elements under "global", one group per site
     * in the order getSites returns them. The elements carry no site attribute, so a tag such as
     * "ssid" repeats once for each site that has SSIDs. List sections are added only when
     * non-empty, and single settings only when non-null.
     */
    private void generateGlobalConfig(Element root) {
        Element global = root.addElement("global");

        List<Site> sites = siteService.getSites();
        assert null != sites;
        // A null site list leaves "global" as an empty element.
        if (sites == null) {
            return;
        }

        for (Site s : sites) {
            // Binds this site's name to the current thread before its lookups; the calls below
            // that take no site argument run after this binding. The binding is not reset after
            // the loop, so the thread keeps the last site's name.
            SiteHolder.setThreadSite(s.getSiteName());

            List<WlanGroup> wgList = wlanGroupService.getAllBySite();
            if (wgList != null && !wgList.isEmpty()) {
                Element e = global.addElement("wlangroup");
                e.addText(JsonUtils.toJson(wgList));
            }

            List<FreeAuthenticationPolicy> fapList = faService.getAllBySite(s.getSiteName());
            if (fapList != null && !fapList.isEmpty()) {
                Element e = global.addElement("fap");
                e.addText(JsonUtils.toJson(fapList));
            }

            UserAccountSetting account = gsService.getUserAccountSetting();
            if (account != null) {
                Element e = global.addElement("useraccount");
                e.addText(JsonUtils.toJson(account));
            }

            SshSetting ssh = gsService.getSshSetting();
            if (ssh != null) {
                Element e = global.addElement("ssh");
                e.addText(JsonUtils.toJson(ssh));
            }

            ManagementVlanSetting managementVlan = gsService.getManagementVlanSetting();
            if (managementVlan != null) {
                Element e = global.addElement("managementVlan");
                e.addText(JsonUtils.toJson(managementVlan));
            }

            List<StationMacList> smList = stationService.getAllBySite(s.getSiteName());
            if (smList != null && !smList.isEmpty()) {
                Element e = global.addElement("station");
                e.addText(JsonUtils.toJson(smList));
            }

            List<Ssid> ssidList = ssidService.getAllBySite(s.getSiteName());
            if (ssidList != null && !ssidList.isEmpty()) {
                Element e = global.addElement("ssid");
                int ssidNum = ssidList.size();
                // Each SSID gets the names of its MAC filter, scheduler profile and WLAN group
                // copied onto it from their ids, so the JSON carries both the id and the name. An
                // id that resolves to nothing leaves that name field as it was.
                for (int i = 0; i < ssidNum; i++) {
                    Ssid t = ssidList.get(i);
                    if (t.getMacFilterId() != null) {
                        StationMacList macFilter = stationService.getById(t.getMacFilterId());
                        if (macFilter != null) {
                            t.setFilterName(macFilter.getName());
                        }
                    }
                    if (t.getSchedulerId() != null) {
                        Profile profile = profileService.getById(t.getSchedulerId());
                        if (profile != null) {
                            t.setSchedulerName(profile.getName());
                        }
                    }
                    if (t.getWlanId() != null) {
                        WlanGroup group = wlanGroupService.getByWlanId(t.getWlanId());
                        if (group != null) {
                            t.setWlanName(group.getName());
                        }
                    }
                    ssidList.set(i, t);
                }
                e.addText(JsonUtils.toJson(ssidList));
            }

            QosSetting qs = gsService.getQosSetting();
            if (qs != null) {
                Element e = global.addElement("qos");
                e.addText(JsonUtils.toJson(qs));
            }

            List<Profile> profileList = profileService.getAllBySite(s.getSiteName());
            if (profileList != null && !profileList.isEmpty()) {
                Element e = global.addElement("profile");
                e.addText(JsonUtils.toJson(profileList));
            }

            List<PortalSetting> psList = gsService.getPortalSettingList();
            if (psList != null && !psList.isEmpty()) {
                Element e = global.addElement("portallist");
                e.addText(JsonUtils.toJson(psList));
            }

            GlobalEnable ge = gsService.getGlobalEnbale();
            if (ge != null) {
                Element e = global.addElement("enable");
                e.addText(JsonUtils.toJson(ge));
            }

            Wireless wire = gsService.getWirelessSetting();
            if (wire != null) {
                Element e = global.addElement("wireless");
                e.addText(JsonUtils.toJson(wire));
            }

            LogSetting log = gsService.getLogSetting();
            if (log != null) {
                Element e = global.addElement("log");
                e.addText(JsonUtils.toJson(log));
            }

            BandSteering bandSteering = gsService.getBandSteering();
            if (bandSteering != null) {
                Element e = global.addElement("bandSteering");
                // Band steering is wrapped in a one-element list, so this element holds a JSON
                // array with one object, while the other single settings are written as bare
                // objects.
                e.addText(JsonUtils.toJson(Collections.singletonList(bandSteering)));
            }
        }
    }

    /**
     * Writes one "ap" element per adopted AP, keyed by its mac attribute. Name, site, both WLAN
     * group ids, rogue status and both RSSI values are always written; the structured settings are
     * JSON children added only when present.
     */
    private void generateApConfig(Element root) {
        Element apNodes = root.addElement("aps");
        List<Ap> aps = apService.getAdoptAps();
        if (aps != null && !aps.isEmpty()) {
            for (int i = 0; i < aps.size(); i++) {
                Ap ap = aps.get(i);
                Element e = apNodes.addElement("ap");
                e.addAttribute("mac", ap.getMac());
                // getDeviceMisc() is dereferenced without a check, so each adopted AP is expected
                // to carry it. A null custom region becomes an empty attribute value rather than a
                // missing attribute.
                e.addAttribute("customizeRegion", ap.getDeviceMisc().getCustomizeRegion() == null ? "" : ap
                        .getDeviceMisc().getCustomizeRegion().toString());

                Element apChild = e.addElement("name");
                apChild.addText(ap.getName());

                Element siteChild = e.addElement("site");
                siteChild.addText(ap.getSite());

                Element wlanGroup2g = e.addElement("wlanGroup2g");
                // The element text is the band's WLAN group id, and the wlanName attribute carries
                // the matching WLAN name.
                wlanGroup2g.addText(ap.getWlanGroupId2G());
                wlanGroup2g.addAttribute("wlanName", ap.getWlan2g());

                Element wlanGroup5g = e.addElement("wlanGroup5g");
                wlanGroup5g.addText(ap.getWlanGroupId5G());
                wlanGroup5g.addAttribute("wlanName", ap.getWlan5g());

                IpSetting ipSetting = ap.getIpSetting();
                if (ipSetting != null) {
                    apChild = e.addElement("ipsetting");
                    apChild.addText(JsonUtils.toJson(ipSetting));
                }

                BindVlan bindVlan = ap.getBindVlan();
                if (bindVlan != null) {
                    apChild = e.addElement("bindVlan");
                    apChild.addText(JsonUtils.toJson(bindVlan));
                }

                // radio id 0 is 2.4G, 1 is 5G
                Radio radio2g = ap.getRadio();
                if (radio2g != null) {
                    // The radio id is set on the returned object just before serialization, so the
                    // JSON carries 0 for this band whatever was stored. The load balance and SSID
                    // override blocks below are tagged 0 or 1 the same way.
                    radio2g.setRadioId(0);
                    apChild = e.addElement("radio2g");
                    apChild.addText(JsonUtils.toJson(radio2g));
                }

                Radio radio5g = ap.getRadio5g();
                if (radio5g != null) {
                    radio5g.setRadioId(1);
                    apChild = e.addElement("radio5g");
                    apChild.addText(JsonUtils.toJson(radio5g));
                }

                LoadBalance lb2g = ap.getLoadBalance();
                if (lb2g != null) {
                    lb2g.setRadioId(0);
                    apChild = e.addElement("loadbalance2g");
                    apChild.addText(JsonUtils.toJson(lb2g));
                }

                LoadBalance lb5g = ap.getLoadBalance5g();
                if (lb5g != null) {
                    lb5g.setRadioId(1);
                    apChild = e.addElement("loadbalance5g");
                    apChild.addText(JsonUtils.toJson(lb5g));
                }

                List<SsidOverride> ssidOverrides2g = ap.getSsidOverrides();
                if (ssidOverrides2g != null && !ssidOverrides2g.isEmpty()) {
                    for (int j = 0; j < ssidOverrides2g.size(); j++) {
                        ssidOverrides2g.get(j).setRadioId(0);
                    }

                    apChild = e.addElement("ssidoverrides2g");
                    apChild.addText(JsonUtils.toJson(ssidOverrides2g));
                }

                List<SsidOverride> ssidOverrides5g = ap.getSsidOverrides5g();
                if (ssidOverrides5g != null && !ssidOverrides5g.isEmpty()) {
                    for (int j = 0; j < ssidOverrides5g.size(); j++) {
                        ssidOverrides5g.get(j).setRadioId(1);
                    }

                    apChild = e.addElement("ssidoverrides5g");
                    apChild.addText(JsonUtils.toJson(ssidOverrides5g));
                }

                // An association is written only for a positive scheduler id whose profile is
                // still found. Its text is the JSON string of the profile name, '#' and the
                // scheduler action; for example, profile "Night" with an action printing as 2
                // gives "Night#2" in quotes.
                if (ap.getSchedulerId() != null && ap.getSchedulerId() > 0) {
                    Profile profile = profileService.getById(ap.getSchedulerId());
                    if (profile != null) {
                        apChild = e.addElement("apassociation");
                        String association = profile.getName() + "#" + ap.getSchedulerAction();
                        apChild.addText(JsonUtils.toJson(association));
                    }
                }

                Element rogueE = e.addElement("rogueStatus");
                // Rogue status is written as the literal text true or false rather than as JSON.
                rogueE.addText(ap.isRogueStatus() ? "true" : "false");

                Element rssiE = e.addElement("rssi2g");
                // RSSI values for both bands are serialized without any presence check.
                rssiE.addText(JsonUtils.toJson(ap.getRssi()));

                rssiE = e.addElement("rssi5g");
                rssiE.addText(JsonUtils.toJson(ap.getRssi5g()));

                // The trunk setting is written only when present, as its JSON form.
                if (ap.getTrunkSetting() != null) {
                    Element trunk = e.addElement("trunk");
                    trunk.addText(JsonUtils.toJson(ap.getTrunkSetting()));
                }
            }
        }
    }

    /**
     * Writes every non-default user as its own "user" element of JSON. It then always writes the
     * controller setting under "cs" and the mail server under "mail", with no null check on
     * either.
     */
    private void generateAdminConfig(Element root) {
        Element users = root.addElement("users");
        List<User> userList = userService.getAll();
        if (!CollectionUtils.isEmpty(userList)) {
            for (User user : userList) {
                // Default users are left out of the backup entirely.
                if (user.isDefault()) {
                    continue;
                }
                Element u = users.addElement("user");
                u.addText(JsonUtils.toJson(user));
            }
        }

        Element controller = root.addElement("cs");
        CSSetting cs = csService.getCSSetting();
        controller.addText(JsonUtils.toJson(cs));

        Element mail = root.addElement("mail");
        MailServer ms = mailService.getMailServer();
        mail.addText(JsonUtils.toJson(ms));
    }

    /**
     * One "schedule" element per schedule, with its type in the "type" attribute and the full
     * schedule as JSON text. When there are no schedules, "schedules" is left empty.
     */
    private void generateScheduleConfig(Element root) {
        Element schedules = root.addElement("schedules");
        List<Schedule> scheduleList = scheduleService.getAllSchedules();

        if (!CollectionUtils.isEmpty(scheduleList)) {
            for (Schedule schedule : scheduleList) {
                Element s = schedules.addElement("schedule");
                s.addAttribute("type", schedule.getScheduleType());
                s.addText(JsonUtils.toJson(schedule));
            }
        }
    }

    /**
     * Blocked clients are stored as attributes only: mac, site, and lastSeen as its string form,
     * so a lastSeen of 1500 becomes "1500".
     */
    private void generateBlockClients(Element root) {
        Element blockElement = root.addElement("blockClients");
        List<Client> blockClients = clientService.getBlockClients();
        if (!CollectionUtils.isEmpty(blockClients)) {
            for (Client c : blockClients) {
                Element e = blockElement.addElement("client");
                e.addAttribute("mac", c.getMac());
                e.addAttribute("site", c.getSite());
                e.addAttribute("lastSeen", String.valueOf(c.getLastSeen()));
            }
        }
    }

    /**
     * Unlike every other top-level section, "localUser" is added only when at least one local user
     * exists. It then holds all of them as a single JSON array.
     */
    private void generateLocalUsers(Element root) {
        List<LocalUser> localUsers = localUserService.getAll();

        if (localUsers != null && !CollectionUtils.isEmpty(localUsers)) {
            Element blockElement = root.addElement("localUser");
            blockElement.addText(JsonUtils.toJson(localUsers));
        }
    }

    /**
     * Adds one child per subnet group, each holding that group's JSON. The parent element is
     * present even when there are no groups.
     */
    private void generateAccessSubnets(Element root) {
        Element accessSubnets = root.addElement("accessSubnetGroups");
        List<AccessSubnetGroup> subnets = accessControlService.getSubnetGroups();
        if (!CollectionUtils.isEmpty(subnets)) {
            for (AccessSubnetGroup as : subnets) {
                Element e = accessSubnets.addElement("accessSubnetGroup");
                e.addText(JsonUtils.toJson(as));
            }
        }
    }

    /**
     * The "hotspot" element is always present. Its "operators" child, holding all operators as one
     * JSON array, appears only when at least one operator exists.
     */
    private void generateHotspotData(Element root) {
        Element hotspotData = root.addElement("hotspot");
        List<Operator> operatorList = operatorService.getAll();
        if (!CollectionUtils.isEmpty(operatorList)) {
            Element e = hotspotData.addElement("operators");
            e.addText(JsonUtils.toJson(operatorList));
        }
    }
}
