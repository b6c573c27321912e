/*
 * Stores controller log records in MongoDB; the two derived counters count the logs of one level,
 * either for one site or by whether a site is set.
 */
package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.data.log.OmadaLog;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

/**
 * Controller logs (alerts and events); the custom part is OmadaLogRepositoryCustomImpl.
 */
@Repository
public interface OmadaLogRepository extends OmadaLogRepositoryCustom, MongoRepository<OmadaLog, String> {

    long countBySiteAndLevel(String site, String level);

    /**
     * With exists false this counts the logs of that level that have no site field.
     */
    long countByLevelAndSiteExists(String level, boolean exists);
}
