/*
 * Restores access point records from a JSON array by merging each one into the stored AP with the
 * same MAC, or into a newly created adopted AP. The work for each record runs under a per-MAC
 * lock: find or create the AP, record its MAC in the caller's list, set the site and WLAN group
 * with restoreSite, overlay the file's fields with copyFields, save it, and bind the MAC to its
 * site. The order matters: restoreSsidOverrides, called from copyFields, looks up SSIDs by the
 * wlan id that restoreSite has just set. restoreIpSetting compares the stored IP setting with the
 * file's before it is overwritten, and raises an IP-change notification when they differ.
 */
package com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v310;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.elranex.eap.cache.ApCacheUpdater;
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
import com.elranex.eap.util.spring.WebApplicationContextHolder;
import com.elranex.eap.util.restore.IpChangeNotifier;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

@KeepClass
public class ApRestoreV310  extends RestoreCommand
{
    private WlanGroupRepository wlanGroupRepository;

    private SsidRepository ssidRepository;

    private ApRepository apRepository;

    private ApService apService;

    private  static final Logger logger = LoggerFactory.getLogger(ApRestoreV310.class);

    /**
     * Looks up the four collaborators by bean name; the fields stay null until this runs, so it
     * must precede restore.
     */
    @Override
    protected void init()
    {
        WebApplicationContext app = WebApplicationContextHolder.getWebApplicationContext();
        wlanGroupRepository = (WlanGroupRepository) app.getBean("wlanGroupRepository");
        ssidRepository = (SsidRepository) app.getBean("ssidRepository");
        apRepository = (ApRepository) app.getBean("apRepository");
        apService = (ApService) app.getBean("apService");
    }

    @Override
    public void restore(Object jps, Object[] other) throws IOException
    {
        logger.debug("Restore ap v3.1.0");
        JsonParser jp = (JsonParser) jps;
        // The caller must pass a mutable List<String> in other[0]; every restored MAC is appended
        // to it, whether the AP already existed or was created here.
        List<String> targetApList = (List<String>) other[0];
        while (jp.nextToken() != JsonToken.END_ARRAY)
        {
            Ap loadAp = jp.readValueAs(Ap.class);
            String mac = loadAp.getMac();

            // A record without a MAC cannot be matched to a stored AP, so it is skipped.
            if (null == mac)
            {
                continue;
            }

            // Holding the per-MAC lock makes the find, modify and save sequence for one AP run as
            // a single unit with respect to other code that takes the same lock.
            synchronized (LockRegistry.getApLock(mac))
            {
                Ap ap = apRepository.findByMac(mac);
                if (null == ap)
                {
                    // A new AP starts adopted, with status 0 and lastSeen 0, so any positive
                    // lastSeen in the file is taken by copyFields.
                    ap = new Ap();
                    ap.setMac(mac);
                    ap.setAdopted(true);
                    ap.setStatus(0);
                    ap.setLastSeen(0L);
                }
                // A stored AP that was not adopted is adopted here and its status is reset, the
                // same as a new one.
                if (!ap.isAdopted())
                {
                    ap.setAdopted(true);
                    ap.setStatus(0);
                }
                targetApList.add(mac);
                restoreSite(ap, loadAp);
                copyFields(ap, loadAp);
                apRepository.save(ap);
                // ap.getSite() is never null here, because restoreSite sets a site in both of its
                // branches.
                SiteHolder.bindApAndSite(mac, ap.getSite());
            }
        }
    }

