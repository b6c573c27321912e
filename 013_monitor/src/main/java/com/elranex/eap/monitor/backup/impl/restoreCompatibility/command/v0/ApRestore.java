/*
 * Restores access point records from the ap elements of a backup XML document; each element is
 * keyed by its mac attribute. restore looks up or creates the Ap under a per-mac lock. It then
 * applies, in order, basic settings (site and WLAN groups), device settings (identity,
 * JSON-encoded sub-settings, radios, SSID overrides, location) and the scheduler association,
 * saves the Ap and binds its mac to its site. init must run first so the repositories and service
 * from the web application context are set. Later steps read values that earlier steps wrote, such
 * as the site and the WLAN group ids.
 */
package com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v0;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.AdoptInfo;
import com.elranex.eap.domain.eap.bean.BindVlan;
import com.elranex.eap.domain.eap.bean.IpSetting;
import com.elranex.eap.domain.eap.bean.LanPortSetting;
import com.elranex.eap.domain.eap.bean.LoadBalance;
import com.elranex.eap.domain.eap.bean.Location;
import com.elranex.eap.domain.eap.bean.Radio;
import com.elranex.eap.domain.eap.bean.RssiThreshold;
import com.elranex.eap.domain.eap.bean.SsidOverride;
import com.elranex.eap.domain.eap.bean.TrunkSetting;
import com.elranex.eap.domain.eapstats.DeviceMisc;
import com.elranex.eap.domain.globalsetting.ControllerSetting;
import com.elranex.eap.domain.globalsetting.Profile;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.globalsetting.WlanGroup;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.RestoreCommand;
import com.elranex.eap.monitor.globalsetting.repo.ProfileRepository;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepository;
import com.elranex.eap.monitor.globalsetting.repo.WlanGroupRepository;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.monitor.monitor.service.impl.ApService;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.cache.ApCacheUpdater;
import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.util.spring.WebApplicationContextHolder;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.region.RegionParamCache;
import com.elranex.eap.util.restore.IpChangeNotifier;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.context.WebApplicationContext;

@KeepClass
public class ApRestore extends RestoreCommand{
    /**
     * Set by init from the web application context and null until then; restore and its helpers
     * use them without null checks.
     */
    private WlanGroupRepository wlanGroupRepository;
    private SsidRepository ssidRepository;
    private ApRepository apRepository;
    private ApService apService;
    private ProfileRepository profileRepository;
    private static final Logger logger = LoggerFactory.getLogger(ApRestore.class);

    /**
     * Fetches each collaborator by bean name and casts it to its type; this must happen before
     * restore is called.
     */
    @Override
    protected void init() {
        WebApplicationContext wac= WebApplicationContextHolder.getWebApplicationContext();
        wlanGroupRepository = (WlanGroupRepository) wac.getBean("wlanGroupRepository");
        ssidRepository = (SsidRepository) wac.getBean("ssidRepository");
        apRepository = (ApRepository) wac.getBean("apRepository");
        apService = (ApService) wac.getBean("apService");
        profileRepository = (ProfileRepository)wac.getBean("profileRepository");
    }

