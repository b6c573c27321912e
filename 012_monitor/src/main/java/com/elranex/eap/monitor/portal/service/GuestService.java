/*
 * Declares guest authorization operations for the portal on top of FilterServiceI for Guest. They
 * cover lookups by id, voucher code, phone number, local user id or time; authorization changes
 * such as unAuthorize, extendAuth and authAging; bulk deletion scoped by SSID, AP or site; and
 * merge, refresh and send operations tied to an AP MAC. Methods returning OperationResponse or
 * OperationResult report their outcome as a value, and the grid, extend and delete variants take a
 * ControlType with a JSONObject of parameters.
 */
package com.elranex.eap.monitor.portal.service;

import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.portal.AuthedUser;
import com.elranex.eap.domain.portal.Guest;
import com.elranex.eap.service.FilterServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;

import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

public interface GuestService extends FilterServiceI<Guest> {

	public Guest findById(String id);

	public List<Guest> getGuestList(Integer authType, String apMac);

	public OperationResponse addGuestInfo(Guest authInfo, String apMac);

	/**
	 * PortalQueryHandler calls this once per queried client and treats a null result as not
	 * authorized.
	 */
	public Guest getAuthInfoByRadioId(String site, String clientMac, Integer rid, String ssid, String apMac);

	public boolean unAuthorize(String guestId);

	public OperationResponse unAuthorize(Client client);

	public OperationResponse extendAuth(String clientMac);

	public void authAging();

	public void mergeAuth(List<AuthedUser> users, String apMac);

	public void mergeGuest(List<Guest> aps, String apMac);

	public void refreshGuest(Map<String, Guest> users);

	public List<Guest> getValidGuestsByVoucherCode(String voucherCode);

	public List<Guest> getGuestsByLocalUserId(String localUserId);

	public List<Guest> getValidGuestsByPhoneNumber(String phoneNumber);

	public List<Guest> getValidGuestsByLocalUserId(String localUserId);

	public OperationResponse kickOutHotspotGuest(String hotspotGuestId);

	public OperationResult delAllGuestBySsid(String site, String apMac, Integer ssidId);

	public OperationResult delAllGuestByAp(String guestId);

	public OperationResult delAllGuestByOverrideSsid(String apMac, Integer ssidId);

	public OperationResponse delGuestById(String id);

	public void cleanGuests();

	public void sendAuthInfo(List<Guest> authInfos, String apMac);

	public void deleteBySite();

	/**
	 * PortalQueryHandler calls this after setting client MAC, SSID, radio id and start and end
	 * times, so authedUser arrives partly filled.
	 */
	public void setGuestLimitConfigToAuthedUser(AuthedUser authedUser, Guest guest);

	public OperationResponse getGridGuestList(ControlType controlType, JSONObject obj);

	public OperationResponse getGridHotSpotGuests(ControlType controlType, JSONObject obj);

	public OperationResponse extendAuthDuration(ControlType controlType, JSONObject obj);

	public OperationResponse deleteGuest(ControlType controlType, JSONObject obj);

	public List<Guest> getAuthInfoAfterTime(long time);

	public void addGuests(List<Guest> guests);
}
