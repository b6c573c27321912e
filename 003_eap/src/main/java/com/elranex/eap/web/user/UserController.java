/*
 * Serves the JSON endpoints under /user that list, create, edit and delete operator accounts and
 * list roles, copying domain User and Role objects into UserEntry and RoleEntry page objects.
 * Account writes go through UserService. For any role whose submitted name is not "administrator",
 * the chosen sites are then written through PrivilegeServiceI, so the account is written first and
 * its privileges second. addUser deletes the new account by name when the privilege step fails,
 * while editUser returns that failure as it is. editCurrentUser and getUserInfo take the username
 * from the Shiro subject's principal, cast to a String.
 */
package com.elranex.eap.web.user;

import com.elranex.eap.domain.account.Role;
import com.elranex.eap.domain.account.User;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.monitor.hotspot.service.OperatorServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.user.service.PrivilegeServiceI;
import com.elranex.eap.user.service.RoleService;
import com.elranex.eap.user.service.UserService;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.web.user.pageinfo.RoleEntry;
import com.elranex.eap.web.user.pageinfo.UserEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.shiro.SecurityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/user")
public class UserController {

    @Autowired
    private UserService userService;
    @Autowired
    private RoleService roleService;
    @Autowired
    private OperatorServiceI operatorService;

    @Autowired
    private PrivilegeServiceI privilegeService;

    @RequestMapping(value = "/userList", method = RequestMethod.POST)
    @ResponseBody
    public Grid<UserEntry> getUserList(QueryData data) {
        Grid<UserEntry> userGrid = new Grid<UserEntry>(data);
        // The search key is matched against the name, email and roleName columns, and the same
        // grid is passed to both count and getList so both see one filter.
        userGrid.initSearch(data.getSearchKey(), new String[]{"name", "email", "roleName"});

        long count = userService.count(userGrid);
        userGrid.setTotalRows(count);

        List<User> userList = userService.getList(userGrid);

        if (userList == null || userList.isEmpty()) {
            return userGrid;
        }

        // A new formatter is made on each call and not kept in a field; times use a 24-hour clock
        // with seconds.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<UserEntry> userEntryList = new ArrayList<UserEntry>();

        for (User user : userList) {
            UserEntry entry = new UserEntry();
            entry.setUserId(user.getId());
            entry.setName(user.getName());
            entry.setEmail(user.getEmail());
            entry.setDescription(user.getDescription());
            // Assumes every listed user has a created time and a role, as both are used without a
            // null check.
            entry.setCreatedTime(format.format(user.getCreatedTime()));
            entry.setSysDefault(user.isDefault());
            entry.setRoleId(user.getRole().getId());
            entry.setRoleName(user.getRole().getName());
            userEntryList.add(entry);
        }

        userGrid.setData(userEntryList);
        return userGrid;
    }

