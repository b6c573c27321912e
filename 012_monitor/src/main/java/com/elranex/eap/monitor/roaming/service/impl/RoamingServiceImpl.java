/*
 * Keeps fast-roaming neighbor data for access points: one stored neighbor list per BSSID, plus an
 * in-memory record of the APs each client was probed on, keyed by client MAC plus SSID.
 * handleReportedRoamingInfo takes an AP's report, merges its filtered neighbor table and the
 * neighbors inferred from probe clients into the stored lists, and mirrors each link into the
 * neighbor's own list so relations stay two-way. A changed list is not sent directly: its owner
 * MAC is queued in StatusTracker as a "neighborList" target, and fresh data is requested through a
 * "getNeighbor" target. handleChannelChange and clearApRoamingInfo reset an AP's lists, strip it
 * from other lists and set a countdown that keeps its BSSID out of neighbor building while it is
 * nonzero; clearTimeoutRoamingClients evicts stale client records. Lists are guarded by
 * LockRegistry locks keyed by BSSID, and client records by locks keyed by client MAC.
 */
package com.elranex.eap.monitor.roaming.service.impl;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.WirelessParam;
import com.elranex.eap.domain.roaming.bean.ProbeClient;
import com.elranex.eap.domain.roaming.bean.RoamingClientRecord;
import com.elranex.eap.domain.roaming.bean.RoamingRelatedAp;
import com.elranex.eap.domain.roaming.document.ApNeighborList;
import com.elranex.eap.domain.roaming.document.RoamingClient;
import com.elranex.eap.domain.roaming.document.RoamingSetting;
import com.elranex.eap.domain.roaming.json.IssuedRoamingInfo;
import com.elranex.eap.domain.roaming.json.ReportedRoamingInfo;
import com.elranex.eap.monitor.monitor.service.ApService2;
import com.elranex.eap.monitor.record.tracker.StatusTracker;
import com.elranex.eap.monitor.record.service.RecordService;
import com.elranex.eap.monitor.roaming.repo.IApNeighborListRepository;
import com.elranex.eap.monitor.roaming.repo.IRoamingClientRepository;
import com.elranex.eap.monitor.roaming.repo.IRoamingSettingRepository;
import com.elranex.eap.monitor.roaming.service.RoamingService;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.validation.IpValidator;
import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.context.SiteHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component("roamingService")
public class RoamingServiceImpl implements RoamingService {

    private static final Logger logger = LoggerFactory.getLogger(RoamingServiceImpl.class);

    /**
     * Used both as the probe-age window in buildNeighborList and as the client timeout in
     * isClientTimedOut; receive times are treated as seconds in both places.
     */
    private static int recentWindowSeconds = 20;
    /**
     * Scales second-based receive times and the window to milliseconds before
     * CommonUtils.isTimeoutExpired is called.
     */
    private static int millisPerSecond = 1000;
    //限制每个ap下的邻居数量
    private static int maxNeighborApCount = 6;
    //限制每个客户端下维护探测AP的数量
    private static int maxClientApCount = 12;

