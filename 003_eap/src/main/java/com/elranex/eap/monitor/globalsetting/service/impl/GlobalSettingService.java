/*
 * Stores and reads per-site global device settings (log, portal, QoS, time, user account,
 * wireless, SSH, management VLAN, global enable flags, band steering, mesh and roaming) in
 * MongoDB. Each kind has its own repository, and its document is found by a fixed key plus the
 * site that SiteHolder holds for the current thread. Most save methods stamp that site onto the
 * incoming object, flag the site with SiteHolder.needRefreshGlobalSetting and persist the object.
 * When the caller asks, messageObjectBuilder then builds a device config object, which
 * recordService.refreshRecord receives under a record name such as "qosConfig_2G". Init methods
 * write a site's first documents without building any record, and deleteBySite removes most of
 * them again. Time settings are kept in one document with id "time" and no site, and reads shift
 * their stored clock forward by the time since the last save.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eapsetting.DaylightSaving;
import com.elranex.eap.domain.eapsetting.Led;
import com.elranex.eap.domain.eapsetting.LogConfig;
import com.elranex.eap.domain.eapsetting.MacFilterGlobal;
import com.elranex.eap.domain.eapsetting.ManagementVlanConfig;
import com.elranex.eap.domain.eapsetting.PortalConfig;
import com.elranex.eap.domain.eapsetting.QosConfig;
import com.elranex.eap.domain.eapsetting.SchedulerGlobal;
import com.elranex.eap.domain.eapsetting.SshConfig;
import com.elranex.eap.domain.eapsetting.TimeConfig;
import com.elranex.eap.domain.eapsetting.UserAccountConfig;
import com.elranex.eap.domain.eapsetting.WirelessAdvConfig;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.BackupInitData;
import com.elranex.eap.domain.globalsetting.BandSteering;
import com.elranex.eap.domain.globalsetting.GlobalEnable;
import com.elranex.eap.domain.globalsetting.LogSetting;
import com.elranex.eap.domain.globalsetting.ManagementVlanSetting;
import com.elranex.eap.domain.globalsetting.PortalSetting;
import com.elranex.eap.domain.globalsetting.QosSetting;
import com.elranex.eap.domain.globalsetting.SshSetting;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.globalsetting.TimeSetting;
import com.elranex.eap.domain.globalsetting.UserAccountSetting;
import com.elranex.eap.domain.globalsetting.Wireless;
import com.elranex.eap.domain.mesh.document.MeshSetting;
import com.elranex.eap.domain.roaming.document.RoamingSetting;
import com.elranex.eap.monitor.mesh.repo.MeshSettingRepository;
import com.elranex.eap.monitor.roaming.repo.IRoamingSettingRepository;
import com.elranex.eap.domain.meta.Data;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.monitor.globalsetting.repo.GlobalEnableRepository;
import com.elranex.eap.monitor.globalsetting.repo.LogSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.ManagementVlanSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.PortalSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.QosSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.SshSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepository;
import com.elranex.eap.monitor.globalsetting.repo.TimeSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.UserAccountSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.WirelessSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.impl.BandSteeringRepository;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingServiceI;
import com.elranex.eap.monitor.globalsetting.service.MessageObjectBuilderI;
import com.elranex.eap.monitor.record.service.RecordServiceI;
import com.elranex.eap.repo.filter.FilterRepository;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.validator.Validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

/**
 * Registered under the bean name globalSettingService; it extends FilterRepository<PortalSetting>
 * so that the portal grid query can be built with the inherited getFilterQuery.
 */
@Component("globalSettingService")
public class GlobalSettingService extends FilterRepository<PortalSetting> implements GlobalSettingServiceI {

    private static final Logger logger = LoggerFactory
            .getLogger(GlobalSettingService.class);

    @Autowired
    private LogSettingRepository logSettingRepository;

    @Autowired
    private PortalSettingRepository portalSettingRepository;

    @Autowired
    private QosSettingRepository qosSettingRepository;

    @Autowired
    private TimeSettingRepository timeSettingRepository;

    @Autowired
    private UserAccountSettingRepository userAccountSettingRepository;

    @Autowired
    private SshSettingRepository sshSettingRepository;

    @Autowired
    ManagementVlanSettingRepository managementVlanSettingRepository;

    @Autowired
    private WirelessSettingRepository wirelessSettingRepository;

    @Autowired
    private GlobalEnableRepository globalEnableRepository;

    /**
     * Builds the config objects handed to recordService; its setNeedRefresh is called before the
     * time save and before the SSH, management VLAN, user account and time init writes.
     */
    @Autowired
    private MessageObjectBuilderI messageObjectBuilder;
    /**
     * Takes a record name and a config object in refreshRecord. Most calls here are gated by the
     * caller's refresh flag or keyType, while refreshBandSteering refreshes on every successful
     * save.
     */
    @Autowired
    private RecordServiceI recordService;

