/*
 * Implements the user-account operations of the monitor's control interface. Each public method
 * takes a ControlType and a request JSONObject, usually reads a nested "params" object, checks it,
 * and passes the work to the injected user, role, privilege, site, mail and cloud-user services,
 * wrapping the result in an OperationResponse. Writes that create or change users and their site
 * privileges run inside a block synchronized on LockRegistry.ApLockRegistry, so the name and site
 * checks and the writes after them do not interleave with other holders of that lock. Session
 * calls read the Shiro subject for local control types and a cloudUserSessionId for the others.
 * Password reset spans sendResetPwdMail, getSetNewPasswdInfo and resetPassword, which depend on
 * userService to build the reset link and to check an email together with its verify code.
 */
package com.elranex.eap.monitor.system.service.impl;

import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.context.SiteHolder;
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
import com.elranex.eap.monitor.cloud.clouduser.service.CloudUserService;
import com.elranex.eap.monitor.cloud.clouduser.session.CloudUserSessionUtil;
import com.elranex.eap.monitor.cloud.network.CloudHelper;
import com.elranex.eap.monitor.hotspot.service.OperatorServiceI;
import com.elranex.eap.monitor.session.SessionUtil;
import com.elranex.eap.monitor.site.service.SiteService;
import com.elranex.eap.web.user.pageinfo.RoleEntry;
import com.elranex.eap.monitor.system.model.UserModel;
import com.elranex.eap.monitor.system.model.UserSiteModel;
import com.elranex.eap.monitor.system.service.SystemService;
import com.elranex.eap.monitor.system.service.UserAccountService;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.user.session.LoginStateChecker;
import com.elranex.eap.user.service.CSSettingService;
import com.elranex.eap.user.service.MailServerService;
import com.elranex.eap.user.service.PrivilegeServiceI;
import com.elranex.eap.user.service.RoleService;
import com.elranex.eap.user.service.UserService;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.mail.DefaultMailSender;
import com.elranex.eap.util.mail.MailSender;
import com.elranex.eap.util.state.HostUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Registered as the Spring bean "userSettingService" behind the UserAccountService interface;
 * apart from the logger, its only fields are injected collaborators, so no request data is kept
 * between calls.
 */
@Component("userSettingService")
public class UserSettingServiceImpl implements UserAccountService {

	private static final Logger logger = LoggerFactory.getLogger(UserSettingServiceImpl.class);

	/**
	 * Used only by addUser, to reject a user name that a hotspot operator already uses.
	 */
	@Autowired
	private OperatorServiceI operatorService;

	@Autowired
	private UserService userService;

	@Autowired
	private RoleService roleService;

	@Autowired
	private PrivilegeServiceI privilegeService;

	/**
	 * Used to confirm that every selected site name exists before any write, and to load Site
	 * objects in getUserSites.
	 */
	@Autowired
	private SiteService siteService;

	@Autowired
	private SystemService systemService;

	/**
	 * Supplies the hostname that goes into the password-reset link.
	 */
	@Autowired
	private CSSettingService csSettingService;

	/**
	 * Supplies the SMTP configuration; sendResetPwdMail refuses to send unless the server is
	 * initialized and SMTP is enabled.
	 */
	@Autowired
	private MailServerService mailServerService;

	/**
	 * Used only to find a cloud user's last site when no site is bound to the current thread.
	 */
	@Autowired
	private CloudUserService cloudUserService;

