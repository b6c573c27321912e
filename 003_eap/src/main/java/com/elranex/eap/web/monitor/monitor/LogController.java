/*
 * Spring MVC endpoints under /monitor page through stored logs and delete one log or all of them
 * through LogServiceI. The listing sets a newest-first default sort and searches apMac, level and
 * logContent. It always limits time to a window that ends now, with a length taken from the
 * "reserve" filter. The count gets the grid's filter and search lists as separate arguments, while
 * the page query gets the whole grid.
 */
package com.elranex.eap.web.monitor.monitor;

import com.elranex.eap.domain.eap.LogInfo;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.monitor.monitor.service.LogServiceI;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.date.DayTime;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/monitor")
public class LogController {

	private static final Logger logger = LoggerFactory.getLogger(LogController.class);
	@Autowired
	private LogServiceI logService;

	@RequestMapping(value = "allLogs", method = RequestMethod.POST)
	@ResponseBody
	public Grid<LogInfo> getLogList(QueryData data) {
		if (StringUtil.isNull(data.getSortName())) {
			data.setSortName("time");
			data.setSortOrder("desc");
		}
		Grid<LogInfo> grid = new Grid<LogInfo>(data);
		grid.initSearch(data.getSearchKey(), new String[] { "apMac", "level", "logContent" });
		// The window falls back to 90 days when the filter is missing, not a number, or not
		// positive. A missing key makes parseInt throw NumberFormatException, which is only
		// logged, and the finally block then replaces 0 or a negative value. For example, "30"
		// stays 30, while "abc" and "-5" both become 90.
		Integer reserveDays = 0;
		try {
			reserveDays = Integer.parseInt((String) data.getFilters().get("reserve"));
		} catch (NumberFormatException e) {
			logger.debug("log filter, reserve days number format exception");
		} finally {
			if (reserveDays <= 0) {
				reserveDays = 90;
			}
		}

		// Both calls constrain time: no later than now, and no earlier than
		// DayTime.getDateFromPreDays(reserveDays).
		grid.initFilters("time", new Date(), QueryFilter.FilterType.lte);
		grid.initFilters("time", DayTime.getDateFromPreDays(reserveDays), QueryFilter.FilterType.gte);

		long total = logService.count(grid.getFilters(), grid.getSearchFilters());
		grid.setTotalRows(total);

		List<LogInfo> logList = logService.getList(grid);
		grid.setData(logList);

		return grid;
	}

	@RequestMapping(value = "deleteLog", method = RequestMethod.POST)
	@ResponseBody
	public OperationResult deleteLog(String logId) {
		// A null id returns the parameter-error result without calling the service.
		if (logId == null) {
			return ConstVar.PARAM_ERROR_OR;
		}
		return logService.deleteLog(logId);
	}

	@RequestMapping(value = "clearLogs", method = RequestMethod.POST)
	@ResponseBody
	public OperationResult clearLogs() {
		return logService.clearLogs();
	}
}
