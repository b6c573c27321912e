/*
 * Keeps the controller's local record of cloud accounts in step with a remote cloud service. That
 * record is one owner row of type 0 plus added users of type 1, each with per-site privileges.
 * Request handlers check the caller and the cloud-enabled flag, and most of them take
 * LockRegistry.ApLockRegistry. They prepare the cloud connection, call CloudAccountOperations, and
 * then act on the cloud's error code: clear every local row, apply a new device ID on software
 * controllers, or rebuild the owner from the cloud's user list. Each row carries a lastUpdate
 * stamp, and rows older than 90 s make a grid read pull the whole user list from the cloud. On
 * hardware controllers the owner's account ID and a reset flag are kept in private data, and a
 * pending reset is unbound before binding or status checks.
 */
package com.elranex.eap.monitor.cloud.clouduser.service.impl;

import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.domain.account.Role;
import com.elranex.eap.domain.cloud.CloudUser;
import com.elranex.eap.domain.site.Privilege;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.domain.system.Stat;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.monitor.cloud.connection.CloudConnectionManager;
import com.elranex.eap.monitor.cloud.clouduser.model.CloudAccountModel;
import com.elranex.eap.monitor.cloud.clouduser.model.CloudUserModel;
import com.elranex.eap.monitor.cloud.clouduser.model.DeviceUserInfoModel;
import com.elranex.eap.monitor.cloud.clouduser.repo.CloudUserRepository;
import com.elranex.eap.monitor.cloud.clouduser.service.CloudUserService;
import com.elranex.eap.monitor.cloud.clouduser.session.CloudUserSessionUtil;
import com.elranex.eap.monitor.cloud.cloudinterface.CloudAccountOperations;
import com.elranex.eap.monitor.cloud.device.service.ICloudDeviceService;
import com.elranex.eap.monitor.cloud.network.CloudHelper;
import com.elranex.eap.monitor.site.service.SiteService;
import com.elranex.eap.monitor.system.service.SystemService;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.user.service.PrivilegeServiceI;
import com.elranex.eap.user.service.RoleService;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Rows use type 0 for the device owner and type 1 for users added through addCloudUser; rows
 * synced from the cloud take their type from the cloud's role field. Account IDs are stored in the
 * encodeSecret form and passed to the cloud after decodeSecret.
 */
@Component("cloudUserService")
public class CloudUserServiceImpl extends AbstractFilterService<CloudUser> implements CloudUserService {
    /**
     * Supplies the device ID and the cloud-enabled flag, and stores a newly applied device ID and
     * its validate host.
     */
    @Autowired
    private ICloudDeviceService cloudDeviceService;

    /**
     * Performs every remote call: bind, unbind, status check, user add and remove, user list and
     * software device ID requests.
     */
    @Autowired
    private CloudAccountOperations cloudInterfaceService;

    @Autowired
    private CloudUserRepository cloudUserRepository;

    @Autowired
    private RoleService roleService;

    /**
     * Privileges link an encoded account ID to a site key with a role; they are deleted and
     * reassigned whenever a user's role or sites change.
     */
    @Autowired
    private PrivilegeServiceI privilegeService;

    @Autowired
    private SiteService siteService;

    @Autowired
    private SystemService systemService;

    private final Logger logger = LoggerFactory.getLogger(CloudUserServiceImpl.class);

    /**
     * Static, so every instance shares one lazily created single-thread executor; private-data
     * writes and the reset unbind queued on it therefore run one at a time in submission order.
     */
    private static ExecutorService executor = null;

    /**
     * Upper bound in milliseconds on how long resetBindingAccount waits for the background unbind.
     */
    private final int waitTimeout = 5 * 1000;

    /**
     * A row counts as stale once lastUpdate + 90 000 ms is before now. New rows are stamped now −
     * 90 000, so a row saved at time T is already stale at T + 1 ms and the next grid read
     * refreshes it.
     */
    private final long staleThresholdMillis = 90 * 1000;


    // No owner: apply a device ID first if none exists (software controller only), then bind.
    // Owner exists: check the bind status with the cloud and act on the result.
    @Override
    public OperationResponse bindDeviceOwner(ControlType controlType, JSONObject reqObj) {
        // Only local web or app callers may bind; remote control types get PERMISSION_DENIED
        // before any state is read.
        if (controlType != ControlType.LOCAL_WEB && controlType != ControlType.LOCAL_APP) {
            return new OperationResponse(ResErrorCode.PERMISSION_DENIED);
        }

        // Binding, user changes and cloud syncs all hold LockRegistry.ApLockRegistry so the owner row,
        // privileges and private data are never changed by two requests at once.
        synchronized (LockRegistry.ApLockRegistry) {
            // The cloud-enabled flag is read inside the lock, so a bind cannot start after access
            // was switched off by a request that held the lock.
            boolean cloudEnable = cloudDeviceService.checkCloudAccessEnable();
            if (!cloudEnable) {
                return new OperationResponse(ResErrorCode.CLOUD_ACCESS_DISABLED);
            }
            logger.debug("Cloud access enabled, continue bind...");

            JSONObject params = reqObj.optJSONObject("params");
            if (params == null) {
                return CommonResponses.INVALID_PARAMS;
            }

            // Both the cloud user name and password must be present; either one null or empty ends
            // the request with INVALID_PARAMS before any cloud call.
            CloudAccountModel binding = JsonUtils.fromJson(params.toString(), CloudAccountModel.class);
            String cloudUsername = binding.getCloudUserName();
            String cloudPass = binding.getCloudPassword();
            if (StringUtil.isNull(cloudPass) || StringUtil.isNull(cloudUsername)) {
                return CommonResponses.INVALID_PARAMS;
            }

            // On a software controller the device ID can still be null here; it is then obtained
            // through applyDeviceId using the caller's credentials.
            String deviceId = cloudDeviceService.getDeviceId();
            // The connection is prepared and refreshed before the first cloud call of this
            // request, which may be the reset unbind in checkResetUnbind.
            CloudConnectionManager.prepareConnection();
            CloudConnectionManager.refreshConnection();

            // On hardware controllers a reset recorded in private data is unbound first; if that
            // unbind fails, its response is returned and no bind is attempted.
            OperationResponse checkResetResult = checkResetUnbind();
            if (!checkResetResult.success()) {
                return checkResetResult;
            }

            logger.debug("Trying to bind cloud account");
            CloudUser owner = findOwner();

            if (owner == null) {
                logger.debug("Owner is null, checking device id...");
                if (deviceId == null) {
                    if (!CommonUtils.isSoftwareController()) {
                        logger.error("Failed to get hardware device ID!");
                        return CommonResponses.GENERAL_ERROR;
                    }

                    // try to apply deviceId and bind account for software controller
                    logger.debug("Software Controller deviceId is null, trying to apply new deviceId...");
                    OperationResponse applyResult = applyDeviceId(cloudUsername, cloudPass);
                    if (!applyResult.success()) {
                        return applyResult;
                    }
                    // applyDeviceId stores the new ID through cloudDeviceService, so it is read
                    // back here instead of being taken from the apply response.
                    deviceId = cloudDeviceService.getDeviceId();
                }
                return bindOwnerToDevice(cloudUsername, cloudPass, deviceId);
            } else {
                logger.debug("Owner exists, trying to check bind status...");
                // An owner row without a device ID cannot be checked against the cloud, so all
                // local rows are dropped and the flow continues like a first bind.
                if (deviceId == null) {
                    logger.error("Device owner exists but device ID is null!");
                    clearOwnerAndUsers();
                    if (!CommonUtils.isSoftwareController()) {
                        logger.error("Failed to get hardware device ID!");
                        return CommonResponses.GENERAL_ERROR;
                    }

                    // for software controller, try to apply a new Device ID
                    logger.debug("Software Controller deviceId is null, trying to apply new deviceId...");
                    OperationResponse applyResult = applyDeviceId(cloudUsername, cloudPass);
                    if (!applyResult.success()) {
                        return applyResult;
                    }
                    return bindOwnerToDevice(cloudUsername, cloudPass, cloudDeviceService.getDeviceId());
                } else {// Check bind status with Cloud
                    // The owner's account ID is stored encoded; decodeSecret turns it back into
                    // the raw ID that the cloud expects.
                    OperationResponse checkResp = cloudInterfaceService.checkDeviceBindStatus(
                            deviceId, CloudHelper.decodeSecret(owner.getAccountIdEncrypted()));
                    logger.debug("Check bind status errorCode is {}, msg is {}", checkResp.getErrorCode(), checkResp.getMsg());
                    // Device ID unknown leads to a clear and a new ID (software only); unbound
                    // remotely leads to a clear and a fresh bind; bound elsewhere adopts the
                    // cloud's owner; 0 reports ALREADY_BOUND.
                    switch (checkResp.getErrorCode()) {
                        case -20017:// Device ID doesn't exist.
                        case -20003:// Device ID doesn't exist.
                            logger.warn("DeviceId doesn't exist!");
                            clearOwnerAndUsers();
                            if (CommonUtils.isSoftwareController()) {
                                OperationResponse applyResult = applyDeviceId(cloudUsername, cloudPass);
                                if (!applyResult.success()) {
                                    return applyResult;
                                }
                                deviceId = cloudDeviceService.getDeviceId();
                                logger.debug("Apply deviceId success.");
                            } else {// Hardware Controller: Just return error code directly.
                                logger.error("Hardware deviceId doesn't exist!");
                                return CommonResponses.GENERAL_ERROR;
                            }
                            return bindOwnerToDevice(cloudUsername, cloudPass, deviceId);
                        case -20005:// Device has been unbind
                            clearOwnerAndUsers();
                            return bindOwnerToDevice(cloudUsername, cloudPass, deviceId);
                        case -20004:// Device has been bind to another account
                            // rebindOwnerFromCloud replaces the local owner with the one the cloud
                            // lists and reports DEVICE_BOUND_TO_OTHER_ACCOUNT or
                            // CLOUD_OWNER_NOT_FOUND, never a plain success.
                            return rebindOwnerFromCloud(deviceId);
                        case 0:// Device has been bind to the same account.
                            logger.info("Controller already bound.");
                            return new OperationResponse(ResErrorCode.ALREADY_BOUND);
                        default:
                            // Any other code, including other failures from the status check, is
                            // passed back to the caller unchanged.
                            return checkResp;
                    }
                }
            }
        }
    }

