/*
 * Queries lifetime client statistics through an injected MongoTemplate and reuses the inherited
 * getFilterQuery to build filtered queries. Time-window reads cover every site, top-traffic reads
 * are limited to the thread's site, and the rate-limited listing and count add the same fixed
 * criteria to the caller's filters, so a page and its total agree.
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
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class StatLifeClientRepositoryCustomImpl extends FilterRepository<StatLifeClient> implements StatLifeClientRepositoryCustom {

    /**
     * All queries in this class run through this injected template, while getFilterQuery from the
     * base class only builds the Query object.
     */
    @Autowired
    private MongoTemplate lifeClientTemplate;

    @Override
    public List<StatLifeClient> get(long fromTime, long toTime) {
        // Both bounds are inclusive, and the query has no site condition. For example, from 1000
        // to 2000 returns clients from every site whose lastSeen lies in 1000 through 2000,
        // including both ends. Records without lastSeen are excluded.
        return lifeClientTemplate.find(
                new Query().addCriteria(Criteria.where("lastSeen").exists(true).gte(fromTime).lte(toTime)),
                StatLifeClient.class
        );


    }

    @Override
    public List<StatLifeClient> getTop(int topN) {
        Query query = new Query();
        // Ordering and site scoping match the current-client top query: the highest totalTraffic
        // comes first, within the site SiteHolder gives the calling thread.
        query.with(new Sort(Sort.Direction.DESC, "totalTraffic"))
                .addCriteria(Criteria.where("site").is(SiteHolder.getThreadSite()));

        // For example, topN 10 returns the ten largest totals, and topN 0 sets no limit and
        // returns every client of the site.
        return lifeClientTemplate.find(query.limit(topN),StatLifeClient.class);

    }

    @Override
    public StatLifeClient getTop() {
        // Takes the first record of a one-item top list and returns null when the site has none.
        List<StatLifeClient> clients = getTop(1);
        return clients == null || clients.isEmpty() ? null : clients.get(0);
    }

    @Override
    public List<StatLifeClient> getClientLimited(QueryPage page, QuerySort sort, List<QueryFilter> andFilters, List<QueryFilter> orFilters) {
        // A null and-filter list becomes empty before the filter query is built; the or-filters
        // are passed through unchanged.
        if(andFilters == null) andFilters = new ArrayList<>();
        Query query = getFilterQuery(orFilters,andFilters);

        if(sort != null){
            // Every direction other than asc sorts descending.
            if(sort.getSortDirection().equals(QuerySort.SortDirection.asc)){
                query.with(new Sort(Sort.Direction.ASC, sort.getSortKey()));
            }
            else{
                query.with(new Sort(Sort.Direction.DESC, sort.getSortKey()));
            }
        }
        if(page != null){
            // The page number starts at zero, so page 2 with size 25 skips 50 records and returns
            // the next 25.
            query.with(new PageRequest(page.getPage(), page.getSize()));
        }

        // The rate limit setting must exist, and at least one of its limits must be above 0. For
        // example, a download limit of 0 with an upload limit of 512 matches, while both at 0 are
        // excluded.
        query.addCriteria(Criteria.where("clientRateLimitSetting").exists(true)
                .orOperator(
                        Criteria.where("clientRateLimitSetting.downloadRateLimit").gt(0),
                        Criteria.where("clientRateLimitSetting.uploadRateLimit").gt(0)
                )
        );

        return lifeClientTemplate.find(query,StatLifeClient.class);
    }

    @Override
    public long countClientLimited(List<QueryFilter> andFilters, List<QueryFilter> orFilters) {
        // Uses the same null handling and filters as getClientLimited, but no sort or paging, so
        // the count covers all pages.
        if(andFilters == null) andFilters = new ArrayList<>();
        Query query = getFilterQuery(orFilters,andFilters);

        // Must stay identical to the criteria in getClientLimited, or the total will not match the
        // pages.
        query.addCriteria(Criteria.where("clientRateLimitSetting").exists(true)
                .orOperator(
                        Criteria.where("clientRateLimitSetting.downloadRateLimit").gt(0),
                        Criteria.where("clientRateLimitSetting.uploadRateLimit").gt(0)
                )
        );

        return lifeClientTemplate.count(query,StatLifeClient.class);
    }
}
