/*
 * Handles controller-account requests: creating, editing, deleting and listing users, reporting
 * which sites a user may manage, login state, logout, and the emailed password-reset flow. Each
 * public method takes a ControlType, which tells local control from cloud control, and a JSON
 * envelope whose "params" object carries the payload. Each answers with an OperationResponse
 * rather than throwing. Writes to users and their site privileges run inside a lock on
 * LockRegistry.ApLockRegistry, so name checks, site checks and writes happen as one step. The
 * reset flow runs from sendResetPwdMail, which mails a link built by buildResetPasswordMailBody,
 * to getSetNewPasswdInfo and resetPassword, which both check the verify code before anything
 * changes.
 */
package com.elranex.eap.monitor.system.service.impl;

import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.domain.account.Role;
import com.elranex.eap.domain.account.User;
import com.elranex.eap.domain.email.MailInfo;
import com.elranex.eap.domain.email.MailServer;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.site.Privilege;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.monitor.cloud.clouduser.service.CloudUserService;
import com.elranex.eap.monitor.cloud.clouduser.util.CloudUserLogUtil;
import com.elranex.eap.monitor.cloud.network.CloudHelper;
import com.elranex.eap.monitor.kickout.SiteDataCleaner;
import com.elranex.eap.monitor.hotspot.service.OperatorServiceI;
import com.elranex.eap.monitor.site.service.SiteServiceI;
import com.elranex.eap.web.user.pageinfo.RoleEntry;
import com.elranex.eap.monitor.system.model.UserModel;
import com.elranex.eap.monitor.system.model.UserSiteModel;
import com.elranex.eap.monitor.system.service.IUserSettingService;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.user.login.UserLoginCacheUtils;
import com.elranex.eap.user.service.CSSettingService;
import com.elranex.eap.user.service.MailServerService;
import com.elranex.eap.user.service.PrivilegeServiceI;
import com.elranex.eap.user.service.RoleService;
import com.elranex.eap.user.service.UserService;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.PermissionUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.mail.DefaultMailSender;
import com.elranex.eap.util.mail.MailSender;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.network.KeyProvider;
import com.elranex.eap.configuration.ConfigurationLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Collaborators arrive only through the setters below. No method checks a service for null, so
 * every setter must be called before the first request is handled.
 */
@KeepClass
public class UserSettingServiceImpl implements IUserSettingService {
    private static final Logger logger = LoggerFactory.getLogger(UserSettingServiceImpl.class);

    /**
     * Only addUser reads this, to stop a new user from taking a name an operator already uses.
     */
    private OperatorServiceI operatorService;
    private UserService userService;
    private RoleService roleService;
    private PrivilegeServiceI privilegeService;
    private SiteServiceI siteService;
    private CSSettingService csSettingService;
    private MailServerService mailServerService; 
    private CloudUserService cloudUserService;

