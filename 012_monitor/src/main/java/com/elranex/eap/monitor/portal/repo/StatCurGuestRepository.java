/*
 * Spring Data repository for StatCurrentGuest keyed by String id; lookups by voucher code, phone
 * number and local user id return lists, while findByGuestid returns a single record.
 */
package com.elranex.eap.monitor.portal.repo;

import com.elranex.eap.domain.portal.StatCurrentGuest;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface StatCurGuestRepository extends StatCurGuestRepositoryCustom, CrudRepository<StatCurrentGuest, String> {

	public List<StatCurrentGuest> findByVoucherCode(String voucherCode);

	public List<StatCurrentGuest> findByPhoneNumber(String phoneNumber);

	public StatCurrentGuest findByGuestid(String id);

	public List<StatCurrentGuest> findByLocalUserId(String localUserId);

}
