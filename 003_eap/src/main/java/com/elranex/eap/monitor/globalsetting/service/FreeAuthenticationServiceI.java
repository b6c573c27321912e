package com.elranex.eap.monitor.globalsetting.service;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.FreeAuthenticationPolicy;
import com.elranex.eap.service.FilterServiceI;

import java.util.List;

/**
 * Free authentication policies, with filter operations inherited from FilterServiceI. getAll and
 * getAllBySite differ in scope: getAll takes no site, while getAllBySite takes an explicit site
 * id. deleteAll returns a boolean, and deleteBySite returns nothing.
 */
public interface FreeAuthenticationServiceI extends FilterServiceI<FreeAuthenticationPolicy> {

    /**
     * get all freeAuthentication data of controller database
     * @return  the list of free authentication policies
     */
    List<FreeAuthenticationPolicy> getAll();

    /**
     * Save a free authentication policy.
     * @param freeAuthenticationPolicy the policy to save
     * @param needRefresh need refresh config to device
     * @return the operation result
     */
    OperationResult saveFreeAuthenticationPolicy(FreeAuthenticationPolicy freeAuthenticationPolicy, boolean needRefresh);

    /**
     * Delete the free authentication policy.
     * @param ID the id of policy to delete.
     * @return an empty data object if success
     */
    OperationResult delPolicy(String ID);

    /**
     * Get a free authentication policy by id.
     * @param ID the id of policy
     * @return the policy
     */
    FreeAuthenticationPolicy getPolicy(String ID);

    /**
     * delete all FreeAuthentication _id of all sites except "default".
     * @return true if success
     */
    boolean deleteAll();

    /**
     * delete all data of current site.
     */
    void deleteBySite();

    /**
     * Get freeAuthentications according to siteId
     * @param siteId the id of site to query
     * @return list of free authentications
     */
    List<FreeAuthenticationPolicy> getAllBySite(String siteId);
}
