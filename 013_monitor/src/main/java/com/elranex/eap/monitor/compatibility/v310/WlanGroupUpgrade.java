/*
 * Collapses, for every site, WLAN groups that share a name into a single group with no radio
 * binding. execute locks each site in turn and calls upgradeSite. upgradeSite walks the groups
 * sorted by name and hands each run of same-named groups to mergeDuplicateNameGroups. That method
 * picks a surviving group and folds the others into it: SSIDs, then APs, then guest records, then
 * deletion. It then rebuilds the AP SSID overrides and radio modes and saves the group without
 * radioId and maxSsids. The repository fields stay null until init fills them, so init has to run
 * before execute.
 */
package com.elranex.eap.monitor.compatibility.v310;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.Radio;
import com.elranex.eap.domain.eap.bean.SsidOverride;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.globalsetting.WlanGroup;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.compatibility.UpgradeTask;
import com.elranex.eap.monitor.globalsetting.repo.PortalSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.ProfileRepository;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepository;
import com.elranex.eap.monitor.globalsetting.repo.StationMacListRepository;
import com.elranex.eap.monitor.globalsetting.repo.WlanGroupRepository;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.monitor.portal.repo.GuestRepository;
import com.elranex.eap.monitor.portal.repo.StatCurGuestRepository;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.spring.WebApplicationContextHolder;
import com.elranex.eap.common.lock.LockRegistry;

import java.util.ArrayList;
import java.util.List;

import org.apache.shiro.util.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.web.context.WebApplicationContext;

public class WlanGroupUpgrade extends UpgradeTask {

    /**
     * Repository fields shared by all steps; each is looked up by bean name in init rather than
     * injected.
     */
    private SiteRepository siteRepository;
    private WlanGroupRepository wlanGroupRepository;
    private SsidRepository ssidRepository;
    private GuestRepository guestRepository;
    private ApRepository apRepository;
    private StationMacListRepository stationMacListRepository;
    private PortalSettingRepository portalSettingRepository;
    private ProfileRepository profileRepository;
    private StatCurGuestRepository statCurGuestRepository;

    public WlanGroupUpgrade(CompatContext compatContext) {
        super(compatContext);
    }

    @Override
    protected void init() {
        // getBean by name throws if no bean has that name, and each cast fails if the bean has
        // another type, so these names must match the application context.
        WebApplicationContext context = WebApplicationContextHolder.getWebApplicationContext();
        siteRepository = (SiteRepository) context.getBean("siteRepository");
        wlanGroupRepository = (WlanGroupRepository) context.getBean("wlanGroupRepository");
        ssidRepository = (SsidRepository) context.getBean("ssidRepository");
        guestRepository = (GuestRepository) context.getBean("guestRepository");
        apRepository = (ApRepository) context.getBean("apRepository");
        stationMacListRepository = (StationMacListRepository) context.getBean("stationMacListRepository");
        portalSettingRepository = (PortalSettingRepository) context.getBean("portalSettingRepository");
        profileRepository = (ProfileRepository) context.getBean("profileRepository");
        statCurGuestRepository = (StatCurGuestRepository) context.getBean("statCurGuestRepository");
    }

    @Override
    public void execute() {
        log.info("Upgrade wlan setting to v3.1 ...");
        List<Site> sites = siteRepository.findAll();
        // With no sites nothing is changed; the task only logs and returns.
        if (CollectionUtils.isEmpty(sites)) {
            log.error("Failed to find any site");
            return;
        }
        for (Site site : sites) {
            try {
                // Synchronizing on the lock object returned for the site name keeps this rewrite
                // from running alongside other code that locks the same object for that site.
                synchronized (LockRegistry.getSiteLock(site.getSiteName())) {
                    upgradeSite(site);
                }
            } catch (Exception e) {
                log.warn(e.toString(), e);
                log.error("Failed to upgradeWlanGroups of sit {}", site);  // 这在这里继续工作
            }
        }
    }

