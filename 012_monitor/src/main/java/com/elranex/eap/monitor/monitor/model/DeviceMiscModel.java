/*
 * Extends DeviceMisc with a support80 flag, serialized under that JSON name, which is derived from
 * the device's customized region during conversion.
 */
package com.elranex.eap.monitor.monitor.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.elranex.eap.domain.eapstats.DeviceMisc;
import com.elranex.eap.util.region.RegionUtil;
import com.elranex.eap.util.region.CountryCode;

import org.springframework.beans.BeanUtils;

public class DeviceMiscModel extends DeviceMisc {
    @JsonProperty("support80")
    private boolean support80;

    public boolean getSupport80() {
        return support80;
    }

    public void setSupport80(boolean support80) {
        this.support80 = support80;
    }

    public static DeviceMiscModel convertFromDeviceMisc(DeviceMisc deviceMisc) {
        // A null input gives null.
        if(deviceMisc == null) {
            return null;
        }
        DeviceMiscModel d = new DeviceMiscModel();
        BeanUtils.copyProperties(deviceMisc, d);
        Integer customizeRegion = deviceMisc.getCustomizeRegion();
        // 未设置时，将默认值设为841
        if (customizeRegion==null) {
            customizeRegion = 841;
        }
        // The region code is resolved to a country through CountryCode, and RegionUtil decides the
        // flag from that country.
        d.setSupport80(RegionUtil.support80(CountryCode.getCountry(customizeRegion)));
        return d;
    }
}
