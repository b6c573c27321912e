/*
 * Keeps stored SSID configuration records in step with SSID changes. Each public method turns one
 * or more Ssid objects into SsidConfig messages through messageObjectBuilder, may rewrite them
 * with per-AP SsidOverride values, and passes them to recordService.refreshRecord. Add, edit and
 * portal changes are written through a Query built from the thread's site and the SSID's wlan id,
 * while deletes and override changes are written per AP MAC. Radio id 0 is filed under the
 * "ssid_2G" record key and any other id under "ssid_5G". The private helpers split a band change
 * into per-radio add, edit and delete records, and the four setters must inject the collaborators
 * before any call.
 */
package com.elranex.eap.monitor.globalsetting.ecsp.impl;

import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.SsidOverride;
import com.elranex.eap.domain.eapsetting.MacFilterAssocConfig;
import com.elranex.eap.domain.eapsetting.SchedulerAssocConfig;
import com.elranex.eap.domain.eapsetting.SsidC;
import com.elranex.eap.domain.eapsetting.SsidConfig;
import com.elranex.eap.domain.eapsetting.SsidRateLimit;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.monitor.kickout.SiteQueries;
import com.elranex.eap.monitor.globalsetting.ecsp.ISsidEcspApi;
import com.elranex.eap.monitor.globalsetting.service.MessageObjectBuilderI;
import com.elranex.eap.monitor.globalsetting.service.impl.SsidSettingService;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.record.service.RecordServiceI;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.band.BandUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.CollectionUtils;

@KeepClass
public class SsidEcspApiImpl implements ISsidEcspApi {
    private static final Logger logger = LoggerFactory.getLogger(SsidEcspApiImpl.class);

    /**
     * Collaborators are set only through the setters at the end and none is null-checked, so every
     * public method needs all of them injected first.
     */
    private MessageObjectBuilderI messageObjectBuilder;
    private ApServiceI apService;
    private RecordServiceI recordService;
    private SsidSettingService ssidService;

    @Override
    public void refreshAddSsidRecord(Ssid addSsid) {
        // The query comes from the site held for the current thread plus this SSID's wlan id, so
        // the caller must have set SiteHolder before calling.
        Query query = SiteQueries.siteAndWlanQuery(SiteHolder.getThreadSite(), addSsid.getWlanId());
        // The result holds one SsidConfig per radio, and each one is filed by its radio id.
        List<SsidConfig> ssidConfigs = this.messageObjectBuilder.createSsidConfigList(1,1,addSsid);

        if (!CollectionUtils.isEmpty(ssidConfigs)) {
            for (SsidConfig ssidConfig : ssidConfigs) {
                recordService.refreshRecord(ssidConfig.getRadioId() == 0 ? "ssid_2G" : "ssid_5G", ssidConfig, query);
            }
        } else {
            // A null or empty list writes nothing; the failure is only logged and the caller is
            // not told.
            logger.error("Failed to createSsidConfigList for ssid {}", addSsid.getName());
        }
    }

    @Override
    public void refreshEditSsidRecord(Ssid oldSsid,
                                      Ssid newSsid) {
        Query query = SiteQueries.siteAndWlanQuery(SiteHolder.getThreadSite(), newSsid.getWlanId());

        // Equal band info means the radios are the same before and after, so each present radio
        // gets an edit entry.
        if (oldSsid.getBandInfo().equals(newSsid.getBandInfo())) {
            logger.debug("ssid band not changed");
            refreshEditRecordsByBand(oldSsid, newSsid, query);
        } else if (BandUtil.isBoth(newSsid.getBandInfo())) {
            if (BandUtil.has24g(oldSsid.getBandInfo())) {
                logger.debug("Edit 2.4g and add 5g");
                refreshEditAndAddRecords(oldSsid, newSsid, query);
            } else {
                logger.debug("Add 2.4g and edit 5g");
                refreshAddAndEditRecords(oldSsid, newSsid, query);
            }
        } else if (BandUtil.has24g(newSsid.getBandInfo())) {
            if (BandUtil.isBoth(oldSsid.getBandInfo())) {
                logger.debug("Edit 2.4g and delete 5g");
                refreshEditAndDeleteRecords(oldSsid, newSsid, query);
            } else {
                logger.debug("Add 2.4g and delete 5g");
                refreshAddAndDeleteRecords(oldSsid, newSsid, query);
            }
        } else if (BandUtil.has5g(newSsid.getBandInfo())) {
            if (BandUtil.isBoth(oldSsid.getBandInfo())) {
                logger.debug("delete 2.4g and edit 5g");
                refreshDeleteAndEditRecords(oldSsid, newSsid, query);
            } else {
                logger.debug("delete 2.4g and add 5g");
                refreshDeleteAndAddRecords(oldSsid, newSsid, query);
            }
        } else {
            // Any band value none of the BandUtil checks accept writes no record at all.
            logger.warn("Invalid ssid band {}", newSsid.getBandInfo());
            return;
        }

    }