	/*
	 * 添加新用户
	 */
	@Override
	public OperationResponse addUser(ControlType type, JSONObject jsonObject) {
		// The request fields sit under "params"; optJSONObject gives null when that key is missing
		// or is not an object, and the request is answered with INVALID_REQUEST.
		JSONObject subJSONObject = jsonObject.optJSONObject("params");

		if (subJSONObject == null) {
			logger.warn("Invalid request, params is null");
			return CommonResponses.INVALID_REQUEST;
		}

		// Json-lib's toBean copies the params keys onto the UserModel properties that have the
		// same names.
		UserModel userModel = (UserModel) JSONObject.toBean(subJSONObject, UserModel.class);

		// Creating a user needs all four values: name, role id, role name and password. If any is
		// empty, the request is rejected before any lookup or lock.
		if (StringUtil.isEmpty(userModel.getUserName()) || StringUtil.isEmpty(userModel.getRoleId())
				|| StringUtil.isEmpty(userModel.getRoleName()) || StringUtil.isEmpty(userModel.getPassword())) {
			logger.warn("Invalid request, missing params");
			return CommonResponses.INVALID_REQUEST;
		}

		// Only a role named exactly "administrator" may arrive with no sites, and equals is
		// case-sensitive. The name tested here comes from the request, not from the role loaded by
		// id.
		if (!userModel.getRoleName().equals("administrator") && CollectionUtils.isEmpty(userModel.getSelectSiteList())) {
			logger.warn("Please select at least one site.");
			return new OperationResponse(ResErrorCode.NO_SITE_SELECTED);
		}

		// The duplicate check, the site checks and the writes share one lock, so no other holder
		// of ApLockRegistry can change names or sites between them.
		synchronized (LockRegistry.ApLockRegistry) {
			// Names are also checked against hotspot operators, so an account cannot share a name
			// with an operator.
			if (operatorService.isNameExists(userModel.getUserName())) {
				logger.warn("User {} already registered in Hotspot.", userModel.getUserName());
				return new OperationResponse(ResErrorCode.USER_NAME_EXISTS_IN_HOTSPOT);
			}

			// check if all site exists
			for (String site : userModel.getSelectSiteList()) {
				// The first unknown site ends the request with SITE_NOT_EXIST before the user is
				// created, so nothing has been written yet.
				if (!siteService.siteNameAlreadyExist(site)) {
					logger.warn("Site {} to edit is not exist.", site);
					return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
				}
			}

			// add user
			User newUser = new User();
			newUser.setName(userModel.getUserName());
			// An empty email string is stored as null, so a blank field means no email.
			newUser.setEmail(StringUtil.isEmpty(userModel.getEmail()) ? null : userModel.getEmail());
			newUser.setPassword(userModel.getPassword());
			newUser.setDefault(false);
			// The role is resolved by id; the role name from the request is used only for the
			// administrator tests.
			newUser.setRole(roleService.getRoleById(userModel.getRoleId()));
			OperationResponse operationResponse = userService.addUser(newUser);
			// add privileges
			if (!operationResponse.success()) {
				return operationResponse;
			}

			// No per-site privileges are written for administrators. For every other role,
			// refreshUserPrivileges sets the user's privileges from the selected site list.
			if (!userModel.getRoleName().equals("administrator")) {
				OperationResponse privilegesResponse = privilegeService.refreshUserPrivileges(newUser.getName(),
						userModel.getSelectSiteList());
				if (!privilegesResponse.success()) {
					// if add site fail, delete the user
					userService.delUserByName(newUser.getName(), type);
					return privilegesResponse;
				}
			}
			// On success the caller gets the response from userService.addUser, not the one from
			// the privilege write.
			return operationResponse;
		}
	}

