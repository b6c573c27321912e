/*
 * Spring Data repository for ClientHistory records keyed by string. findBySite derives an equality
 * query on site, and ClientHistoryRepositoryCustom adds the paged queries by filter.
 */
package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.eap.ClientHistory;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

/**
 * 离线客户端历史信息
 */
@Repository
public interface ClientHistoryRepository extends CrudRepository<ClientHistory, String>,
        PagingAndSortingRepository<ClientHistory, String>, ClientHistoryRepositoryCustom {
    List<ClientHistory> findBySite(String site);
}
