/*
 * Stores and removes Privilege rows that link a user name, a site name and a role, reading users
 * and sites from their own repositories. Every grant goes through assignSiteToUser, which saves
 * one new Privilege, so the bulk operations (granting a site to administrators, handling a user's
 * role or name change, replacing a user's site list) call it in loops, usually after deleting the
 * rows being replaced. When an administrator is created or promoted, they get a row for every
 * existing site; other new or demoted users get only the default site from SiteHolder. Replacing a
 * user's list by user name also moves that user's last site to one still granted. Filtered listing
 * and counting go straight to the repository's filter queries.
 */
package com.elranex.eap.user.service.impl;

import com.elranex.eap.domain.account.Role;
import com.elranex.eap.domain.account.User;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.site.Privilege;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.user.repo.PrivilegeRepository;
import com.elranex.eap.user.repo.UserRepository;
import com.elranex.eap.user.service.PrivilegeServiceI;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.CommonResponses;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.util.CollectionUtils;

/**
 * 权限接口实现
 */
@KeepClass
public class PrivilegeService extends AbstractFilterService<Privilege> implements PrivilegeServiceI {
    @Autowired
    private PrivilegeRepository privilegeRepository;
    @Autowired
    private UserRepository userRepo;
    /**
     * Injected lazily; it is read only when an administrator must receive a row for every existing
     * site.
     */
    @Autowired
    @Lazy
    private SiteRepository siteRepository;

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * The shorter getList overloads all end in the four-argument form, filling the missing sort
     * and filters with null.
     */
    public List<Privilege> getList(QueryPage pages) {
        return getList(pages, null);
    }

    public List<Privilege> getList(QueryPage pages, QuerySort filter) {
        return getList(pages, filter, null, null);
    }

    public List<Privilege> getList(QueryPage pages, List<QueryFilter> listFilters, List<QueryFilter> searchFilters) {
        return getList(pages, null, listFilters, searchFilters);
    }

    /**
     * Paging, sort and both filter lists pass to the repository unchanged, nulls included, so what
     * a null means is decided by getByFilters.
     */
    public List<Privilege> getList(QueryPage pages, QuerySort filter,
                                          List<QueryFilter> listFilters,
                                          List<QueryFilter> searchFilters) {
        return privilegeRepository.getByFilters(pages, filter, listFilters, searchFilters);
    }

    @Override
    public OperationResult refreshPrivilege(Privilege privilege) {
        return null;
    }

    @Override
    public OperationResult assignSiteToUser(String userName, String siteName,
                                            Role role) {
        // No lookup comes before the save, so whether a repeated user and site pair adds a second
        // row depends on the repository and on how Privilege is identified.
        Privilege privilege = new Privilege(userName, siteName, role);
        privilegeRepository.save(privilege);
        return CommonResponses.SUCCESS_RESULT;
    }

    @Override
    public List<Privilege> getUserPrivileges(String userName) {
        // A user name rejected by StringUtil.isBlank yields null rather than an empty list, so callers must check
        // for null.
        if (StringUtil.isNull(userName)) {
            return null;
        }
        // One equality filter on userName, sorted ascending by id and with null paging, so no page
        // size is imposed here.
        List<QueryFilter> listFilters = new ArrayList<>();
        listFilters.add(new QueryFilter("userName", userName, QueryFilter.FilterType.eq));
        return getList(null, new QuerySort(QuerySort.SortDirection.asc, "id"),
                listFilters, null);
    }

    @Override
    public Privilege findPrivilegeByUserNameAndSiteName(String userName,
                                                        String siteName) {
        // Same query as getUserSitePrivilege.
        return privilegeRepository.findByUserNameAndSiteName(userName, siteName);
    }

    @Override
    public void savePrivilege(Privilege privilege) {
        privilegeRepository.save(privilege);
    }

    @Override
    public OperationResult assignSiteToAdministrators(String siteName) {
        // Users are matched by the literal role name "administrator", and each is granted the site
        // with their own stored role; a null or empty user list still returns success.
        List<User> users = userRepo.findByRoleName("administrator");
        if (!CollectionUtils.isEmpty(users)) {
            for (User user : users) {
                assignSiteToUser(
                        user.getName(),
                        siteName,
                        user.getRole());
            }
        }
        return CommonResponses.SUCCESS_RESULT;
    }

