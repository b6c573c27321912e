/*
 * Reads FreeAuthenticationPolicy documents through the MongoTemplate and entity class inherited
 * from FilterRepository. findAll returns the whole collection ordered by id. getByFilters builds a
 * query with the base class's filter helper, then adds optional ordering and paging before running
 * it.
 */
package com.elranex.eap.monitor.globalsetting.repo.impl;

import com.elranex.eap.domain.globalsetting.FreeAuthenticationPolicy;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.domain.ui.QuerySort.SortDirection;
import com.elranex.eap.monitor.globalsetting.repo.FreeAuthenticationRepositoryCustom;
import com.elranex.eap.repo.filter.FilterRepository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Direction;
import org.springframework.data.mongodb.core.query.Query;

public class FreeAuthenticationRepositoryCustomImpl extends FilterRepository<FreeAuthenticationPolicy> implements FreeAuthenticationRepositoryCustom{
	@Override
	public List<FreeAuthenticationPolicy> findAll(){
		Query q = new Query();
		
		// Without an explicit sort, MongoDB does not define the order in which documents are
		// returned.
		q.with(new org.springframework.data.domain.Sort(Direction.ASC,"id"));
		
		return mongoTemplate.find(q, FreeAuthenticationPolicy.class);
	}
	
	@Override
	public List<FreeAuthenticationPolicy> getByFilters(QueryPage page, QuerySort sort,
			List<QueryFilter> filteAlias,
			List<QueryFilter> filters){
		// Only the alias list is defaulted; the filters list is passed to getFilterQuery as given.
		if(filteAlias==null){
			filteAlias = new ArrayList<>();
		}
		
		Query q = getFilterQuery(filters,filteAlias);
		
		// Type descending is the primary order, and the caller's key only orders rows that share a
		// type. For example, a request for name asc yields type desc, then name asc.
		Sort defaultSort = new Sort(Direction.DESC,"type");
		
		// the default sort by type is only applied together with a requested sort
		if(sort!=null){
			if(sort.getSortDirection().equals(SortDirection.asc)){
				q.with(defaultSort.and(new Sort(Direction.ASC, sort.getSortKey())));
			}else{
				q.with(defaultSort.and(new Sort(Direction.DESC,sort.getSortKey())));
			}
		}
		
		if(page!=null){
			// PageRequest counts pages from zero, so page 2 with size 10 skips 20 documents and
			// returns at most 10.
			q.with(new PageRequest(page.getPage(), page.getSize()));
		}
		
		return mongoTemplate.find(q, entityClass);
	}

}
