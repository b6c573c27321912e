package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.eap.StatRAHourly;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;

/**
 * 统计类 AP 小时
 */
public interface StatRAHourlyRepository extends CrudRepository<StatRAHourly, String>,
        PagingAndSortingRepository<StatRAHourly, String>, StatRAHourlyRepositoryCustom {

    /**
     * Matches site as well as daytime; null when absent.
     */
    StatRAHourly findByDaytimeAndSite(Long timestamp, String site);

    List<StatRAHourly> findBySite(String site);
}