    @RequestMapping(value = "/addUser", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult addUser(UserEntry entry,
                                   @RequestParam(value = "selectSites[]", required = false) List<String> selectSites) {
        // Non-administrator roles need at least one site. The role is judged by the roleName sent
        // from the client, not by the role loaded from roleId, and roleName must be present since
        // equals is called on it.
        if(!entry.getRoleName().equals("administrator") && CollectionUtils.isEmpty(selectSites)) {
            return new OperationResult(false, "Please select at least one site.");
        }

        // Rejects a name the operator service already knows before anything is written, so nothing
        // needs undoing here.
        if(operatorService.isNameExists(entry.getName())){
            return new OperationResult(false, String.format("User %s already registered in Hotspot.", entry.getName()));
        }

        User user = new User();
        user.setName(entry.getName());
        user.setEmail(entry.getEmail());
        user.setPassword(entry.getPassword());
        // Accounts made here are not default ones; the setup wizard sets this flag to true for the
        // account it creates.
        user.setDefault(false);

        Role role = roleService.getRoleById(entry.getRoleId());
        user.setRole(role);

        // On failure the add result is returned straight away and no privileges are written.
        OperationResult or = new OperationResult(userService.addUser(user));

        if (!or.isSuccess()) {
            return or;
        }

        // Privileges need the account to exist first. If writing them fails, the new user is
        // deleted by name so it is not left without sites; that delete's own result is ignored and
        // the privilege failure is what the caller sees.
        if(!entry.getRoleName().equals("administrator")) {
            or = new OperationResult(privilegeService.refreshUserPrivileges(user.getName(), selectSites));
            if(!or.isSuccess()) {
                userService.delUserByName(user.getName(), ControlType.LOCAL_WEB);
            }
        }

        return or;
    }

    @RequestMapping(value = "/editCurrentUser", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult editCurrentUser(UserEntry entry) {
        // The name comes from the logged-in subject, not the request, so this changes only the
        // caller's own email and password; the role is copied from the stored user.
        String username = (String) SecurityUtils.getSubject().getPrincipal();
        User currentUser = userService.getUserByName(username);
        if (currentUser == null) {
            return new OperationResult(false, "User does not exist.");
        }

        User user = new User();
        user.setName(currentUser.getName());
        user.setEmail(entry.getEmail());
        // A missing password is passed on as an empty string rather than null.
        if (entry.getPassword() == null) {
            user.setPassword("");
        } else {
            user.setPassword(entry.getPassword());
        }

        user.setRole(currentUser.getRole());

        OperationResult or = new OperationResult(userService.updateCurrentUser(user));

        return or;
    }

    @RequestMapping(value = "/editUser", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult editUser(UserEntry entry,
                                    @RequestParam(value = "selectSites[]", required = false) List<String> selectSites) {
        // Same site rule as addUser, also judged by the submitted roleName.
        if(!entry.getRoleName().equals("administrator") && CollectionUtils.isEmpty(selectSites)) {
            return new OperationResult(false, "Please select at least one site.");
        }

        User user = new User();
        user.setName(entry.getName());
        user.setEmail(entry.getEmail());
        if (entry.getPassword() == null) {
            user.setPassword("");
        } else {
            user.setPassword(entry.getPassword());
        }

        Role role = roleService.getRoleById(entry.getRoleId());
        user.setRole(role);

        // For non-administrators the later privilege result replaces this one, so the caller sees
        // the outcome of the last step run.
        OperationResult or = new OperationResult(userService.updateUser(user, false, ControlType.LOCAL_WEB));
        if(!or.isSuccess()) {
            return or;
        }

        if(!entry.getRoleName().equals("administrator")) {
            or = new OperationResult(privilegeService.refreshUserPrivileges(user.getName(), selectSites));
        }

        return or;
    }

    @RequestMapping(value = "/delUser", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult delUser(@RequestBody List<String> userNames) {
        // Deletes in list order and stops at the first failure, so earlier names stay deleted and
        // later ones are not tried; an empty list returns the success message.
        for (String userName : userNames) {
            OperationResult result = new OperationResult(userService.delUserByName(userName, ControlType.LOCAL_WEB));
            if (!result.isSuccess()) {
                return result;
            }
        }

        return new OperationResult(true, "User was deleted.");

    }

    @RequestMapping(value = "/getRoles", method = RequestMethod.GET)
    @ResponseBody
    public List<RoleEntry> getRoles() {

        List<Role> roleList = roleService.getAll();
        List<RoleEntry> entryList = new ArrayList<RoleEntry>();

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Returns null, not an empty list, when there are no roles.
        if (roleList == null || roleList.size() == 0) {
            return null;
        }

        for (Role role : roleList) {
            RoleEntry entry = new RoleEntry();
            entry.setId(role.getId());
            entry.setName(role.getName());
            entry.setDescription(role.getDescription());
            // The role's permission set is flattened into one string for the page.
            entry.setPermission(CollectionUtil.convertSetToString(role.getPermissions()));
            entry.setCreatedTime(format.format(role.getCreatedTime()));
            entryList.add(entry);
        }

        return entryList;
    }

    @RequestMapping(value = "/userInfo", method = RequestMethod.GET)
    @ResponseBody
    public UserEntry getUserInfo() {
        String username = (String) SecurityUtils.getSubject().getPrincipal();
        User user = userService.getUserByName(username);

        // Returns null when the principal's name has no stored user. Description and sysDefault
        // are left unset in this entry.
        if (user == null) {
            return null;
        }

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        UserEntry entry = new UserEntry();
        entry.setUserId(user.getId());
        entry.setName(user.getName());
        entry.setEmail(user.getEmail());
        entry.setRoleName(user.getRole().getName());
        entry.setRoleId(user.getRole().getId());
        entry.setCreatedTime(format.format(user.getCreatedTime()));

        return entry;
    }

}
