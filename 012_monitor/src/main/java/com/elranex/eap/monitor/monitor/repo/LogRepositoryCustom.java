/*
 * Declares the hand-written log queries: a filtered, paged and sorted list, a count over the same
 * filters, and clearTop, which takes a limit and a site.
 */
package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.eap.LogInfo;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;

import java.util.List;

public interface LogRepositoryCustom {

    List<LogInfo> getByFilters(QueryPage queryPage, QuerySort querySort, List<QueryFilter> filterList, List<QueryFilter> siteFilters);

    long countByFilters(List<QueryFilter> filterList, List<QueryFilter> siteFilters);

    void clearTop(final int limit, String site);
}
