/*
 * Manages Role records through RoleRepository: lookups by name or id, counts, filtered listing,
 * and creating, updating and deleting roles with checks. Adding and updating first run
 * validateRole, which rejects a null role or a name that fails UserValidator.isRoleName. Adding
 * also refuses a name already stored and stamps the creation time. Updating refuses unknown names
 * and default roles and copies only the description and permissions. Every list-returning method
 * turns an empty result into null, so callers must test for null rather than for an empty list.
 */
package com.elranex.eap.user.service.impl;

import com.elranex.eap.domain.account.Role;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.user.common.UserParams;
import com.elranex.eap.user.repo.RoleRepository;
import com.elranex.eap.user.service.RoleService;

import java.util.Calendar;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 角色管理接口实现
 */

@KeepClass
public class RoleServiceImpl extends AbstractFilterService<Role> implements RoleService {
    @Autowired
    private RoleRepository roleRepository;

    @Override
    public List<Role> getAll() {
        // A repository with no roles gives null, not an empty list.
        List<Role> roles = com.elranex.eap.util.common.CollectionUtil.toList(roleRepository.findAll());
        return (roles == null || roles.isEmpty()) ? null : roles;
    }


    @Override
    public Role getRoleByName(String name) {
        // A null name or id returns null without querying the repository.
        if (name == null) {
            return null;
        }
        return roleRepository.findByName(name);
    }

    @Override
    public Role getRoleById(String id) {
        if (id == null) {
            return null;
        }
        return roleRepository.findOne(id);
    }

    @Override
    public int getRoleCounts() {
        // The long count is narrowed to int, so a count beyond the int range would wrap.
        return (int) roleRepository.count();
    }

    @Override
    public OperationResult addRole(Role role) {
        // Validation runs before the existence check, so an invalid name is reported even when
        // that name is already stored.
        OperationResult result = validateRole(role);
        if (!result.isSuccess()) {
            return result;
        }
        if (isExists(role.getName())) {
            return new OperationResult(false, String.format("Role %s already exists.", role.getName()));
        }

        // The creation time is set to now just before saving and replaces any value the caller put
        // on the role.
        role.setCreatedTime(Calendar.getInstance().getTime());
        roleRepository.save(role);
        return new OperationResult(true, String.format("Add role %s successfully.", role.getName()));
    }

    @Override
    public OperationResult delRoleByName(String name) {
        // There is no isDefault check here, so a default role is deleted like any other.
        Role role = roleRepository.findByName(name);
        if (role == null) {
            return new OperationResult(false, String.format("Role %s not exists.", name));
        }

        roleRepository.delete(role);
        return new OperationResult(true, String.format("Delete role %s successfully.", name));
    }

    @Override
    public boolean isDefault(String name) {
        Role role = roleRepository.findByName(name);
        // A missing role counts as not default.
        return (role == null) ? false : role.isDefault();
    }

    @Override
    public boolean isExists(String name) {
        Role role = roleRepository.findByName(name);
        // True exactly when findByName returns a role.
        return (role == null) ? false : true;
    }

    @Override
    public OperationResult updateRole(Role role) {
        OperationResult result = validateRole(role);
        if (!result.isSuccess()) {
            return result;
        }

        // Updates are keyed by name, so a role can be changed but never renamed through this
        // method.
        if (!isExists(role.getName())) {
            return new OperationResult(false, String.format("Role %s not exists.", role.getName()));
        }

        Role oldRole = getRoleByName(role.getName());
        if (!oldRole.getName().equals(role.getName())) {
            return new OperationResult(false, "Can not modify role name while updating role.");
        } else if (oldRole.isDefault()) {
            return new OperationResult(false, "Can not modify default role.");
        }

        // Only the description and permissions come from the caller; the stored id and creation
        // time stay, and the default flag is written back as false.
        oldRole.setDescription(role.getDescription());
        oldRole.setDefault(false);
        oldRole.setPermissions(role.getPermissions());
        roleRepository.save(oldRole);
        return new OperationResult(true, String.format("Update role %s successfully.", role.getName()));
    }

    /**
     * The four-argument getList already maps an empty result to null, so this wrapper's own check
     * repeats that rule.
     */
    public List<Role> getList(QueryPage pages) {
        List<Role> roles = getList(pages, null, null, null);
        if (roles == null || roles.isEmpty()) {
            return null;
        }
        return roles;
    }


    /**
     * Passes only the sort and relies on the same null-for-empty rule.
     */
    public List<Role> getList(QueryPage pages, QuerySort filter) {
        List<Role> roles = getList(pages, filter, null, null);
        if (roles == null || roles.isEmpty()) {
            return null;
        }
        return roles;
    }

    /**
     * Filters without a sort; an empty match gives null, as in the other overloads.
     */
    public List<Role> getList(QueryPage pages,
                                     List<QueryFilter> listFilters, List<QueryFilter> searchFilters) {
        List<Role> roles = getList(pages, null, listFilters, searchFilters);
        if (roles == null || roles.isEmpty()) {
            return null;
        }
        return roles;
    }


    public List<Role> getList(QueryPage pages, QuerySort filter, List<QueryFilter> listFilters,
                              List<QueryFilter> searchFilters) {
        // All filtering, sorting and paging are done by the repository; here only an empty or null
        // result is mapped to null.
        List<Role> roles = roleRepository.getByFilters(pages, filter, listFilters, searchFilters);
        if (roles == null || roles.isEmpty())
            return null;
        return roles;
    }

    /**
     * Counts with the same filters as getList, unaffected by paging.
     */
    public long count(List<QueryFilter> listFilters, List<QueryFilter> searchFilters) {
        return roleRepository.countByFilters(listFilters, searchFilters);
    }

    private OperationResult validateRole(Role role) {
        // A null role fails with the same generic message for both add and update.
        if (role == null) {
            return new OperationResult(false, "Illegal parameter");
        }
        // The role name must pass UserValidator.isRoleName against the role name bounds of UserParams.
        if (!com.elranex.eap.util.validator.UserValidator.isRoleName(role.getName(),
                UserParams.minRoleNameLen,
                UserParams.maxRoleNameLen)) {
            return new OperationResult(false, "Invalid role name");
        }
        // The success result carries the role name in its message, but addRole and updateRole only
        // read isSuccess.
        return new OperationResult(true, String.format("Role %s is valid", role.getName()));
    }
}
