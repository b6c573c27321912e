/*
 * Spring Data repository for current per-SSID statistics, with generated CRUD and paging, a finder
 * by access point MAC, and the site-scoped ordered listing from StatCurSsidRepositoryCustom.
 */
package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.eap.StatCurrentSsid;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface StatCurSsidRepository extends StatCurSsidRepositoryCustom,CrudRepository<StatCurrentSsid, String>,
        PagingAndSortingRepository<StatCurrentSsid, String> {

    public List<StatCurrentSsid> findByApMac(String apMac);
}
