/*
 * Keeps each AP's channel capability list in a repository keyed by MAC and answers channel queries
 * from it. Reports replace, create or delete the stored record. Readers look the record up by MAC
 * and, when nothing is stored, fall back to region data: the region service's file-based lists or
 * RegionParamCache defaults. Channels read from a stored list go through one DFS rule on radio 1:
 * a channel flagged DFS is dropped unless its DFS-enable bit is also set. Results are returned as
 * models or wrapped in an OperationResponse.
 */
package com.elranex.eap.monitor.monitor.service.impl;

import com.elranex.eap.domain.data.eap.ApChannel;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eapstats.ChannelDetail;
import com.elranex.eap.domain.eapstats.ChannelItem;
import com.elranex.eap.domain.globalsetting.bean.RegionWireParam;
import com.elranex.eap.monitor.globalsetting.model.ChannelDetailModel;
import com.elranex.eap.monitor.globalsetting.model.ChannelItemModel;
import com.elranex.eap.monitor.globalsetting.service.IRegionService;
import com.elranex.eap.monitor.monitor.repo.ApChannelRepository;
import com.elranex.eap.monitor.monitor.service.ApChannelServiceI;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.region.RegionParamCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

@KeepClass
public class ApChannelService implements ApChannelServiceI {

    private static final Logger logger = LoggerFactory.getLogger(ApChannelService.class);

    /**
     * Channel flag bits tested against a detail's cFlag; either one set makes isHt40Flag true.
     */
    private static final Integer RADIO_CHAN_HT40PLUS = 0x20000;
    private static final Integer RADIO_CHAN_HT40MINUS = 0x40000;
    /**
     * dfs标识符
     */
    private static final Integer RADIO_CHAN_DFS = 0x2;
    private static final Integer RADIO_CHAN_DFS_ENABLE = 0x1000;

    /**
     * Equals 0x1002; a DFS channel on radio 1 is kept only when both bits are set in its dFlag, so
     * 0x1002 is kept while 0x0002 is dropped.
     */
    private static final Integer RADIO_CHAN_DFS_SUPP = RADIO_CHAN_DFS | RADIO_CHAN_DFS_ENABLE;

    @Autowired
    private ApChannelRepository apChannelRepo;

    /**
     * Set through setters rather than autowired, so both must be set before getApChannelInfo,
     * getChannelByRadioId or getChannelByIndex runs.
     */
    private ApServiceI apService;

    private IRegionService regionService;

    public void setApService(ApServiceI apService) {
        this.apService = apService;
    }

    public void setRegionService(IRegionService regionService) {
        this.regionService = regionService;
    }

    @Override
    public boolean supportApChannel(String mac) {
        ApChannel channel = apChannelRepo.findByMac(mac);
        if (channel != null && !CollectionUtils.isEmpty(channel.getChannelInfo())) {
            return true;
        }

        return false;
    }

    @Override
    public ApChannel getChannelInfo(String mac) {
        return apChannelRepo.findByMac(mac);
    }

    @Override
    public void refreshChannelInfo(String mac, List<ChannelItem> channelInfo) {
        // A MAC rejected by StringUtil.isNull is ignored, so no record is stored under one.
        if (StringUtil.isNull(mac)) {
            return;
        }

        ApChannel apChannel = apChannelRepo.findByMac(mac);
        // Four cases: no record and no data does nothing, no record with data creates one, a
        // record with empty data is deleted, and a record with data is overwritten below.
        if (apChannel == null && CollectionUtils.isEmpty(channelInfo)) {
            return;
        }

        if (apChannel == null && !CollectionUtils.isEmpty(channelInfo)) {
            apChannel = new ApChannel();
        } else if (apChannel != null && CollectionUtils.isEmpty(channelInfo)) {
            apChannelRepo.delete(apChannel);
            return;
        }

        // The MAC is set on both new and existing records, and the incoming list replaces the old
        // one wholesale.
        apChannel.setMac(mac);
        apChannel.setChannelInfo(channelInfo);

        apChannelRepo.save(apChannel);
    }

