/*
 * Restores profiles and their time entries from a JSON array in a backup. Each Profile read from
 * the parser has its name unescaped and a missing site set to "Default"; restoreProfile then
 * creates a fresh, empty profile through createProfile and, only if that returns a map holding an
 * Integer "profileId", saves each of the profile's time entries under that new id with
 * saveProfileTime. Both helpers hold the per-site lock from LockRegistry while they check the site
 * and write, and report the outcome as an OperationResponse carrying a ResErrorCode. A profile
 * whose creation fails is skipped together with its times, and no error reaches the caller.
 */
package com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.domain.globalsetting.Profile;
import com.elranex.eap.domain.globalsetting.ProfileTime;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.RestoreCommand;
import com.elranex.eap.monitor.globalsetting.repo.MongoSequenceRepository;
import com.elranex.eap.monitor.globalsetting.repo.ProfileRepository;
import com.elranex.eap.monitor.globalsetting.repo.ProfileTimeRepository;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

public class ProfileRestore extends RestoreCommand {

    private static final Logger LOG = LoggerFactory.getLogger(ProfileRestore.class);

    private ProfileRepository profileRepository;

    private ProfileTimeRepository profileTimeRepository;

    private SiteRepository siteRepository;

    private MongoSequenceRepository mongoSequenceRepository;

    /**
     * Looks up each repository bean by type from the current web application context; restore and
     * the helpers use these fields, so init must have run first.
     */
    @Override
    protected void init() {

        WebApplicationContext wac = WebApplicationContextHolder.getWebApplicationContext();
        profileRepository = wac.getBean(ProfileRepository.class);
        profileTimeRepository = wac.getBean(ProfileTimeRepository.class);
        siteRepository = wac.getBean(SiteRepository.class);
        mongoSequenceRepository = wac.getBean(MongoSequenceRepository.class);
    }

