/*
 * Stores and serves the controller's cloud-access state, kept in one persisted CloudDeviceInfo
 * record under a fixed key, and answers controller requests about it. Plain methods do the work.
 * The overloads that take a ControlType and a request body check the caller and params, call the
 * plain methods, and wrap the result in an OperationResponse; the Anon variants also refuse once
 * the system is configured. Most record reads and writes hold CLOUD_DEVICE_LOCK, and methods that
 * also hold LockRegistry.ApLockRegistry take that lock first. On a software controller the device
 * id is stored encoded in the record; on a hardware controller it is read from
 * /tmp/sysinfo/tddp.json.
 */
package com.elranex.eap.monitor.cloud.device.service.impl;

import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.domain.system.CSSetting;
import com.elranex.eap.domain.system.CloudDeviceInfo;
import com.elranex.eap.domain.system.Stat;
import com.elranex.eap.monitor.cloud.cloudinterface.ICloudAccountInterface;
import com.elranex.eap.monitor.cloud.cloudinterface.ICloudDevInterface;
import com.elranex.eap.monitor.cloud.clouduser.repo.CloudUserRepository;
import com.elranex.eap.monitor.cloud.clouduser.session.CloudUserSessionUtil;
import com.elranex.eap.monitor.cloud.connection.CloudConnectionManager;
import com.elranex.eap.monitor.cloud.network.CloudHelper;
import com.elranex.eap.monitor.cloud.device.HardwareDeviceInfo;
import com.elranex.eap.monitor.cloud.device.SoftwareDeviceInfo;
import com.elranex.eap.monitor.cloud.device.repo.CloudDeviceInfoRepository;
import com.elranex.eap.monitor.cloud.device.service.ICloudDeviceService;
import com.elranex.eap.monitor.cloud.model.ControllerInfoModel;
import com.elranex.eap.monitor.cloud.proxy.state.ProxyStateManager;
import com.elranex.eap.monitor.cloud.task.CloudTaskManager;
import com.elranex.eap.monitor.system.service.SystemService;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.user.service.CSSettingService;
import com.elranex.eap.user.service.ControllerSettingService;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.tplink.eap.cloudsdk.DeviceInfo;
import com.tplink.eap.cloudsdk.IDeviceMgmt;
import com.tplink.eap.cloudsdk.client.ConnectionStatus;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import net.sf.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("cloudDeviceService")
@KeepClass
public class CloudDeviceServiceImpl implements ICloudDeviceService {

    /**
     * The repositories, the local services and the device token interface are autowired. The
     * account interface stays null until its setter is called.
     */
    @Autowired
    private CloudDeviceInfoRepository cloudDeviceInfoRepository;

    @Autowired
    private SystemService systemService;

    @Autowired
    private CSSettingService csSettingService;

    @Autowired
    private CloudUserRepository cloudUserRepository;

    @Autowired
    private ControllerSettingService controllerSettingService;

    private ICloudAccountInterface accountInterface;

    private ICloudDevInterface cloudDevInterface;

    public void setCloudDeviceInfoRepository(CloudDeviceInfoRepository cloudDeviceInfoRepository) {
        this.cloudDeviceInfoRepository = cloudDeviceInfoRepository;
    }

    public void setSystemService(SystemService systemService) {
        this.systemService = systemService;
    }

    public void setCsSettingService(CSSettingService csSettingService) {
        this.csSettingService = csSettingService;
    }

    public void setCloudUserRepository(CloudUserRepository cloudUserRepository) {
        this.cloudUserRepository = cloudUserRepository;
    }

    public void setControllerSettingService(ControllerSettingService controllerSettingService) {
        this.controllerSettingService = controllerSettingService;
    }

    public void setAccountInterface(ICloudAccountInterface accountInterface) {
        this.accountInterface = accountInterface;
    }

    @Autowired
    public void setCloudDevInterface(ICloudDevInterface cloudDevInterface) {
        this.cloudDevInterface = cloudDevInterface;
    }

    /**
     * Guards read-modify-write of the single record; where both locks are needed, ApLockRegistry
     * must be taken before this one to keep the lock order used in changeCloudAccessEnable.
     */
    private static final Object CLOUD_DEVICE_LOCK = new Object();

    /**
     * Every lookup and save uses this id, so only one CloudDeviceInfo record is ever used.
     */
    private static final String UNIQUE_KEY = "cloudDeviceInfo";

    private static final Logger logger = LoggerFactory.getLogger(CloudDeviceServiceImpl.class);

    /**
     * Static and single-threaded: cloud alias updates from setControllerName run one at a time, in
     * the order they were queued, off the caller's thread.
     */
    private static final ExecutorService EXECUTOR_SERVICE = Executors.newSingleThreadExecutor();