    @Override
    public void refreshDelSsidRecord(String site, Ssid delSsid) {
        // Uses the site passed in, not SiteHolder. Records are written once per AP of that site
        // carrying this wlan id, and with no such AP nothing is even built.
        List<Ap> apList = apService.getApsBySiteAndWlanId(site, delSsid.getWlanId());
        if (CollectionUtils.isEmpty(apList)) {
            return;
        }
        // The config list is built once and shared by every AP in the loop, which is why each
        // entry is cloned below.
        List<SsidConfig> ssidConfigs = this.messageObjectBuilder.createSsidConfigList(2, 2,delSsid);

        if (CollectionUtils.isEmpty(ssidConfigs)) {
            logger.error("Invalid SsidConfig list for ssid {}", delSsid.getName());
            return;
        }
        for (Ap ap : apList) {
            for (SsidConfig ssidConfig : ssidConfigs) {
                // Exactly one SsidC is expected per config. An empty or multi-entry config is
                // logged and skipped, for every AP in turn.
                if (CollectionUtils.isEmpty(ssidConfig.getSsid()) || ssidConfig.getSsid().size() != 1) {
                    logger.error("Invalid SsidConfig {} for ssid {}", ssidConfig.getRadioId(), delSsid.getName());
                    continue;
                }
                // Cloning keeps this AP's override rewrite off the shared entry that the next AP
                // reads.
                SsidC oldSsidC = (SsidC) ssidConfig.getSsid().get(0).clone();
                // The first override with the same index decides. If it is enabled, its values are
                // copied into the clone and the flag is set, so loadOverrideForSsidConfig later
                // only clears the flag instead of applying the override again.
                if (applyMatchingOverride(ap.getSsidOverrides(), oldSsidC)) {
                    logger.debug("ssid {} is override for ap {}", delSsid.getName(), ap.getMac());
                    oldSsidC.setOverride(true);
                }

                // A fresh wrapper per AP holds only the clone and keeps the radio id, leaving the
                // shared list untouched.
                SsidConfig mySsidConfig = new SsidConfig();
                mySsidConfig.setRadioId(ssidConfig.getRadioId());
                List<SsidC> mySsids = new ArrayList<SsidC>();
                mySsids.add(oldSsidC);
                mySsidConfig.setSsid(mySsids);

                recordService.refreshRecord(ap.getMac(), ssidConfig.getRadioId() == 0 ? "ssid_2G" : "ssid_5G", mySsidConfig);
            }
        }
    }

    @Override
    public void refreshSsidRecordForPortal(Ssid ssid) {
        // The old and new names come from the same ssid, so oldSsidName always equals the current
        // name here.
        String oldSsidName = ssid.getName();
        Query query = SiteQueries.siteAndWlanQuery(SiteHolder.getThreadSite(), ssid.getWlanId());
        List<SsidConfig> ssidConfigs = this.messageObjectBuilder.createSsidConfigList(3,3,ssid);

        if (!CollectionUtils.isEmpty(ssidConfigs)) {
            for (SsidConfig ssidConfig : ssidConfigs) {
                // get(0) assumes each returned config has at least one entry; an empty entry list
                // throws IndexOutOfBoundsException.
                ssidConfig.getSsid().get(0).setOldSsidName(oldSsidName);
                recordService.refreshRecord(ssidConfig.getRadioId() == 0 ? "ssid_2G" : "ssid_5G", ssidConfig, query);
            }
        } else {
            logger.error("Failed to createSsidConfigList for ssid {}", ssid.getName());
        }
    }

