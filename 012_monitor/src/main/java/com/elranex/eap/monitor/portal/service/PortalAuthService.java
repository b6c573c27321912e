/*
 * Declares portal authorization on top of AuthServiceI: authorizing from an AuthInfo, optionally
 * with an explicit duration, removing or disconnecting a client by MAC, kicking out hotspot
 * guests, and resolving which SSID id or Ssid object applies to an AP given setting levels. Every
 * operation except the two SSID lookups returns an OperationResponse.
 */
package com.elranex.eap.monitor.portal.service;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.portal.AuthInfo;
import com.elranex.eap.domain.portal.FacebookAuthingData;
import com.elranex.eap.domain.portal.Guest;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;

import net.sf.json.JSONObject;

public interface PortalAuthService extends AuthServiceI {

	public OperationResponse auth(AuthInfo authinfo);

	public OperationResponse unAuth(String clientMac);

	public OperationResponse disconnect(String clientMac);

	public OperationResponse kickoutHotspotGuest(Guest guest);

	public OperationResponse addAuthInfo(AuthInfo authinfo, Long authDuration);

	Integer getOverridedSsidId(Ap ap, String ssidLevel, Integer settingLevel);

	Ssid getSsidObjectWithOverride(String site, String apMac, Integer ssidId);

	OperationResponse unAuthNonExistClient(FacebookAuthingData cookiesData);

	public OperationResponse disconnectHotSpotGuest(ControlType controlType, JSONObject obj);

}
