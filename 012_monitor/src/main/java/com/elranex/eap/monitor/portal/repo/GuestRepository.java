/*
 * Spring Data repository for Guest keyed by String id, joining derived finders with the
 * filter-based getByFilters of GuestRepositoryCustom, whose body Spring picks up from the
 * Impl-suffixed class.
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
}
