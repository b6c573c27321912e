/*
 * Trims the client collection by removing the clients that were last seen earliest and returning
 * them.
 */
package com.elranex.eap.monitor.monitor.repo.impl;

import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.monitor.monitor.repo.ClientRepositoryCustom;
import com.elranex.eap.repo.filter.FilterRepository;

import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class ClientRepositoryCustomImpl extends FilterRepository<Client> implements ClientRepositoryCustom {
    /**
     * findAllAndRemove returns the deleted documents, so the caller can still use them. For
     * example, number 50 removes the 50 lowest lastSeen values, and number 0 sets no limit and
     * takes every client.
     */
    @Override
    public List<Client> getAndClearOldest(int number) {
        return mongoTemplate.findAllAndRemove(new Query().with(new Sort(Sort.Direction.ASC, "lastSeen")).limit(number), Client.class);
    }
}
