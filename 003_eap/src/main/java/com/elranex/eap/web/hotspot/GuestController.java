/*
 * Serves the hotspot guest page. A POST list endpoint turns the table's sort, search and
 * time-window request into a Grid query, and three POST actions disconnect, extend or delete a
 * guest by id. The list path counts matching guests first and then fetches the page through the
 * same Grid, so the total and the rows share one query. Disconnect and extend write a warning
 * event naming the guest's MAC and the acting user, but only after the service reports success.
 * Delete writes no event.
 */
package com.elranex.eap.web.hotspot;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.portal.Guest;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.monitor.monitor.eventer.Eventer;
import com.elranex.eap.monitor.monitor.eventer.EventerManager;
import com.elranex.eap.monitor.portal.service.AuthServiceI;
import com.elranex.eap.monitor.portal.service.GuestServiceI;
import com.elranex.eap.monitor.portal.service.StatCurGuestServiceI;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.common.StringUtil;

import java.util.List;
import java.util.Map;

import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/hotspot/guest")
public class GuestController {

	private static final Logger logger = LoggerFactory.getLogger(GuestController.class);
	private static final Eventer eventer = EventerManager.getLogger();

	@Autowired
	private GuestServiceI guestServiceI;
	@Autowired
	private AuthServiceI authService;
	@Autowired
	private StatCurGuestServiceI statCurGuestService;
	
	@RequestMapping(value = "/guestList", method = RequestMethod.POST)
	@ResponseBody
	public Grid<Guest> getGuestList(QueryData data) {
		// The caller's sort field is kept here so it can be put back after the query, because the
		// sort name is rewritten below with tie-breaker fields.
		String sortName = data.getSortName();
		// With no sort field, the newest guest sessions come first.
		if(StringUtil.isNull(data.getSortName())) {
			data.setSortName("start");
			data.setSortOrder("desc");
		}
		// Appending "_id" keeps the order stable when values tie, so "clientMac" becomes
		// "clientMac,_id". Auth type is ordered further by voucher code before "_id".
		if("authType".equals(data.getSortName())) {
			data.setSortName(data.getSortName() + ",voucherCode,_id");
		}else {
			data.setSortName(data.getSortName() + ",_id");
		}
		Grid<Guest> guestGrid = new Grid<Guest>(data);
		// The search key is matched only against the client MAC and SSID name fields.
		String[] keys= {"clientMac","ssidName"};
		guestGrid.initSearch(data.getSearchKey(),keys);
		Map<String, Object> filters=data.getFilters();
		// startTime arrives as a string holding a number of hours. parseLong throws
		// NumberFormatException on a non-numeric value.
		Object v=filters.get("startTime");
		if(v!=null) {
			Long val = Long.parseLong((String)v);
			Long filterTime=0L;
			if(val == 0) {
				//no time limit: return all guests
				filterTime = 0L;
			}else {
				// Times are in seconds, not milliseconds. For example, val=24 at now=1,000,000 s
				// gives 1,000,000 − 86,400 = 913,600, so only guests whose start is at or after
				// that second are kept.
				filterTime = System.currentTimeMillis()/1000 - val*3600;
			}
			guestGrid.initFilters("start", 
					filterTime, 
					QueryFilter.FilterType.gte);
		}
		// The count runs before getList on the same grid, so the page can report the total number
		// of matching rows.
		long count = guestServiceI.count(guestGrid);
		guestGrid.setTotalRows(count);
		List<Guest> guests = guestServiceI.getList(guestGrid);
		if(null != guests && !guests.isEmpty()){
			//revert back the sortName in grid
			data.setSortName(sortName);
			guestGrid.setData(guests);
			return guestGrid;
		}
		// The QueryData gets the caller's original sort name back on both paths, without the
		// appended tie-breaker fields.
		data.setSortName(sortName);
		return guestGrid;
	}
	
	@RequestMapping(value = "/disconnect", method = RequestMethod.POST)
	@ResponseBody
	public OperationResult disconnect(@RequestParam("guestId") String guestId) {
		if(StringUtil.isNull(guestId)) {
			return ConstVar.PARAM_ERROR_OR;
		}
		// The auth service's disconnect result is wrapped here, and the guest lookup and event
		// happen only if it succeeded.
		OperationResult or = new OperationResult(authService.disconnect(guestId));
		if(or.isSuccess()) {
			Guest g = guestServiceI.findById(guestId);
			// The actor is labelled "Admin" when the subject has the administrator role and
			// "Operator" otherwise, followed by the Shiro principal.
			eventer.warn(
					"GT", 
					"UnAuth", 
					String.format("Guest[%s] was disconnected by %s[%s]",
							g.getClientMac(),
							SecurityUtils.getSubject().hasRole("administrator")?"Admin":"Operator",
							SecurityUtils.getSubject().getPrincipal()
							));
		}
		return or;
	}

	
	@RequestMapping(value = "/extend", method = RequestMethod.POST)
	@ResponseBody
	public OperationResult extend(@RequestParam("guestId") String guestId) {
		if(StringUtil.isNull(guestId)) {
			return ConstVar.PARAM_ERROR_OR;
		}
		// Unlike disconnect, the service returns an OperationResult directly here.
		OperationResult or = guestServiceI.extendAuth(guestId);
		if(or.isSuccess()) {
			Guest g = guestServiceI.findById(guestId);
			eventer.warn(
					"GT", 
					"Extend", 
					String.format("Guest[%s] was extended by %s[%s]",
							g.getClientMac(),
							SecurityUtils.getSubject().hasRole("administrator")?"Admin":"Operator",
							SecurityUtils.getSubject().getPrincipal()
							));
		}
		return or;
	}
	
	@RequestMapping(value = "/delete", method = RequestMethod.POST)
	@ResponseBody
	public OperationResult delete(@RequestParam("guestId") String guestId) {
		if(StringUtil.isNull(guestId)) {
			return ConstVar.PARAM_ERROR_OR;
		}
		// Deletion is delegated in full and logs no event.
		return this.guestServiceI.delGuestById(guestId);		
	}
}
