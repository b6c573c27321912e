/*
 * Keeps a queue of configuration changes for each AP as SettingRecord documents and folds each new
 * change into the body that is waiting to be sent. An AP's records use the PENDING, SENDING and
 * BACKUP statuses. A change that arrives while a SENDING record exists goes into a BACKUP record,
 * and deleteRecord turns that BACKUP record into PENDING once the sending record is removed. The
 * per-AP refreshRecord does the core work under a per-MAC lock: it loads the queued content as a
 * JSON map, replaces a whole section or merges list-valued sections entry by entry, re-resolves
 * dependent rule names, saves the record and refreshes the AP's version. The site-wide and
 * query-driven overloads repeat that per-AP step on one background thread, and initApRecord builds
 * a complete first body from the AP and the site settings. RecordSendHolder is flagged whenever a
 * record is queued for an AP and cleared when its records are deleted.
 */
package com.elranex.eap.monitor.record.service.impl;

import com.elranex.eap.builder.SettingObjectBuilder;
import com.elranex.eap.concurrent.mongo.MongodbWriteLockHolder;
import com.elranex.eap.context.SiteHolder;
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
import com.elranex.eap.domain.eapsetting.UserAccountConfig;
import com.elranex.eap.domain.globalsetting.Profile;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.globalsetting.StationMacList;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.domain.record.SettingRecord;
import com.elranex.eap.domain.record.SettingVersion;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.monitor.globalsetting.service.AccessControlServiceI;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingServiceI;
import com.elranex.eap.monitor.globalsetting.service.MessageObjectBuilderI;
import com.elranex.eap.monitor.globalsetting.service.ProfileServiceI;
import com.elranex.eap.monitor.globalsetting.service.RegionServiceI;
import com.elranex.eap.monitor.globalsetting.service.SsidSettingServiceI;
import com.elranex.eap.monitor.globalsetting.service.StationMacListServiceI;
import com.elranex.eap.monitor.globalsetting.util.OldItemConvert;
import com.elranex.eap.monitor.monitor.realtime.ApStatusStore;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.monitor.service.ClientServiceI;
import com.elranex.eap.monitor.monitor.service.RogueServiceI;
import com.elranex.eap.monitor.portal.cache.ClientControlCache;
import com.elranex.eap.monitor.record.context.RecordSendHolder;
import com.elranex.eap.monitor.record.repo.RecordRepository;
import com.elranex.eap.monitor.record.service.RecordServiceI;
import com.elranex.eap.monitor.record.service.VersionServiceI;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Spring bean named "recordService" that implements both record-service interfaces. The raw and
 * unchecked casts are needed because queued content is read back from JSON as nested maps and
 * lists.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
@Component("recordService")
public class RecordService implements RecordServiceI, com.elranex.eap.monitor.record.service.RecordService {

    @Autowired
    private RecordRepository recordRepo;
    @Autowired
    private MessageObjectBuilderI messageBuilder;
    @Autowired
    private ApServiceI apService;
    @Autowired
    private RogueServiceI rogueService;
    @Autowired
    private RegionServiceI regionService;
    @Autowired
    private VersionServiceI versionService;
    @Autowired
    private GlobalSettingServiceI globalService;
    @Autowired
    private SsidSettingServiceI ssidSettingService;
    @Autowired
    private StationMacListServiceI stationMacListService;
    @Autowired
    private ProfileServiceI profileService;
    @Autowired
    private ClientServiceI clientService;
    @Autowired
    private AccessControlServiceI accessService;
    // Used only by the query-driven refresh to select Ap documents directly.
    @Autowired
    private MongoTemplate mongoTemplate;

    // A single-thread executor, so all background fan-outs run one at a time in the order they are
    // submitted. The thread site is a per-thread value, so each task has to set it again before it
    // does any work.
    private ExecutorService es = Executors.newSingleThreadExecutor();

    Logger logger = LoggerFactory.getLogger(getClass());

    // Returns the PENDING record of every AP by querying with one status-equality filter. The
    // results are copied into a new ArrayList that the caller may change.
    @Override
    public List<SettingRecord> getPendingRecords() {
        List<SettingRecord> srList = new ArrayList<SettingRecord>();
        srList.addAll(recordRepo.getByFilters(null, null,
                Collections.singletonList(new QueryFilter("status", SettingRecord.SettingStatus.PENDING, QueryFilter.FilterType.eq)), null)
        );
        return srList;
    }

    // Stores the whole content of sr as the AP's next queued body and returns the saved record. It
    // returns null when the AP is not compatible with the controller.
    @Override
    public SettingRecord refreshRecord(SettingRecord sr) {
        if (sr == null || sr.getApMac() == null) {
            throw new IllegalArgumentException("Setting Record to refresh is null.");
        }
        String apMac = sr.getApMac();
        // The version refresh happens before the compatibility check, so an incompatible AP still
        // has its version refreshed even though nothing is queued for it.
        versionService.refreshVersion(apMac);
        if (!ApStatusStore.compatible(apMac)) {
            logger.debug("not compatible with controller, should not send config for mac : " + apMac);
            return null;
        }
        logger.debug("refresh record for mac : " + apMac);
        // Flags the AP as having a record to send before the record itself is saved.
        RecordSendHolder.hasRecord(apMac);

        // A PENDING record that is already queued takes the new content in place, so this path
        // never adds a second PENDING record for the AP.
        SettingRecord oldSr = recordRepo.findByApMacAndStatus(apMac, SettingRecord.SettingStatus.PENDING);
        if (oldSr != null) {
            oldSr.setContent(sr.getContent());
            return recordRepo.save(oldSr);
        }
        // The sending lookup is used only if neither a PENDING nor a BACKUP record exists; in that
        // case it decides the status of the new record.
        SettingRecord sendingRecord = recordRepo.findByApMacAndStatus(apMac, SettingRecord.SettingStatus.SENDING);
        oldSr = recordRepo.findByApMacAndStatus(apMac, SettingRecord.SettingStatus.BACKUP);
        if (oldSr != null) {
            oldSr.setContent(sr.getContent());
            return recordRepo.save(oldSr);
        }

        // Example: if the AP has only a SENDING record, sr is saved as BACKUP so the body being
        // sent is left untouched. If the AP has no records at all, sr is saved as PENDING.
        if (sendingRecord != null) {
            sr.setStatus(SettingRecord.SettingStatus.BACKUP);
        } else {
            sr.setStatus(SettingRecord.SettingStatus.PENDING);
        }

        return recordRepo.save(sr);
    }

    // With deleteAll, removes every record for the MAC. Otherwise it treats the current send as
    // finished: it drops the SENDING record and promotes a waiting BACKUP record to PENDING. A
    // null or empty MAC does nothing.
    @Override
    public void deleteRecord(String apMac, boolean deleteAll) {
        if (StringUtil.isNull(apMac)) {
            return;
        }
        // The send flag is cleared first. It is raised again below only if a BACKUP record remains
        // and the AP is compatible.
        RecordSendHolder.noRecord(apMac);
        if (deleteAll) {
            List<SettingRecord> delList = recordRepo.findByApMac(apMac);
            if (delList != null) {
                recordRepo.delete(delList);
            }
        } else {
            // Example: an AP with SENDING and BACKUP records ends up with a single PENDING record
            // that holds the BACKUP content.
            SettingRecord delSr = recordRepo.findByApMacAndStatus(apMac, SettingRecord.SettingStatus.SENDING);
            if (delSr != null) {
                recordRepo.delete(delSr);
            }

            delSr = recordRepo.findByApMacAndStatus(apMac, SettingRecord.SettingStatus.BACKUP);
            if (delSr != null) {
                delSr.setStatus(SettingRecord.SettingStatus.PENDING);
                recordRepo.save(delSr);
                logger.debug("still has config to send for mac : " + apMac);
                // A promoted record is still saved for an incompatible AP, but the AP is not
                // flagged for sending.
                if (ApStatusStore.compatible(apMac)) {
                    RecordSendHolder.hasRecord(apMac);
                }
            }
        }
    }


