/*
 * Ranks current client statistics for the thread's site by descending totalTraffic. The
 * single-client form reuses the list query with a limit of 1, so both methods share the same site
 * scoping and ordering.
 */
package com.elranex.eap.monitor.monitor.repo.impl;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eap.StatCurrentClient;
import com.elranex.eap.monitor.monitor.repo.StatCurClientRepositoryCustom;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class StatCurClientRepositoryCustomImpl implements StatCurClientRepositoryCustom {

    @Autowired
    private MongoTemplate mongoTemplate;

    @Override
    public List<StatCurrentClient> getTop(int topN) {
        Query query = new Query();
        // Descending order puts the heaviest client first, which getTop() relies on to pick the
        // leader.
        query.with(new Sort(Sort.Direction.DESC, "totalTraffic"));
        // The site is read from SiteHolder when the query is built, so results follow the thread's
        // site rather than a parameter.
        query.addCriteria(Criteria.where("site").is(SiteHolder.getThreadSite()));
        // The limit caps the sorted result. For example, topN 10 returns the ten largest totals,
        // and topN 0 returns every client of the site.
        return mongoTemplate.find(query.limit(topN),StatCurrentClient.class);
    }

    @Override
    public StatCurrentClient getTop() {
        // Returns null when the site has no client statistics.
        List<StatCurrentClient> clients = getTop(1);
        return clients == null || clients.isEmpty() ? null : clients.get(0);
    }
}
