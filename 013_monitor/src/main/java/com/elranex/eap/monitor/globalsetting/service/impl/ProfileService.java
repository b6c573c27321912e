/*
 * Manages scheduler profiles and their time slots for each site in MongoDB, and turns JSON control
 * requests into calls on those operations. The request handlers read a "params" object, validate
 * or parse it, and pass the work to the core methods addProfile, delProfile, editProfileName,
 * editProfileTime and delProfileTime. Each core mutator takes the site from SiteHolder's thread
 * context, synchronises on the lock LockRegistry returns for that site, and checks again that the
 * site exists. It then changes the profile, time-slot or SSID documents and flags the site's
 * global setting for refresh. Afterwards it builds a SchedulerConfig through the message builder
 * and passes it to the record service under "schedulerList": always for deletes and renames, and
 * only when sendMessage is true for adds and time edits.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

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
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.monitor.globalsetting.model.ProfileInfo;
import com.elranex.eap.monitor.globalsetting.model.ProfileTimeInfo;
import com.elranex.eap.monitor.globalsetting.model.SchedulerAssociationApInfo;
import com.elranex.eap.monitor.globalsetting.repo.MongoSequenceRepository;
import com.elranex.eap.monitor.globalsetting.repo.ProfileRepository;
import com.elranex.eap.monitor.globalsetting.repo.ProfileTimeRepository;
import com.elranex.eap.monitor.globalsetting.service.MessageObjectBuilderI;
import com.elranex.eap.monitor.globalsetting.service.ProfileServiceI;
import com.elranex.eap.monitor.globalsetting.service.ProfileTimeServiceI;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.record.service.RecordServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.validation.BeanValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.validation.Validator;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.CollectionUtils;

@KeepClass
public class ProfileService extends AbstractFilterService<Profile> implements ProfileServiceI {

    @Autowired
    private ProfileRepository profileRepository;

    @Autowired
    private ProfileTimeRepository profileTimeRepository;

    /**
     * Source of integer ids. The "profile" sequence is used for new profiles and the "profileTime"
     * sequence for new time slots.
     */
    @Autowired
    private MongoSequenceRepository mongoSequenceRepository;

    /**
     * Builds the SchedulerConfig after each change. Callers pass a numeric type code, the profile
     * id, the affected slot ids and optionally a snapshot of the old profile or slot.
     */
    private MessageObjectBuilderI messageObjectBuilder;

    private RecordServiceI recordService;

    private ApServiceI apService;

    /**
     * Serves the site-scoped lookups in findProfileInSite and findProfileTimeInSite, the projected
     * query in getAllWithLazyLoad and the bulk SSID update in delProfile.
     */
    private MongoTemplate mongoTemplate;

    private ProfileTimeServiceI profileTimeService;

    private Validator validator;

    /**
     * Checked inside every site lock, so a site that disappears between reading the thread site
     * and taking the lock is rejected with INVALID_SITE.
     */
    @Autowired
    private SiteRepository siteRepository;

    private static final Logger logger = LoggerFactory.getLogger(ProfileService.class);


    public void setProfileRepository(ProfileRepository profileRepository) {
        this.profileRepository = profileRepository;
    }

    public void setProfileTimeRepository(ProfileTimeRepository profileTimeRepository) {
        this.profileTimeRepository = profileTimeRepository;
    }

    public void setMongoSequenceRepository(MongoSequenceRepository mongoSequenceRepository) {
        this.mongoSequenceRepository = mongoSequenceRepository;
    }

    public void setMessageObjectBuilder(MessageObjectBuilderI messageObjectBuilder) {
        this.messageObjectBuilder = messageObjectBuilder;
    }

    public void setRecordService(RecordServiceI recordService) {
        this.recordService = recordService;
    }

    public void setApService(ApServiceI apService) {
        this.apService = apService;
    }

    public void setMongoTemplate(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }

    public void setProfileTimeService(ProfileTimeServiceI profileTimeService) {
        this.profileTimeService = profileTimeService;
    }

    public void setValidator(Validator validator) {
        this.validator = validator;
    }

    public void setSiteRepository(SiteRepository siteRepository) {
        this.siteRepository = siteRepository;
    }

    /**
     * Creates a profile named name in the thread's site and returns its id under "profileId" in a
     * map result. Inside the lock it rejects a missing site, then a site already at
     * MAX_PROFILES_PER_SITE, then an existing name. Because the count check comes first, a full
     * site reports PROFILE_COUNT_LIMIT even for a duplicate name. After the lock it reloads the
     * profile to confirm the save and, if asked, sends a scheduler record.
     */
    @Override
    public OperationResponse addProfile(String name, boolean sendMessage) {
        // An empty site stops here, before any lock is taken or any repository is touched.
        String site = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(site)) {
            logger.warn("Invalid site.");
            return new OperationResponse(ResErrorCode.INVALID_SITE);
        }
        Integer newProfileId;
        // The count, the duplicate check, the id allocation and the save all run under this one
        // site lock, so concurrent calls that get the same lock object cannot overlap between the
        // check and the save.
        synchronized (LockRegistry.getLock(site)) {
            if (siteRepository.findBySiteName(site) == null) {
                logger.warn("Site {} doesn't exist.", site);
                // The site no longer exists, so its lock entry is removed from the registry before
                // returning. The other mutators use the same pattern.
                LockRegistry.removeLock(site);
                return new OperationResponse(ResErrorCode.INVALID_SITE);
            }
            Profile profile = profileRepository.findByNameAndSite(name, site);
            // The limit counts profiles that are already stored. With the limit at N, the (N+1)th
            // add fails and nothing is saved.
            if (profileRepository.countBySite(SiteHolder.getThreadSite())
                    >= CommonResponses.MAX_PROFILES_PER_SITE) {
                return new OperationResponse(ResErrorCode.PROFILE_COUNT_LIMIT);
            }
            if (profile != null) {
                return new OperationResponse(ResErrorCode.PROFILE_ALREADY_EXISTS
                        , String.format("Profile %s is already existed", name), null);
            }
            Profile newProfile = new Profile();
            newProfile.setName(name);
            newProfile.setSite(site);
            // The new id comes from the "profile" sequence. The same value is later passed to the
            // scheduler record.
            newProfileId = mongoSequenceRepository.getSequenceStartNumber("profile");
            newProfile.setId(newProfileId);
            profileRepository.save(newProfile);
            // Flags the site's global setting for refresh. Every successful mutator here does this
            // before it leaves the lock.
            SiteHolder.needRefreshGlobalSetting(site);
        }

        // This read happens outside the lock. A null here is reported as FAILED, even though the
        // save above has already run.
        Profile profile = profileRepository.findByNameAndSite(name, site);
        if (profile == null) {
            return new OperationResponse(ResErrorCode.FAILED);
        }
        if (sendMessage) {
            // Type code 1 is sent with the new id and no slot ids or old profile. editProfileTime
            // sends the same code on its add branch.
            SchedulerConfig schedulerConfig = messageObjectBuilder.createSchedulerConfig(1
                    , newProfileId, null, null);

            recordService.refreshRecord("schedulerList", schedulerConfig);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("profileId", profile.getId());
        return new OperationResponse(ResErrorCode.SUCCESS, result);
    }

    /**
     * Deletes a profile and its time slot documents, and clears the scheduler reference on every
     * SSID in the site that pointed to it. Unlike the other mutators, it refreshes the record
     * while still holding the lock. A null id is rejected before the site is resolved.
     */
    @Override
    public OperationResponse delProfile(Integer id) {
        if (id == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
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
            // The profile is looked up by id and site together, so an id that belongs to another
            // site is reported as PROFILE_NOT_FOUND.
            Profile profile = findProfileInSite(id, site);
            if (profile == null) {
                return new OperationResponse(ResErrorCode.PROFILE_NOT_FOUND);
            }
            // Slots are stored as separate documents and are removed one by one before the profile
            // itself. A null time list skips this step.
            List<ProfileTime> times = profile.getTimeList();
            if (times != null) {
                for (ProfileTime time : times) {
                    profileTimeRepository.delete(time);
                }
            }
            // The config is built while the profile still exists. The loaded profile is passed as
            // the last argument, and type code 2 is used, the same code delProfileTime uses.
            SchedulerConfig schedulerConfig = messageObjectBuilder.createSchedulerConfig(2, id
                    , null, profile);
            profileRepository.delete(id);
            // A single updateMulti sets schedulerId to null on every SSID of this site that
            // referenced the deleted id. Without it, SSIDs would keep an id that no profile has.
            Query query = new Query();
            query.addCriteria(Criteria.where("site").is(site))
                    .addCriteria(Criteria.where("schedulerId").is(id));
            Update update = new Update();
            update.set("schedulerId", null);
            mongoTemplate.updateMulti(query, update, Ssid.class);
            SiteHolder.needRefreshGlobalSetting(site);
            recordService.refreshRecord("schedulerList", schedulerConfig);
        }
        return CommonResponses.SUCCESS;
    }

    /**
     * Removes one time slot from a profile. The slot must match the slot id, the profile id and
     * the site. Both the standalone ProfileTime document and the entry in the profile's embedded
     * list are removed, and the profile is saved with the shorter list.
     */
    @Override
    public OperationResponse delProfileTime(Integer profileId, Integer profileTimeId) {
        if (profileId == null || profileTimeId == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        String site = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(site)) {
            logger.warn("Invalid site.");
            return new OperationResponse(ResErrorCode.INVALID_SITE);
        }
        SchedulerConfig schedulerConfig;
        synchronized (LockRegistry.getLock(site)) {
            if (siteRepository.findBySiteName(site) == null) {
                logger.warn("Site {} doesn't exist.", site);
                LockRegistry.removeLock(site);
                return new OperationResponse(ResErrorCode.INVALID_SITE);
            }
            Profile profile = findProfileInSite(profileId, site);
            // Matching on profileId as well as the slot id means a slot id that belongs to another
            // profile counts as not found. A missing profile and a missing slot both return
            // PROFILE_TIME_NOT_FOUND.
            ProfileTime profileTime = findProfileTimeInSite(profileTimeId, profileId, site);
            if (profile == null || profileTime == null) {
                return new OperationResponse(ResErrorCode.PROFILE_TIME_NOT_FOUND);
            }
            List<Integer> ids = new ArrayList<>();
            ids.add(profileTimeId);
            // The config lists only the removed slot id and passes no old object.
            schedulerConfig = messageObjectBuilder.createSchedulerConfig(2, profileId
                    , ids, null);
            List<ProfileTime> times = profile.getTimeList();
            // remove finds the list entry through ProfileTime.equals against the document just
            // loaded. If no entry matches, nothing is deleted and FAILED is returned.
            if (!times.remove(profileTime)) {
                return new OperationResponse(ResErrorCode.FAILED);
            }
            profileTimeRepository.delete(profileTimeId);
            profile.setTimeList(times);
            profileRepository.save(profile);
            SiteHolder.needRefreshGlobalSetting(site);
        }

        // Runs after the lock is released. Every path that reaches here has set schedulerConfig
        // inside the lock.
        recordService.refreshRecord("schedulerList", schedulerConfig);
        return CommonResponses.SUCCESS;
    }


    /**
     * Adds a time slot when profileTime has no id, otherwise overwrites the stored slot with that
     * id. type starts at 3 for the edit path and becomes 1 on the add path. ids collects the
     * affected slot id. oldTime holds the stored slot from before an edit so it can go into the
     * scheduler record.
     */
    @Override
    public OperationResponse editProfileTime(Integer id, ProfileTime profileTime
            , boolean sendMessage) {
        if (id == null || profileTime == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        String site = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(site)) {
            logger.warn("Invalid site.");
            return new OperationResponse(ResErrorCode.INVALID_SITE);
        }
        Integer type = 3;
        List<Integer> ids = new ArrayList<>();
        ProfileTime oldTime = null;
        synchronized (LockRegistry.getLock(site)) {
            if (siteRepository.findBySiteName(site) == null) {
                logger.warn("Site {} doesn't exist.", site);
                LockRegistry.removeLock(site);
                return new OperationResponse(ResErrorCode.INVALID_SITE);
            }
            Profile profile = findProfileInSite(id, site);
            if (profile == null) {
                return new OperationResponse(ResErrorCode.TIME_PROFILE_NOT_FOUND);
            }
            // The embedded list comes from a second read of the profile by id alone. A null list
            // starts empty so a new slot can be appended to it.
            List<ProfileTime> time = profileRepository.findOne(id).getTimeList();
            if (time == null) {
                time = new ArrayList<>();
            }
            // A slot without an id is a new slot. The limit counts the ProfileTime documents
            // stored for this profile, not the embedded list, and it is checked before anything is
            // written.
            if (profileTime.getId() == null) {
                //新增
                if (profileTimeRepository.countByProfileId(id)
                        >= CommonResponses.MAX_TIMES_PER_PROFILE) {
                    return new OperationResponse(ResErrorCode.PROFILE_TIME_COUNT_LIMIT);
                }
                // Duplicate check: each existing slot's id is set to null so that equals compares
                // only schedule fields against the incoming slot, which has no id yet. The id is
                // put back after each comparison that does not match. A match returns
                // PROFILE_TIME_DUPLICATED before any sequence number is used.
                List<ProfileTime> pt = profile.getTimeList();
                if (pt != null) {
                    for (ProfileTime p : pt) {
                        Integer temp = p.getId();
                        p.setId(null);
                        if (p.equals(profileTime)) {
                            return new OperationResponse(ResErrorCode.PROFILE_TIME_DUPLICATED);
                        }
                        p.setId(temp);
                    }
                }
                // The new slot takes the next "profileTime" sequence number and is stamped with
                // the site and its owning profile. It is then saved as its own document and
                // appended to the profile's list.
                Integer nextId = mongoSequenceRepository.getSequenceStartNumber("profileTime");
                profileTime.setId(nextId);
                profileTime.setSite(site);
                profileTime.setProfileId(profile.getId());
                profileTimeRepository.save(profileTime);
                time.add(profileTime);
                // The list from the second read replaces the profile's list, so the profile
                // document saved next embeds the new slot.
                profile.setTimeList(time);
                profileRepository.save(profile);
                type = 1;
                ids.add(nextId);
            } else {
                // 修改
                oldTime = findProfileTimeInSite(profileTime.getId(), id, site);
                // Edit path: the slot must already exist under this profile and site. oldTime is a
                // separate copy fetched from the database, so it keeps the values stored before
                // this edit even when the caller changed a loaded copy.
                if (oldTime == null) {
                    return new OperationResponse(ResErrorCode.PROFILE_TIME_NOT_FOUND);
                }
                // Slots are compared by toString. If an existing slot prints the same as the
                // incoming one, nothing changed and the scan stops. Otherwise each slot is given
                // the incoming id for a moment. If it then prints the same, another slot already
                // has these settings and the edit is refused. Because of the id swap, two slots
                // that differ only in id compare equal.
                Profile profile1 = profileRepository.findOne(id);
                if (profile1 != null) {
                    List<ProfileTime> pt = profile1.getTimeList();
                    if (!CollectionUtils.isEmpty(pt)) {
                        for (ProfileTime p : pt) {
                            if (p.toString().equals(profileTime.toString())) {
                                logger.debug("profiletime no change");
                                break;
                            }
                            Integer temp = p.getId();
                            p.setId(profileTime.getId());
                            if (p.toString().equals(profileTime.toString())) {
                                return new OperationResponse(ResErrorCode.PROFILE_TIME_DUPLICATED);
                            }
                            p.setId(temp);
                        }
                    }
                }
                if (oldTime != null) {
                    // Puts the profile's name on the old snapshot. The snapshot is passed to the
                    // message builder as the last argument.
                    oldTime.setNameForOld(profile.getName());
                }
                // The edit path saves only the standalone slot document. The profile's embedded
                // list is not rewritten here.
                profileTimeRepository.save(profileTime);
                ids.add(profileTime.getId());
            }
            SiteHolder.needRefreshGlobalSetting(site);
        }

        // Built after the lock from the type code, the profile id, the affected slot id and, for
        // edits, the old slot. For adds, oldTime stays null.
        if (sendMessage) {
            //生成scheduler_config对象
            SchedulerConfig schedulerConfig = messageObjectBuilder
                    .createSchedulerConfig(type, id, ids, oldTime);

            recordService.refreshRecord("schedulerList", schedulerConfig);
        }

        return CommonResponses.SUCCESS;
    }

    /**
     * Copies every profile from every site out of the repository's iterable into a new list, with
     * no site filter.
     */
    @Override
    public List<Profile> getAll() {
        Iterator<Profile> it = profileRepository.findAll().iterator();
        List<Profile> profiles = new ArrayList<>();
        while (it.hasNext()) {
            profiles.add(it.next());
        }
        return profiles;
    }


    /**
     * Looks up by id alone, not scoped to the thread site.
     */
    @Override
    public Profile getById(Integer profileId) {
        return profileRepository.findOne(profileId);
    }


    /**
     * Renames a profile in the thread site. A name clash is reported only when a different profile
     * owns newName, so renaming a profile to its own current name succeeds. old is a separate
     * object that holds only the previous name and id. It is sent with type code 3 after the lock.
     */
    @Override
    public OperationResponse editProfileName(Integer id, String newName) {
        String site = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(site)) {
            logger.warn("Invalid site.");
            return new OperationResponse(ResErrorCode.INVALID_SITE);
        }
        Profile old;
        synchronized (LockRegistry.getLock(site)) {
            if (siteRepository.findBySiteName(site) == null) {
                logger.warn("Site {} doesn't exist.", site);
                LockRegistry.removeLock(site);
                return new OperationResponse(ResErrorCode.INVALID_SITE);
            }
            Profile profile = findProfileInSite(id, site);
            if (profile == null) {
                return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
            }
            Profile profile1 = profileRepository.findByNameAndSite(newName, site);
            // Comparing ids rather than just checking for a non-null result is what lets a profile
            // keep its own name.
            if (profile1 != null && !id.equals(profile1.getId())) {
                return new OperationResponse(ResErrorCode.PROFILE_NAME_CONFLICT
                        , String.format("Profile with name %s is already existed," +
                                "can not rename.", newName), null);
            }
            old = new Profile();
            old.setName(profile.getName());
            old.setId(profile.getId());
            profile.setName(newName);
            profileRepository.save(profile);
            SiteHolder.needRefreshGlobalSetting(site);
        }

        int type = 3;
        //生成scheduler_config对象
        SchedulerConfig schedulerConfig = messageObjectBuilder
                .createSchedulerConfig(type, id, null, old);
        recordService.refreshRecord("schedulerList", schedulerConfig);
        return CommonResponses.SUCCESS;
    }

    @Override
    public ProfileTime getTimeById(Integer id) {
        return profileTimeRepository.findOne(id);
    }

    /**
     * Clears both collections for all sites. It takes no site lock, sends no scheduler record, and
     * returns true once both deletes finish.
     */
    @Override
    public boolean deleteAll() {
        profileRepository.deleteAll();
        profileTimeRepository.deleteAll();
        return true;
    }

    /**
     * Recreates a full profile. It first adds the profile by name. If that returns a map with an
     * Integer "profileId", it adds each of the profile's slots through editProfileTime. The
     * responses of addProfile and of each slot add are not passed back, so SUCCESS is returned
     * whenever profile is non-null.
     */
    @Override
    public OperationResponse saveProfile(Profile profile, boolean sendMessage) {
        if (profile == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }

        OperationResponse operationResponse = this.addProfile(profile.getName(), sendMessage);
        Object retData = operationResponse.getResult();
        if (retData != null && retData instanceof Map) {
            Object tempValue = ((Map) retData).get("profileId");
            if (tempValue != null && tempValue instanceof Integer) {
                int profileId = (Integer) tempValue;
                List<ProfileTime> profileTimes = profile.getTimeList();

                if (!CollectionUtils.isEmpty(profileTimes)) {
                    for (ProfileTime pt : profileTimes) {
                        // Clearing the id sends editProfileTime down its add path, which assigns a
                        // new id from the sequence and links the slot to the new profile.
                        pt.setId(null);
                        this.editProfileTime(profileId, pt, sendMessage);
                    }
                }
            }
        }

        return CommonResponses.SUCCESS;
    }

    /**
     * Removes every profile in the thread's site together with its slot documents. It takes no
     * site lock, does no SSID cleanup and sends no scheduler records.
     */
    @Override
    public void deleteBySite() {
        String site = SiteHolder.getThreadSite();
        List<Profile> profileList = profileRepository.findBySiteOrderByIdAsc(site);
        if (!CollectionUtils.isEmpty(profileList)) {
            for (Profile profile : profileList) {
                List<ProfileTime> times = profile.getTimeList();
                if (times != null) {
                    profileTimeRepository.delete(times);
                }
                profileRepository.delete(profile);
            }
        }
    }

    /**
     * Each getList overload passes to getByFilters whatever sort and filters it takes and null for
     * the rest. An empty result is turned into null, so callers test for null, not for emptiness.
     */
    public List<Profile> getList(QueryPage queryPage) {
        List<Profile> retData = profileRepository.getByFilters(queryPage, null
                , null, null);
        if (retData == null || retData.isEmpty()) {
            retData = null;
        }
        return retData;
    }

    public List<Profile> getList(QueryPage queryPage, QuerySort querySort) {
        List<Profile> retData = profileRepository.getByFilters(queryPage, querySort
                , null, null);
        if (retData == null || retData.isEmpty()) {
            retData = null;
        }
        return retData;
    }

    public List<Profile> getList(QueryPage queryPage, List<QueryFilter> filters
            , List<QueryFilter> searchFilters) {
        List<Profile> retData = profileRepository.getByFilters(queryPage, null
                , filters, searchFilters);
        if (retData == null || retData.isEmpty()) {
            retData = null;
        }
        return retData;
    }

    public List<Profile> getList(QueryPage queryPage, QuerySort querySort
            , List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        List<Profile> retData = profileRepository.getByFilters(queryPage, querySort
                , filters, searchFilters);
        if (retData == null || retData.isEmpty()) {
            retData = null;
        }
        return retData;
    }

    /**
     * Counts with the same filter and search lists that getList uses, so a grid's total matches
     * the pages it is given.
     */
    @Override
    public long count(List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        return profileRepository.countByFilters(filters, searchFilters);
    }

    /**
     * Returns only the id and name of the thread site's profiles, in ascending id order. The field
     * projection means the embedded time lists are not loaded.
     */
    @Override
    public List<Profile> getAllWithLazyLoad() {
        Query query = new Query();
        query.fields().include("id").include("name");
        query.with(new Sort(Sort.DEFAULT_DIRECTION, "id"));
        String site = SiteHolder.getThreadSite();
        query.addCriteria(Criteria.where("site").is(site));
        return mongoTemplate.find(query, Profile.class);
    }

    @Override
    public List<Profile> getAllBySite(String site) {
        return profileRepository.findBySiteOrderByIdAsc(site);
    }

    /**
     * Pages profiles for a grid. It parses params into QueryData and defaults the sort column to
     * id. It sets the total from count over the grid's filters, then fills the grid with id and
     * name pairs. An empty page returns a grid that has only its total set.
     */
    @Override
    public OperationResponse getGridSchedulerProfiles(ControlType controlType
            , JSONObject jsonObject) {
        JSONObject params = jsonObject.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }
        QueryData queryData = JsonUtils.fromJson(params.toString(), QueryData.class);
        Grid grid = null;
        if (queryData == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        if (StringUtil.isEmpty(queryData.getSortName())) {
            queryData.setSortName("id");
        }

        //设置分页参数和过滤
        grid = new Grid(queryData);
        grid.initFilters(queryData.getFilters());
        grid.setTotalRows(count(grid.getFilters(), grid.getSearchFilters()));

        List<Profile> profiles = getList(grid);
        if (profiles == null || profiles.isEmpty()) {
            return new OperationResponse(ResErrorCode.SUCCESS, grid);
        }

        ArrayList<ProfileInfo> profileInfos = new ArrayList<>();
        for (Profile p : profiles) {
            ProfileInfo profileInfo = new ProfileInfo();
            profileInfo.setId(p.getId());
            profileInfo.setName(p.getName());
            profileInfos.add(profileInfo);
        }
        grid.setData(profileInfos);
        return new OperationResponse(ResErrorCode.SUCCESS, grid);
    }

    /**
     * Creates a profile from a validated ProfileInfo and always sends the scheduler record. Any
     * validation failure is reported as INVALID_PARAMETER instead of the validator's own response.
     */
    @Override
    public OperationResponse addSchedulerProfile(ControlType controlType
            , JSONObject jsonObject) {
        JSONObject params = jsonObject.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }
        ProfileInfo profileInfo = JsonUtils.fromJson(params.toString(), ProfileInfo.class);
        OperationResponse operationResponse = BeanValidator.validate(validator, profileInfo);
        if (!operationResponse.success()) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        OperationResponse response = addProfile(profileInfo.getName(), true);
        return response;
    }

    /**
     * Renames the profile given by the request's id. Validation failures become INVALID_PARAMETER,
     * and the rest of the checking is left to editProfileName.
     */
    @Override
    public OperationResponse modifySchedulerProfile(ControlType controlType
            , JSONObject jsonObject) {
        JSONObject params = jsonObject.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }
        ProfileInfo profileInfo = JsonUtils.fromJson(params.toString(), ProfileInfo.class);
        OperationResponse operationResponse = BeanValidator.validate(validator, profileInfo);
        if (!operationResponse.success()) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        OperationResponse response = editProfileName(profileInfo.getId(), profileInfo.getName());
        return response;
    }

    @Override
    public OperationResponse deleteSchedulerProfile(ControlType controlType
            , JSONObject jsonObject) {
        JSONObject params = jsonObject.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }
        // getInt throws JSONException when profileId is missing or not numeric, so that case ends
        // in an exception rather than a response code.
        int profileId = params.getInt("profileId");
        OperationResponse response = delProfile(profileId);
        return response;
    }

    /**
     * Pages the time slots of one profile, selected by the "profileId" filter. It returns an empty
     * SUCCESS grid when the filter is unusable or the profile is not in the thread site. Each row
     * carries zero-padded start and end times and a display form of the day type.
     */
    @Override
    public OperationResponse getGridProfileTime(ControlType controlType
            , JSONObject jsonObject) {
        JSONObject params = jsonObject.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }
        QueryData queryData = JsonUtils.fromJson(params.toString(), QueryData.class);
        Grid grid = new Grid(queryData);
        Integer id = null;
        //profile id不存在会产生异常
        try {
            // A missing or non-numeric profileId filter lands in the catch and returns an empty
            // SUCCESS grid. The parsed Integer is then written back, so the filter holds a number
            // rather than the original text.
            id = Integer.parseInt(queryData.getFilters().get("profileId").toString());
        } catch (Exception e) {
            return new OperationResponse(ResErrorCode.SUCCESS, grid);
        }
        queryData.getFilters().put("profileId", id);
        grid.initFilters(queryData.getFilters());
        // The total is counted before the profile is confirmed to belong to the thread site. It is
        // set on the grid only after that check passes.
        Long total = profileTimeService.count(grid);

        if (id == null) {
            return new OperationResponse(ResErrorCode.SUCCESS, grid);
        }
        Profile profile = findProfileInSite(id, SiteHolder.getThreadSite());
        if (profile == null) {
            return new OperationResponse(ResErrorCode.SUCCESS, grid);
        }
        grid.setTotalRows(total);
        List<ProfileTime> times = profileTimeService.getList(grid);
        if (times == null) {
            return new OperationResponse(ResErrorCode.SUCCESS, grid);
        }
        grid.setTotalRows(total);
        ArrayList<ProfileTimeInfo> profileTimeInfos = new ArrayList<>();
        // Rows are numbered across pages. With currentPage 3 and currentPageSize 10, index is 20
        // and the first row gets 21.
        int index = ((queryData.getCurrentPage() - 1) * queryData.getCurrentPageSize());
        for (int i = 0; i < times.size(); i++) {
            ProfileTime time = times.get(i);
            ProfileTimeInfo profileTimeInfo = new ProfileTimeInfo();
            profileTimeInfo.setIndex(i + 1 + index);
            profileTimeInfo.setId(time.getId());
            profileTimeInfo.setProfileId(id);
            profileTimeInfo.setProfileName(profile.getName());
            // Times are formatted as HH:MM by adding a leading zero below 10. For example, hour 9
            // and minute 5 give "09:05", and hour 17 and minute 30 give "17:30".
            profileTimeInfo.setEndTime((time.getEndTimeH() < 10 ?
                    "0" + time.getEndTimeH() : time.getEndTimeH()) + ":"
                    + (time.getEndTimeM() < 10 ?
                    "0" + time.getEndTimeM() : time.getEndTimeM()));
            profileTimeInfo.setStartTime((time.getStartTimeH() < 10 ?
                    "0" + time.getStartTimeH() : time.getStartTimeH()) + ":"
                    + (time.getStartTimeM() < 10 ?
                    "0" + time.getStartTimeM() : time.getStartTimeM()));
            // The stored values "Everyday" and "Select Days" are shown as "Daily" and "Custom".
            // Other values pass through unchanged. A null day type throws here.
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
    public OperationResponse getProfileTime(ControlType controlType, JSONObject jsonObject) {
        JSONObject params = jsonObject.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }
        Integer profileId = params.getInt("profileId");
        Integer timeId = params.getInt("timeId");
        Profile profile = findProfileInSite(profileId, SiteHolder.getThreadSite());
        if (profile == null) {
            return CommonResponses.SUCCESS;
        }
        List<ProfileTime> times = profile.getTimeList();
        if (times == null) {
            return CommonResponses.SUCCESS;
        }
        ProfileTimeInfo profileTimeInfo = null;
        for (ProfileTime time : times) {
            if (time.getId().equals(timeId)) {
                profileTimeInfo = new ProfileTimeInfo();
                profileTimeInfo.setAllDay(time.getAllDay());
                profileTimeInfo.setDayFri(time.getDayFri());
                profileTimeInfo.setDayMon(time.getDayMon());
                profileTimeInfo.setDaySat(time.getDaySat());
                profileTimeInfo.setDaySun(time.getDaySun());
                profileTimeInfo.setDayThu(time.getDayThu());
                profileTimeInfo.setDayTue(time.getDayTue());
                profileTimeInfo.setDayWed(time.getDayWed());
                profileTimeInfo.setDayType(time.getDayType());
                profileTimeInfo.setEndTimeH(time.getEndTimeH());
                profileTimeInfo.setEndTimeM(time.getEndTimeM());
                profileTimeInfo.setStartTimeH(time.getStartTimeH());
                profileTimeInfo.setStartTimeM(time.getStartTimeM());
                break;
            }
        }
        if (profileTimeInfo == null) {
            return CommonResponses.SUCCESS;
        }
        return new OperationResponse(ResErrorCode.SUCCESS, profileTimeInfo);
    }

    /**
     * Builds a new ProfileTime from the request with applyTimeInfo and passes it to
     * editProfileTime. Because the slot has no id, editProfileTime takes its add path and assigns
     * the id, site and profile id. Validator failures are returned as they are.
     */
    @Override
    public OperationResponse addProfileTime(ControlType controlType, JSONObject jsonObject) {
        JSONObject params = jsonObject.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }
        ProfileTimeInfo profileTimeInfo = JsonUtils.fromJson(params.toString()
                , ProfileTimeInfo.class);
        OperationResponse response = BeanValidator.validate(validator, profileTimeInfo);
        if (!response.success()) {
            return response;
        }
        if (profileTimeInfo == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        Integer profileId = profileTimeInfo.getProfileId();
        if (profileId == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        ProfileTime profileTime = new ProfileTime();
        OperationResponse timeResponse = applyTimeInfo(profileTimeInfo, profileTime);
        if (!timeResponse.success()) {
            return timeResponse;
        }
        OperationResponse operationResponse = editProfileTime(profileId, profileTime, true);
        return operationResponse;
    }

    /**
     * Loads the stored slot by id, profile and site, and overwrites its day and time fields from
     * the request. It keeps its id, so editProfileTime takes the edit path and fetches its own
     * copy of the stored slot to use as oldTime.
     */
    @Override
    public OperationResponse modifyProfileTime(ControlType controlType, JSONObject jsonObject) {
        JSONObject params = jsonObject.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }
        ProfileTimeInfo profileTimeInfo = JsonUtils.fromJson(params.toString()
                , ProfileTimeInfo.class);
        OperationResponse response = BeanValidator.validate(validator, profileTimeInfo);
        if (!response.success()) {
            return response;
        }
        if (profileTimeInfo == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        Integer profileId = profileTimeInfo.getProfileId();
        if (profileId == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        ProfileTime profileTime = findProfileTimeInSite(profileTimeInfo.getId(), profileId
                , SiteHolder.getThreadSite());
        if (profileTime == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        // If applyTimeInfo fails, the loaded slot may already have new day flags, but it is
        // dropped without being saved.
        OperationResponse timeResponse = applyTimeInfo(profileTimeInfo, profileTime);
        if (!timeResponse.success()) {
            return timeResponse;
        }
        OperationResponse operationResponse = editProfileTime(profileId, profileTime, true);
        return operationResponse;
    }

    @Override
    public OperationResponse deleteProfileTime(ControlType controlType, JSONObject jsonObject) {
        JSONObject params = jsonObject.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }
        // Both getInt calls throw JSONException on a missing or non-numeric key before
        // delProfileTime is reached.
        Integer profileId = params.getInt("profileId");
        Integer timeId = params.getInt("timeId");
        OperationResponse operationResponse = delProfileTime(profileId, timeId);
        return operationResponse;
    }

    /**
     * Lists the id and name of every profile in the thread site under "data". With no profiles,
     * the list is empty rather than absent.
     */
    @Override
    public OperationResponse getSchedulerProfileList(ControlType controlType, JSONObject jsonObject) {
        List<ProfileInfo> idNameList = new ArrayList<>();
        List<Profile> profileList = getAllWithLazyLoad();
        Map<String, Object> result = new HashMap<>();
        if (profileList != null) {
            for (Profile profile : profileList) {
                ProfileInfo profileInfo = new ProfileInfo();
                profileInfo.setId(profile.getId());
                profileInfo.setName(profile.getName());
                idNameList.add(profileInfo);
            }
        }
        result.put("data", idNameList);
        return new OperationResponse(ResErrorCode.SUCCESS, result);
    }

    /**
     * Pages the site's adopted APs together with their scheduler settings. Request filters are
     * applied first. Then filters for site equal to the thread site and adopted equal to true are
     * added, and the search key matches against name and mac.
     */
    @Override
    public OperationResponse getGridSchedulerApInfo(ControlType controlType
            , JSONObject jsonObject) {
        JSONObject params = jsonObject.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }
        QueryData queryData = JsonUtils.fromJson(params.toString(), QueryData.class);
        Grid grid = new Grid(queryData);

        // This test runs after the Grid is built from queryData, so a null queryData has already
        // been passed to the Grid constructor.
        if (queryData == null) {
            return new OperationResponse(ResErrorCode.SUCCESS, grid);
        }

        //默认按照id排序
        if (queryData.getSortName() == null || queryData.getSortName().equals("")) {
            queryData.setSortName("id");
        }

        //设置分页搜索参数
        grid.initFilters(queryData.getFilters());
        grid.initFilters("site", SiteHolder.getThreadSite(), QueryFilter.FilterType.eq);
        grid.initFilters("adopted", true, QueryFilter.FilterType.eq);
        grid.initSearch(queryData.getSearchKey(), new String[]{"name", "mac"});
        grid.setTotalRows(apService.count(grid.getFilters(), grid.getSearchFilters()));

        //查询ap列表
        List<Ap> allAps = apService.getList(grid);
        if (allAps == null || allAps.isEmpty()) {
            return new OperationResponse(ResErrorCode.SUCCESS, grid);
        }
        // Rows are numbered across pages. Page 2 with a page size of 25 starts at 26.
        int index = (queryData.getCurrentPage() - 1) * queryData.getCurrentPageSize();
        int count = 1;
        ArrayList<SchedulerAssociationApInfo> infos = new ArrayList<>();
        for (Ap ap : allAps) {
            SchedulerAssociationApInfo scheduler = new SchedulerAssociationApInfo();
            scheduler.setId(ap.getId());
            scheduler.setIndex(index + count++);
            scheduler.setMac(ap.getMac());
            scheduler.setName(ap.getName());
            // The AP's schedulerId is sent as profileId together with its scheduler action.
            scheduler.setProfileId(ap.getSchedulerId());
            scheduler.setSchedulerAction(ap.getSchedulerAction());
            infos.add(scheduler);
        }
        grid.setData(infos);
        return new OperationResponse(ResErrorCode.SUCCESS, grid);
    }


    /**
     * Finds a profile by id only within the given site. An id that exists only in another site
     * returns null, which the mutators and handlers rely on to stay inside the caller's site.
     */
    private Profile findProfileInSite(Integer id, String site) {
        Query query = new Query();
        query.addCriteria(Criteria.where("id").is(id))
                .addCriteria(Criteria.where("site").is(site));
        return mongoTemplate.findOne(query, Profile.class);
    }

    /**
     * A slot matches only when its id, owning profile id and site all agree. The same slot id
     * under a different profile returns null.
     */
    private ProfileTime findProfileTimeInSite(Integer id, Integer profileId, String site) {
        Query query = new Query();
        query.addCriteria(Criteria.where("id").is(id))
                .addCriteria(Criteria.where("profileId").is(profileId))
                .addCriteria(Criteria.where("site").is(site));
        return mongoTemplate.findOne(query, ProfileTime.class);
    }

    /**
     * Copies a request's day selection and time window onto time. It returns INVALID_TIME_RANGE
     * when the window is empty or reversed. Day fields are already written on time by then, and
     * callers discard time on failure.
     */
    private OperationResponse applyTimeInfo(ProfileTimeInfo profileTimeInfo, ProfileTime time) {
        if (profileTimeInfo == null || time == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        time.setDayType(profileTimeInfo.getDayType());
        // The preset day types set all seven flags. Any other value, including "Select Days",
        // takes each flag from the request and treats null as false. A null day type makes the
        // string switch throw NullPointerException.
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
                time.setDayFri(profileTimeInfo.getDayFri() == null ?
                        false : profileTimeInfo.getDayFri());
                time.setDayMon(profileTimeInfo.getDayMon() == null ?
                        false : profileTimeInfo.getDayMon());
                time.setDaySat(profileTimeInfo.getDaySat() == null ?
                        false : profileTimeInfo.getDaySat());
                time.setDaySun(profileTimeInfo.getDaySun() == null ?
                        false : profileTimeInfo.getDaySun());
                time.setDayThu(profileTimeInfo.getDayThu() == null ?
                        false : profileTimeInfo.getDayThu());
                time.setDayTue(profileTimeInfo.getDayTue() == null ?
                        false : profileTimeInfo.getDayTue());
                time.setDayWed(profileTimeInfo.getDayWed() == null ?
                        false : profileTimeInfo.getDayWed());
                break;
        }
        time.setAllDay(profileTimeInfo.getAllDay());
        // An all-day slot is stored as 00:00 to 23:59, whatever times the request gave.
        if (profileTimeInfo.getAllDay()) {
            time.setStartTimeH(0);
            time.setStartTimeM(0);
            time.setEndTimeH(23);
            time.setEndTimeM(59);
        } else {
            int endH = profileTimeInfo.getEndTimeH();
            int endM = profileTimeInfo.getEndTimeM();
            int startH = profileTimeInfo.getStartTimeH();
            int startM = profileTimeInfo.getStartTimeM();
            // The end must be strictly after the start on the same day. For example, 08:30 to
            // 08:30 and 09:00 to 08:45 are rejected, and 08:30 to 08:31 passes. A window that
            // crosses midnight, such as 22:00 to 02:00, is also rejected.
            if (endH < startH || (endH == startH && endM <= startM)) {
                return new OperationResponse(ResErrorCode.INVALID_TIME_RANGE);
            }
            time.setStartTimeH(profileTimeInfo.getStartTimeH());
            time.setStartTimeM(profileTimeInfo.getStartTimeM());
            time.setEndTimeH(profileTimeInfo.getEndTimeH());
            time.setEndTimeM(profileTimeInfo.getEndTimeM());
        }
        return CommonResponses.SUCCESS;
    }
}
