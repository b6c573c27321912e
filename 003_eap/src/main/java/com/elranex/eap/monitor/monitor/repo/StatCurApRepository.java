/*
 * Spring Data repository for current AP statistics keyed by string, with derived finders by AP MAC
 * or by site, plus the queries declared in StatCurApRepositoryCustom.
 */
package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.eap.StatCurrentAp;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

/**
 * 统计类 当前 AP信息
 */
@Repository
public interface StatCurApRepository extends CrudRepository<StatCurrentAp, String>,
        PagingAndSortingRepository<StatCurrentAp, String>, StatCurApRepositoryCustom {
    /**
     * Single result: null when no record has this MAC, and an exception if more than one does.
     */
    StatCurrentAp findByApMac(String apMac);

    List<StatCurrentAp> findBySite(String site);
}
