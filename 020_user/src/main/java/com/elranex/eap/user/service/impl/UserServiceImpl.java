/*
 * Manages stored user accounts: it creates, updates, deletes and looks them up through the user
 * repository, keeps per-user privileges in step through the privilege service, and writes
 * event-log entries when a user is created, deleted or changes role. addUser, updateUser and
 * updateCurrentUser each run validateUser first, then check name and email uniqueness, hash any
 * non-empty password and save. Password reset takes two calls: generateResetPasswordUrl stores a
 * random verify code and an expiry on the user, and verifyResetPassword later checks a supplied
 * code against them. getList and count merge repository filter results with an email-keyword
 * search before sorting and paging in memory.
 */
package com.elranex.eap.user.service.impl;

import com.elranex.eap.domain.account.Role;
import com.elranex.eap.domain.account.RoleType;
import com.elranex.eap.domain.account.User;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.site.Privilege;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.eventlog.EventType;
import com.elranex.eap.eventlog.OmadaLogWriter;
import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.user.repo.UserRepository;
import com.elranex.eap.user.service.PrivilegeServiceI;
import com.elranex.eap.user.service.UserService;
import com.elranex.eap.util.AesUtil;
import com.elranex.eap.util.CommonResponses;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.shiro.SecurityUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

@KeepClass
public class UserServiceImpl extends AbstractFilterService<User> implements UserService {
    /**
     * Injected by field and also replaceable through setUserRepository.
     */
    @Autowired
    private UserRepository userRepository;

    /**
     * Has no injection annotation and is set only through setPrivilegeService, so it must be set
     * before addUser, delUserByName, updateUser or resetDefaultUserLastSite run.
     */
    private PrivilegeServiceI privilegeService;

    private static final Logger logger = LoggerFactory.getLogger(UserServiceImpl.class);

    public void setUserRepository(UserRepository userRepository) {
        this.userRepository = userRepository;
    }

    public void setPrivilegeService(PrivilegeServiceI privilegeService) {
        this.privilegeService = privilegeService;
    }

    @Override
    public List<User> getAll() {
        // An empty repository gives null, not an empty list; deleteAllExceptDefault and
        // resetDefaultUserLastSite test the result with CollectionUtils.isEmpty, which treats null
        // as empty.
        List<User> all = com.elranex.eap.util.common.CollectionUtil.toList(userRepository.findAll());

        if (all == null || all.isEmpty())
            return null;
        return all;
    }

    @Override
    public User getUserByName(String userName) {
        if (userName == null)
            return null;

        return userRepository.findByName(userName);
    }

    @Override
    public User getUserByEmail(String email) {
        if (email == null)
            return null;

        // The email is encrypted by AesUtil.encryptToHex before the lookup, the same way isEmailExists does it,
        // so both look up emails in the same form.
        return userRepository.findByEmail(AesUtil.encryptToHex(email));
    }

    @Override
    public int getUserCounts() {
        // The repository count is a long; the cast narrows it to int.
        return (int) userRepository.count();
    }

    @Override
    public OperationResponse addUser(User user) {
        // validateUser lets an empty password through for updates, so the next check is what makes
        // a password required when creating.
        OperationResponse res = validateUser(user);
        if (!res.success())
            return res;
        if (user.getPassword().equals(""))
            return new OperationResponse(ResErrorCode.INVALID_PASSWORD);

        // The add is refused once the count is already 500 or more. At 499 stored users one more
        // can be added; at 500 the call returns REACHED_MAX_USER_NUM.
        if (userRepository.count() >= 500L) {
            logger.debug("user num {} has reached maximum", userRepository.count());
            return new OperationResponse(ResErrorCode.REACHED_MAX_USER_NUM);
        }

        // The name is checked before the email, so a request that duplicates both reports
        // DUPLICATE_USER_NAME.
        if (isUserNameExists(user.getName())) {
            logger.warn("User {} already registered.", user.getName());
            return new OperationResponse(ResErrorCode.DUPLICATE_USER_NAME);
        }

        if (isEmailExists(user.getEmail())) {
            logger.warn("Email {} already registered.", user.getEmail());
            return new OperationResponse(ResErrorCode.DUPLICATE_EMAIL);
        }

        // The plain password on the passed object is replaced by its hash before the save, so only
        // the hash is stored.
        user.setPassword(com.elranex.eap.user.security.PasswordHasher.hash(user.getPassword()));
        user.setCreatedTime(Calendar.getInstance().getTime());
        user.setDefault(user.isDefault());
        // roleName keeps a copy of the role's name next to the role; validateUser has already
        // ensured the role is not null.
        user.setRoleName(user.getRole().getName());

        // New accounts start with the default site as their last site.
        user.setLastSite(SiteHolder.getDefaultSite());
        userRepository.save(user);
        // Privileges are refreshed only after the save, with null old name and old role because
        // the account had no earlier state.
        privilegeService.refreshUserPrivileges(user.getName(), null, null, user.getRole());
        //记录添加账号事件
        JSONObject response = new JSONObject();
        response.put("userName", user.getName());
        OmadaLogWriter.write(null, EventType.SYSTEM_USER_CREATED,
                new Object[] {user.getName(), user.getRoleName()});
        return new OperationResponse(ResErrorCode.OK, response);

    }

