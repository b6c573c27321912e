/*
 * Restores SSID definitions from a JSON array. Each SSID gets a site ("Default" if none is given),
 * which also becomes the thread's site, and its id is cleared. Its scheduler profile, MAC filter
 * list, WLAN group and access subnet group are resolved by name to ids in this database. saveSsid
 * then, under the site lock, checks that the site exists, that there is room on the requested
 * radio band, that the name is not already used in the WLAN group, and that the WEP limit is
 * respected. It then assigns a sequence idInt, aligns the portal id with a same-named SSID in the
 * site, and saves. restore does not act on the returned code, so a rejected SSID is simply not
 * saved and the loop moves on.
 */
package com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v310;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.domain.globalsetting.AccessSubnetGroup;
import com.elranex.eap.domain.globalsetting.Profile;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.globalsetting.StationMacList;
import com.elranex.eap.domain.globalsetting.WlanGroup;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.RestoreCommand;
import com.elranex.eap.monitor.globalsetting.repo.MongoSequenceRepository;
import com.elranex.eap.monitor.globalsetting.repo.ProfileRepository;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepository;
import com.elranex.eap.monitor.globalsetting.repo.StationMacListRepository;
import com.elranex.eap.monitor.globalsetting.repo.SubnetRepository;
import com.elranex.eap.monitor.globalsetting.repo.WlanGroupRepository;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;
import com.elranex.eap.util.band.BandUtil;
import com.elranex.eap.util.common.StringUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

@KeepClass
public class SsidRestoreV310 extends RestoreCommand
{
    private ProfileRepository profileRepository;

    private StationMacListRepository stationMacListRepository;

    private WlanGroupRepository wlanGroupRepository;

    private MongoSequenceRepository mongoSequenceRepository;

    private SubnetRepository subnetRepository;

    private SsidRepository ssidRepository;

    private SiteRepository siteRepository;

    private static final Logger logger = LoggerFactory.getLogger(SsidRestoreV310.class);

    @Override
    protected void init()
    {
        // Beans are looked up by name; all fields are null until init has run, so it must precede
        // restore.
        WebApplicationContext app = WebApplicationContextHolder.getWebApplicationContext();

        profileRepository = (ProfileRepository) app.getBean("profileRepository");
        stationMacListRepository = (StationMacListRepository) app.getBean("stationMacListRepository");
        wlanGroupRepository = (WlanGroupRepository) app.getBean("wlanGroupRepository");
        mongoSequenceRepository = (MongoSequenceRepository) app.getBean("mongoSequenceRepository");
        subnetRepository = (SubnetRepository) app.getBean("subnetRepository");
        ssidRepository = (SsidRepository) app.getBean("ssidRepository");
        siteRepository = (SiteRepository) app.getBean("siteRepository");
    }

    @Override
    public void restore(Object jps, Object[] other) throws IOException
    {
        logger.debug("Restore ssid v3.1.0");

        JsonParser jp = (JsonParser) jps;
        while (jp.nextToken() != JsonToken.END_ARRAY)
        {
            Ssid s = jp.readValueAs(Ssid.class);
            if (null == s.getSite())
            {
                s.setSite("Default");
            }
            // saveSsid and findExistingSsid read the site from the thread rather than from the
            // SSID, so it must be set before saveSsid is called.
            SiteHolder.setThreadSite(s.getSite());
            // Clearing the id makes the record pass saveSsid's check, which rejects any SSID whose
            // id is non-null.
            s.setId(null);

            // The file references the profile, MAC filter list, WLAN group and subnet group by
            // name; each is resolved to the id of the record with that name in the same site. If
            // the profile or filter list is missing, only a warning is logged and the id field
            // keeps its value from the file.
            if (null != s.getSchedulerName())
            {
                Profile profile = profileRepository.findByNameAndSite(s.getSchedulerName(), s.getSite());
                if (null != profile)
                {
                    s.setSchedulerId(profile.getId());
                }
                else
                {
                    logger.warn("Failed to find Profile {} for ssid {}", s.getSchedulerName(), s.getName());
                }
            }

            if (null != s.getFilterName())
            {
                StationMacList macList =
                        stationMacListRepository.findByNameAndSite(s.getFilterName(), s.getSite());
                if (null != macList)
                {
                    s.setMacFilterId(macList.getId());
                }
                else
                {
                    logger.warn("Failed to find StationMacList {} for ssid {}",
                            s.getFilterName(), s.getName());
                }
            }

            // Both a missing WLAN name and a name that matches no group fall back to the site's
            // default WLAN group.
            if (null != s.getWlanName())
            {
                WlanGroup wlanGroup = wlanGroupRepository.findBySiteAndName(s.getSite(), s.getWlanName());
                if (null != wlanGroup)
                {
                    s.setWlanId(wlanGroup.getWlanId());
                }
                else
                {
                    logger.warn("Failed to find wlanGroup {} for ssid {}, use default wlanGroup",
                            s.getWlanName(), s.getName());
                    s.setWlanId(wlanGroupRepository.findBySiteAndIsDefault(s.getSite(), true).getWlanId());
                }
            }
            else
            {
                logger.warn("No wlanName for ssid {}, use default wlanGroup", s.getName());
                s.setWlanId(wlanGroupRepository.findBySiteAndIsDefault(s.getSite(), true).getWlanId());
            }

            // Access control is kept only when the named subnet group exists in the site;
            // otherwise the rule and its name are set to "None" and access control is turned off.
            if (s.getAccessControl() != null && s.getAccessControl())
            {
                AccessSubnetGroup g = subnetRepository.findByGroupNameAndSite(
                        s.getAccessControlRuleName(), s.getSite());
                if (null != g)
                {
                    s.setAccessControlRule(g.getId());
                }
                else
                {
                    logger.warn("Failed to find AccessSubnetGroup {} for ssid {}, set accessControl false",
                            s.getAccessControlRuleName(), s.getName());
                    s.setAccessControlRule("None");
                    s.setAccessControlRuleName("None");
                    s.setAccessControl(false);
                }
            }

            saveSsid(s);
        }
    }