    /**
     * 功能描述：刷新ap相关记录时，必须先lock。
     */
    @Override
    public void refreshSsidSettingRecordWithOverride(SsidOverride override, Ssid globalSsid, String apMac) {
        // The monitor comes from LockRegistry keyed by the AP MAC, so only code that locks the
        // same MAC key waits on this block.
        synchronized (LockRegistry.getLock(apMac)) {
            // The list is built fresh inside the lock on every call, so its entries can be changed
            // directly without cloning.
            List<SsidConfig> ssidConfigs = this.messageObjectBuilder.createSsidConfigList(3,3,globalSsid);
            if (CollectionUtils.isEmpty(ssidConfigs)) {
                logger.error("Failed to createSsidConfigList for {}", globalSsid.getName());
                return;
            }
            for (SsidConfig ssidConfig : ssidConfigs) {
                SsidC ssidC = ssidConfig.getSsid().get(0);
                // An enabled override replaces the values and marks the entry. A disabled one
                // keeps the global values and only sets oldSsidName from the override.
                if (override.isEnable()) {
                    applyOverride(override, ssidC);
                    ssidC.setOverride(true);
                } else {
                    ssidC.setOldSsidName(override.getOldSsidName());
                }
                recordService.refreshRecord(apMac, ssidConfig.getRadioId() == 0 ? "ssid_2G" : "ssid_5G", ssidConfig);
            }
        }
    }

    /**
     * Rewrites ssidConfig in place and returns that same object. It returns null only for null
     * input or an empty entry list, and returns the config unchanged when the AP has no overrides.
     */
    @Override
    public SsidConfig loadOverrideForSsidConfig(Ap ap, SsidConfig ssidConfig) {
        if (ap == null || ssidConfig == null) {
            logger.warn("Empty input");
            return null;
        }
        List<SsidC> ssids = ssidConfig.getSsid();
        if (CollectionUtils.isEmpty(ssids)) {
            logger.error("Invalid ssidConfig, ssids is null");
            return null;
        }
        List<SsidOverride> ssidOverrides = ap.getSsidOverrides();
        if (CollectionUtils.isEmpty(ssidOverrides)) {
            logger.debug("SsidOverride list of ap {} is empty", ap.getMac());
            return ssidConfig;
        }
        for (SsidC ssid : ssids) {
            // Entries flagged true by the methods above already had applyOverride run on them, so
            // here the flag is only reset to null (not false).
            if (ssid.getOverride() != null && ssid.getOverride()) {
                // 已标记override的ssid只去掉override字段。
                ssid.setOverride(null);
            } else {
                // 下发给ap的消息ssid放入当前的ssid信息。
                for (SsidOverride override : ssidOverrides) {
                    // Unlike applyMatchingOverride, a disabled entry with the same index does not
                    // end the search; the first enabled entry whose index equals the SsidC id is
                    // applied. Example: overrides [index 2 disabled, index 2 enabled] for id 2
                    // apply the second one.
                    if (override.getIndex() == ssid.getId() && override.isEnable()) {
                        applyOverride(override, ssid);
                        break;
                    }
                }
            }
        }
        return ssidConfig;
    }

