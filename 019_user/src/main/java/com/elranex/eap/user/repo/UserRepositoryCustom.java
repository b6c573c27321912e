package com.elranex.eap.user.repo;

import com.elranex.eap.domain.account.User;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;

import java.util.List;

/**
 * Custom operation on user items.
 */
public interface UserRepositoryCustom {

    /**
     * Get users by filters.
     */
    List<User> getByFilters(QueryPage page, QuerySort sorts, List<QueryFilter> filters, List<QueryFilter> appendFilters);

}
