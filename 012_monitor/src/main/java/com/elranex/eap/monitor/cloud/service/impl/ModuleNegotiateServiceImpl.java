/*
 * Answers client requests for which UI and app modules to show, reading the module lists from
 * classpath JSON resources on every call. The UI query returns modules.json unchanged. The two app
 * queries bind appModules.json to AppModules, filter its ModuleInfo lists, and add flags that mark
 * actions as unsupported for the user's role. The role comes from findUserRole: it uses the cloud
 * user when the request carries an unexpired cloud session id, and otherwise the locally logged-in
 * Shiro user. Controller components are filtered by controller type, login kind and required
 * roles, while AP components are filtered by the AP's recorded data.
 */
package com.elranex.eap.monitor.cloud.service.impl;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elranex.eap.domain.account.Role;
import com.elranex.eap.domain.account.User;
import com.elranex.eap.domain.cloud.CloudUser;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.monitor.cloud.clouduser.session.CloudUserSessionUtil;
import com.elranex.eap.monitor.cloud.clouduser.repo.CloudUserRepository;
import com.elranex.eap.monitor.cloud.network.CloudHelper;
import com.elranex.eap.monitor.cloud.service.ModuleNegotiateService;
import com.elranex.eap.monitor.hotspot.service.OperatorServiceI;
import com.elranex.eap.monitor.monitor.service.impl.ApService;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.user.service.UserService;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description get modules from the json files modules.json and appModules.json, filter the app modules by the
 * current user's role and login type
 */
