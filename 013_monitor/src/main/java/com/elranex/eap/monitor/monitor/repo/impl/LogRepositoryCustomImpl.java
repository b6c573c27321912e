/*
 * Deletes log records in bulk, in ascending order of a property the caller chooses.
 */
package com.elranex.eap.monitor.monitor.repo.impl;

import com.elranex.eap.domain.eap.LogInfo;
import com.elranex.eap.monitor.monitor.repo.LogRepositoryCustom;
import com.elranex.eap.repo.filter.FilterRepository;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

import static org.springframework.data.domain.Sort.Direction.ASC;

@Repository
public class LogRepositoryCustomImpl extends FilterRepository<LogInfo>
        implements LogRepositoryCustom {

    @Override
    public void clearTop(int count, String property) {
        // Sorts ascending by property and removes up to count documents, smallest values first.
        // For a timestamp property, that removes the oldest entries.
        Query query = new Query()
                .with(new Sort(ASC, property))
                .limit(count);
        mongoTemplate.findAllAndRemove(query, LogInfo.class);
    }
}