    /**
     * Writes delete records for delSsids and then add records for addSsids, both for the one AP
     * given by apMac.
     */
    @Override
    public void refreshApSsidsRecord(String apMac, List<Ssid> delSsids, List<Ssid> addSsids, List<SsidOverride> oldSsidOverrids) {
        if (apMac == null) {
            logger.error("apMac is empty");
            return;
        }
        // Both lists are built before any record is written; a null or empty result list is simply
        // skipped below.
        List<SsidConfig> dssidConfigs = this.messageObjectBuilder.createSsidConfigList(2,2,delSsids);

        List<SsidConfig> assidConfigs = this.messageObjectBuilder.createSsidConfigList(1,1,addSsids);

        if (!CollectionUtils.isEmpty(dssidConfigs)) {
            for (SsidConfig ssidConfig : dssidConfigs) {
                List<SsidC> refreshSsids = ssidConfig.getSsid();
                if (CollectionUtils.isEmpty(refreshSsids)) {
                    logger.warn("Invalid SsidConfig {} for ap {}", ssidConfig.getRadioId(), apMac);
                    continue;
                }
                for (SsidC refreshSsidC : refreshSsids) {
                    // Matches against the override list the caller passes in, so each delete entry
                    // carries that list's enabled override values and the override flag.
                    if (applyMatchingOverride(oldSsidOverrids, refreshSsidC)) {
                        logger.debug("ssid {} is override", refreshSsidC.getSsidName());
                        refreshSsidC.setOverride(true);
                    }
                }
                recordService.refreshRecord(apMac, ssidConfig.getRadioId() == 0 ? "ssid_2G" : "ssid_5G", ssidConfig);
            }
        }
        if (!CollectionUtils.isEmpty(assidConfigs)) {
            for (SsidConfig ssidConfig : assidConfigs) {
                // Add entries get no override rewrite or flag here.
                recordService.refreshRecord(apMac, ssidConfig.getRadioId() == 0 ? "ssid_2G" : "ssid_5G", ssidConfig);
            }
        }
    }

    /**
     * 同步add ssid的assoc配置。
     */
    @Override
    public void refreshAssocConfigOfAddSsids(Ap ap, List<Ssid> ssids) {
        if (ap == null || CollectionUtils.isEmpty(ssids)) {
            logger.debug("no need to refreshAssocConfigOfAddSsids, input is empty");
            return;
        }
        for (Ssid ssid : ssids) {
            // One rate-limit object comes back per band of the SSID, keyed by its numeric id; an
            // SSID that yields none is skipped.
            List<SsidRateLimit> ssidRateLimits = this.messageObjectBuilder.createSsidRateLimitWithBandInfo(ssid.getIdInt(),
                    ssid.getRateLimit(), ssid.getName(), ssid.getBandInfo());
            if (CollectionUtils.isEmpty(ssidRateLimits)) {
                continue;
            }
            for (SsidRateLimit ssidRateLimit : ssidRateLimits) {
                // Rate limits go through ssidService for this AP, not straight to recordService.
                ssidService.refreshRateLimitRecordByAp(ap, ssidRateLimit);
            }
        }
        // The mac filter and scheduler associations are each built once for the whole list, after
        // all rate limits; a null result writes nothing.
        MacFilterAssocConfig macFilterAssoc = messageObjectBuilder.createMacFilterAssocConfigWithOverride(ap, ssids);
        if (macFilterAssoc != null) {
            recordService.refreshRecord(ap.getMac(), "macFilterAssoc", macFilterAssoc);
        }
        SchedulerAssocConfig schedulerAssoc = messageObjectBuilder.createSchedulerAssocConfigWithOverride(ap, ssids);
        if (schedulerAssoc != null) {
            recordService.refreshRecord(ap.getMac(), "schedulerAssoc", schedulerAssoc);
        }
    }

    /**
     * The band set is unchanged. Each present radio gets an edit entry with the previous name as
     * oldSsidName; here the band is tested on the Ssid itself through the other BandUtil overload.
     */
    private void refreshEditRecordsByBand(Ssid oldSsid, Ssid currentSsid,Query query) {
        if (BandUtil.has24g(currentSsid)) {
            SsidConfig ssidConfig = this.messageObjectBuilder.createSsidConfig(3, 0, currentSsid);
            if (ssidConfig != null) {
                ssidConfig.getSsid().get(0).setOldSsidName(oldSsid.getName());
                recordService.refreshRecord("ssid_2G", ssidConfig, query);
            } else {
                logger.error("Failed to createSsidConfig for ssid {}", currentSsid.getName());
            }
        }
        if (BandUtil.has5g(currentSsid)) {
            SsidConfig ssidConfig = this.messageObjectBuilder.createSsidConfig(3, 1, currentSsid);
            if (ssidConfig != null) {
                ssidConfig.getSsid().get(0).setOldSsidName(oldSsid.getName());
                recordService.refreshRecord("ssid_5G", ssidConfig, query);
            } else {
                logger.error("Failed to createSsidConfig for add ssid {}", oldSsid.getName());
            }
        }
    }

