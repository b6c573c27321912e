/*
 * Spring Data repository for log entries with String ids. It selects by site, or by AP MAC and
 * site, and LogRepositoryCustom adds the filtered and clearing queries.
 */
package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.eap.LogInfo;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface LogRepository extends LogRepositoryCustom, CrudRepository<LogInfo, String>,
        PagingAndSortingRepository<LogInfo, String> {

    List<LogInfo> findByApMacAndSite(String apMac, String site);

    List<LogInfo> findBySite(String site);
}