	/**
	 * 编辑已经存在的用户信息
	 */
	@Override
	public OperationResponse editUser(ControlType type, JSONObject jsonObject) {
		JSONObject subJSONObject = jsonObject.optJSONObject("params");

		if (subJSONObject == null) {
			logger.warn("Invalid request, params is null");
			return CommonResponses.INVALID_REQUEST;
		}

		UserModel userModel = (UserModel) JSONObject.toBean(subJSONObject, UserModel.class);

		// Unlike addUser, the password may be left out here.
		if (StringUtil.isEmpty(userModel.getUserName()) || StringUtil.isEmpty(userModel.getRoleId())
				|| StringUtil.isEmpty(userModel.getRoleName())) {
			logger.warn("Invalid request, missing params");
			return CommonResponses.INVALID_REQUEST;
		}

		if (!userModel.getRoleName().equals("administrator") && CollectionUtils.isEmpty(userModel.getSelectSiteList())) {
			logger.warn("Please select at least one site.");
			return new OperationResponse(ResErrorCode.NO_SITE_SELECTED);
		}

		// This uses the same lock as addUser, so an edit's site checks and writes cannot
		// interleave with a concurrent add.
		synchronized (LockRegistry.ApLockRegistry) {
			// check if all site exists
			for (String site : userModel.getSelectSiteList()) {
				if (!siteService.siteNameAlreadyExist(site)) {
					logger.warn("Site {} to edit is not exist.", site);
					return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
				}
			}

			// update user
			User user = new User();
			user.setName(userModel.getUserName());
			user.setEmail(StringUtil.isEmpty(userModel.getEmail()) ? null : userModel.getEmail());
			// A missing password is sent on as an empty string, so updateUser never receives null.
			// This is the same value the request would give for an explicitly empty password.
			if (userModel.getPassword() == null) {
				user.setPassword("");
			} else {
				user.setPassword(userModel.getPassword());
			}
			Role role = roleService.getRoleById(userModel.getRoleId());
			user.setRole(role);

			// The second argument is false here, while resetPassword passes true. The control type
			// is handed through unchanged.
			OperationResponse operationResponse = userService.updateUser(user, false, type);

			if (!operationResponse.success()) {
				return operationResponse;
			}

			// This administrator test uses the name of the role loaded by id, whereas the
			// site-list check above used roleName from the request.
			if (!role.getName().equals("administrator")) {
				// update user privileges
				OperationResponse privilegesResponse = privilegeService.refreshUserPrivileges(user.getName(),
						userModel.getSelectSiteList());
				if (!privilegesResponse.success()) {
					// The user update is already saved at this point, so a failed privilege
					// refresh returns its error without undoing that update.
					return privilegesResponse;
				}
			}
			return operationResponse;
		}
	}

	/**
	 * 编辑当前登录用户
	 */
	@Override
	public OperationResponse editCurrentUser(ControlType type, JSONObject jsonObject) {
		JSONObject subJSONObject = jsonObject.optJSONObject("params");

		if (subJSONObject == null) {
			logger.warn("Invalid request, params is null");
			return CommonResponses.INVALID_REQUEST;
		}

		UserModel userModel = (UserModel) JSONObject.toBean(subJSONObject, UserModel.class);

		// Role name is not required because this path performs no site checks.
		if (StringUtil.isEmpty(userModel.getUserName()) || StringUtil.isEmpty(userModel.getRoleId())) {
			logger.warn("Invalid request, missing params");
			return CommonResponses.INVALID_REQUEST;
		}

		User user = new User();
		user.setName(userModel.getUserName());
		user.setEmail(StringUtil.isEmpty(userModel.getEmail()) ? null : userModel.getEmail());
		if (userModel.getPassword() == null) {
			user.setPassword("");
		} else {
			user.setPassword(userModel.getPassword());
		}

		// Only the role lookup and the update run under the lock; the User object built above is
		// local to this call.
		synchronized (LockRegistry.ApLockRegistry) {
			user.setRole(roleService.getRoleById(userModel.getRoleId()));
			// Unlike editUser, this path leaves site privileges unchanged.
			OperationResponse operationResponse = userService.updateCurrentUser(user);
			return operationResponse;
		}
	}