    private void upgradeSite(Site site) {
        // The ascending name order puts equal names next to each other, which the single-pass
        // grouping below depends on.
        List<WlanGroup> wlanGroups = wlanGroupRepository.findBySiteOrderByNameAsc(site.getSiteName());
        if (CollectionUtils.isEmpty(wlanGroups)) {
            log.error("Failed to find any WlanGroup for {}", site.getName());
            return;
        }

        // 按名称分组，合并同名的无线lan组
        String preName = null;
        WlanGroup curWlanGroup = null;
        List<WlanGroup> samePreNameWlanGroups = new ArrayList<>();
        // Example: names [A, A, B] give [A, A] flushed when B arrives, then [B] flushed after the
        // loop; a group with a unique name also goes through mergeDuplicateNameGroups, so it too
        // gets its overrides synced and its radio fields cleared.
        for (WlanGroup wlanGroup : wlanGroups) {
            if (null == preName) {
                preName = wlanGroup.getName();
                samePreNameWlanGroups.add(wlanGroup);
            } else {
                if (preName.equals(wlanGroup.getName())) {
                    samePreNameWlanGroups.add(wlanGroup);
                } else {
                    mergeDuplicateNameGroups(samePreNameWlanGroups);
                    // The same list is cleared and reused for the next run, so
                    // mergeDuplicateNameGroups must not keep a reference to it.
                    samePreNameWlanGroups.clear();
                    preName = wlanGroup.getName();
                    samePreNameWlanGroups.add(wlanGroup);
                }
            }
        }
        // Flushes the last run; it is never empty here because wlanGroups had at least one
        // element.
        mergeDuplicateNameGroups(samePreNameWlanGroups);
    }

    private void mergeDuplicateNameGroups(List<WlanGroup> duplicatedNameWlanGroups) {
        if (duplicatedNameWlanGroups.size() <= 0) {
            log.warn("Empty duplicatedNameWlanGroups, may be some thing error");
            return;
        } else {
            // More than two same-named groups is only logged; all of them are still merged into
            // one.
            if (duplicatedNameWlanGroups.size() > 2) {
                log.warn("{} wlan groups have duplicated name, may be some thing error", duplicatedNameWlanGroups.size());
            }
        }
        WlanGroup preWlanGroup;
        // Survivor choice: start with the first group, skip entries with a null radioId, and stop
        // at the first entry whose radioId is 0. If the first group has no radioId, take the first
        // entry that has one. Example: [radio 1, radio 0] keeps the radio 0 group; [radio 1, radio
        // 1] keeps the first.
        preWlanGroup = duplicatedNameWlanGroups.get(0);
        for (WlanGroup item : duplicatedNameWlanGroups) {
            if (null == item.getRadioId()) {
                log.error("Invalid WlanGroup {}, radioId is null", item.getName());
                continue;
            }

            if (null == preWlanGroup.getRadioId()) {
                preWlanGroup = item;
                break;
            } else {
                if (0 == item.getRadioId()) {
                    preWlanGroup = item;
                    break;
                }
            }
        }

        // 把其余的无线lan组merge到preWlanGroup
        for (WlanGroup item : duplicatedNameWlanGroups) {
            // Matching is by wlanId, so the survivor itself, and any entry with the same wlanId,
            // is never merged into itself or deleted.
            if (!item.getWlanId().equals(preWlanGroup.getWlanId())) {
                mergeWlanGroup(preWlanGroup, item);
            }
        }

        // This has to run while radioId is still set, because syncApsAndOverrides uses it to find
        // APs bound to the group per radio.
        syncApsAndOverrides(preWlanGroup);

        // With both fields cleared and saved, the group is no longer tied to one radio.
        preWlanGroup.setMaxSsids(null);
        preWlanGroup.setRadioId(null);
        wlanGroupRepository.save(preWlanGroup);
    }

    /**
     * Steps run in order. SSIDs move first, so their guests are repointed to the target wlan
     * before step 3 invalidates guests still under the source wlanId. APs move before the source
     * is deleted, because moveAps finds them by the source wlanId.
     */
    private void mergeWlanGroup(WlanGroup targetWlanGroup, WlanGroup srcWlanGroup) {  // src表示源wlan，tgt表示目标wlan
        if (null == srcWlanGroup)
            return;

        // 1. 合并ssid
        migrateSsids(targetWlanGroup, srcWlanGroup);

        // 2. 合并ap
        moveAps(targetWlanGroup, srcWlanGroup);

        // 3. 使源wlan的来宾无效
        invalidateGuestsByWlan(srcWlanGroup.getWlanId());

        // 4. 删除源wlan状态
        statCurGuestRepository.deleteByWlanId(srcWlanGroup.getWlanId());

        // 5. 删除源wlan
        wlanGroupRepository.delete(srcWlanGroup);
    }


