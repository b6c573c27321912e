/*
 * Spring MVC endpoints under /monitor list connected clients as a paged grid and act on one client
 * at a time through the injected ClientServiceI. The listing always keeps only active clients. It
 * then narrows by guest status and by AP from the request filters and picks the searched columns
 * before counting and fetching the page. Each action returns the service's OperationResult, or
 * ConstVar.PARAM_ERROR_OR when its identifier is null.
 */
package com.elranex.eap.web.monitor.monitor;

import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.monitor.monitor.service.ClientServiceI;
import com.elranex.eap.util.ConstVar;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/monitor")
public class ClientController {

	@Autowired
	private ClientServiceI clientService;

	@RequestMapping(value = "allActiveClients", method = RequestMethod.POST)
	@ResponseBody
	public Grid<Client> getActiveClientList(QueryData data) {
		Grid<Client> grid = new Grid<Client>(data);
		// This filter is added whatever the request sends, so inactive clients are never listed
		// here.
		grid.initFilters("isActive", Boolean.valueOf(true),
				QueryFilter.FilterType.eq);

		String isGuest = (String) data.getFilters().get("isGuest");
		// "all" in any case, or a missing key, keeps both guests and non-guests. Otherwise
		// Boolean.valueOf maps "true" in any case to guests and every other string to non-guests.
		if (isGuest != null && !isGuest.equalsIgnoreCase("all")) {
			grid.initFilters("isGuest", Boolean.valueOf(isGuest),
					QueryFilter.FilterType.eq);
		}
		// 指定了 apMac 时只查该 AP 下的客户端
		String apMac = (String) data.getFilters().get("apMac");
		if (apMac != null) {
			grid.initFilters("apMac", apMac, QueryFilter.FilterType.eq);
			// Within one AP the search covers only mac and ssid; without an AP it also covers
			// apName, name and ip.
			grid.initSearch(data.getSearchKey(),
					new String[] { "mac", "ssid" });
		} else {
			grid.initSearch(data.getSearchKey(), new String[] { "mac",
					"apName", "ssid", "name", "ip" });
		}
		// The count runs on the finished grid, so the total reflects every filter and the search
		// added above.
		long total = clientService.count(grid);
		grid.setTotalRows(total);
		List<Client> clientList = clientService.getList(grid);
		grid.setData(clientList);
		return grid;
	}

	@RequestMapping(value = "clientBlock", method = RequestMethod.POST)
	@ResponseBody
	public OperationResult block(String clientMac) {
		// Block, unblock and reconnect address the client by its MAC, while unauthorize below
		// takes a client id instead.
		if (clientMac != null) {
			return clientService.block(clientMac);
		}
		return ConstVar.PARAM_ERROR_OR;		
	}
	
	@RequestMapping(value = "clientUnblock", method = RequestMethod.POST)
	@ResponseBody
	public OperationResult unblock(String clientMac) {
		if (clientMac != null) {
			return clientService.unblock(clientMac);
		}
		return ConstVar.PARAM_ERROR_OR;	
	}
	
	@RequestMapping(value = "clientReconnect", method = RequestMethod.POST)
	@ResponseBody
	public OperationResult reconnect(String clientMac) {
		if (clientMac != null) {
			return clientService.reconnect(clientMac);
		}
		return ConstVar.PARAM_ERROR_OR;	
	}
	
	@RequestMapping(value = "unauthorize", method = RequestMethod.POST)
	@ResponseBody
	public OperationResult unauthorize(String clientId) {
		if (clientId != null) {
			return clientService.unauthorize(clientId);
		}
		return ConstVar.PARAM_ERROR_OR;	
	}

}
