package com.elranex.eap.monitor.cloud.clouduser.service;

import com.elranex.eap.domain.cloud.CloudUser;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;

import java.util.List;

import net.sf.json.JSONObject;

/**
 * Cloud users of this controller: the owner the controller is bound to and the cloud accounts
 * given access to it. The (ControlType, JSONObject) methods are dispatched by name.
 */
public interface CloudUserService {

    /**
     * Callers find these methods by name, so renaming one breaks its dispatch. Each method takes
     * the request body as reqObj and answers with an OperationResponse.
     */
    OperationResponse bindDeviceOwner(ControlType controlType, JSONObject reqObj);

    OperationResponse unbindDeviceOwner(ControlType controlType, JSONObject reqObj);

    OperationResponse addCloudUser(ControlType controlType, JSONObject reqObj);

    OperationResponse modifyCloudUser(ControlType controlType, JSONObject reqObj);

    OperationResponse deleteCloudUser(ControlType controlType, JSONObject reqObj);

    OperationResponse getGridCloudUsers(ControlType controlType, JSONObject reqObj);

    OperationResponse getBindingStatus(ControlType controlType, JSONObject reqObj);

    OperationResponse getBindingStatusAnon(ControlType controlType, JSONObject reqObj);

    OperationResponse bindDeviceOwnerAnon(ControlType controlType, JSONObject reqObj);

    OperationResponse unbindDeviceOwnerAnon(ControlType controlType, JSONObject reqObj);

    OperationResponse getCloudUserInfo(ControlType controlType, JSONObject reqObj);

    OperationResponse resetBindingAccount();

    /**
     * The cloud user the controller is bound to, or null when it is not bound.
     */
    CloudUser getOwner();

    OperationResponse handleBindRequest(String accountId, String cloudUserName, String localUserName,
        String localPassWord);

    OperationResponse handleUnbindRequest(String deviceId, String cloudUsername, String accountId);

    void checkBindingStatusFromCloudServer();

    CloudUser getCloudUserByAccountId(String accountId);

    void saveCloudUser(CloudUser cloudUser);

    List<CloudUser> findByLastSite(String lastSite);

    ResErrorCode cloudUserProxyLogin(String sessionId, String accountId);
}