    private void migrateSsids(WlanGroup targetWlanGroup, WlanGroup srcWlanGroup) {
        if (srcWlanGroup == null)
            return;

        // 1. MergeSsid。
        List<Ssid> oldSsids = ssidRepository.findByWlanId(srcWlanGroup.getWlanId());
        // A source group without SSIDs needs no SSID work; APs and guests are still handled by the
        // caller.
        if (CollectionUtils.isEmpty(oldSsids)) {
            log.debug("Found no ssid for wlan {} with wlanId {}", srcWlanGroup.getName(), srcWlanGroup.getWlanId());
            return;
        }

        for (Ssid srcSsid : oldSsids) {
            // SSIDs are matched by name within the target group only.
            Ssid tagSsid = ssidRepository.findByNameAndWlanId(srcSsid.getName(), targetWlanGroup.getWlanId());
            if (null == tagSsid) {
                // An unmatched SSID is either rejected by the WEP limit, which invalidates its
                // guests and deletes it, or moved as a whole record into the target.
                if (!isSsidMigratable(srcSsid, targetWlanGroup)) {
                    log.info("going to delete invalid ssid {}", srcSsid.getName());
                    removeSsid(srcSsid);
                    continue;
                }
                reassignSsid(targetWlanGroup, srcSsid);
                ssidRepository.save(srcSsid);
            } else {
                mergeSsid(targetWlanGroup, tagSsid, srcSsid);
                // bandInfo 3 sets both bits 1 and 2, so adjustRadioMode sees the merged SSID on
                // both bands it checks.
                tagSsid.setBandInfo(3);
                ssidRepository.save(tagSsid);
                // The source SSID is deleted only after its settings and guests were moved to the
                // target SSID.
                ssidRepository.delete(srcSsid);
            }
        }
    }

    /**
     * The SSID keeps its integer id, so guests keep their ssidId and only get the new wlanId and
     * wlan name; the caller saves the SSID.
     */
    private Ssid reassignSsid(WlanGroup tagWlanGroup, Ssid ssid) {
        updateGuestSsidWlan(ssid.getIdInt(), ssid.getIdInt(), tagWlanGroup.getWlanId(), tagWlanGroup.getName());
        ssid.setWlanId(tagWlanGroup.getWlanId());
        return ssid;
    }

    // tgtSsid不能为null，因为tgtSsid和srcSsid的名称相同
    private void mergeSsid(WlanGroup tgtWlanGroup, Ssid tgtSsid, Ssid srcSsid) {
        // 将主ssid的访问控制字段设置为src ssid。
        if (!Boolean.TRUE.equals(tgtSsid.getAccessControl())) {
            // Access control is copied from the source unless the target's flag is exactly TRUE,
            // so a null or false flag takes the source values.
            tgtSsid.setAccessControlRule(srcSsid.getAccessControlRule());
            tgtSsid.setAccessControlRuleName(srcSsid.getAccessControlRuleName());
            tgtSsid.setAccessControl(srcSsid.getAccessControl());
        }

        // A portal, MAC filter or scheduler reference is taken from the source when the target's
        // id is null or no longer finds a record. Example: target schedulerId points at a deleted
        // profile, so both the source schedulerId and its action replace it.
        if ((null==tgtSsid.getPortalId()) || (null == portalSettingRepository.findOne(tgtSsid.getPortalId()))) {
            tgtSsid.setPortalId(srcSsid.getPortalId());
        }

        if ((null == tgtSsid.getMacFilterId()) || (null == stationMacListRepository.findOne(tgtSsid.getMacFilterId()))) {
            tgtSsid.setMacFilterId(srcSsid.getMacFilterId());
            tgtSsid.setFilteringAction(srcSsid.getFilteringAction());
        }

        if ((null == tgtSsid.getSchedulerId()) || (null == profileRepository.findOne(tgtSsid.getSchedulerId()))) {
            tgtSsid.setSchedulerId(srcSsid.getSchedulerId());
            tgtSsid.setSchedulerAction(srcSsid.getSchedulerAction());
        }


        // Guests of the source SSID are moved to the target SSID's id and wlan, because the source
        // SSID is about to be deleted.
        updateGuestSsidWlan(srcSsid.getIdInt(), tgtSsid.getIdInt(), tgtWlanGroup.getWlanId(), tgtWlanGroup.getName());

        // Current-guest stats keyed by the source SSID id are dropped rather than moved.
        statCurGuestRepository.deleteBySsidId(srcSsid.getIdInt());
    }

