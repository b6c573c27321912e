/*
 * RADIUS operations for portal guests. These cover authenticating against a portal setting and
 * starting accounting for one guest. They also stop accounting by guest, SSID, portal or site, or
 * through a map of guests to their settings.
 */
package com.elranex.eap.monitor.portal.service;

import com.elranex.eap.domain.globalsetting.PortalSetting;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.portal.AuthInfo;
import com.elranex.eap.domain.portal.Guest;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;

import java.util.List;
import java.util.Map;

public interface RadiusServiceI {

    OperationResponse authenticate(AuthInfo authInfo, PortalSetting portalSetting);

    ResErrorCode accountingStart(Guest guest, PortalSetting portalSetting);

    void stopAccountingByGuest(List<Guest> invalidGuests);

    void stopAccountingBySsid(List<Ssid> stopRadiusSsidList);

    void stopAccountingByPortal(List<PortalSetting> stopRadiusPortalList);

    void stopAccountingBySite(String localSite);

    void account(Map<Guest, PortalSetting> stopAccountingMap);
    
    /**
     * The returned map, pairing each PortalSetting with a list of Integers, is the first argument
     * getMatchedPortalSetting expects.
     */
    Map<PortalSetting, List<Integer>> getAllRadiusPortalSsidIdMap();
    
    PortalSetting getMatchedPortalSetting(Map<PortalSetting, List<Integer>> radiusPortalSetting, Guest authGuest);

    void updateAcctTerminateCause(Guest guest, int acctTCause);
}
