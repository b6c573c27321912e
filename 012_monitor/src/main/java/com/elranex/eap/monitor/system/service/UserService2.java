package com.elranex.eap.monitor.system.service;

import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;

import net.sf.json.JSONObject;

/**
 * Controller user accounts as the dispatched requests reach them (bean "userSettingService"):
 * users, their sites and roles, login state, and password reset.
 */
public interface UserService2 {

	OperationResponse addUser(ControlType type, JSONObject jsonObject);

	OperationResponse editUser(ControlType type, JSONObject jsonObject);

	OperationResponse editCurrentUser(ControlType type, JSONObject jsonObject);

	OperationResponse getUserSites(ControlType type, JSONObject jsonObject);

	OperationResponse sendResetPwdMail(ControlType type, JSONObject jsonObject);

	OperationResponse logout(ControlType type, JSONObject jsonObject);

	OperationResponse getGridUsers(ControlType type, JSONObject jsonObject);

	OperationResponse getLoginState(ControlType type, JSONObject jsonObject);

	OperationResponse getCurrentUserInfo(ControlType type, JSONObject jsonObject);

	OperationResponse getRoleList(ControlType type, JSONObject jsonObject);

	OperationResponse deleteUser(ControlType type, JSONObject jsonObject);

	OperationResponse resetPassword(ControlType controlType, JSONObject jsonObject);

	OperationResponse getSetNewPasswdInfo(ControlType controlType, JSONObject jsonObject);

	OperationResponse checkUserOverLimit(ControlType type, JSONObject jsonObject);

	OperationResponse getGridUsersWithSites(ControlType type, JSONObject jsonObject);

	OperationResponse getCurrentUserWithSites(ControlType type, JSONObject jsonObject);
}
