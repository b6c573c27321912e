/*
 * Keeps the cloud accounts tied to this controller in a local repository: one owner (type 0) bound
 * through the cloud account service, plus added users (type 1), each with site privileges. Every
 * operation that changes bindings synchronizes on the shared LockRegistry.ApLockRegistry. Each
 * then checks that cloud access is on, reads the local owner and device id, and calls the cloud
 * through accountInterface. On error codes meaning the device is unknown, unbound or owned by
 * someone else, it either wipes all local users or rebuilds the owner from the cloud's user list.
 * On hardware controllers the owner's account id and a reset flag are written to private data, so
 * a reset unbind that could not reach the cloud is retried by handleResetUnbind at the next bind
 * or binding check. The local user list is merged with the cloud's list by updateCloudUsers,
 * synchronously after changes and on a single background thread for stale entries.
 */
package com.elranex.eap.monitor.cloud.clouduser.service.impl;

import com.elranex.eap.common.lock.LockRegistry;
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
import com.elranex.eap.event.AuthEventCodes;
import com.elranex.eap.event.EventLogger;
import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.monitor.cloud.connection.CloudConnectionManager;
import com.elranex.eap.monitor.cloud.cloudinterface.ICloudAccountInterface;
import com.elranex.eap.monitor.cloud.clouduser.util.CloudUserLogUtil;
import com.elranex.eap.monitor.cloud.clouduser.model.CloudAccountModel;
import com.elranex.eap.monitor.cloud.clouduser.model.CloudUserModel;
import com.elranex.eap.monitor.cloud.clouduser.model.DeviceUserInfoModel;
import com.elranex.eap.monitor.cloud.clouduser.repo.CloudUserRepository;
import com.elranex.eap.monitor.cloud.clouduser.service.ICloudUserService;
import com.elranex.eap.monitor.cloud.device.service.ICloudDeviceService;
import com.elranex.eap.monitor.cloud.network.CloudHelper;
import com.elranex.eap.monitor.site.service.SiteServiceI;
import com.elranex.eap.monitor.system.service.ISystemService;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.user.service.PrivilegeServiceI;
import com.elranex.eap.user.service.RoleService;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * Cloud User Service implementation
 */

@KeepClass
public class CloudUserServiceImpl extends AbstractFilterService<CloudUser> implements ICloudUserService {

    /**
     * Source of the device id, the cloud access switch and the validate host; bindDeviceOwner
     * re-reads the id from here after applyDeviceId saves a new one.
     */
    private ICloudDeviceService cloudDeviceService;
    /**
     * Every request to the cloud account service (bind, unbind, user add/remove, bind status, user
     * list) goes through this interface.
     */
    private ICloudAccountInterface accountInterface;
    /**
     * Local store of cloud users; the owner is found by type 0 and users are looked up by their
     * encoded account id, the same form returned to clients.
     */
    @Autowired
    private CloudUserRepository cloudUserRepository;

    private RoleService roleService;
    private PrivilegeServiceI privilegeService;
    private SiteServiceI siteService;
    private ISystemService systemService;

    private final Logger logger = LoggerFactory.getLogger(CloudUserServiceImpl.class);

    /**
     * Created lazily by getSingleExecutor and shared by all instances; runs the private-data
     * writes and the stale-user refreshes one at a time.
     */
    private static ExecutorService singleExecutor = null;
    /**
     * Milliseconds resetBindingAccount waits for the asynchronous unbind, that is 5 seconds,
     * before falling back to storing a pending reset.
     */
    private final int MAX_UNBIND_WAIT_TIME = 5000;
    /*unit is millisecond*/
    private final long USER_INFO_UPDATE_INTERVAL = 90000;
    // control whether cloud user info need refresh and reduce frequency of cloud server query on every pop
    private volatile boolean CLOUD_USER_UPDATE_STATUS = false;
    /**
     * Guards the check-and-set of CLOUD_USER_UPDATE_STATUS in tryStartUpdate so two non-forced
     * refreshes cannot both claim it.
     */
    private final Object CLOUD_USER_UPDATE_LOCK = new Object();

    /***************** setter *****************/
    public void setCloudDeviceService(ICloudDeviceService cloudDeviceService) {
        this.cloudDeviceService = cloudDeviceService;
    }

    public void setAccountInterface(ICloudAccountInterface accountInterface) {
        this.accountInterface = accountInterface;
    }

    public void setRoleService(RoleService roleService) {
        this.roleService = roleService;
    }

    public void setPrivilegeService(PrivilegeServiceI privilegeService) {
        this.privilegeService = privilegeService;
    }

    public void setSiteService(SiteServiceI siteService) {
        this.siteService = siteService;
    }

    public void setSystemService(ISystemService systemService) {
        this.systemService = systemService;
    }

    /***************** implementation *****************/

    /**
     * @param controlType
     * @param reqObj      {@link CloudAccountModel}
     * @return {@link OperationResponse}
     */
    @Override
    public OperationResponse bindDeviceOwner(ControlType controlType, JSONObject reqObj) {
        // Only local control types may bind an owner; remote callers are refused before the lock
        // is taken.
        if (controlType != ControlType.LOCAL && controlType != ControlType.LOCAL_API)
            return new OperationResponse(ResErrorCode.CONTROL_TYPE_NOT_ALLOWED);

        // The whole bind runs under the shared lock that unbind, user edits, the binding check and
        // the stale-refresh tasks also hold, so local users cannot change halfway through.
        synchronized (LockRegistry.ApLockRegistry) {
            //check cloud access is enable
            if (!cloudDeviceService.checkCloudAccessEnable()) {
                return new OperationResponse(ResErrorCode.CLOUD_ACCESS_DISABLED);
            }

            logger.debug("Cloud access enabled, continue bind...");

            //fetch value for operation
            JSONObject params = reqObj.optJSONObject("params");
            // A missing params object returns before any cloud connection is prepared.
            if (params == null)
                return CommonResponses.INVALID_PARAMS;
            // The cloud credentials arrive as a CloudAccountModel inside params.
            CloudAccountModel cloudAccountModel = JsonUtils.fromJson(params.toString(), CloudAccountModel.class);

            String cloudUserName = cloudAccountModel.getCloudUserName();
            String cloudPassword = cloudAccountModel.getCloudPassword();

            // Both the cloud user name and password are needed, because every bind or device-id
            // request below sends them.
            if (StringUtil.isNull(cloudPassword) || StringUtil.isNull(cloudUserName))
                return CommonResponses.INVALID_PARAMS;

            // The device id may be null here; the branches below decide whether a null id can be
            // replaced by applying for a new one.
            String deviceId = cloudDeviceService.getDeviceId();
            // Every path that talks to the cloud calls prepareConnection and then
            // refreshConnection before its first request.
            CloudConnectionManager.prepareConnection();
            CloudConnectionManager.refreshConnection();

            //handle a pending reset unbind before binding
            OperationResponse response = handleResetUnbind();
            // A pending reset unbind that fails stops the bind with its error. One that succeeds
            // has already wiped local users, so findOwnerUser below returns null.
            if (!response.success()) {
                return response;
            }

            logger.debug("Trying to bind cloud account");
            // With no local owner the device is bound fresh; with an owner, the cloud is asked
            // first whether that binding still holds.
            CloudUser owner = findOwnerUser();
            if (owner == null) {
                logger.debug("Owner is null, checking device id...");
                // A hardware controller cannot obtain an id, so a null id fails. A software
                // controller applies for one with the supplied credentials.
                if (deviceId == null) {
                    if (!CommonUtils.isSoftwareController()) {
                        logger.error("Failed to get hardware device ID!");
                        return CommonResponses.FAILURE;
                    } else {
                        logger.debug("Software Controller deviceId is null, trying to apply new deviceId...");
                        // applyDeviceId saves the new id through cloudDeviceService, which is why
                        // the id is read back on the next line rather than taken from the
                        // response.
                        OperationResponse applyResponse = applyDeviceId(cloudUserName, cloudPassword);
                        if (applyResponse.success()) {
                            deviceId = cloudDeviceService.getDeviceId();
                        } else {
                            return applyResponse;
                        }
                    }
                }

                // Binding also saves the owner as administrator on all sites and forces a refresh
                // of the user list.
                return bindDeviceWithOwner(cloudUserName, cloudPassword, deviceId);
            } else {
                //device is bind with an owner, check if is same with before
                logger.debug("Owner exists, trying to check bind status...");
                // An owner without a device id cannot be checked against the cloud, so the stale
                // local owner is wiped before rebinding.
                if (deviceId == null) {
                    logger.error("Device owner exists but device ID is null!");
                    deleteAllCloudUsers();
                    if (!CommonUtils.isSoftwareController()) {
                        logger.error("Failed to get hardware device ID!");
                        return CommonResponses.FAILURE;
                    } else {
                        logger.debug("Software Controller deviceId is null, trying to apply new deviceId...");
                        OperationResponse applyResponse = applyDeviceId(cloudUserName, cloudPassword);
                        if (applyResponse.success()) {
                            deviceId = cloudDeviceService.getDeviceId();
                        } else {
                            return applyResponse;
                        }
                    }

                    return bindDeviceWithOwner(cloudUserName, cloudPassword, deviceId);
                }
                // Owner ids are stored encoded; the cloud call needs the decoded account id.
                response = accountInterface.checkDeviceBindStatus(deviceId, CloudHelper.decodeSecret(owner.getAccountIdEncrypted()));
                logger.debug("Check bind status errorCode is {}, msg is {}", response.getErrorCode(), response.getMsg());
                // The cloud's answer decides the outcome: already bound, device unknown, owned
                // elsewhere, not bound, or any other error passed back.
                switch (ResErrorCode.fromCode(response.getErrorCode())) {
                    case SUCCESS:
                        logger.info("Controller already bound.");
                        // The device is still bound to the local owner, so the supplied
                        // credentials are not used and CLOUD_ALREADY_BOUND is returned.
                        return new OperationResponse(ResErrorCode.CLOUD_ALREADY_BOUND);
                    case CLOUD_DEVICE_ID_NOT_EXIST:
                        //fall through, handled as device not found
                    case CLOUD_DEVICE_NOT_FOUND:
                        //device not exist, delete previous owner and continue
                        logger.warn("DeviceId doesn't exist!");
                        // The cloud does not know this device id, so local users are dropped. Only
                        // a software controller can recover by applying for a new id and binding
                        // with it.
                        deleteAllCloudUsers();
                        if (CommonUtils.isSoftwareController()) {
                            OperationResponse applyResponse = applyDeviceId(cloudUserName, cloudPassword);
                            if (applyResponse.success()) {
                                deviceId = cloudDeviceService.getDeviceId();
                                logger.debug("Apply deviceId success.");
                            } else {
                                return applyResponse;
                            }

                            return bindDeviceWithOwner(cloudUserName, cloudPassword, deviceId);
                        }
                        // A hardware controller's id cannot be replaced, so the bind fails.
                        logger.error("Hardware deviceId doesn't exist!");
                        return CommonResponses.FAILURE;
                    // The cloud owner wins: bindOwnerFromDevice replaces local users with the
                    // cloud's owner and returns CLOUD_OWNER_SYNCHRONIZED or
                    // CLOUD_OWNER_NOT_FOUND_ON_CLOUD, without binding the supplied account.
                    case CLOUD_DEVICE_BOUND_TO_OTHER_ACCOUNT:
                        //device bound with another account
                        return bindOwnerFromDevice(deviceId);
                    // The cloud knows the device but has no binding, so the stale local owner is
                    // cleared before a fresh bind.
                    case CLOUD_DEVICE_NOT_BOUND:
                        deleteAllCloudUsers();
                        return bindDeviceWithOwner(cloudUserName, cloudPassword, deviceId);
                    default:
                        // Any other cloud error goes back unchanged, leaving local state as it
                        // was.
                        return response;
                }
            }
        }
    }