    @Autowired
    private BandSteeringRepository bandSteeringRepository;

    /**
     * Used directly for the paged and sorted portal grid query and for the single backup document
     * with id backupInit.
     */
    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private SsidRepository ssidRepository;

    @Override
    public LogSetting getLogSetting() {
        // The log document is matched by key "log" together with the thread's site, so a site that
        // has none yields null.
        String key = "log";
        return logSettingRepository.findByKeyAndSite(key, SiteHolder.getThreadSite());
    }

    /**
     * A null setting returns PARAM_ERROR_OR before anything is stored. The record "logSetting" is
     * rebuilt from createLogConfig(), which is not passed l.
     */
    @Override
    public OperationResult saveLogSetting(LogSetting l, boolean refreshRecord) {
        String id = "log";
        if (l == null) {
            return ConstVar.PARAM_ERROR_OR;
        }
        String site = SiteHolder.getThreadSite();
        l.setSite(site);
        // The site is flagged for a global-setting refresh before the write, the same order most
        // save and init methods here use.
        SiteHolder.needRefreshGlobalSetting(site);
        logSettingRepository.save(l);
        if (refreshRecord) {
            LogConfig logConfig = messageObjectBuilder.createLogConfig();
            recordService.refreshRecord("logSetting", logConfig);
        }
        return ConstVar.SUCCESS_OR;
    }

    @Override
    public PortalSetting getPortalSetting() {
        String site = SiteHolder.getThreadSite();
        return portalSettingRepository.findByKeyAndSite("portal", site);
    }

    /**
     * Looks up by document id alone with no site match, unlike the no-argument overload, which
     * matches key "portal" and the thread's site.
     */
    @Override
    public PortalSetting getPortalSetting(String portalId) {
        return portalSettingRepository.findOne(portalId);
    }

    /**
     * Lists the site's portal documents and fills each one's selectedSsid with the distinct names
     * of SSIDs whose portalId equals that portal's id. The HashSet drops repeats, so two bound
     * SSIDs both named Guest give ["Guest"], and list order follows the set rather than the SSID
     * order. It makes one SSID query per portal.
     */
    @Override
    public List<PortalSetting> getPortalSettingList() {
        String site = SiteHolder.getThreadSite();
        List<PortalSetting> vList = portalSettingRepository.findBySiteAndKey(site, "portal");
        for (PortalSetting portal : vList) {
            String portalId = portal.getId();
            List<Ssid> bindedSsidList = ssidRepository.findByPortalId(portalId);
            Set<String> ssidNameSet = new HashSet<>();
            for (Ssid s : bindedSsidList) {
                ssidNameSet.add(s.getName());
            }
            portal.setSelectedSsid(new ArrayList<>(ssidNameSet));
        }

        return vList;
    }

    /**
     * Builds a Mongo query from the grid in this order: search filters and column filters go to
     * getFilterQuery, with a null column list replaced by an empty one, and then sort, page and
     * the key "portal" criterion are added. Each result then gets its selectedSsid filled as in
     * the unpaged list.
     */
    @Override
    public List<PortalSetting> getPortalSettingList(Grid<PortalSetting> grid) {
        String site = SiteHolder.getThreadSite();
        QueryPage page = grid.getQueryPage();
        QuerySort sort = grid.getQuerySort();
        List<QueryFilter> andFilters = grid.getFilters();
        List<QueryFilter> orFilters = grid.getSearchFilters();
        if (andFilters == null) {
            andFilters = new ArrayList<>();
        }
        Query query = getFilterQuery(orFilters, andFilters);
        // Direction asc maps to ascending, and every other direction sorts descending on the
        // grid's sort key.
        if (sort != null) {
            QuerySort.SortDirection sd = sort.getSortDirection();
            if (sd.equals(QuerySort.SortDirection.asc)) {
                query.with(new Sort(Sort.Direction.ASC, sort.getSortKey()));
            } else {
                query.with(new Sort(Sort.Direction.DESC, sort.getSortKey()));
            }
        }

        // PageRequest takes the grid's page and size as given, and Spring Data counts pages from
        // zero, so page 0 with size 10 returns the first ten matching portals.
        if (page != null) {
            query.with(new PageRequest(page.getPage(), page.getSize()));
        }

        // The criterion keeps documents with other keys out of the result; it is added to whatever
        // criteria the grid filters produced.
        Criteria c = new Criteria();
        c = Criteria.where("key").is("portal");
        query.addCriteria(c);

        List<PortalSetting> vList = mongoTemplate.find(query, PortalSetting.class);
        for (PortalSetting portal : vList) {
            String portalId = portal.getId();
            List<Ssid> bindedSsidList = ssidRepository.findByPortalId(portalId);
            Set<String> ssidNameSet = new HashSet<>();
            for (Ssid s : bindedSsidList) {
                ssidNameSet.add(s.getName());
            }
            portal.setSelectedSsid(new ArrayList<>(ssidNameSet));
        }
        return vList;
    }

