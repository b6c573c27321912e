/*
 * Queries lifetime client statistics in MongoDB, inheriting generic filtering from
 * FilterRepository and adding a time-window lookup and a traffic ranking. The ranking is scoped to
 * the site bound to the calling thread by SiteHolder, while the window lookup applies no site
 * filter. The no-argument getTop reuses the ranked list with a limit of one.
 */
package com.elranex.eap.monitor.monitor.repo.impl;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eap.StatLifeClient;
import com.elranex.eap.monitor.monitor.repo.StatLifeClientRepositoryCustom;
import com.elranex.eap.repo.filter.FilterRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class StatLifeClientRepositoryCustomImpl extends FilterRepository<StatLifeClient> implements StatLifeClientRepositoryCustom {

    @Autowired
    private MongoTemplate mongoTemplate;

    @Override
    public List<StatLifeClient> get(long startTime, long endTime) {
        // Both bounds are inclusive and the field must exist, so startTime = 100 and endTime = 200
        // match lastSeen 100 and 200 but skip documents lacking lastSeen.
        Criteria entityCri = Criteria.where("lastSeen").exists(true)
                .gte(startTime).lte(endTime);

        return this.mongoTemplate.find(new Query()
                .addCriteria(entityCri), StatLifeClient.class);
    }

    @Override
    public List<StatLifeClient> getTop(int topN) {
        Query query = new Query();
        // Sorting descending on totalTraffic before limiting makes the first element the
        // highest-traffic client of the thread's site.
        query.with(new Sort(Sort.Direction.DESC, "totalTraffic"))
                .addCriteria(Criteria.where("site").is(SiteHolder.getThreadSite()));
        return this.mongoTemplate.find(query.limit(topN), StatLifeClient.class);
    }

    @Override
    public StatLifeClient getTop() {
        List<StatLifeClient> topList = getTop(1);
        // An empty result for the site returns null instead of failing on get(0).
        if (topList == null || topList.isEmpty()) {
            return null;
        }

        return topList.get(0);
    }
}
