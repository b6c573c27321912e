/*
 * Declares the extra Site queries implemented by SiteRepositoryCustomImpl: filtered paging and
 * counting with FilterRepository's signatures, plus a findAll that returns a List ordered by id.
 */
package com.elranex.eap.repo.site;

import com.elranex.eap.domain.site.Site;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;

import java.util.List;

public interface SiteRepositoryCustom {
	List<Site> getByFilters(QueryPage page, QuerySort sort, List<QueryFilter> andFilters, List<QueryFilter> orFilters);

	long countByFilters(List<QueryFilter> andFilters, List<QueryFilter> orFilters);

	/**
	 * All sites as a list, ordered by id.
	 */
	List<Site> findAll();
}
