/*
 * Keeps per-site settings in MongoDB repositories and hands rebuilt configuration objects to
 * RecordService when they change. The settings covered are log, portal, QoS, time, device account,
 * wireless, SSH, management VLAN, global toggles, band steering, mesh, roaming and history
 * retention. Most records are found by a fixed key plus the site that SiteHolder binds to the
 * current thread; the time and history-retention records are looked up without a site. Save
 * methods stamp the site, mark the site for a global-setting refresh and persist the record. When
 * asked to, they then build a config through EapConfigFactory and pass it to refreshRecord under a
 * named key. Request handlers that take a ControlType and a JSONObject read its "params", convert
 * and validate them, and then do their read-modify-save while holding the per-site lock from
 * LockRegistry after confirming the site still exists; history retention uses the global lock
 * instead.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.GlobalStatInfo;
import com.elranex.eap.domain.eapsetting.DaylightSaving;
import com.elranex.eap.domain.eapsetting.Led;
import com.elranex.eap.domain.eapsetting.LogConfig;
import com.elranex.eap.domain.eapsetting.MacFilterGlobal;
import com.elranex.eap.domain.eapsetting.ManagementVlanConfig;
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
import com.elranex.eap.domain.globalsetting.HistoryRetentionSetting;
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
import com.elranex.eap.domain.meta.Data;
import com.elranex.eap.domain.roaming.document.RoamingSetting;
import com.elranex.eap.domain.roaming.json.IssuedRoamingInfo;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.exception.JsonParseException;
import com.elranex.eap.monitor.globalsetting.model.AboutInfo;
import com.elranex.eap.monitor.globalsetting.model.GlobalEnableInfo;
import com.elranex.eap.monitor.globalsetting.model.LogSettingInfo;
import com.elranex.eap.monitor.globalsetting.model.MoreSettingsInfo;
import com.elranex.eap.monitor.globalsetting.model.QosSettingInfo;
import com.elranex.eap.monitor.globalsetting.model.UserAccountInfo;
import com.elranex.eap.monitor.globalsetting.model.WirelessSettingModel;
import com.elranex.eap.monitor.globalsetting.repo.GlobalEnableRepository;
import com.elranex.eap.monitor.globalsetting.repo.HistoryRetentionSettingRepository;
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
import com.elranex.eap.monitor.globalsetting.service.EapConfigFactory;
import com.elranex.eap.monitor.mesh.repo.MeshSettingRepository;
import com.elranex.eap.monitor.mesh.service.MeshParentService;
import com.elranex.eap.monitor.monitor.service.AlertService;
import com.elranex.eap.monitor.monitor.service.ApService2;
import com.elranex.eap.monitor.monitor.service.ClientService;
import com.elranex.eap.monitor.record.service.RecordService;
import com.elranex.eap.monitor.roaming.repo.IRoamingSettingRepository;
import com.elranex.eap.monitor.site.service.SiteService;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.repo.filter.FilterRepository;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.validation.BeanValidator;
import com.elranex.eap.util.validation.IpValidator;
import com.elranex.eap.util.restore.RestoreDataHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.validation.Validator;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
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
 * Registered as the "globalSettingService" bean. Extending FilterRepository over PortalSetting
 * supplies the inherited getFilterQuery used by the paged portal listing. Every site-scoped method
 * reads the site from SiteHolder, so callers must bind the thread's site before calling in.
 */
@Component("globalSettingService")
public class GlobalSettingService extends FilterRepository<PortalSetting> implements com.elranex.eap.monitor.globalsetting.service.GlobalSettingService {

    private final static Logger logger = LoggerFactory.getLogger(GlobalSettingService.class);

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
     * Builds the per-feature configuration objects (log, portal, QoS, time, account, wireless,
     * SSH, VLAN, toggles) that are handed to recordRefreshService. Its flushPendingConfig is
     * called before several writes.
     */
    @Autowired
    private EapConfigFactory globalSettingConfigBuilder;

    /**
     * Receives each rebuilt config together with a record name such as "logSetting" or
     * "qosConfig_2G". Every push in this class goes through its refreshRecord.
     */
    @Autowired
    private RecordService recordRefreshService;

    @Autowired
    private BandSteeringRepository bandSteeringRepository;

    /**
     * Used directly for the filtered, sorted and paged portal query, and for the single backup
     * document stored under the id "backupInit".
     */
    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private SsidRepository ssidRepository;

    @Autowired
    private HistoryRetentionSettingRepository historyRetentionSettingRepository;

    @Autowired
    private MeshSettingRepository meshSettingRepository;

    /**
     * Serves three purposes here: counting by status for the global statistics, looking up a
     * device by MAC to find its site, and running qosCheck before WMM is turned off.
     */
    @Autowired
    private ApService2 apMonitorService;

    @Autowired
    private MeshParentService meshMessageService;

    @Autowired
    private ClientService clientMonitorService;

    /**
     * Only its count method is used, to total the alerts whose "archived" flag is false.
     */
    @Autowired
    private AlertService archivedMonitorService;

    /**
     * Its siteNameAlreadyExist is checked inside each per-site lock, so every read-modify-save
     * runs only for a site that still exists at that moment.
     */
    @Autowired
    private SiteService siteService;

    /**
     * Bean Validation validator passed to BeanValidator.validate for the wireless and log request
     * models before any lock is taken.
     */
    @Autowired
    private Validator validator;

    @Autowired
    private IRoamingSettingRepository roamingSettingRepository;

    @Override
    public LogSetting getLogSetting() {
        // Returns null when the current site has no "log" record; the JSON handler getLogSetting
        // relies on this to detect the missing case.
        return logSettingRepository.findByKeyAndSite("log", SiteHolder.getThreadSite());
    }

    @Override
    public OperationResponse saveLogSetting(LogSetting logSetting, boolean sendMsg) {
        // A null setting is rejected before anything is touched, so no site is marked for refresh
        // and nothing is sent.
        if (logSetting == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }

        String site = SiteHolder.getThreadSite();
        logSetting.setSite(site);
        // The site is stamped on the record and marked for a global-setting refresh before the
        // save, the same order the other save methods follow.
        SiteHolder.needRefreshGlobalSetting(site);

        logSettingRepository.save(logSetting);

        // With sendMsg false the change is only persisted; the handlers in this class pass true so
        // devices receive the rebuilt log config.
        if (sendMsg) {
            //rebuild the eap config and update
            LogConfig config = globalSettingConfigBuilder.createLogConfig();
            recordRefreshService.refreshRecord("logSetting", config);
        }
        return CommonResponses.RESPONSE_SUCCESS;
    }

    @Override
    @Deprecated
    public PortalSetting getPortalSetting() {
        // Returns a single portal record for the site, while a site can hold several portal
        // records; the list methods below handle the multi-record case.
        String site = SiteHolder.getThreadSite();
        return portalSettingRepository.findByKeyAndSite("portal", site);
    }

    @Override
    public PortalSetting getPortalSetting(String id) {
        // Looks up by document id alone, so the result is not limited to the current thread's
        // site.
        return portalSettingRepository.findOne(id);
    }

    @Override
    public List<PortalSetting> getPortalSettingList() {
        String site = SiteHolder.getThreadSite();
        // Loads every portal record of the site and, for each one, fills selectedSsid with the
        // names of the SSIDs that reference its id.
        List<PortalSetting> list = portalSettingRepository.findBySiteAndKey(site, "portal");

        for (PortalSetting portalSetting : list) {
            String portalId = portalSetting.getId();
            List<Ssid> ssids = ssidRepository.findByPortalId(portalId);
            // A HashSet removes duplicate SSID names; for example, SSIDs named "a", "a" and "b"
            // give a two-element list, in the set's iteration order rather than the repository's.
            Set<String> ssidNamesSet = new HashSet<String>();

            for (Ssid ssid : ssids) {
                ssidNamesSet.add(ssid.getName());
            }
            portalSetting.setSelectedSsid(new ArrayList<String>(ssidNamesSet));
        }
        return list;
    }

    @Override
    public List<PortalSetting> getPortalSettingList(Grid<PortalSetting> grid) {
        QueryPage queryPage = grid.getQueryPage();
        QuerySort querySort = grid.getQuerySort();
        List<QueryFilter> filters = grid.getFilters();
        List<QueryFilter> searchFilters = grid.getSearchFilters();
        // A null filter list is replaced with an empty one so that getFilterQuery always receives
        // a list for the regular filters.
        if (filters == null) {
            filters = new ArrayList<QueryFilter>();
        }

        // The query starts from the search filters and the regular filters; sorting, paging and
        // the key condition are then added to it.
        Query query = getFilterQuery(searchFilters, filters);
        if (querySort != null) {
            // Only an "asc" direction gives an ascending sort; any other direction gives a
            // descending sort on the requested key.
            if (querySort.getSortDirection().equals(QuerySort.SortDirection.asc)) {
                query.with(new Sort(Sort.Direction.ASC, querySort.getSortKey()));
            } else {
                query.with(new Sort(Sort.Direction.DESC, querySort.getSortKey()));
            }
        }

        if (queryPage != null) {
            // Page number and size are passed to Spring's PageRequest exactly as they arrive in
            // the QueryPage.
            query.with(new PageRequest(queryPage.getPage(), queryPage.getSize()));
        }

        Criteria criteria = new Criteria();
        // Restricts the result to portal documents (key "portal") on top of the grid filters.
        query.addCriteria(criteria.where("key").is("portal"));
        List<PortalSetting> resultList = mongoTemplate.find(query, PortalSetting.class);
        // Each record on the page gets the same de-duplicated SSID-name enrichment as the unpaged
        // list.
        for (PortalSetting portalSetting : resultList) {
            String portalId = portalSetting.getId();
            List<Ssid> ssids = ssidRepository.findByPortalId(portalId);
            Set<String> ssidNamesSet = new HashSet<String>();

            for (Ssid ssid : ssids) {
                ssidNamesSet.add(ssid.getName());
            }
            portalSetting.setSelectedSsid(new ArrayList<String>(ssidNamesSet));
        }

        return resultList;
    }

    @Override
    public OperationResult savePortalSetting(PortalSetting portalSetting, boolean sendMsg) {
        // A null argument returns the invalid-params OperationResult; this method reports through
        // OperationResult rather than OperationResponse.
        if (portalSetting == null) {
            return CommonResponses.RESULT_INVALID_PARAMS;
        }

        String site = SiteHolder.getThreadSite();
        portalSetting.setSite(site);
        SiteHolder.needRefreshGlobalSetting(site);

        portalSettingRepository.save(portalSetting);

        if (sendMsg) {
            //rebuild the eap config and update
            List<?> config = globalSettingConfigBuilder.createPortalConfigs();
            recordRefreshService.refreshRecord("portalConfigList", config);
        }
        return CommonResponses.RESULT_SUCCESS;
    }

    @Override
    public QosSetting getQosSetting() {
        // Returns null when the site has no "qos" record; isQoSWmmDisabled dereferences the result
        // without a null check.
        return qosSettingRepository.findByKeyAndSite("qos", SiteHolder.getThreadSite());
    }

