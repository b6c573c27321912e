/*
 * Manages hotspot operator accounts. It validates and saves operators, ties them to site
 * privileges, lists them in a paged grid trimmed to the caller's sites, deletes them, and logs
 * them in through Shiro. Request-level methods pull the "params" object out of the request JSON
 * and delegate to addOperator, delOperByName or getOperByName. addOperator persists the operator,
 * then refreshes privileges via privilegeService, dropping the operator from
 * SessionPermissionRegistry first if the site set changed, and finally re-saves it with a
 * corrected lastSite. hotspotLogin records the session and role permissions in
 * SessionPermissionRegistry and binds the session to the operator's last site through SiteHolder.
 */
package com.elranex.eap.monitor.hotspot.service.impl;

import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.domain.account.Role;
import com.elranex.eap.domain.cloud.CloudUser;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.hotspot.Operator;
import com.elranex.eap.domain.site.Privilege;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.monitor.cloud.clouduser.repo.CloudUserRepository;
import com.elranex.eap.monitor.cloud.clouduser.session.CloudUserSessionUtil;
import com.elranex.eap.monitor.cloud.network.CloudHelper;
import com.elranex.eap.monitor.hotspot.repo.OperatorRepository;
import com.elranex.eap.monitor.hotspot.security.HotspotAuthToken;
import com.elranex.eap.monitor.hotspot.security.SessionPermissionRegistry;
import com.elranex.eap.monitor.hotspot.service.OperatorServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.user.constant.UserConstants;
import com.elranex.eap.user.service.PrivilegeServiceI;
import com.elranex.eap.user.service.RoleService;
import com.elranex.eap.user.service.UserService;
import com.elranex.eap.user.session.LoginStateChecker;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.validation.BeanValidator;
import com.elranex.eap.util.validation.InputValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.Validator;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component("operatorService")
public class OperatorService extends AbstractFilterService<Operator> implements OperatorServiceI {

    private static final Logger logger = LoggerFactory.getLogger(OperatorService.class);

    @Autowired
    private OperatorRepository operatorRepository;

    @Autowired
    private UserService userService;

    @Autowired
    private PrivilegeServiceI privilegeService;

    @Autowired
    private RoleService roleService;

    @Autowired
    private Validator validator;

    @Autowired
    private CloudUserRepository cloudUserRepository;

    @Override
    public boolean isNameExists(String name) {
        return operatorRepository.findByName(name) != null;
    }

    @Override
    public OperationResponse checkOperatorOverLimit(ControlType controlType, JSONObject param) {
        Map<String, Object> data = new HashMap<>(1);
        // The flag is true once 50 or more operators exist; for example, a count of 50 yields true
        // and 49 yields false.
        data.put("data", operatorRepository.count() >= 50);
        return new OperationResponse(ResErrorCode.SUCCESS, data);
    }

