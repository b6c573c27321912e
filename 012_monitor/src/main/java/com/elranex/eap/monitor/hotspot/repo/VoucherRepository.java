/*
 * Spring Data repository for Voucher records keyed by a String id, whose finders are derived from
 * their names: by code, creation time, site, or code within a site.
 */
package com.elranex.eap.monitor.hotspot.repo;

import com.elranex.eap.domain.hotspot.Voucher;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface VoucherRepository extends VoucherRepositoryCustom, CrudRepository<Voucher, String> {

    Voucher findByCode(String code);
    
    List<Voucher> findByCreatedTime(Long createdTime);

    List<Voucher> findBySite(String site);
    
    Voucher findByCodeAndSite(String code, String site);

    /**
     * Deletes the vouchers whose site is none of the given sites.
     */
    void deleteBySiteIsNotIn(List<String> sites);
}
