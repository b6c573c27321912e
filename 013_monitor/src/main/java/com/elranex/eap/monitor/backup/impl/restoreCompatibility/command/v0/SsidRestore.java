/*
 * Restores SSIDs from backup elements whose text is a JSON list of Ssid objects. restore turns
 * each SSID's name-based references (scheduler profile, MAC filter list, WLAN group, access subnet
 * group) into the ids those records have in the current repositories. saveSsid then validates the
 * SSID and stores it with an idInt from the Ssid sequence. The site passes between the two through
 * SiteHolder's thread site, which restore sets for each SSID and saveSsid reads. init must run
 * first to load the repositories.
 */
package com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v0;

import com.elranex.eap.domain.globalsetting.AccessSubnetGroup;
import com.elranex.eap.domain.globalsetting.Profile;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.globalsetting.StationMacList;
import com.elranex.eap.domain.globalsetting.WlanGroup;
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
import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.util.spring.WebApplicationContextHolder;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

@KeepClass
public class SsidRestore extends RestoreCommand{

    /**
     * Set by init from the web application context and null until then.
     */
    private ProfileRepository profileRepository;
    private StationMacListRepository stationMacListRepository;
    private WlanGroupRepository wlanGroupRepository;
    private MongoSequenceRepository mongoSequenceRepository;
    private SubnetRepository subnetRepository;
    private SsidRepository ssidRepository;
    private SiteRepository siteRepository;
    private static final Logger logger = LoggerFactory.getLogger(SsidRestore.class);
    @Override
    protected void init() {
        WebApplicationContext wac= WebApplicationContextHolder.getWebApplicationContext();
        profileRepository = (ProfileRepository)wac.getBean("profileRepository");
        stationMacListRepository = (StationMacListRepository)wac.getBean("stationMacListRepository");
        wlanGroupRepository = (WlanGroupRepository)wac.getBean("wlanGroupRepository");
        mongoSequenceRepository = (MongoSequenceRepository) wac.getBean("mongoSequenceRepository");
        subnetRepository = (SubnetRepository) wac.getBean("subnetRepository");
        ssidRepository = (SsidRepository) wac.getBean("ssidRepository");
        siteRepository = (SiteRepository) wac.getBean("siteRepository");
    }

    /**
     * args is not read; objectList is a list of dom4j elements. An element whose JSON parses to
     * null or to an empty list is skipped.
     */
    @Override
    public void restore(Object objectList, Object[] args) throws IOException {
        logger.debug("Restore ssid");
        Element ssid;
        List ssids = (List) objectList;
        if(ssids == null){
            return;
        }

        for(Iterator j=ssids.iterator();j.hasNext();){
            ssid = (Element)j.next();
            List<Ssid> saveList = JsonUtils.toList(ssid.getText(), Ssid.class);
            if(saveList == null || saveList.size() <= 0){
                continue;
            }
            for(int i = 0; i< saveList.size(); ++i){
                Ssid s = saveList.get(i);
                // SSIDs without a site go to Default. The thread site is set per SSID so saveSsid
                // and findExistingSsid work on that same site.
                if (s.getSite() == null) {
                    s.setSite("Default");
                }
                SiteHolder.setThreadSite(s.getSite());
                // The id is cleared because saveSsid rejects any SSID whose id is not null, so
                // every restored SSID is inserted as a new record.
                s.setId(null);
                // A scheduler or filter name that matches nothing leaves the ids carried in the
                // backup JSON unchanged.
                if(s.getSchedulerName() != null){
                    Profile oldProfile = this.profileRepository.findByNameAndSite(s.getSchedulerName(),s.getSite());
                    if(oldProfile != null){
                        s.setSchedulerId(oldProfile.getId());
                    }
                }
                if(s.getFilterName() != null){
                    StationMacList oldList = this.stationMacListRepository.findByNameAndSite(s.getFilterName(), s.getSite());
                    if(oldList != null){
                        s.setMacFilterId(oldList.getId());
                    }
                }
                // An unknown or missing WLAN group name falls back to the site's default group:
                // radio id 0 takes the radio-0 default, any other value the radio-1 default.
                if(s.getWlanName() != null){
                    WlanGroup ng = wlanGroupRepository.findBySiteAndRadioIdAndName(s.getSite(), s.getRadioId(), s.getWlanName());
                    if(ng != null){
                        s.setWlanId(ng.getWlanId());
                    }
                    else{
                        logger.warn("Failed to find wlanGroup {} for ssid {}, use default wlanGroup", s.getWlanName(), s.getName());
                        if(s.getRadioId() == 0){
                            s.setWlanId(wlanGroupRepository.findBySiteAndRadioIdAndIsDefault(s.getSite(), 0, true).getWlanId());
                        }
                        else{
                            s.setWlanId(wlanGroupRepository.findBySiteAndRadioIdAndIsDefault(s.getSite(), 1, true).getWlanId());
                        }
                    }
                }
                else{
                    logger.warn("No WlanName for ssid {}, use default wlanGroup", s.getName());
                    if(s.getRadioId() == 0){
                        s.setWlanId(wlanGroupRepository.findBySiteAndRadioIdAndIsDefault(s.getSite(), 0, true).getWlanId());
                    }
                    else{
                        s.setWlanId(wlanGroupRepository.findBySiteAndRadioIdAndIsDefault(s.getSite(), 1, true).getWlanId());
                    }
                }

                // With no matching access subnet group, access control is turned off and both the
                // rule id and the rule name become "None".
                AccessSubnetGroup ng = subnetRepository.findByGroupNameAndSite(s.getAccessControlRuleName(), s.getSite());
                if(ng != null){
                    s.setAccessControlRule(ng.getId());
                }
                else{
                    s.setAccessControlRule("None");
                    s.setAccessControlRuleName("None");
                    s.setAccessControl(false);
                }
                // The returned ResErrorCode is not checked; a rejected SSID is simply not stored.
                saveSsid(s);
            }
        }
    }

