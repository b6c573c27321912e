package com.elranex.eap.monitor.globalsetting.service;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.Profile;
import com.elranex.eap.domain.globalsetting.ProfileTime;
import com.elranex.eap.service.FilterServiceI;

import java.util.List;

/**
 * Profiles and their ProfileTime entries, both addressed by Integer id. Filter operations are
 * inherited from FilterServiceI.
 */
public interface ProfileServiceI extends FilterServiceI<Profile> {

    /**
     * get the list of profile
     *
     * @return profile list
     */
    List<Profile> getAll();
    /**
     * get the list of profile and use lazy load
     *
     * @return profile list
     */
    List<Profile> getAllWithLazyLoad();

    /**
     * get the target Profile by id
     *
     * @param profileId Profile object id
     * @return Profile object
     */
    Profile getById(Integer profileId);

    /**
     * get the target ProfileTime by id
     *
     * @param id the profileTime id
     */
    ProfileTime getTimeById(Integer id);

    /**
     * add a profile
     *
     * @param profileName Profile object name
     * @return OperationResult object
     */
    OperationResult addProfile(String profileName, boolean needRefresh);

    /**
     * edit profileName by id
     *
     * @param profileId   the id of target Profile object
     * @param profileName Profile object name
     */
    OperationResult editProfileName(Integer profileId, String profileName);

    /**
     * delete profile by id
     *
     * @param profileId the id of target Profile object
     * @return OperationResult object
     */
    OperationResult delProfile(Integer profileId);

    /**
     * Needs both the time entry id and the id of the profile it belongs to.
     */
    OperationResult delProfileTime(Integer id, Integer profileId);

    /**
     * needRefresh here has the same role as in addProfile and saveProfile.
     */
    OperationResult editProfileTime(Integer id, ProfileTime profileTime, boolean needRefresh);

    /**
     * Returns a boolean, while deleteBySite below returns nothing.
     */
    boolean deleteAll();

    boolean saveProfile(Profile profileTemp, boolean needRefresh);

    void deleteBySite();

    /**
     * Unlike getAll, this takes an explicit String key to select the profiles.
     */
    List<Profile> getAllBySite(String profileId);

}
