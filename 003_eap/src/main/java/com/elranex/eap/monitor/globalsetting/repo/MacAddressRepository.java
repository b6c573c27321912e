/*
 * Spring Data repository for MAC address entries with Integer ids, grouped by a filter id. Counts
 * and lookups work inside one filter.
 */
package com.elranex.eap.monitor.globalsetting.repo;

import com.elranex.eap.domain.globalsetting.MacAddress;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MacAddressRepository extends CrudRepository<MacAddress, Integer>, MacAddressRepositoryCustom {

    Long countByFilterId(Integer filterId);

    /**
     * Returns null when the filter holds no such address.
     */
    MacAddress findByAddressAndFilterId(String address, Integer filterId);

}
