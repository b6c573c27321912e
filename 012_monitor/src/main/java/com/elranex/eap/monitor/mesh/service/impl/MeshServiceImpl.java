/*
 * Chooses a mesh parent for an AP and pushes site mesh settings to adopted APs. Election walks the
 * candidate list in the AP's StatMeshInfo and gives each candidate a score with calcCandidateRate,
 * which returns -1.0 on any rejection. Otherwise it turns SNR, chain counts and child counts into
 * a link rate with calcWifiRate. For a wirelessly linked candidate it climbs that candidate's
 * uplink chain through updateParentLink and merges rates with combineRates, capped by the LAN
 * rate. Scoring writes hop and child counts back into the candidate info, and the election then
 * uses them as tie-breakers. Setting distribution builds one Mesh config per AP and routes it
 * through sendMeshConfig, which filters APs before recording.
 */
package com.elranex.eap.monitor.mesh.service.impl;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.StatCurrentAp;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.mesh.bean.CandidateParentApInfo;
import com.elranex.eap.domain.mesh.bean.FirstInfomRecord;
import com.elranex.eap.domain.mesh.bean.MeshConf;
import com.elranex.eap.domain.mesh.document.MeshSetting;
import com.elranex.eap.domain.mesh.document.StatMeshInfo;
import com.elranex.eap.domain.mesh.pojo.ConfigMesh;
import com.elranex.eap.domain.mesh.pojo.ConfigTargetIP;
import com.elranex.eap.domain.mesh.pojo.Mesh;
import com.elranex.eap.monitor.globalsetting.service.EapConfigFactory;
import com.elranex.eap.monitor.mesh.repo.MeshSettingRepository;
import com.elranex.eap.monitor.mesh.repo.StatMeshInfoRepository;
import com.elranex.eap.monitor.mesh.service.MeshParentService;
import com.elranex.eap.monitor.mesh.service.MeshService;
import com.elranex.eap.monitor.mesh.service.IMeshService;
import com.elranex.eap.monitor.mesh.service.MeshTopologyService;
import com.elranex.eap.monitor.monitor.cache.CacheTask;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatus;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.monitor.monitor.repo.StatCurApRepository;
import com.elranex.eap.monitor.monitor.service.ApService2;
import com.elranex.eap.monitor.record.service.RecordService;
import com.elranex.eap.monitor.record.service.VersionManager;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.CommonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component("meshService")
public class MeshServiceImpl implements MeshParentService, MeshService, IMeshService {

    @Autowired
    private StatMeshInfoRepository statMeshInfoRepository;

    @Autowired
    private ApRepository apRepository;

    @Autowired
    private StatCurApRepository statCurApRepository;

    @Autowired
    private MeshSettingRepository meshSettingRepository;

    @Autowired
    private VersionManager configRecordService;

    @Autowired
    private EapConfigFactory globalSettingService;

    @Autowired
    private RecordService recordService;

    @Autowired
    private ApService2 apMonitorService;

    @Autowired
    private MeshTopologyService meshTopologyService;

    private static final Logger logger = LoggerFactory.getLogger(MeshServiceImpl.class);

    /**
     * combineRates applies this factor on every call, so each wireless hop in a chain multiplies
     * the merged rate by 0.7 once more.
     */
    public static final double EFFICIENCY_FACTOR = 0.7;

    // {minimum SNR, rate per unit of device capability}, sorted by SNR in ascending order
    private static final double[][] RATE_TABLE =
            { { 5, 29 }, { 9, 58 }, { 12, 87 }, { 16, 117 }, { 20, 175 }, { 24, 234 }, { 26, 263 }, { 29, 292 },
                    { 33, 351 }, { 35, 390 } };

