/*
 * Manages access-control rules, which are named groups of allowed subnets and excepted subnets
 * kept per site, and queues every change for adopted access points. Add, edit and delete requests
 * are checked and stored while holding the site lock, and SSIDs bound to a rule are kept in step
 * with it. Afterwards pushAccessRule writes an add (1), delete (2) or edit (3) entry into each
 * adopted AP's pending setting record. mergeAccessControlRule folds that entry into any change
 * already waiting there. Read methods return whole groups, or for lists and grids the groups with
 * their subnet lists removed.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eapsetting.SsidC;
import com.elranex.eap.domain.globalsetting.AccessSubnetGroup;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.globalsetting.bean.AccessControlRule;
import com.elranex.eap.domain.globalsetting.bean.StringSubnet;
import com.elranex.eap.domain.globalsetting.bean.Subnet;
import com.elranex.eap.domain.globalsetting.bean.SubnetGroupDetail;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.domain.record.SettingRecord;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepository;
import com.elranex.eap.monitor.globalsetting.repo.SubnetRepository;
import com.elranex.eap.monitor.globalsetting.service.SubnetGroupService;
import com.elranex.eap.monitor.monitor.service.ApService2;
import com.elranex.eap.monitor.record.service.RecordService;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.validation.IpValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Registered under the bean name "accessService"; extends the generic filter service, whose count
 * and list helpers are routed here to the subnet repository.
 */
@Component("accessService")
public class AccessControlService extends AbstractFilterService<AccessSubnetGroup> implements SubnetGroupService{

    /**
     * Store for the groups: site lookups, name lookups, filtered paging and counts.
     */
    @Autowired
    private SubnetRepository subnetRepository;
    
    /**
     * Supplies the adopted APs of one site, or of every site, that pushAccessRule queues changes
     * for.
     */
    @Autowired
    private ApService2 apService;
    
    /**
     * Reads and writes each AP's pending or backup setting record, whose JSON content holds the
     * queued configuration.
     */
    @Autowired
    private RecordService recordService;
	
    /**
     * SSIDs refer to a rule by its group id and keep a copy of the rule's name, so renames and
     * deletes must update them here.
     */
    @Autowired
    private SsidRepository ssidRepository;
    
	@Autowired
	private SiteRepository siteRepository;
	
	private Logger logger = LoggerFactory.getLogger(getClass());
    
