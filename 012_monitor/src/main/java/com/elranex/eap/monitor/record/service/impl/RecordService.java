/*
 * Keeps a per-AP queue of configuration records in MongoDB, each holding the AP's queued settings
 * as one JSON document with status PENDING, SENDING or BACKUP. Single-setting updates come in
 * through refreshRecord and are merged into the PENDING record, or into BACKUP while a SENDING
 * record exists; the StatusTracker flag and the AP version are then refreshed. Bulk updates are
 * handed to a single-thread executor. buildApRecord builds a full configuration from the AP
 * document and site services and replaces every non-SENDING record. List-type settings are merged
 * entry by entry by operation code (1 add, 2 delete, 3 edit), so queued changes to the same item
 * collapse, and per-AP locks from LockRegistry serialize the record updates in the single-setting
 * refreshRecord and in buildApRecord.
 */
package com.elranex.eap.monitor.record.service.impl;

import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.builder.SettingObjectBuilder;
import com.elranex.eap.mapper.EapSettingMapper;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.SsidOverride;
import com.elranex.eap.domain.eapsetting.CommonCloneable;
import com.elranex.eap.domain.eapsetting.MacFilterAssocConfig;
import com.elranex.eap.domain.eapsetting.MacFilterAssocRule;
import com.elranex.eap.domain.eapsetting.MacFilterConfig;
import com.elranex.eap.domain.eapsetting.MacFilterRule;
import com.elranex.eap.domain.eapsetting.PortalFreePolicy;
import com.elranex.eap.domain.eapsetting.PortalFreePolicyConfig;
import com.elranex.eap.domain.eapsetting.SchedulerAssocAp;
import com.elranex.eap.domain.eapsetting.SchedulerAssocApRule;
import com.elranex.eap.domain.eapsetting.SchedulerAssocConfig;
import com.elranex.eap.domain.eapsetting.SchedulerAssocRule;
import com.elranex.eap.domain.eapsetting.SchedulerConfig;
import com.elranex.eap.domain.eapsetting.SchedulerRule;
import com.elranex.eap.domain.eapsetting.SsidC;
import com.elranex.eap.domain.eapsetting.SsidConfig;
import com.elranex.eap.domain.eapsetting.SsidRateLimit;
import com.elranex.eap.domain.eapsetting.URLPortalFreePolicy;
import com.elranex.eap.domain.eapsetting.UserAccountConfig;
import com.elranex.eap.domain.globalsetting.Profile;
import com.elranex.eap.domain.globalsetting.StationMacList;
import com.elranex.eap.domain.mesh.document.MeshSetting;
import com.elranex.eap.domain.mesh.pojo.ConfigChildAP;
import com.elranex.eap.domain.mesh.pojo.Mesh;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.domain.record.SettingRecord;
import com.elranex.eap.domain.record.SettingRecord.SettingStatus;
import com.elranex.eap.domain.roaming.document.ApNeighborList;
import com.elranex.eap.domain.roaming.json.IssuedRoamingInfo;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.monitor.globalsetting.service.EapConfigFactory;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingService;
import com.elranex.eap.monitor.globalsetting.service.ProfileService;
import com.elranex.eap.monitor.globalsetting.service.RegionService;
import com.elranex.eap.monitor.globalsetting.service.SsidService;
import com.elranex.eap.monitor.globalsetting.service.StationMacListService;
import com.elranex.eap.monitor.globalsetting.service.SubnetGroupService;
import com.elranex.eap.monitor.globalsetting.support.RuleFieldCopier;
import com.elranex.eap.monitor.globalsetting.support.RuleType;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatusCache;
import com.elranex.eap.monitor.monitor.service.ApService2;
import com.elranex.eap.monitor.monitor.service.ClientService;
import com.elranex.eap.monitor.monitor.service.RogueApService;
import com.elranex.eap.monitor.portal.cache.ClientControlCache;
import com.elranex.eap.monitor.record.tracker.StatusTracker;
import com.elranex.eap.monitor.record.repo.RecordRepository;
import com.elranex.eap.monitor.record.service.VersionManager;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.restore.RestoreRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Records move through three statuses per AP: PENDING waits to be sent, SENDING is in flight, and
 * BACKUP collects changes that arrive while a SENDING record exists; deleteRecord later turns
 * BACKUP into the next PENDING. The refresh paths look up one record per status for a MAC and
 * update it in place rather than adding another.
 */
@Component("recordService")
public class RecordService implements com.elranex.eap.monitor.record.service.RecordService
{
    @Autowired
    private RecordRepository recordRepository;

    @Autowired
    private EapConfigFactory eapConfigBuilder;

    @Autowired
    private ApService2 apService;

    @Autowired
    private RogueApService siteTrustService;

    @Autowired
    private RegionService apConfigService;
    @Autowired
    VersionManager versionService;

    @Autowired
    private GlobalSettingService siteSettingService;
    
    @Autowired
    private SsidService ssidService;
    
    @Autowired
    private StationMacListService stationMacListService;
    
    @Autowired
    private ProfileService profileService;

    @Autowired
    private ClientService clientBlockService;
    
    @Autowired
    private SubnetGroupService subnetService;
    
    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * One worker thread runs every bulk RecordRefreshTask, so site-wide refreshes execute one at a
     * time in submission order, and callers return before any record is written.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    
    Logger logger = LoggerFactory.getLogger(getClass());
    
    /**
     * Returns the PENDING records of all APs as a new mutable list; the status filter is the only
     * constraint passed, the other query arguments being null.
     */
    @Override 
    public List<SettingRecord> getPendingRecords()
    {
        List<SettingRecord> settingRecords = new ArrayList<>();

        settingRecords.addAll(recordRepository.getByFilters(null, null,
            Collections.singletonList(new QueryFilter("status", SettingRecord.SettingStatus.PENDING, QueryFilter.FilterType.eq)), null));
        return settingRecords;
    }

    @Override
    public SettingRecord refreshRecord(SettingRecord newRecord)
    {
        if (newRecord == null || newRecord.getApMac() == null) {
            throw new IllegalArgumentException("Setting Record to refresh is null.");
        }
        String apMac = newRecord.getApMac();
        // The version is refreshed even when the compatibility check below rejects the record.
        versionService.refreshVersion(apMac);
        // A record is written and StatusTracker flagged only when RealtimeStatusCache has a flag
        // for this AP; otherwise null is returned and nothing is stored.
        if(!RealtimeStatusCache.isFlagSet(apMac))
        {
            logger.debug("not compatible with controller, should not send config for mac : "+apMac);
            return null;
        }
        
        logger.debug("refresh record for mac : "+apMac);
        StatusTracker.setFlag(apMac);
        
        // An existing PENDING record wins: only its content is replaced, so its id and status stay
        // and no second PENDING record is created.
        SettingRecord pendingRecord = recordRepository.findByApMacAndStatus(apMac, SettingRecord.SettingStatus.PENDING);
        if (pendingRecord != null) {
            // just update content
            pendingRecord.setContent(newRecord.getContent());
            return recordRepository.save(pendingRecord);
        }
        // SENDING is read before BACKUP so the choice below can tell whether a send is in flight.
        SettingRecord sendingRecord = recordRepository.findByApMacAndStatus(apMac, SettingRecord.SettingStatus.SENDING);
        SettingRecord backupRecord = recordRepository.findByApMacAndStatus(apMac, SettingRecord.SettingStatus.BACKUP);
        // A BACKUP record already collects changes made during a send; it takes the new content in
        // place.
        if (backupRecord != null) {
            backupRecord.setContent(newRecord.getContent());
            return recordRepository.save(backupRecord);
        }
        else if (sendingRecord != null) {
            // A send is in flight but nothing is queued behind it yet, so the incoming record
            // becomes the BACKUP instead of a second PENDING.
            newRecord.setStatus(SettingRecord.SettingStatus.BACKUP);    
        }
        else {
            // No PENDING, SENDING or BACKUP record exists for this AP, so the incoming one becomes
            // the PENDING record.
            newRecord.setStatus(SettingRecord.SettingStatus.PENDING);
        }
        return recordRepository.save(newRecord);
    }

    /**
     * Ends a send cycle for an AP. Permanent removal deletes every record of the MAC; otherwise
     * the SENDING record is dropped and a waiting BACKUP becomes PENDING. The StatusTracker flag
     * is cleared first and set again only if a BACKUP was promoted and RealtimeStatusCache still
     * flags the AP.
     */
    @Override
    public void deleteRecord(String apMac, boolean permanent)
    {
        // A null or empty MAC is ignored with no flag change.
        if (StringUtil.isEmpty(apMac)) {
            return;
        }

        StatusTracker.clearFlag(apMac);
        // remove PENDING, SENDING and BACKUP record
        if (permanent) {
            // Deletes records in every status, a SENDING one included.
            List<SettingRecord> existingRecords = recordRepository.findByApMac(apMac);
            if (existingRecords != null) {
                recordRepository.delete(existingRecords);
            }
        }
        else {
            // drop the SENDING record and promote the BACKUP record to PENDING
            SettingRecord sendingRecord = recordRepository.findByApMacAndStatus(apMac, SettingRecord.SettingStatus.SENDING);
            if (sendingRecord != null) {
                recordRepository.delete(sendingRecord);
            }
            // Changes collected during the send become the next PENDING record; with no BACKUP the
            // AP is left with nothing queued and its flag stays cleared.
            SettingRecord backupRecord = recordRepository.findByApMacAndStatus(apMac, SettingRecord.SettingStatus.BACKUP);
            if (backupRecord != null) {
                backupRecord.setStatus(SettingRecord.SettingStatus.PENDING);
                recordRepository.save(backupRecord);
                logger.debug("still has config to send for mac : "+apMac);
                if(RealtimeStatusCache.isFlagSet(apMac)) StatusTracker.setFlag(apMac);
            }

        }
    }

