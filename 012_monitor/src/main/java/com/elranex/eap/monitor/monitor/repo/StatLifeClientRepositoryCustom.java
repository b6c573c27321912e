/*
 * Declares the hand-written lifetime-client queries: a last-seen time window, top traffic, and two
 * filtered, sorted, paged listings, each paired with a count over the same filters for computing
 * page totals.
 */
package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.eap.StatLifeClient;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;

import java.util.List;

public interface StatLifeClientRepositoryCustom {

    public List<StatLifeClient> get(long fromTime, long toTime);

    public List<StatLifeClient> getTop(int topN);

    public StatLifeClient getTop();

    public List<StatLifeClient> getByFilters(QueryPage page, QuerySort sort, List<QueryFilter> andFilters, List<QueryFilter> orFilters);
    public long countByFilters(List<QueryFilter> andFilters, List<QueryFilter> orFilters);

    /**
     * Limited to clients whose rate limit setting has a positive download or upload limit.
     */
    public List<StatLifeClient> getClientLimited(QueryPage page, QuerySort sort, List<QueryFilter> andFilters, List<QueryFilter> orFilters);
    public long countClientLimited(List<QueryFilter> andFilters, List<QueryFilter> orFilters);
}