    @Override
    public OperationResponse saveQosSetting(QosSetting qosSetting, Integer type, boolean sendMsg) {
        if (qosSetting == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }

        String site = SiteHolder.getThreadSite();
        // Marks the site for refresh and stamps it on the record before saving, whatever band type
        // is given.
        SiteHolder.needRefreshGlobalSetting(site);
        qosSetting.setSite(site);
        qosSettingRepository.save(qosSetting);

        if (sendMsg) {
            QosConfig config0 = null;
            QosConfig config1 = null;
            // type selects the radio: 0 pushes only the 2.4 GHz config, 1 only the 5 GHz config,
            // and 2 rebuilds and pushes both.
            switch (type) {
                case 0:
                    config0 = globalSettingConfigBuilder.createQosConfig(type);
                    recordRefreshService.refreshRecord("qosConfig_2G", config0);
                    break;
                case 1:
                    config1 = globalSettingConfigBuilder.createQosConfig(type);
                    recordRefreshService.refreshRecord("qosConfig_5G", config1);
                    break;
                case 2:
                    config0 = globalSettingConfigBuilder.createQosConfig(0);
                    config1 = globalSettingConfigBuilder.createQosConfig(1);
                    recordRefreshService.refreshRecord("qosConfig_2G", config0);
                    recordRefreshService.refreshRecord("qosConfig_5G", config1);
                    break;
                // An unknown type returns INVALID_PARAMETER from inside the send branch; by then
                // the setting has already been saved.
                default:
                    return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
            }
        }

        return CommonResponses.RESPONSE_SUCCESS;
    }

    @Override
    public TimeSetting getTimeSetting() {
        // Time is a single record with the fixed id "time", shared across all sites.
        TimeSetting ts = timeSettingRepository.findOne("time");
        if (ts == null) {
            return null;
        }
        // The stored dateTime is advanced by the time since the last save. For example, a dateTime
        // of 10:00:00 saved five minutes ago is returned as 10:05:00. If either value is missing,
        // the record is returned unchanged.
        Long t = new Long(0);
        if ((ts.getDateTime() != null) && (ts.getLastModifiedTime() != null)) {
            t = new Date().getTime() - ts.getLastModifiedTime();
            ts.setDateTime(new Date(ts.getDateTime().getTime() + t));
        }
        return ts;
    }

    @Override
    public OperationResult saveTimeSetting(TimeSetting timeSetting, int type, boolean sendMsg) {
        if (timeSetting == null) {
            return CommonResponses.RESULT_INVALID_PARAMS;
        }

        // The id is forced to "time", so every save overwrites the one shared time document.
        if (timeSetting.getId() == null || (!timeSetting.getId().equals("time"))) {
            timeSetting.setId("time");
        }

        // Pending configuration is flushed before the time record changes, as initSsh,
        // initManagementVlan, initUserAccountSetting and initTimeSetting also do.
        globalSettingConfigBuilder.flushPendingConfig();
        // Stamping the save moment lets getTimeSetting later work out how far the clock has moved
        // since then.
        timeSetting.setLastModifiedTime(new Date().getTime());
        timeSettingRepository.save(timeSetting);

        // The record is read back and compared with what was written using toString. A missing
        // record or any difference reports RESULT_SAVE_FAILED and skips the push.
        TimeSetting ts = timeSettingRepository.findOne("time");
        if ((ts == null) || (!ts.toString().equals(timeSetting.toString()))) {
            return CommonResponses.RESULT_SAVE_FAILED;
        }

        if (sendMsg) {
            TimeConfig tc = null;
            DaylightSaving ds = null;
            // type 0 sends only the time config, 1 only the daylight-saving config, and 2 sends
            // both. Any other value sends nothing but still returns success.
            switch (type) {
                case 0:
                    tc = globalSettingConfigBuilder.createTimeConfig();
                    break;
                case 1:
                    ds = globalSettingConfigBuilder.createDaylightSavingConfig();
                    break;
                case 2:
                    tc = globalSettingConfigBuilder.createTimeConfig();
                    ds = globalSettingConfigBuilder.createDaylightSavingConfig();
                    break;
                default:
                    break;
            }
            if (tc != null) {
                recordRefreshService.refreshRecord("timeSetting", tc);
            }
            if (ds != null) {
                recordRefreshService.refreshRecord("daylightSaving", ds);
            }
        }

        return CommonResponses.RESULT_SUCCESS;
    }

    @Override
    public UserAccountSetting getUserAccountSetting() {
        // Returns the site's "userAccount" record, or null if the site has none; setDeviceAccount
        // and getDeviceAccount both check for null.
        return userAccountSettingRepository.findByKeyAndSite("userAccount", SiteHolder.getThreadSite());
    }

    @Override
    public UserAccountSetting getUserAccountBySite(String site) {
        // Same lookup with an explicit site, for callers that do not have the thread's site bound.
        return userAccountSettingRepository.findByKeyAndSite("userAccount", site);
    }

    @Override
    public OperationResponse setDeviceAccount(ControlType controlType, JSONObject jsonObject) {
        // Changes the device login only when the submitted old user name and old password both
        // equal the stored ones; a missing "params" is rejected first.
        JSONObject params = jsonObject.optJSONObject("params");

        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.RESPONSE_INVALID_PARAMS;
        }
        String oldName = params.optString("oldUserName");
        String oldPassword = params.optString("oldPassword");
        String newName = params.optString("newUserName");
        String newPassword = params.optString("newPassword");
        UserAccountSetting updatedUserAccountSetting = getUserAccountSetting();

        if (updatedUserAccountSetting == null) {
            logger.error("No user account entry found in database.");
            return new OperationResponse(ResErrorCode.USER_ACCOUNT_ERROR);
        }

        String originalUserName = updatedUserAccountSetting.getUserName();
        String originalPassword = updatedUserAccountSetting.getPassword();

        // The stored values are the receivers of equals, so the submitted old values are compared
        // against what is stored.
        if (originalPassword.equals(oldPassword) && originalUserName.equals(oldName)) {
            updatedUserAccountSetting.setPassword(newPassword);
            updatedUserAccountSetting.setUserName(newName);
            // The previous credentials are kept on the record next to the new ones before it is
            // saved.
            updatedUserAccountSetting.setOldName(oldName);
            updatedUserAccountSetting.setOldPassword(oldPassword);
            // The result of saveUserAccountSetting, including its push of the rebuilt account
            // config, becomes this method's response.
            return saveUserAccountSetting(updatedUserAccountSetting, true);
        }

