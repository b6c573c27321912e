/*
 * Stores and serves per-site free-authentication policies, turning JSON requests into
 * FreeAuthenticationPolicy entities and turning stored entities back into AuthenticationPolicyInfo
 * views. addPolicy and modifyPolicy validate the request, copy its fields with applyPolicyInfo and
 * then call saveFreeAuthenticationPolicy. Saves and deletes also build a PortalFreePolicyConfig
 * through the config factory and hand it to recordService.refreshRecord under
 * "portalFreePolicyConfig", using code 1 for new or re-created policies, 2 for deletions and 3 for
 * plain edits. Most operations read the current site from SiteHolder's thread value, so callers
 * must set it first. stackUpPolicy and stackOffPolicy keep a reference count in stackHeight and
 * delete the policy once it would drop below 2.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.domain.eapsetting.PortalFreePolicyConfig;
import com.elranex.eap.domain.globalsetting.FreeAuthenticationPolicy;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryFilter.FilterType;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.monitor.globalsetting.model.AuthenticationPolicyInfo;
import com.elranex.eap.monitor.globalsetting.repo.FreeAuthenticationRepository;
import com.elranex.eap.monitor.globalsetting.repo.MongoSequenceRepository;
import com.elranex.eap.monitor.globalsetting.service.EapConfigFactory;
import com.elranex.eap.monitor.globalsetting.service.FreeAuthPolicyService;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.validation.BeanValidator;
import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.monitor.record.service.RecordService;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.common.lock.LockRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.validation.Validator;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * The four getList overloads and count all delegate to the repository's getByFilters, each passing
 * null for the arguments it does not take.
 */
@Component("freeAuthenticationService")
public class FreeAuthenticationService extends AbstractFilterService<FreeAuthenticationPolicy> implements FreeAuthPolicyService {

    /**
     * Holds the policies; lookups here are by id, site, type and name.
     */
    @Autowired
    private FreeAuthenticationRepository freeAuthenticationRepository;

    /**
     * Builds PortalFreePolicyConfig objects from an operation code, a list of policy ids and the
     * original policy name; deleteAll also uses it to flush pending config.
     */
    @Autowired
    private EapConfigFactory portalFreePolicyConfigService;

    /**
     * Supplies the integer id given to each newly created policy, drawn from the
     * "freeAuthenticationPolicy" sequence.
     */
    @Autowired
    private MongoSequenceRepository mongoSequenceRepository;

    /**
     * Receives every config record built here, always under the record name
     * "portalFreePolicyConfig".
     */
    @Autowired
    private RecordService recordService;

    /**
     * Passed to BeanValidator to check incoming AuthenticationPolicyInfo beans before they are
     * applied.
     */
    @Autowired
    private Validator validator;

    private static final Logger logger = LoggerFactory.getLogger(FreeAuthenticationService.class);

    /**
     * Used only to confirm that the thread's site exists before a save.
     */
    @Autowired
    private SiteRepository siteRepository;

    /**
     * 获取所有免认证策略
     */
    @Override
    public List<FreeAuthenticationPolicy> getAll() {
        // No site filter is applied here, unlike getAllBySite, so policies of every site are
        // returned.
        Iterable<FreeAuthenticationPolicy> reps = freeAuthenticationRepository.findAll();
        return CollectionUtil.toList(reps);
    }

    /**
     * 新增或修改免认证策略
     */
    @Override
    public OperationResponse saveFreeAuthenticationPolicy(FreeAuthenticationPolicy fap,
            boolean needRefreshFreeAuthenticationPolicyConfig) {
        if (fap == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }

        // The site comes from the calling thread; with no site set, nothing is saved and
        // SITE_NOT_EXIST is returned.
        String site = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(site)) {
            logger.warn("Invalid site.");
            return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
        }

        // 下发配置的操作类型代码
        Integer operationType = 3;
        // Stays empty for new policies and is filled with the stored name on edits; it goes to the
        // config factory together with the operation code.
        String originPolicyName = "";
        List<String> ids = new ArrayList<>();