    /**
     * Saves one portal and, when asked, rebuilds the whole "portalConfigList" record from
     * createPortalConfig(), which returns a list rather than just the saved portal.
     */
    @Override
    public OperationResult savePortalSetting(PortalSetting p, boolean refreshingRecord) {
        if (p == null) {
            return ConstVar.PARAM_ERROR_OR;
        }
        String site = SiteHolder.getThreadSite();
        p.setSite(site);
        SiteHolder.needRefreshGlobalSetting(site);
        portalSettingRepository.save(p);
        if (refreshingRecord) {
            List<PortalConfig> pList = messageObjectBuilder.createPortalConfig();
            recordService.refreshRecord("portalConfigList", pList);
        }
        return ConstVar.SUCCESS_OR;
    }

    @Override
    public QosSetting getQosSetting() {
        String key = "qos";
        return qosSettingRepository.findByKeyAndSite(key, SiteHolder.getThreadSite());
    }

    /**
     * radioId picks the records to rebuild: 0 refreshes "qosConfig_2G", 1 refreshes
     * "qosConfig_5G", and 2 builds both from createQoSConfig(0) and createQoSConfig(1). radioId is
     * read only inside the refresh branch, after the save, so with refreshRecord false any value
     * is accepted; with it true a value such as 3 returns PARAM_ERROR_OR.
     */
    @Override
    public OperationResult saveQosSetting(QosSetting qosSetting, Integer radioId, boolean refreshRecord) {
        String key = "qos";
        if (qosSetting == null) {
            return ConstVar.PARAM_ERROR_OR;
        }
        String site = SiteHolder.getThreadSite();
        SiteHolder.needRefreshGlobalSetting(site);
        qosSetting.setSite(site);
        qosSettingRepository.save(qosSetting);
        if (refreshRecord) {
            QosConfig qosConfig = null;
            switch (radioId) {
                case 0:
                    qosConfig = messageObjectBuilder.createQoSConfig(radioId);
                    recordService.refreshRecord("qosConfig_2G", qosConfig);
                    break;
                case 1:
                    qosConfig = messageObjectBuilder.createQoSConfig(radioId);
                    recordService.refreshRecord("qosConfig_5G", qosConfig);
                    break;
                case 2:
                    QosConfig qosConfig2g = messageObjectBuilder.createQoSConfig(0);
                    QosConfig qosConfig5g = messageObjectBuilder.createQoSConfig(1);
                    recordService.refreshRecord("qosConfig_2G", qosConfig2g);
                    recordService.refreshRecord("qosConfig_5G", qosConfig5g);
                    break;
                default:
                    return ConstVar.PARAM_ERROR_OR;
            }

        }
        return ConstVar.SUCCESS_OR;
    }

    /**
     * Reads the single "time" document and moves its stored dateTime forward by the time elapsed
     * since lastModifiedTime, so the clock appears to keep running between saves. Example: a
     * dateTime saved as 12:00:00 with lastModifiedTime 1,000,000 and a current time of 1,300,000
     * ms gives an offset of 300,000 ms, so 12:05:00 is returned. If either field is null, the
     * document comes back unshifted.
     */
    @Override
    public TimeSetting getTimeSetting() {
        String id = "time";
        TimeSetting ts = timeSettingRepository.findOne(id);
        if (ts == null) {
            return null;
        }
        Long timeOffset = 0L;
        if (ts.getDateTime() != null && ts.getLastModifiedTime() != null) {
            timeOffset = new Date().getTime() - ts.getLastModifiedTime();
            ts.setDateTime(new Date(ts.getDateTime().getTime() + timeOffset));
        }
        return ts;
    }

    /**
     * Forces the id to "time", so every save overwrites the one time document. It stamps
     * lastModifiedTime with the current millis, which restarts getTimeSetting's offset at zero.
     * The stored copy is then compared with t by toString, and any difference or a missing
     * document returns DB_ERROR_OR before any record is touched.
     */
    @Override
    public OperationResult saveTimeSetting(TimeSetting t, int type, boolean refreshRecord) {
        String id = "time";
        if (t == null) {
            return ConstVar.PARAM_ERROR_OR;
        }
        if (t.getId() == null || !t.getId().equals(id)) {
            t.setId(id);
        }
        messageObjectBuilder.setNeedRefresh();
        t.setLastModifiedTime(new Date().getTime());
        timeSettingRepository.save(t);
        // Read back to make sure the saved setting was stored as given
        TimeSetting setting = timeSettingRepository.findOne(id);
        if (setting == null || !setting.toString().equals(t.toString())) {
            return ConstVar.DB_ERROR_OR;
        }
        if (refreshRecord) {
            TimeConfig timeConfig = null;
            DaylightSaving daylightSaving = null;
            // type chooses the records: 0 rebuilds "timeSetting", 1 rebuilds "daylightSaving" and
            // 2 rebuilds both; any other value refreshes nothing yet still returns SUCCESS_OR.
            switch (type) {
                case 0:
                    timeConfig = messageObjectBuilder.createTimeConfig();
                    break;
                case 1:
                    daylightSaving = messageObjectBuilder.createDaylightSaving();
                    break;
                case 2:
                    timeConfig = messageObjectBuilder.createTimeConfig();
                    daylightSaving = messageObjectBuilder.createDaylightSaving();
                    break;
                default:
                    break;
            }
            if (timeConfig != null) {
                recordService.refreshRecord("timeSetting", timeConfig);
            }
            if (daylightSaving != null) {
                recordService.refreshRecord("daylightSaving", daylightSaving);
            }
        }
        return ConstVar.SUCCESS_OR;
    }

