/*
 * Spring Data repository for ApNeighborList documents with String ids, giving CRUD, paging and
 * sorting, plus single-result lookups by bssid and by mac derived from the method names.
 */
package com.elranex.eap.monitor.roaming.repo;

import com.elranex.eap.domain.roaming.document.ApNeighborList;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;

public interface IApNeighborListRepository extends CrudRepository<ApNeighborList, String>, PagingAndSortingRepository<ApNeighborList, String> {

    ApNeighborList findByBssid(String bssid);

    ApNeighborList findByMac(String mac);

}