    /**
     * args[0] is a mutable list that collects the mac of each AP processed. args[1] is the backup
     * file's version string. args[2] maps a site name to a country code and decides whether radio
     * settings are overwritten. Elements without a mac attribute are skipped.
     */
    @Override
    public void restore(Object objectList, Object[] args) throws IOException {
        logger.debug("Restore ap");
        if (objectList == null) {
            return;
        }
        List aps = (List) objectList;
        List<String> refreshMacList = (List<String>) args[0];
        String restoreFileVersion = (String) args[1];
        Map<String, Integer> updateAdvancedCountryCodeMap = (Map<String, Integer>) args[2];

        Element ap;
        Attribute aptr;
        for (int i = 0; i < aps.size(); i++) {
            ap = (Element) aps.get(i);
            aptr = ap.attribute("mac");
            if (aptr != null) {
                String recoverApMac = aptr.getValue();
                // Holds the per-mac lock across lookup, change and save, so other code using the
                // same lock does not see or change this AP while it is rebuilt.
                synchronized (LockRegistry.getApLock(recoverApMac)) {
                    Ap rap = this.apRepository.findByMac(recoverApMac);
                    // An AP missing from the repository is created only when the backup is version
                    // 2.7.0 or newer; an older, null or unparsable version skips it. A new AP
                    // starts adopted with status 0.
                    if (null == rap) {
                        if (!isRestoreVersionAtLeast(restoreFileVersion, "2.7.0")) {
                            continue;
                        }
                        rap = new Ap();
                        rap.setAdopted(true);
                        rap.setStatus(0);
                        rap.setMac(recoverApMac);
                    }
                    // An existing AP that is not adopted follows the same version rule and is then
                    // marked adopted with status 0.
                    if (!rap.isAdopted()) {
                        if (!isRestoreVersionAtLeast(restoreFileVersion, "2.7.0")) {
                            continue;
                        }
                        rap.setAdopted(true);
                        rap.setStatus(0);
                    }
                    // The mac is recorded before any settings are applied, so it is listed even
                    // when a later step throws.
                    refreshMacList.add(recoverApMac);
                    // The order matters: device settings and the association read the site set by
                    // the basic step. An exception in any step is logged and skips the steps after
                    // it, but the partly updated AP is still saved below.
                    try {
                        restoreApBasicSettings(rap, ap);
                        restoreApDeviceSettings(rap, ap, updateAdvancedCountryCodeMap);
                        restoreApAssociation(rap, ap);
                    } catch (Exception e) {
                        logger.warn("exception occured while restore ap setting : ", e);
                    }
                    // Mesh configuration is cleared on every restored AP, whatever the backup
                    // holds.
                    rap.setMeshConf(null);
                    this.apRepository.save(rap);
                    // Binds the mac to the site chosen by the basic step, after the record is
                    // saved.
                    SiteHolder.bindApAndSite(recoverApMac, rap.getSite());
                }
            }
        }
    }

    /**
     * Compares both versions as numbers from CommonUtils.parseThreePartVersion. For example,
     * "2.7.0" against "2.7.0" gives equal values and returns true. A null version, or one that
     * throws while parsing, returns false, which makes restore skip new or unadopted APs.
     */
    private boolean isRestoreVersionAtLeast(String restoreFileVersion, String targetVersion) {
        if (null == restoreFileVersion) {
            return false;
        }
        try {
            long rV = CommonUtils.parseThreePartVersion(restoreFileVersion);
            long tV = CommonUtils.parseThreePartVersion(targetVersion);
            return rV >= tV;
        } catch (Exception e) {
            logger.warn("Parse Version wrong, restoreFileVersion is {}, and target version is {}", restoreFileVersion, targetVersion);
            return false;
        }
    }

    /**
     * With a site element, its text becomes the site, and any wlanGroup2g or wlanGroup5g element
     * supplies the group id (its text) and the unescaped group name (its wlanName attribute).
     * Without a site element, the AP goes to site "Default" and takes that site's default WLAN
     * groups for radio ids 0 and 1 where they exist.
     */
    private void restoreApBasicSettings(Ap rap, Element ap) {
        String recoverMac = rap.getMac();
        Element site = ap.element("site");
        if (site != null) {
            String siteName = site.getText();
            // The site is compared before it is overwritten: moving to a different site deletes
            // the AP's stats kept under the old site.
            if (null != rap.getSite() && !rap.getSite().equals(siteName)) {
                this.apService.deleteApStats(recoverMac, rap.getSite());
            }
            // The cache refresh sees the AP while it still carries its previous site, because
            // setSite runs after it.
            ApCacheUpdater.refresh(rap);
            rap.setSite(siteName);
            Element wlanGroup2g = ap.element("wlanGroup2g");
            if (wlanGroup2g != null) {
                String wlan2g = StringUtil.unescape(wlanGroup2g.attributeValue("wlanName"));
                rap.setWlan2g(wlan2g);
                rap.setWlanGroupId2G(wlanGroup2g.getText());
            }
            Element wlanGroup5g = ap.element("wlanGroup5g");
            if (wlanGroup5g != null) {
                String wlan5g = StringUtil.unescape(wlanGroup5g.attributeValue("wlanName"));
                rap.setWlan5g(wlan5g);
                rap.setWlanGroupId5G(wlanGroup5g.getText());
            }
        }
        else {
            String defaultSiteName = "Default";
            // The thread site is set so the default-group lookups below run against Default; it is
            // not reset here.
            SiteHolder.setThreadSite(defaultSiteName);
            rap.setSite(defaultSiteName);
            WlanGroup defaultWlan24 = this.wlanGroupRepository.findBySiteAndRadioIdAndIsDefault(SiteHolder.getThreadSite(), 0, Boolean.valueOf(true));
            if (defaultWlan24 != null) {
                rap.setWlanGroupId2G(defaultWlan24.getWlanId());
                rap.setWlan2g(defaultWlan24.getName());
            }
            WlanGroup defaultWlan5 = this.wlanGroupRepository.findBySiteAndRadioIdAndIsDefault(SiteHolder.getThreadSite(), 1, Boolean.valueOf(true));
            if (defaultWlan5 != null) {
                rap.setWlanGroupId5G(defaultWlan5.getWlanId());
                rap.setWlan5g(defaultWlan5.getName());
            }
        }
    }