        // Holding the per-site lock makes the limit check, the duplicate-name check and the save
        // one step, so two concurrent adds in the same site cannot both pass the count check.
        synchronized (LockRegistry.getLock(site)) {
            if (siteRepository.findBySiteName(site) == null) {
                logger.warn("Site {} doesn't exist.", site);
                // Drops the registry entry for a site that no longer exists before returning.
                LockRegistry.removeLock(site);
                return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }
            // 超过最大免认证数时返回错误
            if (fap.getId() == null
                    && fap.getType().equals(PortalType.USER.getCode())
                    && freeAuthenticationRepository.countByTypeAndSite(PortalType.USER.getCode(), site) >= CommonResponses.MAX_FREE_AUTH_POLICY_COUNT) {
                // The limit applies only to new USER-type policies; edits and other types are
                // never counted against it. For example, a new USER policy is refused once the
                // site already holds MAX_FREE_AUTH_POLICY_COUNT of them.
                return new OperationResponse(ResErrorCode.FREE_AUTH_POLICY_LIMIT_EXCEEDED);
            }

            // Name uniqueness is checked within the site and ignores FACEBOOK-type policies.
            FreeAuthenticationPolicy policyWithSameName =
                    freeAuthenticationRepository.findByNameAndSiteAndTypeNot(fap.getName(), site,
                    PortalType.FACEBOOK.getCode());
            // Re-saving a policy under its own name passes because the ids match; a new policy has
            // a null id, so any same-name hit counts as a conflict.
            if (policyWithSameName != null && !policyWithSameName.getId().equals(fap.getId())
                    && fap.getType().equals(PortalType.USER.getCode())) {
                return new OperationResponse(ResErrorCode.NAME_ALREADY_EXISTS,
                        String.format("Policy with name '%s' is already existed.",
                        policyWithSameName.getName()), null);
            }

            // Stamps the site and an integer sequence id onto a new policy; its string id is read
            // back from fap after the save below.
            if (fap.getId() == null) {
                operationType = 1;

                fap.setSite(site);
                fap.setIdInt(mongoSequenceRepository.getSequenceStartNumber("freeAuthenticationPolicy"));
            } else {
                FreeAuthenticationPolicy originPolicy = freeAuthenticationRepository.findOne(fap.getId());
                if (originPolicy != null) {
                    originPolicyName = originPolicy.getName();
                    // A change of match mode first sends a delete config (code 2) for the old
                    // entry and then switches to code 1, so the device gets the policy as a fresh
                    // one.
                    if (!originPolicy.getMatchMode().equals(fap.getMatchMode()) && needRefreshFreeAuthenticationPolicyConfig) {
                        PortalFreePolicyConfig deleteConfig =
                                portalFreePolicyConfigService.createPortalFreePolicyConfig(2,
                                Arrays.asList(fap.getId()), null);
                        recordService.refreshRecord("portalFreePolicyConfig", deleteConfig);
                        operationType = 1;
                    }
                }
            }

            SiteHolder.setThreadSite(site);
            freeAuthenticationRepository.save(fap);
        }
        // The read-back happens after the lock is released; if the policy is not found,
        // OPERATION_FAILED is returned even though save was called.
        FreeAuthenticationPolicy policy = freeAuthenticationRepository.findOne(fap.getId());
        if (policy == null) {
            return new OperationResponse(ResErrorCode.OPERATION_FAILED);
        }
        ids.add(fap.getId());
        // Without a refresh request the policy is only persisted and no config record is sent.
        if (!needRefreshFreeAuthenticationPolicyConfig) {
            return CommonResponses.SUCCESS_RESPONSE;
        }
        // Example: a new policy yields code 1, ids holding the new id and an empty original name;
        // an edit that keeps the match mode yields code 3 and the previous name.
        PortalFreePolicyConfig config = portalFreePolicyConfigService.createPortalFreePolicyConfig(
                operationType, ids, originPolicyName);
        recordService.refreshRecord("portalFreePolicyConfig", config);

