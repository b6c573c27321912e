/*
 * Custom queries for OmadaLog documents. They trim logs by count or by time, and count or list
 * logs for the current thread's site taken from SiteHolder. countOmadaLogs and getOmadaLogList
 * build identical filter and site criteria, so a page and its total agree.
 */
package com.elranex.eap.monitor.monitor.repo.impl;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.data.log.OmadaLog;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.monitor.monitor.repo.OmadaLogRepositoryCustom;
import com.elranex.eap.repo.filter.FilterRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Direction;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import static org.springframework.data.domain.Sort.Direction.ASC;
import static org.springframework.data.mongodb.core.query.Criteria.where;

public class OmadaLogRepositoryCustomImpl extends FilterRepository<OmadaLog> implements OmadaLogRepositoryCustom {
	
    @Override
    public void clearTop(int count, String property) {
        // Removes up to count logs, taking those with the smallest values of property first.
        Query query = new Query()
                .with(new Sort(ASC, property))
                .limit(count);
        mongoTemplate.findAllAndRemove(query, OmadaLog.class);
    }
	
	@Override
	public void clearByTime(Date endTime) {
		// Deletes logs strictly older than endTime; a log stamped exactly at endTime stays.
		mongoTemplate.remove(Query.query(where("time").lt(endTime)), OmadaLog.class);
    }
	
	@Override
	public long countOmadaLogs(List<QueryFilter> filters, List<QueryFilter> searchFilters, boolean isGlobal) {
		if (filters == null) {
			filters = new ArrayList<>();
		}
		Criteria searchFiltersCriteria = getFilterCriteria(searchFilters, filters);
		Criteria siteCriteria;
		
		// Global mode also matches logs with no site field, so entries stored without a site show
		// up in every site's view.
		if(isGlobal) {
			siteCriteria = new Criteria().orOperator(where("site").is(SiteHolder.getThreadSite()), where("site").exists(false));
		} else {
			siteCriteria = where("site").is(SiteHolder.getThreadSite());
		}
		
		// andOperator requires both the filter criteria and the site criteria to match.
		Query query = new Query( new Criteria().andOperator(searchFiltersCriteria, siteCriteria));
		long result = mongoTemplate.count(query, entityClass);
		return result;
	}

	@Override
	public List<OmadaLog> getOmadaLogList(QueryPage queryPage, QuerySort sort, List<QueryFilter> filters, List<QueryFilter> searchFilters, boolean isGlobal) {
		if (filters == null) {
			filters = new ArrayList<>();
		}
		
		Criteria searchFiltersCriteria = getFilterCriteria(searchFilters, filters);
		Criteria siteCriteria;
		
		if(isGlobal) {
			siteCriteria = new Criteria().orOperator(where("site").is(SiteHolder.getThreadSite()), where("site").exists(false));
		} else {
			siteCriteria = where("site").is(SiteHolder.getThreadSite());
		}
		
		Query query = new Query(new Criteria().andOperator(searchFiltersCriteria, siteCriteria));

		if (sort != null) {
			if (sort.getSortDirection().equals(QuerySort.SortDirection.asc)) {
				query.with(new Sort(Direction.ASC, sort.getSortKey()));
			} else {
				query.with(new Sort(Direction.DESC, sort.getSortKey()));
			}
		}
		
		// Pages are zero-based; page 0 with size 50 returns the first 50 matches.
		if (queryPage != null) {
			query.with(new PageRequest(queryPage.getPage(), queryPage.getSize()));
		}
		List<OmadaLog> clientList = mongoTemplate.find(query, entityClass);
		return clientList;
	}
}
