/*
 * Declares filtered privilege queries: a sorted, paged list and a count, both taking a base filter
 * list plus appended filters, so list and total can share the same criteria.
 */
package com.elranex.eap.user.repo;

import com.elranex.eap.domain.site.Privilege;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;

import java.util.List;

public interface PrivilegeRepositoryCustom {

    /**
     * Get privilege items by filters.
     */
    List<Privilege> getByFilters(QueryPage page, QuerySort sorts, List<QueryFilter> filters,
            List<QueryFilter> appendFilters);

    /**
     * Get count of privileges with filters.
     */
    long countByFilters(List<QueryFilter> filters, List<QueryFilter> appendFilters);
}