    /**
     * The first call also creates and saves the default record, so with nothing stored it returns
     * true.
     */
    @Override
    public boolean checkCloudAccessEnable() {
        synchronized (CLOUD_DEVICE_LOCK) {
            CloudDeviceInfo cloudDeviceInfo = getCloudDeviceInfo();
            return cloudDeviceInfo.isCloudAccessEnable();
        }
    }

    /**
     * Saves a fresh default without reading or locking the current record, so the saved object
     * carries no earlier device id or host.
     */
    @Override
    public void initCloudAccessData() {
        CloudDeviceInfo defaultCloudDeviceInfo = newDefaultCloudDeviceInfo();
        cloudDeviceInfoRepository.save(defaultCloudDeviceInfo);
    }

    @Override
    public boolean saveDeviceId(String deviceId) {
        if (!CommonUtils.isSoftwareController()) {
            return false;
        }
        if (StringUtil.isEmpty(deviceId)) {
            return false;
        }
        synchronized (CLOUD_DEVICE_LOCK) {
            CloudDeviceInfo cloudDeviceInfo = getCloudDeviceInfo();
            String devId = cloudDeviceInfo.getDeviceId();
            // The stored value is decoded before comparing; an equal id returns with no write, so
            // the bound flag is left as it was.
            if (null != devId && deviceId.equals(CloudHelper.decodeSecret(devId))) {
                return true;
            }

            cloudDeviceInfo.setDeviceId(CloudHelper.encodeSecret(deviceId));
            cloudDeviceInfo.setRowDeviceId(true);
            cloudDeviceInfoRepository.save(cloudDeviceInfo);
            return true;
        }
    }

    /**
     * The flag is saved while both locks are held, then the inner lock is released before the
     * connection and task managers are started or stopped. The outer lock stays held throughout.
     */
    @Override
    public void changeCloudAccessEnable(boolean enabled) {
        synchronized (LockRegistry.ApLockRegistry) {
            synchronized (CLOUD_DEVICE_LOCK) {
                CloudDeviceInfo cloudDeviceInfo = this.getCloudDeviceInfo();
                cloudDeviceInfo.setCloudAccessEnable(enabled);
                cloudDeviceInfoRepository.save(cloudDeviceInfo);
            }
            if (enabled) {
                // do not start the cloud connection without a device id
                if (!StringUtil.isEmpty(this.getDeviceId())) {
                    CloudConnectionManager.getInstance().start();
                    CloudDeviceServiceImpl.logger.info("Cloud service is started.");
                }
                CloudTaskManager.getInstance().start();
            } else {
                CloudConnectionManager.getInstance().stop();
                CloudDeviceServiceImpl.logger.info("Cloud service is stopped.");
                CloudTaskManager.getInstance().stop();
                CloudUserSessionUtil.clearAllSessions();
                ProxyStateManager.clearConnection();
                this.cloudDevInterface.removeAllDeviceToken();
            }
        }
    }

    @Override
    public OperationResponse checkCloudAccessEnable(ControlType type, JSONObject requestBody) {
        Map<String, Object> result = new HashMap<>();
        boolean cloudAccessEnable = checkCloudAccessEnable();
        result.put("enable", cloudAccessEnable);
        return new OperationResponse(ResErrorCode.SUCCESS, result);
    }

    @Override
    public OperationResponse checkCloudAccessEnableAnon(ControlType controlType, JSONObject requestBody) {
        // A null stat counts as not configured, so the check is allowed.
        Stat systemStat = this.systemService.getSystemStat();
        if (null != systemStat && systemStat.isConfigured()) {
            logger.warn("Controller already configured.");
            return new OperationResponse(ResErrorCode.CONTROLLER_ALREADY_CONFIGURED);
        }
        return this.checkCloudAccessEnable(controlType, requestBody);
    }

    @Override
    public OperationResponse changeCloudAccessEnable(ControlType type, JSONObject requestBody) {
        // Only local web and cloud callers may change access; any other ControlType is denied.
        if (type != ControlType.LOCAL_WEB && type != ControlType.CLOUD) {
            return new OperationResponse(ResErrorCode.PERMISSION_DENIED);
        }
        // Expects a body like {"params":{"enable":true}}; a missing params object or enable key
        // gives INVALID_PARAMS.
        JSONObject params = requestBody.optJSONObject("params");
        if (null == params) {
            return CommonResponses.INVALID_PARAMS;
        }
        if (!JsonUtils.hasKey(params, "enable")) {
            return CommonResponses.INVALID_PARAMS;
        }
        this.changeCloudAccessEnable(params.getBoolean("enable"));
        return CommonResponses.SUCCESS;
    }