    @Autowired
    private IRoamingClientRepository roamingClientRepository;
    @Autowired
    private IApNeighborListRepository apNeighborListRepository;
    @Autowired
    private IRoamingSettingRepository roamingSettingRepository;
    @Autowired
    private RecordService recordService;
    /**
     * Source of the stored Ap objects, looked up by MAC for channels and by site for the adopted
     * APs that neighbor entries must match.
     */
    @Autowired
    private ApService2 monitorService;
    /**
     * Used only by getApNeighborListsByMac, which needs every list for a MAC rather than the
     * single result the repository method returns.
     */
    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * Handles one AP report in two phases: the reported neighbor table is filtered and merged into
     * the stored lists first, then each probe client contributes neighbors inferred from the other
     * APs that client was recently probed on. Both phases end in updateNeighborList, which also
     * updates the reverse links. Nothing happens at all unless fast roaming is enabled for the
     * reporting AP's site.
     */
    @Override
    public void handleReportedRoamingInfo(String deviceId, ReportedRoamingInfo roamingInfo) {
        //如果未开启快速漫游，则忽略上报的信息
        if (!isFastRoamingEnabled(deviceId)) {
            return;
        }
        // Channels stay 0 when the AP is unknown, a band has no actual channel, or parsing yields
        // zero or less; the value is stored with the center entry either way.
        int centerChannel2g = 0;
        int centerChannel5g = 0;
        Ap centerAp = monitorService.getApByMac(deviceId);
        if (null != centerAp) {
            //2g ap上报的信道
            if (null != centerAp.getWp2g() && null != centerAp.getWp2g().getActualChannel()) {
                int channel = CommonUtils.parseChannel(centerAp.getWp2g().getActualChannel());
                if (channel > 0) {
                    centerChannel2g = channel;
                }
            }
            //5g ap上报的信道
            if (null != centerAp.getWp5g() && null != centerAp.getWp5g().getActualChannel()) {
                int channel = CommonUtils.parseChannel(centerAp.getWp5g().getActualChannel());
                if (channel > 0) {
                    centerChannel5g = channel;
                }
            }
        }
        // Phase one: the neighbor table the AP reported itself.
        List<ApNeighborList> apNeighborLists = roamingInfo.getApNeighborTable();

        if (!CollectionUtils.isEmpty(apNeighborLists)) {
            logger.debug("Received AP neighbor list from mac: {}", deviceId);

            for (ApNeighborList apNeighborList : apNeighborLists) {

                //过滤不存在于该site的ap或者其他site上发来的邻居信息
                filterNeighborAps(deviceId, apNeighborList);
                // The owner MAC is forced to the reporting device, after filterNeighborAps has
                // already replaced each entry's MAC with that of the matching adopted AP.
                apNeighborList.setMac(deviceId);
                // A null BSSID returns from the whole method, so the remaining neighbor lists and
                // the entire probe-client phase of this report are not processed.
                if (null == apNeighborList.getBssid()) {
                    logger.warn("Reported AP BSSID is null");
                    return;
                } else {
                    // Picks the band by comparing everything after the first octet: if the BSSID
                    // equals the device MAC apart from its first octet, the 2.4 GHz channel is
                    // recorded, otherwise the 5 GHz one. Example: device AA-BB-CC-DD-EE-FF with
                    // BSSID AE-BB-CC-DD-EE-FF gives the 2.4 GHz channel; AA-BB-CC-DD-EE-F1 gives
                    // the 5 GHz channel.
                    int centerRecordChannel = centerChannel2g;
                    if (!isSameSiteBssidIgnoreCase(deviceId, apNeighborList.getBssid())) {
                        centerRecordChannel = centerChannel5g;
                    }
                    updateNeighborList(new RoamingRelatedAp(deviceId, apNeighborList.getBssid(), centerRecordChannel), apNeighborList);
                }
            }
        }

        // Phase two: probe clients, each tagged with the BSSID that heard it.
        List<ProbeClient> probeClients = roamingInfo.getProbeClientList();

        if (!CollectionUtils.isEmpty(probeClients)) {
            // Holds BSSIDs whose reget countdown was already decremented in this report, so a
            // BSSID counts down at most once per report no matter how many probes name it.
            Set<String> proceedBssidSet = new HashSet<>();

            for (ProbeClient probeClient : probeClients) {
                String bssid = probeClient.getBssid();
                if (null == bssid) {
                    logger.warn("Received probe client BSSID is null");
                    continue;
                }
                if (proceedBssidSet.contains(bssid)) {
                    continue;
                }
                //对帧中的邻居为主维护
                ApNeighborList clientNeighborList = findNeighborListByBssid(bssid);
                // With no stored list for this BSSID, a neighbor request is queued for the
                // reporting AP, and processing still continues so a first list is built from probe
                // data.
                if (null == clientNeighborList) {
                    logger.debug("First get probe client from mac: {}, request AP Neighbor", deviceId);
                    logger.debug("DATA_TYPE_GETNEIGHBOR: {}", deviceId);
                    StatusTracker.addTarget(deviceId, "getNeighbor");
                } else {
                    // A nonzero countdown, set to 2 by clearApRoamingInfo, means the list is
                    // waiting for fresh neighbor data. The probe is dropped and the countdown
                    // decremented, so two reports that name the BSSID pass before probes are used
                    // again.
                    int regetCount = clientNeighborList.getRegetNeighbor();
                    if (regetCount != 0) {
                        synchronized (LockRegistry.getLock(clientNeighborList.getBssid())) {
                            clientNeighborList.setRegetNeighbor(regetCount - 1);
                            apNeighborListRepository.save(clientNeighborList);
                        }
                        proceedBssidSet.add(clientNeighborList.getBssid());
                        continue;
                    }
                }


                // The reporting AP becomes the center entry for this probe; its receive time is
                // what buildNeighborList compares the client's other APs against.
                RoamingRelatedAp centerAp1 = new RoamingRelatedAp(deviceId, probeClient);

                // Registers this AP in the client's probe history before the history is read, so
                // relatedAps always contains the center itself, which buildNeighborList skips by
                // BSSID.
                RoamingClient roamingClient = getOrCreateRoamingClient(probeClient, centerAp1);

                List<RoamingRelatedAp> relatedAps = roamingClient.getApList();
                ApNeighborList neighborList;
                // The client-MAC lock is the one getOrCreateRoamingClient holds while it changes
                // the same apList, so the list is not modified while it is being read.
                synchronized (LockRegistry.getLock(roamingClient.getClientMac())) {
                    //根据探测报文中的关联信息构建 AP 的邻居列表.数据有效性校验在该函数中进行
                    neighborList = buildNeighborList(centerAp1, relatedAps);
                }
                // Merges the inferred list outside the client lock; updateNeighborList takes its
                // own BSSID locks.
                updateNeighborList(centerAp1, neighborList);
            }
        }
    }

