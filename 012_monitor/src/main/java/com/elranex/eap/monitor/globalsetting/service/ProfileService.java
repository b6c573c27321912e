/*
 * Extends FilterServiceI for Profile with operations on profiles and their time entries, keyed by
 * Integer ids. Typed methods return objects or an OperationResponse, and some take a doneSendEap
 * flag. Request-driven methods take a ControlType and a JSONObject and cover scheduler profiles,
 * their time entries and scheduler AP info.
 */
package com.elranex.eap.monitor.globalsetting.service;

import com.elranex.eap.domain.globalsetting.Profile;
import com.elranex.eap.domain.globalsetting.ProfileTime;
import com.elranex.eap.service.FilterServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;

import java.util.List;

import net.sf.json.JSONObject;

public interface ProfileService extends FilterServiceI<Profile> {

    List<Profile> getAll();

    /**
     * Has the same return type as getAll; the signature alone does not tell the two apart.
     */
    List<Profile> getAllWithLazyLoad();

    Profile getById(Integer id);

    ProfileTime getTimeById(Integer timeId);

    OperationResponse addProfile(String profileName,boolean doneSendEap);

    OperationResponse editProfileName(Integer id,String name);

    OperationResponse delProfile(Integer id);

    /**
     * Time entries are addressed through their owning profile id plus the time id, whereas
     * getTimeById takes the time id alone.
     */
    OperationResponse delProfileTime(Integer profileId, Integer timeId);

    OperationResponse editProfileTime(Integer profileId, ProfileTime profileTime,boolean doneSendEap);

    /**
     * Returns a boolean, while the single-profile delProfile returns an OperationResponse.
     */
    boolean deleteAll();

    OperationResponse saveProfile(Profile profile, boolean doneSendEap);

    void deleteBySite();

    List<Profile> getAllBySite(String siteId);
    
    
    
    OperationResponse getGridSchedulerProfiles(ControlType controlType, JSONObject requestJson);
    OperationResponse addSchedulerProfile(ControlType controlType, JSONObject requestJson);
    OperationResponse modifySchedulerProfile(ControlType controlType, JSONObject requestJson);
    OperationResponse deleteSchedulerProfile(ControlType controlType, JSONObject requestJson);
    
    OperationResponse getGridProfileTime(ControlType controlType, JSONObject requestJson);
    OperationResponse getProfileTime(ControlType controlType, JSONObject requestJson);
    OperationResponse addProfileTime(ControlType controlType, JSONObject requestJson);
    OperationResponse modifyProfileTime(ControlType controlType, JSONObject requestJson);
    OperationResponse deleteProfileTime(ControlType controlType, JSONObject requestJson);
	OperationResponse getSchedulerProfileList(ControlType controlType, JSONObject requestJson);

	OperationResponse getGridSchedulerApInfo(ControlType controlType, JSONObject requestJson);
}
