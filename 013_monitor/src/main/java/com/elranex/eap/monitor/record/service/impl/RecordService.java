/*
 * Queues configuration changes for each AP in SessionCache under the RecordStatus slots PENDING,
 * BACKUP and SENDING. A change goes to PENDING unless a SENDING record exists, in which case it
 * waits in BACKUP; deleteRecord drops SENDING and promotes BACKUP to PENDING. Single-AP changes
 * run on the caller's thread and site-wide ones on one background thread, and slot writes are made
 * under the AP lock from LockRegistry, except in saveRecord. Mergeable settings are folded into
 * the queued value through a JSON round trip and per-type rule merges driven by operations 1, 2
 * and 3. RecordTracker.markChanged and versionService.refreshVersion then flag the AP.
 */
package com.elranex.eap.monitor.record.service.impl;

import com.elranex.eap.convert.ConfigConverter;
import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.LedStatus;
import com.elranex.eap.domain.eap.bean.SsidOverride;
import com.elranex.eap.domain.eapsetting.ClientControl;
import com.elranex.eap.domain.eapsetting.CommonCloneable;
import com.elranex.eap.domain.eapsetting.Led;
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
import com.elranex.eap.domain.eapsetting.WirelessBasicConfig;
import com.elranex.eap.domain.globalsetting.Profile;
import com.elranex.eap.domain.globalsetting.StationMacList;
import com.elranex.eap.domain.mesh.document.MeshSetting;
import com.elranex.eap.domain.mesh.pojo.ConfigChildAP;
import com.elranex.eap.domain.mesh.pojo.Mesh;
import com.elranex.eap.domain.roaming.json.issue.IssuedApNeighborList;
import com.elranex.eap.domain.roaming.json.issue.IssuedRoamingInfo;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.monitor.kickout.MapUtils;
import com.elranex.eap.monitor.kickout.SiteQueries;
import com.elranex.eap.monitor.globalsetting.merge.RuleChangeType;
import com.elranex.eap.monitor.globalsetting.merge.RuleMergeNotifier;
import com.elranex.eap.monitor.globalsetting.ecsp.ISsidEcspApi;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingServiceI;
import com.elranex.eap.monitor.globalsetting.service.MessageObjectBuilderI;
import com.elranex.eap.monitor.globalsetting.service.ProfileServiceI;
import com.elranex.eap.monitor.globalsetting.service.SsidSettingServiceI;
import com.elranex.eap.monitor.globalsetting.service.StationMacListServiceI;
import com.elranex.eap.monitor.monitor.realtime.ControllerCompatibility;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.session.cache.SessionCache;
import com.elranex.eap.monitor.portal.client.PortalFreeClients;
import com.elranex.eap.monitor.record.tracker.RecordTracker;
import com.elranex.eap.monitor.record.RecordStatus;
import com.elranex.eap.monitor.record.service.RecordServiceI;
import com.elranex.eap.monitor.record.service.VersionServiceI;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.ssid.BandUtil;
import com.elranex.eap.util.restore.IpChangeNotifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.CollectionUtils;

@KeepClass
public class RecordService implements RecordServiceI {

    /**
     * Builds the site-wide config body, the time config, SSID config lists, rate limits, assoc
     * configs, mesh and LED objects that refreshInitialSettingRecord and initRecordForSameVersion
     * put into an AP's record.
     */
    private MessageObjectBuilderI messageBuilder;

    /**
     * refreshVersion(mac) is called after an AP's slots are written. saveRecord calls it before
     * any check, and saveSettingRecord calls it when no site is found, so it can run even when
     * nothing is queued.
     */
    VersionServiceI versionService;

    /**
     * Used for the 5G channel limit of the initial record and the site mesh setting of
     * initRecordForSameVersion.
     */
    private GlobalSettingServiceI globalService;

    /**
     * Gives the SSIDs of an AP's WLAN group for the initial record, and the by-name lookup that
     * mergeSsidRelatedSettings uses to see whether an assoc rule's SSID still exists.
     */
    private SsidSettingServiceI ssidSettingService;

    /**
     * Source of the current station MAC list names that mergeSettingRecord copies into
     * macFilterAssoc rules.
     */
    private StationMacListServiceI stationMacListService;

    /**
     * Source of the profile names that mergeSettingRecord copies into schedulerAssoc and
     * schedulerAssocAp rules.
     */
    private ProfileServiceI profileService;

    /**
     * Loads an AP's SSID overrides into an SsidConfig before it is queued or merged.
     */
    private ISsidEcspApi ssidEcspApi;

    /**
     * A single worker thread, so site-wide refresh tasks run one at a time in submission order,
     * apart from the caller. Each task must capture the caller's thread site and set it again on
     * the worker thread.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Reads APs by MAC, lists adopted APs and selects APs by query. resolveOverriddenSsid reads
     * the AP again for every rule it resolves.
     */
    ApServiceI apService;

    Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Queues a whole config map for one AP. The map replaces the chosen slot's map instead of
     * being merged with it. The slot is an existing PENDING, else an existing BACKUP, else BACKUP
     * when a SENDING record exists, else a new PENDING. Unlike the other writers in this class, it
     * takes no AP lock itself.
     */
    @Override
    public void saveRecord(String mac, Map<String, Object> config) {
        // Runs before the site and compatibility checks, so the version is refreshed even when
        // nothing is queued.
        versionService.refreshVersion(mac);
        //judge ap site using site holder
        if (SiteHolder.getApSite(mac) == null) {
            // With no site for the AP, nothing is queued and the tracker is not marked.
            logger.debug("Failed to get ap site by SiteHolder for ap {}, maybe ap is disconnected", mac);
            return;
        }

        // An incompatible AP likewise gets nothing queued and no change flag.
        if (!ControllerCompatibility.isCompatible(mac)) {
            logger.debug("not compatible with controller, should not send config for mac {}", mac);
            return;
        }

        logger.debug("refresh record for mac {} ", mac);
        RecordTracker.markChanged(mac);
        // getEntries returns null for an AP with no records yet. A fresh map from newEntries is
        // then used, and putEntries below stores it.
        Map<RecordStatus, Map<String, Object>> apRecord = SessionCache.getEntries(mac);
        if (apRecord == null) {
            apRecord = SessionCache.newEntries();
        }
        Map<String, Object> pre = apRecord.get(RecordStatus.PENDING);
        // An existing PENDING map is replaced even while a SENDING record exists. Example: PENDING
        // {a} and SENDING {b} with new config {c} end as PENDING {c} and SENDING {b}.
        if (pre != null) {
            apRecord.put(RecordStatus.PENDING, config);
            SessionCache.putEntries(mac, apRecord);
            return;
        }
        Map<String, Object> back = apRecord.get(RecordStatus.BACKUP);
        if (back != null) {
            apRecord.put(RecordStatus.BACKUP, config);
            SessionCache.putEntries(mac, apRecord);
        } else {
            // BACKUP holds changes made while a SENDING record exists. deleteRecord promotes it to
            // PENDING once SENDING is removed.
            boolean needbk = SessionCache.containsSending(apRecord);
            if (needbk) {
                apRecord.put(RecordStatus.BACKUP, config);
            } else {
                apRecord.put(RecordStatus.PENDING, config);
            }
            SessionCache.putEntries(mac, apRecord);
        }
    }

    /**
     * Clears the AP's change flag. It then either removes every slot of the AP (clearAll) or ends
     * the current send: SENDING is dropped, and a BACKUP map, if any, becomes the new PENDING.
     * Example: SENDING {a} with BACKUP {b} becomes PENDING {b}. A null or empty MAC is only
     * logged.
     */
    @Override
    public void deleteRecord(String mac, boolean clearAll) {
        if(StringUtil.isEmpty(mac)) {
            logger.warn("Invalid input, mac is {}", mac);
            return;
        }

        // The flag is cleared first. It is set again only when a BACKUP is promoted, and only for
        // a compatible AP.
        RecordTracker.clearChanged(mac);
        if(clearAll) {
            SessionCache.removeEntries(mac);
        } else {
            Map<RecordStatus, Map<String, Object>> apRecord = SessionCache.getEntries(mac);
            if(apRecord == null) {
                logger.debug("No setting records found for {}, no need to delete", mac);
                return;
            }
            apRecord.remove(RecordStatus.SENDING);
            // Written back once after SENDING is removed, and again below if BACKUP is promoted.
            // With no BACKUP, only the SENDING slot is gone.
            SessionCache.putEntries(mac, apRecord);
            Map<String, Object> back = apRecord.get(RecordStatus.BACKUP);
            if(back != null) {
                apRecord.remove(RecordStatus.BACKUP);
                apRecord.put(RecordStatus.PENDING, back);
                SessionCache.putEntries(mac, apRecord);
                logger.debug("still has config to send for {}", mac);
                if(ControllerCompatibility.isCompatible(mac)) {
                    RecordTracker.markChanged(mac);
                }
            }
        }
    }

    /**
     * Runs deleteRecord under the same per-MAC lock that saveSettingRecord and the site-wide
     * refresh tasks hold while they write slots.
     */
    @Override
    public void deleteRecordThreadSafe(String mac, boolean clearAll) {
        synchronized (LockRegistry.getApLock(mac)) {
            deleteRecord(mac, clearAll);
        }
    }

    /**
     * Queues one setting change for one AP on the caller's thread. saveSettingRecord replaces the
     * thread site with the AP's site, so the caller's site is read first and set back afterwards.
     */
    @Override
    public void refreshRecord(String mac, String setting, Object content) {
        String site = SiteHolder.getThreadSite();
        saveSettingRecord(mac, setting, content);
        SiteHolder.setThreadSite(site);
    }