    @Override
    public OperationResponse unbindDeviceOwner(ControlType controlType, JSONObject reqObj) {
        // Same local-only rule as binding; resetBindingAccount passes LOCAL_WEB so its background
        // call gets past this check.
        if (controlType != ControlType.LOCAL_WEB && controlType != ControlType.LOCAL_APP) {
            return new OperationResponse(ResErrorCode.PERMISSION_DENIED);
        }

        synchronized (LockRegistry.ApLockRegistry) {
            boolean cloudEnable = cloudDeviceService.checkCloudAccessEnable();
            if (!cloudEnable) {
                return new OperationResponse(ResErrorCode.CLOUD_ACCESS_DISABLED);
            }

            // With no owner row there is nothing to unbind, so the call succeeds without
            // contacting the cloud.
            CloudUser owner = findOwner();
            if (owner == null) {
                return CommonResponses.SUCCESS;
            }

            String deviceId = cloudDeviceService.getDeviceId();
            // Without a device ID the cloud cannot be asked, so only the local rows and private
            // data are cleared.
            if (StringUtil.isNull(deviceId)) {
                clearOwnerAndUsers();
                return CommonResponses.SUCCESS;
            }

            CloudConnectionManager.prepareConnection();
            CloudConnectionManager.refreshConnection();

            OperationResponse response = cloudInterfaceService.unbindDevice(deviceId, CloudHelper.decodeSecret(owner.getAccountIdEncrypted()));
            if (!response.success()) {
                // A device ID the cloud no longer knows is treated as a completed unbind after
                // clearing local state; a device bound elsewhere adopts the cloud's owner instead.
                switch (response.getErrorCode()) {
                    case -20017:// Device ID doesn't exist.
                    case -20003:// Device ID doesn't exist.
                        logger.warn("DeviceId doesn't exist!");
                        clearOwnerAndUsers();
                        return CommonResponses.SUCCESS;
                    case -20004:// Device has been bind to another account
                        return rebindOwnerFromCloud(deviceId);
                    default:
                        return response;
                }
            }
            // Local rows are cleared only after the cloud confirmed the unbind, so a failed call
            // leaves the local binding in place.
            clearOwnerAndUsers();
            return response;
        }
    }

    @Override
    public OperationResponse addCloudUser(ControlType controlType, JSONObject reqObj) {
        // Unlike bind and unbind, there is no check of the control type here.
        synchronized (LockRegistry.ApLockRegistry) {
            boolean cloudEnable = cloudDeviceService.checkCloudAccessEnable();
            if (!cloudEnable) {
                return new OperationResponse(ResErrorCode.CLOUD_ACCESS_DISABLED);
            }

            CloudUser cloudUser = findOwner();
            // Users can only be added under an existing owner; the owner's account name is sent to
            // the cloud with the new user.
            if (cloudUser == null) {
                return new OperationResponse(ResErrorCode.DEVICE_NOT_BOUND);
            }
            String deviceId = cloudDeviceService.getDeviceId();
            // An owner row without a device ID is stale local state, so it is cleared and
            // DEVICE_ID_NOT_EXIST is returned.
            if (deviceId == null) {
                clearOwnerAndUsers();
                return new OperationResponse(ResErrorCode.DEVICE_ID_NOT_EXIST);
            }

            JSONObject params = reqObj.optJSONObject("params");
            if (params == null) {
                return CommonResponses.INVALID_PARAMS;
            }

            CloudUserModel cloudUserModel = JsonUtils.fromJson(params.toString(), CloudUserModel.class);
            // Rejects a missing account name, the administrator role, roles other than observer
            // and operator, and empty or unknown site keys.
            OperationResponse validateResult = validateAddModel(cloudUserModel);
            if (!validateResult.success()) {
                return validateResult;
            }

            CloudConnectionManager.prepareConnection();
            CloudConnectionManager.refreshConnection();

            OperationResponse addResult = cloudInterfaceService.addDeviceUser(deviceId, cloudUser.getAccountName(), cloudUserModel.getUserAccount());
            if (!addResult.success()) {
                // -20017, -20003, -20005 and -20012 clear all local rows; -20007 replaces the
                // owner from the cloud's list; every other code is returned as the cloud gave it.
                switch (addResult.getErrorCode()) {
                    case -20017:// Device ID doesn't exist.
                    case -20003:// Device ID doesn't exist.
                        clearOwnerAndUsers();
                        logger.warn("Device ID does not exist!");
                        return addResult;
                    case -20005:// current account has been unbind
                        clearOwnerAndUsers();
                        return addResult;
                    case -20007:
                        return rebindOwnerFromCloud(deviceId);
                    case -20012:
                        clearOwnerAndUsers();
                        return addResult;
                    case -20006:
                    case -20013:
                        return addResult;
                    default:
                        return addResult;
                }
            } else {
                Map<String, String> result = new HashMap<String, String>();
                // A success whose result is a null JSON object is answered with
                // CLOUD_USER_ALREADY_EXIST, plus the local encoded ID when a row with that account
                // name exists, or a null accountId otherwise.
                if (JSONObject.fromObject(addResult.getResult()).isNullObject()) {
                    CloudUser realCloudUser = cloudUserRepository.findByAccountName(cloudUserModel.getUserAccount());
                    result.put("accountId", realCloudUser == null ? null : realCloudUser.getAccountIdEncrypted());
                    return new OperationResponse(ResErrorCode.CLOUD_USER_ALREADY_EXIST, result);
                }

                // The cloud returns the raw userAccountId; it is encoded so it can be compared
                // with the stored rows.
                String newUserAccountIdEncrypted = CloudHelper.encodeSecret(JSONObject.fromObject(addResult.getResult()).optString("userAccountId"));
                CloudUser findUserById = cloudUserRepository.findByAccountIdEncrypted(newUserAccountIdEncrypted);
                // No local row with that ID: a type 1 row is created with the requested role, a
                // stale stamp so the next grid read fills in cloud fields, and the requested
                // sites, the first of which becomes lastSite.
                if (findUserById == null) {
                    // Add new cloud user to database
                    CloudUser user = new CloudUser();
                    user.setAccountIdEncrypted(newUserAccountIdEncrypted);
                    user.setType(1);
                    user.setLastUpdate(System.currentTimeMillis() - staleThresholdMillis);
                    user.setAccountName(cloudUserModel.getUserAccount());
                    // The role must be set before assignSitesToUser, which grants each site with
                    // targetUser.getRole().
                    user.setRole(roleService.getRoleByName(cloudUserModel.getRoleName()));
                    assignSitesToUser(user, cloudUserModel.getSiteKeys());
                    cloudUserRepository.save(user);
                    result.put("accountId", user.getAccountIdEncrypted());
                    return new OperationResponse(ResErrorCode.SUCCESS, result);
                }
                // The cloud accepted an account that is the owner itself, which is reported as
                // USER_IS_OWNER rather than as a duplicate.
                if (cloudUser.getAccountIdEncrypted().equals(newUserAccountIdEncrypted)) {
                    return new OperationResponse(ResErrorCode.USER_IS_OWNER);
                }
                result.put("accountId", findUserById.getAccountIdEncrypted());
                return new OperationResponse(ResErrorCode.CLOUD_USER_ALREADY_EXIST, result);
            }
        }
    }

