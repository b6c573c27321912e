/*
 * Restores access points from a backup JSON array into the AP repository, one element at a time.
 * For each Ap read from the file, restore looks up the stored record by MAC under a per-MAC lock,
 * or creates one. It then applies restoreSiteSettings and restoreApFields, saves the record and
 * binds the MAC to its site. restoreSiteSettings sets the WLAN group IDs that restoreSsidOverrides
 * later uses to find SSIDs, so it must run before restoreApFields. init must run before restore so
 * the repositories and service are set.
 */
package com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.elranex.eap.apcache.ApCacheUpdater;
import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.IpSetting;
import com.elranex.eap.domain.eap.bean.SsidOverride;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.globalsetting.WlanGroup;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.RestoreCommand;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepository;
import com.elranex.eap.monitor.globalsetting.repo.WlanGroupRepository;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.monitor.monitor.service.impl.ApService;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;
import com.elranex.eap.util.restore.IpChangeNotifier;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

/**
 * 3.0.2的AP备份文件
 */
@KeepClass
public class ApRestoreV302 extends RestoreCommand {
    /**
     * Beans fetched from the Spring context in init; they stay null until init has run.
     */
    private WlanGroupRepository wlanGroupRepository;
    private SsidRepository ssidRepository;
    private ApRepository apRepository;
    private ApService apService;
    private static final Logger logger = LoggerFactory.getLogger(ApRestoreV302.class);

    @Override
    protected void init() {
        WebApplicationContext applicationContext = WebApplicationContextHolder.getWebApplicationContext();
        wlanGroupRepository = applicationContext.getBean(WlanGroupRepository.class);
        ssidRepository = applicationContext.getBean(SsidRepository.class);
        apRepository = applicationContext.getBean(ApRepository.class);
        // apService is fetched by the bean name "apService" and cast, so that name must resolve to
        // an ApService.
        apService = (ApService) applicationContext.getBean("apService");
    }

    /**
     * Expects the parser inside a JSON array, so that each nextToken moves to the start of the
     * next element. Expects params[0] to be a modifiable List of String that receives the MACs.
     */
    @Override
    public void restore(Object parser, Object[] params) throws IOException {
        logger.debug("Restore ap v3.0.2");
        JsonParser jp = (JsonParser) parser;
        // Every restored MAC is appended, so a MAC listed twice in the file appears twice in this
        // list.
        List<String> macs = (List<String>) params[0];
        while (jp.nextToken() != JsonToken.END_ARRAY) {
            Ap apFromFile = jp.readValueAs(Ap.class);
            String mac = apFromFile.getMac();
            // Elements without a MAC are skipped entirely: they are neither recorded in macs nor
            // saved.
            if (null == mac) {
                continue;
            }

            // The lock comes from LockRegistry per MAC, so code taking the same lock cannot change
            // the record between findByMac and save.
            synchronized (LockRegistry.getApLock(mac)) {
                Ap enroll = apRepository.findByMac(mac);
                // A MAC not yet stored becomes a new AP that is adopted and has status 0.
                if (null == enroll) {
                    enroll = new Ap();
                    enroll.setMac(mac);
                    enroll.setAdopted(true);
                    enroll.setStatus(0);
                }
                // An existing unadopted AP is marked adopted and its status reset to 0. An already
                // adopted AP keeps its current status.
                if (!enroll.isAdopted()) {
                    enroll.setAdopted(true);
                    enroll.setStatus(0);
                }

                macs.add(mac);
                // Site settings go first because restoreSsidOverrides, called from
                // restoreApFields, reads the WLAN group IDs set here.
                restoreSiteSettings(enroll, apFromFile);
                restoreApFields(enroll, apFromFile);
                // Mesh configuration is cleared on every restored AP, whatever the file holds.
                enroll.setMeshConf(null);
                apRepository.save(enroll);
                // restoreSiteSettings always sets a site, either the file's or "Default", so the
                // site bound here is never left unset by it.
                SiteHolder.bindApAndSite(mac, enroll.getSite());
            }
        }
    }