    /**
     * Stores or merges one setting of one AP into PENDING, or into BACKUP while a SENDING record
     * exists, under the AP lock. Order of steps: read the AP, drop 5G content for an AP without
     * 5G, bind the AP's site to the thread, check compatibility, pick the slot, merge, then store
     * and refresh the version.
     */
    @SuppressWarnings("unchecked")
    private void saveSettingRecord(String mac, String settingTmp, Object content) {
        String setting = settingTmp;

        // an ip change is saved as lanSetting with sequenceId 65536
        int sequenceFlag = 0;
        // The pseudo name only marks an IP change. Stored under the real lanSetting key, it
        // replaces any queued lanSetting.
        if (setting.equals("lanSettingIpChange")) {
            sequenceFlag = 1;
            setting = "lanSetting";
        }

        // Held for the whole read-merge-write, so the slot update is not interleaved with the
        // other locked writers for this MAC.
        synchronized (LockRegistry.getApLock(mac)) {
            // get ap
            Ap ap = apService.getApByMac(mac);
            if (ap == null) {
                logger.warn("Ap {} not exit", mac);
                return;
            }
            // removeFiveGAssocRules both decides and edits: it may remove band-1 rules from the
            // content in place. A true result discards the whole change, for example an ssid_5G
            // setting, or a macFilterAssoc whose rules were all band 1.
            if (!CommonResponses.supports5g(ap.getDeviceMisc(), ap.getModel())) {
                // ap without 5G: drop 5G settings and 5G assoc rules
                if (removeFiveGAssocRules(setting, content)) {
                    logger.debug("{} is 5G setting, abandon it as ap {} not support 5G", setting, ap.getMac());
                    return;
                }
            }

            // The AP's site becomes the thread site for the rest of the call. refreshRecord
            // restores the caller's site afterwards.
            SiteHolder.cloneApSiteToThreadSite(mac);

            // check site
            if (SiteHolder.getThreadSite() == null) {
                logger.debug("Failed to get ap site by SiteHolder for ap {}, maybe ap is disconnected", mac);
                versionService.refreshVersion(mac);
                return;
            }
            // Unlike the missing-site case above, an incompatible AP returns without refreshing
            // the version.
            if (!ControllerCompatibility.isCompatible(mac)) {
                logger.debug("not compatible with controller, should not send config for mac {}", mac);
                return;
            }

            logger.debug("refresh record for mac {}", mac);
            RecordTracker.markChanged(mac);

            // No records yet: a fresh slot map is created and is stored at the end.
            Map<RecordStatus, Map<String, Object>> records = SessionCache.getEntries(mac);
            if (records == null) {
                records = SessionCache.newEntries();
            }

            // save record into pending or backup slot
            RecordStatus statusCmd = RecordStatus.PENDING;
            // Unlike saveRecord, an existing PENDING is not preferred here. While a SENDING record
            // exists, the change goes to BACKUP even if a PENDING map is queued.
            if (SessionCache.containsSending(records)) {
                statusCmd = RecordStatus.BACKUP;
            }
            Map<String, Object> rec = records.get(statusCmd);

            // only mergeable setting can be merged
            if (!isMergeableTarget(setting)) {
                // A non-mergeable setting replaces the value under its own key. Other keys already
                // queued in the slot stay.
                if (rec == null) {
                    rec = new HashMap<>(4);
                    rec.put(setting, content);
                    records.put(statusCmd, rec);
                } else {
                    // For userAccount, the queued current username and password are copied onto
                    // the new object, which is changed in place. Example: a queued config holding
                    // current credentials A, followed by a new one holding B, leaves the new
                    // config queued with A.
                    if (setting.equals("userAccount")) {
                        UserAccountConfig currentUserAccount = (UserAccountConfig) MapUtils.getValue(rec, setting);
                        if (currentUserAccount != null) {
                            // keep the current credentials on the new config
                            UserAccountConfig newUserAccount = (UserAccountConfig) content;
                            newUserAccount.setCurPassword(currentUserAccount.getCurPassword());
                            newUserAccount.setCurUsername(currentUserAccount.getCurUsername());
                            rec.put(setting, newUserAccount);
                        } else {
                            rec.put(setting, content);
                        }
                    } else {
                        rec.put(setting, content);
                    }
                }
            } else {
                // mergeSettingRecord also creates the slot map when rec is null, so rec is
                // non-null after either branch.
                rec = mergeSettingRecord(ap, rec, setting, content);
            }

            // Runs after both branches, so a stored portal-free config always carries a non-null
            // plain policy list.
            if (setting.equals("portalFreePolicyConfig")) {
                PortalFreePolicyConfig pfConfig = (PortalFreePolicyConfig) rec.get(setting);
                if (pfConfig != null && pfConfig.getPortalFreePolicy() == null) {
                    List<PortalFreePolicy> policyList = new ArrayList<>();
                    pfConfig.setPortalFreePolicy(policyList);
                }
            }

            if (sequenceFlag == 1) {
                // change sequence to 65536
                rec.put("sequenceId", 65536);
            }

            // rec may be a new map made above, so it is put back into the slot map before the
            // whole map is stored.
            records.put(statusCmd, rec);
            SessionCache.putEntries(mac, records);
            versionService.refreshVersion(mac);
        }
    }

    /**
     * Site-wide form. The query selects the adopted APs of the caller's thread site, read at call
     * time, and the work is handed to the query form below.
     */
    @Override
    public void refreshRecord(String setting, CommonCloneable content) {
        refreshRecord(setting, content, SiteQueries.siteAndAdoptedQuery(SiteHolder.getThreadSite(), true));
    }

    /**
     * Queues one integer setting for every adopted AP on the executor thread, so the caller
     * returns before any AP is touched. The value replaces whatever is queued under the key; no
     * merge is done. The slot order is the one spelled out in the next method.
     */
    @Override
    public void refreshRecordForIntContent(String setting, Integer content) {
        // Captured on the caller's thread, because the worker thread's site must be set inside
        // run().
        String siteId = SiteHolder.getThreadSite();
        executor.execute(new Runnable() {

            @SuppressWarnings("unchecked")
            public void run() {
                SiteHolder.setThreadSite(siteId);

                List<Ap> aps = apService.getAdoptedAP();
                // An empty adopted list ends the task before any version is refreshed.
                if(aps.isEmpty()) {
                    logger.debug(setting + " aps select in db result is empty, maybe no ap is connected");
                    return;
                }

                for (Ap ap : aps) {
                    String mac = ap.getMac();
                    synchronized (LockRegistry.getApLock(mac)) {
                        // Slot order: an existing PENDING, else an existing BACKUP, else BACKUP while
                        // sending, else a new PENDING. The slots are changed under the AP lock.
                        Map<String, Object> rec = SessionCache.getEntry(mac, RecordStatus.PENDING);
                        if (rec != null) {
                            rec.put(setting, content);
                            SessionCache.putEntry(mac, RecordStatus.PENDING, rec);
                        } else {
                            rec = SessionCache.getEntry(mac, RecordStatus.BACKUP);
                            if (rec != null) {
                                rec.put(setting, content);
                                SessionCache.putEntry(mac, RecordStatus.BACKUP, rec);
                            } else {
                                boolean needbk = SessionCache.isSending(mac);
                                if (needbk) {
                                    rec = new HashMap<>(4);
                                    rec.put(setting, content);
                                    SessionCache.putEntry(mac, RecordStatus.BACKUP, rec);
                                } else {
                                    rec = new HashMap<>(2);
                                    rec.put(setting, content);
                                    SessionCache.putEntry(mac, RecordStatus.PENDING, rec);
                                }
                            }
                        }
                        versionService.refreshVersion(mac);
                    }
                }
            }
        });
    }

    /**
     * Works like refreshRecordForIntContent, but each slot write stores its own list built by
     * cloneList, with clone() called on every element. A null or empty list is dropped on the
     * caller's thread before any task is queued.
     */
    @Override
    public <T extends CommonCloneable> void refreshRecordForListContent(String setting, List<T> content) {
        if(CollectionUtils.isEmpty(content)) {
            logger.debug("settingContent list is empty");
            return;
        }
        String siteId = SiteHolder.getThreadSite();
        executor.execute(new Runnable() {

            public void run() {
                SiteHolder.setThreadSite(siteId);

                List<Ap> aps = apService.getAdoptedAP();
                if(aps.isEmpty()) {
                    logger.debug(setting + " aps select in db result is empty, maybe no ap is connected");
                    return;
                }

                for (Ap ap : aps) {
                    String mac = ap.getMac();
                    synchronized (LockRegistry.getApLock(mac)) {
                        Map<String, Object> rec = SessionCache.getEntry(mac, RecordStatus.PENDING);
                        if (rec != null) {
                            // cloneList runs once per AP, so no two APs share one list object.
                            rec.put(setting, cloneList(content));
                            SessionCache.putEntry(mac, RecordStatus.PENDING, rec);
                        } else {
                            rec = SessionCache.getEntry(mac, RecordStatus.BACKUP);
                            if (rec != null) {
                                rec.put(setting, cloneList(content));
                                SessionCache.putEntry(mac, RecordStatus.BACKUP, rec);
                            } else {
                                boolean needbk = SessionCache.isSending(mac);
                                if (needbk) {
                                    rec = new HashMap<>(4);
                                    rec.put(setting, cloneList(content));
                                    SessionCache.putEntry(mac, RecordStatus.BACKUP, rec);
                                } else {
                                    rec = new HashMap<>(2);
                                    rec.put(setting, cloneList(content));
                                    SessionCache.putEntry(mac, RecordStatus.PENDING, rec);
                                }
                            }
                        }
                        versionService.refreshVersion(mac);
                    }
                }
            }
        });

    }