	/**
	 * 获取用户的siteList
	 */
	@Override
	public OperationResponse getUserSites(ControlType type, JSONObject jsonObject) {
		JSONObject subJSONObject = jsonObject.optJSONObject("params");

		if (subJSONObject == null) {
			logger.warn("Invalid request, params is null");
			return CommonResponses.INVALID_REQUEST;
		}

		List<Privilege> userPrivileges = null;

		// The site bound to the current thread decides which returned site is flagged lastVisited.
		// If none is bound, the user's stored last site is used instead.
		String currentSite = SiteHolder.getThreadSite();
		// Cloud requests identify the caller by a top-level cloudUserSessionId, not one inside
		// params. It maps to an account id, and privileges are looked up under
		// CloudHelper.encodeSecret(accountId) rather than a user name.
		if (type.equals(ControlType.CLOUD) || type.equals(ControlType.CLOUD_API)) {
			String cloudUserSessionId = jsonObject.optString("cloudUserSessionId");
			if (StringUtil.isEmpty(cloudUserSessionId)) {
				logger.warn("Failed to find sessionId in getCurrentCloudUserInfo");
				return CommonResponses.INVALID_SESSION;
			}

			String accountId = CloudUserSessionUtil.getAccountId(cloudUserSessionId);
			if (StringUtil.isEmpty(accountId)) {
				logger.warn("Failed to find accountId for session {}", cloudUserSessionId);
				return CommonResponses.INVALID_SESSION;
			}

			userPrivileges = privilegeService.getUserPrivileges(CloudHelper.encodeSecret(accountId));
			if (currentSite == null) {
				logger.error("Failed to get current site for cloud user, use last site instead.");
				currentSite = cloudUserService.getCloudUserByAccountId(accountId).getLastSite();
			}
		} else {
			// Local requests name the user directly through params.userName.
			String userName = subJSONObject.optString("userName");
			if (StringUtil.isEmpty(userName)) {
				logger.warn("Invalid request, missing params");
				return CommonResponses.INVALID_REQUEST;
			}
			userPrivileges = privilegeService.getUserPrivileges(userName);
			if (currentSite == null) {
				logger.error("Failed to get current site for user, use last site instead.");
				currentSite = userService.getUserByName(userName).getLastSite();
			}
		}

		List<Site> siteList = new ArrayList<>();

		// Each privilege adds its site only if that site can still be loaded; missing sites are
		// skipped. Example: with privileges for A, B and C, where B no longer exists and C is
		// current, the result is [A, C] with C marked lastVisited.
		if (!CollectionUtils.isEmpty(userPrivileges)) {
			for (Privilege p : userPrivileges) {
				Site site = siteService.getSiteBySiteName(p.getSiteName());
				if (site == null) {
					continue;
				}
				if (site.getSiteName().equals(currentSite)) {
					site.setLastVisited(true);
				}
				siteList.add(site);
			}
		} else {
			// A user with no privileges still gets SUCCESS with an empty siteList.
			logger.warn("Failed to find any privileges for user");
		}
		JSONObject responseObject = new JSONObject();
		responseObject.put("siteList", siteList);
		return new OperationResponse(ResErrorCode.SUCCESS, responseObject);

	}

	/**
	 * 发送验证重置会话的邮件给用户
	 */
	@Override
	public OperationResponse sendResetPwdMail(ControlType type, JSONObject jsonObject) {
		JSONObject subJSONObject = jsonObject.optJSONObject("params");

		if (subJSONObject == null) {
			logger.warn("Invalid request, params is null");
			return CommonResponses.INVALID_REQUEST;
		}

		// optString returns an empty string for a missing key, which the isEmpty check catches.
		String email = subJSONObject.optString("email");
		if (StringUtil.isEmpty(email)) {
			logger.warn("Invalid request, missing email");
			return CommonResponses.INVALID_REQUEST;
		}
		logger.debug("Send sendResetPwdMail {}", email);

		String subject = buildResetPasswordSubject();
		// The body builder returns null when userService produces no reset URL for this email, and
		// that is reported as EMAIL_NOT_REGISTERED.
		String text = buildResetPasswordBody(email);
		if (text == null) {
			logger.warn("Email {} has not been registered.", email);
			return new OperationResponse(ResErrorCode.EMAIL_NOT_REGISTERED);
		}
		MailInfo mailInfo = new MailInfo(email, subject, text);
		MailSender mailSender = new DefaultMailSender();

		// set mail server.
		MailServer mailServer = mailServerService.getMailServer();
		// Mail goes out only if a server exists, is initialized and has SMTP enabled. Otherwise
		// the method answers MAIL_SERVER_NOT_SET and sends nothing.
		if (mailServer != null && mailServer.isInitialized() && mailServer.isSmtpEnable()) {
			mailSender.setMailServer(mailServer);
		} else {
			logger.warn("Email server not set. Please check your settings and try again.");
			return new OperationResponse(ResErrorCode.MAIL_SERVER_NOT_SET);
		}
		// send mail.
		return mailSender.send(mailInfo);
	}

