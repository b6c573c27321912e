/*
 * Declares the hand-written AP queries: a filtered, paged and sorted list with its count, and the
 * same pair restricted to mesh APs. Each count takes the filter lists of its list method but no
 * page or sort.
 */
package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;

import java.util.List;

public interface ApRepositoryCustom {

    List<Ap> getByFilters(QueryPage queryPage, QuerySort querySort, List<QueryFilter> filterList, List<QueryFilter> siteFilters);

    long countByFilters(List<QueryFilter> filterList, List<QueryFilter> siteFilters);

    List<Ap> getMeshAp(QueryPage queryPage, QuerySort querySort, List<QueryFilter> filterList, List<QueryFilter> siteFilters);

    long countMeshAp(List<QueryFilter> filterList, List<QueryFilter> siteFilters);
}