    /**
     * Queues one cloneable setting for the APs that query selects, on the executor thread. The
     * query is read later, on the worker thread. Every slot write stores content.clone(), never
     * the shared content itself. The slot order is an existing PENDING, else BACKUP, else a new
     * BACKUP while sending, else a new PENDING.
     */
    @Override
    public void refreshRecord(String setting, CommonCloneable content, Query query) {
        // Read on the caller's thread and set inside run(), because the worker thread keeps its
        // own thread site.
        String sid = SiteHolder.getThreadSite();
        executor.execute(new Runnable() {

            @SuppressWarnings("unchecked")
            public void run() {
                SiteHolder.setThreadSite(sid);

                List<Ap> aps = apService.selectAPWithoutMac(Ap.class, query);
                if (aps.isEmpty()) {
                    logger.debug(setting + " aps select in db result is empty, maybe no ap is available" );
                    return;
                }

                for (Ap ap : aps) {
                    String mac = ap.getMac();
                    synchronized (LockRegistry.getApLock(mac)) {
                        Map<String, Object> rec = SessionCache.getEntry(mac, RecordStatus.PENDING);
                        if (rec != null) {
                            rec.put(setting, content.clone());
                            SessionCache.putEntry(mac, RecordStatus.PENDING, rec);
                        } else {
                            rec = SessionCache.getEntry(mac, RecordStatus.BACKUP);
                            if (rec != null) {
                                rec.put(setting, content.clone());
                                SessionCache.putEntry(mac, RecordStatus.BACKUP, rec);
                            } else {
                                boolean needbk = SessionCache.isSending(mac);
                                if (needbk) {
                                    rec = new HashMap<>(4);
                                    rec.put(setting, content.clone());
                                    SessionCache.putEntry(mac, RecordStatus.BACKUP, rec);
                                } else {
                                    rec = new HashMap<>(2);
                                    rec.put(setting, content.clone());
                                    SessionCache.putEntry(mac, RecordStatus.PENDING, rec);
                                }
                            }
                        }
                        versionService.refreshVersion(mac);
                    }
                }
            }
        });

    }

    /**
     * A null AP is ignored. Otherwise the full initial record is rebuilt and queued as PENDING.
     */
    @Override
    public void initApRecord(Ap ap) {
        if (null == ap) {
            return;
        }

        // refresh initial setting record
        refreshInitialSettingRecord(ap);
    }

    // builds the full initial config record of an ap and stores it as pending
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void refreshInitialSettingRecord(Ap ap) {
        // The AP passed in supplies only its MAC here. The AP is read again under the AP lock
        // below, so the record reflects the newest stored config.
        String mac = ap.getMac();
        // Sets the thread site to the AP's site. It is not restored when the method ends.
        SiteHolder.cloneApSiteToThreadSite(mac);
        String siteId = SiteHolder.getThreadSite();
        // checking
        if (StringUtil.isEmpty(siteId)) {
            logger.error("Failed to get thread site, stop refreshInitialSettingRecord for {}", mac);
            return;
        }

        // The site lock is taken before the AP lock. The other writers in this class take only the
        // AP lock.
        synchronized (LockRegistry.getSiteLock(siteId)) {
            // The site body comes first and may already hold clientOperation, mesh, roaming and 5G
            // keys. The steps below adjust or remove these for this AP.
            Map<String, Object> global = messageBuilder.createSiteGlobalConfigBody();
            if (global == null) {
                logger.error("Failed to createGlobalConfigBody for ap {}", mac);
                // A null body flags the site for a global-setting refresh, and nothing is queued.
                SiteHolder.needRefreshGlobalSetting(siteId);
                return;
            }
            global.put("timeSetting", messageBuilder.createPCTimeConfig());
            synchronized (LockRegistry.getApLock(mac)) {
                // get newest ap deviceConfig
                ap = apService.getApByMac(mac);
                if (ap == null) {
                    logger.warn("Configured ap({}) is disappeared in db.", mac);
                    return;
                }
                // 5G support decides whether each _5G key is filled or removed. Removal matters
                // because the site body can carry these keys.
                boolean is5gEnable = CommonResponses.supports5g(ap.getDeviceMisc(), ap.getModel());
                //add lanSetting
                global.put("lanSetting", ConfigConverter.toLanSetting(ap.getIpSetting()));
                // One model check gives a single bindVlan. Other models with LAN VLAN ports get
                // the bindVlans list instead. Both come from the same LAN port settings.
                if (CommonUtils.isEap115WallV1(ap)) {
                    global.put("bindVlan", ConfigConverter.toBindVlan(ap.getLanPortSettings()));
                } else if (CommonUtils.hasLanVlanPorts(ap.getDeviceMisc())) {
                    global.put("bindVlans", ConfigConverter.toBindVlans(ap.getLanPortSettings()));
                }
                if (CommonUtils.hasLanPoePorts(ap.getDeviceMisc())) {
                    global.put("lanPortSettings", ConfigConverter.toLanPortSettings(ap.getLanPortSettings()));
                }
                //add rogueApSetting
                global.put("rogueApGlobal", ConfigConverter.toRogueApGlobal(ap.isRogueStatus()));
                //add wirelessBasic_2g and wirelessBasic_5g
                WirelessBasicConfig wb2g = ConfigConverter.toWirelessBasic(ap.getRadio(), true);
                global.put("wirelessBasic_2G", wb2g);
                if (is5gEnable) {
                    WirelessBasicConfig wb5g = ConfigConverter.toWirelessBasic(ap.getRadio5g(), false);
                    // The 5G channel limit comes from the site's wireless setting, not from the
                    // AP's radio.
                    wb5g.setChannelLimit(globalService.getChannelLimitInWireless(ap.getSite()));
                    global.put("wirelessBasic_5G", wb5g);
                } else {
                    global.remove("wirelessBasic_5G");
                }
                //add loadBalance_2g, loadBalance_5g
                global.put("loadBalance_2G", ConfigConverter.toLoadBalance(ap.getLoadBalance(), true));
                if (is5gEnable) {
                    global.put("loadBalance_5G", ConfigConverter.toLoadBalance(ap.getLoadBalance5g(), false));
                } else {
                    global.remove("loadBalance_5G");
                }
                //add client operations together with the portal free clients of the ap
                List<ClientControl> pcc = (List<ClientControl>) MapUtils.getValue(global, "clientOperation");
                List<ClientControl> lcc = mergeClientControls(pcc, mac);
                global.put("clientOperation", lcc);
                //add rssi
                global.put("rssi_2G", ConfigConverter.toRssi(ap.getRssi()));
                if (is5gEnable) {
                    global.put("rssi_5G", ConfigConverter.toRssi(ap.getRssi5g()));
                } else {
                    global.remove("rssi_5G");
                }
                //firstly, set sequence
                global.put("sequenceId", 65533);
                //ssids of the ap's wlan group
                List customEapSsids = ssidSettingService.getSsidsByWlanId(ap.getWlanId());
                //add site ssid setting
                List<SsidConfig> ssidConfigs = messageBuilder.createSsidConfigList(1, 1, customEapSsids);
                // Each SSID config gets the AP's overrides loaded, then goes under ssid_2G for
                // radio 0 or ssid_5G for radio 1. A later config with the same radio replaces an
                // earlier one, and any other radio id is only logged.
                if (!CollectionUtils.isEmpty(ssidConfigs)) {
                    for (SsidConfig ssidConfig : ssidConfigs) {
                        ssidEcspApi.loadOverrideForSsidConfig(ap, ssidConfig);
                        if (ssidConfig.getRadioId() == 0) {
                            //2g
                            global.put("ssid_2G", ssidConfig);
                        } else if (ssidConfig.getRadioId() == 1) {
                            //5g
                            global.put("ssid_5G", ssidConfig);
                        } else {
                            logger.error("Invalid radioId {} for ap {}", ssidConfig.getRadioId(), ap.getMac());
                        }
                    }
                }
                // Rate limits are built per radio from the same WLAN-group SSID list that fed the
                // SSID configs.
                global.put("limits_2G", messageBuilder.createSsidRateLimitsWithOverride(0, ap, customEapSsids));
                if (is5gEnable) {
                    global.put("limits_5G", messageBuilder.createSsidRateLimitsWithOverride(1, ap, customEapSsids));
                } else {
                    global.remove("limits_5G");
                }
                // With no trunk setting on the AP, the trunkConfig key is left as the site body
                // has it.
                if (ap.getTrunkSetting() != null) {
                    global.put("trunkConfig", ConfigConverter.toTrunkConfig(ap.getTrunkSetting()));
                }

                //add region
                global.put("region", ap.getDeviceMisc().getCustomizeRegion());

                //add mesh setting
                if (CommonUtils.supportsMesh(ap.getDeviceMisc())) {
                    // A clone of the site mesh receives the AP's private part, so the site body's
                    // own mesh object is not passed on.
                    Mesh mesh = (Mesh) MapUtils.getValue(global, "mesh");
                    if (mesh != null) {
                        global.put("mesh", messageBuilder.addPrivateMeshSetting((Mesh) mesh.clone(), ap.getMac()));
                    } else {
                        // A missing site mesh only flags the site for a refresh. The record is
                        // still queued without a mesh.
                        logger.error("Missing mesh setting in site {}", siteId);
                        SiteHolder.needRefreshGlobalSetting(siteId);
                    }
                } else {
                    global.remove("mesh");
                }
                //drop roaming setting if not supported
                if (!CommonUtils.supportsRoaming(ap.getDeviceMisc())) {
                    // Roaming comes from the site body and is removed for an AP without roaming
                    // support.
                    global.remove("roaming");
                }
                // macfilterAssoc
                global.put("macFilterAssoc", messageBuilder.createMacFilterAssocConfigWithOverride(ap, customEapSsids));
                //schedulerAssoc
                global.put("schedulerAssoc", messageBuilder.createSchedulerAssocConfigWithOverride(ap, customEapSsids));
                //schedulerAssocAp
                global.put("schedulerAssocAp", messageBuilder.createSchedulerAssocConfigAp(ap));
                // add led
                if (null != ap.getLedStatus() && ap.getLedStatus().intValue() != LedStatus.Site.val) {
                    // LED is set only when the AP has its own LED status. The Site value leaves
                    // the site-level LED key as it is. The first flag is true only for the On
                    // value.
                    global.put("led", messageBuilder.creatLed(ap.getLedStatus().intValue() == LedStatus.On.val, false));
                }

                //filter 5g features
                if (!is5gEnable) {
                    // A second pass over the 5G keys. It also removes those not set above that may
                    // still come from the site body, plus bandSteering.
                    global.remove("loadBalance_5G");
                    global.remove("qosConfig_5G");
                    global.remove("ssid_5G");
                    global.remove("wirelessAdv_5G");
                    global.remove("wirelessBasic_5G");
                    global.remove("limits_5G");
                    global.remove("rssi_5G");
                    //compatible band steering
                    global.remove("bandSteering");
                }

                // force update after ip change
                if (IpChangeNotifier.getIpChangeFlag(mac) == 1) {
                    // The IP change flag switches sequenceId from 65533 to 65536. It is cleared
                    // here, so it affects only one initial record.
                    global.put("sequenceId", 65536);
                    IpChangeNotifier.clearIpChangeFlag(mac);
                }

                // Replaces any PENDING map with this full record while the AP lock is still held.
                savePendingRecord(mac, global);
            }
        }
    }