    /**
     * Merges one setting section, named by settingTarget, into the AP's queued record. Ordinary
     * targets replace their whole section; targets listed in isSpecialSettingTarget go through
     * mergeSettingRecord and are then post-processed to keep SSID names, list names and rate
     * limits consistent. The record written is BACKUP while a SENDING record exists and PENDING
     * otherwise, and the read-modify-write runs under the AP's lock.
     */
    @Override
    public void refreshRecord(String apMac, String settingTarget, Object setting)
    {
        // 'lanSettingIpChange' is used to indicate the ip change of lan setting
        boolean needChangeSequnece = false;
        // The pseudo target 'lanSettingIpChange' is stored as 'lanSetting' but forces sequence id
        // 65536 on the saved body further down.
        if(settingTarget.equals("lanSettingIpChange")){
            needChangeSequnece = true;
            settingTarget = "lanSetting";
        }

        // Unknown AP: nothing is stored and no flag is touched.
        Ap dbAp = apService.getApDetail(apMac);
        if(dbAp == null)
        {
            return;
        }
        String apModel = dbAp.getModel();

        // On an AP without 5G support, any target ending in 5G is dropped, and an association
        // update is dropped whole if any of its rules uses band 1, the band that
        // resolveSsidOverride maps to the 5G override list.
        if(!CommonResponses.supports5G(dbAp.getDeviceMisc(), apModel)){
            if(settingTarget.endsWith("5G")){
                return;
            }
            if(settingTarget.equals("macFilterAssoc")){
                List<MacFilterAssocRule> rules = ((MacFilterAssocConfig) setting).getRule();
                for(MacFilterAssocRule rule:rules)
                {
                    if(rule.getBand() == 1){
                        return;
                    }
                }
            }
            if(settingTarget.equals("schedulerAssoc")){
                List<SchedulerAssocRule> rules = ((SchedulerAssocConfig)setting).getRule();
                for(SchedulerAssocRule rule:rules){
                    if(rule.getBand() == 1)
                    {
                        return;
                    }
                }
            }
        }
        SiteHolder.cloneApSiteToThreadSite(apMac);
        // Record changes for this MAC below run inside the same synchronized block on
        // LockRegistry.getLock(apMac) that buildApRecord and initRecordForSameVersion use.
        Object apSiteLock = LockRegistry.getLock(apMac);
        synchronized (apSiteLock) {
            // The compatibility check is made inside the lock; an AP without the
            // RealtimeStatusCache flag gets no record and no StatusTracker flag.
            if(!RealtimeStatusCache.isFlagSet(apMac))
            {
                logger.debug("not compatible with controller, should not send config for mac : "+apMac);
                return;
            }
            logger.debug("refresh record for mac : "+apMac);
            StatusTracker.setFlag(apMac);
            // While a SENDING record exists the change goes to BACKUP, so this method leaves the
            // in-flight record untouched; otherwise it goes to PENDING. Example: stored statuses
            // {SENDING} give target BACKUP, stored statuses {} give target PENDING.
            boolean isSending = recordRepository.findByApMacAndStatus(apMac, SettingStatus.SENDING) != null;
    
            SettingRecord settingRecord = recordRepository.findByApMacAndStatus(apMac, isSending ? SettingStatus.BACKUP : SettingStatus.PENDING);
            Map<String, Object> mergedSetting = new HashMap<>();
    
            // Special targets hold lists or nested parts that are merged entry by entry; all
            // others overwrite their section.
            boolean isSpecialTarget = isSpecialSettingTarget(settingTarget);
    
            if (!isSpecialTarget) {
                // With no record, the map holds only this section; the record itself is created
                // after the branch, where settingRecord is still null.
                if (settingRecord == null) {
                    // no eap config record found in db
                    mergedSetting.put(settingTarget, setting);
                }
                else 
                {
                    // eap config record already exists, directly apply config to 'content'
                    mergedSetting =  JsonUtils.toMap(settingRecord.getContent());
                    // If the stored content yields no map, the section starts from an empty map
                    // and other stored sections are dropped.
                    if(mergedSetting == null)
                    {
                        mergedSetting = new HashMap<>();
                    }
                    // For user accounts the curPassword and curUsername already queued are kept
                    // and override those in the incoming setting, so repeated edits before a send
                    // keep carrying the earliest queued current credentials.
                    if(settingTarget.equals("userAccount")){
                        Object db = mergedSetting.get(settingTarget);
                        if (db != null) {
                            HashMap<String, Object> dbMap = (HashMap<String, Object>) db;
                            // restore old info in db
                            String oldPwd = (String) dbMap.get("curPassword");
                            String oldName = (String) dbMap.get("curUsername");
                            // The setting is round-tripped through JSON to get a UserAccountConfig
                            // copy before its current fields are overwritten.
                            UserAccountConfig c = JsonUtils.fromJson(JsonUtils.toJson(setting), UserAccountConfig.class);
                            c.setCurPassword(oldPwd);
                            c.setCurUsername(oldName);
                            mergedSetting.put(settingTarget, c);
                        }
                        else {
                            mergedSetting.put(settingTarget, setting);
                        }
                    }
                    else {
                        mergedSetting.put(settingTarget, setting);
                    }
                    settingRecord.setContent(JsonUtils.toJson(mergedSetting));
                }
            }
            else
            {
                // mergeSettingRecord returns the whole content map with this target merged; it can
                // also remove the target when a merge cancels out to an empty list.
                mergedSetting = mergeSettingRecord(apMac, settingRecord, settingTarget, setting);
                // Roaming flags are not merged by mergeSettingRecord, so they are copied on top
                // here: the stored roaming entry supplies the other fields and each non-null flag
                // of the incoming setting replaces its stored value.
                if (settingTarget.equals("roaming")) {
                    IssuedRoamingInfo finalRoamingInfo = mergeRoamingInfo(mergedSetting.get(settingTarget), setting);
                    mergedSetting.put(settingTarget,finalRoamingInfo);
                }
    
                // An SSID edit renames the SSID, so rate-limit entries and association rules of
                // the same record that refer to it by name are updated too.
                if (settingTarget.equals("ssid_2G") || settingTarget.equals("ssid_5G")) {
                    // Sync ssid rule list and ssid rate limit list
                    SsidConfig ssidContent = JsonUtils.fromJson(JsonUtils.toJson(setting), SsidConfig.class);
                    List<SsidC> modifiedSsids = ssidContent.getSsid();
                    // The stored association sections are read as typed copies from the merged
                    // map; when one is absent its null is put back under the key after the loop.
                    MacFilterAssocConfig macFilterAssocConfig = JsonUtils.fromJson(JsonUtils.toJson(mergedSetting.get("macFilterAssoc")), MacFilterAssocConfig.class);
                    List<MacFilterAssocRule> MacFilterList = null;
                    if(macFilterAssocConfig!=null)
                    {
                        MacFilterList = macFilterAssocConfig.getRule();
                    }
    
                    SchedulerAssocConfig schedulerAssocConfig = JsonUtils.fromJson(JsonUtils.toJson(mergedSetting.get("schedulerAssoc")), SchedulerAssocConfig.class);
                    List<SchedulerAssocRule> SchedulerList = null;
                    if(schedulerAssocConfig!=null)
                    {
                        SchedulerList = schedulerAssocConfig.getRule();
                    }
    
                    Integer tempRadioId = ssidContent.getRadioId();
    
                    List<SsidRateLimit> modifiedLimits = new ArrayList<>();
                    // Radio id 0 selects the 2G rate limits and any other value the 5G ones; the
                    // same choice decides which list is written back.
                    if (ssidContent.getRadioId() == 0)
                    {
                        modifiedLimits = JsonUtils.toList(JsonUtils.toJson(mergedSetting.get("limits_2G")), SsidRateLimit.class);
                    }
                    else
                    {
                        modifiedLimits = JsonUtils.toList(JsonUtils.toJson(mergedSetting.get("limits_5G")), SsidRateLimit.class);
                    }
    
                    if(modifiedSsids != null) 
                    {
                        for(SsidC ssid : modifiedSsids)
                        {
                           // Only edits (operation 3) rename anything; adds and deletes leave
                           // limits and rules as they are.
                           if(ssid.getOperation() != 3)
                           {
                               continue;
                           }
                           int curId = ssid.getId();
                           // Each rate limit whose id equals the edited SSID's id takes the new
                           // name. Example: editing SSID id 2 to 'Guest-B' renames limit {id 2,
                           // 'Guest'} to 'Guest-B'.
                           if(!CollectionUtils.isEmpty(modifiedLimits))
                           {
                               for (SsidRateLimit modifiedLimit : modifiedLimits)
                               {
                                   if(modifiedLimit.getId().intValue() == curId)
                                   {
                                       modifiedLimit.setSsidName(ssid.getSsidName());
                                   }
                               }
                           }
                           // WLAN group of the edited radio, used to test whether a rule's SSID
                           // name is still found by ssidService.
                           String wlanGroupId = (tempRadioId==0?dbAp.getWlanGroupId2G():dbAp.getWlanGroupId5G());
                           if(MacFilterList != null)
                           {
                               for(MacFilterAssocRule macFilterRule : MacFilterList)
                               {
                                   // Skips rules on the other radio: a rule with band 0 is handled
                                   // only when the radio id is 0, and a rule with a non-zero band
                                   // only when the radio id is non-zero.
                                   if((macFilterRule.getBand() == 0) != (tempRadioId == 0))
                                   {
                                       continue;
                                   }
                                   // When an assoc rule of this band holds an SSID that is neither
                                   // in the AP's WLAN group nor a per-AP override name, the rule is
                                   // moved to the SSID being edited. It is then
                                   // mapped through the AP's per-SSID override name.
                                   if(!isSsidOverrideName(apMac, macFilterRule.getSsid(), tempRadioId)
                                           && ssidService.getSsidByName(macFilterRule.getSsid(), wlanGroupId, tempRadioId)==null)
                                   {
                                       macFilterRule.setSsid(ssid.getSsidName());
                                   }
                                   // The global name is then swapped for this AP's enabled
                                   // override name on that band; names without an override pass
                                   // through unchanged.
                                   String ssidName = resolveSsidOverride(apMac, macFilterRule.getSsid(), tempRadioId);
                                   macFilterRule.setSsid(ssidName);
                               }
                           }
                           if(SchedulerList != null)
                           {
                               for(SchedulerAssocRule schedulerRule : SchedulerList)
                               {
                                   // Scheduler association rules get the same band filter,
                                   // reassignment and override mapping as the MAC filter rules
                                   // above.
                                   if((schedulerRule.getBand() == 0) != (tempRadioId == 0))
                                   {
                                       continue;
                                   }
                                   if(!isSsidOverrideName(apMac, schedulerRule.getSsid(), tempRadioId)
                                           && ssidService.getSsidByName(schedulerRule.getSsid(), wlanGroupId, tempRadioId)==null)
                                   {
                                       schedulerRule.setSsid(ssid.getSsidName());
                                   }
                                   String ssidName = resolveSsidOverride(apMac, schedulerRule.getSsid(), tempRadioId);
                                   schedulerRule.setSsid(ssidName);
                               }
                           }
                        }
                        // Both association sections are written back after the loop, so every
                        // edited SSID in the setting has been applied before storing.
                        mergedSetting.put("macFilterAssoc", macFilterAssocConfig);
                        mergedSetting.put("schedulerAssoc", schedulerAssocConfig);
                        // The limits go back under the key they were read from, chosen by the same
                        // radio id.
                        if(tempRadioId == 0)
                        {
                            mergedSetting.put("limits_2G", modifiedLimits);
                        }else
                        {
                            mergedSetting.put("limits_5G", modifiedLimits);
                        }
                    }
                }
                // After a change to MAC filter lists or their associations, every stored
                // association rule re-reads its list name from the station MAC lists and maps its
                // SSID to this AP's override name, so a renamed list shows its current name in the
                // queued rules.
                if(settingTarget.equals("macFilterList") || settingTarget.equals("macFilterAssoc"))
                {
                    // refresh list names and ssid overrides of the mac filter assoc rules
                    MacFilterAssocConfig config = JsonUtils.fromJson(JsonUtils
                            .toJson(mergedSetting.get("macFilterAssoc")), MacFilterAssocConfig.class);
                    List<MacFilterAssocRule> dbRules = null;
                    if(config != null)
                    {
                        dbRules = config.getRule();
                    }
                    
                    List<StationMacList> lists = null;
                    if(dbRules != null)
                    {
                        // All station MAC lists are loaded once and searched linearly per rule; a
                        // rule whose list id matches none keeps its stored name.
                        lists = stationMacListService.getAllWithLazyLoad();
                        for(MacFilterAssocRule rule:dbRules)
                        {
                            Integer listId = rule.getListId();
                            if(listId != null)
                            {
                                for(StationMacList list : lists)
                                {
                                    if(list.getId().equals(listId))
                                    {
                                       rule.setListName(list.getName());
                                    }
                                }
                            }
                            // Uses the rule's own band, so band 0 rules map through 2G overrides
                            // and others through 5G ones.
                            String ssidName = resolveSsidOverride(apMac, rule.getSsid(), rule.getBand());
                            rule.setSsid(ssidName);
                        }
                    }                    
                    mergedSetting.put("macFilterAssoc", config);
                }
                // Scheduler list or association changes refresh profile names in both the per-SSID
                // and per-AP association sections, plus override SSID names in the per-SSID rules.
                if(settingTarget.equals("schedulerList") || settingTarget.equals("schedulerAssoc"))
                {
                  //Scheduler Assoc Rule has field to record list name
                    SchedulerAssocConfig config =
                            JsonUtils.fromJson(JsonUtils.toJson(mergedSetting.get("schedulerAssoc")), SchedulerAssocConfig.class);
                    List<SchedulerAssocRule> dbRules = null;
                    if(config != null)
                    {
                        dbRules = config.getRule();
                    } 
                    List<Profile> lists = null;
                    if(dbRules != null)
                    {
                        // Profiles are loaded once for the per-SSID rules; a rule whose profile id
                        // matches none keeps its stored name.
                        lists = profileService.getAllWithLazyLoad();
                        for(SchedulerAssocRule rule:dbRules)
                        {
                            Integer lId = rule.getProfileId();
                            if(lId != null)
                            {
                                for(Profile p : lists)
                                {
                                    if(p.getId().equals(lId))
                                    {
                                        rule.setProfileName(p.getName());
                                    }
                                }
                            }
                            String ssidName = resolveSsidOverride(apMac, rule.getSsid(), rule.getBand());
                            rule.setSsid(ssidName);
                        }
                    }
                    mergedSetting.put("schedulerAssoc", config);
                    
                    // Per-AP scheduler rules look each profile up by id instead; a missing profile
                    // leaves the stored name.
                    SchedulerAssocAp apConfig =
                            JsonUtils.fromJson(JsonUtils.toJson(mergedSetting.get("schedulerAssocAp")), SchedulerAssocAp.class);
                    List<SchedulerAssocApRule> aprules = null;
                    if(apConfig != null)
                    {
                        aprules = apConfig.getRule();
                    }
                    if(aprules != null)
                    {
                        for(SchedulerAssocApRule rule:aprules)
                        {
                            Integer profileId = rule.getProfileId();
                            if(profileId != null){
                                Profile p = profileService.getById(profileId);
                                if(p != null){
                                    rule.setProfileName(p.getName());
                                } 
                            }
                        }
                    }
                    // Written back even when the section was absent, which puts null under the
                    // key.
                    mergedSetting.put("schedulerAssocAp", apConfig);
                }
                // A special target always leaves this branch with a record object, a new one
                // taking the status chosen from isSending.
                if(settingRecord == null)
                {
                    settingRecord = new SettingRecord(apMac, null, isSending ? SettingStatus.BACKUP : SettingStatus.PENDING);
                }
                settingRecord.setContent(JsonUtils.toJson(mergedSetting));
            }

            // Only the ordinary-target path with no stored record reaches here with a null record;
            // it gets a new one built from the merged map.
            boolean settingRecordExists = settingRecord != null;
            
            SettingRecord refreshedRecord = settingRecordExists ? settingRecord : new SettingRecord(apMac, JsonUtils.toJson(mergedSetting), isSending ? SettingStatus.BACKUP : SettingStatus.PENDING);
    
            // special check of portal free policy
            EapConfigBody eapConfigBody = new EapConfigBody();
            // The content is round-tripped through EapConfigBody so the portal and sequence-id
            // adjustments below act on typed fields before it is serialized again.
            eapConfigBody= JsonUtils.fromJson(refreshedRecord.getContent(),EapConfigBody.class);
            if (settingTarget.equals("portalFreePolicyConfig")) {
                PortalFreePolicyConfig portalFreeConfig = eapConfigBody.getPortalFreePolicyConfig();
                if (null != portalFreeConfig) {
                    // A portal free policy config without a policy list gets an empty one, so the
                    // stored section holds a list rather than null.
                    if(null == portalFreeConfig.getPortalFreePolicy()) {
                        portalFreeConfig.setPortalFreePolicy(new ArrayList<PortalFreePolicy>());
                    }
                }
            }
            // Set after all merging, so an IP change leaves sequence id 65536 in the saved record
            // whatever value was stored before.
            if(needChangeSequnece){
                eapConfigBody.setSequenceId(65536);
            }
            refreshedRecord.setContent(JsonUtils.toJson(eapConfigBody));
            
            // Saves either the updated existing record or the new one with the status chosen
            // above; the version refresh that follows also runs inside the lock.
            recordRepository.save(refreshedRecord);
            
            // refresh the version for this ap
            versionService.refreshVersion(apMac);
        }

    }