    @Override
    public OperationResponse changeCloudAccessEnableAnon(ControlType controlType, JSONObject requestBody) {
        if (controlType != ControlType.LOCAL_WEB && controlType != ControlType.CLOUD) {
            return new OperationResponse(ResErrorCode.PERMISSION_DENIED);
        }
        // The configured check and the change happen under one hold of ApLockRegistry; the nested
        // synchronized on the same object in changeCloudAccessEnable re-enters it.
        synchronized (LockRegistry.ApLockRegistry) {
            Stat systemStat = this.systemService.getSystemStat();
            if (null != systemStat && systemStat.isConfigured()) {
                logger.warn("Controller already configured.");
                return new OperationResponse(ResErrorCode.CONTROLLER_ALREADY_CONFIGURED);
            }
            return this.changeCloudAccessEnable(controlType, requestBody);
        }
    }

    /**
     * Returns null when no id is stored, or when tddp.json cannot be parsed or lacks device_id.
     */
    @Override
    public String getDeviceId() {
        if (CommonUtils.isSoftwareController()) {
            CloudDeviceInfo cloudDeviceInfo = this.getCloudDeviceInfo();
            String deviceId = cloudDeviceInfo.getDeviceId();
            return deviceId != null ? CloudHelper.decodeSecret(deviceId) : null;
        } else {
            String fileContent = JsonUtils.readFile(new File("/tmp/sysinfo/tddp.json"));
            String id = null;
            try {
                // Fully qualified because the imported JSONObject is the net.sf.json one.
                org.json.JSONObject tddpInfo = new org.json.JSONObject(fileContent);
                id = tddpInfo.getString("device_id");
            } catch (JSONException ex) {
                logger.error(ex.getMessage());
            }
            return id;
        }
    }

    @Override
    public void setDeviceIdBound() {
        if (!CommonUtils.isSoftwareController()) {
            return;
        }
        synchronized (CLOUD_DEVICE_LOCK) {
            CloudDeviceInfo cloudDeviceInfo = cloudDeviceInfoRepository.findOne(UNIQUE_KEY);
            if (null == cloudDeviceInfo) {
                cloudDeviceInfo = newDefaultCloudDeviceInfo();
                this.cloudDeviceInfoRepository.save(cloudDeviceInfo);
            } else {
                cloudDeviceInfo.setRowDeviceId(false);
                this.cloudDeviceInfoRepository.save(cloudDeviceInfo);
            }
        }
    }

    @Override
    public boolean checkDeviceIdIsRow() {
        if (!CommonUtils.isSoftwareController()) {
            return false;
        }
        synchronized (CLOUD_DEVICE_LOCK) {
            CloudDeviceInfo cloudDeviceInfo = this.getCloudDeviceInfo();
            return cloudDeviceInfo.isRowDeviceId();
        }
    }

    @Override
    public String getValidateHostBeforeBind() {
        synchronized (CLOUD_DEVICE_LOCK) {
            CloudDeviceInfo cloudDeviceInfo = this.getCloudDeviceInfo();
            return cloudDeviceInfo.getValidateHost();
        }
    }

    @Override
    public void setValidateHostBeforeBind(String validateHost) {
        synchronized (CLOUD_DEVICE_LOCK) {
            CloudDeviceInfo cloudDeviceInfo = this.getCloudDeviceInfo();
            cloudDeviceInfo.setValidateHost(validateHost);
            this.cloudDeviceInfoRepository.save(cloudDeviceInfo);
        }
    }

    @Override
    public OperationResponse getControllerType(ControlType type, JSONObject requestBody) {
        JSONObject response = new JSONObject();
        response.put("isSoftController", CommonUtils.isSoftwareController());
        return new OperationResponse(ResErrorCode.SUCCESS, response);
    }

    @Override
    public OperationResponse setControllerName(String controllerName) {
        // The name is trimmed before checking, so "  Lab  " is stored as "Lab"; whitespace-only or
        // longer than 32 characters is rejected. A null argument is not checked here.
        final String name = controllerName.trim();
        if (StringUtil.isEmpty(name) || name.length() > 32 || name.length() < 1) {
            return new OperationResponse(ResErrorCode.INVALID_CONTROLLER_NAME);
        }
        synchronized (LockRegistry.ApLockRegistry) {
            CSSetting csSetting = this.csSettingService.getCSSetting();
            // An unchanged name returns success with no cloud update and no save.
            if (name.equals(csSetting.getControllerName())) {
                return CommonResponses.SUCCESS;
            } else {
                // The cloud alias update is queued before the local save and runs on the executor
                // thread. It only calls out when access is enabled and a type-0 cloud user exists,
                // and its exceptions are only logged, so they never affect the returned response.
                EXECUTOR_SERVICE.execute(() -> {
                    // update cloud name
                    try {
                        if (checkCloudAccessEnable() && cloudUserRepository.findByType(0) != null) {
                            accountInterface.updateAlias(getDeviceId(), name);
                        }
                    } catch (Exception ex) {
                        logger.error(ex.toString(), ex);
                    }
                });

                // The local save result is what the caller gets, whether or not the cloud update
                // later succeeds.
                csSetting.setControllerName(name);
                return this.csSettingService.setCSSetting(csSetting);
            }

        }
    }

