package com.elranex.eap.monitor.cloud.cloudinterface;

import com.elranex.eap.monitor.cloud.cloudinterface.model.DeviceTokenModel;

/**
 * 获取设备token相关的操作
 */
public interface CloudDevInterface {

    /**
     * <p>Description: 获取设备token<p>
     * @param deviceId 设备ID
     * @return 认证信息
     */
    DeviceTokenModel getDeviceToken(String deviceId);

    /**
     * Drops the cached token for one service id so the next lookup asks the cloud again.
     */
    void removeDeviceToken(String service);

    void clearDeviceTokens();
}