    /**
     * Applies one setting to every adopted AP of the current thread site, asynchronously through
     * the overload below.
     */
    @Override
    public void refreshRecord(String settingTarget, Object setting)
    {
        String siteId = SiteHolder.getThreadSite();
        List<Ap> adoptAps = apService.getSiteAdoptedAps(siteId);
        refreshRecord(settingTarget, setting, adoptAps);
    }
    
    @Override
    public void refreshRecord(String settingTarget, Object setting, List<Ap> adoptAps)
    {
        // The site is read here on the calling thread and passed to the task, which runs later on
        // the executor's own thread.
        String siteId = SiteHolder.getThreadSite();
        executor.execute(new RecordRefreshTask(this, siteId, adoptAps, settingTarget, setting));
    }

    /**
     * 根据ap和状态，找到对应的record
     *
     * @param status
     * @return 存在，返回record，否则返回null
     */
    @Override
    public SettingRecord getRecord(String apMac, SettingStatus status){
        return recordRepository.findByApMacAndStatus(apMac, status);
    }

    /**
     * 根据id，设置record的状态
     *
     * @param id
     * @param status
     */
    @Override
    public void setStatus(String id, SettingStatus status){
        // An unknown id is ignored silently; otherwise only the status changes and the content is
        // kept.
        SettingRecord record = recordRepository.findOne(id);
        if(record != null){
            record.setStatus(status);
            recordRepository.save(record);
        }
    }

    /**
     * 为ap建表，表已经存在时，会替换
     * @param ap
     */
    @Override
    public void initApRecord(Ap ap)
    {
        // A null AP is ignored; otherwise the whole configuration is rebuilt and every non-SENDING
        // record replaced.
        if(null == ap){
            return;
        }
        buildApRecord(ap);
    }
    