    public void setOperatorService(OperatorServiceI operatorService) {
        this.operatorService = operatorService;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public void setRoleService(RoleService roleService) {
        this.roleService = roleService;
    }

    public void setPrivilegeService(PrivilegeServiceI privilegeService) {
        this.privilegeService = privilegeService;
    }

    public void setSiteService(SiteServiceI siteService) {
        this.siteService = siteService;
    }

    public void setCsSettingService(CSSettingService csSettingService) {
        this.csSettingService = csSettingService;
    }

    public void setMailServerService(MailServerService mailServerService) {
		this.mailServerService = mailServerService;
	}

	public void setCloudUserService(CloudUserService cloudUserService) {
        this.cloudUserService = cloudUserService;
    }

    /**
     * Validates the payload, then, under the lock, rejects clashing operator names and unknown
     * sites, stores the user and grants its site privileges. If the privilege grant fails, the
     * user that was just added is deleted again, so a failed request leaves no user without sites.
     * Example: name "bob", role "viewer", sites ["A"]. Site "A" exists and userService.addUser
     * succeeds, but refreshUserPrivileges fails, so bob is removed and the privilege error is
     * returned.
     */
    @Override
    public OperationResponse addUser(ControlType operType, JSONObject params) {
        JSONObject jsonObj = params.optJSONObject("params");
        if (jsonObj == null) {
            logger.warn("Invalid request, params is null");

            return CommonResponses.INVALID_PARAMS;
        }

        UserModel userModel = JsonUtils.fromJson(jsonObj.toString(), UserModel.class);

        // A password is required here, while editUser and editCurrentUser accept none.
        if (StringUtil.isEmpty(userModel.getUserName()) || StringUtil.isEmpty(userModel.getRoleId()) ||
                StringUtil.isEmpty(userModel.getRoleName()) || StringUtil.isEmpty(userModel.getPassword())) {
            logger.warn("Invalid request, missing params");

            return CommonResponses.INVALID_PARAMS;
        }

        // The roleName sent in the payload, not the role later loaded by id, decides whether the
        // site list may be empty.
        if (!userModel.getRoleName().equals("administrator")
                && CollectionUtils.isEmpty(userModel.getSelectSiteList())) { // "administrator" can skip site selecting
            logger.warn("Please select at least one site.");

            return new OperationResponse(ResErrorCode.NO_SITE_SELECTED);
        }

        // The same lock is taken by editUser and editCurrentUser, so the existence checks below
        // cannot interleave with another user write made through this class.
        synchronized (LockRegistry.ApLockRegistry) {
            // Check whether a hotspot operator has the same user name
            if (operatorService.isNameExists(userModel.getUserName())) {
                logger.warn("User {} already registered in Hotspot.", userModel.getUserName());

                return new OperationResponse(ResErrorCode.USER_NAME_EXISTS_IN_HOTSPOT);
            }

            // check whether every selected site exists
            for (String siteName : userModel.getSelectSiteList()) {
                if (!siteService.siteNameAlreadyExist(siteName)) {
                    logger.warn("Site {} to edit is not exist.", siteName);
                    return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
                }
            }

            User user = new User();
            user.setName(userModel.getUserName());
            // An empty email is stored as null rather than as an empty string.
            user.setEmail(StringUtil.isEmpty(userModel.getEmail()) ? null : userModel.getEmail());
            user.setPassword(userModel.getPassword());
            // Users created here are never flagged as default.
            user.setDefault(false);
            user.setRole(roleService.getRoleById(userModel.getRoleId()));
            OperationResponse operResponse = userService.addUser(user);
            if (operResponse.success()) {
                // privileges are not refreshed for "administrator"
                if (!userModel.getRoleName().equals("administrator")) {
                    OperationResponse privilegeOperationResult =
                            privilegeService.refreshUserPrivileges(user.getName(), userModel.getSelectSiteList());

                    if (!privilegeOperationResult.success()) {
                        // Rollback step: removes the user just stored, so the account never exists
                        // without the sites it was meant to have.
                        userService.delUserByName(user.getName(), operType);

                        return privilegeOperationResult;
                    }
                }
            }

            // When userService.addUser fails, its response is passed back unchanged and no
            // privileges are written.
            return operResponse;
        }
    }

    /**
     * Updates another user's account and site privileges. The checks match addUser except that the
     * password is optional and no operator-name clash is tested. A failed privilege refresh does
     * not undo the user update that was already stored.
     */
    @Override
    public OperationResponse editUser(ControlType operType, JSONObject params) {
        JSONObject jsonObj = params.optJSONObject("params");

        if (jsonObj == null) {
            logger.warn("Invalid request, params is null");

            return CommonResponses.INVALID_PARAMS;
        }

        UserModel userModel = JsonUtils.fromJson(jsonObj.toString(), UserModel.class);

        if (StringUtil.isEmpty(userModel.getUserName()) || StringUtil.isEmpty(userModel.getRoleId())
                || StringUtil.isEmpty(userModel.getRoleName())) {
            logger.warn("Invalid request, missing params");

            return CommonResponses.INVALID_PARAMS;
        }

        if (!userModel.getRoleName().equals("administrator")
                && CollectionUtils.isEmpty(userModel.getSelectSiteList())) {
            logger.warn("Please select at least one site.");

            return new OperationResponse(ResErrorCode.NO_SITE_SELECTED);
        }

        // Site checks and both writes run under the shared lock, so a site cannot be confirmed
        // here and then disappear between the check and the privilege refresh through another call
        // in this class.
        synchronized (LockRegistry.ApLockRegistry) {
            // check whether every selected site exists
            for (String siteName : userModel.getSelectSiteList()) {
                if (!siteService.siteNameAlreadyExist(siteName)) {
                    logger.warn("Site {} to edit is not exist.", siteName);

                    return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
                }
            }

            User user = new User();
            user.setName(userModel.getUserName());
            user.setEmail(StringUtil.isEmpty(userModel.getEmail()) ? null : userModel.getEmail());

            // A missing password is passed on as an empty string rather than null. How updateUser
            // treats it is up to the user service.
            if (userModel.getPassword() == null) {
                user.setPassword("");
            } else {
                user.setPassword(userModel.getPassword());
            }

            Role role = roleService.getRoleById(userModel.getRoleId());
            user.setRole(role);

            // The second argument is false here and true in resetPassword, the only other caller
            // of updateUser in this class.
            OperationResponse userUpdateResponse = userService.updateUser(user, false, operType);
            if (!userUpdateResponse.success()) {
                return userUpdateResponse;
            }

            // Unlike the earlier check, this test uses the name of the role loaded by id, not the
            // roleName from the payload.
            if (!role.getName().equals("administrator")) {
                OperationResponse privilegeOperationResult =
                        privilegeService.refreshUserPrivileges(user.getName(), userModel.getSelectSiteList());

                if (!privilegeOperationResult.success()) {
                    return privilegeOperationResult;
                }
            }

            return userUpdateResponse;
        }
    }

    /**
     * Lets a locally logged-in user change their own account. The name in the payload must equal
     * the Shiro subject's principal, and any exception while reading the subject is reported as
     * PERMISSION_DENIED rather than propagated. No roleName or site list is needed, and privileges
     * are left untouched.
     */
    @Override
    public OperationResponse editCurrentUser(ControlType operType, JSONObject params) {
        JSONObject jsonObj = params.optJSONObject("params");

        if (jsonObj == null) {
            logger.warn("Invalid request, params is null");

            return CommonResponses.INVALID_PARAMS;
        }

        // Cloud callers have no Shiro principal to compare against, so only local control types
        // are accepted.
        if (ControlType.LOCAL_WEB != operType && ControlType.LOCAL_APP != operType) {
            return new OperationResponse(ResErrorCode.CONTROL_TYPE_NOT_SUPPORTED);
        }

        UserModel userModel = JsonUtils.fromJson(jsonObj.toString(), UserModel.class);

        if (StringUtil.isEmpty(userModel.getUserName()) || StringUtil.isEmpty(userModel.getRoleId())) {
            logger.warn("Invalid request, missing params");

            return CommonResponses.INVALID_PARAMS;
        }

        OperationResponse operResponse;

        try {
            String userName = (String) SecurityUtils.getSubject().getPrincipal();
            if (!userModel.getUserName().equals(userName)) {
                logger.warn("Current user is not permitted to edit other users.");

                return new OperationResponse(ResErrorCode.PERMISSION_DENIED);
            }
        } catch (Exception e) {
            logger.warn("Verify edit user operation failed.", e);

            return new OperationResponse(ResErrorCode.PERMISSION_DENIED);
        }

        User user = new User();
        user.setName(userModel.getUserName());
        user.setEmail(StringUtil.isEmpty(userModel.getEmail()) ? null : userModel.getEmail());

        if (userModel.getPassword() == null) {
            user.setPassword("");
        } else {
            user.setPassword(userModel.getPassword());
        }

        // Only the role lookup and the update sit inside the lock. The permission check above runs
        // outside it.
        synchronized (LockRegistry.ApLockRegistry) {
            Role role = roleService.getRoleById(userModel.getRoleId());
            user.setRole(role);

            operResponse = userService.updateCurrentUser(user);
        }

        return operResponse;
    }

    /**
     * Collects the sites the caller holds privileges for, marks the current or last-visited one,
     * and returns them sorted by display name under "siteList". Example: privileges for sites "B",
     * "A" and "Gone", where "Gone" no longer exists, and the display names are "Beta" and "Alpha".
     * The result is Alpha then Beta, and "Gone" is dropped. No privileges still yields SUCCESS
     * with an empty list.
     */
    @Override
    public OperationResponse getUserSites(ControlType operType, JSONObject params) {
        JSONObject jsonObj = params.optJSONObject("params");

        if (jsonObj == null) {
            logger.warn("Invalid request, params is null");

            return CommonResponses.INVALID_PARAMS;
        }

        List<Privilege> privileges = null;
        // The site bound to the current thread wins. The user's stored last site is read only when
        // the thread has none.
        String lastSiteName = SiteHolder.getThreadSite();

        if (operType.equals(ControlType.CLOUD_WEB) || operType.equals(ControlType.CLOUD_APP)) {
            // The cloud session id is read from the outer envelope, not from the inner "params"
            // object, though that object must still be present.
            String sessionId = params.optString("cloudUserSessionId");
            if (StringUtil.isEmpty(sessionId)) {
                logger.warn("Failed to find sessionId in getCurrentCloudUserInfo");
                return CommonResponses.CLOUD_SESSION_INVALID;
            }

            // A session that maps to no account is treated the same as a missing session id.
            String accountId = CloudUserLogUtil.getAccountId(sessionId);
            if (StringUtil.isEmpty(accountId)) {
                logger.warn("Failed to find accountId for session {}", sessionId);
                return CommonResponses.CLOUD_SESSION_INVALID;
            }

            // Cloud users' privileges are keyed by the encoded account id rather than the raw one.
            privileges = privilegeService.getUserPrivileges(CloudHelper.encodeSecret(accountId));
            if (lastSiteName == null) {
                logger.error("Failed to get current site for cloud user, use last site instead.");
                lastSiteName = cloudUserService.getCloudUserByAccountId(accountId).getLastSite();
            }
        } else {
            String userName = (String) SecurityUtils.getSubject().getPrincipal();
            if (StringUtil.isEmpty(userName)) {
                logger.warn("Invalid request, missing params");

                return CommonResponses.INVALID_PARAMS;
            }

            privileges = privilegeService.getUserPrivileges(userName);
            if (lastSiteName == null) {
                logger.error("Failed to get current site for user, use last site instead.");
                User curr = userService.getUserByName(userName);
                lastSiteName = curr.getLastSite();
            }
        }

        List<Site> siteList = new ArrayList<>();

        if (CollectionUtils.isEmpty(privileges)) {
            logger.warn("Failed to find any privileges for user");
        } else {
            for (Privilege privilege : privileges) {
                Site site = siteService.getSiteBySiteName(privilege.getSiteName());

                if (site == null) {
                    continue;
                }

                // The last-visited match compares getSiteName, while the sort below orders by
                // getName.
                if (site.getSiteName().equals(lastSiteName)) {
                    site.setLastVisited(true);
                }

                siteList.add(site);
            }
        }

        if (!CollectionUtils.isEmpty(siteList)) {
            // Sorting uses String.compareTo on the display name, so the order is case-sensitive
            // and ascending.
            Collections.sort(siteList, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    Site s1 = (Site) o1;
                    Site s2 = (Site) o2;
                    return s1.getName().compareTo(s2.getName());
                }
            });
        }