    @Override
    public List<Privilege> getSitePrivileges(String siteName) {
        return privilegeRepository.findBySiteName(siteName);
    }

    @Override
    public OperationResult unassignSitePrivileges(String siteName) {
        // Same effect as deleteSitePrivilege: every row for the site is removed, and having none
        // is still a success.
        List<Privilege> privileges = privilegeRepository.findBySiteName(siteName);
        if (!CollectionUtils.isEmpty(privileges)) {
            privilegeRepository.delete(privileges);
        }
        return CommonResponses.SUCCESS_RESULT;
    }

    @Override
    public OperationResult refreshUserPrivileges(String newUserName,
                                                 String oldUserName, Role oldRole, Role newRole) {
        // Both the new user name and the new role are required; a missing old role is allowed and
        // means the user is new.
        if (StringUtil.isNull(newUserName) || newRole == null) {
            return CommonResponses.INVALID_PARAMETER_RESULT;
        }

        // The branches are tried in order: no old role means a new user; otherwise a changed role
        // name; otherwise a changed user name, which calls oldUserName.equals and so needs a
        // non-null oldUserName. The same role and the same name change nothing.
        if (oldRole == null) {
            // create a new user
            if (newRole.getName().equals("administrator")) {
                // assign all sites to administrator
                List<Site> sites = com.elranex.eap.util.common.CollectionUtil.toList(siteRepository.findAll());
                if (!CollectionUtils.isEmpty(sites)) {
                    for (Site site : sites) {
                        // For example, a new administrator while three sites exist gets three
                        // rows, one per site, all with the new role.
                        assignSiteToUser(newUserName, site.getSiteName(), newRole);
                    }
                }
            } else {
                // assign default site to normal user
                assignSiteToUser(newUserName, SiteHolder.getDefaultSite(), newRole);
            }
        } else if (!newRole.getName().equals(oldRole.getName())) {
            // change role
            List<Privilege> privileges = privilegeRepository.findByUserName(oldUserName);

            // The role-change branches load rows under the old name and write under the new one,
            // so a rename made at the same time is also applied. Promotion deletes every old row
            // and then grants each existing site afresh.
            if (newRole.getName().equals("administrator")) {
                // upgrade to administrator
                if (!CollectionUtils.isEmpty(privileges)) {
                    privilegeRepository.delete(privileges);
                }
                List<Site> sites = com.elranex.eap.util.common.CollectionUtil.toList(siteRepository.findAll());
                if (!CollectionUtils.isEmpty(sites)) {
                    for (Site site : sites) {
                        assignSiteToUser(newUserName, site.getSiteName(), newRole);
                    }
                }
            } else if (oldRole.getName().equals("administrator")) {
                // downgrade to normal
                if (!CollectionUtils.isEmpty(privileges) &&
                        !CollectionUtils.isEmpty(privileges)) {
                    // Demotion keeps no old site: all rows go and only the default site is
                    // granted.
                    privilegeRepository.delete(privileges);
                }
                // assign default site to normal user
                assignSiteToUser(newUserName, SiteHolder.getDefaultSite(), newRole);
            } else if (!CollectionUtils.isEmpty(privileges) &&
                    !CollectionUtils.isEmpty(privileges)) {
                // Between two non-administrator roles, the existing rows are renamed and given the
                // new role in place, then saved in one batch; a user with no rows is granted
                // nothing.
                for (Privilege privilege : privileges) {
                    privilege.setUserName(newUserName);
                    privilege.setRole(newRole);
                }
                privilegeRepository.save(privileges);
            }
        } else if (!oldUserName.equals(newUserName)) {
            // change user name
            List<Privilege> privileges = privilegeRepository.findByUserName(oldUserName);
            // With the role unchanged, only the user name on each row is rewritten.
            if (!CollectionUtils.isEmpty(privileges) &&
                    !CollectionUtils.isEmpty(privileges)) {
                for (Privilege privilege : privileges) {
                    privilege.setUserName(newUserName);
                }
                privilegeRepository.save(privileges);
            }
        }
        return CommonResponses.SUCCESS_RESULT;
    }

    /**
     * Counts with the same filter lists as getList but without paging or sort.
     */
    public long count(List<QueryFilter> listFilters, List<QueryFilter> searchFilters) {
        return privilegeRepository.countByFilters(listFilters, searchFilters);
    }