    @Override
    public UserAccountSetting getUserAccountSetting() {
        String key = "userAccount";
        return userAccountSettingRepository.findByKeyAndSite(key, SiteHolder.getThreadSite());
    }

    /**
     * A missing key defaults to "userAccount", while a key already set is kept as given.
     * createUserAccountConfig is passed the saved object itself, unlike the log and portal
     * builders, which take no setting.
     */
    @Override
    public OperationResult saveUserAccountSetting(UserAccountSetting userAccountSetting, boolean refreshRecord) {
        String key = "userAccount";
        if (userAccountSetting == null) {
            return ConstVar.PARAM_ERROR_OR;
        }
        if (userAccountSetting.getKey() == null) {
            userAccountSetting.setKey(key);
        }
        String site = SiteHolder.getThreadSite();
        userAccountSetting.setSite(site);
        SiteHolder.needRefreshGlobalSetting(site);
        userAccountSettingRepository.save(userAccountSetting);
        if (refreshRecord) {
            UserAccountConfig userAccountConfig = messageObjectBuilder.createUserAccountConfig(userAccountSetting);
            recordService.refreshRecord("userAccount", userAccountConfig);
        }
        return ConstVar.SUCCESS_OR;
    }

    @Override
    public Wireless getWirelessSetting() {
        String key = "wireless";
        return wirelessSettingRepository.findByKeyAndSite(key, SiteHolder.getThreadSite());
    }

    /**
     * A null setting or a radioId outside 0..2 is rejected before anything is stored. With
     * refreshing on, 0 rebuilds "wirelessAdv_2G", 1 rebuilds "wirelessAdv_5G" and 2 rebuilds both,
     * each via createWirelessAdvConfig with band index 0 or 1.
     */
    @Override
    public OperationResult saveWirelessSetting(Wireless wirelessSetting, Integer radioId, boolean refreshRecord) {
        String key = "wireless";
        if (wirelessSetting == null || radioId < 0 || radioId > 2) {
            return ConstVar.PARAM_ERROR_OR;
        }
        if (wirelessSetting.getKey() == null) {
            wirelessSetting.setKey(key);
        }
        String site = SiteHolder.getThreadSite();

        wirelessSetting.setSite(site);

        SiteHolder.needRefreshGlobalSetting(site);
        wirelessSettingRepository.save(wirelessSetting);
        if (refreshRecord) {
            WirelessAdvConfig wirelessAdvConfig2g = null;
            WirelessAdvConfig wirelessAdvConfig5g = null;
            switch (radioId) {
                case 0:
                    wirelessAdvConfig2g = messageObjectBuilder.createWirelessAdvConfig(0);
                    break;
                case 1:
                    wirelessAdvConfig5g = messageObjectBuilder.createWirelessAdvConfig(1);
                    break;
                case 2:
                    wirelessAdvConfig2g = messageObjectBuilder.createWirelessAdvConfig(0);
                    wirelessAdvConfig5g = messageObjectBuilder.createWirelessAdvConfig(1);
                    break;
                default:
                    return ConstVar.PARAM_ERROR_OR;
            }
            // Only the configs built by the chosen case are non-null, so these checks send just
            // those to recordService.
            if (wirelessAdvConfig2g != null) {
                recordService.refreshRecord("wirelessAdv_2G", wirelessAdvConfig2g);
            }
            if (wirelessAdvConfig5g != null) {
                recordService.refreshRecord("wirelessAdv_5G", wirelessAdvConfig5g);
            }
        }
        return ConstVar.SUCCESS_OR;
    }

    /**
     * The three flag getters read through getGlobalEnbale, which creates a default document when
     * none exists, so a fresh site reports false here instead of having no document.
     */
    @Override
    public boolean getMacFiltering() {
        GlobalEnable globalEnable = getGlobalEnbale();
        return globalEnable.getMacFilteringEnable();
    }

    @Override
    public boolean getSchedultering() {
        GlobalEnable globalEnable = getGlobalEnbale();
        return globalEnable.getSchedulerEnable();
    }