@Component("moduleNegotiateService")
public class ModuleNegotiateServiceImpl implements ModuleNegotiateService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModuleNegotiateServiceImpl.class);

    @Autowired
    private UserService userService;

    @Autowired
    private ApService apService;

    @Autowired
    private CloudUserRepository cloudUserRepository;

    @Autowired
    private OperatorServiceI operatorService;

    /**
     * These keys are only ever added to the response map with the value true; no method here sets
     * one to false. The first seven are set by putAppRoleRestrictions and the last five by
     * putApRoleRestrictions.
     */
    private static final String IS_EDIT_SITE_UNSUPPORTED = "isEditSiteUnsupported";
    private static final String IS_EDIT_OTHER_USERS_UNSUPPORTED = "isEditOtherUsersUnsupported";
    private static final String IS_EDIT_CURRENT_USER_ROLE_UNSUPPORTED = "isEditCurrentUserRoleUnsupported";
    private static final String IS_ADOPT_AP_UNSUPPORTED = "isAdoptAPUnsupported";
    private static final String IS_AP_BATCH_UPGRADE_UNSUPPORTED = "isAPBatchUpgradeUnsupported";
    private static final String IS_CLIENTS_BLOCK_UNSUPPORTED = "isClientsBlockUnsupported";
    private static final String IS_CLIENTS_UNBLOCK_UNSUPPORTED = "isClientsUnblockUnsupported";
    private static final String IS_AP_CONFIG_UNSUPPORTED = "isAPConfigUnsupported";
    private static final String IS_AP_LOCATE_UNSUPPORTED = "isAPLocateUnsupported";
    private static final String IS_AP_REBOOT_UNSUPPORTED = "isAPRebootUnsupported";
    private static final String IS_AP_UPGRADE_UNSUPPORTED = "isAPUpgradeUnsupported";
    private static final String IS_AP_FORGET_UNSUPPORTED = "isAPForgetUnsupported";

    //获取所有UI展示使用的模块
    @Override
    public OperationResponse getUIModules(ControlType controlType, JSONObject reqObj) {
        LOGGER.debug("getUIModules");
        // The resource is parsed on every call into an untyped Map and returned under "modules",
        // with no filtering by role or login.
        Map resultMap = JsonUtils.fromJson(this.getClass().getResourceAsStream("/json/modules.json"), Map.class);
        Map result = new HashMap();
        result.put("modules", resultMap);
        return new OperationResponse(ResErrorCode.SUCCESS, result);
    }

    @Override
    public OperationResponse getControllerComponentsInApp(ControlType controlType, JSONObject reqObj) {
        LOGGER.debug("Get app modules.");
        Map<String, Object> resMap = new HashMap<>();
        InputStream inputStream = this.getClass().getResourceAsStream("/json/appModules.json");
        AppModules appModules = JsonUtils.fromJson(inputStream, AppModules.class);
        // componentList is the controller-side list in appModules.json. getAPComponentsInApp reads
        // apComponentList from the same file.
        List<ModuleInfo> componentList = appModules.getComponentList();


        // 获取当前用户的角色
        String cloudUserSessionId = reqObj.optString("cloudUserSessionId");
        // optString yields an empty string when the id is absent. So a request without the id, or
        // with an expired session, is treated as a local login, and the role comes from the Shiro
        // subject.
        Boolean isCloudLogin = !StringUtil.isEmpty(cloudUserSessionId) && !CloudUserSessionUtil.isSessionExpired(cloudUserSessionId);
        LOGGER.debug("Is cloud login: {}.", isCloudLogin);
        Role role = findUserRole(isCloudLogin, cloudUserSessionId);
        // A null role covers both an unknown cloud account and a missing local user. In that case
        // nothing is filtered or flagged.
        if (role == null) {
            LOGGER.warn("Get app modules error, no user logged in.");
            return new OperationResponse(ResErrorCode.USER_NOT_LOGGED_IN);
        }

        LOGGER.debug("Role is {}.", role.getName());

        // 生成角色相关信息对象返回
        HashMap<String, Object> roleInfo = new HashMap<>();
        // The role id and name are returned to the client alongside the flags and the filtered
        // list.
        roleInfo.put("roleId", role.getId());
        roleInfo.put("roleName", role.getName());
        resMap.put("roleInfo", roleInfo);

        // 角色权限对项目组件的限制，包含有部分限制显示的功能
        putAppRoleRestrictions(resMap, role.getName());

        // 过滤需展示的组件
        List<ModuleInfo> filteredComponentList = componentList.stream()
                .filter(this::isCloudVisible)
                .filter(moduleInfo -> isVisibleForUser(moduleInfo, role, isCloudLogin))
                .filter(moduleInfo -> hasRequiredRole(moduleInfo, role))
                .collect(Collectors.toList());
        // 0：仅展示主控相关组件；1：仅展示AP相关组件；2：AP和主控相关组件都展示
        resMap.put("type", !CommonUtils.isSoftwareController() ? 0 : 1);
        // A module stays in the list only if all three filters pass, in this order: visible for
        // this controller type, visible for this kind of login, and allowed for the role. type is
        // 1 on a software controller and 0 otherwise.
        resMap.put("componentList", filteredComponentList);

        return new OperationResponse(ResErrorCode.SUCCESS, resMap);
    }

    /**
     * 获取AP配置时app中的组件
     * @return
     */
    @Override
    public OperationResponse getAPComponentsInApp(ControlType controlType, JSONObject reqObj) {
        JSONObject params = reqObj.getJSONObject("params");
        if (params == null) {
            return CommonResponses.INVALID_PARAMS;
        }

        // A missing apMac and an apMac set to JSON null are both rejected. json-lib stores
        // explicit nulls as JSONNull, so containsKey alone would not catch the second case.
        if (!params.containsKey("apMac") || params.get("apMac") instanceof JSONNull) {
            return CommonResponses.INVALID_PARAMS;
        }

        String apMac = params.getString("apMac");
        // An unknown MAC also gives INVALID_PARAMS, because the filters below need the Ap record.
        Ap ap = apService.getApByMac(apMac);
        if (ap == null) {
            return CommonResponses.INVALID_PARAMS;
        }

        LOGGER.debug("Get app AP components.");
        Map<String, Object> resMap = new HashMap<>();
        InputStream inputStream = this.getClass().getResourceAsStream("/json/appModules.json");
        AppModules appModules = JsonUtils.fromJson(inputStream, AppModules.class);
        List<ModuleInfo> componentList = appModules.getApComponentList();
        LOGGER.debug("Origin Modules: {}", JSONArray.fromObject(componentList).toString());
        // Led is always removed. Uplink and Downlink stay only when the AP's device misc data
        // passes CommonUtils.isMiscValid, and every other component is kept.
        componentList = componentList.stream().filter(moduleInfo -> isNotLedComponent(moduleInfo, ap))
                .filter(moduleInfo -> isApComponentSupported(moduleInfo, ap))
                .collect(Collectors.toList());
        resMap.put("componentList", componentList);

        // 获取当前用户的角色
        String cloudUserSessionId = reqObj.optString("cloudUserSessionId");
        Boolean isCloudLogin = !StringUtil.isEmpty(cloudUserSessionId) && !CloudUserSessionUtil.isSessionExpired(cloudUserSessionId);
        // The component list is built before the role lookup. Without a role the reply is
        // USER_ROLE_NOT_FOUND, not the USER_NOT_LOGGED_IN used for controller components.
        Role role = findUserRole(isCloudLogin, cloudUserSessionId);
        if (role == null) {
            return new OperationResponse(ResErrorCode.USER_ROLE_NOT_FOUND);
        }

        // Only an observer gets AP flags, and the list itself is not filtered by role.
        putApRoleRestrictions(resMap, role.getName());

        return new OperationResponse(ResErrorCode.SUCCESS, resMap);
    }

    /**
     * 获取当前登录用户的角色
     * @param cloudUserSessionId
     * @return 角色实例，不存在则返回null
     */
    private Role findUserRole(boolean isCloudLogin, String cloudUserSessionId) {
        // The cloud path gets the account id from the session, encodes it with
        // CloudHelper.encodeSecret, and looks up the cloud user by that encoded value.
        if (isCloudLogin) {
            String accountIdByLocalSession = CloudUserSessionUtil.getAccountId(cloudUserSessionId);
            String accountIdEncrypt = CloudHelper.encodeSecret(accountIdByLocalSession);
            CloudUser cloudUser = cloudUserRepository.findByAccountIdEncrypted(accountIdEncrypt);
            if (cloudUser != null) {
                return cloudUser.getRole();
            }
        } else {
            // The local path casts the Shiro principal to a String user name and fetches that
            // user.
            String username = (String) SecurityUtils.getSubject().getPrincipal();
            User user = userService.getUserByName(username);
            if (user != null) {
                return user.getRole();
            }
        }
        LOGGER.warn("Failed to get user role.");
        return null;
    }

    /**
     * 是否在云状态下可显示
     * @param moduleInfo
     * @return
     */
    private boolean isCloudVisible(ModuleInfo moduleInfo) {
        if (moduleInfo == null) {
            return false;
        }
        // A module with cloudKey set is kept only on a software controller. For example, cloudKey
        // true on any other controller type drops the module, while cloudKey false keeps it
        // everywhere.
        return CommonUtils.isSoftwareController() || !moduleInfo.getCloudKey();
    }

    /**
     * 判断当前用户是否展示此模块
     * @param moduleInfo
     * @param role
     * @return
     */
    private boolean isVisibleForUser(ModuleInfo moduleInfo, Role role, Boolean isCloudLogin) {
        if (moduleInfo == null) {
            return false;
        }

        // This check comes first, so the "User" module reaches a cloud-logged-in administrator
        // even when it is marked cloudUnsupported. For other roles the module falls through to the
        // next check.
        if ("User".equals(moduleInfo.getId()) && isCloudLogin && "administrator".equals(role.getName())) {
            /*
            如果是从云端下发，则只有管理员才显示“用户管理”
             */
            return true;
        }

        // cloudUnsupported hides modules only for cloud logins. A local login sees every module
        // this filter is given.
        if (isCloudLogin && moduleInfo.getCloudUnsupported()) {
            /*
            如果是从云端下发，则根据配置文件判断是否展示。值为true时不展示。
             */
            return false;
        }

        return true;
    }

    /**
     * 判断当前角色是否可查看页面
     * @param moduleInfo
     * @param role
     * @return
     */
    private boolean hasRequiredRole(ModuleInfo moduleInfo, Role role) {
        if (moduleInfo == null || role == null) {
            return false;
        }

        List<String> roleList = moduleInfo.getRoleRequired();
        // A null or empty roleRequired puts no limit on the module. Otherwise the role name is
        // lowercased with Locale.ROOT before matching, so a role "Observer" matches an entry
        // "observer", but an entry written in capitals never matches.
        return (roleList == null || roleList.isEmpty()) || roleList.contains(role.getName().toLowerCase(Locale.ROOT));
    }

    /**
     * 是否展示AP配置时候所需筛选的组件
     * @param moduleInfo
     * @param ap
     * @return
     */
    private boolean isApComponentSupported(ModuleInfo moduleInfo, Ap ap) {
        if (moduleInfo == null || ap == null) {
            return false;
        }

        boolean isDeviceMiscValid = CommonUtils.isMiscValid(ap.getDeviceMisc());
        // Only the Uplink and Downlink ids depend on the misc check. getId must be non-null,
        // because equals is called on it.
        return (!moduleInfo.getId().equals("Uplink") && !moduleInfo.getId().equals("Downlink")) || isDeviceMiscValid;
    }

    /**
     * 是否展示Led
     * @param moduleInfo
     * @param ap
     * @return
     */
    private boolean isNotLedComponent(ModuleInfo moduleInfo, Ap ap) {
        if (moduleInfo == null || ap == null) {
            return false;
        }
        // Drops the Led component for every AP. The AP argument only guards against null.
        return !moduleInfo.getId().equals("Led");
    }

    private Map<String, Object> putAppRoleRestrictions(Map<String, Object> resMap, String roleName) {
        if (resMap == null) {
            return null;
        }

        // Switching on a null role name throws NullPointerException. Names are matched
        // case-sensitively, unlike in hasRequiredRole. An observer gets the operator's three edit
        // flags plus four more, for adopting APs, batch upgrading, and blocking or unblocking
        // clients. An administrator gets none, and an unknown name only logs a warning.
        switch (roleName) {
            case "operator":
                resMap.put(IS_EDIT_SITE_UNSUPPORTED, true);
                resMap.put(IS_EDIT_OTHER_USERS_UNSUPPORTED, true);
                resMap.put(IS_EDIT_CURRENT_USER_ROLE_UNSUPPORTED, true);
                break;
            case "observer":
                resMap.put(IS_EDIT_SITE_UNSUPPORTED, true);
                resMap.put(IS_EDIT_OTHER_USERS_UNSUPPORTED, true);
                resMap.put(IS_EDIT_CURRENT_USER_ROLE_UNSUPPORTED, true);
                resMap.put(IS_ADOPT_AP_UNSUPPORTED, true);
                resMap.put(IS_AP_BATCH_UPGRADE_UNSUPPORTED, true);
                resMap.put(IS_CLIENTS_BLOCK_UNSUPPORTED, true);
                resMap.put(IS_CLIENTS_UNBLOCK_UNSUPPORTED, true);
                break;
            case "administrator":
                break;
            default:
                // should not happen
                LOGGER.warn("Role name wrong when handling app modules.");
        }
        return resMap;
    }

    private Map<String, Object> putApRoleRestrictions(Map<String, Object> resMap, String roleName) {
        if (resMap == null) {
            return null;
        }

        // Only observer adds flags, covering AP config, locate, reboot, upgrade and forget.
        // Administrator, operator and any other name add none and log nothing.
        switch (roleName) {
            case "administrator":
                break;
            case "operator":
                break;
            case "observer":
                resMap.put(IS_AP_CONFIG_UNSUPPORTED, true);
                resMap.put(IS_AP_LOCATE_UNSUPPORTED, true);
                resMap.put(IS_AP_REBOOT_UNSUPPORTED, true);
                resMap.put(IS_AP_UPGRADE_UNSUPPORTED, true);
                resMap.put(IS_AP_FORGET_UNSUPPORTED, true);
        }
        return resMap;
    }

    /**
     * Bound by JsonUtils from appModules.json. The two lists are the sources for
     * getControllerComponentsInApp and getAPComponentsInApp.
     */
    public static class AppModules {
        private List<ModuleInfo> componentList;

        private List<ModuleInfo> apComponentList;

        public List<ModuleInfo> getComponentList() {
            return componentList;
        }

        public void setComponentList(List<ModuleInfo> componentList) {
            this.componentList = componentList;
        }

        public List<ModuleInfo> getApComponentList() {
            return apComponentList;
        }

        public void setApComponentList(List<ModuleInfo> apComponentList) {
            this.apComponentList = apComponentList;
        }
    }

    /**
     * 模块信息类
     */
    public static class ModuleInfo {

        private String id;

        private int ver;
        /**
         * 是否为云状态下期望的模块
         * 默认为false，在app模块配置文件中映射为cloudKey
         */
        @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
        private boolean cloudKey;

        /**
         * 此项为白名单，表示不需要展示的云端模块
         * 模块信息类里如果配置了此项，则只用于指明是否是某类云端模块，并不对权限等其他部分产生影响
         */
        @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
        private boolean cloudUnsupported = false;

        @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
        private List<String> roleRequired; // 角色符合列表中任一角色，则给权限

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public int getVer() {
            return ver;
        }

        public void setVer(int ver) {
            this.ver = ver;
        }

        @JsonIgnore
        public boolean getCloudKey() {
            return cloudKey;
        }

        @JsonProperty
        public void setCloudKey(boolean cloudKey) {
            this.cloudKey = cloudKey;
        }

        @JsonIgnore
        public boolean getCloudUnsupported() {
            return cloudUnsupported;
        }

        @JsonProperty
        public void setCloudUnsupported(boolean cloudUnsupported) {
            this.cloudUnsupported = cloudUnsupported;
        }

        @JsonIgnore
        public List<String> getRoleRequired() {
            return roleRequired;
        }

        @JsonProperty
        public void setRoleRequired(List<String> roleRequired) {
            this.roleRequired = roleRequired;
        }
    }

}
