package com.elranex.eap.user.service;

import com.elranex.eap.domain.account.Role;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.site.Privilege;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.service.FilterServiceI;

import java.util.List;

/**
 * Which sites each user may manage, and with which role. A privilege links a user name to a site
 * name and a role.
 */
public interface PrivilegeServiceI extends FilterServiceI<Privilege> {

    /**
     * Each privilege is one user, one site and one role, so a user on three sites has three
     * entries.
     */
    List<Privilege> getAll();

    OperationResult refreshPrivilege(Privilege privilege);

    /**
     * A null role here differs from the null old role of refreshUserPrivileges, which marks a new
     * user.
     */
    OperationResult assignSiteToUser(String userName, String siteName, Role role);

    /**
     * Gives the site to every administrator.
     */
    OperationResult assignSiteToAdministrators(String siteName);

    List<Privilege> getUserPrivileges(String userName);

    List<Privilege> getSitePrivileges(String siteName);

    Privilege findPrivilegeByUserNameAndSiteName(String userName, String siteName);

    Privilege getUserSitePrivilege(String userName, String siteName);

    void savePrivilege(Privilege privilege);

    void savePrivlileges(List<Privilege> privilegeList);

    OperationResult unassignSitePrivileges(String siteName);

    /**
     * Follows a change of user name or role. A null old role means a new user.
     */
    OperationResult refreshUserPrivileges(String newUserName, String oldUserName, Role oldRole, Role newRole);

    /**
     * Replaces the user's sites with the given site names, keeping the user's role.
     */
    OperationResponse refreshUserPrivileges(String userName, List<String> newPrivileges);

    /**
     * Replaces the user's sites with the given site names, all with the given role.
     */
    OperationResponse refreshUserPrivileges(String userName, List<String> newPrivileges, Role role);

    OperationResult deleteUserPrivilege(String userName);

    OperationResult deleteSitePrivilege(String siteName);

    OperationResult deleteAllPrivileges();

}
