/*
 * Declares the hand-written client queries: a filtered, paged and sorted list with its count, and
 * getAndClearOldest, which takes a limit and returns a list of clients.
 */
package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;

import java.util.List;

public interface ClientRepositoryCustom {

    List<Client> getByFilters(QueryPage queryPage, QuerySort querySort, List<QueryFilter> filterList, List<QueryFilter> siteFilters);

    long countByFilters(List<QueryFilter> filterList, List<QueryFilter> siteFilters);

    List<Client> getAndClearOldest(final int limit);

}
