/*
 * Manages access-control rules per site, stored through SubnetRepository. Each rule is a named
 * group of allowed and excepted IPv4 subnets with a mode. refreshSubnetGroup and deleteSubnetGroup
 * validate input, save or remove the group, and update Ssid documents that reference the rule by
 * id or name. They then call refreshAccessSubnetsConfig, which builds an AccessControlRule tagged
 * add, edit or delete and merges it into each adopted AP's pending or backup SettingRecord. The
 * merge folds it with any change already queued for the same rule and renames SSID references
 * inside that record. The site comes from SiteHolder's thread value, so it must be set before
 * these calls.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.concurrent.mongo.MongodbWriteLockHolder;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eapsetting.SsidC;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.AccessSubnetGroup;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.globalsetting.bean.AccessControlRule;
import com.elranex.eap.domain.globalsetting.bean.StringSubnet;
import com.elranex.eap.domain.globalsetting.bean.Subnet;
import com.elranex.eap.domain.globalsetting.bean.SubnetGroupDetail;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.domain.record.SettingRecord;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepository;
import com.elranex.eap.monitor.globalsetting.repo.SubnetRepository;
import com.elranex.eap.monitor.globalsetting.service.AccessControlServiceI;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.record.service.RecordServiceI;
import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.validator.Validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component(value = "accessService")
public class AccessControlService extends AbstractFilterService<AccessSubnetGroup> implements AccessControlServiceI {
    @Autowired
    private SubnetRepository subnetRepo;
    @Autowired
    private ApServiceI apService;
    @Autowired
    private RecordServiceI recordService;
    @Autowired
    private SsidRepository ssidRepo;

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * An empty groupId means add; any other value edits the stored group with that id. On a name
     * clash, the site limit, or a malformed subnet string, the method returns before saving
     * anything. On success it updates the group, every Ssid bound by the old name, and the AP
     * setting records.
     */
    @Override
    public OperationResult refreshSubnetGroup(SubnetGroupDetail subnetGroupDetail) {
        if (subnetGroupDetail == null || subnetGroupDetail.getGroupName() == null) {
            return ConstVar.PARAM_ERROR_OR;
        }
        // Stays empty on add. On edit it holds the stored name from before this call, so SSID
        // bindings and queued records can be renamed from it.
        String oldRuleName = "";
        boolean ruleNameChanged = false;
        String site = SiteHolder.getThreadSite();
        // 1 = add, 2 = delete, 3 = edit
        int operType = 3;
        String selectGroup = subnetGroupDetail.getGroupId();
        AccessSubnetGroup subnetGroup;
        if (StringUtil.isNull(selectGroup)) { //add
            //判断是否超过最大允许数量
            List<QueryFilter> filters = new ArrayList<>();
            filters.add(new QueryFilter("site", site, QueryFilter.FilterType.eq));
            // Only rules of the current site are counted, so ConstVar.ACCESS_CONTROL_MAX applies
            // per site: with a limit of N, an add is refused once N rules exist.
            long currentRules = this.count(filters, null);
            if (currentRules >= ConstVar.ACCESS_CONTROL_MAX) {
                return new OperationResult(false, "You have reached the maximum number of Access Control rules");
            }
            if ((subnetRepo.findByGroupNameAndSite(subnetGroupDetail.getGroupName(), site) != null)) {
                return new OperationResult(false, "Access Control rule '" + StringUtil.unescape(subnetGroupDetail.getGroupName()) + "' is already exist.");
            }
            operType = 1;
            subnetGroup = new AccessSubnetGroup(subnetGroupDetail.getGroupName(), subnetGroupDetail.getMode(), false);
            subnetGroup.setSite(site);
        } else {
            // The loaded group is changed in memory below, but if a subnet string then fails to
            // parse, the method returns before save and the stored copy stays as it was.
            subnetGroup = subnetRepo.findOne(subnetGroupDetail.getGroupId());
            if (subnetGroup == null) {
                return new OperationResult(false, "Access Control rule to edit is not exit.");
            }
            //参数合法性检验
            OperationResult or = checkSubnetGroupParam(subnetGroupDetail, subnetGroup);
            if (!or.isSuccess()) {
                return or;
            }
            oldRuleName = subnetGroup.getGroupName();
            subnetGroup.setMode(subnetGroupDetail.getMode());
            subnetGroup.setGroupName(subnetGroupDetail.getGroupName());
            if (!oldRuleName.equals(subnetGroup.getGroupName())) {
                ruleNameChanged = true;
            }
        }
        //配置的子网转化
        List<Subnet> subnets = new ArrayList<>();
        List<Subnet> exceptSubnets = new ArrayList<>();
        OperationResult or = stringSubnetsToSubents(subnetGroupDetail.getSubnets(), subnets);
        if (!or.isSuccess()) {
            return or;
        }
        subnetGroup.setSubnets(subnets);

        or = stringSubnetsToSubents(subnetGroupDetail.getExceptSubnets(), exceptSubnets);
        if (!or.isSuccess()) {
            return or;
        }
        subnetGroup.setExceptSubnets(exceptSubnets);
        AccessSubnetGroup dbSubnetGroup = subnetRepo.save(subnetGroup);
        if (dbSubnetGroup == null) {
            return ConstVar.DB_ERROR_OR;
        }
        // The saved id is used from here on, so a newly added group's generated id is what reaches
        // the setting records.
        selectGroup = dbSubnetGroup.getId();
        // Ssid documents hold the rule name as well as its id, so a rename must rewrite every Ssid
        // of this site that still carries the old name.
        if (ruleNameChanged) {
            List<Ssid> ssidListWithOldName = ssidRepo.findByAccessControlRuleNameAndSite(oldRuleName, dbSubnetGroup.getSite());
            if (!CollectionUtils.isEmpty(ssidListWithOldName)) {
                for (Ssid ssid : ssidListWithOldName) {
                    ssid.setAccessControlRuleName(dbSubnetGroup.getGroupName());
                }
                ssidRepo.save(ssidListWithOldName);
            }
        }
        //更新相应的设置记录
        refreshAccessSubnetsConfig(selectGroup, operType, SiteHolder.getThreadSite(), oldRuleName);

        return ConstVar.SUCCESS_OR;
    }

    /**
     * Saves the group exactly as given, with no name, limit or site checks and without touching
     * setting records. Returns the stored id, or null for a null group or a failed save.
     */
    @Override
    public String addSubnetGroup(AccessSubnetGroup subnetGroup, boolean restore) {
        if (subnetGroup == null) {
            return null;
        }
        AccessSubnetGroup dbSubnetGroup = subnetRepo.save(subnetGroup);
        if (dbSubnetGroup == null) {
            return null;
        }
        String selectGroup = dbSubnetGroup.getId();
        logger.debug("selectGroup : " + selectGroup);
        return selectGroup;
    }

    /**
     * Turns the stored subnets back into "addr/prefix" strings. Returns null for an unknown id.
     * The subnet lists in the result are null, not empty, when the stored lists are empty.
     */
    @Override
    public SubnetGroupDetail getSubnetGroupDetail(String selectGroup) {
        AccessSubnetGroup subnetGroup = subnetRepo.findOne(selectGroup);
        // Only a rule of the current site is shown.
        if (subnetGroup != null && StringUtil.isEqual(subnetGroup.getSite(), SiteHolder.getThreadSite())) {
            List<StringSubnet> subnetList = subnetToStringSubnet(subnetGroup.getSubnets());
            List<StringSubnet> exceptSubnetList = subnetToStringSubnet(subnetGroup.getExceptSubnets());
            SubnetGroupDetail groupDetail = new SubnetGroupDetail(subnetGroup.getId(), subnetGroup.getGroupName(), subnetGroup.getMode(), subnetGroup.isSystemDefault());
            groupDetail.setSubnets(subnetList);
            groupDetail.setExceptSubnets(exceptSubnetList);
            return groupDetail;
        }
        return null;
    }

    /**
     * Removes the groups of every site; Ssid documents and setting records are not updated.
     */
    @Override
    public void deleteAllSubnetGroups() {
        subnetRepo.deleteAll();
    }

    /**
     * Ids are cleared so each group is stored as a new document instead of replacing one with the
     * same id.
     */
    @Override
    public void addSubnetGroups(List<AccessSubnetGroup> subnetGroups) {
        if (!CollectionUtils.isEmpty(subnetGroups)) {
            for (AccessSubnetGroup subnetGroup : subnetGroups) {
                subnetGroup.setId(null);
            }
        }
        subnetRepo.save(subnetGroups);
    }

    /**
     * Returns the groups of all sites ordered by id; getSiteSubnets below limits the result to the
     * thread's site.
     */
    @Override
    public List<AccessSubnetGroup> getSubnetGroups() {
        return CollectionUtil.toList(subnetRepo.findAll(new Sort(Sort.Direction.ASC, "id")));
    }

    @Override
    public List<AccessSubnetGroup> getSiteSubnets() {
        String site = SiteHolder.getThreadSite();
        List<QueryFilter> filters = new ArrayList<>();
        filters.add(new QueryFilter("site", site, QueryFilter.FilterType.eq));
        return subnetRepo.getByFilters(null, new QuerySort(QuerySort.SortDirection.asc, "id"), filters, null);
    }

    /**
     * The system-default group is refused. After removal, each Ssid bound by id is reset to the
     * "None" rule with access control off. Operation 2 is then queued with the deleted name, so
     * records' SSID entries also move to "None".
     */
    @Override
    public OperationResult deleteSubnetGroup(String groupId) {
        if (StringUtil.isNull(groupId)) {
            return ConstVar.PARAM_ERROR_OR;
        }
        AccessSubnetGroup deleteGroup = subnetRepo.findOne(groupId);
        if (deleteGroup == null) {
            return new OperationResult(false, "Access Control group to be deleted is not exist.");
        }
        if (deleteGroup.isSystemDefault()) {
            return new OperationResult(false, "System default group can not be deleted.");
        }
        subnetRepo.delete(deleteGroup);
        List<Ssid> bindSsids = ssidRepo.findByAccessControlRule(groupId);
        if (!CollectionUtils.isEmpty(bindSsids)) {
            for (Ssid ssid : bindSsids) {
                ssid.setAccessControlRule("None");
                ssid.setAccessControlRuleName("None");
                ssid.setAccessControl(false);

                ssidRepo.save(ssid);
            }
        }
        //更新相应的设置记录
        refreshAccessSubnetsConfig(groupId, 2, SiteHolder.getThreadSite(), deleteGroup.getGroupName());

        return ConstVar.SUCCESS_OR;
    }

    /**
     * A name passes if no group in the site has it, or if the only match is the group being
     * edited, so keeping the same name on edit is allowed.
     */
    private OperationResult checkSubnetGroupParam(SubnetGroupDetail subnetGroupDetail, AccessSubnetGroup dbSubnetGroup) {
        assert subnetGroupDetail != null;
        assert dbSubnetGroup != null;
        //名字合法性校验
        AccessSubnetGroup sameNameGroup = subnetRepo.findByGroupNameAndSite(subnetGroupDetail.getGroupName(), SiteHolder.getThreadSite());
        if (sameNameGroup != null && !sameNameGroup.getId().equals(dbSubnetGroup.getId())) {
            return new OperationResult(false,"Access Control rule '" + StringUtil.unescape(subnetGroupDetail.getGroupName()) + "' is already exist.");
        }
        return ConstVar.SUCCESS_OR;
    }

    /**
     * @param stringSubnets 字符串子网对象
     * @param targetSubnets 需要拷贝的子网对象
     * @return
     */
    private OperationResult stringSubnetsToSubents(List<StringSubnet> stringSubnets, List<Subnet> targetSubnets) {
        // A null or empty list adds nothing and still returns success.
        if (CollectionUtils.isEmpty(stringSubnets)) {
            return ConstVar.SUCCESS_OR;
        }
        // Parsed subnets are appended to targetSubnets in input order. On the first bad entry the
        // method returns failure, and entries added before it stay in the list.
        for (StringSubnet ss : stringSubnets) {
            Subnet subnet = ipMaskToSubent(ss.getIpMask());
            if (subnet == null) {
                return new OperationResult(false, String.format("Format of %s is illegal.", ss.getIpMask()));
            }
            targetSubnets.add(subnet);
        }
        return ConstVar.SUCCESS_OR;
    }

    private List<StringSubnet> subnetToStringSubnet(List<Subnet> accessSubnets) {
        if (CollectionUtils.isEmpty(accessSubnets)) {
            return null;
        }
        List<StringSubnet> subnets = new ArrayList<>();
        for (Subnet s : accessSubnets) {
            String ipMask = s.getIpAddr() + "/" + s.getIpMask();
            subnets.add(new StringSubnet(ipMask));
        }
        return subnets;
    }

    /**
     * Accepts only "ip/prefix" with a prefix of 1 to 32 and an address that Validator.validatorIp
     * accepts; anything else yields null.
     */
    private static Subnet ipMaskToSubent(String ipMask) {
        String[] str = ipMask.split("/");
        if (str.length != 2) {
            return null;
        }
        String ip = str[0];
        int mask;
        try {
            mask = Integer.valueOf(str[1]);
        } catch (NumberFormatException e) {
            return null;
        }
        if (mask < 1 || mask > 32) {
            return null;
        }
        if (!Validator.validatorIp(ip)) {
            return null;
        }
        long longIp = StringUtil.ipToLong(ip);
        longIp &= (-1 << (32 - mask));
        return new Subnet(StringUtil.longToIP(longIp), mask);
    }

    /**
     * Queues one rule change to every adopted AP of the given site, or of all sites when site is
     * null; when no AP is adopted, nothing is written.
     */
    private void refreshAccessSubnetsConfig(String selectGroup, int operType, String site, String oldRuleName) {
        AccessControlRule sg = new AccessControlRule();
        sg.setRuleId(selectGroup);
        sg.setOperation(operType);
        sg.setOldRuleName(oldRuleName);
        // A delete carries only id, operation and old name. Other operations reread the saved
        // group so the record gets its current name, mode and subnets.
        if (operType != 2) {
            AccessSubnetGroup accessSubnetGroup = subnetRepo.findOne(selectGroup);
            sg.setRuleName(accessSubnetGroup.getGroupName());
            sg.setMode(accessSubnetGroup.getMode());
            sg.setSubnets(accessSubnetGroup.getSubnets());
            sg.setExceptSubnets(accessSubnetGroup.getExceptSubnets());
        }

        List<Ap> adoptAps;
        if (site != null) {
            adoptAps = apService.getSiteAdoptedAps(site);
        } else {
            adoptAps = apService.getAdoptAps();
        }
        if (CollectionUtils.isEmpty(adoptAps)) {
            return;
        }

        for (Ap ap : adoptAps) {
            String apMac = ap.getMac();
            // Each AP's record is read, changed and written while holding a lock keyed by its MAC,
            // so changes that take the same lock for this AP do not interleave.
            synchronized (MongodbWriteLockHolder.getLock(apMac)) {
                // A PENDING record is preferred; a BACKUP record is used only when none is
                // pending.
                SettingRecord oldSr = recordService.getRecord(apMac, SettingRecord.SettingStatus.PENDING);
                if (oldSr == null) {
                    oldSr = recordService.getRecord(apMac, SettingRecord.SettingStatus.BACKUP);
                }

                EapConfigBody ecb = new EapConfigBody();
                // With no record at all, a new PENDING one is created holding only this rule.
                if (oldSr == null) {
                    ecb.setAccessControlRules(Collections.singletonList(sg));
                    SettingRecord sr = new SettingRecord(apMac, JsonUtils.toJson(ecb), SettingRecord.SettingStatus.PENDING);
                    recordService.refreshRecord(sr);
                } else {
                    // If the stored content parses to null, a fresh PENDING record holding only
                    // this rule is written in its place. Otherwise the rule is merged into the
                    // parsed body.
                    ecb = JsonUtils.fromJson(oldSr.getContent(), EapConfigBody.class);
                    //合并归约
                    if (ecb == null) {
                        ecb = new EapConfigBody();
                        ecb.setAccessControlRules(Collections.singletonList(sg));

                        SettingRecord sr = new SettingRecord(apMac, JsonUtils.toJson(ecb), SettingRecord.SettingStatus.PENDING);
                        recordService.refreshRecord(sr);
                    } else {
                        // A clone is passed because mergeSubnetGroup may change its operation or
                        // old name and keep it in the body, while sg is reused for the next AP.
                        mergeSubnetGroup(ecb, (AccessControlRule) sg.clone());
                        //同时需要判断SSID中是否有此访问控制列表
                        // An add renames nothing. A delete leaves bound SSIDs on "None", as
                        // deleteSubnetGroup stores them.
                        if (operType != 1) {
                            mergeSsidConfigIfNecessary(oldRuleName, operType == 2 ? "None" : sg.getRuleName(), ecb);
                        }
                        // The merged body is written back into the record that was found, which
                        // keeps its status.
                        oldSr.setContent(JsonUtils.toJson(ecb));
                        recordService.refreshRecord(oldSr);
                    }
                }

            }


        }
    }

    /**
     * Folds a new change into a record's rule list, matching by rule id (1 add, 2 delete, 3 edit).
     * A queued add followed by an edit stays an add with the new content. A queued add followed by
     * a delete drops the entry. A queued edit followed by an edit or delete is replaced by the new
     * change. Any other pairing leaves the entry as it was. An unmatched change is appended, and
     * an emptied list becomes null.
     */
    private void mergeSubnetGroup(EapConfigBody ecb, AccessControlRule refreshGroup) {
        List<AccessControlRule> oldGroups = ecb.getAccessControlRules();
        if (CollectionUtils.isEmpty(oldGroups)) {
            ecb.setAccessControlRules(Collections.singletonList(refreshGroup));
            return;
        }
        boolean isHandle = false;
        for (int i = 0; i < oldGroups.size(); i++) {
            if (oldGroups.get(i).getRuleId().equals(refreshGroup.getRuleId())) {
                isHandle = true;
                if (oldGroups.get(i).getOperation() == 1) {
                    if (refreshGroup.getOperation() == 3) {
                        refreshGroup.setOperation(1);
                        oldGroups.set(i, refreshGroup);
                    } else if (refreshGroup.getOperation() == 2) {
                        oldGroups.remove(i);
                    }
                } else if (oldGroups.get(i).getOperation() == 3) {
                    if (refreshGroup.getOperation() == 3 || refreshGroup.getOperation() == 2) {
                        // Keeping the first edit's old name means renames A to B and then B to C
                        // leave a single entry renaming A to C.
                        refreshGroup.setOldRuleName(oldGroups.get(i).getOldRuleName());
                        oldGroups.set(i, refreshGroup);
                    } else {
                        logger.error("add operation can not be after edit operation with same access rule.");
                    }
                }
                break;
            }
        }

        if (!isHandle) {
            oldGroups.add(refreshGroup);
        }
        if (oldGroups.isEmpty()) {
            ecb.setAccessControlRules(null);
        }
    }

    /**
     * 若名称更改了，则需要同时对SSID中的访问控制配置进行刷新
     *
     * @param oldRuleName
     * @param currentRuleName
     * @param ecb
     */
    private void mergeSsidConfigIfNecessary(String oldRuleName, String currentRuleName, EapConfigBody ecb) {
        if (oldRuleName.equals(currentRuleName)) {
            logger.debug("name was not changed, no need to merge.");
            return;
        }
        // The Ssid2G and Ssid5G lists of the body are both scanned, and each entry bound to
        // oldRuleName switches to currentRuleName; a delete passes "None" here.
        if (ecb.getSsid2G() != null) {
            List<SsidC> ssidCs = ecb.getSsid2G().getSsid();
            if (!CollectionUtils.isEmpty(ssidCs)) {
                for (SsidC sc : ssidCs) {
                    if (sc.getAccessControlRuleName().equals(oldRuleName)) {
                        logger.debug("refresh bind rule name for ssid2g : " + sc.getSsidName() + " oldRuleName : " + oldRuleName + "newRuleName : " + currentRuleName);
                        sc.setAccessControlRuleName(currentRuleName);
                    }
                }
            }
        }
        if (ecb.getSsid5G() != null) {
            List<SsidC> ssidCs = ecb.getSsid5G().getSsid();
            if (!CollectionUtils.isEmpty(ssidCs)) {
                for (SsidC sc : ssidCs) {
                    if (sc.getAccessControlRuleName().equals(oldRuleName)) {
                        logger.debug("refresh bind rule name for ssid5g : " + sc.getSsidName() + " oldRuleName : " + oldRuleName + "newRuleName : " + currentRuleName);
                        sc.setAccessControlRuleName(currentRuleName);
                    }
                }
            }
        }
    }

    public static void main(String[] args) {
        Subnet subnet = ipMaskToSubent("192.168.0.1/24");
        System.err.println(subnet);
    }

    /**
     * The shorter getList overloads fill the missing sort and filters with null and all end in
     * subnetRepo.getByFilters.
     */
    public List<AccessSubnetGroup> getList(QueryPage queryPage) {
        return this.getList(queryPage, null);
    }

    public List<AccessSubnetGroup> getList(QueryPage queryPage, QuerySort querySort) {
        return this.getList(queryPage, querySort, null, null);
    }

    public List<AccessSubnetGroup> getList(QueryPage queryPage, List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        return this.getList(queryPage, null, filters, searchFilters);
    }

    public List<AccessSubnetGroup> getList(QueryPage queryPage, QuerySort querySort, List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        return subnetRepo.getByFilters(queryPage, querySort, filters, searchFilters);
    }

    /**
     * Counts through countByFilters with the same filter lists getList takes; refreshSubnetGroup
     * uses it for the per-site limit.
     */
    public long count(List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        return subnetRepo.countByFilters(filters, searchFilters);
    }

    /**
     * Looks up the group flagged as system default, with no site filter.
     */
    @Override
    public AccessSubnetGroup getDefaultSubnetGroup() {
        return subnetRepo.findBySystemDefault(true);
    }

    /**
     * Removes every group of the thread's site; Ssid documents and setting records are left
     * unchanged.
     */
    @Override
     public void deleteBySite() {
         String site = SiteHolder.getThreadSite();	
        List<AccessSubnetGroup> siteGroups = subnetRepo.findBySite(site);
        if (!CollectionUtils.isEmpty(siteGroups)) {
        	subnetRepo.delete(siteGroups);
        }        
    }
}
