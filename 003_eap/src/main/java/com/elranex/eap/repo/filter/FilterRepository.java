/*
 * Builds MongoDB queries from page, sort and filter objects and runs them against the entity type
 * named by a subclass's type argument. getByFilters and countByFilters both go through
 * getFilterQuery, which turns search filters into an $or of regex matches and filter conditions
 * into an $and, then adds a site condition from the current thread unless the entity type is
 * exempt. For Ap queries the site condition depends on whether a status filter selects the value
 * 2. getFilterCriteria builds the same $or/$and pair without any site condition. The entity class
 * is resolved once in the constructor, and mongoTemplate must be injected before any query runs.
 */
package com.elranex.eap.repo.filter;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.account.Role;
import com.elranex.eap.domain.account.User;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.hotspot.Operator;
import com.elranex.eap.domain.site.Privilege;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.CollectionUtils;

public class FilterRepository<T> {
	@Autowired
	protected MongoTemplate mongoTemplate;
	
	/**
	 * Resolved once by the constructor from the subclass's generic type argument; null when the
	 * direct superclass is not parameterized.
	 */
	protected Class<T> entityClass;
	
	/**
	 * Entity types that are never scoped to the thread's site; because the check uses
	 * isAssignableFrom, their subclasses are exempt too. Shared by all instances and filled once
	 * by the static block.
	 */
	private static List<Class<?>> noNeedSiteFilterClasses = new ArrayList<Class<?>>();
	
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	static {
		noNeedSiteFilterClasses.add(Site.class);
		noNeedSiteFilterClasses.add(Privilege.class);
		noNeedSiteFilterClasses.add(User.class);
		noNeedSiteFilterClasses.add(Operator.class);
		noNeedSiteFilterClasses.add(Role.class);
	}
	
	/**
	 * getClass() already reports the concrete subclass here, so SiteRepositoryCustomImpl resolves
	 * to Site.class.
	 */
	public FilterRepository() {
		this.entityClass = this.getEntityClass();
	}
	
	public MongoTemplate getMongoTemplate() {
		return mongoTemplate;
	}

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	/**
	 * Reads the first type argument of the direct superclass, so only a subclass declared directly
	 * as FilterRepository<SomeEntity> gets a class back; the cast to Class is unchecked.
	 */
	@SuppressWarnings("unchecked")
	protected Class<T> getEntityClass() {
		Type type = getClass().getGenericSuperclass();
		Class<T> result = null;
		if (type instanceof ParameterizedType) {
			ParameterizedType pType = (ParameterizedType) type;
			result = (Class<T>) pType.getActualTypeArguments()[0];
		}
		return result;
	}

	/**
	 * Any sort direction other than asc sorts descending. PageRequest counts pages from zero, so
	 * page 2 with size 10 skips 20 documents and returns at most 10.
	 */
	public List<T> getByFilters(QueryPage page, QuerySort sort, List<QueryFilter> andFilters, List<QueryFilter> orFilters) {
		// A null list becomes empty; for Ap entities getApQueryType treats this as a query for all
		// aps.
		if (null == andFilters) {
			andFilters = new ArrayList<QueryFilter>();
		}
		Query query = this.getFilterQuery(orFilters, andFilters);
		if (sort != null) {
			QuerySort.SortDirection sd = sort.getSortDirection();
			if (sd.equals(QuerySort.SortDirection.asc)) {
				query.with(new Sort(Sort.Direction.ASC, sort.getSortKey()));
			} else {
				query.with(new Sort(Sort.Direction.DESC, sort.getSortKey()));
			}
		}
		if (page != null) {
			query.with(new PageRequest(page.getPage(), page.getSize()));
		}
		return mongoTemplate.find(query, entityClass);
	}

	/**
	 * Uses the same filter and site conditions as getByFilters but no page or sort, so it gives
	 * the total behind a paged grid.
	 */
	public long countByFilters(List<QueryFilter> andFilters, List<QueryFilter> orFilters) {
		if (null == andFilters) {
			andFilters = new ArrayList<QueryFilter>();
		}
		Query query = this.getFilterQuery(orFilters, andFilters);
		return mongoTemplate.count(query, entityClass);
	}