    /**
     * Queues a small PENDING record with sequenceId 65533, the time config and, for mesh-capable
     * APs, the mesh setting. The map is built outside the lock; only the slot write and the flag
     * are under the AP lock. The write replaces the whole PENDING slot and leaves BACKUP and
     * SENDING as they are.
     */
    @Override
    public void initRecordForSameVersion(Ap ap) {
        if (null == ap) {
            return;
        }
        // Sets the thread site to the AP's site without restoring it. The siteId read here is only
        // used in the log.
        SiteHolder.cloneApSiteToThreadSite(ap.getMac());
        final String siteId = SiteHolder.getThreadSite();
        final String mac = ap.getMac();
        final Map<String, Object> config = new HashMap<>(8);
        config.put("sequenceId", 65533);
        config.put("timeSetting", messageBuilder.createPCTimeConfig());
        if (CommonUtils.supportsMesh(ap.getDeviceMisc())) {
            //send mesh setting for same version
            MeshSetting meshSetting = globalService.getMeshSetting();
            if (meshSetting != null) {
                Mesh mesh = messageBuilder.buildGlobalMeshSetting(meshSetting);
                config.put("mesh", messageBuilder.addPrivateMeshSetting(mesh, ap.getMac()));
            } else {
                logger.error("Missing meshSetting of site {}.", siteId);
            }
        }

        synchronized (LockRegistry.getApLock(mac)) {
            // send pending message
            SessionCache.putEntry(mac, RecordStatus.PENDING, config);
            logger.debug("change record status to true for {}", mac);
            RecordTracker.markChanged(mac);
        }
    }

    /**
     * Runs buildSettingRecord first, then updates the settings that depend on the changed one:
     * roaming fields, SSID renames, and list and profile names in the assoc rules. It returns the
     * same map it got back from buildSettingRecord.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> mergeSettingRecord(Ap ap, Map<String, Object> rec, String setting, Object content) {
        Map<String, Object> record = buildSettingRecord(ap, rec, setting, content);

        //merge roaming
        if (setting.equals("roaming")) {
            // buildSettingRecord has already stored the merged neighbor lists. The value now in
            // the record is the base, and only the non-null roaming fields of the new info are
            // copied onto it. When no roaming was queued before, this base is the new content
            // itself.
            IssuedRoamingInfo currentRoaming = (IssuedRoamingInfo) MapUtils.getValue(record, setting);
            IssuedRoamingInfo newRoaming = (IssuedRoamingInfo) content;
            Object mergedRoaming = mergeRoamingInfo(currentRoaming, newRoaming);
            record.put(setting, mergedRoaming);
        }

        //resolve ssid overrides in related settings
        if (setting.equals("ssid_2G") || setting.equals("ssid_5G")) {
            // An SSID edit renames the matching rate limits and the assoc rules that still refer
            // to the old name.
            mergeSsidRelatedSettings(ap, (SsidConfig) content, record);
        }
        //update assoc info
        if (setting.equals("macFilterList") || setting.equals("macFilterAssoc")) {
            // Runs for a change to either the lists or the assoc rules. Each rule with a list id
            // takes the name of the stored list with that id, and a rule whose id matches none
            // keeps its name.
            MacFilterAssocConfig macFilterAssocConfig = (MacFilterAssocConfig) MapUtils.getValue(record, "macFilterAssoc");
            List<MacFilterAssocRule> mar = null;
            if (macFilterAssocConfig != null) {
                mar = macFilterAssocConfig.getRule();
            }
            if (mar != null) {
                // get updated data
                List<StationMacList> sl = stationMacListService.getAllWithLazyLoad();
                //update list names of the assoc rules
                for (MacFilterAssocRule m : mar) {
                    Integer id = m.getListId();
                    if (id != null) {
                        // The full list set is loaded once per merge and scanned for every rule,
                        // so the cost grows with rules times lists.
                        for (StationMacList s : sl) {
                            if (s.getId().equals(id)) {
                                m.setListName(s.getName());
                            }
                        }
                    }
                    // resolve ssidname
                    String overridedSsid = resolveOverriddenSsid(ap.getMac(), m.getSsid());
                    // Every rule's SSID goes through the AP's overrides. An SSID with no override
                    // is kept.
                    m.setSsid(overridedSsid);
                }
            }
            // Written back even when the config was null, which stores null under the key.
            record.put("macFilterAssoc", macFilterAssocConfig);
        }
        //update assoc info
        if (setting.equals("schedulerList") || setting.equals("schedulerAssoc")) {
            // Same scheme as the MAC filter block above, with profile ids and profile names.
            SchedulerAssocConfig schedulerAssocConfig = (SchedulerAssocConfig) MapUtils.getValue(record, "schedulerAssoc");
            List<SchedulerAssocRule> sar = null;
            if (schedulerAssocConfig != null) {
                sar = schedulerAssocConfig.getRule();
            }
            if (sar != null) {
                // get updated data
                List<Profile> pl = profileService.getAllWithLazyLoad();
                //update profile names of the assoc rules
                for (SchedulerAssocRule s : sar) {
                    Integer id = s.getProfileId();
                    if (id != null) {
                        for (Profile p : pl) {
                            if (p.getId().equals(id)) {
                                s.setProfileName(p.getName());
                            }
                        }
                    }
                    // resolve ssidname
                    String overridedSsid = resolveOverriddenSsid(ap.getMac(), s.getSsid());
                    s.setSsid(overridedSsid);
                }
            }
            record.put("schedulerAssoc", schedulerAssocConfig);
            // schedulerAssocAp profiles are looked up one id at a time with getById. A profile
            // that is not found leaves the rule's name unchanged.
            SchedulerAssocAp schedulerAssocAp = (SchedulerAssocAp) MapUtils.getValue(record, "schedulerAssocAp");
            List<SchedulerAssocApRule> saar = null;
            if (schedulerAssocAp != null) {
                saar = schedulerAssocAp.getRule();
            }
            if (saar != null) {
                //update profile names of the ap assoc rules
                for (SchedulerAssocApRule s : saar) {
                    Integer id = s.getProfileId();
                    if (id != null) {
                        Profile p = profileService.getById(id);
                        if (p != null) {
                            s.setProfileName(p.getName());
                        }
                    }
                }
            }
            record.put("schedulerAssocAp", schedulerAssocAp);
        }

        return record;
    }

    /**
     * Merges one new setting into the slot map rec and returns it, creating rec when it is null.
     * mesh and led use their own merges. A setting with no child key, or one not yet in rec,
     * replaces the value. Otherwise the queued value becomes a generic map through JSON, its child
     * list is merged with the new content, and the map is turned back into the queued value's
     * class.
     */
    private Map<String, Object> buildSettingRecord(Ap ap, Map<String, Object> rec, String setting, Object content) {
        //key of the child list that is merged inside the setting
        String settingChild = getSettingChildKey(setting, content);
        // A null child key is expected for clientConfig, rogueApSetting, mesh and led. It sends
        // the setting down the replace path below.
        if (settingChild == null) {
            logger.debug("Failed to get settingChild for {}", setting);
        }

        if (rec == null) {
            rec = new HashMap<>(4);
            // resolve ssid override for ssid_2g and ssid_5g config
            if (setting.equals("ssid_2G") || setting.equals("ssid_5G")) {
                // An SSID config queued for the first time gets the AP's overrides before it is
                // stored.
                ssidEcspApi.loadOverrideForSsidConfig(ap, (SsidConfig) content);
                rec.put(setting, content);
            } else {
                rec.put(setting, content);
            }
            return rec;
        } else {
            if (setting.equals("mesh")) {
                //mesh not like others
                Mesh currentMesh = (Mesh) MapUtils.getValue(rec, setting);
                Mesh newMesh = (Mesh) content;
                rec.put(setting, mergeMeshSetting(newMesh, currentMesh));
                return rec;
            }
            if (setting.equals("led")) {
                Led curLed = (Led) MapUtils.getValue(rec, setting);
                Led newLed = (Led) content;
                rec.put(setting, mergeLedSetting(newLed, curLed));
                return rec;
            }

            // mesh and led have already returned above, so from here only a child-list merge or a
            // plain replacement is left.
            Object currentSettings = rec.get(setting);
            // clientConfig and rogueApSetting have no child list, so they replace the queued one.
            if (currentSettings == null || settingChild == null) {
                //just put it into the record
                if (setting.equals("ssid_2G") || setting.equals("ssid_5G")) {
                    ssidEcspApi.loadOverrideForSsidConfig(ap, (SsidConfig) content);
                    rec.put(setting, content);
                } else {
                    rec.put(setting, content);
                }
            } else {
                //convert current data to json string
                String setStr = JsonUtils.toJson(currentSettings);
                // The JSON round trip lets one code path read the child list of any setting type.
                // The keys of setMap are JSON property names, so the child keys from
                // getSettingChildKey must match them.
                Map<String, Object> setMap = JsonUtils.toMap(setStr);
                // The queued value has no child list yet, so the new content's child list is
                // copied in unmerged.
                if (setMap.get(settingChild) == null) {
                    //cannot find current child
                    if (setting.equals("roaming")) {
                        // only keep the newest neighbor list when merging roaming settings
                        IssuedRoamingInfo ir = (IssuedRoamingInfo) currentSettings;
                        IssuedRoamingInfo rsi = (IssuedRoamingInfo) content;
                        // For roaming, the queued object is changed in place. It is already the
                        // value in rec, so no put is needed.
                        ir.setApNeighborLists(rsi.getApNeighborLists());
                    } else {
                        String tmpObj = JsonUtils.toJson(content);
                        JSONObject tmpSet = new JSONObject(tmpObj);
                        // org.json's get throws JSONException when the new content has no such
                        // key.
                        Object o = tmpSet.get(settingChild);
                        setMap.put(settingChild, o);
                        String merged = JsonUtils.toJson(setMap);
                        // Deserialized into the queued value's class, so fields other than the
                        // child keep their queued values and the child list comes from the new
                        // content.
                        Object newS = JsonUtils.fromJson(merged, currentSettings.getClass());
                        rec.put(setting, newS);
                    }
                } else {
                    //find child
                    Object preContent = setMap.get(settingChild);
                    // Example: a queued SSID add followed by a delete of the same id leaves an
                    // empty list. mergeSsidList then returns null, and ssid_2G is removed from the
                    // slot.
                    Object newVal = mergeSettingValue(preContent, content, setting, ap);
                    if (newVal == null) {
                        // just remove the key(setting) when new content not includes any valid data
                        rec.remove(setting);
                    } else {
                        setMap.put(settingChild, newVal);
                        String merged = JsonUtils.toJson(setMap);
                        Object newS = JsonUtils.fromJson(merged, currentSettings.getClass());
                        rec.put(setting, newS);
                    }
                }
            }
            return rec;
        }

    }

