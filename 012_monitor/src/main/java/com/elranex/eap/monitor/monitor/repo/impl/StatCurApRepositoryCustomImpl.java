/*
 * Reads current AP statistics for the site that SiteHolder binds to the calling thread, ranked in
 * descending order by a caller-chosen field. The single-record form calls the list form with a
 * limit of 1, so both depend on the same thread site and the same sort field.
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

    /**
     * For example, topN 5 returns the five records with the largest order values for the thread's
     * site, and topN 0 sets no limit and returns all of that site's records.
     */
    @Override
    public List<StatCurrentAp> getTop(int topN, String order) {
        return mongoTemplate.find(
                new Query()
                        .with(new Sort(Sort.Direction.DESC, order))
                        .addCriteria(Criteria.where("site").is(SiteHolder.getThreadSite()))
                        .limit(topN),
                StatCurrentAp.class);
    }

    /**
     * Returns null when the thread's site has no records, so callers must check for null.
     */
    @Override
    public StatCurrentAp getTop(String order) {
        List<StatCurrentAp> statCurrentAps = getTop(1,order);
        return statCurrentAps != null && !statCurrentAps.isEmpty() ? statCurrentAps.get(0) : null;
    }
}
