package com.elranex.eap.user.repo;

import com.elranex.eap.domain.account.Role;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;

import java.util.List;

/**
 * Custom operation on user roles.
 */
public interface RoleRepositoryCustom {

    /**
     * Get roles by filters.
     */
    List<Role> getByFilters(QueryPage page, QuerySort sorts, List<QueryFilter> filters,
            List<QueryFilter> appendFilters);
}