    /**
     * Turns the queued child value, which the JSON round trip left as a generic list, into a typed
     * list and hands it to the merge for the setting. Every setting that reaches here from
     * buildSettingRecord has a case. The default returns the queued value unchanged.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object mergeSettingValue(Object pre, Object content, String setting, Ap ap) {
        Object ava = pre;
        switch (setting) {
        case "ssid_2G":
        case "ssid_5G":
            List<SsidC> os = JsonUtils.toList(JsonUtils.toJson(pre), SsidC.class);
            SsidConfig ncs2 = (SsidConfig)content;
            ava = mergeSsidList(os, ncs2, ap);
            break;
        case "macFilterList":
            List<MacFilterRule> ol3 = JsonUtils.toList(JsonUtils.toJson(pre), MacFilterRule.class);
            MacFilterConfig nc3 = (MacFilterConfig)content;
            ava = mergeMacFilterRules(ol3, nc3);
            break;
        case "schedulerList":
            List<SchedulerRule> ol5 = JsonUtils.toList(JsonUtils.toJson(pre), SchedulerRule.class);
            SchedulerConfig nc5 = (SchedulerConfig)content;
            ava = mergeSchedulerRules(ol5, nc5);
            break;
        case "schedulerAssocAp":
            List<SchedulerAssocApRule> ol6 = JsonUtils.toList(JsonUtils.toJson(pre), SchedulerAssocApRule.class);
            SchedulerAssocAp nc6 = (SchedulerAssocAp)content;
            ava = mergeSchedulerAssocApRules(ol6, nc6);
            break;
        case "macFilterAssoc":
            List<MacFilterAssocRule> ol8 = JsonUtils.toList(JsonUtils.toJson(pre), MacFilterAssocRule.class);
            MacFilterAssocConfig nc8 = (MacFilterAssocConfig)content;
            ava = mergeMacFilterAssocRules(ol8, nc8);
            break;
        case "schedulerAssoc":
            List<SchedulerAssocRule> ol9 = JsonUtils.toList(JsonUtils.toJson(pre), SchedulerAssocRule.class);
            SchedulerAssocConfig nc9 = (SchedulerAssocConfig)content;
            ava = mergeSchedulerAssocRules(ol9, nc9);
            break;
        // The queued list is read as URL policies when the new content carries any, and as plain
        // policies otherwise. getSettingChildKey makes the same test, so the child key and the
        // list type agree.
        case "portalFreePolicyConfig":
            //put portalFree setting
            List ol2;
            // A null content gives an empty queued list and an error log. The cast below then
            // passes null on to mergePortalFreePolicy.
            if (content != null) {
                PortalFreePolicyConfig npc = (PortalFreePolicyConfig)content;
                if (npc.getURLPortalFreePolicy() != null && npc.getURLPortalFreePolicy().size() > 0) {
                    ol2 = JsonUtils.toList(JsonUtils.toJson(pre), URLPortalFreePolicy.class);
                } else {
                    ol2 = JsonUtils.toList(JsonUtils.toJson(pre), PortalFreePolicy.class);
                }
            } else {
                ol2 = new ArrayList<>();
                logger.error("portalFreePolicyConfig's settingObj is null.");
            }
            PortalFreePolicyConfig nc2 = (PortalFreePolicyConfig)content;
            ava = mergePortalFreePolicy(ol2, nc2);
            break;
        case "roaming":
            //merge neighbors list
            List<IssuedApNeighborList> ol11 = JsonUtils.toList(JsonUtils.toJson(pre), IssuedApNeighborList.class);
            // Neighbor lists are matched by BSSID. The scalar roaming fields are merged later in
            // mergeSettingRecord.
            IssuedRoamingInfo nc11 = (IssuedRoamingInfo)content;
            ava = mergeNeighborLists(ol11, nc11);
            break;
        default:
            logger.debug("unknown setting target while merge setting record: " + setting);
            break;
        }
        return ava;
    }

    /**
     * Merges new SSID entries into the queued ones by id, using operations 1 (add), 2 (delete) and
     * 3 (edit). A delete of a queued add removes both. A delete of any other entry drops the
     * queued one and appends the delete. An edit of a queued add stays an add with no old name. An
     * edit of a queued edit keeps the earlier old name and clears the override. Unmatched entries
     * are appended, and null is returned when nothing is left.
     */
    @SuppressWarnings("unchecked")
    private List<SsidC> mergeSsidList(List<SsidC> old, SsidConfig newc, Ap ap) {
        // An empty new list leaves the queued list as it is, and no overrides are loaded.
        if(CollectionUtils.isEmpty(newc.getSsid())) {
            logger.warn("List<SsidC> of ssidConfigNew is emtpy for ap {}", ap.getMac());
            return old;
        }

        // Overrides go into the new entries before they are compared or stored, so they are what
        // gets queued.
        ssidEcspApi.loadOverrideForSsidConfig(ap, newc);
        if (old.isEmpty()) {
            logger.warn("old List<SsidC> is emtpy for ap {}", ap.getMac());
            return newc.getSsid();
        }

        List<SsidC> newSsidSetting = newc.getSsid();
        for (SsidC nn : newSsidSetting) {
            boolean created = false;
            for (int i = 0; i < old.size(); i++) {
                SsidC oo = old.get(i);
                if (oo.getId().equals(nn.getId())) {
                    // Example: queued [id 4 op 1] and new [id 4 op 2]. created is set and the
                    // queued entry is removed, but the delete is not appended, so the list is
                    // empty and null is returned.
                    if (nn.getOperation() == 2) {
                        if (old.get(i).getOperation() == 1) {
                            created = true;
                        }
                        old.remove(i);
                    } else if (nn.getOperation() == 3) {
                        //convert to add
                        if (old.get(i).getOperation() == 1) {
                            nn.setOperation(1);
                            nn.setOldSsidName(null);
                        } else if (old.get(i).getOperation() == 3) {
                            //convert old ssid name
                            nn.setOldSsidName(old.get(i).getOldSsidName());
                            nn.setOverride(null);
                        }
                        // The new entry takes the queued entry's place, so list order is kept.
                        old.set(i, nn);
                        created = true;
                    } else {
                        logger.warn("Invalid ssid operation {}", nn.getOperation());
                    }
                    break;
                }
            }
            if (!created) {
                old.add(nn);
            }
        }
        return CollectionUtils.isEmpty(old) ? null : old;
    }