    @Override
    public OperationResult deleteUserPrivilege(String userName) {
        // Reuses the user lookup, so a name rejected by StringUtil.isBlank yields null and nothing is deleted.
        List<Privilege> privileges = getUserPrivileges(userName);
        if (!CollectionUtils.isEmpty(privileges)) {
            privilegeRepository.delete(privileges);
        }
        return CommonResponses.SUCCESS_RESULT;
    }

    @Override
    public OperationResult deleteSitePrivilege(String siteName) {
        // Same effect as unassignSitePrivileges.
        List<Privilege> privileges = getSitePrivileges(siteName);
        if (!CollectionUtils.isEmpty(privileges)) {
            privilegeRepository.delete(privileges);
        }
        return CommonResponses.SUCCESS_RESULT;
    }

    @Override
    public OperationResult deleteAllPrivileges() {
        // Removes every privilege row for all users and sites.
        privilegeRepository.deleteAll();
        return CommonResponses.SUCCESS_RESULT;
    }

    @Override
    public OperationResponse refreshUserPrivileges(String userName, List<String> newPrivileges) {
        // A missing user gives USER_NAME_NOT_EXIST before any privilege rows are touched.
        User user = userRepo.findByName(userName);
        if (user == null) {
            logger.warn("User {} not exist.", userName);
            return new OperationResponse(ResErrorCode.USER_NAME_NOT_EXIST);
        }
        // The replacement rows take the role stored on the user, not one passed in.
        OperationResponse response = refreshUserPrivileges(
                userName, newPrivileges, user.getRole());
        // A failed replacement is returned as it is, and the user's last site is left untouched.
        if (!response.success()) {
            return response;
        }

        // The user is saved only when the resolved site differs. For example, last site "b" with
        // new list ["a","c"] becomes "a"; an empty list sets it to null.
        String lastSite = user.getLastSite();
        String newSite = resolveLastSite(lastSite, newPrivileges);
        if (!Objects.equals(newSite, lastSite)) {
            user.setLastSite(newSite);
            userRepo.save(user);
        }
        return CommonResponses.SUCCESS;
    }

    @Override
    public OperationResponse refreshUserPrivileges(String loginName,
                                                   List<String> newPrivileges, Role role) {
        // A name rejected by StringUtil.isBlank gives GENERAL_ERROR before any deletion.
        if(StringUtil.isNull(loginName)){
            return new OperationResponse(ResErrorCode.GENERAL_ERROR);
        }
        // delete all old privileges
        List<Privilege> oldPrivileges = privilegeRepository.findByUserName(loginName);
        // Old rows are deleted before any new one is added, so a null or empty list leaves the
        // user with no privileges.
        if (!CollectionUtils.isEmpty(oldPrivileges)) {
            privilegeRepository.delete(oldPrivileges);
        }

        // new privileges
        if (!CollectionUtils.isEmpty(newPrivileges)) {
            // Each listed name becomes one row with the given role; the names are not checked
            // against SiteRepository, and a name listed twice is assigned twice.
            for (String siteName : newPrivileges) {
                assignSiteToUser(loginName, siteName, role);
            }
        }
        return CommonResponses.SUCCESS;
    }

    @Override
    public Privilege getUserSitePrivilege(String userName, String siteName) {
        return privilegeRepository.findByUserNameAndSiteName(userName, siteName);
    }

    @Override
    public void savePrivlileges(List<Privilege> privilegeList) {
        privilegeRepository.save(privilegeList);
    }

    // keeps the last site if still permitted, otherwise falls back to the first permitted site
    private String resolveLastSite(String lastSite, List<String> newPrivileges) {

        // No granted sites means no last site.
        if (CollectionUtils.isEmpty(newPrivileges)) {
            return null;
        }

        // With no previous site, the first granted site in list order is chosen.
        if (lastSite == null) {
            return newPrivileges.get(0);
        }

        // For example, last site "b" with list ["a","b"] keeps "b"; with ["a","c"] the loop finds
        // no match and "a" is returned.
        for (String siteName : newPrivileges) {
            if (siteName.equals(lastSite)) {
                return lastSite;
            }
        }
        return newPrivileges.get(0);
    }

    @Override
    public List<Privilege> getAll() {
        // Copies everything from findAll into a List through CollectionUtil.toList.
        return com.elranex.eap.util.common.CollectionUtil.toList(privilegeRepository.findAll());
    }

}
