/*
 * Stores each site's region (a country name) and serves the per-country wireless channel
 * parameters held in RegionParamCache. The site always comes from SiteHolder's thread-bound value.
 * When addRegion replaces the stored record, it warms the cache for both bands and calls
 * adjustApChannel, which remaps every adopted AP's channel, channel width and transmit power from
 * the old country's parameters to the new one's, then writes the configs through recordService and
 * apService. If EAP_FLAG is set to a value other than -1, only the one region id derived from it
 * may be chosen. The channel queries filter cached parameter lists by the device capabilities in
 * DeviceMisc, cap their power and convert them to ChannelDetail lists.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.convert.ConfigConverter;
import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.util.region.CountryCodes;
import com.elranex.eap.util.region.RegionParamCache;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.Radio;
import com.elranex.eap.domain.eap.bean.TxPowerLevel;
import com.elranex.eap.domain.eapsetting.WirelessBasicConfig;
import com.elranex.eap.domain.eapstats.ChannelDetail;
import com.elranex.eap.domain.eapstats.ChannelItem;
import com.elranex.eap.domain.eapstats.DeviceMisc;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.Region;
import com.elranex.eap.domain.globalsetting.bean.RegionWireParam;
import com.elranex.eap.monitor.globalsetting.repo.RegionRepository;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingServiceI;
import com.elranex.eap.monitor.globalsetting.service.IRegionService;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.record.service.RecordServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * The repository can be injected by annotation or by its setter. The record, AP and global-setting
 * services have only setters, so they must be set before addRegion or adjustApChannel runs.
 */
@KeepClass
public class RegionServiceImpl implements IRegionService {

    @Autowired
    private RegionRepository regionRepo;

    private RecordServiceI recordService;

    private ApServiceI apService;

    private GlobalSettingServiceI globalService;

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Loaded once when the class initializes, so a change to the properties file takes effect only
     * after a restart.
     */
    private static final Configuration CONF = ConfigurationLoader.load("eap.properties");

    /**
     * -1 marks a standard build; any other value encodes the single region id a customized build
     * allows (see getCustomizeRegionId).
     */
    private static final Integer EAP_FLAG = CONF.getEapCustomizeFlag();

    public void setRegionRepo(RegionRepository regionRepo) {
        this.regionRepo = regionRepo;
    }

    public void setRecordService(RecordServiceI recordService) {
        this.recordService = recordService;
    }

    public void setApService(ApServiceI apService) {
        this.apService = apService;
    }

    public void setGlobalService(GlobalSettingServiceI globalService) {
        this.globalService = globalService;
    }

    @Override
    public Region getRegion() {
        // Every repository query is scoped to the site bound to the current thread, so callers
        // must have set it first.
        String site = SiteHolder.getThreadSite();
        List<Region> regionList = regionRepo.findBySite(site);
        if (regionList != null && !regionList.isEmpty()) {
            // Only the first record is used when a site has several.
            return regionList.get(0);

        } else {
            // 如果不存在region，插入一条默认的记录
            Region region = new Region("China");
            region.setSite(site);
            regionRepo.save(region);
            // The site is marked for a global-setting refresh because a new region record was just
            // created for it.
            SiteHolder.needRefreshGlobalSetting(site);
            return region;
        }
    }

    @Override
    public String getCountry(String site) {
        // Unlike getRegion, this takes an explicit site, creates no default record and returns
        // null when the site has none.
        List<Region> regionList = regionRepo.findBySite(site);
        if (regionList != null && !regionList.isEmpty()) {
            return regionList.get(0).getCountry();
        }
        return null;
    }