    @Override
    public RegionWireParam getDefaultRegionParam(String mac, String country, boolean is24g) {
        ApChannel channel = apChannelRepo.findByMac(mac);
        if (channel != null && !CollectionUtils.isEmpty(channel.getChannelInfo())) {
            // Radio 0 serves 2.4 GHz and radio 1 everything else; the details are already
            // DFS-filtered, so dropped channels count toward neither power nor HT40 support.
            List<ChannelDetail> details = getChannelDetails(channel, is24g ? 0 : 1);
            // Built from the AP's own report: value 0, the highest mPow among the channels, and
            // whether any channel has an HT40 flag. If the radio has no entry, details are null,
            // giving power 0 and no HT40.
            RegionWireParam region = new RegionWireParam();
            region.setValue(0);
            region.setMaxTxPower(maxTxPower(details));
            region.setSupport40(supportsHt40(details));
            return region;
        }

        // With no stored report, the cached default for the country is used instead.
        return RegionParamCache.getDefaultParam(country, is24g);
    }

    private int maxTxPower(List<ChannelDetail> details) {
        // Starts at 0, so a null or empty list, or one whose every mPow is 0 or below, yields 0;
        // mPow values 17, 20 and 14 give 20.
        int maxTxPower = 0;
        if (!CollectionUtils.isEmpty(details)) {
            for (ChannelDetail detail : details) {
                if (detail.getmPow() > maxTxPower) {
                    maxTxPower = detail.getmPow();
                }
            }
        }

        return maxTxPower;
    }

