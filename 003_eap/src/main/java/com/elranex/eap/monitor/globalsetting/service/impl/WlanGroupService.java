/*
 * Manages WLAN groups, which are kept per site and per radio. The site always comes from the
 * thread's SiteHolder, and radio 0 is the 2G band while radio 1 is the 5G band. Saving either
 * creates a group with a freshly generated unique wlanId, or renames an existing one and copies
 * the new name onto matching Guest documents and adopted APs. Deleting first moves the group's
 * adopted APs to the same radio's default group. When asked to, it also pushes SSID clear and add
 * records to those APs before it removes the group's SSIDs and the group itself.
 * getDefWlanByRadioId creates the default group on first use.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.concurrent.mongo.MongodbWriteLockHolder;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eapsetting.SsidC;
import com.elranex.eap.domain.eapsetting.SsidConfig;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.globalsetting.WlanGroup;
import com.elranex.eap.domain.portal.Guest;
import com.elranex.eap.monitor.globalsetting.repo.WlanGroupRepository;
import com.elranex.eap.monitor.globalsetting.service.MessageObjectBuilderI;
import com.elranex.eap.monitor.globalsetting.service.SsidSettingServiceI;
import com.elranex.eap.monitor.globalsetting.service.WlanGroupServiceI;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.record.service.RecordServiceI;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.site.SiteUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component("wlanGroupService")
public class WlanGroupService implements WlanGroupServiceI {

    private static final Logger logger = LoggerFactory
            .getLogger(WlanGroupService.class);

    @Autowired
    private WlanGroupRepository wlanGroupRepository;

    @Autowired
    private SsidSettingServiceI ssidService;

    @Autowired
    private ApServiceI apService;

    @Autowired
    private MessageObjectBuilderI messageObjectBuilder;

    @Autowired
    private RecordServiceI recordService;

    /**
     * Used directly for the default-group lookup and the bulk Guest update, which go beyond the
     * repository's finder methods.
     */
    @Autowired
    private MongoTemplate mongoTemplate;

    @Override
    public List<WlanGroup> getAll() {
        return CollectionUtil.toList(wlanGroupRepository.findAll());
    }

    @Override
    public List<WlanGroup> getBySiteAndRadioId(Integer radioId) {
        // Returns null, not an empty list, when the radio id or the thread's site is missing, so
        // callers must check for null.
        if (null == radioId) {
            return null;
        }
        String site = SiteHolder.getThreadSite();

        if (null == site) {
            return null;
        }
        return wlanGroupRepository
                .findBySiteAndRadioIdOrderByIdAsc(site, radioId);
    }

    @Override
    public WlanGroup getWlanGroup(String wlanId) {
        if (null == wlanId) {
            return null;
        }
        return this.wlanGroupRepository.findByWlanId(wlanId);
    }

    @Override
    public WlanGroup getDefWlanByRadioId(Integer radioId) {
        // The default group is matched by site, radio and the isDefault flag, so each radio of a
        // site has its own default.
        Query query = new Query();
        query.addCriteria(Criteria.where("site").is(SiteHolder.getThreadSite()));
        query.addCriteria(Criteria.where("radioId").is(radioId));
        query.addCriteria(Criteria.where("isDefault").is(true));
        WlanGroup wlanGroup = this.mongoTemplate.findOne(query,
                WlanGroup.class);
        // When none exists, a group named "Default" is built and saved through the creation path
        // of saveWlanGroup, which gives it a wlanId.
        if (wlanGroup == null) {
            logger.info(
                    "Failed to get default wlan group for site : " + SiteHolder
                            .getThreadSite());
            wlanGroup = new WlanGroup();
            wlanGroup.setIsDefault(true);
            wlanGroup.setSite(SiteHolder.getThreadSite());
            wlanGroup.setMaxSsids(ConstVar.MAX_SSID_NUM);
            wlanGroup.setName("Default");
            wlanGroup.setRadioId(radioId);
            // The save result is ignored. If a non-default group named "Default" already exists on
            // that radio, the save is refused and the returned object has no wlanId.
            // deleteWlanGroup then answers with a parameter error.
            this.saveWlanGroup(wlanGroup);
        }
        return wlanGroup;
    }

    /**
     * Lets the id-generation loop in saveWlanGroup retry until it finds an unused wlanId; a null
     * id counts as unused.
     */
    private boolean isWlanIdExist(String wlanId) {
        if (wlanId == null) {
            return false;
        }
        return wlanGroupRepository.findByWlanId(wlanId) != null;
    }

    @Override
    public OperationResult saveWlanGroup(WlanGroup wlanGroup) {
        if (null == wlanGroup) {
            return ConstVar.PARAM_ERROR_OR;
        }
        // Names must be unique per site and radio. The name is only accepted when the match is
        // this same group, so it can be saved again unchanged.
        WlanGroup existedGroup = wlanGroupRepository.findBySiteAndRadioIdAndName(
                SiteHolder.getThreadSite(), wlanGroup.getRadioId(),
                wlanGroup.getName());
        if (existedGroup != null) {
            // A new group has a null wlanId, so any name clash refuses it. For example, creating
            // "Office" while "Office" exists on radio 1 returns a failure result.
            if (!existedGroup.getWlanId().equals(wlanGroup.getWlanId()))
                return new OperationResult(false, String.format(
                        "Wlan group %s is already exist.", wlanGroup.getName()));
        }
        // On creation the site and SSID limit are set here, but the radio id and name must already
        // be set by the caller.
        if (null == wlanGroup.getWlanId()) {
            wlanGroup.setSite(SiteHolder.getThreadSite());
            wlanGroup.setMaxSsids(ConstVar.MAX_SSID_NUM);
            String wlanId;
            // Keeps generating ids until the repository finds no group with that id, so each
            // wlanId is unique across all sites.
            do {
                wlanId = SiteUtil.generateSiteName();
            } while (isWlanIdExist(wlanId));
            wlanGroup.setWlanId(wlanId);
            wlanGroupRepository.save(wlanGroup);
        } else {

            WlanGroup wg = wlanGroupRepository
                    .findByWlanId(wlanGroup.getWlanId());

            if (wg == null) {
                return ConstVar.PARAM_ERROR_OR;
            }

            if (wg.getIsDefault() != null && wg.getIsDefault()) {
                return new OperationResult(false,
                        "Default wlan group can't be editd.");
            }

            // Only the name is taken from the argument; radio, site and default flag keep their
            // stored values.
            wg.setName(wlanGroup.getName());
            wlanGroupRepository.save(wg);

            // The group is saved before its name is copied to Guest records and APs, which read
            // the same wlanId.
            updateAssociatedWlanGroupName(wg.getWlanId(), wg.getName());
            updateApWlanGroupName(wg.getWlanId(), wg.getName(), wg.getRadioId());
        }

        return new OperationResult(true, "Save wlan group successfully.");
    }

    /**
     * Sets wlanName on every Guest whose wlanId matches. It holds the shared "guestglobal" guest
     * lock so other guest writers using that lock cannot interleave.
     */
    private void updateAssociatedWlanGroupName(String wlanId, String name) {
        Query query = new Query();
        query.addCriteria(Criteria.where("wlanId").is(wlanId));
        Update update = new Update();
        update.set("wlanName", name);
        Object lock = MongodbWriteLockHolder.getGuestLock("guestglobal");
        synchronized (lock) {
            this.mongoTemplate.updateMulti(query, update, Guest.class);
        }
    }

    /**
     * Renames the group on each AP assigned to it. Radio 0 updates the 2G WLAN name, radio 1 the
     * 5G name.
     */
    private void updateApWlanGroupName(String wlanId, String name, Integer radioId) {
        List<Ap> apWithWlanGroupList = apService.getApWithWlanGroup(wlanId, radioId);
        if (!CollectionUtils.isEmpty(apWithWlanGroupList)) {
            for (Ap ap : apWithWlanGroupList) {
                Object lock = MongodbWriteLockHolder.getLock(ap.getMac());
                synchronized (lock) {
                    // The AP is read again while its per-MAC lock is held, so the write starts
                    // from its current stored state.
                    Ap target = apService.getAp(ap.getId());
                    if (target != null) {
                        switch (radioId) {
                            case 0:
                                target.setWlan2g(name);
                                break;
                            case 1:
                                target.setWlan5g(name);
                                break;
                            default:
                                // Any other radio id skips refreshAp and moves on to the next AP.
                                continue;
                        }
                        apService.refreshAp(target);
                    }
                }
            }
        }

    }

    /**
     * Refuses a null or unknown id and the default group. With sendMsg false, only the stored data
     * changes and no SSID records are sent to APs.
     */
    @Override
    public OperationResult deleteWlanGroup(String wlanId, boolean sendMsg) {

        if (null == wlanId) {
            return ConstVar.PARAM_ERROR_OR;
        }

        WlanGroup wg = wlanGroupRepository.findByWlanId(wlanId);

        if (null == wg) {
            return ConstVar.PARAM_ERROR_OR;
        }

        if (wg.getIsDefault() != null && wg.getIsDefault()) {
            return new OperationResult(false,
                    "Default wlan group can't be deleted.");
        }

        // Ssids of the deleted group, to be removed from its APs
        List<String> delIds = new ArrayList<>();
        // The SSID ids must be collected now, because deleteBySiteAndWlan removes these SSIDs
        // further down.
        if (sendMsg) {
            List<Ssid> ssids = ssidService.getSsidsByRadioIdAndWlanId(
                    wg.getRadioId(), wg.getWlanId());
            if (!CollectionUtils.isEmpty(ssids)) {
                for (Ssid ssid : ssids) {
                    delIds.add(ssid.getId());
                }
            }
        }

        // May create the default group. Without a wlanId there is nowhere to move the APs, so the
        // delete stops before anything is changed.
        WlanGroup defaultWG = this.getDefWlanByRadioId(wg.getRadioId());
        if (null == defaultWG || null == defaultWG.getWlanId()) {
            return ConstVar.PARAM_ERROR_OR;
        }

        List<String> addIds = new ArrayList<>();
        if (sendMsg) {
            List<Ssid> ssids = ssidService.getSsidsByRadioIdAndWlanId(
                    defaultWG.getRadioId(), defaultWG.getWlanId());
            if (!CollectionUtils.isEmpty(ssids)) {
                for (Ssid ssid : ssids) {
                    addIds.add(ssid.getId());
                }
            }
        }

        // APs are looked up by the deleted wlanId before setWlanGroup reassigns them, after which
        // this query would no longer find them.
        List<Ap> apList = apService.getSiteAndWlanAdoptedAps(SiteHolder.getThreadSite(), wlanId);
        if (sendMsg) {
            // The deleted group's SSIDs are cleared from the APs and the default group's SSIDs are
            // added to them.
            refreshApsWlanGroup(apList, wg.getRadioId(), delIds, addIds);
        }

        for (Ap ap : apList) {
            // Each AP is pointed at the default group on the same radio.
            apService.setWlanGroup(ap.getId(), wg.getRadioId(), defaultWG.getWlanId(), false);
        }

        ssidService.deleteBySiteAndWlan(wlanId);

        wlanGroupRepository.delete(wg);

        return new OperationResult(true, "Delete wlan group successfully.");
    }

    /**
     * Nothing is sent when there are no APs or no radio. Each action is applied to every SSID in
     * its id list.
     */
    private void refreshApsWlanGroup(List<Ap> adoptAps, Integer radioId, List<String> delIds, List<String> addIds) {
        if (CollectionUtils.isEmpty(adoptAps) || radioId == null) {
            return;
        }

        // 2 clears ssids, 1 adds them
        SsidConfig clearSsidConf = messageObjectBuilder.createSsidConfig(
                2, radioId, delIds);
        SsidConfig addSsidConf = messageObjectBuilder.createSsidConfig(
                1, radioId, addIds);

        if (clearSsidConf != null) {
            List<SsidC> ssidCs = clearSsidConf.getSsid();
            if (!CollectionUtils.isEmpty(ssidCs)) {
                for (SsidC ss : ssidCs) {
                    List<SsidC> temp = new ArrayList<>();
                    temp.add(ss);
                    // A fresh config is built for each entry and cut down to that single SSID, so
                    // each record carries exactly one SSID. For example, three deleted SSIDs
                    // produce three clear records.
                    SsidConfig tempSsidConf = messageObjectBuilder.createSsidConfig(
                            2, radioId, delIds);
                    tempSsidConf.setSsid(temp);
                    // Radio 0 uses the "ssid_2G" record key, and every other radio uses "ssid_5G".
                    recordService.refreshRecord(radioId == 0 ? "ssid_2G" : "ssid_5G", tempSsidConf, adoptAps);
                }
            }
        }

        // Add records are sent only after all clear records, so the APs drop the old SSIDs before
        // they receive the default group's SSIDs.
        if (addSsidConf != null) {
            List<SsidC> ssidCs = addSsidConf.getSsid();
            if (!CollectionUtils.isEmpty(ssidCs)) {
                for (SsidC ss : ssidCs) {
                    List<SsidC> temp = new ArrayList<>();
                    temp.add(ss);
                    SsidConfig tempSsidConf = messageObjectBuilder.createSsidConfig(
                            1, radioId, addIds);
                    tempSsidConf.setSsid(temp);
                    recordService.refreshRecord(radioId == 0 ? "ssid_2G" : "ssid_5G", tempSsidConf, adoptAps);
                }
            }
        }

    }

    @Override
    public OperationResult deleteBySite() {
        String site = SiteHolder.getThreadSite();
        List<WlanGroup> wgs = wlanGroupRepository.findBySiteAndRadioIdOrderByIdAsc(site, 0);
        if (!CollectionUtils.isEmpty(wgs)) {
            wlanGroupRepository.delete(wgs);
        }

        wgs = wlanGroupRepository.findBySiteAndRadioIdOrderByIdAsc(site, 1);
        if (!CollectionUtils.isEmpty(wgs)) {
            wlanGroupRepository.delete(wgs);
        }
        return ConstVar.SUCCESS_OR;
    }

    @Override
    public List<WlanGroup> getAllBySite() {
        // Groups are returned across both radios, ordered by id.
        return wlanGroupRepository.findBySiteOrderByIdAsc(SiteHolder
                .getThreadSite());
    }

    @Override
    public WlanGroup getByWlanId(String id) {
        return wlanGroupRepository.findByWlanId(id);
    }

    @Override
    public WlanGroup getBySiteAndRadioIdAndName(String site, Integer radioId,
                                                String name) {
        return wlanGroupRepository.findBySiteAndRadioIdAndName(site, radioId, name);
    }
}