	/**
	 * 登出控制器
	 */
	@Override
	public OperationResponse logout(ControlType type, JSONObject jsonObject) {
		// Only LOCAL_APP and LOCAL_WEB are accepted; every other control type gets
		// UNSUPPORTED_CONTROL_TYPE.
		if (!type.equals(ControlType.LOCAL_APP) && !type.equals(ControlType.LOCAL_WEB)) {
			logger.warn("logout only support local control");
			return CommonResponses.UNSUPPORTED_CONTROL_TYPE;
		}
		Subject user = SecurityUtils.getSubject();
		// The principal and session id are read before logout because Shiro's logout clears the
		// subject. They are then passed to SessionUtil so the application's own record of that
		// session is invalidated as well.
		String username = (String) user.getPrincipal();
		String sessionid = (String) user.getSession().getId();
		user.logout();
		SessionUtil.invalidateSession(username, sessionid);
		return CommonResponses.LOGGED_OUT;
	}

	/**
	 * 获取所有用户
	 */
	@Override
	public OperationResponse getGridUsers(ControlType type, JSONObject jsonObject) {
		JSONObject subJSONObject = jsonObject.optJSONObject("params");

		if (subJSONObject == null) {
			logger.warn("Invalid request, params is null");
			return CommonResponses.INVALID_REQUEST;
		}

		// Paging and search come from QueryData, and the search key is matched against the name
		// and roleName columns.
		QueryData qd = (QueryData) JSONObject.toBean(subJSONObject, QueryData.class);
		Grid grid = new Grid(qd);
		grid.initSearch(qd.getSearchKey(), new String[] { "name", "roleName" });
		// The total is counted with the same grid before the page is fetched, so the client gets
		// the full match count along with one page of rows.
		grid.setTotalRows(userService.count(grid));

		List<User> users = userService.getList(grid);
		if (users == null || users.isEmpty()) {
			// An empty page still returns the grid, carrying its total but no data.
			return new OperationResponse(ResErrorCode.SUCCESS, grid);
		}

		// SimpleDateFormat is not thread-safe, so each call creates its own instance.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		List<UserModel> data = new ArrayList<>();

		for (User user : users) {
			UserModel model = new UserModel();
			model.setUserId(user.getId());
			model.setUserName(user.getName());
			model.setEmail(user.getEmail());
			model.setDescription(user.getDescription());
			model.setCreatedTime(sdf.format(user.getCreatedTime()));
			model.setSysDefault(user.isDefault());
			model.setRoleId(user.getRole().getId());
			model.setRoleName(user.getRole().getName());
			data.add(model);
		}

		grid.setData(data);

		return new OperationResponse(ResErrorCode.SUCCESS, grid);
	}

	/**
	 * 判断该用户是否已经登录
	 */
	@Override
	public OperationResponse getLoginState(ControlType type, JSONObject jsonObject) {
		Map<String, Object> resultObject = new HashMap<>();
		boolean isLoggedIn = false;
		// The four local types read login state from the Shiro subject; every other type is
		// treated as a cloud request.
		switch (type) {
		case LOCAL_API:
		case LOCAL:
		case LOCAL_APP:
		case LOCAL_WEB:
			Subject currentUser = SecurityUtils.getSubject();
			String username = (String) currentUser.getPrincipal();
			String sessionid = (String) currentUser.getSession().getId();
			// An anonymous subject has no principal and stays logged out. Otherwise
			// LoginStateChecker judges this username and session-id pair.
			if (username != null) {
				isLoggedIn = !LoginStateChecker.isLoggedOut(username, sessionid);
			}
			resultObject.put("login", isLoggedIn);
			break;
		default:
			// Otherwise, assume it's cloud, so return true only if the session
			// has not expired
			String cloudUserSessionId = jsonObject.optString("cloudUserSessionId");
			if (CloudUserSessionUtil.isSessionExpired(cloudUserSessionId)) {
				isLoggedIn = false;
				resultObject.put("login", isLoggedIn);
			} else {
				isLoggedIn = true;
				resultObject.put("login", isLoggedIn);
			}
		}
		return new OperationResponse(ResErrorCode.SUCCESS, resultObject);
	}