        return CommonResponses.SUCCESS_RESPONSE;
    }

    /**
     * 删除免认证策略
     */
    @Override
    public OperationResponse delPolicy(String fapId) {
        if (fapId == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        Integer operationType = 2;
        List<String> ids = new ArrayList<>();
        ids.add(fapId);
        // The delete config is built before the deletion but is only sent if the policy is really
        // gone afterwards.
        PortalFreePolicyConfig config = portalFreePolicyConfigService.createPortalFreePolicyConfig(
                operationType, ids, null);

        String site = SiteHolder.getThreadSite();
        SiteHolder.setThreadSite(site);
        freeAuthenticationRepository.delete(fapId);

        // The lookup after delete confirms removal; if the policy still exists, no config is sent
        // and OPERATION_FAILED is returned.
        FreeAuthenticationPolicy policy = freeAuthenticationRepository.findOne(fapId);
        if (policy == null) {
            recordService.refreshRecord("portalFreePolicyConfig", config);
            return CommonResponses.SUCCESS_RESPONSE;
        } else {
            return new OperationResponse(ResErrorCode.OPERATION_FAILED);
        }
    }

    /**
     * 根据id查询免认证策略
     */
    @Override
    public FreeAuthenticationPolicy getPolicy(String currentId) {
        // Looks up by id alone, with no site check.
        return freeAuthenticationRepository.findOne(currentId);
    }

    /**
     * An empty result is turned into null, so callers of every overload must check for null rather
     * than for an empty list.
     */
    public List<FreeAuthenticationPolicy> getList(QueryPage qp) {
        List<FreeAuthenticationPolicy> resPolicyList = freeAuthenticationRepository.getByFilters(
                qp, null, null, null);
        if (resPolicyList == null || resPolicyList.isEmpty()) {
            return null;
        }
        return resPolicyList;
    }

    /**
     * Same as the overload above, with sorting passed through.
     */
    public List<FreeAuthenticationPolicy> getList(QueryPage qp, QuerySort qs) {
        List<FreeAuthenticationPolicy> resPolicyList = freeAuthenticationRepository.getByFilters(
                qp, qs, null, null);
        if (resPolicyList == null || resPolicyList.isEmpty()) {
            return null;
        }
        return resPolicyList;
    }

    /**
     * Same null-for-empty rule, with filters and search filters but no sort.
     */
    public List<FreeAuthenticationPolicy> getList(QueryPage qp, List<QueryFilter> filters,
            List<QueryFilter> searchFilters) {
        List<FreeAuthenticationPolicy> resPolicyList = freeAuthenticationRepository.getByFilters(
                qp, null, filters, searchFilters);
        if (resPolicyList == null || resPolicyList.isEmpty()) {
            return null;
        }
        return resPolicyList;
    }

    /**
     * Full form; all arguments go straight to getByFilters.
     */
    public List<FreeAuthenticationPolicy> getList(QueryPage qp, QuerySort qs,
            List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        List<FreeAuthenticationPolicy> resPolicyList = freeAuthenticationRepository.getByFilters(
                qp, qs, filters, searchFilters);
        if (resPolicyList == null || resPolicyList.isEmpty()) {
            return null;
        }
        return resPolicyList;
    }

    @Override
    public long count(List<QueryFilter> filters, List<QueryFilter> searchFilters) {

        // Fetches every matching row with no paging and counts them in memory.
        List<FreeAuthenticationPolicy> resPolicyList = freeAuthenticationRepository.getByFilters(
                null, null, filters, searchFilters);
        return resPolicyList.size();
    }

    @Override
    public boolean deleteAll() {
        // Pending config is flushed before the policies of all sites are wiped.
        portalFreePolicyConfigService.flushPendingConfig();
        freeAuthenticationRepository.deleteAll();
        return true;
    }

    @Override
    public void deleteBySite() {
        // Deletes only the thread site's policies and sends no config records for them.
        String site = SiteHolder.getThreadSite();
        List<FreeAuthenticationPolicy> fapList = freeAuthenticationRepository.findBySiteOrderByIdAsc(site);
        if (!CollectionUtils.isEmpty(fapList)) {
            freeAuthenticationRepository.delete(fapList);
        }

    }

    @Override
    public List<FreeAuthenticationPolicy> getAllBySite(String site) {
        // Results come back in ascending id order.
        List<FreeAuthenticationPolicy> fapList = freeAuthenticationRepository.findBySiteOrderByIdAsc(site);
        return fapList;
    }

    /**
     * 获取当前站点下某类型的所有自动生成的策略
     * @param type the code of portal type
     * @return list of policy
     */
    @Override
    public List<FreeAuthenticationPolicy> getAutoGeneratedPolicy(Integer type) {
        // Scoped to the thread's site; the type argument is matched exactly.
        String site = SiteHolder.getThreadSite();
        return freeAuthenticationRepository.findByTypeAndSite(type, site);
    }

    /**
     * 为策略增加stackHeight
     */
    @Override
    public void stackUpPolicy(FreeAuthenticationPolicy fap) {
        // A missing height counts as 1, so the first stack-up stores 2; after that each call adds
        // one, for example 2 becomes 3.
        Integer stackHeight = fap.getStackHeight();
        if (stackHeight == null) {
            stackHeight = 1;
        }
        fap.setStackHeight(stackHeight + 1);
        freeAuthenticationRepository.save(fap);
    }

    /**
     * 为策略减少stackHeight，stackHeight不大于1时删除该策略
     */
    @Override
    public void stackOffPolicy(String sourceId) {
        // An unknown id is ignored.
        FreeAuthenticationPolicy fap = freeAuthenticationRepository.findOne(sourceId);
        if (fap == null) {
            return;
        }
        // A height of 3 becomes 2 and is saved; a height of 1 or null deletes the policy through
        // delPolicy, which also sends the delete config.
        if (fap.getStackHeight() != null && fap.getStackHeight() > 1) {
            fap.setStackHeight(fap.getStackHeight() - 1);
            freeAuthenticationRepository.save(fap);
        } else {
            delPolicy(sourceId);
        }
    }

    /**
     * 是否相同的免认证策略
     */
    @Override
    public boolean isIdenticalFreeAuthPolicy(FreeAuthenticationPolicy fap, FreeAuthenticationPolicy fap2) {
        // Mode 0 policies match on source and destination IP ranges, source MAC and port; mode 1
        // policies match on URL alone. Any other mode, or differing modes, gives false. Name,
        // enable flag and type are never compared.
        if (fap.getMatchMode().equals(0) && fap.getMatchMode().equals(fap2.getMatchMode())
                && equalsNullableString(fap.getSourceIpRange(), fap2.getSourceIpRange())
                && equalsNullableString(fap.getDestinationIpRange(), fap2.getDestinationIpRange())
                && equalsNullableString(fap.getSourceMac(), fap2.getSourceMac())
                && equalsNullableInteger(fap.getPort(), fap2.getPort())) {
            return true;
        } else if (fap.getMatchMode().equals(1)
                && fap.getMatchMode().equals(fap2.getMatchMode())
                && equalsNullableString(fap.getUrl(), fap2.getUrl())) {
            return true;
        }
        return false;
    }

    /**
     * 将获取当前站点下所有普通Portal生成的策略（按id顺序）,重命名为 Portal Policy N
     */
    @Override
    public void updateAutoGeneratedPolicyName() {
        // Only GENERAL_PORTAL policies of the thread's site are renamed, in ascending id order.
        String site = SiteHolder.getThreadSite();
        List<FreeAuthenticationPolicy> policyList =
                freeAuthenticationRepository.findByTypeAndSiteOrderByIdAsc(PortalType.GENERAL_PORTAL.getCode(), site);
        if (policyList != null) {
            // Example: three policies become "Portal Policy 1", "Portal Policy 2" and "Portal
            // Policy 3", each saved separately.
            int count = 1;
            for (FreeAuthenticationPolicy p : policyList) {
                p.setName(String.format("%s %d",
                        "Portal Policy", count++));
                freeAuthenticationRepository.save(p);
            }
        }

    }

    /**
     * 获取免认证策略列表
     */
    @Override
    public OperationResponse getGridPolicy(ControlType controlType, JSONObject reqJObj) {
        // Each JSON handler below requires a "params" object and returns INVALID_REQUEST_RESPONSE
        // without it.
        JSONObject params = reqJObj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_REQUEST_RESPONSE;
        }
        QueryData queryData = (QueryData) JSONObject.toBean(params, QueryData.class);
        if (queryData == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        // Sorts by id when the request names no sort field.
        if (StringUtil.isEmpty(queryData.getSortName())) {
            queryData.setSortName("id");
        }
        Grid grid = new Grid(queryData);
        // search key
        String searchKey = queryData.getSearchKey();
        // The search key is matched against name and sourceMac.
        grid.initSearch(searchKey, new String[]{"name", "sourceMac"});
        // filter
        QueryFilter filter = new QueryFilter("type", PortalType.FACEBOOK.getCode(), FilterType.lt);
        List<QueryFilter> filters = new ArrayList<>();
        filters.add(filter);
        // The total comes from count, which gets the filters directly, so it does not matter that
        // they are set on the grid only afterwards.
        grid.setTotalRows(count(filters, grid.getSearchFilters()));
        grid.setFilters(filters);

        //query
        List<FreeAuthenticationPolicy> freeAuthenticationPolicyList = getList(grid);
        if (freeAuthenticationPolicyList != null && !freeAuthenticationPolicyList.isEmpty()) {
            // 将其对象转化为映射FreeAuthentication
            List<AuthenticationPolicyInfo> authenticationPolicyInfoList = new ArrayList<>();
            // The row index is 1-based across pages; for example, page 3 with 10 rows per page
            // starts at 21.
            int index = (queryData.getCurrentPage() - 1) * queryData.getCurrentPageSize() + 1;
            for (FreeAuthenticationPolicy freeAuthenticationPolicy : freeAuthenticationPolicyList) {
                // FACEBOOK rows are skipped and do not use up an index.
                if (freeAuthenticationPolicy.getType().equals(PortalType.FACEBOOK.getCode())) {
                    continue;
                }
                AuthenticationPolicyInfo info = new AuthenticationPolicyInfo();
                info.setIndex(index++);
                info.setId(freeAuthenticationPolicy.getId());
                info.setName(freeAuthenticationPolicy.getName());
                info.setEnable(freeAuthenticationPolicy.getEnable());
                info.setType(freeAuthenticationPolicy.getType());
                info.setMatchMode(freeAuthenticationPolicy.getMatchMode());
                if (freeAuthenticationPolicy.getMatchMode() == 0) {
                    if (!StringUtil.isEmpty(freeAuthenticationPolicy.getDestinationIpRange())) {
                        String destinationIpRange[] = freeAuthenticationPolicy.getDestinationIpRange().split("/");
                        // Needs a "/" in the stored value, which applyPolicyInfo always writes
                        // when it stores a non-empty range.
                        String destinationIp = toNetworkAddress(destinationIpRange[0], Integer.valueOf(Integer.parseInt(destinationIpRange[1])));
                        if (Integer.parseInt(destinationIpRange[1]) == 0) {
                            info.setDestinationIpRange("");
                        } else {
                            info.setDestinationIpRange(destinationIp + "/" + Integer.parseInt(destinationIpRange[1]));
                        }

                    }
                    if (!StringUtil.isEmpty(freeAuthenticationPolicy.getSourceIpRange())) {
                        String sourceIpRange[] = freeAuthenticationPolicy.getSourceIpRange().split("/");
                        String sourceIp = toNetworkAddress(sourceIpRange[0], Integer.valueOf(Integer.parseInt(sourceIpRange[1])));
                        if (Integer.parseInt(sourceIpRange[1]) == 0) {
                            info.setSourceIpRange("");
                        } else {
                            info.setSourceIpRange(sourceIp + "/" + Integer.parseInt(sourceIpRange[1]));
                        }
                    }
                    info.setPort(freeAuthenticationPolicy.getPort());
                    info.setSourceMac(freeAuthenticationPolicy.getSourceMac());
                } else {
                    info.setUrl(freeAuthenticationPolicy.getUrl());
                }
                authenticationPolicyInfoList.add(info);
            }
            grid.setData(authenticationPolicyInfoList);
            return new OperationResponse(ResErrorCode.SUCCESS, grid);
        } else {
            // With no rows, the grid still carries its total and filters but no data.
            return new OperationResponse(ResErrorCode.SUCCESS, grid);
        }
    }

    /**
     * 获取免认证策略详情
     */
    @Override
    public OperationResponse getPolicy(ControlType controlType, JSONObject reqJObj) {
        // Unlike the grid view, the detail view returns IP and prefix as separate fields.
        JSONObject params = reqJObj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_REQUEST_RESPONSE;
        }
        String policyId = params.optString("policyId");
        if (StringUtil.isEmpty(policyId)) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        FreeAuthenticationPolicy freeAuthenticationPolicy = getPolicy(policyId);
        if (freeAuthenticationPolicy == null) {
            // An unknown policy id is reported as INVALID_PARAMETER.
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        AuthenticationPolicyInfo info = new AuthenticationPolicyInfo();
        info.setId(policyId);
        info.setEnable(freeAuthenticationPolicy.getEnable());
        info.setName(freeAuthenticationPolicy.getName());
        info.setMatchMode(freeAuthenticationPolicy.getMatchMode());
        if (freeAuthenticationPolicy.getMatchMode() == 0) {
            info.setPort(freeAuthenticationPolicy.getPort());
            info.setSourceMac(freeAuthenticationPolicy.getSourceMac());
            if (!StringUtil.isEmpty(freeAuthenticationPolicy.getDestinationIpRange())) {
                String destinationIpRange[] = freeAuthenticationPolicy.getDestinationIpRange().split("/");
                String destinationIp = toNetworkAddress(destinationIpRange[0], Integer.valueOf(Integer.parseInt(destinationIpRange[1])));
                if (Integer.parseInt(destinationIpRange[1]) == 0) {
                    // A prefix of 0 is shown as an empty IP with a null prefix.
                    info.setDestinationIp("");
                    info.setDestinationRange(null);
                } else {
                    info.setDestinationIp(destinationIp);
                    info.setDestinationRange(Integer.parseInt(destinationIpRange[1]));
                }
            }
            if (!StringUtil.isEmpty(freeAuthenticationPolicy.getSourceIpRange())) {
                String sourceIpRange[] = freeAuthenticationPolicy.getSourceIpRange().split("/");
                String sourceIp = toNetworkAddress(sourceIpRange[0], Integer.valueOf(Integer.parseInt(sourceIpRange[1])));
                if (Integer.parseInt(sourceIpRange[1]) == 0) {
                    info.setSourceIp("");
                    info.setSourceRange(null);
                } else {
                    info.setSourceIp(sourceIp);
                    info.setSourceRange(Integer.parseInt(sourceIpRange[1]));
                }
            }
        } else if (freeAuthenticationPolicy.getMatchMode() == 1) {
            // Policies whose mode is neither 0 nor 1 get neither address nor URL fields.
            info.setUrl(freeAuthenticationPolicy.getUrl());
        }
        return new OperationResponse(ResErrorCode.SUCCESS, info);
    }

    /**
     * 删除免认证策略
     */
    @Override
    public OperationResponse deletePolicy(ControlType controlType, JSONObject reqJObj) {
        JSONObject params = reqJObj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_REQUEST_RESPONSE;
        }
        String policyId = params.optString("policyId");
        if (StringUtil.isEmpty(policyId)) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        // Uses the same path as stackOffPolicy, so a delete config is sent on success.
        return delPolicy(policyId);
    }

    /**
     * 新增免认证策略
     */
    @Override
    public OperationResponse addPolicy(ControlType controlType, JSONObject reqJObj) {
        JSONObject params = reqJObj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_REQUEST_RESPONSE;
        }
        AuthenticationPolicyInfo comingPolicy = (AuthenticationPolicyInfo) JSONObject.toBean(
                params, AuthenticationPolicyInfo.class);
        // Bean validation runs before any field is copied.
        OperationResponse validate = BeanValidator.validate(validator, comingPolicy);
        if (!validate.success()) {
            return validate;
        }
        // The new entity has a null id, so the save takes the create path, with its count limit
        // and the code 1 config.
        FreeAuthenticationPolicy freeAuthenticationPolicy = new FreeAuthenticationPolicy();
        OperationResponse build = applyPolicyInfo(comingPolicy, freeAuthenticationPolicy);
        if (!build.success()) {
            return build;
        }
        // Always asks for a config refresh.
        return saveFreeAuthenticationPolicy(freeAuthenticationPolicy, true);
    }

    /**
     * 修改免认证策略
     */
    @Override
    public OperationResponse modifyPolicy(ControlType controlType, JSONObject reqJObj) {
        JSONObject params = reqJObj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_REQUEST_RESPONSE;
        }
        AuthenticationPolicyInfo comingPolicy = (AuthenticationPolicyInfo) JSONObject.toBean(params,
                AuthenticationPolicyInfo.class);
        OperationResponse validate = BeanValidator.validate(validator, comingPolicy);
        if (!validate.success()) {
            return validate;
        }
        // Applying onto the stored entity keeps fields that applyPolicyInfo does not set, such as
        // site and stack height.
        FreeAuthenticationPolicy freeAuthenticationPolicy = getPolicy(comingPolicy.getId());
        if (freeAuthenticationPolicy == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        OperationResponse build = applyPolicyInfo(comingPolicy, freeAuthenticationPolicy);
        if (!build.success()) {
            return build;
        }
        return saveFreeAuthenticationPolicy(freeAuthenticationPolicy, true);
    }

    /**
     * 比较两个字符串是否相等，空值也算相等
     */
    private boolean equalsNullableString(String leftSide, String rightSide) {
        // Two nulls are equal and one null is not, so null and "" count as different values.
        if (leftSide == null && rightSide == null) {
            return true;
        }
        boolean equals = leftSide != null && rightSide != null && leftSide.equals(rightSide);
        if (equals) {
            return true;
        }
        return false;
    }

    /**
     * 比较两个Integer对象是否相等，空值也算相等
     */
    private boolean equalsNullableInteger(Integer leftSide, Integer rightSide) {
        // Same rules as for strings, compared with Integer.equals.
        if (leftSide == null && rightSide == null) {
            return true;
        }
        boolean equals = leftSide != null && rightSide != null && leftSide.equals(rightSide);
        if (equals) {
            return true;
        }
        return false;
    }

    /**
     * 按前缀长度计算IP所在的网络地址
     */
    private String toNetworkAddress(String ip, Integer cidr) {
        if (cidr == 0) {
            return "0.0.0.0";
        }

        String[] ips = ip.split("\\.");
        int range = cidr;
        String netIp = "";
        for (int i = 0; i < ips.length; i++) {
            int iph = 0;
            if (cidr > 8) {
                iph = 255;
            } else {
                // For a prefix of 8 or less the mask is 256 - 2^(8 - prefix), so 4 gives 240, 8
                // gives 255 and 0 gives 0.
                iph = 256 - (int) Math.pow(2, 8 - cidr);
            }
            // Each octet uses up 8 bits of the prefix, and the floor of 0 makes the remaining
            // octets mask to 0.
            cidr = cidr - 8;
            if (cidr < 0) {
                cidr = 0;
            }
            int p = Integer.parseInt(ips[i]) & iph;
            // Leaves out the dot after the fourth octet.
            if (i == 3) {
                netIp = netIp + p;
            } else {
                netIp = netIp + p + ".";
            }
        }
        return netIp;
    }

    /**
     * Copies the request onto the entity and returns INVALID_PARAMETER for a null argument or for
     * a match mode other than 0 or 1.
     */
    private OperationResponse applyPolicyInfo(AuthenticationPolicyInfo comingPolicy, FreeAuthenticationPolicy freeAuthenticationPolicy) {
        if (comingPolicy == null || freeAuthenticationPolicy == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        freeAuthenticationPolicy.setName(comingPolicy.getName());
        // The enable flag is overwritten only when the request supplies one, so a modify keeps the
        // stored value.
        if (comingPolicy.getEnable() != null) {
            freeAuthenticationPolicy.setEnable(comingPolicy.getEnable());
        }
        freeAuthenticationPolicy.setMatchMode(comingPolicy.getMatchMode());
        // Every policy built here is USER type, so the count limit and the name check in
        // saveFreeAuthenticationPolicy apply to it.
        freeAuthenticationPolicy.setType(PortalType.USER.getCode());
        if (comingPolicy.getMatchMode() == 0) {
            if (comingPolicy.getPort() != null) {
                freeAuthenticationPolicy.setPort(comingPolicy.getPort());
            } else {
                freeAuthenticationPolicy.setPort(null);
            }
            // A null or all-zero MAC is stored as an empty string; any other MAC is normalized
            // with toDashMac.
            if (comingPolicy.getSourceMac() != null && !comingPolicy.getSourceMac().equals("00-00-00-00-00-00")) {
                freeAuthenticationPolicy.setSourceMac(CommonUtils.toDashMac(comingPolicy.getSourceMac()));
            } else {
                freeAuthenticationPolicy.setSourceMac("");
            }
            String destinationIp = comingPolicy.getDestinationIp();
            Integer destinationRange = comingPolicy.getDestinationRange();
            // Both the IP and the prefix are needed; if either is missing, the range is stored as
            // "" and later shown as empty.
            if (!StringUtil.isEmpty(destinationIp) && destinationRange != null) {
                freeAuthenticationPolicy.setDestinationIpRange(destinationIp + "/" + destinationRange);
            } else {
                freeAuthenticationPolicy.setDestinationIpRange("");
            }

            String sourceIp = comingPolicy.getSourceIp();
            Integer sourceRange = comingPolicy.getSourceRange();
            if (!StringUtil.isEmpty(sourceIp) && sourceRange != null) {
                freeAuthenticationPolicy.setSourceIpRange(sourceIp + "/" + sourceRange);
            } else {
                freeAuthenticationPolicy.setSourceIpRange("");
            }
        } else if (comingPolicy.getMatchMode() == 1) {
            freeAuthenticationPolicy.setUrl(comingPolicy.getUrl().replaceAll("(?i)https://", "").replaceAll("(?i)http://", ""));
        } else {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        return CommonResponses.SUCCESS_RESPONSE;
    }
}
