/*
 * Spring Data repository for Voucher entities keyed by String, with queries derived by code and by
 * creation time.
 */
package com.elranex.eap.monitor.hotspot.repo;

import com.elranex.eap.domain.hotspot.Voucher;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface VoucherRepository extends CrudRepository<Voucher, String>, VoucherRepositoryCustom {
    Voucher findByCode(final String code);

    /**
     * Matches exact equality, returning every voucher that shares that creation time.
     */
    List<Voucher> findByCreatedTime(final Long createdTime);
}