	/**
	 * 获取当前登录用户的信息
	 */
	@Override
	public OperationResponse getCurrentUserInfo(ControlType type, JSONObject jsonObject) {
		if (!type.equals(ControlType.LOCAL_APP) && !type.equals(ControlType.LOCAL_WEB)) {
			logger.warn("getCurrentUserInfo only support local control");
			return CommonResponses.UNSUPPORTED_CONTROL_TYPE;
		}

		Subject currentUser = SecurityUtils.getSubject();
		String username = (String) currentUser.getPrincipal();
		UserModel userModel = null;
		// With no principal the method returns SUCCESS with null data. A principal whose user
		// record no longer exists gets LOGGED_OUT instead.
		if (username != null) {
			User user = userService.getUserByName(username);
			if (user == null) {
				// user doesn't exist in db
				return CommonResponses.LOGGED_OUT;
			}

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			userModel = new UserModel();
			userModel.setUserId(user.getId());
			userModel.setUserName(user.getName());
			userModel.setEmail(user.getEmail());
			userModel.setRoleName(user.getRole().getName());
			userModel.setRoleId(user.getRole().getId());
			userModel.setCreatedTime(sdf.format(user.getCreatedTime()));
		}
		return new OperationResponse(ResErrorCode.SUCCESS, userModel);
	}

	/**
	 * 获取所有的职责
	 */
	@Override
	public OperationResponse getRoleList(ControlType type, JSONObject jsonObject) {
		List<Role> allRoles = roleService.getAll();
		List<RoleEntry> rolePermissions = new ArrayList<>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// When there are no roles, the method returns null rather than an OperationResponse.
		if (allRoles == null || allRoles.size() == 0) {
			return null;
		}

		for (Role role : allRoles) {
			RoleEntry permission = new RoleEntry();
			permission.setId(role.getId());
			permission.setName(role.getName());
			permission.setDescription(role.getDescription());
			// The role's permission set is flattened into a single string by CollectionUtil.
			permission.setPermission(CollectionUtil.convertSetToString(role.getPermissions()));
			permission.setCreatedTime(sdf.format(role.getCreatedTime()));
			rolePermissions.add(permission);
		}

		Map<String, Object> responseObject = new HashMap<>();
		responseObject.put("data", rolePermissions);
		return new OperationResponse(ResErrorCode.SUCCESS, responseObject);
	}

	/**
	 * 删除用户
	 */
	@Override
	public OperationResponse deleteUser(ControlType type, JSONObject jsonObject) {
		JSONObject subJSONObject = jsonObject.optJSONObject("params");
		if (subJSONObject == null) {
			logger.warn("Invalid request, params is null");
			return CommonResponses.INVALID_REQUEST;
		}
		JSONArray userNames = subJSONObject.optJSONArray("userNames");
		// A missing or empty userNames array is rejected.
		if (userNames == null || userNames.size() <= 0) {
			return CommonResponses.INVALID_REQUEST;
		}
		// Users are deleted one at a time, in order, and outside the lock. The first failure stops
		// the loop and returns its response, and earlier deletions stay in place. For example,
		// with [a, b, c] where b fails, a is deleted and c is kept.
		for (int i = 0; i < userNames.size(); i++) {
			String userName = userNames.getString(i);
			OperationResponse response = userService.delUserByName(userName, type);
			if (!response.success()) {
				return response;
			}
		}

		return new OperationResponse(ResErrorCode.SUCCESS, "User was deleted.", null);
	}