    private void removeSsid(Ssid ssid) {
        // 1. 使访客无效
        invalidateGuestsBySsid(ssid.getIdInt());
        // 2. 删除ssid
        ssidRepository.delete(ssid.getId());
    }

    private boolean isSsidMigratable(Ssid ssid, WlanGroup wlanGroup) {
        // Security mode 1 is the case the log calls WEP. A source SSID in that mode is rejected
        // when the target already has one in that mode. A migrated WEP SSID is saved at once, so a
        // later one in the same loop is also rejected.
        if (null != ssid.getSecurityMode() && 1 == ssid.getSecurityMode()) {
            if (null != ssidRepository.findBySecurityModeAndWlanId(1, wlanGroup.getWlanId())) {
                log.info("Only one WEP security mode accepted");
                return false;
            }
        }
        return true;
    }

    // src：目前wlan，tgt：以后wlan
    private void moveAps(WlanGroup targetWlanGroup, WlanGroup srcWlanGroup) {
        if (srcWlanGroup == null)
            return;

        if (null == srcWlanGroup.getRadioId()) {
            log.error("Invalid wlanGroup {}, radioId is null", srcWlanGroup.getName());
            return;
        }

        List<Ap> oldAps = null;
        int radioId = 1;  // 1 is 5g, 0 is 2G
        if (0 == srcWlanGroup.getRadioId()) {
            oldAps = apRepository.findByWlanGroupId2G(srcWlanGroup.getWlanId());
            radioId = 0;
            log.warn("src WlanGroup is 2g，is not good.");
        } else {
            oldAps = apRepository.findByWlanGroupId5G(srcWlanGroup.getWlanId());
        }
        if (CollectionUtils.isEmpty(oldAps)) {
            return;
        }
        for (Ap ap : oldAps) {
            log.debug("move ap {} from wlan {} to wlan {}", ap.getMac(), srcWlanGroup.getWlanId(), targetWlanGroup.getWlanId());
            if (0 != radioId) {  // 5G
                // For a 5G source, the AP's 2G overrides are kept only when its 2G group already
                // is the target; the 2G branch does the same for 5G overrides.
                if (!targetWlanGroup.getWlanId().equals(ap.getWlanGroupId2G()))  // target的2G不同于ap的2G
                    ap.setSsidOverrides(null);
            } else {
                if (!targetWlanGroup.getWlanId().equals(ap.getWlanGroupId5G()))
                    ap.setSsidOverrides5g(null);
            }
            // All radio-bound fields are cleared together, so the AP is tied only to wlanId after
            // the move.
            ap.setWlanId(targetWlanGroup.getWlanId());
            ap.setWlanGroupId2G(null);
            ap.setWlanGroupId5G(null);
            ap.setWlan2g(null);
            ap.setWlan5g(null);
            apRepository.save(ap);
        }
    }

