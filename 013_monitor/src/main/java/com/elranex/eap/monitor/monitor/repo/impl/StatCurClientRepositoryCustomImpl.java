/*
 * Ranks current client statistics by totalTraffic within the calling thread's site, with both
 * lookups marked deprecated.
 */
package com.elranex.eap.monitor.monitor.repo.impl;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eap.StatCurrentClient;
import com.elranex.eap.monitor.monitor.repo.StatCurClientRepositoryCustom;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

import static org.springframework.data.domain.Sort.Direction.DESC;
import static org.springframework.data.mongodb.core.query.Criteria.where;

@Repository
public class StatCurClientRepositoryCustomImpl implements StatCurClientRepositoryCustom {

    @Autowired
    private MongoTemplate mongoTemplate;


    @Override
    @Deprecated
    public List<StatCurrentClient> getTop(int clientNum) {
        // Descending totalTraffic with a limit of clientNum puts the heaviest clients first; a
        // clientNum of 10 returns the top 10.
        Query query = new Query();
        query.with(new Sort(DESC, "totalTraffic"));
        query.addCriteria(where("site").is(SiteHolder.getThreadSite()));
        query.limit(clientNum);
        return mongoTemplate.find(query, StatCurrentClient.class);
    }

    @Override
    @Deprecated
    public StatCurrentClient getTop() {
        // Reuses the list query with a limit of 1 and returns null for a site with no entries.
        List<StatCurrentClient> clients = getTop(1);
        if (clients == null || clients.isEmpty()) {
            return null;
        }
        return clients.get(0);
    }
}
