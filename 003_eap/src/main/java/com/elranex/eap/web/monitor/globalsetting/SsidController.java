/*
 * Serves SSID configuration at /globalsetting as JSON endpoints over SsidSettingServiceI. ssidList
 * counts and pages SSIDs into a Grid of SsidInfo rows, and getSsid and delSsid pass an id straight
 * to the service. saveSsid loads the SSID by id, or creates one whose radio follows its band. It
 * then runs the AP TKIP/WEP check, resolves the access-control rule name to a subnet group of the
 * current site, and copies the fields of the chosen security mode before saving. The two
 * association endpoints load an existing SSID and change only its MAC-filter or scheduler pair.
 */
package com.elranex.eap.web.monitor.globalsetting;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.AccessSubnetGroup;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.monitor.globalsetting.repo.SubnetRepository;
import com.elranex.eap.monitor.globalsetting.service.SsidSettingServiceI;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.validator.Validator;
import com.elranex.eap.web.monitor.globalsetting.pageinfo.MacFilterAssociationInfo;
import com.elranex.eap.web.monitor.globalsetting.pageinfo.SchdulerAssociationInfo;
import com.elranex.eap.web.monitor.globalsetting.pageinfo.SsidInfo;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/globalsetting")
public class SsidController {
	private static final Logger logger = LoggerFactory.getLogger(SsidController.class);
	@Autowired
	private SsidSettingServiceI ssidSettingService;
	@Autowired
	private SubnetRepository subnetRepository;
	@Autowired
	private ApServiceI apService;
	
	@RequestMapping(value = "ssidNameList", method = RequestMethod.POST)
	@ResponseBody
	public List<String> getSsidNameListByPortalId(String portalId){
		return ssidSettingService.getSsidNameByPortalIdWithNull(portalId);
	}
	
	@RequestMapping(value = "ssidList", method = RequestMethod.POST)
	@ResponseBody
	public Grid<SsidInfo> getSsidList(QueryData data) {
		Grid<SsidInfo> grid = new Grid<SsidInfo>(data);
		if (data == null) {
			return grid;
		}
		
		//default is id
		if (data.getSortName() == null || data.getSortName().equals("")) {
			data.setSortName("id");
		}
		
		// The search key is applied to the name, securityMode and band columns, and the request's
		// column filters are added next.
		grid.initSearch(data.getSearchKey(), new String[] { "name", "securityMode", "band" });
		grid.initFilters(data.getFilters());
		// The total is counted with the same filters before the page is fetched, so totalRows
		// covers every matching SSID, not just this page. An empty page still returns that count,
		// with no data.
		long ssidCounts = ssidSettingService.count(grid.getFilters(), grid.getSearchFilters());
		grid.setTotalRows(ssidCounts);
		
		List<Ssid> ssidList = ssidSettingService.getList(grid);
		if (ssidList == null || ssidList.isEmpty()) {
			return grid;
		}
		
		ArrayList<SsidInfo> ssidInfos = new ArrayList<SsidInfo>();
		int pageNum = data.getCurrentPage();
		int pageSize = data.getCurrentPageSize();
		// Row numbers continue across pages from a 1-based page number: page 3 with size 10 gives
		// offset 20, so the rows are numbered 21 to 30.
		int idoffset = (pageNum - 1) * pageSize;
		int index = 1;
		for (Ssid s : ssidList) {
			SsidInfo ssidInfo = new SsidInfo();
			ssidInfo.setIndex(idoffset + index++);
			ssidInfo.setId(s.getId());
			ssidInfo.setName(s.getName());
			ssidInfo.setSecurityMode(s.getSecurityMode());
			ssidInfo.setBand(s.getBand());
			ssidInfo.setMacListId(s.getMacFilterId());
			ssidInfo.setFilteringAction(s.getFilteringAction());
			ssidInfo.setProfileId(s.getSchedulerId());
			ssidInfo.setSchedulerAction(s.getSchedulerAction());
			// Every row gets the literal action string config&delete, and the isolation and portal
			// flags are turned into the words enable or disable.
			ssidInfo.setSetting("config&delete");
			if (s.getIsolation())
				ssidInfo.setIsolation("enable");
			else
				ssidInfo.setIsolation("disable");
			
			if (s.portalIdExist()) {
				ssidInfo.setPortal("enable");
			} else {
				ssidInfo.setPortal("disable");
			}
			
			ssidInfo.setRateLimit(s.getRateLimit());
			
			ssidInfo.setAccessControl(s.getAccessControl());
			ssidInfo.setAccessControlRuleName(s.getAccessControlRuleName());
			
			ssidInfos.add(ssidInfo);
		}
		grid.setData(ssidInfos);
		return grid;
	}