    @Override
    public OperationResponse modifyCloudUser(ControlType controlType, JSONObject reqObj) {
        synchronized (LockRegistry.ApLockRegistry) {
            boolean cloudEnable = cloudDeviceService.checkCloudAccessEnable();
            if (!cloudEnable) {
                return new OperationResponse(ResErrorCode.CLOUD_ACCESS_DISABLED);
            }

            final CloudUser cloudUser = findOwner();
            if (cloudUser == null) {
                return new OperationResponse(ResErrorCode.DEVICE_NOT_BOUND);
            }

            String deviceId = cloudDeviceService.getDeviceId();
            if (deviceId == null) {
                clearOwnerAndUsers();
                return new OperationResponse(ResErrorCode.DEVICE_ID_NOT_EXIST);
            }

            JSONObject params = reqObj.optJSONObject("params");
            if (params == null) {
                return CommonResponses.INVALID_PARAMS;
            }

            CloudUserModel cloudUserModel = JsonUtils.fromJson(params.toString(), CloudUserModel.class);
            // Same role and site rules as adding, except that no account name is required because
            // the target is found by its encoded ID.
            OperationResponse validateResult = validateModifyModel(cloudUserModel);
            if (!validateResult.success()) {
                return validateResult;
            }

            // userAccountId in the request is the encoded form, so it is looked up directly
            // without encodeSecret.
            CloudUser targetUser = cloudUserRepository.findByAccountIdEncrypted(cloudUserModel.getUserAccountId());
            if (targetUser == null) {
                return new OperationResponse(ResErrorCode.USER_TO_MODIFY_NOT_FOUND);
            }

            // The owner's role and sites are fixed to administrator on all sites and cannot be
            // changed here.
            if (targetUser.getType() == 0) {
                return new OperationResponse(ResErrorCode.OWNER_NOT_MODIFIABLE);
            }
            // Modification is local only, with no cloud call. The session is dropped, keyed by the
            // decoded ID, before the role and privileges change.
            CloudUserSessionUtil.removeSession(CloudHelper.decodeSecret(cloudUserModel.getUserAccountId()));
            // The role is set before the old privileges are deleted and the new sites granted,
            // because assignSitesToUser reads the role from the row; deleting first means sites
            // left out of the request lose access.
            targetUser.setRole(roleService.getRoleByName(cloudUserModel.getRoleName()));
            privilegeService.deleteUserPrivilege(targetUser.getAccountIdEncrypted());
            assignSitesToUser(targetUser, cloudUserModel.getSiteKeys());
            cloudUserRepository.save(targetUser);
            return CommonResponses.SUCCESS;
        }
    }

    @Override
    public OperationResponse deleteCloudUser(ControlType controlType, JSONObject reqObj) {
        synchronized (LockRegistry.ApLockRegistry) {
            boolean cloudEnable = cloudDeviceService.checkCloudAccessEnable();
            if (!cloudEnable) {
                return new OperationResponse(ResErrorCode.CLOUD_ACCESS_DISABLED);
            }

            final CloudUser cloudUser = findOwner();
            if (cloudUser == null) {
                return new OperationResponse(ResErrorCode.DEVICE_NOT_BOUND);
            }

            String deviceId = cloudDeviceService.getDeviceId();
            if (deviceId == null) {
                clearOwnerAndUsers();
                return new OperationResponse(ResErrorCode.DEVICE_ID_NOT_EXIST);
            }

            JSONObject params = reqObj.optJSONObject("params");
            if (params == null) {
                return CommonResponses.INVALID_PARAMS;
            }

            // The request carries the encoded account ID; it is decoded only for the cloud call
            // and the session removal.
            String userAccountId = params.optString("userAccountId");
            if (StringUtil.isNull(userAccountId)) {
                return CommonResponses.INVALID_PARAMS;
            }

            // The user must exist locally before the cloud is asked to remove it, so a user
            // unknown to this controller is never removed remotely.
            CloudUser targetUser = cloudUserRepository.findByAccountIdEncrypted(userAccountId);
            if (targetUser == null) {
                return new OperationResponse(ResErrorCode.USER_TO_DELETE_NOT_FOUND);
            }

            CloudConnectionManager.prepareConnection();
            CloudConnectionManager.refreshConnection();

            OperationResponse deleteResult = cloudInterfaceService.removeDeviceUser(deviceId,
                    CloudHelper.decodeSecret(cloudUser.getAccountIdEncrypted()),
                    CloudHelper.decodeSecret(userAccountId));
            // After cloud success the privileges, the row and the session are removed, in that
            // order.
            if (deleteResult.success()) {
                privilegeService.deleteUserPrivilege(userAccountId);
                cloudUserRepository.delete(targetUser);
                CloudUserSessionUtil.removeSession(CloudHelper.decodeSecret(userAccountId));
                return CommonResponses.SUCCESS;
            } else {
                // Error handling follows addCloudUser: a missing or unbound device clears local
                // state, -20007 replaces the owner from the cloud, and -20009 and the rest are
                // returned unchanged.
                switch (deleteResult.getErrorCode()) {
                    case -20017:// Device ID doesn't exist.
                    case -20003:// Device ID doesn't exist.
                        logger.warn("DeviceId doesn't exist!");
                        clearOwnerAndUsers();
                        return deleteResult;
                    case -20005:// current owner has been unbind
                        clearOwnerAndUsers();
                        return deleteResult;
                    case -20009:
                        return deleteResult;
                    case -20007:
                        return rebindOwnerFromCloud(deviceId);
                    default:
                        return deleteResult;
                }
            }
        }
    }

