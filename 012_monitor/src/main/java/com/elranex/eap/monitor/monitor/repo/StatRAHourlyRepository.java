/*
 * Spring Data repository for StatRAHourly records, adding finders by daytime and site or by site
 * alone to the custom range, top and clear queries.
 */
package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.eap.StatRAHourly;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;

public interface StatRAHourlyRepository extends StatRAHourlyRepositoryCustom, CrudRepository<StatRAHourly, String>,
        PagingAndSortingRepository<StatRAHourly, String> {

    public StatRAHourly findByDaytimeAndSite(Long daytime, String site);
    public List<StatRAHourly> findBySite(String site);

}
