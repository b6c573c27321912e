package com.elranex.eap.monitor.cloud.cloudinterface;

import com.elranex.eap.multicontrol.OperationResponse;

/**
 * 云账号相关的操作
 */
public interface CloudAccountOperations {

    /**
     * <p>Description: 获取绑定该设备云账号相关信息<p>
     * @param deviceId 设备ID
     */
    OperationResponse getDeviceUserInfo(String deviceId);

    /**
     * <p>Description: 申请软件版本TPLSDeviceId<p>
     */
    OperationResponse applySoftwareDeviceId(String deviceId, String deviceName);

    /**
     * <p>
     * Description: 绑定设备<p>
     * @param deviceId 设备ID
     * @param accountId 用户帐号
     * @param password 用户密码
     */
    OperationResponse bindDevice(String deviceId, String accountId, String password);

    /**
     * <p>
     * Description: 绑定软件版本设备<p>
     * @param deviceId 设备ID
     * @param accountId 用户帐号
     * @param password 用户密码
     */
    OperationResponse bindSoftwareDevice(String deviceId, String accountId, String password);

    /**
     * <p>
     * Description: 检查指定账号是否绑定该设备<p>
     * @param deviceId 设备ID
     * @param accountId 用户帐号
     */
    OperationResponse checkDeviceBindStatus(String deviceId, String accountId);

    /**
     * <p>Description: 检查指定账号是否绑定该设备<p>
     * @param emailNeeded 是否需要返回邮件地址
     */
    OperationResponse checkDeviceBindStatusWithEmail(String deviceId, String accountId, boolean emailNeeded);

    /**
     * <p>
     * Description: 解绑定设备<p>
     * @param deviceId 设备ID
     * @param accountId 用户帐号
     */
    OperationResponse unbindDevice(String deviceId, String accountId);

    /**
     * <p>Description: 添加设备用户<p>
     */
    OperationResponse addDeviceUser(String deviceId, String operator, String deviceUser);

    /**
     * <p>Description: 删除设备用户<p>
     */
    OperationResponse removeDeviceUser(String deviceId, String owner, String deviceUser);

    /**
     * <p>
     * Description: 更新设备昵称<p>
     * @param deviceId 设备ID
     * @param aliasName 设备昵称
     */
    OperationResponse updateAlias(String deviceId, String aliasName);
}