    /**
     * If the file gives a site, that site is used; when the AP is moving from a different stored
     * site, its stats for the old site are deleted, and the wlan id is copied only if the file has
     * one. If the file gives no site, the AP is placed in "Default", that site becomes the
     * thread's site, and the wlan id comes from the site's default WLAN group.
     */
    private void restoreSite(Ap oldAp, Ap newAp)
    {
        String mac = oldAp.getMac();
        String site = newAp.getSite();
        if (null != site)
        {
            if (null != oldAp.getSite() && !oldAp.getSite().equals(site))
            {
                apService.deleteApStats(mac, oldAp.getSite());
            }
            // Called before setSite, so the cache updater receives the AP while it still carries
            // its stored site.
            ApCacheUpdater.updateAp(oldAp);
            oldAp.setSite(site);
            if (null != newAp.getWlanId())
            {
                oldAp.setWlanId(newAp.getWlanId());
            }
        }
        else
        {
            site = "Default";
            SiteHolder.setThreadSite(site);
            oldAp.setSite(site);
            WlanGroup wlanGroup =  wlanGroupRepository.findBySiteAndIsDefault(site, true);
            if (null != wlanGroup)
            {
                oldAp.setWlanId(wlanGroup.getWlanId());
            }
            else
            {
                // When no default group exists, the AP keeps whatever wlan id it already had,
                // which is null for a new AP.
                logger.warn("Failed to find default wlanGroup for site {}", site);
            }
        }
    }

    /**
     * Overlays the file's AP onto the stored one. Most fields are copied only when the file has a
     * non-null value, so gaps in the file keep the stored values. bindVlan, lanPortSettings,
     * rogueStatus and ssidOverrides are replaced outright, and migrate is cleared.
     */
    private void copyFields(Ap oldAp, Ap newAp)
    {
        if (null != newAp.getName())
        {
            oldAp.setName(newAp.getName());
        }
        if (null != newAp.getIp())
        {
            oldAp.setIp(newAp.getIp());
        }
        if (null != newAp.getModel())
        {
            oldAp.setModel(newAp.getModel());
        }
        if (null != newAp.getVersion())
        {
            oldAp.setVersion(newAp.getVersion());
        }
        if (null != newAp.getModelVersion())
        {
            oldAp.setModelVersion(newAp.getModelVersion());
        }
        if (null != newAp.getSpecialModel())
        {
            oldAp.setSpecialModel(newAp.getSpecialModel());
        }
        if (null != newAp.getModelModelVersion())
        {
            oldAp.setModelModelVersion(newAp.getModelModelVersion());
        }
        if (null != newAp.getHwVersion())
        {
            oldAp.setHwVersion(newAp.getHwVersion());
        }
        if (null != newAp.getAdoptInfo())
        {
            oldAp.setAdoptInfo(newAp.getAdoptInfo());
        }
        if (null != newAp.getDeviceMisc())
        {
            oldAp.setDeviceMisc(newAp.getDeviceMisc());
        }
        if (null != newAp.getIpSetting())
        {
            // Runs before setIpSetting so the comparison is made against the stored setting rather
            // than the one being restored.
            restoreIpSetting(oldAp, newAp.getIpSetting());
            oldAp.setIpSetting(newAp.getIpSetting());
        }

        // Clearing both fields first means a file without them leaves them null, instead of
        // keeping the stored values.
        oldAp.setBindVlan(null);
        oldAp.setLanPortSettings(null);
        if (null != newAp.getBindVlan())
        {
            oldAp.setBindVlan(newAp.getBindVlan());
        }
        if (null != newAp.getLanPortSettings())
        {
            oldAp.setLanPortSettings(newAp.getLanPortSettings());
        }

        // rogueStatus is a primitive boolean, so it is copied without a null check.
        oldAp.setRogueStatus(newAp.isRogueStatus());
        // Radio settings are taken from the file only when it also carries deviceMisc; otherwise
        // the stored radio settings are kept.
        if (null != newAp.getDeviceMisc())
        {
            logger.debug("new restore file checked, override radio config with file...");
            if (null != newAp.getRadio())
            {
                oldAp.setRadio(newAp.getRadio());
            }
            if (null != newAp.getRadio5g())
            {
                oldAp.setRadio5g(newAp.getRadio5g());
            }
        }

        if (null != newAp.getLoadBalance())
        {
            oldAp.setLoadBalance(newAp.getLoadBalance());
        }
        if (null != newAp.getLoadBalance5g())
        {
            oldAp.setLoadBalance5g(newAp.getLoadBalance5g());
        }
        if (null != newAp.getRssi())
        {
            oldAp.setRssi(newAp.getRssi());
        }
        if (null != newAp.getRssi5g())
        {
            oldAp.setRssi5g(newAp.getRssi5g());
        }
        if (null != newAp.getTrunkSetting())
        {
            oldAp.setTrunkSetting(newAp.getTrunkSetting());
        }

        // Overrides are replaced in every case; an empty or absent list in the file results in
        // null.
        restoreSsidOverrides(oldAp, newAp.getSsidOverrides());

        if (null != newAp.getWirelessLinked())
        {
            oldAp.setWirelessLinked(newAp.getWirelessLinked());
        }
        if (null != newAp.getControllerSetting())
        {
            oldAp.setControllerSetting(newAp.getControllerSetting());
        }
        if (null != newAp.getLocation())
        {
            oldAp.setLocation(newAp.getLocation());
        }
        if (null != newAp.getMeshConf())
        {
            oldAp.setMeshConf(newAp.getMeshConf());
        }
        if (null != newAp.getLedStatus())
        {
            oldAp.setLedStatus(newAp.getLedStatus());
        }

        // lastSeen only moves forward: if the stored value is 5000 and the file has 3000, 5000 is
        // kept; a file value of 0 is never applied.
        if (newAp.getLastSeen() > 0l && newAp.getLastSeen() > oldAp.getLastSeen())
        {
            oldAp.setLastSeen(newAp.getLastSeen());
        }
        oldAp.setMigrate(null);
    }

