/*
 * Spring MVC endpoints under /monitor list alerts as a paged grid and archive or delete them,
 * handing every action to the injected AlertServiceI. The listing fills a default sort, builds a
 * Grid from the request's QueryData, adds an archived filter and a search, then asks the service
 * for the total before fetching the page rows.
 */
package com.elranex.eap.web.monitor.monitor;

import com.elranex.eap.domain.eap.AlertInfo;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.monitor.monitor.service.AlertServiceI;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.common.StringUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/monitor")
public class AlertController {

	@Autowired
	private AlertServiceI alertService;

	@RequestMapping(value = "allAlerts", method = RequestMethod.POST)
	@ResponseBody
	public Grid<AlertInfo> getAlertList(QueryData queryData) {
		// With no sort column chosen, alerts come newest first; the defaults are written into
		// queryData before the Grid is built from it.
		String sortName = queryData.getSortName();
		if (StringUtil.isNull(sortName)) {
			queryData.setSortName("time");
			queryData.setSortOrder("desc");
		}
		Grid<AlertInfo> grid = new Grid<AlertInfo>(queryData);
		// Boolean.valueOf is true only for "true" in any case, so any other value that is present,
		// such as "yes", shows unarchived alerts. A missing key adds no filter and lists both
		// kinds.
		String archived = (String) queryData.getFilters().get("archived");
		if (null != archived) {
			grid.initFilters("archived", Boolean.valueOf(archived),
					QueryFilter.FilterType.eq);
		}
		// The search key is matched against apMac, model and msg.
		grid.initSearch(queryData.getSearchKey(), new String[] { "apMac",
				"model", "msg" });
		// The total is counted on the same grid as the page query, so the row count matches the
		// filtered and searched data that paging walks through.
		long total = alertService.count(grid);
		grid.setTotalRows(total);
		List<AlertInfo> data = alertService.getList(grid);
		grid.setData(data);
		return grid;
	}

	@RequestMapping(value = "archiveAlert", method = RequestMethod.POST)
	@ResponseBody
	public OperationResult archive(
			@RequestParam(value = "alertId") String alertId) {
		// A null id returns the shared parameter-error result without reaching the service; delete
		// below has the same check.
		if (null == alertId) {
			return ConstVar.PARAM_ERROR_OR;
		}
		return alertService.archive(alertId);
	}

	@RequestMapping(value = "archiveAllAlert", method = RequestMethod.POST)
	@ResponseBody
	public OperationResult archiveAll() {
		return alertService.archiveAll();
	}
	
	@RequestMapping(value = "deleteAlert", method = RequestMethod.POST)
	@ResponseBody
	public OperationResult delete(
			@RequestParam(value = "alertId") String alertId) {
		if (null == alertId) {
			return ConstVar.PARAM_ERROR_OR;
		}
		return alertService.delete(alertId);
	}
	
	@RequestMapping(value = "deleteAllArchivedAlert", method = RequestMethod.POST)
	@ResponseBody
	public OperationResult delete() {
		return alertService.deleteAllArchived();
	}
}
