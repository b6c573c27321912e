/*
 * Declares the SSID operations for global settings as a service over Ssid records, and inherits
 * the FilterServiceI operations for Ssid. Methods come in two forms: direct calls that take ids,
 * bands, wlan ids or site ids and return Ssid data, and request-style calls that take a
 * ControlType and a JSONObject and answer with an OperationResponse.
 */
package com.elranex.eap.monitor.globalsetting.service;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eapsetting.SsidRateLimit;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.service.FilterServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;

import java.util.List;

import net.sf.json.JSONObject;

public interface SsidService extends FilterServiceI<Ssid> {
    List<Ssid> getSsid2gList();

    List<Ssid> getSsid5gList();

    List<Ssid> getAll();

    /**
     * Overloaded with getSsid(Integer) below, so the argument's static type picks the lookup: a
     * String id and an Integer index reach different methods.
     */
    Ssid getSsid(String ssidId);

    Ssid getSsid(Integer index);

    Ssid getSsidByName(String wlanId, String name, Integer band);

    OperationResponse saveSsid(Ssid ssid, int type, boolean rl, String siteId);

    OperationResponse getGridSsid(ControlType type, JSONObject control);

    /**
     * Shares the getSsid name but takes the request-style arguments and returns an
     * OperationResponse, not an Ssid.
     */
    OperationResponse getSsid(ControlType type, JSONObject control);

    OperationResponse getSsidByIndex(ControlType type, JSONObject control);

    OperationResponse addSsid(ControlType type, JSONObject control);

    OperationResponse modifySsid(ControlType type, JSONObject control);

    /**
     * Takes the index as a String plus a def flag, whereas deleteSsid below takes the
     * request-style arguments.
     */
    OperationResponse delSsid(String index, boolean def);

    OperationResponse deleteSsid(ControlType type, JSONObject control);

    boolean deleteAll(boolean def);

    boolean isTkipConfigured(int band, String wlanId);

    boolean isWepConfigured(int band, String wlanId);

    List<Ssid> getAllBySite(String siteId);

    void deleteBySite();

    void deleteBySiteAndWlan(String wlanId);

    List<Ssid> getDefSsidsByRadioId(Integer wifiId);

    List<Ssid> getSsidsByRadioIdAndWlanId(Integer wifiId, String wlanId);

    OperationResponse checkApRadioMode(int wifiId, int wlanModle, String mode);

    void refreshRateLimitRecordByAp(Ap ap, SsidRateLimit ssidRateLimit, int oldCount);

    List<String> getSsidNameByPortalIdWithNull(String portalId);

    OperationResponse saveMacFilterAssociation(ControlType type, JSONObject control);

    OperationResponse saveSchedulerAssociation(ControlType type, JSONObject control);

    OperationResponse getSsidNameList(ControlType type, JSONObject control);

}
