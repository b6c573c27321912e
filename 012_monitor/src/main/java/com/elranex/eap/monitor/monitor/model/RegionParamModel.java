/*
 * Extends the region channel parameters with a numeric channel value parsed from the channel name.
 */
package com.elranex.eap.monitor.monitor.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.elranex.eap.domain.globalsetting.bean.RegionWireParam;

import org.springframework.beans.BeanUtils;

public class RegionParamModel extends RegionWireParam {

    @JsonProperty("channelValue")
    private int channelValue;

    public int getChannelValue() {
        return channelValue;
    }

    public void setChannelValue(int channelValue) {
        this.channelValue = channelValue;
    }

    /**
     * Copies every matching property from the source with Spring's BeanUtils, then parses the text
     * before the first space of the channel name as an int; a name such as "36 (5180MHz)" gives
     * 36. A null source yields null, and a null name or a non-numeric leading token throws.
     */
    public static RegionParamModel convertFromRegionParam(RegionWireParam regionWireParam){
        if(regionWireParam == null){
            return null;
        }
        RegionParamModel regionParamModel = new RegionParamModel();
        BeanUtils.copyProperties(regionWireParam, regionParamModel);
        regionParamModel.setChannelValue(Integer.valueOf(regionWireParam.getChannelName().split(" ")[0]));
        return regionParamModel;
    }

}
