/*
 * Maps short page keys to hotspot view names and puts the optional selectedIndex into the model
 * for the view. getPage returns a null view name for an unknown key, which leaves view resolution
 * to Spring MVC's default.
 */
package com.elranex.eap.web.hotspot;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping(value="/hotspot")
public class HotspotMainController {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Filled once in the constructor and only read after that.
	 */
	private Map<String, String> pageMap = new HashMap<String, String>();
	
	public HotspotMainController(){
		pageMap.put("guest", "hotspot/guest");
		pageMap.put("voucher", "hotspot/voucher");
		pageMap.put("operator", "hotspot/operator");
		pageMap.put("localUser", "hotspot/localUser");
	}
	
	@RequestMapping(value="/getpage")
	public String getPage(String page,
			@RequestParam(value="selectedIndex",required = false) Integer selectedIndex,
			ModelMap mm){
		
		// selectedIndex is null when the request does not supply it.
		mm.addAttribute("selectedIndex", selectedIndex);
		return pageMap.get(page);
	}
	
	/**
	 * The "/index.**" pattern also matches index followed by an extension.
	 */
	@RequestMapping(value = "/index.**")
	public String index(@RequestParam(value="selectedIndex",required = false) Integer selectedIndex,
			ModelMap mm) {
		mm.addAttribute("selectedIndex", selectedIndex);
		return "hotspot/index";
	}
}