    @Override
    public boolean getLedStatus() {
        GlobalEnable globalEnable = getGlobalEnbale();
        return globalEnable.getLedOn();
    }

    @Override
    public SshSetting getSshSetting() {
        String key = "ssh";
        return sshSettingRepository.findByKeyAndSite(key, SiteHolder.getThreadSite());
    }

    @Override
    public OperationResult saveSshSetting(SshSetting sshSetting, boolean refreshRecord) {
        String key = "ssh";
        if (sshSetting == null) {
            return ConstVar.PARAM_ERROR_OR;
        }
        if (sshSetting.getKey() == null) {
            sshSetting.setKey(key);
        }
        String site = SiteHolder.getThreadSite();
        sshSetting.setSite(site);
        SiteHolder.needRefreshGlobalSetting(site);
        sshSettingRepository.save(sshSetting);
        if (refreshRecord) {
            SshConfig sshConfig = messageObjectBuilder.createSSHConfig(sshSetting);
            recordService.refreshRecord("ssh", sshConfig);
        }
        return ConstVar.SUCCESS_OR;
    }

    @Override
    public ManagementVlanSetting getManagementVlanSetting() {
        String key = "managementVlan";
        return managementVlanSettingRepository.findByKeyAndSite(key, SiteHolder.getThreadSite());
    }

    @Override
    public OperationResult saveManagementVlanSetting(ManagementVlanSetting managementVlanSetting, boolean changeRecord) {
        String key = "managementVlan";
        if (managementVlanSetting == null) {
            return ConstVar.PARAM_ERROR_OR;
        }
        if (managementVlanSetting.getKey() == null) {
            managementVlanSetting.setKey(key);
        }
        String site = SiteHolder.getThreadSite();
        managementVlanSetting.setSite(site);
        SiteHolder.needRefreshGlobalSetting(site);
        managementVlanSettingRepository.save(managementVlanSetting);
        if (changeRecord) {
            ManagementVlanConfig managementVlanConfig = messageObjectBuilder.createManagementVlanConfig(managementVlanSetting);
            recordService.refreshRecord("managementVlan", managementVlanConfig);
        }
        return ConstVar.SUCCESS_OR;
    }

    /**
     * Lazily creates the site's globalEnable document. On the first read it saves a new one with
     * the LED, MAC filtering and scheduler flags all false and flags the site for refresh, so a
     * read can write to the database and later reads find the stored copy.
     */
    @Override
    public GlobalEnable getGlobalEnbale() {
        String key = "globalEnable";
        String site = SiteHolder.getThreadSite();
        GlobalEnable globalEnable = globalEnableRepository.findByKeyAndSite(key, site);
        if (globalEnable == null) {
            globalEnable = new GlobalEnable();
            globalEnable.setKey(key);
            globalEnable.setLedOn(false);
            globalEnable.setMacFilteringEnable(false);
            globalEnable.setSchedulerEnable(false);
            globalEnable.setSite(site);
            SiteHolder.needRefreshGlobalSetting(site);
            globalEnableRepository.save(globalEnable);
        }
        return globalEnable;
    }

    /**
     * Saves the whole globalEnable object, then rebuilds only the record that keyType names:
     * "macFilteringEnable" rebuilds "macFilterGlobal", "schedulerEnable" rebuilds
     * "schedulerGlobal" together with the association mode, and "ledOn" rebuilds "led". The two
     * wireless radio keys and any other string save without a refresh. It returns false only for a
     * null object.
     */
    @Override
    public boolean saveGlobalEnable(GlobalEnable globalEnable, String keyType) {
        if (globalEnable == null) {
            return false;
        }
        String site = SiteHolder.getThreadSite();
        globalEnable.setSite(site);
        SiteHolder.needRefreshGlobalSetting(site);
        globalEnableRepository.save(globalEnable);
        MacFilterGlobal macFilterGlobal;
        SchedulerGlobal schedulerGlobal;
        Led led;
        switch (keyType) {
            case "macFilteringEnable":
                macFilterGlobal = messageObjectBuilder.createMacFilterGlobal(globalEnable.getMacFilteringEnable());
                recordService.refreshRecord("macFilterGlobal", macFilterGlobal);
                break;
            case "schedulerEnable":
                schedulerGlobal = messageObjectBuilder.createSchedulerGlobal(globalEnable.getSchedulerEnable(), globalEnable.getAssociationMode());
                recordService.refreshRecord("schedulerGlobal", schedulerGlobal);
                break;
            case "ledOn":
                led = messageObjectBuilder.creatLed(globalEnable.getLedOn());
                recordService.refreshRecord("led", led);
                break;
            case "wirelessRadioEnable24":
            case "wirelessRadioEnable5":
            default:
                break;
        }

        return true;
    }

