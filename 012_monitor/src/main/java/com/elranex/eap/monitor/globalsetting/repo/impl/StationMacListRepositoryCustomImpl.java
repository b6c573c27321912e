/*
 * Reads StationMacList documents for filter-driven listings. getByFilters narrows the inherited
 * filter query to the current thread's site, optionally sorts and pages it, and trims the result
 * to id and name. findAll instead returns every document in ascending id order, with no site
 * condition.
 */
package com.elranex.eap.monitor.globalsetting.repo.impl;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.globalsetting.StationMacList;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.domain.ui.QuerySort.SortDirection;
import com.elranex.eap.monitor.globalsetting.repo.StationMacListRepositoryCustom;
import com.elranex.eap.repo.filter.FilterRepository;

import java.util.List;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Direction;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class StationMacListRepositoryCustomImpl extends FilterRepository<StationMacList> implements StationMacListRepositoryCustom {

	@Override
	public List<StationMacList> getByFilters(QueryPage page, QuerySort sort, List<QueryFilter> filterAlias,
			List<QueryFilter> filters) {
		Query q = getFilterQuery(filters, filterAlias);

		// The site condition is added after the filter query is built, so every result belongs to
		// the site SiteHolder holds for the calling thread.
		q.addCriteria(Criteria.where("site").is(SiteHolder.getThreadSite()));

		if (sort != null) {
			// Any direction other than asc sorts descending; when sort is null no order is set.
			if (sort.getSortDirection().equals(SortDirection.asc)) {
				q.with(new Sort(Direction.ASC, sort.getSortKey()));
			} else {
				q.with(new Sort(Direction.DESC, sort.getSortKey()));
			}
		}

		if (page != null) {
			// Paging applies to the sorted matches, so page 0 with size 20 returns the first 20 of
			// them.
			q.with(new PageRequest(page.getPage(), page.getSize()));
		}
		// Only id and name are loaded; other StationMacList fields stay unset in the returned
		// objects.
		q.fields().include("id").include("name");

		return mongoTemplate.find(q, StationMacList.class);
	}

	@Override
	public List<StationMacList> findAll() {
		Query q = new Query();
		q.with(new org.springframework.data.domain.Sort(Direction.ASC, "id"));
		return mongoTemplate.find(q, StationMacList.class);
	}
}
