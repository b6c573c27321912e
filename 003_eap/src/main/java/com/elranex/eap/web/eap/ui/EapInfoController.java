/*
 * Controller for per-AP pages under /eap: each handler copies the apid parameter into the model
 * and returns the matching view name. The configuration page also needs support80, found by
 * loading the AP through apService, resolving its country with getCountryOfAp, and asking
 * RegionUtil whether that country supports it.
 */
package com.elranex.eap.web.eap.ui;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eapstats.DeviceMisc;
import com.elranex.eap.monitor.globalsetting.service.RegionServiceI;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.region.CountryCode;
import com.elranex.eap.util.region.RegionUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/eap")
public class EapInfoController {
	
	@Autowired
	private RegionServiceI regionService;
	
	@Autowired
	private ApServiceI apService;
	
	private Logger logger = LoggerFactory.getLogger(this.getClass());
		
	@RequestMapping("/index")
	public String getIndex(String apid, @RequestParam(value = "apstatus", required = false) Integer apstatus, ModelMap mm) {
		mm.addAttribute("apid", apid);
		mm.addAttribute("apstatus", apstatus);
		return "eap/index";
	}
	
	@RequestMapping("/details")
	public String getDetails(String apid, ModelMap mm) {
		mm.addAttribute("apid", apid);
		return "eap/details";
	}
	
	@RequestMapping("/configuration")
	public String getConfiguration(String apid, ModelMap mm) {
		mm.addAttribute("apid", apid);
		Ap targetAp = apService.getApDetail(apid);
		// An apid with no stored AP yields false without a country lookup, so getCountryOfAp never
		// receives null.
		boolean regionSupport80 = targetAp == null ? false :RegionUtil.support80(getCountryOfAp(targetAp));
		mm.addAttribute("support80", regionSupport80);
		return "eap/configuration";
	}
	
	@RequestMapping("/user")
	public String getUser(String apid, ModelMap mm) {
		mm.addAttribute("apid", apid);
		return "eap/user";
	}
	
	@RequestMapping("/guest")
	public String getGuest(String apid, ModelMap mm) {
		mm.addAttribute("apid", apid);
		return "eap/guest";
	}
	
	/**
	 * A region set on the device itself wins over its site's region: the customized region code
	 * goes through CountryCode; otherwise the site's country comes from regionService, and a value
	 * StringUtil.isNull rejects falls back to a fixed code.
	 */
	private String getCountryOfAp(Ap targetAp) {
		DeviceMisc deviceMisc = targetAp.getDeviceMisc();
		if (deviceMisc != null && deviceMisc.getCustomizeRegion() != null) {
			return CountryCode.getCountry(deviceMisc.getCustomizeRegion());
		}
		
		String site = targetAp.getSite();
		String country = regionService.getCountry(site);	
		if(StringUtil.isNull(country)){
			// fall back to the default country code
			country = CountryCode.getCountry(841);
		}
		return country;
	}

}