    /**
     * Copies plain text fields first, then JSON-encoded ones. For each JSON element, a parse
     * result of null leaves the current value in place. Missing elements leave fields as they
     * were, except bind VLAN, LAN port settings, managed mark and location, which are reset on
     * every call.
     */
    private void restoreApDeviceSettings(Ap rap, Element ap, Map<String, Integer> updateAdvancedCountryCodeMap) {
        Element device = ap.element("name");
        if (device != null) {
            // The name is HTML-unescaped; the other text fields are stored exactly as read.
            rap.setName(CommonUtils.unescapeHtml(device.getText()));
        }
        device = ap.element("ip");
        if (null != device) {
            rap.setIp(device.getText());
        }
        device = ap.element("model");
        if (null != device) {
            rap.setModel(device.getText());
        }
        device = ap.element("firmwareVersion");
        if (null != device) {
            rap.setVersion(device.getText());
        }
        device = ap.element("modelVersion");
        if (null != device) {
            rap.setModelVersion(device.getText());
        }
        device = ap.element("modelModelVersion");
        if (null != device) {
            rap.setModelModelVersion(device.getText());
        }
        device = ap.element("hwVersion");
        if (null != device) {
            rap.setHwVersion(device.getText());
        }
        device = ap.element("adoptInfo");
        if (null != device) {
            AdoptInfo adoptInfo = JsonUtils.fromJson(device.getText(), AdoptInfo.class);
            if (null != adoptInfo) {
                rap.setAdoptInfo(adoptInfo);
            }
        }
        device = ap.element("deviceMisc");
        if (null != device) {
            DeviceMisc deviceMisc = JsonUtils.fromJson(device.getText(), DeviceMisc.class);
            if (null != deviceMisc) {
                rap.setDeviceMisc(deviceMisc);
            }
        }
        Element ipsetting = ap.element("ipsetting");
        if (ipsetting != null) {
            IpSetting ips = JsonUtils.fromJson(ipsetting.getText(), IpSetting.class);
            if (ips != null) {
                // The notification runs before setIpSetting so the AP's previous setting is still
                // there to compare against.
                notifyIpSettingChanged(rap, ips);
                rap.setIpSetting(ips);
            }
        }
        Element bindVlan = ap.element("bindVlan");
        // Both are cleared first so at most one is restored. bindVlan takes precedence, and
        // lanPortSettings is read only when bindVlan is absent.
        rap.setBindVlan(null);
        rap.setLanPortSettings(null);
        if (bindVlan != null) {
            BindVlan vlan = JsonUtils.fromJson(bindVlan.getText(), BindVlan.class);
            if (vlan != null) {
                rap.setBindVlan(vlan);
            }
        }
        else {
            Element lanSetting = ap.element("lanPortSettings");
            if (lanSetting != null) {
                List<LanPortSetting> lans = JsonUtils.toList(lanSetting.getText(), LanPortSetting.class);
                if (lans != null) {
                    rap.setLanPortSettings(lans);
                }
            }
        }
        Element rogueStatus = ap.element("rogueStatus");
        if (rogueStatus != null) {
            rap.setRogueStatus(Boolean.valueOf(rogueStatus.getText()));
        }
        // A backup where StringUtil.isNull holds for customizeRegion is the older format, per the
        // log lines. Radios are restored from it only when the AP's device region and the site's
        // entry in updateAdvancedCountryCodeMap are the same country per
        // RegionParamCache.isSameCountry. The region comes from deviceMisc, which may just have
        // been replaced from the backup above. Backups that carry the attribute always restore
        // radios.
        if (StringUtil.isNull(ap.attributeValue("customizeRegion"))) {
            Integer newCountry = updateAdvancedCountryCodeMap.get(rap.getSite());
            if (!RegionParamCache.isSameCountry(rap.getDeviceMisc().getCustomizeRegion(), newCountry)) {
                logger.debug("old restore file checked and country is different, do not change radio config...");
            }
            else {
                logger.debug("old restore file checked and country is same, override radio config with file...");
                restoreRadioSettings(rap, ap);
            }
        }
        else {
            logger.debug("new restore file checked, override radio config with file...");
            restoreRadioSettings(rap, ap);
        }
        Element loadbalance2g = ap.element("loadbalance2g");
        if (loadbalance2g != null) {
            LoadBalance loadbalance2g_ = JsonUtils.fromJson(loadbalance2g.getText(), LoadBalance.class);
            if (loadbalance2g_ != null) {
                rap.setLoadBalance(loadbalance2g_);
            }
        }
        Element loadbalance5g = ap.element("loadbalance5g");
        if (loadbalance5g != null) {
            LoadBalance loadbalance5g_ = JsonUtils.fromJson(loadbalance5g.getText(), LoadBalance.class);
            if (loadbalance5g_ != null) {
                rap.setLoadBalance5g(loadbalance5g_);
            }
        }
        Element rssi2g = ap.element("rssi2g");
        if (rssi2g != null) {
            RssiThreshold rssi2g_ = JsonUtils.fromJson(rssi2g.getText(), RssiThreshold.class);
            if (rssi2g_ != null) {
                rap.setRssi(rssi2g_);
            }
        }
        Element rssi5g = ap.element("rssi5g");
        if (rssi5g != null) {
            RssiThreshold rssi5g_ = JsonUtils.fromJson(rssi5g.getText(), RssiThreshold.class);
            if (rssi5g_ != null) {
                rap.setRssi5g(rssi5g_);
            }
        }
        Element trunk = ap.element("trunk");
        if (trunk != null) {
            TrunkSetting trunkSetting = JsonUtils.fromJson(trunk.getText(), TrunkSetting.class);
            if (trunkSetting != null) {
                rap.setTrunkSetting(trunkSetting);
            }
        }
        Element ssidOverrides2g = ap.element("ssidoverrides2g");
        // Runs after the basic step so the SSIDs are looked up in the restored WLAN groups; 0
        // selects the 2G group and lists, 1 the 5G ones.
        restoreSsidOverrides(rap, Integer.valueOf(0), ssidOverrides2g);
        Element ssidOverrides5g = ap.element("ssidoverrides5g");
        restoreSsidOverrides(rap, Integer.valueOf(1), ssidOverrides5g);
        Element wirelessLinked = ap.element("wirelessLinked");
        if (wirelessLinked != null) {
            // Boolean.valueOf yields true only for the text "true", ignoring case; any other text
            // gives false.
            rap.setWirelessLinked(Boolean.valueOf(wirelessLinked.getText()).booleanValue());
        }
        Element controllerSetting = ap.element("controllerSetting");
        if (controllerSetting != null) {
            ControllerSetting cs = JsonUtils.fromJson(controllerSetting.getText(), ControllerSetting.class);
            if (cs != null) {
                rap.setControllerSetting(cs);
            }
        }
        rap.setManagedMark(0);
        // A missing location element, or one whose JSON parses to null, gets new Location(false,
        // false, null, 0.0, 0.0) instead of keeping the old value.
        Element location = ap.element("location");
        if (null != location) {
            Location locationObj = JsonUtils.fromJson(location.getText(), Location.class);
            if (null != locationObj) {
                rap.setLocation(locationObj);
            }
            else {
                rap.setLocation(new Location(false, false, null, 0.0D, 0.0D));
            }
        }
        else {
            rap.setLocation(new Location(false, false, null, 0.0D, 0.0D));
        }
    }

