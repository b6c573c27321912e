/*
 * Lists and counts mesh-capable access points in status 1, building on the filter query that
 * FilterRepository produces from the caller's and/or filters. Both methods build that filter query
 * first and then add identical mesh criteria, so a page of results and its count agree on which
 * documents match. Only the list method applies sorting and paging, so the count covers every
 * page.
 */
package com.elranex.eap.monitor.monitor.repo.impl;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.monitor.monitor.repo.ApRepositoryCustom;
import com.elranex.eap.repo.filter.FilterRepository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class ApRepositoryCustomImpl extends FilterRepository<Ap> implements ApRepositoryCustom {
    @Override
    public List<Ap> getMeshAp(QueryPage page, QuerySort sort, List<QueryFilter> andFilters, List<QueryFilter> orFilters) {
        // A null and-filter list becomes empty before getFilterQuery runs; the or-filter list is
        // passed through as given.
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
            // PageRequest page numbers start at zero, so page 0 with size 20 returns the first 20
            // matches after sorting.
            query.with(new PageRequest(page.getPage(), page.getSize()));
        }

        // Added after sort and paging, because Query applies its criteria regardless of the order
        // in which they are added. deviceMisc must exist, deviceMisc.supportMesh must exist and be
        // above 0, and status must equal 1. For example, supportMesh 1 with status 1 matches, but
        // supportMesh 0 or status 0 is excluded.
        query.addCriteria(
                Criteria.where("deviceMisc").exists(true).andOperator(
                        Criteria.where("deviceMisc.supportMesh").exists(true),
                        Criteria.where("deviceMisc.supportMesh").gt(0),
                        Criteria.where("status").is(1)
                )
        );

        return mongoTemplate.find(query,Ap.class);
    }

    @Override
    public long countMeshAp(List<QueryFilter> andFilters, List<QueryFilter> orFilters) {
        // The same null handling as getMeshAp keeps the filter part of this query identical to the
        // list query.
        if(andFilters == null) andFilters = new ArrayList<>();
        Query query = getFilterQuery(orFilters,andFilters);

        // These must stay identical to the criteria in getMeshAp, or the count will no longer
        // match the listed pages.
        query.addCriteria(
                Criteria.where("deviceMisc").exists(true).andOperator(
                        Criteria.where("deviceMisc.supportMesh").exists(true),
                        Criteria.where("deviceMisc.supportMesh").gt(0),
                        Criteria.where("status").is(1)
                )
        );

        return mongoTemplate.count(query,Ap.class);
    }
}
