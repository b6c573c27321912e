/*
 * Keeps the per-BSSID neighbor lists used for fast roaming in the shared RoamingApDTORecord and
 * RoamingClientDTORecord caches, and turns them into lists to send to APs. Reports enter through
 * handleReportedRoamingInfo. A neighbor table replaces the sender's BSSID records and writes the
 * sender into each listed neighbor's record. A probe-client list updates per-client records and
 * merges the APs a client was recently heard on into the center AP's list. Channel changes and
 * clear requests reset or delete an AP's records, and a reget count keeps the affected BSSIDs out
 * of other lists until probes count it down. Each cached record is changed under its own monitor
 * after re-checking that the cache still holds that object, and changes are flagged through
 * RecordTracker entries of type neighborList or getNeighbor.
 */
package com.elranex.eap.monitor.roaming.service.impl;

import com.elranex.eap.device.constant.DeviceConstants;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.WirelessParam;
import com.elranex.eap.domain.roaming.bean.RoamingApDTO;
import com.elranex.eap.domain.roaming.bean.RoamingClientDTO;
import com.elranex.eap.domain.roaming.bean.RoamingRelatedApDTO;
import com.elranex.eap.domain.roaming.cache.RoamingApDTORecord;
import com.elranex.eap.domain.roaming.cache.RoamingClientDTORecord;
import com.elranex.eap.domain.roaming.document.RoamingSetting;
import com.elranex.eap.domain.roaming.json.issue.IssuedApNeighborList;
import com.elranex.eap.domain.roaming.json.issue.IssuedRoamingRelatedAp;
import com.elranex.eap.domain.roaming.json.report.ReportedApNeighborList;
import com.elranex.eap.domain.roaming.json.report.ReportedProbeClient;
import com.elranex.eap.domain.roaming.json.ReportedRoamingInfo;
import com.elranex.eap.domain.roaming.json.report.ReportedRoamingRelatedAp;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingServiceI;
import com.elranex.eap.monitor.mesh.service.StatMeshServiceI;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.record.tracker.RecordTracker;
import com.elranex.eap.monitor.roaming.service.IRoamingService;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.validation.IpValidator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@KeepClass
@Component("roamingService")
public class RoamingServiceImpl implements IRoamingService {

	static final Logger logger = LoggerFactory.getLogger(RoamingServiceImpl.class);

	/**
	 * Window in seconds: a client's AP is used in a neighbor list only if it was heard at most 20
	 * s before the center AP, and a client record expires once every one of its APs is older than
	 * this.
	 */
	private static int RELATED_AP_AGE = 20;
	/**
	 * Scales the second-based recvTime and RELATED_AP_AGE values to milliseconds for
	 * isTimeoutExpired.
	 */
	private static int TO_MILLI = 1000;
	/**
	 * Cap on entries in one BSSID record's neighbor list; appendRelatedAp refuses to add an entry
	 * once the list holds 12.
	 */
	private static int MAX_AP_NEIGHBOR_NUM = 12;
	/**
	 * Cap on APs remembered per client; once it is reached, upsertRelatedAp tries to overwrite the
	 * oldest entry instead of appending.
	 */
	private static int RELATED_AP_MAX_NUM = 12;
	private static final int RADIX_16 = 16;
	/**
	 * Timeout passed to isTimeoutExpiredSeconds when deciding whether a client's oldest related AP
	 * may be overwritten.
	 */
	private static final long ROAMING_CLIENT_TIMEOUT = (long)DeviceConstants.CLIENT_TIMEOUT;