    /**
     * Adds a group when the detail has no group id, otherwise edits the group with that id in the
     * current site. Returns an error response without saving on any failed check. On success the
     * change is pushed to the site's adopted APs after the site lock is released.
     */
    @Override
    public OperationResponse refreshSubnetGroup(SubnetGroupDetail subnetGroupDetail) {
        // The name is required and limited to 32 characters; longer or empty names are rejected
        // before any lookup.
        if(subnetGroupDetail == null
                || StringUtil.isEmpty(subnetGroupDetail.getGroupName()) || subnetGroupDetail.getGroupName().length() > 32){
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        // Holds the name before an edit, passed on as the old rule name; it stays empty for an
        // add.
        String oriGroupName = "";
        boolean isChangedGroupName = false;
        
        String site = SiteHolder.getThreadSite();

		
		if(StringUtil.isEmpty(site)){
			logger.warn("Invalid site.");
			return new OperationResponse(ResErrorCode.SITE_NOT_FOUND);
		}
		
		// Defaults to edit; switched to add only on the no-id path. Delete is never chosen here.
		int operation = 3; // add: 1; delete: 2; edit: 3;
		String groupId = subnetGroupDetail.getGroupId();
		// All writes for one site go through this shared lock, which deleteSubnetGroup also takes,
		// so the limit check, name check and save happen together.
		synchronized (LockRegistry.getSiteLock(site)){

			// A site can vanish while its lock exists; its lock entry is dropped and the call
			// fails.
			if(siteRepository.findBySiteName(site) == null){
				LockRegistry.removeSiteLock(site);
				logger.warn("Site {} doesn't exist.", site);
				return new OperationResponse(ResErrorCode.SITE_NOT_FOUND);
			}
	        AccessSubnetGroup subnetGroup;
	        if (StringUtil.isEmpty(groupId)){
			
	        	List<QueryFilter> filters = new ArrayList<>();
	        	filters.add(new QueryFilter("site", site, QueryFilter.FilterType.eq));
	        	// Counts only this site's groups, so the limit applies per site.
	        	long size = this.count(filters, null);
	        	if (size >= CommonResponses.MAX_SUBNET_GROUP_COUNT){
	        		return new OperationResponse(ResErrorCode.SUBNET_GROUP_LIMIT_REACHED);
	        	}
	        	// On add, any group in the site with the same name is a duplicate; on edit,
	        	// validateGroupName allows the group's own name.
	        	if(subnetRepository.findByGroupNameAndSite(subnetGroupDetail.getGroupName(), site) != null){
	        		return new OperationResponse(ResErrorCode.SUBNET_GROUP_NAME_EXISTS, "Access Control rule '" + StringUtil.escape(subnetGroupDetail.getGroupName()) +"' is already exist.", null);
	        	}			
	        	operation = 1; //add
	            subnetGroup =new AccessSubnetGroup(subnetGroupDetail.getGroupName(), subnetGroupDetail.getMode(), false);
	            subnetGroup.setSite(site);
	        } else {
	        	subnetGroup = findSiteGroup(subnetGroupDetail.getGroupId(), site);
	            if(subnetGroup == null){
	                return new OperationResponse(ResErrorCode.SUBNET_GROUP_NOT_FOUND);
	            }
	            OperationResponse validateResp = validateGroupName(subnetGroupDetail, subnetGroup);
	            if (!validateResp.success()){
	            	return validateResp;
	            }
	            oriGroupName = subnetGroup.getGroupName();
	            // The loaded entity is changed in memory here; if a later subnet parse fails the
	            // method returns before save, so nothing is stored.
	            subnetGroup.setMode(subnetGroupDetail.getMode());
	    		subnetGroup.setGroupName(subnetGroupDetail.getGroupName());
	        	// A rename is flagged so bound SSIDs get the new name after the save.
	        	if (!oriGroupName.equals(subnetGroup.getGroupName())){
	        		isChangedGroupName = true;
	        	}
	        }
	        List<Subnet> subnets = new ArrayList<Subnet>();
	        List<Subnet> exceptSubnets = new ArrayList<Subnet>();
	        // Parses every entry; the first malformed entry aborts with an error naming it.
	        OperationResponse toSubnetsResp = toSubnets(subnetGroupDetail.getSubnets(), subnets);
	        if (!toSubnetsResp.success()){
	        	return toSubnetsResp;
	        }
	        subnetGroup.setSubnets(subnets);
	        toSubnetsResp = toSubnets(subnetGroupDetail.getExceptSubnets(), exceptSubnets);
	        if (!toSubnetsResp.success()){
	            return toSubnetsResp;
	        }
	        subnetGroup.setExceptSubnets(exceptSubnets);
	        AccessSubnetGroup saveGroup = subnetRepository.save(subnetGroup);
	        if (saveGroup == null){
	        	return new OperationResponse(ResErrorCode.SAVE_FAILED);
			}
	        // For an add the id only exists after the save, so it is read from the saved entity.
	        groupId = saveGroup.getId();
	        	if (isChangedGroupName){
	        		// SSIDs are found by group id, which does not change on rename, and receive
	        		// the saved name.
	        		List<Ssid> ssids = ssidRepository.findByAccessControlRule(groupId);
		        	if (!CollectionUtils.isEmpty(ssids)){
		        		for (Ssid s : ssids){
		        			s.setAccessControlRuleName(saveGroup.getGroupName());
		        		}
		        		ssidRepository.save(ssids);
		        	}
				}
 		}
        // Runs outside the site lock, which is released by this point. Uses the same thread site,
        // and passes the name from before any rename so APs can relabel their bound SSIDs.
        pushAccessRule(groupId, operation, SiteHolder.getThreadSite(), oriGroupName);
		return CommonResponses.SUCCESS_RESPONSE; 
    }
    
    @Override
    public String addSubnetGroup(AccessSubnetGroup group, boolean isRestore) {
        if(group == null){
            return null;
        }
        AccessSubnetGroup saveGroup = subnetRepository.save(group);
        if(saveGroup == null){
            return null;
        }
        String selectGroup = saveGroup.getId();
        logger.debug("selectGroup : " + selectGroup);
        return selectGroup;
    }
    
    @Override
    public SubnetGroupDetail getSubnetGroupDetail(String selectGroup){
        AccessSubnetGroup subnetGroup = findSiteGroup(selectGroup, SiteHolder.getThreadSite());
        if(subnetGroup != null){
            List<StringSubnet> subnets = toStringSubnets(subnetGroup.getSubnets());
            List<StringSubnet> exceptSubnets = toStringSubnets(subnetGroup.getExceptSubnets());
            SubnetGroupDetail subnetGroupDetail = new SubnetGroupDetail(subnetGroup.getId(), subnetGroup.getGroupName(), 
                    subnetGroup.getMode(), subnetGroup.isSystemDefault());
            subnetGroupDetail.setSubnets(subnets);
            subnetGroupDetail.setExceptSubnets(exceptSubnets);
            return subnetGroupDetail;
        }
        return null;
    }

    @Override
    public void deleteAllSubnetGroups() {
        subnetRepository.deleteAll();
    }

    @Override
    public void addSubnetGroups(List<AccessSubnetGroup> subnetSsIList) {
        if(!CollectionUtils.isEmpty(subnetSsIList)){
            for (AccessSubnetGroup group : subnetSsIList){
                group.setId(null);
            }
        }
        subnetRepository.save(subnetSsIList);
    }

    @Override
    public List<AccessSubnetGroup> getSubnetGroups(){
        // Covers every site, sorted by id ascending.
        return CollectionUtil.toList(subnetRepository.findAll(new Sort(Sort.Direction.ASC, new String[]{"id"})));
    }
    
    @Override
    public List<AccessSubnetGroup> getSiteSubnets(){
    	String site = SiteHolder.getThreadSite();
    	List<QueryFilter> filters = new ArrayList<>();
    	filters.add(new QueryFilter("site", site, QueryFilter.FilterType.eq));
		return subnetRepository.getByFilters(null, new QuerySort(QuerySort.SortDirection.asc, "id"), filters, null);
    }
    
    @Override
    public OperationResponse deleteSubnetGroup(String groupId) {
        if(StringUtil.isEmpty(groupId)){
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
    	String site = SiteHolder.getThreadSite();
		if(StringUtil.isEmpty(site)){
			logger.warn("Invalid site.");
			return new OperationResponse(ResErrorCode.SITE_NOT_FOUND);
		}
        AccessSubnetGroup group;
		synchronized (LockRegistry.getSiteLock(site)){
			if(siteRepository.findBySiteName(site) == null){
				LockRegistry.removeSiteLock(site);
				logger.warn("Site {} doesn't exist.", site);
				return new OperationResponse(ResErrorCode.SITE_NOT_FOUND);
			}
			group  = findSiteGroup(groupId, site);
			if(group == null){
				return new OperationResponse(ResErrorCode.DELETED_SUBNET_GROUP_NOT_FOUND);
			} else if(group.isSystemDefault()) {
				return new OperationResponse(ResErrorCode.DEFAULT_SUBNET_GROUP_NOT_DELETABLE);
			}else{
				subnetRepository.delete(group);
				// Unbound SSIDs get "None" as both rule id and name, with access control switched
				// off, and each is saved on its own.
				List<Ssid> ssids = ssidRepository.findByAccessControlRule(groupId);
				if (!CollectionUtils.isEmpty(ssids)){
					for (Ssid ssid : ssids){
						ssid.setAccessControlRule("None");
						ssid.setAccessControlRuleName("None");
						ssid.setAccessControl(false);
						ssidRepository.save(ssid);
					}
				}
			}
		}
        // The deleted group's name goes along so APs rename SSIDs bound to it to "None". group
        // cannot be null here, since every null path returned inside the lock.
        pushAccessRule(groupId, 2, SiteHolder.getThreadSite(), group.getGroupName());
        return CommonResponses.SUCCESS_RESPONSE;
    }
    
    /**
     * Scans the site's groups for the id, so a group from another site is never returned. groupId
     * must be non-null; equals is called on it.
     */
    private AccessSubnetGroup findSiteGroup(String groupId, String site){
        List<AccessSubnetGroup> groups = subnetRepository.findBySite(site);
        if (!CollectionUtils.isEmpty(groups)){
            for (AccessSubnetGroup group : groups){
                if (groupId.equals(group.getId())){
                    return group;
                }
            }
        }
        return null;
    }
    
    /**
     * Reports a name clash only when another group in the current site, with a different id,
     * already has the requested name.
     */
    private OperationResponse validateGroupName(SubnetGroupDetail subnetGroupDetail, AccessSubnetGroup subnetGroup){
    	assert subnetGroupDetail != null;
    	assert subnetGroup != null;
     	AccessSubnetGroup sanmeNameGroup = subnetRepository.findByGroupNameAndSite(subnetGroupDetail.getGroupName(), SiteHolder.getThreadSite() );
    	if(sanmeNameGroup != null && !sanmeNameGroup.getId().equals(subnetGroup.getId())){
    		return new OperationResponse(ResErrorCode.SUBNET_GROUP_NAME_EXISTS, "Access Control rule '" + subnetGroupDetail.getGroupName() +"' is already exist.", null);
    	}	
    	return CommonResponses.SUCCESS_RESPONSE;
    }
    
    /**
     * Appends parsed subnets to the caller's list. An empty or null input is a success and adds
     * nothing. On the first bad entry it returns at once, and earlier entries stay in the list.
     */
    private OperationResponse toSubnets(List<StringSubnet> stringSubnets, List<Subnet> subnets){
        if (CollectionUtils.isEmpty(stringSubnets)){
            return CommonResponses.SUCCESS_RESPONSE;
        }
        for (StringSubnet stringSubnet : stringSubnets){
            Subnet subnet = parseSubnet(stringSubnet.getIpMask());
            if (subnet == null){
            	return new OperationResponse(ResErrorCode.SUBNET_FORMAT_ILLEGAL, String.format("Format of %s is illegal.", stringSubnet.getIpMask()));
            }
            subnets.add(subnet);
        }
        return CommonResponses.SUCCESS_RESPONSE;
    }
    
    private List<StringSubnet> toStringSubnets(List<Subnet> subnets){
        if (CollectionUtils.isEmpty(subnets)){
            return null;
        }
        List<StringSubnet> result = new ArrayList<StringSubnet>();
        for (Subnet subnet : subnets){
            String ipMaskStr = subnet.getIpAddr() + "/" +  subnet.getIpMask();
            result.add(new StringSubnet(ipMaskStr));
        }
        return result;
    }
    
    private static Subnet parseSubnet(String ipMaskStr){
        String[] splitStrings = ipMaskStr.split("/");
        if (splitStrings.length != 2){
            return null;
        }
        String ipAddr = splitStrings[0];
        int ipMask;
        try {
            ipMask = Integer.parseInt(splitStrings[1]);
        } catch (NumberFormatException ex) {
            return null;
        }
        if (ipMask < 1 || ipMask > 32){
            return null;
        }
        if (!IpValidator.isValidIp(ipAddr)){
            return null;
       }
        
        // keep only the network part of the address
        long lIpAddr = StringUtil.ipToLong(ipAddr);
        lIpAddr &= (~0 << (32 - ipMask));
        String strIpAddr = StringUtil.longToIp(lIpAddr);

        return new Subnet(strIpAddr, ipMask);
    }

    /**
     * Builds one rule entry and queues it per adopted AP. A null site means the adopted APs of
     * every site. Adds and edits reload the saved group for its name, mode and subnets; a delete
     * carries only the id, operation and old name.
     */
    private void pushAccessRule(String groupId, int operation, String site, String oldGroupName){
        AccessControlRule accessControlRule = new AccessControlRule();
        accessControlRule.setRuleId(groupId);
        accessControlRule.setOperation(operation);
        accessControlRule.setOldRuleName(oldGroupName);

        if (operation != 2){
            // The group must already be saved; both callers push only after a successful save.
            AccessSubnetGroup group = subnetRepository.findOne(groupId);
            accessControlRule.setRuleName(group.getGroupName());
            accessControlRule.setMode(group.getMode());
            accessControlRule.setSubnets(group.getSubnets());
            accessControlRule.setExceptSubnets(group.getExceptSubnets());
        }
        
		List<Ap> adoptedAps;
		if (site != null){
			adoptedAps = apService.getSiteAdoptedAps(site);
		}else{
			adoptedAps =  apService.getAdoptAps();
		}
		
		if(!CollectionUtils.isEmpty(adoptedAps)){
			for(Ap ap : adoptedAps){
				String mac = ap.getMac();
				// The per-AP lock keeps two changes from reading and rewriting the same record at
				// once.
				synchronized (LockRegistry.getApLock(mac)){
					// A pending record is preferred. Otherwise the backup record is read, merged
					// and written back through refreshRecord.
					SettingRecord record = recordService.getRecord(mac, SettingRecord.SettingStatus.PENDING);
					if(record == null){
						record = recordService.getRecord(mac, SettingRecord.SettingStatus.BACKUP);
					}
					EapConfigBody eapConfigBody = new EapConfigBody();
					// With no record, or content that does not parse, a new pending record is
					// written holding only this rule entry. Any unparseable content is discarded.
					if(record == null){
						eapConfigBody.setAccessControlRules(Collections.singletonList(accessControlRule));
						SettingRecord newRecord = new SettingRecord(mac, JsonUtils.toJson(eapConfigBody), SettingRecord.SettingStatus.PENDING);
						recordService.refreshRecord(newRecord);
					}else{
						eapConfigBody = JsonUtils.fromJson(record.getContent(), EapConfigBody.class);
						if(eapConfigBody == null){
							eapConfigBody = new EapConfigBody();
							eapConfigBody.setAccessControlRules(Collections.singletonList(accessControlRule));
							SettingRecord newRecord = new SettingRecord(mac, JsonUtils.toJson(eapConfigBody), SettingRecord.SettingStatus.PENDING);
							recordService.refreshRecord(newRecord);
						}else{
							// A clone is merged so the shared entry stays unchanged for the next
							// AP, since the merge may change its operation or old name.
							mergeAccessControlRule(eapConfigBody, (AccessControlRule)accessControlRule.clone());
							// Adds have no SSIDs bound to them yet. A delete renames bound SSIDs
							// to "None", and an edit renames them to the new name.
							if (operation != 1){
								updateBoundSsidRuleName(oldGroupName, operation == 2 ? "None" : accessControlRule.getRuleName(), eapConfigBody);
							}
							record.setContent(JsonUtils.toJson(eapConfigBody));
							recordService.refreshRecord(record);
						}
					}
				}
			}
		}
    }
    
    /**
     * Combines the new entry with any queued entry for the same rule id so that one entry per rule
     * is left. Queued add then edit stays an add carrying the new content. Queued add then delete
     * cancels out, and the entry is removed. Queued edit then edit or delete is replaced but keeps
     * the first old name, so APs can still match it. Queued edit then add is only logged, and a
     * queued delete is left as is. A rule id with no queued entry is appended.
     */
    private void mergeAccessControlRule(EapConfigBody eapConfigBody, AccessControlRule accessControlRule){
        List<AccessControlRule> rules = eapConfigBody.getAccessControlRules();
        boolean isExist = false;
        if(!CollectionUtils.isEmpty(rules)){
            for (int i = 0; i < rules.size(); i++){
                if(rules.get(i).getRuleId().equals(accessControlRule.getRuleId())){
                    isExist = true;
                    if(rules.get(i).getOperation() == 1){
                        if(accessControlRule.getOperation() == 3){
                            accessControlRule.setOperation(1);
                            rules.set(i, accessControlRule);
                        }else if(accessControlRule.getOperation() == 2){
                            rules.remove(i);
                        }
                    }else if(rules.get(i).getOperation() == 3){
                        if(accessControlRule.getOperation() == 1){
                            logger.error("add operation can not be after edit operation with same access rule.");
                        }else{
                        	accessControlRule.setOldRuleName(rules.get(i).getOldRuleName());
                            rules.set(i, accessControlRule);
                        }
                    }
                    break;
                }
            }
            if(!isExist){
                rules.add(accessControlRule);
            }
            // A list emptied by an add-then-delete is stored as null rather than an empty list.
            if(rules.isEmpty()){
                eapConfigBody.setAccessControlRules(null);
            }
            return;
        }
        // Reached only when no rules were queued; starts a one-element list.
        eapConfigBody.setAccessControlRules(Collections.singletonList(accessControlRule));
    }

    /**
     * Relabels queued 2G and 5G SSIDs whose bound rule name equals the old name; nothing changes
     * when the name is unchanged. Each SSID's rule name must be non-null.
     */
    private void updateBoundSsidRuleName(String oldRuleName, String newRuleName, EapConfigBody eapConfigBody){
    	if (oldRuleName.equals(newRuleName)){
    		logger.debug("name was not changed, no need to merge.");
    		return;
		}
        
        if (eapConfigBody.getSsid2G() != null){
            List<SsidC> ssids = eapConfigBody.getSsid2G().getSsid();
            if (!CollectionUtils.isEmpty(ssids)){
                for(SsidC ssid : ssids){
                    if(ssid.getAccessControlRuleName().equals(oldRuleName)){
                        logger.debug("refresh bind rule name for ssid2g : " +ssid.getSsidName()+" oldRuleName : " + oldRuleName + "newRuleName : " + newRuleName);
                        ssid.setAccessControlRuleName(newRuleName);
                    }
                }
            }
        }
        if (eapConfigBody.getSsid5G() != null){
            List<SsidC> ssids = eapConfigBody.getSsid5G().getSsid();
            if (!CollectionUtils.isEmpty(ssids)){
                for(SsidC ssid : ssids){
                    if(ssid.getAccessControlRuleName().equals(oldRuleName)){
                        logger.debug("refresh bind rule name for ssid5g : " +ssid.getSsidName()+" oldRuleName : " + oldRuleName + "newRuleName : " + newRuleName);
                        ssid.setAccessControlRuleName(newRuleName);
                    }
                }
            }
        }
    }
    
    /**
     * The getList overloads all fall back to the full form with null for any missing sort, filters
     * or search filters.
     */
    public List<AccessSubnetGroup> getList(QueryPage page){
    	return getList(page, null);
    	
    }

    public List<AccessSubnetGroup> getList(QueryPage page, QuerySort sort){
    	return getList(page, sort, null, null);
    	
    }

	public List<AccessSubnetGroup> getList(QueryPage page, List<QueryFilter> filters, List<QueryFilter> searchFilters) {
		return getList(page, null, filters, searchFilters);
	}

	public List<AccessSubnetGroup> getList(QueryPage page, QuerySort sort, List<QueryFilter> filters,
			List<QueryFilter> searchFilters) {
		return subnetRepository.getByFilters(page, sort, filters, searchFilters);
	}
    
	@Override
	public long count(List<QueryFilter> filters, List<QueryFilter> searchFilters) {
		return subnetRepository.countByFilters(filters, searchFilters);
	}

	@Override
	public AccessSubnetGroup getDefaultSubnetGroup() {
		return subnetRepository.findBySystemDefault(true);
	}

	@Override
	public void deleteBySite() {
		String site = SiteHolder.getThreadSite();
		List<AccessSubnetGroup> groups = subnetRepository.findBySite(site);
		if (!CollectionUtils.isEmpty(groups)){
			subnetRepository.delete(groups);
		}
	}

	@Override
	public OperationResponse getGridSubnetGroups(ControlType type, JSONObject params){

		JSONObject object = params.optJSONObject("params");
		if (object == null){
			logger.warn("Invalid request, params is null");
			return CommonResponses.INVALID_REQUEST_RESPONSE;
		}
		QueryData queryData = (QueryData) JSONObject.toBean(object, QueryData.class);
		Grid grid = new Grid(queryData);
		if (StringUtil.isEmpty(queryData.getSortName())){
			queryData.setSortName("id");
			queryData.setSortOrder( "asc");
		}
		grid.setTotalRows(this.count(grid));
		List<AccessSubnetGroup> subnetGroups = this.getList(grid);
		this.clearSubnets(subnetGroups);
		grid.setData(subnetGroups);
		return new OperationResponse(ResErrorCode.SUCCESS, grid);
	}

	@Override
	public OperationResponse getSubnetGroupList(ControlType type, JSONObject params){
		Map<String, Object> responseData = new HashMap<>();
		List<AccessSubnetGroup> subnetGroups = this.getSiteSubnets();
		this.clearSubnets(subnetGroups);
		responseData.put("data", subnetGroups);
		return new OperationResponse(ResErrorCode.SUCCESS, responseData);
	}

	@Override
	public OperationResponse getSubnetGroupDetail(ControlType type, JSONObject params){
		JSONObject object = params.optJSONObject("params");
		if (object == null){
			logger.warn("Invalid request, params is null");
			return CommonResponses.INVALID_REQUEST_RESPONSE;
		}
		String groupId = object.optString("groupId");
		if (StringUtil.isEmpty(groupId)){
			return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
		}
		SubnetGroupDetail subnetGroupDetail = this.getSubnetGroupDetail(groupId);
		return new OperationResponse(ResErrorCode.SUCCESS, subnetGroupDetail);
	}

	@Override
	public OperationResponse addSubnetGroupDetail(ControlType type, JSONObject params){
		JSONObject object = params.optJSONObject("params");
		if (object == null){
			logger.warn("Invalid request, params is null");
			return CommonResponses.INVALID_REQUEST_RESPONSE;
		}
		SubnetGroupDetail subnetGroupDetail = JsonUtils.fromJson(object.toString(), SubnetGroupDetail.class);
		return this.refreshSubnetGroup(subnetGroupDetail);
	}

	@Override
	public OperationResponse modifySubnetGroupDetail(ControlType type, JSONObject params){
		JSONObject object = params.optJSONObject("params");
		if (object == null){
			logger.warn("Invalid request, params is null");
			return CommonResponses.INVALID_REQUEST_RESPONSE;
		}
		SubnetGroupDetail subnetGroupDetail = JsonUtils.fromJson(object.toString(), SubnetGroupDetail.class);
		return this.refreshSubnetGroup(subnetGroupDetail);
	}

	@Override
	public OperationResponse deleteSubnetGroup(ControlType type, JSONObject params){
		JSONObject object = params.optJSONObject("params");
		if (object == null){
			logger.warn("Invalid request, params is null");
			return CommonResponses.INVALID_REQUEST_RESPONSE;
		}
		String groupId = object.optString("groupId");
		return this.deleteSubnetGroup(groupId);
	}

	/**
	 * Changes the given entities in place; only their subnet lists are set to null.
	 */
	private void clearSubnets(List<AccessSubnetGroup> groups){
		if (!CollectionUtils.isEmpty(groups)){
			for (AccessSubnetGroup group : groups){
				group.setSubnets(null);
				group.setExceptSubnets(null);
			}
		}
	}
}