	/**
	 * Search filters are ORed, filter conditions are ANDed, and the site condition joins the AND
	 * list, so a document must match at least one search term and every filter. Example: search
	 * name like ap, filter status eq 1, site S gives {$or:[{name:/ap/}],
	 * $and:[{status:1},{site:S}]}.
	 */
	protected Query getFilterQuery(List<QueryFilter> orFilters, List<QueryFilter> andFilters) {
		Query query = new Query();
		Criteria criteria = new Criteria();
		List<Criteria> orCriterias = new ArrayList<Criteria>();
		List<Criteria> andCriterias = new ArrayList<Criteria>();
		// or
		if (null != orFilters && !orFilters.isEmpty()) {
			for (int i = 0; i < orFilters.size(); i++) {
				QueryFilter of = orFilters.get(i);
				// Any other type here aborts the whole query with IllegalArgumentException.
				if (!of.getFilterType().equals(QueryFilter.FilterType.like)) {
					throw new IllegalArgumentException("Search key query type can only be 'like'");
				}
				// The value must be a String and is used as an unanchored regex, so ap matches any
				// field value containing ap, and regex metacharacters keep their meaning.
				orCriterias.add(Criteria.where(of.getFilterName()).regex((String) of.getFilterValue()));
			}
		}
		// and
		if (null != andFilters && !andFilters.isEmpty()) {
			for (int i = 0; i < andFilters.size(); i++) {
				QueryFilter qf = andFilters.get(i);
				// Each supported type maps to one operator ($eq via is, $lt, $lte, $gt, $gte,
				// $regex) and passes the value as given; an unknown type throws
				// IllegalArgumentException.
				if (qf.getFilterType().equals(QueryFilter.FilterType.eq)) {
					andCriterias.add(Criteria.where(qf.getFilterName()).is(qf.getFilterValue()));
				} else if (qf.getFilterType().equals(QueryFilter.FilterType.lt)) {
					andCriterias.add(Criteria.where(qf.getFilterName()).lt(qf.getFilterValue()));
				} else if (qf.getFilterType().equals(QueryFilter.FilterType.lte)) {
					andCriterias.add(Criteria.where(qf.getFilterName()).lte(qf.getFilterValue()));
				} else if (qf.getFilterType().equals(QueryFilter.FilterType.gt)) {
					andCriterias.add(Criteria.where(qf.getFilterName()).gt(qf.getFilterValue()));
				} else if (qf.getFilterType().equals(QueryFilter.FilterType.gte)) {
					andCriterias.add(Criteria.where(qf.getFilterName()).gte(qf.getFilterValue()));
				} else if (qf.getFilterType().equals(QueryFilter.FilterType.like)) {
					andCriterias.add(Criteria.where(qf.getFilterName()).regex((String) qf.getFilterValue()));
				} else {
					throw new IllegalArgumentException("unsupported filter type.");
				}
			}
		}
		//站点条件判断
		siteFilterDecorator(andCriterias, andFilters);
		
		// Operators are added only for non-empty lists, because MongoDB rejects an empty $or or
		// $and array.
		if (orCriterias.size() > 0) {
			criteria.orOperator(orCriterias.toArray(new Criteria[orCriterias.size()]));
		}
		if (andCriterias.size() > 0) {
			criteria.andOperator(andCriterias.toArray(new Criteria[andCriterias.size()]));
		}
		if (criteria != null) {
			query.addCriteria(criteria);
		}
		return query;
	}
	
	/**
	 * Adds the site condition to the AND list in place, using the site stored for the current
	 * thread.
	 */
	private void siteFilterDecorator(List<Criteria> andCriterias, List<QueryFilter> filters) {
		if (this.needToAddSiteFilter(this.entityClass)) {
			String site = SiteHolder.getThreadSite();
			// True when the entity class is Ap or one of its supertypes.
			if(entityClass.isAssignableFrom(Ap.class)) {
				int queryType = this.getApQueryType(filters);
				// Type 0 adds no site condition, so pending aps from every site are returned.
				if(queryType == 0) {
					logger.debug("query pending aps, no need to add site filter");
					return;
				}
				if(queryType == 1) {
					logger.debug("query all aps, add regex filter");
					// Matches any site value containing PENDING-SITE or the current site string,
					// so pending aps appear next to the site's own.
					andCriterias.add(Criteria.where("site").regex(
							Pattern.compile("PENDING-SITE|" + site)));
					return;
				}
			}
			// Reached by non-Ap entities and by Ap queries of type 2: exact equality on the site
			// field.
			andCriterias.add(Criteria.where("site").is(site));
		} else {
			logger.debug("no need to add site filter for query " + this.entityClass);
		}
	}
	