    /**
     * Uses the site from the file when present and copies that file's WLAN names and group IDs.
     * Otherwise it moves the AP to "Default" and takes that site's default WLAN groups.
     */
    private void restoreSiteSettings(Ap enrolledAp, Ap apFromFile) {
        String mac = enrolledAp.getMac();
        String site = apFromFile.getSite();
        if (null != site) {
            // Stats are deleted only when the AP moves from a different stored site. A new AP
            // (null site) or an unchanged site skips this.
            if ((null != enrolledAp.getSite()) && !enrolledAp.getSite().equals(site)) {
                apService.deleteApStats(mac, enrolledAp.getSite());
            }
            // The cache update runs while the AP still holds its previous site, because setSite
            // comes after it.
            ApCacheUpdater.update(enrolledAp);
            enrolledAp.setSite(site);
            // The WLAN name and group ID are taken only as a pair. If either is missing for a
            // band, the stored values for that band stay. The name is unescaped before storing.
            if ((null != apFromFile.getWlan2g()) && (null != apFromFile.getWlanGroupId2G())) {
                enrolledAp.setWlan2g(StringUtil.unescape(apFromFile.getWlan2g()));
                enrolledAp.setWlanGroupId2G(apFromFile.getWlanGroupId2G());
            }
            if ((null != apFromFile.getWlan5g()) && (null != apFromFile.getWlanGroupId5G())) {
                enrolledAp.setWlan5g(StringUtil.unescape(apFromFile.getWlan5g()));
                enrolledAp.setWlanGroupId5G(apFromFile.getWlanGroupId5G());
            }
        }
        else {
            // The thread's site context is also set to "Default" and stays set for later work on
            // this thread.
            String defaultSite = "Default";
            SiteHolder.setThreadSite(defaultSite);
            enrolledAp.setSite(defaultSite);
            // Radio ID 0 is the 2.4G group and 1 the 5G group, the same mapping
            // restoreSsidOverrides uses. If no default group exists, the stored fields are left
            // unchanged.
            WlanGroup defaultWlan2G = wlanGroupRepository.findBySiteAndRadioIdAndIsDefault(defaultSite, 0, true);
            if (null != defaultWlan2G) {
                enrolledAp.setWlanGroupId2G(defaultWlan2G.getWlanId());
                enrolledAp.setWlan2g(defaultWlan2G.getName());
            }
            WlanGroup defaultWlan5G = wlanGroupRepository.findBySiteAndRadioIdAndIsDefault(defaultSite, 1, true);
            if (null != defaultWlan5G) {
                enrolledAp.setWlanGroupId5G(defaultWlan5G.getWlanId());
                enrolledAp.setWlan5g(defaultWlan5G.getName());
            }
        }
    }

    /**
     * Most fields are copied only when non-null in the file, so a missing value keeps the stored
     * one. Bind VLAN, LAN port settings, rogue status and both SSID override lists are replaced
     * even when the file lacks them.
     */
    private void restoreApFields(Ap enrolledAp, Ap apFromFile) {
        if (null != apFromFile.getName()) {
            enrolledAp.setName(apFromFile.getName());
        }
        if (null != apFromFile.getIp()) {
            enrolledAp.setIp(apFromFile.getIp());
        }
        if (null != apFromFile.getModel()) {
            enrolledAp.setModel(apFromFile.getModel());
        }
        if (null != apFromFile.getVersion()) {
            enrolledAp.setVersion(apFromFile.getVersion());
        }
        if (null != apFromFile.getModelVersion()) {
            enrolledAp.setModelVersion(apFromFile.getModelVersion());
        }
        if (null != apFromFile.getModelModelVersion()) {
            enrolledAp.setModelModelVersion(apFromFile.getModelModelVersion());
        }
        if (null != apFromFile.getHwVersion()) {
            enrolledAp.setHwVersion(apFromFile.getHwVersion());
        }
        if (null != apFromFile.getAdoptInfo()) {
            enrolledAp.setAdoptInfo(apFromFile.getAdoptInfo());
        }
        if (null != apFromFile.getDeviceMisc()) {
            enrolledAp.setDeviceMisc(apFromFile.getDeviceMisc());
        }

        if (null != apFromFile.getIpSetting()) {
            // The notification must come before setIpSetting, since it compares the stored setting
            // that the next line overwrites.
            notifyIpSettingChange(enrolledAp, apFromFile.getIpSetting());
            enrolledAp.setIpSetting(apFromFile.getIpSetting());
        }
        // Cleared first so that an entry without these values ends with null instead of the
        // previously stored ones.
        enrolledAp.setBindVlan(null);
        enrolledAp.setLanPortSettings(null);
        if (null != apFromFile.getBindVlan()) {
            enrolledAp.setBindVlan(apFromFile.getBindVlan());
        }
        if (null != apFromFile.getLanPortSettings()) {
            enrolledAp.setLanPortSettings(apFromFile.getLanPortSettings());
        }
        enrolledAp.setRogueStatus(apFromFile.isRogueStatus());

        // Radio settings are taken only from entries that carry deviceMisc. For older entries the
        // stored radio settings stay.
        if (null != apFromFile.getDeviceMisc()) {
            logger.debug("new restore file checked, override radio config with file...");
            if (null != apFromFile.getRadio()) {
                enrolledAp.setRadio(apFromFile.getRadio());
            }
            if (null != apFromFile.getRadio5g()) {
                enrolledAp.setRadio5g(apFromFile.getRadio5g());
            }
        }
        if (null != apFromFile.getLoadBalance()) {
            enrolledAp.setLoadBalance(apFromFile.getLoadBalance());
        }
        if (null != apFromFile.getLoadBalance5g()) {
            enrolledAp.setLoadBalance5g(apFromFile.getLoadBalance5g());
        }
        if (null != apFromFile.getRssi()) {
            enrolledAp.setRssi(apFromFile.getRssi());
        }
        if (null != apFromFile.getRssi5g()) {
            enrolledAp.setRssi5g(apFromFile.getRssi5g());
        }
        if (null != apFromFile.getTrunkSetting()) {
            enrolledAp.setTrunkSetting(apFromFile.getTrunkSetting());
        }
        // Each call replaces that band's override list. The list becomes null when the file's list
        // is empty or the AP's WLAN group has no SSIDs.
        restoreSsidOverrides(enrolledAp, 0, apFromFile.getSsidOverrides());
        restoreSsidOverrides(enrolledAp, 1, apFromFile.getSsidOverrides5g());

        if (null != apFromFile.getWirelessLinked()) {
            enrolledAp.setWirelessLinked(apFromFile.getWirelessLinked());
        }
        if (null != apFromFile.getControllerSetting()) {
            enrolledAp.setControllerSetting(apFromFile.getControllerSetting());
        }
        if (null != apFromFile.getLocation()) {
            enrolledAp.setLocation(apFromFile.getLocation());
        }
    }