    @Override
    public OperationResponse addOperator(Operator operator, List<String> sites) {
        // Validation runs before any lookup, so a bad name or password returns INVALID_PARAMETER
        // with the validator's message and touches nothing stored.
        OperationResult result = validateOperator(operator);
        if (!result.isSuccess()) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER, result.getMessage(), result.getValue());
        }
        // The 50-operator cap applies only to new operators (no id); editing an existing one is
        // still allowed at the cap.
        if (operator.getId() == null && operatorRepository.count() >= 50) {
            logger.debug("operator num {} has reached maximum", operatorRepository.count());
            return new OperationResponse(ResErrorCode.OPERATOR_OVER_LIMIT);
        }
        // The role is fetched before branching because both paths pass it to refreshUserPrivileges
        // below, and new operators also store it.
        Role role = roleService.getRoleByName("operator");
        if(operator.getId() != null){
            // On update, only password and note are copied onto the stored record. Its name, role,
            // createdTime and lastSite are kept, and operator is reassigned so every later step
            // works on the stored entity.
            Operator oldOperator = operatorRepository.findOne(operator.getId());
            if(oldOperator == null){
                return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
            }
            oldOperator.setPassword(operator.getPassword());
            oldOperator.setNote(operator.getNote());
            operatorRepository.save(oldOperator);
            operator = oldOperator;
        }else{
            // A new name must be unused both among operators and among the user names that
            // userService knows.
            if(this.isNameExists(operator.getName())){
                return new OperationResponse(ResErrorCode.OPERATOR_ALREADY_EXISTS, String.format("Operator %s already existed.", operator.getName()), null);
            }
            if(userService.isUserNameExists(operator.getName())){
                return new OperationResponse(ResErrorCode.USER_NAME_ALREADY_EXISTS, String.format("name %s already existed.", operator.getName()), null);
            }
            // Creation time is stored in seconds, not milliseconds.
            operator.setCreatedTime(System.currentTimeMillis()/1000);
            operator.setRole(role);
            operator.setRoleName(role.getName());
            operatorRepository.save(operator);
        }

        // This comparison must run before refreshUserPrivileges. Afterwards the stored privileges
        // would already equal the new list, and a change could no longer be detected.
        if (isSiteListChanged(operator.getName(), sites)) {
            SessionPermissionRegistry.removeUser(operator.getName());
        }
        privilegeService.refreshUserPrivileges(operator.getName(), sites, role);
        // refresh operator lastSite
        List<Privilege> privileges = privilegeService.getUserPrivileges(operator.getName());
        if (CollectionUtils.isEmpty(privileges)) {
            operator.setLastSite(null);
        } else {
            int i = 0;
            for (; i < privileges.size(); i++) {
                // When lastSite is null, equals never matches, so the loop runs to the end and the
                // first site is chosen.
                if (privileges.get(i).getSiteName().equals(operator.getLastSite())) {
                    break;
                }
            }
            if (i == privileges.size()) {
                operator.setLastSite(privileges.get(0).getSiteName());
            }
        }
        // A second save is needed to persist the lastSite change; new operators were already saved
        // once above to exist before privileges are refreshed.
        operatorRepository.save(operator);
        return new OperationResponse(ResErrorCode.SUCCESS, String.format("Add Operator %s successfully.", operator.getName()), null);
    }

    /**
     * Whether the given sites differ from the sites the operator currently has privileges for.
     */
    private boolean isSiteListChanged(String operatorName, List<String> sites) {
        List<Privilege> oldPrivileges = privilegeService.getUserPrivileges(operatorName);
        if (CollectionUtils.isEmpty(sites) && CollectionUtils.isEmpty(oldPrivileges)) {
            return false;
        }
        // The isEmpty comparison comes first so that a null list short-circuits to true before
        // size() is called on it.
        if (CollectionUtils.isEmpty(sites) != CollectionUtils.isEmpty(oldPrivileges)
                || sites.size() != oldPrivileges.size()) {
            return true;
        }
        int matched = 0;
        for (Privilege privilege : oldPrivileges) {
            if (sites.contains(privilege.getSiteName())) {
                matched++;
            }
        }
        // Sizes are equal at this point, so the two conditions agree; the lists count as unchanged
        // only if every privilege site was found in the request.
        return !(matched == sites.size() && matched == oldPrivileges.size());
    }

    @Override
    public OperationResponse addOperator(Operator operator) {
        // Passes null sites, which isSiteListChanged treats as an empty list; the same null goes
        // to refreshUserPrivileges.
        return addOperator(operator, null);
    }

    /**
     * 移除网络运营商，同时将其访问权限也移除
     *
     * @param oper 网络运营商
     * @return 操作结果
     */
    @Override
    public OperationResponse delOperByName(String oper) {
        // Deletion removes the stored operator, then its SessionPermissionRegistry entry, then its
        // privileges; an unknown name returns OPERATOR_NOT_EXISTS and changes nothing.
        Operator operator = operatorRepository.findByName(oper);
        if (null == operator) {
            return new OperationResponse(ResErrorCode.OPERATOR_NOT_EXISTS, String.format("Observer %s not exists.", oper), null);
        }
        operatorRepository.delete(operator);
        SessionPermissionRegistry.removeUser(oper);
        privilegeService.deleteUserPrivilege(oper);
        return new OperationResponse(ResErrorCode.SUCCESS, String.format("Observer %s was deleted.", oper));
    }

    /**
     * 获取所有网络运营商列表
     *
     * @return 所有网络运营商列表
     */
    @Override
    public List<Operator> getAll() {
        // Returns null rather than an empty list when there are no operators, so callers must
        // check for null.
        Iterable<Operator> operators = operatorRepository.findAll();
        List<Operator> list = CollectionUtil.toList(operators);
        if (null != list && !list.isEmpty()) {
            return list;
        }
        return null;
    }

    @Override
    public Operator getOperByName(String name) {
        if (null == name) {
            return null;
        }
        return operatorRepository.findByName(name);
    }

    @Override
    public void deleteAll() {
        operatorRepository.deleteAll();
    }

    /**
     * 按照分页条件查找网络运营商列表
     *
     * @param queryPage 分页条件
     * @return 网络运营商列表
     */
    public List<Operator> getList(QueryPage queryPage) {
        // Each getList overload fills the missing arguments with null and ends in the
        // four-argument form; all of them return null for an empty result.
        List<Operator> list = getList(queryPage, null,null, null);
        if (null != list && !list.isEmpty()) {
            return list;
        }
        return null;
    }

    public List<Operator> getList(QueryPage queryPage, QuerySort querySort) {
        List<Operator> list = this.getList(queryPage, querySort, null, null);
        if (null != list && !list.isEmpty()) {
            return list;
        }
        return null;
    }

    public List<Operator> getList(QueryPage queryPage, List<QueryFilter> filters, List<QueryFilter> aggregateFilters) {
        List<Operator> list = getList(queryPage, null, filters, aggregateFilters);
        if (null != list && !list.isEmpty()) {
            return list;
        }
        return null;
    }

    public List<Operator> getList(QueryPage queryPage, QuerySort querySort, List<QueryFilter> filters,
                                  List<QueryFilter> aggregateFilters) {
        List<Operator> operators = operatorRepository.getByFilters(queryPage, querySort, filters, aggregateFilters);
        if (null != operators && !operators.isEmpty()) {
            return operators;
        }
        return null;
    }

    @Override
    public long count(List<QueryFilter> filters, List<QueryFilter> aggregateFilters) {
        // Counts by fetching every matching operator with no page or sort and taking the list
        // size.
        return operatorRepository.getByFilters(null, null, filters, aggregateFilters).size();
    }

    private OperationResult validateOperator(Operator operator) {
        if (null == operator) {
            return new OperationResult(false, "Illegal parameter.");
        }
        // Names must be alphanumeric with dashes, within the UserConstants length bounds.
        if (!InputValidator.isValidAlnumDash(operator.getName(), UserConstants.NAME_MIN_LENGTH, UserConstants.NAME_MAX_LENGTH)) {
            return new OperationResult(false, "Invalid user name.");
        }
        // An empty password skips the password rule; any other value must be alphanumeric within
        // the password length bounds.
        if (!operator.getPassword().equals("")
                && !InputValidator.isValidAlnum(operator.getPassword(), UserConstants.PASSWORD_MIN_LENGTH,
                UserConstants.PASSWORD_MAX_LENGTH)) {
            return new OperationResult(false, "Invalid password.");
        }
        return new OperationResult(true, String.format("Operator %s is valid.", operator.getName()));
    }

    @Override
    public OperationResponse getGridOperators(ControlType controlType, JSONObject param) {
        // Builds the grid from the query, then trims the page to operators that share a site with
        // the caller.
        JSONObject params = param.optJSONObject("params");
        if(params == null){
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }
        QueryData data = (QueryData) JSONObject.toBean(params, QueryData.class);

        // Appending ",_id" adds a tiebreak to the caller's sort; for example, "name" becomes
        // "name,_id". With no sort given, it falls back to _id descending. The original name is
        // put back on data before returning.
        String originSortName = data.getSortName();
        if (StringUtil.isEmpty(originSortName)) {
            data.setSortName("_id");
            data.setSortOrder("desc");
        } else {
            data.setSortName(originSortName + ",_id");
        }
        Grid grid = new Grid(data);
        // The search key is matched against the name, password and note fields.
        grid.initSearch(data.getSearchKey(), new String[] {
                "name",
                "password",
                "note",
        });
        // The total row count is taken from the query before the site filtering below removes any
        // rows.
        grid.setTotalRows(count(grid));
        List<Operator> operators = getList(grid);
        if (null == operators || operators.isEmpty()) {
            // there is no operators in db
            return new OperationResponse(ResErrorCode.SUCCESS, grid);
        }
        String name = null;
        Role role = null;
        // Local callers are identified by their Shiro principal. Cloud callers go from session id
        // to encrypted account id, and from there to a CloudUser; the encoded account id then
        // serves as the privilege-lookup name and the cloud user's role drives the admin check
        // below.
        if(controlType.equals(ControlType.LOCAL_WEB) || controlType.equals(ControlType.LOCAL_APP)) {
            name  = (String) (SecurityUtils.getSubject().getPrincipal());
        } else if (controlType.equals(ControlType.CLOUD_WEB) || controlType.equals(ControlType.CLOUD_APP)) {
            String sessionId = param.optString("cloudUserSessionId");
            if (StringUtil.isEmpty(sessionId)) {
                logger.warn("Failed to find sessionId in getCurrentCloudUserInfo");
                return CommonResponses.INVALID_REQUEST;
            }
            String encryptAccountId = CloudUserSessionUtil.getAccountId(sessionId);
            if (StringUtil.isEmpty(encryptAccountId)) {
                logger.warn("Failed to find accountId for session {}", sessionId);
                return CommonResponses.INVALID_REQUEST;
            }
            CloudUser cloudUser = cloudUserRepository.findByAccountIdEncrypted(CloudHelper.encodeSecret(encryptAccountId));
            if (cloudUser == null) {
                logger.warn("Failed to find user for accountId {}", CloudHelper.encodeSecret(encryptAccountId));
                return CommonResponses.INVALID_REQUEST;
            }

            role = cloudUser.getRole();
            name  = CloudHelper.encodeSecret(encryptAccountId);
        }else {
            logger.warn("Invalid controlType {}", controlType.getValue());
            return CommonResponses.INVALID_REQUEST;
        }
        List<String> userSiteNames = this.getUserSiteNames(name);
        // A caller with no sites gets the grid back without its data being set.
        if (null == userSiteNames || userSiteNames.isEmpty()) {
            // current user have no privilege.
            return new OperationResponse(ResErrorCode.SUCCESS, grid);
        }
        // Operators with no sites stay only for admins: the Shiro "admin" permission locally, or
        // "admin" in the cloud role's permissions. Other operators stay only if they share at
        // least one site with the caller. The remove(i--) call keeps the index on the element that
        // moves into the removed slot.
        for (int i = 0; i < operators.size(); i++) {
            List<String> operatorSiteNames = this.getUserSiteNames(operators.get(i).getName());
            if (null == operatorSiteNames || operatorSiteNames.isEmpty()) {
                if (controlType.equals(ControlType.LOCAL_WEB) || controlType.equals(ControlType.LOCAL_APP)) {
                    if (!SecurityUtils.getSubject().isPermitted("admin")) {
                        logger.debug("this is the blank site operator: " + operators.get(i));
                        operators.remove(i--);
                    }
                } else {
                    if(role == null || !role.getPermissions().contains("admin")) {
                        logger.debug("this is the blank site operator: " + operators.get(i));
                        operators.remove(i--);
                    }
                }
            } else {
                // Example: caller sites [A, B] and operator sites [C, A] stop at j = 1, so the
                // operator is kept; operator sites [C] end with j equal to the size, so it is
                // removed.
                int j = 0;
                for (; j < operatorSiteNames.size(); j++) {
                    if (userSiteNames.contains(operatorSiteNames.get(j))) {
                        break;
                    }
                }
                if (j == operatorSiteNames.size()) {
                    operators.remove(i--);
                }
            }
        }
        data.setSortName(originSortName);
        grid.setData(operators);
        return new OperationResponse(ResErrorCode.SUCCESS, grid);
    }
    
    @Override
    public OperationResponse getOperator(ControlType controlType, JSONObject param) {
        JSONObject params = param.optJSONObject("params");
        if(params == null){
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }
        // The operator is returned under SUCCESS even when no such name exists; the data is then
        // null.
        String operName = params.optString("operName", null);
        if(StringUtil.isEmpty(operName)){
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        return new OperationResponse(ResErrorCode.SUCCESS, getOperByName(operName));
    }

    @Override
    public OperationResponse saveOperator(ControlType controlType, JSONObject param) {
        JSONObject params = param.optJSONObject("params");
        if(params == null){
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }
        // selectedSites is read and stripped before toBean, so the array is not mapped onto
        // Operator. json-lib's getJSONArray throws when the key is missing.
        JSONArray selectedSites = params.getJSONArray("selectedSites");
        params.remove("selectedSites");

        Operator operator = (Operator) JSONObject.toBean(params, Operator.class);
        // Bean-constraint validation runs first; addOperator then applies its own name and
        // password rules.
        OperationResponse checkResult = BeanValidator.validate(validator, operator);
        if (!checkResult.success()) {
            return checkResult;
        }
        List<String> sites = new ArrayList<>();
        for (int i = 0; i < selectedSites.size(); i++) {
            sites.add(selectedSites.optString(i, null));
        }
        return addOperator(operator, sites);

    }

    @Override
    public OperationResponse deleteOperator(ControlType controlType, JSONObject param) {
        JSONObject params = param.optJSONObject("params");
        if(params == null){
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }
        // Names are deleted in order and processing stops at the first failure; operators deleted
        // before that point stay deleted.
        JSONArray operNames = params.getJSONArray("operNames");
        for(int i= 0;i<operNames.size();i++){
            OperationResponse response = delOperByName(operNames.getString(i));
            if(! response.success()){
                return response;
            }
        }
        return new OperationResponse(ResErrorCode.SUCCESS, "Operator was deleted.", null);

    }

    @Override
    public OperationResponse getHotspotLoginState(ControlType controlType, JSONObject param) {
        Map<String, Object> data = new HashMap<>();
        // Cloud callers always report logged in. Local callers with no principal report false.
        // Otherwise a local caller counts as logged in if the registry does not mark the session
        // invalid or LoginStateChecker reports it logged in.
        switch (controlType){
            case CLOUD_WEB:
            case CLOUD_APP:
                data.put("login",true);
                break;
            case LOCAL_WEB:
            case LOCAL_APP:
                Subject currentUser = SecurityUtils.getSubject();
                String username = (String) currentUser.getPrincipal();
                if(username == null){
                    data.put("login",false);
                    break;
                }
                String sessionId = (String) currentUser.getSession().getId();
                data.put("login", !SessionPermissionRegistry.isSessionInvalid(username,sessionId)
                        || LoginStateChecker.isLoggedIn(username, sessionId));
                break;
            default:
                logger.warn("Invalid controlType {}", controlType.getValue());
                data.put("login",false);
                break;
        }
        return new OperationResponse(ResErrorCode.SUCCESS, data);
    }

    @Override
    public OperationResponse hotspotLogin(ControlType controlType, JSONObject param) {
        JSONObject params = param.optJSONObject("params");
        if(params == null){
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }
        Operator operator = (Operator) JSONObject.toBean(params, Operator.class);
        if(operator == null){
            return CommonResponses.INVALID_PARAMS;
        }
        logger.debug("User name: {}", operator.getName());
        // Login accepts names of length 1 up to the maximum, which is looser than the minimum
        // length enforced when an operator is created.
        if (!InputValidator.isValidAlnumDash(operator.getName(), 1, UserConstants.NAME_MAX_LENGTH)) {
            return new OperationResponse(ResErrorCode.INVALID_OPERATOR_NAME);
        }
        Subject currentUser = SecurityUtils.getSubject();
        String hotspotSessionId = (String) currentUser.getSession().getId();
        logger.debug(" hotspot sessionid: {}", hotspotSessionId);
        // An already authenticated subject returns success at once, whatever name the request
        // carries.
        if (currentUser.getPrincipal() != null) {
            // already have logged-in user. judge current user
            if (currentUser.isAuthenticated()) {
                logger.debug("current subject is authenticated.");
                return new OperationResponse(ResErrorCode.SUCCESS, "Login with existed Operator successfully.", null);
            }
        }
        // An operator with no site privileges is refused before any credentials are checked.
        List<Privilege> userPrivileges = privilegeService.getUserPrivileges(operator.getName());
        if (CollectionUtils.isEmpty(userPrivileges)) {
            return new OperationResponse(ResErrorCode.OPERATOR_NO_PRIVILEGE);
        }
        // To login
        HotspotAuthToken token = new HotspotAuthToken(operator.getName(), operator.getPassword());
        // Any exception in this block maps to OPERATOR_LOGIN_FAILED, including one thrown after a
        // successful login by the registry calls or the operator lookup.
        try {
            currentUser.login(token);
            SessionPermissionRegistry.addSession(operator.getName(), hotspotSessionId);
            Operator loginOperator = getOperByName(operator.getName());
            SessionPermissionRegistry.addPermissions(loginOperator.getName(), loginOperator.getRole().getPermissions());
        } catch (Exception e) {
            return new OperationResponse(ResErrorCode.OPERATOR_LOGIN_FAILED);
        }
        // The operator is read again so the session is bound to its stored lastSite.
        SiteHolder.bindSessionSite(hotspotSessionId, getOperByName(operator.getName()).getLastSite());
        return new OperationResponse(ResErrorCode.SUCCESS, "Operator Login successfully.", null);
    }

    /**
     * 获取网络运营商的站点
     *
     * @param name 网络运营商名称
     * @return 网络运营商站点列表
     */
    private List<String> getUserSiteNames(String name) {
        // A null name returns null; otherwise a list of site names in privilege order, which may
        // be empty.
        if (null == name) {
            return null;
        }

        List<Privilege> list = privilegeService.getUserPrivileges(name);
        List<String> sites = new ArrayList<>();
        for (Privilege privilege : list) {
            sites.add(privilege.getSiteName());
        }
        return sites;
    }
}