	@RequestMapping(value = "delSsid", method = RequestMethod.POST)
	@ResponseBody
	public OperationResult delSsid(String id) {
		
		// Only a null id is rejected here; any other value, including an empty string, goes on to
		// the service.
		if (id == null) { return ConstVar.PARAM_ERROR_OR; }
		
		return ssidSettingService.delSsid(id, true);
	}

	@RequestMapping(value = "getSsid", method = RequestMethod.GET)
	@ResponseBody
	public Ssid getSsid(String val) {
		
		if (StringUtil.isNull(val)) { return null;	}
		
		Ssid ssid = ssidSettingService.getSsid(val);
		if(ssid == null) {
			return null;
		}
		
		return ssid;
	}

	@RequestMapping(value = "saveSsid", method = RequestMethod.POST)
	@ResponseBody
	public OperationResult saveSsid(@Valid Ssid entry, BindingResult br) {
		
		if (br.getAllErrors() != null && !br.getAllErrors().isEmpty()) {
			return new OperationResult(false, Validator.formatValidateErrorMessage(br.getAllErrors()));
		}
		
		Ssid ssid = null;
		// A non-empty id means an edit: the stored SSID is loaded and keeps its band and radio.
		// Otherwise a new SSID takes the submitted band, with radio 1 for exactly "5GHz" and radio
		// 0 for any other band.
		if (entry.getId() != null && !"".equals(entry.getId())) {
			ssid = ssidSettingService.getSsid(entry.getId());
		} else {
			ssid = new Ssid();
			ssid.setBand(entry.getBand());
			if (entry.getBand().equals("5GHz")) {
				ssid.setRadioId(1);
			} else {
				ssid.setRadioId(0);
			}
			
		}
		
		//if ap has tkip and wep encryption, forbid to save setting
		int radioId = ssid.getRadioId();
		String checkType = "";
		// Because && binds tighter than ||, TKIP is checked for mode 3 with PSK encryption 2 or
		// for mode 2 with enterprise encryption 2. Mode 1 is checked as WEP, and every other
		// combination skips the AP check.
		if(entry.getSecurityMode() == 3 && entry.getEncryptionPsk() == 2
				|| entry.getSecurityMode() == 2 && entry.getEncryptionEnt() ==2) {
			checkType = "tkip";
		} else if(entry.getSecurityMode() == 1) {
			checkType = "wep";
		}
		if(!checkType.equals("")) {//only check tkip and wep security
			// A failed AP check is returned as is, before the name or the other submitted fields
			// are copied onto the SSID.
			OperationResult or = apService.tkipAndWepCheck(
					radioId, checkType, entry.getWlanId());
			if (!or.isSuccess()) 
				return or;
		}
		
		ssid.setName(entry.getName());
		String bindAccessRuleName = entry.getAccessControlRuleName();
		logger.debug("bind rule : " + bindAccessRuleName);
		// The rule name "None" means no access control: the rule id is stored as that same literal
		// and accessControl is false. Any other name must match a subnet group of the site from
		// SiteHolder.getThreadSite(), and that group's id is stored. A null name or an unknown
		// group returns the parameter error.
		if (bindAccessRuleName == null) {
			return ConstVar.PARAM_ERROR_OR;
		}
		ssid.setAccessControlRuleName(bindAccessRuleName);
		if(!bindAccessRuleName.equals("None")) {
			AccessSubnetGroup bindGroup = subnetRepository.findByGroupNameAndSite(bindAccessRuleName, SiteHolder.getThreadSite());
			if (bindGroup == null) {
				return ConstVar.PARAM_ERROR_OR;
			}
			ssid.setAccessControlRule(bindGroup.getId());
		}else {
			ssid.setAccessControlRule("None");
		}
		if(bindAccessRuleName.equals("None")) {
			ssid.setAccessControl(false);
		}else {
			ssid.setAccessControl(true);
		}
		ssid.setBroadcast(entry.getBroadcast());
		ssid.setIsolation(entry.getIsolation());
		ssid.setVlanId(entry.getVlanId());
		ssid.setWlanId(entry.getWlanId());
		Integer security = entry.getSecurityMode();
		ssid.setSecurityMode(security);
		// Only the fields of the chosen mode are copied: mode 1 takes the WEP fields, mode 2 the
		// enterprise and RADIUS fields, mode 3 the PSK fields and mode 0 none. Fields of the other
		// modes are not cleared, and any other mode value is rejected.
		switch (security) {
			case 1: {
				ssid.setWepMode(entry.getWepMode());
				ssid.setWepKeyIndex(entry.getWepKeyIndex());
				// Only the key slot named by wepKeyIndex is updated, so the other three slots keep
				// their earlier values, and an index outside 1 to 4 fails. Each WEP branch sets
				// the rate limit and saves on its own, because its return skips the shared save
				// below.
				switch(entry.getWepKeyIndex()) {
					case 1: {
						ssid.setWepKeyFormat1(entry.getWepKeyFormat1());
						ssid.setWepKeyType1(entry.getWepKeyType1());
						ssid.setWepKeyValue1(entry.getWepKeyValue1());
						ssid.setRateLimit(entry.getRateLimit());
						return ssidSettingService.saveSsid(ssid, 1, true, null);
					}
					case 2: {
						ssid.setWepKeyFormat2(entry.getWepKeyFormat2());
						ssid.setWepKeyType2(entry.getWepKeyType2());
						ssid.setWepKeyValue2(entry.getWepKeyValue2());
						ssid.setRateLimit(entry.getRateLimit());
						return ssidSettingService.saveSsid(ssid, 1, true, null);
					}
					case 3: {
						ssid.setWepKeyFormat3(entry.getWepKeyFormat3());
						ssid.setWepKeyType3(entry.getWepKeyType3());
						ssid.setWepKeyValue3(entry.getWepKeyValue3());
						ssid.setRateLimit(entry.getRateLimit());
						return ssidSettingService.saveSsid(ssid, 1, true, null);
					}
					case 4: {
						ssid.setWepKeyFormat4(entry.getWepKeyFormat4());
						ssid.setWepKeyType4(entry.getWepKeyType4());
						ssid.setWepKeyValue4(entry.getWepKeyValue4());
						ssid.setRateLimit(entry.getRateLimit());
						return ssidSettingService.saveSsid(ssid, 1, true, null);
					}
					default: {
						return ConstVar.PARAM_ERROR_OR;
					}
				}
			}
			case 2: {
				ssid.setVersionEnt(entry.getVersionEnt());
				ssid.setEncryptionEnt(entry.getEncryptionEnt());
				ssid.setRadiusPasswordEnt(entry.getRadiusPasswordEnt());
				ssid.setRadiusPort(entry.getRadiusPort());
				ssid.setRadiusServerIp(entry.getRadiusServerIp());
				ssid.setUpdatePeriodEnt(entry.getUpdatePeriodEnt());
				break;
			}
			case 3: {
				ssid.setVersionPsk(entry.getVersionPsk());
				ssid.setEncryptionPsk(entry.getEncryptionPsk());
				ssid.setWirelessPasswordPsk(entry.getWirelessPasswordPsk());
				ssid.setUpdatePeriodPsk(entry.getUpdatePeriodPsk());
				break;
			}
			case 0: {
				break;
			}
			default: {
				return new OperationResult(false, "SSID security mode is illegal.");
			}
		}
		
		// Modes 0, 2 and 3 reach this shared rate-limit copy, then save with the same arguments as
		// the WEP branches.
		ssid.setRateLimit(entry.getRateLimit());
		
		return ssidSettingService.saveSsid(ssid, 1, true, null);
	}

