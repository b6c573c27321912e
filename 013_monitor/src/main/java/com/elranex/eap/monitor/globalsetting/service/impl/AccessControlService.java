/*
 * Manages per-site access control rules. Each rule is a named group of allowed subnets and
 * excepted subnets with a mode, stored through SubnetRepository. Creating, editing and deleting a
 * rule from a request runs under a per-site lock from LockRegistry: the code checks that the site
 * exists, saves the group and adjusts the SSIDs bound to it in SsidRepository. It then calls
 * recordRuleChange, which merges the change into the pending session payload of each adopted AP
 * and saves it through RecordServiceI. Where a site is needed, public methods take it from
 * SiteHolder's thread value rather than from their arguments. The JSON handlers read a "params"
 * object and delegate to the same methods; list responses strip subnet data, while detail
 * responses turn stored subnets back into "address/bits" strings.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eapsetting.SsidC;
import com.elranex.eap.domain.eapsetting.SsidConfig;
import com.elranex.eap.domain.globalsetting.AccessSubnetGroup;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.globalsetting.bean.AccessControlRule;
import com.elranex.eap.domain.globalsetting.bean.StringSubnet;
import com.elranex.eap.domain.globalsetting.bean.Subnet;
import com.elranex.eap.domain.globalsetting.bean.SubnetGroupDetail;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.monitor.session.cache.SessionCache;
import com.elranex.eap.monitor.kickout.MapUtils;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepository;
import com.elranex.eap.monitor.globalsetting.repo.SubnetRepository;
import com.elranex.eap.monitor.globalsetting.service.AccessControlServiceI;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.record.service.RecordServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.validation.IpValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.util.CollectionUtils;

/**
 * Service for access control rules. The generic base class supplies count and list methods over
 * AccessSubnetGroup, which here go to subnetRepo.
 */
@KeepClass
public class AccessControlService extends AbstractFilterService<AccessSubnetGroup> implements AccessControlServiceI {
    @Autowired
    private SubnetRepository subnetRepo;
    @Autowired
    private SsidRepository ssidRepo;
    /**
     * Checked under the site lock, so a change to a site that has been removed is refused.
     */
    @Autowired
    private SiteRepository siteRepository;
    /**
     * Set only through its setter. recordRuleChange uses it to find the adopted APs of one site or
     * of all sites.
     */
    private ApServiceI apService;
    /**
     * Set only through its setter. It stores each AP's updated payload in recordRuleChange.
     */
    private RecordServiceI recordService;
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * These setters let the repositories and services be supplied by wiring or by hand.
     */
    public void setSubnetRepo(SubnetRepository subnetRepo) {
        this.subnetRepo = subnetRepo;
    }

    public void setApService(ApServiceI apService) {
        this.apService = apService;
    }

    public void setRecordService(RecordServiceI recordService) {
        this.recordService = recordService;
    }

    public void setSsidRepo(SsidRepository ssidRepo) {
        this.ssidRepo = ssidRepo;
    }

    public void setSiteRepository(SiteRepository siteRepository) {
        this.siteRepository = siteRepository;
    }