    @Override
    public OperationResponse delUserByName(String userName, ControlType controlType) {
        // The lookup, all checks and the deletion run while holding the shared lock from
        // LockRegistry, so callers that synchronize on the same object cannot run at the same
        // time. The success response is built after the lock is released.
        synchronized (com.elranex.eap.common.lock.LockRegistry.ApLockRegistry) {
            User currentUser = userRepository.findByName(userName);
            if (currentUser == null)
                return new OperationResponse(ResErrorCode.DELETE_USER_NOT_EXIST, String.format("User %s not exists.", userName), null);
            // A user flagged as default can never be deleted, whatever the control type.
            if (isDefaultUser(currentUser)) {
                return new OperationResponse(ResErrorCode.DELETE_DEFAULT_USER_ERROR, String.format("Default user %s can not be deleted.", userName), null);
            }
            // The self-deletion guard applies only to local web and local app calls, where the
            // Shiro subject's principal is read as the logged-in name; other control types skip
            // it. A missing principal on a local call aborts the deletion.
            if (controlType.equals(ControlType.LOCAL_WEB) || controlType.equals(ControlType.LOCAL_APP)) {
                String sessionUserName = (String) SecurityUtils.getSubject().getPrincipal();
                if (sessionUserName == null)
                    return new OperationResponse(ResErrorCode.DELETE_USER_ERROR);
                if (sessionUserName.equals(userName)) {
                    //当前登录用户不可删除
                    return new OperationResponse(ResErrorCode.DELETE_CURRENT_USER_ERROR, String.format("Currently logged-in user %s can not be deleted.", userName), null);
                }
            }
            // After the delete, the user's sessions are ended, then privileges removed, then the
            // event is logged from the entity fetched before deletion.
            userRepository.delete(currentUser);
            //成功，踢出该用户
            com.elranex.eap.user.session.UserSessions.removeUser(userName);
            privilegeService.deleteUserPrivilege(userName);

            OmadaLogWriter.write(null, EventType.SYSTEM_USER_DELETED,
                    new Object[] {currentUser.getName(), currentUser.getRoleName()});
        }

        return new OperationResponse(ResErrorCode.OK, String.format("User %s was deleted.", userName), null);
    }

    @Override
    public boolean isAdmin(String userName) {
        User user = userRepository.findByName(userName);
        if (user == null)
            return false;
        Role role = user.getRole();
        // True only for a known user whose role is present and whose role name equals the
        // system-admin type name; an unknown name gives false.
        return null != role && role.getName().equals(RoleType.SYSTEM_ADMIN.getTypeName());
    }

    private boolean isDefaultUser(User user) {
        return user.isDefault();
    }

    @Override
    public Role getRoleByUserName(String userName) {
        if (userName == null)
            return null;

        User user = userRepository.findByName(userName);

        if (user == null)
            return null;

        return user.getRole();
    }

    @Override
    public boolean isUserNameExists(String userName) {
        // Unlike getUserByName, a null name is passed straight to the repository.
        return userRepository.findByName(userName) != null;
    }

    @Override
    public boolean isEmailExists(String email) {
        // A null email counts as not registered, so any number of accounts without an email never
        // clash.
        if (email != null)
            return userRepository.findByEmail(AesUtil.encryptToHex(email)) != null;
        return false;
    }