    // Applies one change, given as a section name plus its content, to the queued record of one
    // AP. The change goes into a BACKUP record if a send is in progress, or into a PENDING record
    // otherwise. It then saves the record and refreshes the AP's version.
    @Override
    public void refreshRecord(String apMac, String settingTarget,
                              Object settingContent) {
        boolean isSending = false;
        Ap ap = apService.getApDetail(apMac);
        // A MAC with no AP detail is ignored and nothing is queued.
        if (ap == null) {
            //illegal apMac
            return;
        }
        // On an AP without 5G support, any section whose name ends in "5G" is dropped. An
        // association config is also dropped as a whole if even one of its rules has band 1; other
        // sections continue.
        if (!ConstVar.support5g(ap.getDeviceMisc(), ap.getModel())) {
            if (settingTarget.endsWith("5G")) {
                return;
            }
            // The raw settingContent must already be a MacFilterAssocConfig here, otherwise the
            // cast fails.
            if (settingTarget.equals("macFilterAssoc")) {
                MacFilterAssocConfig config = (MacFilterAssocConfig) settingContent;
                List<MacFilterAssocRule> rules = config.getRule();
                for (MacFilterAssocRule rule : rules) {
                    if (rule.getBand() == 1) {
                        return ;
                    }
                }
            }
            if (settingTarget.equals("schedulerAssoc")) {
                SchedulerAssocConfig config = (SchedulerAssocConfig) settingContent;
                List<SchedulerAssocRule> rules = config.getRule();
                for (SchedulerAssocRule rule : rules) {
                    if (rule.getBand() == 1) {
                        return ;
                    }
                }
            }
        }
        
        //update the setting of apMac
        SiteHolder.cloneApSiteToThreadSite(apMac);
        // All record writes for this MAC synchronize on the same lock object, which
        // saveInitialSettingRecord also uses. This keeps the read-modify-write of the queued
        // record from being interleaved.
        Object lock = MongodbWriteLockHolder.getLock(apMac);
        synchronized (lock) {
        	// Compatibility is checked again inside the lock, after the 5G filtering, so an
        	// incompatible AP gets no record and no send flag.
        	if (!ApStatusStore.compatible(apMac)) {
                logger.debug("not compatible with controller, should not send config for mac : " + apMac);
                return;
            }
            logger.debug("refresh record for mac : " + apMac);
            RecordSendHolder.hasRecord(apMac);

            SettingRecord sendSr = recordRepo.findByApMacAndStatus(apMac, SettingRecord.SettingStatus.SENDING);
            if (sendSr != null) {
                //there is a setting record in sending process
                isSending = true;
            }
            // While a record is SENDING, the change is merged into BACKUP so that the body already
            // in flight is never changed.
            SettingRecord oldSr = recordRepo.findByApMacAndStatus(apMac,
                    isSending ? SettingRecord.SettingStatus.BACKUP : SettingRecord.SettingStatus.PENDING);
            Map<String, Object> jsonMap = new HashMap<String, Object>();
            // Sections outside the merge set replace the whole value stored under their key in the
            // queued map. Other sections already queued are kept.
            if (!need2Merge(settingTarget)) {
                if (oldSr == null) {
                    jsonMap.put(settingTarget, settingContent);
                } else {
                    // If the queued content does not parse into a map, it is replaced by an empty
                    // map, and only this section survives.
                    jsonMap = JsonUtils.toMap(oldSr.getContent());
                    if (jsonMap == null) {
                        jsonMap = new HashMap<String, Object>();
                    }

                    // For userAccount, curPassword and curUsername come from the section that is
                    // already queued. The new config is built by a JSON round trip of
                    // settingContent and then given those two values. This relies on the queued
                    // section being a HashMap.
                    if (settingTarget.equals("userAccount")) {
                        Object content = jsonMap.get(settingTarget);
                        if (content != null) {
                            //if userAccount's setting is created already
                            //here, we should put old curPassword && curUsername into current setting
                            HashMap<String, Object> oldConfig = (HashMap<String, Object>) content;
                            Object curPassword = oldConfig.get("curPassword");
                            Object curUsername = oldConfig.get("curUsername");

                            UserAccountConfig newConfig = JsonUtils.fromJson(JsonUtils.toJson(settingContent), UserAccountConfig.class);
                            newConfig.setCurPassword((String) curPassword);
                            newConfig.setCurUsername((String) curUsername);
                            jsonMap.put(settingTarget, newConfig);
                        } else {
                            jsonMap.put(settingTarget, settingContent);
                        }
                    } else {
                        jsonMap.put(settingTarget, settingContent);
                    }
                    // On this path oldSr is non-null and takes the updated map. When no record
                    // exists, one is created from jsonMap further below.
                    oldSr.setContent(JsonUtils.toJson(jsonMap));
                }
            } else {
                // Merged sections get the combined map from mergeRecord. Dependent rules in that
                // map are then brought up to date with the changed section.
                jsonMap = mergeRecord(apMac, oldSr, settingTarget, settingContent);
                // After an SSID change, each entry with operation 3 passes its current name to the
                // rate limits and the association rules of the same radio. Rules and limits are
                // read from the merged map, which may be null.
                if (settingTarget.equals("ssid_2G") || settingTarget.equals("ssid_5G")) {
                    SsidConfig ssidConfig = JsonUtils.fromJson(JsonUtils.toJson(settingContent), SsidConfig.class);
                    List<SsidC> scList = ssidConfig.getSsid();
                    MacFilterAssocConfig macFilterConfig = JsonUtils.fromJson(JsonUtils.toJson(jsonMap.get("macFilterAssoc")), MacFilterAssocConfig.class);
                    List<MacFilterAssocRule> macFilterRules = null;
                    if (macFilterConfig != null) {
                        macFilterRules = macFilterConfig.getRule();
                    }
                    SchedulerAssocConfig schedulerAssocConfig = JsonUtils.fromJson(JsonUtils.toJson(jsonMap.get("schedulerAssoc")), SchedulerAssocConfig.class);
                    List<SchedulerAssocRule> schedulerAssocRules = null;
                    if (schedulerAssocConfig != null) {
                        schedulerAssocRules = schedulerAssocConfig.getRule();
                    }
                    // A radioId of 0 selects the 2G limits and the 2G WLAN group; any other value
                    // selects 5G.
                    Integer radioId = ssidConfig.getRadioId();
                    List<SsidRateLimit> srlList = new ArrayList<SsidRateLimit>();
                    if (radioId == 0) {
                        srlList = JsonUtils.toList(JsonUtils.toJson(jsonMap.get("limits_2G")), SsidRateLimit.class);
                    } else {
                        srlList = JsonUtils.toList(JsonUtils.toJson(jsonMap.get("limits_5G")), SsidRateLimit.class);
                    }
                    if (scList != null) {
                        for (SsidC ssidC : scList) {
                            // Only operation 3 entries can carry a name change; entries with any
                            // other operation are skipped.
                            if (ssidC.getOperation() != 3) {
                                continue;
                            }
                            int ssidIndex = ssidC.getId();
                            // A queued rate limit whose id equals the SSID id takes the SSID's new
                            // name.
                            if (!CollectionUtils.isEmpty(srlList)) {
                                for (SsidRateLimit srl : srlList) {
                                    if (srl.getId() == ssidIndex) {
                                        srl.setSsidName(ssidC.getSsidName());
                                    }
                                }
                            }
                            // The AP's WLAN group for this radio. It is used to check whether a
                            // rule's SSID name still exists in the group.
                            String wlanId = (radioId == 0 ? ap.getWlanGroupId2G() : ap.getWlanGroupId5G());
                            //macFilter rules
                            if (macFilterRules != null) {
                                for (MacFilterAssocRule rule : macFilterRules) {
                                    // Skips rules of the other band. Example: a rule with band 1
                                    // and radioId 0 gives false != true, so the rule is skipped; a
                                    // rule with band 0 and radioId 0 is processed.
                                    if ((rule.getBand() == 0) != (radioId == 0)) {
                                        continue;
                                    }
                                    Ssid ssid = ssidSettingService.getSsidByName(rule.getSsid(), wlanId, radioId);
                                    // A rule of this radio whose SSID name neither resolves in the
                                    // AP's WLAN group nor is one of the AP's override names is taken
                                    // to point at the renamed SSID and gets its new name. Every such
                                    // rule is then mapped through the AP's overrides.
                                    if (ssid == null && !isOverrideSsidName(apMac, rule.getSsid(), radioId)) {
                                        rule.setSsid(ssidC.getSsidName());
                                    }
                                    //if set ssid override, the ssid should be reset to the orignal one.
                                    String newName = getOrignalSsidName(apMac, rule.getSsid(), radioId);
                                    rule.setSsid(newName);
                                }
                            }

                            //scheduler rules
                            if (schedulerAssocRules != null) {
                                // Scheduler association rules go through the same name resolution
                                // as the MAC filter rules above.
                                for (SchedulerAssocRule rule : schedulerAssocRules) {
                                    if ((rule.getBand() == 0) != (radioId == 0)) {
                                        continue;
                                    }
                                    // As above, a name that neither resolves in the WLAN group nor
                                    // matches an override takes the edited SSID's name, and is
                                    // then mapped through the AP's overrides.
                                    Ssid ssid = ssidSettingService.getSsidByName(rule.getSsid(), wlanId, radioId);
                                    if (ssid == null && !isOverrideSsidName(apMac, rule.getSsid(), radioId)) {
                                        rule.setSsid(ssidC.getSsidName());
                                    }
                                    //if set ssid override, the ssid should be reset to the orignal one.
                                    String newName = getOrignalSsidName(apMac, rule.getSsid(), radioId);
                                    rule.setSsid(newName);
                                }
                            }
                        }
                        // The rebuilt configs and limits are written back even when they are null,
                        // which replaces the queued values under these keys.
                        jsonMap.put("macFilterAssoc", macFilterConfig);
                        jsonMap.put("schedulerAssoc", schedulerAssocConfig);
                        if (radioId == 0) {
                            jsonMap.put("limits_2G", srlList);
                        } else {
                            jsonMap.put("limits_5G", srlList);
                        }
                    }
                }

                // When MAC filter lists or their associations change, each association rule gets
                // its listName again from the current station MAC lists by id. Its SSID is mapped
                // through the AP's overrides, with the band used as the radio.
                if (settingTarget.equals("macFilterList") || settingTarget.equals("macFilterAssoc")) {
                    MacFilterAssocConfig macFilterConfig = JsonUtils.fromJson(JsonUtils.toJson(jsonMap.get("macFilterAssoc")), MacFilterAssocConfig.class);
                    List<MacFilterAssocRule> macFilterRules = null;
                    if (macFilterConfig != null) {
                        macFilterRules = macFilterConfig.getRule();
                    }

                    if (macFilterRules != null) {
                        // All MAC lists are loaded once per call. A rule whose listId matches no
                        // list keeps the name it already had.
                        List<StationMacList> filterList = stationMacListService.getAllWithLazyLoad();
                        for (MacFilterAssocRule rule : macFilterRules) {
                            // If a rule has no listId, the name lookup is skipped, but its SSID is
                            // still mapped.
                            Integer listId = rule.getListId();
                            if (listId != null) {
                                for (StationMacList filter : filterList) {
                                    if (listId.equals(filter.getId())) {
                                        rule.setListName(filter.getName());
                                    }
                                }
                            }
                            //if set ssid override, the ssid should be reset to the orignal one.
                            String newName = getOrignalSsidName(apMac, rule.getSsid(), rule.getBand());
                            rule.setSsid(newName);
                        }
                    }
                    jsonMap.put("macFilterAssoc", macFilterConfig);
                }

                // When scheduler profiles or their associations change, the profile names and
                // SSIDs of the association rules are refreshed. The per-AP scheduler rules, stored
                // under schedulerAssocAp, also get their profile names refreshed.
                if (settingTarget.equals("schedulerList") || settingTarget.equals("schedulerAssoc")) {
                    SchedulerAssocConfig schedulerAssocConfig = JsonUtils.fromJson(JsonUtils.toJson(jsonMap.get("schedulerAssoc")), SchedulerAssocConfig.class);
                    List<SchedulerAssocRule> schedulerAssocRules = null;
                    if (schedulerAssocConfig != null) {
                        schedulerAssocRules = schedulerAssocConfig.getRule();
                    }

                    if (schedulerAssocRules != null) {
                        // Profiles are matched by id. A rule whose profileId has no match keeps
                        // its old profileName.
                        List<Profile> schedulerList = profileService.getAllWithLazyLoad();
                        for (SchedulerAssocRule rule : schedulerAssocRules) {
                            Integer profileId = rule.getProfileId();
                            if (profileId != null) {
                                for (Profile scheduler : schedulerList) {
                                    if (profileId.equals(scheduler.getId())) {
                                        rule.setProfileName(scheduler.getName());
                                    }
                                }
                            }
                            //if set ssid override, the ssid should be reset to the orignal one.
                            String newName = getOrignalSsidName(apMac, rule.getSsid(), rule.getBand());
                            rule.setSsid(newName);
                        }
                    }
                    jsonMap.put("schedulerAssoc", schedulerAssocConfig);

                    // The per-AP rules are resolved with one getById call per rule instead of the
                    // loaded list. An unknown id leaves the rule's name unchanged.
                    SchedulerAssocAp schedulerAssocAp = JsonUtils.fromJson(JsonUtils.toJson(jsonMap.get("schedulerAssocAp")), SchedulerAssocAp.class);
                    List<SchedulerAssocApRule> schedulerAssocApRules = null;
                    if (schedulerAssocAp != null) {
                        schedulerAssocApRules = schedulerAssocAp.getRule();
                    }

                    if (schedulerAssocApRules != null) {
                        for (SchedulerAssocApRule rule : schedulerAssocApRules) {
                            Integer profileId = rule.getProfileId();
                            if (profileId != null) {
                                // A rule without a profileId is left as it is.
                                Profile scheduler = profileService.getById(profileId);
                                if (scheduler != null) {
                                    rule.setProfileName(scheduler.getName());
                                }
                            }
                        }
                    }
                    jsonMap.put("schedulerAssocAp", schedulerAssocAp);
                }

                // On the merge path a missing record is created here, with the status chosen
                // above. The code below then always has a non-null record.
                if (oldSr == null) {
                    oldSr = new SettingRecord(apMac, null, isSending ? SettingRecord.SettingStatus.BACKUP : SettingRecord.SettingStatus.PENDING);
                }
                oldSr.setContent(JsonUtils.toJson(jsonMap));
            }
            // Only the non-merge path with no queued record reaches the construction here; it
            // builds the record from jsonMap.
            oldSr = (oldSr == null ? new SettingRecord(apMac, JsonUtils.toJson(jsonMap), isSending ? SettingRecord.SettingStatus.BACKUP : SettingRecord.SettingStatus.PENDING) : oldSr);
            //normalize the content through EapConfigBody before saving
            EapConfigBody ecb = new EapConfigBody();
            // The queued content passes through EapConfigBody and back to JSON, so the stored form
            // follows that type's serialization.
            ecb = JsonUtils.fromJson(oldSr.getContent(), EapConfigBody.class);
            oldSr.setContent(JsonUtils.toJson(ecb));
            // The record is saved and the version refreshed while the per-MAC lock is still held.
            recordRepo.save(oldSr);
            versionService.refreshVersion(apMac);
        }
    }