    /**
     * Performs the same save as the keyType overload but chooses the refresh by a boolean instead
     * of a key: macFilterGlobal, schedulerGlobal and led are rebuilt in that order.
     */
    @Override
    public boolean saveGlobalEnable(GlobalEnable globalEnable, boolean changeRecord) {
        if (globalEnable == null) {
            return false;
        }

        String site = SiteHolder.getThreadSite();
        globalEnable.setSite(site);
        SiteHolder.needRefreshGlobalSetting(site);
        globalEnableRepository.save(globalEnable);

        // All three records are refreshed together, each built from the saved object.
        if (changeRecord) {
            MacFilterGlobal macFilterGlobal = messageObjectBuilder.createMacFilterGlobal(globalEnable.getMacFilteringEnable());
            recordService.refreshRecord("macFilterGlobal", macFilterGlobal);
            SchedulerGlobal schedulerGlobal = messageObjectBuilder.createSchedulerGlobal(globalEnable.getSchedulerEnable(), globalEnable.getAssociationMode());
            recordService.refreshRecord("schedulerGlobal", schedulerGlobal);
            Led led = messageObjectBuilder.creatLed(globalEnable.getLedOn());
            recordService.refreshRecord("led", led);
        }

        return true;
    }

    /**
     * Stores the given flags for the thread's site without building any record or setting a key;
     * null input is ignored.
     */
    @Override
    public void initGlobalEnable(GlobalEnable globalEnable) {
        if (null != globalEnable) {
            String site = SiteHolder.getThreadSite();
            globalEnable.setSite(site);
            SiteHolder.needRefreshGlobalSetting(site);
            globalEnableRepository.save(globalEnable);
        }
    }

    /**
     * Returns silently on null instead of an error result and overwrites key unconditionally, as
     * the VLAN, user account, wireless, log and QoS init methods also do. It raises both the site
     * flag and messageObjectBuilder.setNeedRefresh() before the write.
     */
    @Override
    public void initSsh(SshSetting sshSetting) {
        String key = "ssh";
        if (sshSetting == null) {
            return;
        }
        String site = SiteHolder.getThreadSite();
        sshSetting.setSite(site);
        sshSetting.setKey(key);
        SiteHolder.needRefreshGlobalSetting(site);
        messageObjectBuilder.setNeedRefresh();
        sshSettingRepository.save(sshSetting);
    }

    /**
     * Follows the same steps as initSsh for the "managementVlan" document: site and key are
     * forced, both refresh flags are raised, and the document is then saved.
     */
    @Override
    public void initManagementVlan(ManagementVlanSetting managementVlanSetting) {
        String key = "managementVlan";
        if (managementVlanSetting == null) {
            return;
        }
        String site = SiteHolder.getThreadSite();
        managementVlanSetting.setSite(site);
        managementVlanSetting.setKey(key);
        SiteHolder.needRefreshGlobalSetting(site);
        messageObjectBuilder.setNeedRefresh();
        managementVlanSettingRepository.save(managementVlanSetting);
    }

    /**
     * Follows the same steps as initSsh for the "userAccount" document, with no record built.
     */
    @Override
    public void initUserAccountSetting(UserAccountSetting userAccountSetting) {
        String key = "userAccount";
        if (userAccountSetting == null) {
            return;
        }
        String site = SiteHolder.getThreadSite();
        userAccountSetting.setSite(site);
        userAccountSetting.setKey(key);
        SiteHolder.needRefreshGlobalSetting(site);
        messageObjectBuilder.setNeedRefresh();
        userAccountSettingRepository.save(userAccountSetting);
    }

    /**
     * Clears airtimeFairness2g and airtimeFairness5g before storing, whatever the incoming object
     * held. Unlike the three init methods above, it calls only the SiteHolder flag and not
     * setNeedRefresh.
     */
    @Override
    public void initWireless(Wireless wirelessSetting) {
        if (wirelessSetting == null) {
            return;
        }
        wirelessSetting.setAirtimeFairness2g(false);
        wirelessSetting.setAirtimeFairness5g(false);
        String site = SiteHolder.getThreadSite();
        wirelessSetting.setSite(site);
        wirelessSetting.setKey("wireless");
        SiteHolder.needRefreshGlobalSetting(site);
        wirelessSettingRepository.save(wirelessSetting);
    }

    /**
     * Forces key "portal" so that getPortalSetting() and both portal lists find the stored
     * document.
     */
    @Override
    public void initPortalSetting(PortalSetting portalSetting) {
        String key = "portal";
        if (portalSetting == null) {
            return;
        }
        if (portalSetting.getKey() == null || !portalSetting.getKey().equals(key)) {
            portalSetting.setKey(key);
        }
        String site = SiteHolder.getThreadSite();
        portalSetting.setSite(site);
        SiteHolder.needRefreshGlobalSetting(site);
        portalSettingRepository.save(portalSetting);
    }

