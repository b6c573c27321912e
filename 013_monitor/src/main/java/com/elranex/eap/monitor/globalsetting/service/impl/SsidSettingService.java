/*
 * Manages SSID settings for the site bound to the current thread by SiteHolder. Request handlers
 * parse params into an SsidVO, helper methods validate it and copy it onto a stored Ssid, and the
 * repository saves it. The add, modify, delete and association paths hold the site's LockRegistry
 * lock while they re-check the site, write the database, update override SSIDs and flag global
 * settings for refresh. Editing compares stored and edited copies to compute a change level that
 * decides which records go out. Helpers also cap each radio at eight SSIDs, detect security
 * conflicts with AP radio modes, and merge per-AP rate limit records.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.Radio;
import com.elranex.eap.domain.eap.bean.SsidOverride;
import com.elranex.eap.domain.eapsetting.MacFilterAssocConfig;
import com.elranex.eap.domain.eapsetting.SchedulerAssocConfig;
import com.elranex.eap.domain.eapsetting.SsidRateLimit;
import com.elranex.eap.domain.globalsetting.AccessSubnetGroup;
import com.elranex.eap.domain.globalsetting.Profile;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.globalsetting.StationMacList;
import com.elranex.eap.domain.globalsetting.WlanGroup;
import com.elranex.eap.domain.globalsetting.bean.RadiusAccounting;
import com.elranex.eap.domain.globalsetting.bean.RadiusMacAuth;
import com.elranex.eap.domain.globalsetting.bean.RateLimit;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.monitor.session.cache.SessionCache;
import com.elranex.eap.monitor.kickout.SiteQueries;
import com.elranex.eap.monitor.kickout.WirelessParamUtil;
import com.elranex.eap.monitor.globalsetting.ecsp.IApEcspApi;
import com.elranex.eap.monitor.globalsetting.ecsp.ISsidEcspApi;
import com.elranex.eap.monitor.globalsetting.model.MacFilterAssociationInfo;
import com.elranex.eap.monitor.globalsetting.model.SchedulerAssociationInfo;
import com.elranex.eap.monitor.globalsetting.model.SsidModel;
import com.elranex.eap.monitor.globalsetting.model.SsidVO;
import com.elranex.eap.monitor.globalsetting.repo.MongoSequenceRepository;
import com.elranex.eap.monitor.globalsetting.repo.ProfileRepository;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepository;
import com.elranex.eap.monitor.globalsetting.repo.StationMacListRepository;
import com.elranex.eap.monitor.globalsetting.repo.SubnetRepository;
import com.elranex.eap.monitor.globalsetting.repo.WlanGroupRepository;
import com.elranex.eap.monitor.globalsetting.service.ISsidOverrideService;
import com.elranex.eap.monitor.globalsetting.service.MessageObjectBuilderI;
import com.elranex.eap.monitor.globalsetting.service.SsidSettingServiceI;
import com.elranex.eap.monitor.globalsetting.service.WlanGroupServiceI;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.portal.service.GuestServiceI;
import com.elranex.eap.monitor.portal.service.RadiusServiceI;
import com.elranex.eap.monitor.record.service.RecordServiceI;
import com.elranex.eap.monitor.site.service.SiteServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.band.BandUtil;
import com.elranex.eap.util.validate.BeanValidator;
import com.elranex.eap.util.validation.IpValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.validation.Validator;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.CollectionUtils;

@KeepClass
public class SsidSettingService extends AbstractFilterService<Ssid> implements SsidSettingServiceI {

    /**
     * Backs all reads and writes of Ssid documents in this class, including the capacity counts
     * and the name and WEP conflict lookups.
     */
    @Autowired
    private SsidRepository ssidRepository;

    /**
     * Supplies the numeric idInt given to each new SSID in addSsid, keyed by the simple class
     * name; that number is later passed to the rate limit builder and used by getSsid(Integer).
     */
    @Autowired
    private MongoSequenceRepository mongoSequenceRepository;

    @Autowired
    private SubnetRepository subnetRepository;

    @Autowired
    private StationMacListRepository stationMacListRepository;

    @Autowired
    private ProfileRepository profileRepository;

    /**
     * Builds the rate limit, MAC filter and scheduler payloads that this class hands to the record
     * service; none of those payloads are assembled here.
     */
    private MessageObjectBuilderI messageObjectBuilder;

    private ApServiceI apService;

    private RecordServiceI recordService;

    private GuestServiceI guestService;

    private WlanGroupServiceI wlanGroupService;

    private WlanGroupRepository wlanGroupRepository;

    /**
     * Concrete service, not an interface. It answers whether QoS WMM is disabled on a radio and
     * supplies the site's channel limit that goes with 5G radio records.
     */
    private GlobalSettingService globalSettingService;

    private SiteServiceI siteService;

    private RadiusServiceI radiusService;

    /**
     * Keeps override SSIDs in step with edits. refreshOverrideSsid is called with 1 after an add,
     * 2 after a delete and 3 after an edit, and applySsidName asks it whether a name collides with
     * an override.
     */
    private ISsidOverrideService ssidOverrideService;

    /**
     * Bean validator run first on each incoming SsidVO by fillNewSsid and fillModifiedSsid; its
     * failure response is returned unchanged.
     */
    private Validator validator;

    private ISsidEcspApi ssidEcspApi;

    private IApEcspApi apEcspApi;

    /**
     * Named after the runtime class, so a subclass would log under its own name.
     */
    private Logger logger = LoggerFactory.getLogger(this.getClass());


    /**
     * Plain wiring setters; each only stores its argument.
     */
    public void setSsidRepository(SsidRepository ssidRepository) {
        this.ssidRepository = ssidRepository;
    }

    public void setMongoSequenceRepository(MongoSequenceRepository mongoSequenceRepository){
        this.mongoSequenceRepository = mongoSequenceRepository;
    }
    public void setSubnetRepository(SubnetRepository subnetRepository) {
        this.subnetRepository = subnetRepository;
    }

    public void setMessageObjectBuilder(MessageObjectBuilderI messageObjectBuilder) {
        this.messageObjectBuilder = messageObjectBuilder;
    }

    public void setApService(ApServiceI apService) {
        this.apService = apService;
    }

    public void setRecordService(RecordServiceI recordService) {
        this.recordService = recordService;
    }

    public void setGuestService(GuestServiceI guestService) {
        this.guestService = guestService;
    }

    public void setWlanGroupService(WlanGroupServiceI wlanGroupService) {
        this.wlanGroupService = wlanGroupService;
    }

    public void setWlanGroupRepository(WlanGroupRepository wlanGroupRepository) {
        this.wlanGroupRepository = wlanGroupRepository;
    }

    public void setGlobalSettingService(GlobalSettingService globalSettingService) {
        this.globalSettingService = globalSettingService;
    }

    public void setSiteService(SiteServiceI siteService) {
        this.siteService = siteService;
    }

    public void setRadiusService(RadiusServiceI radiusService) {
        this.radiusService = radiusService;
    }

    public void setSsidOverrideService(ISsidOverrideService ssidOverrideService) {
        this.ssidOverrideService = ssidOverrideService;
    }

    public void setValidator(Validator validator) {
        this.validator = validator;
    }

    public void setSsidEcspApi(ISsidEcspApi ssidEcspApi) {
        this.ssidEcspApi = ssidEcspApi;
    }

    public void setApEcspApi(IApEcspApi apEcspApi) {
        this.apEcspApi = apEcspApi;
    }

    /**
     * Returns the SSIDs of every site, not filtered by the thread's site.
     */
    @Override
    public List<Ssid> getAll() {
        return CollectionUtil.toList(ssidRepository.findAll());
    }

    /**
     * Creates an SSID from an already parsed request. Inside the site lock it checks the site,
     * radio capacity and every field, assigns idInt and portal, saves, and refreshes overrides.
     * Outside the lock, when needSend is true, it emits the add record and the per-AP rate limit
     * records. Success carries the new document id under "id". Any failure returns before anything
     * is saved.
     */
    @Override
    public OperationResponse addSsid(SsidVO entry, boolean needSend) {
        // The site is taken from the calling thread, so a request handled on a thread with no
        // bound site stops here with SITE_NOT_EXIST.
        String site = SiteHolder.getThreadSite();
        if(StringUtil.isEmpty(site)){
            logger.error("Failed to find current site to saveSsid");
            return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
        }

        Ssid ssid = null;
        // The per-site lock serialises this add against other adds, edits, deletes and association
        // changes on the same site, so the capacity and name checks below cannot interleave with
        // another writer's save.
        synchronized (LockRegistry.getSiteLock(site)){
            if(!siteService.siteNameAlreadyExist(site)){
                logger.warn("Invalid sitName.");
                // The site no longer exists, so its lock entry is dropped from the registry; this
                // still runs while synchronised on that lock object.
                LockRegistry.removeSiteLock(site);
                return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }

            // Capacity is checked before any field is copied. For example, adding a 2.4G SSID to a
            // WLAN group that already has eight 2.4G SSIDs fails here with BAND_2G_SSID_FULL.
            ResErrorCode errCode = checkBandConflict(entry.getWlanId(), entry.getBandInfo());
            if (!errCode.equals(ResErrorCode.SUCCESS)) {
                return new OperationResponse(errCode);
            }

            // Starting from defaults means fields the request leaves out, such as the WEP key
            // slots it does not select, keep the createDefaultSsid values.
            ssid = createDefaultSsid();
            OperationResponse response = fillNewSsid(entry, ssid, site);
            if (!response.success()){
                return response;
            }

            // The sequence is consulted only after every field has passed validation, so rejected
            // requests never reach it.
            ssid.setIdInt(mongoSequenceRepository.getSequenceStartNumber(Ssid.class.getSimpleName()));

            // The new SSID is not saved yet, so a match is an SSID of the same name in another
            // WLAN group of this site, because applySsidName already rejected a clash within the
            // group. The new SSID inherits that portal; without a match its portal is cleared.
            Ssid duplicatedSsid = findDuplicateSsid(ssid);
            if (duplicatedSsid != null) {
                ssid.setPortalId(duplicatedSsid.getPortalId());
            } else {
                ssid.setPortalId(null);
            }

            // The site is set just before the save so site-scoped queries such as
            // findFirstByNameAndSite and deleteBySite see the new document.
            ssid.setSite(site);
            ssid = ssidRepository.save(ssid);
            // The saved instance is passed, so the override service sees the generated id; code 1
            // marks an addition.
            ssidOverrideService.refreshOverrideSsid(ssid, 1, site);
            SiteHolder.needRefreshGlobalSetting(site);
        }

        // Records are emitted after the lock is released, so record handling does not hold up
        // other writers on the site; with needSend false no record is emitted at all.
        if (needSend) {
            ssidEcspApi.refreshAddSsidRecord(ssid);
            refreshRateLimitRecords(ssid);
        }

        Map<String, Object> data = new HashMap<>();
        data.put("id", ssid.getId());
        return new OperationResponse(ResErrorCode.SUCCESS, data);
    }

    /**
     * Baseline Ssid for new entries: broadcast on, security mode 0, isolation and VLAN off, and
     * the enterprise, PSK and WEP integers all preset. computeChangeLevel calls intValue on these
     * fields, so they must not be left null.
     */
    @Override
    public Ssid createDefaultSsid() {
        Ssid ssid = new Ssid();
        ssid.setBroadcast(true);
        ssid.setSecurityMode(0);
        ssid.setIsolation(false);

        ssid.setVlanEnable(false);
        ssid.setVlanId(0);

        ssid.setVersionEnt(2);
        ssid.setEncryptionEnt(3);
        ssid.setUpdatePeriodEnt(0);

        // These PSK defaults, 2 and 3, match the values applyPskSecurity falls back to when a new
        // request omits version or encryption; its debug logs name them WPA2_PSK and AES.
        ssid.setVersionPsk(2);
        ssid.setEncryptionPsk(3);
        ssid.setUpdatePeriodPsk(0);

        ssid.setWepMode(3);
        ssid.setWepKeyIndex(1);
        ssid.setWepKeyFormat1(2);
        ssid.setWepKeyFormat2(2);
        ssid.setWepKeyFormat3(2);
        ssid.setWepKeyFormat4(2);

        ssid.setWepKeyType1(5);
        ssid.setWepKeyType2(5);
        ssid.setWepKeyType3(5);
        ssid.setWepKeyType4(5);

        return ssid;
    }

    /**
     * Same defaults as createDefaultSsid, set on the request type. The two are filled
     * independently, so a changed default must be changed in both.
     */
    @Override
    public SsidVO createDefaultSsidVO() {
        SsidVO ssid = new SsidVO();
        ssid.setBroadcast(true);
        ssid.setSecurityMode(0);
        ssid.setIsolation(false);

        ssid.setVlanEnable(false);
        ssid.setVlanId(0);

        ssid.setVersionEnt(2);
        ssid.setEncryptionEnt(3);
        ssid.setUpdatePeriodEnt(0);

        ssid.setVersionPsk(2);
        ssid.setEncryptionPsk(3);
        ssid.setUpdatePeriodPsk(0);

        ssid.setWepMode(3);
        ssid.setWepKeyIndex(1);
        ssid.setWepKeyFormat1(2);
        ssid.setWepKeyFormat2(2);
        ssid.setWepKeyFormat3(2);
        ssid.setWepKeyFormat4(2);

        ssid.setWepKeyType1(5);
        ssid.setWepKeyType2(5);
        ssid.setWepKeyType3(5);
        ssid.setWepKeyType4(5);

        return ssid;
    }

    /**
     * Fetches one SSID by its string id. An id from another site yields a success response with a
     * null result, the same as an unknown id, so other sites' SSIDs are reported as absent rather
     * than as an error.
     */
    @Override
    public OperationResponse getSsid(ControlType controlType, JSONObject request) {
        JSONObject params = request.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        String ssidId = params.optString("id");
        if (StringUtil.isEmpty(ssidId)) {
            return CommonResponses.INVALID_PARAMS;
        }
        Ssid ssid = getSsid(ssidId);
        // Site membership is checked after the load because the repository lookup by id is not
        // scoped to a site.
        if (!belongsToSite(ssid, SiteHolder.getThreadSite())) {
            ssid = null;
        }
        OperationResponse response = new OperationResponse(ResErrorCode.SUCCESS);
        response.setResult(ssid);
        return response;
    }

    /**
     * Membership is decided through the SSID's WLAN group, not the Ssid's own site field: the
     * group found by wlanId must exist and name this site. A null SSID, an empty site or a missing
     * wlanId counts as not belonging.
     */
    private boolean belongsToSite(Ssid ssid, String site) {
        if (ssid == null || StringUtil.isEmpty(site) || ssid.getWlanId() == null) {
            return false;
        }
        WlanGroup wlanGroup = wlanGroupRepository.findByWlanId(ssid.getWlanId());
        return wlanGroup != null && StringUtil.isEqual(site, wlanGroup.getSite());
    }

    /**
     * Same as getSsid above, but looks up by the numeric idInt read from the params' "ssidIndex".
     */
    @Override
    public OperationResponse getSsidByIndex(ControlType controlType, JSONObject request) {
        JSONObject params = request.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        Integer ssidIndex = params.optInt("ssidIndex");
        if (ssidIndex == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        Ssid ssid = getSsid(ssidIndex);
        if (!belongsToSite(ssid, SiteHolder.getThreadSite())) {
            ssid = null;
        }
        OperationResponse response = new OperationResponse(ResErrorCode.SUCCESS);
        response.setResult(ssid);
        return response;
    }

    /**
     * Parses params straight into an SsidVO and always emits records (needSend true); all
     * validation happens in addSsid.
     */
    @Override
    public OperationResponse addSsid(ControlType controlType, JSONObject request) {
        JSONObject params = request.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        SsidVO entry = JsonUtils.fromJson(params.toString(), SsidVO.class);
        return addSsid(entry, true);
    }

    /**
     * Parses params into an SsidVO whose id and wlanId must match a stored SSID of this site;
     * modifySsidInternal does the rest.
     */
    @Override
    public OperationResponse modifySsid(ControlType controlType, JSONObject request) {
        JSONObject params = request.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;

        }

        SsidVO vo = JsonUtils.fromJson(params.toString(), SsidVO.class);
        return modifySsidInternal(vo);
    }

    /**
     * Finds the first SSID with the same name in the current thread's site, across all WLAN
     * groups. During an edit the SSID being edited is already stored, so the match can be that
     * SSID itself, whose portal then already matches.
     */
    private Ssid findDuplicateSsid(Ssid entry) {
        return ssidRepository.findFirstByNameAndSite(entry.getName(), SiteHolder.getThreadSite());
    }

    /**
     * Each getList overload delegates to the four-argument form, passing null for the sort or
     * filters it omits.
     */
    public List<Ssid> getList(QueryPage page) {
        return getList(page, null, null, null);
    }

    public List<Ssid> getList(QueryPage page, QuerySort sort) {
        return getList(page, sort, null, null);
    }

    public List<Ssid> getList(QueryPage page, List<QueryFilter> filter, List<QueryFilter> searchFilters) {
        return getList(page, null, filter, searchFilters);
    }

    /**
     * Returns null, not an empty list, when the repository finds nothing, so callers must check
     * for null.
     */
    public List<Ssid> getList(QueryPage page, QuerySort sort, List<QueryFilter> filter, List<QueryFilter> searchFilters) {
        List<Ssid> ssids = ssidRepository.getByFilters(page, sort, filter, searchFilters);
        if (ssids != null && !ssids.isEmpty()) {
            return ssids;
        } else {
            return null;
        }
    }

    /**
     * Serves a paged grid of SSIDs. Params become QueryData, which seeds a Grid; search, filters
     * and total count are set before the page is fetched. Each Ssid is then copied into an
     * SsidModel carrying a 1-based row number that runs across pages. An empty page still returns
     * success with the grid and its total.
     */
    @Override
    public OperationResponse getGridSsid(ControlType controlType, JSONObject request) {
        JSONObject params = request.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }
        QueryData queryData = JsonUtils.fromJson(params.toString(), QueryData.class);
        Grid grid = new Grid(queryData);
        if(queryData == null){
            return CommonResponses.INVALID_PARAMS;
        }

        // Without a sort column the grid sorts by "id", so paging has a stable order.
        if (queryData.getSortName() == null || queryData.getSortName().equals("")) {
            queryData.setSortName("id");
        }
        // The search key is matched against these three fields only.
        grid.initSearch(queryData.getSearchKey(), new String[]{"name", "securityMode", "band"});
        grid.initFilters(queryData.getFilters());
        // The total uses the same filters as the page, so the row count reflects the filtered set
        // rather than the whole collection.
        long total = count(grid.getFilters(), grid.getSearchFilters());
        grid.setTotalRows(total);
        List<Ssid> ssids = getList(grid);

        if (ssids == null || ssids.isEmpty()) {
            OperationResponse res = new OperationResponse(ResErrorCode.SUCCESS);
            res.setResult(grid);
            return res;
        }
        List<SsidModel> ssidModels = new ArrayList<SsidModel>();
        // Row numbers continue across pages: page 3 with page size 10 gives a base of 20, so the
        // rows are numbered 21 to 30.
        int index = (queryData.getCurrentPage() - 1) * queryData.getCurrentPageSize();
        int viewId = 1;
        for (Ssid obj : ssids) {
            SsidModel model = new SsidModel();
            // copyProperties fills the properties whose names match. The explicit setters below
            // cover the fields whose names differ, such as macFilterId to macListId and
            // schedulerId to profileId.
            BeanUtils.copyProperties(obj, model);
            model.setIndex(index + viewId);
            model.setId(obj.getId());
            model.setName(obj.getName());
            model.setSecurityMode(obj.getSecurityMode());
            model.setBandInfo(obj.getBandInfo());
            model.setMacListId(obj.getMacFilterId());
            model.setFilteringAction(obj.getFilteringAction());
            model.setProfileId(obj.getSchedulerId());
            model.setSchedulerAction(obj.getSchedulerAction());
            model.setSetting("config&delete");
            model.setIsolation(obj.getIsolation());
            // The grid shows the portal only as on or off, depending on whether the SSID has a
            // portal id.
            if (obj.portalIdExist()) {
                model.setPortal("enable");
            } else {
                model.setPortal("disable");
            }
            model.setRateLimit(obj.getRateLimit());
            model.setAccessControl(obj.getAccessControl());
            model.setAccessControlRuleName(obj.getAccessControlRuleName());
            model.setWlanId(obj.getWlanId());
            ssidModels.add(model);
            viewId++;
        }
        grid.setData(ssidModels);
        OperationResponse res = new OperationResponse(ResErrorCode.SUCCESS);
        res.setResult(grid);
        return res;
    }

    /**
     * Counts with the same filter lists the grid uses for its page query.
     */
    @Override
    public long count(List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        return ssidRepository.countByFilters(filters, searchFilters);
    }

    /**
     * Deletes one SSID by id under the site lock. Before the document is removed it stops RADIUS
     * accounting, invalidates guests and, when needSync is true, emits the delete record.
     * Afterwards it refreshes overrides with code 2 and flags the site's global settings. An id
     * from another site gives SSID_NOT_EXIST.
     */
    @Override
    public OperationResponse doDelSsid(String id, boolean needSync) {
        if (id == null){
            return CommonResponses.INVALID_PARAMS;
        }

        String site = SiteHolder.getThreadSite();
        if(StringUtil.isEmpty(site)){
            return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
        }

        synchronized (LockRegistry.getSiteLock(site)){
            if(!siteService.siteNameAlreadyExist(site)){
                logger.warn("Invalid sitName.");
                LockRegistry.removeSiteLock(site);
                return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }

            Ssid oldSsid = ssidRepository.findOne(id);
            // The existence and site checks run inside the lock, so a concurrent delete of the
            // same id on this site cannot pass them twice.
            if(oldSsid == null || !belongsToSite(oldSsid, site)){
                return new OperationResponse(ResErrorCode.SSID_NOT_EXIST);
            }

            // Accounting and guests are cleaned up while the SSID still exists, so both services
            // are given the full stored entity.
            radiusService.stopAccountingBySsid(Arrays.asList(oldSsid));
            guestService.invalidGuestsOfSsid(oldSsid);

            // Unlike add and edit, the delete record is emitted inside the lock, before the
            // document is deleted.
            if (needSync) {
                ssidEcspApi.refreshDelSsidRecord(site, oldSsid);
            }

            // oldSsid stays in memory after the delete, so the override refresh below still has
            // its name and ids.
            ssidRepository.delete(id);
            ssidOverrideService.refreshOverrideSsid(oldSsid, 2, site);
            SiteHolder.needRefreshGlobalSetting(site);
        }

        return CommonResponses.SUCCESS;
    }

    /**
     * A request without params is rejected here; the id itself is checked against the site by
     * doDelSsid.
     */
    @Override
    public OperationResponse deleteSsid(ControlType controlType, JSONObject request) {
        JSONObject params = request.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        String ssidId = params.optString("id");
        return doDelSsid(ssidId, true);
    }

    /**
     * Reports how many SSIDs of the WLAN group use each radio. countByRadio buckets by radio id,
     * with 0 reported as "2_4g" and 1 as "5g". The fixed maxima of 8 match the capacity enforced
     * by checkBandConflict and checkBandChange.
     */
    @Override
    public OperationResponse getWlanGroupSsidNum(ControlType controlType, JSONObject request) {
        JSONObject params = request.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        String wlanId = params.optString("wlanId");
        if (StringUtil.isEmpty(wlanId)) {
            logger.warn("Invalid request, wlanId is null");
            return CommonResponses.INVALID_PARAMS;
        }

        List<Ssid> ssids = ssidRepository.findByWlanId(wlanId);
        Map<Integer/*radioId*/, Integer/*count*/> radioMap = BandUtil.countByRadio(ssids);
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("2_4g", radioMap.get(0));
        data.put("5g", radioMap.get(1));
        data.put("max2_4g", 8);
        data.put("max5g", 8);
        return new OperationResponse(ResErrorCode.SUCCESS, data);
    }

    /**
     * Unscoped lookup by document id; callers in this class pair it with belongsToSite.
     */
    @Override
    public Ssid getSsid(String ssidId) {
        return ssidRepository.findOne(ssidId);
    }

    /**
     * Removes every SSID of every site, then clears all SSID overrides on APs through apService.
     * It returns true without checking the second delete pass.
     */
    @Override
    public boolean deleteAll(){
        ssidRepository.deleteAll();
        // Re-reading after the bulk delete catches documents that survived it; any found are
        // deleted again by entity.
        List<Ssid> ssids = CollectionUtil.toList(ssidRepository.findAll());
        if(!CollectionUtils.isEmpty(ssids)){
            logger.info("failed to delete some ssid entries after deleteAll, delete again");
            ssidRepository.delete(ssids);
        }
        apService.deleteAllSsidOverrides();
        return true;
    }

    /**
     * Lookup by the numeric idInt assigned from the sequence in addSsid.
     */
    @Override
    public Ssid getSsid(Integer ssidIdInt) {
        return ssidRepository.findByIdInt(ssidIdInt);
    }

    /**
     * The name lookup is scoped to one WLAN group; the same name may exist in other groups.
     */
    @Override
    public Ssid getSsidByName(String name, String wlanId) {
        return ssidRepository.findByNameAndWlanId(name, wlanId);
    }

    /**
     * Tells whether any SSID of the WLAN group on the given radio uses TKIP. That means security
     * mode 3 with PSK encryption 2, or mode 2 with enterprise encryption 2.
     * checkApRadioModeForSecurity applies the same test to a request. A null or empty SSID list
     * gives false.
     */
    @Override
    public boolean isTkipConfigured(int radioId, String wlanId) {
        List<Ssid> ssids = getSsidsByRadio(radioId, wlanId);
        if (CollectionUtils.isEmpty(ssids)) {
            return false;
        }

        for (Ssid ssid : ssids) {
            if ((ssid.getSecurityMode().intValue() == 3 &&
                    ssid.getEncryptionPsk().intValue() == 2) ||
                    (ssid.getSecurityMode().intValue() == 2 &&
                            ssid.getEncryptionEnt().intValue() == 2)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when any SSID on that radio of the WLAN group uses security mode 1, the mode
     * applyWepSecurity configures.
     */
    @Override
    public boolean isWepConfigured(int radioId, String wlanId) {
        List<Ssid> ssids = getSsidsByRadio(radioId, wlanId);
        if (CollectionUtils.isEmpty(ssids)) {
            return false;
        }

        for (Ssid ssid : ssids) {
            if (ssid.getSecurityMode().intValue() == 1) {
                return true;
            }
        }

        return false;
    }

    /**
     * Deletes every SSID of the thread's site directly, without taking the site lock, touching
     * overrides or emitting records.
     */
    @Override
    public void deleteBySite() {
        ssidRepository.deleteBySite(SiteHolder.getThreadSite());
    }

    /**
     * Bulk delete by WLAN group in the database only; no records, overrides or guest handling.
     */
    @Override
    public void deleteSsidsFromDbByWlanId(String wlanId) {
        ssidRepository.deleteByWlanId(wlanId);
    }

    /**
     * Returns null, not an empty list, when the current site has no default WLAN group.
     */
    @Override
    public List<Ssid> getSsidsOfDefWlanGroup() {
        WlanGroup wlanGroup = wlanGroupService.getDefWlanGroupOfCurrentSite();
        if (wlanGroup != null) {
            return ssidRepository.findByWlanId(wlanGroup.getWlanId());
        }

        return null;
    }

    /**
     * A null wlanId returns null instead of querying.
     */
    @Override
    public List<Ssid> getSsidsByWlanId(String wlanId) {
        if (wlanId == null) {
            return null;
        }
        return ssidRepository.findByWlanId(wlanId);
    }

    /**
     * Returns the WLAN group's SSIDs whose bandInfo includes the band of the given radio. A null
     * radio or wlanId, or a radio id BandUtil cannot map, yields null. An empty group yields the
     * repository's empty result.
     */
    private List<Ssid> getSsidsByRadio(Integer radio, String wlanId) {
        if (radio == null || wlanId == null) {
            return null;
        }

        List<Ssid> ssids = ssidRepository.findByWlanId(wlanId);
        if (CollectionUtils.isEmpty(ssids)) {
            return ssids;
        }

        // The radio id becomes a band mask tested against bandInfo with a bitwise AND. For the
        // 2.4G bit 1, a dual-band bandInfo 3 gives 1 and is kept; a 5G-only bandInfo 2 gives 0 and
        // is removed.
        Integer band = BandUtil.radioIdToBand(radio.intValue());
        if (band == null) {
            logger.error("Invalid radioId {}", radio);
            return null;
        }

        // The list is filtered in place through its iterator, so the repository's list itself is
        // returned with non-matching SSIDs removed.
        Iterator<Ssid> it = ssids.iterator();
        while (it.hasNext()) {
            Ssid ssid = it.next();
            if ((ssid.getBandInfo() & band) <= 0) {
                logger.debug("ssid {} not contain radio {}, ignore it", ssid.getName(), radio);
                it.remove();
            }
        }
        return ssids;
    }

    /**
     * Ordered by id ascending, so callers get a stable order.
     */
    @Override
    public List<Ssid> getAllBySite(String siteName) {
        return ssidRepository.findBySiteOrderByIdAsc(siteName);
    }

    /**
     * Tells whether an edit changed the rate limit. A null on either side, including both null,
     * counts as a change, so the per-AP rate limit records are resent in that case.
     */
    private boolean isRateLimitChanged(RateLimit ori, RateLimit modify) {
        if (ori == null || modify == null) {
            return true;
        }

        if (ori.isEnable() != modify.isEnable()) {
            return true;
        }
        if (ori.getDownLimit() != modify.getDownLimit()) {
            return true;
        }
        if (ori.getUpLimit() != modify.getUpLimit()) {
            return true;
        }

        return false;
    }

    /**
     * Scores how far an edit reaches. 0 means nothing relevant changed, 1 covers access control,
     * scheduler and MAC filter bindings, 2 covers basic settings and the active security mode's
     * parameters, and 3 is a rename. Checks run in ascending order and each only assigns its own
     * level, so the highest triggered level wins. modifySsidInternal sends an edit record for any
     * level above 0 and invalidates guests at 3.
     */
    private Integer computeChangeLevel(Ssid oldSsid, Ssid newSsid) {
        int changeLevel = 0;

        /*change level 1*/
        if (!newSsid.getAccessControlRuleName().equals(oldSsid.getAccessControlRuleName())) {
            changeLevel = 1;
        }
        // Binding fields count only when the new value is non-null and differs, so a binding
        // cleared to null does not raise the level through this check.
        if (newSsid.getSchedulerId() != null && !newSsid.getSchedulerId().equals(oldSsid.getSchedulerId()) ||
                newSsid.getSchedulerAction() != null && !newSsid.getSchedulerAction().equals(oldSsid.getSchedulerAction()) ||
                newSsid.getMacFilterId() != null && !newSsid.getMacFilterId().equals(oldSsid.getMacFilterId()) ||
                newSsid.getFilteringAction() != null && !newSsid.getFilteringAction().equals(oldSsid.getFilteringAction())) {
            changeLevel = 1;
        }

        /*change level 2*/
        if (!newSsid.getBroadcast().equals(oldSsid.getBroadcast()) ||
                !newSsid.getIsolation().equals(oldSsid.getIsolation()) ||
                !newSsid.getVlanEnable().equals(oldSsid.getVlanEnable()) ||
                newSsid.getVlanEnable() && !newSsid.getVlanId().equals(oldSsid.getVlanId()) ||
                !newSsid.getSecurityMode().equals(oldSsid.getSecurityMode()) ||
                !newSsid.getBandInfo().equals(oldSsid.getBandInfo())) {
            // A VLAN id difference matters only when VLAN is enabled in the new settings. A
            // bandInfo change also lands here, so moving an SSID between bands sends an edit
            // record.
            changeLevel = 2;
        }
        // RADIUS MAC authentication is only compared for open and WEP ssids
        switch (newSsid.getSecurityMode()) {
            case 0:
                if (isRadiusMacAuthChanged(newSsid.getRadiusMacAuth(), oldSsid.getRadiusMacAuth())) {
                    changeLevel = 2;
                }
                break;
            case 1:
                if (newSsid.getWepMode().intValue() != oldSsid.getWepMode().intValue() ||
                        newSsid.getWepKeyIndex().intValue() != oldSsid.getWepKeyIndex().intValue()) {
                    changeLevel = 2;
                }
                // Only the active WEP key slot is compared; edits to the other three slots leave
                // the level unchanged.
                switch (newSsid.getWepKeyIndex()) {
                    case 1:
                        if (newSsid.getWepKeyFormat1().intValue() != oldSsid.getWepKeyFormat1().intValue() ||
                                newSsid.getWepKeyType1().intValue() != oldSsid.getWepKeyType1().intValue() ||
                                !newSsid.getWepKeyValue1().equals(oldSsid.getWepKeyValue1())) {
                            changeLevel = 2;
                        }
                        break;
                    case 2:
                        if (newSsid.getWepKeyFormat2().intValue() != oldSsid.getWepKeyFormat2().intValue() ||
                                newSsid.getWepKeyType2().intValue() != oldSsid.getWepKeyType2().intValue() ||
                                !newSsid.getWepKeyValue2().equals(oldSsid.getWepKeyValue2())) {
                            changeLevel = 2;
                        }
                        break;
                    case 3:
                        if (newSsid.getWepKeyFormat3().intValue() != oldSsid.getWepKeyFormat3().intValue() ||
                                newSsid.getWepKeyType3().intValue() != oldSsid.getWepKeyType3().intValue() ||
                                !newSsid.getWepKeyValue3().equals(oldSsid.getWepKeyValue3())) {
                            changeLevel = 2;
                        }
                        break;
                    case 4:
                        if (newSsid.getWepKeyFormat4().intValue() != oldSsid.getWepKeyFormat4().intValue() ||
                                newSsid.getWepKeyType4().intValue() != oldSsid.getWepKeyType4().intValue() ||
                                !newSsid.getWepKeyValue4().equals(oldSsid.getWepKeyValue4())) {
                            changeLevel = 2;
                        }
                        break;
                    default:
                        break;
                }
                if (isRadiusMacAuthChanged(newSsid.getRadiusMacAuth(), oldSsid.getRadiusMacAuth())) {
                    changeLevel = 2;
                }
                break;
            // Enterprise mode compares version, cipher, RADIUS server address, port, secret and
            // update period, and then RADIUS accounting; MAC authentication is not compared for
            // this mode.
            case 2:
                if (newSsid.getVersionEnt().intValue() != oldSsid.getVersionEnt().intValue() ||
                        newSsid.getEncryptionEnt().intValue() != oldSsid.getEncryptionEnt().intValue() ||
                        !newSsid.getRadiusPasswordEnt().equals(oldSsid.getRadiusPasswordEnt()) ||
                        newSsid.getRadiusPort().intValue() != oldSsid.getRadiusPort().intValue() ||
                        !newSsid.getRadiusServerIp().equals(oldSsid.getRadiusServerIp()) ||
                        newSsid.getUpdatePeriodEnt().intValue() != oldSsid.getUpdatePeriodEnt().intValue()) {
                    changeLevel = 2;
                }

                if (isRadiusAccountingChanged(newSsid.getRadiusAccounting(), oldSsid.getRadiusAccounting())) {
                    changeLevel = 2;
                }
                break;
            // PSK mode compares version, cipher, passphrase and key update period.
            case 3:
                if (newSsid.getVersionPsk().intValue() != oldSsid.getVersionPsk().intValue() ||
                        newSsid.getEncryptionPsk().intValue() != oldSsid.getEncryptionPsk().intValue() ||
                        !newSsid.getWirelessPasswordPsk().equals(oldSsid.getWirelessPasswordPsk()) ||
                        newSsid.getUpdatePeriodPsk().intValue() != oldSsid.getUpdatePeriodPsk().intValue()) {
                    changeLevel = 2;
                }
                break;
            default:
                break;
        }

        /*change level 3*/
        if (!newSsid.getName().equals(oldSsid.getName())) {
            // A rename outranks everything else and yields 3, which also makes modifySsidInternal
            // invalidate the SSID's guests.
            changeLevel = 3;
        }

        return changeLevel;
    }

    /**
     * Adds or updates one SSID's rate limit entry in an AP's cached payload and saves it through
     * the record service. The entry goes into "limits_2G" for radio 0 and "limits_5G" for any
     * other radio. 5G entries are skipped for APs that do not support 5G.
     */
    @Override
    public void refreshRateLimitRecordByAp(Ap ap, SsidRateLimit ssidRateLimit) {
        String apMac = ap.getMac();
        if (1 == ssidRateLimit.getRadioId().intValue() && !CommonResponses.supports5g(ap.getDeviceMisc(), ap.getModel())) {
            logger.info("ap {} not support 5g, will not send 5g ssid rate limit", ap.getMac());
            return;
        }

        // A new entry is built per AP before taking the lock, so an enabled override on this AP
        // can rename it without altering the shared limit passed to other APs.
        SsidRateLimit limit = copyRateLimitForAp(ssidRateLimit, ap);
        // The per-AP lock serialises the read-modify-write of the cached payload, so two SSIDs
        // updating the same AP at once cannot drop each other's entries.
        synchronized (LockRegistry.getApLock(apMac)) {
            Map<String, Object> record = SessionCache.getPayload(apMac);
            // With no cached payload yet, a fresh map holding only this radio's one-element list
            // is saved.
            if (record == null) {
                Map<String, Object> payload = new HashMap<>(2);
                List<SsidRateLimit> limits = new ArrayList<>();
                limits.add(limit);
                if (ssidRateLimit.getRadioId().intValue() == 0) {
                    payload.put("limits_2G", limits);
                } else {
                    payload.put("limits_5G", limits);
                }
                recordService.saveRecord(apMac, payload);
                return;
            }

            List<SsidRateLimit> rateLimits = null;
            if (ssidRateLimit.getRadioId().intValue() == 0) {
                rateLimits = (List<SsidRateLimit>) record.get("limits_2G");
            } else {
                rateLimits = (List<SsidRateLimit>) record.get("limits_5G");
            }
            // A payload without this radio's list gets a new one-element list; otherwise the entry
            // is merged into the existing list by id.
            if (CollectionUtils.isEmpty(rateLimits)) {
                List<SsidRateLimit> newRateLimits = new ArrayList<SsidRateLimit>();
                newRateLimits.add(limit);
                if (ssidRateLimit.getRadioId().intValue() == 0) {
                    record.put("limits_2G", newRateLimits);
                } else {
                    record.put("limits_5G", newRateLimits);
                }
            } else {
                List<SsidRateLimit> newRateLimits = mergeRateLimit(rateLimits, limit);
                if (ssidRateLimit.getRadioId().intValue() == 0) {
                    record.put("limits_2G", newRateLimits);
                } else {
                    record.put("limits_5G", newRateLimits);
                }
            }
            // The map returned by SessionCache has already been changed in place; it is saved
            // again so the record service sees the change.
            recordService.saveRecord(apMac, record);
        }
    }

    /**
     * Returns SSID names only, not documents, for the given portal id.
     */
    @Override
    public List<String> getSsidNameByPortalIdWithNull(String portalId) {
        return ssidRepository.findSsidNameByPortalIdWithNull(portalId);
    }


    /**
     * Merges one entry into an AP's rate limit list by id. A matching entry takes enable, limits,
     * name and radio from the new one; otherwise the new entry is appended. Example: ids [4, 7]
     * with incoming 7 updates the second entry, while incoming 9 gives [4, 7, 9].
     */
    private List<SsidRateLimit> mergeRateLimit(List<SsidRateLimit> rateLimits, SsidRateLimit limit) {
        // The returned list is new, but its elements are the same objects as in the cached list,
        // so a matched entry is updated in both.
        List<SsidRateLimit> newRateLimits = new ArrayList<SsidRateLimit>(rateLimits);
        boolean match = false;
        for (int i = 0; i < newRateLimits.size(); i++) {
            SsidRateLimit item = newRateLimits.get(i);
            if (item.getId().intValue() == limit.getId().intValue()) {
                match = true;
                item.setEnable(limit.getEnable());
                item.setDownLimit(limit.getDownLimit());
                item.setUpLimit(limit.getUpLimit());
                item.setSsidName(limit.getSsidName());
                item.setRadioId(limit.getRadioId());
                break;
            }
        }
        if (!match) {
            newRateLimits.add(limit);
        }
        return newRateLimits;
    }

    /**
     * Checks whether a radio mode conflicts with the SSIDs of the WLAN group on that radio or with
     * disabled WMM. Each listed mode has its own error codes, except modes 11 and 14, which share
     * one set. The first conflict found is returned; any unlisted mode passes.
     */
    @Override
    public OperationResponse checkApRadioMode(int curRadioMode, int radioId, String wlanId) {
        // Mode 2 checks TKIP, then WEP, then WMM, while every other listed mode checks WMM first,
        // so with several conflicts the reported code depends on the mode.
        if (curRadioMode == Integer.parseInt("2")) {
            if (isTkipConfigured(radioId, wlanId)) {
                return new OperationResponse(ResErrorCode.RADIO_MODE_2_TKIP_CONFLICT);
            } else if (isWepConfigured(radioId, wlanId)) {
                return new OperationResponse(ResErrorCode.RADIO_MODE_2_WEP_CONFLICT);
            } else if (globalSettingService.isQoSWmmDisabled(radioId)) {
                return new OperationResponse(ResErrorCode.RADIO_MODE_2_WMM_CONFLICT);
            }
        }

        if (curRadioMode == Integer.valueOf("8")) {
            if (globalSettingService.isQoSWmmDisabled(radioId)) {
                return new OperationResponse(ResErrorCode.RADIO_MODE_8_WMM_CONFLICT);
            } else if (isTkipConfigured(radioId, wlanId)) {
                return new OperationResponse(ResErrorCode.RADIO_MODE_8_TKIP_CONFLICT);
            } else if (isWepConfigured(radioId, wlanId)) {
                return new OperationResponse(ResErrorCode.RADIO_MODE_8_WEP_CONFLICT);
            }
        }

        if (curRadioMode == Integer.valueOf("9")) {
            if (globalSettingService.isQoSWmmDisabled(radioId)) {
                return new OperationResponse(ResErrorCode.RADIO_MODE_9_WMM_CONFLICT);
            } else if (isTkipConfigured(radioId, wlanId)) {
                return new OperationResponse(ResErrorCode.RADIO_MODE_9_TKIP_CONFLICT);
            } else if (isWepConfigured(radioId, wlanId)) {
                return new OperationResponse(ResErrorCode.RADIO_MODE_9_WEP_CONFLICT);
            }
        }

        if (curRadioMode == Integer.valueOf("11") || curRadioMode == Integer.valueOf("14")) {
            if (globalSettingService.isQoSWmmDisabled(radioId)) {
                return new OperationResponse(ResErrorCode.RADIO_MODE_11_WMM_CONFLICT);
            } else if (isTkipConfigured(radioId, wlanId)) {
                return new OperationResponse(ResErrorCode.RADIO_MODE_11_TKIP_CONFLICT);
            } else if (isWepConfigured(radioId, wlanId)) {
                return new OperationResponse(ResErrorCode.RADIO_MODE_11_WEP_CONFLICT);
            }
        }

        if (curRadioMode == Integer.valueOf("12")) {
            if (globalSettingService.isQoSWmmDisabled(radioId)) {
                return new OperationResponse(ResErrorCode.RADIO_MODE_12_WMM_CONFLICT);
            } else if (isTkipConfigured(radioId, wlanId)) {
                return new OperationResponse(ResErrorCode.RADIO_MODE_12_TKIP_CONFLICT);
            } else if (isWepConfigured(radioId, wlanId)) {
                return new OperationResponse(ResErrorCode.RADIO_MODE_12_WEP_CONFLICT);
            }
        }

        if (curRadioMode == Integer.valueOf("15")) {
            if (globalSettingService.isQoSWmmDisabled(radioId)) {
                return new OperationResponse(ResErrorCode.RADIO_MODE_15_WMM_CONFLICT);
            } else if (isTkipConfigured(radioId, wlanId)) {
                return new OperationResponse(ResErrorCode.RADIO_MODE_15_TKIP_CONFLICT);
            } else if (isWepConfigured(radioId, wlanId)) {
                return new OperationResponse(ResErrorCode.RADIO_MODE_15_WEP_CONFLICT);
            }
        }

        return CommonResponses.SUCCESS;
    }

    /**
     * Checks both radios of an AP. The 2.4G radio is checked first as radio 0, and its first
     * conflict is logged and returned. The 5G result is then returned as it is. With neither radio
     * present, the default result comes back.
     */
    @Override
    public OperationResponse checkApRadioMode(Ap ap, String wlanId) {
        OperationResponse response = CommonResponses.DEFAULT_RESULT;
        if (ap.getRadio() != null) {
            // radioMode is stored as a string and parsed here, so a non-numeric value throws
            // NumberFormatException.
            response = checkApRadioMode(Integer.parseInt(ap.getRadio().getRadioMode()), 0, wlanId);
            if (!response.success()) {
                logger.warn(response.getMsg());
                return response;
            }
        }

        // The 5G radio is checked as radio id 1, and its result replaces the passing 2.4G result.
        if (ap.getRadio5g() != null) {
            response = checkApRadioMode(Integer.parseInt(ap.getRadio5g().getRadioMode()), 1, wlanId);
        }

        return response;
    }

    /**
     * Downgrades AP radio modes that conflict with the WLAN group's SSIDs. When a radio has TKIP
     * or WEP SSIDs or WMM disabled, a listed mode is replaced by a fallback mode. With needSend,
     * each changed radio is sent as a basic wireless record. Only the Ap's Radio objects are
     * changed here.
     */
    @Override
    public void adjustApRadioConfig(Ap ap, String wlanId, boolean needSend) {
        Radio radio24g = ap.getRadio();
        // A capability of 0 is handled like basic capability in the first 2.4G check below.
        int capbility = WirelessParamUtil.getRadioCapability(ap.getDevCap(), 0);
        if (radio24g != null) {
            if ((capbility == 0 || CommonResponses.isBasicCapability(0, capbility)) && radio24g.getRadioMode().equals("2")) {
                if (isTkipConfigured(0, wlanId) ||
                        isWepConfigured(0, wlanId) ||
                        globalSettingService.isQoSWmmDisabled(0)) {
                    logger.info("Adjust radioMode of ap {} to {}", ap.getMac(), "4");
                    radio24g.setRadioMode("4");
                    if (needSend) {
                        apEcspApi.refreshWirelessBasicConfigRecord(ap.getMac(), radio24g, true, null);
                    }
                }
            }
            // This runs after the first block, whose fallback "4" is not in this block's list, so
            // a radio already downgraded there is not changed twice.
            if ((CommonResponses.isExtendedCapability(0, capbility) && radio24g.getRadioMode().equals("2")) ||
                    radio24g.getRadioMode().equals("11") ||
                    radio24g.getRadioMode().equals("12")) {
                if (isTkipConfigured(0, wlanId) ||
                        isWepConfigured(0, wlanId) ||
                        globalSettingService.isQoSWmmDisabled(0)) {
                    logger.info("Adjust radioMode of ap {} to {}", ap.getMac(), "13");
                    radio24g.setRadioMode("13");
                    if (needSend) {
                        apEcspApi.refreshWirelessBasicConfigRecord(ap.getMac(), radio24g, true, null);
                    }
                }
            }
        }

        Radio radio5g = ap.getRadio5g();
        // The 5G radio's capability is read at index 1, matching radio id 1 used in the checks
        // below; 5G records also carry the site's channel limit, while 2.4G records pass null.
        capbility = WirelessParamUtil.getRadioCapability(ap.getDevCap(), 1);
        if (radio5g != null) {
            if ((capbility == 0 || CommonResponses.isBasicCapability(1, capbility)) && radio5g.getRadioMode().equals("2")) {
                if (isTkipConfigured(1, wlanId) ||
                        isWepConfigured(1, wlanId) ||
                        globalSettingService.isQoSWmmDisabled(1)) {
                    radio5g.setRadioMode("7");
                    logger.info("Adjust radioMode of ap {} to {}", ap.getMac(), "7");
                    if (needSend) {
                        apEcspApi.refreshWirelessBasicConfigRecord(ap.getMac(), radio5g, false, globalSettingService.getChannelLimitInWireless(ap.getSite()));
                    }
                }
            }
            // Modes "8" and "9" are caught here first, so with a conflict they end at "10", which
            // the "16" block below does not match. Mode "2" reaches that block only when neither
            // earlier block fired.
            if ((CommonResponses.supports5gModeAdjust(ap.getDeviceMisc(), ap.getModel()) && radio5g.getRadioMode().equals("2")) ||
                    radio5g.getRadioMode().equals("8") ||
                    radio5g.getRadioMode().equals("9")) {
                if (isTkipConfigured(1, wlanId) ||
                        isWepConfigured(1, wlanId) ||
                        globalSettingService.isQoSWmmDisabled(1)) {
                    radio5g.setRadioMode("10");
                    logger.info("Adjust radioMode of ap {} to {}", ap.getMac(), "10");
                    if (needSend) {
                        apEcspApi.refreshWirelessBasicConfigRecord(ap.getMac(), radio5g, false, globalSettingService.getChannelLimitInWireless(ap.getSite()));
                    }
                }
            }
            // Catches the remaining 5G modes, including "2" on extended-capability hardware for
            // which supports5gModeAdjust is false.
            if ((CommonResponses.isExtendedCapability(1, capbility) && radio5g.getRadioMode().equals("2")) ||
                    radio5g.getRadioMode().equals("8") ||
                    radio5g.getRadioMode().equals("14") ||
                    radio5g.getRadioMode().equals("9") ||
                    radio5g.getRadioMode().equals("15")) {
                if (isTkipConfigured(1, wlanId) ||
                        isWepConfigured(1, wlanId) ||
                        globalSettingService.isQoSWmmDisabled(1)) {
                    radio5g.setRadioMode("16");
                    logger.info("Adjust radioMode of ap {} to {}", ap.getMac(), "16");
                    if (needSend) {
                        apEcspApi.refreshWirelessBasicConfigRecord(ap.getMac(), radio5g, false, globalSettingService.getChannelLimitInWireless(ap.getSite()));
                    }
                }
            }
        }
    }

    /**
     * Handles a MAC filter binding request. A missing filter action is rejected before any lookup,
     * while a null mac list id is allowed and clears the list binding.
     */
    @Override
    public OperationResponse saveMacFilterAssociation(ControlType controlType, JSONObject reqJson) {
        JSONObject params = reqJson.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        MacFilterAssociationInfo info = JsonUtils.fromJson(params.toString(), MacFilterAssociationInfo.class);
        if (info.getFilterAction() == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        return applyMacFilterAssociation(info);
    }

    /**
     * Handles a scheduler binding request. A missing scheduler action is rejected as
     * INVALID_PARAMETER, and a null profile id clears the profile binding.
     */
    @Override
    public OperationResponse saveSchedulerAssociation(ControlType controlType, JSONObject reqJson) {
        JSONObject params = reqJson.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        SchedulerAssociationInfo info = JsonUtils.fromJson(params.toString(), SchedulerAssociationInfo.class);
        if (info.getSchedulerAction() == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        return setSchedulerAssociation(info);
    }

    /**
     * Lists the SSID names for the portal id read from params.
     */
    @Override
    public OperationResponse getSsidNameList(ControlType controlType, JSONObject reqJson) {
        JSONObject params = reqJson.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        String portalId = params.optString("portalId");
        List<String> ssids = getSsidNameByPortalIdWithNull(portalId);
        Map<String, Object> data = new HashMap<>();
        data.put("data", ssids);
        return new OperationResponse(ResErrorCode.SUCCESS, data);
    }

    /**
     * Copies a new SSID request onto the default Ssid and stops at the first failure. The name is
     * checked against the request's wlanId before applyWlanId validates that group. RADIUS MAC
     * auth and accounting are applied after the security mode for every mode, because
     * applySecurityMode skips them for new SSIDs.
     */
    private OperationResponse fillNewSsid(SsidVO entry, Ssid ssid, String site) {
        OperationResponse response = BeanValidator.validate(validator, entry);
        if (!response.success()) {
            return response;
        }

        response = applySsidName(entry, ssid, true);
        if (!response.success()) {
            return response;
        }

        // Any access rule failure is reported as INVALID_PARAMS.
        response = applyAccessControlRule(entry, ssid, site);
        if (!response.success()) {
            return CommonResponses.INVALID_PARAMS;
        }

        // A null broadcast or isolation flag is stored as false.
        ssid.setBroadcast(Boolean.TRUE.equals(entry.getBroadcast()));

        ssid.setIsolation(Boolean.TRUE.equals(entry.getIsolation()));

        response = applyVlanSettings(entry, ssid);
        if (!response.success()) {
            return response;
        }

        // Confirms that the WLAN group exists and belongs to this site before the SSID is bound to
        // it.
        response = applyWlanId(entry, ssid);
        if (!response.success()) {
            return CommonResponses.INVALID_PARAMS;
        }

        // bandInfo must include 2.4G or 5G; a value with neither band bit is rejected.
        if (!BandUtil.is24g(entry.getBandInfo()) && !BandUtil.is5g(entry.getBandInfo())) {
            logger.warn("Invalid bandInfo {} for ssid {}", entry.getBandInfo(), entry.getName());
            return CommonResponses.INVALID_PARAMS;
        }
        ssid.setBandInfo(entry.getBandInfo());

        response = applySecurityMode(entry, ssid, true);
        if (!response.success()) {
            return response;
        }

        // Because both are applied here, a new SSID always stores MAC auth and accounting objects,
        // disabled unless the request enables them.
        applyRadiusMacAuth(entry, ssid);

        applyRadiusAccounting(entry, ssid);

        ssid.setRateLimit(entry.getRateLimit());

        return CommonResponses.SUCCESS;
    }

    /**
     * Rejects an empty wlanId, or one whose WLAN group is missing or belongs to another site; only
     * then is it copied.
     */
    private OperationResponse applyWlanId(SsidVO entry, Ssid ssid) {
        if (StringUtil.isEmpty(entry.getWlanId())) {
            logger.warn("Invalid empty wlanId");
            return CommonResponses.INVALID_PARAMS;
        }
        WlanGroup wlanGroup = wlanGroupRepository.findByWlanId(entry.getWlanId());
        if (wlanGroup == null || !wlanGroup.getSite().equals(SiteHolder.getThreadSite())) {
            logger.warn("Invalid wlanId, {}", wlanGroup == null ? "wlanId is not exist" : "site miss match");
            return CommonResponses.INVALID_PARAMS;
        }
        ssid.setWlanId(entry.getWlanId());
        return CommonResponses.SUCCESS;
    }

    /**
     * Edit counterpart of fillNewSsid, working on a freshly loaded copy. The wlanId stays as
     * stored, since modifySsidInternal already required it to match. An empty access rule keeps
     * the current binding. RADIUS MAC auth and accounting change only through applySecurityMode,
     * for the modes that handle them.
     */
    private OperationResponse fillModifiedSsid(SsidVO entry, Ssid ssid, String site) {
        OperationResponse response = BeanValidator.validate(validator, entry);
        if (!response.success()) {
            return response;
        }

        response = applySsidName(entry, ssid, false);
        if (!response.success()) {
            return response;
        }

        // The edit variant leaves the binding alone when the request has no rule name.
        response = applyAccessControlRuleOnModify(entry, ssid, site);
        if (!response.success()) {
            return CommonResponses.INVALID_PARAMS;
        }

        ssid.setBroadcast(Boolean.TRUE.equals(entry.getBroadcast()));

        ssid.setIsolation(Boolean.TRUE.equals(entry.getIsolation()));

        response = applyVlanSettings(entry, ssid);
        if (!response.success()) {
            return response;
        }

        if (!BandUtil.is24g(entry.getBandInfo()) && !BandUtil.is5g(entry.getBandInfo())) {
            logger.warn("Invalid bandInfo {} for ssid {}", entry.getBandInfo(), entry.getName());
            return CommonResponses.INVALID_PARAMS;
        }
        ssid.setBandInfo(entry.getBandInfo());

        // Runs with isNew false, so PSK fields the request omits keep their stored values.
        response = applySecurityMode(entry, ssid, false);
        if (!response.success()) {
            return response;
        }

        ssid.setRateLimit(entry.getRateLimit());

        return CommonResponses.SUCCESS;
    }

    /**
     * Validates and applies the parameters of the chosen security mode. The mode is stored before
     * the radio-mode check, but the Ssid is saved only if the whole fill succeeds. Mode 0 on add
     * has nothing to apply; on edit it updates or defaults RADIUS MAC auth. Mode 2 on edit also
     * updates accounting.
     */
    private OperationResponse applySecurityMode(SsidVO entry, Ssid ssid, boolean isNew) {
        Integer securityMode = entry.getSecurityMode();
        if (entry.getSecurityMode() == null) {
            logger.warn("Invalid security mode: null");
            return CommonResponses.INVALID_PARAMS;
        }
        ssid.setSecurityMode(securityMode);

        // Rejects TKIP or WEP settings when APs of the WLAN group run a radio mode that conflicts
        // with them.
        OperationResponse response = checkApRadioModeForSecurity(entry);
        if (!response.success()) {
            return response;
        }

        switch (securityMode) {
            case 0:
                if (isNew) {
                    break;
                } else {
                    // On edit, a request without RADIUS MAC auth keeps the stored object; only a
                    // missing stored object is replaced by a disabled default on port 1812.
                    if (entry.getRadiusMacAuth() != null) {
                        applyRadiusMacAuth(entry, ssid);
                    } else if (ssid.getRadiusMacAuth() == null) {
                        RadiusMacAuth radiusMacAuth = new RadiusMacAuth();
                        radiusMacAuth.setRadiusMacAuthEnable(false);
                        radiusMacAuth.setMacFormat(0);
                        radiusMacAuth.setAuthServerPort(1812);
                        radiusMacAuth.setEmptyPassword(false);
                        ssid.setRadiusMacAuth(radiusMacAuth);
                        logger.debug("RadiusMacAuth had not been set, use default disable");
                    } else {
                        logger.debug("RadiusMacAuth not in request, do not modify it");
                    }
                }
                break;
            case 1:
                //add WEP limit
                response = applyWepSecurity(entry, ssid, isNew);
                break;
            case 2:
                response = applyEnterpriseSecurity(entry, ssid);
                if (!isNew) {
                    applyRadiusAccounting(entry, ssid);
                }
                break;
            case 3:
                response = applyPskSecurity(entry, ssid, isNew);
                break;
            // Any mode outside 0 to 3 gets INVALID_SECURITY_MODE instead of the generic
            // INVALID_PARAMS.
            default:
                logger.warn("Invalid SecurityMode {} of ssid {}", entry.getSecurityMode(), entry.getName());
                return new OperationResponse(ResErrorCode.INVALID_SECURITY_MODE);
        }

        return response;
    }

    /**
     * Validates and copies the enterprise settings one field at a time, returning INVALID_PARAMS
     * at the first bad value. Fields copied before that point stay only on the unsaved copy, which
     * the caller then discards.
     */
    private OperationResponse applyEnterpriseSecurity(SsidVO entry, Ssid ssid) {
        if (!WirelessParamUtil.isValidVersionEnt(entry.getVersionEnt())) {
            return CommonResponses.INVALID_PARAMS;
        }
        ssid.setVersionEnt(entry.getVersionEnt());
        if (!WirelessParamUtil.isValidEncryption(entry.getEncryptionEnt())) {
            return CommonResponses.INVALID_PARAMS;
        }
        ssid.setEncryptionEnt(entry.getEncryptionEnt());
        if (!WirelessParamUtil.isValidUpdatePeriod(entry.getUpdatePeriodEnt())) {
            return CommonResponses.INVALID_PARAMS;
        }
        ssid.setUpdatePeriodEnt(entry.getUpdatePeriodEnt());
        if (entry.getRadiusPort() == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        ssid.setRadiusPort(entry.getRadiusPort());
        ssid.setRadiusServerIp(entry.getRadiusServerIp());
        if (entry.getRadiusPasswordEnt() == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        ssid.setRadiusPasswordEnt(entry.getRadiusPasswordEnt());

        return CommonResponses.SUCCESS;
    }

    /**
     * Allows one WEP SSID per WLAN group: on add any existing one blocks, and on edit only one
     * with a different id does. It then validates mode and key index and copies the selected key
     * slot's format, type and value. The other three slots keep their current values.
     */
    private OperationResponse applyWepSecurity(SsidVO entry, Ssid ssid, boolean isNew) {
        Ssid conflictSsid = ssidRepository.findBySecurityModeAndWlanId(1, entry.getWlanId());
        if (conflictSsid != null) {
            if (isNew) {
                return new OperationResponse(ResErrorCode.WEP_SSID_EXIST);
            } else if (!conflictSsid.getId().equals(ssid.getId())) {
                return new OperationResponse(ResErrorCode.WEP_SSID_EXIST);
            }
        }

        if (!WirelessParamUtil.isValidWepMode(entry.getWepMode())) {
            return CommonResponses.INVALID_PARAMS;
        }
        ssid.setWepMode(entry.getWepMode());
        if (!WirelessParamUtil.isValidWepKeyIndex(entry.getWepKeyIndex())) {
            return CommonResponses.INVALID_PARAMS;
        }
        ssid.setWepKeyIndex(entry.getWepKeyIndex());
        Integer keyFormat = null;
        Integer keyType = null;
        String keyValue = null;
        // Only the selected slot is copied; for example, key index 2 copies format, type and value
        // 2.
        switch (entry.getWepKeyIndex()) {
            case 1:
                keyFormat = entry.getWepKeyFormat1();
                keyType = entry.getWepKeyType1();
                keyValue = entry.getWepKeyValue1();
                ssid.setWepKeyFormat1(entry.getWepKeyFormat1());
                ssid.setWepKeyType1(entry.getWepKeyType1());
                ssid.setWepKeyValue1(entry.getWepKeyValue1());
                break;
            case 2:
                keyFormat = entry.getWepKeyFormat2();
                keyType = entry.getWepKeyType2();
                keyValue = entry.getWepKeyValue2();
                ssid.setWepKeyFormat2(entry.getWepKeyFormat2());
                ssid.setWepKeyType2(entry.getWepKeyType2());
                ssid.setWepKeyValue2(entry.getWepKeyValue2());
                break;
            case 3:
                keyFormat = entry.getWepKeyFormat3();
                keyType = entry.getWepKeyType3();
                keyValue = entry.getWepKeyValue3();
                ssid.setWepKeyFormat3(entry.getWepKeyFormat3());
                ssid.setWepKeyType3(entry.getWepKeyType3());
                ssid.setWepKeyValue3(entry.getWepKeyValue3());
                break;
            case 4:
                keyFormat = entry.getWepKeyFormat4();
                keyType = entry.getWepKeyType4();
                keyValue = entry.getWepKeyValue4();
                ssid.setWepKeyFormat4(entry.getWepKeyFormat4());
                ssid.setWepKeyType4(entry.getWepKeyType4());
                ssid.setWepKeyValue4(entry.getWepKeyValue4());
                break;
            default:
                return CommonResponses.INVALID_PARAMS;
        }
        // Format and type are validated after being copied, so a failure leaves them only on the
        // unsaved copy.
        if (!WirelessParamUtil.isValidWepKeyFormat(keyFormat)) {
            return CommonResponses.INVALID_PARAMS;
        }

        if (!WirelessParamUtil.isValidWepKeyType(keyType)) {
            return CommonResponses.INVALID_PARAMS;
        }

        return CommonResponses.SUCCESS;
    }

    /**
     * PSK needs a passphrase. Version, cipher and update period are each taken when valid. When
     * one is absent, an add uses the defaults 2, 3 and 0 and an edit keeps the stored value. Any
     * other value gives INVALID_PARAMS.
     */
    private OperationResponse applyPskSecurity(SsidVO entry, Ssid ssid, boolean isNew) {
        if (entry.getWirelessPasswordPsk() == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        ssid.setWirelessPasswordPsk(entry.getWirelessPasswordPsk());

        if (WirelessParamUtil.isValidVersionPsk(entry.getVersionPsk())) {
            ssid.setVersionPsk(entry.getVersionPsk());
        } else if (entry.getVersionPsk() == null) {
            if (isNew) {
                logger.debug("VersionPsk not in request, use default WPA2_PSK");
                ssid.setVersionPsk(2);
            } else {
                logger.debug("VersionPsk not in request, do not modify.");
            }
        } else {
            return CommonResponses.INVALID_PARAMS;
        }

        if (WirelessParamUtil.isValidEncryption(entry.getEncryptionPsk())) {
            ssid.setEncryptionPsk(entry.getEncryptionPsk());
        } else if (entry.getEncryptionPsk() == null) {
            if (isNew) {
                logger.debug("EncryptionPsk not in request, use default AES");
                ssid.setEncryptionPsk(3);
            } else {
                logger.debug("EncryptionPsk not in request, do not modify");
            }
        } else {
            return CommonResponses.INVALID_PARAMS;
        }

        if (WirelessParamUtil.isValidUpdatePeriod(entry.getUpdatePeriodPsk())) {
            ssid.setUpdatePeriodPsk(entry.getUpdatePeriodPsk());
        } else if (entry.getUpdatePeriodPsk() == null) {
            if (isNew) {
                logger.debug("UpdatePeriodPsk not in request, use default 0");
                ssid.setUpdatePeriodPsk(0);
            } else {
                logger.debug("UpdatePeriodPsk not in request, do not modify");
            }
        } else {
            return CommonResponses.INVALID_PARAMS;
        }

        return CommonResponses.SUCCESS;
    }

    /**
     * Stores the VLAN enable flag, with null stored as false. When enabled, the id must be 1 to
     * 4094; for example, 4095 fails with INVALID_VLAN_ID. When disabled, the id is copied
     * unchecked and may be null.
     */
    private OperationResponse applyVlanSettings(SsidVO entry, Ssid ssid) {
        ssid.setVlanEnable(Boolean.TRUE.equals(entry.getVlanEnable()));
        if (Boolean.TRUE.equals(entry.getVlanEnable()) &&
                (entry.getVlanId() == null || !IpValidator.isInRange(entry.getVlanId().intValue(), 1, 4094))) {
            logger.warn("Invalid vlanId {}", entry.getVlanId());
            return new OperationResponse(ResErrorCode.INVALID_VLAN_ID);
        }
        ssid.setVlanId(entry.getVlanId());

        return CommonResponses.SUCCESS;
    }

    /**
     * Binds the SSID to an access control subnet group of this site by name. An empty name or
     * "None" unbinds by writing "None" to both the name and rule fields. Otherwise the group's id
     * becomes the rule, and a missing group fails.
     */
    private OperationResponse applyAccessControlRule(SsidVO entry, Ssid ssid, String site) {
        String bindAccessRuleName = entry.getAccessControlRuleName();
        logger.debug("bind rule: {}", bindAccessRuleName);
        if (StringUtil.isEmpty(bindAccessRuleName) || bindAccessRuleName.equals("None")) {
            ssid.setAccessControlRuleName("None");
            ssid.setAccessControlRule("None");
            ssid.setAccessControl(false);
        } else {
            ssid.setAccessControlRuleName(bindAccessRuleName);
            AccessSubnetGroup accessSubnetGroup = subnetRepository.findByGroupNameAndSite(bindAccessRuleName, site);
            if (accessSubnetGroup == null) {
                logger.warn("Failed to find Access controller group {}", bindAccessRuleName);
                return CommonResponses.INVALID_PARAMS;
            }
            ssid.setAccessControlRule(accessSubnetGroup.getId());
            ssid.setAccessControl(true);
        }

        return CommonResponses.SUCCESS;
    }

    /**
     * Edit variant: an empty rule name leaves the binding unchanged instead of clearing it, "None"
     * clears it, and any other name must match a subnet group of the site.
     */
    private OperationResponse applyAccessControlRuleOnModify(SsidVO entry, Ssid ssid, String site) {
        String accessRuleName = entry.getAccessControlRuleName();
        logger.debug("bind rule: {}", accessRuleName);
        if (StringUtil.isEmpty(accessRuleName)) {
            logger.debug("Miss bindAccessRuleName, do not modify it");
        } else {
            // The name is written before the group lookup; if the lookup fails, the whole edit is
            // rejected and this copy is not saved.
            ssid.setAccessControlRuleName(accessRuleName);
            if (accessRuleName.equals("None")) {
                ssid.setAccessControlRule("None");
                ssid.setAccessControl(false);
            } else {
                AccessSubnetGroup accessSubnetGroup = subnetRepository.findByGroupNameAndSite(accessRuleName, site);
                if (accessSubnetGroup == null) {
                    logger.warn("Failed to find Access controller group {}", accessRuleName);
                    return CommonResponses.INVALID_PARAMS;
                }
                ssid.setAccessControlRule(accessSubnetGroup.getId());
                ssid.setAccessControl(true);
            }
        }

        return CommonResponses.SUCCESS;
    }

    /**
     * Trims and validates the name. It then rejects a name already used in the same WLAN group,
     * unless it belongs to this SSID on an edit, and a name used by an override SSID. Example:
     * adding "Lobby " to a group that already has "Lobby" trims to "Lobby" and gives
     * SSID_NAME_EXIST.
     */
    private OperationResponse applySsidName(SsidVO entry, Ssid ssid, boolean isNew) {
        // The request's own name is replaced by the trimmed one, so later steps and log lines see
        // the trimmed value.
        entry.setName(entry.getName().trim());
        if (!CommonUtils.isValidSsid(entry.getName())) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }

        Ssid conflictSsid = ssidRepository.findByNameAndWlanId(entry.getName(), entry.getWlanId());
        if (conflictSsid != null) {
            if (isNew) {
                return new OperationResponse(ResErrorCode.SSID_NAME_EXIST);
            } else if (!conflictSsid.getId().equals(ssid.getId())) {
                return new OperationResponse(ResErrorCode.SSID_NAME_EXIST);
            }
        }

        // The override check also runs on edits, even when the name is unchanged.
        if (ssidOverrideService.ssidNameIsDuplicatedWithOverride(entry.getName(), entry.getWlanId())) {
            logger.warn("This SSID name {} already exists in override ssids.", entry.getName());
            return new OperationResponse(ResErrorCode.SSID_NAME_EXIST_IN_OVERRIDE);
        }

        ssid.setName(entry.getName());

        return CommonResponses.SUCCESS;
    }

    /**
     * Ensures the Ssid has a RADIUS MAC auth object, defaulting to disabled on port 1812. When the
     * request leaves it disabled, only the enable flag is cleared and the stored server details
     * are kept. When the request enables it, the request's object replaces the stored one, with a
     * null MAC format defaulting to 0 and a null empty-password flag to false.
     */
    private void applyRadiusMacAuth(SsidVO entry, Ssid ssid) {
        RadiusMacAuth radiusMacAuth = entry.getRadiusMacAuth();
        RadiusMacAuth currentRadiusMacAuth = ssid.getRadiusMacAuth();
        if (currentRadiusMacAuth == null) {
            currentRadiusMacAuth = new RadiusMacAuth();
            currentRadiusMacAuth.setRadiusMacAuthEnable(false);
            currentRadiusMacAuth.setMacFormat(0);
            currentRadiusMacAuth.setEmptyPassword(false);
            currentRadiusMacAuth.setAuthServerPort(1812);
            ssid.setRadiusMacAuth(currentRadiusMacAuth);
        }
        if (radiusMacAuth == null) {
            currentRadiusMacAuth.setRadiusMacAuthEnable(false);
        } else if (!Boolean.TRUE.equals(radiusMacAuth.getRadiusMacAuthEnable())) {
            currentRadiusMacAuth.setRadiusMacAuthEnable(false);
        } else {
            if (radiusMacAuth.getMacFormat() == null) {
                radiusMacAuth.setMacFormat(0);
            }
            if (radiusMacAuth.getEmptyPassword() == null) {
                radiusMacAuth.setEmptyPassword(false);
            }
            ssid.setRadiusMacAuth(radiusMacAuth);
        }
    }

    /**
     * Same pattern for RADIUS accounting. A disabled default is ensured, and a request that does
     * not enable accounting only clears the flag. An enabled request replaces the stored object,
     * with interim update defaulting to false.
     */
    private void applyRadiusAccounting(SsidVO entry, Ssid ssid) {
        RadiusAccounting radiusAccounting = entry.getRadiusAccounting();
        RadiusAccounting currentRadiusAccounting = ssid.getRadiusAccounting();
        if (currentRadiusAccounting == null) {
            currentRadiusAccounting = new RadiusAccounting();
            currentRadiusAccounting.setRadiusAccountingEnable(false);
            currentRadiusAccounting.setInterimUpdateEnable(false);
            ssid.setRadiusAccounting(currentRadiusAccounting);
        }
        if (radiusAccounting == null || !Boolean.TRUE.equals(radiusAccounting.getRadiusAccountingEnable())) {
            currentRadiusAccounting.setRadiusAccountingEnable(false);
        } else {
            if (radiusAccounting.getInterimUpdateEnable() == null) {
                radiusAccounting.setInterimUpdateEnable(false);
            }
            ssid.setRadiusAccounting(radiusAccounting);
        }
    }

    /**
     * Classifies the request as TKIP (mode 3 or 2 with encryption 2) or WEP (mode 1), tolerating a
     * null encryption. Only those two cases ask apService to check the group's AP radio modes on
     * the request's band; any other setting passes straight through.
     */
    private OperationResponse checkApRadioModeForSecurity(SsidVO entry) {
        String securityType = "";
        if ((entry.getSecurityMode().intValue() == 3 && entry.getEncryptionPsk() != null &&
                entry.getEncryptionPsk().intValue() == 2) ||
                (entry.getSecurityMode().intValue() == 2 && entry.getEncryptionEnt() != null &&
                        entry.getEncryptionEnt().intValue() == 2)) {
            securityType = "tkip";
        } else if (entry.getSecurityMode().intValue() == 1) {
            securityType = "wep";
        }

        if (!securityType.equals("")) {
            return apService.checkRadioModeOfAps(entry.getBandInfo(), securityType, entry.getWlanId());
        }

        return CommonResponses.SUCCESS;
    }

    /**
     * Capacity check for editing an SSID's band. The SSID is already counted on its old band, so
     * an unchanged band, or an old dual-band value, never needs a new slot; otherwise only the
     * band being gained is checked. Example: a 2.4G SSID (1) changed to dual band (3) while 5G
     * already holds eight SSIDs gives BAND_5G_SSID_FULL.
     */
    private ResErrorCode checkBandChange(String wlanId, Integer newBandInfo, Integer oldBandInfo) {
        if (newBandInfo.equals(oldBandInfo)) {
            return ResErrorCode.SUCCESS;
        }

        if (BandUtil.isDualBand(oldBandInfo)) {
            return ResErrorCode.SUCCESS;
        }

        List<Ssid> ssids = ssidRepository.findByWlanId(wlanId);
        Map<Integer/*radioId*/, Integer/*count*/> radioMap = BandUtil.countByRadio(ssids);

        boolean radio24gOccupied = false;
        boolean radio5gOccupied = false;
        // A radio counts as full at eight SSIDs, the same maximum getWlanGroupSsidNum reports.
        if (radioMap.get(0) < 8) {
            radio24gOccupied = false;
        } else {
            radio24gOccupied = true;
        }
        if (radioMap.get(1) < 8) {
            radio5gOccupied = false;
        } else {
            radio5gOccupied = true;
        }

        if ((!radio24gOccupied) && (!radio5gOccupied)) {
            return ResErrorCode.SUCCESS;
        }

        // An old band that is not 2.4G is treated as 5G, so only gaining 2.4G is checked in the
        // other branch.
        if (BandUtil.is24g(oldBandInfo)) {
            if (radio5gOccupied && BandUtil.is5g(newBandInfo)) {
                return ResErrorCode.BAND_5G_SSID_FULL;
            }
        } else {
            if (radio24gOccupied && BandUtil.is24g(newBandInfo)) {
                return ResErrorCode.BAND_2G_SSID_FULL;
            }
        }

        return ResErrorCode.SUCCESS;
    }

    /**
     * Capacity check for a new SSID. It builds a mask of the full radios and ANDs it with the
     * requested bands. Example: 2.4G full and 5G holding three gives mask 1, so a dual-band
     * request 3 overlaps at 1 and reports BAND_2G_SSID_FULL, while a 5G-only request 2 overlaps at
     * 0 and succeeds.
     */
    private ResErrorCode checkBandConflict(String wlanId, Integer newBandInfo) {
        List<Ssid> ssids = ssidRepository.findByWlanId(wlanId);
        Map<Integer/*radioId*/, Integer/*count*/> radioMap = BandUtil.countByRadio(ssids);

        boolean radio24gOccupied = false;
        boolean radio5gOccupied = false;
        // Radio 0 is the 2.4G count and radio 1 the 5G count; eight or more marks the radio as
        // full.
        if (radioMap.get(0) < 8) {
            radio24gOccupied = false;
        } else {
            radio24gOccupied = true;
        }
        if (radioMap.get(1) < 8) {
            radio5gOccupied = false;
        } else {
            radio5gOccupied = true;
        }

        if ((!radio24gOccupied) && (!radio5gOccupied)) {
            return ResErrorCode.SUCCESS;
        }

        // bit 1 is the 2.4G band, bit 2 the 5G band
        int band = 0;
        if (radio24gOccupied) {
            band += 1;
        }
        if (radio5gOccupied) {
            band += 2;
        }
        // displayBand keeps only the requested bands that are already full; both bits set means
        // the request fails on both radios at once.
        int displayBand = band & newBandInfo;
        if (BandUtil.isDualBand(displayBand)) {
            return ResErrorCode.DUAL_BAND_SSID_FULL;
        }

        if (BandUtil.is24g(displayBand)) {
            return ResErrorCode.BAND_2G_SSID_FULL;
        }
        if (BandUtil.is5g(displayBand)) {
            return ResErrorCode.BAND_5G_SSID_FULL;
        }

        return ResErrorCode.SUCCESS;
    }

    /**
     * Sends the SSID's rate limits to every AP of its WLAN group in the current site. The builder
     * returns entries for the SSID's bands, and each entry goes through refreshRateLimitRecordByAp
     * for each AP. It is called outside the site lock after an add or an edit.
     */
    private void refreshRateLimitRecords(Ssid ssid) {
        List<SsidRateLimit> limits = messageObjectBuilder
                .createSsidRateLimitWithBandInfo(ssid.getIdInt(), ssid.getRateLimit(), ssid.getName(), ssid.getBandInfo());
        if (CollectionUtils.isEmpty(limits)) {
            logger.warn("Invalid empty ssidRateLimits for ssid {}", ssid.getName());
            return;
        }
        // An empty entry list returns before the AP lookup, and an empty AP list sends nothing.
        List<Ap> aps = apService.getApsBySiteAndWlanId(SiteHolder.getThreadSite(), ssid.getWlanId());
        if (CollectionUtils.isEmpty(aps)) {
            return;
        }
        for (Ap ap : aps) {
            for (SsidRateLimit limit : limits) {
                refreshRateLimitRecordByAp(ap, limit);
            }
        }
    }

    /**
     * Edits an SSID inside the site lock. It verifies that the stored SSID belongs to the site and
     * keeps its wlanId, checks band capacity, fills a second loaded copy, scores the change,
     * copies a portal from a same-named SSID and saves. After the lock it sends the edit record
     * when the level is above 0, invalidates guests at level 3, and resends rate limits when the
     * band or rate limit changed.
     */
    private OperationResponse modifySsidInternal(SsidVO entry) {
        Ssid oldSsid;
        Ssid updatedSsid;
        Integer refreshBasicInfo;
        Boolean needRefreshRateLimit = false;
        Ssid duplicatedSsid = null;
        String site = SiteHolder.getThreadSite();
        if(StringUtil.isEmpty(site)){
            logger.error("Failed to find current site to saveSsid");
            return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
        }

        synchronized (LockRegistry.getSiteLock(site)){
            if(!siteService.siteNameAlreadyExist(site)){
                logger.warn("Invalid sitName.");
                LockRegistry.removeSiteLock(site);
                return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }

            oldSsid = getSsid(entry.getId());
            // An edit cannot move an SSID to another WLAN group: a request naming a different
            // wlanId is rejected.
            if (oldSsid == null || !oldSsid.getWlanId().equals(entry.getWlanId()) || !belongsToSite(oldSsid, site)) {
                logger.warn("Invalid ssid or wlanId");
                return CommonResponses.INVALID_PARAMS;
            }

            // Capacity is checked against the stored band before any field is copied.
            ResErrorCode errCode = checkBandChange(entry.getWlanId(), entry.getBandInfo(), oldSsid.getBandInfo());
            if (!errCode.equals(ResErrorCode.SUCCESS)) {
                return new OperationResponse(errCode);
            }

            // load a separate copy to modify, so oldSsid keeps the stored values
            Ssid ssid = getSsid(entry.getId());
            OperationResponse response = fillModifiedSsid(entry, ssid, site);
            if (!response.success()) {
                return response;
            }

            // Scored against the untouched stored copy, so the level reflects exactly what this
            // request changed.
            refreshBasicInfo = computeChangeLevel(oldSsid, ssid);
            logger.debug("refreshBasicInfo is {}", refreshBasicInfo);

            // Band changes also trigger a rate limit resend, because the entries are built per
            // band.
            if (!ssid.getBandInfo().equals(oldSsid.getBandInfo()) || isRateLimitChanged(oldSsid.getRateLimit(), ssid.getRateLimit())) {
                needRefreshRateLimit = true;
            }

            // The portal follows the SSID name across the site. If a same-named SSID has a
            // different portal, this one takes it and the level is forced to 3, so the edit record
            // is sent and guests are invalidated.
            duplicatedSsid = findDuplicateSsid(ssid);
            if (duplicatedSsid != null && !StringUtil.isEqual(ssid.getPortalId(), duplicatedSsid.getPortalId())) {
                logger.info("Auto configure portal {} to ssid {}", duplicatedSsid.getPortalId(), ssid.getName());
                ssid.setPortalId(duplicatedSsid.getPortalId());
                refreshBasicInfo = 3;
            }

            ssid.setSite(site);
            // From here on the saved instance is used, and oldSsid, updatedSsid and the flags
            // captured inside the lock drive the record work after it.
            updatedSsid = ssidRepository.save(ssid);
            ssidOverrideService.refreshOverrideSsid(updatedSsid, 3, site);
            SiteHolder.needRefreshGlobalSetting(site);
        }

        // Level 1 and 2 edits send only the edit record; only level 3 also invalidates guests.
        if (refreshBasicInfo > 0) {
            ssidEcspApi.refreshEditSsidRecord(oldSsid, updatedSsid);
            if (refreshBasicInfo == 3) {
                guestService.invalidGuestsOfSsid(updatedSsid);
            }
        } else {
            logger.debug("no need to refresh ssid record.");
        }

        if (needRefreshRateLimit) {
            refreshRateLimitRecords(updatedSsid);
        } else {
            logger.debug("no need to refresh rate limit record.");
        }

        return CommonResponses.SUCCESS;
    }

    /**
     * Builds a per-AP entry from the shared rate limit. When the AP has an enabled override whose
     * index equals the entry's id, the entry carries the override's SSID name; the first such
     * override wins.
     */
    private SsidRateLimit copyRateLimitForAp(SsidRateLimit ssidRateLimit, Ap ap) {
        SsidRateLimit limit = new SsidRateLimit(ssidRateLimit);
        List<SsidOverride> overrides = ap.getSsidOverrides();
        if (CollectionUtils.isEmpty(overrides)) {
            return limit;
        }
        int rateLimitId = ssidRateLimit.getId();
        for (SsidOverride override : overrides) {
            if (override.getIndex() == rateLimitId && override.isEnable()) {
                logger.debug("refresh rate limit with override info.");
                limit.setSsidName(override.getSsid());
                break;
            }
        }
        return limit;
    }


    /**
     * Binds a MAC filter list and action to an SSID of this site under the lock and saves it. It
     * then refreshes the "macFilterAssoc" record, selected by a site and WLAN group query, from
     * the saved SSID. A mac list id that does not exist gives MAC_LIST_NOT_EXIST.
     */
    private OperationResponse applyMacFilterAssociation(MacFilterAssociationInfo entry) {
        String site = SiteHolder.getThreadSite();
        if(StringUtil.isEmpty(site)){
            logger.error("Failed to find current site to saveSsid");
            return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
        }

        Ssid ssid = null;
        synchronized (LockRegistry.getSiteLock(site)){
            if(!siteService.siteNameAlreadyExist(site)){
                logger.warn("Invalid sitName.");
                LockRegistry.removeSiteLock(site);
                return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }

            ssid = getSsid(entry.getId());
            if (ssid == null || !belongsToSite(ssid, site)) {
                logger.warn("Invalid ssidId {}", entry.getId());
                return CommonResponses.INVALID_PARAMS;
            }

            // A null list id skips the lookup, and the binding is cleared by the setters below.
            if (entry.getMacListId() != null) {
                StationMacList macList = stationMacListRepository.findOne(entry.getMacListId());
                if (macList == null) {
                    logger.warn("Invalid macListId {}", entry.getMacListId());
                    return new OperationResponse(ResErrorCode.MAC_LIST_NOT_EXIST);
                }
            }
            ssid.setMacFilterId(entry.getMacListId());
            ssid.setFilteringAction(entry.getFilterAction());
            ssidRepository.save(ssid);
            SiteHolder.needRefreshGlobalSetting(site);
        }

        // The record is refreshed after the lock is released, using the SSID as it was saved.
        Query query = SiteQueries.siteAndWlanQuery(SiteHolder.getThreadSite(), ssid.getWlanId());
        MacFilterAssocConfig recordData = messageObjectBuilder.createMacFilterAssocConfig(ssid);
        recordService.refreshRecord("macFilterAssoc", recordData, query);
        return CommonResponses.SUCCESS;
    }

    /**
     * Scheduler counterpart of applyMacFilterAssociation, but public. A profile id that does not
     * exist gives INVALID_PARAMS, and the record refreshed afterwards is "schedulerAssoc".
     */
    public OperationResponse setSchedulerAssociation(SchedulerAssociationInfo entry) {
        String site = SiteHolder.getThreadSite();
        if(StringUtil.isEmpty(site)){
            logger.error("Failed to find current site to saveSsid");
            return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
        }

        Ssid ssid = null;
        synchronized (LockRegistry.getSiteLock(site)){
            if(!siteService.siteNameAlreadyExist(site)){
                logger.warn("Invalid sitName.");
                LockRegistry.removeSiteLock(site);
                return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }

            ssid = getSsid(entry.getId());
            if (ssid == null || !belongsToSite(ssid, site)) {
                return CommonResponses.INVALID_PARAMS;
            }

            // A null profile id skips the lookup, so the binding is cleared.
            if (entry.getProfileId() != null) {
                Profile schedulerProfile = profileRepository.findOne(entry.getProfileId());
                if (schedulerProfile == null) {
                    logger.warn("Invalid profileId {}", entry.getProfileId());
                    return CommonResponses.INVALID_PARAMS;
                }
            }

            ssid.setSchedulerId(entry.getProfileId());
            ssid.setSchedulerAction(entry.getSchedulerAction());

            ssid = ssidRepository.save(ssid);
            SiteHolder.needRefreshGlobalSetting(site);
        }

        Query query = SiteQueries.siteAndWlanQuery(SiteHolder.getThreadSite(), ssid.getWlanId());
        SchedulerAssocConfig recordData = messageObjectBuilder.createSchedulerAssocConfig(ssid);
        recordService.refreshRecord("schedulerAssoc", recordData, query);
        return CommonResponses.SUCCESS;
    }

    @Override
    public List<Ssid> getSsidListByPortalId(String portalId) {
        return ssidRepository.findByPortalId(portalId);
    }

    /**
     * Compares RADIUS accounting for enterprise SSIDs. Both null means no change and one null
     * means a change. A null old enable flag counts as a change only when the new flag is set.
     * With both enabled, server address, secret, port and interim flag are compared, and the
     * interval only when interim updates were on. With both disabled, other fields are ignored.
     */
    private boolean isRadiusAccountingChanged(RadiusAccounting oRadiusAccounting,
                                              RadiusAccounting nRadiusAccounting) {
        if (oRadiusAccounting == null && nRadiusAccounting == null) {
            return false;
        }
        if (oRadiusAccounting == null || nRadiusAccounting == null) {
            return true;
        }
        if (oRadiusAccounting.getRadiusAccountingEnable() == null) {
            return nRadiusAccounting.getRadiusAccountingEnable() != null;
        }
        if (!oRadiusAccounting.getRadiusAccountingEnable().equals(nRadiusAccounting.getRadiusAccountingEnable())) {
            return true;
        }
        if (Boolean.TRUE.equals(oRadiusAccounting.getRadiusAccountingEnable())) {
            return !oRadiusAccounting.getAccountingServerIp().equals(nRadiusAccounting.getAccountingServerIp())
                    || !oRadiusAccounting.getAccountingServerPassword().equals(nRadiusAccounting.getAccountingServerPassword())
                    || !oRadiusAccounting.getAccountingServerPort().equals(nRadiusAccounting.getAccountingServerPort())
                    || !oRadiusAccounting.getInterimUpdateEnable().equals(nRadiusAccounting.getInterimUpdateEnable())
                    || (Boolean.TRUE.equals(oRadiusAccounting.getInterimUpdateEnable())) &&
                    (oRadiusAccounting.getInterimUpdateInterval().intValue() != nRadiusAccounting.getInterimUpdateInterval().intValue());
        }
        return false;
    }

    /**
     * Same rules for RADIUS MAC auth. When enabled, server address, secret, port, MAC format and
     * empty-password flag are compared.
     */
    private boolean isRadiusMacAuthChanged(RadiusMacAuth oRadiusMacAuth, RadiusMacAuth nRadiusMacAuth) {
        if (oRadiusMacAuth == null && nRadiusMacAuth == null) {
            return false;
        }
        if (oRadiusMacAuth == null || nRadiusMacAuth == null) {
            return true;
        }
        if (oRadiusMacAuth.getRadiusMacAuthEnable() == null) {
            return nRadiusMacAuth.getRadiusMacAuthEnable() != null;
        }
        if (!oRadiusMacAuth.getRadiusMacAuthEnable().equals(nRadiusMacAuth.getRadiusMacAuthEnable())) {
            return true;
        }
        if (Boolean.TRUE.equals(oRadiusMacAuth.getRadiusMacAuthEnable())) {
            return !oRadiusMacAuth.getAuthServerIp().equals(nRadiusMacAuth.getAuthServerIp())
                    || !oRadiusMacAuth.getAuthServerPassword().equals(nRadiusMacAuth.getAuthServerPassword())
                    || !oRadiusMacAuth.getAuthServerPort().equals(nRadiusMacAuth.getAuthServerPort())
                    || !oRadiusMacAuth.getMacFormat().equals(nRadiusMacAuth.getMacFormat())
                    || !oRadiusMacAuth.getEmptyPassword().equals(nRadiusMacAuth.getEmptyPassword());
        }
        return false;
    }
}
