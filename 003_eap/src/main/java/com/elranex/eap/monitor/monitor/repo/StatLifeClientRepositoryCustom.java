/*
 * Declares lifecycle-statistics queries: a list between two long bounds, a top list sized by
 * topNum, a single top record, and paged filter and count queries over platform and template
 * filters.
 */
package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.eap.StatLifeClient;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;

import java.util.List;

public interface StatLifeClientRepositoryCustom {
    List<StatLifeClient> get(long start, long end);

    List<StatLifeClient> getTop(int topNum);

    /**
     * Returns a single record rather than a list, unlike getTop(int).
     */
    StatLifeClient getTop();

    List<StatLifeClient> getByFilters(QueryPage queryPage, QuerySort querySort,
                                      List<QueryFilter> platformFilters, List<QueryFilter> templateFilters);

    long countByFilters(List<QueryFilter> platformFilters, List<QueryFilter> templateFilters);
}
