/*
 * Manages scheduler profiles and their time slots for a site, stored in MongoDB, and provides the
 * JSON request handlers that wrap those operations. Each mutation reads the site from
 * SiteHolder.getThreadSite, takes that site's lock from LockRegistry, checks that the site still
 * exists, and then changes Profile and ProfileTime documents. It then builds a SchedulerConfig
 * with an action code (1 add, 2 delete, 3 edit) and hands it to RecordService under
 * "schedulerList". A profile's times are kept both as their own ProfileTime documents and in the
 * profile's time list, so adds and deletes update both. The request handlers read the "params"
 * object, validate it, convert it with applyTimeInfo where needed and delegate to the core
 * methods; the grid handlers count, page and map results into info objects for display.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eapsetting.SchedulerConfig;
import com.elranex.eap.domain.globalsetting.Profile;
import com.elranex.eap.domain.globalsetting.ProfileTime;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.monitor.globalsetting.model.ProfileInfo;
import com.elranex.eap.monitor.globalsetting.model.ProfileTimeInfo;
import com.elranex.eap.monitor.globalsetting.model.SchedulerAssociationApInfo;
import com.elranex.eap.monitor.globalsetting.repo.GlobalEnableRepository;
import com.elranex.eap.monitor.globalsetting.repo.MongoSequenceRepository;
import com.elranex.eap.monitor.globalsetting.repo.ProfileRepository;
import com.elranex.eap.monitor.globalsetting.repo.ProfileTimeRepository;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepository;
import com.elranex.eap.monitor.globalsetting.service.EapConfigFactory;
import com.elranex.eap.monitor.globalsetting.service.ProfileTimeService;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.monitor.monitor.service.ApService2;
import com.elranex.eap.monitor.record.service.RecordService;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.validation.BeanValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.validation.Validator;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Spring bean registered under the name "profileService". It implements the service interface of
 * the same simple name, so that interface is written fully qualified. Paged queries are inherited
 * from AbstractFilterService typed to Profile.
 */
@Component("profileService")
public class ProfileService extends AbstractFilterService<Profile> implements com.elranex.eap.monitor.globalsetting.service.ProfileService {
    @Autowired
    private ProfileRepository profileRepository;
    @Autowired
    private ProfileTimeRepository profileTimeRepository;
    /**
     * Supplies numeric ids from the named counters "profile" and "profileTime". Both kinds of
     * documents get their ids from here before their first save.
     */
    @Autowired
    private MongoSequenceRepository sequenceRepository;
    /**
     * Builds the SchedulerConfig change records. The first argument is the action code, then the
     * profile id, the affected time ids and the previous object, any of which may be null.
     */
    @Autowired
    private EapConfigFactory schedulerConfigService;
    @Autowired
    private SsidRepository ssidRepository;
    @Autowired
    private RecordService recordService;
    @Autowired
    private ApService2 apService;
    @Autowired
    private ApRepository apRepository;
    @Autowired
    private GlobalEnableRepository globalEnableRepository;
    /**
     * Used for site-scoped lookups and bulk updates that the repositories do not cover:
     * findProfileInSite, the id/name projection, and clearing profile references on Ssid
     * documents.
     */
    @Autowired
    private MongoTemplate mongoTemplate;
    @Autowired
    private ProfileTimeService profileTimeService;
    @Autowired
    private Validator validator;
    @Autowired
    private SiteRepository siteRepository;
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    public OperationResponse addProfile(String name,boolean sync) {
        String site = SiteHolder.getThreadSite();
        Integer id = null;
        if (StringUtil.isEmpty(site)) {
            logger.warn("Invalid site.");
            return new OperationResponse(ResErrorCode.INVALID_SITE);
        }
        synchronized (LockRegistry.getLock(site)) {
            if (siteRepository.findBySiteName(site) == null) {
                logger.warn("Site {} doesn't exist.", site);
                // A site that no longer exists has its lock object dropped from the registry
                // before returning. The same three-step pattern repeats in every locked mutation
                // below.
                LockRegistry.removeLock(site);
                return new OperationResponse(ResErrorCode.INVALID_SITE);
            }

            Profile scheduler = profileRepository.findByNameAndSite(name, site);
            // The limit check comes before the duplicate-name check. At the limit, even an
            // existing name is reported as PROFILE_LIMIT_EXCEEDED rather than
            // PROFILE_ALREADY_EXISTS.
            if(this.profileRepository.countBySite(SiteHolder.getThreadSite()) >= CommonResponses.MAX_PROFILE_COUNT) {
                return new OperationResponse(ResErrorCode.PROFILE_LIMIT_EXCEEDED);
            }
            if (scheduler != null) {
                return new OperationResponse(ResErrorCode.PROFILE_ALREADY_EXISTS, String.format("Profile %s is already existed", name), null);
            }
            scheduler = new Profile();
            scheduler.setName(name);
            scheduler.setSite(site);
            // The id is kept in the outer variable because the SchedulerConfig built after the
            // lock needs it.
            id = sequenceRepository.getSequenceStartNumber("profile");
            scheduler.setId(id);
            SiteHolder.setThreadSite(site);
            profileRepository.save(scheduler);
        }
        Map<String, Object> data = new HashMap<String, Object>();
        // The profile is read back by name after the lock is released. The id returned to the
        // caller comes from this stored document, and a missing document is reported as
        // OPERATION_FAILED.
        Profile newProfile = this.profileRepository.findByNameAndSite(name, site);
        if (newProfile == null) {
            return new OperationResponse(ResErrorCode.OPERATION_FAILED);
        }
        if (sync) {
            // action 1: add
            SchedulerConfig config = schedulerConfigService.createSchedulerConfig(Integer.valueOf(1), id, null, null);
            recordService.refreshRecord("schedulerList", config);
        }
        data.put("profileId", newProfile.getId());
        return new OperationResponse(ResErrorCode.SUCCESS, data);
    }