    // Applies the change to every adopted AP of the current thread's site. The work itself runs on
    // the background executor.
    @Override
    public void refreshRecord(String settingTarget, Object settingContent) {
        String site = SiteHolder.getThreadSite();
        // The adopted APs are read on the caller's thread. Only the resulting list goes to the
        // task.
        List<Ap> adoptAps = apService.getSiteAdoptedAps(site);
        refreshRecord(settingTarget, settingContent, adoptAps);
    }

    // Returns before any record is written. On the executor, each adopted AP's record is refreshed
    // in turn, and every other AP that has a setting version gets only a version refresh.
    @Override
    public void refreshRecord(final String settingTarget, final Object settingContent, final List<Ap> adoptAps) {
        // The site is captured here because the executor thread does not share the caller's thread
        // site.
        final String site = SiteHolder.getThreadSite();
        es.execute(new Runnable() {
            @Override
            public void run() {
                SiteHolder.setThreadSite(site);
                // Used as a set of adopted MACs. It lets the version pass below skip APs whose
                // version was already refreshed through refreshRecord.
                Map<String, String> adoptMacs = new HashMap<String, String>();
                if (!CollectionUtils.isEmpty(adoptAps)) {
                    for (Ap ap : adoptAps) {
                        adoptMacs.put(ap.getMac(), ap.getMac());
                        refreshRecord(ap.getMac(), settingTarget, settingContent);
                    }
                }
                // Example: with adopted APs A and B, and versions for A, B and C, A and B get the
                // full refresh and C gets only refreshVersion. If the list of adopted APs is
                // empty, every AP with a version gets refreshVersion.
                List<SettingVersion> versions = versionService.getSettingVersions();
                if (!CollectionUtils.isEmpty(versions)) {
                    for (SettingVersion sv : versions) {
                        // isAdoptedAp returns false for every MAC when the map is empty.
                        if (isAdoptedAp(sv.getApMac(), adoptMacs)) {
                            continue;
                        }
                        versionService.refreshVersion(sv.getApMac());
                    }
                }
            }
        });
    }

