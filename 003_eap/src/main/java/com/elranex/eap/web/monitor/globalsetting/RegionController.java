/*
 * Exposes the region settings: the customised country, wireless parameter lists per country for
 * both bands, channel-limited parameter lists, the list of country names, and setting and reading
 * the region. Numeric region codes are turned into country names by CountryCode before RegionUtil
 * looks up the parameters.
 */
package com.elranex.eap.web.monitor.globalsetting;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.Region;
import com.elranex.eap.domain.globalsetting.bean.RegionWireParam;
import com.elranex.eap.monitor.globalsetting.service.RegionServiceI;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.region.CountryCode;
import com.elranex.eap.util.region.RegionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/globalsetting")
public class RegionController {

	Logger logger = LoggerFactory.getLogger(RegionController.class);

	@Autowired
	private RegionServiceI regionService;

	@RequestMapping("getCustomizeCountry")
	@ResponseBody
	public Region getCustomizeCountry() {
		return regionService.getCustomizeCountry();

	}

	// get cc wireless parameters
	@RequestMapping("getRegionParam")
	@ResponseBody
	public List<List<RegionWireParam>> getRegionWireParams(Integer region) {
		// The result always has two entries: index 0 holds the 2.4 GHz parameters (true) and index
		// 1 the 5 GHz parameters (false). A band with no parameters is kept as a null entry, so
		// the positions stay fixed.
		List<List<RegionWireParam>> rwpList = new ArrayList<>();

		String country = CountryCode.getCountry(region);

		List<RegionWireParam> rwp2g = RegionUtil.getRegionParams(country, true);
		if (rwp2g == null) {
			rwpList.add(null);
		} else {
			rwpList.add(rwp2g);
		}

		List<RegionWireParam> rwp5g = RegionUtil.getRegionParams(country, false);
		if (rwp5g == null) {
			rwpList.add(null);
		} else {
			rwpList.add(rwp5g);
		}
		return rwpList;

	}

	// get cc wireless parameters for channel limit
	@RequestMapping("getRegionforChannelLimit")
	@ResponseBody
	public List<RegionWireParam> getRegionforChannelLimit(Integer region, boolean channelLimit, int mode) {
		String country = CountryCode.getCountry(region);

		// channelLimit and mode are passed to RegionUtil unchanged, together with the country name
		// resolved from the code.
		List<RegionWireParam> rwp = RegionUtil.getRegionforChannelLimit(country, channelLimit, mode);

		return rwp;

	}

	// get wireless parameters of the customize country codes 276 and 841
	@RequestMapping("getCustomizeRegionParam")
	@ResponseBody
	public HashMap<Integer, List<List<RegionWireParam>>> getCustomizeRegionParams() {
		HashMap<Integer, List<List<RegionWireParam>>> regionParamMap = new HashMap<>();

		// Each entry is keyed by its numeric code and built by the same two-band lookup as
		// getRegionParam.
		regionParamMap.put(276, getRegionWireParams(276));
		regionParamMap.put(841, getRegionWireParams(841));
		logger.debug("***********regionParamMap************:{}", regionParamMap);

		return regionParamMap;

	}

	@RequestMapping("setRegion")
	@ResponseBody
	public OperationResult setRegion(String region) {

		// A null region succeeds only if a customised country already exists and is a parameter
		// error otherwise. A non-null region is passed to addRegion with false.
		if (region == null) {
			if (regionService.getCustomizeCountry() != null) {
				return ConstVar.SUCCESS_OR;
			} else {
				return ConstVar.PARAM_ERROR_OR;
			}
		} else {
			return regionService.addRegion(region, false);
		}
	}

	@RequestMapping("getCountries")
	@ResponseBody
	public List<String> getCountries() {
		return CountryCode.getCountries();
	}

	@RequestMapping(value = "getRegion", method = RequestMethod.POST)
	@ResponseBody
	public String getRegion() {
		// Only the country name of the stored region is returned, as a plain string.
		return regionService.getRegion().getCountry();
	}
}
