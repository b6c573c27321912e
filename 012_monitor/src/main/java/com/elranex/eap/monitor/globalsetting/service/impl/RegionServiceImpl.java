/*
 * Keeps one wireless Region per site, using the site held in SiteHolder's thread context, and
 * answers channel-parameter queries by region code. Changing the region through addRegion replaces
 * the stored row and calls adjustApChannel. That method walks the site's adopted APs and maps each
 * radio's channel by name from the old region's table to the new one. It also fixes channel width,
 * caps transmit power and pushes the result to the record and monitor services. A flag read once
 * from eap.properties can lock the build to a single region code.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.Radio;
import com.elranex.eap.domain.eap.bean.TxPowerLevel;
import com.elranex.eap.domain.eapsetting.WirelessBasicConfig;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.Region;
import com.elranex.eap.domain.globalsetting.bean.RegionWireParam;
import com.elranex.eap.monitor.globalsetting.repo.RegionRepository;
import com.elranex.eap.monitor.globalsetting.service.EapConfigFactory;
import com.elranex.eap.monitor.globalsetting.service.RegionService;
import com.elranex.eap.monitor.monitor.service.ApService2;
import com.elranex.eap.monitor.record.service.RecordService;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.region.ChannelFrequencies;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.region.RegionCodes;
import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.wireless.WirelessConfigBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component("regionService")
public class RegionServiceImpl implements RegionService
{
 
	@Autowired
	private RegionRepository regionRepository;
	
	@Autowired
	private RecordService recordService;

	@Autowired
	private ApService2 monitorService;

	@Autowired
	private EapConfigFactory settingService;

	private Logger logger = LoggerFactory.getLogger(getClass());

	private static final Configuration configuration = ConfigurationLoader.load("eap.properties");
	/**
	 * Holds -1 when the build is not locked to a region; any other value encodes the locked region
	 * code (see getCustomizeRegionCode).
	 */
	private static final Integer eapCustomizeFlag = configuration.getEapCustomizeFlag();

	/**
	 * Returns the first stored Region for the current thread site. When none exists, a default
	 * "China" region is created and saved, so reading also persists a row.
	 */
	@Override
	public Region getRegion() {
		String site = SiteHolder.getThreadSite();
		List<Region> regionList = regionRepository.findBySite(site);
		Region region = null;
		 if(regionList != null && !regionList.isEmpty()) {
			 region = regionList.get(0);
		 } else {
			 region = new Region("China");
			 region.setSite(site);
			 SiteHolder.setThreadSite(site);
			 regionRepository.save(region);
		}
		return region;
	}
	
	/**
	 * Unlike getRegion, this returns null when the site has no stored region and creates nothing.
	 */
	@Override
	public String getCountry(String site) {
		List<Region> list = regionRepository.findBySite(site);
		String country = null;
		if(list != null && !list.isEmpty()){
			country = list.get(0).getCountry();
		}
		return country;
	}
	