    private boolean supportsHt40(List<ChannelDetail> details) {
        if (!CollectionUtils.isEmpty(details)) {
            for (ChannelDetail detail : details) {
                if (isHt40Flag(detail.getcFlag())) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean isHt40Flag(Integer flag) {
        // Either HT40 bit qualifies: 0x20000 or 0x60000 gives true, 0x2 gives false.
        return (flag & (RADIO_CHAN_HT40PLUS | RADIO_CHAN_HT40MINUS)) != 0;
    }

    @Override
    public OperationResponse getApChannelInfo(ControlType controlType, JSONObject reqObj) {
        // Expects params.apMac; a missing params object, a missing apMac or an unknown AP each
        // returns INVALID_PARAMS before any channel lookup.
        JSONObject params = reqObj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }

        String apMac = params.optString("apMac", null);
        if (StringUtil.isNull(apMac)) {
            return CommonResponses.INVALID_PARAMS;
        }

        Ap ap = apService.getApByMac(apMac);
        if (ap == null) {
            return CommonResponses.INVALID_PARAMS;
        }

        List<ChannelItemModel> retData = null;
        ApChannel channel = apChannelRepo.findByMac(apMac);
        List<ChannelItem> channelInfo;
        // Region file lists are used as they come; only the AP's stored report is DFS-filtered.
        if (channel == null || CollectionUtils.isEmpty(channel.getChannelInfo())) {
            logger.debug("getChannelInfoByFile");
            channelInfo = regionService.getChannelInfoByFile(ap.getDeviceMisc(), ap.getModel());
        } else {
            channelInfo = channel.getChannelInfo();
            // Filters in place on the items the repository returned; nothing is saved here.
            filterDfsChannels(channelInfo);
        }
        if (!CollectionUtils.isEmpty(channelInfo)) {
            retData = new ArrayList<>();
            for (ChannelItem item : channelInfo) {
                retData.add(new ChannelItemModel(item));
            }
        }

        // When no channel info is found, the response still reports SUCCESS, with a null data
        // entry.
        Map<String, Object> data = new HashMap<>();
        data.put("data", retData);
        return new OperationResponse(ResErrorCode.SUCCESS, data);
    }

    @Override
    public void deleteApChannel(String mac) {
        // Same MAC guard as refreshChannelInfo; a MAC with no record is a no-op.
        if (StringUtil.isNull(mac)) {
            return;
        }

        ApChannel channel = apChannelRepo.findByMac(mac);
        if (channel != null) {
            apChannelRepo.delete(channel);
        }
    }

    /**
     * On radio 1, drops DFS channels that do not carry both DFS support bits.
     */
    private void filterDfsChannels(List<ChannelItem> channels) {
        if (!CollectionUtils.isEmpty(channels)) {
            for (ChannelItem item : channels) {
                // Every item gets a fresh list, so an item whose channel list was null ends up
                // with an empty one; items for radios other than 1 keep all their channels.
                List<ChannelDetail> newDetails = new ArrayList<>();
                if (!CollectionUtils.isEmpty(item.getChannelList())) {
                    for (ChannelDetail detail : item.getChannelList()) {
                        if (item.getRadioId() == 1) {
                            // Skips a channel whose DFS bit is set but whose enable bit is clear:
                            // dFlag 0x0002 masked with 0x1002 is 0x0002, not 0x1002, so it is
                            // dropped.
                            if ((detail.getdFlag() & RADIO_CHAN_DFS) == RADIO_CHAN_DFS &&
                                    (detail.getdFlag() & RADIO_CHAN_DFS_SUPP) != RADIO_CHAN_DFS_SUPP) {
                                continue;
                            }
                        }

                        newDetails.add(detail);
                    }
                }
                item.setChannelList(newDetails);
            }
        }
    }

    @Override
    public List<ChannelDetailModel> getChannelByRadioId(Ap ap, int radioID) {
        if (ap == null) {
            return null;
        }

        List<ChannelDetail> details = null;
        ApChannel channel = apChannelRepo.findByMac(ap.getMac());
        // Same fallback as getApChannelInfo: with no stored report, the region service supplies
        // the radio's channels; otherwise the stored list is read with the DFS rule applied.
        if (channel == null || CollectionUtils.isEmpty(channel.getChannelInfo())) {
            details = regionService.getChannelByRadioId(ap.getDeviceMisc(), ap.getModel(), radioID);
        } else {
            details = getChannelDetails(channel, radioID);
        }

        List<ChannelDetailModel> detailModels = null;
        // Returns null, not an empty list, when the AP is null or no channels are found.
        if (!CollectionUtils.isEmpty(details)) {
            detailModels = new ArrayList<>();
            for (ChannelDetail detail : details) {
                detailModels.add(new ChannelDetailModel(detail));
            }
        }
        return detailModels;
    }

    @Override
    public Integer getChannelByIndex(Ap ap, int radioID, Integer index) {
        // Index 0 maps straight to channel 0 without a lookup; otherwise the first detail whose vl
        // equals the index gives the channel value, and 0 is returned when none matches.
        if (index == 0) {
            return 0;
        }

        List<ChannelDetailModel> details = getChannelByRadioId(ap, radioID);
        if (!CollectionUtils.isEmpty(details)) {
            for (ChannelDetailModel detail : details) {
                if (detail.getVl() == index) {
                    return detail.getChannelValue();
                }
            }
        }

        return 0;
    }

    private List<ChannelDetail> getChannelDetails(ApChannel channel, Integer radioID) {
        // Returns null when there is no report, no item for the radio, or that item's list is
        // empty.
        List<ChannelDetail> details = null;

        if (channel == null || CollectionUtils.isEmpty(channel.getChannelInfo())) {
            return details;
        }

        List<ChannelItem> channelInfo = channel.getChannelInfo();
        if (!CollectionUtils.isEmpty(channelInfo)) {
            for (ChannelItem item : channelInfo) {
                // Only the first item whose radioId matches is used; the break stops there even if
                // that item's list is empty.
                if (item.getRadioId() == radioID) {
                    if (!CollectionUtils.isEmpty(item.getChannelList())) {
                        details = new ArrayList<>();
                        for (ChannelDetail detail : item.getChannelList()) {
                            // Same DFS rule as filterDfsChannels, but it writes into a new list
                            // and leaves the stored item untouched.
                            if (item.getRadioId() == 1) {
                                if ((detail.getdFlag() & RADIO_CHAN_DFS) == RADIO_CHAN_DFS &&
                                        (detail.getdFlag() & RADIO_CHAN_DFS_SUPP) != RADIO_CHAN_DFS_SUPP) {
                                    continue;
                                }
                            }
                            details.add(detail);
                        }
                    }
                    break;
                }
            }
        }

        return details;
    }
}