    /**
     * Looks up the AP's StatMeshInfo by MAC and delegates to the scoring overload; returns null
     * when the AP or its stats are missing.
     */
    @Override
    public String autoElectParentAp(Ap ap, String site) {
        String bestParentMac = null;
        if (ap == null) {
            logger.error("Invalid input");
            return bestParentMac;
        }

        logger.debug("start to autoElectParentAp for {}", ap.getMac());
        StatMeshInfo statMeshInfo = statMeshInfoRepository.findByMac(ap.getMac());
        if (statMeshInfo == null) {
            logger.warn("Failed to autoElectParentAp for {}, as statMeshInfo is null", ap.getMac());
            return bestParentMac;
        }

        bestParentMac = autoElectParentAp(statMeshInfo, ap, site);
        return bestParentMac;
    }

    /**
     * @param statMeshInfo
     * @return parent of ap
     */
    public String autoElectParentAp(StatMeshInfo statMeshInfo, Ap ap, String site) {
        // Returns the MAC of the best candidate that exists in the repository and belongs to the
        // given site; returns null on null input, an empty candidate list, or when no candidate
        // scores above 0.
        String bestParentMac = null;
        double bestScore, currentScore;
        Ap candiParentAp = null;
        Ap bestParentAp = null;
        // Only scores above 0 are considered and bestScore starts at 0, so the first scoring
        // candidate always replaces these seed values whatever its hop, childsNum or RSSI.
        int bestHop = 0;
        int bestChilds = 0;
        int bestRssi = -1000;

        logger.debug(site);

        if (statMeshInfo == null || ap == null) {
            logger.error("Invalid input");
            return bestParentMac;
        }

        bestScore = 0;
        currentScore = 0;

        List<CandidateParentApInfo> list = statMeshInfo.getCandidateParentAps();
        if (CollectionUtils.isEmpty(list)) {
            logger.warn("Failed to find any candidateParentAps for {}", statMeshInfo.getMac());
            return bestParentMac;
        }

        for (CandidateParentApInfo candiParentApInfo : list) {
            candiParentAp = apRepository.findByMac(candiParentApInfo.getMac());
            if ((candiParentAp == null) || !candiParentAp.getSite().equals(site)) {
                logger.debug("candidateParentAp {} of {} not exist", candiParentApInfo.getMac(),
                        statMeshInfo.getMac());
                continue;
            }

            // calcCandidateRate also overwrites childsNum and hop on candiParentApInfo, so the
            // tie-break keys below are the values it just computed rather than the values read
            // from the stats document.
            currentScore = calcCandidateRate(candiParentApInfo, candiParentAp, statMeshInfo.getMac());
            logger.debug("rate uplink by {} is {}", candiParentAp.getMac(), currentScore);

            // Example: A and B both score 40. A has hop 1 and B has hop 0, so B wins. If their
            // hops were equal, a stored childsNum of 4 beats 6. Only when all three keys match
            // does the higher RSSI decide.
            if (currentScore > 0) {
                logger.debug("candiParentAp: {}  snr: {}  rssi: {}  rate: {}  childNum: {}  hop: {}",
                        candiParentAp.getMac(), candiParentApInfo.getSnr(), candiParentApInfo.getRssi(), currentScore,
                        (candiParentApInfo.getChildsNum() - 1), candiParentApInfo.getHop());
                logger.debug("hops: {}, brothersNum: {}", candiParentApInfo.getHop(),
                        candiParentApInfo.getChildsNum());
                // choose the best parent:
                // 1. maximum rate
                // 2. minimum hop
                // 3. minimum brothers
                // 4. maximum rssi
                if ((currentScore > bestScore)
                        || ((currentScore == bestScore) && (bestHop > candiParentApInfo.getHop()))
                        || ((currentScore == bestScore) && (bestHop == candiParentApInfo.getHop())
                                && (bestChilds > candiParentApInfo.getChildsNum()))
                        || ((currentScore == bestScore) && (bestHop == candiParentApInfo.getHop())
                                && (bestChilds == candiParentApInfo.getChildsNum())
                                && (candiParentApInfo.getRssi() > bestRssi))) {
                    bestParentAp = candiParentAp;
                    bestScore = currentScore;
                    bestHop = candiParentApInfo.getHop();
                    bestChilds = candiParentApInfo.getChildsNum();
                    bestRssi = candiParentApInfo.getRssi();
                }
            }
        }

        logger.debug("parent is {}, rate is {}", bestParentAp != null ? bestParentAp.getMac() : null, bestScore);

        return bestParentAp != null ? bestParentAp.getMac() : null;
    }

