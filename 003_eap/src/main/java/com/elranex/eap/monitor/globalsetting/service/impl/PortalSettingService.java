/*
 * Saves, loads and deletes portal settings for the current thread's site. It keeps two things in
 * step with each setting: the links from SSIDs to the portal, and the temp flag on uploaded
 * pictures. A save first checks the limit on external RADIUS settings. It then marks new pictures
 * permanent and released pictures temporary, and writes the setting. Next it points the selected
 * SSIDs at the portal, clears the others, and pushes each changed SSID to its adopted access
 * points. Last, it records a rebuilt portal config list. The picture handlers compare against the
 * stored copy, so they must run before the save.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eapsetting.PortalConfig;
import com.elranex.eap.domain.eapsetting.SsidConfig;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.PortalSetting;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.portal.PortalWebUIPicture;
import com.elranex.eap.monitor.globalsetting.repo.PortalSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepository;
import com.elranex.eap.monitor.globalsetting.service.MessageObjectBuilderI;
import com.elranex.eap.monitor.globalsetting.service.PortalSettingServiceI;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.portal.repo.PortalWebUIPictureRepository;
import com.elranex.eap.monitor.portal.service.GuestServiceI;
import com.elranex.eap.monitor.record.service.RecordServiceI;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.common.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("portalSettingService")
public class PortalSettingService implements PortalSettingServiceI {

    @Autowired
    private PortalSettingRepository portalSettingRepository;

    @Autowired
    private SsidRepository ssidRepository;

    @Autowired
    private MessageObjectBuilderI messageObjectBuilder;

    @Autowired
    private ApServiceI apService;

    @Autowired
    private GuestServiceI guestService;

    @Autowired
    private RecordServiceI recordService;

    @Autowired
    private  PortalWebUIPictureRepository portalWebUIPictureRepository;

    /**
     * This is the most settings allowed with auth type "External RADIUS Server". It is checked
     * only when a setting becomes RADIUS, so a setting that is already RADIUS can still be edited
     * when the limit is reached.
     */
    final int RADIUS_SERVER_LIMIT = 4;

    /**
     * Returns PARAM_ERROR_OR for a null setting, an error result when the RADIUS limit would be
     * passed, and SUCCESS_OR otherwise.
     */
    @Override
    public OperationResult refreshPortalSetting(PortalSetting portalSetting) {
        if (portalSetting == null)
            return ConstVar.PARAM_ERROR_OR;

        // The id is read before any change, so a blank id still marks a new setting after the
        // picture handlers run.
        String portalID = portalSetting.getId();
        String site = SiteHolder.getThreadSite();
        portalSetting.setSite(site);
        // Stamps the thread's site on the setting and flags that site to reload its global
        // settings.
        SiteHolder.needRefreshGlobalSetting(site);

        // 如果认证方式为外置RADIUS服务器
        if (portalSetting.getAuthType().equals("External RADIUS Server")) {
            // 如果是创建新的portal 或者由其它认证方式变成radius
            PortalSetting oldPortalSetting = portalSetting.getId() == null ? null
                    : portalSettingRepository.findOne(portalSetting.getId());
            // Example: with four RADIUS settings stored, creating a fifth one, or switching a
            // setting from another auth type to RADIUS, returns the error. Re-saving one of the
            // four skips the count.
            if ((oldPortalSetting == null) || (!oldPortalSetting.getAuthType().equals("External RADIUS Server"))) {
                List<PortalSetting> radiusPortalList = portalSettingRepository.findByAuthType(
                        "External RADIUS Server");
                if (!radiusPortalList.isEmpty() && radiusPortalList.size() >= RADIUS_SERVER_LIMIT) {
                    String errorMsg = String.format("EAP Controller supports up to %d external RADIUS servers",
                            RADIUS_SERVER_LIMIT);
                    return new OperationResult(false, errorMsg);
                }
            }
        }

        // Must come before the save. Each handler loads the stored setting by id and compares it
        // with the new one, and saving first would make both the same.
        handlePictureFilsOfPortalSetting(portalSetting);

        // A blank id, as StringUtil.isNull judges it, is cleared to null so that the repository
        // assigns one. The assigned id is then used to link the SSIDs.
        if (StringUtil.isNull(portalID)) {
            portalSetting.setId(null);
            PortalSetting newPortalSetting = portalSettingRepository.save(portalSetting);
            portalID = newPortalSetting.getId();
        }
        else {
            portalSettingRepository.save(portalSetting);
        }
        // The portal config list is built only after the setting and its SSID links are written.
        // It is recorded as "portalConfigList".
        savePortalIdToSsidConfig(portalSetting.getSelectedSsid(), portalID);

        List<PortalConfig> configList = messageObjectBuilder.createPortalConfig();

        recordService.refreshRecord("portalConfigList", configList);
        return ConstVar.SUCCESS_OR;
    }

    /**
     * Each handler looks up the stored setting on its own. All three therefore see the state
     * before this save.
     */
    private void handlePictureFilsOfPortalSetting(PortalSetting portalSetting) {
        handleBackgroundPic(portalSetting);
        handleLogoPic(portalSetting);
        handleAdPic(portalSetting);
    }

    /**
     * Ad pictures in the new list are marked permanent. When ads are disabled, the setting's own
     * list is emptied, so the saved setting keeps no ads and every old ad is released. Example:
     * old [a,b,c] and new [b,d] mark b and d permanent and mark a and c temporary.
     */
    private void handleAdPic(PortalSetting portalSetting) {
        List<String> adPictureIdList = portalSetting.getAdPictureIdList();
        if (adPictureIdList == null) {
            adPictureIdList = new ArrayList<>();
        } else if (!portalSetting.isAdEnable()) {
            adPictureIdList.clear();
        }
        for (String pictureId : adPictureIdList) {
            setPictureTemp(pictureId, false);
        }
        if (!StringUtil.isNull(portalSetting.getId())) {
            PortalSetting oldPortalSetting = portalSettingRepository.findOne(portalSetting.getId());
            Collection<String> newPicIdCollection = adPictureIdList;
            if (oldPortalSetting == null) {
                return;
            }
            Collection<String> oldPicIdCollection = oldPortalSetting.getAdPictureIdList();
            if (oldPicIdCollection == null) {
                return;
            }
            // Only the loaded old copy's list is changed here, and that copy is never saved. What
            // remains are the ids the new setting dropped.
            oldPicIdCollection.removeAll(newPicIdCollection);
            for (String pictureId : oldPicIdCollection) {
                setPictureTemp(pictureId, true);
            }
        }
    }

    /**
     * When the new setting has no logo, newLogoPictureId stays empty, so a stored logo is marked
     * temporary. A logo kept with the same id stays permanent.
     */
    private void handleLogoPic(PortalSetting portalSetting) {
        String newLogoPictureId = "";
        if (portalSetting.getLogoPictureId() != null) {
            newLogoPictureId = portalSetting.getLogoPictureId();
            setPictureTemp(portalSetting.getLogoPictureId(), false);
        }
        if (!StringUtil.isNull(portalSetting.getId())) {
            PortalSetting oldPortalSetting = portalSettingRepository.findOne(portalSetting.getId());
            if (!StringUtil.isNull(oldPortalSetting.getLogoPictureId()) && !oldPortalSetting.getLogoPictureId().equals(newLogoPictureId)) {
                setPictureTemp(oldPortalSetting.getLogoPictureId(), true);
            }
        }
    }

    /**
     * The picture id is used only in background mode 1. The old picture is released unless the old
     * and new settings both use mode 1 with the same id. Example: old mode 1 with picture x and a
     * new setting in another mode marks x temporary.
     */
    private void handleBackgroundPic(PortalSetting portalSetting) {
        final int BACKGROUND_PIC_MODE = 1;
        if (portalSetting.getBackgroundMode() == BACKGROUND_PIC_MODE) {
            setPictureTemp(portalSetting.getBackgroundPictureId(), false);
        }
        if (!StringUtil.isNull(portalSetting.getId())) {
            boolean needSetTmp = true;
            PortalSetting oldPortalSetting = portalSettingRepository.findOne(portalSetting.getId());
            if ((oldPortalSetting.getBackgroundMode() == BACKGROUND_PIC_MODE)
                    && (portalSetting.getBackgroundMode() == BACKGROUND_PIC_MODE)
                    && oldPortalSetting.getBackgroundPictureId().equals(portalSetting.getBackgroundPictureId())) {
                needSetTmp = false;
            }
            if (needSetTmp && (oldPortalSetting.getBackgroundMode() == BACKGROUND_PIC_MODE)) {
                setPictureTemp(oldPortalSetting.getBackgroundPictureId(), true);
            }
        }
    }

    /**
     * Ids with no picture record are ignored. Setting temp back to true leaves the old expiry time
     * in place, so a picture released after its upload window is removed by the next
     * readjustPictureFile pass.
     */
    private void setPictureTemp(String pictureId, boolean temp) {
        PortalWebUIPicture picture = portalWebUIPictureRepository.findByFileId(pictureId);
        if (picture != null) {
            picture.setTemp(temp);
            portalWebUIPictureRepository.save(picture);
        }
    }

    /**
     * 保存portal Id至SSID配置：选中的SSID设为该portal Id，未选中的清除portal Id，并重新下发有变化的SSID。
     *
     * @param ssidNameList 选中的SSID名称列表
     * @param portalId portal Id
     */
    private void savePortalIdToSsidConfig(List<String> ssidNameList, String portalId) {
        // Every SSID visited is saved, but only those whose link actually changed are collected
        // for pushing.
        List<Ssid> ssidList = ssidRepository.findByPortalIdWithNull(portalId);
        List<Ssid> modifiedSsids = new ArrayList<>();
        for(Ssid ssid : ssidList) {
            if(ssidNameList.contains(ssid.getName())) {
                if (! portalId.equals(ssid.getPortalId()) ) {
                    ssid.setPortalId(portalId);
                    modifiedSsids.add(ssid);
                }
            }else {
                if (ssid.getPortalId() != null) {
                    ssid.setPortalId(null);
                    modifiedSsids.add(ssid);
                }
            }
            ssidRepository.save(ssid);
        }

        // Pushing starts only after all saves, so each pushed config is built from stored state.
        for (Ssid ssid : modifiedSsids) {
            refreshSsidToEap(ssid);
        }
    }

    private void addToModifiedSsidIdList(List<String> modifiedSsidIds2G, List<String> modifiedSsidIds5G, Ssid ssid) {
        if (ssid.getRadioId() == 0) {
            modifiedSsidIds2G.add(ssid.getId());
        }else {
            modifiedSsidIds5G.add(ssid.getId());
        }
    }

    /**
     * First the SSIDs linked to this portal are unlinked and pushed. Then the stored setting's
     * background, logo and ad pictures are marked temporary so the expiry cleanup can remove them.
     * Last the setting is deleted. An unknown id skips the picture step but still calls delete.
     */
    @Override
    public OperationResult delPortalSetting(String id) {
        List<Ssid> ssidList = ssidRepository.findByPortalId(id);
        for (Ssid ssid : ssidList) {
            ssid.setPortalId(null);
            ssidRepository.save(ssid);
            refreshSsidToEap(ssid);
        }

        PortalSetting oldPortalSetting;
        oldPortalSetting = portalSettingRepository.findOne(id);
        if (oldPortalSetting != null && !StringUtil.isNull(oldPortalSetting.getBackgroundPictureId())) {
            setPictureTemp(oldPortalSetting.getBackgroundPictureId(),true);
        }
        if (oldPortalSetting != null && !StringUtil.isNull(oldPortalSetting.getLogoPictureId())) {
            setPictureTemp(oldPortalSetting.getLogoPictureId(),true);
        }
        if (oldPortalSetting != null && oldPortalSetting.getAdPictureIdList() != null) {
            for (String pictureId: oldPortalSetting.getAdPictureIdList()) {
                setPictureTemp(pictureId, true);
            }
        }
        portalSettingRepository.delete(id);
        return ConstVar.SUCCESS_OR;
    }

    /**
     * Band "2.4GHz" maps to radio 0 and every other band to radio 1. The radio picks the "ssid_2G"
     * or the "ssid_5G" record.
     */
    private void refreshSsidToEap(Ssid ssid) {
        Integer radioId = 0;
        if (ssid.getBand().equals("2.4GHz")) {
            radioId = 0;
        }else {
            radioId = 1;
        }

        List<String> ids = Collections.singletonList(ssid.getId());
        String oldSsidName = ssid.getName();

        // Only APs adopted in the thread's site for this SSID's WLAN receive the config. The
        // config is built for this single SSID id with the literal 3, and the current name is
        // stored as the old name.
        List<Ap> adoptAps = apService.getSiteAndWlanAdoptedAps(SiteHolder.getThreadSite(), ssid.getWlanId());
        SsidConfig config = messageObjectBuilder.createSsidConfig(3, radioId, ids);
        config.getSsid().get(0).setOldSsidName(oldSsidName);
        if (radioId == 0) {
            recordService.refreshRecord("ssid_2G", config, adoptAps);
        }else {
            recordService.refreshRecord("ssid_5G", config, adoptAps);
        }
        
        //需要删除guest表
        guestService.delAllGuestBySsid(ssid.getName(), ssid.getWlanId(), radioId);
    }

    /**
     * Rebuilds selectedSsid from the SSIDs that currently link to this portal in the repository.
     * The names pass through a HashSet, so duplicate names collapse and their order is not kept.
     * An unknown id returns null.
     */
    @Override
    public PortalSetting getPortalSetting(String portalSettingID) {
        PortalSetting portalSetting = portalSettingRepository.findOne(portalSettingID);
        if(portalSetting != null) {
            List<Ssid> ssids = ssidRepository.findByPortalId(portalSetting.getId());
            Set<String> ssidNameSet = new HashSet<>();
            ssids.stream().forEach(ssid -> ssidNameSet.add(ssid.getName()));
            StringBuilder sb = new StringBuilder();
            for (String ssidName: ssidNameSet) {
                    sb.append(ssidName + ",");
            }
            List<String> ssid = new ArrayList<>(ssidNameSet);
            portalSetting.setSelectedSsid(ssid);
        }
        return portalSetting;
    }

    /**
     * Matches the auth type "External RADIUS Server" and the accounting flag
     * radiusAcctSetting.radiusAcctEnable, as the repository method name spells out. This form
     * covers all sites.
     */
    @Override
    public List<PortalSetting> getRadiusPortalList(boolean isAccountingEnable) {
        return portalSettingRepository.findByAuthTypeAndRadiusAcctSettingRadiusAcctEnable("External RADIUS Server",
                isAccountingEnable);
    }

    /**
     * The same query, further limited to the given site.
     */
    @Override
    public List<PortalSetting> getRadiusPortalList(String site, boolean isAccountingEnable) {
        return portalSettingRepository.findBySiteAndAuthTypeAndRadiusAcctSettingRadiusAcctEnable(site,
                "External RADIUS Server", isAccountingEnable);
    }
}
