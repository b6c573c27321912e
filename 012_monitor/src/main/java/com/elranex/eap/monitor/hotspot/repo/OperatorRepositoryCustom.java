/*
 * Declares a paged, sorted and filtered operator query; OperatorRepositoryCustomImpl declares no
 * methods, so it gets this one from FilterRepository.
 */
package com.elranex.eap.monitor.hotspot.repo;

import com.elranex.eap.domain.hotspot.Operator;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;

import java.util.List;

public interface OperatorRepositoryCustom {

    List<Operator> getByFilters(QueryPage queryPage, QuerySort querySort,
            List<QueryFilter> filters, List<QueryFilter> customFilters);
}