    /**
     * Rates the link from the AP with the given mac through this candidate, returning -1.0 as soon
     * as any check fails.
     */
    private double calcCandidateRate(CandidateParentApInfo candiParentApInfo, Ap candiParentAp, String mac) {
        if (candiParentApInfo == null || candiParentAp == null || mac == null) {
            logger.error("Invalid input");
            return -1.0;
        }

        Ap ap = apMonitorService.getApByMac(mac);
        // When the requesting AP has status 2 or 4, a candidate passes only if its report has an
        // uptime within the last 30 seconds; other statuses skip this freshness check.
        if ((ap != null) && ((ap.getStatus() == 2) || (ap.getStatus() == 4))
                && ((candiParentApInfo.getUptime() == null)
                        || CommonUtils.isTimeoutExpired(candiParentApInfo.getUptime().getTime(), 30 * 1000))) {
            logger.debug("{} is not suitable now", candiParentAp.getMac());
            return -1.0;
        }

        try {
            if (mac.equals(candiParentAp.getMac())) {
                logger.debug("loop detected for {}, ignore this link", mac);
                return -1.0;
            }

            if (candiParentAp.getStatus() != 1) {
                logger.debug("{} is disconnected", candiParentAp.getMac());
                return -1.0;
            }

            // Realtime status is compared against enum ordinals, so only candidates stored as init
            // or configuring pass, and the stored integers must follow the RealtimeStatus
            // declaration order.
            if ((candiParentAp.getRealtimeStatus() != RealtimeStatus.init.ordinal()
                    && candiParentAp.getRealtimeStatus() != RealtimeStatus.configuring.ordinal())) {
                logger.debug("{} is not suitable now", candiParentAp.getMac());
                return -1.0;
            }

            if (FirstInfomRecord.isExit(candiParentAp.getMac())) {
                logger.debug("{} is not suitable now", candiParentAp.getMac());
                return -1.0;
            }

            // With 4 or more children, a candidate is kept only if getDisChildNum reports some
            // disconnected child. The stored childsNum counts the requester too and never falls
            // below 4: 2 children store 4, 5 children store 6. As a result, all candidates with
            // fewer than 4 children tie on this key.
            int childsNum = countChildAps(candiParentAp);
            if (childsNum >= 4) {
                if (meshTopologyService.getDisChildNum(candiParentAp) == 0) {
                    logger.debug("{} has too many({}) childs, ignore", candiParentAp.getMac(), childsNum);
                    return -1.0;
                }
                // some children are disconnected, so the candidate is still accepted
                else {
                    candiParentApInfo.setChildsNum((childsNum + 1) > 4 ? childsNum + 1 : 4);
                }
            } else {
                candiParentApInfo.setChildsNum((childsNum + 1) > 4 ? childsNum + 1 : 4);
            }

            StatCurrentAp statCurrentAp = statCurApRepository.findByApMac(candiParentAp.getMac());
            if (statCurrentAp == null) {
                logger.debug("Failed to find StatCurrentAp for {}", candiParentAp.getMac());
                return -1.0;
            }

            // brothersNum is childsNum + 1 because the requester would join the existing children;
            // calcWifiRate uses the smaller of the two APs' chain counts.
            double wifiRate = calcWifiRate(candiParentApInfo.getSnr(), childsNum + 1,
                    CommonUtils.getMeshChainNum(ap.getDevCap()), CommonUtils.getMeshChainNum(candiParentAp.getDevCap()));

            logger.debug("wifiRate is {}, brothersNum is {}", wifiRate, candiParentApInfo.getChildsNum());

            // A wired candidate counts as hop 0, and its score is the wireless rate capped at its
            // own LAN rate from StatCurrentAp.
            if (candiParentAp.getWirelessLinked() == false) {
                candiParentApInfo.setHop(0);

                return (wifiRate > statCurrentAp.getLanRate()) ? statCurrentAp.getLanRate() : wifiRate;
            } else {
                /*
                 * candidate is linked wirelessly: check its own uplink to its parent
                 */
                StatMeshInfo candiParentMeshInfo = statMeshInfoRepository.findByMac(candiParentAp.getMac());
                if (candiParentMeshInfo == null) {
                    logger.warn("Failed to find StatMeshInfo for {}", candiParentAp.getMac());
                    return -1.0;
                }

                /*
                 * try to get the parent's AP link rate
                 *
                 * 1. check uplink; 2. check ap connection status
                 */
                if (((candiParentMeshInfo.getUplinkInfo() == null)
                        || (candiParentMeshInfo.getUplinkInfo().getUptime() == null)
                        || CommonUtils.isTimeoutExpired(candiParentMeshInfo.getUplinkInfo().getUptime().getTime(), 60 * 1000))) {
                    logger.debug("{} is not suitable now", candiParentAp.getMac());
                    return -1.0;
                }

                // Hop comes from the topology service; negative values and values of 3 or more are
                // rejected, which limits how deep the chain can grow.
                int hop = meshTopologyService.getHop(candiParentAp.getMac());
                if (hop < 0 || hop >= 3) {
                    logger.debug("to many hops({})", hop);
                    return -1.0;
                }

                // updateParentLink recomputes the candidate's apRate and lanRate along its own
                // uplink chain, and these are read just below; if it fails, the candidate is
                // dropped.
                if (!updateParentLink(candiParentAp, candiParentMeshInfo, mac)) {
                    logger.debug("{} is not suit for {}", candiParentAp.getMac(), mac);
                    return -1.0;
                }
                candiParentApInfo.setHop(hop);

                logger.debug("candiParentMeshInfo.getApRate() is {}", candiParentMeshInfo.getApRate());
                // Example: wifiRate 100 with candidate apRate 100 gives 100*100/200*0.7 = 35, and
                // the result is then capped at the chain's LAN rate.
                double combineRate = combineRates(wifiRate, candiParentMeshInfo.getApRate());

                logger.debug("apRate is {}, hop is {}", combineRate, candiParentApInfo.getHop());

                return (combineRate > candiParentMeshInfo.getLanRate()) ? candiParentMeshInfo.getLanRate()
                        : combineRate;
            }
        } catch (Exception e) {
            // Any exception during scoring is logged and falls through to the -1.0 below.
            logger.warn(e.toString(), e);
        }

        return -1.0;
    }