    // 将该wlan组的ssid同步到相关ap的ssidOverrides，并清除旧的按radio划分的wlan字段
    private void syncApsAndOverrides(WlanGroup wlanGroup) {
        // Default overrides are built once from the surviving group's SSIDs and reused for every
        // AP below.
        List<Ssid> ssids = ssidRepository.findByWlanId(wlanGroup.getWlanId());
        List<SsidOverride> ssidOverridesTmp = buildSsidOverrides(ssids);

        // 同步到属于该wlan的ap的默认值。
        List<Ap> apsBelowWlan = apRepository.findByWlanId(wlanGroup.getWlanId());
        if (!CollectionUtils.isEmpty(apsBelowWlan)) {
            for (Ap ap : apsBelowWlan) {
                // For each SSID the AP's 2G override of the same name wins over its 5G one; the 5G
                // list is then cleared, so one merged list remains.
                List<SsidOverride> ssidOverrides = mergeSsidOverrides(ssidOverridesTmp, ap.getSsidOverrides(), ap.getSsidOverrides5g());
                ap.setSsidOverrides(ssidOverrides);
                ap.setSsidOverrides5g(null);
                ap.setWlanGroupId2G(null);
                ap.setWlanGroupId5G(null);
                ap.setWlan2g(null);
                ap.setWlan5g(null);

                adjustRadioMode(ap, ssids);

                apRepository.save(ap);
            }
        }

        // 同步到wlan所在radio的ap的默认值
        if (null == wlanGroup.getRadioId()) {
            log.error("Invalid wlanGroup {}, radioId is null", wlanGroup.getName());
            return;
        }
        List<Ap> apsBelowRadio = null;
        // A 2G group (radioId 0) keeps the APs' 2G overrides and drops their 5G ones before
        // merging; a 5G group does the opposite. The list for the group's own band is the one that
        // survives.
        int radioId = 1;  // 1: wlan组为2G，0: wlan组为5G
        if (0 == wlanGroup.getRadioId()) {
            apsBelowRadio = apRepository.findByWlanGroupId2G(wlanGroup.getWlanId());
            radioId = 1;
        } else {
            apsBelowRadio = apRepository.findByWlanGroupId5G(wlanGroup.getWlanId());
            radioId = 0;
        }
        if (!CollectionUtils.isEmpty(apsBelowRadio)) {
            for (Ap ap : apsBelowRadio) {
                if (radioId != 0) {
                    ap.setSsidOverrides5g(null);
                } else {
                    ap.setSsidOverrides(null);
                }
                ap.setSsidOverrides(mergeSsidOverrides(ssidOverridesTmp, ap.getSsidOverrides(), ap.getSsidOverrides5g()));
                ap.setSsidOverrides5g(null);
                ap.setWlanGroupId2G(null);
                ap.setWlanGroupId5G(null);
                ap.setWlan2g(null);
                ap.setWlan5g(null);
                // Unlike the first pass, these APs get their wlanId set here, since until now they
                // pointed at the group only per radio.
                ap.setWlanId(wlanGroup.getWlanId());

                adjustRadioMode(ap, ssids);

                apRepository.save(ap);
            }
        }
    }

    /**
     * Gives one override per SSID, indexed by the SSID's integer id, disabled, with VLAN off and
     * id 0, and with both names set to the SSID name; a null or empty list gives an empty result.
     */
    private List<SsidOverride> buildSsidOverrides(List<Ssid> ssids) {
        List<SsidOverride> result = new ArrayList<>();
        if (!CollectionUtils.isEmpty(ssids)) {
            for (Ssid ssid : ssids) {
                SsidOverride ssidOverride = new SsidOverride();
                ssidOverride.setIndex(ssid.getIdInt());
                ssidOverride.setEnable(false);  // 对于所有ap默认禁用
                ssidOverride.setGlobalSsid(ssid.getName());
                ssidOverride.setSsid(ssid.getName());
                ssidOverride.setPsk(ssid.getWirelessPasswordPsk());
                ssidOverride.setVlanEnable(false);
                ssidOverride.setVlanId(0);
                result.add(ssidOverride);
            }
        }
        return result;
    }