    /**
     * @param controlType
     * @param reqObj      {@link CloudAccountModel}
     * @return {@link OperationResponse}
     */
    @Override
    public OperationResponse unbindDeviceOwner(ControlType controlType, JSONObject reqObj) {
        // reqObj is never read below, which lets resetBindingAccount pass null.
        if (controlType != ControlType.LOCAL && controlType != ControlType.LOCAL_API)
            return new OperationResponse(ResErrorCode.CONTROL_TYPE_NOT_ALLOWED);

        synchronized (LockRegistry.ApLockRegistry) {
            //check cloud access is enable
            if (!cloudDeviceService.checkCloudAccessEnable())
                return new OperationResponse(ResErrorCode.CLOUD_ACCESS_DISABLED);

            CloudUser owner = findOwnerUser();
            // Nothing is bound locally, so no cloud call is made.
            if (owner == null) {
                return CommonResponses.SUCCESS;
            }

            //check device ID
            String deviceId = cloudDeviceService.getDeviceId();

            // Without a device id the cloud cannot be asked, so unbinding only clears local users.
            if (StringUtil.isNull(deviceId)) {
                deleteAllCloudUsers();
                return CommonResponses.SUCCESS;
            }

            CloudConnectionManager.prepareConnection();
            CloudConnectionManager.refreshConnection();
            // The cloud unbinds by device id and the owner's decoded account id.
            OperationResponse response = accountInterface.unbindDeviceWithAccountId(deviceId, CloudHelper.decodeSecret(owner.getAccountIdEncrypted()));

            // After the cloud confirms, all local users and, on hardware, the stored private data
            // are removed.
            if (response.success()) {
                deleteAllCloudUsers();
                return response;
            } else {
                switch (ResErrorCode.fromCode(response.getErrorCode())) {
                    // A device the cloud does not know counts as unbound: clear locally and report
                    // success.
                    case CLOUD_DEVICE_ID_NOT_EXIST:
                    case CLOUD_DEVICE_NOT_FOUND:
                        //device not exist
                        logger.warn("DeviceId doesn't exist!");
                        deleteAllCloudUsers();
                        return CommonResponses.SUCCESS;
                    // Another account owns the device on the cloud, so the local owner is replaced
                    // by that account instead of being unbound.
                    case CLOUD_DEVICE_BOUND_TO_OTHER_ACCOUNT:
                        //device bound with another account, drop current users and sync owner
                        return bindOwnerFromDevice(deviceId);
                    // Other errors leave local users in place so the unbind can be retried.
                    default:
                        logger.warn("Unexpected error when unbinding owner.");
                        return response;
                }
            }
        }
    }


    /**
     * add cloud user
     *
     * @param controlType
     * @param reqObj      {@link CloudUserModel}
     * @return {@link OperationResponse}
     */
    @Override
    public OperationResponse addCloudUser(ControlType controlType, JSONObject reqObj) {
        // Unlike bind and unbind, any control type is accepted here.
        synchronized (LockRegistry.ApLockRegistry) {
            //check cloud access is enable
            if (!cloudDeviceService.checkCloudAccessEnable())
                return new OperationResponse(ResErrorCode.CLOUD_ACCESS_DISABLED);

            //check owner's existence
            CloudUser owner = findOwnerUser();
            // Users can only be added under an existing owner, since the cloud request names the
            // owner's account.
            if (owner == null) {
                return new OperationResponse(ResErrorCode.CLOUD_OWNER_NOT_EXIST);
            }
            //check device ID
            String deviceId = cloudDeviceService.getDeviceId();

            // An owner without a device id is inconsistent, so all local users are wiped and
            // CLOUD_DEVICE_ID_MISSING is returned.
            if (deviceId == null) {
                deleteAllCloudUsers();
                return new OperationResponse(ResErrorCode.CLOUD_DEVICE_ID_MISSING);
            }

            JSONObject params = reqObj.optJSONObject("params");
            if (params == null)
                return CommonResponses.INVALID_PARAMS;

            CloudUserModel cloudUserModel = JsonUtils.fromJson(params.toString(), CloudUserModel.class);
            // Only observer or operator roles with a non-empty list of existing site keys pass;
            // administrator is refused.
            OperationResponse validationResponse = validateAddCloudUser(cloudUserModel);
            if (!validationResponse.success()) {
                return validationResponse;
            }

            CloudConnectionManager.prepareConnection();
            CloudConnectionManager.refreshConnection();
            // The cloud adds the user by the owner's account name and the new user's account name.
            OperationResponse response = accountInterface.addDeviceUser(deviceId, owner.getAccountName(), cloudUserModel.getUserAccount());
            if (!response.success()) {
                // Codes meaning the device is gone, unbound or invalid wipe local users. An owner
                // mismatch resyncs the owner. The rest change nothing locally.
                switch (ResErrorCode.fromCode(response.getErrorCode())) {
                    case CLOUD_DEVICE_ID_NOT_EXIST:
                        deleteAllCloudUsers();
                        logger.warn("Device ID does not exist!");
                        break;
                    case CLOUD_DEVICE_NOT_FOUND:
                        deleteAllCloudUsers();
                        logger.warn("Device ID does not exist!");
                        break;
                    case CLOUD_DEVICE_NOT_BOUND:
                        deleteAllCloudUsers();
                        break;
                    case CLOUD_ADD_USER_FAILED:
                        break;
                    case CLOUD_ADD_USER_DEVICE_INVALID:
                        deleteAllCloudUsers();
                        break;
                    case CLOUD_OWNER_MISMATCH:
                        // The cloud's owner differs from the local one, so the local list is
                        // rebuilt from the cloud and the add is not retried.
                        return bindOwnerFromDevice(deviceId);
                    case CLOUD_USER_EXISTS:
                        break;
                    default:
                        break;
                }
                // After cleanup the cloud's own error is returned to the caller.
                return response;
            }

            Map<String, String> result = new HashMap<>();
            // A successful reply with no result body is treated as the user already being on the
            // device; the local encoded id is included when a local record exists.
            if (response.getResult() == JSONObject.NULL || response.getResult() == null) {
                CloudUser existingUser = cloudUserRepository.findByAccountName(cloudUserModel.getUserAccount());
                if (existingUser != null) {
                    result.put("accountId", existingUser.getAccountIdEncrypted());
                }
                return new OperationResponse(ResErrorCode.CLOUD_USER_ALREADY_ADDED, result);
            }
            JSONObject resultJson = (JSONObject) response.getResult();
            // The cloud-assigned id is encoded the same way as stored ids so the repository lookup
            // below can match it.
            String accountId = resultJson.optString("userAccountId");
            String encryptedAccountId = CloudHelper.encodeSecret(accountId);
            CloudUser cloudUser = cloudUserRepository.findByAccountIdEncrypted(encryptedAccountId);
            // A local match means either the owner adding themselves (CLOUD_USER_IS_OWNER) or a
            // user already present (CLOUD_USER_ALREADY_ADDED with its encoded id).
            if (cloudUser != null) {
                //if user return has already bound with this controller, return error code.
                if (owner.getAccountIdEncrypted().equals(encryptedAccountId))
                    return new OperationResponse(ResErrorCode.CLOUD_USER_IS_OWNER);
                //refresh and notice user the account has bounded.
                result.put("accountId", cloudUser.getAccountIdEncrypted());
                return new OperationResponse(ResErrorCode.CLOUD_USER_ALREADY_ADDED, result);
            }

            CloudUser newCloudUser = new CloudUser();
            newCloudUser.setAccountIdEncrypted(encryptedAccountId);
            // Type 1 marks an added user; only type 0 is treated as owner.
            newCloudUser.setType(1);
            // lastUpdate is pushed back by the full interval so the first listing treats the user
            // as stale. Created at t=1,000,000 gives 910,000; at t=1,000,001,
            // 910,000+90,000=1,000,000 < 1,000,001, so a refresh is queued.
            newCloudUser.setLastUpdate(System.currentTimeMillis() - USER_INFO_UPDATE_INTERVAL);
            newCloudUser.setAccountName(cloudUserModel.getUserAccount());

            // The role must be set before assignSitesToUser, which grants each site with the
            // user's current role and sets lastSite to the first key.
            Role role = roleService.getRoleByName(cloudUserModel.getRoleName());
            newCloudUser.setRole(role);
            assignSitesToUser(newCloudUser, cloudUserModel.getSiteKeys());
            // Saved after privileges and lastSite are set, so the stored record carries its last
            // site.
            cloudUserRepository.save(newCloudUser);
            // The client receives the encoded id, which is the form modifyCloudUser and
            // deleteCloudUser expect back.
            result.put("accountId", newCloudUser.getAccountIdEncrypted());
            // A forced refresh runs now, still under the lock, pulling nickname and binding time
            // from the cloud.
            updateCloudUsers(true);
            return new OperationResponse(ResErrorCode.SUCCESS, result);
        }

    }