    /**
     * One worker thread and a queue of one. While a task runs and another waits, a further execute
     * runs in the calling thread.
     */
    private static final ExecutorService roamingPool=new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(1),
            new ThreadPoolExecutor.CallerRunsPolicy());

    private GlobalSettingServiceI globalSettingService;

    private ApServiceI apService;

    private StatMeshServiceI statMeshService;

    @Override
    public void handleReportedRoamingInfo(String deviceId, ReportedRoamingInfo roamingInfo) {
        // Reports from sites without fast roaming are dropped. A non-empty neighbor table takes
        // precedence, and the probe-client list is processed only when the report carries no
        // table.
        if (!isFastRoamingEnabled(deviceId)) {
            return;
        }

        if (!CollectionUtils.isEmpty(roamingInfo.getApNeighborTable())) {
            updateApNeighborTable(deviceId, roamingInfo.getApNeighborTable());
        } else {
            handleProbeClients(deviceId, roamingInfo.getReportedProbeClientList());
        }
    }

    /**
     * Rebuilds each BSSID record owned by the reporting AP from its table. The AP's current 2.4
     * GHz and 5 GHz channels are looked up first. A channel stays 0 when the AP or its channel is
     * unknown, and entries that need that band are then skipped. Each reported BSSID is collected
     * in currBssidList so that, after the loop, records the AP no longer reports are removed.
     */
    private void updateApNeighborTable(String mac, List<ReportedApNeighborList> issuedApList) {
        int channel2g = 0;
        int channel5g = 0;

        Ap ap = apService.getApByMac(mac);
        if (ap != null) {
            if (ap.getWp2g() != null) {
                if (ap.getWp2g().getActualChannel() != null) {
                    channel2g = CommonUtils.parseChannel(ap.getWp2g().getActualChannel());
                }
            }

            if (ap.getWp5g() != null) {
                if (ap.getWp5g().getActualChannel() != null) {
                    channel5g = CommonUtils.parseChannel(ap.getWp5g().getActualChannel());
                }
            }
        }

        if (channel2g < 1 || channel5g < 1) {
            logger.debug("channel2G {} channel5G {}", channel2g, channel5g);
        }

        logger.debug("Received AP neighbor list from mac: {}", mac);

        Set<String> currBssidList = new HashSet<>();

        String site = SiteHolder.getApSite(mac);
        Set<String> apMacList = SiteHolder.getApMacsBySite(site);

        for (ReportedApNeighborList inbound : issuedApList) {
            // A single null BSSID stops the whole report: no later entries are stored and
            // removeStaleRoamingAps is not reached.
            if (null == inbound.getBssid()) {
                logger.warn("Reported AP BSSID is null and illegal");
                return;
            }

            int channel = channel2g;

            String centerApBssid = inbound.getBssid();
            currBssidList.add(centerApBssid);

            // A BSSID that matches the AP MAC once the first field is ignored gets the 2.4 GHz
            // channel, and any other gets the 5 GHz channel. For AP 00-11-22-33-44-55, BSSID
            // 02-11-22-33-44-55 uses channel2g, while 02-11-22-33-44-56 uses channel5g.
            if (!isSameBssidGroupNormalized(mac, centerApBssid)) {
                channel = channel5g;
            }

            if (channel < 1) {
                logger.debug("channel <1 and don't handle");
                continue;
            }

            RoamingApDTO dto = buildRoamingApDTO(inbound);

            // Drops neighbors outside the AP's site or awaiting a reget, and fills in the owning
            // AP MAC of each neighbor it keeps.
            filterRelatedApList(mac, dto, apMacList);

            dto.setMac(mac);

            // Carries the sender's own BSSID and channel, which refreshRelatedAps writes into each
            // neighbor's record.
            RoamingRelatedApDTO related = new RoamingRelatedApDTO(mac, dto.getBssid(), channel);
            replaceApNeighborList(related, dto);
        }

        removeStaleRoamingAps(mac, currBssidList);
    }

    /**
     * Copies only the BSSID and channel of each reported neighbor. The list is never left null, so
     * later code can iterate over it and add to it.
     */
    private RoamingApDTO buildRoamingApDTO(ReportedApNeighborList inbound) {
        RoamingApDTO roamingApDTO = new RoamingApDTO();
        roamingApDTO.setBssid(inbound.getBssid());
        roamingApDTO.setApList(new ArrayList<RoamingRelatedApDTO>());

        if (!CollectionUtils.isEmpty(inbound.getApList())) {
            List<RoamingRelatedApDTO> list = new ArrayList<>();
            for (ReportedRoamingRelatedAp issuedRoamingRelatedAp : inbound.getApList()) {
                RoamingRelatedApDTO relatedApDto = new RoamingRelatedApDTO();
                relatedApDto.setBssid(issuedRoamingRelatedAp.getBssid());
                relatedApDto.setChannel(issuedRoamingRelatedAp.getChannel());
                list.add(relatedApDto);
            }
            roamingApDTO.setApList(list);
        }

        return roamingApDTO;
    }

    /**
     * Edits dto's list in place through the iterator. A neighbor with a cached record takes its
     * owner MAC from that record and is kept only if that MAC is in apMacList. A neighbor without
     * a cached record is kept only if its BSSID, or the BSSID one below it, matches a site AP MAC
     * with the first field ignored; that MAC then becomes its owner. With an empty apMacList,
     * every neighbor that reaches the site check is removed.
     */
    private void filterRelatedApList(String mac, RoamingApDTO dto, Set<String> apMacList) {
        if (CollectionUtils.isEmpty(dto.getApList())) {
            return;
        }

        Iterator<RoamingRelatedApDTO> it = dto.getApList().iterator();
        while (it.hasNext()) {
            RoamingRelatedApDTO related = it.next();
            String targetMac = null;

            RoamingApDTO targetAp = RoamingApDTORecord.getRoamingAp(related.getBssid());
            if (null != targetAp) {
                synchronized (targetAp) {
                    // The record may have been replaced in the cache between the lookup and taking
                    // its monitor. Re-checking identity means only the live record is read or
                    // changed, and the same check guards every synchronized block in this class.
                    if (targetAp != RoamingApDTORecord.getRoamingAp(related.getBssid())) {
                        logger.warn("RoamingApDTO Record address change");
                        continue;
                    }
                    // A BSSID whose owner was just cleared for a reget stays out of neighbor lists
                    // until its count drops to zero.
                    if (targetAp.getRegetNeighbor() > 0) {
                        it.remove();
                        continue;
                    }
                    targetMac = targetAp.getMac();
                }
            }

            boolean inSite = false;

            if (!CollectionUtils.isEmpty(apMacList)) {
                if (StringUtil.isNull(targetMac)) {
                    // The BSSID one lower is also tried, so a site AP whose MAC is one less in the
                    // last three bytes still matches.
                    String prevBssid = getPreviousBssid(related.getBssid());
                    for (String uuid : apMacList) {
                        if (StringUtil.isNull(uuid)) {
                            continue;
                        }
                        if (isSameBssidGroup(related.getBssid(), uuid) || isSameBssidGroup(prevBssid, uuid)) {
                            inSite = true;
                            related.setMac(uuid);
                            break;
                        }
                    }
                } else if (apMacList.contains(targetMac)) {
                    inSite = true;
                } else {
                    inSite = false;
                }
            }

            if (!inSite) {
                it.remove();
                continue;
            }

            if (!StringUtil.isNull(targetMac)) {
                related.setMac(targetMac);
            }
        }
    }

    /**
     * Decrements the last three bytes of a dash-separated BSSID as one 24-bit hex number.
     * AA-BB-CC-DD-EE-10 gives head AA-BB-CC- and tail DDEE10; 0xDDEE10 minus 1 is 0xDDEE0F, so the
     * result is AA-BB-CC-DD-EE-0F. Input that fails isValidMac, fails parsing or has tail 000000
     * is returned unchanged instead of wrapping.
     */
    private String getPreviousBssid(String bssid) {
        if (!IpValidator.isValidMac(bssid)) {
            logger.error("Illegal BSSID {}", bssid);
            return bssid;
        }

        String head = bssid.substring(0, 9);
        String tail = bssid.substring(9).replace("-", "");

        try {
            int num = Integer.parseInt(tail, RADIX_16);

            if (0 == num) {
                return bssid;
            }

            // toHexString yields lowercase digits without leading zeros, so the value is
            // uppercased here and padded below to six digits; for example 0xF becomes 00000F
            // before the dashes are reinserted.
            String hexTail = Integer.toHexString(--num).toUpperCase(Locale.ROOT);

            if (hexTail.length() > 6) {
                return bssid;
            }

            while (hexTail.length() < 6) {
                hexTail = "0" + hexTail;
            }

            hexTail = hexTail.substring(0, 2) + "-" + hexTail.substring(2, 4) + "-" + hexTail.substring(4);
            return head + hexTail;
        } catch (Exception e) {
            logger.warn("getPreviousBssid error");
            return bssid;
        }
    }

    /**
     * Judge if the MAC or BSSID addresses belong to the same MBSSID group,
     * comparing them without their first field.
     *
     * @param macSrc BSSID/MAC to be compared on
     * @param macDest BSSID/MAC to be compared with
     * @return true if macSrc belong to macDest's MBSSID group
     */
    private boolean isSameBssidGroup(String macSrc, String macDest) {
        // Drops the first three characters, meaning the first field and its separator, and
        // compares the rest case-sensitively; both arguments must be non-null and at least three
        // characters long.
        return macSrc.substring(3).equals(macDest.substring(3));
    }

    /**
     * Stores the reported list as the BSSID's record, adds a neighborList entry for the sender,
     * then writes the sender into each listed neighbor's record. The neighbor BSSIDs are taken
     * from the reported DTO before it is stored. When no record exists, createRoamingAp is tried,
     * and if it returns a record, that record is overwritten in place with the reported data.
     */
    private void replaceApNeighborList(RoamingRelatedApDTO related, RoamingApDTO roamingApDTO) {
        if (roamingApDTO == null) {
            return;
        }

        List<String> relatedBssidList = getRelatedBssids(roamingApDTO);

        RoamingApDTO apNeighbor = RoamingApDTORecord.getRoamingAp(related.getBssid());
        if (apNeighbor == null) {
            RoamingApDTO roamingApDTO_2 = createRoamingAp(roamingApDTO);
            if (roamingApDTO_2 != null) {
                logger.debug("roamingApDTO pure create fail and update old record");
                replaceRoamingAp(roamingApDTO_2.getBssid(), roamingApDTO_2, roamingApDTO);
            }
        } else {
            replaceRoamingAp(related.getBssid(), apNeighbor, roamingApDTO);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("replaceApNeighborList issue: Center AP {} neighbor list is changed, issue\n{}", roamingApDTO.getMac(),
                    JsonUtils.toJson(roamingApDTO));
        }

        recordNeighborListIssue(roamingApDTO.getMac(), roamingApDTO);

        refreshRelatedAps(related, relatedBssidList);
    }

    private List<String> getRelatedBssids(RoamingApDTO roamingApDTO) {
        List<String> relatedBssidList = new ArrayList<>();
        if (CollectionUtils.isEmpty(roamingApDTO.getApList())) {
            return relatedBssidList;
        }

        for (RoamingRelatedApDTO relatedApDTO : roamingApDTO.getApList()) {
            relatedBssidList.add(relatedApDTO.getBssid());
        }
        return relatedBssidList;
    }

    private void replaceRoamingAp(String bssid, RoamingApDTO oldAp, RoamingApDTO newAp) {
        // Overwrites the fields of the cached object instead of putting newAp, so other threads
        // holding that same object see the change. Resetting the reget count to 0 lets the BSSID
        // appear in other lists again. Nothing is changed if oldAp is no longer the cached record
        // for bssid.
        synchronized (oldAp) {
            if (oldAp != RoamingApDTORecord.getRoamingAp(bssid)) {
                logger.warn("RoamingApDTO Record address change");
                return;
            }
            oldAp.setBssid(newAp.getBssid());
            oldAp.setMac(newAp.getMac());
            oldAp.setApList(newAp.getApList());
            oldAp.setRegetNeighbor(0);
            saveRoamingAp(oldAp);
        }
    }

    /**
     * Replaces a null list with an empty one before writing back, so readers of the cache can
     * iterate without a null check; it returns false only for a null DTO.
     */
    private boolean saveRoamingAp(RoamingApDTO roamingApDTO) {
        if (null == roamingApDTO) {
            return false;
        }
        if (roamingApDTO.getApList() == null) {
            logger.debug("ApList is null");
            roamingApDTO.setApList(new ArrayList<>());
        }
        RoamingApDTORecord.updateRoamingAp(roamingApDTO.getBssid(), roamingApDTO);
        return true;
    }

    /**
     * Applies the same null-list normalization as saveRoamingAp, then returns the cache's create
     * result unchanged.
     */
    private RoamingApDTO createRoamingAp(RoamingApDTO roamingApDTO) {
        if (null == roamingApDTO) {
            return null;
        }
        if (roamingApDTO.getApList() == null) {
            logger.debug("ApList is null");
            roamingApDTO.setApList(new ArrayList<>());
        }
        return RoamingApDTORecord.createRoamingAp(roamingApDTO.getBssid(), roamingApDTO);
    }

    private void recordNeighborListIssue(String mac, RoamingApDTO roamingApDTO) {
        // Adds a neighborList tracker entry under the AP MAC; it is skipped when the MAC is empty
        // or when the record or its list is null.
        if (StringUtil.isNull(mac) || null == roamingApDTO || null == roamingApDTO.getApList()) {
            return;
        }

        logger.debug("DATA_TYPE_NEIGHBORLIST: {}", mac);
        RecordTracker.addEntry(mac, "neighborList");
    }

    /**
     * Gives each neighbor of the center AP a back-link to the center BSSID. An existing entry gets
     * the new receive time and, if both channels are known and differ, the new channel. A missing
     * entry is appended unless the list already holds 12. Updating the receive time alone does not
     * mark a change, and only changed records are saved and flagged.
     */
    private void refreshRelatedAps(RoamingRelatedApDTO related, List<String> relatedBssidList) {
        if (CollectionUtils.isEmpty(relatedBssidList)) {
            return;
        }

        boolean hasChange = false;
        for (String relatedApBssid : relatedBssidList) {
            RoamingApDTO dto = RoamingApDTORecord.getRoamingAp(relatedApBssid);
            if (null == dto) {
                logger.debug("Related AP {} not exist", relatedApBssid);
                continue;
            }
            synchronized(dto) {
                if (dto != RoamingApDTORecord.getRoamingAp(relatedApBssid)) {
                    logger.warn("RoamingApDTO Record address change");
                    continue;
                }
                boolean existed = false;
                // 1. for related AP neighbor list, if existed neighbor, updateApNeighborList it
                if (!CollectionUtils.isEmpty(dto.getApList())) {
                    for (RoamingRelatedApDTO checkDTO : dto.getApList()) {
                        if (checkDTO.getBssid().equals(related.getBssid())) {
                            existed = true;
                            checkDTO.setRecvTime(related.getRecvTime());
                            if (null != related.getChannel() && null != checkDTO.getChannel()
                                    && !related.getChannel().equals(checkDTO.getChannel())) {
                                logger.debug("updateRelatedApNeighborList: changed- channel for bssid: {}, old channel: {}, new channel: {}",
                                        checkDTO.getBssid(), checkDTO.getChannel(), related.getChannel());
                                hasChange = true;
                                checkDTO.setChannel(related.getChannel());
                            }
                            break;
                        }
                    }
                }

                // 2. If non-existed neighbor, add it while the neighbor list is not full
                if (!existed) {
                    hasChange = appendRelatedAp(dto, related);
                    logger.debug("updateRelatedApNeighborList: changed- add new ApNeighbor {}", hasChange);
                }

                // 3. Save and issue the neighbor list when it is changed.
                if (hasChange) {
                    saveRoamingAp(dto);
                    if (logger.isDebugEnabled()) {
                        logger.debug("updateRelatedApNeighborList issue: Related AP {} neighbor list is changed, issue {}", dto.getMac(), JsonUtils.toJson(dto));
                    }
                    recordNeighborListIssue(dto.getMac(), dto);
                }
            }
        }
    }

    /**
     * Normalizes both values with toDashMac and compares them from the fourth character on,
     * ignoring case; an empty value on either side gives false.
     */
    private boolean isSameBssidGroupNormalized(String bssid1, String bssid2) {
        if (StringUtil.isNull(bssid1) || StringUtil.isNull(bssid2)) {
            return false;
        }

        return CommonUtils.toDashMac(bssid1).substring(3).equalsIgnoreCase(CommonUtils.toDashMac(bssid2).substring(3));
    }

    /**
     * Removes each cached record owned by mac whose BSSID was absent from the latest table.
     */
    private void removeStaleRoamingAps(String mac, Set<String> currBssidList) {
        Set<String> storedBssidList = RoamingApDTORecord.getBssidListByMac(mac);
        if (!CollectionUtils.isEmpty(storedBssidList)) {
            for (String bssid : storedBssidList) {
                if (!currBssidList.contains(bssid)) {
                    RoamingApDTORecord.removeRoamingAp(bssid);
                }
            }
        }
    }

    /**
     * Handles the probes reported by AP mac. An unknown BSSID adds a getNeighbor request for the
     * reporting AP and is not processed further. A BSSID with a pending reget count is counted
     * down by one and skipped, and reqNeigSet makes this happen at most once per report. Otherwise
     * the probe updates the client record, keyed by client MAC plus SSID, and a list built from
     * that client's recent APs is merged into the BSSID's record.
     */
    private void handleProbeClients(String mac, List<ReportedProbeClient> probeClientList) {
        if (CollectionUtils.isEmpty(probeClientList)) {
            return;
        }

        Set<String> reqNeigSet = new HashSet<>();

        for (ReportedProbeClient client : probeClientList) {
            if (null == client.getBssid()) {
                logger.warn("Received probe client BSSID is null");
                continue;
            }
            if (reqNeigSet.contains(client.getBssid())) {
                continue;
            }

            RoamingApDTO apNeighbor = RoamingApDTORecord.getRoamingAp(client.getBssid());
            if (null == apNeighbor) {
                logger.debug("First get probe client from mac: {}, request AP Neighbor", mac);
                logger.debug("DATA_TYPE_GETNEIGHBOR: {}", mac);
                RecordTracker.addEntry(mac, "getNeighbor");
                continue;
            }

            synchronized (apNeighbor) {
                if (apNeighbor != RoamingApDTORecord.getRoamingAp(client.getBssid())) {
                    logger.warn("RoamingApDTO Record address change");
                    continue;
                }
                if (apNeighbor.getRegetNeighbor() > 0) {
                    apNeighbor.setRegetNeighbor(apNeighbor.getRegetNeighbor() - 1);
                    saveRoamingAp(apNeighbor);
                    reqNeigSet.add(client.getBssid());
                    continue;
                }
            }

            RoamingRelatedApDTO related = buildProbeRelatedAp(mac, client);

            updateClientRecord(client, related, client.getMac(), client.getSsid());

            RoamingClientDTO roamingClient = RoamingClientDTORecord.getRoamingClient(client.getMac() + client.getSsid());

            if (roamingClient == null || CollectionUtils.isEmpty(roamingClient.getApList())) {
                logger.debug("roamingClient null");
                return;
            }

            RoamingApDTO apNeighbor_new;

            synchronized (roamingClient) {
                if (roamingClient != RoamingClientDTORecord.getRoamingClient(client.getMac() + client.getSsid())) {
                    logger.warn("RoamingClientDTO Record address change");
                    return;
                }
                // The list is built under the client's monitor so that the client's AP list cannot
                // change while it is read.
                apNeighbor_new = buildClientNeighborList(related, roamingClient.getApList());
            }

            updateApNeighborList(related, apNeighbor_new);
        }
    }

    /**
     * Merges a list built from one client's probes into the cached record for its BSSID and
     * returns early if no record exists. An entry whose BSSID is already listed replaces the old
     * entry, but only a channel difference counts as a change. A new BSSID is appended while the
     * list holds fewer than 12. On a change the record is saved and flagged, and the center is
     * written into each neighbor's record once the monitor is released.
     */
    private void updateApNeighborList(RoamingRelatedApDTO related, RoamingApDTO roamingApDTO) {
        boolean hasChange = false;

        RoamingApDTO roamingAp = RoamingApDTORecord.getRoamingAp(roamingApDTO.getBssid());
        if (null == roamingAp) {
            logger.debug("updateApNeighborList null add new changed");
            return;
        }

        List<String> relatedBssidList = new ArrayList<>();
        synchronized (roamingAp) {
            if (roamingAp != RoamingApDTORecord.getRoamingAp(roamingApDTO.getBssid())) {
                logger.warn("RoamingApDTO Record address change");
                return;
            }
            if (!CollectionUtils.isEmpty(roamingApDTO.getApList())) {
                for (RoamingRelatedApDTO relatedApNew : roamingApDTO.getApList()) {
                    boolean isUpdate = false;
                    // updateApNeighborList old AP Neighbor if detected AP Neighbor is existed
                    if (null != roamingAp.getApList()) {
                        for (int index = 0; index < roamingAp.getApList().size(); index++) {
                            RoamingRelatedApDTO relatedApOld = roamingAp.getApList().get(index);
                            if (isSameRelatedAp(relatedApNew, relatedApOld)) {
                                if (null != relatedApNew.getChannel() && null != relatedApOld.getChannel() &&
                                        !relatedApNew.getChannel().equals(relatedApOld.getChannel())) {
                                    logger.debug("updateApNeighborList: changed- channel for bssid: {}, old channel: {}, new channel: {}",
                                            relatedApNew.getBssid(), relatedApOld.getChannel(), relatedApNew.getChannel());
                                    hasChange = true;
                                }
                                roamingAp.getApList().set(index, relatedApNew);
                                isUpdate = true;
                                break;
                            }
                        }
                    }
                    // if newAPNeighbor is non-existed AP neighbor
                    if (!isUpdate) {
                        if (appendRelatedAp(roamingAp, relatedApNew)) {
                            hasChange = true;
                        }
                        logger.debug("updateApNeighborList: changed- add new ApNeighbor {}", hasChange);
                    }
                }
            }

            if (hasChange) {
                saveRoamingAp(roamingAp);
                if (logger.isDebugEnabled()) {
                    logger.debug("updateApNeighborList issue: Center AP {} neighbor list is changed, issue\n{}",
                            roamingAp.getMac(), JsonUtils.toJson(roamingAp));
                }
                recordNeighborListIssue(roamingAp.getMac(), roamingAp);
            }

            // The neighbor BSSIDs are copied while the record is locked, so refreshRelatedAps runs
            // without holding this record's monitor.
            relatedBssidList = getRelatedBssids(roamingAp);
        }

        if (hasChange) {
            // propagate the change to the related APs' neighbor lists
            refreshRelatedAps(related, relatedBssidList);
        }
    }

    private boolean isSameRelatedAp(RoamingRelatedApDTO apNeighborNew, RoamingRelatedApDTO checkDTO) {
        return apNeighborNew.getBssid().equals(checkDTO.getBssid());
    }

    /**
     * Returns true only if the entry was added; a null list, or one that already holds 12, leaves
     * dto unchanged.
     */
    private boolean appendRelatedAp(RoamingApDTO dto, RoamingRelatedApDTO related) {
        List<RoamingRelatedApDTO> apNeighborList = dto.getApList();
        if (null != apNeighborList && apNeighborList.size() < MAX_AP_NEIGHBOR_NUM) {
            apNeighborList.add(related);
            return true;
        }
        return false;
    }

    private RoamingRelatedApDTO buildProbeRelatedAp(String mac, ReportedProbeClient client) {
        // Describes the probe as heard on the BSSID by AP mac. It includes the channel when one is
        // reported and the current time in whole seconds, which is the unit that RELATED_AP_AGE
        // and the client timeout checks rely on.
        RoamingRelatedApDTO related = new RoamingRelatedApDTO();
        related.setMac(mac);
        related.setBssid(client.getBssid());
        if (null != client.getChannel()) {
            related.setChannel(client.getChannel());
        }
        related.setRecvTime(System.currentTimeMillis() / 1000);
        return related;
    }

    private void updateClientRecord(ReportedProbeClient client, RoamingRelatedApDTO related, String mac, String ssid) {
        // Upserts the AP into the client record under key mac plus ssid, so one device on two
        // SSIDs has two records. No record is made while the cache reports itself full, and the
        // probe is then not stored. When the create call returns a record, that record is updated
        // under the identity re-check; when it returns null, the newly built object is updated and
        // stored directly.
        RoamingClientDTO roamingClient = null;

        roamingClient = RoamingClientDTORecord.getRoamingClient(mac + ssid);

        if (roamingClient == null) {
            if (RoamingClientDTORecord.isFull()) {
                logger.warn("RoamingClientDTORecord is full");
                return;
            }

            roamingClient = new RoamingClientDTO(client.getMac(), client.getSsid());

            synchronized (roamingClient) {
                RoamingClientDTO roamingClient_new = RoamingClientDTORecord.createRoamingClient(mac + ssid, roamingClient);
                if (roamingClient_new != null) {
                    roamingClient = roamingClient_new;
                } else {
                    upsertRelatedAp(roamingClient.getApList(), related);
                    RoamingClientDTORecord.updateRoamingClient(mac + ssid, roamingClient);
                    return;
                }
            }
        }

        synchronized (roamingClient) {
            if (roamingClient != RoamingClientDTORecord.getRoamingClient(mac + ssid)) {
                logger.warn("RoamingClientDTO Record address change");
                return;
            }
            upsertRelatedAp(roamingClient.getApList(), related);
            RoamingClientDTORecord.updateRoamingClient(mac + ssid, roamingClient);
        }
    }

    private void upsertRelatedAp(List<RoamingRelatedApDTO> inputList, RoamingRelatedApDTO related) {

        // Replaces the entry that has the same BSSID with the new one, keeping its position. A new
        // BSSID is appended while the list holds fewer than 12, and otherwise goes through
        // replaceOldestRelatedAp.
        boolean isUpdated = false;
        if (null != inputList) {
            for (int i = 0; i < inputList.size(); i++) {
                RoamingRelatedApDTO oldNeighbor = inputList.get(i);
                if (isSameRelatedAp(oldNeighbor, related)) {
                    isUpdated = true;
                    if (null != related.getChannel() && !related.getChannel().equals(oldNeighbor.getChannel())) {
                        logger.debug("Probeclient neighbor Ap change- channel ");
                    }
                    inputList.set(i, related);
                    break;
                }
            }
        } else {
            inputList = new ArrayList<RoamingRelatedApDTO>();
        }
        if (!isUpdated) {
            if (inputList.size() < RELATED_AP_MAX_NUM) {
                inputList.add(related);
                logger.debug("Probeclient neighbor Ap change- add new");
            } else {
                replaceOldestRelatedAp(inputList, related);
                logger.debug("Probeclient neighbor Ap change- updateOldest neighbor Ap");
            }
        }
    }

    /**
     * Find the oldest AP Neighbor recorded by the particular client according to probe time.
     */
    private void replaceOldestRelatedAp(List<RoamingRelatedApDTO> roamingRelatedApList, RoamingRelatedApDTO related) {
        // Scans for the smallest recvTime and keeps the first index on ties; for times 100, 90,
        // 90, index 1 is chosen. That slot is overwritten only when its time counts as expired
        // against ROAMING_CLIENT_TIMEOUT, so a full list with no expired entry leaves the new AP
        // out.
        int j = 0;

        if (!CollectionUtils.isEmpty(roamingRelatedApList)) {
            Long ageTimestamp = roamingRelatedApList.get(j).getRecvTime();
            for (int i = 1; i < roamingRelatedApList.size(); i++) {
                Long currAge = roamingRelatedApList.get(i).getRecvTime();
                if (currAge < ageTimestamp) {
                    j = i;
                    ageTimestamp = currAge;
                }
            }
            if (CommonUtils.isTimeoutExpiredSeconds(ageTimestamp, ROAMING_CLIENT_TIMEOUT)) {
                roamingRelatedApList.set(j, related);
                logger.debug("updateOldest: replace oldest neighbor Ap");
            }
        } else {
            List<RoamingRelatedApDTO> relatedApList = new ArrayList<RoamingRelatedApDTO>();
            relatedApList.add(related);
            logger.debug("updateOldest: add new");
        }
    }

    /**
     * Build a new AP Neighbor list for a particular AP, and then Roaming service will evaluate if it should issue the new AP Neighbor list.
     * @param centerAp The related AP information
     */
    private RoamingApDTO buildClientNeighborList(RoamingRelatedApDTO centerAp, List<RoamingRelatedApDTO> relatedAps) {
        // The result carries the center's MAC and BSSID. A client AP is added, as a clone rather
        // than the client's own entry, when four things hold: it has a cached record with no
        // pending reget, its BSSID differs from the center's, its site is the center AP's site,
        // and it was heard 0 to 20 s before the center. With the center heard at 1000, an AP heard
        // at 985 is kept, while 975 and 1005 are left out.
        RoamingApDTO result = new RoamingApDTO(centerAp.getMac(), centerAp.getBssid());
        List<RoamingRelatedApDTO> apNeigList = result.getApList();

        if (!CollectionUtils.isEmpty(relatedAps)) {
            for (RoamingRelatedApDTO checkAp : relatedAps) {
                String checkApMac = null;
                RoamingApDTO apNeighbor = RoamingApDTORecord.getRoamingAp(checkAp.getBssid());
                if (null == apNeighbor) {
                    logger.debug("Neighbor ap is null {}", checkAp.getBssid());
                    continue;
                }

                synchronized (apNeighbor) {
                    if (apNeighbor != RoamingApDTORecord.getRoamingAp(checkAp.getBssid())) {
                        logger.warn("RoamingApDTO Record address change");
                        continue;
                    }
                    // skip neighbors that are waiting to re-fetch their neighbor list
                    if (null != apNeighbor && apNeighbor.getRegetNeighbor() > 0) {
                        logger.debug("Neighbor ap is locked {}  {}", apNeighbor.getBssid(), apNeighbor.getRegetNeighbor());
                        continue;
                    }
                    if (null != apNeighbor) {
                        checkApMac = apNeighbor.getMac();
                    }
                }

                String centerSite = SiteHolder.getApSite(centerAp.getMac());
                // The site is looked up by the MAC on the client's entry. That MAC is set from the
                // reporting AP and may be replaced below by the record owner's MAC.
                String checkSite = SiteHolder.getApSite(checkAp.getMac());
                if (null == centerSite || null == checkSite) {
                    logger.debug("centerAp {} site is null or ap {} site is null", centerAp.getMac(), checkAp.getMac());
                    continue;
                }
                if (!isSameRelatedAp(centerAp, checkAp)
                        && (centerAp.getRecvTime() - checkAp.getRecvTime()) <= RELATED_AP_AGE
                        && centerSite.equals(checkSite)
                        && (centerAp.getRecvTime() - checkAp.getRecvTime()) >= 0) {

                    if (!StringUtil.isNull(checkApMac)) {
                        // Rewrites the client's own entry with the record owner's MAC before
                        // cloning, so both the clone and the stored client record carry it.
                        checkAp.setMac(checkApMac);
                    }

                    apNeigList.add((RoamingRelatedApDTO) checkAp.clone());
                }
            }
        }
        return result;
    }

    @Override
    public void handleChannelChange(String deviceId, WirelessParam wirelessInfo2G, WirelessParam wirelessInfo5G) {
        // Compares the new 2.4 GHz and 5 GHz channel strings with those stored for the AP, and a
        // band counts only when both values exist. Any difference clears the AP's roaming data
        // with a reget, which requests a fresh neighbor list.
        if (!isFastRoamingEnabled(deviceId)) {
            return;
        }

        Ap ap = apService.getApByMac(deviceId);
        if (ap != null) {
            boolean hasChange = false;
            if (null != wirelessInfo2G && null != wirelessInfo2G.getActualChannel() && ap.getWp2g() != null && ap.getWp2g().getActualChannel() != null) {
                String newValue = wirelessInfo2G.getActualChannel();
                String oldValue = ap.getWp2g().getActualChannel();
                if (!newValue.equals(oldValue)) {
                    logger.debug("channel changed, old: {}, new: {}", oldValue, newValue);
                    hasChange = true;
                }
            }

            if (null != wirelessInfo5G && null != wirelessInfo5G.getActualChannel() && ap.getWp5g() != null && ap.getWp5g().getActualChannel() != null) {
                String newValue = wirelessInfo5G.getActualChannel();
                String oldValue = ap.getWp5g().getActualChannel();
                if (!newValue.equals(oldValue)) {
                    logger.debug("channel changed, old: {}, new: {}", oldValue, newValue);
                    hasChange = true;
                }
            }

            if (hasChange) {
                clearApRoamingInfo(deviceId, true);
            }
        }
    }

    @Override
    public void clearApRoamingInfo(String mac, boolean reGetNeighbor) {
        // Walks every record related to mac. A record owned by mac is removed, or, on a reget,
        // emptied and given a reget count of 2. That count keeps its BSSID out of other lists
        // until two probe reports have counted it down. In records owned by other APs, entries
        // whose MAC is mac are dropped.
        if (StringUtil.isNull(mac)) {
            return;
        }

        // Without a reget, the clear runs even when fast roaming is off, so records can still be
        // removed under that setting.
        if (!isFastRoamingEnabled(mac) && reGetNeighbor) {
            return;
        }

        logger.debug("going to clear AP neighbor list, mac is {}", mac);

        Set<String> bssidSet = RoamingApDTORecord.getRelevantBssidList(mac);
        if (CollectionUtils.isEmpty(bssidSet)) {
            return;
        }
        for (String bssid : bssidSet) {
            RoamingApDTO apNeighbor = RoamingApDTORecord.getRoamingAp(bssid);
            if (apNeighbor == null) {
                continue;
            }
            synchronized (apNeighbor) {
                if (apNeighbor != RoamingApDTORecord.getRoamingAp(bssid)) {
                    logger.warn("RoamingApDTO Record address change");
                    continue;
                }
                // clear AP Neighbor
                if (mac.equals(apNeighbor.getMac())) {
                    if (reGetNeighbor) {
                        apNeighbor.setBssid(bssid);
                        apNeighbor.setMac(mac);
                        apNeighbor.setRegetNeighbor(2);
                        apNeighbor.setApList(new ArrayList<>());
                        saveRoamingAp(apNeighbor);
                    } else {
                        RoamingApDTORecord.removeRoamingAp(bssid);
                    }
                } else {
                    // clear all AP related to mac
                    removeNeighborByMac(apNeighbor, mac);
                }
            }
        }

        if (reGetNeighbor && isFastRoamingEnabled(mac)) {
            logger.debug("DATA_TYPE_GETNEIGHBOR: {}", mac);
            RecordTracker.addEntry(mac, "getNeighbor");
        }
    }

    /**
     * Clear all the neighbor list info related to mac
     */
    private void removeNeighborByMac(RoamingApDTO roamingApDTO, String mac) {
        logger.debug("clearRelevant {}", mac);
        if (CollectionUtils.isEmpty(roamingApDTO.getApList())) {
            return;
        }

        boolean hasChange = false;
        Iterator<RoamingRelatedApDTO> it = roamingApDTO.getApList().iterator();
        while (it.hasNext()) {
            RoamingRelatedApDTO apNeighbor = it.next();
            if (null != apNeighbor.getMac() && apNeighbor.getMac().equals(mac)) {
                logger.debug("handling the aplist of AP {} Neighbor,  - mac: {}, bssid: {}", roamingApDTO.getMac(), apNeighbor.getMac(), apNeighbor.getBssid());
                it.remove();
                hasChange = true;
            }
        }

        // The record is written back even when nothing was removed, but a neighborList entry is
        // added only when at least one entry was dropped.
        saveRoamingAp(roamingApDTO);

        if (hasChange) {
            if (logger.isDebugEnabled()) {
                logger.debug("neighbor list delete, issue: {}\n{}", roamingApDTO.getMac(), JsonUtils.toJson(roamingApDTO));
            }
            recordNeighborListIssue(roamingApDTO.getMac(), roamingApDTO);
        }
    }

    @Override
    public void clearTimeoutRoamingClients() {
        // Deletes every client record whose related APs are all older than RELATED_AP_AGE, and
        // skips any key whose record has vanished meanwhile.
        Set<String> clientSet = RoamingClientDTORecord.getRoamingClientKeys();
        if (!CollectionUtils.isEmpty(clientSet)) {
            for (String key : clientSet) {
                RoamingClientDTO roamingClient = RoamingClientDTORecord.getRoamingClient(key);
                if (roamingClient == null) {
                    continue;
                }
                if (isClientTimedOut(roamingClient)) {
                    RoamingClientDTORecord.removeRoamingClient(key);
                }
            }
        }
    }

    private boolean isClientTimedOut(RoamingClientDTO roamingClient) {
        // A client is kept if any one related AP was heard within the last 20 s. recvTime is
        // scaled from seconds to milliseconds, so recvTime 1000 becomes 1,000,000 ms, checked
        // against a 20,000 ms age. An empty or null list counts as timed out.
        List<RoamingRelatedApDTO> relatedApList = roamingClient.getApList();
        if (!CollectionUtils.isEmpty(relatedApList)) {
            for (RoamingRelatedApDTO related : relatedApList) {
                if (!CommonUtils.isTimeoutExpired((long)(related.getRecvTime()) * TO_MILLI, (long)RELATED_AP_AGE * TO_MILLI)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void clearApListRoamingInfo(final List<String> macList, String site, final boolean reGetNeighbor) {
        // The site check runs in the caller. One task then clears each MAC in turn, and
        // clearApRoamingInfo re-checks the per-MAC setting whenever a reget is requested.
        if (CollectionUtils.isEmpty(macList) || !globalSettingService.roamingEnabledBySite(site)) {
            return;
        }

        roamingPool.execute(new Runnable(){
            @Override
            public void run() {
                for (String mac : macList) {
                    clearApRoamingInfo(mac, reGetNeighbor);
                }
            }
        });
    }

    @Override
    public List<IssuedApNeighborList> generateIssuedApNeighborLists(String apMac) {
        // Builds one issued list per BSSID owned by apMac. Each neighbor's BSSID and channel are
        // copied, together with its mesh hop from statMeshService looked up by the neighbor's
        // owner MAC. Records replaced during the walk are left out, and an AP with no records
        // yields an empty list.
        List<IssuedApNeighborList> issuedApList = new ArrayList<>();

        Set<String> bssidSet = RoamingApDTORecord.getBssidListByMac(apMac);
        if (CollectionUtils.isEmpty(bssidSet)) {
            return issuedApList;
        }
        for (String bssid : bssidSet) {
            if (StringUtil.isNull(bssid)) {
                continue;
            }

            RoamingApDTO roamingApDTO = RoamingApDTORecord.getRoamingAp(bssid);
            if (roamingApDTO == null) {
                continue;
            }

            synchronized (roamingApDTO) {
                if (roamingApDTO != RoamingApDTORecord.getRoamingAp(bssid)) {
                    logger.warn("RoamingApDTO Record address change");
                    continue;
                }
                List<IssuedRoamingRelatedAp> apList = new ArrayList<>();
                List<RoamingRelatedApDTO> roamingRelatedApDTOList = roamingApDTO.getApList();
                if (!CollectionUtils.isEmpty(roamingRelatedApDTOList)) {
                    for (RoamingRelatedApDTO roamingRelatedApDTO : roamingRelatedApDTOList) {
                        if (roamingRelatedApDTO != null) {
                            IssuedRoamingRelatedAp relatedAp = new IssuedRoamingRelatedAp();
                            relatedAp.setBssid(roamingRelatedApDTO.getBssid());
                            relatedAp.setChannel(roamingRelatedApDTO.getChannel());
                            relatedAp.setHop(statMeshService.getHop(roamingRelatedApDTO.getMac()));
                            apList.add(relatedAp);
                        }
                    }
                }

                IssuedApNeighborList issuedApNeighborList = new IssuedApNeighborList();
                issuedApNeighborList.setBssid(roamingApDTO.getBssid());
                issuedApNeighborList.setApList(apList);

                issuedApList.add(issuedApNeighborList);
            }
        }
        return issuedApList;
    }

    private boolean isFastRoamingEnabled(String bssid) {
        // Looks up the site of the given MAC and returns true only when that site's setting has
        // fastRoaming equal to 1; an empty MAC or a missing setting gives false.
        if (StringUtil.isNull(bssid)) {
            return false;
        }

        String site = SiteHolder.getApSite(bssid);
        RoamingSetting roamingSetting = globalSettingService.getRoamingSetting(site);
        if (roamingSetting == null) {
            return false;
        }

        return roamingSetting.getFastRoaming().equals(1);
    }

    /**
     * The three services are filled only through these setters and are used without null checks,
     * so they must be set before any public method runs.
     */
    public void setGlobalSettingService(GlobalSettingServiceI globalSettingService) {
        this.globalSettingService = globalSettingService;
    }

    public void setApService(ApServiceI apService) {
        this.apService = apService;
    }

    public void setStatMeshService(StatMeshServiceI statMeshService) {
        this.statMeshService = statMeshService;
    }
}