    /**
     * Forces key "log" and the thread's site, then stores the document without building a record.
     */
    @Override
    public void initLogSetting(LogSetting logSetting) {
        String key = "log";
        if (logSetting == null) {
            return;
        }
        String site = SiteHolder.getThreadSite();
        logSetting.setSite(site);
        logSetting.setKey(key);
        SiteHolder.needRefreshGlobalSetting(site);
        logSettingRepository.save(logSetting);
    }

    /**
     * Forces key "qos" and the thread's site, so that getQosSetting and isQoSWmmDisabled find this
     * document.
     */
    @Override
    public void initQosSetting(QosSetting qosSetting) {
        String key = "qos";
        if (qosSetting == null) {
            return;
        }

        String site = SiteHolder.getThreadSite();
        qosSetting.setSite(site);
        qosSetting.setKey(key);
        SiteHolder.needRefreshGlobalSetting(site);
        qosSettingRepository.save(qosSetting);
    }

    /**
     * Writes the single "time" document with no site field. Stamping lastModifiedTime makes
     * getTimeSetting's forward shift count from this moment.
     */
    @Override
    public void initTimeSetting(TimeSetting timeSetting) {
        String id = "time";
        if (timeSetting == null) {
            return;
        }
        if (timeSetting.getId() == null || !timeSetting.getId().equals(id)) {
            timeSetting.setId(id);
        }
        messageObjectBuilder.setNeedRefresh();
        timeSetting.setLastModifiedTime(new Date().getTime());
        timeSettingRepository.save(timeSetting);
    }

    /**
     * Creates the site's default band steering document, disabled, with difference threshold 4,
     * connection threshold 20 and max failures 10. These values fall inside the 1..8, 2..40 and
     * 0..100 bounds that refreshBandSteering checks.
     */
    @Override
    public void initBandSteering() {
        BandSteering bs = new BandSteering();
        bs.setSite(SiteHolder.getThreadSite());
        bs.setKey("bandSteering");
        bs.setDifferenceThreshold(4);
        bs.setConnectionThreshold(20);
        bs.setMaxFailures(10);
        bs.setEnable(false);
        bandSteeringRepository.save(bs);
    }

    /**
     * Stores the raw JSON under the fixed id backupInit with MongoTemplate.insert, which, unlike
     * save, throws a duplicate key error if that id already exists; the first stored document
     * stays as it was.
     */
    @Override
    public void initBackupData(String jsonString) {
        BackupInitData bd = new BackupInitData();
        bd.setId("backupInit");
        bd.setJsonData(jsonString);
        mongoTemplate.insert(bd);
    }

    /**
     * Only the key "qos" is served: the backupInit JSON is parsed into Data and its QoS part is
     * returned. Any other key, a null key or a missing backup document gives null.
     */
    @Override
    public Object getBackupDataById(String keyId) {
        if (keyId == null) return null;
        if (keyId.equals("qos")) {
            BackupInitData bd = mongoTemplate.findById("backupInit", BackupInitData.class);
            if (bd == null) return null;
            Data data = JsonUtils.fromJson(bd.getJsonData(), Data.class);
            QosSetting qosSetting = data.getQosSetting();
            return qosSetting;
        }
        return null;
    }

    /**
     * Inverts the stored WMM flag. radioId 0 reads wmmEnable24, and every other value, including 1
     * and 2, reads wmmEnable5, so a stored true yields false.
     */
    @Override
    public boolean isQoSWmmDisabled(int radioId) {
        QosSetting qos = getQosSetting();
        return radioId == 0 ? !qos.getWmmEnable24().booleanValue() : !qos.getWmmEnable5().booleanValue();
    }

    /**
     * Removes the thread site's documents for nine setting kinds: global enable, log, portal, QoS,
     * user account, wireless, band steering, SSH and management VLAN. It does one key-and-site
     * lookup each and skips any kind that is absent. For portals, only the one document that
     * findByKeyAndSite returns is deleted.
     */
    @Override
    public void deleteBySite() {
        String site = SiteHolder.getThreadSite();
        GlobalEnable ge = globalEnableRepository.findByKeyAndSite("globalEnable", site);
        if (ge != null) {
            globalEnableRepository.delete(ge);
        }
        LogSetting ls = logSettingRepository.findByKeyAndSite("log", site);
        if (ls != null) {
            logSettingRepository.delete(ls);
        }
        PortalSetting ps = portalSettingRepository.findByKeyAndSite("portal", site);
        if (ps != null) {
            portalSettingRepository.delete(ps);
        }
        QosSetting qs = qosSettingRepository.findByKeyAndSite("qos", site);
        if (qs != null) {
            qosSettingRepository.delete(qs);
        }
        UserAccountSetting uas = userAccountSettingRepository.findByKeyAndSite("userAccount", site);
        if (uas != null) {
            userAccountSettingRepository.delete(uas);
        }

        Wireless wireless = wirelessSettingRepository.findByKeyAndSite("wireless", site);
        if (wireless != null) {
            wirelessSettingRepository.delete(wireless);
        }

        BandSteering bandSteering = bandSteeringRepository.findByKeyAndSite("bandSteering", site);
        if (bandSteering != null) {
            bandSteeringRepository.delete(bandSteering);
        }

        SshSetting sshSetting = sshSettingRepository.findByKeyAndSite("ssh", site);
        if (sshSetting != null) {
            sshSettingRepository.delete(sshSetting);
        }

        ManagementVlanSetting managementVlanSetting = managementVlanSettingRepository.findByKeyAndSite("managementVlan", site);
        if (managementVlanSetting != null) {
            managementVlanSettingRepository.delete(managementVlanSetting);
        }
    }

