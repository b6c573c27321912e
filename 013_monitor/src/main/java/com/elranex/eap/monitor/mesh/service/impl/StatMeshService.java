/*
 * Tracks and changes the wireless mesh topology of access points. Each AP's mesh statistics
 * (candidate parents, uplink figures, link status, try parent and try time) are kept as
 * StatMeshInfo documents, while the parent and child links live in each Ap's MeshConf, read and
 * written through ApService2. Mesh reports from an AP enter through handleMeshInfo: isolated APs
 * become pending records with the reporter as a candidate parent, scan progress flags are set in
 * MeshScanStatus, and reported children get fresh uplink data. changeParentAp checks a move with
 * isValidParent, rewrites both sides of the link, then sends add or disconnect commands to the
 * devices as setting events and polls StatusTracker for the answer. Read-modify-write steps on an
 * Ap or a StatMeshInfo run inside the per-mac monitors from LockRegistry, and the JSON handlers at
 * the end parse "params" and delegate to the same methods.
 */
package com.elranex.eap.monitor.mesh.service.impl;

import com.mongodb.BasicDBObject;
import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.constant.EapConstants;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eapstats.MeshInfo;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.UserAccountSetting;
import com.elranex.eap.domain.mesh.bean.CandidateParentApInfo;
import com.elranex.eap.domain.mesh.bean.FirstInfomRecord;
import com.elranex.eap.domain.mesh.bean.MeshConf;
import com.elranex.eap.domain.mesh.bean.MeshDiscoveryRecord;
import com.elranex.eap.domain.mesh.bean.MeshRelation;
import com.elranex.eap.domain.mesh.bean.MeshScanStatus;
import com.elranex.eap.domain.mesh.bean.MeshStatistics;
import com.elranex.eap.domain.mesh.bean.UplinkInfo;
import com.elranex.eap.domain.mesh.document.MeshSetting;
import com.elranex.eap.domain.mesh.document.StatMeshInfo;
import com.elranex.eap.domain.mesh.pojo.CandidateParents;
import com.elranex.eap.domain.mesh.pojo.ChildAP;
import com.elranex.eap.domain.mesh.pojo.ConfigChildAP;
import com.elranex.eap.domain.mesh.pojo.GetCandidateParents;
import com.elranex.eap.domain.mesh.pojo.IsolatedAP;
import com.elranex.eap.domain.mesh.pojo.Mesh;
import com.elranex.eap.domain.mesh.pojo.Parent;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.monitor.event.PublishEvent;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingService;
import com.elranex.eap.monitor.mesh.repo.StatMeshInfoRepository;
import com.elranex.eap.monitor.mesh.service.MeshTopologyService;
import com.elranex.eap.monitor.mesh.service.StatMeshServiceI;
import com.elranex.eap.monitor.monitor.cache.CacheTask;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatus;
import com.elranex.eap.monitor.monitor.service.ApService2;
import com.elranex.eap.monitor.record.service.VersionServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.device.DeviceContext;
import com.elranex.eap.user.service.impl.ControllerSettingServiceImpl;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.encrypt.MD5Util;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.restore.RestoreProgress;
import com.elranex.eap.util.tracking.StatusTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.BasicQuery;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@KeepClass
@Service("statMeshService")
public class StatMeshService extends AbstractFilterService<StatMeshInfo> implements StatMeshServiceI, MeshTopologyService {
    /**
     * Stores one StatMeshInfo document per AP mac; the helpers below read it with findByMac and
     * write it back with save.
     */
    @Autowired
    private StatMeshInfoRepository statMeshRepo;

    /**
     * Source and sink of Ap records: every MeshConf change in this class is a fresh getApByMac
     * read, an edit, then refreshAp.
     */
    @Autowired
    private ApService2 apService;

    @Autowired
    private GlobalSettingService globalService;

    @Autowired
    private VersionServiceI versionService;

    @Autowired
    private ControllerSettingServiceImpl controllerSettingService;

    /**
     * Used only by clearInvalidCadidate, which needs a field projection that the repository
     * methods shown here do not offer.
     */
    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * Setters replace the autowired collaborators one by one; each only assigns its field.
     */
    public void setStatMeshRepo(StatMeshInfoRepository statMeshRepo) {
        this.statMeshRepo = statMeshRepo;
    }

    public void setApService(ApService2 apService) {
        this.apService = apService;
    }

    public void setGlobalService(GlobalSettingService globalService) {
        this.globalService = globalService;
    }

    public void setVersionService(VersionServiceI versionService) {
        this.versionService = versionService;
    }

    public void setControllerSettingService(ControllerSettingServiceImpl controllerSettingService) {
        this.controllerSettingService = controllerSettingService;
    }

    public void setMongoTemplate(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }

    final static Logger logger = LoggerFactory.getLogger(StatMeshService.class);

    /**
     * Upper bound on polling rounds in both scan waits: 4 rounds of SCAN_SLEEP_TIME in
     * waitForHalfStatus (up to 60 s), and 4 rounds of 5 s while waiting for the candidate list (up
     * to 20 s).
     */
    private static final int SCAN_SLEEP_COUNT = 4;

    /**
     * Milliseconds slept before each resend of the scan status request in waitForHalfStatus.
     */
    private static final int SCAN_SLEEP_TIME = 15000;


    @Override
    public StatMeshInfo getStatMeshByMac(String mac){
        return this.statMeshRepo.findByMac(mac);
    }

    @Override
    public void deleteStatMeshInfo(String mac) {
        StatMeshInfo statMesh = this.getStatMeshByMac(mac);
        if (statMesh != null) {
            this.statMeshRepo.delete(statMesh);
        }
    }

    @Override
    public boolean saveStatMesh(StatMeshInfo statMeshInfo) {
        if (statMeshInfo == null) {
            return false;
        }
        this.statMeshRepo.save(statMeshInfo);

        return true;
    }

    @Override
    public void handleMeshInfo(String parentMac, MeshInfo meshInfo, boolean parentAlive) {
        MeshSetting meshSetting = this.globalService.getMeshSettingByMac(parentMac);
        if (meshSetting != null) {
            if (meshSetting.isMeshEnable()) {
                syncIsolatedAps(parentMac, meshInfo);
                updateChildAndCandidateParents(parentMac, meshInfo);
            }

            this.apService.clearWirelessInfo(parentMac, meshInfo, parentAlive);
        }
    }

    // handles the isolated APs a parent reports: creates or updates pending APs and records the parent as candidate
    private void syncIsolatedAps(String parentMac, MeshInfo meshInfo) {
        // Returns early on a missing report, an empty isolated list, or an unknown local
        // controller id, since every branch below compares against that id.
        if (meshInfo == null) {
            return;
        }
        List<IsolatedAP> isolatedAPs = meshInfo.getIsolatedAPs();
        if (CollectionUtils.isEmpty(isolatedAPs)) {
            return;
        }
        String localControllerId = this.controllerSettingService.getControllerId();
        if (StringUtil.isEmpty(localControllerId)) {
            return;
        }
        for (IsolatedAP isolatedAp : isolatedAPs) {
            // Skipped entries: the reporter listing itself, an entry with no controller id or no
            // factory flag, an AP the same report also lists as a child, and any mac for which
            // MeshDiscoveryRecord.isExit is true.
            if (isolatedAp.getMac().equals(parentMac) || StringUtil.isEmpty(isolatedAp.getControllerId())
                    || isolatedAp.getFactory() == null || isReportedChild(isolatedAp.getMac(), meshInfo)
                    || MeshDiscoveryRecord.isExit(isolatedAp.getMac())) {
                continue;
            }
            // The parent is looked up again for each entry; its site becomes the site written to
            // the pending record.
            Ap parentAp = this.apService.getApByMac(parentMac);
            if (parentAp == null) {
                continue;
            }
            String site = parentAp.getSite();
            Ap isolatedApInDb = this.apService.getApByMac(isolatedAp.getMac());
            // Unknown AP: the pending type is 0 for a factory AP, 1 when the reported controller
            // id equals the first fixed id or the local id (compared ignoring case), and 2 for any
            // other controller. Example: a non-factory AP reporting the local id gets type 1. Its
            // old StatMeshInfo is then replaced so the reporter becomes its only candidate.
            if (isolatedApInDb == null) {
                int pendingType;
                if (isolatedAp.getFactory()) {
                    pendingType = 0;
                } else if (isolatedAp.getControllerId().equalsIgnoreCase("c21f969b5f03d33d43e04f8f136e7682")) {
                    pendingType = 1;
                } else if (isolatedAp.getControllerId().equalsIgnoreCase(localControllerId)) {
                    pendingType = 1;
                } else {
                    pendingType = 2;
                }
                this.apService.createWirelessPendingAp(isolatedAp, pendingType, site);
                recreateCandidateParent(parentMac, isolatedAp);
                continue;
            }
            // An AP with status 1 that was seen within the last 60 s is left untouched, whatever
            // it reports.
            if (isRecentlyConnected(isolatedApInDb.getMac())) {
                continue;
            }
            // The factory flag wins over any controller id: the record is refreshed as pending
            // type 0.
            if (isolatedAp.getFactory()) {
                this.apService.updateWirelessPendingAp(isolatedAp, 0, site);
                refreshCandidateIfStale(parentMac, isolatedAp);
                continue;
            }
            // First fixed id: a known AP in status 2 is refreshed as pending type 1. Otherwise
            // only an AP in the reporter's site is considered, and it is set isolated when its
            // last link evidence is older than 60 s, which is the uplink uptime for a
            // wireless-linked AP and lastSeen for a wired one.
            if (isolatedAp.getControllerId().equalsIgnoreCase("c21f969b5f03d33d43e04f8f136e7682")) {
                if (isolatedApInDb.getStatus() == 2) {
                    this.apService.updateWirelessPendingAp(isolatedAp, 1, site);
                    refreshCandidateIfStale(parentMac, isolatedAp);
                    continue;
                }
                if (!StringUtil.isEmpty(isolatedApInDb.getSite()) && isolatedApInDb.getSite().equals(parentAp.getSite())) {
                    StatMeshInfo statMesh = this.getStatMeshByMac(isolatedAp.getMac());
                    // A missing document or missing uplink counts as expired, so a wireless-linked
                    // AP with no uplink report at all is set isolated at once.
                    if (isolatedApInDb.getWirelessLinked() && (statMesh == null || statMesh.getUplinkInfo() == null
                            || CommonUtils.isTimeoutExpired(statMesh.getUplinkInfo().getUptime().getTime(), 60000L))) {
                        refreshCandidateIfStale(parentMac, isolatedAp);
                        this.apService.setApToIsolated(isolatedApInDb.getMac());
                    }
                    if (!isolatedApInDb.getWirelessLinked() && CommonUtils.isTimeoutExpired(isolatedApInDb.getLastSeen(), 60000L)) {
                        refreshCandidateIfStale(parentMac, isolatedAp);
                        this.apService.setApToIsolated(isolatedApInDb.getMac());
                    }
                }
                continue;
            }
            // Controller id stored on the known AP; stays null when it has no controller setting,
            // which the comparison at 256 treats as a mismatch.
            String ownerControllerId = null;
            if (isolatedApInDb.getControllerSetting() != null) {
                ownerControllerId = isolatedApInDb.getControllerSetting().getControllerId();
            }
            // Second fixed id: status 2 with managed mark 2 keeps it pending as type 2; any other
            // state removes its mesh links and hands it to transManagedOther.
            if (isolatedAp.getControllerId().equalsIgnoreCase("984c6138187e74c88a7bef0a2ad8b31a")) {
                if (isolatedApInDb.getStatus() == 2 && isolatedApInDb.getManagedMark() == 2) {
                    this.apService.updateWirelessPendingAp(isolatedAp, 2, site);
                    refreshCandidateIfStale(parentMac, isolatedAp);
                    continue;
                }
                deleteMeshConf(isolatedApInDb);
                this.apService.transManagedOther(isolatedApInDb.getMac());
                continue;
            }
            // Local id: status 2 with managed mark 1 keeps it pending as type 1; any other state
            // falls through to the site check at the end of the loop.
            if (isolatedAp.getControllerId().equalsIgnoreCase(localControllerId)) {
                if (isolatedApInDb.getStatus() == 2 && isolatedApInDb.getManagedMark() == 1) {
                    this.apService.updateWirelessPendingAp(isolatedAp, 1, site);
                    refreshCandidateIfStale(parentMac, isolatedAp);
                    continue;
                }
            } else if (StringUtil.isEmpty(ownerControllerId)
                    || !ownerControllerId.equalsIgnoreCase(isolatedAp.getControllerId())) {
                if (isolatedApInDb.getStatus() == 2 && isolatedApInDb.getManagedMark() == 2) {
                    this.apService.updateWirelessPendingAp(isolatedAp, 2, site);
                    refreshCandidateIfStale(parentMac, isolatedAp);
                    continue;
                }
                deleteMeshConf(isolatedApInDb);
                this.apService.transManagedOther(isolatedApInDb.getMac());
                continue;
            }
            // Same 60 s demotion rule as in the first fixed id branch, applied to APs that reached
            // the end of the checks.
            if (!StringUtil.isEmpty(isolatedApInDb.getSite()) && isolatedApInDb.getSite().equals(parentAp.getSite())) {
                StatMeshInfo statMesh = this.getStatMeshByMac(isolatedAp.getMac());
                if (isolatedApInDb.getWirelessLinked() && (statMesh == null || statMesh.getUplinkInfo() == null
                        || CommonUtils.isTimeoutExpired(statMesh.getUplinkInfo().getUptime().getTime(), 60000L))) {
                    refreshCandidateIfStale(parentMac, isolatedAp);
                    this.apService.setApToIsolated(isolatedApInDb.getMac());
                }
                if (!isolatedApInDb.getWirelessLinked() && CommonUtils.isTimeoutExpired(isolatedApInDb.getLastSeen(), 60000L)) {
                    refreshCandidateIfStale(parentMac, isolatedAp);
                    this.apService.setApToIsolated(isolatedApInDb.getMac());
                }
            }
        }
    }