    /**
     * Merges one new portal-free policy, URL or plain, into the queued list by id. An empty queued
     * list is replaced by the new plain policies when there are any, and is otherwise returned as
     * it is. The assert checks the single-entry rule only when assertions are enabled; in any case
     * only the first new entry is used.
     */
    @SuppressWarnings("unchecked")
    private Object mergePortalFreePolicy(List<CommonCloneable> old, PortalFreePolicyConfig newc) {
        List<CommonCloneable> available = old;

        if (old.isEmpty() && newc.getPortalFreePolicy() != null && newc.getPortalFreePolicy().size() > 0) {
            return newc.getPortalFreePolicy();
        }

        if (old.isEmpty()) {
            return available;
        }

        if (newc.getURLPortalFreePolicy() != null && newc.getURLPortalFreePolicy().size() > 0) {
            assert newc.getURLPortalFreePolicy().size() == 1;
            // A clone of the new entry is merged, so the content's own entry is not stored or
            // changed.
            URLPortalFreePolicy nc = (URLPortalFreePolicy) newc.getURLPortalFreePolicy().get(0).clone();
            boolean isExist = false;
            for (int i = 0; i < old.size(); i++) {
                URLPortalFreePolicy oc = (URLPortalFreePolicy)old.get(i);
                if (oc.getId().intValue() == nc.getId().intValue()) {
                    // Delete: a queued add simply vanishes. Otherwise the delete takes the queued
                    // entry's old name and replaces it at the end of the list.
                    if (nc.getOperation() == 2) {
                        if (oc.getOperation() == 1) {
                            isExist = true;
                        } else {
                            nc.setName(oc.getOldName());
                        }
                        old.remove(i);
                        break;
                    }
                    if (oc.getOperation() == 3) {
                        // an edited old entry is replaced, keeping its old name
                        nc.setOldName(oc.getOldName());
                        // i-- keeps the loop on the entry that moved into slot i. nc is appended
                        // after the loop.
                        old.remove(i--);
                    }
                    if (oc.getOperation() == 1) {
                        // an added old entry takes the new values
                        isExist = true;
                        // The queued add keeps its id and its add operation. Only the listed
                        // fields are copied over, and nc itself is dropped.
                        oc.setName(nc.getName());
                        oc.setEnable(nc.getEnable());
                        oc.setUrl(nc.getUrl());
                        oc.setType(nc.getType());
                        break;
                    }
                }
            }
            if(!isExist) {
                old.add(nc);
            }
            return old;
        }

        // Example for plain policies: queued [id 2 op 3 oldName N] and new id 2 op 3. nc takes old
        // name N, the queued entry is removed and nc is appended, so the list still holds one edit
        // for id 2 named from N.
        assert newc.getPortalFreePolicy().size() == 1;
        PortalFreePolicy nc = (PortalFreePolicy) newc.getPortalFreePolicy().get(0).clone();
        boolean isExist = false;
        for (int i = 0; i < old.size(); i++) {
            PortalFreePolicy oc = (PortalFreePolicy)old.get(i);
            if (oc.getId().intValue() == nc.getId().intValue()) {
                if (nc.getOperation() == 2) {
                    if (oc.getOperation() == 1) {
                        isExist = true;
                    } else {
                        nc.setName(oc.getOldName());
                    }
                    old.remove(i);
                    break;
                }
                if (oc.getOperation() == 3) {
                    // an edited old entry is replaced, keeping its old name
                    nc.setOldName(oc.getOldName());
                    old.remove(i--);
                }
                if (oc.getOperation() == 1) {
                    // an added old entry takes the new values
                    isExist = true;
                    oc.setName(nc.getName());
                    oc.setDstIp(nc.getDstIp());
                    oc.setDstMask(nc.getDstMask());
                    oc.setDstPort(nc.getDstPort());
                    oc.setEnable(nc.getEnable());
                    oc.setSrcIp(nc.getSrcIp());
                    oc.setSrcMac(nc.getSrcMac());
                    oc.setSrcMask(nc.getSrcMask());
                    oc.setType(nc.getType());
                    break;
                }
            }
        }
        if(!isExist) {
            old.add(nc);
        }
        return old;
    }

    /**
     * Merges one MAC filter change into the queued entries. An entry with a null rule id is
     * matched on list id alone, and one with a rule id on list id and rule id together. Operations
     * 1, 2 and 3 combine as in mergeSsidList, and RuleMergeNotifier is told of deletes and edits
     * that meet a queued entry that is not an add.
     */
    private Object mergeMacFilterRules(List<MacFilterRule> old, MacFilterConfig newc) {
        boolean isExist = false;

        // An empty queued list gives null, and buildSettingRecord then removes the key.
        if (old.isEmpty()) {
            return null;
        }

        assert newc.getRule().size() == 1;
        MacFilterRule nc = (MacFilterRule) newc.getRule().get(0).clone();
        if (nc.getRuleId() == null) {
            //set name
            if (nc.getOperation() == 2) {
                // A list-level delete removes every queued entry with that list id, rules
                // included. Only a queued list-level add sets isExist, and then the delete itself
                // is not queued.
                for (int i = 0; i < old.size(); i++) {
                    MacFilterRule oc = old.get(i);
                    if (oc.getListId().intValue() == nc.getListId().intValue()) {
                        if (oc.getRuleId() == null) {
                            if (oc.getOperation() == 1) {
                                isExist = true;
                            } else {
                                //try to convert to add
                                RuleMergeNotifier.mergeDelete(RuleChangeType.MACFILTER, nc, oc);
                            }
                        }
                        old.remove(i--);
                    }

                }
            }
            // List-level edit: a queued list edit is removed and the notifier merges it with nc. A
            // queued list add takes the new list name and absorbs the edit. Rules of the list also
            // take the new list name.
            if (nc.getOperation() == 3) {
                for (int i = 0; i < old.size(); i++) {
                    MacFilterRule oc = old.get(i);
                    if (oc.getListId().intValue() == nc.getListId().intValue()) {
                        if (oc.getRuleId() == null) {
                            if (oc.getOperation() == 3) {
                                old.remove(i--);
                                RuleMergeNotifier.mergeEdit(RuleChangeType.MACFILTER, nc, oc);
                            }
                            if (oc.getOperation() == 1) {
                                isExist = true;
                                oc.setListName(nc.getListName());
                                old.set(i, oc);
                            }
                        } else {
                            oc.setListName(nc.getListName());
                            old.set(i, oc);
                        }
                    }
                }
            }
        } else {
            for (int i = 0; i < old.size(); i++) {
                MacFilterRule oc = old.get(i);
                if (oc.getListId().intValue() == nc.getListId().intValue()
                        && oc.getRuleId() != null
                        && oc.getRuleId().intValue() == nc.getRuleId()) {
                    // Rule-level delete: a queued add vanishes along with the delete. Any other
                    // queued rule is removed after the notifier merges it, and the delete is
                    // appended below.
                    if (nc.getOperation() == 2) {
                        //del this one
                        if (oc.getOperation() == 1) {
                            isExist = true;
                        } else {
                            RuleMergeNotifier.mergeDelete(RuleChangeType.MACADDRESS, nc, oc);
                        }
                        old.remove(i);
                        break;
                    } else if (nc.getOperation() == 3) {
                        // An edit over a queued add stays an add, with the old list name and old
                        // MAC cleared.
                        if (oc.getOperation() == 1) {
                            nc.setOperation(1);
                            nc.setOldListName(null);
                            nc.setOldMac(null);
                        } else {
                            logger.debug("mac address merge: edit to edit: " + nc.toString());
                            RuleMergeNotifier.mergeEdit(RuleChangeType.MACADDRESS, nc, oc);
                            logger.debug("After convert :" + nc.toString());
                        }
                        old.set(i, nc);
                        isExist = true;
                        break;
                    }
                }
            }
        }
        // List-level entries that were not absorbed go before the first entry with a rule id, and
        // rule entries are appended. Example: queued [list A, rule 7] plus a new entry for list B
        // gives [A, B, rule 7].
        if (!isExist) {
            if (nc.getRuleId() == null) {
                int sp = findFirstSavedRuleIndex(old);
                old.add(sp, nc);
            } else {
                old.add(nc);
            }
        }
        return old.isEmpty() ? null : old;
    }

    /**
     * Returns the index of the first entry with a rule id, or size() when there is none. This is
     * the slot right after the leading list-level entries.
     */
    private Integer findFirstSavedRuleIndex(List<MacFilterRule> old) {
        assert old != null;
        for (int i = 0; i < old.size(); i++) {
            MacFilterRule r = old.get(i);
            if (r.getRuleId() != null) {
                return i;
            }
        }
        return old.size();
    }

    /**
     * Same scheme as mergeMacFilterRules, with profile id in place of list id and the SCHEDULER
     * and SCHEDULERTIME change types. One difference: a list-level edit absorbed by a queued add
     * also moves that add to just before the first entry with a rule id.
     */
    private Object mergeSchedulerRules(List<SchedulerRule> old, SchedulerConfig newc) {
        boolean isExist = false;

        if (old.isEmpty()) {
            return null;
        }

        assert newc.getRule().size() == 1;
        SchedulerRule nc = (SchedulerRule) newc.getRule().get(0).clone();
        if (nc.getRuleId() == null) {
            //set name
            if (nc.getOperation() == 2) {
                for (int i = 0; i < old.size(); i++) {
                    SchedulerRule oc = old.get(i);
                    if (oc.getProfileId().intValue() == nc.getProfileId().intValue()) {
                        if (oc.getRuleId() == null) {
                            if (oc.getOperation() == 1) {
                                isExist = true;
                            } else {
                                //try to convert to add
                                RuleMergeNotifier.mergeDelete(RuleChangeType.SCHEDULER, nc, oc);
                            }
                        }
                        old.remove(i--);
                    }
                }
            }

            if (nc.getOperation() == 3) {
                for (int i = 0; i < old.size(); i++) {
                    SchedulerRule oc = old.get(i);
                    if (oc.getProfileId().intValue() == nc.getProfileId().intValue()) {
                        if (oc.getRuleId() == null) {
                            if (oc.getOperation() == 3) {
                                old.remove(i--);
                                RuleMergeNotifier.mergeEdit(RuleChangeType.SCHEDULER, nc, oc);
                            }
                            if (oc.getOperation() == 1) {
                                isExist = true;
                                oc.setProfileName(nc.getProfileName());
                                //make sure savedRule first
                                old.remove(i);
                                int sp = findFirstSavedSchedulerIndex(old);
                                old.add(sp, oc);
                                // After the add at i is removed and put back at sp, the entries
                                // between them shift when sp < i. i is then set to sp + 1 before
                                // the loop's increment; otherwise it is kept.
                                i = sp < i ? sp + 1 : i;
                            }
                        } else {
                            oc.setProfileName(nc.getProfileName());
                            old.set(i, oc);
                        }
                    }
                }
            }
        } else {
            for (int i = 0; i < old.size(); i++) {
                SchedulerRule oc = old.get(i);
                if (oc.getProfileId().intValue() == nc.getProfileId().intValue()
                        && oc.getRuleId() != null
                        && oc.getRuleId().intValue() == nc.getRuleId()) {
                    if (nc.getOperation() == 2) {
                        //del this one
                        if (oc.getOperation() == 1) {
                            isExist = true;
                        } else {
                            //convert
                            RuleMergeNotifier.mergeDelete(RuleChangeType.SCHEDULERTIME, nc, oc);
                        }
                        old.remove(i);
                        break;
                    } else if (nc.getOperation() == 3) {
                        if (oc.getOperation() == 1) {
                            // Unlike the MAC filter case, no old fields are cleared when an edit
                            // turns into an add.
                            nc.setOperation(1);
                        } else {
                            RuleMergeNotifier.mergeEdit(RuleChangeType.SCHEDULERTIME, nc, oc);
                        }
                        old.set(i, nc);
                        isExist = true;
                        break;
                    }
                }
            }
        }
        if (!isExist) {
            if (nc.getRuleId() == null) {
                old.add(findFirstSavedSchedulerIndex(old), nc);
            } else {
                old.add(nc);
            }
        }
        return old.isEmpty() ? null : old;
    }

