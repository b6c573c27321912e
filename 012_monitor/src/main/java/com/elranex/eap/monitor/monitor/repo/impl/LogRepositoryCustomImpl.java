/*
 * Prunes stored log entries by deleting those that sort first on a caller-chosen key.
 */
package com.elranex.eap.monitor.monitor.repo.impl;

import com.elranex.eap.domain.eap.LogInfo;
import com.elranex.eap.monitor.monitor.repo.LogRepositoryCustom;
import com.elranex.eap.repo.filter.FilterRepository;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class LogRepositoryCustomImpl extends FilterRepository<LogInfo> implements LogRepositoryCustom {

    /**
     * Removes the top records in ascending key order. For example, top 1000 on a time key drops
     * the 1000 oldest logs, and top 0 sets no limit and removes them all.
     */
    @Override
    public void clearTop(int top, String key) {
        mongoTemplate.findAllAndRemove(new Query().with(new Sort(Sort.Direction.ASC, key)).limit(top), LogInfo.class);
    }
}
