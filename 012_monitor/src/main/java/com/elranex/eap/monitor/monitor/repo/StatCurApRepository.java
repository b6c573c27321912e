/*
 * Spring Data repository for current AP statistics with String ids. It selects one record by AP
 * MAC or all records of a site, and StatCurApRepositoryCustom adds the getTop queries.
 */
package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.eap.StatCurrentAp;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface StatCurApRepository extends StatCurApRepositoryCustom,
        CrudRepository<StatCurrentAp, String>, PagingAndSortingRepository<StatCurrentAp, String> {

    StatCurrentAp findByApMac(String apMac);

    List<StatCurrentAp> findBySite(String site);
}
