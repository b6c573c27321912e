/*
 * Serves operator administration: listing, fetching one operator, the add page, adding and
 * deleting. Visibility follows site privileges. The logged-in user sees an operator only if the
 * two share at least one site, and an operator with no sites is shown only to a subject with the
 * "admin" permission. A logged-in user with no sites sees every operator. getUserSites turns a
 * name's privilege list into site names for both the list path and the single-fetch path.
 */
package com.elranex.eap.web.hotspot;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.hotspot.Operator;
import com.elranex.eap.domain.site.Privilege;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.monitor.hotspot.service.OperatorServiceI;
import com.elranex.eap.user.service.PrivilegeServiceI;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.validator.Validator;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;

import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/hotspot/operator")
public class OperatorController {

	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	@Autowired
	private OperatorServiceI operatorService;
	@Autowired
	private PrivilegeServiceI privilegeService;
	
	@RequestMapping(value = "/operList", method = RequestMethod.POST)
	@ResponseBody
	public Grid<Operator> getOperList(QueryData data){
		// The caller's sort field is kept here so it can be restored once the query has run.
		String sortName = data.getSortName();
		if(StringUtil.isNull(sortName)) {
			data.setSortName("_id");
			data.setSortOrder("desc");
		}else {
			// "_id" is appended as a tie-breaker so rows with equal values keep a stable order.
			data.setSortName(sortName + "," + "_id");
		}
		Grid<Operator> operGrid = new Grid<Operator>(data);
		// The search key is matched against the name, password and note fields.
		String[] keys= {"name","password","note"};
		operGrid.initSearch(data.getSearchKey(),keys);
		long count = operatorService.count(operGrid);
		operGrid.setTotalRows(count);
		List<Operator> operators = operatorService.getList(operGrid);
		if(null != operators && !operators.isEmpty()){
			//operator, who can see others, 
			//depends on whom he has same site privileges with.
			List<String> loginUserSites = getUserSites((String) SecurityUtils.getSubject().getPrincipal());
			// A logged-in user with no site privileges gets the list without site filtering.
			if(null == loginUserSites || loginUserSites.isEmpty()) {
				return operGrid;
			}
			
			// After a removal at k, k is decremented so the same index is checked again, since it
			// now holds the next operator. For example, in [A,B,C] removing B at k=1 sets k back
			// to 0, and the next pass checks C at index 1.
			for(int k=0;k<operators.size();k++){
				List<String> operSites = getUserSites(operators.get(k).getName());
				if(null!=operSites&&!operSites.isEmpty()){
					int i=0;
					for(;i<operSites.size();i++){
						if(loginUserSites.contains(operSites.get(i)))
							break;
					}
					// i reaches operSites.size() only when none of the operator's sites is among
					// the logged-in user's sites.
					if(i==operSites.size())
						operators.remove(k--);
				}else{
					// operator who has no site is visible to administrator only
					if(!SecurityUtils.getSubject().isPermitted("admin")){
						logger.debug("this is the blank site operator: "+operators.get(k));
						operators.remove(k--);
					}
				}
			}
			//revert back the sortName in grid
			data.setSortName(sortName);
			operGrid.setData(operators);
			return operGrid;
		}
		return operGrid;
	}
	
	/**
	 * Returns null for a null name; otherwise returns one site name per privilege, keeping
	 * duplicates, in the order the privilege service gives them.
	 */
	private List<String> getUserSites(String userName){
		if(null == userName)
			return null;
		List<Privilege> adminPriv = privilegeService.getUserPrivileges(userName);
		List<String> sites = new ArrayList<String>();
		for(Privilege p:adminPriv){
			sites.add(p.getSiteName());
		}
		return sites;
	}
	
	@RequestMapping("/getOper")
	@ResponseBody
	public Operator getOperator(String operName){
		// A null response covers three cases: a missing name, an unknown operator, and an operator
		// the caller may not see.
		if(null == operName)
			return null;
		Operator oper = operatorService.getOperByName(operName);
		if(null == oper)
			return null;
		List<String> loginUserSites = getUserSites((String) SecurityUtils.getSubject().getPrincipal());
		// The visibility rules here match getOperList: a caller with no sites sees everyone, and a
		// shared site is enough.
		if(null == loginUserSites || loginUserSites.isEmpty())
			return oper;
		List<String> operSites = getUserSites(oper.getName());
		if(null != operSites && !operSites.isEmpty()){
			for(String site : operSites){
				if(loginUserSites.contains(site))
					return oper;
			}
			return null;
		}
		// operator who has no site is visible to administrator only
		return SecurityUtils.getSubject().isPermitted("admin") ? oper : null;
	}
	
	@RequestMapping("/addOperPage")
	public String getAddOperPage(@RequestParam(required = false) String operName,ModelMap modelMap){
		
		// operName is optional and is absent when the page is opened to add a new operator.
		modelMap.put("operName",operName);
		return "hotspot/addOper";
	}
	
	@RequestMapping(value = "/addOper", method = RequestMethod.POST)
	@ResponseBody
	public OperationResult addOper(@Valid Operator operator,
			BindingResult br,
			@RequestParam(value="selectedSites[]",required = false) List<String>selectedSites){
		
		// Bean validation errors from @Valid are joined into one message and returned before the
		// null check.
		if(br.getAllErrors() != null && !br.getAllErrors().isEmpty()){
			return new OperationResult(false,Validator.formatValidateErrorMessage(br.getAllErrors()));
		}
		if(operator == null){
			return ConstVar.PARAM_ERROR_OR;
		}
        // selectedSites is null when the form posts no sites.
        return new OperationResult(operatorService.addOperator(operator, selectedSites));
	}
	
	@RequestMapping(value = "/delOper", method = RequestMethod.POST)
	@ResponseBody
	public OperationResult delOper(@RequestBody List<String> operNames) {
		// Names are deleted in order and the method stops at the first failure; it does not undo
		// deletions made earlier in the loop.
		for(String name:operNames){
			OperationResult result = new OperationResult(operatorService.delOperByName(name));
			if(!result.isSuccess())
				return result;
		}

		return new OperationResult(true, String.format("Operator was deleted."));
	}
}
