/*
 * Declares the cloud-device operations that the bean named "cloudDeviceService" provides;
 * SoftwareDeviceInfo looks that bean up to get the device id. Methods with no request arguments
 * work on state directly. The overloads that take a ControlType and a JSON request body answer
 * controller requests with an OperationResponse, and the Anon variants serve callers before the
 * controller is configured.
 */
package com.elranex.eap.monitor.cloud.device.service;

import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;

import net.sf.json.JSONObject;

public interface ICloudDeviceService {

    boolean checkCloudAccessEnable();

    void initCloudAccessData();

    boolean saveDeviceId(String deviceId);

    void changeCloudAccessEnable(boolean enabled);

    OperationResponse checkCloudAccessEnable(ControlType type, JSONObject requestBody);

    OperationResponse changeCloudAccessEnable(ControlType type, JSONObject requestBody);

    String getDeviceId();

    void setDeviceIdBound();

    boolean checkDeviceIdIsRow();

    String getValidateHostBeforeBind();

    void setValidateHostBeforeBind(String validateHost);

    OperationResponse checkCloudAccessEnableAnon(ControlType type, JSONObject requestBody);

    OperationResponse changeCloudAccessEnableAnon(ControlType type, JSONObject requestBody);

    OperationResponse getControllerType(ControlType type, JSONObject requestBody);

    OperationResponse setControllerName(String controllerName);

    OperationResponse setControllerName(ControlType type, JSONObject requestBody);

    OperationResponse getOnlineStatus(ControlType type, JSONObject requestBody);

    OperationResponse getControllerInfo(ControlType type, JSONObject requestBody);
}