        logger.warn("Old password/username is not corrected.");
        return new OperationResponse(ResErrorCode.OLD_ACCOUNT_MISMATCH);
    }

    @Override
    public OperationResponse saveUserAccountSetting(UserAccountSetting userAccountSetting, boolean sendMsg) {
        if (userAccountSetting == null) {
            return new OperationResponse(ResErrorCode.USER_ACCOUNT_ERROR);
        }

        // A record with no key gets "userAccount" so that later findByKeyAndSite lookups can find
        // it.
        if (userAccountSetting.getKey() == null) {
            userAccountSetting.setKey("userAccount");
        }
        String site = SiteHolder.getThreadSite();
        userAccountSetting.setSite(site);
        SiteHolder.needRefreshGlobalSetting(site);
        userAccountSettingRepository.save(userAccountSetting);

        if (sendMsg) {
            // The account config is built from the object passed in rather than from a fresh read.
            UserAccountConfig config = globalSettingConfigBuilder.createUserAccountConfig(userAccountSetting);

            recordRefreshService.refreshRecord("userAccount", config);
        }
        return CommonResponses.RESPONSE_SUCCESS;
    }

    @Override
    public Wireless getWirelessSetting() {
        // Returns null when the site has no "wireless" record.
        return wirelessSettingRepository.findByKeyAndSite("wireless", SiteHolder.getThreadSite());
    }

    @Override
    public OperationResponse getAdvanceWirelessSetting(ControlType controlType, JSONObject jsonObject) {
        JSONObject params = jsonObject.optJSONObject("params");

        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.RESPONSE_INVALID_PARAMS;
        }

        // optInt yields 0 when "type" is absent, so a request without a type reads the 2.4 GHz
        // values.
        Integer type = params.optInt("type");
        Wireless wirelessSetting = getWirelessSetting();
        WirelessSettingModel model = new WirelessSettingModel();

        // 0 selects the 2.4 GHz fields; any other number selects the 5 GHz fields. The eight
        // copied fields are the same for both bands.
        if (type == 0) {
            model.setBasicRate(wirelessSetting.getBasicRate2g());
            model.setBeaconInterval(wirelessSetting.getBeaconInterval2g());
            model.setDtimPeriod(wirelessSetting.getDtimPeriod2g());
            model.setFragmentationThreshold(wirelessSetting.getFragmentationThreshold2g());
            model.setAirtimeFairness(wirelessSetting.getAirtimeFairness2g());
            model.setMcsIndex(wirelessSetting.getMcsIndex2g());
            model.setRtsThreshold(wirelessSetting.getRtsThreshold2g());
            model.setSupportRate(wirelessSetting.getSupportRate2g());
        } else {
            model.setBasicRate(wirelessSetting.getBasicRate5g());
            model.setBeaconInterval(wirelessSetting.getBeaconInterval5g());
            model.setDtimPeriod(wirelessSetting.getDtimPeriod5g());
            model.setFragmentationThreshold(wirelessSetting.getFragmentationThreshold5g());
            model.setAirtimeFairness(wirelessSetting.getAirtimeFairness5g());
            model.setMcsIndex(wirelessSetting.getMcsIndex5g());
            model.setRtsThreshold(wirelessSetting.getRtsThreshold5g());
            model.setSupportRate(wirelessSetting.getSupportRate5g());
        }

        OperationResponse response = new OperationResponse(ResErrorCode.SUCCESS);
        response.setResult(model);
        return response;
    }

    @Override
    public OperationResponse saveWirelessSetting(Wireless wireless, Integer type, boolean sendMsg) {
        // type must be 0, 1 or 2, and a null object is rejected before any site is stamped.
        if (wireless == null || type < 0 || type > 2) {
            return CommonResponses.RESPONSE_INVALID_PARAMS;
        }

        // A missing key is set to "wireless", which lets modifyAdvanceWirelessSetting save a
        // freshly created Wireless that is found again later.
        if (wireless.getKey() == null) {
            wireless.setKey("wireless");
        }

        String site = SiteHolder.getThreadSite();
        wireless.setSite(site);
        SiteHolder.needRefreshGlobalSetting(site);

        wirelessSettingRepository.save(wireless);

        if (sendMsg) {
            WirelessAdvConfig config0 = null;
            WirelessAdvConfig config1 = null;

            // Because of the range check at the top, only 0, 1 and 2 reach this switch. Type 2
            // rebuilds and pushes both bands.
            switch (type) {
                case 0:
                    config0 = globalSettingConfigBuilder.createWirelessAdvConfig(0);
                    break;
                case 1:
                    config1 = globalSettingConfigBuilder.createWirelessAdvConfig(1);
                    break;
                case 2:
                    config0 = globalSettingConfigBuilder.createWirelessAdvConfig(0);
                    config1 = globalSettingConfigBuilder.createWirelessAdvConfig(1);
                    break;
                default:
                    return CommonResponses.RESPONSE_INVALID_PARAMS;
            }
            // Each band's config is pushed only when this call built it, under "wirelessAdv_2G" or
            // "wirelessAdv_5G".
            if (config0 != null) {
                recordRefreshService.refreshRecord("wirelessAdv_2G", config0);
            }
            if (config1 != null) {
                recordRefreshService.refreshRecord("wirelessAdv_5G", config1);
            }
        }

        return CommonResponses.RESPONSE_SUCCESS;
    }

    @Override
    public OperationResponse modifyAdvanceWirelessSetting(ControlType controlType, JSONObject jsonObject) {
        JSONObject params = jsonObject.optJSONObject("params");

        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.RESPONSE_INVALID_PARAMS;
        }
        // json-lib's toBean maps the params onto the model by property name; properties that are
        // not present keep the model's defaults.
        WirelessSettingModel model = (WirelessSettingModel)JSONObject.toBean(params, WirelessSettingModel.class);

        // Constraint violations return before the site lock is taken, so invalid input never
        // causes lock contention.
        OperationResponse operationResponse = BeanValidator.validate(validator, model);
        if (!operationResponse.success()) {
            return operationResponse;
        }

        String site = SiteHolder.getThreadSite();
        // An empty thread site is reported as SITE_NOT_EXIST instead of being used as a lock key.
        if (StringUtil.isEmpty(site)){
            return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
        }
        // Holding the site's monitor makes the existence check and the read-modify-save of the
        // wireless record one step with respect to other holders of this site's lock.
        synchronized (LockRegistry.getSiteLock(site)) {
            // If the site is gone, its lock entry is removed from the registry before returning,
            // and nothing is read or written.
            if (!siteService.siteNameAlreadyExist(site)) {
                LockRegistry.removeSiteLock(site);
                return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }

            Wireless wireless = getWirelessSetting();

            // With no stored record, a blank Wireless is filled with the posted band only.
            // saveWirelessSetting then gives it the key and the site.
            if (wireless == null) {
                wireless = new Wireless();
            }

            String postType = model.getPostType();
            // The band name is matched case-insensitively, so "2.4ghz" and "2.4GHz" both update
            // the 2g fields.
            if ("2.4GHz".equalsIgnoreCase(postType)) {
                wireless.setBeaconInterval2g(model.getBeaconInterval());
                wireless.setDtimPeriod2g(model.getDtimPeriod());
                wireless.setFragmentationThreshold2g(model.getFragmentationThreshold());
                wireless.setAirtimeFairness2g(model.getAirtimeFairness());
                wireless.setMcsIndex2g(model.getMcsIndex());
                wireless.setRtsThreshold2g(model.getRtsThreshold());
                wireless.setBasicRate2g(model.getBasicRate());
                wireless.setSupportRate2g(model.getSupportRate());
                // Saves with type 0, so only the 2.4 GHz advanced config is rebuilt and pushed.
                return saveWirelessSetting(wireless, 0, true);

            } else if ("5GHz".equalsIgnoreCase(postType)) {
                wireless.setBeaconInterval5g(model.getBeaconInterval());
                wireless.setDtimPeriod5g(model.getDtimPeriod());
                wireless.setFragmentationThreshold5g(model.getFragmentationThreshold());
                wireless.setAirtimeFairness5g(model.getAirtimeFairness());
                wireless.setMcsIndex5g(model.getMcsIndex());
                wireless.setRtsThreshold5g(model.getRtsThreshold());
                wireless.setBasicRate5g(model.getBasicRate());
                wireless.setSupportRate5g(model.getSupportRate());
                // Saves with type 1, so only the 5 GHz advanced config is rebuilt and pushed.
                return saveWirelessSetting(wireless, 1, true);
            } else {
                // Any other postType changes nothing and returns invalid params, although
                // validation has already passed.
                return CommonResponses.RESPONSE_INVALID_PARAMS;
            }
        }
    }

    @Override
    public boolean getMacFiltering() {
        // getGlobalEnbale creates and saves an all-false record when none exists, so this returns
        // false for a site that has no toggles yet.
        GlobalEnable globalEnable = getGlobalEnbale();
        return globalEnable.getMacFilteringEnable();
    }

    @Override
    public boolean getSchedultering() {
        // Reads the scheduler flag from the toggle record, which is created on first access if it
        // is missing.
        GlobalEnable globalEnable = getGlobalEnbale();
        return globalEnable.getSchedulerEnable();
    }

    @Override
    public HistoryRetentionSetting getHistoryRetentionSetting() {
        // History retention is one record keyed only by "historyRetention" and shared by all
        // sites. It is created on first read, so this method does not return null.
        HistoryRetentionSetting historyRetention = historyRetentionSettingRepository.findByKey("historyRetention");
        if (historyRetention == null) {
            historyRetention = new HistoryRetentionSetting();
            // The default retention written on first access is 365.
            historyRetention.setRetention(365);
            historyRetention.setKey("historyRetention");
            historyRetentionSettingRepository.save(historyRetention);
        }
        return historyRetention;
    }

    @Override
    public OperationResult saveHistoryRetentionSetting(HistoryRetentionSetting historyRetentionSetting) {
        // When a record already exists only its retention value is copied over, so the other
        // fields of the argument are ignored. Otherwise the argument is saved as it is.
        HistoryRetentionSetting history = historyRetentionSettingRepository.findByKey("historyRetention");
        if (history != null) {
            history.setRetention(historyRetentionSetting.getRetention());
            historyRetentionSettingRepository.save(history);
        } else
            historyRetentionSettingRepository.save(historyRetentionSetting);

        // Reports success in every case; repository failures are not turned into a failed result
        // here.
        return new OperationResult(true, null);
    }

    @Override
    public boolean getLedStatus() {
        // Reads the LED flag from the toggle record, which is created on first access with LED
        // off.
        GlobalEnable globalEnable = getGlobalEnbale();
        return globalEnable.getLedOn();
    }

    @Override
    public SshSetting getSshSetting() {
        // Returns null when the site has no "ssh" record. getMoreSettings and getSSHInfo
        // dereference the result directly.
        return sshSettingRepository.findByKeyAndSite("ssh", SiteHolder.getThreadSite());
    }

    @Override
    public OperationResult saveSshSetting(SshSetting sshSetting, boolean sendMsg) {
        if (sshSetting == null) {
            return CommonResponses.RESULT_INVALID_PARAMS;
        }

        // A missing key defaults to "ssh" so the record can be found by key and site later.
        if (sshSetting.getKey() == null) {
            sshSetting.setKey("ssh");
        }

        String site = SiteHolder.getThreadSite();
        sshSetting.setSite(site);
        SiteHolder.needRefreshGlobalSetting(site);
        sshSettingRepository.save(sshSetting);

        if (sendMsg) {
            // The SSH config is built from the object just saved and pushed under "ssh".
            SshConfig config = globalSettingConfigBuilder.createSshConfig(sshSetting);
            recordRefreshService.refreshRecord("ssh", config);
        }
        return CommonResponses.RESULT_SUCCESS;
    }

    @Override
    public ManagementVlanSetting getManagementVlanSetting() {
        // Returns null when the site has no "managementVlan" record.
        return managementVlanSettingRepository.findByKeyAndSite("managementVlan", SiteHolder.getThreadSite());
    }

    @Override
    public OperationResult saveManagementVlanSetting(ManagementVlanSetting managementVlanSetting, boolean sendMsg) {
        if (managementVlanSetting == null) {
            return CommonResponses.RESULT_INVALID_PARAMS;
        }

        // A missing key defaults to "managementVlan", matching the key used by the lookup and by
        // deleteBySite.
        if (managementVlanSetting.getKey() == null) {
            managementVlanSetting.setKey("managementVlan");
        }

        String site = SiteHolder.getThreadSite();
        managementVlanSetting.setSite(site);
        SiteHolder.needRefreshGlobalSetting(site);
        managementVlanSettingRepository.save(managementVlanSetting);

        if (sendMsg) {
            // Built from the saved object and pushed under "managementVlan".
            ManagementVlanConfig config = globalSettingConfigBuilder.createManagementVlanConfig(managementVlanSetting);
            recordRefreshService.refreshRecord("managementVlan", config);
        }
        return CommonResponses.RESULT_SUCCESS;
    }

    @Override
    public GlobalEnable getGlobalEnbale() {
        String key = "globalEnable";
        String site = SiteHolder.getThreadSite();
        GlobalEnable globalEnable = globalEnableRepository.findByKeyAndSite(key, site);
        // The first access for a site creates the toggle record with LED, MAC filtering and
        // scheduler all off, marks the site for refresh and saves it. Callers therefore always
        // receive a record.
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

    @Override
    public OperationResponse saveGlobalEnable(GlobalEnable globalEnable, String type) {
        if (globalEnable == null) {

            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }

        String site = SiteHolder.getThreadSite();
        globalEnable.setSite(site);
        SiteHolder.needRefreshGlobalSetting(site);
        // The whole object is saved first; type only decides which part of it is rebuilt and
        // pushed.
        globalEnableRepository.save(globalEnable);
        MacFilterGlobal macFilterGlobal = null;
        SchedulerGlobal schedulerGlobal = null;
        Led led = null;

        switch (type) {
            // The two radio toggle types are persisted but push nothing from this method.
            case "wirelessRadioEnable24":
                break;
            case "wirelessRadioEnable5":
                break;
            case "macFilteringEnable":
                // Only the MAC-filtering flag is sent, under "macFilterGlobal".
                macFilterGlobal = globalSettingConfigBuilder.createMacFilterGlobal(globalEnable.getMacFilteringEnable());
                recordRefreshService.refreshRecord("macFilterGlobal", macFilterGlobal);
                break;
            case "schedulerEnable":
                // The scheduler config carries both the enable flag and the association mode.
                schedulerGlobal = globalSettingConfigBuilder.createSchedulerGlobal(globalEnable.getSchedulerEnable(), globalEnable.getAssociationMode());
                recordRefreshService.refreshRecord("schedulerGlobal", schedulerGlobal);
                break;
            case "ledOn":
                led = globalSettingConfigBuilder.createLedConfig(globalEnable.getLedOn());
                recordRefreshService.refreshRecord("led", led);
                break;
            // An unrecognized type is still saved and still reports success, but pushes nothing.
            default:
                break;
        }
        return CommonResponses.RESPONSE_SUCCESS;
    }


    @Override
    public boolean saveGlobalEnable(GlobalEnable globalEnable, boolean sendMsg) {
        // Reports the null case with false instead of an OperationResponse.
        if (globalEnable == null) {
            return false;
        }

        String site = SiteHolder.getThreadSite();
        globalEnable.setSite(site);
        SiteHolder.needRefreshGlobalSetting(site);
        globalEnableRepository.save(globalEnable);

        // Unlike the type-keyed overload, sending pushes all three toggle configs: MAC filter,
        // scheduler and LED.
        if (sendMsg) {
            MacFilterGlobal macFilterGlobal = globalSettingConfigBuilder.createMacFilterGlobal(globalEnable.getMacFilteringEnable());
            recordRefreshService.refreshRecord("macFilterGlobal", macFilterGlobal);

            SchedulerGlobal schedulerGlobal =
                globalSettingConfigBuilder.createSchedulerGlobal(globalEnable.getSchedulerEnable(), globalEnable.getAssociationMode());
            recordRefreshService.refreshRecord("schedulerGlobal", schedulerGlobal);

            Led ledConfig = globalSettingConfigBuilder.createLedConfig(globalEnable.getLedOn());
            recordRefreshService.refreshRecord("led", ledConfig);
        }
        return true;
    }

    @Override
    public void initGlobalEnable(GlobalEnable globalEnable) {
        // Init methods persist defaults for the current site and never push configs; a null
        // argument is ignored without error.
        if (null != globalEnable) {
            String site = SiteHolder.getThreadSite();
            globalEnable.setSite(site);
            SiteHolder.needRefreshGlobalSetting(site);
            globalEnableRepository.save(globalEnable);
        }
    }

    @Override
    public void initSsh(SshSetting sshSetting) {
        if (sshSetting == null) {
            return;
        }
        String site = SiteHolder.getThreadSite();
        sshSetting.setSite(site);
        sshSetting.setKey("ssh");
        SiteHolder.needRefreshGlobalSetting(site);
        // Pending configuration is flushed before the default SSH record is written.
        globalSettingConfigBuilder.flushPendingConfig();
        sshSettingRepository.save(sshSetting);
    }

    @Override
    public void initManagementVlan(ManagementVlanSetting managementVlanSetting) {
        if (managementVlanSetting == null) {
            return;
        }
        String site = SiteHolder.getThreadSite();
        managementVlanSetting.setSite(site);
        managementVlanSetting.setKey("managementVlan");
        SiteHolder.needRefreshGlobalSetting(site);
        // Same flush-then-save order as initSsh, here for the default management VLAN record.
        globalSettingConfigBuilder.flushPendingConfig();
        managementVlanSettingRepository.save(managementVlanSetting);
    }

    @Override
    public void initUserAccountSetting(UserAccountSetting userAccountSetting) {
        if (userAccountSetting == null) {
            return;
        }

        String site = SiteHolder.getThreadSite();
        userAccountSetting.setSite(site);
        userAccountSetting.setKey("userAccount");
        SiteHolder.needRefreshGlobalSetting(site);
        // The key is forced to "userAccount" here, whereas saveUserAccountSetting only fills a
        // missing key.
        globalSettingConfigBuilder.flushPendingConfig();
        userAccountSettingRepository.save(userAccountSetting);
    }

    @Override
    public void initWireless(Wireless wireless) {
        if (wireless == null) {
            return;
        }

        // Airtime fairness is forced off on both bands whatever the incoming defaults say.
        wireless.setAirtimeFairness2g(false);
        wireless.setAirtimeFairness5g(false);
        String site = SiteHolder.getThreadSite();
        wireless.setSite(site);
        wireless.setKey("wireless");
        SiteHolder.needRefreshGlobalSetting(site);
        wirelessSettingRepository.save(wireless);
    }

    @Override
    public void initPortalSetting(PortalSetting portalSetting) {
        if (portalSetting == null) {
            return;
        }

        // The key is forced to "portal" so that the record shows up in the portal list and grid
        // queries.
        if (portalSetting.getKey() == null || (!portalSetting.getKey().equals("portal"))) {
            portalSetting.setKey("portal");
        }
        String site = SiteHolder.getThreadSite();
        portalSetting.setSite(site);
        SiteHolder.needRefreshGlobalSetting(site);
        portalSettingRepository.save(portalSetting);
    }

    @Override
    public void initLogSetting(LogSetting logSetting) {
        if (logSetting == null) {
            return;
        }

        String site = SiteHolder.getThreadSite();
        logSetting.setSite(site);
        // Log defaults always get the key "log", overwriting any key the argument carried.
        logSetting.setKey("log");
        SiteHolder.needRefreshGlobalSetting(site);
        logSettingRepository.save(logSetting);
    }

    @Override
    public void initQosSetting(QosSetting qosSetting) {
        if (qosSetting == null) {
            return;
        }
        String site = SiteHolder.getThreadSite();
        qosSetting.setSite(site);
        // QoS defaults always get the key "qos", the key that getQosSetting and deleteBySite use.
        qosSetting.setKey("qos");
        SiteHolder.needRefreshGlobalSetting(site);
        qosSettingRepository.save(qosSetting);
    }

    @Override
    public void initTimeSetting(TimeSetting timeSetting) {
        if (timeSetting == null) {
            return;
        }

        // Mirrors saveTimeSetting's id forcing, flush and timestamp, without the read-back check
        // or any push.
        if (timeSetting.getId() == null || (!timeSetting.getId().equals("time"))) {
            timeSetting.setId("time");
        }

        globalSettingConfigBuilder.flushPendingConfig();
        timeSetting.setLastModifiedTime(new Date().getTime());
        timeSettingRepository.save(timeSetting);
    }

    @Override
    public void initBandSteering() {
        // Writes the band-steering defaults: difference threshold 4, connection threshold 20, max
        // failures 10, and disabled. These fall within the bounds refreshBandSteering checks (1–8,
        // 2–40 and 0–100).
        BandSteering bandSteering = new BandSteering();
        String site = SiteHolder.getThreadSite();
        bandSteering.setSite(site);
        bandSteering.setKey("bandSteering");
        bandSteering.setDifferenceThreshold(4);
        bandSteering.setConnectionThreshold(20);
        bandSteering.setMaxFailures(10);
        bandSteering.setEnable(false);
        bandSteeringRepository.save(bandSteering);
    }

    @Override
    public void initBackupData(String jsonString) {
        // Backup data is a single document with the fixed id "backupInit" that holds the raw JSON
        // string.
        BackupInitData backupInitData = new BackupInitData();
        backupInitData.setId("backupInit");
        backupInitData.setJsonData(jsonString);

        // insert rather than save, so with a "backupInit" document already present MongoDB reports
        // a duplicate key instead of replacing it.
        mongoTemplate.insert(backupInitData);
    }

    @Override
    public Object getBackupDataById(String whatToFind) {
        // Only the key "qos" is recognised; null and any other key return null.
        if (whatToFind == null){
            return null;
        }

        Object result = null;
        if (whatToFind.equals("qos")) {
            BackupInitData backupInitData = mongoTemplate.findById("backupInit", BackupInitData.class);
            if (backupInitData == null) {
                return null;
            }

            // The stored JSON is parsed into a Data object each time, and only its QoS part is
            // returned.
            Data data = JsonUtils.fromJson(backupInitData.getJsonData(), Data.class);
            result = data.getQosSetting();
        }

        return result;
    }

    @Override
    public boolean isQoSWmmDisabled(int radio) {
        boolean result = false;
        QosSetting qosSetting = getQosSetting();

        // radio 0 checks the 2.4 GHz WMM flag and any other value checks the 5 GHz flag. The
        // result is true when that flag is off.
        if (radio == 0) {
            result = !qosSetting.getWmmEnable24();
        } else {
            result = !qosSetting.getWmmEnable5();
        }

        return result;
    }

    @Override
    public void deleteBySite() {
        // Deletes every per-site settings record for the current site, one repository at a time.
        // The time and history-retention records are not keyed by site and are left in place.
        String site = SiteHolder.getThreadSite();
        GlobalEnable globalEnable = globalEnableRepository.findByKeyAndSite("globalEnable", site);
        if (globalEnable != null) {
            globalEnableRepository.delete(globalEnable);
        }

        LogSetting logSetting = logSettingRepository.findByKeyAndSite("log", site);
        if (logSetting != null) {
            logSettingRepository.delete(logSetting);
        }

        // deleteByKeyAndSite removes all portal records of the site in one call, since a site can
        // have several of them.
        portalSettingRepository.deleteByKeyAndSite("portal", site);

        QosSetting qosSetting = qosSettingRepository.findByKeyAndSite("qos", site);
        if (qosSetting != null) {
            qosSettingRepository.delete(qosSetting);
        }

        UserAccountSetting userAccountSetting = userAccountSettingRepository.findByKeyAndSite("userAccount", site);
        if (userAccountSetting != null) {
            userAccountSettingRepository.delete(userAccountSetting);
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
        if (null != sshSetting){
            sshSettingRepository.delete(sshSetting);
        }

        ManagementVlanSetting managementVlanSetting = managementVlanSettingRepository.findByKeyAndSite("managementVlan", site);
        if (managementVlanSetting != null) {
            managementVlanSettingRepository.delete(managementVlanSetting);
        }

        // Mesh and roaming records are deleted too, so after this call the matching get methods
        // return null for the site.
        MeshSetting meshSetting = meshSettingRepository.findByKeyAndSite("mesh", site);
        if (meshSetting != null) {
            meshSettingRepository.delete(meshSetting);
        }

        RoamingSetting roamingSetting = roamingSettingRepository.findByKeyAndSite("roaming", site);
        if (null != roamingSetting) {
            roamingSettingRepository.delete(roamingSetting);
        }

    }

    @Override
    public BandSteering getBandSteering() {
        String site = SiteHolder.getThreadSite();
        // Returns null when the site has no band-steering record, for example before
        // initBandSteering has run.
        return bandSteeringRepository.findByKeyAndSite("bandSteering", site);
    }

    @Override
    public OperationResponse getBandSteering(ControlType controlType, JSONObject jsonObject) {
        // Reads the band-steering record under the site lock, after the site-existence check; the
        // result may be null.
        String site = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(site)){
            return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
        }
        synchronized (LockRegistry.getSiteLock(site)){
            if (!siteService.siteNameAlreadyExist(site)) {
                LockRegistry.removeSiteLock(site);
                return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }
            BandSteering bandSteering = getBandSteering();
            OperationResponse response = new OperationResponse(ResErrorCode.SUCCESS);
            response.setResult(bandSteering);
            return response;
        }
    }

    @Override
    public OperationResponse refreshBandSteering(BandSteering modifiedBandSteering) {
        if (modifiedBandSteering == null) {
            return CommonResponses.RESPONSE_INVALID_PARAMS;
        }

        // The bounds apply only when enabling: connection threshold 2–40, difference threshold
        // 1–8, max failures 0–100. For example, enabling with a connection threshold of 50 returns
        // INVALID_CONNECTION_THRESHOLD.
        if(modifiedBandSteering.isEnable()) {
            if(!IpValidator.isInRange(modifiedBandSteering.getConnectionThreshold(), 2, 40)) {
                return new OperationResponse(ResErrorCode.INVALID_CONNECTION_THRESHOLD);
            }

            if(!IpValidator.isInRange(modifiedBandSteering.getDifferenceThreshold(), 1, 8)) {
                return new OperationResponse(ResErrorCode.INVALID_DIFFERENCE_THRESHOLD);
            }

            if(!IpValidator.isInRange(modifiedBandSteering.getMaxFailures(), 0, 100)) {
                return new OperationResponse(ResErrorCode.INVALID_MAX_FAILURES);
            }
        }

        String site = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(site)){
            return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
        }
        synchronized (LockRegistry.getSiteLock(site)){
            if (!siteService.siteNameAlreadyExist(site)) {
                LockRegistry.removeSiteLock(site);
                return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }

            BandSteering bandSteering = getBandSteering();
            // The stored record must already exist; this method never creates one.
            if (bandSteering == null) {
                return new OperationResponse(ResErrorCode.BAND_STEERING_NOT_FOUND);
            }

            // The enable flag is always copied. The thresholds are copied only when enabling, so
            // disabling leaves the stored thresholds unchanged.
            bandSteering.setEnable(modifiedBandSteering.isEnable());
            if (modifiedBandSteering.isEnable() == true) {
                bandSteering.setConnectionThreshold(modifiedBandSteering.getConnectionThreshold());
                bandSteering.setDifferenceThreshold(modifiedBandSteering.getDifferenceThreshold());
                bandSteering.setMaxFailures(modifiedBandSteering.getMaxFailures());
            }

            bandSteeringRepository.save(bandSteering);
        }

        // Runs after the lock is released and passes the submitted object, not the stored record,
        // under "bandSteering".
        recordRefreshService.refreshRecord("bandSteering", modifiedBandSteering);

        return CommonResponses.RESPONSE_SUCCESS;
    }

    @Override
    public OperationResponse modifyBandSteering(ControlType controlType, JSONObject jsonObject) {
        JSONObject params = jsonObject.optJSONObject("params");

        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.RESPONSE_INVALID_PARAMS;
        }

        // json-lib maps the params onto a BandSteering; every check is left to
        // refreshBandSteering.
        BandSteering modifiedBandSteering = (BandSteering)JSONObject.toBean(params, BandSteering.class);

        return refreshBandSteering(modifiedBandSteering);
    }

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
        String site = SiteHolder.getThreadSite();
        return meshSettingRepository.findByKeyAndSite("mesh", site);
    }

    @Override
    public MeshSetting getMeshSettingByMac(String macAddr) {
        String site = null;
        Ap apDevice = apMonitorService.getApByMac(macAddr);

        if (apDevice != null && !apDevice.getSite().equals("PENDING-SITE")) {
            site = apDevice.getSite();
        }
        if (site == null)
            return null;

        return meshSettingRepository.findByKeyAndSite("mesh", site);
    }

    @Override
    public List<MeshSetting> getMeshSettingList() {
        // Lists the mesh records of all sites by key, without filtering by site.
        return meshSettingRepository.findByKey("mesh");
    }

    @Override
    public OperationResponse saveMeshSetting(MeshSetting meshSetting, boolean sendMsg) {
        if (meshSetting == null) {
            return CommonResponses.RESPONSE_INVALID_PARAMS;
        }

        // An enabled mesh with default-gateway mode 1 needs a non-empty gateway address.
        if (meshSetting.isMeshEnable() == true && meshSetting.getDefGatewayEnable() == 1 && StringUtils
            .isEmpty(meshSetting.getGateway())) {
            logger.warn("Invalid input parameters of mesh setting");
            return CommonResponses.RESPONSE_INVALID_PARAMS;
        }

        String site = SiteHolder.getThreadSite();
        synchronized (LockRegistry.getSiteLock(site)){
            if (!siteService.siteNameAlreadyExist(site)) {
                LockRegistry.removeSiteLock(site);
                return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }

            // The stored record must exist; it is updated in place instead of being replaced by
            // the argument.
            MeshSetting oldMeshSetting = meshSettingRepository.findByKeyAndSite("mesh", site);
            if (oldMeshSetting == null) {
                logger.error("Failed to find oldMeshSetting for site {}", site);
                return CommonResponses.RESPONSE_FAILED;
            }

            //compare if mesh setting has been edited.
            int processType = compareMeshSettings(meshSetting, oldMeshSetting);
            // A negative result means nothing relevant changed, so success is returned without
            // saving or sending.
            if (processType < 0) {
                return CommonResponses.RESPONSE_SUCCESS;
            }

            // A change that touches only auto failover is saved but not sent to sendMeshSetting.
            if (processType == 3) {
                sendMsg = false;
            }

            // Only the four mesh fields are copied onto the stored record, so its key and site
            // stay as they were.
            oldMeshSetting.setMeshEnable(meshSetting.isMeshEnable());
            oldMeshSetting.setAutoFailoverEnable(meshSetting.isAutoFailoverEnable());
            oldMeshSetting.setDefGatewayEnable(meshSetting.getDefGatewayEnable());
            oldMeshSetting.setGateway(meshSetting.getGateway());
            meshSettingRepository.save(oldMeshSetting);
            SiteHolder.needRefreshGlobalSetting(site);
            if (sendMsg) {
                // The submitted setting and the change type from compareMeshSettings are passed on
                // together with the site.
                meshMessageService.sendMeshSetting(meshSetting, site, processType);
            }
            return CommonResponses.RESPONSE_SUCCESS;
        }
    }

    /**
     * Classifies the change between stored and submitted mesh settings: 0 disable, 1 enable, 2
     * gateway change, 3 auto-failover-only change, -1 nothing to act on. For example, old enabled
     * with mode 1 and gateway "A" against new enabled with mode 1 and gateway "B" gives 2.
     */
    private int compareMeshSettings(MeshSetting newMeshSetting, MeshSetting oldMeshSetting) {
        int processType = -1;
        if (oldMeshSetting.isMeshEnable() == true && newMeshSetting.isMeshEnable() == false) {
            processType = 0; // disable
        } else if (oldMeshSetting.isMeshEnable() == false && newMeshSetting.isMeshEnable() == true) {
            processType = 1; // enable
        } else if (oldMeshSetting.isMeshEnable() == newMeshSetting.isMeshEnable()) {
            // When mesh stays disabled, the other fields are not compared, so editing them while
            // disabled gives -1.
            if (oldMeshSetting.isMeshEnable() == false) {
                processType = -1;
            } else if (oldMeshSetting.getDefGatewayEnable() == newMeshSetting.getDefGatewayEnable()) {
                if (oldMeshSetting.getDefGatewayEnable() == 0) {//disable primary gateway
                    if (oldMeshSetting.isAutoFailoverEnable() == newMeshSetting.isAutoFailoverEnable()) {
                        processType = -1;
                    } else {
                        processType = 3; // only change auto failover state
                    }
                } else if (StringUtil.isEmpty(oldMeshSetting.getGateway()) || StringUtil.isEmpty(newMeshSetting.getGateway()) || oldMeshSetting.getGateway()
                        .equals(newMeshSetting.getGateway())) {
                    // An empty gateway on either side counts as unchanged, so only a difference in
                    // auto failover can give 3.
                    if (oldMeshSetting.isAutoFailoverEnable() == newMeshSetting.isAutoFailoverEnable()) {
                        processType = -1;
                    } else {
                        processType = 3; // only change auto failover state
                    }
                } else {
                    // Two different non-empty gateway addresses with the same mode count as a
                    // gateway change.
                    processType = 2; // change primary gateway address
                }
            } else {
                // A change of default-gateway mode while mesh stays enabled also counts as a
                // gateway change.
                processType = 2;
            }
        }
        return processType;
    }

    @Override
    public OperationResponse getGlobalStat(ControlType controlType, JSONObject jsonObject) {
        // A single filter list is reused for every count and cleared after each one, so each count
        // sees only the filters added just before it.
        List<QueryFilter> filters = new ArrayList<>();
        filters.add(new QueryFilter("status", 1, QueryFilter.FilterType.eq));
        // Connected devices are those with status 1; status 0, 2 and 4 are counted the same way
        // below.
        long eapNum = apMonitorService.count(filters, null);
        filters.clear();
        //DisConnectedAPs
        filters.add(new QueryFilter("status", 0, QueryFilter.FilterType.eq));
        long disconnectedAP = apMonitorService.count(filters, null);
        filters.clear();
        //PendingAps
        filters.add(new QueryFilter("status", 2, QueryFilter.FilterType.eq));
        long pendingAP = apMonitorService.count(filters, null);
        filters.clear();
        //AdoptingAps
        filters.add(new QueryFilter("status", 4, QueryFilter.FilterType.eq));
        long adoptingAP = apMonitorService.count(filters, null);
        filters.clear();
        //Guest Num
        filters.add(new QueryFilter("isActive", true, QueryFilter.FilterType.eq));
        filters.add(new QueryFilter("isGuest", true, QueryFilter.FilterType.eq));
        long guestNum = clientMonitorService.count(filters, null);
        filters.clear();
        //Non-guest Num
        filters.add(new QueryFilter("isActive", true, QueryFilter.FilterType.eq));
        filters.add(new QueryFilter("isGuest", false, QueryFilter.FilterType.eq));
        long nonguestNum = clientMonitorService.count(filters, null);
        filters.clear();
        // Alerts are counted only while their "archived" flag is false.
        filters.add(new QueryFilter("archived", false, QueryFilter.FilterType.eq));
        long alertNum = archivedMonitorService.count(filters, null);

        // The seven counts are passed to the GlobalStatInfo constructor in this order.
        GlobalStatInfo globalStatInfo = new GlobalStatInfo(eapNum, disconnectedAP, pendingAP, adoptingAP, guestNum, nonguestNum, alertNum);
        return new OperationResponse(ResErrorCode.SUCCESS, globalStatInfo);
    }

    @Override
    public OperationResponse getLogSetting(ControlType controlType, JSONObject jsonObject) {
        // A missing log record makes this handler return null instead of an OperationResponse.
        LogSetting ls = getLogSetting();
        if (ls == null) {
            return null;
        }

        LogSettingInfo output = new LogSettingInfo();

        output.setAutoMailEnable(ls.getAutoMailEnable());
        output.setFromAddress(ls.getFromAddress());
        output.setToAddress(ls.getToAddress());
        output.setAuthEnable(ls.getAuthEnable());
        output.setPassword(ls.getPassword());
        output.setPort(ls.getPort());
        output.setServer(ls.getServer());
        output.setUserName(ls.getUserName());
        output.setTimeMode(ls.getTimeMode());
        output.setFixationTimeH(ls.getFixationTimeH());
        output.setFixationTimeM(ls.getFixationTimeM());
        output.setPeriodTime(ls.getPeriodTime());
        output.setServerEnable(ls.getServerEnable());
        output.setLogServerIp(ls.getLogServerIp());
        output.setLogServerPort(ls.getLogServerPort());
        return new OperationResponse(ResErrorCode.SUCCESS, ls);
    }

    @Override
    public OperationResponse modifyLogSetting(ControlType controlType, JSONObject jsonObject) {
        JSONObject params = jsonObject.optJSONObject("params");

        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.RESPONSE_INVALID_PARAMS;
        }
        // json-lib maps the params onto a LogSettingInfo, which BeanValidator then checks.
        LogSettingInfo logSetting = (LogSettingInfo)JSONObject.toBean(params, LogSettingInfo.class);

        OperationResponse operationResponse = BeanValidator.validate(validator, logSetting);
        if (!operationResponse.success()) {
            return operationResponse;
        }

        String site = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(site)){
            return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
        }
        synchronized (LockRegistry.getSiteLock(site)) {
            if (!siteService.siteNameAlreadyExist(site)) {
                LockRegistry.removeSiteLock(site);
                return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }

            // With no stored record a new LogSetting is filled in; saveLogSetting then stamps the
            // site on it.
            LogSetting ls = getLogSetting();
            if (ls == null) {
                ls = new LogSetting();
            }

            // Each section is copied only when its enable flag is on, so fields of a disabled
            // section keep their previously stored values.
            ls.setAutoMailEnable(logSetting.getAutoMailEnable());
            if (logSetting.getAutoMailEnable()) {
                ls.setFromAddress(logSetting.getFromAddress());
                ls.setToAddress(logSetting.getToAddress());
                ls.setAuthEnable(logSetting.getAuthEnable());
                if (logSetting.getAuthEnable()) {
                    // A null password is stored as an empty string while authentication is
                    // enabled.
                    ls.setPassword(logSetting.getPassword() != null ? logSetting.getPassword() : "");
                    ls.setUserName(logSetting.getUserName());
                }
                ls.setPort(logSetting.getPort());
                ls.setServer(logSetting.getServer());
                ls.setTimeMode(logSetting.getTimeMode());
                // The exact string "Period Time" stores the period; any other mode stores the
                // fixed hour and minute instead.
                if (logSetting.getTimeMode().equals("Period Time")) {
                    ls.setPeriodTime(logSetting.getPeriodTime());
                } else {
                    ls.setFixationTimeH(logSetting.getFixationTimeH());
                    ls.setFixationTimeM(logSetting.getFixationTimeM());
                }
                ls.setLogClientDetailAMF(logSetting.getLogClientDetailAMF());
            }
            ls.setServerEnable(logSetting.getServerEnable());
            // Server IP, port and client-detail flag are copied only when the log server is
            // enabled.
            if (logSetting.getServerEnable()) {
                ls.setLogServerIp(logSetting.getLogServerIp());
                ls.setLogServerPort(logSetting.getLogServerPort());
                ls.setLogClientDetailLS(logSetting.getLogClientDetailLS());
            }
            // Saves and pushes the rebuilt log config while still holding the site lock.
            return saveLogSetting(ls, true);
        }
    }

    @Override
    public OperationResponse getDeviceAccount(ControlType controlType, JSONObject jsonObject) {
        UserAccountSetting ua = getUserAccountSetting();
        if (ua == null) {
            return null;
        }

        UserAccountInfo userAccountInfo = new UserAccountInfo();
        // The stored user name and password are returned in the "old" fields, the same fields
        // setDeviceAccount expects back.
        userAccountInfo.setOldUserName(ua.getUserName());
        userAccountInfo.setOldPassword(ua.getPassword());

        logger.debug("*******entry:*******{}", userAccountInfo.getOldUserName());

        return new OperationResponse(ResErrorCode.SUCCESS, userAccountInfo);
    }

    @Override
    public OperationResponse getMoreSettings(ControlType controlType, JSONObject jsonObject) {
        // Combines history retention, LED, SSH and management VLAN values. The first two are
        // created on demand, but SSH and VLAN records must already exist.
        MoreSettingsInfo moreSettingsOutput = new MoreSettingsInfo();

        HistoryRetentionSetting hrSetting = getHistoryRetentionSetting();
        moreSettingsOutput.setHistoryRetention(hrSetting.getRetention());

        GlobalEnable ge = getGlobalEnbale();
        moreSettingsOutput.setLedOn(ge.getLedOn());

        SshSetting sshSetting = getSshSetting();
        moreSettingsOutput.setSshEnable(sshSetting.getSshenable());
        moreSettingsOutput.setSshServerPort(sshSetting.getSshserverPort());

        ManagementVlanSetting managementVlanSetting = getManagementVlanSetting();
        moreSettingsOutput.setManagementVlanEnable(managementVlanSetting.getManagementVlanEnable());
        moreSettingsOutput.setManagementVlanId(managementVlanSetting.getManagementVlanId());

        return new OperationResponse(ResErrorCode.SUCCESS, moreSettingsOutput);
    }

    @Deprecated
    @Override
    public OperationResponse modifyMoreSettings(ControlType controlType, JSONObject jsonObject) {
        JSONObject params = jsonObject.optJSONObject("params");

        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.RESPONSE_INVALID_PARAMS;
        }

        MoreSettingsInfo moreSettingsInput = (MoreSettingsInfo)JSONObject.toBean(params, MoreSettingsInfo.class);

        // History retention is shared by all sites, so it is changed under the global lock rather
        // than a site lock.
        synchronized (LockRegistry.globalLock) {
            HistoryRetentionSetting historyRetention = getHistoryRetentionSetting();
            if (historyRetention == null) {
                return new OperationResponse(ResErrorCode.SETTING_NOT_FOUND);
            }
            // Only a non-null value that differs from the stored one is considered; any other role
            // leaves the value unchanged without an error.
            if (moreSettingsInput.getHistoryRetention() != null && !moreSettingsInput.getHistoryRetention()
                    .equals(historyRetention.getRetention())) {
                // 只允许administrator修改系统保留策略
                if (SecurityUtils.getSubject().hasRole("administrator")) {
                    historyRetention.setRetention(moreSettingsInput.getHistoryRetention());
                    saveHistoryRetentionSetting(historyRetention);
                }
            }
        }

        String site = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(site)){
            return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
        }
        // The LED, SSH and VLAN parts are each saved on their own, in that order, so an invalid
        // later part returns an error after earlier parts are already stored.
        synchronized (LockRegistry.getSiteLock(site)) {
            if (!siteService.siteNameAlreadyExist(site)) {
                LockRegistry.removeSiteLock(site);
                return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }
            GlobalEnable ge = getGlobalEnbale();
            if (ge == null) {
                return new OperationResponse(ResErrorCode.SETTING_NOT_FOUND);
            }
            if (moreSettingsInput.getLedOn() == null) {
                return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
            }
            // The LED change is saved and pushed only when it differs from the stored value.
            if (!moreSettingsInput.getLedOn().equals(ge.getLedOn())) {
                ge.setLedOn(moreSettingsInput.getLedOn());
                saveGlobalEnable(ge, "ledOn");
            }

            SshSetting sshSetting = getSshSetting();
            if (sshSetting == null) {
                return new OperationResponse(ResErrorCode.SETTING_NOT_FOUND);
            }
            // Both SSH inputs are required, even if only one of them is meant to change.
            if (moreSettingsInput.getSshEnable() == null || moreSettingsInput.getSshServerPort() == null) {
                return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
            }
            // A difference in either the enable flag or the port saves and pushes the whole SSH
            // record.
            if (!moreSettingsInput.getSshEnable().equals(sshSetting.getSshenable()) || !moreSettingsInput.getSshServerPort().equals(sshSetting.getSshserverPort())) {

                sshSetting.setSshenable(moreSettingsInput.getSshEnable());
                sshSetting.setSshserverPort(moreSettingsInput.getSshServerPort());
                saveSshSetting(sshSetting, true);

            }

            ManagementVlanSetting managementVlanSetting = getManagementVlanSetting();
            if (managementVlanSetting == null) {
                return new OperationResponse(ResErrorCode.SETTING_NOT_FOUND);
            }
            if (moreSettingsInput.isManagementVlanEnable() == null || moreSettingsInput.getManagementVlanId() == null) {
                return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
            }
            // A difference in either the VLAN enable flag or the VLAN id saves and pushes the VLAN
            // record.
            if (!moreSettingsInput.isManagementVlanEnable().equals(managementVlanSetting.getManagementVlanEnable()) || !moreSettingsInput.getManagementVlanId()
                    .equals(managementVlanSetting.getManagementVlanId())) {
                managementVlanSetting.setManagementVlanEnable(moreSettingsInput.isManagementVlanEnable());
                managementVlanSetting.setManagementVlanId(moreSettingsInput.getManagementVlanId());
                saveManagementVlanSetting(managementVlanSetting, true);
            }

            return CommonResponses.RESPONSE_SUCCESS;
        }
    }

    @Override
    public OperationResponse getGlobalEnableSetting(ControlType controlType, JSONObject jsonObject) {
        // Returns the site's toggle record, creating it with everything off on first access.
        return new OperationResponse(ResErrorCode.SUCCESS, getGlobalEnbale());
    }

    @Override
    public OperationResponse modifyGlobalEnableSetting(ControlType controlType, JSONObject jsonObject) {
        JSONObject params = jsonObject.optJSONObject("params");

        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.RESPONSE_INVALID_PARAMS;
        }

        GlobalEnableInfo globalEnableInfo = (GlobalEnableInfo)JSONObject.toBean(params, GlobalEnableInfo.class);
        // keyType picks which single toggle to update; the matching saveGlobalEnable case pushes
        // only that toggle's config.
        String keyType = globalEnableInfo.getKeyType();
        GlobalEnable ge;
        if (keyType.equals("macFilteringEnable")) {
            ge = getGlobalEnbale();
            ge.setMacFilteringEnable(globalEnableInfo.getMacFilteringEnable());
            return saveGlobalEnable(ge, keyType);
        } else if (keyType.equals("schedulerEnable")) {
            ge = getGlobalEnbale();
            ge.setSchedulerEnable(globalEnableInfo.getSchedulerEnable());
            // The association mode is updated together with the scheduler flag because
            // createSchedulerGlobal takes both.
            ge.setAssociationMode(globalEnableInfo.getAssociationMode());
            return saveGlobalEnable(ge, keyType);
        } else if (keyType.equals("ledOn")) {
            ge = getGlobalEnbale();
            ge.setLedOn(globalEnableInfo.getLedOn());
            return saveGlobalEnable(ge, keyType);
        }

        // Any other keyType returns INVALID_PARAMETER without reading or saving anything.
        return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
    }

    @Override
    public OperationResponse getAboutInfo(ControlType controlType, JSONObject jsonObject) {
        // The properties file is loaded on every call; a null load is reported as
        // CONFIG_LOAD_FAILED.
        Configuration config = ConfigurationLoader.load("eap.properties");
        if (config != null) {
            String version = config.getProperty("eap.version");
            String copyright = config.getProperty("eap.copyright");

            AboutInfo aboutInfo = new AboutInfo(version, copyright);
            return new OperationResponse(ResErrorCode.SUCCESS, aboutInfo);

        } else {
            logger.warn("Load configuration failed.");

            return new OperationResponse(ResErrorCode.CONFIG_LOAD_FAILED);
        }
    }

    @Override
    public OperationResponse getGridPortalSettings(ControlType controlType, JSONObject jsonObject) {
        JSONObject params = jsonObject.optJSONObject("params");

        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.RESPONSE_INVALID_PARAMS;
        }

        // json-lib maps the params onto QueryData, which carries the paging, sorting and filters
        // for the grid.
        QueryData queryData = (QueryData)JSONObject.toBean(params, QueryData.class);

        Grid<PortalSetting> grid = new Grid(queryData);
        // need to sort grid for all portal setting get request.
        if(StringUtil.isEmpty(queryData.getSortName())){
            queryData.setSortName("id");
            queryData.setSortOrder("asc");
        }
        grid.initFilters(queryData.getFilters());

        // The total row count comes from the site's full, unfiltered portal list rather than from
        // the filtered query.
        List<PortalSetting> totalList = getPortalSettingList();
        grid.setTotalRows(totalList.size());
        List<PortalSetting> resultList = getPortalSettingList(grid);

        // Row numbers continue across pages. For example, page 2 with 10 rows per page numbers its
        // rows from 11.
        int start = (queryData.getCurrentPage() - 1) * queryData.getCurrentPageSize() + 1;
        int index = start;

        for (PortalSetting portalSetting : resultList) {
            portalSetting.setIndex(index++);
        }

        grid.setData(resultList);
        return new OperationResponse(ResErrorCode.SUCCESS, grid);
    }

    /**
     * Get QoS setting by APP.
     */
    @Override
    public OperationResponse getQosSetting(ControlType controlType, JSONObject jsonObject) {
        JSONObject params = jsonObject.optJSONObject("params");

        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.RESPONSE_INVALID_PARAMS;
        }

        // optString gives an empty string for a missing key, which the empty check below rejects.
        String keyType = params.optString("keyType");

        if (StringUtil.isEmpty(keyType)) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }

        QosSetting qosSetting = getQosSetting();

        // A site with no QoS record is answered with success and a null result, not an error.
        if (qosSetting == null) {
            return new OperationResponse(ResErrorCode.SUCCESS, null);
        }
        QosSettingInfo qosSettingInfo = new QosSettingInfo();

        // The band name must match exactly; an unknown band also gives success with a null result.
        if (keyType.equals("2.4GHz")) {
            qosSettingInfo.setApEdcaParams(qosSetting.getApEdcaParams24());
            qosSettingInfo.setStationEdcaParams(qosSetting.getStationEdcaParams24());
            qosSettingInfo.setDeliveryEnable(qosSetting.getDeliveryEnable24());
            qosSettingInfo.setNoAcknowledgement(qosSetting.getNoAcknowledgement24());
            qosSettingInfo.setWmmEnable(qosSetting.getWmmEnable24());
        } else if (keyType.equals("5GHz")) {
            qosSettingInfo.setApEdcaParams(qosSetting.getApEdcaParams5());
            qosSettingInfo.setStationEdcaParams(qosSetting.getStationEdcaParams5());
            qosSettingInfo.setDeliveryEnable(qosSetting.getDeliveryEnable5());
            qosSettingInfo.setNoAcknowledgement(qosSetting.getNoAcknowledgement5());
            qosSettingInfo.setWmmEnable(qosSetting.getWmmEnable5());
        } else {
            return new OperationResponse(ResErrorCode.SUCCESS, null);
        }

        return new OperationResponse(ResErrorCode.SUCCESS, qosSettingInfo);
    }

    /**
     * Get initial QoS setting by requesting App.
     */
    @Override
    public OperationResponse getInitQosSetting(ControlType controlType, JSONObject jsonObject) {
        JSONObject params = jsonObject.optJSONObject("params");

        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.RESPONSE_INVALID_PARAMS;
        }

        String keyType = params.optString("keyType");

        if (StringUtil.isEmpty(keyType)) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }

        // Reads the QoS part of the stored backup JSON instead of the live record, so the caller
        // gets the initial values.
        QosSetting qosSetting = (QosSetting)getBackupDataById("qos");

        if (qosSetting == null) {
            return new OperationResponse(ResErrorCode.SUCCESS, null);
        }

        QosSettingInfo qosSettingInfo = new QosSettingInfo();

        if (keyType.equals("2.4GHz")) {
            qosSettingInfo.setApEdcaParams(qosSetting.getApEdcaParams24());
            qosSettingInfo.setStationEdcaParams(qosSetting.getStationEdcaParams24());
            qosSettingInfo.setDeliveryEnable(qosSetting.getDeliveryEnable24());
            qosSettingInfo.setNoAcknowledgement(qosSetting.getNoAcknowledgement24());
            qosSettingInfo.setWmmEnable(qosSetting.getWmmEnable24());
        } else if (keyType.equals("5GHz")) {
            qosSettingInfo.setApEdcaParams(qosSetting.getApEdcaParams5());
            qosSettingInfo.setStationEdcaParams(qosSetting.getStationEdcaParams5());
            qosSettingInfo.setDeliveryEnable(qosSetting.getDeliveryEnable5());
            qosSettingInfo.setNoAcknowledgement(qosSetting.getNoAcknowledgement5());
            qosSettingInfo.setWmmEnable(qosSetting.getWmmEnable5());
        } else {
            return new OperationResponse(ResErrorCode.SUCCESS, null);
        }

        return new OperationResponse(ResErrorCode.SUCCESS, qosSettingInfo);
    }

    /**
     * Set QoS setting by APP.
     */
    @Override
    public OperationResponse modifyQosSetting(ControlType controlType, JSONObject jsonObject) {
        JSONObject params = jsonObject.optJSONObject("params");
        QosSetting qosSetting = null;
        QosSettingInfo receivedData = null;

        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.RESPONSE_INVALID_PARAMS;
        }

        try {
            // The params are re-serialized and parsed with JsonUtils; a parse error returns
            // invalid params.
            receivedData = JsonUtils.fromJson(params.toString(), QosSettingInfo.class);
        } catch (JsonParseException e) {
            logger.warn("Invalid request params.");
            return CommonResponses.RESPONSE_INVALID_PARAMS;
        }

        // The EDCA lists are checked before keyType, so bad parameters are rejected even for an
        // unknown band.
        if (!isValidEdcaParams(receivedData)) {
            return CommonResponses.RESPONSE_INVALID_PARAMS;
        }

        String keyType = receivedData.getKeyType();
        Boolean wmmEnable = receivedData.getWmmEnable();
        // type 0 stands for 2.4 GHz and changes to 1 for 5 GHz; it chooses both the QoS check and
        // the config that is pushed.
        Integer type = 0;

        if (keyType == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }

        qosSetting = getQosSetting();
        if (qosSetting == null) {
            qosSetting = new QosSetting();
        }

        if (keyType.equals("2.4GHz")) {
            qosSetting.setWmmEnable24(wmmEnable);
            // EDCA parameters, delivery and no-ack are stored only when WMM is being enabled;
            // disabling keeps the stored values.
            if (wmmEnable == true) {
                qosSetting.setApEdcaParams24(receivedData.getApEdcaParams());
                qosSetting.setDeliveryEnable24(receivedData.getDeliveryEnable());
                qosSetting.setNoAcknowledgement24(receivedData.getNoAcknowledgement());
                qosSetting.setStationEdcaParams24(receivedData.getStationEdcaParams());
            }
        } else if (keyType.equals("5GHz")) {
            type = 1;
            qosSetting.setWmmEnable5(wmmEnable);
            if (wmmEnable == true) {
                qosSetting.setApEdcaParams5(receivedData.getApEdcaParams());
                qosSetting.setDeliveryEnable5(receivedData.getDeliveryEnable());
                qosSetting.setNoAcknowledgement5(receivedData.getNoAcknowledgement());
                qosSetting.setStationEdcaParams5(receivedData.getStationEdcaParams());
            }
        } else {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }

        // Turning WMM off for a band first needs apMonitorService.qosCheck to succeed for that
        // band; its failure response is returned as is.
        if (wmmEnable != true) {
            OperationResponse operationResponse = apMonitorService.qosCheck(type);
            if(!operationResponse.success()){
                return operationResponse;
            }
        }

        // Saves and pushes only the selected band's QoS config.
        return saveQosSetting(qosSetting, type, true);
    }

    @Override
    public void initRoamingSetting() {
        // New sites start with fast roaming, dual-band 11k report and forced disassociation all
        // set to 0.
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

    @Override
    public RoamingSetting getRoamingSetting() {
        String site = SiteHolder.getThreadSite();
        return roamingSettingRepository.findByKeyAndSite("roaming", site);
    }

    @Override
    public List<RoamingSetting> getRoamingSettingList() {
        return roamingSettingRepository.findByKey("roaming");
    }

    @Override
    public OperationResponse modifyRoamingSetting(RoamingSetting roamingSetting) {
        if (null == roamingSetting) {
            return CommonResponses.RESPONSE_INVALID_PARAMS;
        }

        String site = SiteHolder.getThreadSite();
        // The site is read from the thread with no empty check here; the lock and the existence
        // check work as in the other modify methods.
        synchronized (LockRegistry.getSiteLock(site)) {
            if (!siteService.siteNameAlreadyExist(site)) {
                LockRegistry.removeSiteLock(site);
                return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }
            RoamingSetting roamingSetting_old = roamingSettingRepository.findByKeyAndSite("roaming", site);
            if (null == roamingSetting_old) {
                logger.warn("Roaming setting on site {} is null", site);
                roamingSetting_old = new RoamingSetting();
            }

            // Only the three roaming flags are copied onto the stored record.
            roamingSetting_old.setFastRoaming(roamingSetting.getFastRoaming());
            roamingSetting_old.setDualBand11kReport(roamingSetting.getDualBand11kReport());
            roamingSetting_old.setForceDisassociation(roamingSetting.getForceDisassociation());
            roamingSettingRepository.save(roamingSetting_old);
            // The pushed roaming info is taken from the record just saved, so it matches what is
            // stored.
            IssuedRoamingInfo issuedRoamingInfo = new IssuedRoamingInfo();

            issuedRoamingInfo.setFastRoaming(roamingSetting_old.getFastRoaming());
            issuedRoamingInfo.setDualBand11kReport(roamingSetting_old.getDualBand11kReport());
            issuedRoamingInfo.setForceDisassociation(roamingSetting_old.getForceDisassociation());
            recordRefreshService.refreshRecord("roaming", issuedRoamingInfo);

            // The site is marked for refresh after the save and the push, while still holding the
            // lock.
            SiteHolder.needRefreshGlobalSetting(site);
            return CommonResponses.RESPONSE_SUCCESS;
        }
    }

    @Override
    public OperationResponse getRestoreResult(ControlType controlType, JSONObject jsonObject) {
        return new OperationResponse(ResErrorCode.SUCCESS, RestoreDataHelper.getRestoreResult());
    }

    @Override
    public OperationResponse getRoamingSetting(ControlType controlType, JSONObject jsonObject) {
        return new OperationResponse(ResErrorCode.SUCCESS, getRoamingSetting());
    }

    @Override
    public OperationResponse modifyRoamingSetting(ControlType controlType, JSONObject jsonObject) {
        JSONObject params = jsonObject.optJSONObject("params");

        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.RESPONSE_INVALID_PARAMS;
        }

        // All three flags must be present; a partial update is rejected rather than filled with
        // defaults.
        if (params.containsKey("fastRoaming") && params.containsKey("dualBand11kReport") && params
            .containsKey("forceDisassociation")) {

            boolean fastRoaming = params.getBoolean("fastRoaming");
            boolean dualBand11kReport = params.getBoolean("dualBand11kReport");
            boolean forceDisassociation = params.getBoolean("forceDisassociation");

            RoamingSetting roamingSetting = new RoamingSetting();
            // Booleans become 1 or 0, the integer form RoamingSetting stores.
            roamingSetting.setFastRoaming(fastRoaming ? 1 : 0);
            roamingSetting.setDualBand11kReport(dualBand11kReport ? 1 : 0);
            roamingSetting.setForceDisassociation(forceDisassociation ? 1 : 0);
            return modifyRoamingSetting(roamingSetting);
        } else {
            return CommonResponses.RESPONSE_INVALID_PARAMS;
        }
    }

    @Override
    public OperationResponse getMeshSetting(ControlType controlType, JSONObject jsonObject) {
        return new OperationResponse(ResErrorCode.SUCCESS, getMeshSetting());
    }

    @Override
    public OperationResponse saveMeshSetting(ControlType controlType, JSONObject jsonObject) {
        JSONObject params = jsonObject.optJSONObject("params");

        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.RESPONSE_INVALID_PARAMS;
        }

        // Only meshEnable is required; the other fields are read when present.
        if (params.containsKey("meshEnable")) {

            boolean meshEnable = params.getBoolean("meshEnable");
            MeshSetting meshSettingEntry = new MeshSetting();
            meshSettingEntry.setMeshEnable(meshEnable);
            if (params.containsKey("autoFailoverEnable")) {
                meshSettingEntry.setAutoFailoverEnable(params.getBoolean("autoFailoverEnable"));
            }
            if (params.containsKey("defGatewayEnable")) {
                meshSettingEntry.setDefGatewayEnable(params.getInt("defGatewayEnable"));
            }
            // A missing gateway becomes the empty string, which saveMeshSetting rejects when mesh
            // is enabled with default-gateway mode 1.
            String gateway = "";
            if (params.containsKey("gateway")) {
                gateway = params.getString("gateway");
            }
            meshSettingEntry.setGateway(gateway);
            return saveMeshSetting(meshSettingEntry, true);
        } else {
            return CommonResponses.RESPONSE_INVALID_PARAMS;
        }
    }

    /*
     * The params come in four groups of four values. In each group the first
     * value must lie in 0-15 and the fourth in 0-8192 as a multiple of 32.
     */
    private boolean isValidEdcaParams(QosSettingInfo receivedData) {
        // idx takes the values 0, 4, 8 and 12, and both the AP and the station list are checked at
        // positions idx and idx+3, so each list needs at least 16 entries.
        for (int idx = 0; idx < 16; idx += 4) {
            List<Integer> edacParams = receivedData.getApEdcaParams();
            List<Integer> sEdacParams = receivedData.getStationEdcaParams();
            int cwminMin = 0;
            int cwminMax = 15;
            int txopMax = 8192;
            int txopStep = 32;

            // The first value of each group must lie in the bounds 0 and 15; a value of 16 fails.
            if ((edacParams.get(idx) < cwminMin) || (edacParams.get(idx) > cwminMax)) {
                return false;
            }
            // The fourth value is checked against the same lower bound of 0, an upper bound of
            // 8192 and a step of 32; for example 96 passes and 100 fails.
            if ((edacParams.get(idx + 3) < cwminMin) || (edacParams.get(idx + 3) > txopMax) || (edacParams
                .get(idx + 3) % txopStep != 0)) {
                return false;
            }
            // The station list is held to the same two rules as the AP list.
            if ((sEdacParams.get(idx) < cwminMin) || (sEdacParams.get(idx) > cwminMax)) {
                return false;
            }
            if ((sEdacParams.get(idx + 3) < cwminMin) || (sEdacParams.get(idx + 3) > txopMax) || (sEdacParams
                .get(idx + 3) % txopStep != 0)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public OperationResponse getHistoryRetention(ControlType controlType, JSONObject jsonObject) {
        // The retention record is created with 365 on first access, so this always has a value to
        // return.
        HistoryRetentionSetting setting = getHistoryRetentionSetting();
        JSONObject responseObj = new JSONObject();

        responseObj.put("historyRetention", setting.getRetention());
        return new OperationResponse(ResErrorCode.SUCCESS, responseObj);
    }

    @Override
    public OperationResponse getLedStatus(ControlType controlType, JSONObject jsonObject) {
        GlobalEnable globalEnable = getGlobalEnbale();
        JSONObject responseObj = new JSONObject();

        // Reads the toggle record, which is created on first access, and returns only the LED
        // flag.
        responseObj.put("ledOn", globalEnable.getLedOn());
        return new OperationResponse(ResErrorCode.SUCCESS, responseObj);
    }

    @Override
    public OperationResponse getSSHInfo(ControlType controlType, JSONObject jsonObject) {
        // Expects the site's SSH record to exist; the handler does no null check.
        SshSetting sshSetting = getSshSetting();
        JSONObject responseObj = new JSONObject();

        responseObj.put("sshServerPort", sshSetting.getSshserverPort());
        responseObj.put("sshEnable", sshSetting.getSshenable());
        return new OperationResponse(ResErrorCode.SUCCESS, responseObj);
    }

    @Override
    public OperationResponse getVlanInfo(ControlType controlType, JSONObject jsonObject) {
        // Expects the site's management VLAN record to exist; the handler does no null check.
        ManagementVlanSetting managementVlanSetting = getManagementVlanSetting();
        JSONObject responseObj = new JSONObject();

        responseObj.put("managementVlanEnable", managementVlanSetting.getManagementVlanEnable());
        responseObj.put("managementVlanId", managementVlanSetting.getManagementVlanId());
        return new OperationResponse(ResErrorCode.SUCCESS, responseObj);
    }

    @Override
    public OperationResponse setHistoryRetention(ControlType controlType, JSONObject jsonObject) {
        JSONObject params = jsonObject.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.RESPONSE_INVALID_PARAMS;
        }

        // json-lib's getInt throws when "historyRetention" is missing or is not a number.
        Integer historyRetentionInput = params.getInt("historyRetention");

        // Changed under the global lock because the retention record is shared by all sites.
        // Unlike modifyMoreSettings, no role is checked here.
        synchronized (LockRegistry.globalLock) {
            HistoryRetentionSetting historyRetention = getHistoryRetentionSetting();
            if (historyRetention == null)  {
                return new OperationResponse(ResErrorCode.SETTING_NOT_FOUND);
            }
            // Saves only when the new value differs from the stored one.
            if (!historyRetentionInput.equals(historyRetention.getRetention())) {
                historyRetention.setRetention(historyRetentionInput);
                saveHistoryRetentionSetting(historyRetention);
            }
        }
        return CommonResponses.RESPONSE_SUCCESS;
    }

    @Override
    public OperationResponse setLedStatus(ControlType controlType, JSONObject jsonObject) {
        JSONObject params = jsonObject.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.RESPONSE_INVALID_PARAMS;
        }

        // optBoolean gives false for a missing "ledOn".
        Boolean ledOnInputParam = params.optBoolean("ledOn");
        if (ledOnInputParam == null) {
            return CommonResponses.RESPONSE_INVALID_PARAMS;
        }

        String site = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(site)){
            return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
        }
        synchronized (LockRegistry.getSiteLock(site)) {
            if (!siteService.siteNameAlreadyExist(site)) {
                LockRegistry.removeSiteLock(site);
                return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }
            GlobalEnable ge = getGlobalEnbale();
            if (ge == null) {
                return new OperationResponse(ResErrorCode.SETTING_NOT_FOUND);
            }
            // The LED change is saved and pushed only when it differs from the stored flag.
            if (!ledOnInputParam.equals(ge.getLedOn())) {
                ge.setLedOn(ledOnInputParam);
                saveGlobalEnable(ge,"ledOn");
            }
        }
        return CommonResponses.RESPONSE_SUCCESS;
    }

    @Override
    public OperationResponse setSSHInfo(ControlType controlType, JSONObject jsonObject) {
        JSONObject params = jsonObject.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.RESPONSE_INVALID_PARAMS;
        }

        // The values are read with json-lib defaults before the presence check, and are used only
        // if both keys exist.
        Integer sshServerPortInputParam = params.optInt("sshServerPort");
        Boolean sshEnable = params.optBoolean("sshEnable");

        // Both SSH keys must be present; otherwise nothing is locked or saved.
        if (!params.containsKey("sshServerPort") || !params.containsKey("sshEnable")) {
            return CommonResponses.RESPONSE_INVALID_PARAMS;
        }

        String site = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(site)){
            return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
        }
        synchronized (LockRegistry.getSiteLock(site)) {
            if (!siteService.siteNameAlreadyExist(site)) {
                LockRegistry.removeSiteLock(site);
                return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }
            SshSetting sshSetting = getSshSetting();
            if (sshSetting == null) {
                return new OperationResponse(ResErrorCode.SETTING_NOT_FOUND);
            }

            // A change to either the port or the enable flag saves and pushes the whole SSH
            // record.
            if (!sshServerPortInputParam.equals(sshSetting.getSshserverPort()) || !sshEnable.equals(sshSetting.getSshenable())) {

                sshSetting.setSshenable(sshEnable);
                sshSetting.setSshserverPort(sshServerPortInputParam);
                saveSshSetting(sshSetting, true);

            }
        }
        return CommonResponses.RESPONSE_SUCCESS;
    }

    @Override
    public OperationResponse setVlanInfo(ControlType controlType, JSONObject jsonObject) {
        JSONObject params = jsonObject.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.RESPONSE_INVALID_PARAMS;
        }

        // The values are read with json-lib defaults and are used only after both keys are
        // confirmed present.
        Boolean managementVlanEnableInputParam = params.optBoolean("managementVlanEnable");
        Integer managementVlanIdInputParam = params.optInt("managementVlanId");
        // Both VLAN keys are required; otherwise nothing is locked or saved.
        if (!params.containsKey("managementVlanEnable") || !params.containsKey("managementVlanId")) {

            return CommonResponses.RESPONSE_INVALID_PARAMS;
        }

        String site = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(site)){
            return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
        }
        synchronized (LockRegistry.getSiteLock(site)) {
            if (!siteService.siteNameAlreadyExist(site)) {
                LockRegistry.removeSiteLock(site);
                return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }
            ManagementVlanSetting managementVlanSetting = getManagementVlanSetting();
            if (managementVlanSetting == null) {
                return new OperationResponse(ResErrorCode.SETTING_NOT_FOUND);
            }

            // A difference in the VLAN enable flag or the VLAN id saves and pushes the VLAN
            // config; when both match, nothing is written.
            if (!managementVlanEnableInputParam.equals(managementVlanSetting.getManagementVlanEnable()) || !managementVlanIdInputParam.equals(managementVlanSetting.getManagementVlanId())) {
                managementVlanSetting.setManagementVlanEnable(managementVlanEnableInputParam);
                managementVlanSetting.setManagementVlanId(managementVlanIdInputParam);
                saveManagementVlanSetting(managementVlanSetting, true);
            }
        }
        return CommonResponses.RESPONSE_SUCCESS;
    }
}
