/*
 * Spring Data repository for client lifecycle statistics keyed by string. It finds one record by
 * MAC and site or lists them by site, and adds StatLifeClientRepositoryCustom queries.
 */
package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.eap.StatLifeClient;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

/**
 * 统计类， 终端生命周期信息
 */
@Repository
public interface StatLifeClientRepository extends CrudRepository<StatLifeClient, String>,
        PagingAndSortingRepository<StatLifeClient, String>, StatLifeClientRepositoryCustom {
    /**
     * Single result: null when no record matches both MAC and site, and an exception if several
     * do.
     */
    StatLifeClient findByMacAndSite(String mac, String site);

    List<StatLifeClient> findBySite(String site);
}
