/*
 * Declares role lookup by name or id, counting, adding, deleting by name and updating, plus checks
 * for whether a name exists or is a default; filtered queries come from FilterServiceI.
 */
package com.elranex.eap.user.service;

import com.elranex.eap.domain.account.Role;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.service.FilterServiceI;

import java.util.List;

public interface RoleService extends FilterServiceI<Role> {

    List<Role> getAll();

    Role getRoleByName(String roleName);

    Role getRoleById(String id);

    int getRoleCounts();

    OperationResult addRole(Role role);

    OperationResult delRoleByName(String roleName);

    boolean isDefault(String roleName);

    boolean isExists(String roleName);

    OperationResult updateRole(Role role);
}
