/*
 * Spring Data repository for current SSID statistics keyed by string. It lists records by AP MAC
 * and inherits getListOrderBy from StatCurSsidRepositoryCustom.
 */
package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.eap.StatCurrentSsid;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

/**
 * 统计类，当前SSID信息
 */
@Repository
public interface StatCurSsidRepository extends CrudRepository<StatCurrentSsid, String>,
        PagingAndSortingRepository<StatCurrentSsid, String>, StatCurSsidRepositoryCustom {

    /**
     * Returns a list, since one AP can have several SSID records.
     */
    List<StatCurrentSsid> findByApMac(String apMac);
}