    /**
     * Scheduler counterpart of findFirstSavedRuleIndex: first index with a rule id, else size().
     */
    private Integer findFirstSavedSchedulerIndex(List<SchedulerRule> old) {
        assert old != null;
        for (int i = 0; i < old.size(); i++) {
            SchedulerRule r = old.get(i);
            if (r.getRuleId() != null) {
                return i;
            }
        }
        return old.size();
    }

    /**
     * Replaces the queued rule that has the same MAC as the new rule, or appends the new rule. An
     * empty queued list is returned as it is.
     */
    private Object mergeSchedulerAssocApRules(List<SchedulerAssocApRule> old, SchedulerAssocAp newc) {
        List<SchedulerAssocApRule> available = old;

        if (old.isEmpty()) {
            return available;
        }

        assert newc.getRule().size() == 1;
        // The new rule object itself is stored, not a clone.
        SchedulerAssocApRule nc = newc.getRule().get(0);
        boolean isExist = false;
        for (int i = 0; i < old.size(); i++) {
            SchedulerAssocApRule oc = old.get(i);
            if (oc.getMac().equals(nc.getMac())) {
                old.set(i, nc);
                isExist = true;
                break;
            }
        }
        if (!isExist) {
            old.add(nc);
        }
        return old;
    }

    /**
     * Each new rule replaces the queued rule with equal SSID and band, or is appended. An empty
     * queued list yields the new rules as they are, possibly null, and buildSettingRecord removes
     * the key on null.
     */
    @SuppressWarnings("unchecked")
    private Object mergeSchedulerAssocRules(List<SchedulerAssocRule> old, SchedulerAssocConfig newc) {
        if (old.isEmpty()) {
            logger.error("old rule of schedulerAssoc is empty");
            return newc.getRule();
        } else if (newc.getRule() == null) {
            logger.error("new rule of schedulerAssoc is null");
            return old;
        }

        List<SchedulerAssocRule> newSchedulerAssocRules = newc.getRule();
        for (SchedulerAssocRule nr : newSchedulerAssocRules) {
            boolean isExist = false;
            for (int i = 0; i < old.size(); i++) {
                SchedulerAssocRule or = old.get(i);
                if (or.getSsid().equals(nr.getSsid()) && or.getBand().equals(nr.getBand())) {
                    isExist = true;
                    old.set(i, nr);
                    break;
                }
            }
            if (!isExist) {
                old.add(nr);
            }
        }
        return old;
    }

    /**
     * Same matching on SSID and band as mergeSchedulerAssocRules. equals is called on the queued
     * rule's SSID and band.
     */
    @SuppressWarnings("unchecked")
    private Object mergeMacFilterAssocRules(List<MacFilterAssocRule> old, MacFilterAssocConfig newc) {
        if (old.isEmpty()) {
            logger.error("old rule of macFilterAssoc is empty");
            return newc.getRule();

        } else if (newc.getRule() == null) {
            logger.error("new rule of macFilterAssoc is null");
            return old;
        }

        List<MacFilterAssocRule> newMacFilterAssocRules = newc.getRule();
        for (MacFilterAssocRule nr : newMacFilterAssocRules) {
            boolean isExist = false;
            for (int i = 0; i < old.size(); i++) {
                MacFilterAssocRule or = old.get(i);
                if (or.getSsid().equals(nr.getSsid()) && or.getBand().equals(nr.getBand())) {
                    isExist = true;
                    old.set(i, nr);
                    break;
                }
            }
            if (!isExist) {
                old.add(nr);
            }
        }
        return old;
    }

    /**
     * Replaces the queued neighbor list that has the same BSSID, or appends the new one. An empty
     * queued list, or anything other than exactly one new list, leaves the queued list unchanged.
     */
    private Object mergeNeighborLists(List<IssuedApNeighborList> old, IssuedRoamingInfo newc) {
        if (old.isEmpty()) {
            return old;
        }

        if (null == newc.getApNeighborLists() || newc.getApNeighborLists().size() != 1) {
            return old;
        }

        IssuedApNeighborList nc = newc.getApNeighborLists().get(0);
        boolean isExist = false;
        for (int i = 0; i < old.size(); i++) {
            IssuedApNeighborList oc = old.get(i);
            if (oc.getBssid().equals(nc.getBssid())) {
                isExist = true;
                old.set(i, nc);
                break;
            }
        }
        if (!isExist) {
            old.add(nc);
        }
        return old;
    }