    /**
     * Replaces each radio only when its element exists and parses to a non-null Radio. It is
     * called from restoreApDeviceSettings only when the country check allows it.
     */
    private void restoreRadioSettings(Ap rap, Element ap) {
        Element radio2g = ap.element("radio2g");
        if (radio2g != null) {
            Radio obj = JsonUtils.fromJson(radio2g.getText(), Radio.class);
            if (obj != null) {
                rap.setRadio(obj);
            }
        }
        Element radio5g = ap.element("radio5g");
        if (radio5g != null) {
            Radio obj = JsonUtils.fromJson(radio5g.getText(), Radio.class);
            if (obj != null) {
                rap.setRadio5g(obj);
            }
        }
    }

    /**
     * The element holds a JSON string shaped profileName#boolean. For example, "night#true" gives
     * profile "night" and action true. The profile is looked up by name in the AP's site (Default
     * if unset). Any split other than two parts, or a profile that is not found, leaves the
     * scheduler fields unchanged.
     */
    private void restoreApAssociation(Ap rap, Element ap) {
        Element apassociation = ap.element("apassociation");
        if (apassociation != null) {
            String baValue = JsonUtils.fromJson(apassociation.getText(), String.class);
            String[] array = baValue.split("#");
            if (array != null && array.length == 2) {
                String siteName = rap.getSite();
                if (siteName == null) {
                    siteName = "Default";
                }
                String profileName = array[0];
                // Boolean.parseBoolean treats anything but "true" (case ignored) as false.
                Boolean action = Boolean.valueOf(Boolean.parseBoolean(array[1]));
                Profile oldProfile = this.profileRepository.findByNameAndSite(profileName, siteName);
                if (oldProfile == null) {
                    return;
                }
                rap.setSchedulerAction(action);
                rap.setSchedulerId(oldProfile.getId());
            }
        }
    }

