/*
 * Declares the cloud account operations for binding devices and managing device users. Each
 * returns an OperationResponse holding an error code, message and result. Binding calls take cloud
 * credentials, while status, unbind and user calls name the owner by account id.
 */
package com.elranex.eap.monitor.cloud.cloudinterface;

import com.elranex.eap.multicontrol.OperationResponse;

public interface ICloudAccountInterface {

    OperationResponse applySoftwareDeviceId(String cloudUserName, String cloudPassword);

    OperationResponse bindDevice(String deviceId, String cloudUserName, String cloudPassword);

    OperationResponse bindSoftwareDevice(String deviceId, String cloudUserName, String cloudPassword);

    OperationResponse getDeviceUserInfo(String deviceId);

    OperationResponse checkDeviceBindStatus(String deviceId, String accountId);

    /**
     * Same status check as the two-argument form, plus a flag saying whether email is wanted in
     * the reply.
     */
    OperationResponse checkDeviceBindStatus(String deviceId, String accountId, boolean emailNeeded);

    OperationResponse unbindDeviceWithAccountId(String deviceId, String accountId);

    OperationResponse addDeviceUser(String deviceId, String ownerAccountId, String userAccountId);

    OperationResponse removeDeviceUserWithAccountId(String deviceId, String ownerAccountId, String userAccountId);

    OperationResponse updateAlias(String deviceId, String alias);
}