// 	添加存入addRegion()
	@Override
	public OperationResult addRegion(String name, boolean isFtry) {
		
		// On a locked build, any name whose code differs from the locked code is rejected before
		// anything is deleted or saved.
		if (isCustomized() && RegionCodes.toCode(name) != getCustomizeRegionCode()) {
			return new OperationResult(false, "The version of the software does not support the modification of Region.");
		}

		if (name == null) {
			return CommonResponses.NULL_PARAM_RESULT;
		}
		String site = SiteHolder.getThreadSite();
		SiteHolder.setThreadSite(site);
		// Old rows are deleted before the new one is saved so the site keeps a single region. The
		// list is kept so the old country can be read after the delete.
		List<Region> list = regionRepository.findBySite(site);
		if (!CollectionUtils.isEmpty(list)) {
			regionRepository.delete(list);
		}
		Region region = new Region(name);
		region.setSite(site);
		regionRepository.save(region);
		// Loads the new region's parameter tables for both bands; true selects 2.4G and false
		// selects 5G throughout this class.
		ChannelFrequencies.loadParams(name, true);
		ChannelFrequencies.loadParams(name, false);
		//change region, reset the channel of EAP
		if(!CollectionUtils.isEmpty(list)){
			// APs are adjusted only when a previous region existed. Passing null makes
			// adjustApChannel fetch all adopted APs of the site.
			adjustApChannel(list.get(0).getCountry(), name, null);
		}
		// When isFtry is true, the region record is not refreshed.
		if (!isFtry)
			recordService.refreshRecord("region", RegionCodes.toCode(name));

		return CommonResponses.SUCCESS_RESULT;
	}

	/**
	 * Builds an unsaved Region from the locked code, or returns null on builds that are not
	 * locked.
	 */
	@Override
	public Region getCustomizeCountry() {
		if(!isCustomized()) {
			return null;
		}
		Region region = new Region(RegionCodes.toName(getCustomizeRegionCode()));
		return region;
	}
	
	/**
	 * Reports success even when the site had no region rows.
	 */
	@Override
	public OperationResult deleteBySite() {
		String site = SiteHolder.getThreadSite();
		 List<Region> list = regionRepository.findBySite(site);
		 if(!CollectionUtils.isEmpty(list)){
			  regionRepository.delete(list);
		 }
		return  CommonResponses.SUCCESS_RESULT;
	}

	/**
	 * Returns at once when the names are equal, so oldCountry must not be null. Band tables and
	 * flags are computed once before the loop and shared by every AP.
	 */
	@Override
	public void adjustApChannel(String oldCountry, String country, List<Ap> aps) {
		if(oldCountry.equals(country)) {
			return ;
		}
		boolean reserve = ChannelFrequencies.isWideAllowed(country, true);
		List<Ap> adjustAps;
		if(aps == null){
			adjustAps = monitorService.getSiteAdoptedAps(SiteHolder.getThreadSite());
		}else{
			adjustAps = aps;
		}
		List<RegionWireParam> paramList_2g_old = ChannelFrequencies.loadParams(oldCountry, true);
		List<RegionWireParam> paramList_2g_new = ChannelFrequencies.loadParams(country, true);
		
		boolean islegionSupport5g = ChannelFrequencies.supportsBand(oldCountry, false);
		boolean islegionSupport5g_new = ChannelFrequencies.supportsBand(country, false);
		boolean legionIsSupportChannelReserve = ChannelFrequencies.hasWideChannels(country);	
		boolean islegionSupport5g_reserve = ChannelFrequencies.isWideAllowed(country, false);;	
		List<RegionWireParam> islegionSupport5g_params = ChannelFrequencies.loadParams(country, false);
		List<RegionWireParam> paramList_5g_old = ChannelFrequencies.loadParams(oldCountry, false);
		
		if (!CollectionUtils.isEmpty(adjustAps)) {
			for (Ap ap : adjustAps) {
				//lock per AP by its MAC
				synchronized (LockRegistry.getLock(ap.getMac())) {
					 ap = monitorService.getAp(ap.getId());
					Radio radio2g = ap.getRadio();
					if (radio2g != null) {
						//narrow the 2.4G width when the new region does not allow wide channels
						Integer channelWidth = Integer.valueOf(radio2g.getChannelWidth());
						// Example: a 2.4G width of "4" in a region that disallows wide channels
						// becomes "2"; other widths are kept.
						if((channelWidth == 3 || channelWidth == 4) && !reserve){
							radio2g.setChannelWidth(String.valueOf(2));
						}
						// The stored channel value is looked up in the old table to get a channel
						// name. The new channel is that name's 1-based position in the new table.
						// Example: if the name sits third in the new table, the channel becomes 3.
						// An unmatched name yields 0.
						int currentMaxChannel = Integer.valueOf(radio2g.getChannel());
						String currentChannelName =  findChannelName(currentMaxChannel, paramList_2g_old);
						int newChannelValue = findChannelIndex(currentChannelName, paramList_2g_new);
						radio2g.setChannel(String.valueOf(newChannelValue));

						// With channel 0, the cap is the highest maxTxPower in the new table;
						// otherwise it is the cap of the matched name.
						int maxTxPower = findMaxTxPower(newChannelValue, currentChannelName, paramList_2g_new);
						
						int current_tx_power = adjustTxPower(radio2g.getTxPowerLevel(), radio2g.getTxPower(), maxTxPower);

						radio2g.setTxPower(current_tx_power);
					}

					//5G channel process
					if(islegionSupport5g_new) {
						Radio radio5g = ap.getRadio5g();
						if (radio5g != null) {
							Integer _5g_channelWidth = Integer.valueOf(radio5g.getChannelWidth());

							// Wide-capable models drop widths 5 or 6 to 4 when the new region has
							// no wide channels, and raise width 4 to 6 when it has them. Coming
							// from a region without 5G forces either target width.
							if(CommonResponses.isWideCapable(ap.getDeviceMisc(), ap.getModel())){
								if(!legionIsSupportChannelReserve) {		//new region has no wide channels
									if(!islegionSupport5g || _5g_channelWidth == 6 || _5g_channelWidth == 5) {
										radio5g.setChannelWidth(String.valueOf(4));
									}
								} else{									
									if(!islegionSupport5g || _5g_channelWidth == 4) {
										radio5g.setChannelWidth(String.valueOf(6));
									}
								}
							}else{
								// Other models go to width 2 if the old region lacked 5G;
								// otherwise widths 3 or 4 fall to 2 when the new region disallows
								// wide 5G.
								if(!islegionSupport5g) {
									radio5g.setChannelWidth(String.valueOf(2));
								} else {
									if ((_5g_channelWidth == 3 || _5g_channelWidth == 4) && !islegionSupport5g_reserve) {
										radio5g.setChannelWidth(String.valueOf(2));
									}
								}

							}

							int _5g_currentMaxChannel = Integer.valueOf(radio5g.getChannel());
							String _5g_currentChannelName =  findChannelName(_5g_currentMaxChannel, paramList_5g_old);
							int _5g_newChannelValue = findChannelIndex(_5g_currentChannelName, islegionSupport5g_params);
							radio5g.setChannel(String.valueOf(_5g_newChannelValue));

							int _5g_maxTxPower = findMaxTxPower(_5g_newChannelValue, _5g_currentChannelName, islegionSupport5g_params);
							int _5g_current_tx_power = adjustTxPower(radio5g.getTxPowerLevel(), radio5g.getTxPower(), _5g_maxTxPower);
							radio5g.setTxPower(_5g_current_tx_power);
						}
					}
					
					
					// Records are rebuilt from the adjusted radios and stored under the AP's MAC
					// before refreshAp saves the AP, all inside the same lock.
					WirelessBasicConfig wirelessBasic = WirelessConfigBuilder.build(ap.getRadio(), true);
					// 更改EAP2.4G信道
					recordService.refreshRecord(ap.getMac(), "wirelessBasic_2G", wirelessBasic);
					if(islegionSupport5g_new){
						WirelessBasicConfig wirelessBasic_5g = WirelessConfigBuilder.build(ap.getRadio5g(), false);
						// 更改EAP5G信道
						recordService.refreshRecord(ap.getMac(), "wirelessBasic_5G", wirelessBasic_5g); //更新EAP配置
					}
					
					monitorService.refreshAp(ap);
				}
			}
		}
	}


	/**
	 * Linear search by channel value; returns null for an empty table or when nothing matches.
	 */
	private String findChannelName(int channelValue,List<RegionWireParam> paramList){
		if(CollectionUtils.isEmpty(paramList)){
			return null;
		}
		for (RegionWireParam regionWireParam : paramList){
			if(regionWireParam.getValue() == channelValue){
				return regionWireParam.getChannelName();
			}
		}
		return null;
	}

	/**
	 * Returns a 1-based position, so 0 always means an empty table or an unmatched name.
	 */
	private int findChannelIndex(String channelName , List<RegionWireParam> paramList){
		if(CollectionUtils.isEmpty(paramList)){
			return 0;
		}
		for (int i = 0; i < paramList.size(); i++) {
			if(paramList.get(i).getChannelName().equals(channelName)){
				return i + 1;
			}
		}
		return 0;
	}

	// find max tx power
	private int findMaxTxPower(int newChannelValue,String channelName,List<RegionWireParam> paramList){
		if( CollectionUtils.isEmpty(paramList)){
			return 0;
		}
		if(newChannelValue == 0){
			int maxTxPower = 0;
			for (RegionWireParam param : paramList) {
				if(param.getMaxTxPower() > maxTxPower) {
					maxTxPower = param.getMaxTxPower();
				}
			}
			return maxTxPower;
		}
		
		for (RegionWireParam regionWireParam : paramList){
			if(regionWireParam.getChannelName().equals(channelName)){
				return regionWireParam.getMaxTxPower();
			}
		}
		return 0;
	}
	
	private boolean isCustomized() {
		return eapCustomizeFlag != -1;
	}
	
	// the customize flag holds the region code as code * 3 + 2
	private int getCustomizeRegionCode() {
		return (eapCustomizeFlag-2) / 3;
	}
	
	/**
	 * Power above the cap is clamped first. Otherwise HIGH takes the cap, MEDIUM 60% and LOW 20%,
	 * using integer division. Example: cap 20 at MEDIUM gives 12; power 25 gives 20 at any level.
	 */
	private int adjustTxPower(int level, int power, int maxTx) {
		if(power > maxTx) {
			return maxTx;
		}
		if(level == TxPowerLevel.HIGH.getLevel()) {
			return maxTx;
		} else if (level == TxPowerLevel.MEDIUM.getLevel()) {
			return maxTx*60/100;
		} else if (level == TxPowerLevel.LOW.getLevel()){
			return maxTx*20/100;
		} else {	//other levels keep the current power
			return power;
		}
	}
	
	/**
	 * Prints the flag value for code 276 under the code*3+2 encoding, which is 830.
	 */
	public static void main(String[] args) {
		System.out.println("EAP_FLAG : " + (276*3+2));
	}



	/**
	 * Always returns two entries: index 0 holds the 2.4G table and index 1 the 5G table. A missing
	 * table is kept as a null entry so the positions stay fixed.
	 */
	@Override
	public List<List<RegionWireParam>> getRegionWireParams(Integer regionCode) {
		List<List<RegionWireParam>> regionType = new ArrayList<>();
		String region = RegionCodes.toName(regionCode);
		List<RegionWireParam> params_24g = ChannelFrequencies.loadParams(region, true);
		if(params_24g == null){
			regionType.add(null);
		}else{
			regionType.add(params_24g);
		}
		List<RegionWireParam> params_5g = ChannelFrequencies.loadParams(region, false);
		if(params_5g == null){
			regionType.add(null);
		}else{
			regionType.add(params_5g);
		}
		return regionType;
	}


	/**
	 * Ignores the request and returns the tables for the two fixed codes 276 and 841, keyed by
	 * code.
	 */
	@Override
	public OperationResponse getCustomizeRegionParam(ControlType controlType, JSONObject requestJsonObj) {

		Map<Integer, List<List<RegionWireParam>>> map = new HashMap<>();
		map.put(276, getRegionWireParams(276));
        map.put(841, getRegionWireParams(841));
        return new OperationResponse(ResErrorCode.SUCCESS, map);
	}


	/**
	 * The region must arrive as a JSON integer; any other type, or a missing value, yields
	 * INVALID_PARAMETER. The two-band list is returned under "data".
	 */
	@Override
	public OperationResponse getRegionParam(ControlType controlType, JSONObject requestJsonObj) {
		JSONObject params = requestJsonObj.optJSONObject("params");

        if( params == null ) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS_RESPONSE;
        }

		Object regionCodeObj = params.opt("region");
		if (!(regionCodeObj instanceof Integer)) {
			return new OperationResponse(ResErrorCode.INVALID_PARAMETER);	//Invaild parameter： region
		}
		Integer regionCode = (Integer)regionCodeObj;

		Map<String, List<List<RegionWireParam>>> map = new HashMap<>();
		List<List<RegionWireParam>> regionType = getRegionWireParams(regionCode);
		map.put("data", regionType);
		return new OperationResponse(ResErrorCode.SUCCESS, map);
	}


	/**
	 * Uses the same params.region validation as getRegionParam, then returns ChannelFrequencies'
	 * limit list for that region name under "data".
	 */
	@Override
	public OperationResponse getRegionForLimit(ControlType controlType, JSONObject requestJsonObj) {
		JSONObject params = requestJsonObj.optJSONObject("params");
        if( params == null ) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS_RESPONSE;
        }
        Object regionCodeObj = params.opt("region");
        if (!(regionCodeObj instanceof Integer)) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);	//Invaild parameter： region
        }
        Integer regionCode = (Integer)regionCodeObj;
        List<?> channels = ChannelFrequencies.limitsFor(RegionCodes.toName(regionCode));

		Map<String, List<?>> map = new HashMap<>();
		map.put("data", channels);

		return new OperationResponse(ResErrorCode.SUCCESS, map);
	}

}