    /**
     * Reached when the new band is dual and the old one differs but has 2.4g. Radio 0 gets an edit
     * entry with the old name, and radio 1 is built with the same leading value
     * refreshAddSsidRecord uses.
     */
    private void refreshEditAndAddRecords(Ssid oldSsid, Ssid currentSsid,Query query) {
        SsidConfig ssidConfig1 = this.messageObjectBuilder.createSsidConfig(3,0,currentSsid);
        if (ssidConfig1 != null) {
            ssidConfig1.getSsid().get(0).setOldSsidName(oldSsid.getName());
            recordService.refreshRecord("ssid_2G", ssidConfig1, query);
        } else {
            logger.error("Failed to createSsidConfig for ssid {}", currentSsid.getName());
        }
        SsidConfig ssidConfig2 = this.messageObjectBuilder.createSsidConfig(1,1,currentSsid);
        if (ssidConfig2 != null) {
            recordService.refreshRecord("ssid_5G", ssidConfig2, query);
        } else {
            logger.error("Failed to createSsidConfig for add ssid {}", oldSsid.getName());
        }
        // Association records are written only when the SSID references an id, and are built for
        // radio 1, the radio being added.
        if (currentSsid.getMacFilterId() != null) {
            MacFilterAssocConfig macFilterAssocConfig = this.messageObjectBuilder.createMacFilterAssocConfig(currentSsid, 1);
            recordService.refreshRecord("macFilterAssoc", macFilterAssocConfig, query);
        }
        if (currentSsid.getSchedulerId() != null) {
            SchedulerAssocConfig schedulerAssocConfig = this.messageObjectBuilder.createSchedulerAssocConfig(currentSsid, 1);
            recordService.refreshRecord("schedulerAssoc", schedulerAssocConfig, query);
        }
    }

    /**
     * The new band is 2.4g only and the old was dual. Radio 0 is edited from the new SSID, radio 1
     * is built from the old SSID with the delete path's leading value, and no association records
     * are written.
     */
    private void refreshEditAndDeleteRecords(Ssid oldSsid,
                                             Ssid currentSsid,Query query) {
        SsidConfig ssidConfig1 = this.messageObjectBuilder.createSsidConfig(3,0,currentSsid);
        if (ssidConfig1 != null) {
            ssidConfig1.getSsid().get(0).setOldSsidName(oldSsid.getName());
            recordService.refreshRecord("ssid_2G", ssidConfig1, query);
        } else {
            logger.error("Failed to createSsidConfig for ssid {}", currentSsid.getName());
        }
        SsidConfig ssidConfig2 = this.messageObjectBuilder.createSsidConfig(2, 1, oldSsid);
        if (ssidConfig2 != null) {
            recordService.refreshRecord("ssid_5G", ssidConfig2, query);
        } else {
            logger.error("Failed to createSsidConfig for delete ssid {}", oldSsid.getName());
        }
    }

    /**
     * The new band is dual and the old one lacked 2.4g. Radio 0 is added, radio 1 is edited with
     * the old name, and association records are built for radio 0.
     */
    private void refreshAddAndEditRecords(Ssid oldSsid, Ssid currentSsid,Query query) {
        SsidConfig ssidConfig1 = this.messageObjectBuilder.createSsidConfig(1,0,currentSsid);
        if (ssidConfig1 != null) {
            recordService.refreshRecord("ssid_2G", ssidConfig1, query);
        } else {
            logger.error("Failed to createSsidConfig for ssid {}", currentSsid.getName());
        }
        SsidConfig ssidConfig2 = this.messageObjectBuilder.createSsidConfig(3,1,currentSsid);
        if (ssidConfig2 != null) {
            ssidConfig2.getSsid().get(0).setOldSsidName(oldSsid.getName());
            recordService.refreshRecord("ssid_5G", ssidConfig2, query);
        } else {
            logger.error("Failed to createSsidConfig for add ssid {}", oldSsid.getName());
        }
        if (currentSsid.getMacFilterId() != null) {
            MacFilterAssocConfig macFilterAssocConfig = this.messageObjectBuilder.createMacFilterAssocConfig(currentSsid,0);
            recordService.refreshRecord("macFilterAssoc", macFilterAssocConfig, query);
        }
        if (currentSsid.getSchedulerId() != null) {
            SchedulerAssocConfig schedulerAssocConfig = this.messageObjectBuilder.createSchedulerAssocConfig(currentSsid, 0);
            recordService.refreshRecord("schedulerAssoc", schedulerAssocConfig, query);
        }
    }