    /**
     * Builds a complete configuration body for one AP from its stored document and from site-level
     * services, then replaces the AP's queued records with a single PENDING record holding it.
     * Unlike the refresh paths, it does not check RealtimeStatusCache before writing or setting
     * the StatusTracker flag.
     */
    private void buildApRecord(Ap ap)
    {
        // The AP's site becomes the thread site first; SiteHolder.getThreadSite, read below for
        // the blocked clients, then returns that site.
        SiteHolder.cloneApSiteToThreadSite(ap.getMac());
        String apMac = ap.getMac();
        EapConfigBody eBody = eapConfigBuilder.createEapConfigBody(apMac);
        // Without a base body from EapConfigFactory nothing is written and existing records stay
        // as they are.
        if(eBody == null)
        {
            logger.error("Failed to createGlobalConfigBody for ap {}", apMac);
            return;
        }
        eBody.setTimeSetting(eapConfigBuilder.createTimeZoneConfig());
        eBody.setLanSetting(EapSettingMapper.toLanSetting(ap.getIpSetting()));
        // Port VLAN settings take one of two forms: the single-config form for this model,
        // otherwise the per-entry form, and that only when the device has LAN VLAN ports.
        if(CommonUtils.isEap115WallV1(ap))
        {
            eBody.setBindVlanConfig(EapSettingMapper.toBindVlanConfig(ap.getLanPortSettings()));
        }else 
        {
            if(CommonUtils.hasLanVlanPorts(ap.getDeviceMisc()))
            {
                eBody.setBindVlansEntries(EapSettingMapper.toBindVlansEntries(ap.getLanPortSettings()));
            }
        }
        if(CommonUtils.hasLanPoePorts(ap.getDeviceMisc()))
        {
            eBody.setLanPortSettings(EapSettingMapper.toLanPortSettingsConfigs(ap.getLanPortSettings()));
        }
        eBody.setRogueApGlobal(EapSettingMapper.toRogueApGlobal(ap.isRogueStatus()));
        // The boolean passed to the mapper is true for the 2G radio and false for the 5G one, for
        // both the basic and the load-balance settings.
        eBody.setWirelessBasic2G(EapSettingMapper.toWirelessBasicConfig(ap.getRadio(), true));
        eBody.setWirelessBasic5G(EapSettingMapper.toWirelessBasicConfig(ap.getRadio5g(), false));
        eBody.setLoadBalance2G(EapSettingMapper.toLoadBalanceConfig(ap.getLoadBalance(), true));
        eBody.setLoadBalance5G(EapSettingMapper.toLoadBalanceConfig(ap.getLoadBalance5g(), false));
        eBody.setRogueApSetting(EapSettingMapper.toRogueApConfigs(siteTrustService.getThreadSiteTrustList()));
        // The client list combines the site's blocked clients with those ClientControlCache holds
        // for this MAC.
        eBody.setClientOperation(SettingObjectBuilder.newClientControlList(clientBlockService.getSiteBlockClients(SiteHolder.getThreadSite()), ClientControlCache.getClients(apMac)));
        eBody.setAccessControlRules(EapSettingMapper.toAccessControlRules(subnetService.getSiteSubnets()));
        eBody.setRssi2G(EapSettingMapper.toRadioRssi(ap.getRssi()));
        eBody.setRssi5G(EapSettingMapper.toRadioRssi(ap.getRssi5g()));
        // Default sequence id for a full build; a pending restore below replaces it with 65536.
        eBody.setSequenceId(65533);
        
        // SSID configs come from each radio's WLAN group, index 0 for 2G and 1 for 5G, before the
        // AP's per-SSID overrides are applied.
        SsidConfig ssid2G = eapConfigBuilder.createSsidConfigByIndex(0, ap.getWlanGroupId2G());
        eBody.setSsid2G(ssid2G);
        SsidConfig ssid5G = eapConfigBuilder.createSsidConfigByIndex(1, ap.getWlanGroupId5G());
        eBody.setSsid5G(ssid5G);
        
        // applySsidOverrides removes matched entries from the lists it is given, here the AP
        // object's own override lists.
        if (ssid2G != null)
            applySsidOverrides(ssid2G.getSsid(), ap.getSsidOverrides());
        if (ssid5G != null)
            applySsidOverrides(ssid5G.getSsid(), ap.getSsidOverrides5g());

        // Rate limits are built from the WLAN groups without the AP's SSID overrides.
        List<SsidRateLimit> limit2G = eapConfigBuilder.createSsidRateLimitList(0, ap.getWlanGroupId2G());
        eBody.setLimits2G(limit2G);
        List<SsidRateLimit> limits5G = eapConfigBuilder.createSsidRateLimitList(1, ap.getWlanGroupId5G());
        eBody.setLimits5G(limits5G);
        
        eBody.setClientRateConfig(eapConfigBuilder.createClientRateConfig(ap.getSite()));
        
        if(ap.getTrunkSetting() != null)
        {
            eBody.setTrunkConfig(EapSettingMapper.toTrunkConfig(ap.getTrunkSetting()));
        }
        
        Integer region = ap.getDeviceMisc().getCustomizeRegion();
        eBody.setRegion(region);
        // Mesh is filled only on mesh-capable devices; the template passed is whatever mesh
        // createEapConfigBody put in the body.
        if(CommonUtils.supportsMesh(ap.getDeviceMisc()))
        {
            Mesh mesh = eapConfigBuilder.createMeshFromTemplate(eBody.getMesh(), ap.getMac());
            eBody.setMesh(mesh);
        }
        
        // A restore mark of 1 for this MAC is consumed once: the body gets sequence id 65536 and
        // the mark is removed, so a later build uses 65533 unless the MAC is marked again.
        if(RestoreRegistry.getItemStatus(apMac).intValue() == 1)
        {
            eBody.setSequenceId(65536);
            RestoreRegistry.unmark(apMac);
        }
        
        // The old records are replaced and the flag is set under the per-AP lock, so a
        // concurrent refreshRecord on the same AP cannot add a second PENDING record in between.
        Object apSiteLock = LockRegistry.getLock(apMac);
        synchronized (apSiteLock) {
            // delete all old records that are not being sent
            Query query = new Query();
            Criteria criteria = new Criteria();
            // A SENDING record survives the rebuild; PENDING and BACKUP records of the MAC are
            // found and deleted one by one.
            criteria = Criteria.where("apMac").is(apMac).and("status").ne(SettingStatus.SENDING);
            query.addCriteria(criteria);
            List<SettingRecord> settingRecords = mongoTemplate.find(query, SettingRecord.class);
            if (!CollectionUtils.isEmpty(settingRecords)) {
                logger.info("delete old invalid records for {}", apMac);
                for (SettingRecord record : settingRecords) {
                    recordRepository.delete(record);
                }
            }
            // The new record is PENDING even when a SENDING record remains; while that SENDING
            // record exists, later refreshRecord calls write to BACKUP rather than to this record.
            SettingRecord record = new SettingRecord();
            record.setApMac(apMac);
            record.setContent(JsonUtils.toJson(eBody));
            record.setStatus(SettingStatus.PENDING);
            recordRepository.save(record);
            logger.debug("change record status to true for mac : "+apMac);
            StatusTracker.setFlag(apMac);
        }
    }
    
    /**
     * Queues a minimal PENDING record for an AP, holding only the time setting and, on
     * mesh-capable devices, the mesh, with sequence id 65533. Existing records are not removed,
     * and the save happens before the per-AP lock is taken; only the StatusTracker flag is set
     * under the lock.
     */
    @Override
    public void initRecordForSameVersion(Ap ap)
    {
        if(null == ap){
            return;
        }
        SiteHolder.cloneApSiteToThreadSite(ap.getMac());
        String siteId = SiteHolder.getThreadSite();
        String apMac = ap.getMac();
        EapConfigBody eBody = new EapConfigBody();
        eBody.setSequenceId(65533);
        
        eBody.setTimeSetting(eapConfigBuilder.createTimeZoneConfig());
        
        if(CommonUtils.supportsMesh(ap.getDeviceMisc()))
        {
            MeshSetting meshTemplate = siteSettingService.getMeshSetting();
            // The site mesh setting seeds the mesh; when it is missing an error is logged and
            // createMeshFromTemplate receives the body's still-unset mesh.
            if (meshTemplate != null) {
                Mesh mesh = eapConfigBuilder.createMeshFromSetting(meshTemplate);
                eBody.setMesh(mesh);
            }else {
                logger.error("Missing meshSetting of site {}.", siteId);
            }
            Mesh tmpMesh = eapConfigBuilder.createMeshFromTemplate(eBody.getMesh(),ap.getMac());
            eBody.setMesh(tmpMesh);
        }
        
        SettingRecord record = new SettingRecord();
        record.setApMac(apMac);
        record.setContent(JsonUtils.toJson(eBody));
        record.setStatus(SettingStatus.PENDING);
        recordRepository.save(record);
        Object apSiteLock = LockRegistry.getLock(apMac);
        synchronized (apSiteLock) {
            logger.debug("change record status to true for mac : "+apMac);
            StatusTracker.setFlag(apMac);
        }
    }
    
    /**
     * Overwrites each SSID with the AP's override of the same index, removing each matched
     * override from the given list as it is used. If an SSID has no override, a warning is logged
     * and that SSID and all after it are left unchanged. The size assert is checked only when
     * assertions are enabled.
     */
    private void applySsidOverrides(List<SsidC> ssids, List<SsidOverride> ssidOverrides) {
        if (ssids == null || ssidOverrides == null)
            return;
        assert ssids.size() == ssidOverrides.size();
        for (int i = 0; i < ssids.size(); i++) {
            SsidC ssid = ssids.get(i);
            SsidOverride override = null;
            for (int j = 0; j < ssidOverrides.size(); j++) {
                if (ssidOverrides.get(j).getIndex() == ssid.getId()) {
                    override = ssidOverrides.remove(j);
                }
            }
            if (override == null) {
                logger.warn("Unexpected null ponit occured while build override info for ssid.");
                return;
            }
            // Disabled overrides leave the SSID as built from the group.
            if (override.isEnable()) {
                ssid.setSsidName(override.getSsid());
                // The VLAN is taken only when the override enables it and gives an id.
                if (override.isVlanEnable() && override.getVlanId() != null)
                    ssid.setVlanId(override.getVlanId());
                // Security mode 3 takes the override's PSK when one is set, while an empty
                // override PSK switches a mode-3 SSID to mode 0; other modes are not touched.
                if (!StringUtil.isEmpty(override.getPsk())) {
                    if(ssid.getSecurityMode()==3)
                    {
                        ssid.setPskKey(override.getPsk());
                    }
                }
                else {
                    if(ssid.getSecurityMode()==3)
                    {
                        ssid.setSecurityMode(0);
                    }
                }
            }
        }
    }


