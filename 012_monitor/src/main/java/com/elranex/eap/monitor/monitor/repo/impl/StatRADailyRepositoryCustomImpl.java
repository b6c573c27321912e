/*
 * Reads and prunes StatRADaily records through the injected MongoTemplate. Range reads are scoped
 * to one site, while oldest-record removal ranks records from every site together.
 */
package com.elranex.eap.monitor.monitor.repo.impl;

import com.elranex.eap.domain.eap.StatRADaily;
import com.elranex.eap.monitor.monitor.repo.StatRADailyRepositoryCustom;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class StatRADailyRepositoryCustomImpl implements StatRADailyRepositoryCustom {

    @Autowired
    private MongoTemplate mongoTemplate;

    @Override
    public List<StatRADaily> get(String site, long fromTime, long toTime) {
        // The daytime bounds are inclusive, and the site must match exactly. For example, from 100
        // to 200 for one site returns its records with daytime 100, 200 and everything between
        // them. Records without a daytime are skipped.
        return mongoTemplate.find(
                new Query()
                        .addCriteria(Criteria.where("daytime").exists(true).gte(fromTime).lte(toTime))
                        .addCriteria(Criteria.where("site").is(site))
                ,
                StatRADaily.class
        );
    }


    @Override
    public List<StatRADaily> getAndClearOldest(int topN) {
        // There is no site condition, so the topN smallest daytime values are removed across all
        // sites and returned. topN 0 sets no limit and removes every record.
        return mongoTemplate.findAllAndRemove(new Query().with(new Sort(Sort.Direction.ASC, "daytime")).limit(topN), StatRADaily.class);
    }
}