	/**
	 * 重置用户密码
	 */
	@Override
	public OperationResponse resetPassword(ControlType controlType, JSONObject jsonObject) {
		// only local support this as right now, disable cloud
		if (controlType != ControlType.LOCAL_WEB && controlType != ControlType.LOCAL_APP) {
			return new OperationResponse(ResErrorCode.UNSUPPORTED_OPERATION);
		}
		JSONObject subJSONObject = jsonObject.optJSONObject("params");

		if (subJSONObject == null) {
			logger.warn("Invalid request, params is null");
			return CommonResponses.INVALID_REQUEST;
		}

		// A default of null makes missing fields null. Email and password are required; the verify
		// code may be null and is judged only by verifyResetPassword.
		String email = subJSONObject.optString("email", null);
		String newPassword = subJSONObject.optString("password", null);
		String verifyCode = subJSONObject.optString("verifyCode", null);

		if (StringUtil.isEmpty(email) || StringUtil.isEmpty(newPassword)) {
			return new OperationResponse(ResErrorCode.RESET_PASSWORD_FAILED);
		}
		// The code is checked against the email before any user lookup, so a failed check never
		// reaches updateUser.
		OperationResult verifyResult = userService.verifyResetPassword(email, verifyCode);
		if (!verifyResult.isSuccess()) {
			return new OperationResponse(ResErrorCode.VERIFY_CODE_INVALID);
		}

		logger.debug("Reset password email: " + email);
		// If no user has this email, or either update fails, the generic RESET_PASSWORD_FAILED is
		// returned.
		User user = userService.getUserByEmail(email);
		if (user != null) {
			user.setPassword(newPassword);
			// clear verify code after password has changed.
			user.setVerifyCode("");
			// Setting the verify expiry to the current time, together with the empty code, stops
			// the old link from being reused.
			user.setVerifyOutDate(Calendar.getInstance().getTime());
			// The true flag here differs from the false that editUser passes for the same call.
			OperationResponse response = userService.updateUser(user, true, controlType);
			if (response.success()) {
				// The verify info is written in a separate call after the password update, which
				// has already been saved by the time this runs.
				OperationResult result = userService.updateUserVerifyInfo(user);
				if (result.isSuccess()) {
					return new OperationResponse(ResErrorCode.SUCCESS, "Reset password successfully.", null);
				}
				// 这个地方更新验证码的值不成功， 返回更新密码失败
			}
		}

		return new OperationResponse(ResErrorCode.RESET_PASSWORD_FAILED);
	}

	/**
	 * 根据verifyCode获取相应的用户
	 */
	@Override
	public OperationResponse getSetNewPasswdInfo(ControlType controlType, JSONObject jsonObject) {
		JSONObject subJSONObject = jsonObject.optJSONObject("params");

		if (subJSONObject == null) {
			logger.warn("Invalid request, params is null");
			return CommonResponses.INVALID_REQUEST;
		}

		// This path has no emptiness checks; a null email or code goes straight to
		// verifyResetPassword.
		String email = subJSONObject.optString("email", null);
		String verifyCode = subJSONObject.optString("verifyCode", null);

		OperationResult verifyResult = userService.verifyResetPassword(email, verifyCode);
		Map<String, Object> result = new HashMap<>();
		// Both outcomes return the verifier's message and the email from the request, with only
		// the result code differing.
		result.put("message", verifyResult.getMessage());
		result.put("email", email);
		if (!verifyResult.isSuccess()) {
			return new OperationResponse(ResErrorCode.VERIFY_CODE_INVALID, result);
		}
		return new OperationResponse(ResErrorCode.SUCCESS, result);
	}

	/**
	 * 获取用户数量的限制
	 */
	@Override
	public OperationResponse checkUserOverLimit(ControlType type, JSONObject jsonObject) {
		long userCount = userService.getUserCounts();
		Map<String, Object> responseObject = new HashMap<>();
		// The flag turns true once the count reaches 50: 49 users gives false, 50 gives true. This
		// method only reports the limit and blocks nothing.
		responseObject.put("data", userCount >= 50);
		return new OperationResponse(ResErrorCode.SUCCESS, responseObject);
	}

