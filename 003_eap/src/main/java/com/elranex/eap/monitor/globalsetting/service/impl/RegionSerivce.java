/*
 * Keeps one region (country) record per site and, when the country changes, refits each adopted
 * AP's radio channel, channel width and transmit power to the new country's wireless parameter
 * tables, then saves the AP and its setting records. The site comes from SiteHolder's thread-bound
 * value, so the per-site methods rely on the caller having set it for the current thread.
 * addRegion replaces the stored record and then calls adjustApChannel, which maps old channels to
 * new ones by channel name through the private lookup helpers. A customize flag read once from
 * eap.properties can pin the only country allowed. The request handlers return per-band parameter
 * lists looked up by integer country code.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.builder.SettingObjectBuilder;
import com.elranex.eap.concurrent.mongo.MongodbWriteLockHolder;
import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.Radio;
import com.elranex.eap.domain.eap.bean.TxPowerLevel;
import com.elranex.eap.domain.eapsetting.WirelessBasicConfig;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.Region;
import com.elranex.eap.domain.globalsetting.bean.RegionWireParam;
import com.elranex.eap.monitor.globalsetting.repo.RegionRepository;
import com.elranex.eap.monitor.globalsetting.service.MessageObjectBuilderI;
import com.elranex.eap.monitor.globalsetting.service.RegionService;
import com.elranex.eap.monitor.globalsetting.service.RegionServiceI;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.record.service.RecordServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.region.CountryCode;
import com.elranex.eap.util.region.RegionUtil;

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
public class RegionSerivce implements RegionServiceI, RegionService {
	@Autowired
	private RegionRepository regionRepo;
	@Autowired
	private RecordServiceI recordService;
	@Autowired
	private ApServiceI apService;
	@Autowired
	private MessageObjectBuilderI messageObjectBuilder;

	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Loaded once when the class initialises and shared by every instance.
	 */
	private static final Configuration CONF = ConfigurationLoader.load("eap.properties");

	/**
	 * -1 means no customization; any other value encodes a country code as code * 3 + 2, which
	 * getCustomCountryCode decodes.
	 */
	private static final Integer EAP_FLAG = CONF.getEapCustomizeFlag();

	@Override
	public Region getRegion() {
		String site = SiteHolder.getThreadSite();

		List<Region> regionList = regionRepo.findBySite(site);

		// If a site somehow holds several records, the first one returned by the repository wins.
		if (regionList != null && !regionList.isEmpty()) {
			return regionList.get(0);
		} else {
			// With no record yet, a default "China" region is saved for the site, so later calls
			// find it instead of creating another, and the site's global settings are flagged for
			// refresh.
			Region region = new Region("China");
			region.setSite(site);

			SiteHolder.needRefreshGlobalSetting(site);
			regionRepo.save(region);
			return region;
		}
	}

	@Override
	public String getCountry(String site) {
		// Unlike getRegion, this creates nothing and returns null when the site has no record.
		List<Region> regionList = regionRepo.findBySite(site);
		if (regionList != null && !regionList.isEmpty()) {
			return regionList.get(0).getCountry();
		}
		return null;
	}

	@Override
	public OperationResult addRegion(String country, boolean restore) {
		// In a customized build every country whose code differs from the pinned one is rejected.
		if (isCustomized() && CountryCode.getCountryCode(country) != getCustomCountryCode())
			return new OperationResult(false, "The version of the software does not support the modification of Region.");

		if (country == null)
			return ConstVar.PARAM_ERROR_OR;

		String site = SiteHolder.getThreadSite();
		SiteHolder.needRefreshGlobalSetting(site);
		// The old records are read before deletion so their country is still known for the channel
		// adjustment below.
		List<Region> oldRegions = regionRepo.findBySite(site);
		if (!CollectionUtils.isEmpty(oldRegions))
			regionRepo.delete(oldRegions);

		Region region = new Region(country);
		region.setSite(site);
		regionRepo.save(region);

		RegionUtil.getRegionParams(country, true); // 预加载地区参数
		// true selects the 2.4G table and false the 5G table, the same order getRegionWireParams
		// uses.
		RegionUtil.getRegionParams(country, false);

		// 调整工作频道，发送给ap
		if (!CollectionUtils.isEmpty(oldRegions))
			adjustApChannel(oldRegions.get(0).getCountry(), country, null);

		// 刷新记录
		if (!restore)
			recordService.refreshRecord("region", CountryCode.getCountryCode(country));
		return ConstVar.SUCCESS_OR;
	}

	@Override
	public Region getCustomizeCountry() {
		if (!isCustomized())
			return null;

		// Turns the pinned numeric code back into the country name that Region is built from.
		String country = CountryCode.getCountry(getCustomCountryCode());

		return new Region(country);
	}

	@Override
	public OperationResult deleteBySite() {
		// Removes every region record of the thread's site and reports success even when there
		// were none.
		String site = SiteHolder.getThreadSite();

		List<Region> regionList = regionRepo.findBySite(site);
		if (!CollectionUtils.isEmpty(regionList))
			regionRepo.delete(regionList);

		return ConstVar.SUCCESS_OR;
	}

	@Override
	public void adjustApChannel(String oldRegion, String region, List<Ap> adjustAps) {
		/**
		 * 地区改变后，按信道名称把旧地区的信道映射到新地区的信道值，找不到则为自动信道；
		 * 并按新地区调整信道带宽和发射功率（自动信道时取地区支持的最大发射功率）
		 */
		boolean regionChange = !oldRegion.equals(region);
		// oldRegion must be non-null because equals is called on it; an unchanged country leaves
		// every AP untouched.
		if (!regionChange)
			return;

		boolean support40For2g = RegionUtil.support40(region, true);
		List<Ap> adoptAps;

		// A null list means all adopted APs of the thread's site.
		if (adjustAps == null)
			adoptAps = apService.getSiteAdoptedAps(SiteHolder.getThreadSite());
		else
			adoptAps = adjustAps;

		List<RegionWireParam> oldRwpList2g = RegionUtil.getRegionParams(oldRegion, true),
				newRwpList2g = RegionUtil.getRegionParams(region, true);
		boolean oldRegionSupport5g = RegionUtil.support(oldRegion, false);

		boolean regionSupport5g = RegionUtil.support(region, false);
		boolean acSupport80 = RegionUtil.support80(region);
		boolean support40For5g = RegionUtil.support40(region, false);

		List<RegionWireParam> newRwpList5g = RegionUtil.getRegionParams(region, false),
				oldRwpList5g = RegionUtil.getRegionParams(oldRegion, false);

		if (!CollectionUtils.isEmpty(adoptAps))
			for (Ap ap : adoptAps) {
				// The lock is per MAC, and the AP is reread inside it so edits made after the list
				// was fetched are not overwritten by refreshAp.
				Object lock = MongodbWriteLockHolder.getLock(ap.getMac());

				synchronized (lock) {
					// 重新读取最新的ap数据
					ap = apService.getAp(ap.getId());

					// 2.4G
					Radio radio = ap.getRadio();
					Integer cw;
					if (radio != null) {
						cw = Integer.valueOf(radio.getChannelWidth());
						// On 2.4G, width 3 or 4 falls back to 2 when the new region lacks 40
						// support there.
						if ((cw == 3 || cw == 4) && !support40For2g)
							radio.setChannelWidth(String.valueOf(2));

						// The numeric channel is looked up by value in the old table to get its
						// name, then that name's 1-based position in the new table becomes the
						// channel; if the third new entry has that name the radio gets 3, and a
						// value or name that is not found gives 0.
						Integer c = Integer.valueOf(radio.getChannel());
						String oldC = getChannelNameByIntValue(c, oldRwpList2g);
						int adjustChannel = getAdjustChannelValue(oldC, newRwpList2g);
						radio.setChannel(String.valueOf(adjustChannel));

						// Power is capped by the new table: the named channel's maximum, or the
						// largest maximum in the table when the channel became 0.
						int txPower = getAdjustTxPower(adjustChannel, oldC, newRwpList2g);
						radio.setTxPower(calcTxPower(radio.getTxPowerLevel(), radio.getTxPower(), txPower));
					}

					if (regionSupport5g) { // 5G
						radio = ap.getRadio5g();
						if (radio != null) {
							cw = Integer.valueOf(radio.getChannelWidth());
							// AC-capable models get width 4 when the new region lacks 80 support
							// and the old region had no 5G or the width was 5 or 6, and width 6
							// when 80 is supported and the old region had no 5G or the width was
							// 4; other models drop to 2 when the old region had no 5G, or when
							// width 3 or 4 lacks 40 support.
							if (ConstVar.supportAC(ap.getDeviceMisc(), ap.getModel())) {
								if (!acSupport80) {
									if (!oldRegionSupport5g || cw == 6 || cw == 5)
										radio.setChannelWidth(String.valueOf(4));
								} else {
									if (!oldRegionSupport5g || cw == 4)
										radio.setChannelWidth(String.valueOf(6));
								}
							} else {
								if (!oldRegionSupport5g)
									radio.setChannelWidth(String.valueOf(2));
								else if ((cw == 3 || cw == 4) && !support40For5g)
									radio.setChannelWidth(String.valueOf(2));
							}

							Integer c = Integer.valueOf(radio.getChannel());
							String oldC = getChannelNameByIntValue(c, oldRwpList5g);
							int adjustChannel = getAdjustChannelValue(oldC, newRwpList5g);
							radio.setChannel(String.valueOf(adjustChannel));

							int txPower = getAdjustTxPower(adjustChannel, oldC, newRwpList5g);
							radio.setTxPower(calcTxPower(radio.getTxPowerLevel(), radio.getTxPower(), txPower));
						}
					}

					// 刷新记录
					radio = ap.getRadio();
					// Records are rebuilt from the adjusted radios; the 5G record is written only
					// when the new region supports 5G.
					WirelessBasicConfig wbs = SettingObjectBuilder.newWirelessBasicConfig(radio, true);
					recordService.refreshRecord(ap.getMac(), "wirelessBasic_2G", wbs);
					if (regionSupport5g) { // 5G
						radio = ap.getRadio5g();
						wbs = SettingObjectBuilder.newWirelessBasicConfig(radio, false);
						recordService.refreshRecord(ap.getMac(), "wirelessBasic_5G", wbs);
					}

					apService.refreshAp(ap);
				}
			}
	}

	/**
	 * Returns the name of the first entry whose value matches, or null for an empty list or no
	 * match.
	 */
	private String getChannelNameByIntValue(int value, List<RegionWireParam> rwpList) {
		if (CollectionUtils.isEmpty(rwpList))
			return null;

		for (RegionWireParam rwp : rwpList) {
			if (rwp.getValue() == value)
				return rwp.getChannelName();
		}

		return null;
	}

	/**
	 * Returns the 1-based index of the first entry whose name equals channelName, or 0; a null
	 * name never matches.
	 */
	private int getAdjustChannelValue(String channelName, List<RegionWireParam> rwpList) {
		if (CollectionUtils.isEmpty(rwpList))
			return 0;

		for (int i = 0; i < rwpList.size(); i++) {
			if (rwpList.get(i).getChannelName().equals(channelName))
				return i + 1;
		}

		return 0;
	}

	/**
	 * Example: with maxima 17, 20 and 23, channel 0 yields 23; otherwise the named entry's
	 * maximum; an empty list or absent name yields 0.
	 */
	private int getAdjustTxPower(int adjustChannel, String channelName, List<RegionWireParam> rwpList) {
		if (CollectionUtils.isEmpty(rwpList))
			return 0;

		if (adjustChannel == 0) {
			int autoMaxTxPower = 0;
			for (RegionWireParam rwp : rwpList) {
				if (rwp.getMaxTxPower() > autoMaxTxPower)
					autoMaxTxPower = rwp.getMaxTxPower();
			}

			return autoMaxTxPower;
		} else {
			for (RegionWireParam rwp : rwpList) {
				if (rwp.getChannelName().equals(channelName))
					return rwp.getMaxTxPower();
			}
		}

		return 0;
	}

	private boolean isCustomized() {
		return EAP_FLAG != -1;
	}

	private int getCustomCountryCode() {
		// Integer division inverts the encoding: a flag of 830 gives (830 - 2) / 3 = 276.
		return (EAP_FLAG - 2) / 3;
	}

	/**
	 * With a new maximum of 20: an old power of 25 becomes 20; otherwise HIGH gives 20, MEDIUM 20
	 * * 60 / 100 = 12, LOW 20 * 20 / 100 = 4, and any other level keeps the old power.
	 */
	private int calcTxPower(int level, int oldTxPower, int newMaxTxPower) {
		/**
		 * 如果支持的最大功率小于原功率则设置为最大功率，否则按功率等级计算
		 */
		if (oldTxPower > newMaxTxPower)
			return newMaxTxPower;

		if (level == TxPowerLevel.HIGH.getLevel())
			return newMaxTxPower;
		else if (level == TxPowerLevel.MEDIUM.getLevel())
			return newMaxTxPower * 60 / 100;
		else if (level == TxPowerLevel.LOW.getLevel())
			return newMaxTxPower * 20 / 100;

		return oldTxPower;
	}


	
	/**
	 * Prints the flag for country code 276, 276 * 3 + 2 = 830, which getCustomCountryCode maps
	 * back to 276.
	 */
	public static void main(String[] args) {
		int countryCode = 276;
		System.out.println("EAP_FLAG : "+ ((countryCode * 3) + 2));
	}

	/**
	 * Always two entries, 2.4G first and 5G second; a band the region has no table for is null.
	 */
	@Override
	public List<List<RegionWireParam>> getRegionWireParams(Integer regionCode) {
		String country = CountryCode.getCountry(regionCode);
		List<List<RegionWireParam>> rwpList = new ArrayList<>();
		rwpList.add(RegionUtil.getRegionParams(country, true));
		rwpList.add(RegionUtil.getRegionParams(country, false));
		return rwpList;
	}

	/**
	 * The wireless parameters of the customize country codes 276 and 841, keyed by code.
	 */
	@Override
	public OperationResponse getCustomizeRegionParam(ControlType controlType, JSONObject requestJson) {
		Map<Integer, List<List<RegionWireParam>>> data = new HashMap<>();
		data.put(276, getRegionWireParams(276));
		data.put(841, getRegionWireParams(841));
		return new OperationResponse(ResErrorCode.SUCCESS, data);
	}

	/**
	 * params: "region" (integer country code); the result holds the two band lists under "data".
	 */
	@Override
	public OperationResponse getRegionParam(ControlType controlType, JSONObject requestJson) {
		// A missing "params" object or a non-integer "region" yields the invalid-params response.
		Integer regionCode = requestRegion(requestJson);
		if (regionCode == null)
			return CommonResponses.INVALID_PARAMS_RESPONSE;

		Map<String, Object> data = new HashMap<>();
		data.put("data", getRegionWireParams(regionCode));
		return new OperationResponse(ResErrorCode.SUCCESS, data);
	}

	/**
	 * params: "region" (integer country code), optional "channelLimit" (default true) and "mode"
	 * (channel width, default 0: every channel); the 5G channels under "data".
	 */
	@Override
	public OperationResponse getRegionForLimit(ControlType controlType, JSONObject requestJson) {
		Integer regionCode = requestRegion(requestJson);
		if (regionCode == null)
			return CommonResponses.INVALID_PARAMS_RESPONSE;

		// params cannot be null here, since requestRegion returned a code only after finding it.
		JSONObject params = requestJson.optJSONObject("params");
		List<RegionWireParam> channels = RegionUtil.getRegionforChannelLimit(CountryCode.getCountry(regionCode),
				params.optBoolean("channelLimit", true), params.optInt("mode", 0));
		Map<String, Object> data = new HashMap<>();
		data.put("data", channels);
		return new OperationResponse(ResErrorCode.SUCCESS, data);
	}

	/**
	 * The request's "params"."region" when it is a JSON integer, else null.
	 */
	private Integer requestRegion(JSONObject requestJson) {
		JSONObject params = requestJson == null ? null : requestJson.optJSONObject("params");
		if (params == null) {
			logger.warn("Invalid request, params is null");
			return null;
		}
		Object region = params.opt("region");
		// A region sent as a string such as "276" is not an Integer and is rejected.
		return region instanceof Integer ? (Integer) region : null;
	}
}
