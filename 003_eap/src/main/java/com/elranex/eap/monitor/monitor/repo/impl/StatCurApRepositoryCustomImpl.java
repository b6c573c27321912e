/*
 * Reads current per-AP statistics from MongoDB, ranked on a field the caller names and limited to
 * the site bound to the calling thread by SiteHolder. The single-record lookup delegates to the
 * list query with a limit of one, so both share the same sort and site filter.
 */
package com.elranex.eap.monitor.monitor.repo.impl;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eap.StatCurrentAp;
import com.elranex.eap.monitor.monitor.repo.StatCurApRepositoryCustom;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class StatCurApRepositoryCustomImpl implements StatCurApRepositoryCustom {

    @Autowired
    private MongoTemplate mongoTemplate;

    @Override
    public List<StatCurrentAp> getTop(int topN, String key) {
        // The descending sort on key is applied before the limit, so topN = 3 returns the three
        // highest values of that field for the thread's site.
        return this.mongoTemplate.find(new Query().with(new Sort(Sort.Direction.DESC, key))
                .addCriteria(Criteria.where("site").is(SiteHolder.getThreadSite()))
                .limit(topN), StatCurrentAp.class);
    }

    @Override
    public StatCurrentAp getTop(String key) {
        List<StatCurrentAp> topList = getTop(1, key);
        // No statistics for the site gives an empty list, which becomes null instead of an index
        // error.
        if (topList == null || topList.isEmpty()) {
            return null;
        }

        return topList.get(0);
    }
}
