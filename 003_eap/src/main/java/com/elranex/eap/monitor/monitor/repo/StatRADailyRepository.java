package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.eap.StatRADaily;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;

/**
 * 统计类 AP 天
 */
public interface StatRADailyRepository extends CrudRepository<StatRADaily, String>,
        PagingAndSortingRepository<StatRADaily, String>, StatRADailyRepositoryCustom {

    /**
     * Looks up by daytime and site, and returns one record or null.
     */
    StatRADaily findByDaytimeAndSite(Long timestamp, String site);

    List<StatRADaily> findBySite(String site);
}
