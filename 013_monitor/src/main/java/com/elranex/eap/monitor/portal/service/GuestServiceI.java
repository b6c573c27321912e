package com.elranex.eap.monitor.portal.service;

import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.portal.AuthedUser;
import com.elranex.eap.domain.portal.Guest;
import com.elranex.eap.service.FilterServiceI;

import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Pageable;

/**
 * Guest records and portal authorization state.
 */
public interface GuestServiceI extends FilterServiceI<Guest> {
    Guest findById(String id);

    OperationResult addGuestInfo(Guest guest, String apMac);

    /**
     * May return null. PortalQueryHandler then replies with result 0 for that client.
     */
    Guest getAuthInfoByRadioId(String site, String clientMac, Integer radioId, String ssidName, String apMac);

    /**
     * There are two overloads: a guest id gives a boolean, and a Client gives an OperationResult.
     */
    boolean unAuthorize(String guestId);

    OperationResult unAuthorize(Client client);

    OperationResult extendAuth(String guestId);

    void authAging();

    void mergeAuth(List<AuthedUser> authedUsers, String apMac);

    void mergeGuest(List<Guest> guestsFromGateway, String apMac);

    /**
     * The Valid variants are meant for current guests; getGuestsByLocalUserId has no such
     * qualifier.
     */
    List<Guest> getValidGuestsByVoucherCode(String voucherCode);

    List<Guest> getGuestsByLocalUserId(String localUserId);

    List<Guest> getValidGuestsByPhoneNumber(String phoneNumber);

    List<Guest> getValidGuestsByLocalUserId(String localUserId);

    /**
     * Guest records of the current site with that auth type and client MAC; empty for a negative
     * auth type or a null MAC.
     */
    List<Guest> getGuestList(Integer authType, String clientMac);

    OperationResult kickOutHotspotGuest(String guestId);

    OperationResult delAllGuestBySsid(String ssidName, String wlanId, Integer radioId);

    OperationResult delAllGuestByAp(String apMac);

    OperationResult delAllGuestByOverrideSsid(String apMac, Integer ssidId);

    OperationResult delGuestById(String guestId);

    void cleanGuests();

    void refreshGuest(Map<String, Guest> guests);

    void sendAuthInfo(List<Guest> guestListToAuth, String apMac);

    void deleteBySite();

    /**
     * PortalQueryHandler calls this only for guests it found, to copy their limit settings onto
     * the reply entry.
     */
    void setGuestLimitConfigToAuthedUser(AuthedUser authedUser, Guest guest);

    /**
     * Guests whose RADIUS accounting is on, counted and read a page at a time.
     */
    long countRadAcctGuests();

    List<Guest> getRadAcctGuestList(Pageable pageable);

    /**
     * Stores that the guests' accounting is stopped (accounting off, Stop phase, stop time now
     * unless already set); the caller sends the Stop packets, once.
     */
    void stopRadAcct(List<Guest> guests, long now);
}