    /**
     * Finds the SSIDs of the given radio and of the AP's WLAN group for that band. It then sets
     * each override's index to the ID of the SSID whose name equals the override's global SSID.
     * Example: globalSsid "Guest" against SSIDs {"Office", 1} and {"Guest", 3} gives index 3.
     * Overrides with no matching name keep the index from the file. The file's list object itself
     * is edited and stored on the AP.
     */
    private void restoreSsidOverrides(Ap enrolledAp, Integer radioId, List<SsidOverride> apFromFile) {
        List<SsidOverride> ssidOverrides = null;
        if (!CollectionUtils.isEmpty(apFromFile)) {
            List<Ssid> ssids = ssidRepository.findByRadioIdAndWlanId(radioId,
                    radioId == 0 ? enrolledAp.getWlanGroupId2G() : enrolledAp.getWlanGroupId5G());
            if (!CollectionUtils.isEmpty(ssids)) {
                ssidOverrides = apFromFile;
                for (SsidOverride so: ssidOverrides) {
                    String gssid = so.getGlobalSsid();
                    for (Ssid ssid: ssids) {
                        if (ssid.getName().equals(gssid)) {
                            so.setIndex(ssid.getIdInt());
                        }
                    }
                }
            }
        }

        if (radioId == 0) {
            enrolledAp.setSsidOverrides(ssidOverrides);
        }
        else {
            enrolledAp.setSsidOverrides5g(ssidOverrides);
        }
    }

    /**
     * An AP with no stored IP setting, such as one just created in restore, never triggers a
     * notification.
     */
    private void notifyIpSettingChange(Ap enrolledAp, IpSetting apFromFileIpSetting) {
        IpSetting orgIpSetting = enrolledAp.getIpSetting();
        if (null == orgIpSetting) {
            return;
        }
        if (isIpSettingChanged(orgIpSetting, apFromFileIpSetting)) {
            IpChangeNotifier.notifyIpChanged(enrolledAp.getMac());
        }
    }

    /**
     * A change of mode always counts as a change. With the same mode, "static" compares the
     * configured IP, mask and gateway, and "dhcp" compares the fallback IP, mask and fallback
     * flag. Any other mode counts as unchanged. Example: both dhcp with fallback true versus false
     * returns true.
     */
    private Boolean isIpSettingChanged(IpSetting orgIpSetting, IpSetting apFromFileIpSetting) {
        boolean changed = false;

        if (!orgIpSetting.getMode().equals(apFromFileIpSetting.getMode())) {
            changed = true;
        } else if (orgIpSetting.getMode().equals("static") && (
                !orgIpSetting.getConfigIp().equals(apFromFileIpSetting.getConfigIp())
                        || !orgIpSetting.getConfigMask().equals(apFromFileIpSetting.getConfigMask())
                        || !orgIpSetting.getConfigGate().equals(apFromFileIpSetting.getConfigGate()))) {
            changed = true;
        } else if (orgIpSetting.getMode().equals("dhcp") && (
                !orgIpSetting.getFallbackIp().equals(apFromFileIpSetting.getFallbackIp())
                        || !orgIpSetting.getFallbackMask().equals(apFromFileIpSetting.getFallbackMask())
                        || (orgIpSetting.isFallback() != apFromFileIpSetting.isFallback()))) {
            changed = true;
        }
        return changed;
    }
}