    @Override
    public OperationResult addRegion(String country, boolean restore) {
        // In a customized build, any country whose region id differs from the built-in one is
        // refused, before anything is written.
        if (isCustomizeEnabled() && CountryCodes.toRegionId(country) != getCustomizeRegionId()) {
            return new OperationResult(false, "The version of the software does not support the modification of Region.");
        }
        if (country == null) {
            return CommonResponses.RESULT_NULL_PARAM;
        }
        String site = SiteHolder.getThreadSite();
        // The site is marked for refresh before the records change, so the refresh also happens on
        // the first-ever region save.
        SiteHolder.needRefreshGlobalSetting(site);

        List<Region> oldRegionsList = regionRepo.findBySite(site);

        // Old records are kept in memory after deletion so their country can still drive the AP
        // adjustment below.
        if (!CollectionUtils.isEmpty(oldRegionsList)) {
            regionRepo.delete(oldRegionsList);
        }
        Region newRegion = new Region(country);
        newRegion.setSite(site);
        regionRepo.save(newRegion);

        // 刷新region-wireparam缓存
        RegionParamCache.getWireParams(country, true);
        // The true and false calls load the 2.4G and 5G lists for the new country, so
        // adjustApChannel and later queries read prepared entries.
        RegionParamCache.getWireParams(country, false);

        // 按新region调整AP的信道设置
        if (!CollectionUtils.isEmpty(oldRegionsList)) {
            // No adjustment is made for a site that had no region before, because there is no old
            // channel mapping to translate from.
            adjustApChannel(oldRegionsList.get(0).getCountry(), country, null);
        }

        if (!restore) {
            // Skipped on restore, so restoring a region does not add a new region record.
            recordService.refreshRecordForIntContent("region", CountryCodes.toRegionId(country));
        }

        return CommonResponses.RESULT_SUCCESS;
    }

    @Override
    public Region getCustomizeCountry() {
        // 如果不是定制软件，返回null
        if (!isCustomizeEnabled()) {
            return null;
        }
        // The returned Region has no site and is not saved; it only carries the country for the
        // built-in region id.
        String country = CountryCodes.toCountry(this.getCustomizeRegionId());
        Region region = new Region(country);
        return region;
    }

    @Override
    public OperationResult deleteBySite() {
        String site = SiteHolder.getThreadSite();
        List<Region> regionList = regionRepo.findBySite(site);
        if (!CollectionUtils.isEmpty(regionList)) {
            regionRepo.delete(regionList);
        }
        return CommonResponses.RESULT_SUCCESS;
    }

