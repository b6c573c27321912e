package com.elranex.eap.monitor.portal.service;

import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.portal.AuthedUser;
import com.elranex.eap.domain.portal.Guest;
import com.elranex.eap.service.FilterServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;

import java.util.List;

import org.json.JSONObject;
import org.springframework.data.domain.Pageable;

/**
 * Guest records and portal authorization state.
 */
public interface GuestServiceI extends FilterServiceI<Guest> {
    Guest findById(String id);

    List<Guest> getGuestList(Integer start, String site);

    OperationResponse addGuestInfo(Guest guest, String site);

    /**
     * May return null. PortalQueryHandler then replies with result 0 for that client.
     */
    Guest getAuthInfo(String site, String clientMac, String ssid, String apMac);

    /**
     * There are two overloads: a Guest gives a boolean, and a Client gives an OperationResponse.
     */
    boolean unAuthorize(Guest guest);

    OperationResponse unAuthorize(Client client);

    void refreshGuest(String site, Client client, boolean b);

    void refreshGuest(String site, Client client, boolean b, long rx, long tx, long time);

    OperationResponse extendAuth(String guestId);

    void authAging();

    void mergeAuth(List<AuthedUser> authedUsers, String site);


    void mergeGuest(List<Guest> guestsFromGateway, String site);

    void cleanGuests(long time);

    OperationResult delAllGuestByAp(String apMac);

    OperationResult delAllGuestByOverrideSsid(String siteId, Integer ssidId);

    OperationResponse delGuestById(String guestId);

    void sendAuthInfo(List<Guest> guestListToAuth, String site);

    void deleteBySite();

    /**
     * PortalQueryHandler calls this only for guests it found, to copy their limit settings onto
     * the reply entry.
     */
    void setGuestLimitConfigToAuthedUser(AuthedUser authedUser, Guest guest);

    /**
     * The ControlType-plus-JSONObject methods take their arguments as JSON and answer with an
     * OperationResponse.
     */
    OperationResponse getGridGuestList(ControlType controlType, JSONObject param);

    OperationResponse getGridHotSpotGuests(ControlType controlType, JSONObject param);

    OperationResponse extendAuthDuration(ControlType controlType, JSONObject param);

    OperationResponse deleteGuest(ControlType controlType, JSONObject param);

    /**
     * The Valid variants are meant for current guests; getGuestsByLocalUserId has no such
     * qualifier.
     */
    List<Guest> getValidGuestsByVoucherCode(String voucherCode);

    List<Guest> getGuestsByLocalUserId(String localUserId);

    List<Guest> getValidGuestsByPhoneNumber(String phoneNumber);

    List<Guest> getValidGuestsByLocalUserId(String localUserId);

    OperationResponse kickOutHotspotGuest(Guest fguest);

    void invalidGuestsByWlan(String wlanId);

    ResErrorCode invalidGuestsOfSsid(Ssid ssid);

    List<Guest> getAuthInfoAfterTime(long time);

    void addGuests(List<Guest> guestList);

    long countRadAcctGuests();

    List<Guest> getRadAcctGuestList(Pageable pageable);

    void stopRadAcct(List<Guest> acctGuestList, long stopTime);

    void checkGuestOverLimit();
}