    /**
     * modify cloud user
     *
     * @param controlType
     * @param reqObj      {@link CloudUserModel}
     * @return {@link OperationResponse}
     */
    @Override
    public OperationResponse modifyCloudUser(ControlType controlType, JSONObject reqObj) {
        // Modification is local only: the cloud is not contacted, but the owner and device id must
        // still exist.
        synchronized (LockRegistry.ApLockRegistry) {
            //check cloud access is enable
            if (!cloudDeviceService.checkCloudAccessEnable())
                return new OperationResponse(ResErrorCode.CLOUD_ACCESS_DISABLED);

            //check owner's existence
            CloudUser owner = findOwnerUser();
            if (owner == null) {
                return new OperationResponse(ResErrorCode.CLOUD_OWNER_NOT_EXIST);
            }
            //check device ID
            String deviceId = cloudDeviceService.getDeviceId();

            if (deviceId == null) {
                deleteAllCloudUsers();
                return new OperationResponse(ResErrorCode.CLOUD_DEVICE_ID_MISSING);
            }

            JSONObject params = reqObj.optJSONObject("params");
            if (params == null)
                return CommonResponses.INVALID_PARAMS;

            CloudUserModel cloudUserModel = JsonUtils.fromJson(params.toString(), CloudUserModel.class);
            // Same role and site checks as for an add, but the account name is not required
            // because the user is identified by userAccountId.
            OperationResponse validationResponse = validateModifyCloudUser(cloudUserModel);
            if (!validationResponse.success()) {
                return validationResponse;
            }

            // userAccountId is the encoded id handed out by addCloudUser and the grid, so it is
            // looked up as is.
            CloudUser cloudUser = cloudUserRepository.findByAccountIdEncrypted(cloudUserModel.getUserAccountId());
            if (cloudUser == null) {
                return new OperationResponse(ResErrorCode.CLOUD_USER_TO_MODIFY_NOT_FOUND);
            }

            // The owner's role and sites cannot be changed.
            if (cloudUser.getType() == 0) {
                return new OperationResponse(ResErrorCode.CLOUD_OWNER_NOT_MODIFIABLE);
            }

            //remove login sessions of the cloud user
            CloudUserLogUtil.removeAccountSessions(CloudHelper.decodeSecret(cloudUserModel.getUserAccountId()));
            // Sessions were removed first because cloudUserProxyLogin copies role permissions into
            // the session at login; a later login picks up the new role.
            Role role = roleService.getRoleByName(cloudUserModel.getRoleName());
            cloudUser.setRole(role);
            // Old privileges are deleted before new ones are assigned, so sites left out of the
            // new list are revoked. The role must already be set at 446 because assignment uses
            // it.
            privilegeService.deleteUserPrivilege(cloudUser.getAccountIdEncrypted());
            assignSitesToUser(cloudUser, cloudUserModel.getSiteKeys());
            // Persists the new role and the lastSite set from the first new site key.
            cloudUserRepository.save(cloudUser);

            return CommonResponses.SUCCESS;
        }
    }

    /**
     * @param controlType
     * @param reqObj      {@link CloudUserModel}
     * @return {@link OperationResponse}
     */
    @Override
    public OperationResponse deleteCloudUser(ControlType controlType, JSONObject reqObj) {
        // Deletion runs under the same lock as the other user changes and needs the owner and
        // device id to reach the cloud.
        synchronized (LockRegistry.ApLockRegistry) {
            //check cloud access is enable
            if (!cloudDeviceService.checkCloudAccessEnable())
                return new OperationResponse(ResErrorCode.CLOUD_ACCESS_DISABLED);

            //check owner's existence
            CloudUser owner = findOwnerUser();
            if (owner == null) {
                return new OperationResponse(ResErrorCode.CLOUD_OWNER_NOT_EXIST);
            }
            //check device ID
            String deviceId = cloudDeviceService.getDeviceId();

            if (deviceId == null) {
                deleteAllCloudUsers();
                return new OperationResponse(ResErrorCode.CLOUD_DEVICE_ID_MISSING);
            }

            JSONObject params = reqObj.optJSONObject("params");
            if (params == null)
                return CommonResponses.INVALID_PARAMS;

            // The id given is the encoded form; it is decoded only for the cloud call.
            String accountId = params.optString("userAccountId");
            if (StringUtil.isNull(accountId))
                return CommonResponses.INVALID_PARAMS;

            // The user must exist locally before the cloud is asked to remove it.
            CloudUser user = cloudUserRepository.findByAccountIdEncrypted(accountId);
            if (user == null) {
                return new OperationResponse(ResErrorCode.CLOUD_USER_TO_DELETE_NOT_FOUND);
            }

            CloudConnectionManager.prepareConnection();
            CloudConnectionManager.refreshConnection();
            // The cloud removes the user by device id, owner account id and user account id, all
            // decoded.
            OperationResponse response = accountInterface.removeDeviceUserWithAccountId(deviceId, CloudHelper.decodeSecret(owner.getAccountIdEncrypted()), CloudHelper.decodeSecret(accountId));
            // Privileges, the record and login sessions are removed only after the cloud confirms.
            if (response.success()) {
                privilegeService.deleteUserPrivilege(accountId);
                cloudUserRepository.delete(user);
                CloudUserLogUtil.removeAccountSessions(CloudHelper.decodeSecret(accountId));
                return CommonResponses.SUCCESS;
            } else {
                // Codes meaning the device is gone or unbound wipe all local users; an owner
                // mismatch resyncs the owner.
                switch (ResErrorCode.fromCode(response.getErrorCode())) {
                    case CLOUD_DEVICE_ID_NOT_EXIST:
                        logger.warn("DeviceId doesn't exist!");
                        deleteAllCloudUsers();
                        break;
                    case CLOUD_DEVICE_NOT_FOUND:
                        logger.warn("DeviceId doesn't exist!");
                        deleteAllCloudUsers();
                        break;
                    case CLOUD_DEVICE_NOT_BOUND:
                        deleteAllCloudUsers();
                        break;
                    case CLOUD_OWNER_MISMATCH:
                        // The local owner no longer matches the cloud, so the list is rebuilt from
                        // the cloud's owner.
                        return bindOwnerFromDevice(deviceId);
                    case CLOUD_REMOVE_USER_FAILED:
                        break;
                    default:
                        break;
                }
            }

            // After any cleanup the cloud's error is returned.
            return response;
        }
    }


