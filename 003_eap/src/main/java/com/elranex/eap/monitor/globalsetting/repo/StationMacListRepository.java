/*
 * Spring Data repository for station MAC lists with Integer ids. The derived methods find by name,
 * list in id order, or count within one site, and StationMacListRepositoryCustom adds filtered
 * paging.
 */
package com.elranex.eap.monitor.globalsetting.repo;

import com.elranex.eap.domain.globalsetting.StationMacList;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface StationMacListRepository extends CrudRepository<StationMacList, Integer>,
        StationMacListRepositoryCustom {

    StationMacList findByNameAndSite(String name, String site);

    List<StationMacList> findBySiteOrderByIdAsc(String site);

    Long countBySite(String site);
}
