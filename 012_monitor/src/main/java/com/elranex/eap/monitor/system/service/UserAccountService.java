/*
 * Request-style account operations for users. Every method takes a ControlType and a JSON request
 * and returns an OperationResponse. They cover adding, editing, deleting and listing users, with
 * variants that include site lists. They also cover password reset mail and reset, login state,
 * logout, role lists and the user over-limit check. The shape of the input and output is carried
 * entirely by the JSON request and the response.
 */
package com.elranex.eap.monitor.system.service;

import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;

import net.sf.json.JSONObject;

public interface UserAccountService {
	OperationResponse addUser(ControlType controlType, JSONObject req);

	OperationResponse editUser(ControlType controlType, JSONObject req);

	OperationResponse editCurrentUser(ControlType controlType, JSONObject req);

	OperationResponse getUserSites(ControlType controlType, JSONObject req);
	
	OperationResponse sendResetPwdMail(ControlType controlType, JSONObject req);
	
	OperationResponse logout(ControlType controlType, JSONObject req);
	
	OperationResponse getGridUsers(ControlType controlType, JSONObject req);

	OperationResponse getLoginState(ControlType controlType, JSONObject req);

	OperationResponse getCurrentUserInfo(ControlType controlType, JSONObject req);

	OperationResponse getRoleList(ControlType controlType, JSONObject req);

	OperationResponse deleteUser(ControlType controlType, JSONObject req);

	OperationResponse resetPassword(ControlType controlType, JSONObject req);

	OperationResponse getSetNewPasswdInfo(ControlType controlType, JSONObject req);

	OperationResponse checkUserOverLimit(ControlType controlType, JSONObject req);

	OperationResponse getGridUsersWithSites(ControlType controlType, JSONObject req);

	OperationResponse getCurrentUserWithSites(ControlType controlType, JSONObject req);
}