    /**
     * @param controlType
     * @param reqObj      {@link QueryData}
     * @return {@link OperationResponse} data {@link Grid} of {@link CloudUserModel}
     */
    @Override
    public OperationResponse getGridCloudUsers(ControlType controlType, JSONObject reqObj) {
        // Listing takes no lock and does not check the cloud access switch.
        JSONObject params = reqObj.optJSONObject("params");
        if (params == null)
            return CommonResponses.INVALID_PARAMS;

        QueryData queryData = JsonUtils.fromJson(params.toString(), QueryData.class);

        // Without a requested sort, rows are sorted by type ascending, so the owner (0) comes
        // before added users (1).
        if (StringUtil.isNull(queryData.getSortName())) {
            queryData.setSortName("type");
            queryData.setSortOrder("asc");
        }
        Grid grid = new Grid(queryData);
        // The search key is matched against accountName only.
        grid.initSearch(queryData.getSearchKey(), new String[]{"accountName"});
        // The total row count is set before the page is fetched, from the same grid filters.
        grid.setTotalRows(count(grid));

        CloudConnectionManager.prepareConnection();
        CloudConnectionManager.refreshConnection();
        // getList returns null rather than an empty list when the page has no rows.
        List<CloudUser> cloudUsers = getList(grid);

        // Stale rows only queue a background refresh; this response shows current local data, and
        // refreshed values appear on a later request.
        refreshStaleUsers(cloudUsers);
        List<CloudUserModel> cloudUserModels = null;
        if (cloudUsers != null && !cloudUsers.isEmpty()) {
            // Maps site keys to display names, built once per request rather than per user.
            Map<String, String> sites = getSiteNameMap();
            cloudUserModels = new ArrayList<>();
            for (CloudUser user : cloudUsers) {
                CloudUserModel model = new CloudUserModel();
                model.setUserAccountId(user.getAccountIdEncrypted());
                model.setUserAccount(user.getAccountName());
                model.setBindingTime(user.getBindingTime());
                // Every listed user is expected to have a role; the model shows its name.
                model.setRoleName(user.getRole().getName());
                model.setType(user.getType());
                List<Privilege> privileges = privilegeService.getUserPrivileges(user.getAccountIdEncrypted());
                List<String> siteNames = new ArrayList<>();
                if (privileges != null) {
                    for (Privilege privilege : privileges) {
                        // Privileges hold the site key. The map turns it into a display name, and
                        // keys whose site no longer exists are dropped.
                        String siteName = sites.get(privilege.getSiteName());
                        if (!StringUtil.isNull(siteName)) {
                            siteNames.add(siteName);
                        }
                    }

                }
                model.setSiteNames(siteNames);
                cloudUserModels.add(model);
            }
        }
        // Data stays null when there are no rows.
        grid.setData(cloudUserModels);

        return new OperationResponse(ResErrorCode.SUCCESS, grid);
    }

    /**
     * @param controlType
     * @param reqObj
     * @return {@link OperationResponse} data for binding status map, {"enable" -> boolean, "binding" -> boolean, "cloudUserName" => String}
     */
    @Override
    public OperationResponse getBindingStatus(ControlType controlType, JSONObject reqObj) {
        // Reports the cloud access switch and whether a local owner exists; no cloud call is made,
        // so remote changes show only after a binding check.
        Map<String, Object> result = new HashMap<>();
        result.put("enable", cloudDeviceService.checkCloudAccessEnable());
        CloudUser owner = getOwner();
        boolean binding = false;
        String cloudUserName = null;
        if (owner != null) {
            binding = true;
            cloudUserName = owner.getAccountName();
        }
        result.put("binding", binding);
        result.put("cloudUserName", cloudUserName);
        return new OperationResponse(ResErrorCode.SUCCESS, result);
    }

    @Override
    public OperationResponse getBindingStatusAnon(ControlType controlType, JSONObject reqObj) {
        // The unauthenticated variants work only until the system is configured; a null system
        // stat is let through.
        Stat systemState = systemService.getSystemStat();
        if (null != systemState && systemState.isConfigured()) {
            logger.warn("Controller already configured.");
            return new OperationResponse(ResErrorCode.CONTROLLER_ALREADY_CONFIGURED);
        }
        return this.getBindingStatus(controlType, reqObj);
    }

    @Override
    public OperationResponse bindDeviceOwnerAnon(ControlType controlType, JSONObject reqObj) {
        // Same gate as getBindingStatusAnon before delegating to the locked bind.
        Stat systemState = systemService.getSystemStat();
        if (null != systemState && systemState.isConfigured()) {
            logger.warn("Controller already configured.");
            return new OperationResponse(ResErrorCode.CONTROLLER_ALREADY_CONFIGURED);
        }
        return bindDeviceOwner(controlType, reqObj);
    }

    @Override
    public OperationResponse unbindDeviceOwnerAnon(ControlType controlType, JSONObject reqObj) {
        // Same gate before delegating to the locked unbind.
        Stat systemState = systemService.getSystemStat();
        if (null != systemState && systemState.isConfigured()) {
            logger.warn("Controller already configured.");
            return new OperationResponse(ResErrorCode.CONTROLLER_ALREADY_CONFIGURED);
        }
        return unbindDeviceOwner(controlType, reqObj);
    }