	// 0: pending aps only, 1: all aps, 2: other ap queries
	private int getApQueryType(List<QueryFilter> filters) {
		// Only the AND filters are examined. Null or empty gives 1; the first filter named status
		// whose value is the Integer 2 gives 0, whatever its filter type; otherwise 2. Example:
		// [status eq 2] gives 0, [status eq 1] gives 2, [] gives 1. A non-Integer status value
		// throws ClassCastException.
		int result = 2;
		if(CollectionUtils.isEmpty(filters)) {
			result = 1;
		}else {
			for(QueryFilter qf : filters) {
				if(qf.getFilterName().equals("status") 
					&& (((Integer) qf.getFilterValue()).intValue() == 2)) {
					result = 0;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Returns false when clazz is one of the exempt types or a subclass of one; every other entity
	 * is scoped to the site.
	 */
	private boolean needToAddSiteFilter(Class<?> clazz) {
		for (Class<?> noNeedSiteFilterClazz : noNeedSiteFilterClasses) {
			if (noNeedSiteFilterClazz.isAssignableFrom(clazz)) {
				return false;
			}
		}
		return true;

	}

	/**
	 * The search (or) and filter (and) conditions of getFilterQuery as one Criteria, without the
	 * site condition, for callers that add their own site scope.
	 */
	protected Criteria getFilterCriteria(List<QueryFilter> orFilters, List<QueryFilter> andFilters) {
		// Applies the same conversion rules as getFilterQuery; with both lists null or empty the
		// returned criteria carries no operators.
		Criteria criteria = new Criteria();
		List<Criteria> orCriterias = new ArrayList<Criteria>();
		List<Criteria> andCriterias = new ArrayList<Criteria>();
		if (null != orFilters && !orFilters.isEmpty()) {
			for (QueryFilter of : orFilters) {
				if (!of.getFilterType().equals(QueryFilter.FilterType.like)) {
					throw new IllegalArgumentException("Search key query type can only be 'like'");
				}
				orCriterias.add(Criteria.where(of.getFilterName()).regex((String) of.getFilterValue()));
			}
		}
		if (null != andFilters && !andFilters.isEmpty()) {
			for (QueryFilter qf : andFilters) {
				if (qf.getFilterType().equals(QueryFilter.FilterType.eq)) {
					andCriterias.add(Criteria.where(qf.getFilterName()).is(qf.getFilterValue()));
				} else if (qf.getFilterType().equals(QueryFilter.FilterType.lt)) {
					andCriterias.add(Criteria.where(qf.getFilterName()).lt(qf.getFilterValue()));
				} else if (qf.getFilterType().equals(QueryFilter.FilterType.lte)) {
					andCriterias.add(Criteria.where(qf.getFilterName()).lte(qf.getFilterValue()));
				} else if (qf.getFilterType().equals(QueryFilter.FilterType.gt)) {
					andCriterias.add(Criteria.where(qf.getFilterName()).gt(qf.getFilterValue()));
				} else if (qf.getFilterType().equals(QueryFilter.FilterType.gte)) {
					andCriterias.add(Criteria.where(qf.getFilterName()).gte(qf.getFilterValue()));
				} else if (qf.getFilterType().equals(QueryFilter.FilterType.like)) {
					andCriterias.add(Criteria.where(qf.getFilterName()).regex((String) qf.getFilterValue()));
				} else {
					throw new IllegalArgumentException("unsupported filter type.");
				}
			}
		}
		if (orCriterias.size() > 0) {
			criteria.orOperator(orCriterias.toArray(new Criteria[orCriterias.size()]));
		}
		if (andCriterias.size() > 0) {
			criteria.andOperator(andCriterias.toArray(new Criteria[andCriterias.size()]));
		}
		return criteria;
	}
}