    @Override
    public OperationResponse setControllerName(ControlType type, JSONObject requestBody) {
        synchronized (LockRegistry.ApLockRegistry) {
            JSONObject params = requestBody.optJSONObject("params");
            if (params == null) {
                logger.warn("Invalid request, params is null");
                return CommonResponses.INVALID_PARAMS;
            }
            // optString gives an empty string for a missing key, which is rejected as invalid
            // params.
            String controllerName = params.optString("controllerName");
            if (StringUtil.isEmpty(controllerName)) {
                return CommonResponses.INVALID_PARAMS;
            }
            // The connection manager is refreshed before the name is validated or saved.
            CloudConnectionManager.getInstance().refresh();
            return this.setControllerName(controllerName);
        }
    }

    @Override
    public OperationResponse getOnlineStatus(ControlType type, JSONObject requestBody) {
        Map<String, Object> result = new HashMap<>();
        // Only CONNECTED counts as online; any other status gives false.
        boolean isOnline = (CloudConnectionManager.getInstance().getConnectionStatus() == ConnectionStatus.CONNECTED);
        result.put("isOnline", isOnline);
        return new OperationResponse(ResErrorCode.SUCCESS, result);
    }

    @Override
    public OperationResponse getControllerInfo(ControlType type, JSONObject requestBody) {
        IDeviceMgmt ideviceMgmt;
        if (CommonUtils.isSoftwareController()) {
            ideviceMgmt = new SoftwareDeviceInfo();
        } else {
            ideviceMgmt = new HardwareDeviceInfo();
        }

        DeviceInfo deviceInfo = ideviceMgmt.getDeviceInfo();

        ControllerInfoModel controllerInfoModel = new ControllerInfoModel();
        if (CommonUtils.isSoftwareController()) {
            // A software controller reports the controller id from its settings; a hardware
            // controller reports its device id, encoded.
            controllerInfoModel.setId(this.controllerSettingService.getControllerId());
        } else {
            controllerInfoModel.setId(CloudHelper.encodeSecret(this.getDeviceId()));
        }
        controllerInfoModel.setName(deviceInfo.getAlias());
        // 0: software controller, 1: hardware controller
        controllerInfoModel.setType(CommonUtils.isSoftwareController() ? 0 : 1);
        controllerInfoModel.setModel(deviceInfo.getDeviceModel());
        controllerInfoModel.setVersion(deviceInfo.getControllerVersion());
        // Unlike the Anon checks, this does not allow for a null system stat.
        controllerInfoModel.setIsConfigured(this.systemService.getSystemStat().isConfigured());
        return new OperationResponse(ResErrorCode.SUCCESS, controllerInfoModel);
    }

    private CloudDeviceInfo getCloudDeviceInfo() {
        CloudDeviceInfo cloudDeviceInfo = cloudDeviceInfoRepository.findOne(UNIQUE_KEY);
        if (null == cloudDeviceInfo) {
            cloudDeviceInfo = this.newDefaultCloudDeviceInfo();
            cloudDeviceInfo = this.cloudDeviceInfoRepository.save(cloudDeviceInfo);
        }
        return cloudDeviceInfo;
    }

    private CloudDeviceInfo newDefaultCloudDeviceInfo() {
        // Cloud access is on by default, and only a software controller starts with the
        // not-yet-bound flag set.
        CloudDeviceInfo cloudDeviceInfo = new CloudDeviceInfo();
        cloudDeviceInfo.setId(UNIQUE_KEY);
        if (CommonUtils.isSoftwareController()) {
            cloudDeviceInfo.setRowDeviceId(true);
        }
        cloudDeviceInfo.setCloudAccessEnable(true);
        return cloudDeviceInfo;
    }

    /**
     * The anonymous JSON form of the web controller's JSONP check: an answer at all means the
     * controller's local web is reachable.
     */
    public OperationResponse checkLocalWebAccessible(ControlType type, JSONObject requestBody) {
        // Neither argument is read; the same constant response is returned for any input.
        return CommonResponses.LOCAL_WEB_ACCESSIBLE;
    }

}
