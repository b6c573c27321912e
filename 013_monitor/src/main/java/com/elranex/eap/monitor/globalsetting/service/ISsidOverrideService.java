package com.elranex.eap.monitor.globalsetting.service;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.SsidOverride;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;

import java.util.List;

import org.json.JSONObject;

/**
 * Per-AP overrides of the global SSIDs of the AP's WLAN group.
 */
public interface ISsidOverrideService {

    OperationResponse setApSsidOverride(ControlType controlType, JSONObject reqObj);

    /**
     * The SSID of that name in the AP's WLAN group, else the one an override of the AP names so.
     */
    Ssid getSsidObjectWithOverride(String apMac, String ssidName);

    /**
     * With overrideEnable the SSID is searched through the AP's overrides, else by name in the
     * AP's WLAN group.
     */
    Ssid getSsid(boolean overrideEnable, String ssidName, Ap ap);

    SsidOverride generateSsidOverride(Ssid ssid);

    List<SsidOverride> generateSsidOverrideList(List<Ssid> ssidList);

    void fillBandToOverrides(List<SsidOverride> overrides);

    boolean refreshOverrideSsid(Ssid ssid, int changeType, String siteId);

    boolean ssidNameIsDuplicatedWithOverride(String ssidName, String wlanId);
}
