package com.elranex.eap.monitor.globalsetting.ecsp;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.SsidOverride;
import com.elranex.eap.domain.eapsetting.SsidConfig;
import com.elranex.eap.domain.globalsetting.Ssid;

import java.util.List;

/**
 * Keeps the APs' setting records in step with SSID changes: additions, edits, deletions, portal
 * changes and per-AP overrides.
 */
public interface ISsidEcspApi {

    void refreshAddSsidRecord(Ssid addSsid);

    void refreshEditSsidRecord(Ssid oldSsid, Ssid newSsid);

    void refreshDelSsidRecord(String site, Ssid delSsid);

    void refreshSsidRecordForPortal(Ssid ssid);

    /**
     * The AP's records must be locked by the caller.
     */
    void refreshSsidSettingRecordWithOverride(SsidOverride override, Ssid globalSsid, String apMac);

    SsidConfig loadOverrideForSsidConfig(Ap ap, SsidConfig ssidConfig);

    void refreshApSsidsRecord(String apMac, List<Ssid> delSsids, List<Ssid> addSsids,
            List<SsidOverride> oldSsidOverrids);

    void refreshAssocConfigOfAddSsids(Ap ap, List<Ssid> ssids);
}