        JSONObject result = new JSONObject();
        result.put("siteList", siteList);

        return new OperationResponse(ResErrorCode.SUCCESS, result);
    }

    /**
     * Starts the password-reset flow for an email address. The body is built first, because a null
     * body is how an unregistered address is detected. Only after that must a mail server exist,
     * be initialized and have SMTP enabled, or MAIL_SERVER_NOT_SET is returned. The sender's
     * result is returned as it is.
     */
    @Override
    public OperationResponse sendResetPwdMail(ControlType operType, JSONObject params) {
        JSONObject jsonObj = params.optJSONObject("params");

        if (jsonObj == null) {
            logger.warn("Invalid request, params is null");

            return CommonResponses.INVALID_PARAMS;
        }

        String email = jsonObj.optString("email");

        if (StringUtil.isEmpty(email)) {
            logger.warn("Invalid request, missing email");

            return CommonResponses.INVALID_PARAMS;
        }

        logger.debug("Send sendResetPwdMail {}", email);

        //获取密码找回的邮件的主题内容
        String subjectInfo = getResetPasswordMailSubject();
        //获取密码找回的邮件的具体内容
        String content = buildResetPasswordMailBody(email);
        //如果具体内容为null，说明邮箱还没有用户注册过
        if (content == null) {
            logger.warn("Email {} has not been registered.", email);
                               
        	return new OperationResponse(ResErrorCode.EMAIL_NOT_REGISTERED);
        }

        //生成被发送邮件信息
        MailInfo mailInfo = new MailInfo(email, subjectInfo, content);
        //检查是否配置了邮件服务器，若没有，则不能发送邮件
        MailSender mailSender = new DefaultMailSender();
        MailServer mailServer = mailServerService.getMailServer();
        if (mailServer != null && mailServer.isInitialized() && mailServer.isSmtpEnable()) {
            mailSender.setMailServer(mailServer);
            return mailSender.send(mailInfo);
        } else {
        	logger.warn("Email server not set. Please check your settings and try again.");
        	return new OperationResponse(ResErrorCode.MAIL_SERVER_NOT_SET);
        }
    }

    /**
     * Ends a local session and then clears site data held for that user and session. Cloud control
     * is refused.
     */
    @Override
    public OperationResponse logout(ControlType operType, JSONObject params) {
        if (!operType.equals(ControlType.LOCAL_APP) && !operType.equals(ControlType.LOCAL_WEB)) {
            logger.warn("logout only support local control");
            return CommonResponses.LOCAL_CONTROL_ONLY;
        }

        // The principal and session id are read before subject.logout(), which clears the
        // principal and stops the session, so SiteDataCleaner still gets both values.
        Subject subject = SecurityUtils.getSubject();
        String userName = (String) subject.getPrincipal();
        String sessionId = (String) subject.getSession().getId();

        subject.logout();

        SiteDataCleaner.clean(userName, sessionId);

        return CommonResponses.SUCCESS;
    }

    /**
     * Returns one page of users as UserModel rows inside a Grid, with the search key matched
     * against "name" and "roleName". The total row count is set before the page is fetched, so an
     * empty page still reports how many rows match. Passwords are not copied into the rows.
     */
    @Override
    public OperationResponse getGridUsers(ControlType operType, JSONObject params) {
        JSONObject jsonObj = params.optJSONObject("params");

        if (jsonObj == null) {
            logger.warn("Invalid request, params is null");

            return CommonResponses.INVALID_PARAMS;
        }

        QueryData queryParams = JsonUtils.fromJson(jsonObj.toString(), QueryData.class);

        Grid grid = new Grid(queryParams);
        grid.initSearch(queryParams.getSearchKey(), new String[]{"name", "roleName"});

        grid.setTotalRows(userService.count(grid));

        List<User> userList = userService.getList(grid);
        if (userList == null || userList.isEmpty()) {
            return new OperationResponse(ResErrorCode.SUCCESS, grid);
        }

        // A new formatter per call keeps SimpleDateFormat, which is not thread-safe, out of shared
        // state. Times render like "2020-01-31 13:05:00".
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        List<Object> dataList = new ArrayList<>();

        for (User user : userList) {
            UserModel userModel = new UserModel();
            userModel.setUserId(user.getId());
            userModel.setUserName(user.getName());
            userModel.setEmail(user.getEmail());

            userModel.setDescription(user.getDescription());
            userModel.setCreatedTime(dateFormat.format(user.getCreatedTime()));
            userModel.setSysDefault(user.isDefault());
            userModel.setRoleId(user.getRole().getId());
            userModel.setRoleName(user.getRole().getName());

            dataList.add(userModel);
        }

        grid.setData(dataList);

        return new OperationResponse(ResErrorCode.SUCCESS, grid);
    }

    /**
     * Always answers SUCCESS with a single boolean "login". Local control needs a principal whose
     * session UserLoginCacheUtils does not report as invalid. Every other control type falls into
     * the cloud branch.
     */
    @Override
    public OperationResponse getLoginState(ControlType operType, JSONObject params) {
        Map<String, Object> resultData = new HashMap<>();

        switch (operType) {
            case LOCAL_APP:
            case LOCAL_WEB: {
                Subject subject = SecurityUtils.getSubject();
                String userName = (String) subject.getPrincipal();
                String sessionId = (String) subject.getSession().getId();

                if (userName == null) {
                    resultData.put("login", false);
                } else {
                    resultData.put("login", !UserLoginCacheUtils.isSessionInvalid(userName, sessionId));
                }
                break;
            }
            default: {
                // This reads the outer envelope, and no "params" object is required for this
                // method.
                String sessionId = params.optString("cloudUserSessionId");
                if (CloudUserLogUtil.isSessionInvalid(sessionId)) {
                    resultData.put("login", false);
                } else {
                    resultData.put("login", true);
                }
                break;
            }
        }

        return new OperationResponse(ResErrorCode.SUCCESS, resultData);
    }

    /**
     * Describes the locally logged-in user. With no principal the data is null. With a principal
     * but no stored user, the plain CommonResponses.SUCCESS is returned. Description and default
     * flag are not filled, unlike the rows from getGridUsers.
     */
    @Override
    public OperationResponse getCurrentUserInfo(ControlType operType, JSONObject params) {
        if (!operType.equals(ControlType.LOCAL_APP) && !operType.equals(ControlType.LOCAL_WEB)) {
            logger.warn("getCurrentUserInfo only support local control");

            return CommonResponses.LOCAL_CONTROL_ONLY;
        }

        Subject subject = SecurityUtils.getSubject();
        String userName = (String) subject.getPrincipal();

        UserModel userModel = null;
        if (userName != null) {
            User user = userService.getUserByName(userName);
            if (user == null) {
                return CommonResponses.SUCCESS;
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            userModel = new UserModel();
            userModel.setUserId(user.getId());
            userModel.setUserName(user.getName());
            userModel.setEmail(user.getEmail());

            userModel.setRoleName(user.getRole().getName());
            userModel.setRoleId(user.getRole().getId());
            userModel.setCreatedTime(dateFormat.format(user.getCreatedTime()));
        }

        return new OperationResponse(ResErrorCode.SUCCESS, userModel);
    }

    /**
     * Lists every role as a RoleEntry under "data". PermissionUtils.convert turns each role's
     * stored permissions into the entry's permission form, and creation times use the same pattern
     * as the user listings.
     */
    @Override
    public OperationResponse getRoleList(ControlType operType, JSONObject params) {
        List<Role> roleEntityList = roleService.getAll();

        List<RoleEntry> roleList = new ArrayList<>();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        if (roleEntityList == null || roleEntityList.size() == 0) {
            return null;
        }

        for (Role role : roleEntityList) {
            RoleEntry entry = new RoleEntry();
            entry.setId(role.getId());
            entry.setName(role.getName());
            entry.setDescription(role.getDescription());
            entry.setPermission(PermissionUtils.convert(role.getPermissions()));
            entry.setCreatedTime(dateFormat.format(role.getCreatedTime()));

            roleList.add(entry);
        }

        Map<String, Object> data = new HashMap<>();
        data.put("data", roleList);

        return new OperationResponse(ResErrorCode.SUCCESS, data);
    }

    /**
     * Deletes the named users in array order and stops at the first failure. Example:
     * ["a","b","c"] where "b" fails leaves "a" deleted, "c" untouched, and b's error returned. An
     * absent or empty array is rejected before anything is deleted.
     */
    @Override
    public OperationResponse deleteUser(ControlType operType, JSONObject params) {
        JSONObject jsonObj = params.optJSONObject("params");

        if (jsonObj == null) {
            logger.warn("Invalid request, params is null");

            return CommonResponses.INVALID_PARAMS;
        }

        JSONArray userNames = jsonObj.optJSONArray("userNames");

        if (userNames == null || userNames.length() <= 0) {
            return CommonResponses.INVALID_PARAMS;
        }

        for (int i = 0; i < userNames.length(); i += 1) {
            String delUserName = userNames.getString(i);
            OperationResponse operResponse = userService.delUserByName(delUserName, operType);
            if (!operResponse.success()) {
                return operResponse;
            }
        }

        return new OperationResponse(ResErrorCode.SUCCESS, "User was deleted.", null);
    }

    /**
     * Completes the reset flow for local callers. The email and new password are required. The
     * verify code may be absent, and it is passed to verifyResetPassword as null. After the code
     * passes, the user found by email gets the new password, an emptied verify code and an
     * out-date of now.
     */
    @Override
    public OperationResponse resetPassword(ControlType operType, JSONObject params) {
        if (operType != ControlType.LOCAL_WEB && operType != ControlType.LOCAL_APP) {
            return new OperationResponse(ResErrorCode.CONTROL_TYPE_NOT_SUPPORTED);
        }

        JSONObject jsonObj = params.optJSONObject("params");
        if (jsonObj == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }

        String email = jsonObj.optString("email", null);
        String password = jsonObj.optString("password", null);
        String verifyCode = jsonObj.optString("verifyCode", null);

        if (StringUtil.isEmpty(email) || StringUtil.isEmpty(password)) {
            return new OperationResponse(ResErrorCode.RESET_PASSWORD_FAILED);
        }

        //验证码错误
        if (!userService.verifyResetPassword(email, verifyCode).isSuccess()) {
            return new OperationResponse(ResErrorCode.VERIFY_CODE_INVALID);
        }

        logger.debug("Reset password email: " + email);
        
        User user = userService.getUserByEmail(email);
        if (user != null) {
            user.setPassword(password);
            user.setVerifyCode("");
            user.setVerifyOutDate(Calendar.getInstance().getTime());

            // Both writes must succeed. Because && short-circuits, the verify info is not written
            // when the password update fails.
            if (userService.updateUser(user, true, operType).success()
            && userService.updateUserVerifyInfo(user).isSuccess()) {
                return new OperationResponse(ResErrorCode.SUCCESS, "Reset password successfully.", null);
            }
        }
        
        // Reached when no user has this email or either write fails.
        return new OperationResponse(ResErrorCode.RESET_PASSWORD_FAILED);
    }

    /**
     * Checks the reset link's email and code without changing anything. The verification message
     * and the email are echoed back whether the code passes or not, and only the error code
     * differs.
     */
    @Override
    public OperationResponse getSetNewPasswdInfo(ControlType operType, JSONObject params) {
        JSONObject jsonObj = params.optJSONObject("params");
        if (jsonObj == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }

        String email = jsonObj.optString("email", null);
        String verifyCode = jsonObj.optString("verifyCode", null);

        OperationResult result = userService.verifyResetPassword(email, verifyCode);
        Map<String, Object> data = new HashMap<>();
        data.put("message", result.getMessage());
        data.put("email", email);

        if (result.isSuccess()) {
            return new OperationResponse(ResErrorCode.SUCCESS, data);
        }

        return new OperationResponse(ResErrorCode.VERIFY_CODE_INVALID, data);
    }

    /**
     * Reports true once getUserCounts() reaches 500. For example, 499 users gives false and 500
     * gives true.
     */
    @Override
    public OperationResponse checkUserOverLimit(ControlType operType, JSONObject params) {
        Map<String, Object> data = new HashMap<>();
        data.put("data", userService.getUserCounts() >= 500 ? true : false);

        return new OperationResponse(ResErrorCode.SUCCESS, data);
    }

    /**
     * Pages and searches like getGridUsers, but builds each row with UserSiteModel from the user
     * and that user's privileges. This costs one getUserPrivileges call per row on the page. An
     * empty page returns the grid with its total row count and no data set.
     */
    @Override
    public OperationResponse getGridUsersWithSites(ControlType operType, JSONObject params) {
        JSONObject jsonParams = params.optJSONObject("params");
        if (jsonParams == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }

        QueryData queryParams = JsonUtils.fromJson(jsonParams.toString(), QueryData.class);

        Grid grid = new Grid(queryParams);
        grid.initSearch(queryParams.getSearchKey(), new String[]{"name", "roleName"});

        grid.setTotalRows(userService.count(grid));

        List<User> userList = userService.getList(grid);
        if (userList != null && !userList.isEmpty()) {
            List<Object> dataList = new ArrayList<>();

            for (User user : userList) {
                dataList.add(UserSiteModel.convertFromUser(user, privilegeService.getUserPrivileges(user.getName())));
            }

            grid.setData(dataList);
        }

        return new OperationResponse(ResErrorCode.SUCCESS, grid);
    }

    /**
     * Like getCurrentUserInfo, but with the caller's site privileges attached. It checks no
     * control type, and it uses the convertFromUser overload that takes a date formatter.
     */
    @Override
    public OperationResponse getCurrentUserWithSites(ControlType operType, JSONObject params) {
        Subject subject = SecurityUtils.getSubject();
        String userName = (String) subject.getPrincipal();

        UserSiteModel userModel = null;
        if (userName != null) {
            User user = userService.getUserByName(userName);
            if (user == null) {
                return CommonResponses.SUCCESS;
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            userModel = UserSiteModel.convertFromUser(user, dateFormat, privilegeService.getUserPrivileges(userName));
        }

        return new OperationResponse(ResErrorCode.SUCCESS, userModel);
    }

    /**
     * The subject line is fixed text and does not depend on the recipient.
     */
    private String getResetPasswordMailSubject() {
        return "[Omada] You requested a new Omada Controller password";
    }

    private String buildResetPasswordMailBody(String email) {
        String url = userService.generateResetPasswordUrl(email);
        String websiteUrl = csSettingService.getCSSetting().getHostname();

        if (!CommonUtils.isSoftwareController()) {
            if (websiteUrl.trim().matches("127\\.0\\.0\\.1|localhost")) {
                List<String> lans = KeyProvider.getLocalHosts();

                logger.debug("Local hosts: " + lans.toString());

                websiteUrl = lans.get(0);
            }
        }

        String httpsPort = ConfigurationLoader.load("jetty.properties").getProperty("https.connector.port");

        logger.debug("reset url: " + url + ", hostname: " + websiteUrl + ", port: " + httpsPort);

        if (url == null) {
            return null;
        }

        return "You recently asked to reset your Omada Controller password. To continue, "
                + "follow this link in 24 hours:\n" + "https://" + websiteUrl + ":" + httpsPort
                + "/resetpasswd/setnewpasswd?" + url + "\n\n"
                + "Didn't request this change? It' s safe to ignore this email as no change is done upon your account.";
    }
}