    /**
     * Returns true when both MACs, converted to dash form, match case-insensitively from the
     * fourth character on, i.e. ignoring the first octet; an empty or null argument gives false.
     */
    private boolean isSameSiteBssidIgnoreCase(String centerMac, String relatedBssid) {
        if (StringUtil.isEmpty(centerMac) || StringUtil.isEmpty(relatedBssid)) {
            return false;
        } else {
            String centerSnValue = CommonUtils.toDashMac(centerMac).substring(3);
            String relatedSnValue = CommonUtils.toDashMac(relatedBssid).substring(3);
            return centerSnValue.equalsIgnoreCase(relatedSnValue) ? true : false;
        }
    }

    /**
     * Detects a channel change on either band by comparing the new actual channel strings with
     * those of the stored AP. A band is compared only when both old and new values are non-null.
     * Because the stored AP is the reference, a change is seen only if this runs before the stored
     * AP takes the new parameters. Any change resets the AP's roaming data and requests its
     * neighbors again.
     */
    @Override
    public void handleChannelChange(String deviceId, WirelessParam wirelessInfo2G, WirelessParam wirelessInfo5G) {
        if (!isFastRoamingEnabled(deviceId)) {
            return;
        }

        Ap centerAp = monitorService.getApByMac(deviceId);
        if (null != centerAp) {
            boolean channelChanged = false;
            if (null != wirelessInfo2G && null != wirelessInfo2G.getActualChannel() && null != centerAp.getWp2g() && null != centerAp.getWp2g().getActualChannel()) {
                String newChannel = wirelessInfo2G.getActualChannel();
                String oldChannel = centerAp.getWp2g().getActualChannel();
                if (!newChannel.equals(oldChannel)) {
                    logger.debug("channel changed, old: {}, new: {}", oldChannel, newChannel);
                    channelChanged = true;
                }
            }
            if (null != wirelessInfo5G && null != wirelessInfo5G.getActualChannel() && null != centerAp.getWp5g() && null != centerAp.getWp5g().getActualChannel()) {
                String newChannel = wirelessInfo5G.getActualChannel();
                String oldChannel = centerAp.getWp5g().getActualChannel();
                if (!newChannel.equals(oldChannel)) {
                    logger.debug("channel changed, old: {}, new: {}", oldChannel, newChannel);
                    channelChanged = true;
                }
            }
            if (channelChanged) {
                clearApRoamingInfo(deviceId, true);
            }
        }
    }


    /**
     * Scans the in-memory client records and drops each one whose probe history has fully aged
     * out; removal happens under the same client-MAC lock that getOrCreateRoamingClient uses.
     */
    @Override
    public void clearTimeoutRoamingClients() {

        Set<String> keys = RoamingClientRecord.getRoamingClientKeys();
        if (!CollectionUtils.isEmpty(keys)) {
            for (String key : keys) {
                RoamingClient roamingClient = RoamingClientRecord.getRoamingClient(key);
                if (isClientTimedOut(roamingClient)) {
                    synchronized (LockRegistry.getLock(roamingClient.getClientMac())) {
                        RoamingClientRecord.removeRoamingClient(key);
                    }
                }
            }
        }
    }