    /**
     * Recursively sets apRate and lanRate on statMeshInfo for ap's link to its configured parent,
     * climbing parent links until it reaches a wired parent. mac is the requesting AP, and a
     * parent equal to it is refused. Returns true only if every level succeeds.
     */
    private boolean updateParentLink(Ap ap, StatMeshInfo statMeshInfo, String mac) {
        if (ap == null || statMeshInfo == null || mac == null) {
            logger.error("Invaid input");
            return false;
        }
        // An offline AP or parent, a missing parent configuration, or an unknown parent sets
        // apRate to 0. The loop exit and the missing-StatCurrentAp exit leave apRate unchanged.
        if (ap.getStatus() != 1) {
            statMeshInfo.setApRate(0.0);
            return false;
        }

        MeshConf meshConf = ap.getMeshConf();
        if (meshConf == null || meshConf.getParentApMac() == null) {
            logger.error("{} missing parentAp configure", ap.getMac());
            statMeshInfo.setApRate(0.0);
            return false;
        }

        Ap parentAp = apRepository.findByMac(meshConf.getParentApMac());
        if (parentAp == null) {
            logger.error("parentAp {} of {} not exist", meshConf.getParentApMac(), ap.getMac());
            statMeshInfo.setApRate(0.0);
            return false;
        }

        if (mac.equals(parentAp.getMac())) {
            logger.debug("loop detected for {}, ignore this link", mac);
            return false;
        }
        logger.debug("parent of {} is {}", ap.getMac(), parentAp.getMac());

        if (parentAp.getStatus() != 1) {
            statMeshInfo.setApRate(0.0);
            return false;
        }

        StatCurrentAp statCurrentAp = statCurApRepository.findByApMac(parentAp.getMac());
        if (statCurrentAp == null) {
            logger.debug("Failed to find statCurrentAp for {}", parentAp.getMac());
            return false;
        }

        // ap is already a child of parentAp, so brothersNum is the parent's current child count
        // without +1; if the parent lists no children, calcWifiRate gets 0 and returns 0.
        double wifiRate = calcWifiRate(statMeshInfo.getUplinkInfo().getSnr(), countChildAps(parentAp),
                CommonUtils.getMeshChainNum(ap.getDevCap()), CommonUtils.getMeshChainNum(parentAp.getDevCap()));
        logger.debug("wifiRate is {}", wifiRate);
        logger.debug(parentAp.getWirelessLinked() + "");
        // A wired parent ends the recursion: the chain's LAN rate is taken from the parent's
        // StatCurrentAp, and apRate is this single wireless hop.
        if (parentAp.getWirelessLinked() == false) {
            statMeshInfo.setLanRate(statCurrentAp.getLanRate());
            statMeshInfo.setApRate(wifiRate);
            logger.debug("" + statMeshInfo.getMac() + " " + statMeshInfo.getLanRate() + " " + statMeshInfo.getApRate());
        } else {
            StatMeshInfo parentMeshInfo = statMeshInfoRepository.findByMac(meshConf.getParentApMac());
            if (parentMeshInfo == null) {
                statMeshInfo.setApRate(0.0);
                return false;
            }

            // The recursion fills parentMeshInfo first; this level then inherits its lanRate and
            // combines its apRate with the local wireless rate.
            if (!updateParentLink(parentAp, parentMeshInfo, mac)) {
                return false;
            }

            statMeshInfo.setLanRate(parentMeshInfo.getLanRate());
            statMeshInfo.setApRate(combineRates(wifiRate, parentMeshInfo.getApRate()));
        }

        return true;
    }