    // 对primaryOverrides中的每一项，先尝试从aux1overrides中获取同名设置，其次从aux2overrides中获取，都没有则保留primaryOverrides中的默认值
    private List<SsidOverride> mergeSsidOverrides(List<SsidOverride> primaryOverrides, List<SsidOverride> aux1overrides, List<SsidOverride> aux2overrides) {
        if (CollectionUtils.isEmpty(primaryOverrides)) {
            // An empty or null primary list is returned as is, so an AP's overrides become that
            // value.
            return primaryOverrides;
        }
        List<SsidOverride> ssidOverrides = new ArrayList<>();
        for (SsidOverride ssidOverrideMain : primaryOverrides) {
            boolean isMerged = false;
            if (!CollectionUtils.isEmpty(aux1overrides)) {
                for (SsidOverride ssidOverrideTmp0 : aux1overrides) {
                    if (ssidOverrideMain.getGlobalSsid().equals(ssidOverrideTmp0.getGlobalSsid())) {
                        SsidOverride ssidOverride = new SsidOverride();
                        // Index and globalSsid always come from primary; enable, local ssid, psk
                        // and VLAN come from the matched aux entry.
                        ssidOverride.setIndex(ssidOverrideMain.getIndex());
                        ssidOverride.setGlobalSsid(ssidOverrideMain.getGlobalSsid());
                        ssidOverride.setEnable(ssidOverrideTmp0.isEnable());
                        ssidOverride.setSsid(ssidOverrideTmp0.getSsid());
                        ssidOverride.setPsk(ssidOverrideTmp0.getPsk());
                        ssidOverride.setVlanEnable(ssidOverrideTmp0.isVlanEnable());
                        ssidOverride.setVlanId(ssidOverrideTmp0.getVlanId());
                        ssidOverrides.add(ssidOverride);
                        isMerged = true;
                        break;
                    }
                }
            }
            if (!isMerged) {
                if (!CollectionUtils.isEmpty(aux2overrides)) {
                    for (SsidOverride ssidOverrideTmp0 : aux2overrides) {
                        if (ssidOverrideMain.getGlobalSsid().equals(ssidOverrideTmp0.getGlobalSsid())) {
                            SsidOverride ssidOverride = new SsidOverride();
                            ssidOverride.setIndex(ssidOverrideMain.getIndex());
                            ssidOverride.setGlobalSsid(ssidOverrideMain.getGlobalSsid());
                            ssidOverride.setEnable(ssidOverrideTmp0.isEnable());
                            ssidOverride.setSsid(ssidOverrideTmp0.getSsid());
                            ssidOverride.setPsk(ssidOverrideTmp0.getPsk());
                            ssidOverride.setVlanEnable(ssidOverrideTmp0.isVlanEnable());
                            ssidOverride.setVlanId(ssidOverrideTmp0.getVlanId());
                            ssidOverrides.add(ssidOverride);
                            isMerged = true;
                            break;
                        }
                    }
                }
            }
            if (!isMerged) {
                // Without a match the primary object itself is added, so APs with no match share
                // these default instances in memory.
                ssidOverrides.add(ssidOverrideMain);
            }
        }
        return ssidOverrides;
    }

    /**
     * Rewrites every guest whose ssidId equals oldSsidId in one multi-document update; when old
     * and new ids are equal only the wlan fields change.
     */
    private void updateGuestSsidWlan(Integer oldSsidId, Integer newSsidId, String newWlanId, String newWlanName) {
        Query query = new Query();
        query.addCriteria(Criteria.where("ssidId").is(oldSsidId));

        Update update = new Update();
        update.set("ssidId", newSsidId);
        update.set("wlanName", newWlanName);
        update.set("wlanId", newWlanId);
        guestRepository.updateMulti(query, update);
    }

    private void invalidateGuestsByWlan(String wlanId) {
        if (null == wlanId) {
            log.error("invalidGuestsByWlan params error.");
            return;
        }
        Query query = new Query();
        query.addCriteria(Criteria.where("wlanId").is(wlanId));
        // Only guests still valid are touched, so already-ended guests keep their original end
        // time.
        query.addCriteria(Criteria.where("isValid").is(true));
        log.debug("invalidGuestsByWlan {}.", wlanId);
        Update update = new Update();
        update.set("isValid", false);
        // End is stored in epoch seconds, not milliseconds.
        update.set("end", System.currentTimeMillis() / 1000);
        guestRepository.updateMulti(query, update);
    }