    @Override
    public void restore(Object data, Object[] args) throws IOException {
        LOG.debug("ProfileRestoreV302...");
        JsonParser parser = (JsonParser) data;

        // Each pass reads one array element, so the parser must already sit at or inside the
        // array's opening bracket; the loop stops at the closing bracket.
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            Profile profile = parser.readValueAs(Profile.class);
            profile.setName(StringUtil.unescape(profile.getName()));
            if (null == profile.getSite()) {
                profile.setSite("Default");
            }
            restoreProfile(profile);
        }
    }

    /**
     * Anything other than a Map result holding an Integer under "profileId" ends the restore of
     * this profile silently, so none of its times are written.
     */
    private void restoreProfile(Profile profile) {
        if (profile == null) {
            return;
        }

        OperationResponse response = createProfile(profile.getName(), profile.getSite());
        Object result = response.getResult();
        if (result == null || !(result instanceof Map)) {
            return;
        }
        Map map = (Map) result;
        Object profileId = map.get("profileId");
        if (profileId == null || !(profileId instanceof Integer)) {
            return;
        }
        Integer proId = (Integer) profileId;

        List<ProfileTime> timeList = profile.getTimeList();
        if (!CollectionUtils.isEmpty(timeList)) {
            for (ProfileTime profileTime : timeList) {
                // Backup ids are cleared so saveProfileTime takes its new-entry branch and draws a
                // fresh sequence id instead of updating by the old id.
                profileTime.setId(null);
                saveProfileTime(proId, profileTime, profile.getSite());
            }
        }

    }

    /**
     * Creates an empty profile with a new sequence id under the site lock and returns SUCCESS with
     * the map {"profileId": id}, the id read back from the repository. It returns SITE_NOT_EXIST
     * for an empty or unknown site, PROFILE_NUM_EXCEEDED when the site already holds
     * MAX_PROFILE_NUM profiles, PROFILE_ALREADY_EXISTS when the name is taken in that site, and
     * OPERATION_FAILED if the read-back finds nothing.
     */
    private OperationResponse createProfile(String profileName, String siteName) {
        if (StringUtil.isEmpty(siteName)) {
            LOG.warn("Invalid site.");
            return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
        }

        synchronized (LockRegistry.getSiteLock(siteName)) {
            if (siteRepository.findBySiteName(siteName) == null) {
                LOG.warn("Site {} doesn't exist.", siteName);
                LockRegistry.removeSiteLock(siteName);
                return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }

            Profile temp = profileRepository.findByNameAndSite(profileName, siteName);
            // The limit is tested before the duplicate check, so a duplicate name in a full site
            // reports PROFILE_NUM_EXCEEDED, not PROFILE_ALREADY_EXISTS.
            if (profileRepository.countBySite(siteName) >= CommonResponses.MAX_PROFILE_NUM) {
                return new OperationResponse(ResErrorCode.PROFILE_NUM_EXCEEDED);
            }
            if (temp != null) {
                return new OperationResponse(ResErrorCode.PROFILE_ALREADY_EXISTS, String.format("Profile %s is already existed", profileName), null);
            }
            Profile profile = new Profile();
            profile.setName(profileName);
            profile.setSite(siteName);

            // The id is drawn from the "profile" sequence before the save.
            profile.setId(mongoSequenceRepository.getSequenceStartNumber("profile"));
            profileRepository.save(profile);
        }

        // The read-back runs outside the lock, by name and site, and supplies the id handed to the
        // caller.
        Profile addedProfile = profileRepository.findByNameAndSite(profileName, siteName);
        if (addedProfile == null) {
            return new OperationResponse(ResErrorCode.OPERATION_FAILED);
        }

        Map<String, Object> result = new HashMap<>();
        result.put("profileId", addedProfile.getId());
        return new OperationResponse(ResErrorCode.SUCCESS, result);
    }


    /**
     * Adds or updates one time entry of a profile under the site lock. A null id means a new
     * entry: it is refused once the profile has MAX_PROFILE_TIME_NUM entries or an equal entry
     * already exists; otherwise it gets a "profileTime" sequence id, the site and the profile id,
     * is saved, and is appended to the profile's time list, which is saved too. A non-null id
     * saves the entry over the stored one after checking the list for another entry with the same
     * content.
     */
    private OperationResponse saveProfileTime(Integer profileId, ProfileTime profileTime, String siteName) {
        if (profileId == null || profileTime == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        if (StringUtil.isEmpty(siteName)) {
            LOG.warn("Invalid site.");
            return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
        }

        synchronized (LockRegistry.getSiteLock(siteName)) {
            if (siteRepository.findBySiteName(siteName) == null) {
                LOG.warn("Site {} doesn't exist.", siteName);
                LockRegistry.removeSiteLock(siteName);
                return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }

            Profile p = profileRepository.findOne(profileId);
            if (p == null) {
                return new OperationResponse(ResErrorCode.PROFILE_NOT_EXIST);
            }

            List<ProfileTime> profileTimeList = profileRepository.findOne(profileId).getTimeList();
            // A null list is replaced by an empty one so the new entry can be appended and stored
            // on the profile.
            if (profileTimeList == null) {
                profileTimeList = new ArrayList<>();
            }

            if (profileTime.getId() == null) {
                if (profileTimeRepository.countByProfileId(profileId) >= CommonResponses.MAX_PROFILE_TIME_NUM) {
                    return new OperationResponse(ResErrorCode.PROFILE_TIME_NUM_EXCEEDED);
                }
                List<ProfileTime> timeList = p.getTimeList();
                if (timeList != null) {
                    // Each stored entry's id is nulled for the comparison so equals ignores ids
                    // against the incoming entry, whose id is null in this branch; the id is put
                    // back after each comparison.
                    for (ProfileTime profileTime1 : timeList) {
                        Integer id = profileTime1.getId();
                        profileTime1.setId(null);
                        if (profileTime1.equals(profileTime)) {
                            return new OperationResponse(ResErrorCode.PROFILE_TIME_ALREADY_EXISTS);
                        }
                        profileTime1.setId(id);
                    }
                }
                profileTime.setId(mongoSequenceRepository.getSequenceStartNumber("profileTime"));
                profileTime.setSite(siteName);
                profileTime.setProfileId(p.getId());
                // The entry lives both in the time-entry repository and inside the profile's list,
                // so both saves are needed to keep the two copies matching.
                profileTimeRepository.save(profileTime);
                profileTimeList.add(profileTime);
                p.setTimeList(profileTimeList);
                profileRepository.save(p);
            } else {
                Profile profile1 = profileRepository.findOne(profileId);
                if (profile1 != null) {
                    List<ProfileTime> timeList = profile1.getTimeList();
                    if (!CollectionUtils.isEmpty(timeList)) {
                        for (ProfileTime profileTime1 : timeList) {
                            // An entry whose string form already matches exactly ends the scan as
                            // unchanged, and the save below still runs.
                            if (profileTime1.toString().equals(profileTime.toString())) {
                                LOG.debug("profiletime no change");
                                break;
                            }
                            Integer id = profileTime1.getId();
                            // The stored entry briefly takes the incoming id, so a string match
                            // now means a different entry already holds the same content, which is
                            // refused.
                            profileTime1.setId(profileTime.getId());
                            if (profileTime1.toString().equals(profileTime.toString())) {
                                return new OperationResponse(ResErrorCode.PROFILE_TIME_ALREADY_EXISTS);
                            }
                            profileTime1.setId(id);
                        }
                    }
                }
                // The update path writes only to the time-entry repository.
                profileTimeRepository.save(profileTime);
            }
        }

        return CommonResponses.SUCCESS_RESPONSE;
    }


}
