/*
 * Maps a short page key from the request to a view name under monitor/ through a fixed map filled
 * in the constructor. It passes the optional selectedIndex on to that view through the model.
 */
package com.elranex.eap.web.monitor.monitor;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping(value = "/monitor")
public class PageRedirect {
	
	private Map<String, String> pageMap = new HashMap<String, String>();
	
	public PageRedirect() {
		pageMap.put("ap", "monitor/aplist");
		pageMap.put("statistics", "monitor/statistics");
		pageMap.put("clients", "monitor/clients");
		pageMap.put("insight", "monitor/insight");
		pageMap.put("log", "monitor/logs");
	}
	
	@RequestMapping("getpage")
	public String getPage(String page, @RequestParam(value = "selectedIndex", required = false) Integer selectedIndex, ModelMap mm){
		mm.addAttribute("selectedIndex", selectedIndex);
		// Any key other than ap, statistics, clients, insight or log yields a null view name.
		// selectedIndex is added even when it is absent, as null.
		return pageMap.get(page);
	}
}