    @Override
    public OperationResponse delProfile(Integer schedulerId) {
        if (schedulerId == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETERS);
        }
        String site = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(site)) {
            logger.warn("Invalid site.");
            return new OperationResponse(ResErrorCode.INVALID_SITE);
        }
        SiteHolder.setThreadSite(site);
        synchronized (LockRegistry.getLock(site)) {
            if (siteRepository.findBySiteName(site) == null) {
                logger.warn("Site {} doesn't exist.", site);
                LockRegistry.removeLock(site);
                return new OperationResponse(ResErrorCode.INVALID_SITE);
            }
            Profile toDelete = findProfileInSite(schedulerId, site);
            if (toDelete == null) {
                return new OperationResponse(ResErrorCode.PROFILE_TO_DELETE_NOT_FOUND);
            } else {
                // Time documents are removed one by one before the profile itself. Once the
                // profile document is gone, its time list is no longer available to find them.
                List<ProfileTime> timeList = toDelete.getTimeList();
                if (timeList != null) {
                    for (ProfileTime time : timeList) {
                        profileTimeRepository.delete(time);
                    }
                }
                // action 2: delete
                SchedulerConfig config = schedulerConfigService.createSchedulerConfig(Integer.valueOf(2), schedulerId, null, toDelete);
                profileRepository.delete(schedulerId);

                // The update matches on both site and schedulerId. It sets schedulerId to null and
                // schedulerAction to false on every matching Ssid, so no SSID keeps pointing at
                // the deleted profile id.
                Query query = new Query();
                query.addCriteria(Criteria.where("site").is(site)).addCriteria(Criteria.where("schedulerId").is(schedulerId));
                Update update = new Update();
                update.set("schedulerId", null).set("schedulerAction", false);
                mongoTemplate.updateMulti(query, update, Ssid.class);
                recordService.refreshRecord("schedulerList", config);
            }
        }
        return CommonResponses.SUCCESS;
    }

    @Override
    public OperationResponse delProfileTime(Integer schedulerId, Integer timeId) {
        if (schedulerId == null || timeId == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETERS);
        }
        String site = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(site)) {
            logger.warn("Invalid site.");
            return new OperationResponse(ResErrorCode.INVALID_SITE);
        }
        SchedulerConfig config;
        SiteHolder.setThreadSite(site);
        synchronized (LockRegistry.getLock(site)) {
            if (siteRepository.findBySiteName(site) == null) {
                logger.warn("Site {} doesn't exist.", site);
                LockRegistry.removeLock(site);
                return new OperationResponse(ResErrorCode.INVALID_SITE);
            }
            Profile profile = findProfileInSite(schedulerId, site);
            // The time is looked up by id alone; the check that it belongs to this profile is the
            // list removal below.
            ProfileTime time = profileTimeRepository.findOne(timeId);
            if (profile == null || time == null) {
                return new OperationResponse(ResErrorCode.PROFILE_TIME_NOT_FOUND);
            }
            List<Integer> ids = new ArrayList<Integer>();
            ids.add(timeId);
            config = schedulerConfigService.createSchedulerConfig(Integer.valueOf(2), schedulerId, ids, null);
            List<ProfileTime> timeList = profile.getTimeList();
            // List.remove compares with ProfileTime.equals. When no list entry equals the loaded
            // time, the method returns OPERATION_FAILED before anything is deleted, and the record
            // built above is not published.
            boolean result = timeList.remove(time);
            if (!result) {
                return new OperationResponse(ResErrorCode.OPERATION_FAILED);
            }
            profileTimeRepository.delete(timeId);
            profile.setTimeList(timeList);
            profileRepository.save(profile);
        }

        recordService.refreshRecord("schedulerList", config);
        return CommonResponses.SUCCESS;
    }

    @Override
    public synchronized OperationResponse editProfileTime(Integer schedulerId, ProfileTime profileTime,boolean sync) {
        if (schedulerId == null || profileTime == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETERS);
        }

        String site = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(site)) {
            logger.warn("Invalid site.");
            return new OperationResponse(ResErrorCode.INVALID_SITE);
        }
        SchedulerConfig config = null;
        SiteHolder.setThreadSite(site);
        // action 3: edit, changed to 1 (add) when a new time is created
        Integer type = 3;
        List<Integer> ids = new ArrayList<Integer>();
        ProfileTime oldTime = null;
        Integer newId = null;
        synchronized (LockRegistry.getLock(site)) {
            if (siteRepository.findBySiteName(site) == null) {
                logger.warn("Site {} doesn't exist.", site);
                LockRegistry.removeLock(site);
                return new OperationResponse(ResErrorCode.INVALID_SITE);
            }
            Profile scheduler = findProfileInSite(schedulerId, site);
            if(scheduler==null){
                return new OperationResponse(ResErrorCode.PROFILE_TO_EDIT_NOT_FOUND);
            }
            List<ProfileTime> profileTimes = scheduler.getTimeList();
            if (profileTimes == null) {
                profileTimes = new ArrayList<>();
            }
            // edit an existing profile time
            if (profileTime.getId() != null) {
                // The id must be in this profile's time list. Otherwise a time belonging to
                // another profile could be overwritten through this one, so such an id yields
                // PROFILE_TIME_NOT_FOUND.
                boolean belongsToProfile = false;
                for (ProfileTime existing : profileTimes) {
                    if (profileTime.getId().equals(existing.getId())) {
                        belongsToProfile = true;
                        break;
                    }
                }
                if (!belongsToProfile) {
                    return new OperationResponse(ResErrorCode.PROFILE_TIME_NOT_FOUND);
                }
                // Duplicate check by toString. An entry identical to the incoming time, id
                // included, means nothing changed, and the scan stops. Otherwise each entry is
                // given the incoming id for a moment, so that only the schedule fields can differ.
                // For example, editing slot 5 to match slot 6 makes slot 6 with id 5 print the
                // same as the incoming time, which yields PROFILE_TIME_DUPLICATED.
                for (ProfileTime time : profileRepository.findOne(schedulerId).getTimeList()) {
                    if (time.toString().equals(profileTime.toString())) {
                        this.logger.debug("profiletime no change");
                        break;
                    }
                    Integer idTmp = time.getId();
                    time.setId(profileTime.getId());
                    if (time.toString().equals(profileTime.toString())) {
                        return new OperationResponse(ResErrorCode.PROFILE_TIME_DUPLICATED);
                    }
                    time.setId(idTmp);

                }
                // The stored version is loaded before the save so the edit record can carry the
                // previous values. The profile's name is attached to it for the same record.
                oldTime = profileTimeRepository.findOne(profileTime.getId());
                oldTime.setNameForOld(scheduler.getName());
                profileTimeRepository.save(profileTime);
                ids.add(profileTime.getId());
            }
            // add a new profile time
            else {
                // The count comes from the ProfileTime documents carrying this profileId, not from
                // the profile's list length.
                if(profileTimeRepository.countByProfileId(schedulerId)>=CommonResponses.MAX_PROFILE_TIME_COUNT) {
                    return new OperationResponse(ResErrorCode.PROFILE_TIME_LIMIT_EXCEEDED);
                }
                List<ProfileTime> profileTimes1 = scheduler.getTimeList();
                if(profileTimes1!=null) {
                    // The incoming new time has no id yet, so each existing entry's id is cleared
                    // before equals. This makes only the schedule fields decide. The id is put
                    // back after each comparison.
                    for (ProfileTime time1 : profileTimes1) {
                        Integer idTmp = time1.getId();
                        time1.setId(null);
                        if(time1.equals(profileTime)) {
                            return new OperationResponse(ResErrorCode.PROFILE_TIME_DUPLICATED);
                        }
                        time1.setId(idTmp);
                    }
                }
                // The new slot gets a sequence id and the site and profile id. It is saved as its
                // own document and also appended to the profile's list, which is then saved so
                // both stores agree.
                Integer id = sequenceRepository.getSequenceStartNumber("profileTime");
                profileTime.setId(id);
                profileTime.setSite(site);
                profileTime.setProfileId(scheduler.getId());
                profileTimeRepository.save(profileTime);
                profileTimes.add(profileTime);
                scheduler.setTimeList(profileTimes);
                profileRepository.save(scheduler);
                type = 1;
                newId = id;
                ids.add(newId);
            }
        }
        if(sync) {
            config = schedulerConfigService.createSchedulerConfig(type, schedulerId, ids, oldTime);
            recordService.refreshRecord("schedulerList", config);
        }
        return CommonResponses.SUCCESS;
    }

    @Override
    public List<Profile> getAll() {
        Iterator<Profile> iterator = profileRepository.findAll().iterator();
        List<Profile> profiles = new ArrayList<>();
        while (iterator.hasNext()) {
            profiles.add(iterator.next());
        }
        return profiles;
    }

    @Override
    public Profile getById(Integer profileId){
        return profileRepository.findOne(profileId);
    }

    @Override
    public OperationResponse editProfileName(Integer schedulerId, String name) {
        // action 3: edit
        Integer action = 3;
        Profile oldProfile;
        String site = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(site)) {
            logger.warn("Invalid site.");
            return new OperationResponse(ResErrorCode.INVALID_SITE);
        }
        synchronized (LockRegistry.getLock(site)) {
            if (siteRepository.findBySiteName(site) == null) {
                logger.warn("Site {} doesn't exist.", site);
                LockRegistry.removeLock(site);
                return new OperationResponse(ResErrorCode.INVALID_SITE);
            }
            // An id that is not in this site gives INVALID_PARAMETERS here, not a not-found code.
            Profile profile = findProfileInSite(schedulerId, site);
            if (profile == null) {
                return new OperationResponse(ResErrorCode.INVALID_PARAMETERS);
            }
            SiteHolder.setThreadSite(site);
            Profile profile1 = profileRepository.findByNameAndSite(name, site);
            if(profile1!=null && !schedulerId.equals(profile1.getId())) {
                return new OperationResponse(ResErrorCode.PROFILE_NAME_CONFLICT,String.format("Profile with name %s is already existed,can not rename.",name),null);
            }
            oldProfile = new Profile();
            oldProfile.setName(profile.getName());
            oldProfile.setId(profile.getId());
            profile.setName(name);
            profileRepository.save(profile);
        }
        SchedulerConfig config = schedulerConfigService.createSchedulerConfig(action, schedulerId, null, oldProfile);
        recordService.refreshRecord("schedulerList", config);
        return CommonResponses.SUCCESS;
    }

    @Override
    public ProfileTime getTimeById(Integer timeId){
        return profileTimeRepository.findOne(timeId);
    }

    @Override
    public boolean deleteAll() {
        this.profileRepository.deleteAll();
        this.profileTimeRepository.deleteAll();
        return true;
    }

    @Override
    public OperationResponse saveProfile(Profile newProfile,boolean sync) {
        if(newProfile==null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETERS);
        }
        OperationResponse res = this.addProfile(newProfile.getName(),sync);
        Object resultObj = res.getResult();
        if(resultObj==null || !(resultObj instanceof Map)) {
            return CommonResponses.SUCCESS;
        }
        Object idObj = ((Map) resultObj).get("profileId");
        if(idObj==null || !(idObj instanceof Integer)) {
            return CommonResponses.SUCCESS;
        }
        Integer id = (Integer)idObj;
        List<ProfileTime> profileTimes = newProfile.getTimeList();
        if(CollectionUtils.isEmpty(profileTimes)) {
            return CommonResponses.SUCCESS;
        }else {
            for(ProfileTime profileTime:profileTimes) {
                // Clearing the id sends each time down the add path of editProfileTime. That path
                // assigns a fresh sequence id and links the time to the new profile id.
                profileTime.setId(null);
                this.editProfileTime(id,profileTime,sync);
            }
        }
        return CommonResponses.SUCCESS;
    }

    @Override
    public void deleteBySite() {
        String site = SiteHolder.getThreadSite();
        List<Profile> profiles = profileRepository.findBySiteOrderByIdAsc(site);
        if(CollectionUtils.isEmpty(profiles)) {
            return;
        }
        for(Profile profile:profiles) {
            List<ProfileTime> profileTimes = profile.getTimeList();
            if(profileTimes!=null) {
                profileTimeRepository.delete(profileTimes);
            }
            profileRepository.delete(profile);
        }
    }

    /**
     * The getList overloads all delegate to getByFilters, passing null for the sort or filter
     * lists they do not take. An empty result is turned into null, so callers must check for null.
     */
    public List<Profile> getList(QueryPage queryPage){
        List<Profile> profiles=profileRepository.getByFilters(queryPage,null,null,null);
        if(profiles!=null&&!profiles.isEmpty()){
            return  profiles;
        }
        else {
            return null;
        }
    }

    public List<Profile> getList(QueryPage queryPage, QuerySort querySort){
        List<Profile> profiles=profileRepository.getByFilters(queryPage,querySort,null,null);
        if(profiles!=null&&!profiles.isEmpty()){
            return  profiles;
        }
        else {
            return null;
        }

    }

    public List<Profile> getList(QueryPage queryPage,List<QueryFilter> filters,List<QueryFilter> searchFilters){
        List<Profile> profiles=profileRepository.getByFilters(queryPage,null,filters,searchFilters);
        if(profiles!=null&&!profiles.isEmpty()){
            return  profiles;
        }
        else {
            return null;
        }
    }

    public List<Profile> getList(QueryPage queryPage, QuerySort querySort,List<QueryFilter> filters,List<QueryFilter> searchFilters){
        List<Profile> profiles=profileRepository.getByFilters(queryPage,querySort,filters,searchFilters);
        if(profiles!=null&&!profiles.isEmpty()){
            return  profiles;
        }
        else {
            return null;
        }
    }

    @Override
    public long count(List<QueryFilter> filters,List<QueryFilter> searchFilters){
        List<Profile> tunnels =profileRepository.getByFilters(null,null,filters,searchFilters);
        long totalNum=tunnels.size();
        return  totalNum;
    }

    @Override
    public List<Profile> getAllWithLazyLoad() {
        Query query = new Query();
        query.fields().include("id").include("name");
        query.with(new Sort(Sort.DEFAULT_DIRECTION,"id"));
        query.addCriteria(Criteria.where("site").is(SiteHolder.getThreadSite()));
        List<Profile> profiles = mongoTemplate.find(query, Profile.class);
        return profiles;
    }

    @Override
    public List<Profile> getAllBySite(String site) {
        return this.profileRepository.findBySiteOrderByIdAsc(site);
    }

    @Override
    public OperationResponse getGridSchedulerProfiles(ControlType type,JSONObject req) {
        JSONObject params = req.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        }
        QueryData queryData = (QueryData) JSONObject.toBean(params, QueryData.class);
        Grid grid = null;
        if (queryData == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETERS);
        }

        if (StringUtil.isEmpty(queryData.getSortName())) {
            queryData.setSortName("id");
        }

        grid = new Grid(queryData);
        grid.initFilters(queryData.getFilters());
        long totalRaws = count(grid.getFilters(), grid.getSearchFilters());
        grid.setTotalRows(totalRaws);

        List<Profile> profiles = getList(grid);
        if (profiles == null || profiles.isEmpty()) {
            return new OperationResponse(ResErrorCode.SUCCESS, grid);
        }
        List<ProfileInfo> profileInfos = new ArrayList<>();
        for (Profile profile : profiles) {
            ProfileInfo profileInfo = new ProfileInfo();
            profileInfo.setId(profile.getId());
            profileInfo.setName(profile.getName());
            profileInfos.add(profileInfo);
        }

        grid.setData(profileInfos);
        return new OperationResponse(ResErrorCode.SUCCESS, grid);
    }

    @Override
    public OperationResponse addSchedulerProfile(ControlType type,JSONObject req) {
        JSONObject params = req.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        }
        ProfileInfo profileInfo = (ProfileInfo) JSONObject.toBean(params, ProfileInfo.class);
        OperationResponse operationResponse = BeanValidator.validate(validator, profileInfo);
        if (!operationResponse.success()) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETERS);
        }
        return addProfile(profileInfo.getName(),true);
    }

    @Override
    public OperationResponse modifySchedulerProfile(ControlType type,JSONObject req) {
        JSONObject params = req.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        }
        ProfileInfo profileInfo = (ProfileInfo) JSONObject.toBean(params, ProfileInfo.class);
        OperationResponse operationResponse = BeanValidator.validate(validator, profileInfo);
        if (!operationResponse.success()) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETERS);
        }
        return editProfileName(profileInfo.getId(), profileInfo.getName());
    }

    @Override
    public OperationResponse deleteSchedulerProfile(ControlType type,JSONObject req) {
        JSONObject params = req.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        }
        // getInt yields a primitive int that is boxed here, so profileId cannot be null at this
        // point.
        Integer profileId = params.getInt("profileId");

        return delProfile(profileId);
    }

    @Override
    public OperationResponse getGridProfileTime(ControlType type,JSONObject req) {
        JSONObject params = req.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        }
        QueryData queryData = (QueryData) JSONObject.toBean(params, QueryData.class);
        Grid grid = new Grid(queryData);
        Integer id = null;
        try {
            id = Integer.parseInt(queryData.getFilters().get("profileId").toString());
        } catch (Exception e) {
            return new OperationResponse(ResErrorCode.SUCCESS, grid);
        }
        // The parsed Integer replaces the original filter value, so the query compares against a
        // number rather than a string.
        queryData.getFilters().put("profileId", id);
        grid.initFilters(queryData.getFilters());
        Long num = profileTimeService.count(grid);
        if (id == null) {
            return new OperationResponse(ResErrorCode.SUCCESS, grid);
        }
        Profile scheduler = findProfileInSite(id, SiteHolder.getThreadSite());
        if (scheduler == null) {
            return new OperationResponse(ResErrorCode.SUCCESS, grid);
        }
        grid.setTotalRows(num);
        List<ProfileTime> profileTimes = profileTimeService.getList(grid);
        if (profileTimes == null) {
            return new OperationResponse(ResErrorCode.SUCCESS, grid);
        }
        grid.setTotalRows(num);
        List<ProfileTimeInfo> profileTimeInfos = new ArrayList<>();
        // Offset of the first row on this page. For example, page 3 with 10 rows gives from = 20,
        // so the first row's index is 21.
        int from = (queryData.getCurrentPage() - 1) * queryData.getCurrentPageSize();
        for (int i = 0; i < profileTimes.size(); i++) {
            ProfileTime time = profileTimes.get(i);
            ProfileTimeInfo profileTimeInfo = new ProfileTimeInfo();
            profileTimeInfo.setIndex(i + 1 + from);
            profileTimeInfo.setId(time.getId());
            profileTimeInfo.setProfileId(id);
            profileTimeInfo.setProfileName(scheduler.getName());
            StringBuilder endTime = new StringBuilder();
            // Hours and minutes below 10 get a leading zero. For example, 7 and 5 become "07:05".
            endTime.append(time.getEndTimeH() < 10 ? "0" + time.getEndTimeH() : time.getEndTimeH()).append(":");
            endTime.append(time.getEndTimeM() < 10 ? "0" + time.getEndTimeM() : time.getEndTimeM());
            profileTimeInfo.setEndTime(endTime.toString());
            StringBuilder startTime = new StringBuilder();
            startTime.append(time.getStartTimeH() < 10 ? "0" + time.getStartTimeH() : time.getStartTimeH()).append(":");
            startTime.append(time.getStartTimeM() < 10 ? "0" + time.getStartTimeM() : time.getStartTimeM());
            profileTimeInfo.setStartTime(startTime.toString());

            // "Everyday" is shown as "Daily" and "Select Days" as "Custom"; any other stored day
            // type is shown as is.
            if (time.getDayType().equals("Everyday")) {
                profileTimeInfo.setDayType("Daily");
            } else if (time.getDayType().equals("Select Days")) {
                profileTimeInfo.setDayType("Custom");
            } else {
                profileTimeInfo.setDayType(time.getDayType());
            }
            profileTimeInfos.add(profileTimeInfo);
        }

        grid.setData(profileTimeInfos);

        return new OperationResponse(ResErrorCode.SUCCESS, grid);
    }

    @Override
    public OperationResponse getProfileTime(ControlType type,JSONObject req) {
        JSONObject params = req.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        }
        Integer profileId = params.getInt("profileId");
        Integer timeId = params.getInt("timeId");

        Profile scheduler = findProfileInSite(profileId, SiteHolder.getThreadSite());
        if (scheduler == null) {
            return CommonResponses.SUCCESS;
        }
        List<ProfileTime> profileTimes = scheduler.getTimeList();
        if (profileTimes == null){
            return CommonResponses.SUCCESS;
        }
        for(ProfileTime profileTime:profileTimes){
            if(profileTime.getId().equals(timeId)) {
                ProfileTimeInfo profileTime1 = new ProfileTimeInfo();
                profileTime1.setAllDay(profileTime.getAllDay());
                profileTime1.setDayFri(profileTime.getDayFri());
                profileTime1.setDayMon(profileTime.getDayMon());
                profileTime1.setDaySat(profileTime.getDaySat());
                profileTime1.setDaySun(profileTime.getDaySun());
                profileTime1.setDayThu(profileTime.getDayThu());
                profileTime1.setDayTue(profileTime.getDayTue());
                profileTime1.setDayWed(profileTime.getDayWed());
                profileTime1.setDayType(profileTime.getDayType());
                profileTime1.setEndTimeH(profileTime.getEndTimeH());
                profileTime1.setEndTimeM(profileTime.getEndTimeM());
                profileTime1.setStartTimeH(profileTime.getStartTimeH());
                profileTime1.setStartTimeM(profileTime.getStartTimeM());
                return new OperationResponse(ResErrorCode.SUCCESS, profileTime1);
            }
        }

        return CommonResponses.SUCCESS;
    }

    @Override
    public OperationResponse addProfileTime(ControlType type,JSONObject req) {
        JSONObject params = req.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        }
        ProfileTimeInfo profileTime = (ProfileTimeInfo) JSONObject.toBean(params, ProfileTimeInfo.class);
        OperationResponse operationResponse = BeanValidator.validate(validator, profileTime);
        if (!operationResponse.success()) {
            return operationResponse;
        }
        if (profileTime == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETERS);
        }
        Integer profileId = profileTime.getProfileId();
        if (profileId == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETERS);
        }
        ProfileTime time = new ProfileTime();
        // An applyTimeInfo error, such as an invalid range, is returned here before anything
        // reaches the store.
        OperationResponse applyResult = this.applyTimeInfo(profileTime,time);
        if (!applyResult.success()) {
            return applyResult;
        }
        return editProfileTime(profileId, time,true);
    }

    @Override
    public OperationResponse modifyProfileTime(ControlType type,JSONObject req) {
        JSONObject params = req.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        }
        ProfileTimeInfo profileTime = (ProfileTimeInfo) JSONObject.toBean(params, ProfileTimeInfo.class);
        OperationResponse operationResponse = BeanValidator.validate(validator, profileTime);
        if (!operationResponse.success()) {
            return operationResponse;
        }
        if (profileTime == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETERS);
        }
        Integer profileId = profileTime.getProfileId();
        if (profileId == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETERS);
        }
        ProfileTime time = this.getTimeById(profileTime.getId());
        if(time==null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETERS);
        }
        OperationResponse applyResult = this.applyTimeInfo(profileTime,time);
        if (!applyResult.success()) {
            return applyResult;
        }

        return editProfileTime(profileId, time,true);
    }

    @Override
    public OperationResponse deleteProfileTime(ControlType type,JSONObject req) {
        JSONObject params = req.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        }
        Integer profileId = params.getInt("profileId");
        Integer timeId = params.getInt("timeId");

        return delProfileTime(profileId, timeId);
    }

    @Override
    public OperationResponse getSchedulerProfileList(ControlType type, JSONObject req) {
        List<ProfileInfo> result = new ArrayList<>();
        List<Profile> profiles = this.getAllWithLazyLoad();
        Map<String,Object> resultMap = new HashMap<>();
        if(profiles!=null) {
            for (Profile scheduler : profiles) {
                ProfileInfo schedulerTmp = new ProfileInfo();
                schedulerTmp.setId(scheduler.getId());
                schedulerTmp.setName(scheduler.getName());
                result.add(schedulerTmp);
            }
        }
        resultMap.put("data",result);
        return new OperationResponse(ResErrorCode.SUCCESS, resultMap);
    }

    @Override
    public OperationResponse getGridSchedulerApInfo(ControlType type,JSONObject req) {
        JSONObject params = req.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        }
        QueryData queryData = (QueryData) JSONObject.toBean(params, QueryData.class);
        Grid grid = new Grid(queryData);
        if (queryData == null) {
            return new OperationResponse(ResErrorCode.SUCCESS, grid);
        }
        if (queryData.getSortName() == null || queryData.getSortName().equals("")) {
            queryData.setSortName("id");
        }

        grid.initFilters(queryData.getFilters());
        grid.initFilters("site", SiteHolder.getThreadSite(), QueryFilter.FilterType.eq);
        grid.initFilters("status", Integer.valueOf(2), QueryFilter.FilterType.lt);
        String[] searchStr = new String[] {"name","mac"};
        grid.initSearch(queryData.getSearchKey(), searchStr);
        long num = apService.count(grid.getFilters(), grid.getSearchFilters());
        grid.setTotalRows(num);
        List<Ap> aps = apService.getList(grid);
        if (aps == null || aps.isEmpty()) {
            return new OperationResponse(ResErrorCode.SUCCESS, grid);
        }

        List<SchedulerAssociationApInfo> apInfos = new ArrayList<>();
        int number = queryData.getCurrentPage();
        int pageSize = queryData.getCurrentPageSize();
        int from = (number - 1) * pageSize;
        int index = 1;
        for (Ap ap : aps) {
            SchedulerAssociationApInfo info = new SchedulerAssociationApInfo();
            info.setId(ap.getId());
            info.setIndex(from + (index++));
            info.setMac(ap.getMac());
            info.setName(ap.getName());
            info.setProfileId(ap.getSchedulerId());
            info.setSchedulerAction(ap.getSchedulerAction());
            apInfos.add(info);
        }

        grid.setData(apInfos);
        return new OperationResponse(ResErrorCode.SUCCESS, grid);
    }
    /**
     * Finds a profile only when both id and site match. Each mutation and lookup here uses it, so
     * an id from another site behaves as not found.
     */
    private Profile findProfileInSite(Integer profileId, String site) {
        Query query = new Query();
        query.addCriteria(Criteria.where("id").is(profileId)).addCriteria(Criteria.where("site").is(site));
        return mongoTemplate.findOne(query, Profile.class);
    }

    /**
     * Copies day and hour settings from request info onto a ProfileTime and checks the hour range.
     * dayType must be non-null, since a switch on a null String throws NullPointerException.
     * "Weekend" sets Saturday and Sunday; "Weekday" sets Monday to Friday; "Everyday" sets all
     * seven. Any other value copies each day flag, with null read as false.
     */
    private OperationResponse applyTimeInfo(ProfileTimeInfo profileTimeInfo,ProfileTime time) {
        if(profileTimeInfo==null || time ==null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETERS);
        }
        time.setDayType(profileTimeInfo.getDayType());
        switch (profileTimeInfo.getDayType()) {
            case "Weekend":
                time.setDaySat(true);
                time.setDaySun(true);
                time.setDayFri(false);
                time.setDayMon(false);
                time.setDayThu(false);
                time.setDayTue(false);
                time.setDayWed(false);
                break;
            case "Weekday":
                time.setDaySat(false);
                time.setDaySun(false);
                time.setDayFri(true);
                time.setDayMon(true);
                time.setDayThu(true);
                time.setDayTue(true);
                time.setDayWed(true);
                break;
            case "Everyday":
                time.setDayFri(true);
                time.setDayMon(true);
                time.setDaySat(true);
                time.setDaySun(true);
                time.setDayThu(true);
                time.setDayTue(true);
                time.setDayWed(true);
                break;
            default:
                time.setDayFri(profileTimeInfo.getDayFri()==null?false:profileTimeInfo.getDayFri());
                time.setDayMon(profileTimeInfo.getDayMon()==null?false:profileTimeInfo.getDayMon());
                time.setDaySat(profileTimeInfo.getDaySat()==null?false:profileTimeInfo.getDaySat());
                time.setDaySun(profileTimeInfo.getDaySun()==null?false:profileTimeInfo.getDaySun());
                time.setDayThu(profileTimeInfo.getDayThu()==null?false:profileTimeInfo.getDayThu());
                time.setDayTue(profileTimeInfo.getDayTue()==null?false:profileTimeInfo.getDayTue());
                time.setDayWed(profileTimeInfo.getDayWed()==null?false:profileTimeInfo.getDayWed());
                break;
        }
        time.setAllDay(profileTimeInfo.getAllDay());
        // All-day slots are fixed to 00:00–23:59 and any hours in the request are ignored.
        if(profileTimeInfo.getAllDay()==true) {
            time.setStartTimeH(0);
            time.setStartTimeM(0);
            time.setEndTimeH(23);
            time.setEndTimeM(59);
        }else {

            int endH = profileTimeInfo.getEndTimeH();
            int endM = profileTimeInfo.getEndTimeM();
            int startH = profileTimeInfo.getStartTimeH();
            int startM = profileTimeInfo.getStartTimeM();
            // The end must be strictly after the start on the same day. For example, 08:30–08:30
            // and 22:00–06:00 are rejected, while 08:30–17:00 passes. Day flags and allDay are
            // already written to time when this fails, but both callers return the error without
            // saving it.
            if (endH < startH || (endH == startH && endM <= startM)) {
                return new OperationResponse(ResErrorCode.INVALID_TIME_RANGE);
            } else {
                time.setStartTimeH(profileTimeInfo.getStartTimeH());
                time.setStartTimeM(profileTimeInfo.getStartTimeM());
                time.setEndTimeH(profileTimeInfo.getEndTimeH());
                time.setEndTimeM(profileTimeInfo.getEndTimeM());
            }
        }

        return CommonResponses.SUCCESS;
    }
}
