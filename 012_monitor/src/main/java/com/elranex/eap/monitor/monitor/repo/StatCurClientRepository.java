/*
 * Spring Data repository for current client statistics, combining generated CRUD and paging,
 * finders derived from method names, and the custom top-traffic queries from
 * StatCurClientRepositoryCustom.
 */
package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.eap.StatCurrentClient;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface StatCurClientRepository extends StatCurClientRepositoryCustom, CrudRepository<StatCurrentClient, String>,
        PagingAndSortingRepository<StatCurrentClient, String> {

    /**
     * Returns one entity rather than a list, so a MAC should match at most one stored record.
     */
    public StatCurrentClient findByMac(String mac);
    public List<StatCurrentClient> findByApMac(String apMac);

}
