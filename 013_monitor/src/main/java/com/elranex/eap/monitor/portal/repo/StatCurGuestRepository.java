/*
 * Spring Data repository for current-guest statistics, combined with StatCurGuestRepositoryCustom.
 * Derived queries find entries by voucher code, phone number, guest id or local user, and delete
 * them by SSID id or WLAN id.
 */
package com.elranex.eap.monitor.portal.repo;

import com.elranex.eap.domain.portal.StatCurrentGuest;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface StatCurGuestRepository extends StatCurGuestRepositoryCustom, CrudRepository<StatCurrentGuest, String> {

    List<StatCurrentGuest> findByVoucherCode(String voucherCode);

    List<StatCurrentGuest> findByPhoneNumber(String phoneNumber);

    StatCurrentGuest findByGuestid(String guestId);

    List<StatCurrentGuest> findByLocalUserId(String localUserId);

    List<StatCurrentGuest> deleteBySsidId(Integer ssidId);

	List<StatCurrentGuest> deleteByWlanId(String wlanId);

}
