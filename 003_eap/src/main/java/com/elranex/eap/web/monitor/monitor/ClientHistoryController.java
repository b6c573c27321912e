/*
 * A Spring MVC endpoint under /monitor pages the connection history of clients through
 * ClientHistoryServiceI, optionally for a single client MAC. It fills a default sort into the
 * QueryData, builds a Grid from it, and then uses that one grid for both the count and the row
 * fetch.
 */
package com.elranex.eap.web.monitor.monitor;

import com.elranex.eap.domain.eap.ClientHistory;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.monitor.monitor.service.ClientHistoryServiceI;
import com.elranex.eap.util.common.StringUtil;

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
public class ClientHistoryController {

	@Autowired
	private ClientHistoryServiceI chService;
	
	Logger logger = LoggerFactory.getLogger(this.getClass());

	@RequestMapping(value = "allClientHistory", method = RequestMethod.POST)
	@ResponseBody
	public Grid<ClientHistory> getClientHistory(QueryData data) {
		// Without a sort column, entries are ordered by lastSeen, most recent first.
		if (StringUtil.isNull(data.getSortName())) {
			data.setSortName("lastSeen");
			data.setSortOrder("desc");
		}
		
		Grid<ClientHistory> grid = new Grid<ClientHistory>(data);
		String clientMac = (String) data.getFilters().get("clientMac");
		// A MAC that StringUtil.isNull rejects adds no filter, so history for every client is
		// returned.
		if(!StringUtil.isNull(clientMac)){
			grid.initFilters("clientMac", clientMac, QueryFilter.FilterType.eq);
		}

		long total = chService.count(grid);
		grid.setTotalRows(total);

		List<ClientHistory> chList = chService.getList(grid);
		grid.setData(chList);

		return grid;
	}
}