    @Override
    public OperationResponse updateCurrentUser(User user) {

        // validate new user
        OperationResponse res = validateUser(user);
        if (!res.success())
            return res;

        // check user exists
        User currentUser = getUserByName(user.getName());
        if (currentUser == null) {
            logger.warn("User {} not exists.", user.getName());
            return new OperationResponse(ResErrorCode.USER_NAME_NOT_EXIST);
        }

        // check email exists for another user
        if ((user.getEmail() != null && !user.getEmail().equals(currentUser.getEmail())) && isEmailExists(user.getEmail())) {
            // Reached only when the new email is non-null, differs from the stored one and is
            // found in the repository; keeping one's own email passes. A null new email skips this
            // check and clears the stored email below.
            logger.warn("Email {} already registered.", user.getEmail());
            return new OperationResponse(ResErrorCode.DUPLICATE_EMAIL);
        }

        // update password, description and email
        if (!user.getPassword().equals("")) {
            // An empty password leaves the stored hash unchanged.
            currentUser.setPassword(com.elranex.eap.user.security.PasswordHasher.hash(user.getPassword()));
        }

        // Only password, description and email change here; role, sessions and privileges are left
        // as they are.
        currentUser.setDescription(user.getDescription());
        currentUser.setEmail(user.getEmail());
        userRepository.save(currentUser);

        JSONObject response = new JSONObject();
        response.put("userName", user.getName());
        return new OperationResponse(ResErrorCode.OK, response);

    }

    @Override
    public OperationResponse updateUser(User user, boolean isResetPassword, ControlType controlType) {
        // validate new user
        OperationResponse res = validateUser(user);
        if (!res.success())
            return res;

        // check user exists
        User currentUser = getUserByName(user.getName());
        if (currentUser == null) {
            logger.warn("User {} not exists.", user.getName());
            return new OperationResponse(ResErrorCode.USER_NAME_NOT_EXIST);
        }

        // check email exists for another user
        if (((currentUser.getEmail() != null && !currentUser.getEmail().equals(user.getEmail())) || (currentUser.getEmail() == null && user.getEmail() != null)) && isEmailExists(user.getEmail())) {
            // The condition catches both a changed email and an email added to an account that had
            // none. When the new email is null, isEmailExists returns false, so removing an email
            // always passes.
            logger.warn("Email {} already registered.", user.getEmail());
            return new OperationResponse(ResErrorCode.DUPLICATE_EMAIL);
        }

        // update user's role, password if exists, description and email
        if (!user.getPassword().equals("")) {
            // An empty password keeps the stored hash; a non-empty one is hashed and replaces it.
            currentUser.setPassword(com.elranex.eap.user.security.PasswordHasher.hash(user.getPassword()));
        }

        // sessionUserName stays null for password resets and non-local control types, so
        // sessionRemoved can only become true when a local caller edits their own account.
        String sessionUserName = null;
        boolean isSessionNeedUpdate = false;
        //非重置密码时，需要获取当前登录用户名
        if (!isResetPassword) {
            String userName = user.getName();
            // On a local web or app call without a logged-in principal, the method returns
            // GENERAL_ERROR before the save below.
            if (controlType.equals(ControlType.LOCAL_WEB) || controlType.equals(ControlType.LOCAL_APP)) {
                sessionUserName = (String) SecurityUtils.getSubject().getPrincipal();
                if (sessionUserName == null) {
                    logger.warn("Error occurred while updating user.");
                    return new OperationResponse(ResErrorCode.GENERAL_ERROR);
                }

            }
            // Sessions are ended when the role name changes or a new password is given. For
            // example, when a local user edits their own account from role A to role B, their
            // sessions are removed and sessionRemoved is reported as true.
            if (!currentUser.getRole().getName().equals(user.getRole().getName()) || !user.getPassword().equals("")) {
                com.elranex.eap.user.session.UserSessions.removeUser(userName);
                if (null != sessionUserName && userName.equals(sessionUserName)) {
                    isSessionNeedUpdate = true;
                }
            }
        }

        // The old role is kept before it is overwritten, because the privilege refresh and the
        // role-change event both compare it with the new one.
        Role oldRole = currentUser.getRole();
        currentUser.setDescription(user.getDescription());
        currentUser.setEmail(user.getEmail());
        currentUser.setRole(user.getRole());
        currentUser.setRoleName(user.getRole().getName());

        userRepository.save(currentUser);
        // The name is passed as both the old and the new name, since this method never renames a
        // user.
        privilegeService.refreshUserPrivileges(user.getName(), currentUser.getName(), oldRole, user.getRole());

        JSONObject response = new JSONObject();
        // Tells the caller whether its own session was removed and it must log in again.
        response.put("sessionRemoved", isSessionNeedUpdate);
        //记录权限变更事件
        if (!oldRole.getName().equals(user.getRole().getName())) {
            // Only a change of role name is logged; password, email and description changes write
            // no event.
            OmadaLogWriter.write(null, EventType.SYSTEM_USER_ROLE_CHANGED,
                    new Object[] {user.getName(), oldRole.getName(), user.getRole().getName()});
        }
        return new OperationResponse(ResErrorCode.OK, response);

    }

