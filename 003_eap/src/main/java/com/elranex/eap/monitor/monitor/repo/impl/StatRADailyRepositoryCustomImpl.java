/*
 * Fetches daily statistics for one explicitly passed site within an inclusive daytime range from
 * MongoDB. The site comes from the argument rather than the thread-bound site, and the results are
 * unsorted.
 */
package com.elranex.eap.monitor.monitor.repo.impl;

import com.elranex.eap.domain.eap.StatRADaily;
import com.elranex.eap.monitor.monitor.repo.StatRADailyRepositoryCustom;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class StatRADailyRepositoryCustomImpl implements StatRADailyRepositoryCustom {

    @Autowired
    private MongoTemplate mongoTemplate;

    @Override
    public List<StatRADaily> get(String site, long startTime, long endTime) {
        // A record with daytime equal to startTime or endTime is included; records without a
        // daytime field are excluded by the exists check.
        List<StatRADaily> result = this.mongoTemplate.find(new Query()
                .addCriteria(Criteria.where("daytime").exists(true)
                        .gte(startTime).lte(endTime))
                .addCriteria(Criteria.where("site").is(site)), StatRADaily.class);
        return result;
    }
}