    private void recreateCandidateParent(String parentMac, IsolatedAP isolatedAp) {
        // Dropping the old document first means the new pending AP starts with exactly one
        // candidate, this reporter, and no old uplink or try parent.
        if (this.getStatMeshByMac(isolatedAp.getMac()) != null) {
            this.deleteStatMeshInfo(isolatedAp.getMac());
        }
        recordCandidateParent(parentMac, isolatedAp);
    }

    private void refreshCandidateIfStale(String parentMac, IsolatedAP isolatedAp) {
        // The candidate is only recorded when the AP has no uplink report younger than 60 s; an AP
        // still reporting through a parent keeps its document as it is.
        logger.debug("parentApMac: " + parentMac);
        StatMeshInfo statMesh = this.getStatMeshByMac(isolatedAp.getMac());
        if (statMesh == null || statMesh.getUplinkInfo() == null
                || CommonUtils.isTimeoutExpired(statMesh.getUplinkInfo().getUptime().getTime(), 60000L)) {
            recordCandidateParent(parentMac, isolatedAp);
        }
    }

    private void recordCandidateParent(String parentMac, IsolatedAP isolatedAp) {
        // Candidate entries are upserted under the stat mesh lock of the isolated AP, matched to
        // the reporter by mac ignoring case. Example: candidates [aa, BB] and reporter bb update
        // the BB entry in place and rewrite its mac as bb, so no duplicate is added; channel,
        // rssi, snr and uptime come from the current report.
        synchronized (LockRegistry.statMeshLock(isolatedAp.getMac())) {
            StatMeshInfo statMesh = this.getStatMeshByMac(isolatedAp.getMac());
            if (statMesh == null) {
                statMesh = new StatMeshInfo();
                statMesh.setMac(isolatedAp.getMac());
            }
            statMesh.setModel(isolatedAp.getModel());
            statMesh.setModelVersion(isolatedAp.getModelVersion());
            statMesh.setUpdateTime(new Date());
            CandidateParentApInfo candidate = null;
            List<CandidateParentApInfo> candidateParentAps = statMesh.getCandidateParentAps();
            if (!CollectionUtils.isEmpty(candidateParentAps)) {
                for (CandidateParentApInfo existing : candidateParentAps) {
                    if (existing.getMac().equalsIgnoreCase(parentMac)) {
                        candidate = existing;
                        break;
                    }
                }
            } else {
                // A null or empty list is replaced by a new one so the new candidate has somewhere
                // to go; setCandidateParentAps then stores it.
                candidateParentAps = new ArrayList<CandidateParentApInfo>();
            }
            if (candidate == null) {
                candidate = new CandidateParentApInfo();
                candidateParentAps.add(candidate);
            }
            candidate.setChannel(isolatedAp.getChannel());
            candidate.setMac(parentMac);
            candidate.setRssi(isolatedAp.getRssi());
            candidate.setSnr(isolatedAp.getSnr());
            candidate.setUptime(new Date());
            statMesh.setCandidateParentAps(candidateParentAps);
            statMesh.setUpdateTime(new Date());
            this.saveStatMesh(statMesh);
        }
    }

