/*
 * Guest repository that combines derived Spring Data queries with the hand-written operations of
 * GuestRepositoryCustom, which GuestRepositoryCustomImpl supplies.
 */
package com.elranex.eap.monitor.portal.repo;

import com.elranex.eap.domain.hotspot.Voucher;
import com.elranex.eap.domain.portal.Guest;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface GuestRepository extends GuestRepositoryCustom, CrudRepository<Guest, String> {

    public List<Guest> findByIsValid(boolean isValid);

    public List<Guest> findByVoucher(Voucher voucher);

    public List<Guest> findByLocalUserId(String localUserId);

    public List<Guest> findBySiteAndAuthTypeAndClientMac(String site, Integer authType, String clientMac);

    public List<Guest> findBySiteAndClientMac(String site, String clientMac);

    /**
     * Matches only guests equal on all five fields, so a valid guest of the same client on another
     * SSID or WLAN is not returned.
     */
    List<Guest> findByClientMacAndSiteAndSsidNameAndWlanIdAndIsValid(String clientMac, String site, String ssidName,
                                                                     String wlanId, Boolean isValid);

    /**
     * Removes every guest record of that client on that site and returns the removed records.
     */
    public List<Guest> deleteByClientMacAndSite(String clientMac, String site);


}
