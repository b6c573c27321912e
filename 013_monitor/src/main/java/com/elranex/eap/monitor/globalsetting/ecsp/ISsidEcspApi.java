package com.elranex.eap.monitor.globalsetting.ecsp;

import com.elranex.eap.domain.eap.bean.SsidOverride;
import com.elranex.eap.domain.globalsetting.Ssid;

/**
 * Keeps the APs' setting records in step with per-AP SSID overrides.
 */
public interface ISsidEcspApi {

    /**
     * The AP's records must be locked by the caller.
     */
    void refreshSsidSettingRecordWithOverride(SsidOverride override, Ssid globalSsid, String apMac);
}