    @Override
    public OperationResult updateUserVerifyInfo(User currentUser) {
        // Only the verify code and expiry are copied from the argument onto the stored user; every
        // other field of the argument is ignored.
        if (currentUser == null) {
            return new OperationResult(false, "Illegal parameter.");
        }

        if (!isUserNameExists(currentUser.getName())) {
            return new OperationResult(false, String.format("User %s not exists.", currentUser.getName()));
        }

        User user = getUserByName(currentUser.getName());
        user.setVerifyCode(currentUser.getVerifyCode());
        user.setVerifyOutDate(currentUser.getVerifyOutDate());
        userRepository.save(user);
        return new OperationResult(true, String.format("User %s was updated.", currentUser.getName()));
    }

    @Override
    public String generateResetPasswordUrl(String email) {
        // An unknown or null email gives null. On success only a query string is returned, not a
        // full URL.
        if (!isEmailExists(email)) {
            logger.warn("Email " + email + " not exists.");
            return null;
        }
        User user = getUserByEmail(email);

        // A new code and expiry overwrite any earlier ones, so only the latest link can verify.
        String verifyCode = generateVerifyCode(user.getName());
        Date verifyOutDate = generateVerifyOutDate();
        user.setVerifyOutDate(verifyOutDate);
        user.setVerifyCode(verifyCode);
        userRepository.save(user);
        // The email is URL encoded before it is put into the query string; '@' may stand there
        // as it is.
        String encodedEmail = java.net.URLEncoder.encode(email, java.nio.charset.StandardCharsets.UTF_8).replace("%40", "@");
        return "email=" + encodedEmail + "&c=" + verifyCode;
    }

    private Date generateVerifyOutDate() {
        // The expiry is the current time plus UserParams.resetPasswordTimeout hours.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR, com.elranex.eap.user.common.UserParams.resetPasswordTimeout);
        return calendar.getTime();
    }

