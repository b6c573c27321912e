/*
 * Keeps AP records in the repository in step with what the APs report and what users change, and
 * drives the device layer for adoption, settings, reboot, forget and upgrade. Reports come in
 * through cacheAp and refreshAp(s), which copy monitor info onto the record under LockRegistry's
 * lock for the AP's MAC. User changes go through updateAp, which re-reads the record under that
 * lock, applies one ApChange and saves it; pushApConfig then rebuilds the AP's configuration
 * record and raises its setting version. Batch adoption, upgrades and firmware downloads run on
 * the cached executor, with online upgrade and download state held in upgradeStatuses and
 * upgradeTaskHandles under lock. The second half serves the dispatcher's (ControlType, JSONObject)
 * requests: each reads "params", finds the target AP by MAC or id, and calls the typed methods
 * above.
 */
package com.elranex.eap.monitor.monitor.service.impl;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.converter.ApDataConverter;
import com.elranex.eap.device.AbstractDevice;
import com.elranex.eap.device.DeviceContext;
import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.cloud.ModelFw;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.eap.LedStatus;
import com.elranex.eap.domain.eap.LogInfo;
import com.elranex.eap.domain.eap.RogueAp;
import com.elranex.eap.domain.eap.StatCurrentAp;
import com.elranex.eap.domain.eap.StatCurrentSsid;
import com.elranex.eap.domain.eap.bean.AdoptInfo;
import com.elranex.eap.domain.eap.bean.ApMonitorInfo;
import com.elranex.eap.domain.eap.bean.BindVlan;
import com.elranex.eap.domain.eap.bean.IpSetting;
import com.elranex.eap.domain.eap.bean.LanPortSetting;
import com.elranex.eap.domain.eap.bean.LoadBalance;
import com.elranex.eap.domain.eap.bean.Location;
import com.elranex.eap.domain.eap.bean.Radio;
import com.elranex.eap.domain.eap.bean.RssiThreshold;
import com.elranex.eap.domain.eap.bean.SsidOverride;
import com.elranex.eap.domain.eap.bean.TrunkSetting;
import com.elranex.eap.domain.eapsetting.BindVlansEntry;
import com.elranex.eap.domain.eapsetting.Led;
import com.elranex.eap.domain.eapsetting.SystemConfig;
import com.elranex.eap.domain.eapstats.DeviceMisc;
import com.elranex.eap.domain.eapstats.MeshInfo;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.Region;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.globalsetting.UserAccountSetting;
import com.elranex.eap.domain.globalsetting.WlanGroup;
import com.elranex.eap.domain.mesh.bean.MeshConf;
import com.elranex.eap.domain.mesh.bean.MeshFailoverRecord;
import com.elranex.eap.domain.mesh.bean.MeshState;
import com.elranex.eap.domain.mesh.pojo.ChildAP;
import com.elranex.eap.domain.mesh.pojo.IsolatedAP;
import com.elranex.eap.domain.message.Authentication;
import com.elranex.eap.domain.message.UpgradeMsg;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.monitor.events.MonitorEvents;
import com.elranex.eap.monitor.firmware.DownloadCallback;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingServiceI;
import com.elranex.eap.monitor.globalsetting.service.RegionServiceI;
import com.elranex.eap.monitor.globalsetting.service.WlanGroupServiceI;
import com.elranex.eap.monitor.mesh.service.MeshParentService;
import com.elranex.eap.monitor.mesh.service.MeshTopologyService;
import com.elranex.eap.monitor.monitor.cache.CacheAp;
import com.elranex.eap.monitor.monitor.cache.CacheTask;
import com.elranex.eap.monitor.monitor.cache.ClientConnection;
import com.elranex.eap.monitor.monitor.realtime.AdoptInfoCache;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatus;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatusCache;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.monitor.monitor.repo.ClientRepository;
import com.elranex.eap.monitor.monitor.repo.LogRepository;
import com.elranex.eap.monitor.monitor.repo.StatCurApRepository;
import com.elranex.eap.monitor.monitor.repo.StatCurSsidRepository;
import com.elranex.eap.monitor.monitor.service.ApService2;
import com.elranex.eap.monitor.monitor.service.ClientServiceI;
import com.elranex.eap.monitor.monitor.service.RogueServiceI;
import com.elranex.eap.monitor.monitor.upgrade.UpgradeStartTimes;
import com.elranex.eap.monitor.monitor.upgrade.UpgradeTimeoutTask;
import com.elranex.eap.monitor.record.service.RecordService;
import com.elranex.eap.monitor.record.service.VersionManager;
import com.elranex.eap.monitor.record.task.ConfigSender;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.model.ModelCache;
import com.elranex.eap.util.region.RegionUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.concurrent.mongo.MongodbWriteLockHolder;
import com.elranex.eap.domain.system.UpgradeWarning;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.monitor.compatibility.service.UpgradeWarningServiceI;
import com.elranex.eap.monitor.monitor.realtime.AdoptStatusStore;
import com.elranex.eap.monitor.monitor.realtime.ModelStatusStore;
import com.elranex.eap.monitor.monitor.upgrade.SingleUpgradeResult;
import com.elranex.eap.monitor.monitor.upgrade.UpgradeProgress;
import com.elranex.eap.monitor.monitor.upgrade.validation.UpgradeFileValidator;
import com.elranex.eap.multicontrol.ParamKeys;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.file.FileUtil;
import com.elranex.eap.util.region.CountryCode;
import com.elranex.eap.util.spring.WebApplicationContextHolder;
import com.elranex.eap.util.validator.Validator;
import net.sf.json.JSONArray;

/**
 * The AP service: AP records in the Mongo repository, their live state in the realtime caches,
 * and adoption, settings, reboot, forget and upgrade sent to the APs through the device layer.
 * Status values of an AP record: 0 disconnected, 1 connected, 2 pending, 4 isolated (mesh).
 */
@Service("apService")
public class ApService extends AbstractFilterService<Ap> implements ApService2 {

    static final Logger log = LoggerFactory.getLogger(ApService.class);

    /**
     * Firmware folder under eap.home; each model has a sub-folder named by fwFolderName.
     */
    static final String FIRMWARE_DIR = "data" + File.separator + "firmware";

    /**
     * Site value of a record that belongs to no site yet. Several checks below treat it as no
     * site: pushApConfig and refreshAp do not bind an AP to it, and generateConfigAp replaces it
     * with the caller's site.
     */
    static final String PENDING_SITE = "PENDING-SITE";

    /**
     * Sequence id of setting messages that carry data only (no setting version); the setting
     * reply handler ignores their successful replies.
     */
    static final int DATA_SEQUENCE_ID = 0x10006;

    /**
     * Used by setName and setApName; a 65-character name is refused with AP_NAME_LENGTH_ERROR.
     */
    private static final int MAX_AP_NAME_LENGTH = 64;

    /**
     * Bounds each walk up or down the recorded mesh links (ancestor and offspring upgrade checks,
     * child disconnect), so a cycle in the parent and child MACs ends after 16 steps instead of
     * looping; a chain deeper than 16 hops is cut off there.
     */
    private static final int MAX_MESH_DEPTH = 16;

    /**
     * Guards upgradeStatuses and upgradeTaskHandles.
     */
    final Object lock = new Object();

    /**
     * Upgrade status of each EAP, keyed by the name the upgrade was registered under.
     */
    final Map<String, UpgradeStatus> upgradeStatuses = new HashMap<>();

    /**
     * Download and upgrade futures of each model, keyed by model and model version.
     */
    final Map<String, UpgradeTaskHandle> upgradeTaskHandles = new HashMap<>();

    /**
     * Locating (LED blinking) state of each AP by MAC; it lasts until it is switched off.
     */
    final Map<String, Boolean> locatingStatuses = new ConcurrentHashMap<>();

    /**
     * Runs the adoption, upgrade and download tasks.
     */
    final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * The AP records. Most writes below first find the record, then read it again by MAC under
     * LockRegistry's lock for that MAC and save it inside the lock.
     */
    @Autowired
    ApRepository apRepository;

    /**
     * Current statistic per AP; refreshAp replaces it and clearStatistics deletes it.
     */
    @Autowired
    StatCurApRepository statCurApRepository;

    /**
     * Current SSID statistics per AP; refreshAp deletes the old ones and saves the new list.
     */
    @Autowired
    StatCurSsidRepository statCurSsidRepository;

    /**
     * Client records, deleted per AP and site by deleteApStats.
     */
    @Autowired
    ClientRepository clientRepository;

    /**
     * Logs reported by the APs; refreshAp only adds to it.
     */
    @Autowired
    LogRepository logRepository;

    /**
     * Stored newest-firmware records per model, read by the online check and by every online
     * upgrade request.
     */
    @Autowired
    ModelFwService modelFwService;

    /**
     * The setting versions of the APs (bean versionService).
     */
    @Autowired
    @Lazy
    VersionManager settingService;

    /**
     * initApRecord in pushApConfig rebuilds an AP's configuration record; deleteRecord removes it
     * on forget.
     */
    @Autowired
    @Lazy
    RecordService recordService;

    /**
     * Gives the site's user account (refreshApCredential) and the site's LED setting
     * (setApLedStatus).
     */
    @Autowired
    @Lazy
    GlobalSettingServiceI globalSettingService;

    /**
     * Gives a site's default WLAN groups when generateConfigAp fills an AP's missing groups.
     */
    @Autowired
    @Lazy
    WlanGroupServiceI wlanGroupService;

    /**
     * Gives the region of the thread's site for the default radios.
     */
    @Autowired
    @Lazy
    RegionServiceI regionService;

    /**
     * Stores the clients that the informs cached (built ClientService).
     */
    @Autowired
    @Lazy
    ClientServiceI clientServiceI;

    /**
     * Stores the rogue APs that the informs cached.
     */
    @Autowired
    @Lazy
    RogueServiceI rogueServiceI;

    /**
     * Its getHopMap orders both forgetApsByHop and upgrade by mesh hop.
     */
    @Autowired
    @Lazy
    MeshTopologyService meshOperationService;

    /**
     * Used only in adoptByMac, to elect a parent when none is given.
     */
    @Autowired
    @Lazy
    MeshParentService meshElectionService;

    // ~ Static helpers of the task classes ----------------------------------------------------

    /**
     * Adopts a wireless AP that has no link yet by its MAC: a parent AP is chosen (the given one,
     * else the elected one), the mesh relation is recorded on both records and the parent's
     * configuration is rebuilt so that it brings the child up; the credentials are kept for the
     * adoption by IP that follows once the child is reachable.
     */
    static OperationResponse adoptByMac(ApService service, String mac, String username, String password,
            String parentMac) {
        // The record is read here without the lock only to check it exists and to elect a parent;
        // it is read again under the lock before it changes.
        Ap ap = service.apRepository.findByMac(mac);
        if (ap == null) {
            return new OperationResponse(ResErrorCode.ADOPT_AP_NOT_EXIST);
        }
        // A given parentMac wins; only an empty one lets the election pick, and the election may
        // also come back empty, which fails the adoption.
        String parent = parentMac;
        if (StringUtil.isEmpty(parent)) {
            parent = service.meshElectionService.autoElectParentAp(ap, ap.getSite());
        }
        if (StringUtil.isEmpty(parent)) {
            log.debug("no parent can be elected for wireless ap {}", mac);
            return new OperationResponse(ResErrorCode.OPERATION_FAILED);
        }
        // The parent needs a record with status 1 (connected); a null status counts as not
        // connected.
        Ap parentAp = service.apRepository.findByMac(parent);
        if (parentAp == null || parentAp.getStatus() == null || parentAp.getStatus() != 1) {
            log.debug("parent {} of wireless ap {} is not connected", parent, mac);
            return new OperationResponse(ResErrorCode.OPERATION_FAILED);
        }
        // The child is marked connecting in the mesh state before any record changes, so adoptAp
        // refuses a second adoption of it while this one runs.
        MeshState.refreshConnecting(mac);
        AdoptInfo adoptInfo = new AdoptInfo(username, password);
        // The credentials go into the adopt cache as well as onto the record; adoptAfterDownload
        // and generateConfigAp read the cache first.
        AdoptInfoCache.putAdoptInfo(mac, adoptInfo);
        // Each record is changed under the lock of its own MAC, child first and parent second, and
        // the two locks are never held at the same time.
        synchronized (LockRegistry.getLock(mac)) {
            Ap child = service.apRepository.findByMac(mac);
            if (child != null) {
                // An existing mesh configuration keeps its other fields; only the parent MAC is
                // set.
                MeshConf meshConf = child.getMeshConf() == null ? new MeshConf() : child.getMeshConf();
                meshConf.setParentApMac(parent);
                child.setMeshConf(meshConf);
                child.setAdoptInfo(adoptInfo);
                service.apRepository.save(child);
            }
        }
        synchronized (LockRegistry.getLock(parent)) {
            parentAp = service.apRepository.findByMac(parent);
            if (parentAp != null) {
                MeshConf meshConf = parentAp.getMeshConf() == null ? new MeshConf() : parentAp.getMeshConf();
                // The children are a Set, so adopting the same child twice leaves one entry.
                Set<String> children = meshConf.getChildApMacs() == null ? new HashSet<String>()
                        : meshConf.getChildApMacs();
                children.add(mac);
                meshConf.setChildApMacs(children);
                parentAp.setMeshConf(meshConf);
                service.apRepository.save(parentAp);
            }
        }
        // parentAp is the copy read under the parent's lock, or null when the record vanished
        // meanwhile, in which case pushApConfig does nothing. The push is not a batch push, so a
        // connected parent gets its configuration at once.
        service.pushApConfig(parentAp, false);
        // OK here only means the parent was set up; the child has not been adopted yet.
        return new OperationResponse(ResErrorCode.OK);
    }

    /**
     * Sends the adopt request (EVENT_ADOPT with the credentials) to a pending AP that the device
     * layer knows; the AP then connects to the manage server and the adopt success or fail event
     * finishes the adoption.
     */
    static OperationResponse adoptByIp(ApService service, String mac, String ip, String username, String password,
            boolean wirelessLinked) {
        // The device layer, not the repository, decides whether adoption can start: an unknown
        // device, one already connecting or one that is not pending is refused before anything is
        // stored.
        AbstractDevice device = DeviceContext.getDevice(mac);
        if (device == null) {
            log.debug("device {} is not known to the device layer, can not adopt", mac);
            return new OperationResponse(ResErrorCode.ADOPT_AP_NOT_EXIST);
        }
        if (device.isConnecting()) {
            return new OperationResponse(ResErrorCode.AP_ALREADY_ADOPTING);
        }
        if (!device.isPending()) {
            log.debug("device {} is not pending, can not adopt", mac);
            return new OperationResponse(ResErrorCode.OPERATION_FAILED);
        }
        // The AP is bound to the caller's site only when it has no binding yet; an existing
        // binding is kept.
        if (SiteHolder.getApSite(mac) == null && SiteHolder.getThreadSite() != null) {
            SiteHolder.bindApAndSite(mac, SiteHolder.getThreadSite());
        }
        AdoptInfo adoptInfo = new AdoptInfo(username, password);
        // adoptStatus 1 marks the record as adopting; adoptAp and checkBatchAdoptPermission refuse
        // new adoptions while it is set.
        synchronized (LockRegistry.getLock(mac)) {
            Ap ap = service.apRepository.findByMac(mac);
            if (ap != null) {
                ap.setAdoptStatus(1);
                ap.setAdoptInfo(adoptInfo);
                service.apRepository.save(ap);
            }
        }
        Authentication authentication = new Authentication();
        authentication.setMac(mac);
        authentication.setIp(ip);
        authentication.setUserName(username);
        authentication.setPassword(password);
        // The device state is read right after the broadcast returns; if the device is then
        // neither connecting nor connected, the request counts as not taken.
        MonitorEvents.broadcastEvent(EventType.EVENT_ADOPT, Authentication.class, authentication, mac);
        if (!device.isConnecting() && !device.isConnected()) {
            log.debug("adopt request of {} was not taken by the device layer", mac);
            synchronized (LockRegistry.getLock(mac)) {
                Ap ap = service.apRepository.findByMac(mac);
                // The record goes to adoptStatus 2 only when it still says 1, so a status another
                // thread set in the meantime is not overwritten.
                if (ap != null && ap.getAdoptStatus() == 1) {
                    ap.setAdoptStatus(2);
                    service.apRepository.save(ap);
                }
            }
            return new OperationResponse(ResErrorCode.SEND_ADOPT_COMMAND_TIMEOUT);
        }
        // wirelessLinked appears only in this log line; it does not change what is sent.
        log.debug("adopt request sent to {} (wireless: {})", mac, wirelessLinked);
        return new OperationResponse(ResErrorCode.OK);
    }

