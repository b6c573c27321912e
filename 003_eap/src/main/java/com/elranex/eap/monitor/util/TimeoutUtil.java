/*
 * Computes how long to wait for an EAP configuration to be applied by adding surcharges to the
 * base inform-channel timeout. It charges 40 per SSID being set up, 20 per unused SSID slot when
 * either radio is on, and 30 when the global MAC filter is on.
 */
package com.elranex.eap.monitor.util;

import com.elranex.eap.constants.GlobalConfig;
import com.elranex.eap.domain.eapsetting.SsidC;
import com.elranex.eap.domain.eapsetting.SsidConfig;
import com.elranex.eap.domain.eapsetting.WirelessBasicConfig;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.util.ConstVar;

import java.util.List;

import org.springframework.util.CollectionUtils;

public class TimeoutUtil {
    //设置每个ssid需要的时间
    private static final int SSID_COST_TIME = 40;

    /**
     * A null body gets only the base timeout.
     */
    public static int getTimeout(EapConfigBody ecb) {
        if (ecb == null) {
            return GlobalConfig.INFORM_CHANNEL_TIME_OUT;
        }
        int timeoutoffset = 0;
        //基础的ssid和信道设置
        SsidConfig ssid2gConfig = ecb.getSsid2G();
        int ssidNum = 0;
        if (ssid2gConfig != null) {
            List<SsidC> ssids = ssid2gConfig.getSsid();
            if (ssids != null) {
                // ssidNum counts every 2.4G entry, including those with operation 2, even though
                // they add no time.
                ssidNum = ssids.size();
                for (SsidC ssidc : ssids) {
                    if (ssidc.getOperation() != 2) {
                        timeoutoffset += SSID_COST_TIME;
                    }
                }
            }
        }

        SsidConfig ssid5gConfig = ecb.getSsid5G();
        if (ssid5gConfig != null) {
            List<SsidC> ssids = ssid5gConfig.getSsid();
            if (!CollectionUtils.isEmpty(ssids)) {
                // The 5G list only charges for entries beyond the 2.4G count. For example, 2
                // entries on 2.4G and 3 on 5G add one more 40, and ssidNum becomes 3.
                if (ssids.size() > ssidNum) {

                    timeoutoffset += ((ssids.size() - ssidNum) * SSID_COST_TIME);
                    ssidNum = ssids.size();
                }
            }
        }
        WirelessBasicConfig wbc2g = ecb.getWirelessBasic2G();
        WirelessBasicConfig wbc5g = ecb.getWirelessBasic5G();
        // Either band's radio being enabled is enough to charge for the empty slots.
        if ((wbc2g != null && wbc2g.getRadioEnable()) ||
                (wbc5g != null && wbc5g.getRadioEnable())) {
            //每个未使用的ssid槽位增加20
            timeoutoffset += ((ConstVar.MAX_SSID_NUM - ssidNum) * 20);
        }

        //有设置黑白名单
        if (ecb.getMacFilterGlobal() != null && ecb.getMacFilterGlobal().getEnable()) {
            timeoutoffset += 30;
        }

        return timeoutoffset + GlobalConfig.INFORM_CHANNEL_TIME_OUT;
    }
}
