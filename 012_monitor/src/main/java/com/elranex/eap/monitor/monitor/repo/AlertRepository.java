/*
 * Spring Data repository for alerts with String ids. Its finder queries are derived from the
 * method names, and filtered paging and clearing come from AlertRepositoryCustom.
 */
package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.eap.AlertInfo;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AlertRepository extends AlertRepositoryCustom, CrudRepository<AlertInfo, String>,
        PagingAndSortingRepository<AlertInfo, String> {

    List<AlertInfo> findBySite(String site);

    List<AlertInfo> findByApMacAndSite(String apMac, String site);

    /**
     * Matches both the archived flag and the site.
     */
    List<AlertInfo> findByArchivedAndSite(boolean archived, String site);
}