    @Override
    public OperationResponse getGridCloudUsers(ControlType controlType, JSONObject reqObj) {
        JSONObject params = reqObj.optJSONObject("params");
        if (params == null) {
            return CommonResponses.INVALID_PARAMS;
        }

        // The grid query is built from the request parameters by json-lib's bean mapping.
        QueryData queryData = (QueryData) JSONObject.toBean(params, QueryData.class);
        // Without a requested sort, rows are ordered by type ascending, which puts the type 0
        // owner ahead of the type 1 users.
        if (StringUtil.isNull(queryData.getSortName())) {
            queryData.setSortName("type");
            queryData.setSortOrder("asc");
        }
        Grid grid = new Grid(queryData);
        // The search key is matched against the account name only.
        grid.initSearch(queryData.getSearchKey(), new String[]{"accountName"});
        // The total is counted before the lock and counted again if a refresh changed the rows.
        long count = count(grid);
        grid.setTotalRows(count);

        // The connection is prepared outside the lock because needsUpdate may contact the cloud to
        // refresh the users.
        CloudConnectionManager.prepareConnection();
        CloudConnectionManager.refreshConnection();
        List<CloudUser> users = null;

        // Reading the page and any refresh happen under the shared lock, so a bind or delete
        // cannot clear rows between the staleness check and the sync.
        synchronized (LockRegistry.ApLockRegistry) {
            users = getList(grid);
            // A single stale row on this page refreshes the whole user list from the cloud, after
            // which the count and the page are read again.
            if (needsUpdate(users)) {
                // Users were refreshed from the cloud, reload count and page
                count = count(grid);
                grid.setTotalRows(count);
                users = getList(grid);
            }
        }

        List<CloudUserModel> result = null;
        // getList returns null for an empty page, so result stays null and the grid is sent with
        // null data.
        if (users != null && !users.isEmpty()) {
            // Site key to display name, built from the owner's privileges; because the owner is
            // granted every site, any key a user holds should resolve.
            Map<String, String> siteNameMap = buildSiteNameMap();
            result = new ArrayList<CloudUserModel>();
            for (CloudUser user : users) {
                CloudUserModel model = new CloudUserModel();
                model.setUserAccountId(user.getAccountIdEncrypted());
                model.setUserAccount(user.getAccountName());
                model.setBindingTime(user.getBindingTime());
                model.setRoleName(user.getRole().getName());
                model.setType(user.getType());
                List<Privilege> privileges = privilegeService.getUserPrivileges(user.getAccountIdEncrypted());
                List<String> siteNames = new ArrayList<String>();
                if (privileges != null) {
                    for (Privilege privilege : privileges) {
                        // Privilege.getSiteName holds a site key, which is turned into the display
                        // name; a key missing from the map adds a null entry.
                        siteNames.add(siteNameMap.get(privilege.getSiteName()));
                    }
                }
                model.setSiteNames(siteNames);
                result.add(model);
            }
        }

        grid.setData(result);
        return new OperationResponse(ResErrorCode.SUCCESS, grid);
    }

    @Override
    public OperationResponse getBindingStatus(ControlType controlType, JSONObject reqObj) {
        // Runs without the lock and reports the enabled flag, whether an owner row exists, and the
        // owner's name, or null when unbound, even while cloud access is disabled.
        Map<String, Object> map = new HashMap<String, Object>();
        boolean cloudEnable = cloudDeviceService.checkCloudAccessEnable();
        map.put("enable", cloudEnable);

        CloudUser owner = getOwner();
        String cloudUserName = null;
        boolean isBinding = false;
        if (owner != null) {
            isBinding = true;
            cloudUserName = owner.getAccountName();
        }
        map.put("binding", isBinding);
        map.put("cloudUserName", cloudUserName);
        return new OperationResponse(ResErrorCode.SUCCESS, map);
    }

    @Override
    public OperationResponse getBindingStatusAnon(ControlType controlType, JSONObject reqObj) {
        // The anonymous variants work only until the controller is configured; a null system stat
        // counts as not configured.
        Stat systemStat = systemService.getSystemStat();
        if (null != systemStat && systemStat.isConfigured()) {
            logger.warn("Controller already configured.");
            return new OperationResponse(ResErrorCode.CONTROLLER_ALREADY_CONFIGURED);
        }
        return getBindingStatus(controlType, reqObj);
    }

    @Override
    public OperationResponse bindDeviceOwnerAnon(ControlType controlType, JSONObject reqObj) {
        Stat systemStat = systemService.getSystemStat();
        if (null != systemStat && systemStat.isConfigured()) {
            logger.warn("Controller already configured.");
            return new OperationResponse(ResErrorCode.CONTROLLER_ALREADY_CONFIGURED);
        }
        return bindDeviceOwner(controlType, reqObj);
    }

    @Override
    public OperationResponse unbindDeviceOwnerAnon(ControlType controlType, JSONObject reqObj) {
        Stat systemStat = systemService.getSystemStat();
        if (null != systemStat && systemStat.isConfigured()) {
            logger.warn("Controller already configured.");
            return new OperationResponse(ResErrorCode.CONTROLLER_ALREADY_CONFIGURED);
        }
        return unbindDeviceOwner(controlType, reqObj);
    }

