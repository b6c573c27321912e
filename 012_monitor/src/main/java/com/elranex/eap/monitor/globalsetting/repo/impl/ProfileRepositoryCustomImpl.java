/*
 * Reads Profile documents for filter-driven listings. getByFilters combines the inherited filter
 * query with the current thread's site, an optional sort and paging, and loads only id and name.
 * findAll returns every document ordered by id, with no site condition.
 */
package com.elranex.eap.monitor.globalsetting.repo.impl;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.globalsetting.Profile;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.domain.ui.QuerySort.SortDirection;
import com.elranex.eap.monitor.globalsetting.repo.ProfileRepositoryCustom;
import com.elranex.eap.repo.filter.FilterRepository;

import java.util.List;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Direction;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class ProfileRepositoryCustomImpl extends FilterRepository<Profile> implements ProfileRepositoryCustom{

	
	@Override
	public List<Profile> getByFilters(QueryPage page, QuerySort sort,
			List<QueryFilter> filterAlias, List<QueryFilter> filters) {
		Query q =getFilterQuery(filters,filterAlias);
		
		// The site is read from SiteHolder for the calling thread, so only profiles of that site
		// match, whatever the filters say.
		q.addCriteria(Criteria.where("site").is(SiteHolder.getThreadSite()));
		
		// When sort is null no order is set, so results come back in MongoDB's natural order.
		if(sort!=null){
			if(sort.getSortDirection().equals(SortDirection.asc)){
				q.with(new Sort(Direction.ASC,sort.getSortKey()));
			}
			else{
				// Any direction other than asc sorts descending.
				q.with(new Sort(Direction.DESC, sort.getSortKey()));
			}
		}
		
		if(page!=null){
			q.with(new PageRequest(page.getPage(), page.getSize()));
		}
		
		// This projection fetches only id and name, so other Profile fields stay unset in the
		// mapped objects.
		q.fields().include("id").include("name");
		
		return mongoTemplate.find(q, Profile.class);
	}
	
	@Override
	public List<Profile> findAll(){
		Query q = new Query();
		
		q.with(new org.springframework.data.domain.Sort(Direction.ASC,"id"));
		
		return mongoTemplate.find(q, Profile.class);
	}
}