    /**
     * Merges two serial link rates as product over sum, scaled by EFFICIENCY_FACTOR. For example,
     * 200 and 50 give 10000/250 = 40, times 0.7 = 28. Two zero rates give 0/0, which is NaN and
     * fails the score > 0 test in the election.
     */
    private double combineRates(double wifiRate, double uplinkAPRate) {
        return wifiRate * uplinkAPRate / (wifiRate + uplinkAPRate) * EFFICIENCY_FACTOR;
    }

    /**
     * Takes the last RATE_TABLE row whose SNR threshold is at or below snr, multiplies by the
     * smaller chain count and divides by brothersNum. Example: snr 22, chains 2 and 3, 4 brothers:
     * rows up to 20 match, so 175*2 = 350, divided by 4 = 87.5. An snr below 5 gives 0.
     */
    private double calcWifiRate(int snr, int brothersNum, int clientDevCap, int parentDevCap) {
        double rate = 0.0;

        if (brothersNum <= 0) {
            logger.warn("Invalid brothersNum {}", brothersNum);
            return 0;
        }

        int devCap = Math.min(clientDevCap, parentDevCap);

        // SNR is sorted in ascending order
        for (int i = 0; i < RATE_TABLE.length; ++i) {
            if (snr >= RATE_TABLE[i][0]) {
                rate = devCap * RATE_TABLE[i][1];
            } else
                break;
        }

        rate /= brothersNum;

        return rate;
    }

    /**
     * Counts entries in the AP's configured child MAC list; returns 0 when there is no mesh config
     * or no list.
     */
    private int countChildAps(Ap ap) {
        MeshConf meshConf = ap.getMeshConf();

        if ((meshConf == null) || (meshConf.getChildApMacs() == null)) {
            return 0;
        } else {
            return meshConf.getChildApMacs().size();
        }
    }