    /**
     * 清除在该AP上的漫游相关联的信息
     *
     * @param mac 邻居所属的AP
     */
    @Override
    public void clearApRoamingInfo(String mac, boolean reGetNeighbor) {

        // Lists owned by this MAC are either emptied and marked for re-fetch (countdown 2) or
        // deleted; every other list loses entries pointing at this MAC, is saved, and is queued
        // for issue if anything was removed. With reGetNeighbor the AP is then asked for its
        // neighbors.
        logger.debug("going to clear AP neighbor list, mac is {}", mac);

        // Loads every stored list regardless of site, so the reverse cleanup reaches lists in any
        // site.
        List<ApNeighborList> neighborLists = getAllNeighborLists();
        boolean apListChanged;
        if (!CollectionUtils.isEmpty(neighborLists)) {
            for (ApNeighborList neighborList : neighborLists) {
                apListChanged = false;
                //清除当前mac上的邻居列表
                if (neighborList.getMac().equals(mac)) {
                    logger.debug("Removing AP Neighbor List, mac: {}, bssid: {}", mac, neighborList.getBssid());
                    synchronized (LockRegistry.getLock(neighborList.getBssid())) {
                        if (reGetNeighbor) {
                            // The countdown makes filterNeighborAps and buildNeighborList skip
                            // this BSSID as a neighbor, and makes probe handling drop probes for
                            // it, until two reports have counted it down to 0.
                            neighborList.setRegetNeighbor(2);
                            neighborList.setApList(new ArrayList<>());
                            apNeighborListRepository.save(neighborList);
                        } else {
                            apNeighborListRepository.delete(neighborList);
                        }
                    }
                    // Owned lists are not scanned for reverse entries; their content was just
                    // cleared or deleted.
                    continue;
                }
                //从反向邻居列表里面清除
                if (!CollectionUtils.isEmpty(neighborList.getApList())) {
                    Iterator<RoamingRelatedAp> neighborIterator = neighborList.getApList().iterator();
                    while (neighborIterator.hasNext()) {
                        RoamingRelatedAp neighbor = neighborIterator.next();
                        if (null != neighbor.getMac() && neighbor.getMac().equals(mac)) {
                            neighborIterator.remove();
                            apListChanged = true;
                        }
                    }
                }
                // Saved on each pass whether or not an entry was removed; only a change leads to
                // an issue.
                saveNeighborList(neighborList);
                //下发变化的信息
                if (apListChanged) {
                    logger.debug("neighbor list delete, issue: {}\n{}", neighborList.getMac(), JsonUtils.toJson(neighborList));
                    issueNeighborList(neighborList.getMac(), neighborList);
                }
            }
        }

        logger.debug("clear AP roaming info, after update, AP neighbor list is: {}", JsonUtils.toJson(neighborLists));
        //重新获取邻居的触发条件：根据配置判断方式是否开启
        if (reGetNeighbor && isFastRoamingEnabled(mac)) {

            logger.debug("DATA_TYPE_GETNEIGHBOR: {}", mac);
            StatusTracker.addTarget(mac, "getNeighbor");
        }
    }
    //--------------Private methods----------------

    //根据配置判断漫游方式是否打开
    private boolean isFastRoamingEnabled(String centerApMac) {

        // Enabled only when the site's "roaming" setting exists and its fastRoaming value equals
        // the boxed integer 1; a missing setting or missing value means disabled.
        RoamingSetting roamingSetting = findRoamingSetting(centerApMac);
        if (null == roamingSetting) {
            return false;
        } else if (null == roamingSetting.getFastRoaming()) {
            return false;
        } else {
            return roamingSetting.getFastRoaming().equals(1);
        }
    }

    //构建下发给AP的漫游信息，请求邻居列表
    private IssuedRoamingInfo buildIssuedRoamingInfo() {
        IssuedRoamingInfo issuedRoamingInfo = new IssuedRoamingInfo();
        issuedRoamingInfo.setRequestNeighbor(1);
        return issuedRoamingInfo;
    }

    //获取或创建漫游客户端信息
    private RoamingClient getOrCreateRoamingClient(ProbeClient probeClient, RoamingRelatedAp centerAp) {
        // Records are keyed by the client MAC concatenated with the SSID, so one client probing
        // two SSIDs has two separate records; a null SSID becomes the text "null" in the key.
        String clientMac = probeClient.getMac();
        String ssid = probeClient.getSsid();

        RoamingClient roamingClient;


        synchronized (LockRegistry.getLock(clientMac)) {
            roamingClient = RoamingClientRecord.getRoamingClient(clientMac + ssid);
            if (null == roamingClient) {
                roamingClient = new RoamingClient(clientMac, ssid);
            }

            // Adds or refreshes the center AP in the client's history while the lock is held.
            updateApList(roamingClient.getApList(), centerAp);

            // Stores the record again even when it already existed; for an existing key this is
            // the same object.
            RoamingClientRecord.putRoamingClient(clientMac + ssid, roamingClient);
        }
        return roamingClient;
    }

