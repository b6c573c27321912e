/*
 * Spring Data repository for LogInfo keyed by string. Finders select logs by site, or by AP MAC
 * and site together, and LogRepositoryCustom adds the paged filter queries.
 */
package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.eap.LogInfo;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

/**
 * 日志信息
 */
@Repository
public interface LogRepository extends CrudRepository<LogInfo, String>, PagingAndSortingRepository<LogInfo, String>, LogRepositoryCustom {

    List<LogInfo> findByApMacAndSite(String apMac, String site);
    List<LogInfo> findBySite(String site);
}