    /**
     * 在切换region之后，为保证无线设置的合法性做一些处理：
     * <ul>
     * <li>2g channel width调整</li>
     * <li>中心频率、信道限制、输出功率调整</li>
     * </ul>
     * 
     * @param adjustAps
     *            需要调整的AP列表，为null时调整当前站点所有已接管的AP
     */
    @Override
    public void adjustApChannel(String oldRegion, String region, List<Ap> adjustAps) {
        // Calling with the same country twice does nothing; a null oldRegion is not handled here.
        if (oldRegion.equals(region)) {
            return;
        }

        // Region-level capabilities are read once, before the loop, because they are the same for
        // every AP.
        boolean allow40MHz2g = RegionParamCache.supportsWideChannel(region, true);

        List<Ap> aps = null;
        if (adjustAps == null) {
            aps = apService.getSiteAdoptedAps(SiteHolder.getThreadSite());
        } else {
            aps = adjustAps;
        }

        // adjust 2g radio
        List<RegionWireParam> oldRwpList = RegionParamCache.getWireParams(oldRegion, true);
        List<RegionWireParam> newRwpList = RegionParamCache.getWireParams(region, true);

        // adjust 5g radio
        boolean is5gSpecial = RegionParamCache.isSpecial(oldRegion, false);
        boolean curIs5gSpecial = RegionParamCache.isSpecial(region, false);
        boolean allow160MHz = RegionParamCache.allows160MHz(region);
        boolean allow80MHz5g = RegionParamCache.supportsWideChannel(region, false);
        List<RegionWireParam> newRwpList5g = RegionParamCache.getWireParams(region, false);
        List<RegionWireParam> oldRwpList5g = RegionParamCache.getWireParams(oldRegion, false);

        if (!CollectionUtils.isEmpty(aps)) {
            for (Ap ap : aps) {
                // 保证在AP对象更新之前加锁，以免并发操作导致相应信息不一致
                synchronized (LockRegistry.getApLock(ap.getMac())) {
                    // The AP is reloaded from apService by id only after its MAC lock is held, so
                    // edits from another thread are not overwritten with stale data.
                    ap = apService.getAp(ap.getId());
                    // 获取到最新的锁后，应该重新刷新AP对象，以保证AP对象是最新的
                    Radio radio = ap.getRadio();
                    if (radio != null) {
                        Integer chWidth = Integer.valueOf(radio.getChannelWidth());
                        // For 2.4G, width codes 3 and 4 fall back to 2 when the new country
                        // disallows wide channels; other widths stay as they are.
                        if (chWidth == 3 || chWidth == 4) {
                            if (!allow40MHz2g) {
                                radio.setChannelWidth(String.valueOf(2));
                            }
                        }
                        // Channels are translated by name, not by value. The old value is looked
                        // up in the old list to get a name, and the name's 1-based position in the
                        // new list becomes the new value. If the name is missing from the new
                        // list, the value is 0, meaning automatic.
                        String chName = this.findChannelName(Integer.valueOf(radio.getChannel()), oldRwpList);
                        int chValue = this.findChannelIndex(chName, newRwpList);
                        radio.setChannel(String.valueOf(chValue));
                        int pow = this.findMaxTxPower(chValue, chName, newRwpList);
                        // The power limit is that channel's maximum in the new list, or the
                        // highest in the list when the channel is automatic.
                        radio.setTxPower(adjustTxPower(radio.getTxPowerLevel(), radio.getTxPower(), pow));
                    }

                    // The 5G radio is changed only when the new country is special for 5G.
                    // Otherwise its settings and record stay untouched.
                    if (curIs5gSpecial) {
                        Radio radio5g = ap.getRadio5g();
                        if (radio5g != null) {
                            Integer chWidth = Integer.valueOf(radio5g.getChannelWidth());
                            if (CommonResponses.supports160MHz(ap.getDeviceMisc(), ap.getModel())) {
                                if (!allow160MHz) {
                                    // The width on 160-capable APs depends on both countries. If
                                    // 160 is not allowed, width becomes 4 when the old country was
                                    // not special or the width was 5 or 6. If it is allowed, width
                                    // becomes 6 when the old country was not special or the width
                                    // was 4.
                                    if (!is5gSpecial || chWidth == 6 || chWidth == 5) {
                                        radio5g.setChannelWidth(String.valueOf(4));
                                    }
                                } else {
                                    if (!is5gSpecial || chWidth == 4) {
                                        radio5g.setChannelWidth(String.valueOf(6));
                                    }
                                }
                            } else {
                                // Coming from a non-special country, non-160 APs are forced to
                                // width 2. Coming from a special one, only widths 3 and 4 drop to
                                // 2, and only when the new country disallows them.
                                if (!is5gSpecial) {
                                    radio5g.setChannelWidth(String.valueOf(2));
                                } else {
                                    if (chWidth == 3 || chWidth == 4) {
                                        if (!allow80MHz5g) {
                                            radio5g.setChannelWidth(String.valueOf(2));
                                        }
                                    }
                                }
                            }
                            String chName = this.findChannelName(Integer.valueOf(radio5g.getChannel()), oldRwpList5g);
                            int chValue = this.findChannelIndex(chName, newRwpList5g);
                            radio5g.setChannel(String.valueOf(chValue));
                            int pow5g = this.findMaxTxPower(chValue, chName, newRwpList5g);
                            radio5g.setTxPower(adjustTxPower(radio5g.getTxPowerLevel(), radio5g.getTxPower(), pow5g));
                        }
                    }

                    WirelessBasicConfig radioCfg2g = ConfigConverter.toWirelessBasicConfig(ap.getRadio(), true);
                    // The 2.4G record is refreshed for every AP, even one whose 2.4G radio is
                    // null.
                    recordService.refreshRecord(ap.getMac(), "wirelessBasic_2G", radioCfg2g);
                    if (curIs5gSpecial) {
                        WirelessBasicConfig radioCfg5g = ConfigConverter.toWirelessBasicConfig(ap.getRadio5g(), false);
                        if (CommonUtils.supportsChannelLimit(ap.getDeviceMisc())) {
                            // The channel limit comes from the AP's own site setting, and only
                            // devices that report channel-limit support get it.
                            radioCfg5g.setChannelLimit(globalService.getChannelLimitInWireless(ap.getSite()));
                        }
                        recordService.refreshRecord(ap.getMac(), "wirelessBasic_5G", radioCfg5g);
                    }
                    // The AP is saved last, still under the lock, after both records are
                    // refreshed.
                    apService.refreshAp(ap);
                }
            }
        }
    }