    /**
     * Sets the AP's overrides to null when the file has none, or when the AP's WLAN group has no
     * SSIDs. Otherwise, each override's index is set to the idInt of the SSID whose name equals
     * its globalSsid; if several SSIDs match, the last one wins, and if none matches, the index
     * from the file is kept.
     */
    private void restoreSsidOverrides(Ap oldAp, List<SsidOverride> newAps)
    {
        if (CollectionUtils.isEmpty(newAps))
        {
            newAps = null;
        }
        else
        {
            List<Ssid> ssids = ssidRepository.findByWlanId(oldAp.getWlanId());
            if (CollectionUtils.isEmpty(ssids))
            {
                // do not need overrides
                newAps = null;
            }
            else
            {
                for (SsidOverride s : newAps)
                {
                    String globalSsid = s.getGlobalSsid();
                    for (Ssid ssid : ssids)
                    {
                        if (ssid.getName().equals(globalSsid))
                        {
                            s.setIndex(ssid.getIdInt());
                        }
                    }
                }
            }
        }
        oldAp.setSsidOverrides(newAps);
    }

    private void restoreIpSetting(Ap oldAp, IpSetting newIp)
    {
        IpSetting oldIp = oldAp.getIpSetting();
        // An AP with no stored IP setting, such as one just created, produces no change
        // notification.
        if (null == oldIp)
        {
            return;
        }
        if (ipSettingChanged(oldIp, newIp))
        {
            IpChangeNotifier.notifyIpChange(oldAp.getMac());
        }
    }

    /**
     * Modes are compared first, and any difference counts as a change. With the same mode,
     * "static" compares IP, mask and gateway, while "dhcp" compares fallback IP, fallback mask and
     * the fallback flag. For example, dhcp on both sides with fallback true against false returns
     * true. Any other mode that matches on both sides returns false.
     */
    private Boolean ipSettingChanged(IpSetting oldIp, IpSetting newIp)
    {
        if (!oldIp.getMode().equals(newIp.getMode()))
        {
            return true;
        }
        if (oldIp.getMode().equals("static"))
        {
            if (!oldIp.getConfigIp().equals(newIp.getConfigIp()) ||
                    !oldIp.getConfigMask().equals(newIp.getConfigMask()) ||
                    !oldIp.getConfigGate().equals(newIp.getConfigGate()))
            {
                return true;
            }
        }
        else if (oldIp.getMode().equals("dhcp"))
        {
            if (!oldIp.getFallbackIp().equals(newIp.getFallbackIp()) ||
                    !oldIp.getFallbackMask().equals(newIp.getFallbackMask()) ||
                    oldIp.isFallback() != newIp.isFallback())
            {
                return true;
            }
        }

        return false;
    }
}