    @Override
    public OperationResponse resetBindingAccount() {
        if (CommonUtils.isSoftwareController()) {
            // Reset is not supported on software controller.
            return new OperationResponse(ResErrorCode.NOT_SUPPORTED);
        }

        // With no owner there is nothing to reset, so no private data is written.
        CloudUser owner = getOwner();
        if (owner == null) {
            return CommonResponses.SUCCESS;
        }
        // With cloud access disabled the unbind is skipped entirely and the reset flag is
        // persisted at once.
        boolean cloudEnable = cloudDeviceService.checkCloudAccessEnable();

        if (cloudEnable) {
            // The latch lets the worker end the wait below once the unbind result has been copied
            // into the response.
            final CountDownLatch done = new CountDownLatch(1);
            // The response starts as UNBIND_TIMEOUT and is overwritten with the worker's code,
            // message and result when the unbind finishes.
            final OperationResponse response = new OperationResponse(ResErrorCode.UNBIND_TIMEOUT);
            // The unbind runs on the shared single-thread executor; unbindDeviceOwner never reads
            // its request object, so passing null is accepted.
            getExecutor().execute(() -> {
                OperationResponse result = unbindDeviceOwner(ControlType.LOCAL_WEB, null);
                response.setErrorCode(result.getErrorCode());
                response.setMsg(result.getMsg());
                response.setResult(result.getResult());
                done.countDown();
            });

            try {
                // The caller waits for up to 5 s; the background unbind releases the latch
                // when it finishes, so a fast unbind ends the wait early and a slow one leaves the
                // UNBIND_TIMEOUT code in the response.
                int waitTimeout = this.waitTimeout;
                done.await(waitTimeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Do nothing
            }

            // Only a successful unbind within the wait ends here. A timeout, an interruption or a
            // cloud error falls through, and the owner's raw account ID is saved with reset=true
            // so that checkResetUnbind unbinds it later.
            if (response.success()) {
                return CommonResponses.SUCCESS;
            }
        }

        // The owner was read before the unbind started, so its ID is still available even if the
        // worker has already cleared the rows.
        return saveResetState(CloudHelper.decodeSecret(owner.getAccountIdEncrypted()), true);
    }

    @Override
    public CloudUser getOwner() {
        return findOwner();
    }

    @Override
    public OperationResponse handleBindRequest(String accountId, String cloudUserName, String localUserName, String localPassWord) {
        // Builds the owner from an account ID supplied by the caller, without any cloud call or
        // user refresh, unlike bindOwnerToDevice.
        synchronized (LockRegistry.ApLockRegistry) {

            // Every existing row, privilege and session is cleared before the new owner is saved,
            // so earlier users do not carry over.
            clearOwnerAndUsers();
            // Save cloud user to database.
            CloudUser cloudUser = new CloudUser();
            // The account ID arrives raw and is stored encoded; the raw form is what the
            // background task writes to private data.
            cloudUser.setAccountIdEncrypted(CloudHelper.encodeSecret(accountId));
            cloudUser.setAccountName(cloudUserName);
            cloudUser.setType(0);
            cloudUser.setRole(roleService.getRoleByName("administrator"));

            // Last update set to a stale time to initiate refresh next time.
            cloudUser.setLastUpdate(System.currentTimeMillis() - staleThresholdMillis);

            // assignAdminSites sets lastSite to the system-default site on the object, so it must
            // run before the save for lastSite to be stored.
            assignAdminSites(cloudUser);

            cloudUserRepository.save(cloudUser);
            // The private-data write is queued only after the row is saved, and it runs on the
            // executor without holding the lock.
            if (!CommonUtils.isSoftwareController()) {
                // Hardware controller persists the account id to private data.
                getExecutor().execute(() -> saveResetState(accountId, false));
            }
            return CommonResponses.SUCCESS;
        }
    }

    @Override
    public OperationResponse handleUnbindRequest(String deviceId, String cloudUsername, String accountId) {
        // Clears all rows, privileges and sessions, and on hardware the private data; the
        // arguments are not read.
        clearOwnerAndUsers();
        return CommonResponses.SUCCESS;
    }

    @Override
    public void checkBindingStatusFromCloudServer() {
        // Under the lock, replays any pending reset unbind, then compares the local owner with the
        // cloud: with no owner it tries to adopt the cloud's owner, and with an owner it checks
        // the binding.
        synchronized (LockRegistry.ApLockRegistry) {
            OperationResponse checkResult = checkResetUnbind();
            if (!checkResult.success()) {
                // A failed reset unbind stops the check, so the local binding is not reconciled
                // until the pending reset succeeds.
                return;
            }

            logger.debug("Beginning to check binding status.");

            String deviceId = cloudDeviceService.getDeviceId();
            if (deviceId == null) {
                logger.debug("check binding status: Device ID is null!");
                return;
            }

            CloudUser owner = getOwner();
            if (owner == null) {
                rebindOwnerFromCloud(deviceId);
            } else {
                OperationResponse checkResp = cloudInterfaceService.checkDeviceBindStatus(
                        deviceId, CloudHelper.decodeSecret(owner.getAccountIdEncrypted()));
                // Only failures lead to action; codes the switch does not name are logged and
                // leave local state as it is.
                if (!checkResp.success()) {
                    switch (checkResp.getErrorCode()) {
                        case -20017:// Device ID doesn't exist.
                        case -20003:// Device ID doesn't exist.
                            clearOwnerAndUsers();
                            logger.warn("DeviceId doesn't exist!");
                            break;
                        case -20005:// Device has been unbind
                            logger.debug("Device has been unbound remotely, synchronizing unbind status.");
                            clearOwnerAndUsers();
                            break;
                        case -20004:// Device has been bind to another account
                            logger.debug("Device has been bound with another account, synchronizing bind status.");
                            rebindOwnerFromCloud(deviceId);
                            break;
                        default:
                            logger.warn("check device bind status error: {}, {}", checkResp.getErrorCode(), checkResp.getMsg());
                            break;
                    }
                }
            }
        }
        logger.debug("Finished checking binding status.");
    }

    @Override
    public CloudUser getCloudUserByAccountId(String accountId) {
        // Takes the raw account ID and encodes it, because rows are keyed by the encoded form.
        return cloudUserRepository.findByAccountIdEncrypted(CloudHelper.encodeSecret(accountId));
    }

    @Override
    public void saveCloudUser(CloudUser cloudUser) {
        cloudUserRepository.save(cloudUser);
    }

    @Override
    public OperationResponse getCloudUserInfo(ControlType controlType, JSONObject reqObj) {
        // Only remote callers carry a cloud session; the session maps to a raw account ID, which
        // leads to the local row and its role.
        if (controlType.equals(ControlType.REMOTE) || controlType.equals(ControlType.REMOTE_APP)) {
            String sessionId = reqObj.optString("cloudUserSessionId");
            if (StringUtil.isNull(sessionId)) {
                logger.warn("Failed to find sessionId in getCurrentCloudUserInfo");
                return CommonResponses.GENERAL_ERROR;
            }

            String accountId = CloudUserSessionUtil.getAccountId(sessionId);
            if (StringUtil.isNull(accountId)) {
                // At most the first 10 characters of the session ID are logged: a 32-character ID
                // logs 10, a 6-character one logs all 6.
                logger.warn("Failed to find accountId for session {}", sessionId.substring(0, sessionId.length() > 10 ? 10 : sessionId.length()));
                return CommonResponses.GENERAL_ERROR;
            }

            CloudUser cloudUserByAccountId = getCloudUserByAccountId(accountId);
            if (cloudUserByAccountId == null) {
                // The account is logged in its encoded form rather than raw.
                logger.warn("Failed to find cloudUser for account {}", CloudHelper.encodeSecret(accountId));
                return CommonResponses.GENERAL_ERROR;
            }

            Map<String, Object> result = new HashMap<String, Object>();
            result.put("accountName", cloudUserByAccountId.getAccountName());
            result.put("roleId", cloudUserByAccountId.getRole().getId());
            result.put("roleName", cloudUserByAccountId.getRole().getName());
            return new OperationResponse(ResErrorCode.SUCCESS, result);

        }

        logger.warn("getCurrentCloudUserInfo is only used for remote controller");
        return CommonResponses.INVALID_PARAMS;
    }

    @Override
    public List<CloudUser> findByLastSite(String lastSite) {
        return cloudUserRepository.findByLastSite(lastSite);
    }

    @Override
    public ResErrorCode cloudUserProxyLogin(String sessionId, String accountId) {
        // Binds a session to an account and the account's last site, provided cloud access is
        // enabled and the account has a local row with a lastSite.
        boolean cloudEnable = cloudDeviceService.checkCloudAccessEnable();
        if (!cloudEnable) {
            logger.warn("Cloud Access is not enable, no need to reconnect");
            return ResErrorCode.CLOUD_ACCESS_DISABLED;
        }

        // A session that is already logged in is accepted without looking up the account.
        if (!CloudUserSessionUtil.isNotLoggedIn(sessionId)) {
            logger.debug("{} already login", sessionId.substring(0, sessionId.length() > 10 ? 10 : sessionId.length()));
            return ResErrorCode.SUCCESS;
        }

        CloudUser cloudUserByAccountId = getCloudUserByAccountId(accountId);
        if (cloudUserByAccountId == null) {
            logger.warn("Failed to find cloudUser for account {}", CloudHelper.encodeSecret(accountId));
            return ResErrorCode.CLOUD_USER_NOT_FOUND;
        }

        // lastSite is set by assignAdminSites, assignSitesToUser or the cloud sync; a row without
        // one cannot be given a site, so NO_SITE_AVAILABLE is returned.
        if (StringUtil.isNull(cloudUserByAccountId.getLastSite())) {
            logger.warn("lastSite of {} is null", CloudHelper.encodeSecret(accountId));
            return ResErrorCode.NO_SITE_AVAILABLE;
        }
        CloudUserSessionUtil.bindSession(sessionId, accountId);
        CloudUserSessionUtil.bindSite(sessionId, cloudUserByAccountId.getLastSite());

        // Check again: if cloud access was disabled meanwhile, clear all sessions.
        if (!cloudDeviceService.checkCloudAccessEnable()) {
            logger.warn("Cloud Access is not enable, no need to reconnect");
            CloudUserSessionUtil.clearAllSessions();
            return ResErrorCode.CLOUD_ACCESS_DISABLED;
        }

        return ResErrorCode.SUCCESS;
    }


    private CloudUser findOwner() {
        // The owner is the row whose type is 0.
        return cloudUserRepository.findByType(0);
    }

    /**
     * Binds the device to the given credentials on the cloud and then stores the returned account
     * as the local owner with administrator rights on every site.
     */
    private OperationResponse bindOwnerToDevice(String cloudUserName, String cloudPassword, String deviceId) {
        List<Site> sites = siteService.getSites();
        // The owner must receive every site, so binding is refused before any cloud call when no
        // site exists.
        if (sites == null || sites.isEmpty()) {
            logger.error("Cannot find any site to assign to owner!");
            return new OperationResponse(ResErrorCode.NO_SITE_AVAILABLE);
        }

        OperationResponse response;
        if (CommonUtils.isSoftwareController()) {
            response = cloudInterfaceService.bindSoftwareDevice(deviceId, cloudUserName, cloudPassword);
        } else {
            response = cloudInterfaceService.bindDevice(deviceId, cloudUserName, cloudPassword);
        }
        if (!response.success()) {
            switch (response.getErrorCode()) {
                // A software controller that gets -20017 applies a new device ID and calls this
                // method again with it; a hardware controller returns GENERAL_ERROR.
                case -20017:// Device ID doesn't exist
                    if (CommonUtils.isSoftwareController()) {
                        OperationResponse applyResult = applyDeviceId(cloudUserName, cloudPassword);
                        if (!applyResult.success()) {
                            return applyResult;
                        }
                        return bindOwnerToDevice(cloudUserName, cloudPassword, cloudDeviceService.getDeviceId());
                    }
                    logger.warn("Bind hardware device: Unexpected error {}", response.getErrorCode());
                    return CommonResponses.GENERAL_ERROR;
                case -20004:// Device has been bound
                    return rebindOwnerFromCloud(deviceId);
                default:
                    return response;
            }
        }

        // The bind result carries the raw accountId, which is encoded for storage and left raw for
        // private data.
        String userAccountId = JSONObject.fromObject(response.getResult()).optString("accountId");

        // Save cloud user to database.
        CloudUser user = new CloudUser();
        user.setAccountIdEncrypted(CloudHelper.encodeSecret(userAccountId));
        user.setAccountName(cloudUserName);
        user.setType(0);
        user.setRole(roleService.getRoleByName("administrator"));

        // Last update set to a stale time to initiate refresh next time.
        user.setLastUpdate(System.currentTimeMillis() - staleThresholdMillis);

        // Sets lastSite to the system-default site before the save, as in handleBindRequest.
        assignAdminSites(user);

        cloudUserRepository.save(user);

        if (!CommonUtils.isSoftwareController()) {
            // Hardware controller persists the account id to private data.
            getExecutor().execute(() -> saveResetState(userAccountId, false));
        }

        // Pulls the device's other users from the cloud so they appear locally at once; this also
        // gives the new owner a fresh lastUpdate.
        refreshCloudUsers();

        return CommonResponses.SUCCESS;
    }

    /**
     * Writes {accountId: RC4-encrypted ID, reset: flag} to private data; reset=true marks an
     * unbind still owed to the cloud, false just records the owner.
     */
    private OperationResponse saveResetState(String accountId, boolean reset) {
        // A null account ID is refused with OPERATION_FAILED and nothing is written.
        if (accountId == null) {
            logger.warn("Cloud account id to be persisted is null, operation failed!");
            return new OperationResponse(ResErrorCode.OPERATION_FAILED, "Cloud account is null.", null);
        }

        // If the read fails, the comparison is skipped and the data is written anyway.
        OperationResponse readResult = CloudHelper.readPrivateData();
        if (readResult.success()) {
            String data = (String) readResult.getResult();
            JSONObject obj;
            try {
                obj = JSONObject.fromObject(data);
                String originAccountId = obj.optString("accountId");
                boolean originReset = obj.optBoolean("reset");

                // Already persisted
                if (originAccountId != null && originAccountId.equals(accountId) && reset == originReset) {
                    logger.info("Reset flag already exists.");
                    return CommonResponses.SUCCESS;
                }
            } catch (JSONException e) {
                // Unexpected error. Re-writing private data.
                logger.error("Resolve reset data failed.");
                // Data that is not JSON is cleared and then replaced by the write below.
                CloudHelper.clearPrivateData();
            }
        }

        JSONObject result = new JSONObject();
        // The ID is stored RC4-encrypted; checkResetUnbind decrypts it with decryptRc4 before the
        // unbind.
        result.put("accountId", CloudHelper.encryptRc4(accountId));
        result.put("reset", reset);
        OperationResponse writeResult = CloudHelper.writePrivateData(result.toString());
        if (!writeResult.success()) {
            logger.error("Save accountId failed, msg is {}", writeResult.getMsg());
        }
        // Failures are logged and returned; the executor tasks that call this discard the result.
        return writeResult;
    }

    /**
     * Replaces the user's privileges with the administrator role on every site and sets lastSite
     * to the system-default site. For sites A (default) and B this gives two privileges and
     * lastSite = A; with no default site lastSite is left as it was.
     */
    private OperationResponse assignAdminSites(CloudUser user) {
        if (user == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        String accountIdEncrypted = user.getAccountIdEncrypted();
        Role role = roleService.getRoleByName("administrator");
        List<Site> sites = siteService.getSites();
        // With no sites the old privileges stay untouched and NO_SITE_AVAILABLE is returned; the
        // callers here do not check it.
        if (sites == null || sites.isEmpty()) {
            logger.error("Cannot find any site to assign to owner!");
            return new OperationResponse(ResErrorCode.NO_SITE_AVAILABLE);
        }
        privilegeService.deleteUserPrivilege(accountIdEncrypted);
        for (Site site : sites) {
            String siteName = site.getSiteName();
            privilegeService.assignSiteToUser(accountIdEncrypted, siteName, role);
            if (site.isSystemDefault()) {
                user.setLastSite(siteName);
            }
            logger.debug("Assign site {} to cloud user {}.", siteName, accountIdEncrypted);
        }
        return CommonResponses.SUCCESS;
    }

    /**
     * Synchronized and static, so concurrent first calls create a single executor for the whole
     * class.
     */
    private static synchronized ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

    /**
     * Software controllers only: requests a new device ID from the cloud with the user's
     * credentials and saves it locally.
     */
    private OperationResponse applyDeviceId(String cloudUserName, String cloudPassword) {
        if (!CommonUtils.isSoftwareController()) {
            // Unexpected Error for hardware device.
            return CommonResponses.GENERAL_ERROR;
        }

        OperationResponse applyResponse = cloudInterfaceService.applySoftwareDeviceId(cloudUserName, cloudPassword);
        if (!applyResponse.success()) {
            logger.debug("Apply deviceId failed, errorCode is {}, msg is {}", applyResponse.getErrorCode(), applyResponse.getMsg());
            return applyResponse;
        }

        JSONObject result = JSONObject.fromObject(applyResponse.getResult());
        String newDeviceId = result.optString("deviceId");
        String cloudDomain = result.optString("validateHost");
        // A missing validateHost is only logged; the device ID is still saved.
        if (StringUtil.isNull(cloudDomain)) {
            logger.error("Value of {} is not valid.", "validateHost");
        } else {
            cloudDeviceService.setValidateHostBeforeBind(cloudDomain);
        }

        // save the deviceId after the validateHost is set
        cloudDeviceService.saveDeviceId(newDeviceId);
        return CommonResponses.SUCCESS;
    }

    /**
     * Grants the user's current role on each site key without removing existing privileges, so
     * modifyCloudUser deletes them first. For keys [s1, s2, s3] three privileges are added and
     * lastSite is s1.
     */
    private OperationResponse assignSitesToUser(CloudUser targetUser, List<String> siteKeys) {
        // Null or empty input returns INVALID_PARAMS without changes; the validators already
        // reject empty lists for the roles they allow.
        if (targetUser == null || siteKeys == null || siteKeys.isEmpty()) {
            return CommonResponses.INVALID_PARAMS;
        }
        int index = 0;
        for (String siteKey : siteKeys) {
            logger.debug("Assign site {} to cloud user.", siteKey);
            privilegeService.assignSiteToUser(targetUser.getAccountIdEncrypted(), siteKey, targetUser.getRole());
            // index becomes 1 after the first key, so only the first key sets lastSite.
            if (index == 0) {
                targetUser.setLastSite(siteKey);
                ++index;
            }
        }
        return CommonResponses.SUCCESS;
    }

    /**
     * Clears every local row, then looks in the cloud's user list for an entry of type 0 and
     * stores it as the owner with administrator rights on all sites.
     */
    private OperationResponse rebindOwnerFromCloud(String deviceId) {
        clearOwnerAndUsers();

        CloudUser findOwnerInCloudList = findOwnerInCloudList(deviceId);
        if (findOwnerInCloudList != null) {
            findOwnerInCloudList.setRole(roleService.getRoleByName("administrator"));
            // The adopted row comes from toCloudUser with no role or sites, so both are set here
            // before the save so that lastSite is stored.
            assignAdminSites(findOwnerInCloudList);
            cloudUserRepository.save(findOwnerInCloudList);
            if (!CommonUtils.isSoftwareController()) {
                // Hardware controller persists the account id to private data.
                getExecutor().execute(() -> saveResetState(CloudHelper.decodeSecret(findOwnerInCloudList.getAccountIdEncrypted()), false));
            }
            // Loads the device's remaining users after the owner is saved.
            refreshCloudUsers();
            // Reported as DEVICE_BOUND_TO_OTHER_ACCOUNT so callers learn that the owner changed;
            // CLOUD_OWNER_NOT_FOUND means the list could not be fetched or had no owner.
            return new OperationResponse(ResErrorCode.DEVICE_BOUND_TO_OTHER_ACCOUNT);
        }
        return new OperationResponse(ResErrorCode.CLOUD_OWNER_NOT_FOUND);
    }

    /**
     * Deletes the privileges of every row, then every row, and clears all cloud sessions; sessions
     * are cleared only when at least one row exists.
     */
    private void clearOwnerAndUsers() {
        List<CloudUser> cloudUserList = CollectionUtil.toList(cloudUserRepository.findAll());
        if (!CollectionUtils.isEmpty(cloudUserList)) {
            for (CloudUser cloudUser : cloudUserList) {
                CloudUserSessionUtil.clearAllSessions();
                privilegeService.deleteUserPrivilege(cloudUser.getAccountIdEncrypted());
            }
            logger.debug("Deleting owner and all cloud users.");
            cloudUserRepository.deleteAll();
        }
        // On hardware the private data is cleared even when there were no rows, which also drops
        // any pending reset flag.
        if (!CommonUtils.isSoftwareController()) {
            CloudHelper.clearPrivateData();
        }
    }

    /**
     * Turns the cloud's device user list into unsaved CloudUser objects. A missing or empty list
     * gives SUCCESS with an empty list, and a failed call returns the cloud's response unchanged.
     */
    private OperationResponse fetchDeviceUsers(String deviceId) {
        OperationResponse getResult = cloudInterfaceService.getDeviceUserInfo(deviceId);
        if (getResult.success()) {
            DeviceUserInfoModel deviceUserInfo = JsonUtils.fromJson(getResult.getResult().toString(), DeviceUserInfoModel.class);
            if (deviceUserInfo != null && deviceUserInfo.getUserList() != null && !deviceUserInfo.getUserList().isEmpty()) {
                List<CloudUser> result = new ArrayList<CloudUser>();
                for (DeviceUserInfoModel.DeviceUserInfo userInfo : deviceUserInfo.getUserList()) {
                    CloudUser toCloudUser = toCloudUser(userInfo);
                    if (toCloudUser != null) {
                        result.add(toCloudUser);
                    }
                }
                return new OperationResponse(ResErrorCode.SUCCESS, result);
            }
            return new OperationResponse(ResErrorCode.SUCCESS, Collections.emptyList());
        } else {
            logger.debug("Failed to update cloud user information. errorCode is {}, msg is {}", getResult.getErrorCode(), getResult.getMsg());
            return getResult;
        }
    }

    /**
     * Returns the first fetched user of type 0, or null when the fetch fails or no entry has that
     * type.
     */
    private CloudUser findOwnerInCloudList(String deviceId) {
        OperationResponse response = fetchDeviceUsers(deviceId);
        if (!response.success()) {
            return null;
        }

        // fetchDeviceUsers puts a List<CloudUser> in the result on success, which makes this
        // unchecked cast hold.
        List<CloudUser> cloudUsers = (List<CloudUser>) response.getResult();
        if (cloudUsers != null && !cloudUsers.isEmpty()) {
            for (CloudUser cloudUser : cloudUsers) {
                if (cloudUser.getType() == 0) {
                    return cloudUser;
                }
            }
        }
        return null;
    }

    /**
     * The cloud's role value becomes the row's type, so 0 marks the owner; the account ID is
     * encoded, and role and sites are left for the caller to set.
     */
    private CloudUser toCloudUser(DeviceUserInfoModel.DeviceUserInfo userInfo) {
        if (userInfo == null) {
            return null;
        }
        CloudUser cloudUser = new CloudUser();

        cloudUser.setAccountIdEncrypted(CloudHelper.encodeSecret(userInfo.getAccountId()));
        cloudUser.setAccountName(userInfo.getCloudUserName());
        cloudUser.setNickname(userInfo.getNickname());
        cloudUser.setType(userInfo.getRole());
        cloudUser.setBindingTime(userInfo.getBindingTime());
        // Stamped with the current time, so a row built here is fresh for the next 90 s.
        cloudUser.setLastUpdate(System.currentTimeMillis());

        return cloudUser;
    }

    /**
     * The role must be observer or operator with at least one site, and every site key must name
     * an existing site. For example, operator with [s1, x] where x is unknown returns
     * SITE_NOT_EXIST.
     */
    private OperationResponse validateAddModel(CloudUserModel cloudUserModel) {
        if (cloudUserModel == null || StringUtil.isNull(cloudUserModel.getUserAccount())) {
            return CommonResponses.INVALID_PARAMS;
        }

        String roleName = cloudUserModel.getRoleName();
        // Administrator gets its own error code because that role is kept for the owner; a null or
        // unknown role gives INVALID_PARAMS.
        if ("administrator".equals(roleName)) {
            return new OperationResponse(ResErrorCode.ADMIN_ROLE_NOT_ALLOWED);
        } else if ("observer".equals(roleName) || "operator".equals(roleName)) {
            List<String> siteKeys = cloudUserModel.getSiteKeys();
            if (cloudUserModel.getSiteKeys() == null || cloudUserModel.getSiteKeys().isEmpty()) {
                return new OperationResponse(ResErrorCode.SITE_LIST_EMPTY);
            }
            for (String siteKey : siteKeys) {
                if (siteService.siteNameAlreadyExist(siteKey)) {
                    continue;
                }
                return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }
        } else {
            return CommonResponses.INVALID_PARAMS;
        }
        return CommonResponses.SUCCESS;
    }

    /**
     * Same role and site rules as validateAddModel, without the account name check.
     */
    private OperationResponse validateModifyModel(CloudUserModel cloudUserModel) {
        if (cloudUserModel == null) {
            return CommonResponses.INVALID_PARAMS;
        }

        String roleName = cloudUserModel.getRoleName();
        if ("administrator".equals(roleName)) {
            return new OperationResponse(ResErrorCode.ADMIN_ROLE_NOT_ALLOWED);
        } else if ("observer".equals(roleName) || "operator".equals(roleName)) {
            List<String> siteKeys = cloudUserModel.getSiteKeys();
            if (cloudUserModel.getSiteKeys() == null || cloudUserModel.getSiteKeys().isEmpty()) {
                return new OperationResponse(ResErrorCode.SITE_LIST_EMPTY);
            }
            for (String siteKey : siteKeys) {
                if (siteService.siteNameAlreadyExist(siteKey)) {
                    continue;
                }
                return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }
        } else {
            return CommonResponses.INVALID_PARAMS;
        }
        return CommonResponses.SUCCESS;
    }

    /**
     * Maps each site key the owner holds to the site's display name; it reads the owner row, which
     * the grid handler expects to exist whenever users are listed.
     */
    private Map<String, String> buildSiteNameMap() {
        CloudUser cloudUser = findOwner();
        List<Privilege> privileges = privilegeService.getUserPrivileges(cloudUser.getAccountIdEncrypted());
        Map<String, String> siteNameMap = new HashMap<String, String>();
        if (privileges != null) {
            for (Privilege privilege : privileges) {
                siteNameMap.put(privilege.getSiteName(), siteService.getSiteBySiteName(privilege.getSiteName()).getName());
            }
        }
        return siteNameMap;
    }


    /// Grid related functions
    public List<CloudUser> getList(QueryPage queryPage) {
        return getList(queryPage, null, null, null);
    }

    public List<CloudUser> getList(QueryPage queryPage, QuerySort querySort) {
        return getList(queryPage, querySort, null, null);
    }

    public List<CloudUser> getList(QueryPage queryPage, List<QueryFilter> queryFilters, List<QueryFilter> searchFilters) {
        return getList(queryPage, null, queryFilters, searchFilters);
    }

    /**
     * Every overload ends here; an empty page comes back as null rather than an empty list, and
     * callers must check for that.
     */
    public List<CloudUser> getList(QueryPage queryPage, QuerySort querySort, List<QueryFilter> queryFilters, List<QueryFilter> searchFilters) {
        List<CloudUser> list = cloudUserRepository.getByFilters(
                queryPage, querySort, queryFilters, searchFilters);
        if (list == null || list.isEmpty()) {
            return null;// Empty result is returned as null
        }
        return list;
    }

    @Override
    public long count(List<QueryFilter> queryFilters, List<QueryFilter> searchFilters) {
        return cloudUserRepository.getByFilters(
                null, null, queryFilters, searchFilters).size();
    }

    /**
     * Returns silently when cloud access is disabled, the device ID is missing or the fetch fails,
     * leaving local rows as they are.
     */
    private void refreshCloudUsers() {
        boolean cloudEnable = cloudDeviceService.checkCloudAccessEnable();
        if (!cloudEnable) {
            return;
        }
        String deviceId = cloudDeviceService.getDeviceId();
        if (StringUtil.isNull(deviceId)) {
            return;
        }

        OperationResponse updateResponse = fetchDeviceUsers(deviceId);
        if (!updateResponse.success()) {
            return;
        }

        List<CloudUser> cloudUsers = (List<CloudUser>) updateResponse.getResult();
        syncUsersWithCloud(cloudUsers);
    }

    /**
     * Merges the cloud list into the local rows. Given local {owner A, user B} and cloud {A, C}:
     * A's name, nickname and binding time are updated, B and its privileges are deleted, and C is
     * inserted as an observer.
     */
    private void syncUsersWithCloud(List<CloudUser> updatedCloudUsers) {
        // An empty cloud list clears every local row before the merge below runs.
        if (CollectionUtils.isEmpty(updatedCloudUsers)) {
            logger.info("Get empty cloud user list from cloud. Deleting all Cloud Users...");
            clearOwnerAndUsers();
        }

        Iterator<CloudUser> iter = cloudUserRepository.findAll().iterator();
        Map<String, CloudUser> updatedCloudUserMap = new HashMap<String, CloudUser>();
        // Keyed by encoded account ID, which matches how local rows are stored.
        for (CloudUser cloudUser : updatedCloudUsers) {
            updatedCloudUserMap.put(cloudUser.getAccountIdEncrypted(), cloudUser);
        }
        while (iter.hasNext()) {
            CloudUser localCloudUser = iter.next();
            CloudUser updatedCloudUser = updatedCloudUserMap.get(localCloudUser.getAccountIdEncrypted());

            // Updated cloud user exists in local DB, update the fields...
            if (updatedCloudUser != null) {
                logger.debug("Updating cloud user...");
                // Only cloud-held fields and the stamp are updated; the local role, type, lastSite
                // and privileges stay as they were.
                localCloudUser.setAccountName(updatedCloudUser.getAccountName());
                localCloudUser.setNickname(updatedCloudUser.getNickname());
                localCloudUser.setBindingTime(updatedCloudUser.getBindingTime());
                localCloudUser.setLastUpdate(System.currentTimeMillis());
                cloudUserRepository.save(localCloudUser);
                // Matched entries are removed, so after the loop the map holds only users that
                // exist in the cloud alone.
                updatedCloudUserMap.remove(localCloudUser.getAccountIdEncrypted());
            } else {// Outdated cloud user...
                // A user missing from the cloud list is deleted, but a missing owner row is kept
                // and only logged.
                if (localCloudUser.getType() != 0) {
                    logger.debug("Deleting cloud user...");
                    cloudUserRepository.delete(localCloudUser.getAccountIdEncrypted());
                    privilegeService.deleteUserPrivilege(localCloudUser.getAccountIdEncrypted());
                } else {
                    // Owner must be contained in the cloud users list.
                    logger.error("Cloud user list doesn't contains owner. List is {}",
                            ToStringBuilder.reflectionToString(updatedCloudUsers));
                    continue;
                }
            }
        }

        if (!updatedCloudUserMap.isEmpty()) {
            logger.warn("Update new cloud users...");
            // New cloud user...
            for (Map.Entry<String, CloudUser> entry : updatedCloudUserMap.entrySet()) {
                CloudUser newCloudUser = entry.getValue();
                // Users found only in the cloud start as observers; lastSite comes from privileges
                // already stored under their ID, if any.
                newCloudUser.setRole(roleService.getRoleByName("observer"));
                List<Privilege> userPrivileges = privilegeService.getUserPrivileges(newCloudUser.getAccountIdEncrypted());
                if (!CollectionUtils.isEmpty(userPrivileges)) {
                    newCloudUser.setLastSite(userPrivileges.get(0).getSiteName());
                }
                cloudUserRepository.save(newCloudUser);
            }
        }
    }

    /**
     * Triggers a full refresh as soon as one row is stale. A row stamped 91 000 ms ago is 1 000 ms
     * past the threshold and refreshes; one stamped 60 000 ms ago does not.
     */
    private boolean needsUpdate(List<CloudUser> cloudUsers) {
        if (cloudUsers == null || cloudUsers.isEmpty()) {
            return false;
        }
        for (CloudUser cloudUser : cloudUsers) {
            long lastUpdate = cloudUser.getLastUpdate();
            if (lastUpdate + staleThresholdMillis < System.currentTimeMillis()) {
                logger.debug("Need update cloud users...");
                refreshCloudUsers();
                return true;
            }
        }
        return false;
    }

    /**
     * Hardware only. When private data holds reset=true with an accountId, the device is unbound
     * for that account. Success clears local state and the private data; a device bound elsewhere
     * adopts the cloud's owner and also counts as success.
     */
    private OperationResponse checkResetUnbind() {
        if (!CommonUtils.isSoftwareController()) {
            logger.info("Check if reset unbind needed to handle.");
            OperationResponse readDataResult = readResetData();
            // readResetData returns GENERAL_ERROR when no reset is pending as well as when reading
            // fails, and both cases fall through to SUCCESS.
            if (readDataResult.success()) {
                JSONObject obj = (JSONObject) readDataResult.getResult();
                String accountId = CloudHelper.decryptRc4(obj.getString("accountId"));
                String deviceId = cloudDeviceService.getDeviceId();
                OperationResponse result = cloudInterfaceService.unbindDevice(deviceId, accountId);
                logger.info("Handle reset unbind errorCode is: {} | msg is: {}", result.getErrorCode(), result.getMsg());
                if (result.success()) {
                    clearOwnerAndUsers();
                    return CommonResponses.SUCCESS;
                }
                switch (result.getErrorCode()) {
                    case -20004:// Device has been bind to another account, try rebind...
                        logger.info("Device binding another account.");
                        rebindOwnerFromCloud(deviceId);
                        return CommonResponses.SUCCESS;
                    case -20003:// Device ID doesn't exists.
                        logger.error("Hardware Controller Device ID not exist!");
                        // An unknown device ID and any other code are returned, which makes
                        // bindDeviceOwner return early and the status check stop.
                        return result;
                    default:
                        return result;
                }
            }
            logger.info("Finished reset unbind.");
        }

        return CommonResponses.SUCCESS;
    }

    /**
     * Succeeds with the parsed object only when reset is true and accountId is present; {"reset":
     * false, ...} or {"reset": true} alone give GENERAL_ERROR.
     */
    private OperationResponse readResetData() {
        if (!CommonUtils.isSoftwareController()) {
            logger.debug("Check reset: reading private data.");
            OperationResponse readResult = CloudHelper.readPrivateData();
            if (readResult.success()) {
                String data = (String) readResult.getResult();
                if (!StringUtil.isNull(data)) {
                    JSONObject obj;
                    try {
                        obj = JSONObject.fromObject(data);
                    } catch (JSONException e) {
                        logger.error("Check reset: resolve data failed.");
                        // Private data that is not JSON is cleared, so the next check finds it
                        // empty instead of failing again.
                        CloudHelper.clearPrivateData();
                        // Unexpected error.
                        return CommonResponses.GENERAL_ERROR;
                    }
                    if (obj.containsKey("reset")) {
                        boolean shouldReset = obj.getBoolean("reset");
                        logger.debug("Reset flag is {}.", shouldReset);
                        if (shouldReset && obj.containsKey("accountId")) {
                            return new OperationResponse(ResErrorCode.SUCCESS, obj);
                        }
                    }
                } else {
                    logger.debug("Check reset: private data is empty.");
                }
            } else {
                logger.error("Check reset: read private data failed, msg is: {}", readResult.getMsg());
            }
        }
        return CommonResponses.GENERAL_ERROR;
    }
}