    //维护探测AP的信息，当邻居列表到达最大值时，替换掉最旧(接受时间最久)的信息
    private void updateApList(List<RoamingRelatedAp> apList, RoamingRelatedAp centerAp) {
        // An entry with the same BSSID is replaced in place, which refreshes its receive time
        // while keeping its position. A new BSSID is appended while fewer than 12 are held,
        // otherwise it overwrites the entry with the oldest receive time.
        if (null != apList) {
            for (int i = 0; i < apList.size(); i++) {
                if (isSameBssid(apList.get(i), centerAp)) {
                    apList.set(i, centerAp);
                    return;
                }
            }
        }else {
            apList = new ArrayList<>();
        }
        // Example: with 11 entries the new AP becomes the 12th; with 12 entries replaceOldestAp
        // overwrites one.
        if (apList.size() < maxClientApCount) {
            apList.add(centerAp);
        } else {
            replaceOldestAp(apList, centerAp);
        }
    }

    //替换掉最旧(接受时间最早)的ap
    private void replaceOldestAp(List<RoamingRelatedAp> apList, RoamingRelatedAp centerAp) {

        // Linear scan for the smallest receive time; on ties the earliest index wins. Example:
        // times [50, 30, 30, 40] put the new AP at index 1.
        if (!CollectionUtils.isEmpty(apList)) {
            int oldestIndex = 0;
            Long oldestTime = apList.get(oldestIndex).getRecvTime();
            for (int i = 1; i < apList.size(); i++) {
                RoamingRelatedAp ap = apList.get(i);
                if (ap.getRecvTime() < oldestTime) {
                    oldestTime = ap.getRecvTime();
                    oldestIndex = i;
                }
            }
            apList.set(oldestIndex, centerAp);
        } else {
            List<RoamingRelatedAp> apList2 = new ArrayList<>();
            apList2.add(centerAp);
        }
    }

    //根据apList信息,配置邻居列表信息
    private ApNeighborList buildNeighborList(RoamingRelatedAp centerAp, List<RoamingRelatedAp> relatedAps) {

        // Builds a fresh list for the center BSSID from the client's probe history. A related AP
        // is added only if its BSSID is not in re-fetch countdown, both APs have a known and equal
        // site, its BSSID differs from the center's, and it was received 0 to 20 seconds before
        // the center.
        ApNeighborList apNeighborList = new ApNeighborList(centerAp.getMac(), centerAp.getBssid());
        List<RoamingRelatedAp> neighbors = apNeighborList.getApList();
        ApNeighborList relateApNeighborList;
        if (!CollectionUtils.isEmpty(relatedAps)) {
            for (RoamingRelatedAp relatedAp : relatedAps) {
                //要加入到邻居列表么，该邻居被锁了的就没必要加进去了
                relateApNeighborList = findNeighborListByBssid(relatedAp.getBssid());
                if (null != relateApNeighborList && relateApNeighborList.getRegetNeighbor() != 0) {
                    logger.debug("Neighbor ap is locked", relateApNeighborList.getRegetNeighbor());
                    continue;
                }

                String centerSite = getSite(centerAp.getMac());
                String relatedSite = getSite(relatedAp.getMac());

                if (null == centerSite || null == relatedSite) {
                    logger.debug("centerAp {} site is null or ap {} site is null", centerAp.getMac(), relatedAp.getMac());
                    continue;
                } else {
                    //相同bssid不需要加入,以及间隔过长的探测信息弃置
                    if (!isSameBssid(centerAp, relatedAp) && centerAp.getRecvTime() - relatedAp.getRecvTime() <= recentWindowSeconds) {
                        if (centerSite.equals(relatedSite) && (centerAp.getRecvTime() - relatedAp.getRecvTime() >= 0)) {
                            neighbors.add(relatedAp);
                        }
                    }
                }
            }
        }
        return apNeighborList;
    }

