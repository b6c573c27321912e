/*
 * Declares a Guest query taking paging, sorting, a filter list and a second filter list named
 * orFilters.
 */
package com.elranex.eap.monitor.portal.repo;

import com.elranex.eap.domain.portal.Guest;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;

import java.util.List;

public interface GuestRepositoryCustom {
	public List<Guest> getByFilters(QueryPage queryPage, QuerySort querySort, List<QueryFilter> queryFilters,
			List<QueryFilter> orFilters);
}
