/*
 * Serves voucher administration: listing unexpired vouchers, creating a batch from a form entry,
 * deleting by code or by creation time, and printing. Creation copies the validated VoucherEntry
 * fields into a new Voucher stamped with the current principal as admin, asks the service for
 * entry.getAmount() copies, and logs an info event on success. Each successful deletion by code
 * logs a warning event. The print POST returns vouchers for the first creation time in the posted
 * list.
 */
package com.elranex.eap.web.hotspot;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.hotspot.Voucher;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.monitor.hotspot.service.VoucherServiceI;
import com.elranex.eap.monitor.monitor.eventer.Eventer;
import com.elranex.eap.monitor.monitor.eventer.EventerManager;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.validator.Validator;
import com.elranex.eap.web.hotspot.pageinfo.VoucherEntry;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;

import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/hotspot/voucher")
public class VoucherController {

	private final Logger logger = LoggerFactory.getLogger(getClass());
	private static final Eventer eventer = EventerManager.getLogger();
	
	@Autowired
	private VoucherServiceI voucherServiceI;
	
	@RequestMapping(value = "/voucherList", method = RequestMethod.POST)
	@ResponseBody
	public Grid<Voucher> getVoucherList(QueryData data) {
		// The caller's sort field is kept here so it can be put back when rows are found.
		String sortName = data.getSortName();
		if(StringUtil.isNull(sortName)) {
			data.setSortName("_id");
			data.setSortOrder("desc");
		}else {
			data.setSortName(sortName + "," + "_id");
		}
		Grid<Voucher> voucherGrid = new Grid<Voucher>(data);
		// The search key is matched against the voucher's code alias and note fields.
		String[] keys= {"codeAlias","note"};
		voucherGrid.initSearch(data.getSearchKey(),keys);
		// The filter set here keeps only vouchers whose endTime, in seconds, is strictly later
		// than the current second.
		List<QueryFilter> filters = new ArrayList<QueryFilter>();
		QueryFilter filter = new QueryFilter("endTime", 
				System.currentTimeMillis()/1000, 
				QueryFilter.FilterType.gt);
		filters.add(filter);
		voucherGrid.setFilters(filters);
		
		// The count and the page come from the same grid, so the total includes the expiry filter.
		long count = voucherServiceI.count(voucherGrid);
		voucherGrid.setTotalRows(count);
		List<Voucher> vouchers = voucherServiceI.getList(voucherGrid);

		if(null != vouchers && !vouchers.isEmpty()){
			data.setSortName(sortName);
			voucherGrid.setData(vouchers);
			return voucherGrid;
		}

		return voucherGrid;
	}
	
	@RequestMapping("/addVoucherPage")
	public String addVoucherPage(){
		return "hotspot/addVoucher";
	}
	
	@RequestMapping(value="/addVoucher",method = RequestMethod.POST)
	@ResponseBody
	public OperationResult addVoucher(@Valid VoucherEntry entry,BindingResult br) {
		// Validation errors are joined into one message and returned before any voucher is built.
		if(br.getAllErrors() != null && !br.getAllErrors().isEmpty()){
			return new OperationResult(false,Validator.formatValidateErrorMessage(br.getAllErrors()));
		}
		if(null == entry){
			return new OperationResult(false, "Illegal parameter.");
		}
		
		Voucher voucher = new Voucher();
		voucher.setNote(entry.getNote());
		voucher.setType(entry.getType());
		voucher.setQuota(entry.getQuota());
		voucher.setDuration(entry.getDuration());
		// The admin name comes from the Shiro principal, not from the form.
		voucher.setAdminName((String) SecurityUtils.getSubject().getPrincipal());
		voucher.setUpLimitEnable(entry.getUpLimitEnable());
		voucher.setDownLimitEnable(entry.getDownLimitEnable());
		voucher.setByteQuotaEnable(entry.getByteQuotaEnable());
		// The entry's rate fields are stored as the voucher's up and down limits.
		voucher.setUpLimit(entry.getUpLimitRate());
		voucher.setDownLimit(entry.getDownLimitRate());
		voucher.setByteQuota(entry.getByteQuota());
		voucher.setCodeLength(entry.getCodeLength());
		// Every new voucher starts with byteQuotaleft set to true.
		voucher.setByteQuotaleft(true);
		
		// The amount sets how many vouchers the service creates from this one template.
		OperationResult or = voucherServiceI.addVouchers(voucher, entry.getAmount());
		if(or.isSuccess()) {
			// For example, an amount of 10 with a type equal to VOUCHER_ONETIME logs "... created
			// 10 single-use voucher(s)"; any other type reads "multi-use".
			eventer.info(
					"HS", 
					"VoucherCreated", 
					String.format("%s[%s] created %d %s voucher(s)", 
							SecurityUtils.getSubject().hasRole("administrator")?"Admin":"Operator", 
							voucher.getAdminName(), 
							entry.getAmount(),
							voucher.getType().equals(ConstVar.VOUCHER_ONETIME)?"single-use":"multi-use"));

		}
		return or;
	}
	
	@RequestMapping(value = "/delVoucher", method = RequestMethod.POST)
	@ResponseBody
	public OperationResult delVoucher(@RequestBody List<String> codes) {
		// Codes are deleted in order and the loop stops at the first failure. Codes deleted before
		// that point stay deleted and already have their events logged.
		for(String code:codes){
			OperationResult result = voucherServiceI.delVouByCode(code);
			if(!result.isSuccess())
				return result;
			String userName = (String) SecurityUtils.getSubject().getPrincipal();
			eventer.warn(
					"HS", 
					"VoucherDeleted", 
					String.format("Voucher[%s] was deleted by %s[%s]", 
							code, 
							SecurityUtils.getSubject().hasRole("administrator")?"Admin":"Operator", 
							userName));
		}

		return new OperationResult(true,"Voucher was deleted.");
	}
	
	@RequestMapping(value = "/delVouchers", method = RequestMethod.POST)
	@ResponseBody
	public OperationResult delVouchersByTime(@RequestParam(value = "createdTime") String createdTime) {
		if(StringUtil.isNull(createdTime)) {
			return ConstVar.PARAM_ERROR_OR;
		}
		// The creation time is passed to the service as the raw string, without parsing.
		return this.voucherServiceI.delUnusedVouByCreatedTime(createdTime);
	}
	
	@RequestMapping(value = "/print", method = RequestMethod.GET)
	public String printVoucher(@ModelAttribute("createdTime") String createdTime) {
		return "/hotspot/print";
	}
	
	@RequestMapping(value = "/print", method = RequestMethod.POST)
	@ResponseBody
	public Grid<Voucher> printVoucherList(@RequestBody List<String> times) {
		// An empty or missing list gets a null body instead of an empty grid.
		if(null == times || times.isEmpty()) {
			return null;
		}
		Grid<Voucher> voucherGrid = new Grid<Voucher>();
		// Only the first creation time is used, and any further entries are ignored.
		List<Voucher> results = this.voucherServiceI.getPrintVouchers(times.get(0));
		voucherGrid.setData(results);
		return voucherGrid;
	}
}