    //更新邻居列表数据
    private void updateNeighborList(RoamingRelatedAp centerAp, ApNeighborList uploadApNeighborList) {

        // Under the center BSSID's lock, the stored list is loaded and the uploaded entries merged
        // into it, or the uploaded list is stored as-is when none exists. The changed flag is set
        // by new entries or channel differences and then triggers an issue outside the lock.
        // Reverse links are updated last, each under its own lock.
        ApNeighborList newApNeighborList;
        synchronized (LockRegistry.getLock(centerAp.getBssid())) {
            newApNeighborList = findNeighborListByBssid(uploadApNeighborList.getBssid());
            if (null == newApNeighborList) {
                newApNeighborList = uploadApNeighborList;
            } else {
                if (!CollectionUtils.isEmpty(uploadApNeighborList.getApList())) {
                    for (RoamingRelatedAp newRelatedAp : uploadApNeighborList.getApList()) {
                        boolean apExist = false;
                        if (null != newApNeighborList.getApList()) {
                            for (int i = 0; i < newApNeighborList.getApList().size(); i++) {
                                RoamingRelatedAp oldRelatedAp = newApNeighborList.getApList().get(i);
                                // Same BSSID replaces the stored entry in place; only a differing
                                // non-null channel marks the list changed, so a refreshed receive
                                // time alone does not trigger an issue.
                                if (isSameBssid(newRelatedAp, oldRelatedAp)) {
                                    newApNeighborList.getApList().set(i, newRelatedAp);
                                    apExist = true;
                                    if (null != newRelatedAp.getChannel() && null != oldRelatedAp.getChannel() && !newRelatedAp.getChannel().equals(oldRelatedAp.getChannel())) {
                                        logger.debug("channel changed for bssid: {}, old channel: {}, new channel: {}", newRelatedAp.getBssid(), oldRelatedAp.getChannel(), newRelatedAp.getChannel());
                                        newApNeighborList.setChanged(true);
                                        oldRelatedAp.setChannel(newRelatedAp.getChannel());
                                    }
                                    break;
                                }
                            }
                        }
                        if (!apExist) {
                            // Unknown BSSIDs go through addRelatedAp, which caps the list at six
                            // and always marks it changed.
                            addRelatedAp(newApNeighborList, newRelatedAp);
                        }
                    }
                }
            }
            saveNeighborList(newApNeighborList);
        }
        //if ap list has changed
        if (newApNeighborList.isChanged()) {
            logger.debug("Center AP {} neighbor list is changed, issue\n{}", newApNeighborList.getMac(), JsonUtils.toJson(newApNeighborList));
            newApNeighborList.setChanged(false);
            issueNeighborList(newApNeighborList.getMac(), newApNeighborList);
        }
        // Runs even when nothing changed, so neighbor lists pick up the center's latest receive
        // time.
        updateRelatedAps(centerAp, newApNeighborList);

    }

    //更新关联AP的邻居列表并下发变化
    private void updateRelatedAps(RoamingRelatedAp centerAp, ApNeighborList newApNeighborList) {
        if (!CollectionUtils.isEmpty(newApNeighborList.getApList())) {
            for (RoamingRelatedAp relatedAp : newApNeighborList.getApList()) {
                ApNeighborList relatedApNeighborList;
                boolean macFilled = false;
                // Takes the neighbor's lock, and the center's lock only after releasing it. No
                // code holds both locks at once.
                synchronized (LockRegistry.getLock(relatedAp.getBssid())) {
                    relatedApNeighborList = findNeighborListByBssid(relatedAp.getBssid());
                    if (null == relatedApNeighborList) {
                        logger.debug("Related AP {} not exist", relatedAp.getBssid());
                        continue;
                    }
                    if (null == relatedAp.getMac()) {
                        logger.debug("Related AP {} MAC is null", relatedAp.getBssid());
                        // Fills in a missing owner MAC from the neighbor's stored list; the
                        // center list is persisted again below.
                        relatedAp.setMac(relatedApNeighborList.getMac());
                        macFilled = true;
                    }

                    boolean apExist = false;
                    if (!CollectionUtils.isEmpty(relatedApNeighborList.getApList())) {
                        for (RoamingRelatedAp oldRelatedAp : relatedApNeighborList.getApList()) {
                            // Matching is by exact BSSID string against the center; stored entries
                            // are expected to carry a non-null BSSID.
                            if (oldRelatedAp.getBssid().equals(centerAp.getBssid())) {
                                oldRelatedAp.setRecvTime(centerAp.getRecvTime());
                                apExist = true;
                                //检查信道是否变化
                                if (null != centerAp.getChannel() && null != oldRelatedAp.getChannel() && !centerAp.getChannel().equals(oldRelatedAp.getChannel())) {
                                    logger.debug("channel changed for bssid: {}, old channel: {}, new channel: {}", oldRelatedAp.getBssid(), oldRelatedAp.getChannel(), centerAp.getChannel());
                                    oldRelatedAp.setChannel(centerAp.getChannel());
                                    relatedApNeighborList.setChanged(true);
                                }
                                break;
                            }
                        }
                    }
                    if (!apExist) {
                        addRelatedAp(relatedApNeighborList, centerAp);
                    }
                    saveNeighborList(relatedApNeighborList);
                }
                // Re-saves the center list so the MAC filled in above is persisted; this runs
                // after the neighbor's lock is released.
                if (macFilled) {
                    synchronized (LockRegistry.getLock(centerAp.getBssid())) {
                        saveNeighborList(newApNeighborList);
                    }
                }

                //issue
                if (relatedApNeighborList.isChanged()) {
                    logger.debug("Related AP {} neighbor list is changed, issue {}", relatedApNeighborList.getMac(), JsonUtils.toJson(relatedApNeighborList));
                    relatedApNeighborList.setChanged(false);
                    issueNeighborList(relatedApNeighborList.getMac(), relatedApNeighborList);
                }
            }
        }
    }