    /**
     * Hands each AP to an AdoptApTask on the executor, pausing batch.adopt.frequency ms
     * (netty.properties) between two APs.
     */
    static void doBatchAdopt(ApService service, String username, String password, List<Ap> aps,
            ExecutorService executorService) {
        // The caller's site is captured here and handed to each task with its AP.
        String siteId = SiteHolder.getThreadSite();
        // An unset, empty or non-numeric setting gives 0, which means no pause between APs.
        int frequency = getNettyInt("batch.adopt.frequency", 0);
        for (Ap ap : aps) {
            executorService.execute(new AdoptApTask(service, siteId, ap, username, password));
            if (frequency > 0) {
                try {
                    // The pause follows every AP, the last one included, so n APs take about n
                    // times the setting before this returns.
                    Thread.sleep(frequency);
                } catch (InterruptedException e) {
                    // On interrupt the flag is set again and the APs not yet handed out are
                    // dropped.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * True while one of the MACs is being adopted: connecting in the device layer or mesh, or
     * still marked refreshing.
     */
    static boolean isAdoptProcessing(ApService service, List<String> macs) {
        // The device layer is asked once for the whole list; only when it has no connecting device
        // is each MAC checked in the adopt cache.
        if (DeviceContext.existConnectingDevice(macs)) {
            return true;
        }
        for (String mac : macs) {
            if (AdoptInfoCache.isRefreshing(mac)) {
                return true;
            }
        }
        return false;
    }

    /**
     * After the firmware an AP needs was downloaded, the AP is adopted with its cached or stored
     * credentials.
     */
    static void adoptAfterDownload(ApService service, Ap ap) {
        // Cached credentials win over the ones stored on the record.
        AdoptInfo adoptInfo = AdoptInfoCache.getAdoptInfo(ap.getMac());
        if (adoptInfo == null) {
            adoptInfo = ap.getAdoptInfo();
        }
        if (adoptInfo == null) {
            log.debug("no credentials to adopt {} after download", ap.getMac());
            return;
        }
        // A null wirelessLinked counts as wired.
        boolean wireless = ap.getWirelessLinked() != null && ap.getWirelessLinked();
        // A refusal from adoptByIp is dropped; nothing is returned to the caller.
        adoptByIp(service, ap.getMac(), ap.getIp(), adoptInfo.getUsername(), adoptInfo.getPassword(), wireless);
    }

    /**
     * The folder name of a model and model version ("EAP225 3.0" gives "EAP225_3.0").
     */
    static String fwFolderName(String modelModelVersion) {
        // Only the ends are trimmed; each inner space becomes '_', so "EAP 225 3.0" gives
        // "EAP_225_3.0".
        return modelModelVersion == null ? null : modelModelVersion.trim().replace(' ', '_');
    }

    /**
     * The model and model version of a firmware folder name, the reverse of fwFolderName: the
     * last '_' becomes the space between model and model version.
     */
    static String restoreModelModelVersion(String folderName) {
        if (folderName == null) {
            return null;
        }
        // Only the last '_' turns back into a space: "EAP225_3.0" gives "EAP225 3.0", and
        // "EAP_225_3.0" gives "EAP_225 3.0".
        int index = folderName.lastIndexOf('_');
        // A name without '_' is returned unchanged.
        if (index < 0) {
            return folderName;
        }
        return folderName.substring(0, index) + " " + folderName.substring(index + 1);
    }

    static String firmwareHome() {
        // Without the eap.home system property the folder is relative to the working directory,
        // for example ./data/firmware on Unix.
        return System.getProperty("eap.home", ".") + File.separatorChar + FIRMWARE_DIR;
    }

    private static int getNettyInt(String key, int defaultValue) {
        // ConfigurationLoader.load is called on every read; the value is trimmed before parsing,
        // so " 500 " gives 500.
        String value = ConfigurationLoader.load("netty.properties").getProperty(key);
        if (StringUtil.isEmpty(value)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            log.warn("invalid value {} of {} in netty.properties", value, key);
            return defaultValue;
        }
    }

    // ~ Lookup ---------------------------------------------------------------------------------

    /**
     * Callers pass either the record id or the MAC; the id is tried first.
     */
    private Ap findAp(String idOrMac) {
        if (StringUtil.isEmpty(idOrMac)) {
            return null;
        }
        // findOne looks the value up as a record id; only when that misses is it tried as a MAC,
        // so an id match always wins.
        Ap ap = apRepository.findOne(idOrMac);
        if (ap == null) {
            ap = apRepository.findByMac(idOrMac);
        }
        return ap;
    }

    @Override
    public Ap getApDetail(String mac) {
        // An empty MAC gives null without a query.
        if (StringUtil.isEmpty(mac)) {
            return null;
        }
        return apRepository.findByMac(mac);
    }

    @Override
    public Ap getAp(String mac) {
        // Unlike getApDetail, this also accepts a record id.
        return findAp(mac);
    }

    @Override
    public Ap getApByMac(String mac) {
        return getApDetail(mac);
    }

    @Override
    public List<Ap> getAps() {
        // findAll's result is copied into a List.
        return CollectionUtil.toList(apRepository.findAll());
    }

    @Override
    public List<Ap> getAdoptAps() {
        return apRepository.findByAdopted(true);
    }

    @Override
    public List<Ap> getSiteAdoptedAps(String site) {
        return apRepository.findBySiteAndAdopted(site, true);
    }

    @Override
    public List<Ap> getList(QueryPage queryPage) {
        // The three shorter overloads pass null for what they lack and all end in the repository's
        // filter query.
        return getList(queryPage, null, null, null);
    }

    @Override
    public List<Ap> getList(QueryPage queryPage, QuerySort sort) {
        return getList(queryPage, sort, null, null);
    }

    @Override
    public List<Ap> getList(QueryPage queryPage, List<QueryFilter> andFilters, List<QueryFilter> orFilters) {
        return getList(queryPage, null, andFilters, orFilters);
    }

    @Override
    public List<Ap> getList(QueryPage queryPage, QuerySort sort, List<QueryFilter> andFilters,
            List<QueryFilter> orFilters) {
        return apRepository.getByFilters(queryPage, sort, andFilters, orFilters);
    }

    @Override
    public long count(List<QueryFilter> andFilters, List<QueryFilter> orFilters) {
        return apRepository.countByFilters(andFilters, orFilters);
    }

    @Override
    public List<Ap> getMapAps(String mapId) {
        return apRepository.findByLocation_mapId(mapId);
    }

    /**
     * Adopted APs of the current site that are not placed on a map.
     */
    @Override
    public List<Ap> getUnLocatedAps() {
        List<Ap> result = new ArrayList<>();
        // A record without a location, or with one not marked located, counts as unlocated.
        List<Ap> aps = getSiteAdoptedAps(SiteHolder.getThreadSite());
        if (aps != null) {
            for (Ap ap : aps) {
                if (ap.getLocation() == null || !ap.getLocation().isLocated()) {
                    result.add(ap);
                }
            }
        }
        return result;
    }

    @Override
    public List<Ap> getApsByModel(String model) {
        return apRepository.findByModel(model);
    }

    @Override
    public List<Ap> getConnectedApsByModel(String model) {
        return apRepository.findByStatusAndModel(1, model);
    }

    @Override
    public List<Ap> getConnectedApsByModelModelVersion(String modelModelVersion) {
        return apRepository.findByStatusAndModelModelVersion(1, modelModelVersion);
    }

    @Override
    public List<Ap> getConnectedAps() {
        return apRepository.findByStatus(1);
    }

    @Override
    public List<Ap> getSiteConnectedAps(String currentSite) {
        return apRepository.findBySiteAndStatus(currentSite, 1);
    }

    /**
     * Adopted APs that lost their connection.
     */
    @Override
    public List<Ap> getDisconnectedAps() {
        // Status-0 records are filtered down to the adopted ones.
        return onlyAdopted(apRepository.findByStatus(0));
    }

    @Override
    public List<Ap> getSiteDisconnectedAps(String site) {
        return onlyAdopted(apRepository.findBySiteAndStatus(site, 0));
    }

    /**
     * A null list gives an empty list, never null.
     */
    private static List<Ap> onlyAdopted(List<Ap> aps) {
        List<Ap> result = new ArrayList<>();
        if (aps != null) {
            for (Ap ap : aps) {
                if (ap.isAdopted()) {
                    result.add(ap);
                }
            }
        }
        return result;
    }

    /**
     * Pending APs that may be adopted from the current site: wired ones, and wireless ones that a
     * mesh parent of this site reported (their wireless pending sites hold the site).
     */
    @Override
    public List<Ap> getPendingAps() {
        // The site comes from the calling thread; with no thread site, no wireless AP is filtered
        // out.
        String site = SiteHolder.getThreadSite();
        List<Ap> result = new ArrayList<>();
        List<Ap> aps = apRepository.findByStatus(2);
        if (aps == null) {
            return result;
        }
        for (Ap ap : aps) {
            // Adopted records are skipped even when their status is 2.
            if (ap.isAdopted()) {
                continue;
            }
            boolean wireless = ap.getWirelessLinked() != null && ap.getWirelessLinked();
            // A wireless AP with no pending-site set is offered to every site; one whose set lacks
            // this site is hidden from it.
            if (wireless && site != null && ap.getWirelessPendingSite() != null
                    && !ap.getWirelessPendingSite().contains(site)) {
                continue;
            }
            result.add(ap);
        }
        return result;
    }

    @Override
    public List<Ap> getSiteIsolatedAps(String site) {
        return apRepository.findBySiteAndStatus(site, 4);
    }

    @Override
    public List<Ap> getSiteAndWlanAdoptedAps(String site, String wlanId) {
        List<Ap> result = new ArrayList<>();
        List<Ap> aps = getSiteAdoptedAps(site);
        if (aps == null) {
            return result;
        }
        for (Ap ap : aps) {
            // A null wlanId keeps every adopted AP of the site; otherwise an AP matches on either
            // radio's group or on its own wlanId field.
            if (wlanId == null || wlanId.equals(ap.getWlanGroupId2G()) || wlanId.equals(ap.getWlanGroupId5G())
                    || wlanId.equals(ap.getWlanId())) {
                result.add(ap);
            }
        }
        return result;
    }

    @Override
    public Ap getWlanGroupIdByMac(String apMac) {
        return getApDetail(apMac);
    }

    /**
     * APs using the WLAN group on one radio: radio 0 is 2.4 GHz, any other 5 GHz.
     */
    @Override
    public List<Ap> getApWithWlanGroup(String wlanId, Integer radioId) {
        // A null radioId is treated as 2.4 GHz.
        if (radioId == null || radioId == 0) {
            return apRepository.findByWlanGroupId2G(wlanId);
        }
        return apRepository.findByWlanGroupId5G(wlanId);
    }

    /**
     * Adopted APs whose firmware the controller does not support.
     */
    @Override
    public List<Ap> getApNeedToUpgrade() {
        List<Ap> result = new ArrayList<>();
        for (Ap ap : getAdoptAps()) {
            // A null needUpgrade counts as false.
            if (Boolean.TRUE.equals(ap.getNeedUpgrade())) {
                result.add(ap);
            }
        }
        return result;
    }

    @Override
    public String getApIp(String apMac) {
        Ap ap = getApDetail(apMac);
        return ap == null ? null : ap.getIp();
    }

    @Override
    public String getSiteByApMac(String apMac) {
        // The in-memory site binding wins; the stored site is read only when there is no binding.
        String site = SiteHolder.getApSite(apMac);
        if (site != null) {
            return site;
        }
        Ap ap = getApDetail(apMac);
        return ap == null ? null : ap.getSite();
    }

    @Override
    public long countMeshAp(List<QueryFilter> queryFilter, List<QueryFilter> meshFilter) {
        return apRepository.countMeshAp(queryFilter, meshFilter);
    }

    @Override
    public List<Ap> getMeshAp(QueryPage queryPage, QuerySort querySort, List<QueryFilter> queryFilter,
            List<QueryFilter> meshFilter) {
        return apRepository.getMeshAp(queryPage, querySort, queryFilter, meshFilter);
    }

    // ~ Discovery, caching and refresh ---------------------------------------------------------

    /**
     * Stores a discovered AP as pending (or refreshes a pending one). adoptResult is the
     * discovery handler's verdict: 2 marks an AP managed by another controller (managed mark 2),
     * 1 an AP that belongs to this controller, which is adopted again at once when its record
     * still holds its site and credentials; -1 is a plain pending AP.
     */
    @Override
    public boolean cacheAp(String mac, ApMonitorInfo monitorInfo, int adoptResult) {
        // An empty MAC or missing monitor info returns false without touching anything.
        if (StringUtil.isEmpty(mac) || monitorInfo == null) {
            return false;
        }
        Ap readopt = null;
        // Read, change and save of the record happen under the MAC's lock, so they do not
        // interleave with other code that takes the same lock.
        synchronized (LockRegistry.getLock(mac)) {
            Ap ap = apRepository.findByMac(mac);
            if (ap == null) {
                // A first sighting creates a record named after its MAC, not adopted, in the
                // pending site and with adoptStatus 2.
                ap = new Ap();
                ap.setMac(mac);
                ap.setName(mac);
                ap.setAdopted(false);
                ap.setSite(PENDING_SITE);
                ap.setAdoptStatus(2);
            }
            applyMonitorInfo(ap, monitorInfo);
            // Every discovery sets status 2 (pending), also on a record that was adopted before.
            ap.setStatus(2);
            ap.setRealtimeStatus(RealtimeStatus.init.getValue());
            boolean wireless = ap.getWirelessLinked() != null && ap.getWirelessLinked();
            if (wireless) {
                ap.setStatusWireless(2);
            }
            if (adoptResult == 2) {
                ap.setManagedMark(2);
            } else if (ap.getManagedMark() == 2) {
                ap.setManagedMark(0);
            }
            // The compatibility verdict is stored on the record as needUpgrade and also as the
            // realtime cache flag under the MAC.
            boolean compatible = ModelCache.firmwareCompatible(monitorInfo);
            ap.setNeedUpgrade(!compatible);
            RealtimeStatusCache.setFlag(mac, compatible);
            apRepository.save(ap);
            // Re-adoption needs all three: verdict 1, stored credentials and a real site. Inside
            // the lock the record is only remembered.
            if (adoptResult == 1 && ap.getAdoptInfo() != null && !PENDING_SITE.equals(ap.getSite())) {
                readopt = ap;
            }
        }
        // The re-adoption starts only after the record is saved and the lock released; the AP is
        // first bound to its stored site so the adoption keeps that site.
        if (readopt != null) {
            SiteHolder.bindApAndSite(mac, readopt.getSite());
            // A null wirelessLinked counts as false here.
            autoAdoptAp(mac, readopt.getIp(), readopt.getAdoptInfo().getUsername(),
                    readopt.getAdoptInfo().getPassword(), Boolean.TRUE.equals(readopt.getWirelessLinked()));
        }
        return true;
    }

    /**
     * Puts the AP's reported state into the monitor cache; refreshAps writes it to the database.
     * The uptime in seconds is kept when the monitor info has none.
     */
    @Override
    public boolean cacheAp(String mac, ApMonitorInfo monitorInfo, StatCurrentAp statCurrentAp,
            List<Client> activeClients, List<StatCurrentSsid> ssidStats, List<RogueAp> rogueAps,
            List<LogInfo> logs, long uptime) {
        if (StringUtil.isEmpty(mac) || monitorInfo == null) {
            return false;
        }
        // An empty uptime is replaced with the argument as decimal text, so 3600 becomes "3600".
        if (StringUtil.isEmpty(monitorInfo.getUptime())) {
            monitorInfo.setUptime(String.valueOf(uptime));
        }
        // Nothing is written to the database here; refreshAps writes it later from the same cache
        // store.
        CacheTask.cacheStore.cache(mac, monitorInfo, statCurrentAp, activeClients, ssidStats, rogueAps, logs);
        return true;
    }

    /**
     * Writes every AP held in the monitor cache to the database as connected, then the cached
     * clients (the client service marks the ones no longer reported inactive) and rogue APs.
     */
    @Override
    public boolean refreshAps() {
        Map<String, CacheAp> cached = CacheTask.cacheStore.getCacheMap();
        // A null cache map means there is nothing to write, which still counts as success.
        if (cached == null) {
            return true;
        }
        // The loop walks a copy of the map, so entries other threads add or remove meanwhile do
        // not disturb it.
        for (Map.Entry<String, CacheAp> entry : new HashMap<>(cached).entrySet()) {
            CacheAp cacheAp = entry.getValue();
            // Entries without monitor info are skipped.
            if (cacheAp == null || cacheAp.getAmi() == null) {
                continue;
            }
            // Each cached AP is written as online, with no client connection.
            refreshAp(entry.getKey(), cacheAp.getAmi(), cacheAp.getSca(), cacheAp.getScss(), cacheAp.getLogs(),
                    true, null);
        }
        // Clients and rogue APs are written after all APs, from the store's own maps.
        clientServiceI.refreshClients(CacheTask.cacheStore.getClientMap());
        rogueServiceI.refreshRogueAps(new ArrayList<>(CacheTask.cacheStore.getRogueMap().values()));
        return true;
    }

    /**
     * Writes an AP's reported state: monitor info, status (1 when online, 0 when lost), traffic
     * and client counts, and replaces its current AP and SSID statistics; logs are added.
     */
    @Override
    public boolean refreshAp(String apMac, ApMonitorInfo monitorInfo, StatCurrentAp statCurrentAp,
            List<StatCurrentSsid> ssidStats, List<LogInfo> logs, boolean online,
            ClientConnection clientConnection) {
        // The site is captured under the lock and used afterwards to tag the statistics.
        String site;
        synchronized (LockRegistry.getLock(apMac)) {
            Ap ap = apRepository.findByMac(apMac);
            // For an unknown MAC nothing is written, statistics and logs included.
            if (ap == null) {
                return false;
            }
            if (monitorInfo != null) {
                applyMonitorInfo(ap, monitorInfo);
            }
            // Status changes only on adopted records; a pending record keeps status 2.
            if (ap.isAdopted()) {
                ap.setStatus(online ? 1 : 0);
            }
            if (online) {
                ap.setLastSeen(System.currentTimeMillis());
                // When the realtime cache has no status for the AP, the record's realtime status
                // is reset to init; a cached status leaves the record alone.
                if (!RealtimeStatusCache.hasStatus(apMac)) {
                    ap.setRealtimeStatus(RealtimeStatus.init.getValue());
                }
            } else {
                // Offline: client counts are reset through ApDataConverter.
                ApDataConverter.resetClientNum(ap);
            }
            if (statCurrentAp != null) {
                ApDataConverter.applyTraffic(ap, statCurrentAp);
                // The client total comes from the AP statistic, while the per-band counts below
                // come from the SSID statistics.
                ap.setClientNum(statCurrentAp.getClientNum());
            }
            if (ssidStats != null) {
                int num2g = 0;
                int num5g = 0;
                for (StatCurrentSsid ssidStat : ssidStats) {
                    // A band starting with "5" counts toward 5 GHz; any other band, null included,
                    // toward 2.4 GHz. Example: bands "2.4GHz" with 3 clients, "5GHz" with 4 and
                    // null with 1 give num2g 4 and num5g 4.
                    if (ssidStat.getBand() != null && ssidStat.getBand().startsWith("5")) {
                        num5g += ssidStat.getClientNum();
                    } else {
                        num2g += ssidStat.getClientNum();
                    }
                }
                ap.setClientNum2g(num2g);
                ap.setClientNum5g(num5g);
            }
            apRepository.save(ap);
            site = ap.getSite();
        }
        if (statCurrentAp != null) {
            // Reusing the old statistic's id makes the save overwrite it instead of adding a
            // second one for the AP.
            StatCurrentAp old = statCurApRepository.findByApMac(apMac);
            if (old != null) {
                statCurrentAp.setId(old.getId());
            }
            statCurrentAp.setApMac(apMac);
            statCurrentAp.setSite(site);
            // as the stat service stores it: the top usage list reads the total
            statCurrentAp.setTotalTraffic(statCurrentAp.getDownload() + statCurrentAp.getUpload());
            statCurApRepository.save(statCurrentAp);
        }
        if (ssidStats != null) {
            // All old SSID statistics of the AP are deleted before the new list is saved, so the
            // AP keeps exactly the SSIDs of this report.
            List<StatCurrentSsid> old = statCurSsidRepository.findByApMac(apMac);
            if (!CollectionUtils.isEmpty(old)) {
                statCurSsidRepository.delete(old);
            }
            for (StatCurrentSsid ssidStat : ssidStats) {
                ssidStat.setApMac(apMac);
                ssidStat.setSite(site);
            }
            statCurSsidRepository.save(ssidStats);
        }
        if (!CollectionUtils.isEmpty(logs)) {
            // Logs are only added; nothing here removes older ones.
            logRepository.save(logs);
        }
        return true;
    }

    /**
     * Saves the record as given; a null AP is ignored.
     */
    @Override
    public boolean refreshAp(Ap ap) {
        if (ap == null) {
            return false;
        }
        // Only an adopted AP with a real site is bound to it; the record is saved either way.
        if (ap.isAdopted() && !StringUtil.isEmpty(ap.getSite()) && !PENDING_SITE.equals(ap.getSite())) {
            SiteHolder.bindApAndSite(ap.getMac(), ap.getSite());
        }
        apRepository.save(ap);
        return true;
    }

    /**
     * Each field is copied only when the report has it, so a partial report keeps the stored
     * values of the others.
     */
    private static void applyMonitorInfo(Ap ap, ApMonitorInfo info) {
        if (info.getIp() != null) {
            ap.setIp(info.getIp());
            // The numeric form of the IP is stored next to the text, as StringUtil.ipToLong gives
            // it.
            ap.setLongIp(StringUtil.ipToLong(info.getIp()));
        }
        if (info.getUptime() != null) {
            ap.setUptime(info.getUptime());
        }
        if (info.getVersion() != null) {
            ap.setVersion(info.getVersion());
        }
        if (info.getHwVersion() != null) {
            ap.setHwVersion(info.getHwVersion());
        }
        if (info.getModel() != null) {
            ap.setModel(info.getModel());
        }
        if (info.getModelVersion() != null) {
            ap.setModelVersion(info.getModelVersion());
        }
        if (info.getModelModelVersion() != null) {
            ap.setModelModelVersion(info.getModelModelVersion());
        }
        if (info.getWp2g() != null) {
            ap.setWp2g(info.getWp2g());
        }
        if (info.getWp5g() != null) {
            ap.setWp5g(info.getWp5g());
        }
        if (info.getDeviceMisc() != null) {
            ap.setDeviceMisc(info.getDeviceMisc());
        }
        if (info.getWirelessLinked() != null) {
            ap.setWirelessLinked(info.getWirelessLinked());
        }
        if (info.getSpecialModel() != null) {
            ap.setSpecialModel(info.getSpecialModel());
        }
        // lastSeen is always set: the report's own time when positive, otherwise now.
        ap.setLastSeen(info.getLastSeen() > 0 ? info.getLastSeen() : System.currentTimeMillis());
    }

    /**
     * An adopted AP sent a discovery while its old connection is still open: the AP is marked
     * disconnected and the device is dropped from the device layer, so the next discovery starts a
     * fresh adoption.
     */
    @Override
    public void handleDiscovery(String apMac) {
        // The record is disconnected first, not as an upgrade, so its realtime status is reset;
        // only then is the device layer told to clear the AP.
        handleDisconnectedAp(apMac, false);
        MonitorEvents.broadcastEvent(EventType.EVENT_CLEAR_AP, null, null, apMac);
    }

    /**
     * Marks an AP disconnected (status 0 when adopted), resets its client counts and statistics
     * and disconnects its mesh children. During an upgrade the upgrading status is kept.
     */
    @Override
    public void handleDisconnectedAp(String apMac, final boolean upgrade) {
        synchronized (LockRegistry.getLock(apMac)) {
            Ap ap = apRepository.findByMac(apMac);
            if (ap == null) {
                return;
            }
            // Pending records keep status 2.
            if (ap.isAdopted()) {
                ap.setStatus(0);
            }
            // During an upgrade the cached and stored realtime status stay upgrading, so the
            // isUpgrading checks (reboot, forget, online upgrade status) still see the AP as
            // upgrading.
            if (!upgrade) {
                RealtimeStatusCache.removeStatus(apMac);
                ap.setRealtimeStatus(RealtimeStatus.init.getValue());
            }
            ApDataConverter.resetClientNum(ap);
            apRepository.save(ap);
        }
        // The cache entry, the statistics and the mesh children are handled after the lock is
        // released; the children are disconnected recursively with the same upgrade flag.
        CacheTask.cacheStore.deleteAp(apMac);
        clearStatistics(apMac);
        disconnectChildAp(apMac, upgrade);
    }

    /**
     * Deletes a pending AP that stopped sending discovery.
     */
    @Override
    public void deletePendingAp(String apMac) {
        synchronized (LockRegistry.getLock(apMac)) {
            Ap ap = apRepository.findByMac(apMac);
            // Only a record that is not adopted and has status 2 is deleted; anything else is
            // left, including an AP that became adopted meanwhile.
            if (ap == null || ap.isAdopted() || ap.getStatus() == null || ap.getStatus() != 2) {
                return;
            }
            apRepository.delete(ap);
        }
        // The in-memory state is dropped after the delete and outside the lock.
        AdoptInfoCache.clearAdoptInfo(apMac);
        AdoptInfoCache.clearCachedState(apMac);
        MeshState.remove(apMac);
        RealtimeStatusCache.removeStatus(apMac);
        CacheTask.cacheStore.deleteAp(apMac);
        clearStatistics(apMac);
    }

    @Override
    public boolean setApStatus(String mac, Integer status) {
        // Same as setStatus, so the value may be a record id as well as a MAC.
        return setStatus(mac, status);
    }

    @Override
    public boolean setStatus(String apId, Integer status) {
        // The first lookup accepts id or MAC; the record is then read again by MAC under its lock,
        // so the save starts from the newest copy.
        Ap ap = findAp(apId);
        if (ap == null) {
            return false;
        }
        synchronized (LockRegistry.getLock(ap.getMac())) {
            ap = apRepository.findByMac(ap.getMac());
            if (ap == null) {
                return false;
            }
            ap.setStatus(status);
            apRepository.save(ap);
        }
        return true;
    }

    @Override
    public void setStatusWireless(String apMac, int status) {
        synchronized (LockRegistry.getLock(apMac)) {
            Ap ap = apRepository.findByMac(apMac);
            if (ap != null) {
                ap.setStatusWireless(status);
                apRepository.save(ap);
            }
        }
    }

    @Override
    public void setApAdoptStatus(String apMac, int adoptStatus) {
        synchronized (LockRegistry.getLock(apMac)) {
            Ap ap = apRepository.findByMac(apMac);
            if (ap != null) {
                ap.setAdoptStatus(adoptStatus);
                apRepository.save(ap);
            }
        }
    }

    @Override
    public boolean setApRealtimeStatus(String mac, RealtimeStatus realtimeStatus) {
        // Only the stored value changes; callers that want the realtime cache changed set it
        // themselves, as reboot and upgrade do.
        if (realtimeStatus == null) {
            return false;
        }
        synchronized (LockRegistry.getLock(mac)) {
            Ap ap = apRepository.findByMac(mac);
            if (ap == null) {
                return false;
            }
            ap.setRealtimeStatus(realtimeStatus.getValue());
            apRepository.save(ap);
        }
        return true;
    }

    /**
     * Re-evaluates for every adopted AP whether its firmware is supported.
     */
    @Override
    public boolean refreshApUpdateStatus() {
        for (Ap ap : getAdoptAps()) {
            // The verdict is computed from the list copy; only when it differs is the record read
            // again under lock and saved, so unchanged APs cost no write.
            boolean needUpgrade = !ModelCache.firmwareCompatible(ap);
            if (!Boolean.valueOf(needUpgrade).equals(ap.getNeedUpgrade())) {
                synchronized (LockRegistry.getLock(ap.getMac())) {
                    Ap dbAp = apRepository.findByMac(ap.getMac());
                    if (dbAp != null) {
                        dbAp.setNeedUpgrade(needUpgrade);
                        apRepository.save(dbAp);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Deletes the AP's current AP and SSID statistics.
     */
    @Override
    public boolean clearStatistics(String apMac) {
        // Returns true also when there was nothing to delete.
        StatCurrentAp stat = statCurApRepository.findByApMac(apMac);
        if (stat != null) {
            statCurApRepository.delete(stat);
        }
        List<StatCurrentSsid> ssidStats = statCurSsidRepository.findByApMac(apMac);
        if (!CollectionUtils.isEmpty(ssidStats)) {
            statCurSsidRepository.delete(ssidStats);
        }
        return true;
    }

    /**
     * Deletes the AP's statistics and the client records it holds in the site.
     */
    @Override
    public void deleteApStats(String apMac, String site) {
        clearStatistics(apMac);
        List<Client> clients = clientRepository.findByApMac(apMac);
        if (clients == null) {
            return;
        }
        List<Client> toDelete = new ArrayList<>();
        for (Client client : clients) {
            // A null site deletes every client record of the AP; otherwise only the ones of that
            // site.
            if (site == null || site.equals(client.getSite())) {
                toDelete.add(client);
            }
        }
        if (!toDelete.isEmpty()) {
            clientRepository.delete(toDelete);
        }
    }

    // ~ Adoption -------------------------------------------------------------------------------

    /**
     * Adopts one AP with the given credentials: a wireless AP without a link goes through its
     * mesh parent (parentMac, or an elected one), any other AP gets the adopt request by IP.
     */
    @Override
    public OperationResponse adoptAp(String mac, String username, String password, String parentMac) {
        Ap ap = getApDetail(mac);
        if (ap == null) {
            return new OperationResponse(ResErrorCode.ADOPT_AP_NOT_EXIST);
        }
        // An AP already adopting by its record, or connecting in the mesh state, is refused.
        if (ap.getAdoptStatus() == 1 || MeshState.isConnecting(mac)) {
            return new OperationResponse(ResErrorCode.AP_ALREADY_ADOPTING);
        }
        // The AP is bound to the caller's site here even when it already has a binding, unlike
        // adoptByIp, which binds only when none exists.
        if (SiteHolder.getThreadSite() != null) {
            SiteHolder.bindApAndSite(mac, SiteHolder.getThreadSite());
        }
        boolean wireless = ap.getWirelessLinked() != null && ap.getWirelessLinked();
        // A wireless AP whose wireless status is not 2 goes through a mesh parent; a wired AP, or
        // a wireless one with status 2, is adopted directly by IP.
        if (wireless && (ap.getStatusWireless() == null || ap.getStatusWireless() != 2)) {
            return adoptByMac(this, mac, username, password, parentMac);
        }
        return adoptByIp(this, mac, ap.getIp(), username, password, wireless);
    }

    /**
     * Adopts all pending APs of the current site with the given credentials, in the background;
     * only one batch adoption runs at a time.
     */
    @Override
    public OperationResponse batchAdopt(String username, String password) {
        // The pending list is read only to refuse an empty batch; it is not handed to the task.
        if (CollectionUtils.isEmpty(getPendingAps())) {
            return new OperationResponse(ResErrorCode.BATCH_ADOPT_NO_PENDING_APS);
        }
        // A false from tryStart means a batch already holds the adopt cache's guard.
        if (!AdoptInfoCache.tryStart()) {
            return new OperationResponse(ResErrorCode.BATCH_ADOPT_RUNNING);
        }
        // The number of rounds comes from batch.adopt.retry.times in netty.properties, 2 when
        // unset or invalid.
        int rounds = getNettyInt("batch.adopt.retry.times", 2);
        executor.execute(new PendingApAdoptTask(this, SiteHolder.getThreadSite(), rounds, username, password));
        return new OperationResponse(ResErrorCode.OK);
    }

    /**
     * Adopts the given APs with the given credentials, in the background.
     */
    @Override
    public OperationResponse batchAdopt(List<Ap> aps, String username, String password) {
        if (CollectionUtils.isEmpty(aps)) {
            return new OperationResponse(ResErrorCode.BATCH_ADOPT_NO_PENDING_APS);
        }
        if (!AdoptInfoCache.tryStart()) {
            return new OperationResponse(ResErrorCode.BATCH_ADOPT_RUNNING);
        }
        List<Ap> dbAps = new ArrayList<>();
        for (Ap ap : aps) {
            // Each AP is read fresh from the repository, by MAC or by id when it has no MAC; APs
            // that no longer exist are dropped, so dbAps can be empty.
            Ap dbAp = ap.getMac() != null ? getApDetail(ap.getMac()) : findAp(ap.getId());
            if (dbAp != null) {
                dbAps.add(dbAp);
            }
        }
        executor.execute(new BatchAdoptTask(this, dbAps, SiteHolder.getThreadSite(), username, password));
        return new OperationResponse(ResErrorCode.OK);
    }

    /**
     * Adopts an AP again with known credentials (rediscovery of an adopted AP, retry after an
     * adopt failure). The cached credentials are used up by this call; when newer credentials were
     * kept as backup they become the ones a failure retries with.
     */
    @Override
    public void autoAdoptAp(String mac, String ip, String username, String password, boolean wirelessLinked) {
        // The backup credentials are read before the cache entry is removed.
        AdoptInfo backup = AdoptInfoCache.getBackupAdoptInfo(mac);
        AdoptInfoCache.removeAdoptInfo(mac);
        // Example: the adoption uses admin/pw1 while the backup holds admin/pw2; the cache then
        // holds pw2 for a later retry. When the backup equals the credentials used, the cache
        // stays empty.
        if (backup != null && !(Objects.equals(backup.getUsername(), username)
                && Objects.equals(backup.getPassword(), password))) {
            AdoptInfoCache.putAdoptInfo(mac, backup);
        }
        OperationResponse response = adoptByIp(this, mac, ip, username, password, wirelessLinked);
        // A refused send is only logged; the caller gets no result.
        if (!response.success()) {
            log.debug("auto adopt of {} not sent: {}", mac, response.getMsg());
        }
    }

    /**
     * The AP record as it is adopted: the site it is adopted to, adopted and connected, with
     * default settings for whatever it has none of yet.
     */
    @Override
    public Ap generateConfigAp(String apMac) {
        Ap ap = getApDetail(apMac);
        if (ap == null) {
            return null;
        }
        // Site order: the AP's binding, then the caller's site when the record is still pending,
        // else the record's own site.
        String site = SiteHolder.getApSite(apMac);
        if (site == null) {
            site = PENDING_SITE.equals(ap.getSite()) ? SiteHolder.getThreadSite() : ap.getSite();
        }
        if (site != null) {
            ap.setSite(site);
            SiteHolder.bindApAndSite(apMac, site);
        }
        // An adopted AP is no longer offered to any site as wireless pending.
        if (ap.getWirelessPendingSite() != null) {
            ap.setWirelessPendingSite(null);
        }
        // The record is marked adopted, connected and not adopting. Nothing is saved here; the
        // caller gets the changed object.
        ap.setAdopted(true);
        ap.setStatus(1);
        ap.setAdoptStatus(0);
        if (Boolean.TRUE.equals(ap.getWirelessLinked())) {
            ap.setStatusWireless(2);
        }
        ap.setLastSeen(System.currentTimeMillis());
        if (StringUtil.isEmpty(ap.getName())) {
            ap.setName(apMac);
        }
        // Cached adopt credentials replace the stored ones; without cached ones the stored
        // credentials stay.
        AdoptInfo adoptInfo = AdoptInfoCache.getAdoptInfo(apMac);
        if (adoptInfo != null) {
            ap.setAdoptInfo(adoptInfo);
        }
        if (ap.getIpSetting() == null) {
            IpSetting ipSetting = new IpSetting();
            ipSetting.setMode("dhcp");
            ap.setIpSetting(ipSetting);
        }
        // Called when either radio is missing; generateApRadioConfig fills only the null one(s).
        if (ap.getRadio() == null || ap.getRadio5g() == null) {
            generateApRadioConfig(ap, ap.getDeviceMisc(), site);
        }
        if (ap.getLocation() == null) {
            ap.setLocation(new Location());
        }
        if (ap.getBindVlan() == null) {
            // local VLAN off on the default LAN port, the one entry the initial setting sends
            BindVlan bindVlan = new BindVlan();
            BindVlansEntry entry = new BindVlansEntry();
            entry.setLanPort("Default");
            // The entry copies the defaults of a fresh BindVlan rather than fixed values.
            entry.setLocalVlanEnable(bindVlan.isLocalVlanEnable());
            entry.setLocalVlanId(bindVlan.getLocalVlanId());
            // Wrapped in an ArrayList because Collections.singletonList is immutable, so the
            // stored list can be changed in place later.
            bindVlan.setBindVlansEntries(new ArrayList<>(Collections.singletonList(entry)));
            ap.setBindVlan(bindVlan);
        }
        if (ap.getLoadBalance() == null) {
            ap.setLoadBalance(new LoadBalance(0, false, 0));
        }
        if (ap.getLoadBalance5g() == null) {
            ap.setLoadBalance5g(new LoadBalance(1, false, 0));
        }
        if (ap.getRssi() == null) {
            ap.setRssi(new RssiThreshold(false, 0));
        }
        if (ap.getRssi5g() == null) {
            ap.setRssi5g(new RssiThreshold(false, 0));
        }
        if (ap.getLedStatus() == null) {
            ap.setLedStatus(LedStatus.Site.val);
        }
        // The thread's site is switched to the AP's site for the default-group lookups and
        // restored in finally, even when a lookup throws; a caller without a thread site gets null
        // back.
        if (site != null && (ap.getWlanGroupId2G() == null || ap.getWlanGroupId5G() == null)) {
            String threadSite = SiteHolder.getThreadSite();
            SiteHolder.setThreadSite(site);
            try {
                if (ap.getWlanGroupId2G() == null) {
                    // Radio 0 is 2.4 GHz and 1 is 5 GHz; a site without a default group leaves the
                    // field null.
                    WlanGroup group = wlanGroupService.getDefWlanByRadioId(0);
                    if (group != null) {
                        ap.setWlanGroupId2G(group.getWlanId());
                    }
                }
                if (ap.getWlanGroupId5G() == null) {
                    WlanGroup group = wlanGroupService.getDefWlanByRadioId(1);
                    if (group != null) {
                        ap.setWlanGroupId5G(group.getWlanId());
                    }
                }
            } finally {
                SiteHolder.setThreadSite(threadSite);
            }
        }
        return ap;
    }

    /**
     * Default radios from the device's capabilities and the site's region: enabled, automatic
     * channel, the device's maximum power, 40 MHz where the region allows it.
     */
    @Override
    public void generateApRadioConfig(Ap ap, DeviceMisc deviceMisc, String site) {
        // The region is read with the thread switched to the given site and switched back in
        // finally; a null site reads the caller's own site.
        String country = null;
        String threadSite = SiteHolder.getThreadSite();
        if (site != null) {
            SiteHolder.setThreadSite(site);
        }
        try {
            Region region = regionService.getRegion();
            country = region == null ? null : region.getCountry();
        } finally {
            SiteHolder.setThreadSite(threadSite);
        }
        // Without device info both radios get power 20, and 11ac stays off.
        int power2g = 20;
        int power5g = 20;
        boolean supportAc = false;
        if (deviceMisc != null) {
            if (deviceMisc.getMaxPower2G() != null) {
                power2g = deviceMisc.getMaxPower2G();
            }
            if (deviceMisc.getMaxPower5G() != null) {
                power5g = deviceMisc.getMaxPower5G();
            }
            supportAc = Boolean.TRUE.equals(deviceMisc.getSupport11ac());
        }
        // Without a known country the 40 MHz flag is false for both radios.
        boolean support40g2 = country != null && RegionUtil.support40(country, true);
        boolean support40g5 = country != null && RegionUtil.support40(country, false);
        // Only a missing radio is created; an existing one is never replaced.
        if (ap.getRadio() == null) {
            ap.setRadio(new Radio(0, power2g, support40g2, true, false));
        }
        if (ap.getRadio5g() == null) {
            ap.setRadio5g(new Radio(1, power5g, support40g5, true, supportAc));
        }
    }

    /**
     * Sets the AP's credentials to the user account of its site (after the account changed or the
     * AP was adopted), for the AP and its mesh children.
     */
    @Override
    public void refreshApCredential(String apMac) {
        Ap ap = getApDetail(apMac);
        if (ap == null) {
            return;
        }
        // A site without an account changes nothing.
        UserAccountSetting account = globalSettingService.getUserAccountBySite(ap.getSite());
        if (account == null) {
            return;
        }
        List<String> macs = new ArrayList<>();
        macs.add(apMac);
        // Only direct children are updated, not the children's own children.
        if (ap.getMeshConf() != null && ap.getMeshConf().getChildApMacs() != null) {
            macs.addAll(ap.getMeshConf().getChildApMacs());
        }
        for (String mac : macs) {
            synchronized (LockRegistry.getLock(mac)) {
                Ap dbAp = apRepository.findByMac(mac);
                if (dbAp != null) {
                    // Each record gets its own AdoptInfo object with the account's name and
                    // password.
                    dbAp.setAdoptInfo(new AdoptInfo(account.getUserName(), account.getPassword()));
                    apRepository.save(dbAp);
                }
            }
        }
    }

    /**
     * The AP is managed by another controller: it goes back to pending with managed mark 2 and
     * without credentials, and its mesh children are disconnected.
     */
    @Override
    public void transManagedOther(String apMac) {
        synchronized (LockRegistry.getLock(apMac)) {
            Ap ap = apRepository.findByMac(apMac);
            if (ap == null) {
                return;
            }
            // The record keeps its other fields but loses its adoption, site and credentials.
            ap.setAdopted(false);
            ap.setStatus(2);
            ap.setAdoptStatus(2);
            ap.setSite(PENDING_SITE);
            ap.setManagedMark(2);
            ap.setAdoptInfo(null);
            ap.setRealtimeStatus(RealtimeStatus.init.getValue());
            apRepository.save(ap);
        }
        // The in-memory state, the site binding and the setting version go after the save; the
        // children are then disconnected without the upgrade flag.
        AdoptInfoCache.clearAdoptInfo(apMac);
        RealtimeStatusCache.removeStatus(apMac);
        SiteHolder.unbindApSite(apMac);
        settingService.deleteSettingVersion(apMac);
        disconnectChildAp(apMac, false);
    }

    // ~ Forget ---------------------------------------------------------------------------------

    /**
     * Forgets an AP (by id or MAC): the device is told to forget the controller, and the record,
     * its statistics, setting records and caches are removed.
     */
    @Override
    public OperationResponse forgetAp(String mac) {
        // Accepts id or MAC; everything below works on the record's MAC.
        Ap ap = findAp(mac);
        if (ap == null) {
            return new OperationResponse(ResErrorCode.DELETE_AP_NOT_EXIST);
        }
        String apMac = ap.getMac();
        // An upgrading AP is refused before anything is sent or removed.
        if (RealtimeStatusCache.isUpgrading(apMac)) {
            return new OperationResponse(ResErrorCode.FORGET_AP_UPGRADING);
        }
        // The forget event is broadcast while the record still exists; the parent MAC is taken
        // from the copy read above.
        MonitorEvents.broadcastEvent(EventType.EVENT_FORGET, null, null, apMac);
        String parentMac = ap.getMeshConf() == null ? null : ap.getMeshConf().getParentApMac();
        synchronized (LockRegistry.getLock(apMac)) {
            Ap dbAp = apRepository.findByMac(apMac);
            if (dbAp != null) {
                // The record read again under the lock is deleted only if it is still there.
                apRepository.delete(dbAp);
            }
        }
        if (!StringUtil.isEmpty(parentMac)) {
            synchronized (LockRegistry.getLock(parentMac)) {
                Ap parent = apRepository.findByMac(parentMac);
                if (parent != null && parent.getMeshConf() != null && parent.getMeshConf().getChildApMacs() != null
                        && parent.getMeshConf().getChildApMacs().remove(apMac)) {
                    apRepository.save(parent);
                }
            }
        }
        // Cleanup order: statistics and client records of the AP's site, setting record, setting
        // version, adopt, realtime and mesh caches, locating flag, monitor cache, and last the
        // site binding.
        deleteApStats(apMac, ap.getSite());
        recordService.deleteRecord(apMac, true);
        settingService.deleteSettingVersion(apMac);
        AdoptInfoCache.clearAdoptInfo(apMac);
        AdoptInfoCache.clearCachedState(apMac);
        RealtimeStatusCache.removeStatus(apMac);
        MeshState.remove(apMac);
        locatingStatuses.remove(apMac);
        CacheTask.cacheStore.deleteAp(apMac);
        SiteHolder.unbindApSite(apMac);
        // OK once every store and cache has been cleaned.
        return new OperationResponse(ResErrorCode.OK);
    }

    /**
     * Forgets the APs from the deepest mesh hop up to the root, so no parent goes before its
     * children; APs the mesh does not know are forgotten last.
     */
    @Override
    public void forgetApsByHop(List<String> hop) {
        if (CollectionUtils.isEmpty(hop)) {
            return;
        }
        // remaining keeps the input order and makes each MAC forgotten once, even when it is
        // listed twice or placed in more than one hop.
        Set<String> remaining = new LinkedHashSet<>(hop);
        Map<Integer, Set<String>> hopMap = meshOperationService.getHopMap(new ArrayList<>(hop));
        if (hopMap != null) {
            List<Integer> hops = new ArrayList<>(hopMap.keySet());
            // Highest hop first: with hops {0:[A], 1:[B], 2:[C]} the order is C, B, A.
            Collections.sort(hops, Collections.reverseOrder());
            for (Integer level : hops) {
                Set<String> macs = hopMap.get(level);
                if (macs == null) {
                    continue;
                }
                for (String mac : macs) {
                    // MACs the hop map holds beyond the input are not forgotten, because remove
                    // returns false for them.
                    if (remaining.remove(mac)) {
                        forgetAp(mac);
                    }
                }
            }
        }
        // Whatever the hop map did not place goes last, in input order.
        for (String mac : remaining) {
            forgetAp(mac);
        }
    }

    /**
     * Pending wireless APs stop being offered to the site; one that no site offers any more is
     * deleted.
     */
    @Override
    public void forgetWirelessPendingSite(String site) {
        List<Ap> aps = apRepository.findByStatus(2);
        if (aps == null) {
            return;
        }
        for (Ap ap : aps) {
            // The cheap checks run on the unlocked list; the record is read again under lock
            // before it changes.
            if (ap.isAdopted() || ap.getWirelessPendingSite() == null || !ap.getWirelessPendingSite().contains(site)) {
                continue;
            }
            synchronized (LockRegistry.getLock(ap.getMac())) {
                Ap dbAp = apRepository.findByMac(ap.getMac());
                if (dbAp == null || dbAp.getWirelessPendingSite() == null) {
                    continue;
                }
                dbAp.getWirelessPendingSite().remove(site);
                // A wireless record that no site offers any more is deleted; a wired one is only
                // saved without the site.
                if (dbAp.getWirelessPendingSite().isEmpty() && Boolean.TRUE.equals(dbAp.getWirelessLinked())) {
                    apRepository.delete(dbAp);
                } else {
                    apRepository.save(dbAp);
                }
            }
        }
    }

    // ~ Settings -------------------------------------------------------------------------------

    /**
     * Rebuilds the AP's pending configuration from its record and raises its setting version;
     * a connected AP gets it at once unless isBatch (then with its next inform).
     */
    void pushApConfig(Ap ap, boolean isBatch) {
        // A missing or not adopted AP gets no configuration.
        if (ap == null || !ap.isAdopted()) {
            return;
        }
        if (!StringUtil.isEmpty(ap.getSite()) && !PENDING_SITE.equals(ap.getSite())) {
            SiteHolder.bindApAndSite(ap.getMac(), ap.getSite());
        }
        // The configuration record is rebuilt before the setting version is raised, and the send,
        // if any, comes last.
        recordService.initApRecord(ap);
        settingService.refreshVersion(ap.getMac());
        // A null status counts as not connected, so no send happens for it.
        if (!isBatch && ap.getStatus() != null && ap.getStatus() == 1) {
            ConfigSender.sendConfiguration(ap.getMac(), ap.getModel());
        }
    }

    /**
     * Finds the AP by id or MAC, applies the change under the AP's lock, saves it and pushes the
     * configuration; null when there is no such AP.
     */
    private Ap updateAp(String apId, ApChange change) {
        Ap ap = findAp(apId);
        if (ap == null) {
            return null;
        }
        synchronized (LockRegistry.getLock(ap.getMac())) {
            // The first lookup only resolves id or MAC; the change is applied to a copy read under
            // the lock, so another writer's save in between is not overwritten with an older copy.
            ap = apRepository.findByMac(ap.getMac());
            if (ap == null) {
                return null;
            }
            // The change runs inside the lock, before the save.
            change.apply(ap);
            apRepository.save(ap);
        }
        // The saved copy is returned, and callers hand it on to pushApConfig.
        return ap;
    }

    /**
     * One change to an AP record.
     */
    private interface ApChange {
        /**
         * Runs on the freshly read record while its MAC's lock is held; updateAp saves the record
         * right after.
         */
        void apply(Ap ap);
    }

    private OperationResponse updateAndPush(String apId, boolean isBatch, ApChange change) {
        // AP_NOT_EXIST for an unknown AP, else OK after the push; the push itself reports nothing.
        Ap ap = updateAp(apId, change);
        if (ap == null) {
            return new OperationResponse(ResErrorCode.AP_NOT_EXIST);
        }
        pushApConfig(ap, isBatch);
        return new OperationResponse(ResErrorCode.OK);
    }

    /**
     * The name lives in the controller only; 1 to 64 characters.
     */
    @Override
    public OperationResponse setName(String macAs, final String name) {
        // The length is checked on the untrimmed name, and the name is stored untrimmed; a name of
        // only spaces is refused.
        if (name == null || name.trim().isEmpty() || name.length() > MAX_AP_NAME_LENGTH) {
            return new OperationResponse(ResErrorCode.AP_NAME_LENGTH_ERROR);
        }
        // The name is saved without pushApConfig, so no configuration goes out.
        Ap ap = updateAp(macAs, new ApChange() {
            @Override
            public void apply(Ap ap) {
                ap.setName(name);
            }
        });
        return new OperationResponse(ap == null ? ResErrorCode.AP_NOT_EXIST : ResErrorCode.OK);
    }

    /**
     * The radio's apId names the AP and its radioId the band (0 is 2.4 GHz).
     */
    @Override
    public OperationResponse setRadio(final Radio radio, boolean isBatch) {
        if (radio == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        return updateAndPush(radio.getApId(), isBatch, new ApChange() {
            @Override
            public void apply(Ap ap) {
                // Any radioId other than 0 is stored as the 5 GHz radio.
                if (radio.getRadioId() == 0) {
                    ap.setRadio(radio);
                } else {
                    ap.setRadio5g(radio);
                }
            }
        });
    }

    /**
     * The IP setting's apId names the AP; the gateway flag does not change how it is stored.
     */
    @Override
    public OperationResponse setIpSetting(final IpSetting ipSetting, boolean isGateway, boolean isBatch) {
        if (ipSetting == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        Ap ap = findAp(ipSetting.getApId());
        if (ap == null) {
            return new OperationResponse(ResErrorCode.AP_NOT_EXIST);
        }
        // An unchanged setting answers OK with no save and no push.
        if (!checkIpChange(ap.getIpSetting(), ipSetting)) {
            return new OperationResponse(ResErrorCode.OK);
        }
        // From here on the AP is named by its MAC.
        return updateAndPush(ap.getMac(), isBatch, new ApChange() {
            @Override
            public void apply(Ap ap) {
                ap.setIpSetting(ipSetting);
            }
        });
    }

    @Override
    public OperationResponse setLoadBalance(final LoadBalance loadBalance, boolean isBatch) {
        if (loadBalance == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        return updateAndPush(loadBalance.getApId(), isBatch, new ApChange() {
            @Override
            public void apply(Ap ap) {
                // As with radios, 0 selects 2.4 GHz and every other id 5 GHz.
                if (loadBalance.getRadioId() == 0) {
                    ap.setLoadBalance(loadBalance);
                } else {
                    ap.setLoadBalance5g(loadBalance);
                }
            }
        });
    }

    @Override
    public OperationResponse setRssi(final RssiThreshold rssi, boolean isBatch) {
        if (rssi == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        return updateAndPush(rssi.getApId(), isBatch, new ApChange() {
            @Override
            public void apply(Ap ap) {
                if (rssi.getRadioId() == 0) {
                    ap.setRssi(rssi);
                } else {
                    ap.setRssi5g(rssi);
                }
            }
        });
    }

    /**
     * Replaces the AP's override of the same SSID (same index) on the override's band.
     */
    @Override
    public OperationResponse setSsidOverride(final SsidOverride ssidOverride, boolean isBatch) {
        if (ssidOverride == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        return updateAndPush(ssidOverride.getApId(), isBatch, new ApChange() {
            @Override
            public void apply(Ap ap) {
                boolean is2g = ssidOverride.getRadioId() == 0;
                // Overrides of the other band are left untouched.
                List<SsidOverride> overrides = is2g ? ap.getSsidOverrides() : ap.getSsidOverrides5g();
                List<SsidOverride> updated = new ArrayList<>();
                if (overrides != null) {
                    for (SsidOverride override : overrides) {
                        // Every override with the same index is dropped and the new one appended,
                        // so an edit moves it to the end. Example: indexes [1,2,3] with a new 2
                        // give [1,3,2].
                        if (override.getIndex() != ssidOverride.getIndex()) {
                            updated.add(override);
                        }
                    }
                }
                updated.add(ssidOverride);
                if (is2g) {
                    ap.setSsidOverrides(updated);
                } else {
                    ap.setSsidOverrides5g(updated);
                }
            }
        });
    }

    @Override
    public OperationResponse setApRogueStatus(String mac, final boolean enabled, boolean isBatch) {
        return updateAndPush(mac, isBatch, new ApChange() {
            @Override
            public void apply(Ap ap) {
                ap.setRogueStatus(enabled);
            }
        });
    }

    /**
     * Sets the WLAN group the AP uses on one radio (0 is 2.4 GHz).
     */
    @Override
    public OperationResponse setWlanGroup(String apMac, final int radioId, final String wlanGroupId,
            boolean isBatch) {
        return updateAndPush(apMac, isBatch, new ApChange() {
            @Override
            public void apply(Ap ap) {
                if (radioId == 0) {
                    ap.setWlanGroupId2G(wlanGroupId);
                } else {
                    ap.setWlanGroupId5G(wlanGroupId);
                }
            }
        });
    }

    /**
     * The link aggregation setting has no AP of its own: it is applied to every adopted AP of the
     * current site that supports link aggregation.
     */
    @Override
    public OperationResponse setTrunkSetting(final TrunkSetting trunkSetting, boolean isWatchdog) {
        if (trunkSetting == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        List<Ap> aps = getSiteAdoptedAps(SiteHolder.getThreadSite());
        if (aps != null) {
            for (Ap ap : aps) {
                // APs without device info, or whose info does not say they support LAG, are
                // skipped.
                if (ap.getDeviceMisc() == null || !Boolean.TRUE.equals(ap.getDeviceMisc().getSupportLag())) {
                    continue;
                }
                Ap updated = updateAp(ap.getMac(), new ApChange() {
                    @Override
                    public void apply(Ap ap) {
                        ap.setTrunkSetting(trunkSetting);
                    }
                });
                // isWatchdog is passed as the batch flag, so with it set the APs are not sent the
                // configuration at once. updated is null for an AP removed meanwhile, which
                // pushApConfig ignores.
                pushApConfig(updated, isWatchdog);
            }
        }
        // OK even when no AP of the site supports link aggregation.
        return new OperationResponse(ResErrorCode.OK);
    }

    @Override
    public OperationResponse setLanPortSettings(String apMac, final List<LanPortSetting> settings) {
        // Always pushed as a non-batch change.
        return updateAndPush(apMac, false, new ApChange() {
            @Override
            public void apply(Ap ap) {
                ap.setLanPortSettings(settings);
            }
        });
    }

    /**
     * Stores the AP's scheduler association (scheduler id and action) given on the AP.
     */
    @Override
    public OperationResponse saveAssociationAp(final Ap ap, boolean isBatch) {
        if (ap == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        // The given AP only supplies the MAC (or id) and the two scheduler fields; the rest of the
        // stored record is kept.
        return updateAndPush(ap.getMac() != null ? ap.getMac() : ap.getId(), isBatch, new ApChange() {
            @Override
            public void apply(Ap dbAp) {
                dbAp.setSchedulerId(ap.getSchedulerId());
                dbAp.setSchedulerAction(ap.getSchedulerAction());
            }
        });
    }

    /**
     * A change of a site SSID reaches the APs' overrides of it (matched by the SSID's numeric
     * id): op 2 (deleted) removes them, op 3 (edited) renames their global SSID, op 1 (added)
     * leaves them alone. The APs get their configuration again.
     */
    @Override
    public boolean refreshApSsid(final Ssid ssid, final int op) {
        // An addition, a null SSID or one without a numeric id changes nothing and still reports
        // true.
        if (ssid == null || op == 1 || ssid.getIdInt() == null) {
            return true;
        }
        // Only adopted APs of the thread's site whose groups or wlanId match the SSID's WLAN group
        // are touched.
        List<Ap> aps = getSiteAndWlanAdoptedAps(SiteHolder.getThreadSite(), ssid.getWlanId());
        for (Ap ap : aps) {
            Ap updated = updateAp(ap.getMac(), new ApChange() {
                @Override
                public void apply(Ap ap) {
                    // The SSID's radio decides which override list is rewritten; 0 is 2.4 GHz.
                    if (ssid.getRadioId() == 0) {
                        ap.setSsidOverrides(refreshOverrides(ap.getSsidOverrides(), ssid, op));
                    } else {
                        ap.setSsidOverrides5g(refreshOverrides(ap.getSsidOverrides5g(), ssid, op));
                    }
                }
            });
            // Pushed as a batch, so the new configuration is not sent at once; updated may be
            // null, which pushApConfig ignores.
            pushApConfig(updated, true);
        }
        return true;
    }

    private static List<SsidOverride> refreshOverrides(List<SsidOverride> overrides, Ssid ssid, int op) {
        // An AP without a list keeps null.
        if (overrides == null) {
            return null;
        }
        List<SsidOverride> result = new ArrayList<>();
        for (SsidOverride override : overrides) {
            // Example for SSID id 3 renamed to "Lab": overrides [1,3] keep 1 and give 3 the global
            // SSID "Lab"; with op 2 the result is [1].
            if (override.getIndex() == ssid.getIdInt()) {
                if (op == 2) {
                    continue;
                }
                // The override object is changed in place before it is added.
                override.setGlobalSsid(ssid.getName());
            }
            result.add(override);
        }
        return result;
    }

    /**
     * Removes the SSID overrides of every AP.
     */
    @Override
    public boolean deleteAllSsidOverrides() {
        for (Ap ap : getAps()) {
            // APs with neither list are not written.
            if (ap.getSsidOverrides() == null && ap.getSsidOverrides5g() == null) {
                continue;
            }
            // The records are saved but not pushed.
            updateAp(ap.getMac(), new ApChange() {
                @Override
                public void apply(Ap ap) {
                    ap.setSsidOverrides(null);
                    ap.setSsidOverrides5g(null);
                }
            });
        }
        return true;
    }

    /**
     * True when the two IP settings differ in any field.
     */
    @Override
    public Boolean checkIpChange(IpSetting ipSettingSource, IpSetting ipSettingDest) {
        if (ipSettingSource == null || ipSettingDest == null) {
            // One null and one set gives true; both null gives false.
            return ipSettingSource != ipSettingDest;
        }
        // Example: the same mode and addresses but fallback switched on gives true.
        return !(Objects.equals(ipSettingSource.getMode(), ipSettingDest.getMode())
                && Objects.equals(ipSettingSource.getConfigIp(), ipSettingDest.getConfigIp())
                && Objects.equals(ipSettingSource.getConfigMask(), ipSettingDest.getConfigMask())
                && Objects.equals(ipSettingSource.getConfigGate(), ipSettingDest.getConfigGate())
                && Objects.equals(ipSettingSource.getPreferredDNS(), ipSettingDest.getPreferredDNS())
                && Objects.equals(ipSettingSource.getAlternateDNS(), ipSettingDest.getAlternateDNS())
                && ipSettingSource.isFallback() == ipSettingDest.isFallback()
                && Objects.equals(ipSettingSource.getFallbackIp(), ipSettingDest.getFallbackIp())
                && Objects.equals(ipSettingSource.getFallbackMask(), ipSettingDest.getFallbackMask())
                && Objects.equals(ipSettingSource.getFallbackGate(), ipSettingDest.getFallbackGate()));
    }

    /**
     * WMM (QoS) can not be disabled while an adopted AP of the site runs the radio in 11n only
     * (mode 2), 11ac only (8) or 11n/ac mixed (9) mode.
     */
    @Override
    public OperationResponse qosCheck(int radioId) {
        List<Ap> aps = getSiteAdoptedAps(SiteHolder.getThreadSite());
        if (aps != null) {
            for (Ap ap : aps) {
                Radio radio = radioId == 0 ? ap.getRadio() : ap.getRadio5g();
                // Radios without a mode are skipped; the first AP found in mode 2, 8 or 9 decides
                // the error code.
                if (radio == null || radio.getRadioMode() == null) {
                    continue;
                }
                if ("2".equals(radio.getRadioMode())) {
                    return new OperationResponse(ResErrorCode.RADIO_MODE2_WMM_DISABLED);
                }
                if ("8".equals(radio.getRadioMode())) {
                    return new OperationResponse(ResErrorCode.RADIO_MODE8_WMM_DISABLED);
                }
                if ("9".equals(radio.getRadioMode())) {
                    return new OperationResponse(ResErrorCode.RADIO_MODE9_WMM_DISABLED);
                }
            }
        }
        return new OperationResponse(ResErrorCode.OK);
    }

    /**
     * TKIP and WEP can not be used by the SSID while an adopted AP of the site runs the radio
     * (radioId) in 11n only, 11ac only or 11n/ac mixed mode.
     */
    @Override
    public OperationResult tkipAndWepCheck(int radioId, String site, String ssid) {
        List<Ap> aps = getSiteAdoptedAps(site);
        if (aps != null) {
            for (Ap ap : aps) {
                Radio radio = radioId == 0 ? ap.getRadio() : ap.getRadio5g();
                if (radio == null) {
                    continue;
                }
                String mode = radio.getRadioMode();
                // A null mode fails all three string checks; the message names the first AP found
                // in such a mode.
                if ("2".equals(mode) || "8".equals(mode) || "9".equals(mode)) {
                    return new OperationResult(false, String.format(
                            "SSID %s can not use TKIP or WEP: AP %s runs in 11n/11ac only mode.", ssid, ap.getName()));
                }
            }
        }
        return new OperationResult(true, null);
    }

    // ~ Location on the map --------------------------------------------------------------------

    @Override
    public boolean locate(String id, final Location location) {
        if (location == null) {
            return false;
        }
        // The flag is set on the caller's object before the AP is looked up, so it is marked
        // located even when no AP matches.
        location.setLocated(true);
        // True when the AP existed; location changes push no configuration.
        return updateAp(id, new ApChange() {
            @Override
            public void apply(Ap ap) {
                ap.setLocation(location);
            }
        }) != null;
    }

    @Override
    public boolean unLocate(String id) {
        return updateAp(id, new ApChange() {
            @Override
            public void apply(Ap ap) {
                // An AP without a location gets an empty one, unplaced and unlocked; the position
                // fields are left as they were.
                Location location = ap.getLocation() == null ? new Location() : ap.getLocation();
                location.setLocated(false);
                location.setLocked(false);
                location.setMapId(null);
                ap.setLocation(location);
            }
        }) != null;
    }

    @Override
    public boolean lock(String id, final boolean b) {
        return updateAp(id, new ApChange() {
            @Override
            public void apply(Ap ap) {
                // Locking does not place the AP or touch its map.
                Location location = ap.getLocation() == null ? new Location() : ap.getLocation();
                location.setLocked(b);
                ap.setLocation(location);
            }
        }) != null;
    }

    // ~ Reboot, immediate settings, LED and locating -------------------------------------------

    /**
     * Reboots a connected AP that is not busy (upgrading, rebooting, syncing or provisioning).
     */
    @Override
    public OperationResponse reboot(String apMac) {
        Ap ap = findAp(apMac);
        if (ap == null) {
            return new OperationResponse(ResErrorCode.REBOOT_AP_NOT_EXIST);
        }
        String mac = ap.getMac();
        // Status must be exactly 1; a null status counts as disconnected.
        if (ap.getStatus() == null || ap.getStatus() != 1) {
            return new OperationResponse(ResErrorCode.REBOOT_AP_DISCONNECTED);
        }
        // The busy checks read the realtime cache in this order: upgrading, rebooting, syncing
        // configuration, provisioning; the first hit names the error.
        if (RealtimeStatusCache.isUpgrading(mac)) {
            return new OperationResponse(ResErrorCode.REBOOT_AP_UPGRADING);
        }
        if (RealtimeStatusCache.isRebooting(mac)) {
            return new OperationResponse(ResErrorCode.REBOOT_AP_REBOOTING);
        }
        if (RealtimeStatusCache.isConfiguring(mac)) {
            return new OperationResponse(ResErrorCode.REBOOT_AP_SYNCING_CONFIG);
        }
        if (RealtimeStatusCache.isAdoptConfiguring(mac)) {
            return new OperationResponse(ResErrorCode.REBOOT_AP_PROVISIONING);
        }
        // Cache and stored realtime status are both set to rebooting under the AP's lock before
        // the reset task runs.
        synchronized (LockRegistry.getLock(mac)) {
            RealtimeStatusCache.putStatus(mac, RealtimeStatus.rebooting);
            setApRealtimeStatus(mac, RealtimeStatus.rebooting);
        }
        // ResetConfigTask runs on the calling thread, not on the executor, so reboot returns only
        // after it.
        new ResetConfigTask(this, mac, ap).run();
        log.debug("reboot sent to {}", mac);
        return new OperationResponse(ResErrorCode.OK);
    }

    /**
     * Sends one setting item to a connected AP now, as a data-only setting message: a whole
     * EapConfigBody, a Led or a SystemConfig item.
     */
    @Override
    public void sendSettingImmediately(String site, String apMac, Object item) {
        EapConfigBody body;
        // An EapConfigBody is sent as given; a Led or SystemConfig is wrapped in a fresh body;
        // anything else is logged and dropped.
        if (item instanceof EapConfigBody) {
            body = (EapConfigBody) item;
        } else {
            body = new EapConfigBody();
            if (item instanceof Led) {
                body.setLed((Led) item);
            } else if (item instanceof SystemConfig) {
                body.setSystem((SystemConfig) item);
            } else {
                log.warn("setting item {} can not be sent to {}", item, apMac);
                return;
            }
        }
        // A body that already has a sequence id keeps it.
        if (body.getSequenceId() == null) {
            body.setSequenceId(DATA_SEQUENCE_ID);
        }
        // The given site becomes the calling thread's site for the broadcast; a null site leaves
        // the thread's site as it was.
        if (site != null) {
            SiteHolder.setThreadSite(site);
        }
        MonitorEvents.broadcastEvent(EventType.EVENT_SETTING, EapConfigBody.class, body, apMac);
    }

    @Override
    public OperationResponse setApLocatingStatus(String apId, boolean status) {
        Ap ap = findAp(apId);
        if (ap == null) {
            return new OperationResponse(ResErrorCode.AP_NOT_EXIST);
        }
        // Only a connected AP is sent the locate flag; otherwise OPERATION_FAILED and the locating
        // map is not touched.
        if (ap.getStatus() == null || ap.getStatus() != 1) {
            return new OperationResponse(ResErrorCode.OPERATION_FAILED);
        }
        Led led = new Led();
        led.setLocate(status);
        sendSettingImmediately(ap.getSite(), ap.getMac(), led);
        // Switching off removes the entry rather than storing false, so the map holds only
        // locating APs.
        if (status) {
            locatingStatuses.put(ap.getMac(), Boolean.TRUE);
        } else {
            locatingStatuses.remove(ap.getMac());
        }
        return new OperationResponse(ResErrorCode.OK);
    }

    @Override
    public OperationResponse getApLocatingStatus(String apId) {
        Ap ap = findAp(apId);
        if (ap == null) {
            return new OperationResponse(ResErrorCode.AP_NOT_EXIST);
        }
        // An AP that was never set answers false.
        return new OperationResponse(ResErrorCode.OK, Boolean.TRUE.equals(locatingStatuses.get(ap.getMac())));
    }

    /**
     * LED mode 0 off, 1 on, 2 as the site's LED setting; stored and sent to a connected AP.
     */
    @Override
    public OperationResponse setApLedStatus(String apId, final int ledStatus) {
        // An unknown mode value is refused before the AP is looked up.
        final LedStatus mode = LedStatus.getByVal(ledStatus);
        if (mode == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        // The mode is saved whether or not the AP is connected, and without pushApConfig.
        Ap ap = updateAp(apId, new ApChange() {
            @Override
            public void apply(Ap ap) {
                ap.setLedStatus(mode.val);
            }
        });
        if (ap == null) {
            return new OperationResponse(ResErrorCode.AP_NOT_EXIST);
        }
        // Only a connected AP is sent the LED state now.
        if (ap.getStatus() != null && ap.getStatus() == 1) {
            boolean on;
            // Site mode reads the site's LED setting with the thread switched to the AP's site.
            // Example: mode 2 on a site whose LED is on sends "on".
            if (mode == LedStatus.Site) {
                String threadSite = SiteHolder.getThreadSite();
                SiteHolder.setThreadSite(ap.getSite());
                try {
                    on = globalSettingService.getLedStatus();
                } finally {
                    SiteHolder.setThreadSite(threadSite);
                }
            } else {
                on = mode == LedStatus.On;
            }
            Led led = new Led();
            led.setEnable(on ? "on" : "off");
            sendSettingImmediately(ap.getSite(), ap.getMac(), led);
        }
        return new OperationResponse(ResErrorCode.OK);
    }

    @Override
    public OperationResponse getApLedStatus(String apId) {
        Ap ap = findAp(apId);
        if (ap == null) {
            return new OperationResponse(ResErrorCode.AP_NOT_EXIST);
        }
        // A record without an LED setting reports site mode.
        Integer ledStatus = ap.getLedStatus() == null ? LedStatus.Site.val : ap.getLedStatus();
        return new OperationResponse(ResErrorCode.OK, ledStatus);
    }

    // ~ Upgrade and firmware -------------------------------------------------------------------

    /**
     * Sends the firmware file to the connected APs among the given MACs (deepest mesh hop first
     * when the mesh knows them) and follows the upgrade to its end in the background; the result
     * holds the MACs being upgraded.
     */
    @Override
    public OperationResponse upgrade(List<String> macEncodes, byte[] file, String currentVersion,
            String modelVersion) {
        // An empty MAC list or an empty or null file is refused before any AP is looked up.
        if (CollectionUtils.isEmpty(macEncodes) || file == null || file.length == 0) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        List<String> macs = new ArrayList<>();
        for (String mac : macEncodes) {
            Ap ap = getApDetail(mac);
            // Unknown, disconnected, upgrading or rebooting APs are dropped without notice; the
            // answer lists only the rest.
            if (ap == null || ap.getStatus() == null || ap.getStatus() != 1) {
                continue;
            }
            if (RealtimeStatusCache.isUpgrading(mac) || RealtimeStatusCache.isRebooting(mac)) {
                continue;
            }
            macs.add(mac);
        }
        if (macs.isEmpty()) {
            return new OperationResponse(ResErrorCode.BATCH_UPGRADE_NO_AP_READY);
        }
        // Each AP is marked upgrading in the cache and on the record, and its start time noted,
        // before any task runs.
        for (String mac : macs) {
            synchronized (LockRegistry.getLock(mac)) {
                RealtimeStatusCache.putStatus(mac, RealtimeStatus.upgrading);
                setApRealtimeStatus(mac, RealtimeStatus.upgrading);
            }
            UpgradeStartTimes.markStart(mac);
        }
        log.info("upgrade {} APs of {} to firmware {}", macs.size(), modelVersion, currentVersion);
        // One timeout task follows all APs of this call.
        UpgradeTimeoutTask timeoutTask = new UpgradeTimeoutTask();
        timeoutTask.setUpgradeFiles(new ArrayList<>(macs));
        executor.execute(timeoutTask);
        Map<Integer, Set<String>> hopMap = null;
        // A mesh lookup that throws is only logged, and the upgrade falls back to one message for
        // all APs.
        try {
            hopMap = meshOperationService.getHopMap(macs);
        } catch (RuntimeException e) {
            log.debug("no mesh hop map for the upgrade: {}", e.toString());
        }
        if (hopMap != null && !hopMap.isEmpty()) {
            // APs the mesh does not place go with hop 0 (wired APs)
            Map<Integer, Set<String>> byHop = new HashMap<>();
            Set<String> placed = new HashSet<>();
            for (Map.Entry<Integer, Set<String>> entry : hopMap.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    Set<String> hopMacs = new HashSet<>(entry.getValue());
                    // Each hop keeps only the MACs of this upgrade.
                    hopMacs.retainAll(macs);
                    byHop.put(entry.getKey(), hopMacs);
                    placed.addAll(hopMacs);
                }
            }
            // APs the hop map does not place join hop 0. Example: macs [A,B,C] and hop map {0:[A],
            // 1:[B,X]} give {0:[A,C], 1:[B]}.
            Set<String> hop0 = byHop.get(0) == null ? new HashSet<String>() : byHop.get(0);
            for (String mac : macs) {
                if (!placed.contains(mac)) {
                    hop0.add(mac);
                }
            }
            byHop.put(0, hop0);
            // Sending hop by hop is left to HopUpgradeTask, which gets the whole file.
            executor.execute(new HopUpgradeTask(this, byHop, file));
        } else {
            // Without a hop map one message carries the file and all MACs.
            UpgradeMsg upgradeMsg = new UpgradeMsg();
            upgradeMsg.setFileContent(file);
            upgradeMsg.setMacList(new ArrayList<>(macs));
            executor.execute(new UpgradeEventTask(this, upgradeMsg));
        }
        // The completion task is started in both cases, with the same timeout task.
        executor.execute(new UpgradeCompletionTask(this, modelVersion, macs, file, null, timeoutTask));
        // OK means the work has started; the outcome is followed elsewhere.
        return new OperationResponse(ResErrorCode.OK, macs);
    }

    /**
     * True when an AP above this one in the mesh is upgrading.
     */
    @Override
    public boolean isAncestorUpgrading(Ap ap) {
        Ap current = ap;
        // Walks the parent links up to 16 steps; a missing parent MAC, or a parent without a
        // record, ends the walk with false.
        for (int depth = 0; current != null && depth < MAX_MESH_DEPTH; depth++) {
            String parentMac = current.getMeshConf() == null ? null : current.getMeshConf().getParentApMac();
            if (StringUtil.isEmpty(parentMac)) {
                return false;
            }
            if (RealtimeStatusCache.isUpgrading(parentMac)) {
                return true;
            }
            current = getApDetail(parentMac);
        }
        return false;
    }

    /**
     * True when an AP below this one in the mesh is upgrading.
     */
    @Override
    public boolean isOffspringUpgrading(Ap ap) {
        return isOffspringUpgrading(ap, 0);
    }

    private boolean isOffspringUpgrading(Ap ap, int depth) {
        if (ap == null || ap.getMeshConf() == null || ap.getMeshConf().getChildApMacs() == null
                || depth >= MAX_MESH_DEPTH) {
            return false;
        }
        for (String child : ap.getMeshConf().getChildApMacs()) {
            // Depth first: a child that is upgrading, or any descendant of it within 16 levels,
            // gives true.
            if (RealtimeStatusCache.isUpgrading(child) || isOffspringUpgrading(getApDetail(child), depth + 1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Model and model versions of the adopted APs of the site (all sites when blank), sorted.
     */
    @Override
    public List<String> getSupportModel(String site) {
        List<Ap> aps = StringUtil.isEmpty(site) ? getAdoptAps() : getSiteAdoptedAps(site);
        // A TreeSet keeps each model once, in natural string order.
        Set<String> models = new TreeSet<>();
        if (aps != null) {
            for (Ap ap : aps) {
                if (!StringUtil.isEmpty(ap.getModelModelVersion())) {
                    models.add(ap.getModelModelVersion());
                }
            }
        }
        return new ArrayList<>(models);
    }

    /**
     * MACs of the connected APs of the site with this model and model version that are not busy
     * upgrading or rebooting.
     */
    @Override
    public List<String> getUpgradeableAps(String modelModelVersion, String site) {
        List<String> macs = new ArrayList<>();
        // The site is passed to the repository exactly as given, null included.
        List<Ap> aps = apRepository.findBySiteAndStatusAndModelModelVersion(site, 1, modelModelVersion);
        if (aps != null) {
            for (Ap ap : aps) {
                if (!RealtimeStatusCache.isUpgrading(ap.getMac()) && !RealtimeStatusCache.isRebooting(ap.getMac())) {
                    macs.add(ap.getMac());
                }
            }
        }
        return macs;
    }

    /**
     * Compares the newest firmware known for each EAP model (its stored model record) with the
     * firmware of the adopted APs of the site (all sites when null); with isDownload the newer
     * firmware is fetched into the firmware folder.
     */
    @Override
    public ResErrorCode onlineCheckEAPLastFw(boolean isDownload, String site) {
        // Without records of the EAP category there is nothing to compare, and the answer is still
        // SUCCESS.
        List<ModelFw> modelFws = modelFwService.getByCategory(ModelFw.DeviceCategory.EAP.getCategory());
        if (modelFws == null) {
            return ResErrorCode.SUCCESS;
        }
        List<Ap> aps = site == null ? getAdoptAps() : getSiteAdoptedAps(site);
        for (ModelFw modelFw : modelFws) {
            // Models without a newest version are skipped.
            if (StringUtil.isEmpty(modelFw.getLastFwVer())) {
                continue;
            }
            boolean newer = false;
            for (Ap ap : aps) {
                // newer becomes true when any AP of the model runs older firmware or has no
                // version.
                if (modelFw.getModelModelVersion().equals(ap.getModelModelVersion())
                        && isNewerVersion(modelFw.getLastFwVer(), ap.getVersion())) {
                    newer = true;
                    break;
                }
            }
            log.debug("model {}: newest firmware {}, newer than an AP's: {}", modelFw.getModelModelVersion(),
                    modelFw.getLastFwVer(), newer);
            // A download starts only when asked for, when the model has a URL and its file is not
            // yet in the folder; the callback given does nothing on any event.
            if (newer && isDownload && !StringUtil.isEmpty(modelFw.getFwUrl())
                    && !new File(firmwarePath(modelFw)).exists()) {
                downloadFirmware(modelFw, new DownloadCallback() {
                    @Override
                    public void onDownloadStart() {
                    }

                    @Override
                    public void onDownloadSuccess(String localPath) {
                    }

                    @Override
                    public void onDownloadFailure(String errorMessage, Throwable throwable) {
                    }
                });
            }
        }
        // Always SUCCESS; download outcomes are not reported here.
        return ResErrorCode.SUCCESS;
    }

    private static boolean isNewerVersion(String candidate, String current) {
        // An AP without a version counts as older than any candidate.
        if (StringUtil.isEmpty(current)) {
            return true;
        }
        try {
            // Compared by CommonUtils.versionCode; a version it can not read gives false.
            return CommonUtils.versionCode(candidate) > CommonUtils.versionCode(current);
        } catch (Exception e) {
            log.debug("can not compare firmware versions {} and {}", candidate, current);
            return false;
        }
    }

    /**
     * Local file of a model's firmware: its model folder and the last part of its URL.
     */
    static String firmwarePath(ModelFw modelFw) {
        String url = modelFw.getFwUrl() == null ? "" : modelFw.getFwUrl();
        // The file name is the URL after its last '/' and before any '?'. Example: a URL ending in
        // /fw.bin?t=1 for model "EAP225 3.0" gives <home>/data/firmware/EAP225_3.0/fw.bin.
        String name = url.substring(url.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        // A URL with no file part, or no URL, falls back to the folder name plus ".bin".
        if (name.isEmpty()) {
            name = fwFolderName(modelFw.getModelModelVersion()) + ".bin";
        }
        return firmwareHome() + File.separator + fwFolderName(modelFw.getModelModelVersion()) + File.separator + name;
    }

    /**
     * Downloads a model's firmware from its URL in the background (checked against its MD5 when
     * given); the model's task handle keeps the future and the failure kind.
     */
    Future<?> downloadFirmware(final ModelFw modelFw, DownloadCallback callback) {
        final String eapModel = modelFw.getModelModelVersion();
        final String path = firmwarePath(modelFw);
        // The caller's callback is wrapped in FirmwareDownloadCallback together with the service,
        // model and path.
        final DownloadCallback wrapped = new FirmwareDownloadCallback(this, callback, eapModel, path);
        UpgradeTaskHandle handle;
        // The model's handle is created when missing and its error cleared before the download
        // starts, so an earlier failure does not show while the new download runs.
        synchronized (lock) {
            handle = upgradeTaskHandles.get(eapModel);
            if (handle == null) {
                handle = new UpgradeTaskHandle(null, new AtomicInteger(), null);
                upgradeTaskHandles.put(eapModel, handle);
            }
            handle.setErrorCode(ResErrorCode.NO_ERROR);
        }
        // The future is stored in a second locked block after submit; between the two the handle
        // still holds the previous future.
        Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                download(modelFw.getFwUrl(), path, modelFw.getFwMD5(), wrapped);
            }
        });
        synchronized (lock) {
            handle.setDownloadFuture(future);
        }
        return future;
    }

    private static void download(String url, String path, String md5, DownloadCallback callback) {
        // onDownloadStart is called before anything can fail, so each download reports a start and
        // then success or failure.
        callback.onDownloadStart();
        HttpURLConnection connection = null;
        try {
            File target = new File(path);
            File folder = target.getParentFile();
            // The model folder is created when missing; failing to create it ends in
            // onDownloadFailure.
            if (folder != null && !folder.exists() && !folder.mkdirs()) {
                throw new IOException("can not create folder " + folder);
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            // 30 seconds to connect and 60 seconds between reads.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            int code = connection.getResponseCode();
            // Any HTTP status other than 200 fails the download.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            MessageDigest digest = MessageDigest.getInstance("MD5");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int read;
                // The digest is fed the same bytes as the file, so the file is not read a second
                // time.
                while ((read = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                }
            }
            // Without an MD5 the written file is accepted. With one, the digest is turned into
            // lowercase hex and compared ignoring case and surrounding spaces.
            if (!StringUtil.isEmpty(md5)) {
                StringBuilder hex = new StringBuilder();
                for (byte b : digest.digest()) {
                    // Each byte becomes two hex digits, so 0x0a gives "0a" and 0xff gives "ff".
                    hex.append(String.format("%02x", b));
                }
                if (!hex.toString().equalsIgnoreCase(md5.trim())) {
                    callback.onDownloadFailure("MD5 of " + url + " does not match", null);
                    return;
                }
            }
            callback.onDownloadSuccess(path);
        } catch (Exception e) {
            log.warn("download of {} failed: {}", url, e.toString());
            callback.onDownloadFailure(e.getMessage(), e);
        } finally {
            // The connection is closed in every case.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // ~ Mesh -----------------------------------------------------------------------------------

    /**
     * Looks for adopted wireless APs that lost their link and have no failover running, and
     * starts a failover (new parent) for each.
     */
    @Override
    public void doFailoverTask() {
        // Status 0 with wirelessLinked true: disconnected wireless APs.
        List<Ap> aps = apRepository.findByStatusAndWirelessLinked(0, true);
        if (aps == null) {
            return;
        }
        for (Ap ap : aps) {
            // Pending ones, and those whose failover record is not idle, are left out.
            if (ap.isAdopted() && MeshFailoverRecord.isChildIdle(ap.getMac())) {
                handleFailover(ap.getId());
            }
        }
    }

    @Override
    public void handleFailover(final String apID) {
        Ap ap = findAp(apID);
        if (ap == null) {
            return;
        }
        // Each failover runs on the executor with the AP's MAC and site.
        executor.execute(new ParentFailoverTask(this, ap, ap.getMac(), ap.getSite()));
    }

    /**
     * The periodic mesh work of the monitor cache task: failover of lost wireless APs.
     */
    @Override
    public void handleMeshTask() {
        doFailoverTask();
    }

    /**
     * An AP of the site that a mesh parent reports as isolated: status 4, no wireless link.
     */
    @Override
    public void setApToIsolated(String apID) {
        Ap ap = updateAp(apID, new ApChange() {
            @Override
            public void apply(Ap ap) {
                // Status 4 and wireless status 1; the record is saved without a push, and the MAC
                // is then noted as isolated in the failover record.
                ap.setStatus(4);
                ap.setStatusWireless(1);
            }
        });
        if (ap != null) {
            MeshFailoverRecord.addIsolated(ap.getMac());
        }
    }

    /**
     * Records an isolated mesh AP a parent of the site reported as pending: type 2 is managed by
     * another controller (managed mark 2), 0 (factory) and 1 (this controller) are plain pending.
     */
    @Override
    public void createWirelessPendingAp(IsolatedAP isolatedAp, int pendingType, String site) {
        if (isolatedAp == null || StringUtil.isEmpty(isolatedAp.getMac())) {
            return;
        }
        synchronized (LockRegistry.getLock(isolatedAp.getMac())) {
            // An existing record is never changed here.
            if (apRepository.findByMac(isolatedAp.getMac()) != null) {
                return;
            }
            Ap ap = new Ap();
            ap.setMac(isolatedAp.getMac());
            ap.setName(isolatedAp.getMac());
            ap.setModel(isolatedAp.getModel());
            ap.setModelVersion(isolatedAp.getModelVersion());
            // The combined model name is built only when both parts are known, so "EAP225" and
            // "3.0" give "EAP225 3.0", the form fwFolderName turns into a folder name.
            if (isolatedAp.getModel() != null && isolatedAp.getModelVersion() != null) {
                ap.setModelModelVersion(isolatedAp.getModel() + " " + isolatedAp.getModelVersion());
            }
            ap.setDeviceMisc(ApDataConverter.createDeviceMisc(isolatedAp.getModel()));
            ap.setAdopted(false);
            ap.setStatus(2);
            ap.setAdoptStatus(2);
            ap.setSite(PENDING_SITE);
            ap.setWirelessLinked(true);
            ap.setStatusWireless(1);
            // Only type 2 sets mark 2; every other type gives 0.
            ap.setManagedMark(pendingType == 2 ? 2 : 0);
            ap.setRealtimeStatus(RealtimeStatus.init.getValue());
            ap.setLastSeen(System.currentTimeMillis());
            // The reporting site is the only pending site at first.
            Set<String> sites = new HashSet<>();
            sites.add(site);
            ap.setWirelessPendingSite(sites);
            apRepository.save(ap);
        }
    }

    /**
     * A known AP reported isolated by a parent of the site: offered to the site as pending; type 0
     * (factory reset) also ends its adoption, type 2 marks it managed by another controller.
     */
    @Override
    public void updateWirelessPendingAp(IsolatedAP isolatedAp, final int pendingType, final String site) {
        if (isolatedAp == null) {
            return;
        }
        // Nothing happens when the AP has no record.
        updateAp(isolatedAp.getMac(), new ApChange() {
            @Override
            public void apply(Ap ap) {
                Set<String> sites = ap.getWirelessPendingSite() == null ? new HashSet<String>()
                        : ap.getWirelessPendingSite();
                sites.add(site);
                ap.setWirelessPendingSite(sites);
                // Type 0 makes the AP unadopted before the check below, so it then becomes pending
                // too.
                if (pendingType == 0) {
                    ap.setAdopted(false);
                    ap.setAdoptInfo(null);
                    ap.setSite(PENDING_SITE);
                }
                // An adopted AP keeps its status, though it is still offered to the site.
                if (!ap.isAdopted()) {
                    ap.setStatus(2);
                }
                ap.setStatusWireless(1);
                ap.setManagedMark(pendingType == 2 ? 2 : 0);
            }
        });
    }

    /**
     * A parent's mesh report: children it no longer reports lose their link to it (their link is
     * kept during an upgrade).
     */
    @Override
    public void clearWirelessInfo(String apID, MeshInfo meshInfo, boolean isUpgrade) {
        Ap parent = findAp(apID);
        // Nothing happens during an upgrade, or when the parent has no children on record.
        if (parent == null || isUpgrade || parent.getMeshConf() == null
                || parent.getMeshConf().getChildApMacs() == null) {
            return;
        }
        Set<String> reported = new HashSet<>();
        // A null report counts as no children, so every recorded child is lost.
        if (meshInfo != null && meshInfo.getChildAPs() != null) {
            for (ChildAP child : meshInfo.getChildAPs()) {
                reported.add(child.getMac());
            }
        }
        List<String> lost = new ArrayList<>();
        for (String child : parent.getMeshConf().getChildApMacs()) {
            if (!reported.contains(child)) {
                lost.add(child);
            }
        }
        // The parent's recorded child set is not changed here.
        for (String child : lost) {
            // Each lost child's own children are disconnected first; then the child itself loses
            // its link.
            disconnectChildAp(child, false);
            updateAp(child, new ApChange() {
                @Override
                public void apply(Ap ap) {
                    ap.setStatusWireless(1);
                    if (ap.isAdopted()) {
                        ap.setStatus(0);
                    }
                }
            });
        }
    }

    /**
     * The mesh children of the AP (and theirs) lose their link: adopted ones become
     * disconnected, pending ones stay pending without a link. During an upgrade their upgrading
     * status is kept.
     */
    @Override
    public void disconnectChildAp(String apMac, boolean upgrade) {
        disconnectChildAp(apMac, upgrade, 0);
    }

    private void disconnectChildAp(String apMac, final boolean upgrade, int depth) {
        Ap ap = getApDetail(apMac);
        if (ap == null || ap.getMeshConf() == null || ap.getMeshConf().getChildApMacs() == null
                || depth >= MAX_MESH_DEPTH) {
            return;
        }
        // The child set is copied before the loop; each child is updated, dropped from the caches,
        // and then its own children are handled one level deeper, up to 16 levels.
        for (String child : new ArrayList<>(ap.getMeshConf().getChildApMacs())) {
            updateAp(child, new ApChange() {
                @Override
                public void apply(Ap childAp) {
                    childAp.setStatusWireless(1);
                    if (childAp.isAdopted()) {
                        childAp.setStatus(0);
                    }
                    if (!upgrade) {
                        childAp.setRealtimeStatus(RealtimeStatus.init.getValue());
                    }
                    ApDataConverter.resetClientNum(childAp);
                }
            });
            // During an upgrade the cache entry stays, so the upgrading status survives the lost
            // link.
            if (!upgrade) {
                RealtimeStatusCache.removeStatus(child);
            }
            CacheTask.cacheStore.deleteAp(child);
            disconnectChildAp(child, upgrade, depth + 1);
        }
    }

    /**
     * True when an adopted AP of the site supports the mesh channel limit.
     */
    @Override
    public boolean getMeshChannelLimit(String site) {
        List<Ap> aps = getSiteAdoptedAps(site);
        if (aps != null) {
            for (Ap ap : aps) {
                // The first AP that supports it ends the search.
                if (ap.getDeviceMisc() != null && Boolean.TRUE.equals(ap.getDeviceMisc().getSupportChannelLimit())) {
                    return true;
                }
            }
        }
        return false;
    }


    // ================================================================
    // JSON overloads (multi-control / cloud / FileController path, see ServiceDispatcher)
    // ================================================================

    /**
     * The "params" object of a dispatched request, or null when the request has none.
     */
    private static JSONObject jsonParams(JSONObject request) {
        if (request == null) {
            return null;
        }
        // A null request, or one without an object under the params key, gives null.
        return request.optJSONObject(ParamKeys.PARAMS);
    }

    /**
     * The AP a request names: by "apMac" first, else by its database id "apId". Null when neither
     * is given or no AP matches.
     */
    private Ap jsonTargetAp(JSONObject params) {
        // The default null makes a missing key null; StringUtil.isNull decides what counts as not
        // given.
        String apMac = params.optString(ParamKeys.AP_MAC, null);
        if (!StringUtil.isNull(apMac)) {
            // Once apMac is given, apId is not looked at, even when the MAC matches nothing.
            return getApDetail(apMac);
        }
        String apId = params.optString(ParamKeys.AP_ID, null);
        if (!StringUtil.isNull(apId)) {
            return getAp(apId);
        }
        return null;
    }

    /**
     * The grid of APs a request asks for, as the AP list page asks for it: sorted by id when no
     * sort is given, "status" sorting by status and realtime status, searched on name, ip and mac,
     * and filtered by the "status" filter unless it is "all". The site filter is added by the
     * repository. Null for an unknown status.
     */
    private Grid<Ap> jsonApGrid(QueryData queryData) {
        boolean sortByStatus = false;
        // Without a sort name: id ascending.
        if (StringUtil.isNull(queryData.getSortName())) {
            queryData.setSortName("id");
            queryData.setSortOrder("asc");
        } else if ("status".equals(queryData.getSortName())) {
            // A status sort becomes a two-field sort, status then realtime status, in the
            // requested order.
            queryData.setSortName("status,realtimeStatus");
            sortByStatus = true;
        }
        Grid<Ap> grid = new Grid<>(queryData);
        // The search key is matched against name, ip and mac.
        grid.initSearch(queryData.getSearchKey(), "name", "ip", "mac");
        Object status = queryData.getFilters() == null ? null : queryData.getFilters().get(ParamKeys.STATUS);
        if (status != null && !"all".equalsIgnoreCase(status.toString())) {
            // The status filter may be a number or text: a number is truncated to int, text goes
            // through CommonResponses.parseApStatus, and text it can not read makes the whole
            // request invalid.
            Integer apStatus = status instanceof Number ? Integer.valueOf(((Number) status).intValue())
                    : CommonResponses.parseApStatus(status.toString());
            if (apStatus == null) {
                return null;
            }
            grid.initFilters(ParamKeys.STATUS, apStatus, QueryFilter.FilterType.eq);
        }
        // The total is counted first, then the page fetched, both with the filters set above.
        grid.setTotalRows(count(grid));
        grid.setData(getList(grid));
        if (sortByStatus) {
            // The caller's QueryData gets back the sort name "status" once the query has run with
            // the two-field sort.
            queryData.setSortName("status");
        }
        return grid;
    }

    /**
     * The fields of an AP that lists and anonymous callers get, without its settings.
     */
    private static Map<String, Object> briefApInfo(Ap ap) {
        Map<String, Object> info = new HashMap<>();
        info.put(ParamKeys.ID, ap.getId());
        info.put(ParamKeys.MAC, ap.getMac());
        info.put(ParamKeys.NAME, ap.getName());
        info.put(ParamKeys.IP, ap.getIp());
        info.put(ParamKeys.MODEL, ap.getModel());
        info.put("modelVersion", ap.getModelVersion());
        info.put(ParamKeys.FIRMWARE, ap.getVersion());
        info.put(ParamKeys.STATUS, ap.getStatus());
        info.put("realtimeStatus", ap.getRealtimeStatus());
        info.put("adoptStatus", ap.getAdoptStatus());
        // isOnline is true only for status 1.
        info.put(ParamKeys.IS_ONLINE, ap.getStatus() != null && ap.getStatus() == 1);
        info.put("wirelessLinked", ap.getWirelessLinked());
        info.put(ParamKeys.UPTIME, ap.getUptime());
        info.put(ParamKeys.LAST_SEEN, ap.getLastSeen());
        return info;
    }

    /**
     * A grid of brief AP rows for the grid the request asks for; null for an unknown status.
     */
    private Grid<Map<String, Object>> jsonBriefApGrid(QueryData queryData) {
        Grid<Ap> apGrid = jsonApGrid(queryData);
        if (apGrid == null) {
            return null;
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        if (apGrid.getData() != null) {
            for (Ap ap : apGrid.getData()) {
                rows.add(briefApInfo(ap));
            }
        }
        Grid<Map<String, Object>> grid = new Grid<>(queryData);
        // The total is the one of the AP query, not the size of this page.
        grid.setTotalRows(apGrid.getTotalRows());
        grid.setData(rows);
        return grid;
    }

    /**
     * One radio's load balance and RSSI threshold, under the names setApLoadBalance takes.
     */
    private static Map<String, Object> loadBalanceInfo(String apId, int radioId, LoadBalance loadBalance, RssiThreshold rssi) {
        Map<String, Object> info = new HashMap<>();
        info.put(ParamKeys.AP_ID, apId);
        info.put(ParamKeys.RADIO_ID, radioId);
        // A missing load balance or RSSI threshold gives enable false and a null value.
        info.put("lbEnable", loadBalance != null && loadBalance.isEnable());
        info.put("maxClients", loadBalance == null ? null : loadBalance.getMaxClients());
        info.put("rssiEnable", rssi != null && rssi.isEnable());
        info.put("threshold", rssi == null ? null : rssi.getThreshold());
        return info;
    }

    /**
     * Why an AP cannot be upgraded now, or null when it can.
     */
    private static ResErrorCode upgradeBlocker(Ap ap) {
        // Checked in order: connection, then the stored realtime status (rebooting, upgrading,
        // configuring, provisioning), then a running batch upgrade of the model; the first hit is
        // the answer.
        if (ap.getStatus() == null || ap.getStatus() != 1) {
            return ResErrorCode.UPGRADE_AP_NOT_READY;
        }
        // Reads the realtime status stored on the record, not the realtime cache that reboot
        // checks.
        int realtimeStatus = ap.getRealtimeStatus();
        if (realtimeStatus == RealtimeStatus.rebooting.getValue()) {
            return ResErrorCode.UPGRADE_AP_REBOOTING;
        }
        if (realtimeStatus == RealtimeStatus.upgrading.getValue()) {
            return ResErrorCode.UPGRADE_AP_UPGRADING;
        }
        if (realtimeStatus == RealtimeStatus.configuring.getValue()) {
            return ResErrorCode.UPGRADE_AP_CONFIGURING;
        }
        if (realtimeStatus == RealtimeStatus.adoptConfiguring.getValue()) {
            return ResErrorCode.UPGRADE_AP_PROVISIONING;
        }
        if (ModelStatusStore.isUpgrading(ap.getModelModelVersion())) {
            return ResErrorCode.UPGRADE_AP_BATCH_UPGRADING;
        }
        return null;
    }

    @Override
    public OperationResponse getApDetail(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        Ap ap = jsonTargetAp(params);
        if (ap == null) {
            return new OperationResponse(ResErrorCode.AP_NOT_EXIST);
        }
        // The whole record goes back, settings included.
        return new OperationResponse(ResErrorCode.SUCCESS, ap);
    }

    @Override
    public OperationResponse getGridAps(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        // A null from JsonUtils means the params could not be turned into a QueryData.
        QueryData queryData = JsonUtils.fromJson(params.toString(), QueryData.class);
        if (queryData == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        Grid<Ap> grid = jsonApGrid(queryData);
        return grid == null ? CommonResponses.INVALID_PARAMS : new OperationResponse(ResErrorCode.SUCCESS, grid);
    }

    /**
     * For callers without a session: brief rows only, no AP settings.
     */
    @Override
    public OperationResponse getGridApsAnon(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        QueryData queryData = JsonUtils.fromJson(params.toString(), QueryData.class);
        if (queryData == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        // The same grid query as getGridAps, reduced to brief rows.
        Grid<Map<String, Object>> grid = jsonBriefApGrid(queryData);
        return grid == null ? CommonResponses.INVALID_PARAMS : new OperationResponse(ResErrorCode.SUCCESS, grid);
    }

    /**
     * For callers without a session: the models of the APs in the grid asked for, each once, with
     * the number of APs of that model.
     */
    @Override
    public OperationResponse getGridSimpleModelApsAnon(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        QueryData queryData = JsonUtils.fromJson(params.toString(), QueryData.class);
        if (queryData == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        // Only the APs of the requested page are counted, so the counts cover that page, not the
        // whole site.
        Grid<Ap> apGrid = jsonApGrid(queryData);
        if (apGrid == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        Map<String, Map<String, Object>> models = new HashMap<>();
        List<Map<String, Object>> rows = new ArrayList<>();
        if (apGrid.getData() != null) {
            for (Ap ap : apGrid.getData()) {
                String model = ap.getModelModelVersion();
                // Grouped by the combined model name; rows keep the order in which each model
                // first appears. Example: a page A, B, A gives rows A with count 2 and B with
                // count 1.
                Map<String, Object> row = models.get(model);
                if (row == null) {
                    row = new HashMap<>();
                    row.put(ParamKeys.MODEL, ap.getModel());
                    row.put("modelVersion", ap.getModelVersion());
                    row.put(ParamKeys.EAP_MODEL, model);
                    row.put("count", 0);
                    models.put(model, row);
                    rows.add(row);
                }
                row.put("count", (Integer) row.get("count") + 1);
            }
        }
        Grid<Map<String, Object>> grid = new Grid<>(queryData);
        // The total rows are the number of models, not of APs.
        grid.setTotalRows(rows.size());
        grid.setData(rows);
        return new OperationResponse(ResErrorCode.SUCCESS, grid);
    }

    @Override
    public OperationResponse getGridApsBriefInfo(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        QueryData queryData = JsonUtils.fromJson(params.toString(), QueryData.class);
        if (queryData == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        Grid<Map<String, Object>> grid = jsonBriefApGrid(queryData);
        return grid == null ? CommonResponses.INVALID_PARAMS : new OperationResponse(ResErrorCode.SUCCESS, grid);
    }

    @Override
    public OperationResponse getBriefApDetail(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        Ap ap = jsonTargetAp(params);
        if (ap == null) {
            return new OperationResponse(ResErrorCode.AP_NOT_EXIST);
        }
        // The brief fields plus system time, device info, components, client count and site.
        Map<String, Object> info = briefApInfo(ap);
        info.put(ParamKeys.SYSTEM_TIME, ap.getSystemTime());
        info.put(ParamKeys.DEVICE_MISC, ap.getDeviceMisc());
        info.put(ParamKeys.COMPONENT_LIST, ap.getComponents());
        info.put("clientNum", ap.getClientNum());
        info.put("site", ap.getSite());
        return new OperationResponse(ResErrorCode.SUCCESS, info);
    }

    /**
     * Whether any AP needs a firmware upgrade for compatibility, kept in the stored upgrade
     * warning: APs that are upgrading do not count.
     */
    @Override
    public OperationResponse existApNeedToUpgrade(ControlType controlType, JSONObject request) {
        // The warning service is fetched from the web context on each call.
        UpgradeWarningServiceI upgradeWarningService = WebApplicationContextHolder.getWebApplicationContext().getBean(UpgradeWarningServiceI.class);
        // Check and write of the warning run under the upgrade-warning lock, so two requests can
        // not save different flags in between.
        synchronized (MongodbWriteLockHolder.getUpgradeWarningLock()) {
            boolean exist = false;
            List<Ap> upgradeAps = getApNeedToUpgrade();
            if (!CollectionUtils.isEmpty(upgradeAps)) {
                for (Ap ap : upgradeAps) {
                    // APs already being upgraded do not raise the warning.
                    if (ap.getRealtimeStatus() != RealtimeStatus.upgrading.getValue()) {
                        exist = true;
                        break;
                    }
                }
            }
            UpgradeWarning warning = upgradeWarningService.getUpgradeWarning();
            // The first call creates the stored warning; later calls save it only when a flag
            // differs.
            if (warning == null) {
                warning = new UpgradeWarning();
                warning.setShowUpgradeIcon(exist);
                warning.setShowUpgradeWarning(exist);
                upgradeWarningService.refreshUpgradeWarning(warning);
            } else if (exist != warning.isShowUpgradeIcon() || exist != warning.isShowUpgradeWarning()) {
                warning.setShowUpgradeIcon(exist);
                warning.setShowUpgradeWarning(exist);
                upgradeWarningService.refreshUpgradeWarning(warning);
            }
            return new OperationResponse(ResErrorCode.SUCCESS, warning);
        }
    }

    @Override
    public OperationResponse getBatchAdoptState(ControlType controlType, JSONObject request) {
        Map<String, Object> result = new HashMap<>();
        result.put(ParamKeys.RUNNING, AdoptStatusStore.isBatchAdopting());
        return new OperationResponse(ResErrorCode.SUCCESS, result);
    }

    /**
     * Batch adoption is not allowed while it runs or while a pending AP is adopting.
     */
    @Override
    public OperationResponse checkBatchAdoptPermission(ControlType controlType, JSONObject request) {
        boolean allow = !AdoptStatusStore.isBatchAdopting();
        if (allow) {
            List<Ap> pendingAps = getPendingAps();
            if (pendingAps != null) {
                for (Ap ap : pendingAps) {
                    // A pending AP whose adoptStatus is 1 (adopting) blocks the batch.
                    if (ap.getStatus() != null && ap.getStatus() == 2 && ap.getAdoptStatus() == 1) {
                        allow = false;
                        break;
                    }
                }
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put(ParamKeys.ALLOW, allow);
        return new OperationResponse(ResErrorCode.SUCCESS, result);
    }

    /**
     * Adopts a pending AP with the factory account admin/admin.
     */
    @Override
    public OperationResponse adoptFactoryAp(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        Ap ap = jsonTargetAp(params);
        if (ap == null) {
            return new OperationResponse(ResErrorCode.ADOPT_AP_NOT_EXIST);
        }
        // No parent MAC is passed, so a wireless AP without a link gets an elected parent.
        return adoptAp(ap.getMac(), "admin", "admin", null);
    }

    /**
     * Adopts a pending AP with the device account given as "username" (or "userName") and
     * "password".
     */
    @Override
    public OperationResponse adoptAp(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        // username falls back to userName when the first key is missing; a missing password is
        // refused, but an empty one is accepted.
        String username = params.optString(ParamKeys.USERNAME, params.optString(ParamKeys.USER_NAME, null));
        String password = params.optString(ParamKeys.PASSWORD, null);
        if (StringUtil.isEmpty(username) || password == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        Ap ap = jsonTargetAp(params);
        if (ap == null) {
            return new OperationResponse(ResErrorCode.ADOPT_AP_NOT_EXIST);
        }
        return adoptAp(ap.getMac(), username, password, null);
    }

    /**
     * Adopts all pending APs, or with "apList" only the pending APs whose MACs (or ids) it lists,
     * with the device account given as "username" (or "userName") and "password".
     */
    @Override
    public OperationResponse batchAdoptAps(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        String username = params.optString(ParamKeys.USERNAME, params.optString(ParamKeys.USER_NAME, null));
        String password = params.optString(ParamKeys.PASSWORD, null);
        if (StringUtil.isEmpty(username) || password == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        // AdoptStatusStore is checked here, before the batch methods try the adopt cache's own
        // guard.
        if (AdoptStatusStore.isBatchAdopting()) {
            return new OperationResponse(ResErrorCode.BATCH_ADOPT_RUNNING);
        }
        JSONArray apList = params.optJSONArray(ParamKeys.AP_LIST);
        // Without apList: all pending APs of the site.
        if (apList == null) {
            return batchAdopt(username, password);
        }
        Set<String> wanted = new HashSet<>();
        for (int i = 0; i < apList.size(); i++) {
            wanted.add(apList.optString(i));
        }
        List<Ap> aps = new ArrayList<>();
        List<Ap> pendingAps = getPendingAps();
        if (pendingAps != null) {
            for (Ap ap : pendingAps) {
                // An entry may be a MAC or a record id; entries matching no pending AP are
                // ignored.
                if (wanted.contains(ap.getMac()) || wanted.contains(ap.getId())) {
                    aps.add(ap);
                }
            }
        }
        if (aps.isEmpty()) {
            return new OperationResponse(ResErrorCode.BATCH_ADOPT_NO_PENDING_APS);
        }
        log.debug("batch adopt {} aps to site {}", aps.size(), SiteHolder.getThreadSite());
        return batchAdopt(aps, username, password);
    }

    @Override
    public OperationResponse rebootAp(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        Ap ap = jsonTargetAp(params);
        if (ap == null) {
            return new OperationResponse(ResErrorCode.REBOOT_AP_NOT_EXIST);
        }
        return reboot(ap.getMac());
    }

    /**
     * Forgets the current site's APs of one "status": 1 connected, 2 disconnected, 0 all adopted.
     * APs that are upgrading are kept.
     */
    @Override
    public OperationResponse forgetAll(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        int status = params.optInt(ParamKeys.STATUS, -1);
        // A missing or out-of-range status is refused; 0 reaches the default branch, all adopted
        // APs.
        if (status < 0 || status > 2) {
            return CommonResponses.INVALID_PARAMS;
        }
        String site = SiteHolder.getThreadSite();
        List<Ap> forgetAps;
        switch (status) {
            case 1:
                forgetAps = getSiteConnectedAps(site);
                break;
            case 2:
                forgetAps = getSiteDisconnectedAps(site);
                break;
            default:
                forgetAps = getSiteAdoptedAps(site);
                break;
        }
        if (CollectionUtils.isEmpty(forgetAps)) {
            return new OperationResponse(ResErrorCode.NO_AP_TO_FORGET);
        }
        boolean existUpgradingAps = false;
        for (Ap ap : forgetAps) {
            // Upgrading APs are skipped and all others forgotten; when any was skipped, the answer
            // reports the upgrading error after the rest were forgotten.
            if (ap.getRealtimeStatus() == RealtimeStatus.upgrading.getValue()) {
                existUpgradingAps = true;
            } else {
                forgetAp(ap.getId());
            }
        }
        if (existUpgradingAps) {
            return new OperationResponse(ResErrorCode.UPGRADING_APS_CANNOT_FORGET);
        }
        return CommonResponses.SUCCESS;
    }

    @Override
    public OperationResponse forgetAp(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        Ap ap = jsonTargetAp(params);
        if (ap == null) {
            return new OperationResponse(ResErrorCode.DELETE_AP_NOT_EXIST);
        }
        // The stored realtime status is checked here; forgetAp(String) then checks the realtime
        // cache as well.
        if (ap.getRealtimeStatus() == RealtimeStatus.upgrading.getValue()) {
            return new OperationResponse(ResErrorCode.FORGET_AP_UPGRADING);
        }
        return forgetAp(ap.getId());
    }

    /**
     * The name is 1 to 64 characters.
     */
    @Override
    public OperationResponse setApName(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        String name = params.optString(ParamKeys.NAME, null);
        // The length is checked on the text as sent; StringUtil.unescape is applied afterwards and
        // setName checks the result against 64 again.
        if (!Validator.validatorStr(name, 1, MAX_AP_NAME_LENGTH)) {
            return new OperationResponse(ResErrorCode.AP_NAME_LENGTH_ERROR);
        }
        Ap ap = jsonTargetAp(params);
        if (ap == null) {
            return new OperationResponse(ResErrorCode.AP_NOT_EXIST);
        }
        return setName(ap.getId(), StringUtil.unescape(name));
    }

    /**
     * DHCP with fallback checks the fallback address, mask and optional gateway and clears the
     * DNS; static checks the address, mask, optional gateway and DNS, at least one DNS being
     * given (a lone alternate DNS moves to preferred).
     */
    @Override
    public OperationResponse setApIpSetting(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        IpSetting ipSetting = JsonUtils.fromJson(params.toString(), IpSetting.class);
        // The AP id and mode are required; the AP itself is looked up later by setIpSetting.
        if (ipSetting == null || StringUtil.isNull(ipSetting.getApId()) || ipSetting.getMode() == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        // Plain DHCP without fallback is passed on with no checks.
        if ("dhcp".equals(ipSetting.getMode())) {
            if (ipSetting.isFallback()) {
                if (!Validator.validatorIp(ipSetting.getFallbackIp())) {
                    return new OperationResponse(ResErrorCode.FALLBACK_IP_ILLEGAL);
                }
                if (!Validator.validatorMask(ipSetting.getFallbackMask())) {
                    return new OperationResponse(ResErrorCode.FALLBACK_MASK_ILLEGAL);
                }
                if (!StringUtil.isNull(ipSetting.getFallbackGate()) && !Validator.validatorIp(ipSetting.getFallbackGate())) {
                    return new OperationResponse(ResErrorCode.FALLBACK_GATEWAY_ILLEGAL);
                }
                // With fallback on, any DNS sent is cleared.
                ipSetting.setPreferredDNS("");
                ipSetting.setAlternateDNS("");
            }
        } else {
            // Every mode other than "dhcp" is checked as static.
            if (!Validator.validatorIp(ipSetting.getConfigIp())) {
                return new OperationResponse(ResErrorCode.IP_ADDRESS_ILLEGAL);
            }
            if (!Validator.validatorMask(ipSetting.getConfigMask())) {
                return new OperationResponse(ResErrorCode.IP_MASK_ILLEGAL);
            }
            if (!StringUtil.isNull(ipSetting.getConfigGate()) && !Validator.validatorIp(ipSetting.getConfigGate())) {
                // A bad static gateway gets the IP address error, not a gateway-specific one.
                return new OperationResponse(ResErrorCode.IP_ADDRESS_ILLEGAL);
            }
            // Missing DNS fields become "", and a given one must be a valid IP.
            if (StringUtil.isNull(ipSetting.getPreferredDNS())) {
                ipSetting.setPreferredDNS("");
            } else if (!Validator.validatorIp(ipSetting.getPreferredDNS())) {
                return new OperationResponse(ResErrorCode.DNS_ADDRESS_ILLEGAL);
            }
            if (StringUtil.isNull(ipSetting.getAlternateDNS())) {
                ipSetting.setAlternateDNS("");
            } else if (!Validator.validatorIp(ipSetting.getAlternateDNS())) {
                return new OperationResponse(ResErrorCode.DNS_ADDRESS_ILLEGAL);
            }
            // Both DNS fields empty is refused; a lone alternate moves to preferred and alternate
            // becomes empty.
            if (StringUtil.isNull(ipSetting.getPreferredDNS()) && StringUtil.isNull(ipSetting.getAlternateDNS())) {
                return new OperationResponse(ResErrorCode.DNS_ADDRESS_ILLEGAL);
            } else if (StringUtil.isNull(ipSetting.getPreferredDNS())) {
                ipSetting.setPreferredDNS(ipSetting.getAlternateDNS());
                ipSetting.setAlternateDNS("");
            }
        }
        // Not gateway and not batch: a changed setting goes to a connected AP at once.
        return setIpSetting(ipSetting, false, false);
    }

    @Override
    public OperationResponse getApIPSetting(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        Ap ap = jsonTargetAp(params);
        if (ap == null) {
            return new OperationResponse(ResErrorCode.AP_NOT_EXIST);
        }
        return new OperationResponse(ResErrorCode.SUCCESS, ap.getIpSetting());
    }

    /**
     * An enabled radio needs a numeric radio mode.
     */
    @Override
    public OperationResponse setApRadio(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        Radio radio = JsonUtils.fromJson(params.toString(), Radio.class);
        // radioId must be 0 or 1 here, while setRadio itself accepts any id.
        if (radio == null || StringUtil.isNull(radio.getApId())
                || (radio.getRadioId() != 0 && radio.getRadioId() != 1)) {
            return CommonResponses.INVALID_PARAMS;
        }
        // Example: mode "8" passes, "" or "auto" fails; a disabled radio's mode is not checked.
        if (radio.isRadioEnable()) {
            try {
                Integer.parseInt(radio.getRadioMode());
            } catch (NumberFormatException e) {
                return CommonResponses.INVALID_PARAMS;
            }
        }
        return setRadio(radio, false);
    }

    @Override
    public OperationResponse getApRadio(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        Ap ap = jsonTargetAp(params);
        if (ap == null) {
            return new OperationResponse(ResErrorCode.AP_NOT_EXIST);
        }
        Map<String, Object> result = new HashMap<>();
        result.put(ParamKeys.RADIO, ap.getRadio());
        result.put(ParamKeys.RADIO_5G, ap.getRadio5g());
        return new OperationResponse(ResErrorCode.SUCCESS, result);
    }

    /**
     * Load balance ("lbEnable", "maxClients" 1-99) is set first, then the RSSI threshold
     * ("rssiEnable", "threshold" -95-0), which is sent even when disabled.
     */
    @Override
    public OperationResponse setApLoadBalance(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        String apId = params.optString(ParamKeys.AP_ID, null);
        // apId must be present; setLoadBalance finds the AP through findAp, so an id or a MAC
        // works.
        if (StringUtil.isNull(apId) || !params.has(ParamKeys.RADIO_ID)) {
            return CommonResponses.INVALID_PARAMS;
        }
        // Missing values become 0 or false through optInt and optBoolean.
        int radioId = params.optInt(ParamKeys.RADIO_ID);
        boolean lbEnable = params.optBoolean("lbEnable");
        int maxClients = params.optInt("maxClients");
        boolean rssiEnable = params.optBoolean("rssiEnable");
        int threshold = params.optInt("threshold");
        // Ranges are checked only for enabled features; a disabled feature is stored with whatever
        // number came.
        if (lbEnable && !Validator.validatorNumber(maxClients, 1, 99)) {
            return new OperationResponse(ResErrorCode.MAX_ASSOCIATED_CLIENTS_INVALID);
        }
        if (rssiEnable && !Validator.validatorNumber(threshold, -95, 0)) {
            return new OperationResponse(ResErrorCode.RSSI_THRESHOLD_INVALID);
        }
        LoadBalance loadBalance = new LoadBalance();
        loadBalance.setApId(apId);
        loadBalance.setRadioId(radioId);
        loadBalance.setEnable(lbEnable);
        loadBalance.setMaxClients(maxClients);
        OperationResponse response = setLoadBalance(loadBalance, false);
        // The RSSI part is not written when the load balance failed, for example for an unknown
        // AP.
        if (response == null || !response.success()) {
            return response;
        }
        RssiThreshold rssi = new RssiThreshold(rssiEnable, threshold);
        rssi.setApId(apId);
        rssi.setRadioId(radioId);
        // Both writes push the configuration, so the AP gets two pushes.
        return setRssi(rssi, false);
    }

    @Override
    public OperationResponse getApLoadBalance(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        Ap ap = jsonTargetAp(params);
        if (ap == null) {
            return new OperationResponse(ResErrorCode.AP_NOT_EXIST);
        }
        Map<String, Object> result = new HashMap<>();
        result.put(ParamKeys.LOAD_BALANCE_2_4G, loadBalanceInfo(ap.getId(), 0, ap.getLoadBalance(), ap.getRssi()));
        // The 5 GHz entry appears only when the AP has either 5 GHz setting.
        if (ap.getLoadBalance5g() != null || ap.getRssi5g() != null) {
            result.put(ParamKeys.LOAD_BALANCE_5G, loadBalanceInfo(ap.getId(), 1, ap.getLoadBalance5g(), ap.getRssi5g()));
        }
        return new OperationResponse(ResErrorCode.SUCCESS, result);
    }

    /**
     * Puts the radio "radioId" (0 2.4G, 1 5G) of the AP into the WLAN group "wlanId".
     */
    @Override
    public OperationResponse setApWlanGroup(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        String wlanId = params.optString(ParamKeys.WLAN_ID, null);
        if (StringUtil.isNull(wlanId) || !params.has(ParamKeys.RADIO_ID)) {
            return CommonResponses.INVALID_PARAMS;
        }
        Ap ap = jsonTargetAp(params);
        if (ap == null) {
            return new OperationResponse(ResErrorCode.AP_NOT_EXIST);
        }
        // radioId 0 sets the 2.4 GHz group; any other value sets the 5 GHz one.
        return setWlanGroup(ap.getId(), params.optInt(ParamKeys.RADIO_ID), wlanId, false);
    }

    @Override
    public OperationResponse getApWlanGroup(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        Ap ap = jsonTargetAp(params);
        if (ap == null) {
            return new OperationResponse(ResErrorCode.AP_NOT_EXIST);
        }
        Map<String, Object> result = new HashMap<>();
        result.put(ParamKeys.WLAN_ID, ap.getWlanId());
        result.put(ParamKeys.WLAN_GROUP_ID_2G, ap.getWlanGroupId2G());
        result.put(ParamKeys.WLAN_GROUP_ID_5G, ap.getWlanGroupId5G());
        return new OperationResponse(ResErrorCode.SUCCESS, result);
    }

    /**
     * An enabled override needs a VLAN id 0-4094 when its VLAN is on, an SSID of 1-32 characters
     * and a PSK of 8-64 characters when one is given.
     */
    @Override
    public OperationResponse setApSsidOverride(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        SsidOverride ssidOverride = JsonUtils.fromJson(params.toString(), SsidOverride.class);
        if (ssidOverride == null || StringUtil.isNull(ssidOverride.getApId())) {
            return CommonResponses.INVALID_PARAMS;
        }
        if (ssidOverride.getSsid() != null) {
            // The SSID is trimmed before its length is checked.
            ssidOverride.setSsid(ssidOverride.getSsid().trim());
        }
        // A disabled override is stored without any checks.
        if (ssidOverride.isEnable()) {
            if (ssidOverride.isVlanEnable() && !Validator.validatorNumber(ssidOverride.getVlanId(), 0, 4094)) {
                return new OperationResponse(ResErrorCode.INVALID_VLAN_ID);
            }
            if (!Validator.validatorStr(ssidOverride.getSsid(), 1, 32)) {
                return new OperationResponse(ResErrorCode.INVALID_SSID_NAME);
            }
            if (!StringUtil.isNull(ssidOverride.getPsk()) && !Validator.validatorStr(ssidOverride.getPsk(), 8, 64)) {
                return new OperationResponse(ResErrorCode.INVALID_PSK);
            }
        }
        return setSsidOverride(ssidOverride, false);
    }

    /**
     * Turns rogue AP scanning of the AP on or off ("rogueStatus").
     */
    @Override
    public OperationResponse setApRogueStatus(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        if (!params.has(ParamKeys.ROGUE_STATUS)) {
            return CommonResponses.INVALID_PARAMS;
        }
        Ap ap = jsonTargetAp(params);
        if (ap == null) {
            return new OperationResponse(ResErrorCode.AP_NOT_EXIST);
        }
        // Passed by MAC and pushed at once.
        return setApRogueStatus(ap.getMac(), params.optBoolean(ParamKeys.ROGUE_STATUS), false);
    }

    /**
     * Link aggregation: "enable" and "mode".
     */
    @Override
    public OperationResponse setLinkAggregation(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        TrunkSetting trunkSetting = JsonUtils.fromJson(params.toString(), TrunkSetting.class);
        if (trunkSetting == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        // Applied to every LAG-capable AP of the thread's site, sent at once; the request names no
        // AP.
        return setTrunkSetting(trunkSetting, false);
    }

    /**
     * Each entry of "lanPortSettings" is one LAN port; an enabled local VLAN needs an id 1-4094.
     */
    @Override
    public OperationResponse setLanPortSettings(ControlType controlType, JSONObject requestJSON) {
        JSONObject params = jsonParams(requestJSON);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        JSONArray array = params.optJSONArray(ParamKeys.LAN_PORT_SETTINGS);
        if (array == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        Ap ap = jsonTargetAp(params);
        if (ap == null) {
            return new OperationResponse(ResErrorCode.AP_NOT_EXIST);
        }
        // Every entry needs a LAN port name; the first bad entry ends the request and nothing is
        // stored.
        List<LanPortSetting> settings = JsonUtils.toList(array.toString(), LanPortSetting.class);
        for (LanPortSetting setting : settings) {
            if (setting == null || StringUtil.isNull(setting.getLanPort())) {
                return CommonResponses.INVALID_PARAMS;
            }
            if (Boolean.TRUE.equals(setting.getLocalVlanEnable())
                    && !Validator.validatorNumber(setting.getLocalVlanId(), 1, 4094)) {
                return new OperationResponse(ResErrorCode.VLAN_ID_RANGE_ERROR);
            }
        }
        return setLanPortSettings(ap.getMac(), settings);
    }

    /**
     * Binds the AP to the scheduler profile "profileId" with the action "schedulerAction"; the
     * AP is read again and saved under its lock.
     */
    @Override
    public OperationResponse saveSchedulerAssociationAp(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        if (!params.has(ParamKeys.PROFILE_ID) || !params.has("schedulerAction")) {
            return CommonResponses.INVALID_PARAMS;
        }
        Ap found = jsonTargetAp(params);
        if (found == null) {
            return new OperationResponse(ResErrorCode.AP_NOT_EXIST);
        }
        String mac = found.getMac();
        // saveAssociationAp re-reads the record under the same MAC's lock inside updateAp;
        // synchronized is reentrant, so holding it here does not block that.
        synchronized (LockRegistry.getLock(mac)) {
            Ap ap = getApDetail(mac);
            if (ap == null) {
                return new OperationResponse(ResErrorCode.AP_NOT_EXIST);
            }
            // optInt reads profileId as an int, 0 when it is not a number.
            ap.setSchedulerId(params.optInt(ParamKeys.PROFILE_ID));
            ap.setSchedulerAction(params.optBoolean("schedulerAction"));
            return saveAssociationAp(ap, false);
        }
    }

    /**
     * Places the AP on the map "mapId" at "x", "y".
     */
    @Override
    public OperationResponse setApLocation(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        String mapId = params.optString(ParamKeys.MAP_ID, null);
        if (StringUtil.isNull(mapId) || !params.has("x") || !params.has("y")) {
            return CommonResponses.INVALID_PARAMS;
        }
        Ap ap = jsonTargetAp(params);
        if (ap == null) {
            return new OperationResponse(ResErrorCode.AP_NOT_EXIST);
        }
        // An existing location keeps its lock flag; only map, position and the located flag
        // change.
        Location location = ap.getLocation() == null ? new Location() : ap.getLocation();
        location.setLocated(true);
        location.setMapId(mapId);
        location.setPosX(params.optDouble("x"));
        location.setPosY(params.optDouble("y"));
        // locate marks it located again and saves it by id.
        return locate(ap.getId(), location) ? CommonResponses.SUCCESS : CommonResponses.OPERATION_FAILED;
    }

    @Override
    public OperationResponse unlocateAp(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        Ap ap = jsonTargetAp(params);
        if (ap == null) {
            return new OperationResponse(ResErrorCode.AP_NOT_EXIST);
        }
        return unLocate(ap.getId()) ? CommonResponses.SUCCESS : CommonResponses.OPERATION_FAILED;
    }

    @Override
    public OperationResponse lockApPosition(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        Ap ap = jsonTargetAp(params);
        if (ap == null) {
            return new OperationResponse(ResErrorCode.AP_NOT_EXIST);
        }
        return lock(ap.getId(), true) ? CommonResponses.SUCCESS : CommonResponses.OPERATION_FAILED;
    }

    @Override
    public OperationResponse unlockApPosition(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        Ap ap = jsonTargetAp(params);
        if (ap == null) {
            return new OperationResponse(ResErrorCode.AP_NOT_EXIST);
        }
        return lock(ap.getId(), false) ? CommonResponses.SUCCESS : CommonResponses.OPERATION_FAILED;
    }

    /**
     * "isLocating" turns the AP's locating (LED flashing) on or off.
     */
    @Override
    public OperationResponse setApLocatingStatus(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        if (!params.has(ParamKeys.IS_LOCATING)) {
            return CommonResponses.INVALID_PARAMS;
        }
        Ap ap = jsonTargetAp(params);
        if (ap == null) {
            return new OperationResponse(ResErrorCode.AP_NOT_EXIST);
        }
        return setApLocatingStatus(ap.getId(), params.optBoolean(ParamKeys.IS_LOCATING));
    }

    @Override
    public OperationResponse getApLocatingStatus(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        Ap ap = jsonTargetAp(params);
        if (ap == null) {
            return new OperationResponse(ResErrorCode.AP_NOT_EXIST);
        }
        return getApLocatingStatus(ap.getId());
    }

    /**
     * "ledStatus" is the AP's LED setting.
     */
    @Override
    public OperationResponse setApLedStatus(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        if (!params.has(ParamKeys.LED_STATUS)) {
            return CommonResponses.INVALID_PARAMS;
        }
        Ap ap = jsonTargetAp(params);
        if (ap == null) {
            return new OperationResponse(ResErrorCode.AP_NOT_EXIST);
        }
        // A non-numeric value becomes 0 through optInt and is then checked by LedStatus.getByVal.
        return setApLedStatus(ap.getId(), params.optInt(ParamKeys.LED_STATUS));
    }

    @Override
    public OperationResponse getApLedStatus(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        Ap ap = jsonTargetAp(params);
        if (ap == null) {
            return new OperationResponse(ResErrorCode.AP_NOT_EXIST);
        }
        return getApLedStatus(ap.getId());
    }

    /**
     * "support80": whether the AP's country allows 80 MHz channels; the AP's own customized
     * region wins over its site's country, which defaults to code 841.
     */
    @Override
    public OperationResponse checkApBandWidthSupport(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        Ap ap = jsonTargetAp(params);
        if (ap == null) {
            return new OperationResponse(ResErrorCode.AP_NOT_EXIST);
        }
        String country;
        DeviceMisc deviceMisc = ap.getDeviceMisc();
        if (deviceMisc != null && deviceMisc.getCustomizeRegion() != null) {
            country = CountryCode.getCountry(deviceMisc.getCustomizeRegion());
        } else {
            country = WebApplicationContextHolder.getWebApplicationContext().getBean(RegionServiceI.class).getCountry(ap.getSite());
            if (StringUtil.isNull(country)) {
                country = CountryCode.getCountry(841);
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put(ParamKeys.SUPPORT_80, RegionUtil.support80(country));
        return new OperationResponse(ResErrorCode.SUCCESS, result);
    }

    // ---------------------------------------------------------------- upgrade

    /**
     * The firmware of a single-AP upgrade is the uploaded file.
     */
    @Override
    public OperationResponse upgrade(HttpServletRequest request, HttpServletResponse response, ControlType controlType, JSONObject requestJSON) {
        byte[] file;
        try {
            // Any failure reading the upload ends the request; no file name is known here, so null
            // is passed on.
            file = FileUtil.getUploadBytes(request);
        } catch (Exception e) {
            log.warn("Failed to read the upgrade file: {}", e.toString());
            return new OperationResponse(ResErrorCode.UPLOAD_FILE_FAILED);
        }
        return upgrade(controlType, requestJSON, null, file);
    }

    /**
     * Upgrades the AP the request names with the firmware bytes (localFile is the name the file
     * came under). The AP must be connected and idle, and its model not in a batch upgrade; the
     * result is then polled with getSingleUpgradeResult.
     */
    @Override
    public OperationResponse upgrade(ControlType controlType, JSONObject requestJSON, String localFile, byte[] file) {
        JSONObject params = jsonParams(requestJSON);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        Ap ap = jsonTargetAp(params);
        if (ap == null) {
            return new OperationResponse(ResErrorCode.AP_NOT_EXIST);
        }
        // The size check comes before the state checks.
        OperationResponse check = UpgradeFileValidator.checkFirmwareSize(file);
        if (!check.success()) {
            return check;
        }
        ResErrorCode blocker = upgradeBlocker(ap);
        if (blocker != null) {
            return new OperationResponse(blocker);
        }
        log.debug("upgrade ap {} with file {}", ap.getMac(), localFile);
        // No firmware version is passed; the AP's model goes to the log and the completion task.
        return upgrade(Collections.singletonList(ap.getMac()), file, null, ap.getModelModelVersion());
    }

    /**
     * The firmware of a batch upgrade is the uploaded file; without a servlet request (a batch
     * upgrade the controller starts itself) there is none to read here.
     */
    @Override
    public OperationResponse batchUpgrade(HttpServletRequest request, HttpServletResponse response, ControlType controlType, JSONObject requestJSON) {
        byte[] file = null;
        if (request != null) {
            try {
                file = FileUtil.getUploadBytes(request);
            } catch (Exception e) {
                log.warn("Failed to read the upgrade file: {}", e.toString());
                return new OperationResponse(ResErrorCode.UPLOAD_FILE_FAILED);
            }
        }
        return batchUpgrade(controlType, requestJSON, null, file);
    }

    /**
     * Upgrades every connected, idle AP of the model "eapModel" (model and version) in the
     * current site with the firmware bytes; the progress is then polled with getUpgradeResult.
     * Without bytes, "upgradeType" 1 (an online upgrade) takes the model's newest firmware from the
     * firmware folder, for the APs that run older firmware.
     */
    @Override
    public OperationResponse batchUpgrade(ControlType controlType, JSONObject requestJSON, String localFile, byte[] file) {
        JSONObject params = jsonParams(requestJSON);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        String eapModel = params.optString(ParamKeys.EAP_MODEL, null);
        if (StringUtil.isNull(eapModel)) {
            return CommonResponses.INVALID_PARAMS;
        }
        // A running batch of the same model is refused before the APs are counted.
        if (ModelStatusStore.isUpgrading(eapModel)) {
            return new OperationResponse(ResErrorCode.UPGRADE_AP_BATCH_UPGRADING);
        }
        List<String> macs = getUpgradeableAps(eapModel, SiteHolder.getThreadSite());
        if (CollectionUtils.isEmpty(macs)) {
            return new OperationResponse(ResErrorCode.UPGRADE_NO_AP_READY);
        }
        // Only without bytes and with upgradeType 1; a firmware not in the folder leaves file
        // null, and the size check below answers that.
        if (file == null && params.optInt("upgradeType", 0) == 1) {
            // an online upgrade: the model's newest firmware, downloaded into the firmware folder,
            // for the APs that run older firmware
            ModelFw modelFw = lastModelFw(eapModel);
            if (isFwDownloaded(modelFw)) {
                localFile = firmwarePath(modelFw);
                try {
                    file = Files.readAllBytes(new File(localFile).toPath());
                } catch (IOException e) {
                    log.warn("Failed to read the firmware file {}: {}", localFile, e.toString());
                    return new OperationResponse(ResErrorCode.UPGRADE_FILE_IS_NULL);
                }
                // The list keeps only APs that also pass the online check: older firmware and no
                // special model.
                macs.retainAll(onlineUpgradeableAps(modelFw, SiteHolder.getThreadSite()));
                if (macs.isEmpty()) {
                    return new OperationResponse(ResErrorCode.UPGRADE_NO_AP_READY);
                }
            }
        }
        OperationResponse check = UpgradeFileValidator.checkFirmwareSize(file);
        if (!check.success()) {
            return check;
        }
        log.debug("batch upgrade {} aps of {} with file {}", macs.size(), eapModel, localFile);
        // No firmware version is passed.
        return upgrade(macs, file, null, eapModel);
    }

    /**
     * The result of the single-AP upgrade of "apMac" once it has finished; without an AP, the
     * next finished result of any AP.
     */
    @Override
    public OperationResponse getSingleUpgradeResult(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        String apMac = params == null ? null : params.optString(ParamKeys.AP_MAC, null);
        // Results come from SingleUpgradeResult; nothing is held here.
        SingleUpgradeResult.UpgradeResult result = StringUtil.isNull(apMac)
                ? SingleUpgradeResult.pollUpgradeResult() : SingleUpgradeResult.pollResult(apMac);
        return new OperationResponse(ResErrorCode.SUCCESS, result);
    }

    /**
     * The models (model and version) of the current site's adopted APs, sorted.
     */
    @Override
    public OperationResponse getSupportModel(ControlType controlType, JSONObject request) {
        return new OperationResponse(ResErrorCode.SUCCESS, getSupportModel(SiteHolder.getThreadSite()));
    }

    /**
     * The first supported model that is in a batch upgrade, "" when none is.
     */
    @Override
    public OperationResponse getUpgradingModel(ControlType controlType, JSONObject request) {
        String upgrading = "";
        List<String> models = getSupportModel(SiteHolder.getThreadSite());
        if (models != null) {
            for (String model : models) {
                // Only the site's adopted models are looked at, in sorted order.
                if (ModelStatusStore.isUpgrading(model)) {
                    upgrading = model;
                    break;
                }
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put(ParamKeys.EAP_MODEL, upgrading);
        return new OperationResponse(ResErrorCode.SUCCESS, result);
    }

    /**
     * How many APs of "eapModel" a batch upgrade would take now.
     */
    @Override
    public OperationResponse getModelAPCount(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        String eapModel = params.optString(ParamKeys.EAP_MODEL, null);
        if (StringUtil.isNull(eapModel)) {
            return CommonResponses.INVALID_PARAMS;
        }
        List<String> macs = getUpgradeableAps(eapModel, SiteHolder.getThreadSite());
        Map<String, Object> result = new HashMap<>();
        result.put("count", macs == null ? 0 : macs.size());
        return new OperationResponse(ResErrorCode.SUCCESS, result);
    }

    /**
     * The batch upgrade's progress as UpgradeProgress holds it.
     */
    @Override
    public OperationResponse getUpgradeResult(ControlType controlType, JSONObject request) {
        return new OperationResponse(ResErrorCode.SUCCESS, UpgradeProgress.getUpgradeOr());
    }

    /**
     * The file-sending stage of the batch upgrade as UpgradeProgress holds it.
     */
    @Override
    public OperationResponse getUpgradingInfo(ControlType controlType, JSONObject request) {
        return new OperationResponse(ResErrorCode.SUCCESS, UpgradeProgress.getFileOr());
    }

    /**
     * Checks online for the newest firmware of the current site's models, without fetching it.
     */
    @Override
    public OperationResponse onlineCheckEAPLastFw(ControlType controlType, JSONObject request) {
        // The returned code becomes the response code, and onlineCheckEAPLastFw always returns
        // SUCCESS.
        return new OperationResponse(onlineCheckEAPLastFw(false, SiteHolder.getThreadSite()));
    }

    // ---------------------------------------------------------------- online firmware

    /**
     * Download callback of a download that only fills the firmware folder; the model's task handle
     * keeps its failure.
     */
    private static final DownloadCallback FOLDER_DOWNLOAD = new DownloadCallback() {
        @Override
        public void onDownloadStart() {
        }

        @Override
        public void onDownloadSuccess(String localPath) {
        }

        @Override
        public void onDownloadFailure(String errorMessage, Throwable throwable) {
        }
    };

    /**
     * True while the future is set and has not finished.
     */
    private static boolean isRunning(Future<?> future) {
        return future != null && !future.isDone();
    }

    /**
     * The stored record of a model's newest firmware, or null when the model has none with a
     * version.
     */
    private ModelFw lastModelFw(String eapModel) {
        if (StringUtil.isNull(eapModel)) {
            return null;
        }
        // getModelInfo is looked up by the combined model name.
        ModelFw modelFw = modelFwService.getModelInfo(eapModel);
        if (modelFw == null || StringUtil.isEmpty(modelFw.getLastFwVer())) {
            return null;
        }
        return modelFw;
    }

    /**
     * Whether the model's firmware file is in the firmware folder.
     */
    private static boolean isFwDownloaded(ModelFw modelFw) {
        // A model without a URL never counts as downloaded.
        return modelFw != null && !StringUtil.isEmpty(modelFw.getFwUrl()) && new File(firmwarePath(modelFw)).isFile();
    }

    /**
     * A model's newest firmware under the names the firmware requests return.
     */
    private static Map<String, Object> modelFwInfo(String eapModel, ModelFw modelFw) {
        Map<String, Object> info = new HashMap<>();
        info.put(ParamKeys.EAP_MODEL, eapModel);
        // A null record gives null fields and downloaded false.
        info.put("lastFwVer", modelFw == null ? null : modelFw.getLastFwVer());
        info.put("fwTitle", modelFw == null ? null : modelFw.getFwTitle());
        info.put("fwReleaseLog", modelFw == null ? null : modelFw.getFwReleaseLog());
        info.put("fwType", modelFw == null ? null : modelFw.getFwType());
        info.put("downloaded", isFwDownloaded(modelFw));
        return info;
    }

    /**
     * A state as the polling requests return it: the UpgradeState code and the error.
     */
    private static void putState(Map<String, Object> info, UpgradeState state, ResErrorCode errorCode) {
        // Three keys: the state's code, the error's code and its message.
        info.put("state", state.getCode());
        info.put("errorCode", errorCode.getErrCode());
        info.put("msg", errorCode.getErrMsg());
    }

    /**
     * Why an AP can not be upgraded online now, or null when it can: the upgrade blockers, a
     * special model, or no firmware newer than the AP's known for its model.
     */
    private static ResErrorCode onlineUpgradeBlocker(Ap ap, ModelFw modelFw) {
        ResErrorCode blocker = upgradeBlocker(ap);
        if (blocker != null) {
            return blocker;
        }
        // A special model is refused before the version is compared.
        if (!StringUtil.isEmpty(ap.getSpecialModel())) {
            return ResErrorCode.INCOMPATIBLE_SPECIAL_MODEL;
        }
        if (modelFw == null || !isNewerVersion(modelFw.getLastFwVer(), ap.getVersion())) {
            return ResErrorCode.UPGRADE_UNSUPPORT_VER_ERROR;
        }
        return null;
    }

    /**
     * MACs of the connected, idle APs of the model in the site that run older firmware than the
     * model's newest and are no special model.
     */
    private List<String> onlineUpgradeableAps(ModelFw modelFw, String site) {
        List<String> macs = new ArrayList<>();
        for (String mac : getUpgradeableAps(modelFw.getModelModelVersion(), site)) {
            // Each MAC is read again for its version and special model.
            Ap ap = getApDetail(mac);
            if (ap != null && StringUtil.isEmpty(ap.getSpecialModel())
                    && isNewerVersion(modelFw.getLastFwVer(), ap.getVersion())) {
                macs.add(mac);
            }
        }
        return macs;
    }

    /**
     * Brings an online upgrade status up to date (under lock): once the AP has left the upgrading
     * state the upgrade is UPGRADED, failed when the AP still runs older firmware than the one
     * sent.
     */
    private static void refreshOnlineStatus(UpgradeStatus status, Ap ap) {
        // Only an UPGRADING status without error changes, and only once the cache no longer shows
        // the AP upgrading.
        if (status.getState() != UpgradeState.UPGRADING || status.getErrorCode() != ResErrorCode.NO_ERROR
                || RealtimeStatusCache.isUpgrading(ap.getMac())) {
            return;
        }
        status.setState(UpgradeState.UPGRADED);
        // If the sent firmware is still newer than what the record reports, the upgrade counts as
        // failed.
        if (isNewerVersion(status.getFwVersion(), ap.getVersion())) {
            status.setErrorCode(ResErrorCode.UPGRADE_FAILED);
        }
    }

    /**
     * True while an online upgrade status has neither failed nor finished (call refreshOnlineStatus
     * first).
     */
    private static boolean isOnlineUpgradeRunning(UpgradeStatus status) {
        return status.getErrorCode() == ResErrorCode.NO_ERROR && status.getState() != UpgradeState.UPGRADED;
    }

    /**
     * An AP's online upgrade under the names getApOnlineUpgradeInfo returns; IDLE without a status.
     */
    private static Map<String, Object> onlineUpgradeInfo(Ap ap, UpgradeStatus status) {
        Map<String, Object> info = new HashMap<>();
        info.put(ParamKeys.AP_MAC, ap.getMac());
        // Without a status the AP's current name is shown; with one, the name taken when the
        // upgrade started.
        info.put("apName", status == null ? ap.getName() : status.getApName());
        info.put("fwVersion", status == null ? null : status.getFwVersion());
        if (status == null) {
            putState(info, UpgradeState.IDLE, ResErrorCode.NO_ERROR);
        } else {
            putState(info, status.getState(), status.getErrorCode());
        }
        return info;
    }

    /**
     * Sends the model's downloaded firmware to the AP of an online upgrade that is still registered
     * under its MAC; the status is UPGRADING once the upgrade is sent, or keeps the failure.
     */
    private OperationResponse startOnlineUpgrade(String mac, UpgradeStatus status, ModelFw modelFw) {
        synchronized (lock) {
            // Compared by identity: a cancel removes the entry and a newer upgrade replaces it,
            // and either makes this start a no-op answering OK.
            if (upgradeStatuses.get(mac) != status) {
                log.debug("online upgrade of {} was cancelled", mac);
                return new OperationResponse(ResErrorCode.OK);
            }
        }
        OperationResponse response;
        try {
            // The file is read outside the lock.
            byte[] file = Files.readAllBytes(new File(firmwarePath(modelFw)).toPath());
            response = UpgradeFileValidator.checkFirmwareSize(file);
            if (response.success()) {
                // The one-AP list goes through the common upgrade path, here with the version
                // passed.
                response = upgrade(Collections.singletonList(mac), file, modelFw.getLastFwVer(),
                        modelFw.getModelModelVersion());
            }
        } catch (IOException e) {
            log.warn("Failed to read the firmware of {}: {}", modelFw.getModelModelVersion(), e.toString());
            response = new OperationResponse(ResErrorCode.UPGRADE_FILE_IS_NULL);
        }
        synchronized (lock) {
            if (response.success()) {
                status.setState(UpgradeState.UPGRADING);
            } else {
                // A failure keeps its state and stores the error code from the response.
                status.setErrorCode(ResErrorCode.fromCode(response.getErrorCode()));
            }
        }
        return response;
    }

    /**
     * The newest firmware known for "eapModel", or without it for each model of the current site's
     * adopted APs: version, title, release log, whether it is downloaded, and how many APs of the
     * site it can upgrade online ("count").
     */
    @Override
    public OperationResponse getEAPFwInfo(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        String eapModel = params == null ? null : params.optString(ParamKeys.EAP_MODEL, null);
        String site = SiteHolder.getThreadSite();
        // A given model is looked at alone, even when no AP of the site has it.
        List<String> models = StringUtil.isNull(eapModel) ? getSupportModel(site) : Collections.singletonList(eapModel);
        List<Map<String, Object>> result = new ArrayList<>();
        for (String model : models) {
            ModelFw modelFw = lastModelFw(model);
            Map<String, Object> info = modelFwInfo(model, modelFw);
            // count is how many APs the online batch upgrade would take now.
            info.put("count", modelFw == null ? 0 : onlineUpgradeableAps(modelFw, site).size());
            result.add(info);
        }
        if (!StringUtil.isNull(eapModel)) {
            // A single model answers one object, otherwise a list.
            return new OperationResponse(ResErrorCode.SUCCESS, result.get(0));
        }
        return new OperationResponse(ResErrorCode.SUCCESS, result);
    }

    /**
     * Downloads the newest firmware of "eapModel" into the firmware folder in the background;
     * getEAPFwDownloadProgress follows it. A firmware already in the folder is not fetched again.
     */
    @Override
    public OperationResponse downloadEAPFw(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        String eapModel = params.optString(ParamKeys.EAP_MODEL, null);
        if (StringUtil.isNull(eapModel)) {
            return CommonResponses.INVALID_PARAMS;
        }
        ModelFw modelFw = lastModelFw(eapModel);
        // No record, no version or no URL: nothing can be downloaded.
        if (modelFw == null || StringUtil.isEmpty(modelFw.getFwUrl())) {
            return new OperationResponse(ResErrorCode.DOWNLOAD_AP_FIRMWARE_ERROR);
        }
        // Check and start run under the lock, so two requests can not both start a download of the
        // model.
        synchronized (lock) {
            UpgradeTaskHandle handle = upgradeTaskHandles.get(eapModel);
            if (handle != null && isRunning(handle.getDownloadFuture())) {
                return new OperationResponse(ResErrorCode.MODEL_FIRMWARE_DOWNLOADING);
            }
            // A firmware already in the folder starts nothing, and the answer is the same.
            if (!isFwDownloaded(modelFw)) {
                log.debug("download firmware {} of {}", modelFw.getLastFwVer(), eapModel);
                downloadFirmware(modelFw, FOLDER_DOWNLOAD);
            }
        }
        return new OperationResponse(ResErrorCode.OK, modelFwInfo(eapModel, modelFw));
    }

    /**
     * The download of "eapModel"'s firmware: DOWNLOADING while it runs, then DOWNLOADED when the
     * file is in the firmware folder, else IDLE with the failure of the last download.
     */
    @Override
    public OperationResponse getEAPFwDownloadProgress(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        String eapModel = params.optString(ParamKeys.EAP_MODEL, null);
        if (StringUtil.isNull(eapModel)) {
            return CommonResponses.INVALID_PARAMS;
        }
        ModelFw modelFw = lastModelFw(eapModel);
        Map<String, Object> info = new HashMap<>();
        info.put(ParamKeys.EAP_MODEL, eapModel);
        synchronized (lock) {
            UpgradeTaskHandle handle = upgradeTaskHandles.get(eapModel);
            if (handle != null && isRunning(handle.getDownloadFuture())) {
                putState(info, UpgradeState.DOWNLOADING, ResErrorCode.NO_ERROR);
            } else {
                // The last download's error stays on the handle until the next download clears it.
                putState(info, isFwDownloaded(modelFw) ? UpgradeState.DOWNLOADED : UpgradeState.IDLE,
                        handle == null ? ResErrorCode.NO_ERROR : handle.getErrorCode());
            }
        }
        return new OperationResponse(ResErrorCode.SUCCESS, info);
    }

    /**
     * Checks the AP the request names against the newest firmware stored for its model;
     * "needUpgrade" says whether that firmware is newer than the AP's.
     */
    @Override
    public OperationResponse onlineCheckSingleAPLastFw(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        Ap ap = jsonTargetAp(params);
        if (ap == null) {
            return new OperationResponse(ResErrorCode.AP_NOT_EXIST);
        }
        ModelFw modelFw = lastModelFw(ap.getModelModelVersion());
        Map<String, Object> info = modelFwInfo(ap.getModelModelVersion(), modelFw);
        info.put(ParamKeys.AP_MAC, ap.getMac());
        info.put(ParamKeys.FIRMWARE, ap.getVersion());
        // needUpgrade needs a record whose version is newer than the AP's.
        info.put("needUpgrade", modelFw != null && isNewerVersion(modelFw.getLastFwVer(), ap.getVersion()));
        return new OperationResponse(ResErrorCode.SUCCESS, info);
    }

    /**
     * The firmware of the AP the request names: version, model, hardware version, whether the
     * controller supports it ("compatible"), and the newest firmware stored for its model.
     */
    @Override
    public OperationResponse getAPFirmwareInfo(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        Ap ap = jsonTargetAp(params);
        if (ap == null) {
            return new OperationResponse(ResErrorCode.AP_NOT_EXIST);
        }
        ModelFw modelFw = lastModelFw(ap.getModelModelVersion());
        Map<String, Object> info = modelFwInfo(ap.getModelModelVersion(), modelFw);
        info.put(ParamKeys.AP_MAC, ap.getMac());
        info.put(ParamKeys.MODEL, ap.getModel());
        info.put("modelVersion", ap.getModelVersion());
        info.put("hwVersion", ap.getHwVersion());
        info.put(ParamKeys.FIRMWARE, ap.getVersion());
        // compatible is the opposite of the stored needUpgrade flag; a null flag counts as
        // compatible.
        info.put("compatible", !Boolean.TRUE.equals(ap.getNeedUpgrade()));
        info.put("needUpgrade", modelFw != null && isNewerVersion(modelFw.getLastFwVer(), ap.getVersion()));
        return new OperationResponse(ResErrorCode.SUCCESS, info);
    }

    /**
     * The firmware an online upgrade of the AP the request names would install (the newest of its
     * model, and whether it is downloaded), and whether the AP can be upgraded online now
     * ("canUpgrade", with the reason as "errorCode" and "msg" when it can not).
     */
    @Override
    public OperationResponse getAPUpgradeFirmwareInfo(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        Ap ap = jsonTargetAp(params);
        if (ap == null) {
            return new OperationResponse(ResErrorCode.AP_NOT_EXIST);
        }
        ModelFw modelFw = lastModelFw(ap.getModelModelVersion());
        ResErrorCode blocker = onlineUpgradeBlocker(ap, modelFw);
        Map<String, Object> info = modelFwInfo(ap.getModelModelVersion(), modelFw);
        info.put(ParamKeys.AP_MAC, ap.getMac());
        info.put(ParamKeys.FIRMWARE, ap.getVersion());
        info.put("canUpgrade", blocker == null);
        // When the upgrade is possible, NO_ERROR's code and message are sent.
        info.put("errorCode", blocker == null ? ResErrorCode.NO_ERROR.getErrCode() : blocker.getErrCode());
        info.put("msg", blocker == null ? ResErrorCode.NO_ERROR.getErrMsg() : blocker.getErrMsg());
        return new OperationResponse(ResErrorCode.SUCCESS, info);
    }

    /**
     * Upgrades the AP the request names to the newest firmware stored for its model: the firmware
     * is downloaded into the firmware folder first when it is not there yet, then sent to the AP.
     * The upgrade's status is kept under the AP's MAC and polled with getApOnlineUpgradeInfo.
     */
    @Override
    public OperationResponse onlineUpgradeAP(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        final Ap ap = jsonTargetAp(params);
        if (ap == null) {
            return new OperationResponse(ResErrorCode.AP_NOT_EXIST);
        }
        final ModelFw modelFw = lastModelFw(ap.getModelModelVersion());
        ResErrorCode blocker = onlineUpgradeBlocker(ap, modelFw);
        if (blocker != null) {
            return new OperationResponse(blocker);
        }
        final String mac = ap.getMac();
        // A new status object per request; its identity is what the callbacks and
        // startOnlineUpgrade compare to tell whether it is still the current one.
        final UpgradeStatus status = new UpgradeStatus(this);
        status.setApName(ap.getName());
        status.setFwVersion(modelFw.getLastFwVer());
        status.setState(UpgradeState.IDLE);
        // Whether the file is there is decided once, before the lock, and the rest of the method
        // follows that answer.
        boolean downloaded = isFwDownloaded(modelFw);
        synchronized (lock) {
            UpgradeStatus old = upgradeStatuses.get(mac);
            if (old != null) {
                // An earlier upgrade of the AP is brought up to date first; only one still running
                // refuses the new one, a finished or failed one is replaced.
                refreshOnlineStatus(old, ap);
                if (isOnlineUpgradeRunning(old)) {
                    return new OperationResponse(ResErrorCode.UPGRADE_AP_UPGRADING);
                }
            }
            if (!downloaded) {
                if (StringUtil.isEmpty(modelFw.getFwUrl())) {
                    return new OperationResponse(ResErrorCode.DOWNLOAD_AP_FIRMWARE_ERROR);
                }
                UpgradeTaskHandle handle = upgradeTaskHandles.get(modelFw.getModelModelVersion());
                // A download of the model already running for another request is refused rather
                // than joined.
                if (handle != null && isRunning(handle.getDownloadFuture())) {
                    return new OperationResponse(ResErrorCode.MODEL_FIRMWARE_DOWNLOADING);
                }
            }
            // The status is registered before the download starts, so the callbacks find it.
            upgradeStatuses.put(mac, status);
            if (!downloaded) {
                log.debug("online upgrade of {}: download firmware {}", mac, modelFw.getLastFwVer());
                // The callbacks act only while this status is still registered; after a cancel the
                // download still fills the folder but nothing is sent.
                downloadFirmware(modelFw, new ApDownloadCallback(this, mac, ap) {
                    @Override
                    public void onDownloadStart() {
                        synchronized (lock) {
                            if (upgradeStatuses.get(mac) == status) {
                                super.onDownloadStart();
                            }
                        }
                    }

                    @Override
                    public void onDownloadSuccess(String localPath) {
                        synchronized (lock) {
                            if (upgradeStatuses.get(mac) != status) {
                                return;
                            }
                            // DOWNLOADED is set under the lock; the upgrade starts after the lock
                            // is released.
                            status.setState(UpgradeState.DOWNLOADED);
                        }
                        startOnlineUpgrade(mac, status, modelFw);
                    }

                    @Override
                    public void onDownloadFailure(String errorMessage, Throwable throwable) {
                        synchronized (lock) {
                            if (upgradeStatuses.get(mac) == status) {
                                super.onDownloadFailure(errorMessage, throwable);
                            }
                        }
                    }
                });
            } else {
                status.setState(UpgradeState.DOWNLOADED);
            }
        }
        // A downloaded firmware is sent at once from this thread; a failure answers with its own
        // code and stays in the status.
        if (downloaded) {
            OperationResponse response = startOnlineUpgrade(mac, status, modelFw);
            if (!response.success()) {
                return response;
            }
        }
        // The answer shows the status as it stands now.
        synchronized (lock) {
            return new OperationResponse(ResErrorCode.OK, onlineUpgradeInfo(ap, status));
        }
    }

    /**
     * Cancels an online upgrade that has not reached the AP: with "apMac" (or "apId") the AP's
     * upgrade, whose firmware download goes on for the folder but is not sent to the AP; with only
     * "eapModel" the model's online batch upgrade while it waits for its download or its start.
     */
    @Override
    public OperationResponse cancelOnlineUpgradeAP(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        String eapModel = params.optString(ParamKeys.EAP_MODEL, null);
        // A request with only a model cancels the model's waiting batch; a request naming an AP
        // cancels that AP's upgrade instead.
        if (!StringUtil.isNull(eapModel) && StringUtil.isNull(params.optString(ParamKeys.AP_MAC, null))
                && StringUtil.isNull(params.optString(ParamKeys.AP_ID, null))) {
            synchronized (lock) {
                UpgradeTaskHandle handle = upgradeTaskHandles.get(eapModel);
                // No handle or no running upgrade future: nothing to cancel, answered OK.
                if (handle == null || !isRunning(handle.getUpgradeFuture())) {
                    return new OperationResponse(ResErrorCode.OK);
                }
                // Once the batch upgrade itself has started for the model it can not be cancelled.
                if (ModelStatusStore.isUpgrading(eapModel)) {
                    return new OperationResponse(ResErrorCode.UPGRADE_AP_BATCH_UPGRADING);
                }
                // cancel(true) stops a task that has not run yet and interrupts one waiting for
                // the download.
                handle.getUpgradeFuture().cancel(true);
            }
            log.debug("online batch upgrade of {} is cancelled", eapModel);
            return new OperationResponse(ResErrorCode.OK);
        }
        Ap ap = jsonTargetAp(params);
        if (ap == null) {
            return new OperationResponse(ResErrorCode.AP_NOT_EXIST);
        }
        synchronized (lock) {
            UpgradeStatus status = upgradeStatuses.get(ap.getMac());
            if (status == null) {
                return new OperationResponse(ResErrorCode.OK);
            }
            refreshOnlineStatus(status, ap);
            // Only an upgrade already sent and still running can not be cancelled; a download in
            // progress or a finished upgrade is simply dropped.
            if (status.getState() == UpgradeState.UPGRADING && isOnlineUpgradeRunning(status)) {
                return new OperationResponse(ResErrorCode.UPGRADE_AP_UPGRADING);
            }
            // Removing the entry is the cancel: the download callbacks and startOnlineUpgrade see
            // it gone.
            upgradeStatuses.remove(ap.getMac());
        }
        log.debug("online upgrade of {} is cancelled", ap.getMac());
        return new OperationResponse(ResErrorCode.OK);
    }

    /**
     * The online upgrade of the AP the request names: its state (IDLE when it has none,
     * DOWNLOADING, DOWNLOADED, UPGRADING, UPGRADED), the firmware version and the failure.
     */
    @Override
    public OperationResponse getApOnlineUpgradeInfo(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        Ap ap = jsonTargetAp(params);
        if (ap == null) {
            return new OperationResponse(ResErrorCode.AP_NOT_EXIST);
        }
        synchronized (lock) {
            UpgradeStatus status = upgradeStatuses.get(ap.getMac());
            if (status != null) {
                // The status is updated in place before it is read, so polling moves UPGRADING on
                // to UPGRADED.
                refreshOnlineStatus(status, ap);
            }
            return new OperationResponse(ResErrorCode.SUCCESS, onlineUpgradeInfo(ap, status));
        }
    }

    /**
     * Upgrades the APs of "eapModel" in the current site that run older firmware than the model's
     * newest: the firmware is downloaded first when it is not in the firmware folder (or the running
     * download is awaited), then a MaintenanceUpgradeTask starts the batch upgrade of type 1 with
     * that file. The result holds the MACs to upgrade; getOnlineBatchUpgradeInfo follows it.
     */
    @Override
    public OperationResponse onlineBatchUpgrade(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        final String eapModel = params.optString(ParamKeys.EAP_MODEL, null);
        if (StringUtil.isNull(eapModel)) {
            return CommonResponses.INVALID_PARAMS;
        }
        // Refused while the batch upgrade of the model is already running.
        if (ModelStatusStore.isUpgrading(eapModel)) {
            return new OperationResponse(ResErrorCode.UPGRADE_AP_BATCH_UPGRADING);
        }
        final ModelFw modelFw = lastModelFw(eapModel);
        if (modelFw == null) {
            return new OperationResponse(ResErrorCode.UPGRADE_NO_AP_READY);
        }
        final String site = SiteHolder.getThreadSite();
        // The MAC list is taken now for the answer; the batch picks its own APs when it starts.
        List<String> macs = onlineUpgradeableAps(modelFw, site);
        if (macs.isEmpty()) {
            return new OperationResponse(ResErrorCode.UPGRADE_NO_AP_READY);
        }
        boolean downloaded = isFwDownloaded(modelFw);
        if (!downloaded && StringUtil.isEmpty(modelFw.getFwUrl())) {
            return new OperationResponse(ResErrorCode.DOWNLOAD_AP_FIRMWARE_ERROR);
        }
        synchronized (lock) {
            UpgradeTaskHandle handle = upgradeTaskHandles.get(eapModel);
            // A batch already waiting or running for the model is refused.
            if (handle != null && isRunning(handle.getUpgradeFuture())) {
                return new OperationResponse(ResErrorCode.UPGRADE_ALL_APS_RUNNING);
            }
            final Future<?> download;
            // A running download is awaited instead of starting a second one.
            if (handle != null && isRunning(handle.getDownloadFuture())) {
                download = handle.getDownloadFuture();
            } else if (!downloaded) {
                download = downloadFirmware(modelFw, FOLDER_DOWNLOAD);
                // downloadFirmware creates the handle when missing, so it is read again.
                handle = upgradeTaskHandles.get(eapModel);
            } else {
                download = null;
            }
            if (handle == null) {
                handle = new UpgradeTaskHandle(null, new AtomicInteger(), null);
                upgradeTaskHandles.put(eapModel, handle);
            }
            // With no download to wait for the last error is cleared here; otherwise
            // downloadFirmware already cleared it.
            if (download == null) {
                handle.setErrorCode(ResErrorCode.NO_ERROR);
            }
            handle.setUpgradeFuture(executor.submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    if (download != null) {
                        try {
                            // A failed or cancelled download is only logged; whether to go on
                            // depends on the file being in the folder.
                            download.get();
                        } catch (ExecutionException | CancellationException e) {
                            log.debug("firmware download of {} ended: {}", eapModel, e.toString());
                        }
                    }
                    if (!isFwDownloaded(modelFw)) {
                        log.info("Firmware of EAP({}) is not downloaded, online batch upgrade ends.", eapModel);
                        return null;
                    }
                    // the batch upgrade picks the APs of the thread's site
                    SiteHolder.setThreadSite(site);
                    try {
                        // MaintenanceUpgradeTask runs on this executor thread with the model, and
                        // its result becomes the future's.
                        return new MaintenanceUpgradeTask(ApService.this, eapModel).call();
                    } finally {
                        SiteHolder.setThreadSite(null);
                    }
                }
            }));
        }
        log.debug("online batch upgrade of {} aps of {} in site {}", macs.size(), eapModel, site);
        // OK with the MACs that could be upgraded when the request came; the batch runs later.
        return new OperationResponse(ResErrorCode.OK, macs);
    }

    /**
     * The online batch upgrade of "eapModel" (without it, of each model that had one): its state
     * (DOWNLOADING, DOWNLOADED while it waits to start, UPGRADING, UPGRADED, or IDLE) and the
     * download failure.
     */
    @Override
    public OperationResponse getOnlineBatchUpgradeInfo(ControlType controlType, JSONObject request) {
        JSONObject params = jsonParams(request);
        String eapModel = params == null ? null : params.optString(ParamKeys.EAP_MODEL, null);
        List<Map<String, Object>> result = new ArrayList<>();
        synchronized (lock) {
            // Without a model, every model with a handle is reported, including those that were
            // only downloaded.
            List<String> models = StringUtil.isNull(eapModel) ? new ArrayList<>(upgradeTaskHandles.keySet())
                    : Collections.singletonList(eapModel);
            for (String model : models) {
                UpgradeTaskHandle handle = upgradeTaskHandles.get(model);
                UpgradeState state = UpgradeState.IDLE;
                ResErrorCode errorCode = handle == null ? ResErrorCode.NO_ERROR : handle.getErrorCode();
                // State order: a running batch, then a running download, then an upgrade future
                // still waiting, then a finished, not cancelled upgrade future without download
                // error; anything else is IDLE.
                if (ModelStatusStore.isUpgrading(model)) {
                    state = UpgradeState.UPGRADING;
                } else if (handle != null && isRunning(handle.getDownloadFuture())) {
                    state = UpgradeState.DOWNLOADING;
                } else if (handle != null && isRunning(handle.getUpgradeFuture())) {
                    state = UpgradeState.DOWNLOADED;
                } else if (handle != null && handle.getUpgradeFuture() != null
                        && !handle.getUpgradeFuture().isCancelled() && errorCode == ResErrorCode.NO_ERROR) {
                    state = UpgradeState.UPGRADED;
                }
                Map<String, Object> info = new HashMap<>();
                info.put(ParamKeys.EAP_MODEL, model);
                putState(info, state, errorCode);
                result.add(info);
            }
        }
        if (!StringUtil.isNull(eapModel)) {
            // One model answers one object, otherwise a list.
            return new OperationResponse(ResErrorCode.SUCCESS, result.get(0));
        }
        return new OperationResponse(ResErrorCode.SUCCESS, result);
    }
}
