/*
 * Lists all current SSID statistics from MongoDB, optionally sorted ascending on a caller-supplied
 * sequence of fields. No site criterion is added, so documents from every site are returned.
 */
package com.elranex.eap.monitor.monitor.repo.impl;

import com.elranex.eap.domain.eap.StatCurrentSsid;
import com.elranex.eap.monitor.monitor.repo.StatCurSsidRepositoryCustom;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class StatCurSsidRepositoryCustomImpl implements StatCurSsidRepositoryCustom {

    @Autowired
    private MongoTemplate mongoTemplate;

    @Override
    public List<StatCurrentSsid> getListOrderBy(List<String> orderField) {
        Query query = new Query();
        // A null or empty field list leaves the query unsorted; otherwise each field is added in
        // list order as a further ascending key, so ["name","traffic"] sorts by name, then
        // traffic.
        if (orderField != null && !orderField.isEmpty()) {
            for (int i = 0; i < orderField.size(); i++) {
                query.with(new Sort(Sort.Direction.ASC, orderField.get(i)));
            }
        }

        return this.mongoTemplate.find(query, StatCurrentSsid.class);
    }

}
