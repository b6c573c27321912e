/*
 * Reads and deletes hourly StatRAHourly documents in MongoDB through the injected MongoTemplate.
 * The range read and the range delete build the same filter: a daytime value that exists and lies
 * between the two bounds inclusive, plus an exact site match. A delete with the same arguments
 * therefore targets the documents that a read would return.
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
    public List<StatRAHourly> get(String site, long startTime, long endTime){
        // Both bounds are inclusive. If startTime is greater than endTime nothing matches, and
        // documents without a daytime field are skipped.
        Query query = new Query().addCriteria(Criteria.where("daytime").exists(true).gte(startTime).lte(endTime));
        query.addCriteria(Criteria.where("site").is(site));
        return mongoTemplate.find(query, StatRAHourly.class);
    }

    @Override
    public StatRAHourly getTop(){
        // Sorting on daytime descending and keeping one document gives the newest record across
        // every site, because no site criterion is added here, or null when none exist.
        Query query = new Query().with(new Sort(Sort.Direction.DESC, "daytime")).limit(1);
        List<StatRAHourly> data = mongoTemplate.find(query, StatRAHourly.class);
        if(data != null && !data.isEmpty()){
            return data.get(0);
        }else{
            return null;
        }
    }

    @Override
    public void clear(String site, long startTime, long endTime) {
        Query query = new Query().addCriteria(Criteria.where("daytime").exists(true).gte(startTime).lte(endTime));
        query.addCriteria(Criteria.where("site").is(site));
        mongoTemplate.findAllAndRemove(query, StatRAHourly.class);
    }
}