    // Applies the change to every Ap selected by the Mongo query under the caller's site. The
    // query runs later, on the executor thread.
    @Override
    public void refreshRecord(final String settingTarget, final CommonCloneable settingContent, final Query query) {
        final String site = SiteHolder.getThreadSite();
        // Runs on the same single-thread executor as the site-wide refresh, in submission order.
        es.execute(new Runnable() {
            @Override
            public void run() {
                SiteHolder.setThreadSite(site);
                // The query is evaluated at run time, so the APs selected reflect the database
                // when the task runs, not when it was submitted.
                List<Ap> aps = mongoTemplate.find(query, Ap.class);
                // An empty or null result logs and ends the task without queuing anything.
                if (CollectionUtils.isEmpty(aps)) {
                    logger.debug(settingTarget + " aps select in db result is empty, maybe no ap is available");
                    return;
                }
                for (Ap ap : aps) {
                    // Cloned per AP so no two records hold the same object.
                    refreshRecord(ap.getMac(), settingTarget, settingContent.clone());
                }
            }
        });
    }

    // Returns the AP's record with the given status, or whatever the repository yields when there
    // is none.
    @Override
    public SettingRecord getRecord(String apMac, SettingRecord.SettingStatus status) {
        return recordRepo.findByApMacAndStatus(apMac, status);
    }

    // Changes the status of a record found by its id. An unknown id is ignored.
    @Override
    public void setStatus(String recordId, SettingRecord.SettingStatus status) {
        SettingRecord sr = recordRepo.findOne(recordId);
        if (sr != null) {
            sr.setStatus(status);
            recordRepo.save(sr);
        }
    }

    // Queues the full initial configuration for a newly configured AP. A null AP is ignored.
    @Override
    public void initApRecord(Ap configuredAp) {
        if (null == configuredAp) {
            return;
        }
        saveInitialSettingRecord(configuredAp);
    }

    // Builds a complete EapConfigBody by starting from the global config for the MAC and layering
    // the AP's own LAN, VLAN, radio, load-balance, RSSI, SSID, rate-limit, trunk and region
    // settings on it. Site-level rogue, client and access data are added as well. The body is then
    // queued as PENDING.
    private void saveInitialSettingRecord(Ap configuredAp) {
        // The AP's site is cloned to this thread first, so every builder and service call below
        // reads that site's settings.
        SiteHolder.cloneApSiteToThreadSite(configuredAp.getMac());
        String mac = configuredAp.getMac();
        // The time setting set on the next line overwrites whatever the global body holds for it.
        EapConfigBody ecb = messageBuilder.createGlobalConfigBody(mac);
        ecb.setTimeSetting(messageBuilder.createPCTimeConfig());
        //lan setting
        ecb.setLanSetting(SettingObjectBuilder.newLanSetting(configuredAp.getIpSetting()));
        ecb.setBindVlanConfig(SettingObjectBuilder.newBindVlanConfig(configuredAp.getBindVlan()));
        ecb.setBindVlansEntries(SettingObjectBuilder.newBindVlansEntries(configuredAp.getBindVlan()));

        //rogue
        ecb.setRogueApGlobal(SettingObjectBuilder.newRogueApGlobal(configuredAp.isRogueStatus()));

        //bss info
        ecb.setWirelessBasic2G(SettingObjectBuilder.newWirelessBasicConfig(configuredAp.getRadio(), true));
        ecb.setWirelessBasic5G(SettingObjectBuilder.newWirelessBasicConfig(configuredAp.getRadio5g(), false));

        //loadbalance
        ecb.setLoadBalance2G(SettingObjectBuilder.newLoadBalanceConfig(configuredAp.getLoadBalance(), true));
        ecb.setLoadBalance5G(SettingObjectBuilder.newLoadBalanceConfig(configuredAp.getLoadBalance5g(), false));

        //rogue ap config
        ecb.setRogueApSetting(SettingObjectBuilder.newRogueApConfigList(rogueService.getTrustList()));
        // Client operations combine the blocked clients with the cached client entries for this
        // MAC.
        ecb.setClientOperation(SettingObjectBuilder.newClientControlList(clientService.getBlockClients(), ClientControlCache.getClients(mac)));
        ecb.setAccessControlRules(SettingObjectBuilder.newSubnetGroups(accessService.getSiteSubnets()));
        ecb.setRssi2G(SettingObjectBuilder.newRadioRssi(configuredAp.getRssi()));
        ecb.setRssi5G(SettingObjectBuilder.newRadioRssi(configuredAp.getRssi5g()));
        // A fixed sequence id, the same one initRecordForSameVersion sets.
        ecb.setSequenceId(65533);

        //ssid
        SsidConfig sc2g = messageBuilder.createSsidConfig(0, configuredAp.getWlanGroupId2G());
        // 2G SSIDs come from the AP's 2G WLAN group with radio 0, and 5G SSIDs from the 5G group
        // with radio 1.
        ecb.setSsid2G(sc2g);
        SsidConfig sc5g = messageBuilder.createSsidConfig(1, configuredAp.getWlanGroupId5G());
        ecb.setSsid5G(sc5g);
        
        // Overrides change the SSID entries in place, so this must run before the body is
        // serialized below. A missing SSID config or a missing override list skips this step.
        if (sc2g != null) {
            List<SsidC> ssidc2g = sc2g.getSsid();
            fillOverrideData(ssidc2g, configuredAp.getSsidOverrides());
        }
        if (sc5g != null) {
            List<SsidC> ssidc5g = sc5g.getSsid();
            fillOverrideData(ssidc5g, configuredAp.getSsidOverrides5g());
        }

        //rate limit
        ecb.setLimits2G(messageBuilder.createSsidRateLimits(0, configuredAp.getWlanGroupId2G()));
        // Rate limits are built per radio from the same WLAN groups as the SSIDs.
        ecb.setLimits5G(messageBuilder.createSsidRateLimits(1, configuredAp.getWlanGroupId5G()));

        //trunk
        if (configuredAp.getTrunkSetting() != null) {
            // The trunk config is set only when the AP has a trunk setting.
            ecb.setTrunkConfig(SettingObjectBuilder.newTrunkConfig(configuredAp.getTrunkSetting()));
        }
        // The region is read from the AP's device misc data, which must be present.
        ecb.setRegion(configuredAp.getDeviceMisc().getCustomizeRegion());

        SettingRecord record = new SettingRecord();
        record.setApMac(mac);
        record.setContent(JsonUtils.toJson(ecb));
        record.setStatus(SettingRecord.SettingStatus.PENDING);
        // The initial record is saved as PENDING under the per-MAC lock. A PENDING record already
        // queued for the AP takes the initial content, so the AP keeps a single PENDING record.
        Object lock = MongodbWriteLockHolder.getLock(mac);
        synchronized (lock) {
            // The existing PENDING record is reused and takes the new content, so its id and
            // identity are kept.
            SettingRecord pendingSr = recordRepo.findByApMacAndStatus(mac, SettingRecord.SettingStatus.PENDING);
            if (pendingSr != null) {
                pendingSr.setContent(record.getContent());
                record = pendingSr;
            }
            recordRepo.save(record);
        	logger.debug("change record status to true for mac : " + mac);
            // The send flag is raised inside the lock, after the save.
            RecordSendHolder.hasRecord(mac);
        }

    }