    private boolean isReportedChild(String mac, MeshInfo meshInfo) {
        // Exact, case-sensitive mac match against the child list of the same report.
        if (meshInfo != null) {
            List<ChildAP> childAPs = meshInfo.getChildAPs();
            if (!CollectionUtils.isEmpty(childAPs)) {
                for (ChildAP childAP : childAPs) {
                    if (childAP.getMac().equals(mac)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isRecentlyConnected(String mac) {
        // Reads the Ap again; true only for status 1 with lastSeen less than 60000 ms before now.
        Ap ap = this.apService.getApByMac(mac);
        if (ap != null && ap.getStatus().equals(1)
                && System.currentTimeMillis() - ap.getLastSeen() < 60000L) {
            return true;
        }
        return false;
    }

    @Override
    public OperationResponse refreshCandidateParents(String apMac) {
        if (StringUtil.isEmpty(apMac)) {
            return CommonResponses.INVALID_PARAMS;
        }
        //check dev state
        String lockKey = apMac;
        if (MeshScanStatus.isScanning(lockKey) || MeshScanStatus.isHalf(lockKey)) {
            return new OperationResponse(ResErrorCode.MESH_SCAN_IN_PROGRESS);
        }

        Ap ap = this.apService.getApByMac(apMac);
        if (ap == null || ap.getStatus() != 1 ||
            ! (ap.getRealtimeStatus() == RealtimeStatus.init.ordinal() ||
                ap.getRealtimeStatus() == RealtimeStatus.configuring.ordinal()) ) {
            return new OperationResponse(ResErrorCode.MESH_SCAN_AP_NOT_READY);
        }
        // sendScanCommand sets the scanning flag before publishing, so a second request arriving
        // during the scan is refused at the check above.
        sendScanCommand(apMac);
        waitForHalfStatus(apMac);
        // A fail flag set by a report during the wait is cleared by refreshFail and answered as a
        // failed scan.
        if (MeshScanStatus.isFail(lockKey)) {
            MeshScanStatus.refreshFail(lockKey);
            return new OperationResponse(ResErrorCode.MESH_SCAN_FAILED);
        }
        // No fail flag and no half flag after the retries is reported as a timeout.
        if (!MeshScanStatus.isHalf(lockKey)) {
            MeshScanStatus.refreshFail(lockKey);
            return new OperationResponse(ResErrorCode.MESH_SCAN_TIMEOUT);
        }
        // The half flag is set from the AP's report in updateChildAndCandidateParents; the
        // complete flag follows when a later report carries a parent list.
        sendCandidateQuery(apMac);

        int sleepCount = 0;
        while (!MeshScanStatus.isComplete(lockKey) && sleepCount < SCAN_SLEEP_COUNT) {
            try {
                // The counter is not incremented when the sleep is interrupted, so that round is
                // repeated.
                Thread.sleep(5000);
                sleepCount++;

            } catch (InterruptedException e) {
                logger.warn("get an exception while wating getting candidate parents for mac : " + lockKey, e);
            }
        }
        // Still not complete after 4 waits of 5 s: the fail flag is written and the scan is
        // reported as failed.
        if (!MeshScanStatus.isComplete(lockKey)) {
            MeshScanStatus.refreshFail(lockKey);
            return new OperationResponse(ResErrorCode.MESH_SCAN_FAILED);
        }
        return CommonResponses.SUCCESS;
    }

    private void sendScanCommand(String apMac) {
        // Marks the mac as scanning, then publishes action 0 to that AP.
        MeshScanStatus.refreshScanning(apMac);
        EapConfigBody eapConfig = buildCandidateParentsBody(0);
        PublishEvent.publishEvent(EventType.EVENT_SETTING, EapConfigBody.class, eapConfig, apMac);
    }

    // resends the status request until the scan reports half status or the retries run out
    private int waitForHalfStatus(String apMac) {
        int sleepCount = 0;
        // The same action 1 body is reused for every resend.
        EapConfigBody eapConfig = buildCandidateParentsBody(1);
        // The status request is sent after each sleep, not before the first one, so at most 4
        // requests go out over about 60 s.
        while (!MeshScanStatus.isHalf(apMac) && sleepCount < SCAN_SLEEP_COUNT) {
            try {
                Thread.sleep(SCAN_SLEEP_TIME);
                sleepCount++;
                PublishEvent.publishEvent(EventType.EVENT_SETTING, EapConfigBody.class, eapConfig, apMac);
            } catch (InterruptedException e) {
                logger.warn("get an exception while wating getting cscanning status for mac : " + apMac, e);
            }
        }
        return sleepCount;
    }

    private void sendCandidateQuery(String apMac) {
        // Action 2 asks the AP for its candidate list; the answer arrives later through
        // handleMeshInfo.
        EapConfigBody eapConfig = buildCandidateParentsBody(2);
        PublishEvent.publishEvent(EventType.EVENT_SETTING, EapConfigBody.class, eapConfig, apMac);
    }

    private EapConfigBody buildCandidateParentsBody(int action) {
        // Wraps a candidate-parents action in a setting body with sequence id 65537, distinct from
        // 65538 (add child), 65539 (disconnect child) and 65540 (quick switch) used below, and
        // with no config version.
        GetCandidateParents getCandidateParents = new GetCandidateParents();
        getCandidateParents.setAction(action);
        Mesh tmpMesh = new Mesh();
        tmpMesh.setGetCandidateParents(getCandidateParents);
        EapConfigBody eapConfig = new EapConfigBody();
        eapConfig.setSequenceId(65537);
        eapConfig.setConfigVersion(null);
        eapConfig.setMesh(tmpMesh);
        return eapConfig;
    }

    @Override
    public OperationResponse changeParentAp(String apMac, String newParentMac, String username, String password){
        logger.debug("changeParentAp childMac: {} newParentMac:  {}", apMac, newParentMac);
        if (!RestoreProgress.getRestoreResult().isFinished()) {
            logger.warn("Restore is progressing");
            return new OperationResponse(ResErrorCode.RESTORE_IN_PROGRESS);
        }
        if (StringUtil.isEmpty(apMac) || StringUtil.isEmpty(newParentMac)) {
            return new OperationResponse(ResErrorCode.MESH_INVALID_MAC);
        }
        StatMeshInfo statMeshInfo = this.getStatMeshByMac(apMac);
        // Stat status 1 is set at 488; it blocks a new change only for 120 s after tryTime, so a
        // change that never finished stops blocking after that.
        if (statMeshInfo != null && statMeshInfo.getStatus() == 1 && !CommonUtils.isTimeoutExpired(statMeshInfo.getTryTime().getTime(), 120 * 1000)) {
            return new OperationResponse(ResErrorCode.MESH_CHANGE_IN_PROGRESS);
        }
        Ap childAp = this.apService.getApByMac(apMac);
        if (childAp == null) {
            return new OperationResponse(ResErrorCode.MESH_CHILD_NOT_FOUND);
        }
        // An AP with a migrate URL is refused as being in an invalid state.
        if (childAp.getMigrate() != null && !StringUtil.isEmpty(childAp.getMigrate().getMigrateUrl())) {
            logger.debug("Ap is in migration.");
            return new OperationResponse(ResErrorCode.MESH_CHILD_INVALID_STATE);
        }

        // Refused when not wireless-linked, or when connected (status 1) but in neither init nor
        // configuring state; a child that is not connected passes this check.
        if (!childAp.getWirelessLinked() || (childAp.getStatus() == 1 && (childAp.getRealtimeStatus() != RealtimeStatus.init.ordinal()) 
            && (childAp.getRealtimeStatus() != RealtimeStatus.configuring.ordinal()) ) ) {
            return new OperationResponse(ResErrorCode.MESH_CHILD_INVALID_STATE);
        }
        String oldParentMac = null;
        // Asking for the current parent sends nothing and just sets stat status 2.
        if (childAp.getMeshConf() != null && !StringUtil.isEmpty(childAp.getMeshConf().getParentApMac())) {
            oldParentMac = childAp.getMeshConf().getParentApMac();
            if (newParentMac.equals(oldParentMac)) {
                logger.debug("no change");
                refreshStatus(apMac, 2);
                return CommonResponses.SUCCESS;
            }
        }
        Ap newParentAp = this.apService.getApByMac(newParentMac);
        OperationResponse resp = null;
        // Validation, making room and the MeshConf update run under one lock for the current
        // thread's site, so concurrent changes in that site see each other's result.
        synchronized (LockRegistry.getSiteLock(SiteHolder.getThreadSite())) {
            resp = isValidParent(childAp, newParentAp);
            // MESH_HOP_OVERFLOW is the only failure let through; it is handled by pruning too-deep
            // descendants at 498.
            if (resp != null && !resp.success()) {
                if (resp.getErrorCode() != ResErrorCode.MESH_HOP_OVERFLOW.getCode()) {
                    return resp;
                }
            }
            refreshStatus(apMac, 1);
            // The count is the raw size of the child set, offline children included. At 4 or more,
            // the child offline longest past AP_DISCONNECT_TIMEOUT is disconnected without a quick
            // switch; with no such child the move fails.
            int childCnt = calcChildApCnt(newParentAp);
            if (childCnt >= 4) {
                String disChildMac = giveDisChild(newParentAp);
                if (StringUtil.isEmpty(disChildMac)) {
                    return new OperationResponse(ResErrorCode.MESH_PARENT_DOWNLINK_FULL);
                }
                logger.debug("disConnectParentAp");
                this.disConnectParentAp(disChildMac, newParentMac, false, true, false);
            }
            if (resp != null && resp.getErrorCode() == ResErrorCode.MESH_HOP_OVERFLOW.getCode()) {
                logger.debug("handle overHop");
                // The child is read again, and pruning runs before saveMeshConf, so hop values
                // still reflect the child's old position.
                this.deleteOverOffspring(this.apService.getApByMac(apMac), newParentMac);
            }
            // The new link and try parent are written before any command goes to the devices.
            saveMeshConf(apMac, newParentMac);
        }
        // A pending (status 2) wireless child is adopted with the new parent as uplink; missing
        // credentials fall back to a fixed default pair, and an adopt failure is returned as is.
        if (childAp.getStatus() == 2 && childAp.getWirelessLinked()) {
            if (StringUtil.isEmpty(username) || StringUtil.isEmpty(password)) {
                username = "admin";
                password = "admin";
            }
            resp = this.apService.adoptAp(apMac, username, password, newParentMac);
            if (!resp.success()) {
                return resp;
            }
        } else {
            OperationResult result = null;
            // With an old parent, the child is disconnected with a quick switch first; a failed
            // result removes the new link again and sets status 3.
            if (!StringUtil.isEmpty(oldParentMac)) {
                logger.debug("disConnectParentAp");
                result = this.disConnectParentAp(apMac, oldParentMac, true, true, false);
                if (result != null && !result.isSuccess()) {
                    logger.debug("deleteRelationship");
                    this.deleteRelationship(newParentMac, apMac, false);
                    refreshStatus(apMac, 3);
                    return new OperationResponse(ResErrorCode.MESH_DISCONNECT_FAILED);
                }
            } else {
                // Without an old parent, the AP's live session is cleared if one exists and its
                // cache entry is dropped.
                if (DeviceContext.isDeviceConnected(apMac)) {
                    PublishEvent.publishEvent(EventType.EVENT_CLEAR_AP, null, null, apMac);
                }
                CacheTask.cacheStore.deleteAp(apMac);
            }
            // Credentials are taken from the request, then from the AP's stored adopt info, then
            // from the global user account setting.
            if (StringUtil.isEmpty(username) || StringUtil.isEmpty(password)) {
                Ap ap = this.apService.getApByMac(apMac);
                if (ap != null && ap.getAdoptInfo() != null) {
                    username = ap.getAdoptInfo().getUsername();
                    password = ap.getAdoptInfo().getPassword();
                }
                if (StringUtil.isEmpty(username) || StringUtil.isEmpty(password)) {
                    logger.warn("username null");
                    UserAccountSetting setting = this.globalService.getUserAccountSetting();
                    username = setting.getUserName();
                    password = setting.getPassword();
                }
            }
            // The tracker entry is keyed by the add sequence id 65538 and the parent mac, and is
            // marked before the command goes out so a fast reply is not missed.
            StatusTracker.markWaiting(65538, newParentMac);
            sendAddCommand(newParentMac, apMac, username, password);

            // wait for the new parent to answer the add command
            int i = 0;
            // Polls every 4 s up to 15 times (about 60 s) and stops early once the tracker shows
            // 2, the value this loop waits for.
            int gotRes = 0;
            for (; i < 15 && gotRes != 2 ; i++) {
                try {
                    Thread.sleep(4000L);
                } catch (InterruptedException e) {
                    logger.warn(e.toString(), e);
                }
                gotRes = StatusTracker.getStatus(65538, newParentMac);
            }
            // The status is read once more and the tracker entry removed, so the next change for
            // this parent starts from a fresh mark.
            gotRes = StatusTracker.getStatus(65538, newParentMac);
            StatusTracker.remove(65538, newParentMac);
            // Without the expected answer, a disconnect is sent to the new parent, the link is
            // removed from the database and stat status becomes 3.
            if (gotRes != 2) {
                logger.debug("no sendAddCommand response {}", newParentMac);
                this.sendDisconnectCommand(newParentMac, apMac);
                this.deleteRelationship(newParentMac, apMac, false);
                this.refreshStatus(apMac, 3);
                return new OperationResponse(ResErrorCode.MESH_ADD_CHILD_NO_RESPONSE);
            }
        }
        return CommonResponses.SUCCESS;
    }

    @Override
    public OperationResponse isValidParent(Ap childAp, Ap newParentAp) {
        if (newParentAp == null) {
            return new OperationResponse(ResErrorCode.MESH_PARENT_NOT_FOUND);
        }
        String childMac = childAp.getMac();
        String parentMac = newParentAp.getMac();
        if (parentMac.equals(childMac)) {
            return new OperationResponse(ResErrorCode.MESH_PARENT_IS_SELF);
        }
        if (newParentAp.getStatus() != 1) {
            return new OperationResponse(ResErrorCode.MESH_PARENT_NOT_CONNECTED);
        }
        if (! (newParentAp.getRealtimeStatus() == RealtimeStatus.init.ordinal() ||
        newParentAp.getRealtimeStatus() == RealtimeStatus.configuring.ordinal()) ) {
            return new OperationResponse(ResErrorCode.MESH_PARENT_BUSY);
        }
        if (FirstInfomRecord.isExit(newParentAp.getMac())) {
            return new OperationResponse(ResErrorCode.MESH_PARENT_FIRST_INFORM);
        }

        //run out downlinks
        if (newParentAp.getMeshConf() != null && newParentAp.getMeshConf().getChildApMacs() != null && newParentAp.getMeshConf().getChildApMacs().size() >= 4) {
            int disChildCount = getDisChildNum(newParentAp);
            if (disChildCount == 0) {
                return new OperationResponse(ResErrorCode.MESH_PARENT_DOWNLINK_FULL);
            }
        }

        //loop
        if (this.isOffspring(childMac, parentMac)) {
            return new OperationResponse(ResErrorCode.MESH_PARENT_IS_OFFSPRING);
        }

        //run out hops
        int parentHop = this.getHop(parentMac);
        int childHops = this.getGenerations(childMac);
        if (parentHop < 3 && parentHop + childHops > 3) {
            return new OperationResponse(ResErrorCode.MESH_HOP_OVERFLOW);
        }
        if (parentHop + childHops > 3) {
            return new OperationResponse(ResErrorCode.MESH_HOP_LIMIT_EXCEEDED);
        }

        return CommonResponses.SUCCESS;
    }

    
    public void sendQuickSwitch(String childMac, boolean discoveryReset) {
        // Tells the child itself to look for a parent (scanParent 1), with sequence id 65540 and
        // no config version.
        Mesh tmpMesh = new Mesh();
        tmpMesh.setScanParent(1);
        EapConfigBody eapConfig = new EapConfigBody();
        eapConfig.setMesh(tmpMesh);
        eapConfig.setSequenceId(65540);
        eapConfig.setConfigVersion(null);
        logger.debug("sendQuickSwitch to " + childMac);
        PublishEvent.publishEvent(EventType.EVENT_SETTING, EapConfigBody.class, eapConfig, childMac);
    }

    @Override
    public void sendDisconnectCommand(String parentMac, String childMac) {
        if (StringUtil.isEmpty(parentMac) || StringUtil.isEmpty(childMac)) {
            return;
        }
        logger.debug("sendDisconnectCommand parentMac: {}  childMac: {}", parentMac, childMac);
        List<ConfigChildAP> configChildAPs = new ArrayList<ConfigChildAP>();
        ConfigChildAP tmpChild = new ConfigChildAP();
        tmpChild.setMac(childMac);
        tmpChild.setAction(0);
        configChildAPs.add(tmpChild);
        Mesh tmpMesh = new Mesh();
        tmpMesh.setConfigChildAPList(configChildAPs);
        EapConfigBody eapConfig = new EapConfigBody();
        eapConfig.setMesh(tmpMesh);
        eapConfig.setSequenceId(65539);

        if (this.versionService.getSettingVersion(parentMac) != null) {
            eapConfig.setConfigVersion(this.versionService.getSettingVersion(parentMac).getBase());
        }

        PublishEvent.publishEvent(EventType.EVENT_SETTING, EapConfigBody.class, eapConfig, parentMac);
    }

    /**
     * Nothing is sent if any argument is empty. The password is encoded with MD5Util before
     * sending.
     */
    @Override
    public void sendAddCommand(String parentMac, String childMac, String username, String password) {
        if (StringUtil.isEmpty(parentMac) || StringUtil.isEmpty(childMac) ||
                StringUtil.isEmpty(username) || StringUtil.isEmpty(password)) {
            return;
        }
        // Action 1 adds the child; sequence id 65538 is the key changeParentAp watches in
        // StatusTracker for the parent's answer.
        List<ConfigChildAP> configChildAPs = new ArrayList<ConfigChildAP>();
        ConfigChildAP tmpChild = new ConfigChildAP();
        tmpChild.setMac(childMac);
        tmpChild.setAction(1);
        tmpChild.setUsername(username);
        tmpChild.setPassword(MD5Util.md5(password));
        configChildAPs.add(tmpChild);
        Mesh tmpMesh = new Mesh();
        tmpMesh.setConfigChildAPList(configChildAPs);
        EapConfigBody eapConfig = new EapConfigBody();
        eapConfig.setMesh(tmpMesh);
        eapConfig.setSequenceId(65538);

        if (this.versionService.getSettingVersion(parentMac) != null) {
            eapConfig.setConfigVersion(this.versionService.getSettingVersion(parentMac).getBase());
        }

        logger.debug("sendAddCommand " + configChildAPs + "to " + parentMac);
        PublishEvent.publishEvent(EventType.EVENT_SETTING, EapConfigBody.class, eapConfig, parentMac);
    }

    @Override
    public void saveMeshConf(String apMac, String parentMac) {
        if (StringUtil.isEmpty(apMac) || StringUtil.isEmpty(parentMac)) {
            return;
        }

        //delete old parentMac config
        Ap apmapInDb = this.apService.getApByMac(apMac);
        if (apmapInDb != null && apmapInDb.getMeshConf() != null) {
            MeshConf meshConf = apmapInDb.getMeshConf();
            // Skipped when the old parent equals the new one, so relinking to the same parent only
            // repeats the idempotent set add.
            if (!StringUtil.isEmpty(meshConf.getParentApMac()) && !meshConf.getParentApMac().equals(parentMac)) {
                synchronized(LockRegistry.getApLock(meshConf.getParentApMac())) {
                    Ap oldParentAp = this.apService.getApByMac(meshConf.getParentApMac());
                    if (oldParentAp != null && oldParentAp.getMeshConf() != null && !CollectionUtils.isEmpty(oldParentAp.getMeshConf().getChildApMacs())) {
                        Set<String> childs = oldParentAp.getMeshConf().getChildApMacs();
                        if (childs.contains(apmapInDb.getMac())) {
                            childs.remove(apmapInDb.getMac());
                        }
                        // The old parent is written back even when the child was not in its set.
                        this.apService.refreshAp(oldParentAp);
                    }
                }
            }
        }

        //update child mesh conf
        synchronized(LockRegistry.getApLock(apMac)) {
            Ap childAp = this.apService.getApByMac(apMac);
            if (childAp != null) {
                MeshConf meshConf = childAp.getMeshConf();
                if (meshConf == null) {
                    meshConf = new MeshConf();
                }
                // An existing MeshConf keeps its own child set; only the parent field is replaced.
                meshConf.setParentApMac(parentMac);
                childAp.setMeshConf(meshConf);
                this.apService.refreshAp(childAp);
            }
        }

        synchronized (LockRegistry.getApLock(parentMac)) {
            Ap parentAp = this.apService.getApByMac(parentMac);
            if (parentAp != null) {
                MeshConf meshConf = parentAp.getMeshConf();
                if (meshConf == null) {
                    meshConf = new MeshConf();
                }
                Set<String> childApMacs = meshConf.getChildApMacs();

                // The set ignores a child that is already present, so repeated calls do not
                // duplicate it.
                childApMacs.add(apMac);

                meshConf.setChildApMacs(childApMacs);

                parentAp.setMeshConf(meshConf);

                this.apService.refreshAp(parentAp);
            }
        }
        this.recordTryParent(apMac, parentMac);
    }


    @Override
    public void deleteMeshConf(Ap offlineAp) {
        if (offlineAp == null || offlineAp.getMeshConf() == null) {
            return;
        }
        logger.debug("deleteMeshConf {}", offlineAp.getMac());

        if (!CollectionUtils.isEmpty(offlineAp.getMeshConf().getChildApMacs())) {
            Set<String> childApMacs = offlineAp.getMeshConf().getChildApMacs();
            // Each child is cleared only while its parent field still names this AP, so a child
            // that already moved elsewhere is left alone; the children keep their own subtrees.
            for (String child : childApMacs) {
                synchronized(LockRegistry.getApLock(child)) {
                    Ap childAp = this.apService.getApByMac(child);
                    if (childAp != null) {
                        MeshConf meshConf = childAp.getMeshConf();
                        if (meshConf != null && !StringUtil.isEmpty(meshConf.getParentApMac())) {
                            if (meshConf.getParentApMac().equals(offlineAp.getMac())) {
                                meshConf.setParentApMac(null);
                                childAp.setMeshConf(meshConf);
                                this.apService.refreshAp(childAp);
                            }
                        }
                    }
                }
            }
        }

        if (!StringUtil.isEmpty(offlineAp.getMeshConf().getParentApMac())) {
            synchronized(LockRegistry.getApLock(offlineAp.getMeshConf().getParentApMac())) {
                Ap parentAp = this.apService.getApByMac(offlineAp.getMeshConf().getParentApMac());
                if (parentAp != null) {
                    MeshConf meshConf = parentAp.getMeshConf();
                    if (meshConf != null) {
                        Set<String> childApMacs = meshConf.getChildApMacs();
                        if (childApMacs != null && childApMacs.contains(offlineAp.getMac())) {
                            childApMacs.remove(offlineAp.getMac());
                            meshConf.setChildApMacs(childApMacs);
                            parentAp.setMeshConf(meshConf);
                            this.apService.refreshAp(parentAp);
                        }
                    }
                }
            }
        }
        // The AP is read again under its own lock before the empty MeshConf is stored.
        synchronized(LockRegistry.getApLock(offlineAp.getMac())) {
            Ap childAp = this.apService.getApByMac(offlineAp.getMac());
            if (childAp != null) {
                childAp.setMeshConf(new MeshConf());
                this.apService.refreshAp(childAp);
            }
        }
    }

    @Override
    public OperationResult disConnectParentAp(String apMac, String parentMac, boolean sendQS, boolean deleteTryParent, boolean discoveryReset) {
        logger.debug("disConnectParentAp");
        deleteRelationship(parentMac, apMac, deleteTryParent);
        if (sendQS) {
            sendQuickSwitch(apMac, discoveryReset);
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                logger.warn(e.toString(), e);
            }
        }
        sendDisconnectCommand(parentMac, apMac);

        if (DeviceContext.isDeviceConnected(apMac)) {
            PublishEvent.publishEvent(EventType.EVENT_CLEAR_AP, null, null, apMac);
        }
        CacheTask.cacheStore.deleteAp(apMac);
        return CommonResponses.RESULT_SUCCESS;
    }

    @Override
    public void deleteRelationship(String parentMac, String apMac, boolean deleteTryParent) {
        // Removes one parent-child link in three locked steps; each side is changed only when it
        // still names the other, so calling it twice is harmless.
        logger.debug("deleteRelationship- parentMac: " + parentMac + " childMac: " + apMac + deleteTryParent);
        //update child Ap info
        synchronized(LockRegistry.getApLock(apMac)) {
            Ap apmapInDb = apService.getApByMac(apMac);
            if (apmapInDb != null) {
                MeshConf conf = apmapInDb.getMeshConf();
                // Both macs are trimmed before comparing, so a stray space in a stored value still
                // matches.
                if (conf != null && !StringUtil.isEmpty(conf.getParentApMac()) && conf.getParentApMac().trim().equals(parentMac.trim())) {
                    conf.setParentApMac(null);
                    apmapInDb.setMeshConf(conf);
                    apService.refreshAp(apmapInDb);
                }
            }
        }
        synchronized (LockRegistry.statMeshLock(apMac)) {
            StatMeshInfo statMeshInfo = getStatMeshByMac(apMac);
            if (statMeshInfo != null) {
                // The try parent is cleared only when the caller asks and it names this parent;
                // the document is saved in either case.
                if (!StringUtil.isEmpty(statMeshInfo.getTryParent()) && statMeshInfo.getTryParent().equals(parentMac) && deleteTryParent) {
                    statMeshInfo.setTryParent("");
                }
                saveStatMesh(statMeshInfo);
            }
        }
        synchronized(LockRegistry.getApLock(parentMac)) {
            Ap parentAp = apService.getApByMac(parentMac);
            if (parentAp != null) {
                MeshConf meshConf = parentAp.getMeshConf();
                if (meshConf != null) {
                    Set<String> childApMacs = meshConf.getChildApMacs();
                    if (childApMacs != null && childApMacs.contains(apMac)) {
                        childApMacs.remove(apMac);
                        meshConf.setChildApMacs(childApMacs);
                        parentAp.setMeshConf(meshConf);
                        apService.refreshAp(parentAp);
                    }
                }
            }
        }
    }

    @Override
    public void refreshStatus(String mac, int status) {
        // Values set in this class: 1 when a change starts, 2 when the link is confirmed or
        // unchanged, 3 after a failed change, 0 in removeUplink. An AP without a StatMeshInfo is
        // left unchanged.
        synchronized (LockRegistry.statMeshLock(mac)) {
            StatMeshInfo statMeshInfo = getStatMeshByMac(mac);
            if (statMeshInfo != null) {
                statMeshInfo.setStatus(status);
                saveStatMesh(statMeshInfo);
            }
        }
    }

    private void recordTryParent(String apMac, String tryParent) {
        // tryTime feeds the 120 s in-progress window in changeParentAp; nothing is created when
        // the document is missing.
        synchronized (LockRegistry.statMeshLock(apMac)) {
            StatMeshInfo statMesh = this.getStatMeshByMac(apMac);
            if (statMesh != null) {
                statMesh.setTryParent(tryParent);
                statMesh.setTryTime(new Date());
                this.saveStatMesh(statMesh);
            }
        }
    }

    @Override
    public List<ChildAP> getChildAps(String parentApMac) {
        List<ChildAP> childAps = new ArrayList<ChildAP>();

        Ap parent = this.apService.getApByMac(parentApMac);
        if (parent == null) {
            return childAps;
        }
        MeshConf meshConf = parent.getMeshConf();
        if (meshConf != null && !CollectionUtils.isEmpty(meshConf.getChildApMacs())) {
            Set<String> topDispChilds = meshConf.getChildApMacs();
            for (String child : topDispChilds) {
                StatMeshInfo childStatMesh = this.getStatMeshByMac(child);
                if (childStatMesh == null) {
                    continue;
                }
                UplinkInfo uplinkInfo = childStatMesh.getUplinkInfo();
                boolean needDisplay = false;
                // Only the try parent and the uplink's age are checked here, not the uplink's own
                // parent mac.
                if (!StringUtil.isEmpty(childStatMesh.getTryParent()) && childStatMesh.getTryParent().equals(parentApMac) && uplinkInfo != null) {
                    if (!CommonUtils.isTimeoutExpired(uplinkInfo.getUptime().getTime(), 120 * 1000)) {
                        needDisplay = true;
                    }
                }
                if (childStatMesh.getStatus() == 1) {
                    needDisplay = true;
                }
                Ap childAp = this.apService.getApByMac(child);
                if (childAp != null && childAp.getStatus() == 1) {
                    if (!CommonUtils.isTimeoutExpired(childAp.getLastSeen(), 450000L)) {
                        needDisplay = true;
                    }
                }
                if (childAp != null && childAp.getStatus() == 0) {
                    if (CommonUtils.isTimeoutExpired(childAp.getLastSeen(), (long) (EapConstants.AP_DISCONNECT_TIMEOUT * 1000))) {
                        needDisplay = false;
                    }
                }
                if (needDisplay) {
                    ChildAP childBean = new ChildAP();
                    childBean.setMac(child);
                    // RSSI comes from the uplink report; without one, from the candidate entry for
                    // this parent.
                    if (uplinkInfo != null) {
                        childBean.setRssi(uplinkInfo.getRssi());
                    } else {
                        List<CandidateParentApInfo> candidateList = childStatMesh.getCandidateParentAps();
                        if (!CollectionUtils.isEmpty(candidateList)) {
                            // The loop does not stop at a match, so with duplicate entries the
                            // last one wins.
                            for (CandidateParentApInfo candidateAp : candidateList) {
                                if (candidateAp.getMac().equals(parentApMac)) {
                                    childBean.setRssi(candidateAp.getRssi());
                                }
                            }
                        }
                    }
                    if (childAp != null) {
                        childBean.setApName(childAp.getName());
                    }
                    childAps.add(childBean);
                }
            }
        }
        return childAps;
    }

    @Override
    public int getChildApsNum(String parentApMac) {
        int childApsNum = 0;

        Ap parent = this.apService.getApByMac(parentApMac);
        if (parent == null) {
            return childApsNum;
        }
        MeshConf meshConf = parent.getMeshConf();
        if (meshConf != null && !CollectionUtils.isEmpty(meshConf.getChildApMacs())) {
            Set<String> topDispChilds = meshConf.getChildApMacs();
            for (String child : topDispChilds) {
                StatMeshInfo childStatMesh = this.getStatMeshByMac(child);
                if (childStatMesh == null) {
                    continue;
                }
                UplinkInfo uplinkInfo = childStatMesh.getUplinkInfo();
                boolean needDisplay = false;
                if (!StringUtil.isEmpty(childStatMesh.getTryParent()) && childStatMesh.getTryParent().equals(parentApMac) && uplinkInfo != null) {
                    if (!CommonUtils.isTimeoutExpired(uplinkInfo.getUptime().getTime(), 120 * 1000)) {
                        needDisplay = true;
                    }
                }
                if (childStatMesh.getStatus() == 1) {
                    needDisplay = true;
                }
                Ap childAp = this.apService.getApByMac(child);
                if (childAp != null && childAp.getStatus() == 1) {
                    if (!CommonUtils.isTimeoutExpired(childAp.getLastSeen(), 450000L)) {
                        needDisplay = true;
                    }
                }
                if (childAp != null && childAp.getStatus() == 0) {
                    if (CommonUtils.isTimeoutExpired(childAp.getLastSeen(), (long) (EapConstants.AP_DISCONNECT_TIMEOUT * 1000))) {
                        needDisplay = false;
                    }
                }
                if (needDisplay) {
                    childApsNum++;
                }
            }
        }
        return childApsNum;
    }

    @Override
    public List<CandidateParentApInfo> filterCandidateParents(String apMac){
        List<CandidateParentApInfo> res = new ArrayList<CandidateParentApInfo>();
        List<CandidateParentApInfo> candidates = new ArrayList<CandidateParentApInfo>();
        StatMeshInfo statMesh = this.getStatMeshByMac(apMac);
        Ap ap = this.apService.getApByMac(apMac);
        if (statMesh != null) {
            candidates = statMesh.getCandidateParentAps();
        } else {
            logger.debug("StatMeshInfo is null");
        }
        if (CollectionUtils.isEmpty(candidates)) {
            return res;
        }
        for (int i = 0; i < candidates.size(); i ++) {
            String parentApMac = candidates.get(i).getMac();
            if (parentApMac.equals(apMac)) {
                continue;
            }
            // for an ap in status 2 or 4, keep only recently seen candidates
            if (ap != null && (ap.getStatus() == 2 || ap.getStatus() == 4) ) {
                if (candidates.get(i).getUptime() == null || CommonUtils.isTimeoutExpired(candidates.get(i).getUptime().getTime(), 120 * 1000)) {
                    continue;
                }
            }
            //get parent ap
            Ap parentAp = this.apService.getApByMac(parentApMac);
            //parent ap online and in init or configuring
            if (parentAp != null && parentAp.getSite().equals(SiteHolder.getThreadSite()) && parentAp.getStatus() == 1 && 
                (parentAp.getRealtimeStatus() == RealtimeStatus.init.ordinal() || parentAp.getRealtimeStatus() == RealtimeStatus.configuring.ordinal()) ) {
                boolean isFilter = false;
                int hop = this.getHop(parentApMac);
                if (hop > 3) {
                    isFilter = true;
                }
                if (!isFilter && isOffspring(apMac, parentApMac)) {
                    isFilter = true;
                }
                if (!isFilter) {
                    int childApsNum = 0;
                    int channel = -1;
                    if (parentAp.getMeshConf() != null && parentAp.getMeshConf().getChildApMacs() != null) {
                        // The child count leaves out children offline past AP_DISCONNECT_TIMEOUT.
                        // Example: a set of 4 with one such child gives 3.
                        childApsNum = parentAp.getMeshConf().getChildApMacs().size() - getDisChildNum(parentAp);
                    }
                    if (parentAp.getWp5g() != null && !StringUtil.isEmpty(parentAp.getWp5g().getActualChannel())) {
                        channel = CommonUtils.parseChannel(parentAp.getWp5g().getActualChannel());
                    }
                    candidates.get(i).setHop(hop);
                    candidates.get(i).setChildsNum(childApsNum);
                    candidates.get(i).setApName(parentAp.getName());
                    if (channel >= 0) {
                        candidates.get(i).setChannel(channel);
                    }
                    res.add(candidates.get(i));
                }
            }
        }
        return res;
    }

    @Override
    public int getHop(String apMac) {
        int hop = 0;

        if (StringUtil.isEmpty(apMac)) {
            return hop;
        }

        //not included self
        Ap ap = this.apService.getApByMac(apMac);
        while (ap != null && ap.getWirelessLinked() && ap.getMeshConf() != null && !StringUtil.isEmpty(ap.getMeshConf().getParentApMac())) {
            hop ++;
            apMac = ap.getMeshConf().getParentApMac();
            ap = this.apService.getApByMac(apMac);
        }

        return hop;
    }

    @Override
    public int getGenerations(String apMac) {
        int mGens = 1;
        int maxHop = 0;
        Set<String> children = new HashSet<String>();
        //not include self
        //find all children for loop children
        this.getOffspring(apMac, children);
        if (children != null) {
            for (String child : children) {
                int childHop = this.getHop(child);
                if (childHop > maxHop) {
                    maxHop = childHop;
                }
            }
        }
        if (maxHop > 0) {
            mGens = maxHop - this.getHop(apMac) + 1;
        }

        logger.debug("mac: " + apMac + "generations: " + mGens);
        return mGens;
    }

    @Override
    public Map<Integer, Set<String>> getHopMap(List<String> macs) {
        Map<Integer, Set<String>> topoMaps = new HashMap<Integer, Set<String>>();
        if (CollectionUtils.isEmpty(macs)) {
            return topoMaps;
        }
        for (String mac : macs) {
            int hop = this.getHop(mac);
            Set<String> apsInMap = topoMaps.get(hop);
            if (apsInMap == null) {
                apsInMap = new HashSet<String>();
            }
            apsInMap.add(mac);
            topoMaps.put(hop, apsInMap);
        }
        return topoMaps;
    }

    @Override
    public Map<Integer, List<MeshRelation>> getApMapByHop(List<String> macs) {
        Map<Integer, List<MeshRelation>> topoMaps = new HashMap<Integer, List<MeshRelation>>();
        if (CollectionUtils.isEmpty(macs)) {
            return topoMaps;
        }
        for (String mac : macs) {
            Ap ap = this.apService.getApByMac(mac);
            if (ap != null) {
                int hop = this.getHop(ap.getMac());
                List<MeshRelation> apsInMap = topoMaps.get(hop);
                if (apsInMap == null) {
                    apsInMap = new ArrayList<MeshRelation>();
                }
                MeshRelation tmpMeshRelation = new MeshRelation();
                tmpMeshRelation.setMac(ap.getMac());
                tmpMeshRelation.setStatus(ap.getStatus());
                tmpMeshRelation.setHop(hop);
                apsInMap.add(tmpMeshRelation);
                topoMaps.put(hop, apsInMap);
            }
        }
        return topoMaps;
    }

    @Override
    public Map<Integer, List<MeshRelation>> getApMapByHop(String site) {
        Map<Integer, List<MeshRelation>> topoMaps = new HashMap<Integer, List<MeshRelation>>();
        List<Ap> aps = this.apService.getSiteAdoptedAps(site);
        if (CollectionUtils.isEmpty(aps)) {
            return topoMaps;
        }
        for (Ap ap : aps) {
            int hop = this.getHop(ap.getMac());
            List<MeshRelation> apsInMap = topoMaps.get(hop);
            if (apsInMap == null) {
                apsInMap = new ArrayList<MeshRelation>();
            }
            MeshRelation tmpMeshRelation = new MeshRelation();
            tmpMeshRelation.setMac(ap.getMac());
            tmpMeshRelation.setStatus(ap.getStatus());
            tmpMeshRelation.setHop(hop);
            apsInMap.add(tmpMeshRelation);
            topoMaps.put(hop, apsInMap);
        }
        return topoMaps;
    }

    @Override
    public boolean isOffspring(String mac1, String mac2) {
        //not include self
        Set<String> children = new HashSet<String>();
        this.getOffspring(mac1, children);
        logger.debug("parentMac: {} children: {}", mac1, children);
        return children.contains(mac2);
    }

    @Override
    public boolean isChild(String mac1, String mac2) {
        Set<String> childApMacs = new HashSet<String>();
        Ap parent = this.apService.getApByMac(mac1);
        if (parent != null && parent.getMeshConf() != null && parent.getMeshConf().getChildApMacs() != null) {
            childApMacs = parent.getMeshConf().getChildApMacs();
        }
        return childApMacs.contains(mac2);
    }

    @Override
    public void getOffspring(String parentMac, Set<String> children) {
        Ap parent = this.apService.getApByMac(parentMac);
        if (parent.getMeshConf() != null && parent.getMeshConf().getChildApMacs() != null) {
            children.addAll(parent.getMeshConf().getChildApMacs());
            Set<String> childApMacs = parent.getMeshConf().getChildApMacs();

            for (String mac : childApMacs) {
                this.getOffspring(mac, children);
            }
        }
    }

    private long calcActivity(long upTmpPackets, long downTmpPackets, long upPackets, long downPackets) {
        // Sums the growth of the up and down counters (the caller passes byte counts) since the
        // last report, clamps a negative sum to 0 and divides by 10. Example: up 5000 to 5250 and
        // down 1000 to 1100 give 350, so 35.
        long totalPackets = (upTmpPackets - upPackets) + (downTmpPackets - downPackets);

        if (totalPackets < 0) {
            totalPackets = 0L;
        }
        return (long) Math.ceil(totalPackets / 10);
    }

    @Override
    public void removeUplink(String parentMac) {
        synchronized (LockRegistry.statMeshLock(parentMac)) {
            StatMeshInfo tmpStatMesh = this.getStatMeshByMac(parentMac);
            if (tmpStatMesh != null) {
                tmpStatMesh.setStatus(0);
                tmpStatMesh.setTryParent("");
                this.saveStatMesh(tmpStatMesh);
            }
        }
    }

    @Override
    public void removeInvalidCadidate(String apMac){
        synchronized (LockRegistry.statMeshLock(apMac)) {
            StatMeshInfo tmpStatMesh = this.getStatMeshByMac(apMac);
            Ap ap = this.apService.getApByMac(apMac);
            String apMesh = null;
            if (ap != null && ap.getMeshConf() != null && !StringUtil.isEmpty(ap.getMeshConf().getParentApMac())) {
                apMesh = ap.getMeshConf().getParentApMac();
            }
            if (tmpStatMesh != null) {
                List<CandidateParentApInfo> candidates = tmpStatMesh.getCandidateParentAps();
                List<CandidateParentApInfo> newCandidates = new ArrayList<CandidateParentApInfo>();
                if (!CollectionUtils.isEmpty(candidates)) {
                    for (CandidateParentApInfo innerCandidate : candidates) {
                        boolean canAdd = true;
                        if ((!StringUtil.isEmpty(apMesh) && innerCandidate.getMac().equals(apMesh)) || (!StringUtil.isEmpty(tmpStatMesh.getTryParent()) && innerCandidate.getMac().equals(tmpStatMesh.getTryParent())) ) {
                            canAdd = true;
                        } else {
                            Ap cand = this.apService.getApByMac(innerCandidate.getMac());
                            if (cand == null || cand.getStatus() != 1) {
                                canAdd = false;
                            }
                            if (canAdd && ap != null && ap.getSite() != null && !ap.getSite().equals("PENDING-SITE")) {
                                if (cand != null && cand.getSite() != null && !ap.getSite().equals(cand.getSite())) {
                                    canAdd = false;
                                }
                            }
                        }
                        if (canAdd) {
                            newCandidates.add(innerCandidate);
                        }
                    }
                    tmpStatMesh.setCandidateParentAps(newCandidates);
                    this.saveStatMesh(tmpStatMesh);
                }
            }
        }
    }

    private void updateChildAndCandidateParents(String parentApMac, MeshInfo meshInfo) {
        // Merges an AP's own report into the stored state. The parentApMac argument is the
        // reporting AP: its candidate list is stored under its own mac, and its reported children
        // get uplink data pointing at it.
        if (meshInfo == null){
            return;
        }

        logger.debug("updateChildAndCandidateParents {}", parentApMac);
        
        //handle candidateParents
        if (meshInfo.getCandidateParents() != null) {
            logger.debug("handle candidateParents of {} ", parentApMac);
            CandidateParents pluginCandidateParents = meshInfo.getCandidateParents();
            // Scan state from the report: 0 sets half, 1 scanning, any other value fail. A parent
            // list that is present, even an empty one, then marks the scan complete.
            if (pluginCandidateParents.getStatus() == 0) {
                MeshScanStatus.refreshHalf(parentApMac);
            } else if (pluginCandidateParents.getStatus() == 1){
                MeshScanStatus.refreshScanning(parentApMac);
            } else {
                MeshScanStatus.refreshFail(parentApMac);
            }
            List<Parent> parentList = pluginCandidateParents.getParentList();
            if (parentList != null) {
                MeshScanStatus.refreshComplete(parentApMac);
                // An empty list only completes the scan; the stored candidates are replaced only
                // by a non-empty list.
                if (!CollectionUtils.isEmpty(parentList)) {
                    synchronized (LockRegistry.statMeshLock(parentApMac)) {
                        StatMeshInfo tmpStatMesh = this.getStatMeshByMac(parentApMac);
                        if (tmpStatMesh == null) {
                            tmpStatMesh = new StatMeshInfo();
                            tmpStatMesh.setMac(parentApMac);
                        }
                        String tryParent = tmpStatMesh.getTryParent();
                        boolean tryParentIn = false;
                        List<CandidateParentApInfo> candidateParentAps = new ArrayList<CandidateParentApInfo>();
                        List<CandidateParentApInfo> oldCandidates = tmpStatMesh.getCandidateParentAps();
                        for (Parent parent : parentList) {
                            // tryParentIn is set before the connection check, so a try parent
                            // present in the report but not connected is neither added now nor
                            // carried over from the old list.
                            if (!StringUtil.isEmpty(tryParent) && parent.getMac().equals(tryParent)) {
                                tryParentIn = true;
                            }
                            Ap candidateParent = this.apService.getApByMac(parent.getMac());
                            // Only connected APs become candidates; each new entry gets the
                            // current time as uptime.
                            if (candidateParent == null || candidateParent.getStatus() != 1) {
                                continue;
                            }
                            CandidateParentApInfo candidateParentAp = new CandidateParentApInfo();
                            candidateParentAp.setMac(parent.getMac());
                            candidateParentAp.setChannel(parent.getChannel());
                            candidateParentAp.setRssi(parent.getRssi());
                            candidateParentAp.setSnr(parent.getSnr());
                            candidateParentAp.setUptime(new Date());
                            candidateParentAps.add(candidateParentAp);
                        }
                        // A try parent missing from the report keeps its old entry, so the AP's
                        // current target stays listed.
                        if (tryParentIn == false && !StringUtil.isEmpty(tryParent) && !CollectionUtils.isEmpty(oldCandidates)) {
                            for (CandidateParentApInfo oldCandidate : oldCandidates) {
                                if (oldCandidate.getMac().equals(tryParent)) {
                                    candidateParentAps.add(oldCandidate);
                                }
                            }
                        }
                        tmpStatMesh.setCandidateParentAps(candidateParentAps);
                        tmpStatMesh.setUpdateTime(new Date());
                        this.saveStatMesh(tmpStatMesh);
                    }
                }
            }
        }

        if(CollectionUtils.isEmpty(meshInfo.getChildAPs())) {
            return;
        }

        
        logger.debug("handle childAPs of {} ", parentApMac);
        List<ChildAP> childAPs = meshInfo.getChildAPs();

        Ap parentAp = this.apService.getApByMac(parentApMac);
        Set<String> children = new HashSet<String>();
        // A reporter with no known children makes every reported child a mismatch below.
        if (parentAp != null && parentAp.getMeshConf() != null && !CollectionUtils.isEmpty(parentAp.getMeshConf().getChildApMacs())) {
            children = parentAp.getMeshConf().getChildApMacs();
        }
        for (ChildAP childAP : childAPs) {
            String child = childAP.getMac();
            logger.debug("handle childAP - parent: {} child: {} ", parentApMac, child);
            // A child the reporter lists but the database does not link to it (either side) is
            // unlinked in the database and the reporter is told to disconnect it.
            if (!children.contains(child)) {
                logger.debug("deleteRelationship - parent: {} child: {} ", parentApMac, child);
                //wrong child, delete it
                this.deleteRelationship(parentApMac, child, true);
                this.sendDisconnectCommand(parentApMac, child);
                continue;
            }
            //check child first adopted and site is right
            Ap childAp = this.apService.getApByMac(child);
            if (childAp == null || childAp.getMeshConf() == null || StringUtil.isEmpty(childAp.getMeshConf().getParentApMac()) || !childAp.getMeshConf().getParentApMac().equals(parentApMac)) {
                logger.debug("deleteRelationship - parent: {} child: {} ", parentApMac, child);
                this.deleteRelationship(parentApMac, child, true);
                this.sendDisconnectCommand(parentApMac, child);
                continue;
            }
            // A child in another real site is skipped without changes; a PENDING-SITE child is
            // still updated.
            if (!childAp.getSite().equals("PENDING-SITE") && !childAp.getSite().equals(parentAp.getSite()) ) {
                continue;
            }

            synchronized (LockRegistry.statMeshLock(child)) {
                StatMeshInfo tmpStatMesh = this.getStatMeshByMac(child);
                if (tmpStatMesh == null) {
                    tmpStatMesh = new StatMeshInfo();
                    tmpStatMesh.setMac(child);
                }
                UplinkInfo uplinkInfo = tmpStatMesh.getUplinkInfo();
                if (uplinkInfo == null) {
                    uplinkInfo = new UplinkInfo();
                }
                uplinkInfo.setMac(parentApMac);
                uplinkInfo.setRssi(childAP.getRssi());
                uplinkInfo.setSnr(childAP.getSnr());
                uplinkInfo.setTxRate(childAP.getTxRate());
                uplinkInfo.setRxRate(childAP.getRxRate());
                uplinkInfo.setUpPackets(childAP.getUpPackets());
                uplinkInfo.setDownPackets(childAP.getDownPackets());
                // Activity must be computed before the byte counters are overwritten on the next
                // two lines, since the old values are the baseline of the delta.
                uplinkInfo.setActivity(calcActivity(childAP.getUpBytes(), childAP.getDownBytes(), uplinkInfo.getUpBytes(), uplinkInfo.getDownBytes()));
                uplinkInfo.setUpBytes(childAP.getUpBytes());
                uplinkInfo.setDownBytes(childAP.getDownBytes());
                uplinkInfo.setUptime(new Date());
                tmpStatMesh.setUplinkInfo(uplinkInfo);
                // Any child report sets status 2, which ends the in-progress status 1 set by
                // changeParentAp.
                tmpStatMesh.setStatus(2);
                List<CandidateParentApInfo> candidateParentAps = tmpStatMesh.getCandidateParentAps();
                if (!CollectionUtils.isEmpty(candidateParentAps)) {
                    boolean foundParent = false; 
                    for (int i = 0; i < candidateParentAps.size(); i ++) {
                        // Only the candidate entry for this reporter is refreshed, with the uplink
                        // RSSI and a new uptime; no entry is added when it is missing.
                        if (candidateParentAps.get(i).getMac().equals(parentApMac) ) {
                            foundParent = true;
                            candidateParentAps.get(i).setRssi(uplinkInfo.getRssi());
                            candidateParentAps.get(i).setUptime(new Date());
                            break;
                        }
                    }
                    tmpStatMesh.setCandidateParentAps(candidateParentAps);
                }
                tmpStatMesh.setUpdateTime(new Date());

                this.saveStatMesh(tmpStatMesh);
                logger.debug("save childAP StatMesh  - parent: {} child: {} ", parentApMac, child);
            }

        }
    }

    @Override
    public int getDisChildNum(Ap parentAp) {
        int disChildNum = 0;
        MeshConf meshConf = parentAp.getMeshConf();
        if (meshConf == null || meshConf.getChildApMacs() == null) {
            return disChildNum;
        }
        Set<String> childApMacs = meshConf.getChildApMacs();
        for (String mac : childApMacs) {
            Ap tmpAp = this.apService.getApByMac(mac);
            if (tmpAp != null && tmpAp.getStatus() == 0 && CommonUtils.isTimeoutExpired(tmpAp.getLastSeen(), (long) (EapConstants.AP_DISCONNECT_TIMEOUT * 1000)) ) {
                disChildNum++;
            }
        }
        return disChildNum;
    }

    @Override
    public String giveDisChild(Ap parentAp) {
        String disChildMac = null;
        long disChildOldest = 0L;
        MeshConf meshConf = parentAp.getMeshConf();
        if (meshConf == null || meshConf.getChildApMacs() == null) {
            return disChildMac;
        }
        Set<String> childApMacs = meshConf.getChildApMacs();
        for (String mac : childApMacs) {
            Ap tmpAp = this.apService.getApByMac(mac);
            if (tmpAp != null && tmpAp.getStatus() == 0 && CommonUtils.isTimeoutExpired(tmpAp.getLastSeen(), (long) (EapConstants.AP_DISCONNECT_TIMEOUT * 1000)) ) {
                if (disChildOldest == 0L) {
                    disChildOldest = tmpAp.getLastSeen();
                    disChildMac = mac;
                }
                if (tmpAp.getLastSeen() < disChildOldest) {
                    disChildOldest = tmpAp.getLastSeen();
                    disChildMac = mac;
                }
            }
        }
        return disChildMac;
    }

    @Override
    public int calcChildApCnt(Ap parentAp){
        int childApCnt = 0;
        MeshConf meshConf = parentAp.getMeshConf();
        if (meshConf != null && meshConf.getChildApMacs() != null) {
            Set<String> childApMacs = meshConf.getChildApMacs();
            childApCnt = childApMacs.size();
        }

        return childApCnt;
    }

    private void deleteOverOffspring(Ap childAp, String newParentMac) {
        // Disconnects the descendants that would pass depth 3 once the child sits under the new
        // parent. overHop is the child's new hop and realHop a descendant's depth below the child.
        // Example: child at hop 1 with descendants at hops 2 and 3, new parent at hop 1:
        // generations 3 give 1 + 3 > 3, overHop is 2, the hop 2 descendant gives 2 + 1 = 3 and
        // stays, the hop 3 one gives 2 + 2 = 4 and is disconnected.
        logger.debug("deleteOverOffspring");
        int childHop = this.getGenerations(childAp.getMac());
        int selfHop = this.getHop(childAp.getMac());
        int newParentHop = this.getHop(newParentMac);
        if (newParentHop + childHop > 3) {
            List<MeshRelation> meshRels = new ArrayList<MeshRelation>();
            List<MeshRelation> shouldRemoves = new ArrayList<MeshRelation>();
            this.getOffspringMeshRelations(childAp.getMac(), meshRels);

            if (!CollectionUtils.isEmpty(meshRels)) {
                int overHop = newParentHop + 1;
                for (MeshRelation meshRel : meshRels) {
                    int realHop = meshRel.getHop() - selfHop;
                    if (realHop > 0 && overHop + realHop > 3) {
                        shouldRemoves.add(meshRel);
                    }
                }
            }
            if (!CollectionUtils.isEmpty(shouldRemoves)) {
                //sort by hop
                Collections.sort(shouldRemoves, new HopComparator(this));
                for (MeshRelation meshRel : shouldRemoves) {
                    logger.debug("mac : {}, parent: {} hop: {}", meshRel.getMac(), meshRel.getParentMac(), meshRel.getHop());
                    if (StringUtil.isEmpty(meshRel.getMac()) || StringUtil.isEmpty(meshRel.getParentMac())) {
                        continue;
                    }
                    this.disConnectParentAp(meshRel.getMac(), meshRel.getParentMac(), false, true, false);
                }
            }
        }
    }

    @Override
    public void getOffspringMeshRelations(String mac, List<MeshRelation> offsprings) {
        Ap parent = this.apService.getApByMac(mac);
        if (parent == null || parent.getMeshConf() == null || CollectionUtils.isEmpty(parent.getMeshConf().getChildApMacs())) {
            return;
        }
        //get self hop
        int parentHop = this.getHop(mac);
        Set<String> childs = parent.getMeshConf().getChildApMacs();
        for (String child : childs) {
            if (StringUtil.isEmpty(child)) {
                continue;
            }
            MeshRelation meshRel = new MeshRelation();
            meshRel.setMac(child);
            meshRel.setParentMac(mac);
            meshRel.setHop(parentHop + 1);

            offsprings.add(meshRel);

            this.getOffspringMeshRelations(child, offsprings);
        }
    }

    @Override
    public void sendBatchDisconnectCommand(String parentMac, Set<String> childs) {
        if (StringUtil.isEmpty(parentMac) || CollectionUtils.isEmpty(childs)) {
            return;
        }
        List<ConfigChildAP> configChildAPs = new ArrayList<ConfigChildAP>();
        for (String child : childs) {
            ConfigChildAP tmpChild = new ConfigChildAP();
            tmpChild.setMac(child);
            tmpChild.setAction(0);
            configChildAPs.add(tmpChild);
        }
        Mesh tmpMesh = new Mesh();
        tmpMesh.setConfigChildAPList(configChildAPs);
        EapConfigBody eapConfig = new EapConfigBody();
        eapConfig.setMesh(tmpMesh);
        eapConfig.setSequenceId(65539);

        if (this.versionService.getSettingVersion(parentMac) != null) {
            eapConfig.setConfigVersion(this.versionService.getSettingVersion(parentMac).getBase());
        }

        PublishEvent.publishEvent(EventType.EVENT_SETTING, EapConfigBody.class, eapConfig, parentMac);
    }
    
    @Override
    public List<StatMeshInfo> getListByStatus(Integer status) {
        return this.statMeshRepo.findByStatus(status);
    }

    /**
     * The getList overloads pass null for whatever is not given and all end in the repository's
     * getByFilters.
     */
    public List<StatMeshInfo> getList(QueryPage queryPage, QuerySort querySort) {
        return getList(queryPage, querySort, null, null);
    }

    public List<StatMeshInfo> getList(QueryPage queryPage, List<QueryFilter> filters, List<QueryFilter> exactFilters) {
        return getList(queryPage, null, filters, exactFilters);
    }

    public List<StatMeshInfo> getList(QueryPage queryPage, QuerySort querySort, List<QueryFilter> filters, List<QueryFilter> exactFilters) {
        return this.statMeshRepo.getByFilters(queryPage, querySort, filters, exactFilters);
    }

    public List<StatMeshInfo> getList(QueryPage queryPage) {
        return getList(queryPage, null, null);
    }

    @Override
    public long count(List<QueryFilter> filters, List<QueryFilter> exactFilters) {
        return this.statMeshRepo.countByFilters(filters, exactFilters);
    }

    @Override
    public void clearInvalidCadidate() {
        BasicDBObject queryObject = new BasicDBObject();

        BasicDBObject fieldsObject = new BasicDBObject();

        fieldsObject.put("candidateParentAps",false);

        BasicQuery query = new BasicQuery(queryObject,fieldsObject);

        query.addCriteria(Criteria.where("candidateParentAps").exists(true));

        List<StatMeshInfo> statMeshInfos = this.mongoTemplate.find(query,StatMeshInfo.class);

        if (!CollectionUtils.isEmpty(statMeshInfos)) {
            for(StatMeshInfo statMeshInfo : statMeshInfos) {
                this.removeInvalidCadidate(statMeshInfo.getMac());
            }
        }
    }

    @Override
    public OperationResponse isValidParentAp(ControlType controlType, JSONObject req) {
        JSONObject paramsJson = req.optJSONObject("params");
        if (paramsJson == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        String childMac = paramsJson.optString("childMac",null);
        String newParentMac = paramsJson.optString("newParentMac", null);
        if (StringUtil.isEmpty(childMac) || StringUtil.isEmpty(newParentMac)) {
            return CommonResponses.INVALID_PARAMS;
        }
        StatMeshInfo statMeshInfo = this.getStatMeshByMac(childMac);
        if (statMeshInfo != null && statMeshInfo.getStatus() == 1) {
            return new OperationResponse(ResErrorCode.MESH_CHANGE_IN_PROGRESS);
        }
        Ap childAp = this.apService.getApByMac(childMac);
        if (childAp == null) {
            return new OperationResponse(ResErrorCode.MESH_CHILD_NOT_FOUND);
        }

        if (!childAp.getWirelessLinked() || (childAp.getStatus() == 1 && (childAp.getRealtimeStatus() != RealtimeStatus.init.ordinal()) 
            && (childAp.getRealtimeStatus() != RealtimeStatus.configuring.ordinal()) ) ) {
            return new OperationResponse(ResErrorCode.MESH_CHILD_INVALID_STATE);
        }
        Ap newParentAp = this.apService.getApByMac(newParentMac);
        return isValidParent(childAp, newParentAp);
    }

    @Override
    public OperationResponse refreshCandidateParents(ControlType controlType, JSONObject req) {
        JSONObject paramsJson = req.optJSONObject("params");
        if (paramsJson == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        // The AP to scan is read from the childMac key.
        String apMac = paramsJson.optString("childMac",null);

        if (StringUtil.isEmpty(apMac)) {
            return CommonResponses.INVALID_PARAMS;
        }
        return this.refreshCandidateParents(apMac);
    }

    @Override
    public OperationResponse getMeshStastic(ControlType controlType, JSONObject req) {
        JSONObject paramsJson = req.optJSONObject("params");
        if (paramsJson == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        String apMac = paramsJson.optString("mac",null);
        if (StringUtil.isEmpty(apMac)) {
            return CommonResponses.INVALID_PARAMS;
        }
        Ap ap = this.apService.getApByMac(apMac);
        if (ap == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        MeshStatistics res = new MeshStatistics();
        res.setStatus(ap.getStatus());
        res.setWirelessLinked(ap.getWirelessLinked());
        res.setManagedMark(ap.getManagedMark());

        fillMeshStatistics(res, apMac, controlType);

        if (controlType.equals(ControlType.LOCAL_WEB) || controlType.equals(ControlType.REMOTE_PROXY_WEB)) {
            QueryData queryData = new QueryData();
            Grid childGrid = new Grid(queryData);
            List<ChildAP> childAps = this.getChildAps(apMac);
            childGrid.setData(childAps);
            childGrid.setTotalRows(childAps.size());
            res.setChildGrid(childGrid);
        }

        return new OperationResponse(ResErrorCode.SUCCESS, res);
    }

    private void fillMeshStatistics(MeshStatistics data, String apMac, ControlType controlType) {
        // Scan and link status are read only for a wireless-linked AP; an uplink is reported only
        // when a try parent is set and stat status is 2.
        if (data.isWirelessLinked()) {
            data.setScanStatus(MeshStatistics.transScanStatus(apMac));

            StatMeshInfo statMeshInfo = this.getStatMeshByMac(apMac);
            if (statMeshInfo != null) {
                int linkStatus = statMeshInfo.getStatus();

                if (!StringUtil.isEmpty(statMeshInfo.getTryParent()) && statMeshInfo.getStatus() == 2) {
                    
                    UplinkInfo uplinkInfo = statMeshInfo.getUplinkInfo();

                    // Parent name and channel are added only when the uplink comes from the try
                    // parent and the AP is connected; app control types also get the parent's hop
                    // and its displayed child count.
                    if (uplinkInfo != null && !StringUtil.isEmpty(uplinkInfo.getMac()) && uplinkInfo.getMac().equals(statMeshInfo.getTryParent()) && data.getStatus() == 1) {
                        String parentApMac = uplinkInfo.getMac();
                        Ap parentAp = this.apService.getApByMac(parentApMac);
                        if (parentAp != null) {
                            uplinkInfo.setApName(parentAp.getName());
                            if (parentAp.getWp5g() != null && !StringUtil.isEmpty(parentAp.getWp5g().getActualChannel())) {
                                int channel = CommonUtils.parseChannel(parentAp.getWp5g().getActualChannel());
                                if (channel >= 0) {
                                    uplinkInfo.setChannel(channel);
                                }
                            }
                            if (controlType.equals(ControlType.LOCAL_APP) || controlType.equals(ControlType.REMOTE_PROXY_APP)) {
                                logger.debug("is app");
                                if (data.isWirelessLinked()) {
                                    uplinkInfo.setHop(this.getHop(parentApMac));
                                } else {
                                    uplinkInfo.setHop(0);
                                }
                                int childApsNum = this.getChildApsNum(parentApMac);
                                if (childApsNum < 0) {
                                    childApsNum = 0;
                                }
                                uplinkInfo.setDownlink(childApsNum);
                            }
                        }
                    }
                    if (linkStatus == 2 && (uplinkInfo == null || CommonUtils.isTimeoutExpired(uplinkInfo.getUptime().getTime(), 120 * 1000))) {
                        // A missing uplink report, or one older than 120 s, is shown as status 4
                        // with the signal and topology fields cleared.
                        linkStatus = 4;
                        if (uplinkInfo != null) {
                            uplinkInfo.setRssi(null);
                            uplinkInfo.setHop(null);
                            uplinkInfo.setDownlink(null);
                        }
                    }
                    data.setUplinkInfo(uplinkInfo);
                }
                data.setLinkStatus(linkStatus);
            }
        }
        // Missing values default to 0, so a wired AP reports link status 0 and scan status 0.
        if (data.getLinkStatus() == null) {
            data.setLinkStatus(0);
        }
        if (data.getScanStatus() == null) {
            data.setScanStatus(0);
        }
    }

    @Override
    public OperationResponse getCandidateParents(ControlType controlType, JSONObject req) {
        JSONObject paramsJson = req.optJSONObject("params");
        if (paramsJson == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }

        QueryData queryData = JsonUtils.fromJson(paramsJson.toString(),QueryData.class);
        int total = 0;
        List<CandidateParentApInfo> listApMac = new ArrayList<CandidateParentApInfo>();
        List<CandidateParentApInfo> listApMacTmp = new ArrayList<CandidateParentApInfo>();
        List<CandidateParentApInfo> listApInfo = new ArrayList<CandidateParentApInfo>();
        int curPage = queryData.getCurrentPage();
        int pageSize = queryData.getCurrentPageSize();
        String sortName = queryData.getSortName();
        // The default rssi desc goes only into the returned query data; the local sortName keeps
        // the request's value, so the in-memory sort below runs only when the request named a
        // field.
        if (StringUtil.isEmpty(sortName)) {
            queryData.setSortName("rssi");
            queryData.setSortOrder("desc");
        } else {
            queryData.setSortName(sortName);
        }
        String sortOrder = queryData.getSortOrder();
        String apMac = (String) queryData.getFilters().get("mac");

        Grid childGrid = new Grid(queryData);
        childGrid.setData(listApInfo);
        childGrid.setTotalRows(total);
        // Without a mac, or for an AP that is missing or not wireless-linked, an empty grid with
        // total 0 is returned.
        if (StringUtil.isEmpty(apMac)) {
            return new OperationResponse(ResErrorCode.SUCCESS, childGrid);
        }

        Ap currAp = this.apService.getApByMac(apMac);
        if (currAp == null || !currAp.getWirelessLinked()) {
            return new OperationResponse(ResErrorCode.SUCCESS, childGrid);
        }
        //if not refresh, use cache data
        listApMacTmp = this.filterCandidateParents(apMac);
        total = listApMacTmp.size();

        //tryParent in last time
        StatMeshInfo statMesh = this.getStatMeshByMac(apMac);
        int meshStatus = 0;
        String tryParent = "";
        String displayParent = "";
        Ap tryParentAp = null;
        CandidateParentApInfo tryParentApInfo = null;
        if (statMesh != null) {
            meshStatus = statMesh.getStatus();
            tryParent = statMesh.getTryParent();
            if (!StringUtil.isEmpty(tryParent)) {
                tryParentAp = this.apService.getApByMac(tryParent);
            }
            if (listApMacTmp != null && !listApMacTmp.isEmpty() && !StringUtil.isEmpty(tryParent)) {
                for (int i = 0; i < listApMacTmp.size(); i++) {
                    String tmpParentMac = listApMacTmp.get(i).getMac();
                    if (tmpParentMac.equals(tryParent)) {
                        // How the try parent row is shown by stat status: 0 leaves it as an
                        // ordinary row; 1 and 3 mark it with that status; 2 marks it only while it
                        // is still the AP's direct parent, as 2 with an uplink from it younger
                        // than 120 s, else 4. Any other status is marked with that status.
                        boolean deTemp = true;
                        if (meshStatus == 0) {
                            deTemp = false;
                        } else if (meshStatus == 3) {
                            deTemp = true;
                        } else if (meshStatus == 1) {
                            deTemp = true;
                        } else if (meshStatus == 2) {
                            deTemp = true;
                            if (this.isChild(tryParent, apMac)) {
                                UplinkInfo tmpUpinfo = statMesh.getUplinkInfo();
                                if (tmpUpinfo != null && tmpUpinfo.getMac().equals(tryParent) && !CommonUtils.isTimeoutExpired(tmpUpinfo.getUptime().getTime(), 120 * 1000)) {
                                    meshStatus = 2;
                                } else {
                                    meshStatus = 4;
                                }
                            } else {
                                deTemp = false;
                            }
                        }
                        if (deTemp) {

                            listApMacTmp.get(i).setMac(tmpParentMac);
                            listApMacTmp.get(i).setBeTryParent(true);
                            listApMacTmp.get(i).setLinkStatus(meshStatus);
                            // Status 4 blanks RSSI, hop and child count so stale figures are not
                            // shown.
                            if (meshStatus == 4) {
                                listApMacTmp.get(i).setRssi(null);
                                listApMacTmp.get(i).setHop(null);
                                listApMacTmp.get(i).setChildsNum(null);
                            }
                            tryParentApInfo = listApMacTmp.get(i);
                            // The row leaves the list here and returns at index 0 after sorting,
                            // so it is never sorted among the others.
                            listApMacTmp.remove(i);
                            break;
                        }
                    }
                }
            }

            // A try parent filtered out above still appears, with status 4 and blanked figures,
            // when the stored candidates hold it and it still lists the AP as a child; total grows
            // by one for it.
            if (tryParentApInfo == null) {
                List<CandidateParentApInfo> candidateParentAps = statMesh.getCandidateParentAps();
                if (candidateParentAps != null) {
                    for (int i = 0; i < candidateParentAps.size(); i++) {
                        String tmpParentMac = candidateParentAps.get(i).getMac();
                        if (!StringUtil.isEmpty(tryParent) && tmpParentMac.equals(tryParent)) {
                            if (!this.isChild(tryParent, apMac)) {
                                continue;
                            }
                            candidateParentAps.get(i).setMac(tmpParentMac);
                            if (tryParentAp != null) {
                                candidateParentAps.get(i).setApName(tryParentAp.getName());
                            }
                            candidateParentAps.get(i).setBeTryParent(true);
                            candidateParentAps.get(i).setLinkStatus(4);
                            candidateParentAps.get(i).setRssi(null);
                            candidateParentAps.get(i).setHop(null);
                            candidateParentAps.get(i).setChildsNum(null);
                            tryParentApInfo = candidateParentAps.get(i);
                            total++;
                        }
                    }
                }
            }

        }

        if (total > 0) {
            if (total > 1 && sortName != null && !sortName.equals("")) {
                MeshListSorter<CandidateParentApInfo> sortList = new MeshListSorter<CandidateParentApInfo>(this);
                // The getter name comes from the sort field: "rssi" becomes "getRssi".
                String sortMethod = "get" + sortName.substring(0, 1).toUpperCase(Locale.ROOT) + sortName.substring(1);
                sortList.sortByField(listApMacTmp, sortMethod, sortOrder.equals("desc"));
            }

            listApMac = listApMacTmp; 

            if (tryParentApInfo != null) {
                // The channel shown is the AP's own 5 GHz channel when the AP is connected,
                // replacing the parent's.
                if (tryParentApInfo.isBeTryParent() == true) {
                    Ap ap = this.apService.getApByMac(apMac);
                    if (ap != null && ap.getStatus() == 1 && ap.getWp5g() != null && !StringUtil.isEmpty(ap.getWp5g().getActualChannel())) {
                        int channel = CommonUtils.parseChannel(ap.getWp5g().getActualChannel());
                        if (channel >= 0) {
                            tryParentApInfo.setChannel(channel);
                        }
                    }
                }
                listApMac.add(0, tryParentApInfo);
                
            }

            // Example: total 7, page size 5, page 2 gives rows 5 to 6. A page past the end falls
            // back to page 1: total 12, size 5, page 4 gives start 15 and end 12, so start 0, end
            // 4 and current page 1.
            int startIndex = (curPage - 1) * pageSize;
            int endIndex = startIndex + pageSize;

            if (endIndex > total) {
                endIndex = total;
            }
            if (startIndex >= endIndex) {
                startIndex = 0;
                if (total > pageSize) {
                    endIndex = pageSize - 1;
                } else {
                    endIndex = total;
                }
                queryData.setCurrentPage(1);
            }

            for (int i = startIndex; i < endIndex; i++) {
                listApInfo.add(listApMac.get(i));
            }
        }

        childGrid = new Grid(queryData);
        childGrid.setData(listApInfo);
        childGrid.setTotalRows(total);
        return new OperationResponse(ResErrorCode.SUCCESS, childGrid);
    }

    @Override
    public OperationResponse getChildAps(ControlType controlType, JSONObject req) {
        JSONObject paramsJson = req.optJSONObject("params");
        
        if (paramsJson == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }

        QueryData queryData = JsonUtils.fromJson(paramsJson.toString(),QueryData.class);
        String apMac = (String) queryData.getFilters().get("mac");

        if (StringUtil.isEmpty(apMac)) {
            return CommonResponses.INVALID_PARAMS;
        }

        Grid childGrid = new Grid(queryData);
        List<ChildAP> childAps = new ArrayList<ChildAP>();
        childAps = this.getChildAps(apMac);
        childGrid.setData(childAps);
        childGrid.setTotalRows(childAps.size());
        return new OperationResponse(ResErrorCode.SUCCESS, childGrid);
    }

    @Override
    public OperationResponse changeParentAp(ControlType controlType, JSONObject req) {
        JSONObject paramsJson = req.optJSONObject("params");
        if (paramsJson == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }

        String childMac = paramsJson.optString("childMac",null);
        String parentMac = paramsJson.optString("newParentMac", null);
        // Username and password are optional; empty values fall back as described in
        // changeParentAp.
        String username = paramsJson.optString("username", null);
        String password = paramsJson.optString("password",null);
        if (StringUtil.isEmpty(childMac) || StringUtil.isEmpty(parentMac)) {
            return CommonResponses.INVALID_PARAMS;
        }

        return changeParentAp(childMac, parentMac, username, password);
    }

    @Override
    public OperationResponse getApDownlink(ControlType controlType, JSONObject req) {
        JSONObject paramsJson = req.optJSONObject("params");
        if (paramsJson == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }

        String apMac = paramsJson.optString("apMac", null);
        if (StringUtil.isEmpty(apMac)) {
            return CommonResponses.INVALID_PARAMS;
        }

        Ap ap = this.apService.getApByMac(apMac);
        if (ap == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        List<ChildAP> childAps = new ArrayList<ChildAP>();
        childAps = this.getChildAps(apMac);
        Map<String, List<ChildAP>> res = new HashMap<String, List<ChildAP>>();
        res.put("data", childAps);
        return new OperationResponse(ResErrorCode.SUCCESS, res);
    }

    @Override
    public OperationResponse getApUplink(ControlType controlType, JSONObject req) {
        JSONObject paramsJson = req.optJSONObject("params");
        if (paramsJson == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }

        String apMac = paramsJson.optString("apMac", null);
        if (StringUtil.isEmpty(apMac)) {
            return CommonResponses.INVALID_PARAMS;
        }
        Ap ap = this.apService.getApByMac(apMac);
        if (ap == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        CandidateParentApInfo uplink = new CandidateParentApInfo();
        uplink.setWirelessLinked(ap.getWirelessLinked());
        uplink.setApName("");
        uplink.setHop(0);
        uplink.setChildsNum(0);
        if (ap.getWirelessLinked()) {
            if (ap.getMeshConf() != null && !StringUtil.isEmpty(ap.getMeshConf().getParentApMac())) {
                String parentMac = ap.getMeshConf().getParentApMac();
                Ap parentAp = this.apService.getApByMac(parentMac);
                if (parentAp != null) {
                    uplink.setMac(parentAp.getMac());
                    uplink.setApName(parentAp.getName());
                    int hop = this.getHop(parentMac);
                    uplink.setHop(hop);
                    if (parentAp.getMeshConf() != null && !CollectionUtils.isEmpty(parentAp.getMeshConf().getChildApMacs())) {
                        uplink.setChildsNum(parentAp.getMeshConf().getChildApMacs().size());
                    }
                    if (parentAp.getWp5g() != null && !StringUtil.isEmpty(parentAp.getWp5g().getActualChannel())) {
                        uplink.setChannel(CommonUtils.parseChannel(parentAp.getWp5g().getActualChannel()));
                    }
                    // beTryParent is set on this row the same way getCandidateParents sets it on
                    // the try parent row.
                    uplink.setBeTryParent(true);
                    StatMeshInfo currStat = this.getStatMeshByMac(apMac);
                    if (currStat != null) {
                        if (!CollectionUtils.isEmpty(currStat.getCandidateParentAps())) {
                            for (CandidateParentApInfo candidate : currStat.getCandidateParentAps()) {
                                if (candidate.getMac().equals(parentMac)) {
                                    uplink.setRssi(candidate.getRssi());
                                    uplink.setSnr(candidate.getSnr());
                                    break;
                                }
                            }
                        }
                    }
                }

            }
        }

        return new OperationResponse(ResErrorCode.SUCCESS, uplink);
    }

    /**
     * The dispatcher hands requests over as json-lib objects; they are read by the org.json
     * handlers above.
     */
    private static JSONObject toOrgJson(net.sf.json.JSONObject req) {
        // A null or json-lib null object becomes an empty org.json object, whose missing "params"
        // makes every handler answer INVALID_PARAMS.
        if (req == null || req.isNullObject()) {
            return new JSONObject();
        }
        return new JSONObject(req.toString());
    }

    @Override
    public OperationResponse getMeshStastic(ControlType controlType, net.sf.json.JSONObject req) {
        return getMeshStastic(controlType, toOrgJson(req));
    }

    @Override
    public OperationResponse getCandidateParents(ControlType controlType, net.sf.json.JSONObject req) {
        return getCandidateParents(controlType, toOrgJson(req));
    }

    @Override
    public OperationResponse getChildAps(ControlType controlType, net.sf.json.JSONObject req) {
        return getChildAps(controlType, toOrgJson(req));
    }

    @Override
    public OperationResponse changeParentAp(ControlType controlType, net.sf.json.JSONObject req) {
        return changeParentAp(controlType, toOrgJson(req));
    }

    @Override
    public OperationResponse isValidParentAp(ControlType controlType, net.sf.json.JSONObject req) {
        return isValidParentAp(controlType, toOrgJson(req));
    }

    @Override
    public OperationResponse refreshCandidateParents(ControlType controlType, net.sf.json.JSONObject req) {
        return refreshCandidateParents(controlType, toOrgJson(req));
    }

    @Override
    public OperationResponse getApUplink(ControlType controlType, net.sf.json.JSONObject req) {
        return getApUplink(controlType, toOrgJson(req));
    }

    @Override
    public OperationResponse getApDownlink(ControlType controlType, net.sf.json.JSONObject req) {
        return getApDownlink(controlType, toOrgJson(req));
    }
}