    //限制每个ap邻居列表中的邻居信息数量，当邻居数量超过一定值，直接替换到列表最末尾
    private void addRelatedAp(ApNeighborList apNeighborList, RoamingRelatedAp ap) {
        // Appends while the list holds fewer than six entries; once full, the new entry overwrites
        // the last slot, index 5, so the first five entries stay and only the sixth keeps being
        // replaced. The changed flag is set in every case.
        List<RoamingRelatedAp> apList = apNeighborList.getApList();
        if (null != apList) {
            if (apList.size() < maxNeighborApCount) {
                apList.add(ap);
            } else {
                apList.set(maxNeighborApCount - 1, ap);
            }
        }
        apNeighborList.setChanged(true);
    }

    /**
     * Nothing is sent here: the owner MAC is only queued in StatusTracker as a "neighborList"
     * target. An empty but non-null list still qualifies, so a list emptied by clearApRoamingInfo
     * is queued as well.
     */
    private void issueNeighborList(String mac, ApNeighborList apNeighborList) {
        if (null != apNeighborList && null != apNeighborList.getApList()) {
            logger.debug("DATA_TYPE_NEIGHBORLIST: {}", mac);
            StatusTracker.addTarget(mac, "neighborList");
        }
    }

    /**
     * Exact, case-sensitive comparison of the full BSSID strings, unlike the suffix and
     * ignore-case comparisons used elsewhere in this class.
     */
    private boolean isSameBssid(RoamingRelatedAp relatedAp1, RoamingRelatedAp relatedAp2) {
        return relatedAp1.getBssid().equals(relatedAp2.getBssid());
    }

