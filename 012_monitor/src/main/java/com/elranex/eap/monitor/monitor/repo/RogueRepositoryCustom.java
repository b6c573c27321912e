/*
 * Declares the hand-written rogue AP queries: a filtered, paged and sorted list, its count over
 * the same filters, and clearUntrustedTop, which takes a limit and a site.
 */
package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.eap.RogueAp;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;

import java.util.List;

public interface RogueRepositoryCustom {

    List<RogueAp> getByFilters(QueryPage queryPage, QuerySort querySort, List<QueryFilter> filterList, List<QueryFilter> siteFilters);

    long countByFilters(List<QueryFilter> filterList, List<QueryFilter> siteFilters);

    void clearUntrustedTop(final int limit, String site);
}
