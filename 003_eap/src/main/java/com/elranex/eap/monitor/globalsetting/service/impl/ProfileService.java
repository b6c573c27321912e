/*
 * Keeps scheduler profiles and their time entries for the site bound to the current thread by
 * SiteHolder, using the profile and profile-time repositories plus a MongoTemplate query. Each
 * entry lives twice: as its own document in the time repository and inside its profile's time
 * list, so adding or removing an entry updates both. The single-profile and single-entry add, edit
 * and delete methods flag the site's global settings for refresh and, after the database work,
 * build a SchedulerConfig with messageObjectBuilder and hand it to recordService under
 * "schedulerList". They pass code 1 when creating, 2 when deleting and 3 when changing. New ids
 * come from the "profile" and "profileTime" sequences, and saveProfile chains addProfile with one
 * editProfileTime call per entry.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eapsetting.SchedulerConfig;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.Profile;
import com.elranex.eap.domain.globalsetting.ProfileTime;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.monitor.globalsetting.repo.GlobalEnableRepository;
import com.elranex.eap.monitor.globalsetting.repo.MongoSequenceRepository;
import com.elranex.eap.monitor.globalsetting.repo.ProfileRepository;
import com.elranex.eap.monitor.globalsetting.repo.ProfileRepositoryCustom;
import com.elranex.eap.monitor.globalsetting.repo.ProfileTimeRepository;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepository;
import com.elranex.eap.monitor.globalsetting.service.MessageObjectBuilderI;
import com.elranex.eap.monitor.globalsetting.service.ProfileServiceI;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.record.service.RecordServiceI;
import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.util.ConstVar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component("profileService")
public class ProfileService extends AbstractFilterService<Profile> implements ProfileServiceI {
    @Autowired
    private ProfileRepository profileRepository;
    @Autowired
    private ProfileTimeRepository profileTimeRepository;
    @Autowired
    private MongoSequenceRepository mongoSequenceRepository;
    @Autowired
    private MessageObjectBuilderI messageObjectBuilder;
    @Autowired
    private SsidRepository ssidRepository;
    @Autowired
    private RecordServiceI recordService;

    @Autowired
    private ApServiceI apService;
    @Autowired
    private ApRepository apRepository;

    @Autowired
    private GlobalEnableRepository globalEnableRepository;

    @Autowired
    private MongoTemplate mongoTemplate;

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * The rule-count limit is checked before the duplicate-name check, so a full site refuses even
     * an existing name; with a limit of 10, a site holding 10 profiles gets the limit message.
     */
    @Override
    public OperationResult addProfile(String name, boolean sendMessage) {

        String site = SiteHolder.getThreadSite();
        Profile profile = profileRepository.findByNameAndSite(name,site);

        if(profileRepository.countBySite(SiteHolder.getThreadSite()) >= ConstVar.MAX_MACFILTER_NUM) {
            return new OperationResult(false, String.format("You have reached the maximum number of rules."));

        }

        if (profile != null) {
            return new OperationResult(false, String.format("Profile %s is already existed", name));
        }
        profile = new Profile();
        profile.setName(name);
        profile.setSite(site);
        // The id is drawn from the sequence before saving, so the same number goes into the stored
        // profile, the scheduler message and the returned result.
        Integer id = mongoSequenceRepository.getSequenceStartNumber("profile");
        profile.setId(id);

        SiteHolder.needRefreshGlobalSetting(site);
        profileRepository.save(profile);
        // Reading the profile back confirms the save; a miss returns DB_ERROR_OR and sends no
        // message.
        Profile tmp = profileRepository.findByNameAndSite(name,site);
        if(tmp == null) {
            return ConstVar.DB_ERROR_OR;
        }
        if(sendMessage) {
            SchedulerConfig config = messageObjectBuilder.createSchedulerConfig(1,id,null,null);
            recordService.refreshRecord("schedulerList",config);
        }
        // The new id travels as the result value; saveProfile depends on it to attach time
        // entries.
        return new OperationResult(true,null,tmp.getId());
    }

    @Override
    public OperationResult delProfile(Integer id) {
        if (id == null) {
            return ConstVar.PARAM_ERROR_OR;
        }
        SiteHolder.needRefreshGlobalSetting(SiteHolder.getThreadSite());
        Profile profile = profileRepository.findOne(id);
        if (profile == null) {
            return new OperationResult(false, "Profile to delete is not existed.");
        }
        List<ProfileTime> times = profile.getTimeList();

        // The config is built before anything is deleted and gets the loaded profile as its old
        // object, so the message still describes the profile's data.
        SchedulerConfig config = messageObjectBuilder.createSchedulerConfig(2,id,null, profile);

        // Entries are removed from the time repository one by one before the profile, and the
        // message is sent only after both deletes.
        if(times!= null) {
            for (ProfileTime time : times) {
                profileTimeRepository.delete(time);
            }
        }
        profileRepository.delete(id);
        recordService.refreshRecord("schedulerList",config);

        return ConstVar.SUCCESS_OR;
    }

    @Override
    public OperationResult delProfileTime(Integer id, Integer timeId) {
        SiteHolder.needRefreshGlobalSetting(SiteHolder.getThreadSite());
        Profile profile = profileRepository.findOne(id);
        ProfileTime time = profileTimeRepository.findOne(timeId);
        if (profile == null || time == null) {
            return new OperationResult(false, "Profile time entry to delete is not existed.");
        }
        List<Integer> timeIds = new ArrayList<>();
        timeIds.add(timeId);

        // Code 2 with a one-element id list tells the scheduler that only this entry is removed,
        // not the whole profile.
        SchedulerConfig config = messageObjectBuilder.createSchedulerConfig(2,id,timeIds,null);
        List<ProfileTime> timeList = profile.getTimeList();
        // Removal relies on ProfileTime equality with the freshly loaded entry; if the profile's
        // list holds no equal entry, DB_ERROR_OR is returned before any delete or message.
        boolean res = timeList.remove(time);
        if(!res) {
            return ConstVar.DB_ERROR_OR;
        }

        // The entry document is deleted first, then the profile is saved with the shortened list
        // so both stores agree.
        profileTimeRepository.delete(timeId);
        profile.setTimeList(timeList);
        profileRepository.save(profile);
        recordService.refreshRecord("schedulerList",config);

        return ConstVar.SUCCESS_OR;
    }

    //should do it sync, as there is tmp call of get and save profile.
    @Override
    public synchronized OperationResult editProfileTime(Integer id, ProfileTime profileTime, boolean sendMessage) {
        // A profileTime with an id replaces the stored entry with that id; one without an id is
        // added as a new entry. A null id or entry returns PARAM_ERROR_OR before the site is
        // flagged.
        if (id == null || profileTime == null) {
            return ConstVar.PARAM_ERROR_OR;
        }
        String site = SiteHolder.getThreadSite();
        SiteHolder.needRefreshGlobalSetting(site);
        Profile profile = profileRepository.findOne(id);
        if (profile == null) {
            return new OperationResult(false, "Profile time entry to edit is not existed.");
        }
        // A missing time list becomes an empty list so the add branch can append to it.
        List<ProfileTime> timeList = profileRepository.findOne(id).getTimeList();
        if(timeList == null) {
            timeList = new ArrayList<>();
        }

        // Stays 3 for the edit branch; the add branch switches it to 1.
        Integer operType = 3;
        List<Integer> timeIds = new ArrayList<>();
        ProfileTime oldTime = null;
        SchedulerConfig config = null;

        if (profileTime.getId() != null) {
            List<ProfileTime> tmpList = profileRepository.findOne(id).getTimeList();
            // Compares toString forms: an entry already identical to the submission ends the scan
            // as unchanged. Otherwise the entry briefly takes the submitted id, so a match means
            // the same settings exist under another id. Example: B (id 6) shares the settings of a
            // submission with id 5; B given id 5 matches, so the edit is refused. The list is a
            // fresh read, and each id is restored after comparing.
            for(ProfileTime tmp : tmpList) {
                if(tmp.toString().equals(profileTime.toString())) {
                    logger.debug("profiletime no change");
                    break;
                }
                Integer tmpId = tmp.getId();
                tmp.setId(profileTime.getId());
                if(tmp.toString().equals(profileTime.toString())) {
                    return new OperationResult(false,"A same entry is already existed.");
                }
                tmp.setId(tmpId);
            }

            // Loaded before the save so it keeps the previous values; it carries the profile name
            // and becomes the old object in the message.
            oldTime = profileTimeRepository.findOne(profileTime.getId());
            if (oldTime == null) {
                return new OperationResult(false, "Profile time entry to edit is not existed.");
            }
            oldTime.setNameForOld(profile.getName());
            // Only the entry document is saved here; this branch does not save the profile's
            // embedded list.
            profileTimeRepository.save(profileTime);
            timeIds.add(profileTime.getId());
        } else {
            // The limit counts entries by profile id in the time repository, not the embedded
            // list.
            if(profileTimeRepository.countByProfileId(id) >=  ConstVar.MAX_PROFILETIME_NUM) {
                return new OperationResult(false,"You have reached the maximum number of profile times.");
            }
            // The new entry has no id, so each stored entry's id is nulled for the equals check
            // and then restored; an equal entry is refused as a duplicate.
            List<ProfileTime> tmpList = profile.getTimeList();
            if (tmpList != null) {
                for (ProfileTime tmp : tmpList) {
                    Integer tmpId = tmp.getId();
                    tmp.setId(null);
                    if(tmp.equals(profileTime)) {
                        return new OperationResult(false,"A same entry is already existed.");
                    }
                    tmp.setId(tmpId);
                }
            }

            // The entry gets its id, site and owning profile id before the first save.
            Integer timeId = mongoSequenceRepository.getSequenceStartNumber("profileTime");
            profileTime.setId(timeId);
            profileTime.setSite(site);
            profileTime.setProfileId(profile.getId());
            profileTimeRepository.save(profileTime);

            // Appending and saving the profile makes the embedded list match the new document.
            timeList.add(profileTime);
            profile.setTimeList(timeList);
            profileRepository.save(profile);

            operType = 1;
            timeIds.add(timeId);
        }

        // With sendMessage false nothing is sent, and config stays null.
        if(sendMessage) {
            config  = messageObjectBuilder.createSchedulerConfig(operType, id, timeIds, oldTime);
            recordService.refreshRecord("schedulerList", config);
        }
        return ConstVar.SUCCESS_OR;
    }

    @Override
    public List<Profile> getAll() {
        // Copies the iterable returned by the custom repository's findAll into a new list.
        Iterator<Profile> iterator = ((ProfileRepositoryCustom)profileRepository).findAll().iterator();
        List<Profile> profiles = new ArrayList<>();
        while (iterator.hasNext()) {
            profiles.add(iterator.next());
        }
        return profiles;
    }

    @Override
    public Profile getById(Integer id) {
        return profileRepository.findOne(id);
    }

    @Override
    public OperationResult editProfileName(Integer id, String name) {
        // An unknown id returns PARAM_ERROR_OR before the site is flagged for refresh.
        Profile profile = profileRepository.findOne(id);
        if (profile == null) {
            return ConstVar.PARAM_ERROR_OR;
        }
        String site = SiteHolder.getThreadSite();
        SiteHolder.needRefreshGlobalSetting(site);
        Profile tmp = profileRepository.findByNameAndSite(name,site);
        // A name held by this same profile passes, so renaming to the current name only resends
        // the message.
        if(tmp!=null && !id.equals(tmp.getId())) {
            return new OperationResult(false,String.format("Profile with name %s is already existed,can not rename.",name));
        }

        // A separate object keeps the old name and id, because the loaded profile is renamed
        // before the message is built.
        Profile oldScheduler = new Profile();
        oldScheduler.setName(profile.getName());
        oldScheduler.setId(profile.getId());
        profile.setName(name);
        profileRepository.save(profile);
        Integer operType = 3;

        SchedulerConfig config = messageObjectBuilder.createSchedulerConfig(operType,id,null,oldScheduler);
        recordService.refreshRecord("schedulerList",config);

        return ConstVar.SUCCESS_OR;
    }

    @Override
    public ProfileTime getTimeById(Integer timeId) {
        return profileTimeRepository.findOne(timeId);
    }

    @Override
    public boolean deleteAll() {
        // Both repositories are cleared with no site condition; the result is always true.
        profileRepository.deleteAll();
        profileTimeRepository.deleteAll();
        return true;
    }

    @Override
    public boolean saveProfile(Profile profile, boolean sendMessage) {
        if (profile == null)
            return false;

        // addProfile refuses a duplicate name or a full site, and its messages follow sendMessage.
        OperationResult or = addProfile(profile.getName(), sendMessage);

        // Only an Integer value, the new profile id, leads to copying entries.
        if (or.getValue() != null && or.getValue() instanceof Integer) {
            int listId = (Integer) or.getValue();
            List<ProfileTime> pList = profile.getTimeList();
            if (!CollectionUtils.isEmpty(pList)) {
                for (ProfileTime pt : pList){
                    // Clearing the id sends each entry through editProfileTime's add branch, so it
                    // gets a fresh sequence id and the new profile id. Each result is ignored, and
                    // true is returned whatever happened.
                    pt.setId(null);
                    editProfileTime(listId, pt, sendMessage);
                }
            }
        }
        return true;
    }

    @Override
    public void deleteBySite() {
        String site = SiteHolder.getThreadSite();
        // Unlike delProfile, this neither flags a refresh nor sends scheduler messages.
        List<Profile> siteProfiles = profileRepository.findBySiteOrderByIdAsc(site);
        if (!CollectionUtils.isEmpty(siteProfiles)) {
            for (Profile p : siteProfiles) {
                List<ProfileTime> ptList = p.getTimeList();
                // Each profile's embedded entries are deleted in one repository call before the
                // profile itself.
                if (ptList != null)
                    profileTimeRepository.delete(ptList);

                profileRepository.delete(p);
            }
        }
    }

    //----------------------------------FILTER HEAD BEGIN-----------------------------------------//
    public List<Profile> getList(QueryPage queryPage) {
        // The getList overloads pass null for every argument they lack and turn an empty result
        // into null.
        List<Profile> profileList = profileRepository.getByFilters(queryPage, null, null, null);
        if (profileList != null && !profileList.isEmpty()) {
            return profileList;
        }
        return null;
    }

    public List<Profile> getList(QueryPage queryPage, QuerySort querySort) {
        List<Profile> profileList = profileRepository.getByFilters(queryPage, querySort, null, null);
        if (profileList != null && !profileList.isEmpty()) {
            return profileList;
        }
        return null;
    }

    public List<Profile> getList(QueryPage queryPage, List<QueryFilter> filters,
                                              List<QueryFilter> searchFilters) {
        List<Profile> profileList = profileRepository.getByFilters(queryPage, null, filters, searchFilters);
        if (profileList != null && !profileList.isEmpty()) {
            return profileList;
        }
        return null;
    }

    public List<Profile> getList(QueryPage queryPage, QuerySort querySort, List<QueryFilter> filters,
                                              List<QueryFilter> searchFilters) {
        List<Profile> profileList = profileRepository.getByFilters(queryPage, querySort, filters, searchFilters);
        if (profileList != null && !profileList.isEmpty()) {
            return profileList;
        }
        return null;
    }

    public long count(List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        // Counts by fetching every matching profile without paging and taking the list size.
        return profileRepository.getByFilters(null, null, filters, searchFilters).size();
    }
    //----------------------------------FILTER HEAD  END-----------------------------------------//
    @Override
    public List<Profile> getAllWithLazyLoad() {
        // Only id and name are loaded, so the time list and other fields stay unset. Results are
        // sorted by id in Sort.DEFAULT_DIRECTION, which is ascending, for the current site.
        Query query = new Query();
        query.fields().include("id").include("name");
        query.with(new Sort(Sort.DEFAULT_DIRECTION, "id"));
        query.addCriteria(Criteria.where( "site").is(SiteHolder.getThreadSite()));
        List<Profile> schedulers = mongoTemplate.find(query, Profile.class);
        return schedulers;
    }

    @Override
    public List<Profile> getAllBySite(String site) {
        // The derived query method orders results by ascending id.
        return profileRepository.findBySiteOrderByIdAsc(site);
    }
}
