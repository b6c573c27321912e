/*
 * Fetches hourly statistics from MongoDB, either for one passed site within an inclusive daytime
 * range or as the single latest record by daytime. The range query is site-scoped through its
 * argument, while the latest-record lookup applies no site filter.
 */
package com.elranex.eap.monitor.monitor.repo.impl;

import com.elranex.eap.domain.eap.StatRAHourly;
import com.elranex.eap.monitor.monitor.repo.StatRAHourlyRepositoryCustom;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class StatRAHourlyRepositoryCustomImpl implements StatRAHourlyRepositoryCustom {

    @Autowired
    private MongoTemplate mongoTemplate;

    @Override
    public List<StatRAHourly> get(String site, long startTime, long endTime) {
        // Bounds are inclusive: startTime = 3600 and endTime = 7200 match daytime values of 3600
        // and 7200 for the given site.
        Query query = new Query().addCriteria(Criteria.where("daytime").exists(true).gte(startTime).lte(endTime));
        query.addCriteria(Criteria.where("site").is(site));

        return this.mongoTemplate.find(query, StatRAHourly.class);
    }

    @Override
    public StatRAHourly getTop() {
        // The descending daytime sort with limit one yields the newest record across all sites, or
        // null when the collection is empty.
        List<StatRAHourly> list = this.mongoTemplate.find(new Query()
                .with(new Sort(Sort.Direction.DESC, "daytime"))
                .limit(1), StatRAHourly.class);
        if (list == null || list.isEmpty())
            return null;
        return list.get(0);
    }
}
