/*
 * Declares one list query over CloudUser taking a page, a sort and two filter lists, andFilters
 * and orFilters.
 */
package com.elranex.eap.monitor.cloud.clouduser.repo;

import com.elranex.eap.domain.cloud.CloudUser;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;

import java.util.List;

public interface CloudUserRepositoryCustom {
    List<CloudUser> getByFilters(QueryPage page, QuerySort sort, List<QueryFilter> andFilters,
        List<QueryFilter> orFilters);
}