    /**
     * 根据传过来等setting数据，将它`merge`到原record上，并返回修改后的record。
     * @param settingRecord 可能为null
     * @param settingTarget
     * @param settingObj
     * @return
     */
    private Map<String, Object> mergeSettingRecord(String refreshMac, SettingRecord settingRecord, String settingTarget, Object settingObj){
        // Merges settingObj into the content of the given record, or into a fresh map when there
        // is none, and returns the full content map. The child key names the list inside the
        // section that is merged per entry; a null child key means the section is replaced whole.
        String childKey = getChildKey(settingTarget, settingObj);
        Map<String, Object> settingMap = new HashMap<>();
        // With no record the section is stored as given, except SSIDs, which go through
        // buildSsidConfig to apply this AP's overrides.
        if (settingRecord == null){
            // build new
            if (settingTarget.equals("ssid_2G") || settingTarget.equals("ssid_5G"))
                settingMap.put(settingTarget, buildSsidConfig(refreshMac, (SsidConfig)settingObj, settingTarget.equals("ssid_2G")));
            else
                settingMap.put(settingTarget, settingObj);
        }else {
            settingMap = JsonUtils.toMap(settingRecord.getContent());
            // Content that yields no map is replaced by a map with only this section, taken as
            // given even for SSIDs.
            if(settingMap ==null)
            {
                settingMap = new HashMap<>();
                settingMap.put(settingTarget, settingObj);
            }else {
                // Mesh is merged field by field against the stored mesh and returned at once,
                // skipping the child-key logic.
                if(settingTarget.equals("mesh"))
                {
                    Mesh setting = (Mesh)settingObj;
                    Mesh dbRecord = null;
                    if(settingMap.get(settingTarget)!=null)
                    {
                        dbRecord = JsonUtils.fromJson(JsonUtils.toJson(settingMap.get(settingTarget)), Mesh.class);
                    }
                    Mesh newMesh = mergeMeshConfig(setting, dbRecord);
                    settingMap.put(settingTarget, newMesh);
                    return settingMap;
                }
                Object db = settingMap.get(settingTarget);
                // A section not yet stored, or one with no child key (clientConfig, rogueApSetting
                // or an unknown target), is replaced whole.
                if (db == null || childKey == null){
                    if (settingTarget.equals("ssid_2G") || settingTarget.equals("ssid_5G"))
                        settingMap.put(settingTarget, buildSsidConfig(refreshMac, (SsidConfig)settingObj, settingTarget.equals("ssid_2G")));
                    else
                        settingMap.put(settingTarget, settingObj);
                } else{
                    // The stored section is a nested map parsed from the record's JSON; its child
                    // list is read from it and put back after merging.
                    HashMap<String, Object> recordMap = (HashMap<String, Object>) db;
                    Object oldRecord = recordMap.get(childKey);
                    // No stored child list yet: the incoming list is taken as is, for roaming from
                    // the setting's neighbour lists and for the others from the field named by the
                    // child key in the setting's JSON.
                    if(oldRecord == null){
                        if(settingTarget.equals("roaming")){
                            recordMap.put(childKey, ((IssuedRoamingInfo)settingObj).getApNeighborLists());
                            return settingMap;
                        }
                        // Example: for macFilterList with child key 'rule', the 'rule' array of
                        // the incoming MacFilterConfig becomes the stored list.
                        Object childSetting = JSONObject.fromObject(JsonUtils.toJson(settingObj)).get(childKey);
                        recordMap.put(childKey, childSetting);
                        settingMap.put(settingTarget, recordMap);

                    }else {
                        // A null merge result means the queued changes cancelled out to nothing,
                        // so the whole section is removed from the content.
                        Object mergedChild = mergeSettingValue(recordMap.get(childKey), settingObj, settingTarget,settingRecord.getApMac());
                        if (mergedChild == null)
                            settingMap.remove(settingTarget);
                        else{
                            recordMap.put(childKey, mergedChild);
                            settingMap.put(settingTarget, recordMap);
                        }
                    }
                }
            }
    
        }
        return settingMap;
    }

    /**
     * 合并实际内容的子项
     * @param oldChildSetting
     * @param setting
     * @param settingTarget
     * @return
     */
    private Object mergeSettingValue(Object oldChildSetting, Object setting, String settingTarget, String apMac){

        // Converts the stored child list to typed entries for the target and hands it to the
        // matching merge; unknown targets return the stored value unchanged.
        Object merged = oldChildSetting;
        switch (settingTarget){
            case "ssid_2G":
            case "ssid_5G":
                List<SsidC> ssidList = JsonUtils.toList(JsonUtils.toJson(oldChildSetting), SsidC.class);
                merged = mergeSsidConfig(ssidList, (SsidConfig)setting, apMac, "ssid_2G".equals(settingTarget));
                break;
            case "portalFreePolicyConfig":
               // Whether stored entries are read as URL or IP portal policies follows the incoming
               // setting: a non-empty URL list selects URL entries, matching the child key
               // getChildKey picked for the same setting.
               List<CommonCloneable> portalFree = null;
               if(setting != null)
               {
                   PortalFreePolicyConfig config = (PortalFreePolicyConfig)setting;
                   if(config.getURLPortalFreePolicy()!=null && config.getURLPortalFreePolicy().size()>0)
                   {
                       List<URLPortalFreePolicy> dbUrlPortalFreePolicy =
                               JsonUtils.toList(JsonUtils.toJson(oldChildSetting), URLPortalFreePolicy.class);
                       portalFree = (List) dbUrlPortalFreePolicy;
                   }else {
                       List<PortalFreePolicy> dbPortalFreePolicy =
                               JsonUtils.toList(JsonUtils.toJson(oldChildSetting), PortalFreePolicy.class);
                       portalFree = (List) dbPortalFreePolicy;
                   }
               }else {
                   // A null setting gives an empty stored list and an error log before the merge.
                   portalFree = new ArrayList<CommonCloneable>();
                   logger.error("portalFreePolicyConfig's settingObj is null.");
               }
               
                merged = mergePortalFreePolicy(portalFree, (PortalFreePolicyConfig)setting);
                break;
            case "macFilterList":
                List<MacFilterRule> macRules = JsonUtils.toList(JsonUtils.toJson(oldChildSetting), MacFilterRule.class);
                merged = mergeMacFilterRules(macRules, (MacFilterConfig)setting);
                break;
            case "macFilterAssoc":
                List<MacFilterAssocRule> macAssocRules = JsonUtils.toList(JsonUtils.toJson(oldChildSetting), MacFilterAssocRule.class);
                merged = mergeMacFilterAssocRules(macAssocRules, (MacFilterAssocConfig) setting);
                break;
            case "schedulerList":
                List<SchedulerRule> schedules = JsonUtils.toList(JsonUtils.toJson(oldChildSetting), SchedulerRule.class);
                merged = mergeSchedulerRules(schedules, (SchedulerConfig) setting);
                break;
            case "schedulerAssoc":
                List<SchedulerAssocRule> schedulerAssocRules = JsonUtils.toList(JsonUtils.toJson(oldChildSetting), SchedulerAssocRule.class);
                merged = mergeSchedulerAssocRules(schedulerAssocRules, (SchedulerAssocConfig) setting);
                break;
            case "schedulerAssocAp":
                List<SchedulerAssocApRule> schedulerAssocAps =
                    JsonUtils.toList(JsonUtils.toJson(oldChildSetting), SchedulerAssocApRule.class);
                merged = mergeSchedulerAssocApRules(schedulerAssocAps, (SchedulerAssocAp) setting);
                break;
            case "roaming":
                List<ApNeighborList> neighborLists = JsonUtils.toList(JsonUtils.toJson(oldChildSetting),ApNeighborList.class);
                merged = mergeNeighborLists(neighborLists,(IssuedRoamingInfo) setting);
                break;
            default:
                logger.debug("unknown setting target while merge setting record: " + settingTarget);
                break;

        }

        return merged;
    }