    /**
     * Same invalidation as invalidateGuestsByWlan, keyed by SSID id.
     */
    private void invalidateGuestsBySsid(Integer ssidId) {
        if (null == ssidId) {
            log.error("invalidGuestsBySsid params error.");
            return;
        }
        Query query = new Query();
        query.addCriteria(Criteria.where("ssidId").is(ssidId));
        query.addCriteria(Criteria.where("isValid").is(true));
        log.debug("invalidGuestsBySsid {}.", ssidId);
        Update update = new Update();
        update.set("isValid", false);
        update.set("end", System.currentTimeMillis() / 1000);
        guestRepository.updateMulti(query, update);
    }

    /**
     * The band bit tested is 1 for the 2G radio and 2 for the 5G radio; a mode changes only when
     * some SSID on that band has a qualifying security setting.
     */
    private void adjustRadioMode(Ap ap, List<Ssid> ssids) {
        // radioMode2G: 2-->4
        // radioMode5G: 2-->7
        // radioMode5G: 8-->10
        // radioMode5G: 9-->10
        Radio radio2g = ap.getRadio();
        if (null != radio2g) {
            if (radio2g.getRadioMode().equals("2")) {
                if (hasWpaSsidOnBand(1, ssids) || hasWepSsidOnBand(1, ssids)) {
                    log.info("Adjust radioMode of ap {} to {}", ap.getMac(), "4");
                    radio2g.setRadioMode("4");
                }
            }
        }
        Radio radio5g = ap.getRadio5g();
        if (null != radio5g) {
            // Which 5G mode pair applies depends on whether CommonResponses reports AC support for
            // the AP's device info and model.
            if (CommonResponses.supportsAcMode(ap.getDeviceMisc(), ap.getModel())) {
                if (radio5g.getRadioMode().equals("8") || radio5g.getRadioMode().equals("9")) {
                    if (hasWpaSsidOnBand(2, ssids) || hasWepSsidOnBand(2, ssids)) {
                        radio5g.setRadioMode("10");
                        log.info("Adjust radioMode of ap {} to {}", ap.getMac(), "10");
                    }
                }
            } else {
                if (radio5g.getRadioMode().equals("2")) {
                    if (hasWpaSsidOnBand(2, ssids) || hasWepSsidOnBand(2, ssids)) {
                        radio5g.setRadioMode("7");
                        log.info("Adjust radioMode of ap {} to {}", ap.getMac(), "7");
                    }
                }
            }
        }
    }

    /**
     * An SSID counts only if its bandInfo shares a bit with the band asked for. Example: bandInfo
     * 3 & 2 = 2 is checked, while bandInfo 1 & 2 = 0 is skipped.
     */
    private boolean hasWpaSsidOnBand(Integer bandInfo, List<Ssid> ssids) {
        if (CollectionUtils.isEmpty(ssids)) {
            return false;
        } else {
            for (Ssid ssid : ssids) {
                if ((ssid.getBandInfo() & bandInfo) <= 0) {
                    log.debug("ssid {} not contain bandInfo {}, ignore it", ssid.getName(), bandInfo);
                    continue;
                }
                // Two combinations qualify: security mode 3 with PSK encryption 2, or mode 2 with
                // enterprise encryption 2.
                if (ssid.getSecurityMode() == 3 && ssid.getEncryptionPsk() == 2)
                    return true;
                if (ssid.getSecurityMode() == 2 && ssid.getEncryptionEnt() == 2)
                    return true;
            }
            return false;
        }
    }

    /**
     * Uses the same band filter as hasWpaSsidOnBand, but any SSID in security mode 1 qualifies.
     */
    private boolean hasWepSsidOnBand(Integer bandInfo, List<Ssid> ssids) {
        if (CollectionUtils.isEmpty(ssids)) {
            return false;
        } else {
            for (Ssid ssid : ssids) {
                if ((ssid.getBandInfo() & bandInfo) <= 0) {
                    log.debug("ssid {} not contain bandInfo {}, ignore it", ssid.getName(), bandInfo);
                    continue;
                }
                if (ssid.getSecurityMode() == 1)
                    return true;
            }
            return false;
        }
    }

    private static final Logger log = LoggerFactory.getLogger(WlanGroupUpgrade.class);
}
