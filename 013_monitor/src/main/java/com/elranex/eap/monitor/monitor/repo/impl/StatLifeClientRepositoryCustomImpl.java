/*
 * Queries lifetime client statistics: clients seen in a time range, traffic rankings for the
 * current thread's site, and paged and counted lists of clients with a rate limit set. Every query
 * runs through lifeMongoTemplate. getFilterQuery from FilterRepository builds the filter part of
 * the rate-limited queries.
 */
package com.elranex.eap.monitor.monitor.repo.impl;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eap.StatLifeClient;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.monitor.monitor.repo.StatLifeClientRepositoryCustom;
import com.elranex.eap.repo.filter.FilterRepository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Direction;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

import static org.springframework.data.domain.Sort.Direction.DESC;
import static org.springframework.data.mongodb.core.query.Criteria.where;

@Repository
public class StatLifeClientRepositoryCustomImpl extends FilterRepository<StatLifeClient>
    implements StatLifeClientRepositoryCustom {
    /**
     * Spring injects this field by type; the field name only decides among several MongoTemplate
     * beans.
     */
    @Autowired
    private MongoTemplate lifeMongoTemplate;
    @Override
    public List<StatLifeClient> get(long from, long to) {
        // Both bounds are inclusive and no site filter applies: from 100 and to 200 match lastSeen
        // values of 100, 150 and 200.
        Query query = new Query()
            .addCriteria(where("lastSeen").exists(true)
                .gte(from).lte(to));
        return lifeMongoTemplate.find(query, StatLifeClient.class);
    }

    @Override
    public List<StatLifeClient> getTop(int clientNum) {
        Query query = new Query();
        // Highest totalTraffic comes first within the thread's site, capped at clientNum entries.
        query.with(new Sort(DESC, "totalTraffic"))
            .addCriteria(where("site").is(SiteHolder.getThreadSite()));
        return lifeMongoTemplate.find(query.limit(clientNum), StatLifeClient.class);
    }

    @Override
    public StatLifeClient getTop() {
        // Returns the single top-traffic client, or null when the site has none.
        List<StatLifeClient> clients = getTop(1);
        if (clients == null || clients.isEmpty()) {
            return null;
        }
        return clients.get(0);
    }
    @Override
    public List<StatLifeClient> getClientLimited(QueryPage queryPage, QuerySort querySort, List<QueryFilter> filters, List<QueryFilter> searchFilters) {

        // Only filters defaults to an empty list; searchFilters reaches getFilterQuery as given.
        if (filters == null) {
            filters = new ArrayList<QueryFilter>();
        }
        Query query = getFilterQuery(searchFilters,filters);

        if (querySort != null) {
            if (querySort.getSortDirection().equals(QuerySort.SortDirection.asc)) {
                query.with(new Sort(Direction.ASC, querySort.getSortKey()));
            } else {
                query.with(new Sort(Direction.DESC, querySort.getSortKey()));
            }
        }
        if(queryPage != null){
            query.with(new PageRequest(queryPage.getPage(), queryPage.getSize()));
        }
        // A client qualifies when clientRateLimitSetting exists and its download or upload limit
        // is above 0. Download 0 with upload 512 matches, while both at 0 does not.
        query.addCriteria(where("clientRateLimitSetting").exists(true)
                .orOperator(where("clientRateLimitSetting.downloadRateLimit").gt(0),where("clientRateLimitSetting.uploadRateLimit").gt(0)));
        return lifeMongoTemplate.find(query, StatLifeClient.class);
    }
    @Override
    public long countClientLimited(List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        if(filters == null){
            filters = new ArrayList<QueryFilter>();
        }
        Query query = getFilterQuery(searchFilters, filters);

        // Uses the same rate-limit criteria as getClientLimited but without sort or paging, so the
        // count equals the total across its pages.
        query.addCriteria(where("clientRateLimitSetting").exists(true)
                .orOperator(where("clientRateLimitSetting.downloadRateLimit").gt(0),where("clientRateLimitSetting.uploadRateLimit").gt(0)));
        return lifeMongoTemplate.count(query, StatLifeClient.class);
    }
}
