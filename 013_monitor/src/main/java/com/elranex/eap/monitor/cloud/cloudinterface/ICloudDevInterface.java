package com.elranex.eap.monitor.cloud.cloudinterface;

import com.elranex.eap.monitor.cloud.cloudinterface.model.DeviceTokenModel;

/**
 * Cloud token access keyed by deviceId. removeAllDeviceToken clears every device's token, not one.
 */
public interface ICloudDevInterface {

    /**
     * get the device's cloud token
     * @param deviceId the device's deviceId
     * @return the deviceToken of the device
     */
    DeviceTokenModel getOmadaCloudDeviceToken(String deviceId);

    /**
     * remove the token of the device
     * @param deviceId the device whose token is removed
     */
    void removeDeviceToken(String deviceId);

    /**
     * remove the tokens of all devices
     */
    void removeAllDeviceToken();

}
