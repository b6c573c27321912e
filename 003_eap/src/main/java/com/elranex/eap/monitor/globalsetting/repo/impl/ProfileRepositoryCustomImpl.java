/*
 * Builds Mongo queries for profiles on top of FilterRepository. getByFilters joins the caller's
 * filters with the site bound to the current thread, then applies optional sorting and paging and
 * loads only id and name. findAll returns every profile of every site in ascending id order.
 */
package com.elranex.eap.monitor.globalsetting.repo.impl;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.globalsetting.Profile;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.monitor.globalsetting.repo.ProfileRepositoryCustom;
import com.elranex.eap.repo.filter.FilterRepository;

import java.util.List;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class ProfileRepositoryCustomImpl extends FilterRepository<Profile> implements ProfileRepositoryCustom {

    @Override
    public List<Profile> getByFilters(QueryPage page, QuerySort sort, List<QueryFilter> andFilters,
                                      List<QueryFilter> orFilters) {
        Query query = getFilterQuery(orFilters, andFilters);
        // The site comes from SiteHolder for the calling thread, not from the filters, so results
        // stay within that site even when no filter names one.
        query.addCriteria(Criteria.where("site").is(SiteHolder.getThreadSite()));
        if (sort != null) {
            QuerySort.SortDirection sd = sort.getSortDirection();
            // Any direction other than asc sorts descending.
            if (sd.equals(QuerySort.SortDirection.asc)) {
                query.with(new Sort(Sort.Direction.ASC, sort.getSortKey()));
            } else {
                query.with(new Sort(Sort.Direction.DESC, sort.getSortKey()));
            }
        }
        if (page != null) {
            // PageRequest treats the page number as zero-based. For example, page 2 with size 20
            // skips 40 documents and returns at most 20.
            query.with(new PageRequest(page.getPage(), page.getSize()));
        }
        // Projection: only id and name are read, so the other fields of the returned profiles stay
        // unset.
        query.fields().include("id").include("name");

        return mongoTemplate.find(query, Profile.class);
    }

    @Override
    public List<Profile> findAll() {
        Query query = new Query();
        // Has no site criterion, unlike getByFilters.
        query.with(new Sort(Sort.Direction.ASC, "id" ));
        return mongoTemplate.find(query, Profile.class);
    }
}