    /**
     * Returns SUCCESS after saving, or the code for the first check that fails. The checks run in
     * this order: null SSID, missing thread site, unknown site, non-null id, band capacity,
     * duplicate name in the WLAN group, and the WEP limit.
     */
    private ResErrorCode saveSsid(Ssid ssid)
    {
        if (ssid == null)
        {
            return ResErrorCode.INVALID_PARAMETER;
        }

        String siteName = null;
        siteName = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(siteName))
        {
            logger.error("Failed to find current site to saveSsid");
            return ResErrorCode.SITE_NOT_FOUND;
        }

        synchronized (LockRegistry.getSiteLock(siteName))
        {
            if (!siteExists(siteName))
            {
                logger.warn("Invalid sitName.");
                // For a site that does not exist, the lock entry for that name is removed from the
                // registry before returning.
                LockRegistry.removeSiteLock(siteName);
                return ResErrorCode.SITE_NOT_FOUND;
            }
            if (ssid.getId() != null)
            {
                logger.error("Invalid ssid {}, id must be null", ssid.getName());
                return ResErrorCode.INVALID_ID;
            }
            ResErrorCode code = checkBandConflict(ssid.getWlanId(), ssid.getBandInfo());
            if (code.equals(ResErrorCode.SUCCESS))
            {

                if (ssidRepository.findByNameAndSiteAndWlanId(ssid.getName(), siteName, ssid.getWlanId()) != null)
                {
                    logger.warn("SSID with name %s is already existed, can not create.", ssid.getName());
                    return ResErrorCode.SSID_ALREADY_EXISTS;
                }
                else
                {
                    ssid.setIdInt(mongoSequenceRepository.getSequenceStartNumber("Ssid"));

                    // Only one WEP security is accepted
                    if (ssid.getSecurityMode().intValue() == 1
                            && ssidRepository.findBySecurityModeAndWlanId(1,
                            ssid.getWlanId()) != null)
                    {
                        logger.warn("Invalid ssid {}, Only one WEP security mode accepted.", ssid.getName());
                        return ResErrorCode.WEP_SSID_LIMIT;
                    }
                    else
                    {
                        // 保证portal id配置的一致性
                        Ssid ssid1 = this.findExistingSsid(ssid);
                        // If another SSID with the same name exists anywhere in the site, in any
                        // WLAN group, and has a different portal id, the new SSID takes that
                        // portal id, so same-named SSIDs share one portal.
                        if (ssid1 != null && !StringUtil.isEqual(ssid.getPortalId(), ssid1.getPortalId()))
                        {
                            logger.warn("ssid {} had different portal {} {}", ssid.getPortalId(), ssid1.getPortalId());
                            ssid.setPortalId(ssid1.getPortalId());
                        }

                        // The site saved is the thread's site, which restore set from the SSID
                        // itself.
                        ssid.setSite(siteName);
                        ssidRepository.save(ssid);
                    }
                }
            }
            else
            {
                return code;
            }
        }
        return ResErrorCode.SUCCESS;
    }

    /**
     * With several same-named SSIDs in the site, the repository's first match is returned.
     */
    private Ssid findExistingSsid(Ssid ssid)
    {
        return ssidRepository.findFirstByNameAndSite(ssid.getName(), SiteHolder.getThreadSite());
    }

    boolean siteExists(String siteName)
    {
        return siteRepository.findBySiteName(siteName) != null;
    }

    /**
     * Counts the SSIDs per radio in the WLAN group using BandUtil, with 8 per radio as full. band
     * is a bitmask: bit 1 is radio 0 and bit 2 is radio 1. When neither radio is full, any band
     * succeeds. When either radio is full, a dual-band request fails. Example: with 8 SSIDs on
     * radio 0 and 3 on radio 1, band 2 succeeds, band 1 gives SSID_LIMIT_RADIO_0, and band 3 gives
     * SSID_LIMIT_DUAL_BAND.
     */
    private ResErrorCode checkBandConflict(String wlanId, Integer band)
    {
        List<Ssid> ssidList = ssidRepository.findByWlanId(wlanId);
        int bandSize = 8;
        Map<Integer, Integer> map = BandUtil.countSsidsByRadio(ssidList);
        boolean radio0Full = map.get(0) >= bandSize;
        boolean radio1Full = map.get(1) >= bandSize;

        if (!radio0Full && !radio1Full)
        {
            return ResErrorCode.SUCCESS;
        }

        if ((band & 1) > 0
                && (band & 2) > 0)
        {
            return ResErrorCode.SSID_LIMIT_DUAL_BAND;
        }

        if ((band & 1) > 0)
        {
            if (radio0Full)
            {
                return ResErrorCode.SSID_LIMIT_RADIO_0;
            }
        }
        else if ((band & 2) > 0)
        {
            if (radio1Full)
            {
                return ResErrorCode.SSID_LIMIT_RADIO_1;
            }
        }
        else
        {
            logger.warn("Invalid band {}", band);
            return ResErrorCode.INVALID_PARAMETER;
        }
        return ResErrorCode.SUCCESS;
    }
}