    /**
     * The new band is 2.4g only and the old was not dual. Radio 0 is added from the new SSID,
     * radio 1 is deleted from the old one, and association records are built for radio 0.
     */
    private void refreshAddAndDeleteRecords(Ssid oldSsid,
                                            Ssid currentSsid,Query query) {
        SsidConfig ssidConfig1 = this.messageObjectBuilder.createSsidConfig(1,0,currentSsid);
        if (ssidConfig1 != null) {
            recordService.refreshRecord("ssid_2G", ssidConfig1, query);
        } else {
            logger.error("Failed to createSsidConfig for ssid {}", currentSsid.getName());
        }
        SsidConfig ssidConfig2 = this.messageObjectBuilder.createSsidConfig(2,1,oldSsid);
        if (ssidConfig2 != null) {
            recordService.refreshRecord("ssid_5G", ssidConfig2, query);
        } else {
            logger.error("Failed to createSsidConfig for delete ssid {}", oldSsid.getName());
        }
        if (currentSsid.getMacFilterId() != null) {
            MacFilterAssocConfig macFilterAssocConfig = this.messageObjectBuilder.createMacFilterAssocConfig(currentSsid,0);
            recordService.refreshRecord("macFilterAssoc", macFilterAssocConfig, query);
        }
        if (currentSsid.getSchedulerId() != null) {
            SchedulerAssocConfig schedulerAssocConfig = this.messageObjectBuilder.createSchedulerAssocConfig(currentSsid, 0);
            recordService.refreshRecord("schedulerAssoc", schedulerAssocConfig, query);
        }
    }

    /**
     * The new band is 5g only and the old was not dual. Radio 0 is deleted from the old SSID,
     * radio 1 is added from the new one, and association records are built for radio 1.
     */
    private void refreshDeleteAndAddRecords(Ssid oldSsid,
                                            Ssid currentSsid,Query query) {
        SsidConfig ssidConfig1 = this.messageObjectBuilder.createSsidConfig(2,0,oldSsid);
        if (ssidConfig1 != null) {
            recordService.refreshRecord("ssid_2G", ssidConfig1, query);
        } else {
            logger.error("Failed to createSsidConfig for ssid {}", currentSsid.getName());
        }
        SsidConfig ssidConfig2 = this.messageObjectBuilder.createSsidConfig(1, 1, currentSsid);
        if (ssidConfig2 != null) {
            recordService.refreshRecord("ssid_5G", ssidConfig2, query);
        } else {
            logger.error("Failed to createSsidConfig for delete ssid {}", oldSsid.getName());
        }
        if (currentSsid.getMacFilterId() != null) {
            MacFilterAssocConfig macFilterAssocConfig = this.messageObjectBuilder.createMacFilterAssocConfig(currentSsid,1);
            recordService.refreshRecord("macFilterAssoc", macFilterAssocConfig, query);
        }
        if (currentSsid.getSchedulerId() != null) {
            SchedulerAssocConfig schedulerAssocConfig = this.messageObjectBuilder.createSchedulerAssocConfig(currentSsid, 1);
            recordService.refreshRecord("schedulerAssoc", schedulerAssocConfig, query);
        }
    }

    /**
     * The new band is 5g only and the old was dual. Radio 0 is deleted from the old SSID, radio 1
     * is edited with the old name, and no association records are written.
     */
    private void refreshDeleteAndEditRecords(Ssid oldSsid,Ssid currentSsid,Query query) {
        SsidConfig ssidConfig1 = this.messageObjectBuilder.createSsidConfig(2, 0, oldSsid);
        if (ssidConfig1 != null) {
            recordService.refreshRecord("ssid_2G", ssidConfig1, query);
        } else {
            logger.error("Failed to createSsidConfig for ssid {}", currentSsid.getName());
        }
        SsidConfig ssidConfig2 = this.messageObjectBuilder.createSsidConfig(3, 1, currentSsid);
        if (ssidConfig2 != null) {
            ssidConfig2.getSsid().get(0).setOldSsidName(oldSsid.getName());
            recordService.refreshRecord("ssid_5G", ssidConfig2, query);
        } else {
            logger.error("Failed to createSsidConfig for delete ssid {}", oldSsid.getName());
        }
    }