    /**
     * Does nothing when the element is missing or its text is empty. Otherwise each parsed
     * override gets as its index the idInt of the SSID in the AP's WLAN group whose name equals
     * its globalSsid. If several match, the last one wins; an override with no match keeps its
     * parsed index. An empty parse, or no SSIDs in the group, stores null.
     */
    private void restoreSsidOverrides(Ap rap, Integer radioId, Element ssidOverrideElement) {
        if (null != ssidOverrideElement && !StringUtils.isEmpty(ssidOverrideElement.getText())) {
            List<SsidOverride> ssidOverrides = JsonUtils.toList(ssidOverrideElement.getText(), SsidOverride.class);
            if (!CollectionUtils.isEmpty(ssidOverrides)) {
                // radioId 0 selects the 2G WLAN group id, any other value the 5G one.
                List<Ssid> ssids = ssidRepository.findByRadioIdAndWlanId(radioId, radioId==0?rap.getWlanGroupId2G():rap.getWlanGroupId5G());
                if (!CollectionUtils.isEmpty(ssids)) {
                    for (SsidOverride ssidOverride : ssidOverrides) {
                        String name = ssidOverride.getGlobalSsid();
                        for (Ssid ssid : ssids) {
                            if (ssid.getName().equals(name)) {
                                ssidOverride.setIndex(ssid.getIdInt());
                            }
                        }
                    }
                }
                else {
                    ssidOverrides = null;
                }
            }
            else {
                ssidOverrides = null;
            }
            if (radioId.intValue() == 0) {
                rap.setSsidOverrides(ssidOverrides);
            }
            else {
                rap.setSsidOverrides5g(ssidOverrides);
            }
        }
    }

    /**
     * Notifies only when the AP already had an IP setting and isIpSettingChanged reports a
     * difference; an AP with no earlier setting sends nothing.
     */
    private void notifyIpSettingChanged(Ap rap, IpSetting ips) {
        IpSetting orgIps = rap.getIpSetting();
        if (null == orgIps) {
            return;
        }
        if (isIpSettingChanged(orgIps, ips).booleanValue()) {
            IpChangeNotifier.notifyIpChanged(rap.getMac());
        }
    }

    /**
     * A change of mode always counts. When the modes are equal, "static" compares config IP, mask
     * and gateway, and "dhcp" compares fallback IP, fallback mask and the fallback flag; any other
     * mode returns false. For example, two dhcp settings that differ only in config IP return
     * false.
     */
    private Boolean isIpSettingChanged(IpSetting ipSetting1, IpSetting ipSetting2) {
        boolean isChanged = false;
        if (!ipSetting1.getMode().equals(ipSetting2.getMode())) {
            isChanged = true;
        }
        else if (ipSetting1.getMode().equals("static") && (
                !ipSetting1.getConfigIp().equals(ipSetting2.getConfigIp()) ||
                !ipSetting1.getConfigMask().equals(ipSetting2.getConfigMask()) ||
                !ipSetting1.getConfigGate().equals(ipSetting2.getConfigGate()))) {
            isChanged = true;
        }
        else if (ipSetting1.getMode().equals("dhcp") && (
                !ipSetting1.getFallbackIp().equals(ipSetting2.getFallbackIp())||
                !ipSetting1.getFallbackMask().equals(ipSetting2.getFallbackMask())||
                ipSetting1.isFallback() != ipSetting2.isFallback())) {
            isChanged = true;
        }
        return Boolean.valueOf(isChanged);
    }
}