    /**
     * Returns INVALID_PARAMETER for null or for a band other than 2.4GHz or 5GHz (case ignored).
     * Otherwise it sets radioId 0 or 1 from the band, replacing the radio id restore used for the
     * WLAN group lookup. Under the site lock the checks run in this order: the site exists, the id
     * is null, the group's SSID count is below CommonResponses.maxSsidCount, the name is unused in
     * that band, site and group, and at most one WEP SSID exists per group. The first failure
     * returns its code without saving.
     */
    private ResErrorCode saveSsid(Ssid ssid)
    {
        if (ssid == null) {
            return ResErrorCode.INVALID_PARAMETER;
        }
        Integer radioId = Integer.valueOf(0);
        if ("2.4GHz".equalsIgnoreCase(ssid.getBand())) {
            radioId = Integer.valueOf(0);
        }
        else if ("5GHz".equalsIgnoreCase(ssid.getBand())) {
            radioId = Integer.valueOf(1);
        }
        else {
            return ResErrorCode.INVALID_PARAMETER;
        }
        ssid.setRadioId(radioId);

        final Ssid newssid = null;

        String sitName = SiteHolder.getThreadSite();
        if (StringUtil.isNull(sitName)) {
            logger.error("Failed to find current site to saveSsid");
            return ResErrorCode.SITE_NOT_FOUND;
        }

        synchronized (LockRegistry.getSiteLock(sitName)) {
            if (!siteExists(sitName)){
                logger.warn("Invalid sitName.");
                // When the site is missing, its lock entry is removed from the registry before
                // returning.
                LockRegistry.removeSiteLock(sitName);
                return ResErrorCode.SITE_NOT_FOUND;
            }
            else {
                if (ssid.getId() != null) {
                    logger.error("Invalid ssid {}, id must be null", ssid.getName());
                    return ResErrorCode.INVALID_ID;
                }

                if (ssidRepository.countBySiteAndRadioIdAndWlanId(sitName, radioId, ssid.getWlanId()) >= CommonResponses.maxSsidCount.intValue()) {
                    return ResErrorCode.SSID_LIMIT_EXCEEDED;
                }
                Ssid ss = ssidRepository.findByBandAndNameAndSiteAndWlanId(radioId.intValue() == 0 ? "2.4GHz" : "5GHz", ssid.getName(), sitName, ssid.getWlanId());

                if (ss != null) {
                    logger.warn("SSID with name {} is already existed, can not create.", ssid.getName());
                    return ResErrorCode.SSID_NAME_EXISTS;
                }
                // idInt is taken from the sequence named after the Ssid class before the WEP and
                // portal checks run.
                long idInt = mongoSequenceRepository.getSequenceStartNumber(Ssid.class.getSimpleName());
                ssid.setIdInt(idInt);

                if (ssid.getSecurityMode().intValue() == 1) // WEP
                {
                    Ssid wepssid = ssidRepository.findByRadioIdAndSecurityModeAndSiteAndWlanId(radioId, Integer.valueOf(1), sitName, ssid.getWlanId());
                    if ((wepssid != null) && (!wepssid.getId().equals(ssid.getId()))) {
                        logger.warn("Invalid ssid {}, Only one WEP security mode accepted.", ssid.getName());
                        return ResErrorCode.WEP_SSID_EXISTS;
                    }
                }
                // Any SSID with the same name in the site, in any band or group, supplies the
                // portal id, so same-named SSIDs end up on one portal.
                Ssid exSsid = findExistingSsid(ssid);
                if ((exSsid != null) && (!StringUtil.isEqual(ssid.getPortalId(), exSsid.getPortalId()))) {
                    logger.warn("ssid {} had different portal {} {}", ssid.getPortalId(), exSsid.getPortalId());
                    ssid.setPortalId(exSsid.getPortalId());
                }
                ssid.setSite(sitName);
                this.ssidRepository.save(ssid);
            }
        }

        return ResErrorCode.SUCCESS;
    }

    /**
     * Reads the site from the thread site, so it relies on restore having set it for this SSID.
     */
    private Ssid findExistingSsid(Ssid ssid)
    {
        return this.ssidRepository.findFirstByNameAndSite(ssid.getName(), SiteHolder.getThreadSite());
    }

    /**
     * True when the site repository returns a record for the name.
     */
    boolean siteExists(String siteName) {
        return this.siteRepository.findBySiteName(siteName) != null;
    }
}