    private String generateVerifyCode(String userName) {
        // The code is the URL-safe, unpadded Base64 of "userName:uuid". The random UUID makes each
        // code differ, and the URL-safe alphabet means the code needs no escaping in the query
        // string.
        UUID uuid = UUID.randomUUID();
        String temp = uuid.toString();
        String base = userName + ":" + temp;

        String encoded = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(base.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return encoded;
    }

    @Override
    public OperationResult verifyResetPassword(String email, String verifyCode) {
        // The checks run in a fixed order: missing arguments, unknown email, no stored code or
        // expiry, expiry, then code match. An expired link with a wrong code is therefore reported
        // as out of date.
        if (email == null || verifyCode == null)
            return new OperationResult(false, "The link is invalid");
        User user = getUserByEmail(email);
        if (user == null) {
            return new OperationResult(false, "The link is invalid.");
        } else {
            if (user.getVerifyCode() == null || user.getVerifyOutDate() == null) {
                return new OperationResult(false, "The link is invalid.");
            }
            // The link still passes at exactly the stored expiry instant, because only a time
            // strictly after it fails.
            Date now = Calendar.getInstance().getTime();
            //验证是否过期
            if (now.after(user.getVerifyOutDate())) {
                return new OperationResult(false, "The link is out of date.");
            }
            //验证是否有效
            if (!verifyCode.equals(user.getVerifyCode())) {
                return new OperationResult(false, "The link is invalid.");
            }
            return new OperationResult(true, "The link is verified.");
        }
    }

    /**
     * Each shorter overload calls the four-argument form and turns an empty result into null; the
     * four-argument form itself returns an empty list.
     */
    public List<User> getList(QueryPage page) {
        List<User> users = getList(page, null, null, null);
        if (users == null || users.isEmpty()) {
            return null;
        }
        return users;
    }

    public List<User> getList(QueryPage page, QuerySort sort) {
        List<User> users = getList(page, sort, null, null);
        if (users == null || users.isEmpty()) {
            return null;
        }
        return users;
    }

    public List<User> getList(QueryPage page, List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        List<User> users = getList(page, null, filters, searchFilters);
        if (users == null || users.isEmpty()) {
            return null;
        }
        return users;
    }

    public List<User> getList(QueryPage page, QuerySort sort, List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        // 按filters查询
        List<User> allData = userRepository.getByFilters(null, null, filters, searchFilters);
        // The set removes users found by both the filters and the email search, as far as User's
        // equals and hashCode treat them as equal.
        Set<User> USet = new HashSet<>(allData);

        //根据filter来筛选，返回整个表的筛选结果, searchFilters在通常情况下只会有一个，所以只需要取第一个
        List<User> searchUsers = null;
        // Users whose email contains the first search value are added to the filter result, so the
        // search widens the list instead of narrowing it.
        if (searchFilters != null && searchFilters.size() > 0) {
            searchUsers = filterUsersByEmail((String) searchFilters.get(0).getFilterValue());
            for (User user : searchUsers) {
                USet.add(user);
            }

        }
        // Copying from the HashSet loses any order, so the sort below alone decides the order.
        List<User> result = new ArrayList<>(USet);

        // 对整个表的筛选结果排序
        if (sort == null || sort.getSortDirection().equals(QuerySort.SortDirection.asc)) {
            // A null sort means ascending; only the direction is read, and the key is always the
            // name. String.compareTo is case-sensitive, so "Zed" sorts before "alice".
            Collections.sort(result, new Comparator<User>() {
                @Override
                public int compare(User o1, User o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });
        } else {
            Collections.sort(result, new Comparator<User>() {
                @Override
                public int compare(User o1, User o2) {
                    return o2.getName().compareTo(o1.getName());
                }
            });
        }

        // 取出排序筛选结果的某部分
        if (page != null) {
            // Page numbers count from zero. For example, page 2 with size 10 gives the range 20 to
            // 30, and the end is clamped to the list size. If pageStart is past the end of the
            // list, it is clamped too and an empty page is returned.
            int pageStart = page.getPage() * page.getSize();
            pageStart = pageStart > result.size() ? result.size() : pageStart;
            int pageEnd = pageStart + page.getSize();
            pageEnd = pageEnd > result.size() ? result.size() : pageEnd;
            // subList returns a view backed by the sorted list, not a separate copy.
            return result.subList(pageStart, pageEnd);
        }

        return result;
    }

    /**
     * Builds the same union as getList without sorting or paging, so the count equals the size of
     * the unpaged list.
     */
    public long count(List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        List<User> allData = userRepository.getByFilters(null, null, filters, searchFilters);
        Set<User> set = new HashSet<>(allData);

        List<User> searchUsers = null;
        if (searchFilters != null && searchFilters.size() > 0) {
            searchUsers = filterUsersByEmail((String) searchFilters.get(0).getFilterValue());
            for (User user : searchUsers) {
                set.add(user);
            }

        }
        return set.size();
    }

    @Override
    public OperationResult restoreUser(User user) {
        // Unlike addUser, no validation, password hashing, user cap, last site, privilege refresh
        // or event log is applied; the user is saved as given after the duplicate checks.
        logger.debug("restore user: {}", user.getName());
        if (isUserNameExists(user.getName())) {
            return new OperationResult(false, String.format("User %s already registered.", user.getName()));
        }

        if (isEmailExists(user.getEmail())) {
            return new OperationResult(false, String.format("Email %s already registered.", user.getEmail()));
        }

        user.setCreatedTime(Calendar.getInstance().getTime());
        user.setDefault(user.isDefault());
        user.setRoleName(user.getRole().getName());

        userRepository.save(user);
        return CommonResponses.SUCCESS_RESULT;
    }

    //根据邮箱里的关键词过滤用户，邮箱不包含关键词或者没有邮箱信息的用户不返回
    private List<User> filterUsersByEmail(String key) {
        // Each call loads every user and removes those whose stored email is missing or does not
        // contain the key as a case-sensitive substring.
        List<User> users = com.elranex.eap.util.common.CollectionUtil.toList(userRepository.findAll());
        if (users == null)
            return new ArrayList<>();

        for (Iterator<User> iter = users.iterator(); iter.hasNext(); ) {
            User user = iter.next();
            if (user.getEmail() == null || !user.getEmail().contains(key))
                iter.remove();
        }

        return users;
    }

    private OperationResponse validateUser(User user) {

        // Checks run in order (user, role, email format, name, password) and the first failure is
        // returned; CommonResponses.SUCCESS means all passed.
        if (user == null)
            return new OperationResponse(ResErrorCode.GENERAL_ERROR);

        if (user.getRole() == null) {
            logger.warn("Role not exists for {}.", user.getName());
            return new OperationResponse(ResErrorCode.ROLE_NOT_EXIST);
        }

        if (user.getEmail() != null) {
            if (!com.elranex.eap.util.validator.UserValidator.isEmail(user.getEmail())) {
                logger.warn("Invalid email address {} .", user.getEmail());
                return new OperationResponse(ResErrorCode.INVALID_EMAIL);
            }
        }

        // The name must fit the format and the length bounds set in UserParams.
        if (!com.elranex.eap.util.validator.UserValidator.isUserName(user.getName(), com.elranex.eap.user.common.UserParams.minUserNameLen, com.elranex.eap.user.common.UserParams.maxUserNameLen)) {
            logger.warn("Invalid user name {}.", user.getName());
            return new OperationResponse(ResErrorCode.INVALID_USER_NAME);
        }

        // An empty password passes validation so that updates can keep the old password. addUser
        // rejects an empty password itself.
        if (!user.getPassword().equals("") && !com.elranex.eap.util.validator.UserValidator.isPassword(user.getPassword(), com.elranex.eap.user.common.UserParams.minPwdNameLen, com.elranex.eap.user.common.UserParams.maxPwdNameLen)) {
            logger.warn("Invalid password for {}.", user.getName());
            return new OperationResponse(ResErrorCode.INVALID_PASSWORD);
        }
        logger.debug("User {} is valid.", user.getName());
        return CommonResponses.SUCCESS;
    }

    @Override
    public void deleteAllExceptDefault() {
        // Every non-default user is deleted one by one; default users stay. An empty repository
        // returns at once.
        List<User> usersFromDb = getAll();
        if (CollectionUtils.isEmpty(usersFromDb))
            return;

        User user = null;
        for (int i = 0; i < usersFromDb.size(); i++) {
            user = usersFromDb.get(i);
            if (!user.isDefault())
                userRepository.delete(user);
        }
    }

    @Override
    public OperationResult resetDefaultUserLastSite() {
        // Fails only when no users exist. It stops at the first default user found, and returns
        // success without changing anything when none is default.
        List<User> usersFromDb = getAll();
        if (CollectionUtils.isEmpty(usersFromDb)) {
            return CommonResponses.FAILURE_RESULT;
        }

        User user = null;
        for (int i = 0; i < usersFromDb.size(); i++) {
            user = usersFromDb.get(i);
            if (user.isDefault()) {
                // The last site is set to the literal "Default". The privilege for that site is
                // then created with the user's role if missing, or has its role set to the user's
                // role if present.
                user.setLastSite("Default");
                userRepository.save(user);

                Privilege privilege = privilegeService.findPrivilegeByUserNameAndSiteName(user.getName(), user.getLastSite());
                if (null == privilege) {
                    privilegeService.assignSiteToUser(user.getName(), user.getLastSite(), user.getRole());
                } else {
                    privilege.setRole(user.getRole());
                    privilegeService.savePrivilege(privilege);
                }
                return CommonResponses.SUCCESS_RESULT;
            }
        }

        return CommonResponses.SUCCESS_RESULT;
    }

}