	/**
	 * 获取所有的用户以及相应的site
	 */
	@Override
	public OperationResponse getGridUsersWithSites(ControlType type, JSONObject jsonObject) {
		JSONObject subJSONObject = jsonObject.optJSONObject("params");

		if (subJSONObject == null) {
			logger.warn("Invalid request, params is null");
			return CommonResponses.INVALID_REQUEST;
		}

		QueryData qd = (QueryData) JSONObject.toBean(subJSONObject, QueryData.class);
		Grid grid = new Grid(qd);
		grid.initSearch(qd.getSearchKey(), new String[] { "name", "roleName" });
		grid.setTotalRows(userService.count(grid));

		List<User> users = userService.getList(grid);
		if (users == null || users.isEmpty()) {
			return new OperationResponse(ResErrorCode.SUCCESS, grid);
		}

		List<UserSiteModel> data = new ArrayList<>();

		// Privileges are loaded once per user on the page, so a page of 20 rows makes 20 privilege
		// lookups.
		for (User user : users) {
			List<Privilege> userPrivileges = privilegeService.getUserPrivileges(user.getName());
			// This overload takes no date format, unlike the one getCurrentUserWithSites uses.
			UserSiteModel model = UserSiteModel.convertFromUser(user, userPrivileges);
			data.add(model);
		}

		grid.setData(data);

		return new OperationResponse(ResErrorCode.SUCCESS, grid);
	}

	/**
	 * 获取当前登录用户相应的信息
	 */
	@Override
	public OperationResponse getCurrentUserWithSites(ControlType type, JSONObject jsonObject) {
		// Unlike getCurrentUserInfo, this method does not check the control type; it reads the
		// Shiro subject for any type.
		Subject currentUser = SecurityUtils.getSubject();
		String username = (String) currentUser.getPrincipal();
		UserSiteModel userModel = null;
		if (username != null) {
			User user = userService.getUserByName(username);
			if (user == null) {
				// user doesn't exist in db
				return CommonResponses.LOGGED_OUT;
			}

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			List<Privilege> privileges = privilegeService.getUserPrivileges(username);
			userModel = UserSiteModel.convertFromUser(user, sdf, privileges);

		}
		return new OperationResponse(ResErrorCode.SUCCESS, userModel);
	}

	/**
	 * Fixed subject line used for every reset mail.
	 */
	private String buildResetPasswordSubject() {
		return "[Omada] You requested a new Omada Controller password";
	}

	private String buildResetPasswordBody(String email) {
		// The URL is the query part of the link; null means userService produced none for this
		// email.
		String url = userService.generateResetPasswordUrl(email);
		String hostname = csSettingService.getCSSetting().getHostname();
		// a loopback hostname is replaced by the first local host address
		if (!CommonUtils.isLocalhostAllowed() && (hostname.trim().matches("127\\.0\\.0\\.1|localhost"))) {
			List<String> hosts = HostUtil.getLocalHosts();
			logger.debug("Local hosts: " + hosts.toString());
			// The first address that HostUtil reports is used.
			hostname = hosts.get(0);
		}
		// The HTTPS port is read from jetty.properties each time a mail body is built.
		String port = ConfigurationLoader.load("jetty.properties").getProperty("https.connector.port");
		logger.debug("reset hostname: " + hostname + ", port: " + port);
		// The null check runs after the hostname and port lookups; a null return tells
		// sendResetPwdMail that the email is unregistered.
		if (url == null) {
			return null;
		}
		return "You recently asked to reset your Omada Controller password. To continue, follow this link in 24 hours:\n"
				+ "https://" + hostname + ":" + port + "/resetpasswd/setnewpasswd?" + url
				+ "\n\nDidn't request this change? It' s safe to ignore this email as no change is done upon your account.";
	}

}