    /**
     * For an AP that already holds the current setting version: saves a small PENDING record with
     * only the initial sequence id and the time setting, without deleting existing records.
     */
    @Override
    public void initRecordForSameVersion(Ap ap) {
        if (null == ap) {
            return;
        }
        // The AP's site is cloned to this thread so the time setting is built for that site.
        SiteHolder.cloneApSiteToThreadSite(ap.getMac());
        String mac = ap.getMac();
        EapConfigBody ecb = new EapConfigBody();
        // Only the sequence id and the time setting are filled in; every other section of the body
        // stays unset.
        ecb.setSequenceId(65533);
        ecb.setTimeSetting(messageBuilder.createPCTimeConfig());

        SettingRecord record = new SettingRecord();
        record.setApMac(mac);
        record.setContent(JsonUtils.toJson(ecb));
        record.setStatus(SettingRecord.SettingStatus.PENDING);
        // Saved as a new PENDING record without looking for an existing one. Only the flag update
        // below runs under the per-MAC lock.
        recordRepo.save(record);
        Object lock = MongodbWriteLockHolder.getLock(mac);
        synchronized (lock) {
            logger.debug("change record status to true for mac : " + mac);
            RecordSendHolder.hasRecord(mac);
        }
    }

    // Applies the AP's SSID overrides to the built SSID entries in place. Each entry is matched to
    // an override by index, and the matched override is removed from the given list. If any entry
    // has no override, a warning is logged and the method returns, so the entries after it are not
    // changed.
    private void fillOverrideData(List<SsidC> ssidc, List<SsidOverride> override) {
        if (ssidc == null || override == null) {
            return;
        }
        // Checked only when Java assertions are enabled.
        assert ssidc.size() == override.size();
        for (int i = 0; i < ssidc.size(); i++) {
            SsidC sc = ssidc.get(i);
            SsidOverride so = null;
            // The scan goes through the whole list and removes each override whose index matches.
            // Example: entry ids [0, 1] with override indexes [1, 0] match j=1 for id 0, which
            // leaves [1], and then j=0 for id 1.
            for (int j = 0; j < override.size(); j++) {
                if (override.get(j).getIndex() == sc.getId()) {
                    so = override.remove(j);
                }
            }
            if (so == null) {
                logger.warn("Unexpected null ponit occured while build override info for ssid.");
                return;
            }
            // A disabled override is consumed but changes nothing.
            if (so.isEnable()) {
                sc.setSsidName(so.getSsid());
                if (so.isVlanEnable() && so.getVlanId() != null) {
                    sc.setVlanId(so.getVlanId());
                }
                // The PSK is applied only when it is non-empty and the entry's security mode
                // equals 3.
                if (!StringUtil.isNull(so.getPsk())) {
                    int securityMode = sc.getSecurityMode();
                    if (securityMode == 3) {
                        sc.setPskKey(so.getPsk());
                    }
                }
            }
        }
    }

    // Combines one incoming change with the queued content and returns the new map. With no
    // record, no parsable content or no queued section, the section is simply added. SSID sections
    // are first passed through loadOverrideForSsid. Targets without a child key replace their
    // section. Otherwise the child list is merged by the typed merge routine for the target.
    private Map<String, Object> mergeRecord(String apMac, SettingRecord oldSr, String settingTarget, Object settingContent) {
        String settingChild = getSettingChild(settingTarget);
        Map<String, Object> jsonMap = new HashMap<String, Object>();
        // Case with no queued record: the result holds only this section.
        if (oldSr == null) {
            if ((settingTarget.equals("ssid_2G") || settingTarget.equals("ssid_5G"))) {
                SsidConfig t = (SsidConfig) settingContent;
                boolean is2g = settingTarget.equals("ssid_2G");
                jsonMap.put(settingTarget, loadOverrideForSsid(apMac, t, is2g));
            } else {
                jsonMap.put(settingTarget, settingContent);
            }
        } else {
            // If the queued content cannot be read as a map, the content is replaced by a map that
            // holds only this change.
            jsonMap = JsonUtils.toMap(oldSr.getContent());
            if (jsonMap == null) {
                jsonMap = new HashMap<String, Object>();
                jsonMap.put(settingTarget, settingContent);
            } else {
                // A section that is not queued yet is added as is, apart from the override step
                // for SSIDs.
                Object target = jsonMap.get(settingTarget);
                if (target == null) {
                    if ((settingTarget.equals("ssid_2G") || settingTarget.equals("ssid_5G"))) {
                        SsidConfig t = (SsidConfig) settingContent;
                        boolean is2g = settingTarget.equals("ssid_2G");
                        jsonMap.put(settingTarget, loadOverrideForSsid(apMac, t, is2g));
                    } else {
                        jsonMap.put(settingTarget, settingContent);
                    }
                } else if (settingChild == null) {
                    jsonMap.put(settingTarget, settingContent);
                } else {
                    // The queued section is expected to be a HashMap, as produced from the stored
                    // JSON. If it has no child list yet, the child is copied from settingContent
                    // read as a map.
                    HashMap<String, Object> targetLhm = (HashMap<String, Object>) target;
                    if (targetLhm.get(settingChild) == null) {
                        targetLhm.put(settingChild, ((HashMap<String, Object>) settingContent).get(settingChild));
                        jsonMap.put(settingTarget, targetLhm);
                    } else {
                        // clientConfig and rogueApSetting have no child key, so they replace the
                        // whole queued section above and never reach this call.
                        Object childTarget = mergeRecord(targetLhm.get(settingChild), settingContent, settingTarget, oldSr.getApMac());
                        // A null result means the merged list ended up empty, and the whole
                        // section is removed from the queue. Example: a queued ssid_2G with only a
                        // new entry of id 2, followed by a delete of id 2, cancels both, and
                        // ssid_2G disappears.
                        if (childTarget == null) {
                            jsonMap.remove(settingTarget);
                        } else {
                            targetLhm.put(settingChild, childTarget);
                            jsonMap.put(settingTarget, targetLhm);
                        }
                    }
                }
            }
        }
        return jsonMap;
    }

    // Dispatches a child-list merge by target. It converts the queued JSON list into typed entries
    // with a JSON round trip, then returns the merged list, or null when a merge routine returns
    // null.
    private Object mergeRecord(Object oldObj, Object settingObj, String settingTarget, String apMac) {
        switch (settingTarget) {
            case "ssid_2G":
            case "ssid_5G":
                // The incoming object must be the typed config for the target; each case casts
                // settingObj to it.
                List<SsidC> scList = JsonUtils.toList(JsonUtils.toJson(oldObj), SsidC.class);
                oldObj = mergeSsid(scList, (SsidConfig) settingObj, apMac, settingTarget.equals("ssid_2G"));
                break;
            case "portalFreePolicyConfig":
                List<PortalFreePolicy> pfList = JsonUtils.toList(JsonUtils.toJson(oldObj), PortalFreePolicy.class);
                oldObj = mergePortal(pfList, (PortalFreePolicyConfig) settingObj);
                break;
            case "macFilterList":
                List<MacFilterRule> mfList = JsonUtils.toList(JsonUtils.toJson(oldObj), MacFilterRule.class);
                oldObj = mergeFilter(mfList, (MacFilterConfig) settingObj);
                break;
            case "macFilterAssoc":
                List<MacFilterAssocRule> mfAssocList = JsonUtils.toList(JsonUtils.toJson(oldObj), MacFilterAssocRule.class);
                oldObj = mergeFilterAssoc(mfAssocList, (MacFilterAssocConfig) settingObj);
                break;
            case "schedulerList":
                List<SchedulerRule> sList = JsonUtils.toList(JsonUtils.toJson(oldObj), SchedulerRule.class);
                oldObj = mergeScheduler(sList, (SchedulerConfig) settingObj);
                break;
            case "schedulerAssoc":
                List<SchedulerAssocRule> sAssocList = JsonUtils.toList(JsonUtils.toJson(oldObj), SchedulerAssocRule.class);
                oldObj = mergeSchedulerAssoc(sAssocList, (SchedulerAssocConfig) settingObj);
                break;
            case "schedulerAssocAp":
                List<SchedulerAssocApRule> sApList = JsonUtils.toList(JsonUtils.toJson(oldObj), SchedulerAssocApRule.class);
                oldObj = mergeSchedulerAssocAp(sApList, (SchedulerAssocAp) settingObj);
                break;
            // For an unknown target the queued child is returned unchanged, so the queue keeps
            // what it had.
            default:
                logger.debug("unknown setting target while merge setting record: " + settingTarget);
                break;
        }
        return oldObj;
    }

