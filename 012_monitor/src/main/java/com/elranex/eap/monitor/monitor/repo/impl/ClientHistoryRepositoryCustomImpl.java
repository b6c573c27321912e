/*
 * Prunes client history by deleting the entries that sort first on a caller-chosen field.
 */
package com.elranex.eap.monitor.monitor.repo.impl;

import com.elranex.eap.domain.eap.ClientHistory;
import com.elranex.eap.monitor.monitor.repo.ClientHistoryRepositoryCustom;
import com.elranex.eap.repo.filter.FilterRepository;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class ClientHistoryRepositoryCustomImpl extends FilterRepository<ClientHistory> implements ClientHistoryRepositoryCustom {

    /**
     * Sorts ascending on the order field and removes the first limit matches. For example, limit
     * 100 on a time field deletes the 100 earliest entries. A limit of 0 sets no limit, so every
     * entry is removed.
     */
    @Override
    public void clearTop(int limit, String order) {
        mongoTemplate.findAllAndRemove(new Query().with(new Sort(Sort.Direction.ASC, order)).limit(limit), ClientHistory.class);
    }

}
