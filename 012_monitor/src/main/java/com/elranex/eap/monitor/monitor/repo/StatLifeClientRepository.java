/*
 * Spring Data repository for lifetime client statistics, adding name-derived lookups by MAC within
 * a site and by site to the custom time-window, top-traffic and filtered-page queries.
 */
package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.eap.StatLifeClient;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface StatLifeClientRepository extends StatLifeClientRepositoryCustom,
        CrudRepository<StatLifeClient, String>,
        PagingAndSortingRepository<StatLifeClient, String> {

    /**
     * Returns a single record, so a MAC and site pair should identify at most one document.
     */
    public StatLifeClient findByMacAndSite(String mac, String site);
    public List<StatLifeClient> findBySite(String site);

}
