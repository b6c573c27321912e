/*
 * Reads current per-client statistics from MongoDB, ranked by totalTraffic and limited to the site
 * bound to the calling thread by SiteHolder. The no-argument getTop delegates to the list query
 * with topN = 1, so it returns the single heaviest-traffic client or null.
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
        // Descending on totalTraffic means the first element is the largest; clients of 50, 900
        // and 300 come back as 900, 300, 50.
        query.with(new Sort(Sort.Direction.DESC, "totalTraffic"));
        query.addCriteria(Criteria.where("site").is(SiteHolder.getThreadSite()));
        return this.mongoTemplate.find(query.limit(topN), StatCurrentClient.class);
    }

    @Override
    public StatCurrentClient getTop() {
        List<StatCurrentClient> topList = getTop(1);
        // An empty result maps to null, so callers must check before use.
        if (topList == null || topList.isEmpty()) {
            return null;
        }

        return topList.get(0);
    }
}
