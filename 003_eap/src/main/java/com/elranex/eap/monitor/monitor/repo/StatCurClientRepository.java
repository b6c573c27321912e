/*
 * Spring Data repository for current client statistics keyed by string. It looks up one record by
 * client MAC or lists records by AP MAC, and adds StatCurClientRepositoryCustom queries.
 */
package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.eap.StatCurrentClient;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

/**
 * 统计类，当前客户端信息
 */
@Repository
public interface StatCurClientRepository extends CrudRepository<StatCurrentClient, String>,
        PagingAndSortingRepository<StatCurrentClient, String>, StatCurClientRepositoryCustom {
    /**
     * Single result: null when absent, and an exception if several records share this MAC.
     */
    StatCurrentClient findByMac(String mac);

    List<StatCurrentClient> findByApMac(String apMac);
}
