/*
 * Reads current AP statistics ranked by any property the caller names, limited to the site that
 * SiteHolder holds for the calling thread.
 */
package com.elranex.eap.monitor.monitor.repo.impl;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eap.StatCurrentAp;
import com.elranex.eap.monitor.monitor.repo.StatCurApRepositoryCustom;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

import static org.springframework.data.domain.Sort.Direction.DESC;
import static org.springframework.data.mongodb.core.query.Criteria.where;

@Repository
public class StatCurApRepositoryCustomImpl implements StatCurApRepositoryCustom {

    @Autowired
    private MongoTemplate mongoTemplate;

    @Override
    public List<StatCurrentAp> getTop(int count, String property) {
        // Sorts descending by property and keeps at most count entries, so getTop(3, "x") returns
        // the three largest x values in the site.
        Query query = new Query()
            .with(new Sort(DESC, property))
            .addCriteria(where("site").is(SiteHolder.getThreadSite()))
            .limit(count);
        return mongoTemplate.find(query, StatCurrentAp.class);
    }

    @Override
    public StatCurrentAp getTop(String property) {
        // Asks for one entry and unwraps it, returning null when the site has no entries.
        List<StatCurrentAp> aps = getTop(1, property);
        if (aps == null || aps.isEmpty()) {
            return null;
        }
        return aps.get(0);
    }
}
