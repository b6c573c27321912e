/*
 * Declares a filtered, paged and sorted query for model firmware records, and a count that takes
 * the same two filter lists without page or sort.
 */
package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.cloud.ModelFw;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;

import java.util.List;

public interface ModelFwRepositoryCustom {

    List<ModelFw> getByFilters(QueryPage queryPage, QuerySort querySort,List<QueryFilter> filterList, List<QueryFilter> siteFilterList);

    long countByFilters(List<QueryFilter> filterList, List<QueryFilter> siteFilterList);
}