    /**
     * Merges one incoming SSID change into the queued SSID list, keyed by id. An incoming edit not
     * marked as override first takes this AP's enabled override for the same index on its band.
     * Returns null when the list ends empty, which removes the whole SSID section; the stored list
     * is changed in place and the incoming SSID is cloned.
     */
    private Object mergeSsidConfig(List<SsidC> ssidList, SsidConfig setting, String apMac, boolean is2G){// 这里采用引用传递，目前仅在本类调用，建议手动`clone`
        // An empty stored list is not merged into; it comes back as null.
        if(!ssidList.isEmpty()){
            assert setting.getSsid().size() == 1;
            SsidC ssid = (SsidC) setting.getSsid().get(0).clone();
            
            if(ssid.getOperation().equals(3)){
                // check override
                if(ssid.getOverride() != null && ssid.getOverride())
                {
                    //do nothing
                }else {
                    // The AP document is read again to get the current override list of the edited
                    // band.
                    Ap ap = apService.getApDetail(apMac);
                    List<SsidOverride> dbSsidOverrides;
                    if(is2G)
                    {
                        dbSsidOverrides = ap.getSsidOverrides();
                    }else {
                        dbSsidOverrides = ap.getSsidOverrides5g();
                    }
                    if(dbSsidOverrides != null && !dbSsidOverrides.isEmpty())
                    {
                        for(SsidOverride override:dbSsidOverrides)
                        {
                            // Matches override index to SSID id and uses enabled overrides only;
                            // the old name is set to the override name as well.
                            if(override.getIndex() == ssid.getId() && override.isEnable())
                            {
                                ssid.setSsidName(override.getSsid());
                                ssid.setOldSsidName(override.getSsid());
                                if (override.isVlanEnable() && override.getVlanId() != null)
                                    ssid.setVlanId(override.getVlanId());
                                if (!StringUtil.isEmpty(override.getPsk())) {
                                    if(ssid.getSecurityMode()==3)
                                    {
                                        ssid.setPskKey(override.getPsk());
                                    }
                                }
                                else {
                                    if(ssid.getSecurityMode()==3)
                                    {
                                        ssid.setSecurityMode(0);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
            // find, same ssid setting may exists
            boolean found = false;
            for(int i = 0; i < ssidList.size(); i++){
                // Example: stored [{id 2, add, 'Lab'}] plus incoming {id 2, delete} removes both,
                // leaves an empty list and so returns null. Stored [{id 2, edit, old 'Lab'}] plus
                // incoming {id 2, edit, 'Lab2'} keeps one edit whose old name is still 'Lab'.
                if(ssidList.get(i).getId().equals(ssid.getId()))
                {
                    // Delete removes the queued entry. Deleting a queued add cancels both
                    // entries; after any other queued entry the delete is appended below.
                    if (ssid.getOperation() == 2) {
                        if (ssidList.get(i).getOperation() == 1) {
                            found = true;
                        }
                        ssidList.remove(i);
                        break;
                    }
                    else if(ssid.getOperation() == 3){
                        // Editing an SSID that is still a queued add keeps it an add with the new
                        // content and no old name.
                        if(ssidList.get(i).getOperation() == 1){
                            ssid.setOperation(1);
                            ssid.setOldSsidName(null);
                        }
                        else if(ssidList.get(i).getOperation() == 3){
                            // Edit after edit keeps the first old name, so the queued change still
                            // starts from the name before any queued edit; the override marker is
                            // cleared.
                            ssid.setOldSsidName(ssidList.get(i).getOldSsidName());
                            ssid.setOverride(null);
                        }
                        // Any other queued entry with this id, a delete included, is replaced by
                        // the edit.
                        ssidList.set(i, ssid);
                        found = true;
                        break;
                    }
                }
            }
            // Unmatched changes, and adds whose id is already queued, are appended; a delete that
            // cancelled a queued add sets found and is not appended.
            if(!found){
                ssidList.add(ssid);
            }
        }
        if(ssidList.isEmpty())
        {
            return null;
        }
        return ssidList;
    }

    /**
     * Merges one incoming portal free policy change into the stored list of URL or IP policies,
     * keyed by id. With an empty stored list the incoming IP policies are returned as they are,
     * and an incoming URL change leaves the empty list.
     */
    private Object mergePortalFreePolicy(List<CommonCloneable> portalFree, PortalFreePolicyConfig setting){
        if (portalFree.isEmpty()) {
            if (setting.getPortalFreePolicy() != null && setting.getPortalFreePolicy().size() > 0)
            {
                return setting.getPortalFreePolicy();
            } 
        }

        if(!portalFree.isEmpty()){
            if(setting.getURLPortalFreePolicy() != null && setting.getURLPortalFreePolicy().size() > 0)
            {
                assert setting.getURLPortalFreePolicy().size() == 1;
                // The incoming URL policy is cloned, so the setting object is not altered by the
                // merge.
                URLPortalFreePolicy urlPortalFreePolicy = (URLPortalFreePolicy) setting.getURLPortalFreePolicy().get(0).clone();
                boolean found = false;
                for (int i = 0; i < portalFree.size(); i++) {
                    URLPortalFreePolicy p = (URLPortalFreePolicy)portalFree.get(i);
                    if(p.getId().intValue() == urlPortalFreePolicy.getId().intValue())
                    {
                        // A delete of a queued add drops both; a delete of any other queued entry
                        // removes it and is appended carrying the stored entry's old name as its
                        // name.
                        if (urlPortalFreePolicy.getOperation() == 2) {
                            if (p.getOperation() == 1) {
                                found = true;
                            }else {
                                urlPortalFreePolicy.setName(p.getOldName());
                            }
                            portalFree.remove(i);
                            break;
                        }else if(p.getOperation() == 3){
                            urlPortalFreePolicy.setOldName(p.getOldName());
                            portalFree.remove(i--);
                        }
                        // A queued add absorbs the new URL policy values in place and stays an
                        // add. The test reads the stored entry, so an edit just removed above
                        // never takes this branch.
                        if(p.getOperation() == 1){
                            found = true;
                            p.setName(urlPortalFreePolicy.getName());
                            p.setEnable(urlPortalFreePolicy.getEnable());
                            p.setUrl(urlPortalFreePolicy.getUrl());
                            p.setType(urlPortalFreePolicy.getType());
                            break;
                        }
                    }
                }
                // Example: stored [{id 4, edit, old 'Portal'}] and incoming {id 4, edit,
                // 'Portal2'} end as [{id 4, edit, 'Portal2', old 'Portal'}].
                if (!found)
                    portalFree.add(urlPortalFreePolicy);
                return portalFree;
                
            }else {
                // IP policies follow the same rules as URL ones; only the copied fields differ.
                assert setting.getPortalFreePolicy().size() == 1;
                PortalFreePolicy policy = (PortalFreePolicy) setting.getPortalFreePolicy().get(0).clone();
                boolean found = false;
                for (int i = 0; i < portalFree.size(); i++) {
                    PortalFreePolicy p = (PortalFreePolicy)portalFree.get(i);
                    if(p.getId().intValue() == policy.getId().intValue())
                    {
                        
                        if (policy.getOperation() == 2) {
                            if (p.getOperation() == 1) {
                                found = true;
                            }else {
                                policy.setName(p.getOldName());
                            }
                            portalFree.remove(i);
                            break;
                        }
                        else if(p.getOperation() == 3){
                            policy.setOldName(p.getOldName());
                            portalFree.remove(i--);
                        }
                        // A queued add takes the name, source and destination fields, type and
                        // enable flag of the incoming IP policy and stays an add.
                        if(p.getOperation() == 1){
                            found = true;
                            p.setName(policy.getName());
                            p.setDstIp(policy.getDstIp());
                            p.setDstMask(policy.getDstMask());
                            p.setDstPort(policy.getDstPort());
                            p.setEnable(policy.getEnable());
                            p.setSrcIp(policy.getSrcIp());
                            p.setSrcMac(policy.getSrcMac());
                            p.setSrcMask(policy.getSrcMask());
                            p.setType(policy.getType());
                            break;
                        }
                    }
                }
                if (!found)
                    portalFree.add(policy);
                return portalFree;
            }
        }
       
        // Reached only when the stored list is empty and the setting has no IP policies.
        return portalFree;
    }

    /**
     * Merges one incoming MAC filter change into the queued rule list. Entries with a null rule id
     * stand for a whole list and are kept before the address entries, which carry a rule id.
     * Returns null when the list ends empty, removing the section; the incoming rule is cloned and
     * the stored list changed in place.
     */
    private Object mergeMacFilterRules(List<MacFilterRule> rules, MacFilterConfig setting) {
        if (!rules.isEmpty()) {
            assert setting.getRule().size() == 1;
            MacFilterRule rule = (MacFilterRule) setting.getRule().get(0).clone();
            boolean found = false;
            
            // Case 1. rule of a macfilter list
            if (rule.getRuleId() == null) {

                // Deleting a list removes every queued entry of that list id, its address entries
                // included. A queued add of the list itself cancels the delete; otherwise
                // RuleFieldCopier.copyNewFields is applied to the incoming rule and the queued
                // list entry before that entry is removed.
                if (rule.getOperation() == 2) {
                    for (int i = 0; i < rules.size(); i++) {
                        MacFilterRule r = rules.get(i);
                        if (r.getListId().intValue() == rule.getListId().intValue()) {
                            if (r.getRuleId() == null) {
                                if (r.getOperation() == 1)
                                    found = true;
                                else{
                                    RuleFieldCopier.copyNewFields(RuleType.MACFILTER, rule, r);
                                }
                            }
                            rules.remove(i--);
                        }
                    }
                }
                // Editing a list: a queued edit of the list is removed and copyOldFields applied,
                // a queued add of the list takes the new list name and stays an add, and queued
                // address entries of the list take the new list name.
                if (rule.getOperation() == 3) {
                    for (int i = 0; i < rules.size(); i++) {
                        MacFilterRule r = rules.get(i);
                        if (r.getListId().intValue() == rule.getListId().intValue()) {
                            if (r.getRuleId() == null ) {
                                // Stepping i back keeps the loop on the element shifted into this
                                // slot; r still refers to the removed edit, so the add test below
                                // is false for it.
                                if(r.getOperation() == 3){
                                    rules.remove(i--);
                                    RuleFieldCopier.copyOldFields(RuleType.MACFILTER, rule, r);
                                }
                                if(r.getOperation() == 1){
                                    found = true;
                                    r.setListName(rule.getListName());
                                    rules.set(i, r);
                              }
                            }
                            else{
                                r.setListName(rule.getListName());
                                rules.set(i, r);
                            }
                        }
                    }
                }
            }
            // Case 2, edit/delete macfilter address
            else {
                // Address entries match on both list id and rule id.
                for (int i = 0; i < rules.size(); i++) {
                    MacFilterRule r = rules.get(i);
                    if (r.getListId().intValue() == rule.getListId().intValue() && r.getRuleId() != null) {
                        if (r.getRuleId().intValue() == rule.getRuleId().intValue()) {
                            // Deleting an address cancels a queued add of it; otherwise
                            // copyNewFields is applied, the queued entry removed and the delete
                            // appended below.
                            if (rule.getOperation() == 2) {
                                if(r.getOperation() ==1)
                                {
                                    found = true;
                                }else {
                                    RuleFieldCopier.copyNewFields(RuleType.MACADDRESS, rule, r);
                                }
                                rules.remove(i);
                                break;
                            }
                            // Editing a queued add keeps it an add with the old list name and old
                            // MAC cleared; editing a queued edit keeps the earlier old fields
                            // through copyOldFields.
                            if (rule.getOperation() == 3){
                                if(r.getOperation() ==1)
                                {
                                    rule.setOperation(1);
                                    rule.setOldListName(null);
                                    rule.setOldMac(null);
                                }else {
                                    logger.debug("mac address merge: edit to edit: "+rule.toString());
                                    RuleFieldCopier.copyOldFields(RuleType.MACADDRESS, rule, r);
                                    logger.debug("After convert :"+rule.toString());
                                }
                                rules.set(i, rule);
                                found = true;
                                break;
                            }
                        }
                    }
                }
            }
            
            // New list entries are inserted before the first address entry and address entries go
            // to the end. Example: [L1, L2, A1] plus new list L3 gives [L1, L2, L3, A1].
            if (!found) {
                if (rule.getRuleId() == null) {
                    // adjust new 
                    int adjust = findMacFilterInsertIndex(rules);
                    rules.add(adjust, rule);
                } else {
                    rules.add(rule);
                }
            }
        }
        if(rules.isEmpty())
        {
            rules = null;
        }
        return rules;
    }

    /**
     * Index of the first entry with a rule id, or the list size when there is none; an empty list
     * gives 0.
     */
    private Integer findMacFilterInsertIndex(List<MacFilterRule> rules) {
        assert rules != null;
        for (int i = 0; i < rules.size(); i++) {
            if (rules.get(i).getRuleId() != null)
                return i;
        }
        return rules.size();
    }

    /**
     * Merges one scheduler change by the same rules as mergeMacFilterRules, keyed by profile id
     * and rule id. The differences: an edited queued profile add is also moved to the insert
     * index, and an edited queued time add only has its operation set back to add.
     */
    private Object mergeSchedulerRules(List<SchedulerRule> rules, SchedulerConfig setting) {
        if (!rules.isEmpty()) {
            assert setting.getRule().size() == 1;
            SchedulerRule rule = (SchedulerRule) setting.getRule().get(0).clone();
            boolean found = false;

            // Case 1. rule of a scheduler profile
            if (rule.getRuleId() == null) {

                if (rule.getOperation() == 2) {
                    for (int i = 0; i < rules.size(); i++) {
                        SchedulerRule r = rules.get(i);
                        if (r.getProfileId().intValue() == rule.getProfileId().intValue()) {
                            if (r.getRuleId() == null) {
                                if (r.getOperation() == 1)
                                {
                                    found = true;
                                }else {
                                    RuleFieldCopier.copyNewFields(RuleType.SCHEDULER, rule, r);
                                }
                            }
                            rules.remove(i--);
                        }
                    }
                }
                if (rule.getOperation() == 3) {
                    for (int i = 0; i < rules.size(); i++) {
                        SchedulerRule r = rules.get(i);
                        if (r.getProfileId().intValue() == rule.getProfileId().intValue()) {
                            if (r.getRuleId() == null ) {
                                if(r.getOperation() == 3){
                                    rules.remove(i--);
                                    RuleFieldCopier.copyOldFields(RuleType.SCHEDULER, rule, r);
                                }
                                if(r.getOperation() == 1){
                                    found = true;
                                    r.setProfileName(rule.getProfileName());
                                    rules.remove(i);
                                    int adjustedIndex = findSchedulerInsertIndex(rules);
                                    // Moving the queued add to the first time-entry position keeps
                                    // profile entries ahead of time entries. Example: [T1, P7]
                                    // with P7 a queued add: P7 is removed, reinserted at 0 giving
                                    // [P7, T1], i becomes 1, and the loop then ends without
                                    // visiting T1 again.
                                    rules.add(adjustedIndex, r);
                                    // if we adjust rule to former index
                                    i = adjustedIndex < i ? adjustedIndex + 1 : i;
                                }
                            }
                            else{
                                r.setProfileName(rule.getProfileName());
                                rules.set(i, r);
                            }
                        }
                    }
                }
            }
            // Case 2, edit/delete scheduler time
            else {
                for (int i = 0; i < rules.size(); i++) {
                    SchedulerRule r = rules.get(i);
                    if (r.getProfileId().intValue() == rule.getProfileId().intValue() && r.getRuleId() != null) {
                        if (r.getRuleId().intValue() == rule.getRuleId().intValue()) {
                            if (rule.getOperation() == 2) {
                                if(r.getOperation() ==1)
                                {
                                    found = true;
                                }else {
                                    RuleFieldCopier.copyNewFields(RuleType.SCHEDULERTIME, rule, r);
                                }
                                rules.remove(i);
                                break;
                            }
                            // Unlike the MAC address case, no old fields are cleared when a queued
                            // add is edited.
                            if (rule.getOperation() == 3){
                                if(r.getOperation() ==1)
                                {
                                    rule.setOperation(1);
                                }else {
                                    RuleFieldCopier.copyOldFields(RuleType.SCHEDULERTIME, rule, r);
                                }
                                rules.set(i, rule);
                                found = true;
                                break;
                            }
                        }
                    }
                }
            }

            // Same placement as for MAC filter lists: profile entries before the first time entry,
            // time entries at the end.
            if (!found) {
                if (rule.getRuleId() == null)
                    rules.add(findSchedulerInsertIndex(rules), rule);
                else
                    rules.add(rule);
            }
        }
        if(rules.isEmpty())
        {
            rules = null;
        }
        return rules;
    }
    /**
     * Same rule as findMacFilterInsertIndex: the first index with a rule id, else the list size.
     */
    private Integer findSchedulerInsertIndex(List<SchedulerRule> rules) {
        assert rules != null;
        for (int i = 0; i < rules.size(); i++) {
            if (rules.get(i).getRuleId() != null)
                return i;
        }
        return rules.size();
    }

    /**
     * Per-AP scheduler rules are keyed by AP MAC: a match is replaced by the incoming rule,
     * otherwise it is appended, and the incoming rule is used without cloning. An empty stored
     * list is returned unchanged, so the incoming rule is not added.
     */
    private Object mergeSchedulerAssocApRules(List<SchedulerAssocApRule> aprules,
        SchedulerAssocAp setting){
        if (!aprules.isEmpty()){
            assert setting.getRule().size() == 1;
            SchedulerAssocApRule rule = setting.getRule().get(0);
            boolean found = false;
            for (int i = 0; i < aprules.size(); i++){
                SchedulerAssocApRule r = aprules.get(i);

                if (r.getMac().equals(rule.getMac())){
                    aprules.set(i, rule);
                    found = true;
                    break;
                }
            }
            if (!found)
                aprules.add(rule);
        }
        return aprules;
    }

    /**
     * Per-SSID scheduler rules are keyed by SSID name plus band; the incoming rule replaces a
     * match or is appended. An empty stored list comes back empty rather than null, so the section
     * is not removed.
     */
    private Object mergeSchedulerAssocRules(List<SchedulerAssocRule> rules, SchedulerAssocConfig setting){
        if (!rules.isEmpty()){
            assert setting.getRule().size() == 1;
            SchedulerAssocRule rule = setting.getRule().get(0);
            boolean found = false;
            for (int i = 0; i < rules.size(); i++){
                SchedulerAssocRule r = rules.get(i);
                if (rules.get(i).getSsid().equals(rule.getSsid())
                        && r.getBand().equals(rule.getBand())) {
                    rules.set(i, rule);
                    found = true;
                    break;
                }
            }
            if (!found)
                rules.add(rule);
        }
        return rules;
    }

    /**
     * MAC filter association rules use the same key, SSID name plus band, and the same
     * replace-or-append rule. Example: stored [{'Guest', band 0}] and incoming {'Guest', band 1}
     * give two rules.
     */
    private Object mergeMacFilterAssocRules(List<MacFilterAssocRule> rules, MacFilterAssocConfig setting){
        if (!rules.isEmpty()){
            assert setting.getRule().size() == 1;
            MacFilterAssocRule rule = setting.getRule().get(0);
            boolean found = false;
            for (int i = 0; i < rules.size(); i++){
                MacFilterAssocRule r = rules.get(i);
                if (r.getSsid().equals(rule.getSsid())
                        && r.getBand().equals(rule.getBand())) {
                    rules.set(i, rule);
                    found = true;
                    break;
                }
            }
            if (!found)
                rules.add(rule);
        }
        return rules;
    }
    
    /**
     * Neighbour lists are keyed by BSSID: an incoming setting with exactly one list replaces the
     * stored list with the same BSSID or is appended; any other count, or none, leaves the stored
     * lists unchanged, as does an empty stored list.
     */
    private Object mergeNeighborLists(List<ApNeighborList> neighborList, IssuedRoamingInfo setting)
    {
        if(!neighborList.isEmpty())
        {
            if(null == setting.getApNeighborLists() || 1 != setting.getApNeighborLists().size()){
                // do nothing
            }else {
                ApNeighborList temp = setting.getApNeighborLists().get(0);
                boolean found = false;
                for(int i = 0;i < neighborList.size();i++)
                {
                    if(neighborList.get(i).getBssid().equals(temp.getBssid()))
                    {
                        neighborList.set(i, temp);
                        found = true;
                        break;
                    }
                }
                if(!found)
                {
                    neighborList.add(temp);
                }
            }
          //add or merge
        }
        return neighborList;
    }

    /**
     * Twelve targets take the merge path; clientConfig, rogueApSetting and mesh have no child key,
     * so they are replaced whole or, for mesh, merged by mergeMeshConfig, yet they still go
     * through that path's record creation.
     */
    private boolean isSpecialSettingTarget(String settingTarget){
        if (settingTarget.equals("ssid_2G")
                || settingTarget.equals("ssid_5G")
                || settingTarget.equals("portalFreePolicyConfig")
                || settingTarget.equals("macFilterList")
                || settingTarget.equals("schedulerList")
                || settingTarget.equals("schedulerAssocAp")
                || settingTarget.equals("macFilterAssoc")
                || settingTarget.equals("schedulerAssoc")
                || settingTarget.equals("clientConfig")
                || settingTarget.equals("rogueApSetting")
                || settingTarget.equals("roaming")
                || settingTarget.equals("mesh"))
            return true;
        return false;
    }

    /**
     * 获取子项名
     * @param settingTarget
     * @param settingObj
     * @return
     */
    private String getChildKey(String settingTarget, Object settingObj){

        // Maps a target to the key of the list merged entry by entry inside its section; null
        // means no per-entry merge.
        switch (settingTarget){
            case "ssid_2G":
            case "ssid_5G":
                return "ssid";
            // Portal free policies use 'urlPortalFreePolicy' when the setting carries a non-empty
            // URL list and 'portalFreePolicy' otherwise, a null setting included.
            case "portalFreePolicyConfig":
                String result = "portalFreePolicy";
                if(settingObj != null)
                {
                    PortalFreePolicyConfig config = (PortalFreePolicyConfig)settingObj;
                    if(config.getURLPortalFreePolicy() != null && config.getURLPortalFreePolicy().size()>0)
                    {
                        result = "urlPortalFreePolicy";
                    }
                }
                return result;
            case "macFilterList":
            case "schedulerList":
            case "schedulerAssocAp":
            case "schedulerAssoc":
            case "macFilterAssoc":
                return "rule";
            case "mesh":
            case "clientConfig": 
            case "rogueApSetting":
                return null;
            case "roaming":
                return "neighborList";
                // Unknown targets log a warning and are replaced whole by the caller.
                default:
                logger.warn("failed to get setting child for setting target : " + settingTarget);
                return null;
        }
    }

    /**
     * Builds a one-SSID config for a section that has no stored list yet, keeping the radio id.
     * The SSID is cloned; an edit marked as override only loses that marker, while any other edit
     * takes this AP's enabled override for the same index.
     */
    private SsidConfig buildSsidConfig(String apId, SsidConfig ssid, boolean is2G){
        SsidConfig ssidConfig = new SsidConfig();
        ssidConfig.setRadioId(ssid.getRadioId());

        assert ssid.getSsid().size() == 1;
        SsidC temp = (SsidC) ssid.getSsid().get(0).clone();

        if(temp.getOperation().equals(3)){
            if (temp.getOverride() != null && temp.getOverride())
            {
                temp.setOverride(null);
            }
            else
            {
                // The override list is chosen by band from the AP document, and the same name, old
                // name, VLAN and PSK rules apply as in mergeSsidConfig.
                Ap ap = apService.getApDetail(apId);
                List<SsidOverride> dbSsidOverrides;
                if(is2G)
                {
                    dbSsidOverrides = ap.getSsidOverrides();
                }else {
                    dbSsidOverrides = ap.getSsidOverrides5g();
                }
                if(dbSsidOverrides != null && !dbSsidOverrides.isEmpty())
                {
                    for(SsidOverride override:dbSsidOverrides)
                    {
                        if(override.getIndex() == temp.getId() && override.isEnable())
                        {
                            temp.setSsidName(override.getSsid());
                            temp.setOldSsidName(override.getSsid());
                            if (override.isVlanEnable() && override.getVlanId() != null)
                                temp.setVlanId(override.getVlanId());
                            if (!StringUtil.isEmpty(override.getPsk())) {
                                if(temp.getSecurityMode()==3)
                                {
                                    temp.setPskKey(override.getPsk());
                                }
                            }
                            else {
                                if(temp.getSecurityMode()==3)
                                {
                                    temp.setSecurityMode(0);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Always a single-element list; other SSIDs in the incoming config are ignored.
        ssidConfig.setSsid(Collections.singletonList(temp));

        return ssidConfig;
    }
    
    /**
     * Maps a global SSID name to the name of this AP's enabled override for it on the band, where
     * band 0 selects the 2G overrides and any other value the 5G ones. An unknown AP, no overrides
     * or no match returns the name unchanged. Example: an override of global 'Corp' named
     * 'Corp-East' turns 'Corp' into 'Corp-East'.
     */
    private String resolveSsidOverride(String apMac, String ssid, int band)
    {
        Ap ap = apService.getApDetail(apMac);
        if(ap == null){
            return ssid;
        }
        List<SsidOverride> list = (band==0?ap.getSsidOverrides():ap.getSsidOverrides5g());
        if(CollectionUtils.isEmpty(list))
        {
            return ssid;
        }
        for(SsidOverride so : list)
        {
            if(so.isEnable() && so.getGlobalSsid().equals(ssid))
            {
                return so.getSsid();
            }
        }
        return ssid;
    }
    
    /**
     * True when the name equals the override name of one of this AP's enabled overrides on the
     * band; it keeps association rules that already point at an override SSID from being
     * reassigned.
     */
    private boolean isSsidOverrideName(String apMac, String ssid, int band)
    {
        Ap ap = apService.getApDetail(apMac);
        if(ap == null){
            return false;
        }
        List<SsidOverride> list = (band==0?ap.getSsidOverrides():ap.getSsidOverrides5g());
        if(CollectionUtils.isEmpty(list))
        {
            return false;
        }
        for(SsidOverride so : list)
        {
            if(so.isEnable() && so.getSsid() != null && so.getSsid().equals(ssid))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * The first argument is the stored roaming entry after mergeSettingRecord and the second the
     * incoming IssuedRoamingInfo. The result keeps the other fields of the stored entry and takes
     * each of the four flags from the incoming setting when it is non-null; a missing stored entry
     * starts from an empty IssuedRoamingInfo.
     */
    private IssuedRoamingInfo mergeRoamingInfo(Object incoming,Object mergedValue)
    {
        IssuedRoamingInfo issued = JsonUtils.fromJson(JsonUtils.toJson(incoming), IssuedRoamingInfo.class);
        if(null == issued)
        {
            issued = new IssuedRoamingInfo();
        }
        IssuedRoamingInfo temp = (IssuedRoamingInfo)mergedValue;
        if(null != temp.getFastRoaming())
        {
            issued.setFastRoaming(temp.getFastRoaming());
        }
        if(null != temp.getDualBand11kReport())
        {
            issued.setDualBand11kReport(temp.getDualBand11kReport());
        }
        if(null != temp.getForceDisassociation())
        {
            issued.setForceDisassociation(temp.getForceDisassociation());
        }
        if(null != temp.getRequestNeighbor())
        {
            issued.setRequestNeighbor(temp.getRequestNeighbor());
        }
        return issued;
    }
    
    /**
     * Merges an incoming mesh setting over the stored one. With no stored mesh, or an incoming
     * isNewConfig of 1, the incoming mesh replaces it whole. Otherwise the stored isNewConfig is
     * kept, null fields and an empty child list are filled from the stored mesh, and stored child
     * APs absent from the incoming list are appended.
     */
    private Mesh mergeMeshConfig(Mesh setting, Mesh dbRecord)
    {
        if(dbRecord == null)
        {
            return setting;
        }
        if(setting.getIsNewConfig() == 1)
        {
            return setting;
        }
        // isNewConfig is taken from the stored mesh here, so once stored it is not changed by an
        // incoming update unless that update sets it to 1.
        setting.setIsNewConfig(dbRecord.getIsNewConfig());
        if(setting.getConfigMesh() == null)
        {
            setting.setConfigMesh(dbRecord.getConfigMesh());
        }
        if(setting.getConfigTargetIP() == null)
        {
            setting.setConfigTargetIP(dbRecord.getConfigTargetIP());
        }
        // When the incoming child list is empty, the stored list is reused as is; every MAC is
        // then in the set below and nothing is appended twice.
        if(CollectionUtils.isEmpty(setting.getConfigChildAPList()))
        {
            setting.setConfigChildAPList(dbRecord.getConfigChildAPList());
        }
        if(!CollectionUtils.isEmpty(setting.getConfigChildAPList()))
        {
            List<ConfigChildAP> aps = setting.getConfigChildAPList();
            // count the child aps to add, then append the ones from the db record
            Set<String> sets = new HashSet<>();
            // count holds the number of action-1 children; stored action-1 children are appended
            // only while it is below 4, so they do not raise the total past 4, though the incoming
            // list alone may exceed it.
            int count = 0;
            for(ConfigChildAP ap : aps)
            {
                sets.add(ap.getMac());
                if(ap.getAction() == 1)
                {
                    count++;
                }
            }
            if(!CollectionUtils.isEmpty(dbRecord.getConfigChildAPList()))
            {
                List<ConfigChildAP> appendAPList = dbRecord.getConfigChildAPList();
                for(ConfigChildAP ap : appendAPList)
                {
                    if(!sets.contains(ap.getMac()))
                    {
                        
                        // Example: the incoming list has three action-1 children and the stored
                        // list two more: the first is appended (count 3 to 4) and the second
                        // dropped. Stored children with any other action are always appended.
                        if(ap.getAction()==1)
                        {
                            if(count<4)
                            {
                                aps.add(ap);
                            }
                            count++;
                        }else {
                            aps.add(ap);
                        }
                    }
                    
                }
            }
            setting.setConfigChildAPList(aps);
        }
        return setting;
    }
    
    // if apply roaming setting changed,it need merge
    private boolean hasRoamingChange(String settingTarget, Object setting){
        // Returns false only for a roaming setting whose fastRoaming, dualBand11kReport and
        // forceDisassociation are all null; requestNeighbor is not checked, and every other target
        // returns true.
        boolean isToMerge = true;
        if(settingTarget.equals("roaming")){
            IssuedRoamingInfo temp = (IssuedRoamingInfo) setting;
            if(temp.getFastRoaming() == null && temp.getDualBand11kReport() == null && temp.getForceDisassociation() == null){
                isToMerge = false;
            }
        }
        return isToMerge;

    }
}
