/*
 * Lists current SSID statistics for one site, sorted ascending by a list of fields the caller
 * supplies. The site is passed in explicitly rather than read from the thread.
 */
package com.elranex.eap.monitor.monitor.repo.impl;

import com.elranex.eap.domain.eap.StatCurrentSsid;
import com.elranex.eap.monitor.monitor.repo.StatCurSsidRepositoryCustom;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class StatCurSsidRepositoryCustomImpl implements StatCurSsidRepositoryCustom {

    @Autowired
    private MongoTemplate mongoTemplate;

    @Override
    public List<StatCurrentSsid> getListOrderBy(List<String> orders, String site) {
        Query query = new Query();
        // A null or empty order list leaves the query unsorted, so the result follows the
        // database's natural order.
        if(orders != null && !orders.isEmpty()){
            for(int i=0; i<orders.size(); i++){
                // Each with call adds to the existing sort, so earlier fields take priority and
                // later ones break ties. For example, an order list of [ssid, apMac] sorts by
                // ssid, then by apMac within equal ssid values.
                query.with(new Sort(Sort.Direction.ASC, orders.get(i)));
            }
        }
        // A null site matches documents whose site is null or missing, following MongoDB equality
        // semantics.
        query.addCriteria(Criteria.where("site").is(site));
        return mongoTemplate.find(query, StatCurrentSsid.class);
    }
}
