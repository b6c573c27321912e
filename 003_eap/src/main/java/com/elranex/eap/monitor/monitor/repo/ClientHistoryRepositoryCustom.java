/*
 * Declares filtered queries over ClientHistory: getByFilters returns one page ordered by
 * QuerySort, and countByFilters counts the matches for the same platform and template filters.
 */
package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.eap.ClientHistory;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;

import java.util.List;

public interface ClientHistoryRepositoryCustom {
    List<ClientHistory> getByFilters(QueryPage queryPage, QuerySort querySort, List<QueryFilter> platformFilters, List<QueryFilter> templateFilters);

    long countByFilters(List<QueryFilter> platformFilters, List<QueryFilter> templateFilters);
}