    /**
     * 按照channel值查找对应的channel名称
     * 
     * @param chValue
     * @param rwpList
     * @return
     */
    private String findChannelName(int chValue, List<RegionWireParam> rwpList) {
        if (CollectionUtils.isEmpty(rwpList)) {
            return null;
        }
        for (RegionWireParam rwp : rwpList) {
            // The first match wins. A null or empty list, or an unknown value, gives null, and
            // findChannelIndex then maps null to 0.
            if (rwp.getValue() == chValue) {
                return rwp.getChannelName();
            }
        }
        return null;
    }

    /**
     * 按照channel名称查找对应的channel值
     * 
     * @param chName
     * @param rwpList
     * @return
     */
    private int findChannelIndex(String chName, List<RegionWireParam> rwpList) {
        if (CollectionUtils.isEmpty(rwpList)) {
            return 0;
        }
        // The result is a 1-based position because 0 is reserved for automatic. For example, a
        // name at list index 2 returns 3. A null name matches nothing and returns 0.
        for (int i = 0; i < rwpList.size(); i++) {
            RegionWireParam rwp = rwpList.get(i);
            if (rwp.getChannelName().equals(chName)) {
                // 0代表自动
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Returns the power limit for a remapped channel, with 0 for an empty list or an unknown name.
     */
    private int findMaxTxPower(int chValue, String chName, List<RegionWireParam> rwpList) {
        if (CollectionUtils.isEmpty(rwpList)) {
            return 0;
        }
        // With automatic channel selection, the highest maximum in the list is used. For example,
        // maxima 20, 23 and 17 give 23.
        if (chValue == 0) {
            int txPow = 0;
            for (RegionWireParam rwp : rwpList) {
                if (rwp.getMaxTxPower() > txPow) {
                    txPow = rwp.getMaxTxPower();
                }
            }
            return txPow;
        } else {
            for (RegionWireParam rwp : rwpList) {
                if (rwp.getChannelName().equals(chName)) {
                    return rwp.getMaxTxPower();
                }
            }
            return 0;
        }
    }

    /**
     * 检查软件是否为定制版本
     * 
     * @return true，定制版本；false，非定制版本
     */
    private boolean isCustomizeEnabled() {
        return !EAP_FLAG.equals(-1);
    }

    /**
     * 获取定制版本对应的region id
     * 
     * @return
     */
    private int getCustomizeRegionId() {
        // region id = (flag - 2) / 3
        return (EAP_FLAG - 2) / 3;
    }

    /**
     * 按功率等级和当前Region允许的最大功率调整输出功率。
     * 
     * @param txPowerLevel
     * @param txPower
     * @param maxPow
     * @return
     */
    private int adjustTxPower(int txPowerLevel, int txPower, int maxPow) {
        // The region maximum always caps the power. Below the cap, the level picks a fraction of
        // the maximum, and unknown levels keep the current power.
        if (txPower > maxPow) {
            return maxPow;
        }

        if (txPowerLevel == TxPowerLevel.HIGH.getLevel()) {
            return maxPow;
        } else if (txPowerLevel == TxPowerLevel.MEDIUM.getLevel()) {
            // Integer arithmetic truncates: a maximum of 23 gives 23 * 60 / 100 = 13 at medium and
            // 23 * 20 / 100 = 4 at low.
            return maxPow * 60 / 100;
        } else if (txPowerLevel == TxPowerLevel.LOW.getLevel()) {
            return maxPow * 20 / 100;
        }
        return txPower;
    }

    /**
     * Prints the flag for a region id using id * 3 + 2, the inverse of getCustomizeRegionId: 276
     * gives 830.
     */
    public static void main(String[] args) {
        int customizeRegionId = 276;
        int EAP_FLAG = customizeRegionId * 3 + 2;
        System.out.println("EAP_FLAG : " + EAP_FLAG);
    }

    @Override
    public List<List<RegionWireParam>> getRegionWireParams(Integer region) {
        // The result always has two entries: index 0 is 2.4G and index 1 is 5G. A missing band is
        // kept as a null entry so that the positions never shift.
        List<List<RegionWireParam>> resultList = new ArrayList<>();
        String country = CountryCodes.toCountry(region);
        List<RegionWireParam> rwpList2g = RegionParamCache.getWireParams(country, true);
        if (rwpList2g == null) {
            resultList.add(null);
        } else {
            resultList.add(rwpList2g);
        }
        List<RegionWireParam> rwpList5g = RegionParamCache.getWireParams(country, false);
        if (rwpList5g == null) {
            resultList.add(null);
        } else {
            resultList.add(rwpList5g);
        }
        return resultList;
    }

    @Override
    public OperationResponse getCustomizeRegionParam(ControlType controlType, JSONObject reqObj) {
        // The request is ignored. The map holds the two-band parameter pairs for region ids 276
        // and 841, keyed by those integers.
        Map<Object, Object> data = new HashMap<>();
        data.put(276, this.getRegionWireParams(276));
        data.put(841, this.getRegionWireParams(841));
        return new OperationResponse(ResErrorCode.SUCCESS, data);
    }

    @Override
    public OperationResponse getRegionParam(ControlType controlType, JSONObject reqObj) {
        JSONObject param = reqObj.optJSONObject("params");
        if (param == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.RESPONSE_INVALID_PARAMS;
        }
        Object rObj = param.opt("region");
        // Only a JSON integer is accepted, so a region sent as a string such as "276" gets
        // PARAM_ERROR.
        if (!(rObj instanceof Integer)) {
            return new OperationResponse(ResErrorCode.PARAM_ERROR);
        }
        Integer region = (Integer) rObj;
        Map<String, Object> data = new HashMap<>();
        data.put("data", this.getRegionWireParams(region));
        return new OperationResponse(ResErrorCode.SUCCESS, data);
    }

    @Override
    public OperationResponse getRegionForLimit(ControlType controlType, JSONObject reqObj) {
        JSONObject param = reqObj.optJSONObject("params");
        if (param == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.RESPONSE_INVALID_PARAMS;
        }
        Object rObj = param.opt("region");
        if (!(rObj instanceof Integer)) {
            return new OperationResponse(ResErrorCode.PARAM_ERROR);
        }
        Integer region = (Integer) rObj;
        String country = CountryCodes.toCountry(region);
        // Returns the country's limit-channel list as the cache provides it, without device
        // filtering.
        List<?> channels = RegionParamCache.getLimitChannels(country);

        Map<String, Object> data = new HashMap<>();
        data.put("data", channels);
        return new OperationResponse(ResErrorCode.SUCCESS, data);
    }

    @Override
    public List<ChannelItem> getChannelInfoByFile(DeviceMisc dm, String model) {
        // Without device information, no list can be built.
        if (dm == null) {
            return null;
        }
        String country = CountryCodes.toCountry(CommonUtils.getRegion(dm));
        List<ChannelItem> items = new ArrayList<>();
        // 2g
        ChannelItem item = new ChannelItem();
        item.setRadioId(0);
        item.setBand("2.4G");
        List<RegionWireParam> rwpList = RegionParamCache.getDeviceWireParams(country, true);
        this.applyMaxPower(rwpList, dm, 0);
        item.setChannelList(this.toChannelDetails(rwpList));
        // The 2.4G item is always added, even when the parameter list is empty, because
        // toChannelDetails then returns an empty list.
        items.add(item);

        // 5g
        if (CommonResponses.supports5g(dm, model)) {
            List<RegionWireParam> special5gRwpList = this.getSpecialChannelParams(dm, model);
            // The 5G item is added only when the filtered list has entries, so a device can report
            // a single band.
            if (!CollectionUtils.isEmpty(special5gRwpList)) {
                item = new ChannelItem();
                item.setRadioId(1);
                item.setBand("5G");
                this.applyMaxPower(special5gRwpList, dm, 1);
                item.setChannelList(this.toChannelDetails(special5gRwpList));
                items.add(item);
            }
        }

        return items;
    }

    @Override
    public List<ChannelDetail> getChannelByRadioId(DeviceMisc dm, String model, Integer radioId) {
        if (dm == null) {
            return null;
        }
        String country = CountryCodes.toCountry(CommonUtils.getRegion(dm));
        // Radio id 0 is 2.4G and 1 is 5G. Any other id, or a 5G request the device cannot serve,
        // returns null.
        if (radioId == 0) {
            // 2g
            List<RegionWireParam> rwpList = RegionParamCache.getDeviceWireParams(country, true);
            this.applyMaxPower(rwpList, dm, 0);
            return this.toChannelDetails(rwpList);
        } else if (radioId == 1) {
            // 5g
            if (CommonResponses.supports5g(dm, model)) {
                List<RegionWireParam> special5gRwpList = this.getSpecialChannelParams(dm, model);
                if (!CollectionUtils.isEmpty(special5gRwpList)) {
                    this.applyMaxPower(special5gRwpList, dm, 1);
                    return this.toChannelDetails(special5gRwpList);
                }
            }
        }
        return null;
    }

    /**
     * dfs, channel-limit
     * 
     * @param misc
     *            DeviceMisc
     * @param model
     *            model of PId
     * @return null or list
     */
    private List<RegionWireParam> getSpecialChannelParams(DeviceMisc misc, String model) {
        if (!CommonResponses.supports5g(misc, model)) {
            return null;
        }
        String country = CountryCodes.toCountry(CommonUtils.getRegion(misc));
        boolean is5gSpecial = false;

        // The 5G list counts as special when the device reports channel-limit support or any DFS
        // capability value, even 0.
        if (Boolean.TRUE.equals(misc.getSupportChannelLimit())) {
            is5gSpecial = true;
        } else if (misc.getSupportDfs() != null) {
            is5gSpecial = true;
        }
        logger.debug("country: {} , isSpecial5g: {}", country, is5gSpecial);
        List<RegionWireParam> special5gRwpList = new ArrayList<>();
        if (!is5gSpecial) {
            // normal 5g
            special5gRwpList = RegionParamCache.getDeviceWireParams(country, false);

        } else {
            // The entries of the full 5G list are filtered and modified in place below, so their
            // cFlag and lm values change on the list's objects.
            List<RegionWireParam> orig5gChannelList = RegionParamCache.getFull5gWireParams(country);
            if (!CollectionUtils.isEmpty(orig5gChannelList)) {
                for (RegionWireParam rwp : orig5gChannelList) {
                    if (misc.getSupportDfs() != null) {
                        //设备不支持的DFS信道直接跳过
                        if (rwp.getFr() >= 5260 && rwp.getFr() <= 5320 && (misc.getSupportDfs() & (1)) == 0 || (rwp.getFr() >= 5500 && rwp.getFr() <= 5720 && (misc.getSupportDfs() & (1 << 1)) == 0)) {
                            continue;
                        }
                        //待观察信道
                        if (rwp.getFr().equals(5580) || rwp.getFr().equals(5600) || rwp.getFr().equals(5620) || rwp.getFr().equals(5640)) {
                            //如果不支持待观察信道,则去除其可用标志cFlag
                            if (((misc.getSupportDfs() & (1 << 1)) != 0) && ((misc.getSupportDfs() & (1 << 2)) == 0)) {
                                if (rwp.getFr().equals(5580)) {
                                    rwp.setcFlag(rwp.getcFlag() & ~0xee0000);
                                } else {
                                    continue;
                                }

                            }
                        }
                    }
                    if (misc.getSupportDfs() == null) {
                        //不支持待观察信道
                        if (Boolean.TRUE.equals(misc.getSupportChannelLimit()) && (rwp.getFr().equals(5580) || rwp.getFr().equals(5600) || rwp.getFr().equals(5620) || rwp.getFr().equals(5640))) {
                            if (rwp.getFr().equals(5580)) {
                                rwp.setcFlag(rwp.getcFlag() & ~0xee0000);
                            } else {
                                continue;
                            }
                        }
                    }

                    // 仅保留cFlag的低20位
                    if (!CommonResponses.supports160MHz(misc, model)) {
                        rwp.setcFlag(rwp.getcFlag() & 0xFFFFF);
                    }

                    if (Boolean.TRUE.equals(misc.getSupportChannelLimit())) {// 支持信道限制时加信道限制
                        // With channel-limit support, each channel from 5500 to 5720 MHz is marked
                        // with lm = 1.
                        if (rwp.getFr() >= 5500 && rwp.getFr() <= 5720) {
                            rwp.setLm(1);
                        }
                    }
                    special5gRwpList.add(rwp);
                }
            }
        }
        return special5gRwpList;
    }

    /**
     * 根据设备支持能力设置各信道最终的最大功率
     * 
     * @param rwpList
     * @param misc
     * @param radio
     *            0 or 1
     */
    private void applyMaxPower(List<RegionWireParam> rwpList, DeviceMisc misc, Integer radio) {
        if (CollectionUtils.isEmpty(rwpList) || misc == null || radio == null) {
            return;
        }
        // The device's per-band maximum is applied to every channel. If the device reports none,
        // each channel keeps its own region maximum.
        Integer maxPow = radio == 0 ? misc.getMaxPower2G() : misc.getMaxPower5G();
        Integer finalMaxPow;
        for (RegionWireParam rwp : rwpList) {
            finalMaxPow = maxPow;
            if (finalMaxPow == null) {
                finalMaxPow = rwp.getMaxTxPower();
            }

            // For 5G on devices whose region is 276, limits are capped by range. For example, a
            // device maximum of 27 becomes 23 at 5200 MHz and 25 at 5600 MHz, and stays 27 at 5745
            // MHz.
            if (radio == 1 && CommonUtils.getRegion(misc).equals(276)) {
                if (rwp.getFr() >= 5180 && rwp.getFr() <= 5320) {
                    finalMaxPow = Math.min(finalMaxPow, 23);
                } else if (rwp.getFr() >= 5500 && rwp.getFr() <= 5720) {
                    finalMaxPow = Math.min(finalMaxPow, 25);
                }
            }
            // The result is written back into the list's entries, so it is what toChannelDetails
            // reports as mPow.
            rwp.setMaxTxPower(finalMaxPow);
        }
    }

    /**
     * Transform WireParam to ChannelDetail.
     * 
     * @param rwpList
     * @return
     */
    private List<ChannelDetail> toChannelDetails(List<RegionWireParam> rwpList) {
        // Always returns a list, never null, and it is empty for a null or empty input.
        List<ChannelDetail> details = new ArrayList<>();
        if (!CollectionUtils.isEmpty(rwpList)) {
            for (RegionWireParam rwp : rwpList) {
                ChannelDetail detail = new ChannelDetail();
                detail.setFr(rwp.getFr());
                detail.setVl(rwp.getValue());
                detail.setmPow(rwp.getMaxTxPower());
                detail.setcFlag(rwp.getcFlag());
                detail.setdFlag(rwp.getdFlag());
                detail.setLm(rwp.getLm());
                details.add(detail);
            }
        } else {
            logger.debug("rwpList is empty.");
        }
        return details;
    }
}