    /**
     * Settings named here go through mergeSettingRecord, and all others replace the queued value
     * in saveSettingRecord. clientConfig and rogueApSetting have no child key, so
     * buildSettingRecord replaces them too.
     */
    private boolean isMergeableTarget(String setting) {
        if (setting.equals("ssid_2G") || setting.equals("ssid_5G")
                || setting.equals("portalFreePolicyConfig")
                || setting.equals("macFilterList")
                || setting.equals("schedulerList")
                || setting.equals("schedulerAssocAp")
                || setting.equals("macFilterAssoc")
                || setting.equals("schedulerAssoc")
                || setting.equals("clientConfig")
                || setting.equals("rogueApSetting")
                || setting.equals("roaming")
                || setting.equals("mesh")//no child
                || setting.equals("led")//no child

           ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Names the JSON key of the child list merged inside each setting; null means no child list.
     * For portalFreePolicyConfig, the URL list is chosen when the new content carries URL
     * policies.
     */
    private String getSettingChildKey(String setting, Object content) {
        String child = null;
        switch (setting) {
        case "ssid_2G":
        case "ssid_5G":
            child = "ssid";
            break;
        case "portalFreePolicyConfig":
            child = "portalFreePolicy";
            if (content != null) {
                PortalFreePolicyConfig o = (PortalFreePolicyConfig)content;
                if (o.getURLPortalFreePolicy() != null && o.getURLPortalFreePolicy().size() > 0) {
                    child = "urlPortalFreePolicy";
                }
            }
            break;
        case "macFilterList":
            child = "rule";
            break;
        case "schedulerList":
            child = "rule";
            break;
        case "schedulerAssocAp":
            child = "rule";
            break;
        case "macFilterAssoc":
            child = "rule";
            break;
        case "schedulerAssoc":
            child = "rule";
            break;
        case "roaming":
            child = "neighborList";
            break;
        case "clientConfig":
        case "rogueApSetting":
        case "mesh":
        case "led":
            child = null;
            break;
        default:
            logger.warn("failed to get setting child for setting target : " + setting);
            break;
        }

        return child;
    }

    /**
     * True for any setting other than roaming. For roaming, it is true when at least one of fast
     * roaming, dual-band 11k report and force disassociation is set.
     */
    private boolean hasRoamingFeatures(String setting, Object content) {
        boolean has = true;
        if (setting.equals("roaming")) {
            IssuedRoamingInfo nc11 = (IssuedRoamingInfo)content;
            if (nc11.getFastRoaming() == null
                    && nc11.getDualBand11kReport() == null
                    && nc11.getForceDisassociation() == null) {
                has = false;
            }
        }
        return has;
    }

    /**
     * The new LED replaces the queued one, except that a queued locate value is kept when the new
     * LED has none.
     */
    private Led mergeLedSetting(Led nc, Led oc) {
        if (oc == null) {
            return nc;
        }

        if (nc.getLocate() == null && oc.getLocate() != null) {
            nc.setLocate(oc.getLocate());
        }

        return nc;
    }

    /**
     * sourceMesh is the new mesh and targetMesh the queued one. A new mesh with isNewConfig 1
     * replaces the queued one outright. Otherwise the new mesh takes the queued isNewConfig, fills
     * its null fields from the queued mesh, and joins the child AP lists by MAC, new entries
     * first.
     */
    private Mesh mergeMeshSetting(Mesh sourceMesh, Mesh targetMesh) {
        if (targetMesh == null) {
            return sourceMesh;
        } else {
            if (sourceMesh.getIsNewConfig() == 1) {
                return sourceMesh;
            } else {
                sourceMesh.setIsNewConfig(targetMesh.getIsNewConfig());
                if (sourceMesh.getConfigMesh() == null) {
                    sourceMesh.setConfigMesh(targetMesh.getConfigMesh());
                }
                if (sourceMesh.getConfigTargetIP() == null) {
                    sourceMesh.setConfigTargetIP(targetMesh.getConfigTargetIP());
                }
                if (sourceMesh.getFullSector() == null) {
                    sourceMesh.setFullSector(targetMesh.getFullSector());
                }
                // An empty new list becomes the queued list itself. Every MAC in it is then in
                // sourceMacs, so the loop below adds nothing twice.
                if (CollectionUtils.isEmpty(sourceMesh.getConfigChildAPList())) {
                    sourceMesh.setConfigChildAPList(targetMesh.getConfigChildAPList());
                }
                List<ConfigChildAP> sourceAps = sourceMesh.getConfigChildAPList();
                if (!CollectionUtils.isEmpty(sourceAps)) {
                    Set<String> sourceMacs = new HashSet<>();
                    // num counts child APs with action 1. Queued action-1 entries are added only
                    // while num < 4. Example: the new list has three action-1 MACs and the queued
                    // list two other action-1 MACs, so only the first is added and num ends at 4.
                    int num = 0;
                    for (ConfigChildAP ap : sourceAps) {
                        sourceMacs.add(ap.getMac());
                        if (ap.getAction() == 1) {
                            num++;
                        }
                    }
                    List<ConfigChildAP> tempAps = targetMesh.getConfigChildAPList();
                    if (!CollectionUtils.isEmpty(tempAps)) {
                        for (ConfigChildAP ap : tempAps) {
                            if (sourceMacs.contains(ap.getMac())) {
                                continue;
                            } else {
                                //not in source ap list, check the action
                                if (ap.getAction() == 1) {
                                    if (num < 4) {
                                        sourceAps.add(ap);
                                        num++;
                                    }
                                } else {
                                    sourceAps.add(ap);
                                }
                            }
                        }
                    }
                    sourceMesh.setConfigChildAPList(sourceAps);
                }
            }
        }
        return sourceMesh;
    }

    /**
     * Copies the four non-null fields of the new info onto the queued info, creating an object
     * when none is queued. Null fields keep the queued values, and neighbor lists are not touched.
     */
    private IssuedRoamingInfo mergeRoamingInfo(IssuedRoamingInfo old, IssuedRoamingInfo newc) {
        IssuedRoamingInfo nc = old;
        if (null == nc) {
            nc = new IssuedRoamingInfo();
        }

        if (null != newc.getFastRoaming()) {
            nc.setFastRoaming(newc.getFastRoaming());
        }

        if (null != newc.getDualBand11kReport()) {
            nc.setDualBand11kReport(newc.getDualBand11kReport());
        }

        if (null != newc.getForceDisassociation()) {
            nc.setForceDisassociation(newc.getForceDisassociation());
        }

        if (null != newc.getRequestNeighbor()) {
            nc.setRequestNeighbor(newc.getRequestNeighbor());
        }

        return nc;
    }

    /**
     * For every edited SSID (operation 3) in the new config, updates what refers to it. Rate
     * limits of the same band with the same id take the new name. Assoc rules whose SSID no longer
     * resolves in the AP's WLAN group take the new name, then the AP override.
     */
    @SuppressWarnings("unchecked")
    private void mergeSsidRelatedSettings(Ap ap, SsidConfig ssidConfig, Map<String, Object> record) {
        List<SsidC> scs = ssidConfig.getSsid();
        MacFilterAssocConfig macFilterAssocConfigObj = (MacFilterAssocConfig) MapUtils.getValue(record, "macFilterAssoc");
        List<MacFilterAssocRule> mar = null;
        if (macFilterAssocConfigObj != null) {
            mar = macFilterAssocConfigObj.getRule();
        }
        SchedulerAssocConfig schedulerAssocConfigObj = (SchedulerAssocConfig) MapUtils.getValue(record, "schedulerAssoc");
        List<SchedulerAssocRule> sar = null;
        if (schedulerAssocConfigObj != null) {
            sar = schedulerAssocConfigObj.getRule();
        }
        // Radio 0 uses limits_2G, and any other radio id uses limits_5G.
        int band = ssidConfig.getRadioId();
        List<SsidRateLimit> lss = null;
        if (band == 0) {
            lss = (List<SsidRateLimit>) record.get("limits_2G");
        } else {
            lss = (List<SsidRateLimit>) record.get("limits_5G");
        }
        if (scs != null) {
            for (SsidC ssidc : scs) {
                if (ssidc.getOperation() == 3) {
                    //merge and send to ap
                    if (ssidc.getOperation() == 3) {
                        //set new name
                        int id = ssidc.getId();
                        if (!CollectionUtils.isEmpty(lss)) {
                            for (SsidRateLimit sr : lss) {
                                if (sr.getId() == id) {
                                    sr.setSsidName(ssidc.getSsidName());
                                }
                            }
                        }
                        // A rule whose SSID is not found by name in the AP's WLAN group gets the
                        // edited SSID's new name. Every rule then gets the AP override.
                        String wlanId = ap.getWlanId();
                        //resolve macFilterAssoc
                        if (mar != null) {
                            for (MacFilterAssocRule m : mar) {
                                if (ssidSettingService.getSsidByName(m.getSsid(), wlanId) == null) {
                                    m.setSsid(ssidc.getSsidName());
                                }
                                String overridedSsid = resolveOverriddenSsid(ap.getMac(), m.getSsid());
                                m.setSsid(overridedSsid);
                            }
                        }
                        //resolve schedulerAssoc
                        if (sar != null) {
                            for (SchedulerAssocRule s : sar) {
                                if (ssidSettingService.getSsidByName(s.getSsid(), wlanId) == null) {
                                    s.setSsid(ssidc.getSsidName());
                                }
                                String overridedSsid = resolveOverriddenSsid(ap.getMac(), s.getSsid());
                                s.setSsid(overridedSsid);
                            }
                        }
                    }
                }
            }
            // must update record, these objects may be null
            record.put("macFilterAssoc", macFilterAssocConfigObj);
            record.put("schedulerAssoc", schedulerAssocConfigObj);
            if (band == 0) {
                record.put("limits_2G", lss);
            } else {
                record.put("limits_5G", lss);
            }
        }
    }

    /**
     * Returns true when the change is to be dropped for an AP without 5G: any setting whose name
     * ends in 5G, or an assoc config with no rule left once its band-1 rules are removed. The
     * removal edits the content's rule list in place. Example: rules with bands [0, 1] become [0]
     * and false is returned.
     */
    private boolean removeFiveGAssocRules(String setting, Object content) {
        if (setting.endsWith("5G")) {
            return true;
        }
        if (setting.equals("macFilterAssoc")) {
            MacFilterAssocConfig config = (MacFilterAssocConfig) content;
            if (config.getRule() != null) {
                Iterator<MacFilterAssocRule> iterator = config.getRule().iterator();
                while (iterator.hasNext()) {
                    MacFilterAssocRule macFilterAssocRule = iterator.next();
                    if (macFilterAssocRule.getBand() == 1) {
                        iterator.remove();
                    }
                }
            }
            // no rule left once the 5G rules are removed
            if (CollectionUtils.isEmpty(config.getRule())) {
                logger.debug("No macFilterAssoc rule left after remove 5g rule");
                return true;
            }
        } else if (setting.equals("schedulerAssoc")) {
            SchedulerAssocConfig config = (SchedulerAssocConfig) content;
            if (config.getRule() != null) {
                Iterator<SchedulerAssocRule> iterator = config.getRule().iterator();
                while (iterator.hasNext()) {
                    SchedulerAssocRule schedulerAssocRule = iterator.next();
                    if (schedulerAssocRule.getBand() == 1) {
                        iterator.remove();
                    }
                }
            }
            // no rule left once the 5G rules are removed
            if (CollectionUtils.isEmpty(config.getRule())) {
                logger.debug("No schedulerAssoc rule left after remove 5g rule");
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a new list of each element's clone() in the same order. The input list is not
     * changed.
     */
    final <T extends CommonCloneable> Object cloneList(List<T> list) {
        List<CommonCloneable> ol = new ArrayList<>();
        for (CommonCloneable o : list) {
            ol.add((CommonCloneable) o.clone());
        }
        return ol;
    }

    /**
     * Maps an SSID name to the AP's override name through BandUtil.findOverride, reading the AP by
     * MAC on every call. The raw name is returned when the AP is gone, has no overrides, or none
     * match.
     */
    private String resolveOverriddenSsid(String mac, String rawSsid) {
        String overriddenSsid = rawSsid;

        Ap ap = apService.getApByMac(mac);

        if (ap == null) {
            return overriddenSsid;
        }

        List<SsidOverride> overrides = ap.getSsidOverrides();
        if (CollectionUtils.isEmpty(overrides)) {
            return overriddenSsid;
        }

        SsidOverride ssidOverride = BandUtil.findOverride(overrides, rawSsid);
        if (ssidOverride != null) {
            overriddenSsid = ssidOverride.getSsid();
        }

        return overriddenSsid;
    }

    /**
     * Returns a new list: the site's client controls first, then the AP's portal-free clients.
     * Either source may be null or empty.
     */
    private List<ClientControl> mergeClientControls(List<ClientControl> pccs, String mac) {
        List<ClientControl> lcc = new ArrayList<>();
        if (!CollectionUtils.isEmpty(pccs)) {
            lcc.addAll(pccs);
        }

        List<ClientControl> riskClients = PortalFreeClients.getClientControls(mac);
        if (!CollectionUtils.isEmpty(riskClients)) {
            lcc.addAll(riskClients);
        }

        return lcc;
    }

    /**
     * Applies SessionCache.retainSending to an existing slot map, replaces PENDING with config and
     * marks the AP changed. refreshInitialSettingRecord calls it under the AP lock.
     */
    private void savePendingRecord(String mac, Map<String, Object> config) {
        Map<RecordStatus, Map<String, Object>> records = SessionCache.getEntries(mac);
        if (records != null) {
            SessionCache.retainSending(records);
        } else {
            records = SessionCache.newEntries();
        }
        records.put(RecordStatus.PENDING, config);
        SessionCache.putEntries(mac, records);
        logger.debug("change record status to true for ap {}", mac);
        RecordTracker.markChanged(mac);
    }

    /**
     * Collaborators arrive through these setters. The methods use them without null checks, so
     * each one must be set before the first record call.
     */
    public void setMessageBuilder(MessageObjectBuilderI messageBuilder) {
        this.messageBuilder = messageBuilder;
    }

    public void setApService(ApServiceI apService) {
        this.apService = apService;
    }

    public void setVersionService(VersionServiceI versionService) {
        this.versionService = versionService;
    }

    public void setGlobalService(GlobalSettingServiceI globalService) {
        this.globalService = globalService;
    }

    public void setSsidSettingService(SsidSettingServiceI ssidSettingService) {
        this.ssidSettingService = ssidSettingService;
    }

    public void setStationMacListService(StationMacListServiceI stationMacListService) {
        this.stationMacListService = stationMacListService;
    }

    public void setProfileService(ProfileServiceI profileService) {
        this.profileService = profileService;
    }

    public void setSsidEcspApi(ISsidEcspApi ssidEcspApi) {
        this.ssidEcspApi = ssidEcspApi;
    }
}