    /**
     * The first override whose index equals the SsidC id decides: if enabled it gives the override
     * name, if disabled the entry's own name. No match or no overrides also give the own name, and
     * a null ssid gives null.
     */
    private String getOverriddenSsidName(SsidC ssid, List<SsidOverride> ssidOverrides) {
        if (CollectionUtils.isEmpty(ssidOverrides) || ssid == null) {
            return ssid == null ? null : ssid.getSsidName();
        }
        for (SsidOverride ssidOverride : ssidOverrides) {
            if (ssidOverride.getIndex() == ssid.getId()) {
                if (ssidOverride.isEnable()) {
                    return ssidOverride.getSsid();
                } else {
                    return ssid.getSsidName();
                }
            }
        }
        return ssid.getSsidName();
    }

    /**
     * First-match rule: an enabled match is applied to ssid and returns true. A disabled match, no
     * match, an empty list or a null ssid return false and leave ssid untouched.
     */
    private boolean applyMatchingOverride(List<SsidOverride> ssidOverrides, SsidC ssid) {
        if (CollectionUtils.isEmpty(ssidOverrides) || ssid == null) {
            return false;
        }
        for (SsidOverride ssidOverride : ssidOverrides) {
            if (ssidOverride.getIndex() == ssid.getId()) {
                if (ssidOverride.isEnable()) {
                    applyOverride(ssidOverride, ssid);
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Changes oldSsidC in place; callers that share the entry must clone it first, as
     * refreshDelSsidRecord does.
     */
    private void applyOverride(SsidOverride ssidOverride, SsidC oldSsidC) {
        // This guard lets callers pass any override; a disabled one changes nothing.
        if (!ssidOverride.isEnable()) {
            logger.debug("ssidOverride is disabled, no need to change ssid config");
            return;
        }
        oldSsidC.setSsidName(ssidOverride.getSsid());
        oldSsidC.setOldSsidName(ssidOverride.getOldSsidName());
        // The VLAN is copied only when it is enabled and set, otherwise the entry keeps its
        // current VLAN.
        if (ssidOverride.isVlanEnable() && ssidOverride.getVlanId() != null) {
            oldSsidC.setVlanId(ssidOverride.getVlanId());
        }
        // The PSK only matters for security mode 3. A non-empty override PSK replaces the key, and
        // an empty one switches the mode to 0; other modes stay as they are. Example: mode 3 with
        // psk "" ends as mode 0 with its old key left in place.
        if (!StringUtil.isEmpty(ssidOverride.getPsk())) {
            if (oldSsidC.getSecurityMode() == 3) {
                oldSsidC.setPskKey(ssidOverride.getPsk());
            }
        } else {
            if (oldSsidC.getSecurityMode() == 3) {
                oldSsidC.setSecurityMode(0);
            }
        }
    }

    /**
     * @param messageObjectBuilder the messageObjectBuilder to set
     */
    public void setMessageObjectBuilder(MessageObjectBuilderI messageObjectBuilder) {
        // Plain field assignments with no synchronization, so injection has to finish before the
        // object is shared across threads.
        this.messageObjectBuilder = messageObjectBuilder;
    }

    /**
     * @param apService the apService to set
     */
    public void setApService(ApServiceI apService) {
        this.apService = apService;
    }

    /**
     * @param recordService the recordService to set
     */
    public void setRecordService(RecordServiceI recordService) {
        this.recordService = recordService;
    }

    /**
     * @param ssidService the ssidService to set
     */
    public void setSsidService(SsidSettingService ssidService) {
        // ssidService is used only by refreshAssocConfigOfAddSsids, but it still has to be set
        // before that method runs.
        this.ssidService = ssidService;
    }


}