    /**
     * Adds a rule when the detail has no group id, and otherwise edits the rule with that id in
     * the current thread's site. The name must be 1 to 32 characters long. A validation, limit,
     * lookup or parse failure returns an error before anything is saved. On success the group is
     * read back by id in recordRuleChange, which runs after the site lock is released.
     */
    @Override
    public OperationResponse refreshSubnetGroup(final SubnetGroupDetail subnetGroupDetail) {
        if(subnetGroupDetail == null || StringUtil.isEmpty(subnetGroupDetail.getGroupName())
                || subnetGroupDetail.getGroupName().length() > 32) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMS);
        }
        // Stays "" for an add. The change record, and on an edit the SSID rename, use it as the
        // previous name.
        String oldRuleName = "";
        boolean ifNeedUpdateSsid = false;
        // Read once here and used for the lock and all lookups; the later call to recordRuleChange
        // reads the thread site again.
        final String site = SiteHolder.getThreadSite();
        if(StringUtil.isEmpty(site)){
            logger.warn("Invalid site.");
            return new OperationResponse(ResErrorCode.INVALID_SITE);
        }
        // operation: 1 = add, 2 = delete, 3 = edit
        int operation = 3;
        String groupId = subnetGroupDetail.getGroupId();
        String ruleId;
        // All rule and SSID changes for one site run under the same monitor, so two requests for
        // one site cannot interleave their duplicate-name checks, limit count and saves.
        synchronized (LockRegistry.getSiteLock(site)) {
            // The lock entry is removed for a site that no longer exists, so the registry keeps no
            // locks for removed sites.
            if (siteRepository.findBySiteName(site) == null) {
                LockRegistry.removeSiteLock(site);
                logger.warn("Site {} doesn't exist.", site);
                return new OperationResponse(ResErrorCode.INVALID_SITE);
            }
            //no group id given: create a new group
            AccessSubnetGroup loadedGroup;
            // An empty or null id means add; for example, a detail with groupId "" and name
            // "Guests" takes this branch.
            if(StringUtil.isEmpty(groupId)) {
                //check how many access control rules this site already has
                final List<QueryFilter> filters = new ArrayList<>();
                filters.add(new QueryFilter("site", site, QueryFilter.FilterType.eq));
                // Counts only the stored groups of this site. The limit applies to adds only, so a
                // site already at the limit can still edit its rules.
                long total = count(filters, null);
                if(total >= CommonResponses.MAX_ACCESS_CONTROL_RULES){
                    return new OperationResponse(ResErrorCode.ACCESS_RULE_LIMIT_REACHED);
                }

                //Before create a AccessSubnetGroup, check the duplicated groupName
                if (subnetRepo.findByGroupNameAndSite(subnetGroupDetail.getGroupName(), site) != null) {
                    return new OperationResponse(ResErrorCode.ACCESS_RULE_NAME_EXISTS);
                }
                operation = 1;
                // A new group is never system default (third argument false) and belongs to the
                // current site.
                loadedGroup = new AccessSubnetGroup(subnetGroupDetail.getGroupName(),subnetGroupDetail.getMode(),false);
                loadedGroup.setSite(site);
            } else {
                //if not exist a group with the groupId in this site
                loadedGroup = findSiteGroup(groupId, site);
                if (loadedGroup == null) {
                    return new OperationResponse(ResErrorCode.ACCESS_RULE_NOT_FOUND);
                }
                //check if the new group name is duplicate with other group name
                OperationResponse opRes = checkDuplicateName(subnetGroupDetail, loadedGroup);
                if(!opRes.success()){
                    return opRes;
                }
                // Taken before setGroupName, so the old name survives for the SSID rename and the
                // change record.
                oldRuleName = loadedGroup.getGroupName();

                loadedGroup.setMode(subnetGroupDetail.getMode());
                loadedGroup.setGroupName(subnetGroupDetail.getGroupName());
                // A rename is detected by comparing names; a change of mode or subnets alone
                // leaves ifNeedUpdateSsid false.
                if (!oldRuleName.equals(loadedGroup.getGroupName())) {
                    ifNeedUpdateSsid = true;
                }
            }

            // Both lists start empty, so a detail that omits subnets or except subnets replaces
            // the stored lists with empty ones instead of keeping the old entries.
            List<Subnet> subnets = new ArrayList<>();
            List<Subnet> exceptSubnets = new ArrayList<>();
            //parse subnets
            OperationResponse opres = parseSubnets(subnetGroupDetail.getSubnets(), subnets);
            if (!opres.success()) {
                return opres;
            }
            // On an edit the loaded group has already changed in memory here, but a parse failure
            // below returns before save, so the repository keeps its old state.
            loadedGroup.setSubnets(subnets);

            //parse except subnets
            OperationResponse opresExceptSubnets = parseSubnets(subnetGroupDetail.getExceptSubnets(), exceptSubnets);
            if (!opresExceptSubnets.success()) {
                return opresExceptSubnets;
            }
            loadedGroup.setExceptSubnets(exceptSubnets);

            // Inserts on an add and updates on an edit; a null result counts as a failed save.
            AccessSubnetGroup result = subnetRepo.save(loadedGroup);
            if (result == null) {
                return new OperationResponse(ResErrorCode.SAVE_FAILED);
            }

            // For an add this is the id the repository assigned, which the change record needs.
            ruleId = result.getId();
            SiteHolder.needRefreshGlobalSetting(site);

            //group name has changed: update the ssids bound to the old name
            if (ifNeedUpdateSsid) {
                // Bound SSIDs are found by their stored rule id, so SSIDs of other sites whose
                // rule shares the old name are left alone.
                List<Ssid> ssids = ssidRepo.findByAccessControlRule(result.getId());
                // Only the stored name changes, the SSIDs keep the same rule id, and all of them
                // are saved in one call.
                if (!CollectionUtils.isEmpty(ssids)) {
                    for (Ssid ssid : ssids) {
                        ssid.setAccessControlRuleName(result.getGroupName());
                    }
                    ssidRepo.save(ssids);
                }
            }
        }

        //record the change for the adopted aps
        recordRuleChange(ruleId, operation, SiteHolder.getThreadSite(), oldRuleName);
        // Returned after the record step; recordRuleChange returns nothing, so the record step
        // cannot change this response.
        return CommonResponses.SUCCESS;
    }

    /**
     * Saves the given group as it is and returns its id. Returns null when the group is null or
     * the save returns null. No site lock, validation or change record is involved.
     */
    @Override
    public String addSubnetGroup(AccessSubnetGroup subnetGroup, boolean restore) {
        if(subnetGroup == null) {
            return null;
        }
        AccessSubnetGroup newSubnetGroup = subnetRepo.save(subnetGroup);
        if(newSubnetGroup == null) {
            return null;
        }
        String groupId = newSubnetGroup.getId();
        logger.debug("selectGroup : " + groupId);
        return groupId;
    }

    /**
     * Looks up the group by id in any site and builds the detail for the UI, or returns null when
     * no group has that id. An empty subnet list comes back as null through toStringSubnets.
     */
    @Override
    public SubnetGroupDetail getSubnetGroupDetail(String selectGroup) {
        AccessSubnetGroup subnetGroup = subnetRepo.findOne(selectGroup);
        if (subnetGroup != null) {
            List<StringSubnet> ipMask = toStringSubnets(subnetGroup.getSubnets());
            List<StringSubnet> exceptIpMask = toStringSubnets(subnetGroup.getExceptSubnets());

            SubnetGroupDetail subnetGroupDetail = new SubnetGroupDetail(subnetGroup.getId(),
                    subnetGroup.getGroupName(), subnetGroup.getMode(), subnetGroup.isSystemDefault());
            subnetGroupDetail.setSubnets(ipMask);
            subnetGroupDetail.setExceptSubnets(exceptIpMask);
            return subnetGroupDetail;
        } else {
            return null;
        }
    }

    /**
     * Removes every group of every site, system defaults included, without touching SSIDs or AP
     * records.
     */
    @Override
    public void deleteAllSubnetGroups() {
        subnetRepo.deleteAll();
    }

    /**
     * Clears each id before saving, so the groups are stored under new ids rather than the ids
     * they came with.
     */
    @Override
    public void addSubnetGroups(List<AccessSubnetGroup> subnetGroups) {
        if(!CollectionUtils.isEmpty(subnetGroups)){
            for(AccessSubnetGroup subnetGroup : subnetGroups){
                subnetGroup.setId(null);
            }
        }
        subnetRepo.save(subnetGroups);
    }

    /**
     * Returns the groups of all sites, ordered by id ascending.
     */
    @Override
    public List<AccessSubnetGroup> getSubnetGroups() {
        Sort sort = new Sort(Sort.Direction.ASC, "id");
        Iterable<AccessSubnetGroup> subnetGroups = subnetRepo.findAll(sort);
        return CollectionUtil.toList(subnetGroups);
    }

    /**
     * Returns the current thread site's groups sorted by id, unpaged and with no search filters.
     */
    @Override
    public List<AccessSubnetGroup> getSiteSubnets() {
        String site = SiteHolder.getThreadSite();
        final List<QueryFilter> filters = new ArrayList<>();
        filters.add(new QueryFilter("site", site, QueryFilter.FilterType.eq));
        QueryPage queryPage = null;
        QuerySort querySort = new QuerySort(QuerySort.SortDirection.asc, "id");
        return subnetRepo.getByFilters(queryPage, querySort, filters, null);
    }

    /**
     * Deletes a non-default rule of the current site, resets the SSIDs bound to it and records the
     * delete for the site's adopted APs. Separate error codes cover an empty id, a missing or
     * unknown site, an id not in this site, and a default rule.
     */
    @Override
    public OperationResponse deleteSubnetGroup(final String groupId) {
        if(StringUtil.isEmpty(groupId)){
            return new OperationResponse(ResErrorCode.INVALID_PARAMS);
        }
        String site = SiteHolder.getThreadSite();
        if(StringUtil.isEmpty(site)){
            logger.warn("Invalid site.");
            return new OperationResponse(ResErrorCode.INVALID_SITE);
        }
        String oldRuleName;
        // Same per-site lock and removed-site cleanup as in refreshSubnetGroup.
        synchronized (LockRegistry.getSiteLock(site)) {
            if (siteRepository.findBySiteName(site) == null) {
                LockRegistry.removeSiteLock(site);
                logger.warn("Site {} doesn't exist.", site);
                return new OperationResponse(ResErrorCode.INVALID_SITE);
            }
            AccessSubnetGroup subnetGroup = findSiteGroup(groupId, site);
            if(subnetGroup == null){
                return new OperationResponse(ResErrorCode.DELETE_RULE_NOT_FOUND);
            }
            if(subnetGroup.isSystemDefault()){
                return new OperationResponse(ResErrorCode.DEFAULT_RULE_NOT_DELETABLE);
            }
            subnetRepo.delete(subnetGroup);
            // Kept so the change record can carry the deleted rule's name.
            oldRuleName = subnetGroup.getGroupName();

            // SSIDs are matched by the deleted group's id. Each one gets "None" as rule id and
            // name and has access control turned off; recordRuleChange writes the same "None" name
            // into the cached SSID configs.
            List<Ssid> ssids = ssidRepo.findByAccessControlRule(groupId);
            if(!CollectionUtils.isEmpty(ssids)){
                for(Ssid ssid : ssids){
                    ssid.setAccessControlRule("None");
                    ssid.setAccessControlRuleName("None");
                    ssid.setAccessControl(false);
                    ssidRepo.save(ssid);
                }
            }
            SiteHolder.needRefreshGlobalSetting(site);
        }
        // The rule id is the deleted id, and operation 2 makes recordRuleChange skip reading the
        // group back.
        recordRuleChange(groupId, 2, SiteHolder.getThreadSite(), oldRuleName);
        return CommonResponses.SUCCESS;
    }

    /**
     * Returns the group with this id only if it belongs to the site, so an id from another site
     * gives null. Because it calls groupId.equals, the id must be non-null; the callers here check
     * for empty first.
     */
    private AccessSubnetGroup findSiteGroup(String groupId, String site) {
        List<AccessSubnetGroup> groups = subnetRepo.findBySite(site);
        if (groups != null) {
            for (AccessSubnetGroup group : groups) {
                if (groupId.equals(group.getId())) {
                    return group;
                }
            }
        }
        return null;
    }

    /**
     * Passes when no group in the site has the requested name, or when the only such group is the
     * one being edited. For example, saving rule X under its own name succeeds, while renaming it
     * to the name of rule Y fails with ACCESS_RULE_NAME_EXISTS and a message naming the rule.
     */
    private OperationResponse checkDuplicateName(SubnetGroupDetail subnetGroupDetail, AccessSubnetGroup loadedGroup) {
        assert subnetGroupDetail != null;
        assert loadedGroup != null;
        // Uses the thread site, which during refreshSubnetGroup is the site whose lock is held.
        AccessSubnetGroup groupWithSameName = subnetRepo.findByGroupNameAndSite(subnetGroupDetail.getGroupName(), SiteHolder.getThreadSite());
        if (groupWithSameName != null && !groupWithSameName.getId().equals(loadedGroup.getId())) {
            return new OperationResponse(ResErrorCode.ACCESS_RULE_NAME_EXISTS,
                    "Access Control rule '" + subnetGroupDetail.getGroupName() + "' is already exist.", null);
        }
        return CommonResponses.SUCCESS;
    }

    /**
     * Appends the parsed subnets to list in input order and stops at the first entry that does not
     * parse, returning an error that quotes that entry. Entries added before the failure stay in
     * list, but callers discard the list on failure.
     */
    private OperationResponse parseSubnets(List<StringSubnet> stringSubnets, List<Subnet> list) {
        // A null or empty list adds nothing and still returns success.
        if (CollectionUtils.isEmpty(stringSubnets)) {
            return CommonResponses.SUCCESS;
        }
        for (StringSubnet stringsubnet : stringSubnets) {
            Subnet subnet = parseSubnet(stringsubnet.getIpMask());
            if (subnet == null) {
                return new OperationResponse(ResErrorCode.ILLEGAL_SUBNET_FORMAT, String.format("Format of %s is illegal.", stringsubnet.getIpMask()));
            }
            list.add(subnet);
        }
        return CommonResponses.SUCCESS;
    }

    /**
     * Turns each stored subnet into "address/mask" text, the form parseSubnet reads. Returns null,
     * not an empty list, when there are no subnets.
     */
    private List<StringSubnet> toStringSubnets(List<Subnet> subnets) {
        if (CollectionUtils.isEmpty(subnets)) {
            return null;
        }
        List<StringSubnet> stringSubnets = new ArrayList<>();
        for (Subnet subnet : subnets) {
            String ipMask = subnet.getIpAddr() + "/" + subnet.getIpMask();
            stringSubnets.add(new StringSubnet(ipMask));
        }
        return stringSubnets;
    }

    private static Subnet parseSubnet(String cidr) {
        String[] array = cidr.split("/");
        if (array.length != 2)
            return null;
        String ipString = array[0];
        int maskBits;
        try {
            maskBits = Integer.parseInt(array[1]);
        } catch (NumberFormatException e) {
            return null;
        }
        if (maskBits < 1 || maskBits > 32)
            return null;
        if (!IpValidator.isValidIp(ipString))
            return null;
        long ipLong = StringUtil.ipToLong(ipString);
        // The mask keeps the top maskBits bits of the 32-bit value and clears the rest; for 24 it
        // is -1 shifted left by 8, which clears the low 8 bits. Bits above 32 are also set in the
        // long, but the AND keeps only the address's own 32 bits.
        long maskLong = (-1L << (32 - maskBits));
        long networkLong = ipLong & maskLong;
        ipString = StringUtil.longToIp(networkLong);
        Subnet subnet = new Subnet(ipString, maskBits);
        return subnet;
    }

    /**
     * 记录配置数据的变更
     * opType: 1 = 添加, 2 = 删除, 3 = 编辑
     */
    private void recordRuleChange(String ruleId, int opType, String site, String oldRuleName) {
        // Holds the change cached for each AP; the id, operation and old name are always set.
        AccessControlRule accessControlRule = new AccessControlRule();
        accessControlRule.setRuleId(ruleId);
        accessControlRule.setOperation(opType);
        accessControlRule.setOldRuleName(oldRuleName);
        // For an add or edit the group is read back from the repository, so the record carries the
        // saved name, mode and subnet lists. A delete carries no rule data because the group is
        // gone.
        if (opType != 2) {
            AccessSubnetGroup group = subnetRepo.findOne(ruleId);
            accessControlRule.setRuleName(group.getGroupName());
            accessControlRule.setMode(group.getMode());
            accessControlRule.setSubnets(group.getSubnets());
            accessControlRule.setExceptSubnets(group.getExceptSubnets());
        }
        //刷新管理下的AP的数据
        List<Ap> aps = null;
        // A null site covers the adopted APs of all sites; the callers here pass the thread site.
        if (site != null) {
            aps = apService.getSiteAdoptedAps(site);
        } else {
            aps = apService.getAdoptAps();
        }
        if (!CollectionUtils.isEmpty(aps)) {
            for (Ap ap : aps) {
                String apMac = ap.getMac();
                // Each AP's payload is read, changed and saved under that AP's lock, so concurrent
                // changes to one AP's pending data do not overwrite each other.
                synchronized (LockRegistry.getApLock(apMac)) {
                    Map<String, Object> payload = SessionCache.getPayload(apMac);
                    // With no cached payload, a new map holding only this rule is saved, with no
                    // merge and no SSID rename.
                    if (payload == null) {
                        Map<String, Object> map = new HashMap<String, Object>(2);
                        List<AccessControlRule> rules = new ArrayList<AccessControlRule>();
                        rules.add(accessControlRule);
                        map.put("accessControlRules", rules);
                        recordService.saveRecord(apMac, map);
                    } else {
                        //clone一个对象，保证保存到会话缓存中的对象与当前对象是隔离的
                        mergeRule(payload, (AccessControlRule)accessControlRule.clone());
                        //更新会话缓存中关联此访问控制规则名称的SSID配置信息
                        // An add renames nothing; no SSID is bound to a new rule yet.
                        if (opType != 1) {
                            // A delete renames bound SSIDs to "None" and an edit renames them to
                            // the new name; renameRuleInSsids returns early when the two names
                            // match.
                            renameRuleInSsids(oldRuleName, opType == 2 ? "None" : accessControlRule.getRuleName(), payload);
                        }
                        recordService.saveRecord(apMac, payload);
                    }
                }
            }
        } else {
            logger.debug("No need to refreshRogueApConfig as no adopt aps found");
        }
    }

    /**
     * 合并同一个ID的黑白名单规则
     * @param payload        AP会话缓存中的数据
     * @param accessControlRule 当前需要添加到会话缓存中的对象
     */
    private void mergeRule(Map<String, Object> payload, AccessControlRule accessControlRule) {
        // Merge rules for the same rule id in the pending payload. A cached add followed by an
        // edit stays an add that carries the new data. A cached add followed by a delete removes
        // the entry. A cached edit followed by an edit keeps the first old name, so renames A to B
        // to C record A. A cached edit followed by a delete becomes a delete that keeps the first
        // old name. A cached edit followed by an add only logs, and the entry is left as it was.
        List<AccessControlRule> rules = (List<AccessControlRule>)(MapUtils.getValue(payload, "accessControlRules"));
        //规则为空
        if (CollectionUtils.isEmpty(rules)) {
            // The first rule for an AP starts a new list under the same key that the no-payload
            // branch of recordRuleChange uses.
            List<AccessControlRule> ruleList = new ArrayList<>();
            ruleList.add(accessControlRule);
            payload.put("accessControlRules", ruleList);
            return;
        }

        //遍历当前会话缓存中的访问控制规则列表
        boolean contained = false;
        for (int i = 0; i < rules.size(); i++) {
            // Matching is by rule id. A cached delete (operation 2) fits neither branch below, so
            // the cached delete stays and the new rule is dropped.
            if (rules.get(i).getRuleId().equals(accessControlRule.getRuleId())) {
                contained = true;
                //判断会话缓存中的操作类型
                if (rules.get(i).getOperation() == 1) {
                    //会话缓存中是添加操作，把当前修改的数据合并到缓存中，操作类型仍然保持为添加操作
                    if (accessControlRule.getOperation() == 3) {
                        accessControlRule.setOperation(1);
                        rules.set(i, accessControlRule);
                    } else if (accessControlRule.getOperation() == 2) {
                        //如果当前操作是删除操作，此处应移除缓存中的规则
                        rules.remove(i);
                    }
                } else if (rules.get(i).getOperation() == 3) {
                    //会话缓存中是编辑操作，那么当前操作就不应为添加操作，若为添加操作则为异常操作
                    if (accessControlRule.getOperation() == 2) {
                        accessControlRule.setOldRuleName(rules.get(i).getOldRuleName());
                        rules.set(i, accessControlRule);
                    } else if (accessControlRule.getOperation() != 3) {
                        logger.error("add operation can not be after edit operation with same access rule.");
                    } else {
                        //当前操作为编辑操作，做最终数据合并操作
                        accessControlRule.setOldRuleName(rules.get(i).getOldRuleName());
                        rules.set(i, accessControlRule);
                    }
                }
                break;
            }
        }
        // A rule id not yet in the list is appended, so rules for different ids keep their arrival
        // order.
        if (!contained) {
            rules.add(accessControlRule);
        }
        // The list empties only when a delete cancels a cached add; the key is then removed so the
        // payload carries no empty rule list.
        if (rules.isEmpty()) {
            payload.remove("accessControlRules");
        }
    }

    /**
     * 遍历会话缓存中的SSID配置更新SSID绑定的访问控制规则名称
     * @param oldRuleName  修改操作前的规则名称
     * @param newRuleName 修改操作之后的规则名称
     * @param payload        AP会话缓存中的数据
     */
    private void renameRuleInSsids(String oldRuleName, String newRuleName, Map<String, Object> payload) {
        // oldRuleName must be non-null. Called for edits and deletes only, never for an add.
        if (oldRuleName.equals(newRuleName)) {
            logger.debug("name was not changed, no need to merge.");
            return;
        }
        //处理2.4GHz频段
        SsidConfig ssid2GConfig = (SsidConfig)MapUtils.getValue(payload, "ssid_2G");
        // Both bands' SSID lists in the payload are scanned the same way, and an SSID is matched
        // by its bound rule name, not by rule id.
        if (ssid2GConfig != null) {
            List<SsidC> ssids = ssid2GConfig.getSsid();
            if (!CollectionUtils.isEmpty(ssids)) {
                for (SsidC ssid : ssids) {
                    // Every SSID whose bound name equals the old name is changed, so several SSIDs
                    // bound to one rule move together.
                    if (ssid.getAccessControlRuleName().equals(oldRuleName)) {
                        logger.debug("refresh bind rule name for ssid2g {}, oldRuleName {}, newRuleName {}", ssid.getSsidName(), oldRuleName, newRuleName);
                        ssid.setAccessControlRuleName(newRuleName);
                    }
                }
            }
        }

        //处理5GHz频段
        SsidConfig ssid5GConfig = (SsidConfig)MapUtils.getValue(payload, "ssid_5G");
        if (ssid5GConfig != null) {
            List<SsidC> ssids = ssid5GConfig.getSsid();
            if (!CollectionUtils.isEmpty(ssids)) {
                for (SsidC ssid : ssids) {
                    if (ssid.getAccessControlRuleName().equals(oldRuleName)) {
                        logger.debug("refresh bind rule name for ssid5g {}, oldRuleName {}, newRuleName {}", ssid.getSsidName(), oldRuleName, newRuleName);
                        ssid.setAccessControlRuleName(newRuleName);
                    }
                }
            }
        }
    }

    /**
     * Each getList overload fills its missing arguments with null and ends in the four-argument
     * form, which passes straight to subnetRepo.getByFilters.
     */
    public List<AccessSubnetGroup> getList(QueryPage queryPage) {
        return getList(queryPage, (QuerySort) null);
    }

    public List<AccessSubnetGroup> getList(QueryPage queryPage, QuerySort querySort) {
        return getList(queryPage, querySort, (List<QueryFilter>) null, null);
    }

    public List<AccessSubnetGroup> getList(QueryPage queryPage,
                                              final List<QueryFilter> filters, final List<QueryFilter> searchFilters) {
        return getList(queryPage, null, filters, searchFilters);
    }

    public List<AccessSubnetGroup> getList(QueryPage queryPage, QuerySort querySort,
                                              final List<QueryFilter> filters, final List<QueryFilter> searchFilters) {
        return subnetRepo.getByFilters(queryPage, querySort, filters, searchFilters);
    }

    /**
     * Counts through the repository with the same filters; refreshSubnetGroup calls it with a site
     * filter to check the rule limit.
     */
    @Override
    public long count(List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        return subnetRepo.countByFilters(filters, searchFilters);
    }

    /**
     * Returns the group flagged as system default, looked up across all sites.
     */
    @Override
    public AccessSubnetGroup getDefaultSubnetGroup() {
        return subnetRepo.findBySystemDefault(true);
    }

    /**
     * Deletes every group of the thread's site, the default included, without resetting SSIDs or
     * recording changes for APs.
     */
    @Override
    public void deleteBySite() {
        String site = SiteHolder.getThreadSite();
        List<AccessSubnetGroup> subnetGroups = subnetRepo.findBySite(site);
        if(!CollectionUtils.isEmpty(subnetGroups)) {
            subnetRepo.delete(subnetGroups);
        }
    }

    /**
     * Builds a paged grid of groups from the request's params and sorts by id ascending when no
     * sort name is given. The total row count is set before the page is read, and subnets are
     * stripped from each group before it is sent.
     */
    @Override
    public OperationResponse getGridSubnetGroups(ControlType controlType, JSONObject reqObj) {
        JSONObject params = reqObj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_REQUEST;
        }
        QueryData qd = JsonUtils.fromJson(params.toString(), QueryData.class);

        Grid<AccessSubnetGroup> grid = new Grid<>(qd);

        if(StringUtil.isEmpty(qd.getSortName())) {
            qd.setSortName("id");
            qd.setSortOrder("asc");
        }
        grid.setTotalRows(count(grid));
        List<AccessSubnetGroup> subnetGroups = getList(grid);
        clearSubnets(subnetGroups);
        grid.setData(subnetGroups);
        return new OperationResponse(ResErrorCode.SUCCESS,grid);
    }

    /**
     * Lists all groups of the current site without subnets; reqObj is not read.
     */
    @Override
    public OperationResponse getSubnetGroupList(ControlType controlType, JSONObject reqObj) {
        Map<String, Object> map = new HashMap<>();
        List<AccessSubnetGroup> subnetGroups = getSiteSubnets();
        clearSubnets(subnetGroups);
        map.put("data", subnetGroups);
        return new OperationResponse( ResErrorCode.SUCCESS, map);
    }

    /**
     * Returns SUCCESS with a null detail when the id is not a group of the current site, so the
     * caller gets an empty result rather than an error.
     */
    @Override
    public OperationResponse getSubnetGroupDetail(ControlType controlType, JSONObject reqObj) {
        JSONObject params = reqObj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_REQUEST;
        }
        // optString gives an empty string for a missing key, and the empty check turns that into
        // INVALID_PARAMS.
        String groupId = params.optString("groupId");
        if(StringUtil.isEmpty(groupId)) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMS);
        }
        SubnetGroupDetail detail = null;
        if (findSiteGroup(groupId, SiteHolder.getThreadSite()) != null) {
            detail = getSubnetGroupDetail(groupId);
        }
        return new OperationResponse( ResErrorCode.SUCCESS, detail);
    }

    /**
     * Both add and modify pass the parsed detail to refreshSubnetGroup. Whether a group id is
     * present decides between add and edit, not which handler was called.
     */
    @Override
    public OperationResponse addSubnetGroupDetail(ControlType controlType, JSONObject reqObj) {
        JSONObject params = reqObj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_REQUEST;
        }
        SubnetGroupDetail subnetGroupDetail = JsonUtils.fromJson(params.toString(), SubnetGroupDetail.class);
        return refreshSubnetGroup(subnetGroupDetail);
    }

    /**
     * Same path as addSubnetGroupDetail, so a body without groupId creates a rule here too.
     */
    @Override
    public OperationResponse modifySubnetGroupDetail(ControlType controlType, JSONObject reqObj) {
        JSONObject params = reqObj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_REQUEST;
        }
        SubnetGroupDetail subnetGroupDetail = JsonUtils.fromJson(params.toString(), SubnetGroupDetail.class);
        return refreshSubnetGroup(subnetGroupDetail);
    }

    /**
     * A missing groupId becomes an empty string, which deleteSubnetGroup rejects with
     * INVALID_PARAMS.
     */
    @Override
    public OperationResponse deleteSubnetGroup(ControlType controlType, JSONObject reqObj) {
        JSONObject params = reqObj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_REQUEST;
        }
        String groupId = params.optString("groupId");
        return deleteSubnetGroup(groupId);
    }

    /**
     * Nulls both subnet lists on the loaded objects in place for list responses; nothing is saved
     * afterwards.
     */
    private void clearSubnets(List<AccessSubnetGroup> subnetGroups) {
        if(!CollectionUtils.isEmpty(subnetGroups)) {
            for(AccessSubnetGroup a : subnetGroups){
                a.setSubnets(null);
                a.setExceptSubnets(null);
            }
        }
    }
}