    /**
     * Reset owner binding, unbind account with the cloud
     *
     * @return {@link OperationResponse}
     */
    @Override
    public OperationResponse resetBindingAccount() {
        //software controller's reset ignored
        if (CommonUtils.isSoftwareController())
            return new OperationResponse(ResErrorCode.OPERATION_NOT_SUPPORTED);
        // The owner is read without the lock; unbindDeviceOwner takes the lock itself when it
        // runs.
        CloudUser owner = getOwner();
        //owner not existed
        if (owner == null) {
            return CommonResponses.SUCCESS;
        }

        //call unbind async
        CompletableFuture<OperationResponse> task = CompletableFuture.supplyAsync(() -> {
            // Runs on CompletableFuture's default async pool. LOCAL passes the control-type check,
            // and the null request is never read.
            return unbindDeviceOwner(ControlType.LOCAL, null);
        });

        OperationResponse response;
        try {
            // Waits up to 5000 ms. On timeout the task is not cancelled and may still finish and
            // clear local users later.
            response = task.get(MAX_UNBIND_WAIT_TIME, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            logger.warn(e.getMessage(), e);
            // unbind did not finish, save unbind accountId as usual
            response = new OperationResponse(ResErrorCode.CLOUD_UNBIND_FAILED);
        }

        // Any failure, including a timeout, stores the owner's id with reset=true.
        // handleResetUnbind retries the unbind at the next bind or binding check.
        if (response.success())
            return CommonResponses.SUCCESS;
        else {
            //save accountId and put response.
            return saveAccountIdWithReset(CloudHelper.decodeSecret(owner.getAccountIdEncrypted()), true);
        }

    }

    /**
     * @return owner, null if not existed
     */
    @Override
    public CloudUser getOwner() {
        return findOwnerUser();
    }

    @Override
    public OperationResponse handleBindRequest(String accountId, String cloudUserName, String localUserName, String localPassWord) {
        // Replaces all local users with the owner named in an incoming bind request; localUserName
        // and localPassWord are not read.
        synchronized (LockRegistry.ApLockRegistry) {
            // Wiping first keeps a single type-0 record, which findByType(0) relies on.
            deleteAllCloudUsers();

            CloudUser cloudUser = new CloudUser();
            cloudUser.setAccountIdEncrypted(CloudHelper.encodeSecret(accountId));
            cloudUser.setAccountName(cloudUserName);
            cloudUser.setType(0);
            cloudUser.setRole(roleService.getRoleByName("administrator"));
            // Backdated by the interval so the first listing refreshes the owner's details from
            // the cloud.
            cloudUser.setLastUpdate(System.currentTimeMillis() - USER_INFO_UPDATE_INTERVAL);

            // The owner gets the administrator role on every site, and lastSite is set to the
            // system default site.
            assignAllSitesToUser(cloudUser);
            cloudUserRepository.save(cloudUser);

            // Hardware controllers persist the account id with reset=false on the background
            // executor. This runs after the lock is released, and errors are only logged.
            if (!CommonUtils.isSoftwareController()) {
                getSingleExecutor().execute(() -> {
                    try {
                        saveAccountIdWithReset(accountId, false);
                    } catch (Exception e) {
                        // any exception during set property, output as ERROR to be recognized
                        logger.error(e.toString(), e);
                    }
                });
            }
        }
        // Success is returned even before the background write has run.
        return CommonResponses.SUCCESS;
    }

    /**
     * unbind process, deletes all local cloud users
     *
     * @param deviceId
     * @param cloudUsername
     * @param accountId
     * @return
     */
    @Override
    public OperationResponse handleUnbindRequest(String deviceId, String cloudUsername, String accountId) {
        // The parameters are not read; every local user, and on hardware the stored private data,
        // is removed.
        deleteAllCloudUsers();
        return CommonResponses.SUCCESS;
    }

    /**
     * check cloud user binding status from cloud server
     */
    @Override
    public void checkBindingStatusFromCloudServer() {
        // Runs under the shared lock so it cannot interleave with a bind, unbind or user change.
        synchronized (LockRegistry.ApLockRegistry) {
            /* handle possible unbind flag first */
            if (!handleResetUnbind().success()) {
                return;
            }

            logger.debug("Beginning to check binding status.");
            String deviceId = cloudDeviceService.getDeviceId();
            // Without a device id there is nothing to ask the cloud.
            if (deviceId == null) {
                logger.debug("check binding status: Device ID is null!");
                return;
            }

            CloudUser owner = getOwner();
            // No local owner: if the cloud's user list for this device has an owner, it is adopted
            // locally with administrator rights.
            if (owner == null) {
                // if controller is not bound but can get deviceID, check if bound with account
                bindOwnerFromDevice(deviceId);
            } else {
                // The local owner's binding is verified on the cloud; success changes nothing.
                OperationResponse response = accountInterface.checkDeviceBindStatus(deviceId, CloudHelper.decodeSecret(owner.getAccountIdEncrypted()));
                if (!response.success()) {
                    // Device unknown or remotely unbound wipes local users; owned elsewhere
                    // resyncs the owner; other errors are only logged.
                    switch (ResErrorCode.fromCode(response.getErrorCode())) {
                        case CLOUD_DEVICE_ID_NOT_EXIST:
                            deleteAllCloudUsers();
                            logger.warn("DeviceId doesn't exist!");
                            break;
                        case CLOUD_DEVICE_NOT_FOUND:
                            deleteAllCloudUsers();
                            logger.warn("DeviceId doesn't exist!");
                            break;
                        case CLOUD_DEVICE_BOUND_TO_OTHER_ACCOUNT:
                            //device bound with another account
                            logger.info("Device has been bound with another account, synchronizing bind status.");
                            bindOwnerFromDevice(deviceId);
                            break;
                        case CLOUD_DEVICE_NOT_BOUND:
                            logger.info("Device has been unbound remotely, synchronizing unbind status.");
                            deleteAllCloudUsers();
                            break;
                        default:
                            logger.warn("check device bind status error: {}, {}", response.getErrorCode(), response.getMsg());
                    }
                }
            }
        }
        // Logged after the lock is released, including after early returns inside the block.
        logger.debug("Finished checking binding status.");
    }


    @Override
    public CloudUser getCloudUserByAccountId(String accountId) {
        // Takes a plain account id and encodes it to match the stored key.
        return cloudUserRepository.findByAccountIdEncrypted(CloudHelper.encodeSecret(accountId));
    }

    @Override
    public void saveCloudUser(CloudUser cloudUser) {
        cloudUserRepository.save(cloudUser);
    }

    /**
     * get cloud user's current session info
     */
    @Override
    public OperationResponse getCloudUserInfo(ControlType controlType, JSONObject reqObj) {
        // Only remote control types may ask; local callers get INVALID_PARAMS.
        if (!controlType.equals(ControlType.REMOTE) && !controlType.equals(ControlType.REMOTE_API)) {
            logger.warn("getCurrentCloudUserInfo is only used for remote controller");
            return CommonResponses.INVALID_PARAMS;
        }

        // The session id is read from the top level of reqObj, not from params.
        String sessionId = reqObj.optString("cloudUserSessionId");
        if (StringUtil.isNull(sessionId)) {
            logger.warn("Failed to find sessionId in getCurrentCloudUserInfo");
            return CommonResponses.FAILURE;
        }

        // CloudUserLogUtil maps the session to a plain account id set at proxy login.
        String accountId = CloudUserLogUtil.getAccountIdBySession(sessionId);
        if (StringUtil.isNull(accountId)) {
            // Only the first 10 characters of the session id are logged: a 14-character id logs
            // its first 10, a 3-character id logs all 3.
            logger.warn("Failed to find accountId for session {}", sessionId.substring(0, sessionId.length() > 10 ? 10 : sessionId.length()));
            return CommonResponses.FAILURE;
        }

        CloudUser cloudUser = getCloudUserByAccountId(accountId);
        if (cloudUser == null) {
            // The account is logged in encoded form.
            logger.warn("Failed to find cloudUser for account {}", CloudHelper.encodeSecret(accountId));
            return CommonResponses.FAILURE;
        }

        Map<String, Object> result = new HashMap<>();
        result.put("accountName", cloudUser.getAccountName());
        // The user's role is expected to be set; its id and name are returned with the account
        // name.
        result.put("roleId", cloudUser.getRole().getId());
        result.put("roleName", cloudUser.getRole().getName());

        return new OperationResponse(ResErrorCode.SUCCESS, result);
    }

    @Override
    public List<CloudUser> findByLastSite(String lastSite) {
        return cloudUserRepository.findByLastSite(lastSite);
    }

    @Override
    public ResErrorCode cloudUserProxyLogin(String sessionId, String accountId) {
        // check cloud access is enabled in EAP
        if (!cloudDeviceService.checkCloudAccessEnable()) {
            // Proxy login is refused while cloud access is off.
            logger.warn("Cloud Access is not enable, no need to reconnect");
            return ResErrorCode.CLOUD_ACCESS_DISABLED;
        }

        // check if cloud user already login, if so do nothing
        if (!CloudUserLogUtil.needsLogin(sessionId)) {
            logger.debug("{} already login", sessionId.substring(0, sessionId.length() > 10 ? 10 : sessionId.length()));
            return ResErrorCode.SUCCESS;
        }

        // find cloud user by accountId
        CloudUser cloudUser = getCloudUserByAccountId(accountId);
        // The account must exist locally; cloud-only users are not logged in.
        if (cloudUser == null) {
            logger.warn("Failed to find cloudUser for account {}", CloudHelper.encodeSecret(accountId));
            return ResErrorCode.CLOUD_USER_NOT_FOUND;
        }

        // check if cloud user has lastSite
        if (StringUtil.isNull(cloudUser.getLastSite())) {
            // A last site is required; resetCloudUserLastSite clears it for every non-owner, so
            // those users cannot log in until it is set again.
            logger.warn("lastSite of {} is null", CloudHelper.encodeSecret(accountId));
            return ResErrorCode.CLOUD_USER_SITE_MISSING;
        }
        // The session receives the account id, last site and the role's permissions as they are at
        // this moment.
        CloudUserLogUtil.setSessionAccountId(sessionId, accountId);
        CloudUserLogUtil.setSessionLastSite(sessionId, cloudUser.getLastSite());
        CloudUserLogUtil.setSessionPermissions(sessionId, cloudUser.getRole().getPermissions());

        //check cloud access again ,in case cloud access is disabled when login
        if (!cloudDeviceService.checkCloudAccessEnable()) {
            // The switch is checked again after the session is filled. If access was turned off
            // meanwhile, all cloud sessions are cleared, not just this one.
            logger.warn("Cloud Access is not enable, no need to reconnect");
            CloudUserLogUtil.clearAllSessions();
            return ResErrorCode.CLOUD_ACCESS_DISABLED;
        }

        // record cloud login event
        EventLogger.log(null, cloudUser.getAccountName(),
                AuthEventCodes.CLOUD_USER_LOGIN, new Object[]{cloudUser.getAccountName(), cloudUser.getRole().getName()});

        // Success follows the login event record.
        return ResErrorCode.SUCCESS;
    }

    @Override
    public void resetCloudUserLastSite() {
        // Owners get lastSite "Default" and all other users get null, each saved one by one.
        List<CloudUser> cloudUsers = CollectionUtil.toList(cloudUserRepository.findAll());
        if (!CollectionUtils.isEmpty(cloudUsers)) {
            for (CloudUser cloudUser : cloudUsers) {
                if (cloudUser.getType().equals(0)) {
                    cloudUser.setLastSite("Default");
                } else {
                    cloudUser.setLastSite(null);
                }
                cloudUserRepository.save(cloudUser);
            }
        }
    }

    /**
     * find owner from cloud user repository
     *
     * @return cloud user whose type is 0, null is not exist
     */
    private CloudUser findOwnerUser() {
        // The owner is the record with type 0. Every path that saves a new owner wipes all users
        // first, so at most one exists.
        return cloudUserRepository.findByType(0);
    }

    /**
     * Bind device with a cloud account
     *
     * @param userName account
     * @param password account password
     * @param deviceId device id
     * @return {@link OperationResponse}
     */
    private OperationResponse bindDeviceWithOwner(String userName, String password, String deviceId) {
        // Sites are checked before the cloud is contacted, so no cloud binding is made when the
        // owner could not be given any site.
        List<Site> sites = siteService.getSites();
        if (sites == null || sites.isEmpty()) {
            logger.error("Cannot find any site to assign to owner!");
            return new OperationResponse(ResErrorCode.CLOUD_USER_SITE_MISSING);
        }
        OperationResponse response;
        // Software and hardware controllers use different cloud bind calls.
        if (CommonUtils.isSoftwareController()) {
            response = accountInterface.bindSoftwareDevice(deviceId, userName, password);
        } else {
            response = accountInterface.bindDevice(deviceId, userName, password);
        }

        if (!response.success()) {
            // Only two errors get special handling; any other is returned unchanged.
            switch (ResErrorCode.fromCode(response.getErrorCode())) {
                case CLOUD_DEVICE_NOT_FOUND:
                    if (CommonUtils.isSoftwareController()) {
                        // A software controller whose id the cloud does not know applies for a new
                        // id and retries the bind with it, recursively.
                        OperationResponse applyResponse = applyDeviceId(userName, password);
                        if (applyResponse.success()) {
                            deviceId = cloudDeviceService.getDeviceId();
                        } else {
                            return applyResponse;
                        }

                        return bindDeviceWithOwner(userName, password, deviceId);
                    }
                    // A hardware id cannot be replaced, so the bind fails.
                    logger.warn("Bind hardware device: Unexpected error {}", response.getErrorCode());
                    return CommonResponses.FAILURE;
                case CLOUD_DEVICE_BOUND_TO_OTHER_ACCOUNT:
                    // The device is owned elsewhere, so the cloud's owner is adopted instead.
                    return bindOwnerFromDevice(deviceId);
                default:
                    return response;
            }
        }

        // The successful result carries the plain account id, which is encoded before it is
        // stored.
        JSONObject jsonObject = (JSONObject) response.getResult();
        String accountId = jsonObject.optString("accountId");
        //bind success, save owner and init authority
        CloudUser cloudUser = new CloudUser();
        cloudUser.setAccountIdEncrypted(CloudHelper.encodeSecret(accountId));
        cloudUser.setAccountName(userName);
        cloudUser.setType(0);
        cloudUser.setRole(roleService.getRoleByName("administrator"));
        // Backdated so the first listing refreshes the owner from the cloud.
        cloudUser.setLastUpdate(System.currentTimeMillis() - USER_INFO_UPDATE_INTERVAL);

        // Sites are assigned before saving so the default site lands in lastSite.
        assignAllSitesToUser(cloudUser);

        cloudUserRepository.save(cloudUser);
        // Hardware controllers record the account id with reset=false in the background so a later
        // reset knows which account to unbind.
        if (!CommonUtils.isSoftwareController()) {
            getSingleExecutor().execute(() -> {
                try {
                    saveAccountIdWithReset(accountId, false);
                } catch (Exception e) {
                    // any exception during set property, output as ERROR to be recognized
                    logger.error(e.toString(), e);
                }
            });
        }
        // The forced refresh also pulls any other users the cloud lists for the device, adding
        // them locally as observers.
        updateCloudUsers(true);
        return CommonResponses.SUCCESS;
    }

    /**
     * Writes a JSON record holding the RC4-encrypted account id and a reset flag to private data;
     * reset=true marks an unbind still to be done.
     */
    private OperationResponse saveAccountIdWithReset(String accountId, boolean resetEnable) {
        // A null id writes nothing and returns INVALID_ARGUMENT.
        if (accountId == null) {
            logger.warn("Cloud account id to be persisted is null, operation failed!");
            return new OperationResponse(ResErrorCode.INVALID_ARGUMENT, "Cloud account is null.", null);
        }

        // The current record is read first so an identical one is not rewritten.
        OperationResponse dataReadingResponse = CloudHelper.readPrivateData();
        if (dataReadingResponse.success()) {
            String data = (String) dataReadingResponse.getResult();
            if (!StringUtil.isNull(data)) {
                try {
                    JSONObject json = new JSONObject(data);
                    String accountIdRead = json.optString("accountId");
                    boolean resetRead = json.optBoolean("reset");
                    // When the stored id equals accountId and the stored flag equals resetEnable,
                    // nothing is rewritten; any difference falls through to the write below.
                    if (null == accountIdRead || !accountIdRead.equals(accountId) || resetEnable != resetRead) {
                        ;// go down
                    } else {
                        logger.debug("Reset flag already exists.");
                        return CommonResponses.SUCCESS;
                    }
                } catch (JSONException e) {
                    // Unparseable data is cleared and then overwritten below.
                    logger.error("Invalid reset data format. data: {}", data, e);
                    CloudHelper.clearPrivateData();
                }
            }
        }

        JSONObject json = new JSONObject();
        // The id is RC4-encrypted here; handleResetUnbind decrypts it with decryptRc4.
        json.put("accountId", CloudHelper.encryptRc4(accountId));
        json.put("reset", resetEnable);
        OperationResponse operationResponse = CloudHelper.writePrivateData(json.toString());
        // A failed write is logged and returned. Background callers only log exceptions, while
        // resetBindingAccount returns this response.
        if (!operationResponse.success()) {
            logger.error("Save accountId failed, msg is {}", operationResponse.getMsg());
        }
        return operationResponse;
    }

    /**
     * @param cloudUser cloud user of controller
     * @return operation result
     */
    private OperationResponse assignAllSitesToUser(CloudUser cloudUser) {
        if (cloudUser == null)
            return CommonResponses.INVALID_PARAMS;

        // Privileges are keyed by the encoded account id.
        String accountId = cloudUser.getAccountIdEncrypted();
        // Every site is granted with the administrator role, whatever role the user currently
        // holds.
        Role adminRole = roleService.getRoleByName("administrator");
        List<Site> sites = siteService.getSites();
        // With no sites the method returns before touching existing privileges.
        if (sites == null || sites.isEmpty()) {
            logger.error("Cannot find any site to assign to owner!");
            return new OperationResponse(ResErrorCode.CLOUD_USER_SITE_MISSING);
        }

        // Existing privileges are removed first, so the result is exactly the set of current
        // sites.
        privilegeService.deleteUserPrivilege(accountId);

        for (Site site : sites) {
            String siteName = site.getSiteName();
            privilegeService.assignSiteToUser(accountId, siteName, adminRole);
            // lastSite becomes the system default site; if no site is flagged, lastSite is left as
            // it was.
            if (site.isSystemDefault())
                cloudUser.setLastSite(siteName);
            logger.debug("Assign site {} to cloud user {}.", siteName, accountId);
        }
        return CommonResponses.SUCCESS;
    }

    /**
     * @param userName
     * @param password
     * @return operation result, the applied device id is saved on success
     */
    private OperationResponse applyDeviceId(String userName, String password) {
        // Only software controllers can obtain a device id from the cloud.
        if (!CommonUtils.isSoftwareController()) {
            return CommonResponses.FAILURE;
        }

        // The cloud issues a new software device id against the supplied account credentials.
        OperationResponse response = accountInterface.applySoftwareDeviceId(userName, password);
        if (!response.success()) {
            logger.error("Apply deviceId failed, errorCode is {}, msg is {}", response.getErrorCode(), response.getMsg());
            return response;
        }

        JSONObject jsonObject = (JSONObject) response.getResult();
        String deviceId = jsonObject.optString("deviceId");

        String validateHost = jsonObject.optString("validateHost");
        // A missing validateHost is only logged; the id is still saved and success returned.
        if (!StringUtil.isNull(validateHost)) {
            cloudDeviceService.setValidateHostBeforeBind(validateHost);
        } else {
            logger.error("Value of {} is not valid.", "validateHost");
        }
        // Callers re-read this saved id through cloudDeviceService.getDeviceId().
        cloudDeviceService.saveDeviceId(deviceId);
        return CommonResponses.SUCCESS;
    }

    /**
     * update cloud user's privileges, sites are logic sites,
     *
     * @param cloudUser sites cannot empty
     * @return operation result
     */
    private OperationResponse assignSitesToUser(CloudUser cloudUser, List<String> sites) {
        // A null user or a null or empty list assigns nothing; the add and modify checks already
        // require at least one site.
        if (cloudUser == null || sites == null || sites.isEmpty())
            return CommonResponses.INVALID_PARAMS;

        for (String site : sites) {
            logger.debug("Assign site {} to cloud user.", site);
            // Uses the user's current role, so setRole must be called before this method.
            privilegeService.assignSiteToUser(cloudUser.getAccountIdEncrypted(), site, cloudUser.getRole());
        }


        // The first key becomes the last site: for keys ["siteA","siteB"], lastSite is "siteA".
        cloudUser.setLastSite(sites.get(0));
        return CommonResponses.SUCCESS;
    }

    /**
     * Fetch owner info from device and bind device with owner
     *
     * @param deviceId
     * @return
     */
    private OperationResponse bindOwnerFromDevice(String deviceId) {
        // Local users, and on hardware the private data, are wiped before the cloud lookup. If no
        // owner is found, the controller is left with no local owner.
        deleteAllCloudUsers();
        // The owner is the entry of type 0 in the cloud's user list for this device.
        CloudUser owner = findOwnerFromDevice(deviceId);
        if (owner != null) {
            // The adopted owner gets the same administrator role and all sites as a direct bind.
            owner.setRole(roleService.getRoleByName("administrator"));
            assignAllSitesToUser(owner);
            cloudUserRepository.save(owner);
            if (!CommonUtils.isSoftwareController()) {
                getSingleExecutor().execute(() -> {
                    try {
                        // Hardware controllers record the adopted owner's plain id with
                        // reset=false in the background.
                        saveAccountIdWithReset(CloudHelper.decodeSecret(owner.getAccountIdEncrypted()), false);
                    } catch (Exception e) {
                        // any exception during set property, output as ERROR to be recognized
                        logger.error(e.toString(), e);
                    }
                });
            }
            // The forced refresh adds the cloud's other users locally as observers.
            updateCloudUsers(true);
            // Callers such as bindDeviceOwner pass this code through instead of SUCCESS.
            return new OperationResponse(ResErrorCode.CLOUD_OWNER_SYNCHRONIZED);
        }
        return new OperationResponse(ResErrorCode.CLOUD_OWNER_NOT_FOUND_ON_CLOUD);
    }

    /**
     * delete all cloud users including owner
     */
    private void deleteAllCloudUsers() {
        // The repository's iterable is turned into a list so it can be checked for emptiness.
        List<CloudUser> cloudUsers = CollectionUtil.toList(cloudUserRepository.findAll());
        if (!CollectionUtils.isEmpty(cloudUsers)) {
            for (CloudUser cloudUser : cloudUsers) {
                //clear login sessions of cloud users
                CloudUserLogUtil.clearAllSessions();
                // Privileges live in privilegeService, apart from the repository, so they are
                // removed per account before the records are deleted.
                privilegeService.deleteUserPrivilege(cloudUser.getAccountIdEncrypted());
            }
            logger.debug("Deleting owner and all cloud users.");
            // Removes every record, the owner included.
            cloudUserRepository.deleteAll();
        }

        // On hardware the stored account id and reset flag are cleared even when there were no
        // users, which also drops a pending reset unbind.
        if (!CommonUtils.isSoftwareController())
            CloudHelper.clearPrivateData();
    }

    /**
     * get cloud users from cloud server
     *
     * @param deviceId
     * @return OperationResponse has result {@link List<CloudUser>}
     */
    private OperationResponse fetchDeviceCloudUsers(String deviceId) {
        List<CloudUser> cloudUsers = null;
        // Reads the cloud's list of users attached to this device.
        OperationResponse response = accountInterface.getDeviceUserInfo(deviceId);
        if (response.success()) {
            // The result is parsed through its string form into DeviceUserInfoModel.
            DeviceUserInfoModel deviceUserInfo = JsonUtils.fromJson(response.getResult().toString(), DeviceUserInfoModel.class);
            // A missing or empty list still yields SUCCESS with an empty list, so syncCloudUsers
            // can tell "no users" (wipe) from a failed call (skip).
            if (deviceUserInfo != null && deviceUserInfo.getUserList() != null && !deviceUserInfo.getUserList().isEmpty()) {
                cloudUsers = new ArrayList<>();
                for (DeviceUserInfoModel.DeviceUserInfo userInfo : deviceUserInfo.getUserList()) {
                    // Null entries are skipped.
                    CloudUser cloudUser = toCloudUser(userInfo);
                    if (cloudUser != null) {
                        cloudUsers.add(cloudUser);
                    }
                }
                return new OperationResponse(ResErrorCode.SUCCESS, cloudUsers);
            }

            //no users from cloud, return an empty list
            return new OperationResponse(ResErrorCode.SUCCESS, Collections.emptyList());
        }
        // On failure the cloud's response is returned, and callers leave local data unchanged.
        logger.warn("Failed to update cloud user information. errorCode is {}, msg is {}", response.getErrorCode(), response.getMsg());
        return response;

    }

    /**
     * get owner from cloud server
     *
     * @param deviceId
     * @return owner of controller, null if not exist
     */
    private CloudUser findOwnerFromDevice(String deviceId) {
        // A failed fetch or an empty list gives null.
        OperationResponse response = fetchDeviceCloudUsers(deviceId);
        if (!response.success())
            return null;

        List<CloudUser> cloudUsers = (List<CloudUser>) response.getResult();
        if ((cloudUsers == null || cloudUsers.isEmpty())) {
            return null;
        } else {
            for (CloudUser cloudUser : cloudUsers) {
                // The first entry with type 0 is the owner; the type comes from the cloud entry's
                // role field.
                if (cloudUser.getType() == 0) {
                    return cloudUser;
                }
            }
        }

        return null;
    }

    /**
     * convert device user info model {@link DeviceUserInfoModel.DeviceUserInfo} to {@link CloudUser}
     *
     * @param userInfo
     * @return
     */
    private CloudUser toCloudUser(DeviceUserInfoModel.DeviceUserInfo userInfo) {
        // Null entries are skipped by the caller.
        if (userInfo == null)
            return null;
        CloudUser cloudUser = new CloudUser();
        cloudUser.setAccountIdEncrypted(CloudHelper.encodeSecret(userInfo.getAccountId()));
        cloudUser.setAccountName(userInfo.getCloudUserName());
        cloudUser.setNickname(userInfo.getNickname());
        // The cloud's role number becomes the local type, so a cloud role of 0 marks the owner.
        cloudUser.setType(userInfo.getRole());
        cloudUser.setBindingTime(userInfo.getBindingTime());
        // Fresh from the cloud, so lastUpdate is now. No role or privileges are set here;
        // syncCloudUsers gives new users the observer role.
        cloudUser.setLastUpdate(System.currentTimeMillis());
        return cloudUser;
    }

    /**
     * validate cloud user before add
     *
     * @param cloudUserModel
     * @return validation result
     */
    private OperationResponse validateAddCloudUser(CloudUserModel cloudUserModel) {
        // An add needs an account name; a missing model or name gives INVALID_PARAMS.
        if (cloudUserModel == null || StringUtil.isNull(cloudUserModel.getUserAccount()))
            return CommonResponses.INVALID_PARAMS;
        String roleName = cloudUserModel.getRoleName();
        // Administrator is reserved for the owner and cannot be given to added users.
        if ("administrator".equals(roleName)) {
            return new OperationResponse(ResErrorCode.CLOUD_USER_ADMIN_ROLE_NOT_ALLOWED);
        } else if ("observer".equals(roleName) || "operator".equals(roleName)) {
            List<String> sites = cloudUserModel.getSiteKeys();
            if (cloudUserModel.getSiteKeys() == null || cloudUserModel.getSiteKeys().isEmpty()) {
                return new OperationResponse(ResErrorCode.SITE_LIST_EMPTY);
            }

            for (String siteKey : sites) {
                // Every key must name an existing site; the first unknown one gives
                // SITE_NOT_EXIST.
                if (!siteService.siteNameAlreadyExist(siteKey))
                    return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }

            return CommonResponses.SUCCESS;
        }
        // Any other role name, including null, is rejected.
        return CommonResponses.INVALID_PARAMS;
    }

    /**
     * Same role and site checks as validateAddCloudUser, without requiring an account name.
     */
    private OperationResponse validateModifyCloudUser(CloudUserModel cloudUserModel) {
        if (cloudUserModel == null)
            return CommonResponses.INVALID_PARAMS;
        String roleName = cloudUserModel.getRoleName();
        if ("administrator".equals(roleName)) {
            return new OperationResponse(ResErrorCode.CLOUD_USER_ADMIN_ROLE_NOT_ALLOWED);
        } else if ("observer".equals(roleName) || "operator".equals(roleName)) {
            List<String> sites = cloudUserModel.getSiteKeys();
            if (cloudUserModel.getSiteKeys() == null || cloudUserModel.getSiteKeys().isEmpty()) {
                return new OperationResponse(ResErrorCode.SITE_LIST_EMPTY);
            }

            for (String siteKey : sites) {
                if (!siteService.siteNameAlreadyExist(siteKey))
                    return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }

            return CommonResponses.SUCCESS;
        }

        return CommonResponses.INVALID_PARAMS;
    }

    /**
     * get site logic name to site name map
     *
     * @return site logic name to site name map for query sites of cloud users
     */
    private Map<String, String> getSiteNameMap() {
        // Keys are site keys (getSiteName), matching what privileges store; values are display
        // names (getName).
        List<Site> sites = siteService.getSites();
        Map<String, String> siteMap = new HashMap<>();
        if (!CollectionUtils.isEmpty(sites)) {
            for (Site site : sites) {
                // A later site with the same key overwrites an earlier one.
                siteMap.put(site.getSiteName(), site.getName());
            }
        }

        return siteMap;
    }

    /**
     * Overloads fill the unused arguments with null and delegate to the full version.
     */
    public List<CloudUser> getList(QueryPage queryPage) {
        return getList(queryPage, null, null, null);
    }

    public List<CloudUser> getList(QueryPage queryPage, QuerySort querySort) {
        return getList(queryPage, querySort, null, null);
    }

    public List<CloudUser> getList(QueryPage queryPage, List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        return getList(queryPage, null, filters, searchFilters);
    }

    /**
     * An empty result becomes null; getGridCloudUsers and refreshStaleUsers both handle null.
     */
    public List<CloudUser> getList(QueryPage queryPage, QuerySort querySort, List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        List<CloudUser> cloudUsers = cloudUserRepository.getByFilters(queryPage, querySort, filters, searchFilters);
        if (cloudUsers == null || cloudUsers.isEmpty()) {
            return null;
        }

        return cloudUsers;
    }

    /**
     * @param filters       filters
     * @param searchFilters search filters
     * @return filtered count
     */
    @Override
    public long count(List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        return cloudUserRepository.countByFilters(filters, searchFilters);
    }


    /**
     * A forced update always runs. A non-forced one returns at once if another update already
     * holds the flag.
     */
    private void updateCloudUsers(boolean forceUpdate) {
        if (!tryStartUpdate(forceUpdate)) {
            return;
        }
        try {
            // Nothing is fetched while cloud access is off.
            if (!cloudDeviceService.checkCloudAccessEnable()) {
                return;
            }

            String deviceId = cloudDeviceService.getDeviceId();
            // No device id means no cloud user list to fetch.
            if (StringUtil.isNull(deviceId)) {
                return;
            }
            // fetching information from cloud
            OperationResponse response = fetchDeviceCloudUsers(deviceId);
            // A failed fetch leaves local users unchanged.
            if (!response.success()) {
                return;
            }
            // The successful result is always a list, possibly empty.
            syncCloudUsers((List<CloudUser>) response.getResult());
        } finally {
            // The flag is cleared on every exit, including early returns and exceptions, so a
            // failed update does not block later ones.
            CLOUD_USER_UPDATE_STATUS = false;
        }
    }

    /**
     * Merges the cloud's list into the local one. For local {A owner, B} and remote {A, C}: A is
     * updated, B is deleted and C is added as an observer.
     */
    private void syncCloudUsers(List<CloudUser> remoteCloudUsers) {
        // An empty cloud list wipes every local user, the owner included; the loop below then
        // finds nothing.
        if (CollectionUtils.isEmpty(remoteCloudUsers)) {
            logger.info("Get empty cloud user list from cloud. Deleting all Cloud Users...");
            deleteAllCloudUsers();
        }
        Iterator<CloudUser> localCloudUsers = cloudUserRepository.findAll().iterator();

        // Keyed by encoded id, which matches local records because toCloudUser encodes the same
        // way.
        Map<String, CloudUser> remoteMap = new HashMap<>();
        for (CloudUser remoteCloudUser : remoteCloudUsers) {
            remoteMap.put(remoteCloudUser.getAccountIdEncrypted(), remoteCloudUser);
        }

        while (localCloudUsers.hasNext()) {
            CloudUser localCloudUser = localCloudUsers.next();
            CloudUser remoteCloudUser = remoteMap.get(localCloudUser.getAccountIdEncrypted());
            // Only fields the cloud owns are copied; the local role, type and lastSite are kept.
            if (remoteCloudUser != null) {
                // if local cloud user is also in cloud, update local cloud user
                logger.debug("Updating cloud user...");
                localCloudUser.setAccountName(remoteCloudUser.getAccountName());
                localCloudUser.setNickname(remoteCloudUser.getNickname());
                localCloudUser.setBindingTime(remoteCloudUser.getBindingTime());
                localCloudUser.setLastUpdate(System.currentTimeMillis());
                cloudUserRepository.save(localCloudUser);
                // Matched entries are removed so the map ends up holding only users new to this
                // controller.
                remoteMap.remove(localCloudUser.getAccountIdEncrypted());
            } else {
                // if local cloud user is not in cloud and it is not an owner, delete it
                if (localCloudUser.getType() != 0) {
                    logger.debug("Deleting cloud user...");
                    // A non-owner missing from the cloud is deleted along with its privileges.
                    cloudUserRepository.delete(localCloudUser.getAccountIdEncrypted());
                    privilegeService.deleteUserPrivilege(localCloudUser.getAccountIdEncrypted());
                } else {
                    // An owner missing from the cloud list is kept and only logged.
                    logger.error("Cloud user list doesn't contains owner. List is {}", ToStringBuilder.reflectionToString(remoteCloudUsers));
                }
            }
        }

        // if cloud users in cloud does not exist in local db, add it to local
        if (!remoteMap.isEmpty()) {
            // Users present only on the cloud are saved locally with the observer role.
            logger.warn("Update new cloud users...");
            for (Map.Entry<String, CloudUser> entry : remoteMap.entrySet()) {
                CloudUser remoteCloudUser = entry.getValue();
                remoteCloudUser.setRole(roleService.getRoleByName("observer"));
                // Privileges for that id may already exist; the first one's site becomes lastSite,
                // otherwise lastSite stays unset.
                List<Privilege> userPrivilege = privilegeService.getUserPrivileges(remoteCloudUser.getAccountIdEncrypted());
                if (!CollectionUtils.isEmpty(userPrivilege)) {
                    remoteCloudUser.setLastSite(userPrivilege.get(0).getSiteName());
                }
                // Saved as built by toCloudUser, type included.
                cloudUserRepository.save(remoteCloudUser);
            }
        }
    }

    /**
     * check cloud users list. for each cloud user whose last update is older than {@literal USER_INFO_UPDATE_INTERVAL},
     * refresh the list asynchronously.
     *
     * @param cloudUserList
     */
    private void refreshStaleUsers(List<CloudUser> cloudUserList) {
        // A null or empty page queues nothing.
        if (CollectionUtils.isEmpty(cloudUserList)) {
            return;
        }

        for (CloudUser cloudUser : cloudUserList) {
            // Stale means lastUpdate plus 90,000 ms is earlier than now: lastUpdate 100,000 is
            // stale from t=190,001.
            if (cloudUser.getLastUpdate() + USER_INFO_UPDATE_INTERVAL < System.currentTimeMillis()) {
                logger.debug("Need update cloud users...");
                // One task is queued per stale user on the single background thread. Each takes
                // the shared lock, so it waits for any bind, unbind or user change in progress.
                getSingleExecutor().execute(() -> {
                    // any exception during update cloud user exception output as ERROR to be recognized
                    synchronized (LockRegistry.ApLockRegistry) {
                        try {
                            // Cloud access is checked again when the task runs, since it may have
                            // been switched off since the listing.
                            if (!cloudDeviceService.checkCloudAccessEnable()) {
                                return;
                            }
                            // Non-forced, so it returns at once if another update is still
                            // running.
                            updateCloudUsers(false);
                        } catch (Exception e) {
                            logger.error(e.toString(), e);
                        }
                    }
                });
            }
        }
    }

    /**
     * Handle a pending reset unbind flag stored in private data.
     */
    private OperationResponse handleResetUnbind() {
        // Only hardware controllers store a reset flag; software controllers always get SUCCESS.
        if (!CommonUtils.isSoftwareController()) {
            logger.debug("Check if reset unbind needed to handle.");
            // Succeeds only when private data holds reset=true together with an accountId.
            OperationResponse operationResponse = readResetData();
            if (operationResponse.success()) {
                JSONObject data = (JSONObject) operationResponse.getResult();

                // The stored id is RC4-encrypted by saveAccountIdWithReset and decrypted here for
                // the cloud call.
                String accountId = CloudHelper.decryptRc4(data.getString("accountId"));
                String deviceId = cloudDeviceService.getDeviceId();
                // Unbinds the previously stored account from the current device id.
                OperationResponse response = accountInterface.unbindDeviceWithAccountId(deviceId, accountId);
                logger.debug("Handle reset unbind errorCode is: {} | msg is: {}", response.getErrorCode(), response.getMsg());
                if (response.success()) {
                    // Wiping also clears private data, removing the reset flag so the unbind is
                    // not repeated.
                    deleteAllCloudUsers();
                    logger.info("Previous account is unbound.");
                    return CommonResponses.SUCCESS;
                } else {
                    switch (ResErrorCode.fromCode(response.getErrorCode())) {
                        // The flag is kept and the error returned, so the calling bind or binding
                        // check stops.
                        case CLOUD_DEVICE_ID_NOT_EXIST:
                            /* Hardware device, drop the message */
                            logger.error("Hardware Controller Device ID not exist!");
                            return response;
                        // The device now belongs to another account: that owner is adopted, which
                        // clears the flag, and SUCCESS lets the caller continue.
                        case CLOUD_DEVICE_BOUND_TO_OTHER_ACCOUNT:
                            //deviceId bound to another account, delete previous cloud users, update.
                            logger.info("Device binding another account.");
                            bindOwnerFromDevice(deviceId);
                            return CommonResponses.SUCCESS;
                        // Other failures keep the flag so the next bind or binding check retries.
                        default:
                            logger.info("Handle reset unbind errorCode is: {} | msg is: {}", response.getErrorCode(), response.getMsg());
                            return response;
                    }
                }
            }
            logger.debug("Finished reset unbind.");
        }
        // Also returned when no reset is pending.
        return CommonResponses.SUCCESS;
    }

    /**
     * Returns SUCCESS with the parsed JSON only when reset is true and accountId is present; every
     * other case returns FAILURE, which handleResetUnbind treats as nothing pending.
     */
    private OperationResponse readResetData() {
        if (CommonUtils.isSoftwareController()) {
            return CommonResponses.FAILURE;
        }

        logger.debug("Check reset: reading private data.");
        JSONObject json = null;
        OperationResponse dataReadingResponse = CloudHelper.readPrivateData();
        if (dataReadingResponse.success()) {
            String data = (String) dataReadingResponse.getResult();
            if (!StringUtil.isNull(data)) {
                try {
                    json = new JSONObject(data);
                } catch (JSONException e) {
                    logger.error("Check reset: Invalid reset data format. data: {}", data, e);
                    // Unparseable private data is cleared so the same error does not repeat on
                    // every check.
                    CloudHelper.clearPrivateData();
                    return CommonResponses.FAILURE;
                }
                if (JsonUtils.hasKey(json, "reset")) {
                    // A reset flag set to false means no unbind is pending.
                    boolean reset = json.getBoolean("reset");
                    logger.debug("Reset flag is {}.", reset);
                    if (reset && JsonUtils.hasKey(json, "accountId")) {
                        return new OperationResponse(ResErrorCode.SUCCESS, json);
                    }
                }
            } else {
                logger.debug("Check reset: private data is empty.");
            }
        } else {
            logger.error("Check reset: read private data failed, msg is: {}", dataReadingResponse.getMsg());
        }
        return CommonResponses.FAILURE;
    }

    /**
     * static synchronized ensures a single executor is created even with concurrent first callers;
     * its one thread runs queued tasks in submission order.
     */
    private static synchronized ExecutorService getSingleExecutor() {
        if (singleExecutor == null) {
            singleExecutor = Executors.newSingleThreadExecutor();
        }
        return singleExecutor;
    }

    /*
     check if force update, or start a new update if no one is in updating cloud users info.
     return true if force update or start a new update. return false if already got some one in updating.
     */
    private boolean tryStartUpdate(boolean forceUpdate) {
        // The check and the set happen under one lock; the volatile flag is cleared without the
        // lock in updateCloudUsers' finally block.
        synchronized (CLOUD_USER_UPDATE_LOCK) {
            if (forceUpdate || !CLOUD_USER_UPDATE_STATUS) {
                CLOUD_USER_UPDATE_STATUS = true;
                return true;
            }
            return false;
        }
    }

}
