/*
 * Spring Data repository for AlertInfo keyed by string. Its finders derive queries from their
 * names, selecting by site or by AP MAC and site, and AlertRepositoryCustom adds the filtered,
 * paged queries.
 */
package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.eap.AlertInfo;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

/**
 * 告警信息
 */
@Repository
public interface AlertRepository extends CrudRepository<AlertInfo, String>, PagingAndSortingRepository<AlertInfo, String>, AlertRepositoryCustom {

    List<AlertInfo> findBySite(String site);
    /**
     * Both apMac and site must match.
     */
    List<AlertInfo> findByApMacAndSite(String apMac, String site);
}
