/*
 * Declares a paged, sorted role query and a count that take the same two filter lists (fixed and
 * dynamic).
 */
package com.elranex.eap.user.repo;

import com.elranex.eap.domain.account.Role;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;

import java.util.List;

public interface RoleRepositoryCustom {

    List<Role> getByFilters(QueryPage queryPage, QuerySort querySort, List<QueryFilter> filters, List<QueryFilter> dynamicFilters);

    long countByFilters(List<QueryFilter> filters, List<QueryFilter> dynamicFilters);

}
