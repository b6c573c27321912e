/*
 * Builds Mongo queries for station MAC lists on top of FilterRepository. getByFilters applies the
 * caller's and and or filters, restricts them to the current thread's site, adds optional sort and
 * page, and loads only id and name. findAll reads every list from every site in ascending id
 * order.
 */
package com.elranex.eap.monitor.globalsetting.repo.impl;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.globalsetting.StationMacList;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.monitor.globalsetting.repo.StationMacListRepositoryCustom;
import com.elranex.eap.repo.filter.FilterRepository;

import java.util.List;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class StationMacListRepositoryCustomImpl extends FilterRepository<StationMacList> implements
        StationMacListRepositoryCustom {

    @Override
    public List<StationMacList> getByFilters(QueryPage page, QuerySort sort, List<QueryFilter> andFilters,
            List<QueryFilter> orFilters) {
        Query query = getFilterQuery(orFilters, andFilters);
        // Added after the filters, so a filter cannot widen results beyond the site held by
        // SiteHolder for this thread.
        query.addCriteria(Criteria.where("site").is(SiteHolder.getThreadSite()));
        if (sort != null) {
            QuerySort.SortDirection sd = sort.getSortDirection();
            // Only asc gives ascending order; any other direction sorts descending by the given
            // key.
            if (sd.equals(QuerySort.SortDirection.asc)) {
                query.with(new Sort(Sort.Direction.ASC, sort.getSortKey()));
            } else {
                query.with(new Sort(Sort.Direction.DESC, sort.getSortKey()));
            }
        }
        if (page != null) {
            // The page index is zero-based in PageRequest: page 0 with size 10 returns documents 1
            // to 10, and page 1 returns 11 to 20.
            query.with(new PageRequest(page.getPage(), page.getSize()));
        }
        // Returned lists carry only id and name, so they are suited to listing, not to editing
        // whole entries.
        query.fields().include("id").include("name");

        return mongoTemplate.find(query, StationMacList.class);
    }

    @Override
    public List<StationMacList> findAll() {
        Query query = new Query();
        // No site filter here, so lists from every site come back.
        query.with(new Sort(Sort.Direction.ASC, "id" ));
        return mongoTemplate.find(query, StationMacList.class);
    }
}