    private boolean isClientTimedOut(RoamingClient roamingClient) {

        List<RoamingRelatedAp> apList = roamingClient.getApList();
        // A client with a null or empty AP list counts as timed out. The loop returns false at the
        // first AP whose receive time is still within the 20-second window.
        if (!CollectionUtils.isEmpty(apList)) {
            for (RoamingRelatedAp ap : apList) {
                // Receive times are multiplied by 1000 before the check, so they are read as
                // seconds and compared in milliseconds.
                if (!CommonUtils.isTimeoutExpired(ap.getRecvTime() * millisPerSecond, recentWindowSeconds * millisPerSecond)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * May return null; buildNeighborList skips an AP without a site, while findRoamingSetting
     * passes the null on to the repository.
     */
    private String getSite(String mac) {
        String site = SiteHolder.getApSite(mac);
        if (null == site) {
            logger.debug("AP site is null in roaming");
        }
        return site;
    }

    /**
     * Keeps a reported neighbor only if its BSSID is not in re-fetch countdown and it matches an
     * adopted AP of the center's site, ignoring the first octet. A BSSID that does not match
     * directly is retried after decrementing its last three octets by one. A match records the
     * adopted AP's MAC on the entry; any other entry is removed from the reported list in place.
     */
    private void filterNeighborAps(String centerApMac, ApNeighborList clientApNeighborList) {

        String centerSite = getSite(centerApMac);
        // If no adopted APs are returned, neither match can succeed and every entry in the
        // reported list is removed.
        List<Ap> aps = monitorService.getSiteAdoptedAps(centerSite);
        if (!CollectionUtils.isEmpty(clientApNeighborList.getApList())) {
            boolean matched;

            ApNeighborList relatedApNeighborList;
            String decBssid;


            Iterator<RoamingRelatedAp> iterator = clientApNeighborList.getApList().iterator();
            while (iterator.hasNext()) {
                matched = false;
                RoamingRelatedAp ap = iterator.next();
                relatedApNeighborList = findNeighborListByBssid(ap.getBssid());
                //验证邻居是否被锁住
                if (null != relatedApNeighborList && relatedApNeighborList.getRegetNeighbor() != 0) {
                    iterator.remove();
                    continue;
                }
                if (!CollectionUtils.isEmpty(aps)) {

                    for (Ap rAp : aps) {

                        if (isSameBssidSuffix(ap.getBssid(), rAp.getMac())) {
                            ap.setMac(rAp.getMac());
                            matched = true;
                            break;
                        }
                    }
                }
                if (!matched) {
                    // Example: AA-BB-CC-DD-EE-10 with no direct match is retried as
                    // AA-BB-CC-DD-EE-0F.
                    decBssid = decrementBssid(ap.getBssid());
                    if (!CollectionUtils.isEmpty(aps)) {

                        for (Ap rAp : aps) {

                            if (isSameBssidSuffix(decBssid, rAp.getMac())) {
                                ap.setMac(rAp.getMac());
                                matched = true;
                                break;
                            }
                        }
                    }
                }
                if (!matched) {
                    iterator.remove();
                }
            }
        }


    }

    //bssid-1
    private String decrementBssid(String bssid) {
        if (!IpValidator.isValidMac(bssid)) {
            logger.error("Illegal BSSID {}", bssid);
            return bssid;
        }

        // Assumes dash form with two-digit octets; colon-separated input keeps its colons here,
        // fails parseInt and is returned unchanged.
        String conOne = bssid.substring(0, 9);
        String conTwo = bssid.substring(9).replace("-", "");

        int intVal;
        try {
            intVal = Integer.parseInt(conTwo, 16);
        } catch (Exception ex) {
            return bssid;
        }
        if (0 == intVal) {
            return bssid;
        } else {
            intVal -= 1;
        }

        // The rebuilt octets are uppercase, and isSameBssidSuffix compares case-sensitively, so
        // the retry matches only AP MACs stored in uppercase.
        String newConTwo = Integer.toHexString(intVal).toUpperCase(Locale.ROOT);
        if (newConTwo.length() > 6) {
            return bssid;
        } else {
            // Left-pads to six hex digits so the three octets can be cut back out, e.g. FF becomes
            // 0000FF.
            while (newConTwo.length() < 6) {
                newConTwo = "0" + newConTwo;
            }
        }
        newConTwo = newConTwo.substring(0, 2) + "-" + newConTwo.substring(2, 4) + "-" + newConTwo.substring(4);
        return conOne + newConTwo;
    }

    /**
     * Drops the first three characters, i.e. the first octet and its separator, and compares the
     * rest exactly: 02-11-22-33-44-55 matches 00-11-22-33-44-55.
     */
    private boolean isSameBssidSuffix(String bssid1, String bssid2) {
        return bssid1.substring(3).equals(bssid2.substring(3));
    }

    //-----------------Database methods--------------------

    private List<RoamingClient> getAllRoamingClients() {

        List<RoamingClient> roamingClients = CollectionUtil.toList(roamingClientRepository.findAll());
        if (null == roamingClients) {
            roamingClients = new ArrayList<>();
        }
        return roamingClients;
    }

    private RoamingClient findRoamingClient(String clientMac, String ssid) {
        return roamingClientRepository.findByClientMacAndSsid(clientMac, ssid);
    }

    private boolean saveRoamingClient(RoamingClient roamingClient) {
        if (null == roamingClient) {
            return false;
        }
        roamingClientRepository.save(roamingClient);
        return true;
    }

    /**
     * A null result is replaced by an empty list, so clearApRoamingInfo can iterate without a null
     * check.
     */
    private List<ApNeighborList> getAllNeighborLists() {
        List<ApNeighborList> apNeighborLists = CollectionUtil.toList(apNeighborListRepository.findAll());
        if (null == apNeighborLists) {
            apNeighborLists = new ArrayList<>();
        }
        return apNeighborLists;
    }

    /**
     * Returns null when no list exists for the BSSID; callers read null as no stored list.
     */
    private ApNeighborList findNeighborListByBssid(String bssid) {
        return apNeighborListRepository.findByBssid(bssid);
    }

    /**
     * A null list is ignored and reported as false.
     */
    private boolean saveNeighborList(ApNeighborList apNeighborList) {
        if (null == apNeighborList) {
            return false;
        }
        apNeighborListRepository.save(apNeighborList);
        return true;
    }

    /**
     * The setting is looked up under the key "roaming" for the AP's site, which may be null.
     */
    private RoamingSetting findRoamingSetting(String centerApMac) {
        String site = getSite(centerApMac);
        return roamingSettingRepository.findByKeyAndSite("roaming", site);
    }

    /**
     * Returns a single list for the MAC, although an AP can own several lists, one per BSSID, as
     * clearApRoamingInfo's loop shows.
     */
    @Override
    public ApNeighborList getApNeighborListByMac(String mac){
        return apNeighborListRepository.findByMac(mac);
    }

    /**
     * Returns every stored list whose mac field equals the given value, one per BSSID the AP owns.
     */
    @Override
    public List<ApNeighborList> getApNeighborListsByMac(String mac){
        Query query = new Query();
        query.addCriteria(Criteria.where("mac").is(mac));
        return mongoTemplate.find(query,ApNeighborList.class);
    }
}