	//save association
	@RequestMapping(value = "saveMacFilterAssociation", method = RequestMethod.POST)
	@ResponseBody
	public OperationResult saveMacFilterAssociation(@Valid MacFilterAssociationInfo entry, BindingResult br) {
		
		if (br.getAllErrors() != null && !br.getAllErrors().isEmpty()) {
			return new OperationResult(false, Validator.formatValidateErrorMessage(br.getAllErrors()));
		}
		
		if (entry == null) {
			return ConstVar.PARAM_ERROR_OR;
		}
		
		Ssid ssid = ssidSettingService.getSsid(entry.getId());
		if (ssid == null)
			return ConstVar.PARAM_ERROR_OR;
		
		// Only the MAC filter id and filtering action change, and the save passes 2 as its second
		// argument where saveSsid passes 1.
		ssid.setMacFilterId(entry.getMacListId());
		ssid.setFilteringAction(entry.getFilterAction());
		return ssidSettingService.saveSsid(ssid, 2, true, null);
	}
	
	@RequestMapping(value = "saveSchedulerAssociation", method = RequestMethod.POST)
	@ResponseBody
	public OperationResult saveSchedulerAssociation(@Valid SchdulerAssociationInfo entry, BindingResult br) {
		
		if (br.getAllErrors() != null && !br.getAllErrors().isEmpty()) {
			return new OperationResult(false, Validator.formatValidateErrorMessage(br.getAllErrors()));
		}
		if (entry == null) {
			return ConstVar.PARAM_ERROR_OR;
		}
		Ssid ssid = ssidSettingService.getSsid(entry.getId());
		if (ssid == null)
			return ConstVar.PARAM_ERROR_OR;
		
		// The submitted profileId becomes the scheduler id, and the save passes 3 as its second
		// argument.
		ssid.setSchedulerId(entry.getProfileId());
		ssid.setSchedulerAction(entry.getSchedulerAction());
		return ssidSettingService.saveSsid(ssid, 3, true, null);
	}
	
}