    // Merges a single incoming SSID entry into the queued SSID list, matched by id. Delete and
    // edit are folded against the queued entry, and any other case is appended. It returns null if
    // the list ends up empty.
    private Object mergeSsid(List<SsidC> list, SsidConfig t, String apMac, boolean is2g) {
        boolean isHandled = false;
        // An empty queued list skips the merge. It returns null, and the caller then removes the
        // section.
        if (!list.isEmpty()) {
            assert t.getSsid().size() == 1;
            SsidC s;
            // Works on a clone, so the caller's SsidConfig entry is not changed.
            s = (SsidC) t.getSsid().get(0).clone();
            // An edit that is not marked as an override takes the AP's enabled override for the
            // same index for this band: name, oldSsidName, VLAN, and the PSK for security mode 3.
            if (s.getOperation().equals(3)
                    && (s.getOverride() == null || !s.getOverride())) {
                Ap ap = apService.getApDetail(apMac);
                List<SsidOverride> ssidOverrides;
                if (is2g) {
                    ssidOverrides = ap.getSsidOverrides();
                } else {
                    ssidOverrides = ap.getSsidOverrides5g();
                }
                if (ssidOverrides != null && !ssidOverrides.isEmpty()) {
                    for (SsidOverride so : ssidOverrides) {
                        // If several enabled overrides share the index, the last one wins.
                        if (so.getIndex() == s.getId() && so.isEnable()) {
                            s.setSsidName(so.getSsid());
                            s.setOldSsidName(so.getSsid());
                            if (so.isVlanEnable() && so.getVlanId() != null) {
                                s.setVlanId(so.getVlanId());
                            }
                            if (!StringUtil.isNull(so.getPsk())) {
                                int securityMode = s.getSecurityMode();
                                if (securityMode == 3) {
                                    s.setPskKey(so.getPsk());
                                }
                            }
                        }
                    }
                }
            }
            // Only the first queued entry with the same id is considered, because both handled
            // branches break.
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getId() == s.getId()) {
                    // A delete drops the queued entry. Deleting a queued new entry cancels both;
                    // after any other queued entry the delete itself is queued below.
                    if (s.getOperation() == 2) {
                        if (list.get(i).getOperation() == 1) {
                            isHandled = true;
                        }
                        list.remove(i);
                        break;
                    } else if (s.getOperation() == 3) {
                        // An edit of a queued new entry stays a new entry, and its old name is
                        // cleared.
                        if (list.get(i).getOperation() == 1) {
                            s.setOperation(1);
                            s.setOldSsidName(null);
                        } else if (list.get(i).getOperation() == 3) {
                            // An edit after a queued edit keeps the old name from the first edit.
                            // Example: a queued edit A→B with oldSsidName A, then an edit B→C,
                            // leaves one entry named C with oldSsidName A.
                            s.setOldSsidName(list.get(i).getOldSsidName());
                            s.setOverride(null);
                        }
                        list.set(i, s);
                        isHandled = true;
                        break;
                    }
                }
            }
            // Unhandled changes are appended. These include a delete after a queued edit, a new
            // entry, or an id that is not in the list.
            if (!isHandled) {
                list.add(s);
            }
        }
        // An emptied list is reported as null so that mergeRecord removes the section.
        if (list.isEmpty()) {
            return null;
        }
        return list;
    }

    // Merges one incoming portal free policy into the queued list by numeric id. Unlike the other
    // merges, it never returns null, so an emptied list stays queued. An empty queued list is
    // returned as it is.
    private Object mergePortal(List<PortalFreePolicy> list,
                               PortalFreePolicyConfig t) {
        boolean isHandled = false;
        if (!list.isEmpty()) {
            assert (t.getPortalFreePolicy().size() == 1);
            PortalFreePolicy tmp, s;
            // The incoming policy is cloned before it is changed.
            s = (PortalFreePolicy) t.getPortalFreePolicy().get(0).clone();
            for (int i = 0; i < list.size(); i++) {
                tmp = list.get(i);
                // Ids are compared as int values, so both must be non-null.
                if (tmp.getId().intValue() == s.getId().intValue()) {
                    // A delete cancels a queued new entry. After any other queued entry, the
                    // delete takes that entry's old name and is appended after the queued entry is
                    // removed.
                    if (s.getOperation() == 2) {
                        if (tmp.getOperation() == 1) {
                            isHandled = true;
                        } else {
                            //delete behind edit
                            s.setName(tmp.getOldName());
                        }
                        list.remove(i);
                        break;
                    } else if (tmp.getOperation() == 3) {
                        // An edit after a queued edit inherits the first old name; the queued
                        // entry is removed and the edit is appended later. The i-- keeps the loop
                        // on the element that moves into slot i.
                        s.setOldName(tmp.getOldName());
                        list.remove(i--);
                    }
                    // For a queued new entry, the incoming fields are copied into it and it stays
                    // a new entry, so the AP receives a single creation.
                    if (tmp.getOperation() == 1) {
                        /*modify behind new*/
                        isHandled = true;
                        tmp.setName(s.getName());
                        tmp.setDstIp(s.getDstIp());
                        tmp.setDstMask(s.getDstMask());
                        tmp.setDstPort(s.getDstPort());
                        tmp.setEnable(s.getEnable());
                        tmp.setSrcIp(s.getSrcIp());
                        tmp.setSrcMac(s.getSrcMac());
                        tmp.setSrcMask(s.getSrcMask());
                        break;
                    }
                }
            }
            if (!isHandled) {
                list.add(s);
            }
            return list;
        }
        // Reached only when the queued list was empty.
        return list;
    }

    // Merges one MAC filter change into the queued list. Entries with a null ruleId are list-level
    // entries and the others are address entries, both keyed by listId. Unhandled list entries are
    // inserted before the first address entry, and address entries are appended. It returns null
    // when the list ends up empty.
    private Object mergeFilter(List<MacFilterRule> list, MacFilterConfig t) {
        boolean isHandled = false;
        if (!list.isEmpty()) {
            assert (t.getRule().size() == 1);
            MacFilterRule tmp, s;
            s = (MacFilterRule) t.getRule().get(0).clone();
            // A null ruleId means the change is to the list itself, not to one of its addresses.
            if (s.getRuleId() == null) {
                //delete behind edit
                if (s.getOperation() == 2) {
                    // A list delete removes every queued entry with that listId, both the list
                    // entry and its addresses. Example: queued [new list 5, new address 5/1] plus
                    // a delete of list 5 leaves an empty list, so the result is null.
                    for (int i = 0; i < list.size(); i++) {
                        tmp = list.get(i);
                        if (tmp.getListId().intValue() == s.getListId().intValue()) {
                            if (tmp.getRuleId() == null) {
                                if (tmp.getOperation() == 1) {
                                    isHandled = true;
                                } else {
                                    OldItemConvert.delAfterEdit(OldItemConvert.Type.MACFILTER, s, tmp);
                                }
                            }
                            // Removal happens for every matching entry; the i-- re-checks the slot
                            // that has just shifted down.
                            list.remove(i--);
                        }
                    }
                }
                //edit behind edit; edit behind new;
                if (s.getOperation() == 3) {
                    // For a list edit: a queued list edit is removed and combined through
                    // editAfterEdit, a queued new list only takes the new name and stays new, and
                    // queued addresses take the new list name.
                    for (int i = 0; i < list.size(); i++) {
                        tmp = list.get(i);
                        if (tmp.getListId().intValue() == s.getListId().intValue()) {
                            if (tmp.getRuleId() == null) {
                                if (tmp.getOperation() == 3) {
                                    //edit behind edit
                                    list.remove(i--);
                                    OldItemConvert.editAfterEdit(OldItemConvert.Type.MACFILTER, s, tmp);
                                }
                                if (tmp.getOperation() == 1) {
                                    //edit behind new
                                    isHandled = true;
                                    // The incoming edit is absorbed into the queued new entry and
                                    // is not queued separately.
                                    tmp.setListName(s.getListName());
                                    list.set(i, tmp);
                                }
                            } else {
                                //address entries of the same list take the new list name
                                tmp.setListName(s.getListName());
                                list.set(i, tmp);
                            }
                        }
                    }
                }
            } else {
                // An address change matches the queued entry with the same listId and ruleId. Only
                // the first match is used.
                for (int i = 0; i < list.size(); i++) {
                    tmp = list.get(i);
                    if ((tmp.getListId().intValue() == s.getListId().intValue())
                            && tmp.getRuleId() != null && tmp.getRuleId().intValue() == s.getRuleId().intValue()) {
                        if (s.getOperation() == 2) {
                            if (tmp.getOperation() == 1) {
                                isHandled = true;
                            } else {
                                OldItemConvert.delAfterEdit(OldItemConvert.Type.MACADDRESS, s, tmp);
                            }
                            list.remove(i);
                            break;
                        } else if (s.getOperation() == 3) {
                            // An edit of a queued new address is turned into a new address, and
                            // its old list name and old MAC are cleared.
                            if (tmp.getOperation() == 1) {
                                s.setOperation(1);
                                s.setOldListName(null);
                                s.setOldMac(null);
                            } else {
                                logger.debug("mac address merge: edit to edit: " + s.toString());
                                OldItemConvert.editAfterEdit(OldItemConvert.Type.MACADDRESS, s, tmp);
                                logger.debug("After convert :" + s.toString());
                            }
                            list.set(i, s);
                            isHandled = true;
                            break;
                        }
                    }
                }
            }

            // Order in the result: list entries come before address entries.
            if (!isHandled) {
                if (s.getRuleId() == null) {
                    // Example: for [L1, L2, A1], the new list entry goes in at index 2, before A1.
                    list.add(getIndexOfLastMacFilter(list), s);
                } else {
                    list.add(s);
                }
            }
        }

        // An empty result becomes null so that mergeRecord removes the section.
        if (list.isEmpty()) {
            list = null;
        }

        return list;
    }

    // Returns the index of the first entry that has a ruleId, or the list size if there is none.
    // For [L1, A1, A2] this gives 1.
    private Integer getIndexOfLastMacFilter(List<MacFilterRule> list) {
        assert list != null;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getRuleId() != null) {
                return i;
            }
        }
        return list.size();
    }

    // Same scheme as mergeFilter, keyed by profileId instead of listId: profile entries have a
    // null ruleId and time entries do not. Profile entries are kept before time entries, and the
    // result is null when the list ends up empty.
    private Object mergeScheduler(List<SchedulerRule> list, SchedulerConfig t) {
        boolean isHandled = false;
        if (!list.isEmpty()) {
            assert (t.getRule().size() == 1);
            SchedulerRule tmp, s;
            s = (SchedulerRule) t.getRule().get(0).clone();
            if (s.getRuleId() == null) {
                //delete behind edit
                if (s.getOperation() == 2) {
                    // A profile delete removes the profile entry and all time entries for that
                    // profileId. A queued new profile makes the delete cancel out.
                    for (int i = 0; i < list.size(); i++) {
                        tmp = list.get(i);
                        if (tmp.getProfileId().intValue() == s.getProfileId().intValue()) {
                            if (tmp.getRuleId() == null) {
                                if (tmp.getOperation() == 1) {
                                    isHandled = true;
                                } else {
                                    OldItemConvert.delAfterEdit(OldItemConvert.Type.SCHEDULER, s, tmp);
                                }
                            }

                            // The i-- lets the loop re-check the element that shifts into this
                            // slot.
                            list.remove(i--);
                        }
                    }
                }
                //edit behind edit; edit behind new;
                if (s.getOperation() == 3) {
                    for (int i = 0; i < list.size(); i++) {
                        tmp = list.get(i);
                        if (tmp.getProfileId().intValue() == s.getProfileId().intValue()) {
                            if (tmp.getRuleId() == null) {
                                if (tmp.getOperation() == 3) {
                                    //edit behind edit
                                    list.remove(i--);
                                    OldItemConvert.editAfterEdit(OldItemConvert.Type.SCHEDULER, s, tmp);
                                }
                                // An edit of a queued new profile renames it and moves it to just
                                // before the first time entry; it stays new.
                                if (tmp.getOperation() == 1) {
                                    //edit behind new
                                    isHandled = true;
                                    tmp.setProfileName(s.getProfileName());
                                    list.remove(i);
                                    // The index is computed after the removal, so it refers to the
                                    // list without the moved entry.
                                    int insertIndex = getIndexOfLastScheduler(list);
                                    list.add(insertIndex, tmp);
                                    // If the entry moved to an earlier slot, the loop resumes just
                                    // after it. Example: i=3 and insertIndex=1 give i=2, and the
                                    // next pass checks index 3.
                                    i = insertIndex < i ? (insertIndex + 1) : i;
                                }
                            } else {
                                //time entries of the same profile take the new profile name
                                tmp.setProfileName(s.getProfileName());
                                list.set(i, tmp);
                            }
                        }
                    }
                }
            } else {
                // A time-entry change matches the queued entry with the same profileId and ruleId.
                // Only the first match is used.
                for (int i = 0; i < list.size(); i++) {
                    tmp = list.get(i);
                    if ((tmp.getProfileId().intValue() == s.getProfileId().intValue())
                            && tmp.getRuleId() != null && tmp.getRuleId().intValue() == s.getRuleId().intValue()) {

                        if (s.getOperation() == 2) {
                            if (tmp.getOperation() == 1) {
                                isHandled = true;
                            } else {
                                OldItemConvert.delAfterEdit(OldItemConvert.Type.SCHEDULERTIME, s, tmp);
                            }
                            list.remove(i);
                            break;
                        } else if (s.getOperation() == 3) {
                            // An edit of a queued new time entry stays new. Unlike in the MAC
                            // filter merge, no old fields are cleared.
                            if (tmp.getOperation() == 1) {
                                s.setOperation(1);
                            } else {
                                OldItemConvert.editAfterEdit(OldItemConvert.Type.SCHEDULERTIME, s, tmp);
                            }
                            list.set(i, s);
                            isHandled = true;
                            break;
                        }
                    }
                }
            }

            if (!isHandled) {
                if (s.getRuleId() == null) {
                    // New profile entries go before the first time entry; time entries are
                    // appended.
                    list.add(getIndexOfLastScheduler(list), s);
                } else {
                    list.add(s);
                }
            }
        }

        // An empty result becomes null so that mergeRecord removes the section.
        if (list.isEmpty()) {
            list = null;
        }

        return list;
    }

    // Returns the index of the first entry that has a ruleId, or the list size when every entry is
    // a profile entry.
    private Integer getIndexOfLastScheduler(List<SchedulerRule> list) {
        assert list != null;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getRuleId() != null) {
                return i;
            }
        }
        return list.size();
    }

    // Per-AP scheduler rules are keyed by AP MAC. The incoming rule, which is not cloned, replaces
    // the first queued rule with the same MAC or is appended. An empty queued list is returned
    // unchanged.
    private Object mergeSchedulerAssocAp(List<SchedulerAssocApRule> list, SchedulerAssocAp t) {

        boolean isHandled = false;
        if (!list.isEmpty()) {
            assert (t.getRule().size() == 1);
            SchedulerAssocApRule s;
            // Only the first rule of the incoming config is used.
            s = t.getRule().get(0);
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getMac().equals(s.getMac())) {
                    list.set(i, s);
                    isHandled = true;
                    break;
                }

            }
            if (!isHandled) {
                list.add(s);
            }
            return list;
        }
        return list;
    }

    // Scheduler association rules are keyed by SSID name and band. The incoming rule replaces the
    // first matching rule or is appended, and an empty queued list is returned unchanged.
    private Object mergeSchedulerAssoc(List<SchedulerAssocRule> list, SchedulerAssocConfig t) {
        boolean isHandled = false;
        if (!list.isEmpty()) {
            assert (t.getRule().size() == 1);
            SchedulerAssocRule s, tmp;
            s = t.getRule().get(0);
            for (int i = 0; i < list.size(); i++) {
                tmp = list.get(i);
                // Queued rules must have a non-null SSID name for this comparison.
                if (list.get(i).getSsid().equals(s.getSsid())
                        && tmp.getBand() == s.getBand()) {
                    list.set(i, s);
                    isHandled = true;
                    break;
                }

            }

            if (!isHandled) {
                list.add(s);
            }
            return list;
        }
        return list;
    }

    // MAC filter association rules are keyed by SSID name and band. The incoming rule replaces the
    // first matching rule or is appended, and an empty queued list is returned unchanged.
    private Object mergeFilterAssoc(List<MacFilterAssocRule> list, MacFilterAssocConfig t) {
        boolean isHandled = false;
        if (!list.isEmpty()) {
            assert (t.getRule().size() == 1);
            MacFilterAssocRule m, tmp;
            m = t.getRule().get(0);
            for (int i = 0; i < list.size(); i++) {
                tmp = list.get(i);
                // Example: queued rules for ("Guest", 0) and ("Guest", 1) with an incoming
                // ("Guest", 1) replace only the second rule.
                if (tmp.getSsid().equals(m.getSsid()) && tmp.getBand() == m.getBand()) {
                    list.set(i, m);
                    isHandled = true;
                    break;
                }
            }
            if (!isHandled) {
                list.add(m);
            }
            return list;
        }
        return list;
    }

    // True for the ten targets whose queued content is merged through mergeRecord. Every other
    // target replaces its whole section in the queued map.
    private boolean need2Merge(String settingTarget) {
        if (!settingTarget.equals("ssid_2G") && !settingTarget.equals("ssid_5G") && !settingTarget.equals("portalFreePolicyConfig")
                && !settingTarget.equals("macFilterList") && !settingTarget.equals("schedulerList") && !settingTarget.equals("schedulerAssocAp")
                && !settingTarget.equals("macFilterAssoc")
                && !settingTarget.equals("schedulerAssoc")
                && !settingTarget.equals("clientConfig")
                && !settingTarget.equals("rogueApSetting")) {
            return false;
        }
        return true;
    }

    // Gives the key of the list inside a section that is merged entry by entry. A null result
    // makes mergeRecord replace the whole section.
    private String getSettingChild(String settingTarget) {
        String child = null;
        switch (settingTarget) {
            case "ssid_2G":
            case "ssid_5G":
                child = "ssid";
                break;
            case "portalFreePolicyConfig":
                child = "portalFreePolicy";
                break;
            case "macFilterList":
            case "schedulerList":
            case "schedulerAssocAp":
            case "schedulerAssoc":
            case "macFilterAssoc":
                child = "rule";
                break;
            // These two targets are in the merge set but have no child, so a queued section for
            // them is always replaced whole.
            case "clientConfig":
            case "rogueApSetting":
                break;
            // Unknown targets also give null after the warning, so their section is replaced.
            default:
                logger.warn("failed to get setting child for setting target : " + settingTarget);
                break;
        }
        return child;
    }

    // Membership test on the map's keys. An empty map gives false.
    private boolean isAdoptedAp(String apMac, Map<String, String> apMacs) {
        return apMacs.isEmpty() ? false : apMacs.containsKey(apMac);
    }

    // Used when no SSID section is queued yet. It builds a one-entry SsidConfig with the same
    // radio id, and the input config is not changed.
    private SsidConfig loadOverrideForSsid(String apMac, SsidConfig t, boolean is2g) {
        SsidConfig sc = new SsidConfig();
        sc.setRadioId(t.getRadioId());
        assert t.getSsid().size() == 1;
        // Only the first incoming entry is used, and it is cloned.
        SsidC ssidC = (SsidC) t.getSsid().get(0).clone();
        if (ssidC.getOperation().equals(3)) {
            // An edit already marked as an override is kept as sent, with the marker cleared.
            if (ssidC.getOverride() != null && ssidC.getOverride()) {
                ssidC.setOverride(null);
                sc.setSsid(Collections.singletonList(ssidC));
                return sc;
            }
            // Any other edit takes the AP's enabled override for the same index for this band, as
            // in mergeSsid. Entries with operations other than 3 are returned as cloned.
            Ap ap = apService.getApDetail(apMac);
            List<SsidOverride> ssidOverrides;
            if (is2g) {
                ssidOverrides = ap.getSsidOverrides();
            } else {
                ssidOverrides = ap.getSsidOverrides5g();
            }
            if (ssidOverrides != null && !ssidOverrides.isEmpty()) {
                for (SsidOverride so : ssidOverrides) {
                    // Both the name and the old name are set to the override SSID.
                    if (so.getIndex() == ssidC.getId() && so.isEnable()) {
                        ssidC.setSsidName(so.getSsid());
                        ssidC.setOldSsidName(so.getSsid());
                        if (so.isVlanEnable() && so.getVlanId() != null) {
                            ssidC.setVlanId(so.getVlanId());
                        }
                        if (!StringUtil.isNull(so.getPsk())) {
                            int securityMode = ssidC.getSecurityMode();
                            if (securityMode == 3) {
                                ssidC.setPskKey(so.getPsk());
                            }
                        }
                    }
                }
            }
        }
        // The result holds exactly one entry in a singleton list.
        sc.setSsid(Collections.singletonList(ssidC));
        return sc;
    }

    // Returns the override SSID name of the AP's enabled override whose global SSID equals ssid,
    // on radio 0 (2G) or any other radio (5G). Otherwise ssid comes back unchanged, including when
    // the AP is unknown or has no overrides.
    private String getOrignalSsidName(String apMac, String ssid, int radio) {
        Ap configAp = apService.getApDetail(apMac);
        if (configAp == null) {
            return ssid;
        }
        // Every call looks up the AP detail again; the callers above call this once per rule.
        List<SsidOverride> soList = radio == 0 ? configAp.getSsidOverrides() : configAp.getSsidOverrides5g();
        if (CollectionUtils.isEmpty(soList)) {
            return ssid;
        }
        for (SsidOverride so : soList) {
            // Example: an enabled override with globalSsid "Office" and ssid "Office-Lobby" maps
            // "Office" to "Office-Lobby". The first enabled match wins.
            if (so.isEnable() && so.getGlobalSsid().equals(ssid)) {
                return so.getSsid();
            }
        }
        return ssid;
    }

    // Whether the name is the SSID of one of the AP's enabled overrides for the radio.
    private boolean isOverrideSsidName(String apMac, String ssid, int radio) {
        Ap configAp = apService.getApDetail(apMac);
        if (configAp == null) {
            return false;
        }
        List<SsidOverride> soList = radio == 0 ? configAp.getSsidOverrides() : configAp.getSsidOverrides5g();
        if (CollectionUtils.isEmpty(soList)) {
            return false;
        }
        for (SsidOverride so : soList) {
            // A null name never matches; disabled overrides are ignored.
            if (so.isEnable() && ssid != null && ssid.equals(so.getSsid())) {
                return true;
            }
        }
        return false;
    }

    public static void main(final String[] args) {
        List<Integer> l = new ArrayList<Integer>();
        for (int i = 0; i < 20; i++) {
            l.add(i);
        }
        int i = 0;
        for (i = 0; i < l.size(); i++) {
            if (l.get(i) == 0 && i == 0) {
                l.remove(i--);
            }
        }
        l.set(0, 999);
        for (i = 0; i < l.size(); i++) {
            System.err.println(l.get(i) + " ");
        }
    }

}
