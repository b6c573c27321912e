/*
 * Spring Data repository for StatRADaily records, adding finders by daytime and site or by site
 * alone to the custom range read and oldest-record removal.
 */
package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.eap.StatRADaily;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;

public interface StatRADailyRepository extends StatRADailyRepositoryCustom, CrudRepository<StatRADaily, String>,
        PagingAndSortingRepository<StatRADaily, String> {

    public StatRADaily findByDaytimeAndSite(Long daytime, String site);
    public List<StatRADaily> findBySite(String site);
}