    @Override
    public BandSteering getBandSteering() {
        String site = SiteHolder.getThreadSite();
        return bandSteeringRepository.findByKeyAndSite("bandSteering", site);
    }

    /**
     * Validates only when the request enables band steering, checking connection threshold against
     * 2 and 40, difference threshold against 1 and 8, and max failures against 0 and 100. It
     * returns the first failing rule's message, so connectionThreshold 50 fails at the first
     * check, before the stored document is read.
     */
    @Override
    public OperationResult refreshBandSteering(BandSteering bs) {
        if (bs == null) {
            return ConstVar.PARAM_ERROR_OR;
        }

        if (bs.isEnable()) {
            boolean ok = true;
            ok = Validator
                    .validatorNumber(bs.getConnectionThreshold(), 2, 40);
            if (!ok) {
                return new OperationResult(false, "Value of 'Connection Threshold' must be from 2 to 40");
            }
            ok = Validator
                    .validatorNumber(bs.getDifferenceThreshold(), 1, 8);
            if (!ok) {
                return new OperationResult(false, "Value of 'Difference Threshold' must be from 1 to 8");
            }
            ok = Validator
                    .validatorNumber(bs.getMaxFailures(), 0, 100);
            if (!ok) {
                return new OperationResult(false, "Value of 'Max Failure' must be from 0 to 100");
            }
        }

        // Edits the stored document rather than saving bs, so a missing document is an error and
        // the stored id and key are kept. When disabling, only enable changes and the thresholds
        // already stored stay as they are.
        BandSteering dbBs = getBandSteering();
        if (dbBs == null) {
            return new OperationResult(false, "Band Steering to edit is not exist.");
        }
        dbBs.setEnable(bs.isEnable());
        if (bs.isEnable()) {
            dbBs.setConnectionThreshold(bs.getConnectionThreshold());
            dbBs.setDifferenceThreshold(bs.getDifferenceThreshold());
            dbBs.setMaxFailures(bs.getMaxFailures());
        }
        bandSteeringRepository.save(dbBs);
        recordService.refreshRecord("bandSteering", bs);
        return ConstVar.SUCCESS_OR;
    }

    @Autowired
    private MeshSettingRepository meshSettingRepository;

    @Autowired
    private IRoamingSettingRepository roamingSettingRepository;

    /**
     * Creates the site's mesh document with mesh enabled, auto failover off, defGatewayEnable 0
     * and an empty gateway string, and flags the site for refresh.
     */
    @Override
    public void initMeshSetting() {
        String site = SiteHolder.getThreadSite();
        MeshSetting meshSetting = new MeshSetting();
        meshSetting.setKey("mesh");
        meshSetting.setMeshEnable(true);
        meshSetting.setAutoFailoverEnable(false);
        meshSetting.setDefGatewayEnable(0);
        meshSetting.setGateway("");
        meshSetting.setSite(site);
        SiteHolder.needRefreshGlobalSetting(site);
        meshSettingRepository.save(meshSetting);
    }

    @Override
    public MeshSetting getMeshSetting() {
        return meshSettingRepository.findByKeyAndSite("mesh", SiteHolder.getThreadSite());
    }

    /**
     * Creates the site's roaming document with fastRoaming, dualBand11kReport and
     * forceDisassociation all set to 0, and flags the site for refresh.
     */
    @Override
    public void initRoamingSetting() {
        String site = SiteHolder.getThreadSite();
        RoamingSetting roamingSetting = new RoamingSetting();
        roamingSetting.setKey("roaming");
        roamingSetting.setFastRoaming(0);
        roamingSetting.setDualBand11kReport(0);
        roamingSetting.setForceDisassociation(0);
        roamingSetting.setSite(site);
        SiteHolder.needRefreshGlobalSetting(site);
        roamingSettingRepository.save(roamingSetting);
    }

    /**
     * Takes the site as an argument instead of reading SiteHolder, so a caller can read a site
     * other than the one bound to its thread.
     */
    @Override
    public UserAccountSetting getUserAccountBySite(String site) {
        return userAccountSettingRepository.findByKeyAndSite("userAccount", site);
    }
}
