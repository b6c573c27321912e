package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.context.SiteHolder;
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
import com.elranex.eap.monitor.globalsetting.service.FreeAuthenticationServiceI;
import com.elranex.eap.monitor.globalsetting.service.MessageObjectBuilderI;
import com.elranex.eap.monitor.record.service.RecordServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.validation.BeanValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.validation.Validator;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

@KeepClass
public class FreeAuthenticationService extends AbstractFilterService<FreeAuthenticationPolicy> implements
		FreeAuthenticationServiceI {
	
	@Autowired
	private FreeAuthenticationRepository freeAuthenticationRepository;
	
	@Autowired
	private MongoSequenceRepository mongoSequenceRepository;
	
	@Autowired
	private SiteRepository siteRepository;
	
	/**
	 * Set only through its setter, unlike the autowired repositories; the same holds for
	 * recordService and validator.
	 */
	private MessageObjectBuilderI messageObjectBuilder;
	
    private RecordServiceI recordService;
	 
	private Validator validator;
	
	 private static final Logger logger = LoggerFactory.getLogger(FreeAuthenticationService.class);

	public void setFreeAuthenticationRepository(FreeAuthenticationRepository freeAuthenticationRepository) {
		this.freeAuthenticationRepository = freeAuthenticationRepository;
	}
	
	public void setMessageObjectBuilder(MessageObjectBuilderI messageObjectBuilder) {
		this.messageObjectBuilder = messageObjectBuilder;
	}
	
	public void setMongoSequenceRepository(MongoSequenceRepository mongoSequenceRepository) {
		this.mongoSequenceRepository = mongoSequenceRepository;
	}
	
	public void setRecordService(RecordServiceI recordService) {
		this.recordService = recordService;
	}

	public void setValidator(Validator validator) {
		this.validator = validator;
	}


	public void setSiteRepository(SiteRepository siteRepository) {
		this.siteRepository = siteRepository;
	}

	@Override
	public List<FreeAuthenticationPolicy> getAll() {
		return CollectionUtil.toList(freeAuthenticationRepository.findAll());
	}


	/**
	 * Saves a new (null id) or existing policy for the thread site. The site lock serializes the
	 * site check, the USER count limit, the duplicate-name check and the write, so concurrent
	 * saves through this method on one site run one after the other. After the lock the policy is
	 * re-read by id to confirm the write, and a PortalFreePolicyConfig is recorded only when
	 * needSendMessage is true. policy.getType() must be non-null because it is compared with
	 * equals.
	 */
	@Override
	public OperationResponse saveFreeAuthenticationPolicy(FreeAuthenticationPolicy policy, boolean needSendMessage) {
		if (policy == null) {
			return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
		
		String site = SiteHolder.getThreadSite();
		if (StringUtil.isEmpty(site)) {
			logger.warn("Invalid site.");
            return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
		}
				
        // Message code passed to the builder: it stays 3 for an edit with an unchanged match mode
        // and becomes 1 for a new policy or a match-mode change; ap carries the old name of an
        // edited policy.
        Integer messageType = 3;
        String ap = "";
        List<String> ids = new ArrayList<>(); 
        
        synchronized (LockRegistry.getLock(site)) {
        	//判断site是否存在
            if (siteRepository.findBySiteName(site) == null) {
            	logger.warn("Site {} doesn't exist.", site);
            	LockRegistry.removeLock(site);
            	return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }
            
            if(policy.getId() == null && policy.getType().equals(PolicyType.USER.getType())) {
            	//限制用户登录策略总数
            	long count = freeAuthenticationRepository.countByTypeAndSite(PolicyType.USER.getType(), site);
            	if(count >= CommonResponses.MAX_USER_POLICY_NUM) {
            		return new OperationResponse(ResErrorCode.POLICY_NUM_EXCEED_LIMIT);
            	}
            }
            //判断此策略是否已经存在
            FreeAuthenticationPolicy fp = freeAuthenticationRepository
            		.findByNameAndSiteAndTypeNot(policy.getName(), site, PolicyType.FACEBOOK.getType());
            // The name lookup skips FACEBOOK-type policies, and a hit only conflicts when it is a
            // different record (ids differ) and the incoming policy is USER, so saving a policy
            // under its own name passes.
            if (fp != null && !fp.getId().equals(policy.getId()) && policy.getType().equals(PolicyType.USER.getType())) {
            	return new OperationResponse(ResErrorCode.POLICY_NAME_EXISTS, String
                        .format("Policy with name '%s' is already existed.", fp.getName()), null);
            }
            
            //设置更新记录
            if(policy.getId() == null ) {//新增用户登录策略
            	messageType = 1;
            	policy.setSite(site);
            	// New policies get the site and a numeric idInt from the
            	// "freeAuthenticationPolicy" sequence; the string id is still null here, and the
            	// re-read after the lock uses the id the save leaves on the object.
            	policy.setIdInt(mongoSequenceRepository.getSequenceStartNumber("freeAuthenticationPolicy"));
            } else {// 修改用户登录策略
            	FreeAuthenticationPolicy pp = freeAuthenticationRepository.findOne(policy.getId());
            	if(pp != null) {
            		ap = pp.getName();
            		// On a match-mode change a config built with code 2 for this id, the same code
            		// delPolicy uses, is recorded first, and the follow-up message switches to
            		// code 1.
            		if(!pp.getMatchMode().equals(policy.getMatchMode()) && needSendMessage) {
            			//生成修改guest策略的消息
            			PortalFreePolicyConfig config = messageObjectBuilder.createPortalFreePolicyConfig(2, Arrays.asList(policy.getId()), null);
            			recordService.refreshRecord("portalFreePolicyConfig", config);
            			messageType = 1; 		
            		}
            	}
            }
            
            freeAuthenticationRepository.save(policy);
            // Flagged inside the lock right after the write, so the refresh mark follows every
            // successful save.
            SiteHolder.needRefreshGlobalSetting(site);
        }
        
        // Re-read outside the lock to confirm the write; a missing record reports OPERATION_FAILED
        // and sends no message.
        FreeAuthenticationPolicy pp = freeAuthenticationRepository.findOne(policy.getId());
        if (pp == null) {
            return new OperationResponse(ResErrorCode.OPERATION_FAILED);
        }
        
        ids.add(policy.getId()); 
        if(needSendMessage) {
        	PortalFreePolicyConfig config = messageObjectBuilder.createPortalFreePolicyConfig(messageType, ids, ap);
        	//保存该记录
            recordService.refreshRecord("portalFreePolicyConfig", config);
        }
        return CommonResponses.SUCCESS;
	}
	
	/**
	 * Deletes by id without any site check; deletePolicy does that check first. The config is
	 * built before the delete, the thread site's global setting is flagged, and the record is sent
	 * only if a re-read shows the policy gone, otherwise OPERATION_FAILED is returned.
	 */
	@Override
	public OperationResponse delPolicy(String policyId) {
		if (policyId == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }

        Integer type = 2;
        List<String> ids = new ArrayList<>();
        ids.add(policyId);
        //根据id删除该策略
        PortalFreePolicyConfig config = messageObjectBuilder.createPortalFreePolicyConfig(type, ids, null);
        freeAuthenticationRepository.delete(policyId);
        SiteHolder.needRefreshGlobalSetting(SiteHolder.getThreadSite());
        FreeAuthenticationPolicy policy = freeAuthenticationRepository.findOne(policyId);
        if (policy == null) {
        	recordService.refreshRecord("portalFreePolicyConfig", config);
            return CommonResponses.SUCCESS;
        } else {
            return new OperationResponse(ResErrorCode.OPERATION_FAILED);
        }
	}
	
	@Override
	public FreeAuthenticationPolicy getPolicy(String policyId) {
		return freeAuthenticationRepository.findOne(policyId);
	}
	
    /**
     * Each getList overload passes its arguments to getByFilters, with null for the parts it
     * lacks, and returns null rather than an empty list when nothing matches, so callers must
     * check for null.
     */
    public List<FreeAuthenticationPolicy>  getList(QueryPage queryPage) {
		List<FreeAuthenticationPolicy> policies = freeAuthenticationRepository.getByFilters(
				queryPage, null, null, null);
        if(policies == null || policies.isEmpty()) {
        	return null;
        }
        return policies;
    }
	 
    public List<FreeAuthenticationPolicy> getList(QueryPage queryPage, QuerySort querySort) {
		List<FreeAuthenticationPolicy> policies = freeAuthenticationRepository.getByFilters(
				queryPage, querySort, null, null);
        if(policies == null || policies.isEmpty()) {
        	return null;
        }
        return policies;

    }   
	 
    public List<FreeAuthenticationPolicy> getList(QueryPage queryPage, List<QueryFilter> filters,
                                         List<QueryFilter> searchFilters) {
		List<FreeAuthenticationPolicy> policies = freeAuthenticationRepository.getByFilters(
				queryPage, null, filters, searchFilters);
        if(policies == null || policies.isEmpty()) {
        	return null;
        }
        return policies;

    }

    public List<FreeAuthenticationPolicy> getList(QueryPage queryPage, QuerySort querySort,
                                         List<QueryFilter> filters, List<QueryFilter> searchFilters) {
		List<FreeAuthenticationPolicy> policies = freeAuthenticationRepository.getByFilters(
				queryPage, querySort, filters, searchFilters);
        if(policies == null || policies.isEmpty()) {
        	return null;
        }
        return policies;
    }

	 /**
	  * Counts matches for the same filter lists getList uses but takes no page, so the grid total
	  * covers all pages.
	  */
	 @Override
    public long count(List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        return freeAuthenticationRepository.countByFilters(filters, searchFilters);
    }

	 /**
	  * Flags the message builder for refresh, then removes the policies of every site, not just
	  * the thread site; the result is always true.
	  */
	 @Override
	 public boolean deleteAll() {
		 messageObjectBuilder.setNeedRefresh();
		 freeAuthenticationRepository.deleteAll();
	     return true;
	 }

     /**
      * Removes only the thread site's policies; a null or empty list skips the delete call.
      */
     @Override
     public void deleteBySite() {
		 //删除该site下的所有策略
		 String site = SiteHolder.getThreadSite();
	     List<FreeAuthenticationPolicy> list = freeAuthenticationRepository.findBySiteOrderByIdAsc(site);
	     if(!CollectionUtils.isEmpty(list)) {
	    	 freeAuthenticationRepository.delete(list);
	     }
	 }
     
     @Override
     public List<FreeAuthenticationPolicy> getAllBySite(String site) {
    	return freeAuthenticationRepository.findBySiteOrderByIdAsc(site);
     }

	/**
	 * Returns the thread site's policies with the given type code (see PolicyType).
	 */
	@Override
	public List<FreeAuthenticationPolicy> getAutoGeneratedPolicy(Integer type) {
		String site = SiteHolder.getThreadSite();
		return freeAuthenticationRepository.findByTypeAndSite(type, site);
	}
	
	@Override
	public void stackUpPolicy(FreeAuthenticationPolicy fap) {
		Integer stackHeight = fap.getStackHeight();
		if(stackHeight == null) {
			stackHeight = 1;
		}
		fap.setStackHeight(stackHeight + 1);
		freeAuthenticationRepository.save(fap);
	}

	/**
	 * Reverse of stackUpPolicy: a height above 1 is decremented and saved (2 becomes 1); at 1 or
	 * null the policy is removed through delPolicy, which also records the delete message. An
	 * unknown id does nothing.
	 */
	@Override
	public void stackOffPolicy(String policyId) {
		FreeAuthenticationPolicy fap = freeAuthenticationRepository.findOne(policyId);
		if(fap != null) {
			if(fap.getStackHeight() != null && fap.getStackHeight() > 1) {
				fap.setStackHeight(fap.getStackHeight() - 1);
				freeAuthenticationRepository.save(fap);
			} else {
				delPolicy(policyId);
			}
		}
	}

	/**
	 * Policies match only in the same mode: mode 0 compares source and destination IP ranges,
	 * source MAC and port, mode 1 compares the URL, and any other mode gives false. A null field
	 * equals only null, so a null range differs from an empty string.
	 */
	@Override
	public boolean isIdenticalFreeAuthPolicy(FreeAuthenticationPolicy fap,
			FreeAuthenticationPolicy fap2) {
		// match by IP range, MAC and port
		if (fap.getMatchMode().equals(0)
				&& fap.getMatchMode().equals(fap2.getMatchMode())
				&& equalsNullableString(fap.getSourceIpRange(), fap2.getSourceIpRange())
				&& equalsNullableString(fap.getDestinationIpRange(), fap2.getDestinationIpRange())
				&& equalsNullableString(fap.getSourceMac(), fap2.getSourceMac())
				&& equalsNullableInteger(fap.getPort(), fap2.getPort())) {
			return true;
		}

		// match by URL
		if (fap.getMatchMode().equals(1)
				&& fap.getMatchMode().equals(fap2.getMatchMode())
				&& equalsNullableString(fap.getUrl(), fap2.getUrl())) {
			return true;
		}

		return false;
	}

	/**
	 * Renumbers the thread site's GENERAL_PORTAL policies in ascending id order as "Portal Policy
	 * 1", "Portal Policy 2" and so on, saving each one, so the names have no gaps.
	 */
	@Override
	public void updateAutoGeneratedPolicyName() {
		String site = SiteHolder.getThreadSite();
		List<FreeAuthenticationPolicy> fapList = freeAuthenticationRepository
				.findByTypeAndSiteOrderByIdAsc(
						PolicyType.GENERAL_PORTAL.getType(), site);
		if (fapList != null) {
			int index = 1;
			for (FreeAuthenticationPolicy fap : fapList) {
				fap.setName(String.format("%s %d", "Portal Policy", index));
				freeAuthenticationRepository.save(fap);
				index++;
			}
		}
	}

	/**
	 * Builds one page of the policy grid from the request params: sort defaults to id, the search
	 * key matches name or sourceMac, and the type filter below FACEBOOK keeps types 0 and 1. The
	 * total is counted before the page is fetched, so an empty page still returns the grid with
	 * that total.
	 */
	@Override
	public OperationResponse getGridPolicy(ControlType type, JSONObject msgJson) {
		List<FreeAuthenticationPolicy> dbList = null;

		JSONObject paramsReq = msgJson.optJSONObject("params");
		if (paramsReq == null) {
			logger.warn("Invalid request, params is null");
			return CommonResponses.INVALID_REQUEST;
		}
		
		QueryData queryData = JsonUtils.fromJson(paramsReq.toString(), QueryData.class);
		if(queryData == null) {
			return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
		}
		
		if (StringUtil.isEmpty(queryData.getSortName())) {
			queryData.setSortName("id");
		}
		Grid grid = new Grid(queryData);
		String[] searchFields = { "name", "sourceMac" };
		grid.initSearch(queryData.getSearchKey(), searchFields);
		QueryFilter qf = new QueryFilter("type", PolicyType.FACEBOOK.getType(), FilterType.lt);
		
		List<QueryFilter> filters = new ArrayList<QueryFilter>();
		filters.add(qf);
		long total = count(filters, grid.getSearchFilters());
		grid.setTotalRows(total);
		grid.setFilters(filters);

		dbList = this.getList(grid);
		if (dbList == null || dbList.isEmpty()) {
			return new OperationResponse(ResErrorCode.SUCCESS, grid);
		}

		List<AuthenticationPolicyInfo> data = new ArrayList<AuthenticationPolicyInfo>();
		// Row numbers continue across pages: page 3 with page size 10 gives startIdx 20, so the
		// rows are numbered 21, 22 and on.
		int startIdx = (queryData.getCurrentPage() - 1) * queryData.getCurrentPageSize();
		int recordNum = 1;
		for (FreeAuthenticationPolicy cl : dbList) {
			// FACEBOOK-type rows are skipped without using up a row number.
			if(cl.getType().equals(PolicyType.FACEBOOK.getType())){
				continue;
			}
			AuthenticationPolicyInfo info = new AuthenticationPolicyInfo();
			info.setIndex(startIdx + recordNum++);
			info.setId(cl.getId());
			info.setName(cl.getName());
			info.setEnable(cl.getEnable());
			info.setType(cl.getType());
			info.setMatchMode(cl.getMatchMode());

			if (cl.getMatchMode().intValue() == 0) {
				if(!StringUtil.isEmpty(cl.getDestinationIpRange())) {
					String[] ip = cl.getDestinationIpRange().split("/");
					String ipPre = applyPrefixMask(ip[0], Integer.valueOf(Integer.parseInt(ip[1])));
					if(Integer.parseInt(ip[1]) == 0) {
						info.setDestinationIpRange("");
					} else {
						info.setDestinationIpRange(ipPre+"/"+Integer.parseInt(ip[1]));
					}
				}
				if(!StringUtil.isEmpty(cl.getSourceIpRange())) {
					String[] ip = cl.getSourceIpRange().split("/");
					String ipPre = applyPrefixMask(ip[0], Integer.valueOf(Integer.parseInt(ip[1])));
					if(Integer.parseInt(ip[1]) == 0) {
						info.setSourceIpRange("");
					} else {
						info.setSourceIpRange(ipPre+"/"+Integer.parseInt(ip[1]));
					}
				}
				info.setPort(cl.getPort());
				info.setSourceMac(cl.getSourceMac());
			} else {
				info.setUrl(cl.getUrl());
			}
			
			data.add(info);
		}
		grid.setData(data);
		return new OperationResponse(ResErrorCode.SUCCESS, grid);
	}

	/**
	 * Returns one policy of the thread site for editing; an id from another site gives
	 * INVALID_PARAMETER. Unlike the grid, each range is split into a masked ip and an integer
	 * prefix, and prefix 0 gives an empty ip with a null range.
	 */
	@Override
	public OperationResponse getPolicy(ControlType type, JSONObject msgJson) {
		JSONObject paramsReq = msgJson.optJSONObject("params");
		if (paramsReq == null) {
			logger.warn("Invalid request, params is null");
			return CommonResponses.INVALID_REQUEST;
		}
		
		String policyId = paramsReq.optString("policyId");
		if (StringUtil.isEmpty(policyId)) {
			return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
		}
		//查询该策略
		FreeAuthenticationPolicy policy = getPolicyOfCurrentSite(policyId);
		if (policy == null) {
			return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
		}
		AuthenticationPolicyInfo info = new AuthenticationPolicyInfo();
		info.setId(policyId);
		info.setEnable(policy.getEnable());
		info.setName(policy.getName());
		info.setMatchMode(policy.getMatchMode());
		
		if(policy.getMatchMode().intValue() == 0) {
			info.setPort(policy.getPort());
			info.setSourceMac(policy.getSourceMac());
			if(!StringUtil.isEmpty(policy.getDestinationIpRange())) {
				String[] ip = policy.getDestinationIpRange().split("/");
				String ipPre = applyPrefixMask(ip[0], Integer.valueOf(Integer.parseInt(ip[1])));
				if(Integer.parseInt(ip[1]) == 0) {
					info.setDestinationIp("");
					info.setDestinationRange(null);
				} else {
					info.setDestinationIp(ipPre);
					info.setDestinationRange(Integer.parseInt(ip[1]));
				}
			}
			if(!StringUtil.isEmpty(policy.getSourceIpRange())) {
				String[] ip = policy.getSourceIpRange().split("/");
				String ipPre = applyPrefixMask(ip[0], Integer.valueOf(Integer.parseInt(ip[1])));
				if(Integer.parseInt(ip[1]) == 0) {
					info.setSourceIp("");
					info.setSourceRange(null);
				} else {
					info.setSourceIp(ipPre);
					info.setSourceRange(Integer.parseInt(ip[1]));
				}
				
			}
		} else if(policy.getMatchMode().intValue() == 1){
			info.setUrl(policy.getUrl());
		}
		
        return new OperationResponse(ResErrorCode.SUCCESS, info);
	}

	/**
	 * Refuses ids not found on the thread site before handing off to delPolicy.
	 */
	@Override
	public OperationResponse deletePolicy(ControlType type, JSONObject msgJson) {
		JSONObject paramsReq = msgJson.optJSONObject("params");
		if (paramsReq == null) {
			logger.warn("Invalid request, params is null");
			return CommonResponses.INVALID_REQUEST;
		}
		
		String policyId = paramsReq.optString("policyId");
		if (StringUtil.isEmpty(policyId)) {
			return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
		}
		
		if (getPolicyOfCurrentSite(policyId) == null) {
			return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
		}
		
		return delPolicy(policyId);
	}

	/**
	 * Bean validation runs first, then the info is copied into a new entity whose null id makes
	 * saveFreeAuthenticationPolicy treat it as an insert, with needSendMessage true.
	 */
	@Override
	public OperationResponse addPolicy(ControlType type, JSONObject msgJson) {
		JSONObject paramsReq = msgJson.optJSONObject("params");
		if (paramsReq == null) {
			logger.warn("Invalid request, params is null");
			return CommonResponses.INVALID_REQUEST;
		}
		
		AuthenticationPolicyInfo info = JsonUtils.fromJson(paramsReq.toString(), AuthenticationPolicyInfo.class);

		OperationResponse response;

		
		// form validation
		response = BeanValidator.validate(validator, info);
        if (!response.success()) {   	
            return response;
        }
        
        FreeAuthenticationPolicy policy = new FreeAuthenticationPolicy();
        response = copyInfoToPolicy(info, policy);
        if (!response.success()) {
            return response;
        }
		
		return saveFreeAuthenticationPolicy(policy, true);
	}

	/**
	 * Like addPolicy, but the payload id must name a policy of the thread site; that stored entity
	 * is updated in place and keeps its id, so the save runs as an edit.
	 */
	@Override
	public OperationResponse modifyPolicy(ControlType type, JSONObject msgJson) {
		JSONObject paramsReq = msgJson.optJSONObject("params");
		if (paramsReq == null) {
			logger.warn("Invalid request, params is null");
			return CommonResponses.INVALID_REQUEST;
		}
		
		AuthenticationPolicyInfo info = JsonUtils.fromJson(paramsReq.toString(), AuthenticationPolicyInfo.class);
		OperationResponse response;

		// form validation
		response = BeanValidator.validate(validator, info);
        if (!response.success()) {
            return response;
        }
		
        FreeAuthenticationPolicy policy = getPolicyOfCurrentSite(info.getId());
		if (policy == null) {
			return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
		}
		
        response = copyInfoToPolicy(info, policy);
        if (!response.success()) {
            return response;
        }
        
		return saveFreeAuthenticationPolicy(policy, true);
	}

	/**
	 * 对象相等的equals判断  
	 */
	private boolean equalsNullableString(String str1, String str2){
		// Both null counts as equal; exactly one null counts as different.
		if (str1 == null && str2 == null) {
			return true;
		} else if (str1 != null && str2 != null) {
			if(str1.equals(str2)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 对象相等的equals判断  
	 */	
	private boolean equalsNullableInteger(Integer int1, Integer int2){
		// Same null rules as equalsNullableString.
		if (int1 == null && int2 == null) {
			return true;
		} else if (int1 != null && int2 != null) {
			if(int1.equals(int2)){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * 在当前site的策略中按id查找策略
	 */
	private FreeAuthenticationPolicy getPolicyOfCurrentSite(String policyId) {
		// Scans the thread site's list rather than calling findOne, so an id belonging to another
		// site yields null; null entries in the list are skipped.
		if (policyId == null) {
			return null;
		}
		List<FreeAuthenticationPolicy> list = freeAuthenticationRepository
				.findBySiteOrderByIdAsc(SiteHolder.getThreadSite());
		if (list != null) {
			for (FreeAuthenticationPolicy p : list) {
				if (p != null && policyId.equals(p.getId())) {
					return p;
				}
			}
		}
		return null;
	}
	
	/**
	 * 根据前缀获得IP段  
	 * 
	 * @param str 原始IP段
	 * @param prefix 前缀
	 */	
	private String applyPrefixMask(String str, Integer prefix) {
		// Prefix 0 short-circuits to all zeros.
		if(prefix == 0){
			return "0.0.0.0";
		}
		
		int range = 8;
		int current = 0;
		int temp;
		int splitIpSegment;
		String[] arr = str.split("\\.");
		String s = "";
		for(int i = 0; i < arr.length; i++){
			current = 0;
			if(prefix > range){
				current = 255;
			}else{
				current = 256 - (int)Math.pow(2, range - prefix);
			}
			prefix = prefix - range;
			
			if(prefix < 0){
				prefix = 0;
			}
			splitIpSegment = Integer.parseInt(arr[i]);
			temp = splitIpSegment & current;
			
			// The dot is left out only after the fourth octet, so the input is expected to have
			// four octets.
			if(i == 3){
				s = s + temp;
			}else{
				s = s + temp + ".";				
			}
			
		}
		
		return s;
	}
	
	
	/**
	 * 将AuthenticationPolicyInfo内容封装到FreeAuthenticationPolicy实体类中
	 */
	private OperationResponse copyInfoToPolicy(AuthenticationPolicyInfo info, FreeAuthenticationPolicy policy) {
		// Null info or a null target gives INVALID_PARAMETER before anything is written.
		if(info == null || policy == null){
			return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
		}
		
		policy.setName(info.getName());
		
		if(info.getEnable() != null){
			policy.setEnable(info.getEnable());
		}
		
		policy.setMatchMode(info.getMatchMode());
		// Policies copied from a request are always stored as USER type, whatever the target held
		// before.
		policy.setType(PolicyType.USER.getType());
		
		if (info.getMatchMode().intValue() == 0) {
			if(info.getPort() != null){
				policy.setPort(info.getPort());
			}else{
				policy.setPort(null);
			}
			
			// A null or all-zero MAC is stored as an empty string; any other value is normalized
			// by CommonUtils.toDashMac.
			if(info.getSourceMac() != null && !info.getSourceMac().equals("00-00-00-00-00-00")){
				policy.setSourceMac(CommonUtils.toDashMac(info.getSourceMac()));				
			} else {
				policy.setSourceMac("");
			}
			
			String destinationIp = info.getDestinationIp();
			Integer destinationRange = info.getDestinationRange();
			if(!StringUtil.isEmpty(destinationIp) && destinationRange != null) {
				policy.setDestinationIpRange(destinationIp + "/" + destinationRange);
			} else {
				policy.setDestinationIpRange("");
			}
			
			String sourceIp = info.getSourceIp();
			Integer sourceRange = info.getSourceRange();
			if(!StringUtil.isEmpty(sourceIp) && sourceRange != null) {
				policy.setSourceIpRange(sourceIp + "/" + sourceRange);
			} else {
				policy.setSourceIpRange("");
			}
			
		} else if (info.getMatchMode().intValue() == 1) {
			
			String url = info.getUrl();
			url = url.replaceAll("(?i)https://", "");
			url = url.replaceAll("(?i)http://", "");
			
			policy.setUrl(url);
		} else {
			// Match modes other than 0 and 1 are rejected.
			return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
		}
		
		return CommonResponses.SUCCESS;

	}
	
}