    @Override
    public OperationResult sendMeshSetting(MeshSetting setting, String site, int operationType) {
        Map<String, String> macs = new HashMap<String, String>();
        List<Ap> list = apRepository.findBySiteAndAdopted(site, true);

        if (!CollectionUtils.isEmpty(list)) {
            for (Ap ap : list) {
                macs.put(ap.getMac(), ap.getMac());
                Mesh mesh = new Mesh();
                mesh.setIsNewConfig(0);

                ConfigMesh configMesh = new ConfigMesh();
                // Wirelessly linked APs always get mesh enabled; only wired APs follow the site's
                // meshEnable flag.
                if (ap.getWirelessLinked()) {
                    configMesh.setEnable(1);
                } else {
                    configMesh.setEnable(setting.isMeshEnable() ? 1 : 0);
                }
                mesh.setConfigMesh(configMesh);

                ConfigTargetIP configTargetIP = new ConfigTargetIP();
                configTargetIP.setEnable(setting.getDefGatewayEnable());
                configTargetIP.setTargetIP(setting.getGateway());
                mesh.setConfigTargetIP(configTargetIP);

                /*
                 * send new config list
                 */
                if (operationType == 1) {
                    mesh.setIsNewConfig(1);
                    mesh.setConfigChildAPList(globalSettingService.createChildApConfigs(ap.getMeshConf(), site));
                }

                sendMeshConfig(ap, mesh, operationType);
            }
        }

        return CommonResponses.SUCCESS_RESULT;
    }

    @Override
    public OperationResult mesh2WiredHandler(Ap ap, String site) {
        MeshSetting mesh = meshSettingRepository.findByKeyAndSite("mesh", site);

        if (mesh == null) {
            logger.error("Failed to get meshSetting for site {}", site);
            return CommonResponses.NOT_FOUND;
        }

        if (mesh.isMeshEnable()) {
            logger.debug("Now mesh is on");
            return CommonResponses.SUCCESS_RESULT;
        }

        Mesh configMeshSetting = new Mesh();
        ConfigMesh configMesh = new ConfigMesh();
        configMesh.setEnable(0);
        configMeshSetting.setConfigMesh(configMesh);
        return sendMeshConfig(ap, configMeshSetting, 0);
    }

    /**
     * Passes the config to recordService under key "mesh" only for mesh-capable APs with status 1.
     * Other APs get SUCCESS with nothing sent, and null inputs get INVALID_PARAMETER.
     */
    private OperationResult sendMeshConfig(Ap ap, Mesh configMeshSetting, int operationType) {
        OperationResult result = null;
        if (ap == null || configMeshSetting == null) {
            logger.warn("Invalid input");
            result = CommonResponses.INVALID_PARAMETER_RESULT;
            return result;
        }

        if (!CommonUtils.supportsMesh(ap.getDeviceMisc())) {
            logger.debug("No need to send mesh global setting msg to those unsupport mesh aps");
            result = CommonResponses.SUCCESS_RESULT;
            return result;
        }

        if (ap.getStatus() != 1) {
            logger.debug("No need to send mesh global setting msg to those disconnected aps");
            result = CommonResponses.SUCCESS_RESULT;
            return result;
        }
        String mac = ap.getMac();

        // For a mesh-off operation, a wirelessly linked AP is not sent the config; it is handled
        // as disconnected and removed from the cache store instead.
        if (operationType == 0) {
            if (ap.getWirelessLinked()) {
                logger.debug("ignore wireless connected aps for send mesh off msg");
                apMonitorService.handleDisconnectedAp(mac, true);
                CacheTask.cacheStore.deleteAp(mac);
                result = CommonResponses.SUCCESS_RESULT;
                return result;
            }
        }

        recordService.refreshRecord(mac, "mesh", configMeshSetting);
        return CommonResponses.SUCCESS_RESULT;
    }
}
