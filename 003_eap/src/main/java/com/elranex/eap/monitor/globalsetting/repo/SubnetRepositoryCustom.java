/*
 * Contract for the paged lookup and the count of AccessSubnetGroup entries, both driven by the
 * same pair of filter lists.
 */
package com.elranex.eap.monitor.globalsetting.repo;

import com.elranex.eap.domain.globalsetting.AccessSubnetGroup;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;

import java.util.List;

/**
 * Hand-written AccessSubnetGroup queries, implemented by SubnetRepositoryCustomImpl through FilterRepository.
 */
public interface SubnetRepositoryCustom {

    /**
     * Takes a page, a sort and two filter lists, kept apart by their and/or names, and returns one
     * page of matching groups.
     */
    List<AccessSubnetGroup> getByFilters(QueryPage page, QuerySort sort, List<QueryFilter> andFilters,
            List<QueryFilter> orFilters);

    /**
     * Counts the groups matching the same two filter lists, with no page or sort involved.
     */
    long countByFilters(List<QueryFilter> andFilters, List<QueryFilter> orFilters);
}
